/*
 * Defines the numeric codes of the tax and internal document types and answers questions about
 * them. Names and abbreviations come from three parallel arrays searched by index(), so a code
 * missing from CODES gets a fallback text and fails isSupported, requiresFolio and tieneMontos.
 * The boolean predicates instead compare against the code constants directly and never consult the
 * arrays. Most public constants and methods are aliases that equal, or forward to, a few base
 * ones. The class also holds mutable public statics (list filter, price view, minimum price,
 * branch, upgrade flags) that every caller in the JVM shares.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;

import reutil.DbSession;

/**
 * Document type codes and the constants the server shares with the client program. The tax
 * documents carry their SII codes; the program's own documents (notes, quotations, orders,
 * stock vouchers) carry codes of their own above 700.
 */
public class DocumentType implements Serializable {
    /**
     * Every field of this class is static, and static fields are never serialized, so a serialized
     * DocumentType carries no state.
     */
    private static final long serialVersionUID = 1L;

    // SII tax documents
    public static final int FACTURA = 30;
    /**
     * Every int constant here and in the groups below is a compile-time constant, so callers
     * inline its value when they are compiled; changing a code means recompiling those callers as
     * well as this class.
     */
    public static final int FACTURA_EXENTA = 32;
    public static final int FACTURA_ELECTRONICA = 33;
    public static final int FACTURA_EXENTA_ELECTRONICA = 34;
    public static final int BOLETA = 35;
    public static final int BOLETA_EXENTA = 38;
    public static final int BOLETA_ELECTRONICA = 39;
    public static final int LIQUIDACION_FACTURA = 40;
    public static final int BOLETA_EXENTA_ELECTRONICA = 41;
    public static final int LIQUIDACION_FACTURA_ELECTRONICA = 43;
    public static final int FACTURA_COMPRA = 45;
    public static final int FACTURA_COMPRA_ELECTRONICA = 46;
    public static final int COMPROBANTE_PAGO_ELECTRONICO = 48;
    public static final int GUIA_DESPACHO = 50;
    public static final int GUIA_DESPACHO_ELECTRONICA = 52;
    public static final int NOTA_DEBITO = 55;
    public static final int NOTA_DEBITO_ELECTRONICA = 56;
    public static final int NOTA_CREDITO = 60;
    public static final int NOTA_CREDITO_ELECTRONICA = 61;
    public static final int FACTURA_EXPORTACION = 101;
    public static final int LIQUIDACION_FACTURA_COMPRA = 103;
    public static final int FACTURA_EXPORTACION_ELECTRONICA = 110;
    public static final int NOTA_DEBITO_EXPORTACION_ELECTRONICA = 111;
    public static final int NOTA_CREDITO_EXPORTACION_ELECTRONICA = 112;
    /**
     * These two are listed in CODES but lie above ORDEN_COMPRA, so tieneMontos returns false for
     * them.
     */
    public static final int DOC_LEY_18211 = 911;
    public static final int DECLARACION_INGRESO = 914;
    // the program's own documents (801 and 802 are also the SII reference codes)
    public static final int ORDEN_COMPRA = 801;
    /**
     * ORDEN_COMPRA is the bound tieneMontos compares against, so a known code counts only while it
     * is below it. PEDIDO is the only code esReferenciaNumerica accepts.
     */
    public static final int PEDIDO = 802;
    /**
     * Every code from here on is at least 1001, so tieneMontos is false for all of them, while the
     * negating predicates (isTaxable, hasIva, hasRate) still return true.
     */
    public static final int NOTA_VENTA = 1001;
    public static final int COTIZACION = 1002;
    public static final int ORDEN_TRABAJO = 1003;
    public static final int GUIA_INTERNA = 1004;
    public static final int ORDEN_DESPACHO = 1005;
    public static final int ORDEN_PRODUCCION = 1006;
    public static final int SOLICITUD_COTIZACION = 1007;
    public static final int OT_GRUA = 1008;
    public static final int TIPO_DOC_ORDEN_TRABAJO_TA = 1009;
    public static final int TIPO_GUIA_RECEPCION = 1010;
    public static final int DOC_ESPECIAL = 1011;
    public static final int LODGING_GUIDE = 1012;
    public static final int VALE_ENTRADA = 1101;
    public static final int VALE_SALIDA = 1102;
    public static final int VALE_TRASPASO = 1103;
    public static final int VALE_AJUSTE = 1104;
    public static final int TOMA_INVENTARIO = 1105;
    public static final int CORRECCION_COSTO = 1106;
    public static final int ADELANTO = 1201;
    public static final int SOBRANTE = 1202;
    public static final int BOLETA_HONORARIOS = 1301;
    public static final int BOLETA_HONORARIOS_ELECTRONICA = 1302;

