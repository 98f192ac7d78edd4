package facturacion.servidor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.File;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import org.jdom.Document;
import org.jdom.Element;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.UtilI;
import facturacion.ent.CreditNoteRetention;
import facturacion.ent.DocTax;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.Impuesto;
import facturacion.ent.Retencion;
import facturacion.ent.TaxDocument;

/**
 * Swing frame whose menu actions run one-off maintenance tasks on company data. Each action builds
 * its own DbSession as ADMIN for the company it works on.
 */
public class Servidor extends JFrame implements ActionListener, MouseListener, WindowListener, Runnable {

  static reutil.NativeBridge dll = null;
  private static ActualizadorBaseDatos app = null;

  private JMenu menArchivos;
  private JMenuItem menImportarXML;

  private JPanel jContentPane;

  private JMenuItem menReprocesarDTERecibidos;
  private JMenuItem menReconstruirInformes;
  private JMenuItem closeConnectionItem;
  private JMenuItem reprocessManagedBooksCountMenuItem;
  private JMenuItem importarMenuItem;
  private JMenuItem delRespuestasMenuItem;
  private JMenuItem connectionConfigItem;

  private void closeConnection(ActionEvent e) {
    reutil.DbHelper.closeConnection();
  }

  /**
   * Doubles single quotes so the value can sit inside a SQL string literal, e.g. a'b becomes a''b.
   * Null returns null.
   */
  private static String sqlText(String s) {
    return s == null ? null : s.replace("'", "''");
  }

