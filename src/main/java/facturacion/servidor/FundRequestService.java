/*
 * Reads, writes and deletes fund requests, each stored as one SolicitudFondos header row plus
 * OrigenFondos item rows linked by idSolicitudFondos. Public methods open a DbHelper read or write
 * bracket, call Permisos.checkAccess with 0 inside it, and rethrow any exception through
 * DbHelper.wrap with the same session. The package-level statics (loadFundRequest, queryByCuadre,
 * queryOpenByEmployee, insertFundRequestRows) work without that bracket, so callers must already
 * be inside one. Insert, update and delete also post or remove AccountActivityDao entries, and
 * update and delete recalculate OwnAccountDao balances for the accounts involved.
 */
package facturacion.servidor;

import java.sql.SQLException;
import java.util.Vector;

import reutil.Util;

/** Caso de uso: solicitudes de fondos (SolicitudFondos + OrigenFondos). */
public class FundRequestService {

	/**
	 * Returns null, not an error, when no header row has the given id, because loadFundRequest
	 * does so.
	 */
	public facturacion.ent.CargoDetallado findFundRequest(reutil.DbSession s, int id) throws reutil.AppException {
		try {
			reutil.DbHelper.beginRead(s);
			reutil.Permisos.checkAccess(s, 0);
			facturacion.ent.CargoDetallado rh = loadFundRequest(s, id);
			reutil.DbHelper.endRead(s);
			return rh;
		} catch (Exception ex) {
			throw reutil.DbHelper.wrap(s, ex);
		}
	}

	/**
	 * Builds a CargoDetallado from the header row and then appends one CargoItem per OrigenFondos
	 * row, in whatever order the database returns them, since the item query has no ORDER BY.
	 * Returns null when the id is not found. The second statement is opened while the first is
	 * still open, and both are closed before returning.
	 */
	static facturacion.ent.CargoDetallado loadFundRequest(reutil.DbSession s, int id) throws SQLException {
		java.sql.Statement st = reutil.DbHelper.getConnection(s).createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
		java.sql.ResultSet rs = st.executeQuery("SELECT * FROM SolicitudFondos WHERE id=" + id);
		if (!rs.next()) {
			st.close();
			return null;
		}
		facturacion.ent.CargoDetallado rh = new facturacion.ent.CargoDetallado();
		rh.id = rs.getInt("id");
		rh.date = reutil.DateValue.readDate(rs, "fecha");
		rh.amount = rs.getLong("monto");
		rh.amountRendered = rs.getLong("montoRendido");
		rh.employeeId = rs.getInt("idEmpleado");
		rh.costCenterId = rs.getInt("idCentroCosto");
		rh.paymentMethodId = rs.getInt("idFormaEF");
		rh.project = rs.getString("proyecto");
		rh.obs = rs.getString("obs");
		// A value of 0 marks a request that is still open; queryOpenByEmployee selects on exactly
		// that value.
		rh.rendida = rs.getInt("rendida");
		rh.cuadreId = rs.getInt("idCuadreRF");
		rh.workOrderId = rs.getInt("nOrdenTrabajo");

		java.sql.Statement st2 = reutil.DbHelper.getConnection(s).createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
		java.sql.ResultSet rs2 = st2.executeQuery("SELECT * FROM OrigenFondos WHERE idSolicitudFondos=" + rh.id);
		while (rs2.next()) {
			facturacion.ent.CargoItem item = new facturacion.ent.CargoItem();
			item.fundRequestId = rs2.getInt("idSolicitudFondos");
			item.item = rs2.getInt("nItem");
			item.accountId = rs2.getInt("idCuenta");
			item.amount = rs2.getLong("monto");
			rh.items.add(item);
		}
		st2.close();
		st.close();
		return rh;
	}

	public Vector findOpenByEmployee(reutil.DbSession s, int empleado) throws reutil.AppException {
		try {
			reutil.DbHelper.beginRead(s);
			reutil.Permisos.checkAccess(s, 0);
			Vector fondos = queryOpenByEmployee(s, empleado);
			reutil.DbHelper.endRead(s);
			return fondos;
		} catch (Exception ex) {
			throw reutil.DbHelper.wrap(s, ex);
		}
	}

	/**
	 * Collects the matching ids first and then loads each request in full through loadFundRequest,
	 * so one call costs one query plus two per request. Results are ordered by date, then id, and
	 * the Vector is empty when nothing matches.
	 */
	static Vector queryByCuadre(reutil.DbSession s, int cuadre) throws SQLException {
		java.sql.Statement st = reutil.DbHelper.getConnection(s).createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
		java.sql.ResultSet rs = st.executeQuery("SELECT Id FROM SolicitudFondos WHERE idCuadreRF=" + cuadre + " ORDER BY Fecha, Id");
		Vector solicitudes = new Vector();
		while (rs.next()) {
			solicitudes.add(loadFundRequest(s, rs.getInt("Id")));
		}
		st.close();
		return solicitudes;
	}

