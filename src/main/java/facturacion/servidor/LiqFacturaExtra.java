/*
 * Gives the DTE of a settlement invoice as text, either by decoding the stored bytes for a
 * document id or by having DteServicio build the element and turning it into text with XmlReader.
 */
package facturacion.servidor;

import facturacion.ent.TaxDocument;
import reutil.DbSession;
import reutil.XmlReader;

/**
 * The DTE of a settlement invoice (liquidación-factura) as XML text, the form the client receives
 * it in after registering the document.
 */
public class LiqFacturaExtra {

  /**
   * The DTE already generated for the sales document idDoc (ArchivoDTEGenerado), or null when none
   * was generated.
   */
  static String leerDte(DbSession session, int idDoc) throws Exception {
    byte[] dte = ArchiveStore.loadDteGeneradoVenta(session, idDoc);
    // Each byte is decoded as one ISO-8859-1 character, and a missing DTE gives null rather than
    // an empty string.
    return dte == null ? null : new String(dte, "ISO-8859-1");
  }

  /**
   * Stamps and signs the DTE of the document, or takes the one already kept for it
   * (DteServicio.generarTedElement), and gives it as text.
   */
  static String generarDte(DbSession session, TaxDocument factura) throws Exception {
    return XmlReader.aTexto(DteServicio.generarTedElement(session, factura.numero, factura.tipo));
  }
}
