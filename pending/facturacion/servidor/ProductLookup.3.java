package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.DetalleDocumento;
import facturacion.ent.Product;
import facturacion.ent.ProductoCambio;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.IdTipo;
import reutil.Permisos;
import reutil.Util;

/**
 * Product lookups and ProveProd writes. Public methods open a read or a transaction on the session
 * and send any exception through DbHelper.wrapException. The static query helpers run inside
 * whatever the caller has opened.
 */
public class ProductLookup {

    /**
     * Runs inside the caller's transaction and opens none of its own. If the product and supplier
     * pair already exists it throws. Only then is the message built, from the description cut to
     * 100 characters, the code and the supplier name.
     */
    static void insertProveProd(DbSession con, ProductoCambio p) throws SQLException, AppException {
        if (DbHelper.exists( con, "SELECT * FROM ProveProd WHERE IdProducto=" + p.idProducto 
                                       + " AND IdProveedor=" + p.idProveedor)) {
            String codigo = queryCodigo(con, p.idProducto);
            String descripcion = queryDescripcion(con, p.idProducto);
            String nombre = SupplierLookup.queryNombre( con, p.idProveedor);
            throw new AppException("YA EXISTE el registro del proveedor para el producto."
                        + "\nSi desea modificarlo encuéntrelo y modifíquelo."
                        + "\n\nProducto: " + Util.truncate(descripcion, 100) + " (Cód: " + codigo + ")"
                        + "\nProveedor: " + nombre);
        }

        DbHelper.execute( con, "INSERT INTO ProveProd (IdProducto, IdProveedor, Codigo, CostoNEX, PorcDescuento, MontoDescuento, Obs) VALUES (" 
                                       + p.idProducto + ", " + p.idProveedor + ", '" + sqlText(p.codigo) + "', "
                                       + p.costoNEX + ", " + p.porcDescuento + ", " + p.montoDescuento + ",'" + sqlText(p.obs) + "')");
    }

    public void saveProveProd(DbSession con, ProductoCambio p) throws AppException {
        try {
            DbHelper.beginTransaction( con);
            // Validation runs after the transaction is opened, so a validation failure also goes
            // through wrapException with this session.
            p.validate();
            Permisos.check(con, 0);
            upsertProveProd(con, p);
            DbHelper.commitTransaction( con);
        } catch (Exception e) {
            throw DbHelper.wrapException( con, e);
        }
    }

    /**
     * Keyed by the pair IdProducto and IdProveedor. An existing row has all its other columns
     * overwritten; otherwise a row is inserted. The caller supplies the transaction.
     */
    static void upsertProveProd(DbSession con, ProductoCambio p) throws AppException, SQLException {
        if (DbHelper.exists( con, "SELECT * FROM ProveProd WHERE IdProducto=" + p.idProducto 
                                       + " AND IdProveedor=" + p.idProveedor)) {
            DbHelper.execute( con, "UPDATE ProveProd SET Codigo='" + sqlText(p.codigo) 
                                           + "', CostoNEX=" + p.costoNEX
                                           + ", PorcDescuento=" + p.porcDescuento
                                           + ", MontoDescuento=" + p.montoDescuento
                                           + ", Obs='" + sqlText(p.obs) + "' "
                                           + "WHERE IdProducto=" + p.idProducto 
                                           + " AND IdProveedor=" + p.idProveedor);
        } else {
            DbHelper.execute( con, "INSERT INTO ProveProd (IdProducto, IdProveedor, Codigo, CostoNEX, PorcDescuento, MontoDescuento, Obs) VALUES (" 
                                           + p.idProducto + ", " + p.idProveedor + ", '" + sqlText(p.codigo) + "', "
                                           + p.costoNEX + ", " + p.porcDescuento + ", " + p.montoDescuento + ",'" + sqlText(p.obs) + "')");
        }
    }

    public void deleteProveProd(DbSession con, int idProducto, int idProveedor) throws AppException {
        try {
            DbHelper.beginTransaction( con);
            Permisos.check(con, 0);
            DbHelper.execute( con, "DELETE FROM ProveProd WHERE IdProducto=" + idProducto + " AND IdProveedor=" + idProveedor);
            DbHelper.commitTransaction( con);
        } catch (Exception e) {
            throw DbHelper.wrapException( con, e);
        }
    }

