/*
 * A signed acknowledgment response with DetalleResp19983Data details. prepare fills null texts and
 * dates, then stamps each detail with this response's id, so the id must already be assigned.
 * initFecha always overwrites the date with today, whereas assignDefaults only fills a missing
 * one.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;
import reutil.Timestamp;

public class AcknowledgmentResponse implements Serializable {
    public String email;
    public int id;
    public String digest;
    public DateValue fecha;
    public Timestamp fhFirma;
    public String rutResponde;
    public String rutRecibe;
    public String nombreContacto;
    public String fonoContacto;
    public String emailContacto;
    public String firma;
    public Vector<DetalleResp19983Data> detalles = new Vector<>();
    public DateValue fechaCarga;
    public String emailDest;
    public long idEmailRecibido;
    public Timestamp timestamp;
    public String fechaTexto;

    /** Texts the insert writes are never null; a response without dates is dated now. */
    public void assignDefaults() {
        if (rutResponde == null) rutResponde = "";
        if (rutRecibe == null) rutRecibe = "";
        if (nombreContacto == null) nombreContacto = "";
        if (fonoContacto == null) fonoContacto = "";
        if (emailContacto == null) emailContacto = "";
        if (firma == null) firma = "";
        if (emailDest == null) emailDest = "";
        // Only a missing date is set; a loaded date is kept, unlike initFecha.
        if (fecha == null) fecha = new DateValue();
        if (fhFirma == null) fhFirma = new Timestamp();
    }

    /** Each detail row is written under this response's id. */
    public void assignDetails() {
        for (int i = 0; i < detalles.size(); i++) {
            // The typed Vector needs no cast here, unlike AcceptanceSet.
            detalles.get(i).idRespuesta = id;
        }
    }

    /** The response is dated today, and its details take its id. */
    public void initFecha() {
        // Also re-stamps the details, so a call after the id is known links them too.
        fecha = new DateValue();
        assignDetails();
    }

    public void prepare() {
        assignDefaults();
        assignDetails();
    }
}
