/*
 * Keeps purchase books (LibroC rows, one per year-month) and the documents assigned to them: it
 * creates books, moves them between states, registers documents from a stored book file, reports
 * mismatches and builds a book's signed XML. Public methods open a read, session or transaction
 * through DbHelper, check Permisos, call static helpers that need that connection state already
 * open, and pass exceptions to DbHelper.handleException. loadBook supplies the state, period
 * (idPC), year-month and rectification code that most checks branch on. Documents belong to a book
 * through idLibro and idPeriodoContable in their per-type table, and DTC holds the period too.
 */
package facturacion.servidor;

import java.io.File;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import facturacion.ent.AcknowledgmentResponse;
import facturacion.ent.AdditionalItem;
import facturacion.ent.DetalleResp19983Data;
import facturacion.ent.DocTax;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.EnvioSii2;
import facturacion.ent.Impuesto;
import facturacion.ent.SalesBook;
import facturacion.ent.Supplier;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.BranchInfo;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.Periodo;
import reutil.Permisos;
import reutil.SignatureData;
import reutil.SqlFormat;
import reutil.Timestamp;
import reutil.Util;
import reutil.UtilI;
import reutil.UtilXMLExtra;
import reutil.XmlReader;

/**
 * Has no fields, so instances share nothing; each public method with a body opens and ends its own
 * database work on the session it is given.
 */
public class LibroCompraDb {

	/**
	 * Sends a reception acknowledgment mail for each referenced purchase document, and only the
	 * SOPORTE user may do it. Documents are loaded through DteServicio.cargarDocumentosCompra.
	 * Each one gets its own AcknowledgmentResponse with a single detail, whose reception place is
	 * the address and comuna name of branch 1. A missing document throws before the commit is
	 * reached, but mails already sent for earlier entries are not recalled by anything in this
	 * method.
	 */
	public void registerDocuments(DbSession conn, Vector docRefs) throws AppException {
		try {
			DbHelper.beginTransaction(conn);
			// The user check runs before Permisos.check, so any other user is refused whatever
			// permissions it holds.
			if (!conn.user.equals("SOPORTE")) {
				throw new AppException("No está autorizado");
			}
			Permisos.check(conn, 0);

			BranchInfo sucursalPrincipal = SucursalDao.loadSucursal(conn, 1);

			// The result is read with the same index as docRefs, so entry i must correspond to
			// reference i. A null entry is reported with the type and number of docRefs.get(i).
			Vector validDocs = DteServicio.cargarDocumentosCompra(conn, docRefs);
			for (int i = 0; i < validDocs.size(); i++) {
				TaxDocument doc = (TaxDocument) validDocs.get(i);
				if (doc == null) {
					throw new AppException("No está registrada la " + DocumentType.nombre(((DocumentRef)docRefs.get(i)).tipo) + " " + ((DocumentRef)docRefs.get(i)).numero);
				}
				AcknowledgmentResponse rec = new AcknowledgmentResponse();
				rec.timestamp = new Timestamp();
				rec.fechaTexto = rec.timestamp.toDisplayString();
				DetalleResp19983Data det = new DetalleResp19983Data();
				// Built as address, a comma, then the comuna name; for example, address 'Calle 1'
				// and comuna 'Centro' give 'Calle 1, Centro'.
				det.recinto =
					sucursalPrincipal.direccion + ", " + ComunaService.queryNombreComuna(conn, sucursalPrincipal.idComuna);
				det.issueDate = doc.fechaEmision;
				// longValue drops any fractional part of the BigDecimal total, so 1500.9 becomes
				// 1500.
				det.totalAmount = doc.totales.monto.longValue();
				det.idDoc = doc.idDoc;
				det.nDoc = doc.numero;
				det.tipoDoc = doc.tipo;
				det.rutEmisor = doc.emisor.rut;
				// The signer RUT is the session's company RUT, not the document issuer's.
				det.signerRut = conn.companyRut;
				rec.detalles.add(det);
				DteReceptionService.sendReceiptMail(conn, rec, -1, doc, false);
			}

			DbHelper.commitTransaction(conn);
		} catch (Exception e) {
			throw DbHelper.handleException(conn, e);
		}
	}

	/**
	 * Registers documents for a book in state 2, restricted to SOPORTE. For each reference it
	 * scans every detail of the stored book file for the same number, type and RUT, comparing the
	 * RUT without regard to case. It maps the paper type to its electronic type. Then it does one
	 * of three things: reassigns an existing electronic row, retypes an existing paper row, or
	 * inserts a new document from the detail's amounts. All references are processed in one
	 * transaction, committed at the end.
	 */
	public void registerDocumentsInBook(DbSession conn, int idLibroC, Vector docRefs) throws AppException {
		try {
			DbHelper.beginTransaction(conn);
			if (!conn.user.equals("SOPORTE")) {
				throw new AppException("No está autorizado");
			}
			Permisos.check(conn, 0);

			SalesBook libro = loadBook(conn, idLibroC);
			// closeBook's messages name state 2 as closed and sent; only such books are processed,
			// and a missing book is refused the same way.
			if (libro == null || libro.estado != 2) {
				throw AppException.inconsistent();
			}

			byte[] bytes = ArchiveStore.loadLibroCompra(conn, idLibroC);
			EnvioLibro envioLibro = new EnvioLibro(conn, bytes, true);

			for (int i=0; i<docRefs.size(); i++) {
				DocumentRef d = (DocumentRef) docRefs.get(i);

				TaxDocument doc = new TaxDocument();
				doc.numero = d.numero;
				doc.numeroTexto = "" + d.numero;
				doc.tipo = d.tipo;
				// Every matching detail is processed, so a file that lists the same number, type
				// and RUT twice runs the reconciliation twice.
				for (int j=0; j<envioLibro.details.size(); j++) {
					DocumentoTributario dt = (DocumentoTributario) envioLibro.details.get(j);
					// Called before the match test, so every detail in the file goes through
					// valoresAbsolutos, not only the ones that are used.
					dt.valoresAbsolutos();

					// A reference with no matching detail causes no change and no error.
					if (dt.numeroDocumento != doc.numero || dt.tipoDocumento != doc.tipo || !dt.rutDocumento.equalsIgnoreCase(d.rut)) {
						continue;
					}

					if (DocumentType.esNoRegistrable(doc.tipo))
						throw new AppException("Ha seleccionado " + DocumentType.nombre(doc.tipo) + " N° " + doc.numero);

					// Each accepted paper type maps to its electronic counterpart, e.g.
					// NOTA_CREDITO to NOTA_CREDITO_ELECTRONICA. Any other type aborts the whole
					// call, including a type that is already electronic.
					int tipoACambiar = DocumentType.NOTA_DEBITO_ELECTRONICA;
					if (doc.tipo == DocumentType.NOTA_DEBITO) {
						tipoACambiar = DocumentType.NOTA_DEBITO_ELECTRONICA;
					} else if (doc.tipo == DocumentType.NOTA_CREDITO) {
						tipoACambiar = DocumentType.NOTA_CREDITO_ELECTRONICA;
					} else if (doc.tipo == DocumentType.LIQUIDACION_FACTURA) {
						tipoACambiar = DocumentType.LIQUIDACION_FACTURA_ELECTRONICA;
					} else if (doc.tipo == DocumentType.FACTURA) {
						tipoACambiar = DocumentType.FACTURA_ELECTRONICA;
					} else if (doc.tipo == DocumentType.FACTURA_COMPRA) {
						tipoACambiar = DocumentType.FACTURA_COMPRA_ELECTRONICA;
					} else {
						throw new AppException("Ha marcado tipo " + doc.tipo);
					}

					// A supplier unknown by RUT (findIdByRut gives -1) is created with the
					// detail's company name and country 1.
					int idProveedor = ProveedorDao.findIdByRut(conn, d.rut);
					if (idProveedor == -1) {
						Supplier proveedor = new Supplier();
						proveedor.rut = d.rut;
						proveedor.nombre = dt.razonSocial;
						proveedor.idPais = 1;
						ProveedorDao.insertProveedor(conn, proveedor);
						doc.idProveedor = proveedor.id;
						doc.emisor.rut = proveedor.rut;
						doc.emisor.nombre = dt.razonSocial;
					}

					// Prints a progress line to standard output for each matched detail.
					System.out.println("a registrar " + DocumentType.nombreCorto(doc.tipo) + " " + doc.numero + " de " + d.rut);
					// doc.tipo still holds the requested type here. Types accepted by
					// DocumentType.esFacturaCompra therefore pass the mapping above and stop at
					// this check, before any table is changed.
					if (DocumentType.esFacturaCompra(doc.tipo)) {
						throw new AppException("No se soporta registrar Factura-de-compra, por favor hágalo manualmente");
					}

					if (doc.tipo == DocumentType.DECLARACION_INGRESO) {
						throw new AppException("No se soporta registrar declaración de ingreso, por favor hágalo manualmente");
					}

					// The table is chosen from the requested type, but it is then queried and
					// updated for both the paper and the electronic type, so both types must live
					// in that one table.
					String tablaDocC = DteImporter.getPurchaseDocName(doc.tipo);
					// Each lookup returns the row id for this number, type and supplier, or -1
					// when there is none. doc006 holds the electronic row and doc000 the paper
					// one.
					int doc006 = DteImporter.queryPurchaseDocumentId(conn, doc.numero, tipoACambiar, idProveedor);
					int doc000 = DteImporter.queryPurchaseDocumentId(conn, doc.numero, doc.tipo, idProveedor);
					// Three cases follow: an electronic row exists, only a paper row exists, or
					// neither exists. In the first case the electronic row joins this book and its
					// period, in both its own table and DTC.
					if (doc006 != -1) {
						// Exists in doc006
						DbHelper.execute(conn,
							"UPDATE " + tablaDocC + " SET tipo=" + tipoACambiar
							+ ", idLibro=" + libro.id + ", idPeriodoContable=" + libro.idPC
							+ " WHERE idDoc=" + doc006);
						DbHelper.execute(conn,
							"UPDATE DTC SET tipoDoc=" + tipoACambiar
							+ ", idPeriodoContable=" + libro.idPC + " WHERE id=" + doc006);

						// When a paper duplicate also exists, it is parked in book 1 and period 1.
						// Its records are then deleted through the service for its kind. A type
						// that is neither an invoice, a credit note nor a debit note keeps its
						// records.
						if (doc000 != -1) {
							// Remove from doc000
							DbHelper.execute(conn,
								"UPDATE " + tablaDocC
								+ " SET idLibro=1, idPeriodoContable=1"
								+ " WHERE idDoc=" + doc000);
							DbHelper.execute(conn, "UPDATE DTC SET idPeriodoContable=" + libro.idPC
								+ " WHERE id=" + doc000);

							// Delete doc000's details
							if (DocumentType.esFactura(doc.tipo)) {
								PurchaseInvoiceService.deleteInvoiceRecords(conn, doc.numero, doc.tipo, idProveedor);
							} else if (DocumentType.esNotaCredito(doc.tipo)) {
								CreditNoteService.deleteCreditNoteCascade(conn, doc.numero, doc.tipo, idProveedor);
							} else if (DocumentType.esNotaDebito(doc.tipo)) {
								DebitNoteDao.deleteCascade(conn, doc.numero, doc.tipo, idProveedor);
							}
						}
					} else if (doc000 != -1) {
						// Doesn't exist in doc006, exists in doc000, change to 006
						DbHelper.execute(conn,
							"UPDATE " + tablaDocC + " SET tipo=" + tipoACambiar
							+ " WHERE idDoc=" + doc000);
						// Retyping in place changes only the type column, first in the per-type
						// table and then in DTC; the row keeps its current book and period.
						DbHelper.execute(conn,
							"UPDATE DTC SET tipoDoc=" + tipoACambiar + " WHERE id=" + doc000);
					} else {
						// (doc006 == -1, doc000 == -1)
						doc.tipo = tipoACambiar;
						// The accounting date is set to the issue date read from the file.
						doc.fechaEmision = doc.fechaContable = dt.fechaDocumento;
						doc.origen = 1;
						doc.totales.neto = new BigDecimal(dt.montoNeto);
						doc.totales.exento = new BigDecimal(dt.montoExento);
						doc.totales.iva = new BigDecimal(dt.montoIva);
						// The additional total is the no-credit amount plus other taxes: 1000 and
						// 250 give 1250, while otrosImpuestos keeps 250 alone.
						doc.totales.totalAdicional = new BigDecimal(dt.montoSinCredito + dt.otrosImpuestosTotal);
						doc.totales.otrosImpuestos = new BigDecimal(dt.otrosImpuestosTotal);
						// Each tax line is resolved by its SII code to the local tax, and that
						// tax's code, name and rate are copied into the line. A single unknown
						// code aborts the whole registration.
						for (int k=0; k<dt.listaImpuestos.size(); k++) {
							DocTax ti = (DocTax) dt.listaImpuestos.get(k);
							Impuesto imp = TaxDataAccess.loadTaxByCode(conn, ti.codigoSII);
							if (imp == null) {
								throw new AppException("No existe impuesto de código SII " + ti.codigoSII + " que está en la " + DocumentType.nombre(doc.tipo) + " N°" + doc.numero);
							}
							ti.codigo = imp.codigo;
							ti.nombre = imp.nombre;
							ti.porcentaje = imp.porcentaje;
							doc.totales.impuestos.add(ti);
						}
						for (int k=0; k<dt.listaIvaNoRecuperable.size(); k++) {
							AdditionalItem oi = (AdditionalItem) dt.listaIvaNoRecuperable.get(k);
							// Items of causal 2 are not stored; buildBookXml assigns code 2 from the
							// document date.
							if (oi.causal == 2)
								continue;
							doc.totales.ivaNoRecItems.add(oi);
						}

						doc.totales.monto = new BigDecimal(dt.montoTotal);
						doc.totales.netoActivoFijo = new BigDecimal(dt.montoActivoFijo);
						doc.totales.ivaActivoFijo = new BigDecimal(dt.ivaActivoFijo);

						doc.totales.tabPuros = dt.tabacoPuros;
						doc.totales.tabCigarrillos = dt.tabacoCigarrillos;
						doc.totales.tabElaborado = dt.tabacoElaborado;
						doc.totales.impVehiculo = dt.impuestoVehiculo;

						// The supplier is looked up again by RUT; one created above is found here,
						// and its id is used for the insert.
						Supplier proveedor = ProveedorDao.findProveedorByRut(conn, d.rut);
						doc.idProveedor = proveedor.id;

						doc.emisor.rut = proveedor.rut;
						doc.emisor.nombre = dt.razonSocial;

						// Purchase-invoice types always insert. Other types insert only when no
						// row exists with this number, electronic type and supplier (the lookup
						// returns 0 or -1). Items are passed as empty vectors, so only header
						// totals and taxes are recorded.
						if (DocumentType.esFacturaCompra(doc.tipo)
								|| DteImporter.queryPurchaseDocumentId(conn, doc.numero, doc.tipo, doc.idProveedor) <= 0) {
							if (DocumentType.esFactura(doc.tipo)) {
								PurchaseInvoiceService.insertInvoice(conn, doc, new Vector(), new Vector());
							} else if (DocumentType.esNotaCredito(doc.tipo)) {
								CreditNoteService.insertCreditNoteRows(conn, doc, new Vector());
							} else if (DocumentType.esNotaDebito(doc.tipo)) {
								DebitNoteDao.insertWithItems(conn, doc, new Vector());
							} else {
								throw new AppException("No se soporta registro de " + DocumentType.nombre(doc.tipo));
							}
							// The new row is found by number, type and supplier rather than by id,
							// then placed in this book and period. The DTC update uses doc.idDoc,
							// which this method never sets itself, so it relies on the insert call
							// having filled it.
							DbHelper.execute(conn,
								"UPDATE " + tablaDocC
								+ " SET idLibro=" + libro.id + ", idPeriodoContable=" + libro.idPC
								+ " WHERE numero=" + doc.numero + " AND tipo=" + doc.tipo
								+ " AND idProveedor=" + doc.idProveedor);
							DbHelper.execute(conn,
								"UPDATE DTC SET idPeriodoContable=" + libro.idPC
								+ " WHERE id=" + doc.idDoc);
						}
					}
				}
			}

			DbHelper.commitTransaction(conn);
		} catch (Exception e) {
			throw DbHelper.handleException(conn, e);
		}
	}

