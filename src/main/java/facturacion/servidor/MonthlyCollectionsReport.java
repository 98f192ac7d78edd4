/*
 * Builds a month-by-month table for sales invoices, debit notes and FacturaCV documents: amount
 * sold, paid, paid through 'DE' payments, uncashed checks and remaining balance. Missing bounds
 * are taken from the earliest and latest emission dates. With soloConSaldo, the range is widened
 * to every month holding a document with an unpaid amount, and rows whose balance is zero are
 * dropped. Each month then runs four queries limited to its own date range, and the rows are
 * totaled at the end. Invoices with an idFactoring count only in the first amount column.
 */
package facturacion.servidor;

import java.util.Vector;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.MonthPeriod;

public class MonthlyCollectionsReport {

    /**
     * Obtiene cobros mensuales a clientes.
     * @param ses Sesión
     * @param ini Inicio
     * @param fin Fin
     * @param soloConSaldo Si es true muestra sólo meses con saldo mayor a cero.
     * @return datos.
     * @throws Exception en caso de error
     */
    public static DataTable monthlyCollectionTotals(final DbSession ses,
        MonthPeriod ini, MonthPeriod fin, final boolean soloConSaldo)
        throws Exception
    {
        DataTable tabla = new DataTable("TOTALES DE COBROS POR MES DE " +
            "VENTA(no incluye boletas)");

        // Only the missing bound is filled; the union is ordered by date, so row 0 holds the
        // earliest emission and the last row the latest.
        if (ini == null || fin == null) {
            DataTable tabla1 = DbHelper.query(ses, "SELECT a.fechaEmision " +
                "AS A_FECHA FROM FacturaV a UNION ALL SELECT a.fechaEmision " +
                "AS A_FECHA FROM NotaDV a UNION ALL SELECT a.fechaEmision " +
                "AS A_FECHA FROM FacturaCV a ORDER BY A_FECHA");
            // With no sales documents at all, no range can be derived, so the report fails.
            if (tabla1.rowCount() == 0)
                throw new AppException("No se registran documentos de venta.");
            if (ini == null) {
                DateValue fecha = tabla1.getDate(0, 0);
                ini = new MonthPeriod(fecha);
            }
            if (fin == null) {
                DateValue fecha = tabla1.getDate(tabla1.rowCount() - 1, 0);
                fin = new MonthPeriod(fecha);
            }
        }

        tabla.addParameter("Mes inicial", "" + ini);
        tabla.addParameter("Mes final", "" + fin);

        // Widens but never narrows the range, e.g. if ini is March and the oldest unpaid document
        // is from January, the loop starts in January.
        if (soloConSaldo) {
            tabla.addParameter("Filtro", "sólo meses con saldo.");
            DataTable tabla1 = DbHelper.query(ses, "SELECT a.fechaEmision " +
                "AS A_FECHA FROM FacturaV a WHERE a.monto-a.montoPagado>0 " +
                "AND a.idFactoring IS NULL UNION ALL SELECT a.fechaEmision " +
                "AS A_FECHA FROM NotaDV a WHERE a.monto-a.montoPagado>0 " +
                "UNION ALL SELECT a.fechaEmision AS A_FECHA FROM FacturaCV a " +
                "WHERE a.monto-a.montoPagado>0 ORDER BY A_FECHA");
            // Fails when no document has a pending amount, even if both bounds were given.
            if (tabla1.rowCount() == 0)
                throw new AppException("No se registran documentos de venta.");
            DateValue fecha = tabla1.getDate(0, 0);
            MonthPeriod mes = new MonthPeriod(fecha);
            if (mes.isBefore(ini))
                ini = mes;
            fecha = tabla1.getDate(tabla1.rowCount() - 1, 0);
            mes = new MonthPeriod(fecha);
            if (mes.isAfter(fin))
                fin = mes;
        }

        // Only years are compared: with ini in year Y, any fin through year Y+10 passes, up to 132
        // months.
        if (fin.year > ini.year + 10)
            throw new AppException("El período es demasiado grande.");

        // The loop has no condition; the exit test is at the end of the body, so at least one
        // month is processed, and if fin is before ini it stops after that first month.
        for (MonthPeriod i = ini; ; i = i.next()) {
            // Row values are added in the same order as the column names set at the end: month,
            // then six amounts.
            Vector f = new Vector();
            f.add(i);
            // Sums amount and paid amount of all three document types issued within the month's
            // inclusive range, leaving out factored invoices.
            String s = "SELECT SUM(A_MONTO), SUM(A_MONTOPAGADO) FROM " +
                "(SELECT a.monto AS A_MONTO, a.montoPagado AS A_MONTOPAGADO " +
                "FROM FacturaV a WHERE a.fechaEmision>='" +
                DateFormatter.toSqlDate(i.range().start) + "' " +
                "AND a.fechaEmision<='" +
                DateFormatter.toSqlDate(i.range().end) + "' " +
                "AND a.idFactoring IS NULL " +
                "UNION ALL " +
                "SELECT a.monto AS A_MONTO, a.montoPagado AS A_MONTOPAGADO " +
                "FROM NotaDV a " +
                "WHERE a.fechaEmision>='" +
                DateFormatter.toSqlDate(i.range().start) + "' " +
                "AND a.fechaEmision<='" +
                DateFormatter.toSqlDate(i.range().end) + "' " +
                "UNION ALL " +
                "SELECT a.monto AS A_MONTO, a.montoPagado AS A_MONTOPAGADO " +
                "FROM FacturaCV a " +
                "WHERE a.fechaEmision>='" +
                DateFormatter.toSqlDate(i.range().start) + "' " +
                "AND a.fechaEmision<='" +
                DateFormatter.toSqlDate(i.range().end) + "') ";
            DataTable d = new DataTable();
            d.load(ses, s);
            // Factored invoices are summed on their own so they count only in the first amount
            // column.
            DataTable d1 = DbHelper.query(ses, "SELECT SUM(a.monto) FROM " +
                "FacturaV a WHERE a.fechaEmision>='" +
                DateFormatter.toSqlDate(i.range().start) + "' " +
                "AND a.fechaEmision<='" +
                DateFormatter.toSqlDate(i.range().end) + "' " +
                "AND a.idFactoring IS NOT NULL ");
            long monto = 0;
            long montoPagado = 0;
            // Guards against a result with no rows; the amounts then stay 0.
            if (d.rowCount() != 0) {
                monto = d.getLong(0, 0);
                montoPagado = d.getLong(0, 1);
            }
            // Incluye las facturas enviadas a factoring
            long montoTotal = monto + d1.sumLong(0);

            // Adds up detail lines of payments with tipo 'DE' applied to this month's non-factored
            // documents.
            s = "SELECT b.monto " +
                "FROM Pago a, DetallePagoV b " +
                "WHERE a.id=b.idPago AND a.tipo='DE' AND b.idDoc IN (" +
                "SELECT a.idDoc FROM FacturaV a WHERE a.fechaEmision>='" +
                DateFormatter.toSqlDate(i.range().start) + "' " +
                "AND a.fechaEmision<='" +
                DateFormatter.toSqlDate(i.range().end) + "' " +
                "AND a.idFactoring IS NULL " +
                "UNION ALL " +
                "SELECT a.idDoc FROM NotaDV a " +
                "WHERE a.fechaEmision>='" +
                DateFormatter.toSqlDate(i.range().start) + "' " +
                "AND a.fechaEmision<='" +
                DateFormatter.toSqlDate(i.range().end) + "' " +
                "UNION ALL " +
                "SELECT a.idDoc FROM FacturaCV a " +
                "WHERE a.fechaEmision>='" +
                DateFormatter.toSqlDate(i.range().start) + "' " +
                "AND a.fechaEmision<='" +
                DateFormatter.toSqlDate(i.range().end) + "') ";
            DataTable pagos = new DataTable();
            pagos.load(ses, s);
            long depositos = pagos.sumLong(0);
            // Moves 'DE' payments out of the paid column, e.g. 800 paid with 200 of them 'DE'
            // shows 600 and 200.
            montoPagado -= depositos;

            // Adds up lines of 'CH' payments with no fechaCobro and no CuentaDestinoPago row,
            // applied to this month's documents; shown for information and not used in the
            // balance.
            s = "SELECT b.monto " +
                "FROM Pago a, DetallePagoV b " +
                "WHERE a.id=b.idPago AND a.tipo='CH' AND a.fechaCobro IS " +
                "NULL AND a.id NOT IN (SELECT idPago FROM CuentaDestinoPago) " +
                "AND b.idDoc IN (" +
                "SELECT a.idDoc FROM FacturaV a WHERE a.fechaEmision>='" +
                DateFormatter.toSqlDate(i.range().start) + "' " +
                "AND a.fechaEmision<='" +
                DateFormatter.toSqlDate(i.range().end) + "' " +
                "AND a.idFactoring IS NULL " +
                "UNION ALL " +
                "SELECT a.idDoc FROM NotaDV a " +
                "WHERE a.fechaEmision>='" +
                DateFormatter.toSqlDate(i.range().start) + "' " +
                "AND a.fechaEmision<='" +
                DateFormatter.toSqlDate(i.range().end) + "' " +
                "UNION ALL " +
                "SELECT a.idDoc FROM FacturaCV a " +
                "WHERE a.fechaEmision>='" +
                DateFormatter.toSqlDate(i.range().start) + "' " +
                "AND a.fechaEmision<='" +
                DateFormatter.toSqlDate(i.range().end) + "') ";
            DataTable chequesEnCartera = new DataTable();
            chequesEnCartera.load(ses, s);
            long montoChequesEnCartera = chequesEnCartera.sumLong(0);

            f.add(montoTotal);
            f.add(monto);
            f.add(montoPagado);
            f.add(depositos);
            f.add(montoChequesEnCartera);
            // Because depositos was taken from montoPagado, this equals monto minus the original
            // paid amount, e.g. 1000 - 600 - 200 = 200; factored invoices are not in it.
            long saldo = monto - montoPagado - depositos;
            f.add(saldo);
            // With soloConSaldo, a negative balance is also kept; only exactly zero is dropped.
            if (!soloConSaldo || saldo != 0)
                tabla.addRow(f);

            // Stops once the current month reaches or passes fin.
            if (i.year > fin.year || i.year == fin.year && i.month >= fin.month)
                break;
        }

        // Column 0 is the month, so the totals read columns 1 to 5 in row order; the pending total
        // is recomputed from the column sums, which equals the sum of the shown balances.
        long totalMonto = tabla.sumLong(1);
        long totalMonto1 = tabla.sumLong(2);
        long totalMontoPagado = tabla.sumLong(3);
        long totalDepositos = tabla.sumLong(4);
        long totalMontoChequesEnCartera = tabla.sumLong(5);
        long totalSaldo = totalMonto1 - totalMontoPagado - totalDepositos;
        tabla.addTotal("Total Venta", totalMonto);
        tabla.addTotal("Total Venta s/F.E.F.", totalMonto1);
        tabla.addTotal("Total Cobrado", totalMontoPagado);
        tabla.addTotal("Total Descontado", totalDepositos);
        tabla.addTotal("Total Cheques en Cartera",
            totalMontoChequesEnCartera);
        tabla.addTotal("Total Pendiente", totalSaldo);

        tabla.setColumnNames(new String[] {"Mes", "Monto " +
            "venta", "Monto venta s/F.E.F.",
            "Cobrado(de eso)",
            "Descontado(de eso)",
            "$ cheques en cartera", "Saldo" });
        tabla.setNumericColumns(new int[] {1, 2, 3, 4, 5, 6});
        return tabla;
    }   

}
