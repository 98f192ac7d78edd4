/*
 * Serializable type that declares no fields or methods.
 */
package facturacion.ent;

import java.io.Serializable;

public class VoucherType implements Serializable {

}
