package facturacion.servidor;

import java.io.File;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import facturacion.config.Configuracion;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.EnvioCliente;
import facturacion.ent.TaxDocument;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.EmailAccount;
import reutil.Util;

/**
 * One thread per company. It takes EnvioHecho rows with codEstado=-2 and passes their saved file,
 * plus a PDF when requested, to uploadFiles, which sets codEstado=-1.
 */
public class OtherFeSender implements Runnable {
	public volatile boolean detenerEnvio=false;
	
	public DbSession ses;
	public DocumentRecord empr;
	private EmailAccount certificado;
	
	public static Vector instances=new Vector();
	public static Semaphore lock=new Semaphore(1);
	public boolean wakeup=false;
	

	public OtherFeSender(DocumentRecord aEmpresa) {
		empr=aEmpresa;
		ses=new DbSession(); ses.user="ADMIN"; ses.companyRut=empr.rut;
		new Thread(this).start();
		instances.add(this);
	}
	
	/**
	 * stop always returns true, so this is true whenever a matching rut was found.
	 */
	public static boolean stopByCompany(DocumentRecord empresa) {
		for (int i=0; i<instances.size(); i++) {
			OtherFeSender envr=(OtherFeSender)instances.get(i);
			if (envr.empr.rut.equalsIgnoreCase(empresa.rut)) {
				boolean seDetuvo=envr.stop(); //sale del ciclo
				instances.removeElementAt(i);
				return seDetuvo;
			}
		}
		return false;
	}
	
