/*
 * Carries one piece of text to print, with its x and y position and its format settings.
 */
package facturacion.ent;

import java.io.Serializable;

public class PrintText implements Serializable {

    public int align;
    public int bold;
    public int color;
    public int negrita;
    public int porte;
    public int size;
    public String text;
    public String texto;
    public int x;
    public int y;
}
