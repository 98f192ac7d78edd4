/*
 * Stores low-price sale requests and moves them through their review states. A request is a header
 * row in SolicitudPB, item rows in DetalleSPB keyed by nDoc, and per-item tax rows in ImpDetSPB
 * keyed by nDoc and nItem. Each public method opens a transaction on the DbSession, checks access,
 * does its work, then commits or ends it; any exception is rethrown through
 * DbHelper.wrapException. Both create methods call insertarSolicitud, which assigns the number and
 * writes the header before the items. The remaining methods read the request back, or update its
 * estado and reviewer columns.
 */
package facturacion.servidor;

import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentType;
import facturacion.ent.ImpuestoDetalle;
import facturacion.ent.RespuestaSolicitud;
import facturacion.ent.ResumenTotales;
import facturacion.ent.SolicitudPrecioBajo;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.EmailAccount;
import reutil.Mail;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.SqlTime;
import reutil.Util;

public class SolicitudPrecioBajoDao
{
  /**
   * Quotes a value as an SQL string literal after escaping it with Util.escapeSql. Because
   * String.valueOf receives an Object-typed null, a null argument is written as the quoted text
   * null, not as SQL NULL.
   */
  private static String sqlTexto(String valor)
  {
    return "'" + Util.escapeSql(String.valueOf(valor)) + "'";
  }

