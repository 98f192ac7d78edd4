/*
 * Server-side operations on sales notes (NotaVenta) and their lines (DetalleNV): listing and
 * reports, shortage checks, numbering and inserting, editing headers and lines, approving,
 * voiding, deleting, and linking line quantities to invoices, boletas and guides (CuadreNVV) or to
 * purchase orders (CuadreNVC). Each public method opens a unit of work with DbHelper.begin or
 * beginRead and checks permissions. It then delegates to package-level static helpers, finishes
 * with commit or endRead, and hands any exception to DbHelper.wrap. The static helpers never begin
 * or commit, so they run inside whatever transaction their caller opened. The documented quantity
 * of each line lives in cantidadFBG and the purchased one in cantidadFBGC; every link or unlink
 * adjusts that counter together with a CuadreNVV or CuadreNVC row. updateState then derives the
 * note's PENDING or COMPLETED estado from cantidadFBG.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.AbonoAsociado;
import facturacion.ent.ApprovalState;
import facturacion.ent.CotizacionRef;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DetalleRef;
import facturacion.ent.DetalleStock;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.ImpuestoDetalle;
import facturacion.ent.Product;
import facturacion.ent.ProductComponent;
import facturacion.ent.ProductRef;
import facturacion.ent.ProductStock;
import facturacion.ent.SalesNote;
import reutil.AppException;
import reutil.BranchInfo;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.MensajeAviso;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.SqlTime;
import reutil.Timestamp;
import reutil.Util;

/**
 * Holds no fields; every method works only through the DbSession it receives, so no state is
 * shared between calls on the same instance.
 */
public class SalesNoteService {
    /**
     * Lists the pending notes issued on the current date, highest number first. limite goes
     * straight into a SELECT TOP clause, so it must be a plain non-negative integer. The date
     * comes from a fresh DateValue, so the rows depend on the server's clock at the moment of the
     * call.
     */
    public DataTable listRecentNotes(DbSession session, int limite) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.require(session, 0);

            String sql = "SELECT TOP "+limite+" a.numero, a.fechaEmision, b.nombre "
                +"FROM NotaVenta a, Cliente b "
                +"WHERE a.idCliente=b.id "
                +"AND a.estado="+SalesNote.PENDING+" "
                +"AND a.fechaEmision="+new DateValue().toDb()+" "
                +"ORDER BY a.numero DESC ";

