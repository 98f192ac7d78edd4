/*
 * Reads the raw bytes of a downloaded XML file and turns every DTE element in it into a
 * TaxDocument. It then sends each document down one side, chosen by comparing the company RUT with
 * the receiver or the issuer. On the purchase side, a document already on file is skipped, and the
 * others are imported through a reused or new CasiDte and can be placed in a month book. On the
 * sales side, the document is matched against an existing sale, its XML is stored there, and the
 * sale and its customer can be added. The class keeps no state: all the work goes through the
 * DbSession it is given, so any order of calls inside the caller's transaction is valid.
 */
package facturacion.servidor;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.jdom.Element;

import facturacion.ent.CasiDte;
import facturacion.ent.Client;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.TaxDocument;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.SqlTime;
import reutil.TraceFile;
import reutil.Util;
import reutil.XmlInput;
import reutil.XmlReader;

/**
 * Loads into a company the DTE XML files downloaded from the SII free portal ("mipyme"). A file
 * holds one DTE, or an EnvioDTE with several. A DTE that the company received becomes a purchase
 * document through the reception path (CasiDTE, stored XML, CasiDteDao.importarDte). A DTE that
 * the company issued is matched in its sales registry (DTV) by number and type: its XML is kept
 * as the generated DTE of that sale, and a sale that is missing is added when asked.
 * The callers run every file of a folder inside one transaction of their own.
 */
public class DteXmlImporter {

    /** The DTE elements of a file: the root itself when it is a DTE, else every DTE below it. */
    static List dteElements(Element root) {
        // A root that is itself a DTE becomes a one-element list, so a single-DTE file and an
        // envelope share the same loop in the callers.
        if (root.getName().equals("DTE")) {
            Vector v = new Vector();
            v.add(root);
            return v;
        }
        return XmlReader.findAll(root, "DTE", root.getNamespace());
    }

    /** The document read from a DTE element (Documento, or Liquidacion for a settlement). */
    static TaxDocument readDocument(Element dte) {
        Element edoc = dte.getChild("Documento", dte.getNamespace());
        if (edoc == null) {
            edoc = dte.getChild("Liquidacion", dte.getNamespace());
        }
        TaxDocument td = new TaxDocument();
        td.loadFrom(edoc);
        td.normalize();
        return td;
    }

    private static boolean sameRut(String rut1, String rut2) {
        // Both sides are normalized first, and the comparison ignores case, so a RUT whose check
        // letter is written in upper or lower case still matches.
        return Util.normalizeRut(rut1).equalsIgnoreCase(Util.normalizeRut(rut2));
    }

    private static byte[] bytes(TraceFile f) throws IOException {
        return Files.readAllBytes(f.file.toPath());
    }

    /**
     * Loads both sides of the file: the DTEs received as purchases and the DTEs issued as sales,
     * adding what is missing (the first load of the books).
     * @return the number of documents added
     */
    static int importBoth(DbSession s, byte[] xml) throws Exception {
        // The bytes are parsed twice, once per side, and purchases run first. Missing sales are
        // added, but replaceXml is false, so a sale that already has XML keeps it. The result is
        // the sum of both counts.
        return importPurchases(s, xml, true) + importSales(s, xml, true, false);
    }

