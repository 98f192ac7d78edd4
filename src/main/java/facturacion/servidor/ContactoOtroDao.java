/*
 * Lists, reads, inserts, updates and deletes ContactoOtro rows, each holding a name, phones, fax,
 * email, details and an inactivo flag. Public methods load permissions inside a DbHelper read or
 * write bracket and call the static helpers, converting exceptions through
 * DbHelper.translateException. Names are kept unique: insert rejects any existing row with the
 * same Nombre, and update rejects one with the same Nombre under a different id.
 */
package facturacion.servidor;

import facturacion.ent.ContactoOtro;
import facturacion.ent.DocumentType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;

public class ContactoOtroDao {

	public ContactoOtroDao() { }

	/**
	 * Returns a raw Vector of ContactoOtro objects ordered by Nombre.
	 */
	public Vector listContactoOtro(DbSession session,int flagInactivo) throws AppException
	{
		try
		{
			DbHelper.beginRead(session);

			Permisos.loadPermissions(session, 0);

			Vector lista = queryContactoOtroList(session,flagInactivo);

			DbHelper.endRead(session);

			return lista;
		}
		catch(Exception ex) { throw DbHelper.translateException(session, ex); }
	}


	static Vector queryContactoOtroList(DbSession session,int flagInactivo) throws SQLException
	{
		Vector lista = new Vector();

		Statement  st = DbHelper.createStatement(session);

		String sql = "SELECT "+
						"Id, Nombre "+
						"FROM ContactoOtro ";

		// A flagInactivo other than DocumentType.ACTIVE or DocumentType.INACTIVE adds no WHERE
		// clause, so rows in both states are listed.
		if (flagInactivo==DocumentType.ACTIVE)
			sql += "WHERE Inactivo=0 ";
		else if (flagInactivo==DocumentType.INACTIVE)
			sql += "WHERE Inactivo=1 ";

		sql += "ORDER BY Nombre";

		ResultSet rs =st.executeQuery(sql);

		while(rs.next()) {

			// Only id and nombre are filled and the other fields keep their defaults. Callers that
			// need phones or email must use getContactoOtro.
			ContactoOtro contacto = new ContactoOtro();

			contacto.id       = rs.getInt("Id");
			contacto.nombre   = rs.getString("Nombre");

			lista.add(contacto);
		}

		st.close();

		return lista;
	}



	public ContactoOtro getContactoOtro(DbSession session, int id) throws AppException
	{
		try
		{
			DbHelper.beginRead(session);

			Permisos.loadPermissions(session, 0);

			ContactoOtro obj = loadContactoOtro(session, id);

			DbHelper.endRead(session);

			return obj;
		}
		catch(Exception ex) { throw DbHelper.translateException(session, ex); }
	}


	/**
	 * Returns null when the id has no row, and closes the statement on both paths.
	 */
	static ContactoOtro loadContactoOtro(DbSession session,int id) throws SQLException
	{
		Statement st = DbHelper.createStatement(session);
		ResultSet rs = st.executeQuery("SELECT * FROM ContactoOtro WHERE id=" + id);

		if (rs.next()==false) {
			st.close();
			return null; // El registro ya no existe
		}

		ContactoOtro obj = new ContactoOtro();
		obj.id			= id;
		obj.nombre		= rs.getString("nombre");
		obj.fono1		= rs.getString("fono1");
		obj.fono2		= rs.getString("fono2");
		obj.fax			= rs.getString("fax");
		obj.celular		= rs.getString("celular");
		obj.email		= rs.getString("email");
		obj.detalles	= rs.getString("detalles");
		obj.inactivo	= rs.getInt("inactivo");

		st.close();

		return obj;
	}



	/**
	 * Returns contacto.id, which insertContactoOtroRow sets on the caller's object.
	 */
	public int insertContactoOtro(DbSession session,ContactoOtro contacto) throws AppException
	{
		try
		{
			DbHelper.beginWrite(session);

			Permisos.loadPermissions(session, 0);


			// Validations
			contacto.validate();

			// Insert
			insertContactoOtroRow(session,contacto);

			DbHelper.endWrite(session);

			return contacto.id;
		}
		catch(Exception ex) { throw DbHelper.translateException(session, ex); }
	}




	static int insertContactoOtroRow(DbSession session, ContactoOtro contacto) throws SQLException, AppException
	{
		// Nombre must not be duplicated
		contacto.id = DbHelper.nextId(session, "ContactoOtro");

		// The duplicate test compares Nombre for equality as the database does. It throws before
		// the INSERT, and because that happens inside the caller's try, endWrite is skipped.
		if (DbHelper.exists(session, "SELECT * FROM ContactoOtro WHERE Nombre="+SqlFormat.format(contacto.nombre)) == true)
			throw new AppException("YA EXISTE un Contacto con ese NOMBRE. No se puede agregar.");


		DbHelper.execute(session, "INSERT INTO ContactoOtro (id, nombre, fono1, fono2, fax,"+
										" celular, email, detalles, inactivo)"+

										" VALUES ("+contacto.id+", "+ SqlFormat.format(contacto.nombre) +
										", "+SqlFormat.format(contacto.fono1)+", "+SqlFormat.format(contacto.fono2) +
										", "+SqlFormat.format(contacto.fax)+", "+SqlFormat.format(contacto.celular) +
										", "+SqlFormat.format(contacto.email)+", "+SqlFormat.format(contacto.detalles) +
										", "+contacto.inactivo + ")");
		return contacto.id;
	}




	/**
	 * Excluding the row's own id lets a contact be saved with its name unchanged.
	 */
	public void updateContactoOtro(DbSession session,ContactoOtro contacto) throws AppException
	{
		try
		{
			DbHelper.beginWrite(session);

			Permisos.loadPermissions(session, 0);


			// Validations
			contacto.validate();


			// Nombre must not be duplicated
			if (DbHelper.exists(session, "SELECT * FROM ContactoOtro WHERE Nombre="+ SqlFormat.format(contacto.nombre) +" AND id<>"+contacto.id))
				throw new AppException("YA EXISTE otro Contacto con ese NOMBRE. No se puede modificar.");


			DbHelper.execute(session, "UPDATE ContactoOtro SET " +
										"nombre="		+ SqlFormat.format(contacto.nombre) +", "+
										"fono1="		+ SqlFormat.format(contacto.fono1) +", " +
										"fono2="		+ SqlFormat.format(contacto.fono2) +", " +
										"fax="			+ SqlFormat.format(contacto.fax)	+", " +
										"celular="		+ SqlFormat.format(contacto.celular)	+", " +
										"email="		+ SqlFormat.format(contacto.email)	   +", " +
										"detalles="	+ SqlFormat.format(contacto.detalles)+", " +
										"inactivo="		+ contacto.inactivo+" "+
										"WHERE id="		+ contacto.id);


			DbHelper.endWrite(session);
		}
		catch(Exception ex) { throw DbHelper.translateException(session, ex); }
	}





	public void deleteContactoOtro(DbSession session, int id) throws AppException
	{
		try
		{
			DbHelper.beginWrite(session);

			Permisos.loadPermissions(session, 0);


			deleteContactoOtroRow(session, id);

			DbHelper.endWrite(session);
		}
		catch(Exception ex) { throw DbHelper.translateException(session, ex); }
	}




	/**
	 * Kept static and separate so other DAOs can delete inside an already open write bracket.
	 */
	static void deleteContactoOtroRow(DbSession session,int id) throws SQLException
	{
		DbHelper.execute(session, "DELETE FROM ContactoOtro WHERE id="+id);
	}





}
