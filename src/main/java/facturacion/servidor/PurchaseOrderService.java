/*
 * Server-side operations on purchase orders kept in OrdenCompra, together with their lines
 * (DetalleOC), per-line taxes (ImpDetOC), sales-note links (CuadreNVC) and related purchase
 * documents (DocRelOC). Each public method follows the same pattern: it opens the session through
 * DbHelper, checks access with Permisos, does its reads or writes, and closes with end or commit.
 * Any exception is passed through DbHelper.handleError and the result is rethrown. The static
 * helpers do the row work without opening or closing anything, so they can run inside a caller's
 * transaction. Earlier revisions of an order stay in the same table under the number -100 * number
 * - revision, and saving, deleting, cancelling and renumbering all keep that scheme. Every order
 * also owns a purchase document row, which DteImporter keeps in step with the order.
 */
package facturacion.servidor;

import java.io.File;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.CotizacionRef;
import facturacion.ent.CuadreNotaVenta;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.ImpuestoDetalle;
import facturacion.ent.OrdenCompra;
import facturacion.ent.Payment;
import facturacion.ent.Product;
import reutil.AppException;
import reutil.AttachmentFile;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.EmailAccount;
import reutil.Mail;
import reutil.MensajeAviso;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.SqlTime;
import reutil.Timestamp;
import reutil.Util;

/**
 * Holds no fields, so every call works only on the session it is handed.
 */
public class PurchaseOrderService {

  /**
   * Builds and sends the order e-mail through the account configured in Valores.idCuentaEmailOC,
   * with the order PDF attached. The body is the stored header text, then an optional block of
   * extra notes, then the stored signature. A blank line separates each part from the one before
   * it when that earlier part is not empty. The reply-to address comes from Valores, and the
   * company name comes from the company info. Recipients arrive as one comma-separated string.
   */
  public void sendOrderEmail(DbSession session, DocumentRef document, AttachmentFile attachment, String recipients, String ignored, String subjectSuffix, String extraNotes)
          throws AppException {
    try {
      DbHelper.beginRead(session);

      Permisos.checkAccess(session, 0);

      // A missing or non-positive account id stops the send before anything is written to the
      // temporary directory.
      int accountId = DbHelper.queryInt(session, "SELECT idCuentaEmailOC FROM Valores");
      if (accountId <= 0)
        throw new AppException("No hay cuenta de e-mail registrada para esta función (menú Compras->Opciones->de Órdenes de Compra)");
      EmailAccount account = EmailAccountService.queryEmailAccount(session, accountId);

      // For example, order 1234 with suffix "urgente" gives the subject "Orden de Compra N°1234
      // urgente"; a null or empty suffix leaves the subject with the number only.
      String subject = "Orden de Compra N°" + document.numero;
      if ((subjectSuffix != null) && (subjectSuffix.length() > 0)) {
        subject = subject + " " + subjectSuffix;
      }

      // A null header text becomes an empty string, so the checks below can call indexOf and
      // length on it.
      String body = Util.nullToEmpty(DbHelper.queryString(session, "SELECT textoSupEmailOC FROM Valores"));
      // The quotation is looked up only when the %COT% placeholder appears. Every occurrence is
      // replaced with the quotation stored on the order, or with "s/n" when that quotation is
      // empty.
      if (body.indexOf("%COT%") != -1) {
        String quotation = DbHelper.queryString(session, "SELECT cotizacion FROM OrdenCompra WHERE numero=" + document.numero);
        if (quotation.length() > 0) {
          body = body.replace("%COT%", quotation);
        } else {
          body = body.replace("%COT%", "s/n");
        }

      }

      if ((extraNotes != null) && (extraNotes.length() > 0)) {
        if (body.length() > 0) {
          body = body + "\n\n";
        }
        body = body +
                "-- observaciones adicionales --\n\n" +
                Util.nullToEmpty(extraNotes) + "\n\n" + "-- fin observaciones --";
      }
      // The blank line before the signature is added only when there is text above it, so an empty
      // header with no notes yields the signature alone.
      if (body.length() > 0) {
        body = body + "\n\n";
      }
      String message = body + Util.nullToEmpty(DbHelper.queryString(session, "SELECT firmaEmailOC FROM Valores"));

      // The attachment is written under a new name ending in "_.pdf"
      attachment.fileName = (attachment.fileName.substring(0, attachment.fileName.length() - 4) + "_.pdf");
      // The rename above drops the last four characters, so "OC1234.pdf" becomes "OC1234_.pdf",
      // and the caller's attachment object keeps the new name. The file is written to the
      // temporary directory, and the list below points at that same path, so both steps depend on
      // the name after the rename.
      attachment.writeTo(Util.tempDir());

      Vector<File> attachments = new Vector<>();
      attachments.add(new File(Util.tempDir() + File.separator + attachment.fileName));

      String replyTo = DbHelper.queryString(session, "SELECT responderAOC FROM Valores");

      // Mail.send receives the account, the recipient list split on commas, the subject, the full
      // message, the reply-to address and the company name from CompanyInfoRepository.
      Mail.send(account, Util.split(recipients, ","), subject, message, replyTo, CompanyInfoRepository.queryCompanyInfo(session).name, attachments);

      // end is reached only after the send returns, so a mail failure goes through handleError the
      // same way a database error does.
      DbHelper.end(session);
    } catch (Exception exception) {
      throw DbHelper.handleError(session, exception);
    }
  }

  /**
   * Lists the payments that touch one purchase document. The document id is resolved from number
   * and type, and each PagoC payment header is joined with its DetallePagoC row for that document.
   * Rows are ordered by payment date and then id. The last two columns are the whole payment
   * amount and the part of it applied to this document.
   */
  public DataTable listPayments(DbSession session, long number, int type)
          throws AppException {
    try {
      DbHelper.beginRead(session);

      Permisos.checkAccess(session, 0);


      int docId = DteImporter.queryPurchaseDocumentId(session, number, type, -1);

      DataTable table = DbHelper.query(session, "SELECT a.id, a.fecha, a.tipo, a.numero, a.fechaCheque, a.monto, b.monto FROM PagoC a, DetallePagoC b WHERE a.id=b.idPago AND b.idDoc=" + docId + " ORDER BY a.fecha, a.id");
      table.setHeaders(new String[]{
              "ID Pago", "Fecha", "Tipo", "N°Cheque", "Fecha Cheque", "$ Total Pago", "$ sobre OC" });
      // Columns 0, 5 and 6 (the payment id and the two amounts) are marked numeric.
      table.setNumericColumns(new int[]{
              0, 5, 6 });

      DbHelper.end(session);

      return table;
    } catch (Exception exception) {
      throw DbHelper.handleError(session, exception);
    }
  }

  /**
   * Lists documents still owing money that concern the order, as a union of three selects. The
   * first takes invoices related directly through DocRelOC. The second takes invoices reached
   * through a related guide via FaGuiC. The third takes every NotaDC row of the order's supplier.
   * Each select keeps only rows where monto exceeds montoPagado, and the last column is that
   * balance. UNION DISTINCT drops a document reached through two paths.
   */
  public DataTable listPendingDocuments(DbSession session, long number, int type)
          throws AppException {
    try {
      DbHelper.beginRead(session);

      Permisos.checkAccess(session, 0);

      // The document is read only to get the supplier id that the third select filters on.
      DocumentRef document = DteImporter.queryPurchaseDocumentByKey(session, number, type, -1);

      DataTable table = DbHelper.query(session, "SELECT c.tipo AS C_TIPO, c.numero AS C_NUMERO, c.fechaEmision AS C_FECHA, c.monto, c.montoPagado, c.monto-c.montoPagado FROM DocRelOC b, FacturaC c WHERE b.idDocRel=c.idDoc AND b.nDoc=" + number + " AND b.tipoDoc=" + type + " AND c.monto>c.montoPagado " + "UNION DISTINCT " + "SELECT e.tipo AS C_TIPO, e.numero AS C_NUMERO, e.fechaEmision AS C_FECHA, e.monto, e.montoPagado, e.monto-e.montoPagado " + "FROM DocRelOC b, GuiaC c, FaGuiC d, FacturaC e " + "WHERE b.idDocRel=c.idDoc AND c.numero=d.nDocG AND c.tipo=d.tipoDocG " + "AND c.idProveedor=d.idProveedorG AND d.idDocC=e.idDoc AND b.nDoc=" + number + " AND b.tipoDoc=" + type + " AND e.monto>e.montoPagado " + "UNION DISTINCT " + "SELECT c.tipo AS C_TIPO, c.numero AS C_NUMERO, c.fechaEmision AS C_FECHA, " + "c.monto, c.montoPagado, c.monto-c.montoPagado " + "FROM NotaDC c " + "WHERE c.idProveedor=" + document.idProveedor + " AND c.monto>c.montoPagado " + "ORDER BY C_FECHA, C_TIPO, C_NUMERO");

      // Column 0 first holds the numeric document type. It is copied to the hidden column
      // "tipoDoc" before the loop replaces it with the short display name, so callers can still
      // read the type code.
      table.copyToHidden(0, "tipoDoc");
      for (int i = 0; i < table.rowCount(); i++) {
        table.setValue(i, 0, (Object) DocumentType.shortName(table.getInt(i, 0)));
      }
      table.setHeaders(new String[]{
              "Doc.", "Número", "Fecha Emisión", "Monto", "Monto Pagado", "Saldo" });
      table.setNumericColumns(new int[]{
              1, 3, 4, 5 });

      DbHelper.end(session);

      return table;
    } catch (Exception exception) {
      throw DbHelper.handleError(session, exception);
    }
  }

