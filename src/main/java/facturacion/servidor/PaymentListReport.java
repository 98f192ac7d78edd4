/*
 * Lists received payment lists, joining each list with its reason and status. Optional date,
 * status, reason and contained-payment filters narrow the rows, and each active filter is also
 * recorded as a report parameter. A total of the list amounts is added at the end.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class PaymentListReport {

	public static DataTable buildPaymentList(
            DbSession session,
			// 0=fecha, 1=# lista
			int tipoOrden,
			DateRange perFecha, // nulo=todos
			int idEstado, // -1=todos
			int idMotivoGlb, // -1=todos
			int idSubPago // -1=todos, ID del Pago que debe contener
			) throws Exception
	{
        // Para considerar parámetros adicionales
        DataTable summary = new DataTable("LISTADO DE LISTAS DE PAGOS RECIBIDOS");
        String sRest = "";
        if (perFecha != null) {
            sRest += "AND a.Fecha>='"+DateFormatter.toSql(perFecha.start)+"' ";
            sRest += "AND a.Fecha<='"+DateFormatter.toSql(perFecha.end)+"' ";
            summary.addParam("Per\u00edodo", ""+perFecha);
        }
        if (idEstado != -1) {
            // The status filter tests c.Id, which the join ties to a.idEstado.
            sRest += "AND c.Id="+idEstado+" ";
            summary.addParam("Estado",
                PaymentListStatusService.queryPaymentStatusName(session, idEstado));
        }
        if (idMotivoGlb != -1) {
            sRest += "AND b.Id="+idMotivoGlb+" ";
            summary.addParam("Motivo general",
                PaymentListReasonDao.queryPaymentListReasonName(session, idMotivoGlb));
        }
        if (idSubPago != -1) {
            // Inside the subquery the alias a names DetalleListaPagosV, so a.nDoc is compared with
            // the outer list's a.id, and only lists containing the given payment remain.
            sRest += "AND a.id IN (SELECT a.nDoc FROM DetalleListaPagosV a WHERE a.idPago="+idSubPago+") ";
            summary.addParam("incluye Pago de ID", ""+idSubPago);
        }

        // Listas de pagos con su motivo y estado
        String sql = "SELECT a.Id AS A_ID, a.Fecha AS A_FECHA, a.titulo, a.nDocs, a.monto, b.nombre, c.nombre FROM ListaPagosV a, MotivoListaPagosV b, EstadoListaPagosV c WHERE a.idMotivo=b.id AND a.idEstado=c.id ";
        sql += sRest+" ";

        // Ordenmiento
        if (tipoOrden == 0)
            sql += "ORDER BY A_FECHA, A_ID ";
        else if (tipoOrden == 1)
            sql += "ORDER BY A_ID, A_FECHA ";

        // With tipoOrden other than 0 or 1 the rows come back unordered.
        summary.load(session, sql);

        // Total
        long totGlb = summary.sumColumn(4);
        // Column 4 is the list amount.
        summary.addTotal("Monto Total", totGlb);

        // Información adicional
        summary.setHeaders(new String[] {
            "ID Lista", "Fecha", "T\u00edtulo", "Cant.Docs", "Monto", "Motivo", "Estado" });
        // Columns 0, 3 and 4 are the list ID, document count and amount.
        summary.setNumericColumns(new int[] { 0, 3, 4 });

		return summary;
	}

}
