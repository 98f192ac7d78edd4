/*
 * Serializable class with no fields or methods; its instances are empty.
 */
package facturacion.ent;

import java.io.Serializable;

public class SupplierInfo implements Serializable {

}