  /**
   * Returns montoPagado for the order, or zero when no row matches the number and type.
   */
  public BigDecimal getAmountPaid(DbSession session, long number, int type)
          throws AppException {
    try {
      DbHelper.beginRead(session);

      Permisos.checkAccess(session, 0);

      DataTable table = DbHelper.query(session, "SELECT montoPagado FROM OrdenCompra WHERE numero=" + number + " AND tipo=" + type);

      BigDecimal amount = BigDecimal.ZERO;
      if (table.rowCount() > 0) {
        amount = table.getBigDecimal(0, 0);
      }

      DbHelper.end(session);

      return amount;
    } catch (Exception exception) {
      throw DbHelper.handleError(session, exception);
    }
  }

  /**
   * Returns monto minus montoPagado. When no row matches it returns null, unlike getAmountPaid,
   * which returns zero, so callers must handle null.
   */
  public BigDecimal getBalance(DbSession session, long number, int type)
          throws AppException {
    try {
      DbHelper.beginRead(session);

      Permisos.checkAccess(session, 0);

      DataTable table = DbHelper.query(session, "SELECT monto-montoPagado FROM OrdenCompra WHERE numero=" + number + " AND tipo=" + type);

      BigDecimal balance = null;
      if (table.rowCount() > 0) {
        balance = table.getBigDecimal(0, 0);
      }

      DbHelper.end(session);

      return balance;
    } catch (Exception exception) {
      throw DbHelper.handleError(session, exception);
    }
  }

  /**
   * Stores the payment note after passing it through Util.escapeSql. A missing or voided order is
   * rejected before the update.
   */
  public void setPaymentNote(DbSession session, long number, int type, String note)
          throws AppException {
    try {
      DbHelper.begin(session);

      Permisos.checkAccess(session, 0);

      String escapedNote = Util.escapeSql(note);

      OrdenCompra order = readOrder(session, number, type);
      if (order == null)
        throw new AppException("YA NO EXISTE Orden de Compra N°" + number);
      if (order.voided == 1) {
        throw new AppException("La Orden de Compra N°" + number + " está NULA");
      }
      DbHelper.execute(session,
              "UPDATE OrdenCompra SET obsPago='" + escapedNote + "' " +
                      "WHERE Numero=" + number + " AND tipo=" + type);

      DbHelper.end(session);
    } catch (Exception exception) {
      throw DbHelper.handleError(session, exception);
    }
  }

  /**
   * Marks the order approved inside a transaction, so the flag and all notices are committed
   * together. Missing, voided or already approved orders are refused. If someone other than the
   * creator approves, the creator is notified when opted in or forced to be. Then every active
   * user subscribed to approvals is considered for a notice.
   */
  public void approve(DbSession session, long number, int type)
          throws AppException {
    try {
      DbHelper.beginTransaction(session);

      Permisos.checkAccess(session, 0);

      OrdenCompra order = readOrder(session, number, type);
      if (order == null)
        throw new AppException("YA NO EXISTE Orden de Compra N°" + number);
      if (order.voided == 1) {
        throw new AppException("La Orden de Compra N°" + number + " está NULA");
      }
      if (order.approved == 1) {
        throw new AppException("La Orden de Compra N°" + number + " YA ESTABA APROBADA");
      }
      // The approver is the session user, and the approval date is today's date taken from a new
      // DateValue.
      DbHelper.execute(session,
              "UPDATE OrdenCompra SET aprobada=1, " +
                      "idQuienAprueba='" + session.user + "', " +
                      "fechaAprobacion='" + new DateValue().toDbString() + "' WHERE Numero=" + number + " AND tipo=" + type);

      // The comparison ignores case, so the creator approving their own order under a differently
      // cased nick gets no notice.
      if (!order.createdBy.equalsIgnoreCase(session.user))
      {
        // The creator must be active and either have avisoOCAprobPropia set or be linked to an
        // employee with notifOCAprobPropiaForzada set.
        if (DbHelper.exists(session, "SELECT nick FROM Usuario WHERE nick='" + order.createdBy + "' AND inactivo=0 AND (avisoOCAprobPropia=1 OR nick IN (SELECT a.nick FROM Usuario a, Empleado b WHERE a.idEmpleado=b.id AND b.notifOCAprobPropiaForzada=1))"))
        {
          MensajeAviso notice = new MensajeAviso("La Orden de Compra N°" + order.number + " que usted emitió, ha sido APROBADA", order.createdBy, 2, order.number, order.type, order.supplierId);

          MessageService.insert(session, notice);
        }
      }

      // Candidates are active users with avisoOCAprob set, or users whose employee forces approval
      // notices. The supplier name is fetched once, and only when there is at least one candidate.
      DataTable users = DbHelper.query(session, "SELECT a.nick FROM Usuario a WHERE a.inactivo=0 AND (a.avisoOCAprob=1 OR a.nick IN (SELECT a.nick FROM Usuario a, Empleado b WHERE a.idEmpleado=b.id AND b.notifOCAprobForzada=1))");
      if (users.rowCount() > 0)
      {
        String supplierName = ProveedorDao.queryNombre(session, order.supplierId);

        for (int i = 0; i < users.rowCount(); i++)
        {
          String nick = "" + users.getValue(i, 0);

          // The creator is skipped here whether or not the separate notice above was sent.
          if (!nick.equalsIgnoreCase(order.createdBy))
          {
            // Users limited to current-date orders are only notified for orders issued today
            boolean notify = false;
            // A user holding 1150 or 1155 is notified whatever the issue date. A user holding only
            // 1151 or 1152 falls through to the date test below, and anyone else gets nothing.
            if ((Permisos.userHasPermission(session, nick, 1150)) || (Permisos.userHasPermission(session, nick, 1155))) {
              notify = true;
            }
            if ((!notify) && (order.issueDate.isToday()) && ((Permisos.userHasPermission(session, nick, 1151)) || (Permisos.userHasPermission(session, nick, 1152))))
            {
              notify = true;
            }

            if (notify) {
              MessageService.insert(session, new MensajeAviso("Nueva Orden de Compra N°" + order.number + " a proveedor " + supplierName, nick, 2, order.number, order.type, order.supplierId));
            }
          }
        }
      }

      DbHelper.commit(session);
    } catch (Exception exception) {
      throw DbHelper.handleError(session, exception);
    }
  }

  /**
   * Clears the approval flag, approver and approval date. Unlike approve, it reads anulada and
   * aprobada straight from the table instead of building the whole order.
   */
  public void unapprove(DbSession session, long number, int type)
          throws AppException {
    try {
      DbHelper.begin(session);

      Permisos.checkAccess(session, 0);

      DataTable table = DbHelper.query(session, "SELECT anulada, aprobada FROM OrdenCompra WHERE numero=" + number + " AND tipo=" + type);

      if (table.rowCount() == 0)
        throw new AppException("YA NO EXISTE Orden de Compra N°" + number);
      // Columns are read by position as Integer: column 0 is anulada and column 1 is aprobada, in
      // the order the select lists them.
      if (((Integer)table.getValue(0, 0)).intValue() == 1) {
        throw new AppException("La Orden de Compra N°" + number + " está NULA");
      }
      if (((Integer)table.getValue(0, 1)).intValue() == 0) {
        throw new AppException("La Orden de Compra N°" + number + " NO ESTABA APROBADA");
      }
      DbHelper.execute(session,
              "UPDATE OrdenCompra SET aprobada=0, " +
                      "idQuienAprueba=NULL, " +
                      "fechaAprobacion=NULL " +
                      "WHERE Numero=" + number + " AND tipo=" + type);

      DbHelper.end(session);
    } catch (Exception exception) {
      throw DbHelper.handleError(session, exception);
    }
  }

  /**
   * True only when a row with this number and type has aprobada=1; a missing order yields false
   * rather than an error.
   */
  public boolean isApproved(DbSession session, long number, int type)
          throws AppException {
    try {
      DbHelper.begin(session);

      Permisos.checkAccess(session, 0);

      boolean approved = DbHelper.exists(session, "SELECT Aprobada FROM OrdenCompra WHERE Numero=" + number + " AND tipo=" + type + " AND aprobada=1");

      DbHelper.end(session);

      return approved;
    } catch (Exception exception) {
      throw DbHelper.handleError(session, exception);
    }
  }

  /**
   * Checks existence by number and type without looking at Anulada, so a voided placeholder row
   * counts as existing.
   */
  static boolean existsOrder(DbSession session, long number, int type) throws SQLException { return DbHelper.exists(session, "SELECT Numero FROM OrdenCompra WHERE Numero=" + number + " AND Tipo=" + type); }

  /**
   * Same existence check, keyed by the purchase document id.
   */
  static boolean existsByDocId(DbSession session, int docId) throws SQLException
  {
    return DbHelper.exists(session, "SELECT Numero FROM OrdenCompra WHERE IdDoc=" + docId);
  }

  /**
   * Returns the header with related documents and lines, or null when the order does not exist.
   */
  public OrdenCompra getOrderWithDetails(DbSession session, long number, int type)
          throws AppException {
    try {
      DbHelper.beginRead(session);

      Permisos.checkAccess(session, 0);

      OrdenCompra order = loadFullOrder(session, number, type);

      DbHelper.end(session);

      return order;
    } catch (Exception exception) {
      throw DbHelper.handleError(session, exception);
    }
  }

  /**
   * Returns the header and related documents without the lines, or null when the order does not
   * exist.
   */
  public OrdenCompra findOrder(DbSession session, long number, int type)
          throws AppException {
    try {
      DbHelper.beginRead(session);

      Permisos.checkAccess(session, 0);

      OrdenCompra order = readOrder(session, number, type);

      DbHelper.end(session);

      return order;
    } catch (Exception exception) {
      throw DbHelper.handleError(session, exception);
    }
  }

