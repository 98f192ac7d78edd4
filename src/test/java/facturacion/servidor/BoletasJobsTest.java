/*
 * Checks boletas end to end on one server started for the class, with one product created in start
 * and used by every boleta SalesFixture builds here. Because all tests share that server's data,
 * each saves its own document numbers (101, 102, 103, 301, 401), since a number saved twice is
 * refused. add is the common path: it builds a boleta with SalesFixture and saves it through
 * h.rmi.agregar with two empty vectors. The block test sets a block on today's date and moves it
 * back to 1 January 2000 in finally, so the block does not reach the other tests.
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

import facturacion.ent.CotizacionRef;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentType;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;

/** Boletas, through the remote objects as the client calls them. */
public class BoletasJobsTest {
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

    /**
     * Saves boleta numero for the shared producto and returns the reference agregar gives back; a
     * number already saved makes agregar throw AppException.
     */
    static CotizacionRef add(long numero) throws Exception {
        return h.rmi.agregar(h.session, SalesFixture.boleta(numero, producto), new Vector(), new Vector());
    }

    @Test
    public void aBoletaIsSavedWithItsTotalsAndLinesAndReadBack() throws Exception {
        CotizacionRef ref = add(101);
        TaxDocument b = h.rmi.loadBoletaFull(h.session, 101, DocumentType.BOLETA);
        assertEquals(ref.idDoc, b.idDoc);
        // compareTo is used because BigDecimal equals also compares scale, so 2000 and 2000.00
        // would differ; the fixture's totals are neto 2000, iva 380 (19 percent of 2000) and monto
        // 2000 + 380 = 2380.
        assertEquals(0, new BigDecimal("2000").compareTo(b.totales.neto));
        assertEquals(0, new BigDecimal("380").compareTo(b.totales.iva));
        assertEquals(0, new BigDecimal("2380").compareTo(b.totales.monto));
        assertEquals(1, b.detalles.size());
        assertEquals("Producto", ((DetalleDocumento) b.detalles.get(0)).descripcion);
        try {
            // Saving number 101 a second time must be refused with exactly this duplicate message,
            // built from the boleta type's name.
            add(101);
            fail();
        } catch (AppException e) {
            assertEquals("YA EXISTE una " + DocumentType.getNombre(DocumentType.BOLETA) + " registrada con ese NÚMERO.", e.getMessage());
        }
    }

    @Test
    public void thePrintedBoletaListsAProductLineThatFollowsAServiceLine() throws Exception {
        TaxDocument b = SalesFixture.boleta(103, producto);
        DetalleDocumento servicio = new DetalleDocumento();
        // The added line has tipo 4 and is inserted first, so the fixture's product line becomes
        // the second detail; normalizar runs after the insert and before the save.
        servicio.tipo = 4;
        servicio.descripcion = "Instalación";
        servicio.cantidad = BigDecimal.ONE;
        servicio.precio = new BigDecimal("500");
        b.detalles.insertElementAt(servicio, 0);
        b.normalizar();
        h.rmi.agregar(h.session, b, new Vector(), new Vector());
        DataTable t = h.rmi.buildPrintTable(h.session, 103, DocumentType.BOLETA);
        // The print table has one row, the product line labelled 2.- in column 0 with its
        // description in column 3, so the tipo 4 line takes position 1 but gets no printed row.
        assertEquals(1, t.rowCount());
        assertEquals("2.-", t.getValue(0, 0));
        assertEquals("Producto", t.getValue(0, 3));
    }

