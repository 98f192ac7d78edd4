/*
 * Checks DocumentRef's list helpers. distinct removes later repeats of the same number and type in
 * place, and sort orders by type and then by number. fromReferences turns Referencia entries into
 * refs and passes DocumentRef entries through unchanged.
 */
package facturacion.ent;

import static org.junit.Assert.assertEquals;

import java.util.Vector;
import org.junit.Test;

public class DocumentRefTest {

    @Test
    public void distinctKeepsFirstOfEachTypeAndNumber() {
        Vector<DocumentRef> refs = new Vector<>();
        refs.add(new DocumentRef(10, 33));
        refs.add(new DocumentRef(10, 34));
        refs.add(new DocumentRef(7, 11, 33));
        // This entry repeats the first one's number 10 and type 33, so distinct drops it, leaving
        // the ref with idDoc 7 in third place.
        refs.add(new DocumentRef(10, 33));
        DocumentRef.distinct(refs);
        assertEquals(3, refs.size());
        assertEquals(7, refs.get(2).idDoc);
    }

    @Test
    public void sortOrdersByTypeThenNumber() {
        Vector<DocumentRef> refs = new Vector<>();
        refs.add(new DocumentRef(5, 61));
        refs.add(new DocumentRef(9, 33));
        refs.add(new DocumentRef(2, 33));
        DocumentRef.sort(refs);
        assertEquals(2, refs.get(0).numero);
        assertEquals(9, refs.get(1).numero);
        assertEquals(61, refs.get(2).tipo);
    }

    @Test
    public void referencesBecomeTheDocumentsTheyName() {
        Referencia r = new Referencia();
        // The folio has a leading space; the expected number 123 shows that fromReferences reads
        // past it.
        r.folio = " 123";
        r.tipoDoc = "33";
        Vector v = new Vector();
        v.add(r);
        v.add(new DocumentRef(7, 61));
        Vector docs = DocumentRef.fromReferences(v);
        assertEquals(123, ((DocumentRef) docs.get(0)).numero);
        assertEquals(33, ((DocumentRef) docs.get(0)).tipo);
        assertEquals(61, ((DocumentRef) docs.get(1)).tipo);
    }
}
