/*
 * Checks Payment: how payment-kind ids map to stored codes and labels, how completarMontos fills
 * the payment amount and the open account amount, which states validar and validate reject, and
 * how the form code governs account handling. The helpers detalle and medio build the document
 * lines and source accounts the payment is checked against.
 */
package facturacion.ent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;

import reutil.AppException;
import reutil.DateValue;

public class PaymentTest {

    @Test
    public void mapsPaymentKindIdsToStoredCodesAndNames() {
        assertEquals("CH", Payment.typeCode(1));
        assertEquals("TR", Payment.typeCode(Payment.TRANSFERENCIA));
        // An id with no code maps to an empty string, and a code with no name maps back to itself.
        assertEquals("", Payment.typeCode(-1));
        assertEquals("Cheque", Payment.typeName("CH"));
        assertEquals("Vale Vista", Payment.etiqueta(Payment.tipoPorId(2)));
        assertEquals("XX", Payment.typeName("XX"));
    }

    private static DetallePago detalle(int idDoc, int monto) {
        DetallePago d = new DetallePago();
        d.idDoc = idDoc;
        d.monto = new BigDecimal(monto);
        return d;
    }

    private static MedioPago medio(int idCuenta, Integer monto) {
        MedioPago m = new MedioPago();
        m.idCuenta = idCuenta;
        // A null amount marks the account whose amount completarMontos must fill in.
        m.monto = monto == null ? null : new BigDecimal(monto);
        return m;
    }

    @Test
    public void completarMontosFillsTheAmountFromDetailsAndTheOpenAccountWithTheRest() throws AppException {
        Payment p = new Payment();
        p.fecha = new DateValue();
        p.tipo = "EF";
        p.detalles.add(detalle(10, 300));
        p.detalles.add(detalle(11, 200));
        p.cuentasOrigen.add(medio(1, 150));
        p.cuentasOrigen.add(medio(2, null));
        // Traced: the details add up to 300 + 200 = 500, which becomes the payment amount. Account
        // 1 keeps its 150, and account 2, left null, receives the remaining 500 − 150 = 350, so
        // the accounts add up to the payment amount.
        p.completarMontos();
        assertEquals(0, new BigDecimal(500).compareTo(p.monto));
        assertEquals(0, new BigDecimal(350).compareTo(((MedioPago) p.cuentasOrigen.get(1)).monto));
        assertEquals(0, p.montoCuentas().compareTo(p.monto));
        assertEquals(Arrays.asList(1, 2), p.idsCuentas());
        assertEquals(0, new BigDecimal(200).compareTo(p.montoDocumento(11)));
        // A document that the payment does not cover has an amount of zero and no detail, rather
        // than causing an exception.
        assertEquals(0, BigDecimal.ZERO.compareTo(p.montoDocumento(99)));
        assertNull(p.getDetalle(99));
        p.validar();
    }

    @Test
    public void validarRejectsMissingFormAmountAndDetailsAboveTheAmount() {
        Payment p = new Payment();
        p.fecha = new DateValue();
        p.tipo = "CH";
        p.monto = new BigDecimal(100);
        p.detalles.add(detalle(10, 150));
        try {
            // A detail of 150 exceeds the payment amount of 100, so validar throws.
            p.validar();
            fail();
        } catch (AppException expected) {
        }
        p.detalles.clear();
        p.monto = BigDecimal.ZERO;
        try {
            // With no details, a zero amount alone is enough for validate to throw.
            p.validate();
            fail();
        } catch (AppException expected) {
        }
        p.monto = new BigDecimal(100);
        p.tipo = null;
        try {
            // A positive amount with a null payment form is still rejected.
            p.validate();
            fail();
        } catch (AppException expected) {
        }
    }

    @Test
    public void accountRulesFollowThePaymentForm() {
        Payment p = new Payment();
        p.tipo = "EF";
        assertTrue(p.usesDefaultAccount());
        assertTrue(p.admiteVariasCuentas());
        // For "EF", esValido stays false even though a default account and several accounts are
        // allowed.
        assertFalse(p.esValido());
        p.tipo = "CH";
        assertFalse(p.usesDefaultAccount());
        assertFalse(p.allowsMultipleAccounts());
        assertFalse(p.esValido());
        p.instrumento = new PaymentInstrument();
        // For "CH", the payment becomes valid only once an instrument is attached.
        assertTrue(p.esValido());
        p.tipo = "TR";
        assertTrue(p.usesDefaultAccount());
        assertFalse(p.esValido());
        // setCreditAmount switches the form to "DE" and sets the amount in a single call.
        p.setCreditAmount(500);
        assertEquals("DE", p.tipo);
        assertEquals(0, new BigDecimal(500).compareTo(p.monto));
    }
}
