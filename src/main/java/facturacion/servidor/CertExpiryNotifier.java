/*
 * Runs one background thread per company that periodically checks how near the company's signing
 * certificate is to expiry and emails a warning. The constructor registers the instance in the
 * shared static list and starts the thread, and stopForCompany finds it by RUT, raises its stop
 * flag and unregisters it. Each round waits up to three hours, reads the destination address and
 * the last notice sent, and compares the days to expiry against fixed thresholds. When a notice is
 * due it reloads the mail settings, sends the mail and overwrites the single last-notice record. A
 * static semaphore lets only one of these mails be posted at a time across all instances.
 */
package facturacion.servidor;

import java.io.File;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import facturacion.config.Configuracion;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.Mail;
import reutil.EmailAccount;
import reutil.Util;
import reutil.UtilXMLExtra;

public class CertExpiryNotifier implements Runnable {

	/**
	 * Volatile so the worker sees a stop raised from another thread. It is checked after each wait
	 * and after each error.
	 */
	public volatile boolean stopRequested;
	public DbSession conn;
	public DocumentRecord company;
	private EmailAccount mailConfig;
	/**
	 * Registry of started notifiers, searched by company RUT.
	 */
	public static Vector<CertExpiryNotifier> instances= new Vector<CertExpiryNotifier>();
	private String emailDest;
	public static Semaphore mailSemaphore= new Semaphore(1);
	/**
	 * Cuts the current wait short and is cleared by waitInterval when it wakes.
	 */
	public boolean wakeRequested;

	/** Starts the notifier for the company, with a session of its own, and registers it. */
	public CertExpiryNotifier(DocumentRecord company) {
		this.company = company;
		conn = new DbSession(); conn.user = "ADMIN"; conn.companyRut = company.rut;
		instances.add(this);
		new Thread(this).start();
	}

	/**
	 * Stops and removes only the first notifier whose RUT matches ignoring case, and returns false
	 * when none matches. The thread itself ends at its next check of the flag.
	 */
	public static boolean stopForCompany(DocumentRecord company) {
		for (int i=0; i<instances.size(); i++) {
			CertExpiryNotifier n= instances.get(i);
			if (n.company.rut.equalsIgnoreCase(company.rut)) {
				boolean ok= n.requestStop();
				instances.removeElementAt(i);
				return ok;
			}
		}
		return false;
	}

