/*
 * Serializable holder of one header label: its text etiqueta, the field it shows, row nFila,
 * negrita, and x positions for label and content.
 */
package facturacion.ent;

import java.io.Serializable;

public class HeaderLabel implements Serializable {
    private static final long serialVersionUID = 1L;

    public String etiqueta;
    public int field;
    public int nFila;
    public int negrita;
    public int xContenido;
    public int xEtiqueta;
}
