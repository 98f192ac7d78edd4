/*
 * Checks RutCheck.isValid on formatted and plain RUTs, a wrong check digit, a non-digit body and
 * null.
 */
package facturacion.ent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RutCheckTest {

    @Test
    public void acceptsOnlyARutWhoseCheckDigitMatches() {
        // Dots and a lowercase k are accepted. With the usual modulo-11 weights 2 to 7, 12345678
        // sums to 138, 138 mod 11 = 6 and 11 − 6 = 5. 10000013 sums to 12, leaving 10, which is
        // written as k.
        assertTrue(RutCheck.isValid("11.111.111-1"));
        assertTrue(RutCheck.isValid("12345678-5"));
        assertTrue(RutCheck.isValid("10000013-k"));
        assertFalse(RutCheck.isValid("12345678-6"));
        assertFalse(RutCheck.isValid("12a45678-5"));
        assertFalse(RutCheck.isValid(null));
    }
}
