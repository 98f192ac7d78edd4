/*
 * Produces a month-by-month purchase report keyed on issue date (fechaEmision) across FacturaC,
 * NotaDC and FacturaCC. The static builder resolves a month range from its arguments or from the
 * first and last issue dates stored, and it can trim that range to months with outstanding
 * balance. For each month it substitutes the month's first and last day into three SQL templates:
 * document sums, discount payments and uncashed cheques. The derived values go into one DataTable
 * row per month, and column sums of those rows produce the report totals.
 */
package facturacion.servidor;

import java.util.Vector;

import reutil.DateValue;
import reutil.DbSession;
import reutil.DbUtil;
import reutil.Formats;
import reutil.Month;
import reutil.DataTable;
import reutil.UserException;

public class PaymentTotalsByIssueMonth
{
	public static DataTable buildPaymentTotalsByIssueMonth(DbSession actr,Month desde,Month hasta,boolean soloConSaldo) throws Exception
	{
		DataTable reporteCompras=new DataTable("TOTALES DE PAGOS POR MES DE COMPRA(no incluye boletas de honorarios.)");
		// fObtenerFechas orders issue dates ascending, so its first row supplies a missing desde
		// and its last row a missing hasta.
		if(desde==null || hasta==null)
		{
			DataTable fechas=DbUtil.query(actr,fObtenerFechas);
			if(fechas.rowCount()==0) throw new UserException("No se registran documentos de compra.");
			if(desde==null) desde=new Month(fechas.getDate(0,0));
			if(hasta==null) hasta=new Month(fechas.getDate(fechas.rowCount()-1,0));
		}
		reporteCompras.addInfo("Mes inicial",""+desde);
		reporteCompras.addInfo("Mes final",""+hasta);
		// Narrowing only moves the bounds inward, toward the first and last issue dates whose
		// document still has monto above montoPagado.
		if(soloConSaldo)
		{
			reporteCompras.addInfo("Filtro","sólo meses con saldo.");
			DataTable fechasConSaldo=DbUtil.query(actr,fObtenerFechasConSaldo);
			if(fechasConSaldo.rowCount()==0) throw new UserException("No se registran documentos de compra.");
			Month FPRIMERA=new Month(fechasConSaldo.getDate(0,0));
			if(FPRIMERA.isAfter(desde)) desde=FPRIMERA;
			Month FULTIMA=new Month(fechasConSaldo.getDate(fechasConSaldo.rowCount()-1,0));
			if(FULTIMA.isBefore(hasta)) hasta=FULTIMA;
		}
		// Rejects ranges whose year numbers differ by more than ten; year Y to Y+10 passes, giving
		// at most eleven calendar years of months.
		if(hasta.year>desde.year+10) throw new UserException("El período es demasiado grande.");
		// Being a do-while, the first month is processed even if desde is already later than
		// hasta.
		do
		{
			Vector TOTALES=new Vector();
			TOTALES.add(desde);
			String fBaseP=fBase.replace("FECHAINICIO",Formats.sqlDate(desde.dateRange().start));
			fBaseP=fBaseP.replace("FECHATERMINO",Formats.sqlDate(desde.dateRange().end));
			DataTable tablaTemp=new DataTable();
            tablaTemp.load(actr,fBaseP);
			long SCOMPRA=0;
			long SPAGADO_B=0;
			// The aggregate row is read only when present; with no row, SCOMPRA and SPAGADO_B keep
			// their zero defaults.
			if(tablaTemp.rowCount()!=0)
			{
				SCOMPRA=tablaTemp.getLong(0,0);
				SPAGADO_B=tablaTemp.getLong(0,1);
			}
			String fDescuentos=fBaseDescuentos.replace("FECHAINICIO",Formats.sqlDate(desde.dateRange().start));
			fDescuentos=fDescuentos.replace("FECHATERMINO",Formats.sqlDate(desde.dateRange().end));
			DataTable tablaDescuentos=new DataTable();
			tablaDescuentos.load(actr,fDescuentos);
			long SDESCUENTOS=tablaDescuentos.sumColumn(0);
			// montoPagado includes discount payments, so subtracting them isolates the remaining
			// payments; for example, 900 paid with 300 discounted leaves SPAGADO 600.
			long SPAGADO=SPAGADO_B-SDESCUENTOS;
			//Cheques que la empresa ha emitido pero aún no se pagan.
			String fChequesSinPagar=fBaseChequesSinPagar.replace("FECHAINICIO",Formats.sqlDate(desde.dateRange().start));
			fChequesSinPagar=fChequesSinPagar.replace("FECHATERMINO",Formats.sqlDate(desde.dateRange().end));
			DataTable tablaChequesSinPagar=new DataTable();
			tablaChequesSinPagar.load(actr,fChequesSinPagar);
			long SCHEQUES_SINPAGAR=tablaChequesSinPagar.sumColumn(0);
			TOTALES.add(Long.valueOf(SCOMPRA));
			TOTALES.add(Long.valueOf(SPAGADO));
			TOTALES.add(Long.valueOf(SDESCUENTOS));
			TOTALES.add(Long.valueOf(SCHEQUES_SINPAGAR));
			// Because discounts were already removed from SPAGADO, this reduces to SCOMPRA minus
			// the raw paid sum; with SCOMPRA 1200, 1200-600-300 = 300.
			long SERVIDO=SCOMPRA-SPAGADO-SDESCUENTOS;
			TOTALES.add(Long.valueOf(SERVIDO));
			// A month with zero balance is skipped only under soloConSaldo, and skipped months do
			// not count toward the totals.
			if(!soloConSaldo || SERVIDO!=0) reporteCompras.addRow(TOTALES);
			desde=desde.next();
		}
		while(desde.year<=hasta.year && (desde.year!=hasta.year || desde.month<=hasta.month));
		// Indexes 1 to 4 are the purchase, paid, discounted and uncashed-cheque columns, in the
		// order they were appended to TOTALES.
		long STCOMPRA=reporteCompras.sumColumn(1);
		long STPAGADO=reporteCompras.sumColumn(2);
		long STDESCUENTOS=reporteCompras.sumColumn(3);
		long STCHEQUES_SINPAGAR=reporteCompras.sumColumn(4);
		long STSERVIDO=STCOMPRA-STPAGADO-STDESCUENTOS;
		reporteCompras.addTotal("Total Compra",STCOMPRA);
		reporteCompras.addTotal("Total Pagado",STPAGADO);
		reporteCompras.addTotal("Total Descontado",STDESCUENTOS);
		reporteCompras.addTotal("Total Cheques sin pagarse",STCHEQUES_SINPAGAR);
		reporteCompras.addTotal("Total Pendiente",STSERVIDO);
		String CABEZAL[]={"Mes","Monto compra","Pagado(de eso)","Descontado(de eso)","$ cheques sin pagarse","Saldo"};
		reporteCompras.setColumnNames(CABEZAL);
		int FORMATO[]={1,2,3,4,5};
		reporteCompras.setNumericColumns(FORMATO);
		return reporteCompras;
	}

