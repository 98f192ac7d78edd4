/*
 * Builds a PDF417 image from the stamp text with the library's BarcodePDF417 and places it on a
 * PDF Document. setData returns this so it can be chained before toImage or draw, and data starts
 * empty.
 */
package reutil;

import java.nio.charset.StandardCharsets;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.BarcodePDF417;

/** The electronic stamp (TED) of a document as a PDF417 bar code on a PDF page. */
public class StampBarcode
{
    private String data = "";

    public StampBarcode setData(String data)
    {
        this.data = data;
        return this;
    }

    /** The bar code image, its text read as ISO-8859-1 bytes, with error level 5. */
    public Image toImage() throws DocumentException
    {
        BarcodePDF417 bc = new BarcodePDF417();
        // This option makes the encoder use the level set on the next line instead of choosing one
        // itself.
        bc.setOptions(BarcodePDF417.PDF417_USE_ERROR_LEVEL);
        bc.setErrorLevel(5);
        // ISO-8859-1 maps each character below 256 to one byte, and any other character becomes
        // '?'. A null data throws here.
        bc.setText(data.getBytes(StandardCharsets.ISO_8859_1));
        return bc.getImage();
    }

    /** Adds the bar code to the current page, its lower left corner at x, y, sized w by h. */
    public void draw(Document document, float x, float y, float w, float h) throws DocumentException
    {
        Image img = toImage();
        // scaleAbsolute stretches the image to exactly w by h, without keeping the code's own
        // aspect ratio.
        img.scaleAbsolute(w, h);
        img.setAbsolutePosition(x, y);
        document.add(img);
    }
}
