/*
 * Reads and writes Producto rows together with the rows that hang off them: per-warehouse stock in
 * ProdBod, tax links in ImpProd, categories in ProdCat and ProdSubCat, and price-list details in
 * DetalleLP. Each public method checks Permisos.verificar(session, 0) and rethrows what
 * DbHelper.manejarError returns. The public read methods open and close a session, while agregar,
 * modificar and eliminar run inside a transaction started by iniciarTransaccion and committed by
 * confirmarTransaccion. The static helpers assume that session or transaction is already open so
 * they can be composed; insertion also calls BodegaService and PriceListService, and update calls
 * InventoryCountService. Text values are bound as parameters, and numbers are concatenated into
 * the SQL.
 */
package facturacion.servidor;

import facturacion.config.Configuracion;
import facturacion.ent.Bodega;
import facturacion.ent.Category2;
import facturacion.ent.DocumentType;
import facturacion.ent.Impuesto;
import facturacion.ent.Product;
import facturacion.ent.ProductoBodega;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

// Repositorio del agregado Producto.
public class ProductoRepository {

    /**
     * Opens a session with abrirSesion rather than the read-only variant and returns null for an
     * unknown id.
     */
    public String getDescripcion(DbSession session, int idProducto) throws AppException {
        try {
            DbHelper.abrirSesion(session);
            Permisos.verificar(session, 0);
            String nombre = consultarDescripcion(session, idProducto);
            DbHelper.cerrarSesion(session);
            return nombre;
        } catch (Exception e) {
            throw DbHelper.manejarError(session, e);
        }
    }

    static String consultarDescripcion(DbSession session, int idProducto) throws SQLException {
        Statement stmt = DbHelper.getConexion(session).createStatement();
        String s = "SELECT Descripcion FROM Producto WHERE Id=" + idProducto;
        ResultSet rs = stmt.executeQuery(s);
        if (rs.next() == false) {
            stmt.close();
            return null;
        }
        String nombre = rs.getString("Descripcion");
        stmt.close();
        return nombre;
    }

    /*
    tipo: valor de TipoEspecifico de los productos a buscar.
    filtro: DocumentType.SIN_INACTIVOS, DocumentType.SOLO_INACTIVOS u otro
    valor para no filtrar.
     */
    public Vector listarProductos(DbSession session, int tipo, int filtro) throws AppException {
        try {
            DbHelper.abrirSesion(session);
            Permisos.verificar(session, 0);
            Vector productos = consultarProductos(session, tipo, filtro);
            DbHelper.cerrarSesion(session);
            return productos;
        } catch (Exception e) {
            throw DbHelper.manejarError(session, e);
        }
    }

    /**
     * Fills only id and descripcion of each Product. For example, tipo 2 with SIN_INACTIVOS runs
     * "SELECT Id, Descripcion FROM Producto WHERE TipoEspecifico=2 AND Inactivo=0 ORDER BY
     * Descripcion"; any other filtro adds no Inactivo condition.
     */
    static Vector consultarProductos(DbSession session, int tipo, int filtro) throws SQLException {
        Vector productos = new Vector();
        String fil = "";
        if (filtro == DocumentType.SIN_INACTIVOS) {
            fil = "AND Inactivo=0 ";
        } else if (filtro == DocumentType.SOLO_INACTIVOS) {
            fil = "AND Inactivo=1 ";
        } else {
            fil = "";
        }        
        String s = "SELECT Id, Descripcion FROM Producto WHERE TipoEspecifico=" + tipo + " ";
        s += fil;
        Statement stmt = DbHelper.getConexion(session).createStatement();
        ResultSet rs = stmt.executeQuery(s + "ORDER BY Descripcion");
        while (rs.next()) {
            Product prd = new Product();
            prd.id = rs.getInt("Id");
            // A row with Id 0 is never included in the returned list.
            if (prd.id == 0) {
                continue;
            }
            prd.descripcion = rs.getString("Descripcion");
            productos.add(prd);
        }
        stmt.close();
        return productos;
    }

