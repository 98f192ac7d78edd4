package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import facturacion.ent.TerminoPago;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

/**
 * TerminoPagoDao - DAO (Data Access Object) de TerminoPago.
 * Acceso a datos de la tabla TerminosPago (catalogo).
 */
public class TerminoPagoDao {

	// =================================================================
	// PUBLICAS
	// =================================================================

	/** listAll - Devuelve todos los terminos de pago, ordenados por descripcion. */
	public Vector listAll(DbSession dbSession) throws AppException {
		try {
			DbHelper.openSession(dbSession);
			Permisos.verificar(dbSession, 0);
			Vector v = queryAll(dbSession);
			DbHelper.closeSession(dbSession);
			return v;
		}
		catch (Exception ex) {
			throw DbHelper.wrapException(dbSession, ex);
		}
	}

	/** Devuelve todos los terminos de pago, ordenados por descripcion. */
	static Vector queryAll(DbSession dbSession) throws SQLException {
		// Only Id, Codigo and Descripcion are copied into each entry; PorDefecto is read only by
		// queryById.
		Statement stmt = DbHelper.getConnection(dbSession).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		String s = "SELECT * FROM TerminosPago ORDER BY Descripcion";
		ResultSet rs = stmt.executeQuery(s);
		// An empty table gives an empty Vector, not null.
		Vector v = new Vector();
		while (rs.next()) {
			TerminoPago terminoPago = new TerminoPago();
			terminoPago.id = rs.getInt("Id");
			terminoPago.codigo = rs.getString("Codigo");
			terminoPago.descripcion = rs.getString("Descripcion");
			v.add(terminoPago);
		}
		stmt.close();
		return v;
	}

	/** getById - Obtiene un termino de pago por Id. Devuelve null si no existe. */
	public TerminoPago getById(DbSession dbSession, int idTerminoPago) throws AppException {
		try {
			DbHelper.openSession(dbSession);
			Permisos.verificar(dbSession, 0);
			TerminoPago terminoPago = queryById(dbSession, idTerminoPago);
			DbHelper.closeSession(dbSession);
			return terminoPago;
		}
		catch (Exception ex) {
			throw DbHelper.wrapException(dbSession, ex);
		}
	}

	/** Obtiene un termino de pago por Id. Devuelve null si no existe. */
	static TerminoPago queryById(DbSession dbSession, int idTerminoPago) throws SQLException {
		Statement stmt = DbHelper.createStatement(dbSession);
		String s = "SELECT * FROM TerminosPago WHERE Id=" + idTerminoPago;
		ResultSet rs = stmt.executeQuery(s);
		if (!rs.next()) {
			stmt.close();
			return null;
		}
		TerminoPago terminoPago = new TerminoPago();
		// Id is taken from the argument, which equals the column because the WHERE matched on it.
		terminoPago.id = idTerminoPago;
		terminoPago.codigo = rs.getString("Codigo");
		terminoPago.descripcion = rs.getString("Descripcion");
		terminoPago.porDefecto = rs.getInt("PorDefecto");
		stmt.close();
		return terminoPago;
	}

	/** update - Actualiza un termino de pago. */
	public void update(DbSession dbSession, TerminoPago terminoPago) throws AppException {
		try {
			//  Exige transaccion iniciada
			DbHelper.requireTransaction(dbSession);
			Permisos.verificar(dbSession, 0);
			// Normalizes before the uniqueness checks so they compare the same values that are
			// later written.
			terminoPago.normalize();
			//  Unicidad: descripcion y codigo distintos de otro Id
			String s = "SELECT * FROM TerminosPago WHERE Descripcion='" + sqlString(terminoPago.descripcion) + "' AND Id<>" + terminoPago.id;
			if (DbHelper.exists(dbSession, s))
				throw new AppException("YA EXISTE otro término de pago con esa DESCRIPCIÓN. No se puede modificar.");
			s = "SELECT * FROM TerminosPago WHERE Codigo='" + sqlString(terminoPago.codigo) + "' AND Id<>" + terminoPago.id;
			if (DbHelper.exists(dbSession, s))
				throw new AppException("YA EXISTE otro término de pago con ese CÓDIGO. No se puede modificar.");
			//  Si este sera el por defecto, quitar el marcado a los demas
			if (terminoPago.porDefecto == 1) {
				// Clears every row, this one included, and the UPDATE below then sets this row's
				// flag, so at most one row ends with PorDefecto=1. Running the two statements in
				// the other order would clear the new default as well.
				s = "UPDATE TerminosPago SET PorDefecto=0";
				DbHelper.executeUpdate(dbSession, s);
			}
			s = "UPDATE TerminosPago SET Codigo='" + sqlString(terminoPago.codigo) + "', Descripcion='" +
					sqlString(terminoPago.descripcion) + "', PorDefecto=" + terminoPago.porDefecto + " WHERE Id=" + terminoPago.id;
			DbHelper.executeUpdate(dbSession, s);
			// Ends with releaseSession rather than closeSession, pairing with requireTransaction
			// above: the transaction was begun by the caller.
			DbHelper.releaseSession(dbSession);
		}
		catch (Exception ex) {
			throw DbHelper.wrapException(dbSession, ex);
		}
	}

