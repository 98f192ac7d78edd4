/*
 * Reads and maintains OtraEmpresa company rows, plus the per-user and remote-stock access tables
 * that point to them by id. Each public method opens a read or write connection or begins a
 * transaction, runs Permisos.check, does its work and then closes or commits. The work goes
 * through the package-level static query and insert helpers. Any exception is passed to
 * DbHelper.wrapException and rethrown as an AppException. The static helpers expect the session's
 * connection to be open already and leave it open, so other server classes can call them inside
 * their own connection or transaction.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import reutil.AppException;
import reutil.Company;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.Util;

public class CompanyDao
{
	/**
	 * Returns a Company for each id the session user has in AccesoAListaOE, in id order. Each id
	 * is resolved through queryCompanyById on the same connection while this result set is still
	 * open, and an id with no OtraEmpresa row adds null to the vector.
	 */
	public Vector getCompaniesWithListAccess( DbSession session ) throws AppException
	{
		Statement stmt;
		ResultSet rs;
		
		try {
			DbHelper.openReadConnection(session);
			Permisos.check( session, 0 );
	
			stmt = DbHelper.getConnection(session).createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			rs = stmt.executeQuery( "SELECT IdOtraEmpresa FROM AccesoAListaOE WHERE IdUsuario='" + session.user + 
					"' ORDER BY IdOtraEmpresa" );
			Vector companies = new Vector();
			while( rs.next() )
				companies.add( queryCompanyById( session, rs.getInt("IdOtraEmpresa") ) );
			
			stmt.close();
			DbHelper.closeConnection(session);
			return companies;
		}
		catch( Exception ex ) { throw DbHelper.wrapException( session, ex ); }
	}
	
	/**
	 * Same flow as getCompaniesWithListAccess but reads AccesoAStockOE, so this list is kept
	 * separately per user.
	 */
	public Vector getCompaniesWithStockAccess( DbSession session ) throws AppException
	{
		Statement stmt;
		ResultSet rs;
		
		try {
			DbHelper.openReadConnection(session);
			Permisos.check( session, 0 );
	
			stmt = DbHelper.getConnection(session).createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			rs = stmt.executeQuery( "SELECT IdOtraEmpresa FROM AccesoAStockOE WHERE IdUsuario='" + session.user + 
					"' ORDER BY IdOtraEmpresa" );
			Vector companies = new Vector();
			while( rs.next() )
				companies.add( queryCompanyById( session, rs.getInt("IdOtraEmpresa") ) );
			
			stmt.close();
			DbHelper.closeConnection(session);
			return companies;
		}
		catch( Exception ex ) { throw DbHelper.wrapException( session, ex ); }
	}
	
	
	/**
	 * The existence check and the insert run in one transaction and are committed together; a
	 * company already in AccesoRemotoStock raises an AppException instead of getting a second row.
	 */
	public void addRemoteStockAccess( DbSession session, int companyId ) throws AppException
	{	
		try {
			DbHelper.beginTransaction(session);
			Permisos.check( session, 0 );
	
			String select = "SELECT * FROM AccesoRemotoStock WHERE idOtraEmpresa=" + companyId;
			if( DbHelper.exists( session, select ) ) 
				throw new AppException( "YA ESTÁ REGISTRADO." );
	
			DbHelper.executeUpdate( session, "INSERT INTO AccesoRemotoStock (idOtraEmpresa) VALUES (" + 
									companyId + ")" );
	
			DbHelper.commitTransaction(session);
		}
		catch( Exception ex ) { throw DbHelper.wrapException( session, ex ); }
    }
	

	/**
	 * No existence check is made, so removing an id that has no row just runs the delete and
	 * commits.
	 */
	public void removeRemoteStockAccess( DbSession session, int companyId ) throws AppException
	{	
		try {
			DbHelper.beginTransaction(session);
			Permisos.check( session, 0 );
	
			DbHelper.executeUpdate( session, "DELETE FROM AccesoRemotoStock WHERE idOtraEmpresa=" + companyId );
	
			DbHelper.commitTransaction(session);
		}
		catch( Exception ex ) { throw DbHelper.wrapException( session, ex ); }
    }
	

	/**
	 * Lists every company in AccesoRemotoStock for all users, ordered by id; as with the per-user
	 * lists, an id missing from OtraEmpresa gives a null element.
	 */
	public Vector getRemoteStockCompanies( DbSession session ) throws AppException
	{
		Statement stmt;
		ResultSet rs;
		
		try {
			DbHelper.openReadConnection(session);
			Permisos.check( session, 0 );	
	
			stmt = DbHelper.getConnection(session).createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			rs = stmt.executeQuery( "SELECT idOtraEmpresa FROM AccesoRemotoStock " +
									"ORDER BY idOtraEmpresa" );
			
			Vector companies = new Vector();
			while( rs.next() )
				companies.add( queryCompanyById( session, rs.getInt("idOtraEmpresa") ) );
			
			stmt.close();
			DbHelper.closeConnection(session);
			return companies;
		}
		catch( Exception ex ) { throw DbHelper.wrapException( session, ex ); }
	}
	
	
	/**
	 * The connection is opened without a Permisos check. The rut is passed through
	 * Util.normalizeRut before comparison, and the join answers whether the OtraEmpresa row with
	 * that rut has an AccesoRemotoStock row.
	 */
	public boolean hasRemoteStockAccessByRut( DbSession session, String rut ) throws AppException
	{	
		try {
			DbHelper.openReadConnection(session);

			rut = Util.normalizeRut(rut);
			PreparedStatement stmt = DbHelper.getConnection(session).prepareStatement( 
								"SELECT * FROM AccesoRemotoStock a, OtraEmpresa b " +
								"WHERE a.idOtraEmpresa=b.id AND b.rut=?" );
			stmt.setString( 1, rut );
			boolean res = existsRow( stmt );
	
			DbHelper.closeConnection(session);
			return res;
		}
		catch( Exception ex ) { throw DbHelper.wrapException( session, ex ); }
    }

	
	public Vector getAllCompanies( DbSession session ) throws AppException
	{
		try {
			DbHelper.openReadConnection(session);
			Permisos.check( session, 0 );
	
			Vector res = queryAllCompanies( session );
			DbHelper.closeConnection(session);
			return res;
		}
		catch( Exception ex ) { throw DbHelper.wrapException( session, ex ); }
    }
	

	/**
	 * Builds a Company with id, name and rut for every OtraEmpresa row, ordered by Nombre rather
	 * than id; an empty table gives an empty vector.
	 */
	static Vector queryAllCompanies( DbSession session ) throws SQLException  
	{
		Statement stmt;
		ResultSet rs;
		
		stmt = DbHelper.getConnection(session).createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
		rs = stmt.executeQuery( "SELECT * FROM OtraEmpresa ORDER BY Nombre" );
		
		Vector companies = new Vector();
		while( rs.next() ) 
		{
			Company company = new Company();
			company.id = rs.getInt("Id");
			company.name = rs.getString("Nombre");
			company.rut = rs.getString("rut");
			companies.add( company );
		}
		
		stmt.close();
		return companies;
	}
    

	public Company getCompany( DbSession session, int idCompany ) throws AppException
	{		
		try {
			DbHelper.openReadConnection(session);
			Permisos.check( session, 0 );
			Company company = queryCompanyById( session, idCompany );
			DbHelper.closeConnection(session);
			return company;
		}
		catch( Exception ex ) { throw DbHelper.wrapException( session, ex ); }
	}
	
	
	/**
	 * Returns null when no row has that id, and callers pass that null on unchanged; the statement
	 * is closed on both paths but the connection stays open for the caller.
	 */
	static Company queryCompanyById( DbSession session, int idCompany ) throws SQLException
	{	
		Statement stmt = DbHelper.createStatement(session);
		ResultSet rs = stmt.executeQuery( "SELECT * FROM OtraEmpresa WHERE Id=" + idCompany );
		
		if( !rs.next() )
		{
			stmt.close();
			return null;
		}

		Company company = new Company();
		company.id = idCompany;
		company.name = rs.getString( "Nombre" );
		company.rut = rs.getString( "rut" );
	
		stmt.close();
		return company;
	}
	

	/**
	 * The rut is normalized here because queryCompanyByRut compares it as given; an unknown rut
	 * returns null.
	 */
	public Company getCompanyByRut( DbSession session, String rut ) throws AppException
	{		
		try {
			DbHelper.openReadConnection(session);
			Permisos.check( session, 0 );
			Company company = queryCompanyByRut( session, Util.normalizeRut(rut) );
			DbHelper.closeConnection(session);
			return company;
		}
		catch( Exception ex ) { throw DbHelper.wrapException( session, ex ); }
	}
	
	
	/**
	 * Reads the id first and closes that statement before calling queryCompanyById, so only one of
	 * its statements is open at a time.
	 */
	static Company queryCompanyByRut( DbSession session, String rut ) throws SQLException
	{	
		PreparedStatement stmt = DbHelper.getConnection(session).prepareStatement( "SELECT Id FROM OtraEmpresa WHERE Rut=?" );
		stmt.setString( 1, rut );
		ResultSet rs = stmt.executeQuery();
		
		if( !rs.next() )
		{
			stmt.close();
			return null;
		}
		int idCompany = rs.getInt( "id" );
		stmt.close();
		
		return queryCompanyById( session, idCompany ); 
	}
	
	
	public String getCompanyName( DbSession session, int idCompany ) throws AppException
	{		
		try {
			DbHelper.openReadConnection(session);
			Permisos.check( session, 0 );
			String name = queryCompanyName( session, idCompany );
			DbHelper.closeConnection(session);
			return name;
		}
		catch( Exception ex ) { throw DbHelper.wrapException( session, ex ); }
	}
	
	
	/**
	 * Returns only the name, or null when the id has no row.
	 */
	static String queryCompanyName( DbSession session, int idCompany ) throws SQLException
	{
		Statement stmt = DbHelper.createStatement(session);
		ResultSet rs = stmt.executeQuery( "SELECT Nombre FROM OtraEmpresa WHERE id=" + idCompany );
		if( !rs.next() )
		{
			stmt.close();
			return null;
		}
		
		String name = rs.getString( "Nombre" );
		stmt.close();

		return name;
	}

	
    /**
     * company.normalize() runs first so the duplicate lookups and the update see the same values.
     * Each check excludes the edited row with Id<>?, so saving a company with its own unchanged
     * rut and name passes. Rut is checked before name, so a clash on both reports the rut. An id
     * with no row updates nothing and raises no error.
     */
    public void updateCompany( DbSession session, Company company ) throws AppException
	{
		try {
			DbHelper.openWriteConnection(session);
			Permisos.check( session, 0 );
	
			company.normalize();
	
			PreparedStatement select = DbHelper.getConnection(session).prepareStatement( 
							"SELECT * FROM OtraEmpresa WHERE rut=? AND Id<>?" );
			select.setString( 1, company.rut );
			select.setInt( 2, company.id );
			if( existsRow( select ) ) 
				throw new AppException( "YA EXISTE otra Empresa registrada con ese RUT. No se puede modificar." );
			
			// A new PreparedStatement is needed because existsRow closed the previous one.
			select = DbHelper.getConnection(session).prepareStatement( 
							"SELECT * FROM OtraEmpresa WHERE Nombre=? AND Id<>?" );
			select.setString( 1, company.name );
			select.setInt( 2, company.id );
			if( existsRow( select ) ) 
				throw new AppException( "YA EXISTE otra Empresa registrada con ese NOMBRE. No se puede modificar." );
			
			PreparedStatement insert = DbHelper.getConnection(session).prepareStatement( 
							"UPDATE OtraEmpresa SET Nombre=?, rut=? WHERE Id=?" );
			insert.setString( 1, company.name );
			insert.setString( 2, company.rut );
			insert.setInt( 3, company.id );
	
			insert.executeUpdate();
			insert.close();
			DbHelper.closeConnection(session);
		}
		catch( Exception ex ) { throw DbHelper.wrapException( session, ex ); }
    }
	
	
	/**
	 * The duplicate checks and insertCompany share one transaction. For example, a company whose
	 * normalized rut already exists fails at the first check and nothing is inserted. The returned
	 * id is the one insertCompany wrote into the caller's Company.
	 */
	public int addCompany( DbSession session, Company company ) throws AppException
	{
		try {
			DbHelper.beginTransaction(session);
			Permisos.check( session, 0 );
	
			company.normalize();		
			PreparedStatement select = DbHelper.getConnection(session).prepareStatement( "SELECT * FROM OtraEmpresa WHERE rut=?" );
			select.setString( 1, company.rut );
			if( existsRow( select ) ) 
				throw new AppException( "Ya existe una empresa registrada con ese RUT. No se puede agregar." );

			select = DbHelper.getConnection(session).prepareStatement( "SELECT * FROM OtraEmpresa WHERE Nombre=?" );
			select.setString( 1, company.name );
			if( existsRow( select ) ) 
				throw new AppException( "Ya existe una empresa registrada con ese Nombre. No se puede agregar." );

			insertCompany( session, company );	
			DbHelper.commitTransaction(session);
			return company.id;
		}
		catch( Exception ex ) { throw DbHelper.wrapException( session, ex ); }
    }
	
	
	/**
	 * Changes the Company passed in: its id is replaced before the insert runs, so the caller sees
	 * the new id even if the insert then fails.
	 */
	static int insertCompany( DbSession session, Company company ) throws SQLException
	{
		// the new id is taken from the table's id sequence
		company.id = DbHelper.nextId( session, "OtraEmpresa" );
		
		PreparedStatement insert = DbHelper.getConnection(session).prepareStatement( 
				"INSERT INTO OtraEmpresa (id, nombre, rut) VALUES (?, ?, ?)" );
		insert.setInt( 1, company.id );
		insert.setString( 2, company.name );
		insert.setString( 3, company.rut );
		insert.executeUpdate();
		insert.close();
				
		return company.id;
	}
	
	
	/**
	 * Reports whether the query produced at least one row and closes the statement, so a statement
	 * passed in cannot be executed again.
	 */
	private static boolean existsRow( PreparedStatement stmt ) throws SQLException
	{
		ResultSet rs = stmt.executeQuery();
		boolean res = rs.next();
		stmt.close();
		return res;
	}
	
	
	/**
	 * Clears the four access tables for the id before deleting the OtraEmpresa row, all in one
	 * transaction, so no access row is left pointing to a removed company. An unknown id deletes
	 * nothing and still commits.
	 */
	public void deleteCompany( DbSession session, int idCompany ) throws AppException
	{
		try {
			DbHelper.beginTransaction(session);
			Permisos.check( session, 0 );
	
	        DbHelper.executeUpdate( session, "DELETE FROM AccesoRemotoLP WHERE idOtraEmpresa=" + idCompany );	        
	        DbHelper.executeUpdate( session, "DELETE FROM AccesoRemotoStock WHERE idOtraEmpresa=" + idCompany );
	        DbHelper.executeUpdate( session, "DELETE FROM AccesoAListaOE WHERE idOtraEmpresa=" + idCompany );
	        DbHelper.executeUpdate( session, "DELETE FROM AccesoAStockOE WHERE idOtraEmpresa=" + idCompany );
	        DbHelper.executeUpdate( session, "DELETE FROM OtraEmpresa WHERE Id=" + idCompany );
	
			DbHelper.commitTransaction(session);
		}
		catch( Exception ex ) { throw DbHelper.wrapException( session, ex ); }
    }
}
