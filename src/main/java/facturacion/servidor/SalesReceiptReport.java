package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.Statement;

import facturacion.ent.DocumentTypes;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;

public class SalesReceiptReport {
    /**
     * An id of -1 or a null range skips that filter. onlyPending keeps only documents that are
     * neither paid off nor voided.
     */
    public static DataTable buildSalesReceiptReport(DbSession session, int sort, int customerId,
                    DateRange issueRange, int sellerId, boolean onlyPending)
        throws Exception
    {
        DataTable dt = new DataTable("LISTADO DE BOLETAS DE VENTA");

        String filtros = "";

        // Filtro de Cliente
        if (customerId != -1) {
          filtros += "AND a.IdCliente="+customerId+" ";
          dt.addParameter("Cliente", ClienteServicio.consultarNombre(session, customerId));
        }

        // Filtro de Vendedor
        if (sellerId != -1) {
          filtros += "AND a.IdVendedor="+sellerId+" ";
          dt.addParameter("Vendedor", 
            EmpleadoDao.queryNombre(session,sellerId));
        }

        // Filtro de Período de Boleta
        if (issueRange != null) {
          filtros += "AND a.FechaEmision>='"
            + DateFormatter.toSqlDate(issueRange.start) +"' ";
          filtros += "AND a.FechaEmision<='"
            + DateFormatter.toSqlDate(issueRange.end) +"' ";
          dt.addParameter("Período Emisión", "" + issueRange);
        }

        // Filtro de Docs Pendientes
        if (onlyPending) {
          filtros += "AND a.cancelada=0 AND a.anulada=0 ";
          dt.addParameter("Filtro", "Sólo boletas con deuda");
        }

        // Both UNION branches receive the same filters, so filters may only use alias a. The
        // second branch lists voided receipts with zeroed amounts and Anulada=1. ORDER BY uses the
        // aliases because it applies to the whole UNION. The balance column is Monto minus
        // MontoPagado unless cancelled: Monto 10000 with 4000 paid gives 6000, and 0 once
        // Cancelada=1.
        String sql = "SELECT a.Tipo AS A_TIPO, a.FechaEmision, "
                      +"a.FechaVencimiento AS A_FECHAVENCIMIENTO, " 
                      +"a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, "
                      +"a.Monto AS A_MONTO, "
                      +"(a.Monto-a.MontoPagado)*(1-a.Cancelada), a.Cancelada, a.Anulada, "
                      +"a.RecargoNEX, a.DescuentoNEX, a.Exento, "
                      +"a.Neto, a.Iva, a.ImpAdic, a.IdDoc "
                      +"FROM BoletaV a, Cliente b WHERE a.IdCliente=b.Id AND (a.anulada IS NULL OR a.anulada<>1) "
                      +filtros
                  +"UNION ALL "
                      +"SELECT a.Tipo AS A_TIPO, a.FechaEmision, "
                      +"a.FechaVencimiento AS A_FECHAVENCIMIENTO, "
                      +"a.Numero AS A_NUMERO, '**  N U L A  **' AS B_NOMBRE, "
                      +"a.Monto AS A_MONTO, "
                      +"0, 0, 1, 0, 0, 0, 0, 0, 0, a.IdDoc "
                      +"FROM BoletaV a WHERE a.Anulada=1 "+filtros;

        // Orden
        if(sort == 0) {
          sql += "ORDER BY A_TIPO, A_NUMERO ";
        } else if(sort == 1) {
          sql += "ORDER BY B_NOMBRE, A_TIPO, A_NUMERO ";
        } else if(sort == 2) {
          sql += "ORDER BY A_MONTO ";
        }

        // Leer documentos del resultado de la consulta
        dt.load(session, sql);
        
        // Keeps the numeric type code before column 0 is replaced with its description.
        dt.copyToHiddenColumn(0, "Tipo");
        
        // Obtener información complementaria: pagos
        Statement sp = DbHelper.getConnection(session).createStatement();
        ResultSet rsp;
        int idDoc, idPago, i, j;
        long monto;
        String strmonto, strpagos;

        for(i=0; i<dt.rowCount(); ++i) {
          // mostrar la descripción del tipo de boleta en vez de su código 
          dt.setValue(i, 0, DocumentTypes.description((
                   (Integer)dt.getValueByName(i, "Tipo")).intValue())); 
          // si la boleta está anulada, poner campos en blanco y saltar
          if(((Integer)dt.getValue(i, 8)).intValue()==1) { 
              // Column 8 is Anulada. With sort 0 the row stays so the number sequence remains
              // visible; with any other sort it is removed.
              if(sort==0)
                for(j=5; j<=7; ++j) {
                  // si boletas están ordenadas por tipo y número,  se deben
                  // mostrar en blanco los campos para mostrar sólo el número
                  dt.setValue(i, j, "");
                }
              else {
                // si el orden no es por tipo y número, se omite por completo
                // la anulada por razones de visualización
                dt.removeRow(i);
                // Steps back so the row that shifted into position i is not skipped.
                i--;
              }
          } else {
            idDoc = ((Integer)dt.getValue(i,15)).intValue();
            monto = ((Integer)dt.getValue(i,7)).longValue();
              
            // buscar los pagos asociados a la boleta
            strpagos = "";
            rsp = sp.executeQuery("SELECT a.*, b.Tipo, b.Fecha FROM DetallePagoV a, Pago b "+
                "WHERE a.IdDoc="+idDoc+" AND a.IdPago=b.Id");
            j = 0;
            // cada pago: TipoIdPago($MontoPago,Fecha), separados por un espacio
            while (rsp.next()) {
              ++j;
              idPago = rsp.getInt("IdPago");
              monto = rsp.getLong("Monto");
              // Each payment is Tipo, payment id, then amount and date. For example, type T, id 12
              // and 5000 give "T12($5000,<fecha>)". From the second payment on, a leading space
              // separates them.
              strmonto = 
                rsp.getString("Tipo")+idPago+"("+
                "$"+monto+","+DateValue.formatDate(rsp,"Fecha")+")"; 
              if(j>=2)
                strmonto = " "+strmonto;
              strpagos += strmonto;
            }
            rsp.close();
              
            // guardar la información de pagos en el DT
            dt.setValue(i, 7, strpagos);
          }
        }
        // This one statement serves every row's payment query and is closed only here.
        sp.close();
        
        long montoTotal = dt.sumColumn(5);
        long montoImpago = dt.sumColumn(6);

        // All sums must be taken before columns 8 to 15 are removed below. That removal runs from
        // the highest index down so lower indexes do not shift.
        long totalRecargos    = dt.sumColumn(9);
        long totalDescuentos  = dt.sumColumn(10);
        long totalExento      = dt.sumColumn(11);
        long totalNeto        = dt.sumColumn(12);
        long totalIVA         = dt.sumColumn(13);
        long totalImpAdic     = dt.sumColumn(14);
        // Agregar parámetros del reporte
        dt.addTotal("Recargos globales (s/IVA)", totalRecargos);
        dt.addTotal("Descuentos globales (s/IVA)", totalDescuentos);
        dt.addTotal("Exento", totalExento);
        dt.addTotal("Neto", totalNeto);
        dt.addTotal("IVA", totalIVA);
        dt.addTotal("Impuestos adic.", totalImpAdic);
        dt.addTotal("Monto Total", montoTotal);
        dt.addTotal("Monto Impago", montoImpago);
        
        // al final, quitar los campos informativos adicionales
        for(i=15; i>=8; --i)
          dt.removeColumn(i);
        
        // reemplazar nombres de campos por texto más amigable
        dt.setColumnTitles(new String[] {"Doc", "Fecha", "Vencimiento", 
                "Número", "Cliente", "Monto", "Saldo", "Pagos"});
        
        // formatear montos
        dt.formatAmounts(new int[] {5, 6});

        return dt;
    }
}
