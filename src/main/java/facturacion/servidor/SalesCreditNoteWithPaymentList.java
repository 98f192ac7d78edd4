/*
 * Lists sales credit notes with a positive amount and, for each one, the payments that reference
 * it. Every loaded row triggers a lookup in Pago by the note's document id. Each payment found is
 * loaded to add up its amount and to list, by type name and number, the sales documents in its
 * detail lines. A hidden "saldo" column holds the note amount minus those payment amounts, and
 * only Monto is totalled.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Vector;

import reutil.Util;

/**
 * Notas de crédito de venta con pagos asignados
 */
public class SalesCreditNoteWithPaymentList {

    public static reutil.DataTable buildReport(
            reutil.DbSession con,
            int orden,
            int idCliente,
            int idVendedor,
            reutil.DateRange rangoEmision,
            boolean onlyNonCancelled) throws SQLException {
        reutil.DataTable dt = new reutil.DataTable("LISTADO DE NOTAS DE CRÉDITO DE VENTA, vista c/pago asignado");

        String cond = "";
        if (idCliente != -1) {
            cond += "AND a.IdCliente=" + idCliente + " ";
            dt.addParameter("Cliente", ClienteServicio.consultarNombre(con, idCliente));
        }
        if (rangoEmision != null) {
            cond += "AND a.FechaEmision>='" + reutil.DateFormatter.toSql(rangoEmision.start) + "' ";
            cond += "AND a.FechaEmision<='" + reutil.DateFormatter.toSql(rangoEmision.end) + "' ";
            dt.addParameter("Período Emisión", "" + rangoEmision);
        }
        if (idVendedor != -1) {
            cond += "AND a.IdVendedor=" + idVendedor + " ";
            dt.addParameter("Vendedor", EmpleadoDao.queryNombre(con, idVendedor));
        }

        if (onlyNonCancelled) {
            cond += "AND a.cancelada=0 ";
            dt.addParameter("Estado", "no aplicadas");
        }

        // The two empty literals reserve visible columns for the payment ids and the related
        // documents, which are filled per row below; cancelada is the last column.
        String sql = "SELECT a.idDoc, a.tipo AS A_TIPO, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO, b.Nombre AS A_NOMBRE, b.Rut AS B_RUT, a.Monto, '', '', a.cancelada FROM NotaCV a, Cliente b WHERE a.IdCliente=b.id AND a.monto>0 " + cond;

        if (orden == 0) {
            sql += "ORDER BY A_FECHAEMISION, A_TIPO, A_NUMERO ";
        } else if (orden == 1) {
            sql += "ORDER BY A_TIPO, A_NUMERO ";
        }
        dt.load(con, sql);

        // Tipo is copied before idDoc is moved out. After the move, the visible columns are 0
        // type, 1 date, 2 number, 3 name, 4 RUT, 5 Monto, 6 and 7 the placeholders, and 8
        // cancelada.
        dt.copyColumnToHidden(1, "tipo");
        dt.moveColumnToHidden(0, "idDoc");
        dt.addHiddenColumn("saldo", 0L);

        for (int i = 0; i < dt.rowCount(); i++) {
            dt.setValue(i, 0, facturacion.ent.DocumentType.nombreTipo(dt.getInt(i, 0)));
            // A cancelada of 1 shows "Sí"; any other value shows "No".
            if (dt.getInt(i, 8) == 1) {
                dt.setValue(i, 8, "Sí");
            } else {
                dt.setValue(i, 8, "No");
            }

            int idDocNc = dt.getHiddenValue(i, "idDoc");

            // Revisar si la NC tiene pagos asignados
            reutil.DataTable dtPagos = reutil.DbHelper.query(con, "SELECT Id FROM Pago WHERE IdDocNC=" + idDocNc);
            // With no payment, the whole amount remains as the balance.
            if (dtPagos.rowCount() == 0) {
                dt.setHiddenValue(i, "saldo", dt.getLong(i, 5));

            } else {
                // Each row issues its own payment query, and each payment and each detail line
                // then cost one more load.
                Vector idPagos = new Vector();
                for (int j = 0; j < dtPagos.rowCount(); j++) {
                    idPagos.add(dtPagos.getInt(j, 0));
                }
                dt.setValue(i, 6, Util.joinList(idPagos));

                String docsAsociados = "";
                BigDecimal total = BigDecimal.ZERO;
                for (int j = 0; j < idPagos.size(); j++) {
                    facturacion.ent.Payment pay = Payments.loadPayment(con, (Integer) idPagos.get(j));
                    total = total.add(pay.monto);
                    for (int k = 0; k < pay.detalles.size(); k++) {
                        // Detail lines that point at DOC_EXCLUIDO documents are loaded but left
                        // out of the text.
                        facturacion.ent.DocumentRef doc = DteImporter.loadSalesDocument(con, ((facturacion.ent.DetallePago) pay.detalles.get(k)).idDoc);
                        if (doc.tipo != facturacion.ent.DocumentType.DOC_EXCLUIDO) {
                            docsAsociados += facturacion.ent.DocumentType.nombreTipo(doc.tipo) + doc.numero + ", ";
                        }
                    }
                }
                // Strips the trailing ", "; when no document was listed, the text stays empty.
                if (docsAsociados.length() >= 3) {
                    docsAsociados = docsAsociados.substring(0, docsAsociados.length() - 2);
                }
                dt.setValue(i, 7, docsAsociados);
                // For example, a note of 10000 with payments of 6000 and 1500 leaves a saldo of
                // 2500.
                dt.setHiddenValue(i, "saldo", dt.getDecimal(i, 5).subtract(total));
            }
        }

        dt.addTotal("Total", dt.sumColumn(5));
        dt.setHeaders(new String[]{"Doc", "Fecha", "Número", "Cliente", "RUT", "Monto", "ID Pago(s)", "Documentos", "Aplicada?"});
        // Right-aligns the number, the amount and the payment id list.
        dt.setRightAlignedColumns(new int[]{2, 5, 6});
        return dt;
    }

}
