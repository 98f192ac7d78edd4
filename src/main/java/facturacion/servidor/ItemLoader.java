/*
 * Prepares tax documents and dispatch guides for output. It fills the issuer block from company
 * data, rebuilds the document's references from its associated documents, and appends a
 * DocumentoCacheEntry to the static entries list. findEntry later picks the newest entry matching
 * the session user and a DocumentRef. The PDF getters then serve slot 1 or slot 2 from PdfStore,
 * or build the PDF from that entry and store it. entries is shared by every caller, and nothing in
 * this class removes from it, so a document must be loaded before its number or PDFs can be
 * fetched.
 */
package facturacion.servidor;

import java.util.Vector;

import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.DocumentoCacheEntry;
import facturacion.ent.GuiaDespacho;
import facturacion.ent.Referencia;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.PartyInfo;
import reutil.PdfData;
import reutil.Permisos;

public class ItemLoader {
	
	/**
	 * Grows by one entry per load call that reaches the add; lookups scan it from the end.
	 */
	public static Vector entries = new Vector();
	
    public void loadItems(DbSession ed, TaxDocument doc) throws AppException {
		
		try {
			DbHelper.beginUpdate(ed);
			Permisos.check(ed, 0);
			doc.validate();
			DocumentRecord cinfo = CompanyInfoRepository.queryCompanyInfo(ed);
            doc.emisor.rut =  cinfo.rut;
            doc.emisor.nombre =  cinfo.name;
            doc.emisor.giro = cinfo.giro;
            doc.emisor.direccion =  cinfo.address;
            // The issuer's commune and city are resolved in two steps: company info gives the
            // commune id, and the commune row gives the city id.
            PartyInfo comuna = ComunaService.queryComuna(ed, cinfo.communeId);
            String ciudad = CiudadDao.queryName(ed, comuna.idCiudad);

            doc.emisor.comuna =  comuna.nombre;
            doc.emisor.ciudad =  ciudad;
            
            //Completo las referencias
            if (DocumentType.isInvoice(doc.tipo)) {
            	doc.referencias.clear();
            	DataTable tab = InvoiceService.buildRelatedDocsTable(ed, doc.idDoc);
            	for (int i=0 ; i<tab.rowCount() ; i++) {
            		long docNumber = tab.getLong(i, 2);
            		int docType = tab.getInt(i, "tipoDoc");
            		DateValue docDate = tab.getDate(i, 0);
            		// Factura No Puede Tener NCs y NDs asociados
	                if (doc.hasReference(docNumber, docType) || DocumentType.isCreditNote(docType) || DocumentType.isDebitNote(docType))
	                    continue;
            		Referencia refe = new Referencia();
            		refe.folio = ""+docNumber;
            		refe.tipoDoc = ""+docType;
            		// nroLinea counts only kept references, so line numbers stay consecutive from
            		// 1: if the second of three rows is skipped, the other two get 1 and 2.
            		refe.nroLinea = doc.referencias.size()+1;
            		refe.fechaDocRef = docDate;
            		doc.referencias.add(refe);
            	}
            }
            else if (DocumentType.isCreditNote(doc.tipo)) {
            	// Cargar automaticamente los documentos referenciados.
            	doc.referencias.clear();
            	DataTable tab = CreditNoteManager.buildAssociatedDocs(ed, doc.idDoc);
            	for (int i=0 ; i<tab.rowCount() ; i++) {
            		long docNumber = tab.getLong(i, 2);
            		int docType = tab.getInt(i, "tipoDoc");
            		DateValue docDate = tab.getDate(i, 0);
	                if (doc.hasReference(docNumber, docType))
	                    continue;
            		Referencia refe = new Referencia();
            		refe.folio = ""+docNumber;
            		refe.tipoDoc = ""+docType;
            		refe.nroLinea = doc.referencias.size()+1;
            		refe.fechaDocRef = docDate;
                    // Codes are set only for referenced invoices. NC_ANULA gives code 1 with a
                    // cancellation reason and NC_CORRIGE_TEXTO gives code 2 with no reason. Any
                    // other motivo gives code 3, with a reason text only for quantity, price or
                    // return corrections.
                    if (DocumentType.isInvoice(docType)) {
                        if (doc.motivo == TaxDocument.NC_ANULA) {
                            refe.codigo = 1;
                            refe.razonRef = "Anula Factura";
                        }
                        else if (doc.motivo == TaxDocument.NC_CORRIGE_TEXTO) {
                            refe.codigo = 2;
                        }
                        else {
                            refe.codigo = 3;
                            if (doc.motivo == TaxDocument.NC_ERROR_CANTIDAD) 
                                refe.razonRef = "Error en Cantidad";
                            else if (doc.motivo == TaxDocument.NC_ERROR_PRECIOS) 
                                refe.razonRef = "Error en Precios";
                            else if (doc.motivo == TaxDocument.NC_DEVOLUCION) 
                                refe.razonRef = "Por Devolución";
                        }
                    }
            		doc.referencias.add(refe);
            	}
            }
            else if (DocumentType.isDebitNote(doc.tipo)) {
            	doc.referencias.clear();
            	DataTable tab = DebitNoteService.buildAssociatedDocsTable(ed, doc.idDoc);
            	for (int i=0 ; i<tab.rowCount() ; i++) {
            		long docNumber = tab.getLong(i, 2);
            		int docType = tab.getInt(i, "tipoDoc");
            		DateValue docDate = tab.getDate(i, 0);
	                if (doc.hasReference(docNumber, docType))
	                    continue;
            		Referencia refe = new Referencia();
            		refe.folio = ""+docNumber;
            		refe.tipoDoc = ""+docType;
            		refe.nroLinea = doc.referencias.size()+1;
            		refe.fechaDocRef = docDate;
                    // A referenced invoice always gets code 3, with a reason only for
                    // ND_ERROR_CANTIDAD or ND_ERROR_PRECIOS. A referenced credit note gets code 1
                    // only when the motivo is ND_ANULA_NC; otherwise no code is set.
                    if (DocumentType.isInvoice(docType)) {
                        refe.codigo = 3;
                        if (doc.motivo == TaxDocument.ND_ERROR_CANTIDAD) 
                            refe.razonRef = "Error en Cantidad";
                        else if (doc.motivo == TaxDocument.ND_ERROR_PRECIOS )
                            refe.razonRef = "Error en Precios";
                    }
                    else if (DocumentType.isCreditNote(docType)) {
                        if (doc.motivo == TaxDocument.ND_ANULA_NC) {
                            refe.codigo = 1;
                            refe.razonRef = "Anula Nota de Crédito";
                        }
                    }
	                doc.referencias.add(refe);
            	}
            }
            
            
            // The entry is added before finish, so it holds the document as completed above,
            // issuer data and references included.
            DocumentoCacheEntry entry = new DocumentoCacheEntry(false, cinfo, doc);
            entries.add(entry);
		    DbHelper.finish(ed);
		} catch (Exception e) {
		    throw DbHelper.wrapException(ed, e);
		}
	}

