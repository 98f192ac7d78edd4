/*
 * Paints the top block of the printed tax document. It draws the optional company logo first, then
 * a double-ruled frame holding the company RUT, the document-type title and the folio number, then
 * the SII office line under the frame, and finally the layout's free-positioned texts. All data
 * comes from the shared PdfFactura, and getHeight repeats paint's geometry so the reserved height
 * covers the frame, the texts and the logo.
 */
package facturacion.servidor;

import facturacion.ent.PrintPosisLayout;
import facturacion.ent.PrintText;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Vector;

import reutil.PrintBlock;
import reutil.PrintCanvas;
import reutil.Util;
import reutil.UtilI;

class CabeceraPainter
    extends PrintBlock
{

  /**
   * Owner whose layout, session, document and logo are read on every call; it is set once in the
   * constructor.
   */
  final PdfFactura pdf;

  CabeceraPainter(PdfFactura ppdf)
  {
    super();
    pdf = ppdf;
  }

  public void paint(PrintCanvas gc, int pos)
  {
    
    // Frame origin and size in layout units passed through scale; getHeight repeats startY and
    // frHeight, so both places must change together.
    int startX = pdf.layout.scale(145);
    int startY = pdf.layout.scale(14);
    int frWidth = pdf.layout.scale(60);
    int frHeight = pdf.layout.scale(32);

    // imprimir logo primero, para que no se apoyen los textos de la descripción
    if( pdf.layout.printLogo == 1) // imprimir logo?
    {
      if (pdf.logoDtes != null)
      {
        // A logo wider than logoMaxWidth or taller than logoMaxHeight is drawn scaled to fit that
        // box; a smaller one is drawn at its natural size at (logoX, logoY).
        if( pdf.logoDtes.getWidth() > pdf.layout.logoMaxWidth || pdf.logoDtes.getHeight() > pdf.layout.logoMaxHeight )
        {
          Dimension tam = Util.scaleToFit( pdf.logoDtes, pdf.layout.logoMaxWidth, pdf.layout.logoMaxHeight);
          gc.drawScaledImage( pdf.logoDtes, pdf.layout.logoX, pdf.layout.logoY, tam.width, tam.height);
        }
        else gc.drawImage( pdf.logoDtes, pdf.layout.logoX, pdf.layout.logoY);
      }     
    }
    
    // Colour mode 3 prints the frame's texts in black; every other mode prints them in red.
    if( pdf.layout.colorMode != 3 )
    {
    // imprimir General Impuestos Internos y tipo de documento
      gc.setColor(Color.RED);
    } 
    else 
    {
      gc.setColor(Color.BLACK);
    }

    gc.setFont(new Font("Tahoma", Font.BOLD, 11));
    String rut = "R.U.T.: "+pdf.session.companyRut;
    int ancho = UtilI.textWidth( rut, gc);
    // (startX + startX + frWidth)/2 is the frame's midpoint, so each text is centred on it: if
    // scale returned its argument, the midpoint is (145+145+60)/2 = 175 and a text 40 wide starts
    // at x = 155.
    int startXText = (startX + startX + frWidth)/2 - ancho/2;
    gc.drawString(rut, startXText,  startY + pdf.layout.scale( 6));
    
    // getTitleLines must return at least one line, because any size other than 1 reads indexes 0
    // and 1; one line is drawn at scale(16)+2, two at scale(13)+2 and scale(19)+2, and lines after
    // the second are not drawn.
    Vector iLineas = PrintPosisLayout.getTitleLines(pdf.document.tipo);
    if( iLineas.size() ==  1)
    {
      String iLinea1 = (String) iLineas.get(0);
      ancho = UtilI.textWidth( iLinea1, gc);
      startXText = (startX + startX + frWidth)/2 - ancho/2;
      gc.drawString( iLinea1, startXText,  startY + pdf.layout.scale( 16) + 2);
    } else 
    {
      String iLinea1 = (String) iLineas.get(0);
      String iLinea2 = (String) iLineas.get(1);
      
      ancho = UtilI.textWidth( iLinea1, gc);
      startXText = (startX + startX + frWidth)/2 - ancho/2;
      gc.drawString( iLinea1, startXText,  startY + pdf.layout.scale( 13) + 2);
      
      ancho = UtilI.textWidth( iLinea2, gc);
      startXText = (startX + startX + frWidth)/2 - ancho/2;
      gc.drawString( iLinea2, startXText,  startY + pdf.layout.scale( 19) + 2 );      
    }

    {
      String parteFK = Util.formatFolio( pdf.document.numero);
      String nroDoc = "N\u00b0 "+parteFK; 
      ancho = UtilI.textWidth( nroDoc, gc);
      startXText = (startX + startX + frWidth)/2 - ancho/2;
      gc.drawString(nroDoc, startXText, startY + pdf.layout.scale( 28));
    }

    // imprimir resolucion SII
    String resolucion = "S.I.I. - "+pdf.layout.siiOffice;
    ancho = UtilI.textWidth( resolucion, gc);
    startXText = (startX + startX + frWidth)/2 - ancho/2;
    gc.drawString(resolucion, startXText, startY + frHeight + pdf.layout.scale( 5));
        
    
    // cuadro
    if( pdf.layout.colorMode != 1 ) 
    {
      gc.setColor(Color.BLACK);
    }
    else 
    {
      gc.setColor(Color.RED);
    }
    gc.drawRect(startX, startY, frWidth, frHeight);
    // A second rectangle inset one unit on each side doubles the outline.
    gc.drawRect(startX + 1, startY + 1, frWidth - 2, frHeight - 2 );

    int i = startY + frHeight;
    
    i += pdf.layout.scale( 5);

    gc.setColor( Color.black);
    for( int n=0; n<pdf.layout.textosArriba.size(); n++)
    {
      PrintText m = (PrintText) pdf.layout.textosArriba.get(n);
      // Texts with a negative colour are skipped; the others are drawn in Tahoma at their own
      // size, bold when bold is 1, two units right of their x.
      if( m.color < 0 ) continue;
      gc.setColor(UtilI.toColor( m.color));
      if( m.bold == 1) gc.setFont(new Font("Tahoma", Font.BOLD, m.size));
      else gc.setFont(new Font("Tahoma", Font.PLAIN, m.size));
      gc.drawString(m.text, m.x + 2, m.y);
      if( m.y > i) i = m.y;
    }
    
    
  }

  public int getHeight(PrintCanvas gc, int ancho)
  {
    int i = 0;

    int startY = pdf.layout.scale( 14);
    int frHeight = pdf.layout.scale( 32);

    // Logo bottom counts only when a logo is printed and loaded; an oversized logo counts with its
    // fitted height.
    int logoHeight = 0;
    if( pdf.layout.printLogo == 1) // imprimir logo?
    {
      if (pdf.logoDtes != null)
      {
        if( pdf.logoDtes.getWidth() > pdf.layout.logoMaxWidth || pdf.logoDtes.getHeight() > pdf.layout.logoMaxHeight )
        {
          Dimension tam = Util.fitDimension( pdf.logoDtes.getWidth(), pdf.logoDtes.getHeight(), pdf.layout.logoMaxWidth, pdf.layout.logoMaxHeight);
          logoHeight = pdf.layout.logoY + tam.height;
        }
        else logoHeight = pdf.layout.logoY + pdf.logoDtes.getHeight();
      }           
    }
    i = startY + frHeight + pdf.layout.scale( 5);
    if( pdf.layout.getField( 15) == null ) i += pdf.layout.scale( 9);
    for( int n=0; n<pdf.layout.textosArriba.size(); n++)
    {
      PrintText m = (PrintText) pdf.layout.textosArriba.get(n);
      if( m.y > i) i = m.y;
    }

    if( logoHeight > i ) i = logoHeight;    
    // The result is the lowest of frame bottom plus scale(5) (plus scale(9) more when field 15 is
    // absent), any free text's y and the logo bottom, plus scale(4), less topMargin. With scale
    // returning its argument and field 15 present: 14+32+5 = 51, a text at y 60 raises it to 60,
    // giving 64 - topMargin.
    return i + pdf.layout.scale( 4) - pdf.topMargin;
  }
}
