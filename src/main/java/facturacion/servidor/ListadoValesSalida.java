/*
 * Lists exit vales, filtered optionally by date range, warehouse, storekeeper and whether they
 * have details. The SQL has three UNION ALL arms: vales with a single warehouse joined to its
 * name, vales with no single warehouse labelled as several, and voided vales labelled as null. The
 * same filter string is appended to every arm. A trailing marker column flags voided rows so their
 * amount can be blanked, and then that column is removed before titles and sums are set.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class ListadoValesSalida
{
    /**
     * A null rango and a value of -1 for bodega or bodegueroId each skip that filter.
     */
    public static DataTable crearListado(DbSession dbSession, DateRange rango, int bodega, int bodegueroId, boolean soloConDetalle) throws Exception
    {
	DataTable tabla = new DataTable("LISTADO DE VALES DE SALIDA");
	String sql = "";
	if (rango != null)
	{
	    sql += "AND a.FechaEmision>='"+DateFormatter.toSql(rango.start)+"' ";
	    sql += "AND a.FechaEmision<='"+DateFormatter.toSql(rango.end)+"' ";
	    tabla.addInfo("Período",""+rango);
	}
	if (bodega != -1)
	{
	    // A vale matches when its single warehouse is the one requested or any of its DetalleVS
	    // lines uses it.
	    sql += "AND (a.idBodegaUnica="+bodega+" OR a.numero IN (SELECT nDoc FROM DetalleVS "
		+ "WHERE idBodega="+bodega+")) ";
	    tabla.addInfo("Bodega",BodegaService.cargarNombre(dbSession, bodega));
	}
	if (bodegueroId != -1)
	{
	    sql += "AND a.IdBodeguero="+bodegueroId+" ";
	    tabla.addInfo("Bodeguero",EmpleadoDao.queryNombre(dbSession, bodegueroId));
	}
	if (soloConDetalle)
	{
	  sql += "AND a.nItems>0 ";
	  tabla.addInfo("filtro","sólo vales c/detalle");
	}
	// sql is reused as the filter text in all three arms before being replaced by the full query.
	sql = "SELECT a.FechaEmision, a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, a.Titulo, "
	    + "a.MontoNEX, 0 FROM ValeSalida a, Bodega b WHERE a.IdBodegaUnica=b.Id AND a.Anulado=0 "+sql
	    + "UNION ALL SELECT a.FechaEmision, a.Numero AS A_NUMERO, '- VARIAS -' AS B_NOMBRE, "
	    + "a.Titulo, a.MontoNEX, 0 "
	    + "FROM ValeSalida a "
	    + "WHERE a.IdBodegaUnica IS NULL AND a.Anulado=0 "+sql
	    + "UNION ALL SELECT a.FechaEmision, a.Numero AS A_NUMERO, '***  N U L O  ***' AS B_NOMBRE, "
	    + "'', 0, 1 "
	    + "FROM ValeSalida a WHERE a.Anulado=1 "+sql
	    + "ORDER BY A_NUMERO ";
	tabla.load(dbSession,sql);
	for (int fila=0; fila<tabla.rowCount(); fila++)
	    if ((Integer)tabla.getValue(fila,5)==1)
		tabla.setValue(fila,4,(Object)"");
	tabla.addCount("Cantidad de Vales",tabla.rowCount());
	tabla.removeColumn(5); // quito la columna que marca los nulos
	String[] cols = new String[]{"Fecha","Número","Bodega","Título","$ s/IVA"};
	tabla.setTitles(cols);
	// Column 4 is the "$ s/IVA" amount once the marker column is gone, and it is summed and
	// formatted as currency.
	int[] aSumar = new int[]{4};
	tabla.setSumColumns(aSumar);
	tabla.setCurrencyColumn(4,true);
	return tabla;
    }
}
