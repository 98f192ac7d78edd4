/*
 * Builds the general product-and-service report for one classification, reading from ProductoMem
 * instead of Producto when ProductMemSync reports it enabled. Optional filters are appended to one
 * SQL statement as AND clauses and each is recorded as a criterion on the table. The code-length
 * limits are the exception: they are noted as criteria before loading but applied in memory
 * afterwards. After the load, numeric flag columns are rewritten as short display labels,
 * out-of-range rows are removed, and the total is counted from the rows that remain.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

import facturacion.ent.DocumentType;

/**
 * lista de productos/servicios del sistema
 */
public class ProductServiceListing {
	/**
	 * idCategoria, idSubCategoria, idImpuestoAdicional, minLargoCod and maxLargoCod use -1 for "no
	 * filter"; seVende filters only on 1 or 0; tipoOrdenArchivo 0 to 2 pick a sort and any other
	 * value sorts by code.
	 */
	static public DataTable generate(
		DbSession session,
		int tipoOrdenArchivo,
		DateRange entreVenta, 
		DateRange sinVenderDesde,
		DateRange entreCompra,
		int idClasificacion,
		int idCategoria,
		int idSubCategoria,
		String codigoDescP,
		int conInactivos, boolean soloLlevanStock, boolean soloNoLLevanStock,
		boolean soloProductos, boolean soloServicios,
		boolean conStock, boolean sinStock,
		boolean conFoto,boolean sinFoto,
		int idImpuestoAdicional,
		int seVende, int minLargoCod, int maxLargoCod)
	throws Exception {
		codigoDescP=Util.trim(codigoDescP);
		if (codigoDescP!=null && codigoDescP.length()==0)
			codigoDescP=null;

		DataTable tabla=new DataTable("LISTADO DE PRODUCTOS Y SERVICIOS");
		boolean ambasTablas=ProductMemSync.isEnabled(session);
		
		// Column order here fixes the indices used later: once Id is hidden, 0 category, 1
		// subcategory, 2 code, 3 barcode, 4 description, 5 unit, 6 exento, 7 llevaStock, 8 tipo, 9
		// inactivo, 10 tieneImagen.
		String s1="SELECT a.Id, d.Nombre, c.Nombre, a.codigo, a.codigoBarras,"+
		" a.descripcion, a.Unidad, a.exento, a.llevaStock, a.tipo, a.inactivo, a.tieneImagen"+
		" FROM "+(ambasTablas?"ProductoMem":"Producto")+" a, ProdSubCat b, SubCategoria c, Categoria d"+
		" WHERE a.Id=b.IdProducto AND b.IdSubCategoria=c.Id AND c.IdCategoria=d.Id"+
		" AND d.IdClasificacion="+idClasificacion+" AND a.Id>0 ";
		// With neither flag set, both type 0 (product) and type 4 (service) are listed; with both
		// set, tipo=0 and tipo=4 are both required and no row can match.
		if (!soloServicios && !soloProductos)
			s1+="AND (a.Tipo=0 OR a.Tipo=4) ";
		
		if (soloProductos) {
			s1+="AND a.tipo=0 ";
			tabla.addCriterion("filtro","sólo productos");
		}
		if (soloServicios) {
			s1+="AND a.tipo=4 ";
			tabla.addCriterion("filtro","sólo servicios");
		}
		
		if (entreVenta!=null) {
			// A product passes if it appears in detail lines of any of the three sale document
			// kinds dated inside the range, both ends inclusive.
			s1+="AND (a.Id IN (SELECT b.IdProducto FROM FacturaV a, DetalleFV b WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc"+
				" AND a.FechaEmision>='"+DateFormatter.toSqlDate(entreVenta.start)+"' "+
				"AND a.FechaEmision<='"+DateFormatter.toSqlDate(entreVenta.end)+"') "+
				"OR a.id IN "+
				"(SELECT b.IdProducto FROM FacturaCV a, DetalleFCV b "+
				"WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc AND a.idCliente=b.idCliente "+
				"AND a.FechaEmision>='"+DateFormatter.toSqlDate(entreVenta.start)+"' "+
				"AND a.FechaEmision<='"+DateFormatter.toSqlDate(entreVenta.end)+"') "+
				"OR a.id IN "+
				"(SELECT b.IdProducto FROM BoletaV a, DetalleBV b "+
				"WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc "+
				"AND a.FechaEmision>='"+DateFormatter.toSqlDate(entreVenta.start)+"' "+
				"AND a.FechaEmision<='"+DateFormatter.toSqlDate(entreVenta.end)+"')) ";
			tabla.addCriterion("Período Venta",""+entreVenta);
		}

		if (sinVenderDesde!=null) {
			// The reverse of the sale filter: a product passes only if it is absent from all three
			// sale detail tables within the range.
			s1+="AND a.Id NOT IN (SELECT b.IdProducto FROM FacturaV a, DetalleFV b WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc"+
				" AND a.FechaEmision>='"+DateFormatter.toSqlDate(sinVenderDesde.start)+"' "+
				"AND a.FechaEmision<='"+DateFormatter.toSqlDate(sinVenderDesde.end)+"') "+
				"AND a.Id NOT IN "+
				"(SELECT b.IdProducto FROM FacturaCV a, DetalleFCV b "+
				"WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc AND a.idCliente=b.idCliente "+
				"AND a.FechaEmision>='"+DateFormatter.toSqlDate(sinVenderDesde.start)+"' "+
				"AND a.FechaEmision<='"+DateFormatter.toSqlDate(sinVenderDesde.end)+"') "+
				"AND a.Id NOT IN "+
				"(SELECT b.IdProducto FROM BoletaV a, DetalleBV b "+
				"WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc "+
				"AND a.FechaEmision>='"+DateFormatter.toSqlDate(sinVenderDesde.start)+"' "+
				"AND a.FechaEmision<='"+DateFormatter.toSqlDate(sinVenderDesde.end)+"') ";
			tabla.addCriterion("Período SIN Venta",""+sinVenderDesde);
		}
		
		if (entreCompra!=null) {
			s1+="AND (a.Id IN (SELECT b.IdProducto FROM FacturaC a, DetalleFC b WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc"+
				" AND a.IdProveedor=b.IdProveedor "+
				"AND a.FechaEmision>='"+DateFormatter.toSqlDate(entreCompra.start)+"' "+
				"AND a.FechaEmision<='"+DateFormatter.toSqlDate(entreCompra.end)+"') "+
				"OR a.id IN "+
				"(SELECT b.IdProducto FROM FacturaCC a, DetalleFCC b "+
				"WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc "+
				"AND a.FechaEmision>='"+DateFormatter.toSqlDate(entreCompra.start)+"' "+
				"AND a.FechaEmision<='"+DateFormatter.toSqlDate(entreCompra.end)+"') "+
				"OR a.id IN "+
				"(SELECT b.IdProducto FROM BoletaHC a, DetalleBHC b "+
				"WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc AND a.IdProveedor=b.IdProveedor "+
				"AND a.FechaEmision>='"+DateFormatter.toSqlDate(entreCompra.start)+"' "+
				"AND a.FechaEmision<='"+DateFormatter.toSqlDate(entreCompra.end)+"')) ";
			tabla.addCriterion("Período Compra",""+entreCompra);
		}
		
		tabla.addCriterion("Clasificación",ClasificacionDao.queryName(session, idClasificacion));
		if (idCategoria!=-1) {
			facturacion.ent.Category2 categoria = CategoryStore.findCategoryById(session, idCategoria);
			// A category in the requested classification is top-level and matched on d; a nested
			// one is matched through the ProdCat link table.
			if (categoria.idClasificacion == idClasificacion)
				//si es categoria 1er nivel
				s1+="AND d.Id="+idCategoria+" ";
			else {
				//si es subcategoria
				//x lo tanto debe estar marcado el producto, por eso busco desde ese lado
				s1+="AND a.id IN (SELECT idProducto FROM ProdCat WHERE idCategoria="+idCategoria+") "; 
			}
			tabla.addCriterion("Categoría de Productos",CategoryStore.queryCategoryName(session, idCategoria));
		}
		
		if (idSubCategoria!=-1) {
			facturacion.ent.Category subcategoria=SubCategoryService.findSubCategory(session, idSubCategoria);
			
			facturacion.ent.Category2 categoria = CategoryStore.findCategoryById(session,subcategoria.idCategoria);
			if (categoria.idClasificacion == idClasificacion)
				//si la subcategoria pertenece a una categoria de 1er nivel
				s1+="AND c.Id="+idSubCategoria+" ";
			else
				//x lo tanto debe estar marcado el producto, por eso busco desde ese lado
				s1+="AND a.id IN (SELECT idProducto FROM ProdSubCat WHERE idSubCategoria="+idSubCategoria+") ";
			tabla.addCriterion("Categoría de Productos",SubCategoryService.buildFullName(session,idSubCategoria));
		}
		
		if (codigoDescP!=null) {
			codigoDescP=Util.normalize(codigoDescP);
			s1+=DteImporter.buildCodeDescFilter(codigoDescP,"a");
			tabla.addCriterion("Filtro código/descripción",codigoDescP);
		}

		if (conFoto) {
			s1+="AND a.tieneImagen=1 ";
			tabla.addCriterion("filtro","con Foto");
		}

		if (sinFoto) {
			s1+="AND a.tieneImagen=0 ";
			tabla.addCriterion("filtro","sin Foto");
		}

		//imp.adicional
		if (idImpuestoAdicional!=-1) {
			// 0 selects products with no row at all in ImpProd; any other id selects products
			// linked to that tax.
			if (idImpuestoAdicional!=0) {
				s1+="AND a.id IN (SELECT idProducto FROM ImpProd WHERE idImpuesto="+idImpuestoAdicional+") ";
				tabla.addCriterion("c/Imp.Adic.",TaxDataAccess.loadTaxName(session,idImpuestoAdicional));
			} else {
				//sin imp.adic.
				s1+="AND a.id NOT IN (SELECT idProducto FROM ImpProd) ";
				tabla.addCriterion("Filtro","sin imp.adicional");
			}
		}
		
		if (conInactivos==DocumentType.SOLO_ACTIVOS) {
			s1+="AND a.Inactivo=0 ";
			tabla.addCriterion("Filtro","No se incluyen inactivos");
		} else {
			if (conInactivos==DocumentType.SOLO_INACTIVOS) {
				s1+="AND a.Inactivo=1 ";
				tabla.addCriterion("Filtro","Sólo productos inactivos");
			}
		}
		
		if (soloLlevanStock) {
			s1+="AND a.llevaStock=1 ";
			tabla.addCriterion("Filtro","Sólo productos que llevan stock");
		}
		else
		if (soloNoLLevanStock)	{
			s1+="AND a.llevaStock=0 ";
			tabla.addCriterion("Filtro","Sólo productos que NO llevan stock");
		}

		// As with conFoto and sinFoto, setting both conStock and sinStock leaves no rows.
		if (conStock) {
			s1+="AND a.stock>0 ";
			tabla.addCriterion("Filtro","con stock");
		}

		if (sinStock)	{
			s1+="AND a.stock<=0 ";
			tabla.addCriterion("Filtro","sin stock");
		}
		
		if (seVende==1) {
			s1+="AND a.seVende=1 ";
			tabla.addCriterion("Filtro","Sólo c/indicador de 'Se Vende'");
		}
		else
		if (seVende==0)	{
			s1+="AND a.seVende=0 ";
			tabla.addCriterion("Filtro","Sólo sin indicador de 'Se Vende'");
		}
		
		// These limits only label the report here; rows are filtered by code length after loading.
		if (minLargoCod!=-1)
			tabla.addCriterion("Filtro","largo de código desde "+minLargoCod+" caracteres");
		if (maxLargoCod!=-1)
			tabla.addCriterion("Filtro","largo de código hasta "+maxLargoCod+" caracteres");
		
		String s2;
		if (tipoOrdenArchivo==0) //c/categoria
			s2=s1+"ORDER BY d.Nombre, c.Nombre, a.Descripcion, a.Codigo";
		else
			if (tipoOrdenArchivo==1) //c/categoria
				s2=s1+"ORDER BY d.Nombre, c.Nombre, a.Codigo, a.Descripcion";
			else
				if (tipoOrdenArchivo==2) //por desc
					s2=s1+"ORDER BY a.Descripcion, a.Codigo";
				else
					s2=s1+"ORDER BY a.Codigo, a.Descripcion";
		
		tabla.load(session,s2);
		tabla.hideColumn(0, "idProducto");
		// Column 8 holds tipo, which the loop below turns into P or S.
		tabla.setHeader(8, "tipo");
		tabla.replaceValue(0,"* sin clasificar *","");
		tabla.replaceValue(1,"* sin clasificar *","");

		for (int i=0;i<tabla.rowCount();i++) {
			// exento 0 means the product carries IVA, so it shows as "SÍ" in the "IVA?" column.
			if (((Integer)tabla.getValue(i,6))==0)
				tabla.setValue(i,6,"SÍ");
			else
				tabla.setValue(i,6,"NO");

			if (((Integer)tabla.getValue(i,7))==1)
				tabla.setValue(i,7,"SÍ");
			else
				tabla.setValue(i,7,"NO");

			// Only type 0 shows as P; every other type, including 4, shows as S.
			if (((Integer)tabla.getValue(i,8))==0)
				tabla.setValue(i,8,"P"); //producto
			else
				tabla.setValue(i,8,"S"); //servicio
			
			if (((Integer)tabla.getValue(i,9))==0)
				tabla.setValue(i,9,"A"); //activo
			else
				tabla.setValue(i,9,"I"); //inactivo
			
			if (tabla.getIntValue(i, 10)==1) //tieneFoto
				tabla.setValue(i,10,"F");
			else
				tabla.setValue(i,10,"");
		}
		
		if (minLargoCod!=-1 || maxLargoCod!=-1) {
			String codigo;
			// Walking from the last row backwards keeps removeRow from shifting rows not yet
			// checked; with limits 3 and 5, code "AB" (2 chars) and "ABCDEF" (6 chars) are
			// dropped, "ABCD" stays.
			for (int i=tabla.rowCount()-1;i>=0;i--) {
				codigo=""+tabla.getValue(i, 2);
				if (minLargoCod!=-1 && codigo.length()<minLargoCod)
					tabla.removeRow(i);
				else
				if (maxLargoCod!=-1 && codigo.length()>maxLargoCod)
					tabla.removeRow(i);
			}
		}
		
		// Counted after the code-length removal, so the total matches the rows actually listed.
		tabla.addCriterionNumber("Total de Productos",tabla.rowCount());
		tabla.setColumnTitles(new String[] {
			"Categoría","SubCategoría","Código","Cód.Barras",
			"Descripción","Unidad","IVA?","Lleva Stock?","P/S","A/I","F"});
		// Code and description columns are tied to their Producto fields, keyed by the hidden
		// idProducto column.
		tabla.bindColumn(2,"Producto.codigo","idProducto",true);
		tabla.bindColumnToField(4,"Producto.descripcion","idProducto");
		return tabla;
	}
}
