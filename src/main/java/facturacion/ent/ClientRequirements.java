/*
 * Declares an empty serializable type whose instances hold nothing at all.
 */
package facturacion.ent;

import java.io.Serializable;

public class ClientRequirements implements Serializable {
}
