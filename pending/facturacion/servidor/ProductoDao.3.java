package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.config.Configuracion;
import facturacion.ent.Bodega;
import facturacion.ent.Category2;
import facturacion.ent.DetalleMateriaPrima;
import facturacion.ent.DocumentType;
import facturacion.ent.Impuesto;
import facturacion.ent.Product;
import facturacion.ent.ProductComponent;
import reutil.AppException;
import reutil.CodeValidator;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.Util;

public class ProductoDao {

	/**
	 * This has no transaction or permission check of its own and runs inside the caller's session.
	 * The id is taken before any validation. Returns the new product id.
	 */
	static int insertProduct(DbSession ed, Product product, int idCategoria, int idSubCategoria) throws SQLException, AppException {
		// Grabar productos nuevos

		// Obtener el Id del producto
		product.id = DbHelper.nextId(ed, "Producto");

		// Si está marcado el código como autogenerado, genera el nuevo código.
		if (product.codigo.equalsIgnoreCase("[auto]")) {
			int opFProd_codigoAuto = ValoresDao.loadValorEntero(ed, "opFProd_codigoAuto");
			int opFProd_codigoAutoIni = ValoresDao.loadValorEntero(ed, "opFProd_codigoAutoIni");

			// With auto codes off, the code becomes empty, which also skips the uniqueness check
			// below.
			if (opFProd_codigoAuto == 0) {
				product.codigo = "";
			} else {
				DataTable rs_prod = DbHelper.query(ed, "SELECT codigo FROM Producto WHERE codigo<>''");

				// The search starts one below the configured start value, so the first code is
				// that value. For example, with a start of 1000 and existing codes "5", "1203" and
				// "A7", the result is 1204. If no code reaches 1000, the result is 1000. Codes
				// rejected by CodeValidator.isValid are skipped before parseInt sees them.
				int maxCod = opFProd_codigoAutoIni - 1;
				for (int rx = 0; rx < rs_prod.rowCount(); rx++) {
					if (CodeValidator.isValid(rs_prod.get(rx, 0) + "", 1)) {
						int codInt = Integer.parseInt(rs_prod.get(rx, 0) + "");
						if (codInt > maxCod) {
							maxCod = codInt;
						}
					}
				}
				product.codigo = (maxCod + 1) + "";
			}
		}

		// Validar nuevo código
		if (product.codigo.length() != 0) {
			// On insert, a code clash is decided by the SQL comparison alone, without the Java
			// recheck that the update paths add.
			if (existsWith(ed, "SELECT * FROM Producto WHERE Codigo=?", new String[] { product.codigo })) {
				throw new AppException("YA EXISTE un producto con ese CÓDIGO (" + product.codigo + "). No se puede agregar.");
			}
		}

		// Validar nueva descripcion
		if (Configuracion.permiteDescripcionRepetida == false) {
			if (existsWith(ed, "SELECT * FROM Producto WHERE Descripcion=?", new String[] { product.descripcion })) {
				throw new AppException("YA EXISTE un Producto o Servicio con esa DESCRIPCIÓN. No se puede agregar.");
			}
		}

		// Si el producto está inactivo, el idPondPXC debe ser 0.
		if (product.inactivo == 1) {
			product.idPondPXC = 0;
		}

		// El costo NEX y el costo NEX del stock inicial toman el valor del costoNexReferencia.
		product.costoNex = product.costoStockInicialNex = product.costoNexReferencia;

		/* Si el producto no es exento, se obtiene el % de impuestos y se
		 * aplica a los costos. */
		if (product.impuestos.exento == 0) {
			BigDecimal impuestos;
			impuestos = new BigDecimal(100).add(ValoresDao.loadPorcIva(ed)); // Le sumo el valor del iva
			// Only the first tax in the list is added to the percentage, even when several apply.
			if (Configuracion.incluirImpuestoAdicional && product.impuestos.lista.size() > 0) { // Si corresponde y hay impuestos aplicados
				impuestos = impuestos.add(TaxDataAccess.loadTax(ed, ((Impuesto) product.impuestos.lista.get(0)).id).valor);
			}

			// costoBruto = costoNex * (100 + IVA % [+ first additional tax]) / 100, at scale 6 and
			// then rounded. For example, 1000 with 19% IVA gives 1190.000000 before
			// Util.redondear.
			product.costoBruto = product.costoNex.multiply(impuestos).divide(new BigDecimal(100), 6, BigDecimal.ROUND_HALF_UP);
			// Only the taxed branch sets costoStockInicialBruto. The exempt branch leaves it as
			// the caller set it.
			product.costoBruto = product.costoStockInicialBruto = Util.redondear(product.costoBruto);
		} else {
			product.costoBruto = product.costoNex;
		}

		// Se desmarca por defecto a los demás productos del mismo tipo.
		if (product.porDefectoDR == 1) {
			// Only products of the same tipo and the same kind (percentage price or not) lose the
			// default flag. In updateProduct this also clears the product's own row, which the
			// later UPDATE rewrites with porDefectoDR.
			if (product.precioEnPorc.compareTo(BigDecimal.ZERO) != 0) {
				DbHelper.execute(ed, "UPDATE Producto SET porDefectoDR=0 WHERE tipo=" + product.tipo + " AND precioEnPorc<>0");
			} else {
				DbHelper.execute(ed, "UPDATE Producto SET porDefectoDR=0 WHERE tipo=" + product.tipo + " AND precioEnPorc=0");
			}
		}

		/* Definiendo el tipo de calculo de costos del producto. */
		int opFProd_metodoCalcCosto =  ValoresDao.loadMetodoCalcCosto(ed);

		// Grabar nuevo producto.
		executeWith(ed, "INSERT INTO Producto (Id, Codigo, CodigoNorm, codigoBarras, IdUnidad, unidad, Descripcion, DescripcionNorm, PrecioNEX, PrecioBruto, CostoNEX, CostoNEXReferencia, CostoBruto, CostoStockInicialNEX, CostoStockInicialBruto, PrecioEnPorc, PrecioSobreQue, Margen, Exento, StockMinimo, StockMaximo, Inactivo, SeVende, SeCompra, LlevaStock, Tipo, TipoDescuento, ConIvaRetenido, EsComisionMartillo, IdPondPXC, IdMarca, IdModelo, descripcionExtensa, URLFichaTecnica, ubicacionBodega, kilos, idProveedorPreferido, esProductoPromocion, pedirValorDR, porDefectoDR, esReposicion, metodoCalcCosto) VALUES (" + product.id + ",?,?,?," + SqlFormat.formatId(product.unidad.id) + ",?,?,?," + product.precioNex + "," + product.precioBruto + "," + product.costoNex + "," + product.costoNexReferencia + "," + product.costoBruto + "," + product.costoStockInicialNex + "," + product.costoStockInicialBruto + "," + product.precioEnPorc + "," + product.precioSobreQue + "," + product.margen + "," + product.impuestos.exento + "," + product.stockMinimo + "," + product.stockMaximo + "," + product.inactivo + "," + product.seVende + ",1," + product.llevaStock + "," + product.tipo + "," + product.tipoDescuento + "," + product.impuestos.conIvaRetenido + "," + product.esComisionMartillo + "," + product.idPondPXC + "," + product.idMarca + "," + product.idModelo + ",?,?,?," + product.kilos + "," + SqlFormat.formatId(product.idProveedorPreferido) + "," + product.esProductoPromocion + "," + product.pedirValorDR + "," + product.porDefectoDR + "," + product.esReposicion + "," + opFProd_metodoCalcCosto + ")", textValues(product));

		// Registrar el producto en memoria.
		ProductMemSync.insert(ed, product);

		// Insertar los impuestos que le afectan al producto
		for (int ix = 0; ix < product.impuestos.lista.size(); ix++) {
			Impuesto impuesto = (Impuesto) product.impuestos.lista.get(ix);
			DbHelper.execute(ed, "INSERT INTO ImpProd (IdProducto, IdImpuesto) VALUES (" + product.id + ", " + impuesto.id + ")");
		}

		// Insertar los detalles de materia prima
		for (int ix = 0; ix < product.detallesMateriaPrima.size(); ix++) {
			DetalleMateriaPrima detalleMP = (DetalleMateriaPrima) product.detallesMateriaPrima.get(ix);

			// NItem follows list order starting at 1.
			DbHelper.execute(ed, "INSERT INTO DetalleMP (IdProducto, NItem, Cantidad, IdProductoMP) VALUES (" + product.id + ", " + (ix + 1) + ", " + detalleMP.cantidad + ", " + detalleMP.idProductoMp + ")");
		}

		// Insertar los detalles de productos Componentes
		for (int ix = 0; ix < product.detallesComponentes.size(); ix++) {
			ProductComponent detalleES = (ProductComponent) product.detallesComponentes.get(ix);

			DbHelper.execute(ed, "INSERT INTO DetalleES (IdProducto, NItem, Cantidad, IdProductoES) VALUES (" + product.id + ", " + (ix + 1) + ", " + detalleES.cantidad + ", " + detalleES.idProductoEs + ")");
		}

		// Insertar en la categoria seleccionada
		if (idCategoria != -1 && idSubCategoria == -1) {
			idSubCategoria = SubCategoryService.findUnclassified(ed, idCategoria).id;
		} else if (idCategoria == -1 && idSubCategoria != -1) {
			idCategoria = SubCategoryService.findSubCategory(ed, idSubCategoria).idCategoria;
		}

		// The statement is created here but used only after the chosen category rows are inserted.
		Statement stmt = DbHelper.createStatement(ed);
		// This finds the '* sin clasificar *' category and subcategory pair of every
		// classification. When a category was chosen, its own classification is excluded, so the
		// product ends with one category per classification. With idCategoria -1, every
		// classification gets its unclassified pair.
		String sql = "SELECT a.Id AS A_ID, b.Id AS B_ID FROM Categoria a, SubCategoria b WHERE a.Id=b.IdCategoria AND a.Nombre='* sin clasificar *' AND b.Nombre='* sin clasificar *'";

		if (idCategoria != -1) {
			Category2 catSel = CategoryStore.findCategoryById(ed, idCategoria);
			sql += " AND a.IdClasificacion<>" + catSel.idClasificacion;

			DbHelper.execute(ed, "INSERT INTO ProdCat (IdProducto, IdCategoria) VALUES (" + product.id + "," + idCategoria + ")");
			DbHelper.execute(ed, "INSERT INTO ProdSubCat (IdProducto, IdSubCategoria) VALUES (" + product.id + "," + idSubCategoria + ")");
		}

		// Asignar la categoría "* sin clasificar *" de las demás clasificaciones
		ResultSet rs = stmt.executeQuery(sql);
		while (rs.next()) {
			int idCat = rs.getInt("A_ID");
			int idSubCat = rs.getInt("B_ID");

			DbHelper.execute(ed, "INSERT INTO ProdCat (IdProducto, IdCategoria) VALUES (" + product.id + "," + idCat + ")");
			DbHelper.execute(ed, "INSERT INTO ProdSubCat (IdProducto, IdSubCategoria) VALUES (" + product.id + "," + idSubCat + ")");
		}
		stmt.close();

		// Only type 0 products get one ProdBod row per warehouse, starting at stock 0.
		if (product.tipo == 0) {
			// Insertar el producto en todas las bodegas para control de stock
			Vector v_bodega = BodegaService.loadBodegas(ed, DocumentType.PRODUCTO);
			for (int ix = 0; ix < v_bodega.size(); ix++) {
				Bodega bodega = (Bodega) v_bodega.get(ix);

				DbHelper.execute(ed, "INSERT INTO ProdBod (IdBodega, IdProducto, Stock) VALUES (" + bodega.id + ", " + product.id + ", 0)");
			}
		}

		// Insertar el producto en todas las listas
		PriceListService.updateListsForProduct(ed, product);

		// Añadir el producto a las listas de comisiones de martillos
		CommissionListStore.addProductToLists(ed, product);

		return product.id;
	}

