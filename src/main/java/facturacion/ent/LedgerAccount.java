/*
 * Serializable account record with a name, a number, corr, tipo, a bank account id idCuentaBanco
 * and the int fields esCategoria and inactiva.
 */
package facturacion.ent;

import java.io.Serializable;

public class LedgerAccount implements Serializable {
    private static final long serialVersionUID = 1L;

    public int corr;
    public int esCategoria;
    public int id;
    public int idCuentaBanco;
    public int inactiva;
    public String nombre;
    public int numero;
    public int tipo;

    /**
     * nombre is the only String field, so it is the only one filled.
     */
    public void validate() {
        if (nombre == null) nombre = "";
    }
}
