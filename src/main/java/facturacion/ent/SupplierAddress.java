/*
 * Serializable class with no fields or methods; instances carry no data.
 */
package facturacion.ent;

import java.io.Serializable;

public class SupplierAddress implements Serializable {

}
