/*
 * Reads and maintains the rows of table TipoCargoCuenta as AccountChargeType objects holding id,
 * name and inactive flag. Each public method begins the session with DbHelper.beginRead or
 * beginWrite, checks permission, does its work and calls DbHelper.finish. On any exception it
 * throws whatever DbHelper.handleError returns. The static queryById and queryName skip that
 * bracketing, so their caller must already have begun the session. Writes go through existsRow and
 * executeSql, which bind values into prepared statements.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.AccountChargeType;
import facturacion.ent.DocumentType;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class AccountChargeTypeService
{
	/**
	 * Returns the types ordered by name. FILTER_ACTIVE keeps rows with Inactivo=0 and
	 * FILTER_INACTIVE keeps Inactivo=1. Any other parFiltro adds no WHERE clause, so every row is
	 * listed; an empty table gives an empty Vector.
	 */
	public Vector list( DbSession parDbs, int parFiltro ) throws AppException
	{
		try
		{
			DbHelper.beginRead( parDbs );
			Permisos.checkPermission( parDbs, 0 );
			Statement st = DbHelper.createStatement( parDbs );
			String query = "SELECT * FROM TipoCargoCuenta ";
			if ( parFiltro == DocumentType.FILTER_ACTIVE )
				query += "WHERE Inactivo=0 ";
			else if ( parFiltro == DocumentType.FILTER_INACTIVE )
				query += "WHERE Inactivo=1 ";
			query += "ORDER BY Nombre";
			ResultSet rs = st.executeQuery( query );
			Vector vecRet = new Vector();
			while ( rs.next() )
			{
				AccountChargeType reg = new AccountChargeType();
				reg.id = rs.getInt( "Id" );
				reg.name = rs.getString( "Nombre" );
				reg.inactive = rs.getInt( "Inactivo" );
				vecRet.add( reg );
			}
			st.close();
			DbHelper.finish( parDbs );
			return vecRet;
		}
		catch ( Exception ex )
		{
			throw DbHelper.handleError( parDbs, ex );
		}

	}
	/**
	 * Returns the type with parId, or null when no row has it, by way of queryById inside a read
	 * session.
	 */
	public AccountChargeType getById( DbSession parDbs, int parId ) throws AppException
	{
		try
		{
			DbHelper.beginRead( parDbs );
			Permisos.checkPermission( parDbs, 0 );
			AccountChargeType regRet = queryById( parDbs, parId );
			DbHelper.finish( parDbs );
			return regRet;
		}
		catch ( Exception ex )
		{
			throw DbHelper.handleError( parDbs, ex );
		}

	}
	/**
	 * Uses the session's connection without beginRead or finish. The id is copied from parId
	 * rather than read back from the row.
	 */
	static AccountChargeType queryById( DbSession parDbs, int parId ) throws SQLException
	{
		Statement st = DbHelper.getConnection( parDbs ).createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
		ResultSet rs = st.executeQuery( "SELECT * FROM TipoCargoCuenta WHERE Id=" + parId );
		if ( rs.next() == false )
		{
			st.close();
			return null;
		}
		AccountChargeType regRet = new AccountChargeType();
		regRet.id = parId;
		regRet.name = rs.getString( "Nombre" );
		regRet.inactive = rs.getInt( "Inactivo" );
		st.close();
		return regRet;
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
	 * Returns only the Nombre column, or null when parId matches no row; like queryById, it relies
	 * on a session the caller has begun.
	 */
	static String queryName( DbSession parDbs, int parId ) throws SQLException
	{
		Statement st = DbHelper.createStatement( parDbs );
		ResultSet rs = st.executeQuery( "SELECT Nombre FROM TipoCargoCuenta WHERE id=" + parId );
		if ( rs.next() == false )
		{
			st.close();
			return null;
		}
		String sRet = rs.getString( "Nombre" );
		st.close();
		return sRet;

	}
	public int insert( DbSession parDbs, AccountChargeType reg ) throws AppException
	{
		String query;
		try
		{
			DbHelper.beginWrite( parDbs );
			Permisos.checkPermission( parDbs, 0 );
			// normalize runs before the name check, so the check and the stored row see the same
			// value.
			reg.normalize();

			query = "SELECT * FROM TipoCargoCuenta WHERE Nombre=?";
			if ( existsRow( parDbs, query, reg.name ) )
				throw new AppException( "YA EXISTE un Tipo de Cargo con ese NOMBRE. No se puede agregar." );

			// The id is drawn only after the name proved free, and it is written into reg so that
			// the caller's object and the return value agree.
			reg.id = DbHelper.nextId( parDbs, "TipoCargoCuenta" );
			query = "INSERT INTO TipoCargoCuenta (Id, Nombre, Inactivo) VALUES (?,?,?)";
			executeSql( parDbs, query, reg.id, reg.name, reg.inactive );

			DbHelper.finish( parDbs );
			return reg.id;
		}
		catch ( Exception ex )
		{
			throw DbHelper.handleError( parDbs, ex );
		}

	}
	public void update( DbSession parDbs, AccountChargeType reg ) throws AppException
	{
		String query;
		try
		{
			DbHelper.beginWrite( parDbs );
			Permisos.checkPermission( parDbs, 0 );
			reg.normalize();
			// El tipo 1 es el predefinido
			if ( reg.id == 1 )
				throw new AppException( "El tipo de cargo indicado es uno predefinido que no se puede modificar." );

			query = "SELECT * FROM TipoCargoCuenta WHERE Nombre=? AND Id<>?";
			// Id<>? leaves out the row being edited. For id 5 named X, only other rows named X
			// count, so saving with an unchanged name passes.
			if ( existsRow( parDbs, query, reg.name, reg.id ) )
				throw new AppException( "Ya existe otro Tipo de Cargo con ese Nombre. No se puede modificar." );

			query = "UPDATE TipoCargoCuenta SET Nombre=?, Inactivo=? WHERE Id=?";
			executeSql( parDbs, query, reg.name, reg.inactive, reg.id );
			DbHelper.finish( parDbs );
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

			// Verificar no ser el tipo predefinido
			if ( parId == 1 )
				throw new AppException( "El tipo de cargo indicado es uno predefinido que no se puede eliminar." );

			// Any CargoCuenta row whose IdTipo equals parId blocks the delete; the type row is
			// removed only when this query comes back empty.
			Vector vVerifs = DbHelper.queryRows( parDbs, "SELECT * FROM CargoCuenta WHERE IdTipo=" + parId );
			if ( vVerifs.size() > 0 )
				throw new AppException( "Hay cargos de este tipo registrados. No se puede eliminar." );

			DbHelper.execute( parDbs, "DELETE FROM TipoCargoCuenta WHERE Id=" + parId );
			DbHelper.finish( parDbs );
		}
		catch ( Exception ex )
		{
			throw DbHelper.handleError( parDbs, ex );
		}

	}
	/**
	 * Binds parParams in order to placeholders 1, 2, and so on, and reports whether the query
	 * yields at least one row. The finally block closes the statement even when binding or
	 * execution fails.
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
	 * Binds like existsRow but runs an update, ignoring the affected row count; the parameter
	 * count must match the placeholders.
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
