package facturacion.ent;

import java.util.Vector;

/** A transfer voucher (ValeTraspaso) as the stock recalculation reads it. */
public class TransferVoucher extends ValeTraspaso {

    /** The warehouses its lines move stock between, each once. */
    public Vector entries() {
        Vector v = new Vector();
        for (int i = 0; i < detalles.size(); i++) {
            DetalleVD d = (DetalleVD) detalles.get(i);
            if (!v.contains(d.idBodega)) v.add(d.idBodega);
            if (!v.contains(d.idBodegaDestinoTraspaso)) v.add(d.idBodegaDestinoTraspaso);
        }
        return v;
    }

    public Vector productIds() {
        return getProductIds();
    }
}
