/*
 * A discount on an employee, with a fixed amount and a percentage side by side, plus notes.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class EmpleadoDescuento implements Serializable {
    private static final long serialVersionUID = 1L;

    public int idDescuento;
    public int idEmpleado;
    public String obs;
    public long valor;
    public BigDecimal valorEnPorc;
}
