/*
 * Checks the reference prices and computed totals that DetalleDocumento.recalcularPrecios derives
 * from quantity, unit price and line total, for net, gross and exempt lines.
 */
package facturacion.ent;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import org.junit.Test;

public class DetalleDocumentoTest {

    private static DetalleDocumento linea(String cantidad, String precio, String total) {
        DetalleDocumento d = new DetalleDocumento();
        d.cantidad = new BigDecimal(cantidad);
        d.precio = new BigDecimal(precio);
        d.precioTotal = new BigDecimal(total);
        return d;
    }

    @Test
    public void referencePricesOfNetLineAddVatAndKeepTheDiscount() {
        // 2 × 1000 = 2000 billed as 1800 is a 10 % discount. That gives 900 net per unit after the
        // discount, 900 × 1.19 = 1071 gross, and 1800 × 1.19 = 2142 for the line.
        DetalleDocumento d = linea("2", "1000", "1800");
        d.recalcularPrecios(null, 0, new BigDecimal(19));
        assertEquals(1000, d.precioRefNeto);
        assertEquals(1190, d.precioRefBruto);
        assertEquals(900, d.precioRefNexNeto);
        assertEquals(1071, d.precioRefNexBruto);
        assertEquals(1800, d.totalCalculadoNeto);
        assertEquals(2142, d.totalCalculadoBruto);
    }

    @Test
    public void referencePricesOfGrossLineTakeVatOut() {
        DetalleDocumento d = linea("2", "1190", "2380");
        // With the gross flag set, 1190 / 1.19 = 1000 net per unit, and 2380 / 1.19 = 2000 for the
        // whole line.
        d.recalcularPrecios(null, 1, new BigDecimal(19));
        assertEquals(1000, d.precioRefNeto);
        assertEquals(1190, d.precioRefBruto);
        assertEquals(2000, d.totalCalculadoNeto);
        assertEquals(2380, d.totalCalculadoBruto);
    }

    @Test
    public void exemptLineHasNoVatAndFactorConvertsCurrency() {
        DetalleDocumento d = linea("1", "10", "10");
        d.infoImpuestos.exento = 1;
        // The factor 900.5 multiplies the price, so 10 × 900.5 = 9005; because the line is exempt,
        // no VAT is added and the gross price equals the net price.
        d.recalcularPrecios(new BigDecimal("900.5"), 0, new BigDecimal(19));
        assertEquals(9005, d.precioRefNeto);
        assertEquals(9005, d.precioRefBruto);
        assertEquals(9005, d.totalCalculadoBruto);
    }
}
