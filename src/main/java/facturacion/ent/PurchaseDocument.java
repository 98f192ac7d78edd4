package facturacion.ent;

import java.io.Serializable;

public class PurchaseDocument implements Serializable {

    public String numero;
    public int tipo;
}
