/*
 * Reads and writes dispatch orders kept in the OrdenDespacho header table and the DetalleOD line
 * table, and keeps a matching sales document, identified by idDoc, in step through DteImporter.
 * Each public method opens a read, write or transaction scope on the DbSession and runs
 * Permisos.check. It then hands the work to package-level static helpers and finally commits or
 * releases the scope. On any exception it throws whatever DbHelper.handleError returns for that
 * session and exception. The static helpers assume a scope is already open, so several can be
 * chained inside one transaction, as annulOrder does with deleteOrderRows and
 * insertAnnulledRecord. Free-text fields are bound as parameters through executeWithText, while
 * numbers, dates and ids are written directly into the SQL text.
 */
package facturacion.servidor;

import facturacion.ent.DetalleDocumento;
import facturacion.ent.DispatchOrder;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.SqlTime;
import reutil.Timestamp;

// Operaciones del modulo de Ordenes de Despacho.
public class DispatchOrderService {
    // Lee de la BD una Orden de Despacho existente.
    public DispatchOrder loadOrder(DbSession session, long numero) throws AppException {
        // The read scope is released only on the success path; on any failure, control goes
        // straight to handleError with the same session.
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);

            // When no header row has this number, the caller gets null rather than an exception.
            DispatchOrder orden = loadOrderWithLines(session, numero);
            DbHelper.release(session);
            return orden;
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    // Lee la Orden de Despacho y sus detalles. Retorna null si no existe.
    static DispatchOrder loadOrderWithLines(DbSession session, long numero)
        throws SQLException {

        // The header is read first, so a missing order returns null without querying DetalleOD at
        // all.
        DispatchOrder orden = fetchOrderHeader(session, numero);
        if (orden == null) {
            return null;
        }
        // Lines are loaded even for annulled orders; those written by insertAnnulledRecord have no
        // DetalleOD rows, so their vector is empty.
        orden.lineas = loadOrderLines(session, numero);
        return orden;
    }

    // Lee los detalles de una Orden de Despacho.
    static Vector loadOrderLines(DbSession session, long numero)
        throws SQLException {

        // Lines come back in NItem order, and an order with no lines yields an empty vector, never
        // null.
        Vector detalles = new Vector();
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery("SELECT * FROM DetalleOD WHERE NDoc=" + numero + " ORDER BY NItem");
        while (rs.next()) {
            DetalleDocumento detalle = new DetalleDocumento();

            // nDoc is set from the argument rather than read from the row, so every returned line
            // carries the requested order number.
            detalle.nDoc = numero;
            detalle.nItem = rs.getInt("NItem");
            detalle.cantidad = rs.getBigDecimal("Cantidad");
            detalle.idProducto = rs.getInt("IdProducto");
            detalle.codigo = rs.getString("Codigo");
            detalle.unidad = rs.getString("Unidad");
            detalle.descripcion = rs.getString("Descripcion");
            detalle.precio = rs.getBigDecimal("Precio");
            detalle.precioBruto = rs.getBigDecimal("PrecioBruto");
            detalle.precioNEX = rs.getBigDecimal("PrecioNEX");
            detalle.precioEnPorc = rs.getBigDecimal("PrecioEnPorc");
            detalle.porcDescuento = rs.getBigDecimal("PorcDescuento");
            // MontoDescuento and PrecioTotal are read through getLong, so they come back as
            // BigDecimals with scale zero, and a SQL NULL becomes 0 instead of null. The other
            // amounts keep the column's scale and stay null on NULL. Example: a stored PrecioTotal
            // of 1190 becomes BigDecimal 1190.
            detalle.montoDescuento = new BigDecimal(rs.getLong("MontoDescuento"));
            detalle.precioTotal = new BigDecimal(rs.getLong("PrecioTotal"));
            detalle.precioTotalBruto = rs.getBigDecimal("PrecioTotalBruto");
            detalle.precioTotalNEX = rs.getBigDecimal("PrecioTotalNEX");

            // The assignment goes into the nested infoImpuestos object, which must already exist
            // on a freshly built DetalleDocumento.
            detalle.infoImpuestos.exento = rs.getInt("Exento");
            detalle.tipo = rs.getInt("Tipo");

            detalles.add(detalle);
        }
        // Closing the Statement also closes its ResultSet under JDBC rules, so the loop must
        // finish before this call.
        stmt.close();
        return detalles;
    }

