/*
 * Reads and maintains delivery-method rows in the FormaEF table through a DbSession. Each public
 * method begins a read or write session with DbHelper, checks permission 0 through Permisos, runs
 * its SQL, ends the session, and turns any exception into an AppException with
 * DbHelper.wrapException. The static helpers queryDeliveryMethods and getDeliveryMethodCode run
 * inside a session the caller has already begun, so they neither begin nor end one. Text values go
 * through escapeSql before being placed inside SQL literals.
 */
package facturacion.servidor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.DeliveryMethod;
import facturacion.ent.DocumentType;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class DeliveryMethodDao {

	/**
	 * nFiltro picks the rows. DocumentType.FILTRO_ACTIVAS gives Inactiva=0, FILTRO_INACTIVAS gives
	 * Inactiva=1, and any other value returns every row.
	 */
	public Vector listDeliveryMethods(DbSession oDbSession, int nFiltro) throws AppException {
		try {
			DbHelper.beginRead(oDbSession);
			Permisos.check(oDbSession, 0);
			Vector oVector = queryDeliveryMethods(oDbSession, nFiltro);
			DbHelper.end(oDbSession);
			return oVector;
		}
		catch (Exception e) {
			throw DbHelper.wrapException(oDbSession, e);
		}
	}

	/**
	 * Runs inside a session the caller has already begun. Each element gets id, codigo and
	 * descripcion from its row. Unlike getDeliveryMethod, this loop never reads inactiva.
	 */
	static Vector queryDeliveryMethods(DbSession oDbSession, int nFiltro) throws SQLException {
		Connection oConnection;
		Statement oStatement;
		ResultSet oResultSet;
		DeliveryMethod deliveryMethod;
		Vector oVector;
		String sSql;

		oConnection = DbHelper.getConnection(oDbSession);
		oStatement = oConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		sSql = "SELECT * FROM FormaEF ";
		if (nFiltro == DocumentType.FILTRO_ACTIVAS) {
			sSql += "WHERE Inactiva=0 ";
		}
		else if (nFiltro == DocumentType.FILTRO_INACTIVAS) {
			sSql += "WHERE Inactiva=1 ";
		}
		// Each fragment ends in a space, so the active filter yields SELECT * FROM FormaEF WHERE
		// Inactiva=0 ORDER BY Descripcion.
		oResultSet = oStatement.executeQuery(sSql + "ORDER BY Descripcion");
		oVector = new Vector();
		while (oResultSet.next()) {
			deliveryMethod = new DeliveryMethod();
			deliveryMethod.id = oResultSet.getInt("Id");
			deliveryMethod.codigo = oResultSet.getString("Codigo");
			deliveryMethod.descripcion = oResultSet.getString("Descripcion");
			oVector.add(deliveryMethod);
		}
		oStatement.close();
		return oVector;
	}

	/**
	 * Returns null when no row has that Id. The id is copied from nId rather than read from the
	 * column, and unlike the list query this one also loads inactiva.
	 */
	public DeliveryMethod getDeliveryMethod(DbSession oDbSession, int nId) throws AppException {
		ResultSet oResultSet;
		Statement oStatement;
		DeliveryMethod deliveryMethod;

		try {
			DbHelper.beginRead(oDbSession);
			Permisos.check(oDbSession, 0);
			oStatement = DbHelper.getConnection(oDbSession).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			oResultSet = oStatement.executeQuery("SELECT * FROM FormaEF WHERE Id=" + nId);
			if (oResultSet.next()) {
				deliveryMethod = new DeliveryMethod();
				deliveryMethod.id = nId;
				deliveryMethod.codigo = oResultSet.getString("Codigo");
				deliveryMethod.descripcion = oResultSet.getString("Descripcion");
				deliveryMethod.inactiva = oResultSet.getInt("Inactiva");
			}
			else {
				deliveryMethod = null;
			}
			oStatement.close();
			
			DbHelper.end(oDbSession);
			return deliveryMethod;
		}
		catch (Exception ex) {
			throw DbHelper.wrapException(oDbSession, ex);
		}
	}

	/**
	 * Needs an open session. Returns the Codigo for the Id, or null when no row matches.
	 */
	static String getDeliveryMethodCode(DbSession oDbSession, int nIdFormaEF) throws SQLException {
		ResultSet oResultSet;
		Statement oStatement;
		String sCodigo;
		
		oStatement = DbHelper.createStatement(oDbSession);
		oResultSet = oStatement.executeQuery("SELECT Codigo FROM FormaEF WHERE Id=" + nIdFormaEF);
		if (oResultSet.next()) {
			sCodigo = oResultSet.getString("Codigo");
		}
		else {
			sCodigo = null;
		}
		oStatement.close();
		return sCodigo;
	}

	public void updateDeliveryMethod(DbSession oDbSession, DeliveryMethod deliveryMethod) throws AppException {
		try {
			DbHelper.beginWrite(oDbSession);
			// validación de permisos
			Permisos.check(oDbSession, 0);
			// Validation runs before the uniqueness queries, so invalid input fails without
			// reading the table.
			deliveryMethod.validate();

			// Both checks exclude the edited row through Id<>, so saving a method with its own
			// unchanged description and code passes. Description is tested first, so when both
			// clash the description message is the one thrown.
			if (DbHelper.exists(oDbSession, "SELECT * FROM FormaEF "
				+ "WHERE Descripcion='" + escapeSql(deliveryMethod.descripcion) + "' AND Id<>" + deliveryMethod.id))
			{
				throw new AppException("YA EXISTE otra forma de entrega con esa DESCRIPCIÓN. No se puede modificar.");
			}
			else if (DbHelper.queryList(oDbSession, "SELECT * FROM FormaEF "
				+ "WHERE Codigo='" + escapeSql(deliveryMethod.codigo) + "' AND Id<>" + deliveryMethod.id).size() > 0)
			{
				throw new AppException("YA EXISTE otra forma de entrega con ese CÓDIGO. No se puede modificar.");
			}

			DbHelper.execute(oDbSession, "UPDATE FormaEF SET "
				+ "Codigo='" + escapeSql(deliveryMethod.codigo) + "', "
				+ "Descripcion='" + escapeSql(deliveryMethod.descripcion) + "', "
				+ "Inactiva=" + deliveryMethod.inactiva
				+ " WHERE Id=" + deliveryMethod.id);
			DbHelper.end(oDbSession);
		}
		catch (Exception ex) {
			throw DbHelper.wrapException(oDbSession, ex);
		}
	}

	public int insertDeliveryMethod(DbSession oDbSession, DeliveryMethod deliveryMethod) throws AppException {
		try {
			DbHelper.beginWrite(oDbSession);
			// validación de permisos
			Permisos.check(oDbSession, 0);
			deliveryMethod.validate();

			if (DbHelper.exists(oDbSession, "SELECT * FROM FormaEF WHERE Descripcion='"
				+ escapeSql(deliveryMethod.descripcion) + "'"))
			{
				throw new AppException("YA EXISTE una forma de entrega con esa DESCRIPCIÓN. No se puede agregar.");
			}
			else if (DbHelper.exists(oDbSession, "SELECT * FROM FormaEF WHERE Codigo='"+ escapeSql(deliveryMethod.codigo) + "'")) {
				throw new AppException("YA EXISTE otra forma de entrega con ese CÓDIGO. No se puede agregar.");
			}

			// The new id from DbHelper.nextId is written into the caller's object as well as
			// returned.
			deliveryMethod.id = DbHelper.nextId(oDbSession, "FormaEF");
			DbHelper.execute(oDbSession, "INSERT INTO FormaEF (Id, Descripcion, Codigo, Inactiva) "
				+ "VALUES (" + deliveryMethod.id + ", '" + escapeSql(deliveryMethod.descripcion) + "', '"
				+ escapeSql(deliveryMethod.codigo) + "', " + deliveryMethod.inactiva + ")");
			
			DbHelper.end(oDbSession);
			return deliveryMethod.id;
		}
		catch (Exception ex) {
			throw DbHelper.wrapException(oDbSession, ex);
		}
	}

	public void deleteDeliveryMethod(DbSession oDbSession, int nId) throws AppException {
		try {
			DbHelper.beginWrite(oDbSession);
			// validación de permisos
			Permisos.check(oDbSession, 0);

			// Deletion is refused while any SolicitudFondos row still references this method
			// through IdFormaEF.
			if (DbHelper.queryList(oDbSession, "SELECT * FROM SolicitudFondos WHERE IdFormaEF=" + nId).size() > 0) {
				throw new AppException("Hay solicitudes de fondos asociadas. No se puede eliminar.");
			}
			// se borra la forma de entrega
			DbHelper.execute(oDbSession, "DELETE FROM FormaEF WHERE Id=" + nId);
			
			DbHelper.end(oDbSession);
		}
		catch (Exception ex) {
			throw DbHelper.wrapException(oDbSession, ex);
		}
	}

	// duplica las comillas simples para usar el texto dentro de un literal SQL
	private static String escapeSql(String sTexto) {
		if (sTexto == null) {
			return null;
		}
		// Example: it's becomes it''s, which SQL reads back as a single quote.
		return sTexto.replace("'", "''");
	}

}
