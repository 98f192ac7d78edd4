/*
 * Draws the foot of an invoice page as a print block. paint puts the legend centred under the
 * stamp area and, on the true copy only, the receipt box and the CEDIBLE mark. getHeight reserves
 * the foot zone so the blocks above stay out of it. Layout, document and company data all come
 * from the PdfFactura given at construction; millimetres go through layout.scale, and the pos
 * passed to paint is not used.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;

import java.awt.Color;
import java.awt.Font;

import reutil.DateValue;
import reutil.PrintBlock;
import reutil.PrintCanvas;
import reutil.TextBlock;
import reutil.UtilI;

/**
 * The foot of the page: under the electronic stamp (drawn by PdfFactura.renderPage at 20, 22 mm
 * from the lower left, 64 by 27 mm) the legend "Timbre Electr\u00f3nico SII", the SII resolution and
 * where to verify the document; on the true copy also the receipt box (Nombre, R.U.T., Fecha,
 * Recinto, Firma, with the legal text when recibidoLargo is set) and the CEDIBLE mark. Positions
 * are page-absolute; the block's height keeps the blocks above it out of the bottom ZONE_MM
 * millimetres, where the stamp, the totals and the receipt go.
 */
class PiePainter
    extends PrintBlock
{

  /** Height of the foot zone, in millimetres from the bottom of the page. */
  static final int ZONE_MM = 64;
  /** Top of the totals and receipt boxes, in millimetres from the bottom; above them the total in words. */
  static final int BOX_MM = 57;

  final PdfFactura pdf;
  final boolean trueCopy;

  PiePainter(PdfFactura ppdf, Boolean copy)
  {
    super();
    pdf = ppdf;
    trueCopy = copy.booleanValue();
  }

  public void paint(PrintCanvas gc, int pos)
  {
    int h = pdf.layout.pageHeight;
    gc.setColor(Color.black);

    // legend under the stamp, centred on it
    int centro = pdf.layout.scale(20) + pdf.layout.scale(64) / 2;
    // The first legend line sits 10 units below the stamp's bottom edge at scale(22); the next two
    // follow 9 and 18 units lower.
    int y = h - pdf.layout.scale(22) + 10;
    gc.setFont(new Font("Tahoma", Font.BOLD, 7));
    centered(gc, "Timbre Electr\u00f3nico SII", centro, y);
    gc.setFont(new Font("Tahoma", Font.PLAIN, 7));
    centered(gc, resolution(), centro, y + 9);
    centered(gc, "Verifique documento: www.sii.cl", centro, y + 18);

    // A copy that is not the true copy gets only the legend.
    if (!trueCopy) return;

    // receipt box between the stamp and the totals
    int left = pdf.layout.scale(88);
    int width = pdf.layout.scale(50);
    int top = h - pdf.layout.scale(BOX_MM);
    int line = 13;
    gc.setFont(new Font("Tahoma", Font.BOLD, 7));
    gc.drawString("ACUSE DE RECIBO", left + 4, top + 10);
    gc.setFont(new Font("Tahoma", Font.PLAIN, 7));
    String[] campos = {"Nombre:", "R.U.T.:", "Fecha:", "Recinto:", "Firma:"};
    // The title is at top+10 and each field goes 13 units lower, at top+23 through top+75. Each
    // rule starts scale(13) in from the box edge and ends 4 units before its right side.
    int yCampo = top + 10;
    for (int i = 0; i < campos.length; i++)
    {
      yCampo += line;
      gc.drawString(campos[i], left + 4, yCampo);
      gc.drawLine(left + pdf.layout.scale(13), yCampo + 1, left + width - 4, yCampo + 1);
    }
    // The box closes 5 units under the last field, or, when recibidoLargo is 1, 3 units under the
    // legal text painted there.
    int bottom = yCampo + 5;
    if (pdf.layout.recibidoLargo == 1)
    {
      TextBlock legal = new TextBlock(left + 4, width - 8);
      legal.setFont(new Font("Tahoma", Font.PLAIN, 5));
      legal.setText("El acuse de recibo que se declara en este acto, de acuerdo a lo dispuesto en la letra b) del"
          + " Art. 4\u00b0, y la letra c) del Art. 5\u00b0 de la Ley 19.983, acredita que la entrega de mercader\u00edas"
          + " o servicio(s) prestado(s) ha(n) sido recibido(s).");
      legal.paint(gc, bottom);
      bottom += legal.getHeight(gc, 0) + 3;
    }
    gc.drawRect(left, top, width, bottom - top);

    // Guide types get the longer mark; every other type gets "CEDIBLE".
    String cedible = DocumentType.isGuideType(pdf.document.tipo) ? "CEDIBLE CON SU FACTURA" : "CEDIBLE";
    gc.setFont(new Font("Tahoma", Font.BOLD, 12));
    int right = pdf.layout.pageWidth - pdf.leftMargin;
    // The mark is right-aligned at pageWidth minus leftMargin, scale(10) above the bottom of the
    // page.
    gc.drawString(cedible, right - UtilI.textWidth(cedible, gc), h - pdf.layout.scale(10));
  }

  public int getHeight(PrintCanvas gc, int ancho)
  {
    // The zone height less topMargin.
    return pdf.layout.scale(ZONE_MM) - pdf.topMargin;
  }

  /** "Res. N\u00b0 n de year": the company's resolution for boletas or for the other documents. */
  private String resolution()
  {
    boolean boleta = DocumentType.isBoleta(pdf.document.tipo);
    long numero = boleta ? pdf.companyInfo.beResolNumber : pdf.companyInfo.feResolNumber;
    DateValue fecha = boleta ? pdf.companyInfo.beResolDate : pdf.companyInfo.fechaResolucion;
    // A null resolution date leaves the year out, so number 80 with no date gives "Res. N° 80 de
    // ".
    return "Res. N\u00b0 " + numero + " de " + (fecha == null ? "" : "" + fecha.year);
  }

  private static void centered(PrintCanvas gc, String s, int centro, int y)
  {
    gc.drawString(s, centro - UtilI.textWidth(s, gc) / 2, y);
  }
}
