/*
 * Holds a customer's delivery place, with flags for dispatch, invoicing and ownership; validate
 * tidies its texts and requires a customer and an address.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;

public class DeliveryPlace implements Serializable {
    public int id;
    public int despachoAqui;
    public int idCliente;
    public int facturacionAqui;
    public int idComuna;
    public int propio;
    public int idTipo;
    public String nombre;
    public String direccion;
    public String comentario;

    public void validate() throws AppException {
        nombre = nombre == null ? "" : nombre.trim();
        direccion = direccion == null ? "" : direccion.trim();
        comentario = comentario == null ? "" : comentario.trim();
        // Texts are trimmed before the checks, so a blank address is rejected. The customer check
        // runs first, so its message is the one shown when both are missing.
        if (idCliente == 0) throw new AppException("Debe indicar el CLIENTE del lugar de entrega.");
        if (direccion.length() == 0) throw new AppException("Debe indicar la DIRECCIÓN del lugar de entrega.");
    }
}
