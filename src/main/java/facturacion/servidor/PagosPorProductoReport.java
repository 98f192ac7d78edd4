package facturacion.servidor;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

public class PagosPorProductoReport
{
    /**
     * MONTOS BRUTOS (IVA INCLUIDO)
     * 
     * Obtiene el total de pagos recibidos por producto.
     * @param orden
     * <br> 0 -> DESCRIPCION-CODIGO
     * <br> 1 -> CODIGO-DESCRIPCION
     * <br> 2 -> Monto Total DESC.
     * @param clasificacion No se utiliza.
     * @param periodoPagos Si no es nulo se aplicará el filtro de período en
     * 	base a la fecha de <b>pago</b>.
     * @param periodoFacturas Si no es nulo se aplicará el filtro de período
     * 	en base a la fecha de <b>emisión/creación</b> de facturas y otros
     * 	documentos.
     * @param vendedor Si es distinto a -1, se listarán sólo pagos asignados a
     * 	este vendedor
     * @param soloBoletas Si es true, se listarán sólo pagos de boletas
     * @param noBoletas Si es true, se excluirán los pagos recibidos relativos a
     * 	boletas del listado
     * @param categoria Si se filtrará en base a un <b>prod/cat.id</b> de
     * 	Categoría o si es -1 se ignora el filtro de categoría.
     * @param subCategoria @see categoria
     * @param codito Si no es nulo, filtra los productos por código o
     * 	descripción
     * @return <b>Id Producto</b><br>
     * <b>Tipo</b>
     * <br><b>Código</b> (código del producto o servicio)<br><b>Descripción</b>
     * <br><b>Monto Total</b> (monto total de pagos asociados al producto)
     * <br>
     * <br>SELECT id, tipo, codigo, descripcion, 
     * <br>SUM((precioTotalBrutoAjustado*C_MONTO)/A_MONTO) FROM 
     * <br>(SELECT e.id, e.tipo, e.codigo, e.descripcion,
     * <br>b.precioTotalBrutoAjustado, 
     * <br>c.Monto AS C_MONTO, a.Monto AS A_MONTO FROM 
     * <br>FacturaV a, DetalleFV b, DetallePagoV c, Pago d, Producto e WHERE 
     * <br>a.Numero=b.NDoc AND 
     * <br>a.Tipo=b.TipoDoc AND 
     * <br>a.IdDoc=c.IdDoc AND 
     * <br>c.IdPago=d.Id AND 
     * <br>b.IdProducto=e.Id AND 
     * <br>d.tipo<>'DE' [FILTROS...]
     * <br>UNION ALL
     * <br>SELECT ... FROM NotaDV a, DetalleNDV b, DetallePagoV c, Pago d,
     * <br>Producto e WHERE ... [FILTROS...]
     * <br><i>union, si aplica:</i>
     * <br>UNION ALL
     * <br>SELECT ... FROM BoletaV a, DetalleBV b, DetallePagoV c, Pago d,
     * <br>Producto e WHERE ... [FILTROS...]
     * <br>) 
     * <br>GROUP BY id, tipo, codigo, descripcion
     * <br>ORDER BY <i>orden</i>
     * <br>
     */
	public static DataTable totalPagosPorProducto(DbSession bd,
    	int orden, int clasificacion, DateRange periodoPagos, DateRange periodoFacturas,
        int vendedor, boolean soloBoletas, boolean noBoletas, int categoria,
        	int subCategoria, String codito)
			throws Exception
    {
		// An empty codito is treated like null, so it adds no filter.
		codito= Util.nullIfEmpty(codito);
		
        DataTable t=new DataTable(
			"TOTAL DE PAGOS POR PRODUCTO");

        // Condiciones/Filtros:
        String filtro1= "";
        
        // filtro1 goes into every branch of the union, so its a, d and e references must exist for
        // each document table.
        if(periodoPagos!=null)
        {
            filtro1+=
            	// Período Pagos
            	"AND d.Fecha>='"+DateFormatter.toSqlDate(periodoPagos.start)+"' "
            		+"AND d.Fecha<='"+
	            	DateFormatter.toSqlDate(periodoPagos.end)+"' ";
            
            t.addInfo("Período Pagos", periodoPagos+"");
        }
        
        if(periodoFacturas!=null)
        {
            filtro1+=
            	// Período Facturas
            	"AND a.FechaEmision>='"+DateFormatter.toSqlDate(periodoFacturas.start)+
            	"' AND a.FechaEmision<='"+
            	DateFormatter.toSqlDate(periodoFacturas.end)+"' ";
            
            t.addInfo("Período Facturas y otros", periodoFacturas+"");
        }
        
        if(vendedor!=-1) // Sólo este vendedor
        {
            filtro1+="AND a.idVendedor="+vendedor+" ";
            
            t.addInfo("Vendedor",
            	EmpleadoDao.queryNombre(bd, vendedor));
        }
		
		// Filtro de categoría
		if(categoria!=-1)
		{
			// This uses an IN subquery rather than a join, so a product in several matching
			// categories still counts each detail line once. The subcategory filter below works
			// the same way.
			filtro1+="AND e.Id IN (SELECT IdProducto FROM ProdCat "+
				"WHERE IdCategoria="+categoria+") ";
			
			t.addInfo("Categoría",
				CategoryStore.queryCategoryName(bd, categoria));
		}
		
		// Filtro de subcategoría
		if(subCategoria!=-1)
		{
			filtro1+="AND e.Id IN (SELECT IdProducto FROM ProdSubCat "+
				"WHERE IdSubCategoria="+subCategoria+") ";
			
			t.addInfo("Categoría",
				SubCategoryService.buildFullName(bd, subCategoria));
		}
		
		//  FILTRO: códito
		if(codito!=null)
		{
			// The normalized value is used both to build the filter and for the info line.
			codito= Util.normalize(codito);
			filtro1+= DteImporter.buildCodeDescFilter(
				codito, "e");
			
			t.addInfo("Filtro código/descripción",
				codito);
		}
        
		// De productos y servicios
		filtro1+= "AND (e.tipo=0 OR e.tipo=4) ";
		
        // Each line's adjusted gross price is weighted by the paid share of its document. E.g. a
        // 1000 line on a 2000 document with a 500 payment adds 250.
        String sql="SELECT id, tipo, codigo, descripcion, "+
        	"SUM((precioTotalBrutoAjustado*C_MONTO)/A_MONTO) FROM "+
            "(";

		// SÓLO BOLETAS
		if(soloBoletas)
		{
			// soloBoletas is checked first and overrides noBoletas.
			t.addInfo("filtro", "sólo boletas");
			
			sql+="SELECT e.id, e.tipo, e.codigo, e.descripcion, "+
            	"b.precioTotalBrutoAjustado, "+
	            "c.Monto AS C_MONTO, a.Monto AS A_MONTO "+
	            "FROM BoletaV a, DetalleBV b, DetallePagoV c, "+
	            "Pago d, "+
	            "Producto e WHERE "+
	            "a.Numero=b.NDoc AND "+
	            "a.Tipo=b.TipoDoc AND "+
	            "a.IdDoc=c.IdDoc AND c.IdPago=d.Id AND "+
	            "b.IdProducto=e.Id AND "+
	            "d.tipo<>'DE' "+
	            filtro1+") ";
		}
		else // Agregar filas de Facturas y Notas de Débito
		{
			sql+=
			"SELECT e.id, e.tipo, e.codigo, e.descripcion, "+
				"b.precioTotalBrutoAjustado, "+
            	"c.Monto AS C_MONTO, a.Monto AS A_MONTO "+
	            "FROM FacturaV a, DetalleFV b, DetallePagoV c, Pago d, "+
	            "Producto e WHERE "+
	            "a.Numero=b.NDoc AND "+
	            "a.Tipo=b.TipoDoc AND "+
	            "a.IdDoc=c.IdDoc AND c.IdPago=d.Id AND "+
	            "b.IdProducto=e.Id AND "+
	            "d.tipo<>'DE' "+
	            filtro1+" "+
				"UNION ALL "+
				"SELECT e.id, e.tipo, e.codigo, e.descripcion, "+
					"b.precioTotalBrutoAjustado, "+
	            	"c.Monto AS C_MONTO, a.Monto AS A_MONTO "+
	            	"FROM NotaDV a, DetalleNDV b, DetallePagoV c, Pago d, "+
	            	"Producto e "+
	            	"WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc AND "+
					"a.IdDoc=c.IdDoc AND c.IdPago=d.Id AND "+
	            	"b.IdProducto=e.Id AND "+
	            	"d.tipo<>'DE' "+filtro1+" ";
			
			// NO INCLUIR BOLETAS
			if(noBoletas)
			{
				t.addInfo("filtro", "no se incluyen boletas");
				
				// Closes the derived table opened in the SELECT above.
				sql+=") ";
			}
			// INCLUIR BOLETAS
			else // Se agregan boletas
			{
				sql+=
				"UNION ALL "+
				"SELECT e.id, e.tipo, e.codigo, e.descripcion, "+
					"b.precioTotalBrutoAjustado, "+
	            	"c.Monto AS C_MONTO, a.Monto AS A_MONTO "+
	            	"FROM BoletaV a, DetalleBV b, DetallePagoV c, Pago d, "+
	            	"Producto e "+
					"WHERE a.Numero=b.NDoc AND "+
	            	"a.Tipo=b.TipoDoc AND a.IdDoc=c.IdDoc AND "+
	            	"c.IdPago=d.Id AND b.IdProducto=e.Id AND "+
	            	"d.tipo<>'DE' "+
	            	filtro1+") ";
			}
		}
		
        // Agrupar:
        sql+= "GROUP BY id, tipo, codigo, descripcion ";

        // Ordenar:
        if(orden==0) // DESCRIPCION-CODIGO
		{
            // id comes last so that products with the same description and code still sort in a
            // fixed order.
            sql+="ORDER BY descripcion, codigo, id";
		}
		else if(orden==1) // CODIGO-DESCRIPCION
		{
			sql+="ORDER BY codigo, descripcion, id";
		}
        else if(orden==2) // Monto Total (descendente)
            sql+="ORDER BY SUM((precioTotalBrutoAjustado*C_Monto)/A_Monto) DESC";
        
        // Any orden outside 0 to 2 leaves the query without an ORDER BY.
        t.loadQuery(bd, sql);
        
        // Keyed columns drop out of the indices used below, which leaves the amount at 2. That is
        // why tipo at 1 is keyed before id at 0; in the reverse order, index 1 would already point
        // at codigo.
        t.setColumnKey(1, "tipo");
        t.setColumnKey(0, "idProducto");

        // Extra: Monto Total
        t.addAmountInfo("Monto Total", t.sumColumnAsLong(2));

        // Montos Total, con redondeo
        for(int i=0;i<t.getRowCount();i++)
        {
            // Redondear los totales
            t.setValue(i, 2,
              Util.round(
                t.getBigDecimal(i, 2),
                0)
            );
        }

        // Headers:
        String[] headers={ "Código","Descripción","Monto Total" };
        // The three headers cover codigo, descripcion and the amount; the keyed id and tipo get
        // none. The Monto Total above was summed before rounding.
        t.setHeaders(headers);
        
        // Columnas numéricas
        t.setNumericColumns(new int[] { 2 });
        
        return t;
    }
}
