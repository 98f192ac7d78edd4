/*
 * Splits a file into fixed-size pieces read by index and digests the whole file. prepare must run
 * before hash and signature, which return empty text until then. It checks that the file exists
 * and does not need more pieces than maxChunks, then feeds every piece in order to SHA-1 and
 * SHA-256, so the digests equal those of the whole file read at once. A client can therefore check
 * its reassembled file against them.
 */
package reutil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;

/**
 * A large file handed to a client in pieces of chunkMb megabytes, at most maxChunks of them. prepare
 * checks that and computes the whole file's SHA-1 (hash) and SHA-256 (signature), so the client can
 * check what it put together.
 */
public class ChunkedFile
{
    private final File file;
    private final int chunkSize;
    private final int maxChunks;
    private String hash = "";
    private String signature = "";

    public ChunkedFile(File file, int chunkMb, int maxChunks)
    {
        this.file = file;
        // Megabytes become bytes: a chunkMb of 2 gives 2,097,152.
        this.chunkSize = chunkMb * 1024 * 1024;
        this.maxChunks = maxChunks;
    }

    public static void prepare(ChunkedFile cf) throws Exception
    {
        if (!cf.file.isFile()) throw new AppException("No existe el archivo " + cf.file.getName());
        // The piece count is checked before any hashing, so a file that is too large is never
        // read.
        if (cf.chunkCount() > cf.maxChunks)
            throw new AppException("El archivo " + cf.file.getName() + " es demasiado grande.");
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        // Each chunk call opens the file, reads its piece and closes it again.
        for (int i = 0; i < cf.chunkCount(); i++)
        {
            byte[] b = cf.chunk(i);
            sha1.update(b);
            sha256.update(b);
        }
        cf.hash = hex(sha1.digest());
        cf.signature = hex(sha256.digest());
    }

    private static String hex(byte[] b)
    {
        StringBuilder s = new StringBuilder();
        // Two lowercase hex digits for each byte: 40 characters for SHA-1, 64 for SHA-256.
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    public int chunkCount()
    {
        // Rounds up: a 5,242,880-byte file cut into 2,097,152-byte pieces gives 3. An empty file
        // still counts as one piece.
        return (int) Math.max(1, (file.length() + chunkSize - 1) / chunkSize);
    }

    /** The i-th piece of the file (from 0). */
    public byte[] chunk(int i) throws IOException
    {
        try (RandomAccessFile f = new RandomAccessFile(file, "r"))
        {
            long start = (long) i * chunkSize;
            // The last piece is shorter. A start at or past the end gives an empty array, as for
            // the single piece of an empty file.
            int n = (int) Math.max(0, Math.min(chunkSize, f.length() - start));
            byte[] b = new byte[n];
            f.seek(start);
            f.readFully(b);
            return b;
        }
    }

    public String hash()
    {
        return hash;
    }

    public String signature()
    {
        return signature;
    }
}