    /**
     * Each DTE whose receiver is the company and which is not registered yet as a purchase is
     * loaded as one: through the CasiDTE already received for it, or through a new CasiDTE that
     * keeps the XML. With inMonthBook each goes to the purchase book of its issue month, with that
     * book's period.
     * @return the number of documents added
     */
    static int importPurchases(DbSession s, byte[] xml, boolean inMonthBook) throws Exception {
        List dtes = dteElements(XmlReader.parseElement(xml));
        int added = 0;
        for (int i = 0; i < dtes.size(); i++) {
            Element dte = (Element) dtes.get(i);
            TaxDocument td = readDocument(dte);
            // Only documents received by the company are taken here, and kinds that DocumentType
            // marks as customer side are skipped.
            if (!sameRut(td.receptor.rut, s.companyRut) || DocumentType.isCustomerSide(td.tipo)) {
                continue;
            }
            String rutEmisor = Util.normalizeRut(td.emisor.rut);
            td.idProveedor = ProveedorDao.findIdByRut(s, rutEmisor);
            // The duplicate check runs only when the supplier is already known (id > 0); a DTE
            // from an unknown supplier always goes on to be imported.
            if (td.idProveedor > 0 && DteImporter.queryPurchaseDocumentByKey(s, td.numero, td.tipo, td.idProveedor) != null) {
                continue;
            }
            int idCasi = CasiDteDao.findCasiDteId(s, td.numero, td.tipo, td.emisor.rut);
            // When no CasiDte exists for this number, type and issuer, one is created from the
            // document, and the DTE element's own XML (ISO-8859-1) is saved for it together with
            // its SignatureValue text, or an empty string when it is unsigned. An existing CasiDte
            // is reused as it stands.
            if (idCasi <= 0) {
                CasiDte cd = new CasiDte(td);
                idCasi = CasiDteDao.insertCasiDte(s, cd);
                Element firma = XmlReader.findFirst(dte, "SignatureValue");
                ArchiveStore.saveDteRecibidoCompra(s, idCasi, 0, XmlReader.toBytes(dte, "ISO-8859-1"),
                    firma == null ? "" : firma.getTextTrim());
            }
            // importarDte returns the stored purchase document, whose idDoc putInMonthBook needs.
            TaxDocument doc = CasiDteDao.importarDte(s, idCasi);
            if (inMonthBook) {
                putInMonthBook(s, doc);
            }
            added++;
        }
        return added;
    }

    /** A loaded purchase invoice or note goes to its issue month's purchase book and that book's period. */
    private static void putInMonthBook(DbSession s, TaxDocument doc) throws Exception {
        // The table comes only from these three literals, so the concatenated SQL never holds
        // outside text. Other kinds return early and keep whatever book importarDte gave them.
        String tabla = DocumentType.isFactura(doc.tipo) ? "FacturaC" : DocumentType.isNotaCredito(doc.tipo) ? "NotaCC"
            : DocumentType.isNotaDebito(doc.tipo) ? "NotaDC" : null;
        if (tabla == null) {
            return;
        }
        // The book follows the issue month, not the load date: a purchase issued in March and
        // loaded in May goes to March's book and that book's period.
        int idLibro = LibroCompraDb.ensureBookForMonth(s, doc.fechaEmision.toAnoMes());
        int idPeriodo = LibroCompraDb.getPeriodCode(s, idLibro);
        DbHelper.execute(s, "UPDATE " + tabla + " SET idLibro=?, idPeriodoContable=? WHERE idDoc=?", idLibro, idPeriodo, doc.idDoc);
    }

    /**
     * Each DTE issued by the company is looked up among its sales. A sale found gets the XML as
     * its generated DTE when it has none yet, or always when replaceXml is set. A sale not found
     * is added, with its customer when missing, only when addMissing is set.
     * @return the number of documents added
     */
    static int importSales(DbSession s, byte[] xml, boolean addMissing, boolean replaceXml) throws Exception {
        List dtes = dteElements(XmlReader.parseElement(xml));
        int added = 0;
        for (int i = 0; i < dtes.size(); i++) {
            Element dte = (Element) dtes.get(i);
            TaxDocument td = readDocument(dte);
            // Only documents issued by the company and of a sales kind are handled; received ones
            // belong to importPurchases.
            if (!sameRut(td.emisor.rut, s.companyRut) || !DocumentType.isVenta(td.tipo)) {
                continue;
            }
            // The XML is serialized once, so the same bytes are stored whether the sale is found
            // or newly added.
            byte[] dteXml = XmlReader.toBytes(dte, "ISO-8859-1");
            DocumentRef ref = DteImporter.queryInvoice(s, td.numero, td.tipo);
            if (ref != null) {
                // With replaceXml false, only a sale without stored XML gets one. For example,
                // with both flags false, sales lacking XML are filled in, nothing is added, and
                // the method returns 0.
                if (replaceXml || ArchiveStore.loadDteGeneradoVenta(s, ref.idDoc) == null) {
                    ArchiveStore.saveDteGeneradoVenta(s, ref.idDoc, dteXml);
                }
                continue;
            }
            // When insertSale returns false because the kind is not loaded, no XML is saved and
            // nothing is counted.
            if (!addMissing || !insertSale(s, td)) {
                continue;
            }
            // The sale is looked up again by number and type to get the idDoc that the persist
            // call assigned.
            ArchiveStore.saveDteGeneradoVenta(s, DteImporter.queryInvoice(s, td.numero, td.tipo).idDoc, dteXml);
            added++;
        }
        return added;
    }

