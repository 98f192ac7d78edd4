/*
 * Empty serializable type with no fields or methods of its own.
 */
package facturacion.ent;

import java.io.Serializable;

public class UserCategory implements Serializable {

}
