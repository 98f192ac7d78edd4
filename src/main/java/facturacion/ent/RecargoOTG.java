/*
 * Holds an id, a tipoDia code, a porcRecargo percentage, and a horaDesde to horaHasta time range.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import reutil.DateValue;

public class RecargoOTG implements Serializable {

    public reutil.SqlTime horaDesde;
    public reutil.SqlTime horaHasta;
    public int id;
    public BigDecimal porcRecargo;
    public int tipoDia;
}
