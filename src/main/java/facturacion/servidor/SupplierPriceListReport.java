/*
 * Builds a supplier purchase price report for one supplier and one classification. Each product
 * linked to the supplier shows its own cost (headed 'Costo promedio') next to the supplier's cost,
 * discount, code and note. Filters are gathered as 'AND ...' fragments and reused in an optional
 * second SELECT. That SELECT adds the classification's products not linked to the supplier, with
 * empty supplier fields. The union is sorted, loaded, and given hidden id and type columns,
 * headers and numeric columns.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DbSession;
import reutil.Util;

public class SupplierPriceListReport {

    /**
     * idCategoria and idSubCategoria use -1 for no filter. orden 0 to 3 picks the sort, and any
     * other value leaves the rows unsorted.
     */
    public static DataTable buildSupplierPriceList(DbSession session, int orden, int idProveedor, int idClasif, int idCategoria,
            int idSubCategoria, String filtro, boolean incluirProductosNoConProveedor, boolean incluirInactivos) throws Exception {

        // An empty filter is treated like null, so it adds neither a condition nor a parameter.
        if (filtro != null && filtro.length() == 0) {
            filtro = null;
        }

        DataTable dt = new DataTable("LISTA PRECIOS DE COMPRA AL PROVEEDOR");
        dt.setSubtitle(ProveedorDao.queryNombre(session, idProveedor));

        String fila;
        String sql = "";  // filtros, se agregan al final de cada consulta
        String sql2 = ""; // se incluye al final

        // -----------------------------
        // filtro de ID de categoría
        // -----------------------------
        if (idCategoria != -1) {
            // Uses IN subqueries on ProdCat and ProdSubCat rather than the joined tables, so the
            // same fragment works in both SELECTs.
            fila = "AND a.Id IN (SELECT IdProducto FROM ProdCat WHERE IdCategoria=" + idCategoria + ") ";
            sql += fila;
            dt.addParameter("Categoría", CategoryStore.queryCategoryName(session, idCategoria));
        }

        // --------------------------------------
        // filtro de ID de sub-categoría
        // --------------------------------------
        if (idSubCategoria != -1) {
            fila = "AND a.Id IN (SELECT IdProducto FROM ProdSubCat WHERE IdSubCategoria=" + idSubCategoria + ") ";
            sql += fila;
            dt.addParameter("SubCategoría", SubCategoryService.buildFullName(session, idSubCategoria));
        }

        // ------------------------------------
        // filtro de descripción/código
        // ------------------------------------
        if (filtro != null) {
            filtro = Util.normalizeFilter(filtro);
            fila = DteImporter.buildCodeDescFilter(filtro, "a");
            sql += fila;
            dt.addParameter("Filtro código/descripción", filtro);
        }

        // -----------------------------
        // ¿incluir productos inactivos?
        // -----------------------------
        if (!incluirInactivos) {
            fila = "AND a.Inactivo=0 ";
            sql += fila;
            dt.addParameter("Filtro", "No se incluyen inactivos");
        }

        // Saves the filter fragments before the next line overwrites sql with the first SELECT,
        // because the optional second SELECT must reuse them.
        String filtros = sql;

        sql = "SELECT a.Id, a.Tipo, e.nombre AS E_NOMBRE, d.nombre AS D_NOMBRE, a.Codigo AS A_CODIGO, a.Descripcion AS A_DESCRIPCION, "
                + "a.costoNEX, b.costoNEX, b.porcDescuento, b.codigo, b.obs "
                + "FROM Producto a, ProveProd b, ProdSubCat c, SubCategoria d, Categoria e "
                + "WHERE a.Id=b.IdProducto AND a.id=c.idProducto AND c.idSubCategoria=d.id AND d.idCategoria=e.id AND e.idClasificacion=" + idClasif + " "
                + "AND b.IdProveedor=" + idProveedor + " " + sql;

        // -------------------------------------------------------
        // ¿se muestran o no los productos SIN proveedor asociado?
        // -------------------------------------------------------
        if (incluirProductosNoConProveedor) {
            // Covers products with no ProveProd row for this supplier. Supplier cost and discount
            // come back as NULL, and code and note as empty strings, so the union keeps eleven
            // matching columns.
            sql2 = "UNION ALL "
                    + "SELECT a.Id, a.Tipo, e.nombre AS E_NOMBRE, d.nombre AS D_NOMBRE, a.Codigo AS A_CODIGO, a.Descripcion AS A_DESCRIPCION, "
                    + "a.costoNEX, NULL, NULL, '', '' "
                    + "FROM Producto a, ProdSubCat c, SubCategoria d, Categoria e "
                    + "WHERE a.id=c.idProducto AND c.idSubCategoria=d.id AND d.idCategoria=e.id "
                    + "AND a.id NOT IN (SELECT idProducto FROM ProveProd WHERE idProveedor=" + idProveedor + ") "
                    + "AND e.idClasificacion=" + idClasif + " " + filtros;
        }

        sql += sql2; // lo que puede o no estar

        // ORDER BY uses the aliases of the first SELECT and sorts the whole union.
        if (orden == 0) {
            sql += "ORDER BY A_DESCRIPCION, A_CODIGO";
        } else if (orden == 1) {
            sql += "ORDER BY A_CODIGO, A_DESCRIPCION";
        } else if (orden == 2) {
            sql += "ORDER BY E_NOMBRE, D_NOMBRE, A_DESCRIPCION, A_CODIGO";
        } else if (orden == 3) {
            sql += "ORDER BY E_NOMBRE, D_NOMBRE, A_CODIGO, A_DESCRIPCION";
        }

        // Hiding Tipo before Id keeps index 0 pointing at Id. Nine visible columns remain,
        // matching the headers set below and starting at the category name.
        dt.loadQuery(session, sql);
        dt.setHiddenColumn(1, "Tipo");
        dt.setHiddenColumn(0, "Id");

        dt.replaceValue(0, "* sin clasificar *", "");
        dt.replaceValue(1, "* sin clasificar *", "");

        dt.setTotalColumns(new int[]{6});

        dt.addCount("Total de Productos", dt.rowCount());
        dt.setHeaders(new String[]{"Categoría", "SubCategoría", "Código", "Descripción", "Costo promedio", "Costo proveedor", "% desc", "Código proveedor", "Observación"});

        dt.setNumericColumns(new int[]{4, 5, 6});

        return dt;
    }
}
