/*
 * Lists, for one product, each classification, category and subcategory chain reached through both
 * its category and its subcategory assignments, and tags the first three loaded columns with id
 * names.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DbSession;

/**
 * Builds the item categories report (Categorias de Item) for display in the
 * application.
 */
public class ItemCategoriesReport
{
  public static DataTable buildItemCategoriesReport(DbSession dbSession,
      int sortCode, int prodId) throws Exception
  {
    DataTable ct;
    String sql;

    ct = new DataTable("Categorías de ítem");
    // A row needs the product in both ProdCat and ProdSubCat, and the subcategory must belong to
    // an assigned category, so a product with categories but no subcategories gives an empty
    // table.
    sql =
        "SELECT a.Id, b.Id, c.Id, a.Nombre, b.Nombre, c.Nombre " +
        "FROM Clasificacion a, Categoria b, SubCategoria c, " +
        "ProdCat d, ProdSubCat e " +
        "WHERE a.Id=b.IdClasificacion AND b.Id=c.IdCategoria " +
        "AND b.Id=d.IdCategoria AND c.Id=e.IdSubCategoria " +
        "AND d.IdProducto=" + prodId + " AND e.IdProducto=" + prodId + " ";

    // Only code 0 orders the rows; any other code leaves the database order.
    if (sortCode == 0) //nombre
    {
      sql += "ORDER BY a.Nombre ";
    }

    ct.load(dbSession, sql);

    ct.setColumnId(2, "idSubCategoria");
    ct.setColumnId(1, "idCategoria");
    ct.setColumnId(0, "idClasificacion");

    for (int i = 0; i < ct.getRowCount(); i++)
    {
      if ( ("" + ct.getValueAt(i, 2)).equals("* sin clasificar *"))
      {
        ct.setValue(i, 2, (Object) "");
      }
    }

    ct.setColumnTitles(new String[]
        {
        "Clasificación", "Categoría", "Sub-Categoría"});
    return ct;

  } // buildItemCategoriesReport();

} // ItemCategoriesReport{}
