/*
 * Checks that PrintPosisLayout.prepare copies the stored layout settings onto the fields the PDF
 * printer reads and converts lengths from millimetres to points. prepare works in place on the
 * layout and on the text and label objects already added to it.
 */
package facturacion.ent;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A layout read from PosisImpFE (millimetres, stored names) is printed in points, on the PDF's names. */
public class PrintPosisLayoutTest {

    @Test
    public void prepareSetsTheStoredSettingsInPointsOnThePrintedFields() {
        PrintPosisLayout p = new PrintPosisLayout();
        p.porteX = 215;
        p.porteY = 279;
        p.unidadSII = "PUERTO MONTT";
        p.colCodigo = 1;
        PrintText t = new PrintText();
        t.texto = "EMPRESA UNO LTDA";
        t.porte = 13;
        t.x = 12;
        t.y = 18;
        p.textosArriba.add(t);
        HeaderLabel l = new HeaderLabel();
        l.xEtiqueta = 15;
        l.xContenido = 31;
        p.textosCabe.add(l);

        // prepare also converts the text and label objects added above, so it must run after they
        // are added.
        p.prepare();

        // At 72/25.4 points per millimetre, 215 mm becomes 609.4, shown as 609, and 279 mm becomes
        // 790.9, shown as 791, so conversion rounds to the nearest point.
        assertEquals(609, p.pageWidth);
        assertEquals(791, p.pageHeight);
        assertEquals("PUERTO MONTT", p.siiOffice);
        assertEquals(1, p.showCode);
        assertEquals("EMPRESA UNO LTDA", t.text);
        // The font size 13 is copied unchanged, while y = 18 mm becomes 51 points.
        assertEquals(13, t.size);
        assertEquals(51, t.y);
        assertEquals(43, l.xEtiqueta);
        // 15 mm becomes 43 points, and a label with no stored text prints as an empty string.
        assertEquals("", l.etiqueta);
    }
}
