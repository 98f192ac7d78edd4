/*
 * Payment record holding its DetallePago details, the accounts it goes to or comes from, and an
 * optional instrument, plus static lookups between a form's index, its code and its display name.
 * Before saving, completarMontos fills in the amounts left out, validar checks date, form and
 * amount against the details, and prepare normalizes the texts and stamps the payment id on each
 * detail. Many methods are one-line aliases that forward to typeCode, typeName, findDetail,
 * getAccountIds or getAccountsTotal.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;
import reutil.AppException;
import reutil.DateValue;

public class Payment implements Serializable {
    /**
     * TARJETA_CREDITO, TARJETA_DEBITO, TRANSFERENCIA, OTRO and DEFERRED equal the index of their
     * code in CODES, so typeCode(TARJETA_CREDITO) gives TC.
     */
    public static final int ABARCA_OTROS = 2;
    public static final int BORRAR = 2;
    public static final int DEFERRED = 8;
    public static final int DESCONTAR = 1;
    public static final int DOC_PAGOS_COMPARTIDOS = 2;
    public static final int DOC_PAGOS_PROPIOS = 1;
    public static final int DOC_REFERENCIADO = 3;
    public static final int DOC_SIN_PAGOS = 0;
    public static final int EXPENSES_ONLY = 2;
    public static final int FACTORIZADOS = 1;
    public static final int MULTIPLE_DOCUMENTS = 2;
    public static final int NO_FACTORIZADOS = 2;
    public static final int OTRO = 7;
    public static final int PAGO_COMPARTIDO = 2;
    public static final int SIN_PAGOS = 0;
    public static final int STANDARD_ONLY = 1;
    public static final int TARJETA_CREDITO = 3;
    public static final int TARJETA_DEBITO = 4;
    public static final int TRANSFERENCIA = 5;
    /**
     * CODES and NAMES are parallel arrays: a code's position gives its display name.
     */
    private static final String[] CODES = {"EF", "CH", "VV", "TC", "TD", "TR", "DE", "OT", "DEF"};
    private static final String[] NAMES = {"Efectivo", "Cheque", "Vale Vista", "Tarjeta de Crédito", "Tarjeta de Débito", "Transferencia", "Descuento", "Otro", "Diferido"};

    public int borraMorosidadIndefinida;
    public String comentario;
    /** The accounts the payment goes to (PagoItem), for payments received. */
    public Vector cuentas = new Vector();
    /** The accounts the payment is drawn from (MedioPago), for payments made. */
    public Vector cuentasOrigen = new Vector();
    /**
     * Raw Vector of DetallePago; sumaDetalles, findDetail and prepare cast each element.
     */
    public Vector detalles = new Vector();
    public DateValue fecha;
    public DateValue fechaDestinamiento;
    public DateValue fechaRegistro;
    public reutil.SqlTime horaRegistro;
    public int id;
    public int idCliente;
    public int idDestino;
    public int idDocNC;
    public int idFactoring;
    public int idFactoringCambiador;
    public int idFactoringCheques;
    public int idGasto;
    public int idProveedor;
    public String idUsuarioAg;
    /** The cheque or bank document; null for the forms that have none (EF, DE, OT ...). */
    public PaymentInstrument instrumento;
    /**
     * Starts at zero rather than null; completarMontos treats zero as missing.
     */
    public BigDecimal monto = BigDecimal.ZERO;
    public int nComprobante;
    public int noAsignado;
    public String tipo;
    public int tipoMoneda;

    /**
     * An index outside 0 to 8 yields an empty string instead of throwing. Example: 3 gives TC.
     */
    public static String typeCode(int id) {
        return id >= 0 && id < CODES.length ? CODES[id] : "";
    }

    /**
     * Unknown codes come back unchanged, and a null code returns null. Example: TC gives Tarjeta
     * de Crédito, while XX gives XX.
     */
    public static String typeName(String code) {
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i].equals(code)) {
                return NAMES[i];
            }
        }
        return code;
    }

    public static String tipoPorId(int id) {
        return typeCode(id);
    }

    public static String getPaymentCode(int id) {
        return typeCode(id);
    }

    public static String etiqueta(String code) {
        return typeName(code);
    }

    public static String getPaymentName(String code) {
        return typeName(code);
    }

    public static String fromCode(String code) {
        return typeName(code);
    }

    public static String getTypeName(String code) {
        return typeName(code);
    }

    public static String nombreTipo(String code) {
        return typeName(code);
    }

    public String code(int id) {
        return typeCode(id);
    }

    public String description(String code) {
        return typeName(code);
    }

    /** Whether the payment may go to, or be drawn from, more than one account: cash and other forms. */
    public boolean admiteVariasCuentas() {
        // EF and DEF appear here and in usesDefaultAccount as well.
        return "EF".equals(tipo) || "DEF".equals(tipo) || "OT".equals(tipo);
    }

    public boolean allowsMultipleAccounts() {
        return admiteVariasCuentas();
    }

    /**
     * Fills in the amounts left out: a payment without amount takes the sum of its details, the
     * instrument takes the payment's amount, and a single account without amount takes what the
     * other accounts leave of it.
     */
    public void completarMontos() {
        // Zero counts as missing, so an explicit zero amount is also replaced by the sum of the
        // details.
        if (monto == null || monto.signum() == 0) {
            monto = sumaDetalles();
        }
        // The instrument's amount is overwritten even if it was already set.
        if (instrumento != null) {
            instrumento.monto = monto;
        }
        // Accounts are completed only after monto is final, so each remainder is taken from the
        // resolved amount.
        completarCuenta(cuentasOrigen);
        completarCuenta(cuentas);
    }

    /**
     * At most one account may lack an amount, and it receives monto minus the others. Example:
     * monto 100 with accounts 30 and null gives the null one 70. With two or more missing it
     * returns without writing anything, and with none missing nothing changes; the remainder goes
     * negative when the other amounts exceed monto.
     */
    private void completarCuenta(Vector cuentasPago) {
        BigDecimal resto = monto;
        Object sinMonto = null;
        for (int i = 0; i < cuentasPago.size(); i++) {
            BigDecimal m = montoCuenta(cuentasPago.get(i));
            if (m == null) {
                if (sinMonto != null) return;
                sinMonto = cuentasPago.get(i);
            } else {
                resto = resto.subtract(m);
            }
        }
        if (sinMonto instanceof MedioPago) ((MedioPago) sinMonto).monto = resto;
        if (sinMonto instanceof PagoItem) ((PagoItem) sinMonto).monto = resto;
    }

    /**
     * Elements must be MedioPago or PagoItem; any other type fails the PagoItem cast.
     */
    private static BigDecimal montoCuenta(Object o) {
        return o instanceof MedioPago ? ((MedioPago) o).monto : ((PagoItem) o).monto;
    }

    private static int idCuenta(Object o) {
        return o instanceof MedioPago ? ((MedioPago) o).idCuenta : ((PagoItem) o).idCuenta;
    }

    /**
     * Null detail amounts are skipped, and an empty list gives zero.
     */
    private BigDecimal sumaDetalles() {
        BigDecimal t = BigDecimal.ZERO;
        for (int i = 0; i < detalles.size(); i++) {
            BigDecimal m = ((DetallePago) detalles.get(i)).monto;
            if (m != null) t = t.add(m);
        }
        return t;
    }

    /** A payment that can go into a deposit: a cheque or vale vista with its document. */
    public boolean esValido() {
        // Both conditions must hold, so a CH payment without an instrument does not qualify.
        return instrumento != null && ("CH".equals(tipo) || "VV".equals(tipo));
    }

    /** The detail that pays the document idDoc, or null. */
    public DetallePago findDetail(int idDoc) {
        // Linear search; the first detail with this idDoc wins.
        for (int i = 0; i < detalles.size(); i++) {
            DetallePago d = (DetallePago) detalles.get(i);
            if (d.idDoc == idDoc) return d;
        }
        return null;
    }

    public DetallePago getDetalle(int idDoc) {
        return findDetail(idDoc);
    }

    /** The ids of the accounts the payment goes to or is drawn from, each once. */
    public Vector getAccountIds() {
        // Ids from cuentas come first, then new ones from cuentasOrigen; Integer equality drops
        // duplicates by value.
        Vector v = new Vector();
        for (int i = 0; i < cuentas.size(); i++) {
            Integer id = idCuenta(cuentas.get(i));
            if (!v.contains(id)) v.add(id);
        }
        for (int i = 0; i < cuentasOrigen.size(); i++) {
            Integer id = idCuenta(cuentasOrigen.get(i));
            if (!v.contains(id)) v.add(id);
        }
        return v;
    }

    public Vector idsCuentas() {
        return getAccountIds();
    }

    /** The sum of the amounts sent to or drawn from the accounts. */
    public BigDecimal getAccountsTotal() {
        BigDecimal t = BigDecimal.ZERO;
        for (int i = 0; i < cuentas.size(); i++) {
            BigDecimal m = montoCuenta(cuentas.get(i));
            if (m != null) t = t.add(m);
        }
        for (int i = 0; i < cuentasOrigen.size(); i++) {
            BigDecimal m = montoCuenta(cuentasOrigen.get(i));
            if (m != null) t = t.add(m);
        }
        return t;
    }

    public BigDecimal montoCuentas() {
        return getAccountsTotal();
    }

    /** The amount this payment applies to the document idDoc; zero when it pays none of it. */
    public BigDecimal montoDocumento(int idDoc) {
        DetallePago d = findDetail(idDoc);
        // A missing detail and a null amount both count as zero.
        return d == null || d.monto == null ? BigDecimal.ZERO : d.monto;
    }

    /** Texts trimmed and never null. */
    public void normalize() {
        comentario = comentario == null ? "" : comentario.trim();
        idUsuarioAg = idUsuarioAg == null ? "" : idUsuarioAg.trim();
        tipo = tipo == null ? "" : tipo.trim();
    }

    /** The texts normalized and each detail tied to this payment, once it has its id. */
    public void prepare() {
        normalize();
        // Runs after normalize and overwrites each detail's idPago with this payment's id.
        for (Object d : detalles) ((DetallePago) d).idPago = id;
    }

    /** A cash payment of this amount. */
    public void setAmount(BigDecimal amount) {
        // Also forces the form to EF, replacing any earlier tipo.
        monto = amount;
        tipo = "EF";
    }

    /** A payment by credit note: it discounts (DE) this amount from the debt. */
    public void setCreditAmount(BigDecimal amount) {
        monto = amount;
        tipo = "DE";
    }

    public void setCreditAmount(int amount) {
        setCreditAmount(BigDecimal.valueOf(amount));
    }

    /** Whether the payment goes to one account fixed by its form: the cash box, or the instrument's account. */
    public boolean usesDefaultAccount() {
        return "EF".equals(tipo) || "TR".equals(tipo) || "TC".equals(tipo) || "TD".equals(tipo) || "DEF".equals(tipo);
    }

    /** A payment needs a date, a form and an amount above zero, and its details may not exceed it. */
    public void validar() throws AppException {
        // The checks run in this order and the first failure is thrown, so a later problem is
        // reported only once the earlier ones are fixed.
        if (fecha == null) throw new AppException("Debe indicar la fecha del pago.");
        if (tipo == null || tipo.trim().length() == 0) throw new AppException("Debe indicar la forma de pago.");
        if (monto == null || monto.signum() <= 0) throw new AppException("El monto del pago debe ser mayor que cero.");
        // Details equal to monto pass. monto is not filled in here, so completarMontos must run
        // first when the amount is to come from the details; otherwise a zero amount fails the
        // previous check.
        if (sumaDetalles().compareTo(monto) > 0) throw new AppException("Los documentos pagados suman MÁS que el monto del pago.");
    }

    public void validate() throws AppException {
        validar();
    }
}
