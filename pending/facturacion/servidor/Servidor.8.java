package facturacion.servidor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.File;
import java.math.BigDecimal;
import java.util.List;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jdom.Element;

import reutil.DataTable;
import reutil.LectorArchTab;
import reutil.Util;
import reutil.UtilI;

/**
 * Maintenance frame. Each action picks a company, opens a session as ADMIN for that RUT, and shows
 * any failure after rollback.
 */
public class Servidor extends JFrame implements ActionListener, MouseListener, WindowListener, Runnable {

    static reutil.Helper helper=null;
    private JMenuItem emptyItem;
    private JMenuItem backupMenuItem2;
    private JPanel contentPanel;
    private JMenuItem importXmlNuevosItem;
    private JMenuItem fixPeriodsItem;
    private JMenuItem loadPurchasesItem;
    private JMenuItem loadMipymeBooksItem;
    private JMenuItem clearResponsesItem;
    private JMenuItem clearPasswordsItem;
    private JMenuItem copyMenuItem;
    private JMenu menu;
    private JMenuItem filterMenuItem;


    private void loadDeposits(ActionEvent evt)  {

        CompanyPickerDialog dlg=new CompanyPickerDialog(this,true);
        if (dlg.getResult()==null) return;
        reutil.DbSession bsesion=new reutil.DbSession();
        bsesion.user ="ADMIN";
        bsesion.companyRut =dlg.getResult().rut;
        LectorArchTab lector=new LectorArchTab(new File("depositos.csv"),-1);

        DataTable dt=null;
        try { dt=lector.read(); }
        catch (Exception ex) { UtilI.showError(this,ex); return; }
        LectorArchTab lector2=new LectorArchTab(new File("inf2.csv"),-1);
        DataTable dt2=null;
        try { dt2=lector2.read(); }
        catch (Exception ex) { UtilI.showError(this,ex); return; }

        try {
            reutil.DbHelper.openConnection(bsesion);
            DataTable dt3=reutil.DbHelper.query(bsesion,"SELECT id FROM Deposito ORDER BY id DESC");

            // Every deposit row is deleted, highest id first, before any row is read back in, so
            // the table ends up holding only what depositos.csv lists.
            for (int i=0;i<dt3.rowCount();i++)
                DepositoService.deleteDeposit(bsesion,dt3.getInt(i,0));

            for (int i=0;i<dt.rowCount();i++) {
                facturacion.ent.DepositType deposito=new facturacion.ent.DepositType();
                // An empty column 0 leaves deposito.id at whatever DepositType starts it with.
                String aux=""+dt.getValue(i,0);
                if (aux.length()>0)
                    deposito.id =Util.parseNumber(aux);
                String nombBanco=""+dt.getValue(i,3);
                String nroCuenta=""+dt.getValue(i,4);
                // Column 3 (bank name) and column 4 (account number) must name an existing own
                // account, because the found account's id is read directly.
                deposito.accountId=OwnAccountDao.findByBankAndNumber(bsesion, BankRepository.queryBankIdByName(bsesion,nombBanco), nroCuenta).id;
                // Every "/" becomes "-" before parsing, so both separators are accepted.
                deposito.date =reutil.DateValue.parse((""+dt.getValue(i,1)).replace("/","-"));
                // Dots are stripped as thousands separators, so "1.250.000" becomes 1250000. A dot
                // can't act as a decimal point in this column.
                deposito.amount =new BigDecimal(Util.parseNumber((""+dt.getValue(i,5)).replace(".","")));
                deposito.description =""+dt.getValue(i,7);
                // Only the exact text "D.DOC." in column 2 gives kind 2 with linked payments. Any
                // other value gives kind 1 with one document item taken from inf2.csv.
                if ((""+dt.getValue(i,2)).equals("D.DOC.")) {
                    deposito.kind =2;
                    // The parts are cast to Integer, so column 6 must hold only comma-separated
                    // payment ids. Each linked payment is recorded at the payment's full amount,
                    // not a share of the deposit.
                    Vector v=Util.split(""+dt.getValue(i,6),",",1);
                    for (int j=0;j<v.size();j++) {
                        int idPago=(Integer)v.get(j);
                        facturacion.ent.Payment pago= Payments.queryPaymentHeader(bsesion,idPago);
                        facturacion.ent.DepositPayment detalle=new facturacion.ent.DepositPayment();
                        detalle.paymentId =idPago;
                        detalle.amount =pago.amount;
                        deposito.addPayment(detalle);
                    }
                    DepositoService.insertDeposit(bsesion,deposito);
                }
                else {
                    deposito.kind =1;
                    // Runs at most once. Each deposit that is not "D.DOC." is paired with the
                    // first remaining row of inf2.csv, so the row order of that file must match
                    // the order of those deposits in depositos.csv.
                    for (int j=0;j<=0;j++) {
                        if (j>=dt2.rowCount())
                            break;
                        // inf2.csv layout: column 2 is the document id and column 3 the amount,
                        // with no separator stripping.
                        BigDecimal monto=new BigDecimal(""+dt2.getValue(j,3));
                        facturacion.ent.DepositoItem d=new facturacion.ent.DepositoItem();
                        d.documentId =Integer.parseInt(""+dt2.getValue(j,2));
                        d.amount =monto;
                        deposito.items.add(d);
                        /// verficación
                        if (deposito.amount.compareTo(d.amount)!=0)
                            UtilI.showMessage((Window)this,"distinto!?? linea i="+i+", monto dep="+deposito.amount +", monto orig="+d.amount);
                    }
                    // Removing the row here is what advances the pairing. Without it, every
                    // deposit would take the same first row.
                    dt2.removeRow(0); // se consume la primera fila
                    DepositoService.insertDeposit(bsesion,deposito);
                }
            }

            // The connection is closed only on success. On failure the session goes to rollback
            // instead.
            reutil.DbHelper.closeConnection(bsesion);
        }
        catch (Exception ex) {
            UtilI.showError(this,reutil.DbHelper.rollback(bsesion,ex));
        }

    }

