package facturacion.servidor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

import facturacion.config.Configuracion;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.LectorArchTab;
import reutil.TextFile;
import reutil.Util;
import reutil.UtilI;
import reutil.XmlReader;

/**
 * Admin window for the server. Every maintenance action picks a company (or loops over all of
 * them) and opens its own DbSession as user ADMIN, so nothing is shared between actions.
 */
public class Servidor extends JFrame implements ActionListener, MouseListener, WindowListener, Runnable
{
	private static ServerConfig session = null;
	static reutil.Empresa helper = null;

	/** Se activa al detener la aplicación para cortar los ciclos en curso. */
	private volatile boolean stopRequested = false;
	private javax.swing.JMenu menu;
	private javax.swing.JMenuItem backupMenuItem;
	private JPanel contentPanel; 
	private javax.swing.JMenuItem importExtraItem;
	private JMenuItem sendGuiasItem;
	private JMenuItem borrarTransaccionalesItem;
	private JMenuItem divideCsvItem;
	private JMenuItem deleteEnvioAecItem;
	public JScrollPane scrollPane;
	
	private void enviarCesiones(ActionEvent e)
	{
		if (!UtilI.confirm(this,"Verificaste a que empresa de factoring?"))
			return;
		CompanyPickerDialog dlg=new CompanyPickerDialog(this,true);
		if(dlg.getResult()==null)
			return;
		DocumentRecord r = dlg.getResult();
		DbSession session=new reutil.DbSession();
		session.user="ADMIN";
		session.company=r.companyId;
		try
		{
			CompanyInfoRepository.refreshCompanyInfo(session, r);
			Configuracion.reload();
		}
		catch(Exception ex)
		{
			UtilI.showError(this, ex);
			return;
		}
		String token=null;
		System.out.println("pidiendo token...");
		int i;
		// Tries for a token up to 20 times. After a failure it waits 700+600*i ms, so 1300 ms
		// after the first and 12700 ms after the twentieth, about 140 s in all. A null return with
		// no exception retries at once without waiting.
		for(i=1;i<=20;i++)
		{
			try{ token=TokenCache.getCachedToken(session,r.companyId,r.credentials);}
			catch(Exception ex)
			{
				Util.sleep(700+(i*600));
			}
			// Checked on every attempt so that detener() can end the wait.
			if(stopRequested) return;
			if(token!=null)
				break;
		}
		if(token==null)
		{
			System.out.println("sin token");
			return;
		}
		// Here i is the attempt that succeeded, because break leaves the loop before i is
		// incremented.
		System.out.println("("+i+" intentos)");
		Vector files=Util.listFiles(new File("cesion133"),"cesi");
		for(i=0;i<files.size();i++) {
			
			File f=(File)files.get(i);
			Object docRef=null;
			System.out.println("enviando "+f.getName()+"...");
			// The first failed send shows the error and skips the remaining files. Files sent
			// before it stay sent.
			try{ SiiAnnotationClient.postAnnotationToSii(r.credentials,r.companyId,f,"cesiones@correo.example",token,true); }
			catch(Exception ex)
			{
				UtilI.showError(this, ex);
				return;
			}
			System.out.println("enviado "+f.getName());
			// Waits 1700 ms between sends.
			Util.sleep(1700);
		}
	}
	
