/*
 * Reads, stores, changes and removes purchase invoices kept in FacturaC, together with their child
 * rows: details, discounts and surcharges, taxes, retentions, guide links, scheduled payments and
 * references. Every public method follows one pattern: it opens a transaction or a read through
 * DbHelper, calls Permisos.verify(ed, 0), does its work through the static helpers, then commits
 * or ends the read, and hands any exception to DbHelper.handleError and throws its result. The
 * static helpers never open or commit a transaction themselves, which lets import, tax and
 * credit-flag paths share them inside one unit of work. An invoice row is keyed by number, type
 * and supplier id, while idDoc ties it to the shared document header, guide links and scheduled
 * payments.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Vector;

import facturacion.config.Configuracion;
import facturacion.ent.AbonoAsociado;
import facturacion.ent.AccountingPeriod;
import facturacion.ent.AdditionalItem;
import facturacion.ent.AsignacionCentroCosto;
import facturacion.ent.CodigoDetalle;
import facturacion.ent.CreditNoteRetention;
import facturacion.ent.DescuentoRecargo;
import facturacion.ent.DescuentoRecargoDetalle;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DispatchGuideRef;
import facturacion.ent.DocTax;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.ImportRow;
import facturacion.ent.Impuesto;
import facturacion.ent.ImpuestoDetalle;
import facturacion.ent.OrdenCompra;
import facturacion.ent.OtraMonedaDetalle;
import facturacion.ent.Payment;
import facturacion.ent.PaymentSchedule;
import facturacion.ent.Product;
import facturacion.ent.Referencia;
import facturacion.ent.SalesBook;
import facturacion.ent.SubCantidadDetalle;
import facturacion.ent.SubDRDetalle;
import facturacion.ent.Supplier;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.CodeValidator;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.SqlTime;
import reutil.Timestamp;
import reutil.Util;

/**
 * Servidor para Facturas de Compras.
 */
public class PurchaseInvoiceService {

	// Actualiza Impuestos en Facturas de Compras.

	public void updateTaxesForDocuments(DbSession ed,
			Vector docs, int idImpuesto, BigDecimal porcentaje)
			throws AppException {
		// Every document in the vector is handled inside the same transaction. The first document
		// that fails stops the loop before commit is reached, and its error goes to
		// DbHelper.handleError, so later documents in the vector are not visited.
		try {
			DbHelper.beginTransaction(ed);
			Permisos.verify(ed, 0);
			// Each element must be a DocumentRef. A wrong element type raises a
			// ClassCastException, which the catch block also routes to handleError.
			for (int i = 0; i < docs.size(); i++) {
				DocumentRef docRef = (DocumentRef) docs.get(i);
				insertDocumentTax(ed, docRef.numero, docRef.tipo, docRef.idProveedor,
						idImpuesto, porcentaje);
			}
			DbHelper.commit(ed);
		} catch (Exception ex) {
			throw DbHelper.handleError(ed, ex);
		}
	}

	/**
	 * Single-document version of updateTaxesForDocuments, with the same transaction and permission
	 * wrapper around insertDocumentTax.
	 */
	public void updateTaxesForDocument(DbSession ed,
			long numero, int tipo, int proveedor, int idImpuesto,
			BigDecimal porcentaje) throws AppException {
		try {
			DbHelper.beginTransaction(ed);
			Permisos.verify(ed, 0);
			insertDocumentTax(ed, numero, tipo, proveedor,
					idImpuesto, porcentaje);
			DbHelper.commit(ed);
		} catch (Exception ex) {
			throw DbHelper.handleError(ed, ex);
		}
	}

	/**
	 * Replaces the additional-tax rows of one purchase document with a single row for idImpuesto
	 * that carries the document's whole impAdic amount, then sets the header's impAdicCC to the
	 * sum of that document's rows flagged daCredF=1. Example: impAdic 500 and a tax whose
	 * daCreditoFiscal is 1 give one row with monto 500 and impAdicCC 500; with daCreditoFiscal 0
	 * the row is written but impAdicCC becomes 0. The caller must hold the transaction.
	 */
	static void insertDocumentTax(DbSession ed,
			long numero, int tipo, int proveedor, int idImpuesto,
			BigDecimal porcentaje) throws Exception {
		Vector libros = new Vector();
		TaxDocument doc = null;
		String tabla = null;
		// The document type picks both the loader and the tax table. A type that matches none of
		// the four branches leaves doc null, so it ends in the same "YA NO EXISTE" error as a
		// missing document.
		if (DocumentType.isInvoice(tipo)) {
			doc = findInvoice(ed, numero, tipo, proveedor);
			tabla = "ImpDocFC";
		}
		else if (DocumentType.isCreditNote(tipo)) {
			doc = CreditNoteService.loadCreditNoteWithDetails(ed, numero, tipo, proveedor);
			tabla = "ImpDocNCC";
		}
		else if (DocumentType.isDebitNote(tipo)) {
			doc = DebitNoteDao.loadWithDetails(ed, numero, tipo, proveedor);
			tabla = "ImpDocNDC";
		}
		else if (tipo == DocumentType.DOC_ESPECIAL) {
			doc = PurchaseDocService.findPurchaseByNumber(ed, numero, tipo, proveedor);
			tabla = "ImpDocEspC";
		}
		if (doc == null)
			throw new AppException("YA NO EXISTE el documento:\n\n"
				+ DocumentType.getName(tipo) + " N°" + numero);
		// A document already linked to a received XML keeps its taxes as they are, and the call
		// fails before any row is touched.
		if (ArchiveStore.existsDteRecibidoCompra(ed, doc.idDoc))
			throw new AppException("La " + DocumentType.getName(doc.tipo)
				+ " N°" + numero + " ya está ligada a XML recibido.\n"
				+ "No puede modificarle impuestos adicionales.");
		// A document with no additional tax returns quietly: no rows are deleted or inserted and
		// no book check is made.
		if (doc.totales.impAdic.compareTo(BigDecimal.ZERO) == 0)
			return;
		// The document's purchase book must be in state 1, which the message names 'EN INGRESO'.
		// Any other state aborts the call before the tax rows change.
		if (!Util.contains(doc.idLibro, libros)) {
			libros.add(Integer.valueOf(doc.idLibro));
			if (LibroCompraDb.getBookState(ed, doc.idLibro) != 1)
				throw new AppException("El Libro " + LibroCompraDb.getBookLabel(ed, doc.idLibro)
					+ " no está en estado 'EN INGRESO'");
		}
		// The tax record supplies the SII code, the tax kind and the credit flag written into the
		// new row. The percentage comes from the caller, not from the tax record.
		Impuesto imp = TaxDataAccess.loadTax(ed, idImpuesto);
		// Special documents are keyed only by their DocEspC id, and their single row always gets
		// item number 1. The other types are keyed by number, type and supplier id.
		if (tipo == DocumentType.DOC_ESPECIAL) {
			DbHelper.execute(ed, "DELETE FROM " + tabla
				+ " WHERE nDoc=" + doc.idDocEsp);
			DbHelper.execute(ed, "INSERT INTO " + tabla + " ("
				+ "nDoc, nItem, idImpuesto, codigoSII, monto"
				+ ", porcentaje, tipo, daCredF) VALUES ("
				+ doc.idDocEsp + ", 1, " + idImpuesto + ", '" + sqlText(imp.codigoSII) + "', " + doc.totales.impAdic
				+ ", " + porcentaje + ", " + imp.tipo + ", " + imp.daCreditoFiscal + ")");
			// SUM over no matching rows yields null, so the null check below turns it into zero
			// before the header update.
			BigDecimal suma = DbHelper.queryDecimal(ed, "SELECT SUM(monto) FROM " + tabla
				+ " WHERE nDoc=" + doc.idDocEsp + " AND daCredF=1");
			if (suma == null)
				suma = BigDecimal.ZERO;
			DbHelper.execute(ed, "UPDATE DocEspC SET impAdicCC=" + suma
				+ " WHERE id=" + doc.idDocEsp);
		}
		else {
			// The delete removes every tax row of the document, not only those of idImpuesto, so
			// afterwards the document has exactly the one row inserted next.
			DbHelper.execute(ed, "DELETE FROM " + tabla
				+ " WHERE nDoc=" + doc.numero
				+ " AND tipoDoc=" + doc.tipo
				+ " AND idProveedor=" + doc.idProveedor);
			DbHelper.execute(ed, "INSERT INTO " + tabla + " ("
				+ "nDoc, tipoDoc, idProveedor, idImpuesto, codigoSII, monto"
				+ ", porcentaje, tipo, daCredF) VALUES ("
				+ doc.numero + ", " + doc.tipo + ", " + doc.idProveedor + ", " + idImpuesto
				+ ", '" + sqlText(imp.codigoSII) + "', " + doc.totales.impAdic + ", " + porcentaje
				+ ", " + imp.tipo + ", " + imp.daCreditoFiscal + ")");
			BigDecimal suma = DbHelper.queryDecimal(ed, "SELECT SUM(monto) FROM " + tabla
				+ " WHERE nDoc=" + doc.numero
				+ " AND tipoDoc=" + doc.tipo
				+ " AND idProveedor=" + doc.idProveedor
				+ " AND daCredF=1");
			if (suma == null)
				suma = BigDecimal.ZERO;
			// The header table is chosen by DteImporter.getTableName from the document type, so
			// invoices, credit notes and debit notes each update their own header table.
			DbHelper.execute(ed, "UPDATE " + DteImporter.getTableName(doc.tipo)
				+ " SET impAdicCC=" + suma
				+ " WHERE numero=" + doc.numero
				+ " AND tipo=" + doc.tipo
				+ " AND idProveedor=" + doc.idProveedor);
		}
	}

	// Actualiza flag "daCredF" de los impuestos del documento.

	public void updateCreditFlagsForDocuments(DbSession ed,
			Vector docs, int idImpuesto, int daCredF) throws AppException {
		// Same transaction wrapper as updateTaxesForDocuments, applied to the credit flag of one
		// tax across many documents.
		try {
			DbHelper.beginTransaction(ed);
			Permisos.verify(ed, 0);
			for (int i = 0; i < docs.size(); i++) {
				DocumentRef docRef = (DocumentRef) docs.get(i);
				updateTaxCreditFlag(ed, docRef.numero, docRef.tipo, docRef.idProveedor,
						idImpuesto, daCredF);
			}
			DbHelper.commit(ed);
		} catch (Exception ex) {
			throw DbHelper.handleError(ed, ex);
		}
	}

	/**
	 * Changes daCredF only on the rows of idImpuesto and then recomputes impAdicCC from all rows
	 * flagged 1. Unlike insertDocumentTax, it makes no received-XML check. Example: rows of 300
	 * (flag 1) and 200 (flag 0); setting the second row's tax to 1 gives impAdicCC 500, while
	 * setting the first to 0 gives 0. Documents with zero impAdic return without changes.
	 */
	static void updateTaxCreditFlag(DbSession ed,
			long numero, int tipo, int proveedor, int idImpuesto,
			int daCredF) throws Exception {
		Vector libros = new Vector();
		TaxDocument doc = null;
		String tabla = null;
		if (DocumentType.isInvoice(tipo)) {
			doc = findInvoice(ed, numero, tipo, proveedor);
			tabla = "ImpDocFC";
		}
		else if (DocumentType.isCreditNote(tipo)) {
			doc = CreditNoteService.loadCreditNoteWithDetails(ed,
					numero, tipo, proveedor);
			tabla = "ImpDocNCC";
		}
		else if (DocumentType.isDebitNote(tipo)) {
			doc = DebitNoteDao.loadWithDetails(ed,
					numero, tipo, proveedor);
			tabla = "ImpDocNDC";
		}
		else if (tipo == DocumentType.DOC_ESPECIAL) {
			doc = PurchaseDocService.findPurchaseByNumber(ed, numero, tipo, proveedor);
			tabla = "ImpDocEspC";
		}
		if (doc == null)
			throw new AppException("YA NO EXISTE el documento:\n\n"
				+ DocumentType.getName(tipo) + " N°" + numero);
		if (doc.totales.impAdic.compareTo(BigDecimal.ZERO) == 0)
			return;
		if (!Util.contains(doc.idLibro, libros)) {
			libros.add(Integer.valueOf(doc.idLibro));
			if (LibroCompraDb.getBookState(ed, doc.idLibro) != 1)
				throw new AppException("El Libro " + LibroCompraDb.getBookLabel(ed, doc.idLibro)
						+ " no está en estado 'EN INGRESO'");
		}
		// For special documents the rows are matched by the DocEspC id and the tax id, and the
		// credited sum goes to DocEspC.impAdicCC.
		if (tipo == DocumentType.DOC_ESPECIAL) {
			DbHelper.execute(ed, "UPDATE " + tabla
				+ " SET daCredF=" + daCredF
				+ " WHERE nDoc=" + doc.idDocEsp
				+ " AND idImpuesto=" + idImpuesto);
			BigDecimal suma = DbHelper.queryDecimal(ed, "SELECT SUM(monto) FROM " + tabla
					+ " WHERE nDoc=" + doc.idDocEsp
					+ " AND daCredF=1");
			if (suma == null)
				suma = BigDecimal.ZERO;
			DbHelper.execute(ed, "UPDATE DocEspC SET impAdicCC=" + suma
					+ " WHERE id=" + doc.idDocEsp);
		}
		else {
			// The row update is filtered by the proveedor argument, while the sum and the header
			// update use doc.idProveedor from the loaded document.
			DbHelper.execute(ed, "UPDATE " + tabla
				+ " SET daCredF=" + daCredF
				+ " WHERE nDoc=" + doc.numero
				+ " AND tipoDoc=" + doc.tipo
				+ " AND idProveedor=" + proveedor
				+ " AND idImpuesto=" + idImpuesto);
			BigDecimal suma = DbHelper.queryDecimal(ed, "SELECT SUM(monto) FROM " + tabla
					+ " WHERE nDoc=" + doc.numero
					+ " AND tipoDoc=" + doc.tipo
					+ " AND idProveedor=" + doc.idProveedor
					+ " AND daCredF=1");
			if (suma == null)
				suma = BigDecimal.ZERO;
			DbHelper.execute(ed, "UPDATE " + DteImporter.getTableName(doc.tipo)
					+ " SET impAdicCC=" + suma
					+ " WHERE numero=" + doc.numero
					+ " AND tipo=" + doc.tipo
					+ " AND idProveedor=" + doc.idProveedor);
		}
	}

	// Cambia el proveedor de una factura.

	public void changeInvoiceSupplier(DbSession ed, long numero,
			int tipo, int proveedorActual, int proveedorNuevo)
			throws AppException {
		// Loads the full invoice only to confirm that it still exists and is not linked to a
		// received XML. Only the idProveedor column of the FacturaC row is updated here.
		try {
			DbHelper.beginTransaction(ed);
			Permisos.verify(ed, 0);
			TaxDocument doc = loadInvoiceWithDetails(ed,
					numero, tipo, proveedorActual);
			if (doc == null)
				throw new AppException("La factura indicada ya no existe.");
			if (ArchiveStore.existsDteRecibidoCompra(ed, doc.idDoc))
				throw new AppException("La " + DocumentType.getName(doc.tipo)
					+ " ya está ligada a XML recibido.\n"
					+ "No puede modificarle impuestos adicionales, no tiene sentido.");
			DbHelper.execute(ed, "UPDATE FacturaC SET idProveedor=" + proveedorNuevo
				+ " WHERE numero=" + numero + " AND tipo=" + tipo
				+ " AND idProveedor=" + proveedorActual);
			DbHelper.commit(ed);
		} catch (Exception ex) {
			throw DbHelper.handleError(ed, ex);
		}
	}

	// Reemplaza los descuentos y recargos internos de la factura y de sus detalles.

