/*
 * Holds one tax document's summary amounts and fills them from an XML element whose child tags
 * (NroDoc, MntNeto, OtrosImp, Liquidaciones and so on) map to the fields. cargarDesdeXml starts
 * from reiniciar, reads the common fields, reads purchase-only fields when esCompra is set and
 * withheld-VAT fields when DocumentType says the type carries them, looks up each OtrosImp code
 * through TaxDataAccess, and finally negates the totals for credit, return and cancellation types.
 * valoresAbsolutos makes all amounts positive again, including those in both item lists.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Vector;

import org.jdom.Element;
import org.jdom.Namespace;

import facturacion.ent.AdditionalItem;
import facturacion.ent.DocTax;
import facturacion.ent.DocumentType;
import facturacion.ent.Impuesto;
import reutil.DateValue;
import reutil.DbSession;
import reutil.Util;
import reutil.XmlReader;

public class DocumentoTributario {
  public long numeroDocumento;
  public int tipoDocumento;
  public String rutDocumento;
  public String razonSocial;
  public DateValue fechaDocumento;
  public long montoExento;
  public long montoNeto;
  public long montoIva;
  public long ivaFueraPlazo;
  //IVA No Recuperable:
  public long ivaNoRecuperableTotal;
  public long ivaUsoComun;
  //Montos relativos al documento:
  public long montoTotal;
  public long montoActivoFijo;
  public long ivaActivoFijo;
  public long ivaRetenidoTotal;
  public long ivaRetenidoParcial;
  public long ivaNoRetenido;
  public long ley18211;
  public long otrosImpuestosTotal;
  public long montoSinCredito;
  public long totalImpuestos;
  public long creditoEc;
  //Liquidación en el documento
  public String rutEmisorLiquidacion;
  public long valorComisionNeto;
  public long valorComisionExento;
  public long valorComisionIva;
  /**
   * Vector of DocTax built from OtrosImp entries whose code matched a known tax.
   */
  public Vector listaImpuestos;
  //Lista de items de IVA No Recuperable
  public Vector listaIvaNoRecuperable;
  public long tabacoPuros;
  public long tabacoCigarrillos;
  public long tabacoElaborado;
  public long impuestoVehiculo;

  /**
   * Starts with every amount at zero, texts empty, the date null and both lists empty.
   */
  public DocumentoTributario() {
    reiniciar();
  }

  public void reiniciar() {
    numeroDocumento = 0;
    tipoDocumento = 0;
    rutDocumento = "";
    razonSocial = "";
    fechaDocumento = null;
    montoExento = 0;
    montoNeto = 0;
    montoIva = 0;
    ivaFueraPlazo = 0;
    ivaNoRecuperableTotal = 0;
    ivaUsoComun = 0;
    montoTotal = 0;
    montoActivoFijo = 0;
    ivaActivoFijo = 0;
    ivaNoRetenido = 0;
    ivaRetenidoParcial = 0;
    ivaRetenidoTotal = 0;
    ley18211 = 0;
    otrosImpuestosTotal = 0;
    montoSinCredito = 0;
    totalImpuestos = 0;
    creditoEc = 0;
    rutEmisorLiquidacion = "";
    valorComisionIva = 0;
    valorComisionExento = 0;
    valorComisionNeto = 0;
    listaImpuestos = new Vector();
    listaIvaNoRecuperable = new Vector();
    impuestoVehiculo = 0;
    tabacoElaborado = 0;
    tabacoCigarrillos = 0;
    tabacoPuros = 0;
  }

  /**
   * Replaces every amount with its absolute value, including each DocTax's monto, montoRetenido
   * and montoAdicional and each AdditionalItem's monto, which undoes the negation applied to
   * credit-type documents.
   */
  public void valoresAbsolutos() {
    montoExento = Math.abs(montoExento);
    montoNeto = Math.abs(montoNeto);
    montoIva = Math.abs(montoIva);
    ivaFueraPlazo = Math.abs(ivaFueraPlazo);
    ivaNoRecuperableTotal = Math.abs(ivaNoRecuperableTotal);
    ivaUsoComun = Math.abs(ivaUsoComun);
    montoTotal = Math.abs(montoTotal);
    montoActivoFijo = Math.abs(montoActivoFijo);
    ivaActivoFijo = Math.abs(ivaActivoFijo);
    ivaRetenidoTotal = Math.abs(ivaRetenidoTotal);
    ivaRetenidoParcial = Math.abs(ivaRetenidoParcial);
    ivaNoRetenido = Math.abs(ivaNoRetenido);
    ley18211 = Math.abs(ley18211);
    otrosImpuestosTotal = Math.abs(otrosImpuestosTotal);
    montoSinCredito = Math.abs(montoSinCredito);
    totalImpuestos = Math.abs(totalImpuestos);
    creditoEc = Math.abs(creditoEc);
    valorComisionNeto = Math.abs(valorComisionNeto);
    valorComisionExento = Math.abs(valorComisionExento);
    valorComisionIva = Math.abs(valorComisionIva);
    for (int i=0; i<listaImpuestos.size(); i++) {
      DocTax impuesto = (DocTax) listaImpuestos.get(i);
      impuesto.monto = impuesto.monto.abs();
      impuesto.montoRetenido = impuesto.montoRetenido.abs();
      impuesto.montoAdicional = impuesto.montoAdicional.abs();
    }
    for (int i=0; i<listaIvaNoRecuperable.size(); i++) {
      AdditionalItem item = (AdditionalItem) listaIvaNoRecuperable.get(i);
      item.monto = Math.abs(item.monto);
    }
    tabacoPuros = Math.abs(tabacoPuros);
    tabacoCigarrillos = Math.abs(tabacoCigarrillos);
    tabacoElaborado = Math.abs(tabacoElaborado);
    impuestoVehiculo = Math.abs(impuestoVehiculo);
  }

  /**
   * Reloads this object from one document element. reiniciar runs first so nothing from a previous
   * document survives, which also makes the += on the commission fields start from zero.
   */
  public void cargarDesdeXml(DbSession sesion, Element element, Namespace namespace, boolean esCompra) throws SQLException {
    reiniciar();

    numeroDocumento = XmlReader.leerLong(element.getChild("NroDoc", namespace));
    tipoDocumento = XmlReader.leerInt(element.getChild("TpoDoc", namespace));
    rutDocumento = XmlReader.leerTexto(element.getChild("RUTDoc", namespace));
    rutDocumento = Util.formatearRut(rutDocumento);
    razonSocial = XmlReader.leerTexto(element.getChild("RznSoc", namespace));
    fechaDocumento = XmlReader.leerFecha(element.getChild("FchDoc", namespace));
    montoExento = XmlReader.leerLong(element.getChild("MntExe", namespace));
    montoNeto = XmlReader.leerLong(element.getChild("MntNeto", namespace));
    montoIva = XmlReader.leerLong(element.getChild("MntIVA", namespace));
    ivaFueraPlazo = XmlReader.leerLong(element.getChild("IVAFueraPlazo", namespace));
    montoTotal = XmlReader.leerLong(element.getChild("MntTotal", namespace));

    if (esCompra) {
      Vector elementos = XmlReader.hijos(element, "IVANoRec", namespace);
      for (int i = 0; i < elementos.size(); i++) {
        Element elementoIva = (Element) elementos.get(i);
        int codigoIvaNoRec = XmlReader.leerInt(elementoIva.getChild("CodIVANoRec",
          namespace));
        // MntIVANoRec is read as an int and widened to long. Each entry adds to the total and to
        // the list: entries of 300 and 200 give ivaNoRecuperableTotal 500 and two items.
        long montoIvaNoRec = XmlReader.leerInt(elementoIva.getChild("MntIVANoRec",
          namespace));
        ivaNoRecuperableTotal += montoIvaNoRec;
        AdditionalItem item = new AdditionalItem();
        item.causal = codigoIvaNoRec;
        item.monto = montoIvaNoRec;
        listaIvaNoRecuperable.add(item);
      }
      ivaUsoComun = XmlReader.leerLong(element.getChild("IVAUsoComun", namespace));    
      montoActivoFijo = XmlReader.leerLong(element.getChild("MntActivoFijo", namespace));
      ivaActivoFijo = XmlReader.leerLong(element.getChild("MntIVAActivoFijo", namespace));
    }
    if (DocumentType.tieneIvaRetenido(tipoDocumento)) {
      ivaRetenidoTotal = XmlReader.leerLong(element.getChild("IVARetTotal", namespace));
      ivaRetenidoParcial = XmlReader.leerLong(element.getChild(
        "IVARetParcial", namespace));
      ivaNoRetenido = XmlReader.leerLong(element.getChild("IVANoRetenido", namespace));
    }
    creditoEc = XmlReader.leerLong(element.getChild("CredEC", namespace));
    ley18211 = XmlReader.leerLong(element.getChild("Ley18211", namespace));
    //Otros impuestos
    Vector otrosImpuestos = XmlReader.hijos(element, "OtrosImp", namespace);
    // Every OtrosImp amount adds to otrosImpuestosTotal, but a DocTax enters listaImpuestos only
    // when its CodImp matches a tax, so an unknown code still counts in the total.
    for (int i = 0; i < otrosImpuestos.size(); i++) {
      Element elementoImp = (Element) otrosImpuestos.get(i);
      long monto = XmlReader.leerLong(elementoImp.getChild("MntImp", namespace));
      otrosImpuestosTotal += monto;

      DocTax impuestoDoc = new DocTax();
      if (esCompra) {
        impuestoDoc.esCompra = 1;
      }
      impuestoDoc.activo = 1;
      impuestoDoc.monto = new BigDecimal(monto);
      impuestoDoc.codigoSII = XmlReader.leerTexto(elementoImp.getChild("CodImp", namespace)).trim();
      impuestoDoc.porcentaje = XmlReader.leerDecimal(elementoImp.getChild("TasaImp", namespace));
      Impuesto impuesto = TaxDataAccess.loadTaxByCode(sesion, impuestoDoc.codigoSII);
      if (impuesto!=null) {
        impuestoDoc.idImpuesto = impuesto.id;
        impuestoDoc.nombre = impuesto.nombre;
        listaImpuestos.add(impuestoDoc);
      }
    }

    //Liquidaciones (solo se lee la primera):
    Vector liquidaciones = XmlReader.hijos(element, "Liquidaciones", namespace);
    if (liquidaciones.size() > 0) {
      Element elementoLiq = (Element) liquidaciones.get(0);
      rutEmisorLiquidacion = XmlReader.leerTexto(elementoLiq.getChild("RutEmisor", namespace));
      valorComisionNeto += XmlReader.leerLong(elementoLiq.getChild("ValComNeto", namespace));
      valorComisionExento += XmlReader.leerLong(elementoLiq.getChild("ValComExento", namespace));
      valorComisionIva += XmlReader.leerLong(elementoLiq.getChild("ValComIVA", namespace));
    }

    if (esCompra) {
      montoSinCredito = XmlReader.leerLong(element.getChild("MntSinCred", namespace));
      tabacoPuros = XmlReader.leerLong(element.getChild("TabPuros", namespace));
      tabacoCigarrillos = XmlReader.leerLong(element.getChild("TabCigarrillos", namespace));
      tabacoElaborado = XmlReader.leerLong(element.getChild("TabElaborado", namespace));
      impuestoVehiculo = XmlReader.leerLong(element.getChild("ImpVehiculo", namespace));      
    }

    // Computed before the sign change and then negated with the others. Example: OtrosImp amounts
    // 1000 and 500 with MntSinCred 200 give 1700, or -1700 on a credit document; for a sale
    // montoSinCredito stays 0.
    totalImpuestos = otrosImpuestosTotal + montoSinCredito;

    // The commission values, the DocTax entries and the non-recoverable item amounts are not
    // negated and keep the sign they were read with.
    if (DocumentType.esCredito(tipoDocumento)
      || DocumentType.esDevolucion(tipoDocumento)
      || DocumentType.esAnulacion(tipoDocumento))
    {
      montoExento = -montoExento;
      montoNeto = -montoNeto;
      montoIva = -montoIva;
      ivaFueraPlazo = -ivaFueraPlazo;
      montoTotal = -montoTotal;
      ivaRetenidoTotal = -ivaRetenidoTotal;
      ivaRetenidoParcial = -ivaRetenidoParcial;
      ivaNoRetenido = -ivaNoRetenido;
      ivaNoRecuperableTotal = -ivaNoRecuperableTotal;
      ivaUsoComun = -ivaUsoComun;
      montoActivoFijo = -montoActivoFijo;
      ivaActivoFijo = -ivaActivoFijo;
      otrosImpuestosTotal = -otrosImpuestosTotal;
      montoSinCredito = -montoSinCredito;
      totalImpuestos = -totalImpuestos;
      ley18211 = -ley18211;
      tabacoPuros = -tabacoPuros;
      creditoEc = -creditoEc;
      tabacoCigarrillos = -tabacoCigarrillos;
      tabacoElaborado = -tabacoElaborado;
      impuestoVehiculo = -impuestoVehiculo;
    }
  }
}