  /**
   * Reads an archived revision. For example, order 57 revision 2 is read from number -5702, and
   * revision 0 of the same order sits at -5700. Returns null when that revision was never
   * archived.
   */
  public OrdenCompra getOrderRevision(DbSession session, long number, int type, int revision)
          throws AppException {
    try {
      DbHelper.beginRead(session);

      Permisos.checkAccess(session, 0);

      // Earlier revisions are stored under the number -100 * number - revision
      OrdenCompra order = loadFullOrder(session, -100L * number - revision, type);

      DbHelper.end(session);

      return order;
    } catch (Exception exception) {
      throw DbHelper.handleError(session, exception);
    }
  }

  /**
   * The lines are read with the same number and type as the header, so an archived revision
   * returns its own lines and not those of the current order.
   */
  static OrdenCompra loadFullOrder(DbSession session, long number, int type)
          throws SQLException {
    OrdenCompra order = readOrder(session, number, type);

    if (order == null) {
      return order;
    }

    order.details = readDetails(session, number, type);

    return order;
  }

  /**
   * Maps one OrdenCompra row onto a new object, or returns null when there is none. The number and
   * type come from the arguments, so a revision read under its negative number keeps that number.
   * Related documents are read while this statement is still open; loadRelatedDocs uses its own
   * statement.
   */
  static OrdenCompra readOrder(DbSession session, long number, int type)
          throws SQLException
  {
    Statement statement = DbHelper.createStatement(session);

    ResultSet rows = statement.executeQuery("SELECT * FROM OrdenCompra WHERE numero=" + number + " AND tipo=" + type);

    if (!rows.next()) {
      statement.close();
      return null;
    }

    OrdenCompra order = new OrdenCompra();
    order.number = number;
    order.type = type;
    order.revision = rows.getInt("nRevision");
    order.revisionCount = rows.getInt("nRevisiones");
    order.supplierId = rows.getInt("IdProveedor");
    order.issueDate = DateValue.fromResultSet(rows, "FechaEmision");
    order.docId = rows.getInt("idDoc");
    order.currencyIso = rows.getString("codigoISO");
    order.totals.discount = rows.getBigDecimal("Descuento");
    order.totals.surcharge = rows.getBigDecimal("Recargo");
    order.totals.net = rows.getBigDecimal("Neto");
    order.totals.exempt = rows.getBigDecimal("Exento");
    order.totals.vat = rows.getBigDecimal("Iva");
    order.totals.additionalTax = rows.getBigDecimal("ImpAdic");
    order.totals.total = rows.getBigDecimal("Monto");
    order.totals.vatRate = rows.getBigDecimal("PorcIva");
    order.amountPaid = rows.getBigDecimal("montoPagado");
    order.paidOff = rows.getInt("cancelada");
    order.voided = rows.getInt("Anulada");
    order.recipient.rut = rows.getString("RE_rut");
    order.recipient.name = rows.getString("RE_nombre");
    order.recipient.address = rows.getString("RE_direccion");
    order.recipient.commune = rows.getString("RE_comuna");
    order.recipient.city = rows.getString("RE_ciudad");
    order.recipient.country = rows.getString("RE_pais");
    order.recipient.phone = rows.getString("RE_fono");
    order.recipient.fax = rows.getString("RE_fax");
    order.recipient.contact = rows.getString("RE_contacto");
    order.recipient.contactEmail = rows.getString("RE_emailContacto");
    order.recipient.contactPhone = rows.getString("RE_fonoContacto");
    order.recipient.department = rows.getString("RE_departamento");
    order.quotation = rows.getString("Cotizacion");
    order.comment = rows.getString("Comentario");
    order.paymentTerms = rows.getString("CondicionPago");
    order.paymentDays = rows.getInt("diasPago");
    order.deliveryTerms = rows.getString("CondicionEntrega");
    order.deliveryDate = DateValue.fromResultSet(rows, "FechaEntrega");
    order.immediateDelivery = rows.getInt("entregaInmediata");
    order.deliveryPlace = rows.getString("LugarEntrega");
    order.shippingCondition = rows.getInt("condicionDespacho");
    order.costCenterId = rows.getInt("idCentroCosto");
    order.grossAmounts = rows.getInt("montosBrutos");
    order.projectName = rows.getString("nombreObra");
    order.projectCode = rows.getString("codigoObra");
    order.warehouseId = rows.getInt("idBodega");
    order.warehouseName = rows.getString("nombreBodega");
    order.warehouseCode = rows.getString("codigoBodega");
    order.fdNotes = rows.getString("obsFD");
    order.paymentNotes = rows.getString("obsPago");
    order.approved = rows.getInt("aprobada");
    order.approvedBy = rows.getString("idQuienAprueba");
    order.approvalDate = DateValue.fromResultSet(rows, "fechaAprobacion");
    order.withCodeColumn = rows.getInt("conColCodigo");
    order.withSupplierCodeColumn = rows.getInt("conColCodigoProv");
    order.currencyType = rows.getInt("tipoMoneda");
    order.requesterId = rows.getInt("idSolicitante");
    order.createdBy = rows.getString("idUsuarioAgregador");
    order.registrationDate = DateValue.fromResultSet(rows, "fechaRegistro");
    order.registrationTime = SqlTime.fromResultSet(rows, "horaRegistro");

    // Related documents are part of every header read, so findOrder, loadFullOrder and the
    // by-docId readers all return them.
    order.relatedDocs = readRelatedDocs(session, number, type);

    statement.close();

    return order;
  }

  /**
   * Public read wrapper around readRelatedDocs.
   */
  public Vector getRelatedDocs(DbSession session, long number, int type)
          throws AppException {
    try {
      DbHelper.beginRead(session);

      Permisos.checkAccess(session, 0);

      Vector relatedDocs = readRelatedDocs(session, number, type);

      DbHelper.end(session);

      return relatedDocs;
    } catch (Exception exception) {
      throw DbHelper.handleError(session, exception);
    }
  }

  static Vector readRelatedDocs(DbSession session, long number, int type)
          throws SQLException
  {
    return loadRelatedDocs(session, number, type, false);
  }

  /**
   * Reads the DocRelOC rows for the order in idDocRel order and resolves each one through
   * DteImporter. When a related document is a guide, the invoices DteImporter reports for it are
   * appended after it. The whole list is then sorted with DocumentRef.sort, so the final order
   * comes from that sort and not from the query.
   */
  static Vector loadRelatedDocs(DbSession session, long number, int type, boolean flag)
          throws SQLException
  {
    Vector relatedDocs = new Vector();

    Statement statement = DbHelper.createStatement(session);

    ResultSet rows = statement.executeQuery("SELECT IdDocRel FROM DocRelOC WHERE NDoc=" + number + " AND TipoDoc=" + type + " ORDER BY IdDocRel");

    DocumentRef document = null;
    while (rows.next()) {
      document = DteImporter.queryPurchaseDocument(session, rows.getInt("IdDocRel"));

      relatedDocs.add(document);

      if (DocumentType.isGuide(document.tipo)) {
        relatedDocs.addAll(DteImporter.relatedInvoices(session, document.idDoc));
      }
    }

    DocumentRef.sort(relatedDocs);

    statement.close();

    return relatedDocs;
  }

  /**
   * Reads the lines in nItem order, each one completed with its taxes and sales-note links by
   * readDetailRow. An order without lines gives an empty vector.
   */
  static Vector readDetails(DbSession session, long number, int type)
          throws SQLException
  {
    Vector details = new Vector();

    Statement statement = DbHelper.createStatement(session);

    ResultSet rows = statement.executeQuery("SELECT * FROM DetalleOC WHERE NDoc=" + number + " AND TipoDoc=" + type + " ORDER BY NItem");

    DetalleDocumento detail = null;
    while (rows.next())
    {
      detail = readDetailRow(session, rows);

      details.add(detail);
    }

    statement.close();

    return details;
  }