    /**
     * Adds an issued document as a sale of its kind: invoice, credit note or boleta. Other kinds
     * are left out.
     * @return whether it was added
     */
    static boolean insertSale(DbSession s, TaxDocument td) throws Exception {
        // Kinds other than invoice, credit note and boleta are only printed to the console.
        // Returning false keeps importSales from saving or counting them.
        if (!DocumentType.isInvoice(td.tipo) && !DocumentType.isCreditNote(td.tipo) && !DocumentType.isBoleta(td.tipo)) {
            System.out.println("tipo de documento no se carga: " + td.tipo + " folio " + td.numero);
            return false;
        }
        // The customer is resolved (and created if needed) before persisting, so idCliente is
        // always set. Branch 1 and a due date equal to the issue date fill the gaps the downloaded
        // XML can leave.
        td.idCliente = customerId(s, td.receptor);
        if (td.idSucursal <= 0) {
            td.idSucursal = 1;
        }
        if (td.fechaVencimiento == null) {
            td.fechaVencimiento = td.fechaEmision;
        }
        if (DocumentType.isInvoice(td.tipo)) {
            // Only invoices get their book and period here, from the issue month; credit notes
            // instead get the session user and the current date and time as creation data.
            td.idLibro = BookQueries.ensureLibroId(s, td.fechaEmision.toAnoMes());
            td.idPeriodoContable = BookQueries.getPeriodoContable(s, td.idLibro);
            InvoiceService.persistInvoice(s, td, new Vector(), new Vector());
        } else if (DocumentType.isCreditNote(td.tipo)) {
            td.createdBy = s.user;
            td.createdAt = new DateValue();
            td.createdTime = new SqlTime();
            CreditNoteManager.persistNote(s, td, new Vector(), false);
        } else {
            BoletaService.insertBoleta(s, td, new Vector(), new Vector());
        }
        return true;
    }

    /**
     * The customer with the receiver's RUT, added with the receiver's data, the default price
     * list and commune found by name when there is none.
     */
    static int customerId(DbSession s, TaxDocument.Contraparte receptor) throws Exception {
        String rut = Util.normalizeRut(receptor.rut);
        int id = ClienteServicio.buscarIdPorRut(s, rut);
        if (id > 0) {
            return id;
        }
        Client cliente = new Client();
        cliente.rut = rut;
        cliente.nombre = receptor.nombre;
        cliente.giro = receptor.giro;
        cliente.direccion = receptor.direccion;
        // Any negative result from the commune lookup is stored as 0.
        cliente.idComuna = Math.max(0, ComunaService.findIdComuna(s, receptor.comuna));
        cliente.idListaPreciosBP = PriceListService.getDefaultListId(s);
        // The id returned by insertarCliente becomes the document's idCliente.
        cliente.sanitize();
        return ClienteServicio.insertarCliente(s, cliente);
    }

    /** Purchases from a downloaded file (menu "cargar compras de mipyme"). */
    public static int importDte(DbSession s, TraceFile f) throws Exception {
        // Unlike the accounting load, this passes false, so purchases are not moved into their
        // issue month's book.
        return importPurchases(s, bytes(f), false);
    }

    /** Purchases and sales from a downloaded file, adding what is missing (books' first load). */
    public static int importDteContable(DbSession s, TraceFile f) throws Exception {
        return importBoth(s, bytes(f));
    }

    /**
     * Sales only, from a file, with the caller choosing whether to add missing sales and whether
     * to overwrite stored XML.
     */
    public static int importDteFile(DbSession s, TraceFile f, boolean addMissing, boolean replaceXml) throws Exception {
        return importSales(s, bytes(f), addMissing, replaceXml);
    }

    /** Sales from a downloaded file (menus "sólo act XML ventas" and "agregar ventas si no existen"). */
    public static int importXml(DbSession s, XmlInput in, boolean addMissing, boolean replaceXml) throws Exception {
        return importSales(s, in.getBytes(), addMissing, replaceXml);
    }

    /**
     * Passes straight to importXml with the same flags, so both entry points behave the same.
     */
    public static int importNewXml(DbSession s, XmlInput in, boolean addMissing, boolean replaceXml) throws Exception {
        return importXml(s, in, addMissing, replaceXml);
    }
}
