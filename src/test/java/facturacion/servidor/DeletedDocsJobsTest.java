/*
 * Deletes and annuls boletas, credit notes, guides and purchase invoices, then checks the entries
 * they leave in the deleted-documents log and in the reports over it. All tests share one harness
 * and one product, and each test uses its own document numbers so a lookup by number finds only
 * its own entries. logged walks the log by entry id until the number matches, and names filters a
 * report's rows by type name and number to collect the client or supplier cell.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.DeletedDocument;
import facturacion.ent.DocumentType;
import facturacion.ent.Supplier;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;

/** The log of deleted and annulled documents, through the remote objects as the client calls them. */
public class DeletedDocsJobsTest {
    static ServerHarness h;
    static int producto;

    @BeforeClass
    public static void start() throws Exception {
        h = new ServerHarness().start();
        producto = SalesFixture.product(h);
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    /** The first log entry of that document number; the tests here give each document its own number. */
    static DeletedDocument logged(long nDoc) throws Exception {
        // Ids 1 to 99 are tried in order; an id with no entry returns null and is skipped, so gaps
        // don't stop the scan, and ids above 99 are never reached.
        for (int id = 1; id < 100; id++) {
            DeletedDocument d = h.rmi.findDeletedDoc(h.session, id);
            if (d != null && d.nDoc == nDoc) {
                return d;
            }
        }
        throw new AssertionError("no log entry for N°" + nDoc);
    }

    /** What the deleted-documents report shows as client/supplier in each of its rows for that document. */
    static List<String> names(DataTable t, int tipo, long numero) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < t.rowCount(); i++) {
            // Column 4 holds the type's full name, column 5 the number and column 7 the client or
            // supplier shown.
            if (DocumentType.getNombre(tipo).equals(t.getValue(i, 4)) && t.getLong(i, 5) == numero) {
                names.add(t.getValue(i, 7));
            }
        }
        return names;
    }

    static TaxDocument creditNote(long numero) {
        // The fixture boleta with its type switched to credit note, so it keeps the same product
        // line.
        TaxDocument n = SalesFixture.boleta(numero, producto);
        n.tipo = DocumentType.NOTA_CREDITO;
        return n;
    }

    @Test
    public void aDeletedBoletaIsLoggedWithItsTotalsAndLinesAndAnAnnulledOneAsAnnulment() throws Exception {
        h.rmi.agregar(h.session, SalesFixture.boleta(201, producto), new Vector(), new Vector());
        // eliminar deletes the boleta by number and type, leaving a log entry with esAnulacion 0.
        h.rmi.eliminar(h.session, 201, DocumentType.BOLETA);
        DeletedDocument d = logged(201);
        assertEquals(201, d.nDoc);
        assertEquals(DocumentType.BOLETA, d.tipoDoc);
        assertEquals(0, new BigDecimal("2380").compareTo(d.importes.monto));
        assertEquals("ADMIN", d.idUsuarioEliminador);
        assertEquals(0, d.esAnulacion);
        assertEquals(1, d.detalles.size());
        h.rmi.agregar(h.session, SalesFixture.boleta(202, producto), new Vector(), new Vector());
        // anular, with -1 as its last argument, annuls the second boleta, which is logged with
        // esAnulacion 1.
        h.rmi.anular(h.session, 202, DocumentType.BOLETA, -1);
        DeletedDocument a = logged(202);
        assertEquals(202, a.nDoc);
        assertEquals(1, a.esAnulacion);
        // The listing of null documents shows it by its type's name, number and accounting period.
        DataTable t = h.infs.nullDocumentReport(h.session, 0, null, -1, -1, false);
        // Only the annulled boleta is listed, not the deleted one.
        assertEquals(1, t.rowCount());
        assertEquals(DocumentType.getNombre(DocumentType.BOLETA), t.getValue(0, 0));
        assertEquals(202, t.getLong(0, 2));
        DateValue hoy = new DateValue();
        // The period column reads the name of the current month, taken from MONTH_NAMES at
        // hoy.mes, then a comma and the year.
        assertEquals(DateFormatter.MONTH_NAMES[hoy.mes] + ", " + hoy.year, t.getValue(0, 4));
    }

    @Test
    public void aRecentOrMissingEntryIsNotPurged() throws Exception {
        h.rmi.agregar(h.session, SalesFixture.boleta(203, producto), new Vector(), new Vector());
        h.rmi.eliminar(h.session, 203, DocumentType.BOLETA);
        int id = logged(203).id;
        try {
            // The entry was just written, so the age check refuses it.
            h.rmi.deleteOldDoc(h.session, id);
            fail();
        } catch (AppException e) {
            assertEquals("Para poder borrar el registro, debe tener más de 18 MESES de antigüedad", e.getMessage());
        }
        Vector ids = new Vector();
        ids.add(id);
        try {
            // The batch call refuses too, naming the document's number and when it was deleted.
            h.rmi.deleteOldDocs(h.session, ids);
            fail();
        } catch (AppException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(" N°203 se eliminó el "));
        }
        try {
            // Id 99 holds no entry, so purging it is refused as already deleted.
            h.rmi.deleteOldDoc(h.session, 99);
            fail();
        } catch (AppException e) {
            assertEquals("El registro YA ESTABA ELIMINADO.", e.getMessage());
        }
    }

    @Test
    public void deletedVoidDocumentsAreListedAsNullAndDeletedCreditNotesUnderTheirCreator() throws Exception {
        // A void credit note and a void boleta keep only their number; deleting them logs them as void.
        h.rmi.buildEntry(h.session, creditNote(221), new Vector());
        // lockEntry and reverseEntry together leave credit note 221 void before the boleta is
        // annulled and then deleted.
        h.rmi.lockEntry(h.session, 221, DocumentType.NOTA_CREDITO, 0);
        h.rmi.reverseEntry(h.session, 221, DocumentType.NOTA_CREDITO);
        h.rmi.agregar(h.session, SalesFixture.boleta(211, producto), new Vector(), new Vector());
        h.rmi.anular(h.session, 211, DocumentType.BOLETA, -1);
        h.rmi.eliminar(h.session, 211, DocumentType.BOLETA);
        // Every filter is off (null texts, -1 ids, both flags false), so documents of every type
        // are listed.
        DataTable t = h.infs.deletedDocumentReport(h.session, 0, -1, -1, null, null, -1, null, null, false, false);
        List<String> nota = names(t, DocumentType.NOTA_CREDITO, 221), boleta = names(t, DocumentType.BOLETA, 211);
        // Void documents show ** NULO ** in place of a name.
        assertTrue(nota.toString(), nota.contains("** NULO **"));
        assertTrue(boleta.toString(), boleta.contains("** NULO **"));
        // A deleted credit note, a sales one or a supplier's sent with no creator, is found under the user who saved it.
        h.rmi.buildEntry(h.session, creditNote(222), new Vector());
        // closeEntry deletes credit note 222.
        h.rmi.closeEntry(h.session, 222, DocumentType.NOTA_CREDITO);
        Supplier s = new Supplier();
        s.rut = "12.345.678-5";
        s.nombre = "Comercial Norte";
        int proveedor = h.rmiz.addProveedor(h.session, s).id;
        TaxDocument c = creditNote(251);
        c.idCliente = 0;
        c.idProveedor = proveedor;
        // saveEntryLines saves the supplier's credit note with client id 0, and fixEntry deletes
        // it by number, type and supplier.
        h.rmi.saveEntryLines(h.session, c, new Vector());
        h.rmi.fixEntry(h.session, 251, DocumentType.NOTA_CREDITO, proveedor);
        // Filtered on ADMIN, the user the harness session saves documents as.
        DataTable admin = h.infs.deletedDocumentReport(h.session, 0, -1, -1, null, null, -1, "ADMIN", null, false, false);
        assertEquals(1, names(admin, DocumentType.NOTA_CREDITO, 222).size());
        assertEquals(1, names(admin, DocumentType.NOTA_CREDITO, 251).size());
    }

    @Test
    public void onlySalesListsDeletedSalesDocumentsAndGuidesAndOnlyPurchasesTheSupplierOnes() throws Exception {
        h.rmi.agregar(h.session, SalesFixture.boleta(212, producto), new Vector(), new Vector());
        h.rmi.eliminar(h.session, 212, DocumentType.BOLETA);
        // Guide 231 comes from GuidesJobsTest.guide for the shared product, and finishLong deletes
        // it.
        h.rmi.buildCotizacionRefFromVector(h.session, GuidesJobsTest.guide(231, producto, "1"), new Vector());
        h.rmi.finishLong(h.session, 231, DocumentType.GUIA_DESPACHO);
        Supplier s = new Supplier();
        s.rut = "77.777.777-7";
        s.nombre = "Distribuidora Sur";
        int proveedor = h.rmiz.addProveedor(h.session, s).id;
        // The purchase invoice from PurchasesJobsTest, given this test's supplier;
        // deleteInvoiceLines later deletes it by number, type and supplier.
        TaxDocument f = PurchasesJobsTest.invoice(241);
        f.idProveedor = proveedor;
        h.rmi.savePurchaseInvoice(h.session, f, new Vector(), new Vector(), null);
        h.rmi.deleteInvoiceLines(h.session, 241, DocumentType.FACTURA_ELECTRONICA, proveedor);
        // The first of the two trailing flags keeps only sales documents and guides; the second,
        // set in the next query, keeps only purchases.
        DataTable venta = h.infs.deletedDocumentReport(h.session, 0, -1, -1, null, null, -1, null, null, true, false);
        assertEquals(1, names(venta, DocumentType.BOLETA, 212).size());
        assertEquals(1, names(venta, DocumentType.GUIA_DESPACHO, 231).size());
        assertEquals(0, names(venta, DocumentType.FACTURA_ELECTRONICA, 241).size());
        DataTable compra = h.infs.deletedDocumentReport(h.session, 0, -1, -1, null, null, -1, null, null, false, true);
        assertEquals(0, names(compra, DocumentType.BOLETA, 212).size());
        assertEquals(0, names(compra, DocumentType.GUIA_DESPACHO, 231).size());
        assertEquals(1, names(compra, DocumentType.FACTURA_ELECTRONICA, 241).size());
    }
}
