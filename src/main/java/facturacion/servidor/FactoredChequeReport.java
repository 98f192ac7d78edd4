/*
 * Lists factored cheques by building one shared filter string and applying it to two SELECTs
 * joined with UNION ALL. The first SELECT covers cheques received from clients, and the second
 * covers cheques tied to a supplier through the payment's factoring id. Each parameter adds its
 * condition and a report header only when it is set, so -1 ids and null periods are skipped. After
 * loading, the report gets a total of the amount column, its titles and its numeric columns.
 */
package facturacion.servidor;

public class FactoredChequeReport {

	public static reutil.DataTable listFactoredCheques(reutil.DbSession session, int orden, int clienteId, int proveedorId, reutil.DateRange periodoFactoring, reutil.DateRange periodoRecibo, reutil.DateRange periodoCheque, boolean soloConDeuda, boolean soloVencidas) throws Exception {
		reutil.DataTable report = new reutil.DataTable("LISTADO DE CHEQUES FACTORIZADOS");
		// The same conditions are appended to both union branches, so every alias used here (a, c,
		// d) must exist in each branch.
		String filtro = "";

		if (clienteId != -1) {
			filtro += "AND a.IdCliente=" + clienteId + " ";
			report.addHeader("Cliente", ClienteServicio.consultarNombre(session, clienteId));
		}

		if (proveedorId != -1) {
			filtro += "AND c.idProveedor=" + proveedorId + " ";
			report.addHeader("Proveedor", facturacion.servidor.ProveedorDao.queryNombre(session, proveedorId));
		}

		if (periodoFactoring != null) {
			filtro += "AND c.fecha>='" + reutil.DateFormatter.toSqlDate(periodoFactoring.start) + "' ";
			filtro += "AND c.fecha<='" + reutil.DateFormatter.toSqlDate(periodoFactoring.end) + "' ";
			report.addHeader("Período Factoring", "" + periodoFactoring);
		}

		if (periodoRecibo != null) {
			filtro += "AND a.fecha>='" + reutil.DateFormatter.toSqlDate(periodoRecibo.start) + "' ";
			filtro += "AND a.fecha<='" + reutil.DateFormatter.toSqlDate(periodoRecibo.end) + "' ";
			report.addHeader("Período Recibo", "" + periodoRecibo);
		}

		if (periodoCheque != null) {
			filtro += "AND a.FechaCheque>='" + reutil.DateFormatter.toSqlDate(periodoCheque.start) + "' ";
			filtro += "AND a.FechaCheque<='" + reutil.DateFormatter.toSqlDate(periodoCheque.end) + "' ";
			report.addHeader("Período Fecha Cheque", "" + periodoCheque);
		}

		// Both debt filters require docCancelado=0, so when both are on that condition simply
		// appears twice.
		if (soloConDeuda == true) {
			filtro += "AND d.docCancelado=0 ";
			report.addHeader("Filtro", "Sólo facturas con deuda");
		}
		if (soloVencidas == true) {
			// A cheque counts as overdue when its due date is on or before the current date, taken
			// when the report is built.
			filtro += "AND d.docCancelado=0 AND a.fechaVencimiento<='" + new reutil.DateValue().toSqlString() + "' ";
			report.addHeader("Filtro", "Sólo facturas vencidas");
		}

		// cheques factored from clients ('C') and from suppliers ('P')
		String consulta = "SELECT a.id AS A_ID, a.fecha AS A_FECHA, 'C', b.nombre, e.nombre, a.numero, a.fechaCheque AS A_FECHACHEQUE, a.monto AS A_MONTO, c.fecha, c.id AS C_ID " + "FROM Pago a, Cliente b, FactoringCheques c, DetalleFactoringCheques d, Banco e " + "WHERE a.IdCliente=b.Id AND a.id=d.idPago AND c.id=d.nDoc AND a.idBanco=e.id AND d.docDevuelto=0 " + filtro + "UNION ALL " + "SELECT a.id AS A_ID, a.fecha AS A_FECHA, 'P', b.nombre, e.nombre, a.numero, " + "a.fechaCheque AS A_FECHACHEQUE, a.monto AS A_MONTO, c.fecha, c.id AS C_ID " + "FROM Pago a, Proveedor b, FactoringCheques c, DetalleFactoringCheques d, Banco e " + "WHERE a.idFactoring=b.Id AND a.id=d.idPago AND c.id=d.nDoc AND a.idBanco=e.id AND d.docDevuelto=0 " + filtro;
		// Ordering uses the column aliases because it applies to the whole union. A code outside 0
		// to 4 adds no ORDER BY, so the rows come in whatever order the database returns them.
		if (orden == 0)
			consulta += "ORDER BY A_FECHACHEQUE, A_ID ";
		else if (orden == 1)
			consulta += "ORDER BY A_FECHA, A_ID ";
		else if (orden == 2)
			consulta += "ORDER BY A_ID ";
		else if (orden == 3)
			consulta += "ORDER BY C_ID ";
		else if (orden == 4)
			consulta += "ORDER BY A_MONTO, A_ID ";
		report.load(session, consulta);

		for (int fila = 0; fila < report.getRowCount(); fila++) {
		}
		// Column 7 is the cheque amount, so the total sums client and supplier rows alike.
		report.addHeader("Monto Total", report.sumColumn(7));
		report.setColumnTitles(new String[] { "ID Pago", "F.Recibo", " ", "Cliente", "Banco", "Número", "Fecha Cheque", "Monto", "Fecha Factoring", "Id Factoring" });
		// Columns 0, 7 and 9 are the payment id, the amount and the factoring id.
		report.setNumericColumns(new int[] { 0, 7, 9 });
		return report;
	}

}
