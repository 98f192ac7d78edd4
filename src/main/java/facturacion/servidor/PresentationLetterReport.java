package facturacion.servidor;

import facturacion.ent.RutCheck;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class PresentationLetterReport {
    /**
     * An id of -1 or a null range skips that filter. Filters use alias a only, because both UNION
     * branches receive them.
     */
    public static DataTable buildPresentationLetterReport(DbSession session, 
                int sort, int customerId, DateRange issueRange, int sellerId) 
        throws Exception 
    {
        DataTable dt = new DataTable("LISTADO DE CARTAS DE PRESENTACIÓN");
        
        
        String filtros = "";

        // Filtro de Cliente
        if(customerId != -1) {
            filtros += "AND a.IdCliente="+customerId+" ";
            dt.addParameter("Cliente", ClienteServicio.consultarNombre(session,customerId));
        }

        // Filtro de Vendedor
        if(sellerId !=-1) {
            filtros += "AND a.IdVendedor="+sellerId+" ";
            dt.addParameter("Vendedor", 
                EmpleadoDao.queryNombre(session, sellerId));
        }

        // Filtro de Período de Emisión
        if(issueRange != null) {
            filtros += "AND a.FechaEmision>='"
              + DateFormatter.toSqlDate(issueRange.start)+"' ";
            filtros += "AND a.FechaEmision<='"
              + DateFormatter.toSqlDate(issueRange.end)+"' ";
            dt.addParameter("Período", "" + issueRange);
        }

        // The first branch joins Empleado and skips voided letters, so a letter appears there only
        // if it is not voided and its IdVendedor matches an employee. The letter count added below includes the voided rows from the
        // second branch.
        String sql = "SELECT a.FechaEmision, a.Numero AS A_NUMERO, "+
                     "b.Nombre AS B_NOMBRE, b.Rut, c.Nombre, "+
                      "a.Anulada "+
                      "FROM CartaP a, Cliente b, Empleado c "+
                      "WHERE a.IdCliente=b.Id AND a.IdVendedor=c.id AND a.Anulada<>1 "+filtros+
                  "UNION ALL "+
                      "SELECT a.FechaEmision, a.Numero AS A_NUMERO, "+
                      "'**  N U L A  **' AS B_NOMBRE, '', '', 1 "+
                      "FROM CartaP a WHERE a.Anulada=1 "+filtros;

        // Orden
        if(sort == 0) {
          sql += "ORDER BY A_NUMERO ";
        } else if(sort == 1) {
          sql += "ORDER BY B_NOMBRE, A_NUMERO ";
        }
        
        // Leer documentos del resultado de la consulta
        dt.load(session, sql);

        // Cambiar campo con RUT:
        // - Si la carta no está anulada y no tiene un RUT válido, cambiar por "NO INDICADO"

        int i;
        for(i=0; i<dt.rowCount(); ++i) {
          // Column 5 is Anulada, and voided rows keep their empty RUT. The value is turned into a
          // string before checking, so a null RUT is checked as the text "null".
          if(((Integer)dt.getValue(i, 5)).intValue()==0) {
              if(!RutCheck.isValid(dt.getValue(i, 3)+""))
                dt.setValue(i, 3, "NO INDICADO");
          }
        }
    
        // Agregar el total de cartas
        dt.addTotal("Cantidad de Cartas", dt.rowCount());
        
        // ocultar datos de campos adicionales en el reporte final
        dt.removeColumn(5);
        
        // reemplazar nombres de campos por texto más amigable
        dt.setColumnTitles(new String[] {"Fecha", "Número",
                "Cliente", "RUT", "Vendedor"});

        return dt;
    }
}
