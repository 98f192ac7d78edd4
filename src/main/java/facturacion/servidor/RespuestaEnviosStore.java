/*
 * Records the reception outcome of received envelopes and renders it as a Resultado XML element.
 * insertRespuestaEnvios writes a RespuestaEnvios header, a DetalleRespEnvios row per envelope and
 * a SubDetalleRespEnvios row per document, and copies each linked document's state back onto its
 * DetalleEnvioRecibido row. buildResultadoXml walks the same details and loads each received
 * envelope for its file name, reception time and set id. It nests one RecepcionDTE per document
 * under that envelope's RecepcionEnvio. The ID attribute and IdRespuesta use r.id, which the
 * insert assigns.
 */
package facturacion.servidor;

import java.sql.SQLException;

import org.jdom.Element;

import facturacion.ent.DetalleRespEnviosData;
import facturacion.ent.DocumentStatus;
import facturacion.ent.EnvioRecepcionData;
import facturacion.ent.ResponseEnvelope;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.SqlFormat;
import reutil.Util;

public class RespuestaEnviosStore {
    static int insertRespuestaEnvios(DbSession db, ResponseEnvelope r) throws AppException, java.sql.SQLException {
        // take an id that is free in both response tables
        r.id = DbHelper.nextId(db, "RespuestaEnvios");
        // The header takes the larger of the two next values. With RespuestaEnvios at 8 and
        // RespuestaDTEs at 12, the header gets 12; RespuestaDteStore does the same in the opposite
        // order.
        int x = DbHelper.nextId(db, "RespuestaDTEs");
        if (x > r.id) r.id = x;
        // Defaults and details are assigned after the id is chosen, so both calls see the final
        // r.id.
        r.assignDefaults();
        r.assignDetails();

        DbHelper.execute(db,
            "INSERT INTO RespuestaEnvios (id, rutResponde, rutRecibe, "+
            "nombreContacto, fonoContacto, emailContacto, emailDest, firma, fhFirma) VALUES ("+
            r.id+", '"+sqlText(r.rutResponde)+"', '"+sqlText(r.rutRecibe)+"', '"+sqlText(r.nombreContacto)+"'"+
            ", '"+sqlText(r.fonoContacto)+"', '"+sqlText(r.emailContacto)+"', '"+sqlText(r.destination)+"'"+
            ", '"+sqlText(r.firma)+"'"+
            ", "+r.fhFirma+")"
        );

        for (int i=0; i < r.details.size(); i++) {
            DetalleRespEnviosData e = (DetalleRespEnviosData)r.details.get(i);
            // envioId is widened to long before SqlFormat.formatId, and the detail's own nItem and
            // idRespuesta are written as they stand.
            DbHelper.execute(db,
                "INSERT INTO DetalleRespEnvios ("+
                "idRespuesta, nItem, idEnvioRecibido, idExtEnvio, rutEmisorEnvio, rutReceptorEnvio, "+
                "codEstado, glosaEstado) VALUES ("+
                e.idRespuesta+", "+e.nItem+
                ", "+SqlFormat.formatId((long)e.envioId)+
                ", '"+sqlText(e.envioDteId)+"'"+
                ", '"+sqlText(e.rutEmisorEnvio)+"', '"+sqlText(e.receiverRut)+"'"+
                ", "+e.state+
                ", '"+sqlText(e.stateText)+"')");

            for (int j=0; j < e.documentos.size(); j++) {
                DocumentStatus d = (DocumentStatus)e.documentos.get(j);
                // Each document of each envelope becomes one sub-row; an envelope with no
                // documents writes only its detail row.
                DbHelper.execute(db,
                    "INSERT INTO SubDetalleRespEnvios ("+
                    "idRespuesta, nItem, nSubItem, nDoc, tipoDoc, fechaDoc, rutEmisor, rutReceptor, "+
                    "monto, codEstado, glosaEstado, idCasiDTE) VALUES ("+
                    d.idRespuesta+", "+d.nItem+
                    ", "+d.nSubItem+", "+d.folio+", "+d.type+
                    ", "+SqlFormat.formatDate(d.issueDate)+", '"+sqlText(d.issuerRut)+"'"+
                    ", '"+sqlText(d.receiverRut)+"', "+d.totalAmount+
                    ", "+d.state+", '"+sqlText(d.stateText)+"'"+
                    ", "+SqlFormat.formatId(d.idCasiDTE)+
                    ")"
                );

                // Documents without a positive idCasiDTE (zero or negative) are still stored in
                // the sub-row but leave DetalleEnvioRecibido untouched.
                if (d.idCasiDTE > 0) {
                    // Records the XML state and flags in emailXMLEnviado whether it goes to an e-mail address.
                    DbHelper.execute(db, "UPDATE DetalleEnvioRecibido SET "+
                        "codEstadoXML="+d.state+
                        ", glosaEstadoXML='"+sqlText(d.stateText)+"'"+
                        ", emailXMLEnviado="+(reutil.CodeValidator.isValidEmail(r.destination) ? 1 : 0)+
                        " WHERE idCasiDTE="+d.idCasiDTE);
                }
            }
        }

        return r.id;
    }