  /**
   * Rebuilds a request from all three tables, or returns null when no header row has this number.
   * Each level of the nesting uses its own Statement. In JDBC, running a new query on a Statement
   * closes that Statement's open ResultSet, so one shared Statement would end the outer loops
   * early.
   */
  static SolicitudPrecioBajo cargarSolicitud(DbSession db, long numero) throws SQLException
  {
    Statement stmt = DbHelper.openStatement(db);
    ResultSet rs = stmt.executeQuery("SELECT * FROM SolicitudPB WHERE numero=" + numero);
    // The statement is closed on this early path too. tomarSolicitud treats the null result as
    // "not found".
    if (!rs.next())
    {
      stmt.close();
      return null;
    }
    SolicitudPrecioBajo solicitud = new SolicitudPrecioBajo();
    // The number comes from the argument, not from the row, so it matches the WHERE clause
    // exactly.
    solicitud.numero = numero;
    solicitud.hora = SqlTime.read(rs, "hora");
    solicitud.documento.tipo = rs.getInt("tipo");
    solicitud.documento.idCliente = rs.getInt("idCliente");
    solicitud.documento.fechaEmision = DateValue.read(rs, "fechaEmision");
    solicitud.documento.totales.descuento = rs.getBigDecimal("descuento");
    solicitud.documento.totales.descuentoNEX = rs.getBigDecimal("descuentoNEX");
    solicitud.documento.totales.descuentoBruto = rs.getBigDecimal("descuentoBruto");
    solicitud.documento.totales.recargo = rs.getBigDecimal("recargo");
    solicitud.documento.totales.recargoNEX = rs.getBigDecimal("recargoNEX");
    solicitud.documento.totales.recargoBruto = rs.getBigDecimal("recargoBruto");
    solicitud.documento.totales.neto = rs.getBigDecimal("neto");
    solicitud.documento.totales.exento = rs.getBigDecimal("exento");
    solicitud.documento.totales.iva = rs.getBigDecimal("iva");
    solicitud.documento.totales.impAdic = rs.getBigDecimal("impAdic");
    solicitud.documento.totales.monto = rs.getBigDecimal("monto");
    solicitud.documento.anulada = rs.getInt("anulada");
    solicitud.documento.despachoA = rs.getString("despachoA");
    solicitud.documento.atencion = rs.getString("atencion");
    solicitud.documento.comentario = rs.getString("comentario");
    solicitud.documento.totales.porcIva = rs.getBigDecimal("porcIva");
    solicitud.documento.idVendedor = rs.getInt("idVendedor");
    solicitud.documento.montosBrutos = rs.getInt("montosBrutos");
    solicitud.documento.totales.costoNEX = rs.getLong("costoNEX");
    // The payment condition is stored in the PA_condicionPago column, not in a column named after
    // the field.
    solicitud.documento.condicionPago = rs.getString("PA_condicionPago");
    solicitud.documento.fechaEntrega = DateValue.read(rs, "fechaEntrega");
    solicitud.idUsuarioFacturador = rs.getString("idUsuarioFacturador");
    solicitud.idUsuarioRevisador = rs.getString("idUsuarioRevisador");
    solicitud.obsFacturador = rs.getString("obsFacturador");
    solicitud.obsAutorizador = rs.getString("obsAutorizador");
    solicitud.estado = rs.getInt("estado");
    solicitud.documento.idSucursal = rs.getInt("idSucursal");
    // Detalles
    Statement stmtDetalles = DbHelper.getConnection(db).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    // Items are linked to the header only through nDoc, which holds the header's numero.
    ResultSet rsDetalles = stmtDetalles.executeQuery("SELECT * FROM DetalleSPB WHERE nDoc=" + solicitud.numero);
    while (rsDetalles.next())
    {
      DetalleDocumento detalle = new DetalleDocumento();
      detalle.nDoc = rsDetalles.getInt("nDoc");
      detalle.nItem = rsDetalles.getInt("nItem");
      detalle.cantidad = rsDetalles.getBigDecimal("cantidad");
      detalle.codigo = rsDetalles.getString("codigo");
      detalle.unidad = rsDetalles.getString("unidad");
      detalle.descripcion = rsDetalles.getString("descripcion");
      detalle.precio = rsDetalles.getBigDecimal("precio");
      detalle.precioEnPorc = rsDetalles.getBigDecimal("precioEnPorc");
      detalle.porcDescuento = rsDetalles.getBigDecimal("porcDescuento");
      detalle.montoDescuento = rsDetalles.getBigDecimal("montoDescuento");
      detalle.infoImpuestos.exento = rsDetalles.getInt("exento");
      detalle.precioTotal = rsDetalles.getBigDecimal("precioTotal");
      detalle.precioSobreQue = rsDetalles.getInt("precioSobreQue");
      detalle.idProducto = rsDetalles.getInt("idProducto");
      detalle.tipo = rsDetalles.getInt("tipo");
      detalle.precioBruto = rsDetalles.getBigDecimal("precioBruto");
      detalle.precioNEX = rsDetalles.getBigDecimal("precioNEX");
      detalle.precioTotalBruto = rsDetalles.getBigDecimal("precioTotalBruto");
      detalle.precioTotalNEX = rsDetalles.getBigDecimal("precioTotalNEX");
      detalle.precioTotalNEXAjustado = rsDetalles.getBigDecimal("precioTotalNEXAjustado");
      detalle.precioTotalBrutoAjustado = rsDetalles.getBigDecimal("precioTotalBrutoAjustado");
      detalle.precioNEXAjustado = rsDetalles.getBigDecimal("precioNEXAjustado");
      detalle.precioBrutoAjustado = rsDetalles.getBigDecimal("precioBrutoAjustado");      
      // Impuestos
      Statement stmtImp = DbHelper.getConnection(db).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      // Taxes belong to one item, so both nDoc and nItem must match. An item with no tax rows
      // keeps an empty impuestos list.
      ResultSet rsImp = stmtImp.executeQuery("SELECT * FROM ImpDetSPB WHERE nDoc=" + detalle.nDoc + " AND nItem=" + detalle.nItem);
      while (rsImp.next())
      {
        ImpuestoDetalle imp = new ImpuestoDetalle();
        imp.nDoc = rsImp.getInt("nDoc");
        imp.nItem = rsImp.getInt("nItem");
        imp.idImpuesto = rsImp.getInt("idImpuesto");
        imp.codigoSII = rsImp.getString("codigoSII");
        imp.nombre = rsImp.getString("nombre");
        imp.porcentaje = rsImp.getBigDecimal("porcentaje");
        detalle.infoImpuestos.impuestos.add(imp);
      }
      // Closed inside the loop so each item's tax query releases its resources before the next
      // item is read.
      stmtImp.close();
      solicitud.documento.detalles.add(detalle);
    }
    stmtDetalles.close();
    stmt.close();
    return solicitud;
  }
  
  // Solicitud a precios bajos

