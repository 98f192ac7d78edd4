/*
 * Keeps price formulas as one header row in FormulaAVD plus quantity-range rows in DetalleFAVD,
 * which are always read and written together. Each public method opens a read or a transaction on
 * the session, sets permission context 0, does its work, then ends the read or commits. Any
 * exception is converted by DbHelper.toAppException. Saving replaces a formula's detail rows
 * wholesale, and deletion is refused while any client still references the formula.
 */
package facturacion.servidor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.FormulaAvd;
import facturacion.ent.FormulaDetalle;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.Util;

public class FormulaAvdDao {
	public FormulaAvdDao() {}

	/**
	 * Binds each param as a string to placeholders 1..n in the given order, so the count and order
	 * must match the '?' marks in sql; the caller must close the returned statement.
	 */
	private static PreparedStatement prepareSql(DbSession session, String sql, String... params) throws java.sql.SQLException {
		PreparedStatement ps = DbHelper.getConnection(session).prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
			ps.setString(i + 1, params[i]);
		return ps;
	}

	/**
	 * Returns true as soon as the query yields one row. The statement is closed in finally, so it
	 * is released even when the query throws.
	 */
	private static boolean existsSql(DbSession session, String sql, String... params) throws java.sql.SQLException {
		PreparedStatement ps = prepareSql(session, sql, params);
		try {
			ResultSet rs = ps.executeQuery();
			return rs.next();
		} finally {
			ps.close();
		}
	}

	private static void executeSql(DbSession session, String sql, String... params) throws java.sql.SQLException {
		PreparedStatement ps = prepareSql(session, sql, params);
		try {
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	public FormulaAvd getFormulaAvd(DbSession session, int idFormula) throws AppException {
		try {
			DbHelper.beginRead(session);
			Permisos.setContext(session, 0);
			FormulaAvd obj = loadFormulaAvd(session,idFormula);
			DbHelper.endRead(session);
			return obj;
		} catch (Exception ex) {
			throw DbHelper.toAppException(session, ex);
		}
	}

	/**
	 * Uses one statement for both queries and returns null when there is no header row, in which
	 * case the detail query never runs. Details come back sorted by cantDesde, so ranges stored as
	 * 10-50 then 0-10 load as 0-10, 10-50.
	 */
	static FormulaAvd loadFormulaAvd(DbSession session, int idFormula) throws java.sql.SQLException 
	{
		Connection dbconn = DbHelper.getConnection(session);
		Statement stmt = dbconn.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
		ResultSet res = stmt.executeQuery("SELECT * FROM FormulaAVD WHERE Id="+idFormula);
		if (!res.next()) {
			stmt.close();
			return null;
		}

		FormulaAvd obj = new FormulaAvd();
		obj.id = res.getInt("Id");
		obj.nombre = res.getString("Nombre");
		obj.inactiva = res.getInt("inactiva");
		// The header result set is closed before stmt is reused for the detail query.
		res.close();

		res = stmt.executeQuery("SELECT * FROM DetalleFAVD WHERE idFormula="+idFormula+" ORDER BY cantDesde");
		while (res.next()) {
			FormulaDetalle det = new FormulaDetalle();
			det.cantDesde = Util.getBigDecimal(res, "cantDesde");
			det.cantHasta = Util.getBigDecimal(res, "cantHasta");
			det.precioNEX = res.getBigDecimal("precioNEX");
			obj.detalles.add(det);
		}
		stmt.close();
		return obj;
	}

	public int insertFormulaAvd(DbSession session, FormulaAvd obj) throws AppException {
		try {
			DbHelper.beginTransaction(session);
			Permisos.setContext(session, 0);
			obj.validate();
			// genera un proximo id disponible
			obj.id = DbHelper.nextId(session, "FormulaAVD");
			// The name must not match any existing formula exactly, inactive ones included.
			if (existsSql(session, "SELECT * FROM FormulaAVD WHERE Nombre=?", obj.nombre))
				throw new AppException("YA EXISTE una f\u00f3rmula con ese NOMBRE. No se puede agregar.");

			String sql = "INSERT INTO FormulaAVD (Id, Nombre, inactiva) VALUES ("+obj.id+",?,"+obj.inactiva+")";
			executeSql(session, sql, obj.nombre);
			// Every detail row gets the newly assigned id. An empty detail list stores a formula
			// with no ranges.
			for (FormulaDetalle det: (Vector<FormulaDetalle>) obj.detalles) {    // los detalles
				sql = "INSERT INTO DetalleFAVD (idFormula, cantDesde, cantHasta, precioNEX) VALUES ";
				sql += "("+obj.id+
					","+det.cantDesde+
					","+det.cantHasta+
					","+det.precioNEX+")";
				DbHelper.execute(session, sql);
			}

			DbHelper.commit(session);
			return obj.id;
		} catch (Exception ex) {
			throw DbHelper.toAppException(session, ex);
		}
	}


	public void updateFormulaAvd(DbSession session, FormulaAvd obj) throws AppException {
		try {
			DbHelper.beginTransaction(session);
			Permisos.setContext(session, 0);
			obj.validate();

			// The formula's own id is excluded, so saving without renaming passes the check.
			if (existsSql(session, "SELECT * FROM FormulaAVD WHERE Nombre=? AND Id<>"+obj.id, obj.nombre))
				throw new AppException("Ya existe otra f\u00f3rmula con ese NOMBRE. No se puede modificar.");

			String sql = "UPDATE FormulaAVD SET nombre=?, inactiva="+obj.inactiva+" WHERE id="+obj.id;
			executeSql(session, sql, obj.nombre);

			// borra todos los detalles e inserta los que le vinieron.
			DbHelper.execute(session, "DELETE FROM DetalleFAVD WHERE idFormula="+obj.id);

			// Rows are inserted in vector order, but loadFormulaAvd sorts them by cantDesde
			// anyway.
			for (FormulaDetalle det: (Vector<FormulaDetalle>) obj.detalles) {   // los detalles
				sql = "INSERT INTO DetalleFAVD (idFormula, cantDesde, cantHasta, precioNEX) VALUES ";
				sql += "("+obj.id+
					","+det.cantDesde+
					","+det.cantHasta+
					","+det.precioNEX+")";
				DbHelper.execute(session, sql);
			}

			DbHelper.commit(session);
		} catch (Exception ex) {
			throw DbHelper.toAppException(session, ex);
		}
	}

	public void deleteFormulaAvd(DbSession session, int idFormula) throws AppException {
		try {
			DbHelper.beginTransaction(session);
			Permisos.setContext(session, 0);

			// The reference check runs first, so nothing is deleted when a client uses the
			// formula.
			if (DbHelper.exists(session, "SELECT id FROM Cliente WHERE idFormulaAVD="+idFormula))
				throw new AppException("Hay clientes que tienen esta f\u00f3rmula asignada. No se puede eliminar.");

			// Detail rows are deleted before the header they belong to.
			DbHelper.execute(session, "DELETE FROM DetalleFAVD WHERE idFormula="+idFormula);
			DbHelper.execute(session, "DELETE FROM FormulaAVD WHERE id="+idFormula);
			DbHelper.commit(session);
		} catch (Exception ex) {
			throw DbHelper.toAppException(session, ex);
		}
	}

}
