/*
 * Builds a summary of boletas of one type with one row per day. It queries BoletaV ordered by date
 * and number, then merges each run of same-date rows into first number, last number, count and
 * summed amount, and adds grand totals as info lines. An optional date range, accounting period
 * and branch narrow the query, and each one adds its own info line.
 */
package facturacion.servidor;

import java.util.Vector;

import facturacion.ent.AccountingPeriod;
import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbSession;

public class BoletaSummaryReport {
	public static DataTable buildBoletaSummaryReport(DbSession session, int fpago, DateRange fecha, int tipoBol, int idP, int sucursal)
			throws Exception {
		DataTable reporte = new DataTable("LISTADO DE BOLETAS RESUMIDO");
		String w = "";
		if (fecha != null) {
			w += "AND fechaEmision>='" + fecha.start.toSqlString() + "' AND fechaEmision<='" + fecha.end.toSqlString() + "' ";
			reporte.addInfo("Período", "" + fecha);
		}
		// A value of -1 for idP or sucursal skips that condition.
		if (idP != -1) {
			AccountingPeriod p = PeriodoContableDao.consultarPeriodo(session, idP);
			w += "AND idPeriodoContable=" + idP + " ";
			reporte.addInfo("Período Contable", "" + p);
		}
		if (sucursal != -1) {
			w += "AND idSucursal=" + sucursal + " ";
			reporte.addInfo("Sucursal", (SucursalDao.loadNombreSucursal(session, sucursal)));
		}
		// A label is added only for these five types, but tipoBol always filters the query below.
		if (tipoBol == DocumentType.BOLETA_CON_IVA)
			reporte.addInfo("Tipo Boletas", "Boletas con IVA");
		else if (tipoBol == DocumentType.BOLETA_CON_IVA_ELECTRONICA)
			reporte.addInfo("Tipo Boletas", "Boletas con IVA Electrónicas");
		else if (tipoBol == DocumentType.BOLETA_EXENTA)
			reporte.addInfo("Tipo Boletas", "Boletas Exentas");
		else if (tipoBol == DocumentType.BOLETA_EXENTA_ELECTRONICA)
			reporte.addInfo("Tipo Boletas", "Boletas Exentas Electrónicas");
		else if (tipoBol == DocumentType.COMPROBANTE_PAGO_ELECTRONICO)
			reporte.addInfo("Tipo Boletas", "Comprobantes de Pago Electrónico");
		String sql = "SELECT fechaEmision, Numero, Monto FROM BoletaV WHERE tipo=" + tipoBol + " " + w
				+ "ORDER BY fechaEmision, Numero ";
		DataTable tabla = new DataTable();
		tabla.load(session, sql);
		// With no rows the report keeps its column names and filter info, but no total lines.
		if (tabla.rowCount() == 0) {
			reporte.setColumnNames(new String[] { "Día", "Desde No.", "Hasta No.", "Cant. Boletas", "Monto" });
			return reporte;
		}
		// Rows (day 1, 100, 500), (day 1, 101, 300), (day 2, 102, 200) become day 1 from 100 to
		// 101, count 2, amount 800, and day 2 from 102 to 102, count 1, amount 200.
		for (int i = 0; i < tabla.rowCount(); i++) {
			// agrupa en una fila las boletas consecutivas con la misma fecha
			DateValue min = tabla.getDate(i, 0);
			int desde = (Integer) tabla.getValue(i, 1);
			int hasta = desde;
			long monto = tabla.getLong(i, 2);
			// The inner scan starts at the next row. When the date changes, i steps back so the
			// outer i++ resumes at the row that broke the run.
			i++;
			for (; i < tabla.rowCount(); i++)
				if (min.compareTo(tabla.getDate(i, 0)) == 0) {
					hasta = (Integer) tabla.getValue(i, 1);
					monto += tabla.getLong(i, 2);
				} else {
					i--;
					break;
				}
			Vector vec = new Vector();
			vec.add(min);
			vec.add(desde);
			vec.add(hasta);
			// The count comes from the number range, not from the rows merged: desde 100 and hasta
			// 104 give 5.
			vec.add(hasta - desde + 1);
			vec.add(monto);
			reporte.addRow(vec);
		}
		// Column 4 holds the amounts and column 3 the counts of the grouped rows.
		long montoTotal = reporte.sumColumn(4);
		long cantTotal = reporte.sumColumn(3);
		reporte.addInfo("Monto Total", montoTotal);
		reporte.addInfo("Cantidad Boletas", cantTotal);
		reporte.setColumnNames(new String[] { "Día", "Desde No.", "Hasta No.", "Cantidad Boletas", "Monto" });
		reporte.setRightAlignedColumns(new int[] { 3, 4 });
		return reporte;
	}
}