	public void replaceInvoiceDetails(DbSession ed, long numero, int tipo, int proveedor,
			Vector descuentosRecargos, Vector dets) throws AppException {
		// Every discount or surcharge and every detail is validated before the first write. Then
		// both internal DR tables of the invoice are cleared and refilled: header DRs are numbered
		// 1..n, and detail DRs are numbered per detail. The in-memory document is updated as well,
		// so the entry voucher sync sees the new values.
		try {
			DbHelper.beginTransaction(ed);
			Permisos.verify(ed, 0);
			DescuentoRecargo dr;
			for (Iterator it = descuentosRecargos.iterator(); it.hasNext(); ) {
				dr = (DescuentoRecargo) it.next();
				dr.validate();
			}
			DetalleDocumento det;
			for (Iterator it = dets.iterator(); it.hasNext(); ) {
				det = (DetalleDocumento) it.next();
				det.validate();
			}
			// The stored invoice supplies the current details used to match the incoming ones by
			// position.
			TaxDocument doc = loadInvoiceWithDetails(ed, numero, tipo, proveedor);
			if (doc == null)
				throw new AppException("La factura indicada ya no existe.");
			// Borra DR y SubDR.
			DbHelper.execute(ed, "DELETE FROM DRIntFC WHERE nDoc=" + numero
				+ " AND tipoDoc=" + tipo + " AND idProveedor=" + proveedor);
			DbHelper.execute(ed, "DELETE FROM DRIntDetFC WHERE nDoc=" + numero
				+ " AND tipoDoc=" + tipo + " AND idProveedor=" + proveedor);
			doc.setDescuentosRecargos(descuentosRecargos);
			for (int i = 0 ; i < descuentosRecargos.size(); i++) {
				dr = (DescuentoRecargo) descuentosRecargos.get(i);
				// The stored factor follows the DR type: type 1 stores +1 and any other type
				// stores -1. Example: a DR of type 2 with monto 50 is saved with factorDescuento
				// -1.
				dr.factorDescuento = (dr.tipo == 1 ? 1 : -1);
				DbHelper.execute(ed, "INSERT INTO DRIntFC (nDoc, tipoDoc, idProveedor"
					+ ", nItem, tipo, precioEnPorc, monto, factorDescuento"
					+ ", idConcepto, obsAdic) VALUES ("
					+ numero + ", " + tipo + ", " + proveedor
					+ ", " + (i + 1) + ", " + dr.tipo + ", " + dr.precioEnPorc
					+ ", " + dr.monto + ", " + dr.factorDescuento + ", " + dr.idConcepto
					+ ", '" + sqlText(dr.obsAdic) + "')");
			}
			// Para registrar SubDR, se mapea a detalle de BD.
			DetalleDocumento detOrig;
			DescuentoRecargoDetalle drDet;
			// dets is matched to the stored details by index, so it must list details in the
			// stored order and have no more entries than the invoice. A product id that differs at
			// the same index means the caller works on stale data, and the call fails.
			for (int i = 0; i < dets.size(); i++) {
				det = (DetalleDocumento) dets.get(i);
				detOrig = (DetalleDocumento) doc.getDetallesActuales().get(i);
				if (det.idProducto != detOrig.idProducto)
					throw new AppException("Usted está trabajando con información no actualizada"
						+ "(detalle de factura no coincide)\npor favor repita la operación desde el principio.");
				for (int j = 0; j < det.descuentosRecargos.size(); j++) {
					drDet = det.descuentosRecargos.get(j);
					drDet.factorDescuento = (drDet.tipo == 1 ? 1 : -1);
					// Detail DR rows use the key fields carried by det itself (nDoc, tipoDoc,
					// idProveedor, nItem), and sub-items are numbered from 1 in list order.
					DbHelper.execute(ed, "INSERT INTO DRIntDetFC (nDoc, tipoDoc, idProveedor"
						+ ", nItem, nSubItem, tipo, precioEnPorc, monto, montoEsUnit"
						+ ", factorDescuento, idConcepto, obsAdic) VALUES ("
						+ det.nDoc + ", " + det.tipoDoc + ", " + det.idProveedor
						+ ", " + det.nItem + ", " + (j + 1) + ", " + drDet.tipo
						+ ", " + drDet.precioEnPorc + ", " + drDet.monto + ", " + drDet.montoEsUnit
						+ ", " + drDet.factorDescuento + ", " + drDet.idConcepto + ", '" + sqlText(drDet.obsAdic) + "')");
				}
				// Copies the new DRs onto the stored detail object so that doc reflects them when
				// the entry voucher prices are synced.
				doc.setDescuentosRecargosDetalle(detOrig, det.descuentosRecargos);
			}
			// The entry voucher of the abonos takes the detail prices, so it is synced after the discounts
			// and surcharges change and before commit.
			EntryVoucherService.syncDetailPrices(ed, doc);
			DbHelper.commit(ed);
		} catch (Exception ex) {
			throw DbHelper.handleError(ed, ex);
		}
	}

	// Busca facturas de compra, para un proveedor RUT.

	static Vector findInvoicesBySupplierRut(DbSession ed, String rut)
			throws SQLException {
		// Returns an empty vector, without querying invoices, when the RUT has no supplier id
		// above zero. Otherwise it returns one reference per FacturaC row of that supplier,
		// ordered by issue date and then number.
		Vector refs = new Vector();
		int proveedorId = ProveedorDao.findIdByRut(ed, rut);
		if (proveedorId <= 0)
			return refs;
		int idDoc;
		int tipoDoc;
		DateValue fecha;
		DocumentRef docRef;
		DataTable rows = DbHelper.query(ed, "SELECT a.numero, a.tipo, a.fechaEmision"
				+ " FROM FacturaC a WHERE a.idProveedor=" + proveedorId
				+ " ORDER BY a.fechaEmision, a.numero");
		for (int i = 0; i < rows.rowCount(); i++) {
			// idDoc receives the numero column, and that value goes to the DocumentRef constructor
			// together with the type.
			idDoc = rows.getInt(i, 0);
			tipoDoc = rows.getInt(i, 1);
			fecha = rows.getDate(i, 2);
			docRef = new DocumentRef(idDoc, tipoDoc);
			docRef.idProveedor = proveedorId;
			docRef.fecha = fecha;
			refs.add(docRef);
		}
		return refs;
	}

	// Calcula el siguiente número de factura para el tipo y proveedor.

	public int countInvoices(DbSession ed, int tipo, int proveedor)
			throws AppException {
		// Returns the next free number for the type and supplier as computed by queryInvoiceCount,
		// not a count of rows, under a read rather than a transaction.
		try {
			DbHelper.beginRead(ed);
			Permisos.verify(ed, 0);
			int count = queryInvoiceCount(ed, tipo, proveedor);
			DbHelper.endRead(ed);
			return count;
		} catch (Exception ex) {
			throw DbHelper.handleError(ed, ex);
		}
	}

	static int queryInvoiceCount(DbSession ed, int tipo, int proveedor)
			throws SQLException {
		// The next number comes from DbHelper.nextNumber over FacturaC.numero, limited to rows of
		// the same type and supplier.
		return DbHelper.nextNumber(ed, "FacturaC",
				"numero", "WHERE tipo=" + tipo + " AND idProveedor=" + proveedor);
	}

	// Importa documentos de compra a un libro.

	public void importInvoices(DbSession ed, Vector items,
			int libro, boolean errorSiExiste,
			boolean moverNoIncluidos) throws AppException {
		// Imports summary rows as purchase documents in one transaction. All rows are validated
		// first, and a target book, if given, must be in state 1. Each row becomes a TaxDocument;
		// its supplier is found or created by RUT; existing documents either raise an error or are
		// reused; new ones are inserted through the routine for their type. Each document is then
		// moved into the book, and the IVA of existing documents is aligned. Last, book documents
		// missing from the import can be moved to book 1.
		try {
			DbHelper.beginTransaction(ed);
			Permisos.verify (ed, 0);
			ImportRow importRow;
			for (Iterator it = items.iterator(); it.hasNext(); ) {
				importRow = (ImportRow) it.next();
				importRow.validate();
			}
			// proveedorIds grows in step with items, so position j holds the supplier id resolved
			// for items[j]; the final scan relies on that pairing.
			Vector proveedorIds = new Vector();
			int preExistente;
			// A book id of -1 means no target book. Otherwise state -1 is reported as stale data
			// and any state other than 1 is refused.
			if (libro != -1) {
				int estado = LibroCompraDb.getBookState(ed, libro);
				if (estado == -1)
					throw AppException.outdated();
				if (estado != 1)
					throw new AppException(
							"El Libro indicado debe estar en estado 'EN INGRESO' para proceder");
			}
			for (int i = 0; i < items.size(); i++) {
				importRow = (ImportRow) items.get(i);
				// Credited additional tax without an SII code cannot be given a tax record, so it
				// is moved to the uncredited amount. Example: conCredito 100, sinCredito 50 and
				// codigo 0 give sinCredito 150 and conCredito 0.
				if (importRow.impAdicConCredito > 0 && importRow.codigoImpAdic == 0) {
					importRow.impAdicSinCredito += importRow.impAdicConCredito;
					importRow.impAdicConCredito = 0;
				}
				TaxDocument doc = new TaxDocument();
				// Imported documents always use branch 1, take the issue date as the due date, and
				// store the number as text in numeroReal.
				doc.idSucursal = 1;
				doc.fechaEmision = doc.fechaVencimiento = importRow.fecha;
				doc.numero = importRow.numero;
				doc.numeroReal = "" + importRow.numero;
				doc.tipo = importRow.tipo;
				doc.emisor.rut = importRow.rut;
				doc.emisor.nombre = importRow.razonSocial;
				doc.totales.iva = new BigDecimal(importRow.iva);
				doc.totales.monto = new BigDecimal(importRow.montoTotal);
				Supplier supplier;
				String rutProv = importRow.rut;
				// An unknown RUT creates a supplier with the imported name, the default credit
				// payment condition and estado 1. supplier.id is read right after the insert to
				// key the document.
				supplier = ProveedorDao.findProveedorByRut(ed, rutProv);
				if (supplier == null) {
					supplier = new Supplier();
					supplier.rut = rutProv;
					supplier.nombre = doc.emisor.nombre;
					supplier.idCondicionPago = PaymentConditionService.queryDefaultCreditId(ed);
					supplier.estado = 1;
					ProveedorDao.insertProveedor(ed, supplier);
				}
				doc.idProveedor = supplier.id;
				proveedorIds.add(Integer.valueOf(supplier.id));
				DocumentRef existing;
				preExistente = 0;
				// -- Verifica existencia anterior.
				existing = DteImporter.findDocumentRef(ed, doc.numero,
						doc.tipo, doc.idProveedor);
				// With errorSiExiste the import stops at the first duplicate. Otherwise the
				// existing document is kept, its idDoc is reused, and it skips the insert below.
				if (existing != null) {
					if (errorSiExiste)
						throw new AppException("YA EXISTE la "
								+ DocumentType.getName(doc.tipo) + " N°"
								+ doc.numero + " del proveedor " + supplier.nombre);
					preExistente = 1;
					doc.idDoc = existing.idDoc;
				}
				// -- Agrega factura.
				if (existing == null) {
					if (DocumentType.isDebitNote(doc.tipo))
						doc.modalidad = TaxDocument.MODALIDAD_NOTA_DEBITO;
					else if (DocumentType.isCreditNote(doc.tipo))
						doc.modalidad = TaxDocument.MODALIDAD_NOTA_CREDITO;
					// Without a target book, a book keyed by year*100+month of the issue date is
					// ensured before insertion, so month 3 of a four-digit year gives a six-digit
					// key ending in 03.
					if (libro == -1)
						LibroCompraDb.ensureBookForMonth(ed,
								doc.fechaEmision.year * 100 + doc.fechaEmision.mes);
					// Imported documents always use a 19 percent IVA rate.
					doc.totales.porcIva = new BigDecimal("19");
					DetalleDocumento det;
					// The amounts become at most two one-unit details: the exempt one is added
					// first and the net one second, each priced at the full amount. A row with
					// neither amount produces a document without details.
					if (importRow.montoExento > 0) {
						det = new DetalleDocumento();
						det.precio = new BigDecimal(importRow.montoExento);
						det.infoImpuestos.exento = 1;
						det.cantidad = BigDecimal.ONE;
						det.descripcion = "doc importado(ex)";
						doc.addDetalle(det);
					}
					if (importRow.montoNeto > 0) {
						det = new DetalleDocumento();
						det.precio = new BigDecimal(importRow.montoNeto);
						det.cantidad = BigDecimal.ONE;
						det.descripcion = "doc importado";
						doc.addDetalle(det);
					}
					doc.totales.iva = new BigDecimal(importRow.iva);
					doc.totales.monto = new BigDecimal(importRow.montoTotal);
					// impAdic holds both amounts and impAdicCC only the credited one. Example: 80
					// credited and 20 uncredited give impAdic 100 and impAdicCC 80. Only the
					// credited part becomes a tax entry.
					if (importRow.impAdicConCredito > 0 || importRow.impAdicSinCredito > 0) {
						doc.totales.impAdic = new BigDecimal(importRow.impAdicConCredito + importRow.impAdicSinCredito);
						doc.totales.impAdicCC = new BigDecimal(importRow.impAdicConCredito);
						if (importRow.impAdicConCredito > 0) {
							DocTax impDoc = new DocTax();
							impDoc.codigoSII = "" + importRow.codigoImpAdic;
							impDoc.monto = new BigDecimal(importRow.impAdicConCredito);
							impDoc.daCredF = 1;
							impDoc.importado = 1;
							// The SII code must belong to a registered tax, otherwise the whole
							// import fails with the code in the message.
							Impuesto imp = TaxDataAccess.loadTaxByCode(ed, impDoc.codigoSII);
							if (imp == null)
								throw new AppException("No se encuentra registrado impuesto "
										+ "adicional o esp" + (char)233 + "cifico con c" + (char)243
										+ "digo SII: " + impDoc.codigoSII);
							impDoc.tipo = imp.tipo;
							impDoc.nombre = imp.nombre;
							doc.totales.impuestos.add(impDoc);
							// The detail tax goes on the net detail. It is index 0 unless an
							// exempt detail was added first, in which case it is index 1.
							if (importRow.montoNeto > 0) {
								det = (DetalleDocumento) doc.detalles.get(0);
								if (det.infoImpuestos.exento == 1)
									det = (DetalleDocumento) doc.detalles.get(1);
								ImpuestoDetalle impDet = new ImpuestoDetalle(impDoc);
								det.infoImpuestos.impuestos.add(impDet);
							}
						}
					}
					if (libro != -1)
						doc.idPeriodoContable = LibroCompraDb.getPeriodCode(ed, libro);
					// Invoices, debit notes and credit notes use their own insert routines with
					// empty payment or item vectors. Every other type is stored as a special
					// purchase document.
					if (DocumentType.isInvoice(doc.tipo))
						insertInvoice(ed, doc,
								new Vector(), new Vector());
					else if (DocumentType.isDebitNote(doc.tipo))
						DebitNoteDao.insertWithItems(ed, doc, new Vector());
					else if (DocumentType.isCreditNote(doc.tipo))
						CreditNoteService.insertCreditNoteRows(ed, doc, new Vector());
					else
						PurchaseDocService.insertPurchaseRecord(ed, doc);
				}
				// New documents and reused existing ones are both moved into the target book.
				if (libro != -1) {
					LibroCompraDb.moveDocumentsCore(ed, Util.wrapId(doc.idDoc), libro);
				}
				if (existing != null) {
					// Existing invoices and notes are reloaded through
					// DteServicio.cargarDocumentosCompra; other types are loaded as special
					// purchase documents.
					TaxDocument oldDoc = DocumentType.isInvoice(existing.tipo) || DocumentType.isDebitNote(existing.tipo) || DocumentType.isCreditNote(existing.tipo) ? (TaxDocument) DteServicio.cargarDocumentosCompra(ed, new Vector(java.util.List.of(existing))).get(0) : PurchaseDocService.findPurchaseByNumber(ed, existing.numero, existing.tipo, existing.idProveedor);
					// VALIDA TOTALES IVA y HEADER, Si ES MINIMAMENTE DIFERENTE, LO EQUIPARA.
					// y cambia para zanjar IVA del Header.
					if (oldDoc.totales.iva.compareTo(doc.totales.iva) != 0
							&& LibroCompraDb.getBookState(ed, oldDoc.idLibro) == 1
							&& oldDoc.totales.iva.subtract(doc.totales.iva).abs().compareTo(new BigDecimal(2)) <= 0) {
						DbHelper.execute(ed, "UPDATE " + DteImporter.getTableName(oldDoc.tipo)
							+ " SET iva=" + doc.totales.iva
							+ " WHERE numero=" + doc.numero
							+ " AND tipo=" + doc.tipo
							+ " AND idProveedor=" + doc.idProveedor);
					}

				}

			} // for items.


			//
			// Mueve al libro 1 los documentos del libro que no vienen en la importación.
			//
			if (moverNoIncluidos && libro != -1) {
				// Collects every invoice, credit note, debit note and special document currently
				// in the target book through one UNION ALL query.
				DataTable rows = DbHelper.query(ed, "SELECT numero, tipo, idProveedor, idDoc FROM FacturaC"
						+ " WHERE idLibro=" + libro + " UNION ALL"
						+ " SELECT numero, tipo, idProveedor, idDoc FROM NotaCC"
						+ " WHERE idLibro=" + libro + " UNION ALL"
						+ " SELECT numero, tipo, idProveedor, idDoc FROM NotaDC"
						+ " WHERE idLibro=" + libro + " UNION ALL"
						+ " SELECT numero, tipo, idProveedor, idDoc FROM DocEspC"
						+ " WHERE idLibro=" + libro);
				long numero;
				int tipo, proveedor, idDoc;
				int encontrado;
				for (int i = 0; i < rows.rowCount(); i++) {
					numero = rows.getLong(i, 0);
					tipo = rows.getInt(i, 1);
					proveedor = rows.getInt(i, 2);
					idDoc = rows.getInt(i, 3);
					encontrado = 0;
					int intValue;
					// Linear match of each book document against all imported rows by number, type
					// and the resolved supplier id, so the work grows with book size times import
					// size.
					for (int j = 0; j < items.size(); j++) {
						importRow = (ImportRow) items.get(j);
						intValue = ((Integer) proveedorIds.get(j)).intValue();
						if (numero == importRow.numero && tipo == importRow.tipo
								&& proveedor == intValue) {
							encontrado = 1;
							break;
						}
					}
					// Documents with no matching import row are moved to book 1.
					if (encontrado == 0)
						LibroCompraDb.moveDocumentsCore(ed, Util.wrapId(idDoc), 1);
				}
			}
			DbHelper.commit(ed);
		} catch (Exception ex) {
			throw DbHelper.handleError(ed, ex);
		}
	}

