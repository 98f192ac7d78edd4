/*
 * Reads and maintains delivery place types stored in TipoLugarEntregaCliente. Every public method
 * opens a DbHelper read or write session, calls Permisos.checkAccess, does its work, and releases
 * the session. On any exception it passes the exception to DbHelper.handleError and throws the
 * result. Inserts and updates normalize the entity first and reject a name already held by another
 * row. Deletes are refused while LugarEntregaCliente rows still reference the type. Parameterized
 * statements go through prepare, which rowExists and executeUpdate share.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.DeliveryPlaceType;
import facturacion.ent.DocumentType;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class DeliveryPlaceTypeService {

	/**
	 * Returns DeliveryPlaceType objects filtered by status, as described at
	 * queryDeliveryPlaceTypes.
	 */
	public Vector listDeliveryPlaceTypes(DbSession db, int status) throws AppException {
		try {
			DbHelper.beginRead(db);
			Permisos.checkAccess(db, 0);
			Vector result = queryDeliveryPlaceTypes(db, status);
			DbHelper.release(db);
			return result;
		} catch (Exception ex) {
			throw DbHelper.handleError(db, ex);
		}
	}

	/**
	 * Caller must already hold a session. DocumentType.ACTIVE keeps rows with Inactivo=0 and
	 * INACTIVE keeps rows with Inactivo=1. Any other status adds no WHERE clause, so all rows come
	 * back. Rows are always sorted by Nombre.
	 */
	static Vector queryDeliveryPlaceTypes(DbSession db, int status) throws SQLException {
		Statement stmt = DbHelper.createStatement(db);
		String sql = "SELECT * FROM TipoLugarEntregaCliente ";
		if (status == DocumentType.ACTIVE)
			sql += "WHERE Inactivo=0 ";
		else if (status == DocumentType.INACTIVE)
			sql += "WHERE Inactivo=1 ";
		// The trailing space left in each fragment keeps "ORDER BY" apart from the WHERE clause or
		// the table name.
		ResultSet rs = stmt.executeQuery(sql + "ORDER BY Nombre");
		Vector v = new Vector();
		while (rs.next()) {
			DeliveryPlaceType place = new DeliveryPlaceType();
			place.id = rs.getInt("Id");
			place.name = rs.getString("Nombre");
			place.inactive = rs.getInt("Inactivo");
			v.add(place);
		}
		stmt.close();
		return v;
	}

	/**
	 * Returns null when no row has this id. That path closes the statement and releases the
	 * session before returning, just like the found path.
	 */
	public DeliveryPlaceType getDeliveryPlaceType(DbSession db, int id) throws AppException {
		try {
			DbHelper.beginRead(db);
			Permisos.checkAccess(db, 0);
			Statement stmt = DbHelper.createStatement(db);
			ResultSet rs = stmt.executeQuery("SELECT * FROM TipoLugarEntregaCliente WHERE Id=" + id);
			if (!rs.next()) {
				stmt.close();
				DbHelper.release(db);
				return null;
			}
			DeliveryPlaceType place = new DeliveryPlaceType();
			place.id = rs.getInt("Id");
			place.name = rs.getString("Nombre");
			place.inactive = rs.getInt("Inactivo");
			stmt.close();
			DbHelper.release(db);
			return place;
		} catch (Exception ex) {
			throw DbHelper.handleError(db, ex);
		}
	}

	/**
	 * Thin wrapper that adds session and permission handling around queryDeliveryPlaceTypeName.
	 */
	public String getDeliveryPlaceTypeName(DbSession db, int id) throws AppException {
		try {
			DbHelper.beginRead(db);
			Permisos.checkAccess(db, 0);
			String name = queryDeliveryPlaceTypeName(db, id);
			DbHelper.release(db);
			return name;
		} catch (Exception ex) {
			throw DbHelper.handleError(db, ex);
		}
	}

	/**
	 * Reads only Nombre, and returns null when the id has no row.
	 */
	static String queryDeliveryPlaceTypeName(DbSession db, int id) throws SQLException {
		Statement stmt = DbHelper.createStatement(db);
		ResultSet rs = stmt.executeQuery("SELECT Nombre FROM TipoLugarEntregaCliente WHERE Id=" + id);
		if (!rs.next()) {
			stmt.close();
			return null;
		}
		String name = rs.getString("Nombre");
		stmt.close();
		return name;
	}

	/**
	 * Returns the new id and also stores it in tipo.id. The id is taken from DbHelper.nextId
	 * before the duplicate-name check, so a rejected insert has already called nextId.
	 */
	public int insertDeliveryPlaceType(DbSession db, DeliveryPlaceType tipo) throws AppException {
		try {
			DbHelper.beginWrite(db);
			Permisos.checkAccess(db, 0);
			// Normalizing before the duplicate check means the comparison and the stored row both
			// use the normalized name.
			tipo.normalize();
			// set ID
			tipo.id = DbHelper.nextId(db, "TipoLugarEntregaCliente");
			// check duplicate names
			if (rowExists(db, "SELECT * FROM TipoLugarEntregaCliente " + "WHERE Nombre=?", tipo.name))
				throw new AppException("YA EXISTE un Tipo con ese NOMBRE. No se puede agregar.");
			// insert
			executeUpdate(db, "INSERT INTO TipoLugarEntregaCliente (Id, " + "Nombre, Inactivo) VALUES (?,?,?)",
					Integer.valueOf(tipo.id), tipo.name, Integer.valueOf(tipo.inactive));
			DbHelper.release(db);
			return tipo.id;
		} catch (Exception ex) {
			throw DbHelper.handleError(db, ex);
		}
	}

	/**
	 * Overwrites Nombre and Inactivo of the row matching tipo.id. The Id<>? condition excludes the
	 * row itself, so saving id 5 with its own name "A" passes, while another row named "A" blocks
	 * the change.
	 */
	public void updateDeliveryPlaceType(DbSession db, DeliveryPlaceType tipo) throws AppException {
		try {
			DbHelper.beginWrite(db);
			Permisos.checkAccess(db, 0);
			tipo.normalize();
			// check duplicate names
			if (rowExists(db, "SELECT * FROM TipoLugarEntregaCliente " + "WHERE Nombre=? " + "AND Id<>?", tipo.name,
					Integer.valueOf(tipo.id)))
				throw new AppException("YA EXISTE otro Tipo con ese NOMBRE. No se puede modificar.");
			// update
			executeUpdate(db, "UPDATE TipoLugarEntregaCliente " + "SET Nombre=?, Inactivo=? WHERE Id=?", tipo.name,
					Integer.valueOf(tipo.inactive), Integer.valueOf(tipo.id));
			DbHelper.release(db);
		} catch (Exception ex) {
			throw DbHelper.handleError(db, ex);
		}
	}

	/**
	 * The LugarEntregaCliente check runs before the DELETE, so a type still in use is never
	 * removed. A missing id simply deletes nothing.
	 */
	public void deleteDeliveryPlaceType(DbSession db, int id) throws AppException {
		try {
			DbHelper.beginWrite(db);
			Permisos.checkAccess(db, 0);
			// check not associated places
			if (DbHelper.exists(db, "SELECT IdTipo FROM LugarEntregaCliente WHERE " + "IdTipo=" + id))
				throw new AppException("Existen lugares de entrega asociados a este tipo. No se puede eliminar.");
			// delete
			DbHelper.execute(db, "DELETE FROM TipoLugarEntregaCliente WHERE Id=" + id);
			DbHelper.release(db);
		} catch (Exception ex) {
			throw DbHelper.handleError(db, ex);
		}
	}

	/**
	 * True when the query returns at least one row. The statement is closed in finally even if the
	 * query throws.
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
	 * Runs an INSERT or UPDATE and discards the affected-row count, so an UPDATE for an unknown id
	 * raises no error.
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
	 * Binds the varargs in order to 1-based JDBC placeholders. For example, ("x", Integer 5)
	 * becomes setString(1,"x") and setInt(2,5).
	 */
	private static PreparedStatement prepare(DbSession db, String sql, Object... params) throws SQLException {
		PreparedStatement ps = DbHelper.getConnection(db).prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			// Anything that is not an Integer is cast to String. A null therefore binds as a null
			// string, and any other type raises ClassCastException.
			if (params[i] instanceof Integer)
				ps.setInt(i + 1, ((Integer) params[i]).intValue());
			else
				ps.setString(i + 1, (String) params[i]);
		}
		return ps;
	}
	
}
