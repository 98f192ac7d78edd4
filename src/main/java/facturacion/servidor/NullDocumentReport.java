/*
 * Lists cancelled tax documents (anulada=1) from FacturaV, NotaCV, NotaDV, BoletaV and, on
 * request, GuiaV in one UNION ALL query, then relabels the rows and counts them by type. The same
 * filter string is appended to every branch, so each table must have the columns it names. A
 * constant ORDEN column numbers the source tables 1 to 5 so the default sort keeps each table's
 * rows together.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

public class NullDocumentReport {

	/**
	 * A null periodoEmision or an id of -1 turns that filter off. sortOrder 0 sorts by source
	 * table, 1 sorts by date first, and any other value adds no ORDER BY.
	 */
	public static DataTable createNullDocumentReport(DbSession session, int sortOrder, DateRange periodoEmision, 
			int periodoContableId, int sucursalId, boolean incluirGuias) throws Exception {
		DataTable table = new DataTable("LISTADO DE DOC.TRIBUTARIOS NULOS");
		if (!incluirGuias) {
			table.addFilter("filtro", "(no se incluyen guías)");
		}
		
		String where = "";
		if(sucursalId!=-1) {
			where += "AND a.idSucursal="+sucursalId+" ";
			table.addFilter("Sucursal", SucursalDao.loadNombreSucursal(session, sucursalId));
		}
		if(periodoEmision!= null) {
			where += "AND a.FechaEmision>='"+DateFormatter.formatDate(periodoEmision.start)+"' ";
			where += "AND a.FechaEmision<='"+DateFormatter.formatDate(periodoEmision.end)+"' ";
			table.addFilter("Período Emisión", ""+periodoEmision);
		}
		if (periodoContableId != -1) {
			where += "AND a.IdPeriodoContable="+periodoContableId+" ";
			table.addFilter("Período Contable", ""+PeriodoContableDao.describirPeriodo(session, periodoContableId));
		}
		
		String sql =
		"SELECT a.Tipo AS A_TIPO, 1 AS ORDEN, a.FechaEmision AS FECHA, a.Numero AS A_NUMERO, b.nombre, c.mes, c.ano "
		+"FROM FacturaV a, Sucursal b, PeriodoContable c WHERE a.idSucursal=b.id AND a.idPeriodoContable=c.id AND a.anulada=1 "+where
		+"UNION ALL "
		+"SELECT a.Tipo AS A_TIPO, 2 AS ORDEN, a.FechaEmision AS FECHA, a.Numero AS A_NUMERO, b.nombre, c.mes, c.ano "
		+"FROM NotaCV a, Sucursal b, PeriodoContable c WHERE a.idSucursal=b.id AND a.idPeriodoContable=c.id AND a.anulada=1 "+where
		+"UNION ALL "
		+"SELECT a.Tipo AS A_TIPO, 3 AS ORDEN, a.FechaEmision AS FECHA, a.Numero AS A_NUMERO, b.nombre, c.mes, c.ano "
		+"FROM NotaDV a, Sucursal b, PeriodoContable c WHERE a.idSucursal=b.id AND a.idPeriodoContable=c.id AND a.anulada=1 "+where
		+"UNION ALL "
		+"SELECT a.tipo AS A_TIPO, 4 AS ORDEN, a.FechaEmision AS FECHA, a.Numero AS A_NUMERO, b.nombre, c.mes, c.ano "
		+"FROM BoletaV a, Sucursal b, PeriodoContable c WHERE a.idSucursal=b.id AND a.idPeriodoContable=c.id AND a.anulada=1 "+where
		;

		// GuiaV has no accounting period, so guides are only listed when that filter is not set
		if (incluirGuias && periodoContableId == -1) {
			// Guide rows put 0 in both period columns so this branch keeps the same seven columns
			// as the others.
			sql += "UNION ALL SELECT a.tipo AS A_TIPO, 5 AS ORDEN, a.FechaEmision AS FECHA, a.Numero AS A_NUMERO, b.nombre, 0, 0 FROM GuiaV a, Sucursal b WHERE a.idSucursal=b.id AND a.anulada=1 "+where;
		}

		if (sortOrder == 0) {
			sql += "ORDER BY ORDEN, A_TIPO, A_NUMERO ";
		} else if (sortOrder == 1) { //Fecha
			sql += "ORDER BY FECHA, ORDEN, A_TIPO, A_NUMERO ";
		}

		table.query(session, sql);
		table.setSummaryColumn(1);
		// Tipo leaves the visible columns but stays readable by name. By the header layout,
		// visible column 0 then holds the ORDEN value, which the loop overwrites with the document
		// name.
		table.moveToHidden(0, "Tipo");
		java.util.Vector tipos = new java.util.Vector();
		java.util.Vector cantidades = new java.util.Vector();
		for (int i=0; i<table.rowCount(); i++) {
			int t = (Integer)table.getValue(i, "tipo");
			table.setCell(i, 0, DocumentType.getNombre(t));
			// Month and year sit at columns 4 and 5 after the shift and are merged into one text
			// at column 4.
			int mes = table.getInt(i, 4), ano = table.getInt(i, 5);
			String per_con = DateFormatter.MONTH_NAMES[mes]+", "+ano;
			table.setCell(i, 4, per_con);
			// tipos and cantidades are parallel vectors, and a linear search finds a type's slot.
			// For example, types A, A, B give tipos [A, B] and cantidades [2, 1], in order of
			// first appearance.
			int ind = Util.indexOfInteger(t, tipos);
			if (ind != -1) {
				cantidades.set(ind, ((Integer)cantidades.get(ind)).intValue()+1);
			} else {
				tipos.add(Integer.valueOf(t));
				cantidades.add(Integer.valueOf(1));
			}
		}
		// One summary line per distinct type, in that first-appearance order.
		for (int i=0; i<tipos.size(); i++) {
			table.addSummary("Cantidad "+DocumentType.getNombre(((Integer)tipos.get(i)).intValue()), cantidades.get(i));
		}
		table.setSummaryColumn(5);
		table.setHeaders(new String[]{"Doc.","Fecha","Número","Sucursal","Per.Contable"});
		table.setNumericColumns(new int[]{ 2 });

		return table;
	}

}
