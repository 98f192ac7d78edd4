/*
 * Builds a per-product summary of quantities shipped on dispatch guides (GuiaV with DetalleGV
 * lines). It can be limited by period, client, client branch, product category or subcategory,
 * code/description text, and electronic or non-electronic guide type. Each applied filter is
 * appended to the SQL WHERE text and also recorded as a report parameter. The query returns one
 * row per guide line. The loop then merges the consecutive rows of each product into one, adding
 * quantities, listing the guides and computing kilos. Footers, formats and an optional re-sort by
 * quantity or kilos are applied last.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import facturacion.ent.DocumentType;
import facturacion.ent.GuiaDespacho;
import reutil.AppException;
import reutil.BranchInfo;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.PartyInfo;
import reutil.Util;

/** Reporte de cantidades despachadas.
  */
public class DispatchedQuantitiesReport
{
    /** Carga cantidades despachadas.
      * @param clienteId Si es -1, todos los clientes.
      * @param sucursalId Si es -1, todas las sucursales.
      * @param fechas Período a considerar. Si es null, se toman todos los datos existentes.
      * @param categoriaId Si es -1, todas las categorias de productos. De lo contrario, la categoria.
      * @param filtro Filtro de código/descripcion de producto. Si es null, no se aplica filtro.
      */
    public static DataTable buildDispatchedQuantities( DbSession dbSession, int modo, int clienteId, int sucursalId, DateRange fechas, int categoriaId, int subCategoriaId, String filtro, boolean soloElectronicas, boolean soloNoElectronicas ) throws Exception
    {
        DataTable dataTable= new DataTable( "CANTIDADES DESPACHADAS POR ÍTEM" );

          // Filtro
        String where= "";

          // Filtro de período
        if ( fechas != null )
        {
            where+= "AND a.FechaEmision>='" + DateFormatter.toSql( fechas.start ) +
                    "' AND a.FechaEmision<='" + DateFormatter.toSql( fechas.end ) + "' ";

            dataTable.addParameter( "Período", "" + fechas );
        }

          // Filtro de cliente, si corresponde
        if ( clienteId != -1 )
        {
            where+= "AND a.idCliente=" + clienteId + " ";
            dataTable.addParameter( "Cliente", ClienteServicio.consultarNombre( dbSession, clienteId ) );
        }

          // Filtro de sucursal, si corresponde
        if ( sucursalId != -1 )
        {
            BranchInfo branchInfo= ClienteServicio.consultarSucursal( dbSession,
                                                                                      sucursalId );
            // An unknown branch id aborts the report with an AppException instead of continuing
            // without a branch filter.
            if ( branchInfo == null )
                throw AppException.create();

            // When esCM is 1, the filter matches guides whose idSucursalCliente is null rather
            // than the branch id.
            if ( branchInfo.esCM == 1 )
                where+= "AND a.idSucursalCliente IS NULL ";
            else
                where+= "AND a.idSucursalCliente=" + sucursalId + " ";

            // The parameter label uses the branch name when it is non-empty; otherwise it is built
            // from the branch address and its comuna name.
            if ( branchInfo.nombre.length() > 0 )
                dataTable.addParameter( "Sucursal Cliente", branchInfo.nombre );
            else
            {
                PartyInfo comunaInfo= ComunaService.queryComuna( dbSession, branchInfo.idComuna );
                dataTable.addParameter( "Sucursal Cliente", branchInfo.direccion + ", " + comunaInfo.nombre );
            }
        }

          // Filtro de categoria de productos
        if ( categoriaId != -1 )
        {
            where+= "AND c.id IN (SELECT idProducto FROM ProdCat WHERE idCategoria=" + categoriaId + ") ";
            dataTable.addParameter( "Categoría de productos", CategoryStore.queryCategoryName( dbSession, categoriaId ) );
        }

          // Filtro de subcategoria de productos
        if ( subCategoriaId != -1 )
        {
            where+= "AND c.Id IN (SELECT IdProducto FROM ProdSubCat WHERE IdSubCategoria=" + subCategoriaId + ") ";

            // The subcategory is recorded under the same parameter label as the category.
            dataTable.addParameter( "Categoría de productos",
                         SubCategoryService.buildFullName( dbSession, subCategoriaId ) );
        }

          // Filtro de codigo/descripcion de prod
        if ( filtro != null )
        {
            // The normalized text is used both in the SQL filter and in the displayed parameter.
            filtro= Util.normalize( filtro );
            where+= DteImporter.buildCodeDescFilter( filtro, "c" );
            dataTable.addParameter( "Filtro código/descripción", filtro );
        }

        // Each flag restricts the guide type to a single value; setting both flags adds both
        // conditions.
        if ( soloElectronicas )
        {
            where+= "AND a.tipo=" + DocumentType.GUIA_DESPACHO_ELECTRONICA + " ";
            dataTable.addParameter( "filtro", "sólo guías electrónicas" );
        }

        if ( soloNoElectronicas )
        {
            where+= "AND a.tipo=" + DocumentType.GUIA_DESPACHO + " ";
            dataTable.addParameter( "filtro", "sólo guías no electrónicas" );
        }

        // The columns are product id, guide number, guide type, code, description, quantity,
        // quantity still to invoice, an empty slot later filled with the guide list, product
        // kilos, a zero slot later filled with kilos to invoice, and modalidad. The to-invoice
        // quantity is 0 when facturada is 1; with facturada 0, cantidad 10 and cantidadFB 4 it is
        // 6. Only products with tipo 0 and guides with anuladaPost 0 are included.
        String sql= "SELECT c.id, a.numero, a.tipo, c.codigo, c.descripcion, b.cantidad, " +
                    "(b.cantidad-b.cantidadFB)*(1-a.facturada), " +
                    " '', " +
                    "c.kilos AS BC_KILOS, 0, a.modalidad FROM GuiaV a, " +
                    "DetalleGV b, Producto c WHERE " +
                    "a.Numero=b.NDoc AND a.Tipo=b.TipoDoc AND b.IdProducto=c.Id " +
                    "AND c.tipo=0 AND a.anuladaPost=0 " + where + " ";

        // Every ordering puts c.id right after the code or description, so all lines of one
        // product come out contiguous. The merge loop relies on this when it deletes the rows
        // directly after the first row of each product.
        if ( modo == 1 )
            sql+= "ORDER BY c.codigo, c.id, a.numero, a.tipo ";
        else
            sql+= "ORDER BY c.descripcion, c.id, a.numero, a.tipo ";

        dataTable.load( dbSession, sql );
        // Keys are moved from the highest index down so that earlier indices do not shift.
        // Afterwards the columns are code, description, quantity, to invoice, guide list, kilos,
        // kilos to invoice and modalidad (7).
        dataTable.moveColumnToKey( 2, "tipoDoc" );
        dataTable.moveColumnToKey( 1, "nDoc" );
        dataTable.moveColumnToKey( 0, "idProducto" );

        for( int i= 0; i < dataTable.rowCount(); i++ )
        {
            int idProducto= dataTable.getKeyInt( i, "idProducto" );
            int nDoc= dataTable.getKeyInt( i, "nDoc" );
            int tipoDoc= dataTable.getKeyInt( i, "tipoDoc" );
            BigDecimal cantidad= dataTable.getDecimal( i, 2 );
            BigDecimal KLD= dataTable.getDecimal( i, 5 );
            BigDecimal cantidadPorFacturar= dataTable.getDecimal( i, 3 );
            int estado= dataTable.getInt( i, 7 );
            // Only guides whose modalidad is MODALIDAD_FACTURABLE or MODALIDAD_FACTURABLE_DIFERIDA
            // count toward the to-invoice quantity. This check covers row i; the loop below
            // applies the same rule to the following rows.
            if ( estado != GuiaDespacho.MODALIDAD_FACTURABLE && estado != GuiaDespacho.MODALIDAD_FACTURABLE_DIFERIDA )
                cantidadPorFacturar= BigDecimal.ZERO;

            String guiasDespacho= DocumentType.getShortName( tipoDoc ) + " " + nDoc;

              // Se agrupan todas las guias de despacho por id de producto
            int blockSize= 1;
            int j= i + 1;
            // The scan runs to the end of the table, but only rows with the same idProducto are
            // merged, and because of the ordering these are the blockSize-1 rows right after i.
            // For example, a line of 4 (facturable, pending 4) and a line of 6 (not facturable)
            // give cantidad 10 and cantidadPorFacturar 4.
            while( j < dataTable.rowCount() )
            {
                if ( dataTable.getKeyInt( j, "idProducto" ) == idProducto )
                {
                    blockSize++;

                    nDoc= dataTable.getKeyInt( j, "nDoc" );
                    tipoDoc= dataTable.getKeyInt( j, "tipoDoc" );
                    estado= dataTable.getInt( j, 7 );

                    guiasDespacho+= ", " + DocumentType.getShortName( tipoDoc ) + " " + nDoc;

                    cantidad= cantidad.add( dataTable.getDecimal( j, 2 ) );

                    if ( estado == GuiaDespacho.MODALIDAD_FACTURABLE || estado == GuiaDespacho.MODALIDAD_FACTURABLE_DIFERIDA )
                        cantidadPorFacturar= cantidadPorFacturar.add( dataTable.getDecimal( j, 3 ) );
                }

                j++;
            }

            // Both merged quantities are stored with scale 0.
            dataTable.setValue( i, 2, Util.setScale( cantidad, 0 ) );
            dataTable.setValue( i, 3, Util.setScale( cantidadPorFacturar, 0 ) );
            dataTable.setValue( i, 4, guiasDespacho );
            // Kilos are the grouped quantity times the product's kilos, rounded to 3 decimals, e.g.
            // 4 × 2.5 = 10.000.
            dataTable.setValue( i, 5, Util.round( cantidad.multiply( KLD ), 3 ) );
            dataTable.setValue( i, 6, Util.round( cantidadPorFacturar.multiply( KLD ), 3 ) );

            // The merged rows are always found at i+1, because each removal shifts the next one
            // into that position; the outer loop then moves on to the next product.
            for ( int k= 0; k < blockSize - 1; k++ )
                dataTable.removeRow( i + 1 );
        }

        // idProducto stays as a key, while modalidad (column 7) is dropped once it has been used.
        dataTable.removeKey( "nDoc" );
        dataTable.removeKey( "tipoDoc" );
        dataTable.removeColumn( 7 );

        dataTable.addFooter( "Cantidad total", dataTable.columnTotalDecimal( 2 ) );
        dataTable.addFooter( "Cantidad por facturar", dataTable.columnTotalDecimal( 3 ) );
        dataTable.addFooter( "", "" );
        // Kilo totals are shown with 3 decimals, matching the rounding applied to each row.
        dataTable.addFooter( "Cantidad kilos", Util.format( dataTable.columnTotalDecimal( 5 ).setScale( 3 ) ) );
        dataTable.addFooter( "Cantidad kilos x fact.", Util.format( dataTable.columnTotalDecimal( 6 ).setScale( 3 ) ) );

        dataTable.setColumnNames( new String[] {"Cod","Ítem","Cantidad","Cant.x fac","Guías de Despacho","Kilos","Kilos x fact"} );
        dataTable.setColumnFormat( 2, DataTable.QUANTITY_FORMAT );
        dataTable.setColumnFormat( 3, DataTable.QUANTITY_FORMAT );
        dataTable.setNumericColumns( new int[] {2, 3, 5, 6} );
        dataTable.setDecimals( 5, 3 );
        dataTable.setDecimals( 6, 3 );

        // modo 2 re-sorts by quantity and modo 3 by kilos, both with the false flag. Other modes
        // keep the SQL order by code or description.
        if ( modo == 2 )
             dataTable.sort( 2, false );
        else
        if ( modo == 3 )
            dataTable.sort( 5, false );

        return dataTable;
    }
}
