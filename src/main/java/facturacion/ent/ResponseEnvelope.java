package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;

public class ResponseEnvelope implements Serializable {

    public String contactEmail;
    public String contactName;
    public String contactPhone;
    public String destination;
    public Vector details;
    public Vector detalles;
    public String digest;
    public String emailContacto;
    public String emailDest;
    public int emailId;
    public DateValue fechaCarga;
    public DateValue fhFirma;
    public String firma;
    public String fonoContacto;
    public int id;
    public long idEmailRecibido;
    public int idExtRespuesta;
    public String nombreContacto;
    public String receivingRut;
    public String respondingRut;
    public long responseId;
    public String rutRecibe;
    public String rutResponde;
    public DateValue signedAt;

    public void assignDefaults() {
        contactEmail = contactEmail == null ? "" : contactEmail.trim();
        contactName = contactName == null ? "" : contactName.trim();
        contactPhone = contactPhone == null ? "" : contactPhone.trim();
        destination = destination == null ? "" : destination.trim();
        digest = digest == null ? "" : digest.trim();
        emailContacto = emailContacto == null ? "" : emailContacto.trim();
        emailDest = emailDest == null ? "" : emailDest.trim();
        firma = firma == null ? "" : firma.trim();
        fonoContacto = fonoContacto == null ? "" : fonoContacto.trim();
        nombreContacto = nombreContacto == null ? "" : nombreContacto.trim();
        receivingRut = receivingRut == null ? "" : receivingRut.trim();
        respondingRut = respondingRut == null ? "" : respondingRut.trim();
        rutRecibe = rutRecibe == null ? "" : rutRecibe.trim();
        rutResponde = rutResponde == null ? "" : rutResponde.trim();
    }

    public void assignDetails() { }

    public void prepare() {
        contactEmail = contactEmail == null ? "" : contactEmail.trim();
        contactName = contactName == null ? "" : contactName.trim();
        contactPhone = contactPhone == null ? "" : contactPhone.trim();
        destination = destination == null ? "" : destination.trim();
        digest = digest == null ? "" : digest.trim();
        emailContacto = emailContacto == null ? "" : emailContacto.trim();
        emailDest = emailDest == null ? "" : emailDest.trim();
        firma = firma == null ? "" : firma.trim();
        fonoContacto = fonoContacto == null ? "" : fonoContacto.trim();
        nombreContacto = nombreContacto == null ? "" : nombreContacto.trim();
        receivingRut = receivingRut == null ? "" : receivingRut.trim();
        respondingRut = respondingRut == null ? "" : respondingRut.trim();
        rutRecibe = rutRecibe == null ? "" : rutRecibe.trim();
        rutResponde = rutResponde == null ? "" : rutResponde.trim();
    }
}
