/*
 * Builds one employee's observation log from DetalleHV joined to TipoDHV, with the employee's name
 * as a subtitle. Each optional filter is added both to the SQL criteria and as a displayed
 * parameter. A null range, or a typeId or character of -1, leaves that filter out. Rows are
 * ordered by date, the id column is hidden, and three headers name the remaining columns.
 */
package facturacion.servidor;

import reutil.Util;

public class EmployeeLogReport extends Object {
  

  public static reutil.DataTable createEmployeeLog(reutil.DbSession session, int employeeId, reutil.DateRange range, int typeId, int character) throws Exception {
    reutil.DataTable table = new reutil.DataTable("HOJA DE VIDA");
    
    table.addSubtitle(facturacion.servidor.EmpleadoDao.queryNombre(session, employeeId));
    
    // Every criterion starts with AND, so the string can be appended directly after the join
    // condition in the WHERE clause.
    String criteria = "";
    if (range != null) {
      criteria += "AND a.Fecha>='" + reutil.DateFormatter.toSqlDate(range.start) + "' ";
      criteria += "AND a.Fecha<='" + reutil.DateFormatter.toSqlDate(range.end) + "' ";      
      table.addParameter("Período", "" + range);
    }
    
    if (typeId != -1) {
      criteria += "AND a.idTipo=" + typeId + " ";
      table.addParameter("Tipo observación", facturacion.servidor.HvObservationTypeService.queryName(session, typeId));
    }
    
    if (character != -1) {
      criteria += "AND b.caracter=" + character + " ";
      // Any character value other than Util.POSITIVE or Util.NEGATIVE is labelled neutral, while
      // the SQL still filters on that exact value.
      if (character == Util.POSITIVE) table.addParameter("Carácter", "positivo");
      else if (character == Util.NEGATIVE) table.addParameter("Carácter", "negativo");
      else table.addParameter("Carácter", "neutral"); 
    }
    
    String query = "SELECT a.id, a.fecha, b.nombre, a.obs ";
    query += "FROM DetalleHV a, TipoDHV b ";
    query += "WHERE a.idTipo=b.id AND a.idEmpleado=" + employeeId + " ";
    query += criteria;
    query += "ORDER BY a.fecha";

    table.load(session, query);
    
    table.hideColumn(0, "id");
    table.replaceValue(1, "* no clasificado *", "");
    table.setHeaders(new String[]{"Fecha", "Tipo", "Observaciones"});
    return table;
  }
}
