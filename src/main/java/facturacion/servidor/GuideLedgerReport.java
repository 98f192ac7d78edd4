/*
 * Builds the electronic dispatch-guide ledger as a DataTable and picks its data source from the
 * loaded book's tipoLibro. For book types other than 2 and 4, it builds a filter clause from the
 * branch, period and book and runs a three-part UNION ALL query over GuiaV. It then drops rows
 * whose SII submissions were never accepted, relabels the annulment and mode cells, and adds
 * per-category counts and amounts into a single DocumentTypeTotals that becomes the summary table.
 * For types 2 and 4, it parses the stored book bytes through EnvioLibro, copies each
 * DocumentoTributario into a row and summarises the envelope's own per-type totals with a closing
 * sum row. In both paths, headers and total columns are set only after all rows are in place.
 */
package facturacion.servidor;

import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.DocumentTypeTotals;
import facturacion.ent.GuiaDespacho;
import facturacion.ent.SalesBook;
import java.util.Vector;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;

public class GuideLedgerReport {

    /**
     * A value of -1 for branchId or bookId means no filter on that field, and a null period means
     * no date filter. orden picks the row ordering and rollingFive only matters when bookId is 1.
     * modo is not read anywhere in this method.
     */
    public static DataTable buildLedger(DbSession db, int orden, int modo, DateRange period,
            int bookId, int branchId, boolean rollingFive) throws Exception {
        DataTable ret = new DataTable("LIBRO DE GUÍAS DE DESPACHO ELECTRÓNICAS");
        // The book is loaded before any branch, because its tipoLibro decides between the live
        // query and the archived book.
        SalesBook book = GuiaBookService.loadBook(db, bookId);

        // book types 2 and 4 are read from the archived book instead of the database
        if (book.tipoLibro != 2 && book.tipoLibro != 4) {

            // sqlLOCAL is appended verbatim to each of the three SELECTs below, so every condition
            // here must use alias a and start with AND.
            String sqlLOCAL = "AND a.tipo=" + DocumentType.GUIA + " ";
            // Each active filter also records a matching info entry on the report, so the printed
            // header shows which filters were applied.
            if (branchId != -1) {
                sqlLOCAL += "AND a.idSucursal=" + branchId + " ";
                ret.addInfo("Sucursal", SucursalDao.loadNombreSucursal(db, branchId));
            }
            if (period != null) {
                sqlLOCAL += "AND a.FechaEmision>='" + DateFormatter.format(period.start) + "' ";
                sqlLOCAL += "AND a.FechaEmision<='" + DateFormatter.format(period.end) + "' ";
                ret.addInfo("Período", "" + period);
            }

            if (bookId != -1) {
                sqlLOCAL += "AND a.idLibro=" + bookId + " ";
                ret.addInfo("Libro", GuiaBookService.describe(db, bookId));
            }

            // This date floor applies only when bookId is exactly 1. It stacks on any period
            // filter above, so the later of the two start dates wins.
            if (bookId == 1 && rollingFive) {
                DateValue now = new DateValue();
                // The day is set to 1 before shifting, so the lower bound always falls on the
                // first day of a month.
                now.day = 1;
                DateValue fiveMonthsAgo = DateFormatter.shift(now, -5);
                sqlLOCAL += "AND a.fechaEmision>=" + fiveMonthsAgo.format() + " ";
            }

            // The first two branches differ only in anuladaPost and need a matching Cliente and
            // DTV row, so guides without one are left out. The third branch takes rows with
            // anulada=1 and no joins, and fixes modalidad at -1, the name at the NULA marker and
            // the RUT at blank.
            String sql = "SELECT a.idDoc, a.anuladaPost, a.modalidad, a.FechaEmision AS Fecha, a.numero AS A_NUMERO, a.re_nombre AS B_NOMBRE, a.re_rut, a.neto, a.porcIva, a.iva, a.monto, a.montoEnt, '' FROM GuiaV a, Cliente b, DTV c WHERE a.IdCliente=b.Id AND a.idDoc=c.id AND a.anuladaPost=0 " + sqlLOCAL + " "
                    + "UNION ALL "
                    + "SELECT a.idDoc, a.anuladaPost, a.modalidad, a.FechaEmision AS Fecha, a.numero AS A_NUMERO, "
                    + "a.re_nombre AS B_NOMBRE, a.re_rut, a.Neto, a.porcIva, a.Iva, a.monto, a.montoEnt, '' "
                    + "FROM GuiaV a, Cliente b, DTV c "
                    + "WHERE a.IdCliente=b.Id AND a.idDoc=c.id AND a.anuladaPost=1 " + sqlLOCAL + " "
                    + "UNION ALL "
                    + "SELECT a.idDoc, a.anuladaPost, -1, a.FechaEmision AS Fecha, a.numero AS A_NUMERO, "
                    + "'*** NULA ***' AS B_NOMBRE, '', a.Neto, a.porcIva, a.Iva, a.monto, a.montoEnt, '' "
                    + "FROM GuiaV a "
                    + "WHERE a.anulada=1 " + sqlLOCAL + " ";

            // Any orden other than 0, 1 or 2 adds no ORDER BY, so rows come back in whatever order
            // the database returns.
            if (orden == 0) {
                sql += "ORDER BY A_NUMERO ";
            } else if (orden == 1) {
                sql += "ORDER BY Fecha, A_NUMERO ";
            } else if (orden == 2) {
                sql += "ORDER BY Fecha, B_NOMBRE ";
            }

            ret.query(db, sql);
            ret.setKeyColumn(0, "idDoc");

            // Only the GUIA entry is ever added, so the forType lookup inside the loop always
            // resolves to this one object.
            Vector docTypeTotals = new Vector();
            docTypeTotals.add(new DocumentTypeTotals(DocumentType.GUIA));

            for (int fila = 0; fila < ret.rowCount(); fila++) {
                int idDoc = ret.getValue(fila, "idDoc");
                boolean fueErrorSII = false;

                // documents sent to the SII but never accepted are left out
                if (DbHelper.exists(db, "SELECT idDocV FROM DetalleEnvioAlSII WHERE idDocV=" + idDoc + " AND aceptado=1")) {
                    // An accepted submission keeps the row even if other submissions for the same
                    // document failed. That is why the accepted check runs before the plain
                    // existence check.
                    fueErrorSII = false;
                } else if (DbHelper.exists(db, "SELECT idDocV FROM DetalleEnvioAlSII WHERE idDocV=" + idDoc)) {
                    ret.removeRow(fila);
                    // Stepping the index back makes the next row, which has just moved into this
                    // index, get checked on the next pass. Without this it would be skipped.
                    fila--;
                    fueErrorSII = true;
                }

                // Rows with no submission record at all also reach this block, because fueErrorSII
                // stays false for them.
                if (!fueErrorSII) {
                    ret.getLong(fila, 3);

                    DocumentTypeTotals dtt = DocumentTypeTotals.forType(docTypeTotals, DocumentType.GUIA);
                    long monto = ret.getLong(fila, 9);
                    long montoCorr = ret.getLong(fila, 10);
                    dtt.cantidad++;
                    int anulacion = ret.getInt(fila, 0);
                    int tipo = ret.getInt(fila, 1);
                    // A -1 in column 1 marks an annulled entry. It is counted in nulas, its first
                    // two cells become "A(f)" and blank, and it adds nothing to the amounts.
                    if (tipo == -1) {
                        dtt.nulas++;
                        ret.setValue(fila, 0, "A(f)");
                        ret.setValue(fila, 1, "");
                    } else {

                        // Each known GuiaDespacho category gets a three-letter code plus its own
                        // count and amount, and only VENTA also adds montoCorr. A value matching
                        // none of them leaves the cell as it is and adds to no category, but it
                        // still reaches the overall totals below.
                        if (tipo == GuiaDespacho.VENTA) {
                            ret.setValue(fila, 1, "VEN");
                            dtt.cantidadVenta++;
                            dtt.montoVenta += monto;
                            dtt.montoVentaCorr += montoCorr;
                        } else if (tipo == GuiaDespacho.TRASLADO_INTERNO) {
                            ret.setValue(fila, 1, "TRi");
                            dtt.cantidadTrasladoInterno++;
                            dtt.montoTrasladoInterno += monto;
                        } else if (tipo == GuiaDespacho.TRASLADO_OTRO) {
                            ret.setValue(fila, 1, "TRe");
                            dtt.cantidadOtrosTraslados++;
                            dtt.montoOtrosTraslados += monto;
                        } else if (tipo == GuiaDespacho.DEVOLUCION) {
                            ret.setValue(fila, 1, "DEV");
                            dtt.cantidadDevolucion++;
                            dtt.montoDevolucion += monto;
                        } else if (tipo == GuiaDespacho.CONSIGNACION) {
                            ret.setValue(fila, 1, "CON");
                            dtt.cantidadConsignacion++;
                            dtt.montoConsignacion += monto;
                        }

                        // Among non-null rows, a 1 in column 0 becomes "A(g)" and anything else
                        // becomes blank.
                        if (anulacion == 1) {
                            ret.setValue(fila, 0, "A(g)");
                        } else {
                            ret.setValue(fila, 0, "");
                        }

                        // These overall figures add up every non-null row, whatever its category.
                        dtt.cantidad++;
                        dtt.neto += ret.getLong(fila, 6);
                        dtt.iva += ret.getLong(fila, 8);
                        dtt.total += monto;
                        dtt.montoCorr += montoCorr;

                        // Only the first related document is shown, as its type name followed by
                        // its number. A guide with no related documents keeps its original cell
                        // value.
                        Vector relatedDocs = DocumentRef.listFrom(DteImporter.getRelatedDocs(db, idDoc));
                        if (relatedDocs.size() > 0) {
                            DocumentRef docNumero = (DocumentRef) relatedDocs.get(0);
                            ret.setValue(fila, 11, DocumentType.nombre(docNumero.tipo) + " " + docNumero.numero);
                        }

                    }
                }
            }

            DataTable table = new DataTable();
            for (int f = 0; f < docTypeTotals.size(); f++) {
                DocumentTypeTotals dtt2 = (DocumentTypeTotals) docTypeTotals.get(f);
                // hasData leaves out the whole summary block when no figures were collected.
                if (dtt2.hasData()) {
                    // The sale and internal-transfer counts always appear, while the other
                    // categories appear only when their count is above zero. Each amount line
                    // appears only when it is above zero, or for the corrected sale amount, only
                    // when it differs from the plain one.
                    table.addRow(new Object[]{"Cantidad de Guías de venta", dtt2.cantidadVenta});
                    table.addRow(new Object[]{"Monto en Guías de venta", dtt2.montoVenta});
                    if (dtt2.montoVentaCorr != dtt2.montoVenta) {
                        table.addRow(new Object[]{"Monto en Guías de venta corr", dtt2.montoVentaCorr});
                    }
                    // The blank row only separates sale figures from transfer figures and holds no
                    // value.
                    table.addRow(new Object[]{"", ""});
                    table.addRow(new Object[]{"Cantidad de Guías por Traslado interno", dtt2.cantidadTrasladoInterno});
                    if (dtt2.montoTrasladoInterno > 0) {
                        table.addRow(new Object[]{"Monto en Guías por Traslado interno", dtt2.montoTrasladoInterno});
                    }
                    if (dtt2.cantidadDevolucion > 0) {
                        table.addRow(new Object[]{"Cantidad de Guías por Devolución", dtt2.cantidadDevolucion});
                        if (dtt2.montoDevolucion > 0) {
                            table.addRow(new Object[]{"Monto en Guías por Devolución", dtt2.montoDevolucion});
                        }
                    }
                    if (dtt2.cantidadConsignacion > 0) {
                        table.addRow(new Object[]{"Cantidad de Guías por Consignación", dtt2.cantidadConsignacion});
                        if (dtt2.montoConsignacion > 0) {
                            table.addRow(new Object[]{"Monto en Guías por Consignación", dtt2.montoConsignacion});
                        }
                    }
                    if (dtt2.cantidadOtrosTraslados > 0) {
                        table.addRow(new Object[]{"Cantidad de Guías por otros Traslados", dtt2.cantidadOtrosTraslados});
                        if (dtt2.montoOtrosTraslados > 0) {
                            table.addRow(new Object[]{"Monto en Guías por otros Traslados", dtt2.montoOtrosTraslados});
                        }
                    }
                }
            }
            table.setHeaders(new String[]{"Concepto", "Valor"});
            // Only the Valor column is totalled, so counts and amounts from different lines are
            // added together in that total.
            table.setTotalColumns(new int[]{1});
            ret.addSummary(table);
            ret.setHeaders(new String[]{"A/M", "Mod", "Fecha", "Número", "Cliente", "RUT", "Neto", "% IVA", "IVA", "Monto", "Monto corr", "Doc.referido"});
            ret.setTotalColumns(new int[]{3, 6, 7, 8, 9, 10});

        } else {

            // The stored book is parsed rather than re-queried, so the branch, period and orden
            // arguments have no effect on this path.
            byte[] bytesLibro = ArchiveStore.loadLibroGuias(db, bookId);
            EnvioLibro envioLibro = new EnvioLibro(db, bytesLibro, false);
            for (int det = 0; det < envioLibro.details.size(); det++) {
                DocumentoTributario documento = (DocumentoTributario) envioLibro.details.get(det);

                // Rows here have fourteen columns, with the numeric document type first, as
                // opposed to the twelve headers of the live path.
                ret.addRow(new Object[]{
                    Integer.valueOf(documento.tipoDocumento),
                    documento.fechaDocumento,
                    Long.valueOf(documento.numeroDocumento),
                    documento.razonSocial,
                    documento.rutDocumento,
                    Long.valueOf(documento.montoExento),
                    Long.valueOf(documento.montoNeto),
                    Long.valueOf(documento.montoIva),
                    Long.valueOf(documento.totalImpuestos),
                    Long.valueOf(documento.montoTotal),
                    Long.valueOf(documento.ivaRetenidoTotal),
                    Long.valueOf(documento.ivaRetenidoParcial),
                    Long.valueOf(documento.ivaNoRetenido),
                    Long.valueOf(documento.ley18211)
                });
                // For types that tieneMontos rejects, the three retained-VAT cells are blanked so
                // they show empty rather than a number.
                if (!DocumentType.tieneMontos(documento.tipoDocumento)) {
                    ret.setValue(ret.rowCount() - 1, 10, ""); // IVA ret total
                    ret.setValue(ret.rowCount() - 1, 11, ""); // IVA ret parcial
                    ret.setValue(ret.rowCount() - 1, 12, ""); // IVA no ret
                }
            }

            // Sorting happens while column 0 still holds the numeric type code, so rows are
            // ordered by code. Only afterwards are the codes replaced by type names.
            ret.sortBy(0, "tipo");
            for (int r = 0; r < ret.rowCount(); r++) {
                ret.setValue(r, 0, DocumentType.nombre(ret.getInt(r, "tipo")));
            }

            // The per-type figures come from the totals already computed inside EnvioLibro, not
            // from the rows added above.
            Vector typeTotals = envioLibro.totals;
            DataTable table = new DataTable();
            for (int f = 0; f < typeTotals.size(); f++) {
                DocumentTypeTotals dtt = (DocumentTypeTotals) typeTotals.get(f);
                if (dtt.hasData()) {
                    table.addRow(new Object[]{
                        DocumentType.nombre(dtt.tipo), Integer.valueOf(dtt.cantidad), Integer.valueOf(dtt.nulas), Long.valueOf(dtt.exento), Long.valueOf(dtt.neto), Long.valueOf(dtt.iva), Long.valueOf(dtt.impAdicional), Long.valueOf(dtt.total),
                        Long.valueOf(dtt.ivaRetenidoTotal), Long.valueOf(dtt.ivaRetenidoParcial), Long.valueOf(dtt.ivaNoRetenido), Long.valueOf(dtt.ley18211)
                    });
                    // These blanks follow the same tieneMontos rule as the detail rows, one column
                    // to the left because this table has no date column.
                    if (!DocumentType.tieneMontos(dtt.tipo)) {
                        table.setValue(table.rowCount() - 1, 8, ""); // IVA ret total
                        table.setValue(table.rowCount() - 1, 9, ""); // IVA ret parcial
                        table.setValue(table.rowCount() - 1, 10, ""); // IVA no ret
                    }
                }
            }

            // The suma row adds columns 1 through 11 over the per-type rows already placed in the
            // table, so it must be added last.
            table.addRow(new Object[]{
                "suma=",
                Long.valueOf(table.sumColumn(1)),
                Long.valueOf(table.sumColumn(2)),
                Long.valueOf(table.sumColumn(3)),
                Long.valueOf(table.sumColumn(4)),
                Long.valueOf(table.sumColumn(5)),
                Long.valueOf(table.sumColumn(6)),
                Long.valueOf(table.sumColumn(7)),
                Long.valueOf(table.sumColumn(8)),
                Long.valueOf(table.sumColumn(9)),
                Long.valueOf(table.sumColumn(10)),
                Long.valueOf(table.sumColumn(11))
            });

            table.setHeaders(new String[]{"Tpo Doc", "Cuantas", "Cuantas nulas", "Exento", "Neto", "IVA", "ImpAdic", "Total", "IVA ret.total", "IVA ret.parcial", "IVA no ret.", "Imp.Ley 18211"});
            table.setTotalColumns(new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11});

            ret.addSummary(table);
            ret.setHeaders(new String[]{"Tipo", "Fecha", "Número", "Cliente", "RUT", "Exento", "Neto", "IVA", "+ Imp", "Monto", "IVA ret.total", "IVA ret.parcial", "IVA no ret.", "Imp.Ley 18211"});
            ret.setTotalColumns(new int[]{2, 5, 6, 7, 8, 9, 10, 11, 12, 13});
        }
        // Both paths return the same ret object, with its summary table already attached.
        return ret;
    }

}
