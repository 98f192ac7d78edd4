/*
 * Reads and maintains rows of the Categoria table, each tied to a classification and holding
 * subcategories supplied by SubCategoryService. Public methods open a DbHelper session phase
 * (read, update or transaction), call Permisos.check, delegate to a static helper or run SQL, then
 * end or commit. Any exception is passed to DbHelper.handleError, and the exception it returns is
 * thrown. The static helpers run on a session the caller has already opened, so they can be
 * chained inside another operation. Text values reach the SQL through escapar, while ids are
 * concatenated as numbers.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.Category;
import facturacion.ent.Category2;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class CategoryStore {


	public CategoryStore() {
	}

	/**
	 * Returns Category2 objects for one classification, sorted by name, each with its
	 * subcategories filled in.
	 */
	public Vector listByClassification(DbSession sesion,int idClasificacion) throws AppException {
		try {
			DbHelper.beginRead(sesion);
			Permisos.check(sesion,0);

			Vector categorias = queryByClassification(sesion, idClasificacion);

			DbHelper.end(sesion);
			return categorias;
		} catch(Exception ex) {
			throw DbHelper.handleError(sesion,ex);
		}
	}

	/**
	 * Expects an open session. It issues one query for the categories plus one SubCategoryService
	 * lookup per row, and an unknown classification yields an empty Vector, not null.
	 */
	static Vector queryByClassification(DbSession sesion,int idClasificacion) throws SQLException {
		Vector categorias = new Vector();

		Statement stmt = DbHelper.createStatement(sesion);
		ResultSet  rs = stmt.executeQuery("SELECT * FROM Categoria WHERE IdClasificacion="+idClasificacion+" ORDER BY Nombre");
		while(rs.next()) {
			Category2 categoria = new Category2();
			categoria.id = rs.getInt("Id");
			categoria.nombre = rs.getString("Nombre");
			// Taken from the argument rather than the row because the WHERE clause already fixes
			// it.
			categoria.idClasificacion = idClasificacion;
			categoria.subcategorias = SubCategoryService.listByCategory(sesion,categoria.id);
			categorias.add(categoria);
		}
		stmt.close();
		return categorias;
	}

	public Category2 findCategory(DbSession sesion,int id) throws AppException {
		try {
			DbHelper.beginRead(sesion);
			Permisos.check(sesion,0);

			Category2 categoria = findCategoryById(sesion, id);

			DbHelper.end(sesion);
			return categoria;
		} catch(Exception ex) {
			throw DbHelper.handleError(sesion,ex);
		}
	}


	/**
	 * Returns null when no row has the id; otherwise the Category2 gets its classification from
	 * the row and its subcategories loaded.
	 */
	static Category2 findCategoryById(DbSession sesion,int id) throws SQLException {
		Statement stmt = DbHelper.getConnection(sesion).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = stmt.executeQuery("SELECT * FROM Categoria WHERE Id="+id);
		if(!rs.next()) {
			stmt.close();
			return null;
		}
		Category2 categoria = new Category2();
		categoria.id = rs.getInt("Id");
		categoria.nombre = rs.getString("Nombre");
		categoria.idClasificacion = rs.getInt("idClasificacion");
		categoria.subcategorias = SubCategoryService.listByCategory(sesion, categoria.id);

		stmt.close();
		return categoria;
	}
	
	/**
	 * Resolves the id by name and classification, closes that statement, then reloads the full
	 * object through findCategoryById so the result includes subcategories; returns null when
	 * nothing matches.
	 */
	static Category2 findByNameAndClassification(DbSession sesion,String nombre, int idClasificacion) throws SQLException {
		Statement stmt = DbHelper.getConnection(sesion).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = stmt.executeQuery("SELECT id FROM Categoria WHERE nombre='"+escapar(nombre)+"' AND idClasificacion="+idClasificacion);
		if(!rs.next()) {
			stmt.close();
			return null;
		}
		int id = rs.getInt("Id");
		stmt.close();
		
		return findCategoryById(sesion,id);
	}

	/**
	 * Returns only the name, or null when the id is absent, without loading subcategories.
	 */
	public String getCategoryName(DbSession sesion,int id) throws AppException {
		try {
			DbHelper.beginRead(sesion);
			String nombre = queryCategoryName(sesion, id);
			DbHelper.end(sesion);
			return nombre;
		} catch(Exception ex) {
			throw DbHelper.handleError(sesion,ex);
		}
	}

	static String queryCategoryName(DbSession sesion,int id) throws SQLException {
		Statement stmt = DbHelper.getConnection(sesion).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = stmt.executeQuery("SELECT Nombre FROM Categoria WHERE Id="+id);
		if(!rs.next()) {
			stmt.close();
			return null;
		}

		String nombre = rs.getString("Nombre");
		stmt.close();
		return nombre;
	}

	/**
	 * Validates, rejects a name already used in the same classification, inserts, commits and
	 * returns the id assigned during insertion. Uniqueness is per classification, so the same name
	 * may exist under another classification.
	 */
	public int addCategory(DbSession sesion,Category2 categoria) throws AppException {
		try {
			DbHelper.beginTransaction(sesion);
			Permisos.check(sesion,0);

			categoria.validate();
			if(DbHelper.exists(sesion, "SELECT * FROM Categoria WHERE Nombre='"+escapar(categoria.nombre)+"' AND idClasificacion="+categoria.idClasificacion)) {
				throw new AppException("YA EXISTE una Categoría con ese NOMBRE en la Clasificación. No se puede agregar.");
			}
			insertCategory(sesion,categoria);
			DbHelper.commit(sesion);
			return categoria.id;
		} catch(Exception ex) {
			throw DbHelper.handleError(sesion,ex);
		}
	}

	/**
	 * Assigns a fresh id from DbHelper.nextId, writes the row, then adds the default subcategory
	 * under that id; the new id is returned and also left in categoria.id.
	 */
	static int insertCategory(DbSession sesion,Category2 categoria) throws SQLException {
		categoria.id = DbHelper.nextId(sesion, "Categoria");
		String sql = "INSERT INTO Categoria (Id, Nombre, idClasificacion) VALUES ("+categoria.id+
		",'"+escapar(categoria.nombre)+"'"+","+categoria.idClasificacion+")";
		DbHelper.execute(sesion, sql);


		// toda categoría nueva arranca con la subcategoría "* sin clasificar *"
		Category category = new Category();
		category.nombre = "* sin clasificar *";
		category.idCategoria = categoria.id;
		// Runs inside the transaction opened by addCategory, so the category and its default
		// subcategory are committed together.
		SubCategoryService.insertSubCategory(sesion,category);
		
		return categoria.id;
	}

	/**
	 * Only Nombre is written; idClasificacion takes part in the duplicate check but is not
	 * changed, so a category cannot be moved to another classification here.
	 */
	public void updateCategory(DbSession sesion,Category2 categoria) throws AppException {
		try {
			DbHelper.beginUpdate(sesion);
			Permisos.check(sesion,0);

			categoria.validate();
			// Id<> excludes the row being edited, so saving a category under its own unchanged
			// name passes the check.
			if(DbHelper.query(sesion, "SELECT * FROM Categoria WHERE Nombre='"+escapar(categoria.nombre)+"' AND idClasificacion="+categoria.idClasificacion+" AND Id<>"+categoria.id).size() > 0) {
				throw new AppException("Ya existe otra Categoría con ese Nombre en la Categorización. No se puede modificar.");
			}
			DbHelper.execute(sesion, "UPDATE Categoria SET Nombre='"+escapar(categoria.nombre)+"' WHERE Id="+categoria.id);
			
			DbHelper.end(sesion);
		} catch(Exception ex) {
			throw DbHelper.handleError(sesion,ex);
		}
	}

	/**
	 * Refuses while any ProdCat row references the category.
	 */
	public void deleteCategory(DbSession sesion,int id) throws AppException {
		try {
			DbHelper.beginTransaction(sesion);
			Permisos.check(sesion,0);

			if(DbHelper.query(sesion, "SELECT * FROM ProdCat WHERE IdCategoria="+id).size() > 0) {
				throw new AppException("Hay productos en la categoría. No se puede eliminar.");
			}
			// Subcategories are deleted before the category so no SubCategoria row is left
			// referring to a removed Categoria; both deletes are committed together below.
			DbHelper.execute(sesion, "DELETE FROM SubCategoria WHERE IdCategoria="+id);
			DbHelper.execute(sesion, "DELETE FROM Categoria WHERE Id="+id);

			DbHelper.commit(sesion);
		} catch(Exception ex) {
			throw DbHelper.handleError(sesion,ex);
		}
	}

	// duplica las comillas simples para usar el texto dentro de un literal SQL
	private static String escapar(String texto) {
		// For example it's becomes it''s; null is returned as null.
		return texto == null ? null : texto.replace("'", "''");
	}
}
