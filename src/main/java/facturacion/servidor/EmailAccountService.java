/*
 * Reads, maintains and diagnoses the e-mail accounts stored in the CuentaEmail table. Every public
 * method follows one pattern. It opens the session read-only, for update or as a transaction. It
 * runs Permisos.check, does its work through the static helpers, and then releases or commits. Any
 * exception is passed to DbHelper.handleError, and whatever that returns is thrown. The static
 * helpers do not open the session or check permissions, so they expect a caller that has already
 * done both. Text values reach SQL as bound parameters of prepare, while numeric ids, ports and
 * flags are written into the statement text.
 */
package facturacion.servidor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import facturacion.ent.DocumentType;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.EmailAccount;
import reutil.Mail;
import reutil.Permisos;
import reutil.Util;

public class EmailAccountService {

	/**
	 * EnviarMailDePrueba desde la cuenta de e-mail indicada.
	 * @param db
	 * @param idCtaEmail Id de una cuenta de e-mail.
	 * @param emailAddrA Direccion de correo electrónico a la cual se enviará
	 * @param password Password del dueño de la cta. de email.
	 * 		Requerida solo para estas pruebas, relacionadas a correo.
	 * @throws AppException si no se puede enviar el email, o si el usuario
	 * 		no tiene permiso, o si el Id de la cta. de email ya no existe.
	 */
	public void sendTestMail(DbSession db, int idCtaEmail, String emailAddrA,
							String password)
			throws AppException {
		try {
			DbHelper.openReadOnly(db);
			Permisos.check(db, 0);
			// The address is normalized before it is handed to Mail.sendMail, so the send uses the
			// normalized form.
			emailAddrA = Util.normalize(emailAddrA);
			EmailAccount ctaEmail = queryEmailAccount(db,idCtaEmail);
			// A missing id becomes a readable AppException instead of a null account reaching
			// Mail.sendMail. Like any other failure, it goes through handleError.
			if (ctaEmail==null)
				throw new AppException("La cuenta de e-mail indicada YA NO EXISTE");
			
			// The password comes from the caller, not from the stored account, and is passed along
			// with the fixed text "prueba".
			Mail.sendMail(ctaEmail, emailAddrA, password, "prueba");
			// The session is released only after a successful send. On any failure this line is
			// skipped and control goes to handleError.
			DbHelper.release(db);
		} catch (Exception e) {
			throw DbHelper.handleError(db, e);
		}
	}

	/**
	 * Prueba la conexión de la cuenta de e-mail indicada.
	 * @param db
	 * @param idCtaEmail Id de una cuenta de e-mail.
	 * @throws AppException si no se puede conectar.
	 */
	public void testConnection(DbSession db, int idCtaEmail)
			throws AppException {
		try {
			DbHelper.openForUpdate(db);
			Permisos.check(db, 0);
			EmailAccount cta = queryEmailAccount(db,idCtaEmail);
			// A normal return means the check passed, and any failure surfaces as an exception
			// through handleError. The literal arguments are passed as they stand, with null where
			// a value could be given.
			Mail.testConnection(cta, 2, null, true);
			
			// Retorna
			DbHelper.release(db);
		} catch (Exception e) {
			throw DbHelper.handleError(db, e);
		}
	}

	/**
	 * Testea la recepción de correos, leyendo mails recibidos en una
	 * cuenta de e-mail (con un filtro de fecha)
	 * @param db
	 * @param idCtaEMail Id de una cuenta de e-mail.
	 * @throws AppException si no se puede conectar.
	 */
	public void testReceive(DbSession db, int idCtaEMail)
			throws AppException {
		try {
			DbHelper.openForUpdate(db);
			Permisos.check(db, 0);
			EmailAccount cta = queryEmailAccount(db,idCtaEMail);
			//La conexión se verificará leyendo los mails recibidos
			//en el rango de fechas indicado
			DateRange rango = new DateRange(new DateValue(),new DateValue());
			Mail.readMessages(cta, 2, rango, true);
			
			// Retorna
			DbHelper.release(db);
		} catch (Exception e) {
			throw DbHelper.handleError(db, e);
		}
	}

