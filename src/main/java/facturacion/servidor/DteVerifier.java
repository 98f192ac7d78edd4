/*
 * Runs one background thread per company that keeps asking the SII, with a token, for the status
 * of received documents whose verifSII is still 0, and writes each answer back into
 * DetalleEnvioRecibido. The constructor registers the instance in the static running list and
 * starts the thread. run polls in cycles, and requestTokenAndVerify gets a token before
 * verifyWithSii maps the status code to verifSII 1 or -1, or leaves the row at 0 so it is retried.
 * The volatile stopped flag is set from other threads through requestStop and stopForSession, and
 * it is checked by every loop and pause. verifyDocument reuses the same connection to verify one
 * document on demand.
 */
package facturacion.servidor;

import java.io.Serializable;
import java.util.Vector;

import facturacion.config.Configuracion;
import facturacion.ent.CasiDte;
import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.Timestamp;
import reutil.Util;
import reutil.XmlReader;

/**
 * Le pide al SII vía token el estado de los DTE recibidos pendientes de verificación y registra la respuesta
 * (DOK, DNK, FAU, etc.)
 */
public class DteVerifier implements Serializable, Runnable {
    /**
     * Separate session owned by this verifier; it is built in the constructor as user "ADMIN" for
     * the company's RUT, so it is never shared with callers.
     */
    private DbSession connection; // sesión abierta con la base de datos
    private DocumentRecord session; // empresa y usuario con que se consulta al SII
    private int tokenAttempts;

    /**
     * Written by other threads through requestStop and read by the worker, hence volatile; every
     * loop and pause checks it so a stop takes effect within about half a second.
     */
    public volatile boolean stopped;
    /**
     * Set only when the polling loop exits; it stays false if refreshing the company data fails at
     * start.
     */
    public boolean finished;
    public long startTime;
    /**
     * Registry of live verifiers shared by all threads; each constructor adds one and
     * stopForSession removes one, and Vector synchronizes each single call.
     */
    public static Vector running = new Vector();

    /** Starts the verifier for the company, with a session of its own, and registers it. */
    public DteVerifier(DocumentRecord empresa) {
        session = empresa;
        // Registration happens before the thread starts, so findByRut can already see the instance
        // while run is still loading company data.
        connection = new DbSession(); connection.user = "ADMIN"; connection.companyRut = empresa.rut;
        running.add(this);
        new Thread(this).start();
    }

    /**
     * Stops and unregisters only the first verifier whose company RUT matches, ignoring case, and
     * returns false when none matches; it does not wait for the thread to end.
     */
    public static boolean stopForSession(DocumentRecord session) {
        for (int i = 0; i < running.size(); i++) {
            DteVerifier d = (DteVerifier) (running.get(i));
            if (d.session.rut.equalsIgnoreCase(session.rut)) {
                boolean isActive = d.requestStop();
                running.removeElementAt(i);
                return isActive;
            }
        }
        return false;
    }