	private void corregirTiposDocumentos(ActionEvent evt)
	{
		// Each company gets its own transaction. A failure rolls back only that company, the loop
		// goes on, and "Listo." is shown either way.
		for(int c=0;c<ServerConfig.companies.size();c++)
		{
			DbSession session=new reutil.DbSession();
			session.user="ADMIN";
			session.company=((DocumentRecord) ServerConfig.companies.get(c)).companyId;

			try
			{
				DbHelper.beginTransaction(session);
				// Finds DTC rows whose type or accounting period differ from the matching
				// FacturaC, NotaCC or NotaDC row. The loop then copies the values from that
				// document into DTC.
				DataTable dt=DbHelper.query(session, "SELECT a.id, a.tipoDoc, a.idPeriodoContable, b.tipo, b.idPeriodoContable FROM DTC a, FacturaC b WHERE a.id=b.idDoc AND (a.tipoDoc<>b.tipo OR a.idPeriodoContable<>b.idPeriodoContable) UNION ALL SELECT a.id, a.tipoDoc, a.idPeriodoContable, b.tipo, b.idPeriodoContable FROM DTC a, NotaCC b WHERE a.id=b.idDoc AND (a.tipoDoc<>b.tipo OR a.idPeriodoContable<>b.idPeriodoContable) UNION ALL SELECT a.id, a.tipoDoc, a.idPeriodoContable, b.tipo, b.idPeriodoContable FROM DTC a, NotaDC b WHERE a.id=b.idDoc AND (a.tipoDoc<>b.tipo OR a.idPeriodoContable<>b.idPeriodoContable)");
				for(int i=0;i<dt.getRowCount();i++)
				{
					int id=dt.getInt(i,0);
					int tipoDoc=dt.getInt(i,1);
					int idPeriodoContable=dt.getInt(i,2);
					int tipoFact=dt.getInt(i,3);
					int idPeriodoContableFact=dt.getInt(i,4);
					DbHelper.execute(session, "UPDATE DTC SET tipoDoc="+tipoFact+", idPeriodoContable="+idPeriodoContableFact+" WHERE id="+id);
				}
				DbHelper.commit(session);
			}
			catch(Exception ex)
			{
				DbHelper.rollback(session,ex);
				UtilI.showError(this,ex);
			}
		}
		UtilI.showMessage(this,"Listo.");
	}
	
	private void corregirMandantesYEnvios(ActionEvent evt)
	{
		for(int c=0;c<ServerConfig.companies.size();c++)
		{
			DbSession session=new reutil.DbSession();
			session.user="ADMIN";
			session.company=((DocumentRecord) ServerConfig.companies.get(c)).companyId;

			try
			{
				DbHelper.beginTransaction(session);
				// Copies idMandante from every non-voided LiqFacturaV into its DTV row.
				DataTable dt=DbHelper.query(session, "SELECT idDoc, idMandante FROM LiqFacturaV WHERE anulada=0");
				for(int i=0;i<dt.getRowCount();i++)
				{
					int idDoc=dt.getInt(i,0);
					int idMandante=dt.getInt(i,1);
					DbHelper.execute(session, "UPDATE DTV SET idMandante="+idMandante+" WHERE id="+idDoc);
				}
				// Creates a SII envío only for electronic liquidations that have no
				// DetalleEnvioAlSII row yet. It shares the transaction with the update above, so a
				// failure undoes both.
				dt=DbHelper.query(session, "SELECT a.numero, a.tipo, a.idDoc FROM LiqFacturaV a WHERE a.tipo="+DocumentType.LIQUIDACION_FACTURA_ELEC+" AND a.idDoc NOT IN (SELECT idDocV FROM DetalleEnvioAlSII WHERE idDocV IS NOT NULL) ");
				for(int i=0;i<dt.getRowCount();i++)
				{
					long numero=dt.getLong(i,0);
					int tipo=dt.getInt(i,1);
					int idEnvio=SiiSender.createSiiEnvio(session, LiqFacturaService.loadFactura(session,numero,tipo));
					System.out.println("id envío "+idEnvio);
				}
				DbHelper.commit(session);
			}
			catch(Exception ex)
			{
				DbHelper.rollback(session,ex);
				UtilI.showError(this,ex);
			}
		}
		UtilI.showMessage(this,"Listo.");
	}
	
