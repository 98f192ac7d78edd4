/*
 * Serializable class without fields or methods; its instances hold nothing.
 */
package facturacion.ent;

import java.io.Serializable;

public class SupplierBank implements Serializable {

}
