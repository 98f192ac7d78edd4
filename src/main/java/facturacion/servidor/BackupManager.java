/*
 * Runs the server's scheduled maintenance and backup work for a set of companies, each of which
 * keeps an H2 database under datos/emp_<rut>. runBackupLoop is the long-running driver. Every 20
 * seconds it refreshes indexes and emails low-stock reports. About every few hours it takes the
 * shared semaphore and calls backupCompany, which zips a company folder into respaldos/emp_<rut>
 * and then prunes old archives. The export methods lock each company session, write SCRIPT dumps
 * or zips, and always release the sessions afterwards. runScriptsIn rebuilds databases from those
 * dumps. The static fields lock, companies, basePath, compression, suspended and stopRequested are
 * shared by every method.
 */
package facturacion.servidor;

import java.awt.Window;
import java.io.File;
import java.sql.Statement;
import java.sql.Time;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import javax.swing.JFrame;

import facturacion.ent.DocumentType;
import reutil.AppException;
import reutil.ConectorBD;
import reutil.ConnectionParams;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.EmailAccount;
import reutil.DocumentRecord;
import reutil.FileEncryptor;
import reutil.Mail;
import reutil.PropertyBag;
import reutil.ScheduledTime;
import reutil.SqlTime;
import reutil.Util;
import reutil.UtilI;
import reutil.ZIP;

public class BackupManager {

    /**
     * Prefix placed directly in front of "respaldos". It is concatenated with no separator added,
     * so it must be empty or end with a path separator.
     */
    public static String basePath = "";
    /**
     * H2 COMPRESSION keyword appended to every SCRIPT TO and RUNSCRIPT FROM statement here. A dump
     * can only be read back with the same value it was written with.
     */
    public static String compression = "DEFLATE";
    /**
     * When true, the notification pass skips every company. The second waiting phase of
     * runBackupLoop also sleeps on each iteration while this is set.
     */
    public static volatile boolean suspended = false;

    /**
     * Public entry for rebuilding databases from a tree of bd.script dumps. All of the work is
     * delegated to runScriptsIn.
     */
    public static void restoreScriptsFrom(String path, String dirDefecto) throws Exception {

        runScriptsIn(path, dirDefecto);
        return;

    }
    /**
     * Walks path depth-first and restores a database in every folder that directly holds a file
     * whose name ends in bd.script, in any letter case.
     */
    public static void runScriptsIn(String path, String dirDefecto) throws Exception {

        File[] files = new File(path).listFiles();

        boolean hayScript = false;
        // Subfolders are handled before the current folder's own script runs. hayScript only
        // reflects files that sit directly in path.
        for (File file : files) {
            if (file.isFile()) {
                if (file.getName().toUpperCase().endsWith("BD.SCRIPT")) {
                    hayScript = true;
                }
            } else {
                runScriptsIn(file.getAbsolutePath(), dirDefecto);
            }
        }

        if (!hayScript) {
            return;
        }

        // Builds the script path from path, so it targets the bd.script inside this folder.
        String pathAscript = path + "" + File.separator + "bd.script";

        // Opens or creates the H2 file database path/bd with user sa and an empty password. It
        // then loads the dump into it and closes the connector.
        ConectorBD conectorBd = new ConectorBD("SCRIPT");
        conectorBd.connect(
                new ConnectionParams(
                "org.h2.Driver", "jdbc:h2:file:" + path + "/bd", "sa", ""));
        conectorBd.connections.get(0).createStatement().execute("RUNSCRIPT FROM '" + pathAscript + "' "
                + "COMPRESSION " + compression);
        conectorBd.close();

        // Deletes only the first matching script once the restore is done, so running this again
        // over the same tree skips the folder.
        for (File file : files) {
            if (file.isFile()
                    && file.getName().toUpperCase().endsWith("BD.SCRIPT")) {
                file.delete();
                break;
            }
        }


    }

    /**
     * Semaphore shared with other server code. It is set here, in exportFullBackup and in
     * exportCheckedBackup, but only runBackupLoop acquires it.
     */
    private static Semaphore lock;

    /**
     * Raw Vector of DocumentRecord. Every entry point replaces it, and runBackupLoop re-reads it
     * on each pass, so an export call changes which companies later loop passes visit.
     */
    private static Vector companies;


