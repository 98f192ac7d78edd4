/*
 * Checks EncriptadorRSA with freshly generated 1024-bit RSA pairs. Text encrypted with the public
 * key in PEM form must decrypt with the private key, whether it is loaded as PKCS#1 ("RSA PRIVATE
 * KEY") or as PKCS#8 ("PRIVATE KEY"). Decryption must fail when the private key belongs to another
 * pair. pem wraps DER bytes in MIME Base64 between BEGIN and END lines of the given type.
 */
package reutil;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

public class EncriptadorRSATest
{
    private static String pem(String type, byte[] der)
    {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----";
    }

    @Test
    public void cafKeysEncryptAndDecryptEachOther() throws Exception
    {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        byte[] pkcs8 = kp.getPrivate().getEncoded();
        // a CAF holds the PKCS#1 key: the OCTET STRING inside the PKCS#8 structure
        byte[] pkcs1 = Arrays.copyOfRange(pkcs8, 26, pkcs8.length);

        EncriptadorRSA enc = new EncriptadorRSA();
        enc.loadKey(pem("PUBLIC KEY", kp.getPublic().getEncoded()));
        // Decryption goes through a separate instance built with -1; both sides name the same
        // charset, so the text comes back character for character.
        EncriptadorRSA dec = new EncriptadorRSA(-1);
        dec.loadKey(pem("RSA PRIVATE KEY", pkcs1));
        String text = "hola loco buena onda 123 T";
        assertEquals(text, dec.decrypt(enc.encrypt(text, "ISO-8859-1"), "ISO-8859-1"));
        // decodePrivateKey on the PKCS#8 PEM must give a key equal to the generated private key.
        assertEquals(kp.getPrivate(), EncriptadorRSA.decodePrivateKey(pem("PRIVATE KEY", pkcs8)));
    }

    @Test(expected = Exception.class)
    public void anotherPairDoesNotDecrypt() throws Exception
    {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        EncriptadorRSA enc = new EncriptadorRSA();
        enc.loadKey(pem("PUBLIC KEY", g.generateKeyPair().getPublic().getEncoded()));
        EncriptadorRSA dec = new EncriptadorRSA(-1);
        // The public and private keys come from two different generated pairs, so decrypt is
        // expected to throw.
        dec.loadKey(pem("PRIVATE KEY", g.generateKeyPair().getPrivate().getEncoded()));
        dec.decrypt(enc.encrypt("x", "ISO-8859-1"), "ISO-8859-1");
    }
}
