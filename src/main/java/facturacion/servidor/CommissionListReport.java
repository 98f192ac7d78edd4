/*
 * Builds the commission-list report for one commission list priced with one price list: each
 * active product in the chosen classification is joined with its price-list detail and its
 * commission rule. Products whose rule is by discount and those whose rule is by margin come from
 * two SELECTs combined with UNION ALL, each filling a different one of the last two columns. The
 * rows are then reworked to show a price-mode letter, rounded prices and only the price columns
 * that suit the sale type.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import facturacion.ent.DocumentType;
import facturacion.ent.PriceList;
import reutil.DataTable;
import reutil.DbSession;
import reutil.Util;

public class CommissionListReport {
  public static DataTable buildComisionReport(DbSession dbs, int orderBy, int commissionId, int pricingId, int itemType, int categoryId, int subCategoryId, String strFilter, int saleType, boolean soloProductos, boolean soloServicios) throws Exception {
    // A filter that is empty after Util.normalize is dropped, so no text condition or criterion is
    // added for it.
    if(strFilter!=null) {
      strFilter = Util.normalize(strFilter);
      if(strFilter.length()==0) strFilter=null;
    }
    System.currentTimeMillis();
    String listaComisionNombre = CommissionListStore.queryName(dbs, commissionId);
    String listaPreciosNombre = PriceListService.loadPriceListName(dbs, pricingId);
    DataTable t = new DataTable("Lista de Comisiones : "+listaComisionNombre);
    t.addSubtitle("Lista de Precios : "+listaPreciosNombre);
    
    String sWhere = "";
    if(categoryId!=-1) {
      sWhere += "AND d.Id="+categoryId+" ";
      t.addCriterion("Categoría", CategoryStore.queryCategoryName(dbs, categoryId));
    }
    if(subCategoryId!=-1) {
      sWhere += "AND c.Id="+subCategoryId+" ";
      t.addCriterion("Categoría", SubCategoryService.buildFullName(dbs, subCategoryId));
    }
    if(soloProductos) {
      sWhere += "AND a.tipo=0 ";
      t.addCriterion("filtro", "sólo productos");
    }
    if(soloServicios) {
      sWhere += "AND a.tipo=4 ";
      t.addCriterion("filtro", "sólo servicios");
    }
    if(strFilter!=null) {
      strFilter = Util.prepareFilter(strFilter);
      sWhere += DteImporter.buildCodeDescFilter(strFilter, "a");
      t.addCriterion("Filtro código/descripción", strFilter);
    }
    // The discount-rule branch puts the ReglaComisionD name in the second-to-last column and an
    // empty string in the last; the margin branch below does the reverse, so each row shows
    // exactly one rule.
    String sql0Desc = "SELECT a.Id, a.Tipo, d.Nombre, c.Nombre, a.Codigo, " + 
    "a.Descripcion, a.costoNEX, e.margen, e.precioNEX, e.precioBruto, " +
    "e.quienManda, e.porcMaxDescuento, g.nombre, '' " +
    "FROM Producto a, ProdSubCat b, SubCategoria c, Categoria d, DetalleLP e, " +
    "DetalleListaCom f, ReglaComisionD g " + 
    "WHERE a.Id=b.IdProducto AND b.idSubCategoria=c.Id AND c.IdCategoria=d.Id " + 
    "AND a.id=e.idProducto AND a.id=f.idProducto AND f.idReglaComisionD=g.id " + 
    "AND e.idListaPrecios=" + pricingId + " AND f.idLista=" + commissionId + " " + 
    "AND d.IdClasificacion=" + itemType + " " +
    "AND a.inactivo=0 " + sWhere;
    
    String sql0Margin = "SELECT a.Id, a.Tipo, d.Nombre, c.Nombre, " +
    "a.Codigo, a.Descripcion, a.costoNEX, e.margen, " +
    "e.precioNEX, e.precioBruto, e.quienManda, e.porcMaxDescuento, '', g.nombre " +
    "FROM Producto a, ProdSubCat b, SubCategoria c, Categoria d, DetalleLP e, " +
    "DetalleListaCom f, ReglaComisionM g " + 
    "WHERE a.Id=b.IdProducto AND b.idSubCategoria=c.Id AND c.IdCategoria=d.Id " +
    "AND a.id=e.idProducto AND a.id=f.idProducto AND f.idReglaComisionM=g.id " +
    "AND e.idListaPrecios=" + pricingId + " AND f.idLista=" + commissionId + " " + 
    "AND d.IdClasificacion=" + itemType + " AND a.inactivo=0 " + sWhere;
    
    String sql0 = sql0Desc + "UNION ALL " + sql0Margin + sWhere;
    
    // In options 2 and 3, ORDER BY 3, 4 refers by position to the category and subcategory names
    // in the select list.
    if(orderBy==0)
      sql0 += "ORDER BY Descripcion, Codigo";
    else if(orderBy==1)
      sql0 += "ORDER BY Codigo, Descripcion";
    else if(orderBy==2)
      sql0 += "ORDER BY 3, 4, Descripcion, Codigo";
    else if(orderBy==3)
      sql0 += "ORDER BY 3, 4, Codigo, Descripcion";
    else if(orderBy==4)
      sql0 += "ORDER BY margen, Descripcion, Codigo";
    else if(orderBy==5)
      sql0 += "ORDER BY quienManda, Descripcion, Codigo";
    else if(orderBy==6)
      sql0 += "ORDER BY porcMaxDescuento, Descripcion, Codigo";
    else if(orderBy==7)
      sql0 += "ORDER BY costoNEX";
    else if(orderBy==8) {
      // Sorting by price follows the sale type: gross price for PRICES_GROSS, net price for any
      // other value.
      if(saleType==DocumentType.PRICES_GROSS)
        sql0 += "ORDER BY precioBruto";
      else
        sql0 += "ORDER BY precioNEX";
    }
    
    t.load(dbs, sql0);
   
    // After Tipo and then IdProducto are extracted, index 8 holds quienManda and 6 and 7 the net
    // and gross prices; the named copy keeps the numeric code because the loop overwrites column
    // 8.
    t.extractColumnAs(1, "Tipo");
    t.extractColumnAs(0, "IdProducto");
    t.copyColumnAs(8, "quienManda");
     
    for(int i=0; i<t.getRowCount(); i++) {
      // Column 8 becomes "M" when the stored code equals PriceList.BY_MARGIN and "P" for any other
      // value.
      if(((Integer) t.getNamedValue(i, "quienManda")).intValue()==PriceList.BY_MARGIN) {
        t.setValue(i, 8, "M");
      } else {
        t.setValue(i, 8, "P");
      }
       
      BigDecimal valor = t.getDecimal(i, 6);
      BigDecimal valor1 = t.getDecimal(i, 7);
      t.setValue(i, 6, Util.round(
        valor, DataTable.PRICE_DECIMALS 
      )); 
      t.setValue(i, 7, Util.round(
        valor1, DataTable.PRICE_DECIMALS 
      ));
    }
    
    /* generando texto columna */
    t.replaceInColumn(0, "* sin clasificar *", "");
    t.replaceInColumn(1, "* sin clasificar *", "");
    
    t.addSummary("Cantidad de Productos", t.getRowCount());
    t.setColumnTitles(new String[] {"Categoría", "SubCategoría", "Código", "Ítem", "Costo s/IVA", "Margen", "$ s/IVA", "$ c/IVA", "QM", "% máx.desc", "Regla x Descto","Regla x Margen"});
    t.setColumnFormat(6, DataTable.MONEY_FORMAT);
    t.setColumnFormat(7, DataTable.MONEY_FORMAT);
    t.setNumericColumns(new int[]{4, 5, 6, 7, 9, 10, 11});
    // Cost in column 4 is displayed with no decimals, while the two price columns use the money
    // format.
    t.setColumnDecimals(4, 0);
    // según el tipo de venta se ocultan los precios con o sin IVA
    if(saleType==DocumentType.PRICES_BOTH) {
    } else if(saleType==DocumentType.PRICES_NET) {
          // With PRICES_NET the gross price column is hidden; any sale type other than PRICES_BOTH
          // or PRICES_NET hides the net price instead, and PRICES_BOTH shows both.
          t.setColumnHidden(7, true);
    } else {
          t.setColumnHidden(6, true);
    }
    
    return t;
  }
}