	/**
	 * Modifica un producto en la BD dentro de una transacción.
	 * 
	 * @param ed
	 * @param product
	 * @throws AppException
	 */
	public void modifyProduct(DbSession ed, Product product) throws AppException {
		// The transaction opens before the permission check. Any failure, including validation
		// AppExceptions, goes through handleError, and commit runs only after updateProduct
		// completes.
		try {
			DbHelper.beginTransaction(ed);
			Permisos.verificar(ed, 0);

			updateProduct(ed, product);
			
			DbHelper.commit(ed);
		} catch (Exception e) {
			throw DbHelper.handleError(ed, e);
		}
	}

	static void updateProduct(DbSession ed, Product product) throws SQLException, AppException {
		
		// Validar nueva descripcion
		if (Configuracion.permiteDescripcionRepetida == false) {
			if (existsWith(ed, "SELECT * FROM Producto WHERE Descripcion=? AND Id<>" + product.id, new String[] { product.descripcion })) {
				throw new AppException("YA EXISTE otro Producto con esa DESCRIPCIÓN. No se puede modificar.");
			}
		}

		// Validar nuevo código
		if (product.codigo.length() != 0) {
			PreparedStatement ps = prepare(ed, "SELECT id, codigo FROM Producto WHERE Codigo=? AND Id<>" + product.id, new String[] { product.codigo });
			try {
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					// Rows matched by the database comparison must also equal the code ignoring
					// case before the change is rejected.
					if ((rs.getString(2) + "").equalsIgnoreCase(product.codigo)) {
						throw new AppException("YA EXISTE otro Producto con ese CÓDIGO (" + product.codigo + "). No se puede modificar.");
					}
				}
			} finally {
				ps.close();
			}
		}

