package facturacion.servidor;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;

import reutil.LectorArchTab;
import reutil.Util;
import reutil.UtilI;

/**
 * Administrative window whose actions each run one maintenance job against a company's data,
 * opening their own DbSession as user ADMIN; most jobs ask for the company first and stop with no
 * changes if none is chosen.
 */
public class Servidor extends JFrame implements ActionListener, MouseListener, WindowListener, Runnable{
    private static ServerConfig config = null;
    static Servidor instance;
    private JLabel statusLabel;
    private JMenuItem exportTrazaMenuItem;
    private JPanel contentPanel;
    private JSeparator menuSeparator;
    private JPopupMenu.Separator menuSeparator1;
    private JPopupMenu.Separator menuSeparator2;
    private JPopupMenu.Separator menuSeparator3;
    JLabel mensajeLabel;
    private JMenuItem clasificacionMenuItem;
    private JMenuItem publicarMenuItem;
    private JMenuItem desactivarMenuItem;
    private JMenuItem desasociaMenuItem;
    private JMenuItem mantencionMenuItem;
    private JMenuItem importVentasMenuItem;
    private JMenuItem resetStockMenuItem;
    private JMenuItem notasCVMenuItem;
    private JMenuItem importComprasMenuItem;
    private JMenuItem periodosMenuItem;
    private JMenuItem cafMenuItem;
    private JMenuItem docsNuevosMenuItem;

    private void importClientes(java.awt.event.ActionEvent evt) {
        if (!UtilI.confirma(this, "Se setear\u00e1 algunos datos empresa y config.impresi\u00f3n factura p/salar. Continuar?"))
            return;
        CompanyPickerDialog dmp = new CompanyPickerDialog(this, true);
        if (dmp.getSeleccion() == null)
            return;
        reutil.DocumentRecord emp = dmp.getSeleccion();
        reutil.DbSession s = new reutil.DbSession();
            s.user = "ADMIN";
            s.companyRut = emp.rut;
            try {
                // All clients except id 1 are deactivated first. Only clients whose rut appears in
                // aaa.csv are switched back on below, so clients missing from the file stay
                // inactive.
                reutil.DbHelper.execute(s, "UPDATE Cliente SET inactivo=1 WHERE id>1");
                reutil.DataTable t = new LectorArchTab(new File("aaa.csv")).leer();
                t.normalize();
                for (int i = 0; i < t.rowCount(); i++) {
                    // Column 1 holds the rut. Rows with an empty rut, unknown clients and client 1
                    // are skipped.
                    String rut = Util.limpia("" + t.getString(i, 1)).toUpperCase();
                    if (rut.length() == 0) continue;
                    facturacion.ent.Cliente cli = ClienteService.buscaPorRut(s, Util.parseRut(rut));
                    if (cli == null || cli.id == 1) continue;
                    // Column 5 is the credit limit, with thousands dots removed: "1.500.000"
                    // becomes 1500000. If it is not numeric, the client's current credit is
                    // written back unchanged.
                    if (reutil.Numeros.esNumero("" + t.getString(i, 5), 0L))
                        cli.credito = Util.parseNumero(("" + t.getString(i, 5)).replace(".", ""));
                    // Column 6 names the payment condition. If no condition matches, the client's
                    // current one is kept.
                    facturacion.ent.CondicionPago cond = CondicionPagoService.buscar(s, "" + t.getString(i, 6));
                    if (cond != null)
                        cli.idCondicionPago = cond.id;
                    reutil.DbHelper.execute(s, "UPDATE Cliente SET inactivo=0, asegurado=1, credito=" + cli.credito + ", idCondicionPago="
                            + reutil.SqlUtil.formatId((long) cli.idCondicionPago) + " WHERE id=" + cli.id);
                }
            }
            catch (Exception ex) {
                UtilI.muestraError(this, ex);
            }
    }

private void exportTraza(java.awt.event.ActionEvent evt) {
     File f=UtilI.eligeArchivo(this,"trace?");
     if (f==null) return;
    reutil.TraceFile traceFile=new reutil.TraceFile();
        try{
            traceFile.load(f);
            // The script is always written to script.txt in the working directory, replacing any
            // earlier one.
            PrintWriter out=new PrintWriter(new File("script.txt"));
            // Autocommit is turned off first so the statements in the script apply only as far as
            // the COMMIT lines copied from the trace.
            out.println("SET AUTOCOMMIT FALSE;");
            for (int i=0;i<traceFile.entries.size();i++){
                String cmd=(String)traceFile.entries.get(i);
                if(!cmd.startsWith("/*")) continue;
                cmd=cmd.substring(cmd.indexOf("*/")+2);
                if(!cmd.startsWith("UPDATE ") && !cmd.startsWith("INSERT ") &&
                    !cmd.startsWith("DELETE") && !cmd.startsWith("COMMIT") &&
                    !cmd.startsWith("ROLLBACK")) 
                    continue;
                // decodifica los escapes unicode del comando
                int ind=-1;
                while(true){
                     ind=cmd.indexOf("\\u",ind+1);
                    if(ind==-1) break;
                    try{
                        int ch=Integer.parseInt(cmd.substring(ind+2,ind+6),16);
                        cmd=cmd.substring(0,ind)+(char)ch+cmd.substring(ind+6);
                    }
                    catch(Exception ex){   }
                }
                out.println(cmd);
            }
            out.close();
            
        } 
    
        catch(Exception ex) { UtilI.muestraError(this,ex);}
}            


