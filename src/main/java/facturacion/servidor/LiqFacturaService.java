/*
 * Stores and maintains liquidation-invoice documents, keyed by number and type, with the header in
 * LiqFacturaV, line items in DetalleLFV and per-item taxes in ImpDetLFV. Each public method opens
 * a session or transaction through DbHelper, checks access level 0, calls the static helpers and
 * then confirms or closes; any exception is passed to DbHelper.manejarError and its result is
 * thrown. Reading goes from loadFactura to readFactura for the header and readDetalles for the
 * items and their taxes. insertFactura writes a full document, and deleteRelated removes one.
 * Voiding and renumbering are built from deleteRelated and insertAnuladaRow.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.config.Configuracion;
import facturacion.ent.AccountingPeriod;
import facturacion.ent.CotizacionRef;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.Impuesto;
import facturacion.ent.ImpuestoDetalle;
import facturacion.ent.SalesBook;
import facturacion.ent.TaxDocument;
import reutil.BranchInfo;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.Permisos;
import reutil.SqlTime;
import reutil.Timestamp;
import reutil.UtilI;

/**
 * Has no fields; every helper takes the DbSession, so all calls made inside one public method
 * share that session's connection and transaction.
 */
public class LiqFacturaService {
  
  
  /**
   * Binds params in order to the statement's placeholders, so params[0] fills the first "?"; the
   * array length must equal the placeholder count. The connection comes from the session, so the
   * write joins whatever transaction the caller opened, and the statement is closed in finally
   * even when executeUpdate throws.
   */
  private static void ejecutarConParametros(DbSession session, String sql, String[] params)
      throws SQLException {
    PreparedStatement ps = DbHelper.getConexion(session).prepareStatement(sql);
    try {
      for (int i = 0; i < params.length; i++) {
        ps.setString(i + 1, params[i]);
      }
      ps.executeUpdate();
    } finally {
      ps.close();
    }
  }

  /**
   * True when a header row with this number and type is present; insertFactura, renumber and
   * renumberCascade call it before they store a number.
   */
  static boolean exists(DbSession session, long number, int docType) throws SQLException {
    String sql = "SELECT Numero FROM LiqFacturaV WHERE " + "Numero=" + number + " AND " + "Tipo="
    + docType;
    return DbHelper.existe(session, sql);
  }

  
  /**
   * Read-only lookup for clients: it returns the full document with its items, or null when no
   * header matches the number and type.
   */
  public TaxDocument findFactura(DbSession session, long docNum, int docType)
      throws reutil.AppException {
    try {
      DbHelper.abrir(session);
      Permisos.verificarAcceso(session, 0);

      TaxDocument doc = loadFactura(session, docNum, docType);

      DbHelper.cerrar(session);

      return doc;

    } catch (Exception e) {
      throw DbHelper.manejarError(session, e);
    }
  }


  /**
   * Resolves the internal IdDoc to the number and type, then delegates to loadFactura; it returns
   * null when no row has that IdDoc. The first statement is closed before loadFactura runs,
   * because loadFactura opens its own.
   */
  static TaxDocument findByIdDoc(DbSession session, int idDoc) throws SQLException {
    Statement statement = DbHelper.getConexion(session).createStatement();

    ResultSet result = statement.executeQuery("SELECT Numero, Tipo FROM LiqFacturaV WHERE IdDoc="
        + idDoc);

    if (!result.next()) {
      statement.close();
      return null;
    }

    long docNum = result.getLong("Numero");
    int docType = result.getInt("Tipo");

    statement.close();

    return loadFactura(session, docNum, docType);
  }


  /**
   * A missing header gives null without querying items. Otherwise the document is returned with
   * its item vector attached.
   */
  static TaxDocument loadFactura(DbSession session, long docNum, int docType)
      throws SQLException {
    TaxDocument doc = readFactura(session, docNum, docType);
    if (doc == null) return null;

    doc.detalles = readDetalles(session, docNum, docType);

    return doc;
  }


