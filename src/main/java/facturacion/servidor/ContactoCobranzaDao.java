/*
 * Reads, navigates, inserts, updates and deletes ContactoCobranza rows. Public methods open a
 * DbHelper read or write bracket, load permissions and pass any exception through
 * translateException; the static load and insert helpers run inside that bracket. Navigation loads
 * the current row to get its fecha and hora, finds the neighbouring id by the ordering (fecha,
 * hora, id), and loads that row with the same loader. Insert stamps idUsuarioAg and fechaRegistro,
 * update stamps fechaUltModif, and neither checks any permission code.
 */
package facturacion.servidor;

import facturacion.ent.ContactoCobranza;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.SqlTime;

public class ContactoCobranzaDao
{


	public ContactoCobranzaDao() { }

	/**
	 * Returns null when the id has no row.
	 */
	public ContactoCobranza getContactoCobranza(DbSession session,int id) throws AppException
	{
		try
		{
			DbHelper.beginRead(session);

			Permisos.loadPermissions(session, 0);

			ContactoCobranza contactoCobranza = loadContactoCobranza(session,id);

			DbHelper.endRead(session);

			return contactoCobranza;
		}
		catch(Exception ex) { throw DbHelper.translateException(session, ex); }
	}


	/**
	 * Opens no session of its own and closes the statement on both paths. hora is read with
	 * SqlTime.readTime so that later queries can call hora.toSql().
	 */
	static ContactoCobranza loadContactoCobranza(DbSession session,int id) throws SQLException
	{
		Statement st = DbHelper.getConnection(session).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = st.executeQuery("SELECT * FROM ContactoCobranza WHERE id=" + id);

		if (rs.next()==false) {
			st.close();
			return null; // El registro ya no existe
		}

		ContactoCobranza obj = new ContactoCobranza();
		obj.id				= id;
		obj.fecha			= DateValue.readDate(rs, "fecha");
		obj.hora			= SqlTime.readTime(rs, "hora");
		obj.idEmpleado		= rs.getInt("idEmpleado");
		obj.idCliente		= rs.getInt("idCliente");
		obj.idContacto		= rs.getInt("idContacto");
		obj.idModo			= rs.getInt("idModo");
		obj.obs				= rs.getString("obs");
		obj.fechaRegistro	= DateValue.readDate(rs, "fechaRegistro");
		obj.fechaUltModif	= DateValue.readDate(rs, "fechaUltModif");
		obj.idUsuarioAg		= rs.getString("idUsuarioAg");

		st.close();

		return obj;
	}


	/**
	 * Obtiene la gestión de cobranza siguiente.
	 * Se busca por fecha y hora
	 */
	public ContactoCobranza getContactoCobranzaSiguiente(DbSession session, int id) throws AppException
	{
		try
		{
			DbHelper.beginRead(session);

			Permisos.loadPermissions(session, 0);


			// The current row supplies the fecha and hora key. If it is gone, the method throws,
			// because a null return is reserved for "no next row".
			ContactoCobranza contacto = loadContactoCobranza(session, id);
			if (contacto==null)
				throw new AppException("La gesti\u00f3n de cobranza indicada que usted est\u00e1 viendo YA NO EXISTE");


			// Determine next id
			DataTable tabla = DbHelper.query(session, "SELECT TOP 1 id FROM ContactoCobranza WHERE "+
									"(fecha>'"+contacto.fecha.toSql()+"' "+
									"OR (fecha='"+contacto.fecha.toSql()+"' AND hora>"+contacto.hora.toSql()+") "+
									"OR (fecha='"+contacto.fecha.toSql()+"' AND hora="+contacto.hora.toSql()+" AND id>"+id+")) "+
									"AND id<>"+id+
									" ORDER BY fecha, hora, id");

			// Load content
			ContactoCobranza contactoSiguiente = null;
			// TOP 1 leaves at most one id, the smallest one strictly after the current row in
			// (fecha, hora, id) order. Example: for a current row (F, 10:00, id 7), the row (F,
			// 10:00, id 9) qualifies, while (F, 10:00, id 5) and (F, 09:00, any id) do not.
			if (tabla.getRowCount()>0)
				contactoSiguiente = loadContactoCobranza(session, tabla.getValue(0, 0));


			DbHelper.endRead(session);

			return contactoSiguiente; // Will return null if this is the last one.
		}
		catch(Exception ex) { throw DbHelper.translateException(session, ex); }
	}


