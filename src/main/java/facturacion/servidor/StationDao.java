/*
 * Maintains PC station rows, each holding an id and an ip, for listing, lookup, add, rename and
 * delete. Public methods open a connection, run Permisos.check, normalize the text they store, use
 * existsRow for uniqueness and usage checks, and then close; failures go through
 * DbHelper.wrapException.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import facturacion.ent.PcStation;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.Util;

public class StationDao 
{
	/**
	 * The id column is relabelled "Nombre", so callers see the station id under the name heading;
	 * rows come in id order.
	 */
	public DataTable listStations( DbSession session ) throws AppException
	{
		try {
			DbHelper.openReadConnection(session);
			Permisos.check( session, 0 );
	
			DataTable dt = DbHelper.queryTable( session, "SELECT id, ip FROM PC ORDER BY Id" );
			dt.setColumnNames( new String[] { "Nombre", "IP" } );
			DbHelper.closeConnection(session);
	        return dt;
		}
		catch( Exception ex ) { throw DbHelper.wrapException( session, ex ); }
    }
	

	/**
	 * The id is normalized the same way add and update store it, so lookups match saved ids; null
	 * means no such station.
	 */
	public PcStation getStation( DbSession session, String id ) throws AppException
	{
		try {
			DbHelper.openReadConnection(session);
			Permisos.check( session, 0 );
	
			id = Util.normalizeText(id);
	
			PcStation res = queryStation( session, id ); 

			DbHelper.closeConnection(session);
			return res;
		}
		catch( Exception ex ) { throw DbHelper.wrapException( session, ex ); }
    }
	
	
	/**
	 * The returned id is the argument, not the stored column value.
	 */
	static PcStation queryStation( DbSession session, String id ) throws SQLException
	{
		PreparedStatement stmt = DbHelper.getConnection(session).prepareStatement( "SELECT * FROM PC WHERE id=?",
													ResultSet.TYPE_SCROLL_INSENSITIVE,
													ResultSet.CONCUR_READ_ONLY );
		stmt.setString( 1, id );
		ResultSet rs = stmt.executeQuery();
		
		if( !rs.next() )
		{
			stmt.close();
			return null;
		}
		
		PcStation station = new PcStation();
		station.id = id;
		station.ip = rs.getString("ip");
		stmt.close();
		return station;
	}
	
	
	/**
	 * oldId selects the row and station.id may be a new id, so one update can both rename and
	 * change the ip. Renaming "A" to "B" first checks that "B" is free. Keeping "A" skips the
	 * check and changes only the ip. oldId is used without normalization.
	 */
	public void updateStation( DbSession session, PcStation station, String oldId ) throws AppException
	{
		try {
			DbHelper.openWriteConnection(session);
			Permisos.check( session, 0 );
			
			station.id = Util.normalizeText(station.id);
			station.ip = Util.normalizeText(station.ip);
	
			if( !station.id.equals(oldId) )
			{
				if( existsRow( session, "SELECT Id FROM PC WHERE Id=?", station.id ) )
					throw new AppException( "El identificador especificado ya está siendo usado. " );
			}
	        
			PreparedStatement update = DbHelper.getConnection(session).prepareStatement( 
					"UPDATE PC SET Id=?, IP=? WHERE Id=?" );
			update.setString( 1, station.id );
			update.setString( 2, station.ip );
			update.setString( 3, oldId );
			update.executeUpdate();
			update.close();
			
			DbHelper.closeConnection(session);
		}
		catch( Exception ex ) { throw DbHelper.wrapException( session, ex ); }
    }
	

	public void addStation( DbSession session, PcStation station ) throws AppException
	{
		try {
			DbHelper.openWriteConnection(session);
			Permisos.check( session, 0 );
	
			station.id = Util.normalizeText(station.id);
			station.ip = Util.normalizeText(station.ip);
	
			if( existsRow( session, "SELECT * FROM PC WHERE Id=?", station.id ) )
				throw new AppException( "YA EXISTE una Estación con ese Identificador. No se puede agregar." );
	
			PreparedStatement insert = DbHelper.getConnection(session).prepareStatement( "INSERT INTO PC (Id, IP) VALUES (?,?)" );
			insert.setString( 1, station.id );
			insert.setString( 2, station.ip );
			insert.executeUpdate();
			insert.close();
	
			DbHelper.closeConnection(session);
		}
		catch( Exception ex ) { throw DbHelper.wrapException( session, ex ); }
    }
	
	
	/**
	 * The id is used without normalization; an id with no row deletes nothing and raises no error.
	 */
	public void deleteStation( DbSession session, String id ) throws AppException
	{
		try {
			DbHelper.openWriteConnection(session);
			Permisos.check( session, 0 );
	
			// a station still linked to user connections cannot be removed
			if( existsRow( session, "SELECT * FROM PCConexion WHERE IdPC=?", id ) )
				throw new AppException( "La estación esta asociada a usuario(s). No se puede eliminar." );
			
	        PreparedStatement delete = DbHelper.getConnection(session).prepareStatement( "DELETE FROM PC WHERE Id=?" );
	        delete.setString( 1, id );
	        delete.executeUpdate();
	        delete.close();
			DbHelper.closeConnection(session);
		}
		catch( Exception ex ) { throw DbHelper.wrapException( session, ex ); }
    }
	
	
	/**
	 * The query must have exactly one placeholder, which is bound to value.
	 */
	private static boolean existsRow( DbSession session, String sql, String value ) throws SQLException
	{
		PreparedStatement stmt = DbHelper.getConnection(session).prepareStatement( sql );
		stmt.setString( 1, value );
		ResultSet rs = stmt.executeQuery();
		boolean res = rs.next();
		stmt.close();
		return res;
	}
}
