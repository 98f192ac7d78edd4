/*
 * One tax entry on a document line, keyed by tipoDoc, nDoc and nItem, carrying the tax's id,
 * codigoSII, name, rate, kind and the montoXM3 and montoXM3Base amounts.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class ImpuestoDetalle implements Serializable {
    private static final long serialVersionUID = 1L;

    public String codigoSII;
    public int idImpuesto;
    public BigDecimal montoXM3;
    public BigDecimal montoXM3Base;
    public long nDoc;
    public int nItem;
    public String nombre;
    public BigDecimal porcentaje;
    public int tipo;
    public int tipoDoc;

    /**
     * Every field keeps its default, so the String and BigDecimal fields start null.
     */
    public ImpuestoDetalle() {
    }

    /** A line's entry for a tax of the document: the same tax, code, name, rate and kind. */
    public ImpuestoDetalle(DocTax imp) {
        // The line key (tipoDoc, nDoc, nItem) and both montoXM3 amounts are not taken from imp and
        // stay at their defaults until set separately.
        idImpuesto = imp.idImpuesto;
        codigoSII = imp.codigoSII;
        nombre = imp.nombre;
        porcentaje = imp.porcentaje;
        tipo = imp.tipo;
    }
}