    // other names the callers use for the same codes
    public static final int FACTURA_AFECTA = FACTURA_ELECTRONICA, INVOICE = FACTURA, FACTURA_ELEC = FACTURA_ELECTRONICA,
            ELECTRONIC_INVOICE = FACTURA_ELECTRONICA, FEL = FACTURA_ELECTRONICA, EXEMPT_INVOICE = FACTURA_EXENTA,
            FACTURA_EXENTA_ELEC = FACTURA_EXENTA_ELECTRONICA, ELECTRONIC_EXEMPT_INVOICE = FACTURA_EXENTA_ELECTRONICA,
            EXEMPT_ELECTRONIC_INVOICE = FACTURA_EXENTA_ELECTRONICA, EXEMPT_INVOICE_ELECTRONIC = FACTURA_EXENTA_ELECTRONICA,
            FEXEL = FACTURA_EXENTA_ELECTRONICA, EXEMPT_INVOICE_LEDGER = FACTURA_EXENTA,
            BOLETA_AFECTA = BOLETA_ELECTRONICA, BOLETA_CON_IVA = BOLETA, BOLETA_ELEC = BOLETA_ELECTRONICA,
            BOLETA_CON_IVA_ELECTRONICA = BOLETA_ELECTRONICA, BOLETA_EXENTA_ELEC = BOLETA_EXENTA_ELECTRONICA,
            LIQUIDACION_FACTURA_ELEC = LIQUIDACION_FACTURA_ELECTRONICA, FACTURA_COMPRA_ELEC = FACTURA_COMPRA_ELECTRONICA,
            PURCHASE_INVOICE = FACTURA, PURCHASE_INVOICE_ELECTRONIC = FACTURA_ELECTRONICA,
            CC_PURCHASE_INVOICE = FACTURA_COMPRA, CC_PURCHASE_INVOICE_ELECTRONIC = FACTURA_COMPRA_ELECTRONICA,
            FACTURA_EXENTA_COMPRA = FACTURA_EXENTA, FACTURA_EXENTA_COMPRA_ELECTRONICA = FACTURA_EXENTA_ELECTRONICA,
            EXEMPT_PURCHASE_INVOICE = FACTURA_EXENTA, GUIA = GUIA_DESPACHO_ELECTRONICA, DISPATCH_GUIDE = GUIA_DESPACHO,
            ELECTRONIC_GUIDE = GUIA_DESPACHO_ELECTRONICA, ELECTRONIC_DISPATCH_GUIDE = GUIA_DESPACHO_ELECTRONICA,
            DEBIT_NOTE = NOTA_DEBITO, NOTA_DEBITO_ELEC = NOTA_DEBITO_ELECTRONICA, ELECTRONIC_DEBIT_NOTE = NOTA_DEBITO_ELECTRONICA,
            DEBIT_NOTE_ELECTRONIC = NOTA_DEBITO_ELECTRONICA, NOTA_DEBITO_COMPRA = NOTA_DEBITO,
            NOTA_DEBITO_COMPRA_ELECTRONICA = NOTA_DEBITO_ELECTRONICA, CREDIT_NOTE = NOTA_CREDITO,
            NOTA_CREDITO_ELEC = NOTA_CREDITO_ELECTRONICA, ELECTRONIC_CREDIT_NOTE = NOTA_CREDITO_ELECTRONICA,
            CREDIT_NOTE_ELECTRONIC = NOTA_CREDITO_ELECTRONICA, NOTA_CREDITO_COMPRA = NOTA_CREDITO,
            NOTA_CREDITO_COMPRA_ELECTRONICA = NOTA_CREDITO_ELECTRONICA, NOTA_ELECTRONICA = NOTA_CREDITO_ELECTRONICA,
            FACTURA_EXPORT = FACTURA_EXPORTACION, FACTURA_EXPORT_ELEC = FACTURA_EXPORTACION_ELECTRONICA,
            DOCUMENTO_ESPECIAL_COMPRA = DOC_ESPECIAL, PURCHASE_ORDER = ORDEN_COMPRA,
            QUOTE_REQUEST = SOLICITUD_COTIZACION, SALES_NOTE = NOTA_VENTA, QUOTE = COTIZACION, QUOTATION = COTIZACION,
            WORK_ORDER = ORDEN_TRABAJO, ENTRY_VOUCHER = VALE_ENTRADA, STOCK_ENTRY = VALE_ENTRADA, ENTRADA = VALE_ENTRADA,
            EXIT_VOUCHER = VALE_SALIDA, STOCK_EXIT = VALE_SALIDA, SALIDA = VALE_SALIDA, TRANSFER_VOUCHER = VALE_TRASPASO,
            TRASPASO = VALE_TRASPASO, DOC_TRASPASO = VALE_TRASPASO, ADJUSTMENT_VOUCHER = VALE_AJUSTE, AJUSTE = VALE_AJUSTE,
            CONTEO = TOMA_INVENTARIO, COST_CORRECTION = CORRECCION_COSTO, ADVANCE = ADELANTO, TIPO_ADELANTO = ADELANTO,
            ADELANTO_C = ADELANTO, TIPO_SOBRANTE = SOBRANTE, SOBRANTE_PAGO_C = SOBRANTE,
            TIPO_FACTURA = FACTURA_ELECTRONICA, TIPO_EXENTA = FACTURA_EXENTA_ELECTRONICA, TIPO_BOLETA = BOLETA_ELECTRONICA,
            TIPO_FACTURA_COMPRA = FACTURA_COMPRA_ELECTRONICA, TIPO_GUIA = GUIA_DESPACHO_ELECTRONICA,
            TIPO_SOLICITUD = NOTA_CREDITO_ELECTRONICA, TIPO_ORDEN = ORDEN_TRABAJO, TIPO_VENTA = NOTA_VENTA,
            TIPO_VALE = VALE_SALIDA, TIPO_EXENTO_LIMITE = BOLETA_EXENTA, TIPO_EXENTO_LIMITE_ADIC = BOLETA_EXENTA_ELECTRONICA,
            TIPO_EXCLUIDO_1 = GUIA_DESPACHO, TIPO_EXCLUIDO_2 = GUIA_DESPACHO_ELECTRONICA, TIPO_EXCLUIDO_A = GUIA_DESPACHO,
            TIPO_EXCLUIDO_B = GUIA_DESPACHO_ELECTRONICA, DOC_EXCLUIDO = GUIA_DESPACHO_ELECTRONICA,
            TIPO_DOC_CON_RUT = FACTURA_ELECTRONICA;

