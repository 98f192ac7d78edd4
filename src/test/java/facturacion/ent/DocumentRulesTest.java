/*
 * Checks rules spread over several document entities, each test building its objects by hand with
 * no database. The tests cover how lots and per-type totals are matched, how detail lines are
 * renumbered and keyed, and how guides, tax documents and DTE XML carry their data across.
 */
package facturacion.ent;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Vector;
import org.junit.Test;

public class DocumentRulesTest {

    private static LoteMovimiento lote(int id, int qty) {
        LoteMovimiento l = new LoteMovimiento();
        l.loteId = id;
        l.quantity = BigDecimal.valueOf(qty);
        return l;
    }

    @Test
    public void lotsCompareByIdAndQuantityInAnyOrder() {
        Vector a = new Vector(), b = new Vector();
        a.add(lote(1, 2)); a.add(lote(2, 3));
        b.add(lote(2, 3)); b.add(lote(1, 2));
        assertTrue(LoteMovimiento.sameLots(a, b));
        // Changing lot 2's quantity and adding lot 5 makes the lists differ. The two values
        // asserted below are the ids of the lots with no equal partner, where lot 2 is unmatched
        // on both sides.
        b.set(0, lote(2, 4));
        b.add(lote(5, 1));
        assertFalse(LoteMovimiento.sameLots(a, b));
        Vector ids = LoteMovimiento.unmatchedIndexes(a, b);
        assertEquals(2, ids.size());
        assertTrue(ids.contains(2) && ids.contains(5));
    }

    @Test
    public void factoringRemoveItemRenumbersAndRecounts() {
        FactoringOperation f = new FactoringOperation();
        f.id = 7;
        for (int i = 1; i <= 3; i++) {
            DetalleFactoring d = new DetalleFactoring();
            d.idDoc = 100 + i;
            d.monto = 1000 * i;
            f.addDetalle(d);
        }
        // addDetalle adds each item's monto to the total: 1000 + 2000 + 3000 = 6000.
        assertEquals(6000, f.montoDocs);
        // Removing item 2 leaves 1000 + 3000 = 4000 over two documents. The former third item
        // (idDoc 103) moves up to nItem 2, and getDetalle, which looks up by idDoc, no longer
        // finds 102.
        f.removeItem(2);
        assertEquals(2, f.cantDocs);
        assertEquals(4000, f.montoDocs);
        assertEquals(2, f.getDetalle(103).nItem);
        assertNull(f.getDetalle(102));
    }

    @Test
    public void forTypeAddsOneEntryPerType() {
        Vector totals = new Vector();
        DocumentTypeTotals a = DocumentTypeTotals.forType(totals, 52);
        a.cantidad++;
        // forType returns the existing entry for type 52 instead of adding a second one. For type
        // 33 it appends a fresh entry, which has no data yet.
        assertSame(a, DocumentTypeTotals.forType(totals, 52));
        assertEquals(1, totals.size());
        assertTrue(a.hasData());
        assertFalse(DocumentTypeTotals.forType(totals, 33).hasData());
    }

    private static DetalleDocumento linea(int qty, int precio, int exento) {
        DetalleDocumento d = new DetalleDocumento();
        d.cantidad = BigDecimal.valueOf(qty);
        d.cantidadEnt = BigDecimal.valueOf(qty);
        d.precio = BigDecimal.valueOf(precio);
        d.infoImpuestos.exento = exento;
        return d;
    }

