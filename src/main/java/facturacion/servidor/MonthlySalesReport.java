/*
 * Builds a report of net sales (Neto+Exento) per seller per month from five sales document tables,
 * with NotaCV amounts subtracted. Missing month bounds are taken from the earliest and latest
 * emission date across those tables. Rows are summed in SQL, totalled, then relabelled with a
 * month string and given headers.
 */
package facturacion.servidor;

import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.MonthValue;

public class MonthlySalesReport {
/**
 * groupMode 0 orders by month, then seller name; any other value orders by seller, then month.
 * idSeller -1 means all sellers.
 */
public static DataTable buildReport(DbSession db, int groupMode, MonthValue fromMonth, MonthValue toMonth, int idSeller) throws Exception {
    DataTable da, dt = new DataTable("Totales de Ventas Mensuales por Vendedor.");
    if (fromMonth == null || toMonth == null) {
        // if one is not set, max and min
        da = DbHelper.query(db, "SELECT a.fechaEmision AS A_FECHA FROM FacturaV a " +
                "UNION ALL SELECT a.fechaEmision AS A_FECHA FROM BoletaV a " +
                "UNION ALL SELECT a.fechaEmision AS A_FECHA FROM FacturaCV a " +
                "UNION ALL SELECT a.fechaEmision AS A_FECHA FROM NotaCV a " +
                "UNION ALL SELECT a.fechaEmision AS A_FECHA FROM NotaDV a " +
                "ORDER BY A_FECHA");
        // With no documents at all there is no date to take a bound from, so it throws.
        if (da.rowCount() == 0) {
            throw new AppException("No se registran documentos de venta.");
        }
        if (fromMonth == null) {
            DateValue fecha = da.getDate(0, 0);
            fromMonth = new MonthValue(fecha);
        }
        if (toMonth == null) {
            // The union is ordered by date, so row 0 gives the earliest month and the last row
            // gives the latest.
            DateValue fecha = da.getDate(da.rowCount() - 1, 0);
            toMonth = new MonthValue(fecha);
        }
    }
    dt.addParam("Mes inicial", "" + fromMonth);
    dt.addParam("Mes final", "" + toMonth);

    // Only years are compared, so 2015 to 2025 passes and 2015 to 2026 fails, whatever the months.
    if (toMonth.year > fromMonth.year + 10) {
        throw new AppException("El período es demasiado grande.");
    }

    // The filter runs from the start of fromMonth's range to the end of toMonth's range, both ends
    // inclusive.
    String filter = "AND a.fechaEmision>=" + fromMonth.toRange().start.toSql() +
            " AND " + "a.fechaEmision<=" + toMonth.toRange().end.toSql() + " ";
    if (idSeller != -1) {
        filter += "AND a.idVendedor=" + idSeller + " ";
        String strVendedor = EmpleadoDao.queryNombre(db, idSeller);
        dt.addParam("Vendedor", strVendedor);
    }

    // The divisions assume fechaEmision is a yyyymmdd number: 20240315/10000 gives year 2024, and
    // /100 gives 202403, which the loop below reduces to month 3 with % 100.
    String sql =
            "SELECT A_ANO, A_MES, B_ID, B_RUT, B_NOMBRE, SUM(A_VENTANEX) FROM " +
                    "(SELECT a.fechaEmision/10000 AS A_ANO, a.fechaEmision/100 AS A_MES, " +
                    "b.id AS B_ID, b.rut AS B_RUT, b.nombre AS B_NOMBRE, " +
                    "a.Neto+a.Exento AS A_VENTANEX, a.CostoNEX AS A_COSTONEX " +
                    "FROM FacturaV a, Empleado b " +
                    "WHERE a.idVendedor=b.id " + filter +
                    "UNION ALL " +

                    "SELECT a.fechaEmision/10000 AS A_ANO, a.fechaEmision/100 AS A_MES, " +
                    "b.id AS B_ID, b.rut AS B_RUT, b.nombre AS B_NOMBRE, " +
                    "a.Neto+a.Exento AS A_VENTANEX, a.CostoNEX AS A_COSTONEX " +
                    "FROM BoletaV a, Empleado b " +
                    "WHERE a.idVendedor=b.id " + filter +
                    "UNION ALL " +

                    "SELECT a.fechaEmision/10000 AS A_ANO, a.fechaEmision/100 AS A_MES, " +
                    "b.id AS B_ID, b.rut AS B_RUT, b.nombre AS B_NOMBRE, " +
                    "a.Neto+a.Exento AS A_VENTANEX, a.CostoNEX AS A_COSTONEX " +
                    "FROM NotaDV a, Empleado b " +
                    "WHERE a.idVendedor=b.id " + filter +
                    "UNION ALL " +

                    "SELECT a.fechaEmision/10000 AS A_ANO, a.fechaEmision/100 AS A_MES, " +
                    "b.id AS B_ID, b.rut AS B_RUT, b.nombre AS B_NOMBRE, " +
                    "a.Neto+a.Exento AS A_VENTANEX, a.CostoNEX AS A_COSTONEX " +
                    "FROM FacturaCV a, Empleado b " +
                    "WHERE a.idVendedor=b.id " + filter +
                    "UNION ALL " +

                    "SELECT a.fechaEmision/10000 AS A_ANO, a.fechaEmision/100 AS A_MES, " +
                    "b.id AS B_ID, b.rut AS B_RUT, b.nombre AS B_NOMBRE, " +
                    "-a.Neto-a.Exento AS A_VENTANEX, -a.CostoNEX AS A_COSTONEX " +
                    "FROM NotaCV a, Empleado b " +
                    "WHERE a.idVendedor=b.id " + filter +
                    ") " +
                    "GROUP BY A_ANO, A_MES, B_ID, B_RUT, B_NOMBRE ";
    if (groupMode == 0) {
        sql += "ORDER BY A_ANO, A_MES, B_NOMBRE, B_RUT";
    } else {
        sql += "ORDER BY B_ID, B_NOMBRE, B_RUT, A_ANO, A_MES";
    }
    dt.fill(db, sql);

    // The total is taken before any column is rewritten or removed, while column 5 still holds the
    // sums.
    dt.addParam("Total Venta(neta)", dt.sumColumn(5));

    for (int i = 0; i < dt.rowCount(); i++) {
        MonthValue mv = new MonthValue();
        mv.month = dt.getInt(i, 1) % 100;
        mv.year = dt.getInt(i, 0);
        // rellenamos la columna del mes
        dt.setValue(i, 0, "" + mv);
    }
    // Dropping the A_MES column shifts the seller id to index 1, which is then keyed as
    // idVendedor.
    dt.removeColumn(1);
    dt.setColumnKey(1, "idVendedor");

    dt.setHeaders(new String[]{"Mes", "RUT", "Nombre", "Neto+Exento"});
    dt.setNumericColumns(new int[]{3});

    return dt;
}
}
