/*
 * Holds one printer code set in public fields: numeric settings for pitch, columns, spacing, paper
 * sensor and letter size, and texts for the font, control codes and remarks.
 */
package reutil;

import java.io.Serializable;
import java.util.Objects;

/** A printer code set (table CodImp): font, pitch, spacing and control codes. */
public class CodImp implements Serializable {

    private static final long serialVersionUID = 1L;

    public int id;
    public String nombre;
    public int pitch;
    public int cols;
    public int interlineadoLineas;
    public int interlineadoPulgadas;
    public int sensorPapel;
    public String fuente;
    public int porteLetra;
    public String codigosIni;
    public String ce;
    public String codigosCE;
    public String obs;

    /** Replaces null texts by empty ones. */
    public void validate() {
        // Throws nothing and checks nothing: only the six text fields change, and the int fields
        // keep their values.
        nombre = Objects.toString(nombre, "");
        fuente = Objects.toString(fuente, "");
        codigosIni = Objects.toString(codigosIni, "");
        ce = Objects.toString(ce, "");
        codigosCE = Objects.toString(codigosCE, "");
        obs = Objects.toString(obs, "");
    }
}
