/*
 * Lists each client with its assigned price lists in a UNION ALL. One half joins clients to their
 * global list through IdListaPreciosBP, the other to their partial list through IdListaPreciosEsp,
 * and each row is tagged GLOBAL or PARTIAL in LetraTipo. The optional filters for list, client,
 * client type and default lists are collected once and appended to both halves, and each active
 * filter also adds a header. The two id columns are hidden before titling.
 */
package facturacion.servidor;

import facturacion.ent.PriceList;

import reutil.DataTable;
import reutil.DbSession;

public class ClientPriceListReport2 {

    static public DataTable buildReport(DbSession session, int orden, int idListaPrecio, int idCliente, int idTipo, boolean porDefecto) throws Exception {
               
        DataTable tabla = new DataTable("LISTADO DE ASIGNACIONES CLIENTE - LISTA DE PRECIOS");                
        
        String sql = "";
        // AND gathers the optional clauses, each ending in a space. The same text is appended to
        // both halves of the union, so global and partial rows are filtered alike.
        String AND = "";
        
        // -1 disables this filter, as it does for the client and type filters below.
        if(idListaPrecio != -1){
            AND += "AND c.Id=" + idListaPrecio + " ";
            tabla.addHeader("Lista Precios", PriceListService.loadPriceListName(session, idListaPrecio));
        }
        
        if(idCliente != -1){
            AND += "AND a.Id=" + idCliente + " ";
            tabla.addHeader("Cliente", ClienteServicio.consultarNombre(session, idCliente));
        }
        
        if(idTipo != -1){
            AND += "AND a.idTipo=" + idTipo + " ";
            tabla.addHeader("Tipo Cliente", CustomerTypeService.queryName(session, idTipo));
        }
        
        // With porDefecto false, only lists whose PorDefecto is 0 are kept, in both halves.
        if(!porDefecto){
            AND += "AND c.PorDefecto=0 ";
            tabla.addHeader("Filtro", "No se incluye lista por defecto.");
        }
        
        String base = "SELECT a.Id, c.Id, b.nombre AS B_NOMBRE, a.Nombre AS A_NOMBRE, ";
        
        base += "a.Rut AS A_RUT, c.Nombre AS C_NOMBRE, 'GLOBAL' AS LetraTipo " +                         
                    "FROM Cliente a, TipoCliente b, ListaPrecios c " +
                    "WHERE a.idTipo=b.id " +
                    "AND a.IdListaPreciosBP=c.Id " + //GLOBAL
                    "AND c.Tipo=" + PriceList.GLOBAL + " " +
                    AND +
                    "UNION ALL " +
                    "SELECT a.Id, c.Id, b.nombre AS B_NOMBRE, a.Nombre AS A_NOMBRE, " + 
                    "a.Rut AS A_RUT, c.Nombre AS C_NOMBRE, 'PARCIAL' AS LetraTipo " +                            
                    "FROM Cliente a, TipoCliente b, ListaPrecios c " +
                    "WHERE a.idTipo=b.id " +                    
                    "AND a.IdListaPreciosEsp=c.Id " +
                    "AND c.Tipo=" + PriceList.PARTIAL + " " +
                    AND;
        
        // ORDER BY comes after the whole union, so it sorts the combined rows by their aliases.
        // Sorting by LetraTipo puts GLOBAL before PARTIAL for the same client. Any orden outside 0
        // to 3 falls to the last branch: list name, then RUT.
        if(orden == 0)
            sql = base + "ORDER BY A_Nombre, LetraTipo ";
        else if(orden == 1)
            sql = base + "ORDER BY A_RUT, LetraTipo ";
        else if (orden == 2)
            sql = base + "ORDER BY B_NOMBRE, A_Nombre, LetraTipo ";
        else if (orden == 3)//lista Precios, cliente            
            sql = base + "ORDER BY C_NOMBRE, A_NOMBRE ";
        else // Lista Precios ( nombre ),  rut
            sql = base + "ORDER BY C_NOMBRE, A_RUT ";
        
        tabla.load(session, sql);
        
        tabla.hideColumnAt(1, "IdListaPrecios");
        tabla.hideColumnAt(0, "IdCliente");
                
        // These five titles cover the columns left after both ids are hidden.
        tabla.setTitles(new String[]{"Tipo Cliente", "Cliente", "RUT", "Lista de Precios", "Tipo Lista"});
        
        return tabla;        
    
    }
}
