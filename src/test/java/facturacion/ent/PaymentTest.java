package facturacion.ent;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PaymentTest {

    @Test
    public void mapsPaymentKindIdsToStoredCodesAndNames() {
        assertEquals("CH", Payment.typeCode(1));
        assertEquals("TR", Payment.typeCode(Payment.TRANSFERENCIA));
        assertEquals("", Payment.typeCode(-1));
        assertEquals("Cheque", Payment.typeName("CH"));
        assertEquals("Vale Vista", Payment.etiqueta(Payment.tipoPorId(2)));
        assertEquals("XX", Payment.typeName("XX"));
    }
}
