/*
 * Serializable class that has no members, so its instances carry no data.
 */
package facturacion.ent;

import java.io.Serializable;

public class SupplierTerms implements Serializable {

}
