/*
 * Reads and writes work orders kept in the OrdenTrabajo header table, the DocRelOT
 * related-document rows, the SeccionOT/SubSeccionOT/DetalleOT detail hierarchy, and a DTV row
 * whose Id the header stores in IdDoc. Each public method opens a read or a transaction on the
 * caller's DbSession, runs a permission check, calls a static helper, then ends the read or
 * commits. Any exception goes to DbUtil.handleException, and the exception that call returns is
 * thrown. The static helpers (readOrder, writeUpdate, deleteRows, insertAnnulled, getDocId,
 * exists) do no transaction handling of their own. Saves rebuild the whole detail hierarchy from
 * the in-memory vectors.
 */
package facturacion.servidor;

import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.OrderSection;
import facturacion.ent.RelatedDocument;
import facturacion.ent.SubSeccionCot;
import facturacion.ent.WorkOrder;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbSession;
import reutil.DbUtil;
import reutil.Permisos;
import reutil.SqlDate;
import reutil.SqlFormat;
import reutil.SqlTime;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * Work-order persistence: the {@code OrdenTrabajo} row together with its
 * related documents, sections, subsections and items.
 */
public class WorkOrderStore {

    /**
     * Lists the work orders generated from the given quotation.
     *
     * @return a vector of DocumentRef
     * @throws AppException
     */
    public Vector getColumnHeaders(DbSession conn, long quotation, int option) throws AppException {
        // Within one read on the session, a single OrdenTrabajo query filtered by nCotizacion
        // builds one DocumentRef per matching row, in ascending numero order; a quotation that
        // produced no orders gives an empty vector.
        try {
            DbUtil.beginRead(conn);
            Vector vResult = new Vector();
            DataTable oTable = DbUtil.query(conn,
                    "SELECT numero, idCliente, idDoc, fechaIngreso "
                            + "FROM OrdenTrabajo WHERE nCotizacion=" + quotation + " "
                            + "ORDER BY numero");
            // Columns are read by position, so indexes 0 to 3 must follow the SELECT list (numero,
            // idCliente, idDoc, fechaIngreso); the date put in fecha is fechaIngreso, not the
            // issue date.
            for (int i = 0; i < oTable.getRowCount(); i++) {
                DocumentRef docRef = new DocumentRef();
                docRef.numero = oTable.getInt(i, 0);
                // The type is the same for every entry because all rows come from OrdenTrabajo.
                docRef.tipo = DocumentType.WORK_ORDER;
                docRef.idCliente = oTable.getInt(i, 1);
                docRef.idDoc = oTable.getInt(i, 2);
                docRef.fecha = oTable.getDate(i, 3);
                vResult.add(docRef);
            }
            DbUtil.endRead(conn);
            return vResult;
        } catch (Exception exp) {
            throw DbUtil.handleException(conn, exp);
        }
    }

    /**
     * @return true if a work order with the given number already exists.
     */
    static boolean exists(DbSession conn, long numero) throws SQLException {
        // Returns true when at least one OrdenTrabajo row has this Numero; no read or transaction
        // is opened here, so it runs in whatever state the caller left the session.
        return DbUtil.hasRows(conn,
                "SELECT Numero FROM OrdenTrabajo WHERE Numero=" + numero);
    }

    /**
     * Loads one work order with sections, subsections and items.
     *
     * @return null if it doesn't exist
     * @throws AppException
     */
    public WorkOrder loadOrder(DbSession conn, long numero) throws AppException {
        try {
            DbUtil.beginRead(conn);
            // The permission check runs after the read has begun, so a refused check goes through
            // the catch and handleException like a failed query; a missing order is not an error,
            // and readOrder's null is returned as is.
            Permisos.check(conn, 0);
            WorkOrder oWorkOrder = readOrder(conn, numero);
            DbUtil.endRead(conn);
            return oWorkOrder;
        } catch (Exception exp) {
            throw DbUtil.handleException(conn, exp);
        }
    }

