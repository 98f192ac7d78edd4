/*
 * Reads a folio-consumption XML document into plain fields: the cover's start and end dates, its
 * correlative and send sequence, and one FolioSummary per Resumen element in resumen. Both
 * constructors and parse begin with reset, so an instance holds only the last document parsed.
 * Every element is looked up in the namespace of the document root. Each summary gets its used and
 * annulled folio ranges before totals are computed for rate-bearing document types.
 */
package facturacion.servidor;

import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import facturacion.ent.DocumentType;
import facturacion.ent.FolioRange;
import facturacion.ent.FolioSummary;

public class ConsumoFolios {
  /**
   * Start and end dates come from FchInicio and FchFinal of the cover. Both are null until a
   * document is parsed.
   */
  public reutil.DateValue fSt;
  public reutil.DateValue fEn;
  public int correlativo;
  public int envio;
  /**
   * Holds FolioSummary objects, one per Resumen element, in document order.
   */
  public Vector resumen;

  public ConsumoFolios() {
    reset();
  }
  public ConsumoFolios(byte[] xml, boolean conFirma) throws Exception {
    reset();
    parse(xml, conFirma);
  }
  public void reset() {
    fSt = null;
    fEn = null;
    correlativo = 0;
    envio = 0;
    resumen = new Vector();
  }
  /**
   * Expects the chain root, ConsumoFolios, DocumentoConsumoFolios, Caratula. The cover is read
   * before the summaries, so a parse that throws part way keeps the fields it had already set.
   */
  public void parse(byte[] xml, boolean conFirma) throws Exception {
    reset();
    Document doc = reutil.XmlReader.parseDocument(xml);
    Element rootElementAux = doc.getRootElement();
    Namespace root = rootElementAux.getNamespace();
    Element consumo = rootElementAux.getChild("ConsumoFolios",root);
    Element doCnFol = consumo.getChild("DocumentoConsumoFolios",root);
    Element caratula = doCnFol.getChild("Caratula",root);

    fSt = reutil.XmlReader.parseDate( caratula.getChild("FchInicio",root) );
    fEn = reutil.XmlReader.parseDate( caratula.getChild("FchFinal",root) );
    correlativo = reutil.XmlReader.parseInt( caratula.getChild("Correlativo",root) );
    envio = reutil.XmlReader.parseInt( caratula.getChild("SecEnvio",root));


    Vector resumenes = new Vector();
    if(doCnFol!=null) {
      resumenes = reutil.XmlReader.getChildren(doCnFol,"Resumen",root);
    }
    System.out.println("hay "+resumenes.size()+" resumenes en xml");
    for(int i = 0; i<resumenes.size(); i++) {
      Element eResumen = (Element)resumenes.get(i);
      FolioSummary fs = new FolioSummary( reutil.XmlReader.parseInt(eResumen.getChild("TipoDocumento",root)) );
      fs.exento = reutil.XmlReader.parseLong( eResumen.getChild("MntExento",root) );
      fs.neto = reutil.XmlReader.parseLong( eResumen.getChild("MntNeto",root) );
      fs.iva = reutil.XmlReader.parseLong( eResumen.getChild("MntIva",root) );
      fs.tasaIva = reutil.XmlReader.parseDouble( eResumen.getChild("TasaIVA",root) );
      fs.monto = reutil.XmlReader.parseLong( eResumen.getChild("MntTotal",root) );
      fs.cuantos = reutil.XmlReader.parseInt( eResumen.getChild("FoliosEmitidos",root) );
      fs.cuantosAnulados = reutil.XmlReader.parseInt( eResumen.getChild("FoliosAnulados",root) );

      // Each RangoUtilizados child becomes a FolioRange with desde from Inicial and hasta from
      // Final, appended in order. The same mapping fills rangosAnulados below.
      Vector rangosU = reutil.XmlReader.getChildren(eResumen,"RangoUtilizados",root);
      System.out.println("hay "+rangosU.size()+" rangos utilizados");
      for(int j = 0; j<rangosU.size(); j++) {
        Element eRangoUtil = (Element)rangosU.get(j);
        FolioRange rango = new FolioRange();
        rango.desde = reutil.XmlReader.parseLong( eRangoUtil.getChild("Inicial",root) );
        rango.hasta = reutil.XmlReader.parseLong( eRangoUtil.getChild("Final",root) );
        fs.rangosUsados.add(rango);
      }
      Vector rangosA = reutil.XmlReader.getChildren(eResumen,"RangoAnulados",root);
      System.out.println("hay "+rangosA.size()+" rangos anulados");
      for(int j = 0; j<rangosA.size(); j++) {
        Element eRangoAnul = (Element)rangosA.get(j);
        FolioRange rango = new FolioRange();
        rango.desde = reutil.XmlReader.parseLong( eRangoAnul.getChild("Inicial",root) );
        rango.hasta = reutil.XmlReader.parseLong( eRangoAnul.getChild("Final",root) );
        fs.rangosAnulados.add(rango);
      }
      // Totals are derived only for types that DocumentType.hasRate accepts, and only after all
      // ranges are attached. Other types keep just the amounts read from the XML.
      if( DocumentType.hasRate( fs.tipo ) ) {
        fs.computeTotals();
      }
      resumen.add(fs);
    }
  }
}
