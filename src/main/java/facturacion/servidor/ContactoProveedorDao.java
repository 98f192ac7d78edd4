/*
 * Reads and writes ContactoProveedor rows, the contacts that belong to a proveedor through
 * idProveedor. Two tabular views exist. queryContactoProveedores builds a DataTable row by row
 * with id, nombre, cargo and obs, optionally filtered by inactivo. loadContactoProveedorTable
 * fills a DataTable straight from a query that adds phone and email and does not filter. The
 * single-row methods load, insert and update the full record. Public methods bracket the static
 * helpers with DbHelper calls, load permissions, and convert exceptions through
 * translateException.
 */
package facturacion.servidor;

import facturacion.ent.ContactoProveedor;
import facturacion.ent.DocumentType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;

public class ContactoProveedorDao {

	public ContactoProveedorDao() { }

	/**
	 * Returns only the contacts of idProveedor, ordered by Nombre, with the inactivo filter
	 * applied by queryContactoProveedores.
	 */
	@SuppressWarnings("unchecked")
	public DataTable listContactoProveedores(DbSession session, int idProveedor, int flagInactivo) throws AppException
	{
		try
		{
			DbHelper.beginRead(session);

			Permisos.loadPermissions(session, 0);

			DataTable tabla = queryContactoProveedores(session, idProveedor, flagInactivo);

			DbHelper.endRead(session);

			return tabla;
		}
		catch(Exception ex) { throw DbHelper.translateException(session, ex); }
	}

	/**
	 * The idProveedor filter is always present, so the inactivo condition is appended with AND.
	 */
	@SuppressWarnings("unchecked")
	static DataTable queryContactoProveedores(DbSession session, int idProveedor, int flagInactivo) throws SQLException
	{
		String[] columnNames = new String[3];
		columnNames[0] = "Nombre"; columnNames[1] = "Cargo"; columnNames[2] = "Obs";
		DataTable tabla = new DataTable(columnNames);

		Statement st = DbHelper.createStatement(session);

		String sql = "SELECT a.id, a.nombre, a.cargo, a.obs "+
					"FROM ContactoProveedor a "+
					"WHERE idProveedor=" + idProveedor + " ";

		// Any other flagInactivo value leaves out the condition, so both active and inactive
		// contacts are returned.
		if (flagInactivo==DocumentType.ACTIVE)
			sql += "AND a.Inactivo=0 ";
		else if (flagInactivo==DocumentType.INACTIVE)
			sql += "AND a.Inactivo=1 ";

		sql +="ORDER BY Nombre";


		ResultSet rs =st.executeQuery(sql);

		while(rs.next())
		{
			// Each row vector holds the id followed by nombre, cargo and obs, in the order of the
			// SELECT list.
			Vector nuevaFila = new Vector();
			nuevaFila.add(rs.getInt("id"));
			nuevaFila.add(rs.getString("nombre"));
			nuevaFila.add(rs.getString("cargo"));
			nuevaFila.add(rs.getString("obs"));

			tabla.addRow(nuevaFila);
		}

		tabla.setColumnName(0, "Id");

		st.close();

		return tabla;
	}


	/**
	 * Differs from listContactoProveedores in that it applies no inactivo filter and returns phone
	 * and email columns as well.
	 */
	public DataTable getContactoProveedorTable(DbSession session,int proveedor) throws AppException
	{
		try
		{
			DbHelper.beginRead(session);


			Permisos.loadPermissions(session, 0);


			DataTable tabla = loadContactoProveedorTable(session,proveedor);


			DbHelper.endRead(session);


			return tabla;
		}
		catch(Exception ex) { throw DbHelper.translateException(session, ex); }

	}



	@SuppressWarnings("unchecked")
	static DataTable loadContactoProveedorTable(DbSession session,int proveedor) throws SQLException
	{
		DataTable tabla = new DataTable();

		// loadFromQuery takes the seven selected columns in order, and the first one is then
		// renamed Id.
		tabla.loadFromQuery(session, "SELECT id, nombre, cargo, obs, fono, celular, email "+
								"FROM ContactoProveedor a "+
								"WHERE idProveedor="+ proveedor +" ORDER BY Nombre");
		tabla.setColumnName(0, "Id");


		// Set column names
		String[] names = new String[6];
		// The six display names follow the same order as the six columns after id.
		names[0] = "Nombre";
		names[1] = "Cargo";
		names[2] = "Observaciones";
		names[3] = "Fono";
		names[4] = "Celular";
		names[5] = "E-mail";
		tabla.setColumnNames(names);


		return tabla;
	}



