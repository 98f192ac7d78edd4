/*
 * Records commercial results for received documents and renders them as a Resultado XML element.
 * insertRespuestaDtes writes a RespuestaDTEs header and one DetalleRespDTE row per result, and
 * copies each result's state onto the matching DetalleEnvioRecibido row. buildResultadoXml reads
 * the same set and loads the received envelope behind each result. It writes a.id into both the ID
 * attribute and IdRespuesta, so it matches the stored rows only after the insert has assigned that
 * id.
 */
package facturacion.servidor;

import java.sql.SQLException;

import org.jdom.Element;

import facturacion.ent.AcceptanceSet;
import facturacion.ent.CommercialResult;
import facturacion.ent.EnvioRecepcionData;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Util;

public class RespuestaDteStore {
    static int insertRespuestaDtes(DbSession db, AcceptanceSet a) throws SQLException {
        // take an id that is free in both response tables
        a.id = DbHelper.nextId(db, "RespuestaDTEs");
        // The id is the larger of the two next values. For example, if RespuestaDTEs would next
        // give 15 and RespuestaEnvios 20, the id becomes 20; on a tie the first value stays.
        int x = DbHelper.nextId(db, "RespuestaEnvios");
        if (x > a.id) a.id = x;
        a.prepare();

        DbHelper.execute(db,
            "INSERT INTO RespuestaDTEs (id, rutResponde, rutRecibe, "+
            "nombreContacto, fonoContacto, emailContacto, firma, fhFirma) VALUES ("+
            a.id+", '"+sqlText(a.rutResponde)+"', '"+sqlText(a.rutRecibe)+"'"+
            ", '"+sqlText(a.nombreContacto)+"', '"+sqlText(a.fonoContacto)+"', '"+sqlText(a.emailContacto)+"'"+
            ", '"+sqlText(a.firma)+"', "+a.fhFirma.toSql()+")"
        );

        for (int i = 0; i < a.detalles.size(); i++) {
            CommercialResult c = (CommercialResult)a.detalles.get(i);
            DbHelper.execute(db,
                "INSERT INTO DetalleRespDTE (idRespuesta, idCasiDTE, nDoc, tipoDoc, "+
                "fechaDoc, rutEmisor, rutReceptor, monto, idEnvioRecibido, "+
                "codEstado, glosaEstado) VALUES ("+
                c.idRespuesta+", "+c.idCasiDTE+", "+c.nDoc+", "+c.tipoDoc+
                ", "+c.fechaDoc.toSql()+
                ", '"+sqlText(c.issuerRut)+"', '"+sqlText(c.receiverRut)+"'"+
                ", "+c.monto+", "+c.idEnvioRecibido+
                ", "+c.codEstado+", '"+sqlText(c.glosaEstado)+"')");

            // Each result overwrites the commercial state and gloss on the received document row
            // with the same idCasiDTE and sets emailComercialEnviado to 1; if no row has that
            // idCasiDTE, the update changes nothing.
            DbHelper.execute(db, "UPDATE DetalleEnvioRecibido SET "+
                "codEstadoComercial="+c.codEstado+
                ", glosaEstadoComercial='"+sqlText(c.glosaEstado)+"'"+
                ", emailComercialEnviado=1"+
                " WHERE idCasiDTE="+c.idCasiDTE
            );
        }

        return a.id;
    }

    static Element buildResultadoXml(DbSession db, AcceptanceSet a) throws SQLException {
        Element msg = new Element("Resultado");
        msg.setAttribute("ID", "R"+a.id);

        Element resp = new Element("Caratula");
        msg.addContent(resp);
        resp.setAttribute("version", "1.0");
        resp.addContent(new Element("RutResponde").setText(Util.formatRut(a.rutResponde)));
        resp.addContent(new Element("RutRecibe").setText(Util.formatRut(a.rutRecibe)));
        resp.addContent(new Element("IdRespuesta").setText(""+a.id));
        resp.addContent(new Element("NroDetalles").setText(""+a.detalles.size()));
        // Contact elements appear only for non-empty fields. Each is passed through Util.fitLength
        // with a limit of 40 (80 for e-mail) and then trimmed; a null field would throw
        // NullPointerException on length().
        if (a.nombreContacto.length() > 0)
            resp.addContent(new Element("NmbContacto").setText(Util.fitLength(a.nombreContacto, 40).trim()));
        if (a.fonoContacto.length() > 0)
            resp.addContent(new Element("FonoContacto").setText(Util.fitLength(a.fonoContacto, 40).trim()));
        if (a.emailContacto.length() > 0)
            resp.addContent(new Element("MailContacto").setText(Util.fitLength(a.emailContacto, 80).trim()));
        // A missing signing time is filled in on the set itself, so any later use of a sees the
        // same timestamp that the XML carries.
        if (a.fhFirma == null) a.fhFirma = new reutil.Timestamp();
        resp.addContent(new Element("TmstFirmaResp").setText(a.fhFirma.toXmlTimestamp()));

        for (int i = 0; i < a.detalles.size(); i++) {
            CommercialResult c = (CommercialResult)a.detalles.get(i);
            // This is one database lookup per result, and only the loaded record's id is used, as
            // CodEnvio.
            EnvioRecepcionData e = EmailReceiptProcessor.loadEnvioRecibido(db, c.idEnvioRecibido);
            Element rc = new Element("ResultadoDTE");
            msg.addContent(rc);
            rc.addContent(new Element("TipoDTE").setText(""+c.tipoDoc));
            rc.addContent(new Element("Folio").setText(""+c.nDoc));
            rc.addContent(new Element("FchEmis").setText(c.fechaDoc.toXmlDate()));
            rc.addContent(new Element("RUTEmisor").setText(Util.formatRut(c.issuerRut)));
            rc.addContent(new Element("RUTRecep").setText(Util.formatRut(c.receiverRut)));
            rc.addContent(new Element("MntTotal").setText(""+c.monto));
            rc.addContent(new Element("CodEnvio").setText(""+e.id));
            rc.addContent(new Element("EstadoDTE").setText(""+c.codEstado));
            rc.addContent(new Element("EstadoDTEGlosa").setText(""+c.glosaEstado));
        }

        return msg;
    }

    private static String sqlText(Object value) {
        return String.valueOf(value).replace("'", "''");
    }
}