	// Verifica si existe la factura por número, tipo y proveedor.

	public boolean existsInvoice(DbSession ed, long numero,
			int tipo, int proveedor) throws AppException {
		// Read-only existence check by the full key, wrapped with the usual read and permission
		// steps.
		try {
			DbHelper.beginRead(ed);
			Permisos.verify (ed, 0);
			boolean existe = queryInvoiceExists(ed, numero, tipo, proveedor);
			DbHelper.endRead(ed);
			return existe;
		} catch (Exception ex) {
			throw DbHelper.handleError(ed, ex);
		}
	}

	static boolean queryInvoiceExists(DbSession ed, long numero,
			int tipo, int proveedor) throws SQLException {
		// True when any FacturaC row has this number, type and supplier.
		return DbHelper.exists(ed, "SELECT Numero FROM FacturaC"
				+ " WHERE Numero=" + numero
				+ " AND Tipo=" + tipo
				+ " AND IdProveedor=" + proveedor);
	}

	// Verifica si existe la factura por número real.

	public boolean existsInvoiceByNumber(DbSession ed,
			String numeroReal, int tipo, int proveedor) throws AppException {
		// numeroReal is passed through Util.cleanInput before lookup, so the search uses the
		// cleaned form.
		try {
			DbHelper.beginRead(ed);
			Permisos.verify (ed, 0);
			boolean existe = queryInvoiceExistsByNumber(ed,
					Util.cleanInput(numeroReal), tipo, proveedor);
			DbHelper.endRead(ed);
			return existe;
		} catch (Exception ex) {
			throw DbHelper.handleError(ed, ex);
		}
	}

	static boolean queryInvoiceExistsByNumber(DbSession ed,
			String numeroReal, int tipo, int proveedor) throws SQLException {
		// Matches the stored numeroReal text exactly for the given type and supplier.
		return DbHelper.exists(ed, "SELECT Numero FROM FacturaC"
				+ " WHERE numeroReal='" + sqlText(numeroReal) + "'"
				+ " AND tipo=" + tipo
				+ " AND idProveedor=" + proveedor);
	}

	// Verifica si existe la factura por id de documento.

	 static boolean existsInvoiceByDocId(DbSession ed, int idDoc)
			throws SQLException {
		// Checks only the document id, without type or supplier.
		return DbHelper.exists(ed, "SELECT Numero FROM FacturaC"
				+ " WHERE IdDoc=" + idDoc);
	}

	// Carga una factura con su detalle.

	public TaxDocument getInvoice(DbSession ed,
			long numero, int tipo, int proveedor) throws AppException {
		// Returns the invoice with its details, or null when the key no longer exists.
		try {
			DbHelper.beginRead(ed);
			Permisos.verify (ed, 0);
			TaxDocument doc = loadInvoiceWithDetails(ed, numero, tipo, proveedor);
			DbHelper.endRead(ed);
			return doc;
		} catch (Exception ex) {
			throw DbHelper.handleError(ed, ex);
		}
	}

	// Carga una factura por id de documento.

	static TaxDocument getInvoiceByDocId(DbSession ed, int idDoc)
			throws SQLException {
		// First reads the key for the document id, closes that statement, then loads the full
		// invoice by key. It returns null when no row has that id.
		Statement st = DbHelper.createStatement(ed);
		ResultSet rs = st.executeQuery("SELECT Numero, Tipo, IdProveedor"
				+ " FROM FacturaC"
				+ " WHERE IdDoc=" + idDoc);
		if (!rs.next()) {
			st.close();
			return null;
		}
		long numero = rs.getLong("Numero");
		int tipo = rs.getInt("Tipo");
		int proveedor = rs.getInt("IdProveedor");
		st.close();
		return loadInvoiceWithDetails(ed, numero, tipo, proveedor);
	}

	// Busca el encabezado de una factura.

	static TaxDocument findInvoice(DbSession ed,
			long numero, int tipo, int proveedor) throws SQLException {
		// Builds the header query for the full key and delegates to loadInvoiceByQuery, which
		// returns null when there is no row.
		String sql = "SELECT * FROM FacturaC"
				+ " WHERE Numero=" + numero
				+ " AND Tipo=" + tipo
				+ " AND IdProveedor=" + proveedor;
		return loadInvoiceByQuery(ed, sql);
	}

	// Lee el encabezado de factura y sus datos asociados según la consulta.

	static TaxDocument loadInvoiceByQuery(DbSession ed, String query)
			throws SQLException {
		// Reads only the first row returned by the query into a TaxDocument, then loads the header
		// DRs, scheduled payments, linked guides, non-recoverable IVA items, header taxes,
		// retentions and references. The same Statement is reused for several queries; under JDBC
		// a new executeQuery closes the previous ResultSet, which is why each loop finishes before
		// the next query starts.
		Statement st = DbHelper.createStatement(ed);
		ResultSet rs = st.executeQuery(query);
		if (!rs.next()) {
			st.close();
			return null;
		}
		TaxDocument doc = new TaxDocument();
		doc.numero = rs.getLong("numero");
		doc.tipo = rs.getInt("tipo");
		doc.idProveedor = rs.getInt("idProveedor");
		doc.numeroReal = rs.getString("numeroReal");
		doc.idDoc = rs.getInt("IdDoc");
		doc.idSucursal = rs.getInt("idSucursal");
		doc.emisor.rut = rs.getString("EM_Rut");
		doc.emisor.codigoAdic = rs.getString("EM_CodigoAdic");
		doc.emisor.nombre = rs.getString("EM_Nombre");
		doc.emisor.giro = rs.getString("EM_Giro");
		doc.emisor.email = rs.getString("EM_Email");
		doc.emisor.direccion = rs.getString("EM_Direccion");
		doc.emisor.comuna = rs.getString("EM_Comuna");
		doc.emisor.ciudad = rs.getString("EM_Ciudad");
		doc.emisor.fono = rs.getString("EM_Fono");
		doc.emisor.fono2 = rs.getString("EM_Fono2");
		doc.emisor.codigoSucursal = rs.getInt("EM_CodigoSucursal");
		doc.emisor.codigoAdicSucursal = rs.getString("EM_CodigoAdicSucursal");
		doc.emisor.codigoTE = rs.getInt("EM_CodigoTE");
		doc.emisor.folioAutTE = rs.getInt("EM_FolioAutTE");
		doc.emisor.fechaAutTE = DateValue.fromResultSet(rs, "EM_FechaAutTE");
		doc.emisor.codVendedor = rs.getString("EM_CodVendedor");
		doc.receptor.rut = rs.getString("RE_Rut");
		doc.receptor.codigo = rs.getString("RE_Codigo");
		doc.receptor.nombre = rs.getString("RE_Nombre");
		doc.receptor.giro = rs.getString("RE_Giro");
		doc.receptor.contacto = rs.getString("RE_Contacto");
		doc.receptor.emailContacto = rs.getString("RE_EmailContacto");
		doc.receptor.direccion = rs.getString("RE_Direccion");
		doc.receptor.comuna = rs.getString("RE_Comuna");
		doc.receptor.ciudad = rs.getString("RE_Ciudad");
		doc.receptor.direccionPostal = rs.getString("RE_DireccionPostal");
		doc.receptor.comunaPostal = rs.getString("RE_ComunaPostal");
		doc.receptor.ciudadPostal = rs.getString("RE_CiudadPostal");
		doc.receptor.fono = rs.getString("RE_Fono");
		doc.receptor.fax = rs.getString("RE_Fax");
		doc.receptor.celular = rs.getString("RE_Celular");
		doc.receptor.codigoExtranjero = rs.getString("RE_CodigoExtranjero");
		doc.receptor.nacionalidadExtranjero = rs.getString("RE_NacionalidadExtranjero");
		doc.receptor.codigoAdicExtranjero = rs.getString("RE_CodigoAdicExtranjero");
		doc.fechaEmision = DateValue.fromResultSet(rs, "FechaEmision");
		doc.fechaVencimiento = DateValue.fromResultSet(rs, "FechaVencimiento");
		doc.periodoDesde = DateValue.fromResultSet(rs, "PeriodoDesde");
		doc.periodoHasta = DateValue.fromResultSet(rs, "PeriodoHasta");
		doc.montoPagado = rs.getBigDecimal("MontoPagado");
		doc.cancelada = rs.getInt("Cancelada");
		doc.atencion = rs.getString("Atencion");
		doc.comentario = rs.getString("Comentario");
		doc.cotizacion = rs.getString("Cotizacion");
		doc.despachoA = rs.getString("DespachoA");
		doc.guiaDespacho = rs.getString("GuiaDespacho");
		doc.ordenCompra = rs.getString("OrdenCompra");
		doc.idCentroCosto = rs.getInt("IdCentroCosto");
		doc.idRendicionFondos = rs.getInt("IdRendicionFondos");
		doc.idPeriodoContable = rs.getInt("IdPeriodoContable");
		doc.descripcion = rs.getString("Descripcion");
		doc.obs = rs.getString("Obs");
		doc.idMotivoCompra = rs.getInt("idMotivoCompra");
		doc.ncSinRebaja = rs.getInt("NCSinRebaja");
		doc.tipoDespacho = rs.getInt("TipoDespacho");
		doc.tipoServicios = rs.getInt("TipoServicios");
		doc.montosBrutos = rs.getInt("MontosBrutos");
		doc.formaPago = rs.getInt("PA_FormaPago");
		doc.formaPagoExp = rs.getInt("PA_FormaPagoExp");
		doc.fechaCancelacionPrevia = DateValue.fromResultSet(rs, "PA_fechaCancelacionPrevia");
		doc.montoPagadoAlEmitir = rs.getLong("PA_montoPagadoAlEmitir");
		doc.saldoInsoluto = rs.getLong("PA_SaldoInsoluto");
		doc.condicionPago = rs.getString("PA_CondicionPago");
		doc.medioPago = rs.getString("PA_MedioPago");
		doc.tipoCuentaPago = rs.getString("PA_TipoCuentaPago");
		doc.cuentaPago = rs.getString("PA_CuentaPago");
		doc.bancoPago = rs.getString("PA_BancoPago");
		doc.codigoTerminosPago = rs.getString("PA_CodigoTerminosPago");
		doc.descripcionTerminosPago = rs.getString("PA_DescripcionTerminosPago");
		doc.diasPago = rs.getInt("PA_DiasPago");
		doc.rutMandante = rs.getString("RutMandante");
		doc.rutSolicitante = rs.getString("RutSolicitante");
		// Several totals such as Descuento, Recargo, Neto, Exento, Iva and Monto are read through
		// getLong and so carry whole amounts, while the NEX and gross variants keep decimals
		// through getBigDecimal.
		doc.totales.descuento = new BigDecimal(rs.getLong("Descuento"));
		doc.totales.descuentoNEX = rs.getBigDecimal("DescuentoNEX");
		doc.totales.descuentoBruto = rs.getBigDecimal("DescuentoBruto");
		doc.totales.recargo = new BigDecimal(rs.getLong("Recargo"));
		doc.totales.recargoNEX = rs.getBigDecimal("RecargoNEX");
		doc.totales.recargoBruto = rs.getBigDecimal("RecargoBruto");
		doc.totales.neto = new BigDecimal(rs.getLong("Neto"));
		doc.totales.exento = new BigDecimal(rs.getLong("Exento"));
		doc.totales.iva = new BigDecimal(rs.getLong("Iva"));
		doc.totales.ivaNoRec = rs.getLong("IvaNoRec");
		doc.totales.impAdic = new BigDecimal(rs.getLong("ImpAdic"));
		doc.totales.impAdicCC = new BigDecimal(rs.getLong("impAdicCC"));
		doc.totales.monto = new BigDecimal(rs.getLong("Monto"));
		doc.totales.porcIva = rs.getBigDecimal("PorcIva");
		doc.totales.ivaUsoComun = rs.getLong("ivaUsoComun");
		doc.totales.netoActivoFijo = rs.getBigDecimal("netoActivoFijo");
		doc.totales.ivaActivoFijo = rs.getBigDecimal("ivaActivoFijo");
		doc.totales.tabPuros = rs.getLong("tabPuros");
		doc.totales.tabCigarrillos = rs.getLong("tabCigarrillos");
		doc.totales.tabElaborado = rs.getLong("tabElaborado");
		doc.totales.impVehiculo = rs.getLong("impVehiculo");
		doc.totales.montoBaseFaena = rs.getLong("AR_MontoBaseFaena");
		doc.totales.montoBaseComer = rs.getLong("AR_MontoBaseComer");
		doc.totales.ivaPropio = rs.getLong("IvaPropio");
		doc.totales.ivaTerceros = rs.getLong("IvaTerceros");
		doc.totales.creditoEC = rs.getLong("CreditoEC");
		doc.totales.garantiaDep = rs.getLong("GarantiaDep");
		doc.totales.montoNoFacturable = rs.getLong("MontoNoFacturable");
		doc.totales.saldoAnterior = rs.getLong("SaldoAnterior");
		doc.totales.valorAPagar = rs.getLong("ValorAPagar");
		doc.tipoMonedaRef = rs.getInt("tipoMonedaRef");
		doc.otraMoneda.codigo = rs.getString("OM_Codigo");
		doc.otraMoneda.factorConv = rs.getBigDecimal("OM_FactorConv");
		doc.otraMoneda.exento = rs.getBigDecimal("OM_Exento");
		doc.otraMoneda.neto = rs.getBigDecimal("OM_Neto");
		doc.otraMoneda.iva = rs.getBigDecimal("OM_Iva");
		doc.otraMoneda.monto = rs.getBigDecimal("OM_Monto");
		doc.otraMoneda.montoBaseComer = rs.getBigDecimal("OM_MontoBaseComer");
		doc.otraMoneda.montoBaseFaena = rs.getBigDecimal("OM_MontoBaseFaena");
		doc.otraMoneda.descuento = rs.getBigDecimal("OM_descuento");
		doc.otraMoneda.recargo = rs.getBigDecimal("OM_recargo");
		doc.otraMoneda.impAdic = rs.getBigDecimal("OM_impAdic");
		doc.transporte.patente = rs.getString("TR_patente");
		doc.transporte.rutTransportista = rs.getString("TR_rutTransportista");
		doc.transporte.rutChofer = rs.getString("TR_rutChofer");
		doc.transporte.nombreChofer = rs.getString("TR_nombreChofer");
		doc.transporte.direccionOrigen = rs.getString("TR_direccionOrigen");
		doc.transporte.comunaOrigen = rs.getString("TR_comunaOrigen");
		doc.transporte.ciudadOrigen = rs.getString("TR_ciudadOrigen");
		doc.transporte.direccionDestino = rs.getString("TR_direccionDestino");
		doc.transporte.comunaDestino = rs.getString("TR_comunaDestino");
		doc.transporte.idComunaDestino = rs.getInt("TR_idComunaDestino");
		doc.transporte.ciudadDestino = rs.getString("TR_ciudadDestino");
		doc.idUsuarioAgregador = rs.getString("idUsuarioAgregador");
		doc.fechaRegistro = DateValue.fromResultSet(rs, "fechaRegistro");
		doc.horaRegistro = SqlTime.fromResultSet(rs, "horaRegistro");
		doc.modalidad = rs.getInt("modalidad");
		doc.cargadoDeXML = rs.getInt("cargadoDeXML");
		doc.idCuentaContable = rs.getInt("idCuentaContable");
		doc.idConceptoCont = rs.getInt("idConceptoCont");
		doc.pagoRet = rs.getInt("pagoRet");
		doc.idLibro = rs.getInt("idLibro");
		// The header ResultSet is closed before the same statement runs the DR query.
		rs.close();
		ResultSet rs1;
		// Lee DR Generales.
		rs1 = st.executeQuery("SELECT * FROM DRIntFC WHERE nDoc=" + doc.numero
				+ " AND tipoDoc=" + doc.tipo + " AND idProveedor=" + doc.idProveedor
				+ " ORDER BY nItem");
		DescuentoRecargo dr;
		// Header DRs come back in nItem order, so list position follows the stored item numbers.
		while (rs1.next()) {
			dr = new DescuentoRecargo();
			dr.nDoc = doc.numero;
			dr.tipoDoc = rs1.getInt("tipoDoc");
			dr.idProveedor = rs1.getInt("idProveedor");
			dr.nItem = rs1.getInt("nItem");
			dr.tipo = rs1.getInt("tipo");
			dr.precioEnPorc = rs1.getBigDecimal("precioEnPorc");
			dr.monto = rs1.getBigDecimal("monto");
			dr.factorDescuento = rs1.getInt("factorDescuento");
			dr.idConcepto = rs1.getInt("idConcepto");
			dr.obsAdic = rs1.getString("obsAdic");
			doc.descuentosRecargos.add(dr);
		}
		rs1.close();
		// Lee Pagos Programados.
		ResultSet rs2 = st.executeQuery("SELECT * FROM PagoProgC WHERE idDoc=" + doc.idDoc
				+ " ORDER BY Fecha");
		PaymentSchedule pp;
		while (rs2.next()) {
			pp = new PaymentSchedule();
			pp.idDoc = doc.idDoc;
			pp.fecha = DateValue.fromResultSet(rs2, "Fecha");
			pp.monto = rs2.getLong("Monto");
			pp.descripcion = rs2.getString("Descripcion");
			doc.pagosProgramados.add(pp);
		}
		rs2.close();
		// Lee Guías Originales.
		ResultSet rs3 = st.executeQuery("SELECT a.*, b.fechaEmision"
				+ " FROM FaGuiC a, GuiaC b"
				+ " WHERE a.nDocG=b.numero"
				+ " AND a.tipoDocG=b.tipo"
				+ " AND a.IdProveedorG=b.idProveedor "
				+ " AND IdDocC=" + doc.idDoc);
		DispatchGuideRef guia;
		while (rs3.next()) {
			guia = new DispatchGuideRef();
			guia.nDoc = doc.numero;
			guia.tipoDoc = doc.tipo;
			guia.idProveedor = doc.idProveedor;
			guia.nDocG = rs3.getInt("nDocG");
			guia.tipoDocG = rs3.getInt("tipoDocG");
			guia.idProveedorG = rs3.getInt("idProveedorG");
			guia.fechaEmision = DateValue.fromResultSet(rs3, "fechaEmision");
			doc.guias.add(guia);
		}
		// Closing the statement also closes the guide ResultSet, and a fresh statement is used for
		// the remaining queries.
		st.close();
		st = DbHelper.createStatement(ed);
		// Lee Datos de Otros Impuestos.
		rs1 = st.executeQuery("SELECT * FROM IvaNoRecFC WHERE nDoc=" + doc.numero
				+ " AND tipoDoc=" + doc.tipo + " AND idProveedor=" + doc.idProveedor
				+ " ORDER BY nItem");
		AdditionalItem ivaNoRec;
		while (rs1.next()) {
			ivaNoRec = new AdditionalItem();
			ivaNoRec.nDoc = doc.numero;
			ivaNoRec.tipoDoc = rs1.getInt("tipoDoc");
			ivaNoRec.idProveedor = rs1.getInt("idProveedor");
			ivaNoRec.nItem = rs1.getInt("nItem");
			ivaNoRec.causal = rs1.getInt("causal");
			ivaNoRec.monto = rs1.getLong("monto");
			doc.totales.ivaNoRecItems.add(ivaNoRec);
		}
		rs1.close();
		// Lee IMPUESTOS DE FACTURA. (impDocFC)
		rs1 = st.executeQuery("SELECT * FROM ImpDocFC WHERE nDoc=" + doc.numero
				+ " AND tipoDoc=" + doc.tipo + " AND idProveedor=" + doc.idProveedor
				+ " ORDER BY codigoSII, idImpuesto");
		DocTax impDoc;
		while (rs1.next()) {
			impDoc = new DocTax();
			impDoc.nDoc = doc.numero;
			impDoc.tipoDoc = rs1.getInt("tipoDoc");
			impDoc.idProveedor = rs1.getInt("idProveedor");
			impDoc.idImpuesto = rs1.getInt("idImpuesto");
			impDoc.codigoSII = rs1.getString("codigoSII");
			impDoc.monto = new BigDecimal(rs1.getLong("monto"));
			impDoc.porcentaje = rs1.getBigDecimal("porcentaje");
			impDoc.daCredF = rs1.getInt("daCredF");
			impDoc.tipo = rs1.getInt("tipo");
			doc.totales.impuestos.add(impDoc);
		}
		rs1.close();
		// Lee RETENCIONES. (RetDocFC)
		rs1 = st.executeQuery("SELECT * FROM RetDocFC WHERE nDoc=" + doc.numero
				+ " AND tipoDoc=" + doc.tipo + " AND idProveedor=" + doc.idProveedor
				+ " ORDER BY codigoSII, idRetencion");
		CreditNoteRetention ret;
		while (rs1.next()) {
			ret = new CreditNoteRetention();
			ret.nDoc = doc.numero;
			ret.tipoDoc = rs1.getInt("tipoDoc");
			ret.idProveedor = rs1.getInt("idProveedor");
			ret.idRetencion = rs1.getInt("idRetencion");
			ret.codigoSII = rs1.getString("codigoSII");
			ret.monto = new BigDecimal(rs1.getLong("monto"));
			ret.porcentaje = rs1.getBigDecimal("porcentaje");
			doc.totales.retenciones.add(ret);
		}
		st.close();
		// References are loaded separately through DteImporter using the document key.
		doc.referencias = DteImporter.loadReferences(ed, doc.getKey());
		return doc;
	}

