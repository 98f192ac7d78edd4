/*
 * Reads, inserts, updates and deletes rows of the ContactoConCliente table for a DbSession. Each
 * public method opens a read or write bracket with DbHelper, loads the user's permissions, does
 * its work and closes the bracket. Any exception goes through DbHelper.translateException, so
 * callers only ever see AppException. The static helpers run raw SQL inside a bracket the caller
 * has already opened. Update and delete reuse loadContactoConCliente to fetch the stored row
 * before deciding whether the user may change it.
 */
package facturacion.servidor;

import facturacion.ent.ContactoConCliente;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import reutil.AppException;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;

/**
 * DAO de la tabla ContactoConCliente:
 * una gestión comercial puntual contra un cliente (fecha, observación,
 * próxima fecha de contacto y modo, agregador y vendedor).
 *
 * <p>Agregar, modificar y eliminar dependen de los permisos del usuario, de la
 * fecha de la gestión ({@code DateFormatter.isWithinWindow}, {@code DateValue.isEditable})
 * y de si el cliente pertenece al vendedor del usuario ({@code SellerDao.isSellerOfUser}).
 */
public class ContactoClienteDao
{
	public ContactoClienteDao() { }

	/**
	 * Returns null rather than throwing when no row has this id, because that is what
	 * loadContactoConCliente does. Permissions are loaded here but no permission code is checked.
	 */
	public ContactoConCliente getContactoConCliente(DbSession session,int id) throws AppException
	{
		try
		{
			DbHelper.beginRead(session);

			Permisos.loadPermissions(session, 0);

			ContactoConCliente contactoConCliente = loadContactoConCliente(session,id);

			DbHelper.endRead(session);

			return contactoConCliente;
		}
		catch(Exception ex) { throw DbHelper.translateException(session, ex); }
	}


	/**
	 * Package-visible, so other DAOs can read a row inside their own open bracket; it opens no
	 * session of its own. The statement is closed on both the found and not-found paths, and under
	 * JDBC that also closes the ResultSet.
	 */
	static ContactoConCliente loadContactoConCliente(DbSession session,int id) throws SQLException
	{
		Statement st = DbHelper.getConnection(session).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = st.executeQuery("SELECT * FROM ContactoConCliente WHERE id=" + id);

		// Only the first matching row is read; any further rows are ignored.
		if (rs.next()==false) {
			st.close();
			return null; // El registro ya no existe
		}

		ContactoConCliente obj = new ContactoConCliente();
		// The id comes from the argument, not from the result column.
		obj.id					= id;
		obj.fecha				= DateValue.readDate(rs, "fecha");
		obj.obs					= rs.getString("obs");
		obj.fechaProxContacto	= DateValue.readDate(rs, "fechaProxContacto");
		obj.idModoContacto		= rs.getInt("idModoContacto");
		obj.idModoProxContacto	= rs.getInt("idModoProxContacto");
		obj.idUsuarioAgregador	= rs.getString("idUsuarioAgregador");
		obj.idVendedor			= rs.getInt("idVendedor");
		obj.idCliente			= rs.getInt("idCliente");

		st.close();

		return obj;
	}



	/**
	 * Validates the object, checks the permission ladder against the incoming values, inserts the
	 * row and returns the new id.
	 */
	public int insertContactoConCliente(DbSession session,ContactoConCliente contactoConCliente) throws AppException
	{
		try
		{
			DbHelper.beginWrite(session);

			Permisos.loadPermissions(session, 0);


			// Validations
			contactoConCliente.validate();

			// Permiso 806, o 818 con fecha válida, o ser vendedor del cliente con 805, o 809 con fecha válida
			boolean hasPermission = false;
			// Example: a user who holds only 809, is the seller of the client, and whose fecha
			// passes isWithinWindow is allowed. The same user is refused if the date is outside
			// the window or if the client is not theirs. Holding 806 allows the insert regardless
			// of date or seller.
			if (Permisos.hasPermission(session, 806))
				hasPermission = true;
			else if (Permisos.hasPermission(session, 818) && DateFormatter.isWithinWindow(contactoConCliente.fecha)==true)
				hasPermission = true;
			else if (SellerDao.isSellerOfUser(session, contactoConCliente.idCliente)==true) {

				if (Permisos.hasPermission(session, 805))
					hasPermission = true;
				else if (Permisos.hasPermission(session, 809) && DateFormatter.isWithinWindow(contactoConCliente.fecha)==true)
					hasPermission = true;
			}

			// The AppException is thrown inside the try, so endWrite is skipped and no row is
			// inserted.
			if (hasPermission==false)
				throw new AppException("No tiene permiso para agregar esta gesti\u00f3n con cliente.");

			// Insert
			int id = insertContactoConClienteRow(session,contactoConCliente);

			DbHelper.endWrite(session);

			return id;
		}
		catch(Exception ex) { throw DbHelper.translateException(session, ex); }
	}


