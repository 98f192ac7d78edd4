package facturacion.servidor;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

public class PagosPorCategoriaReport
{
    /**
     * MONTOS BRUTOS (IVA INCLUIDO)
     * 
     * Obtiene el total de pagos recibidos por categoría de producto.
     * @param bd Conexión con la base de datos
     * @param orden <br>0: Nombre Categoría (asc.)
     * 	<br>1: Monto Total (desc.)
     * @param clasifID Clasificación de las categorías a considerar
     * @param periodoPagos Si no es null, aplica un filtro en base al período
     * 	(considerando la fecha de <b>pago</b>).
     * @param periodoFacturas Si no es null, aplica un filtro en base al
     * 	período (considerando la fecha de <b>emisión/creación</b> de
     * 	facturas y otros documentos).
     * @param vendedor Si es distinto a -1, se listarán facturas y otros
     * 	documentos generados/asignados a este vendedor.
     * @param soloBoletas Si es true, se listarán sólo pagos de boletas
     * @param noBoletas Si es true, se omitirán los pagos de boletas SII
     * @param soloTotalesSinFiltro No se utiliza.
     * 
     * <br>Se agregan campos:
     * <br>- Nombre (nombre categoría)
     * <br>- Monto (monto total)
     * 
     * <br>Esta consulta es equivalente a esto, pero para Facturas y Notas de
     * Débito:
     * <br>SELECT Nombre, 
     * <br>SUM((precioTotalBruto*C_MONTO)/A_MONTO) FROM (SELECT f.Nombre,
     * <br>b.precioTotalBruto, c.Monto AS C_MONTO, a.Monto AS A_MONTO FROM
     * <br>FacturaV a, DetalleFV b, DetallePagoV c, Pago d, ProdCat e,
     * <br>Categoria f WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc AND
     * <br>a.IdDoc=c.IdDoc AND c.IdPago=d.Id AND b.IdProducto=e.IdProducto AND
     * <br>e.IdCategoria=f.Id AND d.tipo<>'DE' AND f.IdClasificacion=clasifID
     * <br><em>filtros...</em>
     * <br>UNION ALL
     *  <br>SELECT f.Nombre, b.precioTotalBruto, c.Monto AS C_MONTO,
     * <br>a.Monto AS A_MONTO FROM
     * <br>NotaDV a, DetalleNDV b, DetallePagoV c, Pago d, ProdCat e,
     * <br>Categoria f WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc AND
     * <br>a.IdDoc=c.IdDoc AND c.IdPago=d.Id AND b.IdProducto=e.IdProducto AND
     * <br>e.IdCategoria=f.Id AND d.tipo<>'DE' AND f.IdClasificacion=clasifID
     * <br><em>filtros...</em>
     * <br>) 
     * <br>GROUP BY Nombre 
     * <br>ORDER BY <i>orden</i>
     */
    public static DataTable totalPagosPorCategoria(DbSession bd, int orden,
    	int clasifID, DateRange periodoPagos, DateRange periodoFacturas,
        int vendedor, boolean soloBoletas, boolean noBoletas, int
        		soloTotalesSinFiltro) throws Exception
    {
        DataTable t=new DataTable(
			"TOTAL DE PAGOS POR CATEGORÍA");

        // Condiciones/Filtros:
        String filtro1= "";
        
        // filtro1 is appended to every branch of the union. Each table aliased a must therefore
        // have FechaEmision and idVendedor, and d is always Pago.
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
        
        // Each detail line's gross price is weighted by the share of its document that this
        // payment covers, C_MONTO/A_MONTO. Multiplying before dividing keeps precision. E.g. a
        // 1000 line on a 2000 document paid 500 adds 250. The ProdCat join counts a product under
        // every category it has in clasifID. Rows group by Nombre only, so categories with the
        // same name are summed together.
        String sql= "SELECT Nombre, SUM((precioTotalBruto*C_MONTO)/A_MONTO) "+
        	"FROM "; // Campos agregados: Nombre, Monto Final

        // soloBoletas is checked first, so it overrides noBoletas when both are true.
        if(soloBoletas)
        {
			t.addInfo("filtro", "sólo boletas");
			
			sql+="(SELECT f.Nombre, b.precioTotalBruto, c.Monto AS C_MONTO, "+
            	"a.Monto AS A_MONTO "+
	            "FROM BoletaV a, DetalleBV b, DetallePagoV c, "+
	            "Pago d, ProdCat e, Categoria f "+
	            "WHERE a.Numero=b.NDoc AND "+
	            "a.Tipo=b.TipoDoc AND "+
	            "a.IdDoc=c.IdDoc AND "+
	            "c.IdPago=d.Id AND "+
	            "b.IdProducto=e.IdProducto AND e.IdCategoria=f.Id AND "+
	            // No debe ser "Devolución de excedente"
	            "d.tipo<>'DE' "+
	            
	            "AND f.IdClasificacion="+clasifID+" "
	            +filtro1+
	            ") ";
        }
        else
        {
			// Facturas, Notas de Débito y Facturas de Compra
			String consultaFacturas="(SELECT f.Nombre, b.precioTotalBruto, "+
	        	"c.Monto AS C_MONTO, a.Monto AS A_MONTO FROM "+
	        	"FacturaV a, DetalleFV b, DetallePagoV c, Pago d, "+
	        	"ProdCat e, Categoria f WHERE "+
	            "a.Numero=b.NDoc AND a.Tipo=b.TipoDoc AND "+
	            "a.IdDoc=c.IdDoc AND c.IdPago=d.Id AND "+
	            "b.IdProducto=e.IdProducto AND e.IdCategoria=f.Id AND "+
	            "d.tipo<>'DE' AND f.IdClasificacion="+clasifID+" "+
	            filtro1+" "+
	            "UNION ALL "+
	            "SELECT f.Nombre, b.precioTotalBruto, c.Monto AS C_MONTO, "+
				"a.Monto AS A_MONTO FROM NotaDV a, DetalleNDV b, "+
				"DetallePagoV c, Pago d, ProdCat e, Categoria f WHERE "+
				"a.Numero=b.NDoc AND a.Tipo=b.TipoDoc AND "+
				"a.IdDoc=c.IdDoc AND c.IdPago=d.Id AND "+
				"b.IdProducto=e.IdProducto AND e.IdCategoria=f.Id AND "+
				"d.tipo<>'DE' AND f.IdClasificacion="+clasifID+" "+
				filtro1+" "+
				"UNION ALL "+
				"SELECT f.Nombre, b.precioTotalBruto, "+
	        	"c.Monto AS C_MONTO, a.Monto+a.IvaRet AS A_MONTO FROM "+
	        	"FacturaCV a, DetalleFCV b, DetallePagoV c, Pago d, "+
	        	"ProdCat e, Categoria f WHERE "+
	            "a.Numero=b.NDoc AND a.Tipo=b.TipoDoc AND "+
	            "a.IdCliente=b.IdCliente AND "+
	            "a.IdDoc=c.IdDoc AND c.IdPago=d.Id AND "+
	            "b.IdProducto=e.IdProducto AND e.IdCategoria=f.Id AND "+
	            "d.tipo<>'DE' AND f.IdClasificacion="+clasifID+" "+
	            filtro1+" ";
        
			// FACTURAS y NOTAS, SIN BOLETAS
			if(noBoletas)
			{
				t.addInfo("filtro", "no se incluyen boletas");
				
				// consultaFacturas is left open; either this ") " or the boleta branch below
				// closes the derived table. In its FacturaCV part the document amount is
				// Monto+IvaRet (900 plus 100 retained gives 1000), and detail rows also have to
				// match on IdCliente.
				sql+=consultaFacturas+") ";
			}
			// Si no se especificó que no se incluyan boletas, se incluyen
			else
			{
				sql+=consultaFacturas+
				"UNION ALL "+
				"SELECT f.Nombre, b.precioTotalBruto, c.Monto AS C_MONTO, "+
	            	"a.Monto AS A_MONTO "+
		            "FROM BoletaV a, DetalleBV b, DetallePagoV c, "+
		            "Pago d, ProdCat e, Categoria f "+
		            "WHERE a.Numero=b.NDoc AND "+
		            "a.Tipo=b.TipoDoc AND "+
		            "a.IdDoc=c.IdDoc AND "+
		            "c.IdPago=d.Id AND "+
		            "b.IdProducto=e.IdProducto AND e.IdCategoria=f.Id AND "+
		            // No debe ser "Devolución de excedente"
		            "d.tipo<>'DE' "+
		            "AND f.IdClasificacion="+clasifID+" "
		            +filtro1+
		            ") ";
			}
		}
		
        // Agrupar:
        sql+= "GROUP BY Nombre ";

        // Ordenar:
        if(orden==0) // Nombre Categoría
            sql+="ORDER BY Nombre";
        else if(orden==1) // Monto Total (descendente)
            sql+="ORDER BY SUM((precioTotalBruto*C_Monto)/A_Monto) DESC";
        
        // Any orden other than 0 or 1 leaves the query without an ORDER BY. Orden 1 repeats the
        // SUM expression because that column has no alias.
        t.loadQuery(bd, sql);

        // The total is taken from the unrounded sums, before the rounding below.
        t.addAmountInfo("Monto Total", t.sumColumnAsLong(1));

        // Rounds each category amount to whole units.
        for(int i=0;i<t.getRowCount();i++)
        {
            // Redondear los totales
            t.setValue(i, 1,
              Util.round(
                t.getBigDecimal(i, 1),
                0)
            );
        }

        // Headers:
        String[] headers={ "Categoría","Monto Total" };
        // There is one header per query column: Nombre and the summed amount.
        t.setHeaders(headers);
        
        // Columnas numéricas
        t.setNumericColumns(new int[] { 1 });
        
        return t;
    }
}