    public Product getProducto(DbSession session, int id) throws AppException {
        try {
            DbHelper.abrirSesion(session);
            Permisos.verificar(session, 0);
            Product p = consultarProducto(session, id);
            DbHelper.cerrarSesion(session);
            return p;
        } catch (Exception e) {            
            throw DbHelper.manejarError(session, e);
        }
    }

    /**
     * Returns null when no product has that id; p.id is taken from the argument, not from the row.
     * The impuestos object and the stockBodegas vector are written to without being created here,
     * so a new Product must already hold them.
     */
    static Product consultarProducto(DbSession session, int id) throws SQLException {
        Statement stmt = DbHelper.getConexion(session).createStatement();
        ResultSet rs = stmt.executeQuery("SELECT * FROM Producto WHERE Id=" + id);
        if (!rs.next()) {
            stmt.close();
            return null;
        }
        Product p = new Product();
        p.id = id;
        p.codigo = rs.getString("Codigo");
        p.descripcion = rs.getString("Descripcion");
        p.precioEnPorc = rs.getBigDecimal("PrecioEnPorc");
        p.precioSobreQue = rs.getInt("PrecioSobreQue");
        p.margen = rs.getBigDecimal("Margen");
        p.stock = rs.getBigDecimal("Stock");
        p.stockMinimo = rs.getBigDecimal("StockMinimo");
        p.stockMaximo = rs.getBigDecimal("StockMaximo");
        p.stockSinLotear = rs.getBigDecimal("StockSinLotear");
        p.inactivo = rs.getInt("Inactivo");
        p.seVende = rs.getInt("SeVende");
        p.seCompra = rs.getInt("SeCompra");
        p.llevaStock = rs.getInt("LlevaStock");
        p.tipo = rs.getInt("Tipo");
        p.tipoEspecifico = rs.getInt("TipoEspecifico");
        p.esComisionMartillo = rs.getInt("EsComisionMartillo");
        p.impuestos.exento = rs.getInt("Exento");
        p.impuestos.conIvaRetenido = rs.getInt("ConIvaRetenido");
        p.idMandante = rs.getInt("IdMandante");
        p.idLocalMandante = rs.getInt("IdLocalMandante");
        p.idDeptoMandante = rs.getInt("IdDeptoMandante");
        p.idPondPXC = rs.getInt("IdPondPXC");        
        rs.close();
        // The first result set is closed before the same statement runs the ProdBod query. Each
        // warehouse row becomes a ProductoBodega. The taxes are loaded after the statement is
        // closed, through a separate statement.
        rs = stmt.executeQuery("SELECT IdBodega, Stock FROM ProdBod WHERE IdProducto=" + id);
        while (rs.next()) {
            ProductoBodega pb = new ProductoBodega();
            pb.idProducto = id;
            pb.idBodega = rs.getInt("IdBodega");
            pb.stock = rs.getBigDecimal("Stock");
            p.stockBodegas.add(pb);
        }
        stmt.close();
        p.impuestos.impuestos = consultarImpuestos(session, id);
        return p;
    }
    
    /**
     * Loads each linked tax with TaxDataAccess.loadTax while this result set is still open, which
     * gives one Impuesto per ImpProd row.
     */
    static Vector consultarImpuestos(DbSession session, int idProducto) throws SQLException {
        // Consultar impuestos.
        Statement stmt = DbHelper.getConexion(session).createStatement();
        ResultSet rs = stmt.executeQuery("SELECT IdImpuesto FROM ImpProd WHERE "
                + "IdProducto=" + idProducto);        
        Vector i = new Vector(); // de Impuesto
        while (rs.next()) {
            i.add(TaxDataAccess.loadTax(session, rs.getInt("IdImpuesto")));
        }
        stmt.close();
        return i;
    }

    /**
     * The whole insertion, including categories, warehouses and price lists, is committed only if
     * every step succeeds. The returned id is the one insertarProducto assigned.
     */
    public int agregarProducto(DbSession session, Product p, Category2 categoria) throws AppException {
        try {
            DbHelper.iniciarTransaccion(session);
            Permisos.verificar(session, 0);
            insertarProducto(session, p, categoria);
            DbHelper.confirmarTransaccion(session);
            return p.id;
        } catch (Exception e) {            
            throw DbHelper.manejarError(session, e);
        }
    }

