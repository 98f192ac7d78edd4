/*
 * Holds a named layout's settings as public fields, with the lineasDetalle vector starting empty
 * rather than null. validate checks only nombre and throws an AppException when it is missing.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;
import reutil.AppException;
import reutil.DateValue;

public class SpecialLayout implements Serializable {

    public int ajusteX;
    public int ajusteY;
    public int conLogo;
    public reutil.Timestamp fhRegistro;
    public int id;
    public String idUsuarioAgregador;
    public int inactiva;
    public int lineaAlPie;
    public Vector lineasDetalle = new Vector();
    public int logoALaDerecha;
    public String nombre;
    public String permisoGeneral;
    public int porteX;
    public int porteY;
    public String textoAlPie;
    public String tipoLetra;

    public void validate() throws AppException {
        // Because of trim(), a name made only of spaces fails the same way as a null or empty one.
        if (nombre == null || nombre.trim().length() == 0) {
            throw new AppException("Debe ingresar el nombre.");
        }
    }
}
