/*
 * Builds two wrapped text blocks when constructed, observations and references, from the
 * PdfFactura's document and layout. It paints them one below the other after a 2-unit gap.
 * getHeight adds the same gap and the same block heights, so a caller can reserve exactly the
 * painted space. A block with no text is skipped by both methods, which keeps the two in
 * agreement.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import facturacion.ent.Referencia;

import java.awt.Font;
import java.util.Vector;

import reutil.PrintBlock;
import reutil.PrintCanvas;
import reutil.TextBlock;
import reutil.Util;

/**
 * Below the item table: the document's observations at the layout's porteLetraObs and its
 * references (type, folio, date and reason) at porteLetraRef, each broken into lines across the
 * page width.
 */
class NotasPainter
    extends PrintBlock
{

  final PdfFactura pdf;
  private final TextBlock observaciones;
  private final TextBlock referencias;
  private final boolean conObs, conRefs;

  NotasPainter(PdfFactura ppdf)
  {
    super();
    pdf = ppdf;
    int x = pdf.leftMargin + pdf.layout.scale(1);
    // Text starts one scaled unit right of the left margin and is two units narrower than the
    // space between the margins.
    int w = pdf.layout.pageWidth - 2 * pdf.leftMargin - pdf.layout.scale(2);

    observaciones = new TextBlock(x, w);
    observaciones.setFont(new Font("Tahoma", Font.PLAIN, size(pdf.layout.porteLetraObs)));
    String obs = join(pdf.document.comentario, pdf.document.obs);
    // The flag is taken before the label is prepended, so a document with no comment or obs text
    // prints no bare "Observaciones:" line.
    conObs = obs.length() > 0;
    observaciones.setText("Observaciones: " + obs);

    referencias = new TextBlock(x, w);
    referencias.setFont(new Font("Tahoma", Font.PLAIN, size(pdf.layout.porteLetraRef)));
    String refs = referenceText(pdf.document.referencias);
    conRefs = refs.length() > 0;
    referencias.setText(refs);
  }

  private static int size(int porte)
  {
    // A zero or negative size in the layout falls back to 7; for example, porteLetraObs 0 gives a
    // 7-point font.
    return porte > 0 ? porte : 7;
  }

  private static String join(String a, String b)
  {
    String s = a == null ? "" : a.trim();
    String t = b == null ? "" : b.trim();
    // Both parts trimmed: "a " and " b" give "a\nb", while "" and " b" give just "b".
    if (s.length() > 0 && t.length() > 0) return s + "\n" + t;
    return s + t;
  }

  /** One line per reference: "Referencia: type N° folio del date: reason"; empty with none. */
  static String referenceText(Vector refs)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; refs != null && i < refs.size(); i++)
    {
      Referencia r = (Referencia) refs.get(i);
      String tipo = r.tipoDoc == null ? "" : r.tipoDoc;
      // A tipoDoc that parses to a positive number is shown by its DocumentType name; otherwise
      // the raw text is printed.
      int codigo = Util.parseNumber(tipo);
      if (sb.length() > 0) sb.append("\n");
      sb.append("Referencia: ").append(codigo > 0 ? DocumentType.getName(codigo) : tipo);
      sb.append(" N\u00b0 ").append(r.folio == null ? "" : r.folio);
      if (r.fechaDocRef != null) sb.append(" del ").append(Util.formatoFecha(r.fechaDocRef));
      if (r.razonRef != null && r.razonRef.length() > 0) sb.append(": ").append(r.razonRef);
    }
    return sb.toString();
  }

  public void paint(PrintCanvas gc, int pos)
  {
    int y = pos + 2;
    if (conObs)
    {
      observaciones.paint(gc, y);
      y += observaciones.getHeight(gc, 0);
    }
    if (conRefs) referencias.paint(gc, y);
  }

  public int getHeight(PrintCanvas gc, int ancho)
  {
    int h = 2;
    if (conObs) h += observaciones.getHeight(gc, 0);
    if (conRefs) h += referencias.getHeight(gc, 0);
    return h;
  }
}
