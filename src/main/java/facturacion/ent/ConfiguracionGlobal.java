/*
 * Empty serializable class that declares nothing inside its body.
 */
package facturacion.ent;

import java.io.Serializable;

public class ConfiguracionGlobal implements Serializable {
}
