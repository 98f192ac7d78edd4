/*
 * Totals for one rate group, keyed by service type and period, with its money amounts held as
 * long. find scans a raw Vector of groups in order and returns the first whose tipoServicio and
 * periodo both match, or null when none does; tipo plays no part in the match.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;

public class RateGroup implements Serializable {

    public int cuenta;
    public long iva;
    public long montoNoRecargo;
    public long montoPeriodo;
    public long neto;
    public long noFacturado;
    public int periodo;
    public long saldo;
    public long saldoAnterior;
    public BigDecimal tasa;
    public int ticket;
    public int tipo;
    public int tipoServicio;
    public long vlrPagar;

    /**
     * Sets only the key fields, so every amount starts at zero and tasa stays null.
     */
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

    /**
     * The no-argument form leaves all keys and amounts at zero and tasa null.
     */
    public RateGroup() {
    }
}
