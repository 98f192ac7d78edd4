/*
 * Lists, reads and maintains ledger accounts in the CuentaContable table, and refuses to delete an
 * account that is still in use. Public methods open the session, run Permisos.check, call the
 * static helpers, and then release or commit, sending any exception through DbHelper.handleError.
 * loadAccount and queryAccountName do not check permissions. getAccountByNumber finds the id first
 * and then reuses loadAccount. Names are bound through the private prepare helper, while numbers
 * are written into the SQL text.
 */
package facturacion.servidor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.DocumentType;
import facturacion.ent.LedgerAccount;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;

public class LedgerAccountService {

	/**
	 * Busca los datos de las Cuentas Contables registradas.
	 * El operador indica el estado de las cuentas que se desea.
	 * Las cuentas cargadas son las principales; las cuentas de categoria(esCategoria=1) se omiten.
	 * @return Vector con los datos de las Cuentas Contables registradas (omitiendo las
	 * 		de categoria), ordenadas por nombre, o por numero y nombre segun configuracion.
	 */
	public Vector listAccounts(DbSession db, int estado) throws AppException {
		try {
			DbHelper.openReadOnly(db);
			Permisos.check(db, 0);
			//Verifica si se deben ordenar por Numero y Nombre, o solo por Nombre.
			int ordenarPorNumero = CodigoSecuencia.readValorEntero(db,"ordenarCtaCblePorCod");
			String ordenarPor = ordenarPorNumero==1 ? "Numero,"+"Nombre" : "Nombre";
			Statement sql = DbHelper.createStatement(db);
			// esCategoria=0 keeps only non-category accounts. The estado filter then adds
			// Inactiva=0 for DocumentType.v and Inactiva=1 for DocumentType.w, and adds nothing
			// for any other value.
			String sqlSelect = "SELECT * FROM CuentaContable WHERE esCategoria=0 ";
			//Filtrar segun estado solicitado
			if (estado == DocumentType.v)
				sqlSelect += "AND Inactiva=0 ";
			else if (estado == DocumentType.w)
				sqlSelect += "AND Inactiva=1 ";
			//ORDEN: opción típica: solo por Nombre.
			ResultSet dr = sql.executeQuery(sqlSelect + "ORDER BY " + ordenarPor);
			
			//Cargar las cuentas leídas
			Vector cuentas = new Vector(); //Crea el Vector que contendrá todas las cuentas
			while (dr.next()) {
				// Inactiva and esCategoria are not copied, so those fields keep whatever
				// LedgerAccount sets for them on creation.
				LedgerAccount cta = new LedgerAccount();
				cta.id = dr.getInt("Id");
				cta.numero = dr.getInt("numero");
				cta.corr = dr.getInt("corr");
				cta.nombre = dr.getString("Nombre");
				//esCategoria no se lee: siempre es cero en este método.
				cta.tipo = dr.getInt("tipo");
				cta.idCuentaBanco = dr.getInt("idCuentaBanco");
				cuentas.add(cta); //Agrega la cuenta al Vector
			}
			// Closing the statement also closes dr, which is why this comes after the loop.
			sql.close(); //Cierra la consulta
			DbHelper.release(db);
			return cuentas; //Retorna el Vector con todas las cuentas
		} catch (Exception e) {
			throw DbHelper.handleError(db, e);
		}
	}

	/**
	 * ObtenerCtaContable - Busca la Cuenta Contable con el Id indicado.
	 * @param db
	 * @param idCta Id de la Cuenta Contable a obtener.
	 * @return Cuenta Contable leida, con todos sus campos.
	 * 		null si no se encontro una cuenta contable con el Id indicado.
	 */
	public LedgerAccount getAccount(DbSession db, int idCta)
			throws AppException {
		try {
			DbHelper.openReadOnly(db);
			Permisos.check(db, 0);
			// loadAccount returns null for an unknown id, and that null is passed straight to the
			// caller.
			LedgerAccount cta = loadAccount(db, idCta);
			DbHelper.release(db);
			return cta;
		} catch (Exception e) {
			throw DbHelper.handleError(db, e);
		}
	}

	/**
	 * ObtenerNombreCta - Busca el nombre de una cta. para mostrar.
	 * @param db
	 * @param id Id de una cuenta contable.
	 * @return nombre de la cuenta; null si no se encontro la cuenta.
	 */
	public String getAccountName(DbSession db, int id)
			throws AppException {
		try {
			DbHelper.openReadOnly(db);
			Permisos.check(db, 0);
			String nombre = queryAccountName(db,id);
			DbHelper.release(db);
			return nombre;
		} catch (Exception e) {
			throw DbHelper.handleError(db, e);
		}
	}
	
