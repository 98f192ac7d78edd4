package facturacion.servidor;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbHelper;
import reutil.DbSession;

public class FactoringChequesReport {

    /**
     * Lista Factorings de Cheques.
     *
     * @param s Sesión de base de datos
     * @param orden 0=Fecha, 1=Código Interno, 2=Id (factoring)
     * @param idCliente Id del cliente que efectúa el docto.
     * @param idProveedor Id del proveedor
     * @param periodo Rango de fechas con la emisión del factoring
     * @param soloPagoPendiente Sólo factorings con pago pendiente
     * @param soloSinCobrar Sólo factorings con cheques no cobrados
     * @return Datatable con listado de factorings de cheques.
     * @throws Exception Si falla la consulta
     */
    public static DataTable listFactoringCheques(DbSession s, int orden, int idCliente, int idProveedor,
        DateRange periodo, boolean soloPagoPendiente, boolean soloSinCobrar) throws Exception {

        DataTable out = new DataTable("LISTADO DE FACTORINGS");
        // Each condition starts with "AND " and ends with a space, so they chain after the join in
        // the WHERE clause. A value of -1 or null skips that filter.
        String b = "";
        if ( idCliente != -1 ) {
            // Inside the subquery a and b rebind to the detail and Pago, so a.nDoc is the detail's
            // factoring id, not the outer a.
            b +=  "AND a.id IN (SELECT a.nDoc FROM DetalleFactoringCheques a, Pago b "
                + "WHERE a.idPago=b.id AND b.idCliente=" + idCliente + ") ";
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
            b += "AND a.id IN (SELECT nDoc FROM DetalleFactoringCheques WHERE docCancelado=0) ";
             out.addInfo("Filtro", "Sólo con cheque no cobrado");
        }
        // Factorings de cheques con su proveedor
        String q = "SELECT a.id, a.fecha, a.codigoInterno, a.nOperacion, b.nombre, "
            + "a.cantDocs, a.montoDocs, 0, a.pagoListo, 'OK' "
            + "FROM FactoringCheques a, Proveedor b " 
            + "WHERE a.IdProveedor=b.Id " + b;

        // An orden outside 0-2 adds no ORDER BY. a.id breaks ties so rows with equal dates or
        // codes keep a fixed order.
        if ( orden == 0 ) q += "ORDER BY a.fecha, a.id ";
        else if ( orden == 1 ) q += "ORDER BY a.codigoInterno, a.id ";
        else if ( orden == 2 ) q += "ORDER BY a.id ";
        out.load(s, q);

        int nDoc;
        // This runs two queries per row. Column 9 stays 'OK' unless an uncancelled cheque remains.
        for (int r=0; r<out.rowCount(); r++) {
            nDoc = out.getInt(r,0);
            if ( DbHelper.exists(s, "SELECT nDoc FROM DetalleFactoringCheques WHERE docCancelado=0 AND nDoc=" + nDoc) ) 
                out.setValue(r, 9, "Falta");

            // Replaces the placeholder 0 in column 7 with the sum of this factoring's payments,
            // leaving out tipo 'DE'.
            out.setValue(r,7,DbHelper.queryTable(s,"SELECT monto FROM Pago WHERE idFactoringCheques=" + nDoc 
            + " AND tipo<>'DE'").sumColumn(0));
        } // for

        // Totals are taken while columns 5-7 still hold numbers. The replacements below touch only
        // columns 3 and 8.
        out.addTotal("Cantidad Documentos", out.sumColumn(5));
        out.addTotal("Monto Documentos", out.sumColumn(6));
        out.addTotal("Monto Cobrado", out.sumColumn(7));
        // An operation number of 0 is shown blank.
        out.replaceValue(3,"0","");
        out.replaceValue(8,"0","Falta");   // Pago Factoring            
        out.replaceValue(8,"1","OK");      // Pago Factoring     
        
 
        out.setHeaders(new String[] { "Id", "Fecha", "Cód.Interno", "N°Oper.", "Proveedor", "Cant.Docs", "$ Docs.", "$ Cobrado", "Pago Factoring?", "Pago Cliente?" });
        out.setNumericColumns(new int[] { 5, 6, 7 });
        return out;
    } // listFactoringCheques    
    
} // class FactoringChequesReport
