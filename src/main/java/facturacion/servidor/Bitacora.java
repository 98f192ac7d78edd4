/*
 * Every logging method funnels into registrar(), which writes one Bitacora row; the deposit and
 * transfer helpers only choose the table name, the action constant and the detail text.
 */
package facturacion.servidor;

import java.sql.SQLException;

import facturacion.ent.BankTransfer;
import facturacion.ent.Deposito;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Timestamp;

/**
 * Log book (bitácora) of the treasury movements: each deposit or internal transfer that is
 * registered, changed or deleted leaves one row in the company's Bitacora table, with the time, the
 * session's user, the table and id of the movement, the action and the movement's values. The row
 * is written inside the caller's transaction, so a change that is rolled back leaves no entry.
 */
public class Bitacora {

	/**
	 * These constants are the values stored in the accion column.
	 */
	static final String REGISTRO = "REGISTRO";
	static final String MODIFICACION = "MODIFICACION";
	static final String ELIMINACION = "ELIMINACION";

	static void registrar(DbSession sesion, String tabla, int idRegistro, String accion, String detalle) throws SQLException {
		// The row id comes from DbHelper.nextId for Bitacora, the time is the moment of the call
		// as a Timestamp long, and the user is sesion.user.
		DbHelper.execute(sesion, "INSERT INTO Bitacora (id, fhRegistro, idUsuario, tabla, idRegistro, accion, detalle)"
			+ " VALUES (?, ?, ?, ?, ?, ?, ?)",
			DbHelper.nextId(sesion, "Bitacora"), new Timestamp().toLong(), sesion.user, tabla, idRegistro, accion, detalle);
	}

	static void registrarDeposito(DbSession sesion, Deposito deposito) throws SQLException {
		// The detail is a comma-separated list of campo=valor pairs, and a null field prints as
		// "null" through string concatenation.
		registrar(sesion, "Deposito", deposito.id, REGISTRO, "fecha=" + deposito.fecha + ", tipo=" + deposito.tipo
			+ ", monto=" + deposito.monto + ", idCuenta=" + deposito.idCuenta + ", nBoleta=" + deposito.nBoleta
			+ ", obs=" + deposito.obs);
	}

	static void registrarEliminacion(DbSession sesion, int idDeposito) throws SQLException {
		// Deletions record only the id with an empty detail, while transfers log tran.summary() as
		// their detail.
		registrar(sesion, "Deposito", idDeposito, ELIMINACION, "");
	}

	static void logInsert(DbSession sesion, BankTransfer tran) throws SQLException {
		registrar(sesion, "TransferenciaInt", tran.id, REGISTRO, tran.summary());
	}

	static void logUpdate(DbSession sesion, BankTransfer tran) throws SQLException {
		registrar(sesion, "TransferenciaInt", tran.id, MODIFICACION, tran.summary());
	}

	static void logDelete(DbSession sesion, int idTransferencia) throws SQLException {
		registrar(sesion, "TransferenciaInt", idTransferencia, ELIMINACION, "");
	}
}