	// Lee factura con su detalle.

	static TaxDocument loadInvoiceWithDetails(DbSession ed, long numero, int tipo, int proveedor)
			throws SQLException {
		// Loads the header, then every detail in NItem order. It returns null without a detail
		// query when the header is missing.
		TaxDocument doc;
		doc = findInvoice(ed, numero, tipo, proveedor);
		if (doc == null)
			return null;
		// Lee detalle.
		Statement st = DbHelper.createStatement(ed);
		DetalleDocumento det;
		ResultSet rs = st.executeQuery("SELECT * FROM DetalleFC"
				+ " WHERE NDoc=" + numero + " AND TipoDoc=" + tipo
				+ " AND IdProveedor=" + proveedor
				+ " ORDER BY NItem");
		// readInvoiceDetail runs its own queries on another statement, so this outer ResultSet
		// stays open while it works.
		while (rs.next()) {
			det = readInvoiceDetail(ed, rs);
			doc.detalles.add(det);
		}
		st.close();
		return doc;
	}

	// Lee un detalle de factura y sus datos asociados.

	static DetalleDocumento readInvoiceDetail(DbSession ed, ResultSet rs)
			throws SQLException {
		// Builds one detail from the caller's current ResultSet row, then loads its
		// foreign-currency lines, codes, cost center assignments, sub-quantities, sub-DRs,
		// internal DRs and detail taxes. A separate Statement is used, so the caller's ResultSet
		// is not closed, and REF_ and AR_ columns can still be read from it after the first
		// sub-query.
		DetalleDocumento det = new DetalleDocumento();
		det.nDoc = rs.getLong("nDoc");
		det.tipoDoc = rs.getInt("tipoDoc");
		det.idProveedor = rs.getInt("idProveedor");
		det.nItem = rs.getInt("NItem");
		det.cantidad = rs.getBigDecimal("Cantidad");
		det.idProducto = rs.getInt("IdProducto");
		det.codigo = rs.getString("Codigo");
		det.unidad = rs.getString("Unidad");
		det.descripcion = rs.getString("Descripcion");
		det.descripcionAdic = rs.getString("DescripcionAdic");
		det.precio = rs.getBigDecimal("Precio");
		det.precioBruto = rs.getBigDecimal("PrecioBruto");
		det.precioNEX = rs.getBigDecimal("PrecioNEX");
		det.precioEnPorc = rs.getBigDecimal("PrecioEnPorc");
		det.porcDescuento = rs.getBigDecimal("PorcDescuento");
		det.montoDescuento = new BigDecimal(rs.getLong("MontoDescuento"));
		det.drEnPesos = rs.getInt("drEnPesos");
		det.precioTotal = new BigDecimal(rs.getLong("PrecioTotal"));
		det.precioTotalBruto = rs.getBigDecimal("PrecioTotalBruto");
		det.precioTotalNEX = rs.getBigDecimal("PrecioTotalNEX");
		det.precioNEXAjustado = rs.getBigDecimal("PrecioNEXAjustado");
		det.precioBrutoAjustado = rs.getBigDecimal("PrecioBrutoAjustado");
		det.precioTotalNEXAjustado = rs.getBigDecimal("PrecioTotalNEXAjustado");
		det.precioTotalBrutoAjustado = rs.getBigDecimal("PrecioTotalBrutoAjustado");
		det.precioSobreQue = rs.getInt("PrecioSobreQue");
		det.infoImpuestos.exento = rs.getInt("Exento");
		det.tipo = rs.getInt("Tipo");
		det.indFacturacion = rs.getInt("IndFacturacion");
		det.fechaElaboracion = DateValue.fromResultSet(rs, "FechaElaboracion");
		det.fechaVencimiento = DateValue.fromResultSet(rs, "FechaVencimiento");
		// Lee otra moneda detalle de factura.
		Statement st = DbHelper.createStatement(ed);
		ResultSet rs1;
		rs1 = st.executeQuery("SELECT * FROM OtraMonedaDetFC"
				+ " WHERE NDoc=" + det.nDoc
				+ " AND TipoDoc=" + det.tipoDoc
				+ " AND IdProveedor=" + det.idProveedor
				+ " AND NItem=" + det.nItem
				+ " ORDER BY numero");
		OtraMonedaDetalle otraMoneda;
		while (rs1.next()) {
			otraMoneda = new OtraMonedaDetalle();
			otraMoneda.codigo = rs1.getString("Codigo");
			otraMoneda.precio = rs1.getBigDecimal("Precio");
			otraMoneda.factorConv = rs1.getBigDecimal("FactorConv");
			otraMoneda.porcDescuento = rs1.getBigDecimal("PorcDescuento");
			otraMoneda.porcRecargo = rs1.getBigDecimal("PorcRecargo");
			otraMoneda.precioTotal = rs1.getBigDecimal("PrecioTotal");
			det.otrasMonedas.add(otraMoneda);
		}
		rs1.close();
		// Lee datos de referencia y de agente retenedor.
		det.refCantidad = rs.getBigDecimal("REF_Cantidad");
		det.refUnidad = rs.getString("REF_Unidad");
		det.refPrecio = rs.getBigDecimal("REF_Precio");
		det.esAgenteRetenedor = rs.getInt("AR_EsAgenteRetenedor");
		det.montoBaseFaena = rs.getLong("AR_MontoBaseFaena");
		det.montoBaseComer = rs.getLong("AR_MontoBaseComer");
		det.precioConsFinal = rs.getLong("AR_PrecioConsFinal");
		// Lee códigos detalle de factura.
		CodigoDetalle codigo;
		ResultSet rs2 = st.executeQuery("SELECT * FROM CodigoDetFC"
				+ " WHERE NDoc=" + det.nDoc
				+ " AND TipoDoc=" + det.tipoDoc
				+ " AND IdProveedor=" + det.idProveedor
				+ " AND NItem=" + det.nItem);
		// Codes are read without an ORDER BY, so their order is whatever the database returns.
		while (rs2.next()) {
			codigo = new CodigoDetalle();
			codigo.nDoc = det.nDoc;
			codigo.tipoDoc = det.tipoDoc;
			codigo.idProveedor = det.idProveedor;
			codigo.nItem = det.nItem;
			codigo.nCodigo = rs2.getInt("NCodigo");
			codigo.codigo = rs2.getString("Codigo");
			codigo.tipo = rs2.getString("Tipo");
			det.codigos.add(codigo);
		}
		rs2.close();
		// Lee Asignaciones Centro Costo detalle de factura.
		AsignacionCentroCosto ccAsig;
		ResultSet rs3 = st.executeQuery("SELECT * FROM AsigCCDetFC"
				+ " WHERE nDoc=" + det.nDoc
				+ " AND tipoDoc=" + det.tipoDoc
				+ " AND idProveedor=" + det.idProveedor
				+ " AND NItem=" + det.nItem);
		while (rs3.next()) {
			ccAsig = new AsignacionCentroCosto();
			ccAsig.nDoc = det.nDoc;
			ccAsig.tipoDoc = det.tipoDoc;
			ccAsig.idProveedor = det.idProveedor;
			ccAsig.nItem = det.nItem;
			ccAsig.cantidad = rs3.getBigDecimal("cantidad");
			ccAsig.idCentroCosto = rs3.getInt("idCentroCosto");
			ccAsig.precioTotal = rs3.getLong("precioTotal");
			ccAsig.precioTotalBruto = rs3.getBigDecimal("precioTotalBruto");
			ccAsig.precioTotalNEX = rs3.getBigDecimal("precioTotalNEX");
			ccAsig.precioTotalBrutoAjustado = rs3.getBigDecimal("precioTotalBrutoAjustado");
			ccAsig.precioTotalNEXAjustado = rs3.getBigDecimal("precioTotalNEXAjustado");
			det.asignacionesCC.add(ccAsig);
		}
		rs3.close();
		// Lee SubCantidades de factura.
		SubCantidadDetalle subCant;
		ResultSet rs4 = st.executeQuery("SELECT * FROM SubCantidadDetFC"
				+ " WHERE NDoc=" + det.nDoc
				+ " AND TipoDoc=" + det.tipoDoc
				+ " AND IdProveedor=" + det.idProveedor
				+ " AND NItem=" + det.nItem);
		while (rs4.next()) {
			subCant = new SubCantidadDetalle();
			subCant.nDoc = det.nDoc;
			subCant.tipoDoc = det.tipoDoc;
			subCant.idProveedor = det.idProveedor;
			subCant.nItem = det.nItem;
			subCant.nCantidad = rs4.getInt("NCantidad");
			subCant.codigo = rs4.getString("Codigo");
			subCant.cantidad = rs4.getBigDecimal("Cantidad");
			det.subCantidades.add(subCant);
		}
		rs4.close();
		// Lee SubDRs de factura.
		SubDRDetalle subDr;
		ResultSet rs5 = st.executeQuery("SELECT * FROM SubDRDetFC"
				+ " WHERE NDoc=" + det.nDoc + " AND TipoDoc=" + det.tipoDoc
				+ " AND IdProveedor=" + det.idProveedor
				+ " AND NItem=" + det.nItem);
		while (rs5.next()) {
			subDr = new SubDRDetalle();
			subDr.nDoc = det.nDoc;
			subDr.tipoDoc = det.tipoDoc;
			subDr.idProveedor = det.idProveedor;
			subDr.nItem = det.nItem;
			subDr.nSubDR = rs5.getInt("NSubDR");
			subDr.porcentaje = rs5.getBigDecimal("Porcentaje");
			subDr.monto = rs5.getBigDecimal("Monto");
			subDr.tipo = rs5.getInt("Tipo");
			det.subDRs.add(subDr);
		}
		rs5.close();
		// Lee DRs internos del detalle.
		DescuentoRecargoDetalle drDet;
		ResultSet rs6 = st.executeQuery("SELECT * FROM DRIntDetFC"
				+ " WHERE nDoc=" + det.nDoc
				+ " AND tipoDoc=" + det.tipoDoc
				+ " AND nItem=" + det.nItem
				+ " AND idProveedor=" + det.idProveedor
				+ " ORDER BY nSubItem");
		// Internal detail DRs come back in nSubItem order.
		while (rs6.next()) {
			drDet = new DescuentoRecargoDetalle();
			drDet.nDoc = det.nDoc;
			drDet.tipoDoc = det.tipoDoc;
			drDet.idProveedor = det.idProveedor;
			drDet.nItem = det.nItem;
			drDet.nSubItem = rs6.getInt("nSubItem");
			drDet.tipo = rs6.getInt("tipo");
			drDet.precioEnPorc = rs6.getBigDecimal("precioEnPorc");
			drDet.monto = rs6.getBigDecimal("monto");
			drDet.factorDescuento = rs6.getInt("factorDescuento");
			drDet.idConcepto = rs6.getInt("idConcepto");
			drDet.obsAdic = rs6.getString("obsAdic");
			drDet.montoEsUnit = rs6.getInt("montoEsUnit");
			det.descuentosRecargos.add(drDet);
		}
		rs6.close();
		// Lee IMPUESTOS DETALLE. (ImpDetFC)
		ResultSet rs7 = st.executeQuery("SELECT * FROM ImpDetFC"
				+ " WHERE NDoc=" + det.nDoc
				+ " AND TipoDoc=" + det.tipoDoc
				+ " AND IdProveedor=" + det.idProveedor
				+ " AND NItem=" + det.nItem);
		ImpuestoDetalle impDet;
		while (rs7.next()) {
			impDet = new ImpuestoDetalle();
			impDet.idImpuesto = rs7.getInt("IdImpuesto");
			impDet.codigoSII = rs7.getString("CodigoSII");
			impDet.nombre = rs7.getString("Nombre");
			impDet.porcentaje = rs7.getBigDecimal("Porcentaje");
			det.infoImpuestos.impuestos.add(impDet);
		}
		// Closing the statement releases the last ResultSet; the earlier ones were closed
		// explicitly.
		st.close();
		return det;
	}

	// Lee un detalle de factura.

	static DetalleDocumento findInvoiceDetail(DbSession ed,
			long numero, int tipo, int proveedor, int nItem) throws SQLException {
		// Returns null when no detail exists for the key and item; otherwise the detail with all
		// its sub rows.
		Statement st = DbHelper.createStatement(ed);
		ResultSet rs = st.executeQuery("SELECT * FROM DetalleFC"
				+ " WHERE NDoc=" + numero + " AND TipoDoc=" + tipo
				+ " AND IdProveedor=" + proveedor
				+ " AND nItem=" + nItem);
		if (!rs.next()) {
			st.close();
			return null;
		}
		DetalleDocumento det = readInvoiceDetail(ed, rs);
		st.close();
		return det;
	}

