package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.ConsumoFoliosRecord;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentType;
import facturacion.ent.SalesBook;
import facturacion.ent.Supplier;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DateValue;
import reutil.MonthPeriod;
import reutil.Periodo;

/** The monthly purchase and sales books, through the remote objects as the client calls them. */
public class TaxBooksJobsTest {
    static ServerHarness h;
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

    static Periodo month(int ahead) {
        MonthPeriod m = new MonthPeriod(new DateValue());
        for (int i = 0; i < ahead; i++) {
            m = m.next();
        }
        Periodo p = new Periodo();
        p.month = m.month;
        p.year = m.year;
        return p;
    }

    @Test
    public void theMonthsPurchaseBookTakesTheInvoiceListsItAndIsClosedOnce() throws Exception {
        int libro = h.rmi.addCompraBookFile(h.session, month(0));
        TaxDocument f = new TaxDocument();
        f.tipo = DocumentType.FACTURA_ELECTRONICA;
        f.numero = 3003;
        f.idProveedor = proveedor;
        f.fechaEmision = new DateValue();
        f.fechaVencimiento = new DateValue();
        f.totales.porcIva = new BigDecimal("19");
        DetalleDocumento d = new DetalleDocumento();
        d.descripcion = "Pintura";
        d.cantidad = BigDecimal.ONE;
        d.precio = new BigDecimal("20000");
        f.detalles.add(d);
        h.rmi.savePurchaseInvoice(h.session, f, new Vector(), new Vector(), null);
        int idDoc = h.rmi.findInvoiceHeader(h.session, 3003, DocumentType.FACTURA_ELECTRONICA, proveedor).idDoc;
        Vector<Integer> docs = new Vector<>();
        docs.add(idDoc);
        h.rmi.addCompraBookDocuments(h.session, docs, libro);

        DataTable lines = h.infs.purchaseBookDetailReport(h.session, 0, proveedor, null, 3003);
        assertEquals(1, lines.rowCount());
        assertEquals(0, new BigDecimal("23800").compareTo(lines.getDecimal(0, 10)));
        Periodo m = month(0);
        assertEquals(DateFormatter.monthNames[m.month] + " " + m.year, lines.getString(0, 21));

        h.rmi.generateCompraBook(h.session, libro);
        SalesBook book = h.rmi.getCompraBook(h.session, libro);
        assertEquals(3, book.estado);
        try {
            h.rmi.generateCompraBook(h.session, libro);
            fail();
        } catch (AppException e) {
            assertEquals("El libro ya estaba cerrado", e.getMessage());
        }
    }

    @Test
    public void theDaysFolioConsumptionIsReportedAndEachNewVersionNumbered() throws Exception {
        ConsumoFoliosRecord r = new ConsumoFoliosRecord();
        r.fechaIni = r.fechaFin = new DateValue();
        int id = h.rmi.createBook(h.session, r);
        DataTable t = h.infs.folioConsumoReport(h.session, 0, new DateRange(r.fechaIni, r.fechaFin), id);
        assertEquals(2, t.rowCount());
        assertEquals(0, t.getInt(0, 1));
        h.rmi.deleteCliente(h.session, id);
        h.rmi.deleteCliente(h.session, id);
        assertEquals(2, h.rmi.getImpuesto(h.session, id).nVersion);
    }

    @Test
    public void aSecondBookOfAMonthOrABookTooFarAheadIsRefused() throws Exception {
        h.rmi.addCompraBookFile(h.session, month(1));
        try {
            h.rmi.addCompraBookFile(h.session, month(1));
            fail();
        } catch (AppException e) {
            assertEquals("YA EXISTE un libro de ese mes y año.", e.getMessage());
        }
        try {
            h.rmi.addCompraBookFile(h.session, month(3));
            fail();
        } catch (AppException e) {
            assertEquals("Sólo puede crear libro hasta el mes siguiente al actual", e.getMessage());
        }
    }

    @Test
    public void aSalesBookIsCreatedForTheMonthAndRead() throws Exception {
        MonthPeriod m = new MonthPeriod(new DateValue());
        int libro = h.rmi.createLibro(h.session, m);
        SalesBook book = h.rmi.getLibro(h.session, libro);
        assertEquals(m.year * 100 + m.month, book.anomes);
        assertEquals(1, book.estado);
    }
}
