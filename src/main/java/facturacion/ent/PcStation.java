/*
 * Holds a station's id and IP address as plain strings, with no checks.
 */
package facturacion.ent;

import java.io.Serializable;

public class PcStation implements Serializable {

    public String id;
    public String ip;
}
