/*
 * Stores one acceptance set as an AcepDTERec header row plus one DetalleAcepDTERec row per entry
 * in its detail list, and returns the new header id. Text values are placed inside SQL string
 * literals after sqlText doubles their single quotes.
 */
package facturacion.servidor;

import facturacion.ent.AcceptanceSet;
import facturacion.ent.CommercialResult;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.SqlFormat;

public class AcepDteRecStore {
    static int insertAcepDteRec(DbSession db, AcceptanceSet a) throws Exception {
        // The id, load date, defaults and details are all set on the passed object before any SQL
        // runs, so the caller's set still carries them afterwards.
        a.id = DbHelper.nextId(db, "AcepDTERec");
        a.fechaCarga = new DateValue();
        a.assignDefaults();
        a.assignDetails();

        DbHelper.execute(db,
            "INSERT INTO AcepDTERec (id, rutResponde, rutRecibe, "+
            "nombreContacto, fonoContacto, emailContacto, firma, fhFirma, fechaCarga, idEmailRecibido) VALUES ("+
            a.id+", '"+sqlText(a.rutResponde)+"', '"+sqlText(a.rutRecibe)+"', '"+sqlText(a.nombreContacto)+"'"+
            ", '"+sqlText(a.fonoContacto)+"', '"+sqlText(a.emailContacto)+"', '"+sqlText(a.firma)+"'"+
            ", "+a.fhFirma.toSql()+","+a.fechaCarga.toSql()+","+a.idEmailRecibido+")");

        for (int i = 0; i < a.detalles.size(); i++) {
            CommercialResult c = (CommercialResult)a.detalles.get(i);
            // Item numbers are 1-based list positions (the first entry gets nItem 1), while the
            // parent key comes from each entry's own idRespuesta rather than from a.id.
            DbHelper.execute(db,
            "INSERT INTO DetalleAcepDTERec (idAcep, nItem, "+
            "idDocV, idDocC, nDoc, tipoDoc, fechaDoc, rutEmisor, rutReceptor, monto, "+
            "codEstado, glosaEstado) VALUES ("+
            c.idRespuesta+", "+(i+1)+
            ", "+SqlFormat.formatId(c.idDocV)+
            ", "+SqlFormat.formatId(c.idDocC)+
            ", "+c.nDoc+", "+c.tipoDoc+", "+c.fechaDoc.toSql()+
            ", '"+sqlText(c.issuerRut)+"', '"+sqlText(c.receiverRut)+"'"+
            ", "+c.monto+", "+c.codEstado+", '"+sqlText(c.glosaEstado)+"')");
        }

        return a.id;
    }

    private static String sqlText(Object value) {
        // A null value becomes the text null; O'Brien becomes O''Brien.
        return String.valueOf(value).replace("'", "''");
    }
}
