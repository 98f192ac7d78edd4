/*
 * Records one expense with its date, amount, document, accounting links, and the employee and
 * approver ids. The amount is divided among branches through sucursales, and validate turns null
 * descripcion, idUsuarioAg and prestador into empty strings.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;
import reutil.DateValue;
import reutil.SqlTime;

public class Gasto implements Serializable {
    private static final long serialVersionUID = 1L;

    public String descripcion;
    public DateValue fecha;
    public DateValue fechaRegistro;
    public SqlTime horaRegistro;
    public int id;
    public int idCentroCosto;
    public int idConceptoCont;
    public int idCuentaContable;
    public int idEmpleado;
    public int idQuienAutoriza;
    public int idRendicionFondos;
    public int idTipo;
    public String idUsuarioAg;
    public BigDecimal monto;
    public int nDoc;
    public String prestador;
    /**
     * Each GastoSucursal gives one branch, by idSucursal, its part of the expense as monto.
     */
    public Vector<GastoSucursal> sucursales = new Vector<>();
    public int tipoDoc;

    public void validate() {
        if (descripcion == null) descripcion = "";
        if (idUsuarioAg == null) idUsuarioAg = "";
        if (prestador == null) prestador = "";
    }
}
