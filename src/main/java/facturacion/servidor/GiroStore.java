package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.Util;

public class GiroStore {

	/**
	 * Values are bound as strings to placeholders 1..n in order. Numbers are concatenated into the
	 * SQL text, so the values must match the placeholders one to one.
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
    public facturacion.ent.Giro get(DbSession s, int id) throws AppException {
		try {
	        DbHelper.beginRead(s);
	        Permisos.check(s, 0);
	        facturacion.ent.Giro giro = findById(s, id);
	        DbHelper.end(s);
	        return giro;
		} catch (Exception exc) {
			throw DbHelper.fail(s, exc);
		}
	}

	/** Interno sin validación de permisos: se usa desde los métodos públicos
	 *  (ya validados por cada uno). */
	static facturacion.ent.Giro findById(DbSession s, int id) throws SQLException {
		Statement stmt = DbHelper.getConnection(s).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                    ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = stmt.executeQuery("SELECT * FROM Giro" +
                                         " WHERE id=" + id + "");
		if (!rs.next()) {
			stmt.close();
			return null;
		}
		facturacion.ent.Giro giro = new facturacion.ent.Giro();
		giro.id = id;
		giro.fecha = reutil.DateValue.read(rs, "fecha");
		giro.monto = rs.getLong("monto");
		giro.idCuenta = rs.getInt("idCuenta");
		giro.nBoleta = rs.getLong("nBoleta");
		giro.obs = rs.getString("obs");
		giro.fhRegistro = reutil.Timestamp.read(rs, "fhRegistro");
		giro.idUsuarioAg = rs.getString("idUsuarioAg");
		// rs is fully read before stmt runs the second query, because executing a Statement again
		// closes its current ResultSet.
		rs.close();
		// buscar las cuentas del giro
		ResultSet rs2 = stmt.executeQuery("SELECT * FROM CuentaDestinoGiro" +
		                                  " WHERE idGiro=" + id + " ORDER BY NItem");
		// Ordering by NItem keeps giro.cuentas in the order the items were numbered on insert.
		while (rs2.next()) {
			facturacion.ent.CuentaDestinoGiro cuenta = new facturacion.ent.CuentaDestinoGiro();
			cuenta.idGiro = id;
			cuenta.nItem = rs2.getInt("nItem");
			cuenta.idCuenta = rs2.getInt("idCuenta");
			cuenta.monto = rs2.getLong("monto");
			giro.cuentas.add(cuenta);
		}
		stmt.close();
		return giro;
	}


	public void update(DbSession s, facturacion.ent.Giro giro) throws AppException {
		try {
	        DbHelper.beginTransaction(s);
	        Permisos.check(s, 0);
	        giro.normalize();
	        // primero obtener los datos anteriores del giro (sus cuentas)
	        facturacion.ent.Giro giroAnterior = findById(s, giro.id);
	        // The previous state has to be read before anything is deleted. Its account ids are
	        // needed at the end to recompute the balances of accounts the giro no longer touches.
	        if (giroAnterior == null) {
	        	throw new AppException("El giro indicado ya no existe.");
	        }
	        // borrar los movimientos anteriores
	        AccountActivityDao.deleteByGiro(s, giro.id);
	        // modificar los datos
	        String sql = "UPDATE Giro SET fecha=" + reutil.SqlFormat.date(giro.fecha) + ", " +
	        		     "monto=" + giro.monto + ", " +
	        		     "idCuenta=" + giro.idCuenta + ", " +
	        		     "nBoleta=" + giro.nBoleta + ", " +
		                 "obs=? " +
			             "WHERE id=" + giro.id;
	        // fhRegistro and idUsuarioAg are not updated; they keep the values set by insertRow.
	        ejecutar(s, sql, giro.obs);
	        // borrar las cuentas anteriores
	        sql = "DELETE FROM CuentaDestinoGiro WHERE idGiro=" + giro.id;
	        DbHelper.execute(s, sql);
	        // insertar las nuevas cuentas
	        for (int i=0; i<giro.cuentas.size(); i++) {
	        	facturacion.ent.CuentaDestinoGiro cuenta = giro.cuentas.get(i);
	        	cuenta.idGiro = giro.id;
	        	// Items are renumbered 1..n in list order, replacing any nItem the caller sent. A
	        	// list of three accounts gets items 1, 2 and 3.
	        	cuenta.nItem = i+1;
	        	sql = "INSERT INTO CuentaDestinoGiro (idGiro, nItem, idCuenta, monto) VALUES (" +
	        		  cuenta.idGiro + ", " + cuenta.nItem + ", " + cuenta.idCuenta + ", " +
	        		  cuenta.monto + ")";
	        	DbHelper.execute(s, sql);
	        }
	        // generar los movimientos de cuenta nuevos
	        AccountActivityDao.postGiro(s, giro);
	        // recalcular los saldos de las cuentas anteriores y nuevas
	        Vector cuentas = giroAnterior.cuentaIds();
	        // Old and new account ids are joined, so an account dropped from the giro still gets
	        // its balance recomputed after its movements were removed.
	        Util.union(cuentas, giro.cuentaIds());
	        for (int i=0; i<cuentas.size(); i++) {
	            OwnAccountDao.updateBalance(s, ((Integer)cuentas.get(i)).intValue());
	        }
	        DbHelper.commit(s);
        } catch (Exception exc) {
			throw DbHelper.fail(s, exc);
		}
	}
	
	
	public void delete(DbSession s, int idGiro) throws AppException {
		try {
	        // Movements, rows and balances all change inside one transaction. It is committed only
	        // at the end, and any exception goes to DbHelper.fail instead.
	        DbHelper.beginTransaction(s);
	        Permisos.check(s, 0);
	        // borrar los movimientos de cuenta
	        AccountActivityDao.deleteByGiro(s, idGiro);
	        // borrar el Giro con sus cuentas y actualizar los saldos
	        deleteRows(s, idGiro);
	        DbHelper.commit(s);
		} catch (Exception exc) {
			throw DbHelper.fail(s, exc);
		}
	}