    private void importDiccionario(java.awt.event.ActionEvent evt) {                                                             
    }                                                            

    private void ajustaFechas(java.awt.event.ActionEvent evt) {                                                
        new HourAdjustDialog(this,false);
    }             

    /**
     * This is the mouse-click path to the same hour adjustment dialog that the menu action opens.
     */
    private void ajustaFechasClick(java.awt.event.MouseEvent evt) 
    {                              
        new HourAdjustDialog(this,false);
    }                                      

    private void importPagosCsv(java.awt.event.ActionEvent evt) {                                                            
        reutil.DbSession s=new reutil.DbSession();
                s.user="ADMIN";
                // This import always uses this fixed company rut rather than asking for a company.
                s.companyRut="99.999.999-9";
                try{
                    reutil.DbHelper.begin(s);
                    reutil.DataTable t=new LectorArchTab(new File("pagos.csv") ,-1).leer();
                    // Row 0 is taken as the header and skipped.
                    for (int i=1;i<t.rowCount();i++){
                        if(!t.isPresent(i,8)) continue;
                        int  numDep=Integer.parseInt(""+t.getString(i,8));
                        // These deposit numbers are left out of the import.
                        if(numDep==415 || numDep==186 || numDep==222 || numDep==352) continue;
                        System.out.println("" + numDep);
                        facturacion.ent.Payment p= new facturacion.ent.Payment();
                        // Only the first 10 characters of column 10 are used, with slashes changed
                        // to dashes before parsing.
                        p.fecha = reutil.DateValue.parse(("" + t.getString(i, 10)).substring(0, 10).replace("/", "-"));
                        String cod=""+t.getString(i,12);
                        // Column 12 picks the payment form. CHQ is a check drawn on the bank found
                        // by name, VIR is a transfer into the default own account, and any other
                        // code is cash with no instrument.
                        if (cod.equals("CHQ")){
                            p.formaPago ="CH";
                            p.instrumento=new facturacion.ent.PaymentInstrument();
                            p.instrumento.idBanco=BankRepository.queryBankIdByName(s, "BCI");
                        }
                        else if(cod.equals("VIR")){
                            p.formaPago = "TR";
                            p.instrumento=new facturacion.ent.PaymentInstrument();
                            p.instrumento.idCuenta = OwnAccountDao.findDefaultTRC(s).id;
                        }
                        else p.formaPago = "EF";
                        
                        int ini;
                        // Consecutive rows with the same deposit number in column 8 become one
                        // payment. The file must keep each deposit's rows together, because a
                        // deposit that shows up again further down becomes a separate payment.
                        for(ini=i;ini<t.rowCount();ini++){
                            if(!t.isPresent(ini, 8)) break;
                            if(Integer.parseInt(""+t.getString(ini,8))!=numDep) {
                                System.out.println("aki1");
                                break;
                            }
                            if (!t.isPresent(ini, 14)) {System.out.println("aki2"); break;}
                            int nDoc = Integer.parseInt("" + t.getString(ini, 14));
                             facturacion.ent.DetallePago dp=new facturacion.ent.DetallePago();
                             dp.monto=new BigDecimal(""+t.getString(ini,9));
                             int tipo = facturacion.ent.DocumentType.FACTURA_ELECTRONICA;
                             // Document numbers below 1000 are looked up as paper invoices and all
                             // others as electronic invoices. A missing invoice throws, so the
                             // commit further down is never reached.
                             if (nDoc < 1000) tipo = facturacion.ent.DocumentType.FACTURA;
                            facturacion.ent.DocumentRef ftv=DteImporter.queryInvoice(s,(long) nDoc,tipo);
                            if(ftv==null)
                                throw new reutil.AppException("No encuentra " + facturacion.ent.DocumentType.nombre(tipo) +" "+nDoc);
                            dp.idDoc=ftv.idDoc;
                            // The payment's client is taken from the last invoice read, so all
                            // invoices in one deposit are expected to belong to the same client.
                            p.idCliente=ftv.idCliente;
                            System.out.println(facturacion.ent.DocumentType.nombre(tipo) + " " + nDoc);
                             p.detalles.add(dp);
                             // en estos documentos se paga el total del documento y la diferencia va a un documento aparte
                             if(nDoc==2855 || nDoc==2911 || nDoc==2533 || nDoc==2854){
                                 // The invoice is credited only up to its total, and the rest of
                                 // the row's amount goes to the client's surplus document. For
                                 // example, a row of 120 on an invoice totalling 100 gives details
                                 // of 100 and 20.
                                 BigDecimal bd = dp.monto;
                                 dp.monto = ftv.total;
                                 facturacion.ent.DetallePago dp2 = new facturacion.ent.DetallePago();
                                 dp2.monto = bd.subtract(dp.monto);
                                 dp2.idDoc = Payments.querySurplusDocId(s, ftv.idCliente);
                                 p.detalles.add(dp2);
                             }
                            // The outer loop resumes at the row after the last one added. A row
                            // that ends the group is left in place, so the next outer pass starts
                            // a new payment with it.
                            i=ini;
                        } // documentos de cada depósito
                        // A deposit whose first row has no document number in column 14 adds no
                        // details and is skipped.
                        if(p.detalles.size()==0) continue;
                        // The payment total is the sum of its details, including any surplus
                        // detail.
                        for (int j=0;j<p.detalles.size();j++)
                            p.total = p.total.add(((facturacion.ent.DetallePago) p.detalles.get(j)).monto);
                        // A check instrument takes the payment date.
                        if(p.formaPago.equals("CH")) p.instrumento.fecha = p.fecha;
                        Payments.savePayment(s,p);
                    }// por cada pago
                    reutil.DbHelper.commit(s);
                }
                catch(Exception ex)   {      UtilI.muestraError(this,reutil.DbHelper.buildErrorMessage(s,ex));}
        
    }                                                           

