/*
 * Produces one row per due month of sales documents (FacturaV, NotaDV and FacturaCV, no receipts),
 * comparing what falls due with what was paid, discounted and still held as uncashed cheques. The
 * month range is first resolved from the arguments and from document due dates, optionally
 * narrowed to months with open balances, and rejected when it spans too many years. A do-while
 * loop then walks month by month, issuing five aggregate queries for each month. Invoices with
 * idFactoring set count toward the total due but are kept out of every other column, and column
 * totals after the loop become the summary info.
 */
package facturacion.servidor;

import java.util.Vector;

import reutil.AppException;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Month;

public class DueMonthCollectionsReport {

    /**
     * A null inicial or fin is replaced by the month of the earliest or latest due date on record,
     * and soloSaldo narrows the range and drops months whose balance is zero. Throws AppException
     * when there are no documents to derive a bound from, or when the range is too long.
     */
    public static DataTable buildDueMonthCollectionsReport(DbSession conn, Month inicial, Month fin, boolean soloSaldo) throws Exception {
        DataTable tr = new DataTable("TOTALES DE COBROS POR MES DE VENCIMIENTO(no incluye boletas)");
        DataTable fechas;
        DateValue fecha;
        if (inicial == null || fin == null) {
            fechas = DbHelper.query(conn, "SELECT a.fechaVencimiento AS A_FECHA "
                    + "FROM FacturaV a "
                    + "UNION ALL "
                    + "SELECT a.fechaVencimiento AS A_FECHA "
                    + "FROM NotaDV a "
                    + "UNION ALL "
                    + "SELECT a.fechaVencimiento AS A_FECHA "
                    + "FROM FacturaCV a ORDER BY A_FECHA");
            // ORDER BY A_FECHA makes row 0 the earliest and the last row the latest due date,
            // which is why an empty result must be rejected before indexing.
            if (fechas.rowCount() == 0) {
                throw new AppException("No se registran documentos de venta.");
            }
            if (inicial == null) {
                fecha = fechas.getDate(0, 0);
                inicial = new Month(fecha);
            }
            if (fin == null) {
                fecha = fechas.getDate(fechas.rowCount() - 1, 0);
                fin = new Month(fecha);
            }
        }
        tr.addInfo("Mes inicial", inicial + "");
        tr.addInfo("Mes final", fin + "");
        if (soloSaldo) {
            tr.addInfo("Filtro", "sólo meses con saldo.");

            // Only documents with monto above montoPagado count here, and factored invoices are
            // left out. The months of their earliest and latest due dates can only move the bounds
            // inward; they never widen a range the caller gave.
            fechas = DbHelper.query(conn, "SELECT a.fechaVencimiento AS A_FECHA "
                    + "FROM FacturaV a "
                    + "WHERE a.monto-a.montoPagado>0 "
                    + "AND a.idFactoring IS NULL "
                    + "UNION ALL "
                    + "SELECT a.fechaVencimiento AS A_FECHA "
                    + "FROM NotaDV a "
                    + "WHERE a.monto-a.montoPagado>0 "
                    + "UNION ALL "
                    + "SELECT a.fechaVencimiento AS A_FECHA "
                    + "FROM FacturaCV a "
                    + "WHERE a.monto-a.montoPagado>0 "
                    + "ORDER BY A_FECHA");
            if (fechas.rowCount() == 0) {
                throw new AppException("No se registran documentos de venta.");
            }
            fecha = fechas.getDate(0, 0);
            Month primero = new Month(fecha);
            if (primero.isAfter(inicial)) {
                inicial = primero;
            }

            fecha = fechas.getDate(fechas.rowCount() - 1, 0);
            Month ultimo = new Month(fecha);
            if (ultimo.isBefore(fin)) {
                fin = ultimo;
            }
        }

        // Only years are compared: with a start year Y, any end year up to Y+10 passes whatever
        // the months, and Y+11 is rejected.
        if (fin.year > inicial.year + 10) {
            throw new AppException("El período es demasiado grande.");
        }

        Vector r;
        DataTable ventas;
        DataTable pagos;
        DataTable cheques;
        DataTable factoring;
        long totPag;
        long ventasSF;
        Month actual;
        actual = inicial;
        // Being a do-while, the first month is always processed, even when fin falls before
        // inicial. The condition ends the loop once actual passes fin, comparing the year first
        // and the month only within fin's year.
        do {
            r = new Vector();
            r.add(actual);
            // Sums amount and paid amount for non-factored documents due inside
            // actual.toDateRange(); the bounds are formatted into SQL string literals.
            String select = "SELECT SUM(A_MONTO), SUM(A_MONTOPAGADO) "
                    + "FROM ("
                    + "SELECT a.monto AS A_MONTO, a.montoPagado AS A_MONTOPAGADO "
                    + "FROM FacturaV a "
                    + "WHERE a.fechaVencimiento>='" + DateFormatter.formatSql(actual.toDateRange().start) + "' "
                    + "AND a.fechaVencimiento<='" + DateFormatter.formatSql(actual.toDateRange().end) + "' "
                    + "AND a.idFactoring IS NULL "
                    + "UNION ALL "
                    + "SELECT a.monto AS A_MONTO, a.montoPagado AS A_MONTOPAGADO "
                    + "FROM NotaDV a "
                    + "WHERE a.fechaVencimiento>='" + DateFormatter.formatSql(actual.toDateRange().start) + "' "
                    + "AND a.fechaVencimiento<='" + DateFormatter.formatSql(actual.toDateRange().end) + "' "
                    + "UNION ALL "
                    + "SELECT a.monto AS A_MONTO, a.montoPagado AS A_MONTOPAGADO "
                    + "FROM FacturaCV a "
                    + "WHERE a.fechaVencimiento>='" + DateFormatter.formatSql(actual.toDateRange().start) + "' "
                    + "AND a.fechaVencimiento<='" + DateFormatter.formatSql(actual.toDateRange().end) + "') ";
            ventas = new DataTable();
            ventas.load(conn, select);
            // Factored invoices add only their unpaid part to the total due, through this separate
            // query.
            select = "SELECT SUM(a.monto-a.montoPagado) "
                    + "FROM FacturaV a "
                    + "WHERE a.fechaVencimiento>='" + DateFormatter.formatSql(actual.toDateRange().start) + "' "
                    + "AND a.fechaVencimiento<='" + DateFormatter.formatSql(actual.toDateRange().end) + "' "
                    + "AND a.idFactoring IS NOT NULL ";
            factoring = DbHelper.query(conn, select);

            long monto = 0;
            totPag = 0;
            ventasSF = 0;
            if (ventas.rowCount() != 0) {
                monto = ventas.getLong(0, 0);
                totPag = ventas.getLong(0, 1);
            }
            // ventasSF keeps the non-factored amount before the factoring total is added, so row
            // column 1 includes factored balances and column 2 does not.
            ventasSF = monto;
            monto += factoring.columnTotal(0);

            // Payments of type 'DE' applied to this month's non-factored documents; their total is
            // reported as discounted and is taken out of the paid amount.
            select = "SELECT b.monto "
                    + "FROM Pago a, DetallePagoV b "
                    + "WHERE a.id=b.idPago "
                    + "AND a.tipo='DE' "
                    + "AND b.idDoc IN ("
                    + "SELECT a.idDoc "
                    + "FROM FacturaV a "
                    + "WHERE a.fechaVencimiento>='" + DateFormatter.formatSql(actual.toDateRange().start) + "' "
                    + "AND a.fechaVencimiento<='" + DateFormatter.formatSql(actual.toDateRange().end) + "' "
                    + "AND a.idFactoring IS NULL "
                    + "UNION ALL "
                    + "SELECT a.idDoc "
                    + "FROM NotaDV a "
                    + "WHERE a.fechaVencimiento>='" + DateFormatter.formatSql(actual.toDateRange().start) + "' "
                    + "AND a.fechaVencimiento<='" + DateFormatter.formatSql(actual.toDateRange().end) + "' "
                    + "UNION ALL "
                    + "SELECT a.idDoc "
                    + "FROM FacturaCV a "
                    + "WHERE a.fechaVencimiento>='" + DateFormatter.formatSql(actual.toDateRange().start) + "' "
                    + "AND a.fechaVencimiento<='" + DateFormatter.formatSql(actual.toDateRange().end) + "') ";
            pagos = new DataTable();
            pagos.load(conn, select);
            long depositos = pagos.columnTotal(0);

            // Cheque payments ('CH') that have no fechaCobro and are not listed in
            // CuentaDestinoPago, applied to this month's documents, are reported as cheques still
            // held.
            select = "SELECT b.monto "
                    + "FROM Pago a, DetallePagoV b "
                    + "WHERE a.id=b.idPago "
                    + "AND a.tipo='CH' "
                    + "AND a.fechaCobro IS NULL "
                    + "AND a.id NOT IN (SELECT idPago FROM CuentaDestinoPago) "//PAGOS CORRESPONDIENTES A CHEQUES DEPOSITADOS EN UNA CUENTA
                    + "AND b.idDoc IN ("
                    + "SELECT a.idDoc "
                    + "FROM FacturaV a "
                    + "WHERE a.fechaVencimiento>='" + DateFormatter.formatSql(actual.toDateRange().start) + "' "
                    + "AND a.fechaVencimiento<='" + DateFormatter.formatSql(actual.toDateRange().end) + "' "
                    + "AND a.idFactoring IS NULL "
                    + "UNION ALL "
                    + "SELECT a.idDoc "
                    + "FROM NotaDV a "
                    + "WHERE a.fechaVencimiento>='" + DateFormatter.formatSql(actual.toDateRange().start) + "' "
                    + "AND a.fechaVencimiento<='" + DateFormatter.formatSql(actual.toDateRange().end) + "' "
                    + "UNION ALL "
                    + "SELECT a.idDoc "
                    + "FROM FacturaCV a "
                    + "WHERE a.fechaVencimiento>='" + DateFormatter.formatSql(actual.toDateRange().start) + "' "
                    + "AND a.fechaVencimiento<='" + DateFormatter.formatSql(actual.toDateRange().end) + "') ";
            cheques = new DataTable();
            cheques.load(conn, select);
            long efectivo = cheques.columnTotal(0);

            // The row layout matches the headers: month, due, due without factoring, collected
            // without discounts, discounted, cheques held, balance. For example, 1000 due without
            // factoring and 700 paid, of which 200 were 'DE' payments, gives collected 500,
            // discounted 200 and balance 300.
            r.add(monto);
            r.add(ventasSF);
            r.add(totPag - depositos);
            r.add(depositos);
            r.add(efectivo);
            long v = ventasSF - totPag;
            r.add(v);

            // With soloSaldo, months whose balance is exactly zero are left out, while months with
            // a negative balance stay.
            if (!soloSaldo || v != 0) {
                tr.addRow(r);
            }
            
            actual = actual.next();
        } while (actual.year <= fin.year && (actual.year != fin.year || actual.month <= fin.month));

        long monto = tr.columnTotal(1);
        long montoSF = tr.columnTotal(2);
        totPag = tr.columnTotal(3);
        long depositos = tr.columnTotal(4);
        long efectivo = tr.columnTotal(5);
        // Column 3 already has discounts removed, so subtracting column 4 as well rebuilds the sum
        // of the row balances; with the example row, 1000 - 500 - 200 = 300.
        long v = montoSF - totPag - depositos;
        tr.addInfo("Total que Vence", monto);
        tr.addInfo("Total que Vence s/FEF", montoSF);
        tr.addInfo("Total Cobrado", totPag);
        tr.addInfo("Total Descontado", depositos);
        tr.addInfo("Total Cheques en Cartera", efectivo);
        tr.addInfo("Total Pendiente", v);
        tr.setHeaders(new String[]{"Mes", "Monto q/vence", "Monto q/vence s/FEF", "Cobrado(de eso)", "Descontado(de eso)", "$ cheques en cartera", "Saldo"});
        tr.setNumericColumns(new int[]{1, 2, 3, 4, 5, 6});
        return tr;
    }
}
