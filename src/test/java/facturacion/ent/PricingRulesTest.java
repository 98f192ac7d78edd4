/*
 * Checks PriceList price arithmetic: cost to price and back to margin under the "M" and "D" factor
 * types, gross to net at a tax rate, range-based rounding through RedondeoPrecios, tiered quantity
 * factors in PonderamientoPxc, and lookup of margins by code text. The assertions use
 * BigDecimal.equals, so each expected value also fixes the scale the decimals argument produces.
 */
package facturacion.ent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Vector;
import org.junit.Test;

public class PricingRulesTest {

    private static BigDecimal bd(String s) {
        return new BigDecimal(s);
    }

    /**
     * Builds a rounding row that applies from montoMin upward and rounds to multiples of
     * intervalo.
     */
    private static RedondeoPrecios regla(String desde, int intervalo) {
        RedondeoPrecios r = new RedondeoPrecios();
        r.montoMin = bd(desde);
        r.intervalo = intervalo;
        return r;
    }

    @Test
    public void priceAndMarginByFactorTypeAreInverse() {
        // Traced: 800 marked up 25% is 1000, and adding the 200 passed as the fifth argument gives
        // 1200. calcularMargen with the same 200 recovers 25, at scale 2 as "25.00".
        BigDecimal m = PriceList.calcularPrecio(bd("800"), bd("25"), "M", BigDecimal.ZERO, bd("200"), 0, null, false);
        assertEquals(bd("1200"), m);
        assertEquals(bd("25.00"), PriceList.calcularMargen(m, bd("800"), "M", BigDecimal.ZERO, bd("200"), 2));
        // Under "D", the 25% is taken out of the price: 750 / (1 − 0.25) = 1000.
        BigDecimal d = PriceList.calcularPrecio(bd("750"), bd("25"), "D", BigDecimal.ZERO, BigDecimal.ZERO, 0, null, false);
        assertEquals(bd("1000"), d);
        assertEquals(bd("25.00"), PriceList.calcularMargen(d, bd("750"), "D"));
        // A negative percentage lowers the value: 1000 less 10% = 900.
        assertEquals(bd("900"), PriceList.aplicarPorcentaje(bd("1000"), bd("-10"), 0, null, false));
    }

    @Test
    public void grossAndNetUseTheTaxRate() {
        assertEquals(bd("1190"), PriceList.calcularBruto(bd("1000"), bd("19"), 0));
        assertEquals(bd("1000"), PriceList.calcularNeto(bd("1190"), bd("19"), 0));
    }

    @Test
    public void roundingTakesTheRowOfThePriceRange() {
        Vector v = new Vector();
        v.add(regla("0", 10));
        v.add(regla("1000", 100));
        // 987 falls in the row starting at 0 and rounds up to the next 10, giving 990; 1251 falls
        // in the row starting at 1000 and rounds up to the next 100, giving 1300.
        assertEquals(bd("990"), RedondeoPrecios.redondear(bd("987"), v));
        assertEquals(bd("1300"), RedondeoPrecios.redondear(bd("1251"), v));
        // 1000 marked up 25.1% is 1251. The final flag decides whether the rounding rows apply:
        // true gives 1300, false leaves 1251.
        assertEquals(bd("1300"), PriceList.calcularPrecio(bd("1000"), bd("25.1"), "M", null, null, 0, v, true));
        assertEquals(bd("1251"), PriceList.calcularPrecio(bd("1000"), bd("25.1"), "M", null, null, 0, v, false));
    }

    @Test
    public void quantityWeightingUsesTheTierReached() {
        PonderamientoPxc p = new PonderamientoPxc();
        DetallePonderamiento t1 = new DetallePonderamiento();
        t1.cantidadMin = bd("10");
        t1.factor = bd("0.9");
        DetallePonderamiento t2 = new DetallePonderamiento();
        t2.cantidadMin = bd("100");
        t2.factor = bd("0.8");
        p.detalles.add(t1);
        p.detalles.add(t2);
        // 5 is below every tier, so the price is unchanged. 10 reaches the first tier exactly (the
        // minimum is inclusive), so 1000 × 0.9 = 900. 150 reaches the 100 tier, and under "D" the
        // factor divides: 1000 / 0.8 = 1250.
        assertEquals(bd("1000"), p.aplicar(bd("5"), bd("1000"), "M", 0));
        assertEquals(bd("900"), p.aplicar(bd("10"), bd("1000"), "M", 0));
        assertEquals(bd("1250"), p.aplicar(bd("150"), bd("1000"), "D", 0));
    }

    @Test
    public void marginCodeMatchesTextAtItsPlace() {
        PriceList l = new PriceList();
        MargenCodigo a = new MargenCodigo();
        a.texto = "AB";
        a.lugar = 3;
        l.margenesCodigo.add(a);
        // lugar counts from 1, so "AB" matches at positions 3–4 of "XXAB1" but not at the start of
        // "AB123", which returns null.
        assertEquals(a, l.margenPorCodigo("XXAB1"));
        assertNull(l.margenPorCodigo("AB123"));
    }
}
