/*
 * A serializable holder of two Base64 texts given to the constructor. The fields stay public and
 * can be changed later.
 */
package reutil;

import java.io.Serializable;

/** The two values of an XML signature, Base64: the reference's digest and the signature. */
public class SignatureData implements Serializable
{
    public String digestValue;
    public String signatureValue;

    public SignatureData(String digestValue, String signatureValue)
    {
        this.digestValue = digestValue;
        this.signatureValue = signatureValue;
    }
}