    // busca por codigo y si no encuentra busca por codigo de barras
    public Product findProductoByAnyCodigo(DbSession con, String codigo)
    throws AppException {
        try {
            DbHelper.beginRead( con);
            Permisos.check(con, 0);
            Product p = findProductoByCodigo(con, codigo);
            // The barcode fallback can also return null, so callers must handle a null product.
            if (p == null)
                p = findProductoByCodigoBarras(con, codigo);
            DbHelper.endRead( con);
            return p;
        } catch (Exception e) {
            throw DbHelper.wrapException( con, e);
        }
    }

    /**
     * Reads Producto directly whatever ProductMemSync says. If several products share the code,
     * only the first row is taken. Returns null when there is none.
     */
    public static Product findProductoByCodigo(DbSession con, String codigo)
    throws SQLException {
        Statement s = DbHelper.createStatement( con);
        ResultSet rs = s.executeQuery("SELECT Id FROM Producto WHERE "
                                     + "Codigo='" + sqlText(codigo) + "'");
        if (!rs.next()) {
            s.close();
            return null;
        }
        int id = rs.getInt("Id");
        s.close();
        // The statement is closed before readProducto runs, so only one statement is open at a
        // time.
        return readProducto(con, id);
    }

    /**
     * The result matches codigos in size and order. A null or empty code, or a code with no
     * product, leaves null at that position. Elements must be Strings.
     */
    public Vector getProductoRefsByCodigos(DbSession con, Vector codigos) throws AppException {
    	try {
            DbHelper.beginRead( con);
            Permisos.check(con, 0);

            Vector result = new Vector();            
            
            for (int i = 0; i < codigos.size(); i++){
            	String codigo = (String) codigos.get(i);           	
            	if (codigo == null || codigo.length() == 0) {
            		result.add(null);
            		continue;
            	}
                DataTable dt = DbHelper.queryTable( con, "SELECT id, tipo FROM Producto WHERE " +
                		"codigo='" + sqlText(codigo) + "'");
                // Only the first row is used. IdTipo receives its id and tipo columns.
                if (dt.rowCount() == 0)
                	result.add(null);
                else 
                	result.add(new IdTipo(dt.getInt(0, 0), dt.getInt(0,1)));
            }
            
            DbHelper.endRead( con);

            return result;
        } catch (Exception e) {
            throw DbHelper.wrapException( con, e);
        }
    }
    
    public int getProductoIdByCodigo(DbSession con, String codigo)
    throws AppException {
    	try {
            DbHelper.beginRead( con);
            int id = queryProductoIdByCodigo(con, codigo);
            DbHelper.endRead( con);
            return id;
    	} catch (Exception e) {
            throw DbHelper.wrapException( con, e);
    	}
    }
    
    static int queryProductoIdByCodigo(DbSession con, String codigo)
        throws SQLException {
        Statement s = DbHelper.createStatement( con);
        ResultSet rs = s.executeQuery("SELECT id FROM Producto WHERE "
                                     + "Codigo='" + sqlText(codigo) + "'");
        if (!rs.next()) {
            s.close();
            return -1;
        }
        int id = rs.getInt("Id");
        s.close();
        return id;
    }

    /**
     * A barcode shared by several products counts as not found, so the caller never receives an
     * arbitrary one of them.
     */
    static Product findProductoByCodigoBarras(DbSession con, String barcode)
    throws SQLException {
        DataTable dt = DbHelper.queryTable( con, "SELECT Id FROM Producto WHERE "
                                       + "codigoBarras='" + sqlText(barcode) + "'");
        if (dt.rowCount() != 1) {  // ninguno o más de un producto con ese codigo de barras
            return null;
        }
        int id = dt.getInt(0, 0);
        return  readProducto(con, id);
    }

