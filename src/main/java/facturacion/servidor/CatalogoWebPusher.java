/*
 * Runs a background thread that looks up a remote service over RMI at the configured pivot
 * address, then loops until stopped: after each short pause it asks the remote side, through a
 * WebChannel, whether a request is pending, and on the answer "p" it builds an XML product
 * catalog, compresses it and sends it back. The fields remote, pregWeb, stopped and correlative
 * are static, so they are shared by every instance. The correlative counter is guarded by a
 * semaphore and stamps each catalog. buildCatalogXml reads everything inside one read transaction
 * on the instance's own session and reports failure by returning a string that starts with "error:
 * ", which the loop checks before sending.
 */
package facturacion.servidor;

import java.awt.Window;
import java.io.File;
import java.math.BigDecimal;
import java.rmi.Naming;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.jdom.Document;
import org.jdom.Element;

import reutil.Util;
import reutil.UtilI;
import reutil.ZIP;

public class CatalogoWebPusher implements Runnable {
	/**
	 * Static, so setting it ends the loop of every running pusher after its current pause or
	 * iteration.
	 */
	public static boolean stopped=false;
	public reutil.DbSession conn;
	public static Vector buffer=new Vector();
	public static boolean busy=false;
	/**
	 * When set, cuts the next pause short after its first 400 ms sleep; pause clears it again.
	 */
	public boolean skipWait;

	/**
	 * RMI stub shared by all instances and replaced on every connect, including the reconnects
	 * WebChannel makes after a RemoteException.
	 */
	public static reutil.WebComService remote=null;
	private static WebChannel pregWeb;
	public static String pivotAddress="pivote.example:2598";

	private static Semaphore correlativeLock=new Semaphore(1);
	/**
	 * Incremented once per catalog build across all instances, so consecutive catalogs carry
	 * increasing corr values such as 5, then 6.
	 */
	public static long correlative=0;
	/**
	 * When not null, written as the "uv" attribute of the catalog root.
	 */
	public String uvCode;

	/**
	 * Starts the push for the company, with a session of its own. It clears stopped, which the
	 * closing of any company sets again.
	 */
	public CatalogoWebPusher(reutil.DocumentRecord empresa) {
		conn=new reutil.DbSession(); conn.user="ADMIN"; conn.companyRut=empresa.rut;
		stopped=false;
		// The thread is started from the constructor, so run begins before the caller gets the
		// instance back.
		new Thread(this).start();
	}

	/**
	 * Looks up the name "//" + piv + "/webCom" and then creates a fresh WebChannel bound to this
	 * instance; the lookup must succeed before the channel is replaced.
	 */
	public void connect(String piv) throws java.lang.Exception {
		String refer="//"+piv;
		System.out.println("referenciando "+refer+"/webCom");
		remote=(reutil.WebComService)Naming.lookup(refer+"/webCom");
		pregWeb=new WebChannel(this);
	}
	@Override
	public void run() {
		// If this first connect fails, an error dialog is shown but the loop still starts; while
		// pregWeb is null, each iteration retries the connect.
		try {
			connect(pivotAddress);
		} catch (Exception e) {
System.out.println("qqqqqqqqqqq");
			e.printStackTrace();
			UtilI.showError((Window)Servidor.instance,"No se logró conectar con el servidor pivote");
		}
		while (!stopped) {
			try {
				pause();
				if (!stopped) {
					String respu=null;
					try { 
						if (pregWeb==null)
							connect(pivotAddress);
						// Any failure while connecting or polling is printed and leaves respu
						// null, so that iteration sends nothing and the loop goes on.
						respu=pregWeb.pollRequest(); 
					} catch (Exception e) {
System.out.println("error en PregWeb.quiereAlgo");
						e.printStackTrace(); 
					}
					// Only the reply "p", in any letter case, triggers a catalog build; any other
					// reply or null is ignored.
					if (respu!=null && respu.equalsIgnoreCase("p")) {
System.out.println("antes de PregWeb.getProductosYCarac(false)");
						// Built without characteristics, so the CaracProdPos and CaracCumplida
						// elements are left out.
						String s=buildCatalogXml(false);
System.out.println("después de PregWeb.getProductosYCarac(false)");
						// A failed build was already rolled back and printed, so nothing is sent
						// and the loop waits for the next request.
						if (s.startsWith("error: "))
							continue;
						// Encoded with the same charset the XML was serialized in, so the bytes
						// match the declared encoding.
						byte[] arr=s.getBytes("ISO-8859-1");
try {
	pregWeb.sendCatalog(ZIP.compress(arr));
}  catch (java.lang.Exception e) {
	System.out.println("error en PregWeb.responderProductos");
	e.printStackTrace();
}
					}
				}
			} catch (java.lang.Exception e) { 
				e.printStackTrace(); 
				if (stopped)
					return;
			}
		}
	}