  public void registrarRespuesta(DbSession db, RespuestaSolicitud respuesta) throws AppException
  {
    try
    {
      DbHelper.beginWriteTx(db);
      Permisos.verificarAcceso(db, 0);
      respuesta.usuarioRevisor = db.user;
      respuesta.validar();
      // Authorized and rejected answers run the same update and differ only in the estado value.
      // Any other estado resets the request to pending and clears the reviewer, leaving
      // obsAutorizador untouched.
      if (respuesta.estado == SolicitudPrecioBajo.ESTADO_AUTORIZADA)
        DbHelper.execute(db, "UPDATE SolicitudPB" +
                         " SET estado=" + SolicitudPrecioBajo.ESTADO_AUTORIZADA + ", idUsuarioRevisador=" + sqlTexto(respuesta.usuarioRevisor) +
                         ", obsAutorizador=" + sqlTexto(respuesta.obsAutorizador) + " WHERE numero=" + respuesta.numero);
      else if (respuesta.estado == SolicitudPrecioBajo.ESTADO_RECHAZADA)
        DbHelper.execute(db, "UPDATE SolicitudPB" +
                         " SET estado=" + SolicitudPrecioBajo.ESTADO_RECHAZADA + ", idUsuarioRevisador=" + sqlTexto(respuesta.usuarioRevisor) +
                         ", obsAutorizador=" + sqlTexto(respuesta.obsAutorizador) + " WHERE numero=" + respuesta.numero);
      else
        DbHelper.execute(db, "UPDATE SolicitudPB SET estado=" + SolicitudPrecioBajo.ESTADO_PENDIENTE + ", idUsuarioRevisador=NULL WHERE numero=" + respuesta.numero);
      DbHelper.commitTx(db);
    }
    catch (Exception e)
    {
      throw DbHelper.wrapException(db, e);
    }
  }
  
  /**
   * Claims a pending request for the session user by setting it to ESTADO_TOMADA. It returns null
   * when the request does not exist or is in any other state. This uses beginTx/endTx instead of
   * the write/commit pair the other writers use.
   */
  public SolicitudPrecioBajo tomarSolicitud(DbSession db, long numero) throws AppException
  {
    try
    {
      DbHelper.beginTx(db);
      Permisos.verificarAcceso(db, 0);
      SolicitudPrecioBajo solicitud = cargarSolicitud(db, numero);
      if (solicitud == null || solicitud.estado != SolicitudPrecioBajo.ESTADO_PENDIENTE)
      {
        DbHelper.endTx(db);
        return null;
      }
      // The returned object was loaded before this update. Its estado field therefore still holds
      // ESTADO_PENDIENTE, while the row now holds ESTADO_TOMADA.
      DbHelper.execute(db, "UPDATE SolicitudPB SET estado=" + SolicitudPrecioBajo.ESTADO_TOMADA +
                       ", idUsuarioRevisador=" + sqlTexto(db.user) + " WHERE numero=" + numero);
      DbHelper.endTx(db);
      return solicitud;
    }
    catch (Exception e)
    {
      throw DbHelper.wrapException(db, e);
    }
  }