		// Si el producto está inactivo y tiene stock a la vez
		if (product.inactivo == 1) {
			// An inactive product may not keep stock.
			if (product.llevaStock == 1) {
				throw new AppException("No puede dejar el producto como inactivo y llevarle stock a la vez.");
			}

			// Si el producto está inactivo, el idPondPXC debe ser 0.
			product.idPondPXC = 0;
		}

		// Si no lleva stock, se limpian los datos de stock
		if (product.llevaStock == 0) {
			product.stockMinimo = BigDecimal.ZERO;
			product.stockMaximo = BigDecimal.ZERO;

			// Stock is cleared only when the stored row still has LlevaStock=1, which means on a
			// change from 1 to 0. This must run before the UPDATE below writes LlevaStock=0, or
			// the check would never match.
			if (DbHelper.exists(ed, "SELECT Id FROM Producto WHERE Id=" + product.id + " AND LlevaStock=1")) {
				InventoryCountService.clearStock(ed, product.id);
			}
		}

		// Los productos de tipo 0 conservan el costo NEX grabado; los de tipo 4 toman el CostoNEXReferencia.
		// Esto se debe hacer antes de calcular el costo bruto.
		if (product.tipo == 0) {
			// The UPDATE below never writes CostoNEX, so type 0 keeps the stored cost. Type 4 is
			// written here. Other types use the caller's costoNex only to derive costoBruto.
			product.costoNex = DbHelper.queryDecimal(ed, "SELECT CostoNEX FROM Producto WHERE Id=" + product.id);
		} else if (product.tipo == 4) {
			DbHelper.execute(ed, "UPDATE Producto SET costoNEX=" + product.costoNexReferencia + " WHERE id=" + product.id);
			product.costoNex = product.costoNexReferencia;
		}

