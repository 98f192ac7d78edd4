/*
 * Reads, inserts, updates and deletes DetalleHV rows, one per call. Every call follows the same
 * pattern: open the session for read or write, check permission 0, run the statement, then finish
 * the session. Any exception goes through DbHelper.handleError, which supplies the AppException
 * that is thrown. Dates and text are normalized by fechaSql and texto before they are written.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import facturacion.ent.ObservacionHojaVida;
import reutil.AppException;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

/**
 * CRUD service for DetalleHV, the notes of an employee's record (hoja de vida). Each note has a
 * date, a type from TipoDHV (see HvObservationTypeService) and its text.
 */
public class ObservacionHojaVidaService
{
	/**
	 * Returns null when no note has that id. The session is finished on this path too.
	 */
	public ObservacionHojaVida getObservacion( DbSession parDbs, int parId ) throws AppException
	{
		try
		{
			DbHelper.beginRead( parDbs );
			// The check runs inside the try, so a denied permission also reaches handleError with
			// the session.
			Permisos.checkPermission( parDbs, 0 );
			ObservacionHojaVida regRet = null;
			PreparedStatement ps = DbHelper.getConnection( parDbs ).prepareStatement( "SELECT * FROM DetalleHV WHERE id=?" );
			try
			{
				ps.setInt( 1, parId );
				ResultSet rs = ps.executeQuery();
				if ( rs.next() )
				{
					regRet = new ObservacionHojaVida();
					regRet.id = rs.getInt( "id" );
					regRet.idEmpleado = rs.getInt( "IdEmpleado" );
					regRet.idTipo = rs.getInt( "idTipo" );
					regRet.fecha = DateValue.fromResultSet( rs, "fecha" );
					regRet.obs = rs.getString( "obs" );
				}
			}
			finally
			{
				// Closing the statement also closes its ResultSet under JDBC, and it happens even
				// when reading a column throws.
				ps.close();
			}
			DbHelper.finish( parDbs );
			return regRet;
		}
		catch ( Exception ex )
		{
			throw DbHelper.handleError( parDbs, ex );
		}
	}
	public int addObservacion( DbSession parDbs, ObservacionHojaVida observacion ) throws AppException
	{
		try
		{
			DbHelper.beginWrite( parDbs );
			Permisos.checkPermission( parDbs, 0 );
			// The new id is written onto the caller's object before the insert, so it stays set
			// even if the insert then fails.
			observacion.id = DbHelper.nextId( parDbs, "DetalleHV" );
			DbHelper.execute( parDbs, "INSERT INTO DetalleHV (id, IdEmpleado, idTipo, fecha, obs) VALUES (?,?,?,?,?)",
				observacion.id, observacion.idEmpleado, observacion.idTipo, fechaSql( observacion.fecha ), texto( observacion.obs ) );
			DbHelper.finish( parDbs );
			return observacion.id;
		}
		catch ( Exception ex )
		{
			throw DbHelper.handleError( parDbs, ex );
		}
	}
	public void updateObservacion( DbSession parDbs, ObservacionHojaVida observacion ) throws AppException
	{
		try
		{
			DbHelper.beginWrite( parDbs );
			Permisos.checkPermission( parDbs, 0 );
			// Every column except id is overwritten from the object, so a field left unset
			// replaces the stored value.
			DbHelper.execute( parDbs, "UPDATE DetalleHV SET IdEmpleado=?, idTipo=?, fecha=?, obs=? WHERE id=?",
				observacion.idEmpleado, observacion.idTipo, fechaSql( observacion.fecha ), texto( observacion.obs ), observacion.id );
			DbHelper.finish( parDbs );
		}
		catch ( Exception ex )
		{
			throw DbHelper.handleError( parDbs, ex );
		}
	}
	public void deleteObservacion( DbSession parDbs, int parId ) throws AppException
	{
		try
		{
			DbHelper.beginWrite( parDbs );
			Permisos.checkPermission( parDbs, 0 );
			DbHelper.execute( parDbs, "DELETE FROM DetalleHV WHERE id=?", parId );
			DbHelper.finish( parDbs );
		}
		catch ( Exception ex )
		{
			throw DbHelper.handleError( parDbs, ex );
		}
	}
	/** Dates are stored as yyyymmdd numbers; a missing date as NULL. */
	private static Integer fechaSql( DateValue fecha )
	{
		return fecha == null ? null : Integer.valueOf( fecha.toInt() );
	}
	private static String texto( String s )
	{
		// Text is trimmed, and a null note is stored as an empty string, never as NULL.
		return s == null ? "" : s.trim();
	}
}
