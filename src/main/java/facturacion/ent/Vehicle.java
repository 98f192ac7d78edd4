/*
 * Serializable vehicle record tied to a client, a brand and a model.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.AppException;

public class Vehicle implements Serializable {

    public int anio;
    public String chasis;
    public int id;
    public int idCliente;
    public int idMarca;
    public int idModelo;
    public int kilometraje;
    public String motor;
    public String patente;

    public static String normalizePlate(String plate) {
        // Drops hyphens and spaces and upper-cases the rest: "ab-12 34" gives "AB1234", and null
        // gives an empty string.
        return plate == null ? "" : plate.replace("-", "").replace(" ", "").trim().toUpperCase();
    }

    public void validate() throws AppException {
    }
}
