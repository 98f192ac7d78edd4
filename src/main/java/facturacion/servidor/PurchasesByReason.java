/*
 * Builds a report of purchase amounts per purchase reason, using only purchase invoice headers,
 * optionally filtered by period and supplier. Each invoice joins its reason by id, so invoices
 * whose reason id matches no MotivoCompra row are left out. Amounts are summed per reason name,
 * and a grand total is added.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class PurchasesByReason {

    public static DataTable buildReasonPurchasesReport(DbSession session, int orderBy, int supplierId, DateRange rango,
            int montoType) throws Exception {
        DataTable tt = new DataTable("COMPRAS POR MOTIVO (no toma en cuenta N.Crédito/Débito)");
        // filters
        String where = "";
        if (rango != null) {
            where += "AND a.FechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' "
                    + "AND a.FechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "' ";
            tt.addCriterion("Período", "" + rango);
        }
        if (supplierId != -1) {
            where += "AND a.idProveedor=" + supplierId + " ";
            tt.addCriterion("Proveedor", ProveedorDao.queryNombre(session, supplierId));
        }

        // Net plus exempt, the sum of two header fields, is the default; GROSS_AMOUNT switches to
        // the invoice's total amount.
        String moneyField = "a.neto+a.exento";
        if (montoType == DocumentType.GROSS_AMOUNT) {
            moneyField = "a.monto";
        }
        String FROM_selComp = "SELECT B_NOMBRE, SUM (PLATA) AS Monto FROM "
                + "(SELECT b.nombre AS B_NOMBRE, (" + moneyField + ") AS PLATA "
                + "FROM FacturaC a, MotivoCompra b "
                + "WHERE a.idMotivoCompra=b.id "
                + where
                + ") ";
        FROM_selComp += "GROUP BY B_NOMBRE ";
        // Only 0 (by name) and 1 (by amount, largest first) add an ORDER BY; any other value
        // leaves the database order.
        if (orderBy == 0) {
            FROM_selComp += "ORDER BY B_NOMBRE";
        } else if (orderBy == 1) {
            FROM_selComp += "ORDER BY Monto DESC";
        }
        tt.load(session, FROM_selComp);
        tt.setAmountColumn(1);
        // The grand total is summed as a long, so the amount column is treated as whole numbers.
        long suma = tt.sumLong(1);
        if (montoType == DocumentType.NET_PLUS_EXEMPT) {
            tt.addLongTotal("Neto+Exento", suma);
            tt.setHeaders(new String[]{"Motivo de Compra", "Neto+Exento"});
        } else {
            tt.addLongTotal("Monto", suma);
            tt.setHeaders(new String[]{"Motivo de Compra", "Monto"});
        }
        tt.setNumericColumns(new int[]{1});
        return tt;
    }

}
