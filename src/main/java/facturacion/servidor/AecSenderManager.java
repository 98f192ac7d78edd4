/*
 * Runs one polling thread per company that finds pending AEC submissions and starts an AecSender
 * for each one not already being handled. Each cycle waits up to 6 s (or less if woken), skips the
 * cycle when the company is inactive, and reads up to 20 newest and 20 oldest rows with estado 0,
 * SENT or RETRY. It then loads each envio and its invoice and hands them to enqueue. The static
 * workers list lets stopForCompany and wakeFor find a company's manager. The static activeSenders
 * list is shared by all managers and changed only under the static lock, while ownSenders holds
 * just this manager's senders for stopAll.
 */
package facturacion.servidor;

import java.util.Vector;
import java.util.concurrent.Semaphore;

import facturacion.config.Configuracion;
import facturacion.ent.DetalleEnvio;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.EnvioSii;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.Util;

public class AecSenderManager implements Runnable {
	
	public volatile boolean stopped = false;

	public DbSession userContext;
	public DocumentRecord company;

	/**
	 * Every manager is added at construction; entries are removed only by stopForCompany.
	 */
	public static Vector workers = new Vector();

	public static Vector activeSenders = new Vector();

	private Vector ownSenders = new Vector();
	public static Semaphore lock = new Semaphore(1);


	/**
	 * Set by requestWake to cut the wait short; pause clears it.
	 */
	public boolean wakeRequested = false;

	
	public AecSenderManager(DocumentRecord company) {

		this.company = company;
		
		userContext = new DbSession();
		userContext.user = "ADMIN";
		userContext.companyRut = company.rut;
		
		// The thread starts before this manager is registered in workers.
		Thread t = new Thread(this);
		t.start();
		
		workers.add(this);
	}

	/**
	 * Acts on the first manager whose rut matches without regard to case. It returns stopAll's
	 * result, or false when no manager matches.
	 */
	public static boolean stopForCompany(DocumentRecord emp) {
		
		for (int i = 0; i < workers.size(); i++) {
			
			AecSenderManager m = (AecSenderManager) workers.get(i);
			
			if (m.company.rut.equalsIgnoreCase(emp.rut)) {
				
				// stopAll signals only the senders this manager started.
				boolean stopped = m.stopAll();
				
				workers.removeElementAt(i);
				
				return stopped;
			}
			
		}
		
		return false;
		
	}
	