    private void syncClasificacion(java.awt.event.ActionEvent evt) {                                                            
        try {
            String endPoint = UtilI.pideTexto(this, "con que dirección?", "www.servidor.example:33995");
            if (endPoint == null)
                return;
            
            Service.create(new URL("http://" + endPoint + "/ws/ComExt?wsdl"),
                    new QName("http://reutil3/", "ComExtService"));
            System.out.println("leyendo clasificación");
            String re = null;
            System.out.println(re);
            reutil.XmlReader.save(reutil.XmlReader.decode(re, "ISO-8859-1"), "copia_de_prods.xml");
        }
        catch (Exception ex) {
            UtilI.muestraError(this, ex);
        }
}                                                           

    private void publicarServidor(java.awt.event.ActionEvent evt) {                                                             
    String endPoint=UtilI.pideTexto(this,"se publicará como:? (por ejemplo: www.jaimito.com:1234, o 127.0.0.1:2345)", ServerConfig.hostName + ":33995");
        if(endPoint==null || endPoint.length()==0) return;
    }                                                            

    private void desactivarServidor(java.awt.event.ActionEvent evt) {                                                                
        // Util.activo is set to 0 here, and no code in this class sets it back to active.
        Util.activo=0;
        UtilI.informa(this,"Desactivado. Para volver a activarlo favor prender nuevamente layla-servidor.");
    }                                                               

