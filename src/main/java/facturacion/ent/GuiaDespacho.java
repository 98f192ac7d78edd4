/*
 * Holds a guide as a tax document: issuer and receiver, dates, lines, references, discounts and
 * surcharges, signatures and totals. calcularTotales prices each DetalleDocumento line and splits
 * the lines into net and exempt. It applies the guide's discounts and surcharges through ajustar
 * and writes neto, exento, iva and monto into totales; both setters call it so totals follow their
 * changes. toTaxDocument and getRef turn the guide into shared document types, getDatosTimbre
 * builds the signed stamp data, and copiar deep-copies by serialisation.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Vector;
import reutil.DateValue;
import reutil.SqlTime;
import reutil.Timestamp;

public class GuiaDespacho implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * estaAnulada treats either this flag or anuladaPost at 1 as annulled.
     */
    public int anulada;
    public int anuladaPost;
    public String atencion;
    public int cancelada;
    public String cliente;
    public String codigoTerminosPago;
    public String comentario;
    public String condicionPago;
    public Vector cpfs = new Vector<>();
    public int deImp;
    public Vector deliveryAddress = new Vector<>();
    public String descripcionTerminosPago;
    /**
     * Applied to the net after all lines are priced; the exempt amount is never changed by them.
     */
    public Vector<DescuentoRecargo> descuentosRecargos = new Vector<>();
    public String despachoA;
    /**
     * Raw list, but calcularTotales, esEntregaParcial, findDetalle, getDatosTimbre and productRefs
     * cast every element to DetalleDocumento, so only those may be stored.
     */
    public Vector detalles = new Vector<>();
    public int diasPago;
    public String digestDTE;
    public Vector docsRelacionados = new Vector<>();
    /**
     * Created up front so that toTaxDocument and getDatosTimbre can read its fields directly;
     * setting it to null makes them throw NullPointerException.
     */
    public Emisor emisor = new Emisor();
    public int envioId;
    public int esVenta;
    public int estadoCuenta;
    public int facturada;
    public Vector<DispatchGuideRef> facturas = new Vector<>();
    public DateValue fecha;
    public DateValue fechaDespacho;
    public DateValue fechaEmision;
    public DateValue fechaOC;
    public DateValue fechaOCOrig;
    public DateValue fechaRecepcion;
    public DateValue fechaRegistro;
    public Timestamp fhFirmaDTE;
    public Timestamp fhFirmaTimbre;
    /**
     * firmaTimbre and fhFirmaTimbre travel into toTaxDocument, while firmaDTE and digestDTE do
     * not.
     */
    public String firmaDTE;
    public String firmaTimbre;
    public int formaPago;
    public SqlTime horaRegistro;
    public int idBodega;
    public int idBodegaDestino;
    public int idBodegaOrigen;
    public int idCertificado;
    public int idCliente;
    public int idDoc;
    public int idLibro;
    public int idMandante;
    public long idOperacion;
    public int idPeriodoContable;
    public int idProveedor;
    public int idSucursal;
    public String idUsuarioAgregador;
    public int idVehiculoSimple;
    public int idVendedor;
    public Impuestos impuestos = new Impuestos();
    public int maxNCarDescXML;
    public String medioPago;
    /**
     * Holds one of the mode constants at the end of the class, and esRelacionable tests it.
     */
    public int modalidad;
    public BigDecimal montoPagado;
    public int montosBrutos;
    public Vector movBotellas = new Vector<>();
    public Vector movDispositivos = new Vector<>();
    public String nSiniestro;
    public int nValeConsumo;
    public int nValeTraspaso;
    public String nombreRecibidor;
    public long numero;
    public String obs;
    public String ocOrig;
    public String ordenCompra;
    public Receptor receptor = new Receptor();
    /**
     * Raw list of Referencia; actualizarReferencias and hasReference cast each element, so any
     * other type throws ClassCastException.
     */
    public Vector referencias = new Vector<>();
    public String rutRecibidor;
    public String textoFinal;
    public String textoInicio;
    public int tipo;
    public int tipoMovimientoStock;
    /**
     * calcularTotales reads porcIva and impAdic here and writes neto, exento, iva and monto;
     * toTaxDocument hands this same object to the TaxDocument.
     */
    public Totales totales = new Totales();
    public Transporte transporte = new Transporte();

    /** Numbers the references 1..n in their order, as they are stored. */
    public void actualizarReferencias() {
        // Call this after adding or removing a reference, so nroLinea stays 1..n without gaps.
        for (int i = 0; i < referencias.size(); i++) ((Referencia) referencias.get(i)).nroLinea = i + 1;
    }

    /**
     * Same as toTaxDocument, and the result shares detalles, referencias and totales with this
     * guide.
     */
    public TaxDocument asDocument() {
        return toTaxDocument();
    }

    /**
     * Each line's total is its quantity times its price, less its discount (percent or amount) and
     * plus or minus its own discounts and surcharges; exempt lines add to the exempt amount, the
     * others to the net, which the guide's discounts and surcharges then change. VAT is porcIva
     * percent of the net, rounded to pesos.
     */
    public void calcularTotales() {
        // The accumulators start at zero on each call, so totals are rebuilt from the lines and
        // never added to earlier values.
        BigDecimal neto = BigDecimal.ZERO, exento = BigDecimal.ZERO;
        for (int i = 0; i < detalles.size(); i++) {
            DetalleDocumento d = (DetalleDocumento) detalles.get(i);
            // A null quantity or price counts as zero, so such a line prices at 0 instead of
            // throwing.
            BigDecimal cantidad = d.cantidad == null ? BigDecimal.ZERO : d.cantidad;
            BigDecimal bruto = cantidad.multiply(d.precio == null ? BigDecimal.ZERO : d.precio);
            BigDecimal t = bruto;
            // A nonzero percentage wins over montoDescuento: 3 units at 1000 with 10 percent gives
            // 3000 - 300 = 2700, and montoDescuento is ignored.
            if (d.porcDescuento != null && d.porcDescuento.signum() != 0)
                t = t.subtract(bruto.multiply(d.porcDescuento).divide(CIEN, 2, RoundingMode.HALF_UP));
            else if (d.montoDescuento != null)
                t = t.subtract(d.montoDescuento);
            for (int j = 0; j < d.descuentosRecargos.size(); j++) {
                DescuentoRecargoDetalle dr = d.descuentosRecargos.get(j);
                BigDecimal monto = dr.monto == null ? BigDecimal.ZERO : dr.monto;
                // Unit amounts scale with quantity, so a unit surcharge of 50 on 3 units adds 150.
                if (dr.montoEsUnit == 1) monto = monto.multiply(cantidad);
                // Percentage adjustments are taken from bruto, the value before any discount, not
                // from the running total t.
                t = ajustar(t, bruto, dr.tipo, dr.precioEnPorc, monto);
            }
            // Rounding to whole pesos happens only after all line adjustments, so 2699.50 becomes
            // 2700 with HALF_UP.
            t = t.setScale(0, RoundingMode.HALF_UP);
            // Written back into the line, so each call also updates detalles.
            d.precioTotal = t;
            // infoImpuestos must not be null on any line; exento 1 sends the line to exento, and
            // any other value sends it to neto.
            if (d.infoImpuestos.exento == 1) exento = exento.add(t);
            else neto = neto.add(t);
        }
        // Guide percentages use the net before any guide adjustment, so two 10 percent discounts
        // on 10000 take 1000 each and give 8000, not 8100.
        BigDecimal base = neto;
        for (int i = 0; i < descuentosRecargos.size(); i++) {
            DescuentoRecargo dr = descuentosRecargos.get(i);
            // A null guide amount counts as zero.
            neto = ajustar(neto, base, dr.tipo, dr.precioEnPorc, dr.monto == null ? BigDecimal.ZERO : dr.monto);
        }
        // The net is rounded once, after the guide adjustments, while exento keeps the sum of
        // rounded line totals.
        neto = neto.setScale(0, RoundingMode.HALF_UP);
        BigDecimal porcIva = totales.porcIva == null ? BigDecimal.ZERO : totales.porcIva;
        totales.neto = neto;
        totales.exento = exento;
        // VAT is rounded to pesos: neto 2700 at porcIva 19 gives 513, and a null porcIva gives 0.
        totales.iva = neto.multiply(porcIva).divide(CIEN, 0, RoundingMode.HALF_UP);
        BigDecimal impAdic = totales.impAdic == null ? BigDecimal.ZERO : totales.impAdic;
        // impAdic is read from totales and not computed here, so it must be set before this runs;
        // 2700 + 0 + 513 + 0 gives 3213.
        totales.monto = neto.add(exento).add(totales.iva).add(impAdic);
    }

    private static final BigDecimal CIEN = BigDecimal.valueOf(100);

    /** Type 1 is a discount and subtracts; any other type is a surcharge and adds. */
    private static BigDecimal ajustar(BigDecimal valor, BigDecimal base, int tipo, BigDecimal porc, BigDecimal monto) {
        // A nonzero porc wins over monto and is taken from base at two decimals, so base 2700 at 5
        // percent gives 135.00.
        BigDecimal m = porc != null && porc.signum() != 0 ? base.multiply(porc).divide(CIEN, 2, RoundingMode.HALF_UP) : monto;
        return tipo == 1 ? valor.subtract(m) : valor.add(m);
    }

    /**
     * Every object reachable from the guide must be Serializable; the copy gets new lists and
     * nested objects, and a failure surfaces as IllegalStateException.
     */
    public GuiaDespacho copiar() {
        try {
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
            java.io.ObjectOutputStream oo = new java.io.ObjectOutputStream(bo);
            oo.writeObject(this);
            oo.close();
            return (GuiaDespacho) new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bo.toByteArray())).readObject();
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when some line's quantity differs from its delivered quantity. */
    public boolean esEntregaParcial() {
        for (int i = 0; i < detalles.size(); i++) {
            DetalleDocumento d = (DetalleDocumento) detalles.get(i);
            // Lines missing either quantity are skipped, and compareTo ignores scale, so 5 against
            // 5.00 is not partial but 5 against 3 is.
            if (d.cantidad != null && d.cantidadEnt != null && d.cantidad.compareTo(d.cantidadEnt) != 0) return true;
        }
        return false;
    }

    /** Only a guide that is, or will be, a sale can be related to an invoice or a sales note. */
    public boolean esRelacionable() {
        // MODALIDAD_FACTURABLE and the other aliases of VENTA pass too, since they share the value
        // 1.
        return modalidad == VENTA || modalidad == MODALIDAD_POR_FACTURAR;
    }

    public boolean estaAnulada() {
        // Only the value 1 counts for either flag.
        return anulada == 1 || anuladaPost == 1;
    }

    /** The first line of product idProducto, or null. */
    public DetalleDocumento findDetalle(int idProducto) {
        for (int i = 0; i < detalles.size(); i++) {
            DetalleDocumento d = (DetalleDocumento) detalles.get(i);
            // When a product repeats, only its first line is returned.
            if (d.idProducto == idProducto) return d;
        }
        return null;
    }

    /**
     * Same as getRef; each call builds a new DocumentRef.
     */
    public DocumentRef getClave() {
        return getRef();
    }

    /** The data the SII stamp (TED) signs: issuer, type, folio, date, receiver, amount, first item. */
    public String getDatosTimbre() {
        // A guide with no lines signs an empty first item instead of failing.
        String item = detalles.isEmpty() ? "" : ((DetalleDocumento) detalles.get(0)).descripcion;
        // The tag order and content make up the signed string, so any change alters the stamp; a
        // null fechaEmision gives an empty FE and a null monto gives 0.
        return "<RE>" + emisor.rut + "</RE><TD>" + tipo + "</TD><F>" + numero + "</F><FE>"
                + (fechaEmision == null ? "" : fechaEmision.toIso()) + "</FE><RR>" + receptor.rut + "</RR><RSR>"
                + corto(receptor.nombre) + "</RSR><MNT>" + (totales.monto == null ? 0 : totales.monto.longValue())
                + "</MNT><IT1>" + corto(item) + "</IT1>";
    }

    private static String corto(String s) {
        // Keeps at most the first 40 characters, so a 55-character name loses its last 15, and
        // null becomes empty.
        return s == null ? "" : s.length() > 40 ? s.substring(0, 40) : s;
    }

    /**
     * Returns the live list, not a copy, so callers' changes reach the guide and show in totals at
     * the next calcularTotales.
     */
    public Vector getDetalles() {
        return detalles;
    }

    public Vector getItems() {
        return detalles;
    }

    /** The guide's key in the document register: its id, number and type. */
    public DocumentRef getRef() {
        // Unlike GruaOrder.getCode, this uses the guide's own tipo and fechaEmision and sets no
        // monto.
        DocumentRef r = new DocumentRef(idDoc, numero, tipo);
        r.fecha = fechaEmision;
        r.idCliente = idCliente;
        return r;
    }

    /** True when the guide refers to document number of type tipo. */
    public boolean hasReference(long number, int tipo) {
        for (int i = 0; i < referencias.size(); i++) {
            Referencia r = (Referencia) referencias.get(i);
            // The decimal text of both numbers is compared with r.tipoDoc and r.folio through
            // String.equals, so a folio held as "0042" never matches 42.
            if (String.valueOf(tipo).equals(r.tipoDoc) && String.valueOf(number).equals(r.folio)) return true;
        }
        return false;
    }

    /**
     * Trims as well as blanking nulls, whereas prepararGuardado only blanks, so leading and
     * trailing spaces survive that path.
     */
    public void normalizar() {
        atencion = atencion == null ? "" : atencion.trim();
        cliente = cliente == null ? "" : cliente.trim();
        codigoTerminosPago = codigoTerminosPago == null ? "" : codigoTerminosPago.trim();
        comentario = comentario == null ? "" : comentario.trim();
        condicionPago = condicionPago == null ? "" : condicionPago.trim();
        descripcionTerminosPago = descripcionTerminosPago == null ? "" : descripcionTerminosPago.trim();
        despachoA = despachoA == null ? "" : despachoA.trim();
        digestDTE = digestDTE == null ? "" : digestDTE.trim();
        firmaDTE = firmaDTE == null ? "" : firmaDTE.trim();
        firmaTimbre = firmaTimbre == null ? "" : firmaTimbre.trim();
        idUsuarioAgregador = idUsuarioAgregador == null ? "" : idUsuarioAgregador.trim();
        medioPago = medioPago == null ? "" : medioPago.trim();
        nSiniestro = nSiniestro == null ? "" : nSiniestro.trim();
        nombreRecibidor = nombreRecibidor == null ? "" : nombreRecibidor.trim();
        obs = obs == null ? "" : obs.trim();
        ocOrig = ocOrig == null ? "" : ocOrig.trim();
        ordenCompra = ordenCompra == null ? "" : ordenCompra.trim();
        rutRecibidor = rutRecibidor == null ? "" : rutRecibidor.trim();
        textoFinal = textoFinal == null ? "" : textoFinal.trim();
        textoInicio = textoInicio == null ? "" : textoInicio.trim();
    }

    public void normalizarParaRegistro() {
        // Does the same as normalizar.
        normalizar();
    }

    /**
     * Keeps text as entered and only turns nulls into empty strings; validate calls this.
     */
    public void prepararGuardado() {
        if (atencion == null) atencion = "";
        if (cliente == null) cliente = "";
        if (codigoTerminosPago == null) codigoTerminosPago = "";
        if (comentario == null) comentario = "";
        if (condicionPago == null) condicionPago = "";
        if (descripcionTerminosPago == null) descripcionTerminosPago = "";
        if (despachoA == null) despachoA = "";
        if (digestDTE == null) digestDTE = "";
        if (firmaDTE == null) firmaDTE = "";
        if (firmaTimbre == null) firmaTimbre = "";
        if (idUsuarioAgregador == null) idUsuarioAgregador = "";
        if (medioPago == null) medioPago = "";
        if (nSiniestro == null) nSiniestro = "";
        if (nombreRecibidor == null) nombreRecibidor = "";
        if (obs == null) obs = "";
        if (ocOrig == null) ocOrig = "";
        if (ordenCompra == null) ordenCompra = "";
        if (rutRecibidor == null) rutRecibidor = "";
        if (textoFinal == null) textoFinal = "";
        if (textoInicio == null) textoInicio = "";
    }

    /** The ids of the guide's products, each once, in line order. */
    public Vector productRefs() {
        Vector v = new Vector();
        for (int i = 0; i < detalles.size(); i++) {
            // Boxed ids let contains compare by value, and order follows first appearance, so
            // products 4, 9, 4 give [4, 9].
            Integer id = ((DetalleDocumento) detalles.get(i)).idProducto;
            if (!v.contains(id)) v.add(id);
        }
        return v;
    }

    public void setDescuentosRecargos(Vector drs) {
        // The given list is stored itself, not copied, and a null makes calcularTotales throw
        // NullPointerException.
        descuentosRecargos = drs;
        calcularTotales();
    }

    /** Gives line det its discounts and surcharges and brings the totals up to date. */
    public void setDescuentosDetalle(DetalleDocumento det, Vector<DescuentoRecargoDetalle> drs) {
        // The list is stored as given, and totals are then recomputed for the whole guide, not
        // just det.
        det.descuentosRecargos = drs;
        calcularTotales();
    }

    /** The guide as a tax document: its keys, dates, customer, branch, parties, stamp, lines, references and totals. */
    public TaxDocument toTaxDocument() {
        TaxDocument d = new TaxDocument();
        // Both id and idDoc take the guide's idDoc.
        d.id = idDoc;
        d.idDoc = idDoc;
        d.numero = numero;
        d.tipo = tipo;
        d.tipo = tipo;
        d.fechaEmision = fechaEmision;
        d.idCliente = idCliente;
        d.idSucursal = idSucursal;
        // detalles, referencias and totales are passed by reference, so changes made through the
        // TaxDocument show in this guide too.
        d.detalles = detalles;
        d.referencias = referencias;
        d.totales = totales;
        d.firmaTimbre = firmaTimbre;
        d.fhFirmaTimbre = fhFirmaTimbre;
        // Issuer and receiver are copied field by field into the TaxDocument's own objects, and
        // any field not listed keeps whatever value it already held there.
        d.emisor.rut = emisor.rut;
        d.emisor.nombre = emisor.nombre;
        d.emisor.giro = emisor.giro;
        d.emisor.direccion = emisor.direccion;
        d.emisor.comuna = emisor.comuna;
        d.emisor.ciudad = emisor.ciudad;
        d.emisor.fono = emisor.fono;
        d.emisor.fono2 = emisor.fono2;
        d.emisor.email = emisor.email;
        d.emisor.codigoSucursal = emisor.codigoSucursal;
        d.emisor.nombreSucursal = emisor.nombreSucursal;
        d.emisor.codigoAdic = emisor.codigoAdic;
        d.emisor.codigoAdicSucursal = emisor.codigoAdicSucursal;
        d.emisor.codVendedor = emisor.codVendedor;
        d.emisor.celVendedor = emisor.celVendedor;
        d.receptor.id = receptor.id;
        d.receptor.idSucursalCliente = receptor.idSucursalCliente;
        d.receptor.rut = receptor.rut;
        d.receptor.nombre = receptor.nombre;
        d.receptor.giro = receptor.giro;
        d.receptor.direccion = receptor.direccion;
        d.receptor.comuna = receptor.comuna;
        d.receptor.idComuna = receptor.idComuna;
        d.receptor.ciudad = receptor.ciudad;
        d.receptor.fono = receptor.fono;
        d.receptor.fax = receptor.fax;
        d.receptor.celular = receptor.celular;
        d.receptor.email = receptor.email;
        d.receptor.contacto = receptor.contacto;
        d.receptor.emailContacto = receptor.emailContacto;
        d.receptor.fonoContacto = receptor.fonoContacto;
        d.receptor.departamento = receptor.departamento;
        d.receptor.codigo = receptor.codigo;
        d.receptor.direccionPostal = receptor.direccionPostal;
        d.receptor.comunaPostal = receptor.comunaPostal;
        d.receptor.ciudadPostal = receptor.ciudadPostal;
        d.receptor.codigoExtranjero = receptor.codigoExtranjero;
        d.receptor.nacionalidadExtranjero = receptor.nacionalidadExtranjero;
        d.receptor.codigoAdicExtranjero = receptor.codigoAdicExtranjero;
        return d;
    }

    public void validate() {
        // Only blanks null strings through prepararGuardado; no amounts, keys or lines are
        // checked.
        prepararGuardado();
    }

    /** Dispatch modes: the SII transfer indicator (IndTraslado) of the guide. */
    public static final int VENTA = 1, TIPO_VENTA = VENTA, MODALIDAD_VENTA = VENTA, MODALIDAD_FACTURABLE = VENTA,
            MODALIDAD_DESPACHO = VENTA, MODALIDAD_VENTA_COMPRA = VENTA,
            MODALIDAD_POR_FACTURAR = 2, MODALIDAD_FACTURABLE_DIFERIDA = MODALIDAD_POR_FACTURAR,
            CONSIGNACION = 3, TIPO_CONSIGNACION = CONSIGNACION,
            MODALIDAD_NO_FACTURABLE = 4, MODALIDAD_EXCLUIDA = MODALIDAD_NO_FACTURABLE,
            TRASLADO_INTERNO = 5, TIPO_TRASLADO_INTERNO = TRASLADO_INTERNO, MODALIDAD_TRASLADO_INTERNO = TRASLADO_INTERNO,
            TRASLADO_OTRO = 6, TIPO_TRASLADO_OTRO = TRASLADO_OTRO, MODALIDAD_TRASLADO = TRASLADO_OTRO,
            MODALIDAD_TRASLADO_CLIENTE = TRASLADO_OTRO,
            DEVOLUCION = 7, TIPO_DEVOLUCION = DEVOLUCION, MODALIDAD_DEVOLUCION = DEVOLUCION,
            MODALIDAD_POSTNET = 11, MODALIDAD_POSTNET_PARCIAL = 12, MODALIDAD_POSTNET_TOTAL = 13;

    /** The emisor part of the record. */
    public static class Emisor implements Serializable {
        private static final long serialVersionUID = 1L;
        public String celVendedor;
        public String ciudad;
        public String codVendedor;
        public String codigoAdic;
        public String codigoAdicSucursal;
        public int codigoSucursal;
        public String comuna;
        public String direccion;
        public String email;
        public String fono;
        public String fono2;
        public String giro;
        public String nombre;
        public String nombreSucursal;
        /**
         * Feeds the RE tag in getDatosTimbre and is copied by toTaxDocument.
         */
        public String rut;
    }

    /** The impuestos part of the record. */
    public static class Impuestos implements Serializable {
        private static final long serialVersionUID = 1L;
        public Vector impuestosAdicionales = new Vector();
        public Vector retenciones = new Vector();
    }

}