	/**
	 * Obtiene la gestión de cobranza anterior.
	 * Se busca por fecha y hora
	 */
	public ContactoCobranza getContactoCobranzaAnterior(DbSession session, int id) throws AppException
	{
		try
		{
			DbHelper.beginRead(session);

			Permisos.loadPermissions(session, 0);


			// Mirror of getContactoCobranzaSiguiente; it throws when the current row no longer
			// exists.
			ContactoCobranza contacto = loadContactoCobranza(session, id);
			if (contacto==null)
				throw new AppException("La gesti\u00f3n de cobranza indicada que usted est\u00e1 viendo YA NO EXISTE");


			// Determine next lower id
			DataTable tabla = DbHelper.query(session, "SELECT TOP 1 id FROM ContactoCobranza WHERE "+
									"(fecha<'"+contacto.fecha.toSql()+"' "+
									"OR (fecha='"+contacto.fecha.toSql()+"' AND hora<"+contacto.hora.toSql()+") "+
									"OR (fecha='"+contacto.fecha.toSql()+"' AND hora="+contacto.hora.toSql()+" AND id<"+id+")) "+
									"AND id<>"+id+
									" ORDER BY fecha DESC, hora DESC, id DESC");

			// Load content
			ContactoCobranza contactoAnterior = null;
			// The descending ORDER BY makes TOP 1 the largest key strictly before the current one.
			// Example: for (F, 10:00, id 7), the row (F, 10:00, id 5) beats (F, 09:00, id 20).
			if (tabla.getRowCount()>0)
				contactoAnterior = loadContactoCobranza(session, tabla.getValue(0, 0));


			DbHelper.endRead(session);

			return contactoAnterior; // Will return null if this is the first one.
		}
		catch(Exception ex) { throw DbHelper.translateException(session, ex); }
	}



	/**
	 * Only validate() guards the insert; no permission code is tested.
	 */
	public int insertContactoCobranza(DbSession session,ContactoCobranza contactoCobranza) throws AppException
	{
		try
		{
			DbHelper.beginWrite(session);

			Permisos.loadPermissions(session, 0);

			contactoCobranza.validate();

			int id = insertContactoCobranzaRow(session,contactoCobranza);

			DbHelper.endWrite(session);

			return id;
		}
		catch(Exception ex) { throw DbHelper.translateException(session, ex); }
	}


	static int insertContactoCobranzaRow(DbSession session,ContactoCobranza contactoCobranza) throws SQLException
	{
		// The id is written into the caller's object and also returned.
		contactoCobranza.id = DbHelper.nextId(session, "ContactoCobranza");


		// Initialize fields
		contactoCobranza.idUsuarioAg 	= session.user;
		// idUsuarioAg and fechaRegistro are overwritten whatever the caller set: the first comes
		// from session.user and the second is a newly built DateValue.
		contactoCobranza.fechaRegistro	= new DateValue();

		// hora is written with its own toSql() instead of SqlFormat.format. fechaUltModif is
		// stored exactly as the caller left it.
		DbHelper.execute(session, "INSERT INTO ContactoCobranza "+
										"(id, fecha, hora, idEmpleado, idCliente, idContacto, "+
										"idModo, obs, fechaRegistro, fechaUltModif, idUsuarioAg)"+

										" VALUES ("+
											contactoCobranza.id+", " +
											SqlFormat.format(contactoCobranza.fecha)+", " +
											contactoCobranza.hora.toSql()+", " +
											SqlFormat.format((long)contactoCobranza.idEmpleado)+", " +
											SqlFormat.format((long)contactoCobranza.idCliente)+", " +
											SqlFormat.format((long)contactoCobranza.idContacto)+", " +
											SqlFormat.format((long)contactoCobranza.idModo) +", " +
											SqlFormat.format(contactoCobranza.obs)+", "+
											SqlFormat.format(contactoCobranza.fechaRegistro)+", " +
											SqlFormat.format(contactoCobranza.fechaUltModif)+", " +
											SqlFormat.format(contactoCobranza.idUsuarioAg) + ")");
		return contactoCobranza.id;
	}



	/**
	 * idUsuarioAg and fechaRegistro are left out of the SET list, so the values stamped at insert
	 * persist.
	 */
	public void updateContactoCobranza(DbSession session, ContactoCobranza contactoCobranza) throws AppException
	{
		try
		{
			DbHelper.beginWrite(session);

			Permisos.loadPermissions(session, 0);

			contactoCobranza.validate();


			// Modify fields
			contactoCobranza.fechaUltModif = new DateValue();


			DbHelper.execute(session, "UPDATE ContactoCobranza SET " +
										"fecha="		+SqlFormat.format(contactoCobranza.fecha)+", "+
										"hora="			+contactoCobranza.hora.toSql()+", " +
										"idEmpleado="	+SqlFormat.format((long)contactoCobranza.idEmpleado)+", " +
										"idCliente="	+SqlFormat.format((long)contactoCobranza.idCliente)+", " +
										"idContacto="	+SqlFormat.format((long)contactoCobranza.idContacto)+", " +
										"idModo="			+SqlFormat.format((long)contactoCobranza.idModo)+", " +
										"obs="			+SqlFormat.format(contactoCobranza.obs)+", " +
										"fechaUltModif="	+SqlFormat.format(contactoCobranza.fechaUltModif)+" "+
										"WHERE id="+contactoCobranza.id);

			DbHelper.endWrite(session);
		}
		catch(Exception ex) { throw DbHelper.translateException(session, ex); }
	}




	/**
	 * Deletes by id with no validation and no permission-code check.
	 */
	public void deleteContactoCobranza(DbSession session, int id) throws AppException
	{
		try
		{
			DbHelper.beginWrite(session);

			Permisos.loadPermissions(session, 0);


			DbHelper.execute(session, "DELETE FROM ContactoCobranza WHERE id="+id);

			DbHelper.endWrite(session);
		}
		catch(Exception ex) { throw DbHelper.translateException(session, ex); }
	}





}
