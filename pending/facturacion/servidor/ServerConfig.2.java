package facturacion.servidor;

import java.awt.Window;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.rmi.RMISecurityManager;
import java.rmi.registry.LocateRegistry;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import reutil.AppException;
import reutil.CodeValidator;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.SqlTime;
import reutil.UtilI;
import facturacion.ent.Impuesto;
import facturacion.ent.Retencion;

/**
 * Encapsula el arranque del proceso servidor: carga de configuración, creación
 * de registry RMI, registro de objetos remotos y apertura/cierre de empresas.
 * También carga el catálogo base de impuestos y retenciones.
 */
public class ServerConfig implements Runnable {

    /**
     * Each step halves the threshold and the buffer size with it. For example, n=100 is at least
     * 88 and returns 64 KiB, n=704 or more returns 512 KiB, and anything below 22 returns 8 KiB.
     */
    public static int bufferSizeFor(int n) {
        if (n >= 352 * 2) return 1024 * 1024 / 2;
        else if (n >= 176 * 2) return 128 * 1024 * 2;
        else if (n >= 88 * 2) return 128 * 1024;
        else if (n >= 44 * 2) return 64 * 1024;
        else if (n >= 22 * 2) return 32 * 1024;
        else if (n >= 11 * 2) return 16 * 1024;
        return 8 * 1024;
    }

