/*
 * Lists sales documents from FacturaV, BoletaV, NotaCV, NotaDV and FacturaCV, with client name,
 * RUT and seller, merged by UNION ALL into a DataTable. The same filter conditions are appended to
 * every branch, so each table must expose the columns they reference. After the query, type codes
 * become document names and negative types get their amounts sign-flipped. Counts and totals are
 * then added as filters.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

import facturacion.ent.DocumentType;

public class SellerSalesReport {

	/**
	 * An id of -1 or a null periodo means no filter. sortOrder 0 to 4 picks the ORDER BY; any
	 * other value adds none.
	 */
	public static DataTable createSellerSalesReport(DbSession session, int sortOrder, int seller, int clienteId, 
			DateRange periodo, boolean incluirOficina) throws Exception {
		DataTable table = new DataTable("LISTADO DE DOCUMENTOS DE VENTA (vista con vendedores)");

		String where = "";
		if (seller != -1) {
			where += "AND c.id="+seller+" ";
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
		// Seller id 1 stands for the office and is excluded when incluirOficina is false.
		if(!incluirOficina) {
			where += "AND a.IdVendedor<>1 ";
			table.addFilter("Filtro", "Sin incluir oficina como vendedor");
		}
		
		// The inner union is wrapped in an outer SELECT so ORDER BY can name its columns. The
		// column order here decides the indices used after the query.
		String sql =
		"SELECT IdCliente, Tipo, FechaEmision, Numero, B_NOMBRE, B_RUT, Monto, Nombre, Exento+Neto FROM ("
		+"SELECT a.IdCliente, a.Tipo, a.FechaEmision, a.Numero, b.Nombre AS B_NOMBRE, b.Rut AS B_RUT, a.Monto, c.Nombre, a.Exento, a.Neto "
		+"FROM FacturaV a, Cliente b, Empleado c "
		+"WHERE a.IdCliente=b.Id AND a.IdVendedor=c.id "+where
		+"UNION ALL "
		+"SELECT a.IdCliente, a.Tipo, a.FechaEmision, a.Numero, b.Nombre AS B_NOMBRE, b.Rut AS B_RUT, "
			+"a.Monto, c.Nombre, a.Exento, a.Neto "
		+"FROM BoletaV a, Cliente b, Empleado c "
		+"WHERE a.IdCliente=b.Id AND a.IdVendedor=c.id "+where
		+"UNION ALL "
		+"SELECT a.IdCliente, a.Tipo, a.FechaEmision, a.Numero, b.Nombre AS B_NOMBRE, b.Rut AS B_RUT, "
			+"a.Monto, c.Nombre, a.Exento, a.Neto "
		+"FROM NotaCV a, Cliente b, Empleado c "
		+"WHERE a.IdCliente=b.Id AND a.IdVendedor=c.id "+where
		+"UNION ALL "
		+"SELECT a.IdCliente, a.Tipo, a.FechaEmision, a.Numero, b.Nombre AS B_NOMBRE, b.Rut AS B_RUT, "
			+"a.Monto, c.Nombre, a.Exento, a.Neto "
		+"FROM NotaDV a, Cliente b, Empleado c "
		+"WHERE a.IdCliente=b.Id AND a.IdVendedor=c.id "+where
		+"UNION ALL "
		+"SELECT a.IdCliente, a.Tipo, a.FechaEmision, a.Numero, b.Nombre AS B_NOMBRE, b.Rut AS B_RUT, "
			+"a.Monto, c.Nombre, a.Exento, a.Neto "
		+"FROM FacturaCV a, Cliente b, Empleado c "
		+"WHERE a.IdCliente=b.Id AND a.IdVendedor=c.id "+where
		+") ";

		if(sortOrder==0){ //Fecha,Tipo,Número
			sql += "ORDER BY FechaEmision, Tipo, Numero ";
		}
		else if(sortOrder==1){ //Tipo,Número
			sql += "ORDER BY Tipo, Numero ";
		}
		else if(sortOrder==2){ //Vendedor,Tipo,Número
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
		// With IdCliente taken as the key, the headers place the type at column 0, the amount at 5
		// and net-plus-exempt at 7; column 7 has no header entry. A negative type with amount 500
		// is stored as -500, so the totals net out.
		for(int i=0;i<table.rowCount();i++){
			int t = (Integer)table.getValue(i, "Tipo");
			table.setCell(i, 0, DocumentType.getNombre(t));
			if (DocumentType.isNegative(t)) {
				long monto = table.getLong(i, 5), neto = table.getLong(i, 7);
				table.setCell(i, 5, Long.valueOf(-monto));
				table.setCell(i, 7, Long.valueOf(-neto));
			}
		}
				
		table.addFilter("Cantidad de documentos", table.rowCount());
		table.addFilter("Total Neto+Exento", table.sumColumn(7));
		table.addFilter("Total Montos", table.sumColumn(5));
		table.setSummaryColumn(7);
		table.fillColumn(4, "66.666.666-6", "");
		table.setHeaders(new String[]{"Doc.","Fecha","Número","Cliente","RUT","Monto","Vendedor"});
		table.setNumericColumns(new int[]{ 5 });
		table.setLookup(3, "Cliente.nombre", "idCliente", true);
		return table;
	}

}