    private void desasociaCliente(java.awt.event.ActionEvent evt) {                                                            
       new CustomerBranchDeleteDialog(this,false);
    }                                                           

    private void abrirMantencion(java.awt.event.ActionEvent evt) {
        new MaintenanceDialog(this, false);
    }

    private void importXmlVentas(java.awt.event.ActionEvent evt) {                                                           
        CompanyPickerDialog dmp = new CompanyPickerDialog(this, true);
        if (dmp.getSeleccion() == null)
            return;
        reutil.DocumentRecord emp = dmp.getSeleccion();

            
        reutil.DbSession s=new reutil.DbSession();
            s.user="ADMIN";
            
            s.companyRut=emp.rut;
            File dir = UtilI.eligeDirectorio(this, "Directorio con xmls?");
            if (dir == null)
                return;
            File[] fs = dir.listFiles();
           
            try{ 
                reutil.DbHelper.begin(s);
                // Only regular files ending in .xml, in any letter case, are imported. All files
                // are loaded in one transaction, so a failing file stops the commit for the rest.
                for (int i=0;i<fs.length;i++){
                File f=fs[i];
                if (f.isDirectory()) continue;
                    if(!f.getName().toLowerCase().endsWith(".xml")) continue;
                    DteImporter.importDteFile(s, new reutil.TraceFile(f, reutil.TraceFile.FILE_MODE), false, false);
                }
                reutil.DbHelper.commit(s);
            }
            catch(Exception ex)   {                         ex.printStackTrace();
                                      UtilI.muestraError(this,reutil.DbHelper.buildErrorMessage(s,ex));}
        
    }                                                          

