/*
 * Wraps RSA/ECB/PKCS1Padding around one key that is chosen when the object is built and loaded
 * from PEM text. A public instance reads an X.509 key. A private instance reads PKCS#8, or PKCS#1
 * that it first wraps into PKCS#8 by hand-built DER. loadKey must run before encrypt or decrypt.
 * Each of those builds a fresh Cipher, so the object keeps only the key between calls.
 */
package reutil;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA (PKCS#1 v1.5) with the keys of a CAF: encrypts with the public key (RSAPUBK, an X.509 PEM)
 * or, built with -1, decrypts with the private key (RSASK, a PKCS#1 "RSA PRIVATE KEY" or PKCS#8 PEM).
 */
public class EncriptadorRSA
{
    private final boolean privateMode;
    private Key key;

    public EncriptadorRSA()
    {
        // Mode 1 gives the public-key instance.
        this(1);
    }

    /** A negative mode works with the private key. */
    public EncriptadorRSA(int mode)
    {
        // Any negative mode selects the private key; 0 and positives select the public key.
        privateMode = mode < 0;
    }

    public void loadKey(String pem) throws Exception
    {
        // Until this runs, key is null and Cipher.init fails. Calling it again replaces the key.
        if (privateMode) key = decodePrivateKey(pem);
        else key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der(pem)));
    }

    public byte[] encrypt(String text, String encoding) throws Exception
    {
        // PKCS#1 v1.5 caps the input at the key size in bytes minus 11. With a 2048-bit key that
        // is 245 bytes, and longer text throws.
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, key);
        return c.doFinal(text.getBytes(encoding));
    }

    public String decrypt(byte[] data, String encoding) throws Exception
    {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, key);
        return new String(c.doFinal(data), encoding);
    }

    /** The bytes of a PEM (or bare Base64) key. */
    private static byte[] der(String pem)
    {
        // Removes "-----BEGIN ...-----" and "-----END ...-----" lines and all whitespace, then
        // decodes. Text without such lines is taken as bare Base64.
        return Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""));
    }

    /** A private key from PEM or Base64 text, in PKCS#8 or PKCS#1 form. */
    public static PrivateKey decodePrivateKey(String pem) throws Exception
    {
        byte[] b = der(pem);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        // The "RSA PRIVATE KEY" header forces wrapping. Without it, the DER shape decides, so
        // headerless PKCS#1 is wrapped too.
        if (pem.contains("RSA PRIVATE KEY") || !isPkcs8(b)) b = pkcs1ToPkcs8(b);
        return kf.generatePrivate(new PKCS8EncodedKeySpec(b));
    }

    /** PKCS#8 starts SEQUENCE { INTEGER 0, SEQUENCE { OID ... } }; PKCS#1 has a second INTEGER. */
    private static boolean isPkcs8(byte[] b)
    {
        // i skips the outer SEQUENCE tag and its length. For outer length bytes 0x82 0x04 0xBE,
        // lengthBytes gives 3, so i is 4. PKCS#8 then has INTEGER (0x02), length 1, the version,
        // and a SEQUENCE (0x30) at i+3. In PKCS#1 that spot holds the next INTEGER.
        int i = 1 + lengthBytes(b, 1);
        return b.length > i + 3 && b[i] == 0x02 && b[i + 1] == 0x01 && b[i + 3] == 0x30;
    }

    private static int lengthBytes(byte[] b, int at)
    {
        // A short-form DER length takes one byte. A long form takes one byte plus the count held
        // in its low seven bits.
        return (b[at] & 0x80) == 0 ? 1 : 1 + (b[at] & 0x7F);
    }

    /** Wraps an RSAPrivateKey (PKCS#1) in a PrivateKeyInfo (PKCS#8). */
    private static byte[] pkcs1ToPkcs8(byte[] pkcs1)
    {
        // Fixed algorithm block placed between the version and the key.
        byte[] algorithm = { 0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01,
            0x01, 0x01, 0x05, 0x00 };
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Version INTEGER with value 0.
        body.writeBytes(new byte[] { 0x02, 0x01, 0x00 });
        body.writeBytes(algorithm);
        // The PKCS#1 key goes in as an OCTET STRING (tag 0x04), and the whole is closed as a
        // SEQUENCE.
        body.writeBytes(tlv(0x04, pkcs1));
        return tlv(0x30, body.toByteArray());
    }

    /**
     * DER tag-length-value. Lengths under 128 take one byte. Longer ones take 0x80 or'd with the
     * byte count, then the big-endian bytes. n=300 gives 0x82 0x01 0x2C. For n=200, toByteArray
     * gives {0x00, 0xC8}; the sign byte is skipped, giving 0x81 0xC8.
     */
    private static byte[] tlv(int tag, byte[] value)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int n = value.length;
        if (n < 0x80)
        {
            out.write(n);
        }
        else
        {
            byte[] len = BigInteger.valueOf(n).toByteArray();
            int skip = len[0] == 0 ? 1 : 0;
            out.write(0x80 | (len.length - skip));
            out.write(len, skip, len.length - skip);
        }
        out.writeBytes(value);
        return out.toByteArray();
    }
}
