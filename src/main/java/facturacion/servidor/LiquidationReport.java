/*
 * Builds the liquidation listing from one SQL query that unions live liquidations with annulled
 * ones, both filtered by the same clauses. Annulled rows are dropped or blanked depending on the
 * sort. Each live row gets a text summary of its payments from a separate query that runs on one
 * shared Statement. Totals are summed from the numeric columns before the helper columns are
 * removed.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.SQLException;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import facturacion.ent.DocumentType;

public class LiquidationReport {

	/**
	 * Column 11 of the query is the unpaid balance, forced to 0 by (1-a.Cancelada) for settled
	 * liquidations; for example, Monto 1000, MontoD 200, MontoPagado 300 and Cancelada 0 give 500.
	 */
	public static DataTable buildLiquidationList(
            DbSession session,
			int tipoOrden, // 0=número, 1=mandante, 2=monto, 3=vencimiento
			int idMandante, // -1=todos
			DateRange perEmision, // nulo=todos
			DateRange perVencimiento, // nulo=todos
			boolean solo_noPagadas // sólo las no pagadas totalmente
    ) throws SQLException {

        // Listado de liquidaciones
        String sql = "SELECT a.tipo, a.IdDoc, a.FechaEmision, a.FechaVencimiento AS A_FECHAVENCIMIENTO, a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, a.Monto, a.MontoD, a.Monto-a.MontoD AS A_MONTO, a.Cancelada, a.Anulada, (a.Monto-a.MontoD-a.MontoPagado)*(1-a.Cancelada) FROM LiqFactura a, Mandante b WHERE a.IdMandante=b.id AND a.Anulada=0 ";
        String sRest = "";

        // Para traer info de los pagos, agregaremos consultas separadas

        // Para considerar parámetros adicionales
        java.sql.Statement s;
        if (idMandante != -1)
            sRest += "AND a.IdMandante="+idMandante+" ";
        if (perEmision != null) {
            sRest += "AND a.FechaEmision>='"+DateFormatter.toSql(perEmision.start)+"' ";
            sRest += "AND a.FechaEmision<='"+DateFormatter.toSql(perEmision.end)+"' ";
        }
        if (perVencimiento != null) {
            sRest += "AND a.FechaVencimiento>='"+DateFormatter.toSql(perVencimiento.start)+"' ";
            sRest += "AND a.FechaVencimiento<='"+DateFormatter.toSql(perVencimiento.end)+"' ";
        }
        // Because sRest also feeds the annulled branch, this clause makes that branch require
        // Anulada=1 and Anulada=0 at once, so annulled rows appear only when solo_noPagadas is
        // false.
        if (solo_noPagadas)
            sRest += "AND a.Cancelada=0 AND a.Anulada=0 ";

        // UNION con las liquidaciones nulas
        sql += sRest+"UNION ALL ";
        sql += "SELECT a.tipo, a.IdDoc, a.FechaEmision, a.FechaVencimiento AS A_FECHAVENCIMIENTO, ";
        sql += "a.Numero AS A_NUMERO, '**  N U L A  **' AS B_NOMBRE, a.Monto, a.MontoD, ";
        // The second branch must match the first branch's column count and order; it fixes the
        // annulled flag to 1 and the unpaid amount to 0.
        sql += "a.Monto-a.MontoD AS A_MONTO, a.Cancelada, 1, 0 ";
        sql += "FROM LiqFactura a WHERE a.Anulada=1 "+sRest;

        // Ordenamiento al final pues involucra a la UNION
        if (tipoOrden == 0)
            sql += "ORDER BY A_NUMERO ";
        else if (tipoOrden == 1)
            sql += "ORDER BY B_NOMBRE, A_NUMERO ";
        else if (tipoOrden == 2)
            sql += "ORDER BY A_MONTO ";
        else if (tipoOrden == 3)
            sql += "ORDER BY A_FECHAVENCIMIENTO, A_NUMERO ";

        DataTable dt = new DataTable("LISTADO DE LIQUIDACIONES");
        dt.load(session, sql);
        // Hiding IdDoc shifts later columns left: 5 becomes Monto, 6 MontoD, 7 their difference, 8
        // Cancelada, 9 the annulled flag and 10 the unpaid amount.
        dt.moveToHidden(1, "IdDoc");
        // The type is copied rather than moved, so column 0 stays in place for the label while the
        // numeric code remains readable from the hidden copy.
        dt.copyToHidden(0, "Tipo");

        int idDoc;

        s = DbHelper.getConnection(session).createStatement();
        for (int i=0; i < dt.rowCount(); i++) {
            dt.setValue(i, 0,
                    DocumentType.label(
                        ((Integer)dt.getHidden(i, "Tipo")).intValue()));
                // Annulled rows are kept only when sorting by number (tipoOrden 0); in that case
                // their amount columns are blanked, and otherwise the rows are removed.
                boolean nula = (((Integer)dt.getObject(i, 9)).intValue() == 1);
            if (nula) {
                if (tipoOrden != 0) {
                    // omitir notas nulas
                    dt.removeRow(i);
                    // Decrementing i makes the loop revisit the same index, which now holds the
                    // row that followed the removed one.
                    i--;
                }
                else {
                    for (int j=5; j <= 8; j++)
                        // poner campo vacíos para nulas
                        dt.setValue(i, j, "");
                }
            }
            else {
                // agregar info de pagos
                String vPagos = "";
                idDoc = ((Integer)dt.getHidden(i, "IdDoc")).intValue();
                // Pendiente is read from column 8, which holds Cancelada at this point, and it
                // must be read before column 8 is overwritten with the payment text.
                int Pendiente = ((Integer)dt.getObject(i, 8)).intValue();
                String sqlPago = "SELECT a.*, b.Tipo, b.Fecha "+
                    "FROM DetallePagoM a, PagoM b "+
                    "WHERE a.IdDoc="+idDoc+" AND a.IdPago=b.Id";

                // One Statement can serve every row because each executeQuery closes that
                // statement's previous ResultSet.
                ResultSet rsPagos = s.executeQuery(sqlPago);
                int nPagos = 0;
                while (rsPagos.next()) {
                    nPagos++;
                    int idPago = rsPagos.getInt("IdPago");
                    int montoPago = rsPagos.getInt("Monto");
                    String tipoPago = rsPagos.getString("Tipo");
                    DateValue fechaPago =
                        new DateValue(rsPagos.getDate("Fecha"));
                    String vPago = tipoPago+idPago+"($"+montoPago+","+
                        fechaPago+")";

                    // Payments after the first are prefixed with a space, so two payments give,
                    // for example, "E5($1000,d1) C9($250,d2)", where d1 and d2 are their dates.
                    if (nPagos >= 2)
                        vPago = " "+vPago;
                    vPagos += vPago;
                }
                // "(*)" is prepended only when at least one payment exists and the value read from
                // column 8 was 0.
                if (nPagos > 0)
                    if (Pendiente == 0) {
                        vPagos = "(*)"+vPagos;
                    }
                // Column 8 is replaced even when no payment exists, leaving an empty string.
                dt.setValue(i, 8, vPagos);
            }
        }
        s.close();

        // Total
        long tot1 = dt.sumColumn(5);
        long tot2 = dt.sumColumn(6);
        // For example, a Monto total of 10000 and a MontoD total of 2500 report 7500 as the
        // overall amount.
        long totSinImp = tot1-tot2;
        // Column 10 must be summed here because it is removed right after.
        long totImpago = dt.sumColumn(10);
        dt.addTotal("Monto Especies", tot1);
        dt.addTotal("Monto Cargos", tot2);
        dt.addTotal("Monto Total", totSinImp);
        dt.addTotal("Monto Impago", totImpago);

        // Quitar columnas #10 (monto impago) y #9 (anulada)
        int numColOcultas[] = { 10, 9 };
        // Removing 10 before 9 keeps index 9 pointing at the annulled flag.
        for (int i=0; i < numColOcultas.length; i++)
            dt.removeColumn(numColOcultas[i]);

        // Info adicional
        dt.setHeaders(new String[] {
            "Doc.", "Fecha", "Vencimiento", "N\u00famero", "Mandante",
            "$ Especies", "$ Cargos", "Monto", "Pagos" });
        // Columns 5, 6 and 7 are Monto, MontoD and their difference.
        dt.setNumericColumns(new int[] { 5, 6, 7 });

		return dt;
	}

}
