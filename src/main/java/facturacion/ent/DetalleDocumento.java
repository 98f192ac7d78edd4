/*
 * Mutable, serializable document line carrying quantities, prices in many forms (net, gross, NEX,
 * adjusted, reference), tax info and attached Vectors, plus the arithmetic that keeps them in
 * step. normalizar blanks null texts and zeroes a null quantity; recalculate, prepare and validate
 * all call it first. recalculate then derives precioTotal from cantidad, precio and porcDescuento
 * through recalcularBase, which can also derive a missing precio back from the total.
 * aplicarMargen sets precioFinal through calcularPrecio before recomputing the total, and
 * recalcularPrecios turns precio and precioTotal into whole-peso reference amounts. Static helpers
 * work on Vectors of lines: consolidate merges product lines in place, withBodega builds stock
 * entries, and hasPending looks for remaining quantity.
 */
package facturacion.ent;

import reutil.AppException;
import java.math.RoundingMode;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;
import reutil.DateValue;

public class DetalleDocumento implements Serializable, Cloneable {
    public int nItem;
    public BigDecimal cantidad;
    public BigDecimal cantidadReal;
    public int idProducto;
    public String codigo;
    public String unidad;
    public String descripcion;
    public int nSubItem;
    public BigDecimal precio;
    public BigDecimal precioBruto;
    public BigDecimal precioTotal;
    public BigDecimal precioTotalBruto;
    public Vector<DetalleDocumento> subDetalles = new Vector<>();
    public int nDocF;
    public Vector cuadres = new Vector();
    public int tipoDocF;
    public long nDoc;
    public int tipoDoc;
    public BigDecimal precioEnPorc;
    public int precioSobreQue;
    /**
     * Starts at zero so a new line has no discount; recalcularBase and precioDelTotal still accept
     * null here.
     */
    public BigDecimal porcDescuento = BigDecimal.ZERO;
    public BigDecimal montoDescuento;
    public int drEnPesos;
    public BigDecimal precioBrutoAjustado;
    public BigDecimal precioTotalBrutoAjustado;
    public BigDecimal porcDescuentoAjustado;
    public BigDecimal precioAjustado;
    public BigDecimal precioTotalAjustado;
    public int esComiMart;
    public BigDecimal cantidadInf;
    public int tipo;
    public String codigoProv;
    public BigDecimal precioNEX;
    public BigDecimal precioTotalNEX;
    public Vector<DescuentoRecargoDetalle> descuentosRecargos = new Vector<>();
    public int idProveedor;
    public BigDecimal precioNEXAjustado;
    public BigDecimal precioTotalNEXAjustado;
    public Vector<AsignacionCentroCosto> asignacionesCC = new Vector<>();
    public BigDecimal precioNEXAjustadoSF;
    public int idCentroCosto;
    public BigDecimal cantidadDev;
    public BigDecimal costoTotalNEX;
    public BigDecimal costoNEXReferencia;
    public int tipoCosto;
    public long precioTotalMin;
    public BigDecimal precioListaNEX;
    public BigDecimal precioTotalListaNEX;
    public BigDecimal precioNormal;
    public BigDecimal precioNEXNormal;
    public BigDecimal precioBrutoNormal;
    public BigDecimal precioTotalNormal;
    public BigDecimal precioTotalNEXNormal;
    public BigDecimal precioTotalBrutoNormal;
    public int idCliente;
    public int tipoDescuento;
    public BigDecimal porcComision;
    public long montoComision;
    public String tipoReglaComision;
    public BigDecimal porcMargenAjustadoM;
    public BigDecimal porcMargenAjustadoD;
    public int impAbrev;
    public BigDecimal kilos;
    public int nSeccion;
    public int nSubSeccion;
    public BigDecimal cantidadM2;
    public BigDecimal alto;
    public int dimensionM2Directa;
    public String sustrato;
    public String dimensiones;
    public int tipoDimensiones;
    public String codigoBarras;
    public String codigoCli;
    public String descripcionExtensa;
    public String urlFichaTecnica;
    public int idSustrato;
    public int nColores;
    public int conBarniz;
    public int precioXDimension;
    public Vector<DetalleStock> detalleStock = new Vector<>();
    public InfoImpuestosProducto infoImpuestos = new InfoImpuestosProducto();
    public String descripcionAdic;
    public int indFacturacion;
    public DateValue fechaElaboracion;
    public DateValue fechaVencimiento;
    public Vector otrasMonedas = new Vector();
    public BigDecimal refCantidad;
    public String refUnidad;
    public BigDecimal refPrecio;
    public int esAgenteRetenedor;
    public long montoBaseFaena;
    public long montoBaseComer;
    public long precioConsFinal;
    public Vector<CodigoDetalle> codigos = new Vector<>();
    public Vector<SubCantidadDetalle> subCantidades = new Vector<>();
    public Vector<SubDRDetalle> subDRs = new Vector<>();
    public BigDecimal cantidadFB;
    public BigDecimal cantidadEnt;
    /**
     * Starts empty rather than null, so it can be read without a null check.
     */
    public String tipoCod = "";
    public BigDecimal precioConEsp;
    public Vector<CuadreNotaVenta> cuadresNotaVenta = new Vector<>();
    public Vector<CruceGuiaRecepcion> crucesGR = new Vector<>();
    public Vector<SerialItem> series = new Vector<>();
    public Vector cuadresPendientes = new Vector();
    public BigDecimal width = BigDecimal.ZERO;
    public static final int CENTIMETERS = 1;
    public int tipoDocLiq;
    public Vector detallesReales = new Vector();
    public int nDocB;
    public int tipoDocB;
    public BigDecimal cantidadRef;
    public long precioRef;
    public long precioRefBruto;
    public long precioRefNex;
    public long precioRefNexBruto;
    public long precioRefNeto;
    public long precioRefNexNeto;
    public Vector cuadresVentas = new Vector();
    public Vector cuadresOtros = new Vector();
    public String obsDetOrigAnul;
    public BigDecimal purchasedQty;
    public BigDecimal totalKilos;
    public DateValue deliveryDate;
    public int immediateDelivery;
    public BigDecimal baseQuantity;
    public BigDecimal costoManual;
    public BigDecimal costoNex;
    public BigDecimal costoPromedio;
    public BigDecimal precioPec;
    public BigDecimal precioPrevio;
    public BigDecimal margenPrevio;
    public BigDecimal margen;
    public BigDecimal minPrevio;
    public BigDecimal minimo;
    public BigDecimal finalPrevio;
    public BigDecimal precioFinal;
    public BigDecimal maxPrevio;
    public BigDecimal maximo;
    public BigDecimal descPrevio;
    public BigDecimal descuentoExtra;
    public int enOferta;
    public BigDecimal porcMaxDescuento;
    public long descuento;
    public static final int formatoDimensionB = 2;
    public static final int formatoDimensionA = 1;
    public BigDecimal porcRecargo;
    public String finish;
    public String responsible;
    public String file;
    public Category categoria = new Category();
    public BigDecimal costo;
    public long totalRef;
    public long totalCalculadoBruto;
    public long totalCalculadoNeto;
    public BigDecimal cantidadFBG;