  /**
   * Reports the state of a request. It returns null when there is no row, or when the state is
   * none of ESTADO_TOMADA, ESTADO_AUTORIZADA and ESTADO_RECHAZADA (for example, while it is still
   * pending). For those three states it also looks up the reviewer's display name.
   */
  public RespuestaSolicitud consultarRespuesta(DbSession db, long numero) throws AppException
  {
    try
    {
      DbHelper.beginReadTx(db);
      Permisos.verificarAcceso(db, 0);
      // Column indexes used below: 0 is estado, 1 is obsAutorizador, 2 is idUsuarioRevisador.
      DataTable respuestas = DbHelper.queryTable(db, "SELECT estado, obsAutorizador, idUsuarioRevisador FROM SolicitudPB WHERE numero=" + numero);
      if (respuestas.rowCount() == 0)
      {
        DbHelper.endTx(db);
        return null;
      }
      RespuestaSolicitud respuesta = new RespuestaSolicitud();
      respuesta.estado = respuestas.getInt(0, 0);
      respuesta.obsAutorizador = "" + respuestas.getString(0, 1);
      // usuarioRevisor is filled only when the column holds a value, so a cleared reviewer leaves
      // the field as the object created it.
      if (respuestas.hasValue(0, 2))
        respuesta.usuarioRevisor = "" + respuestas.getString(0, 2);
      if (respuesta.estado == SolicitudPrecioBajo.ESTADO_TOMADA)
      {
        String nombreRevisor = "" + respuestas.getString(0, 2);
        // The reviewer's display name is looked up in Usuario by matching the stored reviewer id
        // against nick.
        DataTable nombres = DbHelper.queryTable(db, "SELECT nombre FROM Usuario WHERE nick=" + sqlTexto(nombreRevisor));
        respuesta.nombreRevisor = "" + nombres.getString(0, 0);
      }
      else if (respuesta.estado == SolicitudPrecioBajo.ESTADO_AUTORIZADA)
      {
        String nombreRevisor = "" + respuestas.getString(0, 2);
        DataTable nombres = DbHelper.queryTable(db, "SELECT nombre FROM Usuario WHERE nick=" + sqlTexto(nombreRevisor));
        respuesta.nombreRevisor = "" + nombres.getString(0, 0);
      }
      else if (respuesta.estado == SolicitudPrecioBajo.ESTADO_RECHAZADA)
      {
        String nombreRevisor = "" + respuestas.getString(0, 2);
        DataTable nombres = DbHelper.queryTable(db, "SELECT nombre FROM Usuario WHERE nick=" + sqlTexto(nombreRevisor));
        respuesta.nombreRevisor = "" + nombres.getString(0, 0);
      }
      else
      {
        // Any other state also ends the transaction before returning null, like the not-found
        // path.
        DbHelper.endTx(db);
        return null;
      }
      DbHelper.endTx(db);
      return respuesta;
    }
    catch (Exception e)
    {
      throw DbHelper.wrapException(db, e);
    }
  }

  /**
   * Creates a request with no reviewer check, key generation or email. It returns the number that
   * insertarSolicitud assigned.
   */
  public long crearSolicitud(DbSession db, SolicitudPrecioBajo solicitud) throws AppException
  {
    try
    {
      DbHelper.beginWriteTx(db);
      Permisos.verificarAcceso(db, 0);
      solicitud.preparar();
      insertarSolicitud(db, solicitud);
      DbHelper.commitTx(db);
      return solicitud.numero;
    }
    catch (Exception e)
    {
      throw DbHelper.wrapException(db, e);
    }
  }

