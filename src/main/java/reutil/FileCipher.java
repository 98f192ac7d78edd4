/*
 * Reads a file made by FileEncryptor.encrypt in three passes. The first reads the header and the
 * trailing tag. The second recomputes the HMAC over the header and ciphertext. The third decrypts
 * the ciphertext into out. It shares the layout constants and key derivation with FileEncryptor,
 * so both must change together.
 */
package reutil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Decryption of a file written by FileEncryptor. */
public class FileCipher
{
    /**
     * Decrypts in into out. The file is checked first, so a wrong password or another kind of file
     * fails and out is not written.
     */
    public static void decrypt(char[] password, File in, File out) throws Exception
    {
        long len = in.length();
        // The header is 4 + 16 + 16 = 36 bytes, so at least 68 bytes are needed. An encrypted
        // empty file is exactly that size.
        int head = FileEncryptor.MAGIC.length + FileEncryptor.SALT + FileEncryptor.IV;
        if (len < head + FileEncryptor.MAC) throw new AppException("El archivo no est\u00e1 encriptado.");
        byte[] header;
        byte[] tag;
        try (InputStream is = new FileInputStream(in))
        {
            header = is.readNBytes(head);
            // Jumps over the ciphertext to the last 32 bytes, which hold the tag.
            is.skipNBytes(len - head - FileEncryptor.MAC);
            tag = is.readNBytes(FileEncryptor.MAC);
        }
        if (!Arrays.equals(Arrays.copyOf(header, 4), FileEncryptor.MAGIC))
            throw new AppException("El archivo no est\u00e1 encriptado.");
        // Salt is bytes 4 to 19 and the IV is bytes 20 to 35.
        byte[] salt = Arrays.copyOfRange(header, 4, 4 + FileEncryptor.SALT);
        byte[] iv = Arrays.copyOfRange(header, 4 + FileEncryptor.SALT, head);
        // k[0] is the AES key and k[1] the HMAC key, derived exactly as when encrypting.
        SecretKeySpec[] k = FileEncryptor.keys(password, salt);

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(k[1]);
        long body = len - head - FileEncryptor.MAC;
        try (InputStream is = new BufferedInputStream(new FileInputStream(in)))
        {
            // The MAC covers the header too, as FileEncryptor.encrypt does. A changed salt or IV
            // is therefore caught, not just a changed body.
            mac.update(is.readNBytes(head));
            copy(is, body, b -> mac.update(b));
        }
        // MessageDigest.isEqual compares without stopping at the first differing byte. out has not
        // been opened yet at this point.
        if (!MessageDigest.isEqual(mac.doFinal(), tag))
            throw new AppException("Contrase\u00f1a incorrecta o archivo da\u00f1ado.");

        Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
        c.init(Cipher.DECRYPT_MODE, k[0], new IvParameterSpec(iv));
        try (InputStream is = new BufferedInputStream(new FileInputStream(in));
            OutputStream os = new BufferedOutputStream(new FileOutputStream(out)))
        {
            // CTR needs no padding, so the plaintext has exactly body bytes.
            is.skipNBytes(head);
            copy(is, body, b -> os.write(c.update(b)));
            os.write(c.doFinal());
        }
    }

    private interface Sink
    {
        void accept(byte[] b) throws Exception;
    }

    /**
     * Feeds exactly n bytes to sink in chunks of up to 64 KiB. A stream ending early throws
     * instead of returning silently.
     */
    private static void copy(InputStream is, long n, Sink sink) throws Exception
    {
        byte[] buf = new byte[65536];
        while (n > 0)
        {
            // The int cast cannot overflow, because the value is at most buf.length.
            int r = is.read(buf, 0, (int) Math.min(buf.length, n));
            if (r < 0) throw new AppException("Archivo incompleto.");
            // The copy hands sink exactly r bytes, not the whole reused buffer.
            sink.accept(Arrays.copyOf(buf, r));
            n -= r;
        }
    }
}
