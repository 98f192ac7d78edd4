/*
 * Reads and maintains quote categories in the CategoriaCot table, each with a name and an Inactiva
 * flag. Public methods follow the same pattern as CategoryStore: open a DbHelper session phase,
 * check Permisos, call a static helper or run SQL, then end or commit, routing any exception
 * through DbHelper.handleError. Static helpers need a session already opened by the caller. Names
 * must be unique across the whole table rather than within a group.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.DocumentType;
import facturacion.ent.QuoteCategory;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class QuoteCategoryStore {

 public QuoteCategoryStore() {
 }

 /**
  * tipo is compared with DocumentType.ACTIVOS and DocumentType.INACTIVOS to choose which rows come
  * back.
  */
 public Vector listCategories(DbSession sesion,int tipo) throws AppException {
		try {
			DbHelper.beginRead(sesion);
			Permisos.check(sesion,0);
			
			Vector categorias = queryCategories(sesion, tipo);

			DbHelper.end(sesion);
			return categorias;
		} catch(Exception ex) {
			throw DbHelper.handleError(sesion,ex);
		}
 }

 static Vector queryCategories(DbSession sesion,int tipo) throws SQLException {
	Vector categorias = new Vector();

	ResultSet rs;
	Statement stmt = DbHelper.getConnection(sesion).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
	
	// tipo filtra por estado: solo activas, solo inactivas o todas
	String sql = "SELECT * FROM CategoriaCot "; 
	// Each fragment ends with a space so ORDER BY can be appended; for ACTIVOS the final SQL is
	// SELECT * FROM CategoriaCot WHERE Inactiva=0 ORDER BY Nombre, and any other tipo value lists
	// every row.
	if(tipo == DocumentType.ACTIVOS){
        sql = sql + "WHERE Inactiva=0 ";
	}else if(tipo == DocumentType.INACTIVOS){
		sql = sql + "WHERE Inactiva=1 ";
	}
	
	rs = stmt.executeQuery(sql+"ORDER BY Nombre");
	while(rs.next()) {
		QuoteCategory categoria = new QuoteCategory();
		categoria.id = rs.getInt("Id");
        categoria.nombre = rs.getString("Nombre");
        // Read as an int, matching the 0 and 1 values the filter above tests.
        categoria.inactiva = rs.getInt("Inactiva");
		categorias.add(categoria);
	}
	stmt.close();
	return categorias;
 }
 
 public QuoteCategory findCategory(DbSession sesion,int id) throws AppException {
		try {
			DbHelper.beginRead(sesion);
			Permisos.check(sesion,0);
			
			QuoteCategory categoria = findCategoryById(sesion, id);

			DbHelper.end(sesion);
			return categoria;
		} catch(Exception ex) {
			throw DbHelper.handleError(sesion,ex);
		}
 }

 /**
  * Returns null when the id is absent.
  */
 static QuoteCategory findCategoryById(DbSession sesion,int id) throws SQLException {
	Statement stmt = DbHelper.getConnection(sesion).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
	ResultSet rs = stmt.executeQuery("SELECT * FROM CategoriaCot WHERE Id="+id);
	if(!rs.next()) {
		stmt.close();
		return null;
	}
	QuoteCategory categoria = new QuoteCategory();
	categoria.id = rs.getInt("Id");
    categoria.nombre = rs.getString("Nombre");
    categoria.inactiva = rs.getInt("Inactiva");

	stmt.close();
	return categoria;
 }

 /**
  * Returns the name, or null when the id is absent; it opens no session phase itself, so the
  * caller must already hold one.
  */
 static String findCategoryName(DbSession sesion,int id) throws SQLException {
	Statement stmt = DbHelper.createStatement(sesion);

	ResultSet rs = stmt.executeQuery("SELECT Nombre FROM CategoriaCot WHERE Id="+id);
	if(!rs.next()) {
		stmt.close();
		return null;
	}
	String nombre = rs.getString("Nombre");
	stmt.close();
	return nombre;
 }

 /**
  * Rejects any existing name regardless of its Inactiva value, so an inactive category still
  * blocks reuse of its name.
  */
 public int addCategory(DbSession sesion,QuoteCategory categoria) throws AppException {
		try {
			DbHelper.beginTransaction(sesion);
			Permisos.check(sesion,0);

			categoria.validate();
			if(DbHelper.exists(sesion, "SELECT * FROM CategoriaCot WHERE Nombre='"+escapar(categoria.nombre)+"'")) {
				throw new AppException("Ya existe una Categoría con ese Nombre. No se puede agregar.");
			}
			insertCategory(sesion,categoria);

			DbHelper.commit(sesion);
			return categoria.id;
		} catch(Exception ex) {
			throw DbHelper.handleError(sesion,ex);
		}
 }

 /**
  * The id comes from DbHelper.nextId and is written back into categoria; Inactiva is stored as
  * supplied.
  */
 static int insertCategory(DbSession sesion,QuoteCategory categoria) throws SQLException {
	categoria.id = DbHelper.nextId(sesion, "CategoriaCot");
	String sql = "INSERT INTO CategoriaCot (Id, Nombre, Inactiva) VALUES ("+categoria.id+
								",'"+escapar(categoria.nombre)+"',"
								+categoria.inactiva+")";
	DbHelper.execute(sesion, sql);
	
	return categoria.id;
 }

 /**
  * Unlike CategoryStore.updateCategory, this writes both Nombre and Inactiva, which is how a
  * category is switched between active and inactive. Id<> lets the row keep its own name.
  */
 public void updateCategory(DbSession sesion,QuoteCategory categoria) throws AppException {
		try {
			DbHelper.beginUpdate(sesion);
			Permisos.check(sesion,0);

			categoria.validate();
			if(DbHelper.exists(sesion, "SELECT * FROM CategoriaCot WHERE Nombre='"+escapar(categoria.nombre)+"' AND Id<>"+categoria.id)) {
				throw new AppException("Ya existe otra Categoría con ese Nombre. No se puede modificar.");
			}
			DbHelper.execute(sesion, "UPDATE CategoriaCot SET Nombre='"+escapar(categoria.nombre)+"', Inactiva="+categoria.inactiva+" WHERE Id="+categoria.id);
			
			DbHelper.end(sesion);
		} catch(Exception ex) {
			throw DbHelper.handleError(sesion,ex);
		}
 }

 /**
  * Refuses while any SolicitudCotizacion row references the category; otherwise removes only the
  * CategoriaCot row.
  */
 public void deleteCategory(DbSession sesion,int id) throws AppException {
		try {
			DbHelper.beginTransaction(sesion);
			Permisos.check(sesion,0);

			if(DbHelper.query(sesion, "SELECT * FROM SolicitudCotizacion WHERE IdCategoria="+id).size() > 0) {
				throw new AppException("Hay solicitudes de cotización de la categoría. No se puede eliminar.");
			}
			DbHelper.execute(sesion, "DELETE FROM CategoriaCot WHERE Id="+id);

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