	// Busca facturas por número real y tipo.

	public Vector findInvoicesByNumber(DbSession ed, String numeroReal, int tipo)
			throws AppException {
		// Lists invoices of the given type with this cleaned numeroReal, across all suppliers.
		// Each result carries number, type, supplier and document id, and the list is empty when
		// nothing matches.
		try {
			DbHelper.beginRead(ed);
			Permisos.verify (ed, 0);
			String rutNorm = Util.cleanInput(numeroReal);
			int idDoc;
			int idProveedor;
			long numero;
			DocumentRef docRef;
			DataTable rows = DbHelper.query(ed, "SELECT idDoc, idProveedor, numero FROM FacturaC"
					+ " WHERE numeroReal='" + sqlText(rutNorm) + "'"
					+ " AND tipo=" + tipo);
			Vector refs = new Vector();
			for (int i = 0; i < rows.rowCount(); i++) {
				idDoc = rows.getInt(i, 0);
				idProveedor = rows.getInt(i, 1);
				docRef = new DocumentRef();
				docRef.numero = rows.getLong(i, 2);
				docRef.tipo = tipo;
				docRef.idProveedor = idProveedor;
				docRef.idDoc = idDoc;
				refs.add(docRef);
			}
			DbHelper.endRead(ed);
			return refs;
		} catch (Exception ex) {
			throw DbHelper.handleError(ed, ex);
		}
	}

	// Actualiza una factura existente.

	public void updateInvoice(DbSession ed, TaxDocument doc)
			throws AppException {
		// Updates an existing invoice in one transaction: it checks that the stored idDoc matches,
		// then permissions, payments, book and XML status, and accounting periods; it recalculates
		// totals and rewrites the header row. It then replaces DRs and retentions, updates details
		// in place, replaces cost center assignments, refreshes any linked fund rendition and
		// updates product last-purchase data.
		try {
			DbHelper.beginTransaction(ed);
			Permisos.verify(ed, 0);
			DetalleDocumento det;
			doc.validate();
			TaxDocument oldDoc = findInvoice(ed, doc.numero, doc.tipo,
					doc.idProveedor);
			// Verifica existencia de factura.
			if (oldDoc == null)
				throw new AppException("YA NO EXISTE la factura indicada.");
			// Verifica id, para determinar cambio.
			if (oldDoc.idDoc != doc.idDoc)
				throw AppException.outdated();
			// Permission 1100 allows any date. With only 1101 both the stored and the new issue
			// dates must be today. Without either, the update fails.
			if (!Permisos.hasPermission(ed, 1100)) {
				if (!Permisos.hasPermission(ed, 1101))
					throw new AppException("No tiene permiso para modificar facturas.");
				if (DateFormatter.isToday(oldDoc.fechaEmision) && DateFormatter.isToday(doc.fechaEmision)) {
				} else
					throw new AppException("No tiene permiso para modificar factura de fecha no actual.");
			}
			// Cambió el monto y tiene pagos.
			if (oldDoc.totales.monto.compareTo(doc.totales.monto) != 0
					&& oldDoc.montoPagado.compareTo(BigDecimal.ZERO) != 0) {
				throw new AppException("La factura tiene monto $"
				+ Util.formatAmount(oldDoc.totales.monto)
				+ ", y registra pagos, así que no es posible modificarlo.");
			}
			// Cambió FechaEmi o Monto, ejecuta algunas validaciones.
			if (Configuracion.librosPorFecha
					&& (oldDoc.fechaEmision.compareTo(doc.fechaEmision) != 0 || !oldDoc.totales.sameTotals(doc.totales))) {
				if (ArchiveStore.existsDteRecibidoCompra(ed, doc.idDoc))
					throw new AppException("La " + DocumentType.getName(doc.tipo)
						+ " ya está ligada a XML recibido.\n"
						+ "No puede modificarle fecha de emisión ni totales, no tiene sentido.");
				if (LibroCompraDb.getBookState(ed, oldDoc.idLibro) == 2)
					throw new AppException("La " + DocumentType.getName(doc.tipo)
						+ " está referida en un libro de compras enviado.\n"
						+ "Para modificarle fecha de emisión o totales, por favor reabra el libro.");
			}
			// Verifica si cambió el periodo.
			if (doc.idPeriodoContable != oldDoc.idPeriodoContable) {
				if (!Configuracion.mantenerPeriodoOriginal) {
					AccountingPeriod periodo;
					periodo = PeriodoContableDao.consultarPeriodo(ed,
							doc.idPeriodoContable);
					if (periodo.cerradoCompras == 1)
						throw new AppException("El período contable relacionado(" + periodo
							+ ") está CERRADO a movimientos de COMPRAS.");
					periodo = PeriodoContableDao.consultarPeriodo(ed, oldDoc.idPeriodoContable);
					if (periodo.cerradoCompras == 1)
						throw new AppException("El período contable relacionado originalmente(" + periodo
							+ ") está CERRADO a movimientos de COMPRAS.");
				}
				else
					doc.idPeriodoContable = oldDoc.idPeriodoContable;
			}
			// Totals are recalculated before the document header and FacturaC are written, and
			// idDoc is forced to the stored value.
			doc.recalculate();
			doc.idDoc = oldDoc.idDoc;
			DteImporter.updateDocumentHeader(ed, doc);
			doc.prepareForSave();
			// Columns not listed here, such as ImpAdic, impAdicCC, the EM_ and RE_ fields and
			// idLibro, keep their stored values.
			DbHelper.execute(ed, "UPDATE FacturaC"
					+ " SET FechaEmision='" + DateFormatter.toSqlDate(doc.fechaEmision) + "', "
					+ "FechaVencimiento='" + DateFormatter.toSqlDate(doc.fechaVencimiento) + "', "
					+ "MontosBrutos=" + doc.montosBrutos
					+ ", Recargo=" + doc.totales.recargo
					+ ", Descuento=" + doc.totales.descuento
					+ ", RecargoNEX=" + doc.totales.recargoNEX
					+ ", RecargoBruto=" + doc.totales.recargoBruto
					+ ", DescuentoNEX=" + doc.totales.descuentoNEX
					+ ", DescuentoBruto=" + doc.totales.descuentoBruto
					+ ", Neto=" + doc.totales.neto
					+ ", Exento=" + doc.totales.exento
					+ ", Iva=" + doc.totales.iva
					+ ", ivaUsoComun=" + doc.totales.ivaUsoComun
					+ ", Monto=" + doc.totales.monto
					+ ", DespachoA='" + sqlText(doc.despachoA) + "'"
					+ ", Atencion='" + sqlText(doc.atencion) + "'"
					+ ", Comentario='" + sqlText(doc.comentario) + "'"
					+ ", Cotizacion='" + sqlText(doc.cotizacion) + "'"
					+ ", GuiaDespacho='" + sqlText(doc.guiaDespacho) + "'"
					+ ", OrdenCompra='" + sqlText(doc.ordenCompra) + "'"
					+ ", PorcIva=" + doc.totales.porcIva
					+ ", IdCentroCosto=" + doc.idCentroCosto
					+ ", IdPeriodoContable=" + doc.idPeriodoContable
					+ ", Descripcion='" + sqlText(doc.descripcion) + "'"
					+ ", Obs='" + sqlText(doc.obs) + "'"
					+ ",idMotivoCompra=" + doc.idMotivoCompra
					+ ",idSucursal=" + doc.idSucursal
					+ ", PA_condicionPago='" + sqlText(doc.condicionPago) + "' "
					+ ",netoActivoFijo=" + doc.totales.netoActivoFijo
					+ ",ivaActivoFijo=" + doc.totales.ivaActivoFijo + ","
					+ "PA_formaPago=" + doc.formaPago
					+ ", PA_formaPagoExp=" + doc.formaPagoExp
					+ ", "
					+ "PA_fechaCancelacionPrevia=" + DateValue.toSqlLiteral(doc.fechaCancelacionPrevia)
					+ ", "
					+ "PA_montoPagadoAlEmitir=" + doc.montoPagadoAlEmitir
					+ ", "
					+ "PA_saldoInsoluto=" + doc.saldoInsoluto
					+ ", PA_medioPago='" + sqlText(doc.medioPago) + "', "
					+ "PA_tipoCuentaPago='" + sqlText(doc.tipoCuentaPago) + "', PA_cuentaPago='" + sqlText(doc.cuentaPago)
							+ "', "
					+ "PA_bancoPago='" + sqlText(doc.bancoPago) + "', PA_codigoTerminosPago='" + sqlText(doc.codigoTerminosPago)
							+ "', "
					+ "PA_descripcionTerminosPago='" + sqlText(doc.descripcionTerminosPago) + "', PA_diasPago="
							+ doc.diasPago + ",modalidad=" + doc.modalidad + ",idCuentaContable="
							+ doc.idCuentaContable + ", idConceptoCont=" + doc.idConceptoCont
							+ ", difIva=" + doc.totales.difIva
							+ ", difTotal=" + doc.totales.difTotal
							+ " WHERE Numero=" + doc.numero + " AND Tipo=" + doc.tipo
							+ " AND IdProveedor=" + doc.idProveedor);
			// Ajusta montos de activo fijo según el nuevo IVA.
			if (doc.totales.iva.compareTo(oldDoc.totales.ivaActivoFijo) < 0) {
				DbHelper.execute(ed, "UPDATE FacturaC"
					+ " SET ivaActivoFijo=" + doc.totales.iva
					+ ", netoActivoFijo=" + doc.totales.neto
					+ " WHERE numero=" + doc.numero
					+ " AND tipo=" + doc.tipo
					+ " AND idProveedor=" + doc.idProveedor);
			}
			else if (oldDoc.totales.ivaActivoFijo.compareTo(oldDoc.totales.iva) == 0
					&& doc.totales.iva.compareTo(oldDoc.totales.iva) != 0) {
				DbHelper.execute(ed, "UPDATE FacturaC"
					+ " SET ivaActivoFijo=" + doc.totales.iva
					+ ", netoActivoFijo=" + doc.totales.neto
					+ " WHERE numero=" + doc.numero
					+ " AND tipo=" + doc.tipo
					+ " AND idProveedor=" + doc.idProveedor);
			}
			// Header DRs and retentions are deleted together and then reinserted from doc, so rows
			// absent from doc are gone afterwards.
			DbHelper.execute(ed, "DELETE FROM DRIntFC WHERE nDoc=" + doc.numero
					+ " AND tipoDoc=" + doc.tipo + " AND idProveedor=" + doc.idProveedor);
			// Borra y graba DR Generales.
			DbHelper.execute(ed, "DELETE FROM RetDocFC WHERE nDoc=" + doc.numero
					+ " AND tipoDoc=" + doc.tipo + " AND idProveedor=" + doc.idProveedor);
			// Borra y graba Retenciones.
			DescuentoRecargo dr;
			for (int i = 0; i < doc.descuentosRecargos.size(); i++) {
				dr = (DescuentoRecargo) doc.descuentosRecargos.get(i);
				// Same factor rule as on insert: type 1 stores +1 and any other type stores -1.
				dr.factorDescuento = (dr.tipo == 1 ? 1 : -1);
				DbHelper.execute(ed, "INSERT INTO DRIntFC (nDoc, tipoDoc, idProveedor"
					+ ", nItem, tipo, precioEnPorc, monto, factorDescuento"
					+ ", idConcepto, obsAdic) VALUES ("
					+ dr.nDoc + ", " + dr.tipoDoc + ", " + dr.idProveedor
					+ ", " + dr.nItem + ", " + dr.tipo + ", " + dr.precioEnPorc
					+ ", " + dr.monto + ", " + dr.factorDescuento + ", " + dr.idConcepto
					+ ", '" + sqlText(dr.obsAdic) + "')");
			}
			CreditNoteRetention ret;
			for (int i = 0; i < doc.totales.retenciones.size(); i++) {
				ret = doc.totales.retenciones.get(i);
				DbHelper.execute(ed, "INSERT INTO RetDocFC (nDoc, tipoDoc, idProveedor"
					+ ", idRetencion, codigoSII, monto, porcentaje) VALUES ("
					+ ret.nDoc + ", " + ret.tipoDoc + ", " + ret.idProveedor
					+ ", " + SqlFormat.toSqlValue((long) ret.idRetencion) + ", '" + sqlText(ret.codigoSII) + "'"
					+ ", " + ret.monto + ", " + ret.porcentaje + ")");
			}
			// Actualiza detalle.
			for (int i = 0; i < doc.getDetalles().size(); i++) {
				// Details are updated in place, matched by item, product and detail type.
				// Quantity, price and total are not written, details are never added or removed,
				// and a detail whose product or type differs from the stored row matches nothing.
				det = (DetalleDocumento) doc.getDetalles().get(i);
				DbHelper.execute(ed, "UPDATE DetalleFC SET codigo='" + sqlText(det.codigo) + "'"
					+ ",unidad='" + sqlText(det.unidad) + "',descripcion='" + sqlText(det.descripcion) + "',"
					+ "descripcionAdic='" + sqlText(det.descripcionAdic) + "',descripcionNorm='"
					+ sqlText(Util.normalizeText(det.descripcion)) + "'"
					+ ",precioBruto=" + det.precioBruto
					+ ",precioNEX=" + det.precioNEX
					+ ",precioTotalBruto=" + det.precioTotalBruto
					+ ",precioTotalNEX=" + det.precioTotalNEX
					+ ",precioBrutoAjustado=" + det.precioBrutoAjustado
					+ ",precioNEXAjustado=" + det.precioNEXAjustado
					+ ",precioTotalBrutoAjustado=" + det.precioTotalBrutoAjustado
					+ ",precioTotalNEXAjustado=" + det.precioTotalNEXAjustado
					+ ",idCentroCosto=" + det.idCentroCosto
					+ " WHERE nDoc=" + doc.numero + " AND tipoDoc=" + doc.tipo
					+ " AND idProveedor=" + doc.idProveedor + " AND nItem=" + det.nItem
					+ " AND idProducto=" + det.idProducto + " AND tipo=" + det.tipo);
			}
			// Cost center assignments are rebuilt entirely from the details in doc.
			DbHelper.execute(ed, "DELETE FROM AsigCCDetFC WHERE nDoc=" + doc.numero
					+ " AND tipoDoc=" + doc.tipo + " AND idProveedor=" + doc.idProveedor);
			insertCostCenterAssignments(ed, doc);
			// Si pertenece a una rendición, actualiza la rendición.
			if (oldDoc.idRendicionFondos != 0) {
				if (oldDoc.totales.monto != doc.totales.monto)
					RendicionFondosService.checkMontoEditable(ed, oldDoc.idRendicionFondos);
				RendicionFondosService.updateOrdenTrabajoGastos(ed, oldDoc.idRendicionFondos);
			}
			// Only details with a product whose type affects inventory refresh that product's
			// last-purchase data.
			for (int i = 0; i < doc.getDetalles().size(); i++) {
				det = (DetalleDocumento) doc.getDetalles().get(i);
				if (det.idProducto != 0 && Product.afectaInventario(det.tipo))
					ProductoDao.updateLastPurchase(ed, det.idProducto);
			}
			DbHelper.commit(ed);
		} catch (Exception ex) {
			throw DbHelper.handleError(ed, ex);
		}
	}

	// Elimina una factura.

	public void deleteInvoice(DbSession ed, long numero, int tipo,
			int proveedor) throws AppException {
		// Before deleting the invoice and its child rows, checks that it exists, is not in a fund
		// rendition, passes the same date permission rule as updates, and has no payments.
		try {
			DbHelper.beginTransaction(ed);
			Permisos.verify(ed, 0);
			TaxDocument doc = findInvoice(ed, numero, tipo, proveedor);
			if (doc == null)
				throw new AppException("La factura indicada ya no existe.");
			// Verifica que no pertenezca a una rendición.
			if (doc.idRendicionFondos != 0)
				throw new AppException(
						"La factura se menciona en una rendición de fondos, no se puede eliminar.");
			if (!Permisos.hasPermission(ed, 1100)) {
				if (!Permisos.hasPermission(ed, 1101))
					throw new AppException("No tiene permiso para eliminar facturas.");
				if (DateFormatter.isToday(doc.fechaEmision)) {
				} else
					throw new AppException("No tiene permiso para eliminar factura de fecha no actual.");
			}
			// Verificar pagos.
			if (doc.montoPagado.compareTo(BigDecimal.ZERO) > 0) {
				throw new AppException("La Factura registra Pagos. No se eliminará.");
			}
			deleteInvoiceRecords(ed, numero, tipo, proveedor);
			DbHelper.commit(ed);
		} catch (Exception ex) {
			throw DbHelper.handleError(ed, ex);
		}
	}

