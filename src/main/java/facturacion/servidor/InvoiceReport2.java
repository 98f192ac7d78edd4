/*
 * Builds the invoice listing as a DataTable. Optional filters are appended as AND clauses to a
 * fixed join of invoice, supplier, bank and port, and each active filter is also recorded as a
 * report parameter. After loading, a pass over the rows does three things: it rewrites the
 * currency column, swaps in the original amount for reference-currency rows and tags dates. Only
 * after that pass are the helper columns dropped. Every column index in the later steps depends on
 * the order of hiding and removal, so those steps must be changed together.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbSession;
import reutil.Util;

public class InvoiceReport2 {

	/**
	 * Filter flags combine with AND, so several state flags narrow the result together; for
	 * example, solo_estadoMerc0 and solo_estadoMerc2 together require embarcada=0 and llego=1. A
	 * tipoOrden other than 0 or 1 adds no ORDER BY.
	 */
	public static DataTable buildInvoiceList(
            DbSession session,
			int tipoOrden, // 0=fecha, 1=número
			int idProveedor, // -1=todos
			DateRange perEmision, // nulo=todos
			DateRange perEmbarque, // nulo=todos
			DateRange perArribo, // nulo=todos
			int idBanco, // -1=todos
			boolean solo_estadoMerc0, // por embarcar
			boolean solo_estadoMerc1, // en tránsito
			boolean solo_estadoMerc2, // llegaron
			boolean solo_estadoMerc3 // sin llegar
			) throws Exception
	{
        // Construir SQL
        String sql;
        sql = "SELECT a.tipo, a.numero, a.numeroRef, a.fechaEmision, b.nombre, a.fechaEmbarque, a.fechaArribo, a.embarcada, a.llego, a.tipoMonedaRef, a.neto+a.exento, c.nombre, a.nCartaCredito, a.nBillOfLoading, a.om_neto+a.om_exento FROM InvoiceC a, Proveedor b, Banco c, Puerto d WHERE a.idProveedor=b.id AND a.idBancoCartaCredito=c.id AND a.idPuertoArribo=d.id ";
        // Each clause starts with AND and ends with a space so it can follow the base WHERE
        // directly and be chained with the next one.
        String sRest = "";

        // Para considerar parámetros adicionales
        DataTable summary = new DataTable("LISTADO DE INVOICES");

        if (idProveedor != -1) {
            sRest += "AND a.idProveedor="+idProveedor+" ";
            summary.addParam("Proveedor",
                ProveedorDao.queryNombre(session, idProveedor));
        }
        if (perEmision != null) {
            sRest += "AND a.FechaEmision>='"+DateFormatter.toSql(perEmision.start)+"' ";
            sRest += "AND a.FechaEmision<='"+DateFormatter.toSql(perEmision.end)+"' ";
            summary.addParam("Per\u00edodo Emisi\u00f3n", ""+perEmision);
        }
        if (perEmbarque != null) {
            sRest += "AND a.FechaEmbarque>='"+DateFormatter.toSql(perEmbarque.start)+"' ";
            sRest += "AND a.FechaEmbarque<='"+DateFormatter.toSql(perEmbarque.end)+"' ";
            summary.addParam("Per\u00edodo Embarque", ""+perEmbarque);
        }
        if (perArribo != null) {
            sRest += "AND a.FechaArribo>='"+DateFormatter.toSql(perArribo.start)+"' ";
            sRest += "AND a.FechaArribo<='"+DateFormatter.toSql(perArribo.end)+"' ";
            summary.addParam("Per\u00edodo Arribo", ""+perArribo);
        }
        if (idBanco != -1) {
            sRest += "AND a.idBancoCartaCredito="+idBanco+" ";
            summary.addParam("Banco",
                BankRepository.queryBankName(session, idBanco));
        }
        if (solo_estadoMerc0) {
            sRest += "AND a.embarcada=0 ";
            summary.addParam("estado mercader\u00eda", "por embarcar");
        }
        if (solo_estadoMerc1) {
            sRest += "AND a.embarcada=1 AND a.llego=0 ";
            summary.addParam("estado mercader\u00eda", "en tr\u00e1nsito");
        }
        if (solo_estadoMerc2) {
            sRest += "AND a.llego=1 ";
            summary.addParam("estado mercader\u00eda", "lleg\u00f3");
        }
        if (solo_estadoMerc3) {
            sRest += "AND a.llego=0 ";
            summary.addParam("estado mercader\u00eda", "sin llegar");
        }
        sql += sRest;
        if (tipoOrden == 0)
            sql += "ORDER BY a.fechaEmision, a.numero ";
        else if (tipoOrden == 1)
            sql += "ORDER BY a.numero ";

        // Indices used after this point refer to the query's columns, shifted once the first
        // column is hidden.
        summary.load(session, sql);

        // Ajustes
        summary.moveToHidden(0, "tipoDoc");
        // After hiding column 0 every query column shifts left by one: 4 is fechaEmbarque, 5
        // fechaArribo, 6 embarcada, 7 llego, 8 tipoMonedaRef, 9 the neto+exento sum and 13 the
        // om_neto+om_exento sum.
        for (int i=0; i < summary.rowCount(); i++) {
            // The value held here is read from column 8, the reference currency type, which is
            // then replaced by its label.
            int llego = summary.getInt(i, 8);
            summary.setValue(i, 8, Util.currencyLabel(llego));
            // For any positive type, for example 2, column 9 is overwritten with the value still
            // held in column 13, which is why column 13 is removed only after this loop.
            if (llego > 0)
                // con moneda de referencia, mostrar el monto original (13) en la columna 9
                summary.setValue(i, 9, summary.getDecimal(i, 13));
            DateValue fe = summary.getDate(i, 4);
            DateValue fa = summary.getDate(i, 5);
            // A shipment date gets the "(e)" suffix when embarcada is 0, and an arrival date gets
            // it when llego is 0.
            if (fe != null)
                if (summary.getInt(i, 6) == 0)
                    summary.setValue(i, 4, fe+"(e)");
            if (fa != null)
                if (summary.getInt(i, 7) == 0)
                    summary.setValue(i, 5, fa+"(e)");
        }

        // Ocultar columnas de monto original y de estado de embarque y llegada
        summary.removeColumn(13);
        // Columns 6 and 7 are removed only after the loop above has read them.
        summary.removeColumn(7);
        // Removing 13, then 7, then 6 in descending order keeps each lower index valid; removing 6
        // first would shift the old column 7 down to 6.
        summary.removeColumn(6);
        // After the removals, column 6 holds the currency label and column 7 the net amount.
        summary.addTotalRow("Total", 6, 7);

        // Encabezados e información adicional
        summary.setHeaders(new String[] {
            "ID", "N\u00b0Ref", "Fecha", "Proveedor",
            "F.Embarque", "F.Arribo", " ", "Neto", "Banco",
            "N\u00b0Carta Cr\u00e9dito", "N\u00b0Bill of Loading" });
        // Column 0 is the invoice number and column 7 the net amount.
        summary.setNumericColumns(new int[] { 0, 7 });
        // Column 3 shows the supplier name.
        summary.setLink(3, "Proveedor.nombre", "idProveedor");
		return summary;
	}

}