    /**
     * Reads a work order with its related documents, sections, subsections
     * and items, all through one statement.
     *
     * @return null if it doesn't exist
     */
    static WorkOrder readOrder(DbSession conn, long numero) throws SQLException {
        // The header is read first, and when no row matches, the statement is closed and null
        // returned before any child table is queried. Otherwise the same Statement runs every
        // later query in turn: related documents, one section query, one subsection query per
        // section and one item query per subsection. For example, 2 sections with 3 subsections
        // each cost 1+1+1+2+6 = 11 queries.
        WorkOrder oWorkOrder = new WorkOrder();
        Statement oStat = DbUtil.createStatement(conn);
        ResultSet oRsOrder = oStat.executeQuery("SELECT * "
                + "FROM OrdenTrabajo "
                + "WHERE Numero=" + numero);

        if (!oRsOrder.next()) {
            oStat.close();
            return null;
        }

        // The number comes from the argument rather than a column; the WHERE clause on Numero
        // makes the two equal.
        oWorkOrder.number = numero;

        oWorkOrder.docId = oRsOrder.getInt("idDoc");
        oWorkOrder.clientId = oRsOrder.getInt("IdCliente");

        // Dates go through DateValue.fromResultSet rather than a plain getter, and the same helper
        // is used for FechaVencimiento, FechaEntrega and fechaInicio below.
        oWorkOrder.issueDate = DateValue.fromResultSet(oRsOrder, "FechaEmision");
        oWorkOrder.dueDate = DateValue.fromResultSet(oRsOrder, "FechaVencimiento");

        oWorkOrder.totals.discount = oRsOrder.getBigDecimal("Descuento");
        oWorkOrder.totals.surcharge = oRsOrder.getBigDecimal("Recargo");
        oWorkOrder.totals.net = oRsOrder.getBigDecimal("Neto");
        oWorkOrder.totals.exempt = oRsOrder.getBigDecimal("Exento");
        oWorkOrder.totals.vat = oRsOrder.getBigDecimal("Iva");
        oWorkOrder.totals.additionalTax = oRsOrder.getBigDecimal("ImpAdic");
        oWorkOrder.totals.amount = oRsOrder.getBigDecimal("Monto");

        oWorkOrder.totals.interestAmount = oRsOrder.getBigDecimal("MontoInteres");
        // paidAmount and paidInterest are read as long, while the totals keep the BigDecimal
        // values of their columns.
        oWorkOrder.paidAmount = oRsOrder.getLong("MontoPagado");

        oWorkOrder.paidInterest = oRsOrder.getLong("MontoPagadoInteres");
        oWorkOrder.settled = oRsOrder.getInt("cancelada");
        oWorkOrder.totals.vatPercent = oRsOrder.getBigDecimal("PorcIva");
        oWorkOrder.annulled = oRsOrder.getInt("Anulada");

        oWorkOrder.reference = oRsOrder.getString("Referencia");
        oWorkOrder.receiver.rut = oRsOrder.getString("RE_rut");
        oWorkOrder.receiver.name = oRsOrder.getString("RE_nombre");
        oWorkOrder.receiver.address = oRsOrder.getString("RE_direccion");
        oWorkOrder.receiver.commune = oRsOrder.getString("RE_comuna");
        oWorkOrder.receiver.city = oRsOrder.getString("RE_ciudad");
        oWorkOrder.receiver.phone = oRsOrder.getString("RE_fono");
        oWorkOrder.receiver.fax = oRsOrder.getString("RE_fax");
        oWorkOrder.receiver.contact = oRsOrder.getString("RE_contacto");
        oWorkOrder.receiver.contactEmail = oRsOrder.getString("RE_emailContacto");
        oWorkOrder.receiver.contactPhone = oRsOrder.getString("RE_fonoContacto");
        oWorkOrder.receiver.department = oRsOrder.getString("RE_departamento");
        oWorkOrder.attention = oRsOrder.getString("Atencion");
        oWorkOrder.comment = oRsOrder.getString("Comentario");
        oWorkOrder.commentWithTitle = oRsOrder.getInt("ComentarioConTitulo");
        oWorkOrder.paymentCondition = oRsOrder.getString("PA_condicionPago");
        oWorkOrder.paymentForm = oRsOrder.getInt("PA_formaPago");
        oWorkOrder.paymentMethod = oRsOrder.getString("PA_medioPago");
        oWorkOrder.paymentTermsCode = oRsOrder.getString("PA_codigoTerminosPago");
        oWorkOrder.paymentTermsDescription = oRsOrder.getString("PA_descripcionTerminosPago");
        oWorkOrder.paymentDays = oRsOrder.getInt("PA_diasPago");
        oWorkOrder.status = oRsOrder.getInt("Estado");
        oWorkOrder.productStatus = oRsOrder.getString("EstadoProductos");
        oWorkOrder.deliveryCondition = oRsOrder.getString("CondicionEntrega");
        oWorkOrder.deliveryDate = DateValue.fromResultSet(oRsOrder, "FechaEntrega");
        oWorkOrder.deliveryPlace = oRsOrder.getString("LugarEntrega");
        oWorkOrder.immediateDelivery = oRsOrder.getInt("entregaInmediata");
        oWorkOrder.sellerId = oRsOrder.getInt("IdVendedor");
        oWorkOrder.costCenterId = oRsOrder.getInt("IdCentroCosto");
        oWorkOrder.totalized = oRsOrder.getInt("SeTotaliza");
        oWorkOrder.grossAmounts = oRsOrder.getInt("MontosBrutos");
        oWorkOrder.printPartial = oRsOrder.getInt("ImprimeParcial");
        oWorkOrder.receivedBy = oRsOrder.getString("quienRecibe");
        oWorkOrder.purchaseOrder = oRsOrder.getString("ordenCompra");
        oWorkOrder.dispatchedBy = oRsOrder.getString("despacha");
        oWorkOrder.startDate = DateValue.fromResultSet(oRsOrder, "fechaInicio");
        oWorkOrder.startTime = SqlTime.fromResultSet(oRsOrder, "horaInicio");

        // The header result set is closed before the same Statement is reused for the
        // related-document query.
        oRsOrder.close();

        /* related documents */
        ResultSet oRsDocRel = oStat.executeQuery("SELECT * "
                + "FROM DocRelOT "
                + "WHERE nDoc=" + numero + " "
                + "ORDER BY IdDocRel");
        while (oRsDocRel.next()) {
            RelatedDocument oRelatedDoc = new RelatedDocument();
            // Both numbers come from the row, and entries are appended in IdDocRel order.
            oRelatedDoc.docNumber = oRsDocRel.getInt("nDoc");
            oRelatedDoc.relatedDocId = oRsDocRel.getInt("idDocRel");
            oWorkOrder.relatedDocs.add(oRelatedDoc);
        }
        oRsDocRel.close();

        /* sections and subsections */
        ResultSet oRsSec = oStat.executeQuery("SELECT * "
                + "FROM SeccionOT "
                + "WHERE nDoc=" + numero + " "
                + "ORDER BY Numero");
        while (oRsSec.next()) {
            OrderSection oSection = new OrderSection();
            // docNumber is taken from the argument, while number is the stored Numero; that stored
            // value is the key used afterwards to query this section's subsections and items.
            oSection.docNumber = numero;
            oSection.number = oRsSec.getInt("Numero");
            oSection.title = oRsSec.getString("Titulo");
            oSection.total = oRsSec.getBigDecimal("Total");
            oSection.totalized = oRsSec.getInt("SeTotaliza");
            oWorkOrder.sections.add(oSection);
        }

        // Subsections are loaded only after every section has been read, because each query on
        // oStat replaces the previous result set. The close at the top of the loop releases the
        // earlier result set: first the finished section rows, then the prior section's
        // subsections.
        for (OrderSection oSection : (Vector<OrderSection>) oWorkOrder.sections) {
            oRsSec.close();
            oRsSec = oStat.executeQuery("SELECT * "
                    + "FROM SubSeccionOT "
                    + "WHERE nDoc=" + numero + " "
                    + "AND NSeccion=" + oSection.number + " "
                    + "ORDER BY Numero");
            while (oRsSec.next()) {
                SubSeccionCot oSubSec = new SubSeccionCot();
                oSubSec.docNumber = numero;
                oSubSec.sectionNumber = oSection.number;
                oSubSec.number = oRsSec.getInt("Numero");
                oSubSec.title = oRsSec.getString("Titulo");
                oSubSec.formatType = oRsSec.getInt("TipoFormato");
                oSubSec.withItemColumn = oRsSec.getInt("ConColNItem");
                oSubSec.withCodeColumn = oRsSec.getInt("ConColCodigo");
                oSubSec.withDiscountColumn = oRsSec.getInt("ConColDescuento");
                oSubSec.withSubstrateColumn = oRsSec.getInt("conColSustrato");
                oSection.subsections.add(oSubSec);
            }
        }

        /* items */
        for (OrderSection oSection : (Vector<OrderSection>) oWorkOrder.sections) {
            for (SubSeccionCot oSubSec : (Vector<SubSeccionCot>) oSection.subsections) {
                oRsSec.close();
                oRsSec = oStat.executeQuery("SELECT * "
                        + "FROM DetalleOT "
                        + "WHERE nDoc=" + numero + " "
                        + "AND NSeccion=" + oSection.number + " "
                        + "AND NSubSeccion=" + oSubSec.number + " "
                        + "ORDER BY NItem");
                // Each item takes its document, section and subsection numbers from its parents,
                // and everything else from the row; rows arrive in NItem order.
                while (oRsSec.next()) {
                    DetalleDocumento oDetalleDoc = new DetalleDocumento();
                    oDetalleDoc.nDoc = numero;
                    oDetalleDoc.nSeccion = oSection.number;
                    oDetalleDoc.nSubSeccion = oSubSec.number;
                    oDetalleDoc.nItem = oRsSec.getInt("NItem");
                    oDetalleDoc.cantidad = oRsSec.getBigDecimal("Cantidad");
                    oDetalleDoc.cantidadM2 = oRsSec.getBigDecimal("CantidadM2");
                    oDetalleDoc.width = oRsSec.getBigDecimal("Ancho");
                    oDetalleDoc.alto = oRsSec.getBigDecimal("Alto");
                    oDetalleDoc.dimensiones = oRsSec.getString("Dimensiones");
                    oDetalleDoc.tipoDimensiones = oRsSec.getInt("TipoDimensiones");
                    oDetalleDoc.idProducto = oRsSec.getInt("IdProducto");
                    oDetalleDoc.codigo = oRsSec.getString("Codigo");
                    oDetalleDoc.unidad = oRsSec.getString("Unidad");
                    oDetalleDoc.descripcion = oRsSec.getString("Descripcion");
                    oDetalleDoc.finish = oRsSec.getString("terminacion");
                    oDetalleDoc.responsible = oRsSec.getString("responsable");
                    oDetalleDoc.file = oRsSec.getString("archivo");
                    oDetalleDoc.sustrato = oRsSec.getString("Sustrato");
                    oDetalleDoc.dimensionM2Directa = oRsSec.getInt("dimensionM2Directa");
                    oDetalleDoc.precio = oRsSec.getBigDecimal("Precio");
                    oDetalleDoc.precioEnPorc = oRsSec.getBigDecimal("PrecioEnPorc");
                    oDetalleDoc.precioSobreQue = oRsSec.getInt("PrecioSobreQue");
                    oDetalleDoc.porcDescuento = oRsSec.getBigDecimal("PorcDescuento");
                    oDetalleDoc.montoDescuento = oRsSec.getBigDecimal("MontoDescuento");
                    oDetalleDoc.precioTotal = oRsSec.getBigDecimal("PrecioTotal");
                    // The exemption flag is stored in the nested infoImpuestos holder, not in a
                    // top-level field of the item.
                    oDetalleDoc.infoImpuestos.exento = oRsSec.getInt("Exento");
                    oDetalleDoc.tipo = oRsSec.getInt("Tipo");
                    oDetalleDoc.precioBruto = oRsSec.getBigDecimal("PrecioBruto");
                    oDetalleDoc.precioNEX = oRsSec.getBigDecimal("PrecioNEX");
                    oDetalleDoc.precioTotalBruto = oRsSec.getBigDecimal("PrecioTotalBruto");
                    oDetalleDoc.precioTotalNEX = oRsSec.getBigDecimal("PrecioTotalNEX");
                    oSubSec.items.add(oDetalleDoc);
                }
            }
        }
        // Closing the Statement also closes the last item result set still held in oRsSec, since a
        // JDBC Statement closes its current ResultSet when it is closed.
        oStat.close();
        return oWorkOrder;
    }