	/**
	 * Deletes an invoice and all of its child rows inside the caller's transaction. The period
	 * must be open and no credit or debit note may be tied to the invoice. Linked guides are
	 * marked as not invoiced, child rows go before the header, the document header is removed,
	 * product data is refreshed, and the loaded snapshot is archived.
	 */
	static void deleteInvoiceRecords(DbSession ed, long numero, int tipo, int proveedor)
			throws SQLException, AppException {
		TaxDocument doc = loadInvoiceWithDetails(ed, numero, tipo, proveedor);
		AccountingPeriod periodo;
		// The period is read from the invoice's stored period id and must not be closed to
		// purchases.
		periodo = PeriodoContableDao.consultarPeriodo(ed, doc.idPeriodoContable);
		if (periodo.cerradoCompras == 1)
			throw new AppException(
					"El período contable relacionado(" + periodo + ") está CERRADO a movimientos de COMPRAS.");
		// Antes verificar si no tiene NC o ND asociadas.
		if (DbHelper.exists(ed, "SELECT * FROM CuadreNCC"
				+ " WHERE nDocF=" + numero
				+ " AND tipoDocF=" + tipo
				+ " AND idProveedorF=" + proveedor))
			throw new AppException("No se puede eliminar la factura"
				+ " porque tiene nota de crédito asociada.");
		if (DbHelper.exists(ed, "SELECT * FROM CuadreNDC"
				+ " WHERE nDocF=" + numero
				+ " AND tipoDocF=" + tipo
				+ " AND idProveedorF=" + proveedor))
			throw new AppException("No se puede eliminar la factura"
				+ " porque tiene nota de débito asociada.");
		// Desmarca las guías facturadas.
		DispatchGuideRef guia;
		// Guides are reset to Facturada=0 from the list loaded before the FaGuiC link rows are
		// removed below.
		for (int i = 0; i < doc.guias.size(); i++) {
			guia = (DispatchGuideRef) doc.guias.get(i);
			DbHelper.execute(ed, "UPDATE GuiaC SET Facturada=0"
					+ " WHERE Numero=" + guia.nDocG
					+ " AND Tipo=" + guia.tipoDocG
					+ " AND IdProveedor=" + guia.idProveedorG);
		}
		//
		// Elimina los registros hijos primero, en el orden de las FK. Al final padres.
		//
		DbHelper.execute(ed, "DELETE FROM FaGuiC WHERE IdDocC=" + doc.idDoc);
		// Entry vouchers are detached using the document key while the detail rows still exist.
		EntryVoucherService.detachFromDocC(ed, doc.getKey());
		DbHelper.execute(ed, "DELETE FROM DRIntFC WHERE NDoc=" + numero
				+ " AND TipoDoc=" + tipo
				+ " AND IdProveedor=" + proveedor);
		DbHelper.execute(ed, "DELETE FROM DRIntDetFC WHERE NDoc=" + numero
				+ " AND TipoDoc=" + tipo
				+ " AND IdProveedor=" + proveedor);
		DbHelper.execute(ed, "DELETE FROM OtraMonedaDetFC WHERE NDoc=" + numero
				+ " AND TipoDoc=" + tipo
				+ " AND IdProveedor=" + proveedor);
		DbHelper.execute(ed, "DELETE FROM ImpDetFC WHERE NDoc=" + numero
				+ " AND TipoDoc=" + tipo
				+ " AND IdProveedor=" + proveedor);
		DbHelper.execute(ed, "DELETE FROM AsigCCDetFC WHERE NDoc=" + numero
				+ " AND TipoDoc=" + tipo
				+ " AND IdProveedor=" + proveedor);
		DbHelper.execute(ed, "DELETE FROM DetalleFC WHERE NDoc=" + numero
				+ " AND TipoDoc=" + tipo
				+ " AND IdProveedor=" + proveedor);
		// checkDocumentDeletable runs after the detail rows are gone but before header taxes and
		// the header are removed. If it throws, the error goes to the caller's handler with the
		// transaction still open.
		LibroCompraDb.checkDocumentDeletable(ed, doc.getKey());
		DbHelper.execute(ed, "DELETE FROM ImpDocFC WHERE NDoc=" + numero
				+ " AND TipoDoc=" + tipo
				+ " AND IdProveedor=" + proveedor);
		DbHelper.execute(ed, "DELETE FROM RetDocFC WHERE NDoc=" + numero
				+ " AND TipoDoc=" + tipo
				+ " AND IdProveedor=" + proveedor);
		DbHelper.execute(ed, "DELETE FROM IvaNoRecFC WHERE NDoc=" + numero
				+ " AND TipoDoc=" + tipo
				+ " AND IdProveedor=" + proveedor );
		DbHelper.execute(ed, "DELETE FROM FacturaC WHERE Numero=" + numero
				+ " AND Tipo=" + tipo
				+ " AND IdProveedor=" + proveedor);
		// Desmarca, vuelve a indicar que no está incluido.
		DteServicio.limpiarReferenciasCasiDte(ed, doc.idDoc);
		// The shared document header is removed after the FacturaC row, using the key and branch
		// of the loaded invoice.
		DteImporter.deleteDocumentHeader(ed, doc.getKey(), doc.idSucursal);
		// Por cada mov. producto, actualiza inventario.
		DetalleDocumento det;
		// The details come from the snapshot loaded at the start, so products are refreshed even
		// though their rows were deleted.
		for (int i = 0; i < doc.getDetalles().size(); i++) {
			det = (DetalleDocumento) doc.getDetalles().get(i);
			if (det.idProducto != 0 && Product.afectaInventario(det.tipo))
				ProductoDao.updateLastPurchase(ed, det.idProducto);
		}
		DeletedDocDao.archiveTaxDocument(ed, doc);
	}

	// Agrega una factura nueva con sus pagos y abonos.

	public long addInvoice(DbSession ed, TaxDocument doc, Vector payments,
			Vector abonos, Vector docRefs)
			throws AppException {
		// Adds an invoice with its payments and entry-voucher items in one transaction and returns
		// the stored number. The document, payments and items are validated first; the number is
		// then chosen, permissions checked, and insertInvoice writes everything. Last, purchase
		// orders are linked either from explicit references or through the orders of the invoice's
		// guides.
		try {
			DbHelper.beginTransaction(ed);
			Permisos.verify(ed, 0);
			doc.validate();
			Payment payment;
			for (Iterator it = payments.iterator(); it.hasNext(); ) {
				payment = (Payment) it.next();
				payment.validate();
			}
			AbonoAsociado abono;
			for (Iterator it = abonos.iterator(); it.hasNext(); ) {
				abono = (AbonoAsociado) it.next();
				abono.validate();
			}
			//
			//  Determina el número del documento.
			//
			if (doc.tipo == DocumentType.FACTURA_COMPRA) {
				doc.numero = DbHelper.nextNumber(ed, "FacturaC", "numero", "WHERE tipo=" + DocumentType.FACTURA_COMPRA);
			} else {
				if (doc.numeroReal.length() > 0 && doc.numero == 0) {
					doc.numero = DbHelper.nextNumber(ed, "FacturaC", "numero",
							"WHERE tipo=" + doc.tipo + " AND idProveedor=" + doc.idProveedor);
					if (doc.numero < 1000000000L)
						doc.numero = 1000000000L;
				} else {
					doc.numeroReal = "" + doc.numero;
				}
				// Valida que el NÚMERO sugerido no exista previo.
				if (queryInvoiceExists(ed, doc.numero, doc.tipo, doc.idProveedor))
					throw new AppException("YA EXISTE una factura registrada con ese NÚMERO del proveedor.");
			}
			// Same permission rule as updates: 1100 allows any date, while 1101 alone requires
			// today's issue date.
			if (!Permisos.hasPermission(ed, 1100)) {
				if (!Permisos.hasPermission(ed, 1101))
					throw new AppException("No tiene permiso para agregar facturas.");
				if (DateFormatter.isToday(doc.fechaEmision)) {
				} else
					throw new AppException("No tiene permiso para agregar factura de fecha no actual.");
			}
			// User and timestamp are set here, so insertInvoice finds them filled and keeps them.
			doc.idUsuarioAgregador = ed.user;
			Timestamp ts = new Timestamp();
			doc.fechaRegistro = ts.getDate();
			doc.horaRegistro = ts.getTime();
			insertInvoice(ed, doc, payments, abonos);
			DocumentRef docRef;
			// Explicit references only link purchase orders; other reference types are ignored.
			// Each order must exist and belong to the invoice's supplier before the DocRelOC row
			// is written and its payments linked.
			if (docRefs != null && docRefs.size() > 0) {
				for (int i = 0; i < docRefs.size(); i++) {
					docRef = (DocumentRef) docRefs.get(i);
					if (DocumentType.isPurchaseOrder(docRef.tipo)) {
						// Agrega documento en tabla DocRelOC.
						OrdenCompra orden = PurchaseOrderService.readOrder(ed, docRef.numero, docRef.tipo);
						if (orden == null)
							throw new AppException("YA NO EXISTE la " + DocumentType.getName(docRef.tipo)
								+ " N°" + docRef.numero);
						if (orden.supplierId != doc.idProveedor)
							throw new AppException("No se puede relacionar con "
								+ DocumentType.getName(docRef.tipo) + " N°" + docRef.numero
								+ " porque es de otro PROVEEDOR");
						DbHelper.execute(ed, "INSERT INTO DocRelOC (nDoc, tipoDoc, IdDocRel) VALUES ("
							+ orden.number + ", " + orden.type + ", " + doc.idDoc + ")");
						// Vincula los pagos de la OC.
						AplicacionPagos.linkPayments(ed, orden.getRef());
					}
				}
			} else {
				int idDocOrd;
				int tipoDocOrd;
				DataTable rows;
				// Without references, each guide's order links are copied to the invoice. Two
				// guides from the same order produce one link, because existing pairs are skipped.
				for (int i = 0; i < doc.guias.size(); i++) {
					DispatchGuideRef guia = (DispatchGuideRef) doc.guias.get(i);
					rows = DbHelper.query(ed, "SELECT b.nDoc, b.tipoDoc"
						+ " FROM GuiaC a, DocRelOC b"
						+ " WHERE a.IdDoc=b.idDocRel"
						+ " AND a.numero=" + guia.nDocG
						+ " AND a.tipo=" + guia.tipoDocG
						+ " AND a.idProveedor=" + guia.idProveedorG);
					for (int j = 0; j < rows.rowCount(); j++) {
						// The query columns are cast to Integer, so DocRelOC.nDoc and tipoDoc must
						// come back as int values.
						idDocOrd = ((Integer) rows.get(j, 0)).intValue();
						tipoDocOrd = ((Integer) rows.get(j, 1)).intValue();
						if (DbHelper.exists(ed, "SELECT nDoc FROM DocRelOC"
							+ " WHERE nDoc=" + idDocOrd
							+ " AND tipoDoc=" + tipoDocOrd
							+ " AND idDocRel=" + doc.idDoc))
							continue;
						DbHelper.execute(ed, "INSERT INTO DocRelOC (nDoc, tipoDoc, idDocRel)"
							+ " VALUES (" + idDocOrd + ", " + tipoDocOrd + ", " + doc.idDoc + ")");
						// Vincula los pagos de la OC.
						AplicacionPagos.linkPayments(ed, DteImporter.findDocumentRef(ed,
							idDocOrd, tipoDocOrd, doc.idProveedor));
					}
				}
			}
			DbHelper.commit(ed);
			// The returned number may be one generated above rather than the one the caller
			// passed.
			return doc.numero;
		} catch (Exception ex) {
			throw DbHelper.handleError(ed, ex);
		}
	}

	// Graba la factura con todos sus datos asociados.

