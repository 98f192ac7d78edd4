/*
 * Persists quotations across the Cotizacion header table and its child tables SeccionCot,
 * SubSeccionCot, DetalleCot, ImpDetCot and DetalleStockCot. It also keeps the DocRelV links and
 * the DTV document row in step through DteImporter. Public methods open a session (read-only,
 * plain or transactional), run Permisos.checkAccess, hand the work to static helpers such as
 * loadFull, insertCotizacion, updateCotizacionData or deleteCotizacionData, then commit or close;
 * every exception goes through DbHelper.wrapException. Archived revisions share the same tables
 * under negative numbers, -100*numero minus the revision, so positive numbers are live quotations.
 * Child rows are keyed by nDoc, section, subsection and item, and are rewritten as a whole on
 * update.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.Cotizacion;
import facturacion.ent.CotizacionRef;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DetalleStock;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.GuiaInterna;
import facturacion.ent.ImpuestoDetalle;
import facturacion.ent.OrderSection;
import facturacion.ent.Product;
import facturacion.ent.SubSeccionCot;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.MensajeAviso;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.Timestamp;
import reutil.Util;

/**
 * DAO for the Cotizacion aggregate: header, sections/subsections/items and taxes.
 */
public class CotizacionDao {

    /**
     * Stores the frescoOK flag, then derives estado from it and the congeladoOK flag already in
     * the row, all in one transaction. With congeladoOK 1, estado becomes ESTADO_APROBADA only
     * when fresco is 1 and is left alone otherwise. With congeladoOK 0, estado becomes
     * ESTADO_PENDIENTE whatever fresco is. Any other congeladoOK value leaves estado untouched.
     * Neither UPDATE moves a quotation already in ESTADO_CON_DOCUMENTO. applyCongelado is the same
     * logic with the two flags swapped.
     */
    public void applyFresco(DbSession ed, long numero, int fresco) throws AppException {
        try {
            DbHelper.beginTransaction(ed);
            Permisos.checkAccess(ed, 0);

            DbHelper.executeUpdate(ed, "UPDATE Cotizacion SET frescoOK=" + fresco + " WHERE numero="+numero);

            // The partner flag picks the branch. For example, fresco=1 with congeladoOK=1
            // approves, fresco=1 with congeladoOK=0 sets pending, and fresco=0 with congeladoOK=1
            // changes nothing.
            int congelado = DbHelper.queryInt(ed,"SELECT congeladoOK FROM Cotizacion WHERE numero="+numero);
            if (congelado == 1) {
                if (fresco == 1) {
                    // The estado<> guard keeps a quotation that is already tied to a document from
                    // falling back to approved.
                    DbHelper.executeUpdate(ed, "UPDATE Cotizacion SET estado=" + Cotizacion.ESTADO_APROBADA + " WHERE numero="+numero+
                            " AND estado<>" + Cotizacion.ESTADO_CON_DOCUMENTO);
                }
            }
            else if (congelado == 0) {
                // fresco is not consulted here, so an unset congelado flag forces pending even
                // when fresco has just been set to 1.
                DbHelper.executeUpdate(ed, "UPDATE Cotizacion SET estado="  + Cotizacion.ESTADO_PENDIENTE + " WHERE numero="+numero+
                        " AND estado<>" + Cotizacion.ESTADO_CON_DOCUMENTO);
            }

            DbHelper.commit(ed);
        }
        catch (Exception e) { throw DbHelper.wrapException(ed,e); }
    }

    /**
     * Same logic as applyFresco with the roles swapped. It writes congeladoOK and reads frescoOK.
     * estado becomes approved only when both flags are 1 and pending whenever frescoOK is 0; it is
     * left as is when frescoOK is 1 and congelado is not. A quotation in ESTADO_CON_DOCUMENTO is
     * never moved.
     */
    public void applyCongelado(DbSession ed, long numero, int congelado) throws AppException {
        try {
            DbHelper.beginTransaction(ed);
            Permisos.checkAccess(ed, 0);

            DbHelper.executeUpdate(ed, "UPDATE Cotizacion SET congeladoOK=" + congelado + " WHERE numero="+numero);

            // Example: congelado=1 with frescoOK=1 approves; congelado=0 with frescoOK=1 changes
            // nothing; any congelado with frescoOK=0 sets pending.
            int fresco = DbHelper.queryInt(ed,"SELECT frescoOK FROM Cotizacion WHERE numero="+numero);
            if (fresco == 1) {
                if (congelado == 1) {
                    DbHelper.executeUpdate(ed, "UPDATE Cotizacion SET estado=" + Cotizacion.ESTADO_APROBADA + " WHERE numero="+numero+
                            " AND estado<>" + Cotizacion.ESTADO_CON_DOCUMENTO);
                }
            }
            else if (fresco == 0) {
                DbHelper.executeUpdate(ed, "UPDATE Cotizacion SET estado="  + Cotizacion.ESTADO_PENDIENTE + " WHERE numero="+numero+
                        " AND estado<>" + Cotizacion.ESTADO_CON_DOCUMENTO);
            }

            DbHelper.commit(ed);
        }
        catch (Exception e) { throw DbHelper.wrapException(ed,e); }
    }

    /**
     * Returns one row per stock-tracked product whose requested quantity, added to the stock
     * already taken, exceeds current stock; an empty table means no shortage. The lines are
     * prepared and consolidated first. Then each line of tipo 0 with a non-zero idProducto is
     * checked against its Producto row. Everything runs in a read-only session and nothing is
     * reserved or written.
     */
    public DataTable checkStockShortage(DbSession ed, Vector detalles) throws AppException {
        try {
            DbHelper.openReadOnly(ed);

            // Each line is prepared before consolidation, so the quantities that get merged are
            // the prepared ones. The unchecked cast expects every element to be a
            // DetalleDocumento.
            for (DetalleDocumento d : (Vector<DetalleDocumento>)detalles) d.prepare();

            DataTable dtResponse = new DataTable();
            // Consolidation is applied to the caller's own vector, and the loop below walks
            // whatever it leaves there.
            DetalleDocumento.consolidate(detalles);
            for (int i=0; i<detalles.size(); i++) {
                DetalleDocumento d = (DetalleDocumento)detalles.get(i);
                // Lines of any other tipo, and lines with no product, are not stock items and are
                // skipped.
                if (d.tipo != 0 || d.idProducto == 0) continue;

                DataTable dt = DbHelper.queryTable(ed,"SELECT a.stock, a.stockTomado" +
                        " FROM Producto a" +
                        " WHERE a.id=" + d.idProducto + " AND a.llevaStock=1");
                // No row means the product is missing or its llevaStock is not 1, so the line is
                // not checked.
                if (dt.rowCount() == 0) continue;
                BigDecimal stock = dt.getBigDecimal(0, 0);
                BigDecimal stockTomado = dt.getBigDecimal(0, 1);
                // Example: stock 10, stockTomado 4 and cantidad 8 give 12 against 10, so the line
                // is reported with a shortfall of 2. With cantidad 6 the sum equals stock and
                // nothing is reported.
                if (stock.compareTo(d.cantidad.add(stockTomado)) < 0) {
                    BigDecimal dif = d.cantidad.add(stockTomado).subtract(stock);
                    dtResponse.addRow( new Object[] {Integer.valueOf(d.idProducto), d.codigo, d.descripcion,
                            d.cantidad, stock, stockTomado, dif});
                }
            }
            // Column 0 holds idProducto as the row id, so the six headers label the remaining
            // columns, from code through shortfall.
            dtResponse.setIdColumn(0, "idProducto");
            dtResponse.setHeaders( new String[] {"Código","Descripción","Cant.Pedida","Stock actual","Stock tomado","Stock Faltante"} );

            DbHelper.closeConnection(ed);
            return dtResponse;
        }
        catch (Exception e) { throw DbHelper.wrapException(ed,e); }
    }

    /**
     * Answers whether a Cotizacion row exists with the given number, after the access check. The
     * lookup matches Numero only, so a negative number asks about a stored revision.
     */
    public boolean hasCotizacion(DbSession ed, long numero, int tipo) throws AppException {
        try {
            DbHelper.openConnection(ed);
            Permisos.checkAccess(ed, 0);
            boolean existe = queryCotizacionExists(ed, numero, tipo);
            DbHelper.closeConnection(ed);
            return existe;
        }
        catch (Exception e) { throw DbHelper.wrapException(ed,e); }
    }

    static boolean queryCotizacionExists(DbSession ed, long numero, int tipo)
            throws SQLException {
    	// Only Numero is compared; the tipo argument does not take part in the query.
    	return DbHelper.exists(ed,"SELECT Numero FROM Cotizacion WHERE Numero="+numero);
    }

    /**
     * Sets estado on every referenced quotation that is not annulled, then has ProductoDao
     * recompute stock taken for every stock product used in those quotations, all in one
     * transaction. Only the numero of each DocumentRef is read.
     */
    public void setEstadoMany(DbSession ed, Vector refs, int estado) throws AppException {
        try {
            DbHelper.beginTransaction(ed);

            Vector listProductos = new Vector(); // vector de integer
            for (int i=0; i<refs.size(); i++) {
                long numero = ((DocumentRef)refs.get(i)).numero;
                // Because of anulada=0, annulled quotations keep their estado, but their products
                // are still gathered below.
                DbHelper.executeUpdate(ed, "UPDATE Cotizacion SET estado=" + estado + " WHERE numero="+numero+" AND anulada=0");

                // Only tipo 0 lines are gathered, the same tipo that checkStockShortage treats as
                // stock items. DISTINCT applies per quotation, so a product used in two quotations
                // is added to the list twice.
                DataTable dt = DbHelper.queryTable(ed,"SELECT DISTINCT idProducto FROM DetalleCot WHERE nDoc=" +
                        numero + " AND tipo=0");
                for (int j=0; j<dt.rowCount(); j++) listProductos.add( Integer.valueOf(dt.getInt(j,0)) );
            }
            // The recount runs once, after every estado change and inside the same transaction, so
            // it sees the new estados.
            ProductoDao.recalcStockTaken(ed, listProductos);

            DbHelper.commit(ed);
        }
        catch (Exception e) { throw DbHelper.wrapException(ed,e); }
    }

    /**
     * Sets estado on one quotation after checking that it still exists and is not annulled. It
     * uses openConnection rather than a transaction, so there is no commit. The UPDATE has no
     * anulada filter of its own and relies on the checks before it.
     */
    public void setEstado(DbSession ed, long numero, int tipo, int estado) throws AppException {
        try {
            DbHelper.openConnection(ed);
            Permisos.checkAccess(ed, 0);

            Cotizacion headerCot = loadHeader(ed, numero, tipo);
            if (headerCot == null) throw new AppException("YA NO EXISTE la Cotización N°"+numero);
            if (headerCot.anulada  == 1) throw new AppException("La Cotización N°"+numero+" está ANULADA");

            DbHelper.executeUpdate(ed, "UPDATE Cotizacion SET estado=" + estado + " WHERE numero="+numero);

            DbHelper.closeConnection(ed);
        }
        catch (Exception e) { throw DbHelper.wrapException(ed,e); }
    }

    /**
     * Loads the whole quotation (header, sections, subsections, items, taxes and stock breakdown)
     * in a read-only session. Returns null when no row has that number.
     */
    public Cotizacion getCotizacion(DbSession ed, long numero, int tipo) throws AppException {
        try {
            DbHelper.openReadOnly(ed);
            Permisos.checkAccess(ed, 0);

            Cotizacion cot = loadFull(ed, numero, tipo);
            DbHelper.closeConnection(ed);
            return cot;
        }
        catch (Exception e) { throw DbHelper.wrapException(ed,e); }
    }