  /**
   * Maps a single LiqFacturaV row onto a new TaxDocument, or returns null when no row matches.
   * Most amount columns are read as long and wrapped in BigDecimal, while ivaTerceros, the
   * D-suffixed totals, ivaPropio and ivaCM stay as plain longs.
   */
  static TaxDocument readFactura(DbSession session, long docNum, int docType) throws SQLException {
    TaxDocument factura = new TaxDocument();

    Statement statement = DbHelper.getConexion(session).createStatement();

    ResultSet result = statement.executeQuery("SELECT * FROM LiqFacturaV WHERE Numero="
        + docNum + " AND Tipo=" + docType);

    if (!result.next()) {
      statement.close();
      return null;
    }

    factura.numero = docNum;
    factura.tipo = docType;
    factura.idDoc = result.getInt("IdDoc");

    factura.idMandante = result.getInt("IdMandante");
    factura.fechaEmision = DateValue.leer(result, "FechaEmision");
    factura.fechaVencimiento = DateValue.leer(result, "FechaVencimiento");

    factura.totales.neto = new BigDecimal(result.getLong("Neto"));
    factura.totales.exento = new BigDecimal(result.getLong("Exento"));
    factura.totales.ivaTerceros = result.getLong("IvaTerceros");
    factura.totales.iva = new BigDecimal(result.getLong("Iva"));
    factura.totales.impAdic = new BigDecimal(result.getLong("ImpAdic"));
    factura.totales.monto = new BigDecimal(result.getLong("Monto"));
    factura.totales.exentoD = result.getLong("ExentoD");
    factura.totales.netoD = result.getLong("NetoD");
    factura.totales.ivaPropio = result.getLong("IvaPropio");
    factura.totales.ivaCM = result.getLong("ivaCM");
    factura.totales.montoD = result.getLong("MontoD");
    factura.montoPagado = new BigDecimal(result.getLong("MontoPagado"));

    factura.cancelada = result.getInt("Cancelada");
    factura.anulada = result.getInt("Anulada");
    factura.atencion = result.getString("Atencion");
    factura.idRemate = result.getInt("IdRemate");

    factura.condicionPago = result.getString("CondicionPago");

    factura.receptor.rut = result.getString("RE_Rut");
    factura.receptor.nombre = result.getString("RE_Nombre");
    factura.receptor.giro = result.getString("RE_Giro");
    factura.receptor.direccion = result.getString("RE_Direccion");
    factura.receptor.idComuna = result.getInt("RE_IdComuna");
    factura.receptor.comuna = result.getString("RE_Comuna");
    factura.receptor.ciudad = result.getString("RE_Ciudad");
    factura.receptor.fono = result.getString("RE_Fono");
    factura.receptor.fax = result.getString("RE_Fax");
    factura.receptor.celular = result.getString("RE_Celular");

    factura.comentario = result.getString("Comentario");

    factura.totales.porcIva = result.getBigDecimal("PorcIva");

    factura.totales.conIvaRet = result.getInt("ConIvaRet");

    factura.idPeriodoContable = result.getInt("IdPeriodoContable");

    factura.idDoc = result.getInt("idDoc");
    factura.idSucursal = result.getInt("idSucursal");
    factura.emisor.rut = result.getString("EM_rut");
    factura.emisor.nombre = result.getString("EM_nombre");
    factura.emisor.giro = result.getString("EM_giro");
    factura.emisor.codigoAdic = result.getString("EM_codigoAdic");
    factura.emisor.email = result.getString("EM_email");
    factura.emisor.nombreSucursal = result.getString("EM_nombreSucursal");
    factura.emisor.codigoSucursal = result.getInt("EM_codigoSucursal");
    factura.emisor.codigoAdicSucursal = result.getString("EM_codigoAdicSucursal");
    factura.emisor.direccion = result.getString("EM_direccion");
    factura.emisor.comuna = result.getString("EM_comuna");
    factura.emisor.ciudad = result.getString("EM_ciudad");
    factura.emisor.fono = result.getString("EM_fono");
    factura.emisor.fono2 = result.getString("EM_fono2");
    factura.emisor.codVendedor = result.getString("EM_codVendedor");
    factura.emisor.celVendedor = result.getString("EM_celVendedor");

    factura.firmaTimbre = result.getString("firmaTimbre");
    factura.firmaDTE = result.getString("firmaDTE");

    factura.fhFirmaTimbre = Timestamp.leer(result, "fhFirmaTimbre");
    factura.fechaRegistro = DateValue.leer(result, "fechaRegistro");
    factura.horaRegistro = SqlTime.leer(result, "horaRegistro");

    factura.obs = result.getString("obs");

    // Relies on idDoc having been read above; the received-DTE data is looked up by that id.
    factura.dteRecibido = DteImporter.buscarDteRecibido(session, factura.idDoc);

    // getRef is built from fields already set on factura, so this call must stay after number,
    // type and date are filled in.
    factura.referencias = DteImporter.leerReferencias(session, factura.getRef());

    // The statement is closed only after the DteImporter calls, so its result set stays open while
    // they run on the same connection.
    statement.close();

    return factura;
  }


  /**
   * Returns the items ordered by NItem, each carrying its source detail lines and its tax list; a
   * document with no items gives an empty vector.
   */
  static Vector readDetalles(DbSession session, long docNum, int docType) throws SQLException {
    Vector detalles = new Vector();

    Statement statement = DbHelper.getConexion(session).createStatement();

    ResultSet result = statement.executeQuery("SELECT * FROM DetalleLFV WHERE " 
        + "NDoc=" + docNum + " AND " + "TipoDoc=" + docType + " ORDER BY NItem");

    while (result.next()) {
      DetalleDocumento detalle = new DetalleDocumento();
      detalle.nDoc = docNum;
      detalle.tipoDoc = docType;
      detalle.nItem = result.getInt("NItem");
      detalle.cantidad = result.getBigDecimal("Cantidad");
      detalle.idProducto = result.getInt("IdProducto");
      detalle.descripcion = result.getString("Descripcion");
      detalle.precio = result.getBigDecimal("Precio");
      detalle.precioEnPorc = result.getBigDecimal("PrecioEnPorc");
      detalle.precioTotal = result.getBigDecimal("PrecioTotal");
      detalle.infoImpuestos.exento = result.getInt("Exento");
      detalle.tipo = result.getInt("Tipo");
      detalle.esComiMart = result.getInt("EsComiMart");
      detalle.tipoDocLiq = result.getInt("tipoDocLiq");

      // Fills detallesReales, the same list insertFactura walks to stamp DetalleFVReal rows with
      // this document's number, type and item.
      detalle.detallesReales = InvoiceService.getRealDetails(session, docNum, docType,
          detalle.nItem);

      // A separate Statement is needed because re-executing the outer one would close the result
      // set still being iterated by the item loop. Each item costs one extra query.
      Statement statement1 = DbHelper.getConexion(session).createStatement();
      ResultSet result1 = statement1.executeQuery("SELECT * FROM ImpDetLFV WHERE "
          + "NDoc=" + docNum + " AND " + "TipoDoc=" + docType
          + " AND " + "NItem=" + detalle.nItem);

      while (result1.next()) {
        ImpuestoDetalle impuesto = new ImpuestoDetalle();
        impuesto.nDoc = docNum;
        impuesto.tipoDoc = docType;
        impuesto.nItem = detalle.nItem;
        impuesto.idImpuesto = result1.getInt("IdImpuesto");
        impuesto.codigoSII = result1.getString("CodigoSII");
        impuesto.nombre = result1.getString("Nombre");
        impuesto.porcentaje = result1.getBigDecimal("Porcentaje");

        detalle.infoImpuestos.impuestos.add(impuesto);
      }

      statement1.close();

      detalles.add(detalle);
    }

    statement.close();

    return detalles;
  }