	/**
	 * listarCuentasEmail, filtradas por e-mail y por estado.
	 * @return tabla con el id y el e-mail de las cuentas de e-mail registradas.
	 */
	public DataTable searchAccounts(DbSession db, String palabras, int estado)
			throws AppException {
		try {
			DbHelper.openReadOnly(db);
			Permisos.check(db, 0);
			palabras = Util.normalize(palabras);
			// The id>0 base lets every filter be appended with AND, and it excludes rows whose id
			// is 0 or lower. For example, if "ventas" matches ids 3 and 7, the text gains "AND id
			// IN (0,3,7)". With no match it gains "IN (0)", which returns an empty table. An
			// estado other than DocumentType.v or DocumentType.w adds no inactiva filter, so both
			// kinds of account are listed.
			String sqlQuery = "SELECT id, email FROM CuentaEmail WHERE id>0 ";
			//Si se especifico el  Nombre para filtrar las busqueda
			if(palabras!=null && palabras.length() > 0)
				sqlQuery += "AND id IN (" + idsWithEmailLike(db, palabras) + ") ";
			//Filtrar segun estado solicitado
			if (estado == DocumentType.v)
				sqlQuery += "AND inactiva=0 ";
			else if (estado == DocumentType.w)
				sqlQuery += "AND inactiva=1 ";

			DataTable dt = new DataTable();
			dt.load(db,sqlQuery);
			// Column 0, id, is set as the key, and the one header given names the other selected
			// column.
			dt.setKeyColumn(0,"id");
			dt.setHeaders(new String[] {"e-mail"});
			
			DbHelper.release(db);
			return dt;
		} catch (Exception e) {
			throw DbHelper.handleError(db, e);
		}
	}

	/**
	 * obtenerCuentaEmail con el Id indicado
	 * @param idCtaEmail Id de una cuenta de e-mail.
	 * @return Datos de la cuenta de e-mail encontrada.
	 * 		null si no se encontró el Id indicado.
	 */
	public EmailAccount getEmailAccount(DbSession db, int idCtaEmail) throws AppException {
		try {
			DbHelper.openReadOnly(db);
			Permisos.check(db, 0);
			EmailAccount cta = queryEmailAccount(db,idCtaEmail);
			
			DbHelper.release(db);
			return cta;
		} catch (Exception e) {
			throw DbHelper.handleError(db, e);
		}
	}

	/**
	 * obtenerCuentaEmailMasked con el Id indicado
	 * @param idCtaEmail Id de una cuenta de e-mail.
	 * @return Datos de la cuenta de e-mail encontrada, excepto la password
	 * 		del e-mail, que es omitida.
	 * 		null si no se encontró el Id indicado.
	 */
	public EmailAccount getEmailAccountMasked(DbSession db, int idCtaEmail) throws AppException {
		try {
			DbHelper.openReadOnly(db);
			Permisos.check(db, 0);
			// Goes through queryEmailAccountMasked, so the result matches getEmailAccount except
			// that its password is an empty string.
			EmailAccount cta = queryEmailAccountMasked(db,idCtaEmail);
			DbHelper.release(db);
			return cta;
		} catch (Exception e) {
			throw DbHelper.handleError(db, e);
		}
	}

	/**
	 * Obtiene la cuenta de mail con el id indicado;
	 * método a uso de servidores, no debe ser expuesto.
	 */
	static EmailAccount loadEmailAccount(DbSession db, int idCtaEmail) throws AppException {
		// Unlike the public getters, this skips Permisos.check, so only callers that have already
		// authorized the request should use it. It still opens and releases the session itself.
		try {
			DbHelper.openReadOnly(db);
			EmailAccount cta = queryEmailAccount(db,idCtaEmail);
			DbHelper.release(db);
			return cta;
		} catch (Exception e) {
			throw DbHelper.handleError(db, e);
		}
	}

