/*
 * Starts the billing server on a background thread and manages the per-company H2 databases it
 * serves. run() unpacks scripts, connects the configuration database, reads host and port settings
 * in loadConfig, creates the RMI registry and binds services in startServer, and loads the company
 * list. It then opens each company database and hands control to the backup loop before stopping.
 * Opening a company through openCompanyDb registers its connector, upgrades schema and data on the
 * first open of the run, seeds the tax catalog, creates its folders and starts background senders,
 * which closeCompany stops again. The static vectors companies and empresas are parallel by index,
 * open and close are serialized by the lock semaphore, and started2 makes guarded opens refuse
 * once a shutdown has begun.
 */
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
import java.math.BigDecimal;
import java.net.InetAddress;
import java.rmi.RMISecurityManager;
import java.rmi.registry.LocateRegistry;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import reutil.AppException;
import reutil.CodeValidator;
import reutil.SqlTime;
import facturacion.ent.Impuesto;
import facturacion.ent.Retencion;
import facturacion.ent.AsignacionCentroCosto;
import facturacion.ent.Boleta;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocTax;
import facturacion.ent.DocumentRef;
import facturacion.ent.Product;
import facturacion.ent.ProductStock;
import facturacion.ent.Supplier;
import facturacion.ent.TaxDocument;
import reutil.BookData;
import reutil.DataTable;
import reutil.DateValue;
import reutil.SqlFormat;
import reutil.BranchInfo;

/** Arranque del servidor y apertura de las bases de datos de empresas. */
public class ServerConfig implements Runnable
{
	/** Rut de las empresas que ya fueron abiertas en esta ejecuci\u00f3n. */
	private Vector mensajes = new Vector();
	/**
	 * Window that owns this instance; it may be null in headless mode, so most direct calls check
	 * it first or go through log().
	 */
	private Servidor server;
	/**
	 * Stores the forced host ("host" or "host:port"), server name and key in static fields, so the
	 * last constructed instance wins for every reader; loadConfig later applies forcedHost over
	 * the values read from CONFIG.
	 */
	public ServerConfig( String servidorForzado, String nombreServer, String key )
	{
		ServerConfig.forcedHost = servidorForzado;
		ServerConfig.nombreServer = nombreServer;
		keyServer = key;
	}
	/** Inicia el thread ejecutor. */
	public void launch( Servidor servidor )
	{
		// The field is assigned before the thread starts because run(), executing on the new
		// thread, reads server from its first failure path onward.
		this.server = servidor;
		(new Thread( this )).start();
	}
	/**
	 * Startup sequence in which every stage depends on the ones before it; a failing stage shows
	 * or logs its problem, usually sets a menu mode on the window and returns. On success the
	 * method ends inside the backup loop and then stops the server.
	 */
	public void run()
	{
		// Fills the static configuration session later used by loadCompanies, loadConfig,
		// findCompany and closeCompany; publishing it in Configuracion makes the same session
		// visible to the reload below.
		db.user = "ADMIN_SERVIDOR";
		db.companyRut = "LAYLA_SERVIDOR";
		db.mode = 1;
		Configuracion.database = db;
		String passScript = "<SCRIPT_PASSWORD>";
		try
		{
			// Template creation and script restore run before any database connection exists,
			// since the configuration H2 file at dbUrl is opened only afterwards; a failure here
			// returns without changing the menu mode.
			DatabaseTemplates.createMissing( new File( System.getProperty( "user.dir" ) ) );
			BackupManager.restoreScriptsFrom( "datos", passScript );
		}
		catch( Exception e )
		{
			UtilI.mostrarError( (Window)server, "NO SE PUDO DESCOMPRIMIR SCRIPT.\n" + e.getMessage() );
			return;
		}
		try
		{
			// connectConfigDb registers the connector that Configuracion.reload and loadConfig
			// query through the static session, so these two calls must keep this order.
			connectConfigDb();
			Configuracion.reload();
		}
		catch( Exception e )
		{
			UtilI.mostrarExcepcion( server, e );
			server.setMenuMode( 4 );
			return;
		}
		EstadoServidor.activo = true;
		// A false result means CONFIG could not be read; loadConfig has already shown the message
		// and closed whatever was open.
		if( !loadConfig() )
		{
			if( server != null )
				server.setMenuMode( 4 );
			return;
		}
		// startServer logs its own reason for failing; mode 2 here matches the mode it sets just
		// before trying the registry.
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
			// A failure is only shown, so companies may be left empty, and the check below then
			// treats that as a first run.
			loadCompanies();
		}
		catch( Exception e )
		{
			UtilI.mostrarExcepcion( server, e );
		}
		// First-run path: with no companies the user is asked to register one (headless mode only
		// prints), the list is read again, and the process exits after closing every connection if
		// it is still empty or cannot be read.
		if( companies.size() == 0 )
		{
			if( UtilI.headless )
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
			if( companies.size() == 0 )
			{
				DbHelper.cerrarTodo();
				if( server != null )
					server.dispose();
				System.exit( 0 );
			}
		}
		// The if governs the whole try statement, so the primary server is contacted only when
		// configuration requires it and no solo_esclavo.txt exists in the working directory;
		// failing to reach it shuts everything down.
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
		// Cleared before companies are opened and tested again after the loop, where a true value
		// makes DataUpgrader run for every company.
		DocumentType.actualizacionPendiente = false;
		for( int j=0; j<companies.size(); j++ )
		{
			try
			{
				// Passing true makes the open return false without opening once a shutdown
				// (started2) has begun. An exception skips cache and log setup for this company
				// only and moves on to the next index.
				openCompanyIfNotClosing( j, true );
			}
			catch( Exception e )
			{
				UtilI.mostrarExcepcion( server, e );
				if( server != null )
					server.setMenuMode( 5 );
				continue;
			}
			// This local session shadows the static configuration db and addresses the company's
			// own database through its rut.
			DbSession db = new DbSession();
			db.companyRut = ((DocumentRecord)companies.get( j )) .rut;
			db.mode = 1;
			try
			{
				// Cache and log initialization failures are printed and ignored, so a company can
				// stay open without them; inicializarLog also ran inside openCompanyDb and runs
				// here a second time.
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
			// Reached even when some companies failed to open; the window switches to mode 3 and
			// schedules its refresh.
			server.setMenuMode( 3 );
			server.scheduleRefresh();
		}
		// The if governs the try; DataUpgrader runs for each company as user ADMIN in list order,
		// and any exception stops the remaining upgrades and leaves run() without starting the
		// window thread or the backup loop.
		if( DocumentType.actualizacionPendiente )
		try
		{
			for( int j=0; j<companies.size(); j++ )
			{
				DbSession db = new DbSession();
				db.user = "ADMIN";
				db.companyRut = ((DocumentRecord)companies.get( j )) .rut;
				db.mode = 1;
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
		// started is set just before runBackupLoop takes over this thread; stopAndExit runs only
		// after that loop returns.
		started = true;
		BackupManager.runBackupLoop( server, this, bloqueoBD, companies, passScript );
		stopAndExit();
	}
	/**
	 * Relative H2 file URL, so the configuration database lives under datos/config in the process
	 * working directory.
	 */
	final String dbUrl = "jdbc:h2:file:datos/config/bd";
	/**
	 * Company records in name order as read by loadCompanies; an index into this vector is the
	 * company number used by openCompany, closeCompany and startEnabled.
	 */
	public static Vector companies = new Vector();
	/**
	 * Open flags parallel to companies: element j is Boolean true while company j's database is
	 * registered. Both vectors are cleared and refilled together so their indexes stay aligned.
	 */
	public static Vector empresas = new Vector();
	/**
	 * Session for the configuration database, shared by every instance and filled at the start of
	 * run().
	 */
	static DbSession db = new DbSession();
	boolean started = false;
	static Servidor servidor = null;
	/**
	 * Fair single-permit semaphore around database exports; backupCompanies holds it and also
	 * passes it to BackupManager, as run() does for the backup loop.
	 */
	static Semaphore bloqueoBD = new Semaphore( 1, true );
	public static String nombreServer = null;
	public static String keyServer = null;
	/**
	 * Set true while a first-open migration runs in openCompanyDb and reset afterwards, on the
	 * failure path as well.
	 */
	public static boolean activo = false;
	/**
	 * Set by closeAll when a shutdown begins; guarded opens refuse while it is true, and
	 * startEnabled clears it before reopening companies.
	 */
	public static boolean started2 = false;
	/** Se conecta a la base de datos de configuraci&oacute;n.  */
	public void connectConfigDb() throws Exception
	{
		// The schema changes are applied on the raw first connection before the connector is
		// registered with DbHelper, so later queries through the static session already see the
		// updated CONFIG and Empresa tables.
		ConectorBD conectorBD = new ConectorBD( "LAYLA_SERVIDOR" );
		conectorBD.agregarConexion( new ParametrosConexion( "org.h2.Driver", dbUrl, "sa", "" ) );
		applySchemaChanges( conectorBD.connections.get( 0 ) );
		DbHelper.registrarConector( conectorBD, false );
	}
	/** Carga la lista de empresas desde la base de datos de configuraci&oacute;n. */
	public void loadCompanies() throws Exception
	{
		// Reads through the static configuration session, so connectConfigDb must have run first.
		Statement st = DbHelper.conexion( db ) .createStatement();
		ResultSet rs = st.executeQuery( "SELECT Rut, Nombre, cache FROM Empresa ORDER BY Nombre" );
		// Both vectors are cleared before reading, and every company starts with an open flag of
		// false whatever was open before the reload.
		companies.clear();
		empresas.clear();
		while( rs.next() )
		{
			DocumentRecord record = new DocumentRecord();
			record.rut = rs.getString( "Rut" );
			record.name = rs.getString( "Nombre" );
			record.cache = rs.getInt( "cache" );
			// With the value fixed at 22, bufferSizeFor returns 16*1024 = 16384 for every company,
			// since 22 meets n >= 11*2 but not n >= 22*2.
			record.cache = 22; // se ignora el valor le\u00eddo
			companies.add( record );
			empresas.add( Boolean.valueOf( false ) );
		}
		// Closing the Statement also closes its ResultSet under JDBC rules.
		st.close();
	}
	/** Entrega true si hay al menos una empresa abierta. */
	public boolean hasOpenCompany()
	{
		// Counts by companies.size() but reads empresas, relying on both vectors having the same
		// length.
		for( int j=0; j<companies.size(); j++ )
		{
			if( ((Boolean)empresas.get( j )) .booleanValue() )
				return true;
		}
		return false;
	}
	/**
	 * Runs closeAll while holding the open/close lock so that no company opens or closes at the
	 * same time. An exception from closeAll is caught here and is not passed on to the caller.
	 */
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
			lock.release();
		}
	}
	/** Cierra todas las bases de datos de empresas. */
	public void closeAll() throws Exception
	{
		// Set before anything is closed so that guarded opens starting meanwhile return false
		// instead of reopening a database being shut down.
		started2 = true;
		if( companies.size() > 0 )
		{
			// guarda qu\u00e9 empresas estaban abiertas antes de cerrarlas
			enabledFlags = new Vector();
			// The snapshot holds the same Boolean values as empresas at this moment; startEnabled
			// later reopens exactly the indexes that were true. With no companies the previous
			// snapshot is kept.
			for( int j=0; j<empresas.size(); j++ )
				enabledFlags.add( empresas.get( j ) );
			for( int j=0; j<companies.size(); j++ )
			{
				// Only open companies are closed; the first exception is rethrown and ends the
				// loop, so later companies stay open with their flags still true.
				boolean partir = ((Boolean)empresas.get( j )) .booleanValue();
				try
				{
					if( partir )
						closeCompany( j );
				}
				catch( Exception e )
				{
					throw e;
				}
			}
		}
	}
	/**
	 * Fair single-permit semaphore that serializes every locked open and close of company
	 * databases.
	 */
	private Semaphore lock = new Semaphore( 1, true );
	/** Exporta el contenido de las bases de datos. Este m\u00e9todo no cierra las bases de datos. */
	public boolean backupCompanies() throws Exception
	{
		// Relative temp folder, resolved to an absolute path for the export.
		File temp = new File( "temp" + File.separator );
		try
		{
			// The permit is released on both paths, in the catch before rethrowing or after a
			// successful export; a call that returns always returns true.
			bloqueoBD.acquire();
			BackupManager.exportCheckedBackup( bloqueoBD, companies, temp.getAbsolutePath() );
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
		// Opens without the shutdown check, so it still works after closeAll has set started2.
		return openCompanyIfNotClosing( j, false );
	}
	/**
	 * Holds lock around openCompanyDb. With nocheqapagado true and a shutdown under way it returns
	 * false without opening; otherwise it returns openCompanyDb's result. The permit is released
	 * on each return and before rethrowing.
	 */
	public boolean openCompanyIfNotClosing( int j, boolean nocheqapagado ) throws Exception
	{
		try
		{
			lock.acquire();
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
			throw e;
		}
	}
	/**
	 * Opens company j's H2 database if it is not open yet and returns true on success, or false
	 * when the required folders could not be created; exceptions from registration, logging or
	 * migration propagate. The locked callers in this class hold lock around it.
	 */
	public boolean openCompanyDb( int j ) throws Exception
	{
		if( ((Boolean)empresas.get( j )) .booleanValue() )
			return true;
		DocumentRecord record = (DocumentRecord)companies.get( j );
		ConectorBD conectorBD = new ConectorBD( record.rut );
		// For a record whose rut is X the URL is jdbc:h2:file:datos/emp_X/bd/bd, a path relative
		// to the working directory.
		String cadenaCon = "jdbc:h2:file:datos/emp_" + record.rut + "/bd/bd";
		conectorBD.agregarConexion( new ParametrosConexion( "org.h2.Driver", cadenaCon, "sa", "" ) );
		DbHelper.registrarConectorEmpresa( conectorBD, true, true );
		// Marked open right after registration; closeCompany relies on this flag to decide whether
		// there is anything to close.
		empresas.set( j, Boolean.valueOf( true ) );
		// tamUso is used only in the first-open branch below, where addTaxEntryForCompany sets the
		// H2 cache size from it.
		int tamUso = bufferSizeFor( record.cache );
		DbSession db = new DbSession();
		db.companyRut = record.rut;
		db.mode = 1;
		DbHelper.inicializarLog( db );
		// mensajes keeps the ruts opened during this run, so reopening a company after closeAll
		// skips migration and seeding.
		if( !Util.contiene( record.rut, mensajes ) ) // solo la primera vez que se abre la empresa
		{
			// The company database is locked for migration and seeding. On failure it is unlocked,
			// activo reset and the exception rethrown before the rut reaches mensajes, so the next
			// open of the same company tries the migration again.
			DbHelper.bloquear( db, true );
			activo = true;
			System.out.println( "cerrarBloqueado = true" );
			try
			{
				addTaxEntryForCompany( tamUso, db );
			}
			catch( Exception e )
			{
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
		mensajes.add( db.companyRut ); // marca la empresa como ya abierta
		// Image cleanup and folder creation run on every open, first or not.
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
		// All ten folders must exist; otherwise an error is shown and false is returned with no
		// background sender started.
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
			// The presence of ambiente_desarrollo.txt under Util.baseDir selects development mode,
			// which turns off mail sending through the static Mail.envioDeshabilitado.
			File entXmlPac = new File( Util.baseDir + File.separator + "ambiente_desarrollo.txt" );
			boolean ambienteDesarrollo = entXmlPac.exists();
			if( ambienteDesarrollo )
			{
				System.out.println( "En ambiente desarrollo. Se cancelan env\u00edos por correo." );
				Mail.envioDeshabilitado = true;
			}
			else
				System.out.println( "En ambiente producci\u00f3n." );
			// A new client object is stored in the shared static field on every successful open,
			// so the field holds the client from the most recent open.
			Configuracion.siiClient = new SiiSoapClient();
			// With solo_esclavo.txt present no sender, verifier or catalog pusher is started for
			// this company.
			if( !(new File( "solo_esclavo.txt" ) .exists()) )
			{
				// In development only the two document senders start, and only when development
				// sending is enabled; in production the full set starts when sending is enabled
				// for this company's session.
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
					new DteVerifier( record );
					new FolioAlertTask( record );
					new CertExpiryNotifier( record );
					// The email updater is both queued and started; closeCompany finds it in
					// ActualizadorEmailsAuto.queue by rut to request its stop.
					ActualizadorEmailsAuto emails = new ActualizadorEmailsAuto();
					emails.company = record;
					emails.conn = new DbSession();
					emails.conn.user = "ADMIN";
					emails.conn.companyRut = record.rut;
					emails.firstRun = true;
					ActualizadorEmailsAuto.queue.add( emails );
					new Thread( emails ).start();
				}
				// An empty pivotAddress, the default, skips catalog pushing; otherwise the address
				// is copied to a static field of CatalogoWebPusher before the pusher is created.
				if( pivotAddress.length() > 0 )
				{
					CatalogoWebPusher.pivotAddress = pivotAddress;
					new CatalogoWebPusher( record );
				}
			}
			return true;
		}
		UtilI.mostrarError( (Window)server, "No se logr\u00f3 crear carpeta indispensable para funcionamiento. Favor verificar permisos, o prender nuevamente el programa para reintentar." );
		return false;
	}
	/**
	 * Same pattern as closeAllLocked: closeCompany runs under lock, and an exception it throws is
	 * caught here and not passed on.
	 */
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
		// Does nothing for a company that is not open. Background work is stopped before the
		// database is closed so that no sender keeps using the connection.
		if( !((Boolean)empresas.get( j )) .booleanValue() )
			return;
		DocumentRecord record = (DocumentRecord)companies.get( j );
		// This static flag is set without any reference to the record being closed.
		CatalogoWebPusher.stopped = true;
		FeSenderManager.detenerEnvioEmpresa( record );
		OtherFeSender.stopByCompany( record );
		PdfEmailSender.cancelFor( record );
		AecSenderManager.stopForCompany( record );
		// The check uses the static configuration session rather than a company session; when it
		// is true the verifier, alert and notifier tasks and the queued email updaters for this
		// rut are stopped.
		if( Configuracion.envioHabilitado( db ) )
		{
			BackgroundTask.stopSession( record );
			DteVerifier.stopForSession( record );
			FolioAlertTask.stopFor( record );
			CertExpiryNotifier.stopForCompany( record );
			// Walking the queue backwards lets remove(i) run without shifting entries not yet
			// visited; ruts compare without regard to case.
			for( int i = ActualizadorEmailsAuto.queue.size() - 1; i >= 0; i-- )
				if( ((ActualizadorEmailsAuto)ActualizadorEmailsAuto.queue.get( i )).company.rut.equalsIgnoreCase( record.rut ) )
					((ActualizadorEmailsAuto)ActualizadorEmailsAuto.queue.remove( i )).stopRequested = true;
		}
		// After the database is closed the open flag is cleared and the company's log registry,
		// reached through a fresh session carrying only the rut, is closed.
		DbHelper.cerrarEmpresa( record.rut );
		empresas.set( j, Boolean.valueOf( false ) );
		DbSession dbs = new DbSession();
		dbs.companyRut = record.rut;
		DbHelper.registro( dbs ) .cerrar();
	}

/**
 * Encapsula el arranque del proceso servidor: carga de configuración, creación
 * de registry RMI, registro de objetos remotos y apertura/cierre de empresas.
 * También carga el catálogo base de impuestos y retenciones.
 */

    public static int bufferSizeFor(int n) {
        // Maps a cache setting to a buffer size by descending thresholds, each double the one
        // below: n >= 704 gives 524288, >= 352 gives 262144, >= 176 gives 131072, >= 88 gives
        // 65536, >= 44 gives 32768, >= 22 gives 16384, anything lower including zero and negatives
        // gives 8192. For n = 100 the first three tests fail and n >= 88 holds, returning 65536.
        if (n >= 352 * 2) return 1024 * 1024 / 2;
        else if (n >= 176 * 2) return 128 * 1024 * 2;
        else if (n >= 88 * 2) return 128 * 1024;
        else if (n >= 44 * 2) return 64 * 1024;
        else if (n >= 22 * 2) return 32 * 1024;
        else if (n >= 11 * 2) return 16 * 1024;
        return 8 * 1024;
    }

    /**
     * Reopens the companies recorded as open by the last closeAll. started2 is cleared first so
     * guarded opens work again; indexes come from the snapshot, so the company list must not be
     * reloaded in between. The first failure is rethrown and stops the loop.
     */
    public void startEnabled() throws Exception {
        started2 = false;
        for (int i = 0; i < enabledFlags.size(); i++) {
            if ((Boolean) enabledFlags.get(i)) {
                try {
                    openCompany(i);
                } catch (Exception e) {
                    throw e;
                }
            }
        }
    }