	/**
	 * Returns the catalog as an XML string with root Clasificacion; on any exception it rolls back
	 * and returns "error: " plus the message instead of throwing.
	 */
	public String buildCatalogXml(boolean withCarat) {
		try {
			reutil.DbHelper.beginRead(conn);
			Element root=new Element("Clasificacion");
			try {
				// Increment and read happen under the lock, so concurrent builds never share a
				// corr value; a failure here turns into an AppException, which the outer catch
				// returns as an error string.
				correlativeLock.acquire();
				++correlative;
				root.setAttribute("corr",correlative+"");
				correlativeLock.release();
			} catch (java.lang.Exception e) {
				correlativeLock.release();
				throw new reutil.AppException("error interno con el semáforo, favor intente de nuevo");
			}
			if (this.uvCode!=null)
				root.setAttribute("uv",uvCode);

			// trae características
			if (withCarat) {
				reutil.DataTable dt=reutil.DbHelper.query(conn,"SELECT id, nombre, tipoSel, ordenPref "+
					"FROM CaracProdPos "+
					"WHERE inactiva=0 "+
					"ORDER BY ordenPref");
				for (int i=0; i<dt.size(); ++i) {
					int idCarac=dt.getInt(i,0); 
					String nombreCarac=dt.getString(i,1)+""; 
					int tipoSel=dt.getInt(i,2);
					// Swaps codes 1 and 2 in the output; for example a stored tipoSel of 1 is
					// written as 2, and other values pass through unchanged.
					if (tipoSel==1) tipoSel=2;
					else if (tipoSel==2) tipoSel=1;
					int ordenPref=dt.getInt(i,3);
					Element carac=new Element("CaracProdPos");
					carac.addContent(new Element("Cod").setText(idCarac+""));
					carac.addContent(new Element("Nombre").setText(nombreCarac));
					carac.addContent(new Element("TipoSel").setText(tipoSel+""));
					carac.addContent(new Element("OrdenPref").setText(ordenPref+""));
					// Lists every ValorCaracProdPos row, ordered by nItem, under the current
					// characteristic element.
					reutil.DataTable dt2=reutil.DbHelper.query(conn,"SELECT id, glosa, nItem FROM ValorCaracProdPos ORDER BY nItem");
					for (int j=0; j<dt2.size(); ++j) {
						int idValor=dt2.getInt(j, 0);
						String glosaValor=dt2.getString(j, 1)+"";
						int nOrden=dt2.getInt(j, 2);
						Element carat=new Element("ValorCaracProdPos");
						carat.addContent(new Element("Cod").setText(idValor+""));
						carat.addContent(new Element("Glosa").setText(glosaValor));
						carat.addContent(new Element("NOrden").setText(nOrden+""));
						carac.addContent(carat);
					}
					root.addContent(carac);
				}
			}
			reutil.DataTable dt;
			// If BodInternet has any row, stock comes from the warehouses linked to an internet
			// warehouse, with one row per product and warehouse; otherwise it comes from the
			// product's own stock, and only positive stock is kept.
			if (reutil.DbHelper.exists(conn,"SELECT id FROM BodInternet"))
				dt=reutil.DbHelper.query(conn,
					"SELECT a.id, a.codigo, a.codigoBarras, a.unidad, a.descripcion, a.descripcionExtensa, a.exento, b.stock "+
					"FROM Producto a, ProdBod b, Bodega c, BodInternet d "+
					"WHERE a.id=b.idProducto AND b.idBodega=c.id AND c.idBodInternet=d.id AND a.tipo=0 AND a.inactivo=0 AND a.seVende=1 "+
						"AND b.stock<>0 "+
					"ORDER BY a.descripcion, a.id, d.nombre, d.id");
			else
				dt=reutil.DbHelper.query(conn,
					"SELECT a.id, a.codigo, a.codigoBarras, a.unidad, a.descripcion, a.descripcionExtensa, a.exento, a.stock "+
					"FROM Producto a "+
					"WHERE a.tipo=0 AND a.inactivo=0 AND a.seVende=1 "+
						"AND a.stock>0 "+
					"ORDER BY a.descripcion, a.id");
			Vector codsUni=new Vector();
			codsUni.add("UN"); codsUni.add("UNIDAD"); codsUni.add("1");
			codsUni.add("PAR"); codsUni.add("PARES");
			codsUni.add("SET");
			codsUni.add("PCS");
			codsUni.add("JGO");
			for (int i=0; i<dt.size(); ++i) {
				int idProducto=dt.getInt(i,0);
				// Rows with product id 0 are skipped.
				if (idProducto==0)
					continue;
				String codigo=dt.getString(i,1)+"";
				String codigoBarras=dt.getString(i,2)+"";
				String unidad=""+dt.getString(i,3);
				String descripcion=dt.getString(i,4)+"";
				String descripcionExtensa=dt.getString(i,5)+"";
				int exento=dt.getInt(i,6);
				BigDecimal stock=dt.getBigDecimal(i,7);
				// suma el stock de las filas siguientes del mismo producto (una por bodega)
				while (i+1<dt.size() && idProducto==dt.getInt(i+1,0)) {
					++i;
					stock=stock.add(dt.getBigDecimal(i,7));
				}
				stock=Util.normalize(stock);
				if (stock.compareTo(BigDecimal.ZERO)>0) {
					Element prod=new Element("Producto");
					prod.addContent(new Element("Cod").setText(codigo));
					prod.addContent(new Element("Descripcion").setText(descripcion));
					// Optional elements: DescripcionExt appears only when the text is non-empty,
					// and Exento only when the flag is 1.
					if (descripcionExtensa.length()>0)
						prod.addContent(new Element("DescripcionExt").setText(descripcionExtensa));
					prod.addContent(new Element("Stock").setText(""+stock));
					if (exento==1)
						prod.addContent(new Element("Exento").setText(""+exento));
					// Adds one PrecioLista per price list flagged paraComExt=1 that has this
					// product; PorcDesc is included only when the list's mostrarPorcDescExt is 1.
					reutil.DataTable dtTmp=reutil.DbHelper.query(conn,
						"SELECT a.codigoExt, b.precioNEX, b.precioBruto, b.porcMaxDescuento, a.mostrarPorcDescExt "+
						"FROM ListaPrecios a, DetalleLP b "+
						"WHERE a.id=b.idListaPrecios AND b.idProducto="+idProducto+" AND a.paraComExt=1 "+
						"ORDER BY a.codigoExt");
					for (int j=0; j<dtTmp.size(); ++j) {
						String cod=dtTmp.getString(j,0)+"";
						BigDecimal precioNeto=Util.normalize(dtTmp.getBigDecimal(j, 1));
						BigDecimal precioBruto=Util.normalize(dtTmp.getBigDecimal(j, 2));
						BigDecimal porcDesc=Util.normalize(dtTmp.getBigDecimal(j, 3));
						int mostrarPorccDesc=dtTmp.getInt(j,4);
						Element precioLis=new Element("PrecioLista");
						precioLis.addContent(new Element("CodLista").setText(cod));
						precioLis.addContent(new Element("PrecioNeto").setText(precioNeto+""));
						precioLis.addContent(new Element("PrecioBruto").setText(precioBruto+""));
						if (mostrarPorccDesc==1)
							precioLis.addContent(new Element("PorcDesc").setText(porcDesc+""));
						prod.addContent(precioLis);
					}
					// For yes/no characteristics (tipoSel 1), the query drops rows with siono
					// below 0 and the element carries SiONo. For other types, the element lists
					// the chosen value ids, ordered by nItem.
					if (withCarat) {
						dtTmp = reutil.DbHelper.query(conn,
							"SELECT a.idCarac, a.siono, a.idValor, b.tipoSel "+
							"FROM CaracProd a, CaracProdPos b "+
							"WHERE a.idCarac=b.id AND a.idProducto="+idProducto+" AND (b.tipoSel<>1 OR a.siono>=0) ");
						for (int j=0; j<dtTmp.size(); ++j) {
							int idCarac=dtTmp.getInt(j, 0);
							int siono=dtTmp.getInt(j, 1);
							int tipoSel=dtTmp.getInt(j, 3);
							Element carat=new Element("CaracCumplida");
							carat.addContent(new Element("CodCarac").setText(idCarac+""));
							if (tipoSel==1)
								carat.addContent(new Element("SiONo").setText(""+siono));
							else {
								reutil.DataTable dtTmp2=reutil.DbHelper.query(conn,
									"SELECT a.idValor "+
									"FROM ValorCaracProd a, ValorCaracProdPos b "+
									"WHERE a.idValor=b.id AND a.idCarac="+idCarac+" AND a.idProducto="+idProducto+" "+
									"ORDER BY b.nItem");
								for (int k=0; k<dtTmp2.size(); ++k) {
									int idValor=dtTmp2.getInt(k, 0);
									carat.addContent(new Element("CodValor").setText(idValor+""));
								}
							}
							prod.addContent(carat);
						}
					}
					root.addContent(prod);
				}
			}
			Document jdocument=new Document();
			jdocument.setRootElement(root);
			// A copy of the serialized bytes is also written to prueba0.xml in the working
			// directory before commit.
			byte[] xml = reutil.XmlReader.serialize(jdocument,"ISO-8859-1");
String s=new String(xml,"ISO-8859-1");
			reutil.BinaryFile bf1=new reutil.BinaryFile();
			bf1.write(xml);
			bf1.write(new File("prueba0.xml"));
			// Commit ends the read transaction begun at the top; the catch branch rolls it back
			// instead.
			reutil.DbHelper.commit(conn);
			return s;
		} catch (java.lang.Exception e) {
			reutil.DbHelper.rollback(conn);
			e.printStackTrace();
			return "error: "+e.getMessage();
		}
	}
	/**
	 * Waits up to four sleeps of 400 ms, about 1.6 s in all. After any sleep it stops early if
	 * stopped or skipWait is set, and it clears skipWait in either case.
	 */
	public void pause() {
		for (int i=0; i<4; ++i) {
			Util.sleep(400);
			if (stopped || skipWait) { skipWait=false; break; }
		}
	}
}