    /**
     * Opens each company whose flag at index i is true, passing that index. The first failure
     * stops the loop and is rethrown, leaving the companies already opened open. A null flag fails
     * on unboxing.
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
        if (CodeValidator.isLocalOnly(hostName)) {
            log("Uso del software definido sólo en este equipo (" + hostName + ")");
        } else {
            log("Uso del software en red (identificación del equipo : " + hostName + ").");
            try {
                // Resolution is only checked here. Failing it logs a warning but does not stop
                // startup.
                java.net.InetAddress.getAllByName(hostName);
            } catch (Exception e) {
                log("ADVERTENCIA: La identificación del equipo no se puede resolver, posiblemente no funcione.");
            }
        }
        // Set before the registry is created and services are bound, so the stubs exported
        // afterwards carry this host.
        System.setProperty("java.rmi.server.hostname", hostName);
        if (server != null) {
            server.progressBar.setValue(10);
            server.setMenuMode(2);
        }
        try {
            LocateRegistry.createRegistry(rmiPort);
        } catch (Exception e) {
            log("PROBLEMA: No se pudo prender RMIREGISTRY en el puerto " + rmiPort);
            // When a backup port is configured, the two ports are swapped in CONFIG so the next
            // start tries the backup and keeps the failed port as the alternate. This call still
            // returns false, so the new port takes effect only after a restart.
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
        // Installed only if no security manager is present, so a second start keeps the first one.
        if (System.getSecurityManager() == null) {
            System.setSecurityManager(new RMISecurityManager());
        }
        if (server != null) {
            server.progressBar.setValue(20);
        }
        log("Cargando, ESPERE UN MOMENTO POR FAVOR...");
        String codigoHost = hostName;
        // A host name is resolved to its address before binding. If it cannot be resolved, startup
        // aborts here, unlike the earlier check, which only warned.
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
            RmiRegistrar.bindServices(server, rmiHostWithPort, dataPort);
        } catch (Exception e3) {
            ex = e3;
            // counter holds PuertoDatos2, which is the fallback data port. Any non-negative value
            // is retried, including 0, and a successful retry with 0 is reported as an anonymous
            // port.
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
        // ex holds the latest failure, so when the retry also fails, only its message is shown.
        if (ex == null) {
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

    /**
     * Only the first CONFIG row is read. An empty table makes the column reads throw, which ends
     * in the catch block and returns false.
     */
    private boolean loadConfig() {
        try {
            Statement statement = DbHelper.getConnection(db).createStatement();
            ResultSet rs = statement.executeQuery("SELECT * FROM CONFIG");
            rs.next();
            hostName = rs.getString("NombreHost");
            rmiPort = rs.getInt("PuertoRMI");
            // A forced value of the form "host:port" overrides both the host and the RMI port,
            // split at the first colon. Without a colon, only the host is replaced. A non-numeric
            // port throws and makes loading fail.
            if (forcedHost != null) {
                if (forcedHost.indexOf(":") != -1) {
                    hostName = forcedHost.substring(0, forcedHost.indexOf(":"));
                    rmiPort = Integer.parseInt(forcedHost.substring(forcedHost.indexOf(":") + 1));
                } else {
                    hostName = forcedHost;
                }
            }
            backupPort = rs.getInt("PuertoRMI2");
            dataPort = rs.getInt("PuertoDatos");
            counter = rs.getInt("PuertoDatos2");
            BackupConfig.basePath = rs.getString("RutaRespaldos");
            statement.close();
            try {
                // A failure here only shows a warning with the current time, and loading still
                // succeeds.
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
            e.printStackTrace();

            UtilI.showMessage((Window) server, "PROBLEMA: No se pudo leer parámetros de conexión.\n" + e.getMessage());

            // On failure, everything opened is closed. Errors during that cleanup are ignored so
            // that false is still returned.
            try {
                closeAllLocked();
                DbHelper.closeAll();
            } catch (Exception e2) {
            }
        }
        return false;
    }

    /**
     * Returns null when no company has this Rut. Only the first matching row is used.
     */
    public static DocumentRecord findCompany(String rut) throws SQLException {
        PreparedStatement statement = DbHelper.getConnection(db).prepareStatement("SELECT * FROM Empresa WHERE Rut=?");
        statement.setString(1, rut);
        ResultSet rs = statement.executeQuery();
        if (rs.next()) {
            DocumentRecord d = new DocumentRecord();
            d.pais = rs.getInt("Pais");
            d.rut = rs.getString("Rut");
            d.nombre = rs.getString("Nombre");
            statement.close();
            return d;
        }
        statement.close();
        return null;
    }

    final String dbUrl = "jdbc:h2:file:datos/config/bd";
    private Servidor server;

    /**
     * A single permit with fair ordering, so waiting callers get the lock in arrival order.
     */
    static Semaphore bloqueoBD = new Semaphore(1, true);

    static int rmiPort = 1099;
    static int backupPort = 2001;
    static int dataPort = 1100;
    static int counter = 0;
    static String hostName = "";
    public static Vector globalList = new Vector<>();
    static DbSession db = new DbSession();
    public static String forcedHost = null;
    private Vector enabledFlags = new Vector<>();
    public static boolean started2 = false;

    /**
     * Without a window, messages go to standard output.
     */
    private void log(String message) {
        if (server != null) {
            server.appendLog(message);
        } else {
            System.out.println(message);
        }
    }

    /**
     * If closing the companies throws, the database connections stay open.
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
     * Same order as stop. A failure while closing returns before the window is stopped or the
     * process exits.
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
     * An int rate becomes a BigDecimal with scale 0. These overloads default tipo to 0.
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
        if (ImpuestoDao.findByCode(session, "" + code) != null) {
            return;
        }
        Impuesto impuesto = new Impuesto();
        impuesto.tipo = tipo;
        impuesto.codigo = "" + code;
        impuesto.nombre = name;
        impuesto.tasa = rate;
        ImpuestoDao.insert(session, impuesto);
    }

    static void addRetention(DbSession session, int code, String name, int rate) throws SQLException, AppException {
        addRetention(session, code, name, "", new BigDecimal(rate));
    }

    static void addRetention(DbSession session, int code, String name, BigDecimal rate) throws SQLException, AppException {
        addRetention(session, code, name, "", rate);
    }

    // Inserta la retención solo si su código aún no existe; el cuarto parámetro no se usa
    static void addRetention(DbSession session, int code, String name, String unused, BigDecimal rate) throws SQLException, AppException {
        if (RetencionDao.findByCode(session, "" + code) != null) {
            return;
        }
        Retencion retencion = new Retencion();
        retencion.codigo = "" + code;
        retencion.nombre = name;
        retencion.tasa = rate;
        RetencionDao.insert(session, retencion);
    }

    /**
     * Safe to run on every start, because codes already present are skipped. A rate already stored
     * is never updated by this method.
     */
    public void seedTaxCatalog(DbSession session) throws SQLException, AppException {
        addRetention(session, 14, "IVA de margen de comercialización", 0);
        addRetention(session, 15, "IVA retenido total", 0);
        addTax(session, 17, "IVA anticipado faneamiento carne", 5);
        addTax(session, 18, "IVA anticipado carne", 5);
        addTax(session, 19, "IVA anticipado harina", 12);
        addTax(session, 23, "Oro, platino, marfil, joyas, piedras preciosas, pieles finas", 15);
        // The String constructor keeps the rate exactly 31.5.
        addTax(session, 24, "Licores, Piscos, Destilados, etc.", new BigDecimal("31.5"));
        addTax(session, 25, "Vinos", new BigDecimal("20.5"));
        addTax(session, 26, "Cervezas y bebidas alcohólicas", new BigDecimal("20.5"));
        addTax(session, 27, "Bebidas analcohólicas y minerales con edulcorante", 10);
        addTax(session, 271, "Bebidas analcohólicas y minerales con elevado contenido de azúcares", 18);
        // These entries use tipo 1 with a rate of 0, unlike the percentage taxes.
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

}