    // Lee la orden de despacho (sin detalles).
    static DispatchOrder fetchOrderHeader(DbSession session, long numero)
        throws SQLException {

        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery("SELECT * FROM OrdenDespacho WHERE Numero=" + numero);
        // No row means the order does not exist; every caller tests for null and raises its own
        // error message.
        if (!rs.next()) {
            stmt.close();
            return null;
        }
        DispatchOrder orden = new DispatchOrder();
        orden.numero = numero;
        orden.idDoc = rs.getInt("idDoc");
        orden.idCliente = rs.getInt("IdCliente");
        orden.fechaEmision = DateValue.fromResultSet(rs, "FechaEmision");
        orden.horaEmision = SqlTime.fromResultSet(rs, "horaEmision");
        orden.idUsuarioAgregador = rs.getString("idUsuarioAgregador");
        orden.fechaRegistro = DateValue.fromResultSet(rs, "fechaRegistro");
        orden.horaRegistro = SqlTime.fromResultSet(rs, "horaRegistro");
        orden.anulada = rs.getInt("Anulada");
        orden.estado = rs.getInt("estado");
        // Annulled rows return here with only the number, idDoc, client, issue and registration
        // dates and times, adding user, Anulada and estado filled. Delivery data, totals, client
        // print data and related documents are not read, so callers must not rely on them for an
        // annulled order.
        if (orden.anulada == 1) {
            stmt.close();
            return orden;
        }

        orden.tipoDespacho = rs.getInt("tipoDespacho");
        orden.despachoA = rs.getString("DespachoA");
        orden.comentario = rs.getString("Comentario");
        // From here on, fields are filled only for orders that are not annulled.
        orden.totales.porcIva = rs.getBigDecimal("PorcIva");
        orden.idVendedor = rs.getInt("IdVendedor");
        // This lookup, and the related-documents lookup further down, run further queries on the
        // same session while this ResultSet is still open; stmt is closed only after both.
        orden.datosCliente = ClienteServicio.obtenerDatosImpresion(session, orden.idCliente);
        orden.montosBrutos = rs.getInt("MontosBrutos");
        orden.obs = rs.getString("Obs");

        // Descuento, Recargo, Neto, Exento, Iva, ImpAdic and Monto are whole-number amounts read
        // via getLong, so NULL reads as 0. The NEX and Bruto variants are read as BigDecimal and
        // may be null.
        orden.totales.descuento = new BigDecimal(rs.getLong("Descuento"));
        orden.totales.descuentoNEX = rs.getBigDecimal("DescuentoNEX");
        orden.totales.descuentoBruto = rs.getBigDecimal("DescuentoBruto");
        orden.totales.recargo = new BigDecimal(rs.getLong("Recargo"));
        orden.totales.recargoNEX = rs.getBigDecimal("RecargoNEX");
        orden.totales.recargoBruto = rs.getBigDecimal("RecargoBruto");
        orden.totales.neto = new BigDecimal(rs.getLong("Neto"));
        orden.totales.exento = new BigDecimal(rs.getLong("Exento"));
        orden.totales.iva = new BigDecimal(rs.getLong("Iva"));
        orden.totales.impAdic = new BigDecimal(rs.getLong("ImpAdic"));
        orden.totales.monto = new BigDecimal(rs.getLong("Monto"));

        orden.fechaEntrega = DateValue.fromResultSet(rs, "fechaEntrega");
        orden.lugarEntrega = rs.getString("lugarEntrega");
        orden.condicionEntrega = rs.getString("condicionEntrega");
        orden.entregaInmediata = rs.getInt("entregaInmediata");
        orden.patente = rs.getString("patente");
        orden.envioRepuestos = rs.getString("envioRepuestos");
        orden.idLugarEntrega = rs.getInt("idLugarEntrega");
        // Transport company and ticket number go into the nested transporte object, which must
        // already exist on a new DispatchOrder.
        orden.transporte.idEmpresaTransporte = rs.getInt("idEmpresaTransporte");
        orden.transporte.nBoleto = rs.getInt("nBoleto");
        orden.nombreRecibidor = rs.getString("nombreRecibidor");
        orden.fechaTermino = DateValue.fromResultSet(rs, "fechaTermino");
        orden.horaTermino = SqlTime.fromResultSet(rs, "horaTermino");

        // Related documents are looked up by the sales document idDoc, not by the order number.
        orden.docsRelacionados = DteImporter.getRelatedDocs(session, orden.idDoc);

        stmt.close();
        return orden;
    }

