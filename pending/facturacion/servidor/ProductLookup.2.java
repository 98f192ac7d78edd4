package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.Caracteristica;
import facturacion.ent.CostoProveedor;
import facturacion.ent.DocumentType;
import facturacion.ent.Product;
import facturacion.ent.ProductCostEntry;
import facturacion.ent.ProductCostGroup;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.Util;

/**
 * Consultas de productos: listados con stock, con precios por lista/bodega,
 * por categoría y con sus caracteristicas, y guardado de caracteristicas.
 */
public class ProductLookup {

    public DataTable listarProductosPrecio(DbSession session, int idUsuario, int inactivos, boolean conStockBod, boolean conStock, int idBodega, String busq, int idListaPrecio, int idBodegaSucursal, int idSucursalVenta, int tipoPrecio, boolean soloProductosSeVende, BigDecimal kilosCosecha, boolean cosecha) throws AppException {
        try {
			// The read begins before the permission check, so a denied access still passes through
			// handleException.
			DbHelper.beginRead(session);
            Permisos.checkAccess(session,0);
			// Harvest kilos reach the price calculation only when cosecha is set; otherwise null
			// is passed.
			if (!cosecha)
				kilosCosecha = null;
			DataTable d = listarProductosListaPrecio(session, idUsuario, inactivos, conStockBod, conStock, idBodega, busq, idListaPrecio, idBodegaSucursal, idSucursalVenta, soloProductosSeVende, tipoPrecio, kilosCosecha, -1, -1);
			// Above MAX_ROWS the method returns null instead of a truncated table, so callers must
			// handle null. The read is ended on this path too.
			if (d.getRowCount() > DocumentType.MAX_ROWS) {
				DbHelper.endRead(session);
                return null;
			}
            
			d.setLookupColumn(0, "Producto.codigo", "id", true);
			d.setLookupColumn(1, "Producto.descripcion", "id");
            
			DbHelper.endRead(session);
            return d;
        }
        catch (Exception exc) {
			throw(DbHelper.handleException(session, exc));
        }
    }
        
        
    public DataTable listarProductosPrecioCategoria(DbSession session, int idUsuario, int inactivos, boolean conStockBod, boolean conStock, int idBodega, String busq, int idListaPrecio, int idBodegaSucursal, int idSucursalVenta, int tipoPrecio, boolean soloProductosSeVende, BigDecimal kilosCosecha, boolean cosecha, int idCategoria, int idSubCategoria) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.checkAccess(session,0);
			if (!cosecha)
				kilosCosecha = null;
			DataTable d = listarProductosListaPrecio(session, idUsuario, inactivos, conStockBod, conStock, idBodega, busq, idListaPrecio, idBodegaSucursal, idSucursalVenta, soloProductosSeVende, tipoPrecio, kilosCosecha, idCategoria, idSubCategoria);
			if (d.getRowCount() > DocumentType.MAX_ROWS) {
				DbHelper.endRead(session);
                return null;
			}
            
			d.setLookupColumn(0, "Producto.codigo", "id", true);
			d.setLookupColumn(1, "Producto.descripcion", "id");
            
