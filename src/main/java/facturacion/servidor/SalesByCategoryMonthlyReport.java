/*
 * Builds a yearly table of sales for the categories of one classification, with one row per
 * category, twelve month columns and a total. One SQL query sums line amounts by category and
 * month over FacturaV, FacturaCV, BoletaV and NotaDV lines, with NotaCV amounts negated. The
 * grouped rows come back one per category and month, adjacent by category. The code then pivots
 * each month's amount into the first row of its category, totals that row and removes the
 * category's other rows. Month and general totals become summaries when more than one category
 * remains.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DbSession;
import reutil.SqlFormat;

public class SalesByCategoryMonthlyReport {
    public static DataTable buildSalesByCategoryMonthlyReport(DbSession session, int orden, int anio, int idClasificacion, int idCategoria, int idSubCategoria, int tipoMonto) throws Exception {
        DataTable dataTable = new DataTable("VENTAS POR CATEGORÍA POR MES (AÑO " + anio + ")");
        // Restricts to the chosen year, using bounds from SqlFormat that are compared without
        // quotes.
        String where = ("") + "AND a.fechaEmision>=" + SqlFormat.yearStart(anio) + " AND a.fechaEmision<=" + SqlFormat.yearEnd(anio) + " ";
        if (idCategoria != -1) {
            // A category from the report's own classification is filtered on the grouping category
            // itself. A category from another classification instead restricts the products, which
            // are still grouped by categories of idClasificacion.
            if (CategoryStore.findCategoryById(session, idCategoria).idClasificacion == idClasificacion) {
                where = where + "AND d.Id=" + idCategoria + " ";
            } else {
                where = where + "AND b.idProducto IN (SELECT idProducto FROM ProdCat WHERE idCategoria=" + idCategoria + ") ";
            }
            dataTable.addParameter("Categoría de Productos", CategoryStore.queryCategoryName(session, idCategoria));
        }
        if (idSubCategoria != -1) {
            where = where + "AND b.idProducto IN (SELECT idProducto FROM ProdSubCat WHERE idSubCategoria=" + idSubCategoria + ") ";
            dataTable.addParameter("Categoría de Productos", SubCategoryService.buildFullName(session, idSubCategoria));
        }
        // Limits grouping to categories of idClasificacion, so a product in several such
        // categories counts in each of them.
        String whereFinal = where + "AND d.idClasificacion=" + idClasificacion + " ";
        // Line totals are scaled by factorDescuento: gross by default, net for MONTO_NETO.
        String montoExpr = "(b.precioTotalBruto*b.factorDescuento)";
        if (tipoMonto == DocumentType.MONTO_NETO) {
            montoExpr = "(b.precioTotalNEX*b.factorDescuento)";
        }
        // fechaEmision/100 drops the last two digits, and the month is later taken as the last two
        // digits of that result. The NotaCV branch subtracts its amounts from the sums.
        String sqlUnion = "SELECT D_ID, D_NOMBRE, A_MES, SUM(B_MONTO) FROM ("
                + "SELECT d.id AS D_ID, d.nombre AS D_NOMBRE, a.fechaEmision/100 AS A_MES, " + montoExpr + " AS B_MONTO "
                + "FROM FacturaV a, DetalleFV b, ProdCat c, Categoria d "
                + "WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND b.idProducto=c.idProducto AND c.idCategoria=d.id " + whereFinal + " "
                + "UNION ALL "
                + "SELECT d.id AS D_ID, d.nombre AS D_NOMBRE, "
                + "a.fechaEmision/100 AS A_MES, " + montoExpr + " AS B_MONTO "
                + "FROM FacturaCV a, DetalleFCV b, ProdCat c, Categoria d "
                + "WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND a.idCliente=b.idCliente AND b.idProducto=c.idProducto AND c.idCategoria=d.id " + whereFinal + " "
                + "UNION ALL "
                + "SELECT d.id AS D_ID, d.nombre AS D_NOMBRE, "
                + "a.fechaEmision/100 AS A_MES, " + montoExpr + " AS B_MONTO "
                + "FROM BoletaV a, DetalleBV b, ProdCat c, Categoria d "
                + "WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND b.idProducto=c.idProducto AND c.idCategoria=d.id " + whereFinal + " "
                + "UNION ALL "
                + "SELECT d.id AS D_ID, d.nombre AS D_NOMBRE, "
                + "a.fechaEmision/100 AS A_MES, " + montoExpr + " AS B_MONTO "
                + "FROM NotaDV a, DetalleNDV b, ProdCat c, Categoria d "
                + "WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND b.idProducto=c.idProducto AND c.idCategoria=d.id " + whereFinal + " "
                + "UNION ALL "
                + "SELECT d.id AS D_ID, d.nombre AS D_NOMBRE, "
                + "a.fechaEmision/100 AS A_MES, -" + montoExpr + " AS B_MONTO "
                + "FROM NotaCV a, DetalleNCV b, ProdCat c, Categoria d "
                + "WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND b.idProducto=c.idProducto AND c.idCategoria=d.id " + whereFinal + ") ";
        // Both orders sort by name and then id, which keeps a category's month rows together as
        // the pivot below needs.
        String sql = sqlUnion + "GROUP BY D_ID, D_NOMBRE, A_MES ";
        if (orden == 0) {
            sql = sql + "ORDER BY D_NOMBRE, D_ID";
        } else if (orden == 1) {
            sql = sql + "ORDER BY D_NOMBRE, D_ID";
        }
        dataTable.loadQuery(session, sql);
        // After the id is hidden, column 0 is the name, 1 the month key and 2 the amount. The ten
        // added columns make 1 to 12 usable as month slots and 13 the total.
        dataTable.hideColumn(0, "idCategoria");
        for (int i = 2; i <= 11; i++) {
            dataTable.addColumn("", Integer.valueOf(0));
        }
        dataTable.addColumn("Total", Integer.valueOf(0));
        // move each month's amount into its month column on the first row of the category
        int fila = 0;
        while (fila < dataTable.getRowCount()) {
            int idCategoriaFila = ((Integer) dataTable.getValueByKey(fila, "idCategoria")).intValue();
            int siguiente = fila;
            while (true) {
                if (siguiente < dataTable.getRowCount()) {
                    if (idCategoriaFila != ((Integer) dataTable.getValueByKey(siguiente, "idCategoria")).intValue()) {
                        // Leaves fila one before the next category, so the fila++ below lands on
                        // that category's first row.
                        fila = siguiente - 1;
                        break;
                    }
                    // Month and amount are read first, then this row's columns 1 and 2 are
                    // cleared, and only then is the amount written to column mes of the group's
                    // first row. This order lets a first row for month 1 or 2 keep its value. For
                    // example, a first row with month key ending 02 and amount 500 gives mes 2;
                    // both cells are zeroed, then column 2 receives 500.
                    int mes = dataTable.getInt(siguiente, 1) % 100;
                    BigDecimal monto = dataTable.getDecimal(siguiente, 2);
                    dataTable.setValue(siguiente, 1, BigDecimal.ZERO);
                    dataTable.setValue(siguiente, 2, BigDecimal.ZERO);
                    dataTable.setValue(fila, mes, monto);
                    siguiente++;
                } else {
                    fila = siguiente - 1;
                    break;
                }
            }
            fila++;
        }
        // total per category, then drop the remaining rows of the same category
        for (int filaCat = 0; filaCat < dataTable.getRowCount(); filaCat++) {
            int idCat = ((Integer) dataTable.getValueByKey(filaCat, "idCategoria")).intValue();
            BigDecimal total = BigDecimal.ZERO;
            for (int mes = 1; mes < 13; mes++) {
                total = total.add(dataTable.getDecimal(filaCat, mes));
            }
            dataTable.setValue(filaCat, 13, total);
            for (int otra = filaCat + 1; otra < dataTable.getRowCount(); otra++) {
                if (idCat != ((Integer) dataTable.getValueByKey(otra, "idCategoria")).intValue()) {
                    // Resumes the outer loop at the next category's first row.
                    filaCat = otra - 1;
                    break;
                } else {
                    dataTable.removeRow(otra);
                    otra--;
                }
            }
        }
        for (int col = 1; col <= 13; col++) {
            dataTable.setNumericColumn(col);
        }
        // Month and general summaries are only added when at least two category rows remain.
        if (dataTable.getRowCount() > 1) {
            BigDecimal totalGeneral = BigDecimal.ZERO;
            for (int mes = 1; mes <= 12; mes++) {
                BigDecimal totalMes = dataTable.sumDecimal(mes);
                dataTable.addDecimalSummary("Total " + DateFormatter.MONTH_NAMES[mes], totalMes);
                totalGeneral = totalGeneral.add(totalMes);
            }
            dataTable.addDecimalSummary("Total General", totalGeneral);
        }
        // For orden 0, the pivoted rows are sorted again by the Total column.
        if (orden == 0) {
            dataTable.sortByColumn(13, false);
        }
        dataTable.setColumnTitles(new String[]{"Categoría", "ENE", "FEB", "MAR", "ABR", "MAY", "JUN", "JUL", "AGO", "SEP", "OCT", "NOV", "DIC", "Total"});
        for (int col = 1; col < 13; col++) {
            dataTable.setColumnFormat(col, DataTable.FORMAT_NUMBER);
        }
        dataTable.setTotalColumns(new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13});
        return dataTable;
    }
}
