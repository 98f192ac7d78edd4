package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;

public class CommissionRule2 implements Serializable {
    public int id;
    public String nombre;
    public String obs;
    public int inactiva;
    public Vector<CommissionRange2> rangos = new Vector<>();

    public void normalize() {
        nombre = nombre == null ? "" : nombre.trim();
        obs = obs == null ? "" : obs.trim();
    }
}
