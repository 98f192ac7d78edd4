/*
 * Builds and writes the PDF of a tax document. The constructor loads the company data, the print
 * layout, a default style and up to three logos for the session's company. setDocument stores the
 * document, and build reads the signed stamp and the origin document from the database and then
 * composes two BlockPages, one for the original and one for the copy, from the same sequence of
 * painters. writePdf creates an iText Document of the layout's page size and renders the original
 * pages and then the copy page, each onto a PdfTemplate through its Graphics2D; setPages must be
 * called first, since writePdf uses both the page count and the copy flag.
 */
package facturacion.servidor;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import facturacion.ent.ConfigImpresionCotizacion;
import facturacion.ent.CruceGuiaRecepcion;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentType;
import facturacion.ent.PrintPosisLayout;
import facturacion.ent.Product;
import facturacion.ent.Referencia;
import facturacion.ent.TaxDocument;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.Vector;

import javax.swing.JDialog;

import reutil.Alignment;
import reutil.BlockPages;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.PrintCanvas;
import reutil.PrintStyle;
import reutil.StampBarcode;
import reutil.TableBlock;
import reutil.TableView;
import reutil.TextBlock;
import reutil.Util;
import reutil.UtilI;

public class PdfFactura
{

  public PrintPosisLayout layout;

  BufferedImage logoDtes;
  private BufferedImage logoCentro;

  BufferedImage logoProvs;

  public int leftMargin = ConfigImpresionCotizacion.toPoints(11);
  public int topMargin = ConfigImpresionCotizacion.toPoints(15);
  private JDialog dialog;
  TaxDocument document;
  /**
   * Signed stamp text found by build; every rendered page gets a barcode of it when non-null.
   */
  String verificacion = null;
  
  public BlockPages pagesOriginal, pagesCopy;
  private int pageCount = 1;
  private boolean hasCopy = false;

  DocumentRecord companyInfo;
  private PrintStyle style;
  
  public boolean isCopy = false;
  public boolean isPrinted = false;

  /**
   * Defaults are one page and no copy.
   */
  public void setPages(int pages, boolean copy)
  {
    pageCount = pages;
    hasCopy = copy;
  }


  /**
   * Counts the copy as one more page: with pages = 2 and a copy this is 3, and renderPage uses
   * this value minus one to select the copy.
   */
  public int getPageCount()
  {
    int n = pageCount;
    if (hasCopy) n++;
    return n;
  }


  public void setDocument(TaxDocument d)
      throws Exception
  {
    document = d;
    build();
  }


  /**
   * Needs layout and document set. The session is opened only for the lookups and closed on both
   * the normal and the failing path, where the error is rethrown; the page sets are built
   * afterwards.
   */
  public void build()
      throws Exception
  {
    try
    {
      DbHelper.open(session);
      // Without a firmaTimbre any earlier stamp is cleared, so no barcode is printed.
      if(document.firmaTimbre.length() > 0){
        verificacion = DteServicio.buscarTedFirmado(session, document.numero, document.tipo);
      }else{
        verificacion = null;
      }
      
      // cargar documento de origen si el layout lo requiere
      if( layout.hasOption(10))
      {
        // Under layout option 10, invoice and guide types get their origin document as
        // type-name-and-number text; other types leave originDocument unchanged.
        if(DocumentType.isInvoiceType(document.tipo))
        {
          document.originDocument = originText(InvoiceService.find(session, Util.parseLong(document.internalId), 3));
        } else if(DocumentType.isGuideType(document.tipo))
        {
          document.originDocument = originText(GuiaDespachoDao2.cargarGuia(session, Util.parseLong(document.internalId), 3));
        }
      }
      
      if(DocumentType.isGuideType(document.tipo))
      {
      }
      DbHelper.close(session);
    } catch (Exception err)
    {
      DbHelper.close(session);
      throw err;
    }

    // Each BlockPages gets its own list of new painter instances; alignBottom > 0 sets both to
    // bottom alignment.
    Vector vector = new Vector();
    addBlocks(vector, false);
    pagesOriginal = new BlockPages(vector, topMargin, layout.pageHeight - topMargin);
    Vector vector2 = new Vector();
    addBlocks(vector2, true);
    pagesCopy = new BlockPages(vector2, topMargin, layout.pageHeight - topMargin);
    if( layout.alignBottom > 0)
    {
      pagesOriginal.setAlignment(Alignment.BOTTOM);
      pagesCopy.setAlignment(Alignment.BOTTOM);
    }
  }