		/* Si el producto no es exento, se obtiene el % de impuestos y se
		 * aplica a los costos. */
		if (product.impuestos.exento == 0) {
			BigDecimal impuestos;
			impuestos = new BigDecimal(100).add(ValoresDao.loadPorcIva(ed)); // Le sumo el valor del iva
			if (Configuracion.incluirImpuestoAdicional && product.impuestos.lista.size() > 0) { // Si corresponde y hay impuestos aplicados
				impuestos = impuestos.add(TaxDataAccess.loadTax(ed, ((Impuesto) product.impuestos.lista.get(0)).id).valor);
			}

			product.costoBruto = product.costoNex.multiply(impuestos).divide(new BigDecimal(100), 6, BigDecimal.ROUND_HALF_UP);
			product.costoBruto = Util.redondear(product.costoBruto);
		} else {
			product.costoBruto = product.costoNex;
		}

		// Se desmarca por defecto a los demás productos del mismo tipo.
		if (product.porDefectoDR == 1) {
			if(product.precioEnPorc.compareTo(BigDecimal.ZERO) != 0){
				DbHelper.execute(ed, "UPDATE Producto SET porDefectoDR=0 WHERE tipo=" + product.tipo + " AND precioEnPorc<>0");	
			} else {
				DbHelper.execute(ed, "UPDATE Producto SET porDefectoDR=0 WHERE tipo=" + product.tipo + " AND precioEnPorc=0");	
			}
			
		}

