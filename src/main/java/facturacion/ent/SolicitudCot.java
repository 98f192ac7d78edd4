/*
 * Serializable request to a supplier with warehouse, project and delivery data, a Vector of lines,
 * a counterpart and Totales; normalizar trims its eight text fields, turning null into empty.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;

public class SolicitudCot implements Serializable {

    public int anulada;
    public String codigoBodega;
    public String codigoObra;
    public String comentario;
    public int conColCodigo;
    public int conColCodigoProv;
    public String condicionEntrega;
    public String condicionPago;
    /**
     * Created empty and handed out as it is by getDetalles, so callers edit this same Vector.
     */
    public Vector detalles = new Vector();
    public int diasPago;
    public int entregaInmediata;
    public DateValue fechaEmision;
    public DateValue fechaEntrega;
    public int idBodega;
    public int idCentroCosto;
    public int idDoc;
    public int idOp;
    public int idProveedor;
    public String lugarEntrega;
    public int montosBrutos;
    public int nOrdenCompra;
    public String nombreBodega;
    public String nombreObra;
    public long numero;
    public TaxDocument.Contraparte receptor = new TaxDocument.Contraparte();
    public int tipoMoneda;
    public TaxDocument.Totales totales = new TaxDocument.Totales();

    public Vector getDetalles() {
        return detalles;
    }

    public void normalizar() {
        // numero, idProveedor and the other numbers are left as they are; only these texts change,
        // so a blank name and a null one both end up as "".
        codigoBodega = codigoBodega == null ? "" : codigoBodega.trim();
        codigoObra = codigoObra == null ? "" : codigoObra.trim();
        comentario = comentario == null ? "" : comentario.trim();
        condicionEntrega = condicionEntrega == null ? "" : condicionEntrega.trim();
        condicionPago = condicionPago == null ? "" : condicionPago.trim();
        lugarEntrega = lugarEntrega == null ? "" : lugarEntrega.trim();
        nombreBodega = nombreBodega == null ? "" : nombreBodega.trim();
        nombreObra = nombreObra == null ? "" : nombreObra.trim();
    }
}
