/*
 * Builds the sales book report as a DataTable of document rows, with a summary table of per-type
 * totals attached. When the book read through BookQueries has estado 2 or 4, rows and totals both
 * come from the stored envío parsed by EnvioLibro, and the method returns early. Otherwise one
 * UNION ALL query over the sales, note, special, purchase-invoice and liquidation tables supplies
 * the rows. Per-type totals are then added up while those rows are walked. On both paths the type
 * code is replaced by its name, and retention cells are blanked for types without VAT retention. A
 * final "suma=" row adds up summary columns 1 to 16 before the summary is attached.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import facturacion.ent.DocumentTypeTotals;
import facturacion.ent.SalesBook;
import java.util.Vector;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;

/**
 * Holds only a static builder and keeps no fields, so each call reads everything it needs through
 * the DbSession it is given.
 */
public class SalesBookReport {
	/**
	 * filter picks the ORDER BY clause: 0, 1 or 2, and any other value leaves the query unsorted.
	 * A branchId or bookId of -1, or a null period, drops that condition. onlyRecent matters only
	 * when bookId is 1. The returned table carries the request parameters, the document rows and
	 * the per-type summary.
	 */
	public static DataTable buildSalesBook(DbSession dbs, int filter, int subFilter, DateRange period, int bookId, int branchId, boolean onlyRecent) throws Exception {
		DataTable t = new DataTable("LIBRO DE VENTAS");
		// The book's estado picks the path: 2 or 4 rebuild the report from the saved envío and
		// return, and any other value runs the database query further down.
		SalesBook salesBook = BookQueries.readLibro(dbs, bookId);
		// Libros cuyo detalle se lee desde el envío guardado
		if(salesBook.estado == 2 || salesBook.estado == 4) {
			if(bookId != -1) {
				t.addParameter("Libro", salesBook.getName());
			}
			// The saved bytes of the book's envío are parsed by EnvioLibro, whose details and
			// totals vectors feed the rows and the summary on this path.
			byte[] b = ArchiveStore.loadLibroVenta(dbs, bookId);
			EnvioLibro envioLibro = new EnvioLibro(dbs, b, false);
			for(int row = 0; row < envioLibro.details.size(); row++) {
				DocumentoTributario docTrib = (DocumentoTributario) envioLibro.details.get(row);
				// Each detail becomes a 19-value row in header order: type code, date, number,
				// name, RUT, the amount columns, then the three retention columns at 11 to 13. Ley
				// 18211, crédito EC and the three commission values follow.
				t.addRow(new Object[] { new Integer(docTrib.tipoDocumento), docTrib.fechaDocumento, new Long(docTrib.numeroDocumento),
																						docTrib.razonSocial, docTrib.rutDocumento, new Long(docTrib.montoExento),
																						new Long(docTrib.montoNeto), new Long(docTrib.montoIva), new Long(docTrib.ivaFueraPlazo),
																						new Long(docTrib.totalImpuestos),
																						new Long(docTrib.montoTotal), new Long(docTrib.ivaRetenidoTotal), new Long(docTrib.ivaRetenidoParcial),
																						new Long(docTrib.ivaNoRetenido), new Long(docTrib.ley18211),
																						new Long(docTrib.creditoEc),
																						new Long(docTrib.valorComisionExento), new Long(docTrib.valorComisionNeto), new Long(docTrib.valorComisionIva) });

				// Empty strings, not zeros, are written so that these cells show blank for types
				// where retention does not apply.
				if(!DocumentType.hasVatRetention(docTrib.tipoDocumento)) { // Sin retención de IVA
					t.setValue(t.getRowCount() - 1, 11, (Object) "");
					t.setValue(t.getRowCount() - 1, 12, (Object) "");
					t.setValue(t.getRowCount() - 1, 13, (Object) "");
				}
			}
			t.setColumnAlias(0, "tipo");
			// Each row's type code is read through the "tipo" alias before the same cell is
			// overwritten with the type's display name.
			for(int row = 0; row < t.getRowCount(); row++) {
				t.setValue(row, 0, (Object) DocumentType.getName(t.getInteger(row, "tipo").intValue()));
			}
			Vector<DocumentTypeTotals> totalesPorTipoDoc = envioLibro.totals;
			DataTable dtTotales = new DataTable();
			for(int i = 0; i < totalesPorTipoDoc.size(); i++) {
				DocumentTypeTotals dtt = totalesPorTipoDoc.get(i);
				// Types with no data are skipped, so the summary lists only types present in the
				// envío; columns 9 to 11 of each summary row hold the retention totals.
				if(dtt.hasData()) {
					dtTotales.addRow(new Object[] { DocumentType.getName(dtt.tipo), new Integer(dtt.cantidad),
																			 new Integer(dtt.nulas),
																			 new Long(dtt.exento), new Long(dtt.neto),
																			 new Long(dtt.iva), new Long(dtt.ivaFueraPlazo),
																			 new Long(dtt.impAdicional), new Long(dtt.total),
																			 new Long(dtt.ivaRetenidoTotal), new Long(dtt.ivaRetenidoParcial),
																			 new Long(dtt.ivaNoRetenido), new Long(dtt.ley18211),
																			 new Long(dtt.creditoEC), new Long(dtt.liqExempt),
																			 new Long(dtt.liqNet), new Long(dtt.liqVat) });
					if(!DocumentType.hasVatRetention(dtt.tipo)) { // Sin retención de IVA
						dtTotales.setValue(dtTotales.getRowCount() - 1, 9, (Object) "");
						dtTotales.setValue(dtTotales.getRowCount() - 1, 10, (Object) "");
						dtTotales.setValue(dtTotales.getRowCount() - 1, 11, (Object) "");
					}
				}
			} // for por el vector de totales
			// This row is appended after the per-type loop so that it sums every per-type row;
			// index 1 to 16 covers the counts and all the amount columns.
			dtTotales.addRow(new Object[] { "suma=", new Long(dtTotales.sumColumn(1)), new Long(dtTotales.sumColumn(2)),
																		 new Long(dtTotales.sumColumn(3)), new Long(dtTotales.sumColumn(4)),
																		 new Long(dtTotales.sumColumn(5)), new Long(dtTotales.sumColumn(6)),
																		 new Long(dtTotales.sumColumn(7)), new Long(dtTotales.sumColumn(8)),
																		 new Long(dtTotales.sumColumn(9)), new Long(dtTotales.sumColumn(10)),
																		 new Long(dtTotales.sumColumn(11)), new Long(dtTotales.sumColumn(12)),
																		 new Long(dtTotales.sumColumn(13)), new Long(dtTotales.sumColumn(14)),
																		 new Long(dtTotales.sumColumn(15)), new Long(dtTotales.sumColumn(16)) });

			dtTotales.setHeaders(new String[] { "Tpo Doc", "Cuantas", "Cuantas nulas", "Exento", "Neto", "IVA doc",
																"IVA f.plazo", "ImpAdic", "Total",
																"IVA ret.total", "IVA ret.parcial", "IVA no ret",
																"Imp.Ley 18211", "Cr" + (char)233 + "dito EC", "C.liq exe", "C.liq neto", "C.liq IVA" });
			dtTotales.setNumericColumns(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
			dtTotales.setColumnFormat(3, " ");
			dtTotales.setColumnFormat(3, " ");

			t.addSummary(dtTotales);
			t.setHeaders(new String[] { "Tipo", "Fecha", "N" + (char)250 + "mero", "Cliente", "RUT",
																"Exento", "Neto", "IVA doc",
																"IVA f.plazo", "+ Imp", "Monto", "IVA ret.total",
																"IVA ret.parcial", "IVA no ret", "Imp.Ley 18211",
																"Cr" + (char)233 + "dito EC", "C.liq exe", "C.liq neto", "C.liq IVA" });
			// Column 2, the number, and columns 5 to 18, the amounts, are numeric; type, date,
			// name and RUT stay text.
			t.setNumericColumns(new int[] { 2, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18 });

			return t;
		}
		// Every SELECT in the union returns 28 columns in the same order: idDoc, C_CORR, A_TIPO,
		// ORDEN, party id, Fecha, A_NUMERO, Proveedor, Rut and a blank. Then come two NEX amounts,
		// Exento, Neto, Iva, IVA fuera de plazo, ImpAdic, Monto, two blanks, four extra slots,
		// creditoEC and three liquidation slots. Each branch fills only the slots its table has
		// and puts 0 or '' in the rest.
		String stmt =
			"SELECT a.idDoc, 1 AS C_CORR, a.Tipo AS A_TIPO, 1 AS ORDEN, a.IdCliente, a.FechaEmision AS Fecha, ";
		stmt += "a.numero AS A_NUMERO, b.nombre AS Proveedor, b.Rut, '', ";
		stmt += "0, 0, a.Exento, a.Neto, a.Iva, 0, a.ImpAdic, a.Monto, '', '', 0, 0, 0, 0, a.creditoEC, 0, 0, 0 ";
		stmt += "FROM FacturaV a, Cliente b, DTV c ";
		stmt += "WHERE a.IdCliente=b.Id AND a.idDoc=c.id ";
		// filterStr is built once and appended to every branch of the union, so the branch,
		// period, book and recent-date conditions apply to all tables alike. Each condition starts
		// with AND because every branch already has a WHERE.
		String filterStr = "";
		if(branchId != -1) {
			filterStr += "AND a.idSucursal=" + branchId + " ";
			t.addParameter("Sucursal", SucursalDao.loadNombreSucursal(dbs, branchId));
		}
		if(period != null) {
			filterStr += "AND a.FechaEmision>='" + DateFormatter.toSqlDate(period.start) + "' ";
			filterStr += "AND a.FechaEmision<='" + DateFormatter.toSqlDate(period.end) + "' ";
			t.addParameter("Per" + (char)237 + "odo", "" + period);
		}
		if(bookId != -1) {
			filterStr += "AND a.idLibro=" + bookId + " ";
			t.addParameter("Libro", BookQueries.describePeriodo(dbs, bookId));
		}
		// The recent-date cut applies only to book id 1. A DateValue with its day set to 1 is
		// shifted by -5 through DateFormatter.shift, and rows dated before the result are left
		// out.
		if(bookId == 1 && onlyRecent) {
			DateValue dv = new DateValue();
			dv.day = 1;
			DateValue dv2 = DateFormatter.shift(dv, -5);
			filterStr += "AND a.fechaEmision>=" + dv2.toSqlValue() + " ";
		}
		stmt += filterStr;
		stmt += " ";
		stmt += "UNION ALL ";
		// Annulled invoices are read without a join to Cliente, with a NULL party id and '*** NULA
		// ***' as the name, so they are listed even when no client row matches. Their amounts stay
		// as stored.
		stmt += "SELECT a.idDoc, 1 AS C_CORR, a.Tipo AS A_TIPO, 1 AS ORDEN, NULL, a.FechaEmision AS Fecha, ";
		stmt += "a.numero AS A_NUMERO, '*** NULA ***' AS Proveedor, '', '', ";
		stmt += "0, 0, a.Exento, a.Neto, a.Iva, 0, a.ImpAdic, a.Monto, '', '', 0, 0, 0, 0, 0, 0, 0, 0 ";
		stmt += "FROM FacturaV a ";
		stmt += "WHERE a.anulada=1 ";
		stmt += filterStr + " ";
		stmt += "UNION ALL ";
		stmt += "SELECT a.idDoc, 1 AS C_CORR, a.Tipo AS A_TIPO, 1 AS ORDEN, NULL, a.FechaEmision AS Fecha, ";
		stmt += "a.numero AS A_NUMERO, '*** NULA ***' AS Proveedor, '', '', ";
		stmt += "0, 0, a.Exento, a.Neto, a.Iva, 0, a.ImpAdic, a.Monto, '', '', 0, 0, 0, 0, 0, 0, 0, 0 ";
		stmt += "FROM NotaCV a ";
		stmt += "WHERE a.anulada=1 ";
		stmt += filterStr + " ";
		stmt += "UNION ALL ";
		stmt += "SELECT a.idDoc, 1 AS C_CORR, a.Tipo AS A_TIPO, 1 AS ORDEN, NULL, a.FechaEmision AS Fecha, ";
		stmt += "a.numero AS A_NUMERO, '*** NULA ***' AS Proveedor, '', '', ";
		stmt += "0, 0, a.Exento, a.Neto, a.Iva, 0, a.ImpAdic, a.Monto, '', '', 0, 0, 0, 0, a.creditoEC, 0, 0, 0 ";
		stmt += "FROM NotaDV a ";
		stmt += "WHERE a.anulada=1 ";
		stmt += filterStr + " ";
		stmt += "UNION ALL ";
		// Credit notes carry ORDEN 2 and have every amount negated, so their type totals and their
		// share of the suma= row come out negative; for example, a stored Neto of 1000 is read as
		// -1000.
		stmt += "SELECT a.idDoc, 1 AS C_CORR, a.Tipo AS A_TIPO, 2 AS ORDEN, a.IdCliente, a.FechaEmision AS Fecha, ";
		stmt += "a.numero AS A_NUMERO, b.nombre AS Proveedor, b.Rut, '', ";
		stmt +=
			"-a.RecargoNEX, -a.DescuentoNEX, -a.Exento, -a.Neto, -a.Iva, -a.ivaFueraPlazo, -a.ImpAdic, -a.Monto, '', '', 0, 0, 0, 0, -a.creditoEC, 0, 0, 0 ";
		stmt += "FROM NotaCV a, Cliente b, DTV c ";
		stmt += "WHERE a.IdCliente=b.Id AND a.idDoc=c.id ";
		stmt += filterStr + " ";
		stmt += "UNION ALL ";
		// Debit notes carry ORDEN 3 and keep all amounts positive, including the NEX surcharge and
		// discount.
		stmt += "SELECT a.idDoc, 1 AS C_CORR, a.Tipo AS A_TIPO, 3 AS ORDEN, a.IdCliente, a.FechaEmision AS Fecha, ";
		stmt += "a.numero AS A_NUMERO, b.nombre AS Proveedor, b.Rut, '', ";
		stmt += "a.RecargoNEX, a.DescuentoNEX, a.Exento, a.Neto, a.Iva, 0, a.ImpAdic, a.Monto, '', '', 0, 0, 0, 0, a.creditoEC, 0, 0, 0 ";
		stmt += "FROM NotaDV a, Cliente b, DTV c ";
		stmt += "WHERE a.IdCliente=b.Id AND a.idDoc=c.id ";
		stmt += filterStr + " ";
		stmt += "UNION ALL ";
		// DocEspV rows carry ORDEN 4, and this is the only branch that fills the fourth extra
		// slot, with imp18211.
		stmt += "SELECT a.idDoc, 1 AS C_CORR, a.Tipo AS A_TIPO, 4 AS ORDEN, a.IdCliente, a.FechaEmision AS Fecha, ";
		stmt += "a.numero AS A_NUMERO, b.nombre AS Proveedor, b.Rut, '', ";
		stmt +=
			"0, 0, a.Exento, a.Neto, a.Iva, 0, a.ImpAdic, a.Monto, '', '', 0, 0, 0, a.imp18211, 0, 0, 0, 0 ";
		stmt += "FROM DocEspV a, Cliente b, DTV c ";
		stmt += "WHERE a.IdCliente=b.Id AND a.idDoc=c.id ";
		stmt += filterStr + " ";

		// Facturas de compra, con su IVA retenido
		stmt += "UNION ALL ";
		// ivaRet is the only retained-IVA amount the query supplies, and it goes in the third
		// extra slot.
		stmt += "SELECT a.idDoc, 1 AS C_CORR, a.Tipo AS A_TIPO, 1 AS ORDEN, a.IdCliente, a.FechaEmision AS Fecha, ";
		stmt += "a.numero AS A_NUMERO, b.nombre AS Proveedor, b.Rut, '', ";
		stmt += "0, 0, a.Exento, a.Neto, a.Iva, 0, a.ImpAdic, a.Monto, '', '', 0, 0, a.ivaRet, 0, 0, 0, 0, 0 ";
		stmt += "FROM FacturaCV a, Cliente b, DTV c ";
		stmt += "WHERE a.IdCliente=b.Id AND a.idDoc=c.id ";
		stmt += filterStr + " ";

		// Liquidaciones de factura, en negativo y con los montos C.liq
		stmt += "UNION ALL ";
		// Liquidations join Mandante through idMandante instead of Cliente. They negate the
		// document amounts and fill the last three slots with -exentoD, -netoD and -ivaPropio.
		stmt += "SELECT a.idDoc, 1 AS C_CORR, a.Tipo AS A_TIPO, 1 AS ORDEN, a.idMandante, a.FechaEmision AS Fecha, ";
		stmt += "a.numero AS A_NUMERO, b.nombre AS Proveedor, b.Rut, '', ";
		stmt +=
			"0, 0, -a.Exento, -a.Neto, -a.Iva, 0, -a.ImpAdic, -a.Monto, '', '', 0, 0, 0, 0, 0, -a.exentoD, -a.netoD, -a.ivaPropio ";
		stmt += "FROM LiqFacturaV a, Mandante b, DTV c ";
		stmt += "WHERE a.IdMandante=b.Id AND a.idDoc=c.id ";
		stmt += filterStr + " ";

		// ORDEN groups the kinds of document. Group 1 holds invoices, annulled documents, purchase
		// invoices and liquidations; 2 holds credit notes, 3 debit notes and 4 DocEspV. Filter 0
		// sorts by group, then type and number; filter 1 puts the date first.
		if(filter == 0) {
			stmt += "ORDER BY ORDEN, A_TIPO, A_NUMERO, Fecha, Proveedor ";
		}
		else if(filter == 1) {
			stmt += "ORDER BY Fecha, ORDEN, A_TIPO, Proveedor ";
		}
		else if(filter == 2) {
			// C_CORR is 1 in every branch, so this ordering comes down to sorting by date.
			stmt += "ORDER BY C_CORR, Fecha ";
		}
		// Keys are attached after the load because the row loop below finds idDoc by name.
		t.load(dbs, stmt);
		t.setColumnKey(4, "idCliente");
		t.setColumnAlias(2, "Tipo");
		t.setColumnKey(0, "idDoc");
		t.removeColumn(2);
		t.replaceValue(0, "1000000", "");

		// There is one totals object per fixed sales type, and this order is also the order of the
		// summary rows. DocumentTypeTotals.find looks up each row's type in this vector.
		Vector<DocumentTypeTotals> totalesPorTipoDoc = new Vector<DocumentTypeTotals>();
		totalesPorTipoDoc.add(new DocumentTypeTotals(DocumentType.SALES_TYPE_1));
		totalesPorTipoDoc.add(new DocumentTypeTotals(DocumentType.SALES_TYPE_2));
		totalesPorTipoDoc.add(new DocumentTypeTotals(DocumentType.SALES_TYPE_3));
		totalesPorTipoDoc.add(new DocumentTypeTotals(DocumentType.SALES_TYPE_4));
		totalesPorTipoDoc.add(new DocumentTypeTotals(DocumentType.SALES_TYPE_5));
		totalesPorTipoDoc.add(new DocumentTypeTotals(DocumentType.SALES_TYPE_6));
		totalesPorTipoDoc.add(new DocumentTypeTotals(DocumentType.SALES_TYPE_7));
		totalesPorTipoDoc.add(new DocumentTypeTotals(DocumentType.SALES_TYPE_8));
		totalesPorTipoDoc.add(new DocumentTypeTotals(DocumentType.SALES_TYPE_9));
		totalesPorTipoDoc.add(new DocumentTypeTotals(DocumentType.SALES_TYPE_10));
		totalesPorTipoDoc.add(new DocumentTypeTotals(DocumentType.SALES_TYPE_11));
		totalesPorTipoDoc.add(new DocumentTypeTotals(DocumentType.SALES_TYPE_12));
		totalesPorTipoDoc.add(new DocumentTypeTotals(DocumentType.SALES_TYPE_13));
		totalesPorTipoDoc.add(new DocumentTypeTotals(DocumentType.SALES_TYPE_14));
		totalesPorTipoDoc.add(new DocumentTypeTotals(DocumentType.SALES_TYPE_15));
		totalesPorTipoDoc.add(new DocumentTypeTotals(DocumentType.SALES_TYPE_16));
		// Tipos adicionales, solo si el libro los tiene
		DocumentTypeTotals dtt1;
		DocumentTypeTotals dtt2;
		DocumentTypeTotals dtt3;
		// Each extra type is added only when findResumen returns a totals object for this book, so
		// extra types appear after the sixteen fixed ones and only when the book has them.
		dtt1 = BookQueries.findResumen(dbs, bookId, DocumentType.EXTRA_SALES_TYPE_1);
		dtt2 = BookQueries.findResumen(dbs, bookId, DocumentType.EXTRA_SALES_TYPE_2);
		dtt3 = BookQueries.findResumen(dbs, bookId, DocumentType.EXTRA_SALES_TYPE_3);
		if(dtt1 != null) {
			totalesPorTipoDoc.add(dtt1);
		}
		if(dtt2 != null) {
			totalesPorTipoDoc.add(dtt2);
		}
		if(dtt3 != null) {
			totalesPorTipoDoc.add(dtt3);
		}

		// For each row this loop writes the type name into column 1, may drop the row, and adds
		// the row's amounts into the matching totals object. Counts and sums therefore cover only
		// the rows that stay.
		for(int row = 0; row < t.getRowCount(); row++) {
			int tipoDoc = t.getInteger(row, "tipo");
			t.setValue(row, 1, (Object) DocumentType.getName(tipoDoc));
			int idDoc = t.getInteger(row, "idDoc");
			DocumentTypeTotals dtt = DocumentTypeTotals.find(totalesPorTipoDoc, tipoDoc);
			String f = "" + t.getIntegerAt(row, 5);
			if(f.length() == 0) {
				dtt.nulas++;
				dtt.cantidad++;
			}
			else {
				// Documentos enviados al SII pero no aceptados se excluyen del libro
				if((!DocumentType.hasVatRetention(tipoDoc) &&
					  !DbHelper.exists(dbs, "SELECT idDocV FROM DetalleEnvioAlSII " +
																														"WHERE idDocV=" + idDoc + " AND aceptado=1")) &&
					   DbHelper.exists(dbs, "SELECT idDocV FROM DetalleEnvioAlSII WHERE idDocV=" + idDoc)) {
					// Removing a row shifts the later rows up, so row is decremented and the loop
					// increment comes back to the same index. A removed row adds nothing to
					// cantidad or to any total. Only types without VAT retention can be removed
					// here.
					t.removeRow(row);
					row--;
					continue;
				}
				dtt.cantidad++;
			}
			dtt.exento += t.getLong(row, 9);
			dtt.neto += t.getLong(row, 10);
			// The local exento holds the column 11 value, which is added to dtt.iva and used again
			// below to split retention. The local neto holds column 12, which is added to
			// dtt.ivaFueraPlazo.
			long exento = t.getLong(row, 11);
			dtt.iva += exento;
			long neto = t.getLong(row, 12);
			dtt.ivaFueraPlazo += neto;
			dtt.impAdicional += t.getLong(row, 13);
			dtt.ley18211 += t.getLong(row, 20);
			dtt.creditoEC += t.getLong(row, 21);
			dtt.liqExempt += t.getLong(row, 22);
			dtt.liqNet += t.getLong(row, 23);
			dtt.liqVat += t.getLong(row, 24);
			dtt.total += t.getLong(row, 14);
			// For retention types, column 19 holds the retained amount on entry and is overwritten
			// with the unretained part, exento minus monto. For example, exento 1900 with monto
			// 1900 leaves 0 unretained and puts 1900 in column 17 as total retention. With monto
			// 950, 950 stays unretained and 950 goes to column 18 as partial retention.
			if(DocumentType.hasVatRetention(tipoDoc)) {
				long monto = t.getLong(row, 19);
				dtt.ivaNoRetenido += exento - monto;
				t.setValue(row, 19, new Long(exento - monto));
				// Any difference between the two values, including monto greater than exento, is
				// counted as partial retention.
				if(exento == monto) { // Retención total
					dtt.ivaRetenidoTotal += monto;
					t.setValue(row, 17, new Long(monto));
				}
				else { // Retención parcial
					dtt.ivaRetenidoParcial += monto;
					t.setValue(row, 18, new Long(monto));
				}
			}
			else {
				// Types without retention get empty retention cells, matching the blanks their
				// summary rows receive below.
				t.setValue(row, 17, (Object) "");
				t.setValue(row, 18, (Object) "");
				t.setValue(row, 19, (Object) "");
			}
		}
		DataTable dtTotales = new DataTable();
		for(int i = 0; i < totalesPorTipoDoc.size(); i++) {
			DocumentTypeTotals dtt = totalesPorTipoDoc.get(i);
			if(dtt.hasData()) {
				// Retention types report all three retention totals; other types get empty strings
				// in summary columns 9 to 11.
				if(DocumentType.hasVatRetention(dtt.tipo)) {
					dtTotales.addRow(new Object[] { DocumentType.getName(dtt.tipo),
																						 new Integer(dtt.cantidad),
																						 new Integer(dtt.nulas),
																						 new Long(dtt.exento), new Long(dtt.neto),
																						 new Long(dtt.iva), new Long(dtt.ivaFueraPlazo),
																						 new Long(dtt.impAdicional), new Long(dtt.total),
																						 new Long(dtt.ivaRetenidoTotal), new Long(dtt.ivaRetenidoParcial),
																						 new Long(dtt.ivaNoRetenido),
																						 new Long(dtt.ley18211),
																						 new Long(dtt.creditoEC), new Long(dtt.liqExempt),
																						 new Long(dtt.liqNet), new Long(dtt.liqVat) });
				}
				else {
					dtTotales.addRow(new Object[] { DocumentType.getName(dtt.tipo),
																						 new Integer(dtt.cantidad),
																						 new Integer(dtt.nulas),
																						 new Long(dtt.exento), new Long(dtt.neto),
																						 new Long(dtt.iva), new Long(dtt.ivaFueraPlazo),
																						 new Long(dtt.impAdicional), new Long(dtt.total),
																						 "", "", "",
																						 new Long(dtt.ley18211),
																						 new Long(dtt.creditoEC), new Long(dtt.liqExempt),
																						 new Long(dtt.liqNet), new Long(dtt.liqVat) });
				}
			}
		} // for por el vector de totales
		// This row is appended after every per-type row so that its sums cover all of them, for
		// the counts at 1 and 2 and the amounts at 3 to 16.
		dtTotales.addRow(new Object[] { "suma=", new Long(dtTotales.sumColumn(1)), new Long(dtTotales.sumColumn(2)),
																	 new Long(dtTotales.sumColumn(3)), new Long(dtTotales.sumColumn(4)),
																	 new Long(dtTotales.sumColumn(5)), new Long(dtTotales.sumColumn(6)),
																	 new Long(dtTotales.sumColumn(7)), new Long(dtTotales.sumColumn(8)),
																	 new Long(dtTotales.sumColumn(9)), new Long(dtTotales.sumColumn(10)),
																	 new Long(dtTotales.sumColumn(11)), new Long(dtTotales.sumColumn(12)),
																	 new Long(dtTotales.sumColumn(13)), new Long(dtTotales.sumColumn(14)),
																	 new Long(dtTotales.sumColumn(15)), new Long(dtTotales.sumColumn(16)) });

		dtTotales.setHeaders(new String[] { "Tpo Doc", "Cuantas", "Cuantas nulas", "Exento", "Neto", "IVA doc",
															 "IVA f.plazo", "ImpAdic", "Total",
															 "IVA ret.total", "IVA ret.parcial", "IVA no ret",
															 "Imp.Ley 18211", "Cr" + (char)233 + "dito EC", "C.liq exe", "C.liq neto", "C.liq IVA" });
		dtTotales.setNumericColumns(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
		dtTotales.setColumnFormat(3, " ");
		dtTotales.setColumnFormat(3, " ");

		t.addSummary(dtTotales);
		// Columns are removed from the highest index down, so each removal leaves the lower
		// indices still pointing at the intended columns.
		t.removeColumn(8);
		t.removeColumn(7);
		t.removeColumn(6);
		t.setHeaders(new String[] { "Corr", "Tipo", "Fecha", "N" + (char)250 + "mero", "Cliente", "RUT",
															 "Exento", "Neto", "IVA doc",
															 "IVA f.plazo", "+ Imp", "Monto",
															 "C" + (char)243 + "digo CC", "Nombre CC", "IVA ret.total",
															 "IVA ret.parcial", "IVA no ret", "Imp.Ley 18211", "Cr" + (char)233 + "dito EC", "C.liq exe", "C.liq neto", "C.liq IVA" });
		t.setNumericColumns(new int[] { 3, 6, 7, 8, 9, 10, 11, 14, 15, 16, 17, 18, 19, 20, 21 });
		// The Código CC, Nombre CC and Corr columns stay in the table but are hidden from display.
		t.setColumnHidden(13, true);
		t.setColumnHidden(12, true);
		t.setColumnHidden(0, true);

		return t;
	}
}
