/*
 * Builds the attendance report. It joins employees with their attendance rows, optionally narrowed
 * by employee, date range and active state, and loads the result into a table. It then rewrites
 * the time and minute cells as display text while summing minutes for the three total lines.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateRange;
import reutil.DbSession;
import reutil.SqlTime;

public class AttendanceReport {
	public static DataTable buildAttendanceReport(DbSession session, int orden, int idEmpleado, DateRange rango, int filtro)
			throws Exception {
		DataTable tabla = new DataTable();
		String sql = "SELECT a.id, b.fecha, a.nombre, b.horaIni, b.horaFin, b.minutosNormales, b.minutosExtra, b.obs " +

				"FROM Empleado a, Asistencia b WHERE a.id=b.idEmpleado ";
		// An idEmpleado of -1 skips this condition, so every employee is listed.
		if (idEmpleado != -1) {
			sql += "AND a.id=" + idEmpleado + " ";
			tabla.addInfo("Empleado", EmpleadoDao.queryNombre(session, idEmpleado));
		}
		if (rango != null) {
			// Both date bounds are inclusive.
			sql += "AND b.fecha>='" + rango.start.toSqlString() + "' AND b.fecha<='" + rango.end.toSqlString() + "' ";
			tabla.addInfo("Período", "" + rango);
		}
		// Any filtro other than these two constants keeps active and inactive employees together.
		if (filtro == DocumentType.ACTIVE_ONLY) {
			sql += "AND a.inactivo=0 ";
			tabla.addInfo("filtro", "sólo activos");
		}
		if (filtro == DocumentType.INACTIVE_ONLY) {
			sql += "AND a.inactivo=1 ";
			tabla.addInfo("filtro", "sólo inactivos");
		}
		// An orden of 0 sorts by date first; any other value keeps each employee's rows together,
		// sorted by name, then rut, then date.
		if (orden == 0) {
			sql += "ORDER BY b.fecha, a.nombre, a.rut";
		} else {
			sql += "ORDER BY a.nombre, a.rut, b.fecha";
		}
		tabla.load(session, sql);
		tabla.setIdColumn(0, "idEmpleado");
		int totalNormales = 0;
		int totalExtra = 0;
		// Indices 2 to 5 are entry time, exit time, normal minutes and extra minutes, the
		// positions those columns have in the seven names set at the end.
		for (int fila = 0; fila < tabla.rowCount(); fila++) {
			SqlTime entrada = tabla.getTime(fila, 2), salida = tabla.getTime(fila, 3);
			int minutosNormales, minutosExtra;
			if (entrada != null)
				tabla.setValue(fila, 2, (Object) (entrada.toHoursString() + " hrs"));
			else
				tabla.setValue(fila, 2, (Object) "");
			if (salida != null)
				tabla.setValue(fila, 3, (Object) (salida.toHoursString() + " hrs"));
			else
				tabla.setValue(fila, 3, (Object) "");
			// Minutes are read and added only when both times are present; otherwise both minute
			// cells are blanked and the row adds nothing to the totals.
			if (entrada != null && salida != null) {
				minutosNormales = tabla.getInt(fila, 4);
				tabla.setValue(fila, 4, (Object) SqlTime.formatMinutes(minutosNormales));
				minutosExtra = tabla.getInt(fila, 5);
				tabla.setValue(fila, 5, (Object) SqlTime.formatMinutes(minutosExtra));
				totalNormales += minutosNormales;
				totalExtra += minutosExtra;
			} else {
				tabla.setValue(fila, 4, (Object) "");
				tabla.setValue(fila, 5, (Object) "");
			}
		}
		// Hours worked are normal plus extra minutes, so 480 and 60 give 540 minutes, passed to
		// formatMinutes.
		tabla.addTotal("N° Horas Trabajadas", (Object) SqlTime.formatMinutes(totalNormales + totalExtra));
		tabla.addTotal("  N° Horas Normales", (Object) SqlTime.formatMinutes(totalNormales));
		tabla.addTotal("  N° Horas Extra", (Object) SqlTime.formatMinutes(totalExtra));
		tabla.setColumnNames(new String[] { "Fecha", "Nombre", "Hora entrada", "Hora salida", "Horas normales", "Horas extra", "Obs" });
		tabla.setRightAlignedColumns(new int[] { 2, 3, 4, 5 });
		return tabla;
	}
}
