package facturacion.servidor;

import java.util.Vector;
import java.util.concurrent.Semaphore;

import facturacion.config.Configuracion;
import facturacion.ent.DetalleEnvioSii;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.EnvioSii2;
import facturacion.ent.SalesBook;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.Util;

/**
Administra envíos de factura electrónica y notas de crédito/débito (docElec) al SII.
*/
public class FeSenderManager implements Runnable {
	
	/**
	 * Volatile because stopSending sets it from another thread. The loop checks it after each wait
	 * and in every catch, so it ends within about one wait.
	 */
	public volatile boolean detenerEnvio=false;
	
	public DbSession ses;
	public DocumentRecord empr;
	
	/**
	 * One manager per company, found by rut in detenerEnvioEmpresa and desperarEmp.
	 * enviosPendientes is shared by all companies, and enqueue and getEnvioState read or change it
	 * only while holding lock, a single-permit semaphore.
	 */
	public static Vector enviarInstancias=new Vector();
	public static Vector enviosPendientes=new Vector();
	public static Semaphore lock=new Semaphore(1);
	public boolean despertar=false;
	private Vector enviosPropios=new Vector();

	/**
	Envía algunos documentos no enviados a las respectiva empresa (SII)
	@param aEmpresa
	*/
	public FeSenderManager(DocumentRecord aEmpresa) {
		empr=aEmpresa;
		ses=new DbSession(); ses.user="ADMIN"; ses.companyRut=empr.rut;
		new Thread(this).start();
		enviarInstancias.add(this);
	}
	
	/**
	 * Stops and removes only the first manager whose rut matches, ignoring case. Returns false
	 * when none matches, otherwise what stopSending reports.
	 */
	public static boolean detenerEnvioEmpresa(DocumentRecord empresa) {
		for (int i=0; i<enviarInstancias.size(); i++) {
			FeSenderManager envr=(FeSenderManager)enviarInstancias.get(i);
			if (envr.empr.rut.equalsIgnoreCase(empresa.rut)) {
				boolean seDetuvo=envr.stopSending(); //sale del ciclo
				enviarInstancias.removeElementAt(i);
				return seDetuvo;
			}
		}
		return false;
	}
	