  /**
   * Copies one DetalleOC row from the caller's result set, then runs two more queries on a second
   * statement: the line's taxes from ImpDetOC and its sales-note links from CuadreNVC. Only that
   * second statement is closed here, so the caller's result set stays usable for its next row.
   */
  static DetalleDocumento readDetailRow(DbSession session, ResultSet row)
          throws SQLException
  {
    DetalleDocumento detail = new DetalleDocumento();

    detail.nDoc = row.getInt("nDoc");
    detail.tipoDoc = row.getInt("tipoDoc");
    detail.nItem = row.getInt("nItem");
    detail.cantidad = row.getBigDecimal("Cantidad");

    detail.idProducto = row.getInt("IdProducto");
    detail.codigo = row.getString("Codigo");

    detail.codigoProv = row.getString("CodigoProv");

    detail.unidad = row.getString("Unidad");
    detail.descripcion = row.getString("Descripcion");
    detail.precio = row.getBigDecimal("Precio");
    detail.precioEnPorc = row.getBigDecimal("PrecioEnPorc");
    detail.precioSobreQue = row.getInt("PrecioSobreQue");
    detail.porcDescuento = row.getBigDecimal("PorcDescuento");
    detail.montoDescuento = row.getBigDecimal("MontoDescuento");
    detail.drEnPesos = row.getInt("drEnPesos");
    detail.precioTotal = row.getBigDecimal("PrecioTotal");
    detail.infoImpuestos.exento = row.getInt("Exento");
    detail.tipo = row.getInt("Tipo");

    detail.precioBruto = row.getBigDecimal("PrecioBruto");
    detail.precioNEX = row.getBigDecimal("PrecioNEX");
    detail.precioTotalBruto = row.getBigDecimal("PrecioTotalBruto");
    detail.precioTotalNEX = row.getBigDecimal("PrecioTotalNEX");

    Statement statement = DbHelper.createStatement(session);

    ResultSet taxRows = statement.executeQuery("SELECT * FROM ImpDetOC WHERE NDoc=" + detail.nDoc + " AND TipoDoc=" + detail.tipoDoc + " AND NItem=" + detail.nItem);

    while (taxRows.next())
    {
      ImpuestoDetalle tax = new ImpuestoDetalle();

      tax.idImpuesto = taxRows.getInt("IdImpuesto");
      tax.codigoSII = taxRows.getString("CodigoSII");
      tax.nombre = taxRows.getString("Nombre");
      tax.porcentaje = taxRows.getBigDecimal("Porcentaje");

      detail.infoImpuestos.impuestos.add(tax);
    }

    // The tax rows are closed before the statement is reused. In JDBC, running another query on
    // the same statement closes its current result set in any case.
    taxRows.close();

    ResultSet linkRows = statement.executeQuery("SELECT * FROM CuadreNVC a WHERE a.nOC=" + detail.nDoc + " AND a.tipoOC=" + detail.tipoDoc + " AND a.nItemOC=" + detail.nItem + " ORDER BY a.tipoDoc, a.nDoc, a.nItem");

    while (linkRows.next())
    {
      CuadreNotaVenta link = new CuadreNotaVenta();
      link.orderNumber = detail.nDoc;
      link.orderType = detail.tipoDoc;
      link.orderItem = detail.nItem;
      // Sequence numbers count from 1 in the query's order (tipoDoc, nDoc, nItem), so the third
      // link read gets sequence 3.
      link.sequence = (detail.cuadresNotaVenta.size() + 1);
      link.quantity = linkRows.getBigDecimal("cantidad");
      link.docNumber = linkRows.getLong("nDoc");
      link.docType = linkRows.getInt("tipoDoc");
      link.itemNumber = linkRows.getInt("nItem");

      detail.cuadresNotaVenta.add(link);
    }

    statement.close();

    return detail;
  }

  /**
   * Reads one line by item number, with its taxes and links, or returns null when the item does
   * not exist.
   */
  static DetalleDocumento readDetailLine(DbSession session, long number, int type, int itemNumber)
          throws SQLException
  {
    Statement statement = DbHelper.createStatement(session);

    ResultSet rows = statement.executeQuery("SELECT * FROM DetalleOC WHERE NDoc=" + number + " AND TipoDoc=" + type + " AND nItem=" + itemNumber);

    if (!rows.next()) {
      statement.close();
      return null;
    }
    DetalleDocumento detail = readDetailRow(session, rows);

    statement.close();

    return detail;
  }

  /**
   * Finds number and type from a purchase document id and closes that statement. It then reads the
   * full order with lines, or returns null when no order owns the id.
   */
  static OrdenCompra readOrderByDocId(DbSession session, int docId)
          throws SQLException
  {
    Statement statement = DbHelper.createStatement(session);

    ResultSet rows = statement.executeQuery("SELECT Numero, Tipo FROM OrdenCompra WHERE IdDoc=" + docId);

    if (!rows.next()) {
      statement.close();
      return null;
    }
    long number = rows.getLong("Numero");
    int type = rows.getInt("Tipo");

    statement.close();

    return loadFullOrder(session, number, type);
  }

  /**
   * Same lookup as readOrderByDocId, but returns only the header and related documents.
   */
  static OrdenCompra readHeaderByDocId(DbSession session, int docId)
          throws SQLException
  {
    Statement statement = DbHelper.createStatement(session);

    ResultSet rows = statement.executeQuery("SELECT Numero, Tipo FROM OrdenCompra WHERE IdDoc=" + docId);

    if (!rows.next()) {
      statement.close();
      return null;
    }
    long number = rows.getLong("Numero");
    int type = rows.getInt("Tipo");

    statement.close();

    return readOrder(session, number, type);
  }

  /**
   * Saves edits to an existing order in one transaction. Only header fields, line descriptions and
   * the related-document list are written; line quantities, prices and taxes are left as stored,
   * while header totals are recomputed and stored. The client copy must still match the stored
   * docId and voided flag, otherwise the data-changed error is raised.
   */
  public void updateOrder(DbSession session, OrdenCompra order)
          throws AppException {
    try {
      DbHelper.beginTransaction(session);

      Permisos.checkAccess(session, 0);

      // validate runs on the client copy before any stored row is read or written.
      order.validate();

      OrdenCompra stored = readOrder(session, order.number, order.type);
      if (stored == null)
        throw new AppException("YA NO EXISTE la Orden de Compra indicada");
      // A different docId or voided flag means the stored order was revised, cancelled or replaced
      // after the client read it.
      if ((stored.docId != order.docId) || (stored.voided != order.voided))
      {
        throw AppException.dataChanged();
      }
      // Permission 1150 allows any edit. Without it, 1152 allows editing only when both the stored
      // and the new issue dates are current, so an order cannot be moved onto or off a past date.
      if (!Permisos.hasPermission(session, 1150)) {
        if (!Permisos.hasPermission(session, 1152)) {
          throw new AppException("No tiene permiso para modificar órdenes de compra.");
        }
        if ((!DateFormatter.isCurrent(stored.issueDate)) || (!DateFormatter.isCurrent(order.issueDate))) {
          throw new AppException("No tiene permiso para modificar orden de compra de fecha no actual.");
        }
      }
      // The purchase document receives the new issue date and the total as it stands in the client
      // copy, before computeTotals runs on the next line.
      DteImporter.updatePurchaseDocumentAmount(session, stored.docId, order.issueDate, order.totals.total);

      order.computeTotals();

      DbHelper.execute(session,
              "UPDATE OrdenCompra SET FechaEmision='" + DateFormatter.toSql(order.issueDate) + "'," + "Recargo=" + order.totals.surcharge + "," + "Descuento=" + order.totals.discount + "," + "Neto=" + order.totals.net + "," + "Exento=" + order.totals.exempt + "," + "Iva=" + order.totals.vat + "," + "ImpAdic=" + order.totals.additionalTax + "," + "Monto=" + order.totals.total + "," + "nombreObra='" + order.projectName + "'," + "codigoObra='" + order.projectCode + "'," + "nombreBodega='" + order.warehouseName + "'," + "codigoBodega='" + order.warehouseCode + "'," + "condicionPago='" + order.paymentTerms + "'," + "diasPago=" + order.paymentDays + "," + "cotizacion='" + order.quotation + "'," + "entregaInmediata=" + order.immediateDelivery + "," + "RE_contacto='" + order.recipient.contact + "'," + "RE_emailContacto='" + order.recipient.contactEmail + "'," + "RE_fonoContacto='" + order.recipient.contactPhone + "'," + "RE_departamento='" + order.recipient.department + "'," + "CondicionEntrega='" + order.deliveryTerms + "'," + "LugarEntrega='" + order.deliveryPlace + "'," + "Comentario='" + order.comment + "'," + "PorcIva=" + order.totals.vatRate + "," + "IdCentroCosto=" + order.costCenterId + "," + "MontosBrutos=" + order.grossAmounts + "," + "ObsFD='" + order.fdNotes + "'," + "condicionDespacho=" + order.shippingCondition + "," + "conColCodigo=" + order.withCodeColumn + "," + "conColCodigoProv=" + order.withSupplierCodeColumn + "," + "idSolicitante=" + order.requesterId + " " + "WHERE Numero=" + order.number + " " + "AND Tipo=" + order.type);

      // The delivery date and warehouse go in a separate update through the SqlFormat helpers
      // instead of quoted literals.
      DbHelper.execute(session,
              "UPDATE OrdenCompra SET " + "fechaEntrega=" + SqlFormat.dateOrNull(order.deliveryDate) + ", " + "idBodega=" + SqlFormat.longOrNull((long) order.warehouseId) + " " + "WHERE Numero=" + order.number + " " + "AND Tipo=" + order.type);

      // Lines are matched by nItem. A line with an item number the stored order does not have
      // updates no row.
      for (int i = 0; i < order.getDetails().size(); i++)
      {
        DetalleDocumento detail = (DetalleDocumento)order.getDetails().get(i);

        DbHelper.execute(session, "UPDATE DetalleOC SET " + "descripcion='" + detail.descripcion + "', " + "descripcionNorm='" + Util.normalize(detail.descripcion) + "' " + "WHERE nDoc=" + order.number + " " + "AND tipoDoc=" + order.type + " " + "AND nItem=" + detail.nItem);
      }

      // The relation list is rebuilt from scratch: every row for the order is deleted and the
      // client list is inserted again.
      DbHelper.execute(session, "DELETE FROM DocRelOC " + "WHERE NDoc=" + order.number + " " + "AND TipoDoc=" + order.type);

      for (int i = 0; i < order.relatedDocs.size(); i++) {
        DocumentRef document = (DocumentRef)order.relatedDocs.get(i);

        // Rows are written in list order, which is also the order the duplicate check below walks.
        DbHelper.execute(session, "INSERT INTO DocRelOC (NDoc, TipoDoc, IdDocRel) VALUES (" + order.number + ", " + order.type + ", " + document.idDoc + ")");


        // Each document is compared with those inserted before it. A repeat throws after its own
        // row is already written, and commit is never reached.
        for (int j = 0; j < i; j++) {
          int previousDocId = ((DocumentRef)order.relatedDocs.get(j)).idDoc;
          if (document.idDoc == previousDocId) {
            throw new AppException("Hay guía o factura relacionada repetida.");
          }
        }
      }
      // Invoices issued for related guides are related to the order as well
      for (int i = 0; i < order.relatedDocs.size(); i++) {
        DocumentRef document = (DocumentRef)order.relatedDocs.get(i);

        // Only invoices not yet related to this order number are added, so an invoice that is both
        // in the client list and billed from a related guide is inserted once.
        DataTable table = DbHelper.query(session, "SELECT b.idDocC FROM GuiaC a, FaGuiC b WHERE a.numero=b.nDocG AND a.tipo=b.tipoDocG AND a.idProveedor=b.idProveedorG AND a.idDoc=" + document.idDoc + "AND b.idDocC NOT IN (SELECT idDocRel FROM DocRelOC WHERE nDoc=" + order.number + ")");

        for (int k = 0; k < table.rowCount(); k++) {
          int invoiceDocId = ((Integer)table.getValue(k, 0)).intValue();

          DbHelper.execute(session, "INSERT INTO DocRelOC (NDoc, TipoDoc, IdDocRel) VALUES (" + order.number + "," + order.type + "," + invoiceDocId + ")");
        }
      }

      DbHelper.commit(session);
    } catch (Exception exception) {
      throw DbHelper.handleError(session, exception);
    }
  }