    /**
     * Steps run in this order: assign the id, check code and description uniqueness, insert the
     * row, set the mandante, link taxes, link categories and subcategories, create warehouse rows,
     * add to price lists. The INSERT always stores SeVende=1 and SeCompra=1 whatever p holds, and
     * it binds null for IdUnidad when unidad.id is 0.
     */
    static int insertarProducto(DbSession session, Product p, Category2 categoria) throws SQLException, AppException {
        p.id = DbHelper.siguienteId(session, "Producto");
        // p.codigo must not be null, since length() is called on it; an empty code skips the
        // uniqueness check.
        if (p.codigo.length() != 0) { // Se puede ingresar sin especificar código.
            String s = "SELECT * FROM Producto WHERE Codigo=? ";            
            // Code uniqueness is scoped. Without a mandante, any product with that code conflicts.
            // With one, the check covers only products of that mandante, and also of the same
            // local when idLocalMandante is not 0. For example, code A1, mandante 7 and local 0
            // conflict only with products of mandante 7.
            if (p.idMandante > 0) {
                s = s + "AND IdMandante='" + p.idMandante + "' ";
                if (p.idLocalMandante != 0) { // Se asignó un local al producto.
                    s = s + "AND IdLocalMandante=" + p.idLocalMandante;
                }
            }
            // The error message follows the same scope that was used to build the query.
            if (consultarExiste(session, s, p.codigo)) {
                if (p.idMandante > 0) {
                    if (p.idLocalMandante != 0) {
                        throw new AppException("Ya existe otra Especie con ese código del mandante de la misma tienda. No se puede agregar.");
                    } else {
                        throw new AppException("Ya existe otra Especie con ese código del mandante. No se puede agregar.");
                    }
                }
                throw new AppException("Ya existe otro producto con ese código. No se puede agregar.");
            }
        }
        // Determinar si ya existe otra especie con la misma descripción.
        if (!Configuracion.permiteDescripcionRepetida) {
            if (consultarExiste(session, "SELECT * FROM Producto WHERE "
                    + "Descripcion=?", p.descripcion)) {
                throw new AppException("Ya existe un Producto o Servicio con esa Descripción. No se puede agregar.");
            }
        }                
        // Insertar.
        ejecutarConValores(session, "INSERT INTO Producto (Id, Codigo, CodigoInterno, Unidad, IdUnidad, "
                + "Descripcion, Precio, PrecioEnPorc, PrecioSobreQue, Margen, "
                + "Exento, StockMinimo, StockMaximo, Inactivo, SeVende, SeCompra, "
                + "LlevaStock, Tipo, TipoEspecifico, ConIvaRetenido, EsComisionMartillo, "
                + "IdLocalMandante, IdDeptoMandante, IdPondPXC) VALUES ("
                + p.id + ",?,?,?,?,?,"
                + p.precio + "," + p.precioEnPorc + ","
                + p.precioSobreQue + "," + p.margen + "," + p.impuestos.exento + ","                
                + p.stockMinimo + "," + p.stockMaximo                
                + "," + p.inactivo + ",1,1," + p.llevaStock
                + "," + p.tipo + "," + p.tipoEspecifico + "," + p.impuestos.conIvaRetenido 
                + "," + p.esComisionMartillo + "," + p.idLocalMandante                
                + "," + p.idDeptoMandante + "," + p.idPondPXC + ")",
                p.codigo, String.valueOf(p.codigoInterno), String.valueOf(p.unidad.nombre), p.unidad.id == 0 ? null : String.valueOf(p.unidad.id), p.descripcion);
        // IdMandante is not part of the INSERT. It is set here afterwards, and LlevaStock is
        // forced to 1 in the row even when p.llevaStock is 0; the Product object itself is not
        // changed.
        if (p.idMandante > 0) { // Asignar mandante.
            DbHelper.ejecutar(session, "UPDATE Producto SET IdMandante=" + p.idMandante +
                        ", LlevaStock=1 WHERE Id=" + p.id);
        }
        // Insertar impuestos.
        for (int i = 0; i < p.impuestos.impuestos.size(); i++) {
            // Only the id of each Impuesto is used to create the ImpProd link.
            Impuesto imp = (Impuesto) p.impuestos.impuestos.get(i);
            DbHelper.ejecutar(session, "INSERT INTO ImpProd (IdProducto, IdImpuesto) VALUES ("
                    + p.id + ", " + imp.id + ")"); 
        }        
        ResultSet rs;
        Statement stmt = DbHelper.getConexion(session).createStatement(); 
        // With no categoria, the product is linked to every category named '* sin clasificar *'.
        // With one, the product is linked to that category and to the sin-clasificar categories of
        // every other classification. For example, categoria 12 in classification 3 links 12 plus
        // each '* sin clasificar *' category whose IdClasificacion is not 3.
        String s = "SELECT Id FROM Categoria WHERE Nombre='* sin clasificar *'";
        if (categoria != null) {
            DbHelper.ejecutar(session, "INSERT INTO ProdCat (IdProducto, IdCategoria) VALUES ("
                    + p.id + "," + categoria.id + ")");
            s = s + " AND IdClasificacion<>" + categoria.idClasificacion;
        }        
        // Buscar las categorías con el nombre * sin clasificar * y asociarlas
        // al producto.
        rs = stmt.executeQuery(s);
        while (rs.next()) {
            int idCat = rs.getInt("Id");
            DbHelper.ejecutar(session, "INSERT INTO ProdCat (IdProducto, IdCategoria) VALUES ("
                    + p.id + "," + idCat + ")");
        }
        stmt.close();
        
        // Insertar registros en ProdBod para cada bodega.
        if (p.tipo == 0) {
            // Only products with tipo 0 get warehouse rows, one per active warehouse with stock 0;
            // inactive warehouses get no row.
            Vector bodegas = BodegaService.cargarBodegas(session, DocumentType.SIN_INACTIVOS);
            for (int i = 0; i < bodegas.size(); i++) {
                Bodega b = (Bodega) bodegas.get(i);
                DbHelper.ejecutar(session, "INSERT INTO ProdBod (IdBodega, IdProducto, Stock) VALUES("
                    + b.id + ", " + p.id + ", 0)");
            }
        }
        // Each category takes its '* sin clasificar *' subcategory, and the product goes into every
        // price list, as ProductoDao.insertProduct does.
        DbHelper.execute(session, "INSERT INTO ProdSubCat (IdProducto, IdSubCategoria) SELECT a.IdProducto, b.Id FROM ProdCat a, SubCategoria b "
                + "WHERE a.IdCategoria=b.IdCategoria AND b.Nombre=? AND a.IdProducto=?", "* sin clasificar *", p.id);
        PriceListService.addProductToAllLists(session, p);
        return p.id;
    }

