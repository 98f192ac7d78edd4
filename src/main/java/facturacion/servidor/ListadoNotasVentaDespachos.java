/*
 * Builds a dispatch view of sales notes: filters extend the query and add info lines, then each
 * loaded note is completed from its related documents. The first related order fills the quotation
 * column, and pending dispatch details become a product list. Each related dispatch guide fills
 * the transport columns, and extra rows are inserted so that a note with several guides gets one
 * row per guide. The ajustesMedPago flag only changes which columns are hidden.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.util.Vector;

import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocRelacionado;
import facturacion.ent.EstadoNotaVenta;
import facturacion.ent.GuiaDespacho;
import facturacion.ent.TipoDocumento;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

public class ListadoNotasVentaDespachos {
/*
a: NotaVenta
b: Cliente
24 col
*/
	public static DataTable listadoNotasVentaDespachos(DbSession ed, int orden, int idVendedor, int idCliente, DateRange periodo, int estado, boolean ajustesMedPago) throws Exception {
		DataTable rs = new DataTable("LISTADO NOTAS DE VENTA, vista DESPACHOS");
		String body = "";
		if (idVendedor != -1) {
			body += "AND a.IdVendedor=" + idVendedor + " ";
			rs.addInfo("Vendedor", EmpleadoDao.queryNombre(ed, idVendedor));
		}
		if (idCliente != -1) {
			body += "AND a.IdCliente=" + idCliente + " ";
			rs.addInfo("Cliente", ClienteServicio.consultarNombre(ed, idCliente));
		}
		if (periodo != null) {
			body += "AND a.FechaEmision>='" + DateFormatter.format(periodo.start) + "' ";
			body += "AND a.FechaEmision<='" + DateFormatter.format(periodo.end) + "' ";
			rs.addInfo("Período", "" + periodo);
		}
		if (estado != -1) {
			body += "AND a.estado=" + estado + " ";
			rs.addInfo("Estado", EstadoNotaVenta.getEstadoNombre(estado));
		}

		// The empty literals reserve the quotation, transport, receiver and pending columns that
		// are filled for each note below.
		String sql = "SELECT a.idDoc, b.nombre AS B_NOMBRE, '' AS N_COT, a.numero AS A_NUMERO, a.nSiniestro AS A_NSINIESTRO, "
		 + "a.ordenCompra, a.fechaLlegadaOC, a.patente, a.lugarEntrega, '', '', '', '', a.monto, '' AS N_GUIA, "
		 + "'' AS N_BOLETO, '' AS N_BULTOS, '' AS VIA_DESP, '' AS F_DESP, '' AS COSTO_DESP, '' AS NOM_REC, '' AS RUT_RECEP, c.nombre AS C_NOMBRE, "
		 + "'' AS PENDIEN "
		 + "FROM NotaVenta a, Cliente b, Empleado c  WHERE a.idCliente=b.id AND a.idVendedor=c.id " + body;
		// Any orden other than 0, 1 or 2 adds no ORDER BY.
		if (orden == 0) {
			sql += "ORDER BY A_NUMERO ";
		} else if (orden == 1) {
			sql += "ORDER BY B_NOMBRE, A_NUMERO ";
		} else if (orden == 2) {
			sql += "ORDER BY C_NOMBRE, A_NUMERO ";
		}

		rs.load(ed, sql);
		rs.groupBy(3, "nDocNV");
		rs.keyBy(0, "idDocNV");

		for (int i=0;i<rs.rowCount();i++) {
			// idDocNV identifies the note for the related-document lookup. The note number read at
			// index 2 drives the pending-details lookup.
			int idDoc = rs.getIntByName(i, "idDocNV");
			int nNV = rs.getInt(i, 2);
			Vector docs = DteImporter.getRelatedDocs(ed, idDoc);
			Vector orden2 = DocRelacionado.filterByType(docs, TipoDocumento.TIPO_ORDEN);
			Vector guias = DocRelacionado.getGuias(docs);
			// Only the first related order is used. With none, the quotation column keeps its
			// empty placeholder.
			if (orden2.size() > 0) {
				DocRelacionado docOrden = (DocRelacionado) orden2.elementAt(0);
				rs.setValue(i, 1, Long.valueOf(docOrden.numero));
			}
			Vector detalles = SalesNoteService.pendingDetails(ed, nNV, TipoDocumento.TIPO_DESPACHO);
			String s = "";
			// Pending products are joined with ", ", and the quantity is added in parentheses
			// unless it equals 1, so two items give "A(2), B". compareTo is used so that 1.00 also
			// counts as 1.
			for (int k=0;k<detalles.size();k++) {
				DetalleDocumento df = (DetalleDocumento) detalles.elementAt(k);
				String n = ProductoDao.queryDescripcion(ed, df.idProducto);
				s += n;
				if (df.cantidad.compareTo(BigDecimal.ONE) != 0) s += "(" + Util.formatCantidad(df.cantidad) + ")";
				if (k < detalles.size() - 1) s += ", ";
			}
			// The list is written only on the note's first row, and only when something is
			// pending.
			if (s.length() != 0) {
				rs.setValue(i, 22, (Object) s);
			}
			// una fila por cada guía de la nota de venta
			for (int k=1;k<guias.size();k++) {
				rs.insertRow(i+k);
				rs.getColumn("idDocNV").add(i+k, Integer.valueOf(idDoc));
				rs.getColumn("nDocNV").add(i+k, Integer.valueOf(nNV));
			}
			for (int k=0;k<guias.size();k++) {
				DocRelacionado g = (DocRelacionado) guias.elementAt(k);
				GuiaDespacho guia = GuiaDespachoDao2.leerGuia(ed, g.numero, g.tipo);
				rs.setValue(i+k, 13, Long.valueOf(guia.numero));
				// Zero boleto, bultos and carrier values are skipped so those cells keep their
				// placeholders. Guide number, date, cost and receiver are always written.
				if (guia.transporte.nBoleto != 0) rs.setValue(i+k, 14, Integer.valueOf(guia.transporte.nBoleto));
				if (guia.transporte.nBultos != 0) rs.setValue(i+k, 15, Integer.valueOf(guia.transporte.nBultos));
				if (guia.transporte.idEmpresaTransporte != 0) rs.setValue(i+k, 16,
					(Object) TransportCompanyRepository.queryTransportCompanyShortName(ed, guia.transporte.idEmpresaTransporte));
				rs.setValue(i+k, 17, guia.transporte.fechaEnTransporte);
				rs.setValue(i+k, 18, Long.valueOf(guia.transporte.costoDespacho));
				rs.setValue(i+k, 19, (Object) guia.nombreRecibidor);
				rs.setValue(i+k, 20, (Object) guia.rutRecibidor);
			}
			// This skips the rows just inserted: with 3 guides, i advances by 2, and the loop's
			// increment lands on the next note. A note with no guides keeps one row with empty
			// guide cells.
			if (guias.size() > 1) {
				i += guias.size() - 1;
			}
		}
		rs.setDefault(3, "0", "");
		rs.setDefault(18, "0", "");
		rs.setHeaders(new String[] {
			"Cliente", "Cotiz.", "Not.Venta", "N°Siniestro", "Orden",
			"Fecha Llegada O.", "Patente", "Lugar entrega", "Taller", "Liquidador",
			"E-mail Liq.", "Fono Liq.", "Total Orden", "N°Guía", "N°Boleto",
			"N°Bultos", "Vía Desp.", "F.Desp.", "Costo Desp.", "Recepcionó",
			"RUT", "Vendedor", "Pendiente"
		});
		// Totals are kept for Total Orden (12) and Costo Desp. (18).
		rs.setSumColumns(new int[] { 12,18 });
		// When set, six more columns are hidden on top of the five hidden in both cases.
		if (ajustesMedPago) {
			rs.setColumnHidden("Vendedor", true);
			rs.setColumnHidden("RUT", true);
			rs.setColumnHidden("Costo Desp.", true);
			rs.setColumnHidden("Total Orden", true);
			rs.setColumnHidden("Fono Liq.", true);
			rs.setColumnHidden("E-mail Liq.", true);
			rs.setColumnHidden("Liquidador", true);
			rs.setColumnHidden("Taller", true);
			rs.setColumnHidden("Patente", true);
			rs.setColumnHidden("N°Siniestro", true);
			rs.setColumnHidden("Cotiz.", true);
		} else {
			rs.setColumnHidden("Fono Liq.", true);
			rs.setColumnHidden("E-mail Liq.", true);
			rs.setColumnHidden("Liquidador", true);
			rs.setColumnHidden("Taller", true);
			rs.setColumnHidden("N°Siniestro", true);
		}
		return rs;
	}
}