    private void importXmls(ActionEvent evt) {

        CompanyPickerDialog dlg=new CompanyPickerDialog(this,true);
        if (dlg.getResult()==null) return;
        reutil.DocumentRecord rut=dlg.getResult();

        reutil.DbSession bsesion=new reutil.DbSession();
        bsesion.user ="ADMIN";
        bsesion.companyRut =rut.rut;

        File dir=UtilI.chooseDirectory(this,"Directorio con xmls?");
        if (dir==null) return;

        File []carchs=dir.listFiles();

        try {
            // All files share one transaction, so a single failing file rolls back every import
            // from the directory.
            reutil.DbHelper.beginTransaction(bsesion);

            for (int i=0;i<carchs.length;i++) {
                File a=carchs[i];
                // Only names ending in ".xml", case-insensitive, are read. Subdirectories are not
                // entered.
                if (a.isDirectory() || !a.getName().toLowerCase().endsWith(".xml"))
                    continue;
                DteImporter.importXml(bsesion, new reutil.XmlInput(a, reutil.XmlInput.FILE),false,true);
            }

            reutil.DbHelper.commit(bsesion);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            UtilI.showError(this,reutil.DbHelper.rollback(bsesion,ex));
        }

    }

    private void clearResponses(ActionEvent evt) {

        CompanyPickerDialog dlg=new CompanyPickerDialog(this,true);
        if (dlg.getResult()==null) return;
        reutil.DocumentRecord rut=dlg.getResult();

        reutil.DbSession bsesion=new reutil.DbSession();
        bsesion.user ="ADMIN";
        bsesion.companyRut =rut.rut;

        try {
            reutil.DbHelper.beginTransaction(bsesion);

            // Detail tables are emptied before their header tables, for example SubDetalle, then
            // Detalle, then Respuesta. Keep that order when adding tables. The statements have no
            // WHERE, so each table is emptied completely.
            reutil.DbHelper.execute(bsesion,"DELETE FROM SubDetalleRespEnvios");
            reutil.DbHelper.execute(bsesion,"DELETE FROM DetalleRespEnvios");
            reutil.DbHelper.execute(bsesion,"DELETE FROM RespuestaEnvios");
            reutil.DbHelper.execute(bsesion,"DELETE FROM DetalleRespDTE");
            reutil.DbHelper.execute(bsesion,"DELETE FROM RespuestaDTEs");

            reutil.DbHelper.execute(bsesion,"DELETE FROM SubDetalleRespEnviosRec");
            reutil.DbHelper.execute(bsesion,"DELETE FROM DetalleRespEnviosRec");
            reutil.DbHelper.execute(bsesion,"DELETE FROM RespuestaEnviosRec");

            reutil.DbHelper.execute(bsesion,"DELETE FROM DetalleEnvioRecibido");
            reutil.DbHelper.execute(bsesion,"DELETE FROM EnvioRecibido");
            reutil.DbHelper.execute(bsesion,"DELETE FROM Archivodterecibido");

            reutil.DbHelper.execute(bsesion,"DELETE FROM DetalleResp19983env");
            reutil.DbHelper.execute(bsesion,"DELETE FROM Respuesta19983Env");

            reutil.DbHelper.execute(bsesion,"DELETE FROM DetalleResp19983rec");
            reutil.DbHelper.execute(bsesion,"DELETE FROM Respuesta19983rec");

            reutil.DbHelper.execute(bsesion,"DELETE FROM DetalleAcepDTERec");
            reutil.DbHelper.execute(bsesion,"DELETE FROM AcepDTERec");
            reutil.DbHelper.execute(bsesion,"DELETE FROM EmailRecibido");
            reutil.DbHelper.execute(bsesion,"DELETE FROM Casidte");


            reutil.DbHelper.commit(bsesion);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            UtilI.showError(this,reutil.DbHelper.rollback(bsesion,ex));
        }

    }