    /**
     * Saves changes to an existing order in one transaction. prepareForSave runs on the object
     * before writeUpdate, so the values written are the prepared ones. The commit is reached only
     * if every write succeeds; any failure goes to handleException.
     */
    public void update(DbSession conn, WorkOrder orden) throws AppException {
        try {
            DbUtil.beginTransaction(conn);
            Permisos.check(conn, 0);

            orden.prepareForSave();
            writeUpdate(conn, orden);
            DbUtil.commit(conn);
        } catch (Exception exp) {
            throw DbUtil.handleException(conn, exp);
        }
    }

    /**
     * Rewrites the header and payment fields of an existing work order and
     * replaces all its sections, subsections and items.
     */
    static void writeUpdate(DbSession conn, WorkOrder orden) throws SQLException, AppException {
        // Numbers, flags and totals are concatenated into the SQL, while free-text fields are
        // bound as ? parameters. executeWithText binds its trailing arguments by position, so the
        // 13 values must follow the 13 placeholders exactly, from Referencia to despacha.
        // IdCliente, RE_rut, RE_nombre, RE_direccion, RE_comuna, RE_ciudad, RE_fono, RE_fax,
        // ImprimeParcial and idOp are not in this statement, so an update leaves them unchanged.
        executeWithText(conn, new StringBuilder()
                .append("UPDATE OrdenTrabajo SET FechaEmision='").append(SqlDate.format(orden.issueDate)).append("', ")
                .append("FechaVencimiento='").append(SqlDate.format(orden.dueDate)).append("', ")
                .append("Recargo=").append(orden.totals.surcharge).append(",Descuento=").append(orden.totals.discount).append(",")
                .append("Neto=").append(orden.totals.net).append(",Exento=").append(orden.totals.exempt).append(",")
                .append("Iva=").append(orden.totals.vat).append(",ImpAdic=").append(orden.totals.additionalTax).append(",")
                .append("Monto=").append(orden.totals.amount).append(",Referencia=?,")
                .append("Atencion=?,RE_contacto=?,")
                .append("RE_emailContacto=?,RE_fonoContacto=?,")
                .append("RE_departamento=?,EstadoProductos=?,")
                .append("CondicionEntrega=?,LugarEntrega=?,")
                .append("entregaInmediata=").append(orden.immediateDelivery).append(",Comentario=?,")
                .append("ComentarioConTitulo=").append(orden.commentWithTitle).append(",PorcIva=").append(orden.totals.vatPercent).append(",")
                .append("IdVendedor=").append(orden.sellerId).append(",IdCentroCosto=").append(orden.costCenterId).append(",")
                .append("Estado=").append(orden.status).append(",SeTotaliza=").append(orden.totalized).append(",")
                .append("MontosBrutos=").append(orden.grossAmounts).append(", ")
                .append("quienRecibe=?, ordenCompra=?, ")
                .append("despacha=?, fechaInicio=").append(SqlFormat.toSql(orden.startDate)).append(" ")
                .append(", horaInicio=").append(SqlTime.toSql(orden.startTime))
                .append(" WHERE numero=").append(orden.number)
                .toString(),
                orden.reference, orden.attention, orden.receiver.contact,
                orden.receiver.contactEmail, orden.receiver.contactPhone,
                orden.receiver.department, orden.productStatus,
                orden.deliveryCondition, orden.deliveryPlace, orden.comment,
                orden.receivedBy, orden.purchaseOrder, orden.dispatchedBy);

        // Payment columns are set by a second UPDATE on the same row. Its four ? are bound to
        // condition, terms code, terms description and method, in that order; form and days are
        // written as literals.
        executeWithText(conn, new StringBuilder()
                .append("UPDATE OrdenTrabajo SET PA_CondicionPago=?, PA_FormaPago=").append(orden.paymentForm).append(", ")
                .append("PA_CodigoTerminosPago=?, ")
                .append("PA_DescripcionTerminosPago=?")
                .append(", PA_DiasPago=").append(orden.paymentDays)
                .append(", PA_MedioPago=? ")
                .append("WHERE Numero=").append(orden.number)
                .toString(),
                orden.paymentCondition, orden.paymentTermsCode,
                orden.paymentTermsDescription, orden.paymentMethod);

        // Unlike insert, an update writes NULL when the object has no delivery date, so clearing
        // the date on the object clears the stored date as well.
        if (orden.deliveryDate != null)
            DbUtil.execute(conn, "UPDATE OrdenTrabajo SET FechaEntrega='" + SqlDate.format(orden.deliveryDate) + "' WHERE Numero="
                    + orden.number);
        else
            DbUtil.execute(conn, "UPDATE OrdenTrabajo SET FechaEntrega=NULL WHERE Numero=" + orden.number);

        /* update of sections, subsections and items */
        DbUtil.execute(conn, "DELETE FROM DetalleOT WHERE nDoc=" + orden.number);
        // Details are replaced wholesale: items, subsections and sections are deleted from the
        // bottom of the hierarchy up, then reinserted from the vectors. DocRelOT rows are not
        // touched, so related documents come through an update unchanged.
        DbUtil.execute(conn, "DELETE FROM SubSeccionOT WHERE nDoc=" + orden.number);
        DbUtil.execute(conn, "DELETE FROM SeccionOT WHERE nDoc=" + orden.number);

        // Stored numbers come from list positions: section Numero is the 0-based index i,
        // subsection Numero is j+1 and NItem is k+1. For example, the second item of the first
        // subsection of the first section is stored as NSeccion 0, NSubSeccion 1, NItem 2,
        // whatever numbers the objects held before. readOrder's ORDER BY then returns the rows in
        // list order.
        for (int i = 0; i < orden.sections.size(); i++) {
            OrderSection oSection = (OrderSection) orden.sections.get(i);
            executeWithText(conn, "INSERT INTO SeccionOT (nDoc, Numero, Titulo, Total, SeTotaliza) "
                    + "VALUES (" + orden.number + ", " + i + ", ?, "
                    + oSection.total + ", " + oSection.totalized + ")", oSection.title);

            for (int j = 0; j < oSection.subsections.size(); j++) {
                SubSeccionCot oSubSec = (SubSeccionCot) oSection.subsections.get(j);
                // Subsection and item rows reuse the i and j of their parents, which is how
                // readOrder finds them again through NSeccion and NSubSeccion.
                executeWithText(conn, "INSERT INTO SubSeccionOT (nDoc, NSeccion, Numero, Titulo, TipoFormato, ConColNItem, ConColCodigo, ConColDescuento, conColSustrato) "
                        + "VALUES (" + orden.number + ", " + i + ", " + (j + 1) + ", ?, "
                        + oSubSec.formatType + ", " + oSubSec.withItemColumn + ", "
                        + oSubSec.withCodeColumn + ", " + oSubSec.withDiscountColumn + ", " + oSubSec.withSubstrateColumn + ")",
                        oSubSec.title);

                for (int k = 0; k < oSubSec.items.size(); k++) {
                    DetalleDocumento oDetalle = (DetalleDocumento) oSubSec.items.get(k);
                    // Eight text columns are bound, in this order: Dimensiones, Codigo, Unidad,
                    // Descripcion, terminacion, responsable, archivo, sustrato. All other values
                    // are concatenated; a null BigDecimal becomes the word null in the text, which
                    // SQL reads as NULL.
                    executeWithText(conn, "INSERT INTO DetalleOT (nDoc, NSeccion, NSubSeccion, NItem, Cantidad, CantidadM2, Ancho, Alto, Dimensiones, "
                            + "TipoDimensiones, IdProducto, Codigo, Unidad, Descripcion, Precio, PrecioEnPorc, PrecioSobreQue, PorcDescuento, MontoDescuento, "
                            + "PrecioTotal, Exento, Tipo, PrecioBruto, PrecioNEX, PrecioTotalBruto, PrecioTotalNEX, terminacion, responsable, archivo, sustrato, "
                            + "dimensionM2Directa) VALUES ("
                            + orden.number + ", " + i + ", " + (j + 1) + ", "
                            + (k + 1) + ", " + oDetalle.cantidad + ", " + oDetalle.cantidadM2 + ", "
                            + oDetalle.width + ", " + oDetalle.alto + ", ?, "
                            + oDetalle.tipoDimensiones + ", " + oDetalle.idProducto + ", ?, ?, ?, "
                            + oDetalle.precio + ", " + oDetalle.precioEnPorc + ", "
                            + oDetalle.precioSobreQue + ", " + oDetalle.porcDescuento + ", " + oDetalle.montoDescuento + ", "
                            + oDetalle.precioTotal + "," + oDetalle.infoImpuestos.exento + ", " + oDetalle.tipo + ","
                            + oDetalle.precioBruto + "," + oDetalle.precioNEX + "," + oDetalle.precioTotalBruto + ","
                            + oDetalle.precioTotalNEX + ", ?, ?, ?, ?," + oDetalle.dimensionM2Directa + ")",
                            oDetalle.dimensiones, oDetalle.codigo, oDetalle.unidad, oDetalle.descripcion,
                            oDetalle.finish, oDetalle.responsible, oDetalle.file, oDetalle.sustrato);
                }
            }
        }
    }

