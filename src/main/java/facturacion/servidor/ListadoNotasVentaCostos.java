/*
 * Builds a sales-note report with cost, net sale and margin for each note. Each active filter adds
 * an SQL clause and a matching info line. One base query loads the notes. For each note, a second
 * query over the three matching detail tables fills the cost, sale and margin columns. Totals and
 * a margin percentage come last, and the sequence setting read at the start decides whether the
 * percentage divides by cost or by sale.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import facturacion.ent.TipoDocumento;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbHelper;
import reutil.DbSession;

public class ListadoNotasVentaCostos {
	// a: NotaVenta
	// b: Cliente
	
	public static DataTable listadoNotasVentaConCostos(DbSession ed, int orden, int idSucursal, int idCliente, DateRange periodo, int idProducto, int idVendedor, int estado, int idGrupoNoDeseado) throws Exception {
		DataTable rs = new DataTable("LISTADO DE NOTAS DE VENTA, con Costos");
		// This is read once up front. "M" makes cost the base of every margin percentage below,
		// and any other value makes sale the base.
		String tipoParteMargenInferior = CodigoSecuencia.loadTipoMargenInf(ed);
		// Each active filter appends a clause starting with AND, so any combination can follow the
		// fixed join condition. A value of -1 turns a filter off.
		String body = "";
		if (idSucursal != -1) {
			body += "AND a.IdSucursal=" + idSucursal + " ";
			rs.addInfo("Sucursal", SucursalDao.loadNombreSucursal(ed, idSucursal));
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

		if (idGrupoNoDeseado != -1) {
			body += "AND a.idCliente NOT IN (SELECT idCliente FROM ElemGrupoClientes WHERE idGrupo=" + idGrupoNoDeseado + ") ";
			rs.addInfo("Grupo de Clientes excluidos", GrupoClientesStore.getNombre(ed, idGrupoNoDeseado));
		}

		if (idVendedor != -1) {
			body += "AND a.IdVendedor=" + idVendedor + " ";
			rs.addInfo("Vendedor", EmpleadoDao.queryNombre(ed, idVendedor));
		}

		if (idProducto != -1) {
			// Number and type are packed into one key: number 1234 and type 5 give 123405. Keys
			// stay distinct only while the type is between 0 and 99.
			body += "AND (a.numero*100)+a.tipo IN (SELECT (a.nDoc*100)+a.tipoDoc FROM DetalleNV a WHERE a.idProducto=" + idProducto + ") ";
			rs.addInfo("con Producto", ProductoDao.queryDescripcion(ed, idProducto));
		}

		String sql = "SELECT a.idCliente, "
		 + "a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO, "
		 + "b.Nombre AS B_NOMBRE, b.Rut, 0, 0, 0, 0 "
		 + "FROM NotaVenta a, Cliente b "
		 + "WHERE a.IdCliente=b.Id " + body;

		// Any orden other than 0, 1 or 2 adds no ORDER BY, so the rows keep the database's order.
		if (orden == 0) {
			sql += "ORDER BY A_FECHAEMISION, A_TIPO, A_NUMERO ";
		} else if (orden == 1) {
			sql += "ORDER BY A_TIPO, A_NUMERO ";
		} else if (orden == 2) {
			sql += "ORDER BY B_NOMBRE, A_TIPO, A_NUMERO ";
		}
                
		rs.load(ed, sql);
		rs.groupBy(1, "Tipo");
		rs.keyBy(0, "idCliente");
                
		// Indices in this loop follow the header layout: 0 document, 2 number, 5 cost, 6 sale, 7
		// margin.
		for (int i=0;i<rs.rowCount();i++) {
			long numero = rs.getLong(i, 2);
			int tipo = ((Integer) rs.getValue(i, "Tipo")).intValue();
			// The numeric type has already been read, so its cell can be overwritten with the
			// display name.
			rs.setValue(i, 0, (Object) TipoDocumento.getNombre(tipo));
			// Costo de productos:
			DataTable dt = DbHelper.query(ed,
			 "SELECT a.nItem, a.cantidad, a.precioTotalNEXAjustado, " // 0..2
			 + "b.tipoDocF, b.nDocF, b.cantidad, c.costoNEX " // 3..6
			 + "FROM DetalleNV a, CuadreNVV b, DetalleFV c "
			 + "WHERE a.nDoc=" + numero + " AND a.tipoDoc=" + tipo + " "
			 + "AND b.nDoc=" + numero + " AND b.tipoDoc=" + tipo + " AND b.nItem=a.nItem "
			 + "AND b.nDocF=c.nDoc AND b.tipoDocF=c.tipoDoc AND b.nItemF=c.nItem "
			 + "UNION ALL "
			 + "SELECT a.nItem, a.cantidad, a.precioTotalNEXAjustado, "
			 + "b.tipoDocB, b.nDocB, b.cantidad, c.costoNEX "
			 + "FROM DetalleNV a, CuadreNVV b, DetalleBV c "
			 + "WHERE a.nDoc=" + numero + " AND a.tipoDoc=" + tipo + " "
			 + "AND b.nDoc=" + numero + " AND b.tipoDoc=" + tipo + " AND b.nItem=a.nItem "
			 + "AND b.nDocB=c.nDoc AND b.tipoDocB=c.tipoDoc AND b.nItemB=c.nItem "
			 + "UNION ALL "
			 + "SELECT a.nItem, a.cantidad, a.precioTotalNEXAjustado, "
			 + "b.tipoDocG, b.nDocG, b.cantidad, c.costoNEX "
			 + "FROM DetalleNV a, CuadreNVV b, DetalleGV c "
			 + "WHERE a.nDoc=" + numero + " AND a.tipoDoc=" + tipo + " "
			 + "AND b.nDoc=" + numero + " AND b.tipoDoc=" + tipo + " AND b.nItem=a.nItem "
			 + "AND b.nDocG=c.nDoc AND b.tipoDocG=c.tipoDoc AND b.nItemG=c.nItem");
			// UNION ALL keeps every match of a sale line against DetalleFV, DetalleBV or
			// DetalleGV, so each match adds its share of the line's sale price and the cost of its
			// matched quantity. A note with no matches ends with zero sale and zero cost.
			BigDecimal venta = BigDecimal.ZERO;
			BigDecimal costo = BigDecimal.ZERO;
			for (int j=0;j<dt.rowCount();j++) {
				BigDecimal precioLinea = dt.getDecimal(j, 2);
				// The sale share is the line price times the matched quantity over the line
				// quantity, rounded half-up to the price's scale. For example, price 1000.00, line
				// quantity 4 and matched 3 give 750.00. The cost is the unit cost times the
				// matched quantity, so 200 × 3 = 600.
				venta = venta.add(precioLinea.multiply(dt.getDecimal(j, 5)).divide(dt.getDecimal(j, 1), precioLinea.scale(), BigDecimal.ROUND_HALF_UP));
				costo = costo.add(dt.getDecimal(j, 6).multiply(dt.getDecimal(j, 5)));
			}
			rs.setValue(i, 6, venta);
			rs.setValue(i, 5, costo);
			// With the numbers above, the margin is 750.00 − 600 = 150.00.
			rs.setValue(i, 7, venta.subtract(costo));
		}
		// Column 8 comes from margin (7) over cost (5) or over sale (6), the same base the total
		// percentage uses below.
		if (tipoParteMargenInferior.equals("M")) {
			rs.setFormula(8, 7, 5, 2);
		} else {
			rs.setFormula(8, 7, 6, 2);
		}
		// Totals are taken as long values from the columns filled in the loop.
		long totalCosto = rs.sumColumn(5);
		long totalVenta = rs.sumColumn(6);
		long margen = rs.sumColumn(7);
		rs.addInfo("Total Costo", totalCosto);
		rs.addInfo("Total Venta", totalVenta);
		rs.addInfo("Margen", margen);
		// If total sale is zero, no percentage line is added at all.
		if (totalVenta != 0) {
			BigDecimal margenPorc = (new BigDecimal(margen)).multiply(new BigDecimal("100"));
			if (tipoParteMargenInferior.equals("M")) {
				if (totalCosto != 0) {
					// Margin 150 with total cost 600 gives 150 × 100 / 600 = 25.00. Zero cost
					// shows n/a instead.
					rs.addResumen("Margen(%)", margenPorc.divide(new BigDecimal(totalCosto), 2, BigDecimal.ROUND_HALF_UP));
				} else {
					rs.addResumen("Margen(%)", (Object) "n/a");
				}
			} else {
				// The same margin over a total sale of 750 gives 20.00, shown with a trailing
				// percent sign.
				BigDecimal porcentaje = margenPorc.divide(new BigDecimal(totalVenta), 2, BigDecimal.ROUND_HALF_UP);
				rs.addResumen("% Margen", (Object) (porcentaje + "%"));
			}
		}
		rs.setHeaders(new String[] { "Doc.", "Fecha", "Número", "Cliente", "RUT", "Costo", "$ Venta(neto)", "Margen", "% Margen" });
		rs.setSumColumns(new int[] { 2,5,6,7,8 });
		rs.setAlignment(8, 2);
		// The client name column links to client records through the idCliente key.
		rs.setLink(3, "Cliente.nombre", "idCliente", false, false);
		return rs;
	}

}
