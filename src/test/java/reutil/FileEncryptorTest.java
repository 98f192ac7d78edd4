/*
 * Round-trips files through FileEncryptor.encrypt and FileCipher.decrypt with a password. The
 * encrypted helper writes the data to one temporary file and the ciphertext to another. The right
 * password must restore 200000 random bytes exactly. A wrong password, or a file that was never
 * encrypted, must raise AppException.
 */
package reutil;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileEncryptorTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File encrypted(byte[] data, String password) throws Exception
    {
        File in = tmp.newFile();
        Files.write(in.toPath(), data);
        File enc = tmp.newFile();
        FileEncryptor.encrypt(password.toCharArray(), in, enc);
        return enc;
    }

    @Test
    public void theRightPasswordGivesTheFileBack() throws Exception
    {
        byte[] data = new byte[200000];
        // Seed 1 gives the same bytes on every run; the inequality check only shows that the
        // output is not the input copied through.
        new java.util.Random(1).nextBytes(data);
        File enc = encrypted(data, "secreta");
        assertFalse(java.util.Arrays.equals(data, Files.readAllBytes(enc.toPath())));
        File out = tmp.newFile();
        FileCipher.decrypt("secreta".toCharArray(), enc, out);
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void aWrongPasswordIsRefusedAndNothingIsWritten() throws Exception
    {
        File enc = encrypted("datos".getBytes(), "secreta");
        File out = new File(tmp.getRoot(), "out.zip");
        try
        {
            FileCipher.decrypt("otra".toCharArray(), enc, out);
            fail();
        }
        catch (AppException ex)
        {
            // The output path does not exist before decrypting, so its absence shows that a
            // refused password leaves nothing written.
            assertFalse(out.exists());
        }
    }

    @Test
    public void aPlainFileIsRefused() throws Exception
    {
        File plain = tmp.newFile();
        // A file of 100 zero bytes was never produced by the encryptor, so decrypt must refuse it
        // with AppException.
        Files.write(plain.toPath(), new byte[100]);
        try
        {
            FileCipher.decrypt("x".toCharArray(), plain, tmp.newFile());
            fail();
        }
        catch (AppException ex)
        {
        }
    }
}
