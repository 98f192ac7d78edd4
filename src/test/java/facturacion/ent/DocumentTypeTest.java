/*
 * Pins the constants, classification predicates and naming of DocumentType, plus two helpers that
 * sit beside it: the totals lookup in DocumentTypeTotals and the resend rule of EnvioSii2. Every
 * check calls a static method on a fixed code, so the tests share no state and can run in any
 * order.
 */
package facturacion.ent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class DocumentTypeTest {

    @Test
    public void taxDocumentsCarryTheirSiiCodes() {
        // Each constant must equal its SII code exactly, because the assertions compare int values
        // rather than going through a lookup.
        assertEquals(33, DocumentType.FACTURA_ELECTRONICA);
        assertEquals(34, DocumentType.FACTURA_EXENTA_ELECTRONICA);
        assertEquals(39, DocumentType.BOLETA_ELECTRONICA);
        assertEquals(41, DocumentType.BOLETA_EXENTA_ELECTRONICA);
        assertEquals(52, DocumentType.GUIA_DESPACHO_ELECTRONICA);
        assertEquals(56, DocumentType.NOTA_DEBITO_ELECTRONICA);
        assertEquals(61, DocumentType.NOTA_CREDITO_ELECTRONICA);
    }

    @Test
    public void classifiesTaxDocuments() {
        // isFactura also accepts the exempt electronic factura but rejects a boleta, so the
        // predicates group codes by family rather than by one code.
        assertTrue(DocumentType.isFactura(DocumentType.FACTURA_EXENTA_ELECTRONICA));
        assertFalse(DocumentType.isFactura(DocumentType.BOLETA_ELECTRONICA));
        assertTrue(DocumentType.isBoleta(DocumentType.BOLETA_EXENTA_ELECTRONICA));
        assertTrue(DocumentType.isGuia(DocumentType.GUIA_DESPACHO));
        assertTrue(DocumentType.isNotaCredito(DocumentType.NOTA_CREDITO_ELECTRONICA));
        // The non-electronic credit note counts as negative while the electronic debit note does
        // not, so only credit notes reduce a total.
        assertTrue(DocumentType.isNegative(DocumentType.NOTA_CREDITO));
        assertFalse(DocumentType.isNegative(DocumentType.NOTA_DEBITO_ELECTRONICA));
        assertTrue(DocumentType.isElectronic(DocumentType.FACTURA_COMPRA_ELECTRONICA));
        assertFalse(DocumentType.isElectronic(DocumentType.FACTURA));
        assertTrue(DocumentType.isExento(DocumentType.BOLETA_EXENTA));
        assertFalse(DocumentType.hasIva(DocumentType.FACTURA_EXENTA_ELECTRONICA));
        // NOTA_VENTA is not a sale for isVenta, despite what its name suggests.
        assertFalse(DocumentType.isVenta(DocumentType.NOTA_VENTA));
    }

    @Test
    public void namesUnknownCodesByNumber() {
        assertEquals("Factura electrónica", DocumentType.getName(33));
        // A code with no known name falls back to "Tipo " plus the number, and the short name
        // falls back to the bare number, so unknown codes never yield null.
        assertEquals("Tipo 999", DocumentType.getName(999));
        assertEquals("999", DocumentType.getShortName(999));
        Vector<Integer> tipos = new Vector<>();
        tipos.add(39);
        tipos.add(61);
        // getNames returns one name per code in input order: index 1 holds the name of 61, the
        // second code added.
        assertEquals(2, DocumentType.getNames(tipos).size());
        assertEquals("Nota de crédito electrónica", DocumentType.getNames(tipos).get(1));
    }

    @Test
    public void findsTotalsByType() {
        Vector<DocumentTypeTotals> v = new Vector<>();
        v.add(new DocumentTypeTotals(33));
        v.add(new DocumentTypeTotals(61));
        assertEquals(61, DocumentTypeTotals.find(v, 61).tipo);
        assertEquals(null, DocumentTypeTotals.find(v, 39));
    }

    @Test
    public void referencesAreClassifiedByTheirNumericCode() {
        // The Ref methods take the code as text; a non-numeric reference such as "SET" yields
        // false instead of throwing.
        assertTrue(DocumentType.esDocumentoVenta("33"));
        assertFalse(DocumentType.esDocumentoVenta("SET"));
        assertTrue(DocumentType.isAnulaRef("61"));
        assertFalse(DocumentType.isFacturaRef("801"));
    }

    @Test
    public void onlyRejectedOrUnansweredSendingsAreSentAgain() {
        // Only a rejected sending or one with no answer may be sent again; an accepted one may
        // not.
        assertTrue(EnvioSii2.puedeReenviarse(EnvioSii2.RECHAZADO));
        assertTrue(EnvioSii2.puedeReenviarse(EnvioSii2.ESTADO_SIN_RESPUESTA));
        assertFalse(EnvioSii2.puedeReenviarse(EnvioSii2.ACEPTADO));
    }
}