    private void resetStockDatos(java.awt.event.ActionEvent evt) {                                                            
    CompanyPickerDialog dmp = new CompanyPickerDialog(this, true);
        if (dmp.getSeleccion() == null)
            return;
        reutil.DocumentRecord emp = dmp.getSeleccion();
        reutil.DbSession s = new reutil.DbSession();
            s.user = "ADMIN";
            s.companyRut = emp.rut;
            try {
                // The whole reset runs in one transaction and is committed only after every
                // delete, counter reset and invoice removal has succeeded.
                reutil.DbHelper.begin(s);
                // The stock cost, cross-reference, detail and revision rows are emptied first.
                // After that, the voucher and inventory counters and all stock figures are set
                // back to zero to match.
                reutil.DbHelper.execute(s, "DELETE FROM StockPrecioVale");
                reutil.DbHelper.execute(s, "DELETE FROM StockPrecio");
                reutil.DbHelper.execute(s, "DELETE FROM CruceESVS");
                reutil.DbHelper.execute(s, "DELETE FROM CruceESVA");
                reutil.DbHelper.execute(s, "DELETE FROM DetalleTI");
                reutil.DbHelper.execute(s, "DELETE FROM DetalleVA");
                reutil.DbHelper.execute(s, "DELETE FROM DetalleVE");
                reutil.DbHelper.execute(s, "DELETE FROM DetalleVS");
                reutil.DbHelper.execute(s, "DELETE FROM DetalleVT");
                reutil.DbHelper.execute(s, "DELETE FROM DetalleRVS");
                reutil.DbHelper.execute(s, "DELETE FROM DetalleRVE");
                reutil.DbHelper.execute(s, "DELETE FROM DetalleRVA");
                reutil.DbHelper.execute(s, "DELETE FROM DetalleRVT");
                reutil.DbHelper.execute(s, "DELETE FROM DetalleRTI");
                reutil.DbHelper.execute(s, "DELETE FROM RevisionVS");
                reutil.DbHelper.execute(s, "DELETE FROM RevisionVE");
                reutil.DbHelper.execute(s, "DELETE FROM RevisionVT");
                reutil.DbHelper.execute(s, "DELETE FROM RevisionVA");
                reutil.DbHelper.execute(s, "DELETE FROM RevisionTI");
                reutil.DbHelper.execute(s, "UPDATE ValeEntrada SET nItems=0, nRevisiones=0");
                reutil.DbHelper.execute(s, "UPDATE ValeAjuste SET nItems=0, nRevisiones=0");
                reutil.DbHelper.execute(s, "UPDATE ValeSalida SET nItems=0, nRevisiones=0");
                reutil.DbHelper.execute(s, "UPDATE ValeTraspaso SET nItems=0, nRevisiones=0");
                reutil.DbHelper.execute(s, "UPDATE TomaInventario SET nRevisiones=0");
                reutil.DbHelper.execute(s, "UPDATE ProdBod SET stock=0");
                reutil.DbHelper.execute(s,"UPDATE Producto SET stock=0");
                reutil.DbHelper.execute(s, "DELETE FROM DetalleCC");
                reutil.DbHelper.execute(s, "DELETE FROM CorreccionCosto");


                
                
                // Invoices are processed from the highest idDoc down.
                reutil.DataTable t = reutil.DbHelper.query(s, "SELECT numero, tipo, idDoc, anulada FROM FacturaV ORDER BY idDoc DESC");
                for (int i = 0; i < t.rowCount(); i++) {
                    int numero = t.getInt(i, 0);
                    int tipo = t.getInt(i, 1);
                    int idDoc = t.getInt(i, 2);
                    boolean anuladaf = t.getInt(i, 3) == 1;
                    if (anuladaf)
                        InvoiceService.deleteInvoiceInternal(s, numero, tipo);
                    
                    // aqui borro pagos
                    Vector pagos = Payments.getPaymentsForDocument(s, idDoc);
                    for (int j = 0; j < pagos.size(); j++) {
                        facturacion.ent.Payment p = (facturacion.ent.Payment) pagos.get(j);
                        // A deposit that holds the payment is removed before the payment itself.
                        facturacion.ent.DepositType dep = DepositoService.cargarDepositoPorPago(s, p.id);
                        if (dep != null)
                            DepositoService.eliminarDepositoInterno(s, dep.id);
                        Payments.deletePaymentRecord(s, p.id);
                    }
                    InvoiceService.deleteInvoiceInternal(s, numero, tipo);

                }
                reutil.DbHelper.commit(s);
                
            }
            catch(Exception ex){
                ex.printStackTrace();
                 UtilI.muestraError(this,reutil.DbHelper.buildErrorMessage(s,ex));
            }
    }                                                           

    private void regenerarNotasCV(java.awt.event.ActionEvent evt) {                                                           
        CompanyPickerDialog dmp = new CompanyPickerDialog(this, true);
        if (dmp.getSeleccion() == null)
            return;
        reutil.DocumentRecord emp = dmp.getSeleccion();
        reutil.DbSession s = new reutil.DbSession();
            s.user = "ADMIN";
            s.companyRut = emp.rut;
            try {
                reutil.DbHelper.begin(s);
                // Only electronic credit notes are handled, in ascending number order. Their
                // linked payments and deposits are removed before each note is regenerated.
                reutil.DataTable t = reutil.DbHelper.query(s, "SELECT numero, tipo, idDoc FROM NotaCV WHERE tipo="+facturacion.ent.DocumentType.NOTA_CREDITO_ELECTRONICA+" ORDER BY numero");
                for (int i = 0; i < t.rowCount(); i++) {
                    int numero = t.getInt(i, 0);
                    int tipo = t.getInt(i, 1);
                    int idDoc = t.getInt(i, 2);
                        Vector pagos = Payments.queryCreditNoteIds(s, idDoc);
                        for (int j = 0; j < pagos.size(); j++) {
                            int idp = (Integer) pagos.get(j);
                            facturacion.ent.DepositType dep = DepositoService.cargarDepositoPorPago(s, idp);
                            if (dep != null)
                                DepositoService.eliminarDepositoInterno(s, dep.id);
                            Payments.deletePaymentRecord(s, idp);
                        }
                    CreditNoteManager.regenera(s, new facturacion.ent.DocumentRef(idDoc, numero, tipo));

                }

                
                reutil.DbHelper.commit(s);
                
            }
            catch(Exception ex){
                ex.printStackTrace();
                 UtilI.muestraError(this,reutil.DbHelper.buildErrorMessage(s,ex));
            }
    }                                                          

