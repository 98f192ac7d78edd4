/*
 * Lists received cheques, vales vista or both. The requested type codes pick the report title and
 * a type condition, and the optional filters are collected into one string for a UNION ALL query
 * that finds each payment through its possible destinations. With no destination account, the
 * query unites three groups: payments still pending or factored, payments assigned to an own cash
 * account, and payments deposited into an own bank account. With an account id, only the last two
 * groups remain, each limited to that account. After loading, one pass totals the amounts by
 * status and fills the deposit column for factored rows, and then two extra columns are removed.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.util.Vector;

import reutil.Util;

public class ReceivedChequeReport {

	public static reutil.DataTable listReceivedChecks(reutil.DbSession session, int orden, int bancoId, int cuentaDestinoId, reutil.DateRange periodoCheque, reutil.DateRange periodoPago, int clienteId, int filtroCobro, Vector tipos, BigDecimal monto, String numero, int filtroFactoring, boolean soloPorTraspasar) throws Exception {
		reutil.DataTable report;
		String tipoFiltro;
		// When CH is present the report covers cheques, plus vales vista if VV is present too.
		// Otherwise it covers only vales vista, even when VV is also absent.
		if (Util.contains("CH", tipos)) {
			if (Util.contains("VV", tipos)) {
				report = new reutil.DataTable("LISTADO DE CHEQUES Y VALES VISTA RECIBIDOS");
				tipoFiltro = "(a.tipo='CH' OR a.tipo='VV')";
			} else {
				report = new reutil.DataTable("LISTADO DE CHEQUES RECIBIDOS");
				tipoFiltro = "a.tipo='CH'";
			}
		} else {
			report = new reutil.DataTable("LISTADO DE VALES VISTA RECIBIDOS");
			tipoFiltro = "a.tipo='VV'";
		}
		String filtro = "";
		if (bancoId!=-1) {
			filtro+="AND a.IdBanco="+bancoId+" ";
			report.addHeader("Banco", facturacion.servidor.BankRepository.queryBankName(session, bancoId));
		}
		// The destination account adds nothing to the shared filter; it is applied inside the
		// query branches chosen below.
		if (cuentaDestinoId!=-1) {
			report.addHeader("Cuenta Destino", facturacion.servidor.OwnAccountDao.buildDisplayName(session, cuentaDestinoId));
		}
		if (periodoPago!=null) {
			filtro+="AND a.Fecha>='"+reutil.DateFormatter.toSqlDate(periodoPago.start)+"' ";
			filtro+="AND a.Fecha<='"+reutil.DateFormatter.toSqlDate(periodoPago.end)+"' ";
			report.addHeader("Período pago", ""+periodoPago);
		}
		if (periodoCheque!=null) {
			filtro+="AND a.FechaCheque>='"+reutil.DateFormatter.toSqlDate(periodoCheque.start)+"' ";
			filtro+="AND a.FechaCheque<='"+reutil.DateFormatter.toSqlDate(periodoCheque.end)+"' ";
			report.addHeader("Período cheque", ""+periodoCheque);
		}
		// A cheque is still to be transferred when its date is later than the receipt date and no
		// special daily-cash date has been set.
		if (soloPorTraspasar) {
			filtro+="AND a.fechaCheque>a.fecha AND a.fechaCajaDiariaEsp IS NULL ";
			report.addHeader("filtro", "sólo cheques por traspasar a caja diaria");
		}
		if (clienteId!=-1) {
			filtro+="AND a.IdCliente="+clienteId+" ";
			report.addHeader("Cliente", ClienteServicio.consultarNombre(session, clienteId));
		}
		// -1 skips this filter, 0 keeps uncollected payments and any other value keeps collected
		// ones.
		if (filtroCobro!=-1) {
			if (filtroCobro==0) {
				filtro += "AND a.FechaCobro IS NULL ";
				report.addHeader("Filtro", "No cobrados");
			} else {
				filtro += "AND a.FechaCobro IS NOT NULL ";
				report.addHeader("Filtro", "Cobrados");
			}
		}
		if (filtroFactoring == facturacion.ent.Payment.FACTORIZADOS) {
			filtro += "AND a.idFactoringCambiador IS NOT NULL ";
			report.addHeader("Filtro", "Factorizados");
		} else if (filtroFactoring == facturacion.ent.Payment.NO_FACTORIZADOS) {
			filtro += "AND a.idFactoringCambiador IS NULL ";
			report.addHeader("Filtro", "no Factorizados");
		}
		if (monto!=null) {
			filtro+="AND a.monto="+monto+" ";
			// This affects only the header text: when the normalized amount keeps decimals it is
			// shown at scale 2, so 12.5 appears as 12.50. The SQL condition uses the amount as
			// given.
			BigDecimal montoNormalizado = Util.normalize(monto);
			if (montoNormalizado.scale()!=0) montoNormalizado = montoNormalizado.setScale(2);
			report.addHeader("Monto", Util.formatAmount(montoNormalizado));
		}
		if (numero!=null) {
			// Single quotes are doubled so the number stays inside the SQL literal; for example,
			// 12'3 becomes 12''3.
			filtro+="AND a.numero='"+numero.replace("'", "''")+"' ";
			report.addHeader("Número", numero);
		}

		String consulta;
		if (cuentaDestinoId == -1) {
			// The first branch has no account join, so it returns '' and -1 for the account name
			// and id. Only this branch returns the factoring id; the other two return NULL there.
			consulta = "SELECT a.idCliente, a.Id AS A_ID, a.tipo, a.Fecha AS A_FECHA, c.rut, c.Nombre, b.Nombre, a.Cuenta, a.Numero, a.Monto AS A_MONTO, a.FechaCheque AS A_FECHACHEQUE, a.FechaCobro AS A_FECHACOBRO, '', -1, a.fechaCajaDiariaEsp, a.idFactoringCambiador FROM Pago a, Banco b, Cliente c WHERE a.IdBanco=b.Id AND a.IdCliente=c.Id AND " + tipoFiltro + " " + "AND (a.fechaCobro IS NULL OR a.idFactoringCambiador IS NOT NULL) " + filtro + " " + "UNION ALL " + "SELECT a.idCliente, a.Id AS A_ID, a.tipo, a.Fecha AS A_FECHA, c.rut, c.Nombre, b.Nombre, a.Cuenta, " + "a.Numero, a.Monto AS A_MONTO, a.FechaCheque AS A_FECHACHEQUE, a.FechaCobro AS A_FECHACOBRO, e.nombreCaja, e.id, a.fechaCajaDiariaEsp, NULL " + "FROM Pago a, Banco b, Cliente c, CuentaDestinoPago d, CuentaPropia e " + "WHERE a.IdBanco=b.Id AND a.IdCliente=c.Id " + "AND a.id=d.idPago AND d.idCuenta=e.id " + "AND " + tipoFiltro + " " + filtro + " " + "UNION ALL " + "SELECT a.idCliente, a.Id AS A_ID, a.tipo, a.Fecha AS A_FECHA, c.rut, c.Nombre, b.Nombre, a.Cuenta, " + "a.Numero, a.Monto AS A_MONTO, a.FechaCheque AS A_FECHACHEQUE, a.FechaCobro AS A_FECHACOBRO, g.nombre, f.id, a.fechaCajaDiariaEsp, NULL " + "FROM Pago a, Banco b, Cliente c, DetalleDep d, Deposito e, CuentaPropia f, Banco g " + "WHERE a.IdBanco=b.Id AND a.IdCliente=c.Id AND a.id=d.idPago " + "AND d.idDeposito=e.id AND e.idCuenta=f.id AND f.idBanco=g.id AND " + tipoFiltro + " " + filtro + " ";
		} else {
			consulta = "SELECT a.idCliente, a.Id AS A_ID, a.tipo, a.Fecha AS A_FECHA, c.rut, c.Nombre, b.Nombre, a.Cuenta, a.Numero, a.Monto AS A_MONTO, a.FechaCheque AS A_FECHACHEQUE, a.FechaCobro AS A_FECHACOBRO, e.nombreCaja, e.id, a.fechaCajaDiariaEsp, NULL FROM Pago a, Banco b, Cliente c, CuentaDestinoPago d, CuentaPropia e WHERE a.IdBanco=b.Id AND a.IdCliente=c.Id AND " + tipoFiltro + " " + "AND a.id=d.idPago AND d.idCuenta=e.id " + "AND e.id=" + cuentaDestinoId + " " + filtro + " " +
					"UNION ALL " + "SELECT a.idCliente, a.Id AS A_ID, a.tipo, a.Fecha AS A_FECHA, c.rut, c.Nombre, b.Nombre, a.Cuenta, " + "a.Numero, a.Monto AS A_MONTO, a.FechaCheque AS A_FECHACHEQUE, a.FechaCobro AS A_FECHACOBRO, g.nombre, f.id, a.fechaCajaDiariaEsp, NULL " + "FROM Pago a, Banco b, Cliente c, DetalleDep d, Deposito e, CuentaPropia f, Banco g " + "WHERE a.IdBanco=b.Id AND a.IdCliente=c.Id AND a.id=d.idPago " + "AND d.idDeposito=e.id AND e.idCuenta=f.id AND f.idBanco=g.id AND " + tipoFiltro + " " + "AND f.id=" + cuentaDestinoId + " " + filtro + " ";
		}
		// Codes 0 to 3 sort by cheque date, receipt date, collection date or id. Any other code
		// sorts by amount, then receipt date, then id.
		if (orden==0) consulta += "ORDER BY A_FECHACHEQUE, A_ID ";
		else if (orden==1) consulta += "ORDER BY A_FECHA, A_ID ";
		else if (orden==2) consulta += "ORDER BY A_FECHACOBRO, A_ID ";
		else if (orden==3) consulta += "ORDER BY A_ID";
		else consulta += "ORDER BY A_MONTO, A_FECHA, A_ID ";
		report.load(session, consulta);
		// The indexes used from here on line up with the titles below: 8 is Monto, 10 is F.Cobro
		// and 11 is Banco Dep. Indexes 12 and 13 are the two extra columns removed later.
		report.setColumnKey(13, "idCuenta");
		report.setColumnKey(0, "idCliente");
		BigDecimal montoCobrado = BigDecimal.ZERO, montoSinCobrar = BigDecimal.ZERO, montoFactorizado = BigDecimal.ZERO;
		// factored rows show their factoring id in the deposit column and are totalled apart
		for (int fila = 0; fila < report.getRowCount(); fila++) {
			BigDecimal monto1 = report.getDecimal(fila, 8);
			// Each row goes into exactly one total, checked in this order: factored first, then
			// collected when a collection date is present, otherwise uncollected. A factored
			// cheque that also has a collection date therefore counts only as factored.
			if (report.hasValue(fila, 13) == true) {
				report.setValue(fila, 11, (Object) ("Ftrg ID "+report.getInt(fila, 13)));
				montoFactorizado = montoFactorizado.add(monto1);
			} else if (report.getValue(fila, 10) != null) {
				montoCobrado = montoCobrado.add(monto1);
			} else {
				montoSinCobrar = montoSinCobrar.add(monto1);
			}
		}
		// Column 13 is removed before column 12 so that index 12 still points at the intended
		// column.
		report.removeColumn(13);
		// The total covers collected plus uncollected amounts only. For example, 100 collected, 50
		// uncollected and 30 factored give a total of 150.
		report.addHeader("Monto Total", montoSinCobrar.add(montoCobrado));
		report.addHeader("Monto Cobrado", montoCobrado);
		report.addHeader("Monto Sin Cobrar", montoSinCobrar);
		report.addHeader("Monto Factorizado", montoFactorizado);
		report.removeColumn(12);
		report.setColumnTitles(new String[] { "ID", "Tipo", "F.Recibo", "RUT", "Cliente", "Banco", "Cuenta", "Número", "Monto", "F.Cheque", "F.Cobro", "Banco Dep." });
		report.setNumericColumns(new int[] { 0, 8 });
		// Column 4 is the client name, and its link uses the idCliente key set above.
		report.setLinkColumn(4, "Cliente.nombre", "idCliente", true, true);
		return report;
	}

}
