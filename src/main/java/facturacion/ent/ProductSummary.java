package facturacion.ent;

import java.io.Serializable;

public class ProductSummary implements Serializable {

    public String codigo;
    public String descripcion;
}
