/*
 * Builds the internal guide listing from OrdenTrabajoEM rows; each filter becomes an SQL fragment
 * plus an info line on the table. Filters are appended to both halves of a UNION ALL, so annulled
 * guides, which show only a date, a number and a NULA marker, are filtered the same way. After the
 * query, rows are filtered by work order in Java. Each remaining row is then filled with its quote
 * number and, unless hidden, the related guide and invoice numbers found through DocRelV.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Util;

public class GuiaInternaReport {

	public static DataTable build(DbSession db, int orden, int idCliente, DateRange rangoFechaEmision, int nCotizacion,
			String nOT, int numFactura, String obs, boolean ocultarFacturaYReferencias) throws Exception {
		DataTable q = new DataTable("LISTADO DE GU\u00cdAS INTERNAS");
		// Each filter treats -1 or null as not set. Each filter in use adds an AND clause to
		// filtro and a line to the report info.
		String filtro = "";
		if (idCliente != -1) {
			filtro += "AND a.IdCliente='" + idCliente + "' ";
			String nombreCliente = ClienteServicio.consultarNombre(db, idCliente);
			q.addInfo("Cliente", nombreCliente);
		}
		if (rangoFechaEmision != null) {
			filtro += "AND a.FechaEmision>='" + DateFormatter.formatDate(rangoFechaEmision.start) + "' ";
			filtro += "AND a.FechaEmision<='" + DateFormatter.formatDate(rangoFechaEmision.end) + "' ";
			q.addInfo("Período Emisión", rangoFechaEmision + "");
		}
		if (nCotizacion != -1) {
			filtro += "AND a.numero IN (SELECT nOTEM FROM Cotizacion " + "WHERE numero=" + nCotizacion
					+ " AND nOTEM IS NOT NULL) ";
			q.addInfo("Cotizaci\u00f3n", nCotizacion + "");
		}
		if (nOT != null) {
			q.addInfo("Orden Trabajo", nOT);
		}
		if (numFactura != -1) {
			// Keeps guides whose quote is linked to the invoice either directly or through a guía
			// that the invoice covers; both paths reach the guide through the quote's nOTEM.
			filtro += "AND a.numero IN (SELECT a.nOTEM FROM Cotizacion a, DocRelV b, FacturaV c "
					+ "WHERE a.idDoc=b.idDoc AND b.idDocRel=c.idDoc AND c.numero=" + numFactura + " AND a.nOTEM IS NOT NULL "
					+ "UNION DISTINCT "
					+ "SELECT a.nOTEM FROM Cotizacion a, DocRelV b, GuiaV c, DocRelV d, FacturaV e "
					+ "WHERE a.idDoc=b.idDoc AND b.idDocRel=c.idDoc AND c.idDoc=d.idDoc AND d.idDocRel=e.idDoc AND e.numero="
					+ numFactura + " AND a.nOTEM IS NOT NULL) ";
			q.addInfo("N° Factura", numFactura + "");
		}
		if (obs != null && obs.length() > 0) {
			// The observation text is normalized and matched against the normalized column
			// a.obsNorm.
			filtro += DteImporter.buildTextFilter(Util.normalize(obs), "a.obsNorm");
			q.addInfo("filtro obs.", obs);
		}
		// Columns 4, 7 and 8 start empty and are filled in the loop with quote, guía and invoice
		// numbers. The last column flags annulled rows and is removed before returning.
		String sql = "SELECT a.FechaEmision, a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, a.nombreTrabajo, "
				+ "'', a.ordenTrabajo, a.ordenCompra, '', '', a.obs, 0 "
				+ "FROM OrdenTrabajoEM a, Cliente b WHERE a.IdCliente=b.id "
				+ "AND (a.anulada IS NULL OR a.anulada<>1) " + filtro + "UNION ALL "
				+ "SELECT a.FechaEmision, a.Numero AS A_NUMERO, '***  N U L A  ***' AS B_NOMBRE, "
				+ "'', '', '', '', '', '', '', 1 " + "FROM OrdenTrabajoEM a WHERE a.anulada=1 " + filtro;
		// Any orden other than 0 or 1 adds no ORDER BY.
		if (orden == 0) {
			sql += "ORDER BY A_NUMERO ";
		} else if (orden == 1) {
			sql += "ORDER BY B_NOMBRE, A_NUMERO ";
		}
		q.fill(DbHelper.getConnection(db), sql);
		for (int i = 0; i < q.rowCount(); i++) {
			int idOTEM = (Integer) q.getValue(i, 1);
			// The work-order filter runs here rather than in SQL. Commas and hyphens become
			// spaces, and the row stays if the text equals nOT or contains it next to a space. For
			// example, "120-121" becomes "120 121", which contains " 121", so nOT "121" keeps the
			// row.
			if (nOT != null) {
				String aux = "" + q.getValue(i, 5);
				aux = aux.replace(",", " ");
				aux = aux.replace("-", " ");
				if (!aux.equals(nOT) && aux.indexOf(nOT + " ") == -1 && aux.indexOf(" " + nOT) == -1) {
					q.removeRow(i);
					// Steps back so the row that moved into position i is not skipped.
					i--;
					continue;
				}
			}
			DataTable dt = DbHelper.selectTable(db,
					"SELECT numero, idDoc FROM Cotizacion WHERE nOTEM=" + idOTEM);
			// Only the first linked quote is used. A guide without a quote keeps columns 4, 7 and
			// 8 empty.
			if (dt.rowCount() == 0) { continue; }
			int cot_numero = (Integer) dt.getValue(0, 0);
			int idDocCot = (Integer) dt.getValue(0, 1);
			q.setCell(i, 4, Integer.valueOf(cot_numero));
			if (ocultarFacturaYReferencias) { continue; }
			dt = DbHelper.selectTable(db,
					"SELECT b.numero, b.tipo FROM DocRelV a, GuiaV b "
					+"WHERE a.idDocRel=b.idDoc AND a.idDoc="+idDocCot);
			if (dt.rowCount() != 0) {
				String s = "" + dt.getValue(0, 0);
				// Several related numbers are joined with commas, for example "15, 18".
				for (int aux = 1; aux < dt.rowCount(); aux++) {
					s += ", "+dt.getValue(aux, 0);
				}
				q.setCell(i, 7, (Object) s);
			}
			// Finds invoices linked directly to the quote plus invoices reached through one of its
			// guías; UNION DISTINCT drops an invoice found both ways.
			dt = DbHelper.selectTable(db,
					"SELECT b.numero, b.tipo FROM DocRelV a, FacturaV b "
					+"WHERE a.idDocRel=b.idDoc AND a.idDoc="+idDocCot
					+" UNION DISTINCT "
					+"SELECT d.numero, d.tipo FROM DocRelV a, GuiaV b, DocRelV c, FacturaV d "
					+"WHERE a.idDocRel=b.idDoc AND b.idDoc=c.idDoc "
					+"AND c.idDocRel=d.idDoc AND a.idDoc="+idDocCot);
			if (dt.rowCount() != 0) {
				String s = "" + dt.getValue(0, 0);
				for (int aux = 1; aux < dt.rowCount(); aux++) {
					s += ", "+dt.getValue(aux, 0);
				}
				q.setCell(i, 8, (Object) s);
			}
		}
		q.addInfo("Cantidad de Guías Internas", q.rowCount());
		// Drops the annulled flag, leaving ten columns to match the headers.
		q.removeColumn(10);
		q.setHeaders(new String[] { "Fecha", "N\u00famero", "Cliente",
				"Detalle Trabajo", "N\u00b0Cotizaci\u00f3n", "N\u00b0 OT", "N\u00b0 OC", "N\u00b0 Guía", "Factura", "Obs" });
		q.setNumericColumns(new int[] { 4, 5, 6, 7, 8 });
		if (ocultarFacturaYReferencias) {
			// Hiding columns 5 to 8 removes the OT, OC, guía and invoice columns from view.
			q.setColumnHidden(8, true);
			q.setColumnHidden(7, true);
			q.setColumnHidden(6, true);
			q.setColumnHidden(5, true);
		}
		return q;
	}
}
