package facturacion.servidor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.File;
import java.math.BigDecimal;
import java.rmi.Naming;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import facturacion.ent.Client;
import facturacion.ent.DetalleVD;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.EntradaNote;
import facturacion.ent.LotStockDocument;
import facturacion.ent.Product;
import facturacion.ent.Supplier;
import reutil.Base64Util;
import reutil.ConfigFile;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.LectorArchTab;
import reutil.RemoteService;
import reutil.ServerHelper;
import reutil.Util;
import reutil.UtilI;
import reutil.ZIP;

/**
 * Server window whose menu actions run maintenance jobs over one company's data, using the shared
 * static session for the list of companies.
 */
@SuppressWarnings("all")
public class Servidor extends JFrame implements ActionListener,MouseListener,WindowListener, Runnable 
{
	private static ActualizadorBaseDatos session=null;
	static ServerHelper helper=null;
	static Servidor instance;

	private JMenuItem disableEmailItem;
	private JMenuItem optionsItem;
	private JPanel mainPanel;
	private JPopupMenu.Separator menuSeparator;
	private JMenuItem cleanRecordsItem;
	private JMenuItem fixCategoriesItem;
	private JMenuItem connectItem;
	private JMenuItem restartServiceItem;
	private JMenuItem renameCompanyItem;
	private JMenuItem addItem;

	private void cleanRecords(ActionEvent evt)
	{
		// Runs with no transaction, one statement per row, so a failure partway leaves the rows
		// already processed changed.
		if (!UtilI.confirm(Servidor.this,"Se hará lo sgte, para la empresa que ud indique:\n\n"+
			"- Limpiar algunos registros de caracteres extraños en DTEs.\n\nPuede tardar varios minutos. Desea continuar?"))
			return;

		CompanyPickerDialog dialog=new CompanyPickerDialog(this,true);

		if (dialog.getResult()==null)
			return;

		DocumentRecord record=dialog.getResult();
		DbSession session=new DbSession();

		session.user="ADMIN";
		session.companyRut=record.rut;

		try
		{			
			DataTable rs;

			// Only ids above 1 are sanitized; lower ids stay as they are.
			rs=DbHelper.query(session,"SELECT id FROM Cliente WHERE id>1");

			for (int i=0;i<rs.rowCount();i++)
			{
				Client client=ClienteServicio.getClient(session,rs.getInt(i,0));

				client.sanitize();

				ClienteServicio.update(session,client);
			}

			rs=DbHelper.query(session,"SELECT id FROM Proveedor");

			for (int i=0;i<rs.rowCount();i++)
			{
				Supplier supplier=ProveedorDao.getSupplier(session,rs.getInt(i,0));

				supplier.sanitize();

				ProveedorDao.update(session,supplier);
			}

			// Only ids above 0 are sanitized.
			rs=DbHelper.query(session,"SELECT id FROM Producto WHERE id>0");

			for (int i=0;i<rs.rowCount();i++)
			{
				Product product=ProductoDao.getProduct(session,rs.getInt(i,0));

				product.sanitize();

				ProductoDao.update(session,product);
			}

			rs=DbHelper.query(session,"SELECT nDoc, tipoDoc, nItem, descripcion FROM DetalleFV");

			for (int i=0;i<rs.rowCount();i++)
			{
				int nDoc=rs.getInt(i,0);
				int tipoDoc=rs.getInt(i,1);
				int nItem=rs.getInt(i,2);
				// A null description reads as the text "null" here and is compared as such.
				String s="" + rs.getValue(i,3);
				String s2=Util.removeStrangeChars(s);

				// Only rows whose text actually changes are written. Quotes are doubled so the
				// text stays inside its SQL literal, and descripcionNorm is rebuilt from the same
				// cleaned text so both columns agree.
				if (s2.compareTo(s)!=0)
				{
					DbHelper.execute(session,"UPDATE DetalleFV SET "+
						"descripcion='"+s2.replace("'","''")+"', "+
						"descripcionNorm='"+Util.normalize(s2).replace("'","''")+"' "+
						"WHERE nDoc="+nDoc+" AND tipoDoc="+tipoDoc+" AND nItem="+nItem);
				}
			}

			rs=DbHelper.query(session,"SELECT nDoc, tipoDoc, nItem, descripcion FROM DetalleNCV");

			for (int i=0;i<rs.rowCount();i++)
			{
				int nDoc=rs.getInt(i,0);
				int tipoDoc=rs.getInt(i,1);
				int nItem=rs.getInt(i,2);
				String s="" + rs.getValue(i,3);
				String s2=Util.removeStrangeChars(s);

				if (s2.compareTo(s)!=0)
				{
					DbHelper.execute(session,"UPDATE DetalleNCV SET "+
						"descripcion='"+s2.replace("'","''")+"', "+
						"descripcionNorm='"+Util.normalize(s2).replace("'","''")+"' "+
						"WHERE nDoc="+nDoc+" AND tipoDoc="+tipoDoc+" AND nItem="+nItem);
				}
			}

			rs=DbHelper.query(session,"SELECT nDoc, tipoDoc, nItem, descripcion FROM DetalleNDV");

			for (int i=0;i<rs.rowCount();i++)
			{
				int nDoc=rs.getInt(i,0);
				int tipoDoc=rs.getInt(i,1);
				int nItem=rs.getInt(i,2);
				String s="" + rs.getValue(i,3);
				String s2=Util.removeStrangeChars(s);

				if (s2.compareTo(s)!=0)
				{
					DbHelper.execute(session,"UPDATE DetalleNDV SET "+
						"descripcion='"+s2.replace("'","''")+"', "+
						"descripcionNorm='"+Util.normalize(s2).replace("'","''")+"' "+
						"WHERE nDoc="+nDoc+" AND tipoDoc="+tipoDoc+" AND nItem="+nItem);
				}
			}
		}
		catch (Exception e)
		{
			UtilI.showError(Servidor.this,e);
		}
	}

