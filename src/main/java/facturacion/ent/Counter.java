/*
 * Holds an equipment intake record with its reception and delivery documents and a list of detail
 * lines. validar checks the equipment and the date, then tidies the texts. prepararInsercion then
 * ties each detail to the intake, so numero must be set before it is called.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;

public class Counter implements Serializable {
    public int anulado;
    public int numero;
    public int idEquipoC;
    public int idCliente;
    public int idSucursalCliente;
    public DateValue fechaRecepcion;
    public String docRecepcion;
    public int tipoDocRecepcion;
    public int nDocRecepcion;
    public int idEstado;
    public int tipoDocEntrega;
    public int nDocEntrega;
    public String obs;
    public int idTecnico;
    public int tpmh;
    public Vector<DetalleEquipo> detalles = new Vector<>();

    public void validar() throws AppException {
        // Stops at the first missing field, so the texts are trimmed only when both the equipment
        // and the date are present.
        if (idEquipoC == 0) throw new AppException("Debe indicar el EQUIPO.");
        if (fechaRecepcion == null) throw new AppException("Debe indicar la FECHA de recepción.");
        docRecepcion = docRecepcion == null ? "" : docRecepcion.trim();
        obs = obs == null ? "" : obs.trim();
    }

    /** A new intake is not annulled and its details are numbered 1..n under its number. */
    public void prepararInsercion() {
        anulado = 0;
        for (int i = 0; i < detalles.size(); i++) {
            DetalleEquipo d = detalles.get(i);
            d.idIngreso = numero;
            d.idEquipoC = idEquipoC;
            // Three details get nItem 1, 2 and 3 in list order, whatever numbers they had before.
            d.nItem = i + 1;
        }
    }
}
