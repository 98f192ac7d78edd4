/*
 * Watches one company's available folios on a background thread and emails a warning when an
 * electronic document type falls to its configured threshold. The constructor starts the thread
 * and adds the task to the static instances registry, and stopFor later finds the task by RUT and
 * raises stopRequested. Each cycle of run waits up to ten minutes, reads the thresholds and
 * recipients from Valores2, and sums the available folios per type from CAF. It then checks
 * AvisoPocosFolios and DetPocosFolios so that an identical warning is not sent twice on the same
 * day. sendEmail depends on mailConfig, which run loads earlier in the same cycle.
 */
package facturacion.servidor;

import java.io.File;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import facturacion.config.Configuracion;
import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbRow;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.FolioCount;
import reutil.Mail;
import reutil.EmailAccount;
import reutil.Timestamp;
import reutil.Util;

public class FolioAlertTask implements Runnable {
	public DbSession db;
	public DocumentRecord empresa;
	/**
	 * Threshold for each document type in the current cycle, rebuilt every time Valores2 is read;
	 * a type with no entry here is not checked.
	 */
	private Vector pocosFolios;
	private String emailDest;
	/**
	 * Set by stopFor from another thread; volatile so that run and waitInterval see it on their
	 * next check.
	 */
	public volatile boolean stopRequested;
	/**
	 * Mail account loaded by run just before it calls sendEmail, which reads this field rather
	 * than taking an account as a parameter.
	 */
	private EmailAccount mailConfig;

	/**
	 * When set, waitInterval ends the current wait after its next one-second sleep and clears the
	 * flag, so the folio check runs early.
	 */
	public boolean skipWait;

	/** Starts the task for the company, with a session of its own, and registers it. */
	public FolioAlertTask(DocumentRecord aEmpresa) {
		empresa = aEmpresa;
		db = new DbSession(); db.user = "ADMIN"; db.companyRut = empresa.rut;
		// The task is registered before its thread starts, so stopFor can find it even before its
		// first cycle.
		instances.add(this);
		new Thread(this).start();
	}

	/**
	 * Stops the first registered task whose company RUT matches, ignoring case, and removes it
	 * from instances. Returns true if a task was found and false otherwise. The thread exits only
	 * when it next checks stopRequested, which is within about a second while it is waiting.
	 */
	public static boolean stopFor(DocumentRecord empresa) {
		for (int i = 0; i < instances.size(); i++) {
			FolioAlertTask t = (FolioAlertTask) instances.get(i);
			if (t.empresa.rut.equalsIgnoreCase(empresa.rut)) {
				boolean res = t.requestStop();
				instances.removeElementAt(i);
				return res;
			}
		}
		return false;
	}

	public static Vector instances = new Vector();
	/**
	 * A single permit shared by every task, so only one warning email is sent at a time across all
	 * companies.
	 */
	public static Semaphore mailPermits = new Semaphore(1);

