/*
 * Serializable person tied to a client by idCliente; sanitize trims nombre and rut, turning null
 * into empty, and then passes both through reutil.Util.escapeSql.
 */
package facturacion.ent;

import java.io.Serializable;

public class Retirador implements Serializable {

    public int id;
    public int idCliente;
    public String nombre;
    public String rut;

    public void sanitize() {
        nombre = reutil.Util.escapeSql(nombre == null ? "" : nombre.trim());
        rut = reutil.Util.escapeSql(rut == null ? "" : rut.trim());
    }
}
