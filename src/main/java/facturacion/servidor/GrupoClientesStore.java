/*
 * Maintains client groups: a GrupoClientes row (Id, Nombre, Inactivo) plus an ordered member list
 * in ElemGrupoClientes (idGrupo, nItem, idCliente), loaded into facturacion.ent.GrupoClientes with
 * the member client ids in grupo.ids. Public methods open a read scope or a transaction on the
 * session through DbHelper and send any exception through DbHelper.fail; the package-level
 * queryList, findById and getNombre run the bare queries for callers already inside a scope.
 * Insert and update write the whole member list with nItem numbered from 1 in list order, and
 * delete removes the member rows before the group row.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class GrupoClientesStore {

	/**
	 * Binds valor to the single ? and reports whether any row comes back; the statement is closed
	 * in finally.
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
	 * Binds the values in order to the ? placeholders, so their count must match, then runs the
	 * update and closes the statement in finally.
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
    /**
     * Delegates the query to queryList inside a read scope after the permission check.
     */
    public Vector list(DbSession s, int estado) throws AppException {
		try {
			DbHelper.beginRead(s);
			Permisos.check(s, 0);
			Vector lista = queryList(s, estado);
			DbHelper.end(s);
			return lista;
		} catch (Exception exc) {
			throw DbHelper.fail(s, exc);
		}
	}

	static Vector queryList(DbSession s, int estado) throws SQLException {
		Statement stmt = DbHelper.createStatement(s);
		String sql = "SELECT * FROM GrupoClientes ";
		// SOLO_ACTIVOS filters Inactivo=0 and SOLO_INACTIVOS filters Inactivo=1; any other estado
		// returns every group ordered by Nombre. Members are not loaded here, only id, name and
		// flag.
		if (estado == facturacion.ent.DocumentType.SOLO_ACTIVOS) {
			sql += "WHERE Inactivo=0 ";
		} else if (estado == facturacion.ent.DocumentType.SOLO_INACTIVOS) {
			sql += "WHERE Inactivo=1 ";
		}
		sql += "ORDER BY Nombre";
		ResultSet rs = stmt.executeQuery(sql);
		Vector lista = new Vector();
		while (rs.next()) {
			facturacion.ent.GrupoClientes grupo = new facturacion.ent.GrupoClientes();
			grupo.id = rs.getInt("Id");
			grupo.nombre = rs.getString("Nombre");
			grupo.inactivo = rs.getInt("Inactivo");
			lista.add(grupo);
		}
		stmt.close();	
		return lista;
	}


	/**
	 * Returns the group flagged porDefectoEnInfRentab=1, with its member ids, or null when no row
	 * is flagged.
	 */
	public facturacion.ent.GrupoClientes getPorDefecto(DbSession s) throws AppException {
		try {
	        DbHelper.beginRead(s);
	        int id = 0;
	        facturacion.ent.GrupoClientes grupo = null;
	        DataTable dt = DbHelper.queryTable(s, 
	                "SELECT id FROM GrupoClientes WHERE porDefectoEnInfRentab=1");
	        if (dt.rowCount()!=0) {
	        	// Row 0, column 0. If several groups are flagged, the first row returned is used,
	        	// and the query has no ORDER BY.
	        	id = dt.getInt(0, 0);
	        	// obtener el grupo con los ids de sus clientes
	        	grupo = findById(s, id);
	        }
	        DbHelper.end(s);
	        return grupo;
		} catch (Exception exc) {
			throw DbHelper.fail(s, exc);
		}
	}


	public facturacion.ent.GrupoClientes get(DbSession s, int id) throws AppException {
		try {
	        DbHelper.beginRead(s);
	        Permisos.check(s, 0);
	        facturacion.ent.GrupoClientes grupo = findById(s, id);
	        DbHelper.end(s);
	        return grupo;
		} catch (Exception exc) {
			throw DbHelper.fail(s, exc);
		}
	}

	/** Interno sin validación de permisos. */
	static facturacion.ent.GrupoClientes findById(DbSession s, int id) throws SQLException {
		// Runs two queries on one Statement: the group row, then its members. It returns null,
		// with no member query, when the group does not exist.
		Statement stmt = DbHelper.getConnection(s).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = stmt.executeQuery("SELECT * FROM GrupoClientes WHERE Id=" + id);
		if (rs.next() == false) {
			stmt.close();
			return null;
		}
		facturacion.ent.GrupoClientes grupo = new facturacion.ent.GrupoClientes();
		grupo.id = rs.getInt("Id");
		grupo.nombre = rs.getString("Nombre");
		grupo.inactivo = rs.getInt("Inactivo");
		// The first result set is closed before the same Statement runs the member query.
		rs.close();
		// buscar los clientes del grupo
		ResultSet clis = stmt.executeQuery(
				"SELECT * FROM ElemGrupoClientes " +
                "WHERE idGrupo=" + id + " ORDER BY nItem");
		// Members are added in nItem order. For example, rows (nItem 1, client 7) and (nItem 2,
		// client 3) give ids [7, 3].
		while (clis.next()) {
			int idCliente = clis.getInt("idCliente");
			grupo.ids.add(Integer.valueOf(idCliente));
		}
		stmt.close();
		return grupo;
	}

	/** Interno sin validación de permisos. */
	static String getNombre(DbSession s, int id) throws SQLException {
		// Reads only Nombre and returns null when the id is absent.
		Statement stmt = DbHelper.getConnection(s).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = stmt.executeQuery("SELECT Nombre FROM GrupoClientes WHERE Id=" + id);
		if (rs.next() == false) {
			stmt.close();
			return null;
		}
		String nombre = rs.getString("Nombre");
		stmt.close();
		return nombre;
	}


	public int insert(DbSession s, facturacion.ent.GrupoClientes grupo) throws AppException {
		try {
			DbHelper.beginTransaction(s);
	        Permisos.check(s, 0);
	        grupo.normalize();
	        // The id is drawn before the duplicate-name check, inside the transaction begun above.
	        grupo.id = DbHelper.nextId(s, "GrupoClientes");
			// verificar el nombre
			if (existe(s, "SELECT * FROM GrupoClientes WHERE Nombre=?", grupo.nombre)) {
				throw new AppException(
			      "YA EXISTE un Grupo con ese NOMBRE. No se puede agregar.");
			}
			String sql = 
				"INSERT INTO GrupoClientes (Id, Nombre, Inactivo) " +
				"VALUES (" + grupo.id + ",?," + grupo.inactivo + ")";
			ejecutar(s, sql, grupo.nombre);
			// insertar los clientes asociados
			for (int i=0; i<grupo.ids.size(); i++) {
				int idCliente = grupo.ids.get(i).intValue();
		        sql = "INSERT INTO ElemGrupoClientes (idGrupo, nItem, idCliente) " +
	                  "VALUES (" + grupo.id + ", " + (i+1) + ", " + idCliente + ")";
		        DbHelper.execute(s, sql);
			}
			DbHelper.commit(s);
			return grupo.id;
		} catch (Exception exc) {
			throw DbHelper.fail(s, exc);
		}
	}


	public void update(DbSession s, facturacion.ent.GrupoClientes grupo) throws AppException {
		try {
	        DbHelper.beginTransaction(s);
	        Permisos.check(s, 0);
	        grupo.normalize();
	        // Id<> leaves out the group itself, so keeping its current name passes the check.
	        if (existe(s, "SELECT * FROM GrupoClientes WHERE Nombre=? AND Id<>" + grupo.id,
	        				   grupo.nombre)) {
	        	throw new AppException("YA EXISTE otro Grupo con ese NOMBRE. No se puede modificar.");
	        }
	        String sql = "UPDATE GrupoClientes SET Nombre=?, " +
	        		     "Inactivo=" + grupo.inactivo + " " +
	        		     "WHERE Id=" + grupo.id;
	        // After the group row, the members are replaced as a whole: all existing
	        // ElemGrupoClientes rows for the group are deleted and grupo.ids is inserted again
	        // with nItem 1..n. An empty ids list therefore leaves the group with no members.
	        ejecutar(s, sql, grupo.nombre); 
	        // cambiar los clientes asociados
	        // borrar los anteriores
	        DbHelper.execute(s, "DELETE FROM ElemGrupoClientes WHERE idGrupo=" + grupo.id);
	        // insertar los nuevos
	        for (int i=0; i<grupo.ids.size(); i++) {
	        	int idCliente = grupo.ids.get(i).intValue();
		        sql = "INSERT INTO ElemGrupoClientes (idGrupo, nItem, idCliente) " +
	                  "VALUES (" + grupo.id + ", " + (i+1) + ", " + idCliente + ")";
		        DbHelper.execute(s, sql);
			}
	        DbHelper.commit(s);
		} catch (Exception exc) {
			throw DbHelper.fail(s, exc);
		}
	}


	/**
	 * Refuses when any Cliente row has IdTipo equal to this id. Otherwise it deletes the member
	 * rows first and then the group row, all within the one transaction.
	 */
	public void delete(DbSession s, int id) throws AppException {
		try {
			DbHelper.beginTransaction(s);
	        Permisos.check(s, 0);	
			// verificar que no haya clientes de este tipo
			if (DbHelper.exists(s,
					"SELECT Tipo FROM Cliente WHERE IdTipo=" + id)) {
				throw new AppException(
				  "Existen clientes asociados a este tipo. No se puede eliminar.");
			}
			// borrar los clientes asociados al grupo
			DbHelper.execute(s, 
			        "DELETE FROM ElemGrupoClientes WHERE IdGrupo=" + id);
			// borrar el grupo
	        DbHelper.execute(s, "DELETE FROM GrupoClientes WHERE Id=" + id);
	        DbHelper.commit(s);
		} catch (Exception exc) {
			throw DbHelper.fail(s, exc);
		}
	}
	
	
}