    /**
     * Never returns unless stopRequested is set. It first checks that each company's backup folder
     * is writable. It then repeats two phases forever: a timed phase that refreshes indexes and
     * sends notifications, and an activity-driven wait. Each round ends with a backup of every
     * company, done under the semaphore.
     */
    public static void runBackupLoop(Servidor s, ServerConfig actualizadorBaseDatos, Semaphore semaphore, Vector companies, String dirDefecto) {

        lock = semaphore;

        BackupManager.companies = companies;

        boolean okToBackup = true;

        // Creates respaldos/emp_<rut> for each company. A failure to create it is only printed;
        // the canWrite check below catches the result.
        for (int i = 0; i < BackupManager.companies.size(); i++) {
            String rutEmp = ((DocumentRecord) BackupManager.companies.get(i)).rut;
            String mydir = basePath + "respaldos" + File.separator + "emp_" + rutEmp;

            try {
                Util.createDirs(mydir);
            } catch (Exception e) {
                e.printStackTrace();
            }

            File fdir = new File(mydir);
            // A single unwritable folder sets okToBackup to false for the whole lifetime of this
            // loop. Notifications and index refreshes still run, but no company is backed up.
            if (!fdir.canWrite()) {

                if (s != null) {
                    UtilI.showMessage(

                            (Window) s, "No se pueden guardar respaldos automáticos en la ubicación determinada.\n"
                            + "Se encarece corregir el asunto (quizá deba cambiar la ubicación en Opciones->config. de respaldos)\n"
                            + "y volver a prender el programa.");
                } else {
                    System.err.println(

                            "No se pueden guardar respaldos automáticos en la ubicación determinada.\n"
                            + "Se encarece corregir el asunto (quizá deba cambiar la ubicación en Opciones->config. de respaldos)\n"
                            + "y volver a prender el programa.");
                }

                okToBackup = false;
            }

        }

        long hd1 = -1;//actividad actual de la bd
        long hd2 = -1;//actividad en la vuelta anterior
        boolean primeraVez = true;
        long millisIndicesRefrescados = System.currentTimeMillis();
        long millisTerminarRevisado = System.currentTimeMillis();

        // Each outer round has two phases. The first is a fixed number of 200 ms sleeps. The
        // second is a wait whose length depends on database activity. After both, the backup runs.
        while (true) {
            int tam = primeraVez ? 18000 : 72000; // vueltas de 200 ms: 1 h la primera vez, luego 4 h
            primeraVez = false;

            for (int i = 0; i < tam; i++) {
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                }

                // stopRequested is polled after every 200 ms sleep, so a stop takes effect within
                // about one tick.
                if (stopRequested) {
                    return;
                }
                //revisión de notificaciones

                long millis = System.currentTimeMillis();
                // Every 20 s this refreshes indexes, asks the server window to refresh, and runs
                // one low-stock email pass over all companies.
                if (millis >= millisIndicesRefrescados + 20000) {
                    DbHelper.refreshIndexes();
                    millisIndicesRefrescados = System.currentTimeMillis();
                    if (s != null) {
                        s.scheduleRefresh();
                    }
                    {
                        DateValue hoy = new DateValue();
                        SqlTime ahora = new SqlTime();

                        for (int i1 = 0; i1 < BackupManager.companies.size(); i1++) {
                            // Uses continue rather than break, so while suspended is set the whole
                            // pass does nothing.
                            if (suspended) {
                                continue;
                            }

                            // A fresh session is built for each company, keyed only by its rut.
                            DbSession ed = new DbSession();
                            ed.companyRut = ((DocumentRecord) BackupManager.companies.get(i1)).rut;

                            try {
                                PropertyBag pr = CodigoSecuencia.loadPropiedadesNotif(ed);

                                // A notifEmailSD value of 0 turns stock-alert emails off for that
                                // company.
                                int val = pr.getInt("notifEmailSD");
                                if (val == 0) {
                                    continue;
                                }

                                System.out.println(ed.companyRut + " notif " + val);

                                // Deletes sent-mail records from earlier days. The table then only
                                // needs to hold today's sends for the duplicate check below.
                                DbHelper.executeUpdate(ed, "DELETE FROM NotifEmailSD WHERE fecha<" + (new DateValue().toNumber()));

                                Vector vEmailPesoSd = (Vector) pr.get("emailsNotifSD");
                                Vector vExPv = (Vector) pr.get("horasNotifSD");
                                EmailAccount jrem = (EmailAccount) pr.get("remitenteSD");
                                if (jrem == null) {
                                    continue;
                                }
                                // Only the id of the stored sender account is used. The full
                                // account is loaded again through EmailAccountService before
                                // sending.
                                jrem = EmailAccountService.loadEmailAccount(ed, jrem.id);

                                DataTable stockBajo = null;
                                int feriadoHoy = 0;

                                String adj = null;
                                // Each DiaHora entry is one scheduled weekday and time. Several
                                // entries can fire in the same pass.
                                for (int j = 0; j < vExPv.size(); j++) {
                                    reutil.DiaHora expv1 = (reutil.DiaHora) vExPv.get(j);
                                    // The entry's dia must equal 1 +
                                    // DateFormatter.dayOfWeek(today). Entries for any other day
                                    // are skipped.
                                    if (expv1.dia != (1 + DateFormatter.dayOfWeek(hoy))) {
                                        continue;
                                    }

                                    // Together with the next test, an entry only proceeds when
                                    // -600 < diffSeconds ≤ 0. For example, -300 passes, while -600
                                    // and +1 are skipped. Because passes run every 20 s, one entry
                                    // is checked about 30 times inside that window.
                                    if (expv1.hora.diffSeconds(ahora) <= -10 * 60) // 10 min de tolerancia
                                    {
                                        continue;
                                    }

                                    if (expv1.hora.diffSeconds(ahora) > 0) {
                                        continue;// ya es mas tarde de la hora, no procede
                                    }

                                    System.out.println("notif.stock x email:(" + ed.companyRut + ")  procede dia-hora: " + expv1.dia + " - " + expv1.hora);

                                    Vector<String> emailsOkP = new Vector<String>();

                                    for (int j1 = 0; j1 < vEmailPesoSd.size(); j1++) {
                                        String emInfo = (String) vEmailPesoSd.get(j1);

                                        // Leaves out any address that already has a row for today,
                                        // this scheduled time and this address. Repeated passes
                                        // inside the window therefore send at most once per
                                        // address. Single quotes are doubled to keep the SQL
                                        // literal intact.
                                        if (DbHelper.exists(ed, "SELECT * FROM NotifEmailSD WHERE fecha=" + hoy.toNumber()
                                                + " AND horaProgramada=" + expv1.hora.toNumber() + " AND emailDestino='"
                                                + emInfo.replace("'", "''") + "'")) {
                                            continue;

                                        }

                                        emailsOkP.add(emInfo);
                                    }

                                    System.out.println(emailsOkP.size() + " destinatarios");
                                    if (emailsOkP.size() == 0) {
                                        continue;// ya estan envs.
                                    }

                                    // The report is built and saved at most once per company per
                                    // pass. Later matching entries in the same pass attach the
                                    // same file, whose path adj keeps.
                                    if (stockBajo == null) {
                                        stockBajo = StockReportBuilder.buildStockReportSinEnlaces(ed, 0, -1, 1, -1, -1, null,
                                                false, true, false, false, PriceListService.getDefaultListId(ed),
                                                true, false, false, DocumentType.STOCK_ENTRY, true, DocumentType.STOCK_EXIT);

                                        // A random number in 0..9999999 is added to the file name
                                        // so two reports made in the same second get different
                                        // names.
                                        int aleatorio = (int) (Math.random() * 10000000);
                                        String borrAdj = "c:" + File.separator + "Apache2.2" + File.separator + "htdocs" + File.separator + "informe_stock_" + hoy + "_" + ("" + ahora).replace(":", "-") + "_" + aleatorio + ".xls";

                                        if (UtilI.osName.indexOf("WINDOWS") == -1) {
                                            borrAdj = "/usr/local/apache" + File.separator + "htdocs" + File.separator + "informe_stock_" + hoy + "_" + ("" + ahora).replace(":", "-") + "_" + aleatorio + ".xls";
                                        }

                                        // This is the path that is actually written: a file in
                                        // Util.tempDir(). Slashes in the date and colons in the
                                        // time become dashes so the name is valid on common file
                                        // systems.
                                        borrAdj = Util.tempDir() + File.separator + "informe_stock_" + ("" + hoy).replace("/", "-") + "_" + ("" + ahora).replace(":", "-") + "_" + aleatorio + ".xls";

                                        if (adj == null) {
                                            adj = borrAdj;
                                        }

                                        stockBajo.saveAs(borrAdj);
                                    }

                                    Vector<File> adjs = new Vector<File>();

                                    adjs.add(new File(adj));

                                    // One message goes to all pending addresses, with the saved
                                    // spreadsheet attached.
                                    Mail.send(
                                            jrem,
                                            emailsOkP,
                                            "Aviso de stock bajo. Stock al " + hoy + " de "
                                            + ((DocumentRecord) BackupManager.companies.get(i1)).name,
                                            "listado stock bajo en archivo adjunto", adjs);

                                    // Each address is recorded only after Mail.send returns. If
                                    // sending throws, nothing is recorded and the same addresses
                                    // are tried again on the next pass while the window is still
                                    // open.
                                    for (int k = 0; k < emailsOkP.size(); k++) {
                                        String addr = emailsOkP.get(k);

                                        DbHelper.executeUpdate(ed, "INSERT INTO NotifEmailSD (fecha, emailDestino, horaProgramada, horaEnvio) VALUES ("
                                                + hoy.toNumber() + ",'" + addr.replace("'", "''") + "'," + expv1.hora.toNumber() + "," + ahora.toNumber() + ")");

                                    }
                                }

                            } catch (Exception e) {
                                // Any failure ends the work for this company only; the loop moves
                                // on to the next company.
                                System.out.println(e.getMessage());
                            }
                        }
                    }
                }

                // Checks for a terminar.txt file in the working directory about every 16 s. If the
                // file can be deleted, stopRequested is set and the loop returns at its next
                // check.
                if ((millis >= millisTerminarRevisado + 16000) || (millisIndicesRefrescados >= millisTerminarRevisado + 16000)) {
                    if (new File("terminar.txt").exists()) {
                        if (new File("terminar.txt").delete()) {
                            System.out.println("cerrando...");
                            stopRequested = true;
                        } else {
                            System.out.println("no se pudo borrar terminar.txt");
                        }
                    }
                    millisTerminarRevisado = millis;
                }
            }

            // Runs up to 648000 iterations. If each one slept 200 ms, that would be 36 h.
            for (int i = 0; i < 648000; i++) {
                // hd2 keeps the activity counter from the end of the previous round and does not
                // change inside this loop. An iteration sleeps only when the counter still equals
                // hd2, or when suspended is set. Otherwise it runs straight on to the index and
                // terminar.txt checks.
                hd1 = DbHelper.activityCounter;
                if (hd2 == hd1) {
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                    }

                    if (stopRequested) {
                        return;
                    }
                } else if (suspended) {
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                    }
                    if (stopRequested) {
                        return;
                    }
                }

