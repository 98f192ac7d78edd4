/*
 * Subclass of DetalleDocumento that adds only toDetalle, which returns copiar()'s result typed as
 * the parent class.
 */
package facturacion.ent;

/** A document line as the client program hands it in for pricing. */
public class LineaDocumento extends DetalleDocumento {
    private static final long serialVersionUID = 1L;

    /** A copy of the line as a plain document detail. */
    public DetalleDocumento toDetalle() {
        return copiar();
    }
}