			DbHelper.endRead(session);
            return d;
        }
        catch (Exception exc) {
			throw(DbHelper.handleException(session, exc));
        }
    }

    
    static DataTable consultarProductosStock(DbSession session, int idUsuario, int inactivos, boolean conStock, boolean conStockBod, boolean soloProductosSeVende, int idBodega, String busq, int idCategoria, int idSubCategoria) throws SQLException, AppException {
		long t1 = System.currentTimeMillis();
        DataTable d = new DataTable();
		// When membership is enabled the query reads ProductoMem, which must expose the same
		// columns as Producto.
		String tab = (Membership.isEnabled(session)?"ProductoMem":"Producto");
		Statement stm = DbHelper.createStatement(session);
		String sql;
		// With a warehouse, the join on ProdBod drops products that have no row for it. Without
		// one, B_STOCK is NULL so rows keep the same shape.
		if (idBodega != -1) {
			sql = "SELECT a.Id, a.Codigo, a.codigoBarras, a.LlevaStock, b.stock AS B_STOCK, a.Stock, a.Descripcion, a.tieneImagen FROM "+tab+" a, ProdBod b WHERE a.id=b.idProducto AND b.idBodega="+idBodega+" AND a.tipo=0 ";
		} else {
			sql = "SELECT a.Id, a.Codigo, a.codigoBarras, a.LlevaStock, NULL AS B_STOCK, a.Stock, a.Descripcion, a.tieneImagen FROM "+tab+" a WHERE a.tipo=0 ";
		}
		// A category takes precedence, and the subcategory is ignored when both are set.
		if (idCategoria != -1) {
            sql+= "AND a.id IN (SELECT a.idProducto FROM ProdCat a WHERE idCategoria="+idCategoria+") ";
        } else if (idSubCategoria != -1) {
            sql+= "AND a.id IN (SELECT a.idProducto FROM ProdSubCat a WHERE idSubCategoria="+idSubCategoria+") ";
        }
		// Any other inactivos value adds no filter, so both active and inactive products are
		// listed.
		if (inactivos == DocumentType.ACTIVE_ONLY)  //sin productos inactivos
			sql+= "AND a.Inactivo=0 ";
		else if (inactivos == DocumentType.INACTIVE_ONLY)  //solo productos inactivos
			sql+= "AND a.Inactivo=1 ";
			
		if (conStock)  //llevan stock
			sql+= "AND a.LlevaStock=1 ";

		if (conStockBod) {  //tienen stock en bodega
			if (idBodega != -1) {
				sql+= " AND a.Id IN (SELECT IdProducto FROM ProdBod WHERE IdBodega="+idBodega+" AND Stock>0) ";
			} else {
				sql+= " AND a.Stock>0 ";
			}
		}

		if (soloProductosSeVende)
			sql+= " AND a.seVende=1 ";
			
		if (busq != null) {
			sql+= DteImporter.buildCodeDescFilter(busq,"a");
        }
        
        // With permission 7016 the user's own subcategory, or else category, is ANDed onto the
        // caller's filters, so the result is their intersection. Values of 0 or less mean no
        // restriction, and a user with no Usuario row for the nick gets an error.
        if (Permisos.hasPermission(session,7016)) {
            DataTable d1 = DbHelper.queryTable(session,"SELECT idCategoria, idSubCategoria FROM Usuario WHERE nick='"+session.nick+"'");
            if (d1.getRowCount() == 0)
                throw new AppException("No tiene permiso para seleccionar producto (usuario no tiene categoría de productos asignada)");
            //si tiene una subcategoria, seleccionar solo dentro de esa subcategoría
            //si no tiene subcategoria pero tiene categoria, solo de ésa categoria
            //si no tiene categoria tampoco, seleccionar cualquier categoria
            int idCatPerm = d1.getInt(0,0);
            int idSubCatPerm = d1.getInt(0,1);
            if (idSubCatPerm > 0)
                sql+= "AND a.id IN (SELECT idProducto FROM ProdSubCat WHERE idSubCategoria="+idSubCatPerm+") ";
            else if (idCatPerm > 0)
                sql+= "AND a.id IN (SELECT idProducto FROM ProdCat WHERE idCategoria="+idCatPerm+") ";
        }
		
		// ORDER BY is appended last, so every filter must be added before this point.
		ResultSet rs = stm.executeQuery(sql+"ORDER BY DescripcionNorm");
		while (rs.next()) {
			Vector v = new Vector();
			int idProducto = rs.getInt("id");
			// Rows with id 0 are never listed.
			if (idProducto == 0)
				continue;
			// Values are added in a fixed order. The column names and formats set after the loop
			// refer to these positions, so reordering the adds means updating them.
			v.add(idProducto);
			v.add(rs.getString("codigo"));
			v.add(rs.getString("descripcion"));
			v.add(rs.getBigDecimal("B_STOCK"));
			v.add(rs.getBigDecimal("Stock"));
			v.add(rs.getInt("LlevaStock"));
			v.add(rs.getString("CodigoBarras"));
			v.add(rs.getInt("tieneImagen"));
            d.addRow(v);
		}
		d.setColumnName(7, "tieneImagen");
		d.setColumnName(6, "CodigoBarras");
		d.setColumnName(5, "LlevaStock");
		d.setColumnName(0, "Id");
		stm.close();
		d.setHeaders(new String[]{"Código","Descripción","Stock Bod","Stock Total"});
		d.setColumnFormat(2, DataTable.QUANTITY_FORMAT);
		d.setColumnFormat(3, DataTable.QUANTITY_FORMAT);
		d.setNumericColumns(new int[]{2,3});
		long t2 = System.currentTimeMillis();
		// Elapsed time is printed to standard output on every call.
		System.out.println("tiempo2= "+(t2-t1)+" ms");
        return d;
	}

	
	static DataTable listarProductosListaPrecio(DbSession session, int idUsuario, int inactivos, boolean conStock, boolean conStockBod, int idBodega, String busq, int idListaPrecio, int idBodegaSucursal, int idSucursalVenta, boolean soloProductosSeVende, int tipoPrecio, BigDecimal kilosCosecha, int idCategoria, int idSubCategoria) throws SQLException {
		long t1 = System.currentTimeMillis();
        int conStockMin = 0;
		DataTable d = new DataTable();
		// The same column name builds the SELECT and reads the result set, so both change
		// together.
		String colPrecio = "precioNEX";
		if (tipoPrecio == 1)  //bruto
			colPrecio = "precioBruto";
		String tab = (Membership.isEnabled(session)?"ProductoMem":"Producto");
        Statement stm = DbHelper.createStatement(session);
		String sql;
		// Joining DetalleLP keeps only products that have a row in the given price list. With a
		// warehouse, products lacking a ProdBod row for it are dropped as well.
		if (idBodega != -1) {
			sql = "SELECT a.Id, a.Codigo, a.codigoBarras, a.LlevaStock, c.stock AS C_STOCK, a.Stock, a.descripcion, b."+colPrecio+", a.tieneImagen "+
				  "FROM "+tab+" a, DetalleLP b, ProdBod c WHERE a.id=b.idProducto AND a.id=c.idProducto "+
				  "AND b.idListaPrecios="+idListaPrecio+" AND c.idBodega="+idBodega+" AND a.Tipo=0 ";
		} else {
			sql = "SELECT a.Id, a.Codigo, a.codigoBarras, a.LlevaStock, NULL AS C_STOCK, a.Stock, a.descripcion, b."+colPrecio+", a.tieneImagen "+
				  "FROM "+tab+" a, DetalleLP b WHERE a.id=b.idProducto AND b.idListaPrecios="+idListaPrecio+" AND a.Tipo=0 ";
		}
		if (idCategoria != -1) {
            sql+= "AND a.id IN (SELECT a.idProducto FROM ProdCat a WHERE idCategoria="+idCategoria+") ";
        } else if (idSubCategoria != -1) {
            sql+= "AND a.id IN (SELECT a.idProducto FROM ProdSubCat a WHERE idSubCategoria="+idSubCategoria+") ";
        }
		if (inactivos == DocumentType.ACTIVE_ONLY)  //sin productos inactivos
			sql+= "AND a.Inactivo=0 ";
		else if (inactivos == DocumentType.INACTIVE_ONLY)  //solo productos inactivos
			sql+= "AND a.Inactivo=1 ";
			
		if (conStockMin != 0)  //llevan stock
			sql+= "AND a.LlevaStock=1 ";

		if (conStock) {  //tienen stock en bodega
			if (idBodega != -1) {
				sql+= " AND a.Id IN (SELECT IdProducto FROM ProdBod WHERE IdBodega="+idBodega+" AND Stock>0) ";
			} else {
				sql+= " AND a.Stock>0 ";
			}
		}
		
		if (conStockBod)
			sql+= " AND a.seVende=1 ";
			
		if (busq != null) {
			sql+= DteImporter.buildCodeDescFilter(busq,"a");
        }
        
		ResultSet rs = stm.executeQuery(sql+"ORDER BY a.descripcionNorm");
		while (rs.next()) {
			Vector v = new Vector();
			v.add(rs.getInt("Id"));
			v.add(rs.getString("Codigo"));
			v.add(rs.getString("Descripcion"));
			v.add(rs.getBigDecimal("C_STOCK"));
			v.add(rs.getBigDecimal("Stock"));
			v.add(rs.getInt("LlevaStock"));
			v.add(rs.getString("CodigoBarras"));
			v.add(rs.getBigDecimal(colPrecio));
			v.add(rs.getInt("tieneImagen"));
            d.addRow(v);
		}
		d.setColumnName(8, "tieneImagen");
		d.setColumnName(6, "codigoBarras");
		d.setColumnName(5, "llevaStock");
		d.setColumnName(0, "id");
		stm.close();
		// The price cell is column 4 in DataTable's indexing. It matches this header, the
		// AMOUNT_FORMAT below and the setValueAt calls in the discount loop.
		d.setHeaders(new String[]{"Código","Descripción","Stock Bod","Stock Total","$ Precio U."});
		d.setColumnFormat(2, DataTable.QUANTITY_FORMAT);
		d.setColumnFormat(3, DataTable.QUANTITY_FORMAT);
		d.setColumnFormat(4, DataTable.AMOUNT_FORMAT);
		d.setNumericColumns(new int[]{2,3,4});
		long t2 = System.currentTimeMillis();
		System.out.println("tiempo1= "+(t2-t1)+" ms");
        
        // Prices are recomputed only when a sales branch or branch warehouse is given, with one
        // obtenerPrecio call per row, so the cost grows with the row count. A null result or null
        // price keeps the list price. A nonzero discount turns the cell into text, the formatted
        // price followed by "(-10%)" for a 10 discount, so that cell is no longer a BigDecimal.
        if (idSucursalVenta > 0 || idBodegaSucursal != -1) {
            //recalcula el precio de cada fila; si hay descuento lo muestra junto al precio
            for (int i=0;i<d.getRowCount();i++) {
                CostoProveedor cp = CargadorListaPrecios.obtenerPrecio(session, idUsuario, idSucursalVenta, d.getInteger(i,"id"), idListaPrecio, idBodegaSucursal, tipoPrecio, kilosCosecha, true, soloProductosSeVende, false);
                if (cp != null && cp.precio != null) {
                    if (cp.porcDescuento != null && cp.porcDescuento.compareTo(BigDecimal.ZERO) != 0) {
                        d.setValueAt(i,4, Util.formatNumber(cp.precio)+"(-"+Util.formatNumber(cp.porcDescuento)+"%)");
                    } else {
                        d.setValueAt(i,4, cp.precio);
                    }
                }
            } 
        }
		long t3 = System.currentTimeMillis();
		System.out.println("tiempo2= "+(t3-t1)+" ms. "+d.getRowCount()+" filas");
		return d;
	}
    
	
	/**
	 * Each StockPrecio row runs its own StockPrecioVale query to fill its vales. A product with no
	 * rows yields an empty vector.
	 */
	static Vector listarStockPrecios(DbSession session, int idProducto) throws SQLException {
		Statement stm = DbHelper.createStatement(session);
		ResultSet rs = stm.executeQuery("SELECT * FROM StockPrecio b WHERE b.IdProducto="+idProducto+" ORDER BY nItem");
		Vector v = new Vector();
		while (rs.next()) {
			ProductCostGroup sp = new ProductCostGroup();
			sp.idProducto = idProducto;
			sp.nItem = rs.getInt("nItem");
			sp.stock = rs.getBigDecimal("Stock");
			sp.costoNex = rs.getBigDecimal("costoNEX");
			
			Statement stm1 = DbHelper.createStatement(session);
			ResultSet rs1 = stm1.executeQuery("SELECT * FROM StockPrecioVale b WHERE b.IdProducto="+idProducto+" AND b.nItem="+sp.nItem+" ORDER BY nItem");
			while (rs1.next()) {
				ProductCostEntry spv = new ProductCostEntry();
				spv.idProducto = idProducto;
				spv.nItem = sp.nItem;
				spv.stock = rs1.getBigDecimal("Stock");
				spv.idVale = rs1.getInt("idVale");
				sp.vales.add(spv);
			}
			stm1.close();
			v.add(sp);
		}
		stm.close();
		return v;
	}
    
	
    
    //productos del tipo idTipo
    public Vector listarProductos(DbSession session, int idTipo, int inactivos) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.checkAccess(session,0);
			Vector v = consultarProductosTipo(session, idTipo, inactivos);
            DbHelper.endRead(session);            
			return v;
        } catch (Exception exc) {
            throw(DbHelper.handleException(session, exc));
        }
    }
	
	
	/**
	 * This query always reads Producto, even when membership is enabled.
	 */
	static Vector consultarProductosTipo(DbSession session, int idTipo, int inactivos) throws SQLException {
		Vector v = new Vector();
		String sql = "SELECT Id, Descripcion, PrecioEnPorc, PrecioNEX, PrecioBruto, PrecioSobreQue FROM Producto WHERE Tipo="+idTipo+" ";
		if (inactivos == DocumentType.ACTIVE_ONLY)  //sin productos inactivos
			sql+= "AND Inactivo=0 ";
		else if (inactivos == DocumentType.INACTIVE_ONLY)  //solo productos inactivos
			sql+= "AND Inactivo=1 ";

		Statement stm = DbHelper.createStatement(session);
		ResultSet r = stm.executeQuery(sql+"ORDER BY Descripcion");
		while (r.next()) {
			Product p = new Product();
			p.id = r.getInt("Id");
			// Products with id 2 or less are never returned.
			if (p.id <= 2)
				continue;
			p.descripcion = r.getString("Descripcion");
			p.precioEnPorc = r.getBigDecimal("PrecioEnPorc");
			p.precioNex = r.getBigDecimal("PrecioNEX");
			p.precioBruto = r.getBigDecimal("PrecioBruto");
			p.precioSobreQue = r.getInt("PrecioSobreQue");
			v.add(p);
		}
		stm.close();
		return v;
    }
    
	
	/**
	*	Obtiene los productos comprendidos bajo una categoría o subcategoría específica
	*/
	public DataTable listarProductosPorCategoria(DbSession session, int idCategoria, int idSubCategoria, int inactivos, boolean conStock) throws AppException {
		try {
            DbHelper.beginRead(session);
            Permisos.checkAccess(session,0);
			DataTable d = consultarProductosCategoria(session, idCategoria, idSubCategoria, inactivos, conStock);
			DbHelper.endRead(session);
			return d;
		} catch (Exception exc) {
			throw(DbHelper.handleException(session, exc));
        }        
	}
	
	
	static DataTable consultarProductosCategoria(DbSession session, int idCategoria, int idSubCategoria, int inactivos, boolean consVentas) throws SQLException {
		String tab = (Membership.isEnabled(session)?"ProductoMem":"Producto");
		String sql;
		// Here a subcategory takes precedence over a category. Without either, every product with
		// a positive id is listed.
		if (idSubCategoria != -1) {
			sql = "SELECT a.Id, a.Codigo, a.Descripcion, a.Tipo FROM "+tab+" a, ProdSubCat b "+
			"WHERE a.id=b.idProducto AND b.idSubCategoria="+idSubCategoria+" ";
		} else if (idCategoria != -1) {
			sql = "SELECT a.Id, a.Codigo, a.Descripcion, a.Tipo FROM "+tab+" a, ProdCat b "+
			"WHERE a.id=b.idProducto AND b.idCategoria="+idCategoria+" ";
		} else {
			sql = "SELECT a.Id, a.Codigo, a.Descripcion, a.Tipo FROM "+tab+" a "+
			"WHERE a.id>0 ";
		}
		if (inactivos == DocumentType.ACTIVE_ONLY)  //sin productos inactivos
			sql+= "AND a.Inactivo=0 ";
		else if (inactivos == DocumentType.INACTIVE_ONLY)  //solo productos inactivos
			sql+= "AND a.Inactivo=1 ";
		// Products of tipo above 0 pass regardless of stock. Tipo 0 products need stock above
		// zero.
		if (consVentas)
			sql+= "AND (a.Stock>0 OR a.Tipo>0) ";
		sql+= "ORDER BY a.DescripcionNorm";
		DataTable d = new DataTable();
		Statement stm = DbHelper.createStatement(session);
		ResultSet rs = stm.executeQuery(sql);
		while (rs.next()) {
			int nc = rs.getInt("Id");
			if (nc == 0)
				continue;
			// The column order is codigo, descripcion, id, tipo. Only the first two get headers,
			// and id and tipo are found by the names set below.
			d.addRowValues(new Object[]{rs.getString("codigo"),rs.getString("descripcion"),nc,rs.getInt("tipo")});
		}
		stm.close();
		d.setColumnName(3, "tipo");
		d.setColumnName(2, "id");
		d.setHeaders(new String[]{"Código","Descripción"});
		return d;
	}
	
	
	/**
	*	Obtiene una tabla con los productos, donde se muestran los valores de cada caracteristica elegida, según niveles de categorías
    *   @param caracteristicas vector que contiene los ID de las caracteristicas a mostrar para cada producto.
	*/		
	public DataTable listarProductosCaracteristicas(DbSession session, int idCategoria, int idSubCategoria, int inactivos, boolean conStock, Vector caracteristicas) throws AppException {
		try {
            DbHelper.beginRead(session);
            Permisos.checkAccess(session,0);
			DataTable d = consultarProductosCategoria(session, idCategoria, idSubCategoria, inactivos, conStock);
            Vector carItems = new Vector();
            // All features are loaded before any column is added. A single missing one aborts the
            // whole listing.
            for (int i=0;i<caracteristicas.size();i++) {
                Caracteristica car = ProductFeatureService.loadFeature(session, (Integer) caracteristicas.get(i));
                if (car == null)
                    throw new AppException("Ha indicado una característica a mostrar que YA NO EXISTE. Favor repetir la operación desde el principio.");
                carItems.add(car);
            }
            // Feature values go at 2+z, the same offsets used for the titles below.
            d.addColumns(carItems.size(), null);  //agregar columnas vacías que se llenarán a continuación
            String [] titulos = new String[2+carItems.size()];
            titulos[0] = "Código";
            titulos[1] = "Descripción";
            for (int i=0;i<carItems.size();i++) {
                Caracteristica car = (Caracteristica) carItems.get(i);
                titulos[2+i] = car.glosa;
            }
            d.setHeaders(titulos);
			for (int i=0;i<d.getRowCount();i++) {
                int idProducto = d.getInteger(i,"id");
                for (int z=0;z<carItems.size();z++) {
                    Caracteristica car = (Caracteristica) carItems.get(z);
                    // A value is shown only when exactly one row exists and holds 1 or 0.
                    // Otherwise the cell stays unset.
                    if (car.tipo == 1) {  //SI o NO
                        DataTable tcar = DbHelper.queryTable(session, "SELECT a.siono FROM CaracProd a WHERE a.idProducto="+idProducto+" AND a.idCarac="+car.id);
                        if (tcar.getRowCount() == 1) {
                            int c = tcar.getInt(0,0);
                            if (c == 1)
                                d.setValueAt(i, 2+z, "sí");
                            else if (c == 0)
                                d.setValueAt(i, 2+z, "no");
                        }
                    } else {  //LISTA
                        // List values are joined with commas in nItem order. A product with none
                        // gets an empty string.
                        DataTable tcar = DbHelper.queryTable(session, "SELECT b.glosa FROM ValorCaracProd a, ValorCaracProdPos b WHERE a.idValor=b.id AND a.idProducto="+idProducto+" AND a.idCarac="+car.id+" ORDER BY b.nItem");
                        String s = "";
                        for (int x=0;x<tcar.getRowCount();x++) {
                            if (x > 0)
                                s+= ",";
                            s+= tcar.getValue(x,0);
                        }
                        d.setValueAt(i, 2+z, s);
                    }
                }
            }
            
            DbHelper.endRead(session);
            return d;
		} catch (Exception exc) {
			throw(DbHelper.handleException(session, exc));
        }        
	}

	
	/**
	*	Guarda una característica tipo SI o NO para los productos indicados
	*/	
	public void guardarCaracteristicaUnica(DbSession session, Vector idProductos, int idCaracteristica, int siOno) throws AppException {
		try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session,0);
			
			// The single yes/no value is wrapped in a one-element vector so both save paths share
			// saveCaracteristicaProducto.
			saveCaracteristicaProducto(session, idProductos, idCaracteristica, Util.vectorOf(siOno));
			
            // Commit is reached only if the save succeeds. Any exception goes to handleException
            // instead.
            DbHelper.commitTransaction(session);
		} catch (Exception exc) {
			throw(DbHelper.handleException(session, exc));
        }        	
	}
		
	
	/**
	*	Método que guarda caracteristicas con diferentes valores para un mismo idProducto
	*/	
	public void guardarCaracteristicas(DbSession session, Vector idProductos, int idCaracteristica, Vector listaEncontrados) throws AppException {
		try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session,0);
			
			Util.normalizeVector(listaEncontrados);
			
			saveCaracteristicaProducto(session, idProductos, idCaracteristica, listaEncontrados);
			
            DbHelper.commitTransaction(session);
		} catch (Exception exc) {
			throw(DbHelper.handleException(session, exc));
        }        	
	}

}