  DbSession session = null;
  String prefijo = "";

  public PdfFactura(DbSession ses) throws Exception
  {
    session = ses;
    companyInfo = CompanyInfoRepository.load(session);
    layout = PosisImpDao.load(session);
    layout.prepare();

    // create default style
    PrintStyle ps = new PrintStyle();
    ps.fontName = "Tahoma";
    ps.fontStyle = Font.BOLD;
    ps.fontSize = 9;
    setStyle(ps);

    // The relative path resolves against the working directory under datos, the company RUT folder
    // and logos, with the extensions listed as jpg;jpeg;png; the centre logo is rotated 90 degrees
    // once here, so paintPage draws it as stored.
    String ruta = "datos"+File.separator+"emp_"+session.companyRut+File.separator+"logos"+File.separator;
    logoDtes = Util.loadImage(ruta+"logo_dtes", "jpg;jpeg;png" );
    logoProvs= Util.loadImage(ruta+"logo_dtes_provs", "jpg;jpeg;png" );
    logoCentro = Util.loadImage(ruta+"logo_dtes_centro", "jpg;jpeg;png" );
    if( logoCentro != null) logoCentro = UtilI.rotate(logoCentro, 90);
    c();
  }

  private void c()
  {
  }

  public void setStyle(PrintStyle ps)
  {
    style = ps.copy();
  }

  /**
   * List order is print order: top block, header fields, totals, detail table, notes, the footer
   * note when footerNote is non-empty, and the footer; trueCopy reaches only PiePainter.
   */
  private void addBlocks(Vector v, boolean trueCopy)
  {
    CabeceraPainter cabecera = new CabeceraPainter(this);
    CamposPainter campos = new CamposPainter(this);
    TotalesPainter totales = new TotalesPainter(this);
    NotasPainter notes = new NotasPainter(this);
    PiePainter footer = new PiePainter(this, new Boolean(trueCopy));

    if (layout.uppercase == 1) // mostrar datos usuario mayuscula?
      ;
    v.add(cabecera);
    v.add(campos);
    v.add(totales);

    addHeaderTable(v);
    v.add(notes);
    
    if(layout.footerNote.length() > 0)
    {
      int x = leftMargin + layout.scale(1);
      int w = layout.pageWidth - leftMargin - layout.scale(1);
      TextBlock note = new TextBlock(x, w);
      note.setFont(new Font("Tahoma", Font.PLAIN, layout.footerNoteSize ));
      note.setText(layout.footerNote);
      note.setAlignment(Alignment.BOTTOM);
      v.add(note);
    }

    v.add(footer);
  }

