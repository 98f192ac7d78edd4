/*
 * Lists dispatch sectors with their assigned communes and each commune's city and region. The list
 * can be narrowed by sector id, by commune id, and by partial sector or commune names. Each active
 * filter appends a WHERE clause and a header before the query loads. Afterwards the two id columns
 * are hidden and the remaining four are titled.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DbSession;
import reutil.Util;

public class DispatchSectorReport {
    
    static public DataTable buildReport(DbSession session, int orden, int idSectorDespacho, int idComuna,
            String nombreSectorDespacho, String nombreComuna)
            throws Exception {
     
        // Blank names become null, so the matching LIKE filters below are skipped.
        nombreSectorDespacho = Util.blankToNull(nombreSectorDespacho);
        nombreComuna = Util.blankToNull(nombreComuna);
                       
        DataTable tabla = new DataTable("LISTADO DE ASIGNACIONES SECTOR DESPACHO - COMUNAS");
                        
        String sql = "SELECT a.id, b.id, a.nombre, b.nombre, c.nombre, d.nombre FROM SectorDespacho a, Comuna" +
                " b, Ciudad c, Region d " +
                "WHERE a.id=b.idSectorDespacho " +
                "AND b.idCiudad=c.id AND c.idRegion=d.id ";
        
        if(idSectorDespacho != -1){
            sql += "AND a.id=" + idSectorDespacho + " ";
            tabla.addHeader("Sector Despacho", SectorDespachoService.querySectorNombre(session, idSectorDespacho));
        }
        if(idComuna != -1){
            sql += "AND b.id=" + idComuna + " ";
            tabla.addHeader("Comuna", ComunaService.queryNombreComuna(session, idComuna));
        }
        if(nombreSectorDespacho != null){
             // quoteLiteral doubles single quotes so the text stays inside the SQL literal, e.g.
             // a'b becomes a''b. The surrounding % signs make this a contains-match.
             sql += "AND a.nombre LIKE '%" + quoteLiteral(nombreSectorDespacho) + "%' ";
             tabla.addHeader("Filtro nombre sector", nombreSectorDespacho);
        }
        if(nombreComuna != null){
             sql += "AND b.nombre LIKE '%" + quoteLiteral(nombreComuna) + "%' ";
             tabla.addHeader("Filtro nombre comuna", nombreComuna);
        }
        // Only 0 and 1 add a sort; any other value leaves the rows unsorted.
        if(orden == 0)
            sql += "ORDER BY b.nombre";
        else if(orden == 1)
            sql += "ORDER BY a.nombre, b.nombre";
        
        tabla.load(session, sql);
                
        // Index 1 is hidden before index 0, leaving the four named columns that the titles below
        // describe.
        tabla.hideColumnAt(1, "idComuna");
        tabla.hideColumnAt(0, "idSectorDespacho");
                
        tabla.setTitles(new String[]{"Sector Despacho", "Comuna", "Ciudad", "Región"});
        
        return tabla;
        
    }
    
    /**
     * Only single quotes are doubled; % and _ in the value are left as they are and still act as
     * LIKE wildcards.
     */
    private static String quoteLiteral(String valor) {
        return valor.replace("'", "''");
    }
       
}