    @Test
    public void anAnnulledBoletaKeepsItsNumberAndIsNotAnnulledTwice() throws Exception {
        add(102);
        // After anular, called with -1 as its last argument, boleta 102 still loads under its
        // number with anulada set to 1 and no detail lines.
        h.rmi.anular(h.session, 102, DocumentType.BOLETA, -1);
        TaxDocument b = h.rmi.loadBoletaFull(h.session, 102, DocumentType.BOLETA);
        assertEquals(1, b.anulada);
        assertEquals(0, b.detalles.size());
        try {
            // A second annulment of the same number is refused with a message ending in the number
            // and YA ESTÁ ANULADA.
            h.rmi.anular(h.session, 102, DocumentType.BOLETA, -1);
            fail();
        } catch (AppException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("N°102 YA ESTÁ ANULADA."));
        }
    }

    @Test
    public void theBoletaBookListsAnAnnulledElectronicFolioAsNullAndAnIssuedOneWithExentoIvaAndTotalUnderTheirTitles() throws Exception {
        DateValue hoy = new DateValue();
        // Folio 301 is registered through agregarBoletaVacia before the CAF is imported and the
        // certificate loaded; the boleta saved next is built with number 0 as an electronic
        // boleta.
        h.rmi.agregarBoletaVacia(h.session, 301, DocumentType.BOLETA_ELECTRONICA, hoy, 0, 1, -1);
        h.rmi.importCaf(h.session, CafJobsTest.caf(ServerHarness.RUT, DocumentType.BOLETA_ELECTRONICA, 1, 5));
        h.certificate();
        TaxDocument b = SalesFixture.boleta(0, producto);
        b.tipo = DocumentType.BOLETA_ELECTRONICA;
        DetalleDocumento exento = new DetalleDocumento();
        exento.idProducto = producto;
        exento.descripcion = "Exento";
        exento.cantidad = BigDecimal.ONE;
        exento.precio = new BigDecimal("500");
        exento.infoImpuestos.exento = 1;
        // The extra line is marked exento at price 500, so besides the 2000 neto and 380 IVA the
        // report must show exento 500 and monto 2000 + 380 + 500 = 2880 in row 0.
        b.detalles.add(exento);
        b.normalizar();
        h.rmi.agregar(h.session, b, new Vector(), new Vector());
        // The idLibroBol read back for folio 301 selects the boleta book that the report lists.
        int libro = h.rmi.loadBoletaBasic(h.session, 301, DocumentType.BOLETA_ELECTRONICA).idLibroBol;
        DataTable t = h.infs.boletaBookReport(h.session, 0, 0, null, libro, -1);
        assertEquals(2, t.rowCount());
        assertEquals(500, t.getLong(0, t.getColumnIndex("Exento")));
        assertEquals(380, t.getLong(0, t.getColumnIndex("IVA")));
        assertEquals(2880, t.getLong(0, t.getColumnIndex("Monto")));
        // Row 1 is folio 301: the electronic boleta type name in column 0, today's date as an int
        // in column 1, the number 301 in column 2 and *** NULA *** in column 3.
        assertEquals(DocumentType.getName(DocumentType.BOLETA_ELECTRONICA), t.getValue(1, 0));
        assertEquals(hoy.toIntDate(), t.getLong(1, 1));
        assertEquals(301, t.getLong(1, 2));
        assertEquals("*** NULA ***", t.getValue(1, 3));
        // The first sub-table must hold 1 in column 2 of its row 0.
        assertEquals(1, t.getSubTables().get(0).getLong(0, 2));
    }

    @Test
    public void aBlockedDateLetsABoletaThroughOnlyUnderAnExceptionForBoletasItsUserAndItsBranch() throws Exception {
        DateValue hoy = new DateValue();
        Vector boletas = new Vector();
        boletas.add(DocumentType.BOLETA);
        // Sets today as the block date for boletas; everything after runs inside try so finally
        // can move the date back to 1 January 2000 even when an assert fails.
        h.rmi.updateDocumentBlocks(h.session, boletas, hoy);
        try {
            // This exception covers every user and every branch but lists only FACTURA, so it does
            // not let a boleta through and add(401) must still fail with the blocked-date message.
            facturacion.ent.BlockException facturas = new facturacion.ent.BlockException();
            facturas.fechaDesde = facturas.fechaHasta = hoy;
            facturas.todoUsuario = facturas.todaSucursal = 1;
            facturas.tiposDoc.add(DocumentType.FACTURA);
            h.rmi.addBlockException(h.session, facturas);
            try {
                add(401);
                fail();
            } catch (AppException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("No puede realizarse la operación ya que la fecha "));
            }
            // The second exception lists BOLETA, user ADMIN and branch 1, and the same add(401)
            // then goes through; the refused first attempt left number 401 unused.
            facturacion.ent.BlockException propia = new facturacion.ent.BlockException();
            propia.fechaDesde = propia.fechaHasta = hoy;
            propia.tiposDoc.add(DocumentType.BOLETA);
            propia.usuarios.add("ADMIN");
            propia.sucursales.add(1);
            h.rmi.addBlockException(h.session, propia);
            add(401);
        } finally {
            h.rmi.updateDocumentBlocks(h.session, boletas, new DateValue(1, 1, 2000));
        }
    }
}
