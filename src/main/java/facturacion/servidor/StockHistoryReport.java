/*
 * Builds the detailed stock-movement history report as a DataTable, with one row for each detail
 * line of an entry, exit, adjustment or transfer vale, joined to its product and to the related
 * document and client or provider where there is one. buildStockHistory first turns its filter
 * arguments into a shared SQL fragment and into info lines on the table. It then joins a set of
 * SELECTs over the vale tables with UNION ALL, using appendUnion for the first ones, and loads the
 * result ordered by vale id. Next it removes rows in Java by document type, guía modalidad and
 * vale kind. Last, it relabels columns, adds totals and sets titles, number formats, links and
 * hidden columns; findCodigoById turns bodega ids into codes from a Bodega table read once per
 * call.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import facturacion.ent.DocumentType;
import facturacion.ent.GuiaDespacho;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Util;

public class StockHistoryReport {
	/**
	 * Every int filter uses -1 for "no filter", and a null range means no date limit. sqlBasic is
	 * appended to every sub-select, so each SELECT must keep the aliases a (vale), d (detail line)
	 * and e (Producto). Every SELECT must also return the same 21 columns in the same order:
	 * A_IDDOC, product id, related doc date, id, type and number, P/C indicator, name, vale date,
	 * vale type, number and title, quantity, code, description, two stock-after values, origin and
	 * destination bodega, unit cost and line total.
	 */
	public static DataTable buildStockHistory(DbSession dbSession, int zero, int idBodega, DateRange rango,
			int idCategoria, int idSubCategoria, int idProducto, String soloItemConEsteCodigoODesc,
			boolean mostrarSoloEntradasAlInventario, boolean mostrarSoloSalidasDelInventario,
			boolean incluirFacturasYBoletas, boolean incluirNotasDeCreditoYDebito, boolean incluirGuiasDeDespacho,
			boolean soloGuiasDeDespachoDeVentaCompra, boolean incluirValesQueNoSeanDeAjuste,
			boolean incluirValesDeAjuste, boolean formatoPdfAgregarCostoActualPonderado, boolean incluirColumnaCostoNex,
			boolean formatoPdfOrdenarSoloEntreV, int idFiltroSezionProveedor, int idFiltroSezionProveedorInverso)
			throws Exception {
		// A blank search text becomes null, so the code/description filter below is skipped
		// instead of matching on an empty string.
		soloItemConEsteCodigoODesc = Util.trim(soloItemConEsteCodigoODesc);
		if (soloItemConEsteCodigoODesc != null && soloItemConEsteCodigoODesc.length() == 0)
			soloItemConEsteCodigoODesc = null;
		DataTable table = new DataTable("HISTORIAL DE MOVIMIENTOS DE STOCK (vista detalle)");
		String sqlBasic = "";
		// Both bounds are inclusive and apply to the vale's emission date (a.FechaEmision), not to
		// the related document's date.
		if (rango != null) {
			sqlBasic += "AND a.FechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' ";
			sqlBasic += "AND a.FechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "' ";
			table.addInfo("Período", "" + rango);
		}

		// The two provider filters each add an IN subquery over purchase invoice detail. Both can
		// be active together and combine with the category filters by AND.
		if (idFiltroSezionProveedor != -1) {
			// Filtrar todos los productos que alguna vez se compró a este proveedor
			sqlBasic += "AND e.id IN (SELECT b.idProducto FROM FacturaC a, DetalleFC b WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND a.idProveedor=" + idFiltroSezionProveedor + " AND b.idProveedor="+idFiltroSezionProveedor+") ";
			table.addInfo("Productos comprados alguna vez a", ProveedorDao.queryNombre(dbSession, idFiltroSezionProveedor));
		}
		if (idFiltroSezionProveedorInverso != -1) {
			// Filtrar todos los productos que alguna vez se compró desde algún otro proveedor distinto de éste
			sqlBasic += "AND e.id IN (SELECT b.idProducto FROM FacturaC a, DetalleFC b WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND a.idProveedor=b.idProveedor AND a.idProveedor<>" + idFiltroSezionProveedorInverso + ") ";
			table.addInfo("Productos comprados alguna vez a algún proveedor distinto de ", ProveedorDao.queryNombre(dbSession, idFiltroSezionProveedorInverso));
		}

		// A subcategory takes precedence: when both ids are set, only ProdSubCat is filtered and
		// idCategoria is ignored.
		if (idSubCategoria != -1) {
			sqlBasic += "AND e.id IN (SELECT a.idProducto FROM ProdSubCat a WHERE a.idSubCategoria=" + idSubCategoria
					+ ") ";
			table.addInfo("Categoría de ítems", SubCategoryService.buildFullName(dbSession, idSubCategoria));
		} else if (idCategoria != -1) {
			sqlBasic += "AND e.id IN (SELECT a.idProducto FROM ProdCat a WHERE a.idCategoria=" + idCategoria + ") ";
			table.addInfo("Categoría de ítems", CategoryStore.queryCategoryName(dbSession, idCategoria));
		}
		if (idProducto != -1) {
			sqlBasic += "AND e.id=" + idProducto + " ";
			table.addInfo("Producto", ProductoDao.queryDescripcion(dbSession, idProducto));
		}
		if (soloItemConEsteCodigoODesc != null) {
			String soloItemConEsteCodigoODesc2 = Util.normalize(soloItemConEsteCodigoODesc);
			sqlBasic += DteImporter.buildCodeDescFilter(soloItemConEsteCodigoODesc2, "e");
			table.addInfo("Filtro código/descripción", soloItemConEsteCodigoODesc2);
		}
		// Snapshot taken before the bodega condition. The transfer SELECTs use it because they
		// must match a.idBodegaOrigen or a.idBodegaDestino instead of d.idBodega.
		String sqlBasicSinFiltroDeBodega = sqlBasic;
		if (idBodega != -1) {
			sqlBasic += "AND d.idBodega=" + idBodega + " ";
			table.addInfo("Bodega", BodegaService.cargarNombre(dbSession, idBodega));
		}

		// These info lines only describe the options. Entry/exit filtering happens by choosing
		// which SELECTs to build, and the document and vale filters are applied after loading, in
		// the row loop. If both direction flags are set, the info shows only "Sólo entradas".
		if (mostrarSoloEntradasAlInventario)
			table.addInfo("Filtro", "Sólo entradas");
		else if (mostrarSoloSalidasDelInventario)
			table.addInfo("Filtro", "Sólo salidas");

		if (!incluirFacturasYBoletas)
			table.addInfo("Filtro", "no se incluyen facturas ni boletas");
		if (!incluirNotasDeCreditoYDebito)
			table.addInfo("Filtro", "no se incluyen notas de crédito/débito");
		// In the row loop, incluirGuiasDeDespacho keeps guías whose modalidad is venta/compra, and
		// soloGuiasDeDespachoDeVentaCompra keeps guías of any other modalidad. Each message names
		// the group that will be dropped.
		if (!incluirGuiasDeDespacho) {
			if (!soloGuiasDeDespachoDeVentaCompra)
				table.addInfo("Filtro", "no se incluyen guías de despacho");
			else
				table.addInfo("Filtro", "no se incluyen guías de despacho de venta/compra");
		} else {
			if (!soloGuiasDeDespachoDeVentaCompra)
				table.addInfo("Filtro", "no se incluyen guías de despacho que no sean de venta/compra");
		}
		if (!incluirValesQueNoSeanDeAjuste) {
			if (!incluirValesDeAjuste)
				table.addInfo("Filtro", "no se incluyen vales no relacionados a documento de compra o venta.");
			else
				table.addInfo("Filtro", "no se incluyen vales de entrada/salida/traspaso.");
		} else {
			if (!incluirValesDeAjuste)
				table.addInfo("Filtro", "no se incluyen vales de ajuste sin documento, o vales de toma de inventario.");
		}

		String sql = "";
		// Usar la columna Producto.costoNEX como costo?
		String precioColumnaEntradas = "d.precioNEX", costoColumnaSalidas = "d.costoNEX";
		// By default entries are valued at the detail line's precioNEX and exits at its costoNEX.
		// With incluirColumnaCostoNex, both use the product's current e.costoNEX.
		if (incluirColumnaCostoNex) {
			precioColumnaEntradas = costoColumnaSalidas = "e.costoNEX";
		}
		// Four entry variants, told apart by what the vale points to: a DTC document with provider
		// (indicator 'P'), a DTV document with client ('C'), a DTV document without client (the
		// only branch that also requires a.anulado=0), or no document at all (NULL date/id,
		// tipoDoc 0).
		if (!mostrarSoloSalidasDelInventario)
			sql = appendUnion(sql, "SELECT a.idDoc AS A_IDDOC, e.id, b.FechaEmision, b.id, b.tipoDoc, "
					+ "b.nDoc, 'P', c.Nombre AS C_NOMBRE, a.fechaEmision, "
					+ DocumentType.VALE_ENTRADA
					+ ", a.numero, a.titulo, "
					+ "d.cantidad, e.codigo, e.descripcion, d.stockPosterior, d.stockPosteriorTotal, d.idBodega, 0, "
					+ precioColumnaEntradas + ", d.cantidad*" + precioColumnaEntradas + " " + "FROM ValeEntrada a, "
					+ "DTC b, Proveedor c, DetalleVE d, Producto e "
					+ "WHERE a.idDocC=b.id AND b.idProveedor=c.id AND a.numero=d.nDoc AND d.idProducto=e.id " + sqlBasic
					+ "UNION ALL " + "SELECT a.idDoc AS A_IDDOC, e.id, b.FechaEmision, b.id, b.tipoDoc, b.nDoc, "
					+ "'C', c.Nombre AS C_NOMBRE, a.fechaEmision, "
					+ DocumentType.VALE_ENTRADA
					+ ", a.numero, a.titulo, "
					+ "d.cantidad, e.codigo, e.descripcion, d.stockPosterior, d.stockPosteriorTotal, d.idBodega, 0, "
					+ precioColumnaEntradas + ", d.cantidad*" + precioColumnaEntradas + " "
					+ "FROM ValeEntrada a, DTV b, Cliente c, DetalleVE d, Producto e "
					+ "WHERE a.idDocV=b.id AND b.idCliente=c.id AND a.numero=d.nDoc AND d.idProducto=e.id " + sqlBasic
					+ "UNION ALL " + "SELECT a.idDoc AS A_IDDOC, e.id, b.FechaEmision, b.id, b.tipoDoc, b.nDoc, "
					+ "'', '' AS C_NOMBRE, a.fechaEmision, "
					+ DocumentType.VALE_ENTRADA
					+ ", a.numero, a.titulo, "
					+ "d.cantidad, e.codigo, e.descripcion, d.stockPosterior, d.stockPosteriorTotal, d.idBodega, 0, "
					+ precioColumnaEntradas + ", d.cantidad*" + precioColumnaEntradas + " "
					+ "FROM ValeEntrada a, DTV b, DetalleVE d, Producto e "
					+ "WHERE a.idDocV=b.id AND a.anulado=0 AND b.idCliente IS NULL AND a.numero=d.nDoc AND d.idProducto=e.id "
					+ sqlBasic + "UNION ALL "
					+ "SELECT a.idDoc AS A_IDDOC, e.id, NULL, NULL, 0, 0, '', '' AS C_NOMBRE, "
					+ "a.fechaEmision, "
					+ DocumentType.VALE_ENTRADA
					+ ", a.numero, a.titulo, "
					+ "d.cantidad, e.codigo, e.descripcion, d.stockPosterior, d.stockPosteriorTotal, d.idBodega, 0, "
					+ precioColumnaEntradas + ", d.cantidad*" + precioColumnaEntradas + " "
					+"FROM ValeEntrada a, DetalleVE d, Producto e "
					+ "WHERE a.idDocC IS NULL AND a.idDocV IS NULL AND a.numero=d.nDoc AND d.idProducto=e.id "
					+ sqlBasic);
		// Exit variants mirror the entry ones: DTV with client ('C'), DTV without client (''), DTC
		// with provider ('P'), and no document (tipoDoc 0).
		if (!mostrarSoloEntradasAlInventario)
			sql = appendUnion(sql, "SELECT a.idDoc AS A_IDDOC, e.id, b.FechaEmision, b.id, b.tipoDoc, "
					+ "b.nDoc, 'C', c.Nombre AS C_NOMBRE, a.fechaEmision, "
					+ DocumentType.VALE_SALIDA
					+ ", a.numero, a.titulo, "
					+ "d.cantidad, e.codigo, e.descripcion, d.stockPosterior, d.stockPosteriorTotal, d.idBodega, 0, "
					+ costoColumnaSalidas
					+ ", d.cantidad*"
					+ costoColumnaSalidas
					+ " "
					+ "FROM ValeSalida a, "
					+ "DTV b, Cliente c, DetalleVS d, Producto e "
					+ "WHERE a.idDocV=b.id AND b.idCliente=c.id AND a.numero=d.nDoc AND d.idProducto=e.id "
					+ sqlBasic + "UNION ALL " + "SELECT a.idDoc AS A_IDDOC, e.id, b.FechaEmision, b.id, b.tipoDoc, "
					+ "b.nDoc, '', '' AS C_NOMBRE, a.fechaEmision, "
					+ DocumentType.VALE_SALIDA
					+ ", a.numero, a.titulo, "
					+ "d.cantidad, e.codigo, e.descripcion, d.stockPosterior, d.stockPosteriorTotal, d.idBodega, 0, "
					+ costoColumnaSalidas
					+ ", d.cantidad*"
					+ costoColumnaSalidas
					+ " "
					+ "FROM ValeSalida a, DTV b, DetalleVS d, Producto e "
					+ "WHERE a.idDocV=b.id AND b.idCliente IS NULL AND a.numero=d.nDoc AND d.idProducto=e.id "
					+ sqlBasic + "UNION ALL " + "SELECT a.idDoc AS A_IDDOC, e.id, b.fechaEmision, b.id, b.tipoDoc, "
					+ "b.nDoc, 'P', c.Nombre AS C_NOMBRE, a.fechaEmision, "
					+ DocumentType.VALE_SALIDA
					+ ", a.numero, a.titulo, "
					+ "d.cantidad, e.codigo, e.descripcion, d.stockPosterior, d.stockPosteriorTotal, d.idBodega, 0, "
					+ costoColumnaSalidas
					+ ", d.cantidad*"
					+ costoColumnaSalidas
					+ " "
					+ "FROM ValeSalida a, "
					+ "DTC b, Proveedor c, DetalleVS d, Producto e "
					+ "WHERE a.idDocC=b.id AND b.idProveedor=c.id AND a.numero=d.nDoc AND d.idProducto=e.id "
					+ sqlBasic + "UNION ALL "
					+ "SELECT a.idDoc AS A_IDDOC, e.id, NULL, NULL, 0, 0, '', '' AS C_NOMBRE, "
					+ "a.fechaEmision, "
					+ DocumentType.VALE_SALIDA
					+ ", a.numero, a.titulo, "
					+ "d.cantidad, e.codigo, e.descripcion, d.stockPosterior, d.stockPosteriorTotal, d.idBodega, 0, "
					+ costoColumnaSalidas
					+ ", d.cantidad*"
					+ costoColumnaSalidas
					+ " "
					+ "FROM ValeSalida a, DetalleVS d, Producto e "
					+ "WHERE a.idDocC IS NULL AND a.idDocV IS NULL AND a.numero=d.nDoc AND d.idProducto=e.id " + sqlBasic);

		// Adjustment quantities carry their sign, so for adjustments the direction filter is a
		// sign test on d.cantidad rather than a choice of table.
		String sqlBasicConFiltroCant = sqlBasic;
		if (mostrarSoloEntradasAlInventario)
			// Tengo que filtrar por cantidades positivas también.
			sqlBasicConFiltroCant += "AND d.cantidad>0 ";
		if (mostrarSoloSalidasDelInventario)
			sqlBasicConFiltroCant += "AND d.cantidad<0 ";
		// Three adjustment variants: tied to a TomaInventario (tipoDoc set to TOMA_INVENTARIO,
		// date b.Fecha, number b.numero, NULL doc id), tied to a DTV with client, and tied to
		// nothing. This fragment and the transfer fragments start with "UNION ALL", so they rely
		// on sql already holding an entry or exit SELECT.
		if (incluirValesDeAjuste)
			sql += "UNION ALL "
					+ "SELECT a.idDoc AS A_IDDOC, e.id, b.Fecha, NULL, "
					+ DocumentType.TOMA_INVENTARIO
					+ ", b.numero, "
					+ "'', '' AS C_NOMBRE, a.fechaEmision, "
					+ DocumentType.VALE_AJUSTE
					+ ", a.numero, a.titulo, "
					+ "d.cantidad, e.codigo, e.descripcion, d.stockPosterior, d.stockPosteriorTotal, d.idBodega, 0, "
					+ costoColumnaSalidas
					+ ", d.cantidad*"
					+ costoColumnaSalidas
					+ " "
					+ "FROM ValeAjuste a, "
					+ "TomaInventario b, DetalleVA d, Producto e "
					+ "WHERE a.nTomaInventario=b.numero AND a.numero=d.nDoc AND d.idProducto=e.id " + sqlBasicConFiltroCant
					+ "UNION ALL "
					+ "SELECT a.idDoc AS A_IDDOC, e.id, b.fechaEmision, b.id, b.tipoDoc, b.nDoc, "
					+ "'C', c.nombre AS C_NOMBRE, a.fechaEmision, "
					+ DocumentType.VALE_AJUSTE
					+ ", a.numero, a.titulo, "
					+ "d.cantidad, e.codigo, e.descripcion, d.stockPosterior, d.stockPosteriorTotal, d.idBodega, 0, "
					+ costoColumnaSalidas
					+ ", d.cantidad*"
					+ costoColumnaSalidas
					+ " "
					+ "FROM ValeAjuste a, DTV b, "
					+ "Cliente c, DetalleVA d, Producto e "
					+ "WHERE a.idDocV=b.id AND b.idCliente=c.id AND a.numero=d.nDoc AND d.idProducto=e.id "
					+ sqlBasicConFiltroCant + "UNION ALL "
					+ "SELECT a.idDoc AS A_IDDOC, e.id, NULL, NULL, 0, 0, '', '' AS C_NOMBRE, "
					+ "a.fechaEmision, "
					+ DocumentType.VALE_AJUSTE
					+ ", a.numero, a.titulo, "
					+ "d.cantidad, e.codigo, e.descripcion, d.stockPosterior, d.stockPosteriorTotal, d.idBodega, 0, "
					+ costoColumnaSalidas
					+ ", d.cantidad*"
					+ costoColumnaSalidas
					+ " "
					+ "FROM ValeAjuste a, DetalleVA d, Producto e "
					+ "WHERE a.nTomaInventario IS NULL AND a.idDocV IS NULL AND a.idDocC IS NULL "
					+ "AND a.numero=d.nDoc AND d.idProducto=e.id " + sqlBasicConFiltroCant;

		// Example of a transfer of 5 units from bodega 1 to bodega 2. Without a bodega filter it
		// is one row with quantity 5, no cost and bodega "B1=>B2". Filtered on bodega 1, it shows
		// as -5. Filtered on bodega 2, it shows as +5.
		if (incluirValesQueNoSeanDeAjuste) {
			// With no bodega filter, a transfer is neither an entry nor an exit. It is listed only
			// when no direction filter is set, with its stored quantity and NULL cost columns.
			if (idBodega == -1) {
				if (!mostrarSoloEntradasAlInventario && !mostrarSoloSalidasDelInventario) // Por defecto
					sql += "UNION ALL "
							+ "SELECT a.idDoc AS A_IDDOC, e.id, b.FechaEmision, b.id, b.tipoDoc, b.nDoc, "
							+ "'', '' AS C_NOMBRE, a.fechaEmision, "
							+ DocumentType.VALE_TRASPASO
							+ ", a.numero, a.titulo, "
							+ "d.cantidad, e.codigo, e.descripcion, d.stockPosterior, d.stockPosteriorTotal, "
							+ "a.idBodegaOrigen, a.idBodegaDestino, NULL, NULL "
							+ "FROM ValeTraspaso a, "
							+ "DTV b, DetalleVT d, Producto e "
							+ "WHERE a.idDocV=b.id AND a.numero=d.nDoc AND d.idProducto=e.id " + sqlBasic
							+ "UNION ALL "
							+ "SELECT a.idDoc AS A_IDDOC, e.id, NULL, NULL, 0, 0, '', '' AS C_NOMBRE, "
							+ "a.fechaEmision, "
							+ DocumentType.VALE_TRASPASO
							+ ", a.numero, a.titulo, "
							+ "d.cantidad, e.codigo, e.descripcion, d.stockPosterior, d.stockPosteriorTotal, "
							+ "a.idBodegaOrigen, a.idBodegaDestino, NULL, NULL "
							+ "FROM ValeTraspaso a, DetalleVT d, Producto e "
							+ "WHERE a.idDocV IS NULL AND a.numero=d.nDoc AND d.idProducto=e.id " + sqlBasic;
			} else {
				// Filtro en Bodega es diferente para traspasos (hay 2 bodegas involucradas).
				if (!mostrarSoloEntradasAlInventario)
					sql += "UNION ALL "
							+ "SELECT a.idDoc AS A_IDDOC, e.id, b.FechaEmision, b.id, b.tipoDoc, b.nDoc, "
							+ "'', '' AS C_NOMBRE, a.fechaEmision, "
							+ DocumentType.VALE_TRASPASO
							+ ", a.numero, a.titulo, "
							+ "-d.cantidad, e.codigo, e.descripcion, d.stockPosterior, d.stockPosteriorTotal, "
							+ "a.idBodegaOrigen, a.idBodegaDestino, "
							+ costoColumnaSalidas
							+ ", -d.cantidad*"
							+ costoColumnaSalidas
							+ " "
							+ "FROM ValeTraspaso a, "
							+ "DTV b, DetalleVT d, Producto e "
							+ "WHERE a.idDocV=b.id AND a.numero=d.nDoc AND d.idProducto=e.id " + sqlBasicSinFiltroDeBodega
							+ " AND a.idBodegaOrigen="
							+ idBodega
							+ " "
							+ "UNION ALL "
							+ "SELECT a.idDoc AS A_IDDOC, e.id, NULL, NULL, 0, 0, '', '' AS C_NOMBRE, "
							+ "a.fechaEmision, "
							+ DocumentType.VALE_TRASPASO
							+ ", a.numero, a.titulo, "
							+ "-d.cantidad, e.codigo, e.descripcion, d.stockPosterior, d.stockPosteriorTotal, "
							+ "a.idBodegaOrigen, a.idBodegaDestino, "
							+ costoColumnaSalidas
							+ ", -d.cantidad*"
							+ costoColumnaSalidas
							+ " "
							+ "FROM ValeTraspaso a, DetalleVT d, Producto e "
							+ "WHERE a.idDocV IS NULL AND a.numero=d.nDoc AND d.idProducto=e.id " + sqlBasicSinFiltroDeBodega
							+ " AND a.idBodegaOrigen=" + idBodega + " ";
				// Incoming side for the filtered bodega: positive quantity, and the stock-after
				// value taken from d.stockPosteriorDestinoTraspaso. The outgoing side above
				// negates d.cantidad and keeps d.stockPosterior.
				if (!mostrarSoloSalidasDelInventario)
					sql += "UNION ALL "
							+ "SELECT a.idDoc AS A_IDDOC, e.id, b.FechaEmision, b.id, b.tipoDoc, b.nDoc, "
							+ "'', '' AS C_NOMBRE, a.fechaEmision, "
							+ DocumentType.VALE_TRASPASO
							+ ", a.numero, a.titulo, d.cantidad, e.codigo, "
							+ "e.descripcion, d.stockPosteriorDestinoTraspaso, "
							+ "d.stockPosteriorTotal, a.idBodegaOrigen, a.idBodegaDestino, "
							+ costoColumnaSalidas
							+ ", d.cantidad*"
							+ costoColumnaSalidas
							+ " "
							+ "FROM ValeTraspaso a, DTV b, DetalleVT d, Producto e "
							+ "WHERE a.idDocV=b.id AND a.numero=d.nDoc AND d.idProducto=e.id " + sqlBasicSinFiltroDeBodega
							+ " AND a.idBodegaDestino="
							+ idBodega
							+ " "
							+ "UNION ALL "
							+ "SELECT a.idDoc AS A_IDDOC, e.id, NULL, NULL, 0, 0, '', '' AS C_NOMBRE, "
							+ "a.fechaEmision, "
							+ DocumentType.VALE_TRASPASO
							+ ", a.numero, a.titulo, d.cantidad, e.codigo, e.descripcion, "
							+ "d.stockPosteriorDestinoTraspaso, d.stockPosteriorTotal, a.idBodegaOrigen, "
							+ "a.idBodegaDestino, "
							+ costoColumnaSalidas
							+ ", d.cantidad*"
							+ costoColumnaSalidas
							+ " "
							+ "FROM ValeTraspaso a, DetalleVT d, Producto e "
							+ "WHERE a.idDocV IS NULL AND a.numero=d.nDoc AND d.idProducto=e.id " + sqlBasicSinFiltroDeBodega
							+ " AND a.idBodegaDestino=" + idBodega + " ";
			}
		}
		// Every SELECT names its first column A_IDDOC so this single ORDER BY can sort the whole
		// union by the vale's idDoc, which is shown as "Orden".
		table.load(dbSession,
				sql + "ORDER BY A_IDDOC ");
		// Raw vale number and numeric vale type are kept in hidden columns before column 7 is
		// replaced by a type name. The loop and the quantity total read "tipoVale" from here.
		table.copyToHidden(10, "nVale");
		table.copyToHidden(9, "tipoVale");
		// Column 3 (related doc id) is taken out before column 1 (product id), so the first index
		// is still valid. After both, tipoDoc sits at 2, the P/C indicator at 4, the vale type at
		// 7, quantity at 10, bodegas at 15 and 16, and cost at 17 and 18.
		table.extractColumn(3, "idDoc");
		table.extractColumn(1, "idProducto");
		int tipoDoc;
		// All bodegas are read once here, so the per-row lookups below scan memory instead of
		// querying.
		DataTable bodegas = DbHelper.queryTable(dbSession, "SELECT id, codigo FROM Bodega");
		// Rows are removed inside the loop. Each removal is followed by i-- so that the row that
		// moves into position i is still examined.
		for (int i = 0; i < table.getRowCount(); i++) {
			tipoDoc = (Integer) table.getValue(i, 2);
			// tipoDoc 0 marks a vale with no related document; its type and number cells are
			// blanked instead of showing 0.
			if (tipoDoc != 0) {
				table.setValue(i, 2, DocumentType.getName(tipoDoc));
			} else {
				table.setValue(i, 2, "");
				table.setValue(i, 3, "");
			}
			table.setValue(i, 7, DocumentType.getValeName(((Integer) table.getValue(i, 7)).intValue()));
			// Column 15 holds the bodega, or the origin for transfers, and column 16 the
			// destination or 0. Bodega ids 1 and 2 with codes "B1"/"B2" become "B1=>B2", while a
			// plain vale shows only "B1". An id not in Bodega yields "".
			String nomBodega = findCodigoById(bodegas, table.getInt(i, 15));
			int bodegaDestinoId = 0;
			if (table.hasValue(i, 16))
				bodegaDestinoId = table.getInt(i, 16);
			if (bodegaDestinoId != 0)
				nomBodega += "=>" + findCodigoById(bodegas, bodegaDestinoId);
			table.setValue(i, 15, nomBodega);
			// Document-type filters apply only to rows with a related document. Facturas/boletas
			// and credit/debit notes are dropped outright when their flag is off.
			if (tipoDoc != 0) {
				if (!incluirFacturasYBoletas
						&& (DocumentType.isFactura(tipoDoc) || DocumentType.isBoleta(tipoDoc))) {
					table.removeRow(i);
					i--;
			}
			else if (!incluirNotasDeCreditoYDebito && (
						DocumentType.isNotaCredito(tipoDoc) || DocumentType.isNotaDebito(tipoDoc))) {
					table.removeRow(i);
					i--;
			}
			else if (DocumentType.isGuiaDespacho(tipoDoc) && (!incluirGuiasDeDespacho ||
					!soloGuiasDeDespachoDeVentaCompra)) {
					if (!incluirGuiasDeDespacho && !soloGuiasDeDespachoDeVentaCompra) {
						table.removeRow(i);
						i--;
					}
					else {
						// El documento relacionado es una guía de despacho; se decide según su modalidad
						String tipoDocRefIndicador = "" + table.getValue(i, 4);
						// Rows with an empty indicator come from DTV documents without a client.
						// No modalidad is looked up, and they are treated like non venta/compra
						// guías.
						if (tipoDocRefIndicador.length() == 0) {
							if (!soloGuiasDeDespachoDeVentaCompra) {
								table.removeRow(i);
								i--;
							}
						} else {
							int idDocRel = table.getInteger(i, "idDoc");
							int modalidad;
							// 'C' rows were joined through DTV, so their modalidad is read from
							// GuiaV; 'P' rows came through DTC and use GuiaC. idDocRel is the
							// related document id saved by extractColumn.
							if (tipoDocRefIndicador.equals("C")) {
								modalidad = DbHelper.queryInt(dbSession, "SELECT modalidad FROM GuiaV WHERE idDoc="+idDocRel);
							}
							else {
								modalidad = DbHelper.queryInt(dbSession, "SELECT modalidad FROM GuiaC WHERE idDoc="+idDocRel);
							}
							if (modalidad==GuiaDespacho.MODALIDAD_VENTA_COMPRA) {
								// Guía de venta/compra. ¿Las queremos?
								if (!incluirGuiasDeDespacho) {
									table.removeRow(i);
									i--;
								}
							} else {
								// Guía que no es de venta/compra. ¿Las queremos?
								if (!soloGuiasDeDespachoDeVentaCompra) {
									table.removeRow(i);
									i--;
								}
							}
						}
					}
				}
				// Toma de inventario rows come only from the adjustment SELECT and follow the same
				// flag that controls whether adjustment vales are queried.
				if (tipoDoc == DocumentType.TOMA_INVENTARIO) {
					// Toma de inventario
					if (!incluirValesDeAjuste) {
						table.removeRow(i);
						i--;
					}
				}
			} else {
				// Es un vale, ¿lo queremos?
				if (!incluirValesQueNoSeanDeAjuste && (!incluirValesDeAjuste
						|| table.getInteger(i, "tipoVale").intValue() != DocumentType.VALE_AJUSTE)) {
					// A vale with no document is removed when non-adjustment vales are excluded
					// and it is not an adjustment kept by incluirValesDeAjuste. For example, with
					// only adjustments wanted, a free ValeEntrada row goes and a free ValeAjuste
					// row stays.
					table.removeRow(i);
					i--;
				}
			}
		}

		// The destination id is no longer needed once merged into the bodega label. From here on,
		// unit cost is column 16 and line total is column 17.
		table.removeColumn(16);
		int idxTotalEntrSal = 10;
		// A quantity total is only meaningful for a single product. With a bodega filter, transfer
		// rows are already signed for that bodega, so a plain column sum gives the net movement.
		if (idProducto != -1) {
			if (idBodega != -1) {
				table.putEntry("Total Ent-Sal.", Util.format(table.sumDecimal(idxTotalEntrSal), DataTable.DECIMALS));
			} else {
				// Suma de cantidades sin contar los traspasos
				BigDecimal val = BigDecimal.ZERO;
				// Without a bodega filter, transfer rows carry an unsigned quantity and do not
				// change total stock, so they are left out. For example, entry 10, exit -3 and
				// transfer 5 give 7, not 12.
				int k = 0;
				while (k < table.getRowCount()) {
					// tipoVale como indicador si suma el total o no
					if (table.getInteger(k, "TipoVale").intValue() != DocumentType.VALE_TRASPASO)
						val = val.add(table.getDecimal(k, idxTotalEntrSal));
					k++;
				}
				table.putEntry("Total Ent-Sal.", Util.format(val, DataTable.DECIMALS));
			}
		}
		// Money total is the sum of the "Cantidad x Costo" column, shown only when a cost column
		// is shown.
		if (formatoPdfAgregarCostoActualPonderado || incluirColumnaCostoNex) {
			table.addInfo("Total Ent-Sal. $", table.formatColumnTotal(17));
		}

		int idxCantFmt = 10;

		// Titles must line up one-to-one with the 18 columns left after the extractions and the
		// removal of the destination column.
		String[] nombresColumnasAMostrar = { "Orden", "Fecha doc.rel.", "Tipo doc.rel.", "N° doc.rel.", "CP", "Cliente/proveedor",
				"Fecha Vale", "Tipo Vale", "N° Vale", "Título Vale", "Cantidad", "Código", "Producto", "S.Post.Bod.",
				"S.Post.Tot.",
				"Bodega", "Costo Actual", "Cantidad x Costo" };

		table.setColumnTitles(nombresColumnasAMostrar);
		// Marks as numeric the quantity column, the two stock-after columns and the two cost
		// columns.
		table.setNumericColumns(new int[]{idxCantFmt, 13, 14, 16, 17});
		table.setDecimals(16, 2);
		table.setDecimals(17, 2);
		// Code and description cells link to the product through the hidden idProducto column kept
		// by extractColumn.
		table.setKeyLink(11, "Producto.codigo", "idProducto", true);
		table.setEntityLink(12, "Producto.descripcion", "idProducto");
		table.setColumnWidth("Bodega", 10);
		if (!formatoPdfAgregarCostoActualPonderado && !incluirColumnaCostoNex) {
			// Ocultar las columnas de costo
			table.setColumnHidden(17, true);
			table.setColumnHidden(16, true);
		}
		if (formatoPdfAgregarCostoActualPonderado)
			table.putEntry("Costo Actual", "Costo");
		if (idBodega == -1) {
			// Ocultar la columna 14 si no está activo el filtro de bodega
			table.setColumnHidden(14, true);
		}
		if (formatoPdfOrdenarSoloEntreV) {
			table.setColumnFlag("Cliente/proveedor", true);
			table.setColumnFlag("Fecha doc.rel.", true);
			table.setColumnFlag("Orden", true);
		}
		return table;
	}

	/**
	 * Linear search over rows of (id, codigo). Returns the first match as text, or "" when the id
	 * is absent, as with 0.
	 */
	private static String findCodigoById(DataTable tabla, int id) {
		for (int i = 0; i < tabla.getRowCount(); i++) {
			if (tabla.getInt(i, 0) == id)
				return "" + tabla.getValue(i, 1);
		}
		return "";
	}

	/**
	 * The separator is added only between fragments. For example, "" and "SELECT 1 " give "SELECT
	 * 1 ", and then "SELECT 2" gives "SELECT 1 UNION ALL SELECT 2". Each fragment must therefore
	 * end with a space.
	 */
	private static String appendUnion(String seedBase, String str) {
		if (seedBase.length()!=0)
			return seedBase+"UNION ALL "+str;
		else
			return str;
	}
}