    private boolean startServer() {
        // Local-only host names are just logged; any other name is resolved once so that an
        // unresolvable name produces a warning, while startup continues.
        if (CodeValidator.isLocalOnly(hostName)) {
            log("Uso del software definido sólo en este equipo (" + hostName + ")");
        } else {
            log("Uso del software en red (identificación del equipo : " + hostName + ").");
            try {
                java.net.InetAddress.getAllByName(hostName);
            } catch (Exception e) {
                log("ADVERTENCIA: La identificación del equipo no se puede resolver, posiblemente no funcione.");
            }
        }
        // Set before the registry is created and services are exported, so remote stubs carry this
        // host name.
        System.setProperty("java.rmi.server.hostname", hostName);
        if (server != null) {
            server.progressBar.setValue(10);
            server.setMenuMode(2);
        }
        try {
            // On failure with a non-zero backupPort the two RMI ports are swapped in CONFIG for
            // the next start: with rmiPort 1099 and backupPort 2001 the row becomes PuertoRMI=2001
            // and PuertoRMI2=1099. Each failure branch returns false.
            LocateRegistry.createRegistry(rmiPort);
        } catch (Exception e) {
            log("PROBLEMA: No se pudo prender RMIREGISTRY en el puerto " + rmiPort);
            if (backupPort != 0) {
                try {
                    DbHelper.executeUpdate(db,
                            "UPDATE CONFIG SET PuertoRMI=" + backupPort + ", PuertoRMI2=" + rmiPort);
                } catch (Exception e2) {
                    log("Puede considerar cambiar su puerto en los parámetros de conexión.");
                    return false;
                }
                log("Apague Layla-SERVIDOR y vuelva a prenderlo para intentar con el puerto " + backupPort);
                log("O bien puede considerar cambiar su puerto en la configuración de conexiones.");
                return false;
            }
            log("Puede considerar cambiar su puerto en la configuración de conexiones.");
            return false;
        }
        log("Rmiregistry iniciado en el puerto " + rmiPort + " (usuarios se conectan por este puerto)");
        // A security manager is installed only if none is set yet.
        if (System.getSecurityManager() == null) {
            System.setSecurityManager(new RMISecurityManager());
        }
        if (server != null) {
            server.progressBar.setValue(20);
        }
        log("Cargando, ESPERE UN MOMENTO POR FAVOR...");
        // A host given by name is resolved to its address; failing to resolve it ends startup
        // here.
        String codigoHost = hostName;
        if (!CodeValidator.isIpAddress(hostName)) {
            try {
                codigoHost = InetAddress.getByName(hostName).getHostAddress();
            } catch (Exception getHostException) {
                log("PROBLEMA: No se logró prender el servidor! Información técnica:\n" + getHostException.getMessage());
                return false;
            }
        }
        String rmiHostWithPort = codigoHost + ":" + rmiPort;
        int portUsed = dataPort;
        Exception ex = null;
        try {
            // Services are bound first with dataPort; if that fails and counter (PuertoDatos2) is
            // not negative, binding is retried with counter, and ex is cleared only when that
            // retry succeeds.
            RmiRegistrar.bindServices(server, rmiHostWithPort, dataPort);
        } catch (Exception e3) {
            ex = e3;
            if (counter >= 0) {
                try {
                    RmiRegistrar.bindServices(server, rmiHostWithPort, counter);
                    portUsed = counter;
                    ex = null;
                } catch (Exception cause) {
                    ex = cause;
                }
            }
        }
        if (ex == null) {
            // A port of 0 is reported as anonymous.
            if (portUsed == 0) {
                log("Puerto para intercambio de datos :  anónimo");
            } else {
                log("Puerto para intercambio de datos : " + portUsed);
            }
            log("LISTO. Los usuarios podrán acceder a la aplicación ejecutando Layla-facturación CLIENTE.");
            log("Puede minimizar esta ventana, pero no la cierre, pues debe estar prendida para que Layla-facturación funcione.");
            return true;
        }
        log("PROBLEMA: No se logró prender el servidor! Podría ser que el nombre de host indicado es erróneo o se debe cambiar el puerto de intercambio de datos. Información técnica:\n" + ex.getMessage());
        return false;
    }

    private boolean loadConfig() {
        try {
            // Reads the first row of CONFIG through the static session; an empty table makes the
            // getters throw, which leads to the failure path below.
            Statement statement = DbHelper.getConnection(db).createStatement();
            ResultSet rs = statement.executeQuery("SELECT * FROM CONFIG");
            rs.next();
            hostName = rs.getString("NombreHost");
            rmiPort = rs.getInt("PuertoRMI");
            // A forced host overrides the stored values: "srv:1200" gives hostName srv and rmiPort
            // 1200, while "srv" replaces only the host. A non-numeric port makes parseInt throw,
            // which takes the failure path.
            if (forcedHost != null) {
                if (forcedHost.indexOf(":") != -1) {
                    hostName = forcedHost.substring(0, forcedHost.indexOf(":"));
                    rmiPort = Integer.parseInt(forcedHost.substring(forcedHost.indexOf(":") + 1));
                } else {
                    hostName = forcedHost;
                }
            }
            // The remaining settings are read whether or not a host was forced; the backup path
            // and pivot address go straight into static fields.
            backupPort = rs.getInt("PuertoRMI2");
            dataPort = rs.getInt("PuertoDatos");
            counter = rs.getInt("PuertoDatos2");
            BackupManager.basePath = rs.getString("RutaRespaldos");
            pivotAddress = rs.getString("DireccionPivote");
            statement.close();
            try {
                // A failure reading the hour adjustment only warns, showing the current time so
                // the user can judge it, and the method still returns true.
                HourAdjustDialog.loadHourAdjust();
            } catch (Exception e) {
                UtilI.showMessage((Window) server,
                        "PROBLEMA: No se pudo leer configuración de ajuste de hora.\n\n"
                                + "Si la siguiente hora es incorrecta por cerca de una hora o incluso más,\n"
                                + "favor corregir el asunto de inmediato en Opciones->Ajuste de hora.\n\n"
                                + "Hora es: " + new SqlTime() + "\n\n" + e.getMessage());
            }
            return true;
        } catch (Exception e) {
            // Any failure reading CONFIG shows the message, closes companies and all connections
            // while ignoring errors there, and returns false.
            e.printStackTrace();

            UtilI.showMessage((Window) server, "PROBLEMA: No se pudo leer parámetros de conexión.\n" + e.getMessage());

            try {
                closeAllLocked();
                DbHelper.closeAll();
            } catch (Exception e2) {
            }
        }
        return false;
    }

    /**
     * Looks up a company by rut in the configuration database and returns a record with country,
     * rut and name filled, or null when no row matches.
     */
    public static DocumentRecord findCompany(String rut) throws SQLException {
        PreparedStatement statement = DbHelper.getConnection(db).prepareStatement("SELECT * FROM Empresa WHERE Rut=?");
        statement.setString(1, rut);
        ResultSet rs = statement.executeQuery();
        if (rs.next()) {
            DocumentRecord d = new DocumentRecord();
            d.country = rs.getInt("Pais");
            d.rut = rs.getString("Rut");
            d.name = rs.getString("Nombre");
            statement.close();
            return d;
        }
        statement.close();
        return null;
    }


    /**
     * Defaults replaced by loadConfig from CONFIG: RMI registry port, fallback registry port, data
     * exchange port and fallback data port.
     */
    static int rmiPort = 1099;
    static int backupPort = 2001;
    static int dataPort = 1100;
    /**
     * Fallback data port read from PuertoDatos2; startServer retries binding with it when it is
     * not negative, and a value of 0 is logged as an anonymous port.
     */
    static int counter = 0;
    static String hostName = "";
    /** The pivot server the catalog is pushed to, "host:port"; empty for none. */
    static String pivotAddress = "";
    /**
     * Optional host override from the constructor, "host" or "host:port"; null keeps the values
     * stored in CONFIG.
     */
    public static String forcedHost = null;
    /**
     * Snapshot of empresas taken by closeAll and read by startEnabled.
     */
    private Vector enabledFlags = new Vector<>();

    /**
     * Log lines go to the window when one exists, otherwise to standard output.
     */
    private void log(String message) {
        if (server != null) {
            server.appendLog(message);
        } else {
            System.out.println(message);
        }
    }

    /**
     * Closes all companies under the lock, then every DbHelper connection; if closeAllLocked
     * throws, the stack trace is printed and the connections are left as they are.
     */
    public void stop() {
        try {
            closeAllLocked();
        } catch (Exception e2) {
            e2.printStackTrace();
            return;
        }
        DbHelper.closeAll();
    }

    /**
     * Same closing as stop(), then the window's detener when a window exists, or System.exit(0) in
     * headless mode.
     */
    public void stopAndExit() {
        try {
            closeAllLocked();
        } catch (Exception e2) {
            e2.printStackTrace();
            return;
        }
        DbHelper.closeAll();
        if (server != null)
            server.detener();
        else
            System.exit(0);
    }

    /**
     * Convenience overloads for addTax: they fill tipo with 0 when not given, pass an empty unused
     * text and turn an int rate into a BigDecimal, so rate 5 becomes BigDecimal 5.
     */
    static void addTax(DbSession session, int code, String name, int rate) throws SQLException, AppException {
        addTax(session, code, 0, name, "", new BigDecimal(rate));
    }

    static void addTax(DbSession session, int code, int tipo, String name, int rate) throws SQLException, AppException {
        addTax(session, code, tipo, name, "", new BigDecimal(rate));
    }

    static void addTax(DbSession session, int code, String name, BigDecimal rate) throws SQLException, AppException {
        addTax(session, code, 0, name, "", rate);
    }

    // Inserta el impuesto solo si su código aún no existe; el quinto parámetro no se usa
    static void addTax(DbSession session, int code, int tipo, String name, String unused, BigDecimal rate) throws SQLException, AppException {
        // The code is matched as text ("" + 17 gives "17"), so a row already present for that code
        // is left untouched and nothing is inserted, which makes repeated seeding harmless.
        if (TaxDataAccess.loadTaxByCode(session, "" + code) != null) {
            return;
        }
        Impuesto impuesto = new Impuesto();
        impuesto.tipo = tipo;
        impuesto.codigoSII = "" + code;
        impuesto.nombre = name;
        impuesto.porcentaje = rate;
        TaxDataAccess.insertTax(session, impuesto);
    }

    /**
     * Overloads for addRetention that supply the empty unused text and convert int rates to
     * BigDecimal.
     */
    static void addRetention(DbSession session, int code, String name, int rate) throws SQLException, AppException {
        addRetention(session, code, name, "", new BigDecimal(rate));
    }

    static void addRetention(DbSession session, int code, String name, BigDecimal rate) throws SQLException, AppException {
        addRetention(session, code, name, "", rate);
    }

    // Inserta la retención solo si su código aún no existe; el cuarto parámetro no se usa
    static void addRetention(DbSession session, int code, String name, String unused, BigDecimal rate) throws SQLException, AppException {
        // Same skip-if-present rule as addTax, looked up among retentions by the code as text.
        if (RetencionDao.findRetencionByCodigo(session, "" + code) != null) {
            return;
        }
        Retencion retencion = new Retencion();
        retencion.codigoSII = "" + code;
        retencion.nombre = name;
        retencion.porcentaje = rate;
        RetencionDao.insertRetencion(session, retencion);
    }

    /**
     * Seeds the base catalog of taxes and retentions for a company. Each entry is inserted only if
     * its code is absent, so running it on every first open is harmless; an exception from one
     * insert stops the rest. Fractional rates are passed as BigDecimal strings, such as 31.5 for
     * code 24, because the int overloads cannot carry them.
     */
    public void seedTaxCatalog(DbSession session) throws SQLException, AppException {
        addRetention(session, 14, "IVA de margen de comercialización", 0);
        addRetention(session, 15, "IVA retenido total", 0);
        addTax(session, 17, "IVA anticipado faneamiento carne", 5);
        addTax(session, 18, "IVA anticipado carne", 5);
        addTax(session, 19, "IVA anticipado harina", 12);
        addTax(session, 23, "Oro, platino, marfil, joyas, piedras preciosas, pieles finas", 15);
        addTax(session, 24, "Licores, Piscos, Destilados, etc.", new BigDecimal("31.5"));
        addTax(session, 25, "Vinos", new BigDecimal("20.5"));
        addTax(session, 26, "Cervezas y bebidas alcohólicas", new BigDecimal("20.5"));
        addTax(session, 27, "Bebidas analcohólicas y minerales con edulcorante", 10);
        addTax(session, 271, "Bebidas analcohólicas y minerales con elevado contenido de azúcares", 18);
        // Codes 28, 35, 51 and 52 use the overload that sets tipo to 1; every other tax here gets
        // tipo 0.
        addTax(session, 28, 1, "Impuesto específico DIESEL", 0);
        addRetention(session, 30, "IVA RETENIDO LEGUMBRES", 13);
        addRetention(session, 31, "IVA RETENIDO SILVESTRES", 100);
        addRetention(session, 32, "IVA RETENIDO GANADO", 8);
        addRetention(session, 33, "IVA RETENIDO MADERA", 8);
        addRetention(session, 34, "IVA RETENIDO TRIGO", 11);
        addTax(session, 35, 1, "Impuesto específico GASOLINA", 0);
        addRetention(session, 36, "IVA RETENIDO ARROZ", 10);
        addRetention(session, 37, "IVA RETENIDO HIDROBIOLOGICAS", 10);
        addRetention(session, 38, "IVA RETENIDO CHATARRA", 100);
        addRetention(session, 39, "IVA RETENIDO PPA", 100);
        addRetention(session, 41, "IVA RETENIDO CONSTRUCCION", 100);
        addTax(session, 44, "Alfombras, tapices, Casa rodantes, Caviar, Armas de aire o gas", 15);
        addTax(session, 45, "Pirotecnia", 50);
        addRetention(session, 46, "IVA RETENIDO ORO", 100);
        addRetention(session, 47, "IVA RETENIDO CARTONES", 100);
        addRetention(session, 48, "IVA RETENIDO FRAMBUESAS", 14);
        addRetention(session, 49, "Fact.Compra sin retención", 0);
        addRetention(session, 50, "IVA de margen de comercialización de instrumentos de prepago", 0);
        addTax(session, 51, 1, "Impuesto gas natural comprimido", 0);
        addTax(session, 52, 1, "Impuesto gas licuado de petróleo", 0);
        addRetention(session, 53, "Impuesto Retenido Suplementeros Art 74 N°5 Ley de la Renta", new BigDecimal("0.5"));
    }