    /**
     * Header-only version of getCotizacion, for when the item tree is not needed; it also returns
     * null when the number is missing.
     */
    public Cotizacion getCabecera(DbSession ed, long numero, int tipo) throws AppException {
        try {
            DbHelper.openReadOnly(ed);
            Permisos.checkAccess(ed, 0);

            Cotizacion cot = loadHeader(ed, numero, tipo);
            DbHelper.closeConnection(ed);
            return cot;
        }
        catch (Exception e) { throw DbHelper.wrapException(ed,e); }
    }

    /**
     * Loads an archived revision. Revisions are stored under -100*numero-revision, so quotation 25
     * at revision 3 is read from -2503. That negative number is passed to loadFull unchanged, so
     * the returned Cotizacion holds it in numero.
     */
    public Cotizacion getByRevision(DbSession ed, long numero, int tipo, int revision) throws AppException {
        try {
            DbHelper.openReadOnly(ed);
            Permisos.checkAccess(ed, 0);

            Cotizacion cot = loadFull(ed, -100*numero-revision, tipo);
            DbHelper.closeConnection(ed);
            return cot;
        }
        catch (Exception e) { throw DbHelper.wrapException(ed,e); }
    }

    /**
     * Builds the full quotation tree from the header down, and returns null when loadHeader finds
     * no row. It reads all sections, then the subsections of each section, then the items of each
     * subsection, each level ordered by its own number column so the lists come back in stored
     * order. One Statement serves all three levels, and each new query closes the previous
     * ResultSet first. Child objects get nDoc set to the number requested, which is negative for
     * revisions.
     */
    static Cotizacion loadFull(DbSession ed, long numero, int tipo) throws SQLException {
        Cotizacion cot = loadHeader(ed, numero, tipo);
        if (cot == null) return null;

        Statement stm = DbHelper.createStatement(ed);
        ResultSet rs = stm.executeQuery("SELECT * FROM SeccionCot WHERE nDoc="+numero+" ORDER BY Numero");
        while (rs.next()) {
            OrderSection seccion = new OrderSection();
            cot.secciones.add(seccion);
            seccion.nDoc = numero;
            seccion.numero   = rs.getInt("Numero");
            seccion.titulo  = rs.getString("Titulo");
            seccion.total   = rs.getBigDecimal("Total");
            seccion.seTotaliza   = rs.getInt("SeTotaliza");
        }
        // Every section row is read before any subsection query, because running a new query on
        // stm would close the section ResultSet still being walked.
        for (OrderSection seccion : cot.secciones) {
            rs.close();
            rs = stm.executeQuery("SELECT * FROM SubSeccionCot WHERE nDoc="+numero+" AND NSeccion="+seccion.numero+
                    " ORDER BY Numero");
            while (rs.next()) {
                SubSeccionCot subSeccion = new SubSeccionCot();
                seccion.subSecciones.add(subSeccion);

                subSeccion.nDoc            = numero;
                subSeccion.nSeccion         = seccion.numero;
                subSeccion.numero    = rs.getInt("Numero");
                subSeccion.titulo          = rs.getString("Titulo");
                subSeccion.tipoFormato     = rs.getInt("TipoFormato");
                subSeccion.conColNItem    = rs.getInt("ConColNItem");
                subSeccion.conColCodigo    = rs.getInt("ConColCodigo");
                subSeccion.conColDescuento = rs.getInt("ConColDescuento");
                subSeccion.conColUnidad     = rs.getInt("ConColUnidad");
                subSeccion.precioXDimension = rs.getInt("precioXDimension");
            }
        }

        // Items are read in a separate pass, after every subsection list is filled, for the same
        // reason.
        for (OrderSection seccion : cot.secciones) {
            for (SubSeccionCot subSeccion : seccion.subSecciones) {
                rs.close();
                rs = stm.executeQuery("SELECT * FROM DetalleCot WHERE nDoc="+numero+
                        " AND NSeccion="+seccion.numero+
                        " AND NSubSeccion="+subSeccion.numero+
                        " ORDER BY NItem");
                while (rs.next()) {
                    DetalleDocumento detalle = new DetalleDocumento();
                    subSeccion.detalles.add(detalle);

                    detalle.nDoc          = numero;
                    detalle.nItem       = rs.getInt("NItem");
                    detalle.nSeccion        = seccion.numero;
                    detalle.nSubSeccion     = subSeccion.numero;
                    detalle.cantidad          = rs.getBigDecimal("Cantidad");
                    detalle.cantidadM2        = rs.getBigDecimal("CantidadM2");
                    detalle.width      = rs.getBigDecimal("Ancho");
                    detalle.alto      = rs.getBigDecimal("Alto");
                    detalle.dimensionM2Directa = rs.getInt("dimensionM2Directa");
                    detalle.sustrato       = rs.getString("sustrato");
                    detalle.dimensiones       = rs.getString("Dimensiones");
                    detalle.tipoDimensiones  = rs.getInt("TipoDimensiones");
                    detalle.idProducto      = rs.getInt("IdProducto");
                    detalle.codigo         = rs.getString("Codigo");
                    detalle.codigoBarras    = rs.getString("CodigoBarras");
                    detalle.codigoCli       = rs.getString("CodigoCli");
                    detalle.unidad           = rs.getString("Unidad");
                    detalle.descripcion     = rs.getString("Descripcion");
                    detalle.descripcionExtensa= rs.getString("DescripcionExtensa");
                    detalle.urlFichaTecnica= rs.getString("URLFichaTecnica");
                    detalle.precio            = rs.getBigDecimal("Precio");
                    detalle.precioEnPorc       = rs.getBigDecimal("PrecioEnPorc");
                    detalle.precioSobreQue      = rs.getInt("PrecioSobreQue");
                    detalle.porcDescuento     = rs.getBigDecimal("PorcDescuento");
                    detalle.montoDescuento   = rs.getBigDecimal("MontoDescuento");
                    detalle.drEnPesos   = rs.getInt("drEnPesos");
                    detalle.precioTotal      = rs.getBigDecimal("PrecioTotal");
                    detalle.infoImpuestos.exento = rs.getInt("Exento");
                    detalle.tipo       = rs.getInt("Tipo");
                    detalle.precioBruto  = rs.getBigDecimal("PrecioBruto");
                    detalle.precioNEX   = rs.getBigDecimal("PrecioNEX");
                    detalle.precioTotalBruto= rs.getBigDecimal("PrecioTotalBruto");
                    detalle.precioTotalNEX = rs.getBigDecimal("PrecioTotalNEX");
                    detalle.costoNex    = rs.getBigDecimal("costoNEX");
                    // costoTotalNEX is read with getLong and then wrapped, so this BigDecimal
                    // never has a fractional part.
                    detalle.costoTotalNEX   = new BigDecimal(rs.getLong("costoTotalNEX"));
                    detalle.idProveedor     = rs.getInt("idProveedor");
                    detalle.idSustrato = rs.getInt("idSustrato");
                    detalle.nColores = rs.getInt("nColores");
                    detalle.conBarniz  = rs.getInt("conBarniz");
                    detalle.precioXDimension = rs.getInt("precioXDimension");
                    detalle.impAbrev = rs.getInt("impAbrev");

                    // Each item needs a second Statement, because stm still holds the open item
                    // ResultSet. Taxes and the stock breakdown are read through it, and it is
                    // closed at the end of the item.
                    Statement stmAux = DbHelper.createStatement(ed);
                    ResultSet rsAux  = stmAux.executeQuery("SELECT * FROM ImpDetCot WHERE nDoc="+numero+
                            " AND NSeccion="+seccion.numero+
                            " AND NSubSeccion="+subSeccion.numero+
                            " AND NItem="+detalle.nItem);
                    // Each ImpDetCot row becomes one ImpuestoDetalle in the item's tax list. An
                    // item with no tax rows keeps an empty list.
                    while (rsAux.next()) {
                        ImpuestoDetalle impuesto = new ImpuestoDetalle();
                        detalle.infoImpuestos.impuestos.add(impuesto);

                        impuesto.idImpuesto     = rsAux.getInt("IdImpuesto");
                        impuesto.codigoSII       = rsAux.getString("CodigoSII");
                        impuesto.nombre  = rsAux.getString("Nombre");
                        impuesto.porcentaje = rsAux.getBigDecimal("Porcentaje");
                    }
                    rsAux.close();

                    // Descomposicion de productos
                    rsAux = stmAux.executeQuery("SELECT * FROM DetalleStockCot"+
                            " WHERE nDoc="+numero+
                            " AND NSeccion="+seccion.numero+
                            " AND NSubSeccion="+subSeccion.numero+
                            " AND NItem="+detalle.nItem+
                            " ORDER BY nSubItem");
                    // Stock breakdown rows arrive in nSubItem order and are appended to
                    // detalleStock in that order.
                    while (rsAux.next()) {
                        DetalleStock dprod = new DetalleStock();
                        dprod.nSubItem = rsAux.getInt("nSubItem");
                        dprod.cantidad = rsAux.getBigDecimal("cantidad");
                        dprod.idProducto = rsAux.getInt("idProducto");
                        dprod.idBodega = rsAux.getInt("idBodega");

                        detalle.detalleStock.add(dprod);
                    }
                    // Closing stmAux also closes its last ResultSet, as JDBC specifies.
                    stmAux.close();
                }
            }
        }
        // Closing stm releases the last item ResultSet.
        stm.close();

        return cot;
    }

