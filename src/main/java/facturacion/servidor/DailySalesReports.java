/*
 * Builds a month grid of sales per day and branch: one UNION query sums document amounts by
 * emission date and branch, a second query lists branches ordered by name, and the report gets one
 * row per day with a column per branch plus a total column. The period filter sets both the SQL
 * date bounds and how many day rows are created. Branch column i+1 stays matched to branch row i
 * because zero-sales columns are removed together with their branch rows before headers and totals
 * are written.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import java.util.Vector;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbSession;
import reutil.PeriodFilter;

public class DailySalesReports {
    
    public static DataTable dailySalesByBranch(DbSession sesion, int empresaId, PeriodFilter filtro, int vistaVentas) throws Exception {
        CodigoSecuencia.loadTipoMargenInf(sesion);
        DataTable reporte = new DataTable("VENTA DIARIA POR SUCURSAL");
        
        String condicion = "";
        DateRange periodo = filtro.getPeriod();
        if (periodo!=null) {
            // Both bounds are inclusive, and the same condition text is appended to every UNION
            // branch, so it has to start with AND and end with a space.
            condicion+="AND a.fechaEmision>='"+DateFormatter.toSqlDate(periodo.start)+"' ";
            condicion+="AND a.fechaEmision<='"+DateFormatter.toSqlDate(periodo.end)+"' ";
            reporte.addParameter("Período", ""+periodo);
        }
        
        // Identifica columna que va a ser sumada
        String ventaColumna = "";
        // The net view sums net plus exempt amounts (labelled without IVA); any other value sums
        // Monto, labelled with IVA.
        if (vistaVentas==DocumentType.VISTA_NETO) {
            ventaColumna = "a.Neto+a.Exento";
            reporte.addParameter("Vista $ Venta","s/IVA");
        } else {
            ventaColumna = "a.Monto";
            reporte.addParameter("Vista $ Venta","c/IVA");
        }
        
        String sql = "";
        sql+="SELECT A_FECHAEMISION, A_IDSUCURSAL, SUM(A_VENTA) FROM ";
        sql+="(SELECT a.fechaEmision AS A_FECHAEMISION, a.idSucursal AS A_IDSUCURSAL, "+ventaColumna+" AS A_VENTA ";
        sql+="FROM FacturaV a, Sucursal c WHERE a.idSucursal=c.id "+condicion;
        sql+="UNION ALL ";
        sql+="SELECT a.fechaEmision AS A_FECHAEMISION, a.idSucursal AS A_IDSUCURSAL, "+ventaColumna+" AS A_VENTA ";
        sql+="FROM FacturaCV a, Sucursal c WHERE a.idSucursal=c.id "+condicion;
        sql+="UNION ALL ";
        sql+="SELECT a.fechaEmision AS A_FECHAEMISION, a.idSucursal AS A_IDSUCURSAL, "+ventaColumna+" AS A_VENTA ";
        sql+="FROM BoletaV a, Sucursal c WHERE a.idSucursal=c.id "+condicion;
        sql+="UNION ALL ";
        // Credit notes are negated so they subtract from the day, while debit notes add; an
        // invoice of 1000 and a credit note of 200 on the same day and branch give 800.
        sql+="SELECT a.fechaEmision AS A_FECHAEMISION, a.idSucursal AS A_IDSUCURSAL, -("+ventaColumna+") AS A_VENTA ";
        sql+="FROM NotaCV a, Sucursal c WHERE a.idSucursal=c.id "+condicion;
        sql+="UNION ALL ";
        sql+="SELECT a.fechaEmision AS A_FECHAEMISION, a.idSucursal AS A_IDSUCURSAL, "+ventaColumna+" AS A_VENTA ";
        sql+="FROM NotaDV a, Sucursal c WHERE a.idSucursal=c.id "+condicion;
        sql+=") ";
        sql+="GROUP BY A_FECHAEMISION, A_IDSUCURSAL ";
        
        DataTable dsvd = new DataTable();
        dsvd.loadQuery(sesion, sql);
                
        DataTable dtSucursal = new DataTable();
        dtSucursal.loadQuery(sesion, "SELECT id, nombre, inactiva FROM Sucursal ORDER BY nombre");
        
        // Crea los dias
        for (int r = 1; r<=periodo.end.day; r++) {
            // Dia
            Vector vector = new Vector();
            // Day r goes in row r-1, built from the filter's month and year; each row has the day,
            // one zero per branch and a zero total.
            vector.add(new DateValue(r, filtro.month, filtro.year));
            for (int i = 0; i<dtSucursal.rowCount(); i++) {
                vector.add(new Long(0));
            }
            vector.add(new Long(0));
            reporte.addRow(vector);
        }

        // Suma ventas a la tabla del reporte
        for (int r = 0; r<dsvd.rowCount(); r++) {
            // Rows start at day 1, so dia-1 is the row index for this date.
            int dia = dsvd.getDate(r,0).day;
            int idSucursal = dsvd.getInt(r,1);
            long monto = dsvd.getLong(r, 2);

            // Identifica columna
            int columna = -1;
            // Linear search by branch id; the column is the branch row plus one because column 0
            // holds the day.
            for (int i = 0; i<dtSucursal.rowCount(); i++) {
                if (dtSucursal.getInt(i,0)==idSucursal) {
                    columna = i+1;
                    break;
                }
            }

            // Suma a la columna
            reporte.setValue(dia-1, columna, reporte.getLong(dia-1, columna)+monto);

            // Suma a la columna total
            monto = reporte.getLong(dia-1, reporte.columnCount()-1)+monto;
            // The last column accumulates every branch amount for that day.
            reporte.setValue(dia-1, reporte.columnCount()-1, monto);
        }

        // Quita las sucursales sin ventas y agrega el total de cada una
        for (int r = 1; r<reporte.columnCount()-1; r++) {
            // After removing a column the next one shifts left, so r is decremented to recheck the
            // same index; with branches A, B, C and B at zero, C moves to column 2 and is checked
            // next.
            long total = reporte.columnTotal(r);
            if (total==0) {
                reporte.removeColumn(r);
                dtSucursal.removeRow(r-1);
                r--;
            } else {
                reporte.addTotal(dtSucursal.getValue(r-1,1)+"", total);
            }
        }
        // The grand total is the sum of the per-day total column.
        reporte.addTotal("Total Venta", reporte.columnTotal(reporte.columnCount()-1));
        
        
        // Titles are sized after removal, so they match only the branches that remain.
        String[] titulos = new String[reporte.columnCount()];
        titulos[0] = "Día";
        titulos[titulos.length-1] = "Total";
        for (int i=0; i<dtSucursal.rowCount(); i++) {
            titulos[i+1]=dtSucursal.getValue(i,1)+"";
        }
        reporte.setHeaders(titulos);
        // Every column except the day is marked numeric.
        for (int i=1; i<reporte.columnCount(); i++) {
            reporte.setNumericColumns(new int[] {i});
        }

        return reporte;

    }

}
