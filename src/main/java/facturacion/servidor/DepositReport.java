/*
 * Builds a deposit listing as a DataTable. The filter arguments become SQL conditions plus
 * matching filter captions, and the rows come from one query. A pass over the rows then swaps
 * numeric type codes for short labels and fills in each deposit's linked payment ids. When
 * conPagosBanco is set, the deposit query is joined by UNION ALL with five payment queries (TR,
 * TC, TD, DEF, OTRO), so the same columns carry both deposits and bank payments. Two condition
 * strings are kept because deposit rows and payment rows are filtered on different columns.
 */
package facturacion.servidor;

import facturacion.ent.DepositType;
import facturacion.ent.Payment;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Util;

public class DepositReport {

	/**
	 * An int or long filter of -1, or a null range, means no filter. sortOrder 0 to 3 picks the
	 * ORDER BY; any other value adds none, so rows come back in database order.
	 */
	public static DataTable createDepositReport(DbSession session, int sortOrder, int cuentaId, DateRange periodo, int tipo,
			int pagoId, long numero, boolean conPagosBanco, long monto, DateRange periodoRegistro) throws Exception {
		DataTable table = new DataTable("LISTADO DE DEPÓSITOS");
		if (conPagosBanco) table.addSubtitle("LISTADO DE DEPÓSITOS y OTROS PAGOS A BANCO");
		String sql1;
		String where = "";
		String whereDetalle = where;
		if (cuentaId != -1) {
			where += "AND b.Id=" + cuentaId + " ";
			table.addFilter("Cuenta Destino", OwnAccountDao.buildDisplayName(session, cuentaId));
		}
		if (periodo != null) {
			where += "AND a.Fecha>='" + DateFormatter.formatDate(periodo.start) + "' ";
			where += "AND a.Fecha<='" + DateFormatter.formatDate(periodo.end) + "' ";
			table.addFilter("Período", "" + periodo);
		}
		if (tipo != -1) {
			where += "AND a.tipo=" + tipo + " ";
			table.addFilter("Tipo", DepositType.getName(tipo));
		}
		// Conditions up to here apply alike to Deposito and Pago, since both are aliased a with
		// account b. From here on, where targets Pago columns and whereDetalle targets Deposito
		// columns.
		whereDetalle = where;
		if (pagoId != -1) {
			where += "AND a.id=" + pagoId + " ";
			// For deposit rows, a payment id selects the deposits that DetalleDep links to that
			// payment, not a deposit with that id.
			whereDetalle += "AND a.id IN (SELECT a.idDeposito FROM DetalleDep a WHERE a.idPago=" + pagoId + ") ";
			table.addFilter("de Pago de ID", "" + pagoId);
		}
		if (numero != -1L) {
			where += "AND a.numero='" + numero + "' ";
			whereDetalle += "AND a.nBoleta=" + numero + " ";
			table.addFilter("N°Boleta", "" + numero);
		}
		if (monto != -1L) {
			where += "AND a.monto=" + monto + " ";
			whereDetalle += "AND a.monto=" + monto + " ";
			table.addFilter("Monto", "" + monto);
		}
		if (periodoRegistro != null) {
			// Deposito.fhRegistro holds date and time, so the range is padded with 000000 and
			// 235959 to cover the whole first and last day. Pago.fechaRegistro below is compared
			// by date alone.
			whereDetalle += "AND a.fhRegistro>=" + DateFormatter.formatDate(periodoRegistro.start) + "000000 ";
			whereDetalle += "AND a.fhRegistro<=" + DateFormatter.formatDate(periodoRegistro.end) + "235959 ";
			where += "AND a.fechaRegistro>=" + DateFormatter.formatDate(periodoRegistro.start) + " ";
			where += "AND a.fechaRegistro<=" + DateFormatter.formatDate(periodoRegistro.end) + " ";
			table.addFilter("Período Registro", "" + periodoRegistro);
		}
		sql1 = "SELECT a.Id AS A_ID, a.nBoleta, a.Fecha AS A_FECHA, a.tipo, c.Nombre, b.numero, a.monto AS A_MONTO, '', a.obs "
				+"FROM Deposito a, CuentaPropia b, Banco c WHERE a.IdCuenta=b.id AND b.idBanco=c.id "+whereDetalle+" ";

		// Without conPagosBanco only the deposit query runs. Its column list is the layout that
		// every UNION branch below must match column for column.
		String sql = sql1;
		if (conPagosBanco) {
			// payment types are offset by 100 so they do not clash with the deposit types
			String sql_deposito = "SELECT a.Id AS A_ID, ''||a.nBoleta, a.Fecha AS A_FECHA, a.tipo, c.Nombre, b.numero, a.monto AS A_MONTO, '', a.obs "
							+"FROM Deposito a, CuentaPropia b, Banco c WHERE a.IdCuenta=b.id AND b.idBanco=c.id "+whereDetalle+" ";
			// Payment branches put the operation number where deposits put the boleta number. They
			// put the payment's own id in the eighth column, where deposit rows have an empty
			// string that the loop fills later.
			String sql_transf = sql_deposito+"UNION ALL "
							+"SELECT a.Id AS A_ID, a.numero, a.Fecha AS A_FECHA, "+(100+Payment.TRANSFERENCIA)+", c.Nombre, b.numero, a.monto AS A_MONTO, ''||a.id, a.comentario "
							+"FROM Pago a, CuentaPropia b, Banco c WHERE a.IdCuenta=b.id AND b.idBanco=c.id AND a.tipo='TR' "+where+" ";
			String sql_tc = sql_transf+"UNION ALL "
							+"SELECT a.Id AS A_ID, a.numero, a.Fecha AS A_FECHA, "+(100+Payment.TARJETA_CREDITO)+", c.Nombre, b.numero, a.monto AS A_MONTO, ''||a.id, a.comentario "
							+"FROM Pago a, CuentaPropia b, Banco c WHERE a.IdCuenta=b.id AND b.idBanco=c.id AND a.tipo='TC' "+where+" ";
			String sql_td = sql_tc+"UNION ALL "
							+"SELECT a.Id AS A_ID, a.numero, a.Fecha AS A_FECHA, "+(100+Payment.TARJETA_DEBITO)+", c.Nombre, b.numero, a.monto AS A_MONTO, ''||a.id, a.comentario "
							+"FROM Pago a, CuentaPropia b, Banco c WHERE a.IdCuenta=b.id AND b.idBanco=c.id AND a.tipo='TD' "+where+" ";
			String sql_def = sql_td+"UNION ALL "
							+"SELECT a.Id AS A_ID, a.numero, a.Fecha AS A_FECHA, "+(100+Payment.DEFERRED)+", c.Nombre, b.numero, a.monto AS A_MONTO, ''||a.id, a.comentario "
							+"FROM Pago a, CuentaPropia b, Banco c WHERE a.IdCuenta=b.id AND b.idBanco=c.id AND a.tipo='DEF' "+where+" ";
			// OTRO payments reach a bank account through CuentaDestinoPago instead of
			// Pago.IdCuenta, so a payment with several destination rows appears once per row.
			sql = sql_def+"UNION ALL "
							+"SELECT a.Id AS A_ID, a.numero, a.Fecha AS A_FECHA, "+(100+Payment.OTRO)+", c.Nombre, b.numero, a.monto AS A_MONTO, ''||a.id, a.comentario "
							+"FROM Pago a, CuentaDestinoPago d, CuentaPropia b, Banco c WHERE a.Id=d.idPago AND d.idCuenta=b.id AND b.idBanco=c.id AND a.tipo='OTRO' "+where+" ";
		}
		if(sortOrder==0){  //Fecha,Id
			sql += "ORDER BY A_FECHA, A_ID ";
		}
		else if(sortOrder==1){  //Fecha,Monto
			sql += "ORDER BY A_FECHA, A_MONTO ";
		}
		else if(sortOrder==2){  //Id
			sql += "ORDER BY A_ID";
		}
		else if(sortOrder==3){  //Monto,Id
			sql += "ORDER BY A_MONTO, A_ID";
		}
		table.query(session, sql);
		table.setGroupColumn(3, "tipo");
		table.setKeyColumn(0, "id");
		// Column indices here follow the header layout set at the end: type is the third column,
		// amount the sixth, payment ids the seventh. Types 1 and 2 are deposits, and payment rows
		// carry their Payment constant plus 100. A code matching none of the branches keeps its
		// number.
		for (int i=0; i<table.rowCount(); i++) {
			int t = table.getInt(i, 2);
			if (t == 1) {
				table.setCell(i, 2, "D.EF.");
			} else if (t == 2) {
				table.setCell(i, 2, "D.DOC.");
			} else if (t == (100+Payment.TRANSFERENCIA)) {
				table.setCell(i, 2, "TR(cl)");
			} else if (t == (100+Payment.DEFERRED)) {
				table.setCell(i, 2, "DEF(cl)");
			} else if (t == (100+Payment.TARJETA_CREDITO)) {
				table.setCell(i, 2, "TC");
			} else if (t == (100+Payment.TARJETA_DEBITO)) {
				table.setCell(i, 2, "TD");
			} else if (t == (100+Payment.OTRO)) {
				table.setCell(i, 2, "OTRO(cl)");
			}
			if (t == 1 || t == 2) {
				int id_deposito = table.getIntByName(i, "id");
				// One extra query per deposit row collects the linked payment ids from DetalleDep
				// in ascending order. They are written into the payment-id column.
				DataTable t_detalle = DbHelper.queryTable(session, "SELECT idPago FROM DetalleDep WHERE idDeposito="+id_deposito+" ORDER BY idPago");
				java.util.Vector ids = new java.util.Vector();
				for (int j=0; j<t_detalle.rowCount(); j++) ids.add(Integer.valueOf(t_detalle.getInt(j, 0)));
				String detalle = Util.joinIntegers(ids);
				table.setCell(i, 6, detalle);
			}
		}
		table.fillColumn(0, "0", "");
		// The total sums the amount column across all rows, so with conPagosBanco it includes
		// payment amounts as well as deposits.
		table.addFilter("Monto Total", table.sumColumn(5));
		table.addFilter("Cantidad de Depósitos", table.rowCount());
		String[] headers = new String[] {"N°Boleta","Fecha","Tipo","Banco","N°Cuenta","Monto","ID Pago(s)","Obs"};
		if (conPagosBanco) headers[0] = "N°Boleta/Oper.";
		table.setHeaders(headers);
		table.setNumericColumns(new int[]{ 5 });
		return table;
	}

}