	//Prereq: permisos ok.
	//Metodo local
	/**
	 * queryAccountName - metodo local que lee el nombre de un ctacble.
	 */
	static String queryAccountName(DbSession db,int auxId) throws SQLException {
		// Performs no permission check, so the caller must already have run Permisos.check on an
		// open session.
		Statement sql = DbHelper.createStatement(db);
		ResultSet dr = sql.executeQuery("SELECT Nombre FROM CuentaContable WHERE Id="+auxId);
		if (!dr.next()) {
			sql.close();
			return null;
		}
		String nombre = dr.getString("Nombre");
		sql.close();
		return nombre;
	}

	/**
	 * loadAccount - Busca una Cuenta Contable con el Id indicado.
	 * 		Metodo local.
	 * @param db
	 * @param idCta Id de la Cuenta Contable a obtener.
	 * @return Cuenta Contable leida, con todos sus campos.
	 * 		null si no se encontro una cuenta contable con el Id indicado.
	 */
	static LedgerAccount loadAccount(DbSession db, int idCta) throws SQLException {
		// Si no hay datos en el resultset, retorna cuenta=null
		String sql = "SELECT * FROM CuentaContable WHERE Id=" + idCta;
		Statement cmd = DbHelper.createStatement(db);
		ResultSet dr = cmd.executeQuery(sql);
		if (!dr.next()) {
			cmd.close();
			return null;
		}
		LedgerAccount cta = new LedgerAccount();
		// The id comes from the argument, which the WHERE clause makes equal to the row's Id.
		cta.id = idCta;
		cta.numero = dr.getInt("numero");
		cta.corr = dr.getInt("corr");
		cta.nombre = dr.getString("Nombre");
		// Unlike listAccounts, this reads every field, including esCategoria and Inactiva.
		cta.esCategoria = dr.getInt("esCategoria");
		cta.tipo = dr.getInt("tipo");
		cta.idCuentaBanco = dr.getInt("idCuentaBanco");
		cta.inactiva = dr.getInt("Inactiva");
		cmd.close();
		return cta;
	}

	/**
	 * ObtenerCtaContablePNum - Busca la cuenta principal con el No. indicado.
	 * @param db
	 * @param ctaNum No. de la cuenta principal a obtener.
	 * @return Cuenta Contable leida, con todos sus campos.
	 * 		null si no se encontro una cuenta contable con el No. indicado.
	 */
	public LedgerAccount getAccountByNumber(DbSession db, int ctaNum)
			throws AppException {
		try {
			DbHelper.openReadOnly(db);
			Permisos.check(db, 0);
			Statement sql = DbHelper.createStatement(db);
			// If several accounts share numero, only the first row's Id is used. With no ORDER BY,
			// which row comes first is left to the database.
			ResultSet dr = sql.executeQuery("SELECT Id FROM CuentaContable WHERE numero="+ctaNum);
			if (!dr.next()) {
				sql.close();
				// This early return releases the session itself, because the release at the end is
				// never reached.
				DbHelper.release(db);
				return null;
			}
			int idEncontrado = dr.getInt("Id");
			sql.close();
			// The first statement is already closed, so only loadAccount's own statement is open
			// from here on.
			LedgerAccount cta = loadAccount(db, idEncontrado);
			DbHelper.release(db);
			return cta;
		} catch (Exception e) {
			throw DbHelper.handleError(db, e);
		}
	}

	/**
	 * agregarCtaContable - Agrega una Cuenta Contables con los datos de Cuenta indicados.
	 * @param db
	 * @param cta Datos de la Cuenta a agregar.
	 * @return Id de la Cuenta Contable agregada.
	 * 		AppException cuando falla la autorizacion del usuario o no se pudo agregar.
	 * Precondiciones: Cuenta indicada tiene todos sus datos validos; saldos en cero.
	 * Note: Postcondiciones: la cuenta agregada tiene los datos de Cuenta indicados.
	 */
	public int addAccount(DbSession db, LedgerAccount cta) throws AppException {
		try {
			DbHelper.openForUpdate(db);
			Permisos.check(db, 0);
			cta.validate();
			//Verifica que no haya otra ctaContable con el mismo NOMBRE.
			if (existsRow(db,"SELECT * FROM CuentaContable WHERE Nombre=?",
					new String[] {cta.nombre}))
				throw new AppException("YA EXISTE una Cuenta Contable con ese NOMBRE. No se puede agregar.");

			// insertAccount takes a new id from nextId and binds only the name. It writes
			// idCuentaBanco through SqlFormat.formatId rather than as a bare number.
			insertAccount(db, cta); //Inserta el registro de la cuenta
			DbHelper.release(db);
			// insertAccount stored the new id in cta.id, so returning this field gives the id just
			// inserted.
			return cta.id; //Id de la cuenta insertada
		} catch (Exception e) {
			throw DbHelper.handleError(db, e);
		}
	}

