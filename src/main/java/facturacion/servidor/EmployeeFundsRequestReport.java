/*
 * Builds a per-employee summary of funds requests: it joins employees to their SolicitudFondos
 * rows, sums what each one requested and what is still pending, then sets labels and totals on the
 * returned DataTable. Every optional filter narrows the SQL and also records a matching info line
 * on the report.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class EmployeeFundsRequestReport {

    public static DataTable buildFundsRequestReport(DbSession session, int orden, int empleadoId, DateRange periodo, boolean soloNoRendidas) throws Exception {
        DataTable report = new DataTable("TOTALES SOLICITADOS POR EMPLEADO");
        // The second sum is the pending balance of each request. With Monto 500, MontoRendido 200
        // and rendida 0 the term is (500-200)*1 = 300. With rendida 1 it is (300)*0 = 0, so
        // settled requests add nothing.
        String sql = "SELECT a.id, a.Rut, a.Nombre, SUM(b.Monto), SUM((b.Monto-b.MontoRendido)*(1-b.rendida)) "
                + "FROM Empleado a, SolicitudFondos b "
                + "WHERE a.id=b.IdEmpleado ";
        // -1 means all employees; any other id restricts the rows and shows that employee's name
        // as a header line.
        if (empleadoId != -1) {
            sql += "AND a.id=" + empleadoId + " ";
            report.addInfo("Empleado", EmpleadoDao.queryNombre(session, empleadoId));
        }
        if (periodo != null) {
            // Both date bounds are inclusive.
            sql += "AND b.Fecha>='" + DateFormatter.format(periodo.start) + "' ";
            sql += "AND b.Fecha<='" + DateFormatter.format(periodo.end) + "' ";
            report.addInfo("Período", "" + periodo);
        }
        sql += "GROUP BY a.id, a.Rut, a.Nombre ";
        if (soloNoRendidas) {
            // Must come after GROUP BY because it filters on the aggregate, keeping only employees
            // whose total pending balance is above zero.
            sql += "HAVING SUM((b.Monto-b.MontoRendido)*(1-b.rendida))>0 ";
            report.addInfo("Filtro", "No rendidas");
        }
        // Any orden other than 0 or 1 leaves the rows in whatever order the database returns.
        if (orden == 0) {
            sql += "ORDER BY a.Nombre ";
        } else if (orden == 1) {
            sql += "ORDER BY SUM((b.Monto-b.MontoRendido)*(1-b.rendida)) DESC";
        }
        report.load(session, sql);
        // From here on, indices count from Rut, so column 2 is the requested total and column 3
        // the pending total, matching the four headers.
        report.setKeyColumn(0, "idEmpleado");
        report.addInfo("Total Solicitado", report.sumColumn(2));
        report.addInfo("Total por Rendir", report.sumColumn(3));
        report.setHeaders(new String[]{"RUT", "Nombre", "Solicitado", "Por Rendir"});
        report.setNumericColumns(new int[]{2, 3});
        return report;
    }

}
