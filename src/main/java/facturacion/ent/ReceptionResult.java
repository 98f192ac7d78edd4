/*
 * Holds a numeric code and a ledgerEntry string.
 */
package facturacion.ent;

import java.io.Serializable;

public class ReceptionResult implements Serializable {

    public int code;
    public String ledgerEntry;
}
