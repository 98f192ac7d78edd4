/*
 * Work-order record with public fields, a raw detalles Vector of DetalleDocumento lines and nested
 * Receptor and Totales objects. agregarDetalle and quitarDetalle keep nItem numbered 1 to n, which
 * getDetalle relies on to find lines. actualizarTotales recomputes each line's net and gross
 * prices from totales.porcIva and montosBrutos, then calls recalcular, which writes the rounded
 * order totals into totales; porcIva and montosBrutos must therefore be set before either totals
 * method runs. normalizar trims the text fields and turns nulls into empty strings.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Vector;
import reutil.DateValue;
import reutil.SqlTime;

public class OrdenTrabajo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String PA_codigoTerminosPago;
    public String PA_condicionPago;
    public String PA_descripcionTerminosPago;
    public int PA_diasPago;
    public int PA_formaPago;
    public String PA_medioPago;
    public int anulada;
    public int cancelada;
    public int cerrada;
    public String comentario;
    public String cotizacion;
    /**
     * Raw Vector; every method here casts its elements to DetalleDocumento.
     */
    public Vector detalles = new Vector<>();
    public Vector docsRelacionados = new Vector<>();
    public int estado;
    public int facturada;
    public DateValue fechaEmision;
    public DateValue fechaEntrega;
    public DateValue fechaLlegadaOC;
    public DateValue fechaRegistro;
    public SqlTime horaRegistro;
    public int idCentroCosto;
    public int idCliente;
    public int idDoc;
    public int idEncargado;
    public int idLugar;
    public int idOp;
    public int idRuta;
    public int idSucursal;
    public String idUsuarioAgregador;
    public int idVehiculo;
    public int idVendedor;
    public int kilometraje;
    public String lugarEntrega;
    public BigDecimal montoPagado;
    public int montosBrutos;
    public String motor;
    public String nombreRetirador;
    public long numero;
    public String obs;
    public String ordenCompra;
    public String patente;
    public Receptor receptor = new Receptor();
    public String rutRetirador;
    public int tipo;
    public int tipoDocPedido;
    public int tipoMoneda;
    public Totales totales = new Totales();

    /**
     * Recomputes each line from its quantity, price and discount percentage, with the line's net
     * and gross prices and totals (gross is net plus totales.porcIva percent, exempt lines have
     * no VAT; with montosBrutos the price is the gross one), then the order's totals.
     */
    public void actualizarTotales() {
        BigDecimal porcIva = totales.porcIva == null ? BigDecimal.ZERO : totales.porcIva;
        // factor is 100 plus the VAT percent, for example 119 for 19, and is used to move between
        // net and gross amounts.
        BigDecimal factor = CIEN.add(porcIva);
        for (int i = 0; i < detalles.size(); i++) {
            DetalleDocumento det = (DetalleDocumento) detalles.get(i);
            // Called before precio and precioTotal are read below, so those reads see whatever
            // this call leaves on the line.
            det.recalcularBase();
            boolean exento = det.infoImpuestos.exento == 1;
            BigDecimal precio = det.precio, total = det.precioTotal;
            // Exempt lines carry no VAT, so their net and gross prices are the same value.
            if (exento) {
                det.precioNEX = det.precioBruto = precio;
                det.precioTotalNEX = det.precioTotalBruto = total;
            } else if (montosBrutos == 1) {
                // With montosBrutos equal to 1 the entered price is gross and the net is derived
                // from it: 119 at factor 119 gives 100.000000.
                det.precioBruto = precio;
                det.precioTotalBruto = total;
                det.precioNEX = precio.multiply(CIEN).divide(factor, 6, RoundingMode.HALF_UP);
                det.precioTotalNEX = total.multiply(CIEN).divide(factor, 6, RoundingMode.HALF_UP);
            } else {
                // Otherwise the entered price is net and the gross is derived from it: 100 at
                // factor 119 gives 119.000000.
                det.precioNEX = precio;
                det.precioTotalNEX = total;
                det.precioBruto = precio.multiply(factor).divide(CIEN, 6, RoundingMode.HALF_UP);
                det.precioTotalBruto = total.multiply(factor).divide(CIEN, 6, RoundingMode.HALF_UP);
            }
            // The adjusted prices are reset to the freshly computed values, which discards any
            // earlier adjustment on the line.
            det.precioNEXAjustado = det.precioNEX;
            det.precioBrutoAjustado = det.precioBruto;
            det.precioTotalNEXAjustado = det.precioTotalNEX;
            det.precioTotalBrutoAjustado = det.precioTotalBruto;
        }
        // Order totals are rebuilt from the net totals that were just set.
        recalcular();
    }

    /** Appends a line as the order's last item. */
    public void agregarDetalle(DetalleDocumento det) {
        // The line takes the order's number and type and the next item number; this relies on
        // items being numbered 1 to n with no gaps, as quitarDetalle keeps them.
        det.nDoc = numero;
        det.tipoDoc = tipo;
        det.nItem = detalles.size() + 1;
        detalles.add(det);
    }

    /** The line with this item number, or null. */
    public DetalleDocumento getDetalle(int nItem) {
        // Linear search; when item numbers repeat, the first match wins.
        for (int i = 0; i < detalles.size(); i++) {
            DetalleDocumento det = (DetalleDocumento) detalles.get(i);
            if (det.nItem == nItem) return det;
        }
        return null;
    }

    /**
     * Returns the live Vector, not a copy.
     */
    public Vector getDetalles() {
        return detalles;
    }

    /** The product and service lines. */
    public Vector getDetallesVigentes() {
        // A new Vector holding the same line objects, so editing a returned line edits the order.
        Vector v = new Vector();
        for (int i = 0; i < detalles.size(); i++) {
            DetalleDocumento det = (DetalleDocumento) detalles.get(i);
            if (Producto.esProductoOServicio(det.tipo)) v.add(det);
        }
        return v;
    }

    /** The document type whose folios number the order. */
    public int getTipoFolio() {
        return tipo;
    }

    /**
     * Every text field ends up trimmed and never null; numeric, date and nested fields are
     * untouched.
     */
    public void normalizar() {
        PA_codigoTerminosPago = PA_codigoTerminosPago == null ? "" : PA_codigoTerminosPago.trim();
        PA_condicionPago = PA_condicionPago == null ? "" : PA_condicionPago.trim();
        PA_descripcionTerminosPago = PA_descripcionTerminosPago == null ? "" : PA_descripcionTerminosPago.trim();
        PA_medioPago = PA_medioPago == null ? "" : PA_medioPago.trim();
        comentario = comentario == null ? "" : comentario.trim();
        cotizacion = cotizacion == null ? "" : cotizacion.trim();
        idUsuarioAgregador = idUsuarioAgregador == null ? "" : idUsuarioAgregador.trim();
        lugarEntrega = lugarEntrega == null ? "" : lugarEntrega.trim();
        motor = motor == null ? "" : motor.trim();
        nombreRetirador = nombreRetirador == null ? "" : nombreRetirador.trim();
        obs = obs == null ? "" : obs.trim();
        ordenCompra = ordenCompra == null ? "" : ordenCompra.trim();
        patente = patente == null ? "" : patente.trim();
        rutRetirador = rutRetirador == null ? "" : rutRetirador.trim();
    }

    /** Removes the line at this position and numbers the later ones down by one. */
    public void quitarDetalle(int indice) {
        // Vector.remove throws ArrayIndexOutOfBoundsException for an index outside 0 to size minus
        // 1. Renumbering starts at the removed position: removing index 1 from items 1, 2, 3
        // leaves items 1 and 2.
        detalles.remove(indice);
        for (int i = indice; i < detalles.size(); i++) {
            ((DetalleDocumento) detalles.get(i)).nItem = i + 1;
        }
    }

    /**
     * The order's totals from its lines' net totals: product and service lines add, discount
     * lines (type 2) subtract, to the exempt amount or to the net one; VAT is totales.porcIva
     * percent of the net, each additional tax of a line its net total at the tax's rate. Amounts
     * are whole pesos, half up.
     */
    public void recalcular() {
        BigDecimal neto = BigDecimal.ZERO, exento = BigDecimal.ZERO, impAdic = BigDecimal.ZERO;
        for (int i = 0; i < detalles.size(); i++) {
            DetalleDocumento det = (DetalleDocumento) detalles.get(i);
            // Prefers the net total set by actualizarTotales and falls back to precioTotal; lines
            // with neither are skipped.
            BigDecimal t = det.precioTotalNEX != null ? det.precioTotalNEX : det.precioTotal;
            if (t == null) continue;
            // Type 2 lines are negated and kept; other types that are not a product or service add
            // nothing.
            if (det.tipo == 2) t = t.negate();
            else if (!Producto.esProductoOServicio(det.tipo)) continue;
            // Exempt lines feed only exento and never count toward VAT or impAdic.
            if (det.infoImpuestos.exento == 1) {
                exento = exento.add(t);
                continue;
            }
            neto = neto.add(t);
            for (int j = 0; j < det.infoImpuestos.impuestos.size(); j++) {
                BigDecimal pct = ((ImpuestoDetalle) det.infoImpuestos.impuestos.get(j)).porcentaje;
                // Additional taxes accumulate at six decimals and are rounded only once, at the
                // end.
                if (pct != null) impAdic = impAdic.add(t.multiply(pct).divide(CIEN, 6, RoundingMode.HALF_UP));
            }
        }
        // A null porcIva counts as zero.
        BigDecimal porcIva = totales.porcIva == null ? BigDecimal.ZERO : totales.porcIva;
        totales.neto = neto.setScale(0, RoundingMode.HALF_UP);
        totales.exento = exento.setScale(0, RoundingMode.HALF_UP);
        // VAT comes from the rounded net. Example: a 1000 line with a 10 percent tax, a type 2
        // line of 100 and an exempt 500 give neto 900, impAdic 90, iva 171 at 19 percent and monto
        // 1661.
        totales.iva = totales.neto.multiply(porcIva).divide(CIEN, 0, RoundingMode.HALF_UP);
        totales.impAdic = impAdic.setScale(0, RoundingMode.HALF_UP);
        totales.monto = totales.neto.add(totales.exento).add(totales.iva).add(totales.impAdic);
    }

    /** True when some line is already linked to sales or dispatches. */
    public boolean tieneCuadres() {
        for (int i = 0; i < detalles.size(); i++) {
            // A null or zero quantity counts as not linked, and the first positive one ends the
            // search.
            BigDecimal c = ((DetalleDocumento) detalles.get(i)).cantidadFBG;
            if (c != null && c.signum() > 0) return true;
        }
        return false;
    }

    /**
     * Shared divisor for the percentage arithmetic above.
     */
    private static final BigDecimal CIEN = BigDecimal.valueOf(100);
}
