package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;
import reutil.SqlTime;

public class Cotizacion implements Serializable {
    /**
     * Indexed by estado: 0 is "Pendiente", 1 is "Aprobada" and 2 is "Con Documento". The ESTADO_
     * constants below must stay in that order.
     */
    public static final String[] ESTADOS = {"Pendiente", "Aprobada", "Con Documento"};
    public static final int ESTADO_APROBADA = 1;
    public static final int ESTADO_CON_DOCUMENTO = 2;
    public static final int ESTADO_PENDIENTE = 0;
    public int anulada;
    public Vector<OrderSection> secciones = new Vector<>();
    public long numero;
    public int tipoDoc;
    public int nRevision;
    public int nRevisiones;
    public int idDoc;
    public String codigoISO;
    public int idCliente;
    public DateValue fechaEmision;
    public DateValue fechaVencimiento;
    public int tipoMoneda;
    public Totales totales = new Totales();
    public String referencia;
    public Receptor receptor = new Receptor();
    public String atencion;
    public String comentario;
    public int comentarioConTitulo;
    public String condicionPago;
    public int formaPago;
    public String medioPago;
    public String codigoTerminosPago;
    public String descripcionTerminosPago;
    public int diasPago;
    public int chequeContraEnt;
    public int estado;
    public String estadoProductos;
    public String condicionEntrega;
    public DateValue fechaEntrega;
    public String lugarEntrega;
    public int entregaInmediata;
    public int diasPlazoEntrega;
    public int idVendedor;
    public int idCentroCosto;
    public int idSucursal;
    public int seTotaliza;
    public int montosBrutos;
    public int imprimeParcial;
    public String envioRepuestos;
    public int idLiquidador;
    public int idLugarEntrega;
    public String nSiniestro;
    public String patente;
    public String obs;
    public int detalleExtendido;
    public int congeladoOK;
    public int frescoOK;
    public int idEstadoEsp;
    public String ordenCompra;
    public DateValue fechaOC;
    public String prefNumero;
    public int nOTEM;
    /**
     * An untyped vector; this class does not fix what its elements are.
     */
    public Vector docsRelacionados = new Vector();
    public int idOp;
    public DateValue fechaRegistro;
    public SqlTime horaRegistro;
    /**
     * Same order as ESTADOS, so STATUS_SHORT_NAMES[ESTADO_APROBADA] is "A".
     */
    public static final String[] STATUS_SHORT_NAMES = {"P", "A", "D"};
    /**
     * estados and STATUS_NAMES point to the same array as ESTADOS, so changing an element through
     * one of them shows through all three.
     */
    public static final String[] estados = ESTADOS;
    public static final String[] STATUS_NAMES = ESTADOS;

    /** The reference the document registry keeps for this quotation. */
    public DocumentRef toDocumentRef() {
        // Only id, number, type, emission date and customer are carried over; the reference's
        // other fields keep their defaults.
        DocumentRef r = new DocumentRef(idDoc, numero, tipoDoc);
        r.fecha = fechaEmision;
        r.idCliente = idCliente;
        return r;
    }

    /** A new quotation, or a new revision of one, starts pending and not annulled; it keeps the revision numbers saveCotizacion gave it. */
    public void prepareInsert() {
        // Overwrites whatever estado and anulada were loaded, so a revision copied from an
        // approved quotation starts again as pending.
        anulada = 0;
        estado = ESTADO_PENDIENTE;
    }

    /** The texts the statements write are trimmed and never null. */
    public void prepareForSave() {
        // Only strings are touched; dates and other objects are left as they are, so a null
        // fechaVencimiento stays null.
        codigoISO = codigoISO == null ? "" : codigoISO.trim();
        referencia = referencia == null ? "" : referencia.trim();
        atencion = atencion == null ? "" : atencion.trim();
        comentario = comentario == null ? "" : comentario.trim();
        condicionPago = condicionPago == null ? "" : condicionPago.trim();
        medioPago = medioPago == null ? "" : medioPago.trim();
        codigoTerminosPago = codigoTerminosPago == null ? "" : codigoTerminosPago.trim();
        descripcionTerminosPago = descripcionTerminosPago == null ? "" : descripcionTerminosPago.trim();
        estadoProductos = estadoProductos == null ? "" : estadoProductos.trim();
        condicionEntrega = condicionEntrega == null ? "" : condicionEntrega.trim();
        lugarEntrega = lugarEntrega == null ? "" : lugarEntrega.trim();
        envioRepuestos = envioRepuestos == null ? "" : envioRepuestos.trim();
        nSiniestro = nSiniestro == null ? "" : nSiniestro.trim();
        patente = patente == null ? "" : patente.trim();
        obs = obs == null ? "" : obs.trim();
        ordenCompra = ordenCompra == null ? "" : ordenCompra.trim();
        prefNumero = prefNumero == null ? "" : prefNumero.trim();
    }
}
