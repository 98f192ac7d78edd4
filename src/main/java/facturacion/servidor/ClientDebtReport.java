/*
 * Builds a client's outstanding-document report from a UNION ALL over four document tables,
 * keeping rows with Cancelada and Anulada at 0 (FacturaCV has no Anulada check), optionally for
 * one client branch. A Java pass then names the document types, removes rows by factoring status
 * and marks the rest, and only after that totals the pending column.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import reutil.BranchInfo;
import reutil.DataTable;
import reutil.DbSession;

public class ClientDebtReport
{
    public static DataTable buildClientDebt(DbSession session, int idCliente, boolean noFact, boolean fact, int idSucursal) throws Exception
    {
        String addWhere = "";
        
        DataTable table = new DataTable("DOCUMENTOS POR PAGAR DEL CLIENTE");
        table.setSubtitle(ClienteServicio.cargarCliente(session, idCliente).nombre);
        // Each false flag adds its own "Filtro" note; when both are false, every row is removed
        // below.
        if (noFact == false) { table.addInfo("Filtro", "Sólo no Factorizado"); }
        if (fact == false) { table.addInfo("Filtro", "Sólo lo Factorizado"); }
        
        // -1 means every branch; otherwise the condition is applied to all four union branches.
        if (idSucursal != -1)
        {
            addWhere = addWhere + "AND a.idSucursalCliente=" + idSucursal + " ";
            BranchInfo suc = ClienteServicio.consultarSucursal(session, idSucursal);
            // A branch with no name is labelled by its address and commune name.
            if (suc.nombre.length() > 0) { table.addInfo("Sucursal Cliente", suc.nombre); }
            else { table.addInfo("Sucursal Cliente", suc.direccion + ", " + ComunaService.queryNombreComuna(session, suc.idComuna)); }
        }
        
        // Columns: 0 type, 1 number, 2 issue, 3 due, 4 amount, 5 paid, 6 pending, 7 factoring id,
        // which is fixed at 0 outside FacturaV.
        String query =
        "SELECT a.Tipo AS A_TIPO, a.Numero AS A_NUMERO, a.FechaEmision, " +
        "a.FechaVencimiento AS A_FECHAVENCIMIENTO, a.Monto, a.MontoPagado, a.Monto-a.MontoPagado, a.idFactoring AS A_FACTORIZADA " +
        "FROM FacturaV a " +
        "WHERE a.IdCliente=" + idCliente + " AND a.Cancelada=0 AND a.Anulada=0 " + addWhere +
        "UNION ALL " +
        "SELECT a.Tipo AS A_TIPO, a.Numero AS A_NUMERO, a.FechaEmision, " +
        "a.FechaVencimiento AS A_FECHAVENCIMIENTO, a.Monto, a.MontoPagado, a.Monto-a.MontoPagado, " +
        "0 AS A_FACTORIZADA " +
        "FROM FacturaCV a " + "WHERE a.IdCliente=" + idCliente + " AND a.Cancelada=0 " + addWhere +
        "UNION ALL " +
        "SELECT a.Tipo AS A_TIPO, a.Numero AS A_NUMERO, a.FechaEmision, " +
        "a.FechaVencimiento AS A_FECHAVENCIMIENTO, a.Monto, a.MontoPagado, a.Monto-a.MontoPagado, " +
        "0 AS A_FACTORIZADA " +
        "FROM NotaDV a " + "WHERE a.IdCliente=" + idCliente + " AND a.Cancelada=0 AND a.Anulada=0 " + addWhere +
        "UNION ALL " +
        "SELECT a.Tipo AS A_TIPO, a.Numero AS A_NUMERO, a.FechaEmision, " +
        "a.FechaVencimiento AS A_FECHAVENCIMIENTO, a.Monto, a.MontoPagado, a.Monto-a.MontoPagado, " +
        "0 AS A_FACTORIZADA " +
        "FROM BoletaV a " +
        "WHERE a.IdCliente=" + idCliente + " AND a.Cancelada=0 AND a.Anulada=0 " + addWhere +
        "ORDER BY A_FECHAVENCIMIENTO, A_TIPO, A_NUMERO";
        
        table.load(session, query);
        
        // Saves the type code before column 0 is overwritten with its name.
        table.copyToHidden(0, "Tipo");
        
        for (int paso=0; paso < table.getRowCount(); paso++)
        {
            table.setValue(paso, 0, (Object) DocumentType.getName(table.getHiddenValue(paso, "Tipo")));
            
            int fInt = table.getInt(paso, 7);
            
            // Example: factoring id 12 with noFact false, or 0 with fact false, drops the row;
            // otherwise column 7 becomes "SÍ" or "NO".
            if ((fInt != 0 && noFact == false) || (fInt == 0 && fact == false))
            {
                table.removeRow(paso);
                // Stays on this index so the row shifted up by the removal is not skipped.
                paso--;
            }
            else
            {
                if (fInt != 0) { table.setValue(paso, 7, (Object) "SÍ"); }
                else { table.setValue(paso, 7, (Object) "NO"); }
            }
        }
        
        // Taken after filtering, so only kept rows count.
        table.addInfo("Total Deuda", table.sumColumn(6));
        
        table.setHeaders(new String[]{"Doc.","Número","Fecha Emisión","Fecha Vcto.","Monto","Pagado","Pendiente","Factoring?"});
        int indices[] = new int[3];
        indices[0] = 4; indices[1] = 5; indices[2] = 6;
        table.setNumericColumns(indices);
        
        return table;
    }
}