                //revisión de indices
                long millis = System.currentTimeMillis();
                if (millis >= millisIndicesRefrescados + 20000) {
                    DbHelper.refreshIndexes();
                    millisIndicesRefrescados = System.currentTimeMillis();
                    if (s != null) {
                        s.scheduleRefresh();
                    }
                }

                if ((millis >= millisTerminarRevisado + 16000) || (millisIndicesRefrescados >= millisTerminarRevisado + 16000)) {
                    if (new File("terminar.txt").exists()) {
                        if (new File("terminar.txt").delete()) {
                            System.out.println("cerrando...");
                            stopRequested = true;
                        } else {
                            System.out.println("no se pudo borrar terminar.txt");
                        }
                    }
                    millisTerminarRevisado = millis;
                }
            }
            // Stores the last counter value read, which the next round compares against.
            hd2 = hd1;

            // With an unwritable folder the round ends here and the next round starts.
            if (!okToBackup) {
                continue;
            }

            try {
                // Waits for the shared semaphore so this backup cannot overlap other holders of
                // it. If the wait is interrupted, the round skips its backup.
                lock.acquire();
            } catch (Exception e) {
                continue;
            }

            try {
                // Backs up each company in order with an automatic, timestamped name. If an
                // exception escapes, the semaphore is released before the next round.
                for (int i = 0; i < BackupManager.companies.size(); i++) {
                    DbSession ed = new DbSession();
                    ed.companyRut = ((DocumentRecord) BackupManager.companies.get(i)).rut;

                    backupCompany(ed, null);

                }
            } catch (Exception e) {
                lock.release();
                continue;
            }

            lock.release();

        }

    }

    /**
     * Set by the terminar.txt check; it may also be set from outside. Both waiting phases of
     * runBackupLoop return as soon as they see it.
     */
    public static volatile boolean stopRequested = false;

    /**
     * Makes one zip of datos/emp_<rut> into respaldos/emp_<rut>, registers it and prunes old
     * archives. Passing null for the suffix gives a timestamp name. Errors from locking, zipping,
     * unlocking and pruning are printed, not thrown.
     */
    public static void backupCompany(DbSession ed1, String sufijoNombreZip)
    {
        long ms1 = DateFormatter.now().getTime();

        boolean bloqueosSeCerraron = false;
        try {
            // bloqueosSeCerraron becomes true only once lockForBackup succeeds. A failed
            // CHECKPOINT after that still leaves it true, so the unlock further down still runs.
            DbHelper.lockForBackup(ed1);
            bloqueosSeCerraron = true;

            // CHECKPOINT SYNC writes pending changes to the database files before they are zipped.
            // The short sleep follows it.
            DbHelper.execute(ed1, "CHECKPOINT SYNC");
            try {
                Thread.sleep(50);
            } catch (Exception e) {
            }


        } catch (Exception e) {
            System.out.println(e.getMessage());

        }

        Vector<String> vExt = new Vector<String>();
        vExt.add(".LOCK.DB");
        vExt.add("THUMBS.DB");

        // Builds the default name from the date and time. For example, a time formatted as
        // 14:05:30 becomes h14-05-30, so the archive name holds no colons.
        if (sufijoNombreZip == null) {
            DateValue fecha = new DateValue();
            Time hora = DateFormatter.currentTime();
            sufijoNombreZip = "d" + fecha.toCompactString() + "-h" + DateFormatter.format(hora).replace(":", "-");
        }

        // Source is the company data folder, relative to the working directory. Target is the
        // backup folder under basePath.
        String comprimido = "datos" + File.separator + "emp_" + ed1.companyRut;
        String dirpath = basePath + "respaldos" + File.separator + "emp_" + ed1.companyRut;
        String zipnom = "resp_" + sufijoNombreZip + ".zip";

        try {
            // Passes an empty vector and a filter list holding lock-file and Thumbs.db names. A
            // zip error is only printed; registration and unlocking below still run.
            ZIP.zipFiltered(comprimido, dirpath + File.separator + "" + zipnom, new Vector(), vExt);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        try {
            Thread.sleep(20);
        } catch (Exception e) {
        }

        // Records the backup under its suffix through DbHelper.
        DbHelper.registerBackup(ed1, sufijoNombreZip);

        long ms2 = DateFormatter.now().getTime();

        System.out.println("Respaldo de " + ed1.companyRut + " sacado en " + (ms2 - ms1) + " milisegundos.");



        // The session is unlocked only if this call locked it.
        if (bloqueosSeCerraron)
        {
            try {
                DbHelper.unlockSession(ed1);
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }

        try {
            // Pruning runs after the new archive exists, so the new file counts toward the
            // size-based retention.
            pruneOldBackups(ed1);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }



    }

    /**
     * Throws if dirDestino is the program directory or lies inside it. The program directory is
     * the parent of the absolute datos folder. Folders whose absolute path starts with the
     * program's temp folder are allowed.
     */
    private static void checkNotProgramDir(String dirDestino) throws Exception {
        String pf = new File("datos").getAbsoluteFile().getParentFile().getAbsolutePath();

        String fn = new File(dirDestino).getAbsoluteFile().getAbsolutePath();

        // Adding a separator to both sides stops a sibling folder from matching. With program
        // folder /app, the path /app2/x becomes /app2/x/, which does not start with /app/, so it
        // is allowed.
        if ((fn + File.separator).startsWith(pf + File.separator)
                && !fn.startsWith(new File("temp").getAbsoluteFile().getAbsolutePath())) {
            // in case we are inside program directory but not at temp
            throw new Exception("NO PUEDE USAR EL MISMO DIRECTORIO DEL PROGRAMA\n" + "(" + pf + ")");
        }
    }

    /**
     * Passes the same list as both company lists, so subtractCompanies returns nothing and no
     * company is left out. A null folder suffix means the whole datos tree is zipped.
     */
    public static void exportMasterBackup(JFrame frame, Vector empresas1, String pathTxt, char[] pwdz, boolean omitirImgs) throws Exception {
        writeMasterBackup(frame, empresas1, empresas1, pathTxt, pwdz, null, false, omitirImgs);
    }

    /**
     * Zips data into pathTxt.tmp, then encrypts it into pathTxt when a password is given, or
     * renames it otherwise. Companies in empresas1 but not in empresas2 are filtered out. Any old
     * pathTxt or temporary file is removed first, and an error is thrown if it cannot be.
     */
    public static void writeMasterBackup(JFrame frame, Vector empresas1, Vector empresas2, String pathTxt, char[] pwdz, String sufijoNombreDir, boolean nada, boolean omitirImgs) throws Exception {

        checkNotProgramDir(new File(pathTxt).getParent());

        if (new File(pathTxt).exists()) {
            try {
                Util.deleteFile(pathTxt);
            } catch (Exception ex) {
                throw new AppException("No se puede escribir el archivo en la ubicación indicada, o bien ya existe y se encuentra en uso");
            }
        }

        if (new File(pathTxt + ".tmp").exists()) {
            try {
                Util.deleteFile(pathTxt + ".tmp");
            } catch (Exception ex) {
                throw new AppException("No se puede escribir el archivo en la ubicación indicada, o bien ya existe y se encuentra en uso");
            }
        }

        boolean cerrado = false;

        long ms1 = DateFormatter.now().getTime();

        // Replaces the shared company list that runBackupLoop reads.
        companies = empresas1;

        Vector<DbSession> vEd = new Vector<DbSession>();
        Vector<Boolean> vBool = new Vector<Boolean>();

        // Locks and checkpoints each company. vBool stays parallel to vEd, so index i says whether
        // company i must be unlocked later.
        for (int i = 0; i < empresas1.size(); i++) {
            DbSession ed = new DbSession();
            ed.companyRut = ((DocumentRecord) empresas1.get(i)).rut;
            vEd.add(ed);

            try {
                DbHelper.lockSession(ed);
                vBool.add(true);

                DbHelper.execute(ed, "CHECKPOINT SYNC");
            } catch (Exception e) {
                System.out.println(e.getMessage());

                // If lockSession succeeded but CHECKPOINT failed, true was already added. This
                // size check stops a second entry being added for the same company.
                if (vBool.size() < vEd.size()) {
                    vBool.add(false);
                }
            }
        }

        try {
            Thread.sleep(77);
        } catch (Exception e) {
        }

        // Session for the server configuration database, keyed by its fixed name.
        DbSession edCfg = new DbSession();
        edCfg.companyRut = "LAYLA_SERVIDOR";

        // Companies in empresas1 whose rut, ignoring case, appears nowhere in empresas2.
        Vector<DocumentRecord> vRespasld = subtractCompanies(empresas1, empresas2);

        if (cerrado) {
            try {
                Thread.sleep(150);
            } catch (Exception e) {
            }

            ZIP.zip("datos" + File.separator + "config", "config.zip");

            DbHelper.executeDirect(edCfg, "UPDATE CONFIG SET nombreHost='127.0.0.1'");

            for (int i = 0; i < vRespasld.size(); i++) {
                DbHelper.executeDirect(edCfg, "DELETE FROM Empresa WHERE rut='" + vRespasld.get(i).rut + "'"); // quitas la que no va.
            }

            try {
                DbHelper.execute(edCfg, "CHECKPOINT SYNC");
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }

            try {
                Thread.sleep(150);
            } catch (Exception e) {
            }
        }

        Vector<String> vExt = new Vector<String>();
        vExt.add(".LOCK.DB");
        vExt.add("THUMBS.DB");

        if (!omitirImgs) {
            vExt.add(".JPG");
            vExt.add(".JPEG");
            vExt.add(".PNG");
            vExt.add(".BMP");
        }

        // Each company that is left out adds its folder name, emp_<rut>, to the filter list passed
        // to the zip.
        for (int i = 0; i < vRespasld.size(); i++) {
            String rcli = vRespasld.get(i).rut;

            vExt.add("emp_" + rcli);
        }


        // A null sufijoNombreDir zips the whole datos folder. Otherwise only
        // datos/emp_<sufijoNombreDir> is zipped.
        if (sufijoNombreDir == null) {
            try {
                ZIP.zipFiltered("datos", pathTxt + ".tmp", null, vExt);
            } catch (Exception e) {
                // On a zip failure the locks are released and the error is shown in the frame. The
                // method then returns normally, so the caller sees no exception and pathTxt is not
                // created.
                releaseCompanies(vEd, vBool);
                UtilI.showError(frame, e);
                return;
            }
        } else {
            try {
                ZIP.zipFiltered("datos" + File.separator + "emp_" + sufijoNombreDir, pathTxt + ".tmp", null, vExt);
            } catch (Exception e) {
                releaseCompanies(vEd, vBool);
                UtilI.showError(frame, e);
                return;
            }
        }

        try {
            Thread.sleep(20);
        } catch (Exception e) {
        }


        // Sessions are unlocked before encryption or renaming, so the databases are locked only
        // while data is being zipped.
        for (int i = 0; i < vEd.size(); i++) {
            if (vBool.get(i)) {
                DbSession ext = vEd.get(i);
                try {
                    DbHelper.unlockSession(ext);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        }

        // Either way, a failure deletes the temporary file and rethrows. When the rename returns
        // false, that is turned into an AppException.
        if (pwdz != null) {
            try {
                FileEncryptor.encrypt(pwdz, new File(pathTxt + ".tmp"), new File(pathTxt));
            } catch (Exception e) {
                try {
                    Util.deleteFile(pathTxt + ".tmp");
                } catch (Exception ignored) {
                }
                throw e;
            }

            try {
                Util.deleteFile(pathTxt + ".tmp");
            } catch (Exception e) {
            }

        } else {
            try {
                if (!new File(pathTxt + ".tmp").renameTo(new File(pathTxt))) {
                    throw new AppException("No se puede escribir el archivo en la ubicación indicada, o bien ya existe y se encuentra en uso");
                }
            } catch (Exception e) {
                try {
                    Util.deleteFile(pathTxt + ".tmp");
                } catch (Exception ignored) {
                };
                throw e;
            }
        }

        if (cerrado) {
            restoreConfig(frame);
        }

        long ms2 = DateFormatter.now().getTime();

        System.out.println("Respaldo MAESTRO sacado en " + (ms2 - ms1) + " milisegundos.");

    }

    /**
     * Returns the records of the first list whose rut, ignoring case, matches no rut in the second
     * list. Order follows the first list. An empty second list returns every record.
     */
    private static Vector<DocumentRecord> subtractCompanies(Vector<DocumentRecord> empresas1b, Vector<DocumentRecord> respaldsb) {
        Vector<DocumentRecord> vEmps = new Vector<DocumentRecord>();

        for (int i = 0; i < empresas1b.size(); i++) {
            String codv1 = empresas1b.get(i).rut;

            boolean yaEsta = false;
            for (int j = 0; j < respaldsb.size(); j++) {
                String codv2 = respaldsb.get(j).rut;

                if (codv1.equalsIgnoreCase(codv2)) {
                    yaEsta = true;
                    break;
                }
            }


            if (!yaEsta) {
                vEmps.add(empresas1b.get(i));
            }
        }

        return vEmps;
    }

    /**
     * Closes the configuration database connection and deletes datos/config. It then unzips
     * config.zip into datos, removes a leftover bd.lock.db, and reconnects and registers the
     * LAYLA_SERVIDOR connector. Any failure is shown in the frame, not thrown.
     */
    private static void restoreConfig(JFrame framePadre) {
        System.out.println("reponiendo config..");
        try {
            DbHelper.closeConnection("LAYLA_SERVIDOR");
            Util.sleep(150);
            Util.deleteDir("datos" + File.separator + "config");
            Util.sleep(150);


            ZIP.unzip("config.zip", "datos");

            ConectorBD cb = new ConectorBD("LAYLA_SERVIDOR");

            try {
                Util.deleteFile("datos" + File.separator + "config" + File.separator + "bd.lock.db");
            } catch (Exception lockcfg) {
                lockcfg.printStackTrace();
            }

            ConnectionParams cfCfg = new ConnectionParams("org.h2.Driver", "jdbc:h2:file:datos/config/bd", "sa", "");

            cb.connect(cfCfg);
            DbHelper.registerConnector(cb, false);

        } catch (Exception e) {
            UtilI.showError(framePadre, e);
        }
    }

    /**
     * Builds a full export in temp/datos. It copies datos there, writes a compressed SCRIPT dump
     * for each company and for the configuration database, and zips the folder to archivoDestino.
     * Whatever happens during the zip, the locks are released and temp/datos is deleted.
     */
    public static void exportFullBackup(Semaphore lock1, Vector empresas1, String archivoDestino, String pwd) throws Exception {

        checkNotProgramDir(new File(archivoDestino).getParent());

        if (new File(archivoDestino).exists()) {
            try {
                Util.deleteFile(archivoDestino);
            } catch (Exception ex) {
                throw new AppException("No se puede escribir el archivo en la ubicación indicada, o bien ya existe y se encuentra en uso");
            }
        }

        // Replaces the shared semaphore and company list but does not acquire the semaphore.
        lock = lock1;

        companies = empresas1;

        Vector<DbSession> vEd = new Vector<DbSession>();
        Vector<Boolean> vBool = new Vector<Boolean>();

        // A failed lock is recorded as false, and the company is still exported below through a
        // separate connection.
        for (int i = 0; i < empresas1.size(); i++) {
            DbSession ed = new DbSession();
            ed.companyRut = ((DocumentRecord) empresas1.get(i)).rut;
            vEd.add(ed);

            try {
                DbHelper.lockSession(ed);
                vBool.add(true);
            } catch (Exception e) {
                System.out.println(e.getMessage());

                vBool.add(false);
            }
        }

        Vector<String> vExt = new Vector<String>();
        vExt.add(".db");
        vExt.add(".corrupt");
        vExt.add(".old");

        // Clears old temp data and copies datos using the .db, .corrupt and .old list. Copy errors
        // are only printed.
        try {
            Util.deleteDir("temp" + File.separator + "datos");
            Util.copyDir("datos", "temp" + File.separator + "datos", vExt);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        // Locked companies are dumped through their own session into
        // temp/datos/emp_<rut>/bd/bd.script. A dump error releases everything, removes temp/datos
        // and throws with the company's rut.
        for (int i = 0; i < vEd.size(); i++) {
            if (vBool.get(i)) {
                DbSession ext = vEd.get(i);
                try {
                    DbHelper.execute(
                            ext, "SCRIPT TO 'temp" + File.separator + "datos" + File.separator
                            + "emp_" + ext.companyRut + File.separator + "bd" + File.separator + "bd.script' "
                            + "COMPRESSION " + compression);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    releaseCompanies(vEd, vBool);
                    Util.deleteDir("temp" + File.separator + "datos");
                    throw new AppException("HAY ERROR en la empresa de RUT " + ((DocumentRecord) empresas1.get(i)).rut + ":\n\n" + e.getMessage());
                }

            } else {
                // Unlocked companies are opened directly with RECOVER=1 under a TEMP connector and
                // dumped to the same place. A failure closes the connector, cleans up and
                // rethrows.
                String path = "datos" + File.separator + "emp_" + ((DocumentRecord) empresas1.get(i)).rut + File.separator + "bd" + File.separator + "bd";
                String pathScr1 = "temp" + File.separator + "datos" + File.separator
                        + "emp_" + ((DocumentRecord) empresas1.get(i)).rut + File.separator + "bd"
                        + File.separator + "bd.script";

                ConectorBD conectorBd = new ConectorBD("TEMP");
                try {
                    conectorBd.connect(
                            new ConnectionParams(
                            "org.h2.Driver", "jdbc:h2:file:" + path + ";RECOVER=1", "sa", ""));

                    conectorBd.connections.get(0).createStatement().execute("SCRIPT TO '" + pathScr1 + "' "
                            + "COMPRESSION " + compression);
                } catch (Exception e) {
                    try {
                        conectorBd.close();
                    } catch (Exception ignored) {
                    }
                    releaseCompanies(vEd, vBool);
                    Util.deleteDir("temp" + File.separator + "datos");
                    throw e;
                }
                conectorBd.close();
            }
        }

        // Uses the open configuration connector when there is one, or else a direct TEMP
        // connection. Errors here are only printed, so the zip is still made.
        try {
            DbSession ext = new DbSession();
            ext.companyRut = "LAYLA_SERVIDOR";
            if (DbHelper.getOpenConnector(ext) != null) {
                DbHelper.execute(
                        ext, "SCRIPT TO 'temp" + File.separator + "datos" + File.separator
                        + "config" + File.separator + "bd.script' "
                        + "COMPRESSION " + compression);
            } else {
                ConectorBD conectorBd = new ConectorBD("TEMP");
                conectorBd.connect(
                        new ConnectionParams(
                        "org.h2.Driver", "jdbc:h2:file:datos/config/bd", "sa", ""));

                conectorBd.connections.get(0).createStatement().execute("SCRIPT TO 'temp" + File.separator + "datos" + File.separator + "config" + File.separator + "bd.script' "
                        + "COMPRESSION " + compression);
                conectorBd.close();
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        try {
            ZIP.zip("temp" + File.separator + "datos", archivoDestino);
        } finally {
            releaseCompanies(vEd, vBool);
            Util.deleteDir("temp" + File.separator + "datos");
        }
    }

    /**
     * Unlocks each session whose vBool entry is true and prints unlock errors. vBool must be at
     * least as long as vEd.
     */
    private static void releaseCompanies(Vector<DbSession> vEd, Vector<Boolean> vBool) {
        for (int i = 0; i < vEd.size(); i++) {
            if (vBool.get(i)) {
                DbSession ext = vEd.get(i);
                try {
                    DbHelper.unlockSession(ext);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        }

    }

    /**
     * Checks that every company database and the configuration database can be read and dumped.
     * Each one is dumped into carpetaDst/datos, and that folder is deleted at the end. The only
     * result is success or an AppException naming the database that failed.
     */
    public static void exportCheckedBackup(Semaphore lock1, Vector empresas1, String carpetaDst) throws Exception {

        lock = lock1;
        companies = empresas1;

        Vector<DbSession> vEd = new Vector<DbSession>();
        Vector<Boolean> vBool = new Vector<Boolean>();

        for (int i = 0; i < empresas1.size(); i++) {
            DbSession ed = new DbSession();
            ed.companyRut = ((DocumentRecord) empresas1.get(i)).rut;
            vEd.add(ed);

            // Unlike exportFullBackup, one failed lock aborts the whole check. Companies locked
            // before it are released first.
            try {
                DbHelper.lockSession(ed);
                vBool.add(true);
            } catch (Exception e) {
                // this company was not locked; keeps both lists the same size
                vBool.add(false);
                releaseCompanies(vEd, vBool);
                throw new AppException(e.getMessage());
            }
        }

        Vector<String> vExt = new Vector<String>();
        vExt.add(".db");
        vExt.add(".corrupt");

        try {
            Util.deleteDir(carpetaDst + File.separator + "datos");
            Util.copyDir("datos", carpetaDst + File.separator + "datos", vExt);
        } catch (Exception e) {
            Util.deleteDir(carpetaDst + File.separator + "datos");
            releaseCompanies(vEd, vBool);
            throw new AppException(e.getMessage());
        }

        for (int i = 0; i < vEd.size(); i++) {
            if (vBool.get(i)) {
                DbSession ext = vEd.get(i);
                try {
                    // Queries Usuario before dumping, so a database that cannot be read fails with
                    // its rut in the message.
                    DbHelper.executeQuery(ext, "SELECT * FROM Usuario");
                    DbHelper.execute(
                            ext, "SCRIPT TO '" + carpetaDst + File.separator + "datos" + File.separator
                            + "emp_" + ext.companyRut + File.separator + "bd" + File.separator + "bd.script' "
                            + "COMPRESSION " + compression);
                } catch (Exception e) {
                    Util.deleteDir(carpetaDst + File.separator + "datos");
                    releaseCompanies(vEd, vBool);
                    throw new AppException("HAY ERROR en la empresa de RUT " + ((DocumentRecord) empresas1.get(i)).rut + ":\n\n" + e.getMessage());
                }

            } else {
                try {
                    String path = "datos" + File.separator + "emp_" + ((DocumentRecord) empresas1.get(i)).rut + File.separator + "bd" + File.separator + "bd";
                    String pathScr1 = carpetaDst + "" + File.separator + "datos" + File.separator
                            + "emp_" + ((DocumentRecord) empresas1.get(i)).rut + File.separator + "bd"
                            + File.separator + "bd.script";

                    // Without a lock the file is opened directly, with no RECOVER option. It is
                    // dumped first, then queried, then closed.
                    ConectorBD conectorBd = new ConectorBD("TEMP");
                    conectorBd.connect(
                            new ConnectionParams(
                            "org.h2.Driver", "jdbc:h2:file:" + path, "sa", ""));

                    conectorBd.connections.get(0).createStatement().execute("SCRIPT TO '" + pathScr1 + "' "
                            + "COMPRESSION " + compression);

                    Statement stmt = conectorBd.connections.get(0).createStatement();
                    stmt.executeQuery("SELECT * FROM Usuario");
                    stmt.close();
                    conectorBd.close();
                } catch (Exception e) {
                    Util.deleteDir(carpetaDst + File.separator + "datos");
                    releaseCompanies(vEd, vBool);
                    throw new AppException("HAY ERROR en la empresa de RUT " + ((DocumentRecord) empresas1.get(i)).rut + ":\n\n" + e.getMessage());
                }
            }
        }

        try {
            DbSession ext = new DbSession();
            ext.companyRut = "LAYLA_SERVIDOR";

            // The configuration check is the same as for companies, except it queries Config. Any
            // failure here removes the output folder and reports the configuration database.
            ext.mode = 1;
            if (DbHelper.getOpenConnector(ext) != null) {
                DbHelper.executeQuery(ext, "SELECT * FROM Config");
                DbHelper.execute(
                        ext, "SCRIPT TO '" + carpetaDst + File.separator + "datos" + File.separator
                        + "config" + File.separator + "bd.script' "
                        + "COMPRESSION " + compression);
            } else {
                ConectorBD conectorBd = new ConectorBD("TEMP");
                conectorBd.connect(
                        new ConnectionParams(
                        "org.h2.Driver", "jdbc:h2:file:datos/config/bd", "sa", ""));

                conectorBd.connections.get(0).createStatement().execute("SCRIPT TO '" + carpetaDst + File.separator + "datos" + File.separator + "config" + File.separator + "bd.script' "
                        + "COMPRESSION " + compression);

                Statement stmt = conectorBd.connections.get(0).createStatement();
                stmt.executeQuery("SELECT * FROM Config");
                stmt.close();
                conectorBd.close();
            }

        } catch (Exception e) {
            Util.deleteDir(carpetaDst + File.separator + "datos");
            releaseCompanies(vEd, vBool);
            throw new AppException("HAY ERROR en la base de datos de configuración:\n\n" + e.getMessage());
        }


        // Removes the dumps written during the check; nothing is kept in carpetaDst.
        Util.deleteDir(carpetaDst + File.separator + "datos");


        releaseCompanies(vEd, vBool);

    }

    /**
     * Removes a company's oldest log_* and resp* files once they are past a retention age that
     * shrinks as their total size grows. At least 300 MB of these files are always kept.
     */
    private static void pruneOldBackups(DbSession ss) {
        File[] files = new File(basePath + "respaldos" + File.separator + "emp_" + ss.companyRut).listFiles();
        Vector<File> vf = new Vector<File>();
        Vector<Long> vt = new Vector<Long>();
        Vector<Long> vl = new Vector<Long>();
        long tam = 0;
        for (File f : files) {
            String nom = f.getName();
            if (!nom.startsWith("log_") && !nom.startsWith("resp")) {
                continue;
            }
            vf.add(f);
            vt.add(f.lastModified());
            vl.add(f.length());
            tam += vl.lastElement();
        }

        // Bubble sort that orders the three parallel lists by modification time, oldest first.
        for (int i = 0; i < vf.size() - 1; i++) {
            for (int j = 0; j < vf.size() - 1 - i; j++) {
                long l1 = vt.get(j);
                long l2 = vt.get(j + 1);
                if (l1 > l2) {
                    File f = vf.get(j + 1);
                    long tl = vl.get(j + 1);

                    // Moves element j+1 in front of j. For example, [A(5), B(3)] becomes [B, A, B]
                    // after the insert and [B, A] after the remove. The same move is applied to vt
                    // and vl to keep the lists aligned.
                    vf.insertElementAt(f, j);
                    vf.remove(j + 2);

                    vt.insertElementAt(l2, j);
                    vt.remove(j + 2);

                    vl.insertElementAt(tl, j);
                    vl.remove(j + 2);
                }
            }

        }

        long milis, tiempo;
        milis = System.currentTimeMillis();

        // Sets the retention age from the total size: 3000 MB or more keeps 21 days, 2000 MB 28,
        // 1000 MB 56, 500 MB 70, and anything smaller 84 days.
        if (tam >= 3000L * 1024 * 1024) {
            tiempo = milis - 21L * 1000 * 60 * 60 * 24; // 21 días de respaldos
        } else if (tam >= 2000L * 1024 * 1024) {
            tiempo = milis - 28L * 1000 * 60 * 60 * 24;
        } else if (tam >= 1000L * 1024 * 1024) {
            tiempo = milis - 56L * 1000 * 60 * 60 * 24;
        } else if (tam >= 500L * 1024 * 1024) {
            tiempo = milis - 70L * 1000 * 60 * 60 * 24;
        } else {
            tiempo = milis - 84L * 1000 * 60 * 60 * 24;
        }

        // Walks the files oldest first and only considers those older than the cutoff.
        for (int i = 0; i < vt.size(); i++) {
            if (vt.get(i) < tiempo) {
                // A file is deleted only if more than 300 MB would remain afterwards. For example,
                // with 1200 MB in total, deleting a 100 MB file leaves 1100 MB, so it goes. With
                // 350 MB in total and a 100 MB file, 250 MB would remain, so the method returns
                // and keeps it and every newer file.
                if (tam - vl.get(i) > 300 * 1024 * 1024) {
                    try {
                        vf.get(i).delete();
                    } catch (Exception e) {
                        System.out.println(e.getMessage());

                        continue;
                    }
                    tam -= vl.get(i);
                } else {
                    return;
                }
            }
        }
    }

}