	public void run() {
	
		System.out.println("EnviadorAECManager iniciado " + userContext.companyRut);
		
		while (!stopped) {
			
			try {
			
				pause();
				
				if (stopped) { return; } 
	
	
				if (!Configuracion.isActive(userContext)) {
					continue;
				}

	
				DataTable table1;
				
				try {
				
					// cola principal
					
					table1 = DbHelper.query(userContext, 
							"SELECT TOP 20 id, estado FROM EnvioAEC "
							+ "WHERE estado=0 OR estado=" + EnvioSii.SENT 
							+ " OR estado=" + EnvioSii.RETRY
							+ " ORDER BY id DESC");
					
					
					
					// agregar envíos más viejos
					
					DataTable table2 = DbHelper.query(userContext, 
							"SELECT TOP 20 id, estado FROM EnvioAEC "
							+ "WHERE estado=0 OR estado=" + EnvioSii.SENT 
							+ " OR estado=" + EnvioSii.RETRY
							+ " ORDER BY id");
					
					
					// The two reads overlap when there are few pending rows; with 25 rows, 15 ids
					// appear in both.
					for (int i = 0; i < table2.rowCount(); i++) {
						table1.addRow(table2.getRow(i));
					}

					// Drops repeated ids in column 0, leaving at most 40 rows per cycle.
					table1.removeDuplicates(0);
					
					
				} catch (Exception ex) {
				
					ex.printStackTrace();
					
					if (stopped) { return; }

					
					continue;
					
				}
				
				if (table1.rowCount() > 0) {
					CompanyInfoRepository.refreshCompanyInfo(userContext, company);
				}
				
				
				for (int i = 0; i < table1.rowCount(); i++) {
					
					EnvioSii envio = null;
					DocumentRef invoice = null;
	
					int idEnvio = table1.getInt(i, 0);
					// This estado is passed to enqueue as startDelay, so any positive estado makes
					// the new sender start after a random wait.
					int state = table1.getInt(i, 1);
					
					try { 
						
						envio = CesionService.loadEnvioTx(userContext, idEnvio); 
					
						if (envio == null) {
							continue;
						}
						
					if (envio.detalles.size() == 0) {
						System.out.println("envio sin detalles " + idEnvio + " empresa " + userContext.companyRut);
						continue;
					}
					
						
					DetalleEnvio det = (DetalleEnvio) envio.detalles.get(0);
					
					// The invoice is reached through the first detail's factoring item.
					int idDoc = DbHelper.queryInt(userContext, 
							"SELECT idDoc FROM DetalleFactoring WHERE nDoc=" + det.nDocFactoring + " "
									+ "AND nItem=" + det.nItemFactoring);
						
					invoice = DteImporter.loadDocumentRef(userContext, idDoc);
					
					} catch (Exception ex) {
						ex.printStackTrace();
						continue;
					}
	
					
					// A false result (already active) is ignored. An exception goes to the outer
					// catch and skips the rest of this cycle's rows.
					enqueue(company, envio, invoice, state); 
					
					pauseShort();
	
				}
				
				
			} catch (Exception ex) {
				ex.printStackTrace();
				if (stopped) { return; }
			}

		}

	}

	
	/**
	 * Under the static lock, it prunes senders that are finished or in a terminal state, refuses a
	 * duplicate and otherwise creates a new sender. Each path releases the lock exactly once.
	 */
	public boolean enqueue(DocumentRecord company, EnvioSii envioSii, 
			DocumentRef invoice, int startDelay) throws Exception
	{

		String sTrace = "llegó petición envío rut " + company.rut
				+ ", idEnvioAEC=" + envioSii.id + ", "
				+ DocumentType.getPrefix(invoice.tipo) + invoice.numero;
		
		try {

			lock.acquire();

		} catch (Exception ex) { throw ex; }

		
		try {

			for (int i = 0; i < activeSenders.size(); i++) {
				
				AecSender t = (AecSender) activeSenders.get(i);
				
				int state = t.getEstado();
				
				
				if (state == EnvioSii.ACCEPTED 
						|| state == EnvioSii.CANCELLED 
						|| state == EnvioSii.REJECTED
						|| state == EnvioSii.FAILED 
						|| state == EnvioSii.DISCARDED 
						|| t.finished) {
				
					activeSenders.removeElementAt(i);
					ownSenders.remove(t);
					// Compensates for the removal so the next element is not skipped.
					i--;

				}
						
			}

			
			for (int i = 0; i < activeSenders.size(); i++) {
				
				AecSender t = (AecSender) activeSenders.get(i);
				
				if (t.matches(company.rut, envioSii.id)) {

					lock.release();
					
					return false;

				}

			}
			
			
			// crear
			
			AecSender xs = new AecSender(company, envioSii, invoice, startDelay);

			// The sender's thread is already running by the time it is listed.
			activeSenders.add(xs);
			ownSenders.add(xs);

			System.out.println(sTrace + "     =>agregada.");
			
		} catch (Exception ex) {
			
			lock.release();
			
			throw ex;
			
		}

		lock.release();

		
		return true;		
	}	
	
	
	/**
	 * Waits at most 6 s (20 × 300 ms) and ends early on stop or wake, clearing the wake flag.
	 */
	public void pause() {
		
		for (int i = 0; i < 20; i++) {
			
			Util.sleep(300);
			
			if (stopped || wakeRequested) {
				wakeRequested = false;
				break;
			}
		}
		
	}
	
	/**
	 * Waits at most 1 s. It does not clear wakeRequested, so after a wake the remaining pauses in
	 * the cycle return at once.
	 */
	public void pauseShort() {
		
		for (int i = 0; i < 10; i++) {
			
			if (stopped || wakeRequested) {
				return;
			}
			
			Util.sleep(100);
			
		}
		
	}
	

	
	
	/**
	 * Matches the rut case-sensitively and wakes only the first match.
	 */
	public static void wakeFor(DbSession userContext) {

		for (int i = 0; i < workers.size(); i++) {
			
			AecSenderManager t = (AecSenderManager) workers.get(i);
			
			if (t.company.rut.equals(userContext.companyRut)) {

				t.requestWake();
				
				return;
			}
			
		}
		
	}

	public void requestWake() {
		wakeRequested = true;
	}


	public boolean stopAll() {
		
		stopped = true;
		
		// This local shadows the field. It is true if any sender's stop returned true, which
		// happens whenever ownSenders is not empty.
		boolean stopped = false;
		
		for (int i = 0; i < ownSenders.size(); i++) {
			
			AecSender t = (AecSender) ownSenders.get(i);
			
			stopped = t.stop() || stopped;
			
		}
		
		return stopped;
	}
	
	
}
