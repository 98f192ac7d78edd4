/*
 * Serializable class with no fields or methods; it declares no serialVersionUID.
 */
package facturacion.ent;

import java.io.Serializable;

public class Patente implements Serializable {

}
