/*
 * A serializable class without any fields or methods.
 */
package facturacion.ent;

import java.io.Serializable;

public class BranchList implements Serializable {
}
