/*
 * Serializable class with no fields or methods, so its instances carry no data.
 */
package facturacion.ent;

import java.io.Serializable;

public class StockLevel implements Serializable {

}
