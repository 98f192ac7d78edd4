/*
 * Models a tax document as header fields, two counterparties, lines in detalles and totals, and
 * builds or reads its SII DTE XML through JDOM. The lines are DetalleDocumento objects whose nItem
 * is kept 1-based by addDetalle, quitarDetalle and actualizarDetalles. calcularTotales
 * recalculates each line, then fills totales and the resumenImpuestos.impuestos vector; xmlDte
 * reads totales as stored, so totals must be recalculated before the XML is built. load does the
 * reverse and fills the header, lines and totals from a Documento element. Most remaining public
 * methods are alternate names for normalizar, calcularTotales, load, getRef or copiar.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
import org.jdom.Element;
import org.jdom.Namespace;
import reutil.AppException;
import reutil.DateValue;
import reutil.DocumentRecord;
import reutil.SqlTime;
import reutil.Timestamp;

public class TaxDocument implements Serializable, Cloneable {
    /**
     * Many of these constants share a value under different names: ANULA, MODALIDAD_ANULACION,
     * NC_ANULA and MODE_ANNUL are all 1. A comparison with one name therefore also matches its
     * aliases, and changing one value does not change the others.
     */
    public static final int ANULA = 1;
    public static final int ANULACION = 1;
    public static final int ANULACION_NOTA_CREDITO = 1;
    public static final int ANULA_DOCUMENTO = 1;
    public static final int CANTIDAD = 4;
    public static final int CORRECCION_CANTIDAD = 4;
    public static final int CORRECCION_CANTIDAD_ND = 4;
    public static final int CORRECCION_PRECIOS = 3;
    public static final int CREDIT_NOTE_REFERENCE = 1;
    public static final int DEVOLUCION = 5;
    public static final int ERRATAS = 2;
    /**
     * ESTADO_APROBADA and ESTADO_EMITIDO are both 1, and ESTADO_PENDIENTE and ESTADO_VIGENTE are
     * both 0. nombreEstado names these values by their request-state meaning.
     */
    public static final int ESTADO_APROBADA = 1;
    public static final int ESTADO_EMITIDO = 1;
    public static final int ESTADO_PENDIENTE = 0;
    public static final int ESTADO_VIGENTE = 0;
    public static final int FE_ERRATAS = 2;
    public static final int INDICADOR_ESPECIAL = 1;
    public static final int MODALIDAD_ANULACION = 1;
    public static final int MODALIDAD_CANTIDADES = 4;
    public static final int MODALIDAD_DESCUENTO = 7;
    public static final int MODALIDAD_DEVOLUCION = 5;
    public static final int MODALIDAD_DEVOLUCION_PARCIAL = 6;
    public static final int MODALIDAD_DEVOLUCION_VALES = 8;
    public static final int MODALIDAD_IVA_NO_RECUPERABLE = 12;
    public static final int MODALIDAD_MONTO = 3;
    public static final int MODALIDAD_MONTOS = 3;
    public static final int MODALIDAD_NC_ANULACION = 1;
    public static final int MODALIDAD_NC_DEVOLUCION = 5;
    public static final int MODALIDAD_NC_DEVOLUCION_PARCIAL = 6;
    public static final int MODALIDAD_ND_CANTIDAD = 4;
    public static final int MODALIDAD_ND_CANTIDAD_MONTO = 9;
    public static final int MODALIDAD_NOTA_CREDITO = 10;
    public static final int MODALIDAD_NOTA_DEBITO = 11;
    public static final int MODALIDAD_SIMPLE = 0;
    public static final int MODALIDAD_TEXTO = 2;
    public static final int MODALITY_NO_QUANTITY = 3;
    public static final int MODALITY_PARTIAL_RETURN = 6;
    public static final int MODALITY_RETURN = 5;
    public static final int MODALITY_VOID = 1;
    public static final int MODE_ANNUL = 1;
    public static final int MODE_DESCRIPTION = 2;
    public static final int NC_ANULA = 1;
    public static final int NC_CORRIGE_TEXTO = 2;
    public static final int NC_DEVOLUCION = 5;
    public static final int NC_ERROR_CANTIDAD = 4;
    public static final int NC_ERROR_PRECIOS = 3;
    public static final int ND_ANULA_NC = 1;
    public static final int ND_ERROR_CANTIDAD = 4;
    public static final int ND_ERROR_PRECIOS = 3;
    public static final int POR_ANULACION = 1;
    public static final int PRECIO = 3;
    public static final int PRECIOS = 3;
    public static final int REASON_AMOUNT_ADJUST = 3;
    public static final int REASON_CANCEL = 1;
    public static final int REASON_PARTIAL_RETURN = 6;
    public static final int REASON_RETURN = 5;
    public static final int SERVICIO_DEVENGADO = 1;
    public static final int SERVICIO_TICKET = 2;
    public static final int SIN_NOTA = 0;
    /**
     * These two fields are static, so every TaxDocument instance and every thread shares them,
     * unlike the per-document fields below.
     */
    public static String modalidadAnula = null;
    public static int modalidadAnulaNota = 0;
    public String altName;
    public int anulada;
    public int anulado;
    public String atencion;
    public String bancoPago;
    public String bancoRef;

    public String barco;
    public int cancelada;
    public int cargadoDeXML;
    public int cerrado;
    /**
     * Nested objects and vectors start non-null, so callers can fill them without checks. copiar
     * replaces only totales, resumenImpuestos and detalles; chofer, emisor, receptor, referencias
     * and the other vectors stay shared between a copy and its source.
     */
    public Empleado chofer = new Empleado();
    public String codigoTerminos;
    public String codigoTerminosPago;
    public String comentario;
    public int condicion;
    public String condicionPago;
    public String cotizacion;
    public DateValue createdAt;
    public String createdBy;
    public SqlTime createdTime;
    public int criterio;
    public String cuentaCorriente;
    public String cuentaPago;
    public String cuentaRef;
    public int decimals;
    public String descripcion;
    public String descripcionTerminos;
    public String descripcionTerminosPago;
    public String descriptionMode;
    public Vector descuentosRecargos = new Vector();
    public String despachoA;
    public Vector detalles = new Vector();
    public int diasPago;
    public String digestDTE;
    public String direccionDespacho;
    public Vector dispatchGuides = new Vector();
    public Vector docRefs = new Vector();
    public String dteRecibido;
    public int embarcada;
    public boolean enServidor;
    /**
     * load fills emisor from the DTE's Emisor element. xmlDte does not read it: it writes the
     * issuer from the DocumentRecord it is given.
     */
    public TaxDocument.Contraparte emisor = new Contraparte();
    public int envioId;
    public int esVenta;
    public int estado;
    public int estadoCuenta;
    public int estadoSolicitudNC;
    public BigDecimal factorCalculo;
    public String facturas;
    public DateValue fechaArribo;
    public DateValue fechaCancelacionPrevia;
    public DateValue fechaContable;
    public DateValue fechaEmbarque;
    public DateValue fechaEmision;
    public DateValue fechaEntrega;
    public DateValue fechaOrdenCompra;
    public DateValue fechaRegistro;
    public DateValue fechaVencOrig;
    public DateValue fechaVencimiento;
    public Timestamp fhFirmaDTE;
    public Timestamp fhFirmaTimbre;
    public String firmaDTE;
    public String firmaTimbre;
    public int formaPago;
    public int formaPagoExp;
    public String glosa;
    public String glosaAdicional;
    public String guiaDespacho;
    public Vector guias = new Vector();
    public SqlTime horaRegistro;
    public int id;
    public int idBancoCartaCredito;
    public int idCanalVenta;
    public int idCentroCosto;
    public int idCertificado;
    public int idCliente;
    public int idConceptoCont;
    public int idCuentaContable;
    public int idDoc;
    public int idDocEsp;
    public int idEmpleado;
    public int idEnvioSii;
    public int idLibro;
    public int idLibroBol;
    public int idMandante;
    public int idMotivoCompra;
    public int idOp;
    public int idPagoCuenta;
    public int idPeriodoContable;
    public int idProveedor;
    public int idProyecto;
    public int idPuertoArribo;
    public int idRemate;
    public int idRendicionFondos;
    public int idSucursal;
    public String idUsuario;
    public String idUsuarioAgregador;
    public int idVendedor;
    public int idVendedorSecundario;
    /**
     * calcularTotales fills resumenImpuestos and totales.impuestos; it does not touch this
     * summary.
     */
    public TaxDocument.ResumenImpuestos impuestos = new ResumenImpuestos();
    public String internalId;
    public String ledgerId;
    public int llego;
    /**
     * These are two separate fields whose names differ only in case; a value set in one does not
     * appear in the other.
     */
    public int maxNCarDescXML;
    public int maxNCarDescXml;
    public String medioPago;
    public int modalidad;
    public int mode;
    public int moneda;
    /**
     * Both amounts start at zero, so they can be added to without a null check.
     */
    public BigDecimal montoPagado = BigDecimal.ZERO;
    public long montoPagadoAlEmitir;
    public BigDecimal montoPagadoInteres = BigDecimal.ZERO;
    /**
     * When this is 1, calcularTotales treats line totals as VAT-inclusive and takes the VAT out of
     * them; any other value treats them as net.
     */
    public int montosBrutos;
    public int motivo;
    public Vector movBotellas = new Vector();
    public Vector movDispositivos = new Vector();
    public String nBillOfLoading;
    public String nCartaCredito;
    public String nDI;
    public int ncSinRebaja;
    public String nombreSolicitante;
    public String notaInterna;
    /**
     * numero and tipo form the document key. actualizarDetalles copies them to every line, getRef
     * builds the DocumentRef from them, and xmlDte writes them as Folio and TipoDTE.
     */
    public long numero;
    public int numeroNC;
    public String numeroReal;
    public String numeroRef;
    public String numeroTexto;
    public String obs;
    public String obsInterna;
    public String obsRevisadorSolNC;
    public String obsSolicitanteNC;
    public String observacionInterna;
    public String ordenCompra;
    public int origen;
    public String originDocument;
    public TaxDocument.OtraMoneda otraMoneda = new OtraMoneda();
    public String paCodigoTerminosPago;
    public String paCondicionPago;
    public String paDescripcionTerminosPago;
    public int paDiasPago;
    public int paFormaPago;
    public String paMedioPago;
    public int pagoRet;
    public Vector pagosProgramados = new Vector();
    public String parametrosCalculo;
    public DateValue periodoDesde;
    public DateValue periodoHasta;
    public int priority;
    public String razonReferenciaMasiva;
    public String receptionNote;
    public String receptionStatus;
    public TaxDocument.Contraparte receptor = new Contraparte();
    public int reference;
    public Vector referencias = new Vector();
    public TaxDocument.ResumenImpuestos resumenImpuestos = new ResumenImpuestos();
    public String rutMandante;
    public String rutSolicitante;
    public long saldoInsoluto;
    public int saleIndicator;
    public Vector scheduledPayments = new Vector();
    public int state;
    public String textoCorreccion;
    public String textoFinal;
    public String textoInicio;
    public int tipo;
    public String tipoCuentaPago;
    public int tipoDespacho;
    public int tipoMoneda;
    public int tipoMonedaRef;
    public int tipoNC;
    public int tipoServicios;
    public int tipoVenta;
    /**
     * Named in full because the nested class Totales would otherwise shadow the package class
     * inside TaxDocument. calcularTotales, load, xmlDte and copiar all work on this object, not on
     * the nested type.
     */
    public facturacion.ent.Totales totales = new facturacion.ent.Totales();
    public TaxDocument.Transporte transporte = new Transporte();
    public DateValue vencimiento;
    public String vendedorAux;

    /**
     * Every String starts as "" rather than null. load can set a field back to null when the child
     * element is absent, because getChildTextTrim returns null for a missing child. Either way,
     * hijo still writes the element, only with no text when the value is null.
     */
    public static class Contraparte implements Serializable {
        public String alias = "";
        public String celVendedor = "";
        public String celular = "";
        public String ciudad = "";
        public String ciudadPostal = "";
        public String codVendedor = "";
        public String codigo = "";
        public String codigoAdic = "";
        public String codigoAdicExtranjero = "";
        public String codigoAdicSucursal = "";
        public String codigoExtranjero = "";
        public int codigoSucursal;
        public int codigoTE;
        public String comuna = "";
        public String comunaPostal = "";
        public String contacto = "";
        public String departamento = "";
        public String direccion = "";
        public String direccionPostal = "";
        public String email = "";
        public String emailContacto = "";
        public String fax = "";
        public DateValue fechaAutTE;
        public int folioAutTE;
        public String fono = "";
        public String fono2 = "";
        public String fonoContacto = "";
        public String giro = "";
        public int id;
        public int idCasaMatriz;
        public int idComuna;
        public int idSucursal;
        public int idSucursalCliente;
        public String nacionalidadExtranjero = "";
        public String nombre = "";
        public String nombreSucursal = "";
        public String rut = "";
    }

    public static class Totales implements Serializable {
        public int conIvaRet;
        public long costoNEX;
        public long costoNex;
        public long creditoEC;
        public BigDecimal descuento;
        public BigDecimal descuentoBruto;
        public BigDecimal descuentoGlobal;
        public BigDecimal descuentoNEX;
        public BigDecimal descuentoNeto;
        public BigDecimal descuentoNex;
        public String difIva;
        public String difTotal;
        public BigDecimal exento;
        public long exentoD;
        public long garantiaDep;
        public BigDecimal imp18211;
        public BigDecimal impAdic;
        public BigDecimal impAdicCC;
        public long impVehiculo;
        public Vector impuestos = new Vector();
        public Vector itemsIvaNoRec;
        public BigDecimal iva;
        public BigDecimal ivaActivoFijo;
        public long ivaCM;
        public BigDecimal ivaCm;
        public BigDecimal ivaFueraPlazo;
        public long ivaNoRec;
        public Vector ivaNoRecDetalles;
        public Vector ivaNoRecItems = new Vector();
        public Vector ivaNoRecuperable;
        public BigDecimal ivaOtrosRecargos;
        public long ivaPropio;
        public BigDecimal ivaRet;
        public long ivaTerceros;
        public long ivaUsoComun;
        public BigDecimal monto;
        public long montoBaseComer;
        public long montoBaseFaena;
        public BigDecimal montoBrutoNormal;
        public int montoComision;
        public long montoD;
        public BigDecimal montoInteres;
        public BigDecimal montoNEXNormal;
        public long montoNoFacturable;
        public BigDecimal montoSinDev;
        public BigDecimal montoTotal;
        public BigDecimal neto;
        public BigDecimal netoActivoFijo;
        public BigDecimal netoCm;
        public long netoD;
        public BigDecimal nexEspecies;
        public BigDecimal nexOtrosRecargos;
        public BigDecimal otrosImpuestos;
        public BigDecimal porcIva;
        public BigDecimal porcIvaRet;
        public BigDecimal recargo;
        public BigDecimal recargoBruto;
        public BigDecimal recargoNEX;
        public BigDecimal recargoNex;
        public Vector retenciones = new Vector();
        public long saldoAnterior;
        public long tabCigarrillos;
        public long tabElaborado;
        public long tabPuros;
        public BigDecimal total;
        public BigDecimal totalAdicional;
        public BigDecimal totalFinal;
        public long valorAPagar;
    }

    /**
     * Strings start empty, like those of Contraparte, so they can be concatenated or trimmed
     * without null checks.
     */
    public static class Transporte implements Serializable {
        public String ciudadDestino = "";
        public String ciudadOrigen = "";
        public String comunaDestino = "";
        public String comunaOrigen = "";
        public String direccionDestino = "";
        public String direccionOrigen = "";
        public int idComunaDestino;
        public String nombreChofer = "";
        public String patente = "";
        public String rutChofer = "";
        public String rutTransportista = "";
    }

    /**
     * Holds the document's amounts in another currency. Whether the block exists depends only on
     * codigo, so amounts set without a code count as absent.
     */
    public static class OtraMoneda implements Serializable {
        public String codigo;
        public BigDecimal descuento;
        public BigDecimal exento;
        public BigDecimal factorConv;
        public BigDecimal impAdic;
        public BigDecimal iva;
        public BigDecimal monto;
        public BigDecimal montoBaseComer;
        public BigDecimal montoBaseFaena;
        public BigDecimal neto;
        public BigDecimal recargo;

        /** True when the document carries other-currency data, that is, a currency code. */
        public boolean isDefined() {
            // An empty code counts as undefined, like null. A code made only of spaces counts as
            // defined, because the code is not trimmed.
            return codigo != null && codigo.length() != 0;
        }
    }

    public static class Party implements Serializable {
        public String additionalCode;
        public String address;
        public int authCode;
        public DateValue authDate;
        public int authFolio;
        public String branchAdditionalCode;
        public int branchCode;
        public String branchName;
        public String businessLine;
        public String city;
        public String ciudad;
        public String code;
        public String commune;
        public String comuna;
        public int comunaId;
        public String contact;
        public String contactEmail;
        public String contactPhone;
        public String department;
        public String direccion;
        public String email;
        public String fax;
        public String foreignAdditionalCode;
        public String foreignCode;
        public String foreignNationality;
        public String giro;
        public int id;
        public String mobile;
        public String name;
        public String phone;
        public String phone2;
        public String postalAddress;
        public String postalCity;
        public String postalCommune;
        public String razonSocial;
        public String rut;
        public String rutRecep;
        public String sellerCode;
    }

    public static class Totals implements Serializable {
        public BigDecimal additionalTax;
        public BigDecimal amount;
        public long amountDue;
        public long baseAmountSlaughter;
        public long baseAmountTrade;
        public long constructionCredit;
        public long depositGuarantee;
        public BigDecimal discount;
        public BigDecimal discountGross;
        public BigDecimal discountNex;
        public BigDecimal exempt;
        public BigDecimal interestAmount;
        public BigDecimal iva;
        public BigDecimal ivaPercent;
        public BigDecimal kilos;
        public BigDecimal net;
        public long nonBillableAmount;
        public long ownVat;
        public long previousBalance;
        public Vector retentions;
        public BigDecimal surcharge;
        public BigDecimal surchargeGross;
        public BigDecimal surchargeNex;
        public Vector taxes;
        public long thirdPartyVat;
        public BigDecimal total;
        public BigDecimal totalAmount;
        public BigDecimal vat;
        public long vatCommonUse;
        public BigDecimal vatPercent;
        public BigDecimal vatRate;
        public BigDecimal vatWithheld;
    }

    public static class Transport implements Serializable {
        public String carrierRut;
        public String clientInstructed;
        public String destinationAddress;
        public String destinationCity;
        public String destinationCommune;
        public int destinationCommuneId;
        public int destinationComunaId;
        public String driverName;
        public String driverRut;
        public String originAddress;
        public String originCity;
        public String originCommune;
        public String plate;
        public int weDispatch;
    }

    public static class OtherCurrency implements Serializable {
        public BigDecimal baseAmountSlaughter;
        public BigDecimal baseAmountTrade;
        public String code;
        public BigDecimal conversionFactor;
        public BigDecimal exempt;
        public BigDecimal net;
        public BigDecimal total;
        public BigDecimal vat;
    }

    /**
     * Each of the three vectors starts empty. calcularTotales replaces impuestos with a new vector
     * on every run, so a reference taken earlier keeps the old summary.
     */
    public static class ResumenImpuestos implements Serializable {
        public Vector impuestos = new Vector();
        public Vector impuestosAdicionales = new Vector();
        public Vector retenciones = new Vector();
    }

    /** The document's totals, as the last recalculation left them. */
    public facturacion.ent.Totales resumen() {
        // Returns the document's own object, not a copy, so changes made by the caller show in the
        // document.
        return totales;
    }

    /** Each line takes this document's number and type as its keys, and its line number, then its total. */
    public void actualizarDetalles() {
        // Lines are numbered by their vector position. Afterwards the line at index i always has
        // nItem i + 1, even if it was loaded with gaps or out of order.
        for (int i = 0; i < detalles.size(); i++) {
            DetalleDocumento det = (DetalleDocumento) detalles.get(i);
            det.nDoc = numero;
            det.tipoDoc = tipo;
            det.nItem = i + 1;
        }
        // Only the line bases are recalculated here; the document totals need a separate
        // calcularTotales call.
        cargarDetalles();
    }

    /**
     * Alias of addDetalle; it numbers the line the same way.
     */
    public void addDetail(DetalleDocumento det) {
        addDetalle(det);
    }

    /** Appends a line, numbered after the last one. */
    public void addDetalle(DetalleDocumento det) {
        if (detalles == null) {
            detalles = new Vector();
        }
        // The number comes from the size before the add, so with 2 lines the new one gets nItem 3.
        // This relies on the existing lines running 1..n, as quitarDetalle and actualizarDetalles
        // keep them.
        det.nItem = detalles.size() + 1;
        detalles.add(det);
    }

    /**
     * Converts the line prices of a foreign-currency document to pesos with the given factor,
     * at the given decimals, and recalculates the totals.
     */
    public void applyConversionFactor(int decimales, BigDecimal factor) {
        // factorCalculo records the last factor used. The prices are multiplied on every call, so
        // applying the method twice converts twice. Example: a price of 10.50 with factor 950.25
        // at 0 decimals gives 9977.625, which rounds half up to 9978. Lines with a null price are
        // skipped.
        factorCalculo = factor;
        for (int i = 0; i < detalles.size(); i++) {
            DetalleDocumento det = (DetalleDocumento) detalles.get(i);
            if (det.precio != null) {
                det.precio = det.precio.multiply(factor).setScale(decimales, RoundingMode.HALF_UP);
            }
        }
        // calcularTotales runs recalcularBase on each line, so the line totals and document totals
        // follow the new prices.
        calcularTotales();
    }

    /**
     * Alias of recalcularAsignaciones; it splits the line totals over the cost-center assignments.
     */
    public void assignAccounts() {
        recalcularAsignaciones();
    }

    /**
     * Recalculates all the totals, not only the taxes.
     */
    public void calcularImpuestos() {
        calcularTotales();
    }

    /**
     * Same as calcularTotales; the lines and every total are recalculated.
     */
    public void calcularMontos() {
        calcularTotales();
    }

    /**
     * Recalculates every line and the totals: lines whose tax info is exempt add to the exempt
     * amount, the others to the net one (with montosBrutos the lines are gross and the net is
     * taken out of them with the VAT rate). VAT is the net at totales.porcIva; each additional
     * tax of a line is its total at the tax's rate and is summed per tax (per SII code for a tax
     * read from a DTE, which has no id) into resumenImpuestos.impuestos. Amounts are whole pesos,
     * half up.
     */
    public void calcularTotales() {
        BigDecimal neto = BigDecimal.ZERO;
        BigDecimal exento = BigDecimal.ZERO;
        BigDecimal cien = new BigDecimal(100);
        // A missing VAT rate counts as 0%. That gives zero VAT and leaves gross lines undivided,
        // since 100 / (100 + 0) is 1.
        BigDecimal porcIva = totales.porcIva == null ? BigDecimal.ZERO : totales.porcIva;
        // resumen gets one DocTax per distinct tax. It is a new vector on each call, so taxes from
        // removed lines do not remain.
        Vector resumen = new Vector();
        for (int i = 0; i < detalles.size(); i++) {
            DetalleDocumento det = (DetalleDocumento) detalles.get(i);
            // The base is recalculated first so that precioTotal is current before it is summed.
            det.recalcularBase();
            BigDecimal t = det.precioTotal;
            // Exempt lines add only to exento. They are never divided by the VAT factor, and their
            // additional taxes are skipped.
            if (det.infoImpuestos.exento == 1) {
                exento = exento.add(t);
                continue;
            }
            if (montosBrutos == 1) {
                // Gross to net: with porcIva 19, a line of 1190 gives 1190 × 100 / 119 =
                // 1000.000000. Six decimals keep the precision until the final rounding.
                t = t.multiply(cien).divide(cien.add(porcIva), 6, RoundingMode.HALF_UP);
            }
            neto = neto.add(t);
            // Additional taxes are computed on the net value t, so with montosBrutos they apply to
            // the amount without VAT.
            for (int j = 0; j < det.infoImpuestos.impuestos.size(); j++) {
                ImpuestoDetalle imp = (ImpuestoDetalle) det.infoImpuestos.impuestos.get(j);
                DocTax dt = null;
                for (int k = 0; k < resumen.size(); k++) {
                    DocTax r = (DocTax) resumen.get(k);
                    // Taxes match by idImpuesto. When it is 0, as for taxes read by load, they
                    // must also share codigoSII; Objects.equals treats two nulls as equal. Each
                    // tax enters resumen only once, so at most one entry matches.
                    if (r.idImpuesto == imp.idImpuesto && (imp.idImpuesto != 0 || Objects.equals(r.codigoSII, imp.codigoSII))) {
                        dt = r;
                    }
                }
                // The first line that carries a new tax creates its DocTax and copies the document
                // keys and that line's tax type and rate.
                if (dt == null) {
                    dt = new DocTax();
                    dt.nDoc = (int) numero;
                    dt.tipoDoc = tipo;
                    dt.idProveedor = idProveedor;
                    dt.idCliente = idCliente;
                    dt.idImpuesto = imp.idImpuesto;
                    dt.codigoSII = imp.codigoSII;
                    dt.tipo = imp.tipo;
                    dt.porcentaje = imp.porcentaje;
                    dt.monto = BigDecimal.ZERO;
                    resumen.add(dt);
                }
                // A null rate adds nothing. Example: t = 1000 at 10% adds 100.000000 to the tax.
                BigDecimal pct = imp.porcentaje == null ? BigDecimal.ZERO : imp.porcentaje;
                dt.monto = dt.monto.add(t.multiply(pct).divide(cien, 6, RoundingMode.HALF_UP));
            }
        }
        BigDecimal impAdic = BigDecimal.ZERO;
        for (int k = 0; k < resumen.size(); k++) {
            DocTax dt = (DocTax) resumen.get(k);
            // Each tax is rounded once, after all the lines are summed. Two lines of 333.33 at 10%
            // give 66.666, which rounds to 67, not 33 + 33 = 66.
            dt.monto = dt.monto.setScale(0, RoundingMode.HALF_UP);
            impAdic = impAdic.add(dt.monto);
        }
        // neto and exento are rounded half up to whole units, and VAT is then taken from the
        // rounded neto. Example: a neto of 1000 at 19% gives 190.
        totales.neto = neto.setScale(0, RoundingMode.HALF_UP);
        totales.exento = exento.setScale(0, RoundingMode.HALF_UP);
        totales.iva = totales.neto.multiply(porcIva).divide(cien, 0, RoundingMode.HALF_UP);
        totales.impAdic = impAdic;
        // monto is the sum of the stored, already rounded parts, so it always equals neto + exento
        // + iva + impAdic exactly.
        totales.monto = totales.neto.add(totales.exento).add(totales.iva).add(impAdic);
        // Both fields point to the same vector, so a change made through one shows through the
        // other.
        totales.impuestos = resumen;
        resumenImpuestos.impuestos = resumen;
    }

    /**
     * Alias of recalcularAsignaciones.
     */
    public void cargarAsignacionesCC() {
        recalcularAsignaciones();
    }

    /** Recalculates each line's base total from its quantity, price and discount. */
    public void cargarDetalles() {
        for (int i = 0; i < detalles.size(); i++) {
            ((DetalleDocumento) detalles.get(i)).recalcularBase();
        }
    }

    /**
     * Alias of calcularTotales.
     */
    public void computeTotals() {
        calcularTotales();
    }

    /** A copy whose lines (and the line vector), totals and tax summary are copies too. */
    public TaxDocument copiar() {
        try {
            // super.clone copies every field by reference; the lines below replace only the
            // objects named in the method comment.
            TaxDocument c = (TaxDocument) super.clone();
            c.totales = totales.copiar();
            c.resumenImpuestos = new ResumenImpuestos();
            c.resumenImpuestos.impuestos = resumenImpuestos.impuestos;
            c.resumenImpuestos.impuestosAdicionales = resumenImpuestos.impuestosAdicionales;
            c.resumenImpuestos.retenciones = resumenImpuestos.retenciones;
            c.detalles = new Vector();
            for (int i = 0; i < detalles.size(); i++) {
                // The copies go into a new vector, so adding or removing lines in the copy leaves
                // the source's vector unchanged.
                c.detalles.add(((DetalleDocumento) detalles.get(i)).copiar());
            }
            return c;
        } catch (CloneNotSupportedException e) {
            // This cannot happen because the class implements Cloneable. The exception is rethrown
            // unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    public TaxDocument copy() {
        return copiar();
    }

    /** The lines in nItem order. */
    public Vector detallesOrdenados() {
        // Sorts a new vector, so detalles keeps its own order. The sort is stable, so lines with
        // equal nItem keep their relative order.
        Vector v = new Vector(detalles);
        v.sort((a, b) -> Integer.compare(((DetalleDocumento) a).nItem, ((DetalleDocumento) b).nItem));
        return v;
    }

    /**
     * Alias of quitarDetalle; it removes the line and renumbers the rest.
     */
    public void eliminarDetalle(int indice) {
        quitarDetalle(indice);
    }

    /**
     * Alias of findItemByProduct.
     */
    public DetalleDocumento findDetalle(int idProducto) {
        return findItemByProduct(idProducto);
    }

    /** The first line of the product, or null. */
    public DetalleDocumento findItemByProduct(int idProducto) {
        // Searches linearly in vector order. When a product appears on several lines, only the
        // first is returned.
        for (int i = 0; i < detalles.size(); i++) {
            DetalleDocumento det = (DetalleDocumento) detalles.get(i);
            if (det.idProducto == idProducto) {
                return det;
            }
        }
        return null;
    }

    /**
     * Alias of load; it replaces the lines and totals with those of the element.
     */
    public void fromXml(Element documento) {
        load(documento);
    }

    /**
     * The DTE element of this document (SII format): Encabezado, one Detalle per line, and the
     * TED with its DD (TSTED left empty) and the CAF's DA. The caller fills TSTED, adds the CAF's FRMA, FRMT and TmstFirma and signs.
     */
    public Element generarXml(DocumentRecord empresa, Caf caf, Namespace ns) {
        // Totals are written as stored, so calcularTotales should run first if the lines have
        // changed.
        return xmlDte(empresa, caf, ns, false);
    }

    /** As generarXml, in the boleta form: no VAT rate nor receiver's line of business. */
    public Element generarXmlBoleta(DocumentRecord empresa, Caf caf, Namespace ns) {
        return xmlDte(empresa, caf, ns, true);
    }

    /**
     * Creates a child in namespace ns and appends it. A null value leaves the element empty rather
     * than omitting it, so every element is always present. Values are written through
     * String.valueOf.
     */
    private static Element hijo(Element padre, String nombre, Object valor, Namespace ns) {
        Element e = new Element(nombre, ns);
        if (valor != null) {
            e.setText(String.valueOf(valor));
        }
        padre.addContent(e);
        return e;
    }

    private static String fechaIso(DateValue d) {
        // A null date gives an empty string, which becomes an empty element.
        return d == null ? "" : d.toIso();
    }

    private Element xmlDte(DocumentRecord empresa, Caf caf, Namespace ns, boolean boleta) {
        Element dte = new Element("DTE", ns);
        dte.setAttribute("version", "1.0");
        Element doc = new Element("Documento", ns);
        dte.addContent(doc);
        // The ID joins F, the folio, T and the type: folio 123 of type 33 gives F123T33.
        doc.setAttribute("ID", "F" + numero + "T" + tipo);
        Element enc = hijo(doc, "Encabezado", null, ns);
        Element idDocE = hijo(enc, "IdDoc", null, ns);
        hijo(idDocE, "TipoDTE", tipo, ns);
        hijo(idDocE, "Folio", numero, ns);
        hijo(idDocE, "FchEmis", fechaIso(fechaEmision), ns);
        if (boleta) {
            // In the boleta form, IdDoc also carries IndServicio with the fixed value 3.
            hijo(idDocE, "IndServicio", 3, ns);
        }
        Element em = hijo(enc, "Emisor", null, ns);
        hijo(em, "RUTEmisor", empresa.rut, ns);
        // The boleta form uses different tag names for the issuer's name and line of business; the
        // values are the same.
        hijo(em, boleta ? "RznSocEmisor" : "RznSoc", empresa.name, ns);
        hijo(em, boleta ? "GiroEmisor" : "GiroEmis", empresa.giro, ns);
        hijo(em, "DirOrigen", empresa.address, ns);
        Element rec = hijo(enc, "Receptor", null, ns);
        hijo(rec, "RUTRecep", receptor.rut, ns);
        hijo(rec, "RznSocRecep", receptor.nombre, ns);
        if (!boleta) {
            hijo(rec, "GiroRecep", receptor.giro, ns);
        }
        hijo(rec, "DirRecep", receptor.direccion, ns);
        hijo(rec, "CmnaRecep", receptor.comuna, ns);
        Element tot = hijo(enc, "Totales", null, ns);
        // Neto, exento and VAT are left out when they are null or zero. toBigInteger drops any
        // fraction, which calcularTotales has already rounded to whole units.
        if (totales.neto != null && totales.neto.signum() != 0) {
            hijo(tot, "MntNeto", totales.neto.toBigInteger(), ns);
        }
        if (totales.exento != null && totales.exento.signum() != 0) {
            hijo(tot, "MntExe", totales.exento.toBigInteger(), ns);
        }
        if (!boleta && totales.porcIva != null) {
            // stripTrailingZeros with toPlainString turns 19.00 into 19 and keeps 10 as "10"
            // rather than 1E+1.
            hijo(tot, "TasaIVA", totales.porcIva.stripTrailingZeros().toPlainString(), ns);
        }
        if (totales.iva != null && totales.iva.signum() != 0) {
            hijo(tot, "IVA", totales.iva.toBigInteger(), ns);
        }
        // MntTotal is always written, as 0 when monto is null. The same value feeds the TED's MNT,
        // so the two always agree.
        BigDecimal monto = totales.monto == null ? BigDecimal.ZERO : totales.monto;
        hijo(tot, "MntTotal", monto.toBigInteger(), ns);
        String primero = "";
        for (int i = 0; i < detalles.size(); i++) {
            DetalleDocumento det = (DetalleDocumento) detalles.get(i);
            Element d = hijo(doc, "Detalle", null, ns);
            // Lines are numbered by their position here, not by nItem.
            hijo(d, "NroLinDet", i + 1, ns);
            if (det.infoImpuestos.exento == 1) {
                hijo(d, "IndExe", 1, ns);
            }
            hijo(d, "NmbItem", det.descripcion, ns);
            if (det.cantidad != null) {
                // Quantity and price are written only when present, without trailing zeros: 2.500
                // becomes 2.5.
                hijo(d, "QtyItem", det.cantidad.stripTrailingZeros().toPlainString(), ns);
            }
            if (det.precio != null) {
                hijo(d, "PrcItem", det.precio.stripTrailingZeros().toPlainString(), ns);
            }
            BigDecimal t = det.precioTotal == null ? BigDecimal.ZERO : det.precioTotal;
            // The line amount is rounded half up to whole units, and a null total writes 0.
            hijo(d, "MontoItem", t.setScale(0, RoundingMode.HALF_UP).toBigInteger(), ns);
            // The first line's description is kept for the TED's IT1; with no lines, IT1 stays
            // empty.
            if (i == 0) {
                primero = det.descripcion == null ? "" : det.descripcion;
            }
        }
        Element ted = hijo(doc, "TED", null, ns);
        ted.setAttribute("version", "1.0");
        Element dd = hijo(ted, "DD", null, ns);
        hijo(dd, "RE", empresa.rut, ns);
        hijo(dd, "TD", tipo, ns);
        hijo(dd, "F", numero, ns);
        hijo(dd, "FE", fechaIso(fechaEmision), ns);
        hijo(dd, "RR", receptor.rut, ns);
        String rs = receptor.nombre == null ? "" : receptor.nombre;
        // The TED holds at most 40 characters of the receiver's name and of the first item. Longer
        // texts are cut, not rejected.
        hijo(dd, "RSR", rs.length() > 40 ? rs.substring(0, 40) : rs, ns);
        hijo(dd, "MNT", monto.toBigInteger(), ns);
        hijo(dd, "IT1", primero.length() > 40 ? primero.substring(0, 40) : primero, ns);
        // Every DA field comes from the caf argument, so a null caf throws a NullPointerException
        // at this point.
        Element cafE = hijo(dd, "CAF", null, ns);
        cafE.setAttribute("version", "1.0");
        Element da = hijo(cafE, "DA", null, ns);
        hijo(da, "RE", caf.rut, ns);
        hijo(da, "RS", caf.nombre, ns);
        hijo(da, "TD", caf.tipoDoc, ns);
        Element rng = hijo(da, "RNG", null, ns);
        hijo(rng, "D", caf.desde, ns);
        hijo(rng, "H", caf.hasta, ns);
        hijo(da, "FA", fechaIso(caf.fechaAut), ns);
        Element rsapk = hijo(da, "RSAPK", null, ns);
        hijo(rsapk, "M", caf.llavePublicaRSAM, ns);
        hijo(rsapk, "E", caf.llavePublicaRSAE, ns);
        hijo(da, "IDK", caf.idkLlavePub, ns);
        // TSTED is written with empty text, as a slot for the caller to fill.
        hijo(dd, "TSTED", "", ns);
        return dte;
    }

    /** The global discounts and surcharges; never null. */
    public Vector getDescuentosRecargos() {
        // Replaces a null vector with an empty one and keeps it, so callers may add to the result
        // directly.
        if (descuentosRecargos == null) {
            descuentosRecargos = new Vector();
        }
        return descuentosRecargos;
    }

    /**
     * This getter and the three below, and getItems, all return the live detalles vector, not a
     * copy.
     */
    public Vector getDetails() {
        return detalles;
    }

    public Vector getDetalles() {
        return detalles;
    }

    public Vector getDetallesActuales() {
        return detalles;
    }

    public Vector getDetallesVenta() {
        return detalles;
    }

    /**
     * This accessor and the other getRef aliases each build a new DocumentRef, so changing the
     * result does not change the document.
     */
    public DocumentRef getDocKey() {
        return getRef();
    }

    public DocumentRef getDocumentKey() {
        return getRef();
    }

    public DocumentRef getDocumentRef() {
        return getRef();
    }

    public DocumentRef getDocumento() {
        return getRef();
    }

    /** The key under which the document's DTE is stored. */
    public DocumentRef getDte() {
        return getRef();
    }

    public DocumentRef getId() {
        return getRef();
    }

    public Vector getItems() {
        return detalles;
    }

    public DocumentRef getKey() {
        return getRef();
    }

    /**
     * Null until calcularTotales or load sets totales.iva.
     */
    public BigDecimal getMontoIva() {
        return totales.iva;
    }

    /** The product's total quantity over all the lines (the base of a by-quantity weighting). */
    public BigDecimal getPrecioProducto(int idProducto) {
        // Lines with a null quantity are skipped, and a product not on any line gives 0. Example:
        // lines of 2 and 3.5 units give 5.5.
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < detalles.size(); i++) {
            DetalleDocumento det = (DetalleDocumento) detalles.get(i);
            if (det.idProducto == idProducto && det.cantidad != null) {
                total = total.add(det.cantidad);
            }
        }
        return total;
    }

    /** The document's key: its id, number and type, with date, client and supplier. */
    public DocumentRef getRef() {
        // idDoc is set separately because it is not one of the constructor's arguments.
        DocumentRef r = new DocumentRef(numero, tipo, fechaEmision, idCliente, idProveedor);
        r.idDoc = idDoc;
        return r;
    }

    /** Whether any line has a product code (the PDF then prints the code column). */
    public boolean hasCodes() {
        for (int i = 0; i < detalles.size(); i++) {
            String c = ((DetalleDocumento) detalles.get(i)).codigo;
            // A code made only of spaces does not count.
            if (c != null && c.trim().length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as one line has a discount amount that is not null and not zero; an empty
     * document gives false.
     */
    public boolean hasDiscountAmount() {
        for (int i = 0; i < detalles.size(); i++) {
            BigDecimal m = ((DetalleDocumento) detalles.get(i)).montoDescuento;
            if (m != null && m.signum() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as one line has a discount percentage that is not null and not zero.
     */
    public boolean hasDiscountPercent() {
        for (int i = 0; i < detalles.size(); i++) {
            BigDecimal p = ((DetalleDocumento) detalles.get(i)).porcDescuento;
            if (p != null && p.signum() != 0) {
                return true;
            }
        }
        return false;
    }

    /** Whether the references already name the document of this number and type. */
    public boolean hasReference(long numeroDoc, int tipoDoc) {
        // Builds a DocumentRef from only the number and type, so the date and parties play no part
        // in the match.
        return Referencia.exists(referencias, new DocumentRef(numeroDoc, tipoDoc));
    }

    /**
     * True when any line has a unit that is not blank; spaces alone do not count.
     */
    public boolean hasUnits() {
        for (int i = 0; i < detalles.size(); i++) {
            String u = ((DetalleDocumento) detalles.get(i)).unidad;
            if (u != null && u.trim().length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Alias of normalizar; it only trims the texts.
     */
    public void initialize() {
        normalizar();
    }

    /** A note that refers to no document of the system, only to references typed in. */
    public boolean isExterna() {
        // A note with neither docRefs nor typed references is sin-ref but not externa.
        return isSinRef() && referencias != null && referencias.size() > 0;
    }

    /** A note that refers to no document of the system. */
    public boolean isSinRef() {
        // A null vector counts the same as an empty one.
        return docRefs == null || docRefs.size() == 0;
    }

    /**
     * Reads a DTE's Documento element: header, receiver, totals and lines.
     */
    public void load(Element documento) {
        // Every child is looked up in the element's own namespace, so the method reads documents
        // with or without a namespace.
        Namespace ns = documento.getNamespace();
        Element enc = documento.getChild("Encabezado", ns);
        // Encabezado and IdDoc are required; without them the next call throws a
        // NullPointerException. A missing or non-numeric TipoDTE or Folio throws a
        // NumberFormatException.
        Element idDocE = enc.getChild("IdDoc", ns);
        tipo = Integer.parseInt(idDocE.getChildTextTrim("TipoDTE", ns));
        numero = Long.parseLong(idDocE.getChildTextTrim("Folio", ns));
        fechaEmision = DateValue.parse(idDocE.getChildTextTrim("FchEmis", ns));
        // Without FchVenc, the due date equals the issue date.
        fechaVencimiento = idDocE.getChild("FchVenc", ns) == null ? fechaEmision : DateValue.parse(idDocE.getChildTextTrim("FchVenc", ns));
        Element em = enc.getChild("Emisor", ns);
        // A missing Emisor or Receptor leaves that party as it was. A missing child inside either
        // one sets its field to null.
        if (em != null) {
            emisor.rut = em.getChildTextTrim("RUTEmisor", ns);
            emisor.nombre = em.getChildTextTrim("RznSoc", ns);
            emisor.giro = em.getChildTextTrim("GiroEmis", ns);
            emisor.direccion = em.getChildTextTrim("DirOrigen", ns);
            emisor.comuna = em.getChildTextTrim("CmnaOrigen", ns);
        }
        Element rec = enc.getChild("Receptor", ns);
        if (rec != null) {
            receptor.rut = rec.getChildTextTrim("RUTRecep", ns);
            receptor.nombre = rec.getChildTextTrim("RznSocRecep", ns);
            receptor.giro = rec.getChildTextTrim("GiroRecep", ns);
            receptor.direccion = rec.getChildTextTrim("DirRecep", ns);
            receptor.comuna = rec.getChildTextTrim("CmnaRecep", ns);
        }
        Element tot = enc.getChild("Totales", ns);
        // tasas maps each ImptoReten TipoImp code to its TasaImp. It is filled before the lines
        // are read, so each CodImpAdic of a line can get its rate.
        Map<String, BigDecimal> tasas = new HashMap<>();
        if (tot != null) {
            // Absent amounts become zero through decimal, not null, so calcularTotales and xmlDte
            // can use them directly. An absent TasaIVA also becomes 0.
            totales.neto = decimal(tot.getChildTextTrim("MntNeto", ns));
            totales.exento = decimal(tot.getChildTextTrim("MntExe", ns));
            totales.porcIva = decimal(tot.getChildTextTrim("TasaIVA", ns));
            totales.iva = decimal(tot.getChildTextTrim("IVA", ns));
            totales.monto = decimal(tot.getChildTextTrim("MntTotal", ns));
            // impAdic is the sum of every ImptoReten's MontoImp: two taxes of 100 and 50 give 150.
            totales.impAdic = BigDecimal.ZERO;
            for (Object o : tot.getChildren("ImptoReten", ns)) {
                Element imp = (Element) o;
                totales.impAdic = totales.impAdic.add(decimal(imp.getChildTextTrim("MontoImp", ns)));
                tasas.put(imp.getChildTextTrim("TipoImp", ns), decimal(imp.getChildTextTrim("TasaImp", ns)));
            }
        }
        // The existing lines are replaced, not merged.
        detalles = new Vector();
        for (Object o : documento.getChildren("Detalle", ns)) {
            Element d = (Element) o;
            DetalleDocumento det = new DetalleDocumento();
            // NroLinDet is required, since Integer.parseInt(null) throws a NumberFormatException.
            det.nItem = Integer.parseInt(d.getChildTextTrim("NroLinDet", ns));
            det.descripcion = d.getChildTextTrim("NmbItem", ns);
            det.cantidad = decimal(d.getChildTextTrim("QtyItem", ns));
            det.precio = decimal(d.getChildTextTrim("PrcItem", ns));
            // MontoItem is taken as read. A later calcularTotales calls recalcularBase on every
            // line before summing, so it may replace this value.
            det.precioTotal = decimal(d.getChildTextTrim("MontoItem", ns));
            det.unidad = d.getChildTextTrim("UnmdItem", ns);
            if ("1".equals(d.getChildTextTrim("IndExe", ns))) {
                det.infoImpuestos.exento = 1;
            }
            // each additional tax of the line, by its code, at the rate the totals give that code
            for (Object c : d.getChildren("CodImpAdic", ns)) {
                ImpuestoDetalle imp = new ImpuestoDetalle();
                imp.codigoSII = ((Element) c).getTextTrim();
                // A code with no matching ImptoReten gets a null rate, which calcularTotales
                // treats as 0%. These taxes have no idImpuesto, so calcularTotales groups them by
                // codigoSII.
                imp.porcentaje = tasas.get(imp.codigoSII);
                det.infoImpuestos.impuestos.add(imp);
            }
            detalles.add(det);
        }
    }

    private static BigDecimal decimal(String s) {
        // Absent or empty text gives zero, and other non-numeric text throws a
        // NumberFormatException. The value keeps the scale it is written with: "19" stays scale 0.
        return s == null || s.length() == 0 ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public void loadFrom(Element documento) {
        load(documento);
    }

    public void loadFromXml(Element documento) {
        load(documento);
    }

    /** The name of a credit-note request state. */
    public static String nombreEstado(int estado) {
        // Any code other than 0, 1 or 2 gives an empty name.
        switch (estado) {
            case ESTADO_PENDIENTE: return "Pendiente";
            case ESTADO_APROBADA: return "Aprobada";
            case 2: return "Rechazada";
            default: return "";
        }
    }

    /** A new document's texts start empty, as the services that save it read them. */
    public TaxDocument() { normalizar(); }

    public void normalizar() {
        // Each listed String is trimmed, and a null becomes an empty string. Numeric, date, vector
        // and nested fields are left alone, and running the method twice changes nothing.
        altName = altName == null ? "" : altName.trim();
        atencion = atencion == null ? "" : atencion.trim();
        bancoPago = bancoPago == null ? "" : bancoPago.trim();
        bancoRef = bancoRef == null ? "" : bancoRef.trim();
        barco = barco == null ? "" : barco.trim();
        codigoTerminos = codigoTerminos == null ? "" : codigoTerminos.trim();
        codigoTerminosPago = codigoTerminosPago == null ? "" : codigoTerminosPago.trim();
        comentario = comentario == null ? "" : comentario.trim();
        condicionPago = condicionPago == null ? "" : condicionPago.trim();
        cotizacion = cotizacion == null ? "" : cotizacion.trim();
        createdBy = createdBy == null ? "" : createdBy.trim();
        cuentaCorriente = cuentaCorriente == null ? "" : cuentaCorriente.trim();
        cuentaPago = cuentaPago == null ? "" : cuentaPago.trim();
        cuentaRef = cuentaRef == null ? "" : cuentaRef.trim();
        descripcion = descripcion == null ? "" : descripcion.trim();
        descripcionTerminos = descripcionTerminos == null ? "" : descripcionTerminos.trim();
        descripcionTerminosPago = descripcionTerminosPago == null ? "" : descripcionTerminosPago.trim();
        descriptionMode = descriptionMode == null ? "" : descriptionMode.trim();
        despachoA = despachoA == null ? "" : despachoA.trim();
        digestDTE = digestDTE == null ? "" : digestDTE.trim();
        direccionDespacho = direccionDespacho == null ? "" : direccionDespacho.trim();
        dteRecibido = dteRecibido == null ? "" : dteRecibido.trim();
        facturas = facturas == null ? "" : facturas.trim();
        firmaDTE = firmaDTE == null ? "" : firmaDTE.trim();
        firmaTimbre = firmaTimbre == null ? "" : firmaTimbre.trim();
        glosa = glosa == null ? "" : glosa.trim();
        glosaAdicional = glosaAdicional == null ? "" : glosaAdicional.trim();
        guiaDespacho = guiaDespacho == null ? "" : guiaDespacho.trim();
        idUsuario = idUsuario == null ? "" : idUsuario.trim();
        // An absent creator stays null: the savers stamp the session user only "when absent".
        idUsuarioAgregador = idUsuarioAgregador == null ? null : idUsuarioAgregador.trim();
        internalId = internalId == null ? "" : internalId.trim();
        ledgerId = ledgerId == null ? "" : ledgerId.trim();
        medioPago = medioPago == null ? "" : medioPago.trim();
        nBillOfLoading = nBillOfLoading == null ? "" : nBillOfLoading.trim();
        nCartaCredito = nCartaCredito == null ? "" : nCartaCredito.trim();
        nDI = nDI == null ? "" : nDI.trim();
        nombreSolicitante = nombreSolicitante == null ? "" : nombreSolicitante.trim();
        notaInterna = notaInterna == null ? "" : notaInterna.trim();
        numeroReal = numeroReal == null ? "" : numeroReal.trim();
        numeroRef = numeroRef == null ? "" : numeroRef.trim();
        numeroTexto = numeroTexto == null ? "" : numeroTexto.trim();
        obs = obs == null ? "" : obs.trim();
        obsInterna = obsInterna == null ? "" : obsInterna.trim();
        obsRevisadorSolNC = obsRevisadorSolNC == null ? "" : obsRevisadorSolNC.trim();
        obsSolicitanteNC = obsSolicitanteNC == null ? "" : obsSolicitanteNC.trim();
        observacionInterna = observacionInterna == null ? "" : observacionInterna.trim();
        ordenCompra = ordenCompra == null ? "" : ordenCompra.trim();
        originDocument = originDocument == null ? "" : originDocument.trim();
        paCodigoTerminosPago = paCodigoTerminosPago == null ? "" : paCodigoTerminosPago.trim();
        paCondicionPago = paCondicionPago == null ? "" : paCondicionPago.trim();
        paDescripcionTerminosPago = paDescripcionTerminosPago == null ? "" : paDescripcionTerminosPago.trim();
        paMedioPago = paMedioPago == null ? "" : paMedioPago.trim();
        parametrosCalculo = parametrosCalculo == null ? "" : parametrosCalculo.trim();
        razonReferenciaMasiva = razonReferenciaMasiva == null ? "" : razonReferenciaMasiva.trim();
        receptionNote = receptionNote == null ? "" : receptionNote.trim();
        receptionStatus = receptionStatus == null ? "" : receptionStatus.trim();
        rutMandante = rutMandante == null ? "" : rutMandante.trim();
        rutSolicitante = rutSolicitante == null ? "" : rutSolicitante.trim();
        textoCorreccion = textoCorreccion == null ? "" : textoCorreccion.trim();
        textoFinal = textoFinal == null ? "" : textoFinal.trim();
        textoInicio = textoInicio == null ? "" : textoInicio.trim();
        tipoCuentaPago = tipoCuentaPago == null ? "" : tipoCuentaPago.trim();
        vendedorAux = vendedorAux == null ? "" : vendedorAux.trim();
    }

    /**
     * This alias and the seven below it only call normalizar; none of them recalculates totals or
     * stamps audit data.
     */
    public void normalize() {
        normalizar();
    }

    public void prepararDatos() {
        normalizar();
    }

    public void prepararGrabacion() {
        normalizar();
    }

    public void prepare() {
        normalizar();
    }

    public void prepareForSave() {
        normalizar();
    }

    public void prepareForUpdate() {
        normalizar();
    }

    public void prepareInsert() {
        normalizar();
    }

    public void prepareSave() {
        normalizar();
    }

    /**
     * Recalculates the whole totals, not only the taxes.
     */
    public void prepareTaxes() {
        calcularTotales();
    }

    /** One ProductRef per line with a product: its id, quantity and the line itself. */
    public Vector productRefs() {
        Vector v = new Vector();
        for (int i = 0; i < detalles.size(); i++) {
            DetalleDocumento det = (DetalleDocumento) detalles.get(i);
            // Lines without a product (idProducto 0) are left out, so the result can be shorter
            // than detalles. quantity may be null, and reference is the live line rather than a
            // copy.
            if (det.idProducto != 0) {
                ProductRef r = new ProductRef();
                r.productId = det.idProducto;
                r.quantity = det.cantidad;
                r.reference = det;
                v.add(r);
            }
        }
        return v;
    }

    /** Removes the line at this position and numbers the rest again from 1. */
    public void quitarDetalle(int indice) {
        // An index outside 0..size-1 throws an ArrayIndexOutOfBoundsException. Removing index 1 of
        // three lines leaves them numbered 1 and 2.
        detalles.remove(indice);
        for (int i = 0; i < detalles.size(); i++) {
            ((DetalleDocumento) detalles.get(i)).nItem = i + 1;
        }
    }

    /**
     * Alias of calcularTotales.
     */
    public void recalcular() {
        calcularTotales();
    }

    /**
     * Splits each line's totals over its cost-center assignments in proportion to their
     * quantities.
     */
    public void recalcularAsignaciones() {
        for (int i = 0; i < detalles.size(); i++) {
            DetalleDocumento det = (DetalleDocumento) detalles.get(i);
            // Lines with a null or zero quantity are skipped, which also avoids dividing by zero.
            // Their assignments keep their old values.
            if (det.cantidad == null || det.cantidad.signum() == 0) {
                continue;
            }
            for (int j = 0; j < det.asignacionesCC.size(); j++) {
                AsignacionCentroCosto ac = det.asignacionesCC.get(j);
                // The share is the assignment's quantity divided by the line's, at ten decimals: 3
                // of 4 units gives 0.75, so a line total of 1000 gives 750. A null assignment
                // quantity gives a zero share.
                BigDecimal parte = ac.cantidad == null ? BigDecimal.ZERO : ac.cantidad.divide(det.cantidad, 10, RoundingMode.HALF_UP);
                // Each part is rounded half up on its own, so the parts need not add up to the
                // line total. Three equal thirds of 100 give 33 each, 99 in all.
                ac.precioTotal = parte(det.precioTotal, parte).longValue();
                ac.precioTotalBruto = parte(det.precioTotalBruto, parte);
                ac.precioTotalNEX = parte(det.precioTotalNEX, parte);
                ac.precioTotalBrutoAjustado = parte(det.precioTotalBrutoAjustado, parte);
                ac.precioTotalNEXAjustado = parte(det.precioTotalNEXAjustado, parte);
            }
        }
    }

    private static BigDecimal parte(BigDecimal total, BigDecimal parte) {
        // A null total gives zero instead of failing.
        return total == null ? BigDecimal.ZERO : total.multiply(parte).setScale(0, RoundingMode.HALF_UP);
    }

    /**
     * This alias and the next two only call calcularTotales.
     */
    public void recalcularTotales() {
        calcularTotales();
    }

    public void recalculate() {
        calcularTotales();
    }

    public void recalculateTotals() {
        calcularTotales();
    }

    /**
     * Alias of cargarDetalles; only the line bases change, not the document totals.
     */
    public void refreshDetalles() {
        cargarDetalles();
    }

    /** Stamps the registration date and time from the server clock. */
    public void registrarAuditoria() {
        // Date and time come from one Timestamp, so they describe the same instant. A second call
        // overwrites both.
        Timestamp ts = new Timestamp();
        fechaRegistro = ts.getDate();
        horaRegistro = ts.getTime();
    }

    public void setDescuentosRecargos(Vector drs) {
        // Stores the given vector as is, null included; getDescuentosRecargos later replaces a
        // null with an empty vector.
        descuentosRecargos = drs;
    }

    public void setDescuentosRecargosDetalle(DetalleDocumento det, Vector<DescuentoRecargoDetalle> drs) {
        // Sets the vector on the given line, not on this document, and does not check that det is
        // in detalles.
        det.descuentosRecargos = drs;
    }

    /** Marks the document as being processed by the server. */
    public void setEnServidor() {
        // Only ever sets the flag to true; nothing here clears it.
        enServidor = true;
    }

    /** Sets the document's branch. */
    public void setSucursal(int id) {
        idSucursal = id;
    }

    /** The dispatch guide with this document's number, type, parties, lines and totals. */
    public GuiaDespacho toGuia() {
        // The guide shares the detalles and referencias vectors with this document, so later
        // changes to either show in both. The receptor and totals fields are copied one by one,
        // and both fecha and fechaEmision get the issue date.
        GuiaDespacho g = new GuiaDespacho();
        g.numero = numero;
        g.tipo = tipo;
        g.fechaEmision = fechaEmision;
        g.fecha = fechaEmision;
        g.idDoc = idDoc;
        g.idCliente = idCliente;
        g.idProveedor = idProveedor;
        g.idSucursal = idSucursal;
        g.detalles = detalles;
        g.referencias = referencias;
        g.receptor.rut = receptor.rut;
        g.receptor.nombre = receptor.nombre;
        g.receptor.giro = receptor.giro;
        g.receptor.direccion = receptor.direccion;
        g.receptor.comuna = receptor.comuna;
        g.totales.neto = totales.neto;
        g.totales.exento = totales.exento;
        g.totales.iva = totales.iva;
        g.totales.impAdic = totales.impAdic;
        g.totales.monto = totales.monto;
        g.totales.porcIva = totales.porcIva;
        return g;
    }

    /** Readies the document for saving or printing, as GuiaDespacho.validate does: texts trimmed, none null. */
    public void validate() throws AppException {
        // It only normalizes the texts and never throws, despite the throws clause.
        normalizar();
    }
}