	/**
	 * Imports into this book, from its stored file, the referenced documents that have no row yet.
	 * Types are kept as given, with no paper-to-electronic mapping, and unknown suppliers are
	 * created. Unlike registerDocumentsInBook, it is not limited to SOPORTE. Purchase invoices and
	 * import declarations are refused before the file is searched.
	 */
	public void importDocuments(DbSession conn, int idLibroC, Vector docRefs) throws AppException {
		try {
			DbHelper.beginTransaction(conn);
			Permisos.check(conn, 0);

			SalesBook libro = loadBook(conn, idLibroC);
			// Same precondition as registerDocumentsInBook: the book must exist and be in state 2.
			if (libro == null || libro.estado != 2) {
				throw AppException.inconsistent();
			}

			byte[] bytes = ArchiveStore.loadLibroCompra(conn, idLibroC);
			EnvioLibro envioLibro = new EnvioLibro(conn, bytes, true);

			for (int i=0; i<docRefs.size(); i++) {
				DocumentRef d = (DocumentRef) docRefs.get(i);

				TaxDocument doc = new TaxDocument();
				doc.numero = d.numero;
				doc.numeroTexto = "" + d.numero;
				doc.tipo = d.tipo;

				System.out.println("a registrar " + DocumentType.nombreCorto(doc.tipo) + " " + doc.numero + " de " + d.rut);
				// Checked before scanning, so a refused type aborts even when no detail matches
				// it.
				if (DocumentType.esFacturaCompra(doc.tipo)) {
					throw new AppException("No se soporta registrar Factura-de-compra, por favor hágalo manualmente");
				}

				if (doc.tipo == DocumentType.DECLARACION_INGRESO) {
					throw new AppException("No se soporta registrar declaración de ingreso, por favor hágalo manualmente");
				}

				for (int j=0; j<envioLibro.details.size(); j++) {
					DocumentoTributario dt = (DocumentoTributario) envioLibro.details.get(j);

					if (dt.numeroDocumento != doc.numero || dt.tipoDocumento != doc.tipo || !dt.rutDocumento.equalsIgnoreCase(d.rut)) {
						continue;
					}

					// Here valoresAbsolutos runs only on matching details, after the match test.
					dt.valoresAbsolutos();

					// Header fields and totals are copied from the detail exactly as in the insert
					// case of registerDocumentsInBook, including skipping non-recoverable IVA
					// items of causal 2.
					doc.fechaEmision = doc.fechaContable = dt.fechaDocumento;
					doc.origen = 1;
					doc.totales.neto = new BigDecimal(dt.montoNeto);
					doc.totales.exento = new BigDecimal(dt.montoExento);
					doc.totales.iva = new BigDecimal(dt.montoIva);
					doc.totales.totalAdicional = new BigDecimal(dt.montoSinCredito + dt.otrosImpuestosTotal);
					doc.totales.otrosImpuestos = new BigDecimal(dt.otrosImpuestosTotal);
					for (int k=0; k<dt.listaImpuestos.size(); k++) {
						DocTax ti = (DocTax) dt.listaImpuestos.get(k);
						Impuesto imp = TaxDataAccess.loadTaxByCode(conn, ti.codigoSII);
						if (imp == null) {
							throw new AppException("No existe impuesto de código SII " + ti.codigoSII + " que está en la " + DocumentType.nombre(doc.tipo) + " N°" + doc.numero);
						}
						ti.codigo = imp.codigo;
						ti.nombre = imp.nombre;
						ti.porcentaje = imp.porcentaje;
						doc.totales.impuestos.add(ti);
					}
					for (int k=0; k<dt.listaIvaNoRecuperable.size(); k++) {
						AdditionalItem oi = (AdditionalItem) dt.listaIvaNoRecuperable.get(k);
						if (oi.causal == 2)
							continue;
						doc.totales.ivaNoRecItems.add(oi);
					}

					doc.totales.monto = new BigDecimal(dt.montoTotal);
					doc.totales.netoActivoFijo = new BigDecimal(dt.montoActivoFijo);
					doc.totales.ivaActivoFijo = new BigDecimal(dt.ivaActivoFijo);

					doc.totales.tabPuros = dt.tabacoPuros;
					doc.totales.tabCigarrillos = dt.tabacoCigarrillos;
					doc.totales.tabElaborado = dt.tabacoElaborado;
					doc.totales.impVehiculo = dt.impuestoVehiculo;

					// An existing supplier supplies the id and RUT. Otherwise one is inserted with
					// the detail's company name and country 1, and the new supplier's id is used.
					Supplier proveedor = ProveedorDao.findProveedorByRut(conn, d.rut);
					if (proveedor != null) {
						doc.idProveedor = proveedor.id;
						doc.emisor.rut = proveedor.rut;
						doc.emisor.nombre = dt.razonSocial;
					} else {
						proveedor = new Supplier();
						proveedor.rut = d.rut;
						proveedor.nombre = dt.razonSocial;
						proveedor.idPais = 1;
						ProveedorDao.insertProveedor(conn, proveedor);
						doc.idProveedor = proveedor.id;
						doc.emisor.rut = proveedor.rut;
						doc.emisor.nombre = dt.razonSocial;
					}
					// The document is inserted only when the lookup finds nothing (a result of 0
					// or -1), or when the type is a purchase-invoice type.
					if (DocumentType.esFacturaCompra(doc.tipo)
							|| DteImporter.queryPurchaseDocumentId(conn, doc.numero, doc.tipo, doc.idProveedor) <= 0) {
						if (DocumentType.esFactura(doc.tipo)) {
							PurchaseInvoiceService.insertInvoice(conn, doc, new Vector(), new Vector());
						} else if (DocumentType.esNotaCredito(doc.tipo)) {
							CreditNoteService.insertCreditNoteRows(conn, doc, new Vector());
						} else if (DocumentType.esNotaDebito(doc.tipo)) {
							DebitNoteDao.insertWithItems(conn, doc, new Vector());
						} else {
							throw new AppException("No se soporte registro de " + DocumentType.nombre(doc.tipo));
						}
						// The table name comes from the document's type. The per-type row gets the
						// book and period, found by number, type and supplier; DTC is updated by
						// doc.idDoc.
						String table = DteImporter.getPurchaseDocName(doc.tipo);
						DbHelper.execute(conn,
							"UPDATE " + table
							+ " SET idLibro=" + libro.id + ", idPeriodoContable=" + libro.idPC
							+ " WHERE numero=" + doc.numero + " AND tipo=" + doc.tipo
							+ " AND idProveedor=" + doc.idProveedor);
						DbHelper.execute(conn,
							"UPDATE DTC SET idPeriodoContable=" + libro.idPC
							+ " WHERE id=" + doc.idDoc);
					}
				}
			}

			DbHelper.commitTransaction(conn);
		} catch (Exception e) {
			throw DbHelper.handleException(conn, e);
		}
	}

	/**
	 * Returns the report rows of this book that have no matching registered document, or whose
	 * registered amount or date differs. It builds the full report with
	 * PurchaseBookReport.buildPurchaseBook and adds a Problema column that defaults to 'No
	 * existe'. Each row whose document is found with an equal total and date is dropped. Rows of
	 * purchase-invoice types, and rows whose RUT has no supplier, are never looked up, so they
	 * always stay with 'No existe'.
	 */
	public DataTable listUnregisteredDocuments(DbSession conn, int idLibroC) throws AppException {
		try {
			DbHelper.beginRead(conn);
			Permisos.check(conn, 0);

			DataTable dt = PurchaseBookReport.buildPurchaseBook(conn, 0, -1, null, idLibroC, -1, false);
			dt.setTitle("Documentos en Libro de Compras que no se encuentran registrados (o monto o fecha no coincide)");
			// Rows are removed below, so the totals would no longer describe the list and none is
			// attached.
			dt.setTotalsTable((DataTable) null);
			dt.addColumn("Problema", (Object) "No existe");
			for (int i = 0; i < dt.rowCount(); i++) {
				int tipoDocumento = dt.getInteger(i, "tipo").intValue();
				long numeroDocumento = dt.getLong(i, 2);
				DateValue fecha = dt.getDate(i, 1);
				String rutDocumento = "" + dt.getValue(i, 4);
				long montoNeto = dt.getLong(i, 7);
				// The total is taken as an absolute value, so a report value of -5000 is compared
				// against 5000.
				long montoTotal = Math.abs(dt.getLong(i, 9));

				boolean remove = false;

				// DECLARACION_INGRESO and DOC_LEY_18211 rows are looked up by number and type,
				// with -1 passed as the supplier, so the RUT plays no part.
				if (tipoDocumento == DocumentType.DECLARACION_INGRESO || tipoDocumento == DocumentType.DOC_LEY_18211) {
					DocumentRef doc = DteImporter.queryPurchaseDocumentByKey(conn, numeroDocumento, tipoDocumento, -1);
					if (doc != null) {
						// The amount is checked before the date, so a document that differs in
						// both is labelled only 'Monto no coincide'.
						if (doc.monto.compareTo(new BigDecimal(montoTotal)) != 0) {
							dt.setValue(i, dt.columnCount()-1, (Object) "Monto no coincide");
						} else if (doc.fecha.compare(fecha) != 0) {
							dt.setValue(i, dt.columnCount()-1, (Object) "Fecha no coincide");
						} else {
							remove = true;
						}
					}
				} else {
					if (!DocumentType.esFacturaCompra(tipoDocumento)) {
						Supplier proveedor = ProveedorDao.findProveedorByRut(conn, rutDocumento);
						if (proveedor != null) {
							DocumentRef doc = DteImporter.queryPurchaseDocumentByKey(conn, numeroDocumento, tipoDocumento, proveedor.id);
							if (doc != null) {
								if (doc.monto.compareTo(new BigDecimal(montoTotal)) != 0) {
									dt.setValue(i, dt.columnCount()-1, (Object) "Monto no coincide");
								} else
								if (doc.fecha.compare(fecha) != 0) {
									dt.setValue(i, dt.columnCount()-1, (Object) "Fecha no coincide");
								} else {
									remove = true;
								}
							}
						}
					}
				}

				// Removing row i shifts the next row into position i, so i is stepped back to
				// examine it. For example, removing row 3 of 5 makes the old row 4 the new row 3.
				if (remove) {
					dt.removeRow(i);
					i--;
				}
			}

			DbHelper.endSession(conn);

			return dt;
		} catch (Exception e) {
			throw DbHelper.handleException(conn, e);
		}
	}

