/*
 * Builds a price-list report for one list. It assembles SQL over sellable, active products and
 * services with their list prices, narrowed by optional filters, and loads it into a DataTable. It
 * then hides, removes, reformats and retitles columns according to the requested price mode. When
 * quantity pricing is requested, the loaded pricing rules drive extra columns, filled per row by
 * addPriceColumns and addRowPriceColumns with "minimum+:price" text; buildPriceList later folds a
 * shared minimum into the column title. Column positions come from the SELECT list and shift as
 * columns are removed, so the index-based steps must run in the order written.
 */
package facturacion.servidor;

import facturacion.ent.ConfiguracionEmpresa;
import facturacion.ent.DetallePonderamiento;
import facturacion.ent.DocumentType;
import facturacion.ent.PonderamientoPxc;
import facturacion.ent.PriceList;
import facturacion.ent.RedondeoPrecios;

import java.math.BigDecimal;
import java.util.Vector;

import reutil.CodeValidator;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

/**
 * Holds only static builders; all intermediate state lives in the DataTable and vectors passed
 * between them.
 */
public class PriceListReport {

    /* METODOS DE LA CLASE CON ACCESO A BD **************************************************/    
    static public DataTable buildPriceList(DbSession session, int orden, int idListaPrecio, int idClasificacion, int idCategoria, int idSubCategoria,
                                       int idBodega, boolean conStock, String filtro, int tipoDocumento, boolean soloProductos,
                                       boolean soloServicios, boolean conPonderamiento, int idPondPxC, int idProducto, boolean soloEnOferta,
                                       DateRange periodo) throws Exception {

        Vector ponderamientos = new Vector();
        // After pruning, maxDetalleCols becomes the largest tier count of any rule and sets how
        // many price columns are appended; it stays 0 when conPonderamiento is false.
        int maxDetalleCols = 0;
        if(conPonderamiento){
            ponderamientos = PonderamientoPxcService.loadPonderamientos(session);
            
            //Quitar tramos desde 0 con factor 1
            for(int p = 0; p < ponderamientos.size(); p++){
                PonderamientoPxc ponderamiento = (PonderamientoPxc) ponderamientos.get(p);
                for(int d = 0; d < ponderamiento.detalles.size(); d++){
                    DetallePonderamiento detalle = (DetallePonderamiento) ponderamiento.detalles.get(d);
                    // Tiers starting at quantity 0 with factor 1 are removed from the loaded rule
                    // objects themselves, so they get neither a column here nor a value in
                    // addRowPriceColumns. d-- re-checks the element that moved into slot d.
                    if(detalle.cantidadMin.compareTo(BigDecimal.ZERO) == 0 && detalle.factor.compareTo(BigDecimal.ONE) == 0){
                        ponderamiento.detalles.removeElementAt(d);
                        d--;
                    }
                }
                if(ponderamiento.detalles.size() > maxDetalleCols)
                    maxDetalleCols = ponderamiento.detalles.size();
            }
            
        }
        if(tipoDocumento == DocumentType.BOTH_PRICES){
            // In this mode each tier needs a net and a gross column. A rule with 3 tiers therefore
            // reserves 6 columns: the net set first, then the gross set maxDetalleCols / 2 further
            // on.
            maxDetalleCols *= 2;
        }                
        long tiempo0 = System.currentTimeMillis();
        
        // lista supplies the table title and, later, the rounding flags applied to tier prices.
        PriceList lista = PriceListService.loadPriceListById(session, idListaPrecio, false);        
        DataTable tabla = new DataTable("Lista de Precios : " + lista.nombre);
        
        String AND = "";
        if(idCategoria != -1){           
            // The main join only reaches categories of idClasificacion. So a category of that
            // classification is matched through the joined row d, and one from another
            // classification through ProdCat membership.
            if(CategoryStore.findCategoryById(session, idCategoria).idClasificacion == idClasificacion)
                AND += "AND d.Id=" + idCategoria + " ";
            else
                AND += "AND a.id IN (SELECT idProducto FROM ProdCat WHERE idCategoria=" + idCategoria + ") ";
            tabla.addHeader("Categoría de Productos", CategoryStore.queryCategoryName(session, idCategoria));
        }
        if(idSubCategoria != -1){
            // Same choice for subcategories, with the classification read through the
            // subcategory's parent category.
            if(CategoryStore.findCategoryById(session, SubCategoryService.findSubCategory(session, idSubCategoria).idCategoria).idClasificacion == idClasificacion)
                AND += "AND c.Id=" + idSubCategoria + " ";
            else
                AND += "AND a.id IN (SELECT idProducto FROM ProdSubCat WHERE idSubCategoria=" + idSubCategoria + ") ";
            tabla.addHeader("Categoría de Productos", SubCategoryService.buildFullName(session, idSubCategoria));
        }
        // In this query, type 0 is listed as products and type 4 as services. The default keeps
        // both, so no other type ever appears.
        if(soloProductos){
            AND += "AND a.tipo=0 ";
            tabla.addHeader("filtro", "sólo productos");
        }else{
            if(soloServicios){
                AND += "AND a.tipo=4 ";
                tabla.addHeader("filtro", "sólo servicios");
            }else{
                AND += "AND (a.tipo=0 OR a.tipo=4) ";    
            }
        }
        if(idPondPxC != -1){
            AND += "AND a.idPondPXC=" + idPondPxC + " ";
            tabla.addHeader("Regla precios x cantidad", PonderamientoPxcService.queryPonderamientoNombre(session, idPondPxC));            
        }
        if(idProducto != -1){
            AND += "AND a.id=" + idProducto + " ";
            tabla.addHeader("Producto", ProductoDao.queryDescripcion(session, idProducto));
        }
        if(soloEnOferta){
            // enOferta comes from DetalleLP e, so the offer flag belongs to this list's row, not
            // to the product.
            AND += "AND e.enOferta=1 ";
            tabla.addHeader("filtro", "sólo en oferta");
        }        
        if(filtro != null){
            // The header shows the normalized filter text, not what the caller passed.
            filtro = Util.normalizeFilter(filtro);
            AND += DteImporter.buildCodeDescFilter(filtro, "a");
            tabla.addHeader("Filtro código/descripción", filtro);
        }
        if(periodo != null){
            // A product qualifies if it appears in a detail line of FacturaV, BoletaV or GuiaV
            // with an emission date inside the period, both ends inclusive. Inside each subquery,
            // a and b name the document tables and shadow the outer Producto a.
            AND += "AND (a.id IN (SELECT idProducto FROM FacturaV a, DetalleFV b WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc " + 
            "AND a.FechaEmision>='" + DateFormatter.toSqlDate(periodo.start) +
            "' AND a.FechaEmision<='" + DateFormatter.toSqlDate(periodo.end) +
            "') OR a.id IN " +
            "(SELECT idProducto FROM BoletaV a, DetalleBV b WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc " + 
            "AND a.FechaEmision>='" + DateFormatter.toSqlDate(periodo.start) +
            "' AND a.FechaEmision<='" + DateFormatter.toSqlDate(periodo.end) +
            "') OR a.id IN " +
            "(SELECT idProducto FROM GuiaV a, DetalleGV b WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc " + 
            "AND a.FechaEmision>='" + DateFormatter.toSqlDate(periodo.start) +
            "' AND a.FechaEmision<='" + DateFormatter.toSqlDate(periodo.end) + "')) ";
            
            tabla.addHeader("Período Venta o Despacho", "" + periodo);
        }
        
        String sql = "";        
        // Without a warehouse, stock is Producto.stock. With one, ProdBod f gives that warehouse's
        // stock, so each branch filters conStock on its own alias.
        if(idBodega == -1){ // Todas las Bodegas
            if(conStock){
                AND += "AND a.stock>0 ";
                tabla.addHeader("Filtro", "con stock > 0");
            }           
            // Later indices rely on this column order: 0 subcategory id, 1 category id, 2 product
            // id, 3 type; then category name, subcategory name, code, description, cost, margin,
            // net price, gross price, quienManda, stock, tieneImagen, idPondPXC, enOferta,
            // normalized description and porcMaxDescuento. The other two queries repeat the order
            // so UNION ALL and the indices match.
            sql = "SELECT c.id, d.id, " +
                    "a.Id, a.Tipo, d.Nombre AS D_NOMBRE, c.Nombre AS C_NOMBRE, a.Codigo AS A_CODIGO, a.descripcion, " +
                    "a.costoNEX, e.margen, e.precioNEX AS E_PRECIONEX, e.precioBruto AS E_PRECIOBRUTO, e.quienManda, a.stock, " +
                    "a.tieneImagen, a.idPondPXC, e.enOferta, a.descripcionNorm AS A_DESCRIPCIONNORM, e.porcMaxDescuento FROM Producto a, " + 
                    "ProdSubCat b, SubCategoria c, Categoria d, DetalleLP e " +
                    "WHERE a.Id=b.IdProducto " +
                    "AND b.idSubCategoria=c.Id " +
                    "AND c.IdCategoria=d.Id " +
                    "AND a.id=e.idProducto " + 
                    "AND e.idListaPrecios=" + idListaPrecio + " " +
                    "AND d.IdClasificacion=" + idClasificacion +
                    " AND a.seVende=1 " +
                    "AND a.inactivo=0 " + AND;
        }else{ //Bodega específica
            tabla.addHeader("Stock según bodega", BodegaService.cargarNombre(session, idBodega));
            if(conStock){
                AND += "AND f.stock>0 ";
                tabla.addHeader("Filtro", "con stock > 0");
            }
            
            // Same columns without ProdBod and with NULL as stock, so items with no row for the
            // warehouse can still be listed.
            String sqlExc = "SELECT c.id, d.id, " +
                    "a.Id, a.Tipo, d.Nombre AS D_NOMBRE, c.Nombre AS C_NOMBRE, a.codigo AS A_CODIGO, a.descripcion, " +
                    "a.costoNEX, e.margen, e.precioNEX AS E_PRECIONEX, e.precioBruto AS E_PRECIOBRUTO, e.quienManda, NULL, " +
                    "a.tieneImagen, a.idPondPXC, e.enOferta, a.descripcionNorm AS A_DESCRIPCIONNORM, e.porcMaxDescuento FROM Producto a, " + 
                    "ProdSubCat b, SubCategoria c, Categoria d, DetalleLP e " +
                    "WHERE a.Id=b.IdProducto " +
                    "AND b.idSubCategoria=c.Id " +
                    "AND c.IdCategoria=d.Id " +
                    "AND a.id=e.idProducto " + 
                    "AND e.idListaPrecios=" + idListaPrecio + " " +
                    "AND d.IdClasificacion=" + idClasificacion +
                    " AND a.seVende=1 " +
                    "AND a.inactivo=0 " + AND;
            
            // The join to ProdBod keeps only items that have a row for idBodega, and takes their
            // stock from it.
            String sqlInc = "SELECT c.id, d.id, " +
                    "a.Id, a.Tipo, d.Nombre AS D_NOMBRE, c.Nombre AS C_NOMBRE, a.codigo AS A_CODIGO, a.descripcion, " +
                    "a.costoNEX, e.margen, e.precioNEX AS E_PRECIONEX, e.precioBruto AS E_PRECIOBRUTO, e.quienManda, f.Stock, " +
                    "a.tieneImagen, a.idPondPXC, e.enOferta, a.descripcionNorm AS A_DESCRIPCIONNORM, e.porcMaxDescuento FROM Producto a, " + 
                    "ProdSubCat b, SubCategoria c, Categoria d, DetalleLP e, " +
                    "ProdBod f " +
                    "WHERE a.Id=b.IdProducto " +
                    "AND b.idSubCategoria=c.Id " +
                    "AND c.IdCategoria=d.Id " +
                    "AND a.id=e.idProducto " + 
                    "AND a.id=f.idProducto " +
                    "AND e.idListaPrecios=" + idListaPrecio + " " +
                    "AND d.IdClasificacion=" + idClasificacion +
                    " AND f.idBodega=" + idBodega +                    
                    " AND a.seVende=1 " +
                    "AND a.inactivo=0 " + AND;
            
            // sqlExc is used only when conStock is false; with conStock, AND contains f.stock,
            // which sqlExc does not join. soloServicios then lists services from sqlExc with empty
            // stock. With both types, the union appends services from sqlExc after the sqlInc
            // rows.
            if(!soloProductos &&
                    !conStock){
                if(soloServicios){                
                    sqlInc = sqlExc;                
                }else{
                    //Productos y Servicios
                    sqlInc += " UNION ALL ";
                    // The extra type filter limits the second half to services, so products still
                    // need a ProdBod row to appear.
                    sqlExc += " AND a.tipo=4 ";
                    sqlInc += sqlExc;
                }
            }
            
            sql = sqlInc;
        }        
                
        // The sort uses column aliases, so it also works on a combined UNION ALL. orden 4 sorts by
        // gross price only for GROSS_PRICE and by net price otherwise; orden above 4 adds no ORDER
        // BY.
        if(orden == 0){
            sql += "ORDER BY A_DESCRIPCIONNORM, A_CODIGO";
        }else {
            if(orden == 1){
                sql += "ORDER BY A_CODIGO, A_DESCRIPCIONNORM ";
            }else{
                if(orden == 2){
                    sql += "ORDER BY D_Nombre, C_Nombre, A_DESCRIPCIONNORM, A_Codigo";
                }else{
                    if(orden == 3){
                        sql += "ORDER BY D_Nombre, C_Nombre, A_Codigo, A_DESCRIPCIONNORM";
                    }else{                        
                        if(orden == 4){
                            if(tipoDocumento == DocumentType.GROSS_PRICE)
                                sql += "ORDER BY E_precioBruto";
                            else
                                sql += "ORDER BY E_precioNEX";
                        }
                    }
                }
            }
        }                
        
        if(ProductMemSync.isEnabled(session)){
            // Only " Producto " with a space on each side is swapped. That matches the FROM entry
            // "Producto a" in every branch but not names such as ProdBod or idProducto.
            sql = sql.replace(" Producto ", " ProductoMem ");
        }
                
        tabla.load(session, sql);        
        // porcMaxDescuento is hidden rather than removed because the % MD column is built from it
        // at the end.
        tabla.hideColumn("porcMaxDescuento", "porcMaxDescuento");
                
        // The normalized description is used only for sorting, so it is dropped once the rows are
        // loaded.
        tabla.removeColumn("A_DESCRIPCIONNORM", true);        
                        
        long tiempo1 = System.currentTimeMillis();         
        // Prints the time from loading the list to here.
        System.out.println("LP en " + (tiempo1 - tiempo0) + " ms.");
        tabla.hideColumn("enOferta", "enOferta");
        // Hiding indices 3 down to 0 leaves the category name at 0. The loop and titles below then
        // read 6 and 7 as the two list prices, 9 as stock and 10 as the column titled F.
        tabla.hideColumnAt(3, "tipo");
        tabla.hideColumnAt(2, "idProducto");
        tabla.hideColumnAt(1, "idCategoria");
        tabla.hideColumnAt(0, "idSubCategoria");        
        // Columns 6 and 7 are rounded to DataTable.DECIMALS. Column 10 becomes "F" when its value
        // is 1 and empty otherwise.
        for(int fila = 0; fila < tabla.getRowCount(); fila++){                        
            BigDecimal PrecioBruto = tabla.getDecimal(fila, 6); //precio sin IVA
            BigDecimal Margen = tabla.getDecimal(fila, 7); //precio con IVA
            tabla.setValue(fila, 6, Util.round(PrecioBruto, DataTable.DECIMALS)); //precio sin IVA
            tabla.setValue(fila, 7, Util.round(Margen, DataTable.DECIMALS)); //precio con IVA
            int enOferta = tabla.getInt(fila, 10);
            if(enOferta == 1)
                tabla.setValue(fila, 10, (Object) "F");
            else
                tabla.setValue(fila, 10, (Object) "");                        
        }                        
        // The placeholder names in the category and subcategory columns are blanked.
        tabla.replaceValue(0, "* sin clasificar *", "");
        tabla.replaceValue(1, "* sin clasificar *", "");
        
        tabla.setTitles(new String[]{"Categoría", "SubCategoría", "Código", "Ítem", "Costo s/IVA", "Margen", "$ s/IVA", "$ c/IVA",
                                                                "QM", "Stock", "F", "Pond"});
        
        tabla.addHeader("Cantidad de Productos", tabla.getRowCount());
        // The total is summed while stock is still at index 9, before any column is removed.
        tabla.addTotal("Stock Total", tabla.sumColumn(9));
        
        tabla.setColumnFormat(6, DataTable.FORMAT_MONEY); //precio sin IVA
        tabla.setColumnFormat(7, DataTable.FORMAT_MONEY); //$ c/IVA
        tabla.setColumnFormat(9, DataTable.FORMAT_QUANTITY);
        tabla.setNumericColumns(new int[]{6, 7, 9});
        // Cost, margin and QM are removed in every mode. Each single-price mode also removes the
        // other price column.
        if(tipoDocumento == DocumentType.BOTH_PRICES){
            // Removing from the highest index down keeps each later index pointing at the column
            // it is meant to remove. The result is category, subcategory, code, item, the kept
            // price or prices, stock, F, Pond.
            tabla.removeColumn(8);//QM
            tabla.removeColumn(5);//margen
            tabla.removeColumn(4);//costo
        }else{
            if(tipoDocumento == DocumentType.NET_PRICE){
                tabla.removeColumn(8);//QM                
                tabla.removeColumn(7);//$ c/IVA                                
                tabla.removeColumn(5);//margen
                tabla.removeColumn(4);//costo
            }else{
                tabla.removeColumn(8);//QM                
                tabla.removeColumn(6);//$ s/IVA
                tabla.removeColumn(5);//margen
                tabla.removeColumn(4);//costo
            }
        }                
                
        tabla.setLink(0, "Categoria.nombre", "idCategoria", true, true);
        tabla.setLink(1, "SubCategoria.nombre", "idSubCategoria", true, true);
        tabla.setLink(2, "Producto.codigo", "idProducto", true);
        tabla.setLink(3, "Producto.descripcion", "idProducto");
        
        // offset is the index of the Pond column, which holds each row's rule id. It is 7 in a
        // single-price mode (price 4, stock 5, F 6, Pond 7) and 8 when both prices are kept.
        int offset = 7;        
        if(tipoDocumento == DocumentType.BOTH_PRICES)
            offset++;
        
        if(conPonderamiento){
            // Appends maxDetalleCols empty columns after Pond, so tier prices start at offset + 1.
            tabla.addColumns(maxDetalleCols, (Object) "", "");
            ConfiguracionEmpresa config = CodigoSecuencia.loadConfigPrecios(session);
            Vector redondeos = new Vector();
            // Roundings are queried only if the list rounds net or gross prices; otherwise the
            // empty vector is passed on.
            if(lista.redondearPreciosNEX != 0 || lista.redondearPreciosBrutos != 0)
                redondeos = RoundingDao.queryRoundings(session);
            
            if(tipoDocumento != DocumentType.BOTH_PRICES){                
                // In a single mode the price at column 4 feeds tiers from column 8. In BOTH_PRICES
                // the net price at 4 fills from 9, and the gross price at 5 fills the second half
                // starting at 9 + maxDetalleCols / 2.
                addPriceColumns(tabla, lista, ponderamientos, redondeos, config, 4, offset, 8, tipoDocumento);
            }else{
                addPriceColumns(tabla, lista, ponderamientos, redondeos, config, 4, offset, 9, DocumentType.NET_PRICE);
                addPriceColumns(tabla, lista, ponderamientos, redondeos, config, 5, offset, 9 + maxDetalleCols / 2, DocumentType.GROSS_PRICE);                
            }
            // The loop starts at offset, so the Pond column is also formatted and titled before it
            // is hidden below. Example in BOTH_PRICES with maxDetalleCols 4: the last index is 12,
            // so columns up to 12 - 2 = 10 get the net title and 11 to 12 the gross title.
            for(int columna = offset; columna < tabla.getColumnCount(); columna++){
                tabla.setColumnFormat(columna, DataTable.FORMAT_MONEY);
                if(tipoDocumento == DocumentType.NET_PRICE || 
                      (tipoDocumento == DocumentType.BOTH_PRICES && columna <= (tabla.getColumnCount() - 1) - maxDetalleCols / 2))
                          tabla.setColumnTitle(columna, "$ s/IVA(xC)");
                else
                    tabla.setColumnTitle(columna, "$ c/IVA(xC)");
            }
            int firstColumn = tabla.getColumnCount() - maxDetalleCols;
            // Walking back from the last appended column to just above firstColumn, each column
            // that columnHasValues reports as empty is hidden. This covers the tiers that only
            // longer rules fill.
            for(int c = tabla.getColumnCount() - 1; c > firstColumn; c--){//empty columns are hidden
                if(!tabla.columnHasValues(c))
                    tabla.setHidden(c, true);
            }
        }
        
        // The Pond rule id column is hidden in every mode; offset indexes it even when quantity
        // pricing is off.
        tabla.setHidden(offset, true);
        
        if(conPonderamiento){
            // For each column from 3 on, the quantity prefix is read from every cell containing
            // "+:". If all such cells share the same prefix, it moves into the title and the cells
            // keep only the price: cells "10+:500" turn the title into "Desde 10 $ s/IVA(xC)". A
            // differing prefix (compared as text) clears desdeDefault and stops the scan, leaving
            // the column untouched.
            for(int columna = 3; columna < tabla.getColumnCount(); columna++){
                String desdeDefault = null;                                                
                for(int fila = 0; fila < tabla.getRowCount(); fila++){
                    if(tabla.hasValue(fila, columna)){
                        String valor = "" + tabla.getValue(fila, columna);

                        if(valor.indexOf("+:") != -1){
                            String desde = valor.substring(0, valor.indexOf("+:"));
                            if(desdeDefault == null)
                                desdeDefault = desde;
                            else{
                                if(desdeDefault.compareTo(desde) != 0){
                                    desdeDefault = null;
                                    break;
                                }                                                                                        
                            }
                        }                        
                    }
                }
                
                if(desdeDefault != null){

                    String titulo = tabla.getColumnTitle(columna);
                    tabla.setColumnTitle(columna, "Desde " + desdeDefault + " " + titulo);

                    for(int fila = 0; fila < tabla.getRowCount(); fila++){
                        if(tabla.hasValue(fila, columna)){
                            String valor = "" + tabla.getValue(fila, columna);
                        
                            if(valor.indexOf("+:") != -1){
                                String precio = valor.substring(valor.indexOf("+:") + 2);                

                                // A price accepted by CodeValidator.isValid is parsed after
                                // dropping "." and turning "," into ".", e.g. "1.234,5" becomes
                                // 1234.5. Anything else stays as text.
                                if(CodeValidator.isValid(precio, 0L, true, 6))
                                    tabla.setValue(fila, columna, new BigDecimal(precio.replace(".", "").replace(",", ".")));
                                else
                                    tabla.setValue(fila, columna, (Object) precio);
                            }
                        }
                    }
                    tabla.setAlignment(columna, DataTable.RIGHT);
                }
            }
        }
        
        long tiempo2 = System.currentTimeMillis(); 
        // Prints the time spent on column handling since the previous print.
        System.out.println("resto en " + (tiempo2 - tiempo1) + " ms.");
        
        // % MD is rebuilt from the hidden porcMaxDescuento values. Nonzero values become formatted
        // text ending in "%", while zero or null become null; the hidden copy is removed
        // afterwards.
        tabla.addColumn("% MD", tabla.getHidden("porcMaxDescuento"));
        int columnaTmp = tabla.getColumnIndex("% MD");
        for(int fila = 0; fila < tabla.getRowCount(); fila++){
        
            BigDecimal md = tabla.getDecimal(fila, columnaTmp);
            if(md != null && md.compareTo(BigDecimal.ZERO) != 0)
                tabla.setValue(fila, columnaTmp, (Object) (Util.formatNumber(md) + "%"));
            else
                tabla.setValue(fila, columnaTmp, (Object) null);
            
        }
        tabla.setNumericColumns(new int[]{columnaTmp});
        tabla.removeHidden("porcMaxDescuento");
                
        return tabla;                
    }
    