  /**
   * Changes only the emission and due dates, payment condition, comment and branch; totals, items
   * and receiver data stay as stored. Everything runs in one transaction confirmed at the end.
   */
  public void updateFactura(DbSession session, TaxDocument factura)
      throws reutil.AppException {
    try {
      DbHelper.iniciarTransaccion(session);
      Permisos.verificarAcceso(session, 0);

      TaxDocument oldFactura = loadFactura(session, factura.numero, factura.tipo);
      // Nothing is written when the stored document is missing.
      if (oldFactura == null) throw reutil.AppException.noExiste();

      // The caller's idDoc is replaced by the stored one, so the branch-change calls below and any
      // later reads act on the registered document.
      factura.idDoc = oldFactura.idDoc; // igual idDoc

      // Holders of permission 1800 skip the date rules. Others need 1801, and both the stored and
      // the new emission date must be current; for example, a document stored with yesterday's
      // date cannot be edited even if the new date is today.
      if (!Permisos.tienePermiso(session, 1800)) {
        if (!Permisos.tienePermiso(session, 1801))
          throw new reutil.AppException("No tiene permiso para modificar liquidaciones-factura.");
        if (!DateFormatter.esFechaActual(oldFactura.fechaEmision)
            || !DateFormatter.esFechaActual(factura.fechaEmision)) throw new reutil.AppException(
                "No tiene permiso para modificar liquidación-factura de fecha no actual.");
      }

      // When conservarFechaDte is set and an electronic document has already been sent, the new
      // emission date is discarded before the UPDATE is built, so the stored date stays unchanged.
      // Only the branch is moved, through cambiarSucursalDte.
      if (Configuracion.conservarFechaDte && DocumentType.esElectronico(session, factura.tipo)
          && SiiSender.existsSiiSend(session, factura.idDoc)) {
        DteImporter.cambiarSucursalDte(session, factura.getRef(), oldFactura.idSucursal, factura.idSucursal);
        factura.fechaEmision = oldFactura.fechaEmision;
      } else {
        DteImporter.cambiarSucursal(session, factura.getRef(), oldFactura.idSucursal, factura.idSucursal);
      }

      // Dates and branch are written into the SQL text. The two placeholders take condicionPago
      // and then comentario, in the order of the array passed below.
      String sql = "UPDATE LiqFacturaV SET " + "FechaEmision='"
          + reutil.DateFormatter.formatoSql(factura.fechaEmision) + "'" + ",FechaVencimiento='"
          + reutil.DateFormatter.formatoSql(factura.fechaVencimiento) + "'"
          + ",CondicionPago=?"
          + ",Comentario=?"
          + ",idSucursal=" + factura.idSucursal
          + " WHERE " + "Numero=" + factura.numero + " AND " + "Tipo=" + factura.tipo;

      ejecutarConParametros(session, sql,
          new String[] { factura.condicionPago, factura.comentario });
      DbHelper.confirmar(session);

    } catch (Exception e) {
      throw DbHelper.manejarError(session, e);
    }
  }


  /**
   * Deletes a document and everything tied to it in one transaction. The permission rule matches
   * updateFactura but checks only the stored emission date.
   */
  public void deleteFactura(DbSession session, long number, int docType)
      throws reutil.AppException {
    try {
      DbHelper.iniciarTransaccion(session);
      Permisos.verificarAcceso(session, 0);

      TaxDocument factura = loadFactura(session, number, docType);
      if (factura == null) throw new reutil.AppException("La liquidación-factura " + number
          + " ya no existe.");
      DateValue date = factura.fechaEmision; // guardo fecha anterior

      if (!Permisos.tienePermiso(session, 1800)) {
        if (!Permisos.tienePermiso(session, 1801))
          throw new reutil.AppException("No tiene permiso para eliminar liquidaciones-facturas.");
        if (!DateFormatter.esFechaActual(date)) throw new reutil.AppException(
        "No tiene permiso para eliminar liquidaciones-factura de fecha no actual.");
      }

      // The removal itself is shared with anularFactura, which follows it by re-inserting a voided
      // row.
      deleteRelated(session, number, docType);

      DbHelper.confirmar(session);

    } catch (Exception e) {
      throw DbHelper.manejarError(session, e);
    }
  }


  /**
   * Callers must first confirm the document exists; deleteFactura and anularFactura both do. It
   * refuses when the accounting period is closed for sales, then clears credit-note and debit-note
   * balances and checks the sales book. It then deletes child rows before the header and finally
   * unregisters and archives the document.
   */
  static void deleteRelated(DbSession session, long docNum, int docType)
      throws reutil.AppException, SQLException {
    TaxDocument factura = loadFactura(session, docNum, docType);

    AccountingPeriod period = PeriodoContableDao.consultarPeriodo(session,
        factura.idPeriodoContable);
    // A cerradoVentas value of 1 aborts before any row is changed.
    if (period.cerradoVentas == 1) throw new reutil.AppException("El período contable relacionado("
        + period + ") está CERRADO c/r a VENTAS.");

    BlockExceptionService.isDateBlocked(session, factura.tipo,
        factura.fechaEmision, factura.idSucursal);

    CreditNoteManager.deleteCuadreByLf(session, docNum, docType);

    DebitNoteService.deleteBalancesByDocLF(session, docNum, docType);

    BookQueries.checkDocumentoNotInClosedLibro(session, factura.getRef());

    // Detaches the source detail lines that insertFactura stamped with this document, so they can
    // be liquidated again.
    String sql = "UPDATE DetalleFVReal SET NDocLF=NULL, TipoDocLF=NULL, NItemLF=NULL" + " WHERE "
        + "NDocLF=" + docNum + " AND " + "TipoDocLF=" + docType;
    DbHelper.ejecutar(session, sql);

    // Taxes are deleted first, then items, then the header, so no child row is left pointing at a
    // missing parent.
    sql = "DELETE FROM ImpDetLFV WHERE NDoc=" + docNum
    + " AND " + "TipoDoc=" + docType;
    DbHelper.ejecutar(session, sql);

    sql = "DELETE FROM DetalleLFV WHERE NDoc=" + docNum
    + " AND " + "TipoDoc=" + docType;
    DbHelper.ejecutar(session, sql);

    sql = "DELETE FROM LiqFacturaV WHERE Numero=" + docNum
    + " AND Tipo=" + docType;
    DbHelper.ejecutar(session, sql);

    // Uses the copy loaded at the start, since the header row is gone by now.
    DteImporter.eliminarDocumento(session, factura.getRef(), factura.idSucursal);

    // The archived object was read before any delete, so it still holds the header values and the
    // item list.
    DeletedDocDao.archiveTaxDocument(session, factura);
  }