	/**
	 * Same pattern as queryByCuadre, restricted to one employee's requests whose rendida flag is
	 * 0.
	 */
	static Vector queryOpenByEmployee(reutil.DbSession s, int empleado) throws SQLException {
		java.sql.Statement st = reutil.DbHelper.getConnection(s).createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
		java.sql.ResultSet rs = st.executeQuery("SELECT Id FROM SolicitudFondos WHERE idEmpleado=" + empleado + " AND rendida=0 ORDER BY Fecha, Id");
		Vector fondos = new Vector();
		while (rs.next()) {
			fondos.add(loadFundRequest(s, rs.getInt("Id")));
		}
		st.close();
		return fondos;
	}

	/**
	 * Replaces a request in place. The header columns are rewritten, then every activity entry and
	 * item row is deleted and the items in rh are inserted afresh, so items removed on the client
	 * disappear and the remaining ones take the nItem they now carry.
	 */
	public void updateFundRequest(reutil.DbSession s, facturacion.ent.CargoDetallado rh) throws reutil.AppException {
		try {
			reutil.DbHelper.beginWrite(s);
			reutil.Permisos.checkAccess(s, 0);
			rh.normalize();
			// The work order is checked only when one is given; 0 means none and is written as
			// NULL through nullIfZero.
			if (rh.workOrderId != 0 && !WorkOrderStore.exists(s, rh.workOrderId)) {
				throw new reutil.AppException("NO EXISTE O.T. número " + rh.workOrderId);
			}
			rh.validate();
			// Loaded before any row is rewritten so that its account ids reflect the old items.
			facturacion.ent.CargoDetallado rho = loadFundRequest(s, rh.id);
			// Project and observations are bound as parameters; montoRendido, rendida and
			// idCuadreRF are left untouched by this statement.
			executeWithText(s, "UPDATE SolicitudFondos SET fecha='" + reutil.DateFormatter.format(rh.date) + "', monto=" + rh.amount + ", idEmpleado=" + rh.employeeId + ", idCentroCosto=" + rh.costCenterId + ", idFormaEF=" + rh.paymentMethodId + ", nOrdenTrabajo=" + reutil.SqlFormat.nullIfZero((long)rh.workOrderId) + ", proyecto=?, Obs=? WHERE Id=" + rh.id, rh.project, rh.obs);
			AccountActivityDao.deleteBySolicitud(s, rh.id);
			reutil.DbHelper.execute(s, "DELETE FROM OrigenFondos WHERE IdSolicitudFondos=" + rh.id);
			for (int k = 0; k < rh.items.size(); k++) {
				facturacion.ent.CargoItem item = rh.items.get(k);
				// Each item is inserted with its own fundRequestId and nItem values; an accountId
				// of 0 is stored as NULL.
				reutil.DbHelper.execute(s, "INSERT INTO OrigenFondos (idSolicitudFondos, nItem, idCuenta, monto) VALUES (" + item.fundRequestId + ", " + item.item + ", " + reutil.SqlFormat.nullIfZero((long)item.accountId) + ", " + item.amount + ")");
			}
			AccountActivityDao.postCargoDetails(s, rh);
			// Accounts touched before or after the change get their balance recalculated
			Vector cuentas = rho.getAccountIds();
			// Example: old accounts {3,5} and new accounts {5,7} give {3,5,7}, so account 3, which
			// the edit dropped, still gets its balance recomputed.
			Util.addMissing(cuentas, rh.getAccountIds());
			for (int i = 0; i < cuentas.size(); i++) {
				OwnAccountDao.updateBalance(s, ((Integer)cuentas.get(i)).intValue());
			}
			reutil.DbHelper.endWrite(s);
		} catch (Exception ex) {
			throw reutil.DbHelper.wrap(s, ex);
		}
	}

	/**
	 * Validation runs inside insertFundRequestRows after the new id is assigned, and no account
	 * balances are recalculated on this path.
	 */
	public int insertFundRequest(reutil.DbSession s, facturacion.ent.CargoDetallado rh) throws reutil.AppException {
		try {
			reutil.DbHelper.beginWrite(s);
			reutil.Permisos.checkAccess(s, 0);
			rh.normalize();
			if (rh.workOrderId != 0 && !WorkOrderStore.exists(s, rh.workOrderId)) {
				throw new reutil.AppException("NO EXISTE Orden de Trabajo número " + rh.workOrderId);
			}
			int id = insertFundRequestRows(s, rh);
			AccountActivityDao.postCargoDetails(s, rh);
			reutil.DbHelper.endWrite(s);
			return id;
		} catch (Exception ex) {
			throw reutil.DbHelper.wrap(s, ex);
		}
	}

