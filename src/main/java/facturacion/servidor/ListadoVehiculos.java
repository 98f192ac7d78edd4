/*
 * Lists vehicles joined with their brand, model and owning client. Filters are optional: a
 * work-order period, client, brand, model and plate prefix. After the main query loads, it runs
 * one extra query per vehicle to fetch its work orders newest first. It then writes the first
 * order's number and date into that row. The id and idCliente columns are hidden but stay readable
 * by name, for the per-row lookup and the client link.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbHelper;
import reutil.DbSession;

public class ListadoVehiculos
{
    /**
     * A value of -1 for any id, a null rango and a null or empty pat each skip that filter.
     */
    public static DataTable crearListado(DbSession dbSession, int orden, DateRange rango, int idcliente, int idMarca, int idModelo, String pat) throws Exception
    {
	DataTable tabla = new DataTable("LISTADO DE VEHÍCULOS");
	String sql = "SELECT a.id, a.idCliente, a.patente, b.nombre, c.nombre, d.nombre, "
	    + "a.año, a.chasis, a.motor, a.kilometraje, '', '' FROM Vehiculo a, Marca b, "
	    + "Modelo c, Cliente d WHERE a.idMarca=b.id AND a.idModelo=c.id "
	    + "AND a.idCliente=d.id ";
	if (rango != null)
	{
	    // The period filters on work orders, so a vehicle is listed when at least one of its
	    // orders was emitted in the range.
	    sql +="AND a.id IN (SELECT idVehiculo FROM OrdenTrabajoTA WHERE "
		+ "FechaEmision>='"+DateFormatter.toSql(rango.start)+"' "
		+ "AND FechaEmision<='"+DateFormatter.toSql(rango.end)+"') ";
	    tabla.addInfo("Período",""+rango);
	}
	if (idcliente != -1)
	{
	    sql += "AND a.idCliente="+idcliente+" ";
	    tabla.addInfo("Cliente",ClienteServicio.consultarNombre(dbSession, idcliente));
	}
	if (idMarca != -1)
	{
	    sql += "AND a.idMarca="+idMarca+" ";
	    tabla.addInfo("Marca",BrandService.queryName(dbSession, idMarca));
	}
	if (idModelo != -1)
	{
	    sql += "AND a.idModelo="+idModelo+" ";
	    tabla.addInfo("Modelo",ModelService.queryModelName(dbSession, idModelo));
	}
	if (pat != null && pat.length()> 0)
	{
	    // Hyphens are removed and single quotes doubled, then the text is matched as a prefix of
	    // patenteNorm. For example, "AB-12" becomes LIKE 'AB12%'.
	    sql += "AND a.patenteNorm LIKE '"+pat.replace("-","").replace("'","''")+"%' ";
	    tabla.addInfo("filtro Patente",pat);
	}
	// An orden other than 0 or 1 leaves the rows unsorted.
	if (orden == 0)
	    sql += "ORDER BY a.patente";
	else if (orden == 1)
	    sql += "ORDER BY b.nombre, c.nombre, a.patente";
	tabla.load(dbSession,sql);
	tabla.hideColumnAs(1,"idCliente");
	tabla.hideColumnAs(0,"id");
	for (int fila=0; fila<tabla.rowCount(); fila++)
	{
	    // This runs one query per listed vehicle.
	    int idVehiculo = tabla.getIntByName(fila,"id");
	    // última orden de trabajo del vehículo
	    sql = "SELECT numero, fechaEmision, monto FROM OrdenTrabajoTA "
		    + "WHERE idVehiculo="+idVehiculo
		    + " ORDER BY fechaEmision DESC";
	    DataTable temp = DbHelper.query(dbSession,sql);
	    // Vehicles with no work order keep the empty placeholder cells from the main SELECT.
	    if (temp.rowCount() > 0)
	    {
		// Only the first row, the latest by fechaEmision, is used.
		tabla.setValue(fila,8,Integer.valueOf(temp.getInt(0,0)));
		tabla.setValue(fila,9,temp.getDate(0,1));
	    }
	}
	tabla.addCount("Total de Vehículos",tabla.rowCount());
	String[] tit = new String[]{"Patente","Marca","Modelo","Cliente",
		"Año","N°Chasis","N°Motor","Kms","Ult.OT","Fecha OT"
	};
	tabla.setTitles(tit);
	int []sumar = new int[]{4,7,8};
	tabla.setSumColumns(sumar);
	// The client column links through the hidden idCliente value.
	tabla.setLink(3,"Cliente.nombre","idCliente");
	return tabla;
    }
}
