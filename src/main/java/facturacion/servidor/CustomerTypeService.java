/*
 * Reads and maintains customer types in table TipoCliente. list returns a DataTable of id and name
 * for display, while the other methods work on single CustomerType rows. Public methods check
 * permission between DbHelper.beginRead or beginWrite and finish, and throw whatever
 * DbHelper.handleError returns on failure. The static queryList, queryName and insertRow skip that
 * bracketing and expect a session that is already open. Names must be unique, and a type
 * referenced by any Cliente row cannot be deleted.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.CustomerType;
import facturacion.ent.DocumentType;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class CustomerTypeService
{
	public DataTable list( DbSession parDbs, int parStatus ) throws AppException
	{
		try
		{
			DbHelper.beginRead( parDbs );
			Permisos.checkPermission( parDbs, 0 );
			DataTable dt = queryList( parDbs, parStatus );
			DbHelper.finish( parDbs );
			return dt;
		}
		catch ( Exception ex )
		{
			throw DbHelper.handleError( parDbs, ex );
		}

	}
	/**
	 * Each row holds an Integer id in column 0 and the name in column 1. FILTER_ACTIVE selects
	 * Inactivo=0 and FILTER_INACTIVE selects Inactivo=1. Any other status lists all rows, ordered
	 * by name.
	 */
	static DataTable queryList( DbSession parDbs, int parStatus ) throws SQLException
	{
		DataTable dt = new DataTable();
		Statement st = DbHelper.createStatement( parDbs );
		String query = "SELECT a.id, a.nombre FROM TipoCliente a ";
		if ( parStatus == DocumentType.FILTER_ACTIVE )
			query += "WHERE a.Inactivo=0 ";
		else if ( parStatus == DocumentType.FILTER_INACTIVE )
			query += "WHERE a.Inactivo=1 ";
		query += "ORDER BY Nombre";
		ResultSet rs = st.executeQuery( query );
		Vector vRow;
		while ( rs.next() )
		{
			vRow = new Vector();
			vRow.add( Integer.valueOf( rs.getInt( "Id" ) ) );
			vRow.add( rs.getString( "Nombre" ) );
			dt.addRow( vRow );
		}
		// Column 0 is declared as the key named Id, and only one header is given, for the name,
		// against the two values each row holds.
		dt.setKeyColumn( 0, "Id" );
		dt.setHeaders( new String[] { "Nombre" } );
		dt.setColumnSource( 0, "TipoCliente.nombre", "id" );
		st.close();
		return dt;
	}
	/**
	 * Reads the row inline. On the not-found path it closes the statement and calls finish before
	 * returning null, so the session is finished on both paths.
	 */
	public CustomerType getById( DbSession parDbs, int parId ) throws AppException
	{
		try
		{
			DbHelper.beginRead( parDbs );
			Permisos.checkPermission( parDbs, 0 );
			Statement st = DbHelper.getConnection( parDbs ).createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			ResultSet rs = st.executeQuery( "SELECT * FROM TipoCliente WHERE Id=" + parId );
			if ( rs.next() == false )
			{
				st.close();
				DbHelper.finish( parDbs );
				return null;
			}
			CustomerType regRet = new CustomerType();
			regRet.id = rs.getInt( "Id" );
			regRet.name = rs.getString( "Nombre" );
			regRet.inactive = rs.getInt( "Inactivo" );
			st.close();
			DbHelper.finish( parDbs );
			return regRet;
		}
		catch ( Exception ex )
		{
			throw DbHelper.handleError( parDbs, ex );
		}

	}
	public String getName( DbSession parDbs, int parId ) throws AppException
	{
		try
		{
			DbHelper.beginRead( parDbs );
			Permisos.checkPermission( parDbs, 0 );
			String sName = queryName( parDbs, parId );
			DbHelper.finish( parDbs );
			return sName;
		}
		catch ( Exception ex )
		{
			throw DbHelper.handleError( parDbs, ex );
		}

	}
	/**
	 * Returns only the name, or null when parId matches no row.
	 */
	static String queryName( DbSession parDbs, int parId ) throws SQLException
	{
		Statement st = DbHelper.getConnection( parDbs ).createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
		ResultSet rs = st.executeQuery( "SELECT Nombre FROM TipoCliente WHERE Id=" + parId );
		if ( rs.next() == false )
		{
			st.close();
			return null;
		}
		String sRet = rs.getString( "Nombre" );
		st.close();
		return sRet;

	}
	public int insert( DbSession parDbs, CustomerType parReg ) throws AppException
	{
		try
		{
			DbHelper.beginWrite( parDbs );
			Permisos.checkPermission( parDbs, 0 );
			parReg.normalize();
			insertRow( parDbs, parReg );
			DbHelper.finish( parDbs );
			return parReg.id;
		}
		catch ( Exception e )
		{
			throw DbHelper.handleError( parDbs, e );
		}

	}
	/**
	 * Draws the id, rejects a duplicate name, inserts the row and returns the id that it also
	 * stores in reg. It neither begins nor finishes the session nor checks permission, so the
	 * caller must already be inside a write.
	 */
	static int insertRow( DbSession parDbs, CustomerType reg ) throws AppException, SQLException
	{
		reg.id = DbHelper.nextId( parDbs, "TipoCliente" );
		String query = "SELECT * FROM TipoCliente WHERE Nombre=?";
		if ( existsRow( parDbs, query, reg.name ) )
			throw new AppException( "YA EXISTE un Tipo con ese NOMBRE. No se puede agregar." );
		query = "INSERT INTO TipoCliente (Id, Nombre, Inactivo) VALUES (?,?,?)";
		executeSql( parDbs, query, reg.id, reg.name, reg.inactive );
		return reg.id;
	}
	public void update( DbSession parDbs, CustomerType parReg ) throws AppException
	{
		String query;
		try
		{
			DbHelper.beginWrite( parDbs );
			Permisos.checkPermission( parDbs, 0 );
			parReg.normalize();
			// Id<>? skips the row being edited, so an update that keeps the same name passes the
			// check.
			query = "SELECT * FROM TipoCliente WHERE Nombre=? AND Id<>?";
			if ( existsRow( parDbs, query, parReg.name, parReg.id ) )
				throw new AppException( "YA EXISTE otro Tipo con ese NOMBRE. No se puede modificar." );

			query = "UPDATE TipoCliente SET Nombre=?, Inactivo=? WHERE Id=?";
			executeSql( parDbs, query, parReg.name, parReg.inactive, parReg.id );
			DbHelper.finish( parDbs );
		}
		catch ( Exception ex )
		{
			throw DbHelper.handleError( parDbs, ex );
		}

	}
	public void delete( DbSession parDbs, int parId ) throws AppException
	{
		String query;
		try
		{
			DbHelper.beginWrite( parDbs );
			Permisos.checkPermission( parDbs, 0 );

			// A single Cliente row with this IdTipo makes DbHelper.exists stop the delete before
			// anything is removed.
			query = "SELECT IdTipo FROM Cliente WHERE IdTipo=" + parId;
			if ( DbHelper.exists( parDbs, query ) )
				throw new AppException( "Existen clientes asociados a este tipo. No se puede eliminar." );

			DbHelper.execute( parDbs, "DELETE FROM TipoCliente WHERE Id=" + parId );
			DbHelper.finish( parDbs );
		}
		catch ( Exception ex )
		{
			throw DbHelper.handleError( parDbs, ex );
		}

	}
	/**
	 * Binds parParams to placeholders 1..n in order and returns true when the query yields any
	 * row. The finally block closes the statement on success or failure.
	 */
	private static boolean existsRow( DbSession parDbs, String parSql, Object... parParams ) throws SQLException
	{
		PreparedStatement ps = DbHelper.getConnection( parDbs ).prepareStatement( parSql );
		try
		{
			for ( int i = 0; i < parParams.length; i++ )
				ps.setObject( i + 1, parParams[i] );
			ResultSet rs = ps.executeQuery();
			return rs.next();
		}
		finally
		{
			ps.close();
		}
	}
	/**
	 * Binds like existsRow but executes an update, ignoring the affected row count.
	 */
	private static void executeSql( DbSession parDbs, String parSql, Object... parParams ) throws SQLException
	{
		PreparedStatement ps = DbHelper.getConnection( parDbs ).prepareStatement( parSql );
		try
		{
			for ( int i = 0; i < parParams.length; i++ )
				ps.setObject( i + 1, parParams[i] );
			ps.executeUpdate();
		}
		finally
		{
			ps.close();
		}
	}
}
