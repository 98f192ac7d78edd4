/*
 * Builds the client listing report by appending one SQL condition and one matching header for each
 * active filter. It then loads the rows and turns the numeric flag columns into short display
 * text. Each filter is optional: -1 for the ids, null for the period or search text, and false for
 * the booleans leave it out. The ordering clause has to be appended last, after every condition.
 * The flag conversion runs after the load because it rewrites the loaded cells in place.
 */
package facturacion.servidor;

import reutil.Util;

public class ClientListReport {

	public static reutil.DataTable listClients(reutil.DbSession session, int orden, String textoBusqueda, reutil.DateRange periodoVenta, int vendedorId, int tipoClienteId, int filtroInactivo, int filtroBloqueado, boolean soloPortal, boolean soloSoftMercado, boolean soloElectronico) throws Exception {
		String busqueda = Util.trim(textoBusqueda);
		// A search text that is empty after trimming counts as no search, so no name/RUT condition
		// or header is added.
		if (busqueda!=null && busqueda.length()==0) busqueda = null;
		reutil.DataTable report = new reutil.DataTable("LISTADO DE CLIENTES");
		// Client id 1 is always left out. The joins with client type and commune give every row
		// both names.
		String consulta = "SELECT a.Id, c.Nombre, a.Rut, a.NombreCorto, a.Nombre, a.direccion, b.Nombre, a.Fono1, a.EmailContacto, a.inactivo, a.bloqueado, a.esFacturElec, a.emailIntercambioXML, a.incluirPDF, a.emailEnvioPDF FROM TipoCliente c, Cliente a, Comuna b WHERE c.Id=a.IdTipo AND a.IdComuna=b.Id AND a.id<>1 ";
		// A client matches when it has at least one invoice or one boleta issued within the
		// period, with both ends inclusive.
		if (periodoVenta!=null) {
			consulta+="AND (a.Id IN (SELECT IdCliente FROM FacturaV WHERE FechaEmision>='"+reutil.DateFormatter.toSqlDate(periodoVenta.start)+"' ";
			consulta+="AND FechaEmision<='"+reutil.DateFormatter.toSqlDate(periodoVenta.end)+"' ";
			consulta+="AND IdCliente IS NOT NULL) ";
			consulta+="OR a.id IN ";
			consulta+="(SELECT IdCliente FROM BoletaV WHERE ";
			consulta+="FechaEmision>='"+reutil.DateFormatter.toSqlDate(periodoVenta.start)+"' ";
			consulta+="AND FechaEmision<='"+reutil.DateFormatter.toSqlDate(periodoVenta.end)+"' ";
			consulta+="AND IdCliente IS NOT NULL)) ";
			report.addHeader("Período con Venta", ""+periodoVenta);
		}
		if (vendedorId!=-1) {
			consulta+="AND a.IdVendedor="+vendedorId+" ";
			report.addHeader("Vendedor", facturacion.servidor.EmpleadoDao.queryNombre(session, vendedorId));
		}
		if (tipoClienteId!=-1) {
			consulta+="AND a.IdTipo="+tipoClienteId+" ";
			report.addHeader("Tipo", facturacion.servidor.CustomerTypeService.queryName(session, tipoClienteId));
		}
		// The three invoicer flags are joined with AND, so asking for portal and soft.mercado
		// together returns no rows.
		if (soloPortal) {
			consulta+="AND a.esFacturElec=2 ";
			report.addHeader("Tipo Facturador", "electrónico portal SII");
		}
		if (soloSoftMercado) {
			consulta+="AND a.esFacturElec=1 ";
			report.addHeader("Tipo Facturador", "electrónico soft.mercado");
		}
		if (soloElectronico) {
			consulta+="AND a.esFacturElec>0 ";
			report.addHeader("Tipo Facturador", "electrónico");
		}
		if (filtroInactivo==facturacion.ent.DocumentType.NO_INACTIVOS) {
			consulta+="AND a.inactivo=0 ";
			report.addHeader("Filtro", "No se incluyen inactivos");
		} else if (filtroInactivo==facturacion.ent.DocumentType.SOLO_INACTIVOS) {
			consulta+="AND a.inactivo=1 ";
			report.addHeader("Filtro", "Sólo inactivos");
		}
		// Any value other than 1 or 0 applies no blocked filter and adds no header.
		if (filtroBloqueado==1) {
			consulta+="AND a.bloqueado=1 ";
			report.addHeader("Filtro", "Clientes bloqueados");
		}
		if (filtroBloqueado==0) {
			consulta+="AND a.bloqueado=0 ";
			report.addHeader("Filtro", "Clientes no bloqueados");
		}
		if (busqueda!=null) {
			consulta+= DteImporter.buildRutNameFilter(Util.normalizeSearch(busqueda),"a");
			report.addHeader("Filtro nombre/RUT", busqueda);
		}
		// Codes 0 to 3 sort by name, RUT, short name or type. Any other code sorts by commune, and
		// name is always the tie-breaker.
		if (orden==0) consulta+="ORDER BY a.Nombre";
		else if (orden==1) consulta+="ORDER BY a.Rut, a.Nombre";
		else if (orden==2) consulta+="ORDER BY a.NombreCorto, a.Nombre";
		else if (orden==3) consulta+="ORDER BY c.Nombre, a.Nombre";
		else consulta+="ORDER BY b.Nombre, a.Nombre";
		report.load(session, consulta);
		report.setColumnKey(0, "idCliente");
		// replace the numeric flag columns by their display text
		for (int fila=0; fila<report.getRowCount(); fila++) {
			if (report.getInt(fila, 8)==1)
				report.setValue(fila, 8, (Object) "I");
			else
				report.setValue(fila, 8, (Object) "A");
			if (report.getInt(fila, 9)==1)
				report.setValue(fila, 9, (Object) "B");
			else
				report.setValue(fila, 9, (Object) "");
			// The numeric invoicer type is read before its cell is overwritten with text, so the
			// check further down still sees 1 or 2.
			int tipoFacturador = report.getInt(fila, 10);
			if (tipoFacturador==1)
				report.setValue(fila, 10, (Object) "Merc");
			else if (tipoFacturador==2)
				report.setValue(fila, 10, (Object) "SII");
			else
				report.setValue(fila, 10, (Object) "");
			// Portal invoicers get "-" in the xml-with-pdf column, while everyone else gets "sí"
			// or "no" from the stored flag.
			if (tipoFacturador==2)
				report.setValue(fila, 12, (Object) "-");
			else
				if (report.getInt(fila, 12)==1)
					report.setValue(fila, 12, (Object) "sí");
				else report.setValue(fila, 12, (Object) "no");
		}
		report.addHeader("Total de Clientes", report.getRowCount());
		report.setColumnTitles(new String[] { "Tipo", "RUT", "Nombre corto", "Nombre", "Dirección", "Comuna", "Fono", "Email", "A/I", "B", "F.E.?", "E-mail envío XML", "xml c/pdf", "E-mail envío PDF" });
		return report;
	}

}
