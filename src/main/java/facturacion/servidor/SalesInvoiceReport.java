/*
 * Builds the sales invoice listing with payment information. Each argument that is set adds an AND
 * clause on FacturaV and a report parameter, the query runs, and annulled invoices may be added
 * with a UNION ALL. A single JDBC statement is then reused, row by row, to read each invoice's
 * payments. These are either summarised as text in one column or, with detallePagos, written one
 * payment per row into trailing blank columns. Totals are taken before the helper columns are
 * removed, and the two modes end with different column sets and headers.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

/**
 * Report builder for the sales invoice listing.
 */
public class SalesInvoiceReport {

	/**
	 * Reporte de facturas de venta
	 *
	 * @param soloVencidasOCheque si se incluyen facturas vencidas o con cheque pendiente
	 * @param incluirFactoring si se incluyen facturas factorizadas o no
	 * @param detallePagos si los pagos se detallan en filas propias o se resumen en una columna
	 */
	public static DataTable buildSalesInvoiceReport(DbSession session, int orden, int idCliente, reutil.DateRange rangoEmision, reutil.DateRange rangoVencimiento, int idVendedor,
			reutil.DateRange rangoPagos, int idSucursalCliente, boolean soloDeuda, boolean soloVencidas, boolean soloVencidasOCheque, boolean incluirFactoring, boolean detallePagos) throws Exception {
		reutil.DataTable reporte = new reutil.DataTable("LISTADO DE FACTURAS DE VENTA");
		String filtro = "";
		if (idCliente != -1) {
			filtro += "AND a.IdCliente=" + idCliente + " ";
			reporte.addParameter("Cliente", ClienteServicio.consultarNombre(session,idCliente));
		}
		if (idVendedor != -1) {
			filtro += "AND a.IdVendedor=" + idVendedor + " ";
			reporte.addParameter("Vendedor", EmpleadoDao.queryNombre(session,idVendedor));
		}
		if (rangoEmision != null) {
			filtro = filtro + "AND a.FechaEmision>='" + reutil.DateFormatter.toSql(rangoEmision.start) + "' ";
			filtro = filtro + "AND a.FechaEmision<='" + reutil.DateFormatter.toSql(rangoEmision.end) + "' ";
			reporte.addParameter("Período Emisión", rangoEmision + "");
		}
		if (rangoVencimiento != null) {
			filtro = filtro + "AND a.FechaVencimiento>='" + reutil.DateFormatter.toSql(rangoVencimiento.start) + "' ";
			filtro = filtro + "AND a.FechaVencimiento<='" + reutil.DateFormatter.toSql(rangoVencimiento.end) + "' ";
			reporte.addParameter("Período Vencto.", rangoVencimiento + "");
		}
		if (rangoPagos != null) {
			// Se busca según el período de los pagos de las facturas!
			filtro += "AND a.idDoc IN (" +
					"SELECT b.idDoc FROM Pago a, DetallePagoV b WHERE a.id=b.idPago AND a.tipo<>'DE' " +
					"AND a.fecha>='" + reutil.DateFormatter.toSql(rangoPagos.start) + "' " +
					"AND a.fecha<='" + reutil.DateFormatter.toSql(rangoPagos.end) + "') ";
			if(detallePagos) {
				reporte.addParameter("Período Pagos Reales",rangoPagos+" (sólo facturas que hayan recibido pagos(sin inc.descuentos) de ese período, además sólo se detallan esos pagos)");
			}else {
				reporte.addParameter("Período Pagos Reales",rangoPagos+" (sólo facturas que hayan recibido pagos(sin inc.descuentos) de ese período, además sólo se mencionan esos pagos)");
			}
		}
		if (idSucursalCliente != -1) {
			filtro += "AND a.idSucursalCliente=" + idSucursalCliente + " ";
			reutil.BranchInfo sucursalCliente = ClienteServicio.consultarSucursal(session,idSucursalCliente);
			// A customer branch without a name is described by its address and commune name
			// instead.
			if (sucursalCliente.nombre.length() > 0) {
				reporte.addParameter("Sucursal Cliente", sucursalCliente.nombre);
			} else {
				reporte.addParameter("Sucursal Cliente", sucursalCliente.direccion + ", " + ComunaService.queryNombreComuna(session,sucursalCliente.idComuna));
			}
		}
		if (soloDeuda) {
			filtro += "AND a.cancelada=0 AND a.anulada=0 ";
			reporte.addParameter("Filtro", "Sólo facturas con deuda");
		}
		if (soloVencidas) {
			// The date is taken at run time, and overdue invoices must also be neither cancelled
			// nor annulled.
			filtro += "AND a.cancelada=0 AND a.anulada=0 AND a.fechaVencimiento<='" + new reutil.DateValue().toSqlString() + "' ";
			reporte.addParameter("Filtro", "Sólo facturas vencidas");
		}
		if(soloVencidasOCheque) {
			filtro += "AND a.cancelada=0 AND a.anulada=0 AND (a.fechaVencimiento<='" + new reutil.DateValue().toSqlString() + "' OR " +
					"a.chequeContraEnt=1)";
			reporte.addParameter("Filtro","Sólo facturas vencidas o con cheque pendiente");
		}
		if (!incluirFactoring) {
			filtro += "AND a.idFactoring IS NULL ";
			reporte.addParameter("Filtro", "No se incluyen facturas factorizadas");
		}

		if(Permisos.tiene(session,3577)) {
			filtro += "AND (a.tipo<>" + facturacion.ent.DocumentType.TIPO_EXCLUIDO_A + " AND a.tipo<>" + facturacion.ent.DocumentType.TIPO_EXCLUIDO_B + ") ";
		}

		// Column 7 is the unpaid balance, zeroed for cancelled invoices: Monto 1000 with
		// MontoPagado 400 gives 600 when Cancelada is 0 and 0 when it is 1. The nine empty strings
		// reserve columns for payment details filled in later.
		String sql = "SELECT a.idCliente, a.Tipo AS A_TIPO, a.FechaEmision, a.FechaVencimiento AS A_FECHAVENCIMIENTO, " +
				"a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, a.Monto AS A_MONTO, (a.Monto-a.MontoPagado)*(1-a.Cancelada), " +
				"a.Cancelada, a.Anulada, a.RecargoNEX, a.DescuentoNEX, a.Exento, a.Neto, a.Iva, a.ImpAdic, a.idFactoring, " +
				"a.IdDoc, '', '', '', '', '', '', '', '', '', a.condicionPago AS A_CONDICIONPAGO " +
				"FROM FacturaV a, Cliente b " +
				"WHERE a.IdCliente=b.Id " + filtro;
		// Annulled invoices are appended only when no debt, overdue, seller, due date or payment
		// period filter is set. The branch reuses filtro, whose outer conditions refer only to
		// FacturaV columns, and puts 1 in the Anulada position.
		if (!soloDeuda && !soloVencidas && idVendedor == -1 && rangoVencimiento == null && rangoPagos == null) {
			sql += "UNION ALL SELECT a.idCliente, a.Tipo AS A_TIPO, a.FechaEmision, a.FechaVencimiento AS A_FECHAVENCIMIENTO, " +
					"a.Numero AS A_NUMERO, '**  N U L A  **' AS B_NOMBRE, a.Monto AS A_MONTO, 0, " +
					"0, 1, 0, 0, " +
					"0, 0, 0, 0, 0, a.IdDoc, " +
					"'', '', '', '', '', '', '', '', '', '' AS A_CONDICIONPAGO " +
					"FROM FacturaV a WHERE a.Anulada=1 " + filtro;
		}
		if (orden == 0) {
			sql += "ORDER BY A_TIPO, A_NUMERO ";

		} else if (orden == 1) {
			sql += "ORDER BY B_NOMBRE, A_TIPO, A_NUMERO ";

		} else if (orden == 2) {
			sql += "ORDER BY A_MONTO ";

		} else if (orden == 3) {
			sql += "ORDER BY A_FECHAVENCIMIENTO, A_TIPO, A_NUMERO ";
		}
		reporte.loadQuery(session,sql);
		reporte.registerColumn(1, "Tipo");
		// After idCliente is extracted every index shifts down by one: Monto is at 5, Saldo at 6,
		// Anulada at 8, idFactoring at 15, IdDoc at 16 and the blank payment columns at 17 to 25.
		reporte.extractColumn(0, "idCliente");

		// One Statement serves every per-invoice payment query. Under JDBC rules each executeQuery
		// on it closes the previous ResultSet, so each result is fully read before the next query.
		java.sql.Statement st = DbHelper.getConnection(session).createStatement();
		for (int i = 0; i < reporte.rowCount(); i++) {
			reporte.setValue(i, 0, facturacion.ent.DocumentType.nombreCorto((Integer) reporte.getNamed(i, "Tipo")));
			// Annulled rows are dropped unless the report is ordered by type and number; after
			// removeRow, i is decremented so the row that moved up is not skipped. With orden 0
			// they stay, with Monto, Saldo and the text column blanked.
			if ((Integer) reporte.getValue(i, 8) == 1) {
				if (orden != 0) {
					reporte.removeRow(i);
					i--;
				} else {
					for (int j = 5; j <= 7; j++) {
						reporte.setValue(i, j, "");
					}
				}

			} else {
				int idFactoring = reporte.getInt(i, 15);
				int idDoc = reporte.getInt(i, 16);
				String pagos = "";
				// A factored invoice gets an [FTR id] tag, which prefixes its payment text or
				// fills the Factoring column.
				if (idFactoring != 0) {
					pagos = "[FTR " + idFactoring + "] ";
				}
				// When Monto equals Saldo, only the factoring tag is written and no payment query
				// runs.
				if (reporte.getLong(i, 5) == reporte.getLong(i, 6)) {
					// In summary mode column 7, Cancelada, is reused as the "Pagos" text column; in
					// detail mode the tag goes to 25, the "Factoring" column.
					reporte.setValue(i, detallePagos ? 25 : 7, pagos);
				} else {
					if(!detallePagos) {
						// Each payment becomes type, id, amount and date, e.g. type X, id 12,
						// amount 500 gives X12($500,<date>); from the second payment on, a leading
						// space separates entries. With a payment period, only that period's
						// payments are listed, type 'DE' excluded.
						String sql2 = "SELECT a.*, b.Tipo, b.Fecha " +
								"FROM DetallePagoV a, Pago b " +
								"WHERE a.IdDoc=" + idDoc + " AND a.IdPago=b.Id ";
						if (rangoPagos != null) {
							sql2 += "AND b.tipo<>'DE' AND b.fecha>='" + reutil.DateFormatter.toSql(rangoPagos.start) + "' " +
									"AND b.fecha<='" + reutil.DateFormatter.toSql(rangoPagos.end) + "' ";
						}
						ResultSet rs2 = st.executeQuery(sql2);
						int nRegistros = 0;
						while (rs2.next()) {
							nRegistros++;
							int idPago = rs2.getInt("IdPago");
							long monto = rs2.getLong("Monto");
							String tipoPago = rs2.getString("Tipo");
							String pago_aux = tipoPago+idPago + "(" + "$" + monto + "," + reutil.DateValue.fromResultSet(rs2, "Fecha") + ")";
							if (nRegistros >= 2) {
								pago_aux = " " + pago_aux;
							}
							pagos += pago_aux;
						}
						reporte.setValue(i, 7, pagos);
					} else {
						String sql2 = "";
						if (rangoPagos != null) {
							sql2 += "AND a.tipo<>'DE' AND a.fecha>='" + reutil.DateFormatter.toSql(rangoPagos.start) + "' " +
									"AND a.fecha<='" + reutil.DateFormatter.toSql(rangoPagos.end) + "' ";
						}
						// The two SELECTs cover payments with and without a bank; the second fills
						// the bank name with an empty string, and the union is ordered by payment
						// date, then id.
						ResultSet rs2 = st.executeQuery(
								"SELECT a.id AS A_ID, a.tipo, a.fecha AS A_FECHA, b.monto AS B_MONTO, a.monto AS A_MONTO, " +
										"a.numero, a.fechaCheque, c.nombre AS C_NOMBRE " +
										"FROM Pago a, DetallePagoV b, Banco c " +
										"WHERE a.id=b.idPago AND a.idBanco=c.id AND b.IdDoc=" + idDoc + " " + sql2 + "UNION ALL " +
										"SELECT a.id AS A_ID, a.tipo, a.fecha AS A_FECHA, b.monto AS B_MONTO, a.monto AS A_MONTO, " +
										"a.numero, a.fechaCheque, '' AS C_NOMBRE " +
										"FROM Pago a, DetallePagoV b " +
										"WHERE a.id=b.idPago AND a.idBanco IS NULL AND b.IdDoc=" + idDoc+" " + sql2 +
										"ORDER BY A_FECHA, A_ID");
						int nRegistros = 0;
						while (rs2.next()) {
							nRegistros++;
							// The first payment fills the invoice's own row. Each later one
							// inserts a row below and moves i onto it, so writes land there and
							// the outer loop does not revisit inserted rows.
							if(nRegistros>=2) {
								reporte.insertRow(i+1, true);
								i++;
							}
							int idPago = rs2.getInt("A_ID");
							String tipoPago = rs2.getString("tipo");
							reutil.DateValue fechaPago = reutil.DateValue.fromResultSet(rs2, "A_FECHA");
							long montoDoc = rs2.getLong("B_MONTO");
							long montoPago = rs2.getLong("A_MONTO");
							String numeroCheque = rs2.getString("numero");
							reutil.DateValue fechaCheque = reutil.DateValue.fromResultSet(rs2, "fechaCheque");
							String nombreBanco = rs2.getString("C_NOMBRE");
							reporte.setValue(i, 17, idPago);
							reporte.setValue(i, 18, tipoPago);
							reporte.setValue(i, 19, fechaPago);
							reporte.setValue(i, 20, montoDoc);
							reporte.setValue(i, 21, montoPago);
							reporte.setValue(i, 22, numeroCheque);
							reporte.setValue(i, 23, fechaCheque);
							reporte.setValue(i, 24, nombreBanco);
							// The factoring tag is repeated on every payment row of the invoice.
							reporte.setValue(i, 25, pagos);
						}
					}
				}
			}
		}
		st.close();

		// Totals are computed over all rows before any column is dropped; columns 11 to 14 hold
		// Exento, Neto, IVA and the additional taxes.
		long monto = reporte.sumColumn(5);
		long montoImpago = reporte.sumColumn(6);
		long exento = reporte.sumColumn(11);
		long neto = reporte.sumColumn(12);
		long iva = reporte.sumColumn(13);
		long impuestosAdicionales = reporte.sumColumn(14);
		reporte.addTotal("Exento", exento);
		reporte.addTotal("Neto", neto);
		reporte.addTotal("IVA", iva);
		reporte.addTotal("Impuestos adic.",impuestosAdicionales);
		reporte.addTotal("Monto Total", monto);
		reporte.addTotal("Monto Impago", montoImpago);
		if(detallePagos) {
			// Removing columns 16 down to 7 keeps columns 0 to 6, shifts the payment columns to 7
			// to 15 and moves the payment condition to 16, matching the seventeen headers.
			reporte.removeColumn(16);//Se oculta IDDOC (entre otros)
			reporte.removeColumn(15);
			reporte.removeColumn(14);
			reporte.removeColumn(13);
			reporte.removeColumn(12);
			reporte.removeColumn(11);
			reporte.removeColumn(10);
			reporte.removeColumn(9);
			reporte.removeColumn(8);
			reporte.removeColumn(7);
			reporte.setHeaders(new String[]{"Doc", "Fecha", "Vencimiento", "Número", "Cliente", "Monto", "Saldo", "ID Pago", "Tipo", "Fecha", "$ Pago Doc", "$ Pago Total", "N°Cheque", "Fecha Cheque", "Banco Cheque","Factoring","Cond.Pago"});
			reporte.setMoneyColumns(new int[]{3, 5, 6,7,10,11});
			reporte.linkColumn(4, "Cliente.nombre", "idCliente");
			reporte.setColumnFormat("Cond.Pago",2);
		}else {
			// The payment condition column is found by its alias and removed first. Then columns
			// 25 down to 8 go, leaving Doc through Saldo plus column 7 with the payment text.
			reporte.refreshColumns();
			int idx = reporte.columnIndex("A_CONDICIONPAGO");
			reporte.removeColumn(idx);
			for (int col = 25; col >= 8; col--) {
				reporte.removeColumn(col);
			}
			reporte.setHeaders(new String[]{"Doc", "Fecha", "Vencimiento", "Número", "Cliente", "Monto", "Saldo","Pagos"});
			reporte.setMoneyColumns(new int[]{3, 5, 6});
			reporte.linkColumn(4, "Cliente.nombre", "idCliente");
		}
		return reporte;
	}
}
