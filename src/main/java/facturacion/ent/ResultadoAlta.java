/*
 * Serializable result holding an id, an exchange email and an electronic-invoicing flag.
 */
package facturacion.ent;

import java.io.Serializable;

public class ResultadoAlta implements Serializable {

    public String emailIntercambioXML;
    public int esFacturElec;
    public int id;
}
