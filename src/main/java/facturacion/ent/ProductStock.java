/*
 * A plain holder for an id, code, description and type number.
 */
package facturacion.ent;

import java.io.Serializable;

public class ProductStock implements Serializable {

    public String code;
    public String description;
    public int id;
    public int type;
}
