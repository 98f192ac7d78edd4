/*
 * Consolidates the undelivered quantities of pending sales notes per product and compares them
 * with current stock. The SQL groups pending lines per product with stock and a unit value, taken
 * either from the product's costoNEX or from a price list. Java then adds shortfall quantity,
 * pending value and shortfall value columns, and can re-sort by either value. Finally it moves,
 * labels and hides columns according to the cost and stock-permission flags.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import facturacion.ent.DocumentType;
import facturacion.ent.SalesNote;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

public class PendingProductsReport {

	public static DataTable build(DbSession db, int orden, int idCliente, DateRange rango, int idCategoria, int idSubCategoria, int idVendedor, boolean soloNEX,
			int idListaPrecios, boolean considerarCostoPromedio, boolean permitirModificarStock, int tipoDoc, int idComuna, DateRange rangoEntrega, boolean mostrarSinFecha) throws Exception {

		DataTable tabla = new DataTable("CONSOLIDADO PRODUCTOS PENDIENTES DE VENTA");

		String filtro = "";
		// Unlike the other id filters, this one applies only to positive ids, so both 0 and -1
		// mean all clients.
		if (idCliente > 0) {
			filtro += "AND a.IdCliente=" + idCliente + " ";
			tabla.addInfo("Cliente", ClienteServicio.consultarNombre(db, idCliente));
		}

		if (rango != null) {
			filtro += "AND a.FechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' ";
			filtro += "AND a.FechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "' ";
			tabla.addInfo("Período", ""+rango);
		}

		if (idCategoria != -1) {
			filtro += "AND c.Id IN (SELECT IdProducto FROM ProdCat WHERE IdCategoria=" + idCategoria + ") ";
			tabla.addInfo("Categoría de ítems", CategoryStore.queryCategoryName(db, idCategoria));
		}

		if (idSubCategoria != -1) {
			filtro +="AND c.Id IN (SELECT IdProducto FROM ProdSubCat WHERE IdSubCategoria="+idSubCategoria+") ";
			tabla.addInfo("Categoría de ítems", SubCategoryService.buildFullName(db, idSubCategoria));
		}

		if (idVendedor != -1) {
			filtro += "AND a.IdVendedor=" + idVendedor + " ";
			tabla.addInfo("Vendedor", EmpleadoDao.queryNombre(db, idVendedor));
		}

		if (idComuna != -1) {
			// Requires TR_despachamos=1 and a destination comuna whose idSectorDespacho matches
			// the given id.
			filtro += "AND a.TR_despachamos=1 AND a.TR_idComunaDestino IN (SELECT id FROM Comuna WHERE idSectorDespacho=" + idComuna + ") ";
			tabla.addInfo("Sector Despacho", SectorDespachoService.querySectorNombre(db, idComuna));
		}

		if (rangoEntrega != null) {
			// The date pair is wrapped in an outer parenthesis, so the optional OR for lines
			// without a delivery date stays inside this one AND clause instead of widening the
			// whole WHERE.
			filtro += "AND ((b.FechaEntrega>='" + DateFormatter.toSqlDate(rangoEntrega.start) + "' ";
			filtro += "AND b.FechaEntrega<='" + DateFormatter.toSqlDate(rangoEntrega.end) + "') ";
			if (mostrarSinFecha) {
				filtro += "OR b.fechaEntrega IS NULL) ";
				tabla.addInfo("Período Entrega", ""+ rangoEntrega + ", o sin fecha entrega asignada");
			} else {
				filtro += ") ";
				tabla.addInfo("Período Entrega", ""+ rangoEntrega);
			}
		}

		if (!soloNEX) {
			filtro += "AND a.IdVendedor<>1 ";
			tabla.addInfo("Filtro", "no se incluye oficina");
		}

		String sql;
		// Pending quantity is cantidad minus cantidadFBG, and only lines with some quantity
		// remaining are read. With average cost the unit value is the product's costoNEX.
		// Otherwise it is the net or gross price from idListaPrecios, and products missing from
		// that list drop out of the inner join.
		if(considerarCostoPromedio) {
			sql="SELECT c.id, c.codigo, c.descripcion, SUM(b.cantidad-b.cantidadFBG), c.stock, c.costoNEX " +
					" FROM NotaVenta a, DetalleNV b, Producto c" +
					" WHERE a.numero=b.nDoc AND b.idProducto=c.id" +
					" AND a.estado=" + SalesNote.ESTADO_PENDIENTE +
					" AND b.cantidad>b.cantidadFBG " + filtro +
					"GROUP BY c.id, c.codigo, c.descripcion, c.costoNEX, c.stock ";
		} else {
			String tipoPrecio="precioNEX";
			if(tipoDoc==DocumentType.BRUTO) {
				tipoPrecio="precioBruto";
			}
			sql = "SELECT c.id, c.codigo, c.descripcion, SUM(b.cantidad-b.cantidadFBG), c.stock, d."+tipoPrecio+" " +
					"FROM NotaVenta a, DetalleNV b, Producto c, DetalleLP d " +
					"WHERE a.numero=b.nDoc AND b.idProducto=c.id AND c.id=d.idProducto AND d.idListaPrecios=" + idListaPrecios + " "  +
            "AND a.estado="+ SalesNote.ESTADO_PENDIENTE +" AND b.cantidad>b.cantidadFBG " + filtro +
					"GROUP BY c.id, c.codigo, c.descripcion, d."+tipoPrecio+", c.stock ";
		}
		// Orders 2 and 3 depend on computed columns, so they are applied after the loop below
		// instead of in SQL.
		if(orden==0) {
			sql+="ORDER BY c.descripcion ";
		} else if(orden==1) {
			sql+="ORDER BY c.codigo ";
		}
		tabla.loadQuerySynced(db, sql, ProductMemSync.version);

		// Three placeholder columns, at indexes 6, 7 and 8, receive shortfall quantity, pending
		// value and shortfall value.
		tabla.addColumn("", (Object) "");
		tabla.addColumn("", (Object) "");
		tabla.addColumn("", (Object) "");

		BigDecimal cantPendiente, diferencia, stockActual, valorFaltante, costo;
		for (int fila = 0; fila < tabla.rowCount(); fila++) {
			cantPendiente = tabla.getDecimal(fila, 3);
			stockActual = tabla.getDecimal(fila, 4);
			costo = tabla.getDecimal(fila, 5);

			// Example: pending 12, stock 5 and unit value 1000 give a shortfall of 7, a pending
			// value of 12000 and a shortfall value of 7000. When stock covers the pending
			// quantity, columns 6 and 8 stay empty.
			diferencia = cantPendiente.subtract(stockActual);
			if (diferencia.compareTo(BigDecimal.ZERO) > 0) {
				valorFaltante = Util.round(costo.multiply(diferencia), 0);
				tabla.setValue(fila, 6, diferencia);
				tabla.setValue(fila, 8, Util.normalize(valorFaltante));
			}

			tabla.setValue(fila, 7, Util.normalize(Util.round(costo.multiply(cantPendiente), 0)));
		}

		if (orden == 2) {
			tabla.sortByColumn(7, false);
		} else if (orden == 3) {
			tabla.sortByColumn(8, false);
		}

		// Once the id is taken out, shortfall quantity, pending value and shortfall value sit at
		// 5, 6 and 7, which the totals below rely on.
		tabla.extractKeyColumn(0, "idProducto");
		tabla.addInfoCount("Productos distintos", tabla.rowCount());

		// incluimos totales si se cumple una condición u otra
		if (soloNEX || permitirModificarStock) {
			// Totals are taken before the column move, while 6 and 7 already hold the pending and
			// shortfall values.
			tabla.addInfo("$ Total Pendiente", tabla.formatColumnTotal(6));
			tabla.addInfo("$ Total Faltante", tabla.formatColumnTotal(7));
		}

		// Moves the unit value after the shortfall quantity, so the order matches the headers:
		// code, description, pending, stock, shortfall, unit value, then the two amounts.
		tabla.moveColumn(4, 5);

		String[] columnas = { "Código", "Descripción", "Cant.Pendiente", "Stock Actual", "Stock Faltante", "Costo U.", "$ Total Pendiente", "$ Total Faltante"};

		tabla.setHeaders(columnas);

		if (!considerarCostoPromedio) {
			// cambio nombre columna
			if (tipoDoc == DocumentType.NETO) {
				tabla.setHeader(5, "$ U. s/IVA");
			} else {
				tabla.setHeader(5, "$ U. c/IVA");
			}
		}

		// indico formato
		tabla.setNumericColumns(new int[] { 2, 3, 4, 5, 6, 7 });

		// The unit cost or price column shows no decimals.
		tabla.setDecimals(5, 0);

		// oculto ciertas columnas
		if (!considerarCostoPromedio && !permitirModificarStock) {
			tabla.setColumnHidden(7, true);
			tabla.setColumnHidden(6, true);
			tabla.setColumnHidden(5, true);
		}

		return tabla;
	}
}