    @Test
    public void guideTotalsSplitNetAndExemptAndApplyDiscount() {
        GuiaDespacho g = new GuiaDespacho();
        g.totales.porcIva = BigDecimal.valueOf(19);
        g.detalles.add(linea(2, 1000, 0));
        g.detalles.add(linea(1, 500, 1));
        // A type 1 adjustment of 10 % takes the net 2 × 1000 = 2000 down to 1800, while the exempt
        // 500 stays whole. VAT is 19 % of 1800 = 342, and the total is 1800 + 500 + 342 = 2642.
        DescuentoRecargo dr = new DescuentoRecargo();
        dr.tipo = 1;
        dr.precioEnPorc = BigDecimal.TEN;
        Vector drs = new Vector();
        drs.add(dr);
        g.setDescuentosRecargos(drs);
        assertEquals(1800, g.totales.neto.longValue());
        assertEquals(500, g.totales.exento.longValue());
        assertEquals(342, g.totales.iva.longValue());
        assertEquals(2642, g.totales.monto.longValue());
        assertFalse(g.esEntregaParcial());
        ((DetalleDocumento) g.detalles.get(0)).cantidad = BigDecimal.ONE;
        // Once cantidad (1) no longer equals cantidadEnt (2), the guide counts as a partial
        // delivery.
        assertTrue(g.esEntregaParcial());
    }

    @Test
    public void guideAsTaxDocumentCarriesItsPartiesAndStamp() {
        GuiaDespacho g = new GuiaDespacho();
        g.emisor.rut = "76123456-7";
        g.emisor.nombre = "Emisora";
        g.receptor.rut = "11111111-1";
        g.receptor.nombre = "Cliente";
        g.receptor.direccion = "Calle 1";
        g.firmaTimbre = "FIRMA";
        // The issuer and the stamp pass to the TaxDocument, and toGuia brings the receiver's rut,
        // name and address back, so a round trip keeps both parties.
        TaxDocument d = g.toTaxDocument();
        assertEquals("76123456-7", d.emisor.rut);
        assertEquals("Emisora", d.emisor.nombre);
        assertEquals("FIRMA", d.firmaTimbre);
        GuiaDespacho back = d.toGuia();
        assertEquals("11111111-1", back.receptor.rut);
        assertEquals("Cliente", back.receptor.nombre);
        assertEquals("Calle 1", back.receptor.direccion);
    }

    @Test
    public void cessionSendingKeysItsDetailsBeforeSaving() {
        EnvioSii e = new EnvioSii();
        e.id = 12;
        e.detalles.add(new DetalleEnvio());
        e.detalles.add(new DetalleEnvio());
        // prepareForSave copies the sending's id into each detail's nDoc and numbers nItem from 1
        // in list order.
        e.prepareForSave();
        DetalleEnvio second = (DetalleEnvio) e.detalles.get(1);
        assertEquals(12, second.nDoc);
        assertEquals(2, second.nItem);
    }

    @Test
    public void siiSendingKeysItsDocumentDetailsBeforeSaving() {
        EnvioSii e = new EnvioSii();
        e.id = 5;
        e.detalles.add(new DetalleEnvioSii());
        e.detalles.add(new DetalleEnvioSii());
        e.prepareForSave();
        DetalleEnvioSii first = (DetalleEnvioSii) e.detalles.get(0);
        DetalleEnvioSii second = (DetalleEnvioSii) e.detalles.get(1);
        assertEquals(5, first.nDoc);
        assertEquals(1, first.nItem);
        assertEquals(5, second.nDoc);
        assertEquals(2, second.nItem);
    }

    /** The DTE's Documento carries the ID its signature points at; TmstFirma is left to the stamp. */
    @Test
    public void dteXmlNamesItsDocumentAsSignedAndLeavesTheSigningTime() {
        TaxDocument d = new TaxDocument();
        d.numero = 8;
        d.tipo = 33;
        reutil.DocumentRecord empresa = new reutil.DocumentRecord();
        empresa.rut = "11111111-1";
        Caf caf = new Caf();
        org.jdom.Element doc = d.generarXml(empresa, caf, org.jdom.Namespace.NO_NAMESPACE).getChild("Documento");
        // The ID joins the number and the type as F + numero + T + tipo, which gives F8T33 here.
        assertEquals("F8T33", doc.getAttributeValue("ID"));
        assertNull(doc.getChild("TmstFirma"));
    }
}
