/*
 * Links an equipment record to a client, brand, model and client branch by id, with its serial;
 * validate turns a null nSerie into an empty string.
 */
package facturacion.ent;

import java.io.Serializable;

public class Equipo implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public int idCliente;
    public int idMarca;
    public int idModelo;
    public int idSucursalCliente;
    public String nSerie;

    public void validate() {
        if (nSerie == null) nSerie = "";
    }
}
