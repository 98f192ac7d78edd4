/*
 * Drives one AEC submission (an EnvioAEC row with its DetalleEnvioAEC items) to a final state on a
 * thread of its own. The constructor starts that thread, and run calls trySend repeatedly until it
 * returns true or stopped is set. When Configuracion.realSending is off, the row is only marked
 * sent and then accepted after fixed waits. Otherwise a token is fetched from TokenCache, a new
 * submission is checked for an existing assignment and uploaded while holding the static
 * uploadPermits semaphore, and checkApprovalStatus then polls the result with growing waits. The
 * state field and the finished flag are what the manager reads to decide when to drop this sender.
 */
package facturacion.servidor;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.Semaphore;

import org.jdom.Document;

import facturacion.config.Configuracion;
import facturacion.ent.DetalleEnvio;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.EnvioSii;
import facturacion.ent.TaxDocument;
import facturacion.ent.UploadResult;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.Listener;
import reutil.Util;
import reutil.XmlReader;

public class AecSender implements Serializable, Runnable {

	/**
	 * Session built with user ADMIN and the company rut; every database update and remote call in
	 * this class goes through it.
	 */
	private DbSession userContext;

	private DocumentRecord company;
	private EnvioSii envio;
	
	/**
	 * Holds an EnvioSii constant once a step has run, and -1 before that. getEstado exposes it,
	 * and the manager prunes senders whose value is terminal.
	 */
	private int state = -1;
	private String note = null;
	private Listener listener = null;

	private int startDelay = -1;

	/**
	 * Set by stop from another thread. It is checked between steps and after each second inside
	 * the sleep helpers, so a stop takes effect within about a second.
	 */
	public volatile boolean stopped = false;
	public boolean finished = false;

	public long startTime = 0;

	public static long totalCount = 0;
	/**
	 * A single permit shared by every AecSender, so only one upload holds it at a time.
	 */
	public static Semaphore uploadPermits = new Semaphore(1);


	
	private DocumentRef invoice = null;
	
	/**
	 * Only the sign of dly matters: any positive value makes run wait a random number of seconds
	 * before starting.
	 */
	public AecSender(DocumentRecord company, EnvioSii envio, DocumentRef invoice, int dly) {
		startDelay = dly;
		initialize(company, envio, invoice);
	}

	private void initialize(DocumentRecord company, EnvioSii env, DocumentRef invoice) {
		
		userContext = new DbSession();
		userContext.user = "ADMIN";
		userContext.companyRut = company.rut;

		this.company = company;
		this.envio = env; 
		this.invoice = invoice;

		// All fields are assigned before the thread starts, so run sees the company, envio and
		// invoice.
		Thread t = new Thread(this);
			
		t.start();

	}

	public void run() {

		if (startDelay > 0) {
			sleepSeconds(Util.randomInt(20));
		}

		// Base time for the elapsed-time waits chosen in checkApprovalStatus.
		startTime = System.currentTimeMillis();
		
		while (!stopped) {
			
			try {

				// true means done or stopped, and false means try again. An exception is logged
				// and retried after 1.2 s, which repeats the token request.
				if (trySend()) {
					break;
				}

			} catch (Exception ex) {
				System.out.println(ex.getMessage());
				Util.sleep(1200);
			}

		}
		
		
		finished = true;
		
		
	}	

	
	
