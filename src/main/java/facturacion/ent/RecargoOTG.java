package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import reutil.DateValue;

public class RecargoOTG implements Serializable {

    public DateValue horaDesde;
    public DateValue horaHasta;
    public int id;
    public BigDecimal porcRecargo;
    public int tipoDia;
}