    // the tax documents of each book, in the order the books list them
    public static final int SALES_TYPE_1 = FACTURA, SALES_TYPE_2 = FACTURA_EXENTA, SALES_TYPE_3 = FACTURA_ELECTRONICA,
            SALES_TYPE_4 = FACTURA_EXENTA_ELECTRONICA, SALES_TYPE_5 = BOLETA, SALES_TYPE_6 = BOLETA_EXENTA,
            SALES_TYPE_7 = BOLETA_ELECTRONICA, SALES_TYPE_8 = BOLETA_EXENTA_ELECTRONICA, SALES_TYPE_9 = LIQUIDACION_FACTURA,
            SALES_TYPE_10 = LIQUIDACION_FACTURA_ELECTRONICA, SALES_TYPE_11 = NOTA_DEBITO, SALES_TYPE_12 = NOTA_DEBITO_ELECTRONICA,
            SALES_TYPE_13 = NOTA_CREDITO, SALES_TYPE_14 = NOTA_CREDITO_ELECTRONICA, SALES_TYPE_15 = FACTURA_EXPORTACION,
            SALES_TYPE_16 = FACTURA_EXPORTACION_ELECTRONICA, EXTRA_SALES_TYPE_1 = FACTURA_COMPRA,
            EXTRA_SALES_TYPE_2 = FACTURA_COMPRA_ELECTRONICA, EXTRA_SALES_TYPE_3 = NOTA_CREDITO_EXPORTACION_ELECTRONICA;
    /**
     * The purchase-book codes include the purchase invoices but no receipts, settlements or export
     * documents.
     */
    public static final int PURCHASE_BOOK_TYPE_1 = FACTURA, PURCHASE_BOOK_TYPE_2 = FACTURA_EXENTA,
            PURCHASE_BOOK_TYPE_3 = FACTURA_ELECTRONICA, PURCHASE_BOOK_TYPE_4 = FACTURA_EXENTA_ELECTRONICA,
            PURCHASE_BOOK_TYPE_5 = FACTURA_COMPRA, PURCHASE_BOOK_TYPE_6 = FACTURA_COMPRA_ELECTRONICA,
            PURCHASE_BOOK_TYPE_7 = NOTA_DEBITO, PURCHASE_BOOK_TYPE_8 = NOTA_DEBITO_ELECTRONICA,
            PURCHASE_BOOK_TYPE_9 = NOTA_CREDITO, PURCHASE_BOOK_TYPE_10 = NOTA_CREDITO_ELECTRONICA;
    /**
     * FEE_RECEIPT_1 and FEE_RECEIPT_2 are the program's fee receipt codes. isFactura, isBoleta and
     * isElectronic all reject them; only isBoletaHonorarios matches them.
     */
    public static final int PURCHASE_INVOICE_1 = FACTURA, PURCHASE_INVOICE_2 = FACTURA_EXENTA,
            PURCHASE_INVOICE_3 = FACTURA_ELECTRONICA, PURCHASE_INVOICE_4 = FACTURA_EXENTA_ELECTRONICA,
            PURCHASE_CREDIT_NOTE_1 = NOTA_CREDITO, PURCHASE_CREDIT_NOTE_2 = NOTA_CREDITO_ELECTRONICA,
            PURCHASE_DEBIT_NOTE_1 = NOTA_DEBITO, PURCHASE_DEBIT_NOTE_2 = NOTA_DEBITO_ELECTRONICA,
            FEE_RECEIPT_1 = BOLETA_HONORARIOS, FEE_RECEIPT_2 = BOLETA_HONORARIOS_ELECTRONICA;
    /**
     * FACTURA_TYPE_1 to 6 are the codes that isFactura tests directly; purchase invoices and
     * settlements, which isFactura also accepts, have no entry here.
     */
    public static final int FACTURA_TYPE_1 = FACTURA, FACTURA_TYPE_2 = FACTURA_EXENTA, FACTURA_TYPE_3 = FACTURA_ELECTRONICA,
            FACTURA_TYPE_4 = FACTURA_EXENTA_ELECTRONICA, FACTURA_TYPE_5 = FACTURA_EXPORTACION,
            FACTURA_TYPE_6 = FACTURA_EXPORTACION_ELECTRONICA, BOLETA_TYPE_1 = BOLETA, BOLETA_TYPE_2 = BOLETA_EXENTA,
            BOLETA_TYPE_3 = BOLETA_ELECTRONICA, BOLETA_TYPE_4 = BOLETA_EXENTA_ELECTRONICA, NOTA_C_TYPE_1 = NOTA_CREDITO,
            NOTA_C_TYPE_2 = NOTA_CREDITO_ELECTRONICA, NOTA_D_TYPE_1 = NOTA_DEBITO, NOTA_D_TYPE_2 = NOTA_DEBITO_ELECTRONICA;
    public static final int SALES_DOC = FACTURA, SALES_DOC_ALT = FACTURA_ELECTRONICA, SALES_CREDIT_NOTE = NOTA_CREDITO,
            SALES_CREDIT_NOTE_ALT = NOTA_CREDITO_ELECTRONICA, PURCHASE_DOC = FACTURA_COMPRA,
            PURCHASE_DOC_ALT = FACTURA_COMPRA_ELECTRONICA, PURCHASE_OTHER_DOC = NOTA_DEBITO,
            PURCHASE_OTHER_DOC_ALT = NOTA_DEBITO_ELECTRONICA;
    /**
     * Every received-document filter code is electronic, so isElectronic is true for all six.
     */
    public static final int TIPO_FILTRO_RECIBIDOS_1 = FACTURA_ELECTRONICA, TIPO_FILTRO_RECIBIDOS_2 = FACTURA_EXENTA_ELECTRONICA,
            TIPO_FILTRO_RECIBIDOS_3 = FACTURA_COMPRA_ELECTRONICA, TIPO_FILTRO_RECIBIDOS_4 = GUIA_DESPACHO_ELECTRONICA,
            TIPO_FILTRO_RECIBIDOS_5 = NOTA_DEBITO_ELECTRONICA, TIPO_FILTRO_RECIBIDOS_6 = NOTA_CREDITO_ELECTRONICA;
    /**
     * DOC_TYPE_FIRST and DOC_TYPE_LINGERIE hold the two dispatch guide codes, and isGuia is true
     * for both.
     */
    public static final int TIPO_RESUMEN_A = BOLETA_ELECTRONICA, TIPO_RESUMEN_B = BOLETA_EXENTA_ELECTRONICA,
            TIPO_RESUMEN_C = NOTA_CREDITO_ELECTRONICA, DOC_TYPE_FIRST = GUIA_DESPACHO, DOC_TYPE_LINGERIE = GUIA_DESPACHO_ELECTRONICA;
    /** The document types that keep folio counters per branch. */
    public static final int TIPO_DOC_01 = FACTURA, TIPO_DOC_02 = FACTURA_EXENTA, TIPO_DOC_03 = FACTURA_ELECTRONICA,
            TIPO_DOC_04 = FACTURA_EXENTA_ELECTRONICA, TIPO_DOC_05 = BOLETA, TIPO_DOC_06 = BOLETA_EXENTA,
            TIPO_DOC_07 = BOLETA_ELECTRONICA, TIPO_DOC_08 = BOLETA_EXENTA_ELECTRONICA, TIPO_DOC_09 = GUIA_DESPACHO,
            TIPO_DOC_10 = GUIA_DESPACHO_ELECTRONICA, TIPO_DOC_11 = NOTA_DEBITO, TIPO_DOC_12 = NOTA_DEBITO_ELECTRONICA,
            TIPO_DOC_13 = NOTA_CREDITO, TIPO_DOC_14 = NOTA_CREDITO_ELECTRONICA, TIPO_DOC_15 = NOTA_VENTA,
            TIPO_DOC_16 = COTIZACION;

