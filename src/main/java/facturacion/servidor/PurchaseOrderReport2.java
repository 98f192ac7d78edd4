/*
 * Lists issued purchase orders with supplier, currency, amount, related documents, approval mark
 * and cost center, under optional filters. The filter fragment goes into both branches of a UNION
 * ALL, the second of which adds a placeholder row for each voided order. After loading, each
 * ordinary row has its currency formatted and its approval shown as ok, and its related documents
 * are looked up with one query per row. Then totals are taken, two helper columns are dropped and
 * headers are set.
 */
package facturacion.servidor;

import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Util;

public class PurchaseOrderReport2 {

    /**
     * An id of -1 or a null dateRange turns off that filter. onlyApproved keeps only approved orders,
     * and onlyPendingApproval only unapproved, non-voided ones. onlyWithoutRelatedDocs keeps orders with no related dispatch
     * guide or invoice. Unless showCostCenter is set, columns 9 and 10 are hidden.
     */
    public static DataTable buildReport(DbSession db, int orderBy, int supplierId,
                                            DateRange dateRange, int costCenterId,
                                            boolean onlyApproved, boolean onlyPendingApproval,
                                            boolean onlyWithoutRelatedDocs, boolean showCostCenter) throws Exception {

        DataTable dt = new DataTable("LISTADO DE ÓRDENES DE COMPRA EMITIDAS");
        String where = "";

        // Supplier, date and cost-center fragments begin with AND and end with a space so they
        // follow either branch's WHERE clause directly.
        if (supplierId != -1) {
            where += "AND a.IdProveedor=" + supplierId + " ";
            String supName = ProveedorDao.queryNombre(db, supplierId);
            dt.addSummary("Proveedor", supName);
        }

        if (dateRange != null) {
            where += "AND a.FechaEmision>='" + DateFormatter.format(dateRange.start) + "' ";
            where += "AND a.FechaEmision<='" + DateFormatter.format(dateRange.end) + "' ";
            dt.addSummary("Período Emisión", "" + dateRange);
        }

        if (costCenterId != -1) {
            where += "AND a.IdCentroCosto=" + costCenterId + " ";
            String costoName = CostCenterService.queryNameById(db, costCenterId);
            dt.addSummary("Centro de Costo", costoName);
        }

        if (onlyApproved) {   // aprobadas
            where += "AND a.aprobada=1 ";
            dt.addSummary("filtro", "sólo aprobadas");
        }

        // Because this fragment also requires anulada=0, the voided branch, which needs Anulada=1,
        // yields no rows under this filter.
        if (onlyPendingApproval) {   // no aprobadas
            where += "AND a.aprobada=0 AND a.anulada=0 ";
            dt.addSummary("filtro", "sólo por aprobar");
        }

        // Excludes any order whose number appears as nDoc in DocRelOC linked to a DTC row flagged
        // as dispatch guide or invoice.
        if (onlyWithoutRelatedDocs) {   // sin guia ni fact rel
            where += "AND a.numero NOT IN (SELECT a.nDoc FROM DocRelOC a, DTC b "
                   + "WHERE a.idDocRel=b.id AND (b.esGuiaDespacho=1 OR b.esFactura=1)) ";
            dt.addSummary("filtro", "sólo sin guía ni factura relacionada");
        }

        // UNION ALL para incluir nulas
        String sql = "SELECT a.idProveedor, a.FechaEmision, a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, "
                   + "b.Rut AS B_RUT, a.tipoMoneda, a.Monto, a.Exento+a.Neto, "
                   + "'', a.ObsFD, a.aprobada, 0, c.codigo, c.nombre FROM OrdenCompra a, Proveedor b, CentroCosto c "
                   + "WHERE a.IdProveedor=b.Id AND a.idCentroCosto=c.id AND a.numero>0 "
                   + where
                   + "UNION ALL "
                   + "SELECT a.idProveedor, a.FechaEmision, a.Numero AS A_NUMERO, '***  N U L A  ***' AS B_NOMBRE, "
                   + "'' AS B_RUT, 0, 0, 0, '', '', 0, 1, '', '' " // anulada = 1
                   + "FROM OrdenCompra a WHERE a.Anulada=1 "
                   + where;

        // orderBy 0 sorts by number and 1 by supplier name, RUT and number; other values add no
        // ORDER BY.
        if (orderBy == 0) {
            sql += "ORDER BY A_NUMERO ";
        } else if (orderBy == 1) {
            sql += "ORDER BY B_NOMBRE, B_RUT, A_NUMERO ";
        }

        dt.load(db, sql);
        dt.setRowKey(0, "idProveedor");

        // After setRowKey, cell indexes sit one below the SELECT positions: 1 is Numero, 4
        // tipoMoneda, 5 Monto, 6 Exento+Neto, 7 the empty related-docs slot, 9 aprobada and 10 the
        // void flag, which is 1 only in the voided branch.
        for (int i = 0; i < dt.rowCount(); i++) {
            int esNula = dt.getInt(i, 10);
            if (esNula == 1) {
                dt.setCell(i, 4, "");  // moneda
                dt.setCell(i, 5, "");  // monto
                dt.setCell(i, 6, "");  // neto
                dt.setCell(i, 9, "");  // aprobada
            } else {
                int tipoMoneda = (Integer) dt.getValue(i, 4);
                dt.setCell(i, 4, Util.formatMoney(tipoMoneda));

                // aprobada
                int aprobada = dt.getInt(i, 9);
                if (aprobada == 1) {
                    dt.setCell(i, 9, "ok");
                } else {
                    dt.setCell(i, 9, "");
                }

                // The order number feeds a query for its DocRelOC entries of the purchase-order
                // type, taken in IdDocRel order.
                long numero = dt.getLong(i, 1);

                // docs rel
                String sql2 = "SELECT IdDocRel FROM DocRelOC WHERE nDoc=" + numero + " AND "
                            + "TipoDoc=" + DocumentType.ordenCompra + " ORDER BY IdDocRel";
                DataTable dt2 = DbHelper.query(db, sql2);
                String drels = "";
                // Each related document adds its type abbreviation, its number and a comma-space;
                // the final two characters are cut, so entries for numbers 15 and 22 end up as two
                // abbreviation-number pairs joined by one comma-space with none trailing, and an
                // order with no entries keeps column 7 empty.
                for (int k = 0; k < dt2.rowCount(); k++) {
                    int idrel = dt2.getInt(k, 0);
                    DocumentRef dr = DteImporter.queryPurchaseDocument(db, idrel);
                    String abrv = DocumentType.abbreviation(dr.tipo);
                    drels += abrv + dr.numero + ", ";
                }
                if (drels.length() > 0) {
                    dt.setCell(i, 7, drels.substring(0, drels.length() - 2));
                }
            }
        }

        String[] headers = {"Fecha", "Número", "Proveedor", "RUT", " ",
                            "Monto", "Docs.rel.", "Obs. Fac. y Desp.", "Ap",
                            "Código CC", "Nombre CC"};
        // Totals are taken before the removals below, while column 6 still holds Exento+Neto.
        dt.addSummary("Cantidad de Órdenes", dt.rowCount());
        dt.addSumTotal("Total Neto+Exento", 4, 6);
        dt.addSumTotal("Total Montos", 4, 5);
        // The higher index goes first so that index 6 still names the same column; dropping the
        // void flag and Exento+Neto leaves eleven columns for the eleven headers.
        dt.removeColumn(10);
        dt.removeColumn(6);

        dt.setHeaders(headers);
        dt.setNumericColumns(new int[]{1, 5});

        dt.addLookup(2, "Proveedor.nombre", "idProveedor", true, true);
        // After the removals, columns 9 and 10 hold the cost-center code and name.
        if (showCostCenter == false) {
            dt.setColumnHidden(10, true);
            dt.setColumnHidden(9, true);
        }
        return dt;
    }

}
