/*
 * Checks how OrdenTrabajo and OrdenCompra turn detail lines into totals, how work-order lines are
 * numbered and removed, and what validate leaves on a new purchase order. The order helper builds
 * a four-line work order at 19% VAT whose line types contribute differently, and each test
 * recomputes totals before reading them.
 */
package facturacion.ent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

public class OrderTotalsTest {

    /**
     * tipoDetalle sets the line type, which decides how the line enters the totals; exento set to
     * 1 marks the line as exempt.
     */
    private static DetalleDocumento line(int tipoDetalle, String cantidad, String precio, int exento) {
        DetalleDocumento d = new DetalleDocumento();
        d.tipo = tipoDetalle;
        d.cantidad = new BigDecimal(cantidad);
        d.precio = new BigDecimal(precio);
        d.infoImpuestos.exento = exento;
        return d;
    }

    private static OrdenTrabajo order() {
        OrdenTrabajo ot = new OrdenTrabajo();
        ot.totales.porcIva = new BigDecimal("19");
        // The four lines are items 1 to 4 in this order: type 0 at 2 × 1000, an exempt type 4 at
        // 500, a type 2 at 200, and a type 1 at 999.
        ot.agregarDetalle(line(0, "2", "1000", 0));
        ot.agregarDetalle(line(4, "1", "500", 1));
        ot.agregarDetalle(line(2, "1", "200", 0));
        ot.agregarDetalle(line(1, "1", "999", 0));
        return ot;
    }

    @Test
    public void workOrderTotalsAddProductsSubtractDiscountLinesAndSplitExempt() {
        OrdenTrabajo ot = order();
        ((DetalleDocumento) ot.detalles.get(0)).porcDescuento = new BigDecimal("10");
        ot.actualizarTotales();
        // getDetalle counts items from 1, so this is the first line added.
        DetalleDocumento first = ot.getDetalle(1);
        assertEquals(0, new BigDecimal("1800").compareTo(first.precioTotal));
        assertEquals(0, new BigDecimal("2142").compareTo(first.precioTotalBruto));
        assertEquals(0, new BigDecimal("1600").compareTo(ot.totales.neto));
        assertEquals(0, new BigDecimal("500").compareTo(ot.totales.exento));
        assertEquals(0, new BigDecimal("304").compareTo(ot.totales.iva));
        assertEquals(0, new BigDecimal("2404").compareTo(ot.totales.monto));
    }

    @Test
    public void grossWorkOrderTakesTheNetOutOfItsPrices() {
        OrdenTrabajo ot = new OrdenTrabajo();
        ot.montosBrutos = 1;
        ot.totales.porcIva = new BigDecimal("19");
        ot.agregarDetalle(line(0, "1", "1190", 0));
        // With montosBrutos set, the price 1190 already includes VAT, so the net is 1190 / 1.19 =
        // 1000 and the total stays 1190.
        ot.actualizarTotales();
        assertEquals(0, new BigDecimal("1000").compareTo(ot.totales.neto));
        assertEquals(0, new BigDecimal("1190").compareTo(ot.totales.monto));
    }

    @Test
    public void removingALineNumbersTheLaterOnesDown() {
        OrdenTrabajo ot = order();
        DetalleDocumento third = ot.getDetalle(3);
        // Removing item 1 renumbers the rest down, so the old item 3 answers as item 2 and item 4
        // no longer exists.
        ot.quitarDetalle(1);
        assertEquals(3, ot.detalles.size());
        assertSame(third, ot.getDetalle(2));
        assertNull(ot.getDetalle(4));
        // Of the three lines left (types 4, 2 and 1), getDetallesVigentes returns only one.
        assertEquals(1, ot.getDetallesVigentes().size());
    }

    @Test
    public void aLineLinkedToSalesMarksTheOrder() {
        OrdenTrabajo ot = order();
        assertFalse(ot.tieneCuadres());
        // Setting cantidadFBG on any line, here the exempt item 2, is enough to make tieneCuadres
        // true.
        ot.getDetalle(2).cantidadFBG = BigDecimal.ONE;
        assertTrue(ot.tieneCuadres());
    }

    @Test
    public void purchaseOrderTotalsFromItsLinesNetTotals() {
        OrdenCompra oc = new OrdenCompra();
        oc.totals.vatRate = new BigDecimal("19");
        DetalleDocumento a = new DetalleDocumento();
        a.precioTotalNEX = new BigDecimal("1000");
        ImpuestoDetalle imp = new ImpuestoDetalle();
        imp.porcentaje = new BigDecimal("10");
        a.infoImpuestos.impuestos.add(imp);
        DetalleDocumento b = new DetalleDocumento();
        b.tipo = 2;
        b.precioTotalNEX = new BigDecimal("100");
        DetalleDocumento c = new DetalleDocumento();
        c.precioTotal = new BigDecimal("300");
        c.infoImpuestos.exento = 1;
        oc.details.add(a);
        oc.details.add(b);
        oc.details.add(c);
        // computeTotals reads each line's precioTotalNEX, or precioTotal for the exempt line. Net
        // is 1000 less the type 2 line's 100 = 900. VAT is 19% of 900 = 171, the additional tax is
        // 10% of line a's own 1000 = 100, exempt is 300, and the total is 900 + 300 + 171 + 100 =
        // 1471.
        oc.computeTotals();
        assertEquals(0, new BigDecimal("900").compareTo(oc.totals.net));
        assertEquals(0, new BigDecimal("300").compareTo(oc.totals.exempt));
        assertEquals(0, new BigDecimal("171").compareTo(oc.totals.vat));
        assertEquals(0, new BigDecimal("100").compareTo(oc.totals.additionalTax));
        assertEquals(0, new BigDecimal("1471").compareTo(oc.totals.total));
    }

    @Test
    public void validatingANewPurchaseOrderLeavesItsAuthorForTheServerToStamp() {
        // the server stamps user, date and time only on an order whose createdBy is still null
        OrdenCompra oc = new OrdenCompra();
        oc.validate();
        assertNull(oc.createdBy);
        // After validate, the comment reads as an empty string rather than null.
        assertEquals("", oc.comment);
    }
}
