/*
 * Serializable record linking a document kind and document id to a printer (idImpresora,
 * nombreImpresora), an idPatente, a date and several int options such as conCodigos and
 * soloGuiasEnDetalle.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.DateValue;

public class Item implements Serializable {
    private static final long serialVersionUID = 1L;

    public int conCodigos;
    public DateValue fecha;
    public int id;
    public int idDocumento;
    public int idImpresora;
    public int idPatente;
    public String nombreImpresora;
    public int sinImpresoras;
    public int soloGuiasEnDetalle;
    public int tipoDocumento;

    /**
     * Only nombreImpresora is filled; fecha may stay null.
     */
    public void validate() {
        if (nombreImpresora == null) nombreImpresora = "";
    }
}