	/**
	 * insertAccount - Agrega los datos de una Cuenta Contables. metodo local
	 * @param db
	 * @param cta Datos de la Cuenta a agregar.
	 * Precondiciones: Cuenta indicada tiene todos sus datos validos; saldos en cero.
	 * Note: Postcondiciones: la cuenta agregada tiene los datos de Cuenta indicados.
	 */
	static void insertAccount(DbSession db, LedgerAccount cta) throws SQLException {
		// Establecer el id de la cta
		cta.id = DbHelper.nextId(db,"CuentaContable");

		/*Inserta los datos de la cta agregada.*/
		executeUpdate(db, "INSERT INTO CuentaContable" + " ("
				+ "id, numero, corr,"
				+ " nombre, tipo, inactiva, esCategoria, idCuentaBanco"
				+ ") VALUES (" + cta.id + ", "+cta.numero+", "+cta.corr
				+ ", ?" + ", " + cta.tipo
				+ ", " + cta.inactiva
				+ ", " + cta.esCategoria
				+ ", " + SqlFormat.formatId((long) cta.idCuentaBanco)
				+ ")", new String[] {cta.nombre});
	}

	/**
	 * actualizarCtaContable - Actualiza la cuenta con los datos de Cuenta indicados.
	 * @param db
	 * @param cta Datos de la Cuenta a actualizar.
	 * Precondiciones: Cuenta indicada tiene todos sus datos validos; saldos en cero.
	 * Note: Postcondiciones: la cuenta actualizada tiene los datos de Cuenta indicados.
	 */
	public void updateAccount(DbSession db, LedgerAccount cta) throws AppException {
		try {
			DbHelper.openForUpdate(db);
			Permisos.check(db, 0);
			// Excluding the account's own Id lets an update that keeps the same name pass the
			// duplicate check.
			cta.validate();
			//Verifica que no haya otra ctaContable con el mismo NOMBRE.
			if (existsRow(db,"SELECT * FROM CuentaContable WHERE Nombre=? AND Id<>"+cta.id,
					new String[] {cta.nombre}))
				throw new AppException("YA EXISTE otra Cuenta Contable con ese NOMBRE. No se puede modificar.");
			// Sentencia SQL para actualizar el registro de la cuenta
			String sqlUpdate = "UPDATE CuentaContable SET numero="+cta.numero+", "
							+ "corr="+cta.corr+", nombre=?, tipo="+cta.tipo
							+ ", " + "inactiva="+cta.inactiva+" "
							+ "WHERE id=" + cta.id;
			// Only numero, corr, nombre, tipo and inactiva are written, so an update never changes
			// esCategoria or idCuentaBanco.
			executeUpdate(db, sqlUpdate, new String[] {cta.nombre});//Actualiza el registro
			DbHelper.release(db);
		} catch (Exception e) {
			throw DbHelper.handleError(db, e);
		}
	}

	/** eliminarCtaContable - Elimina la cuenta contable con el Id indicado.
	 * No se elimina si es la cuenta predefinida (Id 0), o si hay facturas
	 * recibidas o gastos asociados a ella.
	 * @param db
	 * @param idCtaBanco Id de la Cta. Contable a eliminar.
	 * @throws AppException si no se pudo eliminar, o si falla la autorizacion
	 * del usuario, o si la cuenta esta en uso.
	 */
	public void deleteAccount(DbSession db, int idCtaBanco) throws AppException {
		try {
			// The guard checks, the CasiDTE reassignment and the delete all share one transaction.
			DbHelper.beginTransaction(db);
			Permisos.check(db, 0);

			// Id 0 is refused first, since CasiDTE rows are reassigned to account 0 further down.
			if (idCtaBanco == 0)
				throw new AppException("La Cuenta Contable indicada es predefinida y no se puede eliminar.");
			//Verifica que NINGUNA factura la utilice
			if (DbHelper.exists(db,"SELECT IdCuentaContable FROM FacturaC WHERE IdCuentaContable="+idCtaBanco))
				throw new AppException("Hay facturas recibidas asociadas a la cuenta. No se puede eliminar.");
			//Verifica que NINGUN gasto la utilice
			if (DbHelper.exists(db,"SELECT IdCuentaContable FROM Gasto WHERE IdCuentaContable="+idCtaBanco))
				throw new AppException("Hay gastos asociados a la cuenta. No se puede eliminar.");

			//Reasigna a la cta. predefinida los CasiDTEs que la utilicen.
			DbHelper.execute(db, "UPDATE CasiDTE SET IdCuentaContable=0 WHERE IdCuentaContable="+idCtaBanco);
			//Elimina la CUENTA
			DbHelper.execute(db,"DELETE FROM CuentaContable WHERE Id="+idCtaBanco);
			// For example, deleting account 12 with no FacturaC or Gasto rows moves its CasiDTE
			// rows to 0 and then removes account 12. Both changes take effect in this one commit.
			DbHelper.commit(db);
		} catch (Exception e) {
			throw DbHelper.handleError(db, e);
		}
	}

	/**
	 * Uses the session's Connection, taken from a throwaway Statement, and binds params in order
	 * to markers 1 through n. The caller closes the result.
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
	 * Returns true when at least one row matches. The statement is closed whether or not the query
	 * throws.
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
	 * The affected-row count is ignored, so an update on an Id that does not exist passes
	 * silently.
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
	
}
