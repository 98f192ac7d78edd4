/*
 * Builds a report of received guide detail lines from GuiaC and DetalleGC, filtered by optional
 * category, subcategory, period, product, supplier and description words, and ordered by
 * agruparPor. After loading, each row's document type code becomes its name and a zero discount is
 * blanked. The amounts flag and the exempt flag are combined into one net/exempt/gross marker,
 * after which the exempt column is dropped and headers and formats are set.
 */
package facturacion.servidor;

import reutil.Util;

public class ReceivedGuidesReport {

	public static reutil.DataTable buildReceivedGuidesReport(reutil.DbSession dbSession, 
			int agruparPor, int idProveedor, reutil.DateRange periodo, int idCategoria, int idSubCategoria, int idProd, 
			String filtro, int tipoPrecio) throws Exception {
		reutil.DataTable reporte=new reutil.DataTable("DETALLES DE GUÍAS RECIBIDAS");
		
		String sql;
		
		// Any other price type reads the plain Precio column.
		String nombreCampoPrecio="Precio";
		if(tipoPrecio==facturacion.ent.DocumentType.PRICE_NET)
			nombreCampoPrecio="PrecioNEX";
		else if(tipoPrecio==facturacion.ent.DocumentType.PRICE_GROSS)
			nombreCampoPrecio="PrecioBruto";
		
		// Joins each line to its guide on number, type and supplier; the discount is negated. Each
		// filter below appends an AND clause, and -1 means the filter is not applied.
		sql="SELECT a.tipo, a.FechaEmision, a.Numero, b.Nombre, c."
				+"Cantidad, c.Descripcion, c."+nombreCampoPrecio+", -c.PorcDescuento, a.MontosBrutos, c.Exento "
				+"FROM GuiaC a, Proveedor b, DetalleGC c "
				+"WHERE a.IdProveedor=b.Id AND "
				+"a.Numero=c.NDoc AND a.Tipo=c.TipoDoc AND a.IdProveedor=c.IdProveedor ";
		if(idCategoria!=-1) {
			sql+="AND c.IdProducto IN (SELECT IdProducto FROM ProdCat WHERE IdCategoria="+idCategoria+") ";
			reporte.addHeaderInfo("Categoría de ítems", CategoryStore.queryCategoryName(dbSession, idCategoria));
		}
		if(idSubCategoria!=-1) {
			sql+="AND c.IdProducto IN (SELECT IdProducto FROM ProdSubCat WHERE IdSubCategoria="+idSubCategoria+") ";
			reporte.addHeaderInfo("Categoría de ítems", SubCategoryService.buildFullName(dbSession, idSubCategoria));
		}
		if(periodo!=null){
			sql+="AND a.FechaEmision>='"+reutil.DateFormatter.toSqlDate(periodo.start)+"' ";
			sql+="AND a.FechaEmision<='"+reutil.DateFormatter.toSqlDate(periodo.end)+"' ";
			reporte.addHeaderInfo("Período",""+periodo);
		}
		if(idProd!=-1) {
			sql+="AND c.IdProducto="+idProd+" ";
			reporte.addHeaderInfo("Ítem", ProductoDao.queryDescripcion(dbSession, idProd));
		}
		if(idProveedor!=-1) {
			// The supplier id is compared as a quoted literal.
			sql+="AND b.Id='"+idProveedor+"' ";
			reporte.addHeaderInfo("Proveedor", ProveedorDao.queryNombre(dbSession, idProveedor));
		}
		
		// Every space-separated word must appear in the line's own description, and there is no
		// code match. For example, "caja roja" requires both '%caja%' and '%roja%'.
		if(filtro != null && filtro.length() != 0){
			String filtroNormalizado=Util.normalize(filtro);
			String[] palabrasClave = filtroNormalizado.split(" ");
			for(int i=0;i<palabrasClave.length;i++) {
				String palabra=palabrasClave[i].replace("'", "''");
				sql+="AND c.descripcionNorm LIKE '%"+palabra+"%' ";
			}
			reporte.addHeaderInfo("Filtro descripción", filtroNormalizado);
		}
		
		// Values outside 0 to 3 leave the query without ORDER BY.
		if(agruparPor==0)
			sql+="ORDER BY a.FechaEmision, b.Nombre, a.Numero";
		else if(agruparPor==1)
			sql+="ORDER BY a.FechaEmision, c.Descripcion";
		else if(agruparPor==2)
			sql+="ORDER BY b.Nombre, a.Numero";
		else if(agruparPor==3)
			sql+="ORDER BY c.Descripcion, b.Nombre, a.Numero";
				
		reporte.loadQuery(dbSession, sql);
		// The numeric type is kept in a field before column 0 is replaced by its name.
		reporte.copyColumnToField(0,"tipoDoc");
		
		for(int i=0;i<reporte.getRowCount(); i++){
			// en reporte tenemos tipoDoc y falta buscar el nombre
			reporte.setValue(i, 0, facturacion.ent.DocumentType.getName((Integer)reporte.getValue(i, 0)));
			// si el descuento es cero lo vamos a sacar del reporte para no desplegarlo
			if(((java.math.BigDecimal)reporte.getValue(i, 7)).compareTo(new java.math.BigDecimal(0))==0)
				reporte.setValue(i, 7, "");
			// Column 8 (MontosBrutos) becomes the marker: "e" for exempt lines, otherwise "n" for
			// 0 and "b" for non-zero. The requested price type overrides the marker and rounds the
			// price to 2 decimals.
			int exento=(Integer)reporte.getValue(i, 8);
			if( ((Integer)reporte.getValue(i, 9))==1){
				reporte.setValue(i, 8, "e");
			} else if(exento==0){
				reporte.setValue(i, 8, "n");
				if(tipoPrecio==facturacion.ent.DocumentType.PRICE_GROSS){
					reporte.setValue(i, 6, Util.round( (java.math.BigDecimal)reporte.getValue(i, 6), 2));
					reporte.setValue(i, 8, "b");
				}
			}
			else{
				reporte.setValue(i, 8, "b");
				if(tipoPrecio==facturacion.ent.DocumentType.PRICE_NET){
					reporte.setValue(i, 6, Util.round( (java.math.BigDecimal)reporte.getValue(i, 6), 2));
					reporte.setValue(i, 8, "n");
				}
			}
		}
		// The total quantity goes into a summary line, computed while column 4 still holds the raw
		// quantities.
		reporte.addSummary("Cantidad de Ítems", reporte.sumColumn(4));
		
		// Drops the exempt flag column once it has fed the marker, leaving the nine columns named
		// below.
		reporte.removeColumn(9);
		reporte.setColumnHeaders(new String[]{"Doc.",
							"Fecha",
							"Número",
							"Proveedor",
							"Cantidad",
							"Descripción",
							"Precio",
							"% desc",
							"neb"});

		reporte.setColumnFormat(4, reutil.DataTable.FORMAT_QUANTITY);
		reporte.setColumnFormat(6, reutil.DataTable.FORMAT_PRICE);
		reporte.setNumericColumns(new int[]{4,6,7});
		return reporte;
	}
}
