/*
 * Builds a price sheet for one price list, limited to products that use the given
 * quantity-weighting scheme and optionally to one category or subcategory. The query returns one
 * base price column plus a zero placeholder for each extra weighting tier. Each row's base price
 * is then rewritten into every tier column, multiplied or divided by that tier's factor according
 * to a stored setting. Headers name each tier by its minimum quantity.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.util.Vector;

import facturacion.ent.DetallePonderamiento;
import facturacion.ent.PonderamientoPxc;
import facturacion.ent.PriceList;
import reutil.DataTable;
import reutil.DbSession;
import reutil.Util;

public class PriceListReport2 {

	/** Genera la planilla de la lista de precios seleccionada, filtrado dicha lista por una categoría/subcategoría */
	public static DataTable buildReport(DbSession db, int idListaPrecios, int idPondPXC, int idCategoria,
			int idSubCategoria, int tipoPrecio) throws Exception {
		// Nombre de la listas seleccionada
		PriceList listaPrecios = PriceListService.loadPriceListById(db, idListaPrecios, false);
		PonderamientoPxc ponderamiento = PonderamientoPxcService.queryPonderamiento(db, idPondPXC);
		DataTable tabla = new DataTable("LISTA DE PRECIOS : " + listaPrecios.nombre);
		tabla.addNote("PONDERAMIENTO SEGÚN CANTIDAD : " + ponderamiento.nombre);

		// Generamos la consulta sobre la base de datos
		String sufijos = "";
		// Adds one zero column per tier beyond the first: with three tiers this yields ", 0, 0",
		// giving three price slots per row.
		for (int idx = 0; idx < ponderamiento.detalles.size() - 1; idx++) {
			sufijos += ", 0";
		}
		String columnaPrecio = "PrecioNEX";
		if (tipoPrecio == 1)
			columnaPrecio = "PrecioBruto";
		String sql = "SELECT a.Id, a.Tipo, a.Codigo, a.Descripcion, b." + columnaPrecio + sufijos + " FROM "
				+ "Producto a, DetalleLP b WHERE "
				+ "a.Id=b.IdProducto AND a.IdPondPXC=" + idPondPXC + " AND b.IdListaPrecios=" + idListaPrecios + " ";
		// Filtramos por categoria/subcategoria si tal es el caso
		if (idCategoria != -1) {
			// A category whose classification id is -1 reaches its products through SubCategoria
			// and ProdSubCat; any other category uses ProdCat directly.
			if (CategoryStore.findCategoryById(db, idCategoria).idClasificacion == -1)
				sql += "AND a.id IN (SELECT e.IdProducto FROM ProdSubCat e, SubCategoria c WHERE e.IdSubCategoria=c.Id AND c.IdCategoria=" + idCategoria + ") ";
			else
				sql += "AND a.id IN (SELECT idProducto FROM ProdCat WHERE idCategoria=" + idCategoria + ") ";
			tabla.addParam("Categoría de Productos", CategoryStore.queryCategoryName(db, idCategoria));
		}
		// The subcategory's parent category decides the join, by the same -1 rule used for the
		// category filter.
		if (idSubCategoria != -1) {
			// Averiguamos la categoria de la subcategoria seleccionada
			if (CategoryStore.findCategoryById(db,
					SubCategoryService.findSubCategory(db, idSubCategoria).idCategoria).idClasificacion == -1)
				sql += "AND a.id IN (SELECT e.IdProducto FROM ProdSubCat e, SubCategoria c WHERE e.IdSubCategoria=c.Id AND c.Id=" + idSubCategoria + ") ";
			else
				sql += "AND a.id IN (SELECT idProducto FROM ProdSubCat WHERE idSubCategoria=" + idSubCategoria + ") ";
			tabla.addParam("Categoría de Productos", SubCategoryService.buildFullName(db, idSubCategoria));
		}
		sql += "ORDER BY Descripcion ";
		tabla.load(db, sql);
		// With Id and Tipo hidden, Codigo and Descripcion become columns 0 and 1 and the base
		// price column 2.
		tabla.hideColumn(0, "IdProducto");
		tabla.hideColumn(0, "Tipo");

		// Ponderamos los precios por el factor correspondiente de cada etiqueta
		String tipoFactor = CodigoSecuencia.loadTipoFactorPondPXC(db);
		int decimales = CodigoSecuencia.loadNDecPreciosCalculados(db);
		for (int fila = 0; fila < tabla.rowCount(); fila++) {
			// The base price is read once before the inner loop, because the first tier overwrites
			// column 2 itself.
			BigDecimal precioBase = (BigDecimal) tabla.getValue(fila, 2);
			for (int col = 0; col < ponderamiento.detalles.size(); col++) {
				DetallePonderamiento detalle = (DetallePonderamiento) ponderamiento.detalles.get(col);
				BigDecimal precioFinal;
				// A factor of exactly 1 keeps the base price untouched, with no rounding.
				if (detalle.factor.compareTo(BigDecimal.ONE) == 0)
					precioFinal = precioBase;
				else {
					BigDecimal precioCalc;
					// With base 1000, factor 1.2 and 2 decimals, "M" gives 1200.00; any other
					// setting divides, giving 833.33 with half-up rounding.
					if (tipoFactor.equals("M"))
						precioCalc = Util.round(precioBase.multiply(detalle.factor), decimales);
					else
						precioCalc = precioBase.divide(detalle.factor, decimales, BigDecimal.ROUND_HALF_UP);
					precioFinal = Util.normalize(precioCalc);
				}
				// Tier col goes to column col + 2, filling the base column and the zero
				// placeholders in order.
				tabla.setValue(fila, col + 2, precioFinal);
			}
		}
		tabla.addParam("Cantidad de Productos", tabla.rowCount());
		// Two fixed headers plus one per tier, matching the column count built by the query.
		String[] cabeceras = new String[2 + ponderamiento.detalles.size()];
		cabeceras[0] = "Código";
		cabeceras[1] = "Descripción";
		Vector indices = new Vector();
		for (int idx = 0; idx < ponderamiento.detalles.size(); idx++) {
			DetallePonderamiento detalle = (DetallePonderamiento) ponderamiento.detalles.get(idx);
			cabeceras[idx + 2] = "Desde " + detalle.cantidadMin;
			indices.add(Integer.valueOf(idx + 2));
		}
		tabla.setHeaders(cabeceras);
		int[] columnas = new int[indices.size()];
		for (int idx = 0; idx < indices.size(); idx++)
			columnas[idx] = ((Integer) indices.get(idx)).intValue();
		tabla.setNumericColumns(columnas);

		return tabla;
	}
}
