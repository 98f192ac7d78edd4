/*
 * Exercises the sales and purchase document registries of DteImporter against a real H2 database.
 * Every test builds a fresh company: company() creates the template folder, copies it under datos,
 * registers an H2 connector for the company key and returns an ADMIN session carrying that key.
 * Tests call the importer, mostly through its static methods, and then check tables directly with
 * DbHelper. tearDown closes all connections after each test, so the next test can open its own
 * copy in a new temporary folder.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.Referencia;
import java.io.File;
import java.math.BigDecimal;
import java.util.Vector;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import reutil.ConectorBD;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.ParametrosConexion;
import reutil.Util;

/** The document registries (DTV, DTC) of a new company, built from the template the start makes. */
public class DteImporterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        DbHelper.closeAll();
    }

    /**
     * The connector key and the session's companyRut are the same string, and the tests rely on
     * that pairing to reach this copy's database. The template must exist before it is copied.
     */
    private DbSession company() throws Exception {
        DatabaseTemplates.createMissing(tmp.getRoot());
        File company = new File(tmp.getRoot(), "datos/emp_76.000.002-K");
        Util.copyDirectory(new File(tmp.getRoot(), "emp_inicio").getPath(), company.getPath());
        ConectorBD c = new ConectorBD("76.000.002-K");
        // The H2 file URL points inside the copied folder, so each test writes only to its own
        // copy and never to emp_inicio.
        c.agregarConexion(new ParametrosConexion("org.h2.Driver", "jdbc:h2:file:" + company + "/bd/bd", "sa", ""));
        DbHelper.registrarConector(c, false);
        DbSession s = new DbSession();
        s.user = "ADMIN";
        s.companyRut = "76.000.002-K";
        return s;
    }

    @Test
    public void salesDocumentIsRegisteredFoundByKeyRelatedAndDeleted() throws Exception {
        DbSession s = company();
        // The date 5, 3, 2024 reads back below as 20240305, so DateValue takes day, month, year.
        DocumentRef f = new DocumentRef(120, DocumentType.FACTURA_ELECTRONICA, new DateValue(5, 3, 2024), 1, -1);
        f.monto = new BigDecimal("11900");
        int idF = DteImporter.insertSalesDocument(s, f, 1);
        int idG = DteImporter.insertSalesDocument(s, new DocumentRef(7, DocumentType.GUIA_DESPACHO_ELECTRONICA, new DateValue(1, 3, 2024), 1, -1), 1);

        assertEquals(idF, DteImporter.queryDocumentId(s, 120, DocumentType.FACTURA_ELECTRONICA));
        // Looking up the same folio and type with the extra argument 0 gives -1, which is the
        // not-found value all these lookups use.
        assertEquals(-1, DteImporter.queryDocumentIdByType(s, 120, DocumentType.FACTURA_ELECTRONICA, 0));
        DocumentRef read = DteImporter.loadSalesDocument(s, idF);
        assertEquals(120, read.numero);
        assertEquals(20240305, read.fecha.toInt());
        assertEquals(0, new BigDecimal("11900").compareTo(read.monto));
        // esFactura is read straight from DTV: registering a FACTURA_ELECTRONICA leaves it at 1.
        assertEquals(1, DbHelper.queryInt(s, "SELECT esFactura FROM DTV WHERE id=" + idF));

        // The relation row is inserted by hand. getRelatedDocs then follows DocRelV from the
        // invoice to the guide, identified here by its folio 7.
        DbHelper.execute(s, "INSERT INTO DocRelV (idDoc, idDocRel) VALUES (?, ?)", idF, idG);
        Vector rel = DteImporter.getRelatedDocs(s, idF);
        assertEquals(1, rel.size());
        assertEquals(7, ((DocumentRef) rel.get(0)).numero);

        // After renumbering 120 to 121, the old key no longer resolves. read still holds the
        // loaded row, and deleting through it with branch 1 removes the row, so loading by id
        // gives null.
        DteImporter.changeSalesDocumentNumber(s, idF, 1, DocumentType.FACTURA_ELECTRONICA, 120, 121);
        assertEquals(-1, DteImporter.queryDocumentId(s, 120, DocumentType.FACTURA_ELECTRONICA));
        DteImporter.deleteSalesDocument(s, read, 1);
        assertNull(DteImporter.loadSalesDocument(s, idF));
    }

    @Test
    public void salesRegistryKeepsTheLastFolioOfEachBranch() throws Exception {
        DbSession s = company();
        int t = DocumentType.FACTURA_ELECTRONICA;
        // Counters start at zero for this type: globally in UltimoFolio and for branches 1 and 2
        // in UltimoFolioSuc. Each later move therefore reads as either 0 or 120.
        DbHelper.execute(s, "INSERT INTO UltimoFolio (tipoDoc, nDoc) VALUES (?, 0)", t);
        DbHelper.execute(s, "INSERT INTO UltimoFolioSuc (tipoDoc, idSucursal, nDoc) VALUES (?, 1, 0), (?, 2, 0)", t, t);
        String branch = "SELECT nDoc FROM UltimoFolioSuc WHERE tipoDoc=" + t + " AND idSucursal=";

        DocumentRef f = new DocumentRef(120, t, new DateValue(5, 3, 2024), 1, -1);
        // The generated id is kept on f, which is the object passed to the branch change and the
        // delete below.
        f.idDoc = DteImporter.insertSalesDocument(s, f, 1);
        assertEquals(120, DbHelper.queryInt(s, "SELECT nDoc FROM UltimoFolio WHERE tipoDoc=" + t));
        assertEquals(120, DbHelper.queryInt(s, branch + 1));

        // Moving the document from branch 1 to 2 resets branch 1 to 0 and gives branch 2 the folio
        // 120. The branch's last folio follows the document.
        DteImporter.changeSalesDocumentBranch(s, f, 1, 2);
        assertEquals(0, DbHelper.queryInt(s, branch + 1));
        assertEquals(120, DbHelper.queryInt(s, branch + 2));

        // Deleting the only document brings both the global counter and the branch 2 counter back
        // to 0, the values before it was inserted.
        DteImporter.deleteSalesDocument(s, f, 2);
        assertEquals(0, DbHelper.queryInt(s, "SELECT nDoc FROM UltimoFolio WHERE tipoDoc=" + t));
        assertEquals(0, DbHelper.queryInt(s, branch + 2));
    }

    @Test
    public void purchaseDocumentIsKeyedBySupplier() throws Exception {
        DbSession s = company();
        // The purchase document is keyed by folio 55, type and supplier 3. The same folio with
        // supplier 4 gives -1, while passing -1 as the supplier to queryPurchaseDocumentByKey
        // still finds it.
        int id = DteImporter.insertPurchaseDocument(s, 55, DocumentType.FACTURA_ELECTRONICA, 3, new DateValue(2, 2, 2024), 1000L);
        assertEquals(id, DteImporter.queryPurchaseDocumentId(s, 55, DocumentType.FACTURA_ELECTRONICA, 3));
        assertEquals(id, DteImporter.queryPurchaseDocumentByKey(s, 55, DocumentType.FACTURA_ELECTRONICA, -1).idDoc);
        assertEquals(-1, DteImporter.queryPurchaseDocumentId(s, 55, DocumentType.FACTURA_ELECTRONICA, 4));
        assertEquals(3, DteImporter.queryPurchaseDocument(s, id).idProveedor);
    }

    @Test
    public void filterFragmentsAppendAfterAWhereAndKeepQuotesInside() throws Exception {
        DbSession s = company();
        // Both fragments are appended after WHERE 1=1, so each must bring its own connector. The
        // apostrophe in x'y must stay a literal inside the filter for the statement to run and
        // count 0.
        String sql = "SELECT COUNT(*) FROM Producto a WHERE 1=1 " + DteImporter.buildCodeDescFilter("x'y", "a")
            + DteImporter.buildIdFilter("a.id", new Vector<Integer>(java.util.Arrays.asList(1, 2)));
        assertEquals(0, DbHelper.queryInt(s, sql));
        // An empty id list yields an empty fragment, so a caller can append it unconditionally.
        assertEquals("", DteImporter.buildIdFilter("a.id", new Vector()));
    }

    @Test
    public void aClientFindsRegisteredDocumentsByIdAndByKey() throws Exception {
        DbSession s = company();
        // These lookups go through an instance, as a client's calls do. A folio with no row gives
        // -1.
        DteImporter registry = new DteImporter();
        int t = DocumentType.FACTURA_ELECTRONICA;
        int idF = DteImporter.insertSalesDocument(s, new DocumentRef(120, t, new DateValue(5, 3, 2024), 1, -1), 1);
        assertEquals(idF, registry.findDocumentId(s, 120, t));
        assertEquals(idF, registry.findInvoice(s, 120, t).idDoc);
        assertEquals(120, registry.findSalesDocument(s, idF).numero);
        assertEquals(-1, registry.findDocumentId(s, 121, t));
        // The purchase registry is apart: the sales idDoc is no purchase document.
        assertNull(registry.findPurchaseDocument(s, idF));
    }

    @Test
    public void aDocumentIsReferencedOnlyByTheFolioAndTypeOfItsOwnKey() throws Exception {
        DbSession s = company();
        int t = DocumentType.FACTURA_ELECTRONICA;
        int idF = DteImporter.insertSalesDocument(s, new DocumentRef(120, t, new DateValue(5, 3, 2024), 1, -1), 1);
        int idNC = DteImporter.insertSalesDocument(s, new DocumentRef(9, DocumentType.NOTA_CREDITO_ELECTRONICA, new DateValue(6, 3, 2024), 1, -1), 1);
        // With no DocRefV rows, nothing references the invoice, so the result is -1.
        assertEquals(-1, DteImporter.findReference(s, idF));

        // A reference to folio 120 of another type (a purchase order) names another document.
        DbHelper.execute(s, "INSERT INTO DocRefV (idDoc, nDocRef, tipoDocRef) VALUES (?, '120', '801')", idNC);
        assertEquals(-1, DteImporter.findReference(s, idF));
        // tipoDocRef is a text column, so the type is passed as its String form. Only a row
        // matching both folio 120 and the invoice's own type counts as a reference.
        DbHelper.execute(s, "INSERT INTO DocRefV (idDoc, nDocRef, tipoDocRef) VALUES (?, '120', ?)", idNC, String.valueOf(t));
        assertEquals(idNC, DteImporter.findReference(s, idF));
        // An id larger than both registered ids has no references, and the result is -1 rather
        // than an error.
        assertEquals(-1, DteImporter.findReference(s, idF + idNC + 1));
    }

    @Test
    public void theInvoicesOfAPurchaseGuideAreThoseThatBilledItForItsSupplier() throws Exception {
        DbSession s = company();
        int g = DocumentType.GUIA_DESPACHO_ELECTRONICA;
        // The guide is entered both in the purchase registry and in GuiaC, with the same folio,
        // type and supplier and with its idDoc.
        int idG = DteImporter.insertPurchaseDocument(s, 7, g, 3, new DateValue(1, 2, 2024), 500L);
        DbHelper.execute(s, "INSERT INTO GuiaC (numero, tipo, idProveedor, idDoc) VALUES (7, ?, 3, ?)", g, idG);
        int idF = DteImporter.insertPurchaseDocument(s, 55, DocumentType.FACTURA_ELECTRONICA, 3, new DateValue(2, 2, 2024), 1000L);
        int idOther = DteImporter.insertPurchaseDocument(s, 56, DocumentType.FACTURA_ELECTRONICA, 4, new DateValue(2, 2, 2024), 900L);
        DbHelper.execute(s, "INSERT INTO FaGuiC (idDocC, nDocG, tipoDocG, idProveedorG) VALUES (?, 7, ?, 3)", idF, g);
        // Guide 7 of supplier 4 is another guide.
        DbHelper.execute(s, "INSERT INTO FaGuiC (idDocC, nDocG, tipoDocG, idProveedorG) VALUES (?, 7, ?, 4)", idOther, g);

        // Only the FaGuiC row whose supplier equals the guide's supplier 3 is returned. The
        // supplier 4 row shares folio 7 and the type but is left out.
        Vector inv = DteImporter.relatedInvoices(s, idG);
        assertEquals(1, inv.size());
        assertEquals(idF, ((DocumentRef) inv.get(0)).idDoc);
        assertEquals(55, ((DocumentRef) inv.get(0)).numero);
    }

    @Test
    public void referencesAreReadBackUnderTheNamesTheirReadersUse() throws Exception {
        DbSession s = company();
        int idNC = DteImporter.insertSalesDocument(s, new DocumentRef(9, DocumentType.NOTA_CREDITO_ELECTRONICA, new DateValue(6, 3, 2024), 1, -1), 1);
        DocumentRef f = new DocumentRef(120, DocumentType.FACTURA_ELECTRONICA);
        Vector refs = new Vector();
        refs.add(new Referencia(f));
        // References are written through the importer and read back by getReferencias.
        // Referencia.exists then finds the original DocumentRef in the returned vector.
        DteImporter.insertDocReferences(s, idNC, refs);
        assertTrue(Referencia.exists(DteImporter.getReferencias(s, idNC), f));

        int idC = DteImporter.insertPurchaseDocument(s, 55, DocumentType.NOTA_CREDITO_ELECTRONICA, 3, new DateValue(2, 2, 2024), new BigDecimal("1000"));
        // The purchase reference row is written by hand. Reading it back shows tipoDocRef,
        // codigoRef and fechaDocRef landing in tipoDoc, codigo and fechaDocRef.
        DbHelper.execute(s, "INSERT INTO DocRefC (idDoc, nReferencia, nDocRef, tipoDocRef, fechaDocRef, refGlobal, codigoRef, razonRef) "
            + "VALUES (?, 1, '7', '33', 20240201, 0, 1, 'ANULA')", idC);
        // This DocumentRef passes idC ahead of folio 55 and the type.
        Referencia r = (Referencia) DteImporter.loadPurchaseReferences(s, new DocumentRef(idC, 55, DocumentType.NOTA_CREDITO_ELECTRONICA)).get(0);
        assertEquals("33", r.tipoDoc);
        assertEquals(1, r.codigo);
        assertEquals(20240201, r.fechaDocRef.toInt());
    }

    @Test
    public void aClientsLookupsGiveTheRegisteredRowAndRefuseAMissingKey() throws Exception {
        DbSession s = company();
        DteImporter registry = new DteImporter();
        int t = DocumentType.FACTURA_ELECTRONICA;
        DteImporter.insertSalesDocument(s, new DocumentRef(120, t, new DateValue(5, 3, 2024), 1, -1), 1);

        facturacion.ent.Documento d = registry.loadDocumento(s, 120, t);
        assertEquals(120, d.numero);
        assertEquals(t, d.tipo);
        // The returned text is the type's name followed by N°120, so it is built from the key that
        // was passed.
        assertEquals(DocumentType.getName(t) + " N°120", registry.updateDetailProduct(s, new DocumentRef(120, t), 0, 0, false, false));
        // Folio 121 was never inserted, and folio 120 is asked for with 2 as the last argument.
        // Each call must be refused with YA NO EXISTE.
        assertRefused(() -> registry.loadDocumento(s, 121, t));
        assertRefused(() -> registry.loadClientSaleData(s, 120, t, 2));

        // The price lookup is refused until a PEC row for client 1 and product 2 exists; after
        // that, the same call returns without error.
        assertRefused(() -> registry.loadClientProductPrice(s, 1, 2));
        DbHelper.execute(s, "INSERT INTO PEC (idCliente, idProducto) VALUES (1, 2)");
        registry.loadClientProductPrice(s, 1, 2);
    }

    /**
     * A separate interface is used because Runnable cannot throw checked exceptions, and these
     * lookups declare Exception.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only when the call throws an AppException whose message starts with YA NO EXISTE.
     * Returning normally fails the test, and any other exception propagates.
     */
    private static void assertRefused(Call c) throws Exception {
        try {
            c.run();
            org.junit.Assert.fail("a missing key was let through");
        } catch (reutil.AppException e) {
            assertTrue(e.getMessage().startsWith("YA NO EXISTE"));
        }
    }
}
