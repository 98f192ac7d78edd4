/*
 * A lot of product idProducto with its code, fechaV, notes and stock. normalizar() fills null and
 * trims codigo and obs; validar() only replaces null, leaving spaces as given.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import reutil.DateValue;

public class Lote implements Serializable {
    private static final long serialVersionUID = 1L;

    public String codigo;
    public DateValue fechaV;
    public int id;
    public int idProducto;
    public String obs;
    public BigDecimal stock;

    public void normalizar() {
        codigo = codigo == null ? "" : codigo.trim();
        obs = obs == null ? "" : obs.trim();
    }

    public void validar() {
        if (codigo == null) codigo = "";
        if (obs == null) obs = "";
    }
}