    static Product findProductoByDescripcion(DbSession con, String descripcion)
    throws SQLException {
        Statement s = DbHelper.createStatement( con);
        ResultSet rs = s.executeQuery("SELECT Id FROM Producto WHERE descripcion='" 
                                             + sqlText(descripcion) + "'");
        if (!rs.next()) {
            s.close();
            return null;
        }
        int id = rs.getInt("Id");
        s.close();
        return readProducto(con, id);
    }

    public String getDescripcion(DbSession con, int idProducto)
	    throws AppException {
		try {
	        DbHelper.beginRead( con);
	        String res = queryDescripcion(con, idProducto);
	        DbHelper.endRead( con);
	        return res;
			
		} catch(Exception e) {
			throw DbHelper.wrapException( con, e);
		}
	}

    static String queryDescripcion(DbSession con, int idProducto)
        throws SQLException {
        // The table is chosen on every call. The same id is read from ProductoMem or from Producto
        // depending on ProductMemSync at that moment.
        String table = ProductMemSync.isEnabled(con) ? "ProductoMem" : "Producto";
        Statement s = DbHelper.createStatement( con);
        ResultSet rs = s.executeQuery("SELECT descripcion FROM " + table
                                             + " WHERE Id=" + idProducto);
        if (!rs.next()) {
            s.close();
            return null;
        }
        String res = rs.getString("descripcion");
        s.close();
        return res;
    }

	public String getDescripcionById(DbSession con, int idProducto)
	    throws AppException {
		try {
	        DbHelper.beginRead( con);
	        String res = queryDescripcion(con, idProducto);
	        DbHelper.endRead( con);
	        return res;
			
		} catch(Exception e) {
			throw DbHelper.wrapException( con, e);
		}
	}

	public String getDescripcionExtensa(DbSession con, int idProducto)
	    throws AppException {
		try {
	        DbHelper.beginRead( con);
	        Permisos.check(con, 0);
	        String res = queryDescripcionExtensa(con, idProducto);
	        DbHelper.endRead( con);
	        return res;
			
		} catch(Exception e) {
			throw DbHelper.wrapException( con, e);
		}
	}
	/**
	 * Always reads Producto, never ProductoMem.
	 */
	static String queryDescripcionExtensa(DbSession con, int idProducto)
        throws SQLException {
        Statement s = DbHelper.createStatement( con);
        ResultSet rs = s.executeQuery("SELECT DescripcionExtensa FROM Producto WHERE "
                                             + "Id=" + idProducto);
        if (!rs.next()) {
            s.close();
            return null;
        }
        String res = rs.getString("DescripcionExtensa");
        s.close();
        return res;
    }
	
	public String getCodigo(DbSession con, int idProducto)
	    throws AppException {
		try {
	        DbHelper.beginRead( con);
	        String res = queryCodigo(con, idProducto);
	        DbHelper.endRead( con);
	        return res;
			
		} catch(Exception e) {
			throw DbHelper.wrapException( con, e);
		}
	}

    static String queryCodigo(DbSession con, int idProducto)
        throws SQLException {
        String table = ProductMemSync.isEnabled(con) ? "ProductoMem" : "Producto";
        Statement s = DbHelper.createStatement(con);
        ResultSet rs = s.executeQuery("SELECT Codigo FROM " + table
                                     + " WHERE Id=" + idProducto);
        if (!rs.next()) {
            s.close();
            return null;
        }
        String res = rs.getString("Codigo");
        s.close();
        return res;
    }

    static String queryCodigoBarras(DbSession con, int idProducto)
        throws SQLException {
        String table = ProductMemSync.isEnabled(con) ? "ProductoMem" : "Producto";
        Statement s = DbHelper.createStatement(con);
        ResultSet rs = s.executeQuery("SELECT CodigoBarras FROM " + table
                                     + " WHERE Id=" + idProducto);
        if (!rs.next()) {
            s.close();
            return null;
        }
        String res = rs.getString("CodigoBarras");
        s.close();
        return res;
    }

