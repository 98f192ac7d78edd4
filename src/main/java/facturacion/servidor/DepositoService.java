/*
 * Server-side operations on bank deposits: loading a deposit with its detail lines (payments) and
 * source-account lines, creating, updating and deleting it, and moving a group of deposits to a
 * new date or account. Each public method opens a transaction or query on the DbSession, checks
 * access, does its work through the static helpers, and ends with DbHelper.confirmarTransaccion or
 * terminarConsulta; any exception is passed to DbHelper.procesarError and its result is thrown.
 * Writes keep several things in step: the Deposito, DetalleDep and CuentaOrigenDep rows, the
 * fechaCobro of the linked Pago rows, and the balance of each account touched, recomputed through
 * OwnAccountDao.updateBalance after the rows change.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.BankAccount;
import facturacion.ent.Deposito;
import facturacion.ent.DepositoDetalle;
import facturacion.ent.DepositoItem;
import facturacion.ent.Payment;
import reutil.AppException;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.Timestamp;
import reutil.Util;

public class DepositoService {

  /**
   * Sets one date on every deposit in depositoIds (a Vector of Integer) and on the non-returned
   * payments they carry, then recomputes the balances of the accounts involved. Without permission
   * 466, both the new date and each deposit's current date must be within 7 days of today, or the
   * call fails.
   */
  public void modificarFechaEnMasa(DbSession sesion, Vector depositoIds, DateValue fecha) throws AppException {
    try {
      DbHelper.iniciarTransaccion(sesion);
      Permisos.verificarAcceso(sesion, 0);
      boolean tienePermiso = Permisos.tienePermiso(sesion, 466); //Permiso para modificar depósito con fecha de más de 7 días atrás
      // Checked once for the target date; the loop below checks each deposit's own date, so moving
      // an old deposit to a recent date is also refused.
      if (!tienePermiso && DateFormatter.diasEntre(new DateValue(), fecha) > 7) {
        throw new AppException("No tiene permiso para modificar en masa dep\u00f3sito con fecha de m\u00e1s de 7 d\u00edas atr\u00e1s ("+fecha+")");
      }
      /*Para actualizar el saldo de las cuentas, hay que partir por sacar un listado
       * de las cuentas afectadas. Esto se logra consultando primero las cuentas
       *  que tiene cada uno de los depósitos a actualizar*/
      Vector cuentasAfectadas = new Vector();
      for (int i=0; i<depositoIds.size(); i++) {
        int id = ((Integer)depositoIds.get(i)).intValue();
        // A missing id or a date check failure aborts the whole batch before any UPDATE runs,
        // because all loading and checks happen in this first loop.
        Deposito deposito = cargarDeposito(sesion, id);
        if (deposito==null) {
          throw new AppException("El dep\u00f3sito indicado YA NO EXISTE.");
        }
        if (!tienePermiso && DateFormatter.diasEntre(new DateValue(), deposito.fecha) > 7) {
          throw new AppException("No tiene permiso para modificar en masa dep\u00f3sito con fecha de m\u00e1s de 7 d\u00edas atr\u00e1s ("
            +deposito.fecha+")");
        }
        cuentasAfectadas.addAll(deposito.idsCuentas()); 
      }
      // One account can come from several deposits; removing duplicates keeps updateBalance to one
      // call per account.
      Util.quitarDuplicados(cuentasAfectadas);
      //Acá se modifica la fecha del depósito
      for (int i=0; i<depositoIds.size(); i++) {
        int id = ((Integer)depositoIds.get(i)).intValue();
        DbHelper.ejecutar(sesion, "UPDATE Deposito SET fecha=" + fecha.formatoBd() + " WHERE id=" + id);
        // Only detail lines with devuelto=0 move their payment's fechaCobro; returned payments
        // keep the date they had.
        DbHelper.ejecutar(sesion, "UPDATE Pago SET fechaCobro=" + fecha.formatoBd()
          + " WHERE id IN (SELECT idPago FROM DetalleDep WHERE idDeposito=" + id + " AND devuelto=0)");
      }
      //Ahora actualizamo el saldo de cada una de las cuentas afectadas
      for (int i=0; i<cuentasAfectadas.size(); i++) {
        int idCuenta = ((Integer)cuentasAfectadas.get(i)).intValue();
        // Balances are recomputed after all UPDATEs, so each account is handled once against the
        // final dates.
        OwnAccountDao.updateBalance(sesion, idCuenta); 
      }
      DbHelper.confirmarTransaccion(sesion);
    } catch (Exception e) {
      throw DbHelper.procesarError(sesion, e);
    }
  }

  /**
   * Points every deposit in depositoIds at account cuentaId and recomputes balances. The target
   * account must load and be valid, otherwise AppException.noEncontrado is thrown; without
   * permission 466 each deposit's current date must be within 7 days of today.
   */
  public void modificarCuentaEnMasa(DbSession sesion, Vector depositoIds, int cuentaId) throws AppException {
    try {
      DbHelper.iniciarTransaccion(sesion);
      Permisos.verificarAcceso(sesion, 0);
      BankAccount cuenta = OwnAccountDao.loadById(sesion, cuentaId);
      if (cuenta==null || !cuenta.esValida()) {
        throw AppException.noEncontrado();
      }
      boolean tienePermiso = Permisos.tienePermiso(sesion, 466); //Permiso para modificar depósito con fecha de más de 7 días atrás
      Vector cuentasAfectadas = new Vector();
      // The target account is added first and each deposit's accounts are collected before the
      // UPDATE below, so both the account gaining the deposits and the ones they held are
      // recomputed. Example: moving to account 12 deposits whose idsCuentas give 4 and 9 yields
      // the list 12, 4, 9.
      cuentasAfectadas.add(Integer.valueOf(cuentaId));
      for (int i=0; i<depositoIds.size(); i++) {
        int id = ((Integer)depositoIds.get(i)).intValue();
        Deposito deposito = cargarDeposito(sesion, id);
        if (deposito==null) {
          throw new AppException("El dep\u00f3sito indicado YA NO EXISTE.");
        }
        if (!tienePermiso && DateFormatter.diasEntre(new DateValue(), deposito.fecha) > 7) {
          throw new AppException("No tiene permiso para modificar en masa dep\u00f3sito con fecha de m\u00e1s de 7 d\u00edas atr\u00e1s ("
            +deposito.fecha+")");
        }
        cuentasAfectadas.addAll(deposito.idsCuentas()); 
      }
      Util.quitarDuplicados(cuentasAfectadas);
      //Acá se modifica la cuenta del depósito
      for (int i=0; i<depositoIds.size(); i++) {
        int id = ((Integer)depositoIds.get(i)).intValue();
        // Only the header's idCuenta changes; CuentaOrigenDep and DetalleDep rows and payment
        // dates are left as they are.
        DbHelper.ejecutar(sesion, "UPDATE Deposito SET idCuenta=" + cuentaId + " WHERE id=" + id);
      }
      //Ahora actualizamo el saldo de cada una de las cuentas afectadas
      for (int i=0; i<cuentasAfectadas.size(); i++) {
        int idCuenta = ((Integer)cuentasAfectadas.get(i)).intValue();
        OwnAccountDao.updateBalance(sesion, idCuenta); 
      }
      DbHelper.confirmarTransaccion(sesion);
    } catch (Exception e) {
      throw DbHelper.procesarError(sesion, e);
    }
  }

  /**
   * Read-only load wrapped in iniciarConsulta and terminarConsulta; returns null rather than
   * throwing when the id does not exist.
   */
  public Deposito obtenerDeposito(DbSession sesion, int id) throws AppException {
    try {
      DbHelper.iniciarConsulta(sesion);
      Permisos.verificarAcceso(sesion, 0);
      Deposito deposito = cargarDeposito(sesion, id);
      DbHelper.terminarConsulta(sesion);
      return deposito;
    } catch (Exception e) {
      throw DbHelper.procesarError(sesion, e);
    }
  }

  /**
   * Builds a Deposito from its header row plus its DetalleDep and CuentaOrigenDep rows, both
   * ordered by NItem, or returns null when no header row matches. It runs on the session's
   * connection and leaves transaction control to its callers.
   */
  static Deposito cargarDeposito(DbSession sesion, int id) throws SQLException {
    // One statement serves all three queries; each executeQuery on it closes the previous result
    // set, so each result is read completely before the next query runs.
    Statement statement = DbHelper.conexion(sesion).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    ResultSet rs = statement.executeQuery("SELECT * FROM Deposito WHERE id=" + id + "");
    if (!rs.next()) {
      statement.close();
      return null;
    }
    Deposito deposito = new Deposito();
    deposito.id = id;
    deposito.fecha = DateValue.leer(rs, "fecha");
    deposito.tipo = rs.getInt("tipo");
    deposito.monto = rs.getBigDecimal("monto");
    deposito.idCuenta = rs.getInt("idCuenta");
    deposito.nBoleta = rs.getLong("nBoleta");
    deposito.obs = rs.getString("obs");
    deposito.fhRegistro = Timestamp.leer(rs, "fhRegistro");
    deposito.idUsuarioAg = rs.getString("idUsuarioAg");
    rs.close();
    ResultSet rsDetalle = statement.executeQuery("SELECT * FROM DetalleDep WHERE IdDeposito=" + id
      + " ORDER BY NItem");
    while (rsDetalle.next()) {
      DepositoDetalle detalle = new DepositoDetalle();
      detalle.idDeposito = id;
      detalle.nItem = rsDetalle.getInt("nItem");
      detalle.idPago = rsDetalle.getInt("idPago");
      detalle.monto = rsDetalle.getBigDecimal("monto");
      detalle.devuelto = rsDetalle.getInt("devuelto");
      detalle.motivoDev = rsDetalle.getInt("motivoDev");
      detalle.fechaDev = DateValue.leerNulable(rsDetalle, "fechaDev");
      detalle.obs = rsDetalle.getString("obs");
      deposito.detalles.add(detalle);
    }
    rsDetalle.close();
    ResultSet rsCuentas = statement.executeQuery("SELECT * FROM CuentaOrigenDep WHERE IdDeposito="+id
      + " ORDER BY NItem");
    while (rsCuentas.next()) {
      DepositoItem item = new DepositoItem();
      item.idDeposito = id;
      item.nItem = rsCuentas.getInt("nItem");
      item.idCuenta = rsCuentas.getInt("idCuenta");
      item.monto = rsCuentas.getBigDecimal("monto");
      deposito.cuentasOrigen.add(item);
    }
    // Closing the statement also closes rsCuentas.
    statement.close();
    return deposito;
  }

  /**
   * Finds the deposit holding a payment. Only the first DetalleDep row returned is used, so if the
   * payment appears in several deposits the pick follows the database's row order; returns null
   * when it is in none.
   */
  static Deposito cargarDepositoPorPago(DbSession sesion, int idPago) throws SQLException {
    Statement statement = DbHelper.conexion(sesion).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    ResultSet rs = statement.executeQuery("SELECT idDeposito FROM DetalleDep WHERE idPago=" + idPago);
    if (!rs.next()) {
      statement.close();
      return null;
    }
    int idDeposito = rs.getInt("idDeposito");
    statement.close();
    return cargarDeposito(sesion, idDeposito);
  }

  //Ejecuta la sentencia asignando los textos indicados a sus parámetros, en orden
  private static void ejecutarConTextos(DbSession sesion, String sql, String[] textos) throws SQLException {
    // Parameters are 1-based, so textos[0] fills the first placeholder; sql needs as many
    // placeholders as textos has entries. The statement is closed even when the update fails.
    PreparedStatement ps = DbHelper.conexion(sesion).prepareStatement(sql);
    try {
      for (int i = 0; i < textos.length; i++) {
        ps.setString(i + 1, textos[i]);
      }
      ps.executeUpdate();
    } finally {
      ps.close();
    }
  }

  /**
   * Replaces a stored deposit with the given one: header, detail lines and source accounts are
   * rewritten, payment dates follow a date change, activity entries are reposted, and balances of
   * accounts in either the old or the new version are recomputed.
   */
  public void actualizarDeposito(DbSession sesion, Deposito deposito) throws AppException {
    try {
      DbHelper.iniciarTransaccion(sesion);
      Permisos.verificarAcceso(sesion, 0);
      deposito.normalizar();
      deposito.prepararItems();
      // The stored version is loaded before any write; its date feeds the permission check and the
      // payment update, and its accounts feed the balance recomputation.
      Deposito depositoActual = cargarDeposito(sesion, deposito.id);
      if (depositoActual==null) {
        throw new AppException("El dep\u00f3sito indicado ya no existe.");
      }
      // Without permission 457, both the new and the stored date must be within 7 days of today,
      // so an old deposit can't be edited even to move it to a recent date.
      if (!Permisos.tienePermiso(sesion, 457)) {
        if (DateFormatter.diasEntre(new DateValue(), deposito.fecha) > 7 
          || DateFormatter.diasEntre(new DateValue(), depositoActual.fecha) > 7)
        {
          throw new AppException("No tiene permiso para modificar dep\u00f3sito con fecha de m\u00e1s de 7 d\u00edas atr\u00e1s");
        }
      }
      Bitacora.registrarEliminacion(sesion, deposito.id);
      //Cambiamos el depósito
      String sql = "UPDATE Deposito SET " + "fecha=" + SqlFormat.fecha(deposito.fecha) + ", "
        + "monto=" + deposito.monto + ", " + "idCuenta=" + deposito.idCuenta + ", "
        + "nBoleta=" + deposito.nBoleta + ", " + "obs=?"
        + " WHERE id=" + deposito.id;
      // obs goes through a bound parameter; the numeric fields are written into the SQL text.
      ejecutarConTextos(sesion, sql, new String[] {deposito.obs});
      //Cambiamos el detalle del depósito
      sql = "DELETE FROM DetalleDep WHERE idDeposito=" + deposito.id;
      DbHelper.ejecutar(sesion, sql);
      for (int i = 0; i < deposito.detalles.size(); i++) {
        DepositoDetalle detalle = deposito.detalles.get(i);
        sql = "INSERT INTO DetalleDep (idDeposito, nItem, idPago, monto, devuelto, motivoDev, fechaDev, obs) VALUES ("
          + detalle.idDeposito
          + ", "
          + detalle.nItem
          + ", "
          + SqlFormat.numero((long) detalle.idPago)
          + ", "
          + detalle.monto
          + ", "
          + detalle.devuelto
          + ", "
          + detalle.motivoDev
          + ", "
          + SqlFormat.fechaNulable(detalle.fechaDev)
          + ", ?)";
        ejecutarConTextos(sesion, sql, new String[] {detalle.obs});
        //Si la fecha cambió, actualizamo el pago correspondiente.
        if (deposito.fecha.comparar(depositoActual.fecha) != 0) {
          sql = "UPDATE Pago SET fechaCobro=" + deposito.fecha.formatoBd() 
            + " WHERE id=" + detalle.idPago;
          DbHelper.ejecutar(sesion, sql);
        }
      }
      //Cambiamos las cuentas relacionadas con el depósito
      sql = "DELETE FROM CuentaOrigenDep WHERE idDeposito=" + deposito.id;
      DbHelper.ejecutar(sesion, sql);
      for (int i = 0; i < deposito.cuentasOrigen.size(); i++) {
        DepositoItem item = deposito.cuentasOrigen.get(i);
        // Source-account lines are renumbered 1..n in list order and tied to this deposit before
        // insert, whatever nItem they carried.
        item.idDeposito = deposito.id;
        item.nItem = i + 1;
        sql = "INSERT INTO CuentaOrigenDep (idDeposito, nItem, idCuenta, monto) VALUES ("
          + item.idDeposito + ", " + item.nItem + ", " + item.idCuenta + ", " + item.monto + ")";
        DbHelper.ejecutar(sesion, sql);          
      }
      //Grabamos bitacora
      Bitacora.registrarDeposito(sesion, deposito); AccountActivityDao.deleteByDeposito(sesion, deposito.id); AccountActivityDao.postDeposito(sesion, deposito);
      /*Ahora hay que actualizar el saldo de las cuentas afectadas por el depósito*/
      //Lista de todas las cuentas distintas que se ven afectadas por este depósito:
      Vector cuentasAfectadas = depositoActual.idsCuentas();
      Util.addMissing(cuentasAfectadas, deposito.idsCuentas());
      //Actualizar Saldo de cada una de estas cuentas:
      for (int i = 0; i < cuentasAfectadas.size(); i++) {
        int idCuenta = ((Integer) cuentasAfectadas.get(i)).intValue();
        OwnAccountDao.updateBalance(sesion, idCuenta);
      }
      DbHelper.confirmarTransaccion(sesion);
    } catch (Exception e) {
      throw DbHelper.procesarError(sesion, e);
    }
  }

  public void eliminarDeposito(DbSession sesion, int id) throws AppException {
    try {
      DbHelper.iniciarTransaccion(sesion);
      Permisos.verificarAcceso(sesion, 0);
      eliminarDepositoInterno(sesion, id);
      DbHelper.confirmarTransaccion(sesion);
    } catch (Exception e) {
      throw DbHelper.procesarError(sesion, e);
    }
  }

  /**
   * Deletes a deposit inside the caller's transaction. Permission 457 skips the checks; otherwise
   * 464 is required and the deposit date must be within 7 days of today.
   */
  static void eliminarDepositoInterno(DbSession sesion, int id) throws AppException, SQLException {
    Deposito deposito = cargarDeposito(sesion, id);
    if (deposito == null) {
      throw new AppException("YA NO EXISTE el Dep\u00f3sito referido");
    }
    if (!Permisos.tienePermiso(sesion, 457)) {
      if (!Permisos.tienePermiso(sesion, 464)) { //Permiso para eliminar depósito
        throw new AppException("No tiene permiso para eliminar dep\u00f3sitos");
      }
      if (DateFormatter.diasEntre(new DateValue(), deposito.fecha) > 7) {
        throw new AppException("No tiene permiso para eliminar dep\u00f3sito con fecha de m\u00e1s de 7 d\u00edas atr\u00e1s");
      }
    }
    Bitacora.registrarEliminacion(sesion, id); AccountActivityDao.deleteByDeposito(sesion, id);
    //Resetear los pagos que tiene depósito de vuelta a por cobrar
    String sql = "UPDATE Pago SET fechaCobro=NULL WHERE id IN (SELECT idPago FROM DetalleDep WHERE idDeposito="
      + id
      + ")";
    DbHelper.ejecutar(sesion, sql);
    // Child rows are removed before the Deposito row.
    sql = "DELETE FROM CuentaOrigenDep WHERE IdDeposito=" + id;
    DbHelper.ejecutar(sesion, sql);
    sql = "DELETE FROM DetalleDep WHERE IdDeposito=" + id;
    DbHelper.ejecutar(sesion, sql);
    sql = "DELETE FROM Deposito WHERE Id=" + id;
    DbHelper.ejecutar(sesion, sql);
    //Actualizar Saldo de cada una de estas cuentas:
    Vector cuentasAfectadas = deposito.idsCuentas();
    for (int i = 0; i < cuentasAfectadas.size(); i++) {
      int idCuenta = ((Integer) cuentasAfectadas.get(i)).intValue();
      OwnAccountDao.updateBalance(sesion, idCuenta);
    }
  }

  /**
   * Normalizes the deposit, creates it through crearDepositoInterno within one transaction and
   * returns the new id.
   */
  public int crearDeposito(DbSession sesion, Deposito deposito) throws AppException {
    try {
      DbHelper.iniciarTransaccion(sesion);
      Permisos.verificarAcceso(sesion, 0);
      deposito.normalizar();
      int id = crearDepositoInterno(sesion, deposito);
      DbHelper.confirmarTransaccion(sesion);
      return id;
    } catch (Exception e) {
      throw DbHelper.procesarError(sesion, e);
    }
  }

  /**
   * Inserts a deposit inside the caller's transaction and returns its id. The id comes from
   * DbHelper.siguienteId, the registration time is now and the user is the session's; if the
   * deposit's account is missing or invalid, nothing is inserted and an AppException is thrown.
   */
  static int crearDepositoInterno(DbSession sesion, Deposito deposito) throws SQLException, AppException {
    deposito.id = DbHelper.siguienteId(sesion, "Deposito");
    // Called after the id is set; the detail and account inserts below read idDeposito and nItem
    // from the items as they stand.
    deposito.prepararItems();
    deposito.fhRegistro = new Timestamp();
    deposito.idUsuarioAg = sesion.user;
    BankAccount cuenta = OwnAccountDao.loadById(sesion, deposito.idCuenta);
    if (cuenta!=null && cuenta.esValida()) {
      if (!Permisos.tienePermiso(sesion, 457)) {
        if (DateFormatter.diasEntre(new DateValue(), deposito.fecha) > 7) {
          throw new AppException("No tiene permiso para agregar dep\u00f3sito con fecha de m\u00e1s de 7 d\u00edas atr\u00e1s");
        }
      }
      //Crear Depósito
      String sql = "INSERT INTO Deposito (id, fecha, tipo, monto, idCuenta, nBoleta, obs, fhRegistro, idUsuarioAg) VALUES ("
        + deposito.id + ", " + SqlFormat.fecha(deposito.fecha)
        + ", " + deposito.tipo + ", " + deposito.monto + ", "
        + deposito.idCuenta + "," + deposito.nBoleta + ",?,"
        + deposito.fhRegistro.formatoBd() + ",?)";
      ejecutarConTextos(sesion, sql, new String[] {deposito.obs, deposito.idUsuarioAg});
      //Crear Detalle de Depósito
      for (int i = 0; i < deposito.detalles.size(); i++) {
        DepositoDetalle detalle = deposito.detalles.get(i);
        //Verificar existencia y validez del PAGO y ACTUALIZAR FECHA de PAGO
        Payment pago = Payments.queryPaymentHeader(sesion, detalle.idPago);
        if (pago==null || !pago.esValido()) {
          throw new AppException("YA NO EXISTE el Pago referenciado de ID "
            + detalle.idPago + ", favor considerar repetir la operaci\u00f3n desde el principio.");
        }
        sql = "INSERT INTO DetalleDep (idDeposito, nItem, idPago, monto, devuelto, motivoDev, fechaDev, obs) VALUES ("
          + detalle.idDeposito + ", " + detalle.nItem + ", "
          + SqlFormat.numero((long) detalle.idPago) + ", "
          + detalle.monto + ", " + detalle.devuelto + ", "
          + detalle.motivoDev + ", " + SqlFormat.fechaNulable(detalle.fechaDev) + ", ?)";
        ejecutarConTextos(sesion, sql, new String[] {detalle.obs});
        // A line with devuelto other than 0 is stored without touching its payment. Other lines
        // are refused if the payment sits in a factoring or already has a fechaCobro, and
        // otherwise take the deposit date as fechaCobro.
        if (detalle.devuelto == 0) {
          if (pago.idFactoring != 0) {
            throw new AppException("Ha indicado un CHEQUE que figura en un FACTORING "
              + "(ID Pago " + detalle.idPago + " en ID Factoring " + pago.idFactoring + ")");
          }
          if (pago.instrumento.fechaCobro != null) {
            throw new AppException("Ha indicado un " + Payment.nombreTipo(pago.tipo)
              + " que YA est\u00e1 cobrado o depositado. (ID N\u00b0" + detalle.idPago + ")");
          }
          sql = "UPDATE Pago SET fechaCobro="
            + deposito.fecha.formatoBd() + " WHERE id=" + detalle.idPago;
          DbHelper.ejecutar(sesion, sql);
        }
      }
      //Crear Cuentas del depósito
      for (int i = 0; i < deposito.cuentasOrigen.size(); i++) {
        DepositoItem item = deposito.cuentasOrigen.get(i);
        sql = "INSERT INTO CuentaOrigenDep (idDeposito, nItem, idCuenta, monto) VALUES ("
          + item.idDeposito + ", " + item.nItem + ", "
          + item.idCuenta + ", " + item.monto + ")";
        DbHelper.ejecutar(sesion, sql);
      }
      //Grabamos bitacora
      Bitacora.registrarDeposito(sesion, deposito); AccountActivityDao.postDeposito(sesion, deposito);
    } else {
      throw new AppException(
        "YA NO EXISTE la CUENTA referenciada, favor repetir la operaci\u00f3n desde el principio.");
    }
    return deposito.id;
  }
}