	/**
	 * Returns the book's estado, or -1 when no LibroC row has that id.
	 */
	static int getBookState(DbSession conn, int idLibroC)
			throws SQLException {
		Statement stmt = DbHelper.createStatement(conn);
		ResultSet rset = stmt.executeQuery(
			"SELECT estado FROM LibroC WHERE id=" + idLibroC);
		if (!rset.next()) {
			stmt.close();
			return -1;
		} else {
			int estado = rset.getInt("estado");
			stmt.close();
			return estado;
		}
	}

	/**
	 * Undoes a rectification started by reopenBook. It takes the newest LibroReempC snapshot for
	 * the book's month, points that snapshot's ArchivoLibro rows back at this book, deletes the
	 * snapshot and restores its date, type, code and state onto LibroC. It then walks the book
	 * file and checks each document that is not a purchase invoice. Each must still be in this
	 * book, or be pullable back from a book in state 1; otherwise it throws before the commit.
	 */
	public void cancelRectification(DbSession conn, int idLibroC) throws AppException {
		try {
			DbHelper.beginTransaction(conn);
			Permisos.check(conn, 0);

			SalesBook libro = loadBook(conn, idLibroC);
			// An idPC of 0 marks the pseudo-book of unassigned DTEs, as closeBook's message says;
			// it is refused here, as is a missing book.
			if (libro == null || libro.idPC == 0) {
				throw new AppException("El libro indicado YA NO EXISTE");
			}

			// tipoLibro 1 is the value reopenBook writes when rectifying, and the message calls it
			// a rectification book.
			if (libro.tipoLibro != 1) {
				throw new AppException("El libro no es un libro de RECTIFICACIÓN.");
			}

			if (!(libro.estado == 3 || libro.estado == 1)) {
				throw new AppException("El libro (ya) no está en un estado en el cual se pueda cancelar la rectificación.");
			}

			Statement stmt = DbHelper.createStatement(conn);
			// TOP 1 with ORDER BY id DESC picks the snapshot with the highest id among those for
			// this year-month.
			ResultSet rset = stmt.executeQuery("SELECT TOP 1 * FROM LibroReempC WHERE anomes="
				+ libro.anomes + " ORDER BY id DESC");
			rset.next();
			int idLibroReemp = rset.getInt("id");

			DateValue fechaReemp = DateValue.fromResultSet(rset, "fechaEmision");
			int tipoLibro = rset.getInt("tipo");
			int estado = rset.getInt("estado");
			String codAutRec = rset.getString("codAutRec");

			// ArchivoLibro is repointed before the snapshot is deleted, so no file row is left
			// referring to a deleted LibroReempC id.
			DbHelper.execute(
				conn,
				"UPDATE ArchivoLibro SET idLibroC=" + idLibroC + ", idLibroReempC=NULL"
				+ " WHERE idLibroReempC=" + idLibroReemp);
			DbHelper.execute(conn,
				"DELETE FROM LibroReempC WHERE id=" + idLibroReemp);
			// The book takes back the date, type, code and state held in the snapshot, which are
			// the values reopenBook copied from it.
			DbHelper.execute(
				conn,
				"UPDATE LibroC SET fechaEmision=" + fechaReemp.toSql() + ", tipoLibro=" + tipoLibro
				+ ", codAutRec='" + escapeText(codAutRec) + "', estado=" + estado
				+ " WHERE id=" + idLibroC);

			byte[] bytes = ArchiveStore.loadLibroCompra(conn, idLibroC);
			EnvioLibro envioLibro = new EnvioLibro(conn, bytes, true, false, true);
			for (int i=0; i<envioLibro.details.size(); i++) {
				DocumentoTributario dt = (DocumentoTributario) envioLibro.details.get(i);
				// Each document is matched by the detail's RUT, number and type; purchase-invoice
				// types are skipped entirely.
				int idProveedor = ProveedorDao.findIdByRut(conn, dt.rutDocumento);
				String tablaDocC = DteImporter.getPurchaseDocName(dt.tipoDocumento);
				int idLibroDoc;
				if (!DocumentType.esFacturaCompra(dt.tipoDocumento)) {
					idLibroDoc = DbHelper.queryInt(conn,
						"SELECT idLibro FROM " + tablaDocC + " WHERE numero=" + dt.numeroDocumento
						+ " AND tipo=" + dt.tipoDocumento
						+ " AND idProveedor=" + idProveedor);
					// A result of 0 or less means no row holds this document with a book, and the
					// cancellation is refused with that document named.
					if (idLibroDoc <= 0) {
						String nombreProveedor = ProveedorDao.queryNombre(conn, idProveedor);
						throw new AppException("No se puede cancelar la rectificación porque documentos que estaban en este libro ya no están registrados\n"
							+ "Por ejemplo: " + DocumentType.nombre(dt.tipoDocumento)
							+ " N°" + dt.numeroDocumento
							+ " de " + nombreProveedor);
					}
					// A document now in another book is moved back only when that book is in state
					// 1 (in entry); otherwise the cancellation is refused.
					if (idLibroDoc != idLibroC) {
						int estadoDeldoc = DbHelper.queryInt(conn,
							"SELECT estado FROM LibroC WHERE id=" + idLibroDoc);
						if (estadoDeldoc == 1) {
							DbHelper.execute(conn, "UPDATE " + tablaDocC + " SET idLibro=" + idLibroC
								+ ", idPeriodoContable=" + libro.idPC
								+ " WHERE numero=" + dt.numeroDocumento
								+ " AND tipo=" + dt.tipoDocumento
								+ " AND idProveedor=" + idProveedor);
						} else {
							String nombreProveedor = ProveedorDao.queryNombre(conn, idProveedor);
							throw new AppException("No se puede cancelar la rectificación porque documentos que estaban en este libro ya no lo están\n"
								+ "y tampoco se encuentran en un libro abierto.\n"
								+ "Por ejemplo: " + DocumentType.nombre(dt.tipoDocumento)
								+ " N°" + dt.numeroDocumento
								+ " de " + nombreProveedor);
						}
					}
				}
			}

			DbHelper.commitTransaction(conn);
		} catch (Exception e) {
			throw DbHelper.handleException(conn, e);
		}
	}

	public void ignoreBook(DbSession session, int nLibro) throws AppException {
	}

	/**
	 * Puts a purchase document into the state-2 book whose detail lists its number, type and
	 * supplier RUT, if such a book exists. Only idLibro and idPeriodoContable of the per-type row
	 * change, and nothing is written when no book matches.
	 */
	static void linkDocumentToBook(DbSession conn, DocumentRef doc) throws SQLException {
		String rutProveedor = ProveedorDao.queryRut(conn, doc.idProveedor);
		int idLibroC = findBookIdForDocument(conn, doc.numero, doc.tipo, rutProveedor);
		if (idLibroC > 0) {
			SalesBook libro = loadBook(conn, idLibroC);
			String tablaDocC = DteImporter.getPurchaseDocName(doc.tipo);
			DbHelper.execute(conn,
				"UPDATE " + tablaDocC + " SET idLibro=" + idLibroC
				+ ", idPeriodoContable=" + libro.idPC + " WHERE idDoc=" + doc.idDoc);
		}
	}

	/**
	 * Joins LibroC to DetalleLibroC on the book id and matches document number, type and supplier
	 * RUT, keeping only books in state 2. The RUT is escaped before it is quoted.
	 */
	static int findBookIdForDocument(DbSession conn,
		long numero, int tipoDocumento, String rutProveedor) throws SQLException {

		return DbHelper.queryInt(conn,
				"SELECT a.id FROM LibroC a, DetalleLibroC b WHERE a.id=b.idLibro"
				+ " AND b.nDoc=" + numero
				+ " AND b.tipoDoc=" + tipoDocumento
				+ " AND b.rutProveedor='" + escapeText(rutProveedor) + "'"
				+ " AND a.estado=" + 2);
	}

	/**
	 * A null value stays null. Concatenated inside quotes it becomes the text null, so a null obs
	 * is written as 'null'.
	 */
	private static String escapeText(String value) {
		return value == null ? null : Util.escapeSql(value);
	}

	/**
	 * Maps an idPC of 0 to -1, so callers see both 0 and -1 as -1.
	 */
	static int getPeriodCode(DbSession conn, int idLibroC) throws SQLException {
		int idPC = DbHelper.queryInt(conn,
			"SELECT a.idPC FROM LibroC a WHERE id=" + idLibroC);
		if (idPC == 0) {
			idPC = -1;
		}
		return idPC;
	}

	/**
	 * Returns the book's anomes, or -1 when the id does not exist; listBooks splits this value as
	 * year*100 + month.
	 */
	static int getBookPeriod(DbSession conn, int nLibro)
			throws SQLException, AppException {
		Statement stmt = DbHelper.createStatement(conn);
		ResultSet rset = stmt.executeQuery("SELECT anomes FROM LibroC WHERE id=" + nLibro);
		if (!rset.next()) {
			stmt.close();
			return -1;
		} else {
			int anoMes = rset.getInt(1);
			stmt.close();
			return anoMes;
		}
	}

	/**
	 * Throws when the document's book has a state other than 1 or 4. A result of 0 or less is
	 * allowed. For example, a document in a book in state 3 (closed) cannot be deleted.
	 */
	static void checkDocumentDeletable(DbSession conn, DocumentRef doc)
			throws AppException, SQLException {
		String tablaDocC = DteImporter.getPurchaseDocName(doc.tipo);
		int estado = DbHelper.queryInt(conn,
			"SELECT b.estado FROM " + tablaDocC + " a, LibroC b"
			+ " WHERE a.idLibro=b.id AND a.idDoc=" + doc.idDoc);
		if (!(estado <= 0 || estado == 1
				|| estado == 4)) {
			throw new AppException("No puede eliminar la " + DocumentType.nombre(doc.tipo)
				+ " N°" + doc.numero + " pues figura en libro de compras cerrado");
		}
	}

	/**
	 * Changes the rectification code of a book in state 1 or 3 that already has a non-empty code.
	 * It runs in a plain session rather than a transaction, with a single UPDATE, and escapes the
	 * code before quoting it into the SQL.
	 */
	public void setAuthorizationCode(DbSession conn, int idLibroC, String codigo)
			throws AppException {
		try {
			DbHelper.beginSession(conn);
			Permisos.check(conn, 0);

			codigo = Util.escapeSql(codigo);

			SalesBook libro = loadBook(conn, idLibroC);
			if (libro == null) {
				throw new AppException("El libro indicado YA NO EXISTE");
			}
			if (!(libro.estado == 1
					|| libro.estado == 3)) {
				throw new AppException(
					"No es posible modificar el código de autorización pues el libro está en estado "
					+ SalesBook.nombreEstado(libro.estado));
			}
			if (libro.codAutRec.length() == 0) {
				throw new AppException("No es posible modificar el código de autorización pues el libro no es de tipo RECTIFICA");
			}
			DbHelper.execute(conn, "UPDATE LibroC SET codAutRec='" + codigo + "' WHERE id=" + idLibroC);

			DbHelper.endSession(conn);
		} catch (Exception e) {
			throw DbHelper.handleException(conn, e);
		}
	}

	/**
	 * Declares a closed book (state 3). It rechecks that no document is dated after the book's
	 * month and requires a rectification code longer than four characters when one is set. It then
	 * stamps today's date with state 6 and hands the book to SiiSender.sendDocFile. The send runs
	 * before the commit, so an exception from it stops the commit from being reached.
	 */
	public void declareBook(DbSession conn, int idLibroC) throws AppException {
		try {
			DbHelper.beginTransaction(conn);
			Permisos.check(conn, 0);
	
			SalesBook libro = loadBook(conn, idLibroC);
			if (libro == null) {
				throw new AppException("El libro indicado YA NO EXISTE");
			}
			if (libro.estado != 3) {
				throw new AppException("Sólo es posible declarar libros CERRADOS");
			}

			checkBookDocumentDates(conn, libro);

			// An empty code passes because the book is not a rectification. Codes of one to four
			// characters are refused: '1234' fails and '12345' passes.
			if (libro.codAutRec.length() > 0 && libro.codAutRec.length() <= 4) {
				throw new AppException("Antes de declarar por favor indique el código de rectificación para el libro.\n"
					+ "El mismo debe ser descargado de la página del sii.");
			}

			DbHelper.execute(conn,
				"UPDATE LibroC SET fechaEmision=" + (new DateValue()).toSql() + ", estado=" + 6 +
				" WHERE id=" + idLibroC);

			SiiSender.sendDocFile(conn, libro);

			DbHelper.commitTransaction(conn);
		} catch (Exception e) {
			throw DbHelper.handleException(conn, e);
		}
	}

	public void moveDocumentsToBook (DbSession conn, Vector idDocs, int idLibroC) throws AppException {
		try {
			DbHelper.beginTransaction(conn);
			Permisos.check(conn, 0);

			moveDocumentsCore(conn, idDocs, idLibroC);

			DbHelper.commitTransaction(conn);
		} catch (Exception e) {
			throw DbHelper.handleException(conn, e);
		}
	}

