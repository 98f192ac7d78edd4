package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;

public class RateGroup implements Serializable {

    public int cuenta;
    public int indicador;
    public long iva;
    public BigDecimal montoAdicional;
    public BigDecimal montoImpuestoTres;
    public long montoNoRecargo;
    public int montoPeriodo;
    public BigDecimal montoRetencionAdicional;
    public long neto;
    public int noFacturado;
    public int periodo;
    public long saldo;
    public int saldoAnterior;
    public BigDecimal tasa;
    public int ticket;
    public int tipo;
    public int tipoServicio;
    public BigDecimal total;
    public BigDecimal totalDocumento;
    public String vlrPagar;

    public RateGroup(int tipo, int tipoServicio, int periodo) {
        this.tipo = tipo;
        this.tipoServicio = tipoServicio;
        this.periodo = periodo;
    }

    /** The group of this service type and period in the list, or null. */
    public static RateGroup find(Vector groups, int tipoServicio, int periodo) {
        for (int i = 0; i < groups.size(); i++) {
            RateGroup g = (RateGroup) groups.get(i);
            if (g.tipoServicio == tipoServicio && g.periodo == periodo) return g;
        }
        return null;
    }

    public RateGroup() {
    }
}
