/*
 * Reads and maintains description templates in table PlantillaDescripcion (Id, Nombre,
 * Descripcion). Each public method begins a read or write transaction on the given session, checks
 * permission 0, does its work, commits, and wraps any exception with DbHelper.toAppException. The
 * static query helpers start no transaction of their own, so a caller must already have one open.
 * Names are kept unique by a parameterized existence check before each insert or update.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * Lógica de negocio de las plantillas de descripción.
 */
public class PlantillaDescripcionService {

	/**
	 * Returns every template, ordered by name.
	 */
	public Vector listPlantillas(reutil.DbSession dbs) throws reutil.AppException {
		try {
			reutil.DbHelper.beginRead(dbs);
			reutil.Permisos.check(dbs, 0);
			Vector lista = queryPlantillas(dbs);
			reutil.DbHelper.commit(dbs);
			return lista;
		} catch (Exception e) { throw reutil.DbHelper.toAppException(dbs, e); }
	}

	/**
	 * Maps each row's Id, Nombre and descripcion into a new entity; the caller must already have a
	 * transaction open.
	 */
	static Vector queryPlantillas(reutil.DbSession dbs) throws SQLException {
		Vector lista = new Vector();
		Statement st = reutil.DbHelper.createStatement(dbs);
		ResultSet rs = st.executeQuery("SELECT * FROM PlantillaDescripcion ORDER BY Nombre");
		while (rs.next()) {
			facturacion.ent.PlantillaDescripcion i = new facturacion.ent.PlantillaDescripcion();
			i.id = rs.getInt("Id");
			i.nombre = rs.getString("Nombre");
			i.descripcion = rs.getString("descripcion");
			lista.add(i);
		}
		st.close();
		return lista;
	}

	public facturacion.ent.PlantillaDescripcion getPlantilla(reutil.DbSession dbs, int id) throws reutil.AppException {
		try {
			reutil.DbHelper.beginRead(dbs);
			reutil.Permisos.check(dbs, 0);
			facturacion.ent.PlantillaDescripcion item = queryPlantilla(dbs, id);
			reutil.DbHelper.commit(dbs);
			return item;
		} catch (Exception e) { throw reutil.DbHelper.toAppException(dbs, e); }
	}

	/**
	 * Returns null when no row has the given id.
	 */
	static facturacion.ent.PlantillaDescripcion queryPlantilla(reutil.DbSession dbs, int id) throws SQLException {
		Statement st = reutil.DbHelper.createStatement(dbs);
		ResultSet rs = st.executeQuery("SELECT * FROM PlantillaDescripcion WHERE Id="+id);
		if (!rs.next()) { st.close(); return null; }
		facturacion.ent.PlantillaDescripcion p = new facturacion.ent.PlantillaDescripcion();
		p.id = id;
		p.nombre = rs.getString("Nombre");
		p.descripcion = rs.getString("Descripcion");
		st.close();
		return p;
	}

	/**
	 * validate runs first and the id is taken from nextId before the duplicate-name check; on
	 * success the new id is returned.
	 */
	public int addPlantilla(reutil.DbSession dbs, facturacion.ent.PlantillaDescripcion item) throws reutil.AppException {
		try {
			reutil.DbHelper.beginWrite(dbs);
			reutil.Permisos.check(dbs, 0);
			item.validate();
			item.id = reutil.DbHelper.nextId(dbs, "PlantillaDescripcion");
			if (existsParam(dbs, "SELECT * FROM PlantillaDescripcion WHERE Nombre=?", item.nombre))
				throw new reutil.AppException("YA EXISTE otra Plantilla con ese NOMBRE. No se puede agregar.");
			executeParam(dbs, "INSERT INTO PlantillaDescripcion (Id, Nombre, Descripcion) VALUES (?,?,?)",
				item.id, item.nombre, item.descripcion);
			reutil.DbHelper.commit(dbs);
			return item.id;
		} catch (Exception e) { throw reutil.DbHelper.toAppException(dbs, e); }
	}

	/**
	 * The duplicate check excludes the template's own id, so saving id 4 with its current name
	 * passes, while a name used by id 9 fails.
	 */
	public void updatePlantilla(reutil.DbSession dbs, facturacion.ent.PlantillaDescripcion item) throws reutil.AppException {
		try {
			reutil.DbHelper.beginWrite(dbs);
			reutil.Permisos.check(dbs, 0);
			item.validate();
			if (existsParam(dbs, "SELECT * FROM PlantillaDescripcion WHERE Nombre=? AND Id<>?", item.nombre, item.id))
				throw new reutil.AppException("Ya existe otra Plantilla con ese Nombre. No se puede modificar.");
			executeParam(dbs, "UPDATE PlantillaDescripcion SET Nombre=?, Descripcion=?"+
				" WHERE Id=?", item.nombre, item.descripcion, item.id);
			reutil.DbHelper.commit(dbs);
		} catch (Exception e) { throw reutil.DbHelper.toAppException(dbs, e); }
	}

	/**
	 * Deletes by id with no existence check and no lookup of rows that may refer to the template.
	 */
	public void deletePlantilla(reutil.DbSession dbs, int idTemp) throws reutil.AppException {
		try {
			reutil.DbHelper.beginWrite(dbs);
			reutil.Permisos.check(dbs, 0);
			reutil.DbHelper.execute(dbs, "DELETE FROM PlantillaDescripcion WHERE Id="+idTemp);
			reutil.DbHelper.commit(dbs);
		} catch (Exception e) { throw reutil.DbHelper.toAppException(dbs, e); }
	}

	/**
	 * Binds params in order to placeholders 1..n: an Integer goes through setInt, and anything
	 * else is cast to String, so any other non-null type fails with ClassCastException.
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
	 * True when the query returns at least one row; the statement is closed in either case.
	 */
	private static boolean existsParam(reutil.DbSession dbs, String sql, Object... params) throws SQLException {
		PreparedStatement ps = prepareParam(dbs, sql, params);
		try { return ps.executeQuery().next(); } finally { ps.close(); }
	}

	/**
	 * Runs the statement as an update and closes it even when execution throws.
	 */
	private static void executeParam(reutil.DbSession dbs, String sql, Object... params) throws SQLException {
		PreparedStatement ps = prepareParam(dbs, sql, params);
		try { ps.executeUpdate(); } finally { ps.close(); }
	}

}
