/*
 * Serializable salesperson record with a link to an Empleado, commission and maximum discount
 * percentages, salary and allowance amounts, and a Vector of price lists; it holds data only, with
 * no methods.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;

public class Vendedor implements Serializable {

    public int bonoColacion;
    public int bonoOtros;
    public int bonoTransporte;
    public String cargoFirmaEnCot;
    public String codigo;
    public Empleado empleado;
    public int idListaComisionesSP;
    public Vector listasPrecio = new Vector();
    public String obs;
    public BigDecimal porcComision;
    public BigDecimal porcMaxDescContado;
    public BigDecimal porcMaxDescCredito;
    public long sueldoBase;
}
