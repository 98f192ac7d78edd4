/*
 * Lists the electronic dispatch-guide books from LibroG, optionally restricted to the last six
 * months or to one year, and rewrites each row's period, book type and status code as text. The
 * row with id 1 is always included and shown as "No asignado" with empty type and status.
 */
package facturacion.servidor;

import facturacion.ent.SalesBook;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbSession;

public class GuiaBookReport {
   public static DataTable buildGuiaReport(DbSession dbs, int userId, boolean lastSixMonths, int year) throws Exception {
      DataTable t = new DataTable("LIBROS DE GUÍA DE DESPACHO ELECTRÓNICAS");
      String cond = "";
      if(lastSixMonths) {
         t.addCriterion("períodos", "últ.6 meses");
         DateValue d = DateFormatter.addMonths(new DateValue(), -6);
         int yearMonth = 100*d.year+d.mes;
         cond = "WHERE (a.anomes>="+yearMonth+" OR id=1) ";
      } else if(year!=-1) {
         t.addCriterion("períodos", "año "+year);
         cond = "WHERE (a.anomes/100="+year+" OR id=1) ";
      }
      String sql1;
      sql1 = "SELECT a.id, a.anomes, a.tipoLibro, a.estado FROM LibroG a "+cond;
      t.load(
         dbs,
         sql1+
         "ORDER BY a.anomes "
      );
      // This query has no operation column, so once id is extracted tipoLibro sits at index 1 and
      // estado at index 2, one position lower than in the other book listings.
      t.copyColumnAs(3, "estado");
      t.copyColumnAs(1, "anomes");
      t.extractColumnAs(0, "id");
      
      // tras extraer "id", la columna 0 es anomes
      for(int n=0; n<t.getRowCount(); n++) {
         if(t.getNamedInt(n, "id")==1) {
            t.setValue(n, 0, "No asignado");
            t.setValue(n, 1, "");
            t.setValue(n, 2, "");
            continue;
         }
         int anomes = t.getInt(n, 0);
         t.setValue(n, 0, DateFormatter.MONTH_NAMES[anomes%100]+", "+anomes/100);
         // A tipoLibro of 0 reads "Mensual"; any other value reads "Rectifica".
         if(t.getInt(n, 1)==0)
            t.setValue(n, 1, "Mensual");
         else
            t.setValue(n, 1, "Rectifica");
         t.setValue(n, 2, SalesBook.statusName(t.getInt(n, 2)));
         
      }
      t.setColumnTitles(new String[]{"Período","Tipo","Estado"});
      return t;
   }
}
