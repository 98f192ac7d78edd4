/*
 * Lists payments received on a given day for sales documents issued on another day, leaving out
 * deposits and post-dated checks, with one row per payment and document pair. A shared filter is
 * appended to three SELECTs over invoices, receipts and debit notes joined with UNION ALL. Each
 * row is then rewritten: repeated payment data is blanked, and the document id is replaced by a
 * readable reference and its amount. The idFactoring column, used only for a prefix, is dropped
 * before totals and headers are set.
 */
package facturacion.servidor;

import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbSession;

/**
 * Impresion de otros pagos recibidos en el dia por documentos emitidos otro
 * dia (sin depositos ni cheques a fecha).
 */
public class OtherPaymentsReport {

    public static DataTable buildOtherPayments(DbSession dbSession, int criterioOrden,
            int sucursalId, DateValue fecha) throws Exception {
        DataTable res = new DataTable("OTROS PAGOS(no v.d.)");
        String dnv = "AND a.fecha='" + fecha.toSqlString() + "' "
                + "AND d.fechaEmision<>'" + fecha.toSqlString() + "' "
                + "AND a.tipo<>'DE' AND (a.tipo<>'CH' OR a.fechaCheque<='" + fecha.toSqlString() + "') ";
        if (sucursalId != -1) {
            dnv += "AND d.idSucursal=" + sucursalId + " ";
        }
        String sql = "SELECT a.Id AS A_ID, b.Nombre, a.Tipo, a.Numero, a.fechaCheque, a.Monto, "
                + "c.IdDoc AS C_IDDOC, 0, c.Monto, a.idFactoring "
                + "FROM Pago a, Cliente b, DetallePagoV c, FacturaV d "
                + "WHERE a.IdCliente=b.Id AND a.Id=c.IdPago AND c.idDoc=d.idDoc " + dnv
                + "UNION ALL "
                + "SELECT a.Id AS A_ID, b.Nombre, a.Tipo, a.Numero, a.fechaCheque, "
                + "a.Monto, c.IdDoc AS C_IDDOC, 0, c.Monto, a.idFactoring "
                + "FROM Pago a, Cliente b, DetallePagoV c, BoletaV d "
                + "WHERE a.IdCliente=b.Id AND a.Id=c.IdPago AND c.idDoc=d.idDoc " + dnv
                + "UNION ALL "
                + "SELECT a.Id AS A_ID, b.Nombre, a.Tipo, a.Numero, a.fechaCheque, "
                + "a.Monto, c.IdDoc AS C_IDDOC, 0, c.Monto, a.idFactoring "
                + "FROM Pago a, Cliente b, DetallePagoV c, NotaDV d "
                + "WHERE a.IdCliente=b.Id AND a.Id=c.IdPago AND c.idDoc=d.idDoc " + dnv;
        // The blanking below compares each row with the one before it, so it depends on rows of
        // one payment being adjacent, which this ORDER BY gives.
        if (criterioOrden == 0) {
            sql += "ORDER BY A_ID, C_IDDOC ";
        }
        res.load(dbSession, sql);
        res.nameColumn(0, "idPago");
        for (int i = 0; i < res.rowCount(); i++) {
            int idPago = res.getInt(i, 0);
            // un mismo pago repartido en varios documentos: solo la primera fila muestra los datos del pago
            if (i > 0 && idPago == res.getInteger(i - 1, "idPago")) {
                for (int j = 0; j <= 5; j++) {
                    res.setValue(i, j, "");
                }
            }
            // Column 6 still holds the document id here; it is resolved to the document's type,
            // number and amount before being overwritten.
            DocumentRef docRef = DteImporter.findDocument(dbSession, res.getInt(i, 6));
            // Surplus and advance entries get only a label, with no document amount.
            if (docRef.tipo == DocumentType.SOBRANTE) {
                res.setValue(i, 6, "Sobrante");
                res.setValue(i, 7, "");
            } else if (docRef.tipo == DocumentType.ADELANTO) {
                res.setValue(i, 6, "Adelanto");
                res.setValue(i, 7, "");
            } else {
                // A nonzero idFactoring adds the "[FTR] " prefix to the document reference.
                if (res.getInt(i, 9) != 0) {
                    res.setValue(i, 6, "[FTR] " + DocumentType.getName(docRef.tipo) + docRef.numero);
                } else {
                    res.setValue(i, 6, DocumentType.getName(docRef.tipo) + docRef.numero);
                }
                res.setValue(i, 7, docRef.monto);
            }
        }
        // Column 9 is needed only for the prefix, so it is removed after the loop; removing it
        // leaves column 8 where it was.
        res.removeColumn(9);
        // Column 8 is the amount applied to each document, so a payment spread across documents is
        // totaled by its parts.
        res.addTotal("Monto Total", res.sumColumn(8));
        res.setHeaders(new String[]{
            "ID", "Cliente", "Tipo", "N°Cheque", "Fecha Cheque", "Monto Pago", "Documento",
            "Monto doc", "Pagado"
        });
        res.setAmountColumns(new int[]{5, 7, 8});
        return res;
    }
}
