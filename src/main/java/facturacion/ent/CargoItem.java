/*
 * One item of a funds request: its request id, position, account and amount.
 */
package facturacion.ent;

import java.io.Serializable;

public class CargoItem implements Serializable {
    public int fundRequestId;
    public int item;
    public int accountId;
    public long amount;
}
