/*
 * Serializable class declaring no fields or methods; instances hold no data.
 */
package facturacion.ent;

import java.io.Serializable;

public class SupplierData implements Serializable {

}
