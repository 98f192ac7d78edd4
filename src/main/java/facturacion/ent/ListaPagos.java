/*
 * A list of payments: header data, registration and last-change dates and times, a total monto, a
 * document count nDocs and ListaPagosDetalle entries. completar(), also reached through validar(),
 * fills the null texts with empty strings; normalizar() does the same and also trims them.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;
import reutil.SqlTime;

public class ListaPagos implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Created empty; each entry points at a payment through idPago, nDoc and nItem.
     */
    public Vector<ListaPagosDetalle> detalles = new Vector<>();
    public DateValue fecha;
    public DateValue fechaRegistro;
    public DateValue fechaUM;
    public SqlTime horaRegistro;
    public SqlTime horaUM;
    public int id;
    public int idEstado;
    public int idMotivo;
    public String idUsuarioAg;
    /**
     * Stored as given: nothing in this class sums the entries into monto or counts them into
     * nDocs.
     */
    public long monto;
    public int nDocs;
    public String obs;
    public String titulo;

    public void completar() {
        if (idUsuarioAg == null) idUsuarioAg = "";
        if (obs == null) obs = "";
        if (titulo == null) titulo = "";
    }

    public void normalizar() {
        idUsuarioAg = idUsuarioAg == null ? "" : idUsuarioAg.trim();
        obs = obs == null ? "" : obs.trim();
        titulo = titulo == null ? "" : titulo.trim();
    }

    public void validar() {
        completar();
    }
}