    /**
     * All checks and writes of actualizarProducto are committed together or not at all.
     */
    public void modificarProducto(DbSession session, Product p) throws AppException {
        try {
            DbHelper.iniciarTransaccion(session);
            Permisos.verificar(session, 0);
            actualizarProducto(session, p);
            DbHelper.confirmarTransaccion(session);
        } catch (Exception e) {            
            throw DbHelper.manejarError(session, e);
        }   
    }

    /**
     * Runs the uniqueness checks first, then stock handling, then the UPDATE, then the tax and
     * price-list changes. Any AppException from a check stops the method before anything is
     * written.
     */
    static void actualizarProducto(DbSession session, Product p) throws SQLException, AppException {
        if (!Configuracion.permiteDescripcionRepetida) {
            // Determinar si ya existe otra especie con la misma descripción.        
            if (consultarExiste(session, "SELECT * FROM Producto WHERE "
                    + "Descripcion=? AND Id<>" + p.id, p.descripcion)) {
                throw new AppException("YA EXISTE otra Especie con esa Descripción. No se puede modificar.");            
            }
        }        
        // Determinar si ya existe otra especie con el mismo código.
        if (p.codigo.length() != 0) { // Si se eliminó el código, no se revisa.
            // Unlike insertion, a product without a mandante is compared only with products whose
            // IdMandante is NULL. A product with a mandante must match mandante, local and
            // department exactly to conflict. For example, code A1 under mandante 7, local 2 and
            // depto 1 does not clash with A1 under mandante 7, local 3.
            if (p.idMandante == 0) {
                String s = "SELECT * FROM Producto WHERE Codigo=? "
                            + "AND IdMandante IS NULL AND Id<>" + p.id;
                if (consultarExiste(session, s, p.codigo)) {
                    throw new AppException("Ya existe otro Producto con ese Código. No se puede modificar.");
                }
            } else { // Prod tiene mandante.
                String s = "SELECT * FROM Producto WHERE Codigo=? "
                            + "AND IdMandante='" + p.idMandante + "' AND IdLocalMandante="
                            + p.idLocalMandante + " AND IdDeptoMandante="
                            + p.idDeptoMandante + " AND Id<>" + p.id;
                if (consultarExiste(session, s, p.codigo)) {
                    throw new AppException("Ya existe otra especie con esos Códigos. No se puede modificar.");
                }
            }            
        }
        // The zeroing of minimum and maximum stock also changes the caller's Product object. The
        // LlevaStock=1 lookup must run before the UPDATE below, because the UPDATE overwrites that
        // flag.
        if (p.llevaStock == 0) {
            p.stockMinimo = BigDecimal.ZERO;
            p.stockMaximo = BigDecimal.ZERO;
            
            // Determinar si antes llevaba stock.
            if (DbHelper.existe(session, "SELECT Id FROM Producto WHERE "
                + "Id=" + p.id + " AND LlevaStock=1")) {
                InventoryCountService.zeroStockForProduct(session, p.id);
            }
        }
        // Only the listed columns change. Tipo, TipoEspecifico, SeVende, SeCompra and the mandante
        // columns keep their stored values.
        ejecutarConValores(session, "UPDATE Producto SET Codigo=?, "
                + "CodigoInterno='" + "" + "', "
                + "Unidad=?, IdUnidad=?, "
                + "Descripcion=?, "
                + "Precio=" + p.precio + ", "
                + "PrecioEnPorc=" + p.precioEnPorc + ", "
                + "PrecioSobreQue=" + p.precioSobreQue + ", "
                + "Margen=" + p.margen + ", "
                + "Exento=" + p.impuestos.exento + ", "
                + "Inactivo=" + p.inactivo + ", "
                + "StockMinimo=" + p.stockMinimo + ", "
                + "StockMaximo=" + p.stockMaximo + ", "
                + "LlevaStock=" + p.llevaStock + ", "
                + "ConIvaRetenido=" + p.impuestos.conIvaRetenido + ", "                
                + "EsComisionMartillo=" + p.esComisionMartillo + ", "     
                + "IdPondPXC=" + p.idPondPXC                
                + " WHERE Id=" + p.id,
                p.codigo, String.valueOf(p.unidad.nombre), p.unidad.id == 0 ? null : String.valueOf(p.unidad.id), p.descripcion);
        // Actualizar impuestos.
        DbHelper.ejecutar(session, "DELETE FROM ImpProd WHERE IdProducto=" + p.id);
        // Insertar los impuestos.
        for (int i = 0; i < p.impuestos.impuestos.size(); i++) {
            // Tax links are replaced as a whole: every ImpProd row was deleted above and is
            // recreated from this vector, so an empty vector leaves the product with no taxes.
            Impuesto imp = (Impuesto) p.impuestos.impuestos.get(i);
            DbHelper.ejecutar(session, "INSERT INTO ImpProd (IdProducto, IdImpuesto) VALUES ("
                    + p.id + ", " + imp.id + ")"); 
        }
        // Setting the product inactive removes it from every price list. Setting it active again
        // does not put it back in any list.
        if (p.inactivo == 1) { // Se desvinculará el producto de las listas de precio.
            DbHelper.ejecutar(session, "DELETE FROM DetalleLP WHERE IdProducto=" + p.id);
        }
    }

