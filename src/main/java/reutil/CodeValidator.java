/*
 * Answers yes or no about text a user typed. Numbers are matched against a pattern before any
 * parse, so a malformed number gives false rather than an exception. RUTs are checked by
 * recomputing their modulo-11 check digit, e-mail addresses by pattern, and the network checks by
 * splitting an address into four octets. Most public methods are other names that call
 * isValid(String, long), isValid(String, long, boolean, int), isValidRut, isValidEmail or octets,
 * so a change to one of those changes every alias. Most checks return false on null.
 */
package reutil;

import java.math.BigDecimal;
import java.util.regex.Pattern;

/**
 * Checks of what a user types: whole and decimal numbers, RUTs (Chilean tax ids), e-mail
 * addresses, IP addresses, ports and host names.
 */
public class CodeValidator
{
    /**
     * With at most 18 digits every match fits in a long, so the parseLong calls below cannot
     * overflow.
     */
    private static final Pattern WHOLE = Pattern.compile("-?\\d{1,18}");
    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}");
    /**
     * Each part is one to three digits; octets turns away values over 255 later.
     */
    private static final Pattern IPV4 = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})");

    // ---- numbers

    /** A whole number (digits, an optional minus) of at least min. */
    public static boolean isValid(String s, long min)
    {
        // Blanks around the number are ignored both in the match and in the parse.
        if (s == null || !WHOLE.matcher(s.trim()).matches()) {
            return false;
        }
        return Long.parseLong(s.trim()) >= min;
    }

    public static boolean isValid(String s, int min)
    {
        return isValid(s, (long) min);
    }

    public static boolean isNumeric(String s, long min)
    {
        return isValid(s, min);
    }

    public static boolean isNumeric(String s, int min)
    {
        return isValid(s, (long) min);
    }

    public static boolean isNumber(String s, int min)
    {
        return isValid(s, (long) min);
    }

    public static boolean isValidInt(String s, int min)
    {
        // isValid already holds the value at or above an int minimum, so with this upper check the
        // value fits in an int.
        return isValid(s, (long) min) && Long.parseLong(s.trim()) <= Integer.MAX_VALUE;
    }

    public static boolean validate(String s, int min)
    {
        return isValid(s, (long) min);
    }

    public static boolean isAtLeast(String s, long min)
    {
        return isValid(s, min);
    }

    /** A whole number, of any sign. */
    public static boolean isNumber(String s)
    {
        // With Long.MIN_VALUE as the minimum, any text the pattern accepts passes.
        return isValid(s, Long.MIN_VALUE);
    }

    /** A whole number of at least min, written with or without thousands dots ("1.500.000"). */
    public static boolean esNumero(String s, long min)
    {
        // Every dot is removed before the check, so "1.500.000" is read as 1500000.
        return s != null && isValid(s.replace(".", ""), min);
    }

    public static boolean esNumerico(String s)
    {
        return isNumber(s);
    }

    /** A whole number from min to max. */
    public static boolean isIntInRange(String s, int min, int max)
    {
        return isValid(s, (long) min) && Long.parseLong(s.trim()) <= max;
    }

    /**
     * A number of at least min; with decimals allowed, up to maxDecimals of them after a point or
     * a comma.
     */
    public static boolean isValid(String s, long min, boolean decimals, int maxDecimals)
    {
        if (s == null) {
            return false;
        }
        // A comma is read as a decimal point, so "1,5" and "1.5" are the same value. Example:
        // "12,345" with maxDecimals 2 has three decimals and fails, while "-3,25" with min -5
        // passes.
        String t = s.trim().replace(',', '.');
        String pattern = decimals ? "-?\\d{1,18}(\\.\\d{1," + maxDecimals + "})?" : "-?\\d{1,18}";
        if (!t.matches(pattern)) {
            return false;
        }
        // BigDecimal compares the decimals exactly: 0.5 against min 1 fails, and 1.0 passes.
        return new BigDecimal(t).compareTo(BigDecimal.valueOf(min)) >= 0;
    }

    public static boolean isNumber(String s, long min, boolean decimals, int maxDecimals)
    {
        return isValid(s, min, decimals, maxDecimals);
    }

    public static boolean isDecimal(String s, int min, boolean decimals, int maxDecimals)
    {
        return isValid(s, (long) min, decimals, maxDecimals);
    }

    public static boolean isValidDecimal(String s, int min, boolean decimals, int maxDecimals)
    {
        return isValid(s, (long) min, decimals, maxDecimals);
    }

    public static boolean isValidLong(String s, long min)
    {
        return isValid(s, min);
    }

    // ---- RUT

    /** The modulo-11 check digit (0-9 or K) of a RUT's number. */
    public static String rutCheckDigit(String number)
    {
        // Weights 2 to 7 run from the rightmost digit leftward and then start again at 2. Example:
        // 12345678 gives 8·2 + 7·3 + 6·4 + 5·5 + 4·6 + 3·7 + 2·2 + 1·3 = 138; 138 mod 11 is 6, and
        // 11 − 6 gives the digit 5.
        String n = number.trim().replace(".", "");
        int sum = 0;
        int factor = 2;
        for (int i = n.length() - 1; i >= 0; i--) {
            sum += (n.charAt(i) - '0') * factor;
            factor = factor == 7 ? 2 : factor + 1;
        }
        int dv = 11 - sum % 11;
        // A remainder of 0 gives 11, written 0; a remainder of 1 gives 10, written K.
        return dv == 11 ? "0" : dv == 10 ? "K" : String.valueOf(dv);
    }

    /** A RUT (dots and dash optional) whose check digit matches its number. */
    public static boolean isValidRut(String rut)
    {
        // The text first goes through Util.normalizeRut, and the dash is searched for in what that
        // returns.
        String r = Util.normalizeRut(rut);
        int dash = r.indexOf('-');
        // At least one character must come before the dash, and that part must be one to nine
        // digits.
        if (dash < 1 || !r.substring(0, dash).matches("\\d{1,9}")) {
            return false;
        }
        // The computed digit is compared exactly with all the text after the dash, so anything
        // more than that one character fails.
        return rutCheckDigit(r.substring(0, dash)).equals(r.substring(dash + 1));
    }

    public static boolean esRutValido(String rut)
    {
        return isValidRut(rut);
    }

    // ---- e-mail and network

    public static boolean isValidEmail(String s)
    {
        return s != null && EMAIL.matcher(s.trim()).matches();
    }

    public static boolean esValido(String email)
    {
        return isValidEmail(email);
    }

    /** Four numbers 0-255 separated by dots. */
    public static boolean isIpAddress(String s)
    {
        return octets(s) != null;
    }

    /** An address of a private network (10/8, 172.16/12, 192.168/16) or of this machine (127/8). */
    public static boolean isPrivateIpV4(String s)
    {
        // 172.16 to 172.31 is the /12 block; addresses starting with 127 count here along with the
        // private ranges.
        int[] o = octets(s);
        if (o == null) {
            return false;
        }
        return o[0] == 10 || o[0] == 127 || (o[0] == 172 && o[1] >= 16 && o[1] <= 31)
                || (o[0] == 192 && o[1] == 168);
    }

    /** A host name that only this machine answers to. */
    public static boolean isLocalOnly(String host)
    {
        if (host == null) {
            return false;
        }
        String h = host.trim();
        // "localhost" matches in any case; an address counts when its first octet is 127.
        int[] o = octets(h);
        return h.equalsIgnoreCase("localhost") || (o != null && o[0] == 127);
    }

    public static boolean isLoopback(String host)
    {
        return isLocalOnly(host);
    }

    private static int[] octets(String s)
    {
        if (s == null) {
            return null;
        }
        // Blanks around the address are trimmed, and a match needs exactly four dot-separated
        // parts, so "1.2.3" and "1.2.3.4.5" give null.
        java.util.regex.Matcher m = IPV4.matcher(s.trim());
        if (!m.matches()) {
            return null;
        }
        int[] o = new int[4];
        for (int i = 0; i < 4; i++) {
            o[i] = Integer.parseInt(m.group(i + 1));
            if (o[i] > 255) {
                return null;
            }
        }
        return o;
    }
}
