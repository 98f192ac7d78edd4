/*
 * Lists purchase and sales books from LibroC and LibroV, optionally limited by period and to one
 * kind, and turns each row's period, book type and status codes into text. In each table the row
 * with id 1 always passes the period filter and is shown as "No asignado" with empty type and
 * status.
 */
package facturacion.servidor;

import facturacion.ent.SalesBook;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbSession;

public class CompraVentaBookReport {
   public static DataTable buildCompraVentaReport(DbSession dbs, int userId, boolean lastSixMonths, int year, boolean onlyPurchases, boolean onlySales) throws Exception {
      DataTable t = new DataTable("LIBROS DE COMPRA Y VENTA");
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
      // onlySales is tested first, so when both flags are set only sales books are listed; with
      // neither set, both tables are combined with UNION ALL.
      if(onlySales) {
         t.addCriterion("filtro", "sólo libros de venta");
         sql1 = "SELECT a.id, 'V', a.anomes, 'VENTA' AS A_COV, a.tipoLibro, a.estado, a.obs FROM LibroV a "+cond;
      } else if(onlyPurchases) {
         t.addCriterion("filtro", "sólo libros de compra");
         sql1 = "SELECT a.id, 'C', a.anomes, 'COMPRA' AS A_COV, a.tipoLibro, a.estado, a.obs FROM LibroC a "+cond;
      } else {
         sql1 = 
            "SELECT a.id, 'V', a.anomes, 'VENTA' AS A_COV, a.tipoLibro, a.estado, a.obs FROM LibroV a "+cond+
            "UNION ALL "+
            "SELECT a.id, 'C', a.anomes, 'COMPRA' AS A_COV, a.tipoLibro, a.estado, a.obs "+
            "FROM LibroC a "+cond;
      }
      // Ordering by anomes and then A_COV puts a COMPRA row before a VENTA row within the same
      // period.
      t.load(
         dbs,
         sql1+
         "ORDER BY anomes, A_COV "
      );

      t.copyColumnAs(5, "estado");
      t.copyColumnAs(2, "anomes");
      // tipo is extracted before id so index 1 still addresses it; the remaining columns are
      // anomes, operation, tipoLibro, estado and obs, which is why the loop rewrites indexes 2 and
      // 3.
      t.extractColumnAs(1, "tipo");
      t.extractColumnAs(0, "id");
      
      // tras extraer "id" y "tipo", la columna 0 es anomes
      for(int n=0; n<t.getRowCount(); n++) {
         if(t.getNamedInt(n, "id")==1) {
            t.setValue(n, 0, "No asignado");
            t.setValue(n, 2, "");
            t.setValue(n, 3, "");
            continue;
         }
         int anomes = t.getInt(n, 0);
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
