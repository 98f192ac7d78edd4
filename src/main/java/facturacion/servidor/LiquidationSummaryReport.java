/*
 * Builds the liquidation summary from a UNION of live and annulled liquidations. In that query,
 * retained and non-retained net and VAT are split into separate columns by multiplying with
 * ConIvaRet. Which totals block is added depends on the two retention flags. Two further queries
 * reuse the same filter string: one adds the income from commissions flagged EsComiMart, the other
 * the quantity of liquidated items. Helper columns are summed first and removed afterwards.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbHelper;
import reutil.DbSession;
import facturacion.ent.DocumentType;

public class LiquidationSummaryReport {

	/**
	 * In the query, a liquidation with ConIvaRet 1 and Neto 1000 gets 0 in column 6 and 1000 in
	 * column 7; columns 8 and 9 split IvaTerceros the same way.
	 */
	public static DataTable buildLiquidationSummary(
            DbSession session,
			int tipoOrden, // 0=número, 1=fecha
			int idMandante, // -1=todos
			DateRange perEmision, // nulo=todos
			boolean solo_conIvaRet,
			boolean solo_sinIvaRet
	) throws SQLException
	{
        // Listado de resumen
        String sql = "SELECT a.tipo, a.fechaemision AS A_FECHAEMISION, a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.rut, a.Exento, a.Neto*(1-a.ConIvaRet), a.Neto*a.ConIvaRet, a.IvaTerceros*(1-a.ConIvaRet), a.IvaTerceros*a.ConIvaRet, a.ImpAdic, a.Monto, a.NetoD, a.IvaPropio, a.MontoD, a.Monto-a.MontoD, a.Anulada FROM LiqFacturaV a, Mandante b WHERE a.IdMandante=b.id AND a.Anulada=0 ";
        String sRest = "";

        java.sql.Statement s;

        if (idMandante != -1)
            sRest += "AND a.IdMandante="+idMandante+" ";
        if (perEmision != null) {
            sRest += "AND a.FechaEmision>='"+DateFormatter.toSql(perEmision.start)+"' ";
            sRest += "AND a.FechaEmision<='"+DateFormatter.toSql(perEmision.end)+"' ";
        }
        // considerar parámetro c/iva retenido
        if (solo_conIvaRet) {
            sRest += "AND a.ConIvaRet=1 ";
        }
        // considerar parámetro s/iva retenido
        if (solo_sinIvaRet) {
            // Setting both flags makes the live branch require ConIvaRet to be 1 and 0 at once, so
            // no live rows match.
            sRest += "AND a.ConIvaRet=0 AND a.Anulada=0 ";
        }

        // UNION con liquidaciones nulas
        sql += sRest+" ";
        // Plain UNION drops duplicate rows across both branches; the annulled branch supplies 17
        // columns, with the flag in column 16 set to 1 and every amount set to 0.
        sql += "UNION ";
        sql += "SELECT a.tipo, a.fechaemision AS A_FECHAEMISION, a.Numero AS A_NUMERO, ";
        sql += "'***  N U L A  ***' AS B_NOMBRE, '', 0, ";
        sql += "0, 0, 0, 0, ";
        sql += "0, 0, 0, 0, 0, 0, ";
        sql += "1 FROM LiqFacturaV a WHERE a.Anulada=1 "+sRest+" ";

        // Ordenamiento al final, involucra UNION
        if (tipoOrden == 0)
            sql += "ORDER BY A_NUMERO ";
        else if (tipoOrden == 1)
            sql += "ORDER BY A_FECHAEMISION, A_NUMERO ";

        DataTable dt = new DataTable("LISTADO DE LIQUIDACIONES");
        dt.load(session, sql);
        // The type is copied, not moved, so every column keeps its query index for the steps
        // below.
        dt.copyToHidden(0, "Tipo");

        for (int i=0; i < dt.rowCount(); i++) {
            // Traducción de tipo de documento
            dt.setValue(i, 0,
                    DocumentType.label(
                                ((Integer)dt.getHidden(i, "Tipo")).intValue()
                                  ));
            boolean bNula = ((Integer)dt.getObject(i, 16)).intValue() == 1;
            if (bNula) {
                // Columns 4 to 16, from rut through the annulled flag, are blanked for annulled
                // rows.
                for (int j=4; j <= 16; j++)
                    // poner campo vacíos para nulas
                    dt.setValue(i, j, "");
            }
        }

        long ingresos, totalEgresos, montoRetenido;

        // Agregando cálculos adicionales
        if (solo_conIvaRet) {
            // solo_conIvaRet is tested first, so when both flags are set this branch is the one
            // used.
            ingresos = dt.sumColumn(7);
            montoRetenido = dt.sumColumn(9);
            // For example, a retained net of 1000 and retained VAT of 190 report 1190 as the
            // species total.
            dt.addTotal("Especies (liq. c/IVA ret.)", montoRetenido+ingresos);
            dt.addTotal("IVA retenido", montoRetenido);
            dt.addTotal("->Sub Total CON IVA RET.", ingresos);
        }

        else if (solo_sinIvaRet) {

            long exento = dt.sumColumn(5);
            dt.addTotal("->Sub Total EXENTO", exento);

            dt.addInfo("", "");

            long neto = dt.sumColumn(6);
            dt.addTotal("Neto", neto);
            long iva = dt.sumColumn(8);
            dt.addTotal("IVA", iva);
            long impAdic = dt.sumColumn(10);
            dt.addTotal("Imp.adicionales", impAdic);
            totalEgresos = dt.sumColumn(11);
            // For example, a Monto total of 5000 with an exento total of 800 reports 4200.
            dt.addTotal("->Sub Total CON IVA", totalEgresos-exento);
        }

        else {
            long exento = dt.sumColumn(5);
            long neto = dt.sumColumn(7);
            montoRetenido = dt.sumColumn(9);
            totalEgresos = dt.sumColumn(11);

            dt.addTotal("Exento", exento);
            dt.addTotal("Neto", dt.sumColumn(6));
            dt.addTotal("IVA", dt.sumColumn(8));
            dt.addTotal("Imp.adicionales", dt.sumColumn(10));

            dt.addInfo("", "");

            dt.addTotal("->TOTAL EGRESOS", totalEgresos);
        }

        // Cálculos de los Ingresos a partir de las comisiones de martillo
        sql = "SELECT SUM(c.PrecioTotal) AS Comisiones "+
            "FROM LiqFacturaV a, Mandante b, DetalleLFV c, Producto d "+
            "WHERE a.IdMandante=b.id AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc "+
            "AND c.IdProducto=d.Id AND c.EsComiMart=1 ";
        // The shared filter refers only to columns of LiqFacturaV under alias a, so it applies
        // unchanged to this join.
        sql += sRest;
        s = DbHelper.getConnection(session).createStatement();
        ResultSet rs = s.executeQuery(sql);
        long ingresoComiMart = 0, ingresoOtro = 0;
        // SUM over no matching rows yields SQL NULL, and getLong returns 0 for it, so the
        // commission income stays 0.
        if (rs.next())
            ingresoComiMart = rs.getLong("Comisiones");
        // Other income is the NetoD sum in column 12 less the commission part; for example, 3000
        // minus 1200 gives 1800.
        ingresoOtro = dt.sumColumn(12)-ingresoComiMart;

        dt.addInfo("", "");
        dt.addTotal("Neto Comisiones Martillo", ingresoComiMart);
        dt.addTotal("Neto Otros Cargos Liquidaci\u00f3n", ingresoOtro);
        dt.addTotal("->Neto Ingresos", ingresoComiMart+ingresoOtro);
        dt.addTotal("IVA Ingresos", dt.sumColumn(13));
        dt.addInfo("", "");
        dt.addTotal("->TOTAL INGRESOS", dt.sumColumn(14));
        dt.addInfo("", "");
        dt.addTotal("->Total", dt.sumColumn(15));

        // Ocultar columnas redundantes para reporte de resumen
        int numColOcultas[] = { 16, 14, 12, 11, 7, 6, 5 };
        // Every sum over columns 12 to 15 has already been taken, and removing in descending order
        // keeps each remaining index pointing at its original column.
        for (int i=0; i < numColOcultas.length; i++)
            dt.removeColumn(numColOcultas[i]);

        // Cálculos de las especies del período
        sql = "SELECT SUM(c.Cantidad) AS Cantidad "+
            "FROM LiqFacturaV a, DetalleLFV c "+
            "WHERE a.Numero=c.NDoc AND a.Tipo=c.TipoDoc "+
            "AND c.Tipo=0 ";
        // This query has no Mandante join, which sRest does not need.
        sql += sRest;
        // The earlier ResultSet is closed before the shared Statement runs the next query.
        rs.close();
        rs = s.executeQuery(sql);
        BigDecimal cantLiq = null;
        if (rs.next())
            cantLiq = rs.getBigDecimal("Cantidad");
        // getBigDecimal returns null for an SQL NULL sum, so a period without matching details
        // reports zero.
        if (cantLiq == null)
            cantLiq = BigDecimal.ZERO;
        dt.addInfo("", "");
        dt.addInfo("Total de Especies Liquidadas", cantLiq);

        // Información adicional
        dt.setHeaders(new String[] { "Doc.", "Fecha", "N\u00famero", "Mandante",
                "RUT", "IVA no ret.", "IVA ret.", "IMP adic.", "IVA ingresos",
                "Total" });
        // After the removals, columns 5 to 9 hold non-retained VAT, retained VAT, additional tax,
        // own VAT and Monto minus MontoD.
        dt.setNumericColumns(new int[] { 5, 6, 7, 8, 9 });

        // The Statement is closed only after both extra queries have been read.
        s.close();
		return dt;
	}

}
