/*
 * Describes a line from desdeX, desdeY to hastaX, hastaY with a colour and a thickness, as plain
 * data.
 */
package facturacion.ent;

import java.io.Serializable;

public class FixedLine implements Serializable {
    private static final long serialVersionUID = 1L;

    public int color;
    public int desdeX;
    public int desdeY;
    public int espesor;
    public int hastaX;
    public int hastaY;
}