  /**
   * Deletes an order and then every archived revision, in one transaction. For order 57 the
   * revision range is -5799 to -5700. Issue-date permissions follow the same 1150/1152 rule as
   * edits.
   */
  public void deleteOrder(DbSession session, long number, int type)
          throws AppException {
    try {
      DbHelper.beginTransaction(session);

      Permisos.checkAccess(session, 0);

      Statement statement = DbHelper.createStatement(session);

      ResultSet rows = statement.executeQuery("SELECT FechaEmision FROM OrdenCompra WHERE Numero=" + number + " AND Tipo=" + type);

      if (!rows.next()) {
        statement.close();
        throw new AppException("YA NO EXISTÍA la orden de compra indicada.");
      }
      if (Permisos.hasPermission(session, 7020)) {
        throw new AppException("No tiene permiso para eliminar Órdenes de Compra.");
      }
      DateValue issueDate = DateValue.fromResultSet(rows, "FechaEmision");

      if (!Permisos.hasPermission(session, 1150)) {
        if (!Permisos.hasPermission(session, 1152)) {
          throw new AppException("No tiene permiso para eliminar órdenes de compra.");
        }
        if (!DateFormatter.isCurrent(issueDate))
          throw new AppException("No tiene permiso para eliminar órdenes de compra de fecha no actual.");
      }
      deleteOrderRows(session, number, type);

      // -100 * number - 99 up to -100 * number covers revisions 99 down to 0, the only revisions
      // saveOrder allows.
      String sql = "SELECT numero FROM OrdenCompra WHERE numero>=" + (-100L * number - 99L) + " AND numero<=" + -100L * number + " AND tipo=" + type;
      DataTable revisions = DbHelper.query(session, sql);
      for (int i = 0; i < revisions.rowCount(); i++) {
        deleteOrderRows(session, revisions.getInt(i, 0), type);
      }
      DbHelper.commit(session);
    } catch (Exception exception) {
      throw DbHelper.handleError(session, exception);
    }
  }

  /**
   * Removes one order row and everything attached to it: sales-note links, quote-request pointers,
   * relations, line taxes, lines, the header, and finally the purchase document records. A
   * non-zero paid amount aborts before anything is deleted. Child tables are emptied before the
   * header.
   */
  static void deleteOrderRows(DbSession session, long number, int type) throws SQLException, AppException {
    OrdenCompra order = readOrder(session, number, type);

    if (order.amountPaid.compareTo(BigDecimal.ZERO) != 0) {
      throw new AppException("La Orden de Compra TIENE PAGOS. No se puede eliminar.");
    }
    // Sales-note links are undone first, while the lines they refer to still exist, using the
    // docId read above.
    SalesNoteService.unlinkPurchaseOrder(session, number, type, order.docId);

    // Quote requests that pointed at this order keep their rows, with the pointer cleared.
    DbHelper.execute(session, "UPDATE SolicitudCot SET NOrdenCompra=NULL, TipoOC=NULL WHERE NOrdenCompra=" + number + " AND TipoOC=" + type);

    DbHelper.execute(session, "DELETE FROM DocRelOC WHERE nDoc=" + number + " AND TipoDoc=" + type);

    DbHelper.execute(session, "DELETE FROM ImpDetOC WHERE nDoc=" + number + " AND TipoDoc=" + type);

    DbHelper.execute(session, "DELETE FROM DetalleOC WHERE nDoc=" + number + " AND TipoDoc=" + type);

    DbHelper.execute(session, "DELETE FROM OrdenCompra WHERE Numero=" + number + " AND Tipo=" + type);

    // The purchase document goes last, removed by the docId read before the header row was
    // deleted.
    DteImporter.deletePurchaseDocumentRecords(session, order.docId);
  }

