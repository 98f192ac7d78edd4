package reutil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

/**
 * A text file held as its lines.
 */
public class TextFile
{
    /** The encoding files are written in: the one spreadsheets on the users' machines read. */
    public static final String DEFAULT_FORMAT = "windows-1252";

    public final Vector<String> lines = new Vector<String>();
    private final String encoding;

    public TextFile()
    {
        this(DEFAULT_FORMAT);
    }

    public TextFile(String encoding)
    {
        this.encoding = encoding;
    }

    public void addLine(String line)
    {
        lines.add(line);
    }

    /** Replaces the lines by those of the file (UTF-8, or else windows-1252). */
    public void read(File f) throws IOException
    {
        lines.clear();
        lines.addAll(Arrays.asList(readText(f).split("\r?\n", -1)));
        if (!lines.isEmpty() && lines.lastElement().isEmpty()) {
            lines.remove(lines.size() - 1);
        }
    }

    public void load(File f) throws IOException
    {
        read(f);
    }

    /** Writes the lines, each ended by a line break. */
    public void save(File f) throws IOException
    {
        StringBuilder b = new StringBuilder();
        for (String l : lines) {
            b.append(l).append(System.lineSeparator());
        }
        Files.write(f.toPath(), b.toString().getBytes(Charset.forName(encoding)));
    }

    static String readText(File f) throws IOException
    {
        byte[] bytes = Files.readAllBytes(f.toPath());
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes)).toString().replace("\uFEFF", "");
        } catch (CharacterCodingException e) {
            return new String(bytes, Charset.forName("windows-1252"));
        }
    }
}
