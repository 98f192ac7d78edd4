/*
 * Draws the totals box and the lines above it when the footer paints. paint first collects
 * label/amount pairs in a fixed order ending with TOTAL. It then sizes the box from the row count
 * and draws each row: label at the left, a dollar sign at a fixed offset and the amount
 * right-aligned. inWords spells the rounded total and quantitySum adds the detail quantities.
 * Placement comes from pdf.layout, pdf.leftMargin and PiePainter's box and zone heights.
 */
package facturacion.servidor;

import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocTax;
import facturacion.ent.DocumentType;
import facturacion.ent.Totales;

import java.awt.Color;
import java.awt.Font;
import java.math.BigDecimal;
import java.util.Vector;

import reutil.PrintBlock;
import reutil.PrintCanvas;
import reutil.Util;
import reutil.UtilI;

/**
 * The totals of the document: net, exempt, VAT, each other tax and the total, in a box at the
 * bottom right of the page, in the footer's zone; above it, with montoEnPalF (invoices and the
 * rest) or montoEnPalG (guides) the total in words, and with mostrarSumaCantF/G the sum of the
 * quantities. Positions are page-absolute, like the header's, and the footer reserves their room,
 * so the block itself takes no height.
 */
class TotalesPainter
    extends PrintBlock
{

  final PdfFactura pdf;

  TotalesPainter(PdfFactura ppdf)
  {
    super();
    pdf = ppdf;
  }

  public void paint(PrintCanvas gc, int pos)
  {
    Totales t = pdf.document.totales;
    // The box spans scale(63) leftwards from the right edge, taken as page width minus the left
    // margin.
    int right = pdf.layout.pageWidth - pdf.leftMargin;
    int left = right - pdf.layout.scale(63);
    int y = pdf.layout.pageHeight - pdf.layout.scale(PiePainter.BOX_MM);
    int lineHeight = 11;

    Vector rows = new Vector();
    BigDecimal neto = zero(t.neto);
    BigDecimal exento = zero(t.exento);
    // Net shows when non-zero and also when exempt is zero, so a document with neither still
    // prints "Monto Neto" 0, and a purely exempt one shows only its exempt row.
    if (neto.signum() != 0 || exento.signum() == 0) rows.add(new Object[] {"Monto Neto", neto});
    if (exento.signum() != 0) rows.add(new Object[] {"Monto Exento", exento});
    // VAT appears only with a non-zero net; when porcIva is set its rate is added with no
    // decimals, e.g. 19 gives "I.V.A. 19%".
    if (neto.signum() != 0)
    {
      String iva = "I.V.A.";
      if (t.porcIva != null) iva += " " + Util.formatScaled(t.porcIva, 0) + "%";
      rows.add(new Object[] {iva, zero(t.iva)});
    }
    // Itemized taxes win: with any DocTax entries impAdic is ignored; otherwise a non-zero impAdic
    // becomes one "Otros impuestos" row.
    if (t.impuestos != null && t.impuestos.size() > 0)
    {
      for (int i = 0; i < t.impuestos.size(); i++)
      {
        DocTax imp = t.impuestos.get(i);
        // A tax without a name falls back to its SII code.
        String nombre = imp.nombre != null && imp.nombre.length() > 0 ? imp.nombre : "Imp. adic. " + imp.codigoSII;
        if (imp.porcentaje != null) nombre += " " + Util.formatScaled(imp.porcentaje, 0) + "%";
        rows.add(new Object[] {nombre, zero(imp.monto)});
      }
    }
    else if (zero(t.impAdic).signum() != 0) rows.add(new Object[] {"Otros impuestos", t.impAdic});
    // TOTAL is always last, and being last is what makes it bold below.
    rows.add(new Object[] {"TOTAL", zero(t.monto)});

    gc.setColor(Color.black);
    // Height is rows times 11 plus 6, e.g. net, VAT and total give 39.
    gc.drawRect(left, y, right - left, rows.size() * lineHeight + 6);
    for (int i = 0; i < rows.size(); i++)
    {
      Object[] row = (Object[]) rows.get(i);
      boolean total = i == rows.size() - 1;
      gc.setFont(new Font("Tahoma", total ? Font.BOLD : Font.PLAIN, 8));
      // Baselines step down one row pitch from the box top, the first at y+11.
      int base = y + (i + 1) * lineHeight;
      gc.drawString((String) row[0], left + 4, base);
      gc.drawString("$", left + pdf.layout.scale(34), base);
      String monto = amount((BigDecimal) row[1]);
      // Right-aligned by measuring the text, ending 4 units inside the box.
      gc.drawString(monto, right - 4 - UtilI.textWidth(monto, gc), base);
    }

    // Guide types read the G settings, all others the F ones; only the value 1 turns each line on.
    int words = DocumentType.isGuideType(pdf.document.tipo) ? pdf.layout.montoEnPalG : pdf.layout.montoEnPalF;
    int sumaCant = DocumentType.isGuideType(pdf.document.tipo) ? pdf.layout.mostrarSumaCantG : pdf.layout.mostrarSumaCantF;
    gc.setFont(new Font("Tahoma", Font.PLAIN, 7));
    int leftText = pdf.leftMargin + pdf.layout.scale(1);
    // Text starts 8 units below the top of the footer zone; with both lines, the quantity sum sits
    // 9 below the words.
    int yText = pdf.layout.pageHeight - pdf.layout.scale(PiePainter.ZONE_MM) + 8;
    if (words == 1)
    {
      gc.drawString("Son: " + inWords(Util.roundAmount(zero(t.monto), 0).longValue()) + " PESOS", leftText, yText);
      yText += 9;
    }
    if (sumaCant == 1)
    {
      gc.drawString("Total cantidad: " + Util.format(quantitySum()), leftText, yText);
    }
  }

  public int getHeight(PrintCanvas gc, int ancho)
  {
    // Zero because everything is drawn at page-absolute positions.
    return 0;
  }

  private String amount(BigDecimal n)
  {
    // Rounded to the document's decimals before formatting.
    return Util.format(Util.roundAmount(n, pdf.document.decimals));
  }

  private static BigDecimal zero(BigDecimal n)
  {
    return n == null ? BigDecimal.ZERO : n;
  }

  private BigDecimal quantitySum()
  {
    BigDecimal suma = BigDecimal.ZERO;
    Vector details = pdf.document.getDetails();
    // A null detail list gives zero, and a null quantity counts as zero.
    for (int i = 0; details != null && i < details.size(); i++)
    {
      DetalleDocumento d = (DetalleDocumento) details.get(i);
      suma = suma.add(zero(d.cantidad));
    }
    return suma;
  }

  private static final String[] UNITS = {"CERO", "UN", "DOS", "TRES", "CUATRO", "CINCO", "SEIS", "SIETE",
    "OCHO", "NUEVE", "DIEZ", "ONCE", "DOCE", "TRECE", "CATORCE", "QUINCE", "DIECIS\u00c9IS", "DIECISIETE",
    "DIECIOCHO", "DIECINUEVE", "VEINTE", "VEINTI\u00daN", "VEINTID\u00d3S", "VEINTITR\u00c9S", "VEINTICUATRO",
    "VEINTICINCO", "VEINTIS\u00c9IS", "VEINTISIETE", "VEINTIOCHO", "VEINTINUEVE"};
  private static final String[] TENS = {"", "", "", "TREINTA", "CUARENTA", "CINCUENTA", "SESENTA", "SETENTA",
    "OCHENTA", "NOVENTA"};
  private static final String[] HUNDREDS = {"", "CIENTO", "DOSCIENTOS", "TRESCIENTOS", "CUATROCIENTOS",
    "QUINIENTOS", "SEISCIENTOS", "SETECIENTOS", "OCHOCIENTOS", "NOVECIENTOS"};

  /** A whole amount in Spanish words, in capitals, in the form that goes before "PESOS". */
  static String inWords(long n)
  {
    // Negatives get MENOS before the words for their magnitude.
    if (n < 0) return "MENOS " + inWords(-n);
    // Below 30 each number has its own word, so 21 is VEINTIÚN; 30 to 99 join tens and unit with
    // Y, e.g. 45 gives CUARENTA Y CINCO.
    if (n < 30) return UNITS[(int) n];
    if (n < 100) return TENS[(int) (n / 10)] + (n % 10 == 0 ? "" : " Y " + UNITS[(int) (n % 10)]);
    // Exactly 100 is CIEN; 101 to 199 use CIENTO, e.g. 101 gives CIENTO UN.
    if (n == 100) return "CIEN";
    if (n < 1000) return HUNDREDS[(int) (n / 100)] + (n % 100 == 0 ? "" : " " + inWords(n % 100));
    if (n < 1000000)
    {
      // One thousand alone is MIL, not UN MIL: 1500 gives MIL QUINIENTOS and 21000 VEINTIÚN MIL.
      String miles = n / 1000 == 1 ? "MIL" : inWords(n / 1000) + " MIL";
      return miles + (n % 1000 == 0 ? "" : " " + inWords(n % 1000));
    }
    String millones = n / 1000000 == 1 ? "UN MILL\u00d3N" : inWords(n / 1000000) + " MILLONES";
    // Exact millions end in DE so the phrase reads before PESOS, e.g. 2000000 gives DOS MILLONES
    // DE, while 1000001 gives UN MILLÓN UN.
    return millones + (n % 1000000 == 0 ? " DE" : " " + inWords(n % 1000000));
  }
}
