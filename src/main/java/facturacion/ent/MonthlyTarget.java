package facturacion.ent;

import java.io.Serializable;

public class MonthlyTarget implements Serializable {
    private static final long serialVersionUID = 1L;

    public int month;
    public long net;
    public int sellerId;
    public int year;

    public void validate() {

    }
}