	private boolean trySend() throws Exception {
		
		
		// Simulated path: the row moves to SENT after 15 s and to ACCEPTED after another 15 s, and
		// the first detail item is flagged aceptado.
		if (!Configuracion.realSending) {
			
			sleepSeconds(15);
			
			DbHelper.executeUpdate(userContext, "UPDATE EnvioAEC SET estado=" + EnvioSii.SENT + " "
					+ "WHERE id=" + envio.id);
					state = envio.state = EnvioSii.SENT;
					
					sleepSeconds(15);
						
					DbHelper.executeUpdates(userContext, 
	
							"UPDATE EnvioAEC "
									+ "SET estado=" + EnvioSii.ACCEPTED
									+ " WHERE id=" + envio.id,
									
									
							"UPDATE DetalleEnvioAEC "
									+ "SET aceptado=1 "
									+ "WHERE " + getItemFilter());
					state = envio.state = EnvioSii.ACCEPTED;
					
					return true;
			

		} else {

		String sToken = null;
		
		if (state == 0) {
			state = EnvioSii.REQUESTING_TOKEN;
		}

		System.out.println("pidiendo token...");
		int attempt;
		
		// Up to 20 token attempts. After a thrown error the wait is 700 + attempt*600 ms, for
		// example 1300 ms on attempt 1 and 12700 ms on attempt 20. A null result with no exception
		// retries at once.
		for (attempt = 1; attempt <= 20; attempt++) {

			if (attempt > 1) {
				System.out
						.println("pidiendo token...(" + attempt + ")");
			}

			try {
				
				sToken = TokenCache.getCachedToken(userContext, company.rut, company.rutEnvia);

			} catch (Exception ex) {
				
				sleepMillis(700 + (attempt * 600));
				
			}
			
			if (stopped) {
				return true;
			}

			if (sToken != null) {
				break;
			}

		}

		// The row is left untouched, so its estado still matches the manager's query and a later
		// cycle can start a new sender for it.
		if (sToken == null) {
			
			System.out.println("sin token");

			state = 0;
			
			return true;

		} else {

			if (attempt > 1) {
				System.out.println("(" + attempt + " intentos)");
			}

			// estado inicial: verificar cesión y subir el AEC
						
			if (envio.state == 0) {

				// New submission: if the DTE already shows as assigned, the upload is skipped and
				// the row is closed here.
				state = EnvioSii.CHECKING_ASSIGNMENT;
				
				boolean already;
				
				try {

					already = checkCesion(sToken);
					
				} catch (Exception ex) {
					
					if (stopped) { 
						return true;
					} else {
						// false makes run call trySend again, which fetches a fresh token before
						// repeating the check.
						return false;
					}
					
				}

				if (stopped) { 
					return true; 
				}

				if (already) {
					
					// si ya está cedida...
					
					int uploads = DbHelper.queryInt(userContext,
							"SELECT intentosUpload FROM DetalleEnvioAEC "
									+ "WHERE nDoc=" + envio.id);
	
					// intentosUpload greater than 0 means an upload from this code was already
					// tried, so the submission counts as accepted, and above 1 codEnvio is also
					// set to '?'. At 0 no upload is recorded, so the row becomes ALREADY_ASSIGNED
					// and its items are flagged rechazado.
					if (uploads > 0) {
						state = EnvioSii.ACCEPTED;
						
						if (uploads > 1) {
							DbHelper.executeUpdates(userContext, "UPDATE EnvioAEC "
									+ "SET estado=" + state + ", codEnvio='"+ "?" + "' "
									+"WHERE id=" + envio.id,
								
								"UPDATE DetalleEnvioAEC SET aceptado=1 "
										+ "WHERE nDoc=" + envio.id);
								
						} else {
							DbHelper.executeUpdates(userContext, "UPDATE EnvioAEC "
									+ "SET estado=" + state + " "
									+"WHERE id=" + envio.id,
								
								"UPDATE DetalleEnvioAEC SET aceptado=1 "
										+ "WHERE nDoc=" + envio.id);
							
						}
					
					} else {
						
						state = EnvioSii.ALREADY_ASSIGNED;

						
						DbHelper.executeUpdates(userContext, "UPDATE EnvioAEC "
								+ "SET estado=" + state + " "
								+ "WHERE id=" + envio.id, 

							"UPDATE DetalleEnvioAEC SET rechazado=1 "
								+ "WHERE nDoc=" + envio.id);
						
					}
					
					return true;
				}

				File f = new File("datos"
						+ File.separator 
						+ "emp_" + company.rut 
						+ File.separator + "archivos_enviados" 
						+ File.separator + "envios_aec"
						+ File.separator + envio.getFileName());

				System.out.println("upload de "
						+ f.getAbsolutePath());

				UploadResult upr = null;

				boolean hasLock = false;
								
				try {
				
					// Tries for the permit once a second for up to 30 s. The upload goes ahead
					// even without it, and hasLock records whether a release is owed.
					for (int i = 0; i < 30 && !stopped; i++) {
						hasLock = uploadPermits.tryAcquire();
						if (hasLock) {
							break;
						}
						sleepSeconds(1);
					}
				
				} catch (Exception ex) { }
				
				
				try {
				
					// Up to 16 upload attempts. The counter is raised before each call, so failed
					// calls are counted too. After an exception the wait is 1000 + m*2000 ms, from
					// 1 s up to 31 s; when stopped it drops to the stop check below, which
					// releases the permit.
					for (int m = 0; m < 16; m++) {
						
						DbHelper.executeUpdate(userContext,
								"UPDATE DetalleEnvioAEC "
										+ "SET intentosUpload=intentosUpload+1 "
										+ "WHERE nDoc=" + envio.id);
						
						try {
							
							String cliente = "cesion@correo.example";
								
							boolean cert = Configuracion.getCertificado();
							
							upr = SiiAnnotationClient.sendEnvioAnnotation(
									company.rutEnvia, company.rut, f, cliente, sToken, cert);
	
						} catch (Exception ex) { 
							System.out.println("error en uploadAEC: " + ex.getMessage());
							sleepMillis(1000 + (m * 2000));
							if (!stopped) {
								continue;
							}
						}
	
						if (upr != null) {
	
							envio.statusSII = upr.status;
							
							if (upr.trackId.length() > 0) {
								envio.codEnvio = upr.trackId;
	
								// Accepted with a track id: the permit is released before polling,
								// because checkApprovalStatus can wait for minutes.
								if (upr.status.equals("0")) {
	
									
									DbHelper.executeUpdate(userContext, "UPDATE EnvioAEC SET "
											+ "codEnvio='" + upr.trackId.replace("'", "''")
											+ "', statusSII='0'"
											+ ", estado=" + EnvioSii.SENT + " "
											+ "WHERE id=" + envio.id);
									
									state = envio.state = EnvioSii.SENT;
	
									sleepMillis(3200);
									
									if (hasLock) {
										uploadPermits.release();
										hasLock = false;
									}
									
									return checkApprovalStatus(sToken);
								} else {
	
									DbHelper.executeUpdate(userContext, "UPDATE EnvioAEC "
											+ "SET codEnvio='" + upr.trackId.replace("'", "''")
											+ "', statusSII='"+ upr.status.replace("'", "''") +"' "
											+ "WHERE id=" + envio.id);
	
								}
	
							} else {
	
								DbHelper.executeUpdate(userContext, "UPDATE EnvioAEC "
										+ "SET statusSII='"+ upr.status.replace("'", "''") + "' "
										+ "WHERE id=" + envio.id);
	
							}
	
							// A status in this list waits 3.5 s and leaves the loop through the
							// break below. Any other status waits 0.8 s and uploads again.
							String[] ss = new String[] { "0", "1", "2", "3", "5", "6", "7", "8" };
							if (Util.contains(upr.status, Util.toVector(ss))) {
								
								sleepMillis(3500);

							} else {

								if (stopped) {
									if (hasLock) {
										uploadPermits.release();
									}

									return true;
								}
								
								sleepMillis(800);

								continue;
							}
	
						}

						if (stopped) {
							finished = true;
							
							if (hasLock) {
								uploadPermits.release();
							}

							return true;
						}

						break;
	
					}
					
					if (hasLock) {
						uploadPermits.release();
					}
					
				} catch (Exception ex) {
				
					if (hasLock) {
						uploadPermits.release();
					}

					sleepSeconds(1);
					
				}
					
				
				// Every attempt threw: the sender ends and the row keeps its estado, so the
				// manager can pick it up again.
				if (upr == null) {
					return true;
				}
	
				System.out.println("status=" + upr.status);

				// Status 5 restarts trySend with a new token. Status 0 at this point arrived with
				// an empty track id and goes on to polling. Other listed statuses reach the return
				// below.
				if (upr.status.equals("5")) {
					
					return false;
					
					
				} else if (upr.status.equals("0")) {

					DbHelper.executeUpdate(userContext, "UPDATE EnvioAEC SET "
							+ "statusSII='0', estado=" + EnvioSii.SENT + " "
							+ "WHERE id=" + envio.id);

					state = envio.state = EnvioSii.SENT;

					sleepSeconds(3);

					return checkApprovalStatus(sToken);
				}
				
			
				
			} else if (envio.state == EnvioSii.SENT) {
				
				// pasar a siguiente parte

				return checkApprovalStatus(sToken);
			}





			if (listener != null) {
				listener.onEvent(this, 0, null);
			}
		}

		// Ends the sender for every case not returned above, including envio.state values other
		// than 0 and SENT.
		return true;
		
		} // if (!Configuracion.realSending) 

	}