	public ContactoProveedor getContactoProveedor(DbSession session, int id) throws AppException
	{
		try
		{
			DbHelper.beginRead(session);


			Permisos.loadPermissions(session, 0);


			ContactoProveedor obj = loadContactoProveedor(session,id);


			DbHelper.endRead(session);


			return obj;
		}
		catch(Exception ex) { throw DbHelper.translateException(session, ex); }

	}



	/**
	 * Unlike the other loaders in these DAOs, it reads id back from the column rather than from
	 * the argument. It returns null when there is no row.
	 */
	static ContactoProveedor loadContactoProveedor(DbSession session,int id) throws SQLException
	{
		Statement st = DbHelper.createStatement(session);
		ResultSet rs = st.executeQuery("SELECT * FROM ContactoProveedor WHERE id=" + id);

		if (rs.next()==false) {
			st.close();
			return null; // El registro ya no existe
		}

		ContactoProveedor obj = new ContactoProveedor();

		obj.id = rs.getInt("id");
		obj.rut = rs.getString("rut");
		obj.nombre = rs.getString("nombre");
		obj.idProveedor = rs.getInt("idProveedor");
		obj.email = rs.getString("email");
		obj.fono = rs.getString("fono");
		obj.celular = rs.getString("celular");
		obj.cargo = rs.getString("cargo");
		obj.obs = rs.getString("obs");
		obj.inactivo = rs.getInt("inactivo");

		st.close();

		return obj;
	}



	/**
	 * Returns the id that insertContactoProveedorRow assigned.
	 */
	public int insertContactoProveedor(DbSession session,ContactoProveedor contacto) throws AppException
	{
		try
		{
			DbHelper.beginWrite(session);


			Permisos.loadPermissions(session, 0);


			// Validations
			contacto.validate();


			// Insert
			int idNew = insertContactoProveedorRow(session,contacto);


			DbHelper.endWrite(session);


			return idNew;
		}
		catch(Exception ex) { throw DbHelper.translateException(session, ex); }

	}



	/**
	 * The new id is written into datos before the INSERT. idProveedor goes through the long
	 * overload of SqlFormat.format.
	 */
	static int insertContactoProveedorRow(DbSession session,ContactoProveedor datos) throws SQLException
	{
		datos.id = DbHelper.nextId(session, "ContactoProveedor");


		DbHelper.execute(session, "INSERT INTO ContactoProveedor (id, rut, nombre, idProveedor, "+
										"email, fono, celular, cargo, obs, inactivo)"+
										" VALUES ("+datos.id+", "+ SqlFormat.format(datos.rut) +
										", "+SqlFormat.format(datos.nombre)+", "+SqlFormat.format((long)datos.idProveedor)+
										", "+SqlFormat.format(datos.email)+", "+SqlFormat.format(datos.fono) +
										", "+SqlFormat.format(datos.celular) +
										", "+SqlFormat.format(datos.cargo)+","+SqlFormat.format(datos.obs)+"," +
										datos.inactivo+")");


		return datos.id;
	}



	/**
	 * Every column, including idProveedor, is rewritten, so an update can move a contact to
	 * another proveedor. No check is made that the row still exists.
	 */
	public void updateContactoProveedor(DbSession session,ContactoProveedor contacto) throws AppException
	{
		try
		{
			DbHelper.beginWrite(session);


			Permisos.loadPermissions(session, 0);


			// Validations
			contacto.validate();


			DbHelper.execute(session, "UPDATE ContactoProveedor SET " +
										"rut="+SqlFormat.format(contacto.rut)+", " +
										"nombre="+SqlFormat.format(contacto.nombre)+", "+
										"idProveedor="+SqlFormat.format((long)contacto.idProveedor)+", " +
										"email="+SqlFormat.format(contacto.email)+", " +
										"fono="+SqlFormat.format(contacto.fono)+", " +
										"celular="+SqlFormat.format(contacto.celular)+", " +
										"cargo="+SqlFormat.format(contacto.cargo)+", " +
										"obs="+SqlFormat.format(contacto.obs)+", " +
										"inactivo="+contacto.inactivo+" "+
										"WHERE id="+contacto.id);


			DbHelper.endWrite(session);
		}
		catch(Exception ex) { throw DbHelper.translateException(session, ex); }

	}



	/**
	 * Deletes by Id after loading permissions, with no permission-code or existence check.
	 */
	public void deleteContactoProveedor(DbSession session,int id) throws AppException
	{
		try
		{
			DbHelper.beginSession(session);


			Permisos.loadPermissions(session, 0);


			DbHelper.execute(session, "DELETE FROM ContactoProveedor WHERE Id="+id);


			DbHelper.endRead(session);
		}
		catch(Exception ex) { throw DbHelper.translateException(session, ex); }

	}





}
