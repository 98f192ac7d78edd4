package facturacion.servidor;

import java.util.Vector;

import facturacion.ent.ShiftCode;
import reutil.DataTable;
import reutil.DbSession;
import reutil.Util;

/**
 * Genera el listado de entregas programadas.
 */
public class ScheduledDeliveryReport {

	/**
	 * Genera el listado de entregas programadas, filtrándolo según la informacion recibida.
	 *
	 * @param session  session para la conexión a la base de datos
	 * @param orden  factor de ordenamiento (0=Cliente, 1=Cliente+Dirección, 2=Número)
	 * @param idCliente  si !=-1 filtra por id de cliente, -1=todos
	 * @param idProducto  si !=-1 filtra por id de producto, -1=todos
	 * @param dias  si !=vacío filtra las EP que entregan cualquiera de las dias de la semana
	 * @param manana  si=true filtra las EP cuya entrega es en la mañana
	 * @param tarde  si=true filtra las EP cuya entrega es en la tarde
	 *
	 * @see facturacion.ent.ShiftCode
	 */
	public static DataTable buildDeliveryReport(DbSession session, int orden, int idCliente, int idProducto, Vector dias, boolean manana, boolean tarde) throws Exception {
        // Builds the scheduled delivery table. Every filter that is applied is also listed in the
        // header with addFilter. Filters combine with AND, and -1, an empty day list or false
        // skips a filter.
        DataTable data = new DataTable("LISTADO DE ENTREGAS PROGRAMADAS");

        String whereDetail = "";
        if (idCliente !=-1) {
            whereDetail += "AND a.idCliente="+idCliente+" ";
            data.addFilter("Cliente", ClienteServicio.consultarNombre(session, idCliente));
        }
        if (idProducto !=-1) {
            // Matches deliveries that have at least one detail line with this product, so a
            // delivery appears once however many such lines it has.
            whereDetail += "AND a.numero IN (SELECT nDoc FROM DetalleEP WHERE idProducto="+idProducto+") ";
            data.addFilter("con Producto", ProductoDao.queryDescripcion(session, idProducto));
        }
        // Days are ORed with each other, so a delivery matches if it runs on any listed day. The
        // whole group is ANDed with the other filters.
        if (dias.size()!=0) {
            String strDias = "";
            for (int i=0; i<dias.size(); i++) {
                int dia = ((Integer)(dias.get(i))).intValue();
                if (i==0) strDias = "diaSemana="+dia+" ";
                else strDias += "OR diaSemana="+dia+" ";
            }
            whereDetail += "AND a.numero IN (SELECT nDoc FROM DiaEP WHERE "+strDias+") ";

            String strDiasLegible = Util.vectorToString(dias);
            // Turns each day digit 1..7 into its two-letter name, with 1 as Lu and 7 as Do.
            strDiasLegible = strDiasLegible.replace("1", "Lu");
            strDiasLegible = strDiasLegible.replace("2", "Ma");
            strDiasLegible = strDiasLegible.replace("3", "Mi");
            strDiasLegible = strDiasLegible.replace("4", "Ju");
            strDiasLegible = strDiasLegible.replace("5", "Vi");
            strDiasLegible = strDiasLegible.replace("6", "Sá");
            strDiasLegible = strDiasLegible.replace("7", "Do");
            // With one day the header shows its full name from DAY_NAMES, indexed by the day
            // number.
            if (dias.size()==1) data.addFilter("día", Util.DAY_NAMES[((Integer)(dias.get(0))).intValue()]);
            else data.addFilter("c/algún día de los sgtes", strDiasLegible);
        }
        if (manana && tarde) {
            whereDetail += "AND a.mot IN ("+ShiftCode.MORNING+","+ShiftCode.AFTERNOON+") ";
            data.addFilter("Mañana/Tarde", "Mañana/Tarde");
        }
        else if (manana) {
            whereDetail += "AND a.mot="+ShiftCode.MORNING+" ";
            data.addFilter("Mañana/Tarde", "Mañana");
        }
        else if (tarde) {
            whereDetail += "AND a.mot="+ShiftCode.AFTERNOON+" ";
            data.addFilter("Mañana/Tarde", "Tarde");
        }

        // The first branch takes deliveries sent to a client branch and uses that branch's
        // address. The second takes deliveries with no branch and uses the client's own address.
        // whereDetail is appended to both so the filters apply to each.
        String query =
			"SELECT a.numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.id AS B_ID, "+
				"a.Monto, '', a.mot, c.direccion AS C_DIRECCION, d.nombre AS D_NOMBRE, a.obs "+
			"FROM EntregaProgramada a, Cliente b, SucursalCliente c, Comuna d "+
			"WHERE a.IdCliente=b.Id AND a.idSucursalEntrega=c.id AND c.idComuna=d.id "+ whereDetail +
			"UNION ALL " +
			"SELECT a.numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.id AS B_ID, "+
				"a.Monto, '', a.mot, b.direccion AS C_DIRECCION, d.nombre AS D_NOMBRE, a.obs "+
			"FROM EntregaProgramada a, Cliente b, Comuna d "+
			"WHERE a.IdCliente=b.Id AND b.idComuna=d.id AND a.idSucursalEntrega IS NULL "+ whereDetail;

        // The ORDER BY goes after the last branch and sorts the whole union, which is why it uses
        // the column aliases. Any orden other than 0..2 leaves the rows unsorted.
        if (orden==0) query += "ORDER BY B_NOMBRE, B_ID, A_NUMERO ";
        else if (orden==1) query += "ORDER BY B_NOMBRE, B_ID, C_DIRECCION, A_NUMERO ";
        else if (orden==2) query += "ORDER BY A_NUMERO ";

        data.runQuery(session, query);
        // Drops B_ID, which is only needed for sorting. Columns then become 0 number, 1 client, 2
        // amount, 3 empty, 4 mot, 5 address, 6 comuna, 7 obs.
        data.removeColumn(2);
		data.replaceInColumn(4, ""+ShiftCode.MORNING, "M");
		data.replaceInColumn(4, ""+ShiftCode.AFTERNOON, "T");

		// Formatear los días
		for (int i=0; i<data.getRowCount();i++) {
			// Fills the empty column 3 with the delivery's days, looked up by the number in column
			// 0.
			String strDias = Util.vectorToString(ScheduledDeliveryDao.loadDays(session, data.getLong(i, 0)));
            strDias = strDias.replace("1", "Lu");
			strDias = strDias.replace("2", "Ma");
			strDias = strDias.replace("3", "Mi");
			strDias = strDias.replace("4", "Ju");
			strDias = strDias.replace("5", "Vi");
			strDias = strDias.replace("6", "Sá");
			strDias = strDias.replace("7", "Do");
			data.setValue(i,3,strDias);
        }

		// Joins address and comuna into one "Dir. de Entrega" column, which leaves the seven
		// columns named in setHeaders.
		data.mergeColumns(5,6,", ");
        data.addTotal("Cantidad de Entregas", data.getRowCount());
        data.addTotal("Total Montos", data.sumColumn(2));
        data.setHeaders(new String[] {"ID","Cliente","Monto","Días","M/T","Dir. de Entrega","Obs"});
        data.setNumericColumns(new int[]{2});
        return data;
    }
}
