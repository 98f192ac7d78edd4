/*
 * Builds the listing of boleta books from LibroBol, optionally limited to the last six months or
 * to one year, then rewrites each row's period, book type and status codes as readable text. The
 * row with id 1 always passes the period filter and is shown as "No asignado" with empty type and
 * status.
 */
package facturacion.servidor;

import facturacion.ent.SalesBook;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbSession;

public class BoletasBookReport {
   public static DataTable buildBoletasReport(DbSession dbs, int userId, boolean lastSixMonths, int year) throws Exception {
      DataTable t = new DataTable("LIBROS DE BOLETAS");
      String cond = "";
      if(lastSixMonths) {
         t.addCriterion("períodos", "últ.6 meses");
         DateValue d = DateFormatter.addMonths(new DateValue(), -6);
         // anomes is stored as year times 100 plus month, so this bound compares directly against
         // it.
         int yearMonth = 100*d.year+d.mes;
         cond = "WHERE (a.anomes>="+yearMonth+" OR id=1) ";
      } else if(year!=-1) {
         t.addCriterion("períodos", "año "+year);
         cond = "WHERE (a.anomes/100="+year+" OR id=1) ";
      }
      String sql1 = "SELECT a.id, a.anomes, 'BOLETAS' AS A_COV, a.tipoLibro, a.estado, a.obs FROM LibroBol a "+cond;
      t.load(
         dbs,
         sql1+
         "ORDER BY a.anomes "
      );
      // The named copies keep the numeric estado and anomes reachable after the visible columns
      // are overwritten with text; once id is extracted, tipoLibro sits at index 2 and estado at
      // index 3, the indexes the loop rewrites.
      t.copyColumnAs(4, "estado");
      t.copyColumnAs(1, "anomes");
      t.extractColumnAs(0, "id");
      
      // tras extraer "id", la columna 0 es anomes
      for(int n=0; n<t.getRowCount(); n++) {
         if(t.getNamedInt(n, "id")==1) {
            t.setValue(n, 0, "No asignado");
            t.setValue(n, 2, "");
            t.setValue(n, 3, "");
            continue;
         }
         int anomes = t.getInt(n, 0);
         // anomes%100 selects the month name and anomes/100 gives the year, so each period prints
         // as month name, comma, year.
         t.setValue(n, 0, DateFormatter.MONTH_NAMES[anomes%100]+", "+anomes/100);
         if(t.getInt(n, 2)==0)
            t.setValue(n, 2, "Mensual");
         else
            t.setValue(n, 2, "Rectifica");
         t.setValue(n, 3, SalesBook.statusName(t.getInt(n, 3)));
         
      }
      t.setColumnTitles(new String[]{"Período","Operación","Tipo","Estado","Obs"});
      return t;
   }
}
