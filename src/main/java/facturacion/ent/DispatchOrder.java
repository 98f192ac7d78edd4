/*
 * Serializable dispatch order holding its lines as DetalleDocumento in lineas, plus state,
 * delivery and transport data and totals. Static lookups turn state and dispatch-kind numbers into
 * names and codes by using the number as an index into fixed arrays. detalles renumbers the lines
 * under the order's number before returning them, and referencia builds the registry reference.
 * normalizar blanks the texts, and recalcularTotales derives net, exempt, VAT and total in totales
 * from the lines' net totals.
 */
package facturacion.ent;

import java.math.RoundingMode;
import java.math.BigDecimal;
import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;
import reutil.SqlTime;

public class DispatchOrder implements Serializable {
    public Vector lineas = new Vector();
    public long numero;
    public int idDoc;
    public int idCliente;
    public DateValue fechaEmision;
    public SqlTime horaEmision;
    public String idUsuarioAgregador;
    public DateValue fechaRegistro;
    public SqlTime horaRegistro;
    public int anulada;
    public int estado;
    public int tipoDespacho;
    public String despachoA;
    public String comentario;
    public Totales totales = new Totales();
    public int idVendedor;
    public ClienteImpresion datosCliente;
    public int montosBrutos;
    public String obs;
    public DateValue fechaEntrega;
    public String lugarEntrega;
    public String condicionEntrega;
    public int entregaInmediata;
    public String patente;
    public String envioRepuestos;
    public int idLugarEntrega;
    public Transporte transporte = new Transporte();
    public String nombreRecibidor;
    public DateValue fechaTermino;
    public SqlTime horaTermino;
    public Vector docsRelacionados = new Vector();
    public int tipoDocumento;
    public static final int ESTADO_TERMINADA = 1;
    public static final int ESTADO_ENTREGADA = 2;
    public static final int ESTADO_CANCELADA = 3;

    public static final int ESTADO_PENDIENTE = 0;
    /**
     * Indexed by the ESTADO_ constants (0 Pendiente, 1 Terminada, 2 Entregada, 3 Cancelada); a new
     * state needs both a constant and a name at that index.
     */
    private static final String[] ESTADOS = {"Pendiente", "Terminada", "Entregada", "Cancelada"};
    /**
     * Indexed by dispatch kind 0 and 1; CODIGOS_TIPO must keep the same order.
     */
    private static final String[] TIPOS = {"Retira Cliente", "Despacho"};
    private static final String[] CODIGOS_TIPO = {"R", "D"};

    /** The name of state estado, or null when there is no such state. */
    public static String nombreEstado(int estado) {
        // The bounds check returns null for, say, -1 or 4 instead of throwing
        // ArrayIndexOutOfBoundsException.
        return estado >= 0 && estado < ESTADOS.length ? ESTADOS[estado] : null;
    }

    /**
     * Same lookup under another name.
     */
    public static String stateName(int estado) {
        return nombreEstado(estado);
    }

    /** The name of dispatch kind tipo, or null when there is no such kind. */
    public static String nombreTipoDespacho(int tipo) {
        return tipo >= 0 && tipo < TIPOS.length ? TIPOS[tipo] : null;
    }

    /**
     * Same lookup under another name.
     */
    public static String typeName(int tipo) {
        return nombreTipoDespacho(tipo);
    }

    /** The one-letter code of dispatch kind tipo, for narrow columns. */
    public static String typeCode(int tipo) {
        // Unlike the name lookups, an unknown kind gives an empty string rather than null.
        return tipo >= 0 && tipo < CODIGOS_TIPO.length ? CODIGOS_TIPO[tipo] : "";
    }

    /** The lines, numbered 1..n under the order's number. */
    public Vector detalles() {
        // Writes nDoc and nItem into each line in place and returns the same Vector, not a copy:
        // order 57 with three lines gets items 1, 2 and 3 under 57. Numbering follows the current
        // position, so removing a line renumbers the later ones on the next call.
        for (int i = 0; i < lineas.size(); i++) {
            DetalleDocumento d = (DetalleDocumento) lineas.get(i);
            d.nDoc = numero;
            d.nItem = i + 1;
        }
        return lineas;
    }

    /** The reference the document registry keeps for this order. */
    public DocumentRef referencia() {
        // Takes the order's id, number and the ORDEN_DESPACHO type, plus emission date and client;
        // a new object is built on every call.
        DocumentRef r = new DocumentRef(idDoc, numero, DocumentType.ORDEN_DESPACHO);
        r.fecha = fechaEmision;
        r.idCliente = idCliente;
        return r;
    }

    public void normalizar() {
        // Null texts become empty and all are trimmed; numeric and date fields are left alone.
        despachoA = despachoA == null ? "" : despachoA.trim();
        comentario = comentario == null ? "" : comentario.trim();
        obs = obs == null ? "" : obs.trim();
        lugarEntrega = lugarEntrega == null ? "" : lugarEntrega.trim();
        condicionEntrega = condicionEntrega == null ? "" : condicionEntrega.trim();
        patente = patente == null ? "" : patente.trim();
        envioRepuestos = envioRepuestos == null ? "" : envioRepuestos.trim();
        nombreRecibidor = nombreRecibidor == null ? "" : nombreRecibidor.trim();
    }

    /**
     * Net and exempt amounts from the lines' net totals, VAT at totales.porcIva on the net amount,
     * and the total with the additional taxes already in totales.
     */
    public void recalcularTotales() {
        BigDecimal neto = BigDecimal.ZERO, exento = BigDecimal.ZERO;
        for (int i = 0; i < lineas.size(); i++) {
            DetalleDocumento d = (DetalleDocumento) lineas.get(i);
            // The line's NEX total comes first, with precioTotal as fallback; a line with neither
            // is skipped.
            BigDecimal t = d.precioTotalNEX != null ? d.precioTotalNEX : d.precioTotal;
            if (t == null) continue;
            // tipo 2 lines subtract from the sums.
            if (d.tipo == 2) t = t.negate();
            // Exempt lines add to exento, which bears no VAT.
            if (d.infoImpuestos.exento == 1) exento = exento.add(t); else neto = neto.add(t);
        }
        // A null rate gives zero VAT.
        BigDecimal porc = totales.porcIva == null ? BigDecimal.ZERO : totales.porcIva;
        // Sums are rounded half up to whole pesos before VAT, so VAT comes from the rounded net:
        // net 1000.4 becomes 1000, then 190 VAT at 19, and a total of 1190 plus exempt and
        // impAdic.
        totales.neto = neto.setScale(0, RoundingMode.HALF_UP);
        totales.exento = exento.setScale(0, RoundingMode.HALF_UP);
        totales.iva = totales.neto.multiply(porc).divide(BigDecimal.valueOf(100), 0, RoundingMode.HALF_UP);
        // impAdic is used as already set in totales, not computed from the lines; null counts as
        // zero.
        BigDecimal imp = totales.impAdic == null ? BigDecimal.ZERO : totales.impAdic;
        totales.monto = totales.neto.add(totales.exento).add(totales.iva).add(imp);
    }
}