  /**
   * Registers a new document, or returns the earlier result when a row with the same nonzero idOp
   * exists. This lets a client retry without creating a duplicate. The returned reference carries
   * registration date and time, idDoc, number and references, plus DTE and client data when a DTE
   * is produced here.
   */
  public CotizacionRef registerFactura(DbSession session, TaxDocument factura)
      throws reutil.AppException {
    try {
      DbHelper.iniciarTransaccion(session);
      Permisos.verificarAcceso(session, 0);

      if (!Permisos.tienePermiso(session, 1800)) {
        if (!Permisos.tienePermiso(session, 1801))
          throw new reutil.AppException("No tiene permiso para agregar liquidaciones-factura.");
        if (!DateFormatter.esFechaActual(factura.fechaEmision))
          throw new reutil.AppException(
          "No tiene permiso para agregar liquidación-factura de fecha no actual.");
      }
      
      // True only with external numbering, an electronic type and a number already given. In that
      // case neither branch below generates or reads a DTE; for example, an electronic document
      // submitted with number 500 under external numbering returns no dte.
      boolean generarFacturaElectronica = Configuracion.usaNumeracionExterna()
      && DocumentType.esElectronico(session, factura.tipo) && factura.numero > 0;
      
      // Busco si existe documento id de operación existente
      if (factura.idOp > 0) {
        // Column order matters: numero is 0, idDoc 1, fechaRegistro 2 and horaRegistro 3, which
        // the reads below rely on.
        String sql = "SELECT numero, idDoc, fechaRegistro, horaRegistro FROM LiqFacturaV WHERE idOp="
          + factura.idOp;
        DataTable factTable = DbHelper.consultar(session, sql);

        if (factTable.getFilas() > 0) { // ya insertado
          
          // Rebuilds the reference from the first matching row: date from column 2, time from
          // column 3 and idDoc from column 1.
          CotizacionRef cotRef = new CotizacionRef(factTable.getFecha(0, 2),
              factTable.getHora(0, 3), factTable.getInt(0, 1));
          cotRef.numero = factTable.getLong(0, 0);
          // References are looked up from the submitted factura's number, type and date, not from
          // the row found by idOp.
          cotRef.referencias = DteImporter.leerReferencias(session, factura.getRef());

          if (DocumentType.esElectronico(session, factura.tipo)
              && Configuracion.generaDte(session) && !generarFacturaElectronica) {
            // Reads the DTE already stored for the found idDoc instead of generating a new one, so
            // a retry returns the same DTE.
            cotRef.dte = LiqFacturaExtra.leerDte(session, cotRef.idDoc);
            cotRef.datosMandante = MandanteDao.queryMandanteById(session, factura.idMandante);
            cotRef.opcionesMandante = MandanteDao.queryEmailEnvioPDF(session, factura.idMandante);
          }

          // This path confirms without having written anything and returns the earlier
          // registration.
          DbHelper.confirmar(session);
          return cotRef;
        }
      }

      // insertFactura sets numero, idDoc, fechaRegistro and horaRegistro on factura, and the
      // reference built next reads those values.
      insertFactura(session, factura); // (re)inserto factura

      CotizacionRef cotRef = new CotizacionRef(factura.fechaRegistro, factura.horaRegistro, factura.idDoc);
      cotRef.numero = factura.numero;
      cotRef.referencias = factura.referencias;

      if (DocumentType.esElectronico(session, factura.tipo)
          && Configuracion.generaDte(session) && !generarFacturaElectronica) {

        // Generated only after the insert, because the DTE needs the final number and idDoc
        // assigned there.
        cotRef.dte = LiqFacturaExtra.generarDte(session, factura);
        cotRef.datosMandante = MandanteDao.queryMandanteById(session, factura.idMandante);
        cotRef.opcionesMandante = MandanteDao.queryEmailEnvioPDF(session, factura.idMandante);
      }

      DbHelper.confirmar(session);

      return cotRef;

    } catch (Exception e) {
      throw DbHelper.manejarError(session, e);
    }
  }