  /**
   * Builds the bordered detail table from an expanded copy of the document lines, eleven text
   * cells per row, then hides, sizes and aligns columns and wraps it in a TableView that fills the
   * block.
   */
  private void addHeaderTable(Vector v)
  {    
    TableBlock header = new TableBlock(leftMargin,
      layout.pageWidth - leftMargin);
    header.setBorder(true);
    header.setFonts(new Font(layout.fontName, Font.BOLD, 10),
       new Font(layout.fontName, Font.PLAIN, layout.detailFontSize ));
   
    DetalleDocumento d;
    String colsHeaders[] =
        { "N\u00b0", "C\u00f3digo", "Cantidad", "Unidad", "Dimensiones", "M2", "Descripci\u00f3n", "Precio U.", "%desc", "valor desc", "Total" };
    DataTable table = new DataTable();


    DetalleDocumento itemFaltante;
    Vector details = new Vector();
    // esto para que aparezcan las habitaciones
    details.addAll( document.getDetails());
    
    long precioHabitacion = 0;
    int nuevaHabitacion = -1;
    
    // Consecutive lines tied to the same room through a lodging guide are summed, and after the
    // last of them a tipo 10 row naming the room with that sum is inserted and skipped. Example: A
    // (room 5, 100), B (room 5, 50), C (room 7, 30) becomes A, B, room 5 row 150, C, room 7 row
    // 30.
    for (int i = 0; i < details.size(); i++)
    {      
      DetalleDocumento detalle = (DetalleDocumento) details.get(i);
      if(detalle.crucesGR.size() > 0 
          && detalle.crucesGR.get(0).docType == DocumentType.LODGING_GUIDE )
      {
        CruceGuiaRecepcion cruce = detalle.crucesGR.get(0);
        if( cruce.roomId != nuevaHabitacion) 
        {
          precioHabitacion = detalle.precioTotal.longValue();
          nuevaHabitacion = cruce.roomId;
        } 
        else 
        {
          precioHabitacion += detalle.precioTotal.longValue();
        }
        // ver si el siguente item tengo un servicio de la misma habitacion
        DetalleDocumento sig = null;
        if( i != details.size() - 1) sig = (DetalleDocumento) details.get(i+1);
        if( sig == null 
            || sig.crucesGR.size() == 0 
            || sig.crucesGR.get(0).docType != DocumentType.LODGING_GUIDE
            || sig.crucesGR.get(0).roomId != nuevaHabitacion)
        {
          DetalleDocumento item = new DetalleDocumento();
          item.tipo = 10;
          item.descripcion = "            Habitaci\u00f3n:      "+cruce.roomName;
          item.precioTotal = new BigDecimal(precioHabitacion);
          // agregar como fila especial de charge
          details.insertElementAt( item, i+1);
          
          i++;
          precioHabitacion = 0;
        }
      } 
      else 
      {
        precioHabitacion = 0;
        nuevaHabitacion = 0;
      }
    }

    // When there are no lines, one quantity-1 line is put first: the document description in
    // description-only mode, or for an annulling credit note "ANULA" with the type name and folio
    // of the last reference, which must exist.
    if( DocumentType.allowsDescriptionOnly(document.tipo) 
      && document.mode == TaxDocument.MODE_DESCRIPTION
      && document.detalles.size() == 0)
    {
      itemFaltante = new DetalleDocumento();
      itemFaltante.cantidad = BigDecimal.ONE;
      itemFaltante.descripcion = document.descripcion; // debiera existir una descripción
      details.insertElementAt(itemFaltante, 0);
    } 
    else if(DocumentType.isCreditNote(document.tipo) 
      && document.mode == TaxDocument.MODE_ANNUL 
      && details.size() == 0)
    {
      itemFaltante = new DetalleDocumento();
      itemFaltante.cantidad = BigDecimal.ONE;
      itemFaltante.descripcion = "ANULA "+DocumentType.getName(reutil.Util.parseNumber(((Referencia)document.referencias.lastElement()).tipoDoc))+" N\u00b0"+((Referencia)document.referencias.lastElement()).folio;
      details.insertElementAt(itemFaltante, 0);
    }

    for( int i=0; i<details.size(); i++)
    {
      d = (DetalleDocumento) details.get(i);      
      // tipo 10 rows show only a description; the first line that is neither that nor an item ends
      // the table, dropping every line after it.
      if( d.tipo == 10 )
      {
        // fila de tipo charge con descripción
        table.addRow(new Object[] {"", "", "", "", "", "", d.descripcion, "", "", "", ""});
      }    
      else if( !Product.isItem(d.tipo)) 
      {
        // mostrar solo items
        break;
      } 
      else 
      {

        Vector fila = new Vector();
        // Numbers come from the position in the expanded list, so inserted room rows use up
        // numbers too: in the example above C gets 4.
        fila.add(""+(details.indexOf(d)+1));     
        fila.add(d.codigo);
        String cant; 
        // rellenar con cero a la izq. si menor a 10
        if(d.cantidad.compareTo(new BigDecimal(10)) < 0 )
        {
          cant = "0"+Util.format(Util.round(d.cantidad, DataTable.QUANTITY_DECIMALS));
        } 
        else 
        {      
          cant = Util.format(Util.round(d.cantidad, DataTable.QUANTITY_DECIMALS));
        }
        
        fila.add( cant);
        if( d.unidad.length() > 0)
        {
          fila.add(d.unidad);
        } 
        else 
        {
          fila.add("");
        }
        // Zero width puts the free dimensiones text with an empty M2; otherwise width x alto in
        // cms or m and the rounded square metres, zero-padded below 10. Both columns are hidden
        // further down.
        if(d.width.compareTo(BigDecimal.ZERO) == 0 )
        {         
          fila.add( d.dimensiones);
          fila.add( "");
        }
        else 
        {
          String cmp = Util.formatDecimal(d.width) +" x "+Util.formatDecimal(d.alto);
          String dimension;
          if( d.tipoDimensiones == DetalleDocumento.CENTIMETERS) 
          {
            dimension = cmp + " cms";
          }
          else // metros
          {
            dimension = cmp +" m";
          }
          
          String m2 = Util.format(Util.round(d.cantidadM2, 0));
          if( d.cantidadM2.compareTo(new BigDecimal(10)) < 0 ) m2 = "0"+m2;
          fila.add( dimension);
          fila.add( m2);
        } 
        fila.add(d.formatDescription(document.descriptionMode));        
        
        
        // Amounts are formatted with the document's decimals and PRICE_DECIMALS; showCurrencySign
        // = 1 adds "$", and discount cells also get a leading "-".
        String precioUnit = Util.formatAmount(d.precio,  document.decimals,  DataTable.PRICE_DECIMALS);
        if( layout.showCurrencySign == 1 ) precioUnit = "$"+ precioUnit;
        fila.add( precioUnit);
        
        if( d.porcDescuento.compareTo(BigDecimal.ZERO) != 0 ) 
        {
          fila.add( "-"+Util.formatScaled(d.porcDescuento, 0) +"%"); 
        } else 
        {         
          fila.add( "");
        }
        
        if( d.montoDescuento.compareTo(BigDecimal.ZERO) != 0 )
        {
          String precioDesc = Util.formatAmount(d.montoDescuento, document.decimals, DataTable.PRICE_DECIMALS);
          if( layout.showCurrencySign == 1 ) precioDesc = "$"+ precioDesc;
          fila.add( "-"+precioDesc);
        } 
        else
        {

          fila.add( "");
        }
        String total = Util.format(Util.roundAmount(d.precioTotal, document.decimals));
        if( layout.showCurrencySign == 1 ) total = "$"+total;
        fila.add( total);
        table.appendRow(fila);
      }
       
    }
    table.setHeaders(colsHeaders);
    table.setWrap(1, true);
    table.setWrap(6, true);
    
    
    // Widths follow the eleven headers in order; the code column is 0 when codes are off, and the
    // description's 1 is widened by fitColumns.
    int nroTamCol = layout.codeColumnWidth;
    if( layout.showCode == 0) nroTamCol = 0;
    
    if( layout.detailFontSize <= 8 ) 
      table.setWidths( new int[] {8, nroTamCol, 20, 17, 31, 20, 1, 22, 16, 21, 22});
    else if( layout.detailFontSize == 9)
      table.setWidths( new int[] {8, nroTamCol, 21, 18, 34, 22, 1, 24, 16, 23, 24});
    else 
      table.setWidths( new int[] {8, nroTamCol, 22, 19, 37, 24, 1, 25, 16, 23, 25});
      
    // agregar tipo columnas alineación
    table.setAlignments(new int[] {Util.CENTER, Util.CENTER, Util.CENTER, Util.CENTER, Util.CENTER, Util.CENTER, 
      Util.LEFT, Util.RIGHT, Util.RIGHT, Util.RIGHT, Util.RIGHT });
    // Columns hide by layout switches and by what the document holds; Dimensiones and M2 are
    // always hidden, and the unit price is hidden for types that hide it.
    if( layout.showLineNumber == 0) table.setHidden("N\u00b0", true);
    if( layout.showCode == 0 || !document.hasCodes()) table.setHidden("C\u00f3digo", true);
    if( !document.hasUnits()) table.setHidden("Unidad", true);
    if( layout.showDiscountPercent == 0 || !document.hasDiscountPercent()) table.setHidden("%desc", true);
    if( !document.hasDiscountAmount()) table.setHidden("valor desc", true);
    table.setHidden("Dimensiones", true);
    table.setHidden("M2", true);
    
    // se oculta campo precio unitario
    if( DocumentType.hidesUnitPrice(document.tipo))
    {
      table.setHidden("Precio U.", true);
    }
    
    // determinar el ancho de la columna descripción
    // agregar titulo columna
    Vector headers = new Vector();
    headers.add("Descripci\u00f3n");
    table.fitColumns(headers, header.right - header.left);
    // descripción en mayúscula si corresponde
    table.setUppercase(table.indexOf("Descripci\u00f3n"), layout.uppercase == 1);
    TableView tabla = new TableView(table);
    tabla.setX( header.left);
    tabla.minRows = layout.detailRows;
    if( details.size() == 0) tabla.minRows = 0;
    if( layout.drawGrid == 1) tabla.setBorderStyle( TableView.GRID);

    header.setTable(tabla);
    tabla.setFillMode(TableView.FILL);
    v.add(header);

  }

