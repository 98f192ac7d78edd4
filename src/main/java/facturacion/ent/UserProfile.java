/*
 * Serializable marker type; it declares no fields and no methods.
 */
package facturacion.ent;

import java.io.Serializable;

public class UserProfile implements Serializable {

}
