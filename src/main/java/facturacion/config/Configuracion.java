/*
 * Holds process-wide static state: the session on the config database, the SII and central-server
 * handles, and boolean and text switches. reload() reads the one CONFIG row and, through
 * switchNamed, sets each public static boolean or String field of Configuracion, Settings or
 * Parametros whose name matches a column label in any letter case. Fields with no matching column
 * keep their current value. The many one-line query methods each return one of a few switches and
 * ignore their session or company argument, so every company gets the same answer. database must
 * be set before reload() runs.
 */
package facturacion.config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;

/**
 * Process-wide settings and handles: the session on the config database, the SII client and the
 * switches. Every switch has a column of the same name in CONFIG that, when present, sets it on
 * reload(). The switches that reach outside systems are off by default.
 */
public class Configuracion {

    /** The SII query services (document status, cession status). */
    public interface SiiClient {

        /** Status of a received document, with its signature. */
        String consultarEstado(String rutConsultante, String rutEmisor, String rutCompania, int tipo, long folio,
                DateValue fechaEmision, long monto, String firma, String token) throws Exception;

        /** Status of a document, without its signature. */
        String consultarEstadoSinFirma(String rutConsultante, String rutEmisor, String rutCompania, int tipo,
                long folio, DateValue fechaEmision, long monto, String token) throws Exception;

        /**
         * Implementations need only supply consultarEstadoSinFirma; this default forwards the same
         * arguments to it unchanged.
         */
        default String queryDocumentStatus(String rutConsultante, String rutEmisor, String rutCompania, int tipo,
                long folio, DateValue fechaEmision, long monto, String token) throws Exception {
            return consultarEstadoSinFirma(rutConsultante, rutEmisor, rutCompania, tipo, folio, fechaEmision, monto,
                    token);
        }

        /** Status of an AEC (cession) upload. */
        String getConsultaEstadoEnvioAEC(String rutCompania, String trackId, String token) throws Exception;

        /** Cession registry entry of one document. */
        String getConsultaCesionDTE(String rutCompania, long folio, int tipo, String token) throws Exception;
    }

    /** The central server ("servidor cero") some installations must reach before they start. */
    public interface ServidorCero {
        /**
         * Only called through conectarServidorCero, which first checks that a server has been set.
         */
        void conectar() throws Exception;
    }

    /** Session on the config database (CONFIG, Empresa). */
    public static DbSession database;
    /** Set by the code that brings in the connection to the SII; null while there is none. */
    public static SiiClient siiClient;
    /** Set by the code that brings in the central server; null while there is none. */
    public static ServidorCero servidorCero;

    // Outside systems.
    /** When false the AEC annotation upload makes no request. */
    public static boolean conectarSii = false;
    /** When false the AEC sender only simulates the SII replies. */
    public static boolean realSending = false;
    /** Background senders of each company (DTE, PDF, AEC, certificate and folio alerts). */
    public static boolean enviosActivos = false;
    /** The same senders under the development marker. */
    public static boolean enviosEnDesarrollo = false;
    /**
     * Read through requiereServidorCero(); like every switch here, a CONFIG column of the same
     * name sets it on reload().
     */
    public static boolean servidorCeroRequerido = false;

    // Electronic documents.
    /** Folios of electronic documents are taken from the loaded CAF and stamped here. */
    public static boolean electronicaActiva = true;
    /** A number given for an electronic document is an SII folio assigned elsewhere. */
    public static boolean numeracionExterna = false;
    /** Electronic boletas, with their daily folio consumption record. */
    public static boolean boletaElectronica = true;
    public static boolean conservarFechaDte = false;

    // Books and periods.
    /** A modified document keeps its stored accounting period. */
    public static boolean mantenerPeriodoOriginal = false;
    /** The book of a document is the one of its emission date. */
    public static boolean librosPorFecha = false;
    public static boolean modoContabilidad = false;
    public static boolean omitirAnalyze = false;

