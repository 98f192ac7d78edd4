package facturacion.servidor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.File;
import java.math.BigDecimal;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import facturacion.ent.AccountingPeriod;
import facturacion.ent.Client;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentType;
import facturacion.ent.PriceList;
import facturacion.ent.Product;
import facturacion.ent.Supplier;
import facturacion.ent.TaxDocument;
import reutil.CodeValidator;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentoRegistro;
import reutil.LectorArchTab;
import reutil.SqlTime;
import reutil.Util;
import reutil.UtilI;
import reutil.YearMonth;

public class Servidor extends JFrame implements ActionListener, MouseListener, WindowListener, Runnable {

	private static ServerConfig serverConfig = null;

	private JMenuItem importComprasMenuItem;

	private JMenuItem importVentasMenuItem;

	private JMenuItem importBoletasMenuItem;

	private JPanel contentPanel;

	private JPanel bottomPanel;

	private void importComprasMenuItem_actionPerformed(ActionEvent e) {

		// Imports run as user ADMIN against the first configured company.
		DbSession session = new DbSession();
		session.userName = "ADMIN";
		session.companyId = ((DocumentoRegistro) serverConfig.companies.get(0)).id;
		// The file is read from the working directory with a fixed column count. A read failure is
		// shown and nothing is written.
		LectorArchTab lector = new LectorArchTab(new File("det_compras.csv"), 14);
		DataTable tabla;
		try {
			tabla = lector.read();
			tabla.prepare();
		} catch (Exception ex) {
			UtilI.showError(this, ex);
			return;
		}

		// Only numbered rows are document rows. Their date slashes become dashes before DateValue
		// parses them below.
		for (int i = 0; i < tabla.rowCount(); i++) {
			if (CodeValidator.isNumber("" + tabla.getCell(i, 0), 1)) {
				String fecha = ("" + tabla.getCell(i, 1)).replace("/", "-");
				System.out.println("i=" + i + "  fecha " + fecha + "  det " + tabla.getCell(i, 4));
				tabla.setCell(i, 1, (Object) fecha);
			}
		}

		try {
			// The whole file is imported in one transaction. Any exception rolls back all
			// documents, suppliers and periods created so far.
			DbHelper.beginTransaction(session);
			int i = 0;
			while (i < tabla.rowCount()) {
				tabla.loadRow(i);
				if (CodeValidator.isNumber("" + tabla.getCell(i, 0), 1)) {
					// nuevo documento
					long alarg = Util.toLong("" + tabla.getCell(i, 0));
					DateValue fecha = new DateValue("" + tabla.getCell(i, 1));
					String rut = "" + tabla.getCell(i, 3);
					// determinar las demás como ítems
					Vector indices = new Vector();
					indices.add(i);
					// leer los ítems hasta el siguiente alarg; las filas no numéricas se saltan
					int j = i + 1;
					// A purchase document is the run of numbered rows that share its number. Rows
					// that share the number but differ in date or RUT are skipped here without
					// ending the run. The outer loop reaches them later as rows of their own. The
					// first different number ends the run.
					while (j < tabla.rowCount()) {
						if (!CodeValidator.isNumber("" + tabla.getCell(j, 0), 1)) {
							j++;
							continue;
						}
						System.out.println(" alarg a   " + tabla.getCell(j, 0));
						long nuevo_alarg = Util.toLong("" + tabla.getCell(j, 0));
						DateValue fecha2 = new DateValue("" + tabla.getCell(j, 1));
						String nuevo_rut = "" + tabla.getCell(j, 3);
						if (alarg == nuevo_alarg) {
							if (fecha2.compare(fecha) == 0
									&& nuevo_rut.compareTo(rut) == 0)
								// si ese registro corresponde
								indices.add(j);
							j++;
						} else
							break;
					}
					// crear instancia del documento, copiar datos propios del
					// documento
					TaxDocument documento = new TaxDocument();
					documento.documentType = DocumentType.FACTURA;
					documento.id = alarg;
					documento.number = "" + alarg;
					documento.state = 1;
					documento.issueDate = fecha;
					documento.date = fecha;
					documento.taxFlag = 0;
					String nombreCD = "" + tabla.getCell(i, 2);
					// Only "Factura" and "N.Crédito" are accepted here, ignoring case. Any other
					// type rolls back the whole transaction and returns without committing, so
					// every document read so far is dropped.
					if (nombreCD.equalsIgnoreCase("Factura"))
						;
					else if (nombreCD.equalsIgnoreCase("N.Crédito")) {
						documento.documentType = DocumentType.NOTA_CREDITO;
						documento.reference = TaxDocument.CREDIT_NOTE_REFERENCE;
					} else {
						System.out.println("**no está tipo doc:" + nombreCD);
						DbHelper.rollback(session);
						return;
					}
					// buscar proveedor
					Supplier proveedor;
					proveedor = SupplierLookupHolder.findProveedorByRut(session, rut);
					// An unknown RUT gets a supplier named "sin nombre", and the document carries
					// that name.
					if (proveedor == null) {
						System.out.println("**RUT NO ESTÁ: " + rut);
						proveedor = new Supplier();
						proveedor.rut = rut;
						proveedor.name = "sin nombre";
						SupplierLookupHolder.insertProveedor(session, proveedor);
					}
					documento.supplierData.name = proveedor.name;
					documento.supplierId = proveedor.id;
					// buscar período
					AccountingPeriod periodo = PeriodoContableService.find(session, new YearMonth(
							documento.date.year, documento.date.month));
					// A missing period is created on demand. Later documents in the same month
					// find it within the same transaction.
					if (periodo == null) {
						periodo = new AccountingPeriod();
						periodo.year = (documento.date.year);
						periodo.month = (documento.date.month);
						periodo.id = PeriodoContableService.insert(session, periodo);
					}
					documento.accountingPeriodId = periodo.id;
					documento.taxInfo.rate = new BigDecimal("19");
					// procesar detalles y agregarlos al documento
					for (int indice = 0; indice < indices.size(); indice++) {
						int k = (Integer) indices.get(indice);
						tabla.loadRow(k);
						// buscar producto
						String codigo = "" + tabla.getCell(k, 4);
						Product producto = ProductoDao.findByName(session, codigo);
						boolean esNC = false;
						// Dots are taken as thousands separators, so "1.234" becomes 1234. A
						// leading "-" marks a credit line and is stripped, so quantities and
						// totals are stored unsigned.
						String sPrecio = ("" + tabla.getCell(k, 5)).replace(".", "");
						if (sPrecio.startsWith("-")) {
							esNC = true;
							sPrecio = sPrecio.substring(1);
						}
						String sHechizo = ("" + tabla.getCell(k, 6)).replace(".", "");
						if (sHechizo.startsWith("-")) {
							sHechizo = sHechizo.substring(1);
						}
						System.out.println(sPrecio);
						BigDecimal precio = new BigDecimal(sPrecio);
						BigDecimal hechizo = new BigDecimal(sHechizo);
						BigDecimal descuento = BigDecimal.ZERO;
						// The discount is the gap between the two amounts relative to precio, at
						// scale 2. For example, precio 1000 and hechizo 900 give
						// Util.percentage(100, 1000, 2).
						if (precio.compareTo(hechizo) != 0) {
							BigDecimal bd = precio.subtract(hechizo);
							descuento = Util.percentage(bd, precio, 2);
						}
						// Only for invoices, a negative amount with no product found by name falls
						// back to the product looked up by kind 2.
						if (DocumentType.isInvoice(documento.documentType)) {
							if (esNC && producto == null)
								producto = ProductoDao
										.findByKind(session, 2);
						}

						if (producto == null) {
							System.out.println("**producto no está: "
									+ codigo);
						}

						DetalleDocumento dd = new DetalleDocumento();
						if (producto != null)
							dd.productId = producto.id;
						// determinar tipo valor
						String sTotal = ("" + tabla.getCell(k, 8)).replace(".", "");
						if (sTotal.startsWith("-"))
							sTotal = sTotal.substring(1);
						// Kind 2 lines use the amount as both quantity and base quantity, take the
						// product's unit, and get no discount.
						if (producto != null
								&& producto.kind == 2) {
							dd.lineKind = 2;
							dd.baseQuantity = precio;
							dd.quantity = precio;
							dd.unit = producto.unit;
							dd.total = new BigDecimal(sTotal);
						} else {
							dd.quantity = precio;
							dd.discount = descuento;
							dd.total = new BigDecimal(sTotal);
						}
						if (producto != null)
							dd.code = producto.code;
						dd.description = codigo;
						documento.addDetail(dd);
						// Column 0 of every row used as an item is overwritten with 0, so the row
						// no longer carries its document number.
						tabla.setCell(k, 0, 0);
					}

					// guardar solo si hay detalles, según el tipo de documento
					if (documento.details.size() != 0) {
						if (DocumentType.isInvoice(documento.documentType)) {
							PurchaseInvoiceService.writeInvoiceRows(session, documento, new Vector(), new Vector());
						} else {
							CreditNoteService.insertCreditNoteRows(session, documento, new Vector());
						}
					}
				}
				i++;
			}
			DbHelper.commit(session);
		} catch (Exception ex) {
			DbHelper.rollbackWithError(session, ex);
		}

	}

