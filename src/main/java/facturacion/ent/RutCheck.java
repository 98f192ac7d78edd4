/*
 * Checks a Chilean RUT by its modulo-11 check digit after stripping dots and hyphens; toUpperCase
 * lets a lowercase 'k' match.
 */
package facturacion.ent;

import java.io.Serializable;

public class RutCheck implements Serializable {

    public static boolean isValid(String rut) {
        if (rut == null) {
            return false;
        }
        String s = rut.replace(".", "").replace("-", "").trim().toUpperCase();
        if (s.length() < 2) {
            return false;
        }
        int sum = 0;
        int factor = 2;
        // Body digits are weighted 2..7 from the right; "12.345.678-5" sums to 138, and 11 - 138 %
        // 11 = 5, so it is valid. A remainder of 0 gives '0' and a remainder of 1 gives 'K'.
        for (int i = s.length() - 2; i >= 0; i--) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
            sum += (c - '0') * factor;
            factor = factor == 7 ? 2 : factor + 1;
        }
        int r = 11 - sum % 11;
        char dv = r == 11 ? '0' : r == 10 ? 'K' : (char) ('0' + r);
        return s.charAt(s.length() - 1) == dv;
    }
}
