package facturacion.servidor;

import java.awt.Window;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import facturacion.config.Configuracion;
import facturacion.ent.DocumentType;
import reutil.ConectorBD;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.EstadoServidor;
import reutil.Mail;
import reutil.ParametrosConexion;
import reutil.Util;
import reutil.UtilI;

/** Arranque del servidor y apertura de las bases de datos de empresas. */
public class ServerConfig implements Runnable
{
	/** Rut de las empresas que ya fueron abiertas en esta ejecuci\u00f3n. */
	private Vector mensajes = new Vector();
	private Servidor server;
	/**
	 * Fills static fields, so the last instance created sets them for the whole process.
	 */
	public ServerConfig( String servidorForzado, String nombreServer, String key )
	{
		ServerConfig.servidorForzado = servidorForzado;
		ServerConfig.nombreServer = nombreServer;
		keyServer = key;
	}
	/** Inicia el thread ejecutor. */
	public void launch( Servidor servidor )
	{
		this.server = servidor;
		(new Thread( this )).start();
	}
	public void run()
	{
		db.usuario = "ADMIN_SERVIDOR";
		db.nombreBD = "LAYLA_SERVIDOR";
		db.modo = 1;
		// The configuration session must be set before connectConfigDb and loadCompanies, which
		// query through it.
		Configuracion.sesion = db;
		String passScript = "<SCRIPT_PASSWORD>";
		try
		{
			// Scripts are restored before any database is opened, and a failure stops the startup.
			BackupConfig.restoreScriptsFrom( "datos", passScript );
		}
		catch( Exception e )
		{
			UtilI.mostrarError( (Window)server, "NO SE PUDO DESCOMPRIMIR SCRIPT.\n" + e.getMessage() );
			return;
		}
		try
		{
			connectConfigDb();
		}
		catch( Exception e )
		{
			UtilI.mostrarExcepcion( server, e );
			server.setMenuMode( 4 );
			return;
		}
		EstadoServidor.activo = true;
		if( !loadConfig() )
		{
			if( server != null )
				server.setMenuMode( 4 );
			return;
		}
		if( !startServer() )
		{
			if( server != null )
				server.setMenuMode( 2 );
			return;
		}
		if( server != null )
			server.scrollPane.setVisible( true );
		try
		{
			loadCompanies();
		}
		catch( Exception e )
		{
			UtilI.mostrarExcepcion( server, e );
		}
		if( companies.size() == 0 )
		{
			if( UtilI.modoConsola )
				System.out.println( "SIN EMPRESAS" );
			else
			{
				UtilI.mostrarMensaje( server, "BIENVENIDO!\n\nEsta parece ser la primera vez que ejecuta el software.\nAntes que nada, a continuaci\u00f3n deber\u00e1 registrar informaci\u00f3n de su empresa." );
				new CompanyDialog( server, true, null, true );
			}
			try
			{
				loadCompanies();
			}
			catch( Exception e )
			{
				UtilI.mostrarExcepcion( server, e );
				DbHelper.cerrarTodo();
				if( server != null )
					server.dispose();
				System.exit( 0 );
			}
			// Still no company after the registration dialog: everything is closed and the process
			// exits.
			if( companies.size() == 0 )
			{
				DbHelper.cerrarTodo();
				if( server != null )
					server.dispose();
				System.exit( 0 );
			}
		}
		// The condition guards only the try block. A failed connection stops the server.
		if( Configuracion.requiereServidorCero() && !(new File( "solo_esclavo.txt" ) .exists()) )
		try
		{
			Configuracion.conectarServidorCero();
		}
		catch( Exception e )
		{
			UtilI.mostrarError( (Window)server, "No se logr\u00f3 conectar con el servidor cero. Ejecute primero el servidor cero y despu\u00e9s este." );
			stopAndExit();
			return;
		}
		// Reset before the opening loop, so only a flag raised while opening triggers the upgrade
		// below.
		DocumentType.actualizacionPendiente = false;
		for( int j=0; j<companies.size(); j++ )
		{
			try
			{
				openCompanyIfNotClosing( j, true );
			}
			catch( Exception e )
			{
				UtilI.mostrarExcepcion( server, e );
				if( server != null )
					server.setMenuMode( 5 );
				// A company that failed to open gets no cache or log initialisation.
				continue;
			}
			DbSession db = new DbSession();
			db.nombreBD = ((DocumentRecord)companies.get( j )) .rut;
			db.modo = 1;
			try
			{
				DbHelper.inicializarCache( db );
			}
			catch( Exception e )
			{
				System.out.println( "No se pudo inicializar cach\u00e9" );
				System.out.println( e.getMessage() );
			}
			try
			{
				DbHelper.inicializarLog( db );
			}
			catch( Exception e )
			{
				System.out.println( "No se pudo inicializar log" );
				System.out.println( e.getMessage() );
			}
			if( server != null )
			{
			}
		}
		if( server != null )
		{
			server.setMenuMode( 3 );
			server.scheduleRefresh();
		}
		if( DocumentType.actualizacionPendiente )
		try
		{
			for( int j=0; j<companies.size(); j++ )
			{
				DbSession db = new DbSession();
				db.usuario = "ADMIN";
				db.nombreBD = ((DocumentRecord)companies.get( j )) .rut;
				db.modo = 1;
				DataUpgrader.runUpgrade( server, db );
			}
		}
		catch( Exception e )
		{
			UtilI.mostrarExcepcion( server, e );
			return;
		}
		if( server != null )
		{
			(new Thread( server )) .start();
			if( Servidor.monitor != null )
				Servidor.monitor.iniciar();
		}
		started = true;
		// When the backup loop returns, the server stops.
		BackupConfig.runBackupLoop( server, this, bloqueoBD, companies, passScript );
		stopAndExit();
	}
	final String dbUrl = "jdbc:h2:file:datos/config/bd";
	static int puerto = 1099;
	static int puerto2 = 2001;
	static int puerto3 = 1100;
	static int contador = 0;
	static String nombreServidor = "";
	public static Vector companies = new Vector();
	public static Vector empresas = new Vector();
	static DbSession db = new DbSession();
	boolean started = false;
	static Servidor servidor = null;
	/**
	 * Single fair permit shared with the backup loop and exports, so database exports run one at a
	 * time.
	 */
	static Semaphore bloqueoBD = new Semaphore( 1, true );
	public static String servidorForzado = null;
	public static String nombreServer = null;
	public static String keyServer = null;
	private Vector banderas = new Vector();
	public static boolean activo = false;
	public static boolean started2 = false;
	/** Se conecta a la base de datos de configuraci&oacute;n.  */
	public void connectConfigDb() throws Exception
	{
		ConectorBD conectorBD = new ConectorBD( "LAYLA_SERVIDOR" );
		conectorBD.agregarConexion( new ParametrosConexion( "org.h2.Driver", dbUrl, "sa", "" ) );
		// Schema changes are applied on the raw connection before the connector is registered.
		applySchemaChanges( (Connection)conectorBD.conexiones.get( 0 ) );
		DbHelper.registrarConector( conectorBD, false );
	}
	/** Carga la lista de empresas desde la base de datos de configuraci&oacute;n. */
	public void loadCompanies() throws Exception
	{
		Statement st = DbHelper.conexion( db ) .createStatement();
		// companies and empresas are parallel lists indexed by j. Reloading resets every open flag
		// to false.
		ResultSet rs = st.executeQuery( "SELECT Rut, Nombre, cache FROM Empresa ORDER BY Nombre" );
		companies.clear();
		empresas.clear();
		while( rs.next() )
		{
			DocumentRecord record = new DocumentRecord();
			record.rut = rs.getString( "Rut" );
			record.nombre = rs.getString( "Nombre" );
			record.cache = rs.getInt( "cache" );
			record.cache = 22; // se ignora el valor le\u00eddo
			companies.add( record );
			empresas.add( Boolean.valueOf( false ) );
		}
		st.close();
	}
	/** Entrega true si hay al menos una empresa abierta. */
	public boolean hasOpenCompany()
	{
		for( int j=0; j<companies.size(); j++ )
		{
			if( ((Boolean)empresas.get( j )) .booleanValue() )
				return true;
		}
		return false;
	}
	public void closeAllLocked() throws Exception
	{
		try
		{
			lock.acquire();
			closeAll();
			lock.release();
		}
		catch( Exception e )
		{
			// Exceptions from closeAll are swallowed, so callers never see a close failure.
			lock.release();
		}
	}
	/** Cierra todas las bases de datos de empresas. */
	public void closeAll() throws Exception
	{
		// Set before any company is closed, so openCompanyIfNotClosing(j, true) skips companies
		// from here on.
		started2 = true;
		if( companies.size() > 0 )
		{
			// guarda qu\u00e9 empresas estaban abiertas antes de cerrarlas
			banderas = new Vector();
			for( int j=0; j<empresas.size(); j++ )
				banderas.add( empresas.get( j ) );
			for( int j=0; j<companies.size(); j++ )
			{
				boolean partir = ((Boolean)empresas.get( j )) .booleanValue();
				try
				{
					if( partir )
						closeCompany( j );
				}
				catch( Exception e )
				{
					// Rethrowing stops the loop, so companies after the failing one stay open.
					throw e;
				}
			}
		}
	}
	/**
	 * Serialises opening and closing of company databases.
	 */
	private Semaphore lock = new Semaphore( 1, true );
	/** Exporta el contenido de las bases de datos. Este m\u00e9todo no cierra las bases de datos. */
	public boolean backupCompanies() throws Exception
	{
		File temp = new File( "temp" + File.separator );
		try
		{
			// The permit is released on both the success and the failure path.
			bloqueoBD.acquire();
			BackupConfig.exportCheckedBackup( bloqueoBD, companies, temp.getAbsolutePath() );
		}
		catch( Exception e )
		{
			bloqueoBD.release();
			throw e;
		}
		bloqueoBD.release();
		return true;
	}
	public boolean openCompany( int j ) throws Exception
	{
		return openCompanyIfNotClosing( j, false );
	}
	public boolean openCompanyIfNotClosing( int j, boolean nocheqapagado ) throws Exception
	{
		try
		{
			lock.acquire();
			// A shutdown that has begun (started2, set by closeAll) makes startup calls, which
			// pass true, return false without opening, so the opening loop cannot reopen companies
			// that are being closed.
			if( nocheqapagado && started2 )
			{
				lock.release();
				return false;
			}
			boolean res;
			res = openCompanyDb( j );
			lock.release();
			return res;
		}
		catch( Exception e )
		{
			lock.release();
			return false;
		}
	}
	public boolean openCompanyDb( int j ) throws Exception
	{
		if( ((Boolean)empresas.get( j )) .booleanValue() )
			return true;
		DocumentRecord record = (DocumentRecord)companies.get( j );
		ConectorBD conectorBD = new ConectorBD( record.rut );
		// For rut "12345678-9" this gives jdbc:h2:file:datos/emp_12345678-9/bd/bd.
		String cadenaCon = "jdbc:h2:file:datos/emp_" + record.rut + "/bd/bd";
		conectorBD.agregarConexion( new ParametrosConexion( "org.h2.Driver", cadenaCon, "sa", "" ) );
		DbHelper.registrarConectorEmpresa( conectorBD, true, true );
		// Marked open as soon as the connector is registered. If a later step throws or the folder
		// check fails, the flag stays true and closeCompany will still close it.
		empresas.set( j, Boolean.valueOf( true ) );
		int tamUso = bufferSizeFor( record.cache );
		DbSession db = new DbSession();
		db.nombreBD = record.rut;
		db.modo = 1;
		DbHelper.inicializarLog( db );
		// The first open of a rut in this run locks the company and adds its tax entry. Later
		// reopens only call omitirBloqueo.
		if( !Util.contiene( record.rut, mensajes ) ) // solo la primera vez que se abre la empresa
		{
			DbHelper.bloquear( db, true );
			activo = true;
			System.out.println( "cerrarBloqueado = true" );
			try
			{
				addTaxEntryForCompany( tamUso, db );
			}
			catch( Exception e )
			{
				// Unlock before rethrowing so a failed first open leaves the company unlocked. The
				// rut is not yet in mensajes, so the next open repeats this step.
				DbHelper.desbloquear( db );
				System.out.println( "cerrarBloqueado = false con error" );
				activo = false;
				throw e;
			}
			DbHelper.desbloquear( db );
			System.out.println( "cerrarBloqueado = false" );
			activo = false;
		}
		else
			DbHelper.omitirBloqueo();
		mensajes.add( db.nombreBD ); // marca la empresa como ya abierta
		ImageStore.purgeUnusedFiles( db );
		System.out.println( "sinc imgs ok" );
		new File( "temp" ) .mkdir();
		// crear carpetas necesarias
		String dirEnv = "datos" + File.separator + "emp_" + record.rut + File.separator + "archivos_enviados"+File.separator;
		String dirRec = "datos" + File.separator + "emp_" + record.rut + File.separator + "archivos_recibidos"+File.separator;
		File file, file2;
		file  = new File( dirEnv + "envios_acuseXML" );
		file2 = new File( dirRec + "recibos_acuseXML" );
		file.mkdirs();
		file = new File( dirEnv + "envios_acepCom" );
		file.mkdirs();
		file = new File( dirEnv + "envios_acuse19983" );
		file.mkdirs();
		file = new File( dirEnv + "envios_doc" );
		file.mkdirs();
		file = new File( dirEnv + "envios_conFolios" );
		file.mkdirs();
		file2.mkdirs();
		file2 = new File( dirRec + "recibos_acepCom" );
		file2.mkdirs();
		file2 = new File( dirRec + "recibos_acuse19983" );
		file2.mkdirs();
		file2 = new File( dirRec + "recibos_doc" );
		file2.mkdirs();
		file = new File( dirEnv + "envios_aec" );
		file.mkdirs();
		System.out.println( "crear dirs ok" );
		// All ten folders must exist before resuming and starting the senders. Otherwise an error
		// is shown and false is returned.
		if( new File( dirEnv + "envios_acuseXML" ) .exists()
			&& new File( dirEnv + "envios_acepCom" ) .exists()
			&& new File( dirEnv + "envios_acuse19983" ) .exists()
			&& new File( dirEnv + "envios_doc" ) .exists()
			&& new File( dirEnv + "envios_conFolios" ) .exists()
			&& new File( dirRec + "recibos_acuseXML" ) .exists()
			&& new File( dirRec + "recibos_acepCom" ) .exists()
			&& new File( dirRec + "recibos_acuse19983" ) .exists()
			&& new File( dirRec + "recibos_doc" ) .exists()
			&& new File( dirEnv + "envios_aec" ) .exists() )
		{
			DbHelper.reanudar();
			File entXmlPac = new File( Util.directorioBase + File.separator + "ambiente_desarrollo.txt" );
			boolean ambienteDesarrollo = entXmlPac.exists();
			if( ambienteDesarrollo )
			{
				System.out.println( "En ambiente desarrollo. Se cancelan env\u00edos por correo." );
				// Static flag: once set, mail stays disabled for every company opened afterwards.
				Mail.envioDeshabilitado = true;
			}
			else
				System.out.println( "En ambiente producci\u00f3n." );
			// With the solo_esclavo.txt marker no senders start. The same marker skips the
			// servidor cero connection during startup.
			if( !(new File( "solo_esclavo.txt" ) .exists()) )
			{
				if( ambienteDesarrollo )
				{
					if( Configuracion.envioHabilitadoDesarrollo() )
					{
						new FeSenderManager( record );
						new AecSenderManager( record );
					}
				}
				else if( Configuracion.envioHabilitado( db ) )
				{
					new FeSenderManager( record );
					new OtherFeSender( record );
					new PdfEmailSender( record );
					new AecSenderManager( record );
				}
			}
			return true;
		}
		UtilI.mostrarError( (Window)server, "No se logr\u00f3 crear carpeta indispensable para funcionamiento. Favor verificar permisos, o prender nuevamente el programa para reintentar." );
		return false;
	}
	public void closeCompanyLocked( int j ) throws Exception
	{
		try
		{
			lock.acquire();
			closeCompany( j );
			lock.release();
		}
		catch( Exception e )
		{
			lock.release();
		}
	}
	/** Cierra la base de datos con el n&uacute;mero indicado. */
	public void closeCompany( int j ) throws Exception
	{
		if( !((Boolean)empresas.get( j )) .booleanValue() )
			return;
		DocumentRecord record = (DocumentRecord)companies.get( j );
		// Global flag, set when any single company is closed.
		CatalogoWebPusher.stopped = true;
		FeSenderManager.stopByCompany( record );
		OtherFeSender.stopByCompany( record );
		PdfEmailSender.cancelFor( record );
		AecSenderManager.stopForCompany( record );
		// Decided with the static configuration session, not a session for this company.
		if( Configuracion.envioHabilitado( db ) )
		{
			BackgroundTask.stopSession( record );
			DteVerifier.stopForSession( record );
			FolioAlertTask.stopFor( record );
			CertExpiryNotifier.stopForCompany( record );
		}
		DbHelper.cerrarEmpresa( record.rut );
		// Cleared only after cerrarEmpresa succeeds, so if it throws the company still counts as
		// open.
		empresas.set( j, Boolean.valueOf( false ) );
		DbSession dbs = new DbSession();
		dbs.nombreBD = record.rut;
		DbHelper.registro( dbs ) .cerrar();
	}
}
