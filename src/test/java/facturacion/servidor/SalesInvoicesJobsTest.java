package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.BlockException;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentType;
import facturacion.ent.Product;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;

/** Sales invoices, through the remote objects as the client calls them. */
public class SalesInvoicesJobsTest {
    static final int FACTURA = DocumentType.FACTURA;
    static ServerHarness h;
    static int producto;

    @BeforeClass
    public static void start() throws Exception {
        h = new ServerHarness().start();
        Product p = new Product();
        p.codigo = "FLE-1";
        p.descripcion = "Servicio de flete";
        p.precio = p.precioEnPorc = p.margen = p.stockMinimo = p.stockMaximo = BigDecimal.ZERO;
        producto = h.rmi.applyCredit(h.session, p, null);
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    static TaxDocument invoice(DateValue fecha) {
        TaxDocument f = new TaxDocument();
        f.tipo = FACTURA;
        f.idCliente = 1;
        f.idSucursal = 1;
        f.fechaEmision = fecha;
        f.receptor.nombre = "Sin cliente";
        f.totales.neto = new BigDecimal(10000);
        f.totales.iva = new BigDecimal(1900);
        f.totales.monto = new BigDecimal(11900);
        f.totales.porcIva = new BigDecimal(19);
        DetalleDocumento d = new DetalleDocumento();
        d.idProducto = producto;
        d.codigo = "FLE-1";
        d.descripcion = "Servicio de flete";
        d.cantidad = new BigDecimal(2);
        d.precio = d.precioNEX = d.precioNEXAjustado = new BigDecimal(5000);
        d.precioTotal = new BigDecimal(10000);
        f.detalles.add(d);
        return f;
    }

    static long save(TaxDocument f) throws Exception {
        return h.rmi.buildTicketTotals(h.session, f, new Vector(), new Vector(), false, false).numero;
    }

    @Test
    public void anInvoiceIsSavedWithItsLinesAndTotalsAndAnnulledOnce() throws Exception {
        long numero = save(invoice(new DateValue()));
        TaxDocument f = h.rmi.findTicketWithDetails(h.session, numero, FACTURA);
        assertEquals(0, new BigDecimal(11900).compareTo(f.totales.monto));
        assertEquals(0, new BigDecimal(1900).compareTo(f.totales.iva));
        assertEquals(1, f.detalles.size());
        assertEquals("Servicio de flete", ((DetalleDocumento) f.detalles.get(0)).descripcion);
        h.rmi.resetBilling(h.session, numero, FACTURA, 0);
        f = h.rmi.findTicketWithDetails(h.session, numero, FACTURA);
        assertEquals(1, f.anulada);
        assertEquals(0, f.detalles.size());
        try {
            h.rmi.resetBilling(h.session, numero, FACTURA, 0);
            fail();
        } catch (AppException e) {
            assertEquals("YA NO EXISTE factura " + numero + " que no esté anulada.", e.getMessage());
        }
    }

    @Test
    public void anInvoiceIsRenumberedWithItsLinesOntoAFreeNumberOnly() throws Exception {
        long numero = save(invoice(new DateValue()));
        h.rmi.lockAccount(h.session, numero, FACTURA, 900);
        assertEquals(1, h.rmi.findTicketWithDetails(h.session, 900, FACTURA).detalles.size());
        long otro = save(invoice(new DateValue()));
        try {
            h.rmi.lockAccount(h.session, otro, FACTURA, 900);
            fail();
        } catch (AppException e) {
            assertEquals("YA EXISTE una " + DocumentType.getNombre(FACTURA) + " N°900", e.getMessage());
        }
    }

    @Test
    public void aDateBlockIsListedPerDocumentTypeAndRefusesAnInvoiceOnOrBeforeIt() throws Exception {
        assertEquals(24, h.rmi.getDocumentBlocks(h.session).rowCount());
        Vector tipos = new Vector();
        tipos.add(DocumentType.FACTURA_EXENTA);
        h.rmi.updateDocumentBlocks(h.session, tipos, new DateValue(31, 1, 2020));
        DataTable bloqueos = h.rmi.getDocumentBlocks(h.session);
        assertEquals(DocumentType.nombre(DocumentType.FACTURA_EXENTA) + " 20200131", bloqueos.getString(1, 0) + " " + bloqueos.getInt(1, 1));
        TaxDocument f = invoice(new DateValue(15, 1, 2020));
        f.tipo = DocumentType.FACTURA_EXENTA;
        try {
            save(f);
            fail();
        } catch (AppException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("No puede realizarse la operación ya que la fecha "
                + f.fechaEmision + " ya se encuentra bloqueada para el tipo de documento " + DocumentType.nombre(f.tipo)));
        }
    }

    @Test
    public void aVoidNumberIsRecordedOnceAndAClosedDayTakesNoInvoice() throws Exception {
        h.rmi.addBillingEntry(h.session, 500, FACTURA, new DateValue(), 1, 0);
        assertEquals(1, h.rmi.findTicketWithDetails(h.session, 500, FACTURA).anulada);
        try {
            h.rmi.addBillingEntry(h.session, 500, FACTURA, new DateValue(), 1, 0);
            fail();
        } catch (AppException e) {
            assertEquals("YA EXISTE una " + DocumentType.getNombre(FACTURA) + " N°500 registrada.", e.getMessage());
        }
        DateValue cerrado = new DateValue(2, 1, 2026);
        h.rmi.closeDay(h.session, cerrado);
        try {
            save(invoice(cerrado));
            fail();
        } catch (AppException e) {
            assertEquals("El día " + cerrado + " se encuentra cerrado c/r a ventas y pagos recibidos. "
                + "No tiene permiso para efectuar esta operación.", e.getMessage());
        }
    }

    @Test
    public void aDateBlockExceptionIsListedUnderItsKey() throws Exception {
        BlockException b = new BlockException();
        b.fechaDesde = b.fechaHasta = new DateValue();
        b.todoUsuario = b.todaSucursal = 1;
        b.tiposDoc.add(FACTURA);
        int id = h.rmi.addBlockException(h.session, b);
        DataTable t = h.rmi.getBlockExceptions(h.session);
        assertEquals(id, t.getInt(0, "id"));
        assertEquals(" -todos- ", t.getValue(0, 3));
        assertEquals(" -todas- ", t.getValue(0, 4));
        assertEquals(DocumentType.codigo(FACTURA), t.getValue(0, 0));
        assertEquals(b.tiposDoc, h.rmi.getBlockException(h.session, id).tiposDoc);
    }
}