	/**
	 * Moves documents, given by DTC id, into the target book. The target must be book 1 or in
	 * state 1, and so must each document's current book. A document dated in a later month than
	 * the target is refused. Each moved document gets the target's period in both tables and a new
	 * nOrdenLibro from DteImporter.nextLedgerOrderNumber. When a later id throws, the work done
	 * for earlier ids stays pending in the caller's transaction.
	 */
	static void moveDocumentsCore(DbSession conn, Vector idDocs, int idLibroC)
			throws AppException, SQLException {
		SalesBook libro = loadBook(conn, idLibroC);
		if (libro == null) {
			throw new AppException("El libro destino indicado YA NO EXISTE");
		}
		// Book 1 is accepted as a target in any state.
		if (!(libro.id == 1 || libro.estado == 1)) {
			throw new AppException("El libro destino NO se encuentra EN INGRESO");
		}

		for (int i=0; i<idDocs.size(); i++) {
			int idDoc = ((Integer)idDocs.get(i)).intValue();
			DocumentRef doc = DteImporter.queryPurchaseDocument(conn, idDoc);
			if (doc == null) {
				throw AppException.inconsistent();
			}

			// Compares year-months: a document of month 5 cannot go into a book of month 4 of the
			// same year, but one of month 3 can.
			if (doc.fecha.toAnoMes() > libro.anomes) {
				String msg = "No puede mover al Libro de " + libro.descripcion()
					+ " un documento con Fecha de emisión " + doc.fecha;
				// The offending document is named only when several were requested.
				if (idDocs.size() > 1) {
					String nombreProveedor = ProveedorDao.queryNombre(conn, doc.idProveedor);
					msg += "\n\n(tal como la " + DocumentType.nombre(doc.tipo)
						+ " N°" + doc.numero + " del proveedor " + nombreProveedor + ")";
				}
				throw new AppException(msg);
			}

			String tablaDocC = DteImporter.getPurchaseDocName(doc.tipo);
			// The source book is found from the idLibro of the document's per-type row.
			SalesBook libroOrigen = loadBook(conn, DbHelper.queryInt(conn,
				"SELECT idLibro FROM " + tablaDocC + " WHERE idDoc=" + idDoc));
			if (!(libroOrigen.id == 1 || libroOrigen.estado == 1)) {
				String nombreProveedor = ProveedorDao.queryNombre(conn, doc.idProveedor);
				String msg = DocumentType.nombre(doc.tipo) + " N°" + doc.numero + " del proveedor " + nombreProveedor;
				throw new AppException("El libro origen (" + libroOrigen.descripcion() + ") NO se encuentra EN INGRESO.\n\n"
					+ "No puede quitarle un documento, como la\n" + msg);
			}

			// A document already in the target is left untouched, so no order number is used up
			// for it.
			if (idLibroC != libroOrigen.id) {
				DbHelper.execute(conn,
					"UPDATE " + tablaDocC + " SET idLibro=" + idLibroC + ", idPeriodoContable=" + libro.idPC
					+ " WHERE idDoc=" + idDoc);
				int nOrdenLibro = DteImporter.nextLedgerOrderNumber(conn, libro.idPC);
				DbHelper.execute(conn,
					"UPDATE DTC SET idPeriodoContable=" + libro.idPC
					+ ", nOrdenLibro=" + nOrdenLibro
					+ " WHERE id=" + idDoc);
			}
		}
	}

	/**
	 * Closes a book in state 1 (in entry) by setting state 3, after checkBookDocumentDates has
	 * passed. It refuses the unassigned pseudo-book (idPC 0) and gives separate messages for
	 * states 3 and 2. Runs in a plain session with a single UPDATE.
	 */
	public void closeBook(DbSession conn, int idLibroC) throws AppException {
		try {
			DbHelper.beginSession(conn);
			Permisos.check(conn, 0);
	
			SalesBook libro = loadBook(conn, idLibroC);
			if (libro == null) {
				throw new AppException("El libro indicado YA NO EXISTE");
			}
	
			if (libro.idPC == 0) {
				throw new AppException("El 'libro' de DTEs no asignados no se puede cerrar.");
			}
	
			if (libro.estado == 3) {
				throw new AppException("El libro ya estaba cerrado");
			}
			if (libro.estado == 2) {
				throw new AppException("El libro YA FUE CERRADO y ENVIADO");
			}
			if (libro.estado != 1) {
				throw new AppException("El libro no se encuentra en ingreso. No se puede cerrar.");
			}

			checkBookDocumentDates(conn, libro);

			DbHelper.execute(conn,
				"UPDATE LibroC SET estado=3" +
				" WHERE id=" + idLibroC);
	
			DbHelper.endSession(conn);
		} catch (Exception e) {
			throw DbHelper.handleException(conn, e);
		}
	}

	/**
	 * Throws at the first document in FacturaC, NotaDC or NotaCC that is assigned to this book and
	 * whose issue month is later than the book's anomes. Documents in other tables are not
	 * examined. The document is named only when the book holds more than one.
	 */
	static void checkBookDocumentDates(DbSession conn, SalesBook libro)
			throws SQLException, AppException {
		// Verificar que no haya documento posterior a su libro
		DataTable dt = DbHelper.queryTable(conn,
			"SELECT numero, tipo, idProveedor, fechaEmision FROM FacturaC WHERE idLibro=" + libro.id + " "
			+ "UNION ALL "
			+ "SELECT numero, tipo, idProveedor, fechaEmision FROM NotaDC WHERE idLibro=" + libro.id + " "
			+ "UNION ALL "
			+ "SELECT numero, tipo, idProveedor, fechaEmision FROM NotaCC WHERE idLibro=" + libro.id);
		for (int i=0; i<dt.rowCount(); i++) {
			DateValue fecha = dt.getDate(i, 3);
			if (fecha.toAnoMes() > libro.anomes) {
				String msg = "No puede cerrar el Libro de " + libro.descripcion()
					+ " ya que contiene un documento con Fecha de emisión " + fecha;
				if (dt.rowCount() > 1) {
					long nDoc = dt.getLong(i, 0);
					int tipoDoc = dt.getInt(i, 1);
					int idProveedor = dt.getInt(i, 2);
					String nombreProveedor = ProveedorDao.queryNombre(conn, idProveedor);
					msg += "\n\n(tal como la " + DocumentType.nombre(tipoDoc)
						+ " N°" + nDoc + " del proveedor " + nombreProveedor + ")";
				}
				throw new AppException(msg);
			}
		}
	}

	/**
	 * Reopens a book in one of two ways. Rectifying (from state 2) or cancelling a rectification
	 * (from state 5) first copies the book's row into a new LibroReempC snapshot. It then returns
	 * the book to state 1, with rectifying also setting tipoLibro 1 and the new code, and moves
	 * the book's ArchivoLibro rows onto the snapshot; cancelRectification reverses this. Otherwise
	 * a closed book (state 3) simply returns to state 1.
	 */
	public void reopenBook(DbSession conn, int idLibroC, boolean isRectifica,
		String codAutRectifica, boolean isCancelarRectificacion) throws AppException {
		try {
			DbHelper.beginTransaction(conn);
			Permisos.check(conn, 0);
	
			// Escaped once here, then quoted as it is in the UPDATE below.
			codAutRectifica = Util.escapeSql(codAutRectifica);

			SalesBook libro = loadBook(conn, idLibroC);
			if (libro == null) {
				throw new AppException("El libro indicado YA NO EXISTE");
			}
	
			if (libro.idPC == 0) {
				throw new AppException("El 'libro' de DTEs no asignados no se puede reabrir, ni cerrar.");
			}

			if (isRectifica || isCancelarRectificacion) {
				if (isRectifica && libro.estado != 2)
					throw AppException.inconsistent();
				else if (isCancelarRectificacion && libro.estado != 5)
					throw AppException.inconsistent();

				int idLibroReempC = DbHelper.nextId(conn, "LibroReempC");
				// A book with no issue date gets the last day of its own month: the first of the
				// month, plus one month, minus one day. For a February book this gives the 29th in
				// a leap year.
				if (libro.fechaEmision == null) {
					// last day of the book's month
					libro.fechaEmision = DateFormatter.addMonths(new DateValue(1, libro.periodo().month, libro.periodo().year), 1);
					libro.fechaEmision = DateFormatter.addDays(libro.fechaEmision, -1);
				}
				// The snapshot records the book's current values, including its state, so
				// cancelRectification can restore them.
				DbHelper.execute(conn,
					"INSERT INTO LibroReempC (id, fechaEmision, tipo, anomes,"
					+ " estado, obs, idPC, codAutRec, factorIvaUsoComun) VALUES ("
					+ idLibroReempC + ", " + libro.fechaEmision.toSql() + ", " + libro.tipoLibro + ", " + libro.anomes + ", "
					+ libro.estado + ", '" + escapeText(libro.obs) + "', " + libro.idPC
					+ ", '" + escapeText(libro.codAutRec) + "'," + libro.factorIvaUsoComun + ")");
				if (isRectifica) {
					DbHelper.execute(conn,
						"UPDATE LibroC SET tipoLibro=1" +
						", codAutRec='" + codAutRectifica +
						"', estado=" + 1 + " WHERE id=" + idLibroC);
				} else {
					DbHelper.execute(conn,
						"UPDATE LibroC SET estado=1" +
						" WHERE id=" + idLibroC);
				}
				// The book's files now belong to the snapshot, and idLibroC is set to NULL so the
				// reopened book has none of them.
				DbHelper.execute(conn,
					"UPDATE ArchivoLibro SET idLibroReempC=" + idLibroReempC + ", "
					+ "idLibroC=NULL WHERE idLibroC=" + idLibroC);
				DbHelper.commitTransaction(conn);
			} else {
				if (libro.estado != 3) {
					throw new AppException("El libro NO ESTÁ CERRADO");
				}
				DbHelper.execute(conn,
					"UPDATE LibroC SET estado=1" +
					" WHERE id=" + idLibroC);
				DbHelper.commitTransaction(conn);
			}
		} catch (Exception e) {
			throw DbHelper.handleException(conn, e);
		}
	}

	// Retorna: [: Mes ; Año ; Estado : ]
	public DataTable listBooks(DbSession conn, boolean incluirNoAsignados, boolean softIncludeClosed) throws AppException {
		// Lists only current revisions (nRevision equal to nRevisiones), ordered by year-month,
		// and hides state 4 unless softIncludeClosed is set. Book 1 is dropped, or relabelled 'No
		// asignado' with a blank year and state when incluirNoAsignados is set. Other rows take a
		// month name from DateFormatter.MESES[anomes % 100] and a year from anomes / 100; last two
		// digits 07, for example, select MESES[7]. The state column becomes
		// SalesBook.nombreEstado.
		try {
			DbHelper.beginRead(conn);
			Permisos.check(conn, 0);
	
			DataTable dt = new DataTable();
			String sql = "SELECT a.id, a.anomes, 1, estado FROM LibroC a"
				+ " WHERE a.nRevision=a.nRevisiones ";
			if (!softIncludeClosed) {
				sql += "AND estado<>4 ";
			}
			sql += "ORDER BY a.anomes";
			dt.load(conn, sql);
			dt.setColumnName(0, "id");

			for (int i=0; i<dt.rowCount(); i++) {
				if (dt.getInteger(i, "id").intValue() == 1) {
					if (!incluirNoAsignados) {
						// Removing row i shifts the next row into position i, so i is decremented
						// to avoid skipping it.
						dt.removeRow(i);
						i--;
					} else {
						dt.setValue(i, 0, (Object) "No asignado");
						dt.setValue(i, 1, (Object) "");
						dt.setValue(i, 2, (Object) "");
					}
				} else {
					int anoMes = dt.getInt(i, 0);
					dt.setValue(i, 0, (Object) DateFormatter.MESES[anoMes % 100]);
					dt.setValue(i, 1, anoMes / 100);
					dt.setValue(i, 2, (Object) SalesBook.nombreEstado(dt.getInt(i, 2)));
				}
			}
			dt.setHeaders(new String[] { "Mes", "Año", "Estado" });
			dt.setNumericColumns(new int[] { 1 });

			DbHelper.endSession(conn);

			return dt;
		} catch (Exception e) {
			throw DbHelper.handleException(conn, e);
		}
	}

	/**
	 * Returns the id of any book already on this anomes, whatever its state. Otherwise it creates
	 * one in state 1 with the period found for that month and year.
	 */
	static int ensureBookForMonth(DbSession conn, int anoMes)
			throws SQLException, AppException {
		int idLibroC = DbHelper.queryInt(conn,
			"SELECT id FROM LibroC WHERE anomes=" + anoMes);
		if (idLibroC > 0)
			return idLibroC;

		SalesBook libro;
		libro = new SalesBook();
		libro.estado = 1;
		libro.idPC = PeriodoContableDao.getIdPeriodoMesAno(conn, anoMes % 100, anoMes / 100);
		libro.anomes = anoMes;
		idLibroC = insertBook(conn, libro);
		return idLibroC;
	}

