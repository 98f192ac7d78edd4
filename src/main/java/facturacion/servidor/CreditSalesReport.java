/*
 * Builds a one-day credit sales table that shows each document's outstanding balance as of the
 * report date. A single UNION query over FacturaV, FacturaCV, BoletaV and NotaDV returns the
 * documents issued on that date. Then, row by row, a second query sums the payments recorded up to
 * that date, and the difference becomes the balance column. The table ends with a balance total
 * and display headings.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;

/** Reporte de ventas a crédito.
  */
public class CreditSalesReport
{
    public static DataTable buildCreditSales( DbSession dbSession, int orden, int sucursalId, DateValue fecha ) throws Exception
    {
        DataTable dataTable= new DataTable( "VENTA CRÉDITO" );

        // A document issued on the date is kept if it is not cancelled, or if it is cancelled but
        // has a payment dated after the report date, because on that date it still had a pending
        // balance. Inside the subquery the alias a refers to Pago, not to the document table.
        String filtro= "AND a.fechaEmision='" + fecha.toSql() + "' " +
                       "AND (a.cancelada=0 OR a.idDoc IN (" +
                       "SELECT b.idDoc FROM Pago a, DetallePagoV b " +
                       "WHERE a.id=b.idPago AND a.fecha>'" + fecha.toSql() + "')) ";

          // Filtro de sucursal, si corresponde
        if ( sucursalId != -1 )
            filtro+= "AND a.idSucursal=" + sucursalId + " ";

          // La columna con 0 se usa luego para guardar el saldo
        String sql= "SELECT a.tipo AS A_TIPO, a.idCliente, a.idDoc, a.Numero AS A_NUMERO, b.Nombre, " +
                    "a.Monto, 0, a.FechaVencimiento, c.Nombre " +
                    "FROM FacturaV a, Cliente b, Empleado c WHERE a.IdCliente=b.id AND a.IdVendedor=c.id " +
                    filtro + " " +
                    "UNION ALL " +
                    "SELECT a.tipo AS A_TIPO, a.idCliente, a.idDoc, a.Numero AS A_NUMERO, b.Nombre, " +
                    "a.Monto, 0, a.FechaVencimiento, c.Nombre " +
                    "FROM FacturaCV a, Cliente b, Empleado c " +
                    "WHERE a.idCliente=b.id AND a.idVendedor=c.id " +
                    filtro + " " +
                    "UNION ALL " +
                    "SELECT a.tipo AS A_TIPO, a.idCliente, a.idDoc, a.Numero AS A_NUMERO, b.Nombre, " +
                    "a.Monto, 0, " +
                    "a.FechaVencimiento, c.Nombre " +
                    "FROM BoletaV a, Cliente b, Empleado c " +
                    "WHERE a.IdCliente=b.id AND a.IdVendedor=c.id " +
                    filtro + " " +
                    "UNION ALL " +
                    "SELECT a.tipo AS A_TIPO, a.idCliente, a.idDoc, a.Numero AS A_NUMERO, b.Nombre, " +
                    "a.Monto, 0, " +
                    "a.FechaVencimiento, c.Nombre " +
                    "FROM NotaDV a, Cliente b, Empleado c " +
                    "WHERE a.IdCliente=b.id AND a.IdVendedor=c.id " +
                    filtro + " ";

        // Only orden 0 adds an ORDER BY (type, then number); any other value leaves the rows in
        // database order.
        if ( orden == 0 )
            sql+= "ORDER BY A_TIPO, A_NUMERO ";


        dataTable.load( dbSession, sql );
        // idDoc (index 2) is moved to a key before idCliente (index 1) so that index 1 still
        // points at idCliente. After both moves the columns are type, number, client, amount, the
        // 0 placeholder, due date and seller.
        dataTable.moveColumnToKey( 2, "idDoc" );
        dataTable.moveColumnToKey( 1, "idCliente" );

        // The numeric type is kept as a key because column 0 is overwritten below with the
        // document type name.
        dataTable.copyColumnToKey( 0, "tipoDoc" );

        for ( int i= 0; i < dataTable.rowCount(); i++ )
        {
            dataTable.setValue( i, 0, DocumentType.getName( (Integer)dataTable.getKey( i, "tipoDoc" ) ) );

              // Se obtiene lo pagado hasta el día y se calcula el saldo
            int idDoc= (Integer)dataTable.getKey( i, "idDoc" );
            // Only payments dated on or before the report date reduce the balance, which matches
            // the filter that keeps documents cancelled after that date.
            DataTable totalPagado= DbHelper.query( dbSession,
                                                                       "SELECT b.monto FROM Pago a, DetallePagoV b " +
                                                                       "WHERE a.id=b.idPago AND b.idDoc=" +
                                                                       idDoc + " AND a.fecha<='" + fecha.toSql() + "'" );

            // For example, an amount of 10000 with payments of 3000 and 2000 gives a balance of
            // 5000, which is stored in the 0 placeholder column.
            long saldo= ((Long)dataTable.getValue( i, 3 )) - totalPagado.columnTotal( 0 );

            dataTable.setValue( i, 4, saldo );
        }

        // The footer total adds up the balance column, not the original amounts.
        dataTable.addTotal( "Saldo Total", dataTable.columnTotal( 4 ) );

        dataTable.setColumnNames( new String[] {"Doc.","Número","Cliente","Monto","Saldo","Vencto","Vendedor"} );
        dataTable.setNumericColumns( new int[] {3, 4} );

        return dataTable;
    }
}
