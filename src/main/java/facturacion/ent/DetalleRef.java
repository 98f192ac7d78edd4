/*
 * Serializable pointer to item nItem of document numero of type tipo; documentRef drops the item
 * and keeps the number and type.
 */
package facturacion.ent;

import java.io.Serializable;

public class DetalleRef implements Serializable {
    public long numero;
    public int tipo;
    public int nItem;

    public DetalleRef() {
    }

    public DetalleRef(long numero, int tipo, int nItem) {
        this.numero = numero;
        this.tipo = tipo;
        this.nItem = nItem;
    }

    /** The document this line belongs to. */
    public DocumentRef documentRef() {
        // Builds a new DocumentRef on every call.
        return new DocumentRef(numero, tipo);
    }
}
