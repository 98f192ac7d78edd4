/*
 * Maintains weightings: a header row in PondPXC (Id, Nombre) with detail rows in DetallePondPXC,
 * each holding a CantidadMin threshold and a Factor. Public methods follow one pattern: begin a
 * transaction, check permission 0, call a static helper, commit, and wrap any exception with
 * DbHelper.toAppException. Writes use beginWriteBatch and commitAll because they run several
 * statements. An update replaces all detail rows by deleting and reinserting them. A delete is
 * refused while any product still refers to the weighting.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import reutil.Util;

/**
 * Lógica de negocio de los ponderamientos (PondPXC / DetallePondPXC).
 */
public class PonderamientoPxcService {

	public Vector listPonderamientos(reutil.DbSession dbs) throws reutil.AppException {
		try {
			reutil.DbHelper.beginRead(dbs);
			reutil.Permisos.check(dbs, 0);
			Vector lista = queryPonderamientos(dbs);
			reutil.DbHelper.commit(dbs);
			return lista;
		} catch (Exception e) { throw reutil.DbHelper.toAppException(dbs, e); }
	}

	// subconjunto de campos (no carga detalles)
	static Vector queryPonderamientos(reutil.DbSession dbs) throws SQLException {
		Vector lista = new Vector();
		reutil.DataTable dt = reutil.DbHelper.query(dbs, "SELECT Id, Nombre FROM PondPXC ORDER BY Nombre");
		for (int i = 0; i < dt.size(); ++i) {
			facturacion.ent.PonderamientoPxc it = new facturacion.ent.PonderamientoPxc();
			it.id = dt.getInt(i, 0);
			it.nombre = dt.getString(i, 1)+"";
			lista.add(it);
		}
		return lista;
	}

	// todos los ponderamientos con sus detalles
	static Vector loadPonderamientos(reutil.DbSession dbs) throws SQLException {
		Vector lista = new Vector();
		reutil.DataTable dt = reutil.DbHelper.query(dbs, "SELECT Id FROM PondPXC ORDER BY Nombre");
		for (int i = 0; i < dt.size(); ++i) {
			int idTemp = dt.getInt(i, 0);
			lista.add(queryPonderamiento(dbs, idTemp));
		}
		return lista;
	}

	public facturacion.ent.PonderamientoPxc getPonderamiento(reutil.DbSession dbs, int id) throws reutil.AppException {
		try {
			reutil.DbHelper.beginRead(dbs);
			reutil.Permisos.check(dbs, 0);
			facturacion.ent.PonderamientoPxc item = queryPonderamiento(dbs, id);
			reutil.DbHelper.commit(dbs);
			return item;
		} catch (Exception e) { throw reutil.DbHelper.toAppException(dbs, e); }
	}

	/**
	 * One scrollable statement serves both queries. The header is read first, and null is returned
	 * if it is missing. Details come back in ascending CantidadMin order, for example thresholds
	 * 0, 10 and 50.
	 */
	static facturacion.ent.PonderamientoPxc queryPonderamiento(reutil.DbSession dbs, int id) throws SQLException {
		java.sql.Connection con = reutil.DbHelper.getConnection(dbs);
		java.sql.Statement st = con.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,java.sql.ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = st.executeQuery("SELECT * FROM PondPXC WHERE Id="+id);
		if (!rs.next()) { st.close(); return null; }
		facturacion.ent.PonderamientoPxc pond = new facturacion.ent.PonderamientoPxc();
		pond.id = rs.getInt("Id");
		pond.nombre = rs.getString("Nombre");
		rs.close();
		rs = st.executeQuery("SELECT * FROM DetallePondPXC WHERE IdPondPXC="+id+" ORDER BY CantidadMin");
		while (rs.next()) {
			facturacion.ent.DetallePonderamiento i = new facturacion.ent.DetallePonderamiento();
			i.cantidadMin = Util.readDecimal(rs, "CantidadMin");
			i.factor = rs.getBigDecimal("Factor");
			pond.detalles.add(i);
		}
		st.close();
		return pond;
	}

	public String getPonderamientoNombre(reutil.DbSession dbs, int idPonderamiento) throws reutil.AppException {
		try {
			reutil.DbHelper.beginRead(dbs);
			reutil.Permisos.check(dbs, 0);
			String nombre = queryPonderamientoNombre(dbs, idPonderamiento);
			reutil.DbHelper.commit(dbs);
			return nombre;
		} catch (Exception e) { throw reutil.DbHelper.toAppException(dbs, e); }
	}

	// lectura del nombre del ponderamiento
	static String queryPonderamientoNombre(reutil.DbSession dbs, int idPonderamiento) throws SQLException {
		Statement st = reutil.DbHelper.createStatement(dbs);
		ResultSet rs = st.executeQuery("SELECT Nombre FROM PondPXC WHERE Id="+idPonderamiento);
		if (!rs.next()) { st.close(); return null; }
		String nombre = rs.getString("Nombre");
		st.close();
		return nombre;
	}

	// lee el ponderamiento de un producto
	static facturacion.ent.PonderamientoPxc queryPonderamientoByProducto(reutil.DbSession dbs, int idProductoPxc) throws SQLException {
		Statement st = reutil.DbHelper.createStatement(dbs);
		ResultSet rs = st.executeQuery("SELECT IdPondPXC FROM Producto WHERE Id="+idProductoPxc);
		if (!rs.next()) { st.close(); return null; }
		int idPondPXC = rs.getInt("IdPondPXC"); 
		st.close();
		return queryPonderamiento(dbs, idPondPXC);
	}

