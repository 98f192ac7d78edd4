/*
 * Serializable withholding record with codes, names and rates; validate requires both a name and a
 * description.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import reutil.AppException;

public class Retencion implements Serializable {

    public String codigo;
    public String codigoSII;
    public String descripcion;
    public int id;
    public String nombre;
    public BigDecimal porcentaje;
    public BigDecimal tasa;

    public void validate() throws AppException {
        // Text made only of spaces counts as missing, since it is trimmed before the length test;
        // the codes and rates are not checked.
        if (nombre == null || nombre.trim().length() == 0) {
            throw new AppException("Debe ingresar el nombre.");
        }
        if (descripcion == null || descripcion.trim().length() == 0) {
            throw new AppException("Debe ingresar la descripción.");
        }
    }
}
