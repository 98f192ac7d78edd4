/*
 * Holds two int codes for payment kinds: standard is 1 and expense is 2.
 */
package facturacion.ent;

import java.io.Serializable;

public class PaymentKind implements Serializable {
    public static final int expense = 2;
    public static final int standard = 1;

}
