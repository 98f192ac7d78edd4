/*
 * Lists, searches and maintains VehiculoSimple rows, each holding a plate, a model and an inactive
 * flag. Public methods open a read or write unit, call Permisos.check and delegate to
 * package-level static helpers. They then end the read or commit, passing any exception through
 * DbHelper.handleError. Plates are kept unique by exact-match checks before insert and update, and
 * a vehicle used by a GuiaV row cannot be deleted.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.DocumentType;
import facturacion.ent.SimpleVehicle;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.Util;

public class SimpleVehicleDao {
	// listar vehiculos
	public DataTable listVehicles(DbSession sn, int idCliente, String filtro) throws AppException {
		try {
			DbHelper.beginRead(sn);
			Permisos.check(sn, 0);

			// buscar vehiculos
			DataTable dt = searchVehicles(sn, Util.clean(filtro));

			DbHelper.endRead(sn);
			return dt;
		} catch (Exception ex) {
			throw DbHelper.handleError(sn, ex);
		}
	}

	static DataTable searchVehicles(DbSession sn, String texto) throws SQLException {
		// columnas
		final String[] columnas = { "Patente", "Modelo" };

		// obtener resultados
		String sql = "SELECT a.id, a.patente, a.modelo " + "FROM VehiculoSimple a WHERE a.id>0 ORDER BY a.patente";
		// Every row with id above zero is fetched, and filtering happens in Java below.
		DataTable dt = DbHelper.query(sn, sql);
		dt.setKeyColumn(0, "Id");
		dt.setHeaders(columnas);

		// si No hay palabra clave, retorne todo (o null si son demasiados)
		if (texto == null) {
			// Unfiltered, the list is returned whole, or null above DocumentType.MAX_ROWS, so
			// callers must handle null. The filtered result is not capped.
			if (dt.rowCount() > DocumentType.MAX_ROWS)
				return null;
			return dt;
		}

		// buscar resultados
		DataTable dtRes = new DataTable(columnas);
		String clave = Util.normalize(texto).replace("-", "");
		for (int i = 0; i < dt.rowCount(); i++) {
			String id = "" + dt.getValue(i, 0);
			String patente = "" + dt.getValue(i, 1);

			boolean ok = false;

			// patente semicompleta
			id = id.replace("-", "");
			// A row matches if column 0 (Patente) without hyphens starts with the hyphenless
			// normalized filter. Failing that, Util.matches is tried against columns 0 and 1
			// joined by a space, first with hyphens removed and then as stored. Example: if
			// Util.normalize leaves AB-12 unchanged, the key AB12 is a prefix of AB1234 from
			// AB-1234.
			if (id.startsWith(clave))
				ok = true;
			else if (Util.matches(texto, id + " " + patente))
				ok = true;
			else if (Util.matches(texto, dt.getValue(i, 0) + " " + dt.getValue(i, 1)))
				ok = true;

			if (!ok)
				continue;

			// anadir a los resultados
			Vector fila = new Vector();
			fila.add(dt.getValue(i, 0));
			fila.add(dt.getValue(i, 1));
			// The source row's key is appended as a third cell and declared the result's key
			// column.
			fila.add(dt.getKey(i, "Id"));
			dtRes.addRow(fila);
		}
		dtRes.setKeyColumn(2, "Id");
		return dtRes;
	}

	// obtener vehiculo
	public SimpleVehicle getVehicle(DbSession sn, int id) throws AppException {
		try {
			DbHelper.beginRead(sn);
			Permisos.check(sn, 0);

			SimpleVehicle vehic = loadVehicle(sn, id);

			DbHelper.endRead(sn);
			return vehic;
		} catch (Exception ex) {
			throw DbHelper.handleError(sn, ex);
		}
	}

	/**
	 * Returns null when the id has no row.
	 */
	static SimpleVehicle loadVehicle(DbSession sn, int id) throws SQLException {
		Statement st = DbHelper.getConnection(sn).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = st.executeQuery("SELECT * FROM VehiculoSimple WHERE id=" + id);
		if (!rs.next()) {
			st.close();
			return null;
		}

		SimpleVehicle vehic = new SimpleVehicle();
		vehic.id = id;
		vehic.patente = rs.getString("patente");
		vehic.modelo = rs.getString("modelo");
		vehic.inactivo = rs.getInt("inactivo");

		st.close();
		return vehic;
	}

	// agregar vehiculo
	public int addVehicle(DbSession sn, SimpleVehicle vehic) throws AppException {
		try {
			DbHelper.beginTransaction(sn);
			Permisos.check(sn, 0);

			// validar
			vehic.validate();

			// insertar en base datos
			int id = insertVehicle(sn, vehic);

			DbHelper.commit(sn);
			return id;
		} catch (Exception ex) {
			throw DbHelper.handleError(sn, ex);
		}
	}

	static int insertVehicle(DbSession sn, SimpleVehicle vehic) throws SQLException, AppException {
		// verificar si existe vehiculo con la PATENTE ingresada
		if (existsRow(sn, "SELECT * FROM VehiculoSimple WHERE patente=?", vehic.patente))
			throw new AppException("YA EXISTE un Vehículo registrado con esa PATENTE. No se puede agregar.");

		vehic.id = DbHelper.nextId(sn, "VehiculoSimple");
		String sql = "INSERT INTO VehiculoSimple (id, patente, modelo, inactivo) VALUES (?, ?, ?, ?)";
		executeUpdate(sn, sql, vehic.id, vehic.patente, vehic.modelo, vehic.inactivo);
		return vehic.id;
	}

	static String describeVehicle(DbSession sn, int idVeh) throws SQLException {
		SimpleVehicle veh = loadVehicle(sn, idVeh);
		if (veh == null)
			return null;
		// For example, plate AB1234 with model X gives "AB1234 X"; a missing id gives null.
		return veh.patente + " " + veh.modelo;
	}

	// actualizar un vehiculo
	public void updateVehicle(DbSession sn, SimpleVehicle vehic) throws AppException {
		try {
			DbHelper.beginTransaction(sn);
			Permisos.check(sn, 0);

			// verificar
			vehic.validate();

			// verificar si existe vehiculo con la PATENTE ingresada y que no sea el que se
			// esta editando
			if (existsRow(sn, "SELECT * FROM VehiculoSimple WHERE patente=? AND Id<>?", vehic.patente, vehic.id))
				throw new AppException("YA EXISTE otro Vehículo con esa PATENTE. No se puede modificar.");

			// update database
			String sql = "UPDATE VehiculoSimple SET patente=?, " + "modelo=?, inactivo=? " + "WHERE id=?";
			executeUpdate(sn, sql, vehic.patente, vehic.modelo, vehic.inactivo, vehic.id);

			DbHelper.commit(sn);
		} catch (Exception ex) {
			throw DbHelper.handleError(sn, ex);
		}
	}

	// eliminar un vehiculo
	public void deleteVehicle(DbSession sn, int id) throws AppException {
		try {
			DbHelper.beginTransaction(sn);
			Permisos.check(sn, 0);

			// verificar que no se este usando en una guia de despacho
			if (DbHelper.exists(sn, "SELECT idVehiculoSimple FROM GuiaV WHERE idVehiculoSimple=" + id))
				throw new AppException("El Vehiculo se referencia en una o más Guías de Despacho. No se puede eliminar.");

			DbHelper.execute(sn, "DELETE FROM VehiculoSimple WHERE id=" + id);

			DbHelper.commit(sn);
		} catch (Exception ex) {
			throw DbHelper.handleError(sn, ex);
		}
	}

	// obtener un vehiculo utilizando la patente
	public SimpleVehicle getVehicleByPlate(DbSession sn, String patente) throws AppException {
		try {
			DbHelper.beginRead(sn);
			Permisos.check(sn, 0);

			// normalizar la patente
			patente = Util.clean(patente);

			// buscar la PATENTE ingresada
			PreparedStatement sqlRes = prepare(sn, "SELECT Id FROM VehiculoSimple WHERE patente=?", patente);
			// The plate is cleaned and compared exactly. Only the first match's Id is used, and
			// the vehicle is then reloaded through loadVehicle.
			ResultSet rsRes = sqlRes.executeQuery();

			// si No encontro el vehiculo
			if (!rsRes.next()) {
				sqlRes.close();
				DbHelper.endRead(sn);
				return null;
			}

			// cargar vehiculo
			int id = rsRes.getInt("Id");
			sqlRes.close();

			SimpleVehicle vehiculo = loadVehicle(sn, id);

			DbHelper.endRead(sn);
			return vehiculo;
		} catch (Exception ex) {
			throw DbHelper.handleError(sn, ex);
		}
	}

	/**
	 * Integer arguments go to setInt, and every other argument is cast to String, at positions
	 * 1..n. The caller closes the statement.
	 */
	private static PreparedStatement prepare(DbSession sn, String sql, Object... params) throws SQLException {
		PreparedStatement ps = DbHelper.getConnection(sn).prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			if (params[i] instanceof Integer)
				ps.setInt(i + 1, (Integer) params[i]);
			else
				ps.setString(i + 1, (String) params[i]);
		}
		return ps;
	}

	private static boolean existsRow(DbSession sn, String sql, Object... params) throws SQLException {
		PreparedStatement ps = prepare(sn, sql, params);
		try {
			return ps.executeQuery().next();
		} finally {
			ps.close();
		}
	}

	private static void executeUpdate(DbSession sn, String sql, Object... params) throws SQLException {
		PreparedStatement ps = prepare(sn, sql, params);
		try {
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}
}
