/*
 * Creates, at start, any database that is missing from its bundled SQL script, and copies each
 * missing XSD from the class's resources into the base folder. The databases are built first and
 * the schemas after, and a file already present is never overwritten.
 */
package facturacion.servidor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.h2.tools.RunScript;

/**
 * Builds, at start, the databases that must exist before the server opens any: the configuration
 * database datos/config/bd and the blank company emp_inicio/bd/bd that CompanyDialog copies for a
 * new company. Each is made from its schema script (schema/config.sql, schema/empresa.sql) with
 * H2's RunScript, and only where it is missing. It also writes there the schemas that received envelopes are
 * validated against (the .xsd files of schema/), where they are missing.
 */
public class DatabaseTemplates
{
	/** Builds, relative to the base folder, each of the two databases and the three schemas that is missing. */
	public static void createMissing( File base ) throws SQLException, IOException
	{
		build( new File( base, "datos/config/bd" ), "schema/config.sql" );
		build( new File( base, "emp_inicio/bd/bd" ), "schema/empresa.sql" );
		for( String xsd : new String[] { "EnvioDTE_v10.xsd", "EnvioRecibos_v10.xsd", "RespuestaEnvioDTE_v10.xsd" } )
			if( !new File( base, xsd ).exists() )
				try( InputStream in = DatabaseTemplates.class.getResourceAsStream( "schema/" + xsd ) )
				{
					// Files.copy without options throws if the target already exists, so a schema
					// that appears after the exists check is not replaced.
					Files.copy( in, new File( base, xsd ).toPath() );
				}
	}

	/**
	 * A database counts as present when its file exists, or when a bd.script waits in its folder
	 * for BackupManager.restoreScriptsFrom, which would then restore it.
	 */
	static void build( File db, String script ) throws SQLException, IOException
	{
		// getAbsoluteFile makes a relative path still yield its folder. The last name, bd, is a
		// prefix to which H2 adds its own extension.
		File folder = db.getAbsoluteFile().getParentFile();
		// The names match without regard to case, and either H2 file format counts. A missing
		// folder makes list return null.
		String[] present = folder.list( ( dir, name ) -> name.equalsIgnoreCase( "bd.mv.db" )
			|| name.equalsIgnoreCase( "bd.h2.db" ) || name.toLowerCase().endsWith( "bd.script" ) );
		if( present != null && present.length > 0 )
			return;
		// On a fresh install the folder does not exist yet. This is the case where list returned
		// null.
		folder.mkdirs();
		try( Connection con = DriverManager.getConnection( "jdbc:h2:file:" + db.getAbsolutePath(), "sa", "" );
			Reader in = new InputStreamReader( DatabaseTemplates.class.getResourceAsStream( script ), StandardCharsets.UTF_8 ) )
		{
			// Opening the URL creates an empty H2 database. RunScript then runs every statement of
			// the script on it, and the try closes both the reader and the connection.
			RunScript.execute( con, in );
		}
	}
}