  /**
   * Saves a new order or redoes an existing one in one transaction, and returns its number,
   * revision and document id. With redo false a fresh number is taken. With redo true, the
   * revision setting decides whether the stored order is archived as a revision and replaced, or
   * deleted and reinserted. Either way, the order is approved on the spot when the saver holds
   * 1153 or 1157, and the matching notices are queued.
   */
  public CotizacionRef saveOrder(DbSession session, OrdenCompra order, Vector relatedDocs, boolean redo)
          throws AppException {
    try {
      DbHelper.beginTransaction(session);

      Permisos.checkAccess(session, 0);

      order.validate();

      CotizacionRef existingResult = null;

      // An operation id already stored means the order was saved before; its stored data is returned
      if (order.operationId > 0L) {
        DataTable table = DbHelper.query(session, "SELECT numero, idDoc, fechaRegistro, horaRegistro, nRevision FROM OrdenCompra WHERE idOp=" + order.operationId);

        if (table.rowCount() > 0) {
          // The early return builds its reference from the stored registration date, time and
          // idDoc. It commits without writing, so a repeated call with the same operation id
          // inserts no second order.
          existingResult = new CotizacionRef(table.getDate(0, 2), table.getTime(0, 3), table.getInt(0, 1));

          existingResult.numero = table.getLong(0, 0);
          existingResult.nRevision = table.getInt(0, 4);

          DbHelper.commit(session);

          return existingResult;
        }
      }

      // A new order needs 1150, or else 1151 or 1152 together with a current issue date.
      if (!redo) {
        if (!Permisos.hasPermission(session, 1150)) {
          if ((!Permisos.hasPermission(session, 1151)) && (!Permisos.hasPermission(session, 1152))) {
            throw new AppException("No tiene permiso para registrar órdenes de compra.");
          }
          if (!DateFormatter.isCurrent(order.issueDate)) {
            throw new AppException("No tiene permiso para registrar órdenes de compra de fecha no actual.");
          }
        }

        // The candidate number comes from DbHelper.nextNumber over orders of the same type, inside
        // the transaction that will insert it.
        order.number = DbHelper.nextNumber(session, "OrdenCompra", "Numero", "WHERE Tipo=" + order.type);

        // New numbers start at the configured first number and follow the configured step
        int firstNumber = CodigoSecuencia.loadIniFolioOC(session);
        int step = CodigoSecuencia.loadIncFolioOC(session);
        // If the first number is at or above the candidate, for example first 1000 and candidate
        // 3, the order takes 1000 and the step is not applied.
        if (firstNumber >= order.number)
          order.number = firstNumber;
        else if (step != 1) {
          // Worked example for the step: first number 1000, step 5, candidate 1012 gives (12 / 5)
          // * 5 + 1000 = 1010 by integer division. That is below 1012, so the loop lifts it to
          // 1015. A candidate already on the grid, such as 1010, stays as it is.
          long candidate = (order.number - firstNumber) / step * step + firstNumber;
          while (candidate < order.number) {
            candidate += step;
          }
          order.number = candidate;
        }

        insertOrder(session, order, relatedDocs);
      }
      else
      {
        // The stored order supplies the revision counters, issue date, approval state and docId
        // that the checks and archiving below rely on.
        OrdenCompra stored = loadFullOrder(session, order.number, DocumentType.PURCHASE_ORDER);

        if (stored == null)
          throw new AppException("La Orden de Compra " + order.number + " ya no existe.");
        // An approved order can be redone only by a holder of 1157, or by a holder of 1153 who is
        // also the creator named in the client copy.
        if ((stored.approved == 1) &&
                (!Permisos.hasPermission(session, 1157)) &&
                ((!Permisos.hasPermission(session, 1153)) || (!order.createdBy.equals(session.user)))) {
          throw new AppException("La Orden de Compra ya está APROBADA y no puede rehacerla a menos que usuario con autorización la desapruebe");
        }

        if (!Permisos.hasPermission(session, 1150)) {
          if (!Permisos.hasPermission(session, 1152))
            throw new AppException("No tiene permiso para modificar órdenes de compra.");
          if ((!DateFormatter.isCurrent(stored.issueDate)) || (!DateFormatter.isCurrent(order.issueDate))) {
            throw new AppException("No tiene permiso para modificar orden de compra de fecha no actual.");
          }

        }

        // With the revision setting at 1, the stored order is kept as history. paramCheckRevision
        // raises the counters, the stored row moves to its archive number, and a new row with a
        // new purchase document takes the current number.
        if (CodigoSecuencia.loadUsarNRevisionOC(session) == 1) {
          paramCheckRevision(order, stored);

          SalesNoteService.unlinkPurchaseOrder(session, order.number, order.type, stored.docId);

          // The previous revision is kept under the number -100 * number - revision
          long archivedNumber = -100L * stored.number - stored.revision;
          // For example, order 57 at revision 2 moves to -5702, and the row inserted below carries
          // revision 3.
          DbHelper.execute(session, "UPDATE OrdenCompra SET numero=" + archivedNumber + " WHERE numero=" + order.number + " AND tipo=" + order.type);

          // The old purchase document follows the archived row to the negative number, which frees
          // the current number for the document that insertOrder creates.
          DteImporter.updatePurchaseDocumentNumber(session, stored.docId, archivedNumber, order.type);

          insertOrder(session, order, relatedDocs);

          long firstRevision = -100L * order.number - 99L;
          long lastRevision = -100L * order.number;
          // Every archived row of this order, revisions 0 to 99, gets the new revision count, so
          // all revisions agree on how many exist.
          DbHelper.execute(session, "UPDATE OrdenCompra SET nRevisiones=" + order.revisionCount + " WHERE numero>=" + firstRevision + " AND numero<=" + lastRevision + " AND tipo=" + order.type);

          // Quote requests and relations were linked to the row that has just been archived, so
          // they are moved back to the current number. insertOrder adds no DocRelOC rows, which is
          // why relations carry over this way.
          DbHelper.execute(session, "UPDATE SolicitudCot SET nOrdenCompra=" + order.number + " WHERE nOrdenCompra=" + archivedNumber + " AND tipoOC=" + stored.type);

          DbHelper.execute(session, "UPDATE DocRelOC SET nDoc=" + order.number + ", tipoDoc=" + order.type + " WHERE nDoc=" + archivedNumber + " AND tipoDoc=" + order.type);
        }
        else {
          // Without revisions, the stored order is deleted and reinserted under the same number,
          // keeping its revision counters. deleteOrderRows refuses an order with payments, so this
          // path fails for paid orders.
          deleteOrderRows(session, order.number, DocumentType.PURCHASE_ORDER);

          order.revision = stored.revision;
          order.revisionCount = stored.revisionCount;
          insertOrder(session, order, relatedDocs);
        }
      }

      // A saver holding 1153 or 1157 approves the order while saving it, and approval subscribers
      // are notified. Otherwise, subscribers to unapproved orders are notified instead.
      if ((Permisos.hasPermission(session, 1153)) || (Permisos.hasPermission(session, 1157)))
      {
        // Auto-approval stamps the saver and today's date into the same fields that approve
        // writes.
        DbHelper.execute(session, "UPDATE OrdenCompra SET aprobada=1, idQuienAprueba='" + session.user + "',fechaAprobacion='" + new DateValue().toDbString() + "' WHERE Numero=" + order.number + " AND Tipo=" + order.type);

        DataTable users = DbHelper.query(session, "SELECT a.nick FROM Usuario a WHERE inactivo=0 AND (avisoOCAprob=1 OR a.nick IN (SELECT a.nick FROM Usuario a, Empleado b WHERE a.idEmpleado=b.id AND b.notifOCAprobForzada=1))");
        if (users.rowCount() > 0)
        {
          String supplierName = ProveedorDao.queryNombre(session, order.supplierId);

          for (int i = 0; i < users.rowCount(); i++)
          {
            String nick = "" + users.getValue(i, 0);

            if (!nick.equalsIgnoreCase(order.createdBy))
            {
              boolean notify = false;
              if ((Permisos.userHasPermission(session, nick, 1150)) || (Permisos.userHasPermission(session, nick, 1155))) {
                notify = true;
              }
              if ((!notify) && (order.issueDate.isToday()) && ((Permisos.userHasPermission(session, nick, 1151)) || (Permisos.userHasPermission(session, nick, 1152))))
              {
                notify = true;
              }

              if (notify) {
                MessageService.insert(session, new MensajeAviso("Nueva Orden de Compra N°" + order.number + " a proveedor " + supplierName, nick, 2, order.number, order.type, order.supplierId));
              }
            }
          }
        }
      }
      else
      {
        DataTable users = DbHelper.query(session, "SELECT a.nick FROM Usuario a WHERE a.inactivo=0 AND (a.avisoOCSinAprob=1 OR a.nick IN (SELECT a.nick FROM Usuario a, Empleado b WHERE a.idEmpleado=b.id AND b.notifOCSinAprobForzada=1))");
        if (users.rowCount() > 0)
        {
          String supplierName = ProveedorDao.queryNombre(session, order.supplierId);

          for (int i = 0; i < users.rowCount(); i++)
          {
            String nick = "" + users.getValue(i, 0);

            // Among subscribers to unapproved orders, only those holding 1157 are considered, and
            // the same date rule as in approve then applies.
            if ((!nick.equalsIgnoreCase(order.createdBy)) && (Permisos.userHasPermission(session, nick, 1157))) {
              boolean notify = false;
              if ((Permisos.userHasPermission(session, nick, 1150)) || (Permisos.userHasPermission(session, nick, 1155))) {
                notify = true;
              }
              if ((!notify) && (order.issueDate.isToday()) && ((Permisos.userHasPermission(session, nick, 1151)) || (Permisos.userHasPermission(session, nick, 1152))))
              {
                notify = true;
              }

              if (notify)
                MessageService.insert(session, new MensajeAviso("Nueva Orden de Compra N°" + order.number + " POR APROBAR a proveedor " + supplierName, nick, 2, order.number, order.type, order.supplierId));
            }
          }
        }
      }

      // The result carries the number after any step rounding, the revision set by
      // paramCheckRevision or copied from the stored order, and the document id set by
      // insertOrder.
      CotizacionRef result = new CotizacionRef();
      result.numero = order.number;
      result.nRevision = order.revision;
      result.idDoc = order.docId;

      DbHelper.commit(session);

      return result;
    } catch (Exception exception) {
      throw DbHelper.handleError(session, exception);
    }
  }

  /**
   * Raises both counters from the stored order. Revision 100 is refused because its archive number
   * would collide with the next order's range: order 57 at revision 100 would become -5800, which
   * is revision 0 of order 58.
   */
  private static void paramCheckRevision(OrdenCompra order, OrdenCompra stored) throws AppException {
    order.revision = (stored.revision + 1);
    order.revisionCount = (stored.revisionCount + 1);

    if (order.revision == 100)
    {
      throw new AppException("No se pueden más de 99 revisiones, límite ya cumplido.");
    }
  }

