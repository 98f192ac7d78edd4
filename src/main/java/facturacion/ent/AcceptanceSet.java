/*
 * A set of commercial responses with CommercialResult details. prepare first fills null texts and
 * the signing time, then stamps every detail with this set's id. The id therefore has to be
 * assigned before prepare for the details to carry it.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;
import reutil.Timestamp;

public class AcceptanceSet implements Serializable {
    public String email;
    public int id;
    public String digest;
    public long responseId;
    public DateValue fechaCarga;
    public String rutResponde;
    public String rutRecibe;
    public String nombreContacto;
    public String fonoContacto;
    public String emailContacto;
    public String firma;
    public Timestamp fhFirma;
    public int idEmailRecibido;
    public Vector detalles = new Vector();

    /** Texts the insert writes are never null, and an unsigned set is signed now. */
    public void assignDefaults() {
        if (rutResponde == null) rutResponde = "";
        if (rutRecibe == null) rutRecibe = "";
        if (nombreContacto == null) nombreContacto = "";
        if (fonoContacto == null) fonoContacto = "";
        if (emailContacto == null) emailContacto = "";
        if (firma == null) firma = "";
        // Only an unset signing time is replaced; an existing fhFirma is kept.
        if (fhFirma == null) fhFirma = new Timestamp();
    }

    /** Each detail row is written under this set's id. */
    public void assignDetails() {
        // Each element of detalles must be a CommercialResult.
        for (int i = 0; i < detalles.size(); i++) {
            ((CommercialResult) detalles.get(i)).idRespuesta = id;
        }
    }

    public void prepare() {
        assignDefaults();
        assignDetails();
    }
}
