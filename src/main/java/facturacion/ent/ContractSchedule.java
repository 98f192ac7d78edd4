/*
 * Declares an empty serializable type that holds no state.
 */
package facturacion.ent;

import java.io.Serializable;

public class ContractSchedule implements Serializable {
}
