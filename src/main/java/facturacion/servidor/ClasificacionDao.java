/*
 * Manages Clasificacion rows, each with an id, a nombre, segunMarcas and inactiva. On insert and
 * delete it also handles the Categoria, SubCategoria, ProdCat and ProdSubCat rows tied to a
 * clasificación. Writes run under beginWrite, and a single commit at the end follows all the
 * statements of a method. Setting segunMarcas=1 on insert or update clears that flag on every
 * other row. Each new clasificación gets a "* sin clasificar *" category and subcategory, and
 * every product, including product 0, is linked to them.
 */
package facturacion.servidor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.Clasificacion;
import facturacion.ent.DocumentType;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class ClasificacionDao {

    public Vector list(DbSession session, int status) throws AppException {
		try {
            DbHelper.beginRead(session);
            Permisos.checkPermission(session, 0);
			Vector ret = query(session, status);
            DbHelper.endRead(session);
			return ret;
		}
		catch (Exception e) {
            throw DbHelper.toAppException(session, e);
		}
    }

	/**
	 * The status filter works as in CilindroDao but on the Inactiva column, and results are sorted
	 * by Nombre.
	 */
	static Vector query(DbSession session, int status) throws SQLException {
		Vector ret 	= new Vector();
		Connection con 	= DbHelper.getConnection(session);
		Statement st 	= con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		
		String sql = "SELECT * FROM Clasificacion ";
		if (status == DocumentType.ACTIVOS)
			sql += "WHERE Inactiva=0 ";
		else if (status == DocumentType.INACTIVOS)
			sql += "WHERE Inactiva=1 ";
		sql += "ORDER BY Nombre";
		
		ResultSet rs 	= st.executeQuery(sql);
		while (rs.next()) {
			Clasificacion e = new Clasificacion();
			e.id				 	= rs.getInt("Id");
			e.nombre				= rs.getString("Nombre");
			e.segunMarcas				= rs.getInt("segunMarcas");
			e.inactiva				= rs.getInt("Inactiva");
			ret.add(e);
		}
		st.close();
		return ret;
	}
	
    public Clasificacion findById(DbSession session, int clasificacionId) throws AppException {
		try {
            DbHelper.beginRead(session);
            Permisos.checkPermission(session, 0);
			Clasificacion ret = queryById(session, clasificacionId);
            DbHelper.endRead(session);
			return ret;
		}
		catch (Exception e) {
            throw DbHelper.toAppException(session, e);
		}
	}
	
	/**
	 * Returns null when no row has the id.
	 */
	static Clasificacion queryById(DbSession session, int clasificacionId) throws SQLException {
		Connection con 	= DbHelper.getConnection(session);
		Statement st 	= con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		
		ResultSet rs = st.executeQuery("SELECT * FROM Clasificacion WHERE Id="+clasificacionId);
		if (!rs.next()) {
			st.close();
			return null;
		}
		
		Clasificacion e 	= new Clasificacion();
		e.id 				= rs.getInt("Id");
		e.nombre				= rs.getString("Nombre");
		e.segunMarcas				= rs.getInt("segunMarcas");
		e.inactiva				= rs.getInt("Inactiva");
		
		st.close();
		return e;
	}
	
	/**
	 * Returns only the name, or null when the id is missing.
	 */
	static String queryName(DbSession session, int id) throws SQLException {
		Connection con 	= DbHelper.getConnection(session);
		Statement st 	= con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = st.executeQuery("SELECT Nombre FROM Clasificacion WHERE Id="+id);
		
		if (!rs.next()) {
			st.close();
			return null;
		}
		String ret = rs.getString("Nombre");
		st.close();
		return ret;
		
	}
	
	//	siempre el id lo asigna el sistema
    public int insert(DbSession session, Clasificacion clasificacion) throws AppException {
		try {
            DbHelper.beginWrite(session);
            Permisos.checkPermission(session, 0);
            
			clasificacion.normalize();
			clasificacion.id 		= DbHelper.nextId(session, "Clasificacion");
			
            String sql = "SELECT * FROM Clasificacion WHERE Nombre=?";
			// Any row with the same Nombre blocks the insert, whether it is active or inactive.
			if (existsNombre(session, sql, clasificacion.nombre))
				throw new AppException("YA EXISTE una Clasificacion con ese Nombre o bien es un " +
						"NOMBRE RESERVADO. No se puede agregar.");
			
            sql = "INSERT INTO Clasificacion (Id, Nombre, segunMarcas, Inactiva) "+
			"VALUES ("+clasificacion.id+",?,"+clasificacion.segunMarcas+","+clasificacion.inactiva+")";
            executeNombre(session, sql, clasificacion.nombre);
			
			// Runs after the INSERT, so the new row already exists and is spared by id<>. Every
			// other row ends with segunMarcas=0.
			if (clasificacion.segunMarcas == 1)
                DbHelper.execute(session, "UPDATE Clasificacion SET segunMarcas=0 WHERE id<>"+clasificacion.id);
			
			int idCat, idSubCat;
			
			// Both ids are taken before the inserts because the subcategory row must reference
			// idCat.
			idCat = DbHelper.nextId(session, "Categoria");
			idSubCat    = DbHelper.nextId(session, "SubCategoria");

            // Crea categoría "* sin clasificar *"
            DbHelper.execute(session, 
                    "INSERT INTO Categoria (Id, Nombre, IdClasificacion) VALUES ("+idCat+",'"+
					"* sin clasificar *"+"',"+clasificacion.id+")");
			
            // Crea subcategoría
			sql = "INSERT INTO SubCategoria (Id, Nombre, IdCategoria) VALUES ("+idSubCat+",'"+
			"* sin clasificar *"+"',"+idCat+")";
            DbHelper.execute(session, sql);

            // Asigna todos los productos a la categoria Sin Clasificar.
            sql = "SELECT Id FROM Producto WHERE Id>0";
            // Each product with Id>0 gets one ProdCat row and one ProdSubCat row pointing at the
            // new default pair. For example, 50 products give 100 rows, plus the 2 rows for
            // product 0. Cell (i,0) must be an Integer.
            DataTable tabla2 = DbHelper.queryTable(session, sql);
			for (int i = 0; i < tabla2.rowCount(); i++) {
				Integer row	= (Integer)tabla2.getCell(i, 0);
				int idProd	= row.intValue();
				sql = "INSERT INTO ProdCat (IdProducto, IdCategoria) VALUES ("+idProd+","+idCat+")";
                DbHelper.execute(session, sql);
				
				sql = "INSERT INTO ProdSubCat (IdProducto, IdSubCategoria) VALUES ("+idProd+","
				+idSubCat+")";
                DbHelper.execute(session, sql);
			}

            // pone la categoría también en el producto 0
            DbHelper.execute(session, "INSERT INTO ProdCat (IdProducto, IdCategoria) VALUES (0,"+idCat+")");
            DbHelper.execute(session, "INSERT INTO ProdSubCat (IdProducto, IdSubCategoria) VALUES (0,"+idSubCat+")");

            DbHelper.commit(session);
			return clasificacion.id;
		}
		catch (Exception e) {
            throw DbHelper.toAppException(session, e);
		}
	}
	
    public void update(DbSession session, Clasificacion clasificacion) throws AppException {
		try {
            DbHelper.beginWrite(session);
            Permisos.checkPermission(session, 0);
            
			clasificacion.normalize();

			// Excluding its own id lets the row keep its current name.
			String sql = "SELECT * FROM Clasificacion WHERE Nombre=?"+
			" AND Id<>"+clasificacion.id;
			if (existsNombre(session, sql, clasificacion.nombre))
				throw new AppException("YA EXISTE otra Clasificacion con ese NOMBRE. " +
						"No se puede modificar.");
			
			// Clears the flag on every row, including this one. The UPDATE below then writes
			// segunMarcas back, so afterwards only this row can hold 1.
			if (clasificacion.segunMarcas == 1)
                DbHelper.execute(session, "UPDATE Clasificacion SET segunMarcas=0");
			
            executeNombre(session, "UPDATE Clasificacion SET Nombre=?, "+
					   			   "segunMarcas="+ clasificacion.segunMarcas +", "+
					   			   "Inactiva="+ clasificacion.inactiva +
					   			   " WHERE Id="+clasificacion.id, clasificacion.nombre);
            
            DbHelper.commit(session);
		}
		catch (Exception e) {
            throw DbHelper.toAppException(session, e);
		}
	}
	
	// No puede borrar la clasificación predefinida (1); borra también sus
	// categorías y subcategorías
    public void delete(DbSession session, int id) throws AppException {
		try {
            DbHelper.beginWrite(session);
            Permisos.checkPermission(session, 0);
            
			if (id == 1)
				throw new AppException("Esta Clasificación predeterminada no se puede eliminar.");
			
			// Borra las asociaciones de productos con esta clasificacion
            DbHelper.execute(session, "DELETE FROM ProdSubCat WHERE IdSubCategoria " +
                    "IN (SELECT a.Id FROM SubCategoria a, Categoria b " +
                    "WHERE a.IdCategoria=b.Id AND b.IdClasificacion="+id+")");
            // Order matters here. ProdSubCat links go first, then the subcategories, then ProdCat
            // and Categoria, and the Clasificacion row last. The subqueries find children through
            // Categoria, so Categoria must still exist while the SubCategoria and ProdSubCat
            // deletes run.
            DbHelper.execute(session, "DELETE FROM SubCategoria WHERE Id " +
                    "IN (SELECT a.Id FROM SubCategoria a, Categoria b " +
                    "WHERE a.IdCategoria=b.Id AND b.IdClasificacion="+id+")");

            DbHelper.execute(session, "DELETE FROM ProdCat WHERE IdCategoria " +
                    "IN (SELECT Id FROM Categoria WHERE IdClasificacion="+id+")");
            DbHelper.execute(session, "DELETE FROM Categoria WHERE IdClasificacion="+id);
            DbHelper.execute(session, "DELETE FROM Clasificacion WHERE Id="+id);
            DbHelper.commit(session);
		}
		catch (Exception e) {
            throw DbHelper.toAppException(session, e);
		}
	}
	
	/**
	 * Binds the name to the single ? and reports whether any row matches. The statement is closed
	 * in finally.
	 */
	private static boolean existsNombre(DbSession session, String sql, String nombre) throws SQLException {
		PreparedStatement ps = DbHelper.getConnection(session).prepareStatement(sql);
		try {
			ps.setString(1, nombre);
			return ps.executeQuery().next();
		}
		finally {
			ps.close();
		}
	}
	
	/**
	 * Binds the name to the single ? and runs the update. The statement is closed in finally.
	 */
	private static void executeNombre(DbSession session, String sql, String nombre) throws SQLException {
		PreparedStatement ps = DbHelper.getConnection(session).prepareStatement(sql);
		try {
			ps.setString(1, nombre);
			ps.executeUpdate();
		}
		finally {
			ps.close();
		}
	}
}