    private void importXmlCompras(java.awt.event.ActionEvent evt) {                                                           
        CompanyPickerDialog dmp = new CompanyPickerDialog(this, true);
        if (dmp.getSeleccion() == null)
            return;
        reutil.DocumentRecord emp = dmp.getSeleccion();
        reutil.DbSession s = new reutil.DbSession();
            s.user = "ADMIN";
            
            s.companyRut=emp.rut;
            File dir = UtilI.eligeDirectorio(this, "Directorio con xmls c/compras?");
            if (dir == null)
                return;
            File[] fs = dir.listFiles();
           
            try{ 
                reutil.DbHelper.begin(s);
                for (int i=0;i<fs.length;i++){
                File f=fs[i];
                if (f.isDirectory()) continue;
                    if(!f.getName().toLowerCase().endsWith(".xml")) continue;
                    // Purchase XMLs go through importDte, all under one commit.
                    DteImporter.importDte(s, new reutil.TraceFile(f, reutil.TraceFile.FILE_MODE));
                }
                reutil.DbHelper.commit(s);
            }
            catch(Exception ex)   {                         ex.printStackTrace();
                                      UtilI.muestraError(this,reutil.DbHelper.buildErrorMessage(s,ex));}
        
    }                                                          

    private void cargarPeriodosXml(java.awt.event.ActionEvent evt) {                                                              
        CompanyPickerDialog dmp = new CompanyPickerDialog(this, true);
        if (dmp.getSeleccion() == null)
            return;
        reutil.DocumentRecord emp = dmp.getSeleccion();
	reutil.DbSession s=new reutil.DbSession();
                s.user="ADMIN";
                s.companyRut=emp.rut;
		// The question is asked before the directory is chosen. The answer controls whether
		// existing documents are reassigned to books before the XML import.
		boolean primeraVez = UtilI.confirma(this, "ES LA PRIMERA CARGA?");
		File dir=UtilI.eligeDirectorio(this,"Directorio con xmls?");
		if (dir==null) return;
		File[] fs = dir.listFiles();
            try{
                reutil.DbHelper.begin(s);
                if (primeraVez) {
                    // Only periods with id above 1 are reassigned.
                    reutil.DataTable t = reutil.DbHelper.query(s, "SELECT id, mes, ano FROM PeriodoContable WHERE id>1");
                    for (int i = 0; i < t.rowCount(); i++) {
                        int idp = t.getInt(i, 0);
                        int mes = t.getInt(i, 1);
                        int ano = t.getInt(i, 2);
                        // The book key is ano*100+mes, so month 7 gives a key ending in 07. Sales
                        // documents are assigned to the sales book and purchase documents to the
                        // purchase book of the same month.
                        int idLibro = SalesBookService.ensureLibro(s, ano * 100 + mes);
                        int idLibroC = PurchaseLedgerService.ensureBookForMonth(s, ano * 100 + mes);
                        reutil.DbHelper.execute(s, "UPDATE FacturaV SET idLibro=" + idLibro + " WHERE idPeriodoContable=" + idp);
                        reutil.DbHelper.execute(s, "UPDATE FacturaCV SET idLibro=" + idLibro + " WHERE idPeriodoContable=" + idp);
                        reutil.DbHelper.execute(s, "UPDATE NotaCV SET idLibro=" + idLibro + " WHERE idPeriodoContable=" + idp);
                        reutil.DbHelper.execute(s, "UPDATE NotaDV SET idLibro=" + idLibro + " WHERE idPeriodoContable=" + idp);
                        reutil.DbHelper.execute(s, "UPDATE FacturaC SET idLibro=" + idLibroC + " WHERE idPeriodoContable=" + idp);
                        reutil.DbHelper.execute(s, "UPDATE FacturaCC SET idLibro=" + idLibroC + " WHERE idPeriodoContable=" + idp);
                        reutil.DbHelper.execute(s, "UPDATE NotaCC SET idLibro=" + idLibroC + " WHERE idPeriodoContable=" + idp);
                        reutil.DbHelper.execute(s, "UPDATE NotaDC SET idLibro=" + idLibroC + " WHERE idPeriodoContable=" + idp);
                    }
                }
                for (int i = 0; i < fs.length; i++) {
                    File f = fs[i];
                    if (f.isDirectory()) continue;
                    if (!f.getName().toLowerCase().endsWith(".xml")) continue;
                    DteImporter.importDteContable(s, new reutil.TraceFile(f, reutil.TraceFile.FILE_MODE));
                }
                // Accounting periods are synchronized after all files are imported and before the
                // single commit. Any failure rolls back both the reassignment and the import.
                syncAccountingPeriods(s);
                reutil.DbHelper.commit(s);
            }
            catch(Exception ex){
                reutil.DbHelper.rollback(s);
                 UtilI.muestraError(this,ex);
            }
    }                                                             

