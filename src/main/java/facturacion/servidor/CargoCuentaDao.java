/*
 * Stores, reads, changes and removes account charge records in CargoCuenta, keeping the linked
 * account activity and account balance in step. Each public method first opens a transaction on
 * the session (read-only for find) and checks permission 0. It then does its work and commits or
 * ends the transaction. Any exception is passed through DbHelper.wrapException and rethrown.
 * insert delegates to insertRow, which posts activity for the new row; delete and update
 * recalculate balances through OwnAccountDao.
 */
package facturacion.servidor;

import facturacion.ent.CargoCuenta;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import reutil.AppException;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.Timestamp;

public class CargoCuentaDao {

	/**
	 * Validation runs inside the open transaction and before any row is written. The returned id
	 * is the one insertRow assigned.
	 */
	public int insert(DbSession sesion, CargoCuenta item) throws AppException {
		try {
			DbHelper.beginTransaction(sesion);
			Permisos.checkPermission(sesion, 0);

			item.validate();
			int id = insertRow(sesion, item);

			DbHelper.commitTransaction(sesion);
			return id;
		}
		catch (Exception ex) {
			throw DbHelper.wrapException(sesion, ex);
		}
	}

	/**
	 * Opens no transaction of its own, so callers must already hold one on the session. It
	 * overwrites id, fhRegistro and idUsuarioAg on the given item, so the caller sees the assigned
	 * values afterwards.
	 */
	static int insertRow(DbSession sesion, CargoCuenta item)
			throws SQLException, AppException {
		item.id = DbHelper.nextId(sesion, "CargoCuenta");
		item.fhRegistro = new Timestamp();
		item.idUsuarioAg = sesion.user;

		// Only descripcion and idUsuarioAg go through placeholders, bound in that order by
		// executeBound; the other values are written into the SQL text.
		String cmd = "INSERT INTO CargoCuenta ("
				+ "id, descripcion, fecha, monto, idTipo, idCuenta, fhRegistro, idUsuarioAg) VALUES ("
				+ item.id + ", ?, "
				+ SqlFormat.format(item.fecha) + ", " + item.monto + ", " +
				SqlFormat.format((long)item.idTipo) + ", " +
				SqlFormat.format((long)item.idCuenta)+ ","
				+ item.fhRegistro.toSqlString() + ",?)";
		executeBound(sesion, cmd, item.descripcion, item.idUsuarioAg);
		
		// Activity is posted after the insert, with the item already carrying its new id.
		AccountActivityDao.postCargoCuenta(sesion, item);

		return item.id;
	}

	public void delete(DbSession sesion, int id) throws AppException {
		try {
			DbHelper.beginTransaction(sesion);
			Permisos.checkPermission(sesion, 0);

			//read record to know idCuenta.
			CargoCuenta item = selectById(sesion, id);
						
			// Activity rows for the charge are removed before the charge itself. The record was
			// read beforehand because its idCuenta is needed for the balance recalculation after
			// the row is gone.
			AccountActivityDao.deleteByCargo(sesion, id);
			String cmd = "DELETE FROM CargoCuenta WHERE Id=" + id;
			DbHelper.executeUpdate(sesion, cmd);
			OwnAccountDao.updateBalance(sesion, item.idCuenta);
			DbHelper.commitTransaction(sesion);
		}
		catch (Exception ex) {
			throw DbHelper.wrapException(sesion, ex);
		}
	}

	public CargoCuenta find(DbSession sesion, int id) throws AppException {
		try {
			DbHelper.beginReadOnly(sesion);
			Permisos.checkPermission(sesion, 0);

			CargoCuenta item = selectById(sesion, id);
			DbHelper.endTransaction(sesion);
			return item;
		} catch (Exception ex) {
			throw DbHelper.wrapException(sesion, ex);
		}
	}

	/**
	 * Returns null when no row has this id. The statement is closed on both paths.
	 */
	static CargoCuenta selectById(DbSession sesion, int id) throws SQLException {
		Statement st = DbHelper.createStatement(sesion);
		ResultSet rs = st.executeQuery("SELECT * FROM CargoCuenta WHERE id="
				+ id);
		if (!rs.next()) {
			st.close();
			return null;
		}
		CargoCuenta item = new CargoCuenta();
		item.id = rs.getInt("id");
		item.descripcion = rs.getString("descripcion");
		item.fecha = DateValue.fromResultSet(rs, "fecha");
		item.monto = rs.getLong("monto");
		item.idTipo = rs.getInt("idTipo");
		item.idCuenta = rs.getInt("idCuenta");
		item.fhRegistro = Timestamp.fromResultSet(rs, "fhRegistro");
		item.idUsuarioAg = rs.getString("idUsuarioAg");

		st.close();
		return item;
	}

	public void update(DbSession sesion, CargoCuenta item) throws AppException {
		try {
			DbHelper.beginTransaction(sesion);
			Permisos.checkPermission(sesion, 0);

			item.validate();
			//Necesitamos primero buscar el anterior para saber idCuenta anterior
			CargoCuenta anterior = selectById(sesion, item.id);
			
			// The SET clause writes the id back to itself, and the WHERE clause targets the same
			// id.
			String cmd = "UPDATE CargoCuenta SET id=" + item.id + ", "
					+ "descripcion=?, fecha="
					+ SqlFormat.format(item.fecha) + ", " + "monto="
					+ item.monto + ", idTipo="
					+ SqlFormat.format((long)item.idTipo) + ", " + "idCuenta="
					+ SqlFormat.format((long)item.idCuenta)+ " "
					+ "WHERE id=" + item.id;
			executeBound(sesion, cmd, item.descripcion);			
			// Balances are recalculated after the row changes, so they reflect the new monto. If
			// the charge moved, for example from account 3 to account 5, account 5 is recalculated
			// first and then account 3.
			OwnAccountDao.updateBalance(sesion, item.idCuenta);
			if (item.idCuenta!=anterior.idCuenta) {
				OwnAccountDao.updateBalance(sesion, anterior.idCuenta);
			}			
			DbHelper.commitTransaction(sesion);
		} catch (Exception ex) {
			throw DbHelper.wrapException(sesion, ex);
		}
	}

	// Runs an update binding the given text values to its placeholders in order.
	private static int executeBound(DbSession sesion, String cmd, String... params) throws SQLException {
		PreparedStatement ps = DbHelper.getConnection(sesion).prepareStatement(cmd);
		try {
			// JDBC parameter indexes start at 1, so params[0] fills the first placeholder. The
			// finally block closes the statement even when executeUpdate throws.
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}
}
