package facturacion.ent;

import java.io.Serializable;

public class DeliveryPlaceType implements Serializable {
    public int id;
    public String name;
    public int inactive;

    public void normalize() {
        name = name == null ? "" : name.trim();
    }
}