	static void insertInvoice(DbSession ed, TaxDocument doc, Vector payments,
			Vector abonos) throws SQLException, AppException {
		// Writes a new invoice and every child row inside the caller's transaction. It resolves
		// book and period, recalculates totals, inserts the document header, the FacturaC row and
		// the child rows, records payments and the entry voucher, refreshes products, and can
		// finally reassign the book by number, type and RUT. User and timestamp are filled only
		// when missing.
		if (doc.idUsuarioAgregador == null)
			doc.idUsuarioAgregador = ed.user;
		if (doc.fechaRegistro == null) {
			Timestamp ts = new Timestamp();
			doc.fechaRegistro = ts.getDate();
			doc.horaRegistro = ts.getTime();
		}
		doc.initialize();
		doc.prepareForSave();
		// With a period id, the period must exist and be open. Its book must be in state 1, and
		// when the period has no book the invoice goes to book 1.
		if (doc.idPeriodoContable > 0) {
			AccountingPeriod periodo;
			periodo = PeriodoContableDao.consultarPeriodo(ed, doc.idPeriodoContable);
			if (periodo == null)
				throw new AppException("El período contable seleccionado (YA) NO EXISTE."
					+ " Usted está trabajado con información no actualizada.");
			if (periodo.cerradoCompras == 1)
				throw new AppException("El período contable relacionado(" + periodo
					+ ") está CERRADO a movimientos de COMPRAS.");
			SalesBook libro;
			SalesBook deMes;
			deMes = LibroCompraDb.getBookByPeriodCode(ed, periodo.id);
			libro = deMes;
			if (libro != null) {
				if (libro.estado != 1)
					throw new AppException("El Libro " + libro.getDescripcion() + " NO se encuentra en ETAPA de INGRESO");
				doc.idLibro = libro.id;
			}
			else
				doc.idLibro = 1;
		} else {
			// Without a period and without a book, date-based books choose the book for the issue
			// date and take its period. Otherwise book 1 is used with the open period for the
			// date.
			if (doc.idLibro == 0) {
				if (!Configuracion.librosPorFecha) {
					doc.idLibro = 1;
					doc.idPeriodoContable = PeriodoContableDao.getIdPeriodoAbierto(ed, doc.fechaEmision);
				}
				else {
					doc.idLibro = LibroCompraDb.getOrCreateBookForDate(ed, doc.fechaEmision);
					doc.idPeriodoContable = LibroCompraDb.getPeriodCode(ed, doc.idLibro);
				}
			}
		}
		doc.recalculate();
		// The document header is inserted before the FacturaC row, which writes doc.idDoc and
		// takes totals from the recalculate call just before.
		DteImporter.insertDocumentHeader(ed, doc);
		DbHelper.execute(ed, "INSERT INTO FacturaC"
				+ " (Numero, Tipo, IdProveedor, IdDoc, FechaEmision"
				+ ", FechaVencimiento, NCSinRebaja, TipoDespacho"
				+ ", TipoServicios, MontosBrutos, Recargo, RecargoNEX"
				+ ", RecargoBruto, Descuento, DescuentoNEX, DescuentoBruto"
				+ ", Neto, Exento, Iva, IvaPropio, IvaTerceros, ivaUsoComun"
				+ ", ivaNoRec"
				+ ", ImpAdic, impAdicCC, Monto, MontoNoFacturable"
				+ ", SaldoAnterior, ValorAPagar, CreditoEC, GarantiaDep"
				+ ", RutMandante, RutSolicitante, PA_CondicionPago"
				+ ", PA_FormaPago, PA_FormaPagoExp, PA_TipoCuentaPago"
				+ ", PA_CuentaPago, PA_BancoPago, PA_CodigoTerminosPago"
				+ ", PA_DescripcionTerminosPago, PA_DiasPago"
				+ ", AR_MontoBaseFaena, AR_MontoBaseComer"
				+ ", EM_Rut, EM_Nombre, EM_Giro, EM_CodigoAdic, EM_Email"
				+ ", EM_CodigoTE, EM_FolioAutTE, EM_NombreSucursal, EM_CodigoSucursal, EM_CodigoAdicSucursal"
				+ ", EM_Direccion, EM_Comuna, EM_Ciudad, EM_Fono, EM_Fono2, EM_CodVendedor"
				+ ", RE_Rut, RE_Codigo, RE_Nombre, RE_Giro, RE_Contacto, RE_EmailContacto"
				+ ", RE_Direccion, RE_Comuna, RE_Ciudad"
				+ ", RE_DireccionPostal, RE_ComunaPostal, RE_CiudadPostal"
				+ ", RE_Fono, RE_Fax, RE_Celular"
				+ ", OM_Codigo, OM_FactorConv, OM_descuento, OM_recargo, OM_impAdic"
				+ ", OM_Exento, OM_Neto, OM_Iva, OM_MontoBaseFaena, OM_MontoBaseComer, OM_Monto"
				+ ", DespachoA, Comentario, Atencion, Cotizacion, GuiaDespacho"
				+ ", OrdenCompra, PorcIva, IdCentroCosto, "
				+ "Descripcion, idPeriodoContable, idLibro, Obs, idMotivoCompra, idSucursal"
				+ ", tipoMonedaRef, netoActivoFijo, ivaActivoFijo"
				+ ", idUsuarioAgregador, fechaRegistro, horaRegistro"
				+ ", numeroReal, modalidad, idCuentaContable, idConceptoCont, difIva, difTotal) " +
					"VALUES ("
				+ doc.numero + "," + doc.tipo + "," + doc.idProveedor + "," + doc.idDoc + ","
				+ "'" + DateFormatter.toSqlDate(doc.fechaEmision) + "'"
				+ ",'" + DateFormatter.toSqlDate(doc.fechaVencimiento) + "'," + doc.ncSinRebaja + ","
				+ doc.tipoDespacho
				+ "," + doc.tipoServicios + "," + doc.montosBrutos
				+ "," + doc.totales.recargo + "," + doc.totales.recargoNEX + ","
				+ doc.totales.recargoBruto + "," + doc.totales.descuento
				+ "," + doc.totales.descuentoNEX + "," + doc.totales.descuentoBruto
				+ "," + doc.totales.neto + ","
				+ doc.totales.exento + "," + doc.totales.iva + ","
				+ doc.totales.ivaPropio + "," + doc.totales.ivaTerceros
				+ "," + doc.totales.ivaUsoComun + "," + doc.totales.ivaNoRec
				+ ","
				+ doc.totales.impAdic + "," + doc.totales.impAdicCC + ","
				+ doc.totales.monto + "," + doc.totales.montoNoFacturable
				+ "," + doc.totales.saldoAnterior + ","
				+ doc.totales.valorAPagar + "," + doc.totales.creditoEC
				+ ","
				+ doc.totales.garantiaDep + ",'" + sqlText(doc.rutMandante) + "','" + sqlText(doc.rutSolicitante)
					+ "'"
				+ ",'" + sqlText(doc.condicionPago) + "'," + doc.formaPago + ","
					+ doc.formaPagoExp
				+ ",'" + sqlText(doc.tipoCuentaPago) + "','" + sqlText(doc.cuentaPago)
					+ "'"
				+ ",'" + sqlText(doc.bancoPago) + "','" + sqlText(doc.codigoTerminosPago)
					+ "','" + sqlText(doc.descripcionTerminosPago) + "',"
					+ doc.diasPago
				+ "," + doc.totales.montoBaseFaena + "," + doc.totales.montoBaseComer
				+ ","
				+ "'" + sqlText(doc.emisor.rut) + "','" + sqlText(doc.emisor.nombre) + "','"
					+ sqlText(doc.emisor.giro) + "'"
				+ ",'" + sqlText(doc.emisor.codigoAdic) + "','" + sqlText(doc.emisor.email) + "',"
					+ doc.emisor.codigoTE
				+ "," + doc.emisor.folioAutTE + ",'" + sqlText(doc.emisor.nombreSucursal) + "',"
					+ doc.emisor.codigoSucursal
				+ ",'" + sqlText(doc.emisor.codigoAdicSucursal) + "','" + sqlText(doc.emisor.direccion)
					+ "','" + sqlText(doc.emisor.comuna) + "'"
				+ ",'" + sqlText(doc.emisor.ciudad) + "','" + sqlText(doc.emisor.fono) + "','"
					+ sqlText(doc.emisor.fono2) + "'"
				+ ",'" + sqlText(doc.emisor.codVendedor) + "'"
				+ "," + "'" + sqlText(doc.receptor.rut) + "','" + sqlText(doc.receptor.codigo)
					+ "','" + sqlText(doc.receptor.nombre) + "'"
				+ ",'" + sqlText(doc.receptor.giro) + "','" + sqlText(doc.receptor.contacto)
					+ "','" + sqlText(doc.receptor.emailContacto) + "'"
				+ ",'" + sqlText(doc.receptor.direccion) + "','" + sqlText(doc.receptor.comuna)
					+ "','" + sqlText(doc.receptor.ciudad) + "'"
				+ ",'" + sqlText(doc.receptor.direccionPostal) + "','" + sqlText(doc.receptor.comunaPostal)
					+ "','" + sqlText(doc.receptor.ciudadPostal) + "'"
				+ ",'" + sqlText(doc.receptor.fono) + "','" + sqlText(doc.receptor.fax)
					+ "','" + sqlText(doc.receptor.celular) + "'"
				+ ",'" + sqlText(doc.otraMoneda.codigo) + "',"
					+ doc.otraMoneda.factorConv + ","
					+ doc.otraMoneda.descuento + ","
					+ doc.otraMoneda.recargo + ","
					+ doc.otraMoneda.impAdic + ","
					+ doc.otraMoneda.exento + ","
					+ doc.otraMoneda.neto + "," + doc.otraMoneda.iva
				+ "," + doc.otraMoneda.montoBaseFaena + "," + doc.otraMoneda.montoBaseComer + ","
					+ doc.otraMoneda.monto
				+ ",'" + sqlText(doc.despachoA) + "','" + sqlText(doc.comentario) + "','" + sqlText(doc.atencion) + "'"
				+ ",'" + sqlText(doc.cotizacion) + "','" + sqlText(doc.guiaDespacho) + "','" + sqlText(doc.ordenCompra)
					+ "',"
				+ doc.totales.porcIva + "," + doc.idCentroCosto
				+ ",'" + sqlText(doc.descripcion) + "'"
				+ "," + doc.idPeriodoContable + "," + doc.idLibro + ",'" + sqlText(doc.obs)
					+ "',"
				+ doc.idMotivoCompra + "," + doc.idSucursal
				+ "," + doc.tipoMonedaRef + "," + doc.totales.netoActivoFijo
				+ "," + doc.totales.ivaActivoFijo
				+ ",'" + sqlText(doc.idUsuarioAgregador) + "',"
				+ "'" + doc.fechaRegistro.toDbString() + "',"
				+ doc.horaRegistro.toSql() + ",'" + sqlText(doc.numeroReal) + "'," + doc.modalidad
						+ "," + doc.idCuentaContable + "," + doc.idConceptoCont
						+ "," + doc.totales.difIva
						+ "," + doc.totales.difTotal + ")");
		if (doc.idRendicionFondos != 0)
			RendicionFondosService.addFactura(ed, doc.idRendicionFondos, doc.numero, doc.tipo, doc.idProveedor);
		// The service period is written only when periodoDesde is set, and both dates are then
		// written together.
		if (doc.periodoDesde != null)
			DbHelper.execute(ed, "UPDATE FacturaC"
					+ " SET PeriodoDesde='" + DateFormatter.toSqlDate(doc.periodoDesde) + "',"
					+ " PeriodoHasta='" + DateFormatter.toSqlDate(doc.periodoHasta) + "'"
					+ " WHERE Numero=" + doc.numero
					+ " AND Tipo=" + doc.tipo
					+ " AND IdProveedor=" + doc.idProveedor);
		if (doc.emisor.fechaAutTE != null)
			DbHelper.execute(ed, "UPDATE FacturaC SET EM_FechaAutTE="
					+ "'" + DateFormatter.toSqlDate(doc.emisor.fechaAutTE) + "'"
					+ " WHERE Numero=" + doc.numero  + " AND Tipo=" + doc.tipo
					+ " AND IdProveedor=" + doc.idProveedor);
		// Grabar RE extranjero.
		if (doc.receptor.codigoExtranjero.length() != 0)
			DbHelper.execute(ed, "UPDATE FacturaC SET RE_CodigoExtranjero='"
					+ sqlText(doc.receptor.codigoExtranjero)
					+ "', RE_NacionalidadExtranjero='" + sqlText(doc.receptor.nacionalidadExtranjero)
					+ "', RE_CodigoAdicExtranjero='" + sqlText(doc.receptor.codigoAdicExtranjero)
					+ "' WHERE Numero=" + doc.numero + " AND Tipo=" + doc.tipo
					+ " AND IdProveedor=" + doc.idProveedor);
		// Transport fields are always written, even when empty.
		DbHelper.execute(ed, "UPDATE FacturaC SET TR_Patente='" + sqlText(doc.transporte.patente) + "'"
				+ ", TR_RutTransportista='" + sqlText(doc.transporte.rutTransportista) + "'"
				+ ", TR_RutChofer='" + sqlText(doc.transporte.rutChofer) + "'"
				+ ", TR_NombreChofer='" + sqlText(doc.transporte.nombreChofer) + "'"
				+ ", TR_DireccionOrigen='" + sqlText(doc.transporte.direccionOrigen) + "'"
				+ ", TR_ComunaOrigen='" + sqlText(doc.transporte.comunaOrigen) + "'"
				+ ", TR_CiudadOrigen='" + sqlText(doc.transporte.ciudadOrigen) + "'"
				+ ", TR_DireccionDestino='" + sqlText(doc.transporte.direccionDestino) + "'"
				+ ", TR_ComunaDestino='" + sqlText(doc.transporte.comunaDestino)
				+ "', TR_IdComunaDestino=" + doc.transporte.idComunaDestino
				+ ", TR_CiudadDestino='" + sqlText(doc.transporte.ciudadDestino)
				+ "' WHERE Numero=" + doc.numero + " AND Tipo=" + doc.tipo
				+ " AND IdProveedor=" + doc.idProveedor);
		// Graba DRs Generales.
		DescuentoRecargo dr;
		for (int i = 0; i < doc.descuentosRecargos.size(); i++) {
			dr = (DescuentoRecargo) doc.descuentosRecargos.get(i);
			// Header DRs store +1 for type 1 and -1 for any other type, and factorDescuento on the
			// object is updated to match.
			dr.factorDescuento = (dr.tipo == 1 ? 1 : -1);
			DbHelper.execute(ed, "INSERT INTO DRIntFC"
					+ " (nDoc, tipoDoc, idProveedor, nItem, tipo, precioEnPorc, monto, factorDescuento, idConcepto, obsAdic) VALUES ("
					+ dr.nDoc + ", " + dr.tipoDoc + ", " + dr.idProveedor
					+ ", " + dr.nItem + ", " + dr.tipo + ", " + dr.precioEnPorc
					+ ", " + dr.monto + ", " + dr.factorDescuento
					+ ", " + dr.idConcepto + ", '" + sqlText(dr.obsAdic) + "')");
		}
		// resolveDocumentTaxes runs on doc.totales.impuestos just before those taxes are written.
		TaxDataAccess.resolveDocumentTaxes(ed, doc, true);
		// Graba IMPUESTOS DE FACTURA.
		DocTax impDoc;
		for (int i = 0; i < doc.totales.impuestos.size(); i++) {
			impDoc = doc.totales.impuestos.get(i);
			DbHelper.execute(ed, "INSERT INTO ImpDocFC (nDoc, tipoDoc, idProveedor"
					+ ", idImpuesto, codigoSII, monto, porcentaje, daCredF, tipo) VALUES ("
					+ impDoc.nDoc
					+ ", " + impDoc.tipoDoc
					+ ", " + impDoc.idProveedor
					+ ", " + SqlFormat.toSqlValue((long) impDoc.idImpuesto)
					+ ", '" + sqlText(impDoc.codigoSII) + "'"
					+ ", " + impDoc.monto
					+ ", " + impDoc.porcentaje
					+ ", " + impDoc.daCredF
					+ ", " + impDoc.tipo + ")");
		}
		// Graba RETENCIONES.
		CreditNoteRetention ret;
		for (int i = 0; i < doc.totales.retenciones.size(); i++) {
			ret = doc.totales.retenciones.get(i);
			DbHelper.execute(ed, "INSERT INTO RetDocFC (nDoc, tipoDoc, idProveedor"
					+ ", idRetencion, codigoSII, monto, porcentaje) VALUES ("
					+ ret.nDoc
					+ ", " + ret.tipoDoc
					+ ", " + ret.idProveedor
					+ ", " + SqlFormat.toSqlValue((long) ret.idRetencion)
					+ ", '" + sqlText(ret.codigoSII) + "'"
					+ ", " + ret.monto
					+ ", " + ret.porcentaje + ")");
		}
		// Graba IVA No Recuperable.
		AdditionalItem ivaNoRec;
		for (int i = 0; i < doc.totales.ivaNoRecItems.size(); i++) {
			ivaNoRec = doc.totales.ivaNoRecItems.get(i);
			// Non-recoverable IVA items are renumbered 1..n by list position, ignoring any stored
			// nItem.
			DbHelper.execute(ed, "INSERT INTO IvaNoRecFC (nDoc, tipoDoc, idProveedor"
					+ ", nItem, causal, monto) VALUES ("
					+ doc.numero + ", " + doc.tipo + ", " + doc.idProveedor
					+ ", " + (i + 1) + ", " + ivaNoRec.causal
					+ ", " + ivaNoRec.monto + ")");
		}
		// Graba Detalle.
		DetalleDocumento det;
		for (int i = 0; i < doc.getDetalles().size(); i++) {
			det = (DetalleDocumento) doc.getDetalles().get(i);
			// The detail factor is -1 for detail type 2 and +1 for every other type.
			int signo = 1;
			if (det.tipo == 2)
				signo = -1;
			// NItem is written from the list position, while foreign-currency and internal DR rows
			// use det.nItem and drDet.nSubItem, so they line up only when det.nItem equals the
			// position.
			DbHelper.execute(ed, "INSERT INTO DetalleFC"
					+ " (NDoc, TipoDoc, IdProveedor, NItem"
					+ ", Cantidad, IdProducto, Codigo, Unidad"
					+ ", Descripcion, DescripcionAdic, DescripcionNorm"
					+ ", Precio, PrecioEnPorc, PorcDescuento, MontoDescuento"
					+ ", drEnPesos, PrecioTotal, PrecioSobreQue, Exento, Tipo"
					+ ", FactorDescuento, PrecioBruto, PrecioNEX"
					+ ", PrecioTotalBruto, PrecioTotalNEX"
					+ ", PrecioBrutoAjustado, PrecioNEXAjustado"
					+ ", PrecioTotalBrutoAjustado, PrecioTotalNEXAjustado"
					+ ", idCentroCosto) VALUES ("
					+ doc.numero + "," + doc.tipo + "," + doc.idProveedor + "," + (i + 1)
					+ "," + det.cantidad + "," + det.idProducto + ",'" + sqlText(det.codigo) + "'"
					+ ",'" + sqlText(det.unidad) + "','" + sqlText(det.descripcion) + "','" + sqlText(det.descripcionAdic) + "'"
					+ ",'" + sqlText(Util.normalizeText(det.descripcion)) + "'"
					+ "," + det.precio + "," + det.precioEnPorc + "," + det.porcDescuento + ","
					+ det.montoDescuento
					+ ","
					+ det.drEnPesos + "," + det.precioTotal + "," + det.precioSobreQue
					+ ","
					+ det.infoImpuestos.exento + "," + det.tipo + "," + signo
					+ ","
					+ det.precioBruto + "," + det.precioNEX + ","
					+ det.precioTotalBruto + "," + det.precioTotalNEX
					+ "," + det.precioBrutoAjustado + "," + det.precioNEXAjustado + ","
					+ det.precioTotalBrutoAjustado + "," + det.precioTotalNEXAjustado
					+ "," + det.idCentroCosto + ")");
			// Impuestos específicos.
			ImpuestoDetalle impDet;
			for (int j = 0; j < det.infoImpuestos.impuestos.size(); j++) {
				impDet = (ImpuestoDetalle) det.infoImpuestos.impuestos.get(j);
				DbHelper.execute(ed, "INSERT INTO ImpDetFC (NDoc, TipoDoc"
					+ ", IdProveedor, NItem, IdImpuesto, CodigoSII, Nombre, Porcentaje) VALUES ("
					+ doc.numero + "," + doc.tipo + "," + doc.idProveedor
					+ "," + (i + 1) + "," + impDet.idImpuesto + ",'"
					+ sqlText(impDet.codigoSII) + "','" + sqlText(impDet.nombre) + "',"
					+ impDet.porcentaje + ")");
			}
			// Otra moneda.
			OtraMonedaDetalle otraMoneda;
			for (int j = 0; j < det.otrasMonedas.size(); j++) {
				otraMoneda = (OtraMonedaDetalle) det.otrasMonedas.get(j);
				DbHelper.execute(ed, "INSERT INTO OtraMonedaDetFC"
					+ " (nDoc, tipoDoc, idProveedor, nItem, numero, codigo, precio"
					+ ", factorConv, porcDescuento, porcRecargo, precioTotal)"
					+ " VALUES (" + det.nDoc + ", " + det.tipoDoc + ", " + det.idProveedor
					+ ", " + det.nItem + ", " + (j + 1) + ", '" + sqlText(otraMoneda.codigo) + "'"
					+ ", " + otraMoneda.precio + ", " + otraMoneda.factorConv + ", " + otraMoneda.porcDescuento
					+ ", " + otraMoneda.porcRecargo + ", " + otraMoneda.precioTotal + ")");
			}
			// DRs internos del detalle.
			DescuentoRecargoDetalle drDet;
			for (int j = 0; j < det.descuentosRecargos.size(); j++) {
				drDet = det.descuentosRecargos.get(j);
				// The DR sign is written to the row but not copied back to drDet.factorDescuento.
				int signoDr = (drDet.tipo == 1 ? 1 : -1);
				DbHelper.execute(ed, "INSERT INTO DRIntDetFC (nDoc, tipoDoc, idProveedor, nItem"
					+ ", nSubItem, tipo, precioEnPorc, monto, montoEsUnit,"
					+ " factorDescuento, idConcepto, obsAdic) VALUES ("
					+ drDet.nDoc + ", " + drDet.tipoDoc + ", " + drDet.idProveedor + ", " + drDet.nItem + ", " + drDet.nSubItem
					+ ", " + drDet.tipo + ", " + drDet.precioEnPorc + ", " + drDet.monto + ", " + drDet.montoEsUnit
					+ ", " + signoDr + ", " + drDet.idConcepto + ", '" + sqlText(drDet.obsAdic) + "')");
			}
		}
		insertCostCenterAssignments(ed, doc);
		// Vincula con guías.
		DispatchGuideRef guia;
		for (int i = 0; i < doc.guias.size(); i++) {
			guia = (DispatchGuideRef) doc.guias.get(i);
			DbHelper.execute(ed, "INSERT INTO FaGuiC"
					+ " (IdDocC, NDocG, TipoDocG, IdProveedorG)"
					+ " VALUES (" + doc.idDoc + ", " + guia.nDocG + ", "
					+ guia.tipoDocG + ", " + guia.idProveedorG + ")");
			// A guide is marked invoiced only when marcarFacturada is 1; the FaGuiC link is
			// written either way.
			if (guia.marcarFacturada == 1)
				DbHelper.execute(ed, "UPDATE GuiaC SET Facturada=1"
					+ " WHERE Numero=" + guia.nDocG + " AND Tipo=" + guia.tipoDocG
					+ " AND IdProveedor=" + guia.idProveedorG);
		}
		// Graba Pago Programado.
		PaymentSchedule pp;
		for (int i = 0; i < doc.pagosProgramados.size(); i++) {
			pp = (PaymentSchedule) doc.pagosProgramados.get(i);
			// Scheduled payments and references below are numbered from 1 by list order.
			DbHelper.execute(ed, "INSERT INTO PagoProgC"
					+ " (IdDoc, NPP, Fecha, Monto, Descripcion) VALUES ("
					+ doc.idDoc + ", " + (i + 1) + ", '"
					+ DateFormatter.toSqlDate(pp.fecha) + "'"
					+ ", " + pp.monto + ", '" + sqlText(pp.descripcion) + "')");
		}
		// Graba Referencias.
		Referencia referencia;
		for (int i = 0; i < doc.referencias.size(); i++) {
			referencia = (Referencia) doc.referencias.get(i);
			DbHelper.execute(ed, "INSERT INTO DocRefC (idDoc"
				+ ", nReferencia, nDocRef, tipoDocRef"
				+ ", fechaDocRef, refGlobal, codigoRef"
				+ ", razonRef, codAdicOtro, RUTOtro) VALUES ("
				+ doc.idDoc + ", " + (i + 1) + ", '" + sqlText(referencia.folio) + "', '"
				+ sqlText(referencia.tipoDoc) + "'" + ", " + SqlFormat.toSqlValue(referencia.fechaDocRef)
				+ ", " + referencia.refGlobal + ", " + referencia.codigo + ", '"
				+ sqlText(referencia.razonRef) + "'" + ", '" + sqlText(referencia.codAdicOtro) + "', '"
				+ sqlText(referencia.rutOtro) + "')");
		}
		// Graba pagos de factura.
		for (int i = 0; i < payments.size(); i++) {
			// Each payment is stored through PagoService.insertPagoRecord inside the same
			// transaction.
			PagoService.insertPagoRecord(ed, (Payment) payments.get(i));
		}
		// Graba el vale de entrada con los abonos recibidos, si los hay.
		if (abonos.size() != 0) EntryVoucherService.createVoucherFromItems(ed, doc, abonos);
		// Por cada mov. producto, debe actualizar inventario.
		for (int i = 0; i < doc.getDetalles().size(); i++) {
			det = (DetalleDocumento) doc.getDetalles().get(i);
			if (det.idProducto != 0 && Product.afectaInventario(det.tipo))
				ProductoDao.updateLastPurchase(ed, det.idProducto);
		}
		// Asigna libro según número, tipo y RUT del proveedor.
		String rut = ProveedorDao.queryRut(ed, doc.idProveedor);
		int idLibro = LibroCompraDb.findBookIdForDocument(ed, doc.numero, doc.tipo, rut);
		if (idLibro > 0) {
			doc.idLibro = idLibro;
			doc.idPeriodoContable = LibroCompraDb
					.getPeriodCode(ed, idLibro);
			DbHelper.execute(ed,
					"UPDATE FacturaC SET idLibro=" + idLibro
					+ ", idPeriodoContable="
					+ doc.idPeriodoContable + " WHERE numero=" + doc.numero
					+ " AND tipo=" + doc.tipo
					+ " AND idProveedor=" + doc.idProveedor);
			DbHelper.execute(ed, "UPDATE DTC SET idPeriodoContable="
				+ doc.idPeriodoContable + " WHERE id=" + doc.idDoc);
		}
	}