    /**
     * Reads the Cotizacion row for the given number, or returns null when there is none. numero is
     * copied from the argument, and tipoDoc is always COTIZACION whatever tipo is passed. Dates go
     * through DateValue.fromResultSet. The related documents are fetched from DteImporter by
     * idDoc, so this single call also reads link data.
     */
    static Cotizacion loadHeader(DbSession ed, long numero, int tipo) throws SQLException {
        Cotizacion cot = new Cotizacion();
        Statement stm = DbHelper.createStatement(ed);
        ResultSet rs = stm.executeQuery("SELECT * FROM Cotizacion WHERE Numero="+numero);
        // The statement is closed on this early exit too, so a missing number does not leave it
        // open.
        if (!rs.next()) { stm.close(); return null; }

        cot.numero = numero;
        cot.tipoDoc = DocumentType.COTIZACION;

        cot.nRevision    = rs.getInt("nRevision");
        cot.nRevisiones  = rs.getInt("nRevisiones");
        cot.idDoc         = rs.getInt("idDoc");
        cot.codigoISO     = rs.getString("codigoISO");
        cot.idCliente       = rs.getInt("IdCliente");
        cot.fechaEmision     = DateValue.fromResultSet(rs,"FechaEmision");
        cot.fechaVencimiento = DateValue.fromResultSet(rs,"FechaVencimiento");
        cot.tipoMoneda   = rs.getInt("tipoMoneda");
        cot.totales.descuento  = rs.getBigDecimal("Descuento");
        cot.totales.recargo   = rs.getBigDecimal("Recargo");
        cot.totales.neto         = rs.getBigDecimal("Neto");
        cot.totales.exento        = rs.getBigDecimal("Exento");
        cot.totales.iva          = rs.getBigDecimal("Iva");
        cot.totales.impAdic      = rs.getBigDecimal("ImpAdic");
        cot.totales.monto        = rs.getBigDecimal("Monto");
        cot.totales.porcIva      = rs.getBigDecimal("PorcIva");
        cot.totales.costoNEX       = rs.getLong("costoNEX");
        cot.anulada      = rs.getInt("Anulada");
        cot.referencia   = rs.getString("Referencia");
        cot.receptor.rut   = rs.getString("RE_rut");
        cot.receptor.nombre  = rs.getString("RE_nombre");
        cot.receptor.direccion     = rs.getString("RE_direccion");
        cot.receptor.comuna       = rs.getString("RE_comuna");
        cot.receptor.ciudad       = rs.getString("RE_ciudad");
        cot.receptor.fono         = rs.getString("RE_fono");
        cot.receptor.fax          = rs.getString("RE_fax");
        cot.receptor.contacto       = rs.getString("RE_contacto");
        cot.receptor.emailContacto  = rs.getString("RE_emailContacto");
        cot.receptor.fonoContacto  = rs.getString("RE_fonoContacto");
        cot.receptor.departamento  = rs.getString("RE_departamento");
        cot.receptor.idSucursalCliente = rs.getInt("idSucursalCliente");
        cot.atencion     = rs.getString("Atencion");
        cot.comentario    = rs.getString("Comentario");
        cot.comentarioConTitulo  = rs.getInt("ComentarioConTitulo");
        cot.condicionPago= rs.getString("PA_condicionPago");
        cot.formaPago  = rs.getInt("PA_formaPago");
        cot.medioPago   = rs.getString("PA_medioPago");
        cot.codigoTerminosPago  = rs.getString("PA_codigoTerminosPago");
        cot.descripcionTerminosPago   = rs.getString("PA_descripcionTerminosPago");
        cot.diasPago  = rs.getInt("PA_diasPago");
        cot.chequeContraEnt  = rs.getInt("chequeContraEnt");

        cot.estado    = rs.getInt("Estado");
        cot.estadoProductos    = rs.getString("EstadoProductos");
        cot.condicionEntrega= rs.getString("CondicionEntrega");
        cot.fechaEntrega          = DateValue.fromResultSet(rs,"FechaEntrega");
        cot.lugarEntrega       = rs.getString("LugarEntrega");
        cot.entregaInmediata= rs.getInt("entregaInmediata");
        cot.diasPlazoEntrega     = rs.getInt("diasPlazoEntrega");
        cot.idVendedor        = rs.getInt("idVendedor");
        cot.idCentroCosto   = rs.getInt("idCentroCosto");
        cot.idSucursal        = rs.getInt("idSucursal");

        cot.seTotaliza    = rs.getInt("SeTotaliza");
        cot.montosBrutos = rs.getInt("MontosBrutos");

        cot.imprimeParcial = rs.getInt("ImprimeParcial");

        cot.envioRepuestos  = rs.getString("envioRepuestos");
        cot.idLiquidador  = rs.getInt("idLiquidador");
        cot.idLugarEntrega= rs.getInt("idLugarEntrega");
        cot.nSiniestro     = rs.getString("nSiniestro");
        cot.patente        = rs.getString("patente");

        cot.obs            = rs.getString("obs");

        cot.detalleExtendido = rs.getInt("detalleExtendido");

        cot.congeladoOK = rs.getInt("congeladoOK");
        cot.frescoOK    = rs.getInt("frescoOK");

        cot.idEstadoEsp = rs.getInt("idEstadoEsp");
        cot.ordenCompra = rs.getString("ordenCompra");
        cot.fechaOC = DateValue.fromResultSet(rs,"fechaOC");

        cot.prefNumero = rs.getString("prefNumero");

        cot.nOTEM = rs.getInt("nOTEM");

        // This runs while rs is still open on the header row; stm is closed only afterwards.
        cot.docsRelacionados   = DteImporter.getDocumentosRelacionados(ed, cot.idDoc);

        stm.close();
        return cot;
    }

    // -----------------
    // update
    // -----------------

    public void updateCotizacion(DbSession ed, Cotizacion detalle) throws AppException {

        // Public entry for editing a stored quotation in one transaction. prepareForSave readies
        // the object, then updateCotizacionData rewrites the header and all child rows.
        try {
            DbHelper.beginTransaction(ed);
            Permisos.checkAccess(ed, 0);

            detalle.prepareForSave();
            updateCotizacionData(ed, detalle);

            DbHelper.commit(ed);
        }
        catch (Exception e) { throw DbHelper.wrapException(ed,e); }
    }

