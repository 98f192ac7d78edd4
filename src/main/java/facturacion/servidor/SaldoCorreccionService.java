/*
 * Maintains balance corrections in SaldoConsolidadoCuenta, where each row holds an account id, a
 * date and an opening balance (saldoInicial). Reads open and close a read session. Every write
 * runs between DbHelper.beginTransaction and DbHelper.commit and calls OwnAccountDao.updateBalance
 * for the affected account after changing the table but before committing, so the recomputed
 * balance is committed together with the change. Adding and updating both reject a second
 * correction for the same account and date.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.BalanceEntry;
import reutil.AppException;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;

public class SaldoCorreccionService {

	/**
	 * Returns the account's corrections ordered by date, or an empty Vector when it has none.
	 */
	public Vector listCorrecciones(DbSession ds, int cuentaId) throws AppException {
		try {
			DbHelper.openRead(ds);
			Permisos.check(ds, 0);
			Vector res = queryCorrecciones(ds, cuentaId);
			DbHelper.close(ds);
			return res;

		} catch (Exception ex) {
			throw DbHelper.handleError(ds, ex);
		}
	}

	static Vector queryCorrecciones(DbSession ds, int cuentaId) throws SQLException {
		String sql;
		Statement s;
		ResultSet rs;
		Vector res;

		s = DbHelper.getConnection(ds).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);
		sql = "SELECT * FROM SaldoConsolidadoCuenta WHERE IdCuenta=" + cuentaId + " ORDER BY Fecha";
		rs = s.executeQuery(sql);
		res = new Vector();
		while (rs.next()) {
			BalanceEntry corr;

			corr = new BalanceEntry();
			corr.id = rs.getInt("id");
			// idCuenta comes from the argument rather than the row; the two match because the
			// query filtered on it.
			corr.idCuenta = cuentaId;
			corr.fecha = DateValue.fromResultSet(rs, "fecha");
			corr.saldo = rs.getLong("saldoInicial");

			res.add(corr);
		}

		s.close();
		return res;
	}

	public BalanceEntry getCorreccion(DbSession ds, int id) throws AppException {
		try {
			DbHelper.openRead(ds);
			Permisos.check(ds, 0);
			BalanceEntry res = queryCorreccion(ds, id);
			DbHelper.close(ds);
			return res;

		} catch (Exception ex) {
			throw DbHelper.handleError(ds, ex);
		}
	}

	/**
	 * Returns null when no correction has this id; this static form is reused inside the write
	 * transactions.
	 */
	static BalanceEntry queryCorreccion(DbSession ds, int id) throws SQLException {
		String sql;
		Statement s;
		ResultSet rs;
		BalanceEntry res;

		s = DbHelper.getConnection(ds).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);
		sql = "SELECT * FROM SaldoConsolidadoCuenta WHERE id=" + id;
		rs = s.executeQuery(sql);
		if (!rs.next()) {
			s.close();
			return null;
		}

		res = new BalanceEntry();
		res.id = id;
		res.idCuenta = rs.getInt("idCuenta");
		res.fecha = DateValue.fromResultSet(rs, "fecha");
		res.saldo = rs.getLong("saldoInicial");
		s.close();
		return res;
	}

	public void updateCorreccion(DbSession ds, BalanceEntry corr) throws AppException {
		try {
			DbHelper.beginTransaction(ds);
			Permisos.check(ds, 0);
			corr.validate();

			BalanceEntry actual = queryCorreccion(ds, corr.id);
			if (actual == null) {
				throw new AppException("YA NO EXISTE la correcci" + '\u00f3' + "n de saldo que desea modificar.");
			}
			// A correction whose stored account differs from the submitted one is rejected with
			// the same message as a missing one, so a correction cannot be moved to another
			// account.
			if (corr.idCuenta != actual.idCuenta) {
				throw new AppException("YA NO EXISTE la correcci" + '\u00f3' + "n de saldo que desea modificar.");
			}

			// This check binds its values as parameters, with the date passed through toInt, and
			// id<> skips the row itself, so keeping the same date is allowed.
			if (DbHelper.query(ds, "SELECT id FROM SaldoConsolidadoCuenta WHERE IdCuenta=? AND Fecha=? AND id<>?",
					corr.idCuenta, corr.fecha.toInt(), corr.id).rowCount() > 0) {
				throw new AppException(
						"Ya existe una correcci" + '\u00f3' + "n de saldo para la cuenta con esa fecha. No se puede modificar.");
			}

			DbHelper.executeUpdate(ds, "UPDATE SaldoConsolidadoCuenta SET fecha="
					+ SqlFormat.dateLiteral(corr.fecha) + ", saldoInicial=" + corr.saldo
					+ " WHERE id=" + corr.id);

			// Recomputing after the UPDATE and before the commit lets the new balance include the
			// edited row within the same transaction.
			OwnAccountDao.updateBalance(ds, corr.idCuenta);
			DbHelper.commit(ds);

		} catch (Exception ex) {
			throw DbHelper.handleError(ds, ex);
		}
	}

	public int addCorreccion(DbSession ds, BalanceEntry corr) throws AppException {
		try {
			DbHelper.beginTransaction(ds);
			Permisos.check(ds, 0);
			corr.validate();

			// Any existing row for the same account and date blocks the insert before an id is
			// allocated.
			if (DbHelper.exists(ds,
					"SELECT * FROM SaldoConsolidadoCuenta WHERE IdCuenta="
							+ corr.idCuenta + " AND Fecha='" + corr.fecha.toSqlDate() + '\'')) {
				throw new AppException(
						"Ya existe una correcci" + '\u00f3' + "n de saldo para la cuenta con esa fecha. No se puede agregar.");
			}

			insertCorreccion(ds, corr);

			DbHelper.commit(ds);
			return corr.id;

		} catch (Exception ex) {
			throw DbHelper.handleError(ds, ex);
		}
	}

	/**
	 * Allocates the id into corr.id, inserts the row and recomputes the account balance; it
	 * expects the caller to have begun the transaction, as addCorreccion does.
	 */
	static void insertCorreccion(DbSession ds, BalanceEntry corr) throws SQLException {
		corr.id = DbHelper.nextId(ds, "SaldoConsolidadoCuenta");
		DbHelper.executeUpdate(ds, "INSERT INTO SaldoConsolidadoCuenta ("
				+ "id, "
				+ "idCuenta, "
				+ "fecha, "
				+ "saldoInicial) VALUES ("
				+ corr.id + ", "
				+ corr.idCuenta + ", "
				+ SqlFormat.dateLiteral(corr.fecha) + ", "
				+ corr.saldo + ")");
		OwnAccountDao.updateBalance(ds, corr.idCuenta);
	}

	public void deleteCorreccion(DbSession ds, int id) throws AppException {
		try {
			DbHelper.beginTransaction(ds);
			Permisos.check(ds, 0);
			// The row is loaded before it is deleted because its account id is needed afterwards
			// to recompute that account's balance.
			BalanceEntry existente = queryCorreccion(ds, id);
			if (existente == null) {
				throw new AppException("YA NO EXIST\u00cdA la la correcci" + '\u00f3' + "n de saldo indicada");
			}
			DbHelper.executeUpdate(ds, "DELETE FROM SaldoConsolidadoCuenta WHERE Id=" + id);
			OwnAccountDao.updateBalance(ds, existente.idCuenta);

			DbHelper.commit(ds);

		} catch (Exception ex) {
			throw DbHelper.handleError(ds, ex);
		}
	}

}
