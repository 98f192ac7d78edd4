/*
 * Reads and maintains die types stored in TipoTroquel, including the exigeNGolpes flag. Public
 * methods open a DbHelper session: beginWrite for the reads, beginTransaction for the changes.
 * They then call Permisos.checkAccess, delegate to static query helpers, and finish with release
 * or commit. Any exception is passed to DbHelper.handleError and its result is thrown. Inserts and
 * updates normalize the entity and reject duplicate names. Deletes are refused while OrdenTrabajo
 * rows reference the type. The static helpers assume the caller already holds a session.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.DieType;
import facturacion.ent.DocumentType;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class DieTypeService {

	/**
	 * Returns DieType objects filtered by status. See queryDieTypes.
	 */
	public Vector listDieTypes(DbSession db, int status) throws AppException {
		try {
			DbHelper.beginWrite(db);
			Permisos.checkAccess(db, 0);
			Vector result = queryDieTypes(db, status);
			DbHelper.release(db);
			return result;
		} catch (Exception ex) {
			throw DbHelper.handleError(db, ex);
		}
	}

	/**
	 * ACTIVE keeps Inactivo=0 rows and INACTIVE keeps Inactivo=1 rows. Any other status returns
	 * every row, ordered by Nombre. exigeNGolpes is not read here, so list entries do not carry
	 * it. Use getDieType for the full record.
	 */
	static Vector queryDieTypes(DbSession db, int status) throws SQLException {
		Statement stmt = DbHelper.getConnection(db).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);
		String sql = "SELECT * FROM TipoTroquel ";
		if (status == DocumentType.ACTIVE)
			sql += "WHERE Inactivo=0 ";
		else if (status == DocumentType.INACTIVE)
			sql += "WHERE Inactivo=1 ";
		ResultSet rs = stmt.executeQuery(sql + "ORDER BY Nombre");
		Vector v = new Vector();
		while (rs.next()) {
			DieType tipo = new DieType();
			tipo.id = rs.getInt("Id");
			tipo.name = rs.getString("Nombre");
			tipo.inactive = rs.getInt("Inactivo");
			v.add(tipo);
		}
		stmt.close();
		return v;
	}

	/**
	 * Returns null for an unknown id, otherwise a DieType that includes exigeNGolpes.
	 */
	public DieType getDieType(DbSession db, int id) throws AppException {
		try {
			DbHelper.beginWrite(db);
			Permisos.checkAccess(db, 0);
			DieType tipo = queryDieType(db, id);
			DbHelper.release(db);
			return tipo;
		} catch (Exception ex) {
			throw DbHelper.handleError(db, ex);
		}
	}

	/**
	 * tipo.id is taken from the argument rather than the row, since the WHERE clause already pins
	 * it.
	 */
	static DieType queryDieType(DbSession db, int id) throws SQLException {
		Statement stmt = DbHelper.getConnection(db).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = stmt.executeQuery("SELECT * FROM TipoTroquel WHERE id=" + id);
		if (!rs.next()) {
			stmt.close();
			return null;
		}
		DieType tipo = new DieType();
		tipo.id = id;
		tipo.name = rs.getString("nombre");
		tipo.exigeNGolpes = rs.getInt("exigeNGolpes");
		tipo.inactive = rs.getInt("inactivo");
		stmt.close();
		return tipo;
	}

	/**
	 * Returns just the name, or null when the id is not found.
	 */
	public String getDieTypeName(DbSession db, int id) throws AppException {
		try {
			DbHelper.beginWrite(db);
			Permisos.checkAccess(db, 0);
			String name = queryDieTypeName(db, id);
			DbHelper.release(db);
			return name;
		} catch (Exception ex) {
			throw DbHelper.handleError(db, ex);
		}
	}

	/**
	 * Reads only the Nombre column of the matching row.
	 */
	static String queryDieTypeName(DbSession db, int id) throws SQLException {
		Statement stmt = DbHelper.getConnection(db).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = stmt.executeQuery("SELECT Nombre FROM TipoTroquel WHERE id=" + id);
		if (!rs.next()) {
			stmt.close();
			return null;
		}
		String name = rs.getString("Nombre");
		stmt.close();
		return name;
	}

	/**
	 * The duplicate check and the insert run in one transaction that is committed only after both
	 * succeed. A rejected name throws before insertDieTypeRow, so nextId is not called.
	 */
	public int insertDieType(DbSession db, DieType tipo) throws AppException {
		try {
			DbHelper.beginTransaction(db);
			Permisos.checkAccess(db, 0);
			tipo.normalize();
			// check duplicate names
			if (rowExists(db, "SELECT nombre FROM TipoTroquel " + "WHERE nombre=?", tipo.name))
				throw new AppException("YA EXISTE un registro con ese NOMBRE. No se puede agregar.");
			// insert new record
			int id = insertDieTypeRow(db, tipo);
			DbHelper.commit(db);
			return id;
		} catch (Exception ex) {
			throw DbHelper.handleError(db, ex);
		}
	}

	/**
	 * Allocates the id itself through DbHelper.nextId, writes it into tipo.id, and inserts the
	 * row. Callers need not set the id beforehand.
	 */
	static int insertDieTypeRow(DbSession db, DieType tipo) throws SQLException {
		tipo.id = DbHelper.nextId(db, "TipoTroquel");
		String sql = "INSERT INTO TipoTroquel " + "(id, nombre, exigeNGolpes, inactivo) " + "VALUES (?, ?, ?, ?)";
		executeUpdate(db, sql, Integer.valueOf(tipo.id), tipo.name, Integer.valueOf(tipo.exigeNGolpes),
				Integer.valueOf(tipo.inactive));
		return tipo.id;
	}

	/**
	 * Rewrites nombre, exigeNGolpes and inactivo for tipo.id. The id<>? condition lets a row keep
	 * its own name while blocking a name used by another row.
	 */
	public void updateDieType(DbSession db, DieType tipo) throws AppException {
		try {
			DbHelper.beginTransaction(db);
			Permisos.checkAccess(db, 0);
			tipo.normalize();
			// check duplicate names
			if (rowExists(db, "SELECT nombre FROM TipoTroquel " + "WHERE nombre=? " + "AND id<>?", tipo.name,
					Integer.valueOf(tipo.id)))
				throw new AppException("YA EXISTE otro registro con ese NOMBRE. No se puede modificar.");
			// update record
			String sql = "UPDATE TipoTroquel " + "SET nombre=?, " + "exigeNGolpes=?, " + "inactivo=? " + "WHERE id=?";
			// The argument order must match the placeholders: name, exigeNGolpes, inactive, then
			// id for the WHERE.
			executeUpdate(db, sql, tipo.name, Integer.valueOf(tipo.exigeNGolpes), Integer.valueOf(tipo.inactive),
					Integer.valueOf(tipo.id));
			DbHelper.commit(db);
		} catch (Exception ex) {
			throw DbHelper.handleError(db, ex);
		}
	}

	/**
	 * The OrdenTrabajo check precedes the DELETE inside the transaction. When orders reference the
	 * type, the exception skips both the delete and the commit.
	 */
	public void deleteDieType(DbSession db, int id) throws AppException {
		try {
			DbHelper.beginTransaction(db);
			Permisos.checkAccess(db, 0);
			// check associated orders
			if (DbHelper.exists(db, "SELECT numero FROM OrdenTrabajo " + "WHERE idTipoTroquel=" + id))
				throw new AppException("Existen Órdenes de Trabajo asociadas a este tipo. No se puede eliminar.");
			// delete
			DbHelper.execute(db, "DELETE FROM TipoTroquel WHERE id=" + id);
			DbHelper.commit(db);
		} catch (Exception ex) {
			throw DbHelper.handleError(db, ex);
		}
	}

	/**
	 * True when at least one row matches. The statement is closed in finally.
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
	 * Executes a parameterized change and ignores how many rows it touched.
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
	 * Integer arguments bind with setInt and everything else is cast to String. Position i maps to
	 * JDBC index i+1.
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
