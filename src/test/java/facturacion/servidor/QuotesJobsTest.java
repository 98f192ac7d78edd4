/*
 * Drives quotes through the remote objects of a started ServerHarness, the way the client calls
 * them. One harness and one stocked product are made once for the class and shared by every test,
 * so quotes saved by one test stay in the database that the others read. line builds a priced
 * detail for that product. save wraps one such line in a section and a subsection, stores the
 * quote and returns the number the server gives it, which the tests use to read the quote back,
 * annul it or find it in a report.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.Cotizacion;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentType;
import facturacion.ent.OrderSection;
import facturacion.ent.Product;
import facturacion.ent.SubSeccionCot;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;

/** Quotes, through the remote objects as the client calls them. */
public class QuotesJobsTest {
    static final int COT = DocumentType.COTIZACION;
    static ServerHarness h;
    /**
     * Set from the id that applyCredit returns in start, and put on every detail that line builds,
     * so start must run before any line is made.
     */
    static int producto;

    @BeforeClass
    public static void start() throws Exception {
        h = new ServerHarness().start();
        Product p = new Product();
        p.codigo = "TUB-1";
        p.descripcion = "Tubo PVC";
        p.precio = p.precioEnPorc = p.margen = p.stockMinimo = p.stockMaximo = BigDecimal.ZERO;
        p.llevaStock = 1;
        producto = h.rmi.applyCredit(h.session, p, null);
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    /**
     * Price and net price are both 2500, and both totals are price times quantity: line(4) gives
     * 10000, which matches the net that save writes by hand.
     */
    static DetalleDocumento line(int cantidad) {
        DetalleDocumento d = new DetalleDocumento();
        d.idProducto = producto;
        d.codigo = "TUB-1";
        d.descripcion = "Tubo PVC";
        d.cantidad = new BigDecimal(cantidad);
        d.precio = d.precioNEX = new BigDecimal(2500);
        d.precioTotal = d.precioTotalNEX = d.precio.multiply(d.cantidad);
        return d;
    }

    static long save() throws Exception {
        Cotizacion c = new Cotizacion();
        c.idCliente = 1;
        c.idSucursal = 1;
        c.fechaEmision = c.fechaVencimiento = new DateValue();
        // The header totals are set directly rather than computed from the line: 10000 net at 19%
        // gives 1900 VAT and 11900 in all.
        c.totales.neto = new BigDecimal(10000);
        c.totales.iva = new BigDecimal(1900);
        c.totales.monto = new BigDecimal(11900);
        c.totales.porcIva = new BigDecimal(19);
        OrderSection s = new OrderSection();
        s.titulo = "Materiales";
        SubSeccionCot sub = new SubSeccionCot();
        sub.titulo = "";
        sub.detalles.add(line(4));
        s.subSecciones.add(sub);
        c.secciones.add(s);
        // The quote is built without a number; the number on the quote the server returns is the
        // one the tests use to find it.
        return h.rmi.saveCotizacion(h.session, c, false).numero;
    }

    @Test
    public void aQuoteIsSavedWithItsLinesAndTotalsAndAnnulledOnce() throws Exception {
        long numero = save();
        Cotizacion c = h.rmi.getCotizacion(h.session, numero, COT);
        assertEquals(0, new BigDecimal(11900).compareTo(c.totales.monto));
        DetalleDocumento d = (DetalleDocumento) c.secciones.get(0).subSecciones.get(0).detalles.get(0);
        assertEquals(0, new BigDecimal(4).compareTo(d.cantidad));
        assertEquals("Tubo PVC", d.descripcion);
        // The first annulment must succeed and flag the header, and the second must throw the
        // message checked below.
        h.rmi.anularCotizacion(h.session, numero, COT);
        assertEquals(1, h.rmi.getCabecera(h.session, numero, COT).anulada);
        try {
            h.rmi.anularCotizacion(h.session, numero, COT);
            fail();
        } catch (AppException e) {
            assertEquals("La cotización N°" + numero + " YA ESTABA anulada", e.getMessage());
        }
    }

    @Test
    public void aQuotedQuantityOverTheStockIsReportedShort() throws Exception {
        Vector<DetalleDocumento> lines = new Vector<>();
        lines.add(line(5));
        // One line asks for 5 units, and the shortage table must come back with one row for the
        // product code and 5 in column 5.
        DataTable shortage = h.rmi.checkStockShortage(h.session, lines);
        assertEquals(1, shortage.rowCount());
        assertEquals("TUB-1", shortage.getString(0, 0));
        assertEquals(0, new BigDecimal(5).compareTo(shortage.getBigDecimal(0, 5)));
    }

    @Test
    public void theQuoteReportInGrossPricesShowsANetQuoteAsGross() throws Exception {
        long numero = save();
        DataTable t = h.infs.quotationReport(h.session, 0, -1, null, -1, -1, -1, null, false, -1, DocumentType.tipoBruto, -1);
        // Other tests also save quotes into the shared database, so the quote just saved here is
        // read from the last row.
        int row = t.rowCount() - 1;
        assertEquals(numero, t.getLong(row, 2));
        assertEquals("b", t.getValue(row, 13));
    }
}
