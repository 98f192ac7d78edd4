/*
 * Builds the archived copy of a document that is being deleted or annulled. One of the copyFrom
 * methods fills it from a tax document, a dispatch guide or a fee receipt. Once id is assigned,
 * prepareForArchive numbers the details under that id and replaces every null text, time and
 * amount, so the insert never writes null. The details vector is new but holds the same line
 * objects, so renumbering them also changes the lines of the source document.
 */
package facturacion.ent;

import java.math.BigDecimal;
import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;
import reutil.SqlTime;

public class DeletedDocument implements Serializable {
    public int id;
    public long nDoc;
    public int tipoDoc;
    public int idCliente;
    public int idProveedor;
    public DateValue fechaEmision;
    public int anulado;
    public DateValue fechaVencimiento;
    /**
     * Created up front so the copy methods can assign its amounts directly.
     */
    public Totales importes = new Totales();
    public String feErratas;
    public String despachoA;
    public String cotizacion;
    public String guiaDespacho;
    public int idSucursal;
    public int idVendedor;
    public int idCentroCosto;
    public int montosBrutos;
    public String condicionPago;
    public DateValue fechaEliminacion;
    public SqlTime horaEliminacion;
    public DateValue fechaRegistro;
    public SqlTime horaRegistro;
    public String idUsuarioAgregador;
    public String idUsuarioEliminador;
    public int ventaOTrasladoPropio;
    public String motivo;
    public int esAnulacion;
    public Vector<DetalleDocumento> detalles = new Vector<>();

    /**
     * Copies the header and amounts of a tax document. horaRegistro is not taken from it, so it
     * stays as it was, and prepareForArchive gives it a new SqlTime if it is null.
     */
    public void copyFromTaxDocument(TaxDocument d) {
        nDoc = d.numero;
        tipoDoc = d.tipo;
        idCliente = d.idCliente;
        idProveedor = d.idProveedor;
        fechaEmision = d.fechaEmision;
        fechaVencimiento = d.fechaVencimiento;
        anulado = d.anulada;
        despachoA = d.despachoA;
        cotizacion = d.cotizacion;
        guiaDespacho = d.guiaDespacho;
        idSucursal = d.idSucursal;
        idVendedor = d.idVendedor;
        idCentroCosto = d.idCentroCosto;
        montosBrutos = d.montosBrutos;
        condicionPago = d.condicionPago;
        fechaRegistro = d.fechaRegistro;
        idUsuarioAgregador = d.idUsuarioAgregador;
        // Without totals, the amounts keep what importes already held, and prepareForArchive turns
        // any null among them into zero.
        if (d.totales != null) {
            importes.descuento = d.totales.descuento;
            importes.recargo = d.totales.recargo;
            importes.neto = d.totales.neto;
            importes.exento = d.totales.exento;
            importes.iva = d.totales.iva;
            importes.impAdic = d.totales.impAdic;
            importes.monto = d.totales.monto;
        }
        // A new vector over the same line objects. Adding or removing entries here does not reach
        // the source, but changes to the lines themselves do.
        detalles = new Vector<>(d.detalles);
    }

    /**
     * Reads g.totales directly and leaves descuento, recargo, fechaVencimiento, cotizacion,
     * guiaDespacho and idCentroCosto as they were before the call.
     */
    public void copyFromGuiaDespacho(GuiaDespacho g) {
        nDoc = g.numero;
        tipoDoc = g.tipo;
        idCliente = g.idCliente;
        idProveedor = g.idProveedor;
        fechaEmision = g.fechaEmision;
        anulado = g.anulada;
        despachoA = g.despachoA;
        idSucursal = g.idSucursal;
        idVendedor = g.idVendedor;
        montosBrutos = g.montosBrutos;
        condicionPago = g.condicionPago;
        fechaRegistro = g.fechaRegistro;
        horaRegistro = g.horaRegistro;
        idUsuarioAgregador = g.idUsuarioAgregador;
        importes.neto = g.totales.neto;
        importes.exento = g.totales.exento;
        importes.iva = g.totales.iva;
        importes.impAdic = g.totales.impAdic;
        importes.monto = g.totales.monto;
        detalles = new Vector<>(g.detalles);
    }

    /** A fee receipt keeps its gross amount as the total and its withheld tax as additional tax. */
    public void copyFromBoleta(Boleta b) {
        nDoc = b.numero;
        tipoDoc = b.tipo;
        // Only the supplier is copied; idCliente, anulado and idVendedor keep their prior values.
        idProveedor = b.idProveedor;
        fechaEmision = b.fechaEmision;
        fechaVencimiento = b.fechaVencimiento;
        idSucursal = b.idSucursal;
        fechaRegistro = b.fechaRegistro;
        horaRegistro = b.horaRegistro;
        idUsuarioAgregador = b.idUsuarioAgregador;
        // BigDecimal.valueOf converts the receipt's primitive amounts. Net and VAT are zero, and
        // the gross amount goes into both exento and monto. For example, a receipt of 100000 with
        // 10000 withheld gives exento 100000, impAdic 10000 and monto 100000.
        importes.descuento = BigDecimal.valueOf(b.descuento);
        importes.recargo = BigDecimal.valueOf(b.recargo);
        importes.neto = BigDecimal.ZERO;
        importes.exento = BigDecimal.valueOf(b.monto);
        importes.iva = BigDecimal.ZERO;
        importes.impAdic = BigDecimal.valueOf(b.impuesto);
        importes.monto = BigDecimal.valueOf(b.monto);
        detalles = new Vector<>(b.detalles);
    }

    /**
     * The archived details are numbered 1..n under the archive id, and the values the insert
     * writes are never null. A supplier's document is marked as not the company's own sale or
     * transfer; every other one is.
     */
    public void prepareForArchive() {
        // idProveedor 5 gives 0, while idProveedor 0 gives 1.
        ventaOTrasladoPropio = idProveedor > 0 ? 0 : 1;
        for (int i = 0; i < detalles.size(); i++) {
            DetalleDocumento d = detalles.get(i);
            // Uses id as it stands now, so id must be assigned before this call.
            d.nDoc = id;
            // Item numbers restart at 1 in list order and replace the numbers the lines had in the
            // source document.
            d.nItem = i + 1;
        }
        if (despachoA == null) despachoA = "";
        if (cotizacion == null) cotizacion = "";
        if (guiaDespacho == null) guiaDespacho = "";
        if (condicionPago == null) condicionPago = "";
        if (motivo == null) motivo = "";
        if (feErratas == null) feErratas = "";
        if (horaRegistro == null) horaRegistro = new SqlTime();
        // Each amount still null after copying becomes zero; existing values are kept.
        importes.descuento = cero(importes.descuento);
        importes.recargo = cero(importes.recargo);
        importes.neto = cero(importes.neto);
        importes.exento = cero(importes.exento);
        importes.iva = cero(importes.iva);
        importes.impAdic = cero(importes.impAdic);
        importes.monto = cero(importes.monto);
    }

    private static BigDecimal cero(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