    /**
     * Overwrites the header of an existing, non-annulled quotation and replaces its child rows
     * with those in detalle. idDoc and anulada must match the stored row. When the date or branch
     * changes, both the old and the new pair are checked for date blocking. The DTV branch is
     * moved through DteImporter, then sections, subsections, items and taxes are deleted and
     * inserted again. idCliente, the receptor identity columns, nRevision and nRevisiones are not
     * in the UPDATE, so they keep their stored values.
     */
    static void updateCotizacionData(DbSession ed, Cotizacion detalle)
            throws SQLException, AppException {

        // Leo el antiguo registro
        Cotizacion olddet = loadFull(ed, detalle.numero, detalle.tipoDoc);
        // The stored copy, loaded with its children, is what the checks below compare against.
        if (olddet == null) throw new AppException("YA NO EXISTE la cotización referenciada.");
        if (olddet.anulada== 1) throw new AppException("La cotización referenciada se encuentra ANULADA.");

        // Verifico que no cambie el documento ni su estado de anulación
        if (olddet.idDoc != detalle.idDoc || olddet.anulada != detalle.anulada)
            throw AppException.invalidState();

        // Si cambia la fecha o la sucursal del documento, actualizo el libro anterior y el nuevo
        if (detalle.fechaEmision.compareTo(olddet.fechaEmision) != 0) {
            // A change of fechaEmision is checked for both the new and the old date, each with its
            // own branch, so both the period being entered and the one being left are consulted.
            BlockExceptionService.isDateBlocked(ed, detalle.tipoDoc, detalle.fechaEmision, detalle.idSucursal);
            BlockExceptionService.isDateBlocked(ed, detalle.tipoDoc, olddet.fechaEmision, olddet.idSucursal);
        }
        else if (detalle.idSucursal != olddet.idSucursal) {
            // With the same date but a new idSucursal, both branches are consulted in the same
            // way. When neither date nor branch changes, no block check runs.
            BlockExceptionService.isDateBlocked(ed, detalle.tipoDoc, detalle.fechaEmision, detalle.idSucursal);
            BlockExceptionService.isDateBlocked(ed, detalle.tipoDoc, olddet.fechaEmision, olddet.idSucursal);
        }
        // Actualizo
        DteImporter.updateSucursal(ed, detalle.toDocumentRef(), olddet.idSucursal, detalle.idSucursal);

        // -----------------
        // Actualizo el documento, e inserto los detalles
        // -----------------

        DbHelper.executeUpdate(ed,"UPDATE Cotizacion SET " +
                "FechaEmision='" + DateFormatter.formatDate(detalle.fechaEmision) + "', "+
                "FechaVencimiento='" + DateFormatter.formatDate(detalle.fechaVencimiento) + "', "+
                "Recargo="       + detalle.totales.recargo + ","+
                "Descuento="      + detalle.totales.descuento + ","+
                "Neto="       + detalle.totales.neto + ","+
                "Exento="     + detalle.totales.exento + ","+
                "Iva="        + detalle.totales.iva + ","+
                "ImpAdic="    + detalle.totales.impAdic + ","+
                "Monto="     + detalle.totales.monto + ","+
                "costoNEX="         + detalle.totales.costoNEX + ","+
                "Referencia='"      + sqlText(detalle.referencia) + "',"+
                "Atencion='"       + sqlText(detalle.atencion) + "',"+
                "RE_contacto='"   + sqlText(detalle.receptor.contacto) + "',"+
                "RE_emailContacto='" + sqlText(detalle.receptor.emailContacto) + "',"+
                "RE_fonoContacto='" + sqlText(detalle.receptor.fonoContacto) + "',"+
                "RE_departamento='" + sqlText(detalle.receptor.departamento) + "',"+
                "EstadoProductos='" + sqlText(detalle.estadoProductos) + "',"+
                "CondicionEntrega='" + sqlText(detalle.condicionEntrega) + "',"+
                "LugarEntrega='"    + sqlText(detalle.lugarEntrega) + "',"+
                "entregaInmediata=" + detalle.entregaInmediata + ","+
                "idLiquidador=" + SqlFormat.nullableId(detalle.idLiquidador) + ","+
                "idLugarEntrega=" + SqlFormat.nullableId(detalle.idLugarEntrega) + ","+
                "fechaEntrega="     + SqlFormat.nullableDate(detalle.fechaEntrega) + ","+
                "Comentario='"      + sqlText(detalle.comentario) + "',"+
                "ComentarioConTitulo=" + detalle.comentarioConTitulo + "," +
                "PorcIva="              + detalle.totales.porcIva + "," +
                "IdVendedor="             + detalle.idVendedor + "," +
                "IdCentroCosto="       + detalle.idCentroCosto + "," +
                "Estado="                   + detalle.estado + "," +
                "SeTotaliza="                   + detalle.seTotaliza + "," +
                "MontosBrutos="               + detalle.montosBrutos + "," +
                "nSiniestro='"                    + sqlText(detalle.nSiniestro) + "',"+
                "patente='"                       + sqlText(detalle.patente) + "',"+
                "envioRepuestos='"                + sqlText(detalle.envioRepuestos) + "',"+
                "Obs='"                           + sqlText(detalle.obs) + "',"+
                "PA_CondicionPago='"       + sqlText(detalle.condicionPago) + "', "+
                "PA_FormaPago="                   + detalle.formaPago + ", "+
                "PA_CodigoTerminosPago='"   + sqlText(detalle.codigoTerminosPago) + "', "+
                "PA_DescripcionTerminosPago='" + sqlText(detalle.descripcionTerminosPago) + "', "+
                "PA_DiasPago="               + detalle.diasPago + ", "+
                "PA_MedioPago='"             + sqlText(detalle.medioPago) + "',"+
                "detalleExtendido="     + detalle.detalleExtendido + "," +
                "tipoMoneda="   + detalle.tipoMoneda + ", " +
                "idSucursal="          + detalle.idSucursal + "," +
                "diasPlazoEntrega="          + detalle.diasPlazoEntrega + ", "+
                "ordenCompra='" + sqlText(detalle.ordenCompra) + "',"+
                "fechaOC="        + DateValue.toSql(detalle.fechaOC) + ","+
                "prefNumero='"            + sqlText(detalle.prefNumero) + "'"+
                " WHERE Numero="+detalle.numero);

        // Child rows are cleared before the loop inserts them again, so lines removed from detalle
        // do not survive. Taxes are cleared first because they are keyed to items.
        DbHelper.executeUpdate(ed,"DELETE FROM ImpDetCot WHERE nDoc="+detalle.numero);
        DbHelper.executeUpdate(ed,"DELETE FROM DetalleCot WHERE nDoc="+detalle.numero);
        DbHelper.executeUpdate(ed,"DELETE FROM SubSeccionCot WHERE nDoc="+detalle.numero);
        DbHelper.executeUpdate(ed,"DELETE FROM SeccionCot WHERE nDoc="+detalle.numero);

        // Sections are renumbered on write: the section at list position i is stored as Numero i,
        // starting at 0, whatever seccion.numero held before.
        for (int i=0; i<detalle.secciones.size(); i++) {
            OrderSection seccion = detalle.secciones.get(i);
            DbHelper.executeUpdate(ed,"INSERT INTO SeccionCot (nDoc, "  +
                    "Numero, "     +
                    "Titulo, "    +
                    "Total, "      +
                    "SeTotaliza"   +
                    ") VALUES (" +
                    detalle.numero + ", " +
                    i + ", '"  +
                    sqlText(seccion.titulo) + "', " +
                    seccion.total + ", " +
                    seccion.seTotaliza + ")");
            // Subsections are stored by their 1-based position within their section, so the first
            // one is 1.
            for (int j=0; j<seccion.subSecciones.size(); j++) {
                SubSeccionCot subSeccion = seccion.subSecciones.get(j);
                DbHelper.executeUpdate(ed,"INSERT INTO SubSeccionCot (nDoc, "  +
                        "NSeccion, "     +
                        "Numero, "     +
                        "Titulo, "    +
                        "TipoFormato, "   +
                        "ConColNItem, "   +
                        "ConColCodigo, "   +
                        "ConColDescuento, "   +
                        "ConColUnidad, "    +
                        "precioXDimension"   +
                        ") VALUES (" +
                        detalle.numero + ", " +
                        i           + ", " +
                        (j+1)       + ", " +
                        "'"  + sqlText(subSeccion.titulo) + "', " +
                        subSeccion.tipoFormato+ ", " +
                        subSeccion.conColNItem+ ", " +
                        subSeccion.conColCodigo+ ", " +
                        subSeccion.conColDescuento+ ", " +
                        subSeccion.conColUnidad + ", " +
                        subSeccion.precioXDimension +
                        ")");
                // Items get NItem k+1, also 1-based. A line moved within the list therefore
                // changes its key, and its taxes and stock rows follow it through the same i, j+1,
                // k+1.
                for (int k=0; k<subSeccion.detalles.size(); k++) {
                    DetalleDocumento d = (DetalleDocumento)subSeccion.detalles.get(k);
                    // factorDescuento is -1 for items of tipo 2 and 1 for every other tipo.
                    int factor = (d.tipo == 2?-1:1);
                    // DescripcionNorm stores Util.normalize of the description alongside the raw
                    // text.
                    DbHelper.executeUpdate(ed,"INSERT INTO DetalleCot (nDoc, " +
                            "NSeccion, "               +
                            "NSubSeccion, "            +
                            "NItem, "                +
                            "Cantidad, "               +
                            "CantidadM2, "             +
                            "Ancho, "                  +
                            "Alto, "                   +
                            "Sustrato, "               +
                            "DimensionM2Directa, "     +
                            "Dimensiones, "            +
                            "TipoDimensiones, "        +
                            "IdProducto, "             +
                            "Codigo, "                 +
                            "Unidad, "                 +
                            "Descripcion, "            +
                            "DescripcionNorm, "        +
                            "Precio, "                 +
                            "PrecioEnPorc, "           +
                            "PrecioSobreQue, "         +
                            "PorcDescuento, "          +
                            "MontoDescuento, "         +
                            "PrecioTotal, "            +
                            "Exento, "                 +
                            "Tipo, "                   +
                            "PrecioBruto, "            +
                            "PrecioNEX, "              +
                            "PrecioTotalBruto, "       +
                            "PrecioTotalNEX, "         +
                            "descripcionExtensa,"      +
                            "URLFichaTecnica,"             +
                            "idProveedor, "            +
                            "costoNEX, "               +
                            "costoTotalNEX, "          +
                            "idSustrato, "               +
                            "nColores, "                 +
                            "conBarniz, "                +
                            "precioXDimension, "         +
                            "impAbrev, "                 +
                            "factorDescuento"            +
                            ") VALUES (" +
                            detalle.numero + ", " +
                            i + ", " +
                            (j+1) + ", " +
                            (k+1) + ", " +
                            d.cantidad + ", " +
                            d.cantidadM2 + ", " +
                            d.width + ", " +
                            d.alto + ", " +
                            "'" + sqlText(d.sustrato) + "', " +
                            d.dimensionM2Directa + ", " +
                            "'" + sqlText(d.dimensiones) + "', " +
                            d.tipoDimensiones + ", " +
                            d.idProducto + ", " +
                            "'" + sqlText(d.codigo) + "', "+
                            "'" + sqlText(d.unidad) + "', "+
                            "'" + sqlText(d.descripcion) + "', "+
                            "'" + sqlText(Util.normalize(d.descripcion)) + "',"+
                            d.precio + ", " +
                            d.precioEnPorc + ", " +
                            d.precioSobreQue + ", " +
                            d.porcDescuento + ", " +
                            d.montoDescuento + ", " +
                            d.precioTotal + "," +
                            d.infoImpuestos.exento + ", "+
                            d.tipo + "," +
                            d.precioBruto + "," +
                            d.precioNEX + "," +
                            d.precioTotalBruto + "," +
                            d.precioTotalNEX+ "," +
                            "'"+sqlText(d.descripcionExtensa)+"'"+","+
                            "'"+sqlText(d.urlFichaTecnica)+"'"+","+
                            SqlFormat.nullableId(d.idProveedor) + "," +
                            d.costoNex + "," +
                            d.costoTotalNEX + "," +
                            SqlFormat.nullableId(d.idSustrato) + "," +
                            d.nColores + "," +
                            d.conBarniz + "," +
                            d.precioXDimension + "," +
                            d.impAbrev + "," +
                            factor +
                            ")");

                    // Inserto los impuestos
                    for (int m=0; m<d.infoImpuestos.impuestos.size(); m++) {
                        // Taxes are written with the same section, subsection and item keys as
                        // their item, so loadFull can match them back to it.
                        ImpuestoDetalle impuesto = (ImpuestoDetalle)d.infoImpuestos.impuestos.get(m);
                        DbHelper.executeUpdate(ed,"INSERT INTO ImpDetCot (nDoc, " +
                                "NSeccion, "           +
                                "NSubSeccion, "        +
                                "NItem, "              +
                                "IdImpuesto, "         +
                                "CodigoSII, "          +
                                "Nombre, "             +
                                "Porcentaje) VALUES (" +
                                detalle.numero + ", " +
                                i + ", " +
                                (j+1) + ", " +
                                (k+1) + ", " +
                                impuesto.idImpuesto + ", "      +
                                "'" + sqlText(impuesto.codigoSII) + "', "       +
                                "'" + sqlText(impuesto.nombre) + "', "  +
                                impuesto.porcentaje +
                                ")");
                    }

                    // Stock breakdown rows keep the nSubItem held by the object rather than taking
                    // a list position.
                    for (int m=0; m<d.detalleStock.size(); m++) {
                        DetalleStock prod = d.detalleStock.get(m);
                        DbHelper.executeUpdate(ed,"INSERT INTO DetalleStockCot (nDoc, " +
                                "nSeccion, "                             +
                                "nSubSeccion, "                          +
                                "nItem, "                              +
                                "nSubItem, "                           +
                                "cantidad, "                           +
                                "idProducto, "+
                                "idBodega" +
                                ") VALUES (" +
                                detalle.numero + ", " +
                                i + ", " +
                                (j+1) + ", " +
                                (k+1) + ", " +
                                prod.nSubItem + "," +
                                prod.cantidad + ", " +
                                prod.idProducto + "," +
                                prod.idBodega +
                                ")");
                    }
                }
            }
        }

    }

    // -----------------
    // delete
    // -----------------

    public void deleteCotizacion(DbSession ed, long numero, int tipo) throws AppException {
        // Removes a quotation, its revisions and its DTV entry in one transaction. It refuses when
        // Permisos.isDenied is true for 7017.
        try {
            DbHelper.beginTransaction(ed);
            Permisos.checkAccess(ed, 0);

            if (Permisos.isDenied(ed, 7017))
                throw new AppException("No tiene permiso para eliminar cotizaciones.");

            deleteCotizacionData(ed, numero, tipo);

            DbHelper.commit(ed);
        }
        catch (Exception e) { throw DbHelper.wrapException(ed,e); }
    }

    /**
     * Deletes the live quotation and every archived revision of it. The header is read first for
     * its date, branch and document, and the block check runs before anything is removed. Child
     * tables are cleared before the header, and the DTV row is removed last through DteImporter,
     * using the header read at the start.
     */
    static void deleteCotizacionData(DbSession ed, long numero, int tipo)
            throws SQLException, AppException {

        // ----------------
        // Borro una cotizacion existente
        // ----------------

        // Actualizo el libro
        Cotizacion head = loadHeader(ed, numero, tipo);
        // This consults the stored date and branch, since there are no new values on a delete.
        BlockExceptionService.isDateBlocked(ed, head.tipoDoc, head.fechaEmision, head.idSucursal);

        // Elimino todas sus revisiones
        deleteRevisions(ed, numero, tipo);

        // Elimino la cotizacion actual
        DbHelper.executeUpdate(ed,"DELETE FROM DetalleStockCot WHERE nDoc="+numero);
        DbHelper.executeUpdate(ed,"DELETE FROM ImpDetCot WHERE nDoc="+numero);
        DbHelper.executeUpdate(ed,"DELETE FROM DetalleCot WHERE nDoc="+numero);
        DbHelper.executeUpdate(ed,"DELETE FROM SubSeccionCot WHERE nDoc="+numero);
        DbHelper.executeUpdate(ed,"DELETE FROM SeccionCot WHERE nDoc="+numero);
        DbHelper.executeUpdate(ed,"DELETE FROM Cotizacion WHERE numero="+numero);

        // head was read before the deletes, so its idDoc and branch are still available here.
        DteImporter.deleteDocumento(ed, head.toDocumentRef(), head.idSucursal);
    }

    /**
     * Removes every archived revision of a quotation and resets the live row's revision counters
     * to zero. Revisions sit at -100*numero minus the revision, so for numero 25 the range is
     * -2599 through -2500. Each child table is cleared with the same range before the headers are.
     */
    static void deleteRevisions(DbSession ed, long numero, int tipo) throws SQLException {
        // Las revisiones se guardan con numero entre -100*(numero+1) (excluido) y -100*numero
        DbHelper.executeUpdate(ed,"DELETE FROM ImpDetCot WHERE (nDoc<=" + (-100*numero) + " AND nDoc>" + (-100*(numero+1)) + ")");
        DbHelper.executeUpdate(ed,"DELETE FROM DetalleCot WHERE (nDoc<=" + (-100*numero) + " AND nDoc>" + (-100*(numero+1)) + ")");
        DbHelper.executeUpdate(ed,"DELETE FROM SubSeccionCot WHERE (nDoc<=" + (-100*numero) + " AND nDoc>" + (-100*(numero+1)) + ")");
        DbHelper.executeUpdate(ed,"DELETE FROM SeccionCot WHERE (nDoc<=" + (-100*numero) + " AND nDoc>" + (-100*(numero+1)) + ")");
        DbHelper.executeUpdate(ed,"DELETE FROM Cotizacion WHERE (numero<=" + (-100*numero) + " AND numero>" + (-100*(numero+1)) + ")");
        // The live row keeps its positive number and only its counters are zeroed. If that row is
        // absent, the UPDATE simply matches nothing.
        DbHelper.executeUpdate(ed,"UPDATE Cotizacion SET nRevision=0, nRevisiones=0 WHERE numero=" + numero);
    }