    private void importXmlNuevos(ActionEvent evt) {

        CompanyPickerDialog dlg=new CompanyPickerDialog(this,true);
        if (dlg.getResult()==null) return;
        reutil.DocumentRecord rut=dlg.getResult();

        reutil.DbSession bsesion=new reutil.DbSession();
        bsesion.user ="ADMIN";
        bsesion.companyRut =rut.rut;

        File dir=UtilI.chooseDirectory(this,"Directorio con xmls? (docs nuevos se agregarán)");
        if (dir==null) return;

        File []carchs=dir.listFiles();

        try {
            reutil.DbHelper.beginTransaction(bsesion);

            for (int i=0;i<carchs.length;i++) {
                File a=carchs[i];
                if (a.isDirectory() || !a.getName().toLowerCase().endsWith(".xml"))
                    continue;
                DteImporter.importNewXml(bsesion, new reutil.XmlInput(a, reutil.XmlInput.FILE),true,false);
            }

            reutil.DbHelper.commit(bsesion);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            UtilI.showError(this,reutil.DbHelper.rollback(bsesion,ex));
        }

    }

    private void rebuildDetails(ActionEvent evt) {

        CompanyPickerDialog dlg=new CompanyPickerDialog(this,true);
        if (dlg.getResult()==null) return;
        reutil.DocumentRecord rut=dlg.getResult();

        reutil.DbSession bsesion=new reutil.DbSession();
        bsesion.user ="ADMIN";
        bsesion.companyRut =rut.rut;

        try {
            reutil.DbHelper.beginTransaction(bsesion);
            insertLibroDetails(bsesion);
            reutil.DbHelper.commit(bsesion);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            UtilI.showError(this,reutil.DbHelper.rollback(bsesion,ex));
        }

    }