  /**
   * Runs inside the caller's transaction and mutates factura as it goes, setting registration
   * time, user, book, period, number, idDoc, totals and possibly emisor data. After validating, it
   * inserts the header, emisor data, signature, items, taxes, source links and references, in that
   * order.
   */
  static void insertFactura(DbSession session, TaxDocument factura)
      throws SQLException, reutil.AppException {
    // In evaluation mode the count covers DTV rows of every type except the two exempt-limit
    // types; 999 such rows still allow an insert, while 1000 refuses it.
    if (UtilI.evaluacion) {
      int numDocs = DbHelper
          .consultar(session,
              "SELECT id FROM DTV WHERE tipoDoc<>" + DocumentType.TIPO_EXENTO_LIMITE
                  + " AND tipoDoc<>" + DocumentType.TIPO_EXENTO_LIMITE_ADIC).getFilas();

      if (numDocs >= 1000)
        throw new reutil.AppException("Versión de EVALUACIÓN. Debe comprar el programa si"
                + " desea seguir usándolo.");
    }

    BlockExceptionService.isDateBlocked(session, factura.tipo,
        factura.fechaEmision, factura.idSucursal);

    // A single Timestamp supplies both date and time, so they come from the same instant.
    Timestamp now = new Timestamp();
    factura.fechaRegistro = now.getFecha();
    factura.horaRegistro = now.getHora();

    factura.idUsuarioAgregador = session.user;

    // idLibro 0 means the caller chose no book. The book for the emission period is obtained, its
    // period id copied, and it must have estado 1. When idLibro is given, the caller's
    // idPeriodoContable is kept and the book state is not checked here.
    if (factura.idLibro == 0) {
      factura.idLibro = BookQueries.ensureLibroId(session, factura.fechaEmision.periodo()); // id libro
      SalesBook libro = BookQueries.readLibro(session, factura.idLibro);
      factura.idPeriodoContable = libro.idPC;

      if (libro.estado != 1)
        throw new reutil.AppException("El Libro de Venta de " + libro.getPeriodo() + " NO se encuentra"
            + " abierto (en etapa de INGRESO)");
    }

    // Number 0 is accepted only for electronic types with automatic stamping, which take the next
    // folio for the type and branch; -1 means no folio is left. A nonzero number must not already
    // exist for this type.
    if (factura.numero == 0) { // N° Documento No ha sido ingresado
      if (DocumentType.esElectronico(session, factura.tipo)
          && Configuracion.timbraAutomatico(session)) { // timbro
        factura.numero = CafManager.nextAvailableFolio(session,
            factura.tipo, factura.idSucursal);
        if (factura.numero == -1)
          throw new reutil.AppException("No hay folio disponible!"
          + " (Debe cargar folios nuevos en menú SII)");
      } else
        throw new reutil.AppException("Documento sin número!");

    } else { // N° Documento ya ingresado

      if (exists(session, factura.numero, factura.tipo))
        throw new reutil.AppException(
        "YA EXISTE una " + DocumentType.nombre(factura.tipo)
        + " registrada con el NÚMERO " + factura.numero);

      // condición evaluada sin acción adicional
      if (DocumentType.esElectronico(session, factura.tipo)
          && Configuracion.timbraAutomatico(session)) {
      }
    }

    // Chequeo que el PERÍODO CONTABLE esté ABIERTO para VENTAS
    AccountingPeriod period = PeriodoContableDao.consultarPeriodo(session,
        factura.idPeriodoContable);
    if (period.cerradoVentas == 1) throw new reutil.AppException("El período contable relacionado(" + period
        + ") está CERRADO a movimientos de VENTAS.");

    // The registry id must exist before the INSERT, because IdDoc is one of its columns.
    factura.idDoc = DteImporter.registrarDocumento(session, factura.getRef(), factura.idSucursal);

    // Totals are recomputed here because the INSERT writes them straight from factura.totales.
    factura.calcularTotales();

    // When the receiver id is 0, it is taken from the head office of the client in idMandante.
    if (factura.receptor.id == 0) {
      factura.receptor.id = MandanteDao.queryIdCasaMatriz(session, factura.idMandante);
    }

    // Numbers, dates, the quoted user id and the registration date and time are written into the
    // SQL text. The 13 placeholders take the text fields in the exact order of the array below,
    // from atencion through comentario and then obs last, so a new column must be added to both in
    // the same position.
    String sql = "INSERT INTO LiqFacturaV (Numero, Tipo, IdDoc, "
        + "FechaEmision, FechaVencimiento, IdMandante, "
        + "Neto, Exento, IvaTerceros, iva, ImpAdic, Monto, "
        + "ExentoD, NetoD, IvaPropio, ivaCM, MontoD, "
        + "Atencion, CondicionPago, RE_Rut, RE_Nombre, "
        + "RE_Giro, RE_Direccion, RE_IdComuna, RE_Comuna, "
        + "RE_Ciudad, RE_Fono, RE_Fax, RE_Celular, "
        + "Comentario, PorcIva, ConIvaRet, IdPeriodoContable, "
        + "idLibro, idUsuarioAgregador, fechaRegistro, "
        + "horaRegistro, idOp, idSucursal, obs) VALUES (" + factura.numero
        + "," + factura.tipo + "," + factura.idDoc
        + ",'" + reutil.DateFormatter.formatoSql(factura.fechaEmision) + "'"
        + ",'" + reutil.DateFormatter.formatoSql(factura.fechaVencimiento) + "'" + "," + factura.idMandante + ","
        + factura.totales.neto + "," + factura.totales.exento + "," + factura.totales.ivaTerceros + ","
        + factura.totales.iva
        + "," + factura.totales.impAdic + "," + factura.totales.monto + "," + factura.totales.exentoD
        + "," + factura.totales.netoD + "," + factura.totales.ivaPropio + "," + factura.totales.ivaCM + ","
        + factura.totales.montoD + ",?"
        + ",?" + ",?"
        + ",?" + ",?"
        + ",?" + "," + factura.receptor.idComuna
        + ",?" + ",?" + ",?" + ",?" + ",?"
        + ",?" + "," + factura.totales.porcIva + "," + factura.totales.conIvaRet + ","
        + factura.idPeriodoContable + "," + factura.idLibro + ","
        + "'" + factura.idUsuarioAgregador + "'" + ","
        + factura.fechaRegistro.aNumero() + "," + factura.horaRegistro.toSql() + ","
        + factura.idOp + ","
        + factura.idSucursal + ","
        + "?"
        + ")";

    ejecutarConParametros(session, sql, new String[] {
        factura.atencion, factura.condicionPago, factura.receptor.rut,
        factura.receptor.nombre, factura.receptor.giro, factura.receptor.direccion,
        factura.receptor.comuna, factura.receptor.ciudad, factura.receptor.fono,
        factura.receptor.fax, factura.receptor.celular, factura.comentario,
        factura.obs });

    // IdRemate is written only when positive; otherwise the column keeps whatever the INSERT left
    // there.
    if (factura.idRemate > 0) {
      sql = "UPDATE LiqFacturaV " + "SET IdRemate=" + factura.idRemate + " WHERE "
      + "Numero=" + factura.numero + " AND " + "Tipo=" + factura.tipo;
      DbHelper.ejecutar(session, sql);
    }

    // Completo los datos del emisor si no vienen informados
    if (factura.emisor.rut.length() == 0) {
      DocumentRecord emRec = CompanyInfoRepository
      .queryCompanyInfo(session);
      BranchInfo sucursal = SucursalDao.loadSucursal(session,
          factura.idSucursal);
      DteImporter.fillDocumentFields(session, factura.emisor,
          emRec, sucursal);
    }

    // The issuer fields are always written, whether they came from the caller or were filled
    // above; codigoSucursal goes into the SQL text and the ten text fields are bound in order.
    sql = "UPDATE LiqFacturaV SET "
        + "EM_Rut=?, "
        + "EM_Nombre=?, " + "EM_Giro=?, "
        + "EM_Direccion=?, "
        + "EM_Comuna=?, " + "EM_Ciudad=?, "
        + "EM_Fono=?, " + "EM_Fono2=?, "
        + "EM_Email=?, "
        + "EM_NombreSucursal=?, " + "EM_CodigoSucursal="
        + factura.emisor.codigoSucursal + " WHERE " + "Numero=" + factura.numero
        + " AND " + "Tipo=" + factura.tipo;
    ejecutarConParametros(session, sql, new String[] {
        factura.emisor.rut, factura.emisor.nombre, factura.emisor.giro,
        factura.emisor.direccion, factura.emisor.comuna, factura.emisor.ciudad,
        factura.emisor.fono, factura.emisor.fono2, factura.emisor.email,
        factura.emisor.nombreSucursal });

    // The stamp signature and its timestamp are stored only when a signature is present.
    if (factura.firmaTimbre.length() > 0) {
      sql = "UPDATE LiqFacturaV "
          + "SET fhFirmaTimbre=" + factura.fhFirmaTimbre.aNumero() + ", firmaTimbre=?"
          + " WHERE numero=" + factura.numero
          + " AND tipo=" + factura.tipo;
      ejecutarConParametros(session, sql, new String[] { factura.firmaTimbre });
    }

    // Items are numbered by position, from 1 upward, whatever nItem they carry; the third item is
    // stored as NItem 3. The same number is used for its taxes and for its DetalleFVReal links.
    for (int i = 0; i < factura.getDetalles().size(); i++) {
      DetalleDocumento detalle = (DetalleDocumento) factura.getDetalles().get(i);

      // Sets a default code type of "INT" on the item when it has a code but no code type.
      if (detalle.codigo.length() > 0 && detalle.tipoCod.length() == 0) detalle.tipoCod = "INT";

      sql = "INSERT INTO DetalleLFV ("
          + "NDoc, TipoDoc, NItem, Cantidad, IdProducto, "
          + "Descripcion, Precio, PrecioEnPorc, PrecioTotal, "
          + "Exento, Tipo, EsComiMart, tipoDocLiq) VALUES " + "(" + factura.numero
          + "," + factura.tipo + "," + (i + 1) + "," + detalle.cantidad
          + "," + detalle.idProducto + "," + "?,"
          + detalle.precio + "," + detalle.precioEnPorc + "," + detalle.precioTotal + ","
          + detalle.infoImpuestos.exento + "," + detalle.tipo + "," + detalle.esComiMart
          + "," + detalle.tipoDocLiq + ")";
      ejecutarConParametros(session, sql, new String[] { detalle.descripcion });

      // Impuesto del detalle
      for (int j = 0; j < detalle.infoImpuestos.impuestos.size(); j++) {
        ImpuestoDetalle impuesto = (ImpuestoDetalle) detalle.infoImpuestos.impuestos.get(j);

        // A tax without an id is resolved by its SII code; when no tax matches, the id stays 0 and
        // the row is still inserted.
        if (impuesto.idImpuesto == 0) {
          Impuesto imp = TaxDataAccess.loadTaxByCode(session, impuesto.codigoSII);
          if (imp != null)
            impuesto.idImpuesto = imp.id;
        }

        sql = "INSERT INTO ImpDetLFV (NDoc, TipoDoc, NItem, IdImpuesto,"
            + " CodigoSII, Nombre, Porcentaje) VALUES (" + factura.numero
            + ", " + factura.tipo + ", " + (i + 1) + ", "
            + impuesto.idImpuesto + ", " + "?, "
            + "?, "
            + impuesto.porcentaje + ")";

        ejecutarConParametros(session, sql,
            new String[] { impuesto.codigoSII, impuesto.nombre });
      }

      // Marco documentos relacionados como ya liquidado/facturado
      for (int j = 0; j < detalle.detallesReales.size(); j++) {
        DetalleDocumento docAux = (DetalleDocumento) detalle.detallesReales.get(j);

        // Stamps each source line, identified by document, type, item and sub-item, with this
        // document's number, type and item position; deleteRelated clears these columns.
        sql = "UPDATE DetalleFVReal SET " + "NDocLF=" + factura.numero
            + ", TipoDocLF=" + factura.tipo + "," + "NItemLF="
            + (i + 1) + " WHERE " + "NDoc=" + docAux.nDoc
            + " AND TipoDoc=" + docAux.tipoDoc + " AND NItem=" + docAux.nItem
            + " AND NSubItem=" + docAux.nSubItem;

        DbHelper.ejecutar(session, sql);
      }

    }

    // Saved under idDoc; readFactura reads them back through getRef.
    DteImporter.guardarReferencias(session, factura.idDoc, factura.referencias);

    // For non-electronic types, when a sales book already lists this document, the header's book
    // and period are replaced with that book's ids, overriding those chosen earlier.
    if (!DocumentType.esElectronico(session, factura.tipo)) {
      SalesBook libro = BookQueries.findLibroByDocumento(session, factura.numero,
          factura.tipo, null);

      if (libro != null) {
        sql = "UPDATE LiqFacturaV SET "
            + "idLibro=" + libro.id + ", "
            + "idPeriodoContable=" + libro.idPC + " WHERE "
            + "numero=" + factura.numero + " AND "
            + "tipo=" + factura.tipo;
        DbHelper.ejecutar(session, sql);
      }
    }
  }


