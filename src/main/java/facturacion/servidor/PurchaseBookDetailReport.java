/*
 * Searches purchase documents by supplier, issue-date range and number, lists them as book detail
 * rows and builds per-type totals. Each filter that is set adds a SQL condition and a caption, and
 * one filter string is appended to four SELECTs joined with UNION ALL. After loading, key columns
 * are moved out and the sort column dropped. A loop then names each type, formats dates and
 * accumulates ten DocumentTypeTotals objects that feed a second summary table with a sum row. The
 * detail table finally loses three more columns, has its book month rendered and has most columns
 * marked optional.
 */
package facturacion.servidor;

import java.util.Vector;
import facturacion.ent.DocumentType;
import facturacion.ent.DocumentTypeTotals;
import reutil.CodeValidator;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

/**
 * Impresion de detalle de libros compra.
 */
public class PurchaseBookDetailReport {

    public static DataTable buildPurchaseBookDetail(DbSession dbSession,
            int criterioOrden, int proveedorId, DateRange periodo, long numero) throws Exception {
        DataTable res = new DataTable("BÚSQUEDA EN DETALLES LIBROS COMPRA");

        String filtro = "";
        // A proveedorId or numero of -1, or a null periodo, means that filter is not applied and
        // gets no caption.
        if (proveedorId != -1) {
            filtro += "AND a.IdProveedor=" + proveedorId + " ";
            res.addCaption("Proveedor", ProveedorDao.queryNombre(dbSession, proveedorId));
        }
        if (periodo != null) {
            // The date range includes both of its ends.
            filtro += "AND a.FechaEmision>='" + DateFormatter.formatSql(periodo.start) + "' ";
            filtro += "AND a.FechaEmision<='" + DateFormatter.formatSql(periodo.end) + "' ";
            res.addCaption("Período", "" + periodo);
        }
        if (numero != -1) {
            filtro += "AND a.numero=" + numero + " ";
            res.addCaption("N°Doc", "" + numero);
        }

        // facturas, notas de credito (en negativo), notas de debito y documentos especiales de compra
        String sql = "SELECT a.idDoc, c.nOrdenLibro AS C_CORR, a.Tipo AS A_TIPO, 1 AS ORDEN, "
                + "a.IdProveedor, a.FechaEmision AS Fecha, a.numero, b.nombre AS Proveedor, b.Rut, "
                + "a.Descripcion, 0, 0, a.Exento, a.Neto, a.Iva, a.ImpAdic, a.Monto, '', '', '', "
                + "a.ivaNoRec, a.netoActivoFijo, a.ivaActivoFijo, a.tabPuros, a.tabCigarrillos, "
                + "a.tabElaborado, a.impVehiculo, d.anomes "
                + "FROM FacturaC a, Proveedor b, DTC c, LibroC d "
                + "WHERE a.IdProveedor=b.Id AND a.idDoc=c.id AND a.idLibro=d.id " + filtro
                + "UNION ALL "
                + "SELECT a.idDoc, c.nOrdenLibro AS C_CORR, a.Tipo AS A_TIPO, 2 AS ORDEN, a.IdProveedor, a.FechaEmision AS Fecha, "
                + "a.numero, b.nombre AS Proveedor, b.Rut, '', "
                + "-a.RecargoNEX, -a.DescuentoNEX, -a.Exento, -a.Neto, -a.Iva, -a.ImpAdic, -a.Monto, '', '', '', -a.ivaNoRec, -a.netoActivoFijo, -a.ivaActivoFijo, "
                + "-a.tabPuros, -a.tabCigarrillos, -a.tabElaborado, -a.impVehiculo, d.anomes "
                + "FROM NotaCC a, Proveedor b, DTC c, LibroC d "
                + "WHERE a.IdProveedor=b.Id AND a.idDoc=c.id AND a.idLibro=d.id " + filtro
                + "UNION ALL "
                + "SELECT a.idDoc, c.nOrdenLibro AS C_CORR, a.Tipo AS A_TIPO, 3 AS ORDEN, a.IdProveedor, a.FechaEmision AS Fecha, "
                + "a.numero, b.nombre AS Proveedor, b.Rut, '', "
                + "a.RecargoNEX, a.DescuentoNEX, a.Exento, a.Neto, a.Iva, a.ImpAdic, a.Monto, '', '', '', a.ivaNoRec, a.netoActivoFijo, a.ivaActivoFijo, "
                + "a.tabPuros, a.tabCigarrillos, a.tabElaborado, a.impVehiculo, d.anomes "
                + "FROM NotaDC a, Proveedor b, DTC c, LibroC d "
                + "WHERE a.IdProveedor=b.Id AND a.idDoc=c.id AND a.idLibro=d.id " + filtro
                + "UNION ALL "
                + "SELECT a.idDoc, c.nOrdenLibro AS C_CORR, a.Tipo AS A_TIPO, 4 AS ORDEN, a.IdProveedor, a.FechaEmision AS Fecha, "
                + "a.numero, b.nombre AS Proveedor, b.Rut, '', "
                + "0, 0, a.Exento, a.Neto, a.Iva, a.ImpAdic, a.Monto, '', '', '', a.ivaNoRec, a.netoActivoFijo, a.ivaActivoFijo, "
                + "a.tabPuros, a.tabCigarrillos, a.tabElaborado, a.impVehiculo, d.anomes "
                + "FROM DocEspC a, Proveedor b, DTC c, LibroC d "
                + "WHERE a.IdProveedor=b.Id AND a.idDoc=c.id AND a.idLibro=d.id " + filtro;
        // Each of the four SELECTs returns the same 28 columns in the same order, so UNION ALL
        // lines them up. Credit notes are negated so they reduce every sum. The constant ORDEN of
        // 1 to 4 lets criteria 0 and 1 keep each source together, and criterion 2 sorts by the
        // book correlative C_CORR.
        if (criterioOrden == 0) {
            sql += "ORDER BY ORDEN, A_TIPO, Fecha, Proveedor ";
        } else if (criterioOrden == 1) {
            sql += "ORDER BY Fecha, ORDEN, A_TIPO, Proveedor ";
        } else if (criterioOrden == 2) {
            sql += "ORDER BY C_CORR, Fecha ";
        }
        res.load(dbSession, sql);
        // The indices used below count columns after these steps take out IdProveedor, idDoc and
        // ORDEN. For example, Exento is selected at index 12 but is read at 9 in the loop, and the
        // three '' placeholders end up at 14 to 16.
        res.moveToKey(4, "IdProveedor");
        res.nameColumn(2, "Tipo");
        res.moveToKey(0, "idDoc");
        res.removeColumn(2);
        // A correlative of 1000000 in column 0 is shown blank.
        res.replaceValue(0, "1000000", "");

        // There is one accumulator per purchase document type, and this order is the order of the
        // summary rows.
        Vector totales = new Vector();
        totales.add(new DocumentTypeTotals(DocumentType.FACTURA_COMPRA));
        totales.add(new DocumentTypeTotals(DocumentType.FACTURA_COMPRA_ELECTRONICA));
        totales.add(new DocumentTypeTotals(DocumentType.FACTURA_EXENTA_COMPRA));
        totales.add(new DocumentTypeTotals(DocumentType.FACTURA_EXENTA_COMPRA_ELECTRONICA));
        totales.add(new DocumentTypeTotals(DocumentType.LIQUIDACION_FACTURA_COMPRA));
        totales.add(new DocumentTypeTotals(DocumentType.NOTA_CREDITO_COMPRA));
        totales.add(new DocumentTypeTotals(DocumentType.NOTA_CREDITO_COMPRA_ELECTRONICA));
        totales.add(new DocumentTypeTotals(DocumentType.NOTA_DEBITO_COMPRA));
        totales.add(new DocumentTypeTotals(DocumentType.NOTA_DEBITO_COMPRA_ELECTRONICA));
        totales.add(new DocumentTypeTotals(DocumentType.DOCUMENTO_ESPECIAL_COMPRA));

        for (int i = 0; i < res.rowCount(); i++) {
            // The type code is read before column 1 is overwritten with the type's name.
            int tipo = res.getInteger(i, "tipo");
            res.setValue(i, 1, DocumentType.getName(tipo));
            res.formatDate(i, 2);
            long iva = res.getLong(i, 11);
            long ivaNoRec = res.getLong(i, 17);
            long netoActivoFijo = res.getLong(i, 18);
            long ivaActivoFijo = res.getLong(i, 19);
            long tabPuros = res.getLong(i, 20);
            long tabCigarrillos = res.getLong(i, 21);
            long tabElaborado = res.getLong(i, 22);
            long impVehiculo = res.getLong(i, 23);
            // Adds this row to its type's totals; because credit-note amounts arrive negated,
            // their sums come out negative.
            DocumentTypeTotals tot = DocumentTypeTotals.forType(totales, tipo);
            tot.cantidad++;
            tot.exento += res.getLong(i, 9);
            tot.neto += res.getLong(i, 10);
            tot.iva += iva;
            tot.impAdicional += res.getLong(i, 12);
            tot.total += res.getLong(i, 13);
            if (CodeValidator.isValid("" + res.getValue(i, 16), 1L)) {
                tot.ivaNoRetenido += res.getLong(i, 16);
            }
            tot.ivaNoRec += ivaNoRec;
            tot.netoActivoFijo += netoActivoFijo;
            tot.ivaActivoFijo += ivaActivoFijo;
            tot.tabPuros += tabPuros;
            tot.tabCigarrillos += tabCigarrillos;
            tot.tabElaborado += tabElaborado;
            tot.impVehiculo += impVehiculo;
        }

        DataTable tres = new DataTable();
        for (int i = 0; i < totales.size(); i++) {
            DocumentTypeTotals tot = (DocumentTypeTotals) totales.get(i);
            // Types with nothing accumulated get no summary row.
            if (tot.hasData()) {
                // Only types with retained VAT show the IVA no ret figure; for the others that
                // cell is an empty string, so the later columns stay aligned.
                if (DocumentType.hasRetainedVat(tot.tipo)) {
                    tres.addRow(new Object[]{
                        DocumentType.getName(tot.tipo), Integer.valueOf(tot.cantidad), Integer.valueOf(tot.nulas),
                        Long.valueOf(tot.exento), Long.valueOf(tot.neto), Long.valueOf(tot.iva),
                        Long.valueOf(tot.impAdicional), Long.valueOf(tot.total), Long.valueOf(tot.ivaNoRetenido), Long.valueOf(tot.ivaNoRec),
                        Long.valueOf(tot.netoActivoFijo), Long.valueOf(tot.ivaActivoFijo), Long.valueOf(tot.tabPuros), Long.valueOf(tot.tabCigarrillos),
                        Long.valueOf(tot.tabElaborado), Long.valueOf(tot.impVehiculo)
                    });
                } else {
                    tres.addRow(new Object[]{
                        DocumentType.getName(tot.tipo), Integer.valueOf(tot.cantidad), Integer.valueOf(tot.nulas),
                        Long.valueOf(tot.exento), Long.valueOf(tot.neto), Long.valueOf(tot.iva),
                        Long.valueOf(tot.impAdicional), Long.valueOf(tot.total), "", Long.valueOf(tot.ivaNoRec),
                        Long.valueOf(tot.netoActivoFijo), Long.valueOf(tot.ivaActivoFijo), Long.valueOf(tot.tabPuros), Long.valueOf(tot.tabCigarrillos),
                        Long.valueOf(tot.tabElaborado), Long.valueOf(tot.impVehiculo)
                    });
                }
            }
        }
        // The sums are taken before this row is added, so they cover only the per-type rows, one
        // for each of columns 1 to 15.
        tres.addRow(new Object[]{
            "suma=", Long.valueOf(tres.sumColumn(1)), Long.valueOf(tres.sumColumn(2)), Long.valueOf(tres.sumColumn(3)),
            Long.valueOf(tres.sumColumn(4)), Long.valueOf(tres.sumColumn(5)), Long.valueOf(tres.sumColumn(6)),
            Long.valueOf(tres.sumColumn(7)), Long.valueOf(tres.sumColumn(8)), Long.valueOf(tres.sumColumn(9)),
            Long.valueOf(tres.sumColumn(10)), Long.valueOf(tres.sumColumn(11)), Long.valueOf(tres.sumColumn(12)),
            Long.valueOf(tres.sumColumn(13)), Long.valueOf(tres.sumColumn(14)), Long.valueOf(tres.sumColumn(15))
        });
        tres.setHeaders(new String[]{
            "Tpo Doc", "Cuantas", "FC nulas", "Exento", "Neto", "IVA", "ImpAdic",
            "Total", "IVA no ret", "IVA no rec", "Neto Act.Fijo", "IVA Act.Fijo",
            "Tab.Puros", "Tab.Cigarrillos", "Tab.Elaborado", "Imp.Vehículo"
        });
        tres.setAmountColumns(new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15});