    /**
     * Fills one kind of tier price row by row. colPrecio is the base price column, colPondColRela
     * the column with each row's rule id, colStart the first target column, and tipoDocLista
     * selects which rounding flag applies.
     */
    static void addPriceColumns(
            DataTable tabla, PriceList lista, Vector ponderamientos, Vector redondeos, ConfiguracionEmpresa config, int colPrecio, int colPondColRela, int colStart, int tipoDocLista){
        
        for(int fila = 0; fila < tabla.getRowCount(); fila++){
            
            addRowPriceColumns(tabla, fila, lista, ponderamientos, redondeos, config, colPrecio, colPondColRela, colStart, tipoDocLista);
            
        }
        
    }
    
    
    /**
     * Writes one cell per remaining tier of the row's rule, in tier order from colStart, each as
     * "cantidadMin+:formatted price"; buildPriceList later splits on "+:". When a rule has fewer
     * tiers than maxDetalleCols, its remaining appended cells keep the empty value they were
     * created with.
     */
    static void addRowPriceColumns(DataTable tabla, int fila, PriceList lista, Vector ponderamientos, Vector redondeos,
            ConfiguracionEmpresa config, int colPrecio, int colPondColRela, int colStart, int tipoDocLista){

        BigDecimal precioBruto = tabla.getDecimal(fila, colPrecio);
        
        PonderamientoPxc ponderamiento = PonderamientoPxc.buscar(tabla.getInt(fila, colPondColRela), ponderamientos);         
        int columna = colStart;        
        
        for(int k = 0; k < ponderamiento.detalles.size(); k ++){
            DetallePonderamiento detalle = (DetallePonderamiento) ponderamiento.detalles.get(k);
            
            // The rule computes the price for the tier's minimum quantity from the base price and
            // the configured VAT and additional rates.
            BigDecimal precioFinal = ponderamiento.calcularPrecio(detalle.cantidadMin, precioBruto, config.tasaIva, config.tasaAdicional);

            // A tier price is rounded only when the list rounds that kind of price and also rounds
            // quantity-based prices. A tipoDocLista other than NET_PRICE or GROSS_PRICE is never
            // rounded.
            if(lista.redondearPreciosNEX == 1 && lista.redondearPondPXC == 1 && tipoDocLista == DocumentType.NET_PRICE){
                //LP redondeada
                precioFinal = RedondeoPrecios.redondear(precioFinal, redondeos);
            }else if(lista.redondearPreciosBrutos == 1 && lista.redondearPondPXC == 1 && tipoDocLista == DocumentType.GROSS_PRICE){
                precioFinal = RedondeoPrecios.redondear(precioFinal, redondeos);
            }             
            
            tabla.setValue(fila, columna, (Object) (detalle.cantidadMin + "+:" + Util.formatAmount(precioFinal)));
            columna++;
        }

        
    }
    
    
    }
