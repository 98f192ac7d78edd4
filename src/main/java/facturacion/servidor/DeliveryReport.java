/*
 * Builds the table of scheduled deliveries. Each optional argument adds a condition to a single
 * filter string and a matching parameter label. The same filter is appended to both halves of a
 * UNION ALL query. The loaded rows are then reshaped column by column, so every column index used
 * after the load depends on the SELECT column order.
 */
package facturacion.servidor;

import java.util.Vector;

import facturacion.ent.ShiftCode;
import reutil.DataTable;
import reutil.DbSession;
import reutil.Util;

public class DeliveryReport {

	public static DataTable buildDeliveryReport(DbSession conn, int orden, int idCliente, int idProducto, Vector diasSem, boolean manana, boolean tarde) throws Exception {

		String sql, filtro="";

		DataTable dtDetalle = new DataTable("DETALLE DE ENTREGAS PROGRAMADAS");

		// A value of -1 means no filter, for the client here and for the product below.
		if (idCliente!=-1) {
			filtro = filtro + "AND a.idCliente="+idCliente+" ";
			dtDetalle.addParameter("Cliente",ClienteServicio.consultarNombre(conn,idCliente));
		}
		if (idProducto!=-1) {
			filtro = filtro + "AND f.id="+idProducto+" ";
			dtDetalle.addParameter("Producto",ProductoDao.queryDescripcion(conn,idProducto));
		}

		// The OR terms sit inside a DiaEP subquery, so a delivery matches when any one of its days
		// is in the list. An empty list adds no condition. Days 1 to 7 are shown as Lu to Do, so 2
		// and 5 become Ma and Vi.
		if (diasSem.size()!=0) {
			filtro = filtro + "AND a.numero IN (SELECT nDoc FROM DiaEP WHERE ";
			for (int i=0; i<diasSem.size(); i++) {
				int dia = (Integer)diasSem.get(i);
				if (i==0) {
					filtro = filtro + "diaSemana="+dia+" ";
				}
				else {
					filtro = filtro + "OR diaSemana="+dia+" ";
				}
			}
			filtro = filtro + ") ";
			dtDetalle.addParameter("c/algún día de los sgtes",Util.join(diasSem).replace("1","Lu").replace("2","Ma").replace("3","Mi").replace("4","Ju").replace("5","Vi").replace("6","Sá").replace("7","Do"));
		}

		// When neither shift flag is set, no shift condition is added and both shifts are
		// returned.
		if (manana && tarde) {
			filtro = filtro + "AND a.mot IN ("+ShiftCode.MORNING+","+ShiftCode.AFTERNOON+") ";
			dtDetalle.addParameter("Mañana/Tarde","Mañana/Tarde");
		}
		else if (manana) {
			filtro = filtro + "AND a.mot="+ShiftCode.MORNING+" ";
			dtDetalle.addParameter("Mañana/Tarde","Mañana");
		}
		else if (tarde) {
			filtro = filtro + "AND a.mot="+ShiftCode.AFTERNOON+" ";
			dtDetalle.addParameter("Mañana/Tarde","Tarde");
		}

		// The second SELECT takes deliveries with no branch and uses the client's own address and
		// commune. Both halves use the aliases a and f, so the one filter string fits both.
		sql =
			"SELECT a.numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.id AS B_ID, a.Monto, '', a.mot, c.direccion AS C_DIRECCION, d.nombre AS D_NOMBRE, e.cantidad, f.descripcion AS F_DESCRIPCION, e.precio, e.porcDescuento, f.id AS F_ID "+
			"FROM EntregaProgramada a, Cliente b, SucursalCliente c, Comuna d, DetalleEP e, Producto f "+
			"WHERE a.IdCliente=b.Id "+
			"AND a.idSucursalEntrega=c.id "+
			"AND c.idComuna=d.id "+
			"AND a.numero=e.nDoc "+
			"AND e.idProducto=f.id "+filtro+
			"UNION ALL "+
			"SELECT a.numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.id AS B_ID, "+
			"a.Monto, '', a.mot, b.direccion AS C_DIRECCION, d.nombre AS D_NOMBRE, "+
			"e.cantidad, f.descripcion AS F_DESCRIPCION, e.precio, e.porcDescuento, f.id AS F_ID "+
			"FROM EntregaProgramada a, Cliente b, Comuna d, DetalleEP e, Producto f "+
			"WHERE a.IdCliente=b.Id "+
			"AND b.idComuna=d.id "+
			"AND a.idSucursalEntrega IS NULL "+
			"AND a.numero=e.nDoc "+
			"AND e.idProducto=f.id "+filtro;

			// An orden outside 0 to 3 adds no ORDER BY. The sort names column aliases because it
			// applies to the whole union.
			if (orden==0) sql = sql + "ORDER BY B_NOMBRE, B_ID, A_NUMERO ";
		else if (orden==1) sql = sql + "ORDER BY B_NOMBRE, B_ID, C_DIRECCION, A_NUMERO ";
		else if (orden==2) sql = sql + "ORDER BY A_NUMERO ";
		else if (orden==3) sql = sql + "ORDER BY F_DESCRIPCION, F_ID, B_NOMBRE, B_ID, A_NUMERO ";

		dtDetalle.load(conn,sql);
		// F_ID at index 12 is removed before B_ID at index 2, so the second removal does not shift
		// the first index.
		dtDetalle.removeColumn(12);

		dtDetalle.removeColumn(2);

		// After the two removals, column 4 holds the mot shift code.
		dtDetalle.replaceValue(4,ShiftCode.MORNING+"","M");
		dtDetalle.replaceValue(4,ShiftCode.AFTERNOON+"","T");

		// Mostrar días
		for (int iC=0; iC<dtDetalle.rowCount(); iC++) {
			// Column 3 is the empty '' placeholder from the query. It is filled with each
			// delivery's days, loaded by the delivery number in column 0.
			dtDetalle.setValue(iC,3,Util.join(ScheduledDeliveryDao.loadDays(conn,dtDetalle.getLong(iC,0))).replace("1","Lu").replace("2","Ma").replace("3","Mi").replace("4","Ju").replace("5","Vi").replace("6","Sá").replace("7","Do"));
		}

		// After the merge the address reads "address, commune" and the quantity sits in column 6,
		// which the sum, the headers and the numeric columns rely on.
		dtDetalle.mergeColumns(5,6,", ");

		dtDetalle.addParameter("Cantidad de Producto",dtDetalle.sumColumn(6));

		dtDetalle.setHeaders(new String[] {"ID","Cliente","Monto","Días","M/T","Dir. de Entrega","Cantidad","Producto","Precio U.","% desc"});
		dtDetalle.setNumericColumns(new int[] {2,6,8,9});

		dtDetalle.setDecimals(9,2);
		// Zero discounts formatted to two decimals are blanked.
		dtDetalle.replaceValue(9,"0,00","");

		return dtDetalle;
	}
}
