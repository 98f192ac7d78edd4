/*
 * Runs one EnvioAlSII submission on its own thread, with the same start, stop and matching scheme
 * as the AEC sender. sendAndRecord waits 15 s, marks the row SENT, waits 15 s more, and then marks
 * it ACCEPTED with its detail flagged aceptado. A sales or purchase book record also gets its
 * LibroV or LibroC row set to estado 2. For an invoice, the recipient's exchange e-mail is looked
 * up and logged if missing. Both outcomes return true, so run makes one pass unless an exception
 * forces a retry.
 */
package facturacion.servidor;

import java.io.Serializable;
import java.util.concurrent.Semaphore;

import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.EnvioSii2;
import facturacion.ent.SalesBook;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.Listener;
import reutil.Util;

public class AlSiiSender implements Serializable, Runnable {

	private DbSession userContext;

	private DocumentRecord company;
	private EnvioSii2 envioSii;

	private boolean skipped = false;
	
	private int state = -1;
	private String note = null;
	private Listener listener = null;

	private int startDelay = -1;

	public volatile boolean stopped = false;
	public boolean finished = false;

	public long startTime = 0;

	public static long totalCount = 0;
	public static Semaphore sendPermits = new Semaphore(1);


	private DocumentRef invoice = null;
	/**
	 * Non-null means a book submission: bookType 'V' selects the LibroV table and column, and any
	 * other value selects LibroC.
	 */
	private SalesBook libroRecord = null;

	
	public AlSiiSender(DocumentRecord company, EnvioSii2 envioSii, DocumentRef invoice, SalesBook libroRecord, int dly) {
		startDelay = dly;
		initialize(company, envioSii, invoice, libroRecord);
	}

	private void initialize(DocumentRecord company, EnvioSii2 envioSii, DocumentRef invoice,
			SalesBook libroRecord) {
		
		userContext = new DbSession();
		userContext.user = "ADMIN";
		userContext.companyRut = company.rut;

		this.company = company;
		this.envioSii = envioSii; 
		this.invoice = invoice; 
		this.libroRecord = libroRecord; 

		Thread t = new Thread(this);
			
		t.start();

	}

	public void run() {

		// Any positive delay waits a random number of seconds, which stop can cut short.
		if (startDelay > 0) {
			sleepSeconds(Util.randomInt(20));
		}

		startTime = System.currentTimeMillis();
		
		while (!stopped) {
			
			try {

				// An exception repeats the whole pass, including both 15 s waits, after 1.2 s.
				if (sendAndRecord()) {
					break;
				}

			} catch (Exception ex) {
				System.out.println(ex.getMessage());
				Util.sleep(1200);
			}

		}
		
		
		finished = true;
		
		
	}

	private boolean sendAndRecord() throws Exception {
		
		// marca el envío como enviado y luego como aceptado
		
		Util.sleep(15000);
		
		DbHelper.executeUpdate(userContext, 

			"UPDATE EnvioAlSII "
			+ "SET estado=" + EnvioSii2.SENT + " "
			+ "WHERE id=" + envioSii.id);
		
		state = envioSii.state = EnvioSii2.SENT;
		
		
		Util.sleep(15000);
			
		DbHelper.executeUpdates(userContext, 

			"UPDATE EnvioAlSII SET estado=" + EnvioSii2.ACCEPTED + " "
			+ "WHERE id=" + envioSii.id,

			"UPDATE DetalleEnvioAlSII SET aceptado=1 "
			+ "WHERE " + buildWhereClause());
			
		
		state = envioSii.state = EnvioSii2.ACCEPTED;

		
		if (libroRecord != null) {
			
			String sql = "UPDATE LibroC SET estado=2 WHERE id=" + libroRecord.id;
			
			if (libroRecord.bookType == 'V') {
				sql = "UPDATE LibroV SET estado=2 WHERE id=" + libroRecord.id;
			}
			
			DbHelper.executeUpdate(userContext, sql);
				
				
			return true;
		}

		return checkRecipientEmail();
		
	}	

	
	public void sleepSeconds(int sec) {

		for (int i = 0; i < sec; i++) {

			Util.sleep(1000);

			if (stopped) {
				break;
			}

		}

	}
	

	/**
	 * Picks the contact table by document type: mandante types use Mandante, other non-supplier
	 * types use Cliente, and supplier types use Proveedor. It only logs when the e-mail is empty
	 * or esFacturElec is 0, and always returns true.
	 */
	private boolean checkRecipientEmail() throws Exception {
		
		if (libroRecord != null) {
			return true;
		}
		
		DteServicio.obtenerDocumentoAislado(userContext, invoice);

		
		// recopilar email
		
		
		String sReceptorEmail = "";
		int nEnviarXML = 0;
		
		if (DocumentType.isMandanteType(invoice.tipo)) {
			
			sReceptorEmail = 
				MandanteDao.fetchEmailIntercambioXML(userContext, invoice.idMandante);

			nEnviarXML = DbHelper.queryInt(userContext, 
					"SELECT esFacturElec FROM Mandante WHERE id=" + invoice.idMandante);
			
		} else if (!DocumentType.isSupplierType(invoice.tipo)) {
			
			sReceptorEmail = ClienteServicio.obtenerEmailIntercambioSinTx(userContext, invoice.idCliente);

			nEnviarXML = DbHelper.queryInt(userContext, 
					"SELECT esFacturElec FROM Cliente WHERE id=" + invoice.idCliente);

		} else {
			
			sReceptorEmail = ProveedorDao.fetchXmlExchangeEmail(userContext, invoice.idProveedor);

			nEnviarXML = 
				DbHelper.queryInt(userContext, 
				"SELECT esFacturElec FROM Proveedor WHERE id=" + invoice.idProveedor);
			
		}
		
		
		if (sReceptorEmail.length() == 0 || nEnviarXML == 0) {
			
			System.out.println("receptor sin e-mail, de " + DocumentType.getDescription(invoice.tipo) + " " + invoice.numero);
		}
		

		return true;
	}
	
	
	
	public int getEstado() {
		return state;
	}


	/**
	 * Only sets the flag, and always returns true.
	 */
	public boolean stop() {

		stopped = true;

		return true;
	}

	public boolean matches(String emp, int idEnvio) {

		if (!emp.equalsIgnoreCase(company.rut)) {
			return false;
		}

		if (idEnvio == envioSii.id) {
			return true;
		}
		 
		return false;
	}
	
	/**
	 * For example, envio 7 with sales book 3 gives "nDoc=7 AND idLibroV=3", and an invoice uses
	 * idDocV instead.
	 */
	private String buildWhereClause() {
		
		if (libroRecord != null) {
			
			if (libroRecord.bookType == 'V') {
				
				return "nDoc=" + envioSii.id + " AND idLibroV=" + libroRecord.id;
				
			} else {
			
				return "nDoc=" + envioSii.id + " AND idLibroC=" + libroRecord.id;
			}
		}
		
		return "nDoc=" + envioSii.id + " AND idDocV=" + invoice.idDoc;
		
	}
	
	
}
