/*
 * Builds a report table of type-0 products within one classification, with each product's raw
 * materials listed beneath it. A single SQL statement is assembled by appending an AND clause for
 * each optional filter, and every filter applied is also recorded as a criterion on the table so
 * the report states its limits. After loading, a separate DetalleMP query per product fills three
 * blank placeholder columns, inserting extra rows when a product has more than one raw material.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Util;

/**
 * Listado de Productos/Servicios que c/r a las Materias Primas que llevan
 */
public class ProductListingWithRawMaterials {
	/**
	 * idCategoria and idSubCategoria use -1 for "no filter" and null date ranges skip their
	 * filter; tipoOrdenArchivo 0 and 1 sort by category then subcategory, 2 by description, and
	 * any other value by code.
	 */
	static public DataTable generate(DbSession session,int tipoOrdenArchivo, DateRange entreVenta, DateRange entreCompra,
			int idClasificacion, int idCategoria, int idSubCategoria, String codigoDescP,
			int conInactivos, boolean soloLlevanStock, boolean soloNoLLevanStock, boolean conMP, boolean sinMP)
	throws Exception {
		codigoDescP=Util.trim(codigoDescP);
		// A code/description filter that is blank after trimming is treated the same as none, so
		// no empty LIKE-style filter is built.
		if (codigoDescP!=null && codigoDescP.length()==0)
			codigoDescP=null;
		
		DataTable tabla=new DataTable("LISTADO DE PRODUCTOS, vista c/Mat.Primas");
		// The three '' columns are placeholders later overwritten with the raw material's
		// quantity, code and description; a.tipo=0 keeps only products, and a.Id>0 leaves out rows
		// with non-positive ids.
		String s1="SELECT a.Id, d.Nombre, c.Nombre, a.codigo, a.descripcion, '', '', ''"+
				" FROM Producto a, ProdSubCat b, SubCategoria c, Categoria d"+
				" WHERE a.Id=b.IdProducto AND b.IdSubCategoria=c.Id AND c.IdCategoria=d.Id"+
				" AND d.IdClasificacion="+idClasificacion+" AND a.tipo=0"+
				" AND a.Id>0 ";
		
		if (entreVenta!=null) {
			// A product passes if it appears in the detail lines of any of the three sale document
			// kinds dated inside the range, both ends inclusive; when a purchase range is also
			// given, both conditions must hold.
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
		
		if (entreCompra!=null) {
			// Same shape as the sale filter, but over the three purchase document kinds; the two
			// range filters are joined with AND.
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
			// A category whose classification equals the requested one is top-level and is matched
			// through the joined d table; any other category is nested, so the product must be
			// linked to it directly in ProdCat.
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
		
		// If both conMP and sinMP are set, the IN and NOT IN conditions exclude each other and the
		// report has no rows.
		if (conMP) {
			s1+="AND a.id IN (SELECT a.idProducto FROM DetalleMP a) ";
			tabla.addCriterion("Filtro","sólo se incluyen productos con materias primas definidas");
		}
		
		if (sinMP) {
			s1+="AND a.id NOT IN (SELECT a.idProducto FROM DetalleMP a) ";
			tabla.addCriterion("Filtro","sólo se incluyen productos sin materias primas definidas");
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
		
		// soloLlevanStock takes precedence: when both stock flags are set only the "lleva stock"
		// filter is applied.
		if (soloLlevanStock) {
			s1+="AND a.llevaStock=1 ";
			tabla.addCriterion("Filtro","Sólo productos que llevan stock");
		}
		else
		if (soloNoLLevanStock)	{
			s1+="AND a.llevaStock=0 ";
			tabla.addCriterion("Filtro","Sólo productos que NO llevan stock");
		}
		
		if (tipoOrdenArchivo==0) //c/categoria
			s1+="ORDER BY d.Nombre, c.Nombre, a.Descripcion, a.Codigo";
		else
			if (tipoOrdenArchivo==1) //c/categoria
				s1+="ORDER BY d.Nombre, c.Nombre, a.Codigo, a.Descripcion";
			else
				if (tipoOrdenArchivo==2) //por desc
					s1+="ORDER BY a.Descripcion, a.Codigo";
				else
					s1+="ORDER BY a.Codigo, a.Descripcion";
		
		tabla.load(session,s1);
		// Once Id is hidden under the name idProducto, the indices used below follow the seven
		// column titles: 0 category, 1 subcategory, 2 code, 3 description, and 4 to 6 the
		// raw-material placeholders.
		tabla.hideColumn(0, "idProducto");
		tabla.replaceValue(0,"* sin clasificar *","");
		tabla.replaceValue(1,"* sin clasificar *","");
		// Counted before extra raw-material rows are inserted, so the total is the number of
		// products, not of printed lines.
		tabla.addCriterionNumber("Total de Productos",tabla.rowCount());
		
		//armado del detalle de c/producto		
		int idProducto,j;
		BigDecimal cantidad;
		String codigoMP,descripcionMP;
		DataTable tablaTemp;
		for (int i=0;i<tabla.rowCount();i++) {
			idProducto=tabla.getInt(i,"idProducto");
			//obtencion de las MP
			tablaTemp=DbHelper.query(session,
					"SELECT a.cantidad, b.codigo, b.descripcion"+
					" FROM DetalleMP a, Producto b"+
					" WHERE a.idProductoMP=b.id AND a.idProducto="+idProducto+
					" ORDER BY b.descripcionNorm, b.codigo");
			for (j=0;j<tablaTemp.rowCount();j++) {
				cantidad=tablaTemp.getBigDecimal(j,0);
				codigoMP=""+tablaTemp.getValue(j,1);
				descripcionMP=""+tablaTemp.getValue(j,2);
				
				if (j==0) {
					tabla.setValue(i,4,cantidad);
					tabla.setValue(i,5,codigoMP);
					tabla.setValue(i,6,descripcionMP);
				} else {
					// Advancing i before inserting keeps the outer loop from revisiting the new
					// row, whose key columns are blank; a product at row 5 with three raw
					// materials fills row 5, adds rows 6 and 7, and the outer loop resumes at row
					// 8.
					i++;
					tabla.insertRow(i,true);
					tabla.setValue(i,0,"");
					tabla.setValue(i,1,"");
					tabla.setValue(i,2,"");
					tabla.setValue(i,3,"");
					tabla.setValue(i,4,cantidad);
					tabla.setValue(i,5,codigoMP);
					tabla.setValue(i,6,descripcionMP);
				}
			}//c/mat.prima
		}//c/producto
		
		tabla.setColumnTitles(new String[] {
				"Categoría","SubCategoría","Código","Descripción",
				"Cantidad MP","Código MP","Descrición MP"});
		// Totals the raw-material quantity column, which adds quantities across all products and
		// materials together.
		tabla.setTotalColumns(new int[] {4});
		return tabla;
	}
}
