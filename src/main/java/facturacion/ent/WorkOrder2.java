package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;
import reutil.DateValue;

public class WorkOrder2 implements Serializable {

    public BigDecimal ancho;
    public int anchoSustrato;
    public int anulada;
    public BigDecimal avance;
    public int cantEtiquetasRevisadas;
    public int cantEtiquetasSol;
    public int conBarniz;
    public int etiquetasPorRollo;
    public DateValue fechaIngreso;
    public int idCliente;
    public int idDoc;
    public int idFormaEtiqueta;
    public int idPrensa;
    public int idSustrato;
    public int idTipoTroquel;
    public BigDecimal metrosMaterialAImprimir;
    public int minutosTrabajo;
    public int nBandas;
    public int nColores;
    public int nCotizacion;
    public int nGolpes;
    public int nItemCot;
    public int nRepeticiones;
    public int nSeccionCot;
    public int nSubSeccionCot;
    public long numero;
    public String obs;
    public String obsFormaEtiqueta;
    public String ordenCompra;
    public Vector pantones = new Vector();
    public Vector prensas = new Vector();
    public BigDecimal repeticion;
    public Vector revisiones = new Vector();
    public String textoEtiqueta;
    public int tipo;
    public BigDecimal valorDesarrollo;
    public int zCilindros;

    public void prepareForSave() {
        // Null text becomes an empty string and other text is trimmed; all other fields stay
        // untouched.
        obs = obs == null ? "" : obs.trim();
        obsFormaEtiqueta = obsFormaEtiqueta == null ? "" : obsFormaEtiqueta.trim();
        ordenCompra = ordenCompra == null ? "" : ordenCompra.trim();
        textoEtiqueta = textoEtiqueta == null ? "" : textoEtiqueta.trim();
    }

    public DocumentRef toDocumentRef() {
        // numero, tipo and fechaIngreso go to the DocumentRef constructor, and idCliente and idDoc
        // are copied afterwards, so the reference carries the order's client and document ids.
        DocumentRef r = new DocumentRef(numero, tipo, fechaIngreso);
        r.idCliente = idCliente;
        r.idDoc = idDoc;
        return r;
    }
}