	static int getOrCreateBookForDate(DbSession conn, DateValue fechaEmision)
			throws SQLException, AppException {
		// The first query skips months that are not open. With month 3 not open and month 4 open,
		// a document of month 3 goes to month 4's book. The fallbacks below run only when no open
		// book lies at or after the month, and they can return 1 (unassigned).
		DateValue hoy = new DateValue();
		int anoMes = fechaEmision.toAnoMes();
		SalesBook libro;

		// Find the first open book with anomes >= anoMes
		int idLibroC = DbHelper.queryInt(conn,
			"SELECT TOP 1 id FROM LibroC WHERE anomes>=" + anoMes
			+ " AND estado=" + 1 + " AND id<>1" // 1 = 'no asignados'
			+ " ORDER BY anomes");

		if (idLibroC <= 0) {
			int retryIdLibroC =
				DbHelper.queryInt(conn, "SELECT id FROM LibroC WHERE anomes=" + anoMes);
			if (retryIdLibroC <= 0) {
				// There is no book for that anoMes, create one
				libro = new SalesBook();
				libro.estado = 1;
				libro.idPC = PeriodoContableDao.getIdPeriodoPorFecha(conn, fechaEmision);
				libro.anomes = anoMes;
				idLibroC = insertBook(conn, libro);
			} else {
				// The book for anoMes exists but is not open
				if (DbHelper.exists(conn,
						"SELECT id FROM LibroC WHERE anomes=" + hoy.toAnoMes())) {
					// A book for the current month already exists: leave it unassigned
					idLibroC = 1;
				} else {
					// Create a book for the current month
					libro = new SalesBook();
					libro.estado = 1;
					libro.idPC = PeriodoContableDao.getIdPeriodoPorFecha(conn, hoy);
					libro.anomes = hoy.toAnoMes();
					idLibroC = insertBook(conn, libro);
				}
			}
		}
		return idLibroC;
	}

	/**
	 * Returns the book for anomes if one exists in any state; otherwise inserts a state-1 book
	 * with that month's period.
	 */
	static int ensureBookExists(DbSession conn, int anoMes)
			throws SQLException, AppException {
		int idLibroC = DbHelper.queryInt(conn,
			"SELECT id FROM LibroC WHERE anomes=" + anoMes);
		if (idLibroC <= 0) {
			SalesBook libro;
			libro = new SalesBook();
			libro.estado = 1;
			libro.idPC = PeriodoContableDao.getIdPeriodoMesAno(conn, anoMes % 100, anoMes / 100);
			libro.anomes = anoMes;
			idLibroC = insertBook(conn, libro);
		}
		return idLibroC;
	}

	public SalesBook getBook(DbSession conn, int idLibroC) throws AppException {
		try {
			DbHelper.beginSession(conn);
			Permisos.check(conn, 0);
			SalesBook libro = loadBook(conn, idLibroC);
			DbHelper.endSession(conn);

			return libro;
		} catch (Exception e) {
			throw DbHelper.handleException(conn, e);
		}
	}

	/**
	 * Like getBook, but it opens a read and skips Permisos.check.
	 */
	static SalesBook getBookForRead(DbSession conn, int idLibroC)
		throws AppException, SQLException {
		try {
			DbHelper.beginRead(conn);
			SalesBook libro = loadBook(conn, idLibroC);
			DbHelper.endSession(conn);
			return libro;
		} catch (Exception e) {
			throw DbHelper.handleException(conn, e);
		}
	}

	/**
	 * Loads the first LibroC row with this idPC, or returns null when there is none. The statement
	 * is closed before loadBook opens its own.
	 */
	static SalesBook getBookByPeriodCode(DbSession conn, int idPC)
			throws SQLException {
		SalesBook book = null;

		Statement stmt = DbHelper.createStatement(conn);
		ResultSet rset = stmt.executeQuery(
			"SELECT id FROM LibroC WHERE idPC=" + idPC);
		if (!rset.next()) {
			stmt.close();
		} else {
			int idLibroC = rset.getInt("id");
			stmt.close();
			book = loadBook(conn, idLibroC);
		}

		return book;
	}

	/**
	 * Reads one LibroC row into a SalesBook, or returns null when the id is absent. bookType is
	 * always set to 'C'. reopenBook checks fechaEmision for null after this.
	 */
	static SalesBook loadBook(DbSession conn, int nLibro) throws SQLException {
		Statement stmt = DbHelper.createStatement(conn);
		ResultSet rset = stmt.executeQuery("SELECT * FROM LibroC WHERE id=" + nLibro);
		if (!rset.next()) {
			stmt.close();
			return null;
		}
		SalesBook libro = new SalesBook();
		libro.id = nLibro;
		libro.bookType = 'C';
		libro.tipo = rset.getInt("tipo");
		libro.fechaEmision = DateValue.fromResultSet(rset, "fechaEmision");
		libro.anomes = rset.getInt("anomes");
		libro.estado = rset.getInt("estado");
		libro.obs = rset.getString("obs");
		libro.idPC = rset.getInt("idPC");
		libro.nRevision = rset.getInt("nRevision");
		libro.nRevisiones = rset.getInt("nRevisiones");
		libro.codAutRec = rset.getString("codAutRec");
		libro.factorIvaUsoComun = rset.getBigDecimal("factorIvaUsoComun");
		libro.tipoLibro = rset.getInt("tipoLibro");
		stmt.close();

		return libro;
	}

	/**
	 * Loads the current revision (nRevision equal to nRevisiones) of the book for this month, or
	 * returns null.
	 */
	static SalesBook getCurrentBookForMonth(DbSession conn, int anoMes) throws SQLException {
		int idLibroC = DbHelper.queryInt(conn,
			"SELECT id FROM LibroC WHERE anomes=" + anoMes
			+ " AND nRevision=nRevisiones");
		if (idLibroC <= 0) {
			return null;
		}
		return loadBook(conn, idLibroC);
	}

	public byte[] getBookBytes(DbSession conn, int idLibroC) throws AppException {
		try {
			DbHelper.beginRead(conn);

			Permisos.check(conn, 0);

			byte[] bytes = ArchiveStore.loadLibroCompra(conn, idLibroC);

			DbHelper.endSession(conn);

			return bytes;
		} catch (Exception e) {
			throw DbHelper.handleException(conn, e);
		}
	}

	/**
	 * Creates a state-1 book for the period, with today as its issue date. The period's start must
	 * fall between the first of the month 60 months before the current one and the first of the
	 * month two months after it, both inclusive. In month 6, for example, a period starting on the
	 * first of month 8 is accepted and one in month 9 is refused.
	 */
	public int createBookForPeriod(DbSession conn, Periodo periodo) throws AppException {
		try {
			DbHelper.beginTransaction(conn);
			Permisos.check(conn, 0);
	
			DateValue masMes = new DateValue();
			masMes.day = 1;
			DateValue masUnMesDelActual =
				DateFormatter.addMonths(masMes, 2);
			DateValue hace5Aos = new DateValue();
			hace5Aos.day = 1;				
			DateValue hace5AOsDelActual =
				DateFormatter.addMonths(hace5Aos, -60);
			DateValue fechaComparacion = periodo.rango().start;
			if (fechaComparacion.compare(hace5AOsDelActual) < 0) {
				throw new AppException("No puede crear un libro tan antiguo");
			}
			if (fechaComparacion.compare(masUnMesDelActual) > 0) {
				throw new AppException("Sólo puede crear libro hasta el mes siguiente al actual");
			}
			SalesBook libro = new SalesBook();
			libro.fechaEmision = new DateValue();
			libro.anomes = periodo.year*100 + periodo.month;
			libro.estado = 1;
			// tipo stays 0, so insertBook derives idPC from anomes. The id that insertBook assigns
			// is returned after the commit.
			insertBook(conn, libro);

			DbHelper.commitTransaction(conn);
			return libro.id;
		} catch (Exception e) {
			throw DbHelper.handleException(conn, e);
		}
	}

	/**
	 * Inserts a LibroC row, first refusing a second book for the same anomes unless every existing
	 * one is in state 4 or 5. The id comes from DbHelper.nextId, and libro.prepare() runs before
	 * the insert. When tipo is 0, idPC is recomputed from anomes, replacing any value the caller
	 * set, and SqlFormat.idOrNull writes it. Sets libro.id and returns it.
	 */
	static int insertBook(DbSession conn, SalesBook libro) throws SQLException, AppException {
		if (DbHelper.exists(conn,
				"SELECT id FROM LibroC WHERE anomes=" + libro.anomes
				+ " AND estado<>" + 4
				+ " AND estado<>" + 5)) {
			throw new AppException("YA EXISTE un libro de ese mes y año.");
		}
		libro.id = DbHelper.nextId(conn, "LibroC");
		libro.prepare();
		if (libro.tipo == 0) {
			libro.idPC = PeriodoContableDao.getIdPeriodoMesAno(conn, libro.anomes % 100, libro.anomes / 100);
		}
		DbHelper.execute(conn,
			"INSERT INTO LibroC (id, tipo, anomes, estado, obs, idPC) VALUES ("
			+ libro.id + ", " + libro.tipo + ", " + libro.anomes
			+ ", " + libro.estado + ", '" + escapeText(libro.obs) + "', "
			+ SqlFormat.idOrNull((long) libro.idPC) + ")");
		return libro.id;
	}

	/**
	 * Deletes a book only when all of these hold: it is not book 1, it is in state 1, and it has
	 * no documents in any of the five purchase tables. In addition, every SII send that contains
	 * it must have a state that EnvioSii2.permiteEliminar accepts.
	 */
	public void deleteBook(DbSession conn, int idLibroC) throws AppException {
		try {
			DbHelper.beginTransaction(conn);
			Permisos.check(conn, 0);

			SalesBook libro = loadBook(conn, idLibroC);
			if (libro == null) {
				throw new AppException("El Libro referenciado ya no existía.");
			}

			if (libro.id == 1) {
				throw new AppException("No se puede eliminar el listado de DTEs no asignados.");
			}

			if (libro.estado != 1) {
				throw new AppException("El Libro referenciado debe estar en estado 'En Ingreso' para poder eliminarlo.");
			}

			if (hasAssignedDocuments(conn, libro.id)) {
				throw new AppException("El libro tiene asignado compra(s). No se puede eliminar.");
			}

			// A single send whose state refuses deletion blocks the delete.
			DataTable enviosSII = DbHelper.queryTable(conn,
				"SELECT a.estado FROM EnvioAlSII a, DetalleEnvioAlSII b"
				+ " WHERE a.id=b.nDoc AND b.idLibroC=" + idLibroC);
			for (int i=0; i<enviosSII.rowCount(); i++) {
				if (!EnvioSii2.permiteEliminar(enviosSII.getInt(i,0)))
					throw new AppException("No se puede eliminar, a menos que no haya sido enviado al SII, o haya sido rechazado el mismo o todos sus envíos.");
			}

			DbHelper.execute(conn,
				"DELETE FROM LibroC WHERE id=" + idLibroC);

			DbHelper.commitTransaction(conn);
		} catch (Exception e) {
			throw DbHelper.handleException(conn, e);
		}
	}

	/**
	 * True when any of FacturaC, FacturaCC, NotaCC, NotaDC or DocEspC has a row in this book; ||
	 * stops at the first table that does.
	 */
	static boolean hasAssignedDocuments(DbSession conn, int idLibroC) throws SQLException {
		return (
			   DbHelper.exists(conn, "SELECT idLibro FROM FacturaC WHERE idLibro=" + idLibroC)
			|| DbHelper.exists(conn, "SELECT idLibro FROM FacturaCC WHERE idLibro=" + idLibroC)
			|| DbHelper.exists(conn, "SELECT idLibro FROM NotaCC WHERE idLibro=" + idLibroC)
			|| DbHelper.exists(conn, "SELECT idLibro FROM NotaDC WHERE idLibro=" + idLibroC)
			|| DbHelper.exists(conn, "SELECT idLibro FROM DocEspC WHERE idLibro=" + idLibroC));
	}

	/**
	 * Returns a label for the book: fixed text for book 1, otherwise 'Month, year' from anomes,
	 * where last two digits 11 give MESES[11]. Returns an empty string when anomes is 0 or less.
	 */
	static String getBookLabel(DbSession conn, int idLibroC)
			throws SQLException, AppException {
		if (idLibroC == 1) {
			return "DTEs no asignados";
		}
		int anoMes = DbHelper.queryInt(conn,
			"SELECT anomes FROM LibroC WHERE id=" + idLibroC);
		if (anoMes > 0) {
			return DateFormatter.MESES[anoMes % 100] + ", " + (anoMes / 100);
		}
		return "";
	}

	/**
	 * Builds the XML of a book with no extra periods or documents; the book counts as a
	 * rectification exactly when codAutRec is non-empty.
	 */
	static Document buildDefaultBookXml(DbSession conn, SalesBook libro)
			throws Exception {
		return buildBookXml(conn, libro, new Vector(), -1, new Vector(),
			libro.codAutRec.length() > 0, libro.codAutRec);
	}

