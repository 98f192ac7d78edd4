package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class ProductComponent implements Serializable {

    public BigDecimal cantidad;
    public String code;
    public String codigo;
    public String descripcion;
    public String description;
    public int idProductoEs;
    public int nItem;
    public String nombreCorto;
    public int productId;
    public BigDecimal quantity;
}