	private void importVentasMenuItem_actionPerformed(ActionEvent e) {
		DbSession session = new DbSession();
		session.userName = "ADMIN";
		session.companyId = ((DocumentoRegistro) serverConfig.companies.get(0)).id;
		LectorArchTab lector = new LectorArchTab(new File("det_ventas1.csv"), 12);
		DataTable tabla;
		try {
			tabla = lector.read();
			tabla.prepare();
		} catch (Exception ex) {
			UtilI.showError(this, ex);
			return;
		}

		for (int i = 0; i < tabla.rowCount(); i++) {
			if (CodeValidator.isNumber("" + tabla.getCell(i, 0), 1)) {
				String fecha = ("" + tabla.getCell(i, 1)).replace("/", "-");
				System.out.println("i=" + i + "  fecha " + fecha + "  det " + tabla.getCell(i, 4));
				tabla.setCell(i, 1, (Object) fecha);
			}
		}

		try {
			DbHelper.beginTransaction(session);
			int i = 0;
			while (i < tabla.rowCount()) {
				tabla.loadRow(i);
				if (CodeValidator.isNumber("" + tabla.getCell(i, 0), 1)) {
					// nuevo documento
					long alarg = Util.toLong("" + tabla.getCell(i, 0));
					DateValue fecha = new DateValue("" + tabla.getCell(i, 1));
					String rut = "" + tabla.getCell(i, 3);
					// determinar las demás como ítems
					Vector indices = new Vector();
					indices.add(i);
					// leer los ítems hasta el siguiente alarg; las filas no numéricas se saltan
					int j = i + 1;
					// Unlike purchases, a sales row joins the document on number alone.
					while (j < tabla.rowCount()) {
						if (!CodeValidator.isNumber("" + tabla.getCell(j, 0), 1)) {
							j++;
							continue;
						}
						System.out.println(" alarg a   " + tabla.getCell(j, 0));
						long nuevo_alarg = Util.toLong("" + tabla.getCell(j, 0));
						DateValue fecha2 = new DateValue("" + tabla.getCell(i, 1));
						String nuevo_rut = "" + tabla.getCell(j, 3);
						if (alarg == nuevo_alarg)
							// si ese registro corresponde
							indices.add(j);
						else
							break;
						j++;
					}
					// crear instancia del documento, copiar datos propios del
					// documento
					TaxDocument documento = new TaxDocument();
					documento.documentType = DocumentType.FACTURA;
					documento.id = alarg;
					documento.number = "" + alarg;
					documento.state = 1;
					documento.issueDate = fecha;
					documento.date = fecha;
					documento.priority = 1;
					String nombreCD = "" + tabla.getCell(i, 2);
					if (nombreCD.equalsIgnoreCase("Factura"))
						;
					else if (nombreCD.equalsIgnoreCase("N.Crédito")) {
						documento.documentType = DocumentType.NOTA_CREDITO;
						documento.reference = TaxDocument.CREDIT_NOTE_REFERENCE;
					} else if (nombreCD.equalsIgnoreCase("Boleta"))
						documento.documentType = DocumentType.BOLETA;
					else {
						System.out.println("**no está tipo doc:" + nombreCD);
						DbHelper.rollback(session);
						return;
					}
					// The tax flag follows the document type, so it is set only after the type is
					// resolved.
					documento.taxFlag = DocumentType.includesTax(documento.documentType) ? 1 : 0;
					// buscar cliente
					Client cliente;
					cliente = ClienteServicio.findByRut(session, rut);
					// A new client gets the default payment condition and price list, and status
					// 1, before insertion.
					if (cliente == null) {
						System.out.println("**RUT NO ESTÁ: " + rut);
						cliente = new Client();
						cliente.rut = rut;
						cliente.name = "sin nombre";
						cliente.paymentCondition = PaymentConditionService.getDefault(session).id;
						cliente.priceList = PriceListService.getDefault(session);
						cliente.status = 1;
						ClienteServicio.insert(session, cliente);
					}
					documento.clientData.name = cliente.name;
					documento.clientId = cliente.id;
					// buscar período
					AccountingPeriod periodo = PeriodoContableService.find(session, new YearMonth(
							documento.date.year, documento.date.month));
					if (periodo == null) {
						periodo = new AccountingPeriod();
						periodo.year = (documento.date.year);
						periodo.month = (documento.date.month);
						periodo.id = PeriodoContableService.insert(session, periodo);
					}
					documento.accountingPeriodId = periodo.id;
					documento.taxInfo.rate = new BigDecimal("19");
					// procesar detalles y agregarlos al documento
					for (int indice = 0; indice < indices.size(); indice++) {
						int k = (Integer) indices.get(indice);
						tabla.loadRow(k);
						// buscar producto
						String codigo = "" + tabla.getCell(k, 4);
						Product producto = ProductoDao.findByName(session, codigo);
						boolean esNC = false;
						String sPrecio = ("" + tabla.getCell(k, 5)).replace(".", "");
						if (sPrecio.startsWith("-")) {
							esNC = true;
							sPrecio = sPrecio.substring(1);
						}
						String sHechizo = ("" + tabla.getCell(k, 6)).replace(".", "");
						if (sHechizo.startsWith("-")) {
							sHechizo = sHechizo.substring(1);
						}
						System.out.println(sPrecio);
						BigDecimal precio = new BigDecimal(sPrecio);
						BigDecimal hechizo = new BigDecimal(sHechizo);
						BigDecimal descuento = BigDecimal.ZERO;
						if (precio.compareTo(hechizo) != 0) {
							BigDecimal bd = precio.subtract(hechizo);
							descuento = Util.percentage(bd, precio, 2);
						}
						if (DocumentType.isInvoice(documento.documentType)) {
							if (esNC && producto == null)
								producto = ProductoDao
										.findByKind(session, 2);
						}

						if (producto == null) {
							System.out.println("**producto no está: "
									+ codigo);
						}

						DetalleDocumento dd = new DetalleDocumento();
						if (producto != null)
							dd.productId = producto.id;
						// determinar tipo valor
						String sTotal = ("" + tabla.getCell(k, 8)).replace(".", "");
						if (sTotal.startsWith("-"))
							sTotal = sTotal.substring(1);
						if (producto != null
								&& producto.kind == 2) {
							dd.lineKind = 2;
							dd.baseQuantity = precio;
							dd.quantity = precio;
							dd.unit = producto.unit;
							dd.total = new BigDecimal(sTotal);
						} else {
							dd.quantity = precio;
							dd.discount = descuento;
							dd.total = new BigDecimal(sTotal);
						}
						if (producto != null)
							dd.code = producto.code;
						dd.description = codigo;
						documento.addDetail(dd);
						tabla.setCell(k, 0, 0);
					}

					// guardar solo si hay detalles, según el tipo de documento
					if (documento.details.size() != 0) {
						if (DocumentType.isInvoice(documento.documentType)) {
							InvoiceService.persistInvoice(session, documento, new Vector(), new Vector());
						} else if (DocumentType.isCreditNote(documento.documentType)) {
							// Credit notes get their creation user, date and time stamped here,
							// before they are handed to CreditNoteManager.
							documento.createdBy = session.userName;
							documento.createdAt = new DateValue();
							documento.createdTime = new SqlTime();
							CreditNoteManager.createDocument(session, documento,
									new Vector(), false);
						} else {
							BoletaService.insertBoleta(session, documento, new Vector(),
									new Vector());
						}
					}
				}
				i++;
			}
			DbHelper.commit(session);
		} catch (Exception ex) {
			DbHelper.rollbackWithError(session, ex);
		}
	}

