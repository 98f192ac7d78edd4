/*
 * Holds a raw vector of logos. validar walks it in order and throws AppException at the first
 * entry that is not a FileChecksum or lacks nombre or huella. An empty vector passes.
 */
package facturacion.ent;

import reutil.AppException;
import reutil.FileChecksum;
import java.io.Serializable;
import java.util.Vector;

public class ConjuntoLogos implements Serializable {
    public Vector logos = new Vector();

    /** Each logo the client holds is named and fingerprinted. */
    public void validar() throws AppException {
        for (int i = 0; i < logos.size(); i++) {
            Object o = logos.get(i);
            if (!(o instanceof FileChecksum) || ((FileChecksum) o).nombre == null || ((FileChecksum) o).huella == null)
                throw new AppException("La lista de logos recibida no es válida.");
        }
    }
}
