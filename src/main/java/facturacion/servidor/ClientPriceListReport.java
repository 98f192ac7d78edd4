/*
 * Builds the client price list report as a DataTable. With no client it hands off to the generic
 * price list. Otherwise it runs one UNION ALL query that merges up to three price sources for the
 * client: the general list, the client's special list and per-client prices from PEC. Filter
 * fragments are collected first into one string, then appended to every SELECT of the union, so
 * all parts apply the same restrictions. After loading, it turns the source column into list
 * names, rounds two decimal columns, and sets headers and totals. Finally it drops and formats
 * columns according to the view mode.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import facturacion.ent.DocumentType;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Util;

/**
 * Holds a single static builder and keeps no state between calls.
 */
public class ClientPriceListReport {

    /**
     * idCliente of -1 means no client, and idCategoria, idSubCategoria and bodega use -1 for no
     * filter. idClasificacion is only passed to the generic report; the client query filters on
     * clasificacion. orden picks the sort (0 to 4), and any other value leaves the rows unsorted.
     * Throws AppException when the client id no longer exists in Cliente.
     */
    public static DataTable buildClientPriceList(DbSession session, int orden, int idCliente, int idClasificacion, int clasificacion,
            int idCategoria, int idSubCategoria, int bodega, boolean soloStock, String filtro, int modo, boolean soloProductos, boolean soloServicios,
            boolean mostrarPen) throws Exception {

        // Picks the product table every SELECT reads from; all parts use alias a, so the rest of
        // the query is the same either way.
        String tablaProductos = ProductMemSync.isEnabled(session) ? "ProductoMem" : "Producto";

        // Without a client there is no special list or PEC price to merge, so the generic report
        // is returned with the '% MD' option switched on.
        if (idCliente == -1) {
            DataTable dt2 = PriceListReport.buildPriceList(session, orden, idClasificacion, clasificacion, idCategoria, idSubCategoria,
                    bodega, soloStock, filtro, modo, soloProductos, soloServicios, false, -1, -1, mostrarPen, null);
            dt2.setOption("% MD", true);
            return dt2;
        }

        // para ver qué tan rápido corre el reporte
        long t0 = System.currentTimeMillis();

        // Columns 1 and 2 give the general and special list ids; the displayed client name comes
        // from ClienteServicio instead of column 0.
        DataTable clit = DbHelper.query(session, "SELECT nombre, idListaPreciosBP, idListaPreciosEsp FROM Cliente WHERE id=" + idCliente);
        if (clit.rowCount() == 0) {
            throw new AppException("YA NO EXISTE el cliente indicado");
        }
        int idLPGeneral = clit.getInt(0, 1);
        int idLPEspecial = clit.getInt(0, 2);
        // A stored 0 means no special list and is turned into -1, so every later test compares
        // against -1 only. Example: idListaPreciosEsp = 0 gives idLPEspecial = -1, skips the '(P)'
        // parameter and builds the two-part union.
        if (idLPEspecial == 0) {
            idLPEspecial = -1;
        }

        DataTable dt = new DataTable("Lista de Precios");
        dt.addParameter("para Cliente", ClienteServicio.consultarNombre(session, idCliente));
        String nombreLP = PriceListService.loadPriceListName(session, idLPGeneral);
        // Stays empty when there is no special list; the row loop still uses it for source tag 2.
        String nombreLPE = "";
        dt.addParameter("Lista de Precios(G): ", nombreLP);
        if (idLPEspecial != -1) {
            nombreLPE = PriceListService.loadPriceListName(session, idLPEspecial);
            dt.addParameter("Lista de Precios(P): ", nombreLPE);
        }

        // sql first gathers only 'AND ...' fragments, each ending in a space so they can be
        // joined; later it is overwritten by the full query, which embeds those fragments in each
        // SELECT.
        String fila;
        String sql = "";

        // ---------------------
        // filtro de categoría
        // ---------------------
        if (idCategoria != -1) {
            // Aliases d and c stand for Categoria and SubCategoria in every SELECT built below, so
            // these fragments fit all union parts.
            fila = "AND d.Id=" + idCategoria + " ";
            sql += fila;
            dt.addParameter("Categoría de Productos", CategoryStore.queryCategoryName(session, idCategoria));
        }

        // ---------------------
        // filtro de sub-categoría
        // ---------------------
        if (idSubCategoria != -1) {
            fila = "AND c.Id=" + idSubCategoria + " ";
            sql += fila;
            dt.addParameter("Categoría de Productos", SubCategoryService.buildFullName(session, idSubCategoria));
        }

        // -------------------------------------
        // caso especial: filtrar por PRODUCTOS
        // -------------------------------------
        if (soloProductos) {
            // If soloServicios is also set, the fragments require a.tipo to be both 0 and 4, so
            // the report comes back with no rows.
            fila = "AND a.tipo=0 ";
            sql += fila;
            dt.addParameter("filtro", "sólo productos");
        }

        // --------------------------------------
        // caso especial: filtrar por SERVICIOS
        // --------------------------------------
        if (soloServicios) {
            fila = "AND a.tipo=4 ";
            sql += fila;
            dt.addParameter("filtro", "sólo servicios");
        }

        // --------------------------------------
        // filtro de descripción [o código]
        // --------------------------------------
        if (filtro != null) {
            // The normalized text, not the raw argument, is both matched against the product table
            // (alias a) and shown as a parameter.
            filtro = Util.normalizeFilter(filtro);
            String tabla = "a";
            fila = DteImporter.buildCodeDescFilter(filtro, tabla);
            sql += fila;
            dt.addParameter("Filtro código/descripción", filtro);
        }

        // --------------------
        // todas las bodegas
        // --------------------
        if (bodega == -1) {
            // Without a warehouse, the stock filter uses the product's own stock column. It is
            // appended before sql is replaced, so it reaches every SELECT.
            if (soloStock) {
                fila = "AND a.stock>0 ";
                sql += fila;
                dt.addParameter("Filtro", "con stock > 0");
            }

            // Three-part union in which the eleventh column carries a literal source tag: 1
            // general list, 2 special list, 3 client price. The NOT IN clauses set the precedence
            // PEC over special over general. A product with a PEC row is left out of parts 1 and
            // 2, and a product in the special list is left out of part 1. PEC has no margin, so 0
            // takes its place.
            if (idLPEspecial != -1) {

                sql = "SELECT a.id AS A_ID, a.tipo, d.Nombre AS D_NOMBRE, c.Nombre AS C_NOMBRE, a.codigo AS A_CODIGO, a.descripcion AS A_DESCRIPCION, a.costoNEX, e.margen, "
                        // fila 1 - LPG
                        + "e.precioNEX AS E_PRECIONEX, e.precioBruto AS E_PRECIOBRUTO, "
                        + "1, a.Stock, a.tieneImagen "
                        + "FROM " + tablaProductos + " a, ProdSubCat b, SubCategoria c, Categoria d, DetalleLP e "
                        + "WHERE a.Id=b.IdProducto AND b.idSubCategoria=c.Id AND c.IdCategoria=d.Id AND a.id=e.idProducto AND e.idListaPrecios=" + idLPGeneral
                        + " AND a.id NOT IN (SELECT idProducto FROM DetalleLP WHERE idListaPrecios=" + idLPEspecial + ") "
                        + "AND a.id NOT IN (SELECT idProducto FROM PEC WHERE idCliente=" + idCliente + ") "
                        + "AND d.IdClasificacion=" + clasificacion + " "
                        + sql + "UNION ALL "

                        // fila 2 - LPE
                        + "SELECT a.Id AS A_ID, a.Tipo, d.Nombre AS D_NOMBRE, c.Nombre AS C_NOMBRE, "
                        + "a.Codigo AS A_CODIGO, a.Descripcion AS A_DESCRIPCION, a.costoNEX, e.margen, "
                        + "e.precioNEX AS E_PRECIONEX, e.precioBruto AS E_PRECIOBRUTO, "
                        + "2, a.Stock, a.tieneImagen "
                        + "FROM " + tablaProductos + " a, ProdSubCat b, SubCategoria c, Categoria d, DetalleLP e "
                        + "WHERE a.Id=b.IdProducto AND b.idSubCategoria=c.Id AND c.IdCategoria=d.Id AND a.id=e.idProducto AND e.idListaPrecios=" + idLPEspecial + " "
                        + "AND a.id NOT IN (SELECT idProducto FROM PEC WHERE idCliente=" + idCliente + ") "
                        + "AND d.IdClasificacion=" + clasificacion + " "
                        + sql + "UNION ALL "

                        // fila 3 - PEC
                        + "SELECT a.Id AS A_ID, a.Tipo, d.Nombre AS D_NOMBRE, c.Nombre AS C_NOMBRE, "
                        + "a.Codigo AS A_CODIGO, a.Descripcion AS A_DESCRIPCION, a.costoNEX, 0, "
                        + "e.precioNEX AS E_PRECIONEX, e.precioBruto AS E_PRECIOBRUTO, "
                        + "3, a.Stock, a.tieneImagen "
                        + "FROM " + tablaProductos + " a, ProdSubCat b, SubCategoria c, Categoria d, PEC e "
                        + "WHERE a.Id=b.IdProducto AND b.idSubCategoria=c.Id AND c.IdCategoria=d.Id AND a.id=e.idProducto AND e.idCliente=" + idCliente + " "
                        + "AND d.IdClasificacion=" + clasificacion + " "
                        + sql;

            } else {

                // Same as above without the special-list part; the PEC part keeps tag 3, so the
                // row loop still labels it as a special price.
                sql = "SELECT a.Id AS A_ID, a.Tipo, d.Nombre AS D_NOMBRE, c.Nombre AS C_NOMBRE, a.Codigo AS A_CODIGO, a.Descripcion AS A_DESCRIPCION, a.costoNEX, e.margen, "
                        // fila 1 - LPG
                        + "e.precioNEX AS E_PRECIONEX, e.precioBruto AS E_PRECIOBRUTO, "
                        + "1, a.Stock, a.tieneImagen "
                        + "FROM " + tablaProductos + " a, ProdSubCat b, SubCategoria c, Categoria d, DetalleLP e "
                        + "WHERE a.Id=b.IdProducto AND b.idSubCategoria=c.Id AND c.IdCategoria=d.Id AND a.id=e.idProducto AND e.idListaPrecios=" + idLPGeneral + " "
                        + "AND a.id NOT IN (SELECT idProducto FROM PEC WHERE idCliente=" + idCliente + ") "
                        + "AND d.IdClasificacion=" + clasificacion + " "
                        + sql + "UNION ALL "

                        // fila 2 - PEC
                        + "SELECT a.Id AS A_ID, a.Tipo, d.Nombre AS D_NOMBRE, c.Nombre AS C_NOMBRE, "
                        + "a.Codigo AS A_CODIGO, a.Descripcion AS A_DESCRIPCION, a.costoNEX, 0, "
                        + "e.precioNEX AS E_PRECIONEX, e.precioBruto AS E_PRECIOBRUTO, "
                        + "3, a.Stock, a.tieneImagen "
                        + "FROM " + tablaProductos + " a, ProdSubCat b, SubCategoria c, Categoria d, PEC e "
                        + "WHERE a.Id=b.IdProducto AND b.idSubCategoria=c.Id AND c.IdCategoria=d.Id AND a.id=e.idProducto AND e.idCliente=" + idCliente + " "
                        + "AND d.IdClasificacion=" + clasificacion + " "
                        + sql;
            }

        } else {

            // ------------------------
            // si se filtró por bodega
            // ------------------------
            dt.addParameter("Stock según bodega", BodegaService.cargarNombre(session, bodega));

            // With a warehouse, stock comes from ProdBod (alias f) for that warehouse, so the
            // filter targets f.stock instead of a.stock.
            if (soloStock) {
                fila = "AND f.stock>0 ";
                sql += fila;
                dt.addParameter("Filtro", "con stock > 0");
            }

            // Joins ProdBod so each row carries that warehouse's stock, and reads the source tag
            // from the quienManda column of DetalleLP or PEC instead of a literal. The NOT IN
            // precedence matches the all-warehouse union. Products with no ProdBod row for this
            // warehouse drop out.
            if (idLPEspecial != -1) {

                sql = "SELECT a.Id AS A_ID, a.Tipo, d.Nombre AS D_NOMBRE, c.Nombre AS C_NOMBRE, a.Codigo AS A_CODIGO, a.Descripcion AS A_DESCRIPCION, a.costoNEX, e.margen, "
                        // fila 1 - LPG
                        + "e.precioNEX AS E_PRECIONEX, e.precioBruto AS E_PRECIOBRUTO, e.quienManda, f.Stock, a.tieneImagen "
                        + "FROM " + tablaProductos + " a, ProdSubCat b, SubCategoria c, Categoria d, DetalleLP e, ProdBod f "
                        + "WHERE a.Id=b.IdProducto AND b.idSubCategoria=c.Id AND c.IdCategoria=d.Id AND a.id=e.idProducto AND a.id=f.idProducto AND e.idListaPrecios=" + idLPGeneral + " "
                        + "AND a.id NOT IN (SELECT idProducto FROM DetalleLP WHERE idListaPrecios=" + idLPEspecial + ") "
                        + "AND a.id NOT IN (SELECT idProducto FROM PEC WHERE idCliente=" + idCliente + ") "
                        + "AND d.IdClasificacion=" + clasificacion + " AND f.idBodega=" + bodega + " "
                        + sql + "UNION ALL "

                        // fila 2 - LPE
                        + "SELECT a.Id AS A_ID, a.Tipo, d.Nombre AS D_NOMBRE, c.Nombre AS C_NOMBRE, "
                        + "a.Codigo AS A_CODIGO, a.Descripcion AS A_DESCRIPCION, a.costoNEX, e.margen, "
                        + "e.precioNEX AS E_PRECIONEX, e.precioBruto AS E_PRECIOBRUTO, e.quienManda, f.Stock, a.tieneImagen "
                        + "FROM " + tablaProductos + " a, ProdSubCat b, SubCategoria c, Categoria d, DetalleLP e, ProdBod f "
                        + "WHERE a.Id=b.IdProducto AND b.idSubCategoria=c.Id AND c.IdCategoria=d.Id AND a.id=e.idProducto AND a.id=f.idProducto AND e.idListaPrecios=" + idLPEspecial + " "
                        + "AND a.id NOT IN (SELECT idProducto FROM PEC WHERE idCliente=" + idCliente + ") "
                        + "AND d.IdClasificacion=" + clasificacion + " AND f.idBodega=" + bodega + " "
                        + sql + "UNION ALL "

                        // fila 3 - PEC
                        + "SELECT a.Id AS A_ID, a.Tipo, d.Nombre AS D_NOMBRE, c.Nombre AS C_NOMBRE, "
                        + "a.Codigo AS A_CODIGO, a.Descripcion AS A_DESCRIPCION, a.costoNEX, 0, "
                        + "e.precioNEX AS E_PRECIONEX, e.precioBruto AS E_PRECIOBRUTO, e.quienManda, f.Stock, a.tieneImagen "
                        + "FROM " + tablaProductos + " a, ProdSubCat b, SubCategoria c, Categoria d, PEC e, ProdBod f "
                        + "WHERE a.Id=b.IdProducto AND b.idSubCategoria=c.Id AND c.IdCategoria=d.Id AND a.id=e.idProducto AND a.id=f.idProducto AND e.idCliente=" + idCliente + " "
                        + "AND d.IdClasificacion=" + clasificacion + " AND f.idBodega=" + bodega + " "
                        + sql;

            } else {

                // ---------------------------------------
                // cuando NO hay LPE
                // ---------------------------------------
                sql = "SELECT a.Id AS A_ID, a.Tipo, d.Nombre AS D_NOMBRE, c.Nombre AS C_NOMBRE, a.Codigo AS A_CODIGO, a.Descripcion AS A_DESCRIPCION, a.costoNEX, e.margen, "
                        // fila 1 - LPG
                        + "e.precioNEX AS E_PRECIONEX, e.precioBruto AS E_PRECIOBRUTO, e.quienManda, f.Stock, a.tieneImagen "
                        + "FROM " + tablaProductos + " a, ProdSubCat b, SubCategoria c, Categoria d, DetalleLP e, ProdBod f "
                        + "WHERE a.Id=b.IdProducto AND b.idSubCategoria=c.Id AND c.IdCategoria=d.Id AND a.id=e.idProducto AND a.id=f.idProducto AND e.idListaPrecios=" + idLPGeneral + " "
                        + "AND a.id NOT IN (SELECT idProducto FROM PEC WHERE idCliente=" + idCliente + ") "
                        + "AND d.IdClasificacion=" + clasificacion + " AND f.idBodega=" + bodega + " "
                        + sql + "UNION ALL "

                        // fila 2 - PEC
                        + "SELECT a.Id AS A_ID, a.Tipo, d.Nombre AS D_NOMBRE, c.Nombre AS C_NOMBRE, "
                        + "a.Codigo AS A_CODIGO, a.Descripcion AS A_DESCRIPCION, a.costoNEX, 0, "
                        + "e.precioNEX AS E_PRECIONEX, e.precioBruto AS E_PRECIOBRUTO, e.quienManda, f.Stock, a.tieneImagen "
                        + "FROM " + tablaProductos + " a, ProdSubCat b, SubCategoria c, Categoria d, PEC e, ProdBod f "
                        + "WHERE a.Id=b.IdProducto AND b.idSubCategoria=c.Id AND c.IdCategoria=d.Id AND a.id=e.idProducto AND a.id=f.idProducto AND e.idCliente=" + idCliente + " "
                        + "AND d.IdClasificacion=" + clasificacion + " AND f.idBodega=" + bodega + " "
                        + sql;
            }
        }

        // ORDER BY is appended after the last SELECT, so it sorts the whole union. Its aliases
        // come from the first SELECT, which is why every part keeps the same column order.
        // Example: orden 4 with modo VIEW_GROSS sorts by E_PRECIOBRUTO, otherwise by E_PRECIONEX.
        if (orden == 0) {
            sql += "ORDER BY A_DESCRIPCION, A_CODIGO, A_ID";
        } else if (orden == 1) {
            sql += "ORDER BY A_CODIGO, A_DESCRIPCION, A_ID";
        } else if (orden == 2) {
            sql += "ORDER BY D_NOMBRE, C_NOMBRE, A_DESCRIPCION, A_CODIGO";
        } else if (orden == 3) {
            sql += "ORDER BY D_NOMBRE, C_NOMBRE, A_CODIGO, A_DESCRIPCION";
        } else if (orden == 4) {
            if (modo == DocumentType.VIEW_GROSS) {
                sql += "ORDER BY E_PRECIOBRUTO";
            } else {
                sql += "ORDER BY E_PRECIONEX";
            }
        }

        // Tipo (index 1) is hidden before the id (index 0), so index 0 still points at the id when
        // it is hidden. The visible columns then line up with the 11 headers set below, starting
        // at the category name.
        dt.loadQuery(session, sql);
        dt.setHiddenColumn(1, "Tipo");
        dt.setHiddenColumn(0, "IdProducto");
        // Keeps a hidden copy of the cost column, since every view mode below removes the visible
        // one.
        dt.copyToHidden(4, "CostoNEX");

        // The elapsed time runs from t0 and covers the client lookup, the parameter lookups and
        // the query.
        System.out.println("LP en " + (System.currentTimeMillis() - t0) + " milisegundos.");

        // translado 'LPG' y 'LPE' a los nombres de LPs
        for (int i = 0; i < dt.rowCount(); i++) {
            // Column 8 holds the source tag. Example: a row from the special-list part has 2 and
            // shows nombreLPE. Any value other than 1 or 2, including 3 from PEC, becomes 'Precio
            // especial'.
            int quienManda = dt.getInt(i, 8);
            if (quienManda == 1) {
                dt.setValue(i, 8, (Object) nombreLP);
            } else if (quienManda == 2) {
                dt.setValue(i, 8, (Object) nombreLPE);
            } else {
                dt.setValue(i, 8, (Object) "Precio especial");
            }

            // redondear los costos y los márgenes
            BigDecimal costo = dt.getDecimal(i, 6);
            BigDecimal margen = dt.getDecimal(i, 7);
            dt.setValue(i, 6, Util.round(costo, DataTable.DECIMALS));
            dt.setValue(i, 7, Util.round(margen, DataTable.DECIMALS));
        }

        // Placeholder category and subcategory names are shown as blanks.
        dt.replaceValue(0, "* sin clasificar *", "");
        dt.replaceValue(1, "* sin clasificar *", "");
        // Column 10 is tieneImagen: 0 becomes blank and 1 becomes 'F', matching the 'F' header.
        dt.replaceValue(10, "0", "");
        dt.replaceValue(10, "1", "F");

        dt.setHeaders(new String[]{"Categoría", "SubCategoría", "Código", "Ítem", "Costo s/IVA", "Margen", "$ s/IVA", "$ c/IVA", "Lista", "Stock", "F"});
        // The count and stock total are taken before any column removal, so the stock sum reads
        // column 9 of the full layout.
        dt.addCount("Cantidad de Productos", dt.rowCount());
        dt.addTotal("Stock Total", dt.sumColumn(9));

        // Columns are removed from the highest index down, so each removal leaves lower indexes
        // unchanged. VIEW_FULL leaves Categoría, SubCategoría, Código, Ítem, $ s/IVA, $ c/IVA,
        // Lista, Stock, F. It returns early, skipping the formatting shared by the other two
        // modes.
        if (modo == DocumentType.VIEW_FULL) {
            dt.removeColumn(5); // margen
            dt.removeColumn(4); // costo s/IVA
            dt.setColumnFormat(4, DataTable.NUMBER_FORMAT);
            dt.setColumnFormat(5, DataTable.NUMBER_FORMAT);
            dt.setColumnFormat(7, DataTable.CURRENCY_FORMAT);
            dt.setNumericColumns(new int[]{4, 5, 7});
            return dt;

        } else if (modo == DocumentType.VIEW_NET) {
            // The net view keeps only the price without IVA, and the headers are reset to the 8
            // remaining columns.
            dt.removeColumn(7); // $ c/IVA
            dt.removeColumn(5); // margen
            dt.removeColumn(4); // costo s/IVA
            dt.setHeaders(new String[]{"Categoría", "SubCategoría", "Código", "Ítem", "$ s/IVA", "Lista", "Stock", "F"});

        } else {
            // Any modo other than VIEW_FULL and VIEW_NET lands here and keeps only the price with
            // IVA.
            dt.removeColumn(6); // $ s/IVA
            dt.removeColumn(5); // margen
            dt.removeColumn(4); // costo s/IVA
            dt.setHeaders(new String[]{"Categoría", "SubCategoría", "Código", "Ítem", "$ c/IVA", "Lista", "Stock", "F"});
        }

        // These indexes refer to the 8-column layout left by either branch above, where index 4 is
        // the single price column.
        dt.setColumnFormat(4, DataTable.NUMBER_FORMAT);
        dt.setColumnFormat(6, DataTable.CURRENCY_FORMAT);
        dt.setNumericColumns(new int[]{4, 6});

        return dt;
    }
}
