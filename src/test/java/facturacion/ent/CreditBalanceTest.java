/*
 * Checks that portfolio cheques add to CreditBalance's debt only when flagged: 100 + 200 - 30 =
 * 270 pending leaves 730 of the 1000 credit, and adding the 50 in cheques gives 320 and 680.
 */
package facturacion.ent;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CreditBalanceTest {

    @Test
    public void chequesCountAsDebtOnlyWhenConfigured() {
        CreditBalance s = new CreditBalance();
        s.deudaVencida = 100;
        s.deudaVigente = 200;
        s.chequesCartera = 50;
        s.saldoNcAbonos = 30;
        s.credito = 1000;
        assertEquals(270, s.totalPendiente());
        assertEquals(730, s.saldoCredito());
        s.chequesCarteraSonDeuda = true;
        assertEquals(320, s.totalPendiente());
        assertEquals(680, s.saldoCredito());
    }
}
