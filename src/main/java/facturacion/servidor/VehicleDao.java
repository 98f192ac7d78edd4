/*
 * Lists, searches and maintains Vehiculo rows, each with plate, brand, model, year, chassis,
 * engine, mileage and owning client. Public methods open a read or write unit and call
 * Permisos.check. They then delegate to a static helper or run the SQL, and end the read or
 * commit, with every exception passed through DbHelper.handleError. Inserts and updates store both
 * the plate and Vehicle.normalizePlate of it in patenteNorm. Deletion is refused while an
 * OrdenTrabajoTA row refers to the vehicle.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.DocumentType;
import facturacion.ent.Vehicle;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.Util;

public class VehicleDao {
	// listar vehiculos
	public DataTable listVehicleRecords(DbSession sn, int idCliente, String filtro) throws AppException {
		try {
			DbHelper.beginRead(sn);
			Permisos.check(sn, 0);

			// buscar vehiculos
			DataTable dt = searchVehicleRecords(sn, filtro);

			DbHelper.endRead(sn);
			return dt;
		} catch (Exception ex) {
			throw DbHelper.handleError(sn, ex);
		}
	}

	static DataTable searchVehicleRecords(DbSession sn, String texto) throws SQLException {
		// columnas
		final String[] columnas = { "Patente", "Marca", "Modelo", "Año", "Cliente", "RUT", "Nombre Corto" };

		// obtener resultados
		String sql = "SELECT a.id, d.id, a.patente, b.nombre, c.nombre, a.año, " + "d.nombre, d.rut, d.nombreCorto " + "FROM Vehiculo a, Marca b, Modelo c, Cliente d " + "WHERE a.idMarca=b.id AND a.idModelo=c.id AND a.idCliente=d.id " + "ORDER BY a.patente";
		// Inner joins mean a vehicle appears only when its Marca, Modelo and Cliente rows all
		// exist. With both ids made key columns, the seven headed columns follow select order from
		// patente to nombreCorto.
		DataTable dt = DbHelper.query(sn, sql);
		dt.setKeyColumn(1, "idCliente");
		dt.setKeyColumn(0, "id");
		dt.setHeaders(columnas);

		// si No hay palabra clave, retorne todo (o null si son demasiados)
		if (texto == null) {
			// Unfiltered results return whole, or null above DocumentType.MAX_ROWS; filtered
			// results are not capped.
			if (dt.rowCount() > DocumentType.MAX_ROWS)
				return null;
			return dt;
		}

		// buscar resultados
		DataTable dtRes = new DataTable(columnas);
		// keyword1 drops dots and hyphens for the RUT test, while k2 drops only hyphens for the
		// plate test. Example: if Util.normalize leaves 12.345.678-5 unchanged, keyword1 is
		// 123456785, a prefix of the stored RUT once stripped the same way.
		final String keyword1 = Util.normalize(texto).replace(".", "").replace("-", "");
		final String k2 = Util.normalize(texto).replace("-", "");
		for (int i = 0; i < dt.rowCount(); i++) {
			String id = "" + dt.getValue(i, 0);
			String marca = "" + dt.getValue(i, 1);
			String modelo = "" + dt.getValue(i, 2);
			String aNo = "" + dt.getValue(i, 3);
			String nombre = "" + dt.getValue(i, 4);
			String rut = "" + dt.getValue(i, 5);
			String corto = "" + dt.getValue(i, 6);

			boolean ok = false;

			// rut semicompleto
			rut = rut.replace(".", "").replace("-", "");
			id = id.replace("-", "").toUpperCase();
			// The first hit keeps the row. Tests run in this order: RUT prefix, then the
			// hyphenless uppercased column 0 (Patente) starting with k2. Next comes Util.matches
			// on client name plus short name, then Util.matchesAny on brand plus model or on the
			// year.
			if (rut.startsWith(keyword1))
				ok = true;
			else if (id.startsWith(k2))
				ok = true;
			else if (Util.matches(texto, nombre + " " + corto))
				ok = true;
			else if (Util.matchesAny(texto, marca + " " + modelo, aNo))
				ok = true;

			if (!ok)
				continue;

			// anadir a los resultados
			Vector fila = new Vector();
			fila.add(dt.getValue(i, 0));
			fila.add(dt.getValue(i, 1));
			fila.add(dt.getValue(i, 2));
			fila.add(dt.getValue(i, 3));
			fila.add(dt.getValue(i, 4));
			fila.add(dt.getValue(i, 5));
			fila.add(dt.getValue(i, 6));
			fila.add(dt.getKey(i, "Id"));
			fila.add(dt.getKey(i, "idCliente"));
			dtRes.addRow(fila);
		}
		// The two keys follow the seven visible cells as columns 7 and 8. Column 4, the client
		// name, becomes a link column tied to idCliente.
		dtRes.setKeyColumn(8, "idCliente");
		dtRes.setKeyColumn(7, "Id");
		dtRes.setLinkColumn(4, "Cliente.nombre", "idCliente", false, true);
		return dtRes;
	}

	// obtener vehiculo
	public Vehicle getVehicleRecord(DbSession sn, int id) throws AppException {
		try {
			DbHelper.beginReadTransaction(sn);
			Permisos.check(sn, 0);

			Vehicle vehic = loadVehicleRecord(sn, id);

			DbHelper.endRead(sn);
			return vehic;
		} catch (Exception ex) {
			throw DbHelper.handleError(sn, ex);
		}
	}

	static Vehicle loadVehicleRecord(DbSession sn, int id) throws SQLException {
		Statement st = DbHelper.getConnection(sn).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		// Returns null when the id has no row; the year is read from the column named año.
		ResultSet rs = st.executeQuery("SELECT * FROM Vehiculo WHERE id=" + id);
		if (!rs.next()) {
			st.close();
			return null;
		}

		Vehicle vehic = new Vehicle();
		vehic.id = id;
		vehic.patente = rs.getString("patente");
		vehic.idMarca = rs.getInt("idMarca");
		vehic.idModelo = rs.getInt("idModelo");
		vehic.anio = rs.getInt("año");
		vehic.chasis = rs.getString("chasis");
		vehic.motor = rs.getString("motor");
		vehic.kilometraje = rs.getInt("kilometraje");
		vehic.idCliente = rs.getInt("idCliente");

		st.close();
		return vehic;
	}

	// agregar vehiculo
	public int addVehicleRecord(DbSession sn, Vehicle vehic) throws AppException {
		try {
			DbHelper.beginTransaction(sn);
			Permisos.check(sn, 0);

			// verificar
			vehic.validate();

			// insertar en BD
			int id = insertVehicleRecord(sn, vehic);

			DbHelper.commit(sn);
			return id;
		} catch (Exception ex) {
			throw DbHelper.handleError(sn, ex);
		}
	}

	static int insertVehicleRecord(DbSession sn, Vehicle vehic) throws SQLException {
		// Expects an open write transaction. The ten values are bound in the column list's order,
		// with patenteNorm derived by Vehicle.normalizePlate.
		vehic.id = DbHelper.nextId(sn, "Vehiculo");
		String sql = "INSERT INTO Vehiculo (id, patente, patenteNorm, idMarca, idModelo, año, chasis, motor, kilometraje, idCliente) " + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		executeUpdate(sn, sql, vehic.id, vehic.patente, Vehicle.normalizePlate(vehic.patente), vehic.idMarca, vehic.idModelo, vehic.anio, vehic.chasis, vehic.motor, vehic.kilometraje, vehic.idCliente);
		return vehic.id;
	}

	// actualizar un vehiculo
	public void updateVehicleRecord(DbSession sn, Vehicle vehic) throws AppException {
		try {
			DbHelper.beginTransaction(sn);
			Permisos.check(sn, 0);

			// verificar
			vehic.validate();

			// update database
			String sql = "UPDATE Vehiculo SET patente=?, patenteNorm=?," + "idMarca=?, idModelo=?, " + "año=?, chasis=?, " + "motor=?, kilometraje=?, " + "idCliente=? " + "WHERE id=?";
			// patenteNorm is recomputed so it follows any plate change, and the id is bound last
			// for the WHERE placeholder.
			executeUpdate(sn, sql, vehic.patente, Vehicle.normalizePlate(vehic.patente), vehic.idMarca, vehic.idModelo, vehic.anio, vehic.chasis, vehic.motor, vehic.kilometraje, vehic.idCliente, vehic.id);

			DbHelper.commit(sn);
		} catch (Exception ex) {
			throw DbHelper.handleError(sn, ex);
		}
	}

	// eliminar un vehiculo
	public void deleteVehicleRecord(DbSession sn, int id) throws AppException {
		try {
			DbHelper.beginTransaction(sn);
			Permisos.check(sn, 0);

			// verificar
			if (DbHelper.exists(sn, "SELECT numero FROM OrdenTrabajoTA WHERE idVehiculo=" + id))
				throw new AppException("No se puede eliminar el registro del vehículo ya que se menciona en una orden de trabajo.");

			// eliminar de BD
			DbHelper.execute(sn, "DELETE FROM Vehiculo WHERE id=" + id);

			DbHelper.commit(sn);
		} catch (Exception ex) {
			throw DbHelper.handleError(sn, ex);
		}
	}

	// obtener un vehiculo por su patente
	public Vehicle getVehicleRecordByPlate(DbSession sn, String plate) throws AppException {
		try {
			DbHelper.beginRead(sn);
			Permisos.check(sn, 0);

			Vehicle veh = loadVehicleRecordByPlate(sn, plate);

			DbHelper.endRead(sn);
			return veh;
		} catch (Exception ex) {
			throw DbHelper.handleError(sn, ex);
		}
	}

	static Vehicle loadVehicleRecordByPlate(DbSession sn, String plate) throws SQLException {
		// patente is matched exactly as given, not through patenteNorm. The first row's id is
		// loaded while this statement is still open, and null is returned when nothing matches.
		PreparedStatement st = DbHelper.getConnection(sn).prepareStatement("SELECT a.id FROM Vehiculo a WHERE a.patente=?");
		st.setString(1, plate);
		ResultSet rs = st.executeQuery();
		Vehicle veh = null;
		if (rs.next())
			veh = loadVehicleRecord(sn, rs.getInt("id"));
		st.close();
		return veh;
	}

	private static void executeUpdate(DbSession sn, String sql, Object... params) throws SQLException {
		// Binding happens inside the try, so the statement is closed even if a cast fails. Integer
		// values go to setInt, and all others are cast to String.
		PreparedStatement ps = DbHelper.getConnection(sn).prepareStatement(sql);
		try {
			for (int i = 0; i < params.length; i++) {
				if (params[i] instanceof Integer)
					ps.setInt(i + 1, (Integer) params[i]);
				else
					ps.setString(i + 1, (String) params[i]);
			}
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}
}
