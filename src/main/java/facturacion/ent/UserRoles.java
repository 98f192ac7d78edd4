/*
 * Empty serializable type, holding no state and no behaviour.
 */
package facturacion.ent;

import java.io.Serializable;

public class UserRoles implements Serializable {

}
