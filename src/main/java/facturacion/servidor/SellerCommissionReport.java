/*
 * Totals net-plus-exempt sales per seller across invoices, receipts, FacturaCV, debit notes and
 * credit notes, counts the sales documents, and computes a commission per row. The commission rate
 * is either one percentage supplied by the caller for everyone, or, when that is null, each
 * seller's own rate from Vendedor. Filters by seller, customer type and date period are shared as
 * one fragment appended to every branch of the union. After loading, the commission columns are
 * filled in Java and totals are recorded as info lines.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

public class SellerCommissionReport {

    public static DataTable buildSellerCommissionReport(DbSession session, int orden, int vendedorId, int tipoClienteId, DateRange periodo, BigDecimal porcComision) throws Exception {
        DataTable report = new DataTable("TOTALES POR VENDEDOR");
        String filtro = "";
        String fromExtra = "";
        if (vendedorId != -1) {
            filtro += "AND a.id=" + vendedorId + " ";
            report.addInfo("Vendedor", EmpleadoDao.queryNombre(session, vendedorId));
        }
        // The customer-type filter needs the Cliente table. So fromExtra adds it to every FROM
        // clause and the join condition travels inside filtro.
        if (tipoClienteId != -1) {
            filtro += "AND b.idCliente=cl.id AND cl.idTipo=" + tipoClienteId + " ";
            fromExtra = ", Cliente cl ";
            report.addInfo("Tipo Cliente", CustomerTypeService.queryName(session, tipoClienteId));
        }
        if (periodo != null) {
            filtro += "AND b.FechaEmision>='" + DateFormatter.format(periodo.start) + "' ";
            filtro += "AND b.FechaEmision<='" + DateFormatter.format(periodo.end) + "' ";
            report.addInfo("Período Venta", "" + periodo);
        }
        // The supplied rate is also concatenated into the SELECT as a literal, so every row
        // carries it before the loop overwrites the column.
        if (porcComision != null) {
            report.addInfo("% comisión usado", "" + porcComision);
        }
        // _ES_VENTA is 1 for invoices, receipts and FacturaCV and 0 for notes. So notes change the
        // amount but not the count, and credit notes subtract their net and exempt values.
        String sql = "SELECT id, Rut, Nombre, SUM(_ES_VENTA), SUM(Neto+Exento), " + porcComision + ", 0 "
                + "FROM "
                + "(SELECT a.id, a.Rut, a.Nombre, 1 AS _ES_VENTA, b.Neto, b.Exento "
                + "FROM Empleado a, FacturaV b " + fromExtra + "WHERE a.id=b.IdVendedor " + filtro
                + "UNION ALL "
                + "SELECT a.id, a.Rut, a.Nombre, 1 AS _ES_VENTA, b.Neto, b.Exento "
                + "FROM Empleado a, BoletaV b " + fromExtra + "WHERE a.id=b.IdVendedor " + filtro
                + "UNION ALL "
                + "SELECT a.id, a.Rut, a.Nombre, 1 AS _ES_VENTA, b.Neto, b.Exento "
                + "FROM Empleado a, FacturaCV b " + fromExtra + "WHERE a.id=b.IdVendedor " + filtro
                + "UNION ALL "
                + "SELECT a.id, a.Rut, a.Nombre, 0 AS _ES_VENTA, b.Neto, b.Exento "
                + "FROM Empleado a, NotaDV b " + fromExtra + "WHERE a.id=b.IdVendedor " + filtro
                + "UNION ALL "
                + "SELECT a.id, a.Rut, a.Nombre, 0 AS _ES_VENTA, -b.Neto, -b.Exento "
                + "FROM Empleado a, NotaCV b " + fromExtra + "WHERE a.id=b.IdVendedor " + filtro
                + ") ";
        sql += "GROUP BY Id, Rut, Nombre ";
        // orden 0 sorts by name and then id, 1 sorts by sales total descending, and any other
        // value adds no ORDER BY.
        if (orden == 0) {
            sql += "ORDER BY nombre, id ";
        } else if (orden == 1) {
            sql += "ORDER BY SUM(Neto+Exento) DESC";
        }
        // The query built above is replaced entirely. The inner join with Vendedor drops employees
        // without a Vendedor row and brings each seller's porcComision, which is then added to
        // GROUP BY.
        if (porcComision == null) {
            sql = "SELECT id, Rut, Nombre, SUM(_ES_VENTA), SUM(Neto+Exento), porcComision, 0 FROM "
                    + "(SELECT a.id, a.Rut, a.Nombre, 1 AS _ES_VENTA, b.Neto, b.Exento, c.porcComision "
                    + "FROM Empleado a, FacturaV b, Vendedor c " + fromExtra
                    + "WHERE a.id=b.IdVendedor AND a.id=c.idEmpleado "
                    + filtro
                    + "UNION ALL "
                    + "SELECT a.id, a.Rut, a.Nombre, 1 AS _ES_VENTA, b.Neto, b.Exento, c.porcComision "
                    + "FROM Empleado a, BoletaV b, Vendedor c " + fromExtra
                    + "WHERE a.id=b.IdVendedor AND a.id=c.idEmpleado "
                    + filtro
                    + "UNION ALL "
                    + "SELECT a.id, a.Rut, a.Nombre, 1 AS _ES_VENTA, b.Neto, b.Exento, c.porcComision "
                    + "FROM Empleado a, FacturaCV b, Vendedor c " + fromExtra
                    + "WHERE a.id=b.IdVendedor AND a.id=c.idEmpleado "
                    + filtro
                    + "UNION ALL "
                    + "SELECT a.id, a.Rut, a.Nombre, 0 AS _ES_VENTA, b.Neto, b.Exento, c.porcComision "
                    + "FROM Empleado a, NotaDV b, Vendedor c " + fromExtra
                    + "WHERE a.id=b.IdVendedor AND a.id=c.idEmpleado "
                    + filtro
                    + "UNION ALL "
                    + "SELECT a.id, a.Rut, a.Nombre, 0 AS _ES_VENTA, -b.Neto, -b.Exento, c.porcComision "
                    + "FROM Empleado a, NotaCV b, Vendedor c " + fromExtra
                    + "WHERE a.id=b.IdVendedor AND a.id=c.idEmpleado "
                    + filtro
                    + ") ";
            sql += "GROUP BY Id, Rut, Nombre, porcComision ";
            if (orden == 0) {
                sql += "ORDER BY nombre, id ";
            } else if (orden == 1) {
                sql += "ORDER BY SUM(Neto+Exento) DESC";
            }
        }
        report.load(session, sql);
        // After this, indices count from Rut: 2 is the count, 3 the amount, 4 the rate and 5 the
        // commission, matching the six headers.
        report.setKeyColumn(0, "idVendedor");
        if (porcComision == null) {
            for (int fila = 0; fila < report.rowCount(); fila++) {
                BigDecimal porc = report.getDecimal(fila, 4);
                // A missing or zero rate leaves both rate and commission blank rather than showing
                // a zero commission.
                if (porc == null || porc.compareTo(BigDecimal.ZERO) == 0) {
                    report.setValue(fila, 4, (Object) "");
                    report.setValue(fila, 5, (Object) "");
                } else {
                    // Commission is the seller's rate applied to the net-plus-exempt total in
                    // column 3.
                    long comision = Util.applyPercentage(report.getLong(fila, 3), porc);
                    report.setValue(fila, 4, porc);
                    report.setValue(fila, 5, Long.valueOf(comision));
                }
            }
        } else {
            // Here every row uses the same supplied rate, including rows with a zero or negative
            // total.
            for (int fila = 0; fila < report.rowCount(); fila++) {
                long comision = Util.applyPercentage(report.getLong(fila, 3), porcComision);
                report.setValue(fila, 4, porcComision);
                report.setValue(fila, 5, Long.valueOf(comision));
            }
        }
        report.addInfo("Cantidad de Ventas", report.sumColumn(2));
        report.addInfo("Total Neto+Exento", report.sumColumn(3));
        // Sums the commission column. In the per-seller case, rows without a rate hold blanks in
        // that column.
        report.addInfo("Total Comisiones", report.sumColumn(5));
        report.setHeaders(new String[]{"RUT", "Nombre", "Cant.Ventas", "Neto+Exento", "% Comisión", "$ Comisión"});
        report.setNumericColumns(new int[]{2, 3, 4, 5});
        // Only the rate column is shown with two decimals.
        report.setDecimals(4, 2);
        return report;
    }

}