            DataTable dat = new DataTable();
            dat.load(session,sql);
            dat.setColumnFlag(0,true);
            dat.setHeaders(new String[]{"Número","Fecha","Cliente"});
            DbHelper.endRead(session);
            return dat;
        }
        catch(Exception ex) {
            throw DbHelper.wrap(session,ex);
        }
    }

    /**
     * Points the note at another branch of the same client and copies that branch's address,
     * comuna id and name, phone and fax into the RE_ columns. The note therefore keeps a snapshot
     * that later edits of the branch do not change. The note must exist and not be voided, and the
     * branch's idCliente must equal the note's clientId. loadHeader is enough here because no line
     * is touched.
     */
    public void updateShippingBranch(DbSession session, long numero, int tipo, int idSucursal) throws AppException {
        try {
            DbHelper.begin(session);
            Permisos.require(session,0);

            SalesNote b = loadHeader(session,numero,tipo);
            if( b==null )
                throw new AppException("YA NO EXISTE la "+DocumentType.name(tipo)+" N°"+numero);
            if( b.voided==1)
                throw new AppException("La "+DocumentType.name(tipo)+" N°"+numero+" se encuentra ANULADA");

            BranchInfo sc = ClienteServicio.consultarSucursal(session,idSucursal);
            if( sc==null )
                throw new AppException("YA NO EXISTE la Sucursal referenciada");
            if( b.clientId!=sc.idCliente )
                throw new AppException("La Sucursal referenciada ");

            // buscar nombre de la comuna
            String comuna = ComunaService.queryNombreComuna(session,sc.idComuna);

            // ahora si actualizar
            String sql = "UPDATE NotaVenta SET "
                +"idSucursalCliente="+idSucursal+", "
                +"RE_direccion='"+sqlText(sc.direccion)+"', "
                +"RE_idComuna="+sc.idComuna+", "
                +"RE_comuna='"+sqlText(comuna)+"', "
                +"RE_fono='"+sqlText(sc.fono1)+"', "
                +"RE_fax='"+sqlText(sc.fax)+"' "
                +"WHERE numero="+numero+" AND tipo="+tipo;
            DbHelper.execute(session,sql);
            DbHelper.commit(session);
        }
        catch(Exception ex) {
            throw DbHelper.wrap(session,ex);
        }
    }

    /**
     * Saves a free-text observation into the obsFBG column of one line, identified by note number,
     * document type and item number. The text is escaped before use. The existence check turns a
     * vanished line into a message asking the user to restart, instead of an UPDATE that silently
     * touches zero rows.
     */
    public void updateDetailNote(DbSession session, long nDoc, int tipoDoc, int nItem, String obs) throws AppException {
        try {
            DbHelper.open(session);
            Permisos.require(session,0);

            obs = Util.escape(obs);
            if( !DbHelper.exists(session,"SELECT nDoc FROM DetalleNV WHERE nDoc="+nDoc+" AND tipoDoc="+tipoDoc+" AND nItem="+nItem) )
                throw new AppException("YA NO EXISTE el detalle de nota de venta referenciado, usted está trabajando con información no actualizada.\n\nPor favor repita la operación desde el principio.");

            DbHelper.execute(session,"UPDATE DetalleNV SET obsFBG='"+obs+"' WHERE nDoc="+nDoc+" AND tipoDoc="+tipoDoc+" AND nItem="+nItem);
            DbHelper.endRead(session);
        }
        catch( Exception e ) {
            throw DbHelper.wrap(session,e);
        }
    }

    /**
     * Builds the report of approved notes still pending. A value of -1 for idVendedor or
     * idCliente, or a null rango, means no filter, and each active filter also adds a caption line
     * to the table. orden picks the sort: 0 by number, 1 by seller name, 2 by client name, 3 by
     * issue date. Any other value leaves the order to the database.
     */
    public DataTable buildPendingNotesReport(DbSession session, int orden, int idCliente, DateRange rango, int idVendedor, long numero, String obs) throws AppException {
        try {
            DbHelper.beginRead(session);
            obs = Util.escape(obs);

            DataTable dat = new DataTable("LISTADO DE NOTAS DE VENTA PENDIENTES DE FACTURACIÓN");
            String w = "";

            if( idVendedor!=-1 ) {
                w += "AND a.IdVendedor="+idVendedor+" ";
                dat.addInfo("Vendedor",EmpleadoDao.queryNombre(session,idVendedor));
            }
            if( idCliente!=-1 ) {
                w += "AND a.IdCliente="+idCliente+" ";
                dat.addInfo("Cliente",ClienteServicio.consultarNombre(session,idCliente));
            }

            if( rango!=null ) {
                w += "AND a.FechaEmision>='"+DateFormatter.toSql(rango.start)+"' ";
                w += "AND a.FechaEmision<='"+DateFormatter.toSql(rango.end)+"' ";
                dat.addInfo("Período",""+rango);
            }

            // The PENDING condition is always appended, whatever the other parameters say, and it
            // is shown as the Estado caption.
            w += "AND a.Estado="+SalesNote.PENDING+" ";
            dat.addInfo("Estado",SalesNote.stateName(SalesNote.PENDING));

            // The trailing numbers mark the column positions that the code after dat.load depends
            // on; adding or reordering a selected column shifts every index used below.
            String sql = "SELECT b.id, c.id, " //0 y 1
                +"c.Rut AS C_RUT, " //2
                +"a.FechaEmision, " //3
                +"a.Numero AS A_NUMERO, " //4
                +"b.rut AS B_RUT, " //5
                +"b.Nombre AS B_NOMBRE, " //6
                +"a.tipoMoneda, " //7
                +"a.Monto, " //8
                +"c.Nombre AS C_NOMBRE, " //9
                +"a.Exento+a.Neto, " //10
                +"a.ordenCompra, " //11
                +"'', " //12
                +"a.idDoc "
                +"FROM NotaVenta a, Cliente b, Empleado c "
                +"WHERE a.IdCliente=b.Id AND a.IdVendedor=c.id AND a.estadoAprob="+ApprovalState.APPROVED+" " + w;
            if( orden==0 )
                sql += "ORDER BY A_NUMERO ";
            else if( orden==1 )
                sql += "ORDER BY C_NOMBRE, C_RUT, A_NUMERO ";
            else if( orden==2 )
                sql += "ORDER BY B_NOMBRE, B_RUT, A_NUMERO ";
            else if( orden==3 )
                sql += "ORDER BY a.fechaEmision, A_NUMERO ";

            // generar tabla
            dat.load(session,sql);
            // After dropping the seller RUT, column 0 is the client id and column 1 the seller id.
            // The seller column is converted first because converting column 0 first would slide
            // the seller id into index 0, and the second call would then take the wrong column.
            dat.removeColumn(2); // RUT del vendedor
            dat.toKeyColumn(1,"idVendedor");
            dat.toKeyColumn(0,"idCliente");

            // obtener docs rel
            for( int i=0 ; i<dat.rowCount() ; i++ ) {
                // Indices now count only the visible columns: 0 date, 1 number, 2 client RUT, 3
                // client name, 4 currency type, 5 amount, 6 seller name, 7 net plus exempt, 8
                // purchase order, 9 the empty placeholder, 10 idDoc. Column 4 receives the
                // currency symbol in place of its integer code.
                dat.set(i,4,Util.currencySymbol(((Integer)dat.get(i,4)).intValue()));

                // info doc rel
                Vector vd = DteImporter.getRelatedDocs(session,dat.getInt(i,10));
                String sDocRel = "";
                for( int j=0 ; j<vd.size() ; j++ ) {
                    DocumentRef d = (DocumentRef)vd.get(j);
                    if( j==0 )
                        sDocRel += DocumentType.prefix(d.tipo)+d.numero;
                    else
                        sDocRel += ","+DocumentType.prefix(d.tipo)+d.numero;

                    // verificar si este doc referenciado trae facturas relacionadas
                    if( DocumentType.isGuide(d.tipo) ) {
                        Vector vrg = DteImporter.getRelatedDocs(session,d.idDoc);
                        String sGuia = "";
                        for( int k=0 ; k<vrg.size() ; k++ ) {
                            DocumentRef rg = (DocumentRef)vrg.get(k);
                            if( DocumentType.isInvoice(rg.tipo) ) {
                                if( sGuia.length()==0 )
                                    sGuia += DocumentType.prefix(rg.tipo)+rg.numero;
                                else
                                    sGuia += ","+DocumentType.prefix(rg.tipo)+rg.numero;
                            }
                        }
                        if( sGuia.length()!=0 )
                            sDocRel += "("+sGuia+")";
                    }
                }
                dat.set(i,9,sDocRel);
            }

            // quitar idDoc
            dat.removeColumn(10);

            // cantidad total
            dat.addCount("Cantidad de notas de venta",dat.rowCount());

            // totales
            dat.addTotal("Total Neto+Exento",4,7);
            // Both totals are declared while Neto+Exento still sits at column 7, with column 5 as
            // the amount. Only afterwards is column 7 dropped, so it feeds its total line without
            // being displayed.
            dat.addTotal("Total Montos",4,5);
            dat.removeColumn(7); // Neto+Exento

            // Nine headers for the nine visible columns that remain. Column 2, the client RUT,
            // stays in the table but hidden, and columns 1 and 5 (number and amount) are passed to
            // formatColumns.
            dat.setHeaders( new String[]{ "Fecha","Número", "RUT", "Cliente", " ", "Monto", "Vendedor", "O.Compra","Doc.rel." } );
            dat.formatColumns( new int[]{ 1, 5 } );
            dat.setHidden( 2,true ); // RUT

            DbHelper.endRead(session);
            return dat;
        }
        catch(Exception ex) {
            throw DbHelper.wrap(session,ex);
        }
    }

    /**
     Productos cuyo stock en la bodega indicada no alcanza a cubrir los detalles.
    */
    public DataTable listShortagesByWarehouse(DbSession session, Vector vdetalles, int idBodega, boolean getTodos) throws AppException {
        // Every line is recalculated before buildShortages reads its cantidad. The comparison uses
        // the stock of warehouse idBodega, and nothing is excluded as already documented.
        // buildShortages edits the given vector itself (consolidation, removals, kit expansion),
        // so the caller sees it changed afterwards.
        try {
            DbHelper.beginRead(session);

            // reprocesar detalles
            for( int i=0 ; i<vdetalles.size() ; i++ ) {
                DetalleDocumento d = (DetalleDocumento)vdetalles.get(i);
                d.recalculate();
            }

            // ok, consulta
            DataTable dat = buildShortages(session,vdetalles,idBodega,new Vector(),getTodos);
            DbHelper.endRead(session);
            return dat;
        }
        catch(Exception ex) {
            throw DbHelper.wrap(session,ex);
        }
    }

    /**
     Productos cuyo stock no alcanza a cubrir los detalles.
    */
    public DataTable listShortages(DbSession session, Vector vdetalles, boolean getTodos) throws AppException {
        // Same as the warehouse variant but passes -1 as warehouse. buildShortages hands that
        // value unchanged to ProductoDao.loadStockBodega, and -1 is also the value that keeps the
        // plain "Stock actual" column title.
        try {
            DbHelper.beginRead(session);

            // reprocesar detalles
            for( int i=0 ; i<vdetalles.size() ; i++ ) {
                DetalleDocumento d = (DetalleDocumento)vdetalles.get(i);
                d.recalculate();
            }

            // ok, consulta
            DataTable dat = buildShortages(session,vdetalles,-1,new Vector(),getTodos);
            DbHelper.endRead(session);
            return dat;
        }
        catch(Exception ex) {
            throw DbHelper.wrap(session,ex);
        }
    }

    /**
     Igual que la anterior, descontando las cantidades ya documentadas.
    */
    public DataTable listShortagesExcluding(DbSession session, Vector vdetalles, Vector vdocumentados, boolean getTodos) throws AppException {
        // Like listShortages, but quantities already carried by the documents in vdocumentados are
        // subtracted from the lines before the stock comparison; an empty vector skips that step.
        try {
            DbHelper.beginRead(session);

            // reprocesar detalles
            for( int i=0 ; i<vdetalles.size() ; i++ ) {
                DetalleDocumento d = (DetalleDocumento)vdetalles.get(i);
                d.recalculate();
            }

            // ok, consulta
            DataTable dat = buildShortages(session,vdetalles,-1,vdocumentados,getTodos);
            DbHelper.endRead(session);
            return dat;
        }
        catch(Exception ex) {
            throw DbHelper.wrap(session,ex);
        }
    }

    /**
     * Works in four stages over the vector it is given. First it consolidates the lines. It then
     * keeps only product lines, replacing items whose stock is not tracked with their components.
     * Next it subtracts products already present in vdocumentados. Finally it compares each
     * remaining quantity with current stock, adding other notes' pending quantity when getTodos is
     * true. Only products that fall short produce a row: idProducto as key, then code,
     * description, requested, stock, pending and shortfall.
     */
    static DataTable buildShortages(DbSession session, Vector vdetalles, int idBodega, Vector vdocumentados, boolean getTodos) throws SQLException, AppException {
        DataTable dat = new DataTable();

        DetalleDocumento.consolidate(vdetalles);

        // revisar
        for( int i=0 ; i<vdetalles.size() ; i++ ) {
            DetalleDocumento d = (DetalleDocumento)vdetalles.get(i);
            // A line stays only if it names a product and its tipo is 0. Every other line is
            // removed, and i is stepped back so that the element sliding into position i is not
            // skipped.
            if( d.idProducto!=0 && d.tipo==0 ) {
                // A result of 0 from queryLlevaStock marks a product whose own stock is not
                // tracked. It is replaced by the entries from queryStockEntries, each with the
                // entry quantity times the line quantity; for example, 3 units of an item whose
                // entry lists 2 of a component become 6 of that component. With no entries the
                // line simply disappears.
                if( ProductoDao.queryLlevaStock(session,d.idProducto)==0 ) {
                    // reemplazar por sus componentes
                    Vector vkit = ProductoDao.queryStockEntries(session,d.idProducto,true);
                    if( vkit.size()==0 ) {
                        vdetalles.removeElementAt(i);
                        i--;
                    }
                    else {
                        vdetalles.removeElementAt(i);
                        for( int j=0 ; j<vkit.size() ; j++ ) {
                            ProductComponent kc = (ProductComponent)vkit.get(j);
                            DetalleDocumento dd = new DetalleDocumento();
                            dd.idProducto = kc.idProductoEs;
                            dd.cantidad = kc.cantidad.multiply(d.cantidad);
                            dd.codigo = kc.codigo;
                            dd.descripcion = kc.descripcion;
                            vdetalles.insertElementAt(dd,i+j);
                        }
                        // The components now occupy positions i to i+n-1. Adding n and subtracting
                        // one lets the loop's i++ land on the first element after them. Components
                        // are therefore not examined again, and a component that itself lacks
                        // tracked stock is not expanded further.
                        i+=vkit.size();
                        i--;
                    }
                }
            }
            else {
                // no es producto
                vdetalles.removeElementAt(i);
                i--;
            }
        }

        // quitar lo ya documentado
        if( vdocumentados.size()>0 ) {
            // Products of the documents in vdocumentados are matched against the remaining lines
            // by product id. A documented quantity smaller than a line shortens that line, and an
            // equal one removes it. A larger one removes the line and carries the rest to the next
            // matching line. Example: lines of 2 and 4 units and a documented 5 leave one line of
            // 1 unit.
            Vector vp = ValeStockManager.loadGuideProducts(session,vdocumentados);
            for( int i=0 ; i<vp.size() ; i++ ) {
                ProductRef pp = (ProductRef)vp.get(i);

                for( int j=0 ; j<vdetalles.size() ; j++ ) {
                    DetalleDocumento d = (DetalleDocumento)vdetalles.get(j);
                    if( d.idProducto==pp.productId ) {
                        if( d.cantidad.compareTo(pp.quantity)>0 ) {
                            // quedó más
                            d.cantidad = d.cantidad.subtract(pp.quantity);
                            pp.quantity = BigDecimal.ZERO;
                            break;
                        }
                        else if( d.cantidad.compareTo(pp.quantity)==0 ) {
                            // son iguales
                            pp.quantity = BigDecimal.ZERO;
                            vdetalles.removeElementAt(j);
                            break;
                        }
                        else {
                            // quedó menos, seguir con el siguiente detalle
                            pp.quantity = pp.quantity.subtract(d.cantidad);
                            vdetalles.removeElementAt(j);
                            j--;
                            continue;
                        }
                    }
                }
            }
        }

        // ahora buscar si esta cant. de cada producto esta en stock
        for( int i=0 ; i<vdetalles.size() ; i++ ) {
            DetalleDocumento d = (DetalleDocumento)vdetalles.get(i);

            // sumar casos pendientes de NVV
            BigDecimal comprasPendientes = BigDecimal.ZERO;
            if( getTodos ) {
                // The pending quantity of this product in sales-note lines is, for each row where
                // cantidad exceeds cantidadFBG, cantidad minus cantidadFBG, with a negative
                // cantidadFBG counted as zero. Rows 10/7 and 5/-1 add 3 plus 5, giving 8.
                DataTable dpen = DbHelper.query(session,"SELECT b.cantidad, b.cantidadFBG FROM NotaVenta a, DetalleNV b WHERE a.numero=b.nDoc AND b.cantidad>b.cantidadFBG  AND b.idProducto="+d.idProducto);
                for( int k=0 ; k<dpen.rowCount() ; k++ ) {
                    BigDecimal pedida = dpen.getDecimal(k,0);
                    BigDecimal planificada = dpen.getDecimal(k,1);
                    if( planificada.compareTo(BigDecimal.ZERO)<0 )
                        planificada = BigDecimal.ZERO;
                    comprasPendientes = comprasPendientes.add(pedida.subtract(planificada));
                }
            }

            // ver stock, si no alcanza... a la tabla de resultados
            BigDecimal stockActual = ProductoDao.loadStockBodega(session,d.idProducto,idBodega);
            // A row is produced only when stock is strictly below requested plus pending, and the
            // shortfall is their difference. Requested 10, pending 4 and stock 12 give a shortfall
            // of 2; stock 14 gives no row.
            if( stockActual.compareTo(d.cantidad.add(comprasPendientes))<0 ) {
                BigDecimal faltante = d.cantidad.add(comprasPendientes).subtract(stockActual);
                dat.addRow( new Object[]{ d.idProducto,d.codigo,d.descripcion,d.cantidad,stockActual,comprasPendientes,faltante } );
            }
        }

        // The first column becomes the key, so the six headers cover the visible columns. Index 3,
        // the stock column, is renamed when a specific warehouse was asked for. Index 4, the
        // pending quantity, is hidden when getTodos is false because it stays zero in that case.
        dat.toKeyColumn(0,"idProducto");
        dat.setHeaders( new String[]{ "Código", "Descripción", "Cantidad pedida", "Stock actual","Cant.Pendiente(NV)","Stock faltante" } );
        if( idBodega!=-1 )
            dat.renameColumn(3,"Stock bodega");

        if( !getTodos )
            dat.setHidden(4,true);

        return dat;
    }

    /** Faltantes de stock para los productos de los abonos asociados indicados. */
    public DataTable listShortagesForAdvances(DbSession session, Vector vabonoAsociado) throws AppException {
        // Builds one virtual line per associated payment from its product and quantity, after
        // recalculating each payment, and fills code, description and type from the product
        // summary. A missing product, or one whose type is above zero, aborts with an
        // outdated-data message. The virtual lines go through buildShortages with no warehouse, no
        // exclusions and no pending sales-note quantity.
        try {
            DbHelper.beginRead(session);

            for( int i=0 ; i<vabonoAsociado.size() ; i++ ) {
                AbonoAsociado pas = (AbonoAsociado)vabonoAsociado.get(i);
                pas.recalculate();
            }

            // crear un detalle virtual para cada uno
            Vector vdetVirtual = new Vector();
            for( int i=0 ; i<vabonoAsociado.size() ; i++ ) {
                AbonoAsociado pas = (AbonoAsociado)vabonoAsociado.get(i);

                DetalleDocumento d = new DetalleDocumento();
                d.idProducto = pas.idProducto;
                d.cantidad = pas.cantidad;

                ProductStock pd = ProductoDao.getProductSummary(session,d.idProducto);
                if( pd==null || pd.type>0 )
                    throw new AppException("Está trabajando con información NO ACTUALIZADA. Favor repetir la operación desde más atrás.");
                d.codigo = pd.code;
                d.descripcion = pd.description;
                d.tipo = pd.type;

                vdetVirtual.add(d);
            }

            DataTable dat = buildShortages( session,vdetVirtual,-1,new Vector(),false );
            DbHelper.endRead(session);
            return dat;
        }
        catch(Exception ex) {
            throw DbHelper.wrap(session,ex);
        }
    }

    /**
     * Removes one line of a non-voided note and closes the gap in the numbering. It refuses to
     * delete the only normal product or service line, a line with any cantidadFBG, or a line with
     * any purchasedQty. Those quantities are tied to CuadreNVV or CuadreNVC rows that refer to
     * this item.
     */
    public void deleteDetail(DbSession session, long numero, int tipoDoc, int nItem) throws AppException {
        try {
            DbHelper.begin(session);
            Permisos.require(session,0);

            SalesNote b = load(session,numero,tipoDoc);
            if( b==null )
                throw new AppException("YA NO EXISTE la "+DocumentType.name(tipoDoc)+" N°"+numero);
            if( b.voided==1 )
                throw new AppException("La "+DocumentType.name(tipoDoc)+" N°"+numero+" se encuentra ANULADA");

            DetalleDocumento d = b.detail(nItem);
            if( d==null )
                throw new AppException("YA NO EXISTÍA el detalle referenciado.");
            if( b.getProductItems().size()==1 && Product.isNormal(d.tipo) )
                throw new AppException("El indicado es el ÚNICO detalle de producto o servicio en la Nota de Venta. No se puede eliminar.\nSi debe agregar detalles nuevos también, empiece por ahí.");
            if( d.cantidadFBG.compareTo(BigDecimal.ZERO)>0 )
                throw new AppException("El detalle se encuentra relacionado ya con un despacho o una venta. No se puede eliminar sin corregir esa otra información primero.");
            if( d.purchasedQty.compareTo(BigDecimal.ZERO)>0 )
                throw new AppException("El detalle se encuentra relacionado ya con orden de compra. No se puede eliminar sin corregir esa otra información primero.");

            // Tax rows go first, then the line itself, both keyed by note, type and item number.
            DbHelper.execute(session,"DELETE FROM ImpDetNV WHERE nDoc="+numero+" AND tipoDoc="+tipoDoc+" AND nItem="+nItem);
            DbHelper.execute(session,"DELETE FROM DetalleNV WHERE nDoc="+numero+" AND tipoDoc="+tipoDoc+" AND nItem="+nItem);

            // correr los ítems siguientes una posición
            for( int i=nItem+1 ; i<=b.details.size() ; i++ )
                DbHelper.execute(session,"UPDATE DetalleNV SET nItem="+(i-1)+" WHERE nDoc="+numero+" AND tipoDoc="+tipoDoc+" AND nItem="+i);

            // Item numbers are 1-based and contiguous. With four lines and item 2 deleted, the
            // loop above moves 3 to 2 and then 4 to 3, ascending so that each target number is
            // already free. removeDetail(nItem-1) applies the same shift to the in-memory list
            // before totals are recomputed and saved, and stock taken for the removed product is
            // recomputed first.
            ProductoDao.recalcStockTakenFor(session,d.idProducto);
            b.removeDetail(nItem-1);
            b.recalculateTotals();
            saveTotals(session,b);

            DbHelper.commit(session);
        }
        catch( Exception e ) {
            throw DbHelper.wrap(session,e);
        }
    }

    /**
     * Inserts a new line into a non-voided note at the position its type requires and renumbers
     * the following lines. det.recalculate runs first so the inserted row carries computed prices.
     * The header totals are then recomputed from the in-memory list and written with saveTotals.
     */
    public void addDetail(DbSession session, DetalleDocumento det) throws AppException {
        try {
            DbHelper.begin(session);
            Permisos.require(session,0);

            det.recalculate();

            SalesNote b = load(session,det.nDoc,det.tipoDoc);
            if( b==null )
                throw new AppException("YA NO EXISTE la "+DocumentType.name(det.tipoDoc)+" N°"+det.nDoc);
            if( b.voided==1 )
                throw new AppException("La "+DocumentType.name(det.tipoDoc)+" N°"+det.nDoc+" se encuentra ANULADA");

            // buscar la posición que le corresponde según el tipo de detalle
            for( int i=0 ; i<b.details.size() ; i++ ) {
                // Position rule: a normal line goes before the first non-normal line, and a
                // non-normal line of tipo 2 goes before the first line of tipo 1. Anything else
                // goes after the last line. With items 1 and 2 normal and item 3 of tipo 1, a new
                // normal line gets item 3. On a note with no lines, the loop never runs and
                // det.nItem keeps the caller's value.
                DetalleDocumento d = (DetalleDocumento)b.details.get(i);
                if( Product.isNormal(det.tipo) ) {
                    if( !Product.isNormal(d.tipo) ) {
                        det.nItem = d.nItem;
                        break;
                    }
                }
                else if( det.tipo==2 && d.tipo==1 ) {
                    det.nItem = d.nItem;
                    break;
                }
                if( i==b.details.size()-1 ) {
                    det.nItem = d.nItem+1;
                    break;
                }
            }

            // hacer espacio para el nuevo ítem
            for( int n=b.details.size() ; n>=det.nItem ; n-- )
                DbHelper.execute(session,"UPDATE DetalleNV SET nItem="+(n+1)+" WHERE nDoc="+det.nDoc+" AND tipoDoc="+det.tipoDoc+" AND nItem="+n);

            // Existing rows were shifted from the highest number downwards, so no update hits a
            // number still in use: with five lines and a new item 3, the order is 5→6, 4→5, 3→4.
            // The insertion at index nItem-1 mirrors that shift in memory. The recalculations run
            // before insertDetail and saveTotals so both writes see the final values.
            b.details.insertElementAt(det,det.nItem-1);
            b.recalculateDetails();
            b.recalculateTotals();
            insertDetail(session,det);
            saveTotals(session,b);

            DbHelper.commit(session);
        }
        catch( Exception e ) {
            throw DbHelper.wrap(session,e);
        }
    }

    /**
     * Sets a new quantity on a normal line. The new value must differ from the current one and may
     * not go below the quantity already documented (cantidadFBG) or already purchased
     * (purchasedQty). For example, with 4 already invoiced, 3 is refused but 4 is accepted.
     */
    public void changeQuantity(DbSession session, long numero, int tipoDoc, int nItem, BigDecimal cantidad) throws AppException {
        try {
            DbHelper.begin(session);
            Permisos.require(session,0);

            SalesNote b = load(session,numero,tipoDoc);
            if( b==null )
                throw new AppException("YA NO EXISTE la "+DocumentType.name(tipoDoc)+" N°"+numero);
            if( b.voided==1 )
                throw new AppException("La "+DocumentType.name(tipoDoc)+" N°"+numero+" se encuentra ANULADA");

            DetalleDocumento d = b.detail(nItem);
            if( d==null )
                throw new AppException("YA NO EXISTÍA el detalle referenciado.");
            if( !Product.isNormal(d.tipo) )
                throw new AppException("El detalle indicado no corresponde a un detalle normal(producto o servicio),\no usted no está trabajando con información actualizada.\nFavor repetir la operación desde el principio.");
            if( d.cantidad.compareTo(cantidad)==0 )
                throw new AppException("Ha indicado la misma cantidad que ya está mencionada en el detalle.");
            if( cantidad.compareTo(d.cantidadFBG)<0 )
                throw new AppException("Una cantidad mayor a la indicada ya se encuentra relacionada con despachos o ventas. No se puede modificar sin corregir esa otra información primero.");
            if( cantidad.compareTo(d.purchasedQty)<0 )
                throw new AppException("Una cantidad mayor a la indicada ya se encuentra relacionada con orden de compra. No se puede modificar sin corregir esa otra información primero.");

            DbHelper.execute(session,"UPDATE DetalleNV SET cantidad="+cantidad+" WHERE nDoc="+numero+" AND tipoDoc="+tipoDoc+" AND nItem="+nItem);
            // updateState rereads the lines from the database, so it must follow the UPDATE to see
            // the new quantity. The in-memory copy is then changed as well, so that saveTotals
            // writes prices and totals consistent with it. Stock taken for the product is
            // recomputed last.
            updateState(session,numero,tipoDoc);
            d.cantidad = cantidad;
            b.recalculateDetails();
            saveTotals(session,b);
            ProductoDao.recalcStockTakenFor(session,d.idProducto);

            DbHelper.commit(session);
        }
        catch( Exception e ) {
            throw DbHelper.wrap(session,e);
        }
    }

    /**
     * Changes the unit price and discount percentage of a normal line. Nothing is written to that
     * line directly: the values are set on the loaded note, recalculateDetails derives the
     * amounts, and saveTotals rewrites the price fields of every item together with the header
     * totals. The call fails when both values equal the stored ones.
     */
    public void changePrice(DbSession session, long numero, int tipoDoc, int nItem, BigDecimal precio, BigDecimal porcDescuento) throws AppException {
        try {
            DbHelper.begin(session);
            Permisos.require(session,0);

            SalesNote b = load(session,numero,tipoDoc);
            if( b==null )
                throw new AppException("YA NO EXISTE la "+DocumentType.name(tipoDoc)+" N°"+numero);
            if( b.voided==1 )
                throw new AppException("La "+DocumentType.name(tipoDoc)+" N°"+numero+" se encuentra ANULADA");

            DetalleDocumento d = b.detail(nItem);
            if( d==null )
                throw new AppException("YA NO EXISTÍA el detalle referenciado.");
            if( !Product.isNormal(d.tipo) )
                throw new AppException("El detalle indicado no corresponde a un detalle normal(producto o servicio),\no usted no está trabajando con información actualizada.\nFavor repetir la operación desde el principio.");
            if( d.precio.compareTo(precio)==0 && d.porcDescuento.compareTo(porcDescuento)==0 )
                throw new AppException("Ha indicado el mismo valor que ya está mencionado en el detalle.");

            d.precio = precio;
            d.porcDescuento = porcDescuento;
            b.recalculateDetails();
            saveTotals(session,b);

            DbHelper.commit(session);
        }
        catch( Exception e ) {
            throw DbHelper.wrap(session,e);
        }
    }

    /**
     Reemplaza la relación entre ambos detalles por una nueva con la cantidad indicada.
    */
    public void replaceSaleLink(DbSession session, DetalleRef detalleNota, DetalleRef detalleDestino, BigDecimal cantidad) throws AppException {
        // Replaces, rather than adds to, the quantity linked between a note line and a destination
        // line. Every CuadreNVV row for that pair is removed first, giving its quantity back to
        // cantidadFBG, and then a single new row with cantidad is created. Example: 3 linked,
        // replaced with 5, gives 5 and not 8. A missing previous link is not an error here.
        try {
            DbHelper.begin(session);
            Permisos.require(session,0);

            // quitar la relación anterior
            deleteSaleLink(session,detalleNota.numero,detalleNota.tipo,detalleNota.nItem,detalleDestino.numero,detalleDestino.tipo,detalleDestino.nItem);

            // hacer la operación de acuerdo al tipo de documento destino
            if( DocumentType.isInvoice(detalleDestino.tipo) )
                linkInvoice(session,detalleNota,detalleDestino,cantidad);
            else if( DocumentType.isBoleta(detalleDestino.tipo) )
                linkBoleta(session,detalleNota,detalleDestino,cantidad);
            else
                linkGuide(session,detalleNota,detalleDestino,cantidad);

            DbHelper.commit(session);
        }
        catch( Exception e ) {
            throw DbHelper.wrap(session,e);
        }
    }

    /**
     * Adds a new link without touching existing ones. The helper is chosen from the destination
     * type: invoices first, then boletas, and any other type is handled as a guide. Each helper
     * rejects a pair that is already linked, so raising an existing link's quantity goes through
     * replaceSaleLink.
     */
    public void addSaleLink(DbSession session, DetalleRef detalleNota, DetalleRef detalleDestino, BigDecimal cantidad) throws AppException {
        try {
            DbHelper.begin(session);
            Permisos.require(session,0);

            // hacer la operación de acuerdo al tipo de documento destino
            if( DocumentType.isInvoice(detalleDestino.tipo) )
                linkInvoice(session,detalleNota,detalleDestino,cantidad);
            else if( DocumentType.isBoleta(detalleDestino.tipo) )
                linkBoleta(session,detalleNota,detalleDestino,cantidad);
            else
                linkGuide(session,detalleNota,detalleDestino,cantidad);

            DbHelper.commit(session);
        }
        catch( Exception e ) {
            throw DbHelper.wrap(session,e);
        }
    }

    /**
     Cuadra una cantidad del detalle de la nota de venta sin documento de destino.
    */
    public void squareQuantity(DbSession session, DetalleRef docR1, BigDecimal cantidad) throws AppException {
        // Records cantidad of a note line as settled without any destination document, as a
        // CuadreNVV row whose nDocF, nDocG and nDocB are all null. Such a squaring is replaced
        // rather than accumulated, and the result is bounded by the line quantity.
        try {
            DbHelper.begin(session);
            Permisos.require(session,0);

            // traer detalle nota venta
            DetalleDocumento d = loadDetail(session,docR1.numero,docR1.tipo,docR1.nItem);
            if( d==null ) {
                if( exists(session,docR1.numero,docR1.tipo) )
                    throw new AppException("La "+DocumentType.name(docR1.tipo)+" N°"+docR1.numero+" referenciada ha sido modificada.\nPor favor repita toda la operación desde el principio.");
                throw new AppException("YA NO EXISTE "+DocumentType.name(docR1.tipo)+" N°"+docR1.numero);
            }

            // si ya había un cuadre sin documento, se deshace primero
            DataTable dc = DbHelper.query(session,"SELECT cantidad FROM CuadreNVV WHERE nDoc="+docR1.numero+" AND tipoDoc="+docR1.tipo+" AND nItem="+docR1.nItem+" AND nDocF IS NULL AND nDocG IS NULL AND nDocB IS NULL");
            // An earlier undocumented squaring is undone first, both in the database and on the
            // loaded copy, before the bound check. Example: a line of 10 with cantidadFBG 6, of
            // which 2 were squared without document, asked to square 3. The undo leaves 4, 4+3=7
            // is within 10, and cantidadFBG ends at 7.
            if( dc.rowCount()>0 ) {
                BigDecimal vigente = dc.getDecimal(0,0);

                String sql = "DELETE FROM CuadreNVV WHERE nDoc="+docR1.numero+" AND tipoDoc="+docR1.tipo+" AND nItem="+docR1.nItem+" AND nDocF IS NULL AND nDocG IS NULL AND nDocB IS NULL";
                DbHelper.execute(session,sql);

                sql = "UPDATE DetalleNV SET cantidadFBG=cantidadFBG-"+vigente+" WHERE nDoc="+docR1.numero+" AND tipoDoc="+docR1.tipo+" AND nItem="+docR1.nItem;
                DbHelper.execute(session,sql);

                // ahora como si no se hubiera cuadrado
                d.cantidadFBG = d.cantidadFBG.subtract(vigente);
            }

            // la nueva cantidad más la ya documentada no puede sobrepasar la del ítem
            if( d.cantidadFBG.add(cantidad).compareTo(d.cantidad)>0 )
                throw new AppException("La cantidad indicada, más la ya presente en documento(s) de venta, sobrepasa la cantidad original del detalle de nota de venta.");

            String sql = "UPDATE DetalleNV SET cantidadFBG=cantidadFBG+"+cantidad+" WHERE nDoc="+docR1.numero+" AND tipoDoc="+docR1.tipo+" AND nItem="+docR1.nItem;
            DbHelper.execute(session,sql);

            // The new row takes the sub-item number that DbHelper.nextNumber gives within this
            // note line, as every CuadreNVV insert in this class does.
            int subItem = DbHelper.nextNumber(session,"CuadreNVV","nSubItem","WHERE nDoc="+docR1.numero+" AND tipoDoc="+docR1.tipo+" AND nItem="+docR1.nItem);

            sql = "INSERT INTO CuadreNVV (nDoc, tipoDoc, nItem, nSubItem, cantidad) VALUES ("+docR1.numero+","+docR1.tipo+","+docR1.nItem+","+subItem+","+cantidad+")";
            DbHelper.execute(session,sql);

            // Estado is recomputed once the counter has changed, and stock taken by the product is
            // recomputed last.
            updateState(session,docR1.numero,docR1.tipo);

            ProductoDao.recalcStockTakenFor(session,d.idProducto);
            DbHelper.commit(session);
        }
        catch( Exception e ) {
            throw DbHelper.wrap(session,e);
        }
    }

    /**
     Cuadra completamente, sin documento de destino, cada detalle indicado.
    */
    public void squareDetails(DbSession session, Vector detallesNota) throws AppException {
        // For each referenced line, undoes any undocumented squaring and then squares whatever
        // remains, so cantidadFBG ends equal to cantidad. Example: a line of 10 with 6 documented,
        // 2 of them undocumented. After the undo 4 remain, and a new row of 6 is written. A line
        // already fully documented throws, which ends the whole batch before commit is reached.
        try {
            DbHelper.begin(session);
            Permisos.require(session,0);

            for( int i=0 ; i<detallesNota.size() ; i++ ) {
                DetalleRef docR1 = (DetalleRef)detallesNota.get(i);

                // traer detalle nota venta
                DetalleDocumento d = loadDetail(session,docR1.numero,docR1.tipo,docR1.nItem);
                if( d==null ) {
                    if( exists(session,docR1.numero,docR1.tipo) )
                        throw new AppException("La "+DocumentType.name(docR1.tipo)+" N°"+docR1.numero+" referenciada ha sido modificada.\nPor favor repita toda la operación desde el principio.");
                    throw new AppException("YA NO EXISTE "+DocumentType.name(docR1.tipo)+" N°"+docR1.numero);
                }

                // si ya había un cuadre sin documento, se deshace primero
                DataTable dc = DbHelper.query(session,"SELECT cantidad FROM CuadreNVV WHERE nDoc="+docR1.numero+" AND tipoDoc="+docR1.tipo+" AND nItem="+docR1.nItem+" AND nDocF IS NULL AND nDocG IS NULL AND nDocB IS NULL");
                if( dc.rowCount()>0 ) {
                    BigDecimal vigente = dc.getDecimal(0,0);

                    String sql = "DELETE FROM CuadreNVV WHERE nDoc="+docR1.numero+" AND tipoDoc="+docR1.tipo+" AND nItem="+docR1.nItem+" AND nDocF IS NULL AND nDocG IS NULL AND nDocB IS NULL";
                    DbHelper.execute(session,sql);

                    sql = "UPDATE DetalleNV SET cantidadFBG=cantidadFBG-"+vigente+" WHERE nDoc="+docR1.numero+" AND tipoDoc="+docR1.tipo+" AND nItem="+docR1.nItem;
                    DbHelper.execute(session,sql);

                    // ahora como si no se hubiera cuadrado
                    d.cantidadFBG = d.cantidadFBG.subtract(vigente);
                }

                // cuadrar lo que falte
                BigDecimal diferencia = d.cantidad.subtract(d.cantidadFBG);
                if( diferencia.compareTo(BigDecimal.ZERO)==0 )
                    throw new AppException("El detalle N°"+(d.nItem+1)+" de la "+DocumentType.name(docR1.tipo)+" N°"+docR1.numero+" referenciada ya está cuadrada totalmente.");

                String sql = "UPDATE DetalleNV SET cantidadFBG=cantidadFBG+"+diferencia+" WHERE nDoc="+docR1.numero+" AND tipoDoc="+docR1.tipo+" AND nItem="+docR1.nItem;
                DbHelper.execute(session,sql);

                int subItem = DbHelper.nextNumber(session,"CuadreNVV","nSubItem","WHERE nDoc="+docR1.numero+" AND tipoDoc="+docR1.tipo+" AND nItem="+docR1.nItem);

                sql = "INSERT INTO CuadreNVV (nDoc, tipoDoc, nItem, nSubItem, cantidad) VALUES ("+docR1.numero+","+docR1.tipo+","+docR1.nItem+","+subItem+","+diferencia+")";
                DbHelper.execute(session,sql);

                ProductoDao.recalcStockTakenFor(session,d.idProducto);

                updateState(session,docR1.numero,docR1.tipo);
            }
            DbHelper.commit(session);
        }
        catch( Exception e ) {
            throw DbHelper.wrap(session,e);
        }
    }

    /**
     Deshace los cuadres sin documento de destino de cada detalle indicado.
    */
    public void unsquareDetails(DbSession session, Vector detallesNota) throws AppException {
        // Removes only the undocumented squaring of each line and leaves links to invoices,
        // boletas or guides alone. Estado is recomputed only when such a row existed, but stock
        // taken by the product is recomputed for every line.
        try {
            DbHelper.begin(session);
            Permisos.require(session,0);

            for( int i=0 ; i<detallesNota.size() ; i++ ) {
                DetalleRef docR1 = (DetalleRef)detallesNota.get(i);

                // traer detalle nota venta
                DetalleDocumento d = loadDetail(session,docR1.numero,docR1.tipo,docR1.nItem);
                if( d==null ) {
                    if( exists(session,docR1.numero,docR1.tipo) )
                        throw new AppException("La "+DocumentType.name(docR1.tipo)+" N°"+docR1.numero+" referenciada ha sido modificada.\nPor favor repita toda la operación desde el principio.");
                    throw new AppException("YA NO EXISTE "+DocumentType.name(docR1.tipo)+" N°"+docR1.numero);
                }

                DataTable dc = DbHelper.query(session,"SELECT cantidad FROM CuadreNVV WHERE nDoc="+docR1.numero+" AND tipoDoc="+docR1.tipo+" AND nItem="+docR1.nItem+" AND nDocF IS NULL AND nDocG IS NULL AND nDocB IS NULL");
                if( dc.rowCount()>0 ) {
                    BigDecimal vigente = dc.getDecimal(0,0);

                    String sql = "DELETE FROM CuadreNVV WHERE nDoc="+docR1.numero+" AND tipoDoc="+docR1.tipo+" AND nItem="+docR1.nItem+" AND nDocF IS NULL AND nDocG IS NULL AND nDocB IS NULL";
                    DbHelper.execute(session,sql);

                    sql = "UPDATE DetalleNV SET cantidadFBG=cantidadFBG-"+vigente+" WHERE nDoc="+docR1.numero+" AND tipoDoc="+docR1.tipo+" AND nItem="+docR1.nItem;
                    DbHelper.execute(session,sql);

                    updateState(session,docR1.numero,docR1.tipo);
                }

                ProductoDao.recalcStockTakenFor(session,d.idProducto);
            }
            DbHelper.commit(session);
        }
        catch( Exception e ) {
            throw DbHelper.wrap(session,e);
        }
    }

    /**
     Relaciona el detalle de un documento de venta (docR1) con el detalle de la nota de venta (docR2).
    */
    static void linkFromSaleDocument(DbSession session, DetalleRef docR1, DetalleRef docR2, BigDecimal cantidad, int idVH, int tipoDH) throws AppException, SQLException {
        // The roles are reversed with respect to linkInvoice: docR1 is the sales-document line and
        // docR2 the note line. idVH must equal the note line's product, otherwise the note counts
        // as changed, and cantidadFBG plus the new quantity may not exceed the line. The type of
        // docR1 picks which CuadreNVV column set (F for invoices, G for guides, otherwise B)
        // stores the reference. tipoDH is passed on to addRelation as the related document id.
        DetalleDocumento hijo = loadDetail(session,docR2.numero,docR2.tipo,docR2.nItem);
        if( hijo==null ) {
            if( exists(session,docR2.numero,docR2.tipo) )
                throw new AppException("La "+DocumentType.name(docR2.tipo)+" N°"+docR2.numero+" referenciada ha sido modificada.\nPor favor repita toda la operación desde el principio.");
            throw new AppException("YA NO EXISTE "+DocumentType.name(docR2.tipo)+" N°"+docR2.numero);
        }

        // el producto debe ser el mismo que en la NVV
        if( idVH!=hijo.idProducto )
            throw new AppException("La "+DocumentType.name(docR2.tipo)+" N°"+docR2.numero+" referenciada ha sido modificada.\nPor favor repita toda la operación desde el principio.");

        // la nueva cantidad más la ya documentada no puede sobrepasar la del ítem
        if( hijo.cantidadFBG.add(cantidad).compareTo(hijo.cantidad)>0 )
            throw new AppException("La cantidad ya documentada, más la que se está facturando, supera la cantidad total en el detalle N°"+docR2.nItem+" de la "+DocumentType.name(docR2.tipo)+" N°"+docR2.numero+" referenciada.");

        String sql = "UPDATE DetalleNV SET cantidadFBG=cantidadFBG+"+cantidad+" WHERE nDoc="+docR2.numero+" AND tipoDoc="+docR2.tipo+" AND nItem="+docR2.nItem;
        DbHelper.execute(session,sql);
        int subItem = DbHelper.nextNumber(session,"CuadreNVV","nSubItem","WHERE nDoc="+docR2.numero+" AND tipoDoc="+docR2.tipo+" AND nItem="+docR2.nItem);
        if( DocumentType.isInvoice(docR1.tipo) )
            sql = "INSERT INTO CuadreNVV (nDoc, tipoDoc, nItem, nSubItem, cantidad, nDocF, tipoDocF, nItemF) VALUES ("+docR2.numero+","+docR2.tipo+","+docR2.nItem+","+subItem+","+cantidad+","+docR1.numero+","+docR1.tipo+","+docR1.nItem+")";
        else if( DocumentType.isGuide(docR1.tipo) )
            sql = "INSERT INTO CuadreNVV (nDoc, tipoDoc, nItem, nSubItem, cantidad, nDocG, tipoDocG, nItemG) VALUES ("+docR2.numero+","+docR2.tipo+","+docR2.nItem+","+subItem+","+cantidad+","+docR1.numero+","+docR1.tipo+","+docR1.nItem+")";
        else
            sql = "INSERT INTO CuadreNVV (nDoc, tipoDoc, nItem, nSubItem, cantidad, nDocB, tipoDocB, nItemB) VALUES ("+docR2.numero+","+docR2.tipo+","+docR2.nItem+","+subItem+","+cantidad+","+docR1.numero+","+docR1.tipo+","+docR1.nItem+")";
        DbHelper.execute(session,sql);

        // relacionar ambos documentos
        addRelation(session,docR2.numero,docR2.tipo,tipoDH);
    }

    /**
     Relaciona el detalle de la nota de venta (docR1) con el detalle de una factura (docR2).
    */
    static void linkInvoice(DbSession session, DetalleRef docR1, DetalleRef docR2, BigDecimal cantidad) throws AppException, SQLException {
        DetalleDocumento det = loadDetail(session,docR1.numero,docR1.tipo,docR1.nItem);
        if( det==null ) {
            if( exists(session,docR1.numero,docR1.tipo) )
                throw new AppException("La "+DocumentType.name(docR1.tipo)+" N°"+docR1.numero+" referenciada ha sido modificada.\nPor favor repita toda la operación desde el principio.");
            throw new AppException("YA NO EXISTE "+DocumentType.name(docR1.tipo)+" N°"+docR1.numero);
        }

        // traer detalle de la factura
        DetalleDocumento det2 = InvoiceService.readDetailLine(session,docR2.numero,docR2.tipo,docR2.nItem);
        if( det2==null ) {
            if( InvoiceService.existe(session,docR2.numero,docR2.tipo) )
                throw new AppException("La "+DocumentType.name(docR2.tipo)+" N°"+docR2.numero+" referenciada ha sido modificada.\nPor favor repita toda la operación desde el principio.");
            throw new AppException("YA NO EXISTE "+DocumentType.name(docR2.tipo)+" N°"+docR2.numero);
        }

        // revisar ahora que el cliente de ambos documentos sea el mismo
        if( DteImporter.getIdCliente(session,docR1.numero,docR1.tipo)!=DteImporter.getIdCliente(session,docR2.numero,docR2.tipo) )
            throw new AppException("El CLIENTE en ambos documentos referidos NO ES EL MISMO.");

        // revisar ahora que, el mismo producto en el detalle
        if( det.idProducto!=det2.idProducto )
            throw new AppException("Los productos en ambos detalles no coinciden.");

        // la nueva cantidad más la ya documentada no puede sobrepasar la del ítem
        if( det.cantidadFBG.add(cantidad).compareTo(det.cantidad)>0 )
            throw new AppException("La cantidad indicada, más la ya presente en documento(s) de venta, sobrepasa la cantidad original del detalle de nota de venta.");

        // no repetir la misma relación
        if( DbHelper.exists(session,"SELECT nDoc FROM CuadreNVV WHERE nDoc="+docR1.numero+" AND tipoDoc="+docR1.tipo+" AND nItem="+docR1.nItem+" AND nDocF="+docR2.numero+" AND tipoDocF="+docR2.tipo+" AND nItemF="+docR2.nItem) )
            throw new AppException("El detalle de la nota de venta YA ESTÁ relacionado con el detalle de la "+DocumentType.name(docR2.tipo)+"\nFavor fíjese bien y sólo aumentar cantidad de la relación.");

        String sql = "UPDATE DetalleNV SET cantidadFBG=cantidadFBG+"+cantidad+" WHERE nDoc="+docR1.numero+" AND tipoDoc="+docR1.tipo+" AND nItem="+docR1.nItem;
        DbHelper.execute(session,sql);
        int subItem = DbHelper.nextNumber(session,"CuadreNVV","nSubItem","WHERE nDoc="+docR1.numero+" AND tipoDoc="+docR1.tipo+" AND nItem="+docR1.nItem);
        sql = "INSERT INTO CuadreNVV (nDoc, tipoDoc, nItem, nSubItem, cantidad, nDocF, tipoDocF, nItemF) VALUES ("+docR1.numero+","+docR1.tipo+","+docR1.nItem+","+subItem+","+cantidad+","+docR2.numero+","+docR2.tipo+","+docR2.nItem+")";
        DbHelper.execute(session,sql);

        ProductoDao.recalcStockTakenFor(session,det.idProducto);

        // relacionar ambos documentos
        addRelation(session,docR1.numero,docR1.tipo,DteImporter.queryDocumentId(session,docR2.numero,docR2.tipo));
    }

    /**
     Relaciona el detalle de la nota de venta (docR1) con el detalle de una boleta (docR2).
    */
    static void linkBoleta(DbSession session, DetalleRef docR1, DetalleRef docR2, BigDecimal cantidad) throws AppException, SQLException {
        // Same sequence as linkInvoice, reading the boleta line through BoletaService and storing
        // the reference in the nDocB, tipoDocB and nItemB columns.
        DetalleDocumento det = loadDetail(session,docR1.numero,docR1.tipo,docR1.nItem);
        if( det==null ) {
            if( exists(session,docR1.numero,docR1.tipo) )
                throw new AppException("La "+DocumentType.name(docR1.tipo)+" N°"+docR1.numero+" referenciada ha sido modificada.\nPor favor repita toda la operación desde el principio.");
            throw new AppException("YA NO EXISTE "+DocumentType.name(docR1.tipo)+" N°"+docR1.numero);
        }

        // traer detalle de la boleta
        DetalleDocumento det2 = BoletaService.loadDetalleItem(session,docR2.numero,docR2.tipo,docR2.nItem);
        if( det2==null ) {
            if( BoletaService.existsBoleta(session,docR2.numero,docR2.tipo) )
                throw new AppException("La "+DocumentType.name(docR2.tipo)+" N°"+docR2.numero+" referenciada ha sido modificada.\nPor favor repita toda la operación desde el principio.");
            throw new AppException("YA NO EXISTE "+DocumentType.name(docR2.tipo)+" N°"+docR2.numero);
        }

        // revisar ahora que el cliente de ambos documentos sea el mismo
        if( DteImporter.getIdCliente(session,docR1.numero,docR1.tipo)!=DteImporter.getIdCliente(session,docR2.numero,docR2.tipo) )
            throw new AppException("El CLIENTE en ambos documentos referidos NO ES EL MISMO.");

        // revisar ahora que, el mismo producto en el detalle
        if( det.idProducto!=det2.idProducto )
            throw new AppException("Los productos en ambos detalles no coinciden.");

        // la nueva cantidad más la ya documentada no puede sobrepasar la del ítem
        if( det.cantidadFBG.add(cantidad).compareTo(det.cantidad)>0 )
            throw new AppException("La cantidad indicada, más la ya presente en documento(s) de venta, sobrepasa la cantidad original del detalle de nota de venta.");

        // no repetir la misma relación
        if( DbHelper.exists(session,"SELECT nDoc FROM CuadreNVV WHERE nDoc="+docR1.numero+" AND tipoDoc="+docR1.tipo+" AND nItem="+docR1.nItem+" AND nDocB="+docR2.numero+" AND tipoDocB="+docR2.tipo+" AND nItemB="+docR2.nItem) )
            throw new AppException("El detalle de la nota de venta YA ESTÁ relacionado con el detalle de la "+DocumentType.name(docR2.tipo)+"\nFavor fíjese bien y sólo aumentar cantidad de la relación.");

        String sql = "UPDATE DetalleNV SET cantidadFBG=cantidadFBG+"+cantidad+" WHERE nDoc="+docR1.numero+" AND tipoDoc="+docR1.tipo+" AND nItem="+docR1.nItem;
        DbHelper.execute(session,sql);
        int subItem = DbHelper.nextNumber(session,"CuadreNVV","nSubItem","WHERE nDoc="+docR1.numero+" AND tipoDoc="+docR1.tipo+" AND nItem="+docR1.nItem);
        sql = "INSERT INTO CuadreNVV (nDoc, tipoDoc, nItem, nSubItem, cantidad, nDocB, tipoDocB, nItemB) VALUES ("+docR1.numero+","+docR1.tipo+","+docR1.nItem+","+subItem+","+cantidad+","+docR2.numero+","+docR2.tipo+","+docR2.nItem+")";
        DbHelper.execute(session,sql);

        ProductoDao.recalcStockTakenFor(session,det.idProducto);

        // relacionar ambos documentos
        addRelation(session,docR1.numero,docR1.tipo,DteImporter.queryDocumentId(session,docR2.numero,docR2.tipo));
    }

    /**
     Relaciona el detalle de la nota de venta (docR1) con el detalle de una guía (docR2).
    */
    static void linkGuide(DbSession session, DetalleRef docR1, DetalleRef docR2, BigDecimal cantidad) throws AppException, SQLException {
        // revisar que no haya relación entre la guía y este detalle NVV
        if( DbHelper.exists(session,"SELECT * FROM CuadreNVV WHERE nDoc="+docR1.numero+" AND tipoDoc="+docR1.tipo+" AND nItem="+docR1.nItem+" AND nDocG="+docR2.numero+" AND tipoDocG="+docR2.tipo+" AND nItemG="+docR2.nItem) )
            throw new AppException("YA EXISTE relación del detalle de la N.V. con el detalle de la Guía. Favor entonces sólo corregirle cantidad.");

        // Same sequence as linkInvoice for a guide line read through GuiaDespachoDao2, with the
        // reference stored in the G columns. An existing link for the pair is rejected before
        // anything is loaded.
        DetalleDocumento det = loadDetail(session,docR1.numero,docR1.tipo,docR1.nItem);
        if( det==null ) {
            if( exists(session,docR1.numero,docR1.tipo) )
                throw new AppException("La "+DocumentType.name(docR1.tipo)+" N°"+docR1.numero+" referenciada ha sido modificada.\nPor favor repita toda la operación desde el principio.");
            throw new AppException("YA NO EXISTE "+DocumentType.name(docR1.tipo)+" N°"+docR1.numero);
        }

        // traer detalle de la guía
        DetalleDocumento det2 = GuiaDespachoDao2.obtenerDetalle(session,docR2.numero,docR2.tipo,docR2.nItem);
        if( det2==null ) {
            if( GuiaDespachoDao2.existeGuia(session,docR2.numero,docR2.tipo) )
                throw new AppException("La "+DocumentType.name(docR2.tipo)+" N°"+docR2.numero+" referenciada ha sido modificada.\nPor favor repita toda la operación desde el principio.");
            throw new AppException("YA NO EXISTE "+DocumentType.name(docR2.tipo)+" N°"+docR2.numero);
        }

        // revisar ahora que el cliente de ambos documentos sea el mismo
        if( DteImporter.getIdCliente(session,docR1.numero,docR1.tipo)!=DteImporter.getIdCliente(session,docR2.numero,docR2.tipo) )
            throw new AppException("El CLIENTE en ambos documentos referidos NO ES EL MISMO.");

        // revisar ahora que, el mismo producto en el detalle
        if( det.idProducto!=det2.idProducto )
            throw new AppException("Los productos en ambos detalles no coinciden.");

        // la nueva cantidad más la ya documentada no puede sobrepasar la del ítem
        if( det.cantidadFBG.add(cantidad).compareTo(det.cantidad)>0 )
            throw new AppException("La cantidad indicada, más la ya presente en documento(s) de venta, sobrepasa la cantidad original del detalle de nota de venta.");

        // no repetir la misma relación
        if( DbHelper.exists(session,"SELECT nDoc FROM CuadreNVV WHERE nDoc="+docR1.numero+" AND tipoDoc="+docR1.tipo+" AND nItem="+docR1.nItem+" AND nDocG="+docR2.numero+" AND tipoDocG="+docR2.tipo+" AND nItemG="+docR2.nItem) )
            throw new AppException("El detalle de la nota de venta YA ESTÁ relacionado con el detalle de la "+DocumentType.name(docR2.tipo)+"\nFavor fíjese bien y sólo aumentar cantidad de la relación.");

        String sql = "UPDATE DetalleNV SET cantidadFBG=cantidadFBG+"+cantidad+" WHERE nDoc="+docR1.numero+" AND tipoDoc="+docR1.tipo+" AND nItem="+docR1.nItem;
        DbHelper.execute(session,sql);
        int subItem = DbHelper.nextNumber(session,"CuadreNVV","nSubItem","WHERE nDoc="+docR1.numero+" AND tipoDoc="+docR1.tipo+" AND nItem="+docR1.nItem);
        sql = "INSERT INTO CuadreNVV (nDoc, tipoDoc, nItem, nSubItem, cantidad, nDocG, tipoDocG, nItemG) VALUES ("+docR1.numero+","+docR1.tipo+","+docR1.nItem+","+subItem+","+cantidad+","+docR2.numero+","+docR2.tipo+","+docR2.nItem+")";
        DbHelper.execute(session,sql);

        ProductoDao.recalcStockTakenFor(session,det.idProducto);

        // relacionar ambos documentos
        addRelation(session,docR1.numero,docR1.tipo,DteImporter.queryDocumentId(session,docR2.numero,docR2.tipo));
    }

    /**
      Deshace todos los cuadres de notas de venta hechos contra el documento de venta indicado.
    */
    static void unlinkSaleDocument(DbSession session, long nDoc, int tipoDoc, int tipoDocD) throws AppException, SQLException {
        // buscar cuadres que referencian al documento
        DataTable dc;
        // Undoes every CuadreNVV row that points at the given sales document, searching the F, B
        // or G columns according to its type. Each row's quantity is subtracted from its note
        // line, that note is set to PENDING directly without calling updateState, and the
        // product's stock taken is recomputed. All such rows are deleted together after the loop.
        if( DocumentType.isInvoice(tipoDoc) )
            dc = DbHelper.query(session,"SELECT b.nDoc, b.tipoDoc, b.nItem, b.nSubItem, b.cantidad FROM CuadreNVV b WHERE b.nDocF="+nDoc+" AND b.tipoDocF="+tipoDoc+" ORDER BY b.nDoc, b.tipoDoc, b.nItem, b.nSubItem");
        else if( DocumentType.isBoleta(tipoDoc) )
            dc = DbHelper.query(session,"SELECT b.nDoc, b.tipoDoc, b.nItem, b.nSubItem, b.cantidad FROM CuadreNVV b WHERE b.nDocB="+nDoc+" AND b.tipoDocB="+tipoDoc+" ORDER BY b.nDoc, b.tipoDoc, b.nItem, b.nSubItem");
        else
            dc = DbHelper.query(session,"SELECT b.nDoc, b.tipoDoc, b.nItem, b.nSubItem, b.cantidad FROM CuadreNVV b WHERE b.nDocG="+nDoc+" AND b.tipoDocG="+tipoDoc+" ORDER BY b.nDoc, b.tipoDoc, b.nItem, b.nSubItem");
        for( int i=0 ; i<dc.rowCount() ; i++ ) {
            long hnDoc = dc.getLong(i,0);
            int htipoDoc = dc.getInt(i,1);
            int hnItem = dc.getInt(i,2);
            BigDecimal cantidadBorrada = dc.getDecimal(i,4);

            // restar la cantidad cuadrada
            String sql = "UPDATE DetalleNV SET cantidadFBG=cantidadFBG-"+cantidadBorrada+" WHERE nDoc="+hnDoc+" AND tipoDoc="+htipoDoc+" AND nItem="+hnItem;
            DbHelper.execute(session,sql);

            // la nota vuelve a quedar pendiente
            sql = "UPDATE NotaVenta SET estado="+SalesNote.PENDING+" WHERE numero="+hnDoc+" AND tipo="+htipoDoc;
            DbHelper.execute(session,sql);

            // The product id is read per row because each row may belong to a different note line;
            // only a positive id triggers the recomputation.
            int idProd = DbHelper.queryInt(session,"SELECT idProducto FROM DetalleNV WHERE nDoc="+hnDoc+" AND tipoDoc="+htipoDoc+" AND nItem="+hnItem);
            if( idProd>0 )
                ProductoDao.recalcStockTakenFor(session,idProd);
        }

        // borrar todos los cuadres que referencian al documento
        if( DocumentType.isInvoice(tipoDoc) )
            DbHelper.execute(session,"DELETE FROM CuadreNVV WHERE nDocF="+nDoc+" AND tipoDocF="+tipoDoc);
        else if( DocumentType.isBoleta(tipoDoc) )
            DbHelper.execute(session,"DELETE FROM CuadreNVV WHERE nDocB="+nDoc+" AND tipoDocB="+tipoDoc);
        else
            DbHelper.execute(session,"DELETE FROM CuadreNVV WHERE nDocG="+nDoc+" AND tipoDocG="+tipoDoc);
    }

    /**
     * Deletes the link between one note line and one destination line. deleteSaleLink reports
     * whether any row existed, and a false result becomes the "no longer existed" error, which
     * leaves before commit.
     */
    public void removeSaleLink(DbSession session, long ndoc, int tdoc, int nitem, long nDocDest, int ndocDestTipoDoc, int nDocDestItem) throws AppException {
        try {
            DbHelper.begin(session);
            Permisos.require(session,0);

            if( !deleteSaleLink(session,ndoc,tdoc,nitem,nDocDest,ndocDestTipoDoc,nDocDestItem) )
                throw new AppException("La relación YA NO EXISTÍA");

            DbHelper.commit(session);
        }
        catch( Exception e ) {
            throw DbHelper.wrap(session,e);
        }
    }

    /**
     * Finds every CuadreNVV row for the exact pair of lines, using the column set that matches the
     * destination type. For each row it subtracts the quantity from cantidadFBG, deletes the row
     * by its nSubItem and resets the note to PENDING. Stock taken by the line's product is
     * recomputed even when nothing was found. Returns true when at least one row was removed.
     */
    static boolean deleteSaleLink(DbSession session, long ndoc, int tdoc, int nitem, long nDocDest, int ndocDestTipoDoc, int nDocDestItem) throws AppException, SQLException {
        // buscar relación previa
        DataTable dc;
        if( DocumentType.isInvoice(ndocDestTipoDoc) )
            dc = DbHelper.query(session,"SELECT b.nSubItem, b.cantidad FROM CuadreNVV b WHERE b.nDoc="+ndoc+" AND b.tipoDoc="+tdoc+" AND b.nItem="+nitem+" AND b.nDocF="+nDocDest+" AND b.tipoDocF="+ndocDestTipoDoc+" AND nItemF="+nDocDestItem);
        else if( DocumentType.isBoleta(ndocDestTipoDoc) )
            dc = DbHelper.query(session,"SELECT b.nSubItem, b.cantidad FROM CuadreNVV b WHERE b.nDoc="+ndoc+" AND b.tipoDoc="+tdoc+" AND b.nItem="+nitem+" AND b.nDocB="+nDocDest+" AND b.tipoDocB="+ndocDestTipoDoc+" AND nItemB="+nDocDestItem);
        else
            dc = DbHelper.query(session,"SELECT b.nSubItem, b.cantidad FROM CuadreNVV b WHERE b.nDoc="+ndoc+" AND b.tipoDoc="+tdoc+" AND b.nItem="+nitem+" AND b.nDocG="+nDocDest+" AND b.tipoDocG="+ndocDestTipoDoc+" AND nItemG="+nDocDestItem);
        for( int i=0 ; i<dc.rowCount() ; i++ ) {
            int subItem = dc.getInt(i,0);
            BigDecimal cantidadBorrada = dc.getDecimal(i,1);

            // corregir cantidad
            String sql = "UPDATE DetalleNV SET cantidadFBG=cantidadFBG-"+cantidadBorrada+" WHERE nDoc="+ndoc+" AND tipoDoc="+tdoc+" AND nItem="+nitem;
            DbHelper.execute(session,sql);

            // borrar cuadre
            sql = "DELETE FROM CuadreNVV WHERE nDoc="+ndoc+" AND tipoDoc="+tdoc+" AND nItem="+nitem+" AND nSubItem="+subItem;
            DbHelper.execute(session,sql);

            // corregir cabecera (estado)
            sql = "UPDATE NotaVenta SET estado="+SalesNote.PENDING+" WHERE numero="+ndoc+" AND tipo="+tdoc;
            DbHelper.execute(session,sql);
        }

        int idProd = DbHelper.queryInt(session,"SELECT idProducto FROM DetalleNV WHERE nDoc="+ndoc+" AND tipoDoc="+tdoc+" AND nItem="+nitem);
        if( idProd>0 )
            ProductoDao.recalcStockTakenFor(session,idProd);

        // efectuado
        return dc.rowCount()>0;
    }

    /**
     Reemplaza la relación con la orden de compra por una nueva con la cantidad indicada.
    */
    public void replacePurchaseLink(DbSession session, DetalleRef detalleNota, DetalleRef detalleOrden, BigDecimal cantidad) throws AppException {
        // Purchase-order counterpart of replaceSaleLink. All CuadreNVC rows for the pair are
        // removed, returning their quantity to cantidadFBGC, and one new row with cantidad is
        // added, so the new value replaces the old one.
        try {
            DbHelper.begin(session);
            Permisos.require(session,0);

            // quitar la relación anterior
            deletePurchaseLink(session,detalleNota.numero,detalleNota.tipo,detalleNota.nItem,detalleOrden.numero,detalleOrden.tipo,detalleOrden.nItem);

            linkPurchaseOrder(session,detalleNota,detalleOrden,cantidad);

            DbHelper.commit(session);
        }
        catch( Exception e ) {
            throw DbHelper.wrap(session,e);
        }
    }

    /**
     * Adds a link to a purchase-order line; linkPurchaseOrder refuses a pair that is already
     * linked.
     */
    public void addPurchaseLink(DbSession session, DetalleRef detalleNota, DetalleRef detalleOrden, BigDecimal cantidad) throws AppException {
        try {
            DbHelper.begin(session);
            Permisos.require(session,0);

            linkPurchaseOrder(session,detalleNota,detalleOrden,cantidad);

            DbHelper.commit(session);
        }
        catch( Exception e ) {
            throw DbHelper.wrap(session,e);
        }
    }

    /**
     Relaciona el detalle de una orden de compra (insnc) con el detalle de la nota de venta (oc).
    */
    static void linkFromPurchaseOrder(DbSession session, DetalleRef insnc, DetalleRef oc, BigDecimal cantidad, int idV, int id3) throws AppException, SQLException {
        // Reverse-direction entry: insnc is the purchase-order line and oc the note line. idV must
        // match the note line's product. The bound uses purchasedQty, which readDetail fills from
        // cantidadFBGC, the same column increased here. Estado is not recomputed, and updateState
        // looks only at cantidadFBG in any case.
        DetalleDocumento det = loadDetail(session,oc.numero,oc.tipo,oc.nItem);
        if( det==null ) {
            if( exists(session,oc.numero,oc.tipo) )
                throw new AppException("La "+DocumentType.name(oc.tipo)+" N°"+oc.numero+" referenciada ha sido modificada.\nPor favor repita toda la operación desde el principio.");
            throw new AppException("YA NO EXISTE "+DocumentType.name(oc.tipo)+" N°"+oc.numero);
        }

        // el producto debe ser el mismo que en la NVV
        if( det.idProducto!=idV )
            throw new AppException("La "+DocumentType.name(oc.tipo)+" N°"+oc.numero+" referenciada ha sido modificada.\nPor favor repita toda la operación desde el principio.");

        // la nueva cantidad más la ya comprada no puede sobrepasar la del ítem
        if( det.purchasedQty.add(cantidad).compareTo(det.cantidad)>0 )
            throw new AppException("La cantidad ya documentada, más la que se está facturando, supera la cantidad total en el detalle N°"+oc.nItem+" de la "+DocumentType.name(oc.tipo)+" N°"+oc.numero+" referenciada.");

        String sql = "UPDATE DetalleNV SET cantidadFBGC=cantidadFBGC+"+cantidad+" WHERE nDoc="+oc.numero+" AND tipoDoc="+oc.tipo+" AND nItem="+oc.nItem;
        DbHelper.execute(session,sql);
        int subItem = DbHelper.nextNumber(session,"CuadreNVC","nSubItem","WHERE nDoc="+oc.numero+" AND tipoDoc="+oc.tipo+" AND nItem="+oc.nItem);
        sql = "INSERT INTO CuadreNVC (nDoc, tipoDoc, nItem, nSubItem, cantidad, nOC, tipoOC, nItemOC) VALUES ("+oc.numero+","+oc.tipo+","+oc.nItem+","+subItem+","+cantidad+","+insnc.numero+","+insnc.tipo+","+insnc.nItem+")";
        DbHelper.execute(session,sql);
    }

    /**
     Relaciona el detalle de la nota de venta (detN) con el detalle de una orden de compra (detO).
    */
    static void linkPurchaseOrder(DbSession session, DetalleRef detN, DetalleRef detO, BigDecimal cantidad) throws AppException, SQLException {
        // Checks that both lines exist and share the product, and that purchasedQty plus cantidad
        // stays within the line (10 ordered, 6 bought, 5 more is refused). It also checks that the
        // pair is not already linked. It then adds to cantidadFBGC and writes a CuadreNVC row.
        // Unlike the sales links, no client comparison or document relation is made.
        DetalleDocumento det = loadDetail(session,detN.numero,detN.tipo,detN.nItem);
        if( det==null ) {
            if( exists(session,detN.numero,detN.tipo) )
                throw new AppException("La "+DocumentType.name(detN.tipo)+" N°"+detN.numero+" referenciada ha sido modificada.\nPor favor repita toda la operación desde el principio.");
            throw new AppException("YA NO EXISTE "+DocumentType.name(detN.tipo)+" N°"+detN.numero);
        }

        // traer detalle de la orden de compra
        DetalleDocumento padre = PurchaseOrderService.readDetailLine(session,detO.numero,detO.tipo,detO.nItem);
        if( padre==null ) {
            if( PurchaseOrderService.existsOrder(session,detO.numero,detO.tipo) )
                throw new AppException("La "+DocumentType.name(detO.tipo)+" N°"+detO.numero+" referenciada ha sido modificada.\nPor favor repita toda la operación desde el principio.");
            throw new AppException("YA NO EXISTE "+DocumentType.name(detO.tipo)+" N°"+detO.numero);
        }

        if( det.idProducto!=padre.idProducto )
            throw new AppException("Los productos en ambos detalles no coinciden.");

        // la nueva cantidad más la ya comprada no puede sobrepasar la del ítem
        if( det.purchasedQty.add(cantidad).compareTo(det.cantidad)>0 )
            throw new AppException("La cantidad indicada, más la ya presente en órden(es) de compra, sobrepasa la cantidad original del detalle de nota de venta.");

        // no repetir la misma relación
        if( DbHelper.exists(session,"SELECT nDoc FROM CuadreNVC WHERE nDoc="+detN.numero+" AND tipoDoc="+detN.tipo+" AND nItem="+detN.nItem+" AND nOC="+detO.numero+" AND tipoOC="+detO.tipo+" AND nItemOC="+detO.nItem) )
            throw new AppException("El detalle de la nota de venta YA ESTÁ relacionado con el detalle de la "+DocumentType.name(detO.tipo)+"\nFavor fíjese bien y sólo aumentar cantidad de la relación.");

        String sql = "UPDATE DetalleNV SET cantidadFBGC=cantidadFBGC+"+cantidad+" WHERE nDoc="+detN.numero+" AND tipoDoc="+detN.tipo+" AND nItem="+detN.nItem;
        DbHelper.execute(session,sql);
        int subItem = DbHelper.nextNumber(session,"CuadreNVC","nSubItem","WHERE nDoc="+detN.numero+" AND tipoDoc="+detN.tipo+" AND nItem="+detN.nItem);
        sql = "INSERT INTO CuadreNVC (nDoc, tipoDoc, nItem, nSubItem, cantidad, nOC, tipoOC, nItemOC) VALUES ("+detN.numero+","+detN.tipo+","+detN.nItem+","+subItem+","+cantidad+","+detO.numero+","+detO.tipo+","+detO.nItem+")";
        DbHelper.execute(session,sql);
    }

    /**
      Deshace todos los cuadres de notas de venta hechos contra la orden de compra indicada.
    */
    static void unlinkPurchaseOrder(DbSession session, long nDoc, int tipoDoc, int tipoDocD) throws SQLException, AppException {
        // Returns to each affected note line's cantidadFBGC the quantity of every CuadreNVC row
        // pointing at the purchase order, then deletes all those rows in one statement.
        DataTable dc = DbHelper.query(session,"SELECT b.nDoc, b.tipoDoc, b.nItem, b.nSubItem, b.cantidad FROM CuadreNVC b WHERE b.nOC="+nDoc+" AND b.tipoOC="+tipoDoc+" ORDER BY b.nDoc, b.tipoDoc, b.nItem, b.nSubItem");
        for( int i=0 ; i<dc.rowCount() ; i++ ) {
            long hnDoc = dc.getLong(i,0);
            int htipoDoc = dc.getInt(i,1);
            int hnItem = dc.getInt(i,2);
            BigDecimal cantidadBorrada = dc.getDecimal(i,4);

            // restar la cantidad comprada
            String sql = "UPDATE DetalleNV SET cantidadFBGC=cantidadFBGC-"+cantidadBorrada+" WHERE nDoc="+hnDoc+" AND tipoDoc="+htipoDoc+" AND nItem="+hnItem;
            DbHelper.execute(session,sql);
        }
        DbHelper.execute(session,"DELETE FROM CuadreNVC WHERE nOC="+nDoc+" AND tipoOC="+tipoDoc);
    }

    /**
     * Deletes one purchase link; a pair with no CuadreNVC rows is reported as no longer existing
     * and ends before commit.
     */
    public void removePurchaseLink(DbSession session, long ndoc, int tdoc, int nitem, long nDocDest, int ndocDestTipoDoc, int nDocDestItem) throws AppException {
        try {
            DbHelper.begin(session);
            Permisos.require(session,0);

            if( !deletePurchaseLink(session,ndoc,tdoc,nitem,nDocDest,ndocDestTipoDoc,nDocDestItem) )
                throw new AppException("La relación YA NO EXISTÍA");

            DbHelper.commit(session);
        }
        catch( Exception e ) {
            throw DbHelper.wrap(session,e);
        }
    }

    /**
     * Same as deleteSaleLink, but for CuadreNVC and cantidadFBGC. The note's estado and stock
     * taken are left as they are.
     */
    static boolean deletePurchaseLink(DbSession session, long ndoc, int tdoc, int nitem, long nDocDest, int ndocDestTipoDoc, int nDocDestItem) throws AppException, SQLException {
        // buscar relación previa
        DataTable dc = DbHelper.query(session,"SELECT b.nSubItem, b.cantidad FROM CuadreNVC b WHERE b.nDoc="+ndoc+" AND b.tipoDoc="+tdoc+" AND b.nItem="+nitem+" AND b.nOC="+nDocDest+" AND b.tipoOC="+ndocDestTipoDoc+" AND b.nItemOC="+nDocDestItem);
        for( int i=0 ; i<dc.rowCount() ; i++ ) {
            int subItem = dc.getInt(i,0);
            BigDecimal cantidadBorrada = dc.getDecimal(i,1);

            // corregir cantidad
            String sql = "UPDATE DetalleNV SET cantidadFBGC=cantidadFBGC-"+cantidadBorrada+" WHERE nDoc="+ndoc+" AND tipoDoc="+tdoc+" AND nItem="+nitem;
            DbHelper.execute(session,sql);

            // borrar cuadre
            sql = "DELETE FROM CuadreNVC WHERE nDoc="+ndoc+" AND tipoDoc="+tdoc+" AND nItem="+nitem+" AND nSubItem="+subItem;
            DbHelper.execute(session,sql);
        }

        // efectuado
        return dc.rowCount()>0;
    }

    /**
     * Used after a line lookup fails, to tell a note that was changed (it still exists) from one
     * that was removed.
     */
    static boolean exists(DbSession session, long ndoc, int tdoc) throws SQLException {
        return DbHelper.exists(session,"SELECT Numero FROM NotaVenta WHERE Numero="+ndoc+" AND tipo="+tdoc);
    }

    /**
     * Same check, but by the registered document id (IdDoc) instead of number and type.
     */
    static boolean existsForDoc(DbSession session, int idDoc) throws SQLException {
        return DbHelper.exists(session,"SELECT Numero FROM NotaVenta WHERE IdDoc="+idDoc);
    }

    /**
     Aprobación de nota de venta normal
    */
    public void setApproval(DbSession session, long ndoc, int tdoc, int estado, String obs) throws AppException {
        // Changes the approval state of a note and requires permission code 815. Moving to
        // APPROVED from any other state stores approver and observation and notifies the creator.
        // It also notifies every user whose employee has notifNVForzada and reserves stock through
        // StockReservationService. Asking for APPROVED on an already approved note changes
        // nothing.
        try {
            DbHelper.begin(session);
            Permisos.require(session,815);

            obs = Util.escape(obs);

            SalesNote b = load(session,ndoc,tdoc);
            if( b==null )
                throw new AppException("YA NO EXISTE "+DocumentType.name(tdoc)+" N°"+ndoc);
            if( b.voided==1)
                throw new AppException("La "+DocumentType.name(tdoc)+" N°"+ndoc+" se encuentra ANULADA");

            if( estado==ApprovalState.APPROVED && b.approvalState!=ApprovalState.APPROVED ) {
                // aprobar la nota de venta
                String sql = "UPDATE NotaVenta SET estadoAprob="+estado+", "
                    +"obsAprobador='"+obs+"', idQuienAprueba='"+session.user+"' "
                    +"WHERE numero="+ndoc+" AND tipo="+tdoc;
                DbHelper.execute(session,sql);

                // avisar al que la emitió
                MessageService.insert(session,new MensajeAviso("La Nota de Venta N°"+b.number+" que usted emitió, ha sido APROBADA",b.creatorId,1,b.number,b.type,b.clientId));

                // avisar a los usuarios con notificación forzada
                String nCliente = ClienteServicio.consultarNombre(session,b.clientId);
                DataTable dtu = DbHelper.query(session,"SELECT DISTINCT a.nick FROM Usuario a, Empleado b WHERE a.idEmpleado=b.id AND b.notifNVForzada=1");
                for( int i=0 ; i<dtu.rowCount() ; i++ )
                    MessageService.insert(session,new MensajeAviso("Nueva Nota de Venta N°"+b.number+" a cliente "+nCliente,""+dtu.get(i,0),1,b.number,b.type,b.clientId));

                StockReservationService.reserve(session,b);
            }
            else {
                // deja de estar aprobada
                if( estado!=ApprovalState.APPROVED && b.approvalState==ApprovalState.APPROVED ) {
                    // Leaving APPROVED releases the reservation before estadoAprob changes. When
                    // the target is REJECTED both blocks run: this one releases and sets the
                    // state, and the next also stores observation and approver and notifies the
                    // creator. A move from APPROVED to another state that is not REJECTED changes
                    // only estadoAprob.
                    StockReservationService.release(session,b);
                    DbHelper.execute(session,"UPDATE NotaVenta SET estadoAprob=? WHERE numero=? AND tipo=?",estado,ndoc,tdoc);
                }

                if( estado==ApprovalState.REJECTED && b.approvalState!=ApprovalState.REJECTED ) {
                    // rechazar la nota de venta
                    String sql = "UPDATE NotaVenta SET estadoAprob="+estado+", "
                        +"obsAprobador='"+obs+"', idQuienAprueba='"+session.user+"' "
                        +"WHERE numero="+ndoc+" AND tipo="+tdoc;
                    DbHelper.execute(session,sql);

                    // avisar del rechazo
                    String mensaje = "La Nota de Venta N°"+b.number+" que usted emitió, ha sido RECHAZADA";
                    // A non-empty observation is appended in quotes to the rejection message.
                    if( obs.length()>0 )
                        mensaje += ". \""+obs+"\"";
                    MessageService.insert(session,new MensajeAviso(mensaje,b.creatorId,1,b.number,b.type,b.clientId));
                }
            }

            DbHelper.commit(session);
        }
        catch( Exception e ) {
            throw DbHelper.wrap(session,e);
        }
    }

    /** No abre transacción, solo aplica el cambio de aprobación y los avisos */
    static void applyApproval(DbSession session, long ndoc, int tdoc, int estado, String obs) throws AppException, SQLException {
        // Variant of setApproval for callers already inside a transaction, such as save. The
        // creator is notified only when they are not the acting user. On approval, the recipients
        // are active users filtered by permissions. It neither reserves nor releases stock, and
        // moving away from APPROVED does nothing unless the target is REJECTED.
        SalesNote b = load(session,ndoc,tdoc);
        if( b==null )
            throw new AppException("YA NO EXISTE "+DocumentType.name(tdoc)+" N°"+ndoc);
        if( b.voided==1)
            throw new AppException("La "+DocumentType.name(tdoc)+" N°"+ndoc+" se encuentra ANULADA");

        if( estado==ApprovalState.APPROVED && b.approvalState!=ApprovalState.APPROVED ) {
            // aprobar la nota de venta
            String sql = "UPDATE NotaVenta SET estadoAprob="+estado+", "
                +"obsAprobador='"+obs+"', idQuienAprueba='"+session.user+"' "
                +"WHERE numero="+ndoc+" AND tipo="+tdoc;
            DbHelper.execute(session,sql);

            // avisar al que la emitió, si no es el mismo que aprueba
            if( !b.creatorId.equalsIgnoreCase(session.user) ) {
                MessageService.insert(session,new MensajeAviso("La Nota de Venta N°"+b.number+" que usted emitió, ha sido APROBADA",b.creatorId,1,b.number,b.type,b.clientId));
            }

            // usuarios activos que piden aviso de notas aprobadas o tienen notificación forzada
            DataTable dtu = DbHelper.query(session,"SELECT a.nick FROM Usuario a WHERE a.inactivo=0 AND (a.avisoNVAprob=1 OR a.nick IN (SELECT a.nick FROM Usuario a, Empleado b WHERE a.idEmpleado=b.id AND b.notifNVForzada=1))");
            if( dtu.rowCount()>0 ) {
                String nCliente = ClienteServicio.consultarNombre(session,b.clientId);
                for( int i=0 ; i<dtu.rowCount() ; i++ ) {
                    String nick = dtu.get(i,0)+"";

                    // no avisar al que la emitió
                    if( nick.equalsIgnoreCase(b.creatorId) )
                        continue;

                    // sólo se avisa a quien puede ver la nota
                    boolean enviar = false;
                    // Codes 810 or 814 always allow the notice. Otherwise the decision depends on
                    // issueDate.isCurrent(). For a current note, 811 is enough, or being the
                    // note's seller together with 800. For any other note, the user must be the
                    // seller and hold 804. Being the seller means the employee id of the nick
                    // equals the note's idVendedor.
                    if( Permisos.userHas(session,nick,810) || Permisos.userHas(session,nick,814) ) {
                        enviar = true;
                    }
                    else {
                        // el usuario es el vendedor de la nota
                        boolean otrasNV = UserRemoteService.findEmployeeId(session,nick)==sellerOf(session,b.number,b.type);

                        if( b.issueDate.isCurrent() ) {
                            if( Permisos.userHas(session,nick,811) || (otrasNV && Permisos.userHas(session,nick,800)) )
                                enviar = true;
                        }
                        else {
                            if( Permisos.userHas(session,nick,804) && otrasNV )
                                enviar = true;
                        }
                    }

                    if( enviar )
                        MessageService.insert(session,new MensajeAviso("Nueva Nota de Venta N°"+b.number+" a cliente "+nCliente,nick,1,b.number,b.type,b.clientId));
                }
            }
        }

        // rechazar
        if( estado==ApprovalState.REJECTED && b.approvalState!=ApprovalState.REJECTED ) {
            String sql = "UPDATE NotaVenta SET estadoAprob="+estado+", "
                +"obsAprobador='"+obs+"', idQuienAprueba='"+session.user+"' "
                +"WHERE numero="+ndoc+" AND tipo="+tdoc;
            DbHelper.execute(session,sql);

            // avisar del rechazo, si no es el mismo que rechaza
            if( !b.creatorId.equalsIgnoreCase(session.user) ) {
                String mensaje = "La Nota de Venta N°"+b.number+" que usted emitió, ha sido RECHAZADA";
                if( obs.length()>0 )
                    mensaje += ". \""+obs+"\"";
                MessageService.insert(session,new MensajeAviso(mensaje,b.creatorId,1,b.number,b.type,b.clientId));
            }
        }
    }

    /**
     * Returns approver name, date, time, state and observation. The join on Usuario by
     * idQuienAprueba means that a note with no approver, or whose approver is not a user, also
     * yields null, the same as a missing note.
     */
    public ApprovalState getApproval(DbSession session, long nota, int tipoNota) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.require(session,0);

            ApprovalState ea = new ApprovalState();
            Statement st = DbHelper.createStatement(session);
            ResultSet rs = st.executeQuery("SELECT b.nombre, a.fechaAprobacion, a.horaAprobacion, a.estadoAprob, a.obsAprobador FROM NotaVenta a, Usuario b WHERE a.idQuienAprueba=b.nick AND numero="+nota+" AND tipo="+tipoNota);
            if( !rs.next() ) {
                st.close();
                DbHelper.endRead(session);
                return null;
            }
            ea.approverName = rs.getString("nombre");
            ea.date = DateValue.read(rs,"fechaAprobacion");
            ea.time = SqlTime.read(rs,"horaAprobacion");
            ea.state = rs.getInt("estadoAprob");
            ea.notes = rs.getString("obsAprobador");

            st.close();
            DbHelper.endRead(session);
            return ea;
        }
        catch( Exception e ) {
            throw DbHelper.wrap(session,e);
        }
    }

    /**
     * Returns -1 when no note matches number and type.
     */
    static int sellerOf(DbSession session, long numero, int tipo) throws SQLException {
        DataTable dc = DbHelper.query(session,"SELECT idVendedor FROM NotaVenta WHERE numero="+numero+" AND tipo="+tipo);
        if( dc.rowCount()==0 )
            return -1;
        return dc.getInt(0,0);
    }

    // ------------------------------------------------------------------------

    public SalesNote getNote(DbSession session, long numero, int tipoDoc) throws AppException {
        // Full note with its lines, or null when it does not exist.
        try {
            DbHelper.beginRead(session);
            Permisos.require(session,0);

            SalesNote nv = load(session,numero,tipoDoc);

            DbHelper.endRead(session);
            return nv;
        }
        catch(Exception ex) {
            throw DbHelper.wrap(session,ex);
        }
    }

    // ------------------------------------------------------------------------

    static SalesNote findByRelatedDoc(DbSession session, int idDocRel) throws SQLException {
        // Returns the first note whose document is related to idDocRel through DocRelV, loaded in
        // full, or null when there is none.
        DataTable dc = DbHelper.query(session,"SELECT a.numero, a.tipo FROM NotaVenta a, DocRelV b WHERE a.idDoc=b.idDoc AND b.idDocRel="+idDocRel);
        if( dc.rowCount()==0 )
            return null;
        return load(session,dc.getInt(0,0),dc.getInt(0,1));
    }

    /**
     * Header first, then lines; a missing header gives null without querying the lines. Most write
     * paths start from this copy to check voided state and permissions before changing rows.
     */
    static SalesNote load(DbSession session, long numero, int tipoDoc) throws SQLException {
        SalesNote b = loadHeader(session,numero,tipoDoc);
        if( b==null )
            return null;
        b.details = loadDetails(session,numero,tipoDoc);
        return b;
    }

    /**
     * Resolves the registered document id to number and type, closing its statement before load
     * opens its own.
     */
    static SalesNote loadByDoc(DbSession session, int idDoc) throws SQLException {
        Statement st = DbHelper.createStatement(session);
        ResultSet rs = st.executeQuery("SELECT numero, tipo FROM NotaVenta WHERE IdDoc="+idDoc);
        if( !rs.next() ) {
            st.close();
            return null;
        }
        long numero = rs.getLong("numero");
        int tipo = rs.getInt("tipo");
        st.close();
        return load(session,numero,tipo);
    }

    /**
     * True when a related document is an invoice, or is a guide that itself has a related invoice;
     * other related types are ignored.
     */
    static boolean hasInvoicedRelations(DbSession session, int idDoc) throws SQLException {
        DataTable dc = DbHelper.query(session,"SELECT c.nDoc, c.tipoDoc FROM DocRelV b, DTV c WHERE b.idDocRel=c.id AND b.idDoc="+idDoc);
        for( int i=0 ; i<dc.rowCount() ; i++ ) {
            int nDoc = dc.getInt(i,0);
            int tipoDoc = dc.getInt(i,1);
            if( DocumentType.isInvoice(tipoDoc) )
                return true;
            else if( DocumentType.isGuide(tipoDoc) && GuiaDespachoDao2.tieneDocRelFactura(session,DteImporter.queryDocumentId(session,nDoc,tipoDoc)) )
                return true;
        }
        return false;
    }

    /**
     * Lines ordered by nItem. With the contiguous 1-based numbering that addDetail and
     * deleteDetail maintain, item n sits at index n-1.
     */
    static Vector loadDetails(DbSession session, long nDocO, int tipoDoc) throws SQLException {
        Vector v = new Vector();
        Statement st = DbHelper.createStatement(session);
        ResultSet rs = st.executeQuery("SELECT * FROM DetalleNV WHERE nDoc="+nDocO+" AND tipoDoc="+tipoDoc+" ORDER BY nItem");
        while( rs.next() )
            v.add(readDetail(session,rs));
        st.close();
        return v;
    }

    /**
     * One line with its taxes and per-warehouse rows, or null when the item number does not exist.
     */
    static DetalleDocumento loadDetail(DbSession session, long nDocO, int tipoDoc, int nItem) throws SQLException {
        Statement st = DbHelper.createStatement(session);
        ResultSet rs = st.executeQuery("SELECT * FROM DetalleNV WHERE nDoc="+nDocO+" AND tipoDoc="+tipoDoc+" AND nItem="+nItem);
        if( !rs.next() ) {
            st.close();
            return null;
        }
        DetalleDocumento d = readDetail(session,rs);
        st.close();
        return d;
    }

    /**
     * Maps one DetalleNV row, with cantidadFBGC going to purchasedQty, then loads the line's taxes
     * and per-warehouse stock rows. Those two queries use a second Statement because, by the JDBC
     * rules, executing on the caller's statement would close the ResultSet rs still being
     * iterated. They run one after the other, with the tax result set closed first.
     */
    static DetalleDocumento readDetail(DbSession session, ResultSet rs) throws SQLException {
        DetalleDocumento d = new DetalleDocumento();

        d.nDoc = rs.getInt("nDoc");
        d.tipoDoc = rs.getInt("tipoDoc");
        d.nItem = rs.getInt("NItem");
        d.cantidad = rs.getBigDecimal("Cantidad");

        d.cantidadFBG = rs.getBigDecimal("cantidadFBG");
        d.purchasedQty = rs.getBigDecimal("cantidadFBGC");

        d.idProducto = rs.getInt("IdProducto");
        d.codigo = rs.getString("Codigo");
        d.unidad = rs.getString("Unidad");
        d.descripcion = rs.getString("Descripcion");
        d.precio = rs.getBigDecimal("Precio");

        d.precioBruto = rs.getBigDecimal("PrecioBruto");
        d.precioNEX = rs.getBigDecimal("PrecioNEX");
        d.precioBrutoAjustado = rs.getBigDecimal("PrecioBrutoAjustado");
        d.precioNEXAjustado = rs.getBigDecimal("PrecioNEXAjustado");

        d.precioEnPorc = rs.getBigDecimal("PrecioEnPorc");
        d.porcDescuento = rs.getBigDecimal("PorcDescuento");
        d.montoDescuento = rs.getBigDecimal("MontoDescuento");
        d.drEnPesos = rs.getInt("drEnPesos");

        d.precioTotal = rs.getBigDecimal("PrecioTotal");

        d.precioTotalBruto = rs.getBigDecimal("PrecioTotalBruto");
        d.precioTotalNEX = rs.getBigDecimal("PrecioTotalNEX");
        d.precioTotalBrutoAjustado = rs.getBigDecimal("PrecioTotalBrutoAjustado");
        d.precioTotalNEXAjustado = rs.getBigDecimal("PrecioTotalNEXAjustado");

        d.precioSobreQue = rs.getInt("PrecioSobreQue");
        d.infoImpuestos.exento = rs.getInt("Exento");
        d.tipo = rs.getInt("Tipo");

        d.kilos = rs.getBigDecimal("kilos");
        d.totalKilos = rs.getBigDecimal("totalKilos");

        d.deliveryDate = DateValue.read(rs,"fechaEntrega");
        d.immediateDelivery = rs.getInt("entregaInmed");

        // impuestos
        Statement std = DbHelper.createStatement(session);
        ResultSet rsd = std.executeQuery("SELECT * FROM ImpDetNV WHERE NDoc="+d.nDoc+" AND tipoDoc="+d.tipoDoc+" AND NItem="+d.nItem);
        while( rsd.next() ) {
            ImpuestoDetalle i = new ImpuestoDetalle();
            i.idImpuesto = rsd.getInt("IdImpuesto");
            i.codigoSII = rsd.getString("CodigoSII");
            i.nombre = rsd.getString("Nombre");
            i.porcentaje = rsd.getBigDecimal("Porcentaje");
            d.infoImpuestos.impuestos.add(i);
        }
        rsd.close();

        // stock por bodega
        ResultSet rsdi = std.executeQuery("SELECT * FROM DetalleStockNV WHERE nDoc="+d.nDoc+" AND tipoDoc="+d.tipoDoc+" AND nItem="+d.nItem+" ORDER BY nSubItem");
        while( rsdi.next() ) {
            DetalleStock i = new DetalleStock();
            i.subItem = rsdi.getInt("nSubItem");
            i.quantity = rsdi.getBigDecimal("cantidad");
            i.productId = rsdi.getInt("idProducto");
            i.warehouseId = rsdi.getInt("idBodega");
            d.detalleStock.add(i);
        }

        std.close();

        return d;
    }

    public SalesNote getHeader(DbSession session, long nota, int tipoDoc) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.require(session,0);

            SalesNote b = loadHeader(session,nota,tipoDoc);

            DbHelper.endRead(session);
            return b;
        }
        catch(Exception ex) {
            throw DbHelper.wrap(session,ex);
        }
    }

    /**
     * Reads one NotaVenta row. For a voided note, only identity, client, issue date, creator,
     * voided flag, estado and registration time are filled before the early return. All other
     * fields, related documents included, keep the defaults of a new SalesNote. For a live note,
     * the client branch comes from the RE_ snapshot columns, and relatedDocs is loaded through
     * DteImporter.
     */
    static SalesNote loadHeader(DbSession session, long nota, int tipoDoc) throws SQLException {
        Statement st = DbHelper.createStatement(session);
        ResultSet rs = st.executeQuery("SELECT * FROM NotaVenta WHERE Numero="+nota+" AND tipo="+tipoDoc);
        if( !rs.next() ) {
            st.close();
            return null;
        }

        SalesNote b = new SalesNote();
        b.number = nota;
        b.type = tipoDoc;
        b.docId = rs.getInt("idDoc");
        b.clientId = rs.getInt("IdCliente");
        b.issueDate = DateValue.read(rs,"FechaEmision");
        b.creatorId = rs.getString("idUsuarioAgregador");
        b.voided = rs.getInt("Anulada");
        b.state = rs.getInt("estado");
        b.registrationDate = DateValue.read(rs,"fechaRegistro");
        b.registrationTime = SqlTime.read(rs,"horaRegistro");
        if( b.voided==1 ) {
            st.close();
            return b;
        }

        b.purchaseOrder = rs.getString("OrdenCompra");
        b.purchaseOrderDate = DateValue.read(rs,"fechaOC");
        b.purchaseOrderArrivalDate = DateValue.read(rs,"fechaLlegadaOC");
        b.purchaseOrderArrivalTime = SqlTime.read(rs,"horaLlegadaOC");

        b.dispatchTo = rs.getString("DespachoA");
        b.attention = rs.getString("Atencion");

        b.quotation = rs.getString("Cotizacion");
        b.comment = rs.getString("Comentario");

        b.totals.ivaPercent = rs.getBigDecimal("PorcIva");

        b.sellerId = rs.getInt("IdVendedor");
        b.costCenterId = rs.getInt("IdCentroCosto");
        b.branchId = rs.getInt("idSucursal");

        // sucursal del cliente
        b.clientBranch.id = rs.getInt("idSucursalCliente");
        b.clientBranch.rut = rs.getString("RE_rut");
        b.clientBranch.name = rs.getString("RE_nombre");
        b.clientBranch.address = rs.getString("RE_direccion");
        b.clientBranch.comuna = rs.getString("RE_comuna");
        b.clientBranch.comunaId = rs.getInt("RE_idComuna");
        b.clientBranch.city = rs.getString("RE_ciudad");
        b.clientBranch.phone = rs.getString("RE_fono");
        b.clientBranch.fax = rs.getString("RE_fax");

        b.grossAmounts = rs.getInt("MontosBrutos");

        b.observations = rs.getString("Obs");
        b.paymentCondition = rs.getString("PA_condicionPago");
        b.paymentForm = rs.getInt("PA_formaPago");
        b.paymentMedium = rs.getString("PA_medioPago");
        b.paymentTermsCode = rs.getString("PA_codigoTerminosPago");
        b.paymentTermsDescription = rs.getString("PA_descripcionTerminosPago");
        b.paymentDays = rs.getInt("PA_diasPago");
        b.checkOnDelivery = rs.getInt("chequeContraEnt");

        b.totals.discount = rs.getBigDecimal("Descuento");
        b.totals.discountNex = rs.getBigDecimal("DescuentoNEX");
        b.totals.discountGross = rs.getBigDecimal("DescuentoBruto");
        b.totals.surcharge = rs.getBigDecimal("Recargo");
        b.totals.surchargeNex = rs.getBigDecimal("RecargoNEX");
        b.totals.surchargeGross = rs.getBigDecimal("RecargoBruto");
        b.totals.net = rs.getBigDecimal("Neto");
        b.totals.exempt = rs.getBigDecimal("Exento");
        b.totals.iva = rs.getBigDecimal("Iva");
        b.totals.additionalTax = rs.getBigDecimal("ImpAdic");
        b.totals.total = rs.getBigDecimal("Monto");
        b.montoPagado = rs.getBigDecimal("MontoPagado");
        b.cancelada = rs.getInt("Cancelada");

        b.deliveryDate = DateValue.read(rs,"fechaEntrega");
        b.deliveryPlace = rs.getString("lugarEntrega");
        b.transport.destinationAddress = rs.getString("TR_direccionDestino");
        b.transport.destinationComunaId = rs.getInt("TR_idComunaDestino");
        b.transport.weDispatch = rs.getInt("TR_despachamos");
        b.deliveryCondition = rs.getString("condicionEntrega");
        b.immediateDelivery = rs.getInt("entregaInmediata");

        b.claimNumber = rs.getString("nSiniestro");
        b.licensePlate = rs.getString("patente");
        b.partsShipment = rs.getString("envioRepuestos");

        b.adjusterId = rs.getInt("idLiquidador");
        b.deliveryPlaceId = rs.getInt("idLugarEntrega");

        b.currencyType = rs.getInt("tipoMoneda");
        b.pickupName = rs.getString("nombreRetirador");
        b.pickupRut = rs.getString("rutRetirador");
        b.dataVerified = rs.getInt("datosVerificados");
        b.orderDocType = rs.getInt("tipoDocPedido");

        b.totals.kilos = rs.getBigDecimal("kilos");

        b.approvalState = rs.getInt("estadoAprob");
        b.approverId = rs.getString("idQuienAprueba");
        b.approvalDate = DateValue.read(rs,"fechaAprobacion");
        b.approvalTime = SqlTime.read(rs,"horaAprobacion");
        b.notesForApprover = rs.getString("obsParaAprobador");
        b.approverNotes = rs.getString("obsAprobador");

        b.specialStateId = rs.getInt("idEstadoEsp");

        b.relatedDocs = DteImporter.getRelatedDocs(session,b.docId);

        st.close();
        return b;
    }

    /**
     * Saves edits to header fields and to each line's description and delivery data; quantities,
     * prices, products and client are not written here. The stored note must still exist with the
     * same docId and voided flag. Otherwise the caller gets the outdated-data error.
     */
    public void update(DbSession session, SalesNote nota) throws AppException {
        try {
            DbHelper.begin(session);
            Permisos.require(session,0);

            nota.validate();

            SalesNote bi = load(session,nota.number,nota.type);
            if( bi==null )
                throw new AppException("La nota de venta referenciada ya no existe.");
            if( bi.docId!=nota.docId || bi.voided!=nota.voided )
                throw AppException.outdated();

            // revisar permisos
            boolean puedoVer = false;
            // With code 811 or 800, both the stored and the new issue date must be today, so those
            // users cannot move a note into or out of today. Code 800 also needs the user to be
            // the note's seller and a seller known to SellerDao.
            if( Permisos.has(session,810) )
                puedoVer = true; // pueda ver todo
            else if( Permisos.has(session,811) && DateFormatter.isToday(bi.issueDate) && DateFormatter.isToday(nota.issueDate) )
                puedoVer = true; // ver todo al dia
            else if( Permisos.has(session,800) && DateFormatter.isToday(bi.issueDate) && DateFormatter.isToday(nota.issueDate) && bi.sellerId!=0 && session.employeeId>0 && bi.sellerId==session.employeeId && SellerDao.sellerExists(session,session.employeeId) )
                puedoVer = true; // ver de a 1 al dia

            if( !puedoVer )
                throw new AppException("No tiene permiso para modificar esta nota de venta.");

            // When the date changes, both the new and the old date are checked against blocks,
            // each with its own branch. When only the branch changes, both branches are checked.
            if( nota.issueDate.compareTo(bi.issueDate)!=0 ) {
                // bloqueos por cambio de fecha
                BlockExceptionService.isDateBlocked(session,nota.type,nota.issueDate,nota.branchId);
                BlockExceptionService.isDateBlocked(session,nota.type,bi.issueDate,bi.branchId);
            }
            else if( nota.branchId!=bi.branchId ) {
                // bloqueo por cambio de sucursal
                BlockExceptionService.isDateBlocked(session,nota.type,nota.issueDate,nota.branchId);
                BlockExceptionService.isDateBlocked(session,nota.type,bi.issueDate,bi.branchId);
            }

            // conservar el id original
            nota.docId = bi.docId;
            // docId is forced to the stored value before the registered document is moved to the
            // new branch. Totals are then recomputed so that the header UPDATE writes values
            // derived from the current lines.
            DteImporter.changeSalesDocumentBranch(session,nota.toDocRef(),bi.branchId,nota.branchId);
            nota.recalculateTotals();

            String sql = "UPDATE NotaVenta SET FechaEmision='"+DateFormatter.toSql(nota.issueDate)+"',"
                +"Descuento="+nota.totals.discount+","
                +"DescuentoNEX="+nota.totals.discountNex+","
                +"DescuentoBruto="+nota.totals.discountGross+","
                +"Recargo="+nota.totals.surcharge+","
                +"RecargoNEX="+nota.totals.surchargeNex+","
                +"RecargoBruto="+nota.totals.surchargeGross+","
                +"Neto="+nota.totals.net+","
                +"Exento="+nota.totals.exempt+","
                +"Iva="+nota.totals.iva+","
                +"ImpAdic="+nota.totals.additionalTax+","
                +"Monto="+nota.totals.total+","
                +"OrdenCompra='"+sqlText(nota.purchaseOrder)+"',"
                +"fechaOC="+SqlFormat.date(nota.purchaseOrderDate)+","
                +"fechaLlegadaOC="+SqlFormat.date(nota.purchaseOrderArrivalDate)+","
                +"horaLlegadaOC="+SqlFormat.time(nota.purchaseOrderArrivalTime)+","
                +"despachoA='"+sqlText(nota.dispatchTo)+"',"
                +"Atencion='"+sqlText(nota.attention)+"',"
                +"Cotizacion='"+sqlText(nota.quotation)+"',"
                +"Comentario='"+sqlText(nota.comment)+"',"
                +"PorcIva="+nota.totals.ivaPercent+","
                +"IdVendedor="+nota.sellerId+","
                +"IdCentroCosto="+nota.costCenterId+","
                +"MontosBrutos="+nota.grossAmounts+","
                +"Obs='"+sqlText(nota.observations)+"',"
                +"fechaEntrega="+SqlFormat.date(nota.deliveryDate)+","
                +"lugarEntrega='"+sqlText(nota.deliveryPlace)+"',"
                +"TR_despachamos="+nota.transport.weDispatch+","
                +"TR_aInstCliente="+nota.transport.clientInstructed+","
                +"TR_direccionDestino='"+sqlText(nota.transport.destinationAddress)+"',"
                +"TR_idComunaDestino="+nota.transport.destinationComunaId+","
                +"condicionEntrega='"+sqlText(nota.deliveryCondition)+"',"
                +"entregaInmediata="+nota.immediateDelivery+","
                +"nSiniestro='"+sqlText(nota.claimNumber)+"',"
                +"patente='"+sqlText(nota.licensePlate)+"',"
                +"envioRepuestos='"+sqlText(nota.partsShipment)+"',"
                +"idLiquidador="+SqlFormat.id(nota.adjusterId)+","
                +"idLugarEntrega="+SqlFormat.id(nota.deliveryPlaceId)+","
                +"idSucursal="+nota.branchId+","
                +"nombreRetirador='"+sqlText(nota.pickupName)+"',"
                +"rutRetirador='"+sqlText(nota.pickupRut)+"',"
                +"datosVerificados="+nota.dataVerified+","
                +"tipoDocPedido="+nota.orderDocType+","
                +"PA_condicionPago='"+sqlText(nota.paymentCondition)+"', "
                +"PA_formaPago="+nota.paymentForm+", "
                +"PA_medioPago='"+sqlText(nota.paymentMedium)+"', "
                +"PA_codigoTerminosPago='"+sqlText(nota.paymentTermsCode)+"', "
                +"PA_descripcionTerminosPago='"+sqlText(nota.paymentTermsDescription)+"', "
                +"PA_diasPago="+nota.paymentDays+" "
                +"WHERE Numero="+nota.number+" AND tipo="+nota.type;
            DbHelper.execute(session,sql);

            // descripción y entrega de cada detalle
            for( int i=0 ; i<nota.getItems().size() ; i++ ) {
                // Per line, only descripcion, its normalized copy, fechaEntrega and entregaInmed
                // change. The WHERE combines the note number with each line's own tipoDoc and
                // nItem.
                DetalleDocumento d = (DetalleDocumento)nota.getItems().get(i);
                String sqld = "UPDATE DetalleNV SET "
                    +"descripcion='"+sqlText(d.descripcion)+"', "
                    +"descripcionNorm='"+sqlText(Util.normalize(d.descripcion))+"', "
                    +"fechaEntrega="+SqlFormat.date(d.deliveryDate)+", "
                    +"entregaInmed="+d.immediateDelivery+" "
                    +"WHERE NDoc="+nota.number+" AND tipoDoc="+d.tipoDoc+" AND NItem="+d.nItem;
                DbHelper.execute(session,sqld);
            }

            DbHelper.commit(session);
        }
        catch(Exception ex) {
            throw DbHelper.wrap(session,ex);
        }
    }

    /**
     * Writes the header totals and the price fields of every item, keyed by number and type.
     * Callers change the in-memory note first; quantities are not written here. The document
     * reference passed to changeSalesDocumentBranch, with the same branch as old and new, is built
     * before the totals are recomputed.
     */
    static void saveTotals(DbSession session, SalesNote b) throws AppException, SQLException {
        DteImporter.changeSalesDocumentBranch(session,b.toDocRef(),b.branchId,b.branchId);

        b.recalculateTotals();
        String sql = "UPDATE NotaVenta SET Descuento="+b.totals.discount+","
            +"DescuentoNEX="+b.totals.discountNex+","
            +"DescuentoBruto="+b.totals.discountGross+","
            +"Recargo="+b.totals.surcharge+","
            +"RecargoNEX="+b.totals.surchargeNex+","
            +"RecargoBruto="+b.totals.surchargeGross+","
            +"Neto="+b.totals.net+","
            +"Exento="+b.totals.exempt+","
            +"Iva="+b.totals.iva+","
            +"ImpAdic="+b.totals.additionalTax+","
            +"Monto="+b.totals.total+","
            +"PorcIva="+b.totals.ivaPercent+","
            +"MontosBrutos="+b.grossAmounts+" "
            +"WHERE Numero="+b.number+" AND tipo="+b.type;
        DbHelper.execute(session,sql);

        // precios de cada detalle
        for( int i=0 ; i<b.getItems().size() ; i++ ) {
            DetalleDocumento d = (DetalleDocumento)b.getItems().get(i);
            String sqld = "UPDATE DetalleNV SET precio="+d.precio+","
                +"precioEnPorc="+d.precioEnPorc+","
                +"porcDescuento="+d.porcDescuento+","
                +"montoDescuento="+d.montoDescuento+","
                +"precioTotal="+d.precioTotal+","
                +"precioSobreQue="+d.precioSobreQue+","
                +"precioBruto="+d.precioBruto+","
                +"precioNEX="+d.precioNEX+","
                +"precioTotalBruto="+d.precioTotalBruto+","
                +"precioTotalNEX="+d.precioTotalNEX+","
                +"precioTotalNEXAjustado="+d.precioTotalNEXAjustado+","
                +"precioTotalBrutoAjustado="+d.precioTotalBrutoAjustado+","
                +"precioNEXAjustado="+d.precioNEXAjustado+","
                +"precioBrutoAjustado="+d.precioBrutoAjustado+" "
                +"WHERE nDoc="+b.number+" AND tipoDoc="+d.tipoDoc+" AND nItem="+d.nItem;
            DbHelper.execute(session,sqld);
        }
    }

    /**
     * Removes a note completely once it is found and the user may act on it. Code 810 allows any
     * note, 811 notes issued today, and 800 today's notes where the user is the seller known to
     * SellerDao. deleteNote does the work inside this transaction.
     */
    public void delete(DbSession session, long numero, int tipoDoc) throws AppException {
        try {
            DbHelper.begin(session);
            Permisos.require(session,0);

            SalesNote b = load(session,numero,tipoDoc);
            if( b==null )
                throw new AppException("La nota de venta referenciada ya no existe.");

            if( Permisos.has(session,7018) )
                throw new AppException("No tiene permiso para eliminar notas de venta.");

            // revisar permisos
            boolean puedoVer = false;
            if( Permisos.has(session,810) )
                puedoVer = true; // pueda ver todo
            else if( Permisos.has(session,811) && DateFormatter.isToday(b.issueDate) )
                puedoVer = true; // ver todo al dia
            else if( Permisos.has(session,800) && DateFormatter.isToday(b.issueDate) && b.sellerId!=0 && session.employeeId==b.sellerId && SellerDao.sellerExists(session,session.employeeId) )
                puedoVer = true; // ver de a 1 al dia

            if( !puedoVer )
                throw new AppException("No tiene permiso para eliminar esta nota de venta.");

            deleteNote(session,numero,tipoDoc);

            DbHelper.commit(session);
        }
        catch(Exception ex) {
            throw DbHelper.wrap(session,ex);
        }
    }

    static void deleteNote(DbSession session, long numero, int tipoDoc) throws SQLException, AppException {
        deleteNoteData(session,numero,tipoDoc,false);
    }

    /**
     * The full note is loaded before anything is deleted because the product ids for the stock
     * recalculation and the backup both come from that copy. Order: date-block check, release of
     * reserved stock, CuadreNVV and CuadreNVC links, taxes, per-warehouse rows and lines before
     * the header, then the registered document. soloRegistro true skips the DeletedDocDao backup.
     */
    static void deleteNoteData(DbSession session, long numero, int tipoDoc, boolean soloRegistro) throws SQLException, AppException {
        SalesNote b = load(session,numero,tipoDoc);

        BlockExceptionService.isDateBlocked(session,b.type,b.issueDate,b.branchId);

        StockReservationService.releaseDoc(session,b.toDocRef());

        // eliminar relaciones
        DbHelper.execute(session,"DELETE FROM CuadreNVV WHERE nDoc="+numero+" AND tipoDoc="+tipoDoc);
        DbHelper.execute(session,"DELETE FROM CuadreNVC WHERE nDoc="+numero+" AND tipoDoc="+tipoDoc);

        // borrado completo de la nota de venta
        DbHelper.execute(session,"DELETE FROM ImpDetNV WHERE NDoc="+numero+" AND tipoDoc="+tipoDoc);
        DbHelper.execute(session,"DELETE FROM DetalleStockNV WHERE NDoc="+numero+" AND tipoDoc="+tipoDoc);
        DbHelper.execute(session,"DELETE FROM DetalleNV WHERE NDoc="+numero+" AND tipoDoc="+tipoDoc);

        // ahora cabecera
        DbHelper.execute(session,"DELETE FROM NotaVenta WHERE Numero="+numero+" AND tipo="+tipoDoc);

        DteImporter.deleteSalesDocument(session,b.toDocRef(),b.branchId);

        // recalcular productos
        ProductoDao.recalcStockTaken(session,b.productIds(0));

        // respaldar documento eliminado
        if( !soloRegistro )
            DeletedDocDao.save(session,b.toBackup());
    }

    /**
     * Deletes several notes of type SALES_NOTE, given as Long numbers, in one transaction. Notes
     * not in PENDING state are skipped without error. A missing note or a refused permission
     * aborts the whole batch before commit.
     */
    public void deleteNotes(DbSession session, Vector notas) throws AppException {
        try {
            DbHelper.begin(session);
            Permisos.require(session,0);

            if( Permisos.has(session,7018) )
                throw new AppException("No tiene permiso para eliminar notas de venta.");

            for( int i=0 ; i<notas.size() ; i++ ) {
                long nota = ((Long)notas.get(i)).longValue();

                SalesNote b = loadHeader(session, nota, DocumentType.SALES_NOTE);
                if( b==null )
                    throw new AppException("La nota de venta "+nota+" ya no existe.");

                if( b.state==SalesNote.PENDING ) {
                    // revisar permisos
                    boolean puedoVer = false;
                    if( Permisos.has(session,810) )
                        puedoVer = true; // pueda ver todo
                    else if( Permisos.has(session,811) && DateFormatter.isToday(b.issueDate) )
                        puedoVer = true; // ver todo al dia
                    else if( Permisos.has(session,800) && DateFormatter.isToday(b.issueDate) && b.sellerId!=0 && session.employeeId==b.sellerId && SellerDao.sellerExists(session,session.employeeId) )
                        puedoVer = true; // ver de a 1 al dia

                    if( !puedoVer )
                        throw new AppException("No tiene permiso para eliminar la nota de venta "+nota);

                    deleteNote(session,nota,DocumentType.SALES_NOTE);
                }
            }

            DbHelper.commit(session);
        }
        catch(Exception ex) {
            throw DbHelper.wrap(session,ex);
        }
    }

    // ------------------------------------------------------------------------

    public CotizacionRef save(DbSession session, SalesNote nota, boolean backup) throws AppException {
        // Creates a new note (backup false) or rewrites an existing one under the same number
        // (backup true). It then checks permissions and approves automatically when the user holds
        // 813 or 815. The returned CotizacionRef carries registration date and time, docId, number
        // and approval data.
        try {
            DbHelper.begin(session);
            Permisos.require(session,0);

            nota.validate();

            // si la operación ya fue registrada, devolver lo ya grabado
            if( nota.operationId>0 ) {
                // A positive operationId already stored in idOp means this request was saved
                // before. The stored number, document id, registration time and approval are
                // returned, and nothing new is inserted.
                DataTable dt = DbHelper.query(session, "SELECT numero, idDoc, fechaRegistro, horaRegistro, idQuienAprueba, estadoAprob FROM NotaVenta WHERE idOp="+nota.operationId);
                if( dt.rowCount()>0 ) {
                    CotizacionRef cs = new CotizacionRef(dt.getDate(0,2), dt.getTime(0,3), dt.getInt(0,1));
                    cs.numero = dt.getLong(0,0);
                    cs.approverId = dt.get(0,4)+"";
                    cs.approvalState = dt.getInt(0,5);

                    DbHelper.commit(session);

                    return cs;
                }
            }

            if( !backup ) {
                // nuevo, ultimo número +1
                nota.number = FolioManager.getLastFolio(session,nota.type)+1;

                // ajustar al primer folio y a su salto
                int inicioFolio = CodigoSecuencia.loadIniFolioNV(session);
                int totalFolio = CodigoSecuencia.loadIncFolioNV(session);
                // Numbering takes the last folio plus one, then moves it up to the configured
                // start, or to the next value start+k*step. Example with start 1000 and step 3: a
                // last folio of 1006 gives 1007, and (1007-1000)/3*3+1000 = 1006 is below it, so
                // the result is 1009. A last folio of 1005 gives 1006, already on the sequence.
                // Any number at or below the start becomes the start.
                if( inicioFolio>=nota.number )
                    nota.number = inicioFolio;
                else if( totalFolio!=1 ) {
                    long siguiente = (nota.number-inicioFolio)/totalFolio*totalFolio + inicioFolio;
                    while( siguiente<nota.number )
                        siguiente += totalFolio;
                    nota.number = siguiente;
                }

                insert(session,nota);
            }
            else {
                // existente, se borra y se vuelve a grabar
                SalesNote bi = load(session,nota.number,nota.type);
                if( bi==null )
                    throw new AppException("YA NO EXISTE la Nota de Venta N°"+nota.number+".");
                // A rewrite is refused when any line is already squared with sales or purchases.
                // An approved note can be rewritten only by a user holding 815, or holding 813 and
                // being its creator.
                if( bi.isSquared() )
                    throw new AppException("La Nota de Venta N°"+nota.number+" ya está parcial o totalmente cuadrada con compras o ventas.\nSólo puede modificarla entonces desde el módulo de consulta de Nota de Venta.");
                if( bi.approvalState==ApprovalState.APPROVED && !Permisos.has(session,815) && (!Permisos.has(session,813) || !session.user.equals(bi.creatorId)) )
                    throw new AppException("La Nota de Venta ya está APROBADA y no puede rehacerla a menos que usuario con autorización la desapruebe");

                // The old note is deleted, with its usual backup and stock release, and then
                // reinserted. Clearing approverId lets insert decide approval again from the
                // current user's permissions, and updateState restores estado from the new lines.
                deleteNote(session,nota.number,nota.type);

                nota.approverId = null;

                insert(session,nota);

                updateState(session,nota.number,nota.type);
            }

            // revisar permisos
            if( Permisos.has(session,810) || (!backup && Permisos.has(session,829)) )
                ; // puede ver todo
            else if( Permisos.has(session,811) && (DateFormatter.isToday(nota.issueDate)) )
                ; // ver todo el dia
            else if( Permisos.has(session,800) && (DateFormatter.isToday(nota.issueDate)) && nota.sellerId!=0 && session.employeeId==nota.sellerId && SellerDao.sellerExists(session,session.employeeId) )
                ; // ver de a 1 al dia
            else
                throw new AppException("No tiene permiso para agregar esta nota de venta.");

            // si tiene permiso para aprobar, se aprueba por default
            if( Permisos.has(session,813) || Permisos.has(session,815) )
                applyApproval(session,nota.number,nota.type,ApprovalState.APPROVED,"");

            // The permission checks above run after the writes, so a refusal relies on the
            // exception leaving before commit. applyApproval is still needed although insert
            // preset the approval in memory, because the INSERT writes neither estadoAprob nor
            // idQuienAprueba. The returned values come from the in-memory note that insert filled.
            CotizacionRef cs = new CotizacionRef(nota.registrationDate,nota.registrationTime,nota.docId,nota.number,nota.approverId,nota.approvalState);

            DbHelper.commit(session);

            return cs;
        }
        catch(Exception ex) {
            throw DbHelper.wrap(session,ex);
        }
    }

    /**
     * Writes a new note with its lines, document relations and stock effects; the caller supplies
     * the number and the transaction. Registration time, creator and the default special state are
     * set here. Approval is preset in memory when approverId is null and the user holds 813 or
     * 815.
     */
    public static long insert(DbSession session, SalesNote b) throws SQLException, AppException {
        BlockExceptionService.isDateBlocked(session,b.type,b.issueDate,b.branchId);

        // fecha y hora de registro
        Timestamp ts = new Timestamp();
        b.registrationDate = ts.date();
        b.registrationTime = ts.time();
        b.creatorId = session.user;

        // aprobación automática
        if( b.approverId==null && (Permisos.has(session,813) || Permisos.has(session,815)) ) {
            b.approvalState = ApprovalState.APPROVED;
            b.approverId = session.user;
            b.approvalDate = new DateValue();
            b.approvalTime = new SqlTime();
        }

        // estado especial
        b.specialStateId = SaleNoteStatusService.queryDefaultStatusId(session);

        // registrar documento
        b.docId = DteImporter.insertSalesDocument(session,b.toDocRef(),b.branchId);
        // The registered document is created first because its id goes into the header's idDoc
        // column. Totals are recomputed so that the header values agree with the lines.
        b.recalculateTotals();

        // insertar cabecera
        String sql = "INSERT INTO NotaVenta (Numero, tipo, idDoc, FechaEmision, idCliente,"
            +" idSucursalCliente, RE_rut, RE_nombre, RE_direccion, RE_comuna, RE_idComuna, RE_ciudad, "
            +"RE_fono, RE_fax, Descuento, DescuentoNEX, DescuentoBruto, Recargo, RecargoNEX, "
            +"RecargoBruto, Neto, Exento, Iva, ImpAdic, Monto, Atencion, OrdenCompra, "
            +"fechaOC, fechaLlegadaOC, horaLlegadaOC, DespachoA, Cotizacion, Comentario, PorcIva, "
            +"IdVendedor, IdCentroCosto, fechaEntrega, lugarEntrega, TR_direccionDestino, TR_idComunaDestino, TR_despachamos, "
            +"condicionEntrega, entregaInmediata, MontosBrutos, nSiniestro, patente, envioRepuestos, "
            +"idLiquidador, idLugarEntrega, idSucursal, Obs, tipoMoneda, nombreRetirador, rutRetirador, datosVerificados, tipoDocPedido, "
            +"PA_condicionPago, PA_formaPago, PA_medioPago, PA_codigoTerminosPago, PA_descripcionTerminosPago, PA_diasPago, "
            +"fechaRegistro, horaRegistro, idUsuarioAgregador, kilos, obsParaAprobador, idEstadoEsp, chequeContraEnt, idOp) VALUES ("
            +b.number+","
            +b.type+","
            +b.docId+","
            +DateFormatter.toSql(b.issueDate)+","
            +b.clientId+","
            +SqlFormat.id(b.clientBranch.id)+","
            +"'"+sqlText(b.clientBranch.rut)+"',"
            +"'"+sqlText(b.clientBranch.name)+"',"
            +"'"+sqlText(b.clientBranch.address)+"',"
            +"'"+sqlText(b.clientBranch.comuna)+"',"
            +b.clientBranch.comunaId+","
            +"'"+sqlText(b.clientBranch.city)+"',"
            +"'"+sqlText(b.clientBranch.phone)+"',"
            +"'"+sqlText(b.clientBranch.fax)+"',"
            +b.totals.discount+","
            +b.totals.discountNex+","
            +b.totals.discountGross+","
            +b.totals.surcharge+","
            +b.totals.surchargeNex+","
            +b.totals.surchargeGross+","
            +b.totals.net+","
            +b.totals.exempt+","
            +b.totals.iva+","
            +b.totals.additionalTax+","
            +b.totals.total+","
            +"'"+sqlText(b.attention)+"',"
            +"'"+sqlText(b.purchaseOrder)+"',"
            +SqlFormat.date(b.purchaseOrderDate)+","
            +SqlFormat.date(b.purchaseOrderArrivalDate)+","
            +SqlFormat.time(b.purchaseOrderArrivalTime)+","
            +"'"+sqlText(b.dispatchTo)+"',"
            +"'"+sqlText(b.quotation)+"',"
            +"'"+sqlText(b.comment)+"',"
            +b.totals.ivaPercent+","
            +b.sellerId+","
            +b.costCenterId+","
            +SqlFormat.date(b.deliveryDate)+","
            +"'"+sqlText(b.deliveryPlace)+"',"
            +"'"+sqlText(b.transport.destinationAddress)+"',"
            +b.transport.destinationComunaId+","
            +b.transport.weDispatch+","
            +"'"+sqlText(b.deliveryCondition)+"',"
            +b.immediateDelivery+","
            +b.grossAmounts+","
            +"'"+sqlText(b.claimNumber)+"',"
            +"'"+sqlText(b.licensePlate)+"',"
            +"'"+sqlText(b.partsShipment)+"',"
            +SqlFormat.id(b.adjusterId)+","
            +SqlFormat.id(b.deliveryPlaceId)+","
            +b.branchId+","
            +"'"+sqlText(b.observations)+"',"
            +b.currencyType+","
            +"'"+sqlText(b.pickupName)+"',"
            +"'"+sqlText(b.pickupRut)+"',"
            +b.dataVerified+","
            +b.orderDocType+","
            +"'"+sqlText(b.paymentCondition)+"', "
            +b.paymentForm+", "
            +"'"+sqlText(b.paymentMedium)+"', "
            +"'"+sqlText(b.paymentTermsCode)+"', "
            +"'"+sqlText(b.paymentTermsDescription)+"',"
            +b.paymentDays+","
            +b.registrationDate.toDb()+", "
            +b.registrationTime.toDb()+","
            +"'"+sqlText(b.creatorId)+"',"
            +b.totals.kilos+","
            +"'"+sqlText(b.notesForApprover)+"',"
            +b.specialStateId+","
            +b.checkOnDelivery+","
            +b.operationId
            +")";
        // No approval columns appear in this INSERT, so the approval preset above stays in memory.
        // It drives the stock reservation below, and save stores it through applyApproval.
        DbHelper.execute(session,sql);

        // detalles
        for( int i=0 ; i<b.getItems().size() ; i++ )
            insertDetail(session,(DetalleDocumento)b.getItems().get(i));

        // relación con otros documentos
        for( int i=0 ; i<b.relatedDocs.size() ; i++ ) {
            // Relations are created only after the header and lines exist, because addRelation
            // reloads the note from the database. Quotes are linked through CotizacionDao, guides
            // and invoices get the two-way DocRelV rows, and other related types are ignored.
            DocumentRef dr = (DocumentRef)b.relatedDocs.get(i);
            if( DocumentType.isQuote(dr.tipo) ) {
                // cotizacion
                CotizacionDao.linkData(session,dr.numero,dr.tipo,b.docId);
            }
            else if( DocumentType.isGuide(dr.tipo) ) {
                // guía de despacho
                addRelation(session,b.number,b.type,dr.idDoc);
            }
            else if( DocumentType.isInvoice(dr.tipo) ) {
                // factura
                addRelation(session,b.number,b.type,dr.idDoc);
            }
        }

        // Stock is reserved only for an approved note; afterwards, stock taken is recomputed for
        // every product id the note holds.
        if( b.approvalState==ApprovalState.APPROVED ) {
            StockReservationService.reserve(session,b);
        }

        // recalcular productos
        ProductoDao.recalcStockTaken(session,b.productIds(0));

        return b.number;
    }

    /**
     * Escapes text for quoting in SQL and lets null through. Callers put the result between
     * quotes, so a null field ends up stored as the text null.
     */
    private static String sqlText(String s) {
        return s==null ? null : Util.escape(s);
    }

    /**
     * Writes one line with its taxes (ImpDetNV) and per-warehouse quantities (DetalleStockNV), all
     * keyed by d.nDoc, d.tipoDoc and d.nItem, which the caller must have set. FactorDescuento is
     * -1 for a line of tipo 2 and 1 for any other.
     */
    static void insertDetail(DbSession session, DetalleDocumento d) throws SQLException {
        int signo = 1;
        if( d.tipo==2 )
            signo = -1;

        String sql = "INSERT INTO DetalleNV (nDoc, tipoDoc, nItem, Cantidad, IdProducto,"
            +" Codigo, Unidad, Descripcion, descripcionNorm, Precio, PrecioEnPorc, PorcDescuento,"
            +" MontoDescuento, drEnPesos, PrecioTotal, PrecioSobreQue, "
            +"Exento, Tipo, FactorDescuento, PrecioBruto, PrecioNEX, PrecioTotalBruto, "
            +"PrecioTotalNEX, precioNEXAjustado, precioBrutoAjustado, PrecioTotalBrutoAjustado, PrecioTotalNEXAjustado, "
            +"kilos, totalKilos, fechaEntrega, entregaInmed) VALUES ("
            +d.nDoc+","
            +d.tipoDoc+","
            +d.nItem+","
            +d.cantidad+","
            +d.idProducto+","
            +"'"+sqlText(d.codigo)+"',"
            +"'"+sqlText(d.unidad)+"',"
            +"'"+sqlText(d.descripcion)+"',"
            +"'"+sqlText(Util.normalize(d.descripcion))+"',"
            +d.precio+","
            +d.precioEnPorc+","
            +d.porcDescuento+","
            +d.montoDescuento+","
            +d.drEnPesos+","
            +d.precioTotal+","
            +d.precioSobreQue+","
            +d.infoImpuestos.exento+","
            +d.tipo+","
            +signo+","
            +d.precioBruto+","
            +d.precioNEX+","
            +d.precioTotalBruto+","
            +d.precioTotalNEX+","
            +d.precioNEXAjustado+","
            +d.precioBrutoAjustado+","
            +d.precioTotalBrutoAjustado+","
            +d.precioTotalNEXAjustado+","
            +d.kilos+","
            +d.totalKilos+","
            +SqlFormat.date(d.deliveryDate)+","
            +d.immediateDelivery+")";
        DbHelper.execute(session,sql);

        // impuestos si hay
        for( int i=0 ; i<d.infoImpuestos.impuestos.size() ; i++ ) {
            ImpuestoDetalle imp = (ImpuestoDetalle)d.infoImpuestos.impuestos.get(i);
            sql = "INSERT INTO ImpDetNV (NDoc, tipoDoc, NItem, IdImpuesto, CodigoSII, Nombre, Porcentaje) VALUES (";
            sql += d.nDoc+", ";
            sql += d.tipoDoc+", ";
            sql += d.nItem+", ";
            sql += imp.idImpuesto+", ";
            sql += "'"+sqlText(imp.codigoSII)+"', ";
            sql += "'"+sqlText(imp.nombre)+"', ";
            sql += imp.porcentaje+")";
            DbHelper.execute(session,sql);
        }

        // stock por bodega
        for( int i=0 ; i<d.detalleStock.size() ; i++ ) {
            DetalleStock dvs = d.detalleStock.get(i);
            sql = "INSERT INTO DetalleStockNV (nDoc, tipoDoc, nItem, nSubItem, cantidad, idProducto, idBodega) VALUES (";
            sql += d.nDoc+", ";
            sql += d.tipoDoc+", ";
            sql += d.nItem+", ";
            sql += dvs.subItem+", ";
            sql += dvs.quantity+", ";
            sql += dvs.productId+",";
            sql += dvs.warehouseId+")";
            DbHelper.execute(session,sql);
        }
    }

    // ------------------------------------------------------------------------

    public void registerVoided(DbSession session, long numero, int tipoDoc, DateValue fecha, int idSucursal) throws AppException {
        // Registers an unused number as a voided note, refusing when any note with that number and
        // type already exists.
        try {
            DbHelper.begin(session);
            Permisos.require(session,0);

            // verificar que no exista previamente
            if( DbHelper.exists(session,"SELECT * FROM NotaVenta WHERE Numero="+numero+" AND tipo="+tipoDoc) )
                throw new AppException("YA EXISTE una "+DocumentType.name(tipoDoc)+" N°"+numero+" registrada.");

            insertVoided(session,numero,tipoDoc,fecha,idSucursal);

            DbHelper.commit(session);
        }
        catch(Exception ex) {
            throw DbHelper.wrap(session,ex);
        }
    }

    /**
     * Creates the registered document and a minimal NotaVenta row with Anulada=1, issue date,
     * registration date and time, and branch. Every other column is left to the database defaults.
     */
    static void insertVoided(DbSession session, long numero, int tipoDoc, DateValue fecha, int idSucursal) throws SQLException {
        // registrar documento
        int id = DteImporter.insertSalesDocument(session,new DocumentRef(numero,tipoDoc,fecha),idSucursal);

        String sql = "INSERT INTO NotaVenta (Numero, tipo, idDoc, FechaEmision, Anulada,"
            +" fechaRegistro, horaRegistro, idSucursal) VALUES ("
            +numero+","
            +tipoDoc+", "
            +id+",'"
            +DateFormatter.toSql(fecha)+"', "
            +1+", '"
            +new DateValue().toDb()+"', "
            +new SqlTime().toDb()+", "
            +idSucursal
            +")";
        DbHelper.execute(session,sql);
    }

    // ------------------------------------------------------------------------

    public void voidNote(DbSession session, long numero, int tipoDoc) throws AppException {
        // Voids a live note by deleting it completely and then inserting the minimal voided row
        // under the same number, date and branch. markLastAsAnnulled relies on deleteNote having
        // just stored the backup, so it must stay after both steps.
        try {
            DbHelper.begin(session);
            Permisos.require(session,0);

            SalesNote b = load(session,numero,tipoDoc);
            if( b==null || b.voided==1 )
                throw new AppException("Ya no existe nota de venta como la referenciada que no esté anulada.");

            if( Permisos.has(session,7018) )
                throw new AppException("No tiene permiso para anular notas de venta.");

            // revisar permisos
            boolean puedoVer = false;
            if( Permisos.has(session,810) )
                puedoVer = true; // pueda ver todo
            else if( Permisos.has(session,811) && DateFormatter.isToday(b.issueDate) )
                puedoVer = true; // ver todo al dia
            else if( Permisos.has(session,800) && DateFormatter.isToday(b.issueDate) && b.sellerId!=0 && session.employeeId==b.sellerId && SellerDao.sellerExists(session,session.employeeId) )
                puedoVer = true; // ver de a 1 al dia

            if( !puedoVer )
                throw new AppException("No tiene permiso para anular esta nota de venta.");

            // borrar la nota
            deleteNote(session,numero,tipoDoc);

            // registrarla como anulada
            insertVoided(session,numero,tipoDoc,b.issueDate,b.branchId);

            DeletedDocDao.markLastAsAnnulled(session);

            DbHelper.commit(session);
        }
        catch( Exception ex ) {
            throw DbHelper.wrap(session,ex);
        }
    }

    /**
     * Gives a note a new number when no note of the same type uses it. It updates the header and,
     * through DteImporter, the registered document.
     */
    public void renumber(DbSession session, long numero, int tipoDoc, int nuevoNumero) throws AppException {
        try {
            DbHelper.begin(session);
            Permisos.require(session,0);

            SalesNote b = loadHeader(session,numero,tipoDoc);
            if( b==null )
                throw new AppException("YA NO EXISTE la Nota de Venta referenciada");

            if( DbHelper.exists(session,"SELECT Numero FROM NotaVenta WHERE numero="+nuevoNumero+" AND tipo="+tipoDoc) )
                throw new AppException("YA EXISTE una nota de venta registrada con el número "+nuevoNumero);

            DbHelper.execute(session,"UPDATE NotaVenta SET Numero="+nuevoNumero+" WHERE Numero="+numero+" AND tipo="+tipoDoc);

            DteImporter.changeSalesDocumentNumber(session,b.docId,b.branchId,tipoDoc,numero,nuevoNumero);

            DbHelper.commit(session);
        }
        catch( Exception ex ) {
            throw DbHelper.wrap(session,ex);
        }
    }

    // ------------------------------------------------------------------------

    public Vector getPendingDetails(DbSession session, long numero, int tipoDoc) throws AppException {
        // Lines still to be documented, each with cantidad reduced to the pending amount, as
        // pendingDetails builds them.
        try {
            DbHelper.beginRead(session);
            Permisos.require(session,0);

            Vector v = pendingDetails(session,numero,tipoDoc);

            DbHelper.endRead(session);
            return v;
        }
        catch( Exception ex ) {
            throw DbHelper.wrap(session,ex);
        }
    }

    /**
     * Lines not yet fully covered by purchase orders, with their stored quantities.
     */
    public Vector getPendingPurchaseDetails(DbSession session, long numero, int tipoDoc) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.require(session,0);

            Vector v = pendingPurchaseDetails(session,numero,tipoDoc);

            DbHelper.endRead(session);
            return v;
        }
        catch( Exception ex ) {
            throw DbHelper.wrap(session,ex);
        }
    }

    /**
     * Sets estado to PENDING while DetalleDocumento.hasPending finds something among the lines
     * from pendingDetails, otherwise COMPLETED. It reads the database, so callers run it after
     * their UPDATE of cantidadFBG or cantidad.
     */
    static void updateState(DbSession session, long numero, int tipoDoc) throws SQLException {
        Vector vd = pendingDetails(session,numero,tipoDoc);

        // pendiente mientras queden detalles por documentar
        if( DetalleDocumento.hasPending(vd) )
            DbHelper.execute(session,"UPDATE NotaVenta SET estado="+SalesNote.PENDING+" WHERE numero="+numero+" AND tipo="+tipoDoc);
        else
            DbHelper.execute(session,"UPDATE NotaVenta SET estado="+SalesNote.COMPLETED+" WHERE numero="+numero+" AND tipo="+tipoDoc);
    }

    /**
     * Returns the lines with something left to document, rewritten so that cantidad holds only the
     * remainder and cantidadFBG is zero. A line of 10 with 7 documented comes back as 3. Fully
     * documented lines, including those with cantidadFBG above cantidad, are left out. The objects
     * come fresh from loadDetails, so nothing is written back.
     */
    static Vector pendingDetails(DbSession session, long numero, int tipoDoc) throws SQLException {
        Vector vd = loadDetails(session,numero,tipoDoc);

        // sólo los detalles con cantidad pendiente, con esa cantidad
        Vector vpendientes = new Vector();
        for( int i=0 ; i<vd.size() ; i++ ) {
            DetalleDocumento d = (DetalleDocumento)vd.get(i);
            if( d.cantidadFBG.compareTo(d.cantidad)<0 ) {
                d.cantidad = d.cantidad.subtract(d.cantidadFBG);
                d.cantidadFBG = BigDecimal.ZERO;
                vpendientes.add(d);
            }
        }

        return vpendientes;
    }

    /**
     * Unlike pendingDetails, quantities are not rewritten; a line with purchasedQty below cantidad
     * is returned exactly as stored.
     */
    static Vector pendingPurchaseDetails(DbSession session, long numero, int tipoDoc) throws SQLException {
        Vector vd = loadDetails(session,numero,tipoDoc);

        // sólo los detalles no comprados totalmente
        Vector vpendientes = new Vector();
        for( int i=0 ; i<vd.size() ; i++ ) {
            DetalleDocumento d = (DetalleDocumento)vd.get(i);
            if( d.purchasedQty.compareTo(d.cantidad)<0 )
                vpendientes.add(d);
        }

        return vpendientes;
    }

    // ------------------------------------------------------------------------

    public void relate(DbSession session, long numero, int tipoDoc, int idDocRel) throws AppException {
        // Relates the note to another registered document in its own transaction; addRelation
        // holds the rules.
        try {
            DbHelper.begin(session);
            Permisos.require(session,0);

            addRelation(session,numero,tipoDoc,idDocRel);

            DbHelper.commit(session);
        }
        catch( Exception e ) {
            throw DbHelper.wrap(session,e);
        }
    }

    /**
     * Removes a relation in its own transaction; removeRelation holds the checks.
     */
    public void unrelate(DbSession session, long numero, int tipoDoc, int idDocRel) throws AppException {
        try {
            DbHelper.begin(session);
            Permisos.require(session,0);

            removeRelation(session,numero,tipoDoc,idDocRel);

            DbHelper.commit(session);
        }
        catch( Exception e ) {
            throw DbHelper.wrap(session,e);
        }
    }

    /**
     * Deletes both DocRelV directions between the note's document and idDocRel, after checking
     * that the note is live and that the other document still exists. It then recomputes estado.
     */
    static void removeRelation(DbSession session, long numero, int tipoDoc, int idDocRel) throws SQLException, AppException {
        SalesNote b = load(session,numero,tipoDoc);
        if( b==null )
            throw new AppException("YA NO EXISTE la Nota Venta N°"+numero);
        if( b.voided==1 )
            throw new AppException("La Nota Venta N°"+numero+" está ANULADA");

        DocumentRef d = DteImporter.loadSalesDocument(session,idDocRel);
        if( d==null )
            throw new AppException("YA NO EXISTE el documento al que se iba a dejar de relacionar");

        // quitar relación en ambos sentidos
        DbHelper.execute(session,"DELETE FROM DocRelV WHERE idDoc="+b.docId+" AND idDocRel="+idDocRel);
        DbHelper.execute(session,"DELETE FROM DocRelV WHERE idDoc="+idDocRel+" AND idDocRel="+b.docId);

        // revisar estado documento
        updateState(session,numero,tipoDoc);
    }

    /**
     * Relates the note to another registered document. A guide is refused when voided in GuiaV,
     * and its client is compared only when its idCliente is above 1. For other documents,
     * idCliente 0 is reported as voided and the client must match. Sales documents get DocRelV
     * rows followed by updateState, a quote is linked through CotizacionDao, and any other type is
     * refused.
     */
    static void addRelation(DbSession session, long numero, int tipoDoc, int idDocRel) throws SQLException, AppException {
        SalesNote b = load(session,numero,tipoDoc);
        if( b==null )
            throw new AppException("YA NO EXISTE la Nota Venta N°"+numero);
        if( b.voided==1 )
            throw new AppException("La Nota Venta N°"+numero+" está ANULADA");

        // cargar el documento al que se iba a relacionar
        DocumentRef d = DteImporter.loadSalesDocument(session,idDocRel);
        if( d==null )
            throw new AppException("YA NO EXISTE el documento al que se iba a relacionar");
        if( DocumentType.isGuide(d.tipo) ) {
            if( DbHelper.queryInt(session,"SELECT anulada FROM GuiaV WHERE numero="+d.numero+" AND tipo="+d.tipo)==1 )
                throw new AppException("El documento al que se iba a relacionar está ANULADO");

            if( d.idCliente>1 && d.idCliente!=b.clientId )
                throw new AppException("El CLIENTE NO ES EL MISMO en ambos documentos");
        }
        else {
            if( d.idCliente==0 )
                throw new AppException("El documento al que se iba a relacionar está ANULADO");

            if( d.idCliente!=b.clientId )
                throw new AppException("El CLIENTE NO ES EL MISMO en ambos documentos");
        }

        // relacionar
        if( DocumentType.isGuide(d.tipo) || DocumentType.isInvoice(d.tipo) || DocumentType.isBoleta(d.tipo) || DocumentType.isOtherSaleDoc(d.tipo) ) {
            // Only one direction is checked for existence; both rows are always written together
            // here and removed together by removeRelation.
            if( !DbHelper.exists(session,"SELECT * FROM DocRelV WHERE idDoc="+b.docId+" AND idDocRel="+idDocRel) ) {
                DbHelper.execute(session,"INSERT INTO DocRelV (idDoc, idDocRel) VALUES ("+b.docId+", "+idDocRel+")");
                DbHelper.execute(session,"INSERT INTO DocRelV (idDoc, idDocRel) VALUES ("+idDocRel+", "+b.docId+")");
            }

            // revisar estado documento
            updateState(session,numero,tipoDoc);
        }
        else if( d.tipo==DocumentType.QUOTE ) {
            CotizacionDao.linkData(session,d.numero,d.tipo,b.docId);
        }
        else
            throw new AppException("No se puede relacionar la Nota de Venta con un/una "+DocumentType.name(d.tipo));
    }

    // ------------------------------------------------------------------------

    public DataTable getRelatedDocs(DbSession session, int idDoc) throws AppException {
        // Table of the documents related to idDoc, built by relatedDocsTable inside a read unit.
        try {
            DbHelper.beginRead(session);
            Permisos.require(session,0);

            DataTable dat = relatedDocsTable(session,idDoc);

            DbHelper.endRead(session);
            return dat;
        }
        catch( Exception ex ) {
            throw DbHelper.wrap(session,ex);
        }
    }

    /**
     * Rows start as idDoc, date, type and number. The type is copied to the key tipoDoc while it
     * is still at index 2. Then idDoc becomes the key, which moves the type to index 1, where its
     * code is replaced by the type name. Three headers remain.
     */
    static DataTable relatedDocsTable(DbSession session, int idDoc) throws SQLException {
        Vector v = DteImporter.getRelatedDocs(session,idDoc);
        DataTable dat = new DataTable("Documentos asociados a la Nota de Venta");
        for( int i=0 ; i<v.size() ; i++ ) {
            DocumentRef d = (DocumentRef)v.get(i);
            dat.addRow( new Object[]{ d.idDoc,d.fecha,d.tipo,d.numero } );
        }
        dat.copyToKey(2,"tipoDoc");
        dat.toKeyColumn(0,"idDoc");
        for( int i=0 ; i<dat.rowCount() ; i++ )
            dat.set(i,1,DocumentType.name(dat.getInt(i,1)));
        dat.setHeaders( new String[]{ "Fecha","Tipo Doc.", "N° Doc." } );
        return dat;
    }

    // ------------------------------------------------------------------------

    /** Cambia el producto de un detalle por otro del mismo tipo. */
    public void changeProduct(DbSession session, DetalleDocumento det, int nuevoIdProducto, boolean actualizarDescripcion) throws AppException {
        // Swaps the product of one line for another of the same tipo, optionally taking the new
        // product's description. The row must still carry det.idProducto, and its stored tipo must
        // equal the new product's. Permissions follow the same 810/811/800 rule as update. Stock
        // taken is recomputed for both products, since the line's quantity moves from one to the
        // other.
        try {
            DbHelper.begin(session);
            Permisos.require(session,0);

            det.recalculate();

            SalesNote b = load(session,det.nDoc,det.tipoDoc);
            if( b==null )
                throw new AppException("La nota de venta referenciada ya no existe.");

            // revisar permisos
            boolean puedoVer = false;
            if( Permisos.has(session,810) )
                puedoVer = true; // pueda ver todo
            else if( Permisos.has(session,811) && DateFormatter.isToday(b.issueDate) )
                puedoVer = true; // ver todo al dia
            else if( Permisos.has(session,800) && DateFormatter.isToday(b.issueDate) && b.sellerId!=0 && session.employeeId>0 && b.sellerId==session.employeeId && SellerDao.sellerExists(session,session.employeeId) )
                puedoVer = true; // ver de a 1 al dia

            if( !puedoVer )
                throw new AppException("No tiene permiso para modificar esta nota de venta.");

            // el nuevo producto debe existir y ser del mismo tipo que el detalle
            Product p2 = ProductoDao.readProducto(session,nuevoIdProducto);
            if( p2==null || p2.tipo!=det.tipo )
                throw new AppException("El producto indicado YA NO EXISTE");

            DataTable dp = DbHelper.query(session,"SELECT tipo FROM DetalleNV WHERE nDoc="+det.nDoc+" AND tipoDoc="+det.tipoDoc+" AND nItem="+det.nItem+" AND IdProducto="+det.idProducto);
            if( dp.rowCount()==0 )
                throw new AppException("YA NO EXISTE el detalle referenciado");

            if( dp.getInt(0,0)!=p2.tipo )
                throw AppException.outdated();

            String sql = "UPDATE DetalleNV SET IdProducto="+nuevoIdProducto;
            if( actualizarDescripcion )
                sql += ", descripcion='"+sqlText(p2.descripcion)+"', descripcionNorm='"+sqlText(Util.normalize(p2.descripcion))+"' ";
            sql += " WHERE NDoc="+det.nDoc+" AND tipoDoc="+det.tipoDoc+" AND NItem="+det.nItem;
            DbHelper.execute(session,sql);

            // recalcular ambos productos
            ProductoDao.recalcStockTakenFor(session,det.idProducto);
            ProductoDao.recalcStockTakenFor(session,nuevoIdProducto);

            DbHelper.commit(session);
        }
        catch( Exception e ) {
            throw DbHelper.wrap(session,e);
        }
    }

    /**
     * Moves a note to another client in both the registered document (DTV) and the NotaVenta
     * header, after the usual 810/811/800 permission checks. The RE_ branch snapshot and
     * idSucursalCliente keep their old values.
     */
    public void changeClient(DbSession session, long nota, int tipo, int idCliente) throws AppException {
        try {
            DbHelper.begin(session);
            Permisos.require(session,0);

            SalesNote b = load(session,nota,tipo);
            if( b==null )
                throw new AppException("La nota de venta referenciada ya no existe.");

            // revisar permisos
            boolean puedoVer = false;
            if( Permisos.has(session,810) )
                puedoVer = true; // pueda ver todo
            else if( Permisos.has(session,811) && DateFormatter.isToday(b.issueDate) )
                puedoVer = true; // ver todo al dia
            else if( Permisos.has(session,800) && DateFormatter.isToday(b.issueDate) && b.sellerId!=0 && session.employeeId>0 && b.sellerId==session.employeeId && SellerDao.sellerExists(session,session.employeeId) )
                puedoVer = true; // ver de a 1 al dia

            if( !puedoVer )
                throw new AppException("No tiene permiso para modificar esta nota de venta.");

            ClienteServicio.consultarNombre(session,idCliente);

            DbHelper.execute(session,"UPDATE DTV SET idCliente="+idCliente+" WHERE nDoc="+nota+" AND tipoDoc="+tipo);
            DbHelper.execute(session,"UPDATE NotaVenta SET idCliente="+idCliente+" WHERE numero="+nota+" AND tipo="+tipo);

            DbHelper.commit(session);
        }
        catch( Exception e ) {
            throw DbHelper.wrap(session,e);
        }
    }

}
