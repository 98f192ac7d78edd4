/*
 * Checks that CommissionRule gives the commission of the smallest discount ceiling that covers the
 * discount, whatever order the ranges were added in, and zero above the largest ceiling.
 */
package facturacion.ent;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import org.junit.Test;

public class CommissionRuleTest {

    private static CommissionRange rango(String hasta, String comision) {
        CommissionRange r = new CommissionRange();
        r.porcDescuentoHasta = new BigDecimal(hasta);
        r.porcComision = new BigDecimal(comision);
        return r;
    }

    @Test
    public void smallestCoveringRangeGivesTheCommission() {
        CommissionRule regla = new CommissionRule();
        regla.rangos.add(rango("20", "1"));
        regla.rangos.add(rango("5", "3"));
        regla.rangos.add(rango("10", "2"));
        // A discount of 5 sits exactly on the 5 ceiling, so that ceiling's 3 applies; 7 needs the
        // 10 ceiling, and 25 is above 20.
        assertEquals(new BigDecimal("3"), regla.calcularComision(new BigDecimal("5")));
        assertEquals(new BigDecimal("2"), regla.calcularComision(new BigDecimal("7")));
        assertEquals(BigDecimal.ZERO, regla.calcularComision(new BigDecimal("25")));
    }
}
