/*
 * Lists received fee receipts (BoletaHC joined to Proveedor), narrowed by optional branch,
 * supplier, issue-period and cost-center filters that are also recorded as report parameters. It
 * then hides the supplier id, sums the net, tax and total columns, replaces type codes with
 * descriptions and formats the amounts.
 */
package facturacion.servidor;

import facturacion.ent.DocumentTypes;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class ReceivedFeesReport {
    public static DataTable buildReceivedFeesReport(DbSession connection, int sort,
        int supplierId, DateRange issueRange, int branchId,
        int costCenterId) throws Exception
    {
        DataTable dt = new DataTable("LISTADO DE BOLETAS DE HONORARIOS RECIBIDAS");
        String filters = "";

        // Filtro de Sucursal
        if (branchId != -1) {
            filters += "AND a.idSucursal="+branchId+" ";
            dt.addParameter("Sucursal", SucursalDao.loadNombreSucursal(connection, branchId));
        }

        // Filtro de Proveedor
        if (supplierId != -1) {
            filters += "AND a.IdProveedor="+supplierId+" ";
            dt.addParameter("Proveedor", 
                ProveedorDao.queryNombre(connection,supplierId));
        }

        // Filtro de Período de Emisión
        if (issueRange != null) {
          filters += "AND a.FechaEmision>='"
            + DateFormatter.toSqlDate(issueRange.start) +"' ";
          filters += "AND a.FechaEmision<='"
            + DateFormatter.toSqlDate(issueRange.end) +"' ";
          dt.addParameter("Período", "" + issueRange);
        }

        // Filtro de Centro de Costo (rel. a cualquier detalle)
        if (costCenterId != -1) {
            // The right side is evaluated before the assignment, so the subquery embeds only the
            // branch, supplier and period conditions built so far, applied to its own BoletaHC
            // alias a. A receipt passes if any of its detail lines is assigned to the cost center.
            // This check has to stay last, or later conditions would be missing from the subquery.
            filters += "AND a.idDoc IN (SELECT a.IdDoc "+
                "FROM BoletaHC a, DetalleBHC b, AsigCCDetBHC c "+
                "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc "+
                "AND a.IdProveedor=b.IdProveedor AND b.nDoc=c.nDoc "+
                "AND b.tipoDoc=c.tipoDoc AND b.IdProveedor=c.IdProveedor "+
                "AND b.nItem=c.nItem AND c.IdCentroCosto="+costCenterId+" "+
                filters+") ";
            dt.addParameter("Centro de Costo (rel. a algún detalle)", 
                CostCenterService.queryNameById(connection,costCenterId));
        }

        // Columns come back as type, supplier id, issue date, number, name, RUT, net, tax and
        // amount. A sort other than 0 or 1 adds no ORDER BY.
        String sql = "SELECT a.Tipo, a.IdProveedor, a.FechaEmision, "+
            "a.Numero, b.Nombre, b.Rut, a.Liquido, a.Impuesto, a.Monto "+
            "FROM BoletaHC a, Proveedor b WHERE a.IdProveedor=b.Id "+filters;

        if (sort == 0) {
            sql += "ORDER BY a.FechaEmision, b.Nombre ";
        } else if (sort == 1) {
            sql += "ORDER BY b.Nombre, a.FechaEmision ";
        }

        dt.load(connection, sql);

        // agregar columna con IdProveedor oculta al final, la cual
        // ocuparemos para detectar cambio de proveedor en la generación
        // de formato
        dt.moveToHiddenColumn(1, "IdProveedor");
        
        // Once the supplier id has been moved out, the amounts sit at columns 5, 6 and 7. The type
        // code is copied to a hidden column so it can still be read after column 0 is overwritten
        // with its description below.
        dt.copyToHiddenColumn(0, "Tipo");
        long totalLiquido = dt.sumColumn(5);
        long totalImpuesto = dt.sumColumn(6);
        long totalImporte = dt.sumColumn(7);
        
        dt.addTotal("Líquido", totalLiquido);
        dt.addTotal("Impuesto", totalImpuesto);
        dt.addTotal("Total", totalImporte);
        
        // mostrar la descripción del tipo de boleta en vez del código
        for(int i=0; i< dt.rowCount(); ++i) {
            dt.setValue(i, 0, DocumentTypes.description(((Integer)dt.getValueByName(i,"Tipo"))
                .intValue()));
        }
        
        // reemplazar nombres de campos por texto más amigable
        dt.setColumnTitles(new String[]{"Tipo", "Fecha", "Número", "Proveedor",
            "RUT", "Líquido", "Impuesto", "Monto"});
        
        // formatear montos
        dt.formatAmounts(new int[]{5, 6, 7});
        
        return dt;
    }
}
