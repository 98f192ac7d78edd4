/*
 * Writes "RLF1", a random salt and IV, the AES-CTR ciphertext and an HMAC over everything before
 * it. FileCipher reads that same layout and shares these constants and keys, so a change here must
 * be matched there. Both keys come from one 64-byte PBKDF2 result split in halves.
 */
package reutil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based encryption of a whole file (backups). Layout: "RLF1", salt (16), IV (16), the
 * AES-256-CTR ciphertext, then an HMAC-SHA256 (32) of all that came before, so a wrong password
 * or a damaged file is refused. Both keys come from the password by PBKDF2-HMAC-SHA256.
 */
public class FileEncryptor
{
    /**
     * These four sizes fix the offsets FileCipher uses: header bytes 0-3, salt 4-19, IV 20-35, and
     * the tag as the last 32 bytes.
     */
    static final byte[] MAGIC = { 'R', 'L', 'F', '1' };
    static final int SALT = 16;
    static final int IV = 16;
    static final int MAC = 32;
    /**
     * Files written with a different count derive different keys and fail the MAC when decrypted.
     */
    private static final int ITERATIONS = 65536;

    /** The AES key and the HMAC key for a password and salt. */
    static SecretKeySpec[] keys(char[] password, byte[] salt) throws Exception
    {
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        // 512 bits give 64 bytes: the first 32 are the AES-256 key and the last 32 the HMAC key.
        byte[] k = f.generateSecret(new PBEKeySpec(password, salt, ITERATIONS, 512)).getEncoded();
        return new SecretKeySpec[] { new SecretKeySpec(Arrays.copyOfRange(k, 0, 32), "AES"),
            new SecretKeySpec(Arrays.copyOfRange(k, 32, 64), "HmacSHA256") };
    }

    /** Encrypts the file in into out with the password. */
    public static void encrypt(char[] password, File in, File out) throws Exception
    {
        // Fresh salt and IV per file mean the same password never reuses a CTR keystream across
        // files.
        SecureRandom rnd = new SecureRandom();
        byte[] salt = new byte[SALT];
        byte[] iv = new byte[IV];
        rnd.nextBytes(salt);
        rnd.nextBytes(iv);
        SecretKeySpec[] k = keys(password, salt);
        Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, k[0], new IvParameterSpec(iv));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(k[1]);
        try (InputStream is = new BufferedInputStream(new FileInputStream(in));
            OutputStream os = new BufferedOutputStream(new FileOutputStream(out)))
        {
            // Each header part is written and fed to the MAC in the same order as on disk.
            for (byte[] b : new byte[][] { MAGIC, salt, iv })
            {
                os.write(b);
                mac.update(b);
            }
            byte[] buf = new byte[65536];
            int n;
            while ((n = is.read(buf)) > 0)
            {
                // Encrypt-then-MAC: the tag covers the ciphertext, so FileCipher can check it
                // before decrypting.
                byte[] encrypted = c.update(buf, 0, n);
                mac.update(encrypted);
                os.write(encrypted);
            }
            // Output size is input + 68 bytes: a 1000-byte file becomes 1068.
            os.write(mac.doFinal());
        }
    }
}
