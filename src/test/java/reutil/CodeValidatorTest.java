/*
 * Checks the string checks in CodeValidator and the RUT formatting in Util: RUT check digits,
 * numbers against a minimum and a decimal limit, integer ranges, e-mail form and IPv4 addresses.
 */
package reutil;

import static org.junit.Assert.*;

import org.junit.Test;

public class CodeValidatorTest
{
    @Test
    public void rutCheckDigit()
    {
        // The expected digits agree with the modulo-11 rule. For 11111111 the weights 2 to 7,
        // repeated from the right, sum to 32, 32 mod 11 is 10, and 11 − 10 gives 1. 10000013 sums
        // to 12 and gives 10, written K. 10000021 sums to 11 and gives 11, written 0.
        assertEquals("1", CodeValidator.rutCheckDigit("11111111"));
        assertEquals("K", CodeValidator.rutCheckDigit("10000013"));
        assertEquals("0", CodeValidator.rutCheckDigit("10000021"));
        assertTrue(CodeValidator.isValidRut("11.111.111-1"));
        assertTrue(CodeValidator.isValidRut("10000013-k"));
        assertFalse(CodeValidator.isValidRut("11.111.111-2"));
        assertFalse(CodeValidator.isValidRut("ABC-1"));
        assertFalse(CodeValidator.isValidRut(""));
        assertEquals("12345678-5", Util.normalizeRut("12.345.678-5"));
        assertEquals("10000013-K", Util.formatRut("10.000.013-k"));
    }

    @Test
    public void numbersAreRefusedBelowTheMinimumOrWithTooManyDecimals()
    {
        // The second argument is a minimum, so "0" passes at 0 and fails at 1. Negative values,
        // decimals where the limit allows none, and null are all refused.
        assertTrue(CodeValidator.isValid("0", 0));
        assertFalse(CodeValidator.isValid("0", 1));
        assertFalse(CodeValidator.isValid("-2", 0));
        assertFalse(CodeValidator.isValid("1.5", 0));
        assertFalse(CodeValidator.isValid(null, 0));
        assertTrue(CodeValidator.isNumber("-12"));
        assertFalse(CodeValidator.isNumber("12a"));
        // The flag allows a comma as the decimal mark. A seventh decimal goes past the limit of 6,
        // and −1.5 is still below the minimum 0.
        assertTrue(CodeValidator.isValid("12,5", 0L, true, 6));
        assertFalse(CodeValidator.isValid("12,5", 0L, false, 6));
        assertFalse(CodeValidator.isValid("1.1234567", 0L, true, 6));
        assertFalse(CodeValidator.isValid("-1.5", 0L, true, 6));
        assertFalse(CodeValidator.isIntInRange("80", 1024, 65535));
        assertTrue(CodeValidator.isIntInRange("33995", 1024, 65535));
        assertFalse(CodeValidator.isIntInRange("70000", 1024, 65535));
    }

    @Test
    public void addressesAndHosts()
    {
        assertTrue(CodeValidator.isValidEmail("ventas@empresa.example"));
        assertFalse(CodeValidator.isValidEmail("ventas@empresa"));
        assertFalse(CodeValidator.isValidEmail("a b@empresa.example"));
        assertTrue(CodeValidator.isIpAddress("192.168.1.20"));
        assertFalse(CodeValidator.isIpAddress("192.168.1.256"));
        assertFalse(CodeValidator.isIpAddress("servidor"));
        // Private addresses include the whole 172.16–172.31 block, so 172.31 passes and 172.32 is
        // outside.
        assertTrue(CodeValidator.isPrivateIpV4("10.0.0.1"));
        assertTrue(CodeValidator.isPrivateIpV4("172.31.255.1"));
        assertFalse(CodeValidator.isPrivateIpV4("172.32.0.1"));
        assertFalse(CodeValidator.isPrivateIpV4("8.8.8.8"));
        assertTrue(CodeValidator.isLocalOnly("localhost"));
        assertTrue(CodeValidator.isLocalOnly("127.0.0.1"));
        assertFalse(CodeValidator.isLocalOnly("192.168.1.20"));
    }
}
