/*
 * Groups a section's title, numbers, format type and column flags with two vectors, detalles and
 * items, each starting empty. Most settings appear twice, under a Spanish and an English name
 * (titulo and title, for example). Nothing here keeps the two in step.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;

public class SubSeccionCot implements Serializable {

    public int conColCodigo;
    public int conColDescuento;
    public int conColNItem;
    public int conColUnidad;
    public Vector detalles = new Vector();
    public long docNumber;
    public int formatType;
    public Vector items = new Vector();
    public long nDoc;
    public int nSeccion;
    public int number;
    public int numero;
    public int precioXDimension;
    public int sectionNumber;
    public int tipoFormato;
    public String title;
    public String titulo;
    public int withCodeColumn;
    public int withDiscountColumn;
    public int withItemColumn;
    public int withSubstrateColumn;
}