		// Grabar cambios en producto
		executeWith(ed, 
		"UPDATE Producto SET "+
		"Codigo=?, CodigoNorm=?, "+
		"codigoBarras=?,IdUnidad=" + SqlFormat.formatId(product.unidad.id) + ", "+
		"unidad=?, Descripcion=?, "+
		"DescripcionNorm=?, "+
		"CostoNEXReferencia=" + product.costoNexReferencia + ", "+
		"CostoBruto=" + product.costoBruto + ", "+
		"PrecioNEX=" + product.precioNex + ", "+
		"PrecioBruto=" + product.precioBruto + ", "+
		"PrecioEnPorc=" + product.precioEnPorc + ", "+
		"PrecioSobreQue=" + product.precioSobreQue + ", "+
		"Margen=" + product.margen + ", "+
		"Exento=" + product.impuestos.exento + ", "+
		"Inactivo=" + product.inactivo + ", "+
		"seVende=" + product.seVende + ", "+
		"stockMinimo=" + product.stockMinimo + ", StockMaximo=" + product.stockMaximo + ", "+
		"LlevaStock=" + product.llevaStock + ", "+
		"conIvaRetenido=" + product.impuestos.conIvaRetenido + ", "+
		"EsComisionMartillo=" + product.esComisionMartillo + ", "+
		"idPondPXC=" + product.idPondPXC + ", "+
		"idMarca=" + product.idMarca + ", "+
		"idModelo=" + product.idModelo + ", "+
		"TipoDescuento=" + product.tipoDescuento + ","+
		"descripcionExtensa=?,"+
		"URLFichaTecnica=?,"+
		"ubicacionBodega=?,"+
		"kilos=" + product.kilos + ","+
		"idProveedorPreferido=" + SqlFormat.formatId(product.idProveedorPreferido) + ","+
		"esProductoPromocion=" + product.esProductoPromocion + ","+
		"pedirValorDR=" + product.pedirValorDR + ","+
		"porDefectoDR=" + product.porDefectoDR + ","+
		"esReposicion=" + product.esReposicion + " "+
		"WHERE Id=" + product.id, textValues(product));

		// Actualizar el producto en memoria.
		ProductMemSync.update(ed, product);

		// Borrar impuestos del producto y grabar los impuestos modificados.
		DbHelper.execute(ed, "DELETE FROM ImpProd WHERE IdProducto=" + product.id);

		// Insertar los impuestos que le afectan al producto
		for (int ix = 0; ix < product.impuestos.lista.size(); ix++) {
			Impuesto element = (Impuesto) product.impuestos.lista.get(ix);
			DbHelper.execute(ed, "INSERT INTO ImpProd (IdProducto, IdImpuesto) VALUES (" + product.id + ", " + element.id + ")");
		}

		// Borrar detalles de materia prima del producto y grabar los detalles de materia prima modificados
		DbHelper.execute(ed, "DELETE FROM DetalleMP WHERE IdProducto=" + product.id);

		// Insertar los detalles de materia prima
		for (int ix = 0; ix < product.detallesMateriaPrima.size(); ix++) {
			DetalleMateriaPrima detalleMP = (DetalleMateriaPrima) product.detallesMateriaPrima.get(ix);
			DbHelper.execute(ed, "INSERT INTO DetalleMP (IdProducto, NItem, Cantidad, IdProductoMP) VALUES (" + product.id + ", " + (ix + 1) + ", " + detalleMP.cantidad + ", " + detalleMP.idProductoMp + ")");
		}

		// Borrar detalles de productos Componentes
		DbHelper.execute(ed, "DELETE FROM DetalleES WHERE IdProducto=" + product.id);

		// Insertar los detalles de productos Componentes
		for (int ix = 0; ix < product.detallesComponentes.size(); ix++) {
			ProductComponent detalleES = (ProductComponent) product.detallesComponentes.get(ix);
			DbHelper.execute(ed, "INSERT INTO DetalleES (IdProducto, NItem, Cantidad, IdProductoES) VALUES (" + product.id + ", " + (ix + 1) + ", " + detalleES.cantidad + ", " + detalleES.idProductoEs + ")");
		}