	/**
	 * Builds and signs the EnvioLibro XML for a purchase book. A cover (Caratula) is followed by
	 * one summary per document type and one Detalle per document, taken from FacturaC, NotaCC,
	 * NotaDC and DocEspC. Per-type totals are gathered in parallel vectors keyed by position in
	 * tipoDocs. The tree is then signed, wrapped in LibroCompraVenta with the SII namespace, saved
	 * to a temporary file and opened, and the Document is returned.
	 */
	static Document buildBookXml(DbSession conn, SalesBook libro,
			Vector periodos, int tipoLibroEspecial,
			Vector dteds, boolean tipoLibroRectifica, String codAutRec)
			throws Exception {

		DocumentRecord empInfo = CompanyInfoRepository.queryCompanyInfo(conn);
		// Always false when a book is given. Without a book, it is false only when there is
		// exactly one period, tipoLibroEspecial is -1 and dteds is empty.
		boolean esLibroEspecial = !(libro != null
			|| periodos.size() == 1 && tipoLibroEspecial == -1 && dteds.size() == 0);

		Element root = new Element("EnvioLibro");
		Element caratula = new Element("Caratula");
		caratula.addContent(
			new Element("RutEmisorLibro").setText(Util.formatRut(empInfo.rut)));
		caratula.addContent(
			new Element("RutEnvia").setText(Util.formatRut(empInfo.rutEnvia)));

		// The tax period comes from the book, else from the single period, else from the first
		// period of a special book.
		if (libro != null) {
			caratula.addContent(
				new Element("PeriodoTributario").setText(libro.periodo().toSiiString()));
		} else if (periodos.size() == 1) {
			caratula.addContent(
				new Element("PeriodoTributario").setText(((Periodo)periodos.get(0)).toSiiString()));
		} else if (esLibroEspecial) {
			caratula.addContent(
				new Element("PeriodoTributario").setText(((Periodo)periodos.get(0)).toSiiString()));
		}

		caratula.addContent(
			new Element("FchResol").setText(empInfo.fechaResolucion.toIso()));
		caratula.addContent(
			new Element("NroResol").setText("" + empInfo.feResolNumber));
		caratula.addContent(
			new Element("TipoOperacion").setText("COMPRA"));

		// TipoLibro is ESPECIAL for special books, whatever tipoLibroRectifica says; otherwise it
		// is RECTIFICA or MENSUAL.
		if (!esLibroEspecial) {
			if (tipoLibroRectifica) {
				caratula.addContent(
					new Element("TipoLibro").setText("RECTIFICA"));
			} else {
				caratula.addContent(
					new Element("TipoLibro").setText("MENSUAL"));
			}
		} else {
			caratula.addContent(
				new Element("TipoLibro").setText("ESPECIAL"));
		}

		caratula.addContent(
			new Element("TipoEnvio").setText("TOTAL"));

		if (tipoLibroRectifica) {
			caratula.addContent(
				new Element("CodAutRec").setText(codAutRec));
		}

		root.addContent(caratula);

		// Details are held here and appended only after ResumenPeriodo, so the summary comes first
		// in the output.
		Vector dtElements = new Vector();

		// Each tde* vector holds one entry per distinct type, at the index that type has in
		// tipoDocs, added in first-seen order. Rows arrive sorted by type, so this is ascending
		// type order.
		int nImpreso = 0;
		int nElectronico = 0;
		Vector tdeMontos = new Vector();
		Vector tipoDocs = new Vector();
		Vector tdeDocs = new Vector();
		Vector tdeDocsAnulado = new Vector();
		Vector anulados = new Vector();
		Vector tdeMontoIVA = new Vector();
		Vector tdeNetos = new Vector();
		Vector tdeExentos = new Vector();
		Vector tdeSinCredito = new Vector();
		Vector tdeIVAFueraPlazo = new Vector();
		Vector tdeIVAUsoComun = new Vector();
		Vector tdeMntActivoFijo = new Vector();
		Vector tdeMntIVAActivoFijo = new Vector();
		Vector tdeDocsActivoFijo = new Vector();
		Vector tdeMntTabPuros = new Vector();
		Vector tdeMntTabCigarrillos = new Vector();
		Vector tdeMntTabElaborado = new Vector();
		Vector tdeMntImpVehiculo = new Vector();

		long montoTotalPeriodo = 0;
		// Other-tax totals are keyed by (code, type) through these three parallel vectors, which
		// share the same index.
		Vector otrosImpuestosTotalPeriodo = new Vector();
		Vector otrosImpuestosTotalPeriodoTipo = new Vector();
		Vector otrosImpuestosTotalPeriodoMonto = new Vector();

		// IVA no recuperable per (code, document type): operation count and amount
		Vector ivaNoRecuperable = new Vector();
		Vector ivaNoRecUnitTipo = new Vector();
		Vector ivaNoRecuperableMonto = new Vector();
		Vector ivaNoRecuperableDoc = new Vector();

		DataTable dt = new DataTable("Detalle");
		String extraConds = "";

		// With a book, the rows are those assigned to it; with one period, the rows issued within
		// its range; otherwise no filter is added.
		if (libro != null) {
			extraConds += "AND a.idLibro=" + libro.id + " ";
		} else if (periodos.size() == 1) {
			extraConds += "AND a.fechaEmision>=" + ((Periodo)periodos.get(0)).rango().start.toSql() + " "
				+ "AND a.fechaEmision<=" + ((Periodo)periodos.get(0)).rango().end.toSql() + " ";
		}

		// Four SELECTs share one column layout so UNION ALL can stack them. DocEspC supplies 0 for
		// modalidad, anuladaPost and ivaUsoComun, and reports iva plus imp18211 as its IVA.
		String sql =
			"SELECT a.numero AS A_NUMERO, a.tipo AS A_TIPO, "
			+ "b.id, a.fechaEmision AS A_FECHAEMISION, "
			+ "b.rut, b.nombre AS B_PROVEEDOR, "
			+ "a.neto, a.exento, a.porcIva, a.iva, a.monto, "
			+ "a.modalidad, a.idDoc, 0, a.anuladaPost, 0, "
			+ "0, 0, ivaNoRec, ivaUsoComun, "
			+ "a.netoActivoFijo, a.ivaActivoFijo, a.tabPuros, "
			+ "a.tabCigarrillos, a.tabElaborado, a.impVehiculo, "
			+ "b.idPais "
			+ "FROM FacturaC a, Proveedor b "
			+ "WHERE a.idProveedor=b.id "
			+ extraConds
			+ "UNION ALL "
			+ "SELECT a.numero AS A_NUMERO, a.tipo AS A_TIPO, "
			+ "b.id, a.fechaEmision AS A_FECHAEMISION, "
			+ "b.rut, b.nombre AS B_PROVEEDOR, "
			+ "a.neto, a.exento, a.porcIva, a.iva, a.monto, "
			+ "a.modalidad, "
			+ "a.idDoc, 0, a.anuladaPost, 0, "
			+ "0, 0, ivaNoRec, ivaUsoComun, "
			+ "a.netoActivoFijo, a.ivaActivoFijo, "
			+ "a.tabPuros, a.tabCigarrillos, a.tabElaborado, a.impVehiculo, "
			+ "b.idPais "
			+ "FROM NotaCC a, Proveedor b "
			+ "WHERE a.idProveedor=b.id "
			+ extraConds
			+ "UNION ALL "
			+ "SELECT a.numero AS A_NUMERO, a.tipo AS A_TIPO, "
			+ "b.id, a.fechaEmision AS A_FECHAEMISION, "
			+ "b.rut, b.nombre AS B_PROVEEDOR, "
			+ "a.neto, a.exento, a.porcIva, a.iva, a.monto, "
			+ "a.modalidad, "
			+ "a.idDoc, 0, a.anuladaPost, 0, "
			+ "0, 0, ivaNoRec, ivaUsoComun, "
			+ "a.netoActivoFijo, a.ivaActivoFijo, "
			+ "a.tabPuros, a.tabCigarrillos, a.tabElaborado, a.impVehiculo, "
			+ "b.idPais "
			+ "FROM NotaDC a, Proveedor b "
			+ "WHERE a.idProveedor=b.id "
			+ extraConds
			+ "UNION ALL "
			+ "SELECT a.numero AS A_NUMERO, a.tipo AS A_TIPO, "
			+ "b.id, a.fechaEmision AS A_FECHAEMISION, "
			+ "b.rut, b.nombre AS B_PROVEEDOR, "
			+ "a.neto, a.exento, a.porcIva, a.iva+a.imp18211, a.monto, "
			+ "0, "
			+ "a.idDoc, 0, 0, 0, "
			+ "0, 0, ivaNoRec, 0, "
			+ "a.netoActivoFijo, a.ivaActivoFijo, "
			+ "a.tabPuros, a.tabCigarrillos, a.tabElaborado, a.impVehiculo, "
			+ "b.idPais "
			+ "FROM DocEspC a, Proveedor b "
			+ "WHERE a.idProveedor=b.id "
			+ extraConds;
		// Prints the generated SQL to standard output.
		System.out.println(sql);
		// Rows are sorted by type, then date, supplier name and number, which fixes both the
		// summary order and the detail order.
		dt.load(conn,
			sql + "ORDER BY A_TIPO, A_FECHAEMISION, B_PROVEEDOR, A_NUMERO");
		// Named so rows can be read by name below; an idPais other than 1 triggers the fixed RUT
		// further down.
		dt.setColumnName(26, "idPais"); // used to detect foreign suppliers
		dt.setColumnName(2, "idProveedor");
		dt.rowCount();

		// The cutoff is the first day of the book's month minus two months. For a book of month 5,
		// documents dated before the first of month 3 take the older-document branch.
		DateValue mesActual = new DateValue();
		mesActual.day = 1;
		mesActual.year = libro.anomes / 100;
		mesActual.mes = libro.anomes % 100;
		DateValue mesActualMenos2 = DateFormatter.addMonths(mesActual, -2);

		for (int i = 0; i < dt.rowCount(); i++) {
			long nDoc = dt.getLong(i, 0);
			int tipoDoc = dt.getInt(i, 1);
			int idProveedor = dt.getInteger(i, "idProveedor").intValue();
			DateValue fechaDoc = dt.getDate(i, 2);
			String rutDoc = "" + dt.getValue(i, 3);
			String nombreDoc = "" + dt.getValue(i, 4);
			long montoNeto = dt.getLong(i, 5);
			long montoExento = dt.getLong(i, 6);
			BigDecimal porcIVA = dt.getDecimal(i, 7);
			long montoIVA = dt.getLong(i, 8);
			long montoTotal = dt.getLong(i, 9);
			int modalidad = dt.getInt(i, 10);
			int idTiDoDoc = dt.getInt(i, 11);
			int indicadorAnuladoA = dt.getInt(i, 12);
			int indicadorAnuladoP = dt.getInt(i, 13);
			long montoIVAFueraPlazo = dt.getLong(i, 14);
			long montoSinCredito = dt.getLong(i, 15);
			dt.getLong(i, 16);
			long montoIVANoRecuperable = dt.getLong(i, 17);
			long montoIVAUsoComun = dt.getLong(i, 18);
			long montoActivoFijo = dt.getLong(i, 19);
			long montoIvaActivoFijo = dt.getLong(i, 20);
			long montoTabPuros = dt.getLong(i, 21);
			long montoTabCigarrillos = dt.getLong(i, 22);
			long montoTabElaborado = dt.getLong(i, 23);
			long montoImpVehiculo = dt.getLong(i, 24);

			int idServicio = 0;

			// Common-use IVA is taken out of the document's IVA, so 190 with 40 for common use
			// leaves 150.
			if (montoIVAUsoComun > 0) {
				montoIVA -= montoIVAUsoComun;
			}
			int unitTipo = 0;
			if (fechaDoc.compare(mesActualMenos2) < 0) {
				// IVA of documents older than two months is reported as non-recoverable
				unitTipo = 2;
				montoIVANoRecuperable = montoIVA;
				montoIVA = 0;
				montoActivoFijo = 0;
				montoIvaActivoFijo = 0;
			} else if (DocumentType.esFactura(tipoDoc) && modalidad == TaxDocument.MODALIDAD_IVA_NO_RECUPERABLE) {
				unitTipo = 4;
				montoIVANoRecuperable = montoIVA;
				montoIVA = 0;
				montoActivoFijo = 0;
				montoIvaActivoFijo = 0;
			}
			// When both are still positive, the stored non-recoverable amount is taken out of IVA,
			// with a floor of zero: IVA 150 with 200 non-recoverable gives 0.
			if (montoIVANoRecuperable > 0 && montoIVA > 0) {
				montoIVA -= montoIVANoRecuperable;
				if (montoIVA < 0)
					montoIVA = 0;
			}

			// Credit notes reduce the period total; every other type increases it.
			if (DocumentType.esNotaCredito(tipoDoc)) {
				montoTotalPeriodo -= montoTotal;
			} else {
				montoTotalPeriodo += montoTotal;
			}

			// anuladaPost counts toward nElectronico; otherwise the A flag counts toward nImpreso.
			// A row never counts in both.
			if (indicadorAnuladoP == 1) {
				nElectronico++;
			} else if (indicadorAnuladoA == 1) {
				nImpreso++;
			}

			// The first row of a type seeds every total with its amounts, whether or not it is
			// annulled. Later rows add amounts only when not annulled; an annulled later row only
			// raises the document and annulled counts.
			int idTipoDoc = Util.indexOf(tipoDoc, tipoDocs);
			if (idTipoDoc == -1) {
				tipoDocs.add(tipoDoc);
				tdeMontos.add(montoTotal);
				tdeNetos.add(montoNeto);
				tdeExentos.add(montoExento);
				tdeDocs.add(1);
				if (indicadorAnuladoA == 1) {
					tdeDocsAnulado.add(1);
				} else {
					tdeDocsAnulado.add(0);
				}
				tdeMontoIVA.add(montoIVA);
				tdeIVAFueraPlazo.add(montoIVAFueraPlazo);
				tdeIVAUsoComun.add(montoIVAUsoComun);
				// Starts at zero and is filled from taxes without credit further down.
				tdeSinCredito.add(0L);

				tdeMntActivoFijo.add(montoActivoFijo);
				tdeMntIVAActivoFijo.add(montoIvaActivoFijo);
				// A fixed-asset operation is counted only when its fixed-asset net is positive, so
				// a document zeroed by the two-month rule above is not counted.
				if (montoActivoFijo > 0) {
					tdeDocsActivoFijo.add(1);
				} else {
					tdeDocsActivoFijo.add(0);
				}

				tdeMntTabPuros.add(montoTabPuros);
				tdeMntTabCigarrillos.add(montoTabCigarrillos);
				tdeMntTabElaborado.add(montoTabElaborado);
				tdeMntImpVehiculo.add(montoImpVehiculo);

			} else {
				if (indicadorAnuladoA == 0) {
					tdeMontos.set(idTipoDoc,
						((Long)tdeMontos.get(idTipoDoc)).longValue()
						+ montoTotal);
					tdeNetos.set(idTipoDoc,
						((Long)tdeNetos.get(idTipoDoc)).longValue()
						+ montoNeto);
					tdeExentos.set(idTipoDoc,
						((Long)tdeExentos.get(idTipoDoc)).longValue()
						+ montoExento);
					tdeDocs.set(idTipoDoc,
						((Integer)tdeDocs.get(idTipoDoc)).intValue()
						+ 1);
					tdeMontoIVA.set(idTipoDoc, 
						((Long)tdeMontoIVA.get(idTipoDoc)).longValue()
						+montoIVA);
					tdeIVAFueraPlazo.set(idTipoDoc, 
						((Long)tdeIVAFueraPlazo.get(idTipoDoc))
						.longValue() + montoIVAFueraPlazo);
					tdeIVAUsoComun.set(idTipoDoc,
						((Long)tdeIVAUsoComun.get(idTipoDoc))
						.longValue() + montoIVAUsoComun);

					tdeMntActivoFijo.set(idTipoDoc,
						((Long)tdeMntActivoFijo.get(idTipoDoc))
						.longValue() + montoActivoFijo);
					tdeMntIVAActivoFijo.set(idTipoDoc,
						((Long)tdeMntIVAActivoFijo.get(idTipoDoc))
						.longValue() + montoIvaActivoFijo);
					if (montoActivoFijo > 0) {
						tdeDocsActivoFijo.set(idTipoDoc,
							((Integer)tdeDocsActivoFijo.get(idTipoDoc))
							.intValue() + 1);
					}

					tdeMntTabPuros.set(idTipoDoc,
						((Long)tdeMntTabPuros.get(idTipoDoc)).longValue() +
						montoTabPuros);
					tdeMntTabCigarrillos.set(idTipoDoc,
						((Long)tdeMntTabCigarrillos.get(idTipoDoc)).longValue() +
						montoTabCigarrillos);
					tdeMntTabElaborado.set(idTipoDoc,
						((Long)tdeMntTabElaborado.get(idTipoDoc)).longValue() +
						montoTabElaborado);
					tdeMntImpVehiculo.set(idTipoDoc,
						((Long)tdeMntImpVehiculo.get(idTipoDoc)).longValue() +
						montoImpVehiculo);
				} else {
					tdeDocs.set(idTipoDoc,
						((Integer)tdeDocs.get(idTipoDoc)).intValue()
						+ 1);
					tdeDocsAnulado.set(idTipoDoc,
						((Integer)tdeDocsAnulado.get(idTipoDoc)).intValue()+1);
				}
			}

			Element ed = new Element("Detalle");
			ed.addContent(
				new Element("TpoDoc").setText("" + tipoDoc));
			// Annulled documents carry only type, number and the A mark, but they are still
			// counted in the totals above.
			if (indicadorAnuladoA == 1) {
				ed.addContent(
					new Element("NroDoc").setText("" + nDoc));
				ed.addContent(
					new Element("Anulado").setText("A"));
				dtElements.add(ed);
			} else {
				// Import declarations and suppliers with an idPais other than 1 are reported with
				// a fixed RUT literal instead of their own.
				if (tipoDoc == DocumentType.DECLARACION_INGRESO
					|| dt.getInteger(i, "idPais").intValue()
						!= 1) {
					rutDoc = "55.555.555-5";
				}

				ed.addContent(
					new Element("NroDoc").setText("" + nDoc));
				// DOC_LEY_18211 documents also get TpoImp 2, both in the detail and in their
				// type's summary.
				if (tipoDoc == DocumentType.DOC_LEY_18211) {
					ed.addContent(
						new Element("TpoImp").setText("2"));
				}

					// Every non-annulled detail gets TasaImp, with any comma in the formatted rate
					// turned into a dot, so '19,5' becomes '19.5'.
					ed.addContent(new Element("TasaImp").setText(Util.formatDecimal(porcIVA).replace(",", ".")));

				if (idServicio > 0) {
					ed.addContent(
						new Element("IndServicio").setText("" + idServicio));
				}

				ed.addContent(
					new Element("FchDoc").setText(fechaDoc.toIso()));
				// Purchase-invoice types carry a branch code; a value of 0 in
				// DocumentType.SUCURSAL.codigoSii is written as 1.
				if (DocumentType.esFacturaCompra(tipoDoc)) {
					if (DocumentType.SUCURSAL.codigoSii == 0) {
						ed.addContent(
							new Element("CdgSIISucur").setText("1"));
					} else {
						ed.addContent(
							new Element("CdgSIISucur").setText(
								"" + DocumentType.SUCURSAL.codigoSii));
					}
				}

				ed.addContent(
					new Element("RUTDoc").setText(Util.formatRut(rutDoc)));
				// The company name is cut to 50 characters by Util.truncate.
				ed.addContent(
					new Element("RznSoc").setText(Util.truncate(nombreDoc, 50)));
				ed.addContent(
					new Element("MntExe").setText("" + montoExento));
				ed.addContent(
					new Element("MntNeto").setText("" + montoNeto));
				ed.addContent(
					new Element("MntIVA").setText("" + montoIVA));
				if (montoActivoFijo > 0) {
					ed.addContent(
						new Element("MntActivoFijo").setText(
							"" + montoActivoFijo));
					ed.addContent(
						new Element("MntIVAActivoFijo").setText(
							"" + montoIvaActivoFijo));
				}

				// A computed code (2 or 4) writes one IVANoRec holding the whole moved amount.
				// Otherwise the document's stored causal lines are read from the table for its
				// kind. Either way, each (code, type) pair accumulates an operation count and an
				// amount for TotIVANoRec.
				if (unitTipo > 0) {
					Element eIVANoRec = new Element("IVANoRec");
					eIVANoRec.addContent(
						new Element("CodIVANoRec").setText("" + unitTipo));
					eIVANoRec.addContent(
						new Element("MntIVANoRec").setText(
							"" + montoIVANoRecuperable));
					ed.addContent(eIVANoRec);

					boolean encontrado = false;
					for (int j=0; j<ivaNoRecUnitTipo.size(); j++) {
						if (((Integer)ivaNoRecUnitTipo.get(j)).intValue()==unitTipo
								&& tipoDoc == ((Integer)ivaNoRecuperableDoc.get(j)).intValue()) {
							ivaNoRecuperableMonto.set(j, ((Long)ivaNoRecuperableMonto.get(j)).longValue()+montoIVANoRecuperable);
							ivaNoRecuperable.set(j, ((Integer)ivaNoRecuperable.get(j)).intValue()+1);
							encontrado = true;
							break;
						}
					}
					if (!encontrado) {
						ivaNoRecuperableDoc.add(tipoDoc);
						ivaNoRecUnitTipo.add(unitTipo);
						ivaNoRecuperableMonto.add(montoIVANoRecuperable);
						ivaNoRecuperable.add(1);
					}
				} else {
					DataTable dtInoRec;
					if (DocumentType.esFactura(tipoDoc)) {
						dtInoRec = DbHelper.queryTable(conn,
							"SELECT causal, monto FROM ivaNoRecFC"
							+ " WHERE nDoc=" + nDoc
							+ " AND tipoDoc=" + tipoDoc
							+ " AND idProveedor=" + idProveedor
							+ " ORDER BY nItem");
					} else if (DocumentType.esNotaCredito(tipoDoc)) {
						dtInoRec = DbHelper.queryTable(conn,
							"SELECT causal, monto FROM ivaNoRecNCC"
							+ " WHERE nDoc=" + nDoc
							+ " AND tipoDoc=" + tipoDoc
							+ " AND idProveedor=" + idProveedor
							+ " ORDER BY nItem");
					} else if (DocumentType.esNotaDebito(tipoDoc)) {
						dtInoRec = DbHelper.queryTable(conn,
							"SELECT causal, monto FROM ivaNoRecNDC"
							+ " WHERE nDoc=" + nDoc
							+ " AND tipoDoc=" + tipoDoc
							+ " AND idProveedor=" + idProveedor
							+ " ORDER BY nItem");
					} else {
						// Any other kind reads ivaNoRecDEC by number only, without type or
						// supplier.
						dtInoRec =
							DbHelper.queryTable(conn,
								"SELECT causal, monto FROM ivaNoRecDEC"
								+ " WHERE nDoc=" + nDoc
								+ " ORDER BY nItem");
					}
					for (int j=0; j<dtInoRec.rowCount(); j++) {
						int unitT = dtInoRec.getInt(j, 0);
						long monto = dtInoRec.getLong(j, 1);
						Element eIVANoRec = new Element("IVANoRec");
						eIVANoRec.addContent(
							new Element("CodIVANoRec").setText("" + unitT));
						eIVANoRec.addContent(
							new Element("MntIVANoRec").setText("" + monto));
						ed.addContent(eIVANoRec);
						montoIVANoRecuperable += monto;

						boolean encontrado = false;
						for (int k=0; k<ivaNoRecUnitTipo.size(); k++) {
							if (((Integer)ivaNoRecUnitTipo.get(k))
									.intValue()==unitT
									&& tipoDoc ==
										((Integer)ivaNoRecuperableDoc.get(k))
										.intValue()) {
								ivaNoRecuperableMonto.set(k,
									((Long)ivaNoRecuperableMonto.get(k))
											.longValue() 
										+ monto);
								ivaNoRecuperable.set(k,
									((Integer)ivaNoRecuperable.get(k)).intValue() + 1);
								encontrado = true;
								break;
							}
						}
						if (!encontrado) {
							ivaNoRecuperableDoc.add(tipoDoc);
							ivaNoRecUnitTipo.add(unitT);
							ivaNoRecuperableMonto.add(monto);
							ivaNoRecuperable.add(1);
						}
					}
				}

				if (montoIVAUsoComun > 0) {
					ed.addContent(
						new Element("IVAUsoComun").setText(
							"" + montoIVAUsoComun));
				}

				// Other taxes are grouped per SII code, rate and credit flag, with their amounts
				// summed. Purchase-invoice types instead get a single row with a fixed code, the
				// document's IVA rate, flag 1 and the IVA amount.
				DataTable dtImpDoc = null;
				if (DocumentType.esFactura(tipoDoc)) {
					dtImpDoc = DbHelper.queryTable(conn,
						"SELECT codigoSII, porcentaje, daCredF, SUM(monto)"
						+ " FROM ImpDocFC WHERE nDoc=" + nDoc
						+ " AND tipoDoc=" + tipoDoc
						+ " AND idProveedor=" + idProveedor + " "
						+ " GROUP BY codigoSII, porcentaje, daCredF");
				} else if (DocumentType.esNotaCredito(tipoDoc)) {
					dtImpDoc = DbHelper.queryTable(conn,
						"SELECT codigoSII, porcentaje, daCredF, SUM(monto)"
						+ " FROM ImpDocNCC WHERE nDoc=" + nDoc
						+ " AND tipoDoc=" + tipoDoc
						+ " AND idProveedor=" + idProveedor + " "
						+ " GROUP BY codigoSII, porcentaje, daCredF");
				} else if (DocumentType.esNotaDebito(tipoDoc)) {
					dtImpDoc = DbHelper.queryTable(conn,
						"SELECT codigoSII, porcentaje, daCredF, SUM(monto)"
						+ " FROM ImpDocNDC WHERE nDoc=" + nDoc
						+ " AND tipoDoc=" + tipoDoc
						+ " AND idProveedor=" + idProveedor + " "
						+ " GROUP BY codigoSII, porcentaje, daCredF");
				} else if (DocumentType.esFacturaCompra(tipoDoc)) {
					dtImpDoc = new DataTable();
					dtImpDoc.addRow(
						new Object[] { "15", porcIVA, 1, new BigDecimal(montoIVA) });
				}

				long extraIVANR = 0;
				if (dtImpDoc != null) {
					for (int j = 0; j < dtImpDoc.rowCount(); j++) {
						String codigoSII = "" + dtImpDoc.getValue(j, 0);
						BigDecimal porcentaje = dtImpDoc.getDecimal(j, 1);
						int daCredito = dtImpDoc.getInt(j, 2);
						BigDecimal monto = dtImpDoc.getDecimal(j, 3);

						// Taxes with credit become OtrosImp elements and add to the (code, type)
						// totals. Taxes without credit go to MntSinCred and to this type's
						// tdeSinCredito.
						if (daCredito != 0) {
							Element otrosImp = new Element("OtrosImp");
							otrosImp.addContent(
								new Element("CodImp").setText(codigoSII));
							// TasaImp is left out when the rate is zero.
							if (porcentaje.compareTo(BigDecimal.ZERO) != 0) {
								otrosImp.addContent(
									new Element("TasaImp").setText(Util.formatDecimal(porcentaje).replace(",", ".")));
							}
							otrosImp.addContent(
								new Element("MntImp").setText(
									Util.formatDecimal(monto)));
							ed.addContent(otrosImp);

							boolean encontrado = false;
							for (int k = 0; k < otrosImpuestosTotalPeriodo.size(); k++) {
								if (((String) otrosImpuestosTotalPeriodo.get(k))
										.equalsIgnoreCase(codigoSII)
									&& tipoDoc == ((Integer)otrosImpuestosTotalPeriodoTipo.get(k)).intValue()) {
									otrosImpuestosTotalPeriodoMonto.set(k,
										((Long)otrosImpuestosTotalPeriodoMonto.get(k)).longValue()
										+ monto.longValue());
									encontrado = true;
									break;
								}
							}
							if (!encontrado) {
								otrosImpuestosTotalPeriodoTipo.add(tipoDoc);
								otrosImpuestosTotalPeriodo.add(codigoSII);
								otrosImpuestosTotalPeriodoMonto.add(monto.longValue());
							}
						} else {
							extraIVANR += monto.longValue();
							// An idTipoDoc of -1 means the type was appended for this row, so its
							// slot is the last element.
							if (idTipoDoc == -1) {
								long ivaSinCred = ((Long)tdeSinCredito.lastElement()).longValue();
								tdeSinCredito.set(tdeSinCredito.size()-1, ivaSinCred+monto.longValue());
							} else {
								long ivaSinCred = ((Long)tdeSinCredito.get(idTipoDoc)).longValue();
								tdeSinCredito.set(idTipoDoc, ivaSinCred+monto.longValue());
							}
						}
					}
				}
				if (extraIVANR > 0) {
					ed.addContent(
						new Element("MntSinCred").setText("" + extraIVANR));
				}

				// Purchase-invoice types report the net as MntTotal, with IVANoRetenido 0; other
				// types report the total.
				if (DocumentType.esFacturaCompra(tipoDoc)) {
					ed.addContent(
						new Element("MntTotal").setText("" + montoNeto));
					ed.addContent(
						new Element("IVANoRetenido").setText("0"));
				} else {
					ed.addContent(
						new Element("MntTotal").setText("" + montoTotal));
				}

				if (montoTabPuros > 0) {
					ed.addContent(
						new Element("TabPuros").setText("" + montoTabPuros));
				}
				if (montoTabCigarrillos > 0) {
					ed.addContent(
						new Element("TabCigarrillos").setText("" + montoTabCigarrillos));
				}
				if (montoTabElaborado > 0) {
					ed.addContent(
						new Element("TabElaborado").setText("" + montoTabElaborado));
				}
				if (montoImpVehiculo > 0) {
					ed.addContent(
						new Element("ImpVehiculo").setText("" + montoImpVehiculo));
				}
				dtElements.add(ed);
			}
		}

		Element resumen = new Element("ResumenPeriodo");
		// Writes one TotalesPeriodo per type, in tipoDocs order, reading every tde* vector at the
		// same index.
		for (int i=0; i<tipoDocs.size(); i++) {
			int tipoDoc = ((Integer)tipoDocs.get(i)).intValue();
			long montoTotal = ((Long)tdeMontos.get(i)).longValue();
			long montoNeto = ((Long)tdeNetos.get(i)).longValue();
			long montoExento = ((Long)tdeExentos.get(i)).longValue();
			long montoIVAFueraPlazo = ((Long)tdeIVAFueraPlazo.get(i)).longValue();
			long montoIVAUsoComun = ((Long)tdeIVAUsoComun.get(i)).longValue();
			int ndocs = ((Integer)tdeDocs.get(i)).intValue();
			int ndocsAnulado = ((Integer)tdeDocsAnulado.get(i)).intValue();

			Element totPeriodo = new Element("TotalesPeriodo");
			totPeriodo.addContent(
				new Element("TpoDoc").setText("" + tipoDoc));
			if (tipoDoc == DocumentType.DOC_LEY_18211) {
				totPeriodo.addContent(
					new Element("TpoImp").setText("2"));
			}
			totPeriodo.addContent(
				new Element("TotDoc").setText("" + ndocs));
			// TotAnulado is written only for purchase-invoice types that have annulled documents.
			if (DocumentType.esFacturaCompra(tipoDoc)
					&& ndocsAnulado > 0) {
				totPeriodo.addContent(
					new Element("TotAnulado").setText("" + ndocsAnulado));
			}
			totPeriodo.addContent(
				new Element("TotMntExe").setText("" + montoExento));
			totPeriodo.addContent(
				new Element("TotMntNeto").setText("" + montoNeto));
			totPeriodo.addContent(
				new Element("TotMntIVA").setText("" + ((Long)tdeMontoIVA.get(i)).longValue()));

			// Fixed-asset totals are written only when some document of the type had a positive
			// fixed-asset net.
			int ndoc = ((Integer)tdeDocsActivoFijo.get(i)).intValue();
			if (ndoc > 0) {
				totPeriodo.addContent(
					new Element("TotOpActivoFijo").setText("" + ndoc));
				totPeriodo.addContent(
					new Element("TotMntActivoFijo").setText(
						"" + (Long)tdeMntActivoFijo.get(i)));
				totPeriodo.addContent(
					new Element("TotMntIVAActivoFijo").setText(
						"" + (Long)tdeMntIVAActivoFijo.get(i)));
			}

			// Writes one TotIVANoRec for each non-recoverable code recorded for this type.
			for (int j=0; j<ivaNoRecUnitTipo.size(); j++) {
				if (tipoDoc == ((Integer)ivaNoRecuperableDoc.get(j)).intValue()) {
					int unitTipo = ((Integer)ivaNoRecUnitTipo.get(j)).intValue();
					long nRecupMonto = ((Long)ivaNoRecuperableMonto.get(j)).longValue();
					Element eTotIVANoRec = new Element("TotIVANoRec");
					eTotIVANoRec.addContent(
						new Element("CodIVANoRec").setText("" + unitTipo));
					eTotIVANoRec.addContent(
						new Element("TotOpIVANoRec").setText("" + ivaNoRecuperable.get(j)));
					eTotIVANoRec.addContent(
						new Element("TotMntIVANoRec").setText("" + nRecupMonto));
					totPeriodo.addContent(eTotIVANoRec);
				}
			}

			// The proportional credit uses the book's factor and is rounded half up by adding 0.5
			// and truncating. 1000 * 0.55 gives 550, plus 0.5 is 550.5, which yields 550. 1001 *
			// 0.55 gives 550.55, plus 0.5 is 551.05, which yields 551.
			if (montoIVAUsoComun > 0) {
				long montoIVAUsoComunPropor = new BigDecimal(montoIVAUsoComun)
					.multiply(libro.factorIvaUsoComun).add(new BigDecimal("0.5")).longValue();
				totPeriodo.addContent(
					new Element("TotIVAUsoComun").setText("" + montoIVAUsoComun));
				totPeriodo.addContent(
					new Element("FctProp").setText(
						"" + Util.formatFactor(libro.factorIvaUsoComun)));
				totPeriodo.addContent(
					new Element("TotCredIVAUsoComun").setText(
						"" + montoIVAUsoComunPropor));
			}
			// TotIVAFueraPlazo appears only for credit-note types.
			if (DocumentType.esNotaCredito(tipoDoc)) {
				totPeriodo.addContent(
					new Element("TotIVAFueraPlazo").setText(
						"" + montoIVAFueraPlazo));
			}

			// The other-tax totals recorded for this type become TotOtrosImp entries.
			for (int j=0; j<otrosImpuestosTotalPeriodo.size(); j++) {
				if (tipoDoc == ((Integer)otrosImpuestosTotalPeriodoTipo.get(j)).intValue()) {
					Element eTotOtrosImp = new Element("TotOtrosImp");
					eTotOtrosImp.addContent(
						new Element("CodImp").setText(
							"" + (String) otrosImpuestosTotalPeriodo.get(j)));
					eTotOtrosImp.addContent(
						new Element("TotMntImp").setText(
							"" + otrosImpuestosTotalPeriodoMonto.get(j)));
					totPeriodo.addContent(eTotOtrosImp);
				}
			}

			// Taxes without credit appear as TotImpSinCredito only when their sum is positive.
			long ivaa = ((Long)tdeSinCredito.get(i)).longValue();
			if (ivaa > 0) {
				totPeriodo.addContent(
					new Element("TotImpSinCredito").setText("" + ivaa));
			}

			// As in the details, purchase-invoice types use the net as their total.
			if (DocumentType.esFacturaCompra(tipoDoc)) {
				totPeriodo.addContent(
					new Element("TotMntTotal").setText("" + montoNeto));
			} else {
				totPeriodo.addContent(
					new Element("TotMntTotal").setText("" + montoTotal));
			}

			long tabPuros = ((Long)tdeMntTabPuros.get(i)).longValue();
			long tabCigarrillos = ((Long)tdeMntTabCigarrillos.get(i)).longValue();
			long tabElaborado = ((Long)tdeMntTabElaborado.get(i)).longValue();
			long impVehiculo = ((Long)tdeMntImpVehiculo.get(i)).longValue();
			// Tobacco and vehicle totals appear only when positive.
			if (tabPuros > 0) {
				totPeriodo.addContent(
					new Element("TotTabPuros").setText("" + tabPuros));
			}
			if (tabCigarrillos > 0) {
				totPeriodo.addContent(
					new Element("TotTabCigarrillos").setText("" + tabCigarrillos));
			}
			if (tabElaborado > 0) {
				totPeriodo.addContent(
					new Element("TotTabElaborado").setText("" + tabElaborado));
			}
			if (impVehiculo > 0) {
				totPeriodo.addContent(
					new Element("TotImpVehiculo").setText("" + impVehiculo));
			}

			resumen.addContent(totPeriodo);
		}

		// When there are no rows, ResumenPeriodo is left out entirely.
		if (tipoDocs.size() > 0) {
			root.addContent(resumen);
		}

		for (int i=0; i<dtElements.size(); i++) {
			root.addContent((Element)dtElements.get(i));
		}

		// *** SIGN ***
		root.setAttribute("ID", "libro");
		// The ID 'libro' set above is the reference that both signing calls use. TmstFirma becomes
		// the last child, after the details.
		Timestamp tmStmp = new Timestamp();
		root.addContent(
			new Element("TmstFirma").setText(tmStmp.toXmlString()));

		Namespace xmlns = Namespace.getNamespace("http://www.sii.cl/SiiDte");
		Vector excNamespace = new Vector();
		// The SII namespace is applied to the whole tree before signing, so the signed content
		// carries it.
		XmlReader.applyNamespace(root, xmlns, excNamespace);

		Namespace xsiNamespace = Namespace.getNamespace(
			"xsi", "http://www.w3.org/2001/XMLSchema-instance");
		root.addNamespaceDeclaration(xsiNamespace);
		// The tree is signed once to bytes and parsed back as ISO-8859-1 only to obtain a
		// Signature element. That element's digest and signature values are then replaced with the
		// ones computeSignature produces over the same root.
		byte[] bytesI = UtilXMLExtra.signToBytes(conn.companyRut, root, Namespace.NO_NAMESPACE, "libro");
		String xmlString = new String(bytesI, "ISO-8859-1");
		Document xmlDocument = XmlReader.parse(xmlString, "ISO-8859-1");
		Element signature = (Element) XmlReader.findDescendant(xmlDocument.getRootElement(), "Signature").clone();
		SignatureData sig = UtilXMLExtra.computeSignature(conn.companyRut, root,
			Namespace.NO_NAMESPACE, "libro");

		Element eDigestValue = XmlReader.findDescendant(signature, "DigestValue");
		Element eSignatureValue = XmlReader.findDescendant(signature, "SignatureValue");
		eDigestValue.setText(sig.digestValue);
		eSignatureValue.setText(sig.signatureValue);

		// LibroCompraVenta wraps the EnvioLibro and the Signature as siblings.
		Element postal = new Element("LibroCompraVenta");
		postal.setAttribute("version", "1.0");
		postal.addContent(root);
		postal.addContent(signature);

		Document doc = new Document();
		doc.setRootElement(postal);
		postal.addNamespaceDeclaration(xsiNamespace);
		// The SII namespace is applied to the wrapper with Signature named as excluded, and
		// schemaLocation is set in the xsi namespace.
		XmlReader.applyNamespace(postal, xmlns, Util.singletonVector("Signature"));
		postal.setAttribute(
			"schemaLocation", "http://www.sii.cl/SiiDte LibroCV_v10.xsd",
			xsiNamespace);

		// A copy is written to libroC.xml in the temporary directory, replacing any earlier copy,
		// and opened with UtilI.open before the Document is returned.
		String filename = Util.getTempDir() + File.separator + "libroC.xml";
		XmlReader.save(doc, filename);
		UtilI.open(new File(filename));
		return doc;
	}
}