    /**
     * Stores guia in the quotation's nOTEM column. It first checks that the quotation exists and
     * is not annulled, that the internal guide exists and is not annulled, and that both belong to
     * the same client.
     */
    public void linkGuiaInterna(DbSession ed, long coti, int guia) throws AppException {
        try {
            DbHelper.beginTransaction(ed);
            Permisos.checkAccess(ed, 0);
            Cotizacion cot = loadFull(ed,coti, DocumentType.COTIZACION);
            if (cot == null) throw new AppException("La Cotización N°"+coti+" YA NO EXISTE");
            if (cot.anulada  == 1) throw new AppException("La Cotización N°"+coti+" está ANULADA");

            GuiaInterna header= GuiaInternaService.loadGuia(ed,guia);
            if (header == null || header.anulada == 1)
                throw new AppException("La Guía Interna N°"+guia+" NO EXISTE o está ANULADA");
            if (cot.idCliente != header.idCliente) throw new AppException("El cliente NO COINCIDE");

            DbHelper.executeUpdate(ed, "UPDATE Cotizacion SET nOTEM="+guia+" WHERE numero="+coti);
            DbHelper.commit(ed);
        }
        catch (Exception e) { throw DbHelper.wrapException(ed,e); }
    }

    /**
     * Saves a quotation either as a new one with the next folio (esPresupuesto false) or as a new
     * version of the existing quotation with that number (esPresupuesto true), in one transaction.
     * A positive idOp makes the call repeatable: if a row with that idOp already exists, its
     * reference is returned and nothing is written. The returned CotizacionRef carries the
     * registration date and time, idDoc, number and revision.
     */
    public CotizacionRef saveCotizacion(DbSession ed, Cotizacion detalle, boolean esPresupuesto)
            throws AppException {
        // Si el documento tiene ID de operacion, revisamos si ya existe,
        // y en tal caso entregamos el resultado existente.

        try {
            DbHelper.beginTransaction(ed);
            Permisos.checkAccess(ed, 0);

            detalle.prepareForSave();
            detalle.tipoDoc = DocumentType.COTIZACION;

            if (detalle.idOp > 0) {
                DataTable dt = DbHelper.queryTable(ed,"SELECT numero, idDoc, fechaRegistro, horaRegistro, "+
                        "nRevision FROM Cotizacion "+
                        "WHERE idOp="+detalle.idOp);
                if (dt.rowCount() > 0)
                {
                    // The stored registration date and time, idDoc, number and revision are
                    // returned, so a repeated call gets the same answer as the first one.
                    CotizacionRef response = new CotizacionRef(dt.getDate(0,2), dt.getTime(0,3), dt.getInt(0,1));
                    response.numero = dt.getLong(0,0);
                    response.nRevision = dt.getInt(0,4);
                    // Commits and returns before any write takes place.
                    DbHelper.commit(ed);
                    return response;
                }
            }

            if (!esPresupuesto) {
                // The candidate folio is the last folio for this document type plus one. It is
                // then aligned to the configured start and step.
                detalle.numero = FolioManager.getLastFolio(ed, detalle.tipoDoc) + 1;

                // Ajusto el folio al inicio e incremento configurados
                int iniCot = CodigoSecuencia.loadIniFolioCot(ed);
                int incCot = CodigoSecuencia.loadIncFolioCot(ed);
                // A candidate at or below the configured start is replaced by the start; for
                // example, last folio 40 with start 100 gives 100.
                if (iniCot >= detalle.numero) detalle.numero = iniCot;
                else if (incCot != 1) {
                    long i = iniCot;
                    // Integer division rounds the distance down to whole steps, and the empty loop
                    // then moves up one step if needed. The result is the first start+n*step at or
                    // above the candidate. Example: start 100, step 10 and candidate 105 give
                    // i=100, then 110; a candidate of 120 stays 120. A step of 1 skips this branch
                    // and keeps the candidate.
                    i+=((detalle.numero-iniCot)/incCot)*incCot;
                    for (; i < detalle.numero; i+=incCot) {}
                    detalle.numero = i;
                }

                // Reviso que la guia interna no tenga una cotización
                if (detalle.nOTEM > 0 &&
                        DbHelper.exists(ed,"SELECT numero FROM Cotizacion WHERE nOTEM="+
                        detalle.nOTEM+" AND numero>0"))
                    throw new AppException("La Guía interna "+detalle.nOTEM+" YA TIENE COTIZACIÓN");

                // The nOTEM check just above looks only at live quotations (numero>0), so archived
                // revisions that hold the same guide do not block it.
                insertCotizacion(ed, detalle);
            }
            else {
                final String msgNoExiste = "YA NO EXISTE la Cotización N°"+detalle.numero+".";

                // Reviso que la cotizacion exista y guardo su revision como base
                final Cotizacion headerCot = loadFull(ed, detalle.numero, detalle.tipoDoc);
                // In this branch detalle.numero must already name a stored quotation. That stored
                // tree supplies the current revision and idDoc.
                if (headerCot == null) throw new AppException(msgNoExiste);

                // Cuando se usa numeración de revisiones, se registra una nueva revisión
                if (CodigoSecuencia.loadUsarNRevisionCot(ed) == 1) {

                    // Both counters advance by one from the stored row; for example, stored
                    // revision 2 with 2 revisions gives 3 and 3.
                    detalle.nRevision = headerCot.nRevision+1;
                    detalle.nRevisiones = headerCot.nRevisiones+1;

                    // Each revision is folded into -100*numero-revision, and revision 100 of
                    // quotation 25 would be -2600, which is revision 0 of 26. So the hundredth
                    // revision is refused.
                    if (detalle.nRevision == 100)
                        throw new AppException("No se puede más de 99 revisiones, límite ya cumplido.");

                    // The current row is archived under this number before the new version takes
                    // the positive number; for example, quotation 25 at revision 2 moves to -2502.
                    long numeroIntermedio = -100*headerCot.numero-headerCot.nRevision;

                    // Asigno a la ultima entrada el ID intermedio
                    DbHelper.executeUpdate(ed, "UPDATE Cotizacion SET numero=" + numeroIntermedio + " WHERE numero=" + detalle.numero);

                    // Inserto la nueva revision
                    insertCotizacion(ed, detalle);

                    // Paso las relaciones de la cotización padre a la nueva revision
                    DbHelper.executeUpdate(ed,"UPDATE DocRelV SET idDoc="+detalle.idDoc+" WHERE idDoc="+headerCot.idDoc);
                    // DocRelV links in both directions move from the parent's idDoc to the one
                    // just created by insertCotizacion, so the live version carries the relations.
                    DbHelper.executeUpdate(ed,"UPDATE DocRelV SET idDocRel="+detalle.idDoc+" WHERE idDocRel="+headerCot.idDoc);

                    // Y asigno a esta nueva revision el documento del padre
                    DbHelper.executeUpdate(ed,"UPDATE Cotizacion SET idDoc=NULL WHERE idDoc="+headerCot.idDoc);
                    // With the archived row's idDoc already cleared, the parent's DTV row can be
                    // deleted, and the DTV row created for the new version is then renamed to the
                    // parent's id.
                    DbHelper.executeUpdate(ed,"DELETE FROM DTV WHERE id="+headerCot.idDoc);
                    DbHelper.executeUpdate(ed,"UPDATE DTV SET id="+headerCot.idDoc+" WHERE id="+detalle.idDoc);
                    // From here on, the in-memory object and the returned reference carry the
                    // parent's idDoc.
                    detalle.idDoc = headerCot.idDoc;

                    // Actualizo el total de revisiones en todas las revisiones
                    long iniRev = -100*detalle.numero-99;
                    // The range -100*numero-99 through -100*numero covers every archived revision,
                    // for example -2599 to -2500 for 25. The live row already got the new count
                    // from its insert.
                    long finRev = -100*detalle.numero;
                    DbHelper.executeUpdate(ed,"UPDATE Cotizacion SET nRevisiones=" + detalle.nRevisiones + " WHERE "+
                            "numero>="+iniRev+" AND numero<="+finRev);
                }
                else {
                    // Without revision numbering, the old revisions are dropped and the quotation
                    // is overwritten in place with its revision counters at zero.
                    deleteRevisions(ed, detalle.numero, detalle.tipoDoc);
                    detalle.nRevisiones = 0;
                    detalle.nRevision = 0;
                    // updateCotizacionData leaves the client, the receptor identity, the
                    // registration stamp and idOp untouched, so the UPDATE below writes them
                    // separately.
                    updateCotizacionData(ed, detalle);

                    // Actualizo cliente, receptor y datos de registro
                    Timestamp ts = new Timestamp();
                    // Registration date and time are stamped again with the current moment, and
                    // idOp and prefNumero are written along with the client data.
                    DbHelper.executeUpdate(ed,"UPDATE Cotizacion SET "+
                            "idCliente="+detalle.idCliente+","+
                            "RE_rut='"+sqlText(detalle.receptor.rut)+"'"+","+
                            "RE_nombre='"+sqlText(detalle.receptor.nombre)+"'"+","+
                            "RE_direccion='"+sqlText(detalle.receptor.direccion)+"'"+","+
                            "RE_comuna='"+sqlText(detalle.receptor.comuna)+"'"+","+
                            "RE_ciudad='"+sqlText(detalle.receptor.ciudad)+"'"+","+
                            "RE_fono='"+sqlText(detalle.receptor.fono)+"'"+","+
                            "RE_fax='"+sqlText(detalle.receptor.fax)+"'"+","+
                            "fechaRegistro='"+ts.date().toDbDate()+"'"+","+
                            "horaRegistro="+ts.time().toDbTime()+","+
                            "idOp="+detalle.idOp+","+
                            "prefNumero='"+sqlText(detalle.prefNumero)+"'"+
                            " WHERE numero="+detalle.numero);
                }
            }
            // Built after every branch, so it reports the final number, idDoc and revision.
            CotizacionRef dtf = new CotizacionRef(detalle.fechaRegistro,detalle.horaRegistro,detalle.idDoc,detalle.numero,detalle.nRevision);
            DbHelper.commit(ed);
            return dtf;
        }
        catch (Exception e) { throw DbHelper.wrapException(ed,e); }
    }

