/*
 * Stores scheduled collection follow-ups for clients in FuturoContactoCobranza. The list read
 * fetches the ids of one client's pending rows ordered by date, then loads each row with
 * loadFuturoContacto. Public writes run inside a transaction with permission context 0 and
 * validate the object first. Failures are converted by DbHelper.toAppException. Free-text fields
 * go through bound parameters, while the other values are formatted into the SQL string.
 */
package facturacion.servidor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.FuturoContacto;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;

public class FuturoContactoDao {
	public FuturoContactoDao() {}

	/**
	 * Binds every param as a string to placeholders 1..n in order. The statement is closed in
	 * finally, whether or not the update succeeds.
	 */
	private static void executeSql(DbSession session, String sql, String... params) throws java.sql.SQLException {
		PreparedStatement ps = DbHelper.getConnection(session).prepareStatement(sql);
		try {
			for (int i = 0; i < params.length; i++)
				ps.setString(i + 1, params[i]);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	public Vector listContactosCliente(DbSession session, int idCliente) throws AppException {
		try {
			DbHelper.beginRead(session);
			Permisos.setContext(session, 0);
			Vector res = queryContactosCliente(session, idCliente);
			DbHelper.endRead(session);
			return res;
		} catch (Exception ex) {
			throw DbHelper.toAppException(session, ex);
		}
	}

	/**
	 * Selects only the ids of rows in ESTADO_PENDIENTE ordered by Fecha, then loads each one
	 * separately. Three pending contacts therefore cost four queries. A client with none yields an
	 * empty Vector, not null.
	 */
	static Vector queryContactosCliente(DbSession session, int idCliente) throws java.sql.SQLException {
		Vector res = new Vector();
		DataTable fc = DbHelper.query(session, "SELECT id FROM FuturoContactoCobranza "+
				"WHERE idCliente="+idCliente+" AND estado="+FuturoContacto.ESTADO_PENDIENTE+" ORDER BY Fecha");
		for (int i=0; i<fc.rowCount(); i++) {
			int idFutContacto = fc.getValue(i, 0);
			FuturoContacto obj = loadFuturoContacto(session, idFutContacto);
			res.add(obj);
		}
		return res;
	}

	public FuturoContacto getFuturoContacto(DbSession session, int id) throws AppException {
		try {
			DbHelper.beginRead(session);
			Permisos.setContext(session, 0);
			FuturoContacto obj = loadFuturoContacto(session,id);
			DbHelper.endRead(session);
			return obj;
		} catch (Exception ex) {
			throw DbHelper.toAppException(session, ex);
		}
	}

	/**
	 * Returns null when no row has this id. obj.id is taken from the argument rather than from the
	 * row.
	 */
	static FuturoContacto loadFuturoContacto(DbSession session, int id) throws java.sql.SQLException  {
		Connection dbconn = DbHelper.getConnection(session);
		Statement stmt = dbconn.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
		ResultSet r = stmt.executeQuery("SELECT * FROM FuturoContactoCobranza WHERE id="+id);
		if (!r.next()) {
			stmt.close();
			return null;
		}
		FuturoContacto obj = new FuturoContacto();
		obj.id = id;
		obj.asunto = r.getString("asunto");
		obj.fecha = DateValue.fromResultSet(r, "fecha");
		obj.estado = r.getInt("estado");
		obj.obsAdic = r.getString("obsAdic");
		obj.idCliente = r.getInt("idCliente");
		obj.idContacto = r.getInt("idContacto");
		obj.idModo = r.getInt("idModo");
		obj.fechaRegistro = DateValue.fromResultSet(r, "fechaRegistro");
		obj.idUsuarioAg = r.getString("idUsuarioAg");
		stmt.close();
		return obj;
	}

	public int insertFuturoContacto(DbSession session, FuturoContacto obj) throws AppException {
		try {
			DbHelper.beginTransaction(session);
			Permisos.setContext(session, 0);
			obj.validate();
			int id = insertFuturoContactoRow(session, obj);
			DbHelper.commit(session);
			return id;
		} catch (Exception ex) {
			throw DbHelper.toAppException(session, ex);
		}
	}
	
	/**
	 * Does not begin or commit a transaction, so the caller must already hold one. obj.id is
	 * always overwritten with a fresh id. idUsuarioAg and fechaRegistro are filled with the
	 * session user and a new DateValue only when null, so values the caller supplies are kept.
	 */
	static int insertFuturoContactoRow(DbSession session, FuturoContacto obj) throws java.sql.SQLException {
		obj.id = DbHelper.nextId(session, "FuturoContactoCobranza");
		if (obj.idUsuarioAg == null)
			obj.idUsuarioAg = session.user;
		if (obj.fechaRegistro == null)
			obj.fechaRegistro = new DateValue();

		String sql= "INSERT INTO FuturoContactoCobranza "+
				"(id, asunto, fecha, estado, obsAdic, idCliente, idContacto, idModo, fechaRegistro, idUsuarioAg) "+
				"VALUES ("+obj.id+", ?, "+SqlFormat.format(obj.fecha)+", "+obj.estado+", ?, "+
						obj.idCliente+", "+SqlFormat.format(obj.idContacto)+", "+obj.idModo+", "+
						SqlFormat.format(obj.fechaRegistro)+", "+SqlFormat.format(obj.idUsuarioAg)+")";

		// The two bound values fill the placeholders in order, asunto first and then obsAdic.
		executeSql(session, sql, obj.asunto, obj.obsAdic);
		return obj.id;
	}

	public void updateFuturoContacto(DbSession session, FuturoContacto obj) throws AppException {
		try {
			DbHelper.beginTransaction(session);
			Permisos.setContext(session, 0);
			obj.validate();
			obj.fechaModificacion = new DateValue();

			// idCliente is not in the SET list, so a contact cannot be moved to another client
			// here. fechaRegistro and idUsuarioAg are rewritten from obj, so the caller should
			// send back the loaded values.
			String sql= "UPDATE FuturoContactoCobranza SET "+
				"asunto=?, "+
				"fecha="+SqlFormat.format(obj.fecha)+", "+
				"estado="+obj.estado+", "+
				"idContacto="+SqlFormat.format(obj.idContacto)+", "+
				"idModo="+obj.idModo+","+
				"obsAdic=?, "+
				"fechaRegistro="+SqlFormat.format(obj.fechaRegistro)+", "+
				"idUsuarioAg="+SqlFormat.format(obj.idUsuarioAg)+" "+
				"WHERE id="+obj.id;
			executeSql(session, sql, obj.asunto, obj.obsAdic);
			DbHelper.commit(session);
		} catch (Exception ex) {
			throw DbHelper.toAppException(session, ex);
		}
	}

	/**
	 * No existence check is made, and the row is deleted by id alone.
	 */
	public void deleteFuturoContacto(DbSession session, int id) throws AppException {
		try {
			DbHelper.beginTransaction(session);
			Permisos.setContext(session, 0);
			DbHelper.execute(session, "DELETE FROM FuturoContactoCobranza WHERE id="+id);
			DbHelper.commit(session);
		} catch (Exception ex) {
			throw DbHelper.toAppException(session, ex);
		}
	}

}
