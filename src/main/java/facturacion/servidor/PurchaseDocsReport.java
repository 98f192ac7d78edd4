/*
 * Lists purchase documents that still have debt, as a view for bulk payment, taken from up to four
 * document tables joined to Proveedor. The boolean flags choose which tables enter the UNION ALL,
 * one shared filter string applies the supplier and date ranges to each of them, and orden picks
 * the sort. After loading, each row gets a readable document type and a text listing its payments,
 * built from one DetallePagoC/PagoC query per row. The tax and surcharge columns are summed into
 * header lines and then dropped before the headers are set.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.Statement;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;

public class PurchaseDocsReport {

	public static DataTable purchaseDocsReport(DbSession sesion, int orden, int idProveedor,
			DateRange periodoEmision, DateRange periodoVencto, DateRange periodoRegistro, boolean anul, boolean NEX,
			boolean NCV, boolean comprado, boolean otro) throws Exception {
		DataTable tabla = new DataTable("LISTADO DE DOCUMENTOS DE COMPRA, VISTA PARA PAGO MASIVO");
		String sqlFiltro = "";
		if (idProveedor != -1) {
			sqlFiltro += "AND a.idProveedor=" + idProveedor + " ";
			tabla.agregarFiltro("Proveedor", ProveedorDao.queryNombre(sesion, idProveedor));
		}
		if (periodoEmision != null) {
			sqlFiltro += "AND a.FechaEmision>='" + DateFormatter.formatFecha(periodoEmision.start) + "' ";
			sqlFiltro += "AND a.FechaEmision<='" + DateFormatter.formatFecha(periodoEmision.end) + "' ";
			tabla.agregarFiltro("Período Emisión", "" + periodoEmision);
		}
		if (periodoVencto != null) {
			sqlFiltro += "AND a.FechaVencimiento>='" + DateFormatter.formatFecha(periodoVencto.start) + "' ";
			sqlFiltro += "AND a.FechaVencimiento<='" + DateFormatter.formatFecha(periodoVencto.end) + "' ";
			tabla.agregarFiltro("Período Vencto.", "" + periodoVencto);
		}
		if (periodoRegistro != null) {
			sqlFiltro += "AND a.FechaRegistro>='" + DateFormatter.formatFecha(periodoRegistro.start) + "' ";
			sqlFiltro += "AND a.FechaRegistro<='" + DateFormatter.formatFecha(periodoRegistro.end) + "' ";
			tabla.agregarFiltro("Período Registro", "" + periodoRegistro);
		}

		// Added unconditionally, so every branch returns only rows with Cancelada 0 and the
		// (1-a.Cancelada) factor is always 1; e.g. Monto 1000 and MontoPagado 300 give a balance
		// of 700.
		sqlFiltro += "AND a.Cancelada=0 ";
		tabla.agregarFiltro("Filtro", "Sólo documentos con deuda");
		String sqlFiltro2 = sqlFiltro;

		String sql = "";
		// Every branch selects eighteen columns in the same order; a non-empty sql means a branch
		// already exists, so UNION ALL goes only between branches.
		if (anul) {
			sql = "SELECT a.Tipo AS A_TIPO, a.IdProveedor AS A_IDPROVEEDOR, a.FechaEmision AS A_FECHAEMISION, a.FechaVencimiento AS A_FECHAVENCIMIENTO, a.numero AS A_NUMERO, a.numeroReal, b.rut AS B_RUT, b.Nombre AS B_NOMBRE, a.Monto AS A_MONTO, (a.Monto-a.MontoPagado)*(1-a.Cancelada), a.Cancelada, a.RecargoNEX, a.DescuentoNEX, a.Exento, a.Neto, a.Iva, a.ImpAdic, a.IdDoc FROM FacturaC a, Proveedor b WHERE a.IdProveedor=b.Id " + sqlFiltro;
		}
		if (NCV) {
			if (sql.length() > 0) {
				sql += "UNION ALL ";
			}
			// The number is turned into text with ''|| to fill the numeroReal position.
			sql += "SELECT a.Tipo AS A_TIPO, a.IdProveedor AS A_IDPROVEEDOR, a.FechaEmision AS A_FECHAEMISION, a.FechaVencimiento AS A_FECHAVENCIMIENTO, a.Numero AS A_NUMERO, ''||a.numero, b.Rut AS B_RUT, b.Nombre AS B_NOMBRE, a.Monto AS A_MONTO, (a.Monto-a.MontoPagado)*(1-a.Cancelada), a.Cancelada, a.RecargoNEX, a.DescuentoNEX, a.Exento, a.Neto, a.Iva, a.ImpAdic, a.IdDoc FROM NotaDC a, Proveedor b WHERE a.IdProveedor=b.Id " + sqlFiltro2;
		}
		if (NEX) {
			if (sql.length() > 0) {
				sql += "UNION ALL ";
			}
			// NotaCC values are negated so these notes reduce every summed column, e.g. a note of
			// 200 contributes -200; with no due date here, NULL fills that position.
			sql += "SELECT a.Tipo AS A_TIPO, a.IdProveedor AS A_IDPROVEEDOR, a.FechaEmision AS A_FECHAEMISION, NULL AS A_FECHAVENCIMIENTO, a.Numero AS A_NUMERO, ''||a.numero, b.Rut AS B_RUT, b.Nombre AS B_NOMBRE, -a.Monto AS A_MONTO, -(a.Monto-a.MontoPagado)*(1-a.Cancelada), a.Cancelada, -a.RecargoNEX, -a.DescuentoNEX, -a.Exento, -a.Neto, -a.Iva, -a.ImpAdic, a.IdDoc FROM NotaCC a, Proveedor b WHERE a.IdProveedor=b.Id " + sqlFiltro2;
		}
		if (comprado) {
			if (sql.length() > 0) {
				sql += "UNION ALL ";
			}
			// Liquido fills both the amount and the Neto positions, Impuesto fills the
			// additional-tax position, and surcharge, discount, exempt and IVA are 0.
			sql += "SELECT a.Tipo AS A_TIPO, a.IdProveedor AS A_IDPROVEEDOR, a.FechaEmision AS A_FECHAEMISION, a.FechaVencimiento AS A_FECHAVENCIMIENTO, a.Numero AS A_NUMERO, ''||a.numero, b.Rut AS B_RUT, b.Nombre AS B_NOMBRE, a.Liquido AS A_MONTO, (a.Liquido-a.MontoPagado)*(1-a.Cancelada), a.Cancelada, 0, 0, 0, a.Liquido, 0, a.Impuesto, a.IdDoc FROM BoletaHC a, Proveedor b WHERE a.IdProveedor=b.Id " + sqlFiltro2;
		}
		if (orden == 0) {
			sql += "ORDER BY A_FECHAEMISION, B_NOMBRE, A_IDPROVEEDOR, A_TIPO, A_NUMERO ";
		} else if (orden == 1) {
			sql += "ORDER BY B_NOMBRE, A_IDPROVEEDOR, A_TIPO, A_NUMERO ";
		} else if (orden == 2) {
			sql += "ORDER BY B_NOMBRE, A_IDPROVEEDOR, A_FECHAEMISION, A_TIPO, A_NUMERO ";
		} else if (orden == 3) {
			sql += "ORDER BY B_NOMBRE, A_IDPROVEEDOR, A_FECHAVENCIMIENTO, A_TIPO, A_NUMERO ";
		} else if (orden == 4) {
			sql += "ORDER BY A_FECHAVENCIMIENTO, B_NOMBRE, A_IDPROVEEDOR, A_TIPO, A_NUMERO ";
		} else if (orden == 5) {
			sql += "ORDER BY A_TIPO, A_NUMERO, B_NOMBRE, A_IDPROVEEDOR ";
		} else {
			sql += "ORDER BY A_MONTO, A_FECHAEMISION, A_TIPO, A_NUMERO ";
		}
		tabla.cargarSql(sesion, sql);
		// With numero and IdProveedor registered as keys, later indexes are consistent with those
		// two columns not being counted: IdDoc, selected at 17, is read at 15, Monto at 6, balance
		// at 7 and Cancelada at 8.
		tabla.agregarClave(4, "numero");
		tabla.agregarClave(1, "IdProveedor");
		tabla.agregarColumnaCodigo(0, "Tipo");

		// One Statement serves every per-row query; each executeQuery replaces the previous
		// ResultSet, and the statement is closed after the loop.
		Statement st = DbHelper.crearStatement(sesion);

		for (int i = 0; i < tabla.rowCount(); i++) {
			String documentoPagos = "";
			// Column 0 still holds the integer type code here; the next lines replace it with its
			// description.
			int idTipoDTE = (Integer) tabla.getValor(i, 0);// (columna código)
			int idDoc = (Integer) tabla.getValor(i, 15);
			tabla.setValor(i, 0, (Object) DocumentType.descripcion(idTipoDTE));
			ResultSet rsPagos = st.executeQuery("SELECT a.*, b.Tipo, b.Fecha FROM DetallePagoC a, PagoC b WHERE " +
					"a.IdDoc=" + idDoc + " AND a.IdPago=b.Id");
			int cant = 0;
			while (rsPagos.next()) {
				cant++;
				int idPago = rsPagos.getInt("IdPago");
				long montoPago = rsPagos.getLong("Monto");
				String tipoPago = rsPagos.getString("Tipo");
				// Each payment is rendered as type, id, amount and date, with a leading space from
				// the second one on; e.g. payments 12 and 15 of type T give "T12($5000,d1)
				// T15($300,d2)".
				String msj = tipoPago + idPago + "($" + montoPago + "," + DateValue.leerFecha(rsPagos, "Fecha") + ")";
				if (cant >= 2) {
					msj = " " + msj;
				}
				documentoPagos += msj;
			}
			// The payment text overwrites column 8, which held Cancelada.
			tabla.setValor(i, 8, (Object) documentoPagos);
		}
		st.close();

		// Calcular totales
		long totalMonto = tabla.sumaColumna(6);
		// The sums must be taken before columns 9 to 14 are removed below.
		long totalImpago = tabla.sumaColumna(7);
		long recargos = tabla.sumaColumna(9);
		long desc = tabla.sumaColumna(10);
		long exento = tabla.sumaColumna(11);
		long neto = tabla.sumaColumna(12);
		long iva = tabla.sumaColumna(13);
		long impAdic = tabla.sumaColumna(14);

		// Mostrar totales
		tabla.agregarFiltro("Recargos globales (s/IVA)", recargos);
		tabla.agregarFiltro("Descuentos globales (s/IVA)", desc);
		tabla.agregarFiltro("Exento", exento);
		tabla.agregarFiltro("Neto", neto);
		tabla.agregarFiltro("IVA", iva);
		tabla.agregarFiltro("Impuestos adic.", impAdic);
		tabla.agregarFiltro("Monto Total", totalMonto);
		tabla.agregarFiltro("Monto Impago", totalImpago);

		// Eliminar columnas extras
		for (int col = 15; col >= 9; col--) {
			// Removing from 15 down to 9 keeps the index of each column still to be removed
			// unchanged, leaving the nine columns named in the headers.
			tabla.eliminarColumna(col);
		}

		tabla.setEncabezados(new String[] { "Doc", "Fecha", "Vencto", "Número", "RUT", "Proveedor", "Monto",
				"Saldo", "Pagos" });
		// Sums are shown under Número, Monto and Saldo, and the Proveedor column links through the
		// idProveedor key.
		tabla.setColumnasSuma(new int[] { 3, 6, 7 });
		tabla.agregarEnlace(5, "Proveedor.nombre", "idProveedor");
		return tabla;
	}
}
