/*
 * Builds the boleta sales book report for one book: a table with one row per document, plus an
 * attached summary sub-table with one row per document type and a final "suma=" row. When the
 * loaded book has estado 2 or 4, both tables come from the stored archive parsed by EnvioLibro,
 * including the IVA retention and Ley 18211 columns. Otherwise rows are queried live from BoletaV,
 * filtered by branch, date range and book, and the per-type summary is accumulated here from the
 * query rows. orderType 0 sorts by type and number, 1 sorts by date, and any other value adds no
 * sort.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import facturacion.ent.DocumentTypeTotals;
import facturacion.ent.SalesBook;
import java.util.Vector;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class BoletaBookReport
{
        /**
         * An idSucursal of -1 and a null rango each skip their own filter, while idLibroBol always
         * filters the live query. Any exception from the loads, the archive parsing or the query
         * propagates to the caller.
         */
        public static reutil.DataTable buildLibroReport(DbSession con, int orderType, int nic,
            DateRange rango, int idLibroBol, int idSucursal)throws Exception
        {
                reutil.DataTable tabla=new reutil.DataTable("LIBRO DE BOLETAS");
                SalesBook libro=LibroBoletaService.loadBook(con, idLibroBol);
                // Collects the extra SQL conditions, each starting with AND and ending with a
                // space, so the whole string can be appended after the fixed WHERE clauses of both
                // UNION branches.
                String where="";
                // los libros en estado 2 o 4 se leen desde el archivo guardado
                if(libro.estado==2 || libro.estado==4)
                {
                        // Archived path: the stored bytes are parsed into details, holding one
                        // DocumentoTributario per document, and totals, holding one
                        // DocumentTypeTotals per type.
                        byte[] data=ArchiveStore.loadLibroBoletas(con, idLibroBol);
                        EnvioLibro el=new EnvioLibro(con, data, false);
                        for(int i=0;i<el.details.size();i++)
                        {
                                DocumentoTributario doc=(DocumentoTributario)el.details.get(i);
                                // Detail row layout: 0 type code, 1 date, 2 number, 3 name, 4 RUT,
                                // 5 exempt, 6 net, 7 IVA, 8 other taxes, 9 total, 10 to 12 the IVA
                                // retention amounts, 13 Ley 18211.
                                tabla.addRow(new Object[]{
                                        doc.tipoDocumento,
                                        doc.fechaDocumento,
                                        doc.numeroDocumento,
                                        doc.razonSocial,
                                        doc.rutDocumento,
                                        doc.montoExento,
                                        doc.montoNeto,
                                        doc.montoIva,
                                        doc.totalImpuestos,
                                        doc.montoTotal,
                                        doc.ivaRetenidoTotal,
                                        doc.ivaRetenidoParcial,
                                        doc.ivaNoRetenido,
                                        doc.ley18211
                                });
                                // For types without IVA retention, the three retention cells of
                                // the row just added are blanked so they show empty instead of a
                                // number.
                                if(!DocumentType.hasIvaRetention(doc.tipoDocumento))
                                {
                                        tabla.setValue(tabla.getRowCount()-1, 10, (Object)"");
                                        tabla.setValue(tabla.getRowCount()-1, 11, (Object)"");
                                        tabla.setValue(tabla.getRowCount()-1, 12, (Object)"");
                                }
                        }
                        // The numeric type code is copied to the hidden column tipo before column
                        // 0 is overwritten with the readable name, so the code can still be read
                        // by name.
                        tabla.copyToHidden(0, "tipo");
                        for(int i=0;i<tabla.getRowCount();i++)
                        {
                                tabla.setValue(i, 0, (Object)DocumentType.getName(tabla.getInteger(i, "tipo").intValue()));
                        }

                        // The summary takes the archive's own per-type totals instead of
                        // recomputing them from the detail rows, and skips types whose hasData is
                        // false.
                        Vector totales=el.totals;
                        DocumentTypeTotals dtt;
                        reutil.DataTable dt1=new reutil.DataTable();
                        for(int i=0;i<totales.size();i++)
                        {
                                dtt=(DocumentTypeTotals)totales.get(i);
                                if(dtt.hasData())
                                {
                                        dt1.addRow(new Object[] {
                                                DocumentType.getName(dtt.tipo), // tipo
                                                dtt.cantidad, // cuantos
                                                dtt.nulas, // cuantos nulos
                                                dtt.exento, // exento
                                                dtt.neto, // neto
                                                dtt.iva, // iva
                                                dtt.impAdicional, // impAdic
                                                dtt.total, // total
                                                dtt.ivaRetenidoTotal, // ivaRetenidoTotal
                                                dtt.ivaRetenidoParcial, // ivaRetenidoParcial
                                                dtt.ivaNoRetenido, // ivaNoRetenido
                                                dtt.ley18211  // Ley 18211
                                        });
                                        if(!DocumentType.hasIvaRetention(dtt.tipo))
                                        {
                                                // Same blanking as in the detail table, here on
                                                // summary columns 8 to 10, which hold the retention
                                                // totals.
                                                dt1.setValue(dt1.getRowCount()-1, 8, (Object)"");
                                                dt1.setValue(dt1.getRowCount()-1, 9, (Object)"");
                                                dt1.setValue(dt1.getRowCount()-1, 10, (Object)"");
                                        }
                                }
                        }
                        // Every sumColumn call runs before this row is appended, so the suma= row
                        // totals only the per-type rows above it.
                        dt1.addRow(new Object[] {
                                "suma=",
                                dt1.sumColumn(1),
                                dt1.sumColumn(2),
                                dt1.sumColumn(3),
                                dt1.sumColumn(4),
                                dt1.sumColumn(5),
                                dt1.sumColumn(6),
                                dt1.sumColumn(7),
                                dt1.sumColumn(8),
                                dt1.sumColumn(9),
                                dt1.sumColumn(10),
                                dt1.sumColumn(11)
                        });
                        dt1.setColumnTitles(new String[] {
                                "Tpo Doc",
                                "Cuantas",
                                "Cuantas nulas",
                                "Exento" ,
                                "Neto",
                                "IVA",
                                "ImpAdic",
                                "Total",
                                "IVA ret.total",
                                "IVA ret.parcial",
                                "IVA no ret.",
                                "Imp.Ley 18211"
                        });
                        dt1.setNumericColumns(new int[] {
                                1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11
                        });
                        tabla.addSubTable(dt1);
                        tabla.setColumnTitles(new String[] {
                                "Tipo",
                                "Fecha",
                                "Número",
                                "Cliente",
                                "RUT",
                                "Exento",
                                "Neto",
                                "IVA",
                                "+ Imp",
                                "Monto",
                                "IVA ret.total",
                                "IVA ret.parcial",
                                "IVA no ret.",
                                "Imp.Ley 18211"
                        });
                        // Of the first five columns only column 2, the document number, is
                        // numeric; date, name and RUT stay text.
                        tabla.setNumericColumns(new int[] {
                                2, 5, 6, 7, 8, 9, 10, 11, 12, 13
                        });
                        return tabla;
                }

                // Live path: -1 means all branches; any other value adds the branch filter and
                // shows the branch name in the report header.
                if(idSucursal!=-1)
                {
                        where+="AND a.idSucursal="+idSucursal+" ";
                        tabla.addInfo("Sucursal", SucursalDao.loadNombreSucursal(con, idSucursal));
                }
                // Both date bounds are inclusive, so documents issued on the start or end day are
                // included.
                if(rango!=null)
                {
                        where+="AND a.FechaEmision>='"+DateFormatter.toSqlDate(rango.start)+"' ";
                        where+="AND a.FechaEmision<='"+DateFormatter.toSqlDate(rango.end)+"' ";
                        tabla.addInfo("Período", ""+rango);
                }
                where+="AND a.idLibroBol="+idLibroBol+" ";
                tabla.addInfo("Libro", LibroBoletaService.describePeriod(con, idLibroBol));
                // The first UNION ALL branch returns non-annulled boletas joined to their client
                // and DTV row. The second returns annulled boletas with the name '*** NULA ***',
                // an empty RUT and a NULL client. Both branches return the same 13 columns,
                // including two constant zero columns that are removed later.
                String sql=""+
                        "SELECT a.idDoc, a.Tipo AS A_TIPO, 1 AS ORDEN, a.IdCliente, "+
                        "a.FechaEmision AS Fecha, a.numero AS A_NUMERO, b.nombre AS Proveedor, b.Rut, "+
                        "0, 0, a.Exento, a.Iva, a.Monto "+
                        "FROM BoletaV a, Cliente b, DTV c "+
                        "WHERE a.IdCliente=b.Id AND a.idDoc=c.id AND (a.anulada IS NULL OR a.anulada<>1) "+
                        "AND (a.tipo="+DocumentType.BOLETA_ELECTRONICA+" OR a.tipo="+DocumentType.BOLETA_EXENTA_ELECTRONICA+") "+ where+" "+
                        "UNION ALL "+
                        "SELECT a.idDoc, a.Tipo AS A_TIPO, 1 AS ORDEN, NULL, a.FechaEmision AS Fecha, "+
                        "a.numero AS A_NUMERO, '*** NULA ***' AS Proveedor, '', "+
                        "0, 0, a.Exento, a.Iva, a.Monto "+
                        "FROM BoletaV a "+
                        "WHERE a.anulada=1 AND (a.tipo="+DocumentType.BOLETA_ELECTRONICA+" OR a.tipo="+DocumentType.BOLETA_EXENTA_ELECTRONICA+") "+where+" "+
                        "";
                // orderType 0 orders by type, then folio number; 1 orders by date first; any other
                // value appends no ORDER BY.
                if(orderType==0)
                {
                        sql+="ORDER BY ORDEN, A_TIPO, A_NUMERO, Fecha, Proveedor ";
                }
                else if(orderType==1)
                {
                        sql+="ORDER BY Fecha, ORDEN, A_TIPO, Proveedor ";
                }
                tabla.executeQuery(con, sql);
                // After idCliente and idDoc are hidden, the type code is copied to hidden Tipo,
                // and ORDEN (index 1 once idDoc is hidden) is removed. The visible columns are
                // then 0 type, 1 date, 2 number, 3 name, 4 RUT, 5 and 6 the zero constants, 7
                // exempt, 8 IVA, 9 total. Every index read below depends on this order.
                tabla.hideColumn(3, "idCliente");
                tabla.copyToHidden(1, "Tipo");
                tabla.hideColumn(0, "idDoc");
                int i, t;
                long iva;
                tabla.removeColumn(1);
                DocumentTypeTotals dtt;
                // Per-type accumulators, seeded for both boleta types and NOTA_ELECTRONICA;
                // DocumentTypeTotals.find picks the one matching each row's type code.
                Vector lista=new Vector();
                lista.add(new DocumentTypeTotals(DocumentType.BOLETA_ELECTRONICA));
                lista.add(new DocumentTypeTotals(DocumentType.BOLETA_EXENTA_ELECTRONICA));
                lista.add(new DocumentTypeTotals(DocumentType.NOTA_ELECTRONICA));
                for(i=0;i<tabla.getRowCount();i++)
                {
                        t=tabla.getInteger(i, "tipo");
                        tabla.setValue(i, 0, (Object)DocumentType.getName(t));
                        tabla.getInteger(i, "idDoc").intValue();
                        dtt=DocumentTypeTotals.find(lista, t);
                        // sin RUT: boleta nula
                        if((""+tabla.getText(i, 4)).length()==0)
                        {
                                dtt.nulas++;
                                dtt.cantidad++;
                        }
                        else
                        {
                                dtt.cantidad++;
                        }
                        // Only exento, IVA and total are summed from the rows; neto and
                        // impAdicional appear in the summary but nothing is added to them on this
                        // path.
                        dtt.exento+=tabla.getLong(i, 7); // exento
                        iva=tabla.getLong(i, 8); // iva
                        dtt.iva+=iva;
                        dtt.total+=tabla.getLong(i, 9); // total
                }
                reutil.DataTable dt1=new reutil.DataTable();
                for(i=0;i<lista.size();i++)
                {
                        dtt=(DocumentTypeTotals)lista.get(i);
                        // Summary rows here have eight columns, without the retention and Ley
                        // 18211 columns of the archived path.
                        if(dtt.hasData()) dt1.addRow(new Object[] {
                                DocumentType.getName(dtt.tipo), // tipo
                                dtt.cantidad, // cuantos
                                dtt.nulas, // cuantos nulos
                                dtt.exento, // exento
                                dtt.neto, // neto
                                dtt.iva, // iva
                                dtt.impAdicional, // impAdic
                                dtt.total  // total
                        });
                }
                dt1.addRow(new Object[] {
                        "suma=",
                        dt1.sumColumn(1),
                        dt1.sumColumn(2),
                        dt1.sumColumn(3),
                        dt1.sumColumn(4),
                        dt1.sumColumn(5),
                        dt1.sumColumn(6),
                        dt1.sumColumn(7)
                });
                dt1.setColumnTitles(new String[] {
                        "Tpo Doc",
                        "Cuantas",
                        "Cuantas nulas",
                        "Exento" ,
                        "Neto",
                        "IVA",
                        "ImpAdic",
                        "Total"
                });
                dt1.setNumericColumns(new int[] {
                        1, 2, 3, 4, 5, 6, 7
                });
                tabla.addSubTable(dt1);
                // Removes the two constant zero columns, the higher index first so that removing 6
                // does not shift column 5. This leaves type, date, number, client, RUT, exento,
                // IVA and monto, matching the titles below.
                tabla.removeColumn(6);
                tabla.removeColumn(5);
                tabla.setColumnTitles(new String[] {
                        "Tipo",
                        "Fecha",
                        "Número",
                        "Cliente",
                        "RUT",
                        "Exento",
                        "IVA",
                        "Monto"
                });
                tabla.setNumericColumns(new int[] {
                        2, 5, 6, 7
                });
                return tabla;
        }
}
