/*
 * Records expenses (Gasto), their split across branches (GastoSucursal), an optional payment and
 * an optional link to a fund report (rendición de fondos). Registering, updating and deleting each
 * run in one transaction guarded by a permission gate. Holders of 2001 are unrestricted. Others
 * need 2004 or 2005 (or 2006, for registering only) and may touch only expenses dated today. On
 * update and delete, those without 2004 may touch only expenses they registered. Payment rows are
 * handled by PagoService and fund-report links by RendicionFondosService, all within the same
 * transaction.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.Gasto;
import facturacion.ent.GastoSucursal;
import facturacion.ent.MedioPago;
import facturacion.ent.Payment;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.SqlTime;
import reutil.Timestamp;

public class GastoDao {
	public GastoDao() {}

	/**
	 * Binds each param as a string to placeholders 1..n in order and always closes the statement.
	 */
	private static void executeSql(DbSession session, String sql, String... params) throws java.sql.SQLException {
		PreparedStatement ps = DbHelper.getConnection(session).prepareStatement(sql);
		try {
			for (int i = 0; i < params.length; i++)
				ps.setString(i + 1, params[i]);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/**
	 * Returns a Vector holding [idGasto, idPago], where idPago is -1 when no payment was recorded.
	 */
	public Vector registerGasto(DbSession session, Gasto gasto, Payment payment) throws AppException {
		try {
			DbHelper.beginTransaction(session);
			Permisos.setContext(session, 0);

			gasto.validate();
			if (payment != null)
				payment.validate();

			if (!(Permisos.hasPermiso(session, 2001))) {
				if (!(Permisos.hasPermiso(session, 2004) ||
					  Permisos.hasPermiso(session, 2005) ||
					  Permisos.hasPermiso(session, 2006))) 
					throw new AppException("NO tiene permiso para registrar gastos.");
	
				// The date is compared with a new DateValue, meaning today. A user holding only
				// 2005 who registers an expense dated yesterday is rejected.
				if (gasto.fecha.compareTo(new DateValue()) != 0)
					throw new AppException("NO tiene permiso para registrar gastos que no sean del d\u00eda.");
			}

			int idGasto = insertGastoRow(session, gasto);
			int idPago = -1;
			// The payment is tied to the new expense and takes the expense's date, replacing any
			// date it carried.
			if (payment != null) {
				payment.idGasto = idGasto;
				payment.fecha = gasto.fecha;
			}
			// A payment object with an empty tipo records no payment row, although idGasto and
			// fecha were already set on it.
			if (payment != null && payment.tipo.length() != 0) {
				// A cash payment with no source accounts, on an expense outside a fund report,
				// gets one source covering the full amount from the Caja Chica account. A 500 EF
				// payment becomes one MedioPago of 500 on that account.
				if (payment.tipo.equals("EF") && payment.cuentasOrigen.size()==0 && gasto.idRendicionFondos == 0) {
					MedioPago ef = new MedioPago();
					ef.monto = payment.monto;
					// genera un medio de pago a Caja Chica
					ef.idCuenta = OwnAccountDao.findCajaChica(session).id;
					payment.cuentasOrigen.add(ef);
				}
				PagoService.insertPagoRecord(session, payment);
				// idPago is read from payment.id after the insert call.
				idPago = payment.id;
			}

			Vector response = new Vector();
			response.add(Integer.valueOf(idGasto));
			response.add(Integer.valueOf(idPago));
			DbHelper.commit(session);
			return response;
		} catch (Exception ex) {
			throw DbHelper.toAppException(session, ex);
		}
	}

	/**
	 * Needs an open transaction from the caller. It assigns a new id, defaults idUsuarioAg to the
	 * session user, and always overwrites fechaRegistro and horaRegistro from a single Timestamp,
	 * so both describe the same moment.
	 */
	static int insertGastoRow(DbSession session, Gasto gasto) throws java.sql.SQLException, AppException {
		gasto.id = DbHelper.nextId(session, "Gasto");
		if (gasto.idUsuarioAg == null)
			gasto.idUsuarioAg = session.user;
		Timestamp tnow = new Timestamp();
		gasto.fechaRegistro = tnow.getDate();
		gasto.horaRegistro = tnow.getTime();

		String sql = "INSERT INTO Gasto "+
				"(Id, NDoc, TipoDoc, Fecha, Monto, Descripcion, Prestador, IdTipo, IdCentroCosto, IdCuentaContable, "+
				"IdQuienAutoriza, idUsuarioAg, fechaRegistro, horaRegistro, idConceptoCont) VALUES ("+
						gasto.id+","+gasto.nDoc+","+gasto.tipoDoc+",'"+
						DateFormatter.format(gasto.fecha)+"',"+
						gasto.monto+",?,?,"+
						gasto.idTipo+","+
						gasto.idCentroCosto+","+
						gasto.idCuentaContable+","+
						SqlFormat.format(gasto.idQuienAutoriza)+",?,'"+
						gasto.fechaRegistro.toSqlString()+"',"+
						gasto.horaRegistro.toSqlString()+", "+
						gasto.idConceptoCont+")";
		// The bound values fill the three placeholders in order: descripcion, prestador,
		// idUsuarioAg.
		executeSql(session, sql, gasto.descripcion, gasto.prestador, gasto.idUsuarioAg);
		// IdEmpleado is not in the insert column list. It is set by a second update only when
		// positive.
		if (gasto.idEmpleado > 0)
			DbHelper.execute(session, "UPDATE Gasto SET IdEmpleado="+gasto.idEmpleado+" WHERE Id="+gasto.id);

		// One row per branch share. Nothing here checks that the shares add up to monto.
		for (int i=0; i<gasto.sucursales.size(); i++) {
			GastoSucursal sr = gasto.sucursales.get(i);
			sql = "INSERT INTO GastoSucursal (idGasto, idSucursal, monto) VALUES ("+gasto.id+", "+sr.idSucursal+", "+sr.monto+")";
			DbHelper.execute(session, sql);
		}

		// agrega el gasto si viene asignado a una rendición de fondos
		if (gasto.idRendicionFondos != 0) {
			RendicionFondosService.addGasto(session, gasto.idRendicionFondos, gasto.id);
		}
		return gasto.id;
	}

	/**
	 * Returns false both when the expense has no fund report and when no expense has this id.
	 */
	static boolean hasRendicionFondos(DbSession session, int idGasto) throws java.sql.SQLException {
		String sql = "SELECT id FROM Gasto WHERE id="+idGasto+" AND idRendicionFondos IS NOT NULL";
		return (DbHelper.exists(session, sql));
	}

	public void deleteGasto(DbSession session, int idGasto) throws AppException {
		try {
			DbHelper.beginTransaction(session);
			Permisos.setContext(session, 0);

			Gasto ex = loadGasto(session, idGasto);
			
			if (!(Permisos.hasPermiso(session, 2001))) {
				if (!(Permisos.hasPermiso(session, 2004) ||
					  Permisos.hasPermiso(session, 2005)))
					throw new AppException("NO tiene permiso para eliminar gastos.");
	
				// Without 2001 only same-day expenses can be removed. Without 2004 the stored
				// idUsuarioAg must also equal the session user, compared case-insensitively.
				if (ex.fecha.compareTo(new DateValue()) != 0)
					throw new AppException("NO tiene permiso para eliminar gastos que no sean del d\u00eda.");
				
				if (!(Permisos.hasPermiso(session, 2004)) &&
					ex.idUsuarioAg.compareToIgnoreCase(session.user) != 0)
					throw new AppException("NO tiene permiso para eliminar gastos que no hayan sido registrados por usted.");
			}

			// This check applies to every user, holders of 2001 included.
			if (ex.idRendicionFondos != 0)
				throw new AppException("El gasto se menciona en una rendici\u00f3n de fondos, no se puede eliminar.");

			// el eliminar un gasto con un pago, elimina el pago también.
			DataTable pagos = DbHelper.query(session, "SELECT id FROM PagoC WHERE idGasto="+idGasto);
			// Only the first payment id returned is passed to removePago, and it is removed before
			// the expense rows.
			if (pagos.rowCount() > 0)
				PagoService.removePago(session, pagos.getValue(0, 0), true);

			// Branch shares are deleted before the expense row they reference.
			DbHelper.execute(session, "DELETE FROM GastoSucursal WHERE idGasto="+idGasto);
			DbHelper.execute(session, "DELETE FROM Gasto WHERE Id="+idGasto);
			
			DbHelper.commit(session);			
		} catch (Exception ex) {
			throw DbHelper.toAppException(session, ex);
		}
	}

	public Gasto getGasto(DbSession session, int idGasto) throws AppException {
		try {
			DbHelper.beginRead(session);
			Permisos.setContext(session, 0);
			Gasto gasto = loadGasto(session,idGasto);
			DbHelper.endRead(session);
			return gasto;   // puede ser null
		} catch (Exception ex) {
			throw DbHelper.toAppException(session, ex);
		}
	}

	/**
	 * Returns null for an unknown id. JDBC getInt yields 0 for SQL NULL, which is why callers
	 * treat idRendicionFondos 0 as no fund report and idEmpleado 0 as no employee.
	 */
	static Gasto loadGasto(DbSession session, int idGasto)  throws java.sql.SQLException {
		Statement stmt = DbHelper.createStatement(session);
		ResultSet r = stmt.executeQuery("SELECT * FROM Gasto WHERE Id="+idGasto);
		if (!r.next()) {
			stmt.close();
			return null;
		}
		Gasto obj = new Gasto();
		obj.id = idGasto;

		obj.nDoc = r.getInt("nDoc");
		obj.tipoDoc = r.getInt("TipoDoc");
		obj.monto = r.getBigDecimal("Monto");
		obj.fecha = DateValue.fromResultSet(r, "Fecha");
		obj.descripcion = r.getString("Descripcion");
		obj.prestador = r.getString("prestador");
		obj.idTipo = r.getInt("IdTipo");
		obj.idEmpleado = r.getInt("IdEmpleado");
		obj.idCentroCosto = r.getInt("IdCentroCosto");
		obj.idCuentaContable = r.getInt("IdCuentaContable");
		obj.idConceptoCont = r.getInt("idConceptoCont");
		obj.idQuienAutoriza = r.getInt("IdQuienAutoriza");
		obj.idRendicionFondos = r.getInt("IdRendicionFondos");
		obj.idUsuarioAg = r.getString("idUsuarioAg");
		obj.fechaRegistro = DateValue.fromResultSet(r, "fechaRegistro");
		obj.horaRegistro = SqlTime.fromResultSet(r, "horaRegistro");
		r.close();

		// llena la asignación por Sucursales
		r = stmt.executeQuery("SELECT a.* FROM GastoSucursal a, Sucursal b "+
									"WHERE a.idSucursal=b.id AND a.idGasto="+obj.id+" ORDER BY b.nombre");
		while (r.next()) {
			GastoSucursal sr = new GastoSucursal();
			sr.idSucursal = r.getInt("idSucursal");
			sr.monto = r.getBigDecimal("monto");
			obj.sucursales.add(sr);
		}
		stmt.close();
		return obj;
	}

	public void updateGasto(DbSession session, Gasto obj, Payment payment) throws AppException {
		try {
			DbHelper.beginTransaction(session);
			Permisos.setContext(session, 0);

			obj.validate();
			if (payment != null)
				payment.validate();

			// carga el gasto como estaba antes
			Gasto ex = loadGasto(session, obj.id);

			// Both versions are checked. The stored expense must be from today and, without 2004,
			// registered by this user. The new date must also be today, so a restricted user can
			// neither edit a past expense nor move today's one to another day.
			if (!(Permisos.hasPermiso(session, 2001))) {
				if (!(Permisos.hasPermiso(session, 2004) ||
					  Permisos.hasPermiso(session, 2005))) 
					throw new AppException("NO tiene permiso para modificar gastos.");

				if (ex.fecha.compareTo(new DateValue()) != 0)
					throw new AppException("NO tiene permiso para modificar gastos que no sean del d\u00eda.");

				if (!(Permisos.hasPermiso(session, 2004)) &&
					ex.idUsuarioAg.compareToIgnoreCase(session.user) != 0)
					throw new AppException("NO tiene permiso para modificar gastos que no hayan sido registrados por usted.");

				if (obj.fecha.compareTo(new DateValue()) != 0)
					throw new AppException("NO tiene permiso para dejar al gasto con fecha que no sea de hoy.");
			}

			// Registration fields, idUsuarioAg and idRendicionFondos are not in the SET list and
			// keep their stored values. Descripcion and Prestador are bound in that order.
			String sql = "UPDATE Gasto SET "+
				"nDoc="+obj.nDoc+", "+
				"TipoDoc="+obj.tipoDoc+", "+
				"Fecha='"+DateFormatter.format(obj.fecha)+"', "+
				"Monto="+obj.monto+", "+
				"Descripcion=?, "+
				"Prestador=?, "+
				"IdTipo="+obj.idTipo+", "+
				"IdCentroCosto="+obj.idCentroCosto+", "+
				"IdCuentaContable="+obj.idCuentaContable+", "+
				"idQuienAutoriza="+SqlFormat.format(obj.idQuienAutoriza)+", "+
				"idConceptoCont="+obj.idConceptoCont+
				" WHERE Id="+obj.id;
			executeSql(session, sql, obj.descripcion, obj.prestador);
			// Unlike the insert, a non-positive idEmpleado clears the column to NULL.
			if (obj.idEmpleado > 0)
				DbHelper.execute(session, "UPDATE Gasto SET IdEmpleado="+obj.idEmpleado+" WHERE Id="+obj.id);
			else
				DbHelper.execute(session, "UPDATE Gasto SET IdEmpleado=NULL WHERE Id="+obj.id);

			// borra la asignación por Sucursales de vuelta
			DbHelper.execute(session, "DELETE FROM GastoSucursal WHERE idGasto="+obj.id);

			// vuelve a agregar las sucursales del gasto
			for (int i=0; i<obj.sucursales.size(); i++) {
				GastoSucursal sr = obj.sucursales.get(i);
				sql = "INSERT INTO GastoSucursal (idGasto, idSucursal, monto) VALUES ("+obj.id+", "+sr.idSucursal+", "+sr.monto+")";
				DbHelper.execute(session, sql);
			}

			// si tiene un pago relacionado, actualiza la fecha del pago!!
			DbHelper.execute(session, "UPDATE PagoC SET fecha="+obj.fecha.toSqlString()+" WHERE idGasto="+obj.id);

			// recalcula la Rendición de Fondos si cambió el monto
			if (ex.idRendicionFondos != 0 && 
				ex.monto.compareTo(obj.monto) != 0) {  
				// Runs only for expenses in a fund report whose amount really changed. BigDecimal
				// compareTo ignores scale, so 100.0 versus 100.00 counts as unchanged and skips
				// this call.
				RendicionFondosService.checkMontoEditable(session, ex.idRendicionFondos);
			}

			DbHelper.commit(session);
		} catch (Exception ex) {
			throw DbHelper.toAppException(session, ex);
		}
	}
}