  /**
   * Registers a number that was never issued as a voided document. The permission rule matches
   * registerFactura; an existing number or an emission date that esMuyPosterior rejects stops the
   * call before insertAnuladaRow.
   */
  public void insertAnulada(DbSession session, long number, int docType, DateValue date, int idSuc)
      throws reutil.AppException {
    try {
      DbHelper.iniciarTransaccion(session);
      Permisos.verificarAcceso(session, 0);

      if (!Permisos.tienePermiso(session, 1800)) {
        if (!Permisos.tienePermiso(session, 1801))
          throw new reutil.AppException("No tiene permiso para agregar liquidaciones-factura.");
        // Without permission 1800, adding a voided document needs 1801 and a current date.
        if (!DateFormatter.esFechaActual(date))
          throw new reutil.AppException("No tiene permiso para agregar liquidación-factura"
          + " de fecha no actual.");
      }

      // Si ya existe entonces no permito insertarla como anulada.
      String sql = "SELECT * FROM LiqFacturaV WHERE " + "Numero=" + number
      + " AND Tipo=" + docType;
      if (DbHelper.existe(session, sql))
        throw new reutil.AppException("Ya existe una liquidación-factura número "
            + number + ". No puede anularla desde este módulo.");

      if (DateFormatter.esMuyPosterior(date))
        throw new reutil.AppException("No puede registrar " + DocumentType.nombre(docType)
            + " con FECHA de EMISIÓN tan posterior");

      insertAnuladaRow(session, number, docType, date, idSuc);

      DbHelper.confirmar(session);

    } catch (Exception e) {
      throw DbHelper.manejarError(session, e);
    }
  }


