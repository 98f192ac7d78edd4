/*
 * Lists warehouse-transfer vales, filtered optionally by date, origin and destination warehouse,
 * storekeeper, the person who collects and whether they have details. The SQL has two UNION ALL
 * arms. Non-voided vales are joined twice to Bodega to name the origin and destination, while
 * voided vales get blank names and the null label as title. Both arms share one filter string, and
 * a marker column added for voided rows is removed after load.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class ListadoValesTraspaso
{
    /**
     * An orden of 0 sorts by number, 1 by date and number, and 2 by date, origin, destination and
     * number. Any other value adds no ORDER BY.
     */
    public static DataTable crearListado(DbSession dbSession, int orden, DateRange rango, int bodegaOrigen, int bodegaDestino,
	    int bodegueroId, int retiraId, boolean soloConDetalle) throws Exception
    {
	DataTable tabla = new DataTable("LISTADO DE VALES DE TRASPASO BODEGAS");
	String sql = "";
	if (rango != null)
	{
	    sql += "AND a.FechaEmision>='"+DateFormatter.toSql(rango.start)+"' ";
	    sql += "AND a.FechaEmision<='"+DateFormatter.toSql(rango.end)+"' ";
	    tabla.addInfo("Período",""+rango);
	}
	if (bodegaOrigen != -1)
	{
	    sql += "AND a.idBodegaOrigen="+bodegaOrigen+" ";
	    tabla.addInfo("Bodega Origen",BodegaService.cargarNombre(dbSession, bodegaOrigen));
	}
	if (bodegaDestino != -1)
	{
	    sql += "AND a.idBodegaDestino="+bodegaDestino+" ";
	    tabla.addInfo("Bodega Destino",BodegaService.cargarNombre(dbSession, bodegaDestino));
	}
	if (bodegueroId != -1)
	{
	    sql += "AND a.IdBodeguero="+bodegueroId+" ";
	    tabla.addInfo("Bodeguero",EmpleadoDao.queryNombre(dbSession, bodegueroId));
	}
	if (retiraId != -1)
	{
	    sql += "AND a.IdRetirador="+retiraId+" ";
	    tabla.addInfo("Quien Retira",EmpleadoDao.queryNombre(dbSession, retiraId));
	}
	if (soloConDetalle)
	{
	  sql += "AND a.nItems>0 ";
	  tabla.addInfo("filtro","sólo vales c/detalle");
	}
	// Non-voided rows appear only when both warehouse ids exist in Bodega. A null Anulado counts
	// as not voided.
	sql = "SELECT a.FechaEmision AS A_FECHA, a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, "
	    + "c.Nombre AS C_NOMBRE, a.titulo, 0 FROM ValeTraspaso a, Bodega b, Bodega c "
	    + "WHERE a.IdBodegaOrigen=b.Id AND a.IdBodegaDestino=c.Id "
	    + "AND (a.Anulado IS NULL OR a.Anulado<>1) "
	    + sql
	    + "UNION ALL SELECT a.FechaEmision AS A_FECHA, a.Numero AS A_NUMERO, '' AS B_NOMBRE, "
	    + "'' AS C_NOMBRE, '***  N U L O  ***', 1 "
	    + "FROM ValeTraspaso a WHERE a.Anulado=1 "+sql;
	// The sort uses the first arm's aliases and applies to the whole union.
	if (orden == 0)
	    sql += "ORDER BY A_NUMERO ";
	else if (orden == 1)
	    sql += "ORDER BY A_FECHA, A_NUMERO ";
	else if (orden == 2)
	    sql += "ORDER BY A_FECHA, B_NOMBRE, C_NOMBRE, A_NUMERO ";
	tabla.load(dbSession,sql);
	for (int fila=0; fila<tabla.rowCount(); fila++)
	{
	    if ((Integer)tabla.getValue(fila,5) == 1)
	    {
	    }
	}
	// The count includes voided rows.
	tabla.addCount("Cantidad de Vales",tabla.rowCount());
	tabla.removeColumn(5); // quito la columna que marca los nulos
	String[] cols = new String[]{"Fecha","Número","Bodega Origen","Bodega Destino","Título"};
	tabla.setTitles(cols);
	return tabla;
    }
}