	/**
	 * queryEmailAccount - Lee una cuenta de e-mail específica; metodo a uso local.
	 * @param idCtaEmail Id de una cuenta de e-mail.
	 * @return datos de la cuenta de e-mail encontrada.
	 * 		null si no se encontró el Id indicado.
	 */
	static EmailAccount queryEmailAccount(DbSession db, int idCtaEmail) throws SQLException {
		// Only the first row is read, and the id is taken as identifying at most one account.
		String sql = "SELECT * FROM CuentaEmail WHERE id=" + idCtaEmail;
		Statement cmd = DbHelper.createStatement(db);
		ResultSet dr = cmd.executeQuery(sql);
		// When no row matches, the statement is closed before null is returned, so callers can
		// tell that the account is missing.
		if (!dr.next()) {
			cmd.close();
			return null;
		}
		//Carga los datos del registro
		EmailAccount cta = new EmailAccount();
		// The id is copied from the argument rather than from the row, since the WHERE clause
		// makes them equal.
		cta.id = idCtaEmail;
		cta.email = dr.getString("email");
		cta.password = dr.getString("password");
		cta.host = dr.getString("host");
		cta.protTransporte = dr.getString("protTransporte");
		// JDBC getInt returns 0 for SQL NULL, so empty numeric columns such as ports and flags
		// load as 0.
		cta.smtps = dr.getInt("smtps");
		cta.puerto = dr.getInt("puerto");
		cta.confiarSSL = dr.getInt("confiarSSL");
		cta.startTLS = dr.getInt("startTLS");

		cta.hostPop3 = dr.getString("hostPop3");
		cta.puertoPop3 = dr.getInt("puertoPop3");
		cta.pop3s = dr.getInt("pop3s");

		cta.hostIMAP = dr.getString("hostIMAP");
		cta.puertoIMAP = dr.getInt("puertoIMAP");
		
		cta.inactiva = dr.getInt("inactiva");
		// Closing the Statement also closes its ResultSet, so every value must be copied before
		// this point.
		cmd.close();
		
		return cta;
	}

	/**
	 * @param idCtaEmail Id de una cuenta de e-mail.
	 * @return datos de la cuenta de e-mail encontrada.
	 * 		null si no se encontró el Id indicado.
	 * 		Los datos se obtienen sin la clave de la cuenta de email.
	 */
	static EmailAccount queryEmailAccountMasked(DbSession db, int idCtaEmail)
			throws SQLException {
		EmailAccount cta = queryEmailAccount(db,idCtaEmail);
		if(cta==null)
			return null;
		// An empty string is used rather than null. updateEmailAccount treats an empty password as
		// "keep the stored one", so a masked account sent back unchanged does not overwrite the
		// password.
		cta.password = ""; //Sin password del e-mail, por seguridad
		return cta;
	}

	/**
	 * @param idCtaEmail Id de una cuenta de e-mail.
	 * @param db
	 * @return dirección de e-mail de la cuenta encontrada.
	 * 		null si no se encontró el Id indicado.
	 */
	static String queryEmailAddress(DbSession db, int idCtaEmail)
			throws SQLException {
		// Reads only the email column. The statement is closed on both paths, and null is returned
		// when the id is absent.
		String sql = "SELECT email FROM CuentaEmail WHERE id=" + idCtaEmail;
		Statement cmd = DbHelper.createStatement(db);
		ResultSet dr = cmd.executeQuery(sql);
		if (!dr.next()) {
			cmd.close();
			return null;
		}
		//Carga los datos del registro
		String eMail = dr.getString("email");
		cmd.close();
		
		return eMail;
	}

	/**
	 * Agrega la cuenta de e-mail indicada.
	 * @param cta Datos de la cuenta a agregar.
	 * @return Id de la nueva cuenta de e-mail agregada.
	 * @throws AppException si el usuario no tiene permiso, o si ya existe
	 * 		un registro con la misma dirección de e-mail, o si ocurrió un error
	 * 		al agregar a la BD.
	 */
	public int addEmailAccount(DbSession db, EmailAccount cta) throws AppException {
		try {
			// The duplicate check, the id allocation and the insert share one transaction and are
			// committed together.
			DbHelper.beginTransaction(db);
			Permisos.check(db, 0);
			// validate runs before any SQL, so invalid data never reaches the duplicate check or
			// the insert.
			cta.validate();
			//Verifica que no haya otro registro con mismo e-mail.
			if(existsRow(db,"SELECT id FROM CuentaEmail WHERE email=?",
								new String[] {cta.email}))
				throw new AppException("YA EXISTE una cuenta registrada con ese e-mail. No se puede agregar.");
			// Reached only when no row has the same email; otherwise the AppException above ends
			// the method before insertion.
			int id = insertEmailAccount(db, cta);
			
			// Retorna
			DbHelper.commit(db);
			return id;
		} catch (Exception e) {
			throw DbHelper.handleError(db, e);
		}
	}