  /**
   * Rebuilds the tax and retention rows of received purchases from their stored DTE XML, for one
   * picked company. Closing the picker without a choice does nothing.
   */
  private void reprocessReceivedDte(ActionEvent e) {
    CompanyPickerDialog d = new CompanyPickerDialog(Servidor.this,true);
    if (d.getResult() == null) return;
    
    DocumentRecord c = d.getResult();
    
    DbSession dbSession = new DbSession();
    dbSession.userName = "ADMIN";
    dbSession.companyRut = c.rut;
  
    try {
      reutil.DbHelper.beginTransaction(dbSession);

        // documentos recibidos ya enlazados a una compra, más los casi-DTE que coinciden con una compra
        reutil.DataTable dt = reutil.DbHelper.query(
                dbSession,
                "SELECT NULL, a.idDocC "
                + "FROM ArchivoDTERecibido a "
                + "WHERE a.idDocC IS NOT NULL "
                + "UNION ALL "
                + "SELECT b.id, c.idDoc "
                + "FROM ArchivoDTERecibido a, CasiDTE b, FacturaC c, Proveedor d "
                + "WHERE a.idCasiDTE=b.id "
                + "AND b.nDoc=c.numero "
                + "AND b.tipoDoc=c.tipo "
                + "AND c.idProveedor=d.id "
                + "AND b.rutProveedor=d.rut "
                + "AND a.idDocC IS NULL"
                );
        
        for (int i = 0; i < dt.rowCount(); i++) {
          int idC = dt.getInt(i, 1);
          int idCasi;
          
          byte dteBytes[] ;
          // The first SELECT of the union puts NULL in column 0. Rows with 0 there are treated as
          // already linked and are read by purchase id. Any other value is a CasiDTE id.
          if (dt.getInt(i, 0) == 0) {
            dteBytes = ArchiveStore.getReceivedDteCompra(dbSession,idC);
          } else {
            idCasi = dt.getInt(i, 0);
            dteBytes = ArchiveStore.getReceivedDteByCasi(dbSession,idCasi);
          }
          
          Element dteE = reutil.XmlReader.parseElement(dteBytes);
          Element docE = dteE.getChild("Documento",dteE.getNamespace());
          TaxDocument doc = new TaxDocument();
          doc.loadFromXml(docE); 
          
            DocumentRef purcRef0 = DteImporter.queryPurchaseDocument(
                    dbSession,
                    idC
                    );
            
            // The supplier comes from the matched purchase and is set before recalculate runs.
            doc.supplierId = purcRef0.supplierId;
            doc.recalculate();
            
          // Types that are neither invoices nor credit notes are parsed but write nothing.
          if (DocumentType.isInvoice(doc.docType)) {
            
            // Existing tax and retention rows for the purchase are deleted before the inserts.
            // This lets reprocessing the same document replace its rows instead of duplicating
            // them.
            reutil.DbHelper.execute(
                    dbSession,
                    "DELETE FROM ImpDocFC "
                        + "WHERE nDoc=" + purcRef0.number 
                        + " AND tipoDoc=" + purcRef0.docType
                        + " AND idProveedor=" + purcRef0.supplierId
                    );
            reutil.DbHelper.execute(
                    dbSession,
                    "DELETE FROM RetDocFC "
                        + "WHERE nDoc=" + purcRef0.number 
                        + " AND tipoDoc=" + purcRef0.docType
                        + " AND idProveedor=" + purcRef0.supplierId
                    );

            for (int j=0;j<doc.totals.taxes.size();j++) {
              DocTax impDoc = (DocTax)doc.totals.taxes.get(j);
              
              Impuesto envTax = TaxDataAccess.loadTaxByCode(dbSession,impDoc.siiCode);
              
              // When no tax matches the code, taxId keeps whatever value the document already
              // held.
              if (envTax != null) impDoc.taxId = envTax.id;
              
          reutil.DbHelper.execute(
                dbSession, 
          "INSERT INTO ImpDocFC (nDoc, tipoDoc, idProveedor, idImpuesto, codigoSII, "
                  + "monto, porcentaje) VALUES ("
                      + impDoc.docNumber + ", "
                      + impDoc.docType + ", "
                      + impDoc.supplierId + ", "
                      + reutil.SqlFormat.formatId(impDoc.taxId) + ", "
                      + "'" + sqlText(impDoc.siiCode) + "', "
                      + impDoc.amount + ", "
                      + impDoc.rate
                      + ")");                            
            }
            
            for (int j=0;j<doc.totals.retentions.size();j++) {
              CreditNoteRetention ret = (CreditNoteRetention)doc.totals.retentions.get(j);
              
              Retencion b = RetencionDao.findRetencionByCodigo(dbSession, ret.siiCode);
              if (b != null) ret.retentionId = b.id;
              
          reutil.DbHelper.execute(
                dbSession, 
          "INSERT INTO RetDocFC (nDoc, tipoDoc, idProveedor, idRetencion, codigoSII, "
                  + "monto, porcentaje) VALUES ("
                      + ret.docNumber + ", "
                      + ret.docType + ", "
                      + ret.supplierId + ", "
                      + reutil.SqlFormat.formatId(ret.retentionId) + ", "
                      + "'" + sqlText(ret.siiCode) + "', "
                      + ret.amount + ", "
                      + ret.rate
                      + ")");                            
                      
            }
        } else if (DocumentType.isCreditNote(doc.docType)) {
            reutil.DbHelper.execute(
                    dbSession,
                    "DELETE FROM ImpDocNCC "
                        + "WHERE nDoc=" + purcRef0.number 
                        + " AND tipoDoc=" + purcRef0.docType
                        + " AND idProveedor=" + purcRef0.supplierId
                    );
            reutil.DbHelper.execute(
                    dbSession,
                    "DELETE FROM RetDocNCC "
                        + "WHERE nDoc=" + purcRef0.number 
                        + " AND tipoDoc=" + purcRef0.docType
                        + " AND idProveedor=" + purcRef0.supplierId
                    );
            
            for (int j=0;j<doc.totals.taxes.size();j++) {
              DocTax impDoc = (DocTax)doc.totals.taxes.get(j);
              
              Impuesto envTax = TaxDataAccess.loadTaxByCode(dbSession,impDoc.siiCode);
              
              if (envTax != null) impDoc.taxId = envTax.id;
              
          reutil.DbHelper.execute(
                dbSession, 
          "INSERT INTO ImpDocNCC (nDoc, tipoDoc, idProveedor, idImpuesto, codigoSII, "
                  + "monto, porcentaje) VALUES ("
                      + impDoc.docNumber + ", "
                      + impDoc.docType + ", "
                      + impDoc.supplierId + ", "
                      + reutil.SqlFormat.formatId(impDoc.taxId) + ", "
                      + "'" + sqlText(impDoc.siiCode) + "', "
                      + impDoc.amount + ", "
                      + impDoc.rate
                      + ")");                            
            }
            
            for (int j=0;j<doc.totals.retentions.size();j++) {
              CreditNoteRetention ret = (CreditNoteRetention)doc.totals.retentions.get(j);
              
              Retencion b = RetencionDao.findRetencionByCodigo(dbSession, ret.siiCode);
              if (b != null) ret.retentionId = b.id;
              
          reutil.DbHelper.execute(
                dbSession, 
          "INSERT INTO RetDocNCC (nDoc, tipoDoc, idProveedor, idRetencion, codigoSII, "
                  + "monto, porcentaje) VALUES ("
                      + ret.docNumber + ", "
                      + ret.docType + ", "
                      + ret.supplierId + ", "
                      + reutil.SqlFormat.formatId(ret.retentionId) + ", "
                      + "'" + sqlText(ret.siiCode) + "', "
                      + ret.amount + ", "
                      + ret.rate
                      + ")");                            
                      
            }

        }
        
        }
      
      // All rows share one transaction. A failure on any document rolls back every earlier
      // document too.
      reutil.DbHelper.commit(dbSession);
      
    } catch (Exception er) {
      reutil.UtilI.showError(Servidor.this, reutil.DbHelper.rollback(dbSession, er));
    }
    
  }

