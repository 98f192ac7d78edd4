/*
 * Builds the warehouse-keeper listing by joining each employee to its commune and its keeper
 * record, optionally limited to one warehouse and sorted by a chosen key. The SQL is assembled as
 * text, loaded into a DataTable, and the id column is then hidden before the titles are set.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DbSession;

public class BodegueroReport {

    static public DataTable buildReport(DbSession session, int orden, int idBodega) throws Exception{
                
        String sql = "";
                
        DataTable tabla = new DataTable("LISTADO DE BODEGUEROS");
        
        sql = "SELECT a.id, c.Codigo, a.Rut, a.Nombre, b.Nombre, a.Fono1, a.Email " +
                "FROM Empleado a, Comuna b, Bodeguero c " +
                "WHERE a.IdComuna=b.Id " +
                "AND a.id=c.IdEmpleado ";
        
        // -1 means all warehouses. Otherwise the clause filters the rows and a header names the
        // warehouse.
        if(idBodega != -1){
            sql += "AND c.IdBodega=" + idBodega + " ";
            tabla.addHeader("de Bodega", "" + BodegaService.cargarNombre(session, idBodega));
        }
        
        // Only 0, 1 and 2 add a sort, so any other value leaves the query without ORDER BY.
        if(orden == 0)
            sql += "ORDER BY a.Nombre";
        else if(orden == 1)
            sql += "ORDER BY a.Rut";
        else if (orden == 2)
            sql += "ORDER BY c.Codigo";
                            
        tabla.load(session, sql);
        
        tabla.hideColumnAt(0, "idBodeguero");
        tabla.addHeader("Total de Bodegueros", tabla.getRowCount());
                
        // The SELECT has seven columns; these six titles cover the ones left after the id at index
        // 0 is hidden.
        tabla.setTitles(new String[]{"Código", "RUT", "Nombre", "Comuna", "Fono", "Email"});
                
        return tabla;
    }
}
