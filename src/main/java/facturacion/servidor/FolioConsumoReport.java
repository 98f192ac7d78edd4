/*
 * Builds the folio consumption report for one ConsumoFolios record: for each document type it
 * gives counts, amount totals, and the runs of consecutive folio numbers that were used or
 * annulled. Records in estado 2 or 4 are read from the stored archive. Otherwise, boletas and
 * boleta-referencing notes in the record's date span are queried and grouped here into
 * FolioSummary entries. Both paths end in buildConsumoTable, which lays each summary out as one
 * totals row followed by one row per extra range.
 */
package facturacion.servidor;

import facturacion.ent.ConsumoFoliosRecord;
import facturacion.ent.DocumentType;
import facturacion.ent.FolioRange;
import facturacion.ent.FolioSummary;
import java.util.Vector;
import reutil.DateRange;
import reutil.DbSession;

public class FolioConsumoReport
{
        // Los registros en estado 2 o 4 se leen desde el archivo guardado; el resto se calcula
        // desde las boletas y notas registradas en el periodo del registro.
        public static reutil.DataTable buildConsumoReport(DbSession con, int idSucursal, DateRange rango,
            int idLibroBol)throws Exception
        {
                // idLibroBol identifies the ConsumoFolios record; its fechaIni and fechaFin bound
                // the live query.
                ConsumoFoliosRecord rcfv=ConsumoFoliosService.queryById(con, idLibroBol);
                ConsumoFolios cf;
                if(rcfv.estado==2 || rcfv.estado==4)
                {
                        byte[] data=ArchiveStore.loadConFolios(con, idLibroBol);
                        cf=new ConsumoFolios(data, true); // read from binary
                        return buildConsumoTable(cf);
                }
                reutil.DataTable dt;
                String dts="CONSUMO DE FOLIOS";
                dt=new reutil.DataTable(dts);
                String where="";
                where+="AND a.FechaEmision>='"+rcfv.fechaIni.toSqlString()+"' ";
                where+="AND a.FechaEmision<='"+rcfv.fechaFin.toSqlString()+"' ";
                // rango only labels the report header; the date filter comes from the record's own
                // dates.
                dt.addInfo("Período", ""+rango);
                // Boletas get _ORDEN 1 and notes _ORDEN 2, so sorting places all boletas before
                // notes. Notes are limited to those with refBoleta=1.
                String sql=""+
                        "SELECT 1 AS _ORDEN, a.tipo AS A_TIPO, a.numero AS A_NUMERO, "+
                        "a.anulada, a.exento, a.neto, a.iva, a.monto FROM BoletaV a "+
                        "WHERE (a.tipo="+DocumentType.BOLETA_ELECTRONICA+" OR a.tipo="+DocumentType.BOLETA_EXENTA_ELECTRONICA+") "+where+" "+
                        "UNION ALL "+
                        "SELECT 2 AS _ORDEN, a.tipo AS A_TIPO, a.numero AS A_NUMERO, "+
                        "a.anulada, a.exento, a.neto, a.iva, a.monto "+
                        "FROM NotaCV a "+
                        "WHERE a.tipo="+DocumentType.NOTA_ELECTRONICA+" AND a.refBoleta=1 "+where+" "+
                        "";
                // The ORDER BY is added only when idSucursal is 0. The grouping below merges
                // adjacent rows, so the row order decides which folios join a range.
                if(idSucursal==0) // por tipo
                {
                        sql+="ORDER BY _ORDEN, A_TIPO, A_NUMERO ";
                }
                dt.executeQuery(con, sql);
                dt.setHeader(1, "Tipo");
                int r1, r2, i, t,tt, a,at;
                long f,ft;
                // After _ORDEN is dropped, the columns are 0 type, 1 folio, 2 anulada, 3 exento, 4
                // neto, 5 iva, 6 monto.
                dt.removeColumn(0);
                // Seeded with the two boleta types so they keep the first two places; any other
                // type found in the rows, such as notes, is appended the first time it appears.
                Vector ol=new Vector();
                ol.add(new FolioSummary(DocumentType.BOLETA_ELECTRONICA));
                ol.add(new FolioSummary(DocumentType.BOLETA_EXENTA_ELECTRONICA));
                FolioSummary ds;
                // agrupa folios consecutivos del mismo tipo y estado en un solo rango
                for(r1=0;r1<dt.getRowCount();r1++)
                {
                        t=dt.getInt(r1, 0); // Tipo
                        f=dt.getLong(r1, 1);// Folio inicial (rango)
                        a=dt.getInt(r1, 2); // anulada?
                        ds=FolioSummary.find(ol, t);
                        if(ds==null)
                        {
                                ds=new FolioSummary(t);
                                ol.add(ds);
                        }
                        r2=r1;
                        // Extends the run while the next row has the same type, the same annulled
                        // flag and folio f+i. For example, folios 10, 11, 12 and 14 of one type
                        // end the run at folio 12's row, and folio 14 starts a new run.
                        for(i=1;r1+i<dt.getRowCount();i++)
                        {
                                tt=dt.getInt(r1+i, 0); // Tipo
                                ft=dt.getLong(r1+i, 1);// Folio inicial (rango)
                                at=dt.getInt(r1+i, 2); // anulada?
                                if(tt!=t || ft!=f+i || at!=a) break;
                                r2=r1+i;
                        }
                        // Every row of the run adds to cuantos and to the amount totals; annulled
                        // runs also add to cuantosAnulados.
                        for(i=r1;i<=r2;i++)
                        {
                                ds.cuantos++;
                                if(a==1)ds.cuantosAnulados++;
                                ds.exento+=dt.getLong(i, 3); // exento
                                ds.neto+=dt.getLong(i, 4); // neto
                                ds.iva+=dt.getLong(i, 5); // iva
                                ds.monto+=dt.getLong(i, 6); // total
                        }
                        FolioRange fr=new FolioRange();
                        fr.desde=f;
                        fr.hasta=dt.getLong(r2, 1);
                        if(a==1)ds.rangosAnulados.add(fr);
                        else ds.rangosUsados.add(fr);
                        // Jumps to the last row of the run, so the loop increment moves on to the
                        // first row of the next run.
                        r1=r2;
                }
                cf=new ConsumoFolios();
                cf.resumen=ol;
                return buildConsumoTable(cf);
        }