	public void loadItemsFor(DbSession ed, GuiaDespacho doc) throws AppException {
		
		try {
			DbHelper.beginUpdate(ed);
			Permisos.check(ed, 0);
			doc.validate();
			DocumentRecord cinfo = CompanyInfoRepository.queryCompanyInfo(ed);
            doc.emisor.rut =  cinfo.rut;
            doc.emisor.nombre =  cinfo.name;
            doc.emisor.direccion =  cinfo.address;
            doc.emisor.giro =  cinfo.giro;
            PartyInfo comuna = ComunaService.queryComuna(ed, cinfo.communeId);
            String ciudad = CiudadDao.queryName(ed, comuna.idCiudad);

            doc.emisor.comuna =  comuna.nombre;
            doc.emisor.ciudad =  ciudad;
            
            //Completo las referencias
            doc.referencias.clear();
            DataTable tab = GuiaDespachoDao2.construirTablaDocsAsociados(ed, doc.idDoc);
            for (int i=0 ; i<tab.rowCount() ; i++) {
                long docNumber = tab.getLong(i, 2);
                int docType = tab.getInt(i, "tipoDoc");
                DateValue docDate = tab.getDate(i, 0);
                if (doc.hasReference(docNumber, docType))
                	continue;
                Referencia refe = new Referencia();
                refe.folio = ""+docNumber;
                refe.tipoDoc = ""+docType;
                refe.nroLinea = doc.referencias.size()+1;
                refe.fechaDocRef = docDate;
                doc.referencias.add(refe);
            }
            
            
            DocumentoCacheEntry entry = new DocumentoCacheEntry(false, cinfo, doc);
            entries.add(entry);
		    DbHelper.finish(ed);
		} catch (Exception e) {
		    throw DbHelper.wrapException(ed, e);
		}
	}