    public void insertLibroDetails(reutil.DbSession bsesion) throws Exception {
    
      // Only books that have no detail rows yet are processed, so running this again skips books
      // already filled in.
      DataTable dt=reutil.DbHelper.query(bsesion,"SELECT id FROM LibroC WHERE id NOT IN (SELECT idLibro FROM DetalleLibroC)");
	  for (int i=0;i<dt.rowCount();i++) {
		int idLibroC=dt.getInt(i,0);
		
		byte []xml=ArchiveStore.getLibroCompra(bsesion,idLibroC);
		// A book with no stored XML is skipped and stays without details.
		if (xml==null) continue;
	    org.jdom.Element raiz=reutil.XmlReader.parse(xml).getRootElement();
	    org.jdom.Namespace ns=raiz.getNamespace();
	    // Detalle elements are read under EnvioLibro in the root's namespace. nItem is the 1-based
	    // position, so the third Detalle gets nItem 3.
	    List detalles=reutil.XmlReader.getChildren(raiz.getChild("EnvioLibro",ns),"Detalle",ns);
	    for (int j=0;j<detalles.size();j++) {
		  Element actual=(Element)detalles.get(j);
		  long ndoc=reutil.XmlReader.getLong(actual.getChild("NroDoc", ns));
		  int tipoDoc=reutil.XmlReader.getInt(actual.getChild("TpoDoc", ns));
		  // The RUT is normalised by formatRut, and single quotes are doubled to keep the SQL
		  // literal intact.
		  String rutProv=Util.formatRut(reutil.XmlReader.getText(actual.getChild("RUTDoc", ns)));
		  reutil.DbHelper.execute(bsesion,"INSERT INTO DetalleLibroC (idLibro, nItem, nDoc, tipoDoc, rutProveedor) VALUES ("+idLibroC+","+(j+1)+","+ndoc+","+tipoDoc+",'"+rutProv.replace("'","''")+"')");
		}
		
	  }
      
      // Same pass for sales books, writing rutCliente instead of rutProveedor.
      dt=reutil.DbHelper.query(bsesion,"SELECT id FROM LibroV WHERE id NOT IN (SELECT idLibro FROM DetalleLibroV)");
	  for (int i=0;i<dt.rowCount();i++) {
		int idLibroV=dt.getInt(i,0);
		byte []xml=ArchiveStore.getLibroVenta(bsesion,idLibroV);
		if (xml==null) continue;
	    org.jdom.Element raiz=reutil.XmlReader.parse(xml).getRootElement();
	    org.jdom.Namespace ns=raiz.getNamespace();
	    List detalles=reutil.XmlReader.getChildren(raiz.getChild("EnvioLibro",ns),"Detalle",ns);
	    for (int j=0;j<detalles.size();j++) {
		  Element actual=(Element)detalles.get(j);
		  long ndoc=reutil.XmlReader.getLong(actual.getChild("NroDoc", ns));
		  int tipoDoc=reutil.XmlReader.getInt(actual.getChild("TpoDoc", ns));
		  String rutCli=Util.formatRut(reutil.XmlReader.getText(actual.getChild("RUTDoc", ns)));
		  reutil.DbHelper.execute(bsesion,"INSERT INTO DetalleLibroV (idLibro, nItem, nDoc, tipoDoc, rutCliente) VALUES ("+idLibroV+","+(j+1)+","+ndoc+","+tipoDoc+",'"+rutCli.replace("'","''")+"')");
		}
		
	  }
    
    }

    private void doNothing(ActionEvent evt) {
    }

    private void updateShipCodes(ActionEvent evt) {

        CompanyPickerDialog dlg=new CompanyPickerDialog(this,true);
        if (dlg.getResult()==null) return;
        reutil.DocumentRecord rut=dlg.getResult();

        reutil.DbSession bsesion=new reutil.DbSession();
        bsesion.user ="ADMIN";
        bsesion.companyRut =rut.rut;

        try {
            reutil.DbHelper.beginTransaction(bsesion);
            LectorArchTab lect=new LectorArchTab(new File("jv.txt"),1);
            DataTable t=lect.read();
            for (int i=0;i<t.rowCount();i++) {
                String m=""+t.getValue(i,0);
                // Each line's first token is the document and its last token is the send code. For
                // "g123 x 456789", doc is "g123" (a guide, number 123) and codEnv is "456789". A
                // line without a space makes substring throw.
                String doc=m.substring(0,m.indexOf(" "));
                String codEnv=m.substring(m.lastIndexOf(" ")+1);
                int tipoDoc=0;

                // Anything not starting with "g" is treated as an invoice.
                if (doc.startsWith("g"))
                    tipoDoc= facturacion.ent.DocumentType.ELECTRONIC_GUIDE;
                else
                    tipoDoc= facturacion.ent.DocumentType.ELECTRONIC_INVOICE;
                int nro=Integer.parseInt(doc.substring(1));
                int idDteGen=DteImporter.queryDocumentId(bsesion,nro,tipoDoc);
                // Every send that contains the document gets the code, not just one.
                reutil.DbHelper.execute(bsesion,"UPDATE EnvioAlSII SET codEnvio='"+codEnv.replace("'","''")+"' WHERE id IN " +
                    "(SELECT nDoc FROM DetalleEnvioAlSII WHERE idDocV="+idDteGen+")");
            }

            // Send 64 is reset to state 0 only if it is currently SENT. The loop below then
            // processes that same send.
            reutil.DbHelper.execute(bsesion,"UPDATE EnvioAlSII SET estado=0 WHERE id=64 AND estado="+ facturacion.ent.EnvioSii2.SENT);

            for (int i=64;i<=64;i++) {
                SiiSender.emptySend(bsesion, SiiSender.loadEnvioSii(bsesion,i));
            }

            reutil.DbHelper.commit(bsesion);
        }
        catch (Exception ex) {
            UtilI.showError(this,reutil.DbHelper.rollback(bsesion,ex));
        }

    }