	// Graba las asignaciones de centro de costo de los detalles.

	static void insertCostCenterAssignments(DbSession ed, TaxDocument doc) throws SQLException {
		// Inserts every cost center assignment of every detail, using the key fields stored on
		// each assignment rather than the document's own.
		DetalleDocumento det;
		AsignacionCentroCosto ccAsig;
		for (int i = 0; i < doc.getDetalles().size(); i++) {
			det = (DetalleDocumento) doc.getDetalles().get(i);
			for (int j = 0; j < det.asignacionesCC.size(); j++) {
				ccAsig = det.asignacionesCC.get(j);
				DbHelper.execute(ed, "INSERT INTO AsigCCDetFC"
					+ " (nDoc, tipoDoc, idProveedor, nItem"
					+ ", idCentroCosto, cantidad, precioTotal, precioTotalNEX"
					+ ", precioTotalBruto, precioTotalNEXAjustado, precioTotalBrutoAjustado) VALUES ("
					+ ccAsig.nDoc + ", " + ccAsig.tipoDoc + ", " + ccAsig.idProveedor
					+ ", " + ccAsig.nItem + ", " + ccAsig.idCentroCosto + ", " + ccAsig.cantidad
					+ ", " + ccAsig.precioTotal
					+ ", " + ccAsig.precioTotalNEX + ", " + ccAsig.precioTotalBruto + ", " + ccAsig.precioTotalNEXAjustado
					+ ", " + ccAsig.precioTotalBrutoAjustado + ")");
			}
		}
	}

	// Cambia el número de una factura.

	public void changeInvoiceNumber(DbSession ed, long numero, int tipo, int proveedor, long numeroNuevo)
			throws AppException {
		// Renumbers an invoice. The new number must be free for the type and supplier, the invoice
		// must not be linked to received XML, and its book must be in state 1. numeroReal becomes
		// the new number as text, and the document header is updated through
		// DteImporter.changeNumber.
		try {
			DbHelper.beginTransaction(ed);
			Permisos.verify(ed, 0);
			TaxDocument doc = findInvoice(ed, numero, tipo, proveedor);
			// Verifica existencia de factura.
			if (doc == null)
				throw new AppException("YA NO EXISTE la factura referenciada.");
			if (queryInvoiceExists(ed, numeroNuevo, tipo, proveedor))
				throw new AppException("YA EXISTE una factura del proveedor registrada con el número "
					+ numeroNuevo);
			if (ArchiveStore.existsDteRecibidoCompra(ed, doc.idDoc))
				throw new AppException("La " + DocumentType.getName(doc.tipo)
					+ " ya está ligada a XML recibido.\n"
					+ "No puede modificarle número ni tipo de documento, no tiene sentido.");
			SalesBook libro;
			libro = LibroCompraDb.loadBook(ed, doc.idLibro);
			if (libro.estado != 1)
				throw new AppException("No puede modificar el documento pues el Libro de Compra de "
					+ SalesBook.describePeriod("" + libro.anomes) + " no se encuentra abierto.");
			DbHelper.execute(ed, "UPDATE FacturaC SET numero=" + numeroNuevo + ","
					+ " numeroReal='" + numeroNuevo + "'"
					+ " WHERE numero=" + numero + " AND tipo=" + tipo
					+ " AND idProveedor=" + proveedor);
			DteImporter.changeNumber(ed, doc.idDoc,
					numeroNuevo, tipo);
			DbHelper.commit(ed);
		} catch (Exception ex) {
			throw DbHelper.handleError(ed, ex);
		}
	}

	// Cambia el número real de una factura.

	public long changeInvoiceRealNumber(DbSession ed, long numero, int tipo, int proveedor,
			String numeroReal) throws AppException {
		// Changes the text number and returns the resulting numero. The cleaned text must not
		// already exist for the type and supplier. Text that CodeValidator.isNumeric accepts also
		// becomes numero, for example 123 gives numero 123; other text changes only numeroReal,
		// and the old number is returned.
		try {
			DbHelper.beginTransaction(ed);
			Permisos.verify (ed, 0);
			String rutNorm = Util.cleanInput(numeroReal);
			TaxDocument doc = findInvoice(ed, numero, tipo, proveedor);
			if (doc == null)
				throw new AppException("YA NO EXISTE la factura referenciada.");
			if (queryInvoiceExistsByNumber(ed, rutNorm, tipo, proveedor))
				throw new AppException("YA EXISTE una factura del proveedor registrada con el número "
					+ rutNorm);
			long numeroFinal = numero;
			if (CodeValidator.isNumeric(rutNorm, 1L)) {
				numeroFinal = Util.parseLong(rutNorm);
				// The document header is renumbered before FacturaC, both within the same
				// transaction.
				DteImporter.changeNumber(ed, doc.idDoc,
					numeroFinal, tipo);
				DbHelper.execute(ed, "UPDATE FacturaC SET"
					+ " numero=" + numeroFinal + ","
					+ " numeroReal='" + sqlText(rutNorm) + "'"
					+ " WHERE Numero=" + numero
					+ " AND Tipo=" + tipo
					+ " AND IdProveedor=" + proveedor);
			}
			else {
				DbHelper.execute(ed, "UPDATE FacturaC SET numeroReal='" + sqlText(rutNorm) + "'"
						+ " WHERE Numero=" + numero
						+ " AND Tipo=" + tipo
						+ " AND IdProveedor=" + proveedor);
			}
			DbHelper.commit(ed);
			return numeroFinal;
		} catch (Exception ex) {
			throw DbHelper.handleError(ed, ex);
		}
	}

	// Cambia el tipo de una factura.

	public void changeInvoiceType(DbSession ed, long numero, int tipo, int proveedor, int tipoNuevo)
			throws AppException {
		// Changes the invoice type. The same number must be free under the new type, there must be
		// no received-XML link, and the book must be in state 1. The change itself goes through
		// DteImporter.changeType with the current key.
		try {
			DbHelper.beginTransaction(ed);
			Permisos.verify(ed, 0);
			TaxDocument doc = findInvoice(ed, numero, tipo, proveedor);
			// Verifica existencia de factura.
			if (doc == null)
				throw new AppException("YA NO EXISTE la factura referenciada.");
			if (queryInvoiceExists(ed, numero, tipoNuevo, proveedor))
				throw new AppException("Ya hay una factura del proveedor de ese tipo"
						+ " con el número " + numero);
			if (ArchiveStore.existsDteRecibidoCompra(ed, doc.idDoc))
				throw new AppException("La " + DocumentType.getName(doc.tipo)
					+ " ya está ligada a XML recibido.\n"
					+ "No puede modificarle número ni tipo de documento, no tiene sentido.");
			SalesBook libro;
			libro = LibroCompraDb.loadBook(ed, doc.idLibro);
			if (libro.estado != 1)
				throw new AppException("No puede modificar el documento pues el Libro de Compra de "
						+ SalesBook.describePeriod("" + libro.anomes) + " no se encuentra abierto.");
			DteImporter.changeType(ed, doc.getKey(), tipoNuevo);
			DbHelper.commit(ed);
		} catch (Exception ex) {
			throw DbHelper.handleError(ed, ex);
		}
	}

	// Busca los últimos precios de un producto para un proveedor.

	public DataTable findLastPrices(DbSession ed, int cantidad, int proveedor, int producto)
			throws AppException {
		// Returns at most cantidad recent detail lines of one product from one supplier, newest
		// issue date first and then by item. Type codes are replaced by their short names, and a
		// zero discount is shown as an empty cell.
		try {
			DbHelper.beginRead(ed);
			Permisos.verify (ed, 0);
			// TOP is spliced in as a number, so cantidad sets the row limit directly.
			String s = "SELECT TOP " + cantidad + " a.FechaEmision,"
			+ " a.Tipo, a.Numero, c.Cantidad, c.Descripcion,"
			+ " c.Precio, c.PorcDescuento FROM FacturaC a, DetalleFC c"
			+ " WHERE a.Numero=c.NDoc AND a.Tipo=c.TipoDoc AND a.IdProveedor=c.IdProveedor"
			+ " AND a.IdProveedor=" + proveedor + " AND c.IdProducto="
					+ producto + " ";
			String sql = s + "ORDER BY a.FechaEmision DESC, c.NItem ";
			DataTable rows = new DataTable("Últimos Precios");
			rows.load(ed, sql);
			for (int i = 0; i < rows.rowCount(); i++) {
				// Column 6 must come back as a BigDecimal; a value of zero is replaced by an empty
				// string.
				if (((BigDecimal) rows.get(i, 6)).compareTo(BigDecimal.ZERO) == 0)
					rows.set(i, 6, (Object) "");
				// The type column is converted through its string form to an int and then to the
				// document type's short name.
				rows.set(i, 1, (Object) DocumentType.getShortName(
						Integer.parseInt("" + rows.get(i, 1))));
			}
			rows.setColumnNames(new String[] { "Fecha", "Tipo Doc.", "Número", "Cantidad",
					"Descripción", "Precio", "% desc" });
			DbHelper.endRead(ed);
			return rows;
		} catch (Exception ex) {
			throw DbHelper.handleError(ed, ex);
		}
	}

	// Cambia el producto de un detalle.

	public void changeDetailProduct(DbSession ed, DetalleDocumento det,
			int idProductoNuevo, boolean conDescripcion) throws AppException {
		// Validates the detail, then changes its product by the key fields it carries.
		try {
			DbHelper.beginTransaction(ed);
			Permisos.verify(ed, 0);
			det.validate();
			updateDetailProductRecord(ed, det.nDoc, det.tipoDoc,
				det.idProveedor, det.nItem, det.idProducto, idProductoNuevo, conDescripcion);
			DbHelper.commit(ed);
		} catch (Exception ex) {
			throw DbHelper.handleError(ed, ex);
		}
	}

	// Cambia el producto de un detalle indicado por su clave.

	public void changeDetailProductByKey(DbSession ed, long numero, int tipo, int proveedor, int nItem,
			int idProducto, int idProductoNuevo, boolean conDescripcion)
			throws AppException {
		// Same change as changeDetailProduct, but from explicit key fields without validating a
		// detail object.
		try {
			DbHelper.beginTransaction(ed);
			Permisos.verify(ed, 0);
			updateDetailProductRecord(ed, numero, tipo, proveedor, nItem,
				idProducto, idProductoNuevo, conDescripcion);
			DbHelper.commit(ed);
		} catch (Exception ex) {
			throw DbHelper.handleError(ed, ex);
		}
	}

	/**
	 * Replaces the product of one invoice detail. The invoice must exist, the caller must pass the
	 * date permission rule, the new product must exist, and the detail must still hold the old
	 * product. The detail's stored type must equal the new product's type, otherwise the data is
	 * treated as stale. Example: a type 1 detail and a type 2 product fail. With conDescripcion
	 * the product's description and its normalized form replace the detail's.
	 */
	static void updateDetailProductRecord(DbSession ed,
			long numero, int tipo, int proveedor, int nItem, int idProducto,
			int idProductoNuevo, boolean conDescripcion) throws SQLException, AppException {
		TaxDocument doc = loadInvoiceWithDetails(ed, numero, tipo, proveedor);
		if (doc == null)
			throw new AppException("YA NO EXISTE factura " + numero);
		DateValue fecha = doc.fechaEmision;
		if (!Permisos.hasPermission(ed, 1100)) {
			if (!Permisos.hasPermission(ed, 1101))
				throw new AppException("No tiene permiso para modificar facturas.");
			if (DateFormatter.isToday(fecha)) {
			} else
				throw new AppException("No tiene permiso para modificar factura de fecha no actual.");
		}
		Product producto = ProductoDao.readProducto(ed, idProductoNuevo);
		if (producto == null)
			throw new AppException("El producto indicado YA NO EXISTE");
		DataTable rows = DbHelper.query(ed, "SELECT tipo FROM DetalleFC"
				+ " WHERE nDoc=" + numero
				+ " AND tipoDoc=" + tipo
				+ " AND idProveedor=" + proveedor
				+ " AND nItem=" + nItem
				+ " AND IdProducto=" + idProducto);
		if (rows.rowCount() == 0)
			throw new AppException("YA NO EXISTE el detalle referenciado");
		if (rows.getInt(0, 0) != producto.tipo)
			throw AppException.outdated();
		String sql = "UPDATE DetalleFC SET IdProducto=" + idProductoNuevo;
		if (conDescripcion)
			sql += ", Descripcion='" + sqlText(producto.descripcion) + "', DescripcionNorm='" + sqlText(Util
					.normalizeText(producto.descripcion)) + "'";
		// The final update matches the item by key only, without rechecking the old product id.
		DbHelper.execute(ed, sql + " WHERE NDoc=" + numero + " AND TipoDoc=" + tipo + " AND IdProveedor=" + proveedor
				+ " AND NItem=" + nItem);
	}

	// Escapa comillas simples para un literal de texto SQL.

	private static String sqlText(String s) {
		// Doubles single quotes, so it's becomes it''s inside a SQL literal. A null argument
		// returns null, which string concatenation turns into the word null between the quotes.
		return s == null ? null : s.replace("'", "''");
	}
}
