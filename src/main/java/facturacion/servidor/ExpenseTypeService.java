/*
 * Reads and maintains expense types stored in TipoGasto. The listing is built as a DataTable with
 * key, column and lookup metadata; single records are returned as ExpenseType entities. Every
 * public method opens a DbHelper read or write session, checks Permisos.checkAccess, and releases
 * the session when done. Any exception is passed to DbHelper.handleError and its result is thrown.
 * Inserts and updates normalize the entity and reject duplicate names. Deletes are refused while
 * Gasto rows still reference the type.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.DocumentType;
import facturacion.ent.ExpenseType;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class ExpenseTypeService {

	/**
	 * Returns the DataTable built by queryExpenseTypes for the given status filter.
	 */
	public DataTable listExpenseTypes(DbSession db, int status) throws AppException {
		try {
			DbHelper.beginRead(db);
			Permisos.checkAccess(db, 0);
			DataTable result = queryExpenseTypes(db, status);
			DbHelper.release(db);
			return result;
		} catch (Exception ex) {
			throw DbHelper.handleError(db, ex);
		}
	}

	/**
	 * Each row holds Id, Nombre and Obs in that order. ACTIVE selects a.Inactivo=0 and INACTIVE
	 * selects a.Inactivo=1. Any other status returns all rows.
	 */
	static DataTable queryExpenseTypes(DbSession db, int status) throws SQLException {
		DataTable table = new DataTable();
		Statement stmt = DbHelper.createStatement(db);
		String sql = "SELECT a.id, a.nombre, a.obs FROM TipoGasto a ";
		if (status == DocumentType.ACTIVE)
			sql += "WHERE a.Inactivo=0 ";
		else if (status == DocumentType.INACTIVE)
			sql += "WHERE a.Inactivo=1 ";
		ResultSet rs = stmt.executeQuery(sql + "ORDER BY Nombre");
		while (rs.next()) {
			Vector row = new Vector();
			row.add(Integer.valueOf(rs.getInt("Id")));
			row.add(rs.getString("Nombre"));
			row.add(rs.getString("Obs"));
			table.addRow(row);
		}
		// Metadata is set after all rows are added. Column 0 (the Integer id) is declared the key
		// named "Id", and column 0 is also given a lookup on TipoGasto.nombre by id.
		table.setKeyColumn(0, "Id");
		table.setColumnNames(new String[] { "Nombre", "Obs" });
		table.setLookup(0, "TipoGasto.nombre", "id");
		stmt.close();
		return table;
	}

	/**
	 * Returns the full record including Obs and Inactivo, or null when no row has this id. The
	 * session is released on both paths.
	 */
	public ExpenseType getExpenseType(DbSession db, int id) throws AppException {
		try {
			DbHelper.beginRead(db);
			Permisos.checkAccess(db, 0);
			Statement stmt = DbHelper.getConnection(db).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			ResultSet rs = stmt.executeQuery("SELECT * FROM TipoGasto WHERE Id=" + id);
			if (!rs.next()) {
				stmt.close();
				DbHelper.release(db);
				return null;
			}
			ExpenseType gasto = new ExpenseType();
			gasto.id = rs.getInt("Id");
			gasto.name = rs.getString("Nombre");
			gasto.obs = rs.getString("Obs");
			gasto.inactive = rs.getInt("Inactivo");
			stmt.close();
			DbHelper.release(db);
			return gasto;
		} catch (Exception ex) {
			throw DbHelper.handleError(db, ex);
		}
	}

	/**
	 * Returns only the name, delegating to queryExpenseTypeName.
	 */
	public String getExpenseTypeName(DbSession db, int id) throws AppException {
		try {
			DbHelper.beginRead(db);
			Permisos.checkAccess(db, 0);
			String name = queryExpenseTypeName(db, id);
			DbHelper.release(db);
			return name;
		} catch (Exception ex) {
			throw DbHelper.handleError(db, ex);
		}
	}

	/**
	 * Returns null when the id has no row.
	 */
	static String queryExpenseTypeName(DbSession db, int id) throws SQLException {
		Statement stmt = DbHelper.createStatement(db);
		ResultSet rs = stmt.executeQuery("SELECT Nombre FROM TipoGasto WHERE Id=" + id);
		if (!rs.next()) {
			stmt.close();
			return null;
		}
		String name = rs.getString("Nombre");
		stmt.close();
		return name;
	}

	/**
	 * Takes the new id from DbHelper.nextId before checking for a duplicate name. The id is stored
	 * in gasto.id and returned.
	 */
	public int insertExpenseType(DbSession db, ExpenseType gasto) throws AppException {
		try {
			DbHelper.beginWrite(db);
			Permisos.checkAccess(db, 0);
			gasto.normalize();
			gasto.id = DbHelper.nextId(db, "TipoGasto");
			// check duplicate names
			if (rowExists(db, "SELECT * FROM TipoGasto WHERE Nombre=?", gasto.name))
				throw new AppException("Ya existe un Tipo de Gasto con ese Nombre. No se puede agregar.");
			// insert new expense type
			executeUpdate(db, "INSERT INTO TipoGasto (Id, Nombre, Obs, Inactivo) VALUES (?,?,?,?)",
					Integer.valueOf(gasto.id), gasto.name, gasto.obs, Integer.valueOf(gasto.inactive));
			DbHelper.release(db);
			return gasto.id;
		} catch (Exception ex) {
			throw DbHelper.handleError(db, ex);
		}
	}

	/**
	 * The Id<>? condition excludes the record being edited from the duplicate check, so unchanged
	 * names are accepted.
	 */
	public void updateExpenseType(DbSession db, ExpenseType gasto) throws AppException {
		try {
			DbHelper.beginWrite(db);
			Permisos.checkAccess(db, 0);
			gasto.normalize();
			// check duplicate names
			if (rowExists(db, "SELECT * FROM TipoGasto WHERE Nombre=? AND Id<>?", gasto.name, Integer.valueOf(gasto.id)))
				throw new AppException("Ya existe otro Tipo de Gasto con ese Nombre. No se puede modificar.");
			// update expense type
			executeUpdate(db, "UPDATE TipoGasto SET nombre=?, obs=?, inactivo=? WHERE Id=?", gasto.name, gasto.obs,
					Integer.valueOf(gasto.inactive), Integer.valueOf(gasto.id));
			DbHelper.release(db);
		} catch (Exception ex) {
			throw DbHelper.handleError(db, ex);
		}
	}

	/**
	 * Loads matching Gasto rows and refuses the delete if any exist. Otherwise it deletes the type
	 * row; an unknown id deletes nothing.
	 */
	public void deleteExpenseType(DbSession db, int id) throws AppException {
		try {
			DbHelper.beginWrite(db);
			Permisos.checkAccess(db, 0);
			Vector rows = DbHelper.queryRows(db, "SELECT Id FROM Gasto WHERE IdTipo=" + id);
			if (rows.size() > 0)
				throw new AppException("Existen gastos asociados a este tipo. No se puede eliminar.");
			DbHelper.execute(db, "DELETE FROM TipoGasto WHERE Id=" + id);
			DbHelper.release(db);
		} catch (Exception ex) {
			throw DbHelper.handleError(db, ex);
		}
	}

	/**
	 * True when the query yields a row. The statement is always closed.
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
	 * Runs the statement and discards the update count.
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
	 * Binds Integer values with setInt and all others as String, at 1-based positions. A null Obs
	 * therefore binds as a null string.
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
