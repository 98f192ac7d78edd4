/*
 * An auction's header record with one int flag per stage field and default and inactive flags. Its
 * product list starts empty, and the two booleans record whether details and products have been
 * loaded.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;
import reutil.DateValue;

public class Auction implements Serializable {
    public int id;
    public String codigo;
    public DateValue fecha;
    public String comentario;
    public String tituloActa;
    public BigDecimal porcGarantias;
    public int enIngreso;
    public int enLoteo;
    public int enAdjudicaciones;
    public int enFacturacion;
    public int enLiquidacion;
    public int porDefecto;
    public int inactivo;
    public Vector productos = new Vector();
    public boolean detallesCargados;
    public boolean productosCargados;
}
