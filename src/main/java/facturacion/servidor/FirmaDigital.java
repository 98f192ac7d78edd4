/*
 * Produces a SHA-1 based RSA or DSA signature over a text message, optionally checking first that
 * a given public key belongs with the private key. signBase64 is the text-in, text-out path: it
 * decodes a Base64 private key, signs without a public key and returns the signature in Base64.
 */
package facturacion.servidor;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import reutil.AppException;
import reutil.BookData;
import reutil.EncriptadorRSA;

public class FirmaDigital {

	public static byte[] sign(PrivateKey priv, PublicKey publ, String mensaje) throws Exception {
		String alg = priv.getAlgorithm();
		if (publ!=null) {
			if (!alg.equals(publ.getAlgorithm()))
				throw new AppException("Algoritmo de llaves pública y privada no coinciden");
			// For RSA the moduli must match; for DSA only the domain parameters G, P and Q are
			// compared, not the key values themselves.
			if (alg.equals("RSA")) {
				if (!(((RSAPrivateKey)priv).getModulus().equals(((RSAPublicKey)publ).getModulus())))
					throw new AppException("Módulos de llaves no coinciden");
			}
			else if (alg.equals("DSA")) {
				if (!(((DSAPrivateKey)priv).getParams().getG().equals(((DSAPublicKey)publ).getParams().getG())) ||
						!(((DSAPrivateKey)priv).getParams().getP().equals(((DSAPublicKey)publ).getParams().getP())) ||
						!(((DSAPrivateKey)priv).getParams().getQ().equals(((DSAPublicKey)publ).getParams().getQ())))
					throw new AppException("Módulos de llaves no coinciden");
			}
		}
		Signature dsa = null;
		if (alg.equals("RSA")) {
			dsa = Signature.getInstance("SHA1withRSA");
		}
		else if (alg.equals("DSA")) {
			dsa = Signature.getInstance("SHA1withDSA"); 
		}
		else
			throw new AppException("Algoritmo no soportado");
		dsa.initSign(priv);
		// The message is encoded as ISO-8859-1 bytes, so a verifier must encode it the same way to
		// get a matching signature.
		dsa.update(mensaje.getBytes("ISO-8859-1"));
		byte[] firma = dsa.sign();
		System.out.println("firma= "+firma);
		System.out.println("firma64= "+BookData.toBase64(firma)); 
		return firma;
	}

	public static String signBase64(String base64key, String mensaje) throws Exception {
		PrivateKey priv = EncriptadorRSA.decodePrivateKey(base64key);
		return BookData.toBase64(sign(priv, null, mensaje));
	}

}
