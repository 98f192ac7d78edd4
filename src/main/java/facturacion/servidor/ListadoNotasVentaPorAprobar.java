/*
 * Lists sales notes still awaiting approval (estadoAprob 0), with optional vendor, client and
 * period filters. The loaded rows are reshaped in place. Two columns are dropped and registration
 * date and time are merged. Currency and status codes become names, and visible related documents
 * fill the quotation column. A count, two sum rows and the final ten headers are added last, so
 * the removals must happen in the order shown.
 */
package facturacion.servidor;

import java.util.Vector;

import facturacion.ent.DocRelacionado;
import facturacion.ent.EstadoNotaVenta;
import facturacion.ent.TipoDocumento;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbSession;
import reutil.SqlTime;
import reutil.Util;

public class ListadoNotasVentaPorAprobar {

	public static DataTable listadoNotasVentaPorAprobar(DbSession ed, int orden, int idVendedor, int idCliente, DateRange periodo, boolean incluirOficinaComoVendedor) throws Exception {
		DataTable rs = new DataTable("LISTADO DE NOTAS DE VENTA POR APROBAR");
		String body = "";

		if (idVendedor != -1) {
			body += "AND a.IdVendedor=" + idVendedor + " ";
			rs.addInfo("Vendedor", EmpleadoDao.queryNombre(ed, idVendedor));
		}
		if (idCliente != -1) {
			body += "AND a.IdCliente=" + idCliente + " ";
			rs.addInfo("Cliente", ClienteServicio.consultarNombre(ed, idCliente));
		}
		// Without a period, only notes issued from three days before today onward are listed, with
		// no upper bound.
		if (periodo == null) {
			DateValue fechaIni = DateFormatter.shiftDays(new DateValue(), -3);
			body += "AND a.FechaEmision>='" + DateFormatter.format(fechaIni) + "' ";
			rs.addInfo("Período", "desde " + fechaIni);
		}
		if (periodo != null) {
			body += "AND a.FechaEmision>='" + DateFormatter.format(periodo.start) + "' ";
			body += "AND a.FechaEmision<='" + DateFormatter.format(periodo.end) + "' ";
			rs.addInfo("Período", "" + periodo);
		}

		// Unless the office is included, notes whose vendor id is 1 are left out.
		if (!incluirOficinaComoVendedor) {
			body += "AND a.IdVendedor<>1 ";
			rs.addInfo("Filtro", "Sin incluir oficina como vendedor");
		}

		String sql = "SELECT c.Rut AS C_RUT, a.FechaEmision, a.Numero AS A_NUMERO, a.fechaRegistro, a.horaRegistro, b.rut AS B_RUT, b.Nombre AS B_NOMBRE, "
		 + "a.tipoMoneda, a.Monto, c.Nombre AS C_NOMBRE, a.Exento+a.Neto, a.Estado, a.ordenCompra, '', a.idDoc "
		 + "FROM NotaVenta a, Cliente b, Empleado c "
		 + "WHERE a.IdCliente=b.Id AND a.IdVendedor=c.id AND a.estadoAprob=0 " + body;

		// Values outside 0 to 3 add no ORDER BY.
		if (orden == 0) {
			sql += "ORDER BY a.fechaRegistro, a.horaRegistro, A_NUMERO ";
		}
		if (orden == 1) {
			sql += "ORDER BY A_NUMERO ";
		} else if (orden == 2) {
			sql += "ORDER BY C_NOMBRE, C_RUT, A_NUMERO ";
		} else if (orden == 3) {
			sql += "ORDER BY B_NOMBRE, B_RUT, A_NUMERO ";
		}
		rs.load(ed, sql);
		// Removed columns drop out of positional indexing, so column 5 (B_RUT) is removed before
		// column 0. In the other order, index 5 would hit B_NOMBRE.
		rs.removeColumn(5);
		rs.removeColumn(0);
		// After both removals, 2 and 3 are fechaRegistro and horaRegistro. They are merged into
		// column 2, then the time column is removed.
		for (int i=0;i<rs.rowCount();i++) {
			DateValue fecha = rs.getDate(i, 2);
			SqlTime t = rs.getTime(i, 3);
			rs.setValue(i, 2, (Object) (fecha + " " + t));
		}
		rs.removeColumn(3);
		// After the three removals, index 4 is the currency code, 5 the amount, 7 neto+exento, 8
		// the status code, 10 the empty placeholder and 11 idDoc.
		for (int i=0;i<rs.rowCount();i++) {
			rs.setValue(i, 4, (Object) Util.nombreMoneda(((Integer) rs.getObject(i, 4)).intValue()));
			rs.setValue(i, 8, (Object) EstadoNotaVenta.getEstadoNombre(((Integer) rs.getObject(i, 8)).intValue()));
			Vector r = DteImporter.getRelatedDocs(ed, rs.getInt(i, 11));
                        String s = "";
                        // Visible related documents are joined as the type name directly followed
                        // by the number, separated by commas with no space. Types that are not
                        // visible are skipped.
                        for (int j=0;j < r.size();j++) {
                                DocRelacionado x = (DocRelacionado) r.elementAt(j);
                                if (!TipoDocumento.isVisible(x.tipo)) continue;
                                if (s.length() == 0) {
                                    s += TipoDocumento.getNombre(x.tipo) + x.numero;
                                } else {
                                    s += "," + TipoDocumento.getNombre(x.tipo) + x.numero;
                                }
                        }
			rs.setValue(i, 10, (Object) s);
		}
		// idDoc is hidden rather than removed, so it sits after the ten headers set below.
		rs.hideColumn(11);
		rs.addInfo("Cantidad de notas de venta", rs.rowCount());
		// Sums of Neto+Exento (7) and Monto (5) are taken before column 7 is removed.
		rs.addSumRow("Total Neto+Exento", 4, 7);
		rs.addSumRow("Total Montos", 4, 5);
		rs.removeColumn(7);
		rs.setHeaders(new String[] { "Fecha", "Número", "Fecha-Hora reg.", "Cliente", " ",
		 "Monto", "Vendedor", "Estado", "O.Compra", "Cotización" });
		// Sums are shown for Número (1) and Monto (5).
		rs.setSumColumns(new int[] { 1, 5 });
		rs.setColumnHidden("Estado", true);
		return rs;
	}

}
