package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import reutil.DataTable;

public class PaymentTotals implements Serializable {

    public void sum(boolean a0) { }

    public BigDecimal total() { return null; }

    public void writeDetailTo(DataTable a0, boolean a1) { }

    public void writeTo(DataTable a0, boolean a1, boolean a2) { }
}