	@Override
	public void run() {
		EnvioSii2 enviarAlSii=null;
		System.out.println("EnviadorFEManager iniciado "+ses.companyRut);
		// Each cycle waits up to 6 seconds, skips if the configuration is inactive, then queues up
		// to 40 pending sends about one second apart.
		while (!detenerEnvio) {
			try {
				esperar();
				if (detenerEnvio) return; //sale del ciclo
				
				//accionamiento
				if (!Configuracion.estaActivo(ses)) continue;
				
				//se cargan los envios que se tienen que hacer, parten desde el donminio mas actual
				DataTable dt=null;
				try {
					dt=DbHelper.query(ses,"SELECT TOP 20 id, estado FROM EnvioAlSII WHERE estado=0 OR estado="+EnvioSii2.ESPERA_ENVIO+" OR estado="+EnvioSii2.REINTENTAR_ENVIO
							+" ORDER BY id DESC");
					
					//los más antiguos se dejan al final, se da prioridad a los envios mas recientes
					DataTable antiguos=DbHelper.query(ses,
							"SELECT TOP 20 id, estado FROM EnvioAlSII WHERE estado=0 OR estado="+EnvioSii2.ESPERA_ENVIO+" OR estado="+EnvioSii2.REINTENTAR_ENVIO+" ORDER BY id");
					// The newest 20 come first and the oldest 20 are appended. With fewer than 20
					// pending, the same ids appear twice; enqueue returns false for the repeat
					// while the first copy is still queued.
					for (int i=0; i<antiguos.rowCount(); i++) dt.addRow(antiguos.getRow(i));
					
					dt.seek(0);
				} catch (Exception ex) {
					ex.printStackTrace();
					if (detenerEnvio) return; //sale del ciclo
					continue;
				}
				
				if (dt.rowCount()==0) continue;
				
				//hay envios por hacer
				CompanyInfoRepository.refreshCompanyInfo(ses,empr);
				
				for (int i=0; i<dt.rowCount(); i++) {
					DocumentRef docElec=null;
					SalesBook libroRes=null;
					int idEnvio=dt.getInt(i,0);
					int estado=dt.getInt(i,1);
					
					//se carga el obj envio al sii en base a idEnvio
					try {
						enviarAlSii=SiiSender.fetchEnvioSii(ses,idEnvio);
						if (enviarAlSii==null) continue;
						
						//se carga doc o libro del envio
						if (enviarAlSii.detalles.size()==0) {
							System.out.println("envio sin detalles "+idEnvio+" empresa "+ses.companyRut);
							continue;
						}
						// Only the first detail decides the kind of send: idDocElec, else
						// idNotaCredito, else idLibro, else the purchase book.
						if (((DetalleEnvioSii)enviarAlSii.detalles.get(0)).idDocV>0) { //docElec
							docElec=DteImporter.fetchSalesDocument(ses,((DetalleEnvioSii)enviarAlSii.detalles.get(0)).idDocV);
							if (docElec==null) continue; //documento no encontrado
						} else if (((DetalleEnvioSii)enviarAlSii.detalles.get(0)).idNotaCredito>0) { //NC
							docElec=DteImporter.fetchDocument(ses,((DetalleEnvioSii)enviarAlSii.detalles.get(0)).idNotaCredito);
							if (docElec==null) continue; //documento no encontrado
						} else if (((DetalleEnvioSii)enviarAlSii.detalles.get(0)).idLibroV>0) { //libro
							libroRes=BookQueries.findLibro(ses,((DetalleEnvioSii)enviarAlSii.detalles.get(0)).idLibroV);
							if (libroRes==null) continue; //libro no encontrado
						} else { //libro de compras
							libroRes=LibroCompraDb.getBookForRead(ses,((DetalleEnvioSii)enviarAlSii.detalles.get(0)).idLibroC);
							if (libroRes==null) continue; //libro no encontrado
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						continue;
					}
					
					// Exactly one of docElec and libroRes is non-null here.
					enqueue(empr,enviarAlSii,docElec,libroRes,estado);
					esperarPq();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				if (detenerEnvio) return; //sale del ciclo
			}
		}
	}
	
	/**
	@param empresa empresa
	@param envio envio
	@param docElec doc o null s no es libro de venta
	@param libroRes libro de res o null si no es libro de compra/ventas
	@param estado estado del envío
	@return true si logró encolar, false si ya estaba en la cola
	*/
	public boolean enqueue(DocumentRecord empresa, EnvioSii2 envio, DocumentRef docElec, SalesBook libroRes,
			int estado) throws Exception {
		// Built before taking the lock. When docElec is null, libroRes must be non-null or this
		// throws.
		String s="llegó petición envío rut "+empresa.rut+", idEnvio="+envio.id
				+", "+((docElec!=null)?DocumentType.nombre(docElec.tipo)+docElec.numero
						:libroRes.tipo+" "+libroRes);
		lock.acquire();
		try {
			//se quitan los que ya se terminaron de enviar
			for (int i=0; i<enviosPendientes.size(); i++) {
				AlSiiSender pendiente=(AlSiiSender)enviosPendientes.get(i);
				int estadoEnv=pendiente.getEstado();
				// Finished entries are dropped first, so a send that already ended can be queued
				// again.
				if (estadoEnv==EnvioSii2.ACEPTADO || estadoEnv==EnvioSii2.RECHAZADO 
						|| estadoEnv==EnvioSii2.ACEPTADO_CON_REPAROS
						|| estadoEnv==EnvioSii2.ENVIADO || estadoEnv==EnvioSii2.ERROR
						|| pendiente.finished) {
					enviosPendientes.removeElementAt(i);
					// Step back so the entry shifted into slot i is also checked.
					i--;
				}
			}

			enviosPropios.retainAll(enviosPendientes);
			//si ya está en la cola no se agrega de nuevo
			for (int i=0; i<enviosPendientes.size(); i++) {
				AlSiiSender enviar=(AlSiiSender)enviosPendientes.get(i);
				if (enviar.matches(empresa.rut,envio.id)) {
					lock.release();
					return false; //ya está en la cola
				}
			}
			
			AlSiiSender r=new AlSiiSender(empresa, envio, docElec, libroRes, estado);
			enviosPendientes.add(r);
			enviosPropios.add(r);
			System.out.println(s+"     =>agregada.");
			lock.release();
			return true;
		} catch (Exception ex) {
			lock.release();
			throw ex;
		}
	}
	
	public void esperar() {
		// At most 20 x 300 ms = 6 s. A wakeup or stop ends it early and clears despertar.
		for (int i=0; i<20; i++) { //20*300=6 segundos
			Util.sleep(300);
			if (detenerEnvio ||despertar) {despertar=false; break;}
		}
	}
	
	public void esperarPq() {
		// Does not clear despertar, so a wakeup during this pause makes the next esperar return
		// after its first 300 ms sleep.
		for (int i=0; i<10; i++) {
			if (detenerEnvio ||despertar) return;
			Util.sleep(100); //100*10=1 segundo
		}
	}
	
	/**
	 * Compares rut with exact case, unlike detenerEnvioEmpresa.
	 */
	public static void desperarEmp(DbSession ses) {
		for (int i=0; i<enviarInstancias.size(); i++) {
			FeSenderManager env=(FeSenderManager)enviarInstancias.get(i);
			if (env.empr.rut.equals(ses.companyRut)) { env.wakeup(); break; }
		}
	}
	
	public void wakeup() {
		despertar=true;
	}
	
	/**
	Se le avisa al loop de la empresa que no use más los datos de la empresa
	*/
	public boolean stopSending() {
		// The loop in run exits after its current wait. The return value is what this company's
		// queued senders report from stop.
		detenerEnvio=true;
		boolean enviando=false;
		Vector propios;
		lock.acquireUninterruptibly();
		try {
			propios=new Vector(enviosPropios);
			propios.retainAll(enviosPendientes);
		} finally {
			lock.release();
		}
		for (int i=0; i<propios.size(); i++) {
			AlSiiSender enviar=(AlSiiSender)propios.get(i);
			enviando=(enviar.stop()) || enviando;
		}
		return enviando;
	}
	
	/**
	 * Returns the state of the queued send for the session's company and idEnvio. Returns -1 when
	 * it is not queued, when acquiring the lock is interrupted, or on error. The lock is released
	 * before getEstado is read.
	 */
	public static int getEnvioState(DbSession ses, int idEnvio) {
		//como puede coincidir con el de la cola puede que se esté ocupaando el lock
		try {
			lock.acquire();
		} catch (Exception ex) {
			return -1;
		}
		try {
			for (int i=0; i<enviosPendientes.size(); i++) {
				AlSiiSender enviar=(AlSiiSender)enviosPendientes.get(i);
				if (enviar.matches(ses.companyRut,idEnvio)) {
					lock.release();
					int estado=enviar.getEstado();
					return estado;
				}
			}
		} catch (Exception ex1) {
			lock.release();
			return -1;
		}
			
		lock.release();
		return -1;
	}
}
