/*
 * Builds a DailyCash summary for one date, and optionally one branch, by running a long series of
 * aggregate SQL queries on a single DbSession and copying each result into a field of the result
 * object; no rows are written. Payment amounts are summed per payment-type code in three groups:
 * payments linked to FacturaV, BoletaV and NotaDV documents issued that day, payments linked to
 * Adelanto and SobrantePago rows, and same-day payments on documents issued on another date. The
 * document numbers issued that day are then read, grouped by document type and passed to
 * Util.compactNumbers. Finally the method adds per-table document totals, a factoring remainder
 * and the sum of uncollected cheques. Each step reuses the preQuery, fechaFilters and sucFilters
 * strings, so the order in which these are reassigned decides which filters a query gets.
 */
package facturacion.servidor;

import java.util.Vector;

import facturacion.ent.DailyCash;
import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Util;

/**
 * Holds only the static report builder; it keeps no state between calls, and each call creates its
 * own DataTable objects.
 */
public class ClosingReports {
	/**
	 * Returns a new DailyCash built from queries on session for the given date; idSucursal of -1
	 * covers every branch, and any other value limits the document-based queries to that branch.
	 * Any exception thrown by a query propagates unchanged, and nothing partly built is returned.
	 */
	public static DailyCash buildDailySummary(
			DbSession session,
			int idUsuario,
			int idSucursal,
			DateValue fecha
			) throws Exception {
		// Reassigned before each query and then passed to DataTable.query or used for a local
		// number listing, so each block builds its complete SQL text from scratch.
		String preQuery;
		// Extra condition for the number listings only; stays empty unless incluyeAnuladas is
		// false.
		String annulFilters;
		// Condition on the document's fechaEmision; it is set to "=", then cleared, then set to
		// "<>", and each value applies to the blocks that follow it.
		String fechaFilters;
		// Branch condition on alias c; it is used only by queries whose c is a FacturaV, BoletaV,
		// NotaDV or NotaCV table.
		String sucFilters;
		// Branch condition for the Adelanto and SobrantePago queries; it is always set to empty,
		// so those sums cover all branches.
		String pagoSucFilters;
		// When false, annulFilters adds c.anulada=0 and the number listings leave out annulled
		// documents; when true, no anulada condition is added.
		boolean incluyeAnuladas = true;

		// Matches documents issued on the report date, so this first group counts only payments
		// received for same-day documents.
		fechaFilters = "AND c.fechaEmision='" + fecha.toSqlDate() + "' ";

		// Empty means no branch restriction; for idSucursal 3 the filter becomes "AND
		// c.idSucursal=3 " and is appended to every document query.
		sucFilters = "";
		if (idSucursal != -1) {
			sucFilters = "AND c.idSucursal=" + idSucursal + " ";
		}

		// Every field that a query below does not assign keeps the value DailyCash gives it
		// initially.
		DailyCash res = new DailyCash();

		// Each of the three UNION ALL arms returns a single SUM row, one per document table, so
		// the result has three rows. A CH payment is counted here only if its fechaCheque is on or
		// before the report date.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, FacturaV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			"AND a.fechaCheque<='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='CH' " +
			"UNION ALL " +
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, BoletaV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			"AND a.fechaCheque<='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='CH' " +
			"UNION ALL " +
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, NotaDV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			"AND a.fechaCheque<='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='CH' ";
		DataTable cashTableRecovered = new DataTable();
		// Runs the SQL on the caller's session; a failure here stops the whole summary.
		cashTableRecovered.query(session, preQuery);
		// sumColumn(0) adds the three per-table rows into one figure, for example 100 from
		// FacturaV, 50 from BoletaV and 0 from NotaDV give 150.
		res.salesCh = cashTableRecovered.sumColumn(0);

		// The EF query has the same shape as the CH one but no fechaCheque condition, because that
		// condition applies only to cheques; the blocks for VV, TC, TD, TR, DEF and OT repeat this
		// form with just the tipo changed.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, FacturaV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='EF' " +
			"UNION ALL " +
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, BoletaV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='EF' " +
			"UNION ALL " +
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, NotaDV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='EF' ";
		DataTable salesCashTable = new DataTable();
		salesCashTable.query(session, preQuery);
		// Each res.sales* field receives the three-table total for one tipo code, under the same
		// date and branch filters.
		res.salesEf = salesCashTable.sumColumn(0);

		// Same three-table sum for tipo VV.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, FacturaV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='VV' " +
			"UNION ALL " +
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, BoletaV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='VV' " +
			"UNION ALL " +
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, NotaDV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='VV' ";
		DataTable salesValeTable = new DataTable();
		salesValeTable.query(session, preQuery);
		res.salesVv = salesValeTable.sumColumn(0);

		// Same three-table sum for tipo TC.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, FacturaV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='TC' " +
			"UNION ALL " +
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, BoletaV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='TC' " +
			"UNION ALL " +
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, NotaDV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='TC' ";
		DataTable salesTcTable = new DataTable();
		salesTcTable.query(session, preQuery);
		res.salesTc = salesTcTable.sumColumn(0);

		// Same three-table sum for tipo TD.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, FacturaV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='TD' " +
			"UNION ALL " +
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, BoletaV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='TD' " +
			"UNION ALL " +
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, NotaDV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='TD' ";
		DataTable salesTdTable = new DataTable();
		salesTdTable.query(session, preQuery);
		res.salesTd = salesTdTable.sumColumn(0);

		// Same three-table sum for tipo TR.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, FacturaV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='TR' " +
			"UNION ALL " +
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, BoletaV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='TR' " +
			"UNION ALL " +
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, NotaDV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='TR' ";
		DataTable salesTrTable = new DataTable();
		salesTrTable.query(session, preQuery);
		res.salesTr = salesTrTable.sumColumn(0);

		// Same three-table sum for tipo DEF.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, FacturaV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='DEF' " +
			"UNION ALL " +
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, BoletaV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='DEF' " +
			"UNION ALL " +
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, NotaDV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='DEF' ";
		DataTable salesDefTable = new DataTable();
		salesDefTable.query(session, preQuery);
		res.salesDef = salesDefTable.sumColumn(0);

		// Same three-table sum for tipo OT; this is the last query that uses the "=" form of
		// fechaFilters.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, FacturaV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='OT' " +
			"UNION ALL " +
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, BoletaV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='OT' " +
			"UNION ALL " +
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, NotaDV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='OT' ";
		DataTable salesOtroTable = new DataTable();
		salesOtroTable.query(session, preQuery);
		res.salesOt = salesOtroTable.sumColumn(0);

		// The Adelanto queries filter only on the payment date a.fecha, so the document's own
		// fechaEmision plays no part in them.
		fechaFilters = "";

		// Adelanto and SobrantePago rows are joined without any c.idSucursal condition, so these
		// sums include every branch.
		pagoSucFilters = "";

		// CH advances are split on fechaCheque: this query takes cheques dated on or before the
		// report date, and the next one takes those dated after it.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, Adelanto c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			"AND a.fechaCheque<='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			pagoSucFilters +
			"AND a.tipo='CH' ";
		DataTable cashAdelantoTodayTable = new DataTable();
		cashAdelantoTodayTable.query(session, preQuery);
		// Together, adelantoCh and adelantoChPostdated cover every CH advance paid on the report
		// date, because the two fechaCheque conditions (<= and >) do not overlap.
		res.adelantoCh = cashAdelantoTodayTable.sumColumn(0);

		// Postdated part of the split: only cheques whose fechaCheque is later than the report
		// date.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, Adelanto c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			"AND a.fechaCheque>'" + fecha.toSqlDate() + "' " +
			fechaFilters +
			pagoSucFilters +
			"AND a.tipo='CH' ";
		DataTable cashAdelantoPostTable = new DataTable();
		cashAdelantoPostTable.query(session, preQuery);
		res.adelantoChPostdated = cashAdelantoPostTable.sumColumn(0);

		// The remaining advance types have no cheque date; the extra " " segment only adds a space
		// to the SQL text, and each block differs from the others only in tipo.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, Adelanto c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			" " +
			fechaFilters +
			pagoSucFilters +
			"AND a.tipo='EF' ";
		DataTable salesCashAdelantoTable = new DataTable();
		salesCashAdelantoTable.query(session, preQuery);
		res.adelantoEf = salesCashAdelantoTable.sumColumn(0);

		// Same advance sum for tipo VV.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, Adelanto c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			" " +
			fechaFilters +
			pagoSucFilters +
			"AND a.tipo='VV' ";
		DataTable salesValeAdelantoTable = new DataTable();
		salesValeAdelantoTable.query(session, preQuery);
		res.adelantoVv = salesValeAdelantoTable.sumColumn(0);

		// Same advance sum for tipo TC.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, Adelanto c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			" " +
			fechaFilters +
			pagoSucFilters +
			"AND a.tipo='TC' ";
		DataTable salesTcAdelantoTable = new DataTable();
		salesTcAdelantoTable.query(session, preQuery);
		res.adelantoTc = salesTcAdelantoTable.sumColumn(0);

		// Same advance sum for tipo TD.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, Adelanto c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			" " +
			fechaFilters +
			pagoSucFilters +
			"AND a.tipo='TD' ";
		DataTable salesTdAdelantoTable = new DataTable();
		salesTdAdelantoTable.query(session, preQuery);
		res.adelantoTd = salesTdAdelantoTable.sumColumn(0);

		// Same advance sum for tipo TR.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, Adelanto c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			" " +
			fechaFilters +
			pagoSucFilters +
			"AND a.tipo='TR' ";
		DataTable salesTrAdelantoTable = new DataTable();
		salesTrAdelantoTable.query(session, preQuery);
		res.adelantoTr = salesTrAdelantoTable.sumColumn(0);

		// Same advance sum for tipo DEF.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, Adelanto c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			" " +
			fechaFilters +
			pagoSucFilters +
			"AND a.tipo='DEF' ";
		DataTable salesDefAdelantoTable = new DataTable();
		salesDefAdelantoTable.query(session, preQuery);
		res.adelantoDef = salesDefAdelantoTable.sumColumn(0);

		// Same advance sum for tipo OT.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, Adelanto c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			" " +
			fechaFilters +
			pagoSucFilters +
			"AND a.tipo='OT' ";
		DataTable salesOtroAdelantoTable = new DataTable();
		salesOtroAdelantoTable.query(session, preQuery);
		res.adelantoOt = salesOtroAdelantoTable.sumColumn(0);

		// Both filters are reassigned to the same empty values they already hold, so the
		// SobrantePago queries get exactly the Adelanto filtering.
		fechaFilters = "";

		pagoSucFilters = "";

		// SobrantePago has the same split as Adelanto: CH with fechaCheque on or before the report
		// date goes to sobranteCh, and later-dated cheques go to sobranteChPostdated.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, SobrantePago c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			"AND a.fechaCheque<='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			pagoSucFilters +
			"AND a.tipo='CH' ";
		DataTable cashOverpaymentTodayTable = new DataTable();
		cashOverpaymentTodayTable.query(session, preQuery);
		res.sobranteCh = cashOverpaymentTodayTable.sumColumn(0);

		// Postdated SobrantePago cheques: fechaCheque is strictly after the report date.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, SobrantePago c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			"AND a.fechaCheque>'" + fecha.toSqlDate() + "' " +
			fechaFilters +
			pagoSucFilters +
			"AND a.tipo='CH' ";
		DataTable cashOverpaymentPostTable = new DataTable();
		cashOverpaymentPostTable.query(session, preQuery);
		res.sobranteChPostdated = cashOverpaymentPostTable.sumColumn(0);

		// SobrantePago sums for the other tipo codes follow, one query per code and with no
		// cheque-date condition.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, SobrantePago c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			" " +
			fechaFilters +
			pagoSucFilters +
			"AND a.tipo='EF' ";
		DataTable salesCashOverpaymentTable = new DataTable();
		salesCashOverpaymentTable.query(session, preQuery);
		res.sobranteEf = salesCashOverpaymentTable.sumColumn(0);

		// Same overpayment sum for tipo VV.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, SobrantePago c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			" " +
			fechaFilters +
			pagoSucFilters +
			"AND a.tipo='VV' ";
		DataTable salesValeOverpaymentTable = new DataTable();
		salesValeOverpaymentTable.query(session, preQuery);
		res.sobranteVv = salesValeOverpaymentTable.sumColumn(0);

		// Same overpayment sum for tipo TC.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, SobrantePago c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			" " +
			fechaFilters +
			pagoSucFilters +
			"AND a.tipo='TC' ";
		DataTable salesTcOverpaymentTable = new DataTable();
		salesTcOverpaymentTable.query(session, preQuery);
		res.sobranteTc = salesTcOverpaymentTable.sumColumn(0);

		// Same overpayment sum for tipo TD.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, SobrantePago c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			" " +
			fechaFilters +
			pagoSucFilters +
			"AND a.tipo='TD' ";
		DataTable salesTdOverpaymentTable = new DataTable();
		salesTdOverpaymentTable.query(session, preQuery);
		res.sobranteTd = salesTdOverpaymentTable.sumColumn(0);

		// Same overpayment sum for tipo TR.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, SobrantePago c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			" " +
			fechaFilters +
			pagoSucFilters +
			"AND a.tipo='TR' ";
		DataTable salesTrOverpaymentTable = new DataTable();
		salesTrOverpaymentTable.query(session, preQuery);
		res.sobranteTr = salesTrOverpaymentTable.sumColumn(0);

		// Same overpayment sum for tipo DEF.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, SobrantePago c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			" " +
			fechaFilters +
			pagoSucFilters +
			"AND a.tipo='DEF' ";
		DataTable salesDefOverpaymentTable = new DataTable();
		salesDefOverpaymentTable.query(session, preQuery);
		res.sobranteDef = salesDefOverpaymentTable.sumColumn(0);

		// Same overpayment sum for tipo OT.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, SobrantePago c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			" " +
			fechaFilters +
			pagoSucFilters +
			"AND a.tipo='OT' ";
		DataTable salesOtroOverpaymentTable = new DataTable();
		salesOtroOverpaymentTable.query(session, preQuery);
		res.sobranteOt = salesOtroOverpaymentTable.sumColumn(0);

		// Flipping the emission condition to "<>" selects payments made on the report date for
		// documents issued on any other date, so these rows never overlap the first group. For
		// example, a FacturaV issued the day before and paid today with EF adds to otherDateEf,
		// not to salesEf.
		fechaFilters = "AND c.fechaEmision<>'" + fecha.toSqlDate() + "' ";

		// Same three-table CH form as the first group, with fechaCheque on or before the report
		// date, but now using the "<>" emission filter and the same branch filter.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, FacturaV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			"AND a.fechaCheque<='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='CH' " +
			"UNION ALL " +
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, BoletaV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			"AND a.fechaCheque<='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='CH' " +
			"UNION ALL " +
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, NotaDV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			"AND a.fechaCheque<='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='CH' ";
		DataTable cashChequeOtherDateTable = new DataTable();
		cashChequeOtherDateTable.query(session, preQuery);
		res.otherDateCh = cashChequeOtherDateTable.sumColumn(0);

		// Other-date sums for EF; this and the following blocks repeat the first group's
		// non-cheque queries with only fechaFilters changed.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, FacturaV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='EF' " +
			"UNION ALL " +
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, BoletaV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='EF' " +
			"UNION ALL " +
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, NotaDV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='EF' ";
		DataTable cashCashOtherDateTable = new DataTable();
		cashCashOtherDateTable.query(session, preQuery);
		res.otherDateEf = cashCashOtherDateTable.sumColumn(0);

		// Other-date sums for tipo VV.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, FacturaV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='VV' " +
			"UNION ALL " +
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, BoletaV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='VV' " +
			"UNION ALL " +
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, NotaDV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='VV' ";
		DataTable valeValeOtherDateTable = new DataTable();
		valeValeOtherDateTable.query(session, preQuery);
		res.otherDateVv = valeValeOtherDateTable.sumColumn(0);

		// Other-date sums for tipo TC.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, FacturaV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='TC' " +
			"UNION ALL " +
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, BoletaV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='TC' " +
			"UNION ALL " +
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, NotaDV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='TC' ";
		DataTable tcTcOtherDateTable = new DataTable();
		tcTcOtherDateTable.query(session, preQuery);
		res.otherDateTc = tcTcOtherDateTable.sumColumn(0);

		// Other-date sums for tipo TD.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, FacturaV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='TD' " +
			"UNION ALL " +
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, BoletaV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='TD' " +
			"UNION ALL " +
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, NotaDV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='TD' ";
		DataTable tdTdOtherDateTable = new DataTable();
		tdTdOtherDateTable.query(session, preQuery);
		res.otherDateTd = tdTdOtherDateTable.sumColumn(0);

		// Other-date sums for tipo TR.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, FacturaV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='TR' " +
			"UNION ALL " +
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, BoletaV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='TR' " +
			"UNION ALL " +
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, NotaDV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='TR' ";
		DataTable trTrOtherDateTable = new DataTable();
		trTrOtherDateTable.query(session, preQuery);
		res.otherDateTr = trTrOtherDateTable.sumColumn(0);

		// Other-date sums for tipo DEF.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, FacturaV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='DEF' " +
			"UNION ALL " +
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, BoletaV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='DEF' " +
			"UNION ALL " +
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, NotaDV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='DEF' ";
		DataTable defDefOtherDateTable = new DataTable();
		defDefOtherDateTable.query(session, preQuery);
		res.otherDateDef = defDefOtherDateTable.sumColumn(0);

		// Other-date sums for tipo OT; this is the last payment query.
		preQuery =
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, FacturaV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='OT' " +
			"UNION ALL " +
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, BoletaV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='OT' " +
			"UNION ALL " +
			"SELECT SUM(b.Monto) " +
			"FROM Pago a, DetallePagoV b, NotaDV c " +
			"WHERE a.Id=b.IdPago AND b.IdDoc=c.IdDoc AND a.fecha='" + fecha.toSqlDate() + "' " +
			fechaFilters +
			sucFilters +
			"AND a.tipo='OT' ";
		DataTable otroOtroOtherDateTable = new DataTable();
		otroOtroOtherDateTable.query(session, preQuery);
		res.otherDateOt = otroOtroOtherDateTable.sumColumn(0);

		// Built once and reused by all four number listings, so all four share the same anulada
		// rule.
		annulFilters = "";
		if (incluyeAnuladas==false) {
			annulFilters = "AND c.anulada=0 ";
		}

		// The ORDER BY on tipo then numero is required by the grouping loop below, which assumes
		// that all rows of one type are next to each other and closes a group as soon as the type
		// changes.
		preQuery =
			"SELECT c.numero, c.tipo " +
			"FROM FacturaV c " +
			"WHERE c.fechaEmision='" + fecha.toSqlDate() + "' " +
			sucFilters +
			annulFilters +
			"ORDER BY c.tipo, c.numero";
		DataTable facturaTable = new DataTable();
		facturaTable.query(session, preQuery);
		// Without this guard, reading row 0 of an empty result would go out of range; when no
		// facturas exist, facturaCount and every facturaNumbers field keep their initial values.
		if (facturaTable.rowCount()>0) {
			int tipo;
			boolean ok;
			Vector numeros;

			// The count is the number of rows after the anulada filter, not a count of distinct
			// types.
			res.facturaCount = facturaTable.rowCount();

			// The column indexes follow the SELECT list: 0 is numero and 1 is tipo.
			tipo = facturaTable.getInt(0, 1);
			// The group is seeded with the first row's number, which is why the loop starts at
			// index 1.
			numeros = Util.newVector(facturaTable.getInt(0, 0));

			// rows are ordered by type; collect the numbers of each type and store them when the type changes
			ok = false;
			// Termination comes from the break when i reaches rowCount; ok is set just before that
			// break. Trace for rows (tipo 1, 101), (1, 102), (2, 7): i=1 adds 102; i=2 sees a new
			// type, stores [101, 102] under type 1, resets and steps back; i=2 again adds 7; i=3
			// equals rowCount, so [7] is stored under type 2 and the loop ends.
			for (int i=1; ok==false; i++) {
				// Checking i against rowCount first keeps getInt from reading past the last row;
				// reaching the end takes the else branch to store the final group.
				if (i!=facturaTable.rowCount() && tipo==facturaTable.getInt(i, 1)) {
					numeros.add(facturaTable.getInt(i, 0));
				}
				else {
					// The constants are compared in order, and a type that matches none of the six
					// goes to facturaNumbersOther. If two groups land in the same field, the later
					// one overwrites the earlier.
					if (tipo==DocumentType.FACTURA_TYPE_1) {
						res.facturaNumbersType1 = Util.compactNumbers(numeros);
					}
					else if (tipo==DocumentType.FACTURA_TYPE_2) {
						res.facturaNumbersType2 = Util.compactNumbers(numeros);
					}
					else if (tipo==DocumentType.FACTURA_TYPE_3) {
						res.facturaNumbersType3 = Util.compactNumbers(numeros);
					}
					else if (tipo==DocumentType.FACTURA_TYPE_4) {
						res.facturaNumbersType4 = Util.compactNumbers(numeros);
					}
					else if (tipo==DocumentType.FACTURA_TYPE_5) {
						res.facturaNumbersType5 = Util.compactNumbers(numeros);
					}
					else if (tipo==DocumentType.FACTURA_TYPE_6) {
						res.facturaNumbersType6 = Util.compactNumbers(numeros);
					}
					else {
						// Every type not listed above shares this single field, so with several
						// such types only the last group in tipo order remains.
						res.facturaNumbersOther = Util.compactNumbers(numeros);
					}
					// The store above has already run for the final group, so leaving here loses
					// nothing.
					if (i==facturaTable.rowCount()) {
						ok = true;
						break;
					}
					// Clearing reuses the same Vector. This is done after compactNumbers has
					// received its contents, so the new group starts empty.
					numeros.clear();
					tipo = facturaTable.getInt(i, 1);
					// Steps back one row so that the i++ in the loop header revisits row i, which
					// now matches tipo and gets its number added; without this, the first number
					// of each new type would be skipped.
					i--;
				}
			}
		}

		// BoletaV listing with the same ordering contract and grouping loop as the factura block
		// above.
		preQuery =
			"SELECT c.numero, c.tipo " +
			"FROM BoletaV c " +
			"WHERE c.fechaEmision='" + fecha.toSqlDate() + "' " +
			sucFilters +
			annulFilters +
			"ORDER BY c.tipo, c.numero";
		DataTable boletaTable = new DataTable();
		boletaTable.query(session, preQuery);
		if (boletaTable.rowCount()>0) {
			int tipo;
			boolean ok;
			Vector numeros;

			// Set only when at least one boleta row exists; otherwise boletaCount keeps its
			// initial value.
			res.boletaCount = boletaTable.rowCount();

			tipo = boletaTable.getInt(0, 1);
			numeros = Util.newVector(boletaTable.getInt(0, 0));

			ok = false;
			// Same group-and-flush loop; the step back on each type change re-reads the row that
			// starts the next group.
			for (int i=1; ok==false; i++) {
				if (i!=boletaTable.rowCount() && tipo==boletaTable.getInt(i, 1)) {
					numeros.add(boletaTable.getInt(i, 0));
				}
				else {
					// Four boleta type constants are checked; any other type goes to
					// boletaNumbersOther, where a later group replaces an earlier one.
					if (tipo==DocumentType.BOLETA_TYPE_1) {
						res.boletaNumbersType1 = Util.compactNumbers(numeros);
					}
					else if (tipo==DocumentType.BOLETA_TYPE_2) {
						res.boletaNumbersType2 = Util.compactNumbers(numeros);
					}
					else if (tipo==DocumentType.BOLETA_TYPE_3) {
						res.boletaNumbersType3 = Util.compactNumbers(numeros);
					}
					else if (tipo==DocumentType.BOLETA_TYPE_4) {
						res.boletaNumbersType4 = Util.compactNumbers(numeros);
					}
					else {
						res.boletaNumbersOther = Util.compactNumbers(numeros);
					}
					if (i==boletaTable.rowCount()) {
						ok = true;
						break;
					}
					numeros.clear();
					tipo = boletaTable.getInt(i, 1);
					i--;
				}
			}
		}

		// NotaDV listing; this block sets no count field.
		preQuery =
			"SELECT c.numero, c.tipo " +
			"FROM NotaDV c " +
			"WHERE c.fechaEmision='" + fecha.toSqlDate() + "' " +
			sucFilters +
			annulFilters +
			"ORDER BY c.tipo, c.numero";
		DataTable notaDTable = new DataTable();
		notaDTable.query(session, preQuery);
		if (notaDTable.rowCount()>0) {
			int tipo;
			boolean ok;
			Vector numeros;

			tipo = notaDTable.getInt(0, 1);
			numeros = Util.newVector(notaDTable.getInt(0, 0));

			ok = false;
			for (int i=1; ok==false; i++) {
				if (i!=notaDTable.rowCount() && tipo==notaDTable.getInt(i, 1)) {
					numeros.add(notaDTable.getInt(i, 0));
				}
				else {
					// Only the two listed types are stored here; a group whose type matches
					// neither constant is read and then discarded when the Vector is cleared.
					if (tipo==DocumentType.NOTA_D_TYPE_1) {
						res.notaDNumbersType1 = Util.compactNumbers(numeros);
					}
					else if (tipo==DocumentType.NOTA_D_TYPE_2) {
						res.notaDNumbersType2 = Util.compactNumbers(numeros);
					}
					if (i==notaDTable.rowCount()) {
						ok = true;
						break;
					}
					numeros.clear();
					tipo = notaDTable.getInt(i, 1);
					i--;
				}
			}
		}

		// NotaCV listing, read only for its numbers; NotaCV appears in none of the payment sums
		// above.
		preQuery =
			"SELECT c.numero, c.tipo " +
			"FROM NotaCV c " +
			"WHERE c.fechaEmision='" + fecha.toSqlDate() + "' " +
			sucFilters +
			annulFilters +
			"ORDER BY c.tipo, c.numero";
		DataTable notaCTable = new DataTable();
		notaCTable.query(session, preQuery);
		// Same guard and grouping loop as NotaDV, with the NOTA_C constants.
		if (notaCTable.rowCount()>0) {
			int tipo;
			boolean ok;
			Vector numeros;

			tipo = notaCTable.getInt(0, 1);
			numeros = Util.newVector(notaCTable.getInt(0, 0));

			ok = false;
			for (int i=1; ok==false; i++) {
				if (i!=notaCTable.rowCount() && tipo==notaCTable.getInt(i, 1)) {
					numeros.add(notaCTable.getInt(i, 0));
				}
				else {
					// As with NotaDV, only the two listed types reach a result field.
					if (tipo==DocumentType.NOTA_C_TYPE_1) {
						res.notaCNumbersType1 = Util.compactNumbers(numeros);
					}
					else if (tipo==DocumentType.NOTA_C_TYPE_2) {
						res.notaCNumbersType2 = Util.compactNumbers(numeros);
					}
					if (i==notaCTable.rowCount()) {
						ok = true;
						break;
					}
					numeros.clear();
					tipo = notaCTable.getInt(i, 1);
					i--;
				}
			}
		}

		// The document totals apply only the date and branch filters; annulFilters is not appended
		// to them.
		preQuery =
			"SELECT SUM(c.Monto) " +
			"FROM FacturaV c " +
			"WHERE c.fechaEmision='" + fecha.toSqlDate() + "' " +
			sucFilters;
		DataTable facturaTotalTable = new DataTable();
		facturaTotalTable.query(session, preQuery);
		// With a single SUM row, sumColumn(0) just returns that row's value.
		res.facturaTotal = facturaTotalTable.sumColumn(0);

		preQuery =
			"SELECT SUM(c.Monto) " +
			"FROM BoletaV c " +
			"WHERE c.fechaEmision='" + fecha.toSqlDate() + "' " +
			sucFilters;
		// Boleta total for the same date and branch filters.
		DataTable boletaTotalTable = new DataTable();
		boletaTotalTable.query(session, preQuery);
		res.boletaTotal = boletaTotalTable.sumColumn(0);

		preQuery =
			"SELECT SUM(c.Monto) " +
			"FROM NotaDV c " +
			"WHERE c.fechaEmision='" + fecha.toSqlDate() + "' " +
			sucFilters;
		// NotaDV total for the same date and branch filters.
		DataTable notaDTotalTable = new DataTable();
		notaDTotalTable.query(session, preQuery);
		res.notaDTotal = notaDTotalTable.sumColumn(0);

		preQuery =
			"SELECT SUM(c.Monto) " +
			"FROM NotaCV c " +
			"WHERE c.fechaEmision='" + fecha.toSqlDate() + "' " +
			sucFilters;
		// NotaCV total for the same date and branch filters.
		DataTable notaCTotalTable = new DataTable();
		notaCTotalTable.query(session, preQuery);
		res.notaCTotal = notaCTotalTable.sumColumn(0);

		// Subtracts the detail amounts allocated from factoring payments made on the date from the
		// full amounts of those payments. The first query reads Pago alone, so each payment counts
		// once, while the second returns one row per detail line. A payment of 1000 split into
		// details of 600 and 300 leaves a remainder of 100. Neither query has a branch condition.
		res.factoringRemainder = DbHelper.select(session, "SELECT a.monto FROM Pago a WHERE a.fecha='" + fecha.toSqlDate() + "' AND idFactoring IS NOT NULL").sumColumn(0) - DbHelper.select(session, "SELECT b.monto FROM Pago a, DetallePagoV b WHERE a.id=b.idPago AND a.fecha='" + fecha.toSqlDate() + "' AND idFactoring IS NOT NULL").sumColumn(0);

		// Adds up every CH payment dated on or before the report date that has no fechaCobro, so
		// the figure covers earlier days as well; no branch filter is applied.
		preQuery =
			"SELECT SUM(a.monto) " +
			"FROM Pago a " +
			"WHERE a.tipo='CH' AND a.fecha<='" + fecha.toSqlDate() + "' " +
			"AND a.fechaCobro IS NULL ";
		DataTable matrizPendienteTable = new DataTable();
		matrizPendienteTable.query(session, preQuery);
		res.uncollectedCheques = matrizPendienteTable.sumColumn(0);

		// Only the fields assigned above are filled from the database; the rest come back as
		// DailyCash sets them initially.
		return res;
	}

}
