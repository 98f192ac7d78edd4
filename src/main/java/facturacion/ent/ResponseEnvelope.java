/*
 * Serializable response that carries contact, signature and digest texts and a Vector of
 * DetalleRespEnviosData lines, each of which holds DocumentStatus entries. assignDefaults turns
 * null texts into trimmed empty strings, and assignDetails copies this response's id and the item
 * numbers down both levels. prepare runs only the text pass, so assignDetails must be called
 * separately once id is set.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;

public class ResponseEnvelope implements Serializable {

    public String destination;
    public Vector details = new Vector();
    public String digest;
    public String emailContacto;
    public DateValue fechaCarga;
    public reutil.Timestamp fhFirma;
    public String firma;
    public String fonoContacto;
    public int id;
    public long idEmailRecibido;
    public long idExtRespuesta;
    public String nombreContacto;
    public String rutRecibe;
    public String rutResponde;

    public void assignDefaults() {
        destination = destination == null ? "" : destination.trim();
        digest = digest == null ? "" : digest.trim();
        emailContacto = emailContacto == null ? "" : emailContacto.trim();
        firma = firma == null ? "" : firma.trim();
        fonoContacto = fonoContacto == null ? "" : fonoContacto.trim();
        nombreContacto = nombreContacto == null ? "" : nombreContacto.trim();
        rutRecibe = rutRecibe == null ? "" : rutRecibe.trim();
        rutResponde = rutResponde == null ? "" : rutResponde.trim();
    }

    /**
     * Ties each envio line to this response, numbered 1..n, and each of its documents to its
     * line, numbered 1..n within it.
     */
    public void assignDetails() {
        // With two lines whose second has three documents, the second line gets nItem 2, and its
        // documents get nItem 2 with nSubItem 1, 2 and 3.
        for (int i = 0; i < details.size(); i++) {
            DetalleRespEnviosData envio = (DetalleRespEnviosData) details.get(i);
            envio.idRespuesta = id;
            envio.nItem = i + 1;
            for (int j = 0; j < envio.documentos.size(); j++) {
                DocumentStatus d = (DocumentStatus) envio.documentos.get(j);
                d.idRespuesta = id;
                d.nItem = envio.nItem;
                d.nSubItem = j + 1;
            }
        }
    }

    public void prepare() {
        assignDefaults();
    }
}