  /**
   * Pages below pageCount come from the original set; any higher number paints page 0 of the copy
   * set.
   */
  private void paintPage(Graphics2D g, PrintCanvas canvas, int nPagina)
  {
    if(g==null) UtilI.showMessage(dialog, "es null, nPagina="+nPagina);
    canvas.graphics = g;
    if( g != null) 
    {         
      // The centre logo goes down before the blocks so they draw over it. Its top is mid-page
      // minus half its height plus 80, pulled up so its bottom stays above the line at pageHeight
      // - scale(65): with page 842, logo 200 and scale returning its argument, the limit is 777
      // and the top is 421 - 100 + 80 = 401, so no clamp.
      if( logoCentro != null )
      {
        int alto = logoCentro.getHeight();
        int posNoImprimible = layout.pageHeight - layout.scale(65);
        canvas.setColor(Color.black);
        canvas.drawLine(0, posNoImprimible, layout.pageWidth, posNoImprimible);
        int posFinal = layout.pageHeight/2 - alto/2 + 80;
        if( posFinal + alto > posNoImprimible ) posFinal = posNoImprimible - alto;
        canvas.drawImage( logoCentro, layout.pageWidth/2 - logoCentro.getWidth()/2, posFinal);
      }
      canvas.setColor(Color.black);
      
      if( nPagina < pageCount) pagesOriginal.paint(g, topMargin, nPagina);
      else pagesCopy.paint(g, topMargin, 0);
    }
    
    else
    {
      canvas.begin( g);
      if( nPagina < pageCount) pagesOriginal.paint(g, topMargin, nPagina);
      else pagesCopy.paint(g, topMargin, 0);
      if( g != null) canvas.end(g);
    }
  }


