/*
 * Saves a received acknowledgment response as a Respuesta19983Rec header with one
 * DetalleResp19983Rec row per detail, and returns the header id. The id comes from the table's own
 * sequence. It is set on the object, together with the load date, before assignDefaults and
 * assignDetails run.
 */
package facturacion.servidor;

import facturacion.ent.AcknowledgmentResponse;
import facturacion.ent.DetalleResp19983Data;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.SqlFormat;

public class RespuestaRecStore {
    static int insertRespuesta19983Rec(DbSession db, AcknowledgmentResponse r) throws Exception {
        r.id = DbHelper.nextId(db, "Respuesta19983Rec");
        r.fechaCarga = new DateValue();
        r.assignDefaults();
        r.assignDetails();

        DbHelper.execute(db,
            "INSERT INTO Respuesta19983Rec (id, fecha, rutResponde, rutRecibe, "+
            "nombreContacto, fonoContacto, emailContacto, firma, fhFirma, "+
            "fechaCarga, emailDest, idEmailRecibido) VALUES ("+
            r.id+", "+SqlFormat.formatDate(r.fecha)+", '"+sqlText(r.rutResponde)+"', '"+sqlText(r.rutRecibe)+"'"+
            ", '"+sqlText(r.nombreContacto)+"', '"+sqlText(r.fonoContacto)+"', '"+sqlText(r.emailContacto)+"'"+
            ", '"+sqlText(r.firma)+"', "+SqlFormat.formatDate(r.fhFirma)+
            ", "+r.fechaCarga.toSql()+", '"+sqlText(r.emailDest)+"'"+
            ", "+SqlFormat.formatId(r.idEmailRecibido)+
            ")"
        );

        for (int i = 0; i < r.detalles.size(); i++) {
            DetalleResp19983Data d = r.detalles.get(i);
            // nItem is the 1-based list position (the third detail gets 3), while the parent key
            // is each detail's own idRespuesta. The signature time goes through
            // SqlFormat.formatDate, like the header dates.
            DbHelper.execute(db,
                "INSERT INTO DetalleResp19983Rec (idRespuesta, nItem, idDocV, idDocC, "+
                "nDoc, tipoDoc, rutEmisor, rutReceptor, firma, fhFirma, recinto, rutFirmante) VALUES ("+
                d.idRespuesta+", "+(i+1)+
                ", "+SqlFormat.formatId(d.idDocV)+
                ", "+SqlFormat.formatId(d.idDocC)+
                ", "+d.nDoc+
                ", "+d.tipoDoc+
                ", '"+sqlText(d.rutEmisor)+"'"+
                ", '"+sqlText(d.receiverRut)+"'"+
                ", '"+sqlText(d.firma)+"'"+
                ", "+SqlFormat.formatDate(d.tmstFirma)+
                ", '"+sqlText(d.recinto)+"', '"+sqlText(d.signerRut)+"'"+
                ")"
            );
        }

        return r.id;
    }

    private static String sqlText(Object value) {
        // Returns the text null for null and doubles each single quote, so a quote inside a value
        // stays within the inlined SQL literal.
        return String.valueOf(value).replace("'", "''");
    }
}
