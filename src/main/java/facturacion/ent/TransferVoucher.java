package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;

public class TransferVoucher implements Serializable {

    public int idDoc;
    public int idDocV;

    public Vector entries() { return null; }

    public Vector productIds() { return null; }
}
