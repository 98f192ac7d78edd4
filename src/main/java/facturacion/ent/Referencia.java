/*
 * Serializable reference line that links a document to another by type and folio, with static
 * helpers that search, filter and prune Vectors of such lines. The type and number of a
 * DocumentRef are compared as text, so tipoDoc and folio hold their decimal strings.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;

public class Referencia implements Serializable {

    public String codAdicOtro;
    public int codigo;
    public DateValue fechaDocRef;
    public String folio;
    public int nroLinea;
    public String razonRef;
    public int refGlobal;
    public String rutOtro;
    public String tipoDoc;

    public static boolean exists(Vector refs, DocumentRef ref) {
        for (int i = 0; i < refs.size(); i++) {
            Referencia r = (Referencia) refs.get(i);
            // A row matches only when both the type and the number, turned into strings, equal
            // tipoDoc and folio; a null tipoDoc or folio never matches.
            if (("" + ref.tipo).equals(r.tipoDoc) && ("" + ref.numero).equals(r.folio)) {
                return true;
            }
        }
        return false;
    }

    public static boolean contiene(Vector refs, DocumentRef ref) {
        return exists(refs, ref);
    }

    public static boolean existeTipo(Vector refs, String tipo) {
        for (int i = 0; i < refs.size(); i++) {
            // tipo must not be null, because equals is called on it.
            if (tipo.equals(((Referencia) refs.get(i)).tipoDoc)) {
                return true;
            }
        }
        return false;
    }

    public static boolean contieneTipo(Vector refs, String tipo) {
        return existeTipo(refs, tipo);
    }

    public static Vector filtrarPorTipo(Vector refs, int tipo) {
        // The result is a new Vector that holds the same Referencia objects, so changes made to
        // them also show in refs.
        Vector res = new Vector();
        for (int i = 0; i < refs.size(); i++) {
            if (("" + tipo).equals(((Referencia) refs.get(i)).tipoDoc)) {
                res.add(refs.get(i));
            }
        }
        return res;
    }

    public static void eliminarPorTipo(Vector refs, int tipo) {
        // Walking from the end lets remove(i) run without shifting the entries that are still to
        // be visited.
        for (int i = refs.size() - 1; i >= 0; i--) {
            if (("" + tipo).equals(((Referencia) refs.get(i)).tipoDoc)) {
                refs.remove(i);
            }
        }
    }

    public Referencia() {
    }

    /** A reference to the document ref: its type, number and date. */
    public Referencia(DocumentRef ref) {
        tipoDoc = "" + ref.tipo;
        folio = "" + ref.numero;
        fechaDocRef = ref.fecha;
    }

    /** The reference that document doc makes to ref. */
    public Referencia(DocumentRef doc, DocumentRef ref) {
        this(ref);
    }
}