    /**
     * The result matches idList in size and order, with null for an id that has no row. Elements
     * must be Integer.
     */
    public Vector getCodigoBarrasList(DbSession con, Vector idList)
    throws AppException {
        try {
            DbHelper.beginRead( con);

            Vector result = new Vector();
            for (int i = 0; i < idList.size(); i++) {
                String cod = queryCodigoBarrasById(con, ((Integer)idList.get(i)).intValue());
                result.add(cod);
            }
            
            DbHelper.endRead( con);
            return result;
            
        } catch(Exception e) {
            throw DbHelper.wrapException( con, e);
        }
    }

    public String getCodigoBarras(DbSession con, int idProducto) throws AppException {
        try {
            DbHelper.beginRead( con);
            String res = queryCodigoBarrasById( con, idProducto);
            DbHelper.endRead( con);
            return res;
        } catch(Exception e) {
            throw DbHelper.wrapException( con, e);
        }
    }

    static String queryCodigoBarrasById(DbSession con, int idProducto)
        throws SQLException {
        String table = ProductMemSync.isEnabled(con) ? "ProductoMem" : "Producto";
        Statement s = DbHelper.createStatement(con);
        ResultSet rs = s.executeQuery("SELECT CodigoBarras FROM " + table
                                     + " WHERE Id=" + idProducto);
        if (!rs.next()) {
            s.close();
            return null;
        }
        String res = rs.getString("CodigoBarras");
        s.close();
        return res;
    }

    public BigDecimal getCostoNEX(DbSession con, int id) throws AppException {
    	try {
            DbHelper.beginRead( con);
            Permisos.check(con, 0);
            BigDecimal res = queryCostoNEX(con, id);
            DbHelper.endRead( con);
            return res;
    	} catch (Exception e) {
    		throw DbHelper.wrapException( con, e);
    	}
    }

    static BigDecimal queryCostoNEX(DbSession con, int id) throws SQLException {
        String table = ProductMemSync.isEnabled(con) ? "ProductoMem" : "Producto";
        Statement s = DbHelper.createStatement(con);
        ResultSet rs = s.executeQuery("SELECT CostoNEX FROM " + table
                                     + " WHERE Id=" + id);
        if (!rs.next()) {
            s.close();
            return null;
        }
        BigDecimal res = rs.getBigDecimal("CostoNEX");
        s.close();
        return res;
    }
    
    /**
     * Like the other cost queries below, this reads Producto only and returns null when the id has
     * no row.
     */
    static BigDecimal queryCostoBruto(DbSession con, int id) throws SQLException {
    	Statement s = DbHelper.createStatement( con);
    	ResultSet rs = s.executeQuery("SELECT CostoBruto FROM Producto WHERE Id=" + id);
    	if (!rs.next()) {
    		s.close();
    		return null;
    	}
    	BigDecimal res = rs.getBigDecimal("CostoBruto");
    	s.close();
    	return res;
    }

    static BigDecimal queryCostoNEXReferencia(DbSession con, int id)
    throws SQLException {
    	Statement s = DbHelper.createStatement( con);
    	ResultSet rs = s.executeQuery("SELECT CostoNEXReferencia FROM Producto WHERE Id=" + id);
    	if (!rs.next()) {
    		s.close();
    		return null;
    	}
    	BigDecimal res = rs.getBigDecimal("CostoNEXReferencia");
    	s.close();
    	return res;
    }

    static BigDecimal queryCostoStockInicialNEX(DbSession con, int id)
    throws SQLException {
    	Statement s = DbHelper.createStatement( con);
    	ResultSet rs = s.executeQuery("SELECT costoStockInicialNEX FROM Producto WHERE Id=" + id);
    	if (!rs.next()) {
    		s.close();
    		return null;
    	}
    	BigDecimal res = rs.getBigDecimal("costoStockInicialNEX");
    	s.close();
    	return res;
    }

