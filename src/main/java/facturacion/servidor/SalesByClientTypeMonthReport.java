/*
 * Builds a year-long table of sales per customer type, with one column per month and a yearly
 * total. One SQL query sums documents by customer type and month. The five document tables are
 * combined with UNION ALL, and NotaCV rows are subtracted. The optional category or subcategory
 * filter switches the source from document headers to their detail lines. After loading, the
 * per-month rows of each type are folded into that type's first row, and the rows left over are
 * removed. Month totals, formats and headers are then attached.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DbSession;
import reutil.SqlFormat;

public class SalesByClientTypeMonthReport {

    public static DataTable buildSalesByClientTypeByMonth(DbSession sesion, int tipoOrden, int anno,
            int idTipoCliente, int idCategoria, int idSubCategoria, int tipoMonto) throws Exception {
        DataTable dat = new DataTable("VENTAS POR TIPO CLIENTE POR MES (AÑO " + anno + ")");
        int i, j, k;
        int aux;
        BigDecimal valor;
        BigDecimal monto, montoMes;
        String query, orden;
        String fecha;
        query = "";
        orden = "";

        // Both bounds are inclusive. Every fragment collected in query starts with AND because it
        // is appended after the join conditions of each UNION ALL branch. The same fragment text
        // is repeated in all five branches.
        fecha = "a.fechaEmision>=" + SqlFormat.yearStart(anno) + " "
                + "AND a.fechaEmision<=" + SqlFormat.yearEnd(anno) + " ";
        query = query + "AND " + fecha;
        // A value of -1 means "no filter" for this parameter and for the category and subcategory
        // parameters below. Each active filter is also recorded as a labelled filter on the table.
        if (idTipoCliente != -1) {
            query = query + "AND b.IdTipo=" + idTipoCliente + " ";
            dat.addFilter("Tipo de Cliente", CustomerTypeService.queryName(sesion, idTipoCliente));
        }

        if (idCategoria != -1) {
            // The alias d exists only in the detail-line query built further down. That query is
            // chosen exactly when a category or subcategory is given, so this condition never
            // reaches the header-only query.
            query = query + "AND d.idProducto IN (SELECT IdProducto FROM ProdCat WHERE IdCategoria=" + idCategoria + ") ";
            dat.addFilter("Categoría de Productos", CategoryStore.queryCategoryName(sesion, idCategoria));
        }

        if (idSubCategoria != -1) {
            query = query + "AND d.idProducto IN (SELECT IdProducto FROM ProdSubCat WHERE IdSubCategoria=" + idSubCategoria + ") ";
            dat.addFilter("Categoría de Productos", SubCategoryService.buildFullName(sesion, idSubCategoria));
        }

        String totalDoc;
        String consulta;
        // With no product filter, amounts come from the document headers. Otherwise they come from
        // the detail lines, so that only the filtered products are counted.
        if (idCategoria == -1 && idSubCategoria == -1) {
            totalDoc = "a.monto";
            // Any tipoMonto other than NET_PLUS_EXEMPT sums a.monto here.
            if (tipoMonto == DocumentType.NET_PLUS_EXEMPT) {
                totalDoc = "(a.neto+a.exento)";
            }

            // Integer division drops the last two digits of fechaEmision. For example, 20240315
            // becomes 202403, and the later % 100 turns that into month 3. NotaCV amounts enter
            // with a minus sign, so they reduce each month's sum.
            consulta = "SELECT C_ID, C_NOMBRE, A_MES, SUM(A_MONTO) FROM (SELECT c.id AS C_ID, c.nombre AS C_NOMBRE, a.fechaEmision/100 AS A_MES, "
                    + totalDoc + " AS A_MONTO "
                    + "FROM FacturaV a, Cliente b, TipoCliente c "
                    + "WHERE a.idCliente=b.id AND b.idTipo=c.id " + query + " "
                    + "UNION ALL "
                    + "SELECT c.id AS C_ID, c.nombre AS C_NOMBRE, " + "a.fechaEmision/100 AS A_MES, " + totalDoc + " AS A_MONTO "
                    + "FROM FacturaCV a, Cliente b, TipoCliente c "
                    + "WHERE a.idCliente=b.id AND b.idTipo=c.id " + query + " "
                    + "UNION ALL "
                    + "SELECT c.id AS C_ID, c.nombre AS C_NOMBRE, " + "a.fechaEmision/100 AS A_MES, " + totalDoc + " AS A_MONTO "
                    + "FROM BoletaV a, Cliente b, TipoCliente c "
                    + "WHERE a.idCliente=b.id AND b.idTipo=c.id " + query + " "
                    + "UNION ALL "
                    + "SELECT c.id AS C_ID, c.nombre AS C_NOMBRE, " + "a.fechaEmision/100 AS A_MES, " + totalDoc + " AS A_MONTO "
                    + "FROM NotaDV a, Cliente b, TipoCliente c "
                    + "WHERE a.idCliente=b.id AND b.idTipo=c.id " + query + " "
                    + "UNION ALL "
                    + "SELECT c.id AS C_ID, c.nombre AS C_NOMBRE, " + "a.fechaEmision/100 AS A_MES, -" + totalDoc + " AS A_MONTO "
                    + "FROM NotaCV a, Cliente b, TipoCliente c "
                    + "WHERE a.idCliente=b.id AND b.idTipo=c.id " + query + ") ";

        } else {
            //SELECCIONAR EL CAMPO
            totalDoc = "d.precioTotalBrutoAjustado";
            if (tipoMonto == DocumentType.NET_PLUS_EXEMPT) {
                totalDoc = "d.precioTotalNEXAjustado";
            }

            // Each detail table is matched to its header on number and type. For FacturaCV the
            // client id must also match.
            consulta = "SELECT C_ID, C_NOMBRE, A_MES, SUM(A_MONTO) FROM (SELECT c.id AS C_ID, c.nombre AS C_NOMBRE, a.fechaEmision/100 AS A_MES, "
                    + totalDoc + " AS A_MONTO "
                    + "FROM FacturaV a, Cliente b, TipoCliente c, DetalleFV d "
                    + "WHERE a.idCliente=b.id AND b.idTipo=c.id AND a.numero=d.nDoc AND a.tipo=d.tipoDoc " + query + " "
                    + "UNION ALL "
                    + "SELECT c.id AS C_ID, c.nombre AS C_NOMBRE, "
                    + "a.fechaEmision/100 AS A_MES, " + totalDoc + " AS A_MONTO "
                    + "FROM FacturaCV a, Cliente b, TipoCliente c, DetalleFCV d "
                    + "WHERE a.idCliente=b.id "
                    + "AND b.idTipo=c.id AND a.numero=d.nDoc AND a.tipo=d.tipoDoc AND a.idCliente=d.idCliente " + query + " "
                    + "UNION ALL "
                    + "SELECT c.id AS C_ID, c.nombre AS C_NOMBRE, "
                    + "a.fechaEmision/100 AS A_MES, " + totalDoc + " AS A_MONTO "
                    + "FROM BoletaV a, Cliente b, TipoCliente c, DetalleBV d "
                    + "WHERE a.idCliente=b.id AND b.idTipo=c.id AND a.numero=d.nDoc AND a.tipo=d.tipoDoc " + query + " "
                    + "UNION ALL "
                    + "SELECT c.id AS C_ID, c.nombre AS C_NOMBRE, "
                    + "a.fechaEmision/100 AS A_MES, " + totalDoc + " AS A_MONTO "
                    + "FROM NotaDV a, Cliente b, TipoCliente c, DetalleNDV d "
                    + "WHERE a.idCliente=b.id AND b.idTipo=c.id AND a.numero=d.nDoc AND a.tipo=d.tipoDoc " + query + " "
                    + "UNION ALL "
                    + "SELECT c.id AS C_ID, c.nombre AS C_NOMBRE, "
                    + "a.fechaEmision/100 AS A_MES, -" + totalDoc + " AS A_MONTO "
                    + "FROM NotaCV a, Cliente b, TipoCliente c, DetalleNCV d "
                    + "WHERE a.idCliente=b.id AND b.idTipo=c.id AND a.numero=d.nDoc AND a.tipo=d.tipoDoc " + query + ") ";

        }

        query = consulta;
        // Grouping gives at most one row per customer type and month. A type with sales in three
        // months therefore arrives as three consecutive rows.
        query = query + "GROUP BY C_ID, C_NOMBRE, A_MES ";

        if (tipoOrden == 0) {
            orden = "ORDER BY C_NOMBRE, C_ID";
        } else if (tipoOrden == 1) {
            orden = "ORDER BY C_NOMBRE, C_ID";
        }

        // The sort is by name and then id, and every row of one type carries the same name and id.
        // This keeps each type's month rows adjacent, which both folding loops below rely on.
        dat.load(sesion, query + orden);

        //VALORES TEMPORALES PARA HACER LOS LLENADOS
        dat.setColumnName(0, "IdTipoCliente");

        // This adds ten blank columns. Columns 1 to 12 are then used as January to December, which
        // the header list below confirms.
        for (i = 2; i <= 11; i++) {
            dat.addColumn("", 0);
        }

        dat.addColumn("Total", 0);

        //juntar en la primera fila de cada tipo los montos de cada mes, en su respectiva columna=mes
        i = 0;
        // For each run of rows sharing a type id, every row's amount is written into the first row
        // of the run, in the column equal to its month number.
        while (i < dat.getRowCount()) {
            aux = (Integer) dat.getValue(i, "idTipoCliente");
            k = i;
            while (k < dat.getRowCount() && aux == (Integer) dat.getValue(k, "idTipoCliente")) {
                // The month is read before the cell is cleared. For example, a value of 202407
                // gives j = 7, so the amount lands in the JUL column.
                j = (Integer) dat.getValueAt(k, 1) % 100;
                monto = dat.getDecimal(k, 2);
                // Clearing columns 1 and 2 comes before the write into row i. When k equals i and
                // the month is 1 or 2, the write therefore overwrites the zero instead of being
                // erased.
                dat.setValue(k, 1, BigDecimal.ZERO);
                dat.setValue(k, 2, BigDecimal.ZERO);
                dat.setValue(i, j, monto);
                k++;
            }
            i = k;
        }

        //sumo cada fila y quito las filas repetidas del mismo tipo
        i = 0;
        // Each surviving first row gets the sum of its twelve month columns in column 13. The rest
        // of its run, which now holds only zeros, is removed.
        while (i < dat.getRowCount()) {
            aux = (Integer) dat.getValue(i, "idTipoCliente");
            valor = BigDecimal.ZERO;
            for (j = 1; j < 13; j++) {
                valor = valor.add(dat.getDecimal(i, j));
            }

            dat.setValue(i, 13, valor);

            // k is not incremented, because removeRow shifts the next row into position k. The
            // loop stops at the first row with a different type id or at the end of the table.
            for (k = i + 1; k < dat.getRowCount(); ) {
                if (aux == (Integer) dat.getValue(k, "idTipoCliente")) {
                    dat.removeRow(k);
                } else {
                    break;
                }
            }
            i++;
        }

        //VALORES TEMPORALES DE CADA UNO PARA HACER EL TOTAL GENERAL
        if (dat.getRowCount() > 0) {
            // Each month total is the column sum of the folded rows. The grand total adds the
            // twelve month totals, for example 100 + 0 + 50 + … in the summary.
            valor = BigDecimal.ZERO;
            for (j = 1; j <= 12; j++) {
                montoMes = dat.sumDecimalColumn(j);
                dat.addDecimalTotal("Total " + DateFormatter.MONTH_NAMES[j], montoMes);
                valor = valor.add(montoMes);
            }
            dat.addDecimalTotal("Total General", valor);
        }

        //que no se cuenten los que tienen cero
        if (tipoOrden == 0) {
            // Only for tipoOrden 0 are rows whose Total column is zero hidden.
            dat.setZeroRowsShown(13, false);
        }

        dat.setHeaders(new String[]{"Tipo Cliente", "ENE", "FEB", "MAR", "ABR", "MAY", "JUN", "JUL", "AGO", "SEP", "OCT",
            "NOV", "DIC", "Total"});
        for (j = 1; j < 13; j++) {
            dat.setColumnFormat(j, DataTable.AMOUNT_FORMAT);
        }
        // Columns 1 to 13 are all treated as numeric and shown with no decimals, including the
        // Total column.
        dat.setNumericColumns(new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13});

        for (j = 1; j <= 13; j++) {
            dat.setDecimals(j, 0);
        }

        // The summary's first total column is also shown without decimals, to match the table
        // body.
        dat.getSummary().setDecimals(1, 0);

        return dat;
    }

}//end class
