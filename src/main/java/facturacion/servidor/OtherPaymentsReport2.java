/*
 * Lists the payments received on one date against invoices, boletas and debit notes, one row per
 * payment detail, with client, document, amount and payment type. A configuration flag chooses
 * between two scopes. One counts only payments on documents issued before that date. The other
 * counts any payment that day and sets a title saying so. The rows get readable document and
 * payment type names, plus a total of the paid amounts.
 */
package facturacion.servidor;

import facturacion.config.Configuracion;
import facturacion.ent.DocumentType;
import facturacion.ent.Payment;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbSession;

/** Otros pagos del dia (vista por doc).
  */
public class OtherPaymentsReport2
{
    /** Otros pagos del dia por documento.
      * @param sucursalId Si es -1, todas las sucursales.
      */
    public static DataTable buildOtherPayments( DbSession dbSession, int orden, int sucursalId, DateValue fecha ) throws Exception
    {
        DataTable dataTable= new DataTable( "OTROS PAGOS, vista por doc." );

        // The default filter keeps payments dated on the report date for documents issued earlier,
        // excluding payment type 'DE'.
        String filtro= "AND d.fecha='" + fecha.toSql() + "' AND b.fechaEmision<'" + fecha.toSql() + "' AND d.tipo<>'DE' ";
        if ( !Configuracion.otrosPagosSoloDocAnteriores )
        {
            dataTable.setTitle( "OTROS PAGOS(cualquier otro pago recibido en el día sobre factura, boleta o nota débito), vista por doc." );
            // Without the earlier-documents restriction, cheques ('CH') count only when their
            // cheque date is on or before the report date.
            filtro= "AND d.fecha='" + fecha.toSql() + "' AND d.tipo<>'DE' " +
                    "AND (d.tipo<>'CH' OR d.fechaCheque<='" + fecha.toSql() + "') ";
        }

          // Filtro de sucursal, si corresponde
        if ( sucursalId != -1 )
            filtro+= "AND b.idSucursal=" + sucursalId + " ";


        String sql= "SELECT a.Nombre, b.tipo AS B_TIPO, b.Numero AS B_NUMERO, " +
                    "c.Monto, d.Tipo, d.fechaCheque, d.numero " +
                    "FROM Cliente a, FacturaV b, DetallePagoV c, Pago d " +
                    "WHERE a.id=b.IdCliente AND b.IdDoc=c.IdDoc AND c.IdPago=d.Id " +
                    filtro +
                    "UNION ALL " +
                    "SELECT a.Nombre, b.tipo AS B_TIPO, b.Numero AS B_NUMERO, " +
                    "c.Monto, d.Tipo, d.fechaCheque, d.numero " +
                    "FROM Cliente a, BoletaV b, DetallePagoV c, Pago d " +
                    "WHERE a.id=b.IdCliente AND b.IdDoc=c.IdDoc AND c.IdPago=d.Id " +
                    filtro +
                    "UNION ALL " +
                    "SELECT a.Nombre, b.tipo AS B_TIPO, b.Numero AS B_NUMERO, " +
                    "c.Monto, d.Tipo, d.fechaCheque, d.numero " +
                    "FROM Cliente a, NotaDV b, DetallePagoV c, Pago d " +
                    "WHERE a.id=b.IdCliente AND b.IdDoc=c.IdDoc AND c.IdPago=d.Id " +
                    filtro;

        if ( orden == 0 )
            sql+= "ORDER BY B_TIPO, B_NUMERO ";


        dataTable.load( dbSession, sql );
        // The numeric type is copied to a key before column 1 is overwritten with its name.
        dataTable.copyColumnToKey( 1, "tipoDoc" );

        for( int i= 0; i < dataTable.rowCount(); i++ )
        {
            dataTable.setValue( i, 1, DocumentType.getName( (Integer)dataTable.getKey( i, "tipoDoc" ) ) );
            // Column 4 holds the payment type code, which is converted to a string before being
            // passed to getTypeName.
            dataTable.setValue( i, 4, Payment.getTypeName( ""+dataTable.getValue( i, 4 ) ) );
        }

        // The total sums column 3, the amount paid against each document.
        dataTable.addTotal( "Total", dataTable.columnTotal( 3 ) );
        dataTable.setColumnNames( new String[] {"Cliente","Doc.","N°Doc","$ Pago","Forma de Pago","Fecha Cheque","N°Cheque/VV"} );
        dataTable.setNumericColumns( new int[] {2,3} );

        return dataTable;
    }
}