    // list filters: all, active only, inactive only
    public static final int TODOS = 0, ALL = 0, NONE = 0,
            ACTIVE = 1, ACTIVA = 1, ACTIVAS = 1, ACTIVO = 1, ACTIVOS = 1, ACTIVE_ONLY = 1, ONLY_ACTIVE = 1, SOLO_ACTIVOS = 1,
            FILTER_ACTIVE = 1, FILTRO_ACTIVAS = 1, FILTRO_ACTIVOS = 1, LISTA_ACTIVOS = 1, ESTADO_ACTIVO = 1,
            SIN_INACTIVOS = 1, NO_INACTIVOS = 1, BODEGAS_ACTIVAS = 1,
            INACTIVE = 2, INACTIVA = 2, INACTIVAS = 2, INACTIVO = 2, INACTIVOS = 2, INACTIVE_ONLY = 2, ONLY_INACTIVE = 2,
            SOLO_INACTIVOS = 2, FILTER_INACTIVE = 2, FILTRO_INACTIVAS = 2, FILTRO_INACTIVOS = 2, LISTA_INACTIVOS = 2,
            ESTADO_INACTIVO = 2, BODEGAS_INACTIVAS = 2, BODEGAS = 0, TODAS_BODEGAS = 0;
    public static final int v = ACTIVE, w = INACTIVE;
    public static int filtroTodos = TODOS;

    // amounts and prices shown: net, gross (with VAT), net plus exempt, both
    public static final int NETO = 1, NET_PRICE = 1, NET_PRICES = 1, NET_AMOUNTS = 1, NET_VIEW = 1, VIEW_NET = 1,
            VISTA_NETO = 1, PRECIO_NETO = 1, PRICE_NET = 1, PRICES_NET = 1, MONTO_NETO = 1, NETOS = 1, CALC_DESDE_NETO = 1,
            BRUTO = 2, GROSS = 2, GROSS_AMOUNT = 2, GROSS_AMOUNTS = 2, GROSS_PRICE = 2, GROSS_PRICES = 2,
            GROSS_PRICE_TYPE = 2, GROSS_TOTAL = 2, VIEW_GROSS = 2, PRECIO_BRUTO = 2, PRECIO_CON_IVA = 2, PRICE_GROSS = 2,
            PRICES_GROSS = 2, MONTO_BRUTO = 2, MONTO_TOTAL = 2, MONTO = 2, TIPO_BRUTO = 2, CALC_DESDE_BRUTO = 2,
            NETO_EXENTO = 3, NET_PLUS_EXEMPT = 3, PRICES_NEX = 3, TIPO_NEX = 3, MONTO_SEGUN_DOCUMENTO = 3,
            NETO_Y_BRUTO = 4, BOTH_PRICES = 4, PRICES_BOTH = 4, VIEW_FULL = 4;
    /**
     * These are also mutable and shared. They start at BRUTO (2) and NETO_EXENTO (3), and nothing
     * in this class reads them.
     */
    public static int tipoBruto = BRUTO, tipoNex = NETO_EXENTO;

    // cost methods and other flags
    public static final int COSTO_AUTOMATICO = 1, COSTO_MANUAL = 2, COSTO_NO_ASIGNADO = 0, TIPO_COSTO_PRODUCTO = 1,
            DECIMALES_COSTO = 4, MAX_ROWS = 500, MAX_RESULTADOS = 500, TIPO_RATE_19 = 19,
            TIPO_PRIORITARIO = 1, TIPO_SECUNDARIO = 2, TIPO_BODEGA = 1, TIPO_EMPLEADO = 1, CENTROS_HIJOS = 1,
            PRINT_PROFILE = 1, PRODUCTO = 1, IGNORED = -1, NO_NUMBER = 0, NOT_LISTED = -1, UNNAMED = 0, OTHER = 0;
    /**
     * All three are BigDecimal.ONE itself, and since BigDecimal is immutable their value cannot
     * change.
     */
    public static final BigDecimal COSTO_MINIMO = BigDecimal.ONE, COST_THRESHOLD = BigDecimal.ONE,
            costoNEXMinimo = COSTO_MINIMO;
    /**
     * Unlike the constants above, this field is not final, so any caller can replace the shared
     * minimum price; it starts at one.
     */
    public static BigDecimal precioMinimo = BigDecimal.ONE;

