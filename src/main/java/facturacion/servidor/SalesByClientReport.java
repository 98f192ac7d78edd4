/*
 * Builds a per-client sales report as a DataTable from a single SQL aggregate query. The caller's
 * filters become SQL fragments pasted into every arm of a UNION ALL over invoices, receipts, debit
 * notes, credit notes and FacturaCV, and each active filter also adds an info entry to the table.
 * With no category or subcategory the amounts come from document headers; otherwise they come from
 * detail lines joined to the product category tables. Rows are grouped per client, optionally
 * ordered, totalled, and then renumbered from 1.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class SalesByClientReport {
    /**
     * Every id filter uses -1 for any. tipo_A picks the amount source, and any value other than
     * GROSS_TOTAL selects net plus exempt amounts. Only NET_PLUS_EXEMPT gets the Neto+Exento
     * label, so a third value gets net plus exempt amounts under the Monto label.
     */
    public static DataTable salesByClient(DbSession s,
                                                      int ordenadoPor /*
                                                                 * 0=Venta,
								 * 1=Nombre Cliente
								 */,
                                                      DateRange rango,
                                                      int idCliente /* -1=Cualquiera */,
                                                      int idCategoria /*
                                                                * -1=Cualquiera,
								 * si no, entonces
								 * idSubCategoria
								 * debe ser -1
								 */,
                                                      int idSubCategoria /*
                                                                   * -1=Cualquiera
								 */,
                                                      int idTipoCliente /* -1=Cualquiera */,
                                                      int idVendedor /* -1:Cualquiera */,
                                                      int tipo_A /* DocumentType.GROSS_TOTAL | DocumentType.NET_PLUS_EXEMPT */
    ) throws Exception {
        DataTable tb = new DataTable("VENTAS POR CLIENTE");
        // Header-level path, taken only when both item filters are -1. If idCategoria is set, the
        // category path below wins and idSubCategoria is ignored.
        if (idCategoria == -1 && idSubCategoria == -1) {
            String filtro = "";
            if (rango != null) {
                // In this branch alias a is the sales document and c is the client, so every
                // fragment must use those aliases. The same fragment is pasted into all five UNION
                // arms, and both date bounds are inclusive.
                filtro += "AND a.FechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' "
                        + "AND a.FechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "' ";
                tb.addInfo("Período", "" + rango);
            }
            // The client, client type and seller filters each also look up a name, so the report
            // header shows what was filtered.
            if (idCliente != -1) {
                filtro += "AND a.IdCliente=" + idCliente + " ";
                tb.addInfo("Cliente", ClienteServicio.consultarNombre(s, idCliente));
            }
            if (idTipoCliente != -1) {
                filtro += "AND c.IdTipo=" + idTipoCliente + " ";
                tb.addInfo("Tipo Cliente", CustomerTypeService.queryName(s, idTipoCliente));
            }
            if (idVendedor != -1) {
                filtro += "AND a.IdVendedor=" + idVendedor + " ";
                tb.addInfo("Vendedor", EmpleadoDao.queryNombre(s, idVendedor));
            }
            // Amount expression per document row: net plus exempt by default, gross total only for
            // GROSS_TOTAL.
            String PLATA;
            PLATA = "(a.Neto+a.Exento)";
            if (tipo_A == DocumentType.GROSS_TOTAL) {
                PLATA = "a.monto";
            }
            // Credit notes (NotaCV) enter with a negated amount so they reduce the client's sum.
            // For example, an invoice of 1000 and a credit note of 200 for the same client give
            // 800. The literal empty-string second column is kept in the select list.
            String sqlDt = "SELECT Id, '', Rut, Nombre, SUM(PLATA) AS Monto "
                    + "FROM (SELECT c.Id, c.Rut, c.Nombre, " + PLATA + " AS PLATA "
                    + "FROM Cliente c, FacturaV a WHERE c.Id=a.IdCliente " + filtro + " "
                    + "UNION ALL "
                    + "SELECT c.Id, c.Rut, c.Nombre, " + PLATA + " AS PLATA "
                    + "FROM Cliente c, BoletaV a WHERE c.Id=a.IdCliente " + filtro
                    + "UNION ALL "
                    + "SELECT c.Id, c.Rut, c.Nombre, " + PLATA + " AS PLATA "
                    + "FROM Cliente c, NotaDV a WHERE c.Id=a.IdCliente " + filtro
                    + "UNION ALL "
                    + "SELECT c.Id, c.Rut, c.Nombre, -" + PLATA + " AS PLATA "
                    + "FROM Cliente c, NotaCV a WHERE c.Id=a.IdCliente " + filtro
                    + "UNION ALL "
                    + "SELECT c.Id, c.Rut, c.Nombre, " + PLATA + " AS PLATA "
                    + "FROM Cliente c, FacturaCV a WHERE c.Id=a.IdCliente " + filtro + ") ";
            sqlDt += "GROUP BY Id, Rut, Nombre ";
            // Any ordenadoPor other than 0 or 1 appends no ORDER BY, leaving row order to the
            // database.
            switch (ordenadoPor) {
                case 0: // Monto Venta
                    sqlDt += "ORDER BY Monto DESC";
                    break;
                case 1: // Nombre Cliente
                    sqlDt += "ORDER BY Nombre";
                    break;
            }
            tb.loadQuery(s, sqlDt);
            tb.setColumnId(0, "IdCliente");
            // Header amounts are summed as long here, unlike the category path, which sums
            // decimals.
            if (tipo_A == DocumentType.NET_PLUS_EXEMPT) {
                tb.addTotal("Neto+Exento", tb.sumColumnLong(3));
                tb.formatNumericColumn(3);
                tb.setHeaders(new String[]{"N", "RUT", "Cliente", "Neto+Exento"});
            } else {
                tb.addTotal("Monto Total", tb.sumColumnLong(3));
                tb.formatNumericColumn(3);
                tb.setHeaders(new String[]{"N", "RUT", "Cliente", "Monto"});
            }
        } else {
            // Por categoría o subcategoría
            String filtro = "";
            // In this branch the aliases swap: b is the document and a is the client. The
            // client-type filter therefore uses a.IdTipo while the date, client and seller filters
            // use b.
            if (rango != null) {
                filtro += "AND b.FechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' "
                        + "AND b.FechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "' ";
                tb.addInfo("Período", "" + rango);
            }
            if (idCliente != -1) {
                filtro += "AND b.IdCliente=" + idCliente + " ";
                tb.addInfo("Cliente", ClienteServicio.consultarNombre(s, idCliente));
            }
            if (idVendedor != -1) {
                filtro += "AND b.IdVendedor=" + idVendedor + " ";
                tb.addInfo("Vendedor", EmpleadoDao.queryNombre(s, idVendedor));
            }
            if (idTipoCliente != -1) {
                filtro += "AND a.IdTipo=" + idTipoCliente + " ";
                tb.addInfo("Tipo Cliente", CustomerTypeService.queryName(s, idTipoCliente));
            }
            // Line-level amount column: PrecioTotalNEX by default, PrecioTotalBruto for
            // GROSS_TOTAL. Each line is then multiplied by its FactorDescuento.
            String PLATA = "PrecioTotalNEX";
            if (tipo_A == DocumentType.GROSS_TOTAL) {
                PLATA = "PrecioTotalBruto";
            }
            String sqlDt;
            // Category filter joins detail lines through ProdCat. A line of 500 with factor 0.9
            // contributes 450, and a credit-note line with the same values contributes -450. Only
            // the FacturaCV arm also matches the client id on the detail row.
            if (idCategoria != -1) {
                tb.addInfo("Categoría de ítems", CategoryStore.queryCategoryName(s, idCategoria));
                sqlDt = "SELECT Id, '', Rut, Nombre, SUM (PLATA) AS Monto "
                        + "FROM (SELECT a.Id, a.Rut, a.Nombre, (c." + PLATA + "*c.FactorDescuento) AS PLATA "
                        + "FROM Cliente a, FacturaV b, DetalleFV c, ProdCat e "
                        + "WHERE a.Id=b.IdCliente AND b.Numero=c.NDoc AND b.Tipo=c.TipoDoc "
                        + "AND c.IdProducto=e.IdProducto "
                        + "AND e.IdCategoria=" + idCategoria + " " + filtro
                        + "UNION ALL "
                        + "SELECT a.Id, a.Rut, a.Nombre, (c." + PLATA + "*c.FactorDescuento) AS PLATA "
                        + "FROM Cliente a, BoletaV b, DetalleBV c, ProdCat e "
                        + "WHERE a.Id=b.IdCliente AND b.Numero=c.NDoc AND b.Tipo=c.TipoDoc "
                        + "AND c.IdProducto=e.IdProducto "
                        + "AND e.IdCategoria=" + idCategoria + " " + filtro
                        + "UNION ALL "
                        + "SELECT a.Id, a.Rut, a.Nombre, (c." + PLATA + "*c.FactorDescuento) AS PLATA "
                        + "FROM Cliente a, FacturaCV b, DetalleFCV c, ProdCat e "
                        + "WHERE a.Id=b.IdCliente AND b.Numero=c.NDoc AND b.Tipo=c.TipoDoc "
                        + "AND b.IdCliente=c.IdCliente AND c.IdProducto=e.IdProducto "
                        + "AND e.IdCategoria=" + idCategoria + " " + filtro
                        + "UNION ALL "
                        + "SELECT a.Id, a.Rut, a.Nombre, (c." + PLATA + "*c.FactorDescuento) AS PLATA "
                        + "FROM Cliente a, NotaDV b, DetalleNDV c, ProdCat e "
                        + "WHERE a.Id=b.IdCliente AND b.Numero=c.NDoc AND b.Tipo=c.TipoDoc "
                        + "AND c.IdProducto=e.IdProducto "
                        + "AND e.IdCategoria=" + idCategoria + " " + filtro
                        + "UNION ALL "
                        + "SELECT a.Id, a.Rut, a.Nombre, (-c." + PLATA + "*c.FactorDescuento) AS PLATA "
                        + "FROM Cliente a, NotaCV b, DetalleNCV c, ProdCat e "
                        + "WHERE a.Id=b.IdCliente AND b.Numero=c.NDoc AND b.Tipo=c.TipoDoc "
                        + "AND c.IdProducto=e.IdProducto "
                        + "AND e.IdCategoria=" + idCategoria + " " + filtro + ") ";
            } else {
                // Subcategory path joins through ProdSubCat instead, and the info entry shows the
                // subcategory's full name.
                tb.addInfo("Categoría de ítems", SubCategoryService.buildFullName(s, idSubCategoria));
                sqlDt = "SELECT Id, '', Rut, Nombre, SUM (PLATA) AS Monto "
                        + "FROM (SELECT a.Id, a.Rut, a.Nombre, (c." + PLATA + "*c.FactorDescuento) AS PLATA "
                        + "FROM Cliente a, FacturaV b, DetalleFV c, ProdSubCat e "
                        + "WHERE a.Id=b.IdCliente AND b.Numero=c.NDoc AND b.Tipo=c.TipoDoc "
                        + "AND c.IdProducto=e.IdProducto "
                        + "AND e.IdSubCategoria=" + idSubCategoria + " " + filtro
                        + "UNION ALL "
                        + "SELECT a.Id, a.Rut, a.Nombre, (c." + PLATA + "*c.FactorDescuento) AS PLATA "
                        + "FROM Cliente a, BoletaV b, DetalleBV c, ProdSubCat e "
                        + "WHERE a.Id=b.IdCliente AND b.Numero=c.NDoc AND b.Tipo=c.TipoDoc "
                        + "AND c.IdProducto=e.IdProducto "
                        + "AND e.IdSubCategoria=" + idSubCategoria + " " + filtro
                        + "UNION ALL "
                        + "SELECT a.Id, a.Rut, a.Nombre, (c." + PLATA + "*c.FactorDescuento) AS PLATA "
                        + "FROM Cliente a, FacturaCV b, DetalleFCV c, ProdSubCat e "
                        + "WHERE a.Id=b.IdCliente AND b.Numero=c.NDoc AND b.Tipo=c.TipoDoc "
                        + "AND b.IdCliente=c.IdCliente AND c.IdProducto=e.IdProducto "
                        + "AND e.IdSubCategoria=" + idSubCategoria + " " + filtro + " "
                        + "UNION ALL "
                        + "SELECT a.Id, a.Rut, a.Nombre, (c." + PLATA + "*c.FactorDescuento) AS PLATA "
                        + "FROM Cliente a, NotaDV b, DetalleNDV c, ProdSubCat e "
                        + "WHERE a.Id=b.IdCliente AND b.Numero=c.NDoc AND b.Tipo=c.TipoDoc "
                        + "AND c.IdProducto=e.IdProducto "
                        + "AND e.IdSubCategoria=" + idSubCategoria + " " + filtro + " "
                        + "UNION ALL "
                        + "SELECT a.Id, a.Rut, a.Nombre, (-c." + PLATA + "*c.FactorDescuento) AS PLATA "
                        + "FROM Cliente a, NotaCV b, DetalleNCV c, ProdSubCat e "
                        + "WHERE a.Id=b.IdCliente AND b.Numero=c.NDoc AND b.Tipo=c.TipoDoc "
                        + "AND c.IdProducto=e.IdProducto "
                        + "AND e.IdSubCategoria=" + idSubCategoria + " " + filtro + ") ";
            }
            // Grouping and ordering mirror the header path; ordenadoPor values other than 0 or 1
            // add no ORDER BY.
            sqlDt += "GROUP BY Id, Rut, Nombre ";
            switch (ordenadoPor) {
                case 0: // Monto Venta
                    sqlDt += "ORDER BY Monto DESC";
                    break;
                case 1: // Nombre Cliente
                    sqlDt += "ORDER BY Nombre";
                    break;
            }
            tb.loadQuery(s, sqlDt);
            tb.setColumnId(0, "IdCliente");
            // Line amounts times discount factors can carry many decimals, so the total is rounded
            // half up to two places when its scale exceeds 2. For example, 123.456 becomes 123.46,
            // while a total already at scale 2 or less is left as is.
            BigDecimal total = tb.sumColumnDecimal(3);
            if (total.scale() > 2) {
                total = total.setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            if (tipo_A == DocumentType.NET_PLUS_EXEMPT) {
                tb.addDecimalTotal("Neto+Exento", total);
                tb.setHeaders(new String[]{"N", "RUT", "Cliente", "Neto+Exento"});
            } else {
                tb.addDecimalTotal("Monto", total);
                tb.setHeaders(new String[]{"N", "RUT", "Cliente", "Monto"});
            }
        }
        // Shared by both paths: column 3 is flagged as an amount shown with 2 decimals.
        tb.setAmountColumns(new int[]{3});
        tb.setDecimals(3, 2);
        // Numera las filas en la primera columna
        for (int i = 0; i < tb.getRowCount(); i++) {
            // Overwrites column 0 with 1..n after the query's ordering, so the first column shows
            // each row's position in the chosen order instead of the loaded value.
            tb.setValue(i, 0, i + 1);
        }
        tb.setLink(2, "Cliente.nombre", "idCliente");
        return tb;
    }
}
