/*
 * Builds a purchases-by-item report that totals quantity and amount per product and adds an
 * average unit price column. Filter arguments of -1 or null are skipped; every other filter
 * becomes an SQL condition plus a criterion line shown on the report. The rows come from purchase
 * invoices, InvoiceC documents and debit and credit notes, combined with UNION ALL and grouped per
 * product. Credit notes enter with negated quantity and amount, so returns reduce the totals. A
 * cost center filter swaps in a query that reads quantity and adjusted amounts from per-line cost
 * center allocations.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

public class PurchasesByItem {

    public static DataTable buildItemPurchasesReport(DbSession session, int orderBy, int supplierId, DateRange rango, int categoriaId,
            int subCatId, String grepCodDes, int montoType, int costCenterId, int accountId)
            throws Exception {
        // Each criterion added below labels a filter that was applied, so the report shows which
        // restrictions produced its rows.
        DataTable tt = new DataTable("COMPRAS POR ÍTEM");
        // filters
        String where = "";
        if (categoriaId != -1) {
            where += "AND c.Id IN (SELECT IdProducto FROM ProdCat WHERE IdCategoria=" + categoriaId + ") ";
            tt.addCriterion("Categoría de ítems", CategoryStore.queryCategoryName(session, categoriaId));
        }
        if (subCatId != -1) {
            where += "AND c.Id IN (SELECT IdProducto FROM ProdSubCat WHERE IdSubCategoria=" + subCatId + ") ";
            tt.addCriterion("Categoría de ítems", SubCategoryService.buildFullName(session, subCatId));
        }
        if (rango != null) {
            where += "AND a.fechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' "
                    + "AND a.fechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "' ";
            tt.addCriterion("Período", "" + rango);
        }
        if (supplierId != -1) {
            where += "AND a.IdProveedor=" + supplierId + " ";
            tt.addCriterion("Proveedor", ProveedorDao.queryNombre(session, supplierId));
        }
        if (accountId != -1) {
            where += "AND a.idCuentaContable=" + accountId + " ";
            tt.addCriterion("Cuenta Contable", LedgerAccountService.queryAccountName(session, accountId));
        }
        if (costCenterId != -1) {
            tt.addCriterion("Centro de Costo", CostCenterService.queryNameById(session, costCenterId));
        }
        // w2 is the filter text used by the InvoiceC branch. The code/description filter is
        // appended to it as well, so the InvoiceC rows are filtered by text in the same way.
        String w2 = where;
        if (grepCodDes != null) {
            String gcd = Util.cleanSearchText(grepCodDes);
            where += DteImporter.buildCodeDescFilter(gcd, "c");
            w2 += DteImporter.buildCodeDescFilter(gcd, "c");
            tt.addCriterion("Filtro código/descripción", gcd);
        }
        // Net plus exempt is the default amount; only GROSS_AMOUNT selects the gross line total.
        // Either field is multiplied by FactorDescuento, so line discounts are already applied in
        // the summed amount.
        String moneyField = "b.PrecioTotalNEX";
        if (montoType == DocumentType.GROSS_AMOUNT) {
            moneyField = "b.PrecioTotalBruto";
        }
        // The inner union gives one row per document line, and the outer SELECT sums those rows
        // per product. Debit notes and credit notes take their quantity from CantidadInf. Credit
        // notes negate both values, so buying 10 units and returning 2 nets to 8. The trailing
        // empty column reserves the slot that is filled later with the average price.
        String FROM_selComp = "SELECT C_ID, C_TIPO, C_CODIGO, C_DESCRIPCION, SUM (B_CANTIDAD) AS CANTI, SUM (B_PRECIOTOTAL) AS Monto, '' FROM "
                + "(SELECT c.Id AS C_ID, c.Tipo AS C_TIPO, c.Codigo AS C_CODIGO, c.Descripcion AS C_DESCRIPCION, b.Cantidad AS B_CANTIDAD, (" + moneyField + "*b.FactorDescuento)"
                + " AS B_PRECIOTOTAL FROM FacturaC a, DetalleFC b, Producto c WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc AND "
                + "a.IdProveedor=b.IdProveedor AND b.IdProducto=c.Id " + where
                + "UNION ALL "
                + "SELECT c.Id AS C_ID, c.Tipo AS C_TIPO, c.Codigo AS C_CODIGO, c.Descripcion AS C_DESCRIPCION, b.Cantidad AS B_CANTIDAD, (" + moneyField + "*b.FactorDescuento)"
                + " AS B_PRECIOTOTAL FROM InvoiceC a, DetalleInvC b, Producto c WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc AND "
                + "b.IdProducto=c.Id " + w2 + " "
                + "UNION ALL "
                + "SELECT c.Id AS C_ID, c.Tipo AS C_TIPO, c.Codigo AS C_CODIGO, c.Descripcion AS C_DESCRIPCION, b.CantidadInf AS B_CANTIDAD, (" + moneyField + "*b.FactorDescuento)"
                + " AS B_PRECIOTOTAL FROM NotaDC a, DetalleNDC b, Producto c WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc AND "
                + "a.IdProveedor=b.IdProveedor AND b.IdProducto=c.Id " + where
                + "UNION ALL "
                + "SELECT c.Id AS C_ID, c.Tipo AS C_TIPO, c.Codigo AS C_CODIGO, c.Descripcion AS C_DESCRIPCION, -b.CantidadInf AS B_CANTIDAD, (-" + moneyField + "*b.FactorDescuento)"
                + " AS B_PRECIOTOTAL FROM NotaCC a, DetalleNCC b, Producto c WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc AND "
                + "a.IdProveedor=b.IdProveedor AND b.IdProducto=c.Id " + where
                + ") ";
        // With a cost center, this query replaces the one above. It joins each line to its
        // allocation rows by document number, type, supplier and item number. It takes quantity
        // and the adjusted amounts from the allocation, so only the share assigned to that center
        // is counted. This branch unions purchase invoices, debit notes and credit notes.
        if (costCenterId != -1) {
            moneyField = "d.PrecioTotalNEXAjustado";
            if (montoType == DocumentType.GROSS_AMOUNT) {
                moneyField = "d.PrecioTotalBrutoAjustado";
            }
            String where2 = where + "AND d.idCentroCosto=" + costCenterId + " ";
            FROM_selComp = "SELECT C_ID, C_TIPO, C_CODIGO, C_DESCRIPCION, SUM (B_CANTIDAD) AS CANTI, SUM (B_PRECIOTOTAL) AS Monto, '' FROM "
                    + "(SELECT c.Id AS C_ID, c.Tipo AS C_TIPO, c.Codigo AS C_CODIGO, c.Descripcion AS C_DESCRIPCION, d.Cantidad AS B_CANTIDAD, (" + moneyField + "*b.FactorDescuento)"
                    + " AS B_PRECIOTOTAL FROM FacturaC a, DetalleFC b, Producto c, AsigCCDetFC d WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc AND "
                    + "a.IdProveedor=b.IdProveedor AND b.nDoc=d.NDoc AND b.TipoDoc=d.TipoDoc AND b.IdProveedor=d.IdProveedor AND b.nItem=d.nItem AND b.IdProducto=c.Id "
                    + where2
                    + "UNION ALL "
                    + "SELECT c.Id AS C_ID, c.Tipo AS C_TIPO, c.Codigo AS C_CODIGO, c.Descripcion AS C_DESCRIPCION, d.CantidadInf AS B_CANTIDAD, (" + moneyField + "*b.FactorDescuento)"
                    + " AS B_PRECIOTOTAL FROM NotaDC a, DetalleNDC b, Producto c, AsigCCDetNDC d WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc AND "
                    + "a.IdProveedor=b.IdProveedor AND b.nDoc=d.NDoc AND b.TipoDoc=d.TipoDoc AND b.IdProveedor=d.IdProveedor AND b.nItem=d.nItem AND b.IdProducto=c.Id "
                    + where2
                    + "UNION ALL "
                    + "SELECT c.Id AS C_ID, c.Tipo AS C_TIPO, c.Codigo AS C_CODIGO, c.Descripcion AS C_DESCRIPCION, -d.CantidadInf AS B_CANTIDAD, (-" + moneyField + "*b.FactorDescuento)"
                    + " AS B_PRECIOTOTAL FROM NotaCC a, DetalleNCC b, Producto c, AsigCCDetNCC d WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc AND "
                    + "a.IdProveedor=b.IdProveedor AND b.nDoc=d.NDoc AND b.TipoDoc=d.TipoDoc AND b.IdProveedor=d.IdProveedor AND b.nItem=d.nItem AND b.idProducto=c.id "
                    + where2
                    + ") ";
        }
        FROM_selComp += "GROUP BY C_ID, C_TIPO, C_CODIGO, C_DESCRIPCION ";
        // If orderBy is not 0 to 3, no ORDER BY is added and rows come back in whatever order the
        // database returns.
        if (orderBy == 0) {
            FROM_selComp += "ORDER BY Monto DESC";
        } else if (orderBy == 1) {
            FROM_selComp += "ORDER BY C_DESCRIPCION";
        } else if (orderBy == 2) {
            FROM_selComp += "ORDER BY C_CODIGO";
        } else if (orderBy == 3) {
            FROM_selComp += "ORDER BY CANTI DESC";
        }
        // The replacement matches only " Producto " with spaces on both sides. This works because
        // every product table reference here is written as ", Producto c".
        if (ProductMemSync.isEnabled(session)) {
            FROM_selComp = FROM_selComp.replace(" Producto ", " ProductoMem ");
        }
        tt.load(session, FROM_selComp);
        // From here on, the code reads quantity at column 2 and amount at column 3 and writes the
        // average to column 4, matching the five headers set below.
        tt.tagColumn(0, "IdProducto");
        tt.tagColumn(0, "Tipo");
        // precio promedio
        for (int r = 0; r < tt.getRowCount(); r++) {
            BigDecimal cant = (BigDecimal) tt.getValue(r, 2);
            if (cant.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal tot = (BigDecimal) tt.getValue(r, 3);
                tt.setValue(r, 4, new Long(tot.divide(cant, 4).longValue()));
            } else {
                tt.setValue(r, 4, (Object) "n/a");
            }
        }
        tt.addDecimalTotal("Cantidad Comprada", tt.sumDecimal(2));
        BigDecimal suma = tt.sumDecimal(3);
        // The amount total is rounded half up to two decimals only when it carries more, so
        // 1234.5678 becomes 1234.57.
        if (suma.scale() > 2) {
            suma = suma.setScale(2, BigDecimal.ROUND_HALF_UP);
        }
        if (montoType == DocumentType.NET_PLUS_EXEMPT) {
            tt.addDecimalTotal("Neto+Exento", suma);
            tt.setAmountColumn(3);
            tt.setHeaders(new String[]{"Cod", "Ítem", "Cantidad", "Neto+Exento", "$ prom"});
        } else {
            tt.addDecimalTotal("Monto", suma);
            tt.setAmountColumn(3);
            tt.setHeaders(new String[]{"Cod", "Ítem", "Cantidad", "Monto", "$ prom"});
        }
        tt.tagColumn(2, DataTable.NUMBER_TAG);
        tt.setNumericColumns(new int[]{2, 3, 4});
        tt.setColumnScale(3, 2);
        return tt;
    }

}
