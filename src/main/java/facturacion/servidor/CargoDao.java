/*
 * Maintains the Cargo catalog, whose rows hold an id and a name, for the surrounding session and
 * permission layer. Reads open a read-only transaction, while writes open a transaction through
 * beginTransactionChecked. Every public method checks permission 0, ends its transaction and
 * passes failures through DbHelper.wrapException. Name uniqueness is tested with existsBound and
 * never compares against the row whose id is Cargo.idPredefinido. That row also cannot be deleted,
 * nor can any cargo still referenced from EmpCar.
 */
package facturacion.servidor;

import facturacion.ent.Cargo;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class CargoDao {

	/**
	 * Builds a Vector of Cargo objects sorted by Nombre, and returns an empty Vector when the
	 * table has no rows.
	 */
	public Vector selectAll(DbSession sesion) throws AppException {
		try {
			DbHelper.beginReadOnly(sesion);
			Permisos.checkPermission(sesion, 0);

			Statement st = DbHelper.createStatement(sesion);
			ResultSet rs = st.executeQuery("SELECT * FROM Cargo ORDER BY Nombre");
			Vector tabla = new Vector();
			while (rs.next()) {
				Cargo item = new Cargo();
				item.id = rs.getInt("Id");
				item.nombre = rs.getString("Nombre");
				tabla.add(item);
			}
			st.close();
			DbHelper.endTransaction(sesion);
			return tabla;
		} catch (Exception ex) {
			throw DbHelper.wrapException(sesion, ex);
		}
	}

	public Cargo findById(DbSession sesion, int id) throws AppException {
		try {
			DbHelper.beginReadOnly(sesion);
			Permisos.checkPermission(sesion, 0);

			Cargo item = selectById(sesion, id);
			DbHelper.endTransaction(sesion);
			return item;
		} catch (Exception ex) {
			throw DbHelper.wrapException(sesion, ex);
		}
	}

	/**
	 * The id is taken from the argument rather than read from the row. Null is returned when
	 * nothing matches.
	 */
	static Cargo selectById(DbSession sesion, int id) throws SQLException {
		Statement st = DbHelper.createStatement(sesion);
		ResultSet rs = st.executeQuery("SELECT * FROM Cargo WHERE Id=" + id);
		if (!rs.next()) {
			st.close();
			return null;
		}
		Cargo item = new Cargo();
		item.id = id;
		item.nombre = rs.getString("Nombre");
		st.close();
		return item;
	}
		
	/**
	 * Reads only the name, through a scroll-insensitive read-only statement created directly on
	 * the session's connection. It returns null when the id is absent.
	 */
	static String findNombreById(DbSession sesion, int id) throws SQLException {
		Connection con = DbHelper.getConnection(sesion);
		Statement st = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = st.executeQuery("SELECT Nombre FROM Cargo WHERE Id="+id);
		if (!rs.next()) {
			st.close();
			return null;
		}		
		String nombre = rs.getString("Nombre");
		st.close();
		return nombre;
	}
	
	public void update(DbSession sesion, Cargo item) throws AppException {
		try {
			DbHelper.beginTransactionChecked(sesion);
			Permisos.checkPermission(sesion, 0);
			item.validate();
			String cmd = "SELECT * FROM Cargo WHERE Nombre=? AND Id<>" + item.id;
			// The duplicate check excludes both the row being edited and the predefined row. For
			// example, renaming id 4 to a name already used by id 7 fails, while renaming it to
			// its current name, or to a name held only by the predefined row, passes.
			if (existsBound(sesion, cmd+" AND Id<>"+Cargo.idPredefinido, item.nombre)) throw new AppException("YA EXISTE otro Cargo con ese Nombre. No se puede modificar.");
			
			
			cmd = "UPDATE Cargo SET Nombre=? WHERE Id="+item.id;
			executeBound(sesion, cmd, item.nombre);			
			DbHelper.endTransaction(sesion);
		} catch (Exception ex) {
			throw DbHelper.wrapException(sesion, ex);
		}
	}

	public void delete(DbSession sesion, int id) throws AppException {
		try {
			DbHelper.beginTransactionChecked(sesion);
			Permisos.checkPermission(sesion, 0);
			// The predefined cargo is refused before references are looked up.
			if (id==Cargo.idPredefinido) throw new AppException("El Cargo es un cargo predefinido que no se puede eliminar.");
			String cmd = "SELECT IdCargo FROM EmpCar WHERE IdCargo="+id;
			Vector v = DbHelper.queryList(sesion, cmd);
			// Any single EmpCar row pointing at this cargo blocks the delete, so nothing is
			// removed while employees still hold it.
			if (v.size()>0) throw new AppException("Hay empleado(s) asociado(s) al Cargo. No se puede eliminar.");
			
			cmd = "DELETE FROM Cargo WHERE Id="+id;
			DbHelper.executeUpdate(sesion, cmd);			
			DbHelper.endTransaction(sesion);
		} catch (Exception ex) {
			throw DbHelper.wrapException(sesion, ex);
		}
	}
	
	public int insert(DbSession sesion, Cargo item) throws AppException {
		try {
			DbHelper.beginTransactionChecked(sesion);
			Permisos.checkPermission(sesion, 0);

			item.validate();
			// The new id is assigned before the duplicate-name check, and it is what the method
			// returns after the insert.
			item.id = DbHelper.nextId(sesion, "Cargo");

			String cmd = "SELECT * FROM Cargo WHERE Nombre=?";
			// A new name is compared against every row except the predefined one, so it may repeat
			// only the predefined cargo's name.
			if (existsBound(sesion, cmd+" AND Id<>"+Cargo.idPredefinido, item.nombre)) throw new AppException("Ya existe un Cargo con ese Nombre. No se puede agregar.");
			cmd = "INSERT INTO Cargo (Id, Nombre) VALUES ("+item.id+",?)";			
			executeBound(sesion, cmd, item.nombre);			
			DbHelper.endTransaction(sesion);			
			return item.id;
		} catch (Exception ex) {
			throw DbHelper.wrapException(sesion, ex);
		}
	}

	// Runs an update binding the given text values to its placeholders in order.
	private static int executeBound(DbSession sesion, String cmd, String... params) throws SQLException {
		PreparedStatement ps = DbHelper.getConnection(sesion).prepareStatement(cmd);
		try {
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	// Tells whether the query, with the given text values bound, returns any row.
	private static boolean existsBound(DbSession sesion, String cmd, String... params) throws SQLException {
		// Reports whether the query yields at least one row, without reading any further. Closing
		// the statement in the finally block also closes its result set.
		PreparedStatement ps = DbHelper.getConnection(sesion).prepareStatement(cmd);
		try {
			// Values bind to placeholders in order, starting at JDBC index 1, so the name fills
			// the only '?' in the queries built above.
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			return rs.next();
		} finally {
			ps.close();
		}
	}

}
