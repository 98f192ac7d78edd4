/*
 * Lists sales invoices and boletas whose prices fall below their minimum. Optional filters and a
 * low-price condition are appended to two SELECTs joined by UNION ALL. Each row then gets one
 * amount column, chosen by whether the document records net or gross amounts, and the helper
 * columns used for that choice are removed before titles are set.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class ReportePreciosBajos {
    /**
     * Genera tabla con los documentos con precios muy bajos.
     * 
     * @param orden 0=fechaEmisión, 1=razón social cliente, 2=otro
     * @param idCliente -1=todos
     * @param idUsuario null=todos
     */
    public static DataTable listarPreciosMuyBajos(DbSession session, int orden,
        int idSucursal, DateRange periodo, int idCliente, String idUsuario, boolean soloTotalMuyBajo) throws Exception {
        DataTable tabla=new DataTable("LISTADO DE PRECIOS DADOS MUY BAJOS");

        // Conditions start with AND because they follow the join condition. A value of -1 or null
        // skips that filter, and the same fragment goes into both SELECTs.
        String sql="";
        if(idSucursal!=-1) {
            sql+="AND a.idSucursal="+idSucursal+" ";
            tabla.addParameter("Sucursal",SucursalDao.loadNombreSucursal(session,idSucursal));
        }
        if (idCliente!=-1) {
            sql+="AND a.IdCliente="+idCliente+" ";
            tabla.addParameter("Cliente",ClienteServicio.consultarNombre(session,idCliente));
        }
        if(periodo!=null){
            sql+="AND a.FechaEmision>='"+DateFormatter.toSqlDate(periodo.start)+"' ";
            sql+="AND a.FechaEmision<='"+DateFormatter.toSqlDate(periodo.end)+"' ";
            tabla.addParameter("Período",""+periodo);
        }
        if (idUsuario!=null) {
            // Single quotes are doubled so the user id stays inside its SQL literal.
            sql+="AND a.IdUsuarioAgregador='"+idUsuario.replace("'","''")+"' ";
            tabla.addParameter("Usuario", UserRemoteService.loadUserName(session,idUsuario));
        }
        // A total is too low when, for net documents (montosBrutos=0), neto+exento is under
        // montoMinimoNormal, or, for gross ones, montoSinDev is; for example, neto 800 plus exento
        // 100 against a minimum of 1000 qualifies. Without soloTotalMuyBajo, a document also
        // qualifies when any FacturaV or BoletaV line with positive quantity has precioTotal under
        // precioTotalMin, matched by the key tipo*numero.
        if (soloTotalMuyBajo) {
            sql+="AND ((a.montosBrutos=0 AND a.neto+a.exento<a.montoMinimoNormal) OR "
                +"(a.montosBrutos=1 AND a.montoSinDev<a.montoMinimoNormal)) ";
            tabla.addParameter("filtro","Con el monto TOTAL muy bajo.");
        }
        else
            sql+="AND ((a.montosBrutos=0 AND a.neto+a.exento<a.montoMinimoNormal) OR "
                +"(a.montosBrutos=1 AND a.montoSinDev<a.montoMinimoNormal) OR "
                +"(a.tipo||'*'||a.numero IN (SELECT a.tipoDoc||'*'||a.nDoc FROM DetalleFV a WHERE a.cantidad>0 AND a.precioTotal<a.precioTotalMin "
                +"UNION ALL SELECT a.tipoDoc||'*'||a.nDoc FROM DetalleBV a WHERE a.cantidad>0 AND a.precioTotal<a.precioTotalMin))) ";

        // Column 5 is a 0 placeholder and column 7 an empty label, both filled in the loop. Column
        // 9 is Monto for invoices but MontoSinDev for boletas.
        String sqlUnion="SELECT a.idUsuarioAgregador, a.Tipo AS A_TIPO, a.Numero AS A_NUMERO, a.FechaEmision AS A_FECHAEMISION, b.Nombre "+
            "AS B_NOMBRE, 0, a.montoMinimoNormal, '', a.exento+a.neto, a.Monto, a.montosBrutos "+
            "FROM FacturaV a, Cliente b WHERE a.IdCliente=b.Id "+sql+"UNION ALL "+
            "SELECT a.idUsuarioAgregador, a.Tipo AS A_TIPO, a.Numero AS A_NUMERO, a.FechaEmision AS A_FECHAEMISION, "+
            "b.Nombre AS B_NOMBRE, 0, a.montoMinimoNormal, '', a.exento+a.neto, a.MontoSinDev, a.montosBrutos "+
            "FROM BoletaV a, Cliente b WHERE a.IdCliente=b.Id "+sql;
        // Any orden other than 0 or 1 sorts by type and number.
        if (orden==0) sqlUnion+="ORDER BY A_FECHAEMISION, A_TIPO, A_NUMERO ";
        else if (orden==1) sqlUnion+="ORDER BY B_NOMBRE, A_FECHAEMISION, A_TIPO, A_NUMERO ";
        else sqlUnion+="ORDER BY A_TIPO, A_NUMERO ";

        tabla.load(session,sqlUnion);
        tabla.nameColumn(1,"tipo");

        // columna 5: monto neto o bruto según el tipo de montos del documento
        for (int i=0;i<tabla.rowCount();i++) {
            tabla.setValue(i,1,DocumentType.abbreviation(((Integer)tabla.getValue(i,"Tipo")).intValue()));
            // With montosBrutos=0 and exento+neto of 900, the row shows 900 labelled Neto;
            // otherwise it shows column 9 labelled Bruto.
            if(tabla.getInt(i,10)==0){
                long monto=tabla.getLong(i,8);
                tabla.setValue(i,7,"Neto");
                tabla.setValue(i,5,monto);
            }
            else{
                long monto=tabla.getLong(i,9);
                tabla.setValue(i,7,"Bruto");
                tabla.setValue(i,5,monto);
            }
        }
        // Removed from the highest index down so the lower indices stay valid.
        tabla.removeColumn(10);
        tabla.removeColumn(9);
        tabla.removeColumn(8);

        tabla.setTitles(new String[]{"Usuario","Doc.","Número","Fecha","Cliente","Monto","Monto Mínimo","Tipo Montos"});
        tabla.setNumericColumns(new int[]{5,6});

        return tabla;
    }



}