  /**
   * Creates a request for a chosen reviewer and emails that reviewer a summary. Order matters: the
   * reviewer check and the insert run first, then the email is composed and sent, and only then is
   * the transaction committed. An exception from any step, including Mail.send, goes through
   * wrapException instead of reaching commitTx.
   */
  public long crearSolicitudPrecioBajo(DbSession db, SolicitudPrecioBajo solicitud, ResumenTotales resumen, String idUsuario) throws AppException
  {
    try
    {
      DbHelper.beginWriteTx(db);
      Permisos.verificarAcceso(db, 0);
      solicitud.preparar();
      // El usuario seleccionado de la lista sigue autorizando?
      idUsuario = Util.normalizeUser(idUsuario);
      solicitud.idUsuarioRevisador = idUsuario;
      // The reviewer must still have a row in AutorizaPrecioBajo for the request's branch;
      // otherwise nothing is inserted.
      if (!DbHelper.queryExists(db, "SELECT * FROM AutorizaPrecioBajo WHERE idUsuario=" + sqlTexto(idUsuario) + " AND idSucursal=" + solicitud.documento.idSucursal))
        throw new AppException("El usuario indicado YA NO autoriza solicitudes de venta a precios bajos en la sucursal");
      // nextInt(90000000) yields 0 to 89999999, so the key always falls between 10000000 and
      // 99999999 and has exactly eight digits. For example, a draw of 2345678 gives 12345678.
      solicitud.claveAutorizacion = 10000000 + new SecureRandom().nextInt(90000000);
      insertarSolicitud(db, solicitud);
      // Envia Email
      int idEmailSolicitud = DbHelper.queryInt(db, "SELECT idRemitenteSolicVPB FROM Sucursal WHERE id=" + solicitud.documento.idSucursal);
      // A sender id of zero or less means the branch has no sender account configured. The request
      // row is already inserted at this point, but the transaction is not committed.
      if (idEmailSolicitud <= 0)
        throw new AppException("No está configurada la opción de email remitente para esta sucursal para enviar estas solicitudes.");
      EmailAccount emailRemitente = EmailAccountService.queryEmailAccount(db, idEmailSolicitud);
      // From here on, idUsuario holds the value returned by getAuthEmail, and that value is the
      // recipient passed to Mail.send.
      idUsuario = UserRemoteService.getAuthEmail(db, idUsuario);
      String solicitante = solicitud.idUsuarioFacturador;
      // The requester is shown by employee name when the nick joins to an Empleado; otherwise the
      // raw nick from idUsuarioFacturador is shown.
      String nombreEmpleado = DbHelper.queryString(db, "SELECT b.nombre FROM Usuario a, Empleado b WHERE a.idEmpleado=b.id AND a.nick=" + sqlTexto(solicitud.idUsuarioFacturador));
      if (nombreEmpleado != null)
        solicitante = nombreEmpleado;
      String text = "Solicitante :   " + solicitante + '\n';
      // Relies on the eight-digit range: 12345678 is printed as "1234 5678".
      text += "Clave autorización :   " + ("" + solicitud.claveAutorizacion).substring(0, 4) + " " + ("" + solicitud.claveAutorizacion).substring(4) + '\n';
      text += '\n';
      text += "Tipo Documento :   " + DocumentType.nombreTipo(solicitud.documento.tipo) + "\n";
      text += "Cliente :   " + ClienteServicio.consultarNombre(db, solicitud.documento.idCliente) + "\n";
      text += '\n';
      if (solicitud.obsFacturador.length() > 0)
        text += "Observación del solicitante: " + solicitud.obsFacturador + '\n' + '\n';
      // The summary table columns are: 0 item number, 1 and 2 printed together on one line, 3 the
      // price used, 4 the optional unit discount, 5 the normal price, 6 the maximum discount
      // percent, and 7 the normal price after that discount.
      DataTable tabla = resumen.tabla;
      for (int i = 0; i < tabla.rowCount(); i++)
      {
      	text += "Detalle N°" + tabla.getString(i, 0) + " :\n";
      	text += tabla.getString(i, 1) + " " + tabla.getString(i, 2) + '\n';
      	text += "Precio Usado:  $" + Util.formatMoney(Util.toDouble(tabla.getBigDecimal(i, 3))) + '\n';
        // The unit discount is printed as the raw BigDecimal without money formatting, and an
        // empty cell prints as $0.
        if (tabla.hasValue(i, 4))
          text += "Desc.unit.:    " + tabla.getBigDecimal(i, 4) + "\n\n";
        else
          text += "Desc.unit.:    $0" + "\n\n";
      	text += "Precio Normal:  $" + Util.formatMoney(Util.toDouble(tabla.getBigDecimal(i, 5))) + '\n';
      	text += "% Desc.Máx.:   " + Util.formatMoney(Util.toDouble(tabla.getBigDecimal(i, 6))) + '\n';
      	text += "Precio Normal c/Desc.Máx.:  $" + Util.formatMoney(Util.toDouble(tabla.getBigDecimal(i, 7))) + '\n' + '\n';
      }
      // Total
      if (resumen.mensaje.length() != 0)
        text += "Situación del Total del Documento:\n" + resumen.mensaje + '\n' + '\n';
      else
        text += "Situación del Total del Documento:\n" + "El Total del documento SÍ está OK." + '\n' + '\n';
      // With gross amounts (montosBrutos equal to 1) the requested total is monto. Otherwise it is
      // neto plus exento; for example, neto 1000 and exento 200 print as 1200.
      if (solicitud.documento.montosBrutos == 1)
        text += "Total solicitado:  $" + Util.formatMoney(solicitud.documento.totales.monto) + '\n';
      else
        text += "Total solicitado:  $" + Util.formatMoney(solicitud.documento.totales.neto.add(solicitud.documento.totales.exento)) + '\n';
      text += "Total normal:  $" + Util.formatMoney(resumen.totalNormal) + '\n';
      text += "Total mínimo:  $" + Util.formatMoney(resumen.totalMinimo) + '\n';
      // This label must match the branch chosen above, so the reader knows whether the totals
      // include VAT.
      if (solicitud.documento.montosBrutos == 1)
        text += "(valores c/iva)" + '\n' + '\n';
      else
        text += "(valores netos)" + '\n' + '\n';
      // The subject line names the branch by the name loaded for the request's idSucursal.
      Mail.send(emailRemitente, idUsuario, "Solicitud venta PRECIOS BAJOS, sucursal " + SucursalDao.loadNombreSucursal(db, solicitud.documento.idSucursal), text);
      DbHelper.commitTx(db);
      return solicitud.numero;
    }
    catch (Exception e)
    {
      throw DbHelper.wrapException(db, e);
    }
  }

