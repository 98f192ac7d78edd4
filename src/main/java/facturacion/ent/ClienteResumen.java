/*
 * Serializable summary of a client: id, credito, esFacturElec and emailIntercambioXML.
 */
package facturacion.ent;

import java.io.Serializable;

public class ClienteResumen implements Serializable {
    public int id;
    public int esFacturElec;
    public String emailIntercambioXML;
    public long credito;
}
