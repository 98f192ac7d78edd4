/*
 * Checks the tax and net amounts that Boleta.calcular gives for one 100000 line at 10.75 %, with
 * and without the receiver retaining the tax, and that validar refuses a boleta with no supplier.
 */
package facturacion.ent;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import org.junit.Test;
import reutil.AppException;

public class BoletaTest {

    private static Boleta boleta(int retiene) {
        Boleta b = new Boleta();
        DetalleDocumento d = new DetalleDocumento();
        d.precioTotal = new BigDecimal("100000");
        b.detalles.add(d);
        b.porcImp = new BigDecimal("10.75");
        b.retieneReceptor = retiene;
        return b;
    }

    @Test
    public void retainedTaxIsTakenFromTheNetAmount() {
        Boleta b = boleta(1);
        b.calcular();
        assertEquals(100000, b.monto);
        // 100000 × 10.75 % = 10750; when the tax is retained it comes off the amount, giving
        // 100000 - 10750 = 89250.
        assertEquals(10750, b.impuesto);
        assertEquals(89250, b.liquido);
    }

    @Test
    public void unretainedTaxLeavesTheWholeAmountOwed() {
        Boleta b = boleta(0);
        b.calcular();
        assertEquals(100000, b.liquido);
    }

    @Test(expected = AppException.class)
    public void boletaWithoutSupplierIsRefused() throws AppException {
        Boleta b = boleta(1);
        b.numero = 5;
        b.fechaEmision = new reutil.DateValue();
        b.validar();
    }
}
