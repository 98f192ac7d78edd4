/*
 * Starts one server harness for the whole class, registers a product and boleta number 601 for it
 * in setup, and runs both tests against that shared state through h.rmi with one session. The
 * first test reaches the same sale by number and type, by its idDoc and through the client sale
 * data, then reads the receipt price list's settings for the product and the settings of branch 1.
 * The second asks for keys that setup never created and checks the message of each refusal.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.CotizacionRef;
import facturacion.ent.DocumentType;
import facturacion.ent.Documento;
import facturacion.ent.PriceList;
import reutil.AppException;

/** The sales forms' lookups of documents and settings, through the remote objects as the client calls them. */
public class FormSettingsJobsTest {
    static ServerHarness h;
    static int producto;
    static CotizacionRef boleta;

    @BeforeClass
    public static void start() throws Exception {
        h = new ServerHarness().start();
        producto = SalesFixture.product(h);
        // The returned reference is kept so its idDoc can be compared with what the lookups by
        // number give back.
        boleta = h.rmi.agregar(h.session, SalesFixture.boleta(601, producto), new Vector(), new Vector());
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    @Test
    public void aRegisteredSaleIsFoundByItsKeyAndByItsId() throws Exception {
        Documento d = h.rmi.getDocumento(h.session, 601, DocumentType.BOLETA);
        assertEquals(601, d.numero);
        assertEquals(DocumentType.BOLETA, d.tipo);
        // getExchangeValue must return the same idDoc that agregar gave for number 601, and
        // getSalesDocumentRef must lead from that idDoc back to 601.
        assertEquals(boleta.idDoc, h.rmi.getExchangeValue(h.session, 601, DocumentType.BOLETA));
        assertEquals(601, h.rmi.getSalesDocumentRef(h.session, boleta.idDoc).numero);
        assertNotNull(h.rmi.getClientSaleData(h.session, 601, DocumentType.BOLETA, -1));
        PriceList lista = h.rmi.getReceiptPriceList(h.session);
        assertNotNull(h.rmi.getPriceSettings(h.session, lista.id, producto));
        assertNotNull(h.rmi.getInvoiceSettings(h.session, 1));
    }

    @Test
    public void aMissingDocumentBranchOrListedProductIsRefused() throws Exception {
        try {
            // Number 602 was never registered, since setup adds only 601.
            h.rmi.getClientSaleData(h.session, 602, DocumentType.BOLETA, -1);
            fail();
        } catch (AppException e) {
            assertEquals("YA NO EXISTE el documento en el registro de documentos.", e.getMessage());
        }
        try {
            h.rmi.getInvoiceSettings(h.session, 99);
            fail();
        } catch (AppException e) {
            assertEquals("YA NO EXISTE la sucursal", e.getMessage());
        }
        try {
            // The list is real but product 999 was never added to it, so only the product lookup
            // can fail here.
            h.rmi.getPriceSettings(h.session, h.rmi.getReceiptPriceList(h.session).id, 999);
            fail();
        } catch (AppException e) {
            assertEquals("YA NO EXISTE el producto en la lista de precios", e.getMessage());
        }
    }
}
