/*
 * Produces one row per calendar month with sales, cost, expenses and the two margins (without and
 * with expenses) plus their percentages. The period comes from the caller or, when either end is
 * missing, from the earliest and latest document or expense date. Each month runs two queries, one
 * for sales and cost and one for expenses, and the row is appended to the report. After the loop,
 * margins are recomputed per row, percentage columns are defined as formulas, and grand totals and
 * summary percentages are added. The margin type loaded first decides whether percentages are
 * taken over cost or over sales throughout.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.util.Vector;

import facturacion.ent.DocumentType;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.MonthRange;

public class MonthlyMarginReport {

    public static DataTable buildMonthlyMarginReport(DbSession session, int sucursalId, MonthRange startMonth, MonthRange endMonth, int vista) throws Exception {
        // Read once and used both for the column formulas and for the summary percentages, so both
        // follow the same basis.
        String tipoMargen = CodigoSecuencia.loadTipoMargenInf(session);
        DataTable report = new DataTable("Totales de Ventas, Costos y Gastos por período.");
        String whereSucursal = "";
        String whereGastoSucursal = "";
        String andSucursal = "";
        // The three fragments suit the three query shapes: a WHERE for the date-list union, a
        // subquery through GastoSucursal for expenses, and an AND for the monthly sales query.
        if (sucursalId != -1) {
            whereSucursal = "WHERE a.idSucursal=" + sucursalId + " ";
            whereGastoSucursal = "WHERE a.id IN (SELECT idGasto FROM GastoSucursal WHERE idSucursal=" + sucursalId + ") ";
            andSucursal = "AND a.idSucursal=" + sucursalId + " ";
            report.addInfo("Sucursal", SucursalDao.loadNombreSucursal(session, sucursalId));
        }
        // Si el usuario no indicó los límites del período, los consultamos a la base de datos.
        if (startMonth == null || endMonth == null) {
            String sql
                    = "SELECT a.fechaEmision AS A_FECHA FROM FacturaV a " + whereSucursal + "UNION ALL "
                    + "SELECT a.fechaEmision AS A_FECHA FROM BoletaV a " + whereSucursal + "UNION ALL "
                    + "SELECT a.fechaEmision AS A_FECHA FROM NotaDV a " + whereSucursal + "UNION ALL "
                    + "SELECT a.fechaEmision AS A_FECHA FROM NotaCV a " + whereSucursal + "UNION ALL "
                    + "SELECT a.fechaEmision AS A_FECHA FROM FacturaCV a UNION ALL "
                    + "SELECT a.fecha AS A_FECHA FROM Gasto a " + whereGastoSucursal + "ORDER BY A_FECHA";
            // The union is ordered ascending, so row 0 holds the earliest date and the last row
            // holds the latest. With no rows at all, no month can be derived and an error is
            // raised.
            DataTable fechas = DbHelper.query(session, sql);
            if (fechas.rowCount() == 0) {
                throw new AppException("No se registran documentos de venta ni gastos.");
            }
            if (startMonth == null) {
                DateValue fecha = fechas.getDate(0, 0);
                startMonth = new MonthRange(fecha);
            }
            if (endMonth == null) {
                DateValue fecha = fechas.getDate(fechas.rowCount() - 1, 0);
                endMonth = new MonthRange(fecha);
            }
        }
        report.addInfo("Mes inicial", "" + startMonth);
        report.addInfo("Mes final", "" + endMonth);
        // Only years are compared. Start year Y with end year Y+10 is accepted, while Y+11 is
        // rejected.
        if (endMonth.year > startMonth.year + 10) {
            throw new AppException("El período es demasiado grande.");
        }
        MonthRange mes = startMonth;
        String campoVenta;
        // Sales are read either as net plus exempt or as the full amount. Cost always comes from
        // CostoNEX, so only the sales header changes with the view.
        if (vista == DocumentType.NETO) {
            campoVenta = "a.Neto+a.Exento";
            report.addInfo("Vista $ Venta", "s/IVA");
        } else {
            campoVenta = "a.Monto";
            report.addInfo("Vista $ Venta", "c/IVA");
        }
        // A do-while, so at least the start month is always produced, even when the end month lies
        // before it.
        do {
            Vector fila = new Vector();
            fila.add("" + mes);
            // Consultamos los montos de ventas y costos del mes.
            String sqlVentas = "SELECT SUM(A_VENTANEX), SUM(A_COSTONEX) "
                    + "FROM ("
                    + "SELECT " + campoVenta + " AS A_VENTANEX, a.CostoNEX AS A_COSTONEX "
                    + "FROM FacturaV a "
                    + "WHERE a.FechaEmision>='" + DateFormatter.format(mes.dateRange().start) + "' "
                    + "AND a.FechaEmision<='" + DateFormatter.format(mes.dateRange().end) + "' "
                    + andSucursal
                    + "UNION ALL "
                    + "SELECT " + campoVenta + " AS A_VENTANEX, a.CostoNEX AS A_COSTONEX "
                    + "FROM BoletaV a "
                    + "WHERE a.FechaEmision>='" + DateFormatter.format(mes.dateRange().start) + "' "
                    + "AND a.FechaEmision<='" + DateFormatter.format(mes.dateRange().end) + "' "
                    + andSucursal
                    + "UNION ALL "
                    + "SELECT " + campoVenta + " AS A_VENTANEX, a.CostoNEX AS A_COSTONEX "
                    + "FROM NotaDV a "
                    + "WHERE a.FechaEmision>='" + DateFormatter.format(mes.dateRange().start) + "' "
                    + "AND a.FechaEmision<='" + DateFormatter.format(mes.dateRange().end) + "' "
                    + andSucursal
                    + "UNION ALL "
                    + "SELECT " + campoVenta + " AS A_VENTANEX, a.CostoNEX AS A_COSTONEX "
                    + "FROM FacturaCV a "
                    + "WHERE a.FechaEmision>='" + DateFormatter.format(mes.dateRange().start) + "' "
                    + "AND a.FechaEmision<='" + DateFormatter.format(mes.dateRange().end) + "' "
                    + andSucursal
                    + "UNION ALL "
                    + "SELECT -(" + campoVenta + ") AS A_VENTANEX, -a.CostoNEX AS A_COSTONEX "
                    + "FROM NotaCV a "
                    + "WHERE a.FechaEmision>='" + DateFormatter.format(mes.dateRange().start) + "' "
                    + andSucursal
                    + "AND a.FechaEmision<='" + DateFormatter.format(mes.dateRange().end) + "') ";
            // Invoices, receipts, debit notes and FacturaCV add to the month while credit notes
            // are negated, so a credit note for 100 lowers both sales and cost by its amounts.
            DataTable ventas = new DataTable();
            ventas.load(session, sqlVentas);
            long ventaNeta = 0;
            long costoNeto = 0;
            if (ventas.rowCount() != 0) {
                ventaNeta = ventas.getLong(0, 0);
                costoNeto = ventas.getLong(0, 1);
            }
            // Consultamos el monto de gastos del mes.
            String sqlGastos = "SELECT SUM(a.Monto) FROM Gasto a "
                    + "WHERE a.Fecha>='" + DateFormatter.format(mes.dateRange().start) + "' "
                    + "AND a.Fecha<='" + DateFormatter.format(mes.dateRange().end) + "' ";
            // With a branch, expenses come from GastoSucursal and its own Monto, the share
            // assigned to that branch, instead of the full Gasto amount.
            if (sucursalId != -1) {
                sqlGastos = "SELECT SUM(b.Monto) FROM Gasto a, GastoSucursal b WHERE a.id=b.idGasto AND b.idSucursal=" + sucursalId + " "
                        + "AND a.Fecha>='" + DateFormatter.format(mes.dateRange().start) + "' "
                        + "AND a.Fecha<='" + DateFormatter.format(mes.dateRange().end) + "' ";
            }
            DataTable gastos = new DataTable();
            gastos.load(session, sqlGastos);
            long gastoTotal = 0;
            if (gastos.rowCount() != 0) {
                gastoTotal = gastos.getLong(0, 0);
            }
            // Calculamos otros valores
            fila.add(ventaNeta);
            fila.add(costoNeto);
            fila.add(gastoTotal);
            // Column 4 gets sales minus cost minus expenses here, but the loop after the months
            // overwrites it.
            fila.add(ventaNeta - costoNeto - gastoTotal);
            // Columns 5 and 7 are placeholders for the percentage formulas set later, and column 6
            // is filled after the loop.
            fila.add("n/a");
            fila.add("");
            fila.add("n/a");
            report.addRow(fila);
            mes = mes.next();
        } while (!(mes.year > endMonth.year || mes.year == endMonth.year && mes.month > endMonth.month));
        // Column 4 becomes the margin without expenses and column 6 the margin with expenses. For
        // sales 1000, cost 600 and expenses 100 these are 400 and 300.
        for (int row = 0; row < report.rowCount(); row++) {
            long venta = (Long) report.getValue(row, 1);
            long costo = (Long) report.getValue(row, 2);
            long gasto = (Long) report.getValue(row, 3);
            report.setValue(row, 4, Long.valueOf(venta - costo));
            report.setValue(row, 6, Long.valueOf(venta - (costo + gasto)));
        }
        // These mirror the summary below. With M, column 5 relates margin column 4 to cost column
        // 2, and column 7 relates column 6 to cost plus expenses (columns 2 and 3). Otherwise both
        // are taken over sales column 1.
        if (tipoMargen.equals("M")) {
            report.setFormula(5, 4, 2, 2);
            report.setFormula(7, 6, new int[]{2, 3}, 2);
        } else {
            report.setFormula(5, 4, 1, 2);
            report.setFormula(7, 6, 1, 2);
        }
        // Totals come from the table columns, so they cover exactly the months listed.
        long totalVenta = report.sumColumn(1);
        long totalCosto = report.sumColumn(2);
        long totalGasto = report.sumColumn(3);
        report.addInfo("Total Venta", totalVenta);
        report.addInfo("Total Costo", totalCosto);
        report.addInfo("Total Gasto", totalGasto);
        report.addInfo("Total Margen (s/gasto)", totalVenta - totalCosto);
        if (totalVenta != 0) {
            // Rounding mode 4 is HALF_UP at 2 decimals. With sales 1000 and cost 600 the margin
            // times 100 is 40000: over cost this gives 66.67, over sales 40.00.
            BigDecimal margen = new BigDecimal(totalVenta - totalCosto).multiply(new BigDecimal(100));
            if (tipoMargen.equals("M")) {
                // Under M a zero cost would divide by zero, so "n/a" is shown instead. When total
                // sales are zero, no percentage is added at all.
                if (totalCosto != 0) {
                    report.addSummary("% Margen (s/gasto)", margen.divide(new BigDecimal(totalCosto), 2, 4));
                } else {
                    report.addSummary("% Margen (s/gasto)", (Object) "n/a");
                }
            } else {
                report.addSummary("% Margen (s/gasto)", margen.divide(new BigDecimal(totalVenta), 2, 4));
            }
        }
        report.addInfo("Total Margen (c/gasto)", totalVenta - (totalCosto + totalGasto));
        if (totalVenta != 0) {
            // Same rule as above, but the expenses are included in both the margin and, under M,
            // the divisor.
            BigDecimal margen = new BigDecimal(totalVenta - (totalCosto + totalGasto)).multiply(new BigDecimal(100));
            if (tipoMargen.equals("M")) {
                if (totalCosto + totalGasto != 0) {
                    report.addSummary("% Margen (c/gasto)", margen.divide(new BigDecimal(totalCosto + totalGasto), 2, 4));
                } else {
                    report.addSummary("% Margen (c/gasto)", (Object) "n/a");
                }
            } else {
                report.addSummary("% Margen (c/gasto)", margen.divide(new BigDecimal(totalVenta), 2, 4));
            }
        }
        if (vista == DocumentType.NETO) {
            report.setHeaders(new String[]{"Mes", "Venta(neto)", "Costo(neto)", "Gastos", "Margen (s/gasto)", "% Margen (s/gasto)", "Margen (c/gasto)", "% Margen (c/gasto)"});
        } else {
            report.setHeaders(new String[]{"Mes", "Venta(c/IVA)", "Costo(neto)", "Gastos", "Margen (s/gasto)", "% Margen (s/gasto)", "Margen (c/gasto)", "% Margen (c/gasto)"});
        }
        // Sets the display precision of the two formula columns to two decimals.
        report.setFormulaDecimals(5, 2);
        report.setFormulaDecimals(7, 2);
        report.setNumericColumns(new int[]{1, 2, 3, 4, 5, 6, 7});
        return report;
    }

}
