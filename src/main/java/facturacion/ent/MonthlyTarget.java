/*
 * Serializable record of a net amount for one seller, month and year; validate has an empty body,
 * so calling it changes nothing.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class MonthlyTarget implements Serializable {
    private static final long serialVersionUID = 1L;

    public int month;
    public BigDecimal net;
    public int sellerId;
    public int year;

    public void validate() {

    }
}