    /**
     * Object.clone is shallow: the Vectors, infoImpuestos and categoria are the same objects in
     * the copy, so adding to the copy's subDetalles also changes the original's. BigDecimal and
     * String fields are shared too, but they are immutable.
     */
    public DetalleDocumento copiar() {
        try {
            return (DetalleDocumento) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable; the unchecked wrap spares
            // callers a throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The reference prices of this line in whole pesos, net and gross: the unit price, the unit
     * price after the line's discount (precioRefNex...) and the line total. With montosBrutos 1 the
     * line holds gross amounts and the net is taken out at porcIva, else it holds net ones and the
     * gross adds it; an exempt line has no VAT. A factor other than zero first converts the amounts
     * of a document in another currency.
     */
    public void recalcularPrecios(BigDecimal factor, int montosBrutos, BigDecimal porcIva) {
        // conIva is the gross amount per 100 net: for example, 119 at porcIva 19. An exempt line
        // or a missing rate gives 100, so neto and bruto then only round.
        BigDecimal cien = BigDecimal.valueOf(100);
        BigDecimal conIva = infoImpuestos.exento == 1 || porcIva == null ? cien : cien.add(porcIva);
        BigDecimal unitario = precio == null ? BigDecimal.ZERO : precio;
        BigDecimal total = precioTotal == null ? BigDecimal.ZERO : precioTotal;
        // A null or zero factor means the amounts are already in pesos; for example, factor 950
        // turns a unit price of 2 into 1900 and scales the total the same way.
        if (factor != null && factor.signum() != 0) {
            unitario = unitario.multiply(factor);
            total = total.multiply(factor);
        }
        // The effective unit price is the total per unit, so it includes the line discount: a
        // total of 900 over quantity 10 gives 90 while precio is 100. With no quantity it falls
        // back to the plain unit price, which avoids dividing by zero.
        BigDecimal efectivo = cantidad == null || cantidad.signum() == 0 ? unitario
            : total.divide(cantidad, 6, RoundingMode.HALF_UP);
        // Worked case with porcIva 19: with montosBrutos 1 a unitario of 1190 gives net
        // 1190*100/119 = 1000 and gross 1190; with montosBrutos 0 a unitario of 1000 gives net
        // 1000 and gross 1000*119/100 = 1190.
        precioRefNeto = neto(unitario, montosBrutos, conIva);
        precioRefBruto = bruto(unitario, montosBrutos, conIva);
        precioRefNexNeto = neto(efectivo, montosBrutos, conIva);
        precioRefNexBruto = bruto(efectivo, montosBrutos, conIva);
        totalCalculadoNeto = neto(total, montosBrutos, conIva);
        totalCalculadoBruto = bruto(total, montosBrutos, conIva);
    }

    /**
     * Whole-peso net: a net amount is only rounded half up; a gross one is divided by conIva
     * percent, so 1000 gross at 119 gives 100000/119 = 840.34, stored as 840.
     */
    private static long neto(BigDecimal monto, int montosBrutos, BigDecimal conIva) {
        if (montosBrutos != 1) return monto.setScale(0, RoundingMode.HALF_UP).longValue();
        return monto.multiply(BigDecimal.valueOf(100)).divide(conIva, 0, RoundingMode.HALF_UP).longValue();
    }

    /**
     * Whole-peso gross: a gross amount is only rounded; a net one is scaled by conIva/100, so 840
     * net at 119 gives 999.6, stored as 1000. A net-gross round trip can therefore differ by a
     * peso.
     */
    private static long bruto(BigDecimal monto, int montosBrutos, BigDecimal conIva) {
        if (montosBrutos == 1) return monto.setScale(0, RoundingMode.HALF_UP).longValue();
        return monto.multiply(conIva).divide(BigDecimal.valueOf(100), 0, RoundingMode.HALF_UP).longValue();
    }

    /** The text of the printed line: the description, followed by the additional one when there is one. */
    public String formatDescription(String modo) {
        String texto = descripcion == null ? "" : descripcion;
        // A blank or all-space additional text adds nothing, so no trailing space appears; the
        // additional text is trimmed but the main description is not.
        if (descripcionAdic != null && descripcionAdic.trim().length() > 0) {
            texto = texto + " " + descripcionAdic.trim();
        }
        return texto;
    }

    /** Adds a tax to the line's tax info, unless the line already has that tax. */
    public void agregarImpuesto(int idImpuesto, int tipo, BigDecimal porcentaje) {
        // Duplicates are detected by idImpuesto alone, so an existing entry keeps its tipo and
        // porcentaje even when the new call passes other values.
        for (int i = 0; i < infoImpuestos.impuestos.size(); i++) {
            if (((ImpuestoDetalle) infoImpuestos.impuestos.get(i)).idImpuesto == idImpuesto) return;
        }
        ImpuestoDetalle imp = new ImpuestoDetalle();
        imp.idImpuesto = idImpuesto;
        imp.tipo = tipo;
        imp.porcentaje = porcentaje;
        infoImpuestos.impuestos.add(imp);
    }

    /**
     * The unit price this line gets with discount porcDesc off its list price: the gross price
     * when modoIva is 1, else the net one (the plain price when that one is missing).
     */
    public BigDecimal calcularPrecio(int criterio, int modoIva, BigDecimal porcDesc) {
        // modoIva 1 takes the gross list price; any other value takes precioNEX.
        BigDecimal base = modoIva == 1 ? precioBruto : precioNEX;
        // If that price is missing it falls back to precio, and then to zero.
        if (base == null) base = precio == null ? BigDecimal.ZERO : precio;
        // With no discount the base comes back unchanged, at its own scale. Otherwise base 1000 at
        // porcDesc 15 gives 1000*85/100 = 850.000000 at scale 6. A porcDesc above 100 gives a
        // negative price, since nothing here bounds it.
        if (porcDesc == null || porcDesc.signum() == 0) return base;
        return base.multiply(BigDecimal.valueOf(100).subtract(porcDesc))
            .divide(BigDecimal.valueOf(100), 6, RoundingMode.HALF_UP);
    }

    /** The line's final price (precioFinal) after discount porcDesc; its list price stays. */
    public void aplicarMargen(int criterio, int modoIva, BigDecimal porcDesc) {
        // recalcularBase recomputes precioTotal from cantidad, precio and porcDescuento;
        // precioFinal does not enter that total.
        precioFinal = calcularPrecio(criterio, modoIva, porcDesc);
        recalcularBase();
    }

    /**
     * The line total: quantity times price, less the line's discount percentage. A line given by
     * its quantity and total alone takes the price that gives that total.
     */
    public void recalcularBase() {
        // A null quantity becomes zero on the line itself, which makes the total zero.
        if (cantidad == null) cantidad = BigDecimal.ZERO;
        // Only a null price is derived from the existing total; an explicit zero price is kept as
        // it is.
        if (precio == null) precio = precioDelTotal();
        BigDecimal t = cantidad.multiply(precio);
        // Example: cantidad 10, precio 100, porcDescuento 10 gives t 1000, montoDescuento
        // 100.000000 and precioTotal 900. With no discount, montoDescuento is not written and
        // keeps any earlier value.
        if (porcDescuento != null && porcDescuento.signum() != 0) {
            montoDescuento = t.multiply(porcDescuento).divide(BigDecimal.valueOf(100), 6, RoundingMode.HALF_UP);
            t = t.subtract(montoDescuento);
        }
        // stripTrailingZeros can leave a negative scale, as when 900.000000 becomes 9E+2, so
        // totals should be compared with compareTo rather than equals.
        precioTotal = t.setScale(6, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    /**
     * Inverse of recalcularBase: price = total*100 / (cantidad*(100-porcDescuento)) at scale 10.
     * For example, total 900, quantity 10 and 10% give 90000/900 = 100. It relies on cantidad
     * being non-null, which recalcularBase ensures before calling.
     */
    private BigDecimal precioDelTotal() {
        BigDecimal cien = BigDecimal.valueOf(100);
        BigDecimal neto = porcDescuento == null ? cien : cien.subtract(porcDescuento);
        // A missing total, zero quantity or 100% discount returns zero instead of dividing by
        // zero.
        if (precioTotal == null || cantidad.signum() == 0 || neto.signum() == 0) return BigDecimal.ZERO;
        return precioTotal.multiply(cien).divide(cantidad.multiply(neto), 10, RoundingMode.HALF_UP);
    }

    public void recalculate() {
        // Normalizing first also trims the texts, as a side effect of recomputing the total.
        normalizar();
        recalcularBase();
    }

    /** Texts trimmed and never null; a missing quantity is zero. */
    public void normalizar() {
        codigo = codigo == null ? "" : codigo.trim();
        unidad = unidad == null ? "" : unidad.trim();
        descripcion = descripcion == null ? "" : descripcion.trim();
        if (cantidad == null) cantidad = BigDecimal.ZERO;
    }

    /**
     * Only normalizes; no checks run here, so an invalid line passes prepare.
     */
    public void prepare() {
        normalizar();
    }

    public void validate() throws AppException {
        // After normalizar, descripcion and cantidad are non-null, which the checks and the
        // messages below rely on.
        normalizar();
        // A line needs either a product or a description; either one is enough.
        if (idProducto == 0 && descripcion.length() == 0) throw new AppException("Hay un detalle sin producto ni descripción.");
        // Zero quantity is rejected only for tipo 0, so other kinds of line pass with zero.
        if (cantidad.signum() == 0 && tipo == 0) throw new AppException("El detalle " + descripcion + " no tiene cantidad.");
    }

    /** Product lines of the same product are joined into the first, adding their quantities. */
    public static void consolidate(Vector detalles) {
        for (int i = 0; i < detalles.size(); i++) {
            DetalleDocumento a = (DetalleDocumento) detalles.get(i);
            // Only tipo 0 lines with a product are merged; all other lines stay where they are.
            if (a.tipo != 0 || a.idProducto == 0) continue;
            // j runs downward so that removing an element does not shift positions still to be
            // visited; the earliest line survives and the survivors keep their order.
            for (int j = detalles.size() - 1; j > i; j--) {
                DetalleDocumento b = (DetalleDocumento) detalles.get(j);
                if (b.tipo == 0 && b.idProducto == a.idProducto) {
                    // Both quantities must be non-null, otherwise NullPointerException. Only
                    // cantidad is summed: the kept line's prices, totals and lists stay as they
                    // were, so precioTotal no longer matches until recalcularBase runs.
                    a.cantidad = a.cantidad.add(b.cantidad);
                    detalles.remove(j);
                }
            }
        }
    }

    /** The stock entries of the lines: one per line with a product, its quantity in warehouse idBodega. */
    public static Vector withBodega(Vector detalles, int idBodega) {
        Vector v = new Vector();
        for (int i = 0; i < detalles.size(); i++) {
            DetalleDocumento d = (DetalleDocumento) detalles.get(i);
            // Lines without a product are skipped; quantities keep their sign, and a null quantity
            // is passed on as null.
            if (d.idProducto == 0) continue;
            AbonoAsociado a = new AbonoAsociado();
            a.idProducto = d.idProducto;
            a.idBodega = idBodega;
            a.cantidad = d.cantidad;
            v.add(a);
        }
        return v;
    }

    /** True when some line still has quantity pending. */
    public static boolean hasPending(Vector detalles) {
        for (int i = 0; i < detalles.size(); i++) {
            BigDecimal c = ((DetalleDocumento) detalles.get(i)).cantidad;
            // Null, zero and negative quantities count as nothing pending, so an empty list gives
            // false.
            if (c != null && c.signum() > 0) return true;
        }
        return false;
    }

    /**
     * Same test under another name.
     */
    public static boolean tienePendientes(Vector detalles) {
        return hasPending(detalles);
    }
}