    /**
     * Inserts a complete new quotation (header, sections, subsections, items, taxes and stock
     * breakdown), then notifies users who asked for quotation notices. Before the header INSERT it
     * forces tipoDoc to COTIZACION, consults the date block, assigns the default special status,
     * creates the DTV document to obtain idDoc and stamps the registration time. The caller owns
     * the transaction. detalle is changed in place with the new idDoc, idEstadoEsp and timestamps.
     */
    static void insertCotizacion(DbSession ed, Cotizacion detalle)
            throws SQLException, AppException {
        // ------------------
        // Guardo una Cotizacion
        // ------------------

        detalle.tipoDoc = DocumentType.COTIZACION;

        // Actualizo el libro
        BlockExceptionService.isDateBlocked(ed, detalle.tipoDoc, detalle.fechaEmision, detalle.idSucursal);

        // Any idEstadoEsp on the incoming object is replaced by the configured default.
        detalle.idEstadoEsp   = QuoteStatusService.queryDefaultStatusId(ed);

        detalle.prepareInsert();
        // idDoc must exist before the header INSERT, because the header row stores it.
        detalle.idDoc= DteImporter.insertDocumento(ed, detalle.toDocumentRef(),detalle.idSucursal);

        // One Timestamp supplies both the date and the time, so they belong to the same instant.
        Timestamp ts = new Timestamp();
        detalle.fechaRegistro = ts.date();
        detalle.horaRegistro = ts.time();
        // Text columns pass through sqlText, which doubles single quotes. Optional ids and dates
        // go through the SqlFormat helpers and DateValue.toSql instead of being concatenated raw.
        DbHelper.executeUpdate(ed,"INSERT INTO Cotizacion (Numero, " +
                "IdDoc, "        +
                "FechaEmision, "        +
                "FechaVencimiento, "    +
                "IdCliente, "      +
                "Recargo, "          +
                "Descuento, "        +
                "Neto, "             +
                "Exento, "           +
                "Iva, "              +
                "ImpAdic, "          +
                "Monto, "            +
                "costoNEX, "         +
                "SeTotaliza, "       +
                "Referencia, "       +
                "nSiniestro, "         +
                "Patente, "            +
                "envioRepuestos, "     +
                "RE_rut, "           +
                "RE_nombre, "        +
                "RE_direccion, "     +
                "RE_comuna, "        +
                "RE_ciudad, "        +
                "RE_fono, "          +
                "RE_fax, "           +
                "RE_contacto, "      +
                "RE_emailContacto, "      +
                "RE_fonoContacto, "      +
                "RE_departamento, "      +
                "idSucursalCliente, "    +
                "Atencion, "         +
                "EstadoProductos, "  +
                "CondicionEntrega, " +
                "LugarEntrega, "     +
                "EntregaInmediata, " +
                "idLiquidador, " +
                "idLugarEntrega, " +
                "fechaEntrega, "       +
                "comentario, "       +
                "ComentarioConTitulo, " +
                "PorcIva, "+
                "IdVendedor, "+
                "IdCentroCosto, "+
                "estado, "+
                "MontosBrutos, "+
                "ImprimeParcial, "+
                "obs, "+
                "codigoISO, "+
                "nRevision, "+
                "nRevisiones, "+
                "detalleExtendido, "+
                "tipoMoneda, " +
                "PA_CondicionPago, " +
                "PA_FormaPago, " +
                "PA_CodigoTerminosPago, " +
                "PA_DescripcionTerminosPago, " +
                "PA_DiasPago, "  +
                "PA_MedioPago, " +
                "idSucursal, "+
                // La fecha de creacion del documento
                "fechaRegistro, " +
                "horaRegistro, " +
                "diasPlazoEntrega, " +
                "congeladoOK, " +
                "frescoOK, " +
                "idEstadoEsp, " +
                "ordenCompra, " +
                "fechaOC, " +
                "chequeContraEnt, " +
                "idOp, " +
                "prefNumero, " +
                "nOTEM" +
                ") VALUES ("     +
                detalle.numero  + "," +
                detalle.idDoc         + "," +
                "'"    + DateFormatter.formatDate(detalle.fechaEmision) + "'," +
                "'"+DateFormatter.formatDate(detalle.fechaVencimiento) + "',"+
                detalle.idCliente                     + "," +
                detalle.totales.recargo                  + "," +
                detalle.totales.descuento                  + "," +
                detalle.totales.neto                  + "," +
                detalle.totales.exento                  + "," +
                detalle.totales.iva                  + "," +
                detalle.totales.impAdic                  + "," +
                detalle.totales.monto                 + "," +
                detalle.totales.costoNEX                  + "," +
                detalle.seTotaliza             + "," +
                "'"    + sqlText(detalle.referencia)             + "','"+
                sqlText(detalle.nSiniestro)                            + "','"+
                sqlText(detalle.patente)                           + "','"+
                sqlText(detalle.envioRepuestos)                    + "','"+
                sqlText(detalle.receptor.rut) + "'," +
                "'"    + sqlText(detalle.receptor.nombre)          + "'," +
                "'"    + sqlText(detalle.receptor.direccion)       + "'," +
                "'"    + sqlText(detalle.receptor.comuna)         + "'," +
                "'"    + sqlText(detalle.receptor.ciudad)         + "'," +
                "'"    + sqlText(detalle.receptor.fono)           + "'," +
                "'"    + sqlText(detalle.receptor.fax)            + "'," +
                "'"    + sqlText(detalle.receptor.contacto)         + "'," +
                "'"    + sqlText(detalle.receptor.emailContacto)    + "'," +
                "'"    + sqlText(detalle.receptor.fonoContacto)    + "'," +
                "'"    + sqlText(detalle.receptor.departamento)    + "'," +
                SqlFormat.nullableId(detalle.receptor.idSucursalCliente) + "," +
                "'"    + sqlText(detalle.atencion)       + "'," +
                "'"    + sqlText(detalle.estadoProductos)    + "'," +
                "'"    + sqlText(detalle.condicionEntrega)+"'," +
                "'"    + sqlText(detalle.lugarEntrega)       + "',"+
                detalle.entregaInmediata + ","+
                SqlFormat.nullableId(detalle.idLiquidador) + "," +
                SqlFormat.nullableId(detalle.idLugarEntrega) + "," +
                SqlFormat.nullableDate(detalle.fechaEntrega) + "," +
                "'"+sqlText(detalle.comentario)+"'," +
                detalle.comentarioConTitulo+","+
                detalle.totales.porcIva +","+
                detalle.idVendedor +","+
                detalle.idCentroCosto +","+
                detalle.estado +","+
                detalle.montosBrutos +","+
                detalle.imprimeParcial +","+
                "'"+sqlText(detalle.obs)+"',"+
                "'"+sqlText(detalle.codigoISO)  +"'," +
                detalle.nRevision   + "," +
                detalle.nRevisiones+ "," +
                detalle.detalleExtendido+","+
                detalle.tipoMoneda +","+
                "'"+sqlText(detalle.condicionPago)+"', " +
                detalle.formaPago + ", "+
                "'"+sqlText(detalle.codigoTerminosPago)+"', " +
                "'"+sqlText(detalle.descripcionTerminosPago)+"', " +
                detalle.diasPago+ ", "+
                "'"+sqlText(detalle.medioPago)+"',"+
                detalle.idSucursal+","+
                detalle.fechaRegistro.toDbDate()+","+
                detalle.horaRegistro.toDbTime()+","+
                detalle.diasPlazoEntrega+","+
                detalle.congeladoOK+","+
                detalle.frescoOK   +","+
                detalle.idEstadoEsp + "," +
                "'"+sqlText(detalle.ordenCompra)+"',"+
                DateValue.toSql(detalle.fechaOC) + "," +
                detalle.chequeContraEnt + "," +
                detalle.idOp + "," +
                "'"+sqlText(detalle.prefNumero)+"',"+
                SqlFormat.nullableId(detalle.nOTEM) +
                ")");

        // Keys follow the same scheme as updateCotizacionData: section i from 0, subsection j+1
        // and item k+1. Both writers therefore produce rows that loadFull reads back the same way.
        for (int i=0; i<detalle.secciones.size(); i++) {
            OrderSection seccion = detalle.secciones.get(i);
            // Inserto las secciones del item
            DbHelper.executeUpdate(ed,"INSERT INTO SeccionCot (nDoc, "  +
                    "Numero, "     +
                    "Titulo, "    +
                    "Total, "      +
                    "SeTotaliza"   +
                    ") VALUES (" +
                    detalle.numero + ", " +
                    i + ", "           +
                    "'" + sqlText(seccion.titulo) +"', "      +
                    seccion.total + ", "     +
                    seccion.seTotaliza   +
                    ")");

            // Inserto las subsecciones de la seccion
            for (int j=0; j<seccion.subSecciones.size(); j++) {
                SubSeccionCot subSeccion = seccion.subSecciones.get(j);

                // NSeccion is the section's list position i, the same value just written as the
                // section's Numero.
                DbHelper.executeUpdate(ed,"INSERT INTO SubSeccionCot (nDoc, "+
                        "NSeccion, "    +
                        "Numero, "    +
                        "Titulo, "    +
                        "TipoFormato, "   +
                        "ConColNItem, "   +
                        "ConColCodigo, "   +
                        "ConColDescuento, "   +
                        "ConColUnidad, "    +
                        "precioXDimension"   +
                        ") VALUES (" +
                        detalle.numero + ", " +
                        i + ", "  +
                        (j+1) + ", "+
                        "'"   + sqlText(subSeccion.titulo) + "'," +
                        subSeccion.tipoFormato+ ", "+
                        subSeccion.conColNItem+ ", "+
                        subSeccion.conColCodigo+ ", "+
                        subSeccion.conColDescuento+ ", "+
                        subSeccion.conColUnidad + ","+
                        subSeccion.precioXDimension +
                        ")");

                for (int k=0; k<subSeccion.detalles.size(); k++) {
                    DetalleDocumento d = (DetalleDocumento)subSeccion.detalles.get(k);
                    // factorDescuento is -1 for tipo 2 and 1 otherwise, as in the update path.
                    int factor = (d.tipo == 2?-1:1);

                    // DescripcionNorm stores Util.normalize of the description, next to the raw
                    // description.
                    DbHelper.executeUpdate(ed,"INSERT INTO DetalleCot (nDoc, "+
                            "NSeccion, "   +
                            "NSubSeccion, "+
                            "NItem, "    +
                            "Cantidad, "+
                            "CantidadM2, "+
                            "Ancho, "+
                            "Alto, "+
                            "Sustrato, "+
                            "DimensionM2Directa, "+
                            "Dimensiones, "   +
                            "TipoDimensiones, "   +
                            "IdProducto, "   +
                            "Codigo, "     +
                            "codigoBarras, " +
                            "codigoCli, " +
                            "Unidad, "   +
                            "Descripcion, "   +
                            "DescripcionNorm, "   +
                            "Precio, "+
                            "PrecioEnPorc, "+
                            "PrecioSobreQue, "+
                            "PorcDescuento, "   +
                            "MontoDescuento, "   +
                            "drEnPesos, " +
                            "PrecioTotal, "   +
                            "Exento, "+
                            "Tipo, "   +
                            "PrecioBruto, "+
                            "PrecioNEX, "+
                            "PrecioTotalBruto, "+
                            "PrecioTotalNEX, "+
                            "descripcionExtensa," +
                            "URLFichaTecnica,"   +
                            "idProveedor, " +
                            "costoNEX, "+
                            "costoTotalNEX, "+
                            "idSustrato, "+
                            "nColores, "+
                            "conBarniz, "+
                            "precioXDimension, "+
                            "impAbrev, "+
                            "factorDescuento"+
                            ") VALUES (" +
                            detalle.numero + ", " +
                            i + ", " +
                            (j+1) + ", "          +
                            (k+1) + ", "          +
                            d.cantidad + ", "          +
                            d.cantidadM2 + ", "          +
                            d.width + ", "          +
                            d.alto + ", "          +
                            "'"+sqlText(d.sustrato)+"', "+
                            d.dimensionM2Directa + ","+
                            "'"+sqlText(d.dimensiones) + "', "  +
                            d.tipoDimensiones + ", "  +
                            d.idProducto + ", "  +
                            "'" + sqlText(d.codigo) + "', "  +
                            "'" + sqlText(d.codigoBarras)+ "',"  +
                            "'"   + sqlText(d.codigoCli) + "'," +
                            "'" + sqlText(d.unidad) + "', "  +
                            "'" + sqlText(d.descripcion) + "', " +
                            "'" + sqlText(Util.normalize(d.descripcion)) + "'," +
                            d.precio + ", "  +
                            d.precioEnPorc + ", "+
                            d.precioSobreQue + ", "  +
                            d.porcDescuento+", "  +
                            d.montoDescuento+ "," +
                            d.drEnPesos + "," +
                            d.precioTotal+", "+
                            d.infoImpuestos.exento + ", "       +
                            d.tipo + "," +
                            d.precioBruto + "," +
                            d.precioNEX + "," +
                            d.precioTotalBruto + "," +
                            d.precioTotalNEX+ "," +
                            "'"+sqlText(d.descripcionExtensa)+"'"+","+
                            "'"+sqlText(d.urlFichaTecnica)+"'"+","+
                            SqlFormat.nullableId(d.idProveedor) + "," +
                            d.costoNex + "," +
                            d.costoTotalNEX + "," +
                            SqlFormat.nullableId(d.idSustrato) + "," +
                            d.nColores + "," +
                            d.conBarniz + "," +
                            d.precioXDimension + "," +
                            d.impAbrev + "," +
                            factor +
                            ")");

                    // Inserto los impuestos
                    for (int m=0; m<d.infoImpuestos.impuestos.size(); m++) {
                        ImpuestoDetalle impuesto = (ImpuestoDetalle)d.infoImpuestos.impuestos.get(m);

                        // Each tax row reuses its item's three keys, so it is found again by
                        // loadFull's per-item query.
                        DbHelper.executeUpdate(ed,"INSERT INTO ImpDetCot (nDoc, "+
                                "NSeccion, "   +
                                "NSubSeccion, "+
                                "NItem, "    +
                                "IdImpuesto, "+
                                "CodigoSII, "    +
                                "Nombre, "   +
                                "Porcentaje" +
                                ") VALUES (" +
                                detalle.numero + ", "  +
                                i + ", "      +
                                (j+1) + ", "        +
                                (k+1) + ", "        +
                                impuesto.idImpuesto + ", "   +
                                "'"+sqlText(impuesto.codigoSII) + "', "  +
                                "'"+sqlText(impuesto.nombre) + "', " +
                                impuesto.porcentaje + ")"
                        );
                    }

                    for (int m=0; m<d.detalleStock.size(); m++) {
                        DetalleStock prod = d.detalleStock.get(m);
                        DbHelper.executeUpdate(ed,"INSERT INTO DetalleStockCot (nDoc, " +
                                "nSeccion, "                             +
                                "nSubSeccion, "                          +
                                "nItem, "                              +
                                "nSubItem, "                           +
                                "cantidad, "                           +
                                "idProducto, "+
                                "idBodega" +
                                ") VALUES (" +
                                detalle.numero + ", " +
                                i + ", " +
                                (j+1) + ", " +
                                (k+1) + ", " +
                                prod.nSubItem + "," +
                                prod.cantidad + ", " +
                                prod.idProducto +","+
                                prod.idBodega +
                                ")");
                    }
                }
            }
        }

        // Envio aviso a los usuarios de ventas que reciben avisos de cotizaciones
        DataTable dtAvisaCot = DbHelper.queryTable(ed,"SELECT a.nick"+
                " FROM Usuario a"+
                " WHERE a.inactivo=0"+
                " AND a.avisoCot=1");

        // When no active user has avisoCot set, nothing more is read. Otherwise the client name is
        // looked up once and used for every message.
        if (dtAvisaCot.rowCount() > 0)
        {
        	String nombreCliente = ClienteServicio.consultarNombre(ed, detalle.idCliente);
            for (int i=0; i<dtAvisaCot.rowCount(); i++)
            {
                // The nick comes back as an Object and is turned into a String by concatenation,
                // so a null nick would become the text null.
                String paraNick   = ""+dtAvisaCot.getValue(i,0);
                // The user saving the quotation never gets a notice; nicks are compared
                // case-insensitively.
                if (paraNick.equalsIgnoreCase(ed.user)) continue;
                // Only users for whom Permisos.hasPermission is true for 750 or 754 are notified.
                // The ternary just returns the same boolean.
                boolean esVendedor  = (Permisos.hasPermission(ed, paraNick, 750) ||
                                            Permisos.hasPermission(ed, paraNick, 754)?true:false);
                if (!esVendedor)continue;

                // The message names the number and the client, and carries the number, document
                // type and client id for the recipient.
                MensajeAviso avisoCot = new MensajeAviso("Nueva Cotización N°"+detalle.numero+" a cliente "+nombreCliente,
                        paraNick, 1, detalle.numero, detalle.tipoDoc,detalle.idCliente);
                // Each message is written through the same session ed as the quotation.
                MessageService.insert(ed, avisoCot);
            }
        }
    }