	/**
	 * Polls the result of a submission that has a track id. EOK marks it accepted, RSC, RFS, RCR,
	 * RDC and EAN mark it rejected, and RCS decides through checkCesion. Any other code keeps it
	 * SENT and returns false after a wait.
	 */
	private boolean checkApprovalStatus(String sToken) throws Exception {

		// Without a track id there is nothing to query: it waits 30 s and returns false, so
		// trySend runs again.
		if (envio.codEnvio.length() == 0) {
			System.out.println("sin código de envío id " + envio.id);
			sleepSeconds(30);
			return false;
		}
	
		state = EnvioSii.QUERYING_STATUS;
	
	
		String nr = null;
	
		// The invoice is looked up only to build the log line.
		if (invoice != null) {
		
			TaxDocument doc = DteServicio.obtenerDocumentoAislado(userContext, invoice);
	
			String tkey = DocumentType.getName(doc.tipo);
	
			nr = String.valueOf(doc.numero);
	
			System.out.println("consultando por AEC (" 
					+ company.rut + ") " 
					+ tkey + " N° " + nr);
		}
		
	
		String resp = null;
	
		try {
			
		resp = Configuracion.siiClient.getConsultaEstadoEnvioAEC(
				company.rut, envio.codEnvio, sToken);
	
		} catch (Exception ex) { 
			System.out.println("error en getConsultaEstadoEnvioAEC: " + ex.getMessage());
			
			if (stopped) { 
				return true;
			} else {
				sleepSeconds(4);
				return false;
			}
			
		}
	
		if (stopped) {
			return true;
		}
	
		System.out.println("llegó esto:\n" + resp);
	
		Document doc = XmlReader.parse(resp, "UTF-8");
		doc.getRootElement().getNamespace();
	
		// The decision rests only on the ESTADO_ENVIO element; its text is stored in estadoSII
		// with quotes doubled.
		String estado = XmlReader.findElement(doc.getRootElement(), "ESTADO_ENVIO").getText();
	
		System.out.println("estado aprobación para envío AEC "
				+ envio.id + "= " + estado);
	
	
		if (estado.equalsIgnoreCase("EOK")) { // aprobado
			
			DbHelper.executeUpdates(userContext, 
	
					"UPDATE EnvioAEC "
							+ "SET estado=" + EnvioSii.ACCEPTED
							+ " WHERE id=" + envio.id,
							
							
					"UPDATE DetalleEnvioAEC "
							+ "SET aceptado=1 "
							+ "WHERE " + getItemFilter());
			state = envio.state = EnvioSii.ACCEPTED;
			
			return true;
		}
			
		
		
		if (estado.equalsIgnoreCase("RSC") 
				|| estado.equalsIgnoreCase("RFS")
				|| estado.equalsIgnoreCase("RCR")
				|| estado.equalsIgnoreCase("RDC")
				|| estado.equalsIgnoreCase("EAN")) { // rechazado

			DbHelper.executeUpdates(userContext, 
						
					"UPDATE EnvioAEC "
						+ "SET estado=" + EnvioSii.REJECTED
						+ ", estadoSII='" + estado.replace("'", "''")
						+ "' WHERE id=" + envio.id,
						
					
					"UPDATE DetalleEnvioAEC "
						+ "SET rechazado=1 "
						+ "WHERE " + getItemFilter());
			
			state = envio.state = EnvioSii.REJECTED;
			
			return true;
		}

		if (estado.equalsIgnoreCase("RCS")) {
			// verificar si el DTE ya fue cedido
			boolean already = checkCesion(sToken);

			if (stopped) {
				return true;
			}

			if (already) {

				state = envio.state = EnvioSii.ACCEPTED;
				DbHelper.executeUpdates(userContext, "UPDATE EnvioAEC "
						+ "SET estado=" + state + ", "
						+ "codEnvio='"+ "?" + "' "
					+"WHERE id=" + envio.id,
					
					"UPDATE DetalleEnvioAEC SET aceptado=1 "
							+ "WHERE nDoc=" + envio.id);
				
				return true;
				
			} else {

				DbHelper.executeUpdates(userContext,
							
						"UPDATE EnvioAEC "
							+ "SET estado=" + EnvioSii.REJECTED
							+ ", estadoSII='" + estado.replace("'", "''")
							+ "' WHERE id=" + envio.id,
						
						
						"UPDATE DetalleEnvioAEC "
							+ "SET rechazado=1 "
							+ "WHERE " + getItemFilter());
				
				state = envio.state = EnvioSii.REJECTED;
				
				return true;
				
			}
		}


		// Unknown or pending code: the row stays SENT and keeps the raw code for display.
		DbHelper.executeUpdate(userContext, "UPDATE EnvioAEC SET estado=" + EnvioSii.SENT
				+ ", estadoSII='" + estado.replace("'", "''")
				+ "' WHERE id=" + envio.id);
		
		state = envio.state = EnvioSii.SENT;
		
		long elapsed = System.currentTimeMillis()
				- startTime;

		// The wait grows with time since start: 30 s elapsed gives 14 s, 5 min gives 40 s, 20 min
		// gives 60 s, and past 2 h it is 10 min.
		if (elapsed < 14000) {
			sleepSeconds(7);
		} else if (elapsed < 40000) {
			sleepSeconds(14);
		} else if (elapsed < 60000) {
			sleepSeconds(17);
		} else if (elapsed < 120000) {
			sleepSeconds(20);
		} else if (elapsed < 180000) {
			sleepSeconds(25);
		} else if (elapsed < 600000) {
			sleepSeconds(40);
		} else if (elapsed < 1800000) {
			sleepSeconds(60);
		
		} else if (elapsed < 7200000) {
			sleepSeconds(300);
		
		} else {
			sleepSeconds(600);
		}

		return false;
	}


	