  /**
   * Assigns the next free number, stamps the current time and writes the header and then its
   * items. The number is copied into documento before recalcular runs. Item rows are written with
   * the nDoc each detail already holds.
   */
  static void insertarSolicitud(DbSession db, SolicitudPrecioBajo solicitud) throws SQLException
  {
    solicitud.numero = DbHelper.nextId(db, "SolicitudPB", "numero");
    solicitud.documento.numero = solicitud.numero;
    solicitud.documento.recalcular();
    solicitud.hora = new SqlTime();
    // Amounts are spliced in unquoted, so a null BigDecimal becomes the SQL keyword NULL. Ids and
    // the date go through SqlFormat.toSql, and free text goes through sqlTexto.
    String sql = "INSERT INTO SolicitudPB (numero, tipo, idCliente, fechaEmision, hora, descuento, descuentoNEX, descuentoBruto, recargo, recargoNEX, " +
    		"recargoBruto, neto, exento, iva, impAdic, monto, anulada, despachoA, atencion, comentario, porcIva, idVendedor, montosBrutos, costoNEX, " +
    		"PA_condicionPago, idUsuarioFacturador, idUsuarioRevisador, obsFacturador, obsAutorizador, estado, idSucursal, claveAut) VALUES (" +
    		solicitud.numero + ", " +
    		solicitud.documento.tipo + ", " +
    		SqlFormat.toSql(solicitud.documento.idCliente) + ", " +
    		SqlFormat.toSql(solicitud.documento.fechaEmision) + ", " +
    		solicitud.hora.toSqlString() + ", " +
    		solicitud.documento.totales.descuento + ", " +
    		solicitud.documento.totales.descuentoNEX + ", " +
    		solicitud.documento.totales.descuentoBruto + ", " +
    		solicitud.documento.totales.recargo + ", " +
    		solicitud.documento.totales.recargoNEX + ", " +
    		solicitud.documento.totales.recargoBruto + ", " +
    		solicitud.documento.totales.neto + ", " +
    		solicitud.documento.totales.exento + ", " +
    		solicitud.documento.totales.iva + ", " +
    		solicitud.documento.totales.impAdic + ", " +
    		solicitud.documento.totales.monto + ", " +
    		solicitud.documento.anulada + ", " +
    		sqlTexto(solicitud.documento.despachoA) + ", " +
    		sqlTexto(solicitud.documento.atencion) + ", " +
    		sqlTexto(solicitud.documento.comentario) + ", " +
    		solicitud.documento.totales.porcIva + ", " +
    		SqlFormat.toSql(solicitud.documento.idVendedor) + ", " +
    		solicitud.documento.montosBrutos + ", " +
    		solicitud.documento.totales.costoNEX + ", " +
    		sqlTexto(solicitud.documento.condicionPago) + ", " +
    		SqlFormat.toSql(solicitud.idUsuarioFacturador) + ", " +
    		SqlFormat.toSql(solicitud.idUsuarioRevisador) + ", " +
    		sqlTexto(solicitud.obsFacturador) + ", " +
    		sqlTexto(solicitud.obsAutorizador) + ", " +
    		solicitud.estado + ", " +
    		SqlFormat.toSql(solicitud.documento.idSucursal) + ", " +
    		solicitud.claveAutorizacion +
    		")";
    // The header is inserted before its items, in the caller's transaction; this method neither
    // commits nor rolls back.
    DbHelper.execute(db, sql);
    // Detalles
    insertarDetalles(db, solicitud.documento.detalles);
  }

