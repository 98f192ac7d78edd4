package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import reutil.AppException;

public class ProductoCambio implements Serializable {

    public String codigo;
    public BigDecimal cost;
    public BigDecimal costoNEX;
    public int idProducto;
    public int idProveedor;
    public BigDecimal montoDescuento;
    public String obs;
    public BigDecimal porcDescuento;
    public int productId;
    public int supplierId;

    public void validar() throws AppException {
    }

    public void validate() throws AppException {
    }
}
