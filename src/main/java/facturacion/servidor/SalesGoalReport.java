/*
 * Compares each seller's monthly goal with actual net sales over a range of months, with an
 * optional projection for the month of a fresh DateValue. Goals come from MetaMensualVend joined
 * to Empleado. For each resulting row, a second query sums that seller's documents for that month
 * and writes the total back into the row. Overall totals and percentage follow, then per-row
 * percentages in one of two loops chosen by proyectar, which also decides whether the projection
 * columns stay visible.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import reutil.AppException;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.MonthYear;
import reutil.SqlFormat;

/**
 * Helper para reportes - CUMPLIMIENTO DE METAS POR VENDEDOR
 */
public class SalesGoalReport {
   

   /**
    * A null desde or hasta falls back to the earliest or latest month with a stored goal.
    * idVendedor -1 includes every seller. orden 0 groups by month; any other value groups by
    * seller.
    */
   public static DataTable buildSalesGoals(DbSession db, int orden, MonthYear desde, MonthYear hasta, int idVendedor, boolean proyectar) throws Exception {

        DataTable t = new DataTable("CUMPLIMIENTO DE METAS POR VENDEDOR");

        if ( desde==null || hasta==null ) {
            // Sorted by year then month, so row 0 is the earliest goal month and the last row the
            // latest.
            DataTable t0 = DbHelper.queryTable(db,"SELECT a.ano, a.mes FROM MetaMensualVend a ORDER BY a.ano, a.mes");
            if ( t0.rowCount()==0 ) {
                throw new AppException("No se registran metas registradas.");
            }
            if ( desde==null ) {
                int ano = t0.getInt(0, 0);
                int mes = t0.getInt(0, 1);
                desde = new MonthYear(mes, ano);
            }
            if ( hasta==null ) {
                int ano = t0.getInt(t0.rowCount()-1, 0);
                int mes = t0.getInt(t0.rowCount()-1, 1);
                hasta = new MonthYear(mes, ano);
            }
        }
        t.addParam("Mes inicial", ""+desde);
        t.addParam("Mes final", ""+hasta);

        // Months are compared as year*100+month, so year 10 month 11 (1011) sorts before year 11
        // month 1 (1101). The four empty literals reserve the sold, percentage and projection
        // columns.
        String SQL = "SELECT b.id, c.ano, c.mes, b.rut, b.nombre, c.neto, '', '', '', '' " +
            "FROM Empleado b, MetaMensualVend c " +
            "WHERE b.id=c.idVendedor AND c.ano*100+c.mes>=" + (desde.year*100+desde.month) +
            " AND c.ano*100+c.mes<=" + (hasta.year*100+hasta.month) + " ";

        if ( idVendedor!=-1 ) {
            SQL += "AND b.id="+ idVendedor +" ";
            t.addParam("Vendedor", EmpleadoDao.queryNombre(db, idVendedor));
        }

        if ( orden==0 ) {
            SQL += "ORDER BY c.ano, c.mes, b.nombre, b.rut";
        } else {
            SQL += "ORDER BY b.nombre, b.rut, c.ano, c.mes";
        }
        t.query(db, SQL);
        // Raw positions, highest first: 2 mes and 0 idVendedor become keys and 1 ano a sort field.
        // Afterwards index 0 is the year, 3 the goal and 4 to 7 the placeholders.
        t.setColumnKey(2,"mes");
        t.setSortField(1,"ano");
        t.setColumnKey(0,"idVendedor");
        for (int i=0; i<t.rowCount(); i++) {
            // Builds the row's month from the mes key and the year in column 0, then replaces
            // column 0 with its text for the Mes header.
            MonthYear my = new MonthYear();
            my.month = t.getIntByKey(i, "mes");
            my.year = t.getInt(i, 0);
            t.setValue(i, 0, (Object) (""+my));
            int idVend = t.getIntByKey(i, "idVendedor");

            // Limits the sales query to this seller and month, bounded by SqlFormat's first- and
            // last-day expressions.
            String WHERE = "WHERE a.idVendedor="+ idVend +" " +
                "AND a.fechaEmision>=" + SqlFormat.primerDiaSql(my) + " " +
                "AND a.fechaEmision<=" + SqlFormat.ultimoDiaSql(my) + " ";
            DataTable t2 = new DataTable();
            // Invoices, boletas, debit notes and FacturaCV add Neto+Exento, while credit notes
            // subtract it.
            t2.query(db, "SELECT a.Neto+a.Exento AS A_VENTANEX " +
                "FROM FacturaV a " + WHERE +
                "UNION ALL " +
                "SELECT a.Neto+a.Exento AS A_VENTANEX " +
                "FROM BoletaV a " + WHERE +
                "UNION ALL " +
                "SELECT a.Neto+a.Exento AS A_VENTANEX " +
                "FROM NotaDV a " + WHERE +
                "UNION ALL " +
                "SELECT a.Neto+a.Exento AS A_VENTANEX " +
                "FROM FacturaCV a " + WHERE +
                "UNION ALL " +
                "SELECT -a.Neto-a.Exento AS A_VENTANEX " +
                "FROM NotaCV a " + WHERE);

            // One query per row; its sum replaces the placeholder in column 4.
            t.setValue(i, 4, Long.valueOf(t2.sumColumn(0)));
        }

        long meta = t.sumColumn(3);
        long venta = t.sumColumn(4);
        t.addLongParam("Total Meta(neto)", meta);
        t.addLongParam("Total Vendido", venta);
        if ( meta!=0L ) {
            // 100*venta/meta to two decimals, half up: 750000 sold against a goal of 1000000 gives
            // 75.00. A zero goal shows n/a instead of dividing.
            BigDecimal res = new BigDecimal(100*venta).divide(new BigDecimal(meta), 2, BigDecimal.ROUND_HALF_UP);
            t.addSummary("% Cumplido", (Object) (res + "%"));
        } else {
            t.addSummary("% Cumplido", (Object) "n/a");
        }

        t.setHeaders(new String[] {"Mes", "RUT", "Nombre", "$ Meta(neto)", "$ Vendido", "% Cump.", "$ Proyectado", "% Cump.Proy."});
        t.setNumericColumns(new int[]{3,4,5,6,7});

        if ( proyectar ) {
            DateValue dv = new DateValue();
            int diasT = dv.day;
            // dv.day is the divisor and diasDelMes the month length for the projection.
            int diasE = DateFormatter.diasDelMes(dv);

            for (int i=0; i<t.rowCount(); i++) {
                long metaI = t.getLong(i, 3);
                long ventaI = t.getLong(i, 4);
                if ( metaI!=0L ) {
                    t.setValue(i, 5, new BigDecimal(100*ventaI).divide(new BigDecimal(metaI), 2, BigDecimal.ROUND_HALF_UP));
                } else {
                    t.setValue(i, 5, (Object) "n/a");
                }
                int mes = t.getIntByKey(i, "mes");
                int ano = t.getIntByKey(i, "ano");
                // Only the row matching dv's month and year is projected; other rows keep empty
                // placeholders in 6 and 7.
                if ( mes==dv.mes && ano==dv.year ) {
                    // Integer scaling to the whole month: 400000 sold by day 10 of a 30-day month
                    // gives 400000*30/10 = 1200000. The multiply comes first, so only the last
                    // division truncates.
                    long venta2 = ventaI*diasE/diasT;
                    t.setValue(i, 6, Long.valueOf(venta2));
                    if ( metaI!=0L ) {
                        t.setValue(i, 7, new BigDecimal(100*venta2).divide(new BigDecimal(metaI), 2, BigDecimal.ROUND_HALF_UP));
                    } else {
                        t.setValue(i, 7, (Object) "n/a");
                    }
                }
            }
        } else {
            // Without projection both projection columns are hidden and only the plain percentage
            // is filled.
            t.setColumnHidden(7, true);
            t.setColumnHidden(6, true);
            for (int i=0; i<t.rowCount(); i++) {
                long metaI = t.getLong(i, 3);
                long ventaI = t.getLong(i, 4);
                if ( metaI!=0L ) {
                    t.setValue(i, 5, new BigDecimal(100*ventaI).divide(new BigDecimal(metaI), 2, BigDecimal.ROUND_HALF_UP));
                } else {
                    t.setValue(i, 5, (Object) "n/a");
                }
            }
        }

       return t;

    }
   
}