    /**
     * Reserves number nd by inserting an annulled placeholder quotation, after refusing a number
     * that is already present. It then records nd with FolioManager for document type ti. fc
     * serves as both the issue date and the due date.
     */
    public void createCotizacion(DbSession ed, long nd, int ti, DateValue fc, int idSucursal)
            throws AppException {
        try {
            DbHelper.beginTransaction(ed);
            Permisos.checkAccess(ed, 0);

            if (DbHelper.exists(ed,"SELECT * FROM Cotizacion WHERE Numero="+nd))
                throw new AppException("YA EXISTE una "+DocumentType.getNombre(ti)+" N°"+nd+" registrada.");

            insertCotizacionRow(ed, nd, ti, fc, idSucursal);

            FolioManager.updateLastFolio(ed, ti, -1, nd);

            DbHelper.commit(ed);
        }
        catch (Exception e) { throw DbHelper.wrapException(ed,e); }
    }

    /**
     * Creates the DTV document and a bare Cotizacion row with Anulada=1, using fc for both dates.
     * Columns not listed take whatever the table provides. It is used both to reserve numbers and
     * to annul, where it leaves a placeholder under the old number.
     */
    static void insertCotizacionRow(DbSession ed, long nd, int ti, DateValue fc, int idSucursal)
            throws SQLException {
        int dt = DteImporter.insertDocumento(ed,
                new DocumentRef(nd,ti,fc), idSucursal);

        // Inserto el encabezado como anulado
        DbHelper.executeUpdate(ed,"INSERT INTO Cotizacion (Numero, "   +
                "IdDoc, "           +
                "FechaEmision, "    +
                "FechaVencimiento, "   +
                "idSucursal, "      +
                "Anulada"       +
                ") VALUES (" + nd + ","
                + dt + ","
                + "'" + DateFormatter.formatDate(fc)+"',"
                + "'" + DateFormatter.formatDate(fc)+"', "
                + idSucursal
                + ", 1)");
    }

    /**
     * Annuls a quotation by deleting it, its revisions and its DTV entry, then inserting a
     * placeholder with the same number, date and branch, marked annulled. A second call fails on
     * the anulada check, and a missing number fails before anything is deleted.
     */
    public void anularCotizacion(DbSession ed, long numero, int tipo)
            throws AppException {
        try {
            DbHelper.beginTransaction(ed);
            Permisos.checkAccess(ed, 0);

            Cotizacion head = loadHeader(ed, numero, tipo);
            if (head == null)
                throw new AppException("YA NO EXISTE la cotización N°"+numero);
            if (head.anulada == 1)
                throw new AppException("La cotización N°"+numero+" YA ESTABA anulada");

            if (Permisos.isDenied(ed, 7017))
                throw new AppException("No tiene permiso para anular cotizaciones.");
            deleteCotizacionData(ed, numero, tipo);
            // Uses the header read before the deletion, so the placeholder keeps the original
            // issue date and branch.
            insertCotizacionRow(ed, numero, tipo, head.fechaEmision, head.idSucursal);

            DbHelper.commit(ed);
        }
        catch (Exception e) { throw DbHelper.wrapException(ed,e); }
    }

    // -----------------
    // renumber
    // -----------------

    public void renumberCotizacion(DbSession ed, long numeroCot, int tipoCot, int nuevoNumero) throws AppException {
        // Moves a quotation and its archived revisions to nuevoNumero in one transaction.
        try {
            DbHelper.beginTransaction(ed);
            Permisos.checkAccess(ed, 0);

            renumberData(ed, numeroCot, tipoCot, nuevoNumero);

            DbHelper.commit(ed);
        }
        catch (Exception e) { throw DbHelper.wrapException(ed,e); }
    }

    /**
     * Renumbers the live Cotizacion row and every archived revision, and has DteImporter renumber
     * the document. It fails when the old number no longer exists or the new number is already
     * taken.
     */
    static void renumberData(DbSession ed, long numeroCot, int tipoCot, int nuevoNumero)
            throws SQLException, AppException
    {
        Cotizacion headCot = loadFull(ed, numeroCot, DocumentType.COTIZACION);
        if (headCot == null) throw new AppException("YA NO EXISTE la cotización referenciada");

        // The check matches Numero alone, through the same helper that hasCotizacion uses.
        if (queryCotizacionExists(ed, nuevoNumero, tipoCot))
            throw new AppException("YA EXISTE una cotización registrada con"+
                    " el número "+nuevoNumero);

        // Cambio el numero de cotización en la tabla correspondiente
        DbHelper.executeUpdate(ed, "UPDATE Cotizacion SET Numero="+nuevoNumero+" WHERE Numero="+numeroCot);
        DteImporter.renumberDocumento(ed, headCot.idDoc, headCot.idSucursal, tipoCot, numeroCot, nuevoNumero);

        // Ahora cambio todas las revisiones correspondientes
        long iniRev = -100*headCot.numero-99;
        // Revisions of the old number fill -100*old-99 through -100*old, and each moves to
        // -100*new minus its own revision. Example: renumbering 25 to 40 moves -2503 (revision 3)
        // to -4003.
        long finRev = -100*headCot.numero;

        DataTable dt = DbHelper.queryTable(ed,"SELECT numero, nRevision FROM Cotizacion"+
                " WHERE numero>="+iniRev+
                " AND numero<="+finRev);
        for (int i=0; i<dt.rowCount(); i++) {
            int numActual = dt.getInt(i,0);
            int revActual = dt.getInt(i,1);

            DbHelper.executeUpdate(ed,"UPDATE Cotizacion SET numero="+(-100*nuevoNumero-revActual)+
                    " WHERE numero="+numActual);
        }
    }

    /**
     * Points a stored item line at another product, optionally taking that product's description
     * as well. The line is found by nDoc, section, subsection and item. The new product must exist
     * and have the same tipo as the stored line, or invalidState is thrown. It uses
     * openConnection, not a transaction, and issues a single UPDATE.
     */
    public void changeProductoDetalle(DbSession ed, DetalleDocumento detalle,
                                             int idProductoNuevo, boolean cambiaDescripcion)
            throws AppException
    {
        try {
            DbHelper.openConnection(ed);
            Permisos.checkAccess(ed, 0);

            detalle.prepare();

            // Leo el nuevo producto
            Product prod = ProductoDao.readProducto(ed, idProductoNuevo);
            if (prod == null)
                throw new AppException("El producto indicado YA NO EXISTE");

            // Verifico que el detalle insertado tenga el mismo tipo
            DataTable dtDet = DbHelper.queryTable(ed,"SELECT tipo" +
                    " FROM DetalleCot"    +
                    " WHERE nDoc="+detalle.nDoc+" AND nSeccion="+detalle.nSeccion+
                    " AND nSubSeccion="+detalle.nSubSeccion+" AND nItem="+detalle.nItem);

            if (dtDet.rowCount()== 0)
                throw new AppException("YA NO EXISTE el detalle referenciado");
            // The stored line's tipo is compared with the product's, not the tipo held by the
            // caller's object.
            if (dtDet.getInt(0,0) != prod.tipo)
                throw AppException.invalidState();

            // Realizo el cambio de producto
            String sql = "UPDATE DetalleCot SET " +
                    "idProducto="+idProductoNuevo;
            // Without cambiaDescripcion, the stored description and its normalised copy stay as
            // they were; with it, both are replaced so they stay in step.
            if (cambiaDescripcion) {
                sql+=", descripcion='"+sqlText(prod.descripcion)+"'"+
                        ", descripcionNorm='"+sqlText(Util.normalize(prod.descripcion))+"'";
            }
            sql+=" WHERE nDoc="+detalle.nDoc+
                    " AND nSeccion="+detalle.nSeccion+" AND nSubSeccion="+detalle.nSubSeccion+
                    " AND nItem="+detalle.nItem;
            DbHelper.executeUpdate(ed,sql);

            DbHelper.closeConnection(ed);
        }
        catch (Exception e) { throw DbHelper.wrapException(ed,e); }
    }

