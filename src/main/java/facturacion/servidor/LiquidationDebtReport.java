/*
 * Lists a mandante's LiqFactura rows with Cancelada and Anulada at 0, ordered by due date then
 * number, and adds their pending amounts as "Total Deuda".
 */
package facturacion.servidor;

import java.sql.SQLException;

import reutil.DataTable;
import reutil.DbSession;

public class LiquidationDebtReport
{
    public static DataTable buildLiquidationDebt(DbSession session, int idMandante) throws SQLException
    {
        String query =
        "SELECT Numero, FechaEmision, FechaVencimiento, Monto, MontoPagado, Monto-MontoPagado FROM LiqFactura " +
        "WHERE IdMandante=" + idMandante + " AND Cancelada=0 AND Anulada=0 " +
        "ORDER BY FechaVencimiento, Numero";
        
        DataTable table = new DataTable("LIQUIDACIONES-FACTURAS POR PAGAR");
        table.setSubtitle(MandanteDao.queryMandanteById(session, idMandante).nombre);
        
        table.load(session, query);
        // Column 5 is the computed Monto minus MontoPagado, so the total is the sum of outstanding
        // balances.
        table.addInfo("Total Deuda", table.sumColumn(5));
        
        table.setHeaders(new String[]{"Liq-Factura","Fecha Emisión","Fecha Vcto.","Monto","Pagado","Pendiente"});
        int indices[] = new int[3];
        indices[0] = 3; indices[1] = 4; indices[2] = 5;
        // Amount, paid and pending (columns 3 to 5) are flagged numeric.
        table.setNumericColumns(indices);
        
        return table;
    }
}
