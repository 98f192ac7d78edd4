/*
 * Holds a factoring operation, the contact data of both parties and its document lines, and keeps
 * the line keys and totals in step with the list. addDetalle and removeItem change detalles and
 * then renumber or sum, so montoDocs and cantDocs stay right only when lines go through them.
 * Lookups scan the list in order, and prepare turns null strings into empty ones.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;

public class FactoringOperation implements Serializable {
    private static final long serialVersionUID = 1L;

    public long anticipo;
    public int cantDocs;
    public String codigoInterno;
    public String contactoCed;
    public Vector<DetalleFactoring> detalles = new Vector<>();
    public String direccionCes;
    public String emailCed;
    public String emailCes;
    public DateValue fecha;
    public String fonoCed;
    public long gastos;
    public int id;
    public int idProveedor;
    public long montoACobrar;
    public long montoCobrado;
    public long montoDocs;
    public int nOperacion;
    public String obs;
    public int pagoListo;

    /** Adds the document as the next line and brings the count and amount up to date. */
    public void addDetalle(DetalleFactoring d) {
        // nDoc takes the operation id as it is now; if id is assigned afterwards, numberDetails
        // must run again to refresh every line.
        d.nDoc = id;
        // The position is read before adding, so the first line gets 1.
        d.nItem = detalles.size() + 1;
        detalles.add(d);
        sumar();
    }

    /** Removes line nItem (1-based), numbers the rest again and brings the totals up to date. */
    public void removeItem(int nItem) {
        // nItem is 1-based, so removeItem(1) drops index 0, and a value outside 1..size throws
        // ArrayIndexOutOfBoundsException.
        detalles.remove(nItem - 1);
        numberDetails();
        sumar();
    }

    private void sumar() {
        montoDocs = 0;
        // Rebuilt from zero on each call: lines of 100 and 250 give montoDocs 350 and cantDocs 2,
        // while anticipo, gastos and the collected amounts are left alone.
        for (int i = 0; i < detalles.size(); i++) montoDocs += detalles.get(i).monto;
        cantDocs = detalles.size();
    }

    /** The line of document idDoc, or null. */
    public DetalleFactoring getDetalle(int idDoc) {
        // The first match wins when a document appears on two lines.
        for (int i = 0; i < detalles.size(); i++)
            if (detalles.get(i).idDoc == idDoc) return detalles.get(i);
        return null;
    }

    public DetalleFactoring findDetail(int idDoc) {
        return getDetalle(idDoc);
    }

    /** The ids of the documents, one per line and in line order (repeats kept). */
    public Vector getDocumentIds() {
        Vector v = new Vector();
        for (int i = 0; i < detalles.size(); i++) v.add(detalles.get(i).idDoc);
        return v;
    }

    /** Each line gets the operation's id and its position, 1..n. */
    public void numberDetails() {
        // Must run after id changes or after a removal, so that keys stay 1..n without gaps.
        for (int i = 0; i < detalles.size(); i++) {
            detalles.get(i).nDoc = id;
            detalles.get(i).nItem = i + 1;
        }
    }

    public void prepare() {
        if (codigoInterno == null) codigoInterno = "";
        if (contactoCed == null) contactoCed = "";
        if (direccionCes == null) direccionCes = "";
        if (emailCed == null) emailCed = "";
        if (emailCes == null) emailCes = "";
        if (fonoCed == null) fonoCed = "";
        if (obs == null) obs = "";
    }
}