  /**
   * Takes a raw Vector and casts each element to DetalleDocumento. An empty vector writes nothing.
   * Each item row is inserted before its own tax rows.
   */
  static void insertarDetalles(DbSession db, Vector detalles) throws SQLException
  {
    for (int i = 0; i < detalles.size(); i++)
    {
      DetalleDocumento detalle = (DetalleDocumento) detalles.get(i);
      String sql = "INSERT INTO DetalleSPB (nDoc, nItem, cantidad, codigo, unidad, descripcion, " +
        "precio, precioEnPorc, porcDescuento, montoDescuento, exento, precioTotal, " +
        "precioSobreQue, idProducto, tipo, precioBruto, precioNEX, precioTotalBruto, precioTotalNEX, descripcionNorm, " +
        "precioTotalNEXAjustado, precioTotalBrutoAjustado, precioNEXAjustado, precioBrutoAjustado) VALUES (" +
        detalle.nDoc + ", " +
        detalle.nItem + ", " +
        detalle.cantidad + ", " +
        sqlTexto(detalle.codigo) + ", " +
        sqlTexto(detalle.unidad) + ", " +
        sqlTexto(detalle.descripcion) + ", " +
        detalle.precio + ", " +
        detalle.precioEnPorc + ", " +
        detalle.porcDescuento + ", " +
        detalle.montoDescuento + ", " +
        detalle.infoImpuestos.exento + ", " +
        detalle.precioTotal + ", " +
        detalle.precioSobreQue + ", " +
        SqlFormat.toSql(detalle.idProducto) + ", " +
        detalle.tipo + ", " +
        detalle.precioBruto + ", " +
        detalle.precioNEX + ", " +
        detalle.precioTotalBruto + ", " +
        detalle.precioTotalNEX + ", " + 
        "'" + Util.escapeSql(detalle.descripcion) + "', " +
        detalle.precioTotalNEXAjustado + ", " + 
        detalle.precioTotalBrutoAjustado + ", " +
        detalle.precioNEXAjustado + ", " + 
        detalle.precioBrutoAjustado + 
        ")";
      DbHelper.execute(db, sql);
      // Tax rows carry their own nDoc and nItem values. Those values are not reconciled here with
      // the item just written.
      for (int j = 0; j < detalle.infoImpuestos.impuestos.size(); j++)
      {
        ImpuestoDetalle imp = (ImpuestoDetalle) detalle.infoImpuestos.impuestos.get(j);
        sql = "INSERT INTO ImpDetSPB (nDoc, nItem, idImpuesto, codigoSII, nombre, porcentaje) VALUES (" +
          imp.nDoc + ", " +
          imp.nItem + ", " +
          imp.idImpuesto + ", " +
          sqlTexto(imp.codigoSII) + ", " +
          sqlTexto(imp.nombre) + ", " +
          imp.porcentaje + ")";
        DbHelper.execute(db, sql);
      }
    }
  }

  /**
   * Removes the item taxes, the items, then the header, in one write transaction.
   */
  public void eliminarSolicitud(DbSession db, long numero) throws AppException
  {
    try
    {
      DbHelper.beginWriteTx(db);
      Permisos.verificarAcceso(db, 0);
      // All three deletes match the same number: nDoc in the two child tables and numero in the
      // header. Here it is passed as a bind argument, while the next two statements splice it into
      // the text.
      DbHelper.execute(db, "DELETE FROM ImpDetSPB WHERE nDoc=?", numero);
      DbHelper.execute(db, "DELETE FROM DetalleSPB WHERE nDoc=" + numero);
      DbHelper.execute(db, "DELETE FROM SolicitudPB WHERE numero=" + numero);
      DbHelper.commitTx(db);
    }
    catch (Exception e)
    {
      throw DbHelper.wrapException(db, e);
    }
  }
}
