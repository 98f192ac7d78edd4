/*
 * Builds the report of issued dispatch guides as a DataTable. Each non-default argument adds an
 * AND clause to a shared filter string and a readable parameter to the report header, and that
 * string is appended to every branch of a UNION ALL query that separates sale, consignment,
 * annulled, return and transfer guides. After loading, the rows are rewritten in place: document
 * types become abbreviations, changed purchase orders are starred, and each sale guide gets a
 * billing status from a per-row query of related documents. Helper columns are then dropped and
 * headers set; when client branches are requested, empty dispatch addresses are filled and the
 * rows can be sorted in memory.
 */
package facturacion.servidor;

import facturacion.ent.DocumentRef;
import facturacion.ent.ModalidadGuia;
import facturacion.ent.TipoDocumento;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;
import reutil.DbHelper;
import reutil.Fechas;
import reutil.Periodo;
import reutil.DataTable;
import reutil.DbSession;

public class ListadoGuiasDespacho {
    /**
     * Id arguments and nSiniestro use -1 to mean no filter. tipoOrden 0–5 is sorted by the
     * database and 6–11 in memory, the latter only when conSucursalCliente is true; any other
     * value leaves the rows in the order the query returns them.
     */
    public static DataTable buildGuiasDespacho(DbSession sesion,
                                        int tipoOrden, 
                                        int idCliente,
                                        Periodo periodoFacturacion, 
                                        int idVendedor, 
                                        boolean soloVenta, 
                                        boolean soloTraslado, 
                                        boolean soloConsignacion, 
                                        boolean soloPorFacturar,
                                        long nSiniestro,
                                        int idSucursal,
                                        int idVehiculoSimple,
                                        int idChofer,
                                        boolean conSucursalCliente,
                                        boolean sinVendedor,
                                        boolean soloDTE,
                                        boolean soloGuiasNoEle)throws Exception{
        DataTable lis=new DataTable("LISTADO DE GUÍAS DE DESPACHO EMITIDAS");
        // Every clause begins with AND and ends with a space so the same string can follow the
        // fixed WHERE conditions of each union branch, which is why it must be complete before q1
        // is built.
        String q="";        
        if (idSucursal!=-1) {
          q+="AND a.idSucursal="+idSucursal+" ";  
          lis.agregarParametro("Sucursal", SucursalDao.loadNombreSucursal(sesion, idSucursal));
        }
        
        if(idCliente!=-1) {
          q+="AND a.idCliente="+idCliente+" ";
          lis.agregarParametro("Cliente",ClienteServicio.consultarNombre(sesion,idCliente));
        }
        if(periodoFacturacion!=null)  {
          q+="AND a.FechaEmision>='"+Fechas.formatoSql(periodoFacturacion.range().start)+"' ";
          q+="AND a.FechaEmision<='"+Fechas.formatoSql(periodoFacturacion.range().end)+"' ";
          lis.agregarParametro("Período",""+periodoFacturacion);
        }
        if(idVendedor!=-1){
          q+="AND a.idVendedor="+idVendedor+" ";
          lis.agregarParametro("Vendedor",EmpleadoDao.queryNombre(sesion, idVendedor));      
        }
        // Only the first true flag among soloVenta, soloTraslado and soloConsignacion is applied;
        // soloTraslado also excludes guides marked anulada.
        if(soloVenta){
          q+="AND a.modalidad="+ModalidadGuia.VENTA+" ";  
          lis.agregarParametro("Tipo","por Venta");
        } else if(soloTraslado){
          q+="AND a.modalidad<>"+ModalidadGuia.VENTA+" AND a.modalidad<>"+ModalidadGuia.CONSIGNACION+" AND a.anulada=0 ";  
          lis.agregarParametro("Tipo","por Traslado");
        } else if(soloConsignacion){
          q+="AND a.modalidad="+ModalidadGuia.CONSIGNACION+" ";
          lis.agregarParametro("Tipo","por Consignación");
        }
        // Combines with the type flags above; when set, the annulled, return and transfer branches
        // are also left out of the union, leaving only the VEN and CON branches.
        if(soloPorFacturar){
          q+="AND a.modalidad="+ModalidadGuia.VENTA+" AND a.Facturada=0 AND a.anuladaPost=0 ";
          lis.agregarParametro("Filtro","Facturación pendiente");
        } 
        if(nSiniestro!=-1){
          q+="AND a.nSiniestro="+nSiniestro+" ";
          lis.agregarParametro("N° Siniestro",""+nSiniestro);
        } 
        if(idVehiculoSimple!=-1){
          q+="AND a.idVehiculoSimple="+idVehiculoSimple+" ";
          lis.agregarParametro("Vehículo",SimpleVehicleDao.describeVehicle(sesion, idVehiculoSimple));
        } 
        if(idChofer!=-1){
          q+="AND a.idChofer="+idChofer+" ";
          lis.agregarParametro("Chofer",EmpleadoDao.queryNombre(sesion, idChofer));
        }
        

        if(soloDTE){
          q+="AND a.tipo="+TipoDocumento.GUIA_DESPACHO_ELECTRONICA+" ";
          lis.agregarParametro("filtro","sólo guías electrónicas");
        }
        if(soloGuiasNoEle){
          q+="AND a.tipo="+TipoDocumento.GUIA_DESPACHO+" ";
          lis.agregarParametro("filtro","sólo guías no electrónicas");
        }
                
        String sucursalDireccion="";
        // Appended at the end of the select list of every branch so the union stays
        // column-aligned; these become the last two columns of the table.
        if(conSucursalCliente)sucursalDireccion=", a.RE_direccion||', '||a.RE_comuna, a.despachoA ";

        String q1;
        // Both variants yield the same leading 16 columns: anuladaPost, tipo, fecha, número, a
        // three-letter code, receptor, RUT, OC, original OC, neto, annulled flag, an empty billing
        // placeholder, modalidad, facturada, reception date and idDoc; the else variant adds
        // vendedor, chofer and patente.
        if(sinVendedor){
            q1= "SELECT a.anuladaPost, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO, 'VEN', a.RE_nombre AS A_NOMBRE, a.RE_rut AS A_RUT, a.ordenCompra AS A_OC, a.ocOrig, a.neto+a.exento, 0, '', a.Modalidad, a.Facturada, a.fechaRecepcion, a.idDoc "+sucursalDireccion+"FROM GuiaV a, Cliente b "+
                    "WHERE a.IdCliente=b.Id AND a.Modalidad="+ModalidadGuia.VENTA+" AND a.anuladaPost=0 "+q+
                "UNION ALL "+
                    "SELECT a.anuladaPost, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO, 'CON', a.RE_nombre AS A_NOMBRE, a.RE_rut AS A_RUT, "+
                    "a.ordenCompra AS A_OC, a.ocOrig, a.neto+a.exento, 0, '', a.Modalidad, a.Facturada, a.fechaRecepcion, a.idDoc "+sucursalDireccion+"FROM GuiaV a, Cliente b "+
                    "WHERE a.IdCliente=b.Id AND a.Modalidad="+ModalidadGuia.CONSIGNACION+" AND a.anuladaPost=0 "+q;
                 // Annulled guides (anulada or anuladaPost) come from this branch with a
                 // placeholder name, a 1 in the flag column and 0 for modalidad and facturada; the
                 // return and transfer branches do not join Cliente, and TRASLADO and
                 // OTRO_TRASLADO share the code TRA.
                 if(!soloPorFacturar)
                    q1=q1+"UNION ALL SELECT a.anuladaPost, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO, '', '***  N U L A  ***' AS A_NOMBRE, '' AS A_RUT, '' AS A_OC, '', a.neto+a.exento, 1, '', 0, 0, NULL, a.idDoc "+sucursalDireccion+"FROM GuiaV a WHERE (a.anulada=1 OR a.anuladaPost=1) "+q+
                    "UNION ALL "+
                    "SELECT a.anuladaPost, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO, 'DEV', a.RE_nombre AS A_NOMBRE, a.RE_Rut AS A_RUT, "+
                    "a.ordenCompra AS A_OC, a.ocOrig, a.neto+a.exento, 0, '', a.Modalidad, 0, a.fechaRecepcion, a.idDoc "+sucursalDireccion+"FROM GuiaV a WHERE a.Modalidad="+ModalidadGuia.DEVOLUCION+" AND a.anuladaPost=0 "+q+
                    "UNION ALL "+
                    "SELECT a.anuladaPost, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO, 'TRA', a.RE_nombre AS A_NOMBRE, a.RE_Rut AS A_RUT, "+
                    "a.ordenCompra AS A_OC, a.ocOrig, a.neto+a.exento, 0, '', a.Modalidad, 0, a.fechaRecepcion, a.idDoc "+sucursalDireccion+"FROM GuiaV a WHERE a.Modalidad="+ModalidadGuia.TRASLADO+" AND a.anuladaPost=0 "+q+
                    "UNION ALL "+
                    "SELECT a.anuladaPost, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO, 'TRA', a.RE_nombre AS A_NOMBRE, a.RE_Rut AS A_RUT, "+
                    "a.ordenCompra AS A_OC, a.ocOrig, a.neto+a.exento, 0, '', a.Modalidad, 0, a.fechaRecepcion, a.idDoc "+sucursalDireccion+"FROM GuiaV a WHERE a.Modalidad="+ModalidadGuia.OTRO_TRASLADO+" AND a.anuladaPost=0 "+q;
        }else{
            // The comma join with Empleado on idVendedor acts as an inner join, so in this variant
            // a guide appears only if its idVendedor matches an employee row.
            q1= "SELECT a.anuladaPost, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO, 'VEN', a.RE_nombre AS A_NOMBRE, a.RE_rut AS A_RUT, a.ordenCompra AS A_OC, a.ocOrig, a.neto+a.exento, 0, '', a.Modalidad, a.Facturada, a.fechaRecepcion, a.idDoc, c.nombre, a.TR_nombreChofer, a.TR_patente "+sucursalDireccion+"FROM GuiaV a, Cliente b, Empleado c "+
                    "WHERE a.IdCliente=b.Id AND a.idVendedor=c.id AND a.Modalidad="+ModalidadGuia.VENTA+" AND a.anuladaPost=0 "+q+
                "UNION ALL "+
                    "SELECT a.anuladaPost, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO, 'CON', a.RE_nombre AS A_NOMBRE, a.RE_rut AS A_RUT, "+
                    "a.ordenCompra AS A_OC, a.ocOrig, a.neto+a.exento, 0, '', a.Modalidad, a.Facturada, a.fechaRecepcion, a.idDoc, c.nombre, a.TR_nombreChofer, a.TR_patente "+sucursalDireccion+"FROM GuiaV a, Cliente b, Empleado c "+
                    "WHERE a.IdCliente=b.Id AND a.idVendedor=c.id AND a.Modalidad="+ModalidadGuia.CONSIGNACION+" AND a.anuladaPost=0 "+q;
                // The annulled branch pads the three extra columns with empty strings because
                // UNION ALL needs the same column count in every branch.
                if(!soloPorFacturar)
                    q1=q1+"UNION ALL SELECT a.anuladaPost, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO, '', '***  N U L A  ***' AS A_NOMBRE, '' AS A_RUT, '' AS A_OC, '', a.neto+a.exento, 1, '', 0, 0, NULL, a.idDoc, '', '', '' "+sucursalDireccion+"FROM GuiaV a WHERE (a.anulada=1 OR a.anuladaPost=1) "+q+
                    "UNION ALL "+
                    "SELECT a.anuladaPost, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO, 'DEV', a.RE_nombre AS A_NOMBRE, a.RE_Rut AS A_RUT, "+
                    "a.ordenCompra AS A_OC, a.ocOrig, a.neto+a.exento, 0, '', a.Modalidad, 0, a.fechaRecepcion, a.idDoc, c.nombre, a.TR_nombreChofer, a.TR_patente "+sucursalDireccion+"FROM GuiaV a, Empleado c WHERE a.idVendedor=c.id AND a.Modalidad="+ModalidadGuia.DEVOLUCION+" AND a.anuladaPost=0 "+q+
                    "UNION ALL "+
                    "SELECT a.anuladaPost, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO, 'TRA', a.RE_nombre AS A_NOMBRE, a.RE_Rut AS A_RUT, "+
                    "a.ordenCompra AS A_OC, a.ocOrig, a.neto+a.exento, 0, '', a.Modalidad, 0, a.fechaRecepcion, a.idDoc, c.nombre, a.TR_nombreChofer, a.TR_patente "+sucursalDireccion+"FROM GuiaV a, Empleado c WHERE a.idVendedor=c.id AND a.Modalidad="+ModalidadGuia.TRASLADO+" AND a.anuladaPost=0 "+q+
                    "UNION ALL "+
                    "SELECT a.anuladaPost, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO, 'TRA', a.RE_nombre AS A_NOMBRE, a.RE_Rut AS A_RUT, "+
                    "a.ordenCompra AS A_OC, a.ocOrig, a.neto+a.exento, 0, '', a.Modalidad, 0, a.fechaRecepcion, a.idDoc, c.nombre, a.TR_nombreChofer, a.TR_patente "+sucursalDireccion+"FROM GuiaV a, Empleado c WHERE a.idVendedor=c.id AND a.Modalidad="+ModalidadGuia.OTRO_TRASLADO+" AND a.anuladaPost=0 "+q;
        }

        // The aliases come from the first branch and apply to the whole union; values 6–11 add no
        // ORDER BY here and are sorted after the table is shaped.
        if(tipoOrden==0)
          q1+="ORDER BY A_TIPO, A_NUMERO ";
        else if(tipoOrden==1)
          q1+="ORDER BY A_FECHAEMISION, A_TIPO, A_NUMERO ";
        else if(tipoOrden==2)
          q1+="ORDER BY A_NOMBRE, A_RUT, A_TIPO, A_NUMERO ";        
        else if(tipoOrden==3)
          q1+="ORDER BY A_RUT, A_NOMBRE, A_TIPO, A_NUMERO ";
        else if(tipoOrden==4)
          q1+="ORDER BY A_NOMBRE, A_RUT, A_OC ";        
        else if(tipoOrden==5)
          q1+="ORDER BY A_RUT, A_NOMBRE, A_OC ";        

        lis.load(sesion,q1);

        // idDoc is hidden before anuladaPost so that 15 still points at it; the indices used below
        // count visible columns only, so 6 is the purchase order and 7 the original order.
        lis.ocultarColumna(15,"idDoc");
        lis.nombrarColumna(1,"tipo");//se pone el tipo como nombre legible
        lis.ocultarColumna(0,"anuladaPost");
        // A purchase order that differs from the original gets a leading asterisk, e.g. 4500
        // against an original of 4400 shows as *4500.
        for(int i=0; i<lis.cantidadFilas(); i++){
            String o=""+lis.getValue(i,6);
            String ocN=""+lis.getValue(i,7);
            if(!o.equalsIgnoreCase(ocN))lis.asignarValor(i,6,(Object)("*"+o));
        }
        // From here on: 0 tipo, 1 fecha, 2 número, 3 code, 4 receptor, 5 RUT, 6 OC, 7 neto, 8
        // annulled flag, 9 billing text, 10 modalidad, 11 facturada, 12 reception date.
        lis.eliminarColumna(7);//orden compra original
        // One statement serves every per-row lookup below and is closed after the loop.
        Statement s=DbHelper.crearStatement(sesion);
        for(int i=0; i<lis.cantidadFilas(); i++){
            lis.asignarValor(i,0,(Object)TipoDocumento.abreviatura(lis.getInt(i,0)));
            // Post-annulled guides show ANU in the code column and have no amount or billing
            // status; rows with the annulled flag likewise blank the amount, and other non-sale
            // guides only get n/a for billing.
            if(lis.valorOculto(i,"anuladaPost")==1){
                lis.asignarValor(i, 3, (Object)"ANU");
                lis.asignarValor(i,7,(Object)"");
                lis.asignarValor(i,9, (Object)"n/a");
            }else if((Integer)lis.getValue(i,8)==1){
                lis.asignarValor(i,7,(Object)"");
                lis.asignarValor(i,9, (Object)"n/a");
            }else if(((Integer)lis.getValue(i,10))!=ModalidadGuia.VENTA)
                lis.asignarValor(i,9, (Object)"n/a");
            else{
                // Related documents are limited to invoices, receipts and purchase invoices; each
                // one is loaded to read its type and number.
                int idDoc=lis.valorOculto(i,"idDoc");
                int f=(Integer)lis.getValue(i,11);
                ResultSet rs=s.executeQuery("SELECT a.idDocRel FROM DocRelV a, DTV b WHERE a.idDocRel=b.id AND a.idDoc="+idDoc+" AND (b.esFactura=1 OR b.esBoleta=1 OR b.esFacturaCompra=1)");
                Vector<DocumentRef> v=new Vector<DocumentRef>();
                while(rs.next())
                    v.add(DteImporter.loadSalesDocument(sesion,rs.getInt("idDocRel")));

                // With no related document, the facturada flag decides between
                // billed-without-number and pending billing.
                if(v.size()==0)
                    if(f==1)
                      lis.asignarValor(i, 9, (Object)"facturada, s/n");
                    else
                      lis.asignarValor(i, 9, (Object)"por facturar");
                else{
                    // Builds a list such as an abbreviation with 101, then another with 205,
                    // separated by comma and space, and strips the final separator, which needs v
                    // to be non-empty as it is in this branch; related documents on a guide not
                    // flagged facturada get a (*) prefix.
                    String asoc="";
                    for(DocumentRef dv:v)
                        asoc+=TipoDocumento.abreviatura(dv.tipo)+" "+dv.numero+", ";
                    asoc=asoc.substring(0,asoc.length()-2);
                    if(f==1)
                          lis.asignarValor(i,9,(Object)asoc);
                    else
                          lis.asignarValor(i,9,(Object)("(*)"+asoc));
                }
            }
        }
        s.close();
        // Columns are removed from the highest index down so each removal leaves lower indices
        // unchanged; this drops facturada, modalidad and the annulled flag, leaving neto at 7 and
        // billing at 8.
        lis.eliminarColumna(11);
        lis.eliminarColumna(10);
        lis.eliminarColumna(8);

        // The total is taken from column 7, where annulled rows were blanked.
        lis.agregarParametro("Total Neto",lis.sumaColumna(7));

        if(sinVendedor)
          if(conSucursalCliente)
            lis.asignarEncabezados(new String[]{"Doc","Fecha","Número"," ","Receptor","RUT","O.Compra","Neto","Facturación","Fecha Recep.", "Sucursal Cli.", "Despacho A"});
          else
            lis.asignarEncabezados(new String[]{"Doc","Fecha","Número"," ","Receptor","RUT","O.Compra","Neto","Facturación","Fecha Recep."});
        else{
          // Column 12 holds the vehicle plate in this variant; the placeholder text is cleared.
          lis.reemplazarValor(12, "* no indicado *", "");
          if(conSucursalCliente)
            lis.asignarEncabezados(new String[]{"Doc","Fecha","Número"," ","Receptor","RUT","O.Compra","Neto","Facturación","Fecha Recep.","Vendedor","Chofer", "Vehículo", "Sucursal Cli.", "Despacho A"});
          else
            lis.asignarEncabezados(new String[]{"Doc","Fecha","Número"," ","Receptor","RUT","O.Compra","Neto","Facturación","Fecha Recep.","Vendedor","Chofer", "Vehículo"});
        }
        // Marks Número and Neto as numeric.
        lis.marcarColumnasNumericas(new int[]{2,7});
        
        // En caso de que no tenga sucursal de despacho indicada se pone la dirección de la sucursal
        if(conSucursalCliente){
          // Columns are found by header name because their position depends on sinVendedor: 10 and
          // 11 without the vendor columns, 13 and 14 with them.
          int colSucursal=lis.indiceColumna("Sucursal Cli.");
          int colDespacho=lis.indiceColumna("Despacho A");
          for(int i=0; i<lis.cantidadFilas(); i++){
            // SD is read before any change, so the checks below see the original dispatch value; a
            // value starting with a comma clears the branch column.
            String SD=""+lis.getValue(i, colDespacho);//sucursal despacho
            String DS=""+lis.getValue(i, colSucursal);//direccion sucursal
            if(SD.length()==0) lis.asignarValor(i, colDespacho, (Object)DS);
            if(SD.startsWith(",") )lis.asignarValor(i, colSucursal, (Object)"");
            if(DS.startsWith(",") )lis.asignarValor(i, colSucursal, (Object)"");
          }

          // Sort keys are receptor (4) and RUT (5) in either order, then the branch and/or
          // dispatch column, then the tipo key and número (2).
          if(tipoOrden==6)/*6 y 7 ordenan por sucursal cliente*/
            lis.ordenar("4,5,"+colSucursal+",e*tipo,2", true);
          else if(tipoOrden==7)
            lis.ordenar("5,4,"+colSucursal+",e*tipo,2", true);
          else if(tipoOrden==8)
            lis.ordenar("4,5,"+colDespacho+",e*tipo,2", true);
          else if(tipoOrden==9)
            lis.ordenar("5,4,"+colDespacho+",e*tipo,2", true);
          else if(tipoOrden==10){
            lis.ordenar("4,5,"+colSucursal+","+colDespacho+",e*tipo,2", true);
          }else if(tipoOrden==11)
            lis.ordenar("5,4,"+colSucursal+","+colDespacho+",e*tipo,2", true);
        }

        return lis;
    }
}
