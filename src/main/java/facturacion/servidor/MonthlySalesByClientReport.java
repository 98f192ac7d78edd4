/*
 * Builds a yearly table of quantities sold per client, with one column per month and a yearly
 * total. One grouped SQL query sums line quantities by client and month over invoices, boletas,
 * quantity-type debit notes and return or cancellation credit notes, with credit notes negated.
 * Optional product, category, subcategory and code/description filters are applied first. Two
 * passes over the result then pivot each client's month rows into that client's first row and
 * delete the rest. Monthly footers and headings are added at the end.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import facturacion.ent.TaxDocument;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DbSession;
import reutil.SqlFormat;
import reutil.Util;

public class MonthlySalesByClientReport
{
    public static DataTable buildMonthlySalesByClient( DbSession dbSession, int orden, int ano, int categoriaId, int subCategoriaId, int productoId, String filtro, int nnn ) throws Exception
    {
        DataTable dataTable= new DataTable( "CANTIDADES VENDIDAS POR MES POR CLIENTE (AÑO " + ano + ")" );

          // Filtro
        String where= "";

          // Filtro de periodo
        where+= "AND a.fechaEmision>=" + SqlFormat.yearStart( ano ) + " AND a.fechaEmision<=" + SqlFormat.yearEnd( ano ) + " ";

          // Filtro de código/descripción de producto
        if ( filtro != null && filtro.length() != 0 )
        {
            // The text is normalized and its quotes are doubled. It matches either as a code
            // prefix or when every space-separated word appears in the description: for example,
            // 'perno 10' yields codigoNorm LIKE 'perno 10%' OR (descripcionNorm LIKE '%perno%' AND
            // descripcionNorm LIKE '%10%').
            filtro= Util.normalize( filtro );

              // Comillas escapadas para el SQL
            String filtroSql= filtro.replace( "'", "''" );

            where+= "AND (c.codigoNorm LIKE '" + filtroSql + "%' OR (";

            String[] filtrot= filtroSql.split( " " );
            for( int f= 0; f < filtrot.length; f++ )
            {
                if ( f > 0 )
                    where+= "AND ";

                where+= "c.descripcionNorm LIKE '%" + filtrot[f] + "%' ";
            }

            where+= ")) ";

            dataTable.addParameter( "Filtro código/descripción", filtro );
        }

          // Filtro de producto, si procede
        if ( productoId != -1 )
        {
            where+= "AND c.id=" + productoId + " ";

            dataTable.addParameter( "Producto", ProductoDao.queryDescripcion( dbSession, productoId ) );
        }

          // Filtro de categoria de productos, si procede

        if ( categoriaId != -1 )
        {
            where+= "AND c.id IN (SELECT IdProducto FROM ProdCat WHERE IdCategoria=" +
                    categoriaId + ") ";

            dataTable.addParameter( "Categoría de Productos",
                         CategoryStore.queryCategoryName( dbSession, categoriaId ) );
        }

          // The subcategory is recorded under the same parameter label as the category.
          if ( subCategoriaId != -1 )
        {
            where+= "AND c.id IN (SELECT IdProducto FROM ProdSubCat WHERE IdSubCategoria=" +
                    subCategoriaId + ") ";

              dataTable.addParameter( "Categoría de Productos",
                      SubCategoryService.buildFullName( dbSession, subCategoriaId ) );
        }

        // Each branch projects fechaEmision/100 as the month key, and the pivot below takes that
        // key modulo 100 as the month. With a yyyymmdd number such as 20240315, the key is 202403
        // and the month is 3. Credit notes subtract through -b.Cantidad, and grouping per client
        // and month gives each client at most one row per month.
        String sql= "SELECT D_ID, D_RUT, D_NOMBRE, A_MES, SUM(B_CANTIDAD) FROM (" +
                    "SELECT d.Id AS D_ID, d.rut AS D_RUT, d.nombre AS D_NOMBRE, " +
                    "a.fechaEmision/100 AS A_MES, b.Cantidad AS B_CANTIDAD " +
                    "FROM FacturaV a, DetalleFV b, Producto c, Cliente d " +
                    "WHERE a.Numero=b.NDoc AND a.tipo=b.tipoDoc AND b.IdProducto=c.Id AND a.idCliente=d.id " +
                    where + " " +
                    "UNION ALL " +
                    "SELECT d.Id AS D_ID, d.rut AS D_RUT, d.nombre AS D_NOMBRE, " +
                    "a.fechaEmision/100 AS A_MES, b.Cantidad AS B_CANTIDAD " +
                    "FROM FacturaCV a, DetalleFCV b, Producto c, Cliente d " +
                    "WHERE a.Numero=b.NDoc AND a.tipo=b.tipoDoc AND a.idCliente=b.idCliente AND b.IdProducto=c.Id " +
                    "AND a.idCliente=d.id " +
                    where + " " +
                    "UNION ALL " +
                    "SELECT d.Id AS D_ID, d.rut AS D_RUT, d.nombre AS D_NOMBRE, " +
                    "a.fechaEmision/100 AS A_MES, b.Cantidad AS B_CANTIDAD " +
                    "FROM BoletaV a, DetalleBV b, Producto c, Cliente d " +
                    "WHERE a.Numero=b.NDoc AND a.tipo=b.tipoDoc AND b.IdProducto=c.Id AND a.idCliente=d.id " +
                    where + " " +
                    "UNION ALL " +
                    "SELECT d.Id AS D_ID, d.rut AS D_RUT, d.nombre AS D_NOMBRE, " +
                    "a.fechaEmision/100 AS A_MES, b.Cantidad AS B_CANTIDAD " +
                    "FROM NotaDV a, DetalleNDV b, Producto c, Cliente d " +
                    "WHERE a.Numero=b.NDoc AND a.tipo=b.tipoDoc AND b.IdProducto=c.Id AND a.idCliente=d.id " +
                    "AND (a.modalidad=" + TaxDocument.MODALIDAD_ND_CANTIDAD + " OR a.modalidad=" + TaxDocument.MODALIDAD_ND_CANTIDAD_MONTO + ") " +
                    "AND (c.tipo=0 OR c.tipo=4) " +
                    where + " " +
                    "UNION ALL " +
                    "SELECT d.Id AS D_ID, d.rut AS D_RUT, d.nombre AS D_NOMBRE, " +
                    "a.fechaEmision/100 AS A_MES, -b.Cantidad AS B_CANTIDAD " +
                    "FROM NotaCV a, DetalleNCV b, Producto c, Cliente d " +
                    "WHERE a.Numero=b.NDoc AND a.tipo=b.tipoDoc AND b.IdProducto=c.Id AND a.idCliente=d.id " +
                    "AND (a.modalidad=" + TaxDocument.MODALIDAD_NC_DEVOLUCION + " OR a.modalidad=" + TaxDocument.MODALIDAD_NC_DEVOLUCION_PARCIAL + " OR a.modalidad=" + TaxDocument.MODALIDAD_NC_ANULACION + ") " +
                    "AND (c.tipo=0 OR c.tipo=4) " +
                    where + ") ";

        sql+= "GROUP BY D_ID, D_RUT, D_NOMBRE, A_MES ";

        // orden 0 and 1 share the name ordering; orden 0 is later re-sorted by the yearly total.
        // Orders 0 to 2 all place D_ID before A_MES, which keeps each client's rows contiguous as
        // both passes below require.
        if ( orden == 0 )
            sql+= "ORDER BY D_NOMBRE, D_RUT, D_ID, A_MES ";
        else
        if ( orden == 1 )
            sql+= "ORDER BY D_NOMBRE, D_RUT, D_ID, A_MES ";
        else
        if ( orden == 2 )
            sql+= "ORDER BY D_RUT, D_NOMBRE, D_ID, A_MES ";

        // When ProductMemSync reports enabled, each ' Producto ' table reference is replaced by
        // ProductoMem. The surrounding spaces leave column names such as IdProducto untouched.
        if ( ProductMemSync.isEnabled( dbSession ) )
            sql= sql.replace( " Producto ", " ProductoMem " );

        dataTable.load( dbSession, sql );

        // After this the columns are RUT (0), name (1), month key (2) and summed quantity (3).
        dataTable.moveColumnToKey( 0, "IdCliente" );

        // Ten extra columns plus Total give 15 columns: RUT, name, twelve months at indices 2 to
        // 13 (month m at index 1+m), and the total at 14.
        for( int i= 2; i <= 11; i++ )
            dataTable.addColumn( "", 0 );

        dataTable.addColumn( "Total", 0 );

          // For inicial para recorrido por cliente y mes
        for ( int i= 0; i < dataTable.rowCount(); i++ )
        {
              // Id cliente de este item
            int idCliente= (Integer)dataTable.getKey( i, "idCliente" );

              // Recorremos todos los registros desde el actualmente seleccionado vamos recorriendo adelante antes de hacer algo
            int j= i;
            // The inner loop stops at the first row of another client; setting i to j-1 afterwards
            // makes the outer i++ land on that row.
            while( j < dataTable.rowCount() )
            {
                  // Si cambio de cliente, estamos al tope
                if ( idCliente != (Integer)dataTable.getKey( j, "idCliente" ) )
                    break;

                  // Respetamos el mes de esta fila
                int mes= dataTable.getInt( j, 2 ) % 100;

                  // Cantidad de esta fila
                BigDecimal cantidadAcumulada= dataTable.getDecimal( j, 3 );

                  // Se configura a 0 lo del registro para evitar doble suma
                dataTable.setValue( j, 2, BigDecimal.ZERO );
                // Both source cells are cleared before the month cell is written. On the client's
                // first row, January or February lands in column 2 or 3, so clearing afterwards
                // would erase it. Clearing also keeps the month key in column 2 from being summed
                // as a quantity.
                dataTable.setValue( j, 3, BigDecimal.ZERO );

                  // Agregamos
                dataTable.setValue( i, 1 + mes, cantidadAcumulada );

                j++;
            }

              // Se continua con el primer registro del siguiente cliente
            i= j - 1;
        }

          // For para calcular total
        for ( int i= 0; i < dataTable.rowCount(); i++ )
        {
              // Respetamos el id cliente de este item
            int idCliente= (Integer)dataTable.getKey( i, "idCliente" );

            // The total covers the twelve month columns; for example, 5 in January and -2 in March
            // give 3.
            BigDecimal total= BigDecimal.ZERO;

              // Sumamos todo el año
            for ( int j= 2; j < 14; j++ )
                total=  total.add( dataTable.getDecimal( i, j ) );

            dataTable.setValue( i, 14, total );

              // Se eliminan las demas filas del mismo cliente
            int j= i + 1;
            // Later rows of the same client were already emptied by the pivot, so they are
            // removed. Each removal shifts the next row into j, so j never advances, and at the
            // break i stays on this client before the outer i++.
            while( j < dataTable.rowCount() )
            {
                if ( idCliente != (Integer)dataTable.getKey( j, "idCliente" ) )
                {
                    i= j - 1;
                    break;
                }

                dataTable.removeRow( j );
            }
        }

        if ( orden == 0 )
            dataTable.sort( 14, false );

        // Footers are added only when there is more than one client row. MONTH_NAMES is indexed
        // from 1 here, and month i's total comes from column i+1.
        if ( dataTable.rowCount() > 1 )
        {
            BigDecimal totalAnual= BigDecimal.ZERO;
            for ( int i= 1; i <= 12; i++ )
            {
                BigDecimal totalMes= dataTable.columnTotalDecimal( i + 1 );
                dataTable.addFooter( "Total " + DateFormatter.MONTH_NAMES[i], totalMes );

                totalAnual= totalAnual.add( totalMes );
            }

            dataTable.addFooter( "Total General", totalAnual );
        }
        dataTable.setColumnNames( new String[] {"RUT","Cliente","ENE","FEB","MAR","ABR","MAY","JUN","JUL","AGO","SEP","OCT","NOV","DIC","Total"} );
        // Only the twelve month columns get the quantity format; the Total column is marked
        // numeric only.
        for ( int i= 2; i < 14; i++ )
            dataTable.setColumnFormat( i, DataTable.QUANTITY_FORMAT );
        dataTable.setNumericColumns( new int[] {2,3,4,5,6,7,8,9,10,11,12,13,14} );

        return dataTable;
    }
}