	/**
	 * Imports boletas. A row whose first cell starts with "boleta " opens a document, and the
	 * dated rows up to the next such row are its items.
	 */
	private void importData(ActionEvent e) {

		DbSession session = new DbSession();
		session.userName = "ADMIN";
		session.companyId = ((DocumentoRegistro) serverConfig.companies.get(0)).id;
		LectorArchTab lector = new LectorArchTab(new File("det_boletas.csv"), 12);
		DataTable tabla;
		try {
			tabla = lector.read();
			tabla.prepare();
		} catch (Exception ex) {
			UtilI.showError(this, ex);
			return;
		}
		// In this file column 0 holds the item date, so every row is converted, including header
		// rows.
		for (int i = 0; i < tabla.rowCount(); i++) {
			String fecha = ("" + tabla.getCell(i, 0)).replace("/", "-");
			System.out.println("i=" + i + "  fecha " + fecha + "  det " + tabla.getCell(i, 4));
			tabla.setCell(i, 0, (Object) fecha);
		}

		try {
			DbHelper.beginTransaction(session);
			int i = 0;
			while (i < tabla.rowCount()) {
				tabla.loadRow(i);
				String texto = ("" + tabla.getCell(i, 0)).toLowerCase();
				if (texto.startsWith("boleta ")) {
					// nueva boleta
					long alarg = Util.toLong(texto.substring(texto.indexOf("n") + 2));
					// determinar las demás como ítems
					Vector indices = new Vector();
					// leer los ítems hasta la siguiente boleta
					int j = i + 1;
					while (j < tabla.rowCount()
							&& !("" + tabla.getCell(j, 0)).toLowerCase().startsWith(
									"boleta ")) {
						System.out.println("cod " + tabla.getCell(j, 1));
						if (DateFormatter.isDate("" + tabla.getCell(j, 0))) {
							indices.add(j);
							System.out.println("agregado");
						}
						j++;
					}
					if (indices.size() == 0)
						System.out.println("que onda");
					// crear instancia del documento, copiar datos
					// propios de la boleta
					TaxDocument documento = new TaxDocument();
					documento.documentType = DocumentType.BOLETA;
					documento.id = alarg;
					documento.number = "" + alarg;
					documento.state = 1;
					// The document takes the date of its first item.
					if (indices.size() > 0)
						documento.date = documento.issueDate = new DateValue(
								"" + tabla.getCell((Integer) indices.get(0), 0));
					documento.priority = 1;
					documento.taxFlag = DocumentType.includesTax(documento.documentType) ? 1 : 0;
					// Boletas are booked to client id 1 with a fixed placeholder name and RUT.
					documento.clientData.name = "* no indicado *";
					documento.clientData.rut = "66.666.666-6";
					documento.clientId = 1;
					AccountingPeriod periodo = PeriodoContableService.find(session, new YearMonth(
							documento.date.year, documento.date.month));
					if (periodo == null) {
						periodo = new AccountingPeriod();
						periodo.year = (documento.date.year);
						periodo.month = (documento.date.month);
						periodo.id = PeriodoContableService.insert(session, periodo);
					}
					documento.accountingPeriodId = periodo.id;
					documento.taxInfo.rate = new BigDecimal("19");
					// procesar detalles y agregarlos a la boleta
					for (int indice = 0; indice < indices.size(); indice++) {
						int k = (Integer) indices.get(indice);
						tabla.loadRow(k);
						// buscar producto
						String codigo = ("" + tabla.getCell(k, 1)).replace(".", "");
						String nombre = "" + tabla.getCell(k, 3);
						Product producto;
						// The product is looked up by code when one is present (dots removed), and
						// otherwise by name.
						if (codigo.length() > 0)
							producto = ProductoDao.findByCode(session, codigo);
						else
							producto = ProductoDao.findByName(session, nombre);
						boolean esNC = false;
						String sPrecio = ("" + tabla.getCell(k, 5)).replace(".", "");
						if (sPrecio.startsWith("-")) {
							esNC = true;
							sPrecio = sPrecio.substring(1);
						}
						String sHechizo = ("" + tabla.getCell(k, 6)).replace(".", "");
						if (sHechizo.startsWith("-")) {
							sHechizo = sHechizo.substring(1);
						}
						System.out.println(sPrecio);
						BigDecimal precio = new BigDecimal(sPrecio);
						BigDecimal hechizo = new BigDecimal(sHechizo);
						BigDecimal descuento = BigDecimal.ZERO;
						if (precio.compareTo(hechizo) != 0) {
							BigDecimal bd = precio.subtract(hechizo);
							descuento = Util.percentage(bd, precio, 2);
						}
						if (DocumentType.includesTax(documento.documentType)) {
							if (esNC && producto == null)
								producto = ProductoDao
										.findByKind(session, 2);
						}
						// An unknown product is created with cost and price 1 and tax rate 1.19.
						if (producto == null) {
							System.out.println("**producto no está: " + nombre);
							producto = new Product();
							producto.code = codigo;
							producto.description = nombre;
							producto.type = 1;
							producto.cost = producto.price = BigDecimal.ONE;
							producto.taxRate = new BigDecimal(
									"1.19");
							ProductoDao.insert(session, producto,
									-1,
									-1);
							// crear precio si el precio es un número válido
							if (CodeValidator.isDecimal(sPrecio, 0, true, 6)) {
								// When the document includes tax, the amount is gross: 1190 / 1.19
								// gives a net of 1000, rounded half up to 0 decimals. Otherwise it
								// is net, and 1000 × 1.19 gives a gross of 1190.
								if (DocumentType.includesTax(documento.documentType)) {
									// precio es bruto
									BigDecimal bruto = precio;
									BigDecimal neto = Util.round(bruto.divide(
											new BigDecimal("1.19"),
											0, BigDecimal.ROUND_HALF_UP));
									PriceListService.insertPriceRow(session, Util
											.toInteger(producto.id), 1, neto,
											bruto, PriceList.TYPE_DEFAULT);
								} else {
									// precio es neto
									BigDecimal neto = precio;
									BigDecimal bruto = Util.round(neto
											.multiply(new BigDecimal(
													"1.19")));
									PriceListService.insertPriceRow(session, Util
											.toInteger(producto.id), 1, neto,
											bruto, PriceList.TYPE_DEFAULT);
								}
							}
						}

						DetalleDocumento dd = new DetalleDocumento();
						if (producto != null)
							dd.productId = producto.id;
						if (producto != null
								&& producto.kind == 2) {
							dd.lineKind = 2;
							dd.baseQuantity = precio;
							dd.quantity = precio;
							dd.unit = producto.unit;
							// Totals come from column 7 in this file, against column 8 in the
							// other imports.
							dd.total = new BigDecimal(("" + tabla.getCell(k, 7)).replace(".", ""));
						} else {
							dd.quantity = precio;
							dd.discount = descuento;
							dd.total = new BigDecimal(("" + tabla.getCell(k, 7)).replace(".", ""));
						}
						if (producto != null)
							dd.code = producto.code;
						dd.description = nombre;
						documento.addDetail(dd);
						tabla.setCell(k, 0, 0);
					}
					// guardar solo si hay detalles, según el tipo de documento
					if (documento.details.size() != 0) {
						if (DocumentType.isInvoice(documento.documentType)) {
							InvoiceService.persistInvoice(session, documento, new Vector(), new Vector());
						} else if (DocumentType.isCreditNote(documento.documentType)) {
							documento.createdBy = session.userName;
							documento.createdAt = new DateValue();
							documento.createdTime = new SqlTime();
							CreditNoteManager.createDocument(session, documento,
									new Vector(), false);
						} else {
							BoletaService.insertBoleta(session, documento, new Vector(),
									new Vector());
						}
					}
				}
				i++;
			}
			DbHelper.commit(session);
		} catch (Exception ex) {
			DbHelper.rollbackWithError(session, ex);
		}
	}

