/*
 * Reads and maintains the observation types in table TipoDHV, each mapped to a HvObservationType
 * with name, description, an integer caracter value and an inactive flag. Public methods check
 * permission between DbHelper.beginRead or beginWrite and finish, and throw whatever
 * DbHelper.handleError returns on failure. queryList and queryName run inside a session that their
 * caller has begun. Names must be unique, and a type referenced from DetalleHV cannot be deleted.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.DocumentType;
import facturacion.ent.HvObservationType;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class HvObservationTypeService
{
	public Vector list( DbSession parDbs, int parStatus ) throws AppException
	{
		try
		{
			DbHelper.beginRead( parDbs );
			Permisos.checkPermission( parDbs, 0 );
			Vector vecRet = queryList( parDbs, parStatus );
			DbHelper.finish( parDbs );
			return vecRet;
		}
		catch ( Exception ex )
		{
			throw DbHelper.handleError( parDbs, ex );
		}

	}
	/**
	 * FILTER_ACTIVE keeps rows with Inactivo=0 and FILTER_INACTIVE keeps Inactivo=1; any other
	 * status keeps all rows. The rows come back ordered by name, and an empty table yields an
	 * empty Vector.
	 */
	static Vector queryList( DbSession parDbs, int parStatus ) throws SQLException
	{
		Statement st = DbHelper.getConnection( parDbs ).createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
		String query = "SELECT * FROM TipoDHV ";
		if ( parStatus == DocumentType.FILTER_ACTIVE )
			query += "WHERE Inactivo=0 ";
		else if ( parStatus == DocumentType.FILTER_INACTIVE )
			query += "WHERE Inactivo=1 ";
		query += "ORDER BY Nombre";
		ResultSet rs = st.executeQuery( query );
		Vector vecRet = new Vector();
		while ( rs.next() )
		{
			HvObservationType reg = new HvObservationType();
			reg.id = rs.getInt( "Id" );
			reg.name = rs.getString( "Nombre" );
			reg.description = rs.getString( "descripcion" );
			reg.character = rs.getInt( "caracter" );
			reg.inactive = rs.getInt( "Inactivo" );
			vecRet.add( reg );
		}
		st.close();
		return vecRet;
	}
	/**
	 * Reads the row inline and calls finish on both the found and not-found paths. It returns null
	 * when no row has parId.
	 */
	public HvObservationType getById( DbSession parDbs, int parId ) throws AppException
	{
		try
		{
			DbHelper.beginRead( parDbs );
			Permisos.checkPermission( parDbs, 0 );
			Statement st = DbHelper.getConnection( parDbs ).createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			ResultSet rs = st.executeQuery( "SELECT * FROM TipoDHV WHERE Id=" + parId );
			if ( rs.next() == false )
			{
				st.close();
				DbHelper.finish( parDbs );
				return null;
			}
			HvObservationType regRet = new HvObservationType();
			regRet.id = rs.getInt( "Id" );
			regRet.name = rs.getString( "Nombre" );
			regRet.description = rs.getString( "descripcion" );
			regRet.character = rs.getInt( "caracter" );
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
	 * Returns the Nombre column alone, or null when parId matches no row.
	 */
	static String queryName( DbSession parDbs, int parId ) throws SQLException
	{
		Statement st = DbHelper.createStatement( parDbs );
		ResultSet rs = st.executeQuery( "SELECT Nombre FROM TipoDHV WHERE Id=" + parId );
		if ( rs.next() == false )
		{
			st.close();
			return null;
		}
		String sRet = rs.getString( "Nombre" );
		st.close();
		return sRet;

	}
	/**
	 * Returns the new id, which is also stored in reg.
	 */
	public int insert( DbSession parDbs, HvObservationType reg ) throws AppException
	{
		String query;
		try
		{
			DbHelper.beginWrite( parDbs );
			Permisos.checkPermission( parDbs, 0 );
			reg.normalize();
			reg.id = DbHelper.nextId( parDbs, "TipoDHV" );
			// The name is compared after normalize, so the check sees the same value that is then
			// inserted.
			query = "SELECT * FROM TipoDHV WHERE Nombre=?";
			if ( existsRow( parDbs, query, reg.name ) )
				throw new AppException( "YA EXISTE un Tipo con ese NOMBRE. No se puede agregar." );
			// The argument order matches the column list: id, name, description, character,
			// inactive.
			query = "INSERT INTO TipoDHV (Id, Nombre, descripcion, caracter, Inactivo) VALUES (?,?,?,?,?)";
			executeSql( parDbs, query, reg.id, reg.name, reg.description, reg.character, reg.inactive );
			DbHelper.finish( parDbs );
			return reg.id;
		}
		catch ( Exception ex )
		{
			throw DbHelper.handleError( parDbs, ex );
		}

	}
	public void update( DbSession parDbs, HvObservationType reg ) throws AppException
	{
		String query;
		try
		{
			DbHelper.beginWrite( parDbs );
			Permisos.checkPermission( parDbs, 0 );
			reg.normalize();
			// Id<>? leaves the edited row out, so an update that keeps its name passes.
			query = "SELECT * FROM TipoDHV WHERE Nombre=? AND Id<>?";
			if ( existsRow( parDbs, query, reg.name, reg.id ) )
				throw new AppException( "YA EXISTE otro Tipo con ese NOMBRE. No se puede modificar." );
			// The values bind in SET order, with the id last for the WHERE clause.
			query = "UPDATE TipoDHV SET nombre=?, descripcion=?,caracter=?,inactivo=? WHERE Id=?";
			executeSql( parDbs, query, reg.name, reg.description, reg.character, reg.inactive, reg.id );
			DbHelper.finish( parDbs );
		}
		catch ( Exception e )
		{
			throw DbHelper.handleError( parDbs, e );
		}

	}
	public void delete( DbSession parDbs, int parId ) throws AppException
	{
		String query;
		try
		{
			DbHelper.beginWrite( parDbs );
			Permisos.checkPermission( parDbs, 0 );
			// Any DetalleHV row with this IdTipo shows up as a non-empty result from queryRows,
			// and it stops the delete before the DELETE runs.
			query = "SELECT Id FROM DetalleHV WHERE IdTipo=" + parId;
			Vector vVerifs = DbHelper.queryRows( parDbs, query );
			if ( vVerifs.size() > 0 )
				throw new AppException( "Existen observaciones de hoja de vida asociados a este tipo. No se puede eliminar." );
			query = "DELETE FROM TipoDHV WHERE Id=" + parId;
			DbHelper.execute( parDbs, query );
			DbHelper.finish( parDbs );
		}
		catch ( Exception ex )
		{
			throw DbHelper.handleError( parDbs, ex );
		}

	}
	/**
	 * Binds parParams in order to placeholders 1..n and returns true when the query yields any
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
	 * Binds like existsRow but executes an update. The number of parameters must match the
	 * placeholders in parSql.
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