    public Product findProductoPorDefectoConPorcentaje(DbSession con, int tipo) throws AppException{
    	try {
            DbHelper.beginRead( con);
            // Looks up the default product for the given tipo whose precioEnPorc is nonzero. Any
            // id not above zero is treated as no such product.
            int id = DbHelper.queryInt( con, "SELECT id FROM Producto WHERE porDefectoDR=1 AND tipo=" 
                                           + tipo + " AND precioEnPorc<>0");
            if(id <= 0) {
            	// endRead is called on both paths before returning.
            	DbHelper.endRead( con);
            	return null;
            }
            else {
                Product prod = readProducto( con, id);
                DbHelper.endRead( con);
                return prod;
            }
    	} catch (Exception e) {
    		throw DbHelper.wrapException( con, e);
    	}
    }

    public Product findProductoPorDefectoSinPorcentaje(DbSession con, int tipo) throws AppException{
    	try {
            DbHelper.beginRead( con);
            Product res = queryProductoPorDefectoSinPorcentaje(con, tipo);
            DbHelper.endRead( con);
            return res;
    	} catch (Exception e) {
    		throw DbHelper.wrapException( con, e);
    	}
    }

    /**
     * Counterpart of the lookup above, for precioEnPorc=0. It opens no read of its own, so the
     * caller must.
     */
    static Product queryProductoPorDefectoSinPorcentaje(DbSession con, int tipo) throws SQLException{
        int id = DbHelper.queryInt( con, "SELECT id FROM Producto WHERE porDefectoDR=1 AND tipo=" 
                                       + tipo + " AND precioEnPorc=0");
        if (id <= 0) {
        	return null;
        }
        else {
            return readProducto( con, id);
        }
    }

    /**
     * The result matches idList in size and order, with null for an id that has no row. Elements
     * must be Integer or the cast fails.
     */
    public Vector getCostoNEXList(DbSession con, Vector idList)
    throws AppException {
        try {
            DbHelper.beginRead( con);
            Permisos.check(con, 0);

            Vector result = new Vector();
            for (int i = 0; i < idList.size(); i++) {
                BigDecimal costoNEX = queryCostoNEX(con, ((Integer)idList.get(i)).intValue());
                result.add(costoNEX);
            }
            
            DbHelper.endRead( con);
            return result;
            
        } catch(Exception e) {
            throw DbHelper.wrapException( con, e);
        }
    }

    /** LlevaStock del producto (solo tipo=0) desde la tabla que toca según
      * ProductMemSync; -1 si no existe. */
    static int queryLlevaStock(DbSession con, int idProducto) throws SQLException {
        String table = ProductMemSync.isEnabled(con) ? "ProductoMem" : "Producto";
        Statement s = DbHelper.createStatement(con);
        // Because of the tipo=0 filter, a product of another tipo also yields -1, the same as a
        // missing id.
        ResultSet rs = s.executeQuery("SELECT LlevaStock FROM " + table
            + " WHERE Id=" + idProducto + " AND tipo=0");
        if (!rs.next()) {
            s.close();
            return -1;
        }
        // A NULL LlevaStock comes back as 0 from getInt, not as -1.
        int res = rs.getInt("LlevaStock");
        s.close();
        return res;
    }

    /** idPondPXC del producto desde la tabla que toca según ProductMemSync;
      * -1 si no existe. */
    static int queryIdPondPXC(DbSession con, int idProducto) throws SQLException {
        String table = ProductMemSync.isEnabled(con) ? "ProductoMem" : "Producto";
        Statement s = DbHelper.createStatement(con);
        ResultSet rs = s.executeQuery("SELECT idPondPXC FROM " + table
            + " WHERE Id=" + idProducto);
        if (!rs.next()) {
            s.close();
            return -1;
        }
        // A NULL idPondPXC comes back as 0, which differs from the -1 returned for a missing
        // product.
        int res = rs.getInt("idPondPXC");
        s.close();
        return res;
    }