	static DocumentoCacheEntry findEntry(DbSession ed, DocumentRef dr) throws AppException {
		// Scanning from the end makes the latest load win when the same document was loaded more
		// than once for the same user.
		for (int i=entries.size()-1 ; i>=0 ; i--) {
			DocumentoCacheEntry entry = (DocumentoCacheEntry)entries.get(i);
			if (entry.matches(ed.user, dr)) {
				return entry;
			}
		}
		return null;
	}
	
	public int findEntryNumber(DbSession ed, DocumentRef docRef) throws AppException {
		try {
			DbHelper.beginRead(ed);
			Permisos.check(ed, 0);
			DocumentoCacheEntry entry = findEntry(ed, docRef);
			// -1 signals that no loaded entry matches this user and reference.
			if (entry==null) {
			    DbHelper.finish(ed);
				return -1;
			}
			int ret = entry.getNumber();
		    DbHelper.finish(ed);
			return ret;
		} catch (Exception e) {
		    throw DbHelper.wrapException(ed, e);
		}
	}

	public PdfData getPrimaryData(DbSession ed, DocumentRef docRef) throws AppException {
		try {
			DbHelper.beginRead(ed);
			Permisos.check(ed, 0);
			DocumentoCacheEntry entry = findEntry(ed, docRef);
			// Without a matching entry the result is null even if a PDF is already stored, since
			// the store is consulted only after the lookup.
			if (entry==null) {
			    DbHelper.finish(ed);
				return null;
			}
			// Slot 1 is the primary PDF and slot 2 the secondary. Both are keyed by docRef.id.
			PdfData ret = PdfStore.readPdfFile(ed, 1, docRef.idDoc);
			// A stored PDF is returned as is, and createPrimaryPdf runs only on a store miss. A
			// null result is returned without being stored, so the next call tries to build it
			// again.
			if (ret!=null) {
			    DbHelper.finish(ed);
				return ret;
			}
			ret = entry.createPrimaryPdf();
			if (ret!=null)
			    PdfStore.writePdfFile(ed, 1, docRef.idDoc, ret);
		    DbHelper.finish(ed);
			return ret;
		} catch (Exception e) {
		    throw DbHelper.wrapException(ed, e);
		}
	}
	
	public PdfData getSecondaryData(DbSession ed, DocumentRef docRef) throws AppException {
		try {
			DbHelper.beginRead(ed);
			Permisos.check(ed, 0);
			DocumentoCacheEntry entry = findEntry(ed, docRef);
			if (entry==null) {
			    DbHelper.finish(ed);
				return null;
			}
			// Same flow as getPrimaryData, using slot 2 and createSecondaryPdf.
			PdfData ret = PdfStore.readPdfFile(ed, 2, docRef.idDoc);
			if (ret!=null) {
			    DbHelper.finish(ed);
				return ret;
			}
			ret = entry.createSecondaryPdf();
			if (ret!=null)
			    PdfStore.writePdfFile(ed, 2, docRef.idDoc, ret);
		    DbHelper.finish(ed);
			return ret;
		} catch (Exception e) {
		    throw DbHelper.wrapException(ed, e);
		}
	}

}
