/*
 * Manages Ciudad rows, each with an id, a nombre and an idRegion. Public methods wrap the static
 * helpers in a DbHelper read or session and check permission 0; getName skips the check. The
 * static helpers work on an open session so other classes can reuse them. On insert and update,
 * name uniqueness is checked by existsNombre before executeNombre writes; both bind the name as
 * the single ? parameter. The list queries leave out rows with Id 0 or less.
 */
package facturacion.servidor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import reutil.AppException;
import reutil.Ciudad;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class CiudadDao {

    /**
     * Builds a two-column DataTable of id and nombre for cities with Id>0, sorted by name;
     * regionId takes no part in the query. Column 0 is named "id", and a single header, "Nombre",
     * is set.
     */
    public DataTable list(DbSession session, int regionId) throws AppException {
		try {
            DbHelper.beginRead(session);
            Permisos.checkPermission(session, 0);

			Statement st 	= DbHelper.getStatement(session);
			ResultSet rs = st.executeQuery(
					"SELECT * FROM Ciudad WHERE Id>0 " +
					" ORDER BY nombre");
			
			DataTable ret 	= new DataTable();
			while (rs.next()) {
				Object[] row 	= new Object[2];
				row[0]			= rs.getInt("id");
				row[1]			= rs.getString("nombre");
				ret.addRow(row);
			}

			st.close();
			ret.setColumnName(0, "id");
			ret.setHeaders(new String[]{"Nombre"});
            DbHelper.endRead(session);
			return ret;
		}
		catch (Exception e) {
            throw DbHelper.toAppException(session, e);
		}
	}
	
    /**
     * Sets idRegion to regionId on each id in the Vector, one UPDATE per element. Each element
     * must be an Integer, or the cast throws ClassCastException.
     */
    public void updateRegion(DbSession session, Vector ids, int regionId) throws AppException {
		try {
            DbHelper.beginWrite(session);
            Permisos.checkPermission(session, 0);
            
			for (int i = 0; i < ids.size(); i++) {
				int id = ((Integer)ids.get(i)).intValue();
				DbHelper.execute(session, "UPDATE Ciudad SET idRegion="+regionId+
						" WHERE id="+id);
			}
            DbHelper.endRead(session);
		}
		catch (Exception e) {
            throw DbHelper.toAppException(session, e);
		}
	}
	
    public Vector listByRegion(DbSession session, int regionId) throws AppException {
		try {
            DbHelper.beginRead(session);
            Permisos.checkPermission(session, 0);
			Vector ret = queryByRegion(session, regionId);
            DbHelper.endRead(session);
			return ret;
		}
		catch (Exception e) {
            throw DbHelper.toAppException(session, e);
		}
	}
	
	/**
	 * A regionId of -1 means no region filter, and any other value restricts to that idRegion. For
	 * example, -1 lists every city with Id>0, while 3 lists only those with idRegion=3.
	 */
	static Vector queryByRegion(DbSession session, int regionId) throws SQLException {
		String sql = "SELECT * FROM Ciudad WHERE Id>0 ";
		if (regionId != -1)
			sql += "AND idRegion="+regionId+" ";
		
		Statement st 	= DbHelper.getStatement(session);
		ResultSet rs = st.executeQuery(
				sql +
				" ORDER BY Nombre");
		
		Vector ret 	= new Vector();
		while (rs.next()) {
			Ciudad e 	= new Ciudad();
			e.id		= rs.getInt("id");
			e.nombre	= rs.getString("nombre");
			e.idRegion		= rs.getInt("idRegion");
			ret.add(e);
		}
		st.close();
		
        return ret;
	}
	
    public Ciudad findById(DbSession session, int ciudadId) throws AppException {
		try {
            DbHelper.beginRead(session);
            Permisos.checkPermission(session, 0);
			Ciudad c = queryById(session, ciudadId);
            DbHelper.endRead(session);
			return c;
		}
		catch (Exception e) {
            throw DbHelper.toAppException(session, e);
		}
	}
	
	/**
	 * Returns null when the id is absent. Unlike the list queries, this lookup does not exclude Id
	 * 0.
	 */
	static Ciudad queryById(DbSession session, int ciudadId) throws SQLException {
		Statement st 	= DbHelper.getStatement(session);
		ResultSet rs = st.executeQuery(
				"SELECT * FROM Ciudad WHERE Id="+ciudadId);
		
		if (!rs.next()) {
			st.close();
			return null;
		}
		
		Ciudad e 	= new Ciudad();
		e.id		= rs.getInt("Id");
		e.nombre 	= rs.getString("Nombre");
		e.idRegion 	= rs.getInt("IdRegion");
		
		st.close();
		return e;
	}
	
	/**
	 * Matches the exact name through a bound parameter and returns the first match, or null.
	 */
	static Ciudad queryByName(DbSession session, String name) throws SQLException {
		Connection con 	= DbHelper.getConnection(session);
		PreparedStatement st 	= con.prepareStatement("SELECT * FROM Ciudad WHERE nombre=?");
		st.setString(1, name);
		ResultSet rs = st.executeQuery();
		
		if (!rs.next()) {
			st.close();
			return null;
		}
		
		Ciudad e 	= new Ciudad();
		e.id		= rs.getInt("id");
		e.nombre 	= rs.getString("Nombre");
		e.idRegion 	= rs.getInt("IdRegion");
		
		st.close();
		return e;
	}
	
    public String getName(DbSession session, int id) throws AppException {
		try {
            DbHelper.beginRead(session);
			String ret = queryName(session, id);
            DbHelper.endRead(session);
			return ret;
		}
		catch (Exception e) {
            throw DbHelper.toAppException(session, e);
		}
	}
	
	/**
	 * Reads only the name column, and returns null when the id does not exist.
	 */
	static String queryName(DbSession session, int id) throws SQLException {
		Connection con 	= DbHelper.getConnection(session);
		Statement st 	= con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = st.executeQuery("SELECT nombre FROM Ciudad WHERE Id="+id);
		
		if (!rs.next()) {
			st.close();
			return null;
		}
		String ret = rs.getString("Nombre");
		st.close();
		return ret;
		
	}

    /**
     * normalize runs before the duplicate check, so the check and the write use the same value.
     * The check excludes the city's own id, so a city may keep its current name.
     */
    public void update(DbSession session, Ciudad ciudad) throws AppException {
		try {
            DbHelper.beginSession(session);
            Permisos.checkPermission(session, 0);
            
			ciudad.normalize();
			
            String sql = "SELECT * FROM Ciudad WHERE Nombre=? AND Id<>"+ciudad.id;
			if (existsNombre(session, sql, ciudad.nombre))
				throw new AppException("YA EXISTE otra Ciudad con ese NOMBRE. "+
						"No se puede modificar.");
			
            // Only the name is bound as a parameter; idRegion and Id are written into the SQL
            // text.
            executeNombre(session, "UPDATE Ciudad SET Nombre=?, " +
					"IdRegion="+ciudad.idRegion+" " +
					"WHERE Id="+ciudad.id, ciudad.nombre);
            
            DbHelper.endRead(session);
		}
		catch (Exception e) {
            throw DbHelper.toAppException(session, e);
		}
	}
	
    /**
     * Throws an AppException when any Comuna row references this city, so the DELETE runs only for
     * cities that have no comunas.
     */
    public void delete(DbSession session, int id) throws AppException {
		try {
            DbHelper.beginSession(session);
            Permisos.checkPermission(session, 0);
            
			// no puede borrar si hay comunas asociadas
			if (DbHelper.queryList(session,
					"SELECT * FROM Comuna WHERE IdCiudad="+id).size() > 0)
				throw new AppException("Hay comunas asociadas a esta Ciudad. No se puede eliminar.");
			
            DbHelper.execute(session, "DELETE FROM Ciudad WHERE Id="+id);
            
            DbHelper.endRead(session);
		}
		catch (Exception e) {
            throw DbHelper.toAppException(session, e);
		}
	}
	
	//	retorna el id
    public int insert(DbSession session, Ciudad ciudad) throws AppException {
		try {
            DbHelper.beginSession(session);
            Permisos.checkPermission(session, 0);
            
			ciudad.normalize();
			// The caller's id is overwritten by nextId, and that value is what the method returns.
			ciudad.id 		= DbHelper.nextId(session, "Ciudad");

			// Any existing row with the same name blocks the insert.
			String sql = "SELECT * FROM Ciudad WHERE Nombre=?";
            if (existsNombre(session, sql, ciudad.nombre))
				throw new AppException("YA EXISTE una Ciudad con ese NOMBRE. "+
						"No se puede agregar.");
			
            executeNombre(session, "INSERT INTO Ciudad (Id, Nombre, IdRegion) "+
					"VALUES ("+ciudad.id+",?,"+ciudad.idRegion+")", ciudad.nombre);
			
            DbHelper.endRead(session);
			return ciudad.id;
		}
		catch (Exception e) {
            throw DbHelper.toAppException(session, e);
		}
	}
	
	/**
	 * Runs sql with nombre bound to its single parameter and reports whether at least one row came
	 * back. The finally block closes the statement on both the normal and the exception path.
	 */
	private static boolean existsNombre(DbSession session, String sql, String nombre) throws SQLException {
		PreparedStatement ps = DbHelper.getConnection(session).prepareStatement(sql);
		try {
			ps.setString(1, nombre);
			return ps.executeQuery().next();
		}
		finally {
			ps.close();
		}
	}
	
	/**
	 * Binds the name the same way as existsNombre but executes an update, so sql must contain
	 * exactly one ?.
	 */
	private static void executeNombre(DbSession session, String sql, String nombre) throws SQLException {
		PreparedStatement ps = DbHelper.getConnection(session).prepareStatement(sql);
		try {
			ps.setString(1, nombre);
			ps.executeUpdate();
		}
		finally {
			ps.close();
		}
	}
	
}