	@Override
	public void run() {
		// Without a valid configuration the thread ends at once and never checks folios, though
		// the task stays in instances.
		if (!Configuracion.isValid(db)) {
			return;
		}
		System.out.println("AvisadorFolios iniciado " + db.companyRut);
		while (!stopRequested) {
			try {
				waitInterval();
				if (stopRequested) {
					return;
				}
				DataTable totales;
				try {
					DataTable t;
					t = DbHelper.executeQuery(db,
							"SELECT emailDestPocosFolios, pocosFoliosF, pocosFoliosFEX, pocosFoliosG, pocosFoliosNC, pocosFoliosND FROM Valores2");
					emailDest = t.getValue(0, 0) + "";
					// An empty recipient skips the whole cycle, and the next check comes after
					// another full wait.
					if (emailDest.length() == 0) {
						continue;
					}
					pocosFolios = new Vector();
					pocosFolios.add(new FolioCount(DocumentType.FACTURA_ELECTRONICA, t.getInt(0, 1)));
					pocosFolios.add(new FolioCount(DocumentType.FACTURA_EXENTA_ELECTRONICA, t.getInt(0, 2)));
					pocosFolios.add(new FolioCount(DocumentType.GUIA_DESPACHO_ELECTRONICA, t.getInt(0, 3)));
					pocosFolios.add(new FolioCount(DocumentType.NOTA_CREDITO_ELECTRONICA, t.getInt(0, 4)));
					pocosFolios.add(new FolioCount(DocumentType.NOTA_DEBITO_ELECTRONICA, t.getInt(0, 5)));
					// One row per document type, holding the sum of available folios over all of
					// that type's CAF ranges.
					totales = DbHelper.executeQuery(db, "SELECT tipoDoc, SUM(cantDisp) FROM CAF GROUP BY tipoDoc");
				} catch (Exception ex) {
					ex.printStackTrace();
					if (stopRequested) {
						return;
					}
					continue;
				}
				String msg = "ADVERTENCIA: hay pocos folios de ";
				Vector pocos = new Vector();
				for (int i = 0; i < totales.rowCount(); i++) {
					int tipo = totales.getInt(i, 0);
					int cantidad = totales.getInt(i, 1);
					// Reaching the threshold already counts as low: with a threshold of 50,
					// exactly 50 available folios is reported. A type with no threshold (a boleta
					// CAF) is not checked.
					if (FolioCount.findByTipo(tipo, pocosFolios) != null && cantidad <= FolioCount.findByTipo(tipo, pocosFolios).cantidad) {
						msg += DocumentType.nombre(tipo) + "(" + cantidad + ") ";
						pocos.add(new FolioCount(tipo, cantidad));
					}
				}
				// When nothing is low, no mail is sent and the stored notice is left unchanged.
				if (pocos.size() == 0) {
					continue;
				}
				try {
					DbHelper.beginTransaction(db);
					// AvisoPocosFolios holds the time and recipients of the last warning, and
					// DetPocosFolios holds the types that warning covered.
					DbRow row = DbHelper.queryRow(db, "SELECT fh, emailDest FROM AvisoPocosFolios");
					// ya se avisó hoy al mismo destino por los mismos tipos de documento
					if (row.size() > 0 && row.getString("emailDest").equalsIgnoreCase(emailDest)
							&& new Timestamp(row.getLong("fh")).toDateValue().isToday()) {
						Vector tiposAviso = DbHelper.queryColumn(db, "SELECT tipoDoc FROM DetPocosFolios");
						// The cycle ends here only when Util.sameValues finds the low types equal
						// to the stored ones, so a different set of low types produces a new mail
						// on the same day.
						if (Util.sameValues(FolioCount.tipos(pocos), tiposAviso)) {
							DbHelper.endTransaction(db);
							continue;
						}
					}
					// Refreshes the company data before mailConfigId is read on the next line to
					// load the mail account.
					CompanyInfoRepository.refreshRepLegalAndEmailId(db, empresa);
					mailConfig = EmailAccountService.queryEmailAccount(db, empresa.mailConfigId);

					DbHelper.endTransaction(db);
				} catch (Exception ex) {
					DbHelper.logError(db, ex);
					ex.printStackTrace();
					if (stopRequested) {
						return;
					}
					continue;
				}
				// The mail is sent before the notice is recorded. If sending throws, the outer
				// catch skips the recording and the next cycle tries again.
				sendEmail(db, empresa, emailDest, msg,
						"Hay pocos folios cargados en el programa de facturaci\u00f3n.\n\n"
								+ "Favor solicitar m\u00e1s en p\u00e1gina del servicio, identific\u00e1ndose con certificado digital, y en el sgte link:\n\n"
								+ "http://www.sii.cl/factura_electronica/factura_mercado/factura_mercado.htm\n\n"
								+ "(o bien entrar por http://www.sii.cl luego pesta\u00f1a 'Factura Electr\u00f3nica',\n"
								+ "y luego bot\u00f3n 'Ingresar al Sistema de Facturaci\u00f3n Propio o de Mercado')\n\n"
								+ "Usar opci\u00f3n: 'Solicitar timbraje electr\u00f3nico'\n\n"
								+ "para RUT: " + empresa.rut.replace(".", "") + "\n\n" + "empresa : " + empresa.name
								+ "\n\n"
								+ "Eso le permitir\u00e1 bajar un archivo, el cual deber\u00e1 cargar en el men\u00fa del programa: SII->Cargar Rangos de Folios.\n\n"
								+ "Intente no dejar la operaci\u00f3n a medias, es decir, bajar el archivo al computador y no cargarlo.\n"
								+ "Recuerde adem\u00e1s que son archivos delicados desde el punto de vista de seguridad.\n"
								+ "Contacte a soporte si tiene alguna duda.");

				// Replaces the stored notice with this one. Both tables are cleared, then a header
				// row is written with the current time and the recipients, with quotes doubled for
				// the SQL literal, followed by one detail row per low type.
				Vector sentencias = new Vector();
				sentencias.add("DELETE FROM DetPocosFolios");
				sentencias.add("DELETE FROM AvisoPocosFolios");
				sentencias.add("INSERT INTO AvisoPocosFolios (id, fh, emailDest) VALUES (1, " + new Timestamp().toSqlString() + ", '"+emailDest.replace("'", "''")+"')");
				for (int i = 0; i < pocos.size(); i++) {
					int tipoDoc = ((FolioCount) pocos.get(i)).tipo;
					int cantDisp = ((FolioCount) pocos.get(i)).cantidad;
					sentencias.add("INSERT INTO DetPocosFolios (nDoc, tipoDoc, cantDisp) VALUES (1, " + tipoDoc + ", "
							+ cantDisp + ")");
				}
				DbHelper.executeBatch(db, sentencias);
			} catch (Exception ex) {
				ex.printStackTrace();
				if (stopRequested) {
					return;
				}
			}
		}
	}

	/**
	 * Splits the comma-separated recipients, trims each one, and sends through mailConfig while
	 * holding the shared permit. The permit is released on both the success and the failure path,
	 * and a failure is rethrown to run. Returns true whenever it does not throw.
	 */
	public boolean sendEmail(DbSession db, DocumentRecord empresa, String emailDest, String subject, String body) throws Exception {
		String logmsg = "lleg\u00f3 petici\u00f3n email aviso folios rut " + empresa.rut + ", " + subject;
		System.out.println(logmsg);
		try {
			mailPermits.acquire();
		} catch (Exception ex) {
			throw ex;
		}
		try {
			Vector dest = Util.split(emailDest, ",");
			for (int i = 0; i < dest.size(); i++) {
				dest.set(i, ((String) dest.get(i)).trim());
			}
			System.out.println("(folios) Mail.postMail");
			Mail.send(mailConfig, dest, subject, body, (File) null);
		} catch (Exception ex) {
			mailPermits.release();
			throw ex;
		}
		mailPermits.release();
		return true;
	}

	/**
	 * Sleeps in one-second steps up to 600 times, about ten minutes, so a stop or skipWait request
	 * takes effect within a second.
	 */
	public void waitInterval() {
		for (int i = 0; i < 600; i++) {
			Util.sleep(1000);
			if (stopRequested || skipWait) {
				skipWait = false;
				break;
			}
		}
	}

	/**
	 * Only raises the flag and always returns true; the thread ends on its own at its next check.
	 */
	public boolean requestStop() {
		this.stopRequested = true;
		return true;
	}
}