	/**
	 * Brings one company database up to date. The work is split into try blocks whose statements
	 * run in order; the first failing statement ends its block, some printing the message and
	 * others silent, and the next block still runs. H2 rejects adding a column that already
	 * exists, so a block opening with ALTER TABLE ADD COLUMN stops there on later runs and its
	 * data updates do not repeat. stmt is only closed at the end, and arrDetalleDoc enables the
	 * DetalleFCV pass.
	 */
	private void migrarEsquema(DbSession sesion, Statement stmt, boolean arrDetalleDoc) throws SQLException {
		try {
			DbHelper.ejecutar(sesion, "ALTER TABLE BoletaV ADD COLUMN fechaVencOrig INTEGER DEFAULT NULL");
			// The original due date is copied right after the column is added, so it runs only
			// together with that first ALTER.
			DbHelper.ejecutar(sesion, "UPDATE BoletaV SET fechaVencOrig=FechaVencimiento");

			// intercambia los tipos 39 y 41, usando 10000000 como valor temporal
			DbHelper.ejecutar(sesion, "UPDATE BoletaV SET tipo=10000000 WHERE tipo=39");
			// Trace of the swap: a row of type 39 becomes 10000000, is untouched here, then
			// becomes 41; a row of type 41 is untouched by the first statement, becomes 39 here
			// and is untouched by the third. Without the temporary value both groups would end
			// with the same type.
			DbHelper.ejecutar(sesion, "UPDATE BoletaV SET tipo=39 WHERE tipo=41");
			DbHelper.ejecutar(sesion, "UPDATE BoletaV SET tipo=41 WHERE tipo=10000000");

			// The default boleta type in Valores is swapped the same way between the two
			// electronic boleta types, so it keeps matching the renumbered rows.
			int tipoBoletaPorDefecto = DbHelper.consultarEntero(sesion, "SELECT tipoBoletaPorDefecto FROM Valores");
			if (tipoBoletaPorDefecto == DocumentType.boletaExentaElectronica)
				DbHelper.ejecutar(sesion, "UPDATE Valores SET tipoBoletaPorDefecto=" + DocumentType.boletaElectronica);
			else if (tipoBoletaPorDefecto == DocumentType.boletaElectronica)
				DbHelper.ejecutar(sesion, "UPDATE Valores SET tipoBoletaPorDefecto=" + DocumentType.boletaExentaElectronica);

			// When client 1 holds one generic RUT it is given another, fixed generic RUT below. If
			// some other client already holds that target, that client is first moved to the first
			// RUT in the list not used by any client, its sales documents' re_rut follows, and
			// break stops after that single move.
			if (DbHelper.consultarTexto(sesion, "SELECT rut FROM Cliente WHERE id=1").equals("5.555.555-5")) {
				if (DbHelper.existe(sesion, "SELECT id FROM Cliente WHERE rut='66.666.666-6'")) {
					String ruts[] = new String[] { "11.111.111-1", "22.222.222-2", "33.333.333-3", "44.444.444-4", "77.777.777-7", "88.888.888-8", "99.999.999-9" };
					for (int iRut = 0; iRut < ruts.length; iRut++) {
						String rut = ruts[iRut];
						if (!DbHelper.existe(sesion, "SELECT rut FROM Cliente WHERE rut='" + rut + "'")) {
							int id = ClienteServicio.buscarIdPorRut(sesion, "66.666.666-6");

							// rutNorm is kept in step with rut through Util.normalizarRut.
							DbHelper.ejecutar(sesion, "UPDATE Cliente SET rut='" + rut + "', rutNorm='" + Util.normalizarRut(rut) + "' WHERE id=" + id);
							DbHelper.ejecutar(sesion, "UPDATE BoletaV SET re_rut='" + rut + "' WHERE idCliente=" + id);
							DbHelper.ejecutar(sesion, "UPDATE FacturaV SET re_rut='" + rut + "' WHERE idCliente=" + id);
							DbHelper.ejecutar(sesion, "UPDATE NotaCV SET re_rut='" + rut + "' WHERE idCliente=" + id);
							DbHelper.ejecutar(sesion, "UPDATE NotaDV SET re_rut='" + rut + "' WHERE idCliente=" + id);
							DbHelper.ejecutar(sesion, "UPDATE GuiaV SET re_rut='" + rut + "' WHERE idCliente=" + id);
							break;
						}
					}
				}
				// Client 1 and its boletas receive the target RUT, with the normalized form
				// written directly.
				DbHelper.ejecutar(sesion, "UPDATE Cliente SET rut='66.666.666-6', rutNorm='666666666' WHERE id=1");
				DbHelper.ejecutar(sesion, "UPDATE BoletaV SET re_rut='66.666.666-6' WHERE idCliente=1");
			}

			// Permission rows are inserted without an existence check, so if an id already exists
			// the insert fails and the rest of this block is skipped.
			DbHelper.ejecutar(sesion, "INSERT INTO Permiso (id, descripcion) VALUES (" + 4020 + ", '[MAS] Generar Informe de Entradas y Salidas para el Ministerio')");
			DbHelper.ejecutar(sesion, "INSERT INTO AsignacionPermiso (idPermiso, idUsuario) VALUES (" + 4020 + ", 'ADMIN')");

			DbHelper.ejecutar(sesion, "ALTER TABLE GuiaC ADD COLUMN deImp INTEGER DEFAULT 0");

			// The layout tables come after the permission inserts, so they are created only when
			// every earlier statement in this block succeeded.
			DbHelper.ejecutar(
			  sesion,
			  "CREATE CACHED TABLE PosisImpBE("
				+ "    id INTEGER DEFAULT NULL NOT NULL,"
				+ "    porteX INTEGER DEFAULT 0,"
				+ "    porteY INTEGER DEFAULT 0,"
				+ "    conLogo INTEGER DEFAULT 0,"
				+ "    logoX INTEGER DEFAULT 0,"
				+ "    logoY INTEGER DEFAULT 0,"
				+ "    unidadSII VARCHAR_IGNORECASE(50) DEFAULT '',"
				+ "    porteLetraCabecera INTEGER DEFAULT 0,"
				+ "    porteLetraDetalles INTEGER DEFAULT 0,"
				+ "    interlineadoCabecera INTEGER DEFAULT 0,"
				+ "    interlineadoDetalles INTEGER DEFAULT 0,"
				+ "    colorRecuadroSup INTEGER DEFAULT 0,"
				+ "    colCodigo INTEGER DEFAULT 0,"
				+ "    colValorDesc INTEGER DEFAULT 0,"
				+ "    colPorcDesc INTEGER DEFAULT 0,"
				+ "    colPorcImpAdic INTEGER DEFAULT 0,"
				+ "    anchoColCodigo INTEGER DEFAULT 0,"
				+ "    anchoColValorDesc INTEGER DEFAULT 0,"
				+ "    anchoColPorcDesc INTEGER DEFAULT 0,"
				+ "    anchoColPorcImpAdic INTEGER DEFAULT 0,"
				+ "    ahorrarLineas INTEGER DEFAULT 0,"
				+ "    anchoLogoMax INTEGER DEFAULT 0,"
				+ "    altoLogoMax INTEGER DEFAULT 0,"
				+ "    lineaEntreDets INTEGER DEFAULT 0,"
				+ "    colNItem INTEGER DEFAULT 0,"
				+ "    recibidoLargo INTEGER DEFAULT 0,"
				+ "    soloMayusculas INTEGER DEFAULT 0,"
				+ "    obs VARCHAR_IGNORECASE(2000) DEFAULT '',"
				+ "    porteLetraObs INTEGER DEFAULT 0,"
				+ "    MONTOENPAL INTEGER DEFAULT 0,"
				+ "    MAXFILASXDET INTEGER DEFAULT 0,"
				+ "    MAXCARACXDET INTEGER DEFAULT 0,"
				+ "    ESTILOCABECDET INTEGER DEFAULT 0,"
				+ "    porteLetraRef INTEGER DEFAULT 0,"
				+ "    signoPesoDet INTEGER DEFAULT 0,"
				+ "    mostrarSumaCant INTEGER DEFAULT 0,"
				+ "    altoLogoAbajoMax INTEGER DEFAULT 0"
				+ ")"
			);
			// Keys are added by separate statements after each CREATE; the three text tables
			// reference PosisImpBE with ON UPDATE CASCADE, so a changed layout id carries over to
			// their rows.
			DbHelper.ejecutar(sesion, "ALTER TABLE PosisImpBE ADD PRIMARY KEY (id)");

			DbHelper.ejecutar(
			  sesion,
			  "CREATE CACHED TABLE TextoArribaBE("
				+ "    idPosis INTEGER DEFAULT NULL NOT NULL,"
				+ "    nItem INTEGER DEFAULT NULL NOT NULL,"
				+ "    texto VARCHAR_IGNORECASE(250) DEFAULT '',"
				+ "    porte INTEGER DEFAULT 0,"
				+ "    color INTEGER DEFAULT 0,"
				+ "    x INTEGER DEFAULT 0,"
				+ "    y INTEGER DEFAULT 0,"
				+ "    negrita INTEGER DEFAULT 0,"
				+ "    align INTEGER DEFAULT 0"
				+ ")"
			);
			DbHelper.ejecutar(sesion, "ALTER TABLE TextoArribaBE ADD PRIMARY KEY (idPosis,nItem)");
			DbHelper.ejecutar(sesion, "ALTER TABLE TextoArribaBE ADD FOREIGN KEY (idPosis) REFERENCES PosisImpBE (id) ON UPDATE CASCADE");

			DbHelper.ejecutar(
			  sesion,
			  "CREATE CACHED TABLE TextoCabeBE("
				+ "    idPosis INTEGER DEFAULT NULL NOT NULL,"
				+ "    nItem INTEGER DEFAULT NULL NOT NULL,"
				+ "    etiqueta VARCHAR_IGNORECASE(250) DEFAULT '',"
				+ "    xEtiqueta INTEGER DEFAULT 0,"
				+ "    xContenido INTEGER DEFAULT 0,"
				+ "    codContenido INTEGER DEFAULT 0,"
				+ "    nFila INTEGER DEFAULT 0,"
				+ "    negrita INTEGER DEFAULT 0)"
			);
			DbHelper.ejecutar(sesion, "ALTER TABLE TextoCabeBE ADD PRIMARY KEY (idPosis,nItem)");
			DbHelper.ejecutar(sesion, "ALTER TABLE TextoCabeBE ADD FOREIGN KEY (idPosis) REFERENCES PosisImpBE (id) ON UPDATE CASCADE");

			DbHelper.ejecutar(
			  sesion,
			  "CREATE CACHED TABLE TextoAdicBE("
				+ "    idPosis INTEGER DEFAULT NULL NOT NULL,"
				+ "    nItem INTEGER DEFAULT NULL NOT NULL,"
				+ "    texto VARCHAR_IGNORECASE(250) DEFAULT '',"
				+ "    porte INTEGER DEFAULT 0,"
				+ "    color INTEGER DEFAULT 0,"
				+ "    x INTEGER DEFAULT 0,"
				+ "    y INTEGER DEFAULT 0,"
				+ "    negrita INTEGER DEFAULT 0,"
				+ "    align INTEGER DEFAULT 0)"
			);
			DbHelper.ejecutar(sesion, "ALTER TABLE TextoAdicBE ADD PRIMARY KEY (idPosis,nItem)");
			DbHelper.ejecutar(sesion, "ALTER TABLE TextoAdicBE ADD FOREIGN KEY (idPosis) REFERENCES PosisImpBE (id) ON UPDATE CASCADE");

			// A default layout with id 1 is inserted, followed by its header items numbered 1 to
			// 13, all tied to idPosis 1.
			DbHelper.ejecutar(
			  sesion,
			  "INSERT INTO PosisImpBE (id, porteX, porteY, unidadSII, porteLetraCabecera, porteLetraDetalles, interlineadoCabecera, interlineadoDetalles, colorRecuadroSup, colCodigo, anchoColCodigo, colPorcDesc, conLogo, logoX, logoY, anchoLogoMax, altoLogoMax, porteLetraRef, porteLetraObs) "
				+ "VALUES (1, 215, 279, 'SANTIAGO ORIENTE', 8, 8, 10, 10, 1, 1, 23, 1, 1, 12, 14, 40, 25, 7, 7)"
			);
			DbHelper.ejecutar(sesion, "INSERT INTO TextoCabeBE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES (1, 1, '', 15, 31, 1, 1, 0)");
			DbHelper.ejecutar(sesion, "INSERT INTO TextoCabeBE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES (1, 2, '', 15, 31, 2, 2, 0)");
			DbHelper.ejecutar(sesion, "INSERT INTO TextoCabeBE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES (1, 3, '', 15, 31, 3, 5, 0)");
			DbHelper.ejecutar(sesion, "INSERT INTO TextoCabeBE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES (1, 4, '', 15, 31, 4, 3, 0)");
			DbHelper.ejecutar(sesion, "INSERT INTO TextoCabeBE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES (1, 5, '', 15, 31, 5, 4, 0)");
			DbHelper.ejecutar(sesion, "INSERT INTO TextoCabeBE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES (1, 6, '', 15, 31, 7, 6, 0)");
			DbHelper.ejecutar(sesion, "INSERT INTO TextoCabeBE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES (1, 7, '', 129, 154, 9, 2, 0)");
			DbHelper.ejecutar(sesion, "INSERT INTO TextoCabeBE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES (1, 8, '', 129, 154, 11, 5, 0)");
			DbHelper.ejecutar(sesion, "INSERT INTO TextoCabeBE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES (1, 9, '', 129, 154, 12, 4, 0)");
			DbHelper.ejecutar(sesion, "INSERT INTO TextoCabeBE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES (1, 10, '', 129, 154, 13, 3, 0)");
			DbHelper.ejecutar(sesion, "INSERT INTO TextoCabeBE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES (1, 11, '', 129, 154, 14, 6, 0)");
			DbHelper.ejecutar(sesion, "INSERT INTO TextoCabeBE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES (1, 12, '', 129, 154, 15, 1, 0)");
			DbHelper.ejecutar(sesion, "INSERT INTO TextoCabeBE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES (1, 13, '', 129, 154, 16, 6, 0)");
		} catch (Exception ex) {
		}

		try {
			// Audit columns fhRegistro and idUsuarioAg are added to four account movement tables,
			// each idUsuarioAg referencing Usuario.nick.
			DbHelper.ejecutar(sesion, "ALTER TABLE CargoCuenta ADD COLUMN fhRegistro BIGINT DEFAULT NULL");
			DbHelper.ejecutar(sesion, "ALTER TABLE CargoCuenta ADD COLUMN idUsuarioAg VARCHAR_IGNORECASE(50) DEFAULT NULL");
			DbHelper.ejecutar(sesion, "ALTER TABLE CargoCuenta ADD FOREIGN KEY (idUsuarioAg) REFERENCES Usuario (nick) ON UPDATE CASCADE");
			DbHelper.ejecutar(sesion, "ALTER TABLE AbonoCuenta ADD COLUMN fhRegistro BIGINT DEFAULT NULL");
			DbHelper.ejecutar(sesion, "ALTER TABLE AbonoCuenta ADD COLUMN idUsuarioAg VARCHAR_IGNORECASE(50) DEFAULT NULL");
			DbHelper.ejecutar(sesion, "ALTER TABLE AbonoCuenta ADD FOREIGN KEY (idUsuarioAg) REFERENCES Usuario (nick) ON UPDATE CASCADE");
			DbHelper.ejecutar(sesion, "ALTER TABLE Deposito ADD COLUMN fhRegistro BIGINT DEFAULT NULL");
			DbHelper.ejecutar(sesion, "ALTER TABLE Deposito ADD COLUMN idUsuarioAg VARCHAR_IGNORECASE(50) DEFAULT NULL");
			DbHelper.ejecutar(sesion, "ALTER TABLE Deposito ADD FOREIGN KEY (idUsuarioAg) REFERENCES Usuario (nick) ON UPDATE CASCADE");
			DbHelper.ejecutar(sesion, "ALTER TABLE Giro ADD COLUMN fhRegistro BIGINT DEFAULT NULL");
			DbHelper.ejecutar(sesion, "ALTER TABLE Giro ADD COLUMN idUsuarioAg VARCHAR_IGNORECASE(50) DEFAULT NULL");
			DbHelper.ejecutar(sesion, "ALTER TABLE Giro ADD FOREIGN KEY (idUsuarioAg) REFERENCES Usuario (nick) ON UPDATE CASCADE");

			// Existing rows get fhRegistro from their fecha multiplied by 1000000, which appends
			// six zero digits to the fecha value.
			DbHelper.ejecutar(sesion, "UPDATE AbonoCuenta SET fhregistro=CAST(fecha AS BIGINT)*1000000");
			DbHelper.ejecutar(sesion, "UPDATE CargoCuenta SET fhregistro=CAST(fecha AS BIGINT)*1000000");
			DbHelper.ejecutar(sesion, "UPDATE Deposito SET fhregistro=CAST(fecha AS BIGINT)*1000000");
			DbHelper.ejecutar(sesion, "UPDATE Giro SET fhregistro=CAST(fecha AS BIGINT)*1000000");

			// Zero values in three layout settings are replaced by defaults, leaving non-zero
			// settings unchanged.
			DbHelper.ejecutar(sesion, "UPDATE PosisImpBE SET altoLogoAbajoMax=12 WHERE altoLogoAbajoMax=0");
			DbHelper.ejecutar(sesion, "UPDATE PosisImpBE SET porteLetraObs=7 WHERE porteLetraObs=0");
			DbHelper.ejecutar(sesion, "UPDATE PosisImpBE SET porteLetraRef=7 WHERE porteLetraRef=0");
		} catch (Exception ex) {
		}

		try {
			// This block contains nested try statements, so the optional GuiaV and Valores columns
			// and cuentaDeuda can fail without ending the outer block.
			DbHelper.ejecutar(sesion, "ALTER TABLE DetalleEnvioAEC ADD COLUMN intentosUpload INTEGER DEFAULT 0");
			DbHelper.ejecutar(sesion, "UPDATE DetalleEnvioAEC SET rechazado=0 WHERE aceptado=1");

			DbHelper.ejecutar(sesion, "ALTER TABLE OpcionesStock ADD COLUMN codRapidoVStock INTEGER DEFAULT 0");

			try {
				DbHelper.ejecutar(sesion, "ALTER TABLE GuiaV ADD COLUMN emailEnvioFE VARCHAR_IGNORECASE(250) DEFAULT ''");
				DbHelper.ejecutar(sesion, "ALTER TABLE GuiaV ADD COLUMN obsBultos VARCHAR_IGNORECASE(250) DEFAULT ''");
				DbHelper.ejecutar(sesion, "ALTER TABLE Valores ADD COLUMN obsBultos VARCHAR_IGNORECASE(250) DEFAULT ''");
			} catch (Exception ex) {
			}

			try {
				DbHelper.ejecutar(sesion, "ALTER TABLE GuiaV ADD COLUMN cuentaDeuda INTEGER DEFAULT 0");
			} catch (Exception ex) {
			}

			DbHelper.ejecutar(sesion, "ALTER TABLE PagoEliminadoC ADD COLUMN idBancoDest INTEGER DEFAULT NULL");
			DbHelper.ejecutar(sesion, "ALTER TABLE PagoEliminadoC ADD FOREIGN KEY (idBancoDest) REFERENCES Banco (id) ON UPDATE CASCADE");

			// Accounts whose POP host is the public Gmail one and whose IMAP host is empty get the
			// matching IMAP host.
			DbHelper.ejecutar(sesion, "UPDATE CuentaEmail SET hostImap='imap.googlemail.com' WHERE hostPop3='pop.gmail.com' AND hostImap=''");

			DbHelper.ejecutar(sesion, "ALTER TABLE PagoC ADD COLUMN idBancoDest INTEGER DEFAULT NULL");
			DbHelper.ejecutar(sesion, "ALTER TABLE PagoC ADD FOREIGN KEY (idBancoDest) REFERENCES Banco (id) ON UPDATE CASCADE");

			DbHelper.ejecutar(sesion, "ALTER TABLE NotaCV ADD COLUMN refBoleta INTEGER DEFAULT 0");

			DbHelper.ejecutar(sesion, "ALTER TABLE DetalleSolNCV ADD COLUMN nDocB INTEGER DEFAULT NULL");
			DbHelper.ejecutar(sesion, "ALTER TABLE DetalleSolNCV ADD COLUMN tipoDocB INTEGER DEFAULT NULL");
			DbHelper.ejecutar(sesion, "ALTER TABLE DetalleSolNCV ADD FOREIGN KEY (nDocB,tipoDocB) REFERENCES BoletaV (numero,tipo) ON UPDATE CASCADE");
			DbHelper.ejecutar(sesion, "ALTER TABLE CuadreSolNCV ADD COLUMN nDocB INTEGER DEFAULT NULL");
			DbHelper.ejecutar(sesion, "ALTER TABLE CuadreSolNCV ADD COLUMN tipoDocB INTEGER DEFAULT NULL");
			DbHelper.ejecutar(sesion, "ALTER TABLE CuadreSolNCV ADD COLUMN nItemB INTEGER DEFAULT NULL");
			DbHelper.ejecutar(sesion, "ALTER TABLE CuadreSolNCV ADD FOREIGN KEY (nDocB,tipoDocB,nItemB) REFERENCES DetalleBV (nDoc,tipoDoc,nItem) ON UPDATE CASCADE");

			DbHelper.ejecutar(sesion, "ALTER TABLE DetalleNCV ADD COLUMN nDocB INTEGER DEFAULT NULL");
			DbHelper.ejecutar(sesion, "ALTER TABLE DetalleNCV ADD COLUMN tipoDocB INTEGER DEFAULT NULL");
			DbHelper.ejecutar(sesion, "ALTER TABLE DetalleNCV ADD FOREIGN KEY (nDocB,tipoDocB) REFERENCES BoletaV (numero,tipo) ON UPDATE CASCADE");
			DbHelper.ejecutar(sesion, "ALTER TABLE CuadreNCV ADD COLUMN nDocB INTEGER DEFAULT NULL");
			DbHelper.ejecutar(sesion, "ALTER TABLE CuadreNCV ADD COLUMN tipoDocB INTEGER DEFAULT NULL");
			DbHelper.ejecutar(sesion, "ALTER TABLE CuadreNCV ADD COLUMN nItemB INTEGER DEFAULT NULL");
			DbHelper.ejecutar(sesion, "ALTER TABLE CuadreNCV ADD FOREIGN KEY (nDocB,tipoDocB,nItemB) REFERENCES DetalleBV (nDoc,tipoDoc,nItem) ON UPDATE CASCADE");

			// Taxes with an empty name are named from their code, so codigoSII 27 becomes
			// 'cod.27'.
			DbHelper.ejecutar(sesion, "UPDATE Impuesto SET nombre='cod.'||codigoSII WHERE nombre=''");

			DbHelper.ejecutar(sesion, "ALTER TABLE NotaVenta ADD COLUMN RE_idComuna INTEGER DEFAULT NULL");

			// For each non-annulled sales note the comuna name is mapped to an id, first by a name
			// query and then by findIdComuna; -1 from both means no match and the row is left as
			// it is.
			DataTable cdTmpNV = DbHelper.consultar(sesion, "SELECT a.numero, a.tipo, a.RE_comuna FROM NotaVenta a WHERE a.anulada=0");
			for (int iTmpNV = 0; iTmpNV < cdTmpNV.filas(); iTmpNV++) {
				long nNV = cdTmpNV.getLong(iTmpNV, 0);
				int tipo = cdTmpNV.getInt(iTmpNV, 1);
				String comuna = "" + cdTmpNV.getValor(iTmpNV, 2);
				int idComuna = ComunaService.queryIdComunaPorNombre(sesion, comuna);
				if (idComuna == -1)
					idComuna = ComunaService.findIdComuna(sesion, comuna);
				if (idComuna != -1)
					DbHelper.ejecutar(sesion, "UPDATE NotaVenta SET RE_idComuna=" + idComuna + " WHERE numero=" + nNV + " AND tipo=" + tipo);
			}

			// Notes marked for delivery with an empty destination take the customer address and
			// comuna; quotes in the address are doubled to keep the SQL literal valid.
			DataTable cd2TmpNV = DbHelper.consultar(sesion,
				"SELECT a.numero, a.tipo, a.RE_direccion, a.RE_idComuna FROM NotaVenta a WHERE a.TR_despachamos=1 AND a.TR_direccionDestino='' AND a.RE_idComuna IS NOT NULL");
			for (int iTmpNV = 0; iTmpNV < cd2TmpNV.filas(); iTmpNV++) {
				long nNV = cd2TmpNV.getLong(iTmpNV, 0);
				int tipo = cd2TmpNV.getInt(iTmpNV, 1);
				String dir = "" + cd2TmpNV.getValor(iTmpNV, 2);
				int idComuna = cd2TmpNV.getInt(iTmpNV, 3);
				DbHelper.ejecutar(sesion, "UPDATE NotaVenta SET TR_direccionDestino='" + dir.replace("'", "''") + "', TR_idComunaDestino=" + idComuna + " WHERE numero=" + nNV + " AND tipo=" + tipo);
			}

			DbHelper.ejecutar(sesion, "ALTER TABLE TipoDocFEEsp ADD COLUMN obs VARCHAR_IGNORECASE(250) DEFAULT ''");

			// Reference document types are added through agregarTipoDocFEEsp, which skips codes
			// already present.
			agregarTipoDocFEEsp(sesion, 804, "Resolución");
			agregarTipoDocFEEsp(sesion, 805, "Proceso ChileCompra");
			agregarTipoDocFEEsp(sesion, 806, "Ficha ChileCompra");

			agregarTipoDocFEEsp(sesion, 807, "DUS");
			agregarTipoDocFEEsp(sesion, 808, "B/L (Conocimiento de embarque)");
			agregarTipoDocFEEsp(sesion, 809, "AWB (Air Will Bill)");
			agregarTipoDocFEEsp(sesion, 810, "MIC/DTA");
			agregarTipoDocFEEsp(sesion, 811, "Carta de Porte");
			agregarTipoDocFEEsp(sesion, 812, "Resolución SNA donde califica Serv.de Exportación");
			agregarTipoDocFEEsp(sesion, 813, "Pasaporte");
			agregarTipoDocFEEsp(sesion, 814, "Certificado de Depósito Bolsa Prod. Chile");
			agregarTipoDocFEEsp(sesion, 815, "Vale de Prenda Bolsa Prod. Chile");

			DbHelper.ejecutar(sesion, "INSERT INTO Permiso (id, descripcion) VALUES (" + 465 + ", '[BANCOYC] Corregir en masa Fecha y Cuenta de Depósitos registrados, con fecha del día y hasta 7 días atrás')");
			DbHelper.ejecutar(sesion, "INSERT INTO Permiso (id, descripcion) VALUES (" + 466 + ", '[BANCOYC] Corregir en masa Fecha y Cuenta de Depósitos registrados')");
			DbHelper.ejecutar(sesion, "INSERT INTO AsignacionPermiso (idPermiso, idUsuario) VALUES (" + 465 + ", 'ADMIN')");
			DbHelper.ejecutar(sesion, "INSERT INTO AsignacionPermiso (idPermiso, idUsuario) VALUES (" + 466 + ", 'ADMIN')");

			DbHelper.ejecutar(sesion, "ALTER TABLE Valores2 ADD COLUMN impTimbreEnDTERec INTEGER DEFAULT 0");

			DbHelper.ejecutar(sesion, "ALTER TABLE Valores ADD COLUMN avisarFaltaStockNV INTEGER DEFAULT 0");

			// Deleted documents with type 0 get the default type from DocumentType.
			DbHelper.ejecutar(sesion, "UPDATE DocEliminado SET tipoDoc=" + DocumentType.tipoDocEliminadoDefecto + " WHERE tipoDoc=0");

			DbHelper.ejecutar(sesion,
				"INSERT INTO Permiso (id, descripcion) VALUES (" + 4013
					+ ", '[FICHAS] Asignar Tipo de Cliente e indicador de Activo/Inactivo en masa desde listado de clientes')");
			// The new permission 4013 is granted to every user who already holds permission 102,
			// with quotes in user ids doubled for the literal.
			DataTable csTmp = DbHelper.consultar(sesion, "SELECT idUsuario FROM AsignacionPermiso WHERE idPermiso=" + 102);
			for (int iTmp = 0; iTmp < csTmp.filas(); iTmp++) {
				String idUsuario = "" + csTmp.getValor(iTmp, 0);
				DbHelper.ejecutar(sesion, "INSERT INTO AsignacionPermiso (idPermiso, idUsuario) VALUES (" + 4013 + ", '" + idUsuario.replace("'", "''") + "')");
			}

			DbHelper.ejecutar(sesion, "ALTER TABLE Usuario ADD COLUMN confImpFESinEnv INTEGER DEFAULT 0");
			// Existing users all get 1 for the new setting, while the column default 0 applies to
			// users added later.
			DbHelper.ejecutar(sesion, "UPDATE Usuario SET confImpFESinEnv=1");

			DbHelper.ejecutar(sesion, "ALTER TABLE IngresoEquipoC ADD COLUMN idTecnico INTEGER DEFAULT NULL");
			DbHelper.ejecutar(sesion, "ALTER TABLE IngresoEquipoC ADD FOREIGN KEY (idTecnico) REFERENCES Empleado (id) ON UPDATE CASCADE");
			// Intakes that are not annulled are assigned technician 1.
			DbHelper.ejecutar(sesion, "UPDATE IngresoEquipoC SET idTecnico=1 WHERE anulado=0");

			DbHelper.ejecutar(sesion, "ALTER TABLE Valores ADD COLUMN nCopiasN INTEGER DEFAULT 0");
			// nCopiasN is set to 2 for the existing Valores rows.
			DbHelper.ejecutar(sesion, "UPDATE Valores SET nCopiasN=2");

			DbHelper.ejecutar(sesion,
				"INSERT INTO Permiso (id, descripcion) VALUES (" + 700 + ", '[SII] Reenviar al SII un documento rechazado')");
			DbHelper.ejecutar(sesion, "INSERT INTO AsignacionPermiso (idPermiso, idUsuario) VALUES (" + 700 + ", 'ADMIN')");

			try {
				// Dropping the obsolete columns sits in its own try, since it fails once they are
				// gone.
				DbHelper.ejecutar(sesion, "ALTER TABLE DTV DROP COLUMN esCotizacion");
				DbHelper.ejecutar(sesion, "ALTER TABLE DTV DROP COLUMN esNotaVenta");
			} catch (Exception ex) {
			}

			DbHelper.ejecutar(sesion, "ALTER TABLE NotaCV ADD COLUMN montoNF BIGINT DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE NotaCV ADD COLUMN montoPer BIGINT DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE NotaCV ADD COLUMN saldoAnt BIGINT DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE NotaCV ADD COLUMN montoAPagar BIGINT DEFAULT 0");

			DbHelper.ejecutar(sesion, "ALTER TABLE BoletaV ADD COLUMN montoNF BIGINT DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE BoletaV ADD COLUMN montoPer BIGINT DEFAULT 0");
		} catch (Exception ex) {
		}

		try {
			// This block prints the message of whichever statement stops it.
			DbHelper.ejecutar(sesion, "ALTER TABLE IngresoEquipoC ADD COLUMN tpmh INTEGER DEFAULT 0");

			DbHelper.ejecutar(sesion, "INSERT INTO Permiso (id, descripcion) VALUES (" + 1407 + ", '[RE] Leer/Listar Ingresos de Equipos en que es Técnico')");
			DbHelper.ejecutar(sesion, "INSERT INTO Permiso (id, descripcion) VALUES (" + 1408 + ", '[RE] Modificar Historial de Equipos en Ingresos de Equipos con él como Técnico')");

			DbHelper.ejecutar(sesion, "INSERT INTO AsignacionPermiso (idPermiso, idUsuario) VALUES (" + 1407 + ", 'ADMIN')");
			DbHelper.ejecutar(sesion, "INSERT INTO AsignacionPermiso (idPermiso, idUsuario) VALUES (" + 1408 + ", 'ADMIN')");

			DbHelper.ejecutar(sesion, "UPDATE Permiso SET descripcion='[SII] Reenviar al SII un documento rechazado o con respuesta del SII pendiente' WHERE id=" + 700);

			DbHelper.ejecutar(sesion, "ALTER TABLE BoletaV ADD COLUMN saldoAnt BIGINT DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE BoletaV ADD COLUMN montoAPagar BIGINT DEFAULT 0");

			DbHelper.ejecutar(sesion, "ALTER TABLE Valores ADD COLUMN confCCostoNV INTEGER DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE Valores ADD COLUMN indicarCCostoNV INTEGER DEFAULT 0");

			DbHelper.ejecutar(sesion, "ALTER TABLE ConfigImpCB ADD COLUMN imprimirBarras INTEGER DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE ConfigImpCB ADD COLUMN textoAdic1 VARCHAR_IGNORECASE(250) DEFAULT ''");
			DbHelper.ejecutar(sesion, "ALTER TABLE ConfigImpCB ADD COLUMN textoAdic2 VARCHAR_IGNORECASE(250) DEFAULT ''");
			DbHelper.ejecutar(sesion, "ALTER TABLE ConfigImpCB ADD COLUMN textoAdic3 VARCHAR_IGNORECASE(250) DEFAULT ''");
			DbHelper.ejecutar(sesion, "ALTER TABLE ConfigImpCB ADD COLUMN porteLetraCodigo INTEGER DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE ConfigImpCB ADD COLUMN porteLetraDescripcion INTEGER DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE ConfigImpCB ADD COLUMN porteLetraAdic1 INTEGER DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE ConfigImpCB ADD COLUMN porteLetraAdic2 INTEGER DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE ConfigImpCB ADD COLUMN porteLetraAdic3 INTEGER DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE ConfigImpCB ADD COLUMN enNegritaCodigo INTEGER DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE ConfigImpCB ADD COLUMN enNegritaDescripcion INTEGER DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE ConfigImpCB ADD COLUMN enNegritaAdic1 INTEGER DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE ConfigImpCB ADD COLUMN enNegritaAdic2 INTEGER DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE ConfigImpCB ADD COLUMN enNegritaAdic3 INTEGER DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE ConfigImpCB ADD COLUMN nFilasDescripcion INTEGER DEFAULT 0");

			// Existing barcode print settings get printing on, code font 10, description font 7
			// and one description row.
			DbHelper.ejecutar(sesion, "UPDATE ConfigImpCB SET imprimirBarras=1, porteLetraCodigo=10, porteLetraDescripcion=7, nFilasDescripcion=1");

			// CuadreNDC links each debit note detail sub-item to an invoice detail or a credit
			// note detail through three foreign keys.
			DbHelper.ejecutar(
			  sesion,
			  "CREATE CACHED TABLE CuadreNDC("
				+ "    nDoc INTEGER DEFAULT NULL NOT NULL,"
				+ "    tipoDoc INTEGER DEFAULT NULL NOT NULL,"
				+ "    idProveedor INTEGER DEFAULT NULL NOT NULL,"
				+ "    nItem INTEGER DEFAULT NULL NOT NULL,"
				+ "    nSubItem INTEGER DEFAULT NULL NOT NULL,"
				+ "    cantidad DECIMAL(18,6) DEFAULT 0,"
				+ "    nDocF BIGINT DEFAULT NULL,"
				+ "    tipoDocF INTEGER DEFAULT NULL,"
				+ "    idProveedorF INTEGER DEFAULT NULL,"
				+ "    nItemF INTEGER DEFAULT NULL,"
				+ "    nDocNC INTEGER DEFAULT NULL,"
				+ "    tipoDocNC INTEGER DEFAULT NULL,"
				+ "    nItemNC INTEGER DEFAULT NULL,"
				+ "    idProveedorNC INTEGER DEFAULT NULL"
				+ ")"
			);
			DbHelper.ejecutar(sesion, "ALTER TABLE CuadreNDC ADD PRIMARY KEY (nDoc,tipoDoc,idProveedor,nItem,nSubItem)");
			DbHelper.ejecutar(sesion, "ALTER TABLE CuadreNDC ADD FOREIGN KEY (nDoc,tipoDoc,idProveedor,nItem) REFERENCES DetalleNDC (nDoc,tipoDoc,idProveedor,nItem) ON UPDATE CASCADE");
			DbHelper.ejecutar(sesion, "ALTER TABLE CuadreNDC ADD FOREIGN KEY (nDocF,tipoDocF,idProveedorF,nItemF) REFERENCES DetalleFC (nDoc,tipoDoc,idProveedor,nItem) ON UPDATE CASCADE");
			DbHelper.ejecutar(sesion, "ALTER TABLE CuadreNDC ADD FOREIGN KEY (nDocNC,tipoDocNC,idProveedorNC,nItemNC) REFERENCES DetalleNCC (nDoc,tipoDoc,idProveedor,nItem) ON UPDATE CASCADE");

			DbHelper.ejecutar(sesion, "ALTER TABLE IngresoEquipoC ADD COLUMN idSucursalCliente INTEGER DEFAULT NULL");
			DbHelper.ejecutar(sesion, "ALTER TABLE IngresoEquipoC ADD FOREIGN KEY (idSucursalCliente) REFERENCES SucursalCliente (id) ON UPDATE CASCADE");
			// Equipment intakes of each client are pointed at that client's main branch (esCM=1);
			// clients with id 0 or below are excluded.
			DataTable cd2 = DbHelper.consultar(
				sesion,
				"SELECT a.id, b.id FROM Cliente a, SucursalCliente b WHERE a.id=b.idCliente AND b.esCM=1 AND a.id IN (SELECT idCliente FROM IngresoEquipoC WHERE idCliente IS NOT NULL) AND a.id>0 ORDER BY a.id");
			for (int i = 0; i < cd2.filas(); i++) {
				int idCliente = cd2.getInt(i, 0);
				int id = cd2.getInt(i, 1);
				DbHelper.ejecutar(sesion, "UPDATE IngresoEquipoC SET idSucursalCliente=" + id + " WHERE idCliente=" + idCliente);
			}

			DbHelper.ejecutar(sesion, "INSERT INTO Permiso (id, descripcion) VALUES (145, '[VENT] Listar Documentos de Venta (vista con chofer asignado)')");
			DbHelper.ejecutar(sesion, "INSERT INTO Permiso (id, descripcion) VALUES (159, '[VENT] Corregir chofer asignado a Ventas en masa (necesita inf.listado documentos c/chofer asociado)')");
			DbHelper.ejecutar(sesion, "INSERT INTO AsignacionPermiso (idPermiso, idUsuario) VALUES (145, 'ADMIN')");
			DbHelper.ejecutar(sesion, "INSERT INTO AsignacionPermiso (idPermiso, idUsuario) VALUES (159, 'ADMIN')");
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}

		try {
			DbHelper.ejecutar(sesion, "INSERT INTO Permiso (id, descripcion) VALUES (1149, '[COMP-OC] Modificar asignación entre detalles de Nota de Venta y de Orden de Compra')");
			DbHelper.ejecutar(sesion, "INSERT INTO AsignacionPermiso (idPermiso, idUsuario) VALUES (1149, 'ADMIN')");

			DbHelper.ejecutar(sesion, "INSERT INTO Permiso (id, descripcion) VALUES (1159, '[COMP-OC] Modificar asignación entre Orden de Compra y Guía/Factura recibida')");
			DbHelper.ejecutar(sesion, "INSERT INTO AsignacionPermiso (idPermiso, idUsuario) VALUES (1159, 'ADMIN')");

			DbHelper.ejecutar(sesion, "INSERT INTO Permiso (id, descripcion) VALUES (177, '[VENT-OP] Registrar Anulación Masiva de Folios')");
			DbHelper.ejecutar(sesion, "INSERT INTO AsignacionPermiso (idPermiso, idUsuario) VALUES (177, 'ADMIN')");

			DbHelper.ejecutar(sesion, "INSERT INTO Permiso (id, descripcion) VALUES (229, '[COBRO-FF] Registrar Cesión en el SII)')");
			DbHelper.ejecutar(sesion, "INSERT INTO AsignacionPermiso (idPermiso, idUsuario) VALUES (229, 'ADMIN')");

			DbHelper.ejecutar(sesion, "UPDATE Valores SET ocLyNEnXML=0");

			// Type 1150 is renumbered to DocumentType.boletaReemplazo in DTV, BoletaV, UltimoFolio
			// and UltimoFolioSuc, so references agree across these tables.
			DbHelper.ejecutar(sesion, "UPDATE DTV SET tipoDoc=" + DocumentType.boletaReemplazo + " WHERE tipoDoc=1150");

			DbHelper.ejecutar(sesion, "ALTER TABLE Valores ADD COLUMN cuentaChequeObligV INTEGER DEFAULT 0");

			DbHelper.ejecutar(sesion, "ALTER TABLE DetalleNV ALTER COLUMN obsFBG VARCHAR_IGNORECASE(2000) DEFAULT ''");

			DbHelper.ejecutar(sesion, "ALTER TABLE GuiaC ADD COLUMN PA_codigoTerminosPago VARCHAR_IGNORECASE(50) DEFAULT ''");
			DbHelper.ejecutar(sesion, "ALTER TABLE GuiaC ADD COLUMN PA_descripcionTerminosPago VARCHAR_IGNORECASE(100) DEFAULT ''");
			DbHelper.ejecutar(sesion, "ALTER TABLE GuiaC ADD COLUMN PA_diasPago INTEGER DEFAULT 0");

			DbHelper.ejecutar(sesion, "UPDATE BoletaV SET tipo=" + DocumentType.boletaReemplazo + " WHERE tipo=1150");

			DbHelper.ejecutar(sesion, "UPDATE UltimoFolio SET tipoDoc=" + DocumentType.boletaReemplazo + " WHERE tipoDoc=1150");
			DbHelper.ejecutar(sesion, "UPDATE UltimoFolioSuc SET tipoDoc=" + DocumentType.boletaReemplazo + " WHERE tipoDoc=1150");

			// Document periods are synchronized to their books here only in accounting mode; an
			// exception from that call ends this block.
			if (Configuracion.modoContabilidad)
				syncAccountingPeriods(sesion);

			DbHelper.ejecutar(sesion, "ALTER TABLE FacturaC ALTER COLUMN PA_descripcionTerminosPago VARCHAR_IGNORECASE(100) DEFAULT ''");

			DbHelper.ejecutar(sesion, "ALTER TABLE NotaCC ALTER COLUMN PA_descripcionTerminosPago VARCHAR_IGNORECASE(100) DEFAULT ''");

			DbHelper.ejecutar(sesion, "ALTER TABLE NotaDC ALTER COLUMN PA_descripcionTerminosPago VARCHAR_IGNORECASE(100) DEFAULT ''");

			DbHelper.ejecutar(sesion, "ALTER TABLE FacturaV ALTER COLUMN PA_descripcionTerminosPago VARCHAR_IGNORECASE(100) DEFAULT ''");
			DbHelper.ejecutar(sesion, "ALTER TABLE NotaCV ALTER COLUMN PA_descripcionTerminosPago VARCHAR_IGNORECASE(100) DEFAULT ''");
			DbHelper.ejecutar(sesion, "ALTER TABLE NotaDV ALTER COLUMN PA_descripcionTerminosPago VARCHAR_IGNORECASE(100) DEFAULT ''");

			DbHelper.ejecutar(sesion, "ALTER TABLE FacturaCC ALTER COLUMN PA_descripcionTerminosPago VARCHAR_IGNORECASE(100) DEFAULT ''");
			DbHelper.ejecutar(sesion, "ALTER TABLE FacturaCV ALTER COLUMN PA_descripcionTerminosPago VARCHAR_IGNORECASE(100) DEFAULT ''");

			DbHelper.ejecutar(sesion, "ALTER TABLE EquipoC ADD COLUMN idSucursalCliente INTEGER DEFAULT NULL");
			DbHelper.ejecutar(sesion, "ALTER TABLE EquipoC ADD FOREIGN KEY (idSucursalCliente) REFERENCES SucursalCliente (id) ON UPDATE CASCADE");
			DbHelper.ejecutar(sesion, "UPDATE EquipoC SET idCliente=1 WHERE idCliente IS NULL");

			DbHelper.ejecutar(sesion, "ALTER TABLE CuadreNCC ADD COLUMN nDocND INTEGER DEFAULT NULL");
			DbHelper.ejecutar(sesion, "ALTER TABLE CuadreNCC ADD COLUMN tipoDocND INTEGER DEFAULT NULL");
			DbHelper.ejecutar(sesion, "ALTER TABLE CuadreNCC ADD COLUMN idProveedorND INTEGER DEFAULT NULL");
			DbHelper.ejecutar(sesion, "ALTER TABLE CuadreNCC ADD COLUMN nItemND INTEGER DEFAULT NULL");
			DbHelper.ejecutar(sesion, "ALTER TABLE CuadreNCC ADD FOREIGN KEY (nDocND,tipoDocND,idProveedorND,nItemND) REFERENCES DetalleNDC (nDoc,tipoDoc,idProveedor,nItem) ON UPDATE CASCADE");

			// Each credit note is linked to the documents its reconciliation rows point at,
			// through either the invoice columns or the new debit note columns, and each pair is
			// stored in both directions: ids 10 and 20 give rows (10,20) and (20,10).
			DataTable cd2 = DbHelper
				.consultar(
					sesion,
					"SELECT DISTINCT a.idDoc, c.id FROM NotaCC a, CuadreNCC b, DTC c WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND a.idProveedor=b.idProveedor AND b.nDocF=c.nDoc AND b.tipoDocF=c.tipoDoc AND b.idProveedorF=c.idProveedor "
						+ "UNION ALL "
						+ "SELECT DISTINCT a.idDoc, c.id FROM NotaCC a, CuadreNCC b, DTC c WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND a.idProveedor=b.idProveedor AND b.nDocND=c.nDoc AND b.tipoDocND=c.tipoDoc AND b.idProveedorND=c.idProveedor "
						+ "");
			for (int iNDocRelC = 0; iNDocRelC < cd2.filas(); iNDocRelC++) {
				int idNC = cd2.getInt(iNDocRelC, 0);
				int idDte = cd2.getInt(iNDocRelC, 1);
				DbHelper.ejecutar(sesion, "INSERT INTO DocRelC (idDoc, idDocRel) VALUES (" + idNC + ", " + idDte + ")");
				DbHelper.ejecutar(sesion, "INSERT INTO DocRelC (idDoc, idDocRel) VALUES (" + idDte + ", " + idNC + ")");
			}

			// Debit notes are linked the same way, through their invoice columns only.
			cd2 = DbHelper.consultar(
				sesion,
				"SELECT DISTINCT a.idDoc, c.id FROM NotaDC a, CuadreNDC b, DTC c WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND a.idProveedor=b.idProveedor AND b.nDocF=c.nDoc AND b.tipoDocF=c.tipoDoc AND b.idProveedorF=c.idProveedor ");
			for (int iNDocRelC = 0; iNDocRelC < cd2.filas(); iNDocRelC++) {
				int idND = cd2.getInt(iNDocRelC, 0);
				int idDte = cd2.getInt(iNDocRelC, 1);
				DbHelper.ejecutar(sesion, "INSERT INTO DocRelC (idDoc, idDocRel) VALUES (" + idND + ", " + idDte + ")");
				DbHelper.ejecutar(sesion, "INSERT INTO DocRelC (idDoc, idDocRel) VALUES (" + idDte + ", " + idND + ")");
			}

			// For every document related to a credit note whose modalidad is modalidadAnula,
			// anuladaPost is set: on FacturaC for invoices, and for debit notes on NotaCC when
			// that note's modalidad equals modalidadAnulaNota, otherwise on NotaDC.
			cd2 = DbHelper.consultar(sesion, "SELECT b.idDocRel FROM NotaCC a, DocRelC b WHERE a.idDoc=b.idDoc AND a.modalidad=" + TaxDocument.modalidadAnula);
			for (int iNDocRelC = 0; iNDocRelC < cd2.filas(); iNDocRelC++) {
				DocumentRef docRef = DteImporter.buscarDocumento(sesion, cd2.getInt(iNDocRelC, 0));
				if (DocumentType.esFactura(docRef.tipo))
					DbHelper.ejecutar(sesion, "UPDATE FacturaC SET anuladaPost=1 WHERE numero=" + docRef.numero + " AND tipo=" + docRef.tipo);
				else if (DocumentType.esNotaDebito(docRef.tipo)) {
					if (DbHelper.consultarEntero(sesion, "SELECT modalidad FROM NotaDC WHERE numero=" + docRef.numero + " AND tipo=" + docRef.tipo) == TaxDocument.modalidadAnulaNota)
						DbHelper.ejecutar(sesion, "UPDATE NotaCC SET anuladaPost=1 WHERE numero=" + docRef.numero + " AND tipo=" + docRef.tipo);
					else
						DbHelper.ejecutar(sesion, "UPDATE NotaDC SET anuladaPost=1 WHERE numero=" + docRef.numero + " AND tipo=" + docRef.tipo);
				}
			}
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}

		try {
			// Serial-number tables for credit and debit note details, keyed by document, item and
			// sub-item, each referencing its detail table.
			DbHelper.ejecutar(sesion,
				"CREATE CACHED TABLE SerieDetNC("
					+ "    nDoc BIGINT DEFAULT NULL NOT NULL,"
					+ "    tipoDoc INTEGER DEFAULT NULL NOT NULL,"
					+ "    nItem INTEGER DEFAULT NULL NOT NULL,"
					+ "    nSubItem INTEGER DEFAULT NULL NOT NULL,"
					+ "    cod VARCHAR_IGNORECASE(50) DEFAULT ''"
					+ ")");
			DbHelper.ejecutar(sesion, "ALTER TABLE SerieDetNC ADD PRIMARY KEY (nDoc,tipoDoc,nItem,nSubItem)");
			DbHelper.ejecutar(sesion, "ALTER TABLE SerieDetNC ADD FOREIGN KEY (nDoc,tipoDoc,nItem) REFERENCES DetalleNCV (nDoc,tipoDoc,nItem) ON UPDATE CASCADE");

			DbHelper.ejecutar(sesion,
				"CREATE CACHED TABLE SerieDetND("
					+ "    nDoc BIGINT DEFAULT NULL NOT NULL,"
					+ "    tipoDoc INTEGER DEFAULT NULL NOT NULL,"
					+ "    nItem INTEGER DEFAULT NULL NOT NULL,"
					+ "    nSubItem INTEGER DEFAULT NULL NOT NULL,"
					+ "    cod VARCHAR_IGNORECASE(50) DEFAULT ''"
					+ ")");
			DbHelper.ejecutar(sesion, "ALTER TABLE SerieDetND ADD PRIMARY KEY (nDoc,tipoDoc,nItem,nSubItem)");
			DbHelper.ejecutar(sesion, "ALTER TABLE SerieDetND ADD FOREIGN KEY (nDoc,tipoDoc,nItem) REFERENCES DetalleNDV (nDoc,tipoDoc,nItem) ON UPDATE CASCADE");
		} catch (Exception ex) {
		}

		try {
			// Same structure for boleta details and for DetalleFCV, whose key also includes
			// idCliente.
			DbHelper.ejecutar(sesion,
				"CREATE CACHED TABLE SerieDetB("
					+ "    nDoc BIGINT DEFAULT NULL NOT NULL,"
					+ "    tipoDoc INTEGER DEFAULT NULL NOT NULL,"
					+ "    nItem INTEGER DEFAULT NULL NOT NULL,"
					+ "    nSubItem INTEGER DEFAULT NULL NOT NULL,"
					+ "    cod VARCHAR_IGNORECASE(50) DEFAULT ''"
					+ ")");
			DbHelper.ejecutar(sesion, "ALTER TABLE SerieDetB ADD PRIMARY KEY (nDoc,tipoDoc,nItem,nSubItem)");
			DbHelper.ejecutar(sesion, "ALTER TABLE SerieDetB ADD FOREIGN KEY (nDoc,tipoDoc,nItem) REFERENCES DetalleBV (nDoc,tipoDoc,nItem) ON UPDATE CASCADE");

			DbHelper.ejecutar(sesion,
				"CREATE CACHED TABLE SerieDetFCV("
					+ "    nDoc BIGINT DEFAULT NULL NOT NULL,"
					+ "    tipoDoc INTEGER DEFAULT NULL NOT NULL,"
					+ "    idCliente INTEGER DEFAULT NULL NOT NULL,"
					+ "    nItem INTEGER DEFAULT NULL NOT NULL,"
					+ "    nSubItem INTEGER DEFAULT NULL NOT NULL,"
					+ "    cod VARCHAR_IGNORECASE(50) DEFAULT ''"
					+ ")");
			DbHelper.ejecutar(sesion, "ALTER TABLE SerieDetFCV ADD PRIMARY KEY (nDoc,tipoDoc,idCliente,nItem,nSubItem)");
			DbHelper.ejecutar(sesion, "ALTER TABLE SerieDetFCV ADD FOREIGN KEY (nDoc,tipoDoc,idCliente,nItem) REFERENCES DetalleFCV (nDoc,tipoDoc,idCliente,nItem) ON UPDATE CASCADE");
		} catch (Exception ex) {
		}

		try {
			// This block holds the amount checks and several data repairs; it prints the message
			// of any statement that stops it.
			DbHelper.ejecutar(sesion, "ALTER TABLE Usuario ADD COLUMN nDiasMaxVenc INTEGER DEFAULT 0");

			DbHelper.ejecutar(sesion, "ALTER TABLE NotaCV ALTER COLUMN facturas VARCHAR_IGNORECASE(500) DEFAULT ''");

			DbHelper.ejecutar(sesion, "ALTER TABLE NotaDV ALTER COLUMN facturas VARCHAR_IGNORECASE(500) DEFAULT ''");

			DbHelper.ejecutar(sesion, "INSERT INTO Permiso (id, descripcion) VALUES (" + 1199 + ", '[COMP] Ver Informe de Totales Descuadrados')");
			DbHelper.ejecutar(sesion, "INSERT INTO AsignacionPermiso (idUsuario, idPermiso) VALUES ('ADMIN', " + 1199 + ")");

			DbHelper.ejecutar(sesion, "ALTER TABLE FacturaC ADD COLUMN difIva BIGINT DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE FacturaC ADD COLUMN difTotal BIGINT DEFAULT 0");

			DbHelper.ejecutar(sesion, "ALTER TABLE NotaCC ADD COLUMN difIva BIGINT DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE NotaCC ADD COLUMN difTotal BIGINT DEFAULT 0");

			DbHelper.ejecutar(sesion, "ALTER TABLE NotaDC ADD COLUMN difIva BIGINT DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE NotaDC ADD COLUMN difTotal BIGINT DEFAULT 0");

			// For each received invoice, difIva is |iva - aplicarPorcentaje(neto, porcIva)| and
			// difTotal is |monto - (exento + neto + iva + impAdic)|. With exento 0, neto 1000, iva
			// 190, impAdic 0 and monto 1200, montoCalc is 1190 and difTotal is 10. Only rows with
			// a non-zero difference are written; others keep the column default 0.
			DataTable cd2 = DbHelper.consultar(sesion, "SELECT numero, tipo, idProveedor, porcIva, exento, neto, iva, impAdic, monto FROM FacturaC");
			for (int iMontosTaxDoc = 0; iMontosTaxDoc < cd2.filas(); iMontosTaxDoc++) {
				long nDoc = cd2.getLong(iMontosTaxDoc, 0);
				int tipo = cd2.getInt(iMontosTaxDoc, 1);
				int idProv = cd2.getInt(iMontosTaxDoc, 2);
				BigDecimal porcIva = cd2.getDecimal(iMontosTaxDoc, 3);
				long exento = cd2.getLong(iMontosTaxDoc, 4);
				long neto = cd2.getLong(iMontosTaxDoc, 5);
				long iva = cd2.getLong(iMontosTaxDoc, 6);
				long impAdic = cd2.getLong(iMontosTaxDoc, 7);
				long monto = cd2.getLong(iMontosTaxDoc, 8);

				long ivaCalc = Util.aplicarPorcentaje(neto, porcIva);
				long montoCalc = exento + neto + iva + impAdic;
				long difIva = Math.abs(iva - ivaCalc);
				long difTotal = Math.abs(monto - montoCalc);

				if (difIva != 0 || difTotal != 0) {
					DbHelper.ejecutar(sesion, "UPDATE FacturaC SET difIva=" + difIva + ", difTotal=" + difTotal + " WHERE numero=" + nDoc + " AND tipo=" + tipo + " AND idProveedor=" + idProv);
				}
			}

			// The same check is repeated for received credit notes and then for received debit
			// notes.
			cd2 = DbHelper.consultar(sesion, "SELECT numero, tipo, idProveedor, porcIva, exento, neto, iva, impAdic, monto FROM NotaCC");
			for (int iMontosTaxDoc = 0; iMontosTaxDoc < cd2.filas(); iMontosTaxDoc++) {
				long nDoc = cd2.getLong(iMontosTaxDoc, 0);
				int tipo = cd2.getInt(iMontosTaxDoc, 1);
				int idProv = cd2.getInt(iMontosTaxDoc, 2);
				BigDecimal porcIva = cd2.getDecimal(iMontosTaxDoc, 3);
				long exento = cd2.getLong(iMontosTaxDoc, 4);
				long neto = cd2.getLong(iMontosTaxDoc, 5);
				long iva = cd2.getLong(iMontosTaxDoc, 6);
				long impAdic = cd2.getLong(iMontosTaxDoc, 7);
				long monto = cd2.getLong(iMontosTaxDoc, 8);

				long ivaCalc = Util.aplicarPorcentaje(neto, porcIva);
				long montoCalc = exento + neto + iva + impAdic;
				long difIva = Math.abs(iva - ivaCalc);
				long difTotal = Math.abs(monto - montoCalc);

				if (difIva != 0 || difTotal != 0) {
					DbHelper.ejecutar(sesion, "UPDATE NotaCC SET difIva=" + difIva + ", difTotal=" + difTotal + " WHERE numero=" + nDoc + " AND tipo=" + tipo + " AND idProveedor=" + idProv);
				}
			}

			cd2 = DbHelper.consultar(sesion, "SELECT numero, tipo, idProveedor, porcIva, exento, neto, iva, impAdic, monto FROM NotaDC");
			for (int iMontosTaxDoc = 0; iMontosTaxDoc < cd2.filas(); iMontosTaxDoc++) {
				long nDoc = cd2.getLong(iMontosTaxDoc, 0);
				int tipo = cd2.getInt(iMontosTaxDoc, 1);
				int idProv = cd2.getInt(iMontosTaxDoc, 2);
				BigDecimal porcIva = cd2.getDecimal(iMontosTaxDoc, 3);
				long exento = cd2.getLong(iMontosTaxDoc, 4);
				long neto = cd2.getLong(iMontosTaxDoc, 5);
				long iva = cd2.getLong(iMontosTaxDoc, 6);
				long impAdic = cd2.getLong(iMontosTaxDoc, 7);
				long monto = cd2.getLong(iMontosTaxDoc, 8);

				long ivaCalc = Util.aplicarPorcentaje(neto, porcIva);
				long montoCalc = exento + neto + iva + impAdic;
				long difIva = Math.abs(iva - ivaCalc);
				long difTotal = Math.abs(monto - montoCalc);

				if (difIva != 0 || difTotal != 0) {
					DbHelper.ejecutar(sesion, "UPDATE NotaDC SET difIva=" + difIva + ", difTotal=" + difTotal + " WHERE numero=" + nDoc + " AND tipo=" + tipo + " AND idProveedor=" + idProv);
				}
			}

			// alinea el período contable de los documentos recibidos con el de su DTC
			if ((!Configuracion.modoContabilidad) && (DbHelper.consultar(sesion, "SELECT COUNT(*) FROM ArchivoDTEGenerado").getLong(0, 0) == 0)) {
				// Runs only outside accounting mode and when no generated DTE file is stored. Each
				// received document whose period differs from its DTC row takes the DTC period;
				// types not recognized as invoice, credit note or debit note update DocEspC.
				cd2 = DbHelper.consultar(sesion, "SELECT a.tipo, a.idDoc, a.idPeriodoContable, b.idPeriodoContable FROM FacturaC a, DTC b WHERE a.idDoc=b.id AND a.idPeriodoContable<>b.idPeriodoContable "
					+ "UNION ALL SELECT a.tipo, a.idDoc, a.idPeriodoContable, b.idPeriodoContable FROM NotaCC a, DTC b WHERE a.idDoc=b.id AND a.idPeriodoContable<>b.idPeriodoContable "
					+ "UNION ALL SELECT a.tipo, a.idDoc, a.idPeriodoContable, b.idPeriodoContable FROM NotaDC a, DTC b WHERE a.idDoc=b.id AND a.idPeriodoContable<>b.idPeriodoContable "
					+ "UNION ALL SELECT a.tipo, a.idDoc, a.idPeriodoContable, b.idPeriodoContable FROM BoletaHC a, DTC b WHERE a.idDoc=b.id AND a.idPeriodoContable<>b.idPeriodoContable");
				for (int i = 0; i < cd2.filas(); i++) {
					int tipoDoc = cd2.getInt(i, 0);
					int idDoc = cd2.getInt(i, 1);
					int idPer = cd2.getInt(i, 2);
					int idPerDTE = cd2.getInt(i, 3);
					if (idPer != idPerDTE)
						if (DocumentType.esFactura(tipoDoc))
							DbHelper.ejecutar(sesion, "UPDATE FacturaC SET idPeriodoContable=" + idPerDTE + " WHERE idDoc=" + idDoc);
						else if (DocumentType.esNotaCredito(tipoDoc))
							DbHelper.ejecutar(sesion, "UPDATE NotaCC SET idPeriodoContable=" + idPerDTE + " WHERE idDoc=" + idDoc);
						else if (DocumentType.esNotaDebito(tipoDoc))
							DbHelper.ejecutar(sesion, "UPDATE NotaDC SET idPeriodoContable=" + idPerDTE + " WHERE idDoc=" + idDoc);
						else
							DbHelper.ejecutar(sesion, "UPDATE DocEspC SET idPeriodoContable=" + idPerDTE + " WHERE idDoc=" + idDoc);
				}
			}

			{
				// los productos 1 y 2 deben ser "Descuento" y "Recargo"; si no, se mueven y se vuelven a crear
				ProductStock prodDesc = ProductoDao.getProductSummary(sesion, 1);
				ProductStock prodRec = ProductoDao.getProductSummary(sesion, 2);
				// Both old rows are moved above the current maximum id: with maxId 50, product 1
				// becomes 52 and product 2 becomes 53. A fresh Descuento (tipo 2) and Recargo
				// (tipo 1) are then inserted with prices of 1 and renumbered to ids 1 and 2.
				if ((prodDesc == null) || (prodRec == null) || (!prodDesc.description.equalsIgnoreCase("Descuento")) || (!prodRec.description.equalsIgnoreCase("Recargo"))) {
					int maxId = DbHelper.maxId(sesion, "Producto");
					DbHelper.ejecutar(sesion, "UPDATE Producto SET id=" + (maxId + 2) + " WHERE id=1");
					DbHelper.ejecutar(sesion, "UPDATE Producto SET id=" + (maxId + 3) + " WHERE id=2");
					Product prod = new Product();
					prod.tipo = 2;
					prod.descripcion = "Descuento";
					prod.impuestos.exento = 0;
					prod.inactivo = 0;
					prod.seVende = 1;
					prod.llevaStock = 0;
					prod.precioNEX = prod.precioBruto = BigDecimal.ONE;
					prod.costoNEXReferencia = BigDecimal.ONE;
					ProductoDao.insertProduct(sesion, prod, -1, -1);
					DbHelper.ejecutar(sesion, "UPDATE Producto SET id=1 WHERE id=" + prod.id);
					prod = new Product();
					prod.tipo = 1;
					prod.descripcion = "Recargo";
					prod.impuestos.exento = 0;
					prod.inactivo = 0;
					prod.seVende = 1;
					prod.llevaStock = 0;
					prod.precioNEX = prod.precioBruto = BigDecimal.ONE;
					prod.costoNEXReferencia = BigDecimal.ONE;
					ProductoDao.insertProduct(sesion, prod, -1, -1);
					DbHelper.ejecutar(sesion, "UPDATE Producto SET id=2 WHERE id=" + prod.id);
				}
			}

			try {
				// In its own try so an existing column or key does not end the block.
				DbHelper.ejecutar(sesion, "ALTER TABLE EnvioRecibido ADD COLUMN idCliente INTEGER DEFAULT NULL");
				DbHelper.ejecutar(sesion, "ALTER TABLE EnvioRecibido ADD FOREIGN KEY (idCliente) REFERENCES Cliente (id) ON UPDATE CASCADE");
			} catch (Exception ex2) {
			}

			DbHelper.ejecutar(sesion, "INSERT INTO Permiso (id, descripcion) VALUES (" + 694 + ", '[SII] Poder convertir DTE recibido en registro normal de Factura Recibida sin necesidad de dar acuse de recibo ni aceptación comercial')");
			DbHelper.ejecutar(sesion, "INSERT INTO AsignacionPermiso (idUsuario, idPermiso) VALUES ('ADMIN', " + 694 + ")");

			// Tax summary rows with document number 0 are deleted for received and issued
			// documents.
			DbHelper.ejecutar(sesion, "DELETE FROM ImpDocFC WHERE nDoc=0");
			DbHelper.ejecutar(sesion, "DELETE FROM ImpDocNCC WHERE nDoc=0");
			DbHelper.ejecutar(sesion, "DELETE FROM ImpDocNDC WHERE nDoc=0");

			DbHelper.ejecutar(sesion, "DELETE FROM ImpDocFV WHERE nDoc=0");
			DbHelper.ejecutar(sesion, "DELETE FROM ImpDocNCV WHERE nDoc=0");
			DbHelper.ejecutar(sesion, "DELETE FROM ImpDocNDV WHERE nDoc=0");

			{ // regenera el resumen de impuestos de los documentos emitidos desde el 01-08-2014

				// Each received invoice from the cutoff date on is reloaded and its taxes
				// recalculated; its ImpDocFC rows are deleted and one row is inserted per DocTax,
				// with a missing tax id written through SqlFormat.idONull.
				DataTable cdC = DbHelper.consultar(sesion, "SELECT numero, tipo, idProveedor FROM FacturaC WHERE fechaEmision>=" + 20140801 + " ORDER BY tipo, numero");
				for (int iDoc = 0; iDoc < cdC.filas(); iDoc++) {
					long nDoc = cdC.getLong(iDoc, 0);
					int tipo = cdC.getInt(iDoc, 1);
					int idProv = cdC.getInt(iDoc, 2);
					TaxDocument tDoc = PurchaseInvoiceService.loadInvoiceWithDetails(sesion, nDoc, tipo, idProv);
					tDoc.cargarDetalles();
					tDoc.calcularImpuestos();
					DbHelper.ejecutar(sesion, "DELETE FROM ImpDocFC WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipo + " AND idProveedor=" + idProv);
					for (int i = 0; i < tDoc.resumenImpuestos.impuestos.size(); i++) {
						DocTax iDoc2 = (DocTax) tDoc.resumenImpuestos.impuestos.get(i);
						DbHelper.ejecutar(sesion,
							"INSERT INTO ImpDocFC (nDoc, tipoDoc, idProveedor, idImpuesto, codigoSII, monto, porcentaje) VALUES (" + iDoc2.nDoc + ", " + iDoc2.tipoDoc + ", " + iDoc2.idProveedor + ", " + SqlFormat.idONull((long) iDoc2.idImpuesto)
								+ ", '" + iDoc2.codigoSII + "', " + iDoc2.monto + ", " + iDoc2.porcentaje + ")");
					}
				}

				// Received credit notes and then debit notes follow, each with its own loader and
				// ImpDoc table.
				cdC = DbHelper.consultar(sesion, "SELECT numero, tipo, idProveedor FROM NotaCC WHERE fechaEmision>=" + 20140801 + " ORDER BY tipo, numero");
				for (int iDoc = 0; iDoc < cdC.filas(); iDoc++) {
					long nDoc = cdC.getLong(iDoc, 0);
					int tipo = cdC.getInt(iDoc, 1);
					int idProv = cdC.getInt(iDoc, 2);
					TaxDocument tDoc = CreditNoteService.loadCreditNoteWithDetails(sesion, nDoc, tipo, idProv);
					tDoc.cargarDetalles();
					tDoc.calcularImpuestos();
					DbHelper.ejecutar(sesion, "DELETE FROM ImpDocNCC WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipo + " AND idProveedor=" + idProv);
					for (int i = 0; i < tDoc.resumenImpuestos.impuestos.size(); i++) {
						DocTax iDoc2 = (DocTax) tDoc.resumenImpuestos.impuestos.get(i);
						DbHelper.ejecutar(sesion,
							"INSERT INTO ImpDocNCC (nDoc, tipoDoc, idProveedor, idImpuesto, codigoSII, monto, porcentaje) VALUES (" + iDoc2.nDoc + ", " + iDoc2.tipoDoc + ", " + iDoc2.idProveedor + ", " + SqlFormat.idONull((long) iDoc2.idImpuesto)
								+ ", '" + iDoc2.codigoSII + "', " + iDoc2.monto + ", " + iDoc2.porcentaje + ")");
					}
				}

				cdC = DbHelper.consultar(sesion, "SELECT numero, tipo, idProveedor FROM NotaDC WHERE fechaEmision>=" + 20140801 + " ORDER BY tipo, numero");
				for (int iDoc = 0; iDoc < cdC.filas(); iDoc++) {
					long nDoc = cdC.getLong(iDoc, 0);
					int tipo = cdC.getInt(iDoc, 1);
					int idProv = cdC.getInt(iDoc, 2);
					TaxDocument tDoc = DebitNoteDao.loadWithDetails(sesion, nDoc, tipo, idProv);
					tDoc.cargarDetalles();
					tDoc.calcularImpuestos();
					DbHelper.ejecutar(sesion, "DELETE FROM ImpDocNDC WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipo + " AND idProveedor=" + idProv);
					for (int i = 0; i < tDoc.resumenImpuestos.impuestos.size(); i++) {
						DocTax iDoc2 = (DocTax) tDoc.resumenImpuestos.impuestos.get(i);
						DbHelper.ejecutar(
							sesion,
							"INSERT INTO ImpDocNDC (nDoc, tipoDoc, idProveedor, idImpuesto, codigoSII, monto, porcentaje) VALUES (" + iDoc2.nDoc + ", " + iDoc2.tipoDoc + ", " + iDoc2.idProveedor + ", " + SqlFormat.idONull((long) iDoc2.idImpuesto)
								+ ", '" + iDoc2.codigoSII + "', " + iDoc2.monto + ", " + iDoc2.porcentaje + ")");
					}
				}

				// Issued invoices and notes are regenerated only when they carry additional tax
				// (impAdic > 0), and their tables are keyed without idProveedor.
				cdC = DbHelper.consultar(sesion, "SELECT numero, tipo FROM FacturaV WHERE fechaEmision>=" + 20140801 + " AND impAdic>0" + " ORDER BY tipo, numero");
				for (int iDoc = 0; iDoc < cdC.filas(); iDoc++) {
					long nDoc = cdC.getLong(iDoc, 0);
					int tipo = cdC.getInt(iDoc, 1);
					TaxDocument tDoc = InvoiceService.loadInvoice(sesion, nDoc, tipo);
					tDoc.cargarDetalles();
					tDoc.calcularImpuestos();
					DbHelper.ejecutar(sesion, "DELETE FROM ImpDocFV WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipo);
					for (int i = 0; i < tDoc.resumenImpuestos.impuestos.size(); i++) {
						DocTax iDoc2 = (DocTax) tDoc.resumenImpuestos.impuestos.get(i);
						DbHelper.ejecutar(sesion,
							"INSERT INTO ImpDocFV (nDoc, tipoDoc, idImpuesto, codigoSII, monto, porcentaje) VALUES (" + iDoc2.nDoc + ", " + iDoc2.tipoDoc + ", " + SqlFormat.idONull((long) iDoc2.idImpuesto) + ", '" + iDoc2.codigoSII + "', "
								+ iDoc2.monto + ", " + iDoc2.porcentaje + ")");
					}
				}

				cdC = DbHelper.consultar(sesion, "SELECT numero, tipo FROM NotaCV WHERE fechaEmision>=" + 20140801 + " AND impAdic>0" + " ORDER BY tipo, numero");
				for (int iDoc = 0; iDoc < cdC.filas(); iDoc++) {
					long nDoc = cdC.getLong(iDoc, 0);
					int tipo = cdC.getInt(iDoc, 1);
					TaxDocument tDoc = CreditNoteManager.loadNote(sesion, nDoc, tipo);
					tDoc.cargarDetalles();
					tDoc.calcularImpuestos();
					DbHelper.ejecutar(sesion, "DELETE FROM ImpDocNCV WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipo);
					for (int i = 0; i < tDoc.resumenImpuestos.impuestos.size(); i++) {
						DocTax iDoc2 = (DocTax) tDoc.resumenImpuestos.impuestos.get(i);
						DbHelper.ejecutar(sesion,
							"INSERT INTO ImpDocNCV (nDoc, tipoDoc, idImpuesto, codigoSII, monto, porcentaje) VALUES (" + iDoc2.nDoc + ", " + iDoc2.tipoDoc + ", " + SqlFormat.idONull((long) iDoc2.idImpuesto) + ", '" + iDoc2.codigoSII + "', "
								+ iDoc2.monto + ", " + iDoc2.porcentaje + ")");
					}
				}

				cdC = DbHelper.consultar(sesion, "SELECT numero, tipo FROM NotaDV WHERE fechaEmision>=" + 20140801 + " AND impAdic>0" + " ORDER BY tipo, numero");
				for (int iDoc = 0; iDoc < cdC.filas(); iDoc++) {
					long nDoc = cdC.getLong(iDoc, 0);
					int tipo = cdC.getInt(iDoc, 1);
					TaxDocument tDoc = DebitNoteService.loadNote(sesion, nDoc, tipo);
					tDoc.cargarDetalles();
					tDoc.calcularImpuestos();
					DbHelper.ejecutar(sesion, "DELETE FROM ImpDocNDV WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipo);
					for (int i = 0; i < tDoc.resumenImpuestos.impuestos.size(); i++) {
						DocTax iDoc2 = (DocTax) tDoc.resumenImpuestos.impuestos.get(i);
						DbHelper.ejecutar(sesion,
							"INSERT INTO ImpDocNDV (nDoc, tipoDoc, idImpuesto, codigoSII, monto, porcentaje) VALUES (" + iDoc2.nDoc + ", " + iDoc2.tipoDoc + ", " + SqlFormat.idONull((long) iDoc2.idImpuesto) + ", '" + iDoc2.codigoSII + "', "
								+ iDoc2.monto + ", " + iDoc2.porcentaje + ")");
					}
				}
			}
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}

		try {
			// A tipo column is added to every tax summary table and set to Impuesto.tipoRetencion
			// on rows whose tax is a retention; other rows keep 0.
			DbHelper.ejecutar(sesion, "ALTER TABLE ImpDocFC ADD COLUMN tipo INTEGER DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE ImpDocEspC ADD COLUMN tipo INTEGER DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE ImpDocFCC ADD COLUMN tipo INTEGER DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE ImpDocFCV ADD COLUMN tipo INTEGER DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE ImpDocFV ADD COLUMN tipo INTEGER DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE ImpDocGC ADD COLUMN tipo INTEGER DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE ImpDocNCC ADD COLUMN tipo INTEGER DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE ImpDocNCV ADD COLUMN tipo INTEGER DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE ImpDocNDC ADD COLUMN tipo INTEGER DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE ImpDocNDV ADD COLUMN tipo INTEGER DEFAULT 0");

			String upd = "UPDATE ImpDocFC SET tipo=" + Impuesto.tipoRetencion
				+ " WHERE idImpuesto IS NOT NULL AND idImpuesto IN (SELECT id FROM Impuesto WHERE tipo=" + Impuesto.tipoRetencion + ")";
			DbHelper.ejecutar(sesion, upd);
			upd = "UPDATE ImpDocEspC SET tipo=" + Impuesto.tipoRetencion + " WHERE idImpuesto IS NOT NULL AND idImpuesto IN (SELECT id FROM Impuesto WHERE tipo=" + Impuesto.tipoRetencion + ")";
			DbHelper.ejecutar(sesion, upd);
			upd = "UPDATE ImpDocFCC SET tipo=" + Impuesto.tipoRetencion + " WHERE idImpuesto IS NOT NULL AND idImpuesto IN (SELECT id FROM Impuesto WHERE tipo=" + Impuesto.tipoRetencion + ")";
			DbHelper.ejecutar(sesion, upd);
			upd = "UPDATE ImpDocFCV SET tipo=" + Impuesto.tipoRetencion + " WHERE idImpuesto IS NOT NULL AND idImpuesto IN (SELECT id FROM Impuesto WHERE tipo=" + Impuesto.tipoRetencion + ")";
			DbHelper.ejecutar(sesion, upd);
			upd = "UPDATE ImpDocFV SET tipo=" + Impuesto.tipoRetencion + " WHERE idImpuesto IS NOT NULL AND idImpuesto IN (SELECT id FROM Impuesto WHERE tipo=" + Impuesto.tipoRetencion + ")";
			DbHelper.ejecutar(sesion, upd);
			upd = "UPDATE ImpDocGC SET tipo=" + Impuesto.tipoRetencion + " WHERE idImpuesto IS NOT NULL AND idImpuesto IN (SELECT id FROM Impuesto WHERE tipo=" + Impuesto.tipoRetencion + ")";
			DbHelper.ejecutar(sesion, upd);
			upd = "UPDATE ImpDocNCC SET tipo=" + Impuesto.tipoRetencion + " WHERE idImpuesto IS NOT NULL AND idImpuesto IN (SELECT id FROM Impuesto WHERE tipo=" + Impuesto.tipoRetencion + ")";
			DbHelper.ejecutar(sesion, upd);
			upd = "UPDATE ImpDocNCV SET tipo=" + Impuesto.tipoRetencion + " WHERE idImpuesto IS NOT NULL AND idImpuesto IN (SELECT id FROM Impuesto WHERE tipo=" + Impuesto.tipoRetencion + ")";
			DbHelper.ejecutar(sesion, upd);
			upd = "UPDATE ImpDocNDC SET tipo=" + Impuesto.tipoRetencion + " WHERE idImpuesto IS NOT NULL AND idImpuesto IN (SELECT id FROM Impuesto WHERE tipo=" + Impuesto.tipoRetencion + ")";
			DbHelper.ejecutar(sesion, upd);
			upd = "UPDATE ImpDocNDV SET tipo=" + Impuesto.tipoRetencion + " WHERE idImpuesto IS NOT NULL AND idImpuesto IN (SELECT id FROM Impuesto WHERE tipo=" + Impuesto.tipoRetencion + ")";
			DbHelper.ejecutar(sesion, upd);

			DbHelper.ejecutar(sesion, "INSERT INTO Permiso (id, descripcion) VALUES (" + 698 + ", '[SII] Listar y Consultar Libros de Guías de Despacho Electrónicas')");
			DbHelper.ejecutar(sesion, "INSERT INTO Permiso (id, descripcion) VALUES (" + 699 + ", '[SII] Listar, Consultar y Gestionar Libros de Guías de Despacho Electrónicas')");
			DbHelper.ejecutar(sesion, "INSERT INTO AsignacionPermiso (idUsuario, idPermiso) VALUES ('ADMIN', " + 698 + ")");
			DbHelper.ejecutar(sesion, "INSERT INTO AsignacionPermiso (idUsuario, idPermiso) VALUES ('ADMIN', " + 699 + ")");

			// Send headers with no detail rows are removed.
			DbHelper.ejecutar(sesion, "DELETE FROM EnvioAlSII WHERE id NOT IN (SELECT nDoc FROM DetalleEnvioAlSII)");

			DbHelper.ejecutar(sesion, "ALTER TABLE Sucursal ADD COLUMN horaConfFechaEmis INTEGER DEFAULT NULL");
		} catch (Exception ex) {
		}

		try {
			// CasiDTE gets links and SII check fields; the two new ids are set to 0 on existing
			// rows, while idSucursal stays null.
			DbHelper.ejecutar(sesion, "ALTER TABLE CasiDTE ADD COLUMN idMotivoCompra INTEGER DEFAULT NULL");
			DbHelper.ejecutar(sesion, "ALTER TABLE CasiDTE ADD FOREIGN KEY (idMotivoCompra) REFERENCES MotivoCompra (id) ON UPDATE CASCADE");
			DbHelper.ejecutar(sesion, "UPDATE CasiDTE SET idMotivoCompra=0");

			DbHelper.ejecutar(sesion, "ALTER TABLE CasiDTE ADD COLUMN idCuentaContable INTEGER DEFAULT NULL");
			DbHelper.ejecutar(sesion, "ALTER TABLE CasiDTE ADD FOREIGN KEY (idCuentaContable) REFERENCES CuentaContable (id) ON UPDATE CASCADE");
			DbHelper.ejecutar(sesion, "UPDATE CasiDTE SET idCuentaContable=0");

			DbHelper.ejecutar(sesion, "ALTER TABLE CasiDTE ADD COLUMN idSucursal INTEGER DEFAULT NULL");
			DbHelper.ejecutar(sesion, "ALTER TABLE CasiDTE ADD FOREIGN KEY (idSucursal) REFERENCES Sucursal (id) ON UPDATE CASCADE");

			DbHelper.ejecutar(sesion, "ALTER TABLE CasiDTE ADD COLUMN verifSII INTEGER DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE CasiDTE ADD COLUMN fhRevSII BIGINT DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE CasiDTE ADD COLUMN codError VARCHAR_IGNORECASE(5) DEFAULT ''");
			DbHelper.ejecutar(sesion, "ALTER TABLE CasiDTE ADD COLUMN numAtencion VARCHAR_IGNORECASE(40) DEFAULT ''");

			// Details of exempt invoices are flagged as exempt.
			DbHelper.ejecutar(sesion, "UPDATE DetalleFV SET exento=1 WHERE tipoDoc=" + DocumentType.facturaExenta);

			// Each foreign key added through ejecutarEsquema is preceded by limpiarHuerfanos on
			// the same parent table, child table and column pair.
			DbHelper.limpiarHuerfanos(sesion, "EnvioRecibido", "DetalleEnvioRecibido", "id", "idEnvio");
			DbHelper.ejecutarEsquema(sesion, "ALTER TABLE DetalleEnvioRecibido ADD FOREIGN KEY (idEnvio) REFERENCES EnvioRecibido (id) ON UPDATE CASCADE");

			DbHelper.limpiarHuerfanos(sesion, "ListaComisionesSP", "Vendedor", "id", "idListaComisionesSP");
			DbHelper.ejecutarEsquema(sesion, "ALTER TABLE Vendedor ADD FOREIGN KEY (idListaComisionesSP) REFERENCES ListaComisionesSP (id) ON UPDATE CASCADE");

			DbHelper.limpiarHuerfanos(sesion, "Usuario", "EntregaProgramada", "nick", "idUsuarioAgregador");
			DbHelper.ejecutarEsquema(sesion, "ALTER TABLE EntregaProgramada ADD FOREIGN KEY (idUsuarioAgregador) REFERENCES Usuario (nick) ON UPDATE CASCADE");

			DbHelper.limpiarHuerfanos(sesion, "Producto", "MovBotG", "id", "idProducto");
			DbHelper.limpiarHuerfanos(sesion, "Producto", "MovDispG", "id", "idProducto");
			DbHelper.ejecutarEsquema(sesion, "ALTER TABLE MovBotG ADD FOREIGN KEY (idProducto) REFERENCES Producto (id) ON UPDATE CASCADE");
			DbHelper.ejecutarEsquema(sesion, "ALTER TABLE MovDispG ADD FOREIGN KEY (idProducto) REFERENCES Producto (id) ON UPDATE CASCADE");

			DbHelper.limpiarHuerfanos(sesion, "SucursalCliente", "EntregaProgramada", "id", "idSucursalEntrega");
			DbHelper.ejecutarEsquema(sesion, "ALTER TABLE EntregaProgramada ADD FOREIGN KEY (idSucursalEntrega) REFERENCES SucursalCliente (id) ON UPDATE CASCADE");

			DbHelper.limpiarHuerfanos(sesion, "Respuesta19983Env", "DetalleResp19983Env", "id", "idRespuesta");
			DbHelper.ejecutarEsquema(sesion, "ALTER TABLE DetalleResp19983Env ADD FOREIGN KEY (idRespuesta) REFERENCES Respuesta19983Env (id) ON UPDATE CASCADE");

			DbHelper.limpiarHuerfanos(sesion, "ValorCaracProdPos", "ValorCaracProdPosInc", "id", "idValorPadre");
			DbHelper.limpiarHuerfanos(sesion, "ValorCaracProdPos", "ValorCaracProdPosInc", "id", "idValorInc");
			DbHelper.ejecutarEsquema(sesion, "ALTER TABLE ValorCaracProdPosInc ADD FOREIGN KEY (idValorPadre) REFERENCES ValorCaracProdPos (id) ON UPDATE CASCADE");
			DbHelper.ejecutarEsquema(sesion, "ALTER TABLE ValorCaracProdPosInc ADD FOREIGN KEY (idValorInc) REFERENCES ValorCaracProdPos (id) ON UPDATE CASCADE");

			DbHelper.limpiarHuerfanos(sesion, "DTV", "DetalleEnvioHecho", "id", "idDoc");
			// After the call on DetalleEnvioHecho.idDoc, that column is dropped.
			DbHelper.ejecutarEsquema(sesion, "ALTER TABLE DetalleEnvioHecho DROP COLUMN idDoc");
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}

		try {
			// Response detail columns are added first; the nested try then drops two old work
			// order columns without ending this block when they are already gone.
			DbHelper.ejecutar(sesion, "ALTER TABLE DetalleRespDTE ADD COLUMN accionSII VARCHAR_IGNORECASE(5) DEFAULT ''");
			DbHelper.ejecutar(sesion, "ALTER TABLE DetalleRespDTE ADD COLUMN accionOk INTEGER DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE DetalleRespDTE ADD COLUMN accionSIICorr VARCHAR_IGNORECASE(5) DEFAULT ''");
			DbHelper.ejecutar(sesion, "ALTER TABLE DetalleRespDTE ADD COLUMN codRespSII INTEGER DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE DetalleRespDTE ADD COLUMN glosaRespSII VARCHAR_IGNORECASE(250) DEFAULT ''");

			try {
				DbHelper.ejecutar(sesion, "ALTER TABLE ORDENTRABAJOORV DROP COLUMN FECHAENTREGAVIEJA");
				DbHelper.ejecutar(sesion, "ALTER TABLE ORDENTRABAJOORV DROP COLUMN FECHAEMISIONVIEJA2");
			} catch (Exception ex) {
			}

			DbHelper.ejecutar(sesion, "INSERT INTO Permiso (id, descripcion) VALUES (" + 320 + ", '[WEB] Acceder a consultas vía web')");
			DbHelper.ejecutar(sesion, "INSERT INTO AsignacionPermiso (idUsuario, idPermiso) VALUES ('ADMIN', " + 320 + ")");
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}

		try {
			DbHelper.ejecutar(sesion, "INSERT INTO Permiso (id, descripcion) VALUES (" + 321 + ", '[WEB] Acceder a consultas y modificaciones vía web')");
			DbHelper.ejecutar(sesion, "INSERT INTO AsignacionPermiso (idUsuario, idPermiso) VALUES ('ADMIN', " + 321 + ")");

			// Codes 28 and 35 get short names, with the full text moved to descripcion.
			DbHelper.ejecutar(sesion, "UPDATE Impuesto SET nombre='esp.diesel', descripcion='Impuesto específico DIESEL' WHERE codigoSII='28'");
			DbHelper.ejecutar(sesion, "UPDATE Impuesto SET nombre='esp.gasol.', descripcion='Impuesto específico GASOLINA' WHERE codigoSII='35'");
			// The tax with code DDD is deleted only when its id is above 1, and a failing delete
			// is ignored.
			int id = DbHelper.consultarEntero(sesion, "SELECT id FROM Impuesto WHERE codigoSII='DDD'");
			if (id > 1) {
				try {
					TaxDataAccess.deleteTaxRecord(sesion, id);
				} catch (Exception ex) {
				}
			}

			DbHelper.ejecutar(sesion, "INSERT INTO Permiso (id, descripcion) VALUES (" + 666 + ", '[SII] Listar Respuestas de Otros Contribuyentes a Envíos')");
			DbHelper.ejecutar(sesion, "INSERT INTO AsignacionPermiso (idPermiso, idUsuario) VALUES (" + 666 + ", 'ADMIN')");

			// copia a las asignaciones por centro de costo los montos de cada detalle
			DataTable cdSR = DbHelper.consultar(sesion, "SELECT numero, tipo, idProveedor FROM FacturaC");
			// Each received invoice is reloaded with its cost center assignments, and for each
			// detail whose type admits a cost center the stored totals of every assignment are
			// rewritten from the loaded values, matched by document, item and cost center.
			for (int iSR = 0; iSR < cdSR.filas(); iSR++) {
				int nDoc = cdSR.getInt(iSR, 0);
				int tipoDoc = cdSR.getInt(iSR, 1);
				int idProv = cdSR.getInt(iSR, 2);
				TaxDocument r = PurchaseInvoiceService.loadInvoiceWithDetails(sesion, nDoc, tipoDoc, idProv);
				r.cargarAsignacionesCC();
				for (int i = 0; i < r.detalles.size(); i++) {
					DetalleDocumento det = (DetalleDocumento) r.detalles.get(i);
					if (Product.admiteCentroCosto(det.tipo))
						for (int iAsigCC = 0; iAsigCC < det.asignacionesCC.size(); iAsigCC++) {
							AsignacionCentroCosto ac = det.asignacionesCC.get(iAsigCC);
							DbHelper.ejecutar(sesion,
								"UPDATE AsigCCDetFC SET precioTotal=" + ac.precioTotal + ", precioTotalBruto=" + ac.precioTotalBruto + ", precioTotalNEX=" + ac.precioTotalNEX + ", precioTotalBrutoAjustado=" + ac.precioTotalBrutoAjustado
									+ ", precioTotalNEXAjustado=" + ac.precioTotalNEXAjustado + " WHERE nDoc=" + det.nDoc + " AND tipoDoc=" + det.tipoDoc + " AND idProveedor=" + det.idProveedor + " AND nItem=" + det.nItem + " AND idCentroCosto="
									+ ac.idCentroCosto);
						}
				}
			}
			// The same rewrite runs for received credit notes, debit notes and BoletaHC, each with
			// its own assignment table.
			cdSR = DbHelper.consultar(sesion, "SELECT numero, tipo, idProveedor FROM NotaCC");
			for (int iSR = 0; iSR < cdSR.filas(); iSR++) {
				int nDoc = cdSR.getInt(iSR, 0);
				int tipoDoc = cdSR.getInt(iSR, 1);
				int idProv = cdSR.getInt(iSR, 2);
				TaxDocument r = CreditNoteService.loadCreditNoteWithDetails(sesion, nDoc, tipoDoc, idProv);
				r.cargarAsignacionesCC();
				for (int i = 0; i < r.detalles.size(); i++) {
					DetalleDocumento det = (DetalleDocumento) r.detalles.get(i);
					if (Product.admiteCentroCosto(det.tipo))
						for (int iAsigCC = 0; iAsigCC < det.asignacionesCC.size(); iAsigCC++) {
							AsignacionCentroCosto ac = det.asignacionesCC.get(iAsigCC);
							DbHelper.ejecutar(sesion,
								"UPDATE AsigCCDetNCC SET precioTotal=" + ac.precioTotal + ", precioTotalBruto=" + ac.precioTotalBruto + ", precioTotalNEX=" + ac.precioTotalNEX + ", precioTotalBrutoAjustado=" + ac.precioTotalBrutoAjustado
									+ ", precioTotalNEXAjustado=" + ac.precioTotalNEXAjustado + " WHERE nDoc=" + det.nDoc + " AND tipoDoc=" + det.tipoDoc + " AND idProveedor=" + det.idProveedor + " AND nItem=" + det.nItem + " AND idCentroCosto="
									+ ac.idCentroCosto);
						}
				}
			}
			cdSR = DbHelper.consultar(sesion, "SELECT numero, tipo, idProveedor FROM NotaDC");
			for (int iSR = 0; iSR < cdSR.filas(); iSR++) {
				int nDoc = cdSR.getInt(iSR, 0);
				int tipoDoc = cdSR.getInt(iSR, 1);
				int idProv = cdSR.getInt(iSR, 2);
				TaxDocument r = DebitNoteDao.loadWithDetails(sesion, nDoc, tipoDoc, idProv);
				r.cargarAsignacionesCC();
				for (int i = 0; i < r.detalles.size(); i++) {
					DetalleDocumento det = (DetalleDocumento) r.detalles.get(i);
					if (Product.admiteCentroCosto(det.tipo))
						for (int iAsigCC = 0; iAsigCC < det.asignacionesCC.size(); iAsigCC++) {
							AsignacionCentroCosto ac = det.asignacionesCC.get(iAsigCC);
							DbHelper.ejecutar(sesion,
								"UPDATE AsigCCDetNDC SET precioTotal=" + ac.precioTotal + ", precioTotalBruto=" + ac.precioTotalBruto + ", precioTotalNEX=" + ac.precioTotalNEX + ", precioTotalBrutoAjustado=" + ac.precioTotalBrutoAjustado
									+ ", precioTotalNEXAjustado=" + ac.precioTotalNEXAjustado + " WHERE nDoc=" + det.nDoc + " AND tipoDoc=" + det.tipoDoc + " AND idProveedor=" + det.idProveedor + " AND nItem=" + det.nItem + " AND idCentroCosto="
									+ ac.idCentroCosto);
						}
				}
			}
			cdSR = DbHelper.consultar(sesion, "SELECT numero, tipo, idProveedor FROM BoletaHC");
			for (int iSR = 0; iSR < cdSR.filas(); iSR++) {
				int nDoc = cdSR.getInt(iSR, 0);
				int tipoDoc = cdSR.getInt(iSR, 1);
				int idProv = cdSR.getInt(iSR, 2);
				Boleta r = BoletaHcService.loadBoleta(sesion, nDoc, tipoDoc, idProv);
				r.cargarAsignacionesCC();
				for (int i = 0; i < r.detalles.size(); i++) {
					DetalleDocumento det = r.detalles.get(i);
					if (Product.admiteCentroCosto(det.tipo))
						for (int iAsigCC = 0; iAsigCC < det.asignacionesCC.size(); iAsigCC++) {
							AsignacionCentroCosto ac = det.asignacionesCC.get(iAsigCC);
							DbHelper.ejecutar(sesion,
								"UPDATE AsigCCDetBHC SET precioTotal=" + ac.precioTotal + ", precioTotalBruto=" + ac.precioTotalBruto + ", precioTotalNEX=" + ac.precioTotalNEX + ", precioTotalBrutoAjustado=" + ac.precioTotalBrutoAjustado
									+ ", precioTotalNEXAjustado=" + ac.precioTotalNEXAjustado + " WHERE nDoc=" + det.nDoc + " AND tipoDoc=" + det.tipoDoc + " AND idProveedor=" + det.idProveedor + " AND nItem=" + det.nItem + " AND idCentroCosto="
									+ ac.idCentroCosto);
						}
				}
			}
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}

		// Runs only when the caller asks for it; addTaxEntryForCompany passes false. This block
		// has no try of its own, so its exceptions propagate to the caller.
		if (arrDetalleDoc) {
			DataTable cd2 = DbHelper.consultar(sesion, "SELECT numero, tipo, idCliente FROM FacturaCV");
			for (int iDoc = 0; iDoc < cd2.filas(); iDoc++) {
				long nDoc = cd2.getLong(iDoc, 0);
				int tipo = cd2.getInt(iDoc, 1);
				int idP = cd2.getInt(iDoc, 2);
				TaxDocument tDoc = PurchaseInvoiceDao.loadWithDetails(sesion, nDoc, tipo, idP);
				tDoc.cargarDetalles();
				for (int i = 0; i < tDoc.detalles.size(); i++) {
					DetalleDocumento det = (DetalleDocumento) tDoc.detalles.get(i);
					DbHelper.ejecutar(sesion, "UPDATE DetalleFCV SET precioTotalBrutoAjustado=" + det.precioTotalBrutoAjustado + ", precioTotalNEXAjustado=" + det.precioTotalNEXAjustado + ", precioTotalMin=" + det.precioTotalMin + ", precioNormal=" + det.precioNormal
						+ ", precioNEXNormal=" + det.precioNEXNormal + ", precioBrutoNormal=" + det.precioBrutoNormal + ", precioTotalNormal=" + det.precioTotalNormal + ", precioTotalNEXNormal=" + det.precioTotalNEXNormal + ", precioTotalBrutoNormal=" + det.precioTotalBrutoNormal
						+ ", precioAjustado=" + det.precioAjustado + ", precioTotalAjustado=" + det.precioTotalAjustado + "  WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipo + " AND idCliente=" + idP);
				}
			}
		}

		// Records whether the DetalleBV pass below finished, so the next block runs its narrower
		// DetalleBV pass only when this one did not.
		boolean bvProcesado = false;
		try {
			{
				DbHelper.ejecutar(sesion, "INSERT INTO Permiso (id, descripcion) VALUES (3590, '[MAS-NOTAS] Registrar Notas de Usuario')");
				DbHelper.ejecutar(sesion, "INSERT INTO AsignacionPermiso (idPermiso, idUsuario) VALUES (3590, 'ADMIN')");

				// recalcula los precios unitarios ajustados a partir de los totales ajustados de cada detalle con descuento
				DataTable cdTmp = DbHelper.consultar(
					sesion,
					"SELECT nDoc, tipoDoc, nItem, cantidad, precioTotalNEXAjustado, precioTotalBrutoAjustado FROM DetalleBV WHERE montodescuento>0 AND cantidad<>1 AND (tipo=0 OR tipo=4) ORDER BY nDoc");
				// Unit prices are the total divided by quantity at scale 6 with HALF_UP, then
				// Util.redondear: a total of 1000 over quantity 3 gives 333.333333 before
				// rounding. A quantity of 0 makes divide throw, which ends this block.
				for (int i = 0; i < cdTmp.filas(); i++) {
					long nDoc = cdTmp.getLong(i, 0);
					int tipoDoc = cdTmp.getInt(i, 1);
					int nItem = cdTmp.getInt(i, 2);
					BigDecimal cantidad = cdTmp.getDecimal(i, 3);
					BigDecimal tot = cdTmp.getDecimal(i, 4);
					BigDecimal totBruto = cdTmp.getDecimal(i, 5);
					BigDecimal neU = tot.divide(cantidad, 6, BigDecimal.ROUND_HALF_UP);
					BigDecimal bU = totBruto.divide(cantidad, 6, BigDecimal.ROUND_HALF_UP);
					BigDecimal neU2 = Util.redondear(neU);
					BigDecimal bU2 = Util.redondear(bU);
					DbHelper.ejecutar(sesion, "UPDATE DetalleBV SET precioNEXAjustado=" + neU2 + ",precioBrutoAjustado=" + bU2 + " WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc + " AND nItem=" + nItem);
				}
				bvProcesado = true;

				cdTmp = DbHelper.consultar(
					sesion,
					"SELECT nDoc, tipoDoc, nItem, cantidad, precioTotalNEXAjustado, precioTotalBrutoAjustado FROM DetalleNV WHERE montodescuento>0 AND cantidad<>1 AND (tipo=0 OR tipo=4) ORDER BY nDoc");
				for (int i = 0; i < cdTmp.filas(); i++) {
					long nDoc = cdTmp.getLong(i, 0);
					int tipoDoc = cdTmp.getInt(i, 1);
					int nItem = cdTmp.getInt(i, 2);
					BigDecimal cantidad = cdTmp.getDecimal(i, 3);
					BigDecimal tot = cdTmp.getDecimal(i, 4);
					BigDecimal totBruto = cdTmp.getDecimal(i, 5);
					BigDecimal neU = tot.divide(cantidad, 6, BigDecimal.ROUND_HALF_UP);
					BigDecimal bU = totBruto.divide(cantidad, 6, BigDecimal.ROUND_HALF_UP);
					BigDecimal neU2 = Util.redondear(neU);
					BigDecimal bU2 = Util.redondear(bU);
					DbHelper.ejecutar(sesion, "UPDATE DetalleNV SET precioNEXAjustado=" + neU2 + ",precioBrutoAjustado=" + bU2 + " WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc + " AND nItem=" + nItem);
				}

				cdTmp = DbHelper.consultar(
					sesion,
					"SELECT nDoc, tipoDoc, nItem, cantidad, precioTotalNEXAjustado, precioTotalBrutoAjustado FROM DetalleFV WHERE montodescuento>0 AND cantidad<>1 AND (tipo=0 OR tipo=4) ORDER BY nDoc");
				for (int i = 0; i < cdTmp.filas(); i++) {
					long nDoc = cdTmp.getLong(i, 0);
					int tipoDoc = cdTmp.getInt(i, 1);
					int nItem = cdTmp.getInt(i, 2);
					BigDecimal cantidad = cdTmp.getDecimal(i, 3);
					BigDecimal tot = cdTmp.getDecimal(i, 4);
					BigDecimal totBruto = cdTmp.getDecimal(i, 5);
					BigDecimal neU = tot.divide(cantidad, 6, BigDecimal.ROUND_HALF_UP);
					BigDecimal bU = totBruto.divide(cantidad, 6, BigDecimal.ROUND_HALF_UP);
					BigDecimal neU2 = Util.redondear(neU);
					BigDecimal bU2 = Util.redondear(bU);
					DbHelper.ejecutar(sesion, "UPDATE DetalleFV SET precioNEXAjustado=" + neU2 + ",precioBrutoAjustado=" + bU2 + " WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc + " AND nItem=" + nItem);
				}

				// DetalleFCV, DetalleNCV, DetalleNDV and DetalleSPB are selected without the
				// cantidad<>1 filter used for the first three tables.
				cdTmp = DbHelper.consultar(
					sesion,
					"SELECT nDoc, tipoDoc, idCliente, nItem, cantidad, precioTotalNEXAjustado, precioTotalBrutoAjustado FROM DetalleFCV WHERE montodescuento>0 AND (tipo=0 OR tipo=4) ORDER BY nDoc");
				for (int i = 0; i < cdTmp.filas(); i++) {
					long nDoc = cdTmp.getLong(i, 0);
					int tipoDoc = cdTmp.getInt(i, 1);
					int idCliente = cdTmp.getInt(i, 2);
					int nItem = cdTmp.getInt(i, 3);
					BigDecimal cantidad = cdTmp.getDecimal(i, 4);
					BigDecimal tot = cdTmp.getDecimal(i, 5);
					BigDecimal totBruto = cdTmp.getDecimal(i, 6);
					BigDecimal neU = tot.divide(cantidad, 6, BigDecimal.ROUND_HALF_UP);
					BigDecimal bU = totBruto.divide(cantidad, 6, BigDecimal.ROUND_HALF_UP);
					BigDecimal neU2 = Util.redondear(neU);
					BigDecimal bU2 = Util.redondear(bU);
					DbHelper
						.ejecutar(sesion, "UPDATE DetalleFCV SET precioNEXAjustado=" + neU2 + ",precioBrutoAjustado=" + bU2 + " WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc + " AND idCliente=" + idCliente + " AND nItem=" + nItem);
				}

				cdTmp = DbHelper.consultar(
					sesion,
					"SELECT nDoc, tipoDoc, nItem, cantidad, precioTotalNEXAjustado, precioTotalBrutoAjustado FROM DetalleNCV WHERE montodescuento>0 AND (tipo=0 OR tipo=4) ORDER BY nDoc");
				for (int i = 0; i < cdTmp.filas(); i++) {
					long nDoc = cdTmp.getLong(i, 0);
					int tipoDoc = cdTmp.getInt(i, 1);
					int nItem = cdTmp.getInt(i, 2);
					BigDecimal cantidad = cdTmp.getDecimal(i, 3);
					BigDecimal tot = cdTmp.getDecimal(i, 4);
					BigDecimal totBruto = cdTmp.getDecimal(i, 5);
					BigDecimal neU = tot.divide(cantidad, 6, BigDecimal.ROUND_HALF_UP);
					BigDecimal bU = totBruto.divide(cantidad, 6, BigDecimal.ROUND_HALF_UP);
					BigDecimal neU2 = Util.redondear(neU);
					BigDecimal bU2 = Util.redondear(bU);
					DbHelper.ejecutar(sesion, "UPDATE DetalleNCV SET precioNEXAjustado=" + neU2 + ",precioBrutoAjustado=" + bU2 + " WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc + " AND nItem=" + nItem);
				}

				cdTmp = DbHelper
					.consultar(sesion, "SELECT nDoc, tipoDoc, nItem, cantidad, precioTotalNEXAjustado, precioTotalBrutoAjustado FROM DetalleNDV WHERE montodescuento>0 AND (tipo=0 OR tipo=4) ORDER BY nDoc");
				for (int i = 0; i < cdTmp.filas(); i++) {
					long nDoc = cdTmp.getLong(i, 0);
					int tipoDoc = cdTmp.getInt(i, 1);
					int nItem = cdTmp.getInt(i, 2);
					BigDecimal cantidad = cdTmp.getDecimal(i, 3);
					BigDecimal tot = cdTmp.getDecimal(i, 4);
					BigDecimal totBruto = cdTmp.getDecimal(i, 5);
					BigDecimal neU = tot.divide(cantidad, 6, BigDecimal.ROUND_HALF_UP);
					BigDecimal bU = totBruto.divide(cantidad, 6, BigDecimal.ROUND_HALF_UP);
					BigDecimal neU2 = Util.redondear(neU);
					BigDecimal bU2 = Util.redondear(bU);
					DbHelper.ejecutar(sesion, "UPDATE DetalleNDV SET precioNEXAjustado=" + neU2 + ",precioBrutoAjustado=" + bU2 + " WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc + " AND nItem=" + nItem);
				}

				cdTmp = DbHelper
					.consultar(sesion,
						"SELECT nDoc, nItem, cantidad, precioTotalNEXAjustado, precioTotalBrutoAjustado FROM DetalleSPB WHERE montodescuento>0 AND (tipo=0 OR tipo=4) ORDER BY nDoc");
				for (int i = 0; i < cdTmp.filas(); i++) {
					long nDoc = cdTmp.getLong(i, 0);
					int nItem = cdTmp.getInt(i, 1);
					BigDecimal cantidad = cdTmp.getDecimal(i, 2);
					BigDecimal tot = cdTmp.getDecimal(i, 3);
					BigDecimal totBruto = cdTmp.getDecimal(i, 4);
					BigDecimal neU = tot.divide(cantidad, 6, BigDecimal.ROUND_HALF_UP);
					BigDecimal bU = totBruto.divide(cantidad, 6, BigDecimal.ROUND_HALF_UP);
					BigDecimal neU2 = Util.redondear(neU);
					BigDecimal bU2 = Util.redondear(bU);
					DbHelper.ejecutar(sesion, "UPDATE DetalleSPB SET precioNEXAjustado=" + neU2 + ",precioBrutoAjustado=" + bU2 + " WHERE nDoc=" + nDoc + " AND nItem=" + nItem);
				}
			}
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}

		try {
			// Permission 1364 is granted to every user holding any of permissions 810, 811, 829 or
			// 838.
			DbHelper.ejecutar(sesion, "INSERT INTO Permiso (id, descripcion) VALUES (1364, '[VENT-NV] Elegir Vendedor en Notas de Venta sin Cotización')");
			DataTable cdUsu = DbHelper.consultar(sesion,
				"SELECT nick FROM Usuario WHERE nick IN (SELECT idUsuario FROM AsignacionPermiso WHERE idPermiso=810 OR idPermiso=811 OR idPermiso=829 OR idPermiso=838)");
			for (int i = 0; i < cdUsu.filas(); i++) {
				String nick = "" + cdUsu.getValor(i, 0);
				DbHelper.ejecutar(sesion, "INSERT INTO AsignacionPermiso (idUsuario, idPermiso) VALUES ('" + nick.replace("'", "''") + "', 1364)");
			}

			// si el bloque anterior no alcanzó a procesar DetalleBV, se procesan los detalles con descuento en pesos
			if (!bvProcesado) {
				// Only details with discounts in pesos are taken here, with the same division and
				// rounding as the earlier pass.
				DataTable cdTmp = DbHelper.consultar(
					sesion,
					"SELECT nDoc, tipoDoc, nItem, cantidad, precioTotalNEXAjustado, precioTotalBrutoAjustado FROM DetalleBV WHERE montodescuento>0 AND drEnPesos=1 AND (tipo=0 OR tipo=4) ORDER BY nDoc");
				for (int i = 0; i < cdTmp.filas(); i++) {
					long nDoc = cdTmp.getLong(i, 0);
					int tipoDoc = cdTmp.getInt(i, 1);
					int nItem = cdTmp.getInt(i, 2);
					BigDecimal cantidad = cdTmp.getDecimal(i, 3);
					BigDecimal tot = cdTmp.getDecimal(i, 4);
					BigDecimal totBruto = cdTmp.getDecimal(i, 5);
					BigDecimal neU = tot.divide(cantidad, 6, BigDecimal.ROUND_HALF_UP);
					BigDecimal bU = totBruto.divide(cantidad, 6, BigDecimal.ROUND_HALF_UP);
					BigDecimal neU2 = Util.redondear(neU);
					BigDecimal bU2 = Util.redondear(bU);
					DbHelper.ejecutar(sesion, "UPDATE DetalleBV SET precioNEXAjustado=" + neU2 + ",precioBrutoAjustado=" + bU2 + " WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc + " AND nItem=" + nItem);
				}
			}

			// DTC.nDoc is set to the invoice number wherever the two differ.
			DataTable cdTmp = DbHelper.consultar(sesion, "SELECT a.id, b.numero FROM DTC a, FacturaC b WHERE a.id=b.idDoc AND a.nDoc<>b.numero");
			for (int i = 0; i < cdTmp.filas(); i++) {
				int idDTC = cdTmp.getInt(i, 0);
				long nDoc = cdTmp.getLong(i, 1);
				DbHelper.ejecutar(sesion, "UPDATE DTC SET nDoc=" + nDoc + " WHERE id=" + idDTC);
			}

			// Invoices with a numeroReal that differs from numero are renumbered when numeroReal
			// is numeric and numero is at least 100000000: numero 100000005 with numeroReal "1234"
			// becomes 1234 in FacturaC and DTC. A failing update for one row is ignored.
			cdTmp = DbHelper.consultar(sesion, "SELECT numero, tipo, idProveedor, idDoc, numeroReal FROM FacturaC WHERE numeroReal<>'' AND numeroReal<>''||numero");
			for (int i = 0; i < cdTmp.filas(); i++) {
				long nDoc = cdTmp.getLong(i, 0);
				int tipo = cdTmp.getInt(i, 1);
				int idP = cdTmp.getInt(i, 2);
				int idDTC = cdTmp.getInt(i, 3);
				String realDoc = "" + cdTmp.getValor(i, 4);
				if (CodeValidator.esNumerico(realDoc) && nDoc >= 100000000L) {
					long realDoc2 = Long.parseLong(realDoc);

					try {
						DbHelper.ejecutar(sesion, "UPDATE FacturaC SET numero=" + realDoc2 + " WHERE numero=" + nDoc + " AND tipo=" + tipo + " AND idProveedor=" + idP);
						DbHelper.ejecutar(sesion, "UPDATE DTC SET nDoc=" + realDoc2 + " WHERE id=" + idDTC);
					} catch (Exception ex) {
					}
				}
			}

			// Empty numeroReal values are filled with the numero as text.
			cdTmp = DbHelper.consultar(sesion, "SELECT numero, tipo, idProveedor FROM FacturaC WHERE numeroReal=''");
			for (int i = 0; i < cdTmp.filas(); i++) {
				long nDoc = cdTmp.getLong(i, 0);
				int tipo = cdTmp.getInt(i, 1);
				int idP = cdTmp.getInt(i, 2);
				DbHelper.ejecutar(sesion, "UPDATE FacturaC SET numeroReal='" + nDoc + "' WHERE numero=" + nDoc + " AND tipo=" + tipo + " AND idProveedor=" + idP);
			}

			DbHelper.ejecutar(sesion, "INSERT INTO Permiso (id, descripcion) VALUES (" + 757 + ", '[VENT-COT] Aprobar Cotizaciones')");
			DbHelper.ejecutar(sesion, "INSERT INTO Permiso (id, descripcion) VALUES (" + 758 + ", '[VENT-COT] Obtener Aprobación Automática de Cotizaciones')");
			// Automatic quote approval (758) goes to each distinct user holding permission 750 or
			// 760, while 757 is created without assignments.
			cdTmp = DbHelper.consultar(sesion, "SELECT DISTINCT idUsuario FROM AsignacionPermiso WHERE idPermiso=" + 750 + " OR idPermiso=" + 760);
			for (int i = 0; i < cdTmp.filas(); i++) {
				String idUsuario = "" + cdTmp.getValor(i, 0);
				DbHelper.ejecutar(sesion, "INSERT INTO AsignacionPermiso (idPermiso, idUsuario) VALUES (" + 758 + ", '" + idUsuario.replace("'", "''") + "')");
			}
			DbHelper.ejecutar(sesion, "UPDATE Permiso SET descripcion='[VENT-NV] Obtener Aprobación Automática de Notas de Venta' WHERE id=" + 813);

			{
				// asigna libro y período contable a los documentos recibidos que figuran en cada Libro de Compras
				cdTmp = DbHelper.consultar(sesion, "SELECT id, anomes FROM LibroC WHERE estado=2");

				// For each book with estado 2 the stored XML is parsed, and each listed document
				// whose supplier is found by RUT and whose type is an invoice in books, credit
				// note or debit note gets this book id and the book's period code. A book without
				// stored bytes is reported and skipped.
				for (int i = 0; i < cdTmp.filas(); i++) {
					int idL = cdTmp.getInt(i, 0);
					byte[] xml = ArchiveStore.loadLibroCompra(sesion, idL);
					if (xml == null) {
						System.out.println("no hay bytes de libro " + cdTmp.getInt(i, 1));
						continue;
					}

					int periodo = LibroCompraDb.getPeriodCode(sesion, idL);
					EnvioLibro lib = new EnvioLibro(sesion, xml, true);
					for (int j = 0; j < lib.details.size(); j++) {
						DocumentoTributario det = (DocumentoTributario) lib.details.get(j);
						Supplier prov = ProveedorDao.findProveedorByRut(sesion, det.rutDocumento);
						if ((prov != null) && (DocumentType.esFacturaEnLibro(det.tipoDocumento) || DocumentType.esNotaCredito(det.tipoDocumento) || DocumentType.esNotaDebito(det.tipoDocumento))) {
							String tab = DteImporter.getPurchaseDocName(det.tipoDocumento);
							DbHelper.ejecutar(sesion, "UPDATE " + tab + " SET idLibro=" + idL + ", idPeriodoContable=" + periodo + " WHERE numero=" + det.numeroDocumento + " AND tipo=" + det.tipoDocumento
								+ " AND idProveedor=" + prov.id);
						}
					}
				}

				// When a book with id above 1 exists, received documents whose period differs from
				// their book's idPC take the book's idPC.
				if (DbHelper.existe(sesion, "SELECT id FROM LibroC WHERE id>1")) {
					cdTmp = DbHelper.consultar(sesion,
						"SELECT idDoc, b.idPC FROM FacturaC a, LibroC b, PeriodoContable c WHERE a.idLibro=b.id AND a.idPeriodoContable=c.id AND b.idPC<>c.id");
					for (int i = 0; i < cdTmp.filas(); i++) {
						int idDoc = cdTmp.getInt(i, 0);
						int idPC = cdTmp.getInt(i, 1);
						DbHelper.ejecutar(sesion, "UPDATE FacturaC SET idPeriodoContable=" + idPC + " WHERE idDoc=" + idDoc);
					}
					cdTmp = DbHelper.consultar(sesion,
						"SELECT idDoc, b.idPC FROM NotaCC a, LibroC b, PeriodoContable c WHERE a.idLibro=b.id AND a.idPeriodoContable=c.id AND b.idPC<>c.id");
					for (int i = 0; i < cdTmp.filas(); i++) {
						int idDoc = cdTmp.getInt(i, 0);
						int idPC = cdTmp.getInt(i, 1);
						DbHelper.ejecutar(sesion, "UPDATE NotaCC SET idPeriodoContable=" + idPC + " WHERE idDoc=" + idDoc);
					}
					cdTmp = DbHelper.consultar(sesion,
						"SELECT idDoc, b.idPC FROM NotaDC a, LibroC b, PeriodoContable c WHERE a.idLibro=b.id AND a.idPeriodoContable=c.id AND b.idPC<>c.id");
					for (int i = 0; i < cdTmp.filas(); i++) {
						int idDoc = cdTmp.getInt(i, 0);
						int idPC = cdTmp.getInt(i, 1);
						DbHelper.ejecutar(sesion, "UPDATE NotaDC SET idPeriodoContable=" + idPC + " WHERE idDoc=" + idDoc);
					}
				}
			}
		} catch (Exception ex) {
		}

		try {
			// Version columns for ConsumoFolios, then costs below DocumentType.costoNEXMinimo are
			// raised to that minimum in stock entry details and in products of tipo 0.
			DbHelper.ejecutar(sesion, "ALTER TABLE ConsumoFolios ADD COLUMN nVersion INTEGER DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE ConsumoFolios ADD COLUMN nVersiones INTEGER DEFAULT 0");

			DbHelper.ejecutar(sesion, "UPDATE detalleVE SET costoNEXAnterior=" + DocumentType.costoNEXMinimo + " WHERE costoNEXAnterior<" + DocumentType.costoNEXMinimo);
			DbHelper.ejecutar(sesion, "UPDATE detalleVE SET costoNEXPosterior=" + DocumentType.costoNEXMinimo + " WHERE costoNEXPosterior<" + DocumentType.costoNEXMinimo);
			DataTable cdTmp = DbHelper.consultar(sesion, "SELECT id FROM Producto WHERE costoNEX<" + DocumentType.costoNEXMinimo + " AND tipo=0");
			for (int iTmp = 0; iTmp < cdTmp.filas(); iTmp++) {
				ProductoDao.updateCostoNEX(sesion, cdTmp.getInt(iTmp, 0), DocumentType.costoNEXMinimo);
			}
		} catch (Exception ex) {
		}

		try {
			DbHelper.ejecutar(sesion, "ALTER TABLE Gasto ADD COLUMN idOp BIGINT DEFAULT 0");

			// Stored signatures in five sales tables are trimmed and passed through
			// BookData.normalizar, then written back row by row while the result set stays open on
			// its own statement.
			String[] lstTablasFirma = new String[] { "FacturaV", "GuiaV", "NotaCV", "NotaDV", "LiqFacturaV" };
			for (int i = 0; i < lstTablasFirma.length; i++) {
				String tabla = lstTablasFirma[i];
				Statement stmt2 = DbHelper.getConexion(sesion).createStatement();
				ResultSet rs = stmt2.executeQuery("SELECT numero, tipo, firmaDTE FROM " + tabla + " WHERE firmaDTE<>''");
				while (rs.next()) {
					long nDoc = rs.getLong("numero");
					int tipo = rs.getInt("tipo");
					String firmaDTE = rs.getString("firmaDTE").trim();
					firmaDTE = BookData.normalizar(firmaDTE);
					DbHelper.ejecutar(sesion, "UPDATE " + tabla + " SET firmaDTE='" + firmaDTE + "' WHERE numero=" + nDoc + " AND tipo=" + tipo);
				}
				stmt2.close();
			}

			DbHelper.ejecutar(sesion, "ALTER TABLE RevisionTI ADD COLUMN idOp BIGINT DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE RevisionVA ADD COLUMN idOp BIGINT DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE RevisionVS ADD COLUMN idOp BIGINT DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE RevisionVE ADD COLUMN idOp BIGINT DEFAULT 0");
			DbHelper.ejecutar(sesion, "ALTER TABLE RevisionVT ADD COLUMN idOp BIGINT DEFAULT 0");

			// arregla los vales de ajuste de tomas de inventario con un producto repetido y cantidades distintas
			Vector idsBods = BodegaService.cargarIdsBodegas(sesion, DocumentType.filtroTodos);
			// Products already recomputed are collected here so each one is fixed only once, even
			// when it repeats in several stock counts.
			Vector idsProdsArr = new Vector();
			DataTable cdTomasInv = DbHelper.consultar(sesion,
				"SELECT a.idDoc, a.nTomaInventario FROM ValeAjuste a WHERE a.nTomaInventario IS NOT NULL ORDER BY a.idDoc");
			for (int iTomas = 0; iTomas < cdTomasInv.filas(); iTomas++) {
				int idVa = cdTomasInv.getInt(iTomas, 0);
				int nTi = cdTomasInv.getInt(iTomas, 1);
				DataTable cdDetTi = DbHelper.consultar(sesion, "SELECT idProducto, cantidad FROM DetalleTI WHERE nDoc=" + nTi + " ORDER BY idProducto");
				for (int iDetTi = 0; iDetTi < cdDetTi.filas(); iDetTi++) {
					int idProd = cdDetTi.getInt(iDetTi, 0);
					BigDecimal cantidad = cdDetTi.getDecimal(iDetTi, 1);
					// Count details are ordered by product, so a repeated product appears as
					// consecutive rows; a pair with the same product and different quantities
					// recomputes that product's stock from this adjustment vale across every
					// warehouse.
					if (!Util.contiene(idProd, idsProdsArr) && (iDetTi > 0) && (idProd == cdDetTi.getInt(iDetTi - 1, 0)) && (cantidad.compareTo(cdDetTi.getDecimal(iDetTi - 1, 1)) != 0)) {
						System.out.println("arr. vale ajustes " + sesion.companyRut + ", idProd=" + idProd + ", idVale " + idVa);
						ValeStockManager.recomputeProductStock(sesion, idProd, idsBods, idsBods, idVa);
						idsProdsArr.add(Integer.valueOf(idProd));
					}
				}
			}
		} catch (Exception ex) {
		}

		try {
			DbHelper.ejecutar(sesion, "INSERT INTO Permiso (id, descripcion) VALUES (178, '[VENT] Generar Informe de Productos que se están vendiendo menos')");
			DbHelper.ejecutar(sesion, "INSERT INTO AsignacionPermiso (idPermiso, idUsuario) VALUES (178, 'ADMIN')");

			// Cost center data is refreshed for every non-annulled issued credit note and debit
			// note.
			DataTable cds = DbHelper.consultar(sesion, "SELECT numero, tipo FROM NotaCV WHERE anulada=0");
			for (int iND = 0; iND < cds.filas(); iND++)
				CreditNoteManager.refreshCostCenters(sesion, cds.getLong(iND, 0), cds.getInt(iND, 1), 1);

			cds = DbHelper.consultar(sesion, "SELECT numero, tipo FROM NotaDV WHERE anulada=0");
			for (int iND = 0; iND < cds.filas(); iND++)
				DebitNoteService.recalculateCostCenters(sesion, cds.getLong(iND, 0), cds.getInt(iND, 1), 1);

			DbHelper.ejecutar(sesion, "INSERT INTO Permiso (id, descripcion) VALUES (141, '[VENT] Generar Informe de Clientes que están comprando menos')");
			DbHelper.ejecutar(sesion, "INSERT INTO AsignacionPermiso (idPermiso, idUsuario) VALUES (141, 'ADMIN')");

			Vector idsBods = BodegaService.cargarIdsBodegas(sesion, DocumentType.filtroTodos);
			// With more than one warehouse, each goods product's stock history is rebuilt from its
			// earliest vale by idDoc revised on or after a fixed cutoff; a product with no such
			// vale gets the sum of its warehouse stocks, a null sum counting as zero. A final
			// recomputeProductStock call with -1 and null arguments follows.
			if (idsBods.size() > 1) {
				// con varias bodegas se rehace el histórico de stock de cada producto
				cds = DbHelper.consultar(sesion, "SELECT id FROM Producto WHERE tipo=0 AND id>0 ORDER BY id");

				for (int i = 0; i < cds.filas(); i++) {
					int idProd = cds.getInt(i, 0);
					DataTable cdSR = DbHelper.consultar(
						sesion,
						"SELECT a.idDoc FROM ValeEntrada a, DetalleVE b WHERE a.numero=b.nDoc AND b.idProducto=" + idProd + " AND a.fhUltRev>=20161120 " + "UNION "
							+ "SELECT a.idDoc FROM ValeSalida a, DetalleVS b WHERE a.numero=b.nDoc AND b.idProducto=" + idProd + " AND a.fhUltRev>=20161120 " + "UNION ALL "
							+ "SELECT a.idDoc FROM ValeAjuste a, DetalleVA b WHERE a.numero=b.nDoc AND b.idProducto=" + idProd + " AND a.fhUltRev>=20161120 " + "UNION ALL "
							+ "SELECT a.idDoc FROM ValeTraspaso a, DetalleVT b WHERE a.numero=b.nDoc AND b.idProducto=" + idProd + " AND a.fhUltRev>=20161120 " + "ORDER BY idDoc");
					if (cdSR.filas() > 0) {
						int idValeDesde = cdSR.getInt(0, 0);
						System.out.println("arr.hist.stock " + sesion.companyRut + ", idProd=" + idProd + " idValeDesde=" + idValeDesde);
						ValeStockManager.recalcProductStock(sesion, idProd, idsBods, idsBods, idValeDesde, -1, false);
					} else {
						BigDecimal stockBods = DbHelper.consultarDecimal(sesion, "SELECT SUM(stock) FROM ProdBod WHERE idProducto=" + idProd);
						if (stockBods == null)
							stockBods = BigDecimal.ZERO;
						ProductoDao.setStock(sesion, idProd, stockBods);
					}
				}
				ValeStockManager.recomputeProductStock(sesion, -1, null, null, -1);
			}
		} catch (Exception ex) {
		}

		System.out.println("--- fin comandos RUT " + sesion.companyRut);

		// The statement passed in by the caller is closed here, after every block has run.
		stmt.close();

		try {
			// ANALYZE runs unless disabled and only when the integer form of the current DateValue
			// is a multiple of 20; any failure is ignored.
			if (!Configuracion.omitirAnalyze && new DateValue().toInt() % 20 == 0)
				DbHelper.ejecutarComando(sesion, "ANALYZE SAMPLE_SIZE 20000");
		} catch (Exception ex) {
		}

	}

/**
 * Clase para parametrizar el Servidor
 */

    /**
     * Función que sirve para inicializar los cambios que se introdujeron en estructuras de las tablas.
     * Los errores se imprimen y no se propagan.
     */
    private void applySchemaChanges(Connection APIcon) throws SQLException {
        // Statements run in order inside one try, so the first that fails, such as adding a column
        // that already exists, skips the rest and only prints its message. The cache=22 update
        // stores the same value loadCompanies assigns when reading companies.
        Statement st1 = APIcon.createStatement();
        try {
            st1.executeUpdate("SET CACHE_SIZE 512");
            st1.executeUpdate("ALTER TABLE EMPRESA ALTER COLUMN NOMBRE VARCHAR_IGNORECASE(120) DEFAULT NULL");
            st1.executeUpdate("ALTER TABLE Empresa ADD COLUMN pais INTEGER DEFAULT 0");
            st1.executeUpdate("UPDATE Empresa SET pais=1");
            st1.executeUpdate("ALTER TABLE EMPRESA ADD COLUMN primeraClave VARCHAR_IGNORECASE(50) DEFAULT ''");
            st1.executeUpdate("ALTER TABLE CONFIG ADD COLUMN primeraClaveMaestra VARCHAR_IGNORECASE(50) DEFAULT ''");
            st1.executeUpdate("ALTER TABLE Empresa ADD COLUMN cache INTEGER DEFAULT 0");
            st1.executeUpdate("UPDATE Empresa SET cache=22");
            st1.executeUpdate("ALTER TABLE CONFIG ADD COLUMN RutaRespaldos VARCHAR_IGNORECASE(1000) DEFAULT ''");
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        st1.close();
    }

    /**
     * Se sincronizan los periodos contables de los documentos a su libro
     */
    static void syncAccountingPeriods(DbSession sesion) throws Exception {

        // Each document in FacturaC, NotaCC, NotaDC or DocEspC linked to a LibroC book whose
        // period differs from the book's idPC is updated in the table chosen by its type; types
        // other than invoice, credit note and debit note go to DocEspC.
        DataTable periDocVenta = DbHelper.query(sesion,
                "SELECT a.tipo, a.idDoc, a.idPeriodoContable, b.idPC FROM FacturaC a, LibroC b WHERE a.idLibro=b.id "
                + "UNION ALL "
                + "SELECT a.tipo, a.idDoc, a.idPeriodoContable, b.idPC FROM NotaCC a, LibroC b WHERE a.idLibro=b.id "
                + "UNION ALL "
                + "SELECT a.tipo, a.idDoc, a.idPeriodoContable, b.idPC FROM NotaDC a, LibroC b WHERE a.idLibro=b.id "
                + "UNION ALL "
                + "SELECT a.tipo, a.idDoc, a.idPeriodoContable, b.idPC FROM DocEspC a, LibroC b WHERE a.idLibro=b.id");
        for (int i = 0; i < periDocVenta.rowCount(); i++) {
            int tipo = periDocVenta.getInt(i, 0);
            int idDoc = periDocVenta.getInt(i, 1);
            int idPC = periDocVenta.getInt(i, 2);
            int idPCLibro = periDocVenta.getInt(i, 3);
            if (idPC != idPCLibro) {
                if (DocumentType.isInvoice(tipo)) {
                    DbHelper.execute(sesion, "UPDATE FacturaC SET idPeriodoContable=" + idPCLibro + " WHERE idDoc=" + idDoc);
                } else if (DocumentType.isCreditNote(tipo)) {
                    DbHelper.execute(sesion, "UPDATE NotaCC SET idPeriodoContable=" + idPCLibro + " WHERE idDoc=" + idDoc);
                } else if (DocumentType.isDebitNote(tipo)) {
                    DbHelper.execute(sesion, "UPDATE NotaDC SET idPeriodoContable=" + idPCLibro + " WHERE idDoc=" + idDoc);
                } else {
                    DbHelper.execute(sesion, "UPDATE DocEspC SET idPeriodoContable=" + idPCLibro + " WHERE idDoc=" + idDoc);
                }
                // The DTC row of this document (DTC.id) takes the same period. The second loop has no such step.
                DbHelper.execute(sesion, "UPDATE DTC SET idPeriodoContable=" + idPCLibro + " WHERE id=" + idDoc);
            }
        }

        // The second pass does the same for FacturaV, NotaCV, NotaDV and DocEspV rows linked to
        // LibroV books.
        DataTable perDocCompra = DbHelper.query(sesion,
                "SELECT a.tipo, a.idDoc, a.idPeriodoContable, b.idPC FROM FacturaV a, LibroV b WHERE a.idLibro=b.id "
                + "UNION ALL "
                + "SELECT a.tipo, a.idDoc, a.idPeriodoContable, b.idPC FROM NotaCV a, LibroV b WHERE a.idLibro=b.id "
                + "UNION ALL "
                + "SELECT a.tipo, a.idDoc, a.idPeriodoContable, b.idPC FROM NotaDV a, LibroV b WHERE a.idLibro=b.id "
                + "UNION ALL "
                + "SELECT a.tipo, a.idDoc, a.idPeriodoContable, b.idPC FROM DocEspV a, LibroV b WHERE a.idLibro=b.id");
        for (int i = 0; i < perDocCompra.rowCount(); i++) {
            int tipo = perDocCompra.getInt(i, 0);
            int idDoc = perDocCompra.getInt(i, 1);
            int idPC = perDocCompra.getInt(i, 2);
            int idPCLibro = perDocCompra.getInt(i, 3);
            if (idPC != idPCLibro) {
                if (DocumentType.isInvoice(tipo)) {
                    DbHelper.execute(sesion, "UPDATE FacturaV SET idPeriodoContable=" + idPCLibro + " WHERE idDoc=" + idDoc);
                } else if (DocumentType.isCreditNote(tipo)) {
                    DbHelper.execute(sesion, "UPDATE NotaCV SET idPeriodoContable=" + idPCLibro + " WHERE idDoc=" + idDoc);
                } else if (DocumentType.isDebitNote(tipo)) {
                    DbHelper.execute(sesion, "UPDATE NotaDV SET idPeriodoContable=" + idPCLibro + " WHERE idDoc=" + idDoc);
                } else {
                    DbHelper.execute(sesion, "UPDATE DocEspV SET idPeriodoContable=" + idPCLibro + " WHERE idDoc=" + idDoc);
                }
            }
        }
    }

    /**
     * Crea una Cliente Matriz para todos los clientes que no la tengan
     */
    static void migrateClientBranches(DbSession sesion) throws AppException, SQLException {

        // Clients with id above 0 that lack a main branch (esCM=1) each get one built from their
        // address, comuna and phone fields.
        DataTable clientes = DbHelper.query(sesion, "SELECT id, direccion, idComuna, fono1, fono2, fax"
                + " FROM Cliente WHERE id NOT IN (SELECT idCliente FROM SucursalCliente WHERE esCM=1) AND id>0");

        for (int i = 0; i < clientes.rowCount(); i++) {
            int id = clientes.getInt(i, 0);

            String direccion = "" + clientes.getValue(i, 1);
            int idComuna = clientes.getInt(i, 2);
            String fono1 = "" + clientes.getValue(i, 3);
            String fono2 = "" + clientes.getValue(i, 4);
            String fax = "" + clientes.getValue(i, 5);
            BranchInfo sc = new BranchInfo();
            sc.idCliente = id;
            sc.direccion = direccion;
            sc.idComuna = idComuna;
            sc.fono1 = fono1;
            sc.fono2 = fono2;
            sc.fax = fax;
            sc.esCM = 1;
            // The updates below read sc.id after insertarSucursal, so that call must set the new
            // branch id on sc; only documents with no branch yet are pointed at it.
            ClienteServicio.insertarSucursal(sesion, sc);

            // Actualizar los documentos con la nueva sucursal como CM
            DbHelper.execute(sesion, "UPDATE GuiaV SET idSucursalCliente="
                    + sc.id + " WHERE idCliente=" + id + " AND idSucursalCliente IS NULL");
            DbHelper.execute(sesion, "UPDATE FacturaV SET idSucursalCliente="
                    + sc.id + " WHERE idCliente=" + id + " AND idSucursalCliente IS NULL");
            DbHelper.execute(sesion, "UPDATE NotaDV SET idSucursalCliente="
                    + sc.id + " WHERE idCliente=" + id + " AND idSucursalCliente IS NULL");
            DbHelper.execute(sesion, "UPDATE BoletaV SET idSucursalCliente="
                    + sc.id + " WHERE idCliente=" + id + " AND idSucursalCliente IS NULL");
        }
    }

    /**
     * First open of a company in this run: sets its cache size, brings its tables up to date and
     * adds the base tax catalog (codes already present are skipped).
     */
    private void addTaxEntryForCompany(int tamUso, DbSession sesion) throws Exception {
        // The cache size is set before migration, and migration runs before seeding so the catalog
        // goes into upgraded tables; the statement created here is closed by migrarEsquema.
        DbHelper.executeUpdate(sesion, "SET CACHE_SIZE " + tamUso);
        migrarEsquema(sesion, DbHelper.getConnection(sesion).createStatement(), false);
        seedTaxCatalog(sesion);
    }

    // Inserta el tipo de documento de referencia solo si su código aún no existe
    static void agregarTipoDocFEEsp(DbSession sesion, int codigo, String nombre) throws Exception {
        // When the code is absent the row gets the next id from DbHelper.nextId, the name and the
        // code as text, through a parameterized insert.
        if (ElectronicDocTypeService.queryNameByCode(sesion, "" + codigo) != null)
            return;
        PreparedStatement st = DbHelper.getConnection(sesion).prepareStatement(
                "INSERT INTO TipoDocFEEsp (Id, Nombre, Codigo) VALUES (?, ?, ?)");
        st.setInt(1, DbHelper.nextId(sesion, "TipoDocFEEsp"));
        st.setString(2, nombre);
        st.setString(3, "" + codigo);
        st.executeUpdate();
        st.close();
    }
}