  /**
   * Inserts a bare header with Anulada=1, equal emission and due dates and no amounts or items,
   * and returns the registry idDoc. The initial book and period values of 1 are overwritten in
   * both branches.
   */
  static int insertAnuladaRow(DbSession session, long number, int docType,
      DateValue date, int idSuc) throws reutil.AppException, SQLException {
    String sql;

    // An existing book for the date must have estado 1. Otherwise a book id is obtained for the
    // key year*100+mes, so year 2 and mes 11 give 211.
    SalesBook libro = BookQueries.findLibroVigenteByFecha(session, date);
    int idLibro = 1, idPeriodoContable = 1;

    if (libro != null) { // datos de un libro ya existente
      if (libro.estado != 1) throw new reutil.AppException("El libro de ventas del período "
          + libro.getPeriodo() + " NO se encuentra en etapa de INGRESO");

      idLibro = libro.id;
      idPeriodoContable = libro.idPC;

    } else { // datos para generación de un libro (no insertado)
      idLibro = BookQueries.ensureLibroId(session, (date.year * 100) + date.mes);
      idPeriodoContable = BookQueries.getPeriodoContable(session, idLibro);
    }

    int idDoc = DteImporter.registrarDocumento(session, new DocumentRef(number, docType,
        date), idSuc);

    sql = "INSERT INTO LiqFacturaV (Numero, Tipo, IdDoc, FechaEmision, FechaVencimiento,"
        + " Anulada, IdPeriodoContable, idLibro, idSucursal) VALUES (" + number 
        + "," + docType + "," + idDoc
        + "," + "'" + reutil.DateFormatter.formatoSql(date) + "'"
        + "," + "'" + reutil.DateFormatter.formatoSql(date) + "'" + ","
        + 1 + "," + idPeriodoContable + "," + idLibro + "," + idSuc + ")";
    DbHelper.ejecutar(session, sql);

    // actualizo datos de relación con libros nuevamente
    if (DocumentType.esElectronico(session, docType)) {
      libro = BookQueries.findLibroByDocumento(session, number, docType, null);

      if (libro != null) {
        sql = "UPDATE LiqFacturaV SET "
            + "idLibro=" + libro.id + ", "
            + "idPeriodoContable=" + libro.idPC + " WHERE "
            + "numero=" + number + " AND "
            + "tipo=" + docType;
        DbHelper.ejecutar(session, sql);
      }
    }

    return idDoc;
  }


  /**
   * Removes only a voided row; the Anulada=1 query fails for regular documents, which must go
   * through deleteFactura. It uses abrir and cerrar rather than a transaction.
   */
  public void deleteAnulada(DbSession session, long number, int docType)
      throws reutil.AppException {
    try {
      DbHelper.abrir(session);
      Permisos.verificarAcceso(session, 0);

      String sql = "SELECT * FROM LiqFacturaV WHERE " + "Numero=" + number
      + " AND Tipo=" + docType + " AND Anulada=1";
      if (!DbHelper.existe(session, sql))
        throw new reutil.AppException("NO EXISTE la liquidación-factura indicada");

      // Loaded before the delete so the branch id is still available to unregister the document
      // afterwards.
      TaxDocument factura = loadFactura(session, number, docType);

      sql = "DELETE FROM LiqFacturaV WHERE " + "Numero=" + number + " AND Tipo=" + docType;
      DbHelper.ejecutar(session, sql);

      DteImporter.eliminarDocumento(session, factura.getRef(), factura.idSucursal);

      DbHelper.cerrar(session);

    } catch (Exception e) {
      throw DbHelper.manejarError(session, e);
    }
  }