    /**
     * Lists the cantidad most recent live quotations of one salesperson, newest date first and,
     * within a date, highest number first. numero>0 keeps archived revisions, stored under
     * negative numbers, out of the list. TOP is SQL Server syntax for the row limit.
     */
    static DataTable listLatestCotizaciones(DbSession ed, int cantidad, int idVendedor)
            throws SQLException {
        String c = "SELECT TOP "+cantidad+" a.FechaEmision, a.Numero FROM Cotizacion a "+
                "WHERE a.IdVendedor="+idVendedor+" AND numero>0 ";
        c+="ORDER BY a.FechaEmision DESC, a.Numero DESC ";

        DataTable dt = new DataTable("Últimas Cotizaciones del Vendedor");
        dt.load(ed, c);
        dt.setHeaders(new String[] { "Fecha", "Número" });
        return dt;
    }

    /**
     * Returns, as Long values, the numbers of quotations whose idDoc is linked in DocRelV to
     * idDocRel, or an empty Vector when there are none. A revision archived by saveCotizacion has
     * had its idDoc set to NULL, so it never matches the join.
     */
    static Vector getNumerosByDocRel(DbSession ed, int idDocRel) throws SQLException {
        DataTable dt = DbHelper.queryTable(ed,"SELECT a.numero FROM Cotizacion a, DocRelV b "+
                "WHERE a.idDoc=b.idDoc AND b.idDocRel="+idDocRel);
        Vector v = new Vector();
        for (int i=0; i<dt.rowCount(); i++) v.add( Long.valueOf(dt.getLong(i,0)) );
        return v;
    }

    /**
     * Transactional wrapper around linkData, with the access check first.
     */
    public void linkDocument(DbSession ed, long numero, int documentType, int idDocRel) throws AppException {
        try {
            DbHelper.beginTransaction(ed);
            Permisos.checkAccess(ed, 0);
            linkData(ed, numero, documentType, idDocRel);
            DbHelper.commit(ed);
        }
        catch (Exception e) { throw DbHelper.wrapException(ed,e); }
    }

    /**
     * Transactional wrapper around unlinkData, with the access check first.
     */
    public void unlinkDocument(DbSession ed, long numero, int tipo, int idDocRel) throws AppException {
        try {
            DbHelper.beginTransaction(ed);
            Permisos.checkAccess(ed, 0);
            unlinkData(ed, numero, tipo, idDocRel);
            DbHelper.commit(ed);
        }
        catch (Exception e) { throw DbHelper.wrapException(ed,e); }
    }

    /**
     * Removes the two-way DocRelV link between the quotation and idDocRel. The quotation must
     * exist and not be annulled, and the other document must exist and belong to the same client.
     * estado is left as it is, even when no link remains afterwards.
     */
    static void unlinkData(DbSession ed, long numero, int tipo, int idDocRel)
            throws SQLException, AppException {
        // Obtengo la cotizacion completa
        Cotizacion head = loadFull(ed, numero, tipo);
        if (head == null)
            throw new AppException("YA NO EXISTE la Cotización N°"+numero);
        if (head.anulada  == 1)
            throw new AppException("La Cotización N°"+numero+" está ANULADA");

        // Chequeo que el documento exista
        DocumentRef docNuevo = DteImporter.getDocumento(ed, idDocRel);
        if (docNuevo == null) throw new AppException("YA NO EXISTE el documento" +
                " al que se iba a dejar de relacionar");

        if (docNuevo.idCliente != head.idCliente)
            throw new AppException("El CLIENTE en el documento relacionado NO"+
                    " ES EL MISMO que el de la cotización");

        // Elimino las relaciones
        DbHelper.executeUpdate(ed,"DELETE FROM DocRelV"+
                " WHERE idDoc="+head.idDoc+
                " AND idDocRel="+idDocRel);
        // Links are stored in both directions, so both rows are deleted; a DELETE that matches
        // nothing simply does nothing.
        DbHelper.executeUpdate(ed,"DELETE FROM DocRelV"+
                " WHERE idDoc="+idDocRel+
                " AND idDocRel="+head.idDoc);
    }

    /**
     * Adds a two-way link between a quotation and another document and marks the quotation
     * ESTADO_CON_DOCUMENTO. A Nota de Venta is accepted only if the quotation is not yet linked to
     * one. A Pedido is always accepted. Any other type must be one for which esFactura, esBoleta,
     * esGuiaDespacho or esExportacion is true.
     */
    static void linkData(DbSession ed, long numero, int tipo, int idDocRel)
            throws SQLException, AppException {

        // Obtengo la cotizacion completa
        Cotizacion head = loadFull(ed, numero, tipo);
        if (head == null)
            throw new AppException("YA NO EXISTE la Cotización N°"+numero);
        if (head.anulada == 1)
            throw new AppException("La Cotización N°"+numero+" está ANULADA");

        // Chequeo que el documento exista
        DocumentRef docNuevo = DteImporter.getDocumento(ed, idDocRel);
        if (docNuevo == null) throw new AppException("YA NO EXISTE el documento" +
                " al que se iba a relacionar");
        // A zero idCliente is how an annulled document shows up here, and such a document is
        // refused.
        if (docNuevo.idCliente == 0) throw new AppException("El documento al que se "+
                "iba a relacionar está ANULADO");

        // Si es una Nota de Venta, me fijo que no tenga ninguna cotización previa
        if (docNuevo.tipo == DocumentType.NOTA_VENTA)
        {
            // Looks for any existing link from this quotation to a DTV row of type NOTA_VENTA, so
            // a second Nota de Venta is refused.
            if (DbHelper.exists(ed,"SELECT b.nDoc FROM DocRelV a, DTV b "+
                    "WHERE a.idDocRel=b.id"+
                    " AND a.idDoc="+head.idDoc+
                    " AND b.tipoDoc="+DocumentType.NOTA_VENTA))
                throw new AppException("La cotización ya se asignó a otra Nota de Venta");
        }
        else if (docNuevo.tipo != DocumentType.PEDIDO)
        {
            if (!(DocumentType.esFactura(docNuevo.tipo) ||
                    DocumentType.esBoleta(docNuevo.tipo) ||
                    DocumentType.esGuiaDespacho(docNuevo.tipo) ||
                    DocumentType.esExportacion(docNuevo.tipo)))
                throw new AppException("Cotización NO PUEDE anclarse a dicho documento.");
        }

        // Si la relacion existe la ignoro
        if (DbHelper.exists(ed,
                "SELECT * FROM DocRelV WHERE idDoc=" + head.idDoc +
                        " AND idDocRel=" + idDocRel))
        {
            // An existing link returns early, so in that case estado is not set again.
            return;
        }

        // Inserto la relación en la base de datos
        DbHelper.executeUpdate(ed,"INSERT INTO DocRelV (idDoc, idDocRel) VALUES (" +
                head.idDoc + ", " + idDocRel + ")");
        // The reverse row lets lookups start from either document.
        DbHelper.executeUpdate(ed,"INSERT INTO DocRelV (idDoc, idDocRel) VALUES (" +
                idDocRel + ", " + head.idDoc + ")");

        // Marco la cotizacion con el estado de documento relacionado
        DbHelper.executeUpdate(ed,"UPDATE Cotizacion SET estado="+Cotizacion.ESTADO_CON_DOCUMENTO+" WHERE numero="+numero);
    }

    /** Lista los documentos relacionados a la cotización. */

    public DataTable listDocumentosAsociados(DbSession ed, int idDoc) throws AppException {
        // Lists the documents that DteImporter reports as related to idDoc, in a read-only session
        // after the access check.
        try {
            DbHelper.openReadOnly(ed);
            Permisos.checkAccess(ed, 0);

            Vector nuevos = DteImporter.getDocumentosRelacionados(ed, idDoc);

            DataTable dt = new DataTable("Documentos asociados a la Cotización");
            for (int i=0; i<nuevos.size(); i++) {
                DocumentRef ref = (DocumentRef)nuevos.get(i);
                // Each row holds idDoc, date, type and number. idDoc becomes the id column, and
                // the three headers label the other three columns.
                dt.addRow( new Object[] { Integer.valueOf(ref.idDoc), ref.fecha,
                        Integer.valueOf(ref.tipo), Long.valueOf(ref.numero)});
            }
            dt.setIdColumn(0,"idDoc");

            for (int i=0; i<dt.rowCount(); i++) {
                dt.setValue(i,1,DocumentType.getNombre( ((Integer)dt.getValue(i,1)).intValue()));
            }
            dt.setHeaders( new String[] {"Fecha","Tipo Doc.", "N° Doc."} );

            DbHelper.closeConnection(ed);
            return dt;
        }
        catch (Exception e) { throw DbHelper.wrapException(ed,e); }
    }

    /**
     * Turns any value into the content of an SQL string literal by doubling single quotes, so
     * O'Higgins becomes O''Higgins; callers add the surrounding quotes. A null value becomes the
     * text null, as String.valueOf returns.
     */
    private static String sqlText(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    // Relaciona la cotización con una orden de trabajo (linkData no admite ese tipo de documento)
    static void relacionarConOT(DbSession ed, long numero, int tipo, int idDocOT)
            throws SQLException, AppException {
        // Links a quotation to a work-order document in both directions and marks it
        // ESTADO_CON_DOCUMENTO, without the type rules of linkData. Only the quotation's existence
        // and annulment are checked; the work-order document itself is not looked up. An existing
        // link returns early without changing estado.
        Cotizacion head = loadHeader(ed, numero, tipo);
        if (head == null)
            throw new AppException("YA NO EXISTE la Cotización N°"+numero);
        if (head.anulada == 1)
            throw new AppException("La Cotización N°"+numero+" está ANULADA");

        // Si la relacion existe la ignoro
        java.sql.PreparedStatement ps = DbHelper.getConnection(ed).prepareStatement("SELECT idDoc FROM DocRelV WHERE idDoc=? AND idDocRel=?");
        ps.setInt(1, head.idDoc);
        ps.setInt(2, idDocOT);
        boolean existe = ps.executeQuery().next();
        ps.close();
        if (existe)
            return;
        // Both directions are inserted, as in linkData, through parameterised statements.
        DbHelper.execute(ed, "INSERT INTO DocRelV (idDoc, idDocRel) VALUES (?, ?)", head.idDoc, idDocOT);
        DbHelper.execute(ed, "INSERT INTO DocRelV (idDoc, idDocRel) VALUES (?, ?)", idDocOT, head.idDoc);
        DbHelper.execute(ed, "UPDATE Cotizacion SET estado=? WHERE numero=?", Cotizacion.ESTADO_CON_DOCUMENTO, numero);
    }

}