	private void fixProductCategories(ActionEvent evt)
	{
		if (!UtilI.confirm(Servidor.this,"Se arreglará asig. producto-categorías. Desea continuar?"))
			return;

		CompanyPickerDialog dialog=new CompanyPickerDialog(this,true);

		if (dialog.getResult()==null)
			return;

		DocumentRecord record=dialog.getResult();
		DbSession session=new DbSession();

		session.user="ADMIN";
		session.companyRut=record.rut;

		try
		{
			// The whole category fix commits or rolls back as one unit.
			DbHelper.beginTransaction(session);
			ProductoDao.fixCategories(session);
			DbHelper.commit(session);
		}
		catch (Exception e)
		{
			UtilI.showError(Servidor.this,DbHelper.rollbackWithError(session,e));
		}
	}

	private void connectRmi(ActionEvent evt)
	{
		try
		{
			ConfigFile props=new ConfigFile();

			props.load(new File("config_com.txt"));

			// A missing "puertoRMI" key makes parseInt throw, and the error is only printed.
			int port=Integer.parseInt(props.get("puertoRMI"));

			String host="127.0.0.1";
			// The registry name includes the port, so port 1099 looks up "SIICom1099" on the local
			// host only.
			String defaultName="SIICom"+port;
			String urlString=host+":"+port+"/"+defaultName;

			System.out.println(urlString);

			ServerContext.setService((RemoteService)Naming.lookup("rmi://"+urlString));

			DbSession con=new DbSession();
			con.companyRut="11.111.111-1";

			String s1="22.222.222-2";
			String s2="33.333.333-3";
			String compID=con.companyRut;

			DateValue m=new DateValue(2,12,2015);

			String base64="mzmoQDT9uwL54zLE9jU2QmQ7RBQF3PELmEgN1wYIj2cpdpsvY4ZetOw+aOffP5+e0OmyMoAcqPHDOIoP16LX/9ptSAPPNfeucaJAboIqp5X3ii+hDjM4zM11S+zaNpSnwCFSwoQ8NkGHfnMUVD3rP6nOecjlO7qyQ7z6bvnOM2FpMHlfeGIgKo+L+MhvtweKFIEKPF/oVrZQCfD5OLheydJOY9jMfWu1z8yK4UUq5O+C1Srwh8LdShwT6AkG9z9hq/J1av/sRXHxLMVZDING9N9MaT+bLCxzb1aP4nmdilw6mQ3XFsrunkdC0tD/aqgUYfj6Rj20Qj9oW7ERJEReVw==";
			String result=Base64Util.encode(ZIP.compress(base64.getBytes()));

			System.out.println(base64);

			System.out.println(result);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Turns a number like "1.234,5" into "1234.5"
	private String toPlainNumber(String s)
	{
		return s.replace(".","").replace(",",".");
	}

	private void importCargaRvd(ActionEvent evt)
	{
		DbSession con=new DbSession();

		con.user="ADMIN";

		// With a single company loaded it is used without asking.
		if (session.companies.size()==1)
		{
			con.companyRut=((DocumentRecord)session.companies.get(0)).rut;
		}
		else
		{
			CompanyPickerDialog dialog=new CompanyPickerDialog(Servidor.this,true);

			if (dialog.getResult()==null)
				return;

			con.companyRut=dialog.getResult().rut;
		}

		LectorArchTab reader=new LectorArchTab(new File("carga_rvd.csv"));

		try
		{
			// The transaction spans the whole file, so any bad row rolls back every voucher
			// written before it.
			DbHelper.beginTransaction(con);

			DataTable rs=reader.readTable();

			rs.prepare();

			Vector columns=new Vector();
			Vector times=new Vector();

			for (int i=0;i<rs.rowCount();i++)
			{
				String product=""+rs.getValue(i,1);

				// Rows with an empty column 1 or the "PRODUCTO" header are never taken as product
				// rows.
				if (product.length()==0)
					continue;

				if (product.equalsIgnoreCase("PRODUCTO"))
					continue;

				Product prod=ProductoDao.findByName(con,product);

				if (prod==null)
				{
					// An unknown product name is created on the spot with unit "?" and unit and
					// pack factors of 1.
					prod=new Product();

					prod.name=product;
					prod.unit="?";
					prod.active=1;
					prod.taxable=1;
					prod.inventoried=1;
					prod.unitFactor=BigDecimal.ONE;
					prod.packFactor=BigDecimal.ONE;

					prod.id=ProductoDao.insert(con,prod,-1,-1);
				}

				// The product's movements follow it until a row with an empty date
				for (int j=i+1;j<rs.rowCount() && (""+rs.getValue(j,3)).length()!=0;j++)
				{
					String section=(""+rs.getValue(j,2)).toUpperCase();
					String docType=(""+rs.getValue(j,4)).toUpperCase();
					DateValue fecha=DateValue.parse((""+rs.getValue(j,3)).replace("/","-"));
					String docName=""+rs.getValue(j,5);
					String name=Util.cleanName(""+rs.getValue(j,8));
					BigDecimal cant=new BigDecimal(toPlainNumber(""+rs.getValue(j,12)));
					BigDecimal uTotal=new BigDecimal(toPlainNumber(""+rs.getValue(j,13)));
					// Column 8+7 is column 15. Numbers use "." for thousands and "," for decimals,
					// so "1.234,50" becomes 1234.50.
					BigDecimal rTotal=new BigDecimal(toPlainNumber(""+rs.getValue(j,8+7)));

					System.out.println(docType+" "+docName);

					if (docType.equalsIgnoreCase("TRASPASOS"))
					{
						EntradaNote note=new EntradaNote();
						DetalleVD det;
						boolean yaEsta=false;

						note.description="TRASPASO "+docName;
						note.date=fecha;

						det=new DetalleVD();

						det.warehouse=2;
						det.productId=prod.id;
						det.quantity=cant;
						det.total=rTotal;

						note.addDetail(det);

						// Movements whose description matches case-insensitively are merged into
						// one voucher as extra detail lines.
						for (int k=0;k<columns.size();k++)
						{
							Object obj=columns.get(k);

							if (!(obj instanceof EntradaNote))
								continue;

							EntradaNote note2=(EntradaNote)obj;

							if (!note2.description.equalsIgnoreCase(note.description))
								continue;

							note2.addDetail(det);

							yaEsta=true;

							break;
						}

						System.out.println("yaEsta="+yaEsta);

						// Sort key: date, then movement kind
						if (!yaEsta)
						{
							// If toNumber() gives D, a transfer gets the key D*10+3. Same-day
							// movements are therefore ranked declaration 0, purchase 1, return 2,
							// transfer 3 and sale 9, which places entries ahead of sales on the
							// same date.
							insertarOrdenado(columns,times,note,note.date.toNumber()*10+3);
						}
					}
					else if (section.startsWith("VENTAS"))
					{
						int docType2=DocumentType.OTHER;

						if (docType.equals("GUIA DE DESPACHO ELECTRONICA"))
						{
							docType2=DocumentType.ELECTRONIC_DISPATCH_GUIDE;
						}
						else if (docType.equals("FACTURA"))
						{
							docType2=DocumentType.INVOICE;
						}

						// A non-numeric document name throws and aborts the whole import.
						int docNro=Integer.parseInt(docName);
						LotStockDocument invNote=new LotStockDocument();

						DetalleVD det;
						boolean yaEsta=false;

						invNote.date=fecha;
						invNote.description=docType2+" "+docName;

						// When the sale matches an existing document, the description becomes
						// "Documento". From then on only docId keeps different documents apart
						// during merging.
						DocumentRef invoiceRef=DteImporter.queryInvoice(con,(long)docNro,docType2);

						if (invoiceRef!=null)
						{
							invNote.docId=invoiceRef.id;
							invNote.description="Documento";
						}

						det=new DetalleVD();

						det.warehouse=2;
						det.productId=prod.id;
						// Sales take their quantity from column 13, while every other kind uses
						// column 12.
						det.quantity=uTotal;

						invNote.addDetail(det);

						for (int k=0;k<columns.size();k++)
						{
							Object obj=columns.get(k);

							if (!(obj instanceof LotStockDocument))
								continue;

							LotStockDocument invNote2=(LotStockDocument)obj;

							if (!invNote2.description.equalsIgnoreCase(invNote.description))
								continue;

							// Notes with equal descriptions are still kept apart when they point
							// to different documents.
							if (invNote2.docId!=invNote.docId)
								continue;

							invNote2.addDetail(det);

							yaEsta=true;

							break;
						}

						System.out.println("yaEsta="+yaEsta);

						if (!yaEsta)
						{
							insertarOrdenado(columns,times,invNote,invNote.date.toNumber()*10 + 9);
						}
					}
					else if (section.startsWith("DEVOLUC"))
					{
						EntradaNote note=new EntradaNote();
						DetalleVD det;
						boolean yaEsta=false;

						note.description=docType+" "+docName+" "+name;
						note.date=fecha;

						det=new DetalleVD();

						det.warehouse=2;
						det.productId=prod.id;
						det.quantity=cant;
						det.total=rTotal;

						note.addDetail(det);

						for (int k=0;k<columns.size();k++)
						{
							Object obj=columns.get(k);

							if (!(obj instanceof EntradaNote))
								continue;

							EntradaNote note2=(EntradaNote)obj;

							if (!note2.description.equalsIgnoreCase(note.description))
								continue;

							note2.addDetail(det);

							yaEsta=true;

							break;
						}

						System.out.println("yaEsta="+yaEsta);

						if (!yaEsta)
						{
							insertarOrdenado(columns,times,note,note.date.toNumber()*10 + 2);
						}
					}
					else if (section.startsWith("COMPRAS"))
					{
						if (docType.startsWith("DECLAR"))
						{
							EntradaNote note=new EntradaNote();
							DetalleVD det;
							boolean yaEsta=false;

							note.description=docType+" "+docName;
							note.date=fecha;

							det=new DetalleVD();

							det.warehouse=2;
							det.productId=prod.id;
							det.quantity=cant;
							det.total=rTotal;

							note.addDetail(det);

							for (int k=0;k<columns.size();k++)
							{
								Object obj=columns.get(k);

								if (!(obj instanceof EntradaNote))
									continue;

								EntradaNote note2=(EntradaNote)obj;

								if (!note2.description.equalsIgnoreCase(note.description))
									continue;

								note2.addDetail(det);

								yaEsta=true;

								break;
							}

							System.out.println("yaEsta="+yaEsta);

							if (!yaEsta)
							{
								insertarOrdenado(columns,times,note,note.date.toNumber()*10);
							}
						}
						else
						{
							int docType2=DocumentType.OTHER;

							if (docType.equals("FACTURA"))
							{
								docType2=DocumentType.INVOICE;
							}
							else if (docType.equals("GUIA DE DESPACHO"))
							{
								docType2=DocumentType.DISPATCH_GUIDE;
							}
							else if (docType.equals("GUIA DE DESPACHO ELECTRONICA"))
							{
								docType2=DocumentType.ELECTRONIC_DISPATCH_GUIDE;
							}

							int docNro=Integer.parseInt(docName);
							EntradaNote note=new EntradaNote();
							DetalleVD det;
							Supplier supplier;
							boolean yaEsta=false;

							note.date=fecha;
							note.description=docType+" "+docName;

							// The purchase document is only looked up when the supplier name,
							// after cleanName, matches an existing supplier.
							supplier=ProveedorDao.findByName(con,name);

							if (supplier!=null)
							{
								DocumentRef invoiceRef=DteImporter.queryPurchaseDocumentByKey(con,docNro,docType2,supplier.id);

								if (invoiceRef!=null)
								{
									note.docId=invoiceRef.id;
									note.description="Documento";
								}
							}

							det=new DetalleVD();

							det.warehouse=2;
							det.productId=prod.id;
							det.quantity=cant;
							det.total=rTotal;

							note.addDetail(det);

							for (int k=0;k<columns.size();k++)
							{
								Object obj=columns.get(k);

								if (!(obj instanceof EntradaNote))
									continue;

								EntradaNote note2=(EntradaNote)obj;

								if (!note2.description.equalsIgnoreCase(note.description))
									continue;

								// Purchases tied to different documents never merge, even though
								// they all share the description "Documento".
								if (note2.docId!=note.docId)
									continue;

								note2.addDetail(det);

								yaEsta=true;

								break;
							}

							System.out.println("yaEsta="+yaEsta);

							if (!yaEsta)
							{
								insertarOrdenado(columns,times,note,note.date.toNumber()*10 + 1);
							}
						}
					}
				}
			}

			{
				// Replace the vouchers already tied to a document, then store each one
				for (int i=0;i<columns.size();i++)
				{
					Object obj=columns.get(i);

					if (obj instanceof EntradaNote)
					{
						EntradaNote note=(EntradaNote)obj;

						// A voucher tied to a document replaces the one already stored for it, so
						// rerunning the import does not duplicate it. Untied vouchers are inserted
						// again on every run.
						if (note.docId>0)
						{
							int nDoc=DbHelper.queryInt(con,"SELECT numero FROM ValeEntrada WHERE idDocC="+note.docId);

							// The cross-reference rows go first, then the details, then the
							// header, so that nothing still points at rows already deleted.
							DbHelper.execute(con,"DELETE FROM CruceESVS WHERE nDocVE="+nDoc);
							DbHelper.execute(con,"DELETE FROM DetalleVE WHERE nDoc="+nDoc);
							DbHelper.execute(con,"DELETE FROM ValeEntrada WHERE numero="+nDoc);

							EntryVoucherService.insertVoucher(con,note);
						}
						else
						{
							EntryVoucherService.insertVoucher(con,note);
						}
					}
					else if (obj instanceof LotStockDocument)
					{
						LotStockDocument note=(LotStockDocument)obj;

						if (note.docId>0)
						{
							int nDoc=DbHelper.queryInt(con,"SELECT numero FROM ValeSalida WHERE idDocV="+note.docId);

							DbHelper.execute(con,"DELETE FROM CruceESVS WHERE nDoc="+nDoc);
							DbHelper.execute(con,"DELETE FROM DetalleVS WHERE nDoc="+nDoc);
							DbHelper.execute(con,"DELETE FROM ValeSalida WHERE numero="+nDoc);

							ValeSalidaDao.insertVale(con,note);
						}
						else
						{
							ValeSalidaDao.insertVale(con,note);
						}
					}
				}
			}

			DbHelper.commit(con);
		}
		catch (Exception e)
		{
			// Errors are only printed, so the user gets no message on failure.
			DbHelper.rollback(con);

			e.printStackTrace();
		}
	}

	private void restartService(ActionEvent evt)
	{
		// Confirmation is asked only when some company is open; otherwise the restart goes ahead
		// directly.
		if (!session.hasOpenCompany() || UtilI.confirm(Servidor.this,"El servicio se suspenderá momentáneamente. Desea continuar?"))
		{
			try
			{
				// If closing fails, the method stops before the dialog and leaves the list
				// untouched.
				session.closeAllLocked();
			}
			catch (Exception e)
			{
				UtilI.showError(Servidor.this,e);
				return;
			}

			new CompanyDialog(this,true,null,false);

			try
			{
				// Companies are reloaded after the dialog so the table shows any change made in
				// it.
				session.loadCompanies();
			}
			catch (Exception e)
			{
				UtilI.showError(Servidor.this,e);
				return;
			}

			loadCompaniesTable();
		}
	}
	
	private void renameCompany(ActionEvent evt)
	{
		CompanyPickerDialog dialog=new CompanyPickerDialog(this,true);

		if (dialog.getResult()==null)
			return;

		DocumentRecord record=dialog.getResult();
		
		String s=UtilI.askInput(Servidor.this,"Nuevo nombre para la empresa?\n\n("+record.name+")",record.name);
		
		if (s==null)
			return;
		
		if (!UtilI.confirm(Servidor.this,"Está seguro de cambiar el nombre de la empresa\n\nde "+record.name+"\n\na "+s+"?"))
			return;

		try
		{
			// Quotes in the new name are doubled to keep the SQL literal intact.
			DbHelper.execute(session.db,"UPDATE Empresa SET nombre='"+s.replace("'","''")+"' WHERE rut='"+record.rut+"'");
		}
		catch (Exception e)
		{
			UtilI.showError(Servidor.this,e);
			return;
		}
		
		// The in-memory name changes only after the database update succeeds.
		record.name=s;
		
		loadCompaniesTable();
	}

	private void addCompany(ActionEvent evt)
	{
		CompanyDialog f=new CompanyDialog(this,true,null,true);
		DocumentRecord record=f.getResult();
		// companies and companyOpen are parallel lists and must grow together so their indexes
		// stay aligned.
		session.companies.add(record);
		session.companyOpen.add(false);

		try
		{
			// The company just added is the last index in both lists.
			session.openCompanyIfNotClosing(session.companies.size()-1,true);
		}
		catch (Exception e)
		{
			UtilI.showError(Servidor.this,e);
			return;
		}
		
		loadCompaniesTable();
	}

}
