/*
 * Builds the equipment-intake report as a DataTable from a three-branch UNION ALL: active intakes
 * linked to a client branch, active intakes without one, and annulled intakes shown with a
 * placeholder client. Filters are built as AND clauses with matching report parameters. Only the
 * period and state filters are copied into qq for the annulled branch, which reads just the intake
 * table. After loading, document type and number pairs are merged into readable text, helper
 * columns are dropped and headers set.
 */
package facturacion.servidor;

import facturacion.ent.Model;
import facturacion.ent.TipoDocumento;
import reutil.Fechas;
import reutil.Periodo;
import reutil.DataTable;
import reutil.DbSession;

public class ListadoIngresosEquipos{

    /**
     * Id and document-number arguments use -1 for no filter, and a null or empty nSerie skips the
     * serial filter; tipoOrden 0–2 pick the SQL order and other values add none.
     */
    public static DataTable buildIngresosEquipos( DbSession sesion,
                               int tipoOrden, 
                               int idCliente,
                               int idSucursalCliente,
                               Periodo periodoFacturacion,
                               int idEstado,
                               String nSerie,
                               int idMarca,
                               int idModelo,
                               int nDocRecepcion,
                               int nDocEntrega,
                               int idTecnico)throws Exception{
        DataTable lis=new DataTable("LISTADO DE INGRESOS DE EQUIPOS");
        String qq="", q1="";

        if(periodoFacturacion!=null){
            q1+="AND a.FechaRecibo>='"+Fechas.formatoSql(periodoFacturacion.range().start)+"' ";
            q1+="AND a.FechaRecibo<='"+Fechas.formatoSql(periodoFacturacion.range().end)+"' ";
            lis.agregarParametro("Período",""+periodoFacturacion);
        }
        if(idEstado!=-1){
            q1+="AND a.idEstado="+idEstado+" ";
            lis.agregarParametro("Estado",EstadoEquipoRepository.consultarNombreEstado(sesion, idEstado));
        }
        // los filtros hasta aquí se aplican también a los ingresos anulados
        qq=q1;
        // Clauses from here on stay out of qq, and the serial, brand and model ones use table f,
        // which the annulled branch does not select from; annulled intakes therefore appear
        // whatever client or equipment filters are set.
        if(idCliente!=-1){
            q1+="AND a.idCliente="+idCliente+" ";
            lis.agregarParametro("Cliente",ClienteServicio.consultarNombre(sesion,idCliente));
        }
        if(idSucursalCliente!=-1){
            q1+="AND a.idSucursalCliente="+idSucursalCliente+" ";
            lis.agregarParametro("Sucursal Cliente",ClienteServicio.consultarNombreSucursal(sesion, idSucursalCliente));
        }

        if(nDocRecepcion!=-1){
            q1+="AND a.nDocRecepcion="+nDocRecepcion+" ";
            lis.agregarParametro("N°Doc.Recepción",""+nDocRecepcion);
        }
        if(nDocEntrega!=-1){
            q1+="AND a.nDocEntrega="+nDocEntrega+" ";
            lis.agregarParametro("N°Doc.Entrega",""+nDocEntrega);
        }
        
        // Prefix match on the serial with single quotes doubled, so AB'1 becomes AB''1 inside the
        // literal.
        if(nSerie!=null&&nSerie.length()!=0){
            q1+="AND f.nSerie LIKE '"+nSerie.replace("'", "''")+"%' ";
            lis.agregarParametro("Filtro número de serie",nSerie);
        }

        if(idMarca!=-1){
            q1+="AND f.idMarca="+idMarca+" ";
            lis.agregarParametro("Marca",BrandService.queryName(sesion, idMarca));
        }

        if(idModelo!=-1){
            q1+="AND f.idModelo="+idModelo+" ";
            // When only the model is given, its brand is also listed as a parameter.
            Model m=ModelService.findModel(sesion, idModelo);
            if(idMarca==-1)
                lis.agregarParametro("Marca",BrandService.queryName(sesion, m.brandId));
            lis.agregarParametro("Modelo",ModelService.queryModelName(sesion, idModelo));
        }
        
        if(idTecnico!=-1){
          q1+="AND a.idTecnico="+idTecnico+" ";
          lis.agregarParametro("Técnico",EmpleadoDao.queryNombre(sesion,idTecnico));
        }
        
        // All three branches return 13 columns: número, reception date, client, brand, model,
        // serial, state, annulled flag, reception document type and number, delivery document type
        // and number, and client branch name; a filter on idSucursalCliente leaves the second
        // branch empty because that branch requires a null branch.
        String q=
             "SELECT a.Numero AS A_NUMERO, a.FechaRecepcion AS A_FECHARECEPCION, b.Nombre AS B_NOMBRE, c.nombre, d.nombre, f.nSerie, e.nombre, 0, a.tipoDocRecepcion, a.nDocRecepcion, a.tipoDocEntrega, a.nDocEntrega, g.nombre "+
             "FROM IngresoEquipoC a, Cliente b, EquipoC f, Marca c, Modelo d, EstadoEquipoC e, SucursalCliente g "+
             "WHERE a.IdCliente=b.id AND a.idEquipoC=f.id AND f.idMarca=c.id AND f.idModelo=d.id AND a.idEstado=e.id AND a.idSucursalCliente=g.id AND (a.anulado IS NULL OR a.anulado<>1) "+q1+
             "UNION ALL "+
             "SELECT a.Numero AS A_NUMERO, a.FechaRecepcion AS A_FECHARECEPCION, b.Nombre AS B_NOMBRE, c.nombre, d.nombre, f.nSerie, e.nombre, 0, a.tipoDocRecepcion, a.nDocRecepcion, a.tipoDocEntrega, a.nDocEntrega, '' "+
             "FROM IngresoEquipoC a, Cliente b, EquipoC f, Marca c, Modelo d, EstadoEquipoC e "+
             "WHERE a.IdCliente=b.id AND a.idEquipoC=f.id AND f.idMarca=c.id AND f.idModelo=d.id AND a.idEstado=e.id AND a.idSucursalCliente IS NULL AND (a.anulado IS NULL OR a.anulado<>1) "+q1+
             "UNION ALL "+
             "SELECT a.Numero AS A_NUMERO, a.FechaRecepcion AS A_FECHARECEPCION, '***  N U L O  ***' AS B_NOMBRE, '', '', '', '', 1, 0, 0, 0, 0, '' "+
             "FROM IngresoEquipoC a "+
             "WHERE a.anulado=1 "+qq;

        if(tipoOrden==0)
          q+="ORDER BY A_NUMERO ";
        else if(tipoOrden==1)
          q+="ORDER BY A_FECHARECEPCION, A_NUMERO ";
        else if(tipoOrden==2)
          q+="ORDER BY B_NOMBRE, A_NUMERO ";

        lis.load(sesion,q);

        // Each document pair collapses into its type column as the type abbreviation followed by
        // the number, e.g. the abbreviation and 1520, or an empty string when the number is 0.
        for(int i=0; i<lis.cantidadFilas(); i++){
            int td=(Integer)lis.getValue(i,8);
            int rd=(Integer)lis.getValue(i,9);
            if(rd!=0){
              lis.asignarValor(i, 8, (Object)(TipoDocumento.abreviatura(td)+" "+rd));
            }else
              lis.asignarValor(i, 8, (Object)"");
            
            td=(Integer)lis.getValue(i,10);
            rd=(Integer)lis.getValue(i,11);
            if(rd!=0)
              lis.asignarValor(i, 10, (Object)(TipoDocumento.abreviatura(td)+" "+rd));
            else
              lis.asignarValor(i, 10, (Object)"");
        }

        // Removed from the highest index down; afterwards 8 and 9 hold the reception and delivery
        // texts and 10 the branch name, so the replacements below use those positions before the
        // flag at 7 is removed last.
        lis.eliminarColumna(11);
        lis.eliminarColumna(9);
        lis.reemplazarValor(8, "0", "");
        lis.reemplazarValor(9, "0", "");
        lis.reemplazarValor(3, "* no indicada *", "");
        lis.reemplazarValor(4, "* no indicado *", "");
        lis.eliminarColumna(7);

        // The ten headers match the columns left once the flag at 7 is gone.
        lis.asignarEncabezados(new String[]{"Número","F.Recepción","Cliente", "Marca","Modelo","N° Serie","Estado", "D.Recepción", "D.Entrega", "Sucursal cliente"});

        return lis;
    }


}
