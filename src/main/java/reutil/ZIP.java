/*
 * Builds and reads ZIP archives on disk and handles zlib streams in memory. zip goes through
 * zipFiltered, which walks the tree recursively through add and asks excluded about each entry
 * path while skipping the archive being written. unzip streams entries back out and refuses any
 * entry whose resolved path leaves the destination. The byte-array unzip, isZip and
 * containsEntries inspect archives without extracting them.
 */
package reutil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** ZIP archives of folders and files, and compression of byte arrays (zlib). */
public class ZIP
{
    /**
     * The try block closes the DeflaterOutputStream before toByteArray is called, because closing
     * finishes the deflate stream and writes its trailing bytes; reading the buffer earlier would
     * give a truncated stream.
     */
    public static byte[] compress(byte[] data) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(out))
        {
            z.write(data);
        }
        return out.toByteArray();
    }

    /**
     * The whole inflated stream is read into memory; data that is not a zlib stream makes the
     * inflater fail with an IOException.
     */
    public static byte[] decompress(byte[] data) throws IOException
    {
        try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data)))
        {
            return in.readAllBytes();
        }
    }

    /** Adds the file as one entry of the archive; a file without data gives an empty entry. */
    public static void agregar(Archivo a, ZipOutputStream zos) throws IOException
    {
        zos.putNextEntry(new ZipEntry(a.nombre));
        if (a.datos != null) zos.write(a.datos);
        zos.closeEntry();
    }

    /** Zips the folder (or file) src into zipFile; entries start with src's own name. */
    public static void zip(String src, String zipFile) throws IOException
    {
        zipFiltered(src, zipFile, null, null);
    }

    /**
     * Like zip, leaving out the entries under excludedPaths (relative to src's parent) and those with
     * a part of the path that ends with one of excludedEndings, ignoring case (".LOCK.DB", "emp_9").
     */
    public static void zipFiltered(String src, String zipFile, List excludedPaths, List excludedEndings)
        throws IOException
    {
        // Absolute paths let add compare each walked file with target, so an archive written
        // inside src is not added to itself.
        File root = new File(src).getAbsoluteFile();
        File target = new File(zipFile).getAbsoluteFile();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(target)))
        {
            add(zos, root, root.getName(), target, excludedPaths, excludedEndings);
        }
    }

    private static void add(ZipOutputStream zos, File f, String path, File target, List excludedPaths,
        List excludedEndings) throws IOException
    {
        // Exclusion is tested before the directory check, so an excluded folder drops its whole
        // subtree.
        if (f.equals(target) || excluded(path, excludedPaths, excludedEndings)) return;
        if (f.isDirectory())
        {
            // A directory gets its own entry ending in '/', so empty folders come back when the
            // archive is extracted.
            zos.putNextEntry(new ZipEntry(path + "/"));
            zos.closeEntry();
            File[] children = f.listFiles();
            // listFiles gives null when the folder can't be read; the folder's entry is then kept
            // with nothing under it.
            if (children == null) return;
            // Child paths are joined with '/' whatever the platform separator is, which is the
            // form excluded compares against.
            for (File c : children) add(zos, c, path + "/" + c.getName(), target, excludedPaths, excludedEndings);
        }
        else
        {
            zos.putNextEntry(new ZipEntry(path));
            Files.copy(f.toPath(), zos);
            zos.closeEntry();
        }
    }

    private static boolean excluded(String path, List excludedPaths, List excludedEndings)
    {
        if (excludedPaths != null)
        {
            for (Object p : excludedPaths)
            {
                // Backslashes in excluded paths become '/', so Windows-style paths still match: an
                // excluded "app\\logs" drops "app/logs" and "app/logs/a.txt" but not "app/logs2",
                // which neither equals it nor starts with "app/logs/".
                String excludedPath = p.toString().replace('\\', '/');
                if (path.equals(excludedPath) || path.startsWith(excludedPath + "/")) return true;
            }
        }
        if (excludedEndings != null)
        {
            // Only the last part of the path is tested against the endings, upper-cased on both
            // sides: "app/data/emp_9" matches "EMP_9". Because add stops at the first excluded
            // folder, a matching folder name also drops everything below it.
            String name = path.substring(path.lastIndexOf('/') + 1).toUpperCase();
            for (Object e : excludedEndings)
                if (name.endsWith(e.toString().toUpperCase())) return true;
        }
        return false;
    }

    /** Extracts every entry of the archive under the folder destDir. */
    public static void unzip(String zipFile, String destDir) throws IOException
    {
        // The destination is made canonical so that the startsWith check below compares resolved
        // paths. An entry such as "../x" resolves outside dest and aborts with an IOException,
        // after earlier entries have already been written.
        File dest = new File(destDir).getCanonicalFile();
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile)))
        {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null)
            {
                File f = new File(dest, e.getName()).getCanonicalFile();
                if (!f.toPath().startsWith(dest.toPath()))
                    throw new IOException("Entrada fuera de la carpeta de destino: " + e.getName());
                if (e.isDirectory())
                {
                    f.mkdirs();
                    continue;
                }
                // A file entry can arrive without a directory entry before it, so its parent
                // folders are created here.
                f.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(f))
                {
                    // transferTo copies only the current entry, because ZipInputStream reports end
                    // of stream at the end of each entry.
                    zis.transferTo(out);
                }
            }
        }
    }

    public static void extract(String zipFile, String destDir) throws IOException
    {
        unzip(zipFile, destDir);
    }

    /** Contents of the first file in the archive (a CAF zip holds one XML). */
    public static byte[] unzip(byte[] zip) throws IOException
    {
        // Directory entries are skipped, and the first file entry's bytes are returned at once, so
        // later entries are never read. An archive with no file entry falls through to the
        // exception below.
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip)))
        {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null)
                if (!e.isDirectory()) return zis.readAllBytes();
        }
        throw new IOException("El archivo ZIP no contiene archivos.");
    }

    /** Whether the file starts as a ZIP archive does. */
    public static boolean isZip(File f)
    {
        try (InputStream in = new FileInputStream(f))
        {
            // readNBytes returns fewer than 4 bytes for a shorter file, and the length check
            // treats that as not a zip. The four bytes compared are the signature of a local file
            // header, the record a zip archive normally starts with.
            byte[] b = in.readNBytes(4);
            return b.length == 4 && b[0] == 'P' && b[1] == 'K' && b[2] == 3 && b[3] == 4;
        }
        catch (IOException ex)
        {
            // Any read failure, including a file that does not exist, answers false instead of
            // throwing.
            return false;
        }
    }

    /**
     * Whether each name is a part of some entry's path (or, with prefix, the start of a part): with
     * "datos" and "emp_", an entry "datos/emp_1/bd" has both. A file that can't be read as a zip
     * has none.
     */
    public static boolean containsEntries(File zipFile, List names, boolean prefix)
    {
        // found keeps one flag per name and is an array so that the lambda can set its elements.
        // The answer is true only if every flag is set, so an empty names list answers true for
        // any readable zip.
        boolean[] found = new boolean[names.size()];
        try (ZipFile z = new ZipFile(zipFile))
        {
            z.stream().forEach(e -> {
                // Entry names are split on '/', so a name can match one folder or file part but
                // never span two: with prefix false, "datos/emp" does not match "datos/emp_1/bd".
                for (String part : e.getName().split("/"))
                {
                    for (int i = 0; i < found.length; i++)
                    {
                        String n = names.get(i).toString();
                        if (prefix ? part.startsWith(n) : part.equals(n)) found[i] = true;
                    }
                }
            });
        }
        catch (IOException ex)
        {
            return false;
        }
        for (boolean b : found) if (!b) return false;
        return true;
    }
}
