package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;

public class Brand implements Serializable {
    public String nombre;
    public int id;
    public String shortName;
    public String description;
    public String name;

    public void validate() throws AppException {
        shortName = shortName == null ? "" : shortName.trim();
        description = description == null ? "" : description.trim();
        if (shortName.length() == 0) throw new AppException("Debe indicar el NOMBRE CORTO.");
        if (description.length() == 0) throw new AppException("Debe indicar la DESCRIPCIÓN.");
    }
}
