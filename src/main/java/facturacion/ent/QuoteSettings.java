/*
 * Declares no members; an instance holds no settings or other data.
 */
package facturacion.ent;

import java.io.Serializable;

public class QuoteSettings implements Serializable {

}
