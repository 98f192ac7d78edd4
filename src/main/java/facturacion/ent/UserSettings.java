/*
 * Serializable type with an empty body: no fields, no methods.
 */
package facturacion.ent;

import java.io.Serializable;

public class UserSettings implements Serializable {

}