    // Products, prices and stock.
    public static boolean usaLotes = false;
    public static boolean usaImpuestoAdicional = false;
    public static boolean sumaImpuestoEnCostoBruto = false;
    public static boolean permiteDescripcionRepetida = false;
    public static boolean usaMateriasPrimas = false;
    public static boolean usaFabricacion = false;
    public static boolean recalcularPrecios = false;
    public static boolean listaUnicaPorSucursal = false;
    public static boolean usaNotasVenta = false;

    // Reports.
    public static boolean showAmounts = false;
    public static boolean mostrarDetalle = false;
    public static boolean mostrarMargenAdic = false;
    public static boolean otrosPagosSoloDocAnteriores = false;

    // Optional modules whose permissions are listed.
    public static boolean showEp = false;
    public static boolean showRe = false;
    public static boolean showRemu = false;
    public static boolean showBodeguero = false;
    public static boolean showOt = false;
    public static boolean showOtResponsable = false;
    public static boolean showOtTm = false;
    public static boolean showCarta = false;
    public static boolean showStockVc = false;
    public static boolean showProduccion = false;
    public static boolean showStockOd = false;
    public static boolean showVentaFc = false;
    public static boolean showCompraFc = false;

    /** Accepts any host name in the connection dialog, not only private addresses. */
    public static boolean skipHostValidation = false;
    /** Download host ("name" or "name:port") of the e-invoicers' e-mail list (ActualizadorEmailsAuto). */
    public static String hostDescargas = "www.descargas.example";
    /** SMTP server ("name" or "name:port") and sending address of the published ExtEnvioEmail service. */
    public static String smtpEnvioExterno = "smtp.gmail.com";
    /**
     * Being a String field, reload() replaces it with the column's text, which JDBC gives as null
     * for an SQL NULL.
     */
    public static String remitenteEnvioExterno = "";

    /**
     * Reads the switches and the texts of Configuracion, Settings and Parametros again from the CONFIG row. One
     * with no column of its name keeps its value.
     */
    public static void reload() throws SQLException {
        // Uses the session held in database, so that field must be set before reload() is called.
        Statement st = DbHelper.createStatement(database);
        try {
            // SELECT * lets every CONFIG column be matched against a field; only the first row is
            // read.
            ResultSet rs = st.executeQuery("SELECT * FROM CONFIG");
            // With no row, every switch keeps its current value; the finally block still closes
            // the statement.
            if (!rs.next()) {
                return;
            }
            ResultSetMetaData md = rs.getMetaData();
            // JDBC columns are numbered from 1, hence the loop runs 1..getColumnCount().
            for (int i = 1; i <= md.getColumnCount(); i++) {
                Field f = switchNamed(md.getColumnLabel(i));
                if (f != null) {
                    // String fields take getString and the matched boolean fields take getBoolean,
                    // which JDBC gives as false for SQL NULL. For example, a column ENVIOSACTIVOS
                    // holding true sets enviosActivos.
                    f.set(null, f.getType() == String.class ? rs.getString(i) : (Object) rs.getBoolean(i));
                }
            }
        } catch (IllegalAccessException e) {
            // Rethrown unchecked, so callers only have to handle SQLException.
            throw new IllegalStateException(e);
        } finally {
            // Runs on every path, including the early return and a failed query.
            st.close();
        }
    }

    /**
     * Searches the public fields of Configuracion, then Settings, then Parametros, and the first
     * match wins. A name present in two of these classes is set only in the first. It returns null
     * when nothing matches.
     */
    private static Field switchNamed(String column) {
        for (Field f : java.util.stream.Stream.of(Configuracion.class, Settings.class, Parametros.class).flatMap(c -> java.util.Arrays.stream(c.getFields())).toArray(Field[]::new)) {
            // Only static boolean and String fields qualify, so handles such as database or
            // siiClient are never set from a column even if one shares their name.
            if ((f.getType() == boolean.class || f.getType() == String.class) && Modifier.isStatic(f.getModifiers())
                    && f.getName().equalsIgnoreCase(column)) {
                return f;
            }
        }
        return null;
    }

