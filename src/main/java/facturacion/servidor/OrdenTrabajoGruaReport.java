/*
 * Lists crane work orders from OTGrua with client, operator, times, minutes and amounts, and shows
 * annulled orders as NULA rows. After filling, the table totals minutes as hours, converts each
 * closed order's minutes to hours, blanks the values of annulled orders and joins the related
 * sales documents into the Factura column. The columns then shrink to either a full view or an
 * office summary without the hour columns.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.math.RoundingMode;

import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.SqlTime;

public class OrdenTrabajoGruaReport {

	public static DataTable build(DbSession db, int orden, int idCliente, DateRange rangoFechas, int idEmpleado,
			boolean soloSinCerrar, boolean soloCerradas, boolean resumidoOficina) throws Exception {
		DataTable report = new DataTable("LISTADO DE \u00d3RDENES DE TRABAJO");
		String filtro = "";
		if (idCliente != -1) {
			filtro += "AND a.IdCliente=" + idCliente + " ";
			String nombreCli = ClienteServicio.consultarNombre(db, idCliente);
			report.addInfo("Cliente", nombreCli);
		}
		if (rangoFechas != null) {
			filtro += "AND a.fecha>='" + DateFormatter.formatDate(rangoFechas.start) + "' ";
			filtro += "AND a.fecha<='" + DateFormatter.formatDate(rangoFechas.end) + "' ";
			report.addInfo("Período", rangoFechas + "");
		}
		if (idEmpleado != -1) {
			filtro += "AND a.IdEncargado=" + idEmpleado + " ";
			String nombreOper = EmpleadoDao.queryNombre(db, idEmpleado);
			report.addInfo("Empleado", nombreOper);
		}
		if (soloSinCerrar) {
			filtro += "AND a.horaLlegada IS NULL ";
			report.addInfo("estado", "s\u00f3lo sin cerrar");
		}
		// Setting both flags makes the two arrival-time conditions contradict each other, so the
		// listing comes back empty.
		if (soloCerradas) {
			filtro += "AND a.horaLlegada IS NOT NULL ";
			report.addInfo("estado", "s\u00f3lo cerradas");
		}
		// The empty text column becomes Factura, the constant 0 or 1 flags annulled rows, and
		// fechaLlegada is the last column.
		String sql = "SELECT a.idDoc, a.fecha AS A_FECHA, a.numero AS A_NUMERO, b.nombre AS B_NOMBRE, b.Rut AS B_RUT, a.totalNormal, a.totalRecargo, a.horaSalida, a.horaLlegada, "
				+ "a.minutosNormales, a.minutosRecargo, a.minutosNormales+a.minutosRecargo, a.total, '', 0, c.nombre, a.fechaLlegada FROM OTGrua a, Cliente b, Empleado c WHERE a.idCliente=b.id AND a.idEncargado=c.id "
				+ filtro + "UNION ALL " + "SELECT a.idDoc, a.fecha, a.numero AS A_NUMERO, '***  N U L A  ***' AS B_NOMBRE, "
				+ "'' AS B_RUT, 0, 0, 0, 0, 0, 0, 0, 0, '', 1, '', a.fecha " + "FROM OTGrua a WHERE a.Anulada=1 "
				+ filtro;
		if (orden == 0) {
			sql += "ORDER BY A_NUMERO";
		} else if (orden == 1) {
			sql += "ORDER BY B_NOMBRE, B_RUT, A_NUMERO";
		} else if (orden == 2) {
			sql += "ORDER BY A_FECHA, A_NUMERO";
		}
		report.fill(db, sql);
		// The loop below reads idDoc by name and addresses the other columns from fecha at 0 to
		// fechaLlegada at 15: minutes at 8 to 10, amount at 11, Factura at 12 and the annulled
		// flag at 13.
		report.setKeyColumn(0, "idDoc");
		// totalizar horas brutas
		report.addSummary("Horas Normales", toHours(report.getLong(8)));
		// These summaries are taken before the loop turns minutes into hours, so they add the raw
		// minute values, and toHours converts each total.
		report.addSummary("Horas Recargo", toHours(report.getLong(9)));
		report.addSummary("Horas Totales", toHours(report.getLong(10)));
		// minutos a horas
		for (int i = 0; i < report.rowCount(); i++) {
			int anulada = report.getInt(i, 13);
			// Annulled rows have their zeros blanked from RUT through the hour columns and skip
			// the document lookup.
			if (anulada == 1) { // anuladas
				report.setCell(i, 4, (Object) "");
				report.setCell(i, 5, (Object) "");
				report.setCell(i, 6, (Object) "");
				report.setCell(i, 7, (Object) "");
				report.setCell(i, 8, (Object) "");
				report.setCell(i, 9, (Object) "");
				report.setCell(i, 10, (Object) "");
				report.setCell(i, 11, (Object) "");
				continue;
			}
			DateValue fecha = report.getDate(i, 0);
			DateValue fechaLlegada = report.getDate(i, 15);
			// An order without an arrival date is still open, so its hour columns are left blank.
			if (fechaLlegada != null) {
				report.setCell(i, 8, toHours(report.getInt(i, 8)));
				report.setCell(i, 9, toHours(report.getInt(i, 9)));
				report.setCell(i, 10, toHours(report.getInt(i, 10)));
				// When the arrival date differs from the order date, the arrival time in column 7
				// is marked with "(*)".
				if (fecha.compareTo(fechaLlegada) != 0) {
					SqlTime sqlTime = report.getSqlTime(i, 7);
					report.setCell(i, 7, (Object) (sqlTime + "(*)"));
				}
			} else {
				report.setCell(i, 8, (Object) "");
				report.setCell(i, 9, (Object) "");
				report.setCell(i, 10, (Object) "");
			}
			int idDoc = report.getValue(i, "idDoc");
			// Each related document is shown as its type abbreviation followed by its number, in
			// ascending IdDocRel order and separated by ", ". The trailing separator is cut before
			// the cell is set.
			DataTable relTable = DbHelper.selectTable(db,
					"SELECT IdDocRel FROM DocRelV WHERE idDoc=" + idDoc + " ORDER BY IdDocRel");
			String f = "";
			for (int j = 0; j < relTable.rowCount(); j++) {
				int idDocRel = relTable.getInt(j, 0);
				DocumentRef relacionado = DteImporter.loadSalesDocument(db, idDocRel);
				f += DocumentType.abreviatura(relacionado.tipo) + relacionado.numero + ", ";
			}
			if (f.length() > 0) {
				report.setCell(i, 12, (Object) f.substring(0, f.length() - 2));
			}
		}
		report.addInfo("Cantidad de \u00d3rdenes", report.rowCount());
		// Total General is the sum of the amount column in column 11.
		report.addInfo("Total General", report.getLong(11));
		// Removes the annulled flag, so the operator moves to column 13 and fechaLlegada to column
		// 14.
		report.removeColumn(13);
		report.addFooter(13, "(oficina)", "");
		if (resumidoOficina) {
			// Columns are removed from the highest index down so each removal leaves the lower
			// indices unchanged. This drops fechaLlegada, the three hour columns and the RUT.
			report.removeColumn(14);
			report.removeColumn(10);
			report.removeColumn(9);
			report.removeColumn(8);
			report.removeColumn(3);
			report.setHeaders(new String[] { "Fecha", "N\u00famero", "Cliente", "$ H.Normales", "$ H.Recargos",
					"H.Salida", "H.Llegada", "Monto", "Factura", "Empleado" });
			report.setNumericColumns(new int[] { 1, 4, 5, 8 });
		} else {
			report.removeColumn(14);
			report.removeColumn(3);
			report.setHeaders(new String[] { "Fecha", "N\u00famero", "Cliente", "$ H.Normales", "$ H.Recargos",
					"H.Salida", "H.Llegada", "H.Normales", "H.Recargo", "H.Totales", "Monto", "Factura", "Empleado" });
			report.setNumericColumns(new int[] { 1, 4, 5, 8, 9, 10, 11 });
		}
		return report;
	}

	/**
	 * Divides minutes by 60 and keeps two decimals, rounding half up: 90 minutes gives 1.50 and
	 * 100 minutes gives 1.67.
	 */
	private static BigDecimal toHours(long minutosTotal) {
		BigDecimal normalHoras = new BigDecimal(minutosTotal).divide(new BigDecimal(60), 2, RoundingMode.HALF_UP);
		normalHoras.setScale(2);
		return normalHoras;
	}
}