	/**
	 * Returns true when the trimmed ESTADO text is "0", and also returns true when stopped, so
	 * callers test stopped before trusting the result. On a failed call that is not stopped, it
	 * waits 4 s and rethrows.
	 */
	private boolean checkCesion(String sToken) throws Exception {

		System.out.println("verificación DTE ya cedido?");

		String resp = null;

		try {
		
			resp = Configuracion.siiClient.getConsultaCesionDTE(
				company.rut, 
				invoice.numero, invoice.tipo, sToken);
			
		} catch (Exception ex) { 
			System.out.println("error en getConsultaCesionDTE: " + ex.getMessage());

			if (stopped) { 
				return true;
			} else {
				sleepSeconds(4);
				throw ex;
			}

		}

		if (stopped) { return true; }
		
		System.out.println("llegó esto al preguntar si factura ya está cedida:\n" + resp);


		Document doc = XmlReader.parse(resp, "UTF-8");
		doc.getRootElement().getNamespace();

		String s = XmlReader.findElement(doc.getRootElement(), "ESTADO").getText().trim();

		System.out.println("estado DTE cedido? (ID " + envio.id + ") = " + s);

		return s.equals("0");
	}





	/**
	 * Sleeps in whole seconds and checks stopped after each one; zero or a negative value returns
	 * at once.
	 */
	public void sleepSeconds(int sec) {
	
		for (int i = 0; i < sec; i++) {
	
			Util.sleep(1000);
	
			if (stopped) {
				break;
			}
	
		}
	
	}

