/*
 * Builds a ranked sales table grouped either by comuna or, through Ciudad and Region, by region.
 * Filters for period, client, customer type and seller are turned into SQL fragments, which are
 * repeated inside each of five UNION ALL branches over the document tables. NotaCV amounts are
 * subtracted in every branch. Without a category or subcategory, amounts come from document
 * headers. With one, they come from the detail lines of products in that category or subcategory,
 * scaled by FactorDescuento. After loading, a total row and headers are set, and column 0 is
 * overwritten with each row's position in the result order.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class SalesByComunaReport {

    public static DataTable buildSalesByComuna(DbSession sesion, int tipoOrden, DateRange rango,
            int idCliente, int idCategoria, int idSubCategoria,
            int idTipoCliente, int idVendedor, int tipoMonto, int idRegion,
            boolean porComuna, boolean conRegion) throws Exception {
        DataTable dat = new DataTable("VENTAS POR COMUNA");
        // conRegion only changes the title. Whether rows are grouped by region depends on
        // porComuna.
        if (conRegion) {
            dat.setTitle("VENTAS POR REGIÓN");
        }

        String query, orden, tablaTC, condTC;
        query = "";
        orden = "";
        tablaTC = "";
        condTC = "";
        int i;
        long total;
        // This label becomes the second column header in both branches.
        String tag = porComuna ? "Comuna" : "Región";

        // The Cliente table with alias i is joined only when a customer-type filter is given,
        // because only the i.IdTipo condition refers to it. tablaTC and condTC are empty
        // otherwise.
        if (idTipoCliente != -1) {//el filtro por tipo de cliente agrega la tabla Cliente y su union
            tablaTC = tablaTC + ", Cliente i ";
            condTC = condTC + " AND a.idCliente=i.id ";
        }

        // Header branch. Each document contributes its own total, with no product restriction.
        if (idCategoria == -1 && idSubCategoria == -1) {
            if (rango != null) {
                // Both dates are quoted SQL date strings and both bounds are inclusive. A null
                // range applies no date restriction and adds no "Período" filter.
                query = query + "AND a.FechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' " + "AND a.FechaEmision<='"
                        + DateFormatter.toSqlDate(rango.end) + "' ";
                dat.addFilter("Período", "" + rango);
            }
            if (idCliente != -1) {
                query = query + "AND a.IdCliente=" + idCliente + " ";
                dat.addFilter("Cliente", ClienteServicio.consultarNombre(sesion, idCliente));
            }
            if (idTipoCliente != -1) {
                query = query + "AND i.IdTipo=" + idTipoCliente + " ";
                dat.addFilter("Tipo Cliente", CustomerTypeService.queryName(sesion, idTipoCliente));
            }
            if (idVendedor != -1) {
                query = query + "AND a.IdVendedor=" + idVendedor + " ";
                dat.addFilter("Vendedor", EmpleadoDao.queryNombre(sesion, idVendedor));
            }

            // Any tipoMonto other than GROSS sums neto plus exento.
            String monto = "(a.Neto+a.Exento)";
            if (tipoMonto == DocumentType.GROSS) {
                monto = "a.monto";
            }

            // By comuna, each document is tied to a comuna directly. By region, the comuna is
            // followed through Ciudad to Region, and Region's id and name become the group key.
            if (porComuna) {

                // FacturaCV rows take their comuna from em_idComuna, and the other tables take it
                // from re_idComuna. The filter fragment and condTC are inserted into every branch,
                // so each table receives the same restrictions.
                query = "SELECT Id, '', Nombre, SUM(PLATA) AS Monto FROM (SELECT f.Id, f.Nombre, " + monto + " AS PLATA "
                        + "FROM Comuna f, FacturaV a " + tablaTC + "WHERE f.Id=a.re_idComuna " + query + condTC + "UNION ALL "
                        + "SELECT f.Id, f.Nombre, " + monto + " AS PLATA "
                        + "FROM Comuna f, FacturaCV a " + tablaTC + "WHERE f.Id=a.em_idComuna " + query + condTC + "UNION ALL "
                        + "SELECT f.Id, f.Nombre, " + monto + " AS PLATA "
                        + "FROM Comuna f, BoletaV a " + tablaTC + "WHERE f.Id=a.re_idComuna " + query + condTC + "UNION ALL "
                        + "SELECT f.Id, f.Nombre, " + monto + " AS PLATA "
                        + "FROM Comuna f, NotaDV a " + tablaTC + "WHERE f.Id=a.re_idComuna " + query + condTC + "UNION ALL "
                        + "SELECT f.Id, f.Nombre, -" + monto + " AS PLATA "
                        + "FROM Comuna f, NotaCV a " + tablaTC + "WHERE f.Id=a.re_idComuna " + query + condTC + ") ";
            } else {
                query = "SELECT Id, '', Nombre, SUM(PLATA) AS Monto FROM (SELECT h.Id, h.Nombre, " + monto + " AS PLATA "
                        + "FROM Comuna f, Ciudad g, Region h, FacturaV a " + tablaTC + "WHERE f.Id=a.re_idComuna AND f.idCiudad=g.id AND g.idRegion=h.id " + query + condTC + "UNION ALL "
                        + "SELECT h.Id, h.Nombre, " + monto + " AS PLATA "
                        + "FROM Comuna f, Ciudad g, Region h, FacturaCV a " + tablaTC + "WHERE f.Id=a.em_idComuna AND f.idCiudad=g.id AND g.idRegion=h.id " + query + condTC + "UNION ALL "
                        + "SELECT h.Id, h.Nombre, " + monto + " AS PLATA "
                        + "FROM Comuna f, Ciudad g, Region h, BoletaV a " + tablaTC + "WHERE f.Id=a.re_idComuna AND f.idCiudad=g.id AND g.idRegion=h.id " + query + condTC + "UNION ALL "
                        + "SELECT h.Id, h.nombre, " + monto + " AS PLATA "
                        + "FROM Comuna f, Ciudad g, Region h, NotaDV a " + tablaTC + "WHERE f.Id=a.re_idComuna AND f.idCiudad=g.id AND g.idRegion=h.id " + query + condTC + "UNION ALL "
                        + "SELECT h.Id, h.Nombre, -" + monto + " AS PLATA "
                        + "FROM Comuna f, Ciudad g, Region h, NotaCV a " + tablaTC + "WHERE f.Id=a.re_idComuna AND f.idCiudad=g.id AND g.idRegion=h.id " + query + condTC + ") ";
            }
            // Grouping by id and name collapses all documents of one comuna or region into a
            // single row carrying the signed sum.
            query = query + "GROUP BY id, nombre ";

            // tipoOrden 0 ranks by amount, largest first. tipoOrden 1 sorts alphabetically. Any
            // other value leaves the order to the database.
            if (tipoOrden == 0) {
                orden = "ORDER BY Monto DESC";
            } else if (tipoOrden == 1) {
                orden = "ORDER BY Nombre";
            }

            dat.load(sesion, query + orden);
            // Column 0 gets a name here, but its values are replaced by row positions at the end
            // of the method.
            dat.setColumnName(0, "idCliente");

            // The total row sums column 2. The amount header reflects NET_PLUS_EXEMPT, and every
            // other tipoMonto is labelled "Monto".
            if (tipoMonto == DocumentType.NET_PLUS_EXEMPT) {
                dat.addTotal("Neto+Exento", dat.sumColumn(2));
                dat.setTotalColumn(2);
                dat.setHeaders(new String[]{"Pos", tag, "Neto+Exento"});
            } else {
                dat.addTotal("Monto Total", dat.sumColumn(2));
                dat.setTotalColumn(2);
                dat.setHeaders(new String[]{"Pos", tag, "Monto"});
            }
        } else {//GRUPO EL REPORTE POR PRODUCTOS DE CATEGORIA O SUBCATEGORIA DADA
            // Detail branch. It applies the same period, client, seller and customer-type
            // fragments as the header branch, so both branches filter documents alike.
            if (rango != null) {
                query = query + "AND a.FechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' " + "AND a.FechaEmision<='"
                        + DateFormatter.toSqlDate(rango.end) + "' ";
                dat.addFilter("Período", "" + rango);
            }
            if (idCliente != -1) {
                query = query + "AND a.IdCliente=" + idCliente + " ";
                dat.addFilter("Cliente", ClienteServicio.consultarNombre(sesion, idCliente));
            }
            if (idVendedor != -1) {
                query = query + "AND a.IdVendedor=" + idVendedor + " ";
                dat.addFilter("Vendedor", EmpleadoDao.queryNombre(sesion, idVendedor));
            }
            if (idTipoCliente != -1) {
                query = query + "AND i.IdTipo=" + idTipoCliente + " ";
                dat.addFilter("Tipo Cliente", CustomerTypeService.queryName(sesion, idTipoCliente));
            }

            // Any tipoMonto other than GROSS sums the PrecioTotalNEX column of each detail line.
            String prodcat = "PrecioTotalNEX";//neto mas exento
            if (tipoMonto == DocumentType.GROSS) {
                prodcat = "PrecioTotalBruto";
            }

            String tablaCat;
            // When both a category and a subcategory are given, the category wins. The subcategory
            // is then ignored for both the joined table and the filter label.
            if (idCategoria != -1) {
                tablaCat = "ProdCat";
            } else {
                tablaCat = "ProdSubCat";
            }

            String condCat;

            if (idCategoria != -1) {
                dat.addFilter("Categoría de ítems", CategoryStore.queryCategoryName(sesion, idCategoria));
                condCat = "e.IdCategoria=" + idCategoria;
            } else {
                dat.addFilter("Categoría de ítems", SubCategoryService.buildFullName(sesion, idSubCategoria));
                condCat = "e.IdSubCategoria=" + idSubCategoria;
            }

            if (porComuna) {
                // Each detail line contributes its price column multiplied by FactorDescuento. For
                // example, a line of 1000 with factor 0.9 adds 900, and the same line in NotaCV
                // subtracts 900. A product matched by several category rows would be counted once
                // per match.
                query = "SELECT id, '', nombre, SUM (PLATA) AS Monto FROM (SELECT f.Id, f.nombre, (c." + prodcat + "*c.FactorDescuento) AS PLATA "
                        + "FROM Comuna f, FacturaV a, DetalleFV c, " + tablaCat + " e " + tablaTC + "WHERE f.Id=a.re_idComuna AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc "
                        + "AND c.IdProducto=e.IdProducto " + "AND " + condCat + " " + query + condTC + "UNION ALL "
                        + "SELECT f.Id, f.nombre, (c." + prodcat + "*c.FactorDescuento) AS PLATA "
                        + "FROM Comuna f, FacturaCV a, DetalleFCV c, " + tablaCat + " e " + tablaTC + "WHERE f.Id=a.em_idComuna AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc "
                        + "AND a.idCliente=c.idCliente " + "AND c.IdProducto=e.IdProducto " + "AND " + condCat + " " + query + condTC + "UNION ALL "
                        + "SELECT f.Id, f.nombre, (c." + prodcat + "*c.FactorDescuento) AS PLATA "
                        + "FROM Comuna f, BoletaV a, DetalleBV c, " + tablaCat + " e " + tablaTC + "WHERE f.Id=a.re_idComuna AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc "
                        + "AND c.IdProducto=e.IdProducto " + "AND " + condCat + " " + query + condTC + "UNION ALL "
                        + "SELECT f.Id, f.nombre, (c." + prodcat + "*c.FactorDescuento) AS PLATA "
                        + "FROM Comuna f, NotaDV a, DetalleNDV c, " + tablaCat + " e " + tablaTC + "WHERE f.Id=a.re_idComuna AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc "
                        + "AND c.IdProducto=e.IdProducto " + "AND " + condCat + " " + query + condTC + "UNION ALL "
                        + "SELECT f.Id, f.nombre, (-c." + prodcat + "*c.FactorDescuento) AS PLATA "
                        + "FROM Comuna f, NotaCV a, DetalleNCV c, " + tablaCat + " e " + tablaTC + "WHERE f.Id=a.re_idComuna AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc "
                        + "AND c.IdProducto=e.IdProducto " + "AND " + condCat + " " + query + condTC + ") ";
            } else {//por region
                // This is the same per-line sum as the comuna version, with the comuna resolved
                // through Ciudad to Region. For FacturaCV, detail lines must also match on client
                // id.
                query = "SELECT id, '', nombre, SUM (PLATA) AS Monto FROM (SELECT h.Id, h.nombre, (c." + prodcat + "*c.FactorDescuento) AS PLATA "
                        + "FROM Comuna f, Ciudad g, Region h, FacturaV a, DetalleFV c, " + tablaCat + " e "
                        + tablaTC + "WHERE f.Id=a.re_idComuna AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc "
                        + "AND c.IdProducto=e.IdProducto AND f.idCiudad=g.id AND g.idRegion=h.id "
                        + "AND " + condCat + " "
                        + query + condTC + "UNION ALL "
                        + "SELECT h.Id, h.nombre, (c." + prodcat + "*c.FactorDescuento) AS PLATA "
                        + "FROM Comuna f, Ciudad g, Region h, FacturaCV a, DetalleFCV c, " + tablaCat + " e "
                        + tablaTC + "WHERE f.Id=a.em_idComuna AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc AND a.idCliente=c.idCliente "
                        + "AND c.IdProducto=e.IdProducto AND f.idCiudad=g.id AND g.idRegion=h.id "
                        + "AND " + condCat + " "
                        + query + condTC + "UNION ALL "
                        + "SELECT h.Id, h.nombre, (c." + prodcat + "*c.FactorDescuento) AS PLATA "
                        + "FROM Comuna f, Ciudad g, Region h, BoletaV a, DetalleBV c, " + tablaCat + " e "
                        + tablaTC + "WHERE f.Id=a.re_idComuna AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc "
                        + "AND c.IdProducto=e.IdProducto AND f.idCiudad=g.id AND g.idRegion=h.id "
                        + "AND " + condCat + " "
                        + query + condTC + "UNION ALL "
                        + "SELECT h.Id, h.nombre, (c." + prodcat + "*c.FactorDescuento) AS PLATA "
                        + "FROM Comuna f, Ciudad g, Region h, NotaDV a, DetalleNDV c, " + tablaCat + " e "
                        + tablaTC + "WHERE f.Id=a.re_idComuna AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc "
                        + "AND c.IdProducto=e.IdProducto AND f.idCiudad=g.id AND g.idRegion=h.id "
                        + "AND " + condCat + " "
                        + query + condTC + "UNION ALL "
                        + "SELECT h.Id, h.nombre, (-c." + prodcat + "*c.FactorDescuento) AS PLATA "
                        + "FROM Comuna f, Ciudad g, Region h, NotaCV a, DetalleNCV c, " + tablaCat + " e "
                        + tablaTC + "WHERE f.Id=a.re_idComuna AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc "
                        + "AND c.IdProducto=e.IdProducto AND f.idCiudad=g.id AND g.idRegion=h.id "
                        + "AND " + condCat + " "
                        + query + condTC + ") ";
            }
            query = query + "GROUP BY Id, Nombre ";

            if (tipoOrden == 0) {
                orden = "ORDER BY Monto DESC";
            } else if (tipoOrden == 1) {
                orden = "ORDER BY Nombre";
            }

            dat.load(sesion, query + orden);
            dat.setColumnName(0, "Id");
            // The total is taken once from column 2 and reused whichever header set is chosen
            // below.
            total = dat.sumColumn(2);

            if (tipoMonto == DocumentType.NET_PLUS_EXEMPT) {
                dat.addTotal("Neto+Exento", total);
                dat.setTotalColumn(2);
                dat.setHeaders(new String[]{"Pos", tag, "Neto+Exento"});
            } else {
                dat.addTotal("Monto", total);
                dat.setTotalColumn(2);
                dat.setHeaders(new String[]{"Pos", tag, "Monto"});
            }
        }//FIN ELSE

        // Only column 2 is numeric, and it is shown with two decimals in both branches.
        dat.setNumericColumns(new int[]{2});
        dat.setDecimals(2, 2);

        //the first column holds the row position in the final order
        for (i = 0; i < dat.getRowCount(); i++) {
            // Positions are 1-based and follow the loaded order. For example, with tipoOrden 0 and
            // three rows, the largest amount gets 1 and the smallest gets 3.
            dat.setValue(i, 0, i + 1);
        }

        return dat;
    }

}//END CLASS
