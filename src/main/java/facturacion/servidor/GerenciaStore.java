/*
 * Reads and writes rows of the Gerencia table (Id, Nombre, inactiva) as facturacion.ent.Gerencia
 * objects. Each public method opens a read or write scope on the session with DbHelper, runs
 * Permisos.check, does its SQL and closes the scope with DbHelper.end; on any exception it throws
 * whatever DbHelper.fail returns. The package-level finders skip both the scope and the check, so
 * code that is already inside a scope can call them. Insert and update keep names unique by
 * running existe before writing, and delete refuses Id 0 and any Gerencia still referenced by
 * CentroCosto.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

/**
 * Gestión de BD de las Gerencias (agrupan Centros de Costo).
 */
public class GerenciaStore {

	/**
	 * Binds valor to the single ? in sql and reports whether the query returns at least one row;
	 * the statement is closed in finally even when the query throws.
	 */
	private static boolean existe(DbSession s, String sql, String valor) throws SQLException {
		PreparedStatement ps = DbHelper.getConnection(s).prepareStatement(sql);
		try {
			ps.setString(1, valor);
			return ps.executeQuery().next();
		} finally {
			ps.close();
		}
	}

	/**
	 * Binds each value as a string to the ? placeholders in order (valores[0] goes to parameter
	 * 1), so the number of ? in sql must equal valores.length; the statement is closed in finally.
	 */
	private static void ejecutar(DbSession s, String sql, String... valores) throws SQLException {
		PreparedStatement ps = DbHelper.getConnection(s).prepareStatement(sql);
		try {
			for (int i = 0; i < valores.length; i++) {
				ps.setString(i + 1, valores[i]);
			}
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

    public Vector list(DbSession s, int estado) throws AppException {
    	try {
			DbHelper.beginRead(s);
			Permisos.check(s, 0);
			Statement stmt = DbHelper.createStatement(s);
			String sql = "SELECT * FROM Gerencia ";
			// SOLO_ACTIVOS keeps inactiva=0 and SOLO_INACTIVOS keeps inactiva=1; any other estado
			// adds no WHERE, so every row is listed. The trailing space in each fragment keeps
			// ORDER BY separate.
			if (estado == facturacion.ent.DocumentType.SOLO_ACTIVOS) {
				sql +=
						  "WHERE inactiva=0 ";
			} else if (estado == facturacion.ent.DocumentType.SOLO_INACTIVOS) {
				sql +=
						  "WHERE inactiva=1 ";
			}
			sql += "ORDER BY Nombre";
			ResultSet rs = stmt.executeQuery(sql);
			// Untyped Vector whose elements are facturacion.ent.Gerencia, in Nombre order.
			Vector lista = new Vector();
			while (rs.next()) {
				facturacion.ent.Gerencia g = new facturacion.ent.Gerencia();
				g.id = rs.getInt("Id");
				g.nombre = rs.getString("Nombre");
				g.inactiva = rs.getInt("inactiva");
				lista.add(g);
			}
			stmt.close();
			DbHelper.end(s);
			return lista;
		} catch (Exception ex) {
			throw DbHelper.fail(s, ex);
		}
	}


	public facturacion.ent.Gerencia get(DbSession s, int id) throws AppException {
	    try {
	        DbHelper.beginRead(s);
	        Permisos.check(s, 0);
	        facturacion.ent.Gerencia gerencia = findById(s, id);
	        DbHelper.end(s);
	        return gerencia;
	    } catch (Exception exc) {
	        throw DbHelper.fail(s, exc);
	    }
	}

	/** Interno sin validación de permisos: se usa desde los métodos públicos
	 *  (ya validados por cada uno). */
	static facturacion.ent.Gerencia findById(DbSession s, int id) throws SQLException {
		// The id is concatenated into the SQL as an int. The method returns null when no row
		// matches, and it closes the statement on both paths.
		Statement stmt = DbHelper.getConnection(s).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = stmt.executeQuery("SELECT * FROM Gerencia " +
		                                 "WHERE Id=" + id);
		if (rs.next() == false) {
			stmt.close();
			return null;
		}
		facturacion.ent.Gerencia gerencia = new facturacion.ent.Gerencia();
		// The id comes from the argument, not from the row; they are equal because the WHERE
		// matched on it.
		gerencia.id = id;
		gerencia.nombre = rs.getString("Nombre");
		gerencia.inactiva = rs.getInt("inactiva");
		stmt.close();
		return gerencia;
	}


	public String getNombre(DbSession s, int id) throws AppException {
		try {
	        DbHelper.beginRead(s);
	        Permisos.check(s, 0);
	        String nombre = findNombreById(s, id);
	        DbHelper.end(s);
	        return nombre;
		} catch (Exception exc) {
			throw DbHelper.fail(s, exc);
		}
	}

	/** Interno sin validación de permisos. */
	static String findNombreById(DbSession s, int id) throws SQLException {
		// Same single-row lookup as findById, but it reads only Nombre; it returns null when the
		// id is absent.
		Statement stmt = DbHelper.getConnection(s).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = stmt.executeQuery("SELECT Nombre FROM Gerencia WHERE id=" + id);
		if (rs.next() == false) {
			stmt.close();
			return null;
		}
		String nombre = rs.getString("Nombre");
		stmt.close();
		return nombre;
	}


	public int insert(DbSession s, facturacion.ent.Gerencia gerencia) throws AppException {
		try {
			DbHelper.beginWrite(s);
			Permisos.check(s, 0);
			// normalize runs before the name check, so the name that is compared is the same one
			// that is stored.
			gerencia.normalize();
			// verificar el nombre
			String sql = "SELECT * FROM Gerencia WHERE Nombre=?";
			if (existe(s, sql, gerencia.nombre)) {
				throw new AppException("YA EXISTE una Gerebcia registrada con ese NOMBRE. No se puede agregar.");
			}
			// generar el Id de la nueva gerencia
			gerencia.id = DbHelper.nextId(s, "Gerencia");
			// Id and inactiva are concatenated as numbers; only the name goes in as a bound
			// parameter.
			sql = "INSERT INTO Gerencia (Id, Nombre, inactiva) VALUES (" +
				  gerencia.id + ",?," + gerencia.inactiva + ")";
			ejecutar(s, sql, gerencia.nombre);
			DbHelper.end(s);
			return gerencia.id;
		} catch (Exception ex) {
			throw DbHelper.fail(s, ex);
		}
	}


	public void update(DbSession s, facturacion.ent.Gerencia gerencia) throws AppException {
		try {
			DbHelper.beginWrite(s);
			Permisos.check(s, 0);
			gerencia.normalize();
			// verificar que no haya otra gerencia con el mismo nombre
			String sql = "SELECT * FROM Gerencia WHERE Nombre=? AND Id<>" + gerencia.id;
			if (existe(s, sql, gerencia.nombre)) {
				throw new AppException("YA EXISTE otra Gerencia registrada con ese NOMBRE. No se puede modificar.");
			}
			// If no row has gerencia.id, the UPDATE changes nothing and no error is raised here.
			sql = "UPDATE Gerencia SET Nombre=?, inactiva=" + gerencia.inactiva + " WHERE Id=" + gerencia.id;
			ejecutar(s, sql, gerencia.nombre);
			DbHelper.end(s);
		} catch (Exception ex) {
			throw DbHelper.fail(s, ex);
		}
	}


	public void delete(DbSession s, int id) throws AppException {
		try {
			DbHelper.beginWrite(s);
			Permisos.check(s, 0);
			// Id 0 is refused before any lookup.
			if (id==0) {
				throw new AppException("La Gerencia indicada es predefinida y no se puede eliminar.");
			}
			// se fija si hay algún centro de costo asociado a la gerencia
			if (DbHelper.exists(s,
					"SELECT IdGerencia FROM CentroCosto WHERE IdGerencia=" + id)) {
				throw new AppException("Hay centros de costo asociados a la gerencia. No se puede eliminar, sólo dejar inactiva.");
			}
			// Reached only when no CentroCosto row points to this id. Deleting an id that does not
			// exist is not reported.
			DbHelper.execute(s, "DELETE FROM Gerencia WHERE Id=" + id);
			DbHelper.end(s);
		} catch (Exception ex) {
			throw DbHelper.fail(s, ex);
		}
	}
	
}
