package facturacion.servidor;

import java.math.BigDecimal;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

public class PagosPorVendedorReport
{
	/**
	 * Obtiene el total de pagos recibidos por cada vendedor asociado a ventas.
	 * @param bd Conexión con la base de datos
	 * @param orden
	 * <br>0: Nombre (asc.), ID (asc.)
	 * <br>1: RUT (asc.)
	 * <br>2: Monto Total (desc.), Nombre (asc.)
	 * @param periodoPagos Intervalo de fecha en el que se estudiarán los
	 * 	pagos. Puede ser <i>null</i> para ignorar el filtro.
	 * @param periodoFacturas Intervalo de fecha para determina las facturas
	 * 	y otros documentos a considerar. Puede ser <i>null</i> para ignorar el
	 * 	filtro.
	 * @param vendedor ID de Vendedor. Si es -1, se listarán los pagos de todos
	 * 	los vendedores.
	 * @param unasBoletas Si es true, se listarán únicamente pagos de boletas
	 * @param sinBoletas Si es true, se omitirán los pagos de boletas.
	 * @param soloTotales No se utiliza.
	 * @param porcentajeComision Si es distinto de <i>null</i> el reporte
	 * 	añadirá una columna con las comisiones resultantes por cada vendedor
	 * 	según el % indicado.
	 * 
	 * <br>Se agregan campos:
	 * <br>- ID Vendedor (agregado en la consulta pero ocultado en el
	 * 	reporte)
	 * <br>- RUT vendedor
	 * <br>- Nombre vendedor
	 * <br>- Monto (total de pagos asociados a facturas y otros documentos
	 * 	de este vendedor para el período considerado). (Al final de la
	 * 	consulta se incluyen las boletas con un UNION ALL)
	 * <br>- Comisión (sin decimales)
	 * 
	 * <br>Esta consulta es equivalente a esto, pero para facturas y notas de
	 * débito:
	 * <br>SELECT id, rut, nombre, SUM(C_MONTO) FROM 
	 * <br>(SELECT e.id, e.rut, e.Nombre, c.Monto AS C_MONTO 
	 * <br>FROM FacturaV a, DetallePagoV c, Pago d, Empleado e 
	 * <br>WHERE a.idDoc=c.idDoc AND 
	 * <br>c.idPago=d.id AND 
	 * <br>a.idVendedor=e.id AND d.tipo<>'DE' <i>filtros...</i>
	 * <br>UNION ALL
	 * <br>SELECT e.id, e.rut, e.Nombre, c.Monto AS C_MONTO
	 * <br>FROM NotaDV a, DetallePagoV c, Pago d, Empleado e
	 * <br>WHERE a.idDoc=c.idDoc AND c.idPago=d.id AND
	 * <br>a.idVendedor=e.id AND d.tipo<>'DE' <i>filtros...</i>
	 * <br>UNION ALL
	 * <br>SELECT e.id, e.rut, e.Nombre, c.Monto AS C_MONTO
	 * <br> FROM BoletaV a, DetallePagoV c, Pago d, Empleado e
	 * <br>WHERE a.idDoc=c.idDoc AND c.idPago=d.id AND
	 * <br>a.idVendedor=e.id AND d.tipo<>'DE' <i>filtros...</i>
	 * <br>) 
	 * <br>GROUP BY id, rut, nombre 
	 * <br>ORDER BY <i>orden</i>
	 * 
	 * @param tipoDoc Si es DocumentType.NETO los montos se muestran netos;
	 * en otro caso se muestran montos brutos (con IVA incluido).
	 */
	public static DataTable totalPagosPorVendedor(DbSession bd,
		int orden, DateRange periodoPagos, DateRange periodoFacturas,
		int vendedor, boolean unasBoletas, boolean sinBoletas, int soloTotales,
		BigDecimal porcentajeComision, int tipoDoc)
			throws Exception
    {
        DataTable t= new DataTable(
			"TOTAL DE PAGOS RECIBIDOS POR VENDEDOR ASIGNADO A VENTAS");
		
		// Aclarar si se muestran montos netos o brutos
		String aclaracionOrden="";
		
		// The note states whether amounts are net or gross and, when a rate is given, the
		// commission rate too, e.g. "Montos Netos y % comisión al 5%".
		if(porcentajeComision==null) // Sin comisión
		{
			if(tipoDoc==DocumentType.NETO)
				aclaracionOrden+="Montos Netos";
			else
				aclaracionOrden+="Montos Brutos";
		}
		else // Con comisión
		{
			if(tipoDoc==DocumentType.NETO)
				aclaracionOrden+="Montos Netos y % comisión al "+
					porcentajeComision+"%";
			else
				aclaracionOrden+="Montos Brutos y % comisión al "+
					porcentajeComision+"%";
		}
		
		t.addNote(aclaracionOrden);
		
        // FILTROS
        String filtro1= "";
        
        // filtro1 is appended to every branch, so each document table aliased a must have
        // FechaEmision and idVendedor.
        if(periodoPagos!=null)
        {
            filtro1+=
            	// Período Pagos
            	"AND d.Fecha>='"+DateFormatter.toSqlDate(periodoPagos.start)+"' "
            	+"AND d.Fecha<='"+ DateFormatter.toSqlDate(periodoPagos.end)+"' ";
            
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
		
        // Campo del Monto: bruto por defecto, neto si los montos deben
        //  mostrarse netos
        String campoMon="c.monto";
        // The net amount is the payment scaled by the document's net-plus-exempt share. E.g. 595
        // paid on a 1190 document with neto 1000 and exento 0 gives 500. campoMon is used in every
        // branch, so all document types are converted the same way.
        if(tipoDoc==DocumentType.NETO)
        	campoMon="(c.monto*(a.neto+a.exento))/a.monto";
        
		// Agrupar por id, rut y nombre
		String grupo="GROUP BY id, rut, nombre ";
		
        // Amounts come straight from DetallePagoV, with no join to document detail lines, so each
        // payment row counts exactly once.
        String sql=
        	"SELECT id, rut, nombre, SUM(C_MONTO) FROM "+
            "(";
				
		// Sólo se agregan boletas
		if(unasBoletas==true)
		{
			// unasBoletas is checked first and overrides sinBoletas.
			t.addInfo("filtro", "sólo boletas");
			
			sql+=
	            "SELECT e.id, e.rut, e.Nombre, "+campoMon+" AS C_MONTO "+
	            "FROM BoletaV a, DetallePagoV c, Pago d, Empleado e "+
	            "WHERE a.idDoc=c.idDoc AND c.idPago=d.id AND "+
	            "a.idVendedor=e.id "+
	            "AND d.tipo<>'DE' "+filtro1+") "+grupo;
		}
		// De lo contrario, se incluyen boletas con un UNION ALL
		else // Agregar filas de Facturas y Notas de Débito, y se
			// agrega una unión con las boletas
		{
			sql+=
	            "SELECT e.id, e.rut, e.Nombre, "+campoMon+" AS C_MONTO "+
	            "FROM FacturaV a, DetallePagoV c, Pago d, Empleado e "+
	            "WHERE a.idDoc=c.idDoc AND c.idPago=d.id AND "+
	            "a.idVendedor=e.id "+
	            "AND d.tipo<>'DE' "+
	            filtro1+" "+
	            
	            "UNION ALL "+
	            
	            "SELECT e.id, e.rut, e.Nombre, "+campoMon+" AS C_MONTO "+
	            "FROM NotaDV a, DetallePagoV c, Pago d, Empleado e "+
	            "WHERE a.idDoc=c.idDoc AND c.idPago=d.id AND "+
	            "a.idVendedor=e.id "+
	            "AND d.tipo<>'DE' "+
	            filtro1+" ";
			
			// NO INCLUIR BOLETAS
			if(sinBoletas==true)
			{
				t.addInfo("filtro", "no se incluyen boletas");
				
				// grupo follows the closing parenthesis in every branch, so the ORDER BY can be
				// appended after it.
				sql+=") "+grupo;
			}
			else // INCLUIR BOLETAS
			{
				sql+=
	            "UNION ALL "+
	            
	            "SELECT e.id, e.rut, e.Nombre, "+campoMon+" AS C_MONTO "+
	            "FROM BoletaV a, DetallePagoV c, Pago d, Empleado e "+
	            "WHERE a.idDoc=c.idDoc AND c.idPago=d.id AND "+
	            "a.idVendedor=e.id "+
	            "AND d.tipo<>'DE' "+
	            filtro1+") "+grupo;
			}
		}
		
		// Ordenar:
		if(orden==0) // Nombre asc, ID asc
			sql+="ORDER BY nombre, id";
		else if(orden==1) // RUT asc
			sql+="ORDER BY rut";
		else if(orden==2) // Monto Total desc
			sql+="ORDER BY SUM(C_Monto) DESC, nombre";
		
        // Any orden outside 0 to 2 leaves the query without an ORDER BY. Orden 2 breaks ties in
        // the amount by nombre.
        t.loadQuery(bd, sql);
        
        // Invisibilizar el ID del vendedor
        t.setColumnKey(0, "id");
		
		// After keying id, index 2 is the SUM column. It is summed here, before any rounding
		// below.
		long total= t.sumColumnAsLong(2);
		if(tipoDoc==DocumentType.NETO)
			t.addAmountInfo("Total Neto", total);
		else
			t.addAmountInfo("Monto Total", total);

		if(porcentajeComision!=null)
		{
			t.setColumnAttribute(1, (Object)null);
			
			// Headers:
			String headers[]=
				{ "RUT","Nombre","Monto Total","Comisión" };
			t.setHeaders(headers);
			
			// Columnas numéricas formateadas:
			t.setNumericColumns(new int[] { 2,3 });
			
			// Comisión,y Montos con valor sin decimales
			for(int i=0; i<t.getRowCount(); i++)
			{
				// Redondear los totales y comisiones
				BigDecimal val= 
		            Util.round(t.getBigDecimal(i, 2), 0);
				
				// The rounded amount is stored first and the commission is computed from it, so
				// the figures shown agree with each other.
				t.setValue(i, 2, val);
				
				// E.g. 12345 at 5% is 617.25, stored as 617; 12350 gives 617.5, which rounds half
				// up to 618.
				BigDecimal comision= val.multiply(porcentajeComision).
					divide(new BigDecimal(100), 0, BigDecimal.ROUND_HALF_UP);
				
				t.setValue(i, 3, comision);
			}
		}
		else
		{
			// Headers:
			String headers[]=
				{ "RUT","Nombre","Monto Total" };
			t.setHeaders(headers);
			
			t.setNumericColumns(new int[]{ 2 });
			
	        // Cero decimales en la columna de Monto de Total
	        t.setDecimals(2, 0);
		}
		
        return t;
    }
}