	private void borrarDatosTransaccionales(ActionEvent evt)
	{
		CompanyPickerDialog dlg=new CompanyPickerDialog(this,true);
		if(dlg.getResult()==null)
			return;
		DocumentRecord company = dlg.getResult();
		DbSession session=new reutil.DbSession();
		session.user="ADMIN";
		session.company=company.companyId;
		try
		{
			// Everything up to close() runs outside the transaction started below. Detail tables
			// are cleared before their headers, for example SubDetalleTI before DetalleTI,
			// DetallePagoV before Pago, and DetalleDep and CuentaOrigenDep before Deposito.
			DbHelper.open(session);
			DbHelper.execute(session, "DELETE FROM StockPrecioVale");
			DbHelper.execute(session, "DELETE FROM StockPrecio");
			DbHelper.execute(session, "DELETE FROM CruceESVS");
			DbHelper.execute(session, "DELETE FROM CruceESVA");
			DbHelper.execute(session, "DELETE FROM SubDetalleTI");
			DbHelper.execute(session, "DELETE FROM DetalleTI");
			DbHelper.execute(session, "DELETE FROM DetalleVA");
			DbHelper.execute(session, "DELETE FROM DetalleVE");
			DbHelper.execute(session, "DELETE FROM DetalleVS");
			DbHelper.execute(session, "DELETE FROM DetalleVT");
			DbHelper.execute(session, "DELETE FROM DetalleRVS");
			DbHelper.execute(session, "DELETE FROM DetalleRVE");
			DbHelper.execute(session, "DELETE FROM DetalleRVA");
			DbHelper.execute(session, "DELETE FROM DetalleRVT");
			DbHelper.execute(session, "DELETE FROM DetalleRTI");
			DbHelper.execute(session, "DELETE FROM RevisionVS");
			DbHelper.execute(session, "DELETE FROM RevisionVE");
			DbHelper.execute(session, "DELETE FROM RevisionVT");
			DbHelper.execute(session, "DELETE FROM RevisionVA");
			DbHelper.execute(session, "DELETE FROM RevisionTI");
			DbHelper.execute(session, "DELETE FROM ValeEntrada");
			DbHelper.execute(session, "DELETE FROM ValeAjuste");
			DbHelper.execute(session, "DELETE FROM ValeSalida");
			DbHelper.execute(session, "DELETE FROM ValeTraspaso");
			DbHelper.execute(session, "DELETE FROM TomaInventario");
			DbHelper.execute(session, "UPDATE ProdBod SET stock=0");
			DbHelper.execute(session, "UPDATE Producto SET stock=0");
			DbHelper.execute(session, "DELETE FROM DetalleCC");
			DbHelper.execute(session, "DELETE FROM CorreccionCosto");
			DbHelper.execute(session, "DELETE FROM CierreOReaperturaVC");
			DbHelper.execute(session, "DELETE FROM ActCuenta");
			DbHelper.execute(session, "DELETE FROM CuentaOrigenPago");
			DbHelper.execute(session, "DELETE FROM CuentaDestinoPago");
			DbHelper.execute(session, "DELETE FROM DetalleDep");
			DbHelper.execute(session, "DELETE FROM CuentaOrigenDep");
			DbHelper.execute(session, "DELETE FROM Deposito");
			DbHelper.execute(session, "DELETE FROM Giro");
			DbHelper.execute(session, "DELETE FROM DetallePagoV");
			DbHelper.execute(session, "DELETE FROM Pago");
			DbHelper.execute(session, "DELETE FROM DetallePagoC");
			DbHelper.execute(session, "DELETE FROM PagoC");
			DbHelper.execute(session, "DELETE FROM Gasto");
			// Documents are removed through their delete routines rather than plain DELETEs, one
			// row at a time, in the order of the queries below.
			DataTable dt=DbHelper.query(session, "SELECT numero, tipo FROM FacturaV");
			for(int i=0;i<dt.getRowCount();i++)
				InvoiceService.deleteInvoiceInternal(session, dt.getInt(i, 0), dt.getInt(i, 1));
			dt=DbHelper.query(session, "SELECT numero, tipo, idProveedor FROM FacturaC");
			for(int i=0;i<dt.getRowCount();i++)
				PurchaseInvoiceService.deleteInvoiceRecords(session, dt.getInt(i, 0), dt.getInt(i, 1), dt.getInt(i, 2));
			dt=DbHelper.query(session, "SELECT numero, tipo, idProveedor FROM NotaCC");
			for(int i=0;i<dt.getRowCount();i++)
				CreditNoteService.deleteCreditNoteCascade(session, dt.getInt(i, 0), dt.getInt(i, 1), dt.getInt(i, 2));
			dt=DbHelper.query(session, "SELECT numero, tipo, idProveedor FROM BoletaHC");
			for(int i=0;i<dt.getRowCount();i++)
				BoletaHcService.deleteCascade(session, dt.getInt(i, 0), dt.getInt(i, 1), dt.getInt(i, 2));
			dt=DbHelper.query(session, "SELECT numero, tipo, idDoc FROM NotaCV");
			for(int i=0;i<dt.getRowCount();i++)
			{
				// numero is read as int and widened to long for DocumentRef.
				long numero=dt.getInt(i,0);
				int tipo=dt.getInt(i,1);
				int idDoc=dt.getInt(i,2);
				DocumentRef docRef=new DocumentRef();
				docRef.numero=numero;
				docRef.tipo=tipo;
				docRef.idDoc=idDoc;
				CreditNoteManager.deleteCascade(session, docRef);
			}
			dt=DbHelper.query(session, "SELECT numero, tipo FROM NotaDV");
			for(int i=0;i<dt.getRowCount();i++)
				DebitNoteService.removeNoteRecords(session, dt.getInt(i, 0), dt.getInt(i, 1));
			dt=DbHelper.query(session, "SELECT numero, tipo FROM GuiaV");
			for(int i=0;i<dt.getRowCount();i++)
				GuiaDespachoDao2.eliminarGuiaCompleta(session, dt.getInt(i,0), dt.getInt(i,1));
			dt=DbHelper.query(session, "SELECT numero, tipo FROM BoletaV");
			for(int i=0;i<dt.getRowCount();i++)
				BoletaService.deleteCascade(session, dt.getInt(i, 0), dt.getInt(i, 1));
			dt=DbHelper.query(session, "SELECT numero FROM OrdenCompra");
			for(int i=0;i<dt.getRowCount();i++)
				PurchaseOrderService.deleteOrderRows(session, dt.getInt(i, 0), DocumentType.ORDEN_COMPRA);
			dt=DbHelper.query(session, "SELECT numero FROM Cotizacion");
			for(int i=0;i<dt.getRowCount();i++)
				CotizacionDao.deleteCotizacionData(session, dt.getInt(i, 0), DocumentType.COTIZACION);
			dt=DbHelper.query(session, "SELECT numero FROM NotaVenta");
			for(int i=0;i<dt.getRowCount();i++)
				SalesNoteService.deleteNoteCascade(session, dt.getInt(i, 0), DocumentType.NOTA_VENTA);
			DbHelper.execute(session, "DELETE FROM DetalleDE");
			DbHelper.execute(session, "DELETE FROM DocEliminado");
			DbHelper.execute(session, "DELETE FROM DetallePagoElimC");
			DbHelper.execute(session, "DELETE FROM DetallePagoElimV");
			DbHelper.execute(session, "DELETE FROM PagoEliminado");
			DbHelper.execute(session, "DELETE FROM PagoEliminadoC");
			DbHelper.close(session);
			// Clients, suppliers and products go last, after every document that refers to them.
			// Cliente rows with id 1 or below and Producto rows with id 2 or below are kept.
			DbHelper.beginTransaction(session);
			dt=DbHelper.query(session, "SELECT id FROM Cliente WHERE id>1");
			for(int i=0;i<dt.getRowCount();i++)
				ClienteServicio.borrarDatosCliente(session, dt.getInt(i,0));
			dt=DbHelper.query(session, "SELECT id FROM Proveedor");
			for(int i=0;i<dt.getRowCount();i++)
				ProveedorDao.deleteProveedorRecord(session, dt.getInt(i,0));
			dt=DbHelper.query(session, "SELECT id FROM Producto WHERE id>2");
			for(int i=0;i<dt.getRowCount();i++)
				ProductoDao.deleteProductData(session, dt.getInt(i,0));
			DbHelper.commit(session);
		}
		catch(Exception ex)
		{
			DbHelper.rollback(session,ex);
			UtilI.showError(this,ex);
		}
	}
	