  /**
   * Inserts the header, lines, line taxes and sales-note links. The purchase document is created
   * first so its id can be stored on the header. Registration user, date and time are filled only
   * when createdBy is null, so an order that already names its creator keeps that stamp. A
   * requester id of 0 is stored as 1.
   */
  static long insertOrder(DbSession session, OrdenCompra order, Vector relatedDocs)
          throws SQLException, AppException
  {
    if (order.createdBy == null) {
      order.createdBy = session.user;

      Timestamp now = new Timestamp();

      // Registration date and time both come from one Timestamp, so they describe the same moment.
      order.registrationDate = now.date();
      order.registrationTime = now.time();
    }
    if (order.requesterId == 0) {
      order.requesterId = 1;
    }
    // insertPurchaseDocument receives totals.total before computeTotals runs; the header then
    // stores the recomputed values.
    order.docId = DteImporter.insertPurchaseDocument(session, order.number, order.type, order.supplierId, order.issueDate, order.totals.total);
    order.computeTotals();

    String sql = "INSERT INTO OrdenCompra (Numero, Tipo, nRevision, nRevisiones, FechaEmision, IdProveedor, IdDoc, Recargo, Descuento, Neto, Exento, Iva, ImpAdic, Monto, RE_rut, RE_nombre, RE_direccion, RE_comuna, RE_ciudad, RE_pais, RE_fono, RE_fax, RE_contacto, RE_emailContacto, RE_fonoContacto, RE_departamento, CondicionPago, diasPago, CondicionEntrega, Cotizacion, LugarEntrega, Comentario, PorcIva, IdCentroCosto, MontosBrutos, nombreObra, codigoObra, nombreBodega, codigoBodega, entregaInmediata, obsFD, condicionDespacho, conColCodigo, conColCodigoProv, codigoISO, tipoMoneda, idSolicitante, idUsuarioAgregador, fechaRegistro, horaRegistro, idOp) VALUES (" + order.number + "," + order.type + "," + order.revision + "," + order.revisionCount + ",'" + DateFormatter.toSql(order.issueDate) + "'," + order.supplierId + "," + order.docId + "," + order.totals.surcharge + "," + order.totals.discount + "," + order.totals.net + "," + order.totals.exempt + "," + order.totals.vat + "," + order.totals.additionalTax + "," + order.totals.total + ", " + "'" + order.recipient.rut + "', " + "'" + order.recipient.name + "', " + "'" + order.recipient.address + "', " + "'" + order.recipient.commune + "', " + "'" + order.recipient.city + "', " + "'" + order.recipient.country + "', " + "'" + order.recipient.phone + "', " + "'" + order.recipient.fax + "', " + "'" + order.recipient.contact + "', " + "'" + order.recipient.contactEmail + "', " + "'" + order.recipient.contactPhone + "', " + "'" + order.recipient.department + "', " + "'" + order.paymentTerms + "', " + order.paymentDays + "," + "'" + order.deliveryTerms + "', " + "'" + order.quotation + "', " + "'" + order.deliveryPlace + "', " + "'" + order.comment + "', " + order.totals.vatRate + ", " + order.costCenterId + ", " + order.grossAmounts + ", " + "'" + order.projectName + "', " + "'" + order.projectCode + "', " + "'" + order.warehouseName + "', " + "'" + order.warehouseCode + "', " + order.immediateDelivery + "," + "'" + order.fdNotes + "'," + order.shippingCondition + "," + order.withCodeColumn + "," + order.withSupplierCodeColumn + "," + "'" + order.currencyIso + "'," + order.currencyType + "," + order.requesterId + "," + "'" + order.createdBy + "'," + order.registrationDate.toDbString() + "," + order.registrationTime.toSql() + "," + order.operationId + ")";

    DbHelper.execute(session, sql);

    // Delivery date and warehouse are set in follow-up updates only when present; otherwise those
    // columns are left as the insert made them.
    if (order.deliveryDate != null) {
      DbHelper.execute(session, "UPDATE OrdenCompra SET FechaEntrega='" + DateFormatter.toSql(order.deliveryDate) + "' WHERE Numero=" + order.number + " AND Tipo=" + order.type);
    }

    if (order.warehouseId != 0) {
      DbHelper.execute(session, "UPDATE OrdenCompra SET IdBodega=" + order.warehouseId + " " + "WHERE Numero=" + order.number + " " + "AND Tipo=" + order.type);
    }

    // Item numbers are assigned as position + 1, so stored nItem values are always 1 to n in list
    // order, whatever numbers the lines carried.
    for (int i = 0; i < order.getDetails().size(); i++)
    {
      DetalleDocumento detail = (DetalleDocumento)order.getDetails().get(i);

      // Lines of type 2 are stored with a negative discount factor
      int discountFactor = 1;
      if (detail.tipo == 2)
        discountFactor = -1;
      // DescripcionNorm stores Util.normalize of the description next to the original, as
      // updateOrder and updateDetailProduct also do.
      DbHelper.execute(session, "INSERT INTO DetalleOC (NDoc, TipoDoc, NItem, Cantidad, IdProducto, Codigo, CodigoProv, Unidad, Descripcion, DescripcionNorm, Precio, PrecioEnPorc, PrecioSobreQue, PorcDescuento, MontoDescuento, drEnPesos, PrecioTotal, Exento, Tipo, PrecioBruto, PrecioNEX, PrecioTotalBruto, PrecioTotalNEX, factorDescuento) VALUES (" + order.number + "," + order.type + "," + (i + 1) + "," + detail.cantidad + "," + detail.idProducto + ",'" + detail.codigo + "','" + detail.codigoProv + "','" + detail.unidad + "','" + detail.descripcion + "','" + Util.normalize(detail.descripcion) + "'," + detail.precio + "," + detail.precioEnPorc + "," + detail.precioSobreQue + "," + detail.porcDescuento + "," + detail.montoDescuento + "," + detail.drEnPesos + "," + detail.precioTotal + "," + detail.infoImpuestos.exento + "," + detail.tipo + "," + detail.precioBruto + "," + detail.precioNEX + "," + detail.precioTotalBruto + "," + detail.precioTotalNEX + "," + discountFactor + ")");

      // Tax rows use the same position-based item number as their line.
      for (int j = 0; j < detail.infoImpuestos.impuestos.size(); j++) {
        ImpuestoDetalle tax = (ImpuestoDetalle)detail.infoImpuestos.impuestos.get(j);
        DbHelper.execute(session, "INSERT INTO ImpDetOC (NDoc, TipoDoc, NItem, IdImpuesto, CodigoSII, Nombre, Porcentaje) VALUES (" + order.number + ", " + order.type + ", " + (i + 1) + ", " + tax.idImpuesto + ", '" + tax.codigoSII + "', '" + tax.nombre + "', " + tax.porcentaje + ")");
      }

      for (int j = 0; j < detail.cuadresNotaVenta.size(); j++) {
        CuadreNotaVenta link = detail.cuadresNotaVenta.get(j);
        // Each sales-note link is re-created through SalesNoteService. It receives the order line
        // (number, type, position), the target line, the quantity, the product and the new docId.
        SalesNoteService.linkFromPurchaseOrder(session, new facturacion.ent.DetalleRef(order.number, order.type, i + 1), new facturacion.ent.DetalleRef(link.docNumber, link.docType, link.itemNumber), link.quantity, detail.idProducto, order.docId);
      }

    }

    // Only quote requests in the related list are written here, by pointing their SolicitudCot row
    // at this order. The quote request is matched by number alone.
    for (int i = 0; i < relatedDocs.size(); i++)
    {
      DocumentRef document = (DocumentRef)relatedDocs.get(i);
      if (document.tipo == DocumentType.QUOTE_REQUEST) {
        DbHelper.execute(session, "UPDATE SolicitudCot SET " + "NOrdenCompra=" + order.number + "," + "TipoOC=" + order.type + " " + "WHERE Numero=" + document.numero);
      }

    }

    return order.number;
  }

  /**
   * Records a number as voided without content, for a number that has no row yet.
   */
  public void registerCancelledOrder(DbSession session, long number, int type, DateValue issueDate)
          throws AppException
  {
    try
    {
      DbHelper.begin(session);

      Permisos.checkAccess(session, 0);

      if (!Permisos.hasPermission(session, 1150)) {
        if ((!Permisos.hasPermission(session, 1151)) && (!Permisos.hasPermission(session, 1152))) {
          throw new AppException("No tiene permiso para registrar órdenes de compra.");
        }
        if (!DateFormatter.isCurrent(issueDate)) {
          throw new AppException("No tiene permiso para registrar órdenes de compra de fecha no actual.");
        }
      }
      // Any existing row with this number and type blocks the insert, including one that is
      // already voided.
      if (DbHelper.exists(session, "SELECT * FROM OrdenCompra WHERE Numero=" + number + " AND Tipo=" + type))
      {
        throw new AppException("YA EXISTE una " + DocumentType.fullName(type) + " N°" + number + " registrada.");
      }

      insertCancelledRow(session, number, type, issueDate);

      DbHelper.end(session);
    } catch (Exception exception) {
      throw DbHelper.handleError(session, exception);
    }
  }

  /**
   * Creates a purchase document with supplier 0 and amount 0, and a header row holding only
   * number, type, docId, issue date and Anulada=1. A supplier id of 0 is what addRelation reports
   * as a voided document.
   */
  static void insertCancelledRow(DbSession session, long number, int type, DateValue issueDate)
          throws SQLException
  {
    int docId = DteImporter.insertPurchaseDocument(session, number, type, 0, issueDate, 0L);

    DbHelper.execute(session, "INSERT INTO OrdenCompra (Numero, Tipo, idDoc, FechaEmision, Anulada) VALUES (" + number + "," + type + "," + docId + "," + "'" + DateFormatter.toSql(issueDate) + "', " + "1)");
  }

  /**
   * Voids an order: the order and all its revisions are deleted and replaced by a voided
   * placeholder under the same number and issue date.
   */
  public void cancelOrder(DbSession session, long number, int type)
          throws AppException
  {
    try
    {
      DbHelper.beginTransaction(session);

      Permisos.checkAccess(session, 0);

      // The order is read with related documents but without lines. Its issue date, paid amount
      // and docId are needed for the checks and the placeholder.
      OrdenCompra order = readOrder(session, number, type);

      if (order == null) {
        throw new AppException("NO EXISTE " + DocumentType.fullName(type) + " N°" + number + " registrada.");
      }
      if (order.voided == 1) {
        throw new AppException("La " + DocumentType.fullName(type) + " N°" + number + " YA ESTÁ ANULADA.");
      }
      if (Permisos.hasPermission(session, 7020)) {
        throw new AppException("No tiene permiso para anular Órdenes de Compra.");
      }
      if (!Permisos.hasPermission(session, 1150)) {
        if ((!Permisos.hasPermission(session, 1151)) && (!Permisos.hasPermission(session, 1152)))
        {
          throw new AppException("No tiene permiso para anular órdenes de compra.");
        }if (!DateFormatter.isCurrent(order.issueDate)) {
          throw new AppException("No tiene permiso para anular órdenes de compra de fecha no actual.");
        }
      }
      // A paid order is blocked here only when PagoService reports DESCONTAR for the order's
      // document.
      if ((order.amountPaid.compareTo(BigDecimal.ZERO) > 0) &&
              (PagoService.evaluatePagoState(session, order.docId, true) == Payment.DESCONTAR))
      {
        throw new AppException("No se puede anular la Orden de Compra porque registra PAGOS que también abarcan otros documentos.");
      }

      deleteOrderRows(session, number, type);

      String sql = "SELECT numero FROM OrdenCompra WHERE numero>=" + (-100L * number - 99L) + " AND numero<=" + -100L * number + " AND tipo=" + type;
      DataTable revisions = DbHelper.query(session, sql);
      for (int i = 0; i < revisions.rowCount(); i++) {
        deleteOrderRows(session, revisions.getInt(i, 0), type);
      }
      // The placeholder reuses the issue date read before deletion, so the number keeps its date.
      insertCancelledRow(session, number, type, order.issueDate);

      DbHelper.commit(session);
    } catch (Exception exception) {
      throw DbHelper.handleError(session, exception);
    }
  }