	/**
	 * Renumbers ValeStock ids to run 1, 2, 3… in ascending order, for the company picked in the
	 * dialog. If the dialog returns no result, nothing is done.
	 */
	private void renumberValeStock(ActionEvent e) {
		CompanyPickerDialog ep = new CompanyPickerDialog(this, true);
		if (ep.getResult() == null)
			return;
		DocumentoRegistro empresa = ep.getResult();
		DbSession session = new DbSession();
		session.userName = "ADMIN";
		session.companyId = empresa.id;
		try {
			// dejar los ids de ValeStock consecutivos desde 1
			DataTable tabla = DbHelper.query(session,
					"SELECT id FROM ValeStock ORDER BY id");
			// The ids are read in ascending order, so when row fila is reached, the rows before it
			// already hold 1..fila. With distinct ids, the target fila + 1 is therefore free. For
			// example, ids 1, 4, 7 become 1, 2, 3, and ids already in place are left alone.
			for (int fila = 0; fila < tabla.rowCount(); fila++) {
				int id_actual = tabla.getInt(fila, 0);
				if (id_actual > fila + 1) {
					DbHelper.execute(session,
							"UPDATE ValeStock SET id=" + (fila + 1)
									+ " WHERE id=" + id_actual);
				}
			}
		} catch (Exception ex) {
			UtilI.showError(this, ex);
		}
	}
}
