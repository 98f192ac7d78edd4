/*
 * Checks the static helpers of Referencia that search, filter and remove entries in a raw Vector
 * of references, by document or by type code. The vector deliberately holds a Referencia built
 * with no document, and the helpers must pass over it.
 */
package facturacion.ent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;

public class ReferenciaTest {

    private static DocumentRef ref(int tipo, long numero) {
        DocumentRef r = new DocumentRef();
        r.tipo = tipo;
        r.numero = numero;
        return r;
    }

    @Test
    public void findsAndRemovesReferencesByDocumentAndType() {
        Vector refs = new Vector();
        refs.add(new Referencia(ref(33, 10)));
        refs.add(new Referencia(ref(52, 7)));
        // The empty Referencia must neither break the searches nor be removed by type.
        refs.add(new Referencia());

        assertTrue(Referencia.exists(refs, ref(33, 10)));
        assertFalse(Referencia.contiene(refs, ref(33, 11)));
        // The type is given as text to existeTipo and contieneTipo, but as an int to
        // filtrarPorTipo and eliminarPorTipo.
        assertTrue(Referencia.existeTipo(refs, "52"));
        assertEquals(1, Referencia.filtrarPorTipo(refs, 52).size());

        Referencia.eliminarPorTipo(refs, 52);
        assertFalse(Referencia.contieneTipo(refs, "52"));
        // Only the type 52 entry is removed; the type 33 entry and the empty one remain.
        assertEquals(2, refs.size());
    }
}
