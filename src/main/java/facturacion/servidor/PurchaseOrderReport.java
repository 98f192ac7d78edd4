/*
 * Builds the purchase-order listing with payment details. Filters become AND fragments shared by a
 * UNION ALL of orders joined to their supplier and annulled orders, and each active filter is
 * echoed as a header line. After loading, the document id is moved out of the visible columns so
 * it can be read by name. Each non-annulled row then gets its currency symbol, the related
 * documents found through the purchase-order relation table, and a text listing its payments, read
 * through one reused JDBC statement. Totals are registered before the helper columns are removed
 * and titles set.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.Statement;

import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

/**
 * Reporte de órdenes de compra filtradas (vista con info pagos).
 */
public class PurchaseOrderReport {

    /**
     * @param conn          conexión DB
     * @param ordenarPor    0:num, 1:prov
     * @param idProveedor   -1 todos
     * @param rango         intervalo de fechas de emisión, o null
     * @param idCC          -1 todos
     * @param soloConPagos  si true, filtra montoPagado>0
     * @param soloAprob     si true, filtra aprobadas
     * @param soloPorApr    si true, filtra pendientes de aprobación
     * @return DataTable con el reporte
     */
    public static DataTable build(
            DbSession conn,
            int ordenarPor,
            int idProveedor,
            DateRange rango,
            int idCC,
            boolean soloConPagos,
            boolean soloAprob,
            boolean soloPorApr) throws Exception {

        DataTable dt = new DataTable("LISTADO DE ÓRDENES DE COMPRA EMITIDAS, vista c/info pagos");
        // Every fragment begins with AND and ends with a space so it can follow the fixed WHERE
        // conditions of both union halves.
        String wh = "";

        if (idProveedor != -1) {
            wh += "AND a.IdProveedor=" + idProveedor + " ";
            dt.addInfo("Proveedor", ProveedorDao.queryNombre(conn, idProveedor));
        }
        if (rango != null) {
            wh += "AND a.FechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' ";
            wh += "AND a.FechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "' ";
            dt.addInfo("Período Emisión", "" + rango);
        }

        if (idCC != -1) {
            wh += "AND a.IdCentroCosto=" + idCC + " ";
            dt.addInfo("Centro de Costo", CostCenterService.queryNameById(conn, idCC));
        }
        if (soloConPagos) {
            wh += "AND a.montoPagado>0 ";
            dt.addInfo("Filtro", "sólo con pago");
        }
        if (soloAprob) {
            wh += "AND a.aprobada=1 ";
            dt.addInfo("filtro", "sólo aprobadas");
        }
        if (soloPorApr) {
            // Pending approval also requires the order not to be annulled. If soloAprob and
            // soloPorApr are both true, aprobada=1 and aprobada=0 are both required and no row
            // matches.
            wh += "AND a.aprobada=0 AND a.anulada=0 ";
            dt.addInfo("filtro", "sólo por aprobar");
        }

        // Each half has twelve columns, and the last is 1 only in the annulled half. That half has
        // no supplier join, so every fragment in wh uses alias a only.
        String sql = "SELECT a.idDoc, a.FechaEmision, a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, "
                + "b.Rut AS B_RUT, a.tipoMoneda, a.Monto, a.Exento+a.Neto, '', a.obsPago, "
                + "'', 0 "
                + "FROM OrdenCompra a, Proveedor b "
                + "WHERE a.IdProveedor=b.Id AND a.numero>0 " + wh
                + "UNION ALL "
                + "SELECT a.idDoc, a.FechaEmision, a.Numero AS A_NUMERO, "
                + "'***  N U L A  ***' AS B_NOMBRE, "
                + "'' AS B_RUT, 0, 0, 0, '', '', '', 1 "
                + "FROM OrdenCompra a WHERE a.Anulada=1 " + wh;

        // The ORDER BY sorts the combined union by its aliases; any other ordenarPor value adds
        // none.
        if (ordenarPor == 0) {
            sql += "ORDER BY A_NUMERO ";
        } else if (ordenarPor == 1) {
            sql += "ORDER BY B_NOMBRE, B_RUT, A_NUMERO ";
        }

        dt.load(conn, sql);
        // idDoc queda accesible por nombre; las demás columnas se desplazan
        dt.extractColumn(0, "idDoc");

        // One Statement serves every payment query. Under JDBC each executeQuery closes the
        // previous ResultSet, so the payments of each row are fully read before the next row
        // starts.
        Statement stmt = reutil.DbHelper.createStatement(conn);
        ResultSet rs2;

        // After extraction the layout is 0 date, 1 number, 2 supplier, 3 RUT, 4 currency, 5
        // amount, 6 net+exempt, 7 related docs, 8 payment note, 9 payments, 10 annulled flag.
        for (int i = 0; i < dt.getRowCount(); i++) {
            // Annulled rows get currency, amount and net+exempt blanked and skip both lookups.
            if (dt.getInt(i, 10) == 1) {
                dt.setValue(i, 4, "");
                dt.setValue(i, 5, "");
                dt.setValue(i, 6, "");
            } else {
                // The cast expects the currency code to be loaded as an Integer.
                dt.setValue(i, 4, Util.currencySymbol(((Integer) dt.getValue(i, 4)).intValue()));

                // Docs. rel.
                long nDoc = dt.getLong(i, 1);
                // Relations are keyed by the order number in column 1 together with the
                // purchase-order document type. Each related id is resolved to its type and
                // number, the list is joined as '<prefix>3, <prefix>8', and the trailing separator
                // is cut off.
                DataTable dtdr = reutil.DbHelper.query(conn,
                        "SELECT IdDocRel FROM DocRelOC "
                        + "WHERE nDoc=" + nDoc + " AND TipoDoc=" + DocumentType.PURCHASE_ORDER
                        + " ORDER BY IdDocRel");
                String s = "";
                for (int j = 0; j < dtdr.getRowCount(); j++) {
                    DocumentRef dr = DteImporter.queryPurchaseDocument(conn, dtdr.getInt(j, 0));
                    s += DocumentType.prefix(dr.tipo) + dr.numero + ", ";
                }
                if (s.length() > 0) {
                    dt.setValue(i, 7, s.substring(0, s.length() - 2));
                }

                // Pagos
                s = "";
                // Payments are matched by the internal document id kept aside by extractColumn,
                // not by the order number.
                int id = dt.getIntByName(i, "idDoc");
                rs2 = stmt.executeQuery("SELECT a.*, b.Tipo, b.Fecha FROM DetallePagoC a, PagoC b "
                        + "WHERE a.IdDoc=" + id + " AND a.IdPago=b.Id");
                int p = 0;
                while (rs2.next()) {
                    p++;
                    int idPago = rs2.getInt("IdPago");
                    long mtoPago = rs2.getLong("Monto");
                    String tipoPago = rs2.getString("Tipo");
                    String s2 = tipoPago + idPago + "($" + mtoPago + ","
                            + reutil.DateValue.read(rs2, "Fecha") + ")";
                    // From the second payment on, a space is prepended, so two payments read
                    // '<tipo>4($1000,<date>) <tipo>9($500,<date>)'.
                    if (p >= 2) {
                        s2 = " " + s2;
                    }
                    s += s2;
                }
                // This is written even when no payment exists, replacing the blank placeholder.
                dt.setValue(i, 9, s);
            }
        }
        stmt.close();

        dt.addInfoCount("Cantidad de Órdenes", dt.getRowCount());
        // Both totals pass currency column 4 and must be registered while net+exempt column 6
        // still exists. Column 10 is removed before 6 so that 10 still means the flag, leaving the
        // nine titled columns.
        dt.addTotal("Total Neto+Exento", 4, 6);
        dt.addTotal("Total Montos", 4, 5);
        dt.removeColumn(10);
        dt.removeColumn(6);
        dt.setColumnTitles(new String[]{"Fecha", "Número", "Proveedor", "RUT", " ", "Monto",
            "Docs.rel.", "Obs Pago", "Pago(s) aún no asignado(s) a factura"});
        // The order number and amount columns are marked numeric.
        dt.setNumericColumns(new int[]{1, 5});

        return dt;
    }
}
