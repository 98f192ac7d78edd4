/*
 * Builds the receivables listing used for mass payment. Optional filters become a WHERE fragment
 * that is appended to one SELECT per chosen document table, and the selects are joined with UNION
 * ALL and loaded into a DataTable. Each row then has its type code replaced by an abbreviation,
 * and its payments are fetched with one query per row and written as text into a reused column.
 * Totals are added as summaries, and the table is cut down to nine titled columns. Every SELECT
 * must return the same columns in the same order, because the post-processing reads values by
 * position.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.Statement;

import facturacion.ent.DocumentType;
import reutil.BranchInfo;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;

public class ReporteDocumentosPagoMasivo {
    /**
     * 0=tipo y número, 1=Razón social cliente, 2=monto total documento, 3=fecha vencimiento
     */
    public static DataTable listarDocumentosPagoMasivo(DbSession session, int orden, int idCliente, DateRange periodoEmision,
        DateRange periodoVencimiento, DateRange periodoRegistro, int idVendedor, boolean soloConDeuda, boolean soloVencido,
        boolean vencidoOChequePendiente, boolean incluirFactorizadas, int idSucursalCliente,
        boolean incluirFacturaVenta, boolean incluirBoletaVenta, boolean incluirNotaCV, boolean incluirNotaDV, boolean incluirFacturaCV) throws Exception {
        DataTable tabla=new DataTable("LISTADO DE DOCUMENTOS DE VENTA VISTA PARA PAGO MASIVO");

        // Holds conditions on the document alias a. Each begins with AND because it is appended
        // after the join condition a.IdCliente=b.Id. A value of -1 or a null range skips that
        // filter.
        String sql="";
        if(idCliente!=-1) {
            sql+="AND a.IdCliente="+idCliente+" ";
            tabla.addParameter("Cliente",ClienteServicio.consultarNombre(session,idCliente));
        }
        if(idVendedor!=-1){
            sql+="AND a.IdVendedor="+idVendedor+" ";
            tabla.addParameter("Vendedor",EmpleadoDao.queryNombre(session,idVendedor));
        }
        // Both ends of each range are inclusive.
        if(periodoEmision!=null){
            sql+="AND a.FechaEmision>='"+DateFormatter.toSqlDate(periodoEmision.start)+"' ";
            sql+="AND a.FechaEmision<='"+DateFormatter.toSqlDate(periodoEmision.end)+"' ";
            tabla.addParameter("Período Emisión",""+periodoEmision);
        }
        if(periodoVencimiento!=null){
            sql+="AND a.FechaVencimiento>='"+DateFormatter.toSqlDate(periodoVencimiento.start)+"' ";
            sql+="AND a.FechaVencimiento<='"+DateFormatter.toSqlDate(periodoVencimiento.end)+"' ";
            tabla.addParameter("Período Vencto.",""+periodoVencimiento);
        }
        if(periodoRegistro!=null){
            sql+="AND a.FechaRegistro>='"+DateFormatter.toSqlDate(periodoRegistro.start)+"' ";
            sql+="AND a.FechaRegistro<='"+DateFormatter.toSqlDate(periodoRegistro.end)+"' ";
            tabla.addParameter("Período Registro",""+periodoRegistro);
        }
        if(idSucursalCliente!=-1) {
            sql+="AND a.idSucursalCliente="+idSucursalCliente+" ";

            // When the branch has no name, the heading shows its address followed by the comuna
            // name.
            BranchInfo sucursal=ClienteServicio.consultarSucursal(session,idSucursalCliente);
            if(sucursal.nombre.length()>0) {
                tabla.addParameter("Sucursal Cliente",sucursal.nombre);
            }
            else {
                tabla.addParameter("Sucursal Cliente",sucursal.direccion+", "+ComunaService.queryNombreComuna(session,sucursal.idComuna));
            }
        }
        // Every debt or due-date filter repeats Cancelada=0 AND Anulada=0, so any one of them
        // restricts the listing to open, non-annulled documents.
        if(soloConDeuda) {
            sql+="AND a.Cancelada=0 AND a.Anulada=0 ";
            tabla.addParameter("Filtro","Sólo documentos con deuda");
        }
        // Overdue means a due date on or before the date given by new DateValue(), inclusive.
        if (soloVencido) {
            sql+="AND a.cancelada=0 AND a.anulada=0 AND a.fechaVencimiento<='"+new DateValue().toSqlString()+"' ";
            tabla.addParameter("Filtro","Sólo vencido");
        }
        // Only the heading is set here; the condition is added further down because it differs per
        // table.
        if (vencidoOChequePendiente) {
            tabla.addParameter("Filtro","Sólo vencido o con cheque pendiente");
        }

        String sufijo="";
        if (!incluirFactorizadas) {
            tabla.addParameter("Filtro","No se incluyen facturas factorizadas");
        }

        // sqlVenc is copied before the overdue-or-cheque condition, so both fragments share every
        // earlier filter. With that option, FacturaV and FacturaCV use sqlVenc and accept overdue
        // documents or those with chequeContraEnt=1, while boletas and notes use sql and accept
        // only overdue ones.
        String sqlVenc=sql;
        if (vencidoOChequePendiente) {
            sqlVenc+="AND a.cancelada=0 AND a.anulada=0 AND (a.fechaVencimiento<='"+new DateValue().toSqlString()+"' OR "
                +"a.chequeContraEnt=1)";
            sql+="AND a.cancelada=0 AND a.anulada=0 AND a.fechaVencimiento<='"+new DateValue().toSqlString()+"' ";
        }
        
        String sqlUnion="";
        if (incluirFacturaVenta) {
            // The balance expression zeroes settled documents: Monto 1000 and MontoPagado 400 give
            // 600 when Cancelada=0 and 0 when Cancelada=1. The nine empty literals pad the row so
            // that A_CONDICIONPAGO lands in the same position in every branch.
            sqlUnion="SELECT a.idCliente, a.idDoc, a.Tipo AS A_TIPO, a.FechaEmision, a.FechaVencimiento AS A_FECHAVENCIMIENTO, "
                +"a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.rut, a.Monto AS A_MONTO, (a.Monto-a.MontoPagado)*(1-a.Cancelada), a.Cancelada, a.Anulada, "
                +"a.RecargoNEX, a.DescuentoNEX, a.Exento, a.Neto, a.Iva, a.ImpAdic, a.idFactoring, a.IdDoc, '', '', '', '', '', '', '', '', '', "
                +"a.condicionPago AS A_CONDICIONPAGO "
                +"FROM FacturaV a, Cliente b WHERE a.IdCliente=b.Id "+sqlVenc+sufijo;
            // Factored documents are excluded only in this FacturaV branch; boletas and notes
            // report idFactoring as 0.
            if (!incluirFactorizadas) sqlUnion+="AND a.idFactoring IS NULL ";
        }
        if (incluirBoletaVenta) {
            // UNION ALL is inserted only between branches, so the first chosen branch starts the
            // statement.
            if (sqlUnion.length()>0) sqlUnion+="UNION ALL ";
            sqlUnion+="SELECT a.idCliente, a.idDoc, a.Tipo AS A_TIPO, a.FechaEmision, a.FechaVencimiento AS A_FECHAVENCIMIENTO, "
                +"a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.rut, a.Monto AS A_MONTO, (a.Monto-a.MontoPagado)*(1-a.Cancelada), a.Cancelada, a.Anulada, "
                +"a.RecargoNEX, a.DescuentoNEX, a.Exento, a.Neto, a.Iva, a.ImpAdic, 0, a.IdDoc, '', '', '', '', '', '', '', '', '', '' "
                +"AS A_CONDICIONPAGO "
                +"FROM BoletaV a, Cliente b WHERE a.IdCliente=b.Id "+sql+sufijo;
        }
        if (incluirNotaDV) {
            if (sqlUnion.length()>0) sqlUnion+="UNION ALL ";
            // Only debit notes with a positive amount are listed.
            sqlUnion+="SELECT a.idCliente, a.idDoc, a.Tipo AS A_TIPO, a.FechaEmision, a.FechaVencimiento AS A_FECHAVENCIMIENTO, "
                +"a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.rut, a.Monto AS A_MONTO, (a.Monto-a.MontoPagado)*(1-a.Cancelada), a.Cancelada, a.Anulada, "
                +"a.RecargoNEX, a.DescuentoNEX, a.Exento, a.Neto, a.Iva, a.ImpAdic, 0, a.IdDoc, '', '', '', '', '', '', '', '', '', '' "
                +"AS A_CONDICIONPAGO "
                +"FROM NotaDV a, Cliente b WHERE a.IdCliente=b.Id "+sql+sufijo+" AND a.monto>0 ";
        }
        if (incluirNotaCV) {
            if (sqlUnion.length()>0) sqlUnion+="UNION ALL ";
            // Credit notes have no due date, and every amount is negated so they subtract from the
            // sums; a note of 500 adds -500 to Monto Total.
            sqlUnion+="SELECT a.idCliente, a.idDoc, a.Tipo AS A_TIPO, a.FechaEmision, NULL AS A_FECHAVENCIMIENTO, "
                +"a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.rut, -a.Monto AS A_MONTO, -(a.Monto-a.MontoPagado)*(1-a.Cancelada), a.Cancelada, a.Anulada, "
                +"-a.RecargoNEX, -a.DescuentoNEX, -a.Exento, -a.Neto, -a.Iva, -a.ImpAdic, 0, a.IdDoc, '', '', '', '', '', '', '', '', '', '' "
                +"AS A_CONDICIONPAGO "
                +"FROM NotaCV a, Cliente b WHERE a.IdCliente=b.Id "+sql+sufijo+" AND a.monto>0 ";
        }
        if (incluirFacturaCV) {
            if (sqlUnion.length()>0) sqlUnion+="UNION ALL ";
            sqlUnion+="SELECT a.idCliente, a.idDoc, a.Tipo AS A_TIPO, a.FechaEmision, a.FechaVencimiento AS A_FECHAVENCIMIENTO, "
                +"a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.rut, a.Monto AS A_MONTO, (a.Monto-a.MontoPagado)*(1-a.Cancelada), a.Cancelada, a.Anulada, "
                +"a.RecargoNEX, a.DescuentoNEX, a.Exento, a.Neto, a.Iva, a.ImpAdic, a.idFactoring, a.IdDoc, '', '', '', '', '', '', '', '', '', "
                +"a.condicionPago AS A_CONDICIONPAGO "
                +"FROM FacturaCV a, Cliente b WHERE a.IdCliente=b.Id "+sqlVenc+sufijo;
        }

        // Ordering uses the aliases of the first SELECT. An orden outside 0 to 3 adds no ORDER BY.
        if (orden==0) sqlUnion+="ORDER BY A_TIPO, A_NUMERO ";
        else if (orden==1) sqlUnion+="ORDER BY B_NOMBRE, A_FECHAVENCIMIENTO ";
        else if (orden==2) sqlUnion+="ORDER BY A_MONTO ";
        else if (orden==3) sqlUnion+="ORDER BY A_FECHAVENCIMIENTO, A_TIPO, A_NUMERO ";

        tabla.load(session,sqlUnion);
        // Keeps the numeric type in a hidden column named Tipo before the visible type is
        // overwritten, and hides both id columns. The later indices are counted without these
        // columns: 0 is the type, 9 Anulada, 16 idFactoring and 17 IdDoc.
        tabla.copyToHidden(2,"Tipo");
        tabla.hideColumn(1,"idDoc");
        tabla.hideColumn(0,"idCliente");
        
        // cargar pagos
        Statement stmt=DbHelper.createStatement(session);        
        for(int i=0;i<tabla.rowCount();i++){
            tabla.setValue(i,0,DocumentType.abbreviation(tabla.getInteger(i,"Tipo")));
            // Annulled documents are dropped unless orden is 0, in which case they stay but their
            // amount, balance and payment columns are blanked.
            if(((Integer)tabla.getObject(i,9)).intValue()==1){
                if (orden!=0) {
                    tabla.removeRow(i);
                    // Stepping back re-examines the row that moved into position i after the
                    // removal.
                    i--;
                }
                else
                    for(int j=6;j<=8;j++)
                        tabla.setValue(i,j,"");
            }
            else{ // no está anulada
                int ftr=tabla.getInt(i,16),idDoc=tabla.getInt(i,17);
                String pagos="";
                // With factoring id 7 and payments 12 of 300 and 15 of 200, the text becomes "[FTR
                // 7] T12($300,d1) T15($200,d2)", where T is the payment's Tipo and d its Fecha.
                if (ftr!=0) pagos="[FTR "+ftr+"] ";
                // buscar pagos
                ResultSet rs=stmt.executeQuery("SELECT a.*, b.Tipo, b.Fecha FROM DetallePagoV a, Pago b WHERE a.IdDoc="+idDoc+" AND a.IdPago=b.Id ");
                int numItem=0;
                while(rs.next()){
                    numItem++;
                    int idPago=rs.getInt("IdPago");long monto=rs.getLong("Monto");
                    String tipo=rs.getString("Tipo");
                    String pago=tipo+idPago+"($"+monto+","+DateValue.fromResultSet(rs,"Fecha")+")";
                    if (numItem>=2) pago=" "+pago;
                    pagos+=pago;
                }
                // Visible column 8 came from Cancelada and now holds the payment text shown as
                // Pagos.
                tabla.setValue(i,8,pagos);
            }
        }
        stmt.close();

        // Sums run after annulled rows were removed or blanked. Columns 6 and 7 are amount and
        // balance, and 12 to 15 are Exento, Neto, Iva and ImpAdic.
        long total=tabla.sumColumn(6),impago=tabla.sumColumn(7),exento=tabla.sumColumn(12),
             neto=tabla.sumColumn(13),iva=tabla.sumColumn(14),impAdic=tabla.sumColumn(15);
        tabla.addSummary("Exento",exento);
        tabla.addSummary("Neto",neto);
        tabla.addSummary("IVA",iva);
        tabla.addSummary("Impuestos adic.",impAdic);
        tabla.addSummary("Monto Total",total);
        tabla.addSummary("Monto Impago",impago);

        tabla.removeColumn(tabla.columnIndex("A_CONDICIONPAGO"));
        // Columns are removed from the highest index down so each index still points at its
        // intended column, leaving the nine titled ones.
        for (int i=26;i>=9;i--) tabla.removeColumn(i);
        tabla.setTitles(new String[]{"Doc","Fecha","Vencimiento","Número","Cliente","RUT","Monto","Saldo","Pagos"});
        tabla.setNumericColumns(new int[] {3,6,7});
        // Links the client name through the hidden idCliente column.
        tabla.setLink(4,"Cliente.nombre","idCliente");

        return tabla;
    }	
    

}
