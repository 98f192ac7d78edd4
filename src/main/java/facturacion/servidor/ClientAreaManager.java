/*
 * Reads and maintains client areas in the AreaCliente table, each with an id, a name, an owning
 * client and an inactive flag. Each public method opens a read or write bracket on the DbSession,
 * calls Permisos.check(dbs, 0) and does its work through a static helper. It then ends the read or
 * commits, and any exception goes to DbHelper.handleError, whose result is thrown. The static
 * helpers neither bracket nor check permissions, so they rely on the caller having the session
 * open. Names go to the database as a bound parameter through prepareWithName, while numeric ids
 * are concatenated into the SQL.
 */
package facturacion.servidor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import facturacion.ent.ClientArea;
import facturacion.ent.DocumentType;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.Util;

public class ClientAreaManager
{
	public DataTable listAreas (DbSession dbs, int idCliente, int active) throws AppException {
		try {
			DbHelper.beginRead(dbs);
			Permisos.check(dbs, 0);
			DataTable dt = queryAreas(dbs, idCliente, active);
			DbHelper.endRead(dbs);
			return dt;
		} catch(Exception e) {
			throw DbHelper.handleError(dbs, e);
		}
	}
	static DataTable queryAreas (DbSession dbs, int idCliente, int active) throws SQLException {

		String query = "SELECT id, nombre FROM AreaCliente WHERE idCliente=" + idCliente + " ";
		// Any active value other than FILTER_ACTIVE or FILTER_INACTIVE adds no Inactiva condition,
		// so both active and inactive areas are listed.
		if (active == DocumentType.FILTER_ACTIVE) {
			query += "AND Inactiva=0 ";
		} else if (active == DocumentType.FILTER_INACTIVE) {
			query += "AND Inactiva=1 ";
		}
		query += "ORDER BY Nombre";
		DataTable dt = DbHelper.query(dbs, query);
		
		// One column name is supplied for the two selected columns, with id set as the key column.
		dt.setKeyColumn(0,"id");
		dt.setColumnNames( new String[] { "Nombre" } );
		return dt;
	}

	public ClientArea getArea (DbSession dbs, int id) throws AppException {
		try {
			DbHelper.beginRead(dbs);
			Permisos.check(dbs, 0);
			ClientArea ca = queryArea(dbs, id);
			DbHelper.endRead(dbs);
			return ca;
		} catch(Exception e) {
			throw DbHelper.handleError(dbs, e);
		}
	}
	/**
	 * Returns null when no row has the id; otherwise it fills a ClientArea from the row and keeps
	 * the id passed in.
	 */
	static ClientArea queryArea (DbSession dbs, int id) throws SQLException {
		Statement st = DbHelper.createStatement(dbs);
		ResultSet rs = st.executeQuery("SELECT * FROM AreaCliente WHERE id=" + id);
		if (!rs.next()) {
			st.close();
			return null;
		}
		ClientArea ca = new ClientArea();
		ca.id = id;
		ca.nombre = rs.getString("nombre");
		ca.idCliente = rs.getInt("idCliente");
		ca.inactiva = rs.getInt("inactiva");
		st.close();
		return ca;
	}