  /**
   * Moves an order and its archived revisions to a new number. The current row and its purchase
   * document take newNumber. Each archived row is found under the old range and moved to -100 *
   * newNumber - revision; for example, order 57 renumbered to 60 moves revision 2 from -5702 to
   * -6002.
   */
  public void renumberOrder(DbSession session, long number, int type, int newNumber) throws AppException
  {
    try
    {
      DbHelper.beginTransaction(session);

      Permisos.checkAccess(session, 0);

      OrdenCompra order = loadFullOrder(session, number, type);
      if (order == null)
        throw new AppException("YA NO EXISTE la Orden de Compra " + number);
      if (!Permisos.hasPermission(session, 1150)) {
        if (!Permisos.hasPermission(session, 1152))
          throw new AppException("No tiene permiso para modificar órdenes de compra.");
        if (!DateFormatter.isCurrent(order.issueDate)) {
          throw new AppException("No tiene permiso para modificar orden de compra de fecha no actual.");
        }

      }

      // The target number must be free, and existsOrder counts voided rows as taken.
      if (existsOrder(session, newNumber, type)) {
        throw new AppException("YA EXISTE una orden de compra registrada con el número " + newNumber);
      }

      DbHelper.execute(session, "UPDATE OrdenCompra SET Numero=" + newNumber + " WHERE Numero=" + number + " AND Tipo=" + type);

      DteImporter.updatePurchaseDocumentNumber(session, order.docId, (long) newNumber, type);

      // Earlier revisions move to -100 * newNumber - revision
      long firstRevision = -100L * order.number - 99L;
      // The range is built from the old number because the archived rows have not moved yet.
      long lastRevision = -100L * order.number;
      DataTable revisions = DbHelper.query(session, "SELECT numero, nRevision FROM OrdenCompra WHERE numero>=" + firstRevision + " AND numero<=" + lastRevision + " AND tipo=" + type);
      for (int i = 0; i < revisions.rowCount(); i++) {
        int oldNumber = revisions.getInt(i, 0);
        int revision = revisions.getInt(i, 1);

        // The new archive number is computed from newNumber and the nRevision stored on each
        // archived row.
        DbHelper.execute(session, "UPDATE OrdenCompra SET numero=" + (-100 * newNumber - revision) + " WHERE numero=" + oldNumber + " AND tipo=" + type);
      }

      DbHelper.commit(session);
    } catch (Exception exception) {
      throw DbHelper.handleError(session, exception);
    }
  }

  /**
   * Points one line at another product, optionally copying that product's description and
   * normalized description. The line must exist, and its stored tipo must equal the product's
   * tipo; otherwise the data-changed error is raised. Edit permissions follow the 1150/1152 rule
   * on the order's issue date.
   */
  public void updateDetailProduct(DbSession session, DetalleDocumento detail, int productId, boolean copyDescription)
          throws AppException
  {
    try
    {
      DbHelper.begin(session);

      Permisos.checkAccess(session, 0);

      detail.validate();

      Statement statement = DbHelper.createStatement(session);

      ResultSet rows = statement.executeQuery("SELECT FechaEmision FROM OrdenCompra WHERE Numero=" + detail.nDoc + " AND Tipo=" + detail.tipoDoc);

      if (!rows.next()) {
        statement.close();
        throw new AppException("YA NO EXISTE la orden de compra.");
      }
      DateValue issueDate = DateValue.fromResultSet(rows, "FechaEmision");

      statement.close();

      if (!Permisos.hasPermission(session, 1150)) {
        if (!Permisos.hasPermission(session, 1152)) {
          throw new AppException("No tiene permiso para modificar órdenes de compra.");
        }
        if (!DateFormatter.isCurrent(issueDate)) {
          throw new AppException("No tiene permiso para modificar órdenes de compra de fecha no actual.");
        }
      }
      Product product = ProductoDao.readProducto(session, productId);
      if (product == null)
        throw new AppException("El producto indicado YA NO EXISTE");
      DataTable table = DbHelper.query(session, "SELECT tipo FROM DetalleOC WHERE nDoc=" + detail.nDoc + " AND tipoDoc=" + detail.tipoDoc + " AND nItem=" + detail.nItem);

      if (table.rowCount() == 0)
        throw new AppException("YA NO EXISTE el detalle referenciado");
      // The comparison uses the tipo stored on the line, not the tipo in the client's detail.
      if (table.getInt(0, 0) != product.tipo) {
        throw AppException.dataChanged();
      }
      String sql = "UPDATE DetalleOC SET idProducto=" + productId;
      // Without copyDescription only idProducto changes, and the line keeps its own wording.
      if (copyDescription) {
        sql = sql + ", " + "descripcion='" + product.descripcion + "', " + "descripcionNorm='" + Util.normalize(product.descripcion) + "'";
      }

      DbHelper.execute(session, sql + " WHERE NDoc=" + detail.nDoc + " " + "AND TipoDoc=" + detail.tipoDoc + " " + "AND NItem=" + detail.nItem);

      DbHelper.end(session);
    } catch (Exception exception) {
      throw DbHelper.handleError(session, exception);
    }
  }

  /**
   * Transaction wrapper around addRelation.
   */
  public void addRelatedDoc(DbSession session, long number, int type, int docId)
          throws AppException
  {
    try
    {
      DbHelper.beginTransaction(session);

      Permisos.checkAccess(session, 0);

      addRelation(session, number, type, docId);

      DbHelper.commit(session);
    } catch (Exception exception) {
      throw DbHelper.handleError(session, exception);
    }
  }

  /**
   * Transaction wrapper around removeRelation.
   */
  public void removeRelatedDoc(DbSession session, long number, int type, int docId)
          throws AppException
  {
    try
    {
      DbHelper.beginTransaction(session);

      Permisos.checkAccess(session, 0);

      removeRelation(session, number, type, docId);

      DbHelper.commit(session);
    } catch (Exception exception) {
      throw DbHelper.handleError(session, exception);
    }
  }

  /**
   * Deletes one relation row after checking that the order exists and is not voided and that the
   * document still exists. Invoices added together with a guide stay related after the guide is
   * removed.
   */
  static void removeRelation(DbSession session, long number, int type, int docId) throws SQLException, AppException
  {
    OrdenCompra order = loadFullOrder(session, number, type);
    if (order == null)
      throw new AppException("YA NO EXISTE la " + DocumentType.fullName(type) + " N°" + number);
    if (order.voided == 1) {
      throw new AppException("La " + DocumentType.fullName(type) + " N°" + number + " está ANULADA");
    }
    DocumentRef document = DteImporter.queryPurchaseDocument(session, docId);

    if (document == null)
      throw new AppException("YA NO EXISTE el documento al que se iba a dejar de relacionar");
    DbHelper.execute(session, "DELETE FROM DocRelOC WHERE nDoc=" + number + " AND tipoDoc=" + type + " AND idDocRel=" + docId);

    touchRelations(session, number, type);
  }

  /**
   * Relates a purchase document to the order. The document must exist, must not be voided
   * (supplier id 0), and must belong to the order's supplier. A guide also brings the invoices
   * billed from it that are not yet related; any other type must be an invoice or a note. The
   * document's own row is inserted only if absent, and payments are redistributed over the order
   * after each change.
   */
  static void addRelation(DbSession session, long number, int type, int docId) throws SQLException, AppException {
    OrdenCompra order = loadFullOrder(session, number, type);
    if (order == null)
      throw new AppException("YA NO EXISTE la " + DocumentType.fullName(type) + " N°" + number);
    if (order.voided == 1) {
      throw new AppException("La " + DocumentType.fullName(type) + " N°" + number + " está ANULADA");
    }
    DocumentRef document = DteImporter.queryPurchaseDocument(session, docId);
    if (document == null)
      throw new AppException("YA NO EXISTE el documento al que se iba a relacionar");
    if (document.idProveedor == 0)
      throw new AppException("El documento al que se iba a relacionar está ANULADO");
    if (document.idProveedor != order.supplierId) {
      throw new AppException("El PROVEEDOR NO ES EL MISMO en ambos documentos");
    }
    int invoiceDocId = 0;
    if (DocumentType.isGuide(document.tipo))
    {
      // Invoices issued for the guide are related to the order as well
      DataTable table = DbHelper.query(session, "SELECT b.idDocC FROM GuiaC a, FaGuiC b WHERE a.numero=b.nDocG AND a.tipo=b.tipoDocG AND a.idProveedor=b.idProveedorG AND a.idDoc=" + document.idDoc + "AND b.idDocC NOT IN (SELECT idDocRel FROM DocRelOC WHERE nDoc=" + order.number + " AND tipoDoc=" + order.type + ")");

      for (int j = 0; j < table.rowCount(); j++) {
        invoiceDocId = ((Integer)table.getValue(j, 0)).intValue();

        DbHelper.execute(session, "INSERT INTO DocRelOC (nDoc, tipoDoc, idDocRel) VALUES (" + order.number + "," + order.type + "," + invoiceDocId + ")");
      }

      // After the guide's invoices are added, payments are redistributed once, and again below if
      // the guide's own row is new.
      AplicacionPagos.distribuirPagos(session, order.toDocument());
    }
    else if ((!DocumentType.isInvoice(document.tipo)) && (!DocumentType.isNote(document.tipo)))
    {
      throw new AppException("No se puede relacionar la Orden de Compra con un/una " + DocumentType.fullName(document.tipo));
    }if (!DbHelper.exists(session, "SELECT * FROM DocRelOC WHERE nDoc=" + number + " AND tipoDoc=" + type + " AND idDocRel=" + docId))
    {
      // This insert and the redistribution after it run only when the relation is new, so relating
      // a document twice changes nothing here.
      DbHelper.execute(session, "INSERT INTO DocRelOC (nDoc, tipoDoc, idDocRel) VALUES (" + number + "," + type + "," + docId + ")");

      AplicacionPagos.distribuirPagos(session, order.toDocument());
    }
    touchRelations(session, number, type);
  }

  private static void touchRelations(DbSession session, long number, int type)
  {
  }
}