	/** insert - Agrega un termino de pago. La descripcion y el codigo deben ser unicos. */
	public int insert(DbSession dbSession, TerminoPago terminoPago) throws AppException {
		try {
			//  Exige transaccion iniciada
			DbHelper.requireTransaction(dbSession);
			Permisos.verificar(dbSession, 0);
			terminoPago.normalize();
			//  Unicidad de descripcion y codigo
			String s = "SELECT * FROM TerminosPago WHERE Descripcion='" + sqlString(terminoPago.descripcion) + "'";
			if (DbHelper.exists(dbSession, s))
				throw new AppException("YA EXISTE un término de pago con esa DESCRIPCIÓN. No se puede agregar.");
			s = "SELECT * FROM TerminosPago WHERE Codigo='" + sqlString(terminoPago.codigo) + "'";
			if (DbHelper.exists(dbSession, s))
				throw new AppException("YA EXISTE otro término de pago con ese CÓDIGO. No se puede agregar.");
			// The Id is taken only after both checks pass; it is stored back into terminoPago and
			// also returned.
			terminoPago.id = DbHelper.nextId(dbSession, "TerminosPago");
			//  Si se insertara como por-defecto, primero quitarles ese status a los demas
			if (terminoPago.porDefecto == 1) {
				// Same order as in update: all flags are cleared before the INSERT so the new row
				// is the only default.
				s = "UPDATE TerminosPago SET PorDefecto=0";
				DbHelper.executeUpdate(dbSession, s);
			}
			s = "INSERT INTO TerminosPago (Id, Descripcion, Codigo, PorDefecto) VALUES (" + terminoPago.id + 
					", '" + sqlString(terminoPago.descripcion) + "', '" + sqlString(terminoPago.codigo) + "', " + terminoPago.porDefecto + ")";
			DbHelper.executeUpdate(dbSession, s);
			DbHelper.releaseSession(dbSession);
			return terminoPago.id;
		}
		catch (Exception ex) {
			throw DbHelper.wrapException(dbSession, ex);
		}
	}

	/** delete - Elimina un termino de pago. No se puede eliminar el "por defecto"
	 * ni uno en uso por condiciones de pago. */
	public void delete(DbSession dbSession, int idTerminoPago) throws AppException {
		try {
			//  delete abre su propia transaccion
			DbHelper.beginTransaction(dbSession);
			Permisos.verificar(dbSession, 0);
			//  El "por defecto" no se elimina
			String s = "SELECT * FROM TerminosPago WHERE Id=" + idTerminoPago + " AND PorDefecto=1";
			Vector v = DbHelper.queryRows(dbSession, s);
			if (v.size() != 0)
				throw new AppException("No se puede eliminar el término de pago por defecto.");
			//  No se elimina si esta en uso por condiciones de pago
			s = "SELECT * FROM CondicionPago WHERE IdTerminosPago=" + idTerminoPago;
			v = DbHelper.queryRows(dbSession, s);
			if (v.size() != 0)
				throw new AppException("El término de pago se usa en condicion(es) de pago. No se puede eliminar.");
			// A nonexistent Id passes both checks and the DELETE removes nothing.
			s = "DELETE FROM TerminosPago WHERE Id=" + idTerminoPago;
			DbHelper.executeUpdate(dbSession, s);
			DbHelper.closeSession(dbSession);
		}
		catch (Exception ex) {
			throw DbHelper.wrapException(dbSession, ex);
		}
	}

	/** Escapa las comillas simples de un valor para usarlo dentro de un literal SQL. */
	private static String sqlString(String value) {
		// Doubles each quote so the value stays inside one literal, e.g. a'b becomes a''b. Null
		// comes back null and concatenates as the text null between the quotes.
		return value == null ? null : value.replace("'", "''");
	}
}