	/**
	 * Whole seconds can be cut short by a stop, but the remainder is always slept: 3500 gives
	 * three 1 s sleeps and then 500 ms.
	 */
	public void sleepMillis(int t) {

		for (int i = 0; i < t / 1000; i++) {

			Util.sleep(1000);

			if (stopped) {
				break;
			}

		}
		int n = t % 1000;

		if (n > 0) {
			Util.sleep(n);
		}

	}





	public int getEstado() {
		return state;
	}


	/**
	 * Only sets the flag, and always returns true; the thread exits at its next check.
	 */
	public boolean stop() {

		stopped = true;

		return true;
	}

	/**
	 * The rut is compared without regard to case and the id exactly; the manager uses this to
	 * avoid a second sender for the same row.
	 */
	public boolean matches(String emp, int idEnvio) {

		if (!emp.equalsIgnoreCase(company.rut)) {
			return false;
		}

		if (idEnvio == envio.id) {
			return true;
		}
		 
		return false;
	}
	
	/**
	 * Targets only the first detail item, for example id 42 with nItem 1 gives "nDoc=42 AND
	 * nItem=1". The manager never enqueues an envio with no details.
	 */
	private String getItemFilter() {
		
		return "nDoc=" + envio.id 
				+ " AND nItem=" + ((DetalleEnvio) envio.detalles.get(0)).nItem;
		
	}
	
	
}