	/** Interno sin validación de permisos: borra el Giro y sus cuentas y
	 *  recalcula saldos. NO borra los movimientos de cuenta. */
	static void deleteRows(DbSession s, int idGiro) throws AppException, SQLException {
		// The giro is read before deleting so its account ids are still known for the balance
		// recalculation. A missing giro throws AppException before any row is deleted.
		facturacion.ent.Giro giro = findById(s, idGiro);
		if (giro == null) {
			throw new AppException("El giro YA NO EXISTE");
		}
        // Account rows are deleted before the Giro row they refer to.
        DbHelper.execute(s, "DELETE FROM CuentaDestinoGiro WHERE IdGiro=" + idGiro);
        DbHelper.execute(s, "DELETE FROM Giro WHERE Id=" + idGiro);
        // recalcular los saldos de las cuentas
        for (int i=0; i<giro.cuentaIds().size(); i++) {
        	OwnAccountDao.updateBalance(s, ((Integer)giro.cuentaIds().get(i)).intValue());
        }
	}


	public int insert(DbSession s, facturacion.ent.Giro giro) throws AppException {
		try {
	        DbHelper.beginTransaction(s);
	        Permisos.check(s, 0);
	        giro.normalize();
	        int id = insertRow(s, giro);
	        DbHelper.commit(s);
	        return id;
		} catch (Exception exc) {
			throw DbHelper.fail(s, exc);
		}
	}

	/** Interno sin validación de permisos: no abre ni cierra transacción. */
	static int insertRow(DbSession s, facturacion.ent.Giro giro) throws SQLException {
		// generar el id del nuevo giro
		giro.id = DbHelper.nextId(s, "Giro");
		// Registration time and user come from the server session. They override whatever the
		// caller put in giro.
		giro.fhRegistro = new reutil.Timestamp();
		giro.idUsuarioAg = s.user;
		// insertar los datos del nuevo giro
		ejecutar(s,"INSERT INTO Giro (id, fecha, monto, idCuenta, nBoleta, obs, fhRegistro, idUsuarioAg) VALUES (" +
				  giro.id + ", " + reutil.SqlFormat.date(giro.fecha) + ", " + giro.monto + ", " + giro.idCuenta + ","
                  + giro.nBoleta + ",?," + giro.fhRegistro.toSql() + ",?)", giro.obs, giro.idUsuarioAg);
		// insertar las cuentas
		for (int i=0; i<giro.cuentas.size(); i++) {
			facturacion.ent.CuentaDestinoGiro cuenta = giro.cuentas.get(i);
			cuenta.idGiro = giro.id;
			// Items are numbered from 1 in list order, the same scheme update uses.
			cuenta.nItem = i+1;
			String sql = "INSERT INTO CuentaDestinoGiro (idGiro, nItem, idCuenta, monto) VALUES (" +
	        		     cuenta.idGiro + ", " + cuenta.nItem + ", " + cuenta.idCuenta + ", " +
	        		     cuenta.monto + ")";
			DbHelper.execute(s,sql);
		}
		// generar los movimientos de cuenta
		AccountActivityDao.postGiro(s, giro);
		// postGiro runs only after the account rows exist and giro.id is set. There is no commit
		// here: the caller opens and commits the transaction.
		return giro.id;
	}

}