	private void dividirEmailsCsv(ActionEvent evt)
	{
		File f=UtilI.chooseFile(this,".csv original?",".csv");
		if(f==null)
			return;
		LectorArchTab lat=new LectorArchTab(f);
		try
		{
			DataTable dt=lat.read(';');
			// Files with 200000 rows or fewer produce no output.
			if(dt.getRowCount()<=200000)
				return;
			// Sorting on the first column puts equal values next to each other, which the
			// duplicate check below relies on.
			dt.sort(0,true);
			int recordsPerFile=6;
			// Splits the rows into six files, and the last one also takes the remainder. For
			// example, 1200005 rows give records=200000: files 1 to 5 get 200000 rows each and
			// file 6 gets 200005.
			int records=dt.getRowCount()/recordsPerFile;
			int p, i;
			TextFile out;
			for(p=0;p<recordsPerFile;p++)
			{
				int j=p*records;
				int k=p<recordsPerFile-1? j+records: dt.getRowCount();
				out=new TextFile(TextFile.DEFAULT_FORMAT);
				for(i=j;i<k;i++)
				{
					String rut=""+dt.getValue(i,0);
					System.out.println("i="+i);
					// Compares with the previous row even across a file boundary, so a value that
					// ends one file is not repeated at the start of the next. Matching ignores
					// case.
					if(i>0 && rut.equalsIgnoreCase(""+dt.getValue(i-1,0)))
					{
						System.out.println("repetido el RUT "+rut);
						continue;
					}
					// Writes column 0 and column 4 separated by four semicolons.
					out.addLine(""+dt.getValue(i,0)+";;;;"+dt.getValue(i,4));
				}
				out.save(new File("emails_"+(p+1)+".csv"));
			}
		}
		catch(Exception ex)
		{
			UtilI.showError(this, ex);
		}
	}
	
