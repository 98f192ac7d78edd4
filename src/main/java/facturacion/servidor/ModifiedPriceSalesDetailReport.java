/*
 * Builds a report of sales detail lines comparing each line's adjusted price with its normal
 * price, reading invoice (FacturaV) and receipt (BoletaV) lines in one UNION query. Each argument
 * that is set adds a SQL condition and a report parameter, tipoMonto picks which price columns are
 * selected, and orden picks the ORDER BY. After loading, each row is reworked by column index: the
 * document type becomes a short name, a description that differs from the official one is flagged,
 * and a one-letter amount kind is written. Quantity and difference totals, an average discount
 * percentage and a net or gross label chosen from the rows' kinds are then added as summaries, and
 * helper columns are dropped before titles are set.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

public class ModifiedPriceSalesDetailReport {
    public static DataTable buildModifiedPriceDetailReport(DbSession session, int orden, int idCliente, DateRange rango, int idCategoria, int idSubCategoria, int idProducto, String filtro, boolean soloOficial, int idVendedor, int tipoMonto, boolean flagExtra, boolean soloDiferencia) throws Exception {
        // An empty filter is treated like no filter, so no code or description condition is added.
        if (filtro != null && filtro.length() == 0) {
            filtro = null;
        }
        DataTable dataTable = new DataTable("DETALLE VENTAS A PRECIOS MODIFICADOS");
        // Every condition appended below starts with AND and ends with a space, because it is
        // pasted after the fixed join conditions of both SELECTs.
        String where = "";
        // An id of -1 means no restriction on that field; the same convention holds for every id
        // argument below.
        if (idCategoria != -1) {
            where += "AND c.IdProducto IN (SELECT IdProducto FROM ProdCat WHERE IdCategoria=" + idCategoria + ") ";
            dataTable.addParameter("Categoría de ítems", CategoryStore.queryCategoryName(session, idCategoria));
        }
        if (idSubCategoria != -1) {
            where += "AND c.IdProducto IN (SELECT IdProducto FROM ProdSubCat WHERE IdSubCategoria=" + idSubCategoria + ") ";
            dataTable.addParameter("Categoría de ítems", SubCategoryService.buildFullName(session, idSubCategoria));
        }
        if (idProducto != -1) {
            where += "AND c.IdProducto=" + idProducto + " ";
            dataTable.addParameter("Ítem", ProductoDao.queryDescripcion(session, idProducto));
        }
        // Both ends of the range are inclusive.
        if (rango != null) {
            where += "AND a.FechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' ";
            where += "AND a.FechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "' ";
            dataTable.addParameter("Período", "" + rango);
        }
        if (idCliente != -1) {
            where += "AND a.IdCliente=" + idCliente + " ";
            dataTable.addParameter("Cliente", ClienteServicio.consultarNombre(session, idCliente));
        }
        if (idVendedor != -1) {
            where += "AND a.IdVendedor=" + idVendedor + " ";
            dataTable.addParameter("Vendedor", EmpleadoDao.queryNombre(session, idVendedor));
        }
        if (filtro != null) {
            String filtroNorm = Util.normalize(filtro);
            where += "AND (d.codigoNorm LIKE '" + filtroNorm.replace("'", "''") + "%' OR (";
            String[] palabras = filtroNorm.split(" ");
            for (int i = 0; i < palabras.length; i++) {
                String palabra = palabras[i].replace("'", "''");
                if (i > 0) {
                    where += "AND ";
                }
                // soloOficial searches the product's current description, d, instead of the one
                // stored on the document line, c.
                if (soloOficial) {
                    where += "d.descripcionNorm LIKE '%" + palabra + "%' ";
                } else {
                    where += "c.descripcionNorm LIKE '%" + palabra + "%' ";
                }
            }
            where += ")) ";
            if (soloOficial) {
                dataTable.addParameter("Filtro código/descripción oficial", filtroNorm);
            } else {
                dataTable.addParameter("Filtro código/descripción en documento", filtroNorm);
            }
        }
        // This compares the default total columns, whatever tipoMonto selects.
        if (soloDiferencia) {
            where += "AND c.precioTotalNormal<>c.precioTotalAjustado ";
            dataTable.addParameter("filtro", "sólo detalles con diferencia");
        }
        // whereFinal is shared by both halves of the UNION, so every filter applies to invoices
        // and receipts alike.
        String whereFinal = where + "AND (c.tipo=0 OR c.tipo=4) AND c.idProducto>0 ";
        // These are the default columns, used when tipoMonto is neither MONTO_NETO nor
        // MONTO_BRUTO. Only in this case is the difference computed in SQL as normal minus
        // adjusted.
        String precioUnitAjustado = "c.precioAjustado";
        String precioUnitNormal = "c.precioNormal";
        String precioTotalAjustado = "c.precioTotalAjustado";
        String precioTotalNormal = "c.precioTotalNormal";
        String precioTotalDif = "(c.precioTotalNormal-c.precioTotalAjustado)";
        if (tipoMonto == DocumentType.MONTO_NETO) {
            precioUnitAjustado = "c.precioNEXAjustado";
            precioUnitNormal = "c.precioNEXNormal";
            precioTotalAjustado = "c.precioTotalNEXAjustado";
            precioTotalNormal = "c.precioTotalNEXNormal";
            precioTotalDif = "c.precioTotalNEX";
        } else if (tipoMonto == DocumentType.MONTO_BRUTO) {
            precioUnitAjustado = "c.precioBrutoAjustado";
            precioUnitNormal = "c.precioBrutoNormal";
            precioTotalAjustado = "c.precioTotalBrutoAjustado";
            precioTotalNormal = "c.precioTotalBrutoNormal";
            precioTotalDif = "c.precioTotalBruto";
        }
        // Both SELECTs must keep the same column count and order for UNION ALL. The aliases of the
        // first SELECT are the names that ORDER BY refers to, and the constant 0 column is removed
        // at the end.
        String sqlFacturas = "SELECT a.idCliente, d.id, d.tipo, c.nItem, " + "a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHA, a.Numero AS A_NUMERO, " + "b.Nombre AS B_NOMBRE, " + "c.Cantidad, " + "d.descripcion AS D_DESCRIPCION, " + "c.Descripcion AS C_DESCRIPCION, " + precioUnitAjustado + "," + precioUnitNormal + "," + precioTotalAjustado + "," + precioTotalNormal + "," + precioTotalDif + "," + "a.MontosBrutos, c.Exento, c.NItem AS C_NITEM, 0 " + "FROM FacturaV a, Cliente b, DetalleFV c, Producto d " + "WHERE a.IdCliente=b.Id AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc " + "AND c.idProducto=d.id AND c.cantidad>0 " + whereFinal;
        String sql = sqlFacturas + "UNION ALL " + "SELECT a.idCliente, d.id, d.tipo, c.nItem, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHA, " + "a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, c.Cantidad, " + "d.Descripcion AS D_DESCRIPCION, c.descripcion AS C_DESCRIPCION, " + precioUnitAjustado + "," + precioUnitNormal + "," + precioTotalAjustado + "," + precioTotalNormal + "," + precioTotalDif + ",a.MontosBrutos, c.Exento, c.NItem AS C_NITEM, 0 " + "FROM BoletaV a, Cliente b, DetalleBV c, Producto d " + "WHERE a.IdCliente=b.Id AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc " + "AND c.idProducto=d.id AND c.cantidad>0 " + whereFinal;
        // The ORDER BY sorts the combined result; an orden outside 0 to 5 adds no ORDER BY.
        if (orden == 0) {
            sql = sql + "ORDER BY A_FECHA, A_TIPO, A_NUMERO, C_NITEM";
        } else if (orden == 1) {
            sql = sql + "ORDER BY A_FECHA, D_DESCRIPCION";
        } else if (orden == 2) {
            sql = sql + "ORDER BY A_FECHA, C_DESCRIPCION";
        } else if (orden == 3) {
            sql = sql + "ORDER BY C_DESCRIPCION, A_TIPO, A_NUMERO, C_NITEM";
        } else if (orden == 4) {
            sql = sql + "ORDER BY D_DESCRIPCION, A_TIPO, A_NUMERO, C_NITEM";
        } else if (orden == 5) {
            sql = sql + "ORDER BY B_NOMBRE, A_TIPO, A_NUMERO, C_NITEM";
        }
        dataTable.loadQuery(session, sql);
        // Keeps a hidden copy of the document type, because that column is overwritten with its
        // short name in the loop below.
        dataTable.copyToHidden(4, "tipoDoc");
        // Hiding runs from index 3 down to 0, so one hide cannot shift the index of a column still
        // to be hidden. Afterwards the loop reads A_TIPO at 0, Cantidad at 4, the two descriptions
        // at 5 and 6, the prices at 7 to 11, MontosBrutos at 12 and Exento at 13.
        dataTable.hideColumn(3, "nItem");
        dataTable.hideColumn(2, "tipoProducto");
        dataTable.hideColumn(1, "idProducto");
        dataTable.hideColumn(0, "idCliente");
        // Running sum of quantities, added as a summary after the loop.
        BigDecimal cantidadTotal = BigDecimal.ZERO;
        for (int fila = 0; fila < dataTable.getRowCount(); fila++) {
            dataTable.setValue(fila, 0, (Object) DocumentType.getShortName(((Integer) dataTable.getValue(fila, 0)).intValue()));
            cantidadTotal = cantidadTotal.add((BigDecimal) dataTable.getValue(fila, 4));
            String descOficial = "" + dataTable.getValue(fila, 5);
            String descDocumento = "" + dataTable.getValue(fila, 6);
            // The comparison ignores case. A document description that differs from the current
            // official one is prefixed with (*).
            if (!descDocumento.equalsIgnoreCase(descOficial)) {
                dataTable.setValue(fila, 6, (Object) ("(*)" + descDocumento));
            }
            // Column 12 is rewritten from the zero or non-zero MontosBrutos flag into a letter: e
            // for exempt lines, otherwise n or b depending on whether the document holds net or
            // gross amounts.
            int montosBrutos = ((Integer) dataTable.getValue(fila, 12)).intValue();
            if (((Integer) dataTable.getValue(fila, 13)).intValue() == 1) {
                dataTable.setValue(fila, 12, (Object) "e");
            } else if (montosBrutos == 0) {
                dataTable.setValue(fila, 12, (Object) "n");
                // When a net document is shown in gross, its four unit and total prices are
                // rounded to 2 decimals and the row is marked b. The difference in column 11 is
                // left as read.
                if (tipoMonto == DocumentType.MONTO_BRUTO) {
                    dataTable.setValue(fila, 7, Util.round(dataTable.getDecimal(fila, 7), 2));
                    dataTable.setValue(fila, 8, Util.round(dataTable.getDecimal(fila, 8), 2));
                    dataTable.setValue(fila, 9, Util.round(dataTable.getDecimal(fila, 9), 2));
                    dataTable.setValue(fila, 10, Util.round(dataTable.getDecimal(fila, 10), 2));
                    dataTable.setValue(fila, 12, (Object) "b");
                }
            } else {
                dataTable.setValue(fila, 12, (Object) "b");
                // The mirror case: a gross document shown in net is rounded the same way and
                // marked n.
                if (tipoMonto == DocumentType.MONTO_NETO) {
                    dataTable.setValue(fila, 7, Util.round(dataTable.getDecimal(fila, 7), 2));
                    dataTable.setValue(fila, 8, Util.round(dataTable.getDecimal(fila, 8), 2));
                    dataTable.setValue(fila, 9, Util.round(dataTable.getDecimal(fila, 9), 2));
                    dataTable.setValue(fila, 10, Util.round(dataTable.getDecimal(fila, 10), 2));
                    dataTable.setValue(fila, 12, (Object) "n");
                }
            }
        }
        dataTable.addDecimalSummary("Cantidad de Ítems", cantidadTotal);
        // The difference total is summed as a long; the normal total is summed as a decimal for
        // the percentage.
        long totalDiferencia = dataTable.sumLong(11);
        BigDecimal totalNormal = dataTable.sumDecimal(10);
        BigDecimal descuentoPromedio = null;
        // The average is the difference times 100 over the normal total, at 1 decimal with
        // rounding mode 4 (half up). For example, 150 over 2000 gives 7.5. With a normal total of
        // zero or less it stays null and no percentage is shown.
        if (totalNormal.compareTo(BigDecimal.ZERO) > 0) {
            descuentoPromedio = new BigDecimal(totalDiferencia).multiply(new BigDecimal(100)).divide(totalNormal, 1, 4);
        }
        // Starts as the requested kind; only MONTO_SEGUN_DOCUMENTO can be narrowed by the scan
        // below.
        int tipoMontoEfectivo = tipoMonto;
        // "n" and "e" rows count as one kind, so any mix with "b" leaves tipoMontoEfectivo
        // unchanged and no difference summary is added. A first row of "b" gives the gross label,
        // one of "n" or "e" the net label. With no rows nothing is scanned.
        if (tipoMonto == DocumentType.MONTO_SEGUN_DOCUMENTO && dataTable.getRowCount() > 0) {
            // if every row shares the same kind of amounts, the totals are labelled with that kind
            boolean mismoTipo = true;
            String primerTipo = "" + dataTable.getValue(0, 12);
            int fila = 0;
            // The scan stops at the first row whose kind disagrees with the first row's kind.
            while (true) {
                if (fila >= dataTable.getRowCount()) {
                    break;
                }
                String tipoFila = "" + dataTable.getValue(fila, 12);
                if (tipoFila.equals("b")) {
                    if (!primerTipo.equals("b")) {
                        mismoTipo = false;
                        break;
                    }
                } else if (!primerTipo.equals("n") && !primerTipo.equals("e")) {
                    mismoTipo = false;
                    break;
                }
                fila++;
            }
            if (mismoTipo) {
                if (!primerTipo.equals("b")) {
                    tipoMontoEfectivo = DocumentType.MONTO_NETO;
                } else {
                    tipoMontoEfectivo = DocumentType.MONTO_BRUTO;
                }
            }
        }
        // A negative total difference is labelled a surcharge, and zero or positive a discount. If
        // tipoMontoEfectivo is neither net nor gross, no difference or percentage summary is
        // added.
        if (tipoMontoEfectivo == DocumentType.MONTO_NETO) {
            if (totalDiferencia < 0) {
                dataTable.addLongSummary("Total recargo (neto)", totalDiferencia);
            } else {
                dataTable.addLongSummary("Total descuento (neto)", totalDiferencia);
            }
            if (descuentoPromedio != null) {
                dataTable.addDecimalSummary("% descto promedio", descuentoPromedio);
            }
        } else if (tipoMontoEfectivo == DocumentType.MONTO_BRUTO) {
            if (totalDiferencia < 0) {
                dataTable.addLongSummary("Total recargo (bruto)", totalDiferencia);
            } else {
                dataTable.addLongSummary("Total descuento (bruto)", totalDiferencia);
            }
            if (descuentoPromedio != null) {
                dataTable.addDecimalSummary("% descto promedio", descuentoPromedio);
            }
        }
        // Removes the constant 0, C_NITEM and Exento columns from the highest index down, leaving
        // the 13 columns titled next.
        dataTable.removeColumn(15);
        dataTable.removeColumn(14);
        dataTable.removeColumn(13);
        dataTable.setColumnTitles(new String[]{"Doc", "Fecha", "Número", "Cliente", "Cantidad", "Desc.Oficial Actual", "Descripción en Documento", "$ Unit.Ajus.", "$ Unit.Normal", "$ Total Ajus.", "$ Total Normal", "$ Total Dif.", "neb"});
        dataTable.setColumnFormat(4, DataTable.FORMAT_NUMBER);
        dataTable.setColumnFormat(7, DataTable.FORMAT_PRICE);
        dataTable.setColumnFormat(8, DataTable.FORMAT_PRICE);
        dataTable.setTotalColumns(new int[]{2, 4, 7, 8, 9, 10, 11});
        // When one product is chosen, its name is already a parameter, so the official description
        // column is hidden. Otherwise that column is linked to the product through the hidden
        // idProducto.
        if (idProducto != -1) {
            dataTable.setColumnHidden(5, true);
        } else {
            dataTable.setColumnLookup(5, "Producto.descripcion", "idProducto");
        }
        // The client name links to its record through the hidden idCliente.
        dataTable.setColumnLink(3, "Cliente.nombre", "idCliente", true, true);
        return dataTable;
    }
}
