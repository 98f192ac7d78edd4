/*
 * Runs sales credit notes, supplier credit notes and credit-note requests through the rmi, rmiz
 * and infs interfaces of one server harness that the class shares. start creates a product, and
 * note reuses SalesFixture.boleta with that product, changing only the type. Every note is
 * therefore two units at 1000, which is 2000 plus 380 VAT, or 2380. The database persists across
 * tests, so each test works with note numbers of its own (11, 21, 31, 41 and 42) or with request
 * numbers the server hands out.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.AsignacionCentroCosto;
import facturacion.ent.CostCenter;
import facturacion.ent.CotizacionRef;
import facturacion.ent.DetailBalance;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentType;
import facturacion.ent.Supplier;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.DataTable;

/** Sales and purchase credit notes and credit-note requests, through the remote objects as the client calls them. */
public class CreditNotesJobsTest {
    static ServerHarness h;
    /**
     * Product id created in start. note puts it on the line of every note.
     */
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

    /** A credit note of that number and type for two units of the product at 1000. */
    static TaxDocument note(long numero, int tipo) {
        TaxDocument n = SalesFixture.boleta(numero, producto);
        n.tipo = tipo;
        return n;
    }

    /**
     * Note 11 is saved with buildEntry and read back by number and type, with the same idDoc, a
     * total of 2380 and one line. Saving a second note 11 is refused, and the message ends with
     * the number. lockEntry then annuls it, setting anulada to 1, and a second lockEntry fails
     * because no non-annulled note 11 is left.
     */
    @Test
    public void aSalesCreditNoteIsSavedWithItsTotalsAndAnnulledOnce() throws Exception {
        CotizacionRef ref = h.rmi.buildEntry(h.session, note(11, DocumentType.NOTA_CREDITO), new Vector());
        TaxDocument n = h.rmi.getEntryById(h.session, 11, DocumentType.NOTA_CREDITO);
        assertEquals(ref.idDoc, n.idDoc);
        assertEquals(0, new BigDecimal("2380").compareTo(n.totales.monto));
        assertEquals(1, n.detalles.size());
        try {
            h.rmi.buildEntry(h.session, note(11, DocumentType.NOTA_CREDITO), new Vector());
            fail();
        } catch (AppException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith(" registrada con el NÚMERO 11"));
        }
        h.rmi.lockEntry(h.session, 11, DocumentType.NOTA_CREDITO, 0);
        assertEquals(1, h.rmi.getEntryByKey(h.session, 11, DocumentType.NOTA_CREDITO).anulada);
        try {
            h.rmi.lockEntry(h.session, 11, DocumentType.NOTA_CREDITO, 0);
            fail();
        } catch (AppException e) {
            assertEquals("YA NO EXISTE nota de crédito 11 que no esté anulada.", e.getMessage());
        }
    }

    /**
     * Clearing the customer and setting a supplier makes this a purchase note. checkEntry and
     * getEntry both take the supplier id alongside the number and type to find it. The note comes
     * back with its 2380 total and the session user ADMIN as the one who added it. Saving the same
     * number for the same supplier again is refused.
     */
    @Test
    public void aSupplierCreditNoteIsKeyedByItsSupplier() throws Exception {
        Supplier s = new Supplier();
        s.rut = "12.345.678-5";
        s.nombre = "Distribuidora Sur";
        int proveedor = h.rmiz.addProveedor(h.session, s).id;
        TaxDocument n = note(21, DocumentType.NOTA_CREDITO);
        n.idCliente = 0;
        n.idProveedor = proveedor;
        h.rmi.saveEntryLines(h.session, n, new Vector());
        assertTrue(h.rmi.checkEntry(h.session, 21, DocumentType.NOTA_CREDITO, proveedor));
        TaxDocument back = h.rmi.getEntry(h.session, 21, DocumentType.NOTA_CREDITO, proveedor);
        assertEquals(0, new BigDecimal("2380").compareTo(back.totales.monto));
        assertEquals("ADMIN", back.idUsuarioAgregador);
        try {
            h.rmi.saveEntryLines(h.session, n, new Vector());
            fail();
        } catch (AppException e) {
            assertEquals("YA EXISTE una nota de credito registrada con ese número del proveedor.", e.getMessage());
        }
    }

    /**
     * The request is sent with number 0, and agregar returns the number it was given. Once it is
     * approved with cambiarEstado, the report lists it in a single row, with that number in column
     * 2, 2380 in column 9 and "Aprobada" in the Estado column.
     */
    @Test
    public void anApprovedCreditNoteRequestIsListedWithItsAmount() throws Exception {
        long n = h.rmiz.agregar(h.session, note(0, DocumentType.NOTA_CREDITO));
        h.rmiz.cambiarEstado(h.session, n, DocumentType.NOTA_CREDITO, TaxDocument.ESTADO_APROBADA);
        DataTable t = h.infs.creditNoteReport3(h.session, 0, -1, null, -1, -1, null);
        assertEquals(1, t.rowCount());
        assertEquals(n, t.getLong(0, 2));
        assertEquals(2380, t.getLong(0, 9));
        assertEquals("Aprobada", t.getValue(0, t.getColumnIndex("Estado")));
    }

    @Test
    public void aCreditNoteRequestKeepsItsLinesAndBalancesWhenRenumbered() throws Exception {
        // Boleta 31 is stored first so that the request's line can be balanced against its item 1,
        // one unit, through a DetailBalance.
        h.rmi.agregar(h.session, SalesFixture.boleta(31, producto), new Vector(), new Vector());
        TaxDocument request = note(0, DocumentType.NOTA_CREDITO);
        DetailBalance cuadre = new DetailBalance();
        cuadre.nDocB = 31;
        cuadre.tipoDocB = DocumentType.BOLETA;
        cuadre.nItemB = 1;
        cuadre.cantidad = BigDecimal.ONE;
        ((DetalleDocumento) request.detalles.get(0)).cuadres.add(cuadre);
        long n = h.rmiz.agregar(h.session, request);
        // Renumbers the request from n to n + 50. It is then read back and deleted under the new
        // number, with its one line and that line's balance still pointing at boleta 31.
        h.rmiz.creditNoteRequestStoreCambiarNumero(h.session, n, DocumentType.NOTA_CREDITO, (int) n + 50);
        TaxDocument back = h.rmiz.getWithDetails(h.session, n + 50, DocumentType.NOTA_CREDITO);
        assertEquals(1, back.detalles.size());
        DetalleDocumento line = (DetalleDocumento) back.detalles.get(0);
        assertEquals(1, line.cuadres.size());
        assertEquals(31, ((DetailBalance) line.cuadres.get(0)).nDocB);
        h.rmiz.eliminar(h.session, n + 50, DocumentType.NOTA_CREDITO);
    }

    /**
     * The line of note 41 is split between cost centers C1 and C2, one unit each, with their ids
     * taken from insertAccount. Note 42 is saved right after it. Both sales listings must end with
     * note 41 showing C1, then a row numbered 0 holding C2 alone, then note 42 with no code. The
     * second center therefore gets a numberless row of its own, and the next note keeps its own
     * row.
     */
    @Test
    public void aNoteOfTwoCostCentersPutsTheSecondOnARowOfItsOwnInTheSalesListingsAndTheNextNoteKeepsItsRow() throws Exception {
        TaxDocument n = note(41, DocumentType.NOTA_CREDITO);
        DetalleDocumento d = (DetalleDocumento) n.detalles.get(0);
        for (String c : new String[] {"C1", "C2"}) {
            CostCenter cc = new CostCenter();
            cc.codigo = cc.nombre = c;
            AsignacionCentroCosto a = new AsignacionCentroCosto();
            a.idCentroCosto = h.rmi.insertAccount(h.session, cc);
            // nDoc, tipoDoc and nItem tie each assignment to the note's only line.
            a.nDoc = n.numero;
            a.tipoDoc = n.tipo;
            a.nItem = d.nItem;
            a.cantidad = BigDecimal.ONE;
            d.asignacionesCC.add(a);
        }
        h.rmi.buildEntry(h.session, n, new Vector());
        h.rmi.buildEntry(h.session, note(42, DocumentType.NOTA_CREDITO), new Vector());
        for (DataTable t : new DataTable[] {h.infs.salesDocListing(h.session, 0, -1, null, -1, -1, -1, true),
                h.infs.taxSalesDocListing(h.session, 0, -1, null, -1, -1, true)}) {
            String filas = "";
            // Takes only the last three rows, so rows left by earlier tests in the shared database
            // are ignored. Column 2 holds the number, which reads 0 on the extra cost-center row.
            for (int i = t.rowCount() - 3; i < t.rowCount(); i++) {
                filas += t.getLong(i, 2) + " " + t.getValue(i, t.getColumnIndex("Código CC")) + "\n";
            }
            assertEquals("41 C1\n0 C2\n42 \n", filas);
        }
    }
}