    /**
     * A Statement from DbUtil is created only to reach its Connection, on which the SQL is
     * prepared. Each value is bound with setString at position i+1, so values[0] fills the first
     * ?, and values must match the ? count and order. Non-text values must already be in the SQL
     * text. Both statements are closed in finally blocks, even when execution throws.
     */
    private static void executeWithText(DbSession conn, String sql, String... values) throws SQLException {
        Statement oStat = DbUtil.createStatement(conn);
        try {
            PreparedStatement oPs = oStat.getConnection().prepareStatement(sql);
            try {
                for (int i = 0; i < values.length; i++)
                    oPs.setString(i + 1, values[i]);
                oPs.executeUpdate();
            } finally {
                oPs.close();
            }
        } finally {
            oStat.close();
        }
    }

    /**
     * Runs deleteRows inside one transaction after the permission check; if any delete fails, the
     * commit is not reached and the failure goes to handleException.
     */
    public void deleteOrder(DbSession conn, long numero) throws AppException {
        try {
            DbUtil.beginTransaction(conn);
            Permisos.check(conn, 0);

            deleteRows(conn, numero);
            DbUtil.commit(conn);
        } catch (Exception exp) {
            throw DbUtil.handleException(conn, exp);
        }
    }

    /**
     * Deletes the work order with all its detail rows and its DTV entry.
     */
    static void deleteRows(DbSession conn, long numero) throws SQLException, AppException {
        // The order is read before anything is deleted because the DTV row is located through the
        // header's idDoc, which can no longer be read once the OrdenTrabajo row is gone.
        WorkOrder oOrden = readOrder(conn, numero);

        // Deletion moves from the child tables (ImpDetOT, DetalleOT, SubSeccionOT, SeccionOT,
        // DocRelOT) to the header and last to DTV; ImpDetOT is cleared here but not in
        // writeUpdate.
        DbUtil.execute(conn, "DELETE FROM ImpDetOT WHERE nDoc=" + numero);
        DbUtil.execute(conn, "DELETE FROM DetalleOT WHERE nDoc=" + numero);
        DbUtil.execute(conn, "DELETE FROM SubSeccionOT WHERE nDoc=" + numero);
        DbUtil.execute(conn, "DELETE FROM SeccionOT WHERE nDoc=" + numero);
        DbUtil.execute(conn, "DELETE FROM DocRelOT WHERE nDoc=" + numero);
        DbUtil.execute(conn, "DELETE FROM OrdenTrabajo WHERE Numero=" + numero);
        DbUtil.execute(conn, "DELETE FROM DTV WHERE Id=" + oOrden.docId);
    }