    /** SII branch code of the company's main branch (0 when it has none). */
    public static class Branch implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * This is a plain int, so it reads 0 until some caller sets it.
         */
        public int codigoSii;
    }
    /**
     * final fixes only the reference: codigoSii stays writable, and every caller reads and writes
     * the same Branch object.
     */
    public static final Branch SUCURSAL = new Branch();
    /** Set while a company's data is being brought up to date. */
    public static boolean actualizacionPendiente;
    /**
     * This flag is separate from actualizacionPendiente. Both start false, and nothing in this
     * class reads or writes either of them.
     */
    public static boolean upgrading;

    // codes read by the data upgrade and by single reports
    public static final int boletaElectronica = BOLETA_ELECTRONICA, boletaExentaElectronica = BOLETA_EXENTA_ELECTRONICA,
            boletaReemplazo = BOLETA, facturaExenta = FACTURA_EXENTA_ELECTRONICA,
            tipoDocEliminadoDefecto = FACTURA_ELECTRONICA, ordenCompra = ORDEN_COMPRA, tipoDetalle = NOTA_VENTA,
            tipoFiltro = COTIZACION, tipoSrf = FACTURA_ELECTRONICA, tipoBoleta = BOLETA_ELECTRONICA,
            tipoCosto = COSTO_AUTOMATICO, tipoCotizacion = COTIZACION, tipoFactura = FACTURA_ELECTRONICA,
            tipoGuia = GUIA_DESPACHO_ELECTRONICA, tipoNotaCredito = NOTA_CREDITO_ELECTRONICA,
            tipoNotaDebito = NOTA_DEBITO_ELECTRONICA, tipoNotaVenta = NOTA_VENTA, tipoOrdenCompra = ORDEN_COMPRA,
            tipoRecepcion = TIPO_GUIA_RECEPCION, tipoSalidaCaja = 1203, tipoVale = VALE_ENTRADA,
            tipoValeAjuste = VALE_AJUSTE, tipoValeEntrada = VALE_ENTRADA, tipoValeSalida = VALE_SALIDA,
            tipoValeTraspaso = VALE_TRASPASO, tipoExcluido1 = GUIA_DESPACHO, tipoExcluido2 = GUIA_DESPACHO_ELECTRONICA,
            stockType = 1;

    /**
     * CODES, NAMES and SHORT are parallel arrays: the entry at index i of each describes the same
     * type, so index 4 is BOLETA, "Boleta" and "BV". A new type must go in at the same position in
     * all three, or names shift onto the wrong codes; each array holds 51 entries.
     */
    private static final int[] CODES = {FACTURA, FACTURA_EXENTA, FACTURA_ELECTRONICA, FACTURA_EXENTA_ELECTRONICA, BOLETA,
            BOLETA_EXENTA, BOLETA_ELECTRONICA, LIQUIDACION_FACTURA, BOLETA_EXENTA_ELECTRONICA,
            LIQUIDACION_FACTURA_ELECTRONICA, FACTURA_COMPRA, FACTURA_COMPRA_ELECTRONICA, COMPROBANTE_PAGO_ELECTRONICO,
            GUIA_DESPACHO, GUIA_DESPACHO_ELECTRONICA, NOTA_DEBITO, NOTA_DEBITO_ELECTRONICA, NOTA_CREDITO,
            NOTA_CREDITO_ELECTRONICA, FACTURA_EXPORTACION, LIQUIDACION_FACTURA_COMPRA, FACTURA_EXPORTACION_ELECTRONICA,
            NOTA_DEBITO_EXPORTACION_ELECTRONICA, NOTA_CREDITO_EXPORTACION_ELECTRONICA, DOC_LEY_18211, DECLARACION_INGRESO,
            ORDEN_COMPRA, PEDIDO, NOTA_VENTA, COTIZACION, ORDEN_TRABAJO, GUIA_INTERNA, ORDEN_DESPACHO, ORDEN_PRODUCCION,
            SOLICITUD_COTIZACION, OT_GRUA, TIPO_DOC_ORDEN_TRABAJO_TA, TIPO_GUIA_RECEPCION, DOC_ESPECIAL, LODGING_GUIDE,
            VALE_ENTRADA, VALE_SALIDA, VALE_TRASPASO, VALE_AJUSTE, TOMA_INVENTARIO, CORRECCION_COSTO, ADELANTO, SOBRANTE,
            tipoSalidaCaja, BOLETA_HONORARIOS, BOLETA_HONORARIOS_ELECTRONICA};
    /**
     * The names are returned as written, accents included, by getName, getNames and every name
     * alias.
     */
    private static final String[] NAMES = {"Factura", "Factura exenta", "Factura electrónica",
            "Factura exenta electrónica", "Boleta", "Boleta exenta", "Boleta electrónica", "Liquidación factura",
            "Boleta exenta electrónica", "Liquidación factura electrónica", "Factura de compra",
            "Factura de compra electrónica", "Comprobante de pago electrónico", "Guía de despacho",
            "Guía de despacho electrónica", "Nota de débito", "Nota de débito electrónica", "Nota de crédito",
            "Nota de crédito electrónica", "Factura de exportación", "Liquidación factura de compra",
            "Factura de exportación electrónica", "Nota de débito de exportación electrónica",
            "Nota de crédito de exportación electrónica", "Documento ley 18211", "Declaración de ingreso",
            "Orden de compra", "Pedido", "Nota de venta", "Cotización", "Orden de trabajo", "Guía interna",
            "Orden de despacho", "Orden de producción", "Solicitud de cotización", "Orden de trabajo grúa",
            "Orden de trabajo TA", "Guía de recepción", "Documento especial", "Guía de alojamiento", "Vale de entrada",
            "Vale de salida", "Vale de traspaso", "Vale de ajuste", "Toma de inventario", "Corrección de costo",
            "Adelanto", "Sobrante", "Salida de caja", "Boleta de honorarios", "Boleta de honorarios electrónica"};
    /**
     * The abbreviations also serve as file names through nombreArchivo and codigoArchivo, so
     * editing one changes what those methods return.
     */
    private static final String[] SHORT = {"FV", "FE", "FEL", "FEXEL", "BV", "BE", "BEL", "LF", "BEXEL", "LFEL", "FC",
            "FCEL", "CPEL", "GD", "GDEL", "ND", "NDEL", "NC", "NCEL", "FEX", "LFC", "FEXP", "NDEXP", "NCEXP", "L18211",
            "DIN", "OC", "PED", "NV", "COT", "OT", "GI", "OD", "OP", "SC", "OTG", "OTTA", "GR", "DE", "GA", "VE", "VS",
            "VT", "VA", "TI", "CC", "ADE", "SOB", "SCJ", "BH", "BHE"};

    /**
     * Scans the 51 codes linearly; the first match wins, and -1 marks an unknown code. getName,
     * getShortName, isSupported, requiresFolio and tieneMontos all depend on this lookup.
     */
    private static int index(int tipo) {
        for (int i = 0; i < CODES.length; i++)
            if (CODES[i] == tipo) return i;
        return -1;
    }

    /** The document's name, or its code when the code is unknown. */
    public static String getName(int tipo) {
        // For example, 33 is at index 2 and gives "Factura electrónica", while 999 is absent and
        // gives "Tipo 999".
        int i = index(tipo);
        return i < 0 ? "Tipo " + tipo : NAMES[i];
    }

    /** The document's abbreviation, or its code when the code is unknown. */
    public static String getShortName(int tipo) {
        // For example, 52 gives "GDEL", while an unknown 999 gives "999", which is then also the
        // file name that nombreArchivo returns.
        int i = index(tipo);
        return i < 0 ? String.valueOf(tipo) : SHORT[i];
    }

    /** The names of the given types (a Vector of Integer), in the same order. */
    public static Vector<String> getNames(Vector tipos) {
        Vector<String> v = new Vector<>();
        // Each element is read through Number, so Integer, Long or Short all work; a null or
        // non-numeric element throws and no list is returned. Unknown codes still yield their
        // "Tipo n" text, so the result is always as long as the input.
        for (Object o : tipos) v.add(getName(((Number) o).intValue()));
        return v;
    }

    /** The name used for the document's files: its abbreviation. */
    public static String nombreArchivo(int tipo) {
        return getShortName(tipo);
    }

    /**
     * Every name alias down to typeName forwards to getName, so they share its fallback for
     * unknown codes; changing getName changes them all.
     */
    public static String describe(int tipo) { return getName(tipo); }
    public static String describir(int tipo) { return getName(tipo); }
    public static String descripcion(int tipo) { return getName(tipo); }
    public static String documentName(int tipo) { return getName(tipo); }
    public static String fullName(int tipo) { return getName(tipo); }
    public static String getDescripcion(int tipo) { return getName(tipo); }
    public static String getDocName(int tipo) { return getName(tipo); }
    public static String getDocTypeName(int tipo) { return getName(tipo); }
    public static String getNombre(int tipo) { return getName(tipo); }
    public static String getNombreTipo(int tipo) { return getName(tipo); }
    public static String getTypeName(int tipo) { return getName(tipo); }
    public static String getValeName(int tipo) { return getName(tipo); }
    public static String getVoucherTypeName(int tipo) { return getName(tipo); }
    public static String label(int tipo) { return getName(tipo); }
    public static String name(int tipo) { return getName(tipo); }
    public static String nameOf(int tipo) { return getName(tipo); }
    public static String nombre(int tipo) { return getName(tipo); }
    public static String nombreDocumento(int tipo) { return getName(tipo); }
    public static String nombreTipo(int tipo) { return getName(tipo); }
    public static String typeName(int tipo) { return getName(tipo); }
    /**
     * getNombres and names forward to getNames and keep its order and size.
     */
    public static Vector<String> getNombres(Vector tipos) { return getNames(tipos); }
    public static Vector<String> names(Vector tipos) { return getNames(tipos); }
    /**
     * These aliases forward to getShortName, and codigoArchivo goes through nombreArchivo, which
     * ends in the same call.
     */
    public static String abbreviation(int tipo) { return getShortName(tipo); }
    public static String getAbbreviation(int tipo) { return getShortName(tipo); }
    public static String getAbreviatura(int tipo) { return getShortName(tipo); }
    public static String getPrefix(int tipo) { return getShortName(tipo); }
    public static String getSigla(int tipo) { return getShortName(tipo); }
    public static String nombreCorto(int tipo) { return getShortName(tipo); }
    public static String prefix(int tipo) { return getShortName(tipo); }
    public static String shortName(int tipo) { return getShortName(tipo); }
    public static String codigoArchivo(int tipo) { return nombreArchivo(tipo); }

    public static boolean isElectronic(int tipo) {
        // Returns true only for the thirteen SII codes listed; the program's own codes, fee
        // receipts included, give false.
        return tipo == FACTURA_ELECTRONICA || tipo == FACTURA_EXENTA_ELECTRONICA || tipo == BOLETA_ELECTRONICA
                || tipo == BOLETA_EXENTA_ELECTRONICA || tipo == LIQUIDACION_FACTURA_ELECTRONICA
                || tipo == FACTURA_COMPRA_ELECTRONICA || tipo == COMPROBANTE_PAGO_ELECTRONICO
                || tipo == GUIA_DESPACHO_ELECTRONICA || tipo == NOTA_DEBITO_ELECTRONICA
                || tipo == NOTA_CREDITO_ELECTRONICA || tipo == FACTURA_EXPORTACION_ELECTRONICA
                || tipo == NOTA_DEBITO_EXPORTACION_ELECTRONICA || tipo == NOTA_CREDITO_EXPORTACION_ELECTRONICA;
    }
    /** Whether the type is an electronic one (the session's company is not consulted). */
    public static boolean isElectronic(DbSession session, int tipo) { return isElectronic(tipo); }
    public static boolean esElectronica(int tipo) { return isElectronic(tipo); }
    /**
     * The overloads that take a DbSession ignore it, so the answer never depends on the session's
     * company.
     */
    public static boolean esElectronicaActiva(DbSession session, int tipo) { return isElectronic(tipo); }
    public static boolean esElectronico(DbSession session, int tipo) { return isElectronic(tipo); }
    public static boolean isDte(DbSession session, int tipo) { return isElectronic(tipo); }

    /** Sales invoices of every kind, purchase invoices and settlements included. */
    public static boolean isFactura(int tipo) {
        // Purchase invoices and settlements enter through the helper calls; for example, 46 is
        // true through isFacturaCompra, and 103 through esLiquidacion.
        return tipo == FACTURA || tipo == FACTURA_EXENTA || tipo == FACTURA_ELECTRONICA
                || tipo == FACTURA_EXENTA_ELECTRONICA || tipo == FACTURA_EXPORTACION
                || tipo == FACTURA_EXPORTACION_ELECTRONICA || isFacturaCompra(tipo) || esLiquidacion(tipo);
    }
    /**
     * This test also decides tieneIvaRetenido, isSupplierType and the purchase side of
     * isCustomerSide.
     */
    public static boolean isFacturaCompra(int tipo) { return tipo == FACTURA_COMPRA || tipo == FACTURA_COMPRA_ELECTRONICA; }
    /**
     * Removes only the purchase invoices, so settlements still count: isFacturaVenta(43) is true,
     * while isFacturaVenta(45) is false.
     */
    public static boolean isFacturaVenta(int tipo) { return isFactura(tipo) && !isFacturaCompra(tipo); }
    public static boolean esLiquidacion(int tipo) {
        // Includes the purchase settlement alongside the two sales settlements.
        return tipo == LIQUIDACION_FACTURA || tipo == LIQUIDACION_FACTURA_ELECTRONICA || tipo == LIQUIDACION_FACTURA_COMPRA;
    }
    public static boolean isBoleta(int tipo) {
        // Fee receipts are not boletas here; only isBoletaHonorarios accepts them.
        return tipo == BOLETA || tipo == BOLETA_EXENTA || tipo == BOLETA_ELECTRONICA || tipo == BOLETA_EXENTA_ELECTRONICA;
    }
    /**
     * Only the two dispatch guide codes pass; GUIA_INTERNA, TIPO_GUIA_RECEPCION and LODGING_GUIDE
     * all return false.
     */
    public static boolean isGuia(int tipo) { return tipo == GUIA_DESPACHO || tipo == GUIA_DESPACHO_ELECTRONICA; }
    public static boolean isNotaCredito(int tipo) {
        // The export credit note is included, so isNegative, isNota and the reference filters
        // built on this method treat it as a credit note too.
        return tipo == NOTA_CREDITO || tipo == NOTA_CREDITO_ELECTRONICA || tipo == NOTA_CREDITO_EXPORTACION_ELECTRONICA;
    }
    public static boolean isNotaDebito(int tipo) {
        // Likewise includes the export debit note.
        return tipo == NOTA_DEBITO || tipo == NOTA_DEBITO_ELECTRONICA || tipo == NOTA_DEBITO_EXPORTACION_ELECTRONICA;
    }
    /** Exempt documents: they carry no VAT. */
    public static boolean isExento(int tipo) {
        // Export invoices and notes count as exempt alongside the exempt invoices and receipts;
        // every other code, unknown ones included, is not exempt.
        return tipo == FACTURA_EXENTA || tipo == FACTURA_EXENTA_ELECTRONICA || tipo == BOLETA_EXENTA
                || tipo == BOLETA_EXENTA_ELECTRONICA || tipo == FACTURA_EXPORTACION
                || tipo == FACTURA_EXPORTACION_ELECTRONICA || tipo == NOTA_DEBITO_EXPORTACION_ELECTRONICA
                || tipo == NOTA_CREDITO_EXPORTACION_ELECTRONICA;
    }
    /**
     * These are pure negations, so isTaxable(NOTA_VENTA) is true because that code is not on the
     * exempt list.
     */
    public static boolean isTaxable(int tipo) { return !isExento(tipo); }
    public static boolean hasIva(int tipo) { return !isExento(tipo); }
    public static boolean isWithoutVat(int tipo) { return isExento(tipo); }
    /** Documents on which the buyer retains the VAT (purchase invoices). */
    public static boolean tieneIvaRetenido(int tipo) { return isFacturaCompra(tipo); }
    public static boolean hasIvaRetention(int tipo) { return tieneIvaRetenido(tipo); }
    public static boolean hasVatRetention(int tipo) { return tieneIvaRetenido(tipo); }
    public static boolean hasIvaNoRetenido(int tipo) { return tieneIvaRetenido(tipo); }
    /** Credit notes subtract from the books and balances. */
    public static boolean isNegative(int tipo) { return isNotaCredito(tipo); }
    /** Guides carry amounts unless they are mere transfers; every other document does. */
    public static boolean tieneMontos(int tipo) { return index(tipo) >= 0 && tipo < ORDEN_COMPRA; }
    /** The documents whose numbers come from folios (CAF or the program's own counters). */
    public static boolean requiresFolio(int tipo) { return index(tipo) >= 0; }
    /** Tax documents that are issued to a customer. */
    public static boolean isVenta(int tipo) {
        // Purchase invoices drop out through isFacturaVenta, but settlements, guides, both kinds
        // of notes and the electronic payment voucher all count as sales.
        return isFacturaVenta(tipo) || isBoleta(tipo) || isGuia(tipo) || isNotaCredito(tipo) || isNotaDebito(tipo)
                || tipo == COMPROBANTE_PAGO_ELECTRONICO;
    }
    public static boolean esDocumentoEspecial(int tipo) {
        // Groups DOC_ESPECIAL with DOC_LEY_18211 and DECLARACION_INGRESO; esOtroDocumentoCompra
        // forwards here.
        return tipo == DOC_ESPECIAL || tipo == DOC_LEY_18211 || tipo == DECLARACION_INGRESO;
    }
    public static boolean esNotaCreditoExportacion(int tipo) { return tipo == NOTA_CREDITO_EXPORTACION_ELECTRONICA; }
    public static boolean esAnulacion(int tipo) { return isNotaCredito(tipo); }
    public static boolean esCredito(int tipo) { return isNotaCredito(tipo); }
    public static boolean esDevolucion(int tipo) { return isNotaCredito(tipo); }
    public static boolean esFacturaEnLibro(int tipo) { return isFactura(tipo); }
    public static boolean isOrdenCompra(int tipo) { return tipo == ORDEN_COMPRA; }
    public static boolean isCotizacion(int tipo) { return tipo == COTIZACION; }
    public static boolean isNotaVenta(int tipo) { return tipo == NOTA_VENTA; }
    /**
     * A note of either kind, export notes included; allowsDescriptionOnly and isNote use this
     * test.
     */
    public static boolean isNota(int tipo) { return isNotaCredito(tipo) || isNotaDebito(tipo); }

    /**
     * The Spanish and English names from here to hasRetention only forward to the base predicates
     * and add no rule of their own, so changes in behaviour belong in the base method.
     */
    public static boolean esBoleta(int tipo) { return isBoleta(tipo); }
    public static boolean esFactura(int tipo) { return isFactura(tipo); }
    public static boolean esFacturaCompra(int tipo) { return isFacturaCompra(tipo); }
    public static boolean esGuiaDespacho(int tipo) { return isGuia(tipo); }
    public static boolean esLiquidacionFactura(int tipo) { return esLiquidacion(tipo); }
    public static boolean esNotaCredito(int tipo) { return isNotaCredito(tipo); }
    public static boolean esNotaDebito(int tipo) { return isNotaDebito(tipo); }
    public static boolean isBoletaCompra(int tipo) { return isBoleta(tipo); }
    public static boolean isBoletaVenta(int tipo) { return isBoleta(tipo); }
    public static boolean isCreditNote(int tipo) { return isNotaCredito(tipo); }
    public static boolean isDebitNote(int tipo) { return isNotaDebito(tipo); }
    public static boolean isGuiaDespacho(int tipo) { return isGuia(tipo); }
    public static boolean isGuide(int tipo) { return isGuia(tipo); }
    public static boolean isInvoice(int tipo) { return isFactura(tipo); }
    public static boolean isInvoiceCV(int tipo) { return isFactura(tipo); }
    public static boolean isPurchaseCreditNote(int tipo) { return isNotaCredito(tipo); }
    public static boolean isPurchaseInvoice(int tipo) { return isFactura(tipo); }
    public static boolean isReceipt(int tipo) { return isBoleta(tipo); }
    public static boolean isSale(int tipo) { return isVenta(tipo); }
    public static boolean isSalesNote(int tipo) { return isNotaVenta(tipo); }
    public static boolean isSubtractive(int tipo) { return isNegative(tipo); }
    public static String abreviatura(int tipo) { return getShortName(tipo); }
    public static String getPrefijo(int tipo) { return getShortName(tipo); }
    public static String prefijoTipo(int tipo) { return getShortName(tipo); }
    public static String getDescription(int tipo) { return getName(tipo); }
    public static String getLabel(int tipo) { return getName(tipo); }
    public static String getLongName(int tipo) { return getName(tipo); }
    public static boolean esCotizacion(int tipo) { return isCotizacion(tipo); }
    public static boolean isQuote(int tipo) { return isCotizacion(tipo); }
    public static boolean esNotaVenta(int tipo) { return isNotaVenta(tipo); }
    public static boolean esOrdenCompra(int tipo) { return isOrdenCompra(tipo); }
    public static boolean isPurchaseOrder(int tipo) { return isOrdenCompra(tipo); }
    public static boolean isDispatchGuide(int tipo) { return isGuia(tipo); }
    public static boolean isFacturaCV(int tipo) { return isFactura(tipo); }
    public static boolean isNote(int tipo) { return isNota(tipo); }
    /**
     * esTipoVenta forwards to isFacturaVenta rather than isVenta, so receipts, guides and notes
     * return false here.
     */
    public static boolean esTipoVenta(int tipo) { return isFacturaVenta(tipo); }
    public static boolean hasRetainedVat(int tipo) { return tieneIvaRetenido(tipo); }
    public static boolean hasRetention(int tipo) { return tieneIvaRetenido(tipo); }

    /** Whether the code is one of the known document types. */
    public static boolean isSupported(int tipo) { return index(tipo) >= 0; }
    /** Export invoices and notes. */
    public static boolean esExportacion(int tipo) {
        // Each of these four codes is also on the isExento list, so every export document is
        // exempt.
        return tipo == FACTURA_EXPORTACION || tipo == FACTURA_EXPORTACION_ELECTRONICA
                || tipo == NOTA_DEBITO_EXPORTACION_ELECTRONICA || tipo == NOTA_CREDITO_EXPORTACION_ELECTRONICA;
    }
    /** Fee receipts (boletas de honorarios), paper or electronic. */
    public static boolean isBoletaHonorarios(int tipo) {
        return tipo == BOLETA_HONORARIOS || tipo == BOLETA_HONORARIOS_ELECTRONICA;
    }
    /** The electronic invoices the SII lets the seller assign (cede) to a factoring company. */
    public static boolean isCedible(int tipo) {
        // Only electronic invoice codes pass; paper invoices, receipts and notes are never
        // cedible.
        return tipo == FACTURA_ELECTRONICA || tipo == FACTURA_EXENTA_ELECTRONICA
                || tipo == LIQUIDACION_FACTURA_ELECTRONICA || tipo == FACTURA_COMPRA_ELECTRONICA;
    }
    /** Documents the buyer issues (purchase invoices) or the seller's agent (settlements). */
    public static boolean isCustomerSide(int tipo) { return isFacturaCompra(tipo) || esLiquidacion(tipo); }
    /** Sales documents other than guides, invoices and receipts: the notes and payment vouchers. */
    public static boolean isOtherSaleDoc(int tipo) {
        // For example, 61 is a sale and none of the three excluded kinds, so it gives true, and 48
        // gives true as well; 33 is false because it is an invoice, and 45 is false because it is
        // not a sale.
        return isVenta(tipo) && !isGuia(tipo) && !isFactura(tipo) && !isBoleta(tipo);
    }
    /** Documents that carry a VAT rate. */
    public static boolean hasRate(int tipo) { return !isExento(tipo); }
    /** Receipts that show their amounts with the tax included. */
    public static boolean includesTax(int tipo) { return isBoleta(tipo) && !isExento(tipo); }
    /** Documents that may be issued as text only, without lines: the notes. */
    public static boolean allowsDescriptionOnly(int tipo) { return isNota(tipo); }
    /** Guides are printed without their unit price. */
    public static boolean hidesUnitPrice(int tipo) { return isGuia(tipo); }
    /** Documents outside the purchase book: anything but invoices and notes. */
    public static boolean esNoRegistrable(int tipo) { return !isFactura(tipo) && !isNota(tipo); }
    /** A reference that is only a number, with no document of the program behind it. */
    public static boolean esReferenciaNumerica(int tipo) { return tipo == PEDIDO; }
    /** Parses a reference's document type code; -1 when it is not a number. */
    private static int codigoReferencia(String tipo) {
        // Catching RuntimeException turns both a non-numeric string and a null into -1. No
        // predicate used below accepts -1, so the string forms then answer false.
        try {
            return Integer.parseInt(tipo.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }
    /**
     * For example, isFacturaRef(" 33 ") is true after trimming, while isFacturaRef("FEL") is
     * false.
     */
    public static boolean esDocumentoVenta(String tipo) { return isVenta(codigoReferencia(tipo)); }
    public static boolean isFacturaRef(String tipo) { return isFactura(codigoReferencia(tipo)); }
    public static boolean isNotaRef(String tipo) { return isNota(codigoReferencia(tipo)); }
    /** A reference to a document a note may annul: an invoice or another note. */
    public static boolean isAnulaRef(String tipo) { return isFacturaRef(tipo) || isNotaRef(tipo); }
    /**
     * Another name for getShortName.
     */
    public static String codigo(int tipo) { return getShortName(tipo); }
    public static boolean esOtroDocumentoCompra(int tipo) { return esDocumentoEspecial(tipo); }
    public static boolean hasSubDocs(int tipo) { return isGuia(tipo); }
    /**
     * Accepts invoices of every kind, purchase and settlement included, and receipts.
     */
    public static boolean isListedAsSubDoc(int tipo) { return isFactura(tipo) || isBoleta(tipo); }
    public static boolean isBookable(int tipo) { return isBoleta(tipo); }
    /**
     * Ignores the session, like the other DbSession overloads.
     */
    public static boolean isCesionEnabled(DbSession session, int tipo) { return isCedible(tipo); }
    public static boolean isElectronico(int tipo) { return isElectronic(tipo); }
    public static boolean isGuideType(int tipo) { return isGuia(tipo); }
    public static boolean isInvoiceType(int tipo) { return isFactura(tipo); }
    /**
     * Accepts the settlement codes only, the purchase settlement included.
     */
    public static boolean isMandanteType(int tipo) { return esLiquidacion(tipo); }
    public static boolean isSupplierType(int tipo) { return isFacturaCompra(tipo); }
    public static boolean isWithoutPrices(int tipo) { return isGuia(tipo); }
    /**
     * Returns true only for the codes that isElectronic accepts.
     */
    public static boolean requiereLibro(int tipo) { return isElectronic(tipo); }
    public static boolean usesSecondaryTable(int tipo) { return isBoleta(tipo); }
}