    private void actualizarCaf(java.awt.event.ActionEvent evt) {                                                     

        CompanyPickerDialog dmp = new CompanyPickerDialog(this, true);
        if (dmp.getSeleccion() == null)
            return;
        reutil.DocumentRecord emp = dmp.getSeleccion();
        reutil.DbSession s = new reutil.DbSession();
            s.user = "ADMIN";
            s.companyRut = emp.rut;
            try {
                reutil.DbHelper.begin(s);
                reutil.DataTable cafs = reutil.DbHelper.query(s, "SELECT id, tipoDoc, desde, hasta FROM CAF");
                for (int i = 0; i < cafs.rowCount(); i++) {
                    int idcaf = cafs.getInt(i, 0);
                    int tp = cafs.getInt(i, 1);
                    int desde = cafs.getInt(i, 2);
                    int hasta = cafs.getInt(i, 3);
                    // Every DTV row of the same type whose number lies inside the CAF range, with
                    // both ends included, counts as used.
                    reutil.DataTable t = reutil.DbHelper.query(s, "SELECT id FROM DTV WHERE tipoDoc=" + tp + " AND nDoc>=" + desde + " AND nDoc<=" + hasta);
                    // Available count is the size of the range minus the numbers already used. For
                    // example, desde 101 and hasta 200 with 30 documents gives 100 - 30 = 70.
                    reutil.DbHelper.execute(s, "UPDATE CAF SET cantDisp=" + (hasta-desde+1-t.rowCount()) + " WHERE id=" + idcaf);
                }
                reutil.DbHelper.commit(s);
            }
            catch (Exception ex) {
                reutil.DbHelper.rollback(s);
                UtilI.muestraError(this, ex);
            }

    }                                                    

    private void importXmlDocsNuevos(java.awt.event.ActionEvent evt) {                                                                     
        CompanyPickerDialog dmp = new CompanyPickerDialog(this, true);
        if (dmp.getSeleccion() == null)
            return;
        reutil.DocumentRecord emp = dmp.getSeleccion();
        reutil.DbSession s = new reutil.DbSession();
            s.user = "ADMIN";
            s.companyRut = emp.rut;
            File dir = UtilI.eligeDirectorio(this, "Directorio con xmls? (docs nuevos se agregarán)");
            if (dir == null)
                return;
            File[] fs = dir.listFiles();
            try {
                reutil.DbHelper.begin(s);
                for (int i = 0; i < fs.length; i++) {
                    File f = fs[i];
                    if (f.isDirectory()) continue;
                    if (!f.getName().toLowerCase().endsWith(".xml")) continue;
                    // This is the same loop as the sales XML import, except that the third
                    // argument to importDteFile is true here.
                    DteImporter.importDteFile(s, new reutil.TraceFile(f, reutil.TraceFile.FILE_MODE), true, false);
                }
                reutil.DbHelper.commit(s);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                UtilI.muestraError(this, reutil.DbHelper.buildErrorMessage(s, ex));
            }

    }                                                                    
}