	public ClientArea findArea (DbSession dbs, int idCliente, String nombre) throws AppException {
		try {
			DbHelper.beginRead(dbs);
			Permisos.check(dbs, 0);
	
			// The lookup uses the name as Util.normalize returns it, not the raw argument.
			nombre = Util.normalize(nombre);
	
			PreparedStatement ps = prepareWithName(dbs, "SELECT id FROM AreaCliente WHERE idCliente=" + idCliente + " AND nombre=?", nombre);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				ps.close();
				DbHelper.endRead(dbs);
				return null;
			}
			int idArea = rs.getInt(1);
			ps.close();
			// The full record is reloaded by id through queryArea in the same session; when there
			// is no match, null is returned before this second query.
			ClientArea ca = queryArea( dbs, idArea );
			DbHelper.endRead(dbs);
			return ca;
		} catch(Exception e) {
			throw DbHelper.handleError(dbs, e);
		}
	}
	
	public String getAreaName(DbSession dbs, int id) throws AppException {
		try {
			DbHelper.beginRead(dbs);
			Permisos.check(dbs, 0);
			String name = queryAreaName( dbs, id );
			DbHelper.endRead(dbs);
			return name;
		} catch(Exception e) {
			throw DbHelper.handleError(dbs, e);
		}
	}
	static String queryAreaName(DbSession dbs, int id) throws SQLException {
		Statement st = DbHelper.createStatement(dbs);
		ResultSet rs = st.executeQuery("SELECT Nombre FROM AreaCliente WHERE id=" + id);
		if (!rs.next()) {
			st.close();
			return null;
		}
		String s = rs.getString("Nombre");
		st.close();
		return s;
	}
	
	public int addArea (DbSession dbs, ClientArea area) throws AppException {
		try {
			DbHelper.beginWrite(dbs);
			Permisos.check(dbs, 0);
			
			area.validate();
			
			String query = "SELECT nombre FROM AreaCliente WHERE idCliente=" + area.idCliente + " AND nombre=?";
			// A name already used by the same client rejects the insert; the same name under a
			// different client is allowed.
			if (existsWithName(dbs, query, area.nombre)) {
				throw new AppException("YA EXISTE un registro con ese NOMBRE para el mismo cliente. No se puede agregar.");
			}
	
			int id = insertArea(dbs, area);
			
			DbHelper.commit(dbs);
			
			return id;
		} catch(Exception e) {
			throw DbHelper.handleError(dbs, e);
		}
	}
	static int insertArea(DbSession dbs, ClientArea ca) throws SQLException {

        // The new id comes from DbHelper.nextId and is written into the caller's ClientArea, so
        // after addArea the passed object carries it.
        ca.id = DbHelper.nextId( dbs, "AreaCliente" );
		executeWithName(dbs,"INSERT INTO AreaCliente (id, nombre, idCliente, inactiva) VALUES (" + ca.id + ", ?, " + SqlFormat.toSql((long)ca.idCliente) + ", " + ca.inactiva  + ")", ca.nombre);
		return ca.id;
	}

	/**
	 * Gets the session's Connection from a throwaway Statement, closes that Statement and prepares
	 * sql on the same Connection; sql must contain exactly one ? placeholder, which receives
	 * nombre.
	 */
	private static PreparedStatement prepareWithName(DbSession dbs, String sql, String nombre) throws SQLException {
		Statement st = DbHelper.createStatement(dbs);
		Connection con = st.getConnection();
		st.close();
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, nombre);
		return ps;
	}

	private static boolean existsWithName(DbSession dbs, String sql, String nombre) throws SQLException {
		PreparedStatement ps = prepareWithName(dbs, sql, nombre);
		try {
			// True when the query yields at least one row; the statement is closed in finally even
			// if the query throws.
			return ps.executeQuery().next();
		} finally {
			ps.close();
		}
	}

	private static void executeWithName(DbSession dbs, String sql, String nombre) throws SQLException {
		PreparedStatement ps = prepareWithName(dbs, sql, nombre);
		try {
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	public void updateArea (DbSession dbs, ClientArea area) throws AppException {
		try {
			DbHelper.beginWrite(dbs);
			Permisos.check(dbs, 0);
			
			area.validate();

			// The id<> condition leaves the area itself out, so saving it with its own unchanged
			// name is not a duplicate.
			String query = "SELECT nombre FROM AreaCliente WHERE idCliente=" + area.idCliente + " AND nombre=? AND id<>" + area.id;
			if (existsWithName(dbs, query, area.nombre)) {
				throw new AppException("YA EXISTE otro registro con ese NOMBRE para el mismo cliente. No se puede modificar.");
			}
			
			// Only nombre and inactiva are written; idCliente stays as stored even if the passed
			// area holds another value.
			query = "UPDATE AreaCliente SET " +
				"nombre=?, " +
				"inactiva=" + area.inactiva + " " +
				"WHERE id=" + area.id;
			executeWithName(dbs, query, area.nombre);
			
			DbHelper.commit(dbs);
		} catch(Exception e) {
			throw DbHelper.handleError(dbs, e);
		}
	}

	public void deleteArea (DbSession dbs, int id) throws AppException {
		try {
			DbHelper.beginWrite(dbs);
			Permisos.check(dbs, 0);
			
			// An area referenced by any GuiaRecepcion row is not removed; the check runs inside
			// the write bracket before the DELETE.
			String query = "SELECT numero FROM GuiaRecepcion WHERE idAreaCliente=" + id;
			if (DbHelper.exists(dbs,query)) {
				throw new AppException("No se puede eliminar porque se menciona en guía(s) de recepción.");
			}

			DbHelper.execute(dbs,"DELETE FROM AreaCliente WHERE id=" + id);
			DbHelper.commit(dbs);
		} catch(Exception e) {
			throw DbHelper.handleError(dbs, e);
		}
	}
}