        /**
         * Each summary yields one row with its type, counts and amounts. Its used ranges, then its
         * annulled ranges, fill columns 7 ("desde a hasta") and 8 ("ut" or "anu"). The first range
         * goes on the summary row itself, and each later range goes on a new row whose other cells
         * are empty.
         */
        private static reutil.DataTable buildConsumoTable(ConsumoFolios cf)
        {
                reutil.DataTable dt;
                FolioSummary ds;
                FolioRange fr;
                int i, k;
                dt=new reutil.DataTable("CONSUMO DE FOLIOS");
                for(i=0;i<cf.resumen.size();i++)
                {
                        ds=(FolioSummary)cf.resumen.get(i);
                        dt.addRow(new Object[] {
                                ds.tipo,
                                ds.cuantos,
                                ds.cuantosAnulados,
                                ds.exento,
                                ds.neto,
                                ds.iva,
                                ds.monto,
                                "",
                                ""
                        });
                        for(k=0;k<ds.rangosUsados.size();k++)
                        {
                                if(k>0) dt.addRow(new Object[] {
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        ""
                                });
                                fr=ds.rangosUsados.get(k);
                                dt.setValue(dt.getRowCount()-1, 7, (Object)(""+fr.desde+" a "+fr.hasta));
                                dt.setValue(dt.getRowCount()-1, 8, (Object)("ut"));
                        }
                        for(k=0;k<ds.rangosAnulados.size();k++)
                        {
                                // An annulled range reuses the summary row only when the type has
                                // no used ranges.
                                if(k>0 || ds.rangosUsados.size()>0) dt.addRow(new Object[] {
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        ""
                                });
                                fr=ds.rangosAnulados.get(k);
                                dt.setValue(dt.getRowCount()-1, 7, (Object)(""+fr.desde+" a "+fr.hasta));
                                dt.setValue(dt.getRowCount()-1, 8, (Object)("anu"));
                        }
                }
                dt.setHeader(0, "tipo");
                for(i=0;i<dt.getRowCount();i++)
                {
                        // Only summary rows hold an Integer type; filler rows hold empty strings
                        // and keep them.
                        if(dt.getValue(i, "tipo") instanceof Integer)
                                dt.setValue(i, 0, (Object)DocumentType.getName(dt.getInteger(i, "tipo").intValue()));
                }
                dt.addFooter("", (Object)"");
                dt.setColumnTitles(new String[] {
                        "Tipo Doc",
                        "Cuantos",
                        "Cuantos anu" ,
                        "Exento" ,
                        "Neto",
                        "IVA",
                        "Monto",
                        "Rango(s)",
                        "util/anu?"
                });
                dt.setNumericColumns(new int[] {
                        1, 2, 3, 4, 5, 6
                });
                return dt;
        }
}
