/*
 * A bank catalog entry whose normalize turns null code and name into empty strings and trims them.
 */
package facturacion.ent;

import java.io.Serializable;

public class BankRecord implements Serializable {
    public int id;
    public String code;
    public String name;
    public int inactive;

    public void normalize() {
        code = code == null ? "" : code.trim();
        name = name == null ? "" : name.trim();
    }
}
