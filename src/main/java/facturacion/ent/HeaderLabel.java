package facturacion.ent;

import java.io.Serializable;

public class HeaderLabel implements Serializable {
    private static final long serialVersionUID = 1L;

    public int bold;
    public int codContenido;
    public String etiqueta;
    public int field;
    public int labelX;
    public int nFila;
    public int negrita;
    public int row;
    public String text;
    public int valueX;
    public int xContenido;
    public int xEtiqueta;
}
