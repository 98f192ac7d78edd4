/*
 * Builds a purchase order detail report by joining orders, suppliers and detail lines. Each filter
 * that is not -1 or empty adds an SQL clause and a matching info entry on the report. The prices
 * type picks the price column. After loading, each row's raw codes are turned into display text,
 * helper columns are dropped, and headers and formats are set. Every column index used after the
 * load follows the SELECT list order, so the query and the row loop must change together.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

public class PurchaseOrderReports {
    
    /**
     * Returns the report for the given filters. Numeric ids of -1 and a null or empty description
     * switch their filter off. An order of 0 to 3 picks the sort; any other value leaves the rows
     * unsorted.
     */
    public static DataTable 
        purchaseOrderDetails(DbSession dbs,int order,int subEntityId,DateRange periodo,
            int categoryId,int subCategoryId,int itemId,String filterDescription,
            int pricesType) 
            throws Exception
    {
        DataTable dt = new DataTable("DETALLES DE ÓRDENES DE COMPRA");
        // Each clause starts with "AND " so the whole string can be appended after the fixed join
        // conditions in the WHERE part.
        String condition="";
        if(categoryId != -1){
            condition += "AND c.IdProducto IN (SELECT IdProducto FROM ProdCat WHERE IdCategoria=" + categoryId +") ";
            dt.addInfo("Categoría de ítems",CategoryStore.queryCategoryName(dbs,categoryId));
        }
        if(subCategoryId != -1){
            condition += "AND c.IdProducto IN (SELECT IdProducto FROM ProdSubCat WHERE IdSubCategoria=" + subCategoryId + ") ";
            dt.addInfo("Categoría de ítems",SubCategoryService.buildFullName(dbs,subCategoryId));
        }
        if(periodo != null){
            condition += "AND a.FechaEmision>='" + DateFormatter.toSqlDate(periodo.start) + "' ";
            condition += "AND a.FechaEmision<='" + DateFormatter.toSqlDate(periodo.end) + "' ";
            dt.addInfo("Período",periodo.toString());
        }
        if(itemId != -1){
            condition += "AND c.IdProducto=" + itemId + " ";
            dt.addInfo("Producto",ProductoDao.queryDescripcion(dbs, itemId));
        }
        if(subEntityId != -1){
            condition += "AND b.Id="+subEntityId+" ";
            dt.addInfo("Proveedor",ProveedorDao.queryNombre(dbs, subEntityId));
        }
        //filtro de descripción:
        if(filterDescription != null && filterDescription.length() != 0){
            // Every space-separated word must appear somewhere in the normalized description. For
            // example "perno acero" gives two LIKE clauses joined by AND. Quotes are doubled so a
            // word cannot end the SQL literal.
            filterDescription = Util.normalize(filterDescription);
            String palabras[] = filterDescription.replace("'", "''").split(" ");
            for(int i=0;i<palabras.length;i++){
                String str = palabras[i];
                condition += "AND c.descripcionNorm LIKE '%"+str+"%' ";
            }
            dt.addInfo("Filtro descripción",filterDescription);
        }
        // The chosen column is multiplied by FactorDescuento in the query, so the price column
        // holds the unit price after discount.
        String precioCol = "Precio";
        if(pricesType == DocumentType.PRICES_NEX)
            precioCol = "PrecioNEX";
        else if(pricesType == DocumentType.PRICES_GROSS)
            precioCol = "PrecioBruto";
        
        // Loaded column positions are: 0 date, 1 type, 2 number, 3 supplier, 4 quantity, 5
        // description, 6 currency code, 7 price, 8 negated discount percentage, 9 net/gross flag,
        // 10 exempt flag.
        String sql="SELECT a.FechaEmision AS A_FECHAEMISION, a.Tipo AS A_TIPO, a.Numero AS A_NUMERO, "
        +"b.Nombre AS B_NOMBRE, c.Cantidad, c.Descripcion AS C_DESCRIPCION, a.tipoMoneda, c."
        +precioCol+"*c.FactorDescuento, -c.PorcDescuento, a.MontosBrutos, c.Exento "
        +"FROM OrdenCompra a, Proveedor b, DetalleOC c "
        +"WHERE a.IdProveedor=b.Id AND a.Numero=c.NDoc "
        +"AND a.Tipo=c.TipoDoc AND a.numero>0 "
        +condition;
        
        if(order == 0)
            sql += "ORDER BY A_FECHAEMISION, B_NOMBRE, A_TIPO, A_NUMERO";
        else if(order == 1)
            sql += "ORDER BY A_FECHAEMISION, C_DESCRIPCION";
        else if(order == 2)
            sql += "ORDER BY B_NOMBRE, A_TIPO, A_NUMERO";
        else if(order == 3)
            sql += "ORDER BY C_DESCRIPCION, B_NOMBRE, A_TIPO, A_NUMERO";
        
        dt.load(dbs, sql);
        // The numeric type is kept in a hidden column before column 1 is overwritten with its
        // short name below.
        dt.copyToHiddenColumn(1,"tipoDoc");
        for(int i=0;i<dt.getRowCount();i++){
            // A zero discount is shown as an empty cell instead of 0.
            if(((BigDecimal)dt.getValueAt(i,8)).compareTo(new BigDecimal(0))==0)//descuento==0
                dt.setValueAt(i,8,"");
            int tipo=(Integer)dt.getValueAt(i,1);
            dt.setValueAt(i, 1,DocumentType.shortName(tipo));
            // The exempt flag takes precedence. Otherwise 0 means net and anything else means
            // gross. When the requested prices type differs from the order's own, the price is
            // rounded to 2 decimals and the marker shows the forced type. For example, a net order
            // requested as gross ends up marked "b".
            int neb = (Integer)dt.getValueAt(i,9);//NETO,EXENTO,BRUTO
            if(((Integer)dt.getValueAt(i,10))==1)//es exento
                dt.setValueAt(i, 9,"e");
            else if(neb==0){//neto
                dt.setValueAt(i, 9,"n");
                if(pricesType == DocumentType.PRICES_GROSS){//forzar precios brutos
                    dt.setValueAt(i,7,Util.round((BigDecimal)dt.getValueAt(i,7),2));
                    dt.setValueAt(i, 9,"b");
                }
            }else{//bruto
                dt.setValueAt(i, 9,"b");
                if(pricesType == DocumentType.PRICES_NEX){//forzar precios netos
                    dt.setValueAt(i,7,Util.round((BigDecimal)dt.getValueAt(i,7),2));
                    dt.setValueAt(i, 9,"n");
                }
            }
            dt.setValueAt(i,6, Util.currencySymbol((Integer)dt.getValueAt(i,6)));
        }
        //cantidad de ítems
        dt.addSummary("Cantidad de Ítems",dt.sumColumn(4));
        // The higher index is removed first; removing column 1 first would move the exempt column
        // to index 9. Afterwards the nine remaining columns line up with the headers below.
        dt.removeColumn(10);//quitar columna exento
        dt.removeColumn(1);//quitar columna tipo
        dt.setHeaders(new String[]{"Fecha","Número","Proveedor","Cantidad","Descripción"," ","Precio","% desc","neb"});            
        dt.setColumnFormat(3,DataTable.QUANTITY_FORMAT);
        dt.setColumnFormat(6,DataTable.PRICE_FORMAT);
        dt.setRightAligned(new int[]{3,6,7});
        return dt;
    }
    
}