	/**
	 * Produces a single row of two sums for documents issued within the inclusive placeholder
	 * dates.
	 */
	private static String fBase=
		//monto de las compras
		"SELECT SUM(A_MONTO), SUM(A_MONTOPAGADO) "+
		"FROM ("+
		"SELECT a.monto AS A_MONTO, a.montoPagado AS A_MONTOPAGADO "+
		"FROM FacturaC a "+
		"WHERE a.fechaEmision>='FECHAINICIO' "+
		"AND a.fechaEmision<='FECHATERMINO' "+
		"UNION ALL "+
    "SELECT a.monto AS A_MONTO, a.montoPagado AS A_MONTOPAGADO "+
    "FROM NotaDC a "+
    "WHERE a.fechaEmision>='FECHAINICIO' "+
    "AND a.fechaEmision<='FECHATERMINO' "+
    "UNION ALL "+
    "SELECT a.monto AS A_MONTO, a.montoPagado AS A_MONTOPAGADO "+
		"FROM FacturaCC a "+
		"WHERE a.fechaEmision>='FECHAINICIO' "+
		"AND a.fechaEmision<='FECHATERMINO') ";

	private static String fBaseDescuentos=
		//descuentos en PagosC
		"SELECT b.monto "+
		"FROM Pagoc a, DetallePagoc b "+
		"WHERE a.id=b.idPago "+
		"AND a.tipo='DE' "+
		"AND b.idDoc IN ("+
		"SELECT a.idDoc "+
		"FROM FacturaC a "+
		"WHERE a.fechaEmision>='FECHAINICIO' "+
		"AND a.fechaEmision<='FECHATERMINO' "+
		"UNION ALL "+
		"SELECT a.idDoc "+
    "FROM NotaDC a "+
    "WHERE a.fechaEmision>='FECHAINICIO' "+
    "AND a.fechaEmision<='FECHATERMINO' "+
    "UNION ALL "+
    "SELECT a.idDoc "+
		"FROM FacturaCC a "+
		"WHERE a.fechaEmision>='FECHAINICIO' "+
		"AND a.fechaEmision<='FECHATERMINO') ";

