/*
 * Gives another company access under a price list; validar requires both ids. The price list is
 * checked first, so with both missing the price-list message is the one shown.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;

public class AccesoRemoto implements Serializable {
    public int idOtraEmpresa;
    public int idListaPrecios;

    public void validar() throws AppException {
        if (idListaPrecios == 0) throw new AppException("Debe indicar la lista de precios.");
        if (idOtraEmpresa == 0) throw new AppException("Debe indicar la empresa.");
    }
}
