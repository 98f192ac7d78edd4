/*
 * Lists the dispatch guides tied to one consumption voucher, showing document type name, issue
 * date and number; they are ordered by issue date when orden is 0 and left in database order
 * otherwise.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DbSession;

public class ConsumptionVoucherReport {
    public static reutil.DataTable buildVoucherGuides(DbSession session,
                                            int orden, int idValeConsumo) throws Exception {
        DataTable t = new DataTable("GUÍAS ASOCIADAS A VALE CONSUMO "+idValeConsumo);

        String select =
            "SELECT "+
            "a.Tipo, "+
            "a.FechaEmision AS A_FECHA, "+
            "a.Numero "+
            "FROM GuiaV a "+
            "WHERE a.NValeConsumo="+idValeConsumo+" ";

        if ((orden == 0))
            select += "ORDER BY A_FECHA ";
        t.load(session, select);
        // The numeric type is kept in a hidden column before column 0 is overwritten with its
        // display name.
        t.copyColumn(0, "Tipo");
        for (int i=0;i<t.rowCount();i++) {
            int Tipo = (Integer) t.getValue(i,0);
            t.setValue(i, 0, DocumentType.documentName(Tipo));
        }
        t.setHeaders(new String[]
                  {
                      "Doc.",
                      "Fecha",
                      "Número"
                  });
        return t;
    }
}
