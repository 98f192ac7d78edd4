/*
 * Describes references to other documents: DocumentRef adds ids, date, amount and party data to
 * the inherited type and number, and its static helpers work on raw Vectors of references.
 * Constructors chain, and each sets a few fields while leaving the rest at their defaults (idDoc
 * 0, fecha null). The helpers sort and deduplicate in place, look up by idDoc, and filter into new
 * Vectors by type or by the types an invoice or note carries over; fromReferences first turns
 * Referencia entries into references. Many public names only forward to one of these, and every
 * helper except fromReferences casts each element to DocumentRef.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Vector;
import reutil.DateValue;

/** A related document; the listings that read it as a DocRelacionado get its type and number. */
public class DocumentRef extends DocRelacionado implements Serializable {
    public int idCliente;
    public int idDoc;
    public DateValue fecha;
    public int idProveedor;
    public BigDecimal monto;
    public int idMandante;
    public String rut = "";
    public String nombre;

    public DocumentRef() {
    }

    public DocumentRef(long numero, int tipo) {
        this.numero = numero;
        this.tipo = tipo;
    }

    public DocumentRef(long numero, int tipo, DateValue fecha) {
        this(numero, tipo);
        this.fecha = fecha;
    }

    /** A document of a client; idProveedor is the supplier's, or -1 for none. */
    public DocumentRef(long numero, int tipo, DateValue fecha, int idCliente, int idProveedor) {
        this(numero, tipo, fecha);
        this.idCliente = idCliente;
        this.idProveedor = idProveedor;
    }

    public DocumentRef(int idDoc, long numero, int tipo) {
        this(numero, tipo);
        this.idDoc = idDoc;
    }

    /** Sorts the references by document type, then number. */
    public static void sort(Vector refs) {
        // Sorts in place with the list's stable sort, so references with equal type and number
        // keep their order; for example, (52,10),(33,5),(33,2) becomes (33,2),(33,5),(52,10). Any
        // element that is not a DocumentRef throws ClassCastException.
        refs.sort(Comparator.comparingInt((DocumentRef r) -> r.tipo).thenComparingLong(r -> r.numero));
    }

    public static void ordenar(Vector refs) {
        sort(refs);
    }

    /**
     * removeDuplicates and unique both forward to distinct, so all three change the given Vector
     * in place.
     */
    public static void removeDuplicates(Vector refs) {
        distinct(refs);
    }

    /** Removes the references that repeat the type and number of an earlier one. */
    public static void distinct(Vector refs) {
        // Walks from the end, so removing index i never shifts the earlier entries that are still
        // to be compared, and the first occurrence of each type and number survives. For example,
        // with [A(33,5), B(52,1), C(33,5)], i=2 finds A and drops C, and i=1 finds nothing,
        // leaving [A, B]. The cost grows with the square of the size, and a list of 0 or 1 entries
        // is left alone.
        for (int i = refs.size() - 1; i > 0; i--) {
            DocumentRef r = (DocumentRef) refs.get(i);
            for (int j = 0; j < i; j++) {
                DocumentRef o = (DocumentRef) refs.get(j);
                if (o.tipo == r.tipo && o.numero == r.numero) {
                    refs.remove(i);
                    break;
                }
            }
        }
    }

    /** The reference of document idDoc in refs, or null. */
    public static DocumentRef buscarPorIdDoc(Vector refs, int idDoc) {
        // Returns the first match in list order. References built without an idDoc hold 0, so a
        // search for 0 matches any of them.
        for (int i = 0; i < refs.size(); i++) {
            DocumentRef r = (DocumentRef) refs.get(i);
            if (r.idDoc == idDoc) return r;
        }
        return null;
    }

    /** The references of document type tipo, in their order. */
    public static Vector filterByType(Vector refs, int tipo) {
        // Hides DocRelacionado.filterByType: called through DocumentRef, it casts each element to
        // DocumentRef, so a plain DocRelacionado in the list throws ClassCastException.
        Vector v = new Vector();
        for (int i = 0; i < refs.size(); i++) {
            DocumentRef r = (DocumentRef) refs.get(i);
            if (r.tipo == tipo) v.add(r);
        }
        return v;
    }

