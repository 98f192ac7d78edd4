/*
 * Persists a received envelope response on three levels: a RespuestaEnviosRec header, a
 * DetalleRespEnviosRec row per envelope detail, and a SubDetalleRespEnviosRec row per document
 * within each detail. It returns the header id. Dates and optional ids go through SqlFormat, and
 * free text goes through sqlText, which doubles single quotes.
 */
package facturacion.servidor;

import facturacion.ent.DetalleRespEnviosData;
import facturacion.ent.DocumentStatus;
import facturacion.ent.ResponseEnvelope;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.SqlFormat;

public class RespuestaEnviosRecStore {
    static int insertRespuestaEnviosRec(DbSession db, ResponseEnvelope r) throws Exception {
        // Unlike RespuestaEnviosStore, the id comes only from this table's own sequence.
        r.id = DbHelper.nextId(db, "RespuestaEnviosRec");
        r.fechaCarga = new DateValue();
        r.assignDefaults();
        r.assignDetails();

        DbHelper.execute(db,
            "INSERT INTO RespuestaEnviosRec (id, rutResponde, rutRecibe, "+
            "nombreContacto, fonoContacto, emailContacto, firma, fhFirma, digest, "+
            "emailDest, fechaCarga, idEmailRecibido, idExtRespuesta) VALUES ("+
            r.id+", '"+sqlText(r.rutResponde)+"', '"+sqlText(r.rutRecibe)+"', '"+sqlText(r.nombreContacto)+"'"+
            ", '"+sqlText(r.fonoContacto)+"', '"+sqlText(r.emailContacto)+"', '"+sqlText(r.firma)+"'"+
            ", "+r.fhFirma.toSql()+", '"+sqlText(r.digest)+"', '"+sqlText(r.destination)+"'"+
            ", "+r.fechaCarga.toSql()+
            ", "+SqlFormat.formatId(r.idEmailRecibido)+
            ", "+r.idExtRespuesta+")"
        );

        for (int i=0; i < r.details.size(); i++) {
            DetalleRespEnviosData e = (DetalleRespEnviosData)r.details.get(i);
            // Item numbers and parent keys are written as stored on each detail (e.nItem,
            // e.idRespuesta), not taken from the loop position or r.id, so they must already be
            // set when this runs.
            DbHelper.execute(db,
                "INSERT INTO DetalleRespEnviosRec ("+
                "idRespuesta, nItem, idExtEnvio, digestEnvio, rutEmisorEnvio, rutReceptorEnvio, "+
                "codEstado, glosaEstado, codExtEnvio, nomArchivoEnv, fhRecepEnv) VALUES ("+
                e.idRespuesta+", "+e.nItem+", '"+sqlText(e.envioDteId)+"', '"+sqlText(e.digestEnvio)+"'"+
                ",'"+sqlText(e.rutEmisorEnvio)+"'"+
                ", '"+sqlText(e.receiverRut)+"', "+e.state+", '"+sqlText(e.stateText)+"'"+
                ", "+e.envioCode+", '"+sqlText(e.nomArchivoEnv)+"', "+SqlFormat.formatDate(e.fhRecepEnv)+")"
            );

            for (int j=0; j < e.documentos.size(); j++) {
                DocumentStatus d = (DocumentStatus)e.documentos.get(j);
                // Sub-rows take their own idRespuesta, nItem and nSubItem from each
                // DocumentStatus; a detail with an empty documentos list gets no sub-rows.
                DbHelper.execute(db,
                    "INSERT INTO SubDetalleRespEnviosRec ("+
                    "idRespuesta, nItem, nSubItem, nDoc, tipoDoc, fechaDoc, rutEmisor, rutReceptor, "+
                    "monto, codEstado, glosaEstado, idDocV, idDocC) VALUES ("+
                    d.idRespuesta+", "+d.nItem+
                    ", "+d.nSubItem+", "+d.folio+", "+d.type+
                    ", "+SqlFormat.formatDate(d.issueDate)+", '"+sqlText(d.issuerRut)+"'"+
                    ", '"+sqlText(d.receiverRut)+"', "+d.totalAmount+
                    ", "+d.state+", '"+sqlText(d.stateText)+"'"+
                    ", "+SqlFormat.formatId(d.idDocV)+
                    ", "+SqlFormat.formatId(d.idDocC)+
                    ")"
                );
            }
        }

        return r.id;
    }

    private static String sqlText(Object value) {
        // A null value yields the text null, and each single quote becomes two.
        return String.valueOf(value).replace("'", "''");
    }
}
