/*
 * Builds a sales note detail report with one row per note line. Each line is followed by extra
 * rows for every invoice, receipt or dispatch guide that settled part of it. The method adds an
 * SQL clause and an info entry for each active filter. It picks the price columns by prices type
 * and loads the rows. It then moves id columns into hidden columns. For each line it runs a second
 * query on the settlement table, inserting a row for each extra match, and fills guide shipping
 * data when not grouping by seller. Finally it counts notes, adds totals, drops working columns
 * and sets headers. Most indexes used here depend on the exact SELECT order and on the earlier
 * removals.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.util.Vector;

import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.GuiaDespacho;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

public class SalesNoteReports {

    /**
     * Ids of -1 and numbers of 0 or less switch their filters off. The flag for the official
     * description chooses whether words are matched against the product's description or the
     * line's own text. Grouping by seller selects a shorter column set without seller or shipping
     * columns. An order of 0 to 6 picks the sort.
     */
    public static DataTable 
        salesNoteDetails(DbSession dbs,int order,int clienteId,DateRange periodo,int categoryId,
        int subCategoryId,int itemId,String filterDescription,boolean filtrarPorCodigoDescripcionOficial,
        int sellerId,int pricesType,boolean unattended,long relatedDocNum,long nNotaVenta,boolean agruparPorVendedor) 
        throws Exception
    {
        // An empty filter is turned into null so that later code only has to check for null.
        if(filterDescription != null && filterDescription.length() == 0)
            filterDescription = null;
        DataTable dt = new DataTable("DETALLES DE NOTAS DE VENTA");
        String condition="";
        if(categoryId != -1){
            condition += "AND c.IdProducto IN (SELECT IdProducto FROM ProdCat WHERE IdCategoria=" + categoryId +") ";
            dt.addInfo("Categoría de ítems",CategoryStore.queryCategoryName(dbs,categoryId));
        }
        if(subCategoryId != -1){
            condition += "AND c.IdProducto IN (SELECT IdProducto FROM ProdSubCat WHERE IdSubCategoria=" + subCategoryId + ") ";
            dt.addInfo("Categoría de ítems",SubCategoryService.buildFullName(dbs,subCategoryId));
        }
        if(itemId != -1){
            condition += "AND c.IdProducto=" + itemId + " ";
            dt.addInfo("Ítem",ProductoDao.queryDescripcion(dbs, itemId));
        }
        if(periodo != null){
            condition += "AND a.FechaEmision>='" + DateFormatter.toSqlDate(periodo.start) + "' ";
            condition += "AND a.FechaEmision<='" + DateFormatter.toSqlDate(periodo.end) + "' ";
            dt.addInfo("Período",periodo.toString());
        }
        if(clienteId != -1){
            condition += "AND a.IdCliente="+clienteId+" ";
            dt.addInfo("Cliente",ClienteServicio.consultarNombre(dbs, clienteId));
        }
        
        if(sellerId != -1){
            condition += "AND a.IdVendedor="+sellerId+" ";
            dt.addInfo("Vendedor",EmpleadoDao.queryNombre(dbs, sellerId));
        }
        //filtro de código o descripción:
        if(filterDescription != null){
            filterDescription = Util.normalize(filterDescription);
            String sqlFilter = filterDescription.replace("'", "''");
            // A row passes if the normalized product code starts with the whole filter, or if
            // every word appears in the chosen description. For example, "ab cd" becomes
            // codigoNorm LIKE 'ab cd%' OR (desc LIKE '%ab%' AND desc LIKE '%cd%').
            condition += "AND (d.codigoNorm LIKE '" + sqlFilter + "%' OR (";
            String palabras[] = sqlFilter.split(" ");
            for(int i=0;i<palabras.length;i++){
                String str = palabras[i];
                if(i>0)
                    condition += "AND ";
                if(filtrarPorCodigoDescripcionOficial)
                    condition += "d.descripcionNorm LIKE '%"+str+"%' ";
                else
                    condition += "c.descripcionNorm LIKE '%"+str+"%' ";
            }
            condition += ")) ";
            if(filtrarPorCodigoDescripcionOficial)
                dt.addInfo("Filtro código/descripción oficial",filterDescription);
            else
                dt.addInfo("Filtro código/descripción en documento",filterDescription);
        }
        // Keeps only lines whose quantity is larger than cantidadFBG. This is the same difference
        // loaded as the pending column.
        if(unattended){
            condition += "AND c.cantidad>c.cantidadFBG ";
            dt.addInfo("filtro","sólo pendientes");
        }
        if(relatedDocNum > 0){
            //nota de venta que tiene relación con un N° de Factura/Guía/Boleta dado
            condition += "AND a.numero IN (SELECT a.nDoc FROM CuadreNVV a WHERE a.nDocF="+relatedDocNum+" OR a.nDocG="+relatedDocNum+" OR a.nDocB="+relatedDocNum+") ";
            dt.addInfo("filtro","Notas de Venta relacionadas con N° de Factura/Guía/Boleta: "+relatedDocNum);
        }
        if(nNotaVenta > 0){
            condition += "AND a.numero="+nNotaVenta+" ";
            dt.addInfo("N°Nota Venta",""+nNotaVenta);
        }
        
        String precioCol = "Precio";
        String precioTotalCol = "PrecioTotal";
        if(pricesType == DocumentType.PRICES_NEX){
            precioCol = "PrecioNEX";
            precioTotalCol = "PrecioTotalNEX";
        }
        else if(pricesType == DocumentType.PRICES_GROSS){
            precioCol = "PrecioBruto";
            precioTotalCol = "PrecioTotalBruto";
        }
        // Loaded positions 0 to 3 are ids, 4 type, 5 date, 6 number, 7 client, 8 line number and 9
        // quantity. Then come 10 code, 11 and 12 the two descriptions, 13 currency, 14 price, 15
        // and 16 negated discount percent and amount, 17 line total, 18 net/gross flag, 19 exempt
        // flag, 20 pending quantity and four blank cells.
        String sql=""
        +"SELECT a.idCliente, d.id, d.tipo, a.idDoc, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHA, a.Numero AS A_NUMERO, "
        +"b.Nombre AS B_NOMBRE, c.nItem AS C_NITEM, c.Cantidad, d.codigo, d.descripcion AS D_DESCRIPCION, c."
        +"Descripcion AS C_DESCRIPCION, a.tipoMoneda, c."
        +precioCol+"*c.FactorDescuento, -c.porcDescuento, -c.montoDescuento, c."
        +precioTotalCol+", a.MontosBrutos, "
        +"c.Exento, c.cantidad-c.cantidadFBG, '', '', '', '' ";
        // Both branches end with the adjusted net and gross totals as the last two columns, which
        // the totals section reads by position. The other branch adds the seller name, fields from
        // the note, and eight blank cells filled from dispatch guides.
        if(agruparPorVendedor)
            sql += ", c.fechaEntrega, c.entregaInmed, a.ordenCompra, c.obsFBG, c.precioTotalNEXAjustado, c.precioTotalBrutoAjustado ";
        else
            sql += ", c.fechaEntrega, c.entregaInmed, a.ordenCompra, c.obsFBG, e.nombre, '', a.fechaLlegadaOC, a.lugarEntrega"
            +", '', '', '', '', '', '', '', '', c.precioTotalNEXAjustado, c.precioTotalBrutoAjustado ";//celdas vacías que se completan más abajo
                
        if(agruparPorVendedor)
            sql += "FROM NotaVenta a, Cliente b, DetalleNV c, Producto d "
            + "WHERE a.IdCliente=b.Id AND a.Numero=c.nDoc AND a.tipo=c.tipoDoc "
            + "AND c.idProducto=d.id "
            + "AND (c.tipo=0 OR c.tipo=4) "
            + condition;
        else
            sql += "FROM NotaVenta a, Cliente b, DetalleNV c, Producto d, Empleado e "
            + "WHERE a.IdCliente=b.Id AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc "
            + "AND c.idProducto=d.id "
            + "AND a.idVendedor=e.id "
            + "AND (c.tipo=0 OR c.tipo=4) "
            + condition;
        
        // An order outside 0 to 6 adds no ORDER BY.
        if(order == 0)
            sql += "ORDER BY A_NUMERO, C_NITEM";
        else if(order == 1)
            sql += "ORDER BY A_FECHA, A_TIPO, A_NUMERO, C_NITEM";
        else if(order == 2)
            sql += "ORDER BY A_FECHA, D_DESCRIPCION";
        else if(order == 3)
            sql += "ORDER BY A_FECHA, C_DESCRIPCION";
        else if(order == 4)
            sql += "ORDER BY C_DESCRIPCION, A_TIPO, A_NUMERO, C_NITEM";
        else if(order == 5)
            sql += "ORDER BY D_DESCRIPCION, A_TIPO, A_NUMERO, C_NITEM";
        else if(order == 6)
            sql += "ORDER BY B_NOMBRE, A_TIPO, A_NUMERO, C_NITEM";
                
        dt.load(dbs, sql);
        // Index 26 is moved while earlier columns are still in place. The type is copied before
        // column 4 is overwritten. Columns 3 to 0 are moved from the highest index down, so each
        // index still points at the intended column.
        dt.moveToHiddenColumn(26,"entInmed");
        dt.copyToHiddenColumn(4,"tipoDoc");
        dt.moveToHiddenColumn(3,"idNV");
        dt.moveToHiddenColumn(2,"tipoProducto");
        dt.moveToHiddenColumn(1,"idProducto");
        dt.moveToHiddenColumn(0,"idCliente");
        // Starts at 0 and is set for each settlement row in the loop below. Lines with no
        // settlement rows keep 0.
        dt.addHiddenColumn("tipoDocRel", 0);
        //une las columnas de porcentaje y monto de descuento
        DataTable.mergeColumns(dt,11,12);
        // Each vector holds distinct note numbers. The second one holds only notes with at least
        // one line still pending.
        Vector salesNoteCounter = new Vector(); //para contar las notas de venta
        Vector notasVentaPendientes = new Vector(); //para contar las notas de venta que aún no se han cuadrado
        for(int i=0;i<dt.getRowCount();i++){
            // The numeric type is read before the cell is replaced with its short name, because
            // the settlement query below needs the number.
            int tipoCol = (Integer)dt.getValueAt(i,0);
            dt.setValueAt(i, 0, DocumentType.shortName(tipoCol)); //reemplazar por descripción nemotécnica del tipo de documento
            if(dt.getHiddenValue(i, "entInmed") == 1){
                dt.setValueAt(i, 20, "Inmed");
            }
            long nNotaVentaCol = dt.getLong(i,2);
            int nItemNV = dt.getInt(i,4);
            BigDecimal precioDetalleNV = (BigDecimal)dt.getValueAt(i,15);
                    
            if(!Util.contains(nNotaVentaCol,salesNoteCounter))//si la nota de venta aún no se ha contado
                salesNoteCounter.add(nNotaVentaCol);

            // Column 15 holds the pending quantity, not a price. A note counts as pending if any
            // of its lines has a positive pending quantity.
            if(precioDetalleNV.compareTo(BigDecimal.ZERO) > 0){ //solo si queda cantidad pendiente
                if(!Util.contains(nNotaVentaCol,notasVentaPendientes))//si la nota de venta aún no se ha contado
                    notasVentaPendientes.add(nNotaVentaCol);
            }
            String razonSocial = "" + dt.getValueAt(i, 7);
            String glosaDir = "" + dt.getValueAt(i, 8);
            // Compares the current official description with the text on the document, ignoring
            // case. A "(*)" prefix marks lines where they differ.
            if(!glosaDir.equalsIgnoreCase(razonSocial)){
                dt.setValueAt(i, 8, "(*)"+glosaDir);//indica que la descripción en el documento difiere de la oficial
            }
            // Same rule as in the purchase order report: the exempt flag first, then 0 for net and
            // anything else for gross, with rounding to 2 decimals when the requested type forces
            // the other one.
            int estadoNeb = (Integer)dt.getValueAt(i, 13);//estado neb de la nota de venta
            if(((Integer)dt.getValueAt(i, 14)) == 1)//es exento
                dt.setValueAt(i, 13, "e");
            else if(estadoNeb == 0){//neto
                dt.setValueAt(i, 13, "n");
                if(pricesType == DocumentType.PRICES_GROSS){//forzar precios brutos
                    dt.setValueAt(i,10,Util.round((BigDecimal)dt.getValueAt(i,10),2));
                    dt.setValueAt(i, 13, "b");
                }
            }else{//bruto
                dt.setValueAt(i, 13, "b");
                if(pricesType == DocumentType.PRICES_NEX){//forzar precios netos
                    dt.setValueAt(i,10,Util.round((BigDecimal)dt.getValueAt(i,10),2));
                    dt.setValueAt(i, 13, "n");
                }
            }
            if(!agruparPorVendedor){
                // Only related documents of quotation type are kept. Their numbers are joined with
                // commas into the quotation column, for example "1.234,1.240" depending on the
                // number format.
                Vector orderRefences = DocumentRef.filterByType(DteImporter.getRelatedDocs(dbs, dt.getHiddenValue(i, "idNV").intValue()), DocumentType.QUOTATION);
                if(orderRefences.size() > 0){
                    //hay cotización
                    String strOrdenesCompra = "";//string con los números de cotización separados por comas
                    for(int k=0;k<orderRefences.size();k++){
                        if(k > 0)
                            strOrdenesCompra += ",";
                        DocumentRef ref = (DocumentRef)orderRefences.get(k);
                        strOrdenesCompra += Util.formatNumber(ref.numero);
                    }
                    dt.setValueAt(i, 24, strOrdenesCompra);
                }
            }
            //registros de la tabla de cuadre, unidos con UNION porque facturas, boletas y guías están en tablas diferentes y así se ordenan juntos
            DataTable dtCuadre2;            
            // The first three branches return settlement rows linked to an invoice, receipt or
            // guide with that document's date. The fourth returns rows linked to none of them,
            // with a null date. UNION ALL keeps identical rows, so repeated settlements each get
            // their own line.
            dtCuadre2 = reutil.DbHelper.query(dbs,
                  "SELECT b.fechaEmision AS B_FECHA, a.tipoDocF, a.nDocF AS A_NDOC, a.nItemF, a.cantidad "
                + "FROM CuadreNVV a, FacturaV b "
                + "WHERE a.nDocF=b.numero AND a.tipoDocF=b.tipo "
                + "AND a.nDoc="+ nNotaVentaCol +" "
                + "AND a.tipoDoc="+ tipoCol +" "
                + "AND a.nItem="+ nItemNV
                //inicio segundo select con un UNION
                + "UNION ALL "//"ALL" es para incluir también filas iguales
                + "SELECT b.fechaEmision AS B_FECHA, a.tipoDocB, a.nDocB AS A_NDOC, a.nItemB, a.cantidad "
                + "FROM CuadreNVV a, BoletaV b "
                + "WHERE a.nDocB=b.numero AND a.tipoDocB=b.tipo "
                + "AND a.nDoc="+ nNotaVentaCol +" "
                + "AND a.tipoDoc="+ tipoCol +" "
                + "AND a.nItem="+ nItemNV
                //inicio tercer select con un UNION
                + "UNION ALL "
                + "SELECT b.fechaEmision AS B_FECHA, a.tipoDocG, a.nDocG AS A_NDOC, a.nItemG, a.cantidad "
                + "FROM CuadreNVV a, GuiaV b "
                + "WHERE a.nDocG=b.numero AND a.tipoDocG=b.tipo "
                + "AND a.nDoc="+ nNotaVentaCol +" "
                + "AND a.tipoDoc="+ tipoCol +" "
                + "AND a.nItem="+ nItemNV
                //inicio cuarto select con un UNION
                + "UNION ALL "
                + "SELECT NULL AS B_FECHA, a.tipoDocG, a.nDocG AS A_NDOC, a.nItemG, a.cantidad "
                + "FROM CuadreNVV a "
                + "WHERE a.nDoc="+ nNotaVentaCol +" "
                + "AND a.tipoDoc="+ tipoCol +" "
                + "AND a.nItem="+ nItemNV +" "
                + "AND a.nDocF IS NULL AND a.nDocG IS NULL AND a.nDocB IS NULL "
                //Ordenando por fecha y número de documento de venta
                + "ORDER BY B_FECHA, A_NDOC");
            // Dropping the date leaves type, number, line number and quantity at indexes 0 to 3.
            dtCuadre2.removeColumn(0);
            for(int k=0;k<dtCuadre2.getRowCount();k++){
                //cada cuadre adicional va en una fila nueva bajo el detalle
                if(k > 0){//crear fila nueva
                    // The first settlement uses the line's own row. Each further one gets a new
                    // row just below it. On these rows the last two columns, the adjusted totals,
                    // are cleared so the line's amount stays only on its first row.
                    dt.insertRow(i+k, true);
                    //limpiando las dos últimas columnas
                    dt.setValueAt(i+k, dt.getColumnCount()-1, null);
                    dt.setValueAt(i+k, dt.getColumnCount()-2, null);
                }
                int tipo_doc_rel = dtCuadre2.getInt(k, 0);
                long nro_doc_rel = dtCuadre2.getLong(k, 1);
                int nitem_rel = dtCuadre2.getInt(k, 2);
                BigDecimal cantidad = dtCuadre2.getBigDecimal(k, 3);
                
                dt.setValueAt(i+k, 16, DocumentType.shortName(tipo_doc_rel));
                dt.setValueAt(i+k, 17, nro_doc_rel);
                dt.setValueAt(i+k, 18, nitem_rel);
                dt.setValueAt(i+k, 19, cantidad);
                // A settlement type of 0 gets a fixed label, and its number and line cells are
                // emptied.
                if(tipo_doc_rel == 0){//no tiene relacion contable con factura, no tiene número de item
                    dt.setValueAt(i+k, 16, "Vendido(F)");
                    dt.setValueAt(i+k, 17, null);
                    dt.setValueAt(i+k, 18, null);
                }
                dt.setHiddenValue(i+k,"tipoDocRel",tipo_doc_rel);//tipo doc relacionado es la columna oculta
                if(!agruparPorVendedor){
                    // Guide shipping data fills columns 27 to 34. Zero counts, zero company ids
                    // and non-positive costs leave their cells unchanged.
                    if(DocumentType.isGuia(tipo_doc_rel)){
                        GuiaDespacho guia = GuiaDespachoDao2.leerGuia(dbs,nro_doc_rel,tipo_doc_rel);
                        dt.setValueAt(i+k, 27, guia.despachoA);
                        if(guia.transporte.nBoleto != 0)
                            dt.setValueAt(i+k, 28, guia.transporte.nBoleto);
                        if(guia.transporte.nBultos != 0)
                            dt.setValueAt(i+k, 29, guia.transporte.nBultos);
                        if(guia.transporte.idEmpresaTransporte != 0){//nombre de agencia/empresa transporte
                            String razonSocialOrigenAgencia = TransportCompanyRepository.queryTransportCompanyShortName(dbs,guia.transporte.idEmpresaTransporte);
                            dt.setValueAt(i+k, 30, razonSocialOrigenAgencia);
                        }
                        dt.setValueAt(i+k, 31, guia.transporte.fechaEnTransporte);
                        if(guia.transporte.costoDespacho > 0)
                            dt.setValueAt(i+k, 32, guia.transporte.costoDespacho);
                        dt.setValueAt(i+k, 33, guia.nombreRecibidor);
                        dt.setValueAt(i+k, 34, guia.rutRecibidor);
                    }
                }//if(!agruparPorVendedor)
            }//for k
            // Skips the rows just inserted, so they are not treated as new note lines. For
            // example, with 3 settlement rows, 2 rows are inserted, i grows by 2, and the loop's
            // increment then reaches the next original line.
            if(dtCuadre2.getRowCount()>1)
                i = i + (dtCuadre2.getRowCount()-1);
        }//asignar for
        
        //cantidad de notas de venta
        dt.addInfo("Cantidad N.V.",salesNoteCounter.size());
        dt.addInfo("Cantidad N.V.Pendientes",notasVentaPendientes.size());
        //columnas ocultas
        dt.removeHiddenColumn("entInmed");
        //tipo de moneda como texto
        for(int i=0;i<dt.getRowCount();i++)
            if(dt.hasValue(i, 9))
                dt.setValueAt(i, 9, Util.currencySymbol(dt.getInt(i,9)));

        //totales:
        if(dt.getRowCount()>0){
            // The flag stays true when every row is "b" and the first row is "b". It also stays
            // true when no row is "b" and the first row is "n" or "e". For example, n, e, n stays
            // true, while n, b turns it false.
            boolean todosYNB=true;//true si todas las filas son del mismo tipo neto/bruto que la primera
            String ptdoNB = ""+dt.getValueAt(0,13);//el primero
            for(int i=0;i<dt.getRowCount();i++){
                String neb_str = ""+dt.getValueAt(i,13);//neb del row
                if(neb_str.equals("b")){
                    if(!ptdoNB.equals("b")){
                        todosYNB=false;
                        break;
                    }
                }else{
                    if(!(ptdoNB.equals("n") || ptdoNB.equals("e"))){
                        todosYNB=false;
                        break;                        
                    }
                }
            }
            int columnaNeto = dt.getColumnCount()-2;
            int columnaBruto = dt.getColumnCount()-1;
            // Gross totals are used when gross prices were requested or every row is gross.
            // Otherwise net totals are used. The pending variants also pass the pending column 15
            // and the quantity column 5.
            if(pricesType == DocumentType.PRICES_GROSS || (todosYNB && ptdoNB.equals("b"))){
                dt.addTotal("Total(bruto)",9,columnaBruto);
                dt.addTotal("Total Pendiente(bruto)",9,columnaBruto,15,5);
            }else{
                dt.addTotal("Total(neto)",9,columnaNeto);
                dt.addTotal("Total Pendiente(neto)",9,columnaNeto,15,5);      
            }
            // The gross column is removed first because it has the higher index, so the net column
            // keeps its position.
            dt.removeColumn(columnaNeto+1);//quitar columna bruta
            dt.removeColumn(columnaNeto);//quitar columna neta
        }
        // After the exempt column goes, the pending quantity becomes column 14, which the
        // no-repeat setting, formats and headers below refer to.
        dt.removeColumn(14);//quitar columna exento
        dt.setNoRepeatColumns(new int[]{14});
        if(agruparPorVendedor)
            dt.setHeaders(new String[]{"Doc","Fecha","Número","Cliente","N°det.","Cantidad","Código","Desc.Oficial Actual","Descripción en Documento"," ","Precio","desc","Total","neb","Pendiente","doc.vta","N°doc.vta","N°det.vta","Cant.rel.","fecha entrega","orden","obs"});            
        else
            dt.setHeaders(new String[]{"Doc","Fecha","Número","Cliente","N°det.","Cantidad","Código","Desc.Oficial Actual","Descripción en Documento"," ","Precio","desc","Total","neb","Pendiente","doc.vta","N°doc.vta","N°det.vta","Cant.rel.","fecha entrega","orden","obs","vendedor","cotización","fecha llegada oc","lugar entrega","dir.despacho guía","n°boleto","n°bultos","vía despacho","fecha desp.","costo desp.","recepcionó","RUT recep."});            
        dt.setColumnFormat(5,DataTable.QUANTITY_FORMAT);
        dt.setColumnFormat(14,DataTable.QUANTITY_FORMAT);
        dt.setColumnFormat(18,DataTable.QUANTITY_FORMAT);
        dt.setColumnFormat(10,DataTable.PRICE_FORMAT);
        dt.setRightAligned(new int[]{2,4,5,10,11,12,14,16,17,18});
        if(!agruparPorVendedor)
            dt.setRightAligned(new int[]{27,28,31});
        // With a single item selected, the code and description are shown in full. Otherwise
        // column 7 is replaced by the product's current description, looked up through the hidden
        // product id.
        if(itemId != -1){
            dt.setShowFull(7,true);
            dt.setShowFull(6,true);
        }else//unificar descripción según item
            dt.lookupColumn(7,"Producto.descripcion","idProducto");
        // The client column is filled from the client table through the hidden client id.
        dt.lookupColumn(3,"Cliente.nombre","idCliente",true,true);
        return dt;
    }
    
}
