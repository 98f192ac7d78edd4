/*
 * Reads and maintains electronic document types in table TipoDocFEEsp, each with code, name,
 * observation and inactive flag. list narrows rows by status in SQL and then by a text filter in
 * memory. getById, update, insert and delete work on single ElectronicDocType rows, and
 * getNameByCode and lookupNameByCode resolve a code to its name. Public methods bracket their work
 * between DbHelper.beginRead or beginWrite and finish, throwing whatever DbHelper.handleError
 * returns; the static query methods expect the session already begun.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import facturacion.ent.DocumentType;
import facturacion.ent.ElectronicDocType;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.Util;

public class ElectronicDocTypeService
{
	public DataTable list( DbSession parDbs, String filter, int parStatus ) throws AppException
	{
		try
		{
			DbHelper.beginRead( parDbs );
			Permisos.checkPermission( parDbs, 0 );
			DataTable dt = queryList( parDbs, filter, parStatus );
			DbHelper.finish( parDbs );
			return dt;
		}
		catch ( Exception ex )
		{
			throw DbHelper.handleError( parDbs, ex );
		}

	}
	/**
	 * Returns columns id, codigo, nombre and obs, ordered by name and then code. When filter is
	 * not null, it then removes non-matching rows in memory.
	 */
	static DataTable queryList( DbSession parDbs, String filter, int parStatus ) throws SQLException
	{
		String query, condic;
		condic = "";
		if ( parStatus == DocumentType.FILTER_ACTIVE )
			condic += "AND a.inactivo=0 ";
		else if ( parStatus == DocumentType.FILTER_INACTIVE )
			condic += "AND a.inactivo=1 ";
		// Each condition starts with AND followed by a space. For FILTER_ACTIVE, condic is "AND
		// a.inactivo=0 ", and substring(4) leaves "a.inactivo=0 " after WHERE. Any other status
		// leaves condic empty, so no WHERE is added.
		query = "SELECT a.id, a.codigo, a.nombre, a.obs FROM TipoDocFEEsp a ";
		// Se omite el "AND " inicial
		if ( condic.length() > 0 )
			query += "WHERE " + condic.substring( 4 );
		query += " ORDER BY nombre, codigo";

		DataTable dt = DbHelper.queryTable( parDbs, query );

		if ( filter != null )
		{
			// The filter and each cell pass through Util.normalizeText, so both are compared in
			// the same form.
			String sParFiltro = Util.normalizeText( filter );
			// Walking from the last row down keeps the indices of unvisited rows stable when
			// removeRow drops one.
			for ( int i = dt.getRowCount() - 1; i >= 0; i-- )
			{
				String sCol1 = Util.normalizeText( "" + dt.getValueAt( i, 1 ) );
				String sCol2 = Util.normalizeText( "" + dt.getValueAt( i, 2 ) );
				// A row stays when its code starts with the filter or Util.matchesFilter accepts
				// its name. A null cell becomes the text null through string concatenation.
				if ( !( sCol1.startsWith( sParFiltro ) || Util.matchesFilter( sParFiltro, sCol2 ) ) )
					dt.removeRow( i );
			}
		}

		dt.setKeyColumn( 0, "id" );
		// The three headers cover code, name and observation, while column 0 carries the id as
		// key.
		dt.setHeaders( new String[] { "C\u00f3digo", "Nombre", "Observaci\u00f3n" } );
		return dt;
	}
	public ElectronicDocType getById( DbSession parDbs, int parId ) throws AppException
	{
		try
		{
			DbHelper.beginRead( parDbs );
			Permisos.checkPermission( parDbs, 0 );
			ElectronicDocType regRet = queryById( parDbs, parId );
			DbHelper.finish( parDbs );
			return regRet;
		}
		catch ( Exception ex )
		{
			throw DbHelper.handleError( parDbs, ex );
		}

	}
	/**
	 * Takes the id from parId rather than from the row, and returns null when no row matches.
	 */
	static ElectronicDocType queryById( DbSession parDbs, int parId ) throws SQLException
	{
		Statement st = DbHelper.createStatement( parDbs );
		ResultSet rs = st.executeQuery( "SELECT * FROM TipoDocFEEsp WHERE Id=" + parId );
		if ( rs.next() == false )
		{
			st.close();
			return null;
		}
		ElectronicDocType regRet = new ElectronicDocType();
		regRet.id = parId;
		regRet.code = rs.getString( "Codigo" );
		regRet.name = rs.getString( "Nombre" );
		regRet.obs = rs.getString( "Obs" );
		regRet.inactive = rs.getInt( "Inactivo" );
		st.close();
		return regRet;
	}
	/**
	 * The lookup uses the code as returned by Util.formatCode, not as passed in.
	 */
	public String getNameByCode( DbSession parDbs, String parCode ) throws AppException
	{
		try
		{
			DbHelper.beginRead( parDbs );
			parCode = Util.formatCode( parCode );
			String sName = queryNameByCode( parDbs, parCode );
			DbHelper.finish( parDbs );
			return sName;
		}
		catch ( Exception ex )
		{
			throw DbHelper.handleError( parDbs, ex );
		}

	}
	/**
	 * Obtiene el nombre dado el código.
	 * @return El nombre o null si no lo halla.
	 */
	static String lookupNameByCode( DbSession parDbs, String parCode ) throws AppException
	{
		try
		{
			DbHelper.beginRead( parDbs );
			parCode = Util.formatCode( parCode );
			String sName = queryNameByCode( parDbs, parCode );
			DbHelper.finish( parDbs );
			return sName;
		}
		catch ( Exception ex )
		{
			throw DbHelper.handleError( parDbs, ex );
		}

	}
	/**
	 * Binds the code as a parameter and returns the name of the first matching row, or null when
	 * none matches.
	 */
	static String queryNameByCode( DbSession parDbs, String parCode ) throws SQLException
	{
		PreparedStatement st = DbHelper.getConnection( parDbs ).prepareStatement( "SELECT Nombre FROM TipoDocFEEsp WHERE codigo=?" );
		st.setString( 1, parCode );
		ResultSet rs = st.executeQuery();
		if ( rs.next() == false )
		{
			st.close();
			return null;
		}
		String sRet = rs.getString( "Nombre" );
		st.close();
		return sRet;
	}
	public void update( DbSession parDbs, ElectronicDocType parReg ) throws AppException
	{
		String query;
		try
		{
			DbHelper.beginWrite( parDbs );
			Permisos.checkPermission( parDbs, 0 );
			parReg.normalize();
			query = "SELECT * FROM TipoDocFEEsp WHERE Nombre=? AND Id<>?";
			// Name and code are each checked only against other rows through Id<>?, so an
			// unchanged name or code is not a clash.
			if ( existsRow( parDbs, query, parReg.name, parReg.id ) )
				throw new AppException( "YA EXISTE otro Puerto registrado con ese NOMBRE. No se puede modificar." );
			query = "SELECT * FROM TipoDocFEEsp WHERE codigo=? AND Id<>?";
			if ( existsRow( parDbs, query, parReg.code, parReg.id ) )
				throw new AppException( "YA EXISTE otro Tipo de documento registrado con ese C\u00d3DIGO. No se puede modificar." );
			query = "UPDATE TipoDocFEEsp SET codigo=?" +
				", nombre=?" +
				", obs=?" +
				", inactivo=?" +
				" WHERE Id=?";
			// The arguments follow placeholder order: code, name, obs, inactive, and then the id
			// for the WHERE clause.
			executeSql( parDbs, query, parReg.code, parReg.name, parReg.obs, parReg.inactive, parReg.id );
			DbHelper.finish( parDbs );
		}
		catch ( Exception ex )
		{
			throw DbHelper.handleError( parDbs, ex );
		}

	}
	public int insert( DbSession parDbs, ElectronicDocType parReg ) throws AppException
	{
		String query;
		try
		{
			DbHelper.beginWrite( parDbs );
			Permisos.checkPermission( parDbs, 0 );
			parReg.normalize();
			// The code is checked before the name, so when both clash, the code message is the one
			// raised.
			query = "SELECT * FROM TipoDocFEEsp WHERE codigo=?";
			if ( existsRow( parDbs, query, parReg.code ) )
				throw new AppException( "YA EXISTE un Tipo de Documento registrado con ese C\u00d3DIGO. No se puede agregar." );
			query = "SELECT * FROM TipoDocFEEsp WHERE Nombre=?";
			if ( existsRow( parDbs, query, parReg.name ) )
				throw new AppException( "YA EXISTE un Tipo de Documento registrado con ese NOMBRE. No se puede agregar." );
			// The id is drawn only after both uniqueness checks pass.
			parReg.id = DbHelper.nextId( parDbs, "TipoDocFEEsp" );
			query = "INSERT INTO TipoDocFEEsp (Id, Nombre, Codigo, obs, Inactivo) VALUES (?, ?, ?, ?, ?)";
			executeSql( parDbs, query, parReg.id, parReg.name, parReg.code, parReg.obs, parReg.inactive );
			DbHelper.finish( parDbs );
			return parReg.id;
		}
		catch ( Exception ex )
		{
			throw DbHelper.handleError( parDbs, ex );
		}

	}
	public void delete( DbSession parDbs, int parId ) throws AppException
	{
		try
		{
			DbHelper.beginWrite( parDbs );
			Permisos.checkPermission( parDbs, 0 );
			DbHelper.execute( parDbs, "DELETE FROM TipoDocFEEsp WHERE id=" + parId );
			DbHelper.finish( parDbs );
		}
		catch ( Exception ex )
		{
			throw DbHelper.handleError( parDbs, ex );
		}

	}
	/**
	 * Binds parParams in order to placeholders 1..n and returns true when at least one row comes
	 * back. The finally block closes the statement either way.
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