	/**
	 * Inserts the header and then one DetallePondPXC row per detail. Both numbers are joined into
	 * the SQL text through their string form, and everything is committed together by commitAll.
	 */
	public int addPonderamiento(reutil.DbSession dbs, facturacion.ent.PonderamientoPxc item) throws reutil.AppException {
		try {
			reutil.DbHelper.beginWriteBatch(dbs);
			reutil.Permisos.check(dbs, 0);
			item.validate();
			item.id = reutil.DbHelper.nextId(dbs, "PondPXC");
			if (existsParam(dbs, "SELECT * FROM PondPXC WHERE Nombre=?", item.nombre))
				throw new reutil.AppException("YA EXISTE un ponderamiento con ese NOMBRE. No se puede agregar.");
			executeParam(dbs, "INSERT INTO PondPXC (Id, Nombre) VALUES (?,?)",
				item.id, item.nombre);
			// Unchecked cast: detalles is assumed to hold only DetallePonderamiento objects.
			for (facturacion.ent.DetallePonderamiento i : (Vector<facturacion.ent.DetallePonderamiento>) item.detalles) {
				reutil.DbHelper.execute(dbs, "INSERT INTO DetallePondPXC (IdPondPXC, CantidadMin, Factor) VALUES ("+
					item.id+", "+i.cantidadMin+", "+i.factor+")");
			}
			reutil.DbHelper.commitAll(dbs);
			return item.id;
		} catch (Exception e) { throw reutil.DbHelper.toAppException(dbs, e); }
	}

	/**
	 * The name check excludes this id. The details are then replaced wholesale: every existing row
	 * for the id is deleted before the new list is inserted, so the stored details end up exactly
	 * equal to item.detalles.
	 */
	public void updatePonderamiento(reutil.DbSession dbs, facturacion.ent.PonderamientoPxc item) throws reutil.AppException {
		try {
			reutil.DbHelper.beginWriteBatch(dbs);
			reutil.Permisos.check(dbs, 0);
			item.validate();
			if (existsParam(dbs, "SELECT * FROM PondPXC WHERE Nombre=? AND Id<>?", item.nombre, item.id))
				throw new reutil.AppException("Ya existe otro ponderamiento con ese nombre. No se puede modificar.");
			executeParam(dbs, "UPDATE PondPXC SET Nombre=? WHERE Id=?", item.nombre, item.id);
			reutil.DbHelper.execute(dbs, "DELETE FROM DetallePondPXC WHERE IdPondPXC="+item.id);
			for (facturacion.ent.DetallePonderamiento i : (Vector<facturacion.ent.DetallePonderamiento>) item.detalles) {
				reutil.DbHelper.execute(dbs, "INSERT INTO DetallePondPXC (IdPondPXC, CantidadMin, Factor) VALUES ("+
					item.id+", "+i.cantidadMin+", "+i.factor+")");
			}
			reutil.DbHelper.commitAll(dbs);
		} catch (Exception e) { throw reutil.DbHelper.toAppException(dbs, e); }
	}

	/**
	 * Order matters. Products that use the weighting block the delete; otherwise price list
	 * details pointing to it are reset to 0, then the detail rows and finally the header are
	 * removed, all within the batch committed by commitAll.
	 */
	public void deletePonderamiento(reutil.DbSession dbs, int idTemp) throws reutil.AppException {
		try {
			reutil.DbHelper.beginWriteBatch(dbs);
			reutil.Permisos.check(dbs, 0);
			if (reutil.DbHelper.exists(dbs, "SELECT IdPondPXC FROM Producto WHERE IdPondPXC="+idTemp))
				throw new reutil.AppException("Hay ítems que usan este ponderamiento. No se puede eliminar.");
			reutil.DbHelper.execute(dbs, "UPDATE DetalleLP SET idPondPXC=0 WHERE idPondPXC="+idTemp);
			reutil.DbHelper.execute(dbs, "DELETE FROM DetallePondPXC WHERE IdPondPXC="+idTemp);
			reutil.DbHelper.execute(dbs, "DELETE FROM PondPXC WHERE Id="+idTemp);
			reutil.DbHelper.commitAll(dbs);
		} catch (Exception e) { throw reutil.DbHelper.toAppException(dbs, e); }
	}

	/**
	 * Binds params to placeholders in order, using setInt for Integer and a String cast for
	 * everything else.
	 */
	private static PreparedStatement prepareParam(reutil.DbSession dbs, String sql, Object... params) throws SQLException {
		PreparedStatement ps = reutil.DbHelper.getConnection(dbs).prepareStatement(sql);
		for (int i = 0; i < params.length; ++i) {
			if (params[i] instanceof Integer) ps.setInt(i + 1, ((Integer) params[i]).intValue());
			else ps.setString(i + 1, (String) params[i]);
		}
		return ps;
	}

	/**
	 * True when at least one row matches; the statement is always closed.
	 */
	private static boolean existsParam(reutil.DbSession dbs, String sql, Object... params) throws SQLException {
		PreparedStatement ps = prepareParam(dbs, sql, params);
		try { return ps.executeQuery().next(); } finally { ps.close(); }
	}

	/**
	 * Executes an update and closes the statement in finally.
	 */
	private static void executeParam(reutil.DbSession dbs, String sql, Object... params) throws SQLException {
		PreparedStatement ps = prepareParam(dbs, sql, params);
		try { ps.executeUpdate(); } finally { ps.close(); }
	}
}
