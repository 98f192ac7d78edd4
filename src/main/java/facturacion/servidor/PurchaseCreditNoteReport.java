/*
 * Lists purchase credit notes with a positive amount and adds payment information to each row. For
 * every note it finds the payments tied to it and loads each one to sum its amount and label the
 * documents it settles. The remaining balance is stored in a named column. Rows come from one
 * filtered query, and the per-row work issues further queries through the payment and document
 * lookups.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Vector;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Util;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.DetallePago;
import facturacion.ent.Payment;

public class PurchaseCreditNoteReport {

	public static DataTable buildPurchaseCreditNoteList(
            DbSession session,
			int tipoOrden, // 0=fecha, 1=número
			int idProveedor, // -1=todos
			DateRange perEmision, // nulo=todos
			boolean solo_noAplicadas
	) throws SQLException
	{
        DataTable summary =
            new DataTable("LISTADO DE NOTAS DE CR\u00c9DITO DE COMPRA, vista c/info de pagos");
        String sRest = "";

        if (idProveedor != -1) {
            sRest += "AND a.IdProveedor="+idProveedor+" ";
            summary.addParam("Proveedor",
                ProveedorDao.queryNombre(session, idProveedor));
        }
        if (perEmision != null) {
            sRest += "AND a.FechaEmision>='"+DateFormatter.toSql(perEmision.start)+"' ";
            sRest += "AND a.FechaEmision<='"+DateFormatter.toSql(perEmision.end)+"' ";
            summary.addParam("Per\u00edodo Emisi\u00f3n", ""+perEmision);
        }
        if (solo_noAplicadas) {
            sRest += "AND a.cancelada=0 ";
            summary.addParam("Estado", "no aplicadas");
        }

        // The two empty literals reserve columns that are later filled with payment IDs and
        // settled documents.
        String sql = "SELECT a.idDoc, a.tipo AS A_TIPO, a.idProveedor, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO, b.Nombre AS A_NOMBRE, b.Rut AS B_RUT, a.Monto, '', '', a.cancelada FROM NotaCC a, Proveedor b WHERE a.IdProveedor=b.id AND a.monto>0 "+
            sRest;

        if (tipoOrden == 0)
            sql += "ORDER BY A_FECHAEMISION, A_TIPO, A_NUMERO, A_NOMBRE, B_RUT ";
        else if (tipoOrden == 1)
            sql += "ORDER BY A_TIPO, A_NUMERO, A_NOMBRE, B_RUT ";

        summary.load(session, sql);
        // Hiding from the highest index down keeps index 0 pointing at idDoc; after the three
        // calls the visible layout is tipo, fecha, número, nombre, rut, monto, two placeholders
        // and cancelada.
        summary.moveToHidden(2, "idProveedor");
        // Because tipo is copied, column 0 still holds the numeric code when the loop reads it
        // just before replacing it with its label.
        summary.copyToHidden(1, "tipo");
        summary.moveToHidden(0, "idDoc");
        // Every row starts with a saldo of 0 until the loop sets it.
        summary.addNamedColumn("saldo", Long.valueOf(0));

        // Armar información de los pagos
        for (int row=0; row < summary.rowCount(); row++) {
            summary.setValue(row, 0,
                    DocumentType.label(summary.getInt(row, 0)));

            // Column 8 holds cancelada: 1 shows "Sí" and any other value shows "No".
            int vCancelada = summary.getInt(row, 8);
            if (vCancelada == 1)
                summary.setValue(row, 8, "S\u00ed");
            else
                summary.setValue(row, 8, "No");

            int idDoc = ((Integer)summary.getHidden(row, "idDoc")).intValue();
            // Traer info de los pagos
            DataTable dtPago = DbHelper.query(session,
                    "SELECT Id FROM PagoC WHERE IdDocNC="+idDoc);

            // A note without payments keeps its full amount, from column 5, as its saldo.
            if (dtPago.rowCount() == 0) {
                // Sin pagos, poner saldo=monto
                summary.setNamedValue(row, "saldo", summary.getLong(row, 5));
            }
            else {
                // Vector con todos los IDs de pagos que incluyen este ID
                Vector vPagosID = new Vector();
                for (int i=0; i < dtPago.rowCount(); i++)
                    vPagosID.add(dtPago.getInt(i, 0));

                // Column 6 receives the joined payment IDs.
                summary.setValue(row, 6, Util.listToString(vPagosID));

                // Sumar los montos de los pagos
                BigDecimal montoTotalPagos = BigDecimal.ZERO;
    
                // Lista de pagos
                // Insertar todos los montos y localiza documentos cancelados
                String vDocCanceladoLista = "";
                for (int j=0; j < vPagosID.size(); j++) {
                    Payment pago =
                        PagoService.loadPago(session,
                              ((Integer)vPagosID.get(j)).intValue());

                    montoTotalPagos = montoTotalPagos.add(pago.monto);

                    // Guardar todas las facturas cobradas en el pago #ID
                    Vector vDetallePago = pago.detalles;
                    for (int k=0; k < vDetallePago.size(); k++) {
                        DetallePago dp = (DetallePago)vDetallePago.get(k);
                        // Etiqueta del doc cancelado
                        DocumentRef doc = DteImporter.queryPurchaseDocument(session, dp.idDoc);
                        // Documents of type NOT_LISTED are left out of the label list.
                        if (doc.tipo != DocumentType.NOT_LISTED) {
                            String etiquetaDoc =
                                DocumentType.label(doc.tipo)+
                                doc.numero+", ";
                            // Each label ends with ", ", and the trailing pair is trimmed once the
                            // list has at least three characters, so "A12, B15, " becomes "A12,
                            // B15".
                            vDocCanceladoLista += etiquetaDoc;
                        }
                    }
                }
                // quitar última coma
                if (vDocCanceladoLista.length() >= 3)
                    vDocCanceladoLista = vDocCanceladoLista.substring(0, vDocCanceladoLista.length()-2);
                summary.setValue(row, 7, vDocCanceladoLista);
                // For example, an amount of 5000 with payments of 2000 and 1000 leaves a saldo of
                // 2000.
                summary.setNamedValue(row, "saldo", summary.getDecimal(row, 5).subtract(montoTotalPagos));
            }
        }

        // Total
        summary.addTotal("Total", summary.sumColumn(5));
        // Encabezados e información adicional
        summary.setHeaders(new String[] {
            "Doc", "Fecha", "N\u00famero", "Proveedor", "RUT",
            "Monto", "ID Pago(s)", "Documentos", "Aplicada?" });
        // Columns 2, 5 and 6 are the number, amount and payment IDs.
        summary.setNumericColumns(new int[] { 2, 5, 6 });
		return summary;
	}

}