    /** The background senders run for the company (the same switch for every company). */
    public static boolean envioHabilitado(DbSession session) {
        // The session is not consulted; the answer is the one process-wide switch.
        return enviosActivos;
    }

    /**
     * This and the aliases down to isValid all answer envioHabilitado, so they change together
     * with enviosActivos.
     */
    public static boolean isEnabled(DbSession session) {
        return envioHabilitado(session);
    }

    public static boolean isActive(DbSession session) {
        return envioHabilitado(session);
    }

    public static boolean estaActivo(DbSession session) {
        return envioHabilitado(session);
    }

    public static boolean isServiceEnabled(DbSession session) {
        return envioHabilitado(session);
    }

    public static boolean isSiiEnabled(DbSession session) {
        return envioHabilitado(session);
    }

    public static boolean isValid(DbSession session) {
        return envioHabilitado(session);
    }

    /**
     * Reads the separate development switch, not enviosActivos.
     */
    public static boolean envioHabilitadoDesarrollo() {
        return enviosEnDesarrollo;
    }

    /** Electronic documents get their folio and stamp here (the same for every company). */
    public static boolean otorgaFolios(DbSession session) {
        // The session is not consulted; electronicaActiva decides for every company.
        return electronicaActiva;
    }

    /**
     * This alias and the others down to usaCobranza, including generaLiquidacion and usaCobranza,
     * all answer electronicaActiva.
     */
    public static boolean permiteFolios(DbSession session) {
        return otorgaFolios(session);
    }

    public static boolean usaFoliosSii(DbSession session) {
        return otorgaFolios(session);
    }

    public static boolean foliosAutomaticos(DbSession session) {
        return otorgaFolios(session);
    }

    public static boolean timbraAutomatico(DbSession session) {
        return otorgaFolios(session);
    }

    public static boolean emiteTimbre(DbSession session) {
        return otorgaFolios(session);
    }

    public static boolean emiteDte(DbSession session) {
        return otorgaFolios(session);
    }

    public static boolean generaDte(DbSession session) {
        return otorgaFolios(session);
    }

    public static boolean generaLiquidacion(DbSession session) {
        return otorgaFolios(session);
    }

    public static boolean usaCobranza(DbSession session) {
        return otorgaFolios(session);
    }

    public static boolean usaNumeracionExterna() {
        return numeracionExterna;
    }

    /**
     * Like permiteFolioManual and esFoliacionExterna, an alias that answers numeracionExterna.
     */
    public static boolean modoSiiActivo() {
        return usaNumeracionExterna();
    }

    public static boolean permiteFolioManual() {
        return usaNumeracionExterna();
    }

    public static boolean esFoliacionExterna() {
        return usaNumeracionExterna();
    }

    /** Electronic boletas for the company (the same for every company). */
    public static boolean usaConsumoFolios(String rutEmpresa) {
        // rutEmpresa is not consulted; boletaElectronica decides for every company.
        return boletaElectronica;
    }

    public static boolean isEnabledFor(String rutEmpresa) {
        return usaConsumoFolios(rutEmpresa);
    }

    public static boolean requiereServidorCero() {
        return servidorCeroRequerido;
    }

    /** Fails while no central server has been set. */
    public static void conectarServidorCero() throws Exception {
        // Checked first, so a missing server fails with a clear IllegalStateException instead of a
        // null dereference.
        if (servidorCero == null) {
            throw new IllegalStateException("No hay servidor cero configurado");
        }
        servidorCero.conectar();
    }

    /** True selects the production host of the SII for the AEC upload. */
    public static boolean getCertificado() {
        // Returns the production switch of Settings, the same flag that siiUrl uses to pick the
        // production host.
        return Settings.productionMode;
    }
}
