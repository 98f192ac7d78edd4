package facturacion.servidor;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbHelper;
import reutil.DbSession;

public class FactoringReport {

    /**
     * Lista Factorings.
     *
     * @param s Sesión de base de datos
     * @param orden 0=Fecha, 1=Código Interno, 2=Id (factoring)
     * @param idCliente Id del cliente que efectúa el docto.
     * @param idProveedor Id del proveedor
     * @param periodo Rango de fechas del factoring
     * @param soloPagoPendiente Sólo factorings con pago pendiente
     * @param soloSinCobrar Sólo factorings con deuda de clientes
     * @return Datatable con listado de factorings.
     * @throws Exception Si falla la consulta
     */
    public static DataTable listFactorings(DbSession s, int orden, int idCliente, int idProveedor,
        DateRange periodo, boolean soloPagoPendiente, boolean soloSinCobrar) throws Exception {

        DataTable out = new DataTable("LISTADO DE FACTORINGS");
        // Each condition starts with "AND " and ends with a space, so they append after the join.
        // A value of -1 or null means no filter.
        String b = "";
        if ( idCliente != -1 ) {
            // Subquery aliases shadow the outer ones. Here a.nDoc is the detail's factoring id,
            // and b is DTV, which holds the client.
            b +=  "AND a.id IN (SELECT a.nDoc FROM DetalleFactoring a, DTV b "
                + "WHERE a.idDoc=b.id AND b.idCliente=" + idCliente + ") ";
            out.addInfo("Cliente", ClienteServicio.consultarNombre(s, idCliente));
        } // if
        
        if ( idProveedor != -1 ) {
            b += "AND a.idProveedor=" + idProveedor + " ";
            out.addInfo("Proveedor", ProveedorDao.queryNombre(s, idProveedor));
        } 
        
        if ( periodo != null ) {
            b += "AND a.Fecha>='" + DateFormatter.toSqlDate(periodo.start) + "' ";
            b += "AND a.Fecha<='" + DateFormatter.toSqlDate(periodo.end) + "' ";
            out.addInfo("Período Factoring", "" + periodo);
        }    
        
        if ( soloPagoPendiente) {
            b += "AND a.pagoListo=0 ";
             out.addInfo("Filtro", "Sólo c/pago pendiente del factoring");
        }
        if ( soloSinCobrar ) {
            b += "AND a.id IN (SELECT nDoc FROM DetalleFactoring WHERE docCancelado=0) ";
             out.addInfo("Filtro", "Sólo con deuda de cliente(s)");
        }
        // Factorings con su proveedor
        String q = "SELECT a.id, a.fecha, a.codigoInterno, a.nOperacion, b.nombre, "
            + "a.cantDocs, a.montoDocs, 0, a.pagoListo, 'OK' "
            + "FROM Factoring a, Proveedor b " 
            + "WHERE a.IdProveedor=b.Id " + b;


        // Any other orden leaves the rows unordered. a.id is the tiebreaker for equal dates or
        // codes.
        if ( orden == 0 ) q += "ORDER BY a.fecha, a.id ";
        else if ( orden == 1 ) q += "ORDER BY a.codigoInterno, a.id ";
        else if ( orden == 2 ) q += "ORDER BY a.id ";
        out.load(s, q);

        int nDoc;
        // This runs two queries per row. Column 9 keeps 'OK' unless some detail with
        // docCancelado=0 remains.
        for (int r=0; r<out.rowCount(); r++) {
            nDoc = out.getInt(r,0);
            if ( DbHelper.exists(s, "SELECT nDoc FROM DetalleFactoring WHERE docCancelado=0 AND nDoc=" + nDoc) ) 
                out.setValue(r, 9, "Falta");

            // Replaces the placeholder 0 in column 7 with this factoring's payments summed,
            // excluding tipo 'DE'.
            out.setValue(r,7,DbHelper.queryTable(s,"SELECT monto FROM Pago WHERE idFactoring=" + nDoc 
            + " AND tipo<>'DE'").sumColumn(0));
        } // for

        // Totals are summed before column 8 turns 0/1 into text. The replacements never touch
        // columns 5-7.
        out.addTotal("Cantidad Documentos", out.sumColumn(5));
        out.addTotal("Monto Documentos", out.sumColumn(6));
        out.addTotal("Monto Cobrado", out.sumColumn(7));
        out.replaceValue(3,"0","");
        out.replaceValue(8,"0","Falta");           // Pago Factoring
        out.replaceValue(8,"1","OK");      // Pago Factoring     
        
        out.setHeaders(new String[] { "Id", "Fecha", "Cód.Interno", "N°Oper.", "Proveedor", "Cant.Docs", "$ Docs.", "$ Cobrado", "Pago Factoring?", "Pago Cliente?" });
        // Column 0 is also marked numeric here, besides the amounts.
        out.setNumericColumns(new int[] { 0, 5, 6, 7 });
        return out;
    } // listFactorings    
    
} // class FactoringReport
