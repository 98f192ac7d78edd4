package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import facturacion.ent.DocumentType;
import facturacion.ent.TipoAbonoCuenta;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

/**
 * TipoAbonoCuentaDao - DAO (Data Access Object) de TipoAbonoCuenta.
 * Acceso a datos de la tabla TipoAbonoCuenta (catalogo).
 */
public class TipoAbonoCuentaDao {

	// =================================================================
	// PUBLICAS
	// =================================================================

	/** listByStatus -
	 * Devuelve una lista de tipos de abono de cuentas, valida para el Status indicado.
	 * Donde el Status puede ser:<br>
	 * <li> DocumentType.ACTIVO
	 * <li> DocumentType.INACTIVO
	 * Con cualquier otro Status NO se hace filtrado por Status. */
	public Vector listByStatus(DbSession dbSession, int status) throws AppException {
		try {
			DbHelper.openSession(dbSession);
			Permisos.verificar(dbSession, 0);
			//  Componer el SQL, segun el status
			Statement stmt = DbHelper.createStatement(dbSession);
			// Each fragment ends in a space so the next one does not run into it: for ACTIVO the
			// text is SELECT * FROM TipoAbonoCuenta WHERE Inactivo=0 ORDER BY Nombre.
			String s = "SELECT * FROM TipoAbonoCuenta ";
			// Inactivo is stored as 0 or 1; any status other than ACTIVO or INACTIVO adds no WHERE
			// and lists every row.
			if (status == DocumentType.ACTIVO)
				s += "WHERE Inactivo=0 ";
			else
				if (status == DocumentType.INACTIVO)
					s += "WHERE Inactivo=1 ";
			s += "ORDER BY Nombre";
			ResultSet rs = stmt.executeQuery(s);
			// No matching rows gives an empty Vector, not null.
			Vector v = new Vector();
			while (rs.next()) {
				TipoAbonoCuenta tipoAbonoCuenta = new TipoAbonoCuenta();
				tipoAbonoCuenta.id = rs.getInt("Id");
				tipoAbonoCuenta.nombre = rs.getString("Nombre");
				tipoAbonoCuenta.inactivo = rs.getInt("Inactivo");
				v.add(tipoAbonoCuenta);
			}
			stmt.close();
			DbHelper.closeSession(dbSession);
			return v;
		}
		catch (Exception ex) {
			throw DbHelper.wrapException(dbSession, ex);
		}
	}

	/** getById - Obtiene el tipo de abono indicado por el Id. Devuelve null si no existe. */
	public TipoAbonoCuenta getById(DbSession dbSession, int idTipoAbonoCuenta) throws AppException {
		try {
			DbHelper.openSession(dbSession);
			Permisos.verificar(dbSession, 0);
			TipoAbonoCuenta tipoAbonoCuenta = queryById(dbSession, idTipoAbonoCuenta);
			DbHelper.closeSession(dbSession);
			return tipoAbonoCuenta;
		}
		catch (Exception ex) {
			throw DbHelper.wrapException(dbSession, ex);
		}
	}

	/** Obtiene el tipo de abono indicado por el Id. Devuelve null si no existe. */
	static TipoAbonoCuenta queryById(DbSession dbSession, int idTipoAbonoCuenta) throws SQLException {
		Statement stmt = DbHelper.getConnection(dbSession).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		String s;
		s = "SELECT * FROM TipoAbonoCuenta WHERE Id="+idTipoAbonoCuenta;
		ResultSet rs = stmt.executeQuery(s);
		if (!rs.next()) {
			stmt.close();
			return null;
		}
		TipoAbonoCuenta tipoAbonoCuenta = new TipoAbonoCuenta();
		// Id is taken from the argument, which matched the column in the WHERE.
		tipoAbonoCuenta.id = idTipoAbonoCuenta;
		tipoAbonoCuenta.nombre = rs.getString("Nombre");
		tipoAbonoCuenta.inactivo = rs.getInt("Inactivo");
		stmt.close();
		return tipoAbonoCuenta;
	}

	/** getNombre - Devuelve el nombre del tipo de Abono indicado por el Id. Devuelve null si no existe. */
	public String getNombre(DbSession dbSession, int idTipoAbonoCuenta) throws AppException {
		try {
			DbHelper.openSession(dbSession);
			Permisos.verificar(dbSession, 0);
			String nombre = queryNombre(dbSession, idTipoAbonoCuenta);
			DbHelper.closeSession(dbSession);
			return nombre;
		}
		catch (Exception ex) {
			throw DbHelper.wrapException(dbSession, ex);
		}
	}

	/** Devuelve el nombre del tipo de Abono indicado por el Id. Devuelve null si no existe. */
	static String queryNombre(DbSession dbSession, int idTipoAbonoCuenta) throws SQLException {
		Statement stmt = DbHelper.createStatement(dbSession);
		ResultSet rs;
		// Only Nombre is selected. A missing Id returns null, and so does a row whose Nombre is
		// SQL NULL, so callers cannot tell the two cases apart.
		String s = "SELECT Nombre FROM TipoAbonoCuenta WHERE id="+idTipoAbonoCuenta;
		rs = stmt.executeQuery(s);
		if (!rs.next()) {
			stmt.close();
			return null;
		}
		String vString = rs.getString("Nombre");
		stmt.close();
		return vString;
	}

