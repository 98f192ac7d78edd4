/*
 * Loads folio authorizations (CAFs) into a running server harness and checks what the server makes
 * of them, calling the remote interface as a client would. The harness is started once for the
 * class, so every test shares one server and its data. caf builds a zipped authorization XML in
 * memory from a company RUT, document type and folio range, and the tests hand those bytes to
 * importCaf. They then read the result back through the CAF detail report and the CAF list, and by
 * issuing electronic invoices that draw their folios from the loaded range.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.Caf;
import facturacion.ent.CotizacionRef;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentType;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DocumentRecord;

/** Folio authorizations (CAF) loaded from their files, through the remote objects as the client calls them. */
public class CafJobsTest {
    /**
     * Shared by all tests, so CAFs loaded in one test stay loaded for the next. The tests reach
     * the server through its rmi interface and session.
     */
    static ServerHarness h;

    @BeforeClass
    public static void start() throws Exception {
        h = new ServerHarness().start();
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    /**
     * Wraps DER bytes in PEM armour with the given label. The MIME Base64 encoder splits the body
     * into lines of at most 76 characters, which the BEGIN and END lines enclose.
     */
    static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----";
    }

    /** A zipped CAF file for that company, type and range, with a stamping key pair of its own. */
    static byte[] caf(String rut, int tipo, int desde, int hasta) throws Exception {
        // Each call makes a new 1024-bit RSA pair, so every CAF carries its own stamping keys. The
        // private key goes under RSASK and the public key under RSAPUBK.
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        // getEncoded on an RSA private key gives PKCS#8 DER. The slice from offset 26 to the end
        // is what goes under the RSA PRIVATE KEY label below.
        byte[] pkcs8 = kp.getPrivate().getEncoded();
        // Only RE, TD and the RNG bounds D and H come from the arguments; the rest of DA and the
        // FRMA element are the same in every file this method builds. Calling it with
        // ServerHarness.RUT, type 39 and 1 to 50 gives a CAF for that company covering folios 1 to
        // 50 inclusive.
        String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><AUTORIZACION><CAF version=\"1.0\"><DA><RE>" + rut
            + "</RE><RS>EMPRESA DE PRUEBA</RS><TD>" + tipo + "</TD><RNG><D>" + desde + "</D><H>" + hasta + "</H></RNG>"
            + "<FA>2026-01-05</FA><RSAPK><M>AA==</M><E>Aw==</E></RSAPK><IDK>100</IDK></DA>"
            + "<FRMA algoritmo=\"SHA1withRSA\">AA==</FRMA></CAF>"
            + "<RSASK>" + pem("RSA PRIVATE KEY", Arrays.copyOfRange(pkcs8, 26, pkcs8.length)) + "</RSASK>"
            + "<RSAPUBK>" + pem("PUBLIC KEY", kp.getPublic().getEncoded()) + "</RSAPUBK></AUTORIZACION>";
        // The XML is stored as a single zip entry, caf.xml, encoded in ISO-8859-1 to match its
        // declaration. Closing the ZipOutputStream in the try-with-resources writes the end of the
        // archive, so toByteArray must come after the block.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry("caf.xml"));
            z.write(xml.getBytes("ISO-8859-1"));
        }
        return out.toByteArray();
    }

    @Test
    public void aCafFileIsLoadedWithItsRangeAndListedAsAvailable() throws Exception {
        Caf c = h.rmi.importCaf(h.session, caf(ServerHarness.RUT, DocumentType.BOLETA_ELECTRONICA, 1, 50));
        assertEquals(50, c.hasta);
        DataTable t = h.rmi.reportCafDetail(h.session, 0, null, DocumentType.BOLETA_ELECTRONICA);
        assertEquals(1, t.rowCount());
        assertEquals(1, t.getLong(0, 2));
        assertEquals(50, t.getLong(0, 3));
        assertEquals("todos", t.getValue(0, 5));
        try {
            h.rmi.importCaf(h.session, caf(ServerHarness.RUT, DocumentType.BOLETA_ELECTRONICA, 40, 60));
            fail();
        } catch (AppException e) {
            assertEquals("El CAF indicado ya fue cargado anteriormente o no concuerda", e.getMessage());
        }
    }

    /**
     * The CAF names RUT 11111111-1 rather than the harness company, so import fails. Only the
     * message prefix "RUT no coincide!" is checked.
     */
    @Test
    public void aCafOfAnotherCompanyIsRefused() throws Exception {
        try {
            h.rmi.importCaf(h.session, caf("11111111-1", DocumentType.FACTURA_ELECTRONICA, 1, 10));
            fail();
        } catch (AppException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("RUT no coincide!"));
        }
    }

    /** An electronic invoice of that number (0: the next folio) for one product at 1000 net, saved on h. */
    static CotizacionRef invoice(ServerHarness h, long numero) throws Exception {
        TaxDocument f = new TaxDocument();
        f.tipo = DocumentType.FACTURA_ELECTRONICA;
        f.numero = numero;
        f.idCliente = 1;
        f.idSucursal = 1;
        f.fechaEmision = new DateValue();
        // The totals are set by hand to agree with each other: 19% of the 1000 net is 190 VAT,
        // giving 1190 in all.
        f.totales.neto = new BigDecimal(1000);
        f.totales.iva = new BigDecimal(190);
        f.totales.monto = new BigDecimal(1190);
        f.totales.porcIva = new BigDecimal(19);
        DetalleDocumento d = new DetalleDocumento();
        d.idProducto = 1;
        d.descripcion = "Producto";
        d.cantidad = BigDecimal.ONE;
        d.precio = d.precioNEX = d.precioTotal = new BigDecimal(1000);
        f.detalles.add(d);
        // The returned reference carries the folio the server actually used. With numero 0 that is
        // the next free folio, which is how the tests read the number it was given.
        return h.rmi.buildTicketTotals(h.session, f, new Vector(), new Vector(), false, false);
    }

    /**
     * Loads factura folios 101 to 120, then installs a certificate and sets the company's
     * resolution date and sending RUT before any invoice is built. Two invoices with number 0 take
     * 101 and 102, and a third uses 110 explicitly. The CAF list then counts 20 folios minus those
     * 3 used, which is 17.
     */
    @Test
    public void electronicInvoicesTakeTheirFoliosFromTheCafWhichTheListCounts() throws Exception {
        h.rmi.importCaf(h.session, caf(ServerHarness.RUT, DocumentType.FACTURA_ELECTRONICA, 101, 120));
        h.certificate();
        // The company record comes back from getTaxRates, and only fechaResolucion and rutEnvia
        // are changed before it is saved with saveTaxRates.
        DocumentRecord empresa = h.rmi.getTaxRates(h.session);
        empresa.fechaResolucion = new DateValue();
        empresa.rutEnvia = "11.111.111-1";
        h.rmi.saveTaxRates(h.session, empresa);
        assertEquals(101, invoice(h, 0).numero);
        assertEquals(102, invoice(h, 0).numero);
        invoice(h, 110);
        DataTable t = h.rmi.listCafs(h.session);
        assertEquals(DocumentType.getName(DocumentType.FACTURA_ELECTRONICA), t.getValue(0, 0));
        assertEquals(17, t.getLong(0, 1));
    }
}