  /**
   * Turns an existing document into a voided one in one transaction. All related data is removed,
   * then a voided row with the same number, emission date and branch is inserted, so the number
   * stays occupied.
   */
  public void anularFactura(DbSession session, long docNum, int docType)
      throws reutil.AppException {
    try {
      DbHelper.iniciarTransaccion(session);
      Permisos.verificarAcceso(session, 0);

      TaxDocument factura = loadFactura(session, docNum, docType);
      if (factura == null)
        throw new reutil.AppException("La liquidación-factura indicada ya NO EXISTE.");
      DateValue date = factura.fechaEmision; // guardo fecha del documento

      if (!Permisos.tienePermiso(session, 1800)) {
        if (!Permisos.tienePermiso(session, 1801))
          throw new reutil.AppException("No tiene permiso para anular liquidaciones-factura.");
        if (!DateFormatter.esFechaActual(date))
          throw new reutil.AppException(
          "No tiene permiso para anular liquidaciones-factura de fecha no actual.");
      }

      // The order matters: the old header must be deleted before insertAnuladaRow inserts the same
      // number and type.
      deleteRelated(session, docNum, docType); // elimino docs relacionados
      insertAnuladaRow(session, docNum, docType, date, factura.idSucursal); // reinsertar anulada

      DbHelper.confirmar(session);

    } catch (Exception e) {
      throw DbHelper.manejarError(session, e);
    }
  }


  /**
   * Changes only the header's Numero and the DTE registry entry, after the same permission rule as
   * updateFactura. It refuses when the new number already exists for this type.
   */
  public void renumber(DbSession session, long oldNumber, int docType, long newNumber)
      throws reutil.AppException {
    try {
      DbHelper.iniciarTransaccion(session);
      Permisos.verificarAcceso(session, 0);

      TaxDocument factura = loadFactura(session, oldNumber, docType);
      if (factura == null)
        throw new reutil.AppException("La liquidación-factura indicada ya NO EXISTE.");
      DateValue date = factura.fechaEmision; // guardo fecha del documento

      if (!Permisos.tienePermiso(session, 1800)) {
        if (!Permisos.tienePermiso(session, 1801))
          throw new reutil.AppException("No tiene permiso para modificar liquidaciones-factura.");
        if (!DateFormatter.esFechaActual(date))
          throw new reutil.AppException(
          "No tiene permiso para modificar liquidaciones-factura de fecha no actual.");
      }

      if (exists(session, newNumber, docType))
        throw new reutil.AppException("YA EXISTE otra " + DocumentType.nombre(docType)
            + " registrada N° " + newNumber);

      String sql = "UPDATE LiqFacturaV SET Numero=" + newNumber + " WHERE " + "Numero="
      + oldNumber + " AND Tipo=" + docType;
      DbHelper.ejecutar(session, sql);

      DteImporter.renumerar(session, factura.idDoc, factura.idSucursal, docType,
          oldNumber, newNumber);

      DbHelper.confirmar(session);

    } catch (Exception e) {
      throw DbHelper.manejarError(session, e);
    }
  }


  /**
   * Transaction wrapper around renumberCascade, with only the access-level check.
   */
  public void renumberFactura(DbSession session, long oldNumber, int docType,
      long newNumber, boolean createAnulada)
      throws reutil.AppException {
    try {
      DbHelper.iniciarTransaccion(session);
      Permisos.verificarAcceso(session, 0);

      renumberCascade(session, oldNumber, docType, newNumber, createAnulada);

      DbHelper.confirmar(session);

    } catch (Exception e) {
      throw DbHelper.manejarError(session, e);
    }
  }


  /**
   * Checks that the new number is free before loading the old document. It then moves the header
   * to the new number.
   */
  static void renumberCascade(DbSession session, long oldNumber, int docType,
      long newNumber, boolean createAnulada)
      throws reutil.AppException, SQLException {
    String sql;

    if (exists(session, newNumber, docType))
      throw new reutil.AppException("YA EXISTE otra " + DocumentType.nombre(docType)
          + " registrada N° " + newNumber);

    TaxDocument factura = loadFactura(session, oldNumber, docType);
    if (factura == null)
      throw new reutil.AppException("La " + DocumentType.nombre(docType)
      + " indicada YA NO EXISTE.");

    sql = "UPDATE LiqFacturaV SET Numero=" + newNumber + " WHERE "
    + "Numero=" + oldNumber + " AND Tipo=" + docType;
    DbHelper.ejecutar(session, sql);

    // re-inserto doc anulado en el número anterior
    if (createAnulada)
      insertAnuladaRow(session, oldNumber, docType, factura.fechaEmision, factura.idSucursal);
  }


  /**
   * Suggests the next number for a type as the highest stored number plus one, in a read-only
   * session.
   */
  public int nextNumero(DbSession session, int docType) throws reutil.AppException {
    try {
      DbHelper.abrirLectura(session);
      Permisos.verificarAcceso(session, 0);

      int nextNumero = 1;
      Statement statement = DbHelper.getConexion(session).createStatement();
      ResultSet resultSet = statement.executeQuery("SELECT MAX(Numero) FROM LiqFacturaV WHERE "
          + "Tipo=" + docType);
      // MAX always returns one row; with no rows of this type it is NULL, getInt reads 0, and the
      // suggestion is 1.
      if (resultSet.next()) nextNumero = resultSet.getInt(1) + 1;
      statement.close();

      DbHelper.cerrar(session);

      return nextNumero;

    } catch (Exception e) {
      throw DbHelper.manejarError(session, e);
    }
  }
}