    /**
     * Creates a work order, or updates it when {@code permanente} is set.
     * If a work order already exists for the same OP, nothing is written and
     * that work order's number is returned.
     *
     * @return the number of the work order.
     */
    public long insert(DbSession conn, WorkOrder orden, boolean permanente) throws AppException {
        try {
            DbUtil.beginTransaction(conn);
            Permisos.check(conn, 0);

            orden.prepareForSave();

            /* an OP has at most one work order */
            if (orden.opId > 0) {
                // With a positive opId, an existing order for that OP is looked up first. If one
                // is found, the transaction is committed with nothing written and the first row's
                // numero is returned, so inserting twice for one OP gives the same number. An opId
                // of 0 or less skips the lookup.
                DataTable oTableOp = DbUtil.query(conn, "SELECT numero FROM OrdenTrabajo WHERE idOp=" + orden.opId);
                if (oTableOp.getRowCount() > 0) {
                    long nYaExistia = oTableOp.getLong(0, 0);
                    DbUtil.commit(conn);
                    return nYaExistia;
                }
            }

            // With permanente set, the order is treated as already stored and goes through
            // writeUpdate: no DTV row is created, opId is not written and the given number is
            // returned.
            if (permanente) {
                writeUpdate(conn, orden);
                DbUtil.commit(conn);
                return orden.number;
            }

            // A new DTV id is taken and its row inserted before the header, so IdDoc refers to a
            // DTV row that already exists. orden.docId is overwritten, so the caller's object
            // carries the new id afterwards.
            orden.docId = DbUtil.nextId(conn, "DTV");

            /* header */
            DbUtil.execute(conn, "INSERT INTO DTV (Id) VALUES (" + orden.docId + ")");

            // The header insert binds 20 text values in column order: Referencia, the eleven RE_
            // fields, Atencion, the three product and delivery texts, Comentario, quienRecibe,
            // ordenCompra and despacha. A null dueDate is replaced by the issue date, and
            // orden.number is written as supplied.
            executeWithText(conn, "INSERT INTO OrdenTrabajo (Numero, IdDoc, FechaEmision, FechaVencimiento, IdCliente, Recargo, Descuento, Neto, Exento, "
                    + "Iva, ImpAdic, Monto, SeTotaliza, Referencia, RE_rut, RE_nombre, RE_direccion, RE_comuna, RE_ciudad, RE_fono, RE_fax, RE_contacto, "
                    + "RE_emailContacto, RE_fonoContacto, RE_departamento, Atencion, EstadoProductos, "
                    + "CondicionEntrega, LugarEntrega, EntregaInmediata, Comentario, ComentarioConTitulo, PorcIva, "
                    + "IdVendedor, IdCentroCosto, Estado, MontosBrutos, ImprimeParcial, quienRecibe, ordenCompra, despacha, fechaInicio, horaInicio, idOp) "
                    + "VALUES (" + orden.number + "," + orden.docId + ",'" + SqlDate.format(orden.issueDate) + "','" + SqlDate.format(orden.dueDate != null ? orden.dueDate : orden.issueDate)
                    + "'," + orden.clientId + "," + orden.totals.surcharge + "," + orden.totals.discount + "," + orden.totals.net + ","
                    + orden.totals.exempt + "," + orden.totals.vat + "," + orden.totals.additionalTax + "," + orden.totals.amount + "," + orden.totalized + ","
                    + "?,?,?,?,"
                    + "?,?,?,?,"
                    + "?,?,?,?,"
                    + "?,"
                    + "?,?,?," + orden.immediateDelivery + ","
                    + "?," + orden.commentWithTitle + "," + orden.totals.vatPercent + "," + orden.sellerId + "," + orden.costCenterId
                    + "," + orden.status + "," + orden.grossAmounts + "," + orden.printPartial + ", ?, "
                    + "?, ?, " + SqlFormat.toSql(orden.startDate) + ", "
                    + SqlTime.toSql(orden.startTime)
                    + "," + orden.opId + ")",
                    orden.reference, orden.receiver.rut, orden.receiver.name, orden.receiver.address,
                    orden.receiver.commune, orden.receiver.city, orden.receiver.phone, orden.receiver.fax,
                    orden.receiver.contact, orden.receiver.contactEmail, orden.receiver.contactPhone, orden.receiver.department,
                    orden.attention,
                    orden.productStatus, orden.deliveryCondition, orden.deliveryPlace,
                    orden.comment, orden.receivedBy,
                    orden.purchaseOrder, orden.dispatchedBy);

            // Payment fields are written by a follow-up UPDATE on the row just inserted, binding
            // the same four text values in the same order as writeUpdate.
            executeWithText(conn, "UPDATE OrdenTrabajo SET PA_CondicionPago=?"
                    + ", PA_FormaPago=" + orden.paymentForm
                    + ", PA_CodigoTerminosPago=?, PA_DescripcionTerminosPago=?"
                    + ", PA_DiasPago=" + orden.paymentDays
                    + ", PA_MedioPago=? "
                    + "WHERE Numero=" + orden.number,
                    orden.paymentCondition, orden.paymentTermsCode,
                    orden.paymentTermsDescription, orden.paymentMethod);
            // FechaEntrega is set only when a delivery date exists; it is not in the INSERT column
            // list, so otherwise it keeps whatever value the insert gave it.
            if (orden.deliveryDate != null)
                DbUtil.execute(conn, "UPDATE OrdenTrabajo SET FechaEntrega='" + SqlDate.format(orden.deliveryDate)
                        + "' WHERE Numero=" + orden.number);

            /* detail */
            for (int i = 0; i < orden.sections.size(); i++) {
                // The detail hierarchy uses the same position-based numbering as writeUpdate
                // (sections from 0, subsections and items from 1), so an order read back after an
                // insert has the same keys as one read back after an update.
                OrderSection oSection = (OrderSection) orden.sections.get(i);
                executeWithText(conn, "INSERT INTO SeccionOT (nDoc, Numero, Titulo, Total, SeTotaliza) "
                        + "VALUES (" + orden.number + ", " + i + ", ?, "
                        + oSection.total + ", " + oSection.totalized + ")", oSection.title);

                for (int j = 0; j < oSection.subsections.size(); j++) {
                    SubSeccionCot oSubSec = (SubSeccionCot) oSection.subsections.get(j);
                    executeWithText(conn, "INSERT INTO SubSeccionOT (nDoc, NSeccion, Numero, Titulo, TipoFormato, ConColNItem, ConColCodigo, ConColDescuento, conColSustrato) "
                            + "VALUES (" + orden.number + ", " + i + ", " + (j + 1) + ", ?, "
                            + oSubSec.formatType + ", " + oSubSec.withItemColumn + ", "
                            + oSubSec.withCodeColumn + ", " + oSubSec.withDiscountColumn + ", " + oSubSec.withSubstrateColumn + ")",
                            oSubSec.title);

                    for (int k = 0; k < oSubSec.items.size(); k++) {
                        DetalleDocumento oDetalleDoc = (DetalleDocumento) oSubSec.items.get(k);
                        executeWithText(conn,
                                "INSERT INTO DetalleOT (nDoc, NSeccion, NSubSeccion, NItem, Cantidad, CantidadM2, "
                                        + "Ancho, Alto, Dimensiones, TipoDimensiones, IdProducto, Codigo, Unidad, "
                                        + "Descripcion, Precio, PrecioEnPorc, PrecioSobreQue, PorcDescuento, MontoDescuento, PrecioTotal, Exento, Tipo, "
                                        + "PrecioBruto, PrecioNEX, PrecioTotalBruto, PrecioTotalNEX, terminacion, responsable, archivo, sustrato, dimensionM2Directa) "
                                        + "VALUES ("
                                        + orden.number + ", " + i + ", " + (j + 1) + ", " + (k + 1)
                                        + ", " + oDetalleDoc.cantidad + ", " + oDetalleDoc.cantidadM2 + ", "
                                        + oDetalleDoc.width + ", " + oDetalleDoc.alto + ", "
                                        + "?, " + oDetalleDoc.tipoDimensiones + ", "
                                        + oDetalleDoc.idProducto + ", "
                                        + "?, ?, "
                                        + "?, "
                                        + oDetalleDoc.precio + ", " + oDetalleDoc.precioEnPorc + ", "
                                        + oDetalleDoc.precioSobreQue + ", " + oDetalleDoc.porcDescuento + ", "
                                        + oDetalleDoc.montoDescuento + ", " + oDetalleDoc.precioTotal + ", "
                                        + oDetalleDoc.infoImpuestos.exento + ", "
                                        + oDetalleDoc.tipo
                                        + "," + oDetalleDoc.precioBruto + "," + oDetalleDoc.precioNEX + ","
                                        + oDetalleDoc.precioTotalBruto + "," + oDetalleDoc.precioTotalNEX + ", "
                                        + "?" + ", ?"
                                        + ", ?" + ", "
                                        + "?" + ", " + oDetalleDoc.dimensionM2Directa + ")",
                                oDetalleDoc.dimensiones, oDetalleDoc.codigo, oDetalleDoc.unidad,
                                oDetalleDoc.descripcion, oDetalleDoc.finish, oDetalleDoc.responsible,
                                oDetalleDoc.file, oDetalleDoc.sustrato);
                    }
                }
            }
            // The commit comes only after the header, the payment fields and every detail row are
            // written; the supplied order number is returned.
            DbUtil.commit(conn);
            return orden.number;
        } catch (Exception exp) {
            throw DbUtil.handleException(conn, exp);
        }
    }

