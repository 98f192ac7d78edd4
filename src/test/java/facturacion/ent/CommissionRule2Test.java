/*
 * Checks that CommissionRule2 gives the commission of the highest margin floor the margin reaches,
 * whatever order the ranges were added in, and zero below the lowest floor.
 */
package facturacion.ent;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import org.junit.Test;

public class CommissionRule2Test {

    private static CommissionRange2 rango(String desde, String comision) {
        CommissionRange2 r = new CommissionRange2();
        r.porcMargenDesde = new BigDecimal(desde);
        r.porcComision = new BigDecimal(comision);
        return r;
    }

    @Test
    public void highestReachedMarginFloorGivesTheCommission() {
        CommissionRule2 regla = new CommissionRule2();
        regla.rangos.add(rango("10", "1"));
        regla.rangos.add(rango("30", "3"));
        regla.rangos.add(rango("20", "2"));
        // A margin of 20 reaches the 20 floor exactly, so that floor's 2 applies; 45 reaches the
        // 30 floor, and 9.99 reaches no floor.
        assertEquals(new BigDecimal("2"), regla.calcularComision(new BigDecimal("20")));
        assertEquals(new BigDecimal("3"), regla.calcularComision(new BigDecimal("45")));
        assertEquals(BigDecimal.ZERO, regla.calcularComision(new BigDecimal("9.99")));
    }
}