	/**
	 * Writes the id from DbHelper.nextId into the caller's object before the INSERT, so the object
	 * carries its new id as well as the return value.
	 */
	static int insertContactoConClienteRow(DbSession session,ContactoConCliente contactoConCliente) throws SQLException
	{
		contactoConCliente.id = DbHelper.nextId(session, "ContactoConCliente");

		// idVendedor goes through the long overload of SqlFormat.format, while the other int
		// columns are concatenated directly. idUsuarioAgregador is taken from the object as given,
		// not from the session.
		DbHelper.execute(session, "INSERT INTO ContactoConCliente "+
										"(id, fecha, obs, fechaProxContacto, "+
										"idModoContacto, idModoProxContacto, idUsuarioAgregador, idVendedor, idCliente)"+

										" VALUES ("+
											contactoConCliente.id+", " +
											SqlFormat.format(contactoConCliente.fecha)+", " +
											SqlFormat.format(contactoConCliente.obs)+", " +
											SqlFormat.format(contactoConCliente.fechaProxContacto)+", " +
											contactoConCliente.idModoContacto+", " +
											contactoConCliente.idModoProxContacto+", " +
											SqlFormat.format(contactoConCliente.idUsuarioAgregador)+", " +
											SqlFormat.format((long)contactoConCliente.idVendedor)+", " +
											contactoConCliente.idCliente + ")");
		return contactoConCliente.id;
	}



	/**
	 * Loads the stored row first so that the permission checks can look at both the old and the
	 * new values.
	 */
	public void updateContactoConCliente(DbSession session,ContactoConCliente contactoConCliente) throws AppException
	{
		try
		{
			DbHelper.beginWrite(session);

			Permisos.loadPermissions(session, 0);


			// Validations
			contactoConCliente.validate();


			// Determine original id exists
			ContactoConCliente original = loadContactoConCliente(session, contactoConCliente.id);
			// If the row was deleted after the caller read it, the update stops here with an
			// AppException.
			if (original==null)
				throw new AppException("YA NO EXISTE el registro el cual usted est\u00e1 modificando. Favor repita toda la operaci\u00f3n desde el principio");


			// Los permisos acotados por fecha exigen además que la fecha original sea editable
			boolean hasPermission = false;
			// Unlike insert, the date-limited branches (818 and 809) also require
			// original.fecha.isEditable(). The seller branch requires the user to be seller of
			// both the old and the new client. Example: a user with 805 who moves a gestión from
			// their own client to a client that is not theirs is refused.
			if (Permisos.hasPermission(session, 806))
				hasPermission = true;
			else if (Permisos.hasPermission(session, 818) && DateFormatter.isWithinWindow(contactoConCliente.fecha)==true && original.fecha.isEditable()==true)
				hasPermission = true;
			else if (SellerDao.isSellerOfUser(session, original.idCliente)==true && SellerDao.isSellerOfUser(session, contactoConCliente.idCliente)==true) {

				if (Permisos.hasPermission(session, 805))
					hasPermission = true;
				else if (Permisos.hasPermission(session, 809) && DateFormatter.isWithinWindow(contactoConCliente.fecha)==true && original.fecha.isEditable()==true)
					hasPermission = true;
			}

			if (hasPermission==false)
				throw new AppException("No tiene permiso para modificar esta gesti\u00f3n con cliente.");

			// idUsuarioAgregador is not in the SET list, so the value stored at insert survives
			// every update.
			DbHelper.execute(session, "UPDATE ContactoConCliente SET " +
										"fecha="	+ SqlFormat.format(contactoConCliente.fecha)+", "+
										"obs="	+SqlFormat.format(contactoConCliente.obs)+", " +
										"fechaProxContacto="+SqlFormat.format(contactoConCliente.fechaProxContacto)+", " +
										"idModoContacto="	+contactoConCliente.idModoContacto+", " +
										"idModoProxContacto="+contactoConCliente.idModoProxContacto+", " +
										"idVendedor="		+SqlFormat.format((long)contactoConCliente.idVendedor)+", " +
										"idCliente="		+contactoConCliente.idCliente+" "+
										"WHERE id="		+contactoConCliente.id);

			DbHelper.endWrite(session);
		}
		catch(Exception ex) { throw DbHelper.translateException(session, ex); }
	}




	/**
	 * Only the id is given, so every check runs against the stored row.
	 */
	public void deleteContactoConCliente(DbSession session, int id) throws AppException
	{
		try
		{
			DbHelper.beginWrite(session);

			Permisos.loadPermissions(session, 0);


			// Validations
			ContactoConCliente original = loadContactoConCliente(session, id);


			// Same ladder as insert, but it uses original.fecha and original.idCliente, and it
			// does not consult isEditable.
			boolean hasPermission = false;
			if (Permisos.hasPermission(session, 806))
				hasPermission = true;
			else if (Permisos.hasPermission(session, 818) && DateFormatter.isWithinWindow(original.fecha)==true)
				hasPermission = true;
			else if (SellerDao.isSellerOfUser(session, original.idCliente)==true) {

				if (Permisos.hasPermission(session, 805))
					hasPermission = true;
				else if (Permisos.hasPermission(session, 809) && DateFormatter.isWithinWindow(original.fecha)==true)
					hasPermission = true;
			}

			if (hasPermission==false)
				throw new AppException("No tiene permiso para eliminar esta gesti\u00f3n con cliente.");

			DbHelper.execute(session, "DELETE FROM ContactoConCliente WHERE id="+id);

			DbHelper.endWrite(session);
		}
		catch(Exception ex) { throw DbHelper.translateException(session, ex); }
	}




}
