/*
 * Reads a book-submission XML document into detail documents and per-type period totals. parse
 * begins with reset and finds EnvioLibro under the root, in the root's namespace. It then
 * optionally loads each Detalle through DocumentoTributario.cargarDesdeXml and optionally each
 * TotalesPeriodo under ResumenPeriodo. The ex flag is passed to the detail loader and also turns
 * on extra total fields: fixed-asset amounts, tax without credit, non-recoverable VAT, and tobacco
 * and vehicle taxes.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import facturacion.ent.DocTax;
import facturacion.ent.DocumentType;
import facturacion.ent.DocumentTypeTotals;

/**
 * Parsed book submission: details holds one DocumentoTributario per Detalle, and totals holds one
 * DocumentTypeTotals per TotalesPeriodo.
 */
public class EnvioLibro {
  public Vector totals;
  public Vector details;

  public EnvioLibro() {
    reset();
  }
  /**
   * Parses both the details and the totals.
   */
  public EnvioLibro(reutil.DbSession s, byte[] xml, boolean ex) throws Exception {
    reset();
    parse(s,xml,true,true,ex);
  }
  public EnvioLibro(reutil.DbSession s, byte[] xml, boolean conCuerpo, boolean conTotales, boolean ex) throws Exception {
    reset();
    parse(s,xml,conCuerpo,conTotales,ex);
  }
  public void reset() {
    totals = new Vector();
    details = new Vector();
  }
  public void parse(reutil.DbSession s, byte[] xml, boolean conCuerpo, boolean conTotales, boolean ex) throws Exception {
    reset();
    Document doc = reutil.XmlReader.parseDocument(xml);
    Element rootElementAux = doc.getRootElement();
    Namespace root = rootElementAux.getNamespace();
    Element envLibro = rootElementAux.getChild("EnvioLibro",root);

    // With conCuerpo false, details stays empty. The session s is used only by the detail loader.
    if(conCuerpo) {
      Vector detalle = reutil.XmlReader.getChildren(envLibro,"Detalle",root);
      System.out.println("hay "+detalle.size()+" detalles en xml");
      for(int i = 0; i<detalle.size(); i++) {
        Element eDetalle = (Element)detalle.get(i);
        DocumentoTributario dt = new DocumentoTributario();
        dt.cargarDesdeXml(s,eDetalle,root,ex);
        details.add(dt);
      }
    }
    // Returning here keeps totals empty when only the body is wanted.
    if(!conTotales) {
      return;
    }
    Element xResumen = envLibro.getChild("ResumenPeriodo",root);
    Vector totalesPeriodo = new Vector();
    // A missing ResumenPeriodo yields no totals rather than an error.
    if(xResumen!=null) {
      totalesPeriodo = reutil.XmlReader.getChildren(xResumen,"TotalesPeriodo",root);
    }
    System.out.println("hay "+totalesPeriodo.size()+" totales en xml");
    for(int i = 0; i<totalesPeriodo.size(); i++) {
      Element eTotalPeriodo = (Element)totalesPeriodo.get(i);
      DocumentTypeTotals tp = new DocumentTypeTotals( reutil.XmlReader.parseInt(eTotalPeriodo.getChild("TpoDoc",root)) );
      tp.cantidad = reutil.XmlReader.parseInt( eTotalPeriodo.getChild("TotDoc",root) );
      tp.exento = reutil.XmlReader.parseLong( eTotalPeriodo.getChild("TotMntExe",root) );
      tp.neto = reutil.XmlReader.parseLong( eTotalPeriodo.getChild("TotMntNeto",root) );
      tp.iva = reutil.XmlReader.parseLong( eTotalPeriodo.getChild("TotMntIVA",root) );
      tp.ivaFueraPlazo = reutil.XmlReader.parseLong( eTotalPeriodo.getChild("TotIVAFueraPlazo",root) );
      tp.total = reutil.XmlReader.parseLong( eTotalPeriodo.getChild("TotMntTotal",root) );
      if(ex) {
        tp.netoActivoFijo = reutil.XmlReader.parseLong( eTotalPeriodo.getChild("TotMntActivoFijo",root) );
        tp.ivaActivoFijo = reutil.XmlReader.parseLong( eTotalPeriodo.getChild("TotMntIVAActivoFijo",root) );
      }
      // Retention totals are read only for types that DocumentType.hasRetention accepts. Other
      // types keep whatever the DocumentTypeTotals constructor set.
      if( DocumentType.hasRetention( tp.tipo ) ) {
        tp.ivaRetenidoTotal = reutil.XmlReader.parseLong( eTotalPeriodo.getChild("TotIVARetTotal",root) );
        tp.ivaRetenidoParcial = reutil.XmlReader.parseLong( eTotalPeriodo.getChild("TotIVARetParcial",root) );
        tp.ivaNoRetenido = reutil.XmlReader.parseLong( eTotalPeriodo.getChild("TotIVANoRetenido",root) );
      }
      tp.creditoEC = reutil.XmlReader.parseLong( eTotalPeriodo.getChild("TotCredEC",root) );
      tp.ley18211 = reutil.XmlReader.parseLong( eTotalPeriodo.getChild("TotLey18211",root) );

      // Only the amounts of TotOtrosImp entries reach tp, added into impAdicional. For example,
      // two entries of 500 and 300 raise impAdicional by 800.
      Vector tOtrosImp = reutil.XmlReader.getChildren(eTotalPeriodo,"TotOtrosImp",root);
      for(int j = 0; j<tOtrosImp.size(); j++) {
        Element eOtroImp = (Element)tOtrosImp.get(j);
        DocTax oi = new DocTax();
        oi.codigo = reutil.XmlReader.parseString( eOtroImp.getChild("CodImp",root) );
        oi.monto = new BigDecimal( reutil.XmlReader.parseLong( eOtroImp.getChild("TotMntImp",root) ) );
        tp.impAdicional += oi.monto.longValue();
      }
      if(ex) {
        tp.impSinCredito += reutil.XmlReader.parseLong( eTotalPeriodo.getChild("TotImpSinCredito",root) );
        Vector tIvaNoRec = reutil.XmlReader.getChildren(eTotalPeriodo,"TotIVANoRec",root);
        // Non-recoverable VAT entries are summed into ivaNoRec whatever their CodIVANoRec code.
        for(int j = 0; j<tIvaNoRec.size(); j++) {
          Element eIvaNoRec = (Element)tIvaNoRec.get(j);
          reutil.XmlReader.parseInt( eIvaNoRec.getChild("CodIVANoRec",root) );
          long monto = reutil.XmlReader.parseLong( eIvaNoRec.getChild("TotMntIVANoRec",root) );
          tp.ivaNoRec += monto;
        }
        tp.tabPuros = reutil.XmlReader.parseLong( eTotalPeriodo.getChild("TotTabPuros",root) );
        tp.tabCigarrillos = reutil.XmlReader.parseLong( eTotalPeriodo.getChild("TotTabCigarrillos",root) );
        tp.tabElaborado = reutil.XmlReader.parseLong( eTotalPeriodo.getChild("TotTabElaborado",root) );
        tp.impVehiculo = reutil.XmlReader.parseLong( eTotalPeriodo.getChild("TotImpVehiculo",root) );
      }
      // iaoMonto combines the two extra-tax sums; for example, impAdicional 800 and impSinCredito
      // 200 give 1000. With ex false, impSinCredito is not read from the XML, so only its prior
      // value is added.
      tp.iaoMonto = tp.impAdicional + tp.impSinCredito;

      Vector tLiquidaciones = reutil.XmlReader.getChildren(eTotalPeriodo,"TotLiquidaciones",root);
      // Only the first TotLiquidaciones element is read. Its commission net, exempt and VAT values
      // are added to the running fields.
      if(tLiquidaciones.size() > 0) {
        Element eLiquidaciones = (Element)tLiquidaciones.get(0);
        tp.comisionNeto += reutil.XmlReader.parseLong( eLiquidaciones.getChild("TotValComNeto",root) );
        tp.comisionExento += reutil.XmlReader.parseLong( eLiquidaciones.getChild("TotValComExe",root) );
        tp.comisionIva += reutil.XmlReader.parseLong( eLiquidaciones.getChild("TotValComIVA",root) );
      }
      // computeTotals runs last, after every amount is set, and only for types that have a rate.
      if( DocumentType.hasRate( tp.tipo ) ) {
        tp.computeTotals();
      }
      totals.add(tp);
    }
  }
}