	private void borrarEnviosAec(ActionEvent evt)
	{
		CompanyPickerDialog dlg=new CompanyPickerDialog(this,true);
		if(dlg.getResult()==null)
			return;
		DocumentRecord company = dlg.getResult();
		DbSession session=new reutil.DbSession();
		session.user="ADMIN";
		session.company=company.companyId;
		try
		{
			DbHelper.open(session);
			// Detail rows are deleted before their EnvioAEC headers.
			DbHelper.execute(session, "DELETE FROM DetalleEnvioAEC");
			DbHelper.execute(session, "DELETE FROM EnvioAEC");
			DbHelper.close(session);
		}
		catch(Exception ex)
		{
			DbHelper.close(session);
			UtilI.showError(this,ex);
		}
	}
	
	private void verificarFacturasElectronicas(ActionEvent evt)
	{
		CompanyPickerDialog dlg=new CompanyPickerDialog(this,true);
		if(dlg.getResult()==null)
			return;
		DocumentRecord r = dlg.getResult();
		DbSession session=new reutil.DbSession();
		session.user="ADMIN";
		session.company=r.companyId;
		try
		{
			CompanyInfoRepository.refreshCompanyInfo(session, r);
			Configuracion.reload();
		}
		catch(Exception ex)
		{
			UtilI.showError(this, ex);
			return;
		}
		String token=null;
		System.out.println("pidiendo token...");
		int i;
		for(i=1;i<=20;i++)
		{
			try{ token=TokenCache.getCachedToken(session,r.companyId,r.credentials);}
			catch(Exception ex)
			{
				Util.sleep(700+(i*600));
			}
			if(stopRequested) return;
			if(token!=null)
				break;
		}
		if(token==null)
		{
			System.out.println("sin token");
			return;
		}
		try
		{
			CompanyInfoRepository.refreshCompanyInfo(session, r);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return;
		}
		String result, status;
		try
		{
			DbHelper.open(session);
			TextFile nulas=new TextFile(TextFile.DEFAULT_FORMAT);
			int tipo, numero;
			// Covers numbers 2001 to 4103 inclusive, 2103 in all. Numbers already present in the
			// database are skipped.
			for(numero=2001;numero<=4103;numero++)
			{
				tipo=DocumentType.FACTURA_ELECTRONICA;
				if(InvoiceService.readInvoiceRow(session, numero, tipo)!=null)
					continue;
				System.out.println("verificando F.ELEC "+numero);
				result="";
				// Up to seven status queries, 1200 ms apart. If all of them fail, result stays ""
				// and the parse below throws, which ends the whole scan in the catch and nulas.txt
				// is not written.
				for(i=0;i<7;i++)
				{
					try{ result=Configuracion.siiClient.queryDocumentStatus(r.credentials,r.companyId,r.companyId,tipo,numero,new reutil.DateValue(),0,token); }
					catch(Exception ex)
					{
						Util.sleep(1200);
						continue;
					}
					break;
				}
				System.out.println("llegó esto:\n"+result);
				// The status is upper-cased before the comparisons.
				status=XmlReader.getChild(XmlReader.getChild(XmlReader.parse(result,"UTF-8").getRootElement(),"RESP_HDR"),"ESTADO").getText().toUpperCase();
				System.out.println("estado aprobación para "+DocumentType.getPrefix(tipo)+numero+"= "+status);
				if(status.equals("DOK") ||
					status.equals("TMC")||
					status.equals("TMD")||
					status.equals("MMD")||
					status.equals("MMC")||
					status.equals("AND")||
					status.equals("ANC"));
				else if(status.equals("FAU")||
					status.equals("FNA")||
					status.equals("FAN")||
					status.equals("EMP")) // anómalo
				if (status.equals("FAU" ) )
				{
					// Only FAU numbers are written to nulas.txt.
					nulas.addLine(""+numero);
				}
			}
			nulas.save(new File("nulas.txt"));
			DbHelper.close(session);
		}
		catch(Exception ex)
		{
			DbHelper.closeQuietly(session);
			UtilI.showError(this, ex);
		}
	}