		BrandService.onChange(ed, product.id, product.idMarca);

		PriceListService.recalcProductDetails(ed, product.id, true, true);
	}

	/**
	 * Actualiza solo la fila del producto, sin tocar su stock, impuestos ni detalles.
	 * 
	 * @param ed
	 * @param product
	 */
	static void updateProductRow(DbSession ed, Product product) throws SQLException, AppException {
		// Validar nueva descripcion
		if (Configuracion.permiteDescripcionRepetida == false) {
			if (existsWith(ed, "SELECT * FROM Producto WHERE Descripcion=? AND Id<>" + product.id, new String[] { product.descripcion })) {
				throw new AppException("YA EXISTE otro Producto con esa DESCRIPCIÓN. No se puede modificar.");
			}
		}

		// Validar nuevo código
		if (product.codigo.length() != 0) {
			PreparedStatement ps = prepare(ed, "SELECT id, codigo FROM Producto WHERE Codigo=? AND Id<>" + product.id, new String[] { product.codigo });
			try {
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					if ((rs.getString(2) + "").equalsIgnoreCase(product.codigo)) {
						throw new AppException("YA EXISTE otro Producto con ese CÓDIGO (" + product.codigo + "). No se puede modificar.");
					}
				}
			} finally {
				ps.close();
			}
		}

		// Si el producto está inactivo y tiene stock a la vez
		if (product.inactivo == 1) {
			if (product.llevaStock == 1) {
				throw new AppException("No puede dejar el producto como inactivo y llevarle stock a la vez.");
			}

			// Si el producto está inactivo, el idPondPXC debe ser 0.
			product.idPondPXC = 0;
		}

		// Los productos de tipo 0 conservan el costo NEX grabado; los de
		// tipo 4 toman el CostoNEXReferencia. Esto se debe hacer antes de
		// calcular el costo bruto.
		if (product.tipo == 0) {
			product.costoNex = DbHelper.queryDecimal(ed, "SELECT CostoNEX FROM Producto WHERE Id=" + product.id);
		} else if (product.tipo == 4) {
			DbHelper.execute(ed, "UPDATE Producto SET costoNEX=" + product.costoNexReferencia + " WHERE id=" + product.id);
			product.costoNex = product.costoNexReferencia;
		}

		// Si el producto es exento, el costo bruto es el costoNEX.
		// Si no es exento, se obtiene el % de impuestos para aplicarse
		if (product.impuestos.exento == 0) {
			BigDecimal impuestos;
			impuestos = new BigDecimal(100).add(ValoresDao.loadPorcIva(ed)); // Le sumo el valor del iva
			if (Configuracion.incluirImpuestoAdicional && product.impuestos.lista.size() > 0) { // Si corresponde y hay impuestos aplicados
				impuestos = impuestos.add(TaxDataAccess.loadTax(ed, ((Impuesto) product.impuestos.lista.get(0)).id).valor);
			}

			product.costoBruto = product.costoNex.multiply(impuestos).divide(new BigDecimal(100), 6, BigDecimal.ROUND_HALF_UP);
			product.costoBruto = Util.redondear(product.costoBruto);
		} else {
			product.costoBruto = product.costoNex;
		}

		// Grabar cambios en producto
		executeWith(ed, "UPDATE Producto SET " + "Codigo=?, CodigoNorm=?, " + "codigoBarras=?,IdUnidad=" + SqlFormat.formatId(product.unidad.id) + ", " + "unidad=?, Descripcion=?, " + "DescripcionNorm=?, " + "CostoNEXReferencia=" + product.costoNexReferencia + ", " + "CostoBruto=" + product.costoBruto + ", " + "PrecioNEX=" + product.precioNex + ", " + "PrecioBruto=" + product.precioBruto + ", " + "PrecioEnPorc=" + product.precioEnPorc + ", " + "PrecioSobreQue=" + product.precioSobreQue + ", " + "Margen=" + product.margen + ", " + "Exento=" + product.impuestos.exento + ", " + "Inactivo=" + product.inactivo + ", " + "seVende=" + product.seVende + ", " + "stockMinimo=" + product.stockMinimo + ", StockMaximo=" + product.stockMaximo + ", " + "LlevaStock=" + product.llevaStock + ", " + "conIvaRetenido=" + product.impuestos.conIvaRetenido + ", " + "EsComisionMartillo=" + product.esComisionMartillo + ", " + "idPondPXC=" + product.idPondPXC + ", " + "idMarca=" + product.idMarca + ", " + "idModelo=" + product.idModelo + ", " + "TipoDescuento=" + product.tipoDescuento + "," + "descripcionExtensa=?," + "URLFichaTecnica=?," + "ubicacionBodega=?," + "kilos=" + product.kilos + "," + "idProveedorPreferido=" + SqlFormat.formatId(product.idProveedorPreferido) + "," + "esProductoPromocion=" + product.esProductoPromocion + "," + "pedirValorDR=" + product.pedirValorDR + "," + "porDefectoDR=" + product.porDefectoDR + "," + "esReposicion=" + product.esReposicion + " " + "WHERE Id=" + product.id, textValues(product));

		// Actualizar el producto en memoria.
		ProductMemSync.update(ed, product);
	}
	
	/**
	 * The order must match the "?" placeholders in the INSERT and in both UPDATEs: Codigo,
	 * CodigoNorm, codigoBarras, unidad, Descripcion, DescripcionNorm, descripcionExtensa,
	 * URLFichaTecnica, ubicacionBodega. String.valueOf turns a null field into the text "null".
	 */
	private static String[] textValues(Product product) {
		return new String[] { String.valueOf(product.codigo), String.valueOf(Util.normalizar(product.codigo)), String.valueOf(product.codigoBarras), String.valueOf(product.unidad.nombre), String.valueOf(product.descripcion), String.valueOf(Util.normalizar(product.descripcion)), String.valueOf(product.descripcionExtensa), String.valueOf(product.urlFichaTecnica), String.valueOf(product.ubicacionBodega) };
	}

	/**
	 * The Statement serves only to reach the connection and is closed at once. The returned
	 * PreparedStatement stays open and the caller must close it. Values bind as strings to
	 * parameters 1..n in array order.
	 */
	private static PreparedStatement prepare(DbSession ed, String sql, String[] values) throws SQLException, AppException {
		Statement stmt = DbHelper.createStatement(ed);
		PreparedStatement ps;
		try {
			ps = stmt.getConnection().prepareStatement(sql);
		} finally {
			stmt.close();
		}
		for (int ix = 0; ix < values.length; ix++) {
			ps.setString(ix + 1, values[ix]);
		}
		return ps;
	}

	/**
	 * True when the query returns at least one row.
	 */
	private static boolean existsWith(DbSession ed, String sql, String[] values) throws SQLException, AppException {
		PreparedStatement ps = prepare(ed, sql, values);
		try {
			ResultSet rs = ps.executeQuery();
			return rs.next();
		} finally {
			ps.close();
		}
	}

	private static void executeWith(DbSession ed, String sql, String[] values) throws SQLException, AppException {
		PreparedStatement ps = prepare(ed, sql, values);
		try {
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/**
	 * With subCategoryId -1, only the category's classification is checked. Otherwise the
	 * subcategory, category and classification must all belong together. A mismatch raises
	 * invalidData, which also goes through handleError.
	 */
	public void assignCategories(DbSession ed, Vector products, int classificationId, int categoryId, int subCategoryId) throws AppException {
		try {
			DbHelper.beginTransaction(ed);
			Permisos.verificar(ed, 0);

			if (subCategoryId != -1) {
				// Validar que las categorias tengan el mismo idClasificacion
				if (!DbHelper.exists(ed, "SELECT a.id FROM SubCategoria a, Categoria b WHERE a.idCategoria=b.id AND a.id=" + subCategoryId + " AND b.id=" + categoryId + " AND b.idClasificacion=" + classificationId)) {
					throw AppException.invalidData();
				}
			} else {
				// Validar si la categoria pertenece a la clasificacion
				if (!DbHelper.exists(ed, "SELECT a.id FROM Categoria a WHERE a.id=" + categoryId + " AND a.idClasificacion=" + classificationId)) {
					throw AppException.invalidData();
				}
			}

			reasignarCategorias(ed, products, classificationId, categoryId, subCategoryId);
			
			DbHelper.commit(ed);
		} catch (Exception e) {
			throw DbHelper.handleError(ed, e);
		}
	}
	
	
}
