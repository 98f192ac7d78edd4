/*
 * Builds a stock report for one classification, with a row per category and subcategory and a
 * total row before each category. One query sums stock per category/subcategory pair and a second
 * reads the full list of pairs. The two results are matched in memory by id pair. Total rows are
 * then inserted by scanning runs of equal category ids, so the pair list must come out grouped by
 * category. Each id filter is both recorded on the table and appended to the stock query, and -1
 * for an id means no restriction.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.util.Vector;

public class StockByCategoryReport {

    /**
     * With stockCero false, every row whose stock is zero is dropped, category totals included;
     * orden 0 sorts by names and any other value sorts by ids.
     */
    public static reutil.DataTable buildStockByCategoryReport(reutil.DbSession session, int orden,
                                                int idClasificacion, int idCategoria,
                                                int idSubCategoria, int idBodega,
                                                boolean stockCero) throws Exception {

        reutil.DataTable dt = new reutil.DataTable("STOCK POR CATEGORÍA");
        dt.addFilter("Clasificación", ClasificacionDao.queryName(session, idClasificacion));
        if (idCategoria != -1) {
            dt.addFilter("Categoría de Productos", CategoryStore.queryCategoryName(session, idCategoria));
        }
        if (idSubCategoria != -1) {
            dt.addFilter("Categoría de Productos", SubCategoryService.buildFullName(session, idSubCategoria));
        }
        if (idBodega != -1) {
            dt.addFilter("Bodega", BodegaService.cargarNombre(session, idBodega));
        }
        if (!stockCero) {
            dt.addFilter("Filtro", "Con stock > 0");
        }

        reutil.DataTable stk = new reutil.DataTable();
        // Sums ProdBod stock per category/subcategory pair; a product linked to several
        // subcategories adds to each of them, and pairs with no stock rows are simply absent from
        // this result.
        String qryStock = "SELECT a.Id, b.Id, SUM(d.Stock) "
                +"FROM Categoria a, SubCategoria b, ProdSubCat c, ProdBod d "
                +"WHERE a.Id=b.IdCategoria AND b.Id=c.IdSubCategoria "
                +"AND c.IdProducto=d.IdProducto AND a.IdClasificacion="
                +idClasificacion+" ";

        if (idCategoria != -1) {
            qryStock += "AND d.IdProducto IN (SELECT IdProducto FROM ProdCat WHERE IdCategoria=" + idCategoria + ") ";
        }
        if (idSubCategoria != -1) {
            qryStock += "AND d.IdProducto IN (SELECT IdProducto FROM ProdSubCat WHERE IdSubCategoria=" + idSubCategoria + ") ";
        }
        if (idBodega != -1) {
            qryStock += "AND d.IdBodega=" + idBodega + " ";
        }

        qryStock += "GROUP BY a.Id, b.Id ";
        stk.load(reutil.DbHelper.getConnection(session), qryStock);

        // Lists all category/subcategory pairs, with 0 as the stock column to fill. The total pass
        // below groups adjacent rows by category: orden 0 sorts them by name, any other by id.
        String qryCat = "SELECT a.Id, b.Id, a.Nombre, b.Nombre, 0 "
                +"FROM Categoria a, SubCategoria b "
                +"WHERE a.Id=b.IdCategoria AND a.IdClasificacion="+idClasificacion;
        if (orden == 0) {
            qryCat += " ORDER BY a.Nombre, b.Nombre ";
        } else {
            qryCat += " ORDER BY a.Id, b.Id ";
        }

        dt.load(reutil.DbHelper.getConnection(session), qryCat);

        // Copies each pair's summed stock into column 4 by linear search of the stock rows; a pair
        // missing from the stock result keeps zero.
        for (int i = 0; i < dt.rowCount(); i++) {
            int idc = ((Integer) dt.getValueAt(i, 0)).intValue();
            int ids = ((Integer) dt.getValueAt(i, 1)).intValue();
            BigDecimal sto = BigDecimal.ZERO;
            for (int j = 0; j < stk.rowCount(); j++) {
                int idcc = ((Integer) stk.getValueAt(j, 0)).intValue();
                int idds = ((Integer) stk.getValueAt(j, 1)).intValue();
                if (idc == idcc && ids == idds) {
                    sto = stk.getDecimal(j, 2);
                    break;
                }
            }
            dt.setValueAt(i, 4, sto);
        }

        // insertar una fila con el total de cada categoría antes de sus subcategorías
        for (int i = 0; i < dt.rowCount(); i++) {
            int idc = ((Integer) dt.getValueAt(i, 0)).intValue();
            BigDecimal st = BigDecimal.ZERO;
            // j stops on the first row of the next category or at rowCount; for rows A1, A2, B1
            // and i = 0 it stops at 2 with st = A1 + A2.
            int j = i;
            for (; j < dt.rowCount(); j++) {
                int idcc = ((Integer) dt.getValueAt(j, 0)).intValue();
                if (idc == idcc) {
                    st = st.add(dt.getDecimal(j, 4));
                } else {
                    break;
                }
            }

            Vector r = new Vector();
            r.add(Integer.valueOf(idc));
            r.add(Integer.valueOf(0));
            r.add(dt.getValueAt(i, 2));
            r.add("");
            r.add(st);

            // Inserting at i shifts the category's own rows down one, so they now sit at i+1
            // through j and the next category starts at j+1.
            dt.insertRow(r, i);

            // When the first subcategory is the unclassified placeholder, it is removed if the
            // category is itself unclassified, if its stock is zero, or if it is the category's
            // only subcategory and its stock text equals the total; after the removal the next
            // category starts back at j, hence i = j - 1 before the increment.
            if (dt.getValueAt(i + 1, 3).equals("* sin clasificar *")) {
                if (dt.getValueAt(i + 1, 2).equals("* sin clasificar *") ||
                    dt.getDecimal(i + 1, 4).compareTo(BigDecimal.ZERO)==0 ||
                    (("" + dt.getValueAt(i, 4)).equals("" + dt.getValueAt(i + 1, 4)) &&
                     (i + 2 >= dt.rowCount() ||
                      ((Integer) dt.getValueAt(i + 2, 0)).intValue() != idc))) {
                    dt.removeRow(i + 1);
                    i = j - 1;
                    continue;
                }
            }
            // With the loop increment this lands on j + 1, the next category's first row; in the
            // A1, A2, B1 example the next pass starts at B1, now on row 3.
            i = j;
        }

        if (!stockCero) {
            // Decrementing after a removal re-reads the row that slid into position i.
            for (int i = 0; i < dt.rowCount(); i++) {
                if (dt.getDecimal(i, 4).compareTo(BigDecimal.ZERO) == 0) {
                    dt.removeRow(i);
                    i--;
                }
            }
        }

        // Both calls use index 0 because the first move brings the subcategory id into column 0;
        // afterwards the visible columns are the two names, with stock at index 2.
        dt.moveToHiddenColumn(0, "IdCategoria");
        dt.moveToHiddenColumn(0, "IdSubCategoria");
        dt.setHeaders(new String[] {"Categoría", "Sub-Categoría", "Stock"});
        dt.setColumnFormat(2, reutil.DataTable.QUANTITY_FORMAT);
        dt.setNumericColumns(new int[] {2});

        return dt;
    }
}