	/**
	 * Agrega el registro de la cta. de e-mail indicada, método a uso local.
	 */
	static int insertEmailAccount(DbSession db,EmailAccount cta) throws SQLException {
		// Establecer el Id
		cta.id = DbHelper.nextId(db, "CuentaEmail");

		// The six markers bind, in order, email, password, host, protTransporte, hostPop3 and
		// hostIMAP. The array passed below must follow that order, while the numeric fields are
		// written inline.
		String sql = "INSERT INTO CuentaEmail (id, email, password, host, protTransporte, smtps, puerto, confiarSSL, startTLS, hostPop3, puertoPop3, "
		+ "pop3s, hostIMAP, puertoIMAP, inactiva) "
		+ "VALUES ("+cta.id+", ?, ?, ?"
		+ ", ?, "+cta.smtps
		+ ", "+cta.puerto+", "+cta.confiarSSL+", "+cta.startTLS //puerto SMTP, confiarSSL y startTLS
		+", ?,"+cta.puertoPop3+"," //host de recepcion de mails
		+cta.pop3s+",?,"+cta.puertoIMAP+","//pop3s, servidor IMAP y puerto
		+cta.inactiva+")";
		
		//Ejecuta el Insert
		executeUpdate(db,sql,new String[] {cta.email, cta.password, cta.host,
				cta.protTransporte, cta.hostPop3, cta.hostIMAP});
		
		// cta.id was overwritten by nextId, so the caller's object also ends up holding the new
		// id.
		return cta.id;
	}

	/**
	 * Actualiza la cuenta de e-mail indicada.
	 * @param cta Datos de la cuenta a actualizar (el Id debe ser correcto).
	 * @throws AppException si el usuario no tiene permiso, o si ya existe
	 * 		un registro con la misma dirección de e-mail, o si ocurrió un error
	 * 		al modificar con la BD.
	 */
	public void updateEmailAccount(DbSession db, EmailAccount cta) throws AppException {
		try {
			DbHelper.beginTransaction(db);
			Permisos.check(db, 0);
			// After validation, the duplicate check excludes this account's own id. The DTE check
			// then treats a hostPop3 or hostIMAP shorter than 3 characters as missing, but only
			// when some Empresa row refers to this account through idEmailFE.
			cta.validate();
			//Verifica que no haya otro registro con mismo e-mail.
			if(existsRow(db,"SELECT id FROM CuentaEmail WHERE email=? AND Id<>"+cta.id,
								new String[] {cta.email}))
				throw new AppException("YA EXISTE otra cuenta registrada con ese e-mail. No se puede modificar.");
			//Asegura que una cta. de email usada para intercambio de DTEs tenga hosts POP3 e IMAP.
			if(DbHelper.exists(db,"SELECT idEmailFE FROM Empresa WHERE idEmailFE="+cta.id)
						&& (cta.hostPop3.length()<3 || cta.hostIMAP.length()<3))
				throw new AppException("Esta es la cuenta que se está usando para el intercambio de DTEs entre contribuyentes"
						+"\n\nDebe indicar host POP3 e IMAP."
						+"\n\nMejor contacte soporte.");

			// The password is left out of this statement. The five bound values are email, host,
			// protTransporte, hostPop3 and hostIMAP, in that order.
			String sqlUpdate = "UPDATE CuentaEmail SET email=?, "
			+ "host=?, protTransporte=?, smtps="+cta.smtps
			+", puerto="+cta.puerto+", confiarSSL="+cta.confiarSSL+", startTLS="+cta.startTLS +", "
			+"hostPop3=?, puertoPop3="+cta.puertoPop3+", pop3s="+cta.pop3s
			+", hostIMAP=?, puertoIMAP="+cta.puertoIMAP
			+", inactiva="+cta.inactiva+" "
			+"WHERE id=" + cta.id;
			//Ejecuta la actualizacion
			executeUpdate(db, sqlUpdate, new String[] {cta.email, cta.host,
					cta.protTransporte, cta.hostPop3, cta.hostIMAP});
			//Si la contraseña del e-mail no se pasó dejarla igual, cuando nula se pasa como ""
			if(cta.password.length()>0) {
				// For example, an account loaded masked, whose password is "", skips this branch
				// and keeps its stored password. Any non-empty text replaces the stored password
				// within the same transaction.
				sqlUpdate = "UPDATE CuentaEmail SET password=? WHERE id=" + cta.id;
				executeUpdate(db,sqlUpdate,new String[] {cta.password});
			}
			// Retorna
			DbHelper.commit(db);
		} catch (Exception e) {
			throw DbHelper.handleError(db, e);
		}
	}

