/*
 * Builds the sales invoice listing. Each argument that is set appends an AND clause and a report
 * parameter, and a FacturaV-Cliente query runs; annulled invoices may be added through a UNION ALL
 * that uses placeholder values. Each loaded row gets its short document type name. Annulled rows
 * are blanked, and with detcc each document's cost centers are looked up and spread over one row
 * per center. Tax totals are then computed, helper columns are removed, and links to the customer
 * name and RUT are set.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

/**
 * Report builder for the sales invoice listing with optional cost center detail.
 */
public class SalesInvoiceDetailReport {

	/**
	 * Reporte de facturas de venta (detalle)
	 * 
	 * @param detcc si se detallan los centros de costo de cada documento
	 */
	public static DataTable buildSalesInvoiceDetailReport(DbSession session, int orden, int idCliente, reutil.DateRange rangoEmision,
			int idVendedor, int idSucursal, int idCentroCosto, int idTipoCliente, int idSector, int idRuta, boolean detcc) throws Exception {
		DataTable reporte = new DataTable("LISTADO DE FACTURAS DE VENTA");
		String filtro = "";
		if (idSucursal != -1) {
			filtro += "AND a.idSucursal=" + idSucursal + " ";
			reporte.addParameter("Sucursal", SucursalDao.loadNombreSucursal(session, idSucursal));
		}
		if (idCliente != -1) {
			filtro += "AND a.IdCliente=" + idCliente + " ";
			reporte.addParameter("Cliente", ClienteServicio.consultarNombre(session,idCliente));
		}
		if (idVendedor != -1) {
			filtro += "AND a.IdVendedor=" + idVendedor + " ";
			reporte.addParameter("Vendedor", EmpleadoDao.queryNombre(session,idVendedor));
		}
		if (rangoEmision != null) {
			filtro = filtro + "AND a.FechaEmision>='" + reutil.DateFormatter.toSql(rangoEmision.start) + "' ";
			filtro = filtro + "AND a.FechaEmision<='" + reutil.DateFormatter.toSql(rangoEmision.end) + "' ";
			reporte.addParameter("Período", rangoEmision + "");
		}
		if (idCentroCosto != -1) {
			filtro += "AND a.idCentroCosto=" + idCentroCosto + " ";
			reporte.addParameter("Centro de Costo", CostCenterService.queryNameById(session, idCentroCosto));
		}

		// Snapshot taken before the Cliente (b.*) filters, because the annulled-invoice branch
		// below reads FacturaV alone and cannot reference b; the branch, customer, seller, period
		// and cost center filters still apply to it.
		String filtroSinCliente = filtro;

		if (idTipoCliente != -1) {
			filtro += "AND b.idTipo=" + idTipoCliente + " ";
			reporte.addParameter("Tipo Cliente", CustomerTypeService.queryName(session, idTipoCliente));
		}
		if (idSector != -1) {
			filtro += "AND b.idComuna IN (SELECT id FROM Comuna WHERE idSectorDespacho=" + idSector + ") ";
			reporte.addParameter("Sector Despacho", SectorDespachoService.querySectorNombre(session, idSector));
		}
		if (idRuta != -1) {
			filtro += "AND b.idRuta=" + idRuta + " ";
			reporte.addParameter("Ruta Despacho", RutaDespachoService.queryRutaNombre(session, idRuta));
		}
		// With permission 3577, both excluded document types are removed from the main query and
		// from the annulled branch alike.
		if(Permisos.tiene(session,3577)) {
			filtro += "AND (a.tipo<>" + facturacion.ent.DocumentType.TIPO_EXCLUIDO_A + " AND a.tipo<>" + facturacion.ent.DocumentType.TIPO_EXCLUIDO_B + ") ";
			filtroSinCliente += "AND (a.tipo<>" + facturacion.ent.DocumentType.TIPO_EXCLUIDO_A + " AND a.tipo<>" + facturacion.ent.DocumentType.TIPO_EXCLUIDO_B + ") ";
		}

		/* ojo con el orden de los campos */
		String sql = "SELECT a.idCliente, a.Tipo AS A_TIPO, '', a.FechaEmision, " +
				"a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.Rut, a.RecargoNEX, " +
				"a.DescuentoNEX, a.Exento, a.neto, a.iva, a.impAdic, a.monto, 0, '', '' " +
				"FROM FacturaV a, Cliente b " +
				"WHERE a.IdCliente=b.Id " + filtro;
		// Annulled invoices are added only when neither route nor customer type is filtered. Their
		// fifteenth column is 1, which flags the row as NULA, and the column list must line up one
		// for one with the first SELECT for UNION ALL.
		if (idRuta == -1 && idTipoCliente == -1) {
			sql += "UNION ALL SELECT a.idCliente, a.Tipo AS A_TIPO, '', a.FechaEmision, " +
					"a.Numero AS A_NUMERO, '**  N U L A  **' AS B_NOMBRE, '', 0, " +
					"0, 0, 0, 0, " +
					"0, 0, 1, '', '' " +
					"FROM FacturaV a " +
					"WHERE a.Anulada=1 " + filtroSinCliente;
		}
		// Only orden 0 and 1 add ordering here; any other value leaves the order to the database.
		if (orden == 0) {
			sql += "ORDER BY A_TIPO, A_NUMERO ";

		} else if (orden == 1) {
			sql += "ORDER BY B_NOMBRE, A_TIPO, A_NUMERO ";
		}
		reporte.loadQuery(session,sql);
		// Column 1 is detached before column 0 so that index 0 still points to idCliente.
		// Afterwards every index shifts down by two, e.g. Numero moves from 4 to 2 and the NULA
		// flag from 14 to 12.
		reporte.detachColumn(1, "tipo");
		reporte.detachColumn(0, "idCliente");

		for (int i = 0; i < reporte.rowCount(); i++) {
			int tipo = reporte.getNamedInt(i, "tipo");
			reporte.setValue(i, 0, facturacion.ent.DocumentType.nombreCorto(tipo));
			// On NULA rows, columns 4 to 11 (RUT through Monto) are blanked, so the annulled
			// document shows no amounts.
			if ((Integer) reporte.getValue(i, 12) == 1) {
				for (int j = 4; j <= 11; j++) {
					reporte.setValue(i, j, "");
				}
				
			} else {
				if (detcc) {
					long nDoc = reporte.getLong(i, 2);
					DataTable centrosCosto = null;
					// With a fixed cost center filter, the single filtered center is shown.
					// Otherwise the distinct centers are read from the sale document table for
					// this type, matched by numero and tipo.
					if (idCentroCosto != -1) {
						centrosCosto = DbHelper.queryTable(session,"SELECT DISTINCT b.codigo, b.nombre " +
								"FROM CentroCosto b " +
								"WHERE b.id=" + idCentroCosto);
					} else {
						String tablaDoc = DteImporter.getSaleDocName(tipo);
						centrosCosto = DbHelper.queryTable(session,"SELECT DISTINCT b.codigo, b.nombre " +
								"FROM " + tablaDoc + " a, CentroCosto b " +
								"WHERE a.idCentroCosto=b.id AND a.numero=" + nDoc + " AND a.tipo=" + tipo);
					}
					// The first center goes on the document's own row, and each further one gets a
					// row inserted at i+j. Example: three centers fill rows i, i+1 and i+2, then i
					// is advanced by 2, so the loop's i++ lands on the next document instead of
					// the inserted rows.
					for (int j = 0; j < centrosCosto.rowCount(); j++) {
						if (j > 0) {
							reporte.insertRow(i + j, true);
						}
						String code = "" + centrosCosto.getValue(j, 0);
						String nombre = "" + centrosCosto.getValue(j, 1);
						reporte.setValue(i + j, 13, code);
						reporte.setValue(i + j, 14, nombre);
					}
					if (centrosCosto.rowCount() > 1) {
						i += centrosCosto.rowCount() - 1;
					}
				}
			}
		}

		// Totals are taken while the recargo and descuento columns still exist, so they are
		// reported even though those columns are removed below.
		long recargoNeto = reporte.sumColumn(5);
		long descNeto = reporte.sumColumn(6);
		long exento = reporte.sumColumn(7);
		long neto = reporte.sumColumn(8);
		long iva = reporte.sumColumn(9);
		long impuestosAdicionales = reporte.sumColumn(10);
		long monto = reporte.sumColumn(11);
		reporte.addTotal("Recargos globales (s/IVA)", recargoNeto);
		reporte.addTotal("Descuentos globales (s/IVA)", descNeto);
		reporte.addTotal("Exento", exento);
		reporte.addTotal("Neto", neto);
		reporte.addTotal("IVA", iva);
		reporte.addTotal("Impuestos adic.",impuestosAdicionales);
		reporte.addTotal("Monto Total", monto);
		// Columns are removed highest index first so the lower indices stay valid. What remains is
		// Doc, Fecha, Número, Cliente, RUT, five money columns and the two cost center columns,
		// matching the twelve headers.
		reporte.removeColumn(12);//Se oculta NULA (entre otros)
		reporte.removeColumn(6);
		reporte.removeColumn(5);

		// Ajustar tabla resultado
		reporte.setHeaders(new String[]{"Doc.", "Fecha", "Factura", "Cliente", "RUT", "Exento", "Neto", "IVA", "+ Imp.", "Monto","Código CC","Nombre CC"});
		reporte.setMoneyColumns(new int[]{5, 6, 7, 8, 9});
		reporte.linkColumn(3, "Cliente.nombre", "idCliente");
		reporte.linkColumnWithOption(4, "Cliente.rut", "idCliente", true);
		// Without detcc, the cost center columns 10 and 11 stay empty, so both are hidden.
		if (!detcc) {
			reporte.setColumnHidden(11, true);//Se oculta Nombre CC si no se detallan centros de costo
		}
		if (!detcc) {
			reporte.setColumnHidden(10, true);//Se oculta Código CC si no se detallan centros de costo
		}
		return reporte;
	}
}