  public static void writePdf( File archSalida, PdfFactura dteImp) throws Exception
  {
    
    int w = dteImp.layout.pageWidth;
    int h = dteImp.layout.pageHeight;

    Document documento;
    documento = new Document( new Rectangle( w, h));

    PdfWriter pdfWriter = PdfWriter.getInstance(documento, new FileOutputStream(archSalida));

    documento.open();
    PdfContentByte canvas = pdfWriter.getDirectContent();


    for (int pageNro = 0; pageNro < dteImp.pageCount; pageNro++)
    {
      if( pageNro > 0) documento.newPage();
      renderPage( dteImp, documento, canvas, false, pageNro);
    }
    
    if( dteImp.hasCopy)
    {
      if( dteImp.pageCount > 0) documento.newPage();
      renderPage(dteImp, documento, canvas, true, 0);
    }
    documento.close();
  }
  
  
  /**
   * BlockPages reads its static pdfContent and pageHeight while painting, so they are set just
   * before and pdfContent is cleared after. For the copy, nPagina becomes getPageCount() - 1,
   * which equals pageCount and so selects the copy set.
   */
  private static void renderPage( PdfFactura dteImp, Document documento, PdfContentByte canvas, boolean trueCopy, int pagina) throws Exception
  {
    System.out.println("pintarPaginaPDF");
    PdfTemplate templcanvas
        = canvas.createTemplate(dteImp.layout.pageWidth, dteImp.layout.pageHeight);

    Graphics2D boxG2D = templcanvas.createGraphics(dteImp.layout.pageWidth, dteImp.layout.pageHeight,
        new DefaultFontMapper());


    BlockPages.pdfContent = canvas;
    BlockPages.pageHeight = dteImp.layout.pageHeight;


    int nPagina = pagina;
    if( trueCopy ) nPagina = dteImp.getPageCount() - 1;
    dteImp.paintPage(boxG2D, new PrintCanvas(dteImp.style), nPagina);

    // The barcode is drawn through documento at a scaled position and size, not on the template.
    if(dteImp.verificacion != null)
    {
      StampBarcode verifBtf = new StampBarcode().setData(dteImp.verificacion);
      verifBtf.draw(documento, dteImp.layout.scale(20), dteImp.layout.scale(22), 
          dteImp.layout.scale(64), dteImp.layout.scale(27));
    }

    // Disposing the Graphics2D makes iText write the painted content into the template, which is
    // then placed at the page origin.
    boxG2D.dispose();


    canvas.addTemplate(templcanvas, 0, 0);
    BlockPages.pdfContent = null;
  }



  /** The "Doc. origen" text of an origin document: its type name and number; empty when there is none. */
  static String originText(TaxDocument origen)
  {
    if (origen == null) return "";
    return DocumentType.getName(origen.tipo) + " N\u00b0 " + origen.numero;
  }

  /**
   * Converts the guide with toTaxDocument and reuses the TaxDocument form; null still gives an
   * empty string.
   */
  static String originText(facturacion.ent.GuiaDespacho origen)
  {
    return origen == null ? "" : originText(origen.toTaxDocument());
  }

}