    /** Stores an annulled work order under a number that is not in use yet. */
    public void createAnnulled(DbSession conn, long numero, DateValue bFecha)
            throws AppException {
        // Any existing OrdenTrabajo row with this number, annulled or not, causes an AppException;
        // otherwise the annulled stub is written in the same transaction.
        try {
            DbUtil.beginTransaction(conn);
            Permisos.check(conn, 0);

            String s = "SELECT * FROM OrdenTrabajo WHERE Numero=" + numero;
            if (DbUtil.hasRows(conn, s))
                throw new AppException("Ya existe una orden de trabajo número "
                        + numero + ". No puede anularla desde este módulo.");

            insertAnnulled(conn, numero, bFecha);
            DbUtil.commit(conn);
        } catch (Exception exp) {
            throw DbUtil.handleException(conn, exp);
        }
    }

    /**
     * Writes a minimal header: a fresh DTV id and row, Numero, IdDoc, FechaEmision and
     * FechaVencimiento both set to the given date, and Anulada=1. Every other column is left to
     * the table defaults, and no section, subsection or item rows are created.
     */
    static void insertAnnulled(DbSession conn, long numero, DateValue bFecha) throws SQLException {
        int iDTV = DbUtil.nextId(conn, "DTV");
        String sF = SqlDate.format(bFecha);

        DbUtil.execute(conn, "INSERT INTO DTV (Id) VALUES (" + iDTV + ")");

        DbUtil.execute(conn, "INSERT INTO OrdenTrabajo (Numero, IdDoc, FechaEmision, FechaVencimiento, Anulada)"
                + " VALUES ("
                + numero + "," + iDTV + ",'" + sF + "','" + sF + "', 1)");
    }