  /**
   * Runs the accounting-period sync outside a transaction. "Listo." appears only when it finishes
   * without an exception.
   */
  private void rebuildData(ActionEvent e) {
    CompanyPickerDialog d = new CompanyPickerDialog(Servidor.this,true);
    if (d.getResult() == null) return;
    
    DocumentRecord c = d.getResult();
    
    DbSession dbSession = new DbSession();
    dbSession.userName = "ADMIN";
    dbSession.companyRut = c.rut;
  
    try {
      ActualizadorBaseDatos.syncAccountingPeriods(dbSession);
    } catch (Exception er) {
      reutil.UtilI.showError(this, er);
      return;
    }
    
    reutil.UtilI.showMessage(this, "Listo.");
  }

  
  /**
   * Stores the DTE element found in the chosen EnvioDTE file, as ISO-8859-1 bytes, as the
   * generated XML of the sale loaded here. Cancelling the file chooser does nothing.
   */
  private void importEnvioDte(ActionEvent e) {
    File f = reutil.UtilI.chooseFile(this, "XML de EnvioDTE?");
    if (f == null) {
      return;
    }
    DbSession dbSession = new DbSession();
    dbSession.userName = "ADMIN";
    dbSession.companyRut = "76.000.001-1";
    try {
      
      int idDoc = 111;
      
      TaxDocument doc = InvoiceService.loadInvoice(dbSession, idDoc, DocumentType.ELECTRONIC_INVOICE);
      
      Document d = reutil.XmlReader.readDocument(f);
      Element envE1 = d.getRootElement();
      envE1 = reutil.XmlReader.findChild(envE1, "DTE");
      
      byte[] contA = reutil.XmlReader.toBytes(envE1,"ISO-8859-1");

      ArchiveStore.updateDteGeneratedVenta(dbSession, doc.id, contA);
      
    } catch (Exception er) {
      reutil.UtilI.showError(this, er);
    }
  }

  
  /**
   * Processes cesiones for the picked company inside a single transaction.
   */
  private void runAfProcess(ActionEvent e) {
    CompanyPickerDialog d = new CompanyPickerDialog(Servidor.this,true);
    if (d.getResult() == null) return;
    
    DocumentRecord c = d.getResult();
    
    DbSession dbSession = new DbSession();
    dbSession.userName = "ADMIN";
    dbSession.companyRut = c.rut;
  
    try {
      reutil.DbHelper.beginTransaction(dbSession);
      
      CesionGenerator.processCesiones(dbSession);
      
      reutil.DbHelper.commit(dbSession);
    } catch (Exception er) {
      reutil.UtilI.showError(this, reutil.DbHelper.rollback(dbSession, er));
    }
    
  }

