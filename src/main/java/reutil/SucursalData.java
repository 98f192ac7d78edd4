/*
 * Extends BranchInfo with the branch's own fields, and normalize tidies the texts of both levels.
 */
package reutil;

import java.util.Objects;

/** A branch of the company itself (table Sucursal). */
public class SucursalData extends BranchInfo {

    private static final long serialVersionUID = 1L;

    public String codigo;
    public long codigoSII;
    public String email;
    public int idBodega;
    public int idBodegaDev;
    public int idListaUnica;
    public SqlTime horaConfFechaEmis;

    /** Replaces null texts by empty ones. */
    public void normalize() {
        // The inherited normalizar runs first, and then a null codigo or email is turned into "".
        normalizar();
        codigo = Objects.toString(codigo, "");
        email = Objects.toString(email, "");
    }
}
