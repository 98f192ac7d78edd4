/*
 * Builds a summary of sales receipts (BoletaV). Non-voided receipts come from a join with Cliente,
 * and voided ones come from a second UNION ALL branch that carries a marker name, zero amounts and
 * a voided flag. The same filter string, with optional branch, cost-center, customer, seller,
 * period and document-type conditions, is appended to both branches. After loading, type codes
 * become descriptions, voided rows are blanked, seven amount columns are totalled, and every
 * amount column except the final one is removed before display.
 */
package facturacion.servidor;

import java.util.Vector;

import facturacion.ent.DocumentTypes;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

public class SalesReceiptSummaryReport {
    public static DataTable buildSalesReceiptSummary(DbSession session, int sort,
                    int customerId, DateRange issueRange, int sellerId, int branchId,
                    int costCenterId, Vector docTypes) 
        throws Exception 
    {
        DataTable dt = new DataTable("LISTADO DE BOLETAS DE VENTA");
        
        
        String filtros = "";

        // Filtro de Sucursal
        if(branchId != -1) {
            filtros += "AND a.idSucursal="+branchId+" ";
            dt.addParameter("Sucursal", SucursalDao.loadNombreSucursal(session,branchId));
        }
        // Filtro de C.Costo
        if(costCenterId != -1) {
            filtros += "AND a.idCentroCosto="+costCenterId+" ";
            dt.addParameter("Centro de Costo", CostCenterService.queryNameById(session,costCenterId));
        }
        // Filtro de Cliente
        if(customerId != -1) {
          filtros += "AND a.IdCliente="+customerId+" ";
          dt.addParameter("Cliente", ClienteServicio.consultarNombre(session, customerId));
        }

        // Filtro de Vendedor
        if(sellerId != -1) {
          filtros += "AND a.IdVendedor="+sellerId+" ";
          dt.addParameter("Vendedor", 
            EmpleadoDao.queryNombre(session,sellerId));
        }

        // Filtro de Período de Emisión
        if(issueRange != null) {
          filtros += "AND a.FechaEmision>='"
            + DateFormatter.toSqlDate(issueRange.start) +"' ";
          filtros += "AND a.FechaEmision<='"
            + DateFormatter.toSqlDate(issueRange.end) +"' ";
          dt.addParameter("Período", "" + issueRange);
        }
        
        // Filtro de Tipos
        if(docTypes!=null && docTypes.size() > 0) {
            dt.addParameter("de los tipos sgtes", Util.joinList(DocumentTypes.descriptions(docTypes)));
            filtros += DteImporter.buildIdFilter("a.tipo", docTypes);
        }

        // Columns are 0 type, 1 date, 2 number, 3 name, 4 RUT, 5 surcharge, 6 discount, 7 exempt,
        // 8 net, 9 VAT, 10 additional tax, 11 amount and 12 voided flag. A NULL Anulada counts as
        // not voided in the first branch.
        String sql = "SELECT a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHAEMISION, "+
                      "a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.Rut, "+
                      "a.RecargoBruto, a.DescuentoBruto, a.Exento, a.Neto, "+
                      "a.Iva, a.ImpAdic, a.Monto, a.Anulada "+
                      "FROM BoletaV a, Cliente b WHERE a.IdCliente=b.Id AND (a.anulada IS NULL OR a.anulada<>1) "+filtros+
                  "UNION ALL "+
                      "SELECT a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHAEMISION, "+
                      "a.Numero AS A_NUMERO, '**  N U L A  **' AS B_NOMBRE, '', "+
                      "0, 0, 0, 0, 0, 0, 0, 1 "+
                      "FROM BoletaV a WHERE a.Anulada=1 "+filtros;

        // Orden
        if(sort == 0) {
          // Any sort other than 0 or 1 adds no ORDER BY, leaving row order to the database.
          sql += "ORDER BY A_TIPO, A_NUMERO ";
        } else if(sort == 1) {
          sql += "ORDER BY A_FECHAEMISION, A_TIPO, A_NUMERO ";
        }
        
        // Leer documentos del resultado de la consulta
        dt.load(session, sql);
        
        dt.copyToHiddenColumn(0, "Tipo");
        
        int i, j;
        
        // mostrar la descripción del tipo de boleta en vez de su código
        // Si boleta anulada, sólo mostrar datos de número y fecha
        for(i=0; i<dt.rowCount(); ++i) {
          dt.setValue(i, 0, DocumentTypes.description((
                   (Integer)dt.getValueByName(i, "tipo")).intValue())); 
          // For a voided row (flag 1 in column 12), columns 4 to 11 are blanked, so only type,
          // date, number and the marker name remain.
          if(((Integer)dt.getValue(i, 12)).intValue()==1) 
            for(j=4; j<=11; ++j)
              dt.setValue(i, j, "");
        }

        // Totals are taken while the columns are still in query order, before any are removed
        // below.
        long totalRecargos = dt.sumColumn(5);
        long totalDescuentos = dt.sumColumn(6);
        long totalExento = dt.sumColumn(7);
        long totalNeto = dt.sumColumn(8);
        long totalIVA = dt.sumColumn(9);
        long totalImpAdic = dt.sumColumn(10);
        long totalImporte = dt.sumColumn(11);
        
        // Agregar parámetros del reporte
        dt.addTotal("Recargos globales (c/IVA)", totalRecargos);
        dt.addTotal("Descuentos globales (c/IVA)", totalDescuentos);
        dt.addTotal("Exento", totalExento);
        dt.addTotal("Neto", totalNeto);
        dt.addTotal("IVA", totalIVA);
        dt.addTotal("Impuestos adic.", totalImpAdic);
        dt.addTotal("Monto Total", totalImporte);
        
        // ocultar datos de campos adicionales en el reporte final
        dt.removeColumn(12);
        // Each removal shifts later columns left, and the index sequence relies on this. After 12
        // is dropped, removing 6 then 5 drops discount and surcharge, which leaves exempt, net,
        // VAT, additional tax and amount at 5 to 9. Removing 8, 7, 6 and 5 then drops additional
        // tax, VAT, net and exempt, so the amount ends at column 5 as the titles expect.
        dt.removeColumn(6); dt.removeColumn(5); 
        dt.removeColumn(8); dt.removeColumn(7); dt.removeColumn(6);
        dt.removeColumn(5);
        
        // borrar RUTs si el campo está relleno con 66.666.666-6
        dt.replaceInColumn(4, "66.666.666-6", "");
        
        // reemplazar nombres de campos por texto más amigable
        dt.setColumnTitles(new String[]{"Doc.", "Fecha", "Número", "Cliente", "RUT", "Monto"});
        
        // formatear montos
        dt.formatAmounts(new int [] {5});
        
        return dt;
    }
}
