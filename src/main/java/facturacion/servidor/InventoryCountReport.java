/*
 * Lists inventory counts with their adjustment vouchers, with optional filters for product
 * category, subcategory, date, warehouse and product, all tested against the count (alias b). One
 * shared WHERE fragment goes into three UNION ALL branches. Counts with a single warehouse and
 * those without one (labelled "- VARIAS -") each give one row per adjustment voucher that refers
 * to them. Voided counts give a row with voucher number 0. The requested order is applied, and
 * then the zero voucher numbers are blanked.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class InventoryCountReport {

  public static DataTable buildInventoryReport(DbSession conn, int orden, int idBodega, DateRange fecha, int idCategoria, int idSubCategoria, int idProducto)
    throws Exception
  {
    String header = "TOMAS DE INVENTARIO";
    DataTable tb = new DataTable(header);

    String sqlWhere = "";
    if (idCategoria != -1) {
      // Keeps counts with at least one detail line whose product belongs to the category.
      sqlWhere = sqlWhere + "AND b.numero IN (SELECT a.nDoc FROM DetalleTI a, ProdCat b WHERE a.IdProducto=b.IdProducto AND b.IdCategoria=" + idCategoria + ") ";

      tb.addParam("Categoría de Productos", CategoryStore.queryCategoryName(conn, idCategoria) );
    }
    if (idSubCategoria != -1) {
      sqlWhere = sqlWhere + "AND b.numero IN (SELECT a.nDoc FROM DetalleTI a, ProdSubCat b WHERE a.IdProducto=b.IdProducto AND b.IdSubCategoria=" + idSubCategoria + ") ";

      tb.addParam("Categoría de Productos", SubCategoryService.buildFullName(conn, idSubCategoria));
    }

    if (fecha != null) {
      sqlWhere = sqlWhere + "AND b.Fecha>='" + DateFormatter.toSql(fecha.start) + "' ";

      sqlWhere = sqlWhere + "AND b.Fecha<='" + DateFormatter.toSql(fecha.end) + "' ";

      tb.addParam("Período", fecha+"");
    }
    if (idBodega != -1) {
      // Matches the single warehouse or any detail line in it.
      sqlWhere = sqlWhere + "AND (b.idBodegaUnica=" + idBodega + " OR b.numero IN (SELECT a.nDoc FROM DetalleTI a WHERE a.IdBodega=" + idBodega + ")) ";

      tb.addParam("Bodega", BodegaService.cargarNombre(conn, idBodega));
    }

    if (idProducto != -1) {
      sqlWhere = sqlWhere + "AND b.numero IN (SELECT a.nDoc FROM DetalleTI a WHERE a.IdProducto=" + idProducto + ") ";

      tb.addParam("Producto", ProductoDao.queryDescripcion(conn, idProducto));
    }

    // Five columns: count number, voucher number, date, warehouse and title. For voided counts the
    // title column carries the void marker.
    String sql = "SELECT b.numero AS B_NUMERO, a.numero, b.Fecha AS B_FECHA, c.Nombre, b.Titulo FROM ValeAjuste a, TomaInventario b, Bodega c WHERE a.nTomaInventario=b.numero AND b.IdBodegaUnica=c.Id " + sqlWhere +

    "UNION ALL " +
      "SELECT b.numero AS B_NUMERO, a.numero, b.Fecha AS B_FECHA, '- VARIAS -', b.Titulo " +
      "FROM ValeAjuste a, TomaInventario b " +
      "WHERE a.nTomaInventario=b.numero AND b.idBodegaUnica IS NULL " + 

      sqlWhere +
      "UNION ALL " +
      "SELECT b.numero AS B_NUMERO, 0, b.Fecha AS B_FECHA, '', '***  N U L A  ***' " +
      "FROM TomaInventario b " +
      "WHERE b.anulada=1 " + 
      sqlWhere;
    // An orden of 0 sorts by date then number, 1 sorts by number, and any other value adds no
    // ORDER BY.
    if (orden == 0)
      sql = sql + "ORDER BY B_FECHA, B_NUMERO ";
    else if (orden == 1)
      sql = sql + "ORDER BY B_NUMERO";

    tb.load(conn, sql);

    // voided counts have no adjustment voucher: show blank instead of 0
    tb.replaceInColumn(1, "0", "");
    // The names follow the five query columns.
    String[] cols = { "Número", "Vale Ajuste", 

      "Fecha", "Bodega", "Título" };

    tb.setColumnNames(cols);

    return tb;
  }
}