    static Element buildResultadoXml(DbSession db, ResponseEnvelope r) throws SQLException {
        Element msg = new Element("Resultado");
        msg.setAttribute("ID", "R"+r.id);

        Element resp = new Element("Caratula");
        msg.addContent(resp);
        resp.setAttribute("version", "1.0");
        resp.addContent(new Element("RutResponde").setText(Util.formatRut(r.rutResponde)));
        resp.addContent(new Element("RutRecibe").setText(Util.formatRut(r.rutRecibe)));
        resp.addContent(new Element("IdRespuesta").setText(""+r.id));
        resp.addContent(new Element("NroDetalles").setText(""+r.details.size()));
        // Optional contact elements are left out when the field is empty. Otherwise each is passed
        // through Util.fitLength with a limit of 40 (80 for e-mail) and trimmed; a null field
        // throws NullPointerException.
        if (r.nombreContacto.length() > 0)
            resp.addContent(new Element("NmbContacto").setText(Util.fitLength(r.nombreContacto, 40).trim()));
        if (r.fonoContacto.length() > 0)
            resp.addContent(new Element("FonoContacto").setText(Util.fitLength(r.fonoContacto, 40).trim()));
        if (r.emailContacto.length() > 0)
            resp.addContent(new Element("MailContacto").setText(Util.fitLength(r.emailContacto, 80).trim()));
        // A null signing time is replaced on r itself, so the XML and any later use of r share the
        // same value.
        if (r.fhFirma == null) r.fhFirma = new reutil.Timestamp();
        resp.addContent(new Element("TmstFirmaResp").setText(r.fhFirma.toXmlTimestamp()));

        for (int i = 0; i < r.details.size(); i++) {
            DetalleRespEnviosData c = (DetalleRespEnviosData)r.details.get(i);
            // Each detail costs one lookup of its received envelope. The identifying fields of
            // RecepcionEnvio come from that record, while the state and gloss come from the
            // detail.
            EnvioRecepcionData e = EmailReceiptProcessor.loadEnvioRecibido(db, c.envioId);
            Element re = new Element("RecepcionEnvio");
            msg.addContent(re);

            re.addContent(new Element("NmbEnvio").setText(e.nomArchivoOrig));
            re.addContent(new Element("FchRecep").setText(e.fechaRecepcion().toXmlTimestamp()));
            re.addContent(new Element("CodEnvio").setText(""+e.id));
            re.addContent(new Element("EnvioDTEID").setText(e.setId));
            re.addContent(new Element("RutEmisor").setText(Util.formatRut(e.issuerRut)));
            re.addContent(new Element("RutReceptor").setText(Util.formatRut(e.receiverRut)));
            re.addContent(new Element("EstadoRecepEnv").setText(""+c.state));
            re.addContent(new Element("RecepEnvGlosa").setText(""+c.stateText));

            for (int j = 0; j < c.documentos.size(); j++) {
                DocumentStatus d = (DocumentStatus)c.documentos.get(j);
                // Each element is filled before it is attached to re, and the order within re
                // still follows the documentos list.
                Element rc = new Element("RecepcionDTE");
                rc.addContent(new Element("TipoDTE").setText(""+d.type));
                rc.addContent(new Element("Folio").setText(""+d.folio));
                rc.addContent(new Element("FchEmis").setText(d.issueDate.toXmlDate()));
                rc.addContent(new Element("RUTEmisor").setText(Util.formatRut(d.issuerRut)));
                rc.addContent(new Element("RUTRecep").setText(Util.formatRut(d.receiverRut)));
                rc.addContent(new Element("MntTotal").setText(""+d.totalAmount));
                rc.addContent(new Element("EstadoRecepDTE").setText(""+d.state));
                rc.addContent(new Element("RecepDTEGlosa").setText(""+d.stateText));
                re.addContent(rc);
            }
        }

        return msg;
    }

    private static String sqlText(Object value) {
        // A null value turns into the text null, and each single quote is doubled.
        return String.valueOf(value).replace("'", "''");
    }
}
