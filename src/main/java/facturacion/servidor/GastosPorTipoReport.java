package facturacion.servidor;

import java.math.BigDecimal;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DbSession;

public class GastosPorTipoReport
{
	/**
	 * Obtiene el total de gastos, por tipo de gasto, por mes.
	 * @param bd Conexión con la base de datos
	 * @param orden
	 * 	<br>0: Nombre Tipo Gasto (asc.), ID Tipo Gasto (asc.), sin mostrar
	 * la columna Total
	 *  	<br>1: Nombre Tipo Gasto (asc.), ID Tipo Gasto (asc.)
	 * @param anio Año de consulta
	 * @param tipoGasto Si es -1 se ignora el filtro, en otro caso, sólo se
	 * considerarán los gastos de este tipo
	 * @param centroCosto Si es -1 se ignora el filtro, en otro caso, sólo se
	 * considerarán los gastos de este centro de costo
	 * 
	 * <br>Datos mostrados:
	 * <br>idTipo: ID Tipo
	 * <br>nomTipo: Nombre Tipo
	 * <br>mes: (mostrada como título de las columnas)
	 * <br>monto: Monto Total del gasto del mes
	 * <br>Total: Monto Total del año para el tipo de gasto
	 * 
	 * 	<br>SELECT C_ID, C_NOMBRE, A_MES, SUM(A_MONTO) FROM 
	 * 	<br>(SELECT c.id, c.nombre, a.fecha/100, monto FROM Gasto a,
	 * 	<br>TipoGasto c WHERE a.idTipo=c.id <i>filtros...</i>)
	 * 	<br>GROUP BY C_ID, C_NOMBRE, A_MES
	 * 	<br>ORDER BY <i>orden</i>
	 */
	public static DataTable totalGastosPorTipoMes(DbSession bd, int orden,
		int anio, int tipoGasto, int centroCosto) throws Exception
	{		
		DataTable t= new DataTable(
			"TOTALES DE GASTOS POR TIPO POR MES (AÑO "+anio+")");
		
		// Construir condiciones/filtros de consulta:
        String filtro1= "";
        
        // fecha is compared as an integer aaaammdd. For anio 2024 the range is 20240101 to
        // 20241231, with both ends included.
        filtro1+= "AND a.fecha>="+(anio*10000+101)+" "+
        	"AND a.fecha<="+(anio*10000+1231)+" ";
        
        if(tipoGasto!=-1) // Sólo este tipo de gasto
        {
        	filtro1+= "AND c.id="+tipoGasto+" ";
        	t.addInfo("Tipo de Gasto", 
        		ExpenseTypeService.queryExpenseTypeName(bd, tipoGasto));
        }
        if(centroCosto!=-1) // Sólo este centro de costo
        {
        	filtro1+= "AND a.idCentroCosto="+centroCosto+" ";
        	t.addInfo("Centro de Costo", 
        		CostCenterService.queryNameById(bd, centroCosto));
        }
		
		// Consulta
        String sql="SELECT C_ID, C_NOMBRE, A_MES, SUM(A_MONTO) FROM (SELECT "+
        		"c.id AS C_ID, c.nombre AS C_NOMBRE, "+
        		"a.fecha/100 AS A_MES, "+
        		"monto AS A_MONTO FROM Gasto a, TipoGasto c "+
        		"WHERE a.idTipo=c.id "+filtro1+
        		") ";
        sql+="GROUP BY C_ID, C_NOMBRE, A_MES ";
		
		// Ordenar
		if(orden==0) // Nombre Tipo Gasto (asc.), ID Tipo Gasto (asc.)
			sql+="ORDER BY C_NOMBRE, C_ID";
		else if(orden==1) // Nombre Tipo Gasto (asc.), ID Tipo Gasto (asc.)
			sql+="ORDER BY C_NOMBRE, C_ID";
		
		// Only orden 0 and 1 add an ORDER BY, and both sort the same way; they differ only in
		// whether Total is hidden further down. The grouping loops below need all rows of one
		// idTipo to be adjacent, and that ordering provides it.
		t.loadQuery(bd, sql);
		// Once idTipo is keyed, the indices used below count from C_NOMBRE. Index 1 is A_MES
		// (fecha/100, e.g. 20240315 gives 202403) and index 2 is the monthly sum. So month m ends
		// up in column m and Total in column 13.
		t.setColumnKey(0, "idTipo");
		
		/** Dado que la consulta entrega los datos del tipo de gasto separados
		  * en una fila por mes, agruparemos los datos del tipo de gasto y los
		  * montos serán puestos en la columna correspondiente al mes. Al final
		  * de cada fila se agregará una columna con el Total de cada tipo de
		  * gasto. Además se agregarán los totales de cada mes y el Total
		  * General.
		  */
        
        // Agregar columnas para los meses restantes (los meses 1 y 2 usan
        // las columnas de la consulta).
        int numColumnas= 12;
        // Columns 1 and 2 already exist, so ten more are added for months 3 to 12.
        for(int col=2;col<=numColumnas-1;col++)
        	t.addColumn("", 0);
        
        // Para el Total de cada tipo de gasto
        t.addColumn("Total", 0);
        
        int fila=0;
        while(fila<t.getRowCount())
        {
        	int tipoIgual= (Integer)t.getValue(fila, "idTipo");
        	
            // Buscar todas las filas con el mismo idTipo
            int h;
	        for(h=fila; h<t.getRowCount(); ++h)
	        {
	            if(tipoIgual!=(Integer)t.getValue(h,"idTipo"))
	            	break;
	            else // idTipo igual al concepto actual
	            {
	                // obtiene el mes (últimos dos dígitos de aaaamm)
	            	int mes= t.getInt(h,1)%100;
	            	
	            	BigDecimal monto= t.getBigDecimal(h,2);
	            	
	            	//Borra el valor previo de "mes" y "monto"
	                t.setValue(h,1, BigDecimal.ZERO);
	                // Both source cells are cleared because they double as the January and
	                // February cells. Left alone, every row's own mes and monto would be summed as
	                // month amounts. The write comes after the clear, so a month 1 or 2 amount on
	                // the group's first row is not wiped.
	                t.setValue(h,2, BigDecimal.ZERO);
	                
	                // Lo coloca en la columna que corresponde al mes
	                // La primera columna es la "0"
	                t.setValue(fila,mes, monto);
	            } // if idTipo igual
	        } // for h
	        
	        // Continue at the first row of the next type. The remaining rows of this type now hold
	        // only zeros and are removed in the next pass.
	        fila=h;
        } // while fila
        
        // Ahora debe recorrer cada fila y sumar los montos de cada mes para
        //  obtener el total por tipo de gasto.
        // También tiene que eliminar las filas que correspondan a un mismo
        // tipo de gasto, pero que no sean la primera fila.
        for(int m=0; m<t.getRowCount(); ++m)
        {
        	int tipoMismo= t.getIntByKey(m,"idTipo");
        	
            // Suma
            BigDecimal total= BigDecimal.ZERO;
            for(int h=1;h<=numColumnas;++h)
                total= total.add(t.getBigDecimal(m,h));
            
            // E.g. 100 in January and 250 in March give 350 in column 13.
            t.setValue(m, 13, total);
            int h;
            // Elimina las otras filas con el mismo idTipo
            for(h=m+1; h<t.getRowCount(); ++h)
            {
                if(tipoMismo!=(Integer)t.getValue(h,"idTipo"))
                {
                	// The loop's ++m then lands on h, the first row of the next type.
                	m=h-1; // Se posiciona en la fila en la que se detuvo h y
                	// hará m++.
                	break;
                }
                else
                {
                	// Elimina la fila; la siguiente queda en la posición h
                	t.removeRow(h);
                	// Step back so the loop's ++h revisits this same index.
                	--h;
                }
            } // for h
        } // for m
        
        // Si hay más de una fila agrega el total de cada mes y el Total
        // General.
        if(t.getRowCount()>1)
        {
			// With a single row, the monthly and general totals would only repeat that row, so
			// they are added only when there are two or more.
			BigDecimal total= BigDecimal.ZERO;
			
			// Agregar el total por mes
	        int mes=1;
			for(int m=1;m<=12;++m, ++mes)
			{
				BigDecimal montoColumna= t.sumDecimal(m);
				t.addTotal(
					"Total "+DateFormatter.MONTH_NAMES[mes], 
					montoColumna);
				total= total.add(montoColumna);
			}
	        // Total General
			t.addTotal("Total General", total);
		}
		
		if(orden==0) // Sin mostrar Total
			t.setColumnVisible(13, false);
	        
		// HEADERS
        String[] header= new String[] { "Tipo Gasto",
        	"ENE","FEB","MAR","ABR","MAY","JUN","JUL","AGO","SEP","OCT","NOV",
        		"DIC","Total" };
        t.setHeaders(header);
        
        // Formateo de Números en Columnas de Monto
        for(int j=1; j<=numColumnas; ++j)
        	t.setColumnKey(j, DataTable.AMOUNT_KEY);

        // Columnas Numéricas
        t.setNumericColumns(new int[] { 1,2,3,4,5,6,7,8,9,10,11,12,13 });
        
		return t;
	}
}