    /**
     * Same parameter-binding existence check as in the other repositories: values bind from index
     * 1, and the statement is closed in finally.
     */
    private static boolean consultarExiste(DbSession session, String sql, String... valores) throws SQLException {
        PreparedStatement ps = DbHelper.getConexion(session).prepareStatement(sql);
        try {
            for (int i = 0; i < valores.length; i++) {
                ps.setString(i + 1, valores[i]);
            }
            ResultSet rs = ps.executeQuery();
            return rs.next();
        } finally {
            ps.close();
        }
    }

    /**
     * Binds the values from index 1 and runs the update without checking the row count, closing
     * the statement in finally.
     */
    private static void ejecutarConValores(DbSession session, String sql, String... valores) throws SQLException {
        PreparedStatement ps = DbHelper.getConexion(session).prepareStatement(sql);
        try {
            for (int i = 0; i < valores.length; i++) {
                ps.setString(i + 1, valores[i]);
            }
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * Each reference check throws with its own message at the first table that still uses the
     * product, so the transaction is not committed and manejarError receives it.
     */
    public void eliminarProducto(DbSession session, int id) throws AppException {
        try {
            DbHelper.iniciarTransaccion(session);
            Permisos.verificar(session, 0);
            // Validar que no se halla despachado, facturado o liquidado.
            if (DbHelper.consultar(session, "SELECT * FROM SubDetalleCon WHERE IdProducto=" + id).size() > 0) {
                throw new AppException("La especie se referencia en ingresos en consignación. No se puede eliminar.");
            }
            if (DbHelper.consultar(session, "SELECT * FROM DetalleGV WHERE IdProducto=" + id).size() > 0) {
                throw new AppException("El ítem se ha despachado ya. No se puede eliminar.");
            }
            if (DbHelper.consultar(session, "SELECT * FROM DetalleNCV WHERE IdProducto=" + id).size() > 0) {
                throw new AppException("El ítem se referencia en notas de crédito ya. No se puede eliminar.");
            }
            if (DbHelper.consultar(session, "SELECT * FROM DetalleFV WHERE IdProducto=" + id).size() > 0) {
                throw new AppException("El ítem se ha facturado ya. No se puede eliminar.");
            }        
            if (DbHelper.consultar(session, "SELECT * FROM DetalleFVReal WHERE IdProducto=" + id).size() > 0) {
                throw new AppException("El ítem se ha facturado ya. No se puede eliminar.");
            }                
            if (DbHelper.consultar(session, "SELECT * FROM DetalleLF WHERE IdProducto=" + id).size() > 0) {
                throw new AppException("El ítem está presente en liquidaciones-factura. No se puede eliminar.");
            }
            if (DbHelper.consultar(session, "SELECT * FROM DetalleAS WHERE IdProducto=" + id).size() > 0) {
                throw new AppException("El ítem se referencia en actualizaciones de stock. No se puede eliminar.");
            }
            // Dependent rows in price lists, warehouses, default CE, categories and taxes are
            // removed before the Producto row itself.
            DbHelper.ejecutar(session, "DELETE FROM DetalleLP WHERE IdProducto=" + id);
            DbHelper.ejecutar(session, "DELETE FROM ProdBod WHERE IdProducto=" + id);
            DbHelper.ejecutar(session, "DELETE FROM CEPorDefectoF WHERE IdProducto=" + id);
            DbHelper.ejecutar(session, "DELETE FROM ProdCat WHERE IdProducto=" + id);
            DbHelper.ejecutar(session, "DELETE FROM ImpProd WHERE IdProducto=" + id);
            DbHelper.ejecutar(session, "DELETE FROM Producto WHERE Id=" + id);
            DbHelper.confirmarTransaccion(session);
        } catch (Exception e) {            
            throw DbHelper.manejarError(session, e);
        }
    }
}
