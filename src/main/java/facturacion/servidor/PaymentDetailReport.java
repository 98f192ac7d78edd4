/*
 * Builds the supplier payment detail table from one SQL query over payments, suppliers and payment
 * details, adding a WHERE condition and a filter caption for each filter that is given. Each
 * loaded row is then rewritten from the purchase document it references: the document id becomes a
 * readable label, and the placeholder column becomes the document's amount. The raw id is kept in
 * a named column. The total of the paid column, the headers and the currency formatting are set
 * last.
 */
package facturacion.servidor;

/**
 * Genera el informe de detalle de pagos a proveedores.
 */
public class PaymentDetailReport {

    /**
     * RETORNA: DataTable con el informe de detalle de pagos
     * FUNCION: Genera un informe de los pagos del período que corresponden al filtro empleado.
     */
    public static reutil.DataTable buildPaymentReport(
            reutil.DbSession session,
            int formatoReporte,
            int idProveedor,
            reutil.DateRange rango,
            int idTipoPago,
            boolean soloPagosOP,
            boolean soloSobrantes) throws Exception {


	reutil.DataTable dt = new reutil.DataTable("DETALLE DE PAGOS EFECTUADOS");
	// The literal 0 reserves column 8, which is later filled with the document's amount.
	String sql =
            "SELECT a.Id, a.Fecha, b.Nombre, a.Tipo, a.Numero, a.fechaCheque, " +
		"a.Monto, c.IdDoc, 0, c.Monto " +
	    "FROM PagoC a, Proveedor b, DetallePagoC c " +
	    "WHERE a.IdProveedor=b.Id AND a.Id=c.IdPago ";
	// The period is applied only when a start date exists, and the end date is then used as given.
	if (rango != null && rango.start != null) {
	    sql += "AND a.Fecha>='" + reutil.DateFormatter.formatDate(rango.start) + "' ";
	    sql += "AND a.Fecha<='" + reutil.DateFormatter.formatDate(rango.end) + "' ";
	    dt.addFilter("Período", "" + rango);
	}
	if (idTipoPago != -1) {
	    String tipoPago = facturacion.ent.Payment.getPaymentCode(idTipoPago);
	    sql += "AND a.Tipo='" + tipoPago + "' ";
	    dt.addFilter("Forma de Pago", facturacion.ent.Payment.getPaymentName(tipoPago));
	}
	if (idProveedor != -1) {
	    sql += "AND a.IdProveedor=" + idProveedor + " ";
	    dt.addFilter("Proveedor", ProveedorDao.queryNombre(session, idProveedor));
	}
	// When both flags are set, both conditions are ANDed, so a document must appear in both
	// tables, and two "Filtro" captions are added.
	if (soloPagosOP) {
	    sql += "AND c.idDoc IN (SELECT idDoc FROM OrdenCompra) ";
	    dt.addFilter("Filtro", "sobre Órdenes de Compra");
	}
	if (soloSobrantes) {
	    sql += "AND c.idDoc IN (SELECT idDoc FROM SobrantePagoC) ";
	    dt.addFilter("Filtro", "sólo sobrantes de pago");
	}
	// 0 sorts by date, 1 by supplier name, and any other value by payment amount.
	if (formatoReporte == 0) {
	    sql += "ORDER BY a.Fecha, a.Id, c.IdDoc ";
	} else if (formatoReporte == 1) {
	    sql += "ORDER BY b.Nombre, a.Fecha, a.Id, c.IdDoc ";
	} else {
	    sql += "ORDER BY a.Monto, a.fecha, a.id, c.idDoc";
	}
	dt.load(session, sql);
	dt.addDefaultColumn("idDoc", null);

	// Column 7 still holds the numeric document id here; it is overwritten with text below, which
	// is why the id is saved to "idDoc" at the end of each pass.
	for (int fila = 0; fila < dt.rowCount(); fila++) {
	    int idDocumento = dt.getInt(fila, 7);
	    facturacion.ent.DocumentRef ref = DteImporter.queryPurchaseDocument(session, idDocumento);
	    if (ref.tipo == facturacion.ent.DocumentType.TIPO_SOBRANTE) {
		dt.setValue(fila, 7, (Object) "Sobrante");
		dt.setValue(fila, 8, (Object) "");
	    } else {
		dt.setValue(fila, 7, (Object) (facturacion.ent.DocumentType.getNombreTipo(ref.tipo) + ref.numero));
		dt.setValue(fila, 8, ref.monto);
	    }
	    dt.setNamedValue(fila, "idDoc", Integer.valueOf(idDocumento));
	}
	// Sums column 9, the amount of each payment applied to its document.
	dt.addFilter("Monto Total", dt.sumColumn(9));

	dt.setHeaders(new String[] { "ID", "Fecha", "Proveedor", "Tipo", "N°Cheque",
		"Fecha Cheque", "Monto", "Documento", "Monto doc", "Pagado" });
	dt.setCurrencyColumns(new int[] { 6, 8, 9 });
	return dt;
    }

}
