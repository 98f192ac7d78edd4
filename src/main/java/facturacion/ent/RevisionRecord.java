/*
 * Serializable voucher with origin and destination warehouses, dates, users and a Vector of
 * DetalleVD lines. Lines are added through addDetail or its aliases, numbered by prepareDetails
 * and copied into InventoryLine objects by toInventoryLines. normalize turns null user and note
 * texts into trimmed empty strings.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;
import reutil.AppException;
import reutil.DateValue;

public class RevisionRecord implements Serializable {

    public int automatic;
    public int automatica;
    public int bodegaDestino;
    public int bodegaOrigen;
    public DateValue date;
    public Vector details = new Vector();
    public long docNumber;
    public DateValue fecha;
    public DateValue fechaEmision;
    public DateValue fechaRevision;
    public int idBodegaDestino;
    public int idBodegaOrigen;
    public String idUsuario;
    public long numero;
    public String obs;
    public int revision;
    public int revisionNumber;
    public String userId;
    public String usuario;
    public int vigente;

    /**
     * addDetalle and add both forward here, so any change to how a line is added belongs in this
     * one method.
     */
    public void addDetail(DetalleVD d) {
        details.add(d);
    }

    public void addDetalle(DetalleVD d) {
        addDetail(d);
    }

    public void add(DetalleVD d) {
        addDetail(d);
    }

    public void normalize() {
        idUsuario = idUsuario == null ? "" : idUsuario.trim();
        obs = obs == null ? "" : obs.trim();
        userId = userId == null ? "" : userId.trim();
        usuario = usuario == null ? "" : usuario.trim();
    }

    public void prepare() {
        normalize();
    }

    /** Numbers the lines 1..n under the voucher's number. */
    public void prepareDetails() {
        for (int i = 0; i < details.size(); i++) {
            DetalleVD d = (DetalleVD) details.get(i);
            // Uses docNumber, not numero, as the line key; because a line's nItem is its position,
            // removing a line calls for numbering the lines again.
            d.nDoc = docNumber;
            d.nItem = i + 1;
        }
    }

    /** The lines as inventory-count lines: product, warehouse, quantity, serials and lots. */
    public Vector toInventoryLines() {
        Vector v = new Vector();
        for (int i = 0; i < details.size(); i++) {
            DetalleVD d = (DetalleVD) details.get(i);
            InventoryLine l = new InventoryLine();
            // Numbers each line from its position, as prepareDetails does, but leaves the
            // DetalleVD lines themselves untouched.
            l.nDoc = docNumber;
            l.nItem = i + 1;
            l.idProducto = d.idProducto;
            l.idBodega = d.idBodega;
            l.cantidad = d.cantidad;
            l.series = d.series;
            l.lotes = d.lotes;
            v.add(l);
        }
        return v;
    }

    public void validate() throws AppException {
    }
}
