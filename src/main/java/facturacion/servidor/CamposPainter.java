/*
 * Paints the header-fields block: the layout's fixed lines, a box sized to the layout's field
 * rows, and a label, colon and value for each configured header label, dropping some labels by
 * document type or content. getHeight reserves the box height plus six units.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import facturacion.ent.FixedLine;
import facturacion.ent.HeaderLabel;
import facturacion.ent.PrintPosisLayout;

import java.awt.Color;
import java.awt.Font;

import reutil.PrintBlock;
import reutil.PrintCanvas;
import reutil.UtilI;

class CamposPainter
    extends PrintBlock
{

  final PdfFactura pdf;
  CamposPainter(PdfFactura ppdf)
  {
    super();
    pdf = ppdf;
  }

  public void paint(PrintCanvas gc, int pos)
  {
    // imprimir lineas extras
    gc.setColor(Color.black);
    for( int n=0; n<pdf.layout.lineasFijas.size(); n++)
    {
      FixedLine linea = (FixedLine) pdf.layout.lineasFijas.get(n);
      if( linea.color < 0) continue; 
      
      gc.setColor(UtilI.toColor( linea.color));
      gc.drawLine(linea.desdeX, linea.desdeY, linea.hastaX, linea.hastaY);
    }
        
    gc.setColor(Color.black);
    int yInicial = pos;
    // The box runs from the left margin to the page width less both margins; with 4 field rows and
    // lineHeight 11 it is 6 + 44 = 50 high, while getHeight returns 44 + 12 = 56.
    int yFinal = yInicial + 6 + pdf.layout.getFieldRows() *pdf.layout.lineHeight;
    gc.drawRect(pdf.leftMargin, yInicial, pdf.layout.pageWidth - pdf.leftMargin*2, yFinal - yInicial);
  
    
    for( int n=0; n<pdf.layout.textosCabe.size(); n++)
    {
      HeaderLabel etiqueta = (HeaderLabel) pdf.layout.textosCabe.get(n);
                    
      // Field 17 shows only when altName is non-empty and differs, ignoring case, from the
      // receptor's name; field 14 only on guide types, field 16 only on invoice types.
      if( etiqueta.field == 17 && (pdf.document.altName.length() == 0 
          || pdf.document.altName.equalsIgnoreCase(pdf.document.receptor.nombre) ) ) continue;
      
      if( !DocumentType.isGuideType( pdf.document.tipo)
        && etiqueta.field == 14 ) continue;
      
      if( !DocumentType.isInvoiceType(pdf.document.tipo)
        && etiqueta.field == 16 ) continue;

      // Each label sits nFila line heights below the box top, plus one.
      int yPos = yInicial + 1 + etiqueta.nFila *pdf.layout.lineHeight;
      if( etiqueta.negrita == 1) gc.setFont(new Font("Tahoma", Font.BOLD, pdf.layout.labelFontSize));
      else gc.setFont(new Font("Tahoma", Font.PLAIN, pdf.layout.labelFontSize));

      // A non-empty custom label wins over the default label for the field and document type.
      if( etiqueta.etiqueta.length() > 0)
      {
        gc.drawString( etiqueta.etiqueta, etiqueta.xEtiqueta, yPos);
      }
      else gc.drawString( PrintPosisLayout.getFieldLabel( etiqueta.field, pdf.document.tipo), etiqueta.xEtiqueta, yPos);

      gc.setFont(new Font("Tahoma", Font.PLAIN, 9));
      gc.drawString(":", etiqueta.xContenido - 4, yPos);
      String valor = PrintPosisLayout.getFieldValue( pdf.document, etiqueta.field);
      if( pdf.layout.uppercase == 1) valor = valor.toUpperCase();
      // Field 18 shows the owner's prefijo, set after the uppercase step, so the prefix keeps its
      // own case.
      if( etiqueta.field == 18)
        valor = pdf.prefijo;

      // Values of bold labels use plain labelFontSize; the others keep the 9-point plain font set
      // for the colon.
      if( etiqueta.negrita == 1) gc.setFont(new Font("Tahoma", Font.PLAIN, pdf.layout.labelFontSize));
      gc.drawString(valor, etiqueta.xContenido, yPos);
    }
  }

  public int getHeight(PrintCanvas gc, int ancho)
  {
    // cada linea ocupa el alto de linea, mas margen
    return pdf.layout.getFieldRows() * pdf.layout.lineHeight + 12;
  }
}