  private void clearResponseTables(ActionEvent e) {
    
    CompanyPickerDialog d = new CompanyPickerDialog(Servidor.this,true);
    if (d.getResult() == null) return;
    
    DocumentRecord c = d.getResult();
    
    DbSession dbSession = new DbSession();
    dbSession.userName = "ADMIN";
    dbSession.companyRut = c.rut;
  
    try {
      reutil.DbHelper.beginTransaction(dbSession);
      
      
      // Each detail table is emptied before its header table, so rows pointing to a header are
      // gone before the header. Keep that order when adding tables. None of the DELETEs has a
      // filter, so their reach depends only on the session built from the picked company.
      reutil.DbHelper.execute(dbSession,"DELETE FROM SubDetalleRespEnvios");
      reutil.DbHelper.execute(dbSession,"DELETE FROM DetalleRespEnvios");
      reutil.DbHelper.execute(dbSession,"DELETE FROM RespuestaEnvios");
      
      reutil.DbHelper.execute(dbSession,"DELETE FROM DetalleRespDTE");
      reutil.DbHelper.execute(dbSession,"DELETE FROM RespuestaDTEs");
      
        reutil.DbHelper.execute(dbSession,"DELETE FROM SubDetalleRespEnviosRec");
        reutil.DbHelper.execute(dbSession,"DELETE FROM DetalleRespEnviosRec");
        reutil.DbHelper.execute(dbSession,"DELETE FROM RespuestaEnviosRec");

        reutil.DbHelper.execute(dbSession, "DELETE FROM DetalleEnvioRecibido");
        reutil.DbHelper.execute(dbSession, "DELETE FROM EnvioRecibido");
        reutil.DbHelper.execute(dbSession, "DELETE FROM Archivodterecibido");
        
        reutil.DbHelper.execute(dbSession, "DELETE FROM DetalleResp19983env");
        reutil.DbHelper.execute(dbSession, "DELETE FROM Respuesta19983Env");
        
        reutil.DbHelper.execute(dbSession, "DELETE FROM DetalleResp19983rec");
        reutil.DbHelper.execute(dbSession, "DELETE FROM Respuesta19983rec");
        
        reutil.DbHelper.execute(dbSession, "DELETE FROM DetalleAcepDTERec");
        reutil.DbHelper.execute(dbSession, "DELETE FROM AcepDTERec");
      
      reutil.DbHelper.execute(dbSession,"DELETE FROM EmailRecibido");
      reutil.DbHelper.execute(dbSession,"DELETE FROM Casidte");
      
      reutil.DbHelper.commit(dbSession);
    } catch (Exception er) {
        er.printStackTrace();
      reutil.UtilI.showError(this, reutil.DbHelper.rollback(dbSession, er));
    }
    
  }
  
  private void runGProcess(ActionEvent e) {
    CompanyPickerDialog d = new CompanyPickerDialog(Servidor.this,true);
    if (d.getResult() == null) return;
    
    DocumentRecord c = d.getResult();
    
    DbSession dbSession = new DbSession();
    dbSession.userName = "ADMIN";
    dbSession.companyRut = c.rut;
  
    try {
      reutil.DbHelper.beginTransaction(dbSession);
      
      app.seedTaxCatalog(dbSession);
      
      reutil.DbHelper.commit(dbSession);
    } catch (Exception er) {
        er.printStackTrace();
      reutil.UtilI.showError(this, reutil.DbHelper.rollback(dbSession, er));
    }
    
  }

  
  private void resetPassword(ActionEvent o) {
    
    CompanyPickerDialog d = new CompanyPickerDialog(Servidor.this,true);
    if (d.getResult() == null) return;
    
    DocumentRecord c = d.getResult();
    
    DbSession dbSession = new DbSession();
    dbSession.userName = "ADMIN";
    dbSession.companyRut = c.rut;
  
    try {
      reutil.DbHelper.beginTransaction(dbSession);

      dbSession.setPassword("123456");
      
      // The UPDATE has no WHERE, so every row in Usuario gets the same hash, computed by
      // setPassword on the session.
      reutil.DbHelper.execute(
              dbSession,
              "UPDATE Usuario SET password='"+dbSession.passwordHash+"'"
              );
      
      reutil.DbHelper.commit(dbSession);
      
    } catch (Exception er) {
        er.printStackTrace();
      reutil.UtilI.showError(this, reutil.DbHelper.rollback(dbSession, er));
    }
    
  }


