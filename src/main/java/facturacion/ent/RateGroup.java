package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;

public class RateGroup implements Serializable {

    public BigDecimal cantidad;
    public int cuenta;
    public int docType;
    public BigDecimal exento;
    public int indicador;
    public BigDecimal iva;
    public BigDecimal montoAdicional;
    public BigDecimal montoImpuestoTres;
    public long montoIva;
    public BigDecimal montoNeto;
    public long montoNoRecargo;
    public int montoPeriodo;
    public BigDecimal montoRetencionAdicional;
    public BigDecimal neto;
    public int noFacturado;
    public int periodo;
    public long saldo;
    public int saldoAnterior;
    public BigDecimal tasa;
    public String tasaIva;
    public int ticket;
    public int tipo;
    public int tipoServicio;
    public BigDecimal total;
    public BigDecimal totalDocumento;
    public String vlrPagar;

    public RateGroup(int a0, int a1, int a2) { }

    public static RateGroup find(Vector a0, int a1, int a2) { return null; }

    public RateGroup() {
    }
}