	/**eliminarCuentaEmail.
	 * La cuenta no se elimina si está siendo referenciada para intercambio de DTEs,
	 * notificaciones de stock diario o solicitudes de venta.
	 */
	public void deleteEmailAccount(DbSession db, int idCtaEmail) throws AppException {
		try {
			// All four reference checks and the delete run in one transaction. The first reference
			// found aborts with its own message, before anything is deleted.
			DbHelper.beginTransaction(db);
			Permisos.check(db, 0);
			//Verificar que no esté siendo referenciada
			//Si es la cuenta de intercambio de DTEs
			if (DbHelper.exists(db,"SELECT idEmailFE FROM Empresa WHERE idEmailFE="+idCtaEmail))
				throw new AppException("No puede borrar la cuenta porque es la designada para intercambio " +
						"de documentos tributarios electrónicos.");
			//Para enviar notificación de stock diario
			if (DbHelper.exists(db,"SELECT idRemitenteNotifEmailSD FROM Valores WHERE idRemitenteNotifEmailSD="+idCtaEmail))
				throw new AppException("No puede borrar la cuenta porque se está usando en notificaciones de stock diario.");
			//Para enviar solicitudes de SVPB
			if (DbHelper.exists(db,"SELECT id FROM Sucursal WHERE idRemitenteSolicVPB="+idCtaEmail))
				throw new AppException("No puede borrar la cuenta porque se está usando como remitente" +
						" de solicitud de venta a precios bajos.");
			//Para enviar solicitudes de SVSC
			if (DbHelper.exists(db,"SELECT id FROM Sucursal WHERE idRemitenteSolicVSC="+idCtaEmail))
				throw new AppException("No puede borrar la cuenta porque se está usando como remitente" +
						" de solicitud de venta sin crédito.");
			// An id that does not exist passes every check. The DELETE then affects no rows, and
			// the method returns normally.
			DbHelper.execute(db, "DELETE FROM CuentaEmail WHERE id="+idCtaEmail);

			// Retorna
			DbHelper.commit(db);
		} catch (Exception e) {
			throw DbHelper.handleError(db, e);
		}
	}

	/**
	 * Borrows the session's JDBC Connection through a throwaway Statement; closing that Statement
	 * does not close the Connection. Element i of params is bound as a String to marker i+1, since
	 * JDBC parameters start at 1, so the array length must match the number of markers. The caller
	 * must close the returned statement.
	 */
	private static PreparedStatement prepare(DbSession db, String sql, String[] params)
			throws SQLException {
		Statement cmd = DbHelper.createStatement(db);
		Connection con = cmd.getConnection();
		cmd.close();
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
			ps.setString(i + 1, params[i]);
		return ps;
	}

	/**
	 * Returns true when the query yields at least one row. Only the first row is fetched, and the
	 * statement is closed even if the query throws.
	 */
	private static boolean existsRow(DbSession db, String sql, String[] params)
			throws SQLException {
		PreparedStatement ps = prepare(db, sql, params);
		try {
			return ps.executeQuery().next();
		} finally {
			ps.close();
		}
	}

	/**
	 * The affected-row count is discarded, so an UPDATE that matches no row goes unreported.
	 */
	private static void executeUpdate(DbSession db, String sql, String[] params)
			throws SQLException {
		PreparedStatement ps = prepare(db, sql, params);
		try {
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/** Lista de ids (separados por coma) de las cuentas cuyo e-mail contiene el texto indicado. */
	private static String idsWithEmailLike(DbSession db, String palabras) throws SQLException {
		// The search text is wrapped in % on both sides for a substring match and is bound as a
		// parameter.
		PreparedStatement ps = prepare(db, "SELECT id FROM CuentaEmail WHERE email LIKE ?",
				new String[] {"%" + palabras + "%"});
		// Starting the list with "0" keeps it non-empty, so "IN (...)" is always valid SQL. The 0
		// matches nothing because searchAccounts also requires id>0. For example, matches 4 and 9
		// give "0,4,9".
		StringBuilder ids = new StringBuilder("0");
		try {
			ResultSet dr = ps.executeQuery();
			while (dr.next())
				ids.append(',').append(dr.getInt("id"));
		} finally {
			ps.close();
		}
		return ids.toString();
	}
	
}
