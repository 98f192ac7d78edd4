/*
 * Builds a cost detail table for one product from the cost groups returned by
 * ProductoDao.listarStockPrecios, with one row per entry in each group. Each entry's voucher id is
 * looked up first as an entry voucher, then as an adjustment voucher, then as a cost correction.
 * An entry matching none of the three is left out of the table. Supplier id and related document
 * type are kept in two trailing columns that are hidden at the end.
 */
package facturacion.servidor;

import java.util.Vector;

import facturacion.ent.ActualizacionPrecio;
import facturacion.ent.AdjustmentNote;
import facturacion.ent.DocumentRef;
import facturacion.ent.EntradaNote;
import facturacion.ent.ProductCostEntry;
import facturacion.ent.ProductCostGroup;

public class StockCostDetailReport {

    public static reutil.DataTable buildStockCostDetailReport(reutil.DbSession session, int idProducto) throws Exception {

        reutil.DataTable dt = new reutil.DataTable("DETALLE COSTOS DEL STOCK");

        java.util.Vector ls = ProductoDao.listarStockPrecios(session, idProducto);

        for (int l = 0; l < ls.size(); l++) {
            ProductCostGroup g = (ProductCostGroup) ls.get(l);
            for (int j = 0; j < g.entries.size(); j++) {
                ProductCostEntry e = (ProductCostEntry) g.entries.get(j);
                Vector rec = new Vector();
                // Group cost and stock are written only on the group's first row and blanked on
                // the rest, so each group reads as one block.
                if (j == 0) {
                    rec.add(g.costo);
                    rec.add(g.stock);
                } else {
                    rec.add("");
                    rec.add("");
                }

                rec.add("");
                rec.add("");
                rec.add("");

                rec.add(e.stock);
                rec.add(new Integer(e.idVale));
                rec.add("");
                rec.add("");

                // Supplier id and document type default to -1 and are replaced only for an entry
                // voucher that has a related document.
                rec.add(Integer.valueOf(-1));
                rec.add(Integer.valueOf(-1));

                EntradaNote v = EntryVoucherService.loadVoucherByDoc(session, e.idVale);
                if (v != null) {
                    rec.set(7, "ENTRADA");
                    rec.set(8, v.numero);
                    // A relatedDocId of 0 skips the lookup, leaving the related-document columns 2
                    // to 4 blank and columns 9 and 10 at -1.
                    if (v.relatedDocId != 0) {
                        DocumentRef d = DteImporter.loadDocument(session, v.relatedDocId);
                        rec.set(2, facturacion.ent.DocumentType.nameOf(d.tipo));
                        rec.set(3, d.numero);
                        rec.set(9, d.idProveedor);
                        rec.set(10, d.tipo);
                        rec.set(4, ProveedorDao.queryNombre(session, d.idProveedor));
                    }
                    dt.addRow(rec);
                } else {
                    AdjustmentNote a = AdjustmentVoucherDb.findByDocId(session, e.idVale);
                    if (a != null) {
                        rec.set(7, "AJUSTE");
                        rec.set(8, a.numero);
                        dt.addRow(rec);
                    } else {
                        ActualizacionPrecio c = CorreccionCostoDao.loadByIdDoc(session, e.idVale);
                        if (c != null) {
                            rec.set(7, "CORR.COSTO");
                            rec.set(8, c.numero);
                            dt.addRow(rec);
                        }
                    }
                }
            }
        }

        // Column 10 is hidden before column 9 so the second index still points at the supplier id;
        // nine visible columns remain for the headers.
        dt.moveToHiddenColumn(10, "tipoDoc");
        dt.moveToHiddenColumn(9, "idProveedor");

        dt.setHeaders(new String[] {"$ Compra(neto)", "Cantidad", "Doc.Rel.", "N°Doc.Rel.", "Proveedor", "Cantidad", "Orden Vale", "Tipo Vale", "N°Vale"});
        dt.setNumericColumns(new int[] {0, 1, 3, 5, 6, 8});

        return dt;
    }

}
