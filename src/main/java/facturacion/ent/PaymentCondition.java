/*
 * Holds a payment condition's settings as public fields and has one check to run before saving.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.AppException;

public class PaymentCondition implements Serializable {
    public static final int TIPO_GRATIS = 3;

    public int chequeContraEnt;
    public String descripcion;
    public int diasPlazo;
    public int id;
    public int idTerminosPago;
    public String medioPago;
    public int noNecesitaCredito;
    public int porDefectoBV;
    public int porDefectoC;
    public int porDefectoV;
    public int tipoPago;

    /**
     * Throws AppException when the description is null or only whitespace. No other field is
     * checked, so zero days or ids pass.
     */
    public void validate() throws AppException {
        if (descripcion == null || descripcion.trim().length() == 0) {
            throw new AppException("Debe ingresar la descripción.");
        }
    }
}