        // Columns are removed from the highest index down so each index still points at its
        // intended column: DescuentoNEX, then RecargoNEX, then Descripcion.
        res.removeColumn(8);
        res.removeColumn(7);
        res.removeColumn(6);

        // After the removals the table has 22 columns that match these headers, with anomes last
        // at index 21.
        res.setHeaders(new String[]{
            "Corr", "Tipo", "Fecha", "Número", "Proveedor", "RUT", "Exento",
            "Neto", "IVA", "+ Imp", "Monto", "Código CC", "Nombre CC",
            "IVA no ret", "IVA no rec", "Neto Act.Fijo", "IVA Act.Fijo", "Tab.Puros", "Tab.Cigarrillos", "Tab.Elaborado", "Imp.Vehículo", "Libro"
        });
        res.setAmountColumns(new int[]{3, 6, 7, 8, 9, 10, 13, 14, 15, 16, 17, 18, 19, 20});

        // anomes viene como anio*100+mes; 1000000 indica sin libro
        for (int i = 0; i < res.rowCount(); i++) {
            int anomes = res.getInt(i, 21);
            if (anomes == 1000000) {
                res.setValue(i, 21, "");
            } else {
                // anomes % 100 picks the monthNames entry, and anomes / 100 is printed after it as
                // the year.
                res.setValue(i, 21, DateFormatter.monthNames[anomes % 100] + " " + (anomes / 100));
            }
        }
        // Columns 11 to 20, 6 to 9 and 0 become optional; Tipo, Fecha, Número, Proveedor, RUT,
        // Monto and Libro are never marked optional here.
        for (int k = 20; k > 10; k--) {
            res.setOptional(k, true);
        }
        for (int k = 9; k >= 6; k--) {
            res.setOptional(k, true);
        }
        res.setOptional(0, true);
        return res;
    }
}