  /**
   * Two tasks. If the first company has the matching RUT and the user confirms, paper purchase
   * documents in closed books are restored from electronic types and the method ends. Otherwise
   * every company gets CAF counts and missing book dates recomputed.
   */
  private void fixDocumentData(ActionEvent o) {
    
    if (((DocumentRecord) app.companies.get(0)).rut.equals("76.000.002-2")) {
      // Answering no here does not end the method. It falls through to the per-company pass below,
      // just as when the first company does not match.
      if (reutil.UtilI.confirm(this, "Fix tipos doc?")) {
      
        DbSession dbSession = new DbSession();
        dbSession.userName = "ADMIN";
        dbSession.companyRut = ((DocumentRecord) app.companies.get(0)).rut;
        
        // This branch runs without beginTransaction, unlike the other actions. Its return skips
        // the per-company pass entirely.
        try {
          reutil.DataTable dt = reutil.DbHelper.query(
                  dbSession,
                  "SELECT id, idPC FROM LibroC WHERE estado=2 AND anomes<=201606"
                  );
          
          for (int i=0;i<dt.rowCount();i++) {
            
            int idLibroC = dt.getInt(i,0);
            int idPC = dt.getInt(i,1);
            
            reutil.DataTable dd = PurchaseBookReport.buildPurchaseBook(dbSession, 0, -1, null, idLibroC, -1, false);
            
            
            for (int j=0;j<dd.rowCount();j++) {
              
              long nDoc = dd.getLong(j,2);
              int tipoDoc = dd.getIntegerByName(j,"tipo");
              int idProveedor = ProveedorDao.findIdByRut(dbSession, ""+dd.getInteger(j,4));
              
              // Electronic types, suppliers not found (-1) and types outside the four mapped pairs
              // are all left as they are.
              if (DocumentType.isElectronic(tipoDoc)) continue;
              if (idProveedor == -1) continue;
              
              String docName = DteImporter.getPurchaseDocName(tipoDoc);
              
              // tipo electrónico equivalente al tipo registrado en el libro
              int otraF = -1;
              
              if (tipoDoc == DocumentType.INVOICE) otraF = DocumentType.ELECTRONIC_INVOICE;
              else if (tipoDoc == DocumentType.EXEMPT_INVOICE) otraF = DocumentType.ELECTRONIC_EXEMPT_INVOICE;
              else if (tipoDoc == DocumentType.CREDIT_NOTE) otraF = DocumentType.ELECTRONIC_CREDIT_NOTE;
              else if (tipoDoc == DocumentType.DEBIT_NOTE) otraF = DocumentType.ELECTRONIC_DEBIT_NOTE;
              else continue;
              
              // A book entry is retyped only when no row with the book's own type exists and a
              // matching row with the electronic type does. This means a second run changes
              // nothing already moved.
              if (!reutil.DbHelper.exists(
                      dbSession,
                      "SELECT numero FROM "+docName+" WHERE numero="+nDoc+" "
                              + "AND tipo="+tipoDoc+" AND idProveedor="+idProveedor
                      ) &&
                      reutil.DbHelper.exists(dbSession,"SELECT numero FROM "+docName+" WHERE numero="+nDoc+" "
                              + "AND tipo="+otraF+" AND idProveedor="+idProveedor
                              + " AND idLibro=1 AND fechaEmision<=201606"
                              )
                ) {
                
                reutil.DbHelper.execute(
                      dbSession,
                      "UPDATE "+docName+" SET tipo="+tipoDoc+", idLibro="+idLibroC+", "
                              + "idPeriodoContable="+idPC+" "
                              + "WHERE numero="+nDoc+" AND tipo="+otraF+" AND idProveedor="+idProveedor
                    );
                
                // nextValue is taken over the DTC rows still keyed by the electronic type, because
                // only the main table's type changed above. DTC keeps that type.
                int nOrden = reutil.DbHelper.nextValue(
                                    dbSession,"DTC","nOrdenLibro","WHERE nDoc="+nDoc+" AND "
                                            + "tipoDoc="+otraF+" AND idProveedor="+idProveedor
                                    );
                
                reutil.DbHelper.execute(
                      dbSession,
                      "UPDATE DTC SET idPeriodoContable="+idPC+", nOrdenLibro="+nOrden+" "
                              + "WHERE nDoc="+nDoc+" AND tipoDoc="+otraF+" AND idProveedor="+idProveedor
                      );
                
              }
              
            }
            
          }
          return;
          
        } catch (Exception er) {
          er.printStackTrace();
          reutil.UtilI.showError(this, er);
          return;
        }
        
      }
    }
    
    for (int i=0;i<app.companies.size();i++) {
      
      DbSession dbSession = new DbSession();
      dbSession.userName = "ADMIN";
      dbSession.companyRut = ((DocumentRecord) app.companies.get(i)).rut;
      // Each company gets its own transaction. A failure rolls back only that company, shows the
      // error and moves on to the next. "Listo." is shown afterwards either way.
      try {
        reutil.DbHelper.beginTransaction(dbSession);
        
      // recalcula los folios disponibles de cada CAF
      reutil.DataTable dt = reutil.DbHelper.query(
              dbSession,
              "SELECT tipodoc, desde, hasta FROM CAF"
              );
      
      for (int j=0;j<dt.rowCount();j++) {
        long desde = dt.getLong(j,1);
        long hasta = dt.getLong(j,2);
        int tipoDoc = dt.getInt(j,0);
        
        // For this company and the one below, desde is raised to a fixed floor per document kind,
        // so folios under the floor count as unavailable. Types matching no branch keep -1, which
        // never raises a non-negative desde.
        if (dbSession.companyRut.equals("11.111.111-1")) {
          
          int minDesde = -1;
          
          if (DocumentType.isInvoice(tipoDoc)) minDesde = 573;
          else if (DocumentType.isCreditNote(tipoDoc)) minDesde = 45;
          
          if (desde < minDesde) desde = minDesde;
          
        }
        
        if (dbSession.companyRut.equals("76.000.003-3")) {
          
          int minDesde = -1;
          
          if (DocumentType.isInvoice(tipoDoc)) minDesde = 91941;
          else if (DocumentType.isCreditNote(tipoDoc)) minDesde = 7001;
          else if (DocumentType.isReceipt(tipoDoc)) minDesde = 3677;
          else if (DocumentType.isDebitNote(tipoDoc)) minDesde = 53;
          
          if (desde < minDesde) desde = minDesde;
          
        }
        
        reutil.DataTable dd = reutil.DbHelper.query(
                dbSession,
                "SELECT COUNT(*) FROM "+DteImporter.getSaleDocName(tipoDoc)+" "
                        + "WHERE numero>="+desde+" AND numero<="+hasta+" AND "
                        + "tipo="+tipoDoc
                );
        
        int usados = 0;
        
        // An empty result leaves usados at 0, so the whole range counts as available.
        if (dd.rowCount() > 0) usados = dd.getInt(0,0);
     
        // The WHERE uses the CAF's stored desde rather than the local desde, because the local
        // value may have been raised to a floor above. Changing it would match no row. The count
        // is hasta-desde+1-usados: with desde 1, hasta 100 and 30 issued, cantDisp becomes 70.
        reutil.DbHelper.execute(
                dbSession,
                "UPDATE CAF SET cantDisp="+(hasta-desde+1-usados)+" "
                        + "WHERE tipoDoc="+tipoDoc+" AND desde="+dt.getLong(j,1))
              ;
          }
      
      
      // fija la fecha de emisión de los libros con estado 2 que no la tienen
      dt = reutil.DbHelper.query(
              dbSession,
              "SELECT id, anomes FROM LibroC WHERE estado=2 AND fechaEmision IS NULL"
              );
      
      
      for (int j=0;j<dt.rowCount();j++) {
        
        int idLibro = dt.getInt(j,0);
        int anoMes = dt.getInt(j,1);
        
        // anomes is split by digits, with the last two digits passed first and the rest second.
        // For example, 123405 gives 5 and 1234. The book is dated at the end of that period.
        reutil.DateValue fr = new reutil.MonthPeriod(anoMes%100,anoMes/100).dateRange().end;
        
        reutil.DbHelper.execute(
              dbSession,
        "UPDATE LibroC SET fechaEmision="+fr.toSql()+" WHERE id="+idLibro
        );
        
      }
      
      
      dt = reutil.DbHelper.query(
              dbSession,
              "SELECT id, anomes FROM LibroV WHERE estado=2 AND fechaEmision IS NULL"
              );

      
      for (int j=0;j<dt.rowCount();j++) {
        
        int idLibro = dt.getInt(j,0);
        int anoMes = dt.getInt(j,1);
        
        reutil.DateValue fr = new reutil.MonthPeriod(anoMes%100,anoMes/100).dateRange().end;
        
        reutil.DbHelper.execute(
              dbSession,
        "UPDATE LibroV SET fechaEmision="+fr.toSql()+" WHERE id="+idLibro
        );
        
        
      }
      
      reutil.DbHelper.commit(dbSession);

      } catch (Exception er) {
        reutil.DbHelper.rollback(dbSession, er);
        reutil.UtilI.showError(this, er);
      }
      
      
    }
    
    reutil.UtilI.showMessage(this, "Listo.");
    
  }

  
}
