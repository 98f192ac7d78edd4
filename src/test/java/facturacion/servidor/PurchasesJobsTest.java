/*
 * Exercises supplier invoices, import vouchers, company-issued purchase invoices, expenses,
 * payments, credit notes and their reports through the remote objects of one server that start
 * boots for the class. start also registers the supplier Distribuidora Sur. The invoice helper
 * puts that supplier's id on each document it builds, and payInCash pays such a document in full.
 * Each built document has one line of 2 at 5000 with 19% IVA, which the tests expect to total
 * 10000 net, 1900 IVA and 11900. Server data is shared across tests, so tests give proveedor's
 * documents their own number for each type, since a repeated supplier invoice number is refused.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.AbonoAsociado;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DetallePago;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.Gasto;
import facturacion.ent.ImportRow;
import facturacion.ent.MedioPago;
import facturacion.ent.Payment;
import facturacion.ent.Supplier;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;

/** Supplier invoices and expenses, through the remote objects as the client calls them. */
public class PurchasesJobsTest {
    /**
     * Set once in start and shared by every test and helper until stop.
     */
    static ServerHarness h;
    /**
     * Id returned by addProveedor for Distribuidora Sur. invoice stamps it on every document, and
     * reports filter by it.
     */
    static int proveedor;

    @BeforeClass
    public static void start() throws Exception {
        h = new ServerHarness().start();
        Supplier s = new Supplier();
        s.rut = "77.777.777-7";
        s.nombre = "Distribuidora Sur";
        proveedor = h.rmiz.addProveedor(h.session, s).id;
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    /**
     * Builds an unsaved FACTURA_ELECTRONICA for proveedor with one line of 2 Tornillos at 5000 and
     * 19% IVA. No totals are set, and tests expect net 10000, IVA 1900 and total 11900 once saved
     * or after calcularTotales.
     */
    static TaxDocument invoice(long numero) {
        TaxDocument f = new TaxDocument();
        f.tipo = DocumentType.FACTURA_ELECTRONICA;
        f.numero = numero;
        f.idProveedor = proveedor;
        f.fechaEmision = new DateValue();
        f.fechaVencimiento = new DateValue();
        f.totales.porcIva = new BigDecimal("19");
        DetalleDocumento d = new DetalleDocumento();
        d.descripcion = "Tornillos";
        d.cantidad = new BigDecimal("2");
        d.precio = new BigDecimal("5000");
        f.detalles.add(d);
        return f;
    }

    @Test
    public void aSupplierInvoiceIsSavedAndReadBackWithItsTotals() throws Exception {
        // savePurchaseInvoice returns the number the header is then looked up by, together with
        // type and supplier.
        long numero = h.rmi.savePurchaseInvoice(h.session, invoice(1001), new Vector(), new Vector(), null);
        TaxDocument back = h.rmi.findInvoiceHeader(h.session, numero, DocumentType.FACTURA_ELECTRONICA, proveedor);
        assertEquals(1001, back.numero);
        // 2 × 5000 = 10000 net, 19% of that is 1900, and the sum is 11900.
        assertEquals(0, new BigDecimal("10000").compareTo(back.totales.neto));
        assertEquals(0, new BigDecimal("1900").compareTo(back.totales.iva));
        assertEquals(0, new BigDecimal("11900").compareTo(back.totales.monto));
        assertEquals(1, back.detalles.size());
        assertEquals("Tornillos", ((DetalleDocumento) back.detalles.get(0)).descripcion);
    }

    @Test
    public void anImportInvoiceTakesItsAbonosIntoStockThroughAnEntryVoucher() throws Exception {
        int producto = h.rmi.applyCredit(h.session, ProductsJobsTest.product("IMP-1", "Pernos"), null);
        TaxDocument f = invoice(0);
        f.tipo = DocumentType.tipoFactura;
        // This invoice goes to a second supplier, built here, rather than to proveedor.
        Supplier s = new Supplier();
        s.rut = "12.345.678-5";
        s.nombre = "Importadora Norte";
        f.idProveedor = h.rmiz.addProveedor(h.session, s).id;
        DetalleDocumento d = (DetalleDocumento) f.detalles.get(0);
        d.idProducto = producto;
        // The line carries the product and a net price equal to its price of 5000.
        d.precioNEX = d.precio;
        AbonoAsociado a = new AbonoAsociado();
        a.idProducto = producto;
        a.idBodega = 1;
        // One abono of 2 units of the product into bodega 1, which the stock check below expects
        // to see.
        a.cantidad = new BigDecimal("2");
        Vector abonos = new Vector();
        abonos.add(a);
        // postVoucher returns the document's number. With the type and supplier, that number finds
        // the entry voucher created for it.
        long numero = h.rmi.postVoucher(h.session, f, new Vector(), abonos, new Vector());
        assertEquals(0, new BigDecimal("2").compareTo(h.rmi.getCredit(h.session, producto).stock));
        int vale = h.rmiz.findVoucherNumberByPurchaseDocument(h.session, numero, f.tipo, f.idProveedor);
        // The voucher has one line, matching the single abono.
        assertEquals(1, h.rmiz.entryVoucherServiceLoadVoucher(h.session, vale).detalles.size());
    }

    @Test
    public void aSupplierInvoiceIsUpdatedWithItsNewTotals() throws Exception {
        h.rmi.savePurchaseInvoice(h.session, invoice(3003), new Vector(), new Vector(), null);
        TaxDocument f = h.rmi.findInvoiceHeader(h.session, 3003, DocumentType.FACTURA_ELECTRONICA, proveedor);
        TaxDocument changed = invoice(3003);
        // Copying idDoc and idPeriodoContable from the saved header makes the update apply to that
        // stored invoice.
        changed.idDoc = f.idDoc;
        changed.idPeriodoContable = f.idPeriodoContable;
        ((DetalleDocumento) changed.detalles.get(0)).cantidad = new BigDecimal("3");
        // Recomputes after raising the quantity to 3: 15000 net, 2850 IVA, 17850 total, the amount
        // checked below.
        changed.calcularTotales();
        h.rmi.updatePurchaseInvoice(h.session, changed);
        TaxDocument back = h.rmi.findInvoiceHeader(h.session, 3003, DocumentType.FACTURA_ELECTRONICA, proveedor);
        assertEquals(0, new BigDecimal("17850").compareTo(back.totales.monto));
    }

    @Test
    public void theSameNumberOfTheSameSupplierIsRefused() throws Exception {
        h.rmi.savePurchaseInvoice(h.session, invoice(2002), new Vector(), new Vector(), null);
        try {
            // The same number from the same supplier is refused on the second save.
            h.rmi.savePurchaseInvoice(h.session, invoice(2002), new Vector(), new Vector(), null);
            fail();
        } catch (AppException e) {
            assertEquals("YA EXISTE una factura registrada con ese NÚMERO del proveedor.", e.getMessage());
        }
    }

    @Test
    public void anInvoiceIssuedByTheCompanyIsReadAndAnnulled() throws Exception {
        TaxDocument f = invoice(3003);
        f.tipo = DocumentType.FACTURA_COMPRA_ELECTRONICA;
        // Saves the invoice as FACTURA_COMPRA_ELECTRONICA, the company-issued type, so number 3003
        // does not clash with the earlier 3003 of another type.
        h.rmi.applyBatchInvoice(h.session, f, new Vector(), new Vector(), -1, -1);
        assertEquals(1, h.rmi.getBatchInvoice(h.session, 3003, f.tipo).detalles.size());
        // After reserveBatchUnits the invoice reads back with anulada set to 1, which the test
        // name calls annulled.
        h.rmi.reserveBatchUnits(h.session, 3003, f.tipo);
        assertEquals(1, h.rmi.getBatchInvoice(h.session, 3003, f.tipo).anulada);
    }

    @Test
    public void thePurchaseDetailReportListsAnInvoicesProductLines() throws Exception {
        TaxDocument f = invoice(4004);
        ((DetalleDocumento) f.detalles.get(0)).idProducto = h.rmi.applyCredit(h.session, ProductsJobsTest.product("TOR-9", "Tornillos"), null);
        h.rmi.savePurchaseInvoice(h.session, f, new Vector(), new Vector(), null);
        DataTable r = h.infs.purchaseDetailReport(h.session, 0, proveedor, null, -1, -1, -1, null, false, 0, false, null, -1, -1, -1, -1, false, false, false);
        // A single row is expected, for the one line that carries a product.
        assertEquals(1, r.rowCount());
    }

    @Test
    public void anExpensePaidInCashIsSavedAndReadBack() throws Exception {
        Gasto g = new Gasto();
        g.fecha = new DateValue();
        g.monto = new BigDecimal("4500");
        g.descripcion = "Estacionamiento";
        Payment p = new Payment();
        p.tipo = "EF";
        p.fecha = g.fecha;
        p.monto = g.monto;
        // The test reads the first element of the returned Vector as the new expense's id.
        Vector ids = h.rmi.listGastoByPayment(h.session, g, p);
        Gasto back = h.rmi.getGasto(h.session, (Integer) ids.get(0));
        assertEquals("Estacionamiento", back.descripcion);
        assertEquals(0, new BigDecimal("4500").compareTo(back.monto));
    }

    @Test
    public void anInvoicesAssociatedDocumentsShowItsCreditNoteByShortTypeAndNumber() throws Exception {
        h.rmi.savePurchaseInvoice(h.session, invoice(5015), new Vector(), new Vector(), null);
        int idFactura = h.rmi.findInvoiceHeader(h.session, 5015, DocumentType.FACTURA_ELECTRONICA, proveedor).idDoc;
        TaxDocument nota = invoice(77);
        nota.tipo = DocumentType.NOTA_CREDITO_ELECTRONICA;
        // The credit note references the invoice by id, number and type, which is what links it as
        // an associated document.
        nota.docRefs.add(new DocumentRef(idFactura, 5015, DocumentType.FACTURA_ELECTRONICA));
        h.rmi.saveEntryLines(h.session, nota, new Vector());
        DataTable t = h.rmi.fetchDocumentosAsociados(h.session, idFactura);
        assertEquals(1, t.rowCount());
        // Column 0 holds the short type name and column 2 the note's number.
        assertEquals(DocumentType.getAbreviatura(DocumentType.NOTA_CREDITO_ELECTRONICA), t.getValue(0, 0));
        assertEquals(77, t.getLong(0, 2));
    }

    /** Pays the saved invoice numero in full, in cash from account 1, and returns the payment's id. */
    static int payInCash(long numero) throws Exception {
        // Reads the saved header for its total and idDoc, which the payment needs.
        TaxDocument f = h.rmi.findInvoiceHeader(h.session, numero, DocumentType.FACTURA_ELECTRONICA, proveedor);
        Payment p = new Payment();
        p.tipo = "EF";
        p.fecha = new DateValue();
        p.monto = f.totales.monto;
        p.idProveedor = proveedor;
        MedioPago caja = new MedioPago();
        caja.idCuenta = 1;
        // The same total is used for the payment, its one source account and its one document
        // line, so the invoice is paid in full.
        caja.monto = p.monto;
        p.cuentasOrigen.add(caja);
        DetallePago d = new DetallePago();
        d.idDoc = f.idDoc;
        d.monto = p.monto;
        p.detalles.add(d);
        // insertPago returns the payment's id.
        return h.rmiz.insertPago(h.session, p);
    }

    @Test
    public void aPaymentsDetailShowsEachDocumentsTypeNameOverItsNumber() throws Exception {
        h.rmi.savePurchaseInvoice(h.session, invoice(5005), new Vector(), new Vector(), null);
        DataTable t = h.rmiz.getPagoDetalleTable(h.session, payInCash(5005));
        // Column 0 holds the full type name, column 1 the number and column 4 the paid amount of
        // 11900.
        assertEquals(DocumentType.getName(DocumentType.FACTURA_ELECTRONICA), t.getValue(0, 0));
        assertEquals(5005, t.getLong(0, 1));
        assertEquals(11900, t.getLong(0, 4));
    }

    @Test
    public void theSupplierPaymentsReportListsTheDocumentsAStandardPaymentPays() throws Exception {
        h.rmi.savePurchaseInvoice(h.session, invoice(8008), new Vector(), new Vector(), null);
        payInCash(8008);
        DataTable t = h.infs.supplierPaymentsReport(h.session, 2, proveedor, null, -1, -1, Payment.STANDARD_ONLY, null, 8008, true);
        assertEquals(1, t.rowCount());
        // The "Documentos" cell is the type's abbreviation directly followed by the number, with
        // no separator.
        assertEquals(DocumentType.getAbbreviation(DocumentType.FACTURA_ELECTRONICA) + "8008", t.getValue(0, t.getColumnIndex("Documentos")));
    }

    @Test
    public void aPendingCreditNoteIsListedWithItsShortTypeNumberAndBalance() throws Exception {
        TaxDocument n = invoice(7007);
        n.tipo = DocumentType.NOTA_CREDITO_ELECTRONICA;
        // The note references no invoice, so its whole 11900 stays pending.
        h.rmi.saveEntryLines(h.session, n, new Vector());
        DataTable t = h.rmiz.getNotasCCPendientes(h.session, proveedor);
        int r = 0;
        while (t.getLong(r, 2) != 7007) r++;
        assertEquals(DocumentType.getAbbreviation(DocumentType.NOTA_CREDITO_ELECTRONICA), t.getValue(r, 0));
        assertEquals(11900, t.getLong(r, 4));
    }

    @Test
    public void theUnbalancedDocumentsReportShowsAnInvoicesTypeNameNumberAndAmount() throws Exception {
        h.rmi.savePurchaseInvoice(h.session, invoice(6006), new Vector(), new Vector(), null);
        // One row is expected. Column 1 holds the type name, column 3 the number and column 6 the
        // amount.
        DataTable t = h.infs.unbalancedDocumentsReport(h.session, 0, proveedor, 6006, null, null, -1, -1, -1);
        assertEquals(1, t.rowCount());
        assertEquals(DocumentType.getName(DocumentType.FACTURA_ELECTRONICA), t.getValue(0, 1));
        assertEquals(6006, t.getLong(0, 3));
        assertEquals(11900, t.getLong(0, 6));
    }

    @Test
    public void aPurchaseImportCreatesAnUnknownSupplierUnderTheRowsNameAndNamesItInTheDuplicateRefusal() throws Exception {
        ImportRow r = new ImportRow();
        r.tipo = DocumentType.FACTURA_ELECTRONICA;
        r.numero = 78120;
        r.fecha = new DateValue();
        r.rut = "78.129.563-9";
        r.razonSocial = "Maderas del Itata Ltda.";
        // 10000 net plus 1900 IVA makes 11900.
        r.montoNeto = 10000;
        r.iva = 1900;
        r.montoTotal = 11900;
        Vector<ImportRow> rows = new Vector<>(Arrays.asList(r));
        // The row's RUT belongs to no saved supplier, and the import creates one named after
        // razonSocial.
        h.rmi.applyInvoiceFlags(h.session, rows, -1, false, false);
        assertEquals("Maderas del Itata Ltda.", h.rmiz.getProveedorByRut(h.session, "78.129.563-9").nombre);
        try {
            // Importing the same row again with the fourth argument true is refused. The message
            // names the type, the number and the supplier just created.
            h.rmi.applyInvoiceFlags(h.session, rows, -1, true, false);
            fail();
        } catch (AppException e) {
            assertEquals("YA EXISTE la Factura electrónica N°78120 del proveedor Maderas del Itata Ltda.", e.getMessage());
        }
    }

    @Test
    public void anInvoiceIssuedByTheCompanyKeepsItsLinesWhenItsNumberOrTypeChanges() throws Exception {
        TaxDocument f = invoice(8108);
        f.tipo = DocumentType.FACTURA_COMPRA_ELECTRONICA;
        h.rmi.applyBatchInvoice(h.session, f, new Vector(), new Vector(), -1, -1);
        // The lines must read back under 8109, which the test name describes as a number change.
        h.rmi.reserveBatchRange(h.session, 8108, f.tipo, 8109);
        assertEquals(1, h.rmi.getBatchInvoice(h.session, 8109, f.tipo).detalles.size());
        // After the type changes to FACTURA_COMPRA, the single line must still read back under the
        // new type.
        h.rmi.releaseBatch(h.session, 8109, f.tipo, DocumentType.FACTURA_COMPRA);
        assertEquals(1, h.rmi.getBatchInvoice(h.session, 8109, DocumentType.FACTURA_COMPRA).detalles.size());
    }

    @Test
    public void theSuppliersAccountStatementCountsTheInvoicesTheCompanyIssuedThem() throws Exception {
        Supplier s = new Supplier();
        s.rut = "16.161.616-8";
        s.nombre = "Recolectora Norte";
        // A fresh supplier, so the statement's one expected row can only come from the invoice
        // issued below.
        int id = h.rmiz.addProveedor(h.session, s).id;
        TaxDocument f = invoice(8110);
        f.tipo = DocumentType.FACTURA_COMPRA_ELECTRONICA;
        f.idProveedor = id;
        h.rmi.applyBatchInvoice(h.session, f, new Vector(), new Vector(), -1, -1);
        DataTable t = h.infs.estadoCuentasProveedores(h.session, 0, id, null, false, false);
        assertEquals(1, t.rowCount());
        // Column 2 is compared with the total stored for the invoice, read back rather than
        // recomputed.
        assertEquals(h.rmi.getBatchInvoice(h.session, 8110, f.tipo).totales.monto.longValue(), t.getLong(0, 2));
    }
}
