/*
 * Builds a per-supplier table of purchase totals, optionally limited to a date range, one
 * supplier, and one item category or subcategory. Without a category it sums document headers from
 * five purchase document tables, with NotaCC amounts negated. With a category it sums detail line
 * prices times FactorDescuento, joined to the product-category tables. Either path appends the
 * same filters to every UNION ALL branch, groups by supplier, loads the rows into a DataTable and
 * sets headers and totals. It then overwrites the key column with row numbers.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class ComprasPorProveedorReport {

	/**
	 * Columns 0-2 of the result are supplier id (renumbered at the end), RUT and name, and column
	 * 3 is the summed amount. A value of -1 for idProveedor, idCategoria or idSubCategoria means
	 * no filter on it. When both category ids are set, idCategoria is used and idSubCategoria is
	 * ignored. A tipo of BRUTO sums gross amounts; any other value sums net plus exempt.
	 */
	public static DataTable build(DbSession db, int orden, DateRange rango, int idProveedor, int idCategoria, int idSubCategoria, int tipo) throws Exception {
    String filtro;
		DataTable tabla = new DataTable("COMPRAS POR PROVEEDOR");
		// Both ids must be -1 to take the header path, because category membership can only be
		// joined through the detail lines' IdProducto.
		if (idCategoria == -1 && idSubCategoria == -1) {
			// no se filtra por categoría: consulta única sobre los documentos
      filtro = "";
			if (rango != null) {
        filtro = filtro + "AND a.FechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' ";
        filtro = filtro + "AND a.FechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "' ";
				tabla.addInfo("Período", "" + rango);
			}
			// A value of -1 means all suppliers; the name lookup only feeds the report info.
			if (idProveedor!=-1) {
        filtro = filtro + "AND c.Id=" + idProveedor + " ";
				tabla.addInfo("Proveedor", ProveedorDao.queryNombre(db, idProveedor));
			}

      // Net plus exempt by default; for BRUTO the gross amount, which for FacturaCC also adds
      // IvaRetenido.
      String columna = "A_TOTALNEX";
      if(tipo == DocumentType.BRUTO) {
        columna = "A_MONTO";
      }
			// The same filtro is appended to all five branches, so each table must have
			// FechaEmision and use the same aliases. NotaCC rows are negated so they subtract: a
			// FacturaC with Neto 100 and Exento 20 plus a NotaCC with Neto 30 totals 120 - 30 =
			// 90.
			String sql =
					"SELECT C_ID, C_RUT, C_NOMBRE, SUM(" + columna + ") AS Monto " +
							"FROM " +
							"(SELECT c.Id AS C_ID, c.Rut AS C_RUT, c.Nombre AS C_NOMBRE, a.Neto+a.Exento AS A_TOTALNEX, a.Monto AS A_MONTO " +
							"FROM Proveedor c, FacturaC a " +
							"WHERE c.Id=a.IdProveedor " + filtro +
							"UNION ALL " +
							"SELECT c.Id AS C_ID, c.Rut AS C_RUT, c.Nombre AS C_NOMBRE, a.Neto+a.Exento AS A_TOTALNEX, a.Monto+a.IvaRetenido AS A_MONTO " +
							"FROM Proveedor c, FacturaCC a " +
							"WHERE c.Id=a.IdProveedor " + filtro +
							"UNION ALL " +
							"SELECT c.Id AS C_ID, c.Rut AS C_RUT, c.Nombre AS C_NOMBRE, a.Neto+a.Exento AS A_TOTALNEX, a.Monto AS A_MONTO " +
							"FROM Proveedor c, InvoiceC a " +
							"WHERE c.Id=a.IdProveedor " + filtro +
							"UNION ALL " +
							"SELECT c.Id AS C_ID, c.Rut AS C_RUT, c.Nombre AS C_NOMBRE, a.Neto+a.Exento AS A_TOTALNEX, a.Monto AS A_MONTO " +
							"FROM Proveedor c, NotaDC a " +
							"WHERE c.Id=a.IdProveedor " + filtro +
							"UNION ALL " +
							"SELECT c.Id AS C_ID, c.Rut AS C_RUT, c.Nombre AS C_NOMBRE, -(a.Neto+a.Exento) AS A_TOTALNEX, -a.Monto AS A_MONTO " +
							"FROM Proveedor c, NotaCC a " +
							"WHERE c.Id=a.IdProveedor " + filtro + ") ";
			
			sql += "GROUP BY C_ID, C_RUT, C_NOMBRE ";
			// Only 0 (largest amount first) and 1 (by name) add an ORDER BY; any other value
			// leaves the row order to the database.
			if(orden==0) {
				sql+="ORDER BY Monto DESC";
			} else if(orden==1) {
				sql+="ORDER BY C_NOMBRE";
			}
			tabla.loadQuery(db, sql);
			// Column 0 still holds the supplier id here; it is marked as the idProveedor key
			// before the final loop overwrites it with row numbers.
			tabla.markKeyColumn(0, "idProveedor");
      if (tipo == DocumentType.NETO) {
        // Column 3 is the summed Monto; its formatted total is added as report info.
        tabla.addInfo("Neto+Exento", tabla.formatColumnTotal(3));
        tabla.setNumericColumn(3);
        tabla.setHeaders(new String[]{"N", "RUT", "Proveedor", "Neto+Exento"});
      } else {
        tabla.addInfo("Monto Total", tabla.formatColumnTotal(3));
        tabla.setNumericColumn(3);
        tabla.setHeaders(new String[]{"N", "RUT", "Proveedor", "Monto"});
      }
		} else {
			// se filtra por categoría o subcategoría: se suma desde el detalle de cada documento
      filtro = "";
			if (rango != null) {
        filtro = filtro + "AND b.FechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' ";
        filtro = filtro + "AND b.FechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "' ";
				tabla.addInfo("Período", "" +rango);
			}
			if (idProveedor!=-1) {
        filtro = filtro + "AND b.idProveedor=" + idProveedor+ " ";
				tabla.addInfo("Proveedor", ProveedorDao.queryNombre(db, idProveedor));
			}
      // The chosen line price is multiplied by each line's FactorDescuento in every branch below.
      String columna="c.PrecioTotalNEX";
      if(tipo==DocumentType.BRUTO) {
        columna="c.PrecioTotalBruto";
      }
			String sql;
			if (idCategoria!=-1) {
				// Each document is joined to its detail table by number and document type, and for
				// FacturaC, NotaDC and NotaCC also by supplier. Only lines whose product is in
				// ProdCat with the given category are kept, and NotaCC lines are negated.
				sql = "SELECT A_ID, A_RUT, A_NOMBRE, SUM (C_PRECIOTOTAL) AS Monto " +
						"FROM (" +
						"SELECT a.Id AS A_ID, a.Rut AS A_RUT, a.Nombre AS A_NOMBRE, " +
							"(" + columna + "*c.FactorDescuento) AS C_PRECIOTOTAL " +
							"FROM Proveedor a, FacturaC b, DetalleFC c, ProdCat e " +
							"WHERE a.Id=b.IdProveedor AND b.Numero=c.NDoc AND b.Tipo=c.TipoDoc " +
							"AND b.IdProveedor=c.IdProveedor " +
							"AND c.IdProducto=e.IdProducto " +
							"AND e.IdCategoria=" + idCategoria + " " + filtro +
						"UNION ALL " +
						"SELECT a.Id AS A_ID, a.Rut AS A_RUT, a.Nombre AS A_NOMBRE, " +
							"("+columna+"*c.FactorDescuento) AS C_PRECIOTOTAL " +
							"FROM Proveedor a, FacturaCC b, DetalleFCC c, ProdCat e " +
							"WHERE a.Id=b.IdProveedor AND b.Numero=c.NDoc AND b.Tipo=c.TipoDoc " +
							"AND c.IdProducto=e.IdProducto " +
							"AND e.IdCategoria=" + idCategoria + " " + filtro +
						"UNION ALL " +
						"SELECT a.Id AS A_ID, a.Rut AS A_RUT, a.Nombre AS A_NOMBRE, " +
							"("+columna+"*c.FactorDescuento) AS C_PRECIOTOTAL " +
							"FROM Proveedor a, NotaDC b, DetalleNDC c, ProdCat e " +
							"WHERE a.Id=b.IdProveedor AND b.Numero=c.NDoc AND b.Tipo=c.TipoDoc " +
							"AND b.IdProveedor=c.IdProveedor " +
							"AND c.IdProducto=e.IdProducto " +
							"AND e.IdCategoria=" + idCategoria + " " + filtro +
						"UNION ALL " +
						"SELECT a.Id AS A_ID, a.Rut AS A_RUT, a.Nombre AS A_NOMBRE, " +
							"("+columna+"*c.FactorDescuento) AS C_PRECIOTOTAL " +
							"FROM Proveedor a, InvoiceC b, DetalleInvC c, ProdCat e " +
							"WHERE a.Id=b.IdProveedor AND b.Numero=c.NDoc AND b.Tipo=c.TipoDoc " +
							"AND c.IdProducto=e.IdProducto " +
							"AND e.IdCategoria=" + idCategoria + " " + filtro +
						"UNION ALL " +
						"SELECT a.Id AS A_ID, a.Rut AS A_RUT, a.Nombre AS A_NOMBRE, " +
							"(-"+columna+"*c.FactorDescuento) AS C_PRECIOTOTAL " +
							"FROM Proveedor a, NotaCC b, DetalleNCC c, ProdCat e " +
							"WHERE a.Id=b.IdProveedor AND b.Numero=c.NDoc AND b.Tipo=c.TipoDoc " +
							"AND b.IdProveedor=c.IdProveedor " +
							"AND c.IdProducto=e.IdProducto " +
							"AND e.IdCategoria=" + idCategoria + " " + filtro + ") ";
				tabla.addInfo("Categoría de ítems", CategoryStore.queryCategoryName(db, idCategoria));
			} else {
				// Same five-branch union as the category case, but joined through ProdSubCat on
				// IdSubCategoria.
				sql = "SELECT A_ID, A_RUT, A_NOMBRE, SUM (C_PRECIOTOTAL) AS Monto " +
						"FROM (SELECT a.Id AS A_ID, a.Rut AS A_RUT, a.Nombre AS A_NOMBRE, "+columna+"*c.FactorDescuento AS C_PRECIOTOTAL " +
							"FROM Proveedor a, FacturaC b, DetalleFC c, ProdSubCat e " +
							"WHERE a.Id=b.IdProveedor AND b.Numero=c.NDoc AND b.Tipo=c.TipoDoc " +
							"AND b.IdProveedor=c.IdProveedor " +
							"AND c.IdProducto=e.IdProducto " +
							"AND e.IdSubCategoria="+idSubCategoria+" " + filtro +
						"UNION ALL " +
						"SELECT a.Id AS A_ID, a.Rut AS A_RUT, a.Nombre AS A_NOMBRE, "+columna+"*c.FactorDescuento AS C_PRECIOTOTAL " +
							"FROM Proveedor a, FacturaCC b, DetalleFCC c, ProdSubCat e " +
							"WHERE a.Id=b.IdProveedor AND b.Numero=c.NDoc AND b.Tipo=c.TipoDoc " +
							"AND c.IdProducto=e.IdProducto " +
							"AND e.IdSubCategoria="+idSubCategoria+" " + filtro + " " +
						"UNION ALL " +
						"SELECT a.Id AS A_ID, a.Rut AS A_RUT, a.Nombre AS A_NOMBRE, "+columna+"*c.FactorDescuento AS C_PRECIOTOTAL " +
							"FROM Proveedor a, InvoiceC b, DetalleInvC c, ProdSubCat e " +
							"WHERE a.Id=b.IdProveedor AND b.Numero=c.NDoc AND b.Tipo=c.TipoDoc " +
							"AND c.IdProducto=e.IdProducto " +
							"AND e.IdSubCategoria="+idSubCategoria+" " + filtro +
						"UNION ALL " +
						"SELECT a.Id AS A_ID, a.Rut AS A_RUT, a.Nombre AS A_NOMBRE, "+columna+"*c.FactorDescuento AS C_PRECIOTOTAL " +
							"FROM Proveedor a, NotaDC b, DetalleNDC c, ProdSubCat e " +
							"WHERE a.Id=b.IdProveedor AND b.Numero=c.NDoc AND b.Tipo=c.TipoDoc " +
							"AND b.IdProveedor=c.IdProveedor " +
							"AND c.IdProducto=e.IdProducto " +
							"AND e.IdSubCategoria="+idSubCategoria+" " + filtro +
						"UNION ALL " +
						"SELECT a.Id AS A_ID, a.Rut AS A_RUT, a.Nombre AS A_NOMBRE, -"+columna+"*c.FactorDescuento AS C_PRECIOTOTAL " +
							"FROM Proveedor a, NotaCC b, DetalleNCC c, ProdSubCat e " +
							"WHERE a.Id=b.IdProveedor AND b.Numero=c.NDoc AND b.Tipo=c.TipoDoc " +
							"AND b.IdProveedor=c.IdProveedor " +
							"AND c.IdProducto=e.IdProducto " +
							"AND e.IdSubCategoria="+idSubCategoria+" " + filtro + ") ";
				tabla.addInfo("Categoría de ítems", SubCategoryService.buildFullName(db, idSubCategoria));
			}
			// Grouping and ordering mirror the header path, using the A_ column names.
			sql+="GROUP BY A_ID, A_RUT, A_NOMBRE ";
			if(orden==0) {
				sql+="ORDER BY Monto DESC";
			} else if(orden==1) {
				sql+="ORDER BY A_NOMBRE";
			}
			tabla.loadQuery(db, sql);
			tabla.markKeyColumn(0, "idProveedor");
      // Price times discount factor can carry many decimals, so the total is rounded half-up to 2
      // places only when its scale exceeds 2. For example, 1234.5678 becomes 1234.57, while 10.5
      // is kept as is.
      BigDecimal total=tabla.sumDecimal(3);
      if(total.scale()>2) {
        total=total.setScale(2, BigDecimal.ROUND_HALF_UP);
      }
      if (tipo == DocumentType.NETO) {
        tabla.addTotal("Neto+Exento", total);
        tabla.setHeaders(new String[]{"N", "RUT", "Proveedor", "Neto+Exento"});
      } else {
        tabla.addTotal("Monto", total);
        tabla.setHeaders(new String[]{"N", "RUT", "Proveedor", "Monto"});
      }
		}
		// These settings apply to both paths: column 3 is numeric and shown with 2 decimals.
		tabla.setNumericColumns(new int[]{3});
		tabla.setDecimals(3, 2);
		// cambiar columna 'N' para que no perpetúe valor de 'idProveedor' que oculto
		for (int fila = 0; fila < tabla.rowCount(); fila++) {
			// Numbering follows the final row order, so it matches whichever ORDER BY was chosen
			// above.
			tabla.setValue(fila, 0, fila + 1);
		}
		return tabla;
	}
}
