package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;
import reutil.AppException;
import reutil.DateValue;

public class Payment implements Serializable {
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
    private static final String[] CODES = {"EF", "CH", "VV", "TC", "TD", "TR", "DE", "OT", "DEF"};
    private static final String[] NAMES = {"Efectivo", "Cheque", "Vale Vista", "Tarjeta de Crédito", "Tarjeta de Débito", "Transferencia", "Descuento", "Otro", "Diferido"};

    public String amount;
    public int borraMorosidadIndefinida;
    public PaymentInstrument cheque = new PaymentInstrument();
    public int clienteId;
    public String comentario;
    public Vector cuentas;
    public Vector cuentasOrigen;
    public Vector details;
    public Vector detalles;
    public int documentId;
    public PaymentInstrument encabezado = new PaymentInstrument();
    public int factoringChequesId;
    public int factoringId;
    public DateValue fecha;
    public DateValue fechaDestinamiento;
    public DateValue fechaRegistro;
    public String formaPago;
    public String gastoId;
    public DateValue horaRegistro;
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
    public PaymentInstrument instrumento = new PaymentInstrument();
    public Vector medios;
    public Vector mediosPago;
    public BigDecimal monto;
    public int nComprobante;
    public int noAsignado;
    public Vector pagos;
    public int proveedorId;
    public int providerId;
    public String tipo;
    public int tipoMoneda;
    public BigDecimal total;

    public static String typeCode(int id) {
        return id >= 0 && id < CODES.length ? CODES[id] : "";
    }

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

    public boolean admiteVariasCuentas() { return false; }

    public boolean allowsMultipleAccounts() { return false; }

    public void completarMontos() { }

    public boolean esValido() { return false; }

    public DetallePago findDetail(int a0) { return null; }

    public Vector getAccountIds() { return null; }

    public BigDecimal getAccountsTotal() { return null; }

    public DetallePago getDetalle(int a0) { return null; }

    public Vector idsCuentas() { return null; }

    public BigDecimal montoCuentas() { return null; }

    public BigDecimal montoDocumento(int a0) { return null; }

    public void normalize() {
        amount = amount == null ? "" : amount.trim();
        comentario = comentario == null ? "" : comentario.trim();
        formaPago = formaPago == null ? "" : formaPago.trim();
        gastoId = gastoId == null ? "" : gastoId.trim();
        idUsuarioAg = idUsuarioAg == null ? "" : idUsuarioAg.trim();
        tipo = tipo == null ? "" : tipo.trim();
    }

    public void prepare() {
        amount = amount == null ? "" : amount.trim();
        comentario = comentario == null ? "" : comentario.trim();
        formaPago = formaPago == null ? "" : formaPago.trim();
        gastoId = gastoId == null ? "" : gastoId.trim();
        idUsuarioAg = idUsuarioAg == null ? "" : idUsuarioAg.trim();
        tipo = tipo == null ? "" : tipo.trim();
    }

    public void setAmount(BigDecimal a0) { }

    public void setCreditAmount(BigDecimal a0) { }

    public void setCreditAmount(int a0) { }

    public boolean usesDefaultAccount() { return false; }

    public void validar() throws AppException {
    }

    public void validate() throws AppException {
    }
}
