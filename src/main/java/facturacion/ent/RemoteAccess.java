/*
 * Serializable type with no fields or behaviour of its own.
 */
package facturacion.ent;

import java.io.Serializable;

public class RemoteAccess implements Serializable {

}