    public static Vector filterByTipo(Vector refs, int tipo) {
        return filterByType(refs, tipo);
    }

    /** The dispatch guides among refs: the documents that carry the dispatched lines. */
    public static Vector getDetailRefs(Vector refs) {
        // Uses the same test as filtrarFactura and DocRelacionado.getGuias: only GUIA_DESPACHO and
        // GUIA_DESPACHO_ELECTRONICA pass, so internal and reception guides are left out.
        Vector v = new Vector();
        for (int i = 0; i < refs.size(); i++) {
            DocumentRef r = (DocumentRef) refs.get(i);
            if (DocumentType.isGuia(r.tipo)) v.add(r);
        }
        return v;
    }

    /** True when refs holds a reference to document idDoc. */
    public static boolean contains(int idDoc, Vector refs) {
        // contains, containsDoc and containsRef all run this same search, so they match on idDoc
        // alone and never on type or number.
        return buscarPorIdDoc(refs, idDoc) != null;
    }

    public static boolean containsDoc(int idDoc, Vector refs) {
        return contains(idDoc, refs);
    }

    public static boolean containsRef(int idDoc, Vector refs) {
        return contains(idDoc, refs);
    }

    public static Vector unique(Vector refs) {
        // Deduplicates the caller's Vector itself and returns that same object, not a copy.
        distinct(refs);
        return refs;
    }

    /** The references an invoice carries over: its dispatch guides. */
    public static Vector filtrarFactura(Vector refs) {
        Vector v = new Vector();
        for (int i = 0; i < refs.size(); i++) {
            DocumentRef r = (DocumentRef) refs.get(i);
            if (DocumentType.isGuia(r.tipo)) v.add(r);
        }
        return v;
    }

    /** The references a credit note carries over: the invoices, receipts and debit notes it corrects. */
    public static Vector filtrarNotaCredito(Vector refs) {
        Vector v = new Vector();
        for (int i = 0; i < refs.size(); i++) {
            DocumentRef r = (DocumentRef) refs.get(i);
            // isFactura also covers purchase invoices and settlements, and isNotaDebito covers the
            // export debit note, so those pass as well; credit notes do not.
            if (DocumentType.isFactura(r.tipo) || DocumentType.isBoleta(r.tipo) || DocumentType.isNotaDebito(r.tipo)) v.add(r);
        }
        return v;
    }

    /** The references a debit note carries over: the invoices, receipts and credit notes it corrects. */
    public static Vector filtrarNotaDebito(Vector refs) {
        Vector v = new Vector();
        for (int i = 0; i < refs.size(); i++) {
            DocumentRef r = (DocumentRef) refs.get(i);
            // Mirrors filtrarNotaCredito, with credit notes (export ones included) in place of
            // debit notes.
            if (DocumentType.isFactura(r.tipo) || DocumentType.isBoleta(r.tipo) || DocumentType.isNotaCredito(r.tipo)) v.add(r);
        }
        return v;
    }

    /**
     * The documents a list names: its DocumentRef entries as they are, and each Referencia as the
     * document of its folio, type and date.
     */
    public static Vector fromReferences(Vector refs) {
        Vector out = new Vector();
        for (int i = 0; i < refs.size(); i++) {
            Object o = refs.get(i);
            if (o instanceof Referencia) {
                Referencia r = (Referencia) o;
                // folio and tipoDoc are trimmed and then parsed. A non-numeric value throws
                // NumberFormatException and ends the whole conversion with no partial result. The
                // new reference keeps idDoc, idCliente and the other ids at 0.
                DocumentRef d = new DocumentRef(Long.parseLong(r.folio.trim()), Integer.parseInt(r.tipoDoc.trim()));
                d.fecha = r.fechaDocRef;
                out.add(d);
            } else {
                // Any other entry, DocumentRef or not, is passed on as the same object, so the
                // output can share elements with the input.
                out.add(o);
            }
        }
        return out;
    }

    public static Vector listFrom(Vector refs) { return fromReferences(refs); }

    public static Vector refsOf(Vector refs) { return fromReferences(refs); }
}
