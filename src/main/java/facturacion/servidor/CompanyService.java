/*
 * Reads and maintains rows of the Empresa table, mapping each row to a DocumentRecord through its
 * country, rut and name fields. Every method opens its work with DbHelper.begin and ends it with
 * DbHelper.release on the given session. Any exception, including the AppException raised for
 * duplicates, passes through DbHelper.wrapError before it leaves the method. Companies are
 * identified by Rut, so update and delete act on the row whose Rut matches the value given.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;
import reutil.DbSession;
import reutil.DocumentRecord;

/**
 * Mantenedor de la tabla Empresa.
 */
public class CompanyService
{
  /**
   * Returns every company sorted by Nombre, with country, rut and name filled in; an empty table
   * yields an empty Vector.
   */
  public static Vector listCompanies( DbSession s ) throws reutil.AppException
  {
    try
    {
      reutil.DbHelper.begin( s );
      Statement st = reutil.DbHelper.createStatement( s );
      ResultSet r = st.executeQuery( "SELECT * FROM Empresa ORDER BY Nombre" );
      Vector v = new Vector();
      while( r.next() )
      {
        DocumentRecord pry = new DocumentRecord();
        pry.country = r.getInt( "Pais" );
        pry.rut = r.getString( "Rut" );
        pry.name = r.getString( "Nombre" );
        v.add( pry );
      }
      st.close();
      reutil.DbHelper.release( s );
      return v;
    }
    catch( Exception e ) { throw reutil.DbHelper.wrapError( s, e ); }
  }

  public static void insertCompany( DbSession s, DocumentRecord pry ) throws reutil.AppException
  {
    try
    {
      reutil.DbHelper.begin( s );
      // A cache of zero is replaced by 22 before the row is written, so this method never stores a
      // zero cache.
      if( pry.cache == 0 ) pry.cache = 22;
      // Both the Rut and the Nombre must be unused; either duplicate aborts before the INSERT
      // runs, so nothing is written.
      if( reutil.DbHelper.exists( s, "SELECT * FROM Empresa WHERE Rut='"+ sqlText( pry.rut ) +"'" ) ) throw new reutil.AppException( "Ya existe una Empresa con ese RUT. No se puede agregar." );
      if( reutil.DbHelper.exists( s, "SELECT * FROM Empresa WHERE Nombre='"+ sqlText( pry.name ) +"'" ) ) throw new reutil.AppException( "YA EXISTE una Empresa con ese Nombre. No se puede agregar." );
      reutil.DbHelper.execute( s, "INSERT INTO Empresa (rut, nombre, pais, cache) VALUES ('"+ sqlText( pry.rut ) +"','"+ sqlText( pry.name ) +"',"+ pry.country +", "+ pry.cache +")" );
      reutil.DbHelper.release( s );
    }
    catch( Exception e ) { throw reutil.DbHelper.wrapError( s, e ); }
  }

  public static void updateCompany( DbSession s, DocumentRecord pry, String rutAntes ) throws reutil.AppException
  {
    try
    {
      reutil.DbHelper.begin( s );
      // rutAntes locates the existing row, so the Rut itself can be changed in the same statement;
      // the cache column is left as it was.
      reutil.DbHelper.execute( s, "UPDATE Empresa SET Rut='"+ sqlText( pry.rut ) +"', Nombre='"+ sqlText( pry.name ) +"', pais="+ pry.country +" WHERE Rut='"+ sqlText( rutAntes ) +"'" );
      reutil.DbHelper.release( s );
    }
    catch( Exception e ) { throw reutil.DbHelper.wrapError( s, e ); }
  }

  public static void deleteCompany( DbSession s, String rut ) throws reutil.AppException
  {
    try
    {
      reutil.DbHelper.begin( s );
      // A Rut that matches no row deletes nothing and raises no error here.
      reutil.DbHelper.execute( s, "DELETE FROM Empresa WHERE Rut='"+ sqlText( rut ) +"'" );
      reutil.DbHelper.release( s );
    }
    catch( Exception e ) { throw reutil.DbHelper.wrapError( s, e ); }
  }

  /** Duplica las comillas simples para poder incrustar el texto en un literal SQL. */
  private static String sqlText( String v )
  {
    // A null value is returned as null; for example, the text it's becomes it''s inside the
    // literal.
    return v == null ? null : v.replace( "'", "''" );
  }
}