	/** Inserts header and items (no Bitacora, no validation of workOrder). */
	static int insertFundRequestRows(reutil.DbSession s, facturacion.ent.CargoDetallado rh) throws SQLException, reutil.AppException {
		// The new id is written into rh itself, so the caller's object carries it after the call
		// and postCargoDetails sees it.
		rh.id = reutil.DbHelper.nextId(s, "SolicitudFondos");
		rh.validate();
		// montoRendido, rendida and idCuadreRF are not part of this column list.
		executeWithText(s, "INSERT INTO SolicitudFondos (id, fecha, monto, idEmpleado, idCentroCosto, idFormaEF, nOrdenTrabajo, proyecto, obs) VALUES (" + rh.id + ", " + reutil.SqlFormat.format(rh.date) + ", " + rh.amount + ", " + rh.employeeId + ", " + rh.costCenterId + ", " + rh.paymentMethodId + ", " + reutil.SqlFormat.nullIfZero((long)rh.workOrderId) + ", ?, ?)", rh.project, rh.obs);
		for (int k = 0; k < rh.items.size(); k++) {
			facturacion.ent.CargoItem item = rh.items.get(k);
			reutil.DbHelper.execute(s, "INSERT INTO OrigenFondos (idSolicitudFondos, nItem, idCuenta, monto) VALUES (" + item.fundRequestId + ", " + item.item + ", " + reutil.SqlFormat.nullIfZero((long)item.accountId) + ", " + item.amount + ")");
		}
		return rh.id;
	}

	/**
	 * Binds each text in order to the ? placeholders starting at index 1, and closes the statement
	 * even when the update throws. The number of texts must match the placeholders in sql.
	 */
	private static void executeWithText(reutil.DbSession s, String sql, String... texts) throws SQLException {
		java.sql.PreparedStatement ps = reutil.DbHelper.getConnection(s).prepareStatement(sql);
		try {
			for (int i = 0; i < texts.length; i++) {
				ps.setString(i + 1, texts[i]);
			}
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/**
	 * Lists an employee's requests that still have an unrendered balance (MontoRendido < Monto),
	 * joined to FormaEF for its code and to CentroCosto for its name. The seventh column is the
	 * pending amount: for example, Monto 1000 and MontoRendido 400 give 600.
	 */
	public reutil.DataTable buildPendingTable(reutil.DbSession s, int idEmpleado) throws reutil.AppException {
		try {
			reutil.DbHelper.beginRead(s);
			reutil.Permisos.checkAccess(s, 0);
			String sql = "SELECT a.Id, a.Fecha, b.Codigo, c.Nombre, a.Proyecto, a.Monto, a.Monto-a.MontoRendido FROM SolicitudFondos a, FormaEF b, CentroCosto c WHERE a.idFormaEF=b.id AND a.idCentroCosto=c.id AND a.idEmpleado=" + idEmpleado + " AND MontoRendido<Monto ORDER BY a.Fecha ";
			reutil.DataTable dts = new reutil.DataTable();
			dts.load(s, sql);
			// The six headers name the columns after Id; positions 4 and 5 in the header list are
			// Monto and No Rendido, which are the columns totalled.
			dts.setIdColumn(0, "Id");
			dts.setHeaders(new String[] {"Fecha", "Forma E.", "Centro Costo", "Proyecto", "Monto", "No Rendido"});
			dts.setTotalColumns(new int[] {4, 5});
			reutil.DbHelper.endRead(s);
			return dts;
		} catch (Exception ex) {
			throw reutil.DbHelper.wrap(s, ex);
		}
	}

	/**
	 * Refuses once any amount has been rendered or the request is tied to a cuadre. Otherwise it
	 * deletes the activity entries, the items and then the header, children before parent, and
	 * recalculates the balances of the accounts found on the loaded items so they no longer count
	 * this request.
	 */
	public void deleteFundRequest(reutil.DbSession s, int nSolicitud) throws reutil.AppException {
		try {
			reutil.DbHelper.beginWrite(s);
			reutil.Permisos.checkAccess(s, 0);
			facturacion.ent.CargoDetallado rh = loadFundRequest(s, nSolicitud);
			if (rh.amountRendered != 0 || rh.cuadreId != 0) {
				throw new reutil.AppException("La solicitud de fondos se encuentra asociada a rendiciones.\nNo se puede eliminar.");
			}
			AccountActivityDao.deleteBySolicitud(s, nSolicitud);
			reutil.DbHelper.execute(s, "DELETE FROM OrigenFondos WHERE IdSolicitudFondos=" + nSolicitud);
			reutil.DbHelper.execute(s, "DELETE FROM SolicitudFondos WHERE Id=" + nSolicitud);
			Vector cuentas = rh.getAccountIds();
			for (int i = 0; i < cuentas.size(); i++) {
				OwnAccountDao.updateBalance(s, ((Integer)cuentas.get(i)).intValue());
			}
			reutil.DbHelper.endWrite(s);
		} catch (Exception ex) {
			throw reutil.DbHelper.wrap(s, ex);
		}
	}
}
