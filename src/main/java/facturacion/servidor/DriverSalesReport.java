/*
 * Lists sales invoices that carry a dispatch address, with driver, client, dispatch address and
 * dispatch sector, as a DataTable. Filter arguments become SQL conditions appended to the fixed
 * joins, each with a matching caption. After the query, type codes become document names and
 * amounts of negative document types are sign-flipped before the totals are summed.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

import facturacion.ent.DocumentType;

public class DriverSalesReport {

	/**
	 * An id of -1 or a null periodo means no filter. sortOrder 0 to 4 picks the ORDER BY; any
	 * other value adds none.
	 */
	public static DataTable createDriverSalesReport(DbSession session, int sortOrder, int seller, int clienteId, int choferId,
			int rutaId, int sectorId, DateRange periodo, boolean incluirOficina) throws Exception {
		DataTable table = new DataTable("LISTADO DE DOCUMENTOS DE VENTA (vista con choferes)");

		String where = "";
		if (choferId != -1) {
			where += "AND c.id="+choferId+" ";
			table.addFilter("Chofer", EmpleadoDao.queryNombre(session, choferId));
		}
		if (rutaId != -1) {
			where += "AND b.idRuta="+rutaId+" ";
			table.addFilter("Ruta Despacho", RutaDespachoService.queryRutaNombre(session, rutaId));
		}
		if (seller != -1) {
			where += "AND a.idVendedor="+seller+" ";
			table.addFilter("Vendedor", EmpleadoDao.queryNombre(session, seller));
		}
		if (clienteId != -1) {
			where += "AND a.IdCliente="+clienteId+" ";
			table.addFilter("Cliente", ClienteServicio.consultarNombre(session, clienteId));
		}
		if (periodo != null) {
			where += "AND a.FechaEmision>='"+DateFormatter.formatDate(periodo.start)+"' ";
			where += "AND a.FechaEmision<='"+DateFormatter.formatDate(periodo.end)+"' ";
			table.addFilter("Período", ""+periodo); 
		}
		// Driver id 1 stands for the office; clearing incluirOficina drops those rows.
		if (!incluirOficina) {
			where += "AND a.TR_idChofer<>1 ";
			table.addFilter("Filtro", "Sin incluir oficina como chofer");
		}
		if (sectorId != -1) {
			where += "AND e.id="+sectorId+" ";
			table.addFilter("Sector Despacho", SectorDespachoService.querySectorNombre(session, sectorId));
		}
		
		// The commune that decides the sector comes from the transport destination when a
		// destination address is set, otherwise from RE_idComuna. A row whose commune has no
		// matching sector, or whose despachoA is empty, is left out. The outer SELECT fixes the
		// column order that the indices below rely on.
		String sql =
		"SELECT IdCliente, Tipo, FechaEmision, Numero, Monto, B_NOMBRE, A_DESPACHOA, Nombre, Exento+Neto, E_SECTORDESPACHO FROM ("
		+"SELECT a.IdCliente, a.Tipo, a.FechaEmision, a.Numero, b.Nombre AS B_NOMBRE, a.despachoA AS A_DESPACHOA, "
			+"a.Monto, c.Nombre, a.Exento, a.Neto, e.nombre AS E_SECTORDESPACHO "
		+"FROM FacturaV a, Cliente b, Empleado c, Comuna d, SectorDespacho e "
		+"WHERE a.IdCliente=b.Id AND a.TR_idChofer=c.id AND "
			+"((a.TR_direccionDestino<>'' AND a.TR_idComunaDestino=d.id) "
			+"OR (a.TR_direccionDestino='' AND a.RE_idComuna=d.id)) AND d.idSectorDespacho=e.id AND a.despachoA<>'' "
		+where;
		sql += ") ";

		if(sortOrder==0){ //Fecha,Tipo,Número
			sql += "ORDER BY FechaEmision, Tipo, Numero ";
		}
		else if(sortOrder==1){ //Tipo,Número
			sql += "ORDER BY Tipo, Numero ";
		}
		else if(sortOrder==2){ //Chofer,Tipo,Número
			sql += "ORDER BY Nombre, Tipo, Numero ";
		}
		else if(sortOrder==3){ //Cliente,Tipo,Número
			sql += "ORDER BY B_NOMBRE, Tipo, Numero ";
		}
		else if(sortOrder==4){ //Monto,Fecha
			sql += "ORDER BY Monto, FechaEmision ";
		}

		table.query(session, sql);
		table.setGroupColumn(1, "Tipo");
		table.setKeyColumn(0, "IdCliente");
		// With IdCliente taken as the key, the headers place the type at column 0, the amount at 3
		// and net-plus-exempt at 7. A negative type is flipped so that, say, an amount of 1000
		// counts as -1000 in the totals.
		for (int i=0; i<table.rowCount(); i++) {
			int t = (Integer)table.getValue(i, "Tipo");
			table.setCell(i, 0, DocumentType.getNombre(t));
			if (DocumentType.isNegative(t)) {
				long monto = table.getLong(i, 3), neto = table.getLong(i, 7);
				table.setCell(i, 3, Long.valueOf(-monto));
				table.setCell(i, 7, Long.valueOf(-neto));
			}
		}
				
		table.addFilter("Cantidad de documentos", table.rowCount());
		table.addFilter("Total Neto+Exento", table.sumColumn(7));
		table.addFilter("Total Montos", table.sumColumn(3));
		table.setSummaryColumn(7);
		table.setHeaders(new String[]{"Doc.","Fecha","Número","Monto","Cliente","Dir.Despacho","Chofer","Neto+Exento","Sector Desp"});
		table.setNumericColumns(new int[]{ 2, 3 });
		return table;
	}

}
