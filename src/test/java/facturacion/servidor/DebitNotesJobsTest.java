/*
 * Covers debit notes through the harness's remote calls: a sales note is saved, read back, refused
 * when its number repeats and annulled only once, while a supplier's note is saved, found under
 * its supplier and then removed. Both tests build their notes from the fixture boleta, switching
 * the type and setting the accounting period that class setup looked up for today.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.CotizacionRef;
import facturacion.ent.DocumentType;
import facturacion.ent.Supplier;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.DateValue;

/** Sales and purchase debit notes, through the remote objects as the client calls them. */
public class DebitNotesJobsTest {
    static ServerHarness h;
    static int producto;
    /**
     * Accounting period containing today's date, looked up once so every note can be filed under
     * it.
     */
    static int periodo;

    @BeforeClass
    public static void start() throws Exception {
        h = new ServerHarness().start();
        producto = SalesFixture.product(h);
        periodo = h.rmiz.getPeriodoPorFecha(h.session, new DateValue()).id;
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    /** A debit note of that number for two units of the product at 1000. */
    static TaxDocument note(long numero) {
        // The fixture boleta keeps its single product line; only the type and period change.
        TaxDocument n = SalesFixture.boleta(numero, producto);
        n.tipo = DocumentType.NOTA_DEBITO;
        n.idPeriodoContable = periodo;
        return n;
    }

    @Test
    public void aSalesDebitNoteIsSavedWithItsTotalsAndAnnulledOnce() throws Exception {
        // buildPending saves the sales note; getPaid reads it back by number and type, and both
        // must report the same document id.
        CotizacionRef ref = h.rmi.buildPending(h.session, note(31), new Vector());
        TaxDocument n = h.rmi.getPaid(h.session, 31, DocumentType.NOTA_DEBITO);
        assertEquals(ref.idDoc, n.idDoc);
        // compareTo rather than equals, since BigDecimal equals also compares scale and the total
        // may come back as 2380.00.
        assertEquals(0, new BigDecimal("2380").compareTo(n.totales.monto));
        assertEquals(1, n.detalles.size());
        try {
            // The same number a second time is refused; only the end of the message is checked.
            h.rmi.buildPending(h.session, note(31), new Vector());
            fail();
        } catch (AppException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith(" registrada con el NÚMERO 31"));
        }
        // voidPending annuls by number, type and the branch read from the saved note, after which
        // getPending reports it as annulled.
        h.rmi.voidPending(h.session, 31, DocumentType.NOTA_DEBITO, n.idSucursal);
        assertEquals(1, h.rmi.getPending(h.session, 31, DocumentType.NOTA_DEBITO).anulada);
        try {
            h.rmi.voidPending(h.session, 31, DocumentType.NOTA_DEBITO, n.idSucursal);
            fail();
        } catch (AppException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith(" N°31 YA ESTÁ ANULADA."));
        }
    }

    @Test
    public void aSupplierDebitNoteIsSavedAndFoundUnderItsSupplier() throws Exception {
        Supplier s = new Supplier();
        s.rut = "12.345.678-5";
        s.nombre = "Distribuidora Sur";
        int proveedor = h.rmiz.addProveedor(h.session, s).id;
        TaxDocument n = note(41);
        // The client is cleared and the supplier set, so the note is filed and looked up under the
        // supplier.
        n.idCliente = 0;
        n.idProveedor = proveedor;
        // attachLines saves the supplier note; checkArchive then finds it by number, type and
        // supplier.
        h.rmi.attachLines(h.session, n, new Vector());
        assertTrue(h.rmi.checkArchive(h.session, 41, DocumentType.NOTA_DEBITO, proveedor));
        TaxDocument back = h.rmi.getArchive(h.session, 41, DocumentType.NOTA_DEBITO, proveedor);
        assertEquals(0, new BigDecimal("2380").compareTo(back.totales.monto));
        assertEquals("ADMIN", back.idUsuarioAgregador);
        assertEquals(1, back.detalles.size());
        // restoreArchive removes the note, after which checkArchive reports false.
        h.rmi.restoreArchive(h.session, 41, DocumentType.NOTA_DEBITO, proveedor);
        assertFalse(h.rmi.checkArchive(h.session, 41, DocumentType.NOTA_DEBITO, proveedor));
    }
}
