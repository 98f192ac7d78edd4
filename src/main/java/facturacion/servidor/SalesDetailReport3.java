/*
 * Builds a line-level sales detail report from one UNION ALL query over FacturaV, NotaDV, NotaCV,
 * BoletaV, FacturaCV and optionally GuiaV, each joined to client, line and product. Every active
 * filter adds both a shared SQL suffix and a labelled info entry. After loading, key columns move
 * to hidden columns. Serial numbers are then either merged from adjacent duplicate rows or looked
 * up per line. A single pass names types, fixes signs, counts quantities and tags each price as
 * exempt, net or gross, before totals are added, helper columns dropped and the visible columns
 * formatted and linked.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import facturacion.ent.DocumentType;
import facturacion.ent.TaxDocument;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Util;

public class SalesDetailReport3
{
    public static DataTable buildSalesDetail(DbSession session, int orderBy, int branchId, int clientId, DateRange dateRange, int costCenterId, int categoryId, int subCategoryId, int productId, String productFilter, boolean officialFilter, int sellerId, int priceType, boolean includeGuias, String serieFilter, boolean withSeries) throws Exception
    {
        String query;
        // Product and serial filters that are blank after trimming become null, which below means
        // that filter is not applied.
        String catFiltro = Util.trim(productFilter);
        String cod = Util.trim(serieFilter);
        if (catFiltro != null && catFiltro.length() == 0) { catFiltro = null; }
        if (cod != null && cod.length() == 0) { cod = null; }
        
        DataTable table = new DataTable("DETALLES DE VENTAS");
        
        // Each condition starts with "AND " and ends with a space so it can follow any branch's
        // own join conditions; aliases a (header), c (line) and d (product) exist in every branch.
        String addWhere = "";
        
        // -1 means no filter, here and for the other id parameters.
        if (categoryId != -1)
        {
            addWhere = addWhere + "AND c.IdProducto IN (SELECT IdProducto FROM ProdCat WHERE IdCategoria=" + categoryId + ") ";
            table.addInfo("Categoría de ítems", CategoryStore.queryCategoryName(session, categoryId));
        }
        
        // If both category and subcategory are given, both subqueries apply.
        if (subCategoryId != -1)
        {
            addWhere = addWhere + "AND c.IdProducto IN (SELECT IdProducto FROM ProdSubCat WHERE IdSubCategoria=" + subCategoryId + ") ";
            table.addInfo("Categoría de ítems", SubCategoryService.buildFullName(session, subCategoryId));
        }
        
        if (productId != -1)
        {
            addWhere = addWhere + "AND c.IdProducto=" + productId + " ";
            table.addInfo("Ítem", ProductoDao.queryDescripcion(session, productId));
        }
        
        if (dateRange != null)
        {
            // Dates are compared inclusively at both ends.
            addWhere = addWhere + "AND a.FechaEmision>='" + DateFormatter.toSqlDate(dateRange.start) + "' ";
            addWhere = addWhere + "AND a.FechaEmision<='" + DateFormatter.toSqlDate(dateRange.end) + "' ";
            table.addInfo("Período", "" + dateRange);
        }
        
        if (branchId != -1)
        {
            addWhere = addWhere + "AND a.idSucursal=" + branchId + " ";
            table.addInfo("Sucursal", SucursalDao.loadNombreSucursal(session, branchId));
        }
        
        if (costCenterId != -1)
        {
            addWhere = addWhere + "AND a.idCentroCosto=" + costCenterId + " ";
            table.addInfo("Centro Costo", CostCenterService.queryNameById(session, costCenterId));
        }
        
        if (clientId != -1)
        {
            addWhere = addWhere + "AND a.IdCliente=" + clientId + " ";
            table.addInfo("Cliente", ClienteServicio.consultarNombre(session, clientId));
        }
        
        if (sellerId != -1)
        {
            addWhere = addWhere + "AND a.IdVendedor=" + sellerId + " ";
            table.addInfo("Vendedor", EmpleadoDao.queryNombre(session, sellerId));
        }
        
        // A row matches when the product code starts with the normalized text or when every
        // space-separated word appears in the description. Example: "perno 10" gives d.codigoNorm
        // LIKE 'perno 10%' OR (desc LIKE '%perno%' AND desc LIKE '%10%'). Single quotes are
        // doubled in each literal.
        if (catFiltro != null)
        {
            String f = Util.normalize(catFiltro);
            
            addWhere = addWhere + "AND (d.codigoNorm LIKE '" + f.replace("'", "''") + "%' OR (";
            
            // Consecutive spaces yield empty words, whose '%%' pattern matches any non-null
            // description.
            String upcs[] = f.split(" ");
            
            for (int j=0; j < upcs.length; j++)
            {
                String upc = upcs[j];
                
                if (j > 0)
                {
                    addWhere = addWhere + "AND ";
                }
                
                // officialFilter picks the product's current description (d) rather than the text
                // stored on the document line (c).
                if (officialFilter == true)
                {
                    addWhere = addWhere + "d.descripcionNorm LIKE '%" + upc.replace("'", "''") + "%' ";
                }
                else
                {
                    addWhere = addWhere + "c.descripcionNorm LIKE '%" + upc.replace("'", "''") + "%' ";
                }
            }
            
            addWhere = addWhere + ")) ";
            
            if (officialFilter == true)
            {
                table.addInfo("Filtro código/descripción oficial", f);
            }
            else
            {
                table.addInfo("Filtro código/descripción en documento", f);
            }
        }
        
        // Price and line-total columns follow priceType; any other value keeps the document's own
        // Precio and PrecioTotal.
        String nameNPrecio2 = "Precio";
        String nameNPrecioTotal2 = "PrecioTotal";
        
        if (priceType == DocumentType.NET_PRICES)
        {
            nameNPrecio2 = "PrecioNEX";
            nameNPrecioTotal2 = "PrecioTotalNEX";
        }
        else if (priceType == DocumentType.GROSS_PRICES)
        {
            nameNPrecio2 = "PrecioBruto";
            nameNPrecioTotal2 = "PrecioTotalBruto";
        }
        String addSerieTableNames = "";
        String addSerieTableNamesC = "";
        String addSerieTableNamesND = "";
        String addSerieTableNamesG = "";
        String addSerieTableNamesB = "";
        String addSerieTableNamesFCV = "";
        // The copy is taken before serial conditions are added; only the FacturaCV branch uses it,
        // because its serial join also matches idCliente.
        String addWhereNoSub = addWhere;
        
        // With a serial filter, each branch joins its own serial table as alias e on document
        // number, type and line item, and keeps only lines carrying that code.
        if (cod != null)
        {
            addSerieTableNames = ", SerieDetFV e ";
            addSerieTableNamesC = ", SerieDetNC e ";
            addSerieTableNamesND = ", SerieDetND e ";
            addSerieTableNamesG = ", SerieDetG e ";
            addSerieTableNamesB = ", SerieDetB e ";
            
            addSerieTableNamesFCV = ", SerieDetFCV e ";
            
            addWhere = addWhere + "AND c.nDoc=e.nDoc AND c.tipoDoc=e.tipoDoc ";
            addWhere = addWhere + "AND c.nItem=e.nItem ";
            
            addWhereNoSub = addWhereNoSub + "AND c.nDoc=e.nDoc AND c.tipoDoc=e.tipoDoc ";
            addWhereNoSub = addWhereNoSub + "AND c.idCliente=e.idCliente ";
            addWhereNoSub = addWhereNoSub + "AND c.nItem=e.nItem ";
            
            if (cod != null)
            {
                addWhere = addWhere + "AND e.cod='" + cod.replace("'", "''") + "' ";
                addWhereNoSub = addWhereNoSub + "AND e.cod='" + cod.replace("'", "''") + "' ";
                
                table.addInfo("N°Serie", cod);
            }
        }
        
        String nSerie = "";
        
        // withSeries adds one extra column: the matching serial code when filtering by serial, or
        // an empty placeholder that is filled per row later.
        if (withSeries == true)
        {
            if (cod != null)
            {
                nSerie = ", e.cod ";
            }
            else
            {
                nSerie = ", '' ";
            }
        }
        
        // Column order in every branch: 0 client id, 1 product id, 2 product type, 3 item, 4
        // document type, 5 date, 6 number, 7 client name, 8 quantity, 9 code, 10 official
        // description, 11 line description, 12 discounted unit price, 13 and 14 negated discount
        // percent and amount, 15 line total, 16 MontosBrutos, 17 Exento, 18 item, 19 modality (0
        // where the table has none), 20 optional serial. The NotaCV branch negates price and
        // total.
        query =
        "SELECT a.idCliente, d.id, d.tipo, c.nItem, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHA, a.Numero AS A_NUMERO, " +
        "b.Nombre AS B_NOMBRE, c.Cantidad, d.codigo, d.descripcion AS D_DESCRIPCION, c.Descripcion AS C_DESCRIPCION, " +
        "c." + nameNPrecio2 + "*c.FactorDescuento, -c.PorcDescuento, -c.montoDescuento, c." + nameNPrecioTotal2 + ", a.MontosBrutos, " +
        "c.Exento, c.NItem AS C_NITEM, 0 " + nSerie + "FROM FacturaV a, Cliente b, DetalleFV c, Producto d " + addSerieTableNames +
        "WHERE a.IdCliente=b.Id AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc " + "AND c.idProducto=d.id " + addWhere +
        "UNION ALL " +
        "SELECT a.idCliente, d.id, d.tipo, c.nItem, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHA, " +
        "a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, c.Cantidad, " +
        "d.codigo, d.descripcion AS D_DESCRIPCION, c.Descripcion AS C_DESCRIPCION, " +
        "c." + nameNPrecio2 + "*c.FactorDescuento, -c.PorcDescuento, -c.montoDescuento, c." + nameNPrecioTotal2 + ", a.MontosBrutos, " +
        "c.Exento, c.NItem AS C_NITEM, a.modalidad " + nSerie + "FROM NotaDV a, Cliente b, DetalleNDV c, Producto d " + addSerieTableNamesND +
        "WHERE a.IdCliente=b.Id AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc " + "AND c.idProducto=d.id " + addWhere +
        "UNION ALL " +
        "SELECT a.idCliente, d.id, d.tipo, c.nItem, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHA, " +
        "a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, c.Cantidad, " +
        "d.codigo, d.descripcion AS D_DESCRIPCION, c.Descripcion AS C_DESCRIPCION, " +
        "-c." + nameNPrecio2 + "*c.FactorDescuento, -c.PorcDescuento, -c.montoDescuento, -c." + nameNPrecioTotal2 + ", a.MontosBrutos, " +
        "c.Exento, c.NItem AS C_NITEM, a.modalidad " + nSerie + "FROM NotaCV a, Cliente b, DetalleNCV c, Producto d " + addSerieTableNamesC +
        "WHERE a.IdCliente=b.Id AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc " + "AND c.idProducto=d.id " + addWhere +
        "UNION ALL " +
        "SELECT a.idCliente, d.id, d.tipo, c.nItem, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHA, " +
        "a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, c.Cantidad, " +
        "d.codigo, d.Descripcion AS D_DESCRIPCION, c.descripcion AS C_DESCRIPCION, " +
        "c." + nameNPrecio2 + "*c.FactorDescuento, -c.PorcDescuento, -c.montoDescuento, c." + nameNPrecioTotal2 + ", a.MontosBrutos, " +
        "c.Exento, c.NItem AS C_NITEM, 0 " + nSerie + "FROM BoletaV a, Cliente b, DetalleBV c, Producto d " + addSerieTableNamesB +
        "WHERE a.IdCliente=b.Id AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc " + "AND c.idProducto=d.id " + addWhere +
        "UNION ALL " +
        "SELECT a.idCliente, d.id, d.tipo, c.nItem, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHA, " +
        "a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, c.Cantidad, " +
        "d.codigo, d.descripcion AS D_DESCRIPCION, c.descripcion AS C_DESCRIPCION, " +
        "c." + nameNPrecio2 + "*c.FactorDescuento, -c.PorcDescuento, -c.montoDescuento, c." + nameNPrecioTotal2 + ", a.MontosBrutos, " +
        "c.Exento, c.NItem AS C_NITEM, 0 " + nSerie + "FROM FacturaCV a, Cliente b, DetalleFCV c, Producto d " + addSerieTableNamesFCV +
        "WHERE a.IdCliente=b.Id AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc " +
        "AND a.IdCliente=c.IdCliente " + "AND c.idProducto=d.id " + addWhereNoSub;
        
        if (includeGuias == true)
        {
            query = query +
            "UNION ALL " +
            "SELECT a.idCliente, d.id, d.tipo, c.nItem, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHA, a.Numero AS A_NUMERO, " +
            "b.Nombre AS B_NOMBRE, c.Cantidad, d.codigo, d.Descripcion AS D_DESCRIPCION, c.descripcion AS C_DESCRIPCION, " +
            "c." + nameNPrecio2 + "*c.FactorDescuento, -c.porcDescuento, -c.montoDescuento, c." + nameNPrecioTotal2 + ", a.MontosBrutos, " +
            "c.Exento, c.NItem AS C_NITEM, 0 " + nSerie + "FROM GuiaV a, Cliente b, DetalleGV c, Producto d " + addSerieTableNamesG +
                "WHERE a.IdCliente=b.Id AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc " + "AND c.idProducto=d.id " + addWhere;
            
        }
        
        // Any orderBy outside 0 to 5 appends no ORDER BY, leaving row order to the database.
        if (orderBy == 0) { query = query + "ORDER BY A_FECHA, A_TIPO, A_NUMERO, C_NITEM"; }
        else if (orderBy == 1) { query = query + "ORDER BY A_FECHA, D_DESCRIPCION"; }
        else if (orderBy == 2) { query = query + "ORDER BY A_FECHA, C_DESCRIPCION"; }
        else if (orderBy == 3) { query = query + "ORDER BY D_DESCRIPCION, A_TIPO, A_NUMERO, C_NITEM"; }
        else if (orderBy == 4) { query = query + "ORDER BY C_DESCRIPCION, A_TIPO, A_NUMERO, C_NITEM"; }
        else if (orderBy == 5) { query = query + "ORDER BY B_NOMBRE, A_TIPO, A_NUMERO, C_NITEM"; }
        
        table.load(session, query);
        // The type is copied because it stays visible as column 0, while item, product type,
        // product id and client id are moved out; removing the highest index first keeps each
        // remaining index on its original column.
        table.copyToHidden(4, "tipoDoc");
        table.moveToHidden(3, "nItem");
        table.moveToHidden(2, "tipoProducto");
        table.moveToHidden(1, "idProducto");
        table.moveToHidden(0, "idCliente");
        
        // Indices used below (total 10, MontosBrutos 11, Exento 12, item 13, modality 14, serial
        // 15) assume this leaves the two discount columns as one column 9.
        DataTable.mergeColumns(table, 9, 10);
        
        BigDecimal totalCount = BigDecimal.ZERO;
        
        // A line with several serials comes back as several rows; only rows next to each other
        // with the same number, type and item are merged.
        if (withSeries == true && cod != null)
        {
            // concatenar
            
            int rows = table.getRowCount();
            
            // Example: three adjacent rows of item 1 with serials A, B, C. At tam 2, row 1 becomes
            // "B C" and row 2 goes, and tam drops to 1. Then row 0 becomes "A B C" and row 1 goes,
            // leaving one row.
            for (int tam=rows-1; tam>=0; tam--)
            {
                long nDoc = table.getLong(tam, 2);
                int tipoDoc = table.getHiddenInt(tam, "tipoDoc");
                int nItem = table.getHiddenInt(tam, "nItem");
                
                int paso;
                
                for (paso = tam-1; paso>=0; paso--)
                {
                    long nDoc2 = table.getLong(paso, 2);
                    int tipoDoc2 = table.getHiddenInt(paso, "tipoDoc");
                    int nItem2 = table.getHiddenInt(paso, "nItem");
                    
                    if (nDoc2 != nDoc || tipoDoc2 != tipoDoc || nItem2 != nItem) { break; }
                    
                    String str0 = "" + table.getValue(paso+1, 15);
                    String str1 = "" + table.getValue(paso, 15);
                    
                    table.setValue(paso, 15, (Object) (str1 + " " + str0));
                    table.removeRow(paso+1);
                    // After the inner loop tam is the merged row's index, so the outer decrement
                    // moves to the first row of a different line.
                    tam--;
                }
            }
        }
        
        for (int paso=0; paso < table.getRowCount(); paso++)
        {
            // Column 0 still holds the integer type code here; it is replaced by the type's name.
            int tipoDoc = (Integer) table.getValue(paso, 0);
            table.setValue(paso, 0, (Object) DocumentType.getName(tipoDoc));
            
            // Without a serial filter, the serial column is filled by one query per row that joins
            // that line's codes in nSubItem order.
            if (withSeries == true && cod == null)
            {
                long nDoc = table.getLong(paso, 2);
                int nItem = table.getHiddenInt(paso, "nItem");
                
                String tabSerie = null;
                if (DocumentType.isInvoice(tipoDoc) == true) { tabSerie = "SerieDetFV"; }
                else if (DocumentType.isGuide(tipoDoc) == true) { tabSerie = "SerieDetG"; }
                else if (DocumentType.isCreditNote(tipoDoc) == true) { tabSerie = "SerieDetNC"; }
                else if (DocumentType.isDebitNote(tipoDoc) == true) { tabSerie = "SerieDetND"; }
                else if (DocumentType.isReceipt(tipoDoc) == true) { tabSerie = "SerieDetB"; }
                
                // FacturaCV is checked separately because its serial table is also keyed on client
                // id; it overrides the table picked above.
                if (DocumentType.isInvoiceCV(tipoDoc) == true)
                {
                    int clienteId = table.getHiddenInt(paso, "idCliente");
                    table.setValue(paso, 15, (Object) Util.join(DbHelper.query(session, "SELECT cod FROM SerieDetFCV WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc + " AND idCliente=" + clienteId + " AND nItem=" + nItem + " ORDER BY nSubItem").getColumn(0)));
                }
                else
                {
                    table.setValue(paso, 15, (Object) Util.join(DbHelper.query(session, "SELECT cod FROM " + tabSerie + " WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc + " AND nItem=" + nItem + " ORDER BY nSubItem").getColumn(0)));
                }
            }
            
            int tipoProducto = table.getHiddenInt(paso, "tipoProducto");
            
            // Forces the total negative (abs then negate) for credit-note lines whose product type
            // is not 2 and for other lines whose product type is 2; for example, an invoice line
            // of 500 for a type-2 product shows -500.
            if (DocumentType.isCreditNote(tipoDoc) && tipoProducto != 2 || !DocumentType.isCreditNote(tipoDoc) && tipoProducto == 2)
            {
                table.setValue(paso, 10, table.getBigDecimal(paso, 10).abs().negate());
            }
            
            // Sumar cantidades (las NC restan)
            BigDecimal ni = (BigDecimal) table.getValue(paso, 4);
            int ex = table.getInt(paso, 14);
            
            // Credit-note quantities count, negated, only for return, partial return and void
            // modalities; other credit-note modalities are neither negated nor counted.
            if (DocumentType.isCreditNote(tipoDoc))
            {
                if (ex == TaxDocument.MODALITY_RETURN || ex == TaxDocument.MODALITY_PARTIAL_RETURN || ex == TaxDocument.MODALITY_VOID)
                {
                    ni = ni.negate();
                    table.setValue(paso, 4, ni);
                    totalCount = totalCount.add(ni);
                }
            }
            else if (DocumentType.isDebitNote(tipoDoc) && ex == TaxDocument.MODALITY_NO_QUANTITY)
            {
                // No sumar al total en esta modalidad de ND
            }
            else
            {
                totalCount = totalCount.add(ni);
            }
            
            String pd = "" + table.getValue(paso, 6); // descripción oficial
            String pact = "" + table.getValue(paso, 7); // descripción en documento
            // A document description that differs from the official one, ignoring case, gets a
            // "(*)" prefix.
            if (pact.equalsIgnoreCase(pd) == false) {
                table.setValue(paso, 7, (Object) ("(*)" + pact));
            }
            
            // Column 11 holds MontosBrutos and column 12 Exento; column 11 is then reused for the
            // price-basis tag: "e" exempt, "n" net, "b" gross.
            int exento = (Integer) table.getValue(paso, 11);
            int esExento = (Integer) table.getValue(paso, 12);
            
            if (esExento == 1)
            {
                // marcar que es 'e'
                table.setValue(paso, 11, (Object) "e");
            }
            else if (exento == 0)
            {
                // marcar que este tipo de item es 'n'
                table.setValue(paso, 11, (Object) "n");
                
                // When gross prices are requested on a net document, the selected unit price is
                // rounded to 2 decimals and tagged gross.
                if (priceType == DocumentType.GROSS_PRICES)
                {
                    table.setValue(paso, 8, Util.round((BigDecimal) table.getValue(paso, 8), 2));
                    table.setValue(paso, 11, (Object) "b");
                }
            }
            else
            {
                table.setValue(paso, 11, (Object) "b");
                
                // Mirror case: a gross document shown in net prices is rounded and tagged net.
                if (priceType == DocumentType.NET_PRICES)
                {
                    table.setValue(paso, 8, Util.round((BigDecimal) table.getValue(paso, 8), 2));
                    table.setValue(paso, 11, (Object) "n");
                }
            }
            
        }
        
        table.addNumericInfo("Cantidad de Ítems", totalCount);
        
        // With a forced price type the total is labelled by that type; with document prices a
        // total is only given when all rows agree.
        if (priceType == DocumentType.NET_PRICES)
        {
            table.addInfo("Total(neto)", table.sumColumn(10));
        }
        else if (priceType == DocumentType.GROSS_PRICES)
        {
            table.addInfo("Total(bruto)", table.sumColumn(10));
        }
        else
        {
            // Every row must fall in the first row's group, gross ("b") or net/exempt ("n" or
            // "e"), and the scan stops at the first mismatch. Example: n, e, n gives Total(neto);
            // n, b gives no total; an empty table gives none.
            if (table.getRowCount() > 0)
            {
                String s0;
                String s1;
                boolean diferentes = false;
                
                s0 = "" + table.getValue(0, 11);
                
                for (int j=0; j < table.getRowCount(); j++)
                {
                    s1 = "" + table.getValue(j, 11);
                    
                    if (s1.equals("b"))
                    {
                        if (s0.equals("b")) { continue; }
                        
                        diferentes = true;
                        break;
                    }
                    else // es "n" or "e"
                    {
                        if (s0.equals("n") || s0.equals("e")) { continue; }
                        
                        diferentes = true;
                        break;
                    }
                }
                
                if (diferentes == false)
                {
                    if (s0.equals("n") || s0.equals("e")) { table.addInfo("Total(neto)", table.sumColumn(10)); }
                    else { table.addInfo("Total(bruto)", table.sumColumn(10)); }
                }
            }
        }
        
        // Removing from the highest index down keeps the earlier indices valid; the remaining 12
        // columns, plus the serial column when present, match the headers below.
        table.removeColumn(14); // modalidad
        table.removeColumn(13); // nItem
        table.removeColumn(12); // exento
        
        // "N°serie" heads the single filtered code, "N°s serie" the joined list of codes.
        if (withSeries == true)
        {
            if (cod != null)
            {
                table.setHeaders(new String[]{"Doc","Fecha","Número","Cliente","Cantidad","Código","Desc.Oficial Actual","Descripción en Documento","Precio","desc","Total","neb","N°serie"});
            }
            else
            {
                table.setHeaders(new String[]{"Doc","Fecha","Número","Cliente","Cantidad","Código","Desc.Oficial Actual","Descripción en Documento","Precio","desc","Total","neb","N°s serie"});
            }
        }
        else
        {
            table.setHeaders(new String[]{"Doc","Fecha","Número","Cliente","Cantidad","Código","Desc.Oficial Actual","Descripción en Documento","Precio","desc","Total","neb"});
        }
        
        table.setColumnFormat(4, DataTable.QUANTITY_FORMAT); // Cantidad
        table.setColumnFormat(8, DataTable.PRICE_FORMAT); // Precio
        
        // Quantity, price, discount and total are flagged numeric.
        int indices[] = new int[4];
        indices[0] = 4; indices[1] = 8; indices[2] = 9; indices[3] = 10;
        table.setNumericColumns(indices);
        
        // With one product, code and official description would repeat on every row, so they are
        // hidden; otherwise both link to the product through hidden idProducto.
        if (productId != -1) // un producto
        {
            table.setColumnHidden(6, true); // descripcion oficial
            table.setColumnHidden(5, true); // codigo
        }
        else
        {
            table.linkColumn(6, "Producto.descripcion", "idProducto");
            table.linkColumnWithFlags(5, "Producto.codigo", "idProducto", true, false);
        }
        
        // Client name links through hidden idCliente in every case.
        table.linkColumnWithFlags(3, "Cliente.nombre", "idCliente", true, false);
        
        return table;
    }
}
