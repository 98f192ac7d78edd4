/*
 * Holds a contact with a client, its mode ids and fechaProxContacto. validate trims obs, then
 * requires idCliente before fecha.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;
import reutil.DateValue;

public class ContactoConCliente implements Serializable {
    public int id;
    public DateValue fecha;
    public String obs;
    public DateValue fechaProxContacto;
    public int idModoContacto;
    public int idModoProxContacto;
    public String idUsuarioAgregador;
    public int idVendedor;
    public int idCliente;

    public void validate() throws AppException {
        obs = obs == null ? "" : obs.trim();
        if (idCliente == 0) throw new AppException("Debe indicar el CLIENTE.");
        // fechaProxContacto, idVendedor and both mode ids are optional, and none of them is
        // checked.
        if (fecha == null) throw new AppException("Debe indicar la FECHA del contacto.");
    }
}
