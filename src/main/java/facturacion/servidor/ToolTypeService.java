/*
 * Reads and maintains tool types stored in TipoHerramienta. Every public method starts a DbHelper
 * session, calls Permisos.checkAccess, and ends it with release or commit. Any exception is passed
 * to DbHelper.handleError and its result is thrown. Reads go through static query helpers; changes
 * go through the private prepared-statement helpers. Inserts and updates normalize the entity and
 * reject a name already held by another row. Deletes are refused while Herramienta rows reference
 * the type.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.DocumentType;
import facturacion.ent.ToolType;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class ToolTypeService {

	/**
	 * Returns ToolType objects filtered by status. See queryToolTypes.
	 */
	public Vector listToolTypes(DbSession db, int status) throws AppException {
		try {
			DbHelper.beginRead(db);
			Permisos.checkAccess(db, 0);
			Vector result = queryToolTypes(db, status);
			DbHelper.release(db);
			return result;
		} catch (Exception ex) {
			throw DbHelper.handleError(db, ex);
		}
	}

	/**
	 * ACTIVE returns Inactivo=0 rows and INACTIVE returns Inactivo=1 rows. Any other value returns
	 * every row. Results are sorted by Nombre.
	 */
	static Vector queryToolTypes(DbSession db, int status) throws SQLException {
		Statement stmt = DbHelper.getConnection(db).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);
		String sql = "SELECT * FROM TipoHerramienta ";
		if (status == DocumentType.ACTIVE)
			sql += "WHERE Inactivo=0 ";
		else if (status == DocumentType.INACTIVE)
			sql += "WHERE Inactivo=1 ";
		ResultSet rs = stmt.executeQuery(sql + "ORDER BY Nombre");
		Vector result = new Vector();
		while (rs.next()) {
			ToolType tool = new ToolType();
			tool.id = rs.getInt("Id");
			tool.name = rs.getString("Nombre");
			tool.inactive = rs.getInt("Inactivo");
			result.add(tool);
		}
		stmt.close();
		return result;
	}

	/**
	 * Returns null when no tool type has this id.
	 */
	public ToolType getToolType(DbSession db, int id) throws AppException {
		try {
			DbHelper.beginRead(db);
			Permisos.checkAccess(db, 0);
			ToolType tool = queryToolType(db, id);
			DbHelper.release(db);
			return tool;
		} catch (Exception ex) {
			throw DbHelper.handleError(db, ex);
		}
	}

	/**
	 * Sets tool.id from the argument, since the query already selects that single id.
	 */
	static ToolType queryToolType(DbSession db, int id) throws SQLException {
		Statement stmt = DbHelper.getConnection(db).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = stmt.executeQuery("SELECT * FROM TipoHerramienta WHERE Id=" + id);
		if (!rs.next()) {
			stmt.close();
			return null;
		}
		ToolType tool = new ToolType();
		tool.id = id;
		tool.name = rs.getString("Nombre");
		tool.inactive = rs.getInt("Inactivo");
		stmt.close();
		return tool;
	}

	/**
	 * Returns only the name, or null for an unknown id.
	 */
	public String getToolTypeName(DbSession db, int id) throws AppException {
		try {
			DbHelper.beginRead(db);
			Permisos.checkAccess(db, 0);
			String name = queryToolTypeName(db, id);
			DbHelper.release(db);
			return name;
		} catch (Exception ex) {
			throw DbHelper.handleError(db, ex);
		}
	}

	/**
	 * Reads just Nombre for the given id.
	 */
	static String queryToolTypeName(DbSession db, int id) throws SQLException {
		Statement stmt = DbHelper.createStatement(db);
		ResultSet rs = stmt.executeQuery("SELECT Nombre FROM TipoHerramienta WHERE id=" + id);
		if (!rs.next()) {
			stmt.close();
			return null;
		}
		String name = rs.getString("Nombre");
		stmt.close();
		return name;
	}

	/**
	 * Updates Nombre and Inactivo for tipo.id. The Id<>? condition keeps the row's own current
	 * name from counting as a duplicate.
	 */
	public void updateToolType(DbSession db, ToolType tipo) throws AppException {
		try {
			DbHelper.beginWrite(db);
			Permisos.checkAccess(db, 0);
			tipo.normalize();
			// check duplicated names
			if (rowExists(db, "SELECT * FROM TipoHerramienta " + "WHERE Nombre=? " + "AND Id<>?", tipo.name,
					Integer.valueOf(tipo.id)))
				throw new AppException("Ya existe otro tipo de Herramienta registrado " + "con ese Nombre. "
						+ "No se puede modificar.");
			// update
			executeUpdate(db, "UPDATE TipoHerramienta " + "SET Nombre=?, Inactivo=? " + "WHERE Id=?", tipo.name,
					Integer.valueOf(tipo.inactive), Integer.valueOf(tipo.id));
			DbHelper.release(db);
		} catch (Exception ex) {
			throw DbHelper.handleError(db, ex);
		}
	}

	/**
	 * Checks the name, assigns the id from DbHelper.nextId, and inserts, all within one
	 * transaction committed at the end. A duplicate name throws before any id is allocated.
	 */
	public int insertToolType(DbSession db, ToolType tipo) throws AppException {
		try {
			DbHelper.beginTransaction(db);
			Permisos.checkAccess(db, 0);
			tipo.normalize();
			// check duplicated names
			if (rowExists(db, "SELECT * FROM TipoHerramienta " + "WHERE Nombre=?", tipo.name))
				throw new AppException("Ya existe un tipo de Herramienta con ese Nombre. "
						+ "No se puede agregar.");
			// insertToolTypeRow does not allocate an id, so tipo.id must be set before that call.
			tipo.id = DbHelper.nextId(db, "TipoHerramienta");
			int id = insertToolTypeRow(db, tipo);
			DbHelper.commit(db);
			return id;
		} catch (Exception ex) {
			throw DbHelper.handleError(db, ex);
		}
	}

	/**
	 * Inserts using whatever tipo.id already holds and returns it unchanged. Callers must assign
	 * the id first.
	 */
	static int insertToolTypeRow(DbSession db, ToolType tipo) throws SQLException {
		String sql = "INSERT INTO TipoHerramienta " + "(id, nombre, inactivo) " + "VALUES (?, ?, ?)";
		executeUpdate(db, sql, Integer.valueOf(tipo.id), tipo.name, Integer.valueOf(tipo.inactive));
		return tipo.id;
	}

	/**
	 * Refuses the delete when any Herramienta row has this IdTipo. Otherwise it removes the type;
	 * a missing id deletes nothing.
	 */
	public void deleteToolType(DbSession db, int id) throws AppException {
		try {
			DbHelper.beginWrite(db);
			Permisos.checkAccess(db, 0);
			// check not associated tools
			Vector rs = DbHelper.queryRows(db, "SELECT * FROM Herramienta WHERE IdTipo=" + id);
			if (rs.size() > 0)
				throw new AppException("Hay Herramientas asociados al tipo. No se puede eliminar.");
			// delete
			DbHelper.execute(db, "DELETE FROM TipoHerramienta WHERE Id=" + id);
			DbHelper.release(db);
		} catch (Exception ex) {
			throw DbHelper.handleError(db, ex);
		}
	}

	/**
	 * True if the query returns at least one row. The statement is closed in finally.
	 */
	private static boolean rowExists(DbSession db, String sql, Object... params) throws SQLException {
		PreparedStatement ps = prepare(db, sql, params);
		try {
			return ps.executeQuery().next();
		} finally {
			ps.close();
		}
	}

	/**
	 * Executes the change and ignores the number of affected rows.
	 */
	private static void executeUpdate(DbSession db, String sql, Object... params) throws SQLException {
		PreparedStatement ps = prepare(db, sql, params);
		try {
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/**
	 * Each argument binds at index i+1, with Integer values through setInt and all others cast to
	 * String. A non-String object raises ClassCastException.
	 */
	private static PreparedStatement prepare(DbSession db, String sql, Object... params) throws SQLException {
		PreparedStatement ps = DbHelper.getConnection(db).prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			if (params[i] instanceof Integer)
				ps.setInt(i + 1, ((Integer) params[i]).intValue());
			else
				ps.setString(i + 1, (String) params[i]);
		}
		return ps;
	}

}
