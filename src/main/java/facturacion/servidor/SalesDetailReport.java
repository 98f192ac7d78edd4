/*
 * Builds a table of document lines from sales invoices, receipts, customer invoices and purchase
 * guides, with one row per line. Each filter the caller supplies becomes part of one SQL condition
 * that is appended to all four SELECTs of a UNION ALL query, and each active filter is also
 * recorded on the table as a label. After loading, the identifier columns are hidden and type
 * codes become names. Lines whose document text differs from the product's current description are
 * marked, and any product with stock components is replaced by one row per component, with its
 * quantity and weight recomputed.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.util.Vector;

import facturacion.ent.DocumentType;
import facturacion.ent.ProductComponent;
import facturacion.ent.ProductInfo;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

public class SalesDetailReport {

  /**
  * Detalle de ventas y compras (facturas, boletas, facturas de clientes y guias de compra)
  * segun los filtros dados; los productos con componentes se expanden en una fila por componente.
  */
  public static DataTable buildDetailReport(DbSession db,int ordenadoPor,int idSucursal,int idCliente
  ,DateRange rango,int idCategoria, int idSubCategoria, int idProducto,String codDescrip
  ,boolean codDescripOficial, int idVendedor)	throws Exception {
  	// Blank or empty text after cleaning becomes null, so no text filter is added.
  	String codDescripCorregido=reutil.Util.cleanText(codDescrip);
  	if (codDescripCorregido!=null && codDescripCorregido.length()==0) codDescripCorregido=null;
  	
  	DataTable t = new DataTable("DETALLES VENTAS Y COMPRAS VISTA ESPECIAL") ;
  	String WHERE="";
  	// A value of -1 in any id parameter means no filter. Each fragment starts with "AND" so it can
  	// follow the fixed join conditions of every branch, which all use the same a, b, c and d
  	// aliases.
  	if (idCategoria!=-1) {
  		WHERE+="AND c.IdProducto IN (SELECT IdProducto FROM ProdCat WHERE IdCategoria="+idCategoria+") ";
  		t.addFilter("Categoría de ítems",CategoryStore.queryCategoryName(db,idCategoria));
  	}
  	if (idSubCategoria!=-1) {
  		WHERE+="AND c.IdProducto IN (SELECT IdProducto FROM ProdSubCat WHERE IdSubCategoria="+idSubCategoria+") ";
  		t.addFilter("Categoría de ítems",SubCategoryService.buildFullName(db,idSubCategoria));
  	}
  	if (idProducto!=-1) {
  		WHERE+="AND c.IdProducto="+idProducto+" ";
  		t.addFilter("Ítem",ProductoDao.queryDescripcion(db,idProducto));
  	}
  	if (rango!=null) {
  		// Both ends of the range are inclusive.
  		WHERE+="AND a.FechaEmision>='"+DateFormatter.formatSqlDate(rango.start)+"' "; 
  		WHERE+="AND a.FechaEmision<='"+DateFormatter.formatSqlDate(rango.end)+"' ";
  		t.addFilter("Período",""+rango);
  	}
  	if (idSucursal!=-1) {
  		WHERE+="AND a.idSucursal="+idSucursal+" ";
  		t.addFilter("Sucursal",SucursalDao.loadNombreSucursal(db,idSucursal));
  	}
  	if (idCliente!=-1) {
  		WHERE+="AND a.IdCliente="+idCliente+" ";
  		t.addFilter("Cliente",ClienteServicio.consultarNombre(db,idCliente));
  	}
  	if (idVendedor!=-1) {
  		WHERE+="AND a.IdVendedor="+idVendedor+" ";
  		t.addFilter("Vendedor",EmpleadoDao.queryNombre(db,idVendedor));
  	}
  	if (codDescripCorregido!=null) {
  		String codDescripNorm=Util.normalize(codDescripCorregido);
  		// comillas escapadas para el literal SQL
  		String codDescripSql=codDescripNorm.replace("'", "''");
  		// Matches a code that starts with the text, or a description that contains every
  		// space-separated word. For example, "tubo 20" gives codigoNorm LIKE 'tubo 20%' OR
  		// (descripcionNorm LIKE '%tubo%' AND descripcionNorm LIKE '%20%').
  		WHERE+="AND (d.codigoNorm LIKE '" + codDescripSql + "%' OR (";
  		String[] pedazos=codDescripSql.split(" ");
  		for (int i=0;i<pedazos.length;i++) {
  			String palabra=pedazos[i];
  			if (i>0) WHERE+="AND ";
  			if (codDescripOficial) {
  				WHERE+="d.descripcionNorm LIKE '%"+palabra+"%' ";
  			} else WHERE+="c.descripcionNorm LIKE '%"+palabra+"%' ";
  		}
  		WHERE+= ")) ";
  		//escribe filtros
  		if (codDescripOficial) t.addFilter("Filtro código/descripción oficial",codDescripNorm);
  		else t.addFilter("Filtro código/descripción en documento",codDescripNorm);
  	}

  	// This condition is always appended, so only products with tipo 0 appear, whatever filters are
  	// active.
  	WHERE+="AND d.tipo=0 ";
  	
  	String c_intFVCCP = "";
  	String rel2FV2D="";
  	String e_intFVCCP="";
  	String relGC2P="";
  	
  	// Every branch must return the same 15 columns in the same order: customer id, supplier id,
  	// product id, item, type, date, number, rut, name, quantity, code, official description,
  	// document description, kilos and an import flag. Sales branches put 0 in the supplier and
  	// flag columns.
  	String textSelQry0 = "SELECT a.idCliente, 0, d.id, c.nItem AS C_NITEM, a.Tipo AS A_TIPO"
  		+ ", a.FechaEmision AS A_FECHA, a.Numero AS A_NUMERO"
  		+ ", b.rut, b.Nombre AS B_NOMBRE"
  		
  		
  		+ ", c.Cantidad"
  	
  		
  		
  		+ ", d.codigo, d.descripcion AS D_DESCRIPCION, c.Descripcion AS C_DESCRIPCION"
  		+ ", d.kilos"
  		+ ", 0 ";
  	
    // Only this branch excludes documents with anuladaPost set.
    String fromYWhereQry0 = "FROM FacturaV a, Cliente b, DetalleFV c, Producto d "+c_intFVCCP+"WHERE a.IdCliente=b.Id AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc AND c.idProducto=d.id AND a.anuladaPost=0 "+WHERE
        + "UNION ALL "
  		+ "SELECT a.idCliente, 0, d.id, c.nItem AS C_NITEM, a.Tipo AS A_TIPO"
  		+ ", a.FechaEmision AS A_FECHA, "
  		+ "a.Numero AS A_NUMERO, b.rut, b.Nombre AS B_NOMBRE"
  		+ ", c.Cantidad"
  		+ ", "
  		+ "d.codigo, d.Descripcion AS D_DESCRIPCION, c.descripcion AS C_DESCRIPCION, d.kilos, 0 " 
  		+ "FROM BoletaV a, Cliente b, DetalleBV c, Producto d ";
  	
  	String C_fromYWhereQry0 = "WHERE a.IdCliente=b.Id AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc AND c.idProducto=d.id "+WHERE
  		+ "UNION ALL "
  		+ "SELECT a.idCliente, 0, d.id, c.nItem AS C_NITEM, a.Tipo AS A_TIPO"
  		+ ", a.FechaEmision AS A_FECHA, "
  		+ "a.Numero AS A_NUMERO, b.rut, b.Nombre AS B_NOMBRE"
  		
  		
  		
  		+ ", c.Cantidad"
  		
  		+ ", "
  		+ "d.codigo, d.descripcion AS D_DESCRIPCION, c.descripcion AS C_DESCRIPCION"
  	
  		+ ", d.kilos, 0 " 
  		+ "FROM FacturaCV a, Cliente b, DetalleFCV c, Producto d ";
  	
  	String fromYWhereQry3 = "WHERE a.IdCliente=b.Id AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc AND a.IdCliente=c.IdCliente AND c.idProducto=d.id "+WHERE;
  
  	// Purchase guides have no customer, so the first column is NULL. The supplier id and the deImp
  	// flag fill the columns that the sales branches leave as 0.
  	String e_fromYWhereQry1 = "UNION ALL "
  		+ "SELECT NULL, b.id, d.id, c.nItem AS C_NITEM, a.tipo AS A_TIPO"
  		+ ", a.FechaEmision AS A_FECHA, "
  		+ "a.Numero AS A_NUMERO, b.rut, b.Nombre AS B_NOMBRE"
  		
  		
  		
  	
  		+ ", c.cantidad"
  	
  		+ ", "
  		+ "d.codigo, d.descripcion AS D_DESCRIPCION, c.Descripcion AS C_DESCRIPCION"
  	
  		+ ", d.kilos, a.deImp "
  		+ "FROM GuiaC a, Proveedor b, DetalleGC c, Producto d "+c_intFVCCP+"WHERE a.IdProveedor=b.Id AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc "
  		+ "AND a.idProveedor=c.idProveedor AND c.idProducto=d.id "+WHERE;
  	
  	String selQry2="";
  	selQry2=textSelQry0+fromYWhereQry0+C_fromYWhereQry0
  	+fromYWhereQry3
  	+e_fromYWhereQry1;
  		
  	String orderBy="";
  	// Aliases from the first SELECT order the whole union. Any value outside 0 to 5 leaves the
  	// rows in database order.
  	if (ordenadoPor==0) orderBy="ORDER BY A_FECHA, A_TIPO, A_NUMERO, C_NITEM";
  	else if (ordenadoPor==1) orderBy="ORDER BY A_FECHA, D_DESCRIPCION";
  	else if (ordenadoPor==2) orderBy="ORDER BY A_FECHA, C_DESCRIPCION";
  	else if (ordenadoPor==3) orderBy="ORDER BY D_DESCRIPCION, A_TIPO, A_NUMERO, C_NITEM";
  	else if (ordenadoPor==4) orderBy="ORDER BY C_DESCRIPCION, A_TIPO, A_NUMERO, C_NITEM";
  	else if (ordenadoPor==5) orderBy="ORDER BY B_NOMBRE, A_TIPO, A_NUMERO, C_NITEM";

    selQry2+=orderBy;
  	
  	t.loadQuery(db,selQry2);

  	// The type is copied to a hidden column before it is shown as a name. The remaining columns
  	// are hidden from the highest index down, so the indices still to be moved keep their meaning.
  	// This leaves the 11 visible columns used below.
  	t.copyToHiddenColumn(4,"tipoDoc");
  	t.moveToHiddenColumn(3,"nItem");
  	t.moveToHiddenColumn(2,"idProducto");
  	t.moveToHiddenColumn(1,"idProveedor");
  	t.moveToHiddenColumn(0,"idCliente");

    BigDecimal cantidadTotal = BigDecimal.ZERO;
  
    
  	for (int r=0;r<t.getRowCount();r++) {
  		// Tipo Documento
  		t.setValue(r,0,(Object)DocumentType.getName(((Integer)t.getValue(r,0)).intValue()));
  		
  		boolean mostrarDescripOfi = false;
  		
  		// Descripcion diferente con la oficial
  		String descOf = ""+t.getValue(r,7);
  		String desc = ""+t.getValue(r,8);
  		// The comparison ignores case, so a line whose document text differs only in capitals is
  		// not marked.
  		if (!desc.equalsIgnoreCase(descOf)) {
  			t.setValue(r,8,(Object)("(*)"+desc));
  		}
  	}

  	// especial necesario para depurar componentes
    for (int r=0;r<t.getRowCount();r++) {
    	int tipo=t.getInt(r,10);
    	int idProveedorR = t.getHiddenInt(r,"idProveedor");
    	
    	// The last column still holds deImp or 0. A value of 1 marks an import. Otherwise a
    	// supplier id above zero means a purchase guide, and 0 means a sale.
    	if (tipo==1) {
    		t.setValue(r,10,(Object)"Importación");
    	} else {
    		if (idProveedorR>0) t.setValue(r,10,(Object)"Compra local");
    		else t.setValue(r,10,(Object)"Egreso por venta");
    	}
    	
    	int idProductoB0=t.getHiddenInt(r,"idProducto");
    	BigDecimal recuperadoProductoUnidadesPorOrden=t.getDecimal(r,5);
    	// Recuperamos los componentes de egreso de un producto.
    	Vector<ProductComponent> componentes=ProductoDao.getStockEntries(db, idProductoB0);
    	
    	
    	// Without components, per-unit kilos times quantity gives the line weight. For example,
    	// 2.5 kilos times 4 units gives 10.
    	if (componentes.size()==0) t.setValue(r,9,t.getDecimal(r,9).multiply(recuperadoProductoUnidadesPorOrden));
    	else
    	for (int i=0;i<componentes.size();i++) {
    		ProductComponent c=componentes.get(i);
    		int idProductoComponente=c.idProductoEs;
    		// Component quantity is the line quantity times the component's amount per unit. For
    		// example, 3 units times 2 gives 6, and with a weight of 0.5 the kilos become 3.
    		BigDecimal cantidadComponente=recuperadoProductoUnidadesPorOrden.multiply(c.cantidad);
    		// The first component overwrites the original row in place. Each later component goes
    		// into a new row placed right after it.
    		if (i>0) {
    			Vector v=new Vector();
    			v.addAll(t.getRow(r)); 
    			t.insertRow(r+i, true);
    		}
    		t.setValue(r+i,5,cantidadComponente);
    		ProductInfo componenteInfo = ProductoDao.getProductInfo(db,idProductoComponente);
    		t.setValue(r+i,6,(Object)componenteInfo.code);
    		t.setValue(r+i,7,(Object)componenteInfo.description);
    		// Rows that are already marked stay unchanged, so a mark is never doubled.
    		if (!(""+t.getValue(r+i,8)).startsWith("(*)")) {
    			t.setValue(r+i,8,(Object)("(*)"+componenteInfo.description));
    		}
    		
    		t.setValue(r+i,9,ProductoDao.getWeight(db, idProductoComponente).multiply(cantidadComponente));
    		// The hidden product id now points to the component, so the links set up below open
    		// the component, not the original product.
    		t.setHiddenValue(r+i,"idProducto",idProductoComponente);
    	} 
    	// This skips the inserted rows. Without it the loop would expand them again and multiply
    	// their quantities a second time.
    	if (componentes.size()>0) r+=componentes.size()-1;   	
    }
    
  
    t.setHeaders(new String[] {"Doc","Fecha","Número","RUT"
  	,"Cliente/Proveedor","Cantidad"
  	,"Código","Desc.Oficial Actual","Descripción en Documento","Kilos","Tipo"});

  	
  	t.setColumnFormat(5,DataTable.QUANTITY_FORMAT);
  
  	
  	t.setNumericColumns(new int[]{2,5,9});
  	
  	t.setDecimals(9,3);
  	// When the report is for a single product, the code and official description columns are
  	// hidden. Otherwise both are linked through the hidden product id.
  	if (idProducto!=-1) {
  		t.setColumnHidden(7,true);
  		t.setColumnHidden(6,true);
  	} else {
  		t.linkColumn(7,"Producto.descripcion","idProducto");
      t.linkColumnWithOptions(6,"Producto.codigo","idProducto",true,false);
  	}
  	
  	return t;
  }
  
  
	
}