	/**
	 * Selects detail amounts of cheque payments without fechaCobro whose payment is not in
	 * CuentaOrigenPago, for documents issued that month.
	 */
	private static String fBaseChequesSinPagar=
		//cheques emitidos en PagoC aún sin cobrar
		"SELECT b.monto "+
		"FROM PagoC a, DetallePagoC b "+
		"WHERE a.id=b.idPago "+
		"AND a.tipo='CH' "+
		"AND a.fechaCobro IS NULL "+
		"AND a.id NOT IN (SELECT idPago FROM CuentaOrigenPago) "+
		"AND b.idDoc IN ("+
		"SELECT a.idDoc "+
		"FROM FacturaC a "+
		"WHERE a.fechaEmision>='FECHAINICIO' "+
		"AND a.fechaEmision<='FECHATERMINO' "+
		"UNION ALL "+
		"SELECT a.idDoc "+
		"FROM NotaDC a "+
		"WHERE a.fechaEmision>='FECHAINICIO' "+
		"AND a.fechaEmision<='FECHATERMINO' "+
		"UNION ALL "+
		"SELECT a.idDoc "+
		"FROM FacturaCC a "+
		"WHERE a.fechaEmision>='FECHAINICIO' "+
		"AND a.fechaEmision<='FECHATERMINO') ";

	private static String fObtenerFechas=
		"SELECT a.fechaEmision AS A_FECHA "+
		"FROM FacturaC a "+
		"UNION ALL "+
		"SELECT a.fechaEmision AS A_FECHA "+
		"FROM NotaDC a "+
		"UNION ALL "+
		"SELECT a.fechaEmision AS A_FECHA "+
		"FROM FacturaCC a "+
		"ORDER BY A_FECHA";

	/**
	 * Restricts the date listing to documents with monto greater than montoPagado, supplying the
	 * bounds used by soloConSaldo.
	 */
	private static String fObtenerFechasConSaldo=
		"SELECT a.fechaEmision AS A_FECHA "+
		"FROM FacturaC a "+
		"WHERE a.monto-a.montoPagado>0 "+
		"UNION ALL "+
		"SELECT a.fechaEmision AS A_FECHA "+
		"FROM NotaDC a "+
		"WHERE a.monto-a.montoPagado>0 "+
		"UNION ALL "+
		"SELECT a.fechaEmision AS A_FECHA "+
		"FROM FacturaCC a "+
		"WHERE a.monto-a.montoPagado>0 "+
		"ORDER BY A_FECHA";
}