    // Actualiza en la BD una Orden de Despacho existente.
    public void updateOrder(DbSession session, DispatchOrder orden) throws AppException {
        // The header update, line deletion and line reinsertion share one transaction, which is
        // committed only after the lines are rewritten.
        try {
            DbHelper.beginTransaction(session);
            Permisos.check(session, 0);
            // normalizar runs before anything is read or written, so the values stored below are
            // the normalized ones.
            orden.normalizar();
            // The stored header supplies idDoc and the previous document type; whatever idDoc the
            // caller sent is overwritten on the next step.
            DispatchOrder existente = fetchOrderHeader(session, orden.numero);
            if (existente == null) {
                throw new AppException("YA NO EXISTE la Orden de Despacho referenciada.");
            }
            orden.idDoc = existente.idDoc;
            
            // Receives the order's reference together with the stored and the incoming
            // tipoDocumento, so it sees both the old and the new type. This happens before totals
            // are recalculated.
            DteImporter.updateSalesDocumentDate(session, orden.referencia(), existente.tipoDocumento, orden.tipoDocumento);
            // recalcularTotales runs just before the totals are concatenated into the UPDATE, so
            // whatever it leaves in orden.totales is what gets stored.
            orden.recalcularTotales();
            // Eight markers are bound in array order: DespachoA, Comentario, Obs, lugarEntrega,
            // condicionEntrega, patente, envioRepuestos, nombreRecibidor. Adding a text column
            // needs both a marker and an array entry at the matching position. IdCliente, the
            // registration fields, estado and the termination fields are not touched by this
            // statement.
            executeWithText(session, "UPDATE OrdenDespacho SET " +
                "FechaEmision='" + DateFormatter.format(orden.fechaEmision) + "'," +
                "Descuento=" + orden.totales.descuento + "," +
                "DescuentoNEX=" + orden.totales.descuentoNEX + "," +
                "DescuentoBruto=" + orden.totales.descuentoBruto + "," +
                "Recargo=" + orden.totales.recargo + "," +
                "RecargoNEX=" + orden.totales.recargoNEX + "," +
                "RecargoBruto=" + orden.totales.recargoBruto + "," +
                "Neto=" + orden.totales.neto + "," +
                "Exento=" + orden.totales.exento + "," +
                "Iva=" + orden.totales.iva + "," +
                "ImpAdic=" + orden.totales.impAdic + "," +
                "Monto=" + orden.totales.monto + "," +
                "tipoDespacho=" + orden.tipoDespacho + "," +
                "DespachoA=?," +
                "Comentario=?," +
                "PorcIva=" + orden.totales.porcIva + "," +
                "IdVendedor=" + orden.idVendedor + "," +
                "MontosBrutos=" + orden.montosBrutos + "," +
                "Obs=?," +
                "fechaEntrega=" + SqlFormat.formatDate(orden.fechaEntrega) + "," +
                "lugarEntrega=?," +
                "condicionEntrega=?," +
                "entregaInmediata=" + orden.entregaInmediata +","+
                "patente=?," +
                "envioRepuestos=?," +
                "idLugarEntrega=" + SqlFormat.formatId((long)orden.idLugarEntrega) + "," +
                "idEmpresaTransporte=" + SqlFormat.formatId((long)orden.transporte.idEmpresaTransporte) + ", " +
                "nBoleto=" + orden.transporte.nBoleto + ", " +
                "nombreRecibidor=? " + 
                "WHERE Numero=" + orden.numero + "",
                new String[] {orden.despachoA, orden.comentario, orden.obs, orden.lugarEntrega,
                    orden.condicionEntrega, orden.patente, orden.envioRepuestos, orden.nombreRecibidor});

            // Lines are replaced wholesale: every DetalleOD row for the number is deleted and
            // orden.detalles() is inserted again, so a line absent from the incoming order
            // disappears.
            DbHelper.execute(session, "DELETE FROM DetalleOD WHERE nDoc=" + orden.numero);
            insertOrderLines(session, orden.detalles());
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    // Elimina de la BD una Orden de Despacho existente.
    public void deleteOrder(DbSession session, long numero) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.check(session, 0);

            // deleteOrderRows needs an existing header because it uses the header's reference, and
            // this check guarantees one exists.
            if (fetchOrderHeader(session, numero) == null) {
                throw new AppException("YA NO EXISTE la orden de despacho referenciada.");
            }
            deleteOrderRows(session, numero);
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    // Elimina de la BD una Orden de Despacho existente.
    static void deleteOrderRows(DbSession session, long numero)
        throws SQLException, AppException {

        // The header is read before anything is deleted so that its reference is still available
        // for removing the sales document at the end. The caller must already have confirmed the
        // order exists.
        DispatchOrder orden = fetchOrderHeader(session, numero);

        // Lines are deleted first, then the header, then the sales document, all inside the
        // caller's transaction.
        DbHelper.execute(session, "DELETE FROM DetalleOD WHERE NDoc=" + numero);
        DbHelper.execute(session, "DELETE FROM OrdenDespacho WHERE Numero=" + numero);
        DteImporter.deleteSalesDocument(session, orden.referencia(), -1);
    }

    // Registra una Orden de Despacho en la BD.
    // El numero de la Orden de Despacho se asigna como el siguiente al
    // numero mas alto registrado.
    // Retorna el numero de la Orden de Despacho registrada.
    public long registerOrder(DbSession session, DispatchOrder orden) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.check(session, 0);
            // The order is normalized before a number is assigned or anything is inserted.
            orden.normalizar();

            // Obtiene el numero de la Orden de Despacho
            orden.numero = DbHelper.nextNumber(session, "OrdenDespacho", "Numero");
            // Usa el folio configurado si es mayor o igual al siguiente numero
            int ultimo = CodigoSecuencia.loadIniFolioOD(session);
            // Example: if nextNumber yields 101 and the configured folio is 150, the order gets
            // 150; with a folio of 90 it keeps 101; a folio of exactly 101 leaves it at 101.
            if (ultimo >= orden.numero) {
                orden.numero = ultimo;
            }

            // Registra la Orden de Despacho
            insertOrderRecord(session, orden);

            // The commit covers the header, lines and relation links written by insertOrderRecord.
            DbHelper.commit(session);

            return orden.numero;
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    // Registra una orden de despacho en la BD.
    // Actualiza fechaEmision, luego fechaRegistro y horaRegistro, y luego idUsuario, idDoc, y totales.
    // Retorna el numero de la Orden de Despacho registrada.
    static long insertOrderRecord(DbSession session, DispatchOrder orden) throws SQLException, AppException {
        // The adding user, issue date and time, and registration date and time are all overwritten
        // here from the session and a single Timestamp. Values sent on the incoming order are
        // therefore ignored, and the issue moment always equals the registration moment.
        orden.idUsuarioAgregador = session.user;
        Timestamp ahora = new Timestamp();
        orden.fechaEmision = orden.fechaRegistro = ahora.getDate();
        orden.horaEmision = orden.horaRegistro = ahora.getTime();
        // The sales document is created before the header insert because its idDoc is written into
        // the OrdenDespacho row.
        orden.idDoc = DteImporter.insertSalesDocument(session, orden.referencia(), orden.tipoDocumento);
        // Totals are recalculated after idDoc is known and before they are concatenated into the
        // INSERT.
        orden.recalcularTotales();

        // Nine markers are bound in array order: DespachoA, Comentario, lugarEntrega,
        // condicionEntrega, patente, envioRepuestos, Obs, idUsuarioAgregador, nombreRecibidor. The
        // marker after idLugarEntrega is Obs, which matches the column list. horaEmision and
        // horaRegistro are stored as the integers returned by toInt.
        executeWithText(session,
            "INSERT INTO OrdenDespacho (Numero, idDoc, FechaEmision, horaEmision, " +
            "IdCliente, Descuento, DescuentoNEX, DescuentoBruto, Recargo, RecargoNEX, RecargoBruto, " +
            "Neto, Exento, Iva, ImpAdic, Monto, tipoDespacho, DespachoA, Comentario, " +
            "PorcIva, IdVendedor, fechaEntrega, lugarEntrega, " +
            "condicionEntrega, entregaInmediata, MontosBrutos, patente, " +
            "envioRepuestos, idLugarEntrega, Obs, " +
            "idUsuarioAgregador, fechaRegistro, horaRegistro, " +
            "idEmpresaTransporte, nBoleto, nombreRecibidor) VALUES (" +
            orden.numero + "," + orden.idDoc + ",'" + DateFormatter.format(orden.fechaEmision) + "'," + orden.horaEmision.toInt() + ", " +
            orden.idCliente + "," +
            orden.totales.descuento + "," + orden.totales.descuentoNEX + "," + orden.totales.descuentoBruto + "," +
            orden.totales.recargo + "," + orden.totales.recargoNEX + "," + orden.totales.recargoBruto + "," +
            orden.totales.neto + "," + orden.totales.exento + "," + orden.totales.iva + "," +
            orden.totales.impAdic + "," + orden.totales.monto + "," + orden.tipoDespacho + ",?,?," +
            orden.totales.porcIva + "," + orden.idVendedor + "," +
            SqlFormat.formatDate(orden.fechaEntrega) + ",?,?," +
            orden.entregaInmediata + "," + orden.montosBrutos + ",?,?," +
            SqlFormat.formatId((long)orden.idLugarEntrega) + ",?,?,'" +
            orden.fechaRegistro.toDbString() + "'," + orden.horaRegistro.toInt() + "," +
            SqlFormat.formatId((long)orden.transporte.idEmpresaTransporte) + "," + orden.transporte.nBoleto + ",?)",
            new String[] {orden.despachoA, orden.comentario, orden.lugarEntrega, orden.condicionEntrega,
                orden.patente, orden.envioRepuestos, orden.obs, orden.idUsuarioAgregador, orden.nombreRecibidor});

        // Lines are inserted after the header; each line's NDoc comes from the line object itself,
        // not from orden.numero.
        insertOrderLines(session, orden.detalles());

        // Registra las relaciones que existen a ese momento
        for (int i = 0; i < orden.docsRelacionados.size(); i++) {
            DocumentRef doc = (DocumentRef)orden.docsRelacionados.get(i);
            CotizacionDao.linkData(session, doc.numero, doc.tipo, orden.idDoc);
        }

        return orden.numero;
    }

    // Inserta los items de una Orden de Despacho.
    static void insertOrderLines(DbSession session, Vector detalles) throws SQLException {
        // An empty vector inserts nothing; otherwise each line gets its own INSERT in vector
        // order.
        for (int i = 0; i < detalles.size(); i++) {
            DetalleDocumento detalle = (DetalleDocumento)detalles.get(i);
            // FactorDescuento is stored as -1 for lines of tipo 2 and as 1 for every other tipo.
            int signo = 1;
            if (detalle.tipo == 2) {
                signo = -1;
            }

            // Three markers bind Codigo, Unidad and Descripcion. NDoc is taken from detalle.nDoc,
            // so the caller must have set it to the order number. precioSobreQue and the two
            // Ajustado totals are written here but not read back by loadOrderLines.
            executeWithText(session,
                    "INSERT INTO DetalleOD (NDoc, NItem, Cantidad, IdProducto, Codigo, Unidad, " +
                    "Descripcion, Precio, PrecioEnPorc, PorcDescuento, MontoDescuento, " +
                    "PrecioTotal, PrecioSobreQue, Exento, Tipo, FactorDescuento, " +
                    "PrecioBruto, PrecioNEX, PrecioTotalBruto, PrecioTotalNEX, " +
                    "PrecioTotalBrutoAjustado, PrecioTotalNEXAjustado) VALUES (" +
                    detalle.nDoc + "," + detalle.nItem + "," + detalle.cantidad + "," +
                    detalle.idProducto + ",?,?,?," + detalle.precio + "," +
                    detalle.precioEnPorc + "," + detalle.porcDescuento + "," + detalle.montoDescuento + "," +
                    detalle.precioTotal + "," + detalle.precioSobreQue + "," + detalle.infoImpuestos.exento + "," +
                    detalle.tipo + "," + signo + "," +
                    detalle.precioBruto + "," + detalle.precioNEX + "," +
                    detalle.precioTotalBruto + "," + detalle.precioTotalNEX + "," +
                    detalle.precioTotalBrutoAjustado + "," + detalle.precioTotalNEXAjustado + ")",
                    new String[] {detalle.codigo, detalle.unidad, detalle.descripcion});
        }
    }

    // Ejecuta una sentencia SQL cuyos parametros de texto se entregan por separado.
    private static void executeWithText(DbSession session, String sql, String[] valores) throws SQLException {
        // The plain Statement is used only to reach its Connection. The prepared statement runs on
        // that same connection, so it takes part in whatever transaction the session has open.
        Statement stmt = DbHelper.createStatement(session);
        try {
            PreparedStatement ps = stmt.getConnection().prepareStatement(sql);
            try {
                // Markers are bound 1-based in array order, so valores must hold exactly one entry
                // per ? in sql. Example: the annulled-order insert has one marker and passes
                // {session.user}.
                for (int i = 0; i < valores.length; i++) {
                    ps.setString(i + 1, valores[i]);
                }
                ps.executeUpdate();
            } finally {
                // Both statements are closed in finally blocks, the prepared one first, even when
                // executeUpdate throws.
                ps.close();
            }
        } finally {
            stmt.close();
        }
    }

    // Registra una orden de despacho en la BD como anulada
    public void registerAnnulledOrder(DbSession session, long numero,
        DateValue fecha, int tipoDespacho) throws AppException {

        try {
            DbHelper.beginTransaction(session);
            Permisos.check(session, 0);

            // Any existing row with this number blocks registration, whether it is annulled or
            // not.
            if (DbHelper.exists(session,
                "SELECT * FROM OrdenDespacho WHERE Numero=" + numero)) {

                throw new AppException("YA EXISTE una Orden de Despacho N°" + numero + ". " +
                    "No puede anularla desde este módulo.");
            }
            insertAnnulledRecord(session, numero, fecha, tipoDespacho);

            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    // Registra la orden de despacho nula en la BD sin detalles.
    static void insertAnnulledRecord(DbSession session,
        long numero, DateValue fecha, int tipoDespacho) throws SQLException {

        // The sales document is created first so the annulled header can point to its idDoc;
        // tipoDespacho is passed as the type argument.
        int idDoc = DteImporter.insertSalesDocument(session, new DocumentRef(numero, DocumentType.ORDEN_DESPACHO, fecha), tipoDespacho);
        // Registra la Orden de Despacho nula
        executeWithText(session, "INSERT INTO OrdenDespacho (Numero, idDoc, FechaEmision, idUsuarioAgregador, Anulada) VALUES (" +
            numero + "," + idDoc + ",'" + DateFormatter.format(fecha) + "', ?, 1)",
            new String[] {session.user});
    }

    // Elimina definitivamente una ORDEN DE DESPACHO NULA.
    public void deleteAnnulledOrder(DbSession session, long numero) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.check(session, 0);

            // Only rows with Anulada=1 qualify, so an active order with the same number is
            // rejected rather than deleted.
            if (!DbHelper.exists(session, "SELECT * FROM OrdenDespacho " +
                "WHERE Numero=" + numero + " AND Anulada=1")) {

                throw new AppException("NO EXISTE Orden de Despacho nula como la referenciada");
            }
            deleteOrderRows(session, numero);
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

////////////////////////////////////////////////////////////////////////////////
// FUNCIONES PROPIAS DE LAS ORDENES DE DESPACHO                               //
////////////////////////////////////////////////////////////////////////////////

    // Anula la Orden de Despacho referenciada: la elimina junto con sus detalles
    // y la vuelve a registrar como nula, conservando el usuario que la agrego.
    public void annulOrder(DbSession session, long numero) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.check(session, 0);

            // The header is read before deletion because its issue date, type and adding user are
            // needed to rebuild the annulled row.
            DispatchOrder orden = fetchOrderHeader(session, numero);
            if (orden == null || orden.anulada == 1) {
                throw new AppException("Ya no existe orden de despacho como la referenciada que no esté anulada.");
            }

            // Deleting also removes the order's sales document. insertAnnulledRecord then
            // registers a new one, and the annulled header stores whatever idDoc that registration
            // returns.
            deleteOrderRows(session, numero);
            insertAnnulledRecord(session, numero, orden.fechaEmision, orden.tipoDocumento);
            // insertAnnulledRecord stamps the current session user, so this update must come after
            // it to restore the original adder; before the insert there would be no row to update.
            executeWithText(session, "UPDATE OrdenDespacho SET idUsuarioAgregador=?" +
                " WHERE numero=" + orden.numero, new String[] {orden.idUsuarioAgregador});
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

////////////////////////////////////////////////////////////////////////////////
// FUNCIONES ESPECIFICAS DEL MODULO DE ORDENES DE DESPACHO                    //
////////////////////////////////////////////////////////////////////////////////

    // Cambia el numero de la Orden de Despacho.
    public void changeOrderNumber(DbSession session, long numero, int nuevoNumero)
        throws AppException {

        try {
            DbHelper.beginTransaction(session);
            Permisos.check(session, 0);

            DispatchOrder orden = fetchOrderHeader(session, numero);
            if (orden == null) {
                throw new AppException("YA NO EXISTE la Orden de Despacho referenciada");
            }

            // The new number is checked against every header row, annulled ones included.
            if (DbHelper.exists(session, "SELECT Numero FROM OrdenDespacho " +
                "WHERE numero=" + nuevoNumero)) {

                throw new AppException("YA EXISTE una Orden de Despacho registrada con el número " + nuevoNumero);
            }
            // This statement renumbers the OrdenDespacho row. The sales document number is then
            // changed through DteImporter, using the idDoc and type read before the update.
            DbHelper.execute(session, "UPDATE OrdenDespacho SET Numero=" + nuevoNumero + " WHERE Numero=" + numero);
            DteImporter.changeSalesDocumentNumber(session, orden.idDoc, orden.tipoDocumento, DocumentType.ORDEN_DESPACHO, numero, nuevoNumero);
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    // Cambia el estado de la Orden de Despacho.
    // Si pasa a estado de terminada, ademas se actualiza cuando tuvo lugar.
    public void changeOrderStatus(DbSession session, long numero, int estado) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);

            DispatchOrder orden = fetchOrderHeader(session, numero);
            if (orden == null) {
                throw new AppException("La Orden de Despacho N°" + numero + " YA NO EXISTE");
            }
            if (orden.anulada == 1) {
                throw new AppException("La Orden de Despacho N°" + numero + " está ANULADA");
            }
            // A status code is accepted only if nombreEstado returns a name for it.
            if (DispatchOrder.nombreEstado(estado) == null) {
                throw new AppException("Estado NO VÁLIDO");
            }

            // Setting the current status again writes nothing, so an order already terminated
            // keeps its original termination moment.
            if (estado != orden.estado) {
                // Entering ESTADO_TERMINADA stamps the current date and time. Any other status
                // clears fechaTermino to NULL and horaTermino to 0, so moving an order out of
                // terminated erases when it finished.
                if (estado == DispatchOrder.ESTADO_TERMINADA) {
                    orden.fechaTermino = new DateValue();
                    orden.horaTermino = new SqlTime();

                    DbHelper.execute(session, "UPDATE OrdenDespacho SET estado=" + estado +
                        ", fechaTermino='" + orden.fechaTermino.toDbString() + "', horaTermino=" +
                        orden.horaTermino.toInt() + " WHERE numero=" + numero);
                } else {
                    DbHelper.execute(session, "UPDATE OrdenDespacho SET estado=" + estado +
                        ", fechaTermino=NULL, horaTermino=0 WHERE numero=" + numero);
                }
            }

            DbHelper.release(session);
        } catch(Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    // Cambia la fecha y hora de emision de la Orden de Despacho.
    public void changeIssueDate(DbSession session, long numero,
        DateValue fecha, SqlTime hora) throws AppException {

        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);

            DispatchOrder orden = fetchOrderHeader(session, numero);
            if (orden == null) {
                throw new AppException("La Orden de Despacho N°" + numero + " YA NO EXISTE");
            }

            if (orden.anulada == 1) {
                throw new AppException("La Orden de Despacho N°" + numero + " está ANULADA");
            }

            // Only the date is compared: a call with the stored date and a different hora leaves
            // the row untouched.
            if (fecha.compareTo(orden.fechaEmision) != 0) {
                // Sin hora nueva se conserva la hora registrada
                SqlTime nuevaHora = hora != null ? hora : orden.horaEmision;
                DbHelper.execute(session, "UPDATE OrdenDespacho SET fechaEmision='" +
                    fecha.toDbString() + "', horaEmision=" +
                    nuevaHora.toInt() + " WHERE numero=" + numero);
            }

            DbHelper.release(session);
        } catch(Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    // Cambia la fecha de termino de la Orden de Despacho.
    public void changeEndDate(DbSession session, long numero,
            DateValue fecha, SqlTime hora) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);

            DispatchOrder orden = fetchOrderHeader(session, numero);
            if (orden == null) {
                throw new AppException("La Orden de Despacho N°" + numero + " YA NO EXISTE");
            }
            if (orden.anulada == 1) {
                throw new AppException("La Orden de Despacho N°" + numero + " está ANULADA");
            }
            // The termination moment can be edited only on terminated orders, which are the ones
            // where changeOrderStatus stamped it.
            if (orden.estado != DispatchOrder.ESTADO_TERMINADA) {
                throw new AppException("La orden de despacho NO ESTÁ TERMINADA.");
            }

            // A NULL fechaTermino always counts as a change; if hora is also null, the stored
            // horaTermino is written back with the new date.
            if (orden.fechaTermino == null || fecha.compareTo(orden.fechaTermino) != 0) {
                // Sin hora nueva se conserva la hora registrada
                SqlTime nuevaHora = hora != null ? hora : orden.horaTermino;
                DbHelper.execute(session, "UPDATE OrdenDespacho SET fechaTermino='" +
                    fecha.toDbString() + "', horaTermino=" +
                    nuevaHora.toInt() +
                    " WHERE numero=" + numero);
            }

            DbHelper.release(session);
        } catch(Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    // Agrega una relacion con un documento de venta a la ORDEN DE DESPACHO
    public void relateDocument(DbSession session, long numero, int idDocRel) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.check(session, 0);

            // All checks, including the same-client rule, run inside addRelation within this
            // transaction.
            addRelation(session, numero, idDocRel);
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    // Elimina una relacion con un documento de venta a la ORDEN DE DESPACHO
    public void unrelateDocument(DbSession session, long numero, int idDocRel) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.check(session, 0);

            removeRelation(session, numero, idDocRel);
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    // Elimina una relacion con un documento de venta.
    // Lanza error si alguno de los documentos no existe o la orden esta anulada.
    static void removeRelation(DbSession session, long numero, int idDocRel)
        throws SQLException, AppException {

        // The order must exist and not be annulled, and the other document must still exist. The
        // relation itself need not exist, because deleting zero rows raises no error.
        DispatchOrder orden = loadOrderWithLines(session, numero);
        if (orden == null) {
            throw new AppException("YA NO EXISTE la Orden de Despacho N°" + numero);
        }

        if (orden.anulada == 1) {
            throw new AppException("La Orden de Despacho N°" + numero + " está ANULADA");
        }

        if (DteImporter.loadSalesDocument(session, idDocRel) == null) {
            throw new AppException("YA NO EXISTE el documento al que se iba a dejar de relacionar");
        }
        // A relation is stored as two mirrored DocRelV rows, so both directions are deleted.
        DbHelper.execute(session, "" +
            "DELETE FROM DocRelV WHERE idDoc=" + orden.idDoc + " AND idDocRel=" + idDocRel);
        DbHelper.execute(session, "" +
            "DELETE FROM DocRelV WHERE idDoc=" + idDocRel + " AND idDocRel=" + orden.idDoc);
    }

    // Agrega una relacion con un documento de venta en la BD.
    // El documento al que se relaciona debe existir y pertenecer al mismo cliente.
    // No retorna error si ya existe esa relacion.
    static void addRelation(DbSession session, long numero, int idDocRel)
        throws SQLException, AppException {

        DispatchOrder orden = loadOrderWithLines(session, numero);

        if (orden == null) {
            throw new AppException("YA NO EXISTE la Orden de Despacho N°" + numero);
        }

        if (orden.anulada == 1) {
            throw new AppException("La Orden de Despacho N°" + numero + " está ANULADA");
        }

        DocumentRef doc = DteImporter.loadSalesDocument(session, idDocRel);
        if (doc == null) {
            throw new AppException("YA NO EXISTE el documento al que se iba a relacionar");
        }
        // A sales document whose idCliente is 0 is treated as annulled and cannot be related.
        if (doc.idCliente == 0) {
            throw new AppException("El documento al que se iba a relacionar está ANULADO");
        }

        if (doc.idCliente != orden.idCliente) {
            throw new AppException("El CLIENTE NO ES EL MISMO en ambos documentos");
        }

        // Types for which esFactura, esBoleta, esNotaCredito or esNotaDebito is true are related
        // through DocRelV, GUIA_INTERNA goes through CotizacionDao, and every other type is
        // rejected.
        if (DocumentType.esFactura(doc.tipo) || DocumentType.esBoleta(doc.tipo)
                || DocumentType.esNotaCredito(doc.tipo) || DocumentType.esNotaDebito(doc.tipo)) {
                
            // Only the order-to-document direction is checked; if that row exists, the mirror row
            // is not inserted again and the call returns quietly.
            if (DbHelper.exists(session, "SELECT * FROM DocRelV WHERE idDoc=" + orden.idDoc +
                " AND idDocRel=" + idDocRel)) {
                // Si la relacion ya existe, sale sin error.
                return;
            }

            // Two rows are inserted, one per direction, matching the pair that removeRelation
            // deletes.
            DbHelper.execute(session, "INSERT INTO DocRelV (idDoc, idDocRel) " +
                "VALUES (" + orden.idDoc + ", " + idDocRel + ")");
            DbHelper.execute(session, "INSERT INTO DocRelV (idDoc, idDocRel) " +
                "VALUES (" + idDocRel + ", " + orden.idDoc + ")");
        } else if (doc.tipo == DocumentType.GUIA_INTERNA) {
            CotizacionDao.linkData(session, doc.numero, doc.tipo, orden.idDoc);
        } else {
            throw new AppException("No se puede relacionar con dicho documento.");
        }
    }

    // Lee los documentos relacionados con la Orden de Despacho.
    public DataTable loadRelatedDocuments(DbSession session, int idDoc) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);

            // Rows are built in the order DteImporter returns them; an order with no relations
            // gives an empty table.
            Vector docs = DteImporter.getRelatedDocs(session, idDoc);
            DataTable tabla = new DataTable("Documentos asociados a la Orden de Despacho");
            for (int i = 0; i < docs.size(); i++) {
                DocumentRef doc = (DocumentRef)docs.elementAt(i);
                tabla.addRow(new Object[] {doc.idDoc, doc.fecha, doc.tipo, doc.numero});
            }
            // Column 0 holds idDoc and is registered with setIdColumn under that name.
            tabla.setIdColumn(0, "idDoc");
            for(int i = 0; i < tabla.rowCount(); i++) {
                // Each row's value at column index 1 is replaced by the text nombreTipo returns
                // for it; the cast requires that value to be an Integer.
                tabla.setValue(i, 1, DocumentType.nombreTipo(((Integer)tabla.getValue(i, 1)).intValue()));
            }
            tabla.setHeaders(new String[] {"Fecha", "Tipo Doc.", "N° Doc."});
            DbHelper.release(session);

            return tabla;
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    // Lee las Ordenes de Despacho no terminadas registradas en las ultimas dos horas
    // (incluyendo las del dia anterior si es poco despues de medianoche).
    public DataTable loadRecentOrders(DbSession session, boolean incluirEntregados, boolean incluirAnulados)
        throws AppException {

        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);

            DateValue hoy = new DateValue();
            DateValue fechaAnterior = DateFormatter.addDays(hoy, -1);
            SqlTime hora = new SqlTime();
            DataTable tabla = new DataTable("");

            // Muestra los ultimos cambios realizados
            String filtroBase = "AND a.estado<>" +
                DispatchOrder.ESTADO_TERMINADA + " ";
            String filtro = filtroBase;
            // Example: if hora.toInt() is 13000, the filter keeps today's rows with horaRegistro
            // >= -7000, which is all of today, plus yesterday's rows with horaRegistro >= 220000.
            // If it is 153000, only today's rows with horaRegistro >= 133000 pass.
            if (hora.toInt() <= 20000) {
                filtro += "AND ( (a.fechaRegistro=" + SqlFormat.formatDate(hoy) +
                    " AND a.horaRegistro>=" + (hora.toInt()-20000) + ") OR " +
                    "(a.fechaRegistro=" + SqlFormat.formatDate(fechaAnterior) +
                    " AND a.horaRegistro>=" + 220000 + ") ) ";
            } else {
                filtro += "AND (a.fechaRegistro=" + SqlFormat.formatDate(hoy) + " AND " +
                    "a.horaRegistro>=" + (hora.toInt()-20000) + ") ";
            }
            if (!incluirEntregados) {
                filtro += "AND a.estado<>" + DispatchOrder.ESTADO_ENTREGADA + " ";
            }
            if (!incluirAnulados) {
                filtro += "AND a.estado<>" + DispatchOrder.ESTADO_CANCELADA + " ";
            }

            // The comma join keeps only orders whose IdCliente matches some Cliente Id.
            String sql = "SELECT " +
                "a.idUsuarioAgregador, a.horaRegistro, " +
                "a.numero, b.nombre, a.tipoDespacho, a.estado " +
                "FROM OrdenDespacho a, Cliente b " +
                "WHERE a.IdCliente=b.Id " + filtro;
            // Rows are sorted oldest first by registration date, then time, then order number.
            tabla.load(session, sql + "ORDER BY a.fechaRegistro, a.horaRegistro, a.numero");

            for(int i = 0; i < tabla.rowCount(); i++) {
                // Columns 4 and 5 are tipoDespacho and estado in the SELECT order and are replaced
                // by their display names; the casts assume the driver returns both as Integer.
                tabla.setValue(i, 4, DispatchOrder.nombreTipoDespacho(((Integer)tabla.getValue(i, 4)).intValue()));
                tabla.setValue(i, 5, DispatchOrder.nombreEstado(((Integer)tabla.getValue(i, 5)).intValue()));
            }

            tabla.setHeaders(new String[] {"Usuario","Hora","Número","Cliente","TD","Estado"});
            // Column 2 is the order number in the SELECT above, and it is the only column passed
            // to markColumns.
            tabla.markColumns(new int[] {2});

            DbHelper.release(session);

            return tabla;
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }
}