    @Override
    public void run() {
        System.out.println("VerificadorDTEs iniciado " + connection.companyRut);
        try {
            // Company data must load before polling; on failure the thread ends at once without
            // polling.
            CompanyInfoRepository.refreshCompanyInfo(connection, session);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        startTime = System.currentTimeMillis();
        while (!stopped) {
            try {
                // Re-read each cycle: rows already set to 1 or -1 drop out, and rows left at 0
                // after a failed attempt come back in the next cycle, ordered by id.
                DataTable t = DbHelper.selectTable(connection, "SELECT a.id, a.nDoc, a.tipoDoc, a.rutCliente, a.rutProveedor, "
                        + "a.monto, a.fechaEmision FROM CasiDTE a, DetalleEnvioRecibido b "
                        + "WHERE a.id=b.idCasiDTE AND b.verifSII=0 ORDER BY a.id");
                for (int i = 0; i < t.rowCount(); i++) {
                    int id = t.getInt(i, 0);
                    long nDoc = t.getLong(i, 1);
                    int tipoDoc = t.getInt(i, 2);
                    String rutCliente = "" + t.getString(i, 3), rutProveedor = "" + t.getString(i, 4);
                    // The RUT queried depends on the document type: the customer's for
                    // customer-side types, the supplier's otherwise; the signature comes from
                    // ArchivoDTERecibido under the same id.
                    boolean verificado = requestTokenAndVerify(id, nDoc, tipoDoc, DocumentType.isCustomerSide(tipoDoc) ? rutCliente : rutProveedor,
                            t.getLong(i, 5), t.getDateValue(i, 6),
                            DbHelper.queryString(connection, "SELECT firma FROM ArchivoDTERecibido WHERE id=" + id));
                    
                    // Waits 9 seconds after a recorded answer and 20 after a failure, so a run of
                    // failures slows the cycle down.
                    if (verificado) {
                        pauseFor(9); // pausa prudencial
                    } else {
                        pauseFor(20);
                    }
                    if (stopped) break;
                }
                // The 20-second idle wait applies only when no row was pending.
                if (t.rowCount() == 0) pauseFor(20); // pausa entre ciclos de verificación
                if (stopped) break;
            } catch (Exception e) {
                System.out.println(e.getMessage());
                pauseFor(2);
            }
        }
        finished = true;
    }

    /**
     * Tries up to 20 times to get a token; after each exception it waits 1+i seconds (2, 3, … 21,
     * about 230 seconds in the worst case). A null token without an exception is retried at once.
     * It returns true when stopped, and false without querying when no token arrives.
     */
    private boolean requestTokenAndVerify(int id, long nDoc, int tipoDoc, String rutConsultado, long monto, DateValue fechaEmision, String firma) throws Exception {
        String tokenSII = null;

        System.out.println("pidiendo token verif...");
        int i = 1;
        for (; i <= 20; i++) {
            try {
                tokenSII = TokenCache.obtainToken(connection, session.rut, session.rutEnvia);
            } catch (Exception e) {
                System.out.println("error en VerificadorDTEs.getToken() " + e.getMessage());
                pauseFor(1 + i); // Si no obtiene el token, esperar un poco antes de reintentar.
            }
            if (stopped) return true;
            if (tokenSII != null) break;
        }
        if (tokenSII == null) {
            System.out.println("sin token");
            tokenAttempts = 0;
            return false;
        }
        return verifyWithSii(tokenSII, id, nDoc, tipoDoc, rutConsultado, monto, fechaEmision, firma);
    }

    /**
     * Pausa el thread durante n segundos, excepto si se le avisa que debe detenerse
     */
    public void pauseFor(int n) {
        // Sleeps in half-second steps, n*2 of them, checking the stop flag before each, so
        // pauseFor(9) lasts at most 18 steps.
        for (int i = 0; i < n * 2; i++) {
            if (stopped) break;
            Util.sleep(500);
        }
    }

    /**
     * Returns true once the row is updated to 1 or -1 and false when it stays at 0. A failed query
     * sleeps 1 second and returns false. A DNK answer triggers a second query without the
     * signature. Parse errors propagate to the caller.
     */
    private boolean verifyWithSii(String tokenSII, int id, long nDoc, int tipoDoc, String rutConsultado, long monto, DateValue fechaEmision, String firma) throws Exception {
        System.out.println("verificando (" + rutConsultado + ") " + DocumentType.getNombre(tipoDoc) + " N° " + nDoc);

        String respuesta = null;

        try {
            // se verifica incluyendo la firma
            respuesta = Configuracion.siiClient.consultarEstado(session.rutEnvia, rutConsultado, session.rut, tipoDoc, nDoc, fechaEmision, monto, firma, tokenSII);
        } catch (Exception e) {
            System.out.println("excepción en VerificadorDTEs.procesar2() " + e.getMessage());
            Util.sleep(1000); // 1 segundo
            return false;
        }
        System.out.println("llegó esto:\n" + respuesta);
        // The status is read from RESP_BODY/ESTADO and uppercased, so comparisons ignore case in
        // the reply.
        String s = XmlReader.child(XmlReader.child(XmlReader.parse(respuesta, "UTF-8").getRootElement(), "RESP_BODY"), "ESTADO").getText().toUpperCase();
        System.out.println("estado aprobación para " + DocumentType.getSigla(tipoDoc) + nDoc + "= " + s);
        if (s.equals("DOK") || s.equals("TMC") || s.equals("TMD") || s.equals("MMD") ||
                s.equals("MMC") || s.equals("AND") ||
                s.equals("ANC")) {
            DbHelper.executeUpdate(connection, "UPDATE DetalleEnvioRecibido SET verifSII=1, codEstadoSII='" + s + "', fhRevSII=" + new Timestamp().toSql() + " WHERE idCasiDTE=" + id);
            return true;
        } else if (s.equals("FAU") || s.equals("FNA") || s.equals("FAN") || s.equals("EMP")) {
            DbHelper.executeUpdate(connection, "UPDATE DetalleEnvioRecibido SET verifSII=-1, codEstadoSII='" + s + "', fhRevSII=" + new Timestamp().toSql() + " WHERE idCasiDTE=" + id);
            return true; // el documento ya no se puede usar, en el fondo, para el caso
        } else if (s.equals("DNK")) {
            // segunda consulta, sin la firma
            String respuestaDnk;
            try {
                respuestaDnk = Configuracion.siiClient.consultarEstadoSinFirma(session.rutEnvia, rutConsultado, session.rut, tipoDoc, nDoc, fechaEmision, monto, tokenSII);
            } catch (Exception e) {
                System.out.println("excepción en VerificadorDTEs.procesar2_2() " + e.getMessage());
                Util.sleep(1000); // 1 segundo
                return false;
            }
            System.out.println("llegó esto:\n" + respuestaDnk);
            // The unsigned answer is read from RESP_HDR instead of RESP_BODY.
            String e = XmlReader.child(XmlReader.child(XmlReader.parse(respuestaDnk, "UTF-8").getRootElement(), "RESP_HDR"), "ESTADO").getText().toUpperCase();
            System.out.println("estado aprobación para " + DocumentType.getSigla(tipoDoc) + nDoc + "= " + e);
            if (e.equals("DOK") || e.equals("TMC") || e.equals("TMD") || e.equals("MMD") || e.equals("MMC") || e.equals("AND") || e.equals("ANC")) {
                // Acceptance on the unsigned query is stored with a suffix: DOK becomes "DOK-FC".
                DbHelper.executeUpdate(connection, "UPDATE DetalleEnvioRecibido SET verifSII=1, codEstadoSII='" + e + "-" + "FC" + "', fhRevSII=" + new Timestamp().toSql()
                        + " WHERE idCasiDTE=" + id);
                return true;
            } else if (e.equals("DNK")) {
                DbHelper.executeUpdate(connection, "UPDATE DetalleEnvioRecibido SET verifSII=-1, codEstadoSII='" + e + "', fhRevSII=" + new Timestamp().toSql() + " WHERE idCasiDTE=" + id);
                return true;
            } else
                return false;
        } else if (s.equals("001") || s.equals("002") || s.equals("003")) {
            return false;
        }
        return false;
    }

    /**
     * Pide al thread que invoca que se detenga
     */
    public boolean requestStop() {
        // Only raises the flag; the thread ends at its next check, and the result is always true.
        stopped = true;
        return true;
    }

    /**
     * Returns the first registered verifier for the RUT, ignoring case, or null.
     */
    static DteVerifier findByRut(String rut) {
        for (int i = 0; i < running.size(); i++) {
            DteVerifier d = (DteVerifier) (running.get(i));
            if (d.session.rut.equalsIgnoreCase(rut))
                return d;
        }
        return null;
    }

    /**
     * Verificar un documento específico mediante la consulta al SII; se intenta hacer la verificación hasta dos veces
     *
     * @param id representa al CasiDTE.id
     * @return true=verificado, false=todos los intentos de verificación fallaron
     */
    public boolean verifyDocument(int id) throws Exception {
        // Makes two attempts, 4 seconds apart, and each attempt may itself retry the token up to
        // 20 times; it returns false at once when the verifier is stopped.
        if (stopped) return false;
        CasiDte d = CasiDteDao.getCasiDte(connection, id);
        String rutConsultado = (DocumentType.isCustomerSide(d.tipoDoc) ? d.rutCliente : d.rutProveedor);
        String firma = DbHelper.queryString(connection, "SELECT firma FROM ArchivoDTERecibido WHERE id=" + id);
        boolean success = requestTokenAndVerify(d.id, d.nDoc, d.tipoDoc, rutConsultado, d.monto.longValue(), d.fechaEmision, firma);
        if (!success) {
            pauseFor(4); // pausa corta entre intentos de verificación específicos
            success = requestTokenAndVerify(d.id, d.nDoc, d.tipoDoc, rutConsultado, d.monto.longValue(), d.fechaEmision, firma);
        }
        return success;
    }
}