    /** UPDATE del idPondPXC de los productos del lote (solo tipo=0) en
      * Producto; cuando ProductMemSync está activo, también en ProductoMem. */
    public void updateIdPondPXC(DbSession session, Vector ids, int idPondPXC)
    throws AppException {
    	try {
    		DbHelper.beginTransaction( session);
    		Permisos.check(session, 0);
    		for (int i = 0; i < ids.size(); i++) {
    			// Each element is read through its string form, so an Integer, a Long or a numeric
    			// String all work. Anything else throws NumberFormatException, and the batch is
    			// never committed here.
    			long id = Long.parseLong(String.valueOf(ids.get(i)).trim());
    			// Only tipo=0 rows change. Ids of other tipos are left unchanged without error.
    			DbHelper.execute( session, "UPDATE Producto SET idPondPXC="
    				+ idPondPXC + " WHERE id=" + id + " AND tipo=0");
    			// The ProductMemSync check is repeated for each id. ProductoMem gets the same
    			// tipo=0 filter, so both tables are updated alike.
    			if (ProductMemSync.isEnabled(session)) {
    				DbHelper.execute( session, "UPDATE ProductoMem SET idPondPXC="
    					+ idPondPXC + " WHERE id=" + id + " AND tipo=0");
    			}
    		}
    		DbHelper.commitTransaction( session);
    	} catch (Exception e) {
    		throw DbHelper.wrapException( session, e);
    	}
    }

    /**
     * Returns one product id per detalle, in the same order. Every line with no earlier match in
     * this same call inserts a new product. Existing products in the database are not searched.
     */
    public Vector findOrCreateProductos(DbSession con, Vector detalles)
    throws AppException {
    	try {
            DbHelper.beginTransaction( con);
            Permisos.check(con, 0);

            Vector result = new Vector();
            for (int iDet = 0; iDet < detalles.size(); iDet++) {
            	DetalleDocumento det = (DetalleDocumento)detalles.get(iDet);
            	boolean encontre = false;
            	
            	// ver si ya lo encontre en el mismo documento (para que los articulos que se repiten en el mismo documento no me los duplique)
            	for(int i = 0; i < iDet; i++){
            		DetalleDocumento detExistente = (DetalleDocumento)detalles.get(i);
            		if (det.descripcion.length() > 0 && det.descripcion.equalsIgnoreCase(detExistente.descripcion)) {
            			encontre = true;
            			det.idProducto = detExistente.idProducto;
            			result.add(det.idProducto);
            			break;
            		} else if(det.descripcion.length() == 0 && detExistente.descripcion.length() == 0 && det.codigoBarras.equalsIgnoreCase(detExistente.codigoBarras)) {
            			encontre = true;
            			det.idProducto = detExistente.idProducto;
            			result.add(det.idProducto);
            			break;
            		}
            	}
            	
            	if (encontre == false) {
	            	Product p = new Product();
	            	p.descripcion = det.descripcion;
	            	p.codigoBarras = det.codigoBarras;
	            	p.categoria.id = det.categoria.id;
	            	// All three costs start equal to the line's costo. clase is set to 1 only for
	            	// tipo 0.
	            	p.costoNEX = det.costo;
	            	p.costoBruto = p.costoNEX;
	            	p.costoReferencia = p.costoNEX;
	            	p.tipo = det.tipo;
	            	if (p.tipo == 0)
	            		p.clase = 1;
	            	p.id = insertProduct(con, p, -1, -1);
	                result.add(p.id);
            	} 
            }

            // There is a single commit after every line. An exception on any line goes to
            // wrapException before this point, so this method commits none of the products created
            // in the call.
            DbHelper.commitTransaction( con);
            return result;
    
            
    	} catch (Exception e) {
    		throw DbHelper.wrapException( con, e);
    	}
    }

    public int saveProducto(DbSession con, 
                             Product p,
                             int precio,
                             int decimales)
    throws AppException{
    	try {
            DbHelper.beginTransaction( con);
            
            Permisos.check(con, 0);

            insertProduct(con, p, precio, decimales);
            
            DbHelper.commitTransaction( con);
            return p.id;
    	} catch(Exception e) {
    		throw DbHelper.wrapException( con, e);
    	}
    }

    // escapa las comillas simples de un texto que va dentro de un literal SQL
    private static String sqlText(String s) {
        // Doubles each single quote, e.g. O'Neil becomes O''Neil. A null stays null, and when
        // concatenated between quotes it becomes the literal text 'null'.
        return s == null ? null : s.replace("'", "''");
    }

}