    private void fixPeriods(java.awt.event.ActionEvent evt) {
        
        CompanyPickerDialog dlg=new CompanyPickerDialog(this,true);
        if (dlg.getResult()==null) return;
        reutil.DocumentRecord rut=dlg.getResult();

        reutil.DbSession bsesion=new reutil.DbSession();
        bsesion.user ="ADMIN";
        bsesion.companyRut =rut.rut;
        
        try {
            reutil.DbHelper.beginTransaction(bsesion);
            
            // Each purchase document whose period differs from its book's period is moved to the
            // book's period. Book id 1 is left out.
            DataTable dt=reutil.DbHelper.query(bsesion,"SELECT idDoc, b.idPC FROM FacturaC a, LibroC b, PeriodoContable c "
              +"WHERE a.idLibro=b.id AND a.idPeriodoContable=c.id AND b.idPC<>c.id AND b.id<>1");
            for (int i=0;i<dt.rowCount();i++) {
                int idDoc=dt.getInt(i,0);
                int idpc=dt.getInt(i,1);
                reutil.DbHelper.execute(bsesion,"UPDATE FacturaC SET idPeriodoContable="+idpc+" WHERE idDoc="+idDoc);
            }
            
            dt=reutil.DbHelper.query(bsesion,"SELECT idDoc, b.idPC FROM NotaCC a, LibroC b, PeriodoContable c "
              +"WHERE a.idLibro=b.id AND a.idPeriodoContable=c.id AND b.idPC<>c.id AND b.id<>1");
            for (int i=0;i<dt.rowCount();i++) {
                int idDoc=dt.getInt(i,0);
                int idpc=dt.getInt(i,1);
                reutil.DbHelper.execute(bsesion,"UPDATE NotaCC SET idPeriodoContable="+idpc+" WHERE idDoc="+idDoc);
            }
            
            dt=reutil.DbHelper.query(bsesion,"SELECT idDoc, b.idPC FROM NotaDC a, LibroC b, PeriodoContable c "
              +"WHERE a.idLibro=b.id AND a.idPeriodoContable=c.id AND b.idPC<>c.id AND b.id<>1");
            for (int i=0;i<dt.rowCount();i++) {
                int idDoc=dt.getInt(i,0);
                int idpc=dt.getInt(i,1);
                reutil.DbHelper.execute(bsesion,"UPDATE NotaDC SET idPeriodoContable="+idpc+" WHERE idDoc="+idDoc);
            }
            
            reutil.DbHelper.commit(bsesion);
        }
        catch (Exception ex) {
            UtilI.showError(this,reutil.DbHelper.rollback(bsesion,ex));
        }        
        
    }

