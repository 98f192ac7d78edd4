/*
 * Builds a per-product profitability report from three kinds of sales documents, totalling
 * quantity, cost and sales value for each product. One WHERE fragment built from the filters is
 * appended to every branch of a UNION ALL subquery, which an outer query then groups by product.
 * The report-wide totals and margin go into the header, and each row then gets a rounded cost,
 * sales value, money margin and percentage margin. The margin type loaded at the start decides
 * whether percentages are taken over cost or over sales, for both the header and the rows.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

public class ProfitByProductReport {
    /**
     * An id of -1 or a null range switches that filter off. onlyGoods wins over onlyServices, and
     * when neither is set both product types 0 and 4 are kept.
     */
    public static DataTable buildProfitabilityReport(DbSession db, int sortOption, int branchId,
            DateRange dateRange, int categoryId, int subCategoryId, int productId, int sellerId,
            boolean onlyGoods, boolean onlyServices, int priceType, boolean excludeCancelled) throws Exception {
        DataTable informe = new DataTable("INFORME RENTABILIDAD POR PRODUCTO");
        String margenPrecisar = CodigoSecuencia.loadTipoMargenInf(db);
        String sql = "";

        if (branchId != -1) {
            sql += "AND a.idSucursal=" + branchId + " ";
            informe.addInfo("Sucursal", SucursalDao.loadNombreSucursal(db, branchId));
        }
        if (dateRange != null) {
            sql += "AND a.FechaEmision>='" + DateFormatter.toSqlDate(dateRange.start) + "' "
                    + "AND a.FechaEmision<='" + DateFormatter.toSqlDate(dateRange.end) + "' ";
            informe.addInfo("Período", "" + dateRange);
        }
        // The category and subcategory filters can both apply and are ANDed. Both use the same
        // info label.
        if (categoryId != -1) {
            sql += "AND c.Id IN (SELECT IdProducto FROM ProdCat WHERE IdCategoria=" + categoryId + ") ";
            informe.addInfo("Categoría de ítems", CategoryStore.queryCategoryName(db, categoryId));
        }
        if (subCategoryId != -1) {
            sql += "AND c.Id IN (SELECT IdProducto FROM ProdSubCat WHERE IdSubCategoria=" + subCategoryId + ") ";
            informe.addInfo("Categoría de ítems", SubCategoryService.buildFullName(db, subCategoryId));
        }
        if (productId != -1) {
            sql += "AND c.Id=" + productId + " ";
            informe.addInfo("Producto", ProductoDao.queryDescripcion(db, productId));
        }
        if (sellerId != -1) {
            sql += "AND a.IdVendedor=" + sellerId + " ";
            informe.addInfo("Vendedor", EmpleadoDao.queryNombre(db, sellerId));
        }

        if (onlyGoods) {
            sql += "AND c.tipo=0 ";
            informe.addInfo("filtro", "sólo productos(no servicios)");
        } else if (onlyServices) {
            sql += "AND c.tipo=4 ";
            informe.addInfo("filtro", "sólo servicios");
        } else {
            sql += "AND (c.tipo=0 OR c.tipo=4) ";
        }
        if (excludeCancelled) {
            sql += "AND a.anuladaPost=0 ";
            informe.addInfo("filtro", "se excluyen doc.anulados");
        }

        // The gross-price type switches both the summed price column and the title of the sales
        // column, so the two stay consistent.
        String atributoPrecio = "precioNEXAjustado";
        if (priceType == DocumentType.GROSS_PRICE_TYPE) {
            atributoPrecio = "precioBrutoAjustado";
        }

        // Each branch uses the aliases a, b and c, so the single filter fragment fits all three.
        // The sql variable is reused here and now holds the whole query.
        sql = "SELECT Id, codigo, descripcion, SUM (cantidad), SUM(costoTotalNEX), SUM (cantidad*" + atributoPrecio + ") "
                + "FROM "
                + "(SELECT c.id, c.codigo, c.descripcion, b.cantidad, b.costoTotalNEX, b." + atributoPrecio + " "
                + "FROM FacturaV a, DetalleFV b, Producto c "
                + "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc "
                + "AND b.IdProducto=c.Id "
                + sql
                + "UNION ALL "
                + "SELECT c.id, c.codigo, c.descripcion, b.cantidad, b.costoTotalNEX, b." + atributoPrecio + " "
                + "FROM FacturaCV a, DetalleFCV b, Producto c "
                + "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc AND a.idCliente=b.idCliente "
                + "AND b.IdProducto=c.Id "
                + sql
                + "UNION ALL "
                + "SELECT c.id, c.codigo, c.descripcion, b.cantidad, b.costoTotalNEX, b." + atributoPrecio + " "
                + "FROM BoletaV a, DetalleBV b, Producto c "
                + "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc "
                + "AND b.IdProducto=c.Id "
                + sql
                + ") ";

        sql = sql + "GROUP BY Id, Codigo, Descripcion ";
        if (sortOption == 0 || sortOption == 2) {
            sql = sql + "ORDER BY Descripcion";
        } else {
            sql = sql + "ORDER BY Codigo";
        }

        // The replacement needs a space on both sides, so it swaps only the table name, as in ",
        // Producto c".
        if (ProductMemSync.isEnabled(db)) {
            sql = sql.replace(" Producto ", " ProductoMem ");
        }
        informe.loadQuery(db, sql);

        // After the id column is extracted these become columns 5 ($ Margen) and 6 (% Margen),
        // beside code, description, quantity, cost and sales in 0 to 4.
        informe.addColumn("", 0);
        informe.addColumn("", 0);

        informe.extractIdColumn(0, "IdProducto");

        long totalCostos = informe.sumColumn(3);
        long totalValor = informe.sumColumn(4);
        long y = totalValor - totalCostos;
        informe.addInfo("Costo Total", totalCostos);
        informe.addInfo("Venta Total", totalValor);
        informe.addInfo("$ Margen", y);

        // "M": margin relative to cost; otherwise relative to sales
        if (totalValor != 0) {
            BigDecimal aux = new BigDecimal(y).multiply(new BigDecimal(100));
            if (margenPrecisar.equals("M")) {
                if (totalCostos != 0) {
                    informe.addInfoValue("% Margen", aux.divide(new BigDecimal(totalCostos), 2, BigDecimal.ROUND_HALF_UP));
                } else {
                    informe.addInfoValue("% Margen", (Object) "n/a");
                }
            } else {
                informe.addInfoValue("% Margen", aux.divide(new BigDecimal(totalValor), 2, BigDecimal.ROUND_HALF_UP));
            }
        } else {
            informe.addInfoValue("% Margen", (Object) "n/a");
        }

        for (int i = 0; i < informe.getRowCount(); i++) {
            BigDecimal y5 = informe.getBigDecimal(i, 3);
            BigDecimal y6 = informe.getBigDecimal(i, 4);
            BigDecimal y8 = y6.subtract(y5);
            // Adding 0.5 and then truncating with longValue rounds half up for non-negative
            // values. Negative values round toward zero, so -2.3 gives -1.
            BigDecimal y8_sinDecimales = y8.add(new BigDecimal("0.5"));
            long y9 = y8_sinDecimales.longValue();
            informe.setValue(i, 5, y9);

            y5 = y5.add(new BigDecimal("0.5"));
            y5 = new BigDecimal(y5.longValue());
            informe.setValue(i, 3, Util.toCellValue(y5));

            y6 = y6.add(new BigDecimal("0.5"));
            y6 = new BigDecimal(y6.longValue());
            informe.setValue(i, 4, Util.toCellValue(y6));

            // The percentage divides the unrounded margin by the rounded cost or sales. For
            // example, cost 79.6 and sales 100.4 give a margin of 20.8, shown as 21; the
            // percentage is 2080/80 = 26.00 under "M", or 2080/100 = 20.80 otherwise.
            BigDecimal y9_conDecimales = y8.multiply(new BigDecimal(100));
            if (margenPrecisar.equals("M")) {
                if (y5.compareTo(BigDecimal.ZERO) != 0) {
                    informe.setValue(i, 6, y9_conDecimales.divide(y5, 2, BigDecimal.ROUND_HALF_UP));
                } else {
                    informe.setValue(i, 6, (Object) "n/a");
                }
            } else {
                if (y6.compareTo(BigDecimal.ZERO) != 0) {
                    informe.setValue(i, 6, y9_conDecimales.divide(y6, 2, BigDecimal.ROUND_HALF_UP));
                } else {
                    informe.setValue(i, 6, (Object) "n/a");
                }
            }
        }

        // The percentage exists only after this loop, so sorting by it can't be done in SQL.
        // Option 2 first orders by description and then re-sorts the rows in memory.
        if (sortOption == 2) {
            informe.sortByColumn(6, false);
        }

        String tituloPrecioTotal = "$ Vta Total(s/IVA)";
        if (priceType == DocumentType.GROSS_PRICE_TYPE) {
            tituloPrecioTotal = "$ Vta Total(c/IVA)";
        }
        informe.setColumnTitles(new String[] { "Código", "Producto", "Cant.Vendida", "Costo Total", tituloPrecioTotal, "$ Margen",
                "% Margen" });
        informe.setColumnDecimals(6, 2);
        informe.setColumnScale(6, 2);
        // The % column is left out of the totals row.
        informe.setTotalColumns(new int[] { 2, 3, 4, 5 });
        return informe;
    }
}