	/** insert -
	 * Guarda el tipo de abono indicado. El Nombre debe ser unico. */
	public int insert(DbSession dbSession, TipoAbonoCuenta tipoAbonoCuenta) throws AppException {
		try {
			// Unlike the TerminoPagoDao insert and update, insert, update and delete here begin
			// their own transaction and end with closeSession instead of requiring one from the
			// caller.
			DbHelper.beginTransaction(dbSession);
			Permisos.verificar(dbSession, 0);
			// Normalizes before the duplicate check so the check sees the same Nombre that is
			// stored.
			tipoAbonoCuenta.normalize();
			//  Validar, NO permitir registros duplicados
			String s = "SELECT * FROM TipoAbonoCuenta WHERE Nombre='"+sqlString(tipoAbonoCuenta.nombre)+"'";
			if (DbHelper.exists(dbSession, s))
				throw new AppException("YA EXISTE un Tipo de Abono con ese NOMBRE. No se puede agregar.");
			// The Id is assigned only after the name check passes; it is written back into
			// tipoAbonoCuenta as well as returned.
			tipoAbonoCuenta.id = DbHelper.nextId(dbSession, "TipoAbonoCuenta");
			//  Guardar
			s = "INSERT INTO TipoAbonoCuenta (Id, Nombre, Inactivo) VALUES ("+tipoAbonoCuenta.id+",'" +
                sqlString(tipoAbonoCuenta.nombre) + "',"+tipoAbonoCuenta.inactivo+")";
			DbHelper.executeUpdate(dbSession, s);
			DbHelper.closeSession(dbSession);
			return tipoAbonoCuenta.id;
		}
		catch (Exception ex) {
			throw DbHelper.wrapException(dbSession, ex);
		}
	}

	/** update -
	 * Actualiza el tipo de abono indicado. No se pueden actualizar tipos de abono predefinidos. */
	public void update(DbSession dbSession, TipoAbonoCuenta tipoAbonoCuenta) throws AppException {
		try {
			DbHelper.beginTransaction(dbSession);
			Permisos.verificar(dbSession, 0);
			tipoAbonoCuenta.normalize();
			//  No se pueden actualizar los predefinidos
			if (tipoAbonoCuenta.id == 1)
				throw new AppException("El tipo de abono indicado es uno predefinido que no se puede modificar.");
			//  Validar, NO permitir registros duplicados
			String s = "SELECT * FROM TipoAbonoCuenta WHERE Nombre='"+sqlString(tipoAbonoCuenta.nombre)+"' AND Id<>"+tipoAbonoCuenta.id;
			if (DbHelper.exists(dbSession, s))
				throw new AppException("YA EXISTE otro Tipo de Abono con ese NOMBRE. No se puede modificar.");
			// Inactivo is written as given, which moves the row between the ACTIVO and INACTIVO
			// lists of listByStatus.
			s =  "UPDATE TipoAbonoCuenta SET Nombre='"+sqlString(tipoAbonoCuenta.nombre)+"', Inactivo="+tipoAbonoCuenta.inactivo+" WHERE Id="+tipoAbonoCuenta.id;
			DbHelper.executeUpdate(dbSession, s);
			DbHelper.closeSession(dbSession);
		}
		catch (Exception ex) {
			throw DbHelper.wrapException(dbSession, ex);
		}
	}

	/** delete -
	 * Elimina el tipo de abono indicado.
	 * Solo se pueden eliminar tipos de abono sin movimientos. NO se pueden eliminar tipos de abono predefinidos. */
	public void delete(DbSession dbSession, int idTipoAbonoCuenta) throws AppException {
		try {
			DbHelper.beginTransaction(dbSession);
			Permisos.verificar(dbSession, 0);
			//  Validar
			//  No se pueden eliminar los predefinidos
			if (idTipoAbonoCuenta == 1)
				throw new AppException("El tipo de abono indicado es uno predefinido que no se puede eliminar.");
			//  Tipo de abono ya usado en abono de cuenta?
			String s = "SELECT * FROM AbonoCuenta WHERE IdTipo="+idTipoAbonoCuenta;
			Vector v = DbHelper.queryRows(dbSession, s);
			if (v.size() > 0)
				throw new AppException("Hay abonos de este tipo registrados. No se puede eliminar.");
			//  Eliminar el tipo de abono
			s = "DELETE FROM TipoAbonoCuenta WHERE Id=" + idTipoAbonoCuenta;
			DbHelper.executeUpdate(dbSession, s);
			DbHelper.closeSession(dbSession);
		}
		catch (Exception ex) {
			throw DbHelper.wrapException(dbSession, ex);
		}
	}

	/** Escapa las comillas simples de un valor para usarlo dentro de un literal SQL. */
	private static String sqlString(String value) {
		// Doubles each quote, e.g. a'b becomes a''b. Null comes back null and concatenates as the
		// text null between the quotes.
		return value == null ? null : value.replace("'", "''");
	}
}
