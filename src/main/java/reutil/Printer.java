/*
 * Public fields of one printer row, plus a validate check on the name.
 */
package reutil;

import java.io.Serializable;

/** A printer (table Impresora) with its codes for documents and for books. */
public class Printer implements Serializable
{
    public int id;
    public String nombre = "";
    public String descripcion = "";
    public String direccionUnica = "";
    public int modoMilimetrico;
    public CodImp codImp;
    public CodImp codImpLibros;
    public int ff;
    public String fuente = "";
    public int porteLetra;
    public int ajusteED;
    public int ajusteX;
    public int ajusteY;

    /**
     * Throws AppException when nombre is null or blank; for example "  " trims to length 0. No
     * other field is checked.
     */
    public void validate() throws AppException
    {
        if (nombre == null || nombre.trim().length() == 0)
            throw new AppException("Debe indicar el NOMBRE de la impresora.");
    }
}