    /**
     * Deletes an annulled work order; refuses anything that isn't annulled.
     */
    public void deleteAnnulled(DbSession conn, long numero) throws AppException {
        // Only a row with Anulada=1 qualifies; a missing or active order causes an AppException.
        // The DTV id is fetched before the header delete because it is read from that row. Only
        // the header and DTV rows are deleted; insertAnnulled never creates detail rows.
        try {
            DbUtil.beginTransaction(conn);
            Permisos.check(conn, 0);

            if (!DbUtil.hasRows(conn, "SELECT * FROM OrdenTrabajo "
                    + "WHERE Numero=" + numero + " AND Anulada=1"))
                throw new AppException("NO EXISTE Orden de Trabajo nula de número "
                        + numero);

            int iDocId = getDocId(conn, numero);

            DbUtil.execute(conn, "DELETE FROM OrdenTrabajo WHERE Numero=" + numero);
            DbUtil.execute(conn, "DELETE FROM DTV WHERE Id=" + iDocId);

            DbUtil.commit(conn);
        } catch (Exception exp) {
            throw DbUtil.handleException(conn, exp);
        }
    }

    /**
     * Returns 0 when there is no header row; otherwise returns the first row's IdDoc, cast from
     * the DataTable's Object value to Integer, so that column must come back as an Integer.
     */
    static int getDocId(DbSession conn, long numero) throws SQLException {
        int iDocId;
        DataTable oTable = DbUtil.query(conn,
                "SELECT IdDoc FROM OrdenTrabajo WHERE Numero=" + numero);

        if (oTable.getRowCount() == 0)
            iDocId = 0;
        else
            iDocId = (Integer) oTable.getValue(0, 0);

        return iDocId;
    }