	public void run()
	{
		// With the service disabled the thread ends at once, but the instance stays registered.
		if(!Configuracion.isServiceEnabled(this.conn)){

			return;
		}

		System.out.println("AvisadorVencCert iniciado "+ conn.companyRut);
		while (!this.stopRequested) {
			try {
				this.waitInterval();
				if (this.stopRequested) {
					return;
				}

				try {
					String sql = "SELECT emailDestVencCert FROM Valores2";
					DataTable tb = DbHelper.query(this.conn, sql);
					this.emailDest = "" + tb.getValueAt(0, 0);
					// An empty address skips this round and goes back to waiting.
					if (this.emailDest.length() == 0) {
						continue;
					}

					sql = "SELECT fecha, emailDest FROM AvisoVencCert";
					tb = DbHelper.query(conn, sql);
					// Without a recorded notice, this early date makes the days-since-last-notice
					// large, so no threshold counts as already notified.
					DateValue lastFecha = new DateValue(1, 1, 2000);
					String lastEmailDest = "";
					if (tb.getRowCount() > 0) {
						lastFecha = tb.getDate(0,0);
						lastEmailDest = tb.getValueAt(0,1)+"";
					}
					Date expiry = UtilXMLExtra.loadCertificateData(this.company.rut).certificate.getNotAfter();
					DateValue nvence= new DateValue(expiry.getTime());
					boolean enviar= false;
					int [] dias= {1,2,7,14,21};
					int hoy= DateFormatter.daysBetween(nvence, new DateValue());
					int nDiasUltFecha= DateFormatter.daysBetween(nvence, lastFecha);
					// send once per threshold reached, unless already sent to the same address within it
					for (int i= 0; i<dias.length; i++) {
						int dias0= dias[i];
						if (hoy<=dias0) {
							if (this.emailDest.equalsIgnoreCase(lastEmailDest)) {
								if (nDiasUltFecha<=dias0) {
									enviar= false;
								} else {
									enviar= true;
								}
							} else {
								enviar= true;
							}
							break;
						}
					}
					if (enviar) {
						try {
							// The company data and the mail account used by sendExpiryEmail are
							// reloaded in one transaction. On failure the transaction is rolled
							// back and the round is skipped.
							DbHelper.beginTransaction(conn);
							CompanyInfoRepository.refreshRepLegalAndEmailId(conn, this.company);
							this.mailConfig= EmailAccountService.loadEmailAccount(conn, this.company.mailConfigId);
							DbHelper.commit(conn);
						} catch (Exception ex) {
							DbHelper.rollback(conn,ex);
							ex.printStackTrace();
							if (this.stopRequested) {
								return;
							}
							continue;
						}
						this.sendExpiryEmail(conn, this.company, emailDest,
								"ADVERTENCIA: el Certificado Digital está a punto de vencer! "+
								"("+ DateFormatter.format(nvence)+")",
								"Un certificado digital usado por el programa de facturación está a punto de vencer ("+
							 	DateFormatter.format(nvence)+").\n\n"+
								"Favor usar otro, si es necesario adquirir uno nuevo o renovarlo, con el proveedor de certificado digital que corresponda.\n\n"+
								"La instalación del programa también debe ser ajustada (contacte a soporte).\n\n"+
								"en RUT  : "+ company.rut.replace(".", "")+"\n\n"+
								 "empresa :"+ company.name);
						// Deleting and then inserting keeps AvisoVencCert at one row holding
						// today's date and the address. Single quotes are doubled for the SQL
						// literal.
						Vector<String> sqls= new Vector<String>();
						sqls.add("DELETE FROM AvisoVencCert");
						sqls.add("INSERT INTO AvisoVencCert (id, fecha, emailDest) VALUES (1, "+ (new DateValue()).toSqlValue()+", '"+ this.emailDest.replace("'", "''")+"')");
						DbHelper.executeBatch(conn, sqls);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					if (this.stopRequested) {
						return;
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				if (this.stopRequested) {
					return;
				}
			}
		}
	}

	  /**
	   * Splits the comma-separated addresses, trims each one and posts through mailConfig, which
	   * run loads beforehand. The semaphore is released on both the success and the failure path,
	   * and the method returns true or rethrows.
	   */
	  public boolean sendExpiryEmail(DbSession conn, DocumentRecord company, String emailDest, String subject,
			  String cuerpo)
	    throws Exception
	  {
	    String msg = "llegó petición email aviso venc.certificado"
	      +" rut "+ company.rut +", "+ subject;
	    System.out.println(msg);
	    try {

	      mailSemaphore.acquire();
	    } catch (Exception ex) {
	      throw ex;
	    }
	    try {
	      Vector<String> v = Util.split(emailDest, ",");
	      for (int i = 0; i < v.size(); i++) {
	        v.set(i, v.get(i).trim());
	      }
	      System.out.println("(venc.certif.) Mail.postMail");
	      Mail.postMail(this.mailConfig, v, subject, cuerpo, (File) null);
	      mailSemaphore.release();
	      return true;
	    }
	    catch (Exception ex) {
	      mailSemaphore.release();
	      throw ex;
	    }
	  }

	  public void waitInterval()
	  {
		 // Sleeps in one-second steps, up to 3*3600 = 10800 steps (about three hours), so a stop
		 // or wake is noticed within about a second.
		 int nSecs= 3*3600;
	    for (int i = 0; i < nSecs; i++) {
	      Util.sleep(1000);
	      if (this.stopRequested || this.wakeRequested) {
	        this.wakeRequested = false;
	        break;
	      }
	    }
	  }

	  /**
	   * Only raises the flag, and always returns true.
	   */
	  public boolean requestStop()
	  {
	    this.stopRequested = true;
	    return true;
	  }

}
