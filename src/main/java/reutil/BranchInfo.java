/*
 * Carries one branch row in public fields, with texts starting empty and ids and flags starting at
 * 0. normalizar turns null texts back into empty ones, and sanitize replaces each text with what
 * Util.escapeSql returns for it; neither touches the int fields. The three owner ids sit side by
 * side, so the same class serves every kind of owner the javadoc lists.
 */
package reutil;

import java.io.Serializable;
import java.util.Objects;

/**
 * A branch: of a client (SucursalCliente), of a supplier, of a mandante, or, through
 * SucursalData, of the company itself.
 */
public class BranchInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public int id;
    public int idCliente;
    public int idProveedor;
    public int idMandante;
    public String nombre = "";
    public String direccion = "";
    public int idComuna;
    public String direccionPostal = "";
    public int idComunaPostal;
    public String fono1 = "";
    public String fono2 = "";
    public String fax = "";
    public String celular = "";
    public String contacto = "";
    public String comentario = "";
    public int despachoAqui;
    public int facturacionAqui;
    public int compraAqui;
    /** 1 for the head office. */
    public int esCM;
    public int inactiva;

    /** Replaces null texts by empty ones. */
    public void normalizar() {
        // Objects.toString swaps only a null for the empty default; any other text, blanks
        // included, is kept as it is.
        nombre = Objects.toString(nombre, "");
        direccion = Objects.toString(direccion, "");
        direccionPostal = Objects.toString(direccionPostal, "");
        fono1 = Objects.toString(fono1, "");
        fono2 = Objects.toString(fono2, "");
        fax = Objects.toString(fax, "");
        celular = Objects.toString(celular, "");
        contacto = Objects.toString(contacto, "");
        comentario = Objects.toString(comentario, "");
    }

    /** Texts never null and with their quotes doubled, as Util.sanitize leaves them to paste between quotes. */
    public void sanitize() {
        // The nine text fields are replaced one by one in a fixed order; the ids, the flags and
        // esCM keep their values.
        nombre = Util.escapeSql(nombre);
        direccion = Util.escapeSql(direccion);
        direccionPostal = Util.escapeSql(direccionPostal);
        fono1 = Util.escapeSql(fono1);
        fono2 = Util.escapeSql(fono2);
        fax = Util.escapeSql(fax);
        celular = Util.escapeSql(celular);
        contacto = Util.escapeSql(contacto);
        comentario = Util.escapeSql(comentario);
    }
}