    /** Deletes an existing non-annulled work order and replaces it with an
     *  annulled stub, dated with the existing one's own issue date. */
    public void annul(DbSession conn, long numero) throws AppException {
        // Only an order with Anulada=0 can be annulled, and its issue date is read first because
        // deleteRows removes the row. The order is then fully deleted and recreated by
        // insertAnnulled under the same number with a new DTV id, all in one transaction, so the
        // number stays taken by an annulled stub.
        try {
            DbUtil.beginTransaction(conn);
            Permisos.check(conn, 0);

            Statement oStat = DbUtil.createStatement(conn);
            ResultSet oRs = oStat.executeQuery("SELECT FechaEmision FROM OrdenTrabajo "
                    + "WHERE Numero=" + numero + " AND Anulada=0");
            // The statement is closed before throwing, so its result set is not left open on this
            // error path.
            if (!oRs.next()) {
                oStat.close();
                throw new AppException("NO EXISTE orden de trabajo " + numero
                        + " que no esté anulada.");
            }
            DateValue bFecha = DateValue.fromResultSet(oRs, "FechaEmision");
            oStat.close();

            deleteRows(conn, numero);
            insertAnnulled(conn, numero, bFecha);
            DbUtil.commit(conn);
        } catch (Exception exp) {
            throw DbUtil.handleException(conn, exp);
        }
    }

    /**
     * Returns an empty DataTable carrying the column headers of the work
     * order list.
     *
     * @return an empty DataTable with headers
     */
    public DataTable getTalonario(DbSession conn) throws AppException {
        // No table is queried. Once the read has started and the permission check passes, a new
        // empty DataTable receives the four headers Fecha, Número, Proyecto, Descripción, in that
        // order, and is returned with no rows.
        try {
            DbUtil.beginRead(conn);
            Permisos.check(conn, 0);

            DataTable oTable = new DataTable("");
            oTable.setHeaders(new String[] { "Fecha", "Número", "Proyecto", "Descripción" });

            DbUtil.endRead(conn);

            return oTable;
        } catch (Exception exp) {
            throw DbUtil.handleException(conn, exp);
        }
    }

} // class WorkOrderStore
