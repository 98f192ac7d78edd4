/*
 * All tests share one ServerHarness, so each creates its own mandante and uses its own invoice
 * numbers (10, 30, 31) to stay clear of the others. mandante() stores a principal with zero fees
 * and returns the id that addMandante gives back. settlement() builds a one-line settlement
 * invoice for client 1, branch 1, at 19% VAT, and normalises it so the server receives computed
 * totals. The tests cover branch listing after an update, duplicate and missing-number rejections,
 * and the guards on deleting a mandante and on renumbering its invoices.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentType;
import facturacion.ent.Mandante;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.BranchInfo;
import reutil.DateValue;

/** Principals (mandantes) and their settlement invoices, through the remote objects as the client calls them. */
public class MandantesJobsTest {
    static final int LIQ = DocumentType.LIQUIDACION_FACTURA;
    static ServerHarness h;

    @BeforeClass
    public static void start() throws Exception {
        h = new ServerHarness().start();
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    static int mandante(String rut, String nombre) throws Exception {
        Mandante m = new Mandante();
        m.rut = rut;
        m.codigo = "";
        m.nombre = nombre;
        m.nombreCorto = "";
        // One chained assignment sets all four fee values to zero, so each has a value when the
        // mandante is stored.
        m.valorComision = m.valorFletes = m.valorGrua = m.valorPublicidad = BigDecimal.ZERO;
        return h.rmi.addMandante(h.session, m).id;
    }

    static TaxDocument settlement(long numero, int idMandante) {
        TaxDocument f = new TaxDocument();
        f.tipo = LIQ;
        f.numero = numero;
        f.idMandante = idMandante;
        f.idCliente = 1;
        f.idSucursal = 1;
        f.fechaEmision = f.fechaVencimiento = new DateValue();
        f.totales.porcIva = new BigDecimal(19);
        DetalleDocumento d = new DetalleDocumento();
        d.descripcion = "Venta por cuenta de terceros";
        d.cantidad = BigDecimal.ONE;
        // Price, net price and line total are all 50000 for a quantity of 1. The line's normalizar
        // derives the rest of the line before the document's normalizar totals it.
        d.precio = d.precioNEX = d.precioTotal = new BigDecimal(50000);
        d.normalizar();
        f.detalles.add(d);
        // With 19% on 50000, the totals come to 9500 VAT and 59500 overall, which the read-back
        // test checks.
        f.normalizar();
        return f;
    }

    @Test
    public void aMandanteIsSavedOnceWithItsHeadOffice() throws Exception {
        int id = mandante("12.345.678-5", "Remates del Sur");
        Mandante m = h.rmi.getMandante(h.session, id);
        assertEquals("Remates del Sur", m.nombre);
        // A newly added mandante comes back with exactly one branch, its head office.
        assertEquals(1, m.sucursales.size());
        BranchInfo bodega = new BranchInfo();
        bodega.idMandante = id;
        bodega.direccion = "Parcela 4";
        h.rmi.addDepto(h.session, bodega);
        m.direccion = "Ruta 7 km 41";
        m.fono1 = "65 244 1000";
        h.rmi.updateMandante(h.session, m);
        StringBuilder sucursales = new StringBuilder();
        for (Object o : h.rmi.listSucursales(h.session, id)) {
            sucursales.append(((BranchInfo) o).direccion).append('/').append(((BranchInfo) o).fono1).append('|');
        }
        // The listing puts the added branch first, with no phone, then the head office with the
        // updated address and phone.
        assertEquals("Parcela 4/|Ruta 7 km 41/65 244 1000|", sucursales.toString());
        try {
            mandante("12.345.678-5", "Otro nombre");
            fail();
        } catch (AppException e) {
            assertEquals("YA EXISTE un Mandante registrado con ese RUT(12.345.678-5). No se puede agregar.", e.getMessage());
        }
        h.rmi.deleteMandante(h.session, id);
        assertNull(h.rmi.getMandante(h.session, id));
    }

    @Test
    public void aSettlementInvoiceIsRegisteredReadBackAndKeepsItsMandante() throws Exception {
        // An empty RUT is accepted here; twoMandantesWithoutRutCanBothBeUpdated checks that two
        // such mandantes do not clash.
        int id = mandante("", "Consignaciones Norte");
        h.rmi.registerFactura(h.session, settlement(10, id));
        TaxDocument f = h.rmi.findFactura(h.session, 10, LIQ);
        assertEquals(id, f.idMandante);
        assertEquals(0, new BigDecimal(9500).compareTo(f.totales.iva));
        assertEquals(0, new BigDecimal(59500).compareTo(f.totales.monto));
        assertEquals(1, f.detalles.size());
        try {
            h.rmi.registerFactura(h.session, settlement(10, id));
            fail();
        } catch (AppException e) {
            assertEquals("YA EXISTE una " + DocumentType.nombre(LIQ) + " registrada con el NÚMERO 10", e.getMessage());
        }
        try {
            // Number 0 is treated as no number at all.
            h.rmi.registerFactura(h.session, settlement(0, id));
            fail();
        } catch (AppException e) {
            assertEquals("Documento sin número!", e.getMessage());
        }
        try {
            h.rmi.deleteMandante(h.session, id);
            fail();
        } catch (AppException e) {
            assertEquals("El mandante registra liquidaciones. No se puede eliminar.", e.getMessage());
        }
    }

    @Test
    public void twoMandantesWithoutRutCanBothBeUpdated() throws Exception {
        mandante("", "Ferias del Valle");
        Mandante m = h.rmi.getMandante(h.session, mandante("", "Ferias del Lago"));
        m.direccion = "Camino Real 120";
        h.rmi.updateMandante(h.session, m);
        assertEquals("Camino Real 120", h.rmi.getMandante(h.session, m.id).direccion);
    }

    @Test
    public void aSettlementInvoiceIsNotRenumberedOntoAnotherOnesNumber() throws Exception {
        int id = mandante("", "Remates del Norte");
        h.rmi.registerFactura(h.session, settlement(30, id));
        h.rmi.registerFactura(h.session, settlement(31, id));
        try {
            // Renumbering 30 onto 31 is refused while 31 exists, and invoice 30 keeps its mandante
            // afterwards.
            h.rmi.renumber(h.session, 30, LIQ, 31);
            fail();
        } catch (AppException e) {
            assertEquals("YA EXISTE otra " + DocumentType.nombre(LIQ) + " registrada N° 31", e.getMessage());
        }
        assertEquals(id, h.rmi.findFactura(h.session, 30, LIQ).idMandante);
    }
}