	/**
	 * A toda lista de cosas de un universo donde no viene ordenado, alguien le ingresa un número,
	 * y lo añade en una segunda lista, en el mismo índice en que se encuentra el primer mayor o igual, o si
	 * todos son menores o no hay, al final. Una lista tengo la secuencia de cosas y otra de números.
	*/
	
	private void insertarOrdenado(Vector cosas, Vector numeros, Object cosa, int numero)
	{
		// Inserts before the first number that is greater than or equal, so a new value goes ahead
		// of existing equal ones. For example, adding 5 to [3,5,5,8] places it at index 1. numeros
		// must hold only Integer, and both vectors stay the same length.
		boolean colocado=false;
		int k;
		for(k=0;k<numeros.size();k++)
		{
			if( ((Integer)numeros.get(k)).intValue() < numero )
				continue;
			numeros.insertElementAt(numero,k);
			cosas.insertElementAt(cosa,k);
			colocado=true;
			break;
		}
		if(!colocado)
		{
			cosas.add(cosa);
			numeros.add(numero);
		}	
	}
	
	private void verificarArchivos()
	{
		boolean noFailures=false;
		try
		{
			// false shows a warning. An exception shows the error and neither message.
			noFailures = session.backupCompanies();
		}
		catch(Exception ex)
		{
			UtilI.showError(this,ex);
			return;
		}
		if(noFailures)
			UtilI.showMessage(this,"Listo. Los archivos parecen estar ok.");
		else
			UtilI.showWarning((Window) this,"Parece haber un problema con los archivos.");
	}

	private void cerrarAplicacion()
	{
		// Unlike detener(), this stops the session before exiting.
		session.stop();
		setVisible(false);
		dispose();
		System.exit(0);
	}
	
	public void detener()
	{
		// Set before exit so that the token loops in other actions return.
		stopRequested=true;
		setVisible(false);
		dispose();
		System.exit(0);		
	}
	
	public static void main(String args[])
	{
		// Any argument at all switches to headless mode.
		if(args.length>0)
		{
			System.setProperty("java.awt.headless", "true");
			UtilI.headless=true;
		}
		else
		{
			try
			{
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}
			catch(Exception ex)
			{
				// A failure here is not fatal: the default look and feel stays.
				System.out.println("No se logró usar Look and Feel del Sistema.");
			}
		}
		LauncherTask main = new LauncherTask(args);
		main.run();
	}

}