    private void reprocessDocuments(ActionEvent evt) {

        Vector docs=new Vector();
        
        for (int i=42005;i<=42019;i++)
            docs.add(new facturacion.ent.DocumentRef(i, facturacion.ent.DocumentType.INVOICE));
        docs.add(new facturacion.ent.DocumentRef(77L, facturacion.ent.DocumentType.ELECTRONIC_GUIDE));
        docs.add(new facturacion.ent.DocumentRef(78L, facturacion.ent.DocumentType.ELECTRONIC_GUIDE));

        for (int i=51716;i<=51760;i++)
            docs.add(new facturacion.ent.DocumentRef(i, facturacion.ent.DocumentType.ELECTRONIC_INVOICE));
        
        reutil.DbSession fuente=new reutil.DbSession();
        fuente.user ="ADMIN";
        fuente.companyRut ="11.111.111-1";

        reutil.DbSession destino=new reutil.DbSession();
        destino.user ="ADMIN";
        destino.companyRut ="22.222.222-2";
        
        try {
            for (int i=0;i<docs.size();i++) {
                long idDoc=((facturacion.ent.DocumentRef)docs.get(i)).number;
                int tipoDoc=((facturacion.ent.DocumentRef)docs.get(i)).type;
                
                // These type checks are separate ifs, not else-if, so a type matching more than
                // one of them is copied once per match.
                if (facturacion.ent.DocumentType.isSalesNote(tipoDoc)) {
                    facturacion.ent.SalesNote nc=SalesNoteService.loadNote(fuente, idDoc, tipoDoc);
                    int idDocFuen=nc.id;
                    nc.references.clear();
                    SalesNoteService.insertNote(destino,nc);
                    // The insert gives the note a new id in the destination. This statement sets
                    // it back to the source id, so both sides share document ids.
                    reutil.DbHelper.execute(destino,"UPDATE DTV SET id="+idDocFuen+" WHERE id="+nc.id);                    
                }
                
                if (facturacion.ent.DocumentType.isGuide(tipoDoc)) {
                    facturacion.ent.GuiaDespacho gdv=GuiaDespachoDao2.loadGuia(fuente, idDoc, tipoDoc);
                    byte []dte=ArchiveStore.getDteGeneratedVenta(fuente,gdv.id);
                    
                    reutil.DataTable dtenv=reutil.DbHelper.query(fuente,"SELECT a.codEnvio, a.fhEnvio FROM EnvioAlSII a, DetalleEnvioAlSII b "
                          +"WHERE a.id=b.nDoc AND b.idDocV="+gdv.id);
                    reutil.DataTable dtHecho=reutil.DbHelper.query(fuente,"SELECT a.fhEnvio, a.digest, a.emailDestino FROM EnvioHecho a, DetalleEnvioHecho b "
                          +"WHERE a.id=b.idEnvio AND b.idDocV="+gdv.id);                    
                    
                    // obtener los datos de los abonos asociados
                    Vector abonos=null;
                    // Linked credits come from the exit voucher if one exists. Otherwise they come
                    // from the transfer voucher linked to the guide.
                    facturacion.ent.LotStockDocument vs=ValeSalidaDao.loadVale(fuente, gdv.id);
                    if (vs!=null)
                        abonos=facturacion.ent.AbonoAsociado.fromLines(vs.lines);
                    else
                        abonos=facturacion.ent.AbonoAsociado.fromLines(TransferVoucherDao.findLinkedDocument(fuente, gdv.id).lines);
                                        
                    int idDoc2=gdv.id;
                    long nroDoc2=gdv.number;
                    gdv.references=facturacion.ent.DocumentRef.withType(gdv.references, facturacion.ent.DocumentType.INVOICE);
                    // The number is set to 0 before insertion. The source number is not written to
                    // the destination.
                    gdv.number=0;
                    GuiaDespachoDao2.insertarGuia(destino,gdv,abonos);
                    reutil.DbHelper.execute(destino,"UPDATE DTV SET id="+idDoc2+" WHERE id="+gdv.id);                    
                    // The in-memory id is set back to the source id after the DTV update, so the
                    // send and archive steps below address the renumbered row.
                    gdv.id=idDoc2;
                    // The send steps run only when the type is electronic for the destination
                    // company and SII sending is enabled there.
                    if (facturacion.ent.DocumentType.isElectronic(destino,gdv.type) && facturacion.config.Configuracion.isSiiEnabled(destino)) {
                        gdv.envioId= SiiSender.sendDocFile(destino,gdv.asDocument());
                        
                        // Two pauses, 4 s in total, between creating the send and overwriting its
                        // timestamp and code.
                        Util.sleep(2000);
                        Util.sleep(2000);

                        // Only the first send row from the source is copied, and at least one is
                        // assumed. The invoice branch checks for this; this branch doesn't.
                        reutil.Timestamp fhEnvio=dtenv.getTimestamp(0,1);
                        String codEnvio=""+dtenv.getValue(0,0);   
                        reutil.DbHelper.execute(destino,"UPDATE EnvioAlSII SET fhEnvio="+fhEnvio.toSql()+", codEnvio='"
                            +codEnvio.replace("'","''")+"' WHERE id="+gdv.envioId);
                        
                        if (dtHecho.rowCount()>0) {
                            fhEnvio=dtHecho.getTimestamp(0,0);
                            String digest=""+dtHecho.getValue(0,1);
                            String emailDestino=""+dtHecho.getValue(0,2);
                                                                                                          
                            reutil.DbHelper.execute(destino,"UPDATE EnvioHecho SET fhEnvio="+fhEnvio.toSql()+", digest='"
                                +digest.replace("'","''")+"', emailDestino='"+emailDestino.replace("'","''")+"' WHERE id IN (SELECT idEnvio FROM DetalleEnvioHecho WHERE idDocV="+gdv.id+")");
                        }
                        
                    }
                    // The archived DTE bytes are copied from the source under the source id, not
                    // regenerated.
                    ArchiveStore.updateDteGeneratedVenta(destino,idDoc2,dte);
                    
                }
                
                if (facturacion.ent.DocumentType.isInvoice(tipoDoc)) {
                    facturacion.ent.TaxDocument fv=InvoiceService.loadInvoice(fuente, idDoc, tipoDoc);
                    byte []dte=ArchiveStore.getDteGeneratedVenta(fuente,fv.id);
                    
                    reutil.DataTable dtenv=reutil.DbHelper.query(fuente,"SELECT a.codEnvio, a.fhEnvio FROM EnvioAlSII a, DetalleEnvioAlSII b "
                      +"WHERE a.id=b.nDoc AND b.idDocV="+fv.id);
                    reutil.DataTable dtHecho=reutil.DbHelper.query(fuente,"SELECT a.fhEnvio, a.digest, a.emailDestino FROM EnvioHecho a, DetalleEnvioHecho b "
                          +"WHERE a.id=b.idEnvio AND b.idDocV="+fv.id);              
                    
                    facturacion.ent.LotStockDocument lote=ValeSalidaDao.loadVale(fuente, fv.id);
                    Vector abonos=facturacion.ent.AbonoAsociado.fromLines(lote.lines);

                    int idDocFact=fv.id;
                    long nroDoc=fv.number;
                    fv.number=0;

                    InvoiceService.persistInvoice(destino,fv,new Vector(),abonos);
                    reutil.DbHelper.execute(destino,"UPDATE DTV SET id="+idDocFact+" WHERE id="+fv.id);
                    fv.id=idDocFact;
                    if (facturacion.ent.DocumentType.isElectronic(destino,fv.type) && facturacion.config.Configuracion.isSiiEnabled(destino)) {

                        fv.envioId= SiiSender.createSiiEnvio(destino,fv);
                        if (dtenv.rowCount()==0) {
                            System.out.println("N°="+fv.number+", idDoc="+fv.id);
                            // An invoice with no send in the source skips the rest of its branch,
                            // including the archive copy below.
                            continue;
                        }
                        
                        Util.sleep(2000);
                        Util.sleep(2000);

                        reutil.Timestamp fhEnvio=dtenv.getTimestamp(0,1);
                        String codEnvio=""+dtenv.getValue(0,0);
                        reutil.DbHelper.execute(destino,"UPDATE EnvioAlSII SET fhEnvio="+fhEnvio.toSql()+", codEnvio='"
                            +codEnvio.replace("'","''")+"' WHERE id="+fv.envioId);
                            
                        if (dtHecho.rowCount()>0) {
                            fhEnvio=dtHecho.getTimestamp(0,0);
                            String digest=""+dtHecho.getValue(0,1);
                            String emailDestino=""+dtHecho.getValue(0,2);
                                                                                                          
                            reutil.DbHelper.execute(destino,"UPDATE EnvioHecho SET fhEnvio="+fhEnvio.toSql()+", digest='"
                                +digest.replace("'","''")+"', emailDestino='"+emailDestino.replace("'","''")+"' WHERE id IN (SELECT idEnvio FROM DetalleEnvioHecho WHERE idDocV="+fv.id+")");                            
                        }
                            
                                                    
                    }
                    ArchiveStore.updateDteGeneratedVenta(destino,idDocFact,dte);
                }
                
            }
        }
        catch (Exception ex) {
            // Only the destination session is rolled back. Nothing is shown to the user.
            reutil.DbHelper.rollback(destino,ex);
        }

    }
    
    public JScrollPane scrollPane;    
}