	@Override
	public void run() {
		System.out.println("EnviadorFEAOtro iniciado "+ses.companyRut);
		EnvioCliente client=null;
		while (!detenerEnvio) {
			try {
				esperar();
				if (detenerEnvio) return; //sale del ciclo
				
				//accionamiento
				if (!Configuracion.estaActivo(ses)) continue;
				
				//se cargan los envios que se tienen que hacer, parten desde el donminio más actual
				DataTable dt=null;
				try {
					dt=DbHelper.query(ses,
							"SELECT TOP 40 id, nomArchivo FROM EnvioHecho WHERE codEstado=-2 ORDER BY id DESC");
					
					//los más antiguos se dejan al final, se da prioridad a los envíos mas recientes
					DataTable antiguos=DbHelper.query(ses,
							"SELECT TOP 40 id, nomArchivo FROM EnvioHecho WHERE codEstado=-2 ORDER BY id");
					// Up to 80 rows: newest 40 first, then the oldest 40 not already taken.
					int minId=dt.rowCount()>0 ? dt.getInt(dt.rowCount()-1,0) : 0;
					for (int i=0; i<antiguos.rowCount(); i++)
						if (antiguos.getInt(i,0)<minId) dt.addRow(antiguos.getRow(i));
				
					dt.seek(0);
				} catch (Exception ex) {
					ex.printStackTrace();
					if (detenerEnvio) return; //sale del ciclo
					continue;
				}
				
				if (dt.rowCount()==0) continue;
				
				//hay envios por hacer
				try {
					// Company data and the mail account are reloaded only when there is something
					// to send. On failure the whole batch is skipped until the next cycle.
					CompanyInfoRepository.refreshCompanyInfo(ses,empr);
					certificado=EmailAccountService.loadEmailAccount(ses,empr.mailConfigId);
				} catch (Exception ex) {
					ex.printStackTrace();
					if (detenerEnvio) return; //sale del ciclo
					continue; //sale del envío
				}
				
				for (int i=0; i<dt.rowCount(); i++) {
					//archivo del envío, según el nombre guardado
					File envArh=new File(Util.baseDir+File.separator+"datos"+File.separator+"emp_"+ses.companyRut
							+File.separator+"archivos_enviados"+File.separator+"envios_doc"+File.separator+""+dt.getString(i,1));

					//se carga el obj envio al cliente en base a idEnvio
					DocumentRef docElec=null;
					int idEnvio=-1;
					try {
						idEnvio=dt.getInt(i,0);
						client=ClientSender.fetchEnvio(ses,idEnvio);
						if (client==null) continue;
						
						//se carga doc
						docElec=DteImporter.fetchSalesDocument(ses,client.detalles.get(0).idDocV);
						if (docElec==null) continue; //documento no encontrado
					} catch (Exception ex) {
						ex.printStackTrace();
						continue;
					}
					
					//se incluye el pdf si el cliente, proveedor o mandante lo pide
					boolean eleccPdf=false;
					// && binds tighter than ||, so each lookup runs only when its id is positive
					// (client id above 1). The PDF is added if any of the client, supplier or
					// mandante rows has incluirPDF=1 and esFacturElec other than 2.
					if (docElec.idCliente>1 && DbHelper.exists(ses,
								"SELECT id FROM Cliente WHERE id="+docElec.idCliente
								+" AND incluirPDF=1 AND esFacturElec<>2")
							|| docElec.idProveedor>0 && DbHelper.exists(ses,
								"SELECT id FROM Proveedor WHERE id="+docElec.idProveedor
								+" AND incluirPDF=1 AND esFacturElec<>2")
							|| (docElec.idMandante>0 && DbHelper.exists(ses,
								"SELECT id FROM Mandante WHERE id="+docElec.idMandante
								+" AND incluirPDF=1 AND esFacturElec<>2"))
								)
							 eleccPdf=true;
					
					if (eleccPdf) {
						PdfFactura docPdf=new PdfFactura(ses);
						TaxDocument datos=DteServicio.cargarDocumento(ses,docElec);
						
						System.out.println("antes de setDatos "+datos.numero);
							
						docPdf.setDocument(datos);
						docPdf.setPages(0,true);
						// Relative path named by company, document type and folio; removed after sending.
						File pdfArh=new File("temp"+File.separator+ses.companyRut+"_"
								+DocumentType.nombre(datos.tipo)+"_"
								+datos.numero+".pdf");
						
						System.out.println("antes de guardarPDF "+datos.numero);
						PdfFactura.writePdf(pdfArh,docPdf);
						Vector enviasarArchivos=new Vector();
						enviasarArchivos.add(envArh);
						enviasarArchivos.add(pdfArh);
						
						// On failure the row keeps codEstado=-2 and is retried in a later cycle
						// after a 15 s pause.
						try {
							uploadFiles(ses,empr,client,docElec,enviasarArchivos);
						} catch (Exception ex) {
							System.out.println(ex.getMessage());
							waitPeriods(15);
							continue;
						} finally {
							pdfArh.delete();
						}
					} else {
						try {
							uploadFile(ses,empr,client,docElec,envArh);
						} catch (Exception ex) {
							System.out.println(ex.getMessage());
							waitPeriods(15);
							continue;
						}
					}
					
					// Pause grows with position: i=0 gives 5 s, i=20 gives 15 s, i=79 gives 44 s.
					if (i>80)
						waitPeriods(45);
					else
						waitPeriods(5+i/2);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				if (detenerEnvio) return; //sale del ciclo
			}
		}
	}
	
	/**
	 * Half-second steps, so secs=15 means 30 sleeps. Ends early only on stop, not on wakeup.
	 */
	public void waitPeriods(int secs) {
		for (int i=0; i<secs*2; i++) {
			Util.sleep(500);
			if (detenerEnvio) break;
		}
	}

	/**
	Envía un solo archivo, invoca a uploadFiles
	*/
	public boolean uploadFile(DbSession ses, DocumentRecord empr, EnvioCliente envioCli, DocumentRef docElec,
			File attach) throws Exception {
		Vector arch=new Vector();
		arch.add(attach);
		return uploadFiles(ses,empr,envioCli,docElec,arch);
	}
	
	public boolean uploadFiles(DbSession ses, DocumentRecord empresa, EnvioCliente client, DocumentRef docs,
			Vector attachs) throws Exception {
		// codEstado=-1 takes the row out of the codEstado=-2 query in run. Always returns true
		// when the update does not throw.
		DbHelper.execute(ses,"UPDATE EnvioHecho SET codEstado=-1 WHERE id="
				+client.id); //con codEstado=-1 ya no se vuelve a cargar
		return true;
	}
	
	public void esperar() {
		// At most 40 x 400 ms = 16 s. A wakeup or stop ends it early and clears wakeup.
		for (int i=0; i<40; i++) {
			Util.sleep(400);
			if (detenerEnvio ||wakeup) {wakeup=false; break;}
		}
	}

	public boolean stop() {
		detenerEnvio=true;
		
		return true;
	}
}
