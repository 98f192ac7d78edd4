/*
 * Builds a historical stock report with one row per product, optionally valued at cost or at sale
 * price, from the voucher lines recorded up to a date or a voucher order.
 * buildStockMovementsReport runs one UNION ALL query over entry, exit and adjustment voucher
 * lines, plus transfer lines when a warehouse is chosen. Its rows are sorted so that each
 * product's lines are adjacent. buildStockHistoryReport then sums each run of equal product ids
 * into one stock figure, drops zero results, multiplies by the last line's cost or price and adds
 * totals. Filters recorded by the movement query are copied onto the final table.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.util.Vector;

import reutil.Util;

public class StockHistoryReport2 {

    public static reutil.DataTable buildStockHistoryReport(reutil.DbSession session, int orden, reutil.DateValue fecha, int lastDocId, int idBodega,
                                             int idClasificacion, int idCategoria,
                                             int idSubCategoria, int idProducto,
                                             String filter, boolean conStockPositivo,
                                             int idListaPrecios,
                                             boolean costoActual,
                                             boolean costoHistorico, boolean precioNeto,
                                             boolean precioBruto, int idProvCompra,
                                             int idProvExcluido) throws Exception {

        // A date becomes the range from 1 Jan 2000 through that date, so vouchers issued after it
        // are left out; without a date no date condition is applied.
        reutil.DateRange rango = null;
        if (fecha != null) {
            rango = new reutil.DateRange(new reutil.DateValue(1, 1, 2000), fecha);
        }

        // costoHistorico is passed as endCost, which switches the query's cost column from the
        // product's current cost to the voucher lines' own costs.
        reutil.DataTable dtp = buildStockMovementsReport(session, orden, idBodega, rango, lastDocId,
                                                     idClasificacion, idCategoria,
                                                     idSubCategoria, idProducto,
                                                     filter, idListaPrecios,
                                                     costoHistorico, precioBruto, idProvCompra,
                                                     idProvExcluido);

        reutil.DataTable dt = new reutil.DataTable("STOCK HISTÓRICO");
        // The first true valuation flag picks the title; with none set, the plain title stays and
        // the value columns are hidden further down.
        if (costoActual) {
            dt.setTitle("STOCK HISTÓRICO VALORIZADO AL COSTO ACTUAL");
        } else if (costoHistorico) {
            dt.setTitle("STOCK HISTÓRICO VALORIZADO AL COSTO HISTÓRICO");
        } else if (precioNeto) {
            dt.setTitle("STOCK HISTÓRICO VALORIZADO AL PRECIO VENTA(neto)");
        } else if (precioBruto) {
            dt.setTitle("STOCK HISTÓRICO VALORIZADO AL PRECIO VENTA(c/IVA)");
        }

        if (fecha != null) {
            dt.addSubtitle("En la fecha: " + reutil.DateFormatter.toDisplayString(fecha)
                    + " (se descartan vales de fecha posterior)");
        }

        dt.setFilters(dtp.getFilters());


        // pv means valued at cost, p at sale price and vv either; when both kinds are set, the
        // cost column is used.
        boolean pv = costoActual || costoHistorico;
        boolean p = precioNeto || precioBruto;
        boolean vv = pv || p;
        for (int i = 0; i < dtp.rowCount(); i++) {
            // Column 4 of the movement table is the line quantity. The inner loop advances i over
            // every following row of the same product, so i ends on that product's last line,
            // whose names, code and cost or price fill the output row; lines of 2, -1 and 3 units
            // give a stock of 4.
            int idp = ((Integer) dtp.getValue(i, "IdProducto")).intValue();
            BigDecimal stock = dtp.getDecimal(i, 4);
            // sumar los movimientos consecutivos del mismo producto
            for (int j = i + 1; j < dtp.rowCount(); j++) {
                if (idp == ((Integer) dtp.getValue(j, "IdProducto")).intValue()) {
                    stock = stock.add(dtp.getDecimal(j, 4));
                    i++;
                } else
                    break;
            }
            // Products whose lines net to zero are never listed; with conStockPositivo, negative
            // totals are dropped as well.
            if (stock.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            if (conStockPositivo && stock.compareTo(BigDecimal.ZERO) < 0) {
                continue;
            }

            // Output columns are category, subcategory, code, description, stock and unit value,
            // with the product id as a placeholder in column 6.
            Vector rec = new Vector();
            rec.add(dtp.getValueAt(i, 0));
            rec.add(dtp.getValueAt(i, 1));
            rec.add(dtp.getValueAt(i, 5));
            rec.add(dtp.getValueAt(i, 6));
            rec.add(stock);
            if (pv) {
                rec.add(dtp.getValue(i, "CostoNEX"));
            } else if (p) {
                rec.add(dtp.getValue(i, "PrecioNEX"));
            } else {
                rec.add(BigDecimal.ZERO);
            }
            rec.add(dtp.getValue(i, "IdProducto"));
            dt.addRow(rec);
        }

        // The id is copied to a hidden column for the links added at the end, which leaves visible
        // column 6 free to be overwritten by the stock amount.
        dt.copyToHiddenColumn(6, "IdProducto");

        int stockSinCosto = 0;
        if (vv) {
            for (int i = 0; i < dt.rowCount(); i++) {
                BigDecimal sto = (BigDecimal) dt.getValueAt(i, 4);
                BigDecimal cos = (BigDecimal) dt.getValueAt(i, 5);
                // The amount is stock times unit value plus 0.5, truncated by longValue; 3 units
                // at 1.25 give 3.75 + 0.5 = 4.25, stored as 4.
                long vt = sto.multiply(cos).add(new BigDecimal("0.5")).longValue();
                dt.setValueAt(i, 6, new Long(vt));
                // Rows with a zero unit value are counted, but the count is reported only for cost
                // valuations.
                if (cos.compareTo(BigDecimal.ZERO) == 0) {
                    stockSinCosto++;
                }
            }
        }

        // The row count equals the number of distinct products because each product was merged
        // into a single row above.
        dt.addTotal("Productos distintos", dt.rowCount());
        dt.addDecimalTotal("Stock Total", dt.sumDecimalColumn(4));

        if (vv) {
            String etiq = "$ Total del Stock (neto)";
            // Only precioBruto reads VAT-inclusive prices, so it alone changes the label.
            if (precioBruto) {
                etiq = "$ Total del Stock (c/iva)";
            }
            dt.addTotal(etiq, dt.sumLongColumn(6));
            if (pv && stockSinCosto != 0) {
                dt.addTotal("Productos sin costo registrado", stockSinCosto);
            }
        }

        if (pv) {
            dt.setHeaders(new String[] {"Categoría", "SubCategoría", "Cód.", "Producto",
                          "Stock", "Valor Costo", "$ en Stock"});
        } else {
            dt.setHeaders(new String[] {"Categoría", "SubCategoría", "Cód.", "Producto",
                          "Stock", "Valor Venta", "$ en Stock"});
        }
        dt.setColumnFormat(4, reutil.DataTable.QUANTITY_FORMAT);
        dt.setColumnFormat(5, reutil.DataTable.PRICE_FORMAT);
        dt.setNumericColumns(new int[] {4, 5, 6});
        // Without valuation, column 5 holds zeros and column 6 still holds the product id, so both
        // are hidden.
        if (!vv) {
            dt.setColumnHidden(6, true);
            dt.setColumnHidden(5, true);
        }

        // The unclassified placeholder names are shown as blank cells.
        dt.replaceValue(0, "* sin clasificar *", "");
        dt.replaceValue(1, "* sin clasificar *", "");
        // Description and code cells link to the product through the hidden idProducto column.
        dt.linkColumn(3, "Producto.descripcion", "idProducto");
        dt.linkColumn(2, "Producto.codigo", "idProducto", true);

        return dt;
    }

    /**
     * Returns one row per voucher line that matches the filters. The visible columns are Cat,
     * SubCat, voucher number, date, quantity, code and item. IdProducto, Tipo,
     * IdBodegaDestinoTraspaso, CostoNEX and PrecioNEX are hidden columns. An id of -1, or a null
     * or empty filter, means no restriction.
     */
    private static reutil.DataTable buildStockMovementsReport(reutil.DbSession session, int orden, int idBodega,
                                                 reutil.DateRange rango, int lastDocId,
                                                 int idClasificacion, int idCategoria,
                                                 int idSubCategoria, int idProducto,
                                                 String filter, int idListaPrecios,
                                                 boolean endCost, boolean precioBruto, int idProvCompra,
                                                 int idProvExcluido) throws Exception {

        // An empty filter text is treated exactly like no filter.
        if (filter != null) {
            if (filter.length() == 0) {
                filter = null;
            }
        }

        reutil.DataTable dt = new reutil.DataTable("ACTUALIZACIONES DE STOCK (detalle)");

        // fwc collects the conditions shared by the voucher subqueries, using alias a for the
        // line, b for the voucher header and c for the product; fwb is the transfer variant and
        // differs only in its warehouse test.
        String fwc = "";
        String fwb = "";
        if (idCategoria != -1) {
            fwc += "AND c.Id IN (SELECT IdProducto FROM ProdCat WHERE IdCategoria=" + idCategoria + ") ";
            dt.addFilter("Categoría de Productos", CategoryStore.queryCategoryName(session, idCategoria));
        }
        if (idSubCategoria != -1) {
            fwc += "AND c.Id IN (SELECT IdProducto FROM ProdSubCat WHERE IdSubCategoria=" + idSubCategoria + ") ";
            dt.addFilter("Categoría de Productos", SubCategoryService.buildFullName(session, idSubCategoria));
        }
        if (idProducto != -1) {
            fwc += "AND c.Id=" + idProducto + " ";
            dt.addFilter("Producto", ProductoDao.queryDescripcion(session, idProducto));
        }
        // Both date bounds are inclusive, so vouchers issued on the end date are counted.
        if (rango != null) {
            fwc += "AND b.FechaEmision>='" + reutil.DateFormatter.toSqlString(rango.start) + "' ";
            fwc += "AND b.FechaEmision<='" + reutil.DateFormatter.toSqlString(rango.end) + "' ";
        }

        // Keeps products that appear on a purchase invoice or purchase guide line of this
        // supplier, with both the header and the line carrying its id.
        if (idProvCompra != -1) {
            fwc += "AND (c.id IN (SELECT b.idProducto FROM FacturaC a, DetalleFC b ";
            fwc += "WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND a.idProveedor=" + idProvCompra + " AND b.idProveedor=" + idProvCompra + ") ";
            fwc += "OR c.id IN (SELECT b.idProducto FROM GuiaC a, DetalleGC b ";
            fwc += "WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND a.idProveedor=" + idProvCompra + " AND b.idProveedor=" + idProvCompra + ")) ";
            dt.addFilter("Productos comprados alguna vez a", ProveedorDao.queryNombre(session, idProvCompra));
        }

        // Keeps products bought, by invoice or guide, from some supplier other than the excluded
        // one; a product bought only from that supplier drops out.
        if (idProvExcluido != -1) {
            fwc += "AND (c.id IN (SELECT b.idProducto FROM FacturaC a, DetalleFC b ";
            fwc += "WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND a.idProveedor=b.idProveedor AND a.idProveedor<>" + idProvExcluido + ") ";
            fwc += " OR c.id IN (SELECT b.idProducto FROM GuiaC a, DetalleGC b ";
            fwc += "WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND a.idProveedor=b.idProveedor AND a.idProveedor<>" + idProvExcluido + ")) ";
            dt.addFilter("Productos comprados alguna vez a algún proveedor distinto de ", ProveedorDao.queryNombre(session, idProvExcluido));
        }

        // Limits lines to vouchers whose idDoc is at most lastDocId, so the history can be cut at
        // a given voucher order.
        if (lastDocId != -1) {
            fwc += "AND b.idDoc<=" + lastDocId + " ";
            dt.addFilter("hasta Vale c/N°Orden", "" + lastDocId);
        }

        if (filter != null) {
            filter = Util.normalize(filter);
            // The normalized text is turned into a code/description condition on alias c by
            // DteImporter.
            String cfwc = DteImporter.buildCodeDescFilter(filter, "c");
            fwc += cfwc;
            dt.addFilter("Filtro código/descripción", filter);
        }

        // fwb copies the shared conditions before the warehouse test is added, so the transfer
        // subquery can use its own warehouse test.
        fwb += fwc;
        if (idBodega != -1) {
            dt.addFilter("Bodega", BodegaService.cargarNombre(session, idBodega));
            fwc += "AND a.IdBodega=" + idBodega + " ";
            // A transfer line matches when the warehouse is either its origin or its destination;
            // its sign is settled after loading.
            fwb += "AND (a.IdBodega=" + idBodega + " OR a.IdBodegaDestinoTraspaso="
                    + idBodega + ") ";
        }

        String precioStr = "precioNEX";
        if (precioBruto) {
            precioStr = "precioBruto";
        }

        // By default every subquery values lines at the product's current cost; with endCost,
        // entry lines use costoNEXPosterior from the line and the other kinds use the line's own
        // costoNEX.
        String costo1 = "c.costoNEX";
        String costo2 = "c.costoNEX";
        String costo3 = "c.costoNEX";
        String costo4 = "c.costoNEX";
        if (endCost) {
            costo1 = "a.costoNEXPosterior";
            costo2 = "a.costoNEX";
            costo3 = "a.costoNEX";
            costo4 = "a.costoNEX";
        }

        String qry = "";
        // Each subquery yields the same 13 columns: voucher idDoc, product id, a constant voucher
        // type, destination warehouse (0 except for transfers), cost, price from the chosen list,
        // category and subcategory names, voucher number, date, quantity, code and description.
        // The DetalleLP join keeps only products priced in idListaPrecios.
        qry += "SELECT b.idDoc AS B_IDDOC, c.Id AS C_ID, " + facturacion.ent.DocumentType.ENTRY_VOUCHER + ", 0, " + costo1 + ", d." + precioStr + ", ";
        qry += "g.nombre AS G_NOMBRE, f.nombre AS F_NOMBRE, b.numero AS B_NUMERO, b.FechaEmision, a.Cantidad, c.Codigo AS C_CODIGO, c.Descripcion AS C_DESCRIPCION ";
        qry += "FROM DetalleVE a, ValeEntrada b, Producto c, DetalleLP d, ";
        qry += "ProdSubCat e, SubCategoria f, Categoria g ";
        qry += "WHERE a.nDoc=b.numero AND a.IdProducto=c.Id AND c.id=d.idProducto ";
        qry += "AND c.id=e.idProducto AND e.idSubCategoria=f.id AND f.idCategoria=g.id ";
        qry += "AND d.idListaPrecios=" + idListaPrecios + " AND g.idClasificacion=" + idClasificacion + " ";
        qry += fwc;

        qry += "UNION ALL ";

        qry += "SELECT b.idDoc AS B_IDDOC, c.Id AS C_ID, " + facturacion.ent.DocumentType.EXIT_VOUCHER + ", 0, " + costo2 + ", d." + precioStr + ", ";
        qry += "g.nombre AS G_NOMBRE, f.nombre AS F_NOMBRE, b.numero AS B_NUMERO, b.FechaEmision, a.Cantidad, c.Codigo AS C_CODIGO, c.Descripcion AS C_DESCRIPCION ";
        qry += "FROM DetalleVS a, ValeSalida b, Producto c, DetalleLP d, ";
        qry += "ProdSubCat e, SubCategoria f, Categoria g ";
        qry += "WHERE a.nDoc=b.numero AND a.IdProducto=c.Id AND c.id=d.idProducto ";
        qry += "AND c.id=e.idProducto AND e.idSubCategoria=f.id AND f.idCategoria=g.id ";
        qry += "AND d.idListaPrecios=" + idListaPrecios + " AND g.idClasificacion=" + idClasificacion + " ";
        qry += fwc;

        qry += "UNION ALL ";

        qry += "SELECT b.idDoc AS B_IDDOC, c.Id AS C_ID, " + facturacion.ent.DocumentType.ADJUSTMENT_VOUCHER + ", 0, " + costo3 + ", d." + precioStr + ", ";
        qry += "g.nombre AS G_NOMBRE, f.nombre AS F_NOMBRE, b.numero AS B_NUMERO, b.FechaEmision, a.Cantidad, c.Codigo AS C_CODIGO, c.Descripcion AS C_DESCRIPCION ";
        qry += "FROM DetalleVA a, ValeAjuste b, Producto c, DetalleLP d, ";
        qry += "ProdSubCat e, SubCategoria f, Categoria g ";
        qry += "WHERE a.nDoc=b.numero AND a.IdProducto=c.Id AND c.id=d.idProducto ";
        qry += "AND c.id=e.idProducto AND e.idSubCategoria=f.id AND f.idCategoria=g.id ";
        qry += "AND d.idListaPrecios=" + idListaPrecios + " AND g.idClasificacion=" + idClasificacion + " ";
        qry += fwc;

        // Transfer lines are read only when a warehouse is selected; without one the result holds
        // entry, exit and adjustment lines only.
        if (idBodega != -1) {
            qry += "UNION ALL ";
            qry += "SELECT b.idDoc AS B_IDDOC, c.Id AS C_ID, " + facturacion.ent.DocumentType.TRANSFER_VOUCHER + ", a.IdBodegaDestinoTraspaso, " + costo4 + ", d." + precioStr + ", ";
            qry += "g.nombre AS G_NOMBRE, f.nombre AS F_NOMBRE, b.numero AS B_NUMERO, b.FechaEmision, a.Cantidad, c.Codigo AS C_CODIGO, c.Descripcion AS C_DESCRIPCION ";
            qry += "FROM DetalleVT a, ValeTraspaso b, Producto c, DetalleLP d, ";
            qry += "ProdSubCat e, SubCategoria f, Categoria g ";
            qry += "WHERE a.nDoc=b.numero AND a.IdProducto=c.Id AND c.id=d.idProducto ";
            qry += "AND c.id=e.idProducto AND e.idSubCategoria=f.id AND f.idCategoria=g.id ";
            qry += "AND d.idListaPrecios=" + idListaPrecios + " AND g.idClasificacion=" + idClasificacion + " ";
            qry += fwb;
        }

        // Every order ends in C_ID, B_IDDOC, and the keys before it depend only on the product and
        // its category names, so a product's lines come out together in voucher order, as the
        // caller's summing loop requires.
        if (orden == 0) {
            qry += "ORDER BY C_DESCRIPCION, C_CODIGO, C_ID, B_IDDOC ";
        } else if (orden == 1) {
            qry += "ORDER BY C_CODIGO, C_DESCRIPCION, C_ID, B_IDDOC ";
        } else if (orden == 2) {
            qry += "ORDER BY G_NOMBRE, F_NOMBRE, C_DESCRIPCION, C_CODIGO, C_ID, B_IDDOC";
        } else {
            qry += "ORDER BY G_NOMBRE, F_NOMBRE, C_CODIGO, C_DESCRIPCION, C_ID, B_IDDOC";
        }

        if (ProductMemSync.isEnabled(session)) {
            // The spaces around the name limit the swap to the Producto table itself and leave
            // names such as ProdSubCat untouched.
            qry = qry.replace(" Producto ", " ProductoMem ");
        }

        dt.load(session, qry);

        // After idDoc is dropped, columns are moved from index 4 down to 0, so each move leaves
        // the lower indices still to be moved unchanged; the visible result is Cat, SubCat,
        // number, date, quantity, code, item.
        dt.removeColumn(0);
        dt.moveToHiddenColumn(4, "PrecioNEX");
        dt.moveToHiddenColumn(3, "CostoNEX");
        dt.moveToHiddenColumn(2, "IdBodegaDestinoTraspaso");
        dt.moveToHiddenColumn(1, "Tipo");
        dt.moveToHiddenColumn(0, "IdProducto");

        if (idBodega == -1) {
            dt.setHeaders(new String[] {"Cat", "SubCat", "ID", "Fecha", "Cantidad", "Cód.", "Ítem"});
            dt.setColumnFormat(4, reutil.DataTable.QUANTITY_FORMAT);
            dt.setNumericColumns(new int[] {4});
        } else {
            // los traspasos hacia otra bodega restan stock de la bodega consultada
            for (int i = 0; i < dt.rowCount(); i++) {
                if (((Integer) dt.getValue(i, "Tipo")).intValue() == facturacion.ent.DocumentType.TRANSFER_VOUCHER) {
                    // A null destination counts as 0, and any destination other than idBodega
                    // negates the quantity: a line moving 5 units out to another warehouse becomes
                    // -5, while one arriving at idBodega stays +5.
                    int b = 0;
                    if (dt.getValue(i, "IdBodegaDestinoTraspaso") != null) {
                        b = ((Integer) dt.getValue(i, "IdBodegaDestinoTraspaso")).intValue();
                    }
                    if (idBodega != b) {
                        dt.setValueAt(i, 4, dt.getDecimal(i, 4).negate());
                    }
                }
            }
            dt.setHeaders(new String[] {"Cat", "SubCat", "ID", "Fecha", "Cantidad", "Cód.", "Ítem"});
            dt.setColumnFormat(4, reutil.DataTable.QUANTITY_FORMAT);
            dt.setNumericColumns(new int[] {4});
        }

        return dt;
    }
}
