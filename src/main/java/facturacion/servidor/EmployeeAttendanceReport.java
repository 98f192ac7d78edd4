/*
 * Builds per-employee totals of attendance days and worked minutes, optionally for a single
 * employee and a date range; attendance rows with no start time are skipped. Minutes are summed in
 * SQL, totalled into footer lines, then each row's minute cells are replaced with SqlTime values.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.SqlTime;

/**
 * Generates a list of total hours worked by employee filtered by optional date
 * range.
 */
public class EmployeeAttendanceReport {

    public static DataTable buildEmployeeHours(DbSession con, int orderedBy,
            int idEmpleado, DateRange dr) throws Exception {

        DataTable result = new DataTable("TOTALES HORAS ASISTIDAS POR EMPLEADO");
        // COUNT(b.fecha) counts the matching attendance rows per employee, shown as the number of
        // days.
        String sql = "SELECT a.id, a.Rut, a.Nombre, COUNT(b.fecha), SUM(b.minutosNormales), SUM(b.minutosExtra), SUM(b.minutosNormales+b.minutosExtra) FROM Empleado a, Asistencia b WHERE a.id=b.idEmpleado AND b.horaIni IS NOT NULL ";

        if (idEmpleado != -1) {
            sql += "AND a.id=" + idEmpleado + " ";
            result.addInfo("Empleado", EmpleadoDao.queryNombre(con, idEmpleado));
        }
        if (dr != null) {
            sql += "AND b.Fecha>='" + DateFormatter.toSqlDate(dr.start) + "' ";
            sql += "AND b.Fecha<='" + DateFormatter.toSqlDate(dr.end) + "' ";
            result.addInfo("Período", "" + dr);
        }

        sql += "GROUP BY a.id, a.Rut, a.Nombre ";

        // 0 orders by name then Rut; 1 orders by summed minutosTotales, highest first; other
        // values add no ORDER BY.
        if (orderedBy == 0) {
            sql += "ORDER BY a.Nombre, a.Rut ";
        } else if (orderedBy == 1) {
            sql += "ORDER BY SUM(b.minutosTotales) DESC";
        }

        result.load(con, sql);
        result.setKeyColumn(0, "idEmpleado"); // columna de clave
        // The totals must be taken before the loop below turns the minute cells into SqlTime
        // values; columns 3, 4 and 5 line up with the normal, extra and total hour headers.
        result.addTotal("N° Horas Trabajadas", (Object) SqlTime.fromMinutes(result.columnTotal(5)));
        result.addTotal("  N° Horas Normales", (Object) SqlTime.fromMinutes(result.columnTotal(3)));
        result.addTotal("  N° Horas Extra", (Object) SqlTime.fromMinutes(result.columnTotal(4)));

        for (int i = 0; i < result.rowCount(); i++) {
            result.setValue(i, 3, (Object) SqlTime.fromMinutes(result.getValue(i, 3)));
            result.setValue(i, 4, (Object) SqlTime.fromMinutes(result.getValue(i, 4)));
            result.setValue(i, 5, (Object) SqlTime.fromMinutes(result.getValue(i, 5)));
        }

        result.setHeaders(new String[]{"RUT", "Nombre", "Cant.Días", "N°Horas Normales", "N°Horas Extra", "N°Horas Totales"});
        result.setNumberColumns(new int[]{2});

        return result;
    }
}
