/*
 * Serializable class with no members, so instances carry no data.
 */
package facturacion.ent;

import java.io.Serializable;

public class SupplierContact implements Serializable {

}
