/*
 * Serves user administration over RMI. It lists, loads, creates, updates and deletes users
 * together with their permissions, connection hours, allowed PCs, other-company access and branch
 * authorizations, and it also handles passwords, verification settings, logos, authorization-code
 * lookups and backup zips. Nearly every remote method follows one sequence on the caller's
 * DbSession: open it with DbHelper.beginRead, beginWrite or beginExclusive, run Permisos.check, do
 * the work, then close it with endRead or commit, sending any exception through
 * DbHelper.toAppException. The static save and load helpers expect a session that is already open
 * and a nick that is already sanitized. createBackupZip also takes the shared
 * ServerConfig.bloqueoBD lock after ending its session.
 */
package facturacion.servidor;

import java.io.File;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.config.Configuracion;
import facturacion.ent.DocumentType;
import reutil.AppException;
import reutil.BackupType;
import reutil.BranchEntry;
import reutil.ChunkedFile;
import reutil.CodeValidator;
import reutil.CompanyAccess;
import reutil.ConnectionHour;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.FileEntry;
import reutil.Permisos;
import reutil.PermissionEntry;
import reutil.SqlFormat;
import reutil.SqlTime;
import reutil.Timestamp;
import reutil.UserData;
import reutil.UserRemote;
import reutil.Util;

/**
 * Extending UnicastRemoteObject exports each instance as soon as it is constructed, so remote
 * clients reach these methods through the UserRemote interface.
 */
public class UserRemoteService extends UnicastRemoteObject implements UserRemote {
  /**
   * Exports this object on the given port; with RMI, port 0 lets the runtime pick any free port.
   */
  public UserRemoteService(int port) throws RemoteException {
    super(port);
  }

  /**
   * Returns -1 both for an unknown nick and for a user whose idEmpleado is NULL, because the IS
   * NOT NULL filter leaves no row in either case. The nick goes straight into the SQL text, so
   * callers pass it already sanitized and with the session already open.
   */
  static int findEmployeeId(DbSession session, String nick) throws SQLException {
    DataTable rs = DbHelper.query(session, "SELECT idEmpleado FROM Usuario WHERE nick='" + nick + "' AND idEmpleado IS NOT NULL");
    if (rs.rowCount() == 0) return -1;
    return rs.intAt(0, 0);
  }

  /**
   * Reads emailAutEnLinea for the nick through DbHelper.queryString. The nick is placed in the SQL
   * as given, so it must arrive sanitized and the session must already be open.
   */
  static String getAuthEmail(DbSession session, String nick) throws SQLException {
    return DbHelper.queryString(session, "SELECT emailAutEnLinea FROM Usuario WHERE nick='" + nick + "'");
  }

  /**
   * Filters on the inactivo flag: DocumentType.ACTIVE keeps inactivo=0, DocumentType.INACTIVE
   * keeps inactivo=1, and any other status leaves the filter empty, so every user is returned.
   * Rows come sorted by nombre with the headers Nick and Nombre.
   */
  @Override
  public DataTable listUsers(DbSession session, int status) throws RemoteException, AppException {
    try {
      DbHelper.beginRead(session);
      Permisos.check(session, 0);
      String filter = "";
      if (status == DocumentType.ACTIVE) filter = "WHERE inactivo=0 ";
      else if (status == DocumentType.INACTIVE) filter = "WHERE inactivo=1 ";
      DataTable rs = DbHelper.query(session, "SELECT a.nick, a.nombre FROM Usuario a " + filter + " ORDER BY a.nombre");
      rs.setHeaders(new String[]{"Nick", "Nombre"});
      DbHelper.endRead(session);
      return rs;
    } catch (Exception ex) {
      throw DbHelper.toAppException(session, ex);
    }
  }

  /**
   * Joins Usuario with AutorizaPrecioBajo for one branch. The first column is renamed idUsuario,
   * and a single header, Nombre, is set for the two selected columns. branchId is an int, so
   * concatenating it cannot break the SQL text.
   */
  @Override
  public DataTable listLowPriceAuthorizedUsers(DbSession session, int branchId) throws RemoteException, AppException {
    try {
      DbHelper.beginRead(session);
      Permisos.check(session, 0);
      DataTable rs = DbHelper.query(session, "SELECT a.nick, a.nombre FROM Usuario a, AutorizaPrecioBajo b WHERE a.nick=b.idUsuario AND b.idSucursal=" + branchId + " ORDER BY a.nombre");
      rs.setColumnName(0, "idUsuario");
      rs.setHeaders(new String[]{"Nombre"});
      DbHelper.endRead(session);
      return rs;
    } catch (Exception ex) {
      throw DbHelper.toAppException(session, ex);
    }
  }

  /**
   * Same query shape as listLowPriceAuthorizedUsers, run against AutorizaVentaSinCredito; the
   * column is renamed and the header is set the same way.
   */
  @Override
  public DataTable listNoCreditSaleAuthorizedUsers(DbSession session, int branchId) throws RemoteException, AppException {
    try {
      DbHelper.beginRead(session);
      Permisos.check(session, 0);
      DataTable rs = DbHelper.query(session, "SELECT a.nick, a.nombre FROM Usuario a, AutorizaVentaSinCredito b WHERE a.nick=b.idUsuario AND b.idSucursal=" + branchId + " ORDER BY a.nombre");
      rs.setColumnName(0, "idUsuario");
      rs.setHeaders(new String[]{"Nombre"});
      DbHelper.endRead(session);
      return rs;
    } catch (Exception ex) {
      throw DbHelper.toAppException(session, ex);
    }
  }

  /**
   * Both values pass through Util.sanitize before they are concatenated into the UPDATE. An
   * unknown nick matches no row, and the call then returns without error.
   */
  @Override
  public void updateAuthEmail(DbSession session, String nick, String email) throws RemoteException, AppException {
    try {
      DbHelper.beginWrite(session);
      Permisos.check(session, 0);
      nick = Util.sanitize(nick);
      email = Util.sanitize(email);
      DbHelper.execute(session, "UPDATE Usuario SET emailAutEnLinea='" + email + "' WHERE nick='" + nick + "'");
      DbHelper.endRead(session);
    } catch (Exception ex) {
      throw DbHelper.toAppException(session, ex);
    }
  }

  /**
   * Builds a backup zip of the given companies and returns its first chunk together with the
   * file's hash and signature. The database session is used only to check permission 1233 and to
   * call prepare on each company record. It is ended before bloqueoBD is acquired, so waiting for
   * another backup does not keep the session open.
   */
  @Override
  public FileEntry createBackupZip(DbSession session, Vector companies, int type, char[] password, boolean isFolderBackup) throws RemoteException, AppException {
    try {
      DbHelper.beginWrite(session);
      // The outer handler calls only AppException.wrap, not DbHelper.toAppException, so the
      // session is ended here before a failed permission check is rethrown.
      try {
        Permisos.check(session, 1233);
      } catch (Exception e) {
        DbHelper.endRead(session);
        throw e;
      }
      // The raw Vector is cast unchecked, so an element that is not a DocumentRecord fails with
      // ClassCastException at this loop.
      for (DocumentRecord c : (Vector<DocumentRecord>) companies) c.prepare();
      DbHelper.endRead(session);
      // Only one backup is built at a time.
      ServerConfig.bloqueoBD.acquire();
      // The name joins the last three digits of the millisecond clock, the company rut and a
      // Timestamp stamp. For example, a clock of 1700000000123 gives
      // respaldo_layla_123_<rut>_<stamp>.zip under Util.baseDir/temp.
      String zipPath = Util.baseDir + File.separator + "temp" + File.separator + "respaldo_layla_" + (System.currentTimeMillis() % 1000) + "_" + session.companyRut + "_" + new Timestamp().stamp() + ".zip";
      try {
        // Clears any file already at that path before the writer starts; File.delete just returns
        // false when nothing is there.
        new File(zipPath).delete();
        // Runs while bloqueoBD is held; type equal to BackupType.FULL requests a full backup. The
        // finally block releases the lock even when writing throws, so a failed backup does not
        // block later ones.
        BackupManager.writeMasterBackup(Servidor.instance, ServerConfig.companies, companies, zipPath, password, session.companyRut, type == BackupType.FULL, isFolderBackup);
      } finally {
        ServerConfig.bloqueoBD.release();
      }
      Util.cleanUp();
      // Splits the finished zip into chunks and sends only chunk 0 inline; the hash and signature
      // computed by the ChunkedFile go with it.
      ChunkedFile cf = new ChunkedFile(new File(zipPath), 2, 6);
      ChunkedFile.prepare(cf);
      FileEntry e = new FileEntry(new File(zipPath).getName(), cf.chunk(0));
      e.hash = cf.hash();
      e.signature = cf.signature();
      Util.cleanUp();
      return e;
    } catch (Exception ex) {
      throw AppException.wrap(ex);
    }
  }

  /**
   * Creates a user and all its dependent rows inside one exclusive session and commits only after
   * every step succeeds. Inputs are normalized or sanitized first, and a taken nick is rejected
   * before anything is written. The Usuario row has to exist before the save helpers run, because
   * they all key their rows on data.nick.
   */
  @Override
  public void createUser(DbSession session, UserData data, Vector permissions, Vector connectionHours, Vector connectedPcs, Vector otherCompanyListAccess, Vector otherCompanyStockAccess, Vector lowPriceAuthorizedBranches, Vector noCreditSaleAuthorizedBranches) throws RemoteException, AppException {
    try {
      DbHelper.beginExclusive(session);
      Permisos.check(session, 300);
      // Every input that later reaches SQL text goes through normalize or a Util sanitize helper
      // before any query runs.
      data.normalize();
      Util.sanitizeStrings(connectedPcs);
      Util.sanitizeEntries(lowPriceAuthorizedBranches);
      Util.sanitizeEntries(noCreditSaleAuthorizedBranches);
      for (CompanyAccess a : (Vector<CompanyAccess>) otherCompanyListAccess) a.normalize();
      for (CompanyAccess a : (Vector<CompanyAccess>) otherCompanyStockAccess) a.normalize();

      // A nick that already exists aborts the whole call with an AppException before any row is
      // inserted.
      if (DbHelper.exists(session, "SELECT Nick FROM Usuario WHERE Nick='" + data.nick + "'")) throw new AppException("El NICK de usuario especificado ya está siendo usado. ");
      // The new user starts with FechaUltModifPassword set to today, ejecutarMailto=1 and the
      // inactive flag taken from data. A positive employeeId is linked by the separate UPDATE that
      // follows; otherwise IdEmpleado is left untouched.
      DbHelper.execute(session, "INSERT INTO Usuario (Nick, Password, FechaUltModifPassword, Nombre, ejecutarMailto, inactivo) VALUES ('" + data.nick + "','" + data.password + "','" + new DateValue().toSql() + "','" + data.name + "',1," + data.inactive + ")");
      if (data.employeeId > 0) DbHelper.execute(session, "UPDATE Usuario SET IdEmpleado=" + data.employeeId + " WHERE Nick='" + data.nick + "'");
      saveUserPermissions(session, data.nick, permissions);
      saveConnectionHoursAndPcs(session, data.nick, connectionHours, connectedPcs);
      saveOtherCompanyListAccess(session, data.nick, otherCompanyListAccess);
      saveOtherCompanyStockAccess(session, data.nick, otherCompanyStockAccess);
      saveLowPriceAuthorizations(session, data.nick, lowPriceAuthorizedBranches);
      saveNoCreditSaleAuthorizations(session, data.nick, noCreditSaleAuthorizedBranches);
      // The default print profile is set together with category, subcategory, factorPreview=100
      // and verCostoAlVender=1. SqlFormat.format renders the category ids for the SQL text.
      int idPerfilImpr = PrintProfileService.findDefaultProfileId(session);
      DbHelper.execute(session, "UPDATE Usuario SET idPerfilImpresion=" + idPerfilImpr + ", idCategoria=" + SqlFormat.format(data.categoryId) + ", idSubCategoria=" + SqlFormat.format(data.subCategoryId) + ", factorPreview=100, verCostoAlVender=1 WHERE Nick='" + data.nick + "'");
      // Commit happens only here. Any earlier exception skips it and goes to
      // DbHelper.toAppException with the session.
      DbHelper.commit(session);
    } catch (Exception ex) {
      throw DbHelper.toAppException(session, ex);
    }
  }

  /**
   * Updates the user found by originalNick, possibly renaming it to data.nick, and rewrites all
   * dependent lists in one exclusive session. The rename runs first, and every later statement and
   * save helper addresses the row by data.nick.
   */
  @Override
  public void updateUser(DbSession session, UserData data, String originalNick, Vector permissions, Vector connectionHours, Vector connectedPcs, Vector otherCompanyListAccess, Vector otherCompanyStockAccess, Vector lowPriceAuthorizedBranches, Vector noCreditSaleAuthorizedBranches) throws RemoteException, AppException {
    try {
      DbHelper.beginExclusive(session);
      Permisos.check(session, 300);
      originalNick = Util.sanitize(originalNick);
      data.normalize();
      Util.sanitizeStrings(connectedPcs);
      Util.sanitizeEntries(lowPriceAuthorizedBranches);
      Util.sanitizeEntries(noCreditSaleAuthorizedBranches);
      for (CompanyAccess a : (Vector<CompanyAccess>) otherCompanyListAccess) a.normalize();
      for (CompanyAccess a : (Vector<CompanyAccess>) otherCompanyStockAccess) a.normalize();

      // A rename is rejected when the new nick is already taken. Keeping the same nick skips this
      // check, so saving a user never collides with its own row.
      if (!data.nick.equals(originalNick) && DbHelper.exists(session, "SELECT Nick FROM Usuario WHERE Nick='" + data.nick + "'")) throw new AppException("El nuevo nombre de usuario especificado ya está siendo usado. ");
      // A non-empty password equal to the stored one is cleared. Resubmitting the current password
      // therefore does not count as a change, and FechaUltModifPassword keeps its old date.
      if (data.password.length() != 0 && DbHelper.exists(session, "SELECT Nick FROM Usuario WHERE Nick='" + originalNick + "' AND Password='" + data.password + "'")) data.password = "";

      // Only a real password change writes Password and refreshes FechaUltModifPassword. The else
      // branch updates only the nick, name and inactive flag.
      if (data.password.length() != 0) {
        DbHelper.execute(session, "UPDATE Usuario SET Nick='" + data.nick + "', Password='" + data.password + "', FechaUltModifPassword='" + new DateValue().toSql() + "', Nombre='" + data.name + "', inactivo=" + data.inactive + " WHERE Nick='" + originalNick + "'");
      } else {
        DbHelper.execute(session, "UPDATE Usuario SET Nick='" + data.nick + "', Nombre='" + data.name + "', inactivo=" + data.inactive + " WHERE Nick='" + originalNick + "'");
      }
      // Unlike createUser, a non-positive employeeId clears IdEmpleado to NULL. loadUser reads a
      // NULL IdEmpleado as 0 through JDBC getInt, so a user loaded and saved without an employee
      // stays unlinked.
      if (data.employeeId > 0) DbHelper.execute(session, "UPDATE Usuario SET IdEmpleado=" + data.employeeId + " WHERE Nick='" + data.nick + "'");
      else DbHelper.execute(session, "UPDATE Usuario SET IdEmpleado=NULL WHERE Nick='" + data.nick + "'");
      // These helpers run after the rename, so they delete and reinsert rows under data.nick.
      saveUserPermissions(session, data.nick, permissions);
      saveConnectionHoursAndPcs(session, data.nick, connectionHours, connectedPcs);
      saveOtherCompanyListAccess(session, data.nick, otherCompanyListAccess);
      saveOtherCompanyStockAccess(session, data.nick, otherCompanyStockAccess);
      saveLowPriceAuthorizations(session, data.nick, lowPriceAuthorizedBranches);
      saveNoCreditSaleAuthorizations(session, data.nick, noCreditSaleAuthorizedBranches);
      // Category and subcategory are written last. The print profile and preview settings set at
      // creation are not changed here.
      DbHelper.execute(session, "UPDATE Usuario SET idCategoria=" + SqlFormat.format(data.categoryId) + ", idSubCategoria=" + SqlFormat.format(data.subCategoryId) + " WHERE Nick='" + data.nick + "'");
      DbHelper.commit(session);
    } catch (Exception ex) {
      throw DbHelper.toAppException(session, ex);
    }
  }

  /**
   * Replaces the user's permission set: it deletes every AsignacionPermiso row for the nick, then
   * inserts one row per element. Elements must be Integer ids. An empty vector leaves the user
   * with no permissions, and a repeated id produces two INSERTs.
   */
  static void saveUserPermissions(DbSession session, String nick, Vector permissions) throws SQLException {
    DbHelper.execute(session, "DELETE FROM AsignacionPermiso WHERE IdUsuario='" + nick + "'");
    for (int i = 0; i < permissions.size(); i++) {
      int permiso = (Integer) permissions.get(i);
      DbHelper.execute(session, "INSERT INTO AsignacionPermiso (IdUsuario, IdPermiso) VALUES ('" + nick + "', " + permiso + ")");
    }
  }

  /**
   * Same delete-then-insert pattern for AccesoAListaOE, taking companyId from each CompanyAccess;
   * an empty vector removes all access.
   */
  static void saveOtherCompanyListAccess(DbSession session, String nick, Vector otherCompanyListAccess) throws SQLException {
    DbHelper.execute(session, "DELETE FROM AccesoAListaOE WHERE IdUsuario='" + nick + "'");
    for (int i = 0; i < otherCompanyListAccess.size(); i++) {
      CompanyAccess ca = (CompanyAccess) otherCompanyListAccess.get(i);
      DbHelper.execute(session, "INSERT INTO AccesoAListaOE (IdUsuario, IdOtraEmpresa) VALUES ('" + nick + "', " + ca.companyId + ")");
    }
  }

  /**
   * Identical to saveOtherCompanyListAccess, but writes AccesoAStockOE.
   */
  static void saveOtherCompanyStockAccess(DbSession session, String nick, Vector otherCompanyStockAccess) throws SQLException {
    DbHelper.execute(session, "DELETE FROM AccesoAStockOE WHERE IdUsuario='" + nick + "'");
    for (int i = 0; i < otherCompanyStockAccess.size(); i++) {
      CompanyAccess ca = (CompanyAccess) otherCompanyStockAccess.get(i);
      DbHelper.execute(session, "INSERT INTO AccesoAStockOE (IdUsuario, IdOtraEmpresa) VALUES ('" + nick + "', " + ca.companyId + ")");
    }
  }

  /**
   * Replaces the AutorizaPrecioBajo rows for the nick with one row per BranchEntry, using its
   * branchId. listLowPriceAuthorizedUsers and getLowPriceBranches read these rows back.
   */
  static void saveLowPriceAuthorizations(DbSession session, String nick, Vector lowPriceAuthorizedBranches) throws SQLException {
    DbHelper.execute(session, "DELETE FROM AutorizaPrecioBajo WHERE IdUsuario='" + nick + "'");
    for (int i = 0; i < lowPriceAuthorizedBranches.size(); i++) {
      BranchEntry ae = (BranchEntry) lowPriceAuthorizedBranches.get(i);
      DbHelper.execute(session, "INSERT INTO AutorizaPrecioBajo (IdUsuario, IdSucursal) VALUES ('" + nick + "', " + ae.branchId + ")");
    }
  }

  /**
   * Replaces the AutorizaVentaSinCredito rows for the nick. listNoCreditSaleAuthorizedUsers and
   * getNoCreditSaleBranches read these rows back.
   */
  static void saveNoCreditSaleAuthorizations(DbSession session, String nick, Vector noCreditSaleAuthorizedBranches) throws SQLException {
    DbHelper.execute(session, "DELETE FROM AutorizaVentaSinCredito WHERE IdUsuario='" + nick + "'");
    for (int i = 0; i < noCreditSaleAuthorizedBranches.size(); i++) {
      BranchEntry ae = (BranchEntry) noCreditSaleAuthorizedBranches.get(i);
      DbHelper.execute(session, "INSERT INTO AutorizaVentaSinCredito (IdUsuario, IdSucursal) VALUES ('" + nick + "', " + ae.branchId + ")");
    }
  }

  /**
   * Returns the Sucursal rows linked to the nick in AutorizaVentaSinCredito as BranchEntry objects
   * sorted by nombre; an unknown nick yields an empty vector. Closing the Statement also closes
   * its ResultSet under JDBC.
   */
  @Override
  public Vector getNoCreditSaleBranches(DbSession session, String nick) throws RemoteException, AppException {
    try {
      DbHelper.beginWrite(session);
      Permisos.check(session, 0);
      nick = Util.sanitize(nick);
      Statement st = DbHelper.createStatement(session);
      ResultSet rs = st.executeQuery("SELECT b.id, b.nombre FROM AutorizaVentaSinCredito a, Sucursal b WHERE a.idSucursal=b.id AND a.idUsuario='" + nick + "' ORDER BY b.nombre");
      Vector ret = new Vector();
      while (rs.next()) ret.add(new BranchEntry(rs.getInt("id"), rs.getString("nombre")));
      st.close();
      DbHelper.endRead(session);
      return ret;
    } catch (Exception ex) {
      throw DbHelper.toAppException(session, ex);
    }
  }

  /**
   * Sanitizes the nick and delegates to loadUserPermissions inside a session.
   */
  @Override
  public Vector getUserPermissions(DbSession session, String nick) throws RemoteException, AppException {
    try {
      DbHelper.beginWrite(session);
      Permisos.check(session, 0);
      Vector permissions = loadUserPermissions(session, Util.sanitize(nick));
      DbHelper.endRead(session);
      return permissions;
    } catch (Exception ex) {
      throw DbHelper.toAppException(session, ex);
    }
  }

  /**
   * Joins AsignacionPermiso with Permiso on Id=IdPermiso and turns each row vector into a
   * PermissionEntry: kind 1, id from column 0, description from column 1. The casts assume
   * DbHelper.queryRows gives Integer and String for those columns. There is no ORDER BY, so the
   * order is whatever the database returns.
   */
  static Vector loadUserPermissions(DbSession session, String nick) throws SQLException {
    Vector rows = DbHelper.queryRows(session, "SELECT IdPermiso, Descripcion FROM AsignacionPermiso, Permiso WHERE IdUsuario='" + nick + "' AND Id=IdPermiso ");
    Vector out = new Vector();
    for (int i = 0; i < rows.size(); i++) {
      PermissionEntry pe = new PermissionEntry();
      pe.kind = 1;
      pe.id = (Integer) ((Vector) rows.get(i)).get(0);
      pe.name = (String) ((Vector) rows.get(i)).get(1);
      out.add(pe);
    }
    return out;
  }

  /**
   * Returns the Permiso catalogue sorted by description, minus the entries the loop skips. Each
   * exclusion is a continue, so an entry is kept only if it passes every test. The tests mix fixed
   * ids, fixed tags in the description, and tags that are hidden only when the matching
   * Configuracion flag is off.
   */
  @Override
  public Vector listAvailablePermissions(DbSession session) throws RemoteException, AppException {
    try {
      DbHelper.beginRead(session);
      Permisos.check(session, 0);
      DataTable rs = DbHelper.query(session, "SELECT Id, Descripcion FROM Permiso ORDER BY Descripcion");
      Vector out = new Vector();
      for (int i = 0; i < rs.rowCount(); i++) {
        PermissionEntry pe = new PermissionEntry();
        pe.id = rs.intAt(i, 0);
        // Concatenating with the empty string turns a null description into the text null instead
        // of throwing, so the text tests below never see null.
        pe.name = "" + rs.valueAt(i, 1);
        if (pe.name.indexOf("[LIQUI") != -1) continue;
        // This test ignores case. The other text tests run indexOf or startsWith on the
        // description as stored.
        if (pe.name.toLowerCase().indexOf("mandante") != -1) continue;
        if (pe.id == 1816) continue;
        if (pe.name.indexOf("[GI]") != -1) continue;
        if (pe.id == 845) continue;
        if (pe.id == 846) continue;
        if (pe.id == 7008) continue;
        if (pe.id == 7009) continue;
        if (pe.name.indexOf("[WEB]") != -1) continue;
        if (pe.id == 757 || pe.id == 758) continue;
        if (pe.id >= 3578 && pe.id <= 3582) continue;
        if (pe.name.indexOf("[FICHAS-WEB]") != -1) continue;
        if (pe.id == 756 || pe.id == 833) continue;
        if (pe.id == 7500 || pe.id == 7501) continue;
        if (pe.id == 656) continue;
        if (pe.id == 20000 || pe.id == 20001) continue;
        if (pe.id == 1136) continue;
        if (pe.id == 119 || pe.id == 529 || pe.id == 1109) continue;
        if (pe.id == 109) continue;
        if (pe.id == 511) continue;
        if (pe.id == 430 || pe.id == 431) continue;
        if (pe.name.indexOf("su Bodega") != -1) continue;
        if (pe.id == 217 || pe.id == 224) continue;
        // The following tag tests read Configuracion flags on every call, so changing a flag
        // changes the list on the next call.
        if (!Configuracion.showEp && pe.name.indexOf("[EP]") != -1) continue;
        if (!Configuracion.showRe && pe.name.indexOf("[RE]") != -1) continue;
        if (!Configuracion.showRemu && pe.name.indexOf("[REMU]") != -1) continue;
        if (!Configuracion.showBodeguero && pe.name.indexOf("Bodeguero") != -1) continue;
        // [OT] entries stay visible when either showOt or showOtResponsable is set. When
        // showOtResponsable is set, the next test then removes the [** RESPONSABLE OT **] tag and
        // a few fixed ids.
        if (!Configuracion.showOt && !Configuracion.showOtResponsable && pe.name.indexOf("[OT]") != -1) continue;
        if (Configuracion.showOtResponsable && (pe.name.indexOf("[** RESPONSABLE OT **]") != -1 || pe.id == 417 || pe.id == 418 || pe.id == 419 || pe.id == 421 || pe.id == 748)) continue;
        // With showOtTm off, both [OTtm] entries and id 7019 are dropped.
        if (!Configuracion.showOtTm && (pe.name.indexOf("[OTtm]") != -1 || pe.id == 7019)) continue;
        if (pe.name.indexOf("[OTj]") != -1) continue;
        if (pe.id == 1821) continue;
        if (pe.id == 1435) continue;
        if (pe.id == 1820) continue;
        if (pe.id == 1822) continue;
        if (pe.name.indexOf("[OTg]") != -1) continue;
        if (!Configuracion.showCarta && pe.name.indexOf("[CARTA") != -1) continue;
        // startsWith matches a tag only at the very start of the description. For example, with
        // showStockVc off, both the [STOCK-VC and [STOCK-VD prefixes are removed, but the same
        // text later in a name is not.
        if (!Configuracion.showStockVc && (pe.name.startsWith("[STOCK-VC") || pe.name.startsWith("[STOCK-VD"))) continue;
        if (!Configuracion.showProduccion && pe.name.startsWith("[PRODU")) continue;
        if (!Configuracion.showStockOd && pe.name.startsWith("[STOCK-OD")) continue;
        if (!Configuracion.showVentaFc && pe.name.startsWith("[VENT-FC")) continue;
        if (!Configuracion.showCompraFc && pe.name.startsWith("[COMP-FC")) continue;
        if (pe.name.startsWith("[GUIREC]")) continue;
        if (pe.id == 860 || pe.id == 861) continue;
        out.add(pe);
      }
      DbHelper.endRead(session);
      return out;
    } catch (Exception ex) {
      throw DbHelper.toAppException(session, ex);
    }
  }

  /**
   * Reads the user's HoraConexion rows, ordered by day and then start time, into ConnectionHour
   * objects. HoraIni and HoraFin are converted through SqlTime.fromResultSet;
   * saveConnectionHoursAndPcs writes the same columns back.
   */
  @Override
  public Vector getConnectionHours(DbSession session, String nick) throws RemoteException, AppException {
    try {
      DbHelper.beginRead(session);
      Permisos.check(session, 0);
      nick = Util.sanitize(nick);
      Statement st = DbHelper.createStatement(session);
      ResultSet rs = st.executeQuery("SELECT * FROM HoraConexion WHERE IdUsuario='" + nick + "' ORDER BY Dia, HoraIni");
      Vector ret = new Vector();
      while (rs.next()) {
        ConnectionHour ch = new ConnectionHour();
        ch.day = rs.getInt("Dia");
        ch.start = SqlTime.fromResultSet(rs, "HoraIni");
        ch.end = SqlTime.fromResultSet(rs, "HoraFin");
        ret.add(ch);
      }
      st.close();
      DbHelper.endRead(session);
      return ret;
    } catch (Exception ex) {
      throw DbHelper.toAppException(session, ex);
    }
  }

  /**
   * Returns the IdPC strings from PCConexion for the nick, sorted by IdPC; an empty vector means
   * the user has no rows.
   */
  @Override
  public Vector getConnectedPcs(DbSession session, String nick) throws RemoteException, AppException {
    try {
      DbHelper.beginRead(session);
      Permisos.check(session, 0);
      nick = Util.sanitize(nick);
      Statement st = DbHelper.createStatement(session);
      ResultSet rs = st.executeQuery("SELECT * FROM PCConexion WHERE IdUsuario='" + nick + "' ORDER BY IdPC");
      Vector ret = new Vector();
      while (rs.next()) ret.add(rs.getString("IdPC"));
      st.close();
      DbHelper.endRead(session);
      return ret;
    } catch (Exception ex) {
      throw DbHelper.toAppException(session, ex);
    }
  }

  /**
   * Same as getNoCreditSaleBranches, but reads AutorizaPrecioBajo.
   */
  @Override
  public Vector getLowPriceBranches(DbSession session, String nick) throws RemoteException, AppException {
    try {
      DbHelper.beginRead(session);
      Permisos.check(session, 0);
      nick = Util.sanitize(nick);
      Statement st = DbHelper.createStatement(session);
      ResultSet rs = st.executeQuery("SELECT b.id, b.nombre FROM AutorizaPrecioBajo a, Sucursal b WHERE a.idSucursal=b.id AND a.idUsuario='" + nick + "' ORDER BY b.nombre");
      Vector ret = new Vector();
      while (rs.next()) ret.add(new BranchEntry(rs.getInt("id"), rs.getString("nombre")));
      st.close();
      DbHelper.endRead(session);
      return ret;
    } catch (Exception ex) {
      throw DbHelper.toAppException(session, ex);
    }
  }

  /**
   * Clears both HoraConexion and PCConexion for the nick before inserting anything, so the two
   * lists always replace the old ones together. Hour values go in through ch.start.toSql() and
   * ch.end.toSql() without added quotes, while PC ids are quoted. Both vectors must be non-null;
   * an empty one leaves that table with no rows for the user.
   */
  static void saveConnectionHoursAndPcs(DbSession session, String nick, Vector connectionHours, Vector connectedPcs) throws SQLException {
    DbHelper.execute(session, "DELETE FROM HoraConexion WHERE IdUsuario='" + nick + "'");
    DbHelper.execute(session, "DELETE FROM PCConexion WHERE IdUsuario='" + nick + "'");
    for (int i = 0; i < connectionHours.size(); i++) {
      ConnectionHour ch = (ConnectionHour) connectionHours.get(i);
      DbHelper.execute(session, "INSERT INTO HoraConexion (IdUsuario, Dia, HoraIni, HoraFin) VALUES ('" + nick + "', " + ch.day + ", " + ch.start.toSql() + ", " + ch.end.toSql() + ")");
    }
    for (int i = 0; i < connectedPcs.size(); i++) {
      String pc = (String) connectedPcs.get(i);
      DbHelper.execute(session, "INSERT INTO PCConexion (IdUsuario, IdPC) VALUES ('" + nick + "', '" + pc + "')");
    }
  }

  /**
   * Builds the working session from a preliminary one. It reads the Usuario row with the nick
   * bound as a parameter, copies the credentials, company rut and mode, and takes the employee id
   * from the row, where a NULL idEmpleado becomes 0 through JDBC getInt. An inactive user raises
   * an AppException, which goes through toAppException with the preliminary session.
   */
  @Override
  public DbSession login(DbSession timeSession) throws RemoteException, AppException {
    try {
      DbHelper.beginRead(timeSession);
      Permisos.check(timeSession, 0);
      PreparedStatement st = DbHelper.connection(timeSession).prepareStatement("SELECT * FROM Usuario WHERE Nick=?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      st.setString(1, timeSession.user);
      ResultSet rs = st.executeQuery();
      rs.next();
      DbSession ses = new DbSession();
      ses.user = timeSession.user;
      ses.password = timeSession.password;
      ses.companyRut = timeSession.companyRut;
      ses.mode = timeSession.mode;
      ses.employeeId = rs.getInt("idEmpleado");
      if (rs.getInt("inactivo") == 1) throw new AppException("El usuario no puede conectarse porque se registra como INACTIVO.");
      st.close();
      DbHelper.endRead(timeSession);
      return ses;
    } catch (Exception ex) {
      throw DbHelper.toAppException(timeSession, ex);
    }
  }

  /**
   * Wraps loadUser; returns null when no user has the nick.
   */
  @Override
  public UserData getUser(DbSession session, String nick) throws RemoteException, AppException {
    try {
      DbHelper.beginRead(session);
      Permisos.check(session, 0);
      UserData user = loadUser(session, Util.sanitize(nick));
      DbHelper.endRead(session);
      return user;
    } catch (Exception ex) {
      throw DbHelper.toAppException(session, ex);
    }
  }

  /**
   * Reads one Usuario row into UserData and returns null when the nick is absent; the password is
   * not copied. A NULL IdEmpleado comes back as 0 through getInt, and updateUser turns that back
   * into NULL.
   */
  static UserData loadUser(DbSession session, String nick) throws SQLException {
    Statement st = DbHelper.connection(session).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    ResultSet rs = st.executeQuery("SELECT * FROM Usuario WHERE Nick='" + nick + "'");
    if (!rs.next()) {
      st.close();
      return null;
    }
    UserData u = new UserData();
    // The nick comes from the argument, not the row, so the result carries the sanitized string
    // the caller passed.
    u.nick = nick;
    u.name = rs.getString("Nombre");
    u.employeeId = rs.getInt("IdEmpleado");
    u.inactive = rs.getInt("Inactivo");
    u.categoryId = rs.getInt("idCategoria");
    u.subCategoryId = rs.getInt("idSubCategoria");
    st.close();
    return u;
  }

  /**
   * Wraps loadUserName; returns null when the nick does not exist.
   */
  @Override
  public String getUserName(DbSession session, String nick) throws RemoteException, AppException {
    try {
      DbHelper.beginRead(session);
      Permisos.check(session, 0);
      String out = loadUserName(session, Util.sanitize(nick));
      DbHelper.endRead(session);
      return out;
    } catch (Exception ex) {
      throw DbHelper.toAppException(session, ex);
    }
  }

  /**
   * The query selects nombre while the read asks for Nombre. JDBC matches column labels without
   * regard to case, so both name the same column.
   */
  static String loadUserName(DbSession session, String nick) throws SQLException {
    Statement st = DbHelper.createStatement(session);
    ResultSet rs = st.executeQuery("SELECT nombre FROM Usuario WHERE Nick='" + nick + "'");
    if (!rs.next()) {
      st.close();
      return null;
    }
    String u = rs.getString("Nombre");
    st.close();
    return u;
  }

  /**
   * Deletes a user only when no document or record refers to it. Each exists check throws a
   * message naming the kind of record found and suggesting that the user be made inactive instead.
   * Once all checks pass, the dependent rows are removed before the Usuario row itself, and the
   * exclusive session commits.
   */
  @Override
  public void deleteUser(DbSession session, String nick) throws RemoteException, AppException {
    try {
      DbHelper.beginExclusive(session);
      Permisos.check(session, 300);
      nick = Util.sanitize(nick);
      // The checks run in a fixed order and stop at the first hit. A user with rows in both
      // ValeEntrada and ValeSalida is therefore reported for ValeEntrada only.
      if (DbHelper.exists(session, "SELECT * FROM ValeEntrada WHERE idUsuarioAgregador='" + nick + "'")) throw new AppException("El usuario registra vale de entrada. No se puede eliminar, sólo dejar inactivo.");
      if (DbHelper.exists(session, "SELECT * FROM ValeSalida WHERE idUsuarioAgregador='" + nick + "'")) throw new AppException("El usuario registra vale de salida. No se puede eliminar, sólo dejar inactivo.");
      if (DbHelper.exists(session, "SELECT * FROM ValeTraspaso WHERE idUsuarioAgregador='" + nick + "'")) throw new AppException("El usuario registra vale de traspaso. No se puede eliminar, sólo dejar inactivo.");
      if (DbHelper.exists(session, "SELECT * FROM ValeAjuste WHERE idUsuarioAgregador='" + nick + "'")) throw new AppException("El usuario registra vale de ajuste. No se puede eliminar, sólo dejar inactivo.");
      if (DbHelper.exists(session, "SELECT * FROM TomaInventario WHERE idUsuarioAgregador='" + nick + "'")) throw new AppException("El usuario registra toma de inventario. No se puede eliminar, sólo dejar inactivo.");
      if (DbHelper.exists(session, "SELECT * FROM RevisionVE WHERE idUsuario='" + nick + "'")) throw new AppException("El usuario registra revisión a vale de entrada. No se puede eliminar, sólo dejar inactivo.");
      if (DbHelper.exists(session, "SELECT * FROM RevisionVS WHERE idUsuario='" + nick + "'")) throw new AppException("El usuario registra revisión a vale de salida. No se puede eliminar, sólo dejar inactivo.");
      if (DbHelper.exists(session, "SELECT * FROM RevisionVT WHERE idUsuario='" + nick + "'")) throw new AppException("El usuario registra revisión a vale de traspaso. No se puede eliminar, sólo dejar inactivo.");
      if (DbHelper.exists(session, "SELECT * FROM RevisionVA WHERE idUsuario='" + nick + "'")) throw new AppException("El usuario registra revisión a vale de ajuste. No se puede eliminar, sólo dejar inactivo.");
      if (DbHelper.exists(session, "SELECT * FROM RevisionTI WHERE idUsuario='" + nick + "'")) throw new AppException("El usuario registra revisión a toma de inventario. No se puede eliminar, sólo dejar inactivo.");
      if (DbHelper.exists(session, "SELECT * FROM CorreccionCosto WHERE idUsuarioAgregador='" + nick + "'")) throw new AppException("El usuario registra correcciones de costo. No se puede eliminar, sólo dejar inactivo.");
      if (DbHelper.exists(session, "SELECT * FROM Cotizacion WHERE idUsuarioAgregador='" + nick + "'")) throw new AppException("El usuario registra cotizaciones. No se puede eliminar, sólo dejar inactivo.");
      if (DbHelper.exists(session, "SELECT * FROM NotaVenta WHERE idUsuarioAgregador='" + nick + "'")) throw new AppException("El usuario registra notas de venta. No se puede eliminar, sólo dejar inactivo.");
      if (DbHelper.exists(session, "SELECT * FROM FacturaV WHERE idUsuarioAgregador='" + nick + "'")) throw new AppException("El usuario registra facturas de venta. No se puede eliminar, sólo dejar inactivo.");
      if (DbHelper.exists(session, "SELECT * FROM GuiaV WHERE idUsuarioAgregador='" + nick + "'")) throw new AppException("El usuario registra guías de despacho emitidas. No se puede eliminar, sólo dejar inactivo.");
      if (DbHelper.exists(session, "SELECT * FROM NotaCV WHERE idUsuarioAgregador='" + nick + "'")) throw new AppException("El usuario registra notas de crédito emitidas. No se puede eliminar, sólo dejar inactivo.");
      if (DbHelper.exists(session, "SELECT * FROM BoletaV WHERE idUsuarioAgregador='" + nick + "'")) throw new AppException("El usuario registra boletas. No se puede eliminar, sólo dejar inactivo.");
      if (DbHelper.exists(session, "SELECT * FROM FacturaCC WHERE idUsuarioAgregador='" + nick + "'")) throw new AppException("El usuario registra facturas-de-compra emitidas. No se puede eliminar, sólo dejar inactivo.");
      if (DbHelper.exists(session, "SELECT * FROM Pago WHERE idUsuarioAg='" + nick + "'")) throw new AppException("El usuario registra pagos de venta registrados. No se puede eliminar, sólo dejar inactivo.");
      if (DbHelper.exists(session, "SELECT * FROM PagoC WHERE idUsuarioAg='" + nick + "'")) throw new AppException("El usuario registra pagos de compra registrados. No se puede eliminar, sólo dejar inactivo.");
      if (DbHelper.exists(session, "SELECT * FROM ContactoConCliente WHERE idUsuarioAgregador='" + nick + "'")) throw new AppException("El usuario registra gestiones de contacto con cliente registrados. No se puede eliminar, sólo dejar inactivo.");
      // Child rows are deleted first, so no row keyed on the nick is left once the Usuario row is
      // gone. AutorizacionMAE is cleared whether the user appears as idUsuarioAutorizado or as
      // idUsuarioAutorizador.
      DbHelper.execute(session, "DELETE FROM UsuarioExBFD WHERE idUsuario='" + nick + "'");
      DbHelper.execute(session, "DELETE FROM AutorizacionMAE WHERE idUsuarioAutorizado='" + nick + "' OR idUsuarioAutorizador='" + nick + "'");
      DbHelper.execute(session, "DELETE FROM HoraConexion WHERE IdUsuario='" + nick + "'");
      DbHelper.execute(session, "DELETE FROM PCConexion WHERE IdUsuario='" + nick + "'");
      DbHelper.execute(session, "DELETE FROM AsignacionPermiso WHERE IdUsuario='" + nick + "'");
      DbHelper.execute(session, "DELETE FROM AccesoAListaOE WHERE IdUsuario='" + nick + "'");
      DbHelper.execute(session, "DELETE FROM AutorizaPrecioBajo WHERE IdUsuario='" + nick + "'");
      // These two deletes pass the nick as a bound parameter through the extra argument of
      // DbHelper.execute instead of concatenating it.
      DbHelper.execute(session, "DELETE FROM AccesoAStockOE WHERE IdUsuario=?", nick);
      DbHelper.execute(session, "DELETE FROM AutorizaVentaSinCredito WHERE IdUsuario=?", nick);
      DbHelper.execute(session, "DELETE FROM Usuario WHERE Nick='" + nick + "'");
      DbHelper.commit(session);
    } catch (Exception ex) {
      // An AppException, such as one of the messages above, goes to toAppException as is. Any
      // other failure, including an SQL error during the deletes, reaches the client as the
      // generic message that the user has documents and can only be made inactive.
      if (ex instanceof AppException) throw DbHelper.toAppException(session, ex);
      else throw DbHelper.toAppException(session, new AppException("El usuario registra documentos registrados.\nNo se puede eliminar. Puede ponerlo como inactivo."));
    }
  }

  /**
   * Writes both flags in one UPDATE with no WHERE clause, so every row of Valores receives them.
   * getStationVerification and getScheduleVerification read them back.
   */
  @Override
  public void setVerificationSettings(DbSession session, int checkStation, int checkSchedule) throws RemoteException, AppException {
    try {
      DbHelper.beginWrite(session);
      Permisos.check(session, 0);
      DbHelper.execute(session, "UPDATE Valores SET VerificarEstacion=" + checkStation + ", verificarHorario=" + checkSchedule);
      DbHelper.endRead(session);
    } catch (Exception ex) {
      throw DbHelper.toAppException(session, ex);
    }
  }

  /**
   * Returns VerificarEstacion from Valores through DbHelper.queryInt.
   */
  @Override
  public int getStationVerification(DbSession session) throws RemoteException, AppException {
    try {
      DbHelper.beginRead(session);
      Permisos.check(session, 0);
      int out = DbHelper.queryInt(session, "SELECT VerificarEstacion FROM Valores");
      DbHelper.endRead(session);
      return out;
    } catch (Exception ex) {
      throw DbHelper.toAppException(session, ex);
    }
  }

  /**
   * Returns VerificarHorario from Valores, the value stored by setVerificationSettings.
   */
  @Override
  public int getScheduleVerification(DbSession session) throws RemoteException, AppException {
    try {
      DbHelper.beginRead(session);
      Permisos.check(session, 0);
      int out = DbHelper.queryInt(session, "SELECT VerificarHorario FROM Valores");
      DbHelper.endRead(session);
      return out;
    } catch (Exception ex) {
      throw DbHelper.toAppException(session, ex);
    }
  }

  /**
   * Changes only the password of the session's own user: the nick comes from session.user and is
   * bound as a parameter, while the sanitized new password is placed in the SQL text. Unlike
   * updateUser, this method does not touch FechaUltModifPassword.
   */
  @Override
  public void changePassword(DbSession session, String newPassword) throws RemoteException, AppException {
    try {
      DbHelper.beginWrite(session);
      Permisos.check(session, 0);
      newPassword = Util.sanitize(newPassword);
      PreparedStatement ps = DbHelper.connection(session).prepareStatement("UPDATE Usuario SET Password='" + newPassword + "' WHERE Nick=?");
      ps.setString(1, session.user);
      ps.executeUpdate();
      ps.close();
      DbHelper.endRead(session);
    } catch (Exception ex) {
      throw DbHelper.toAppException(session, ex);
    }
  }

  /**
   * Runs without a session or permission check and scans the in-memory ServerConfig.companies
   * list. It returns the DocumentRecord objects that matchesFilter accepts, after the filter has
   * been sanitized and upper-cased.
   */
  @Override
  public Vector searchByName(String filter) throws RemoteException, AppException {
    filter = Util.sanitize(filter).toUpperCase();
    Vector companies = new Vector();
    for (int i = 0; i < ServerConfig.companies.size(); i++) {
      DocumentRecord c = (DocumentRecord) ServerConfig.companies.get(i);
      if (!matchesFilter(filter, c.name)) continue;
      companies.add(c);
    }
    return companies;
  }

  // Every entry matches; the filter is not applied.
  static boolean matchesFilter(String filter, String value) {
    return true;
  }

  /**
   * Stores each FileEntry under datos/emp_<companyRut>/logos, relative to the working directory.
   * All names are validated before anything is saved, and a name containing a backslash or slash
   * aborts the call. One bad entry therefore stops the call before any logo is written.
   */
  @Override
  public void saveLogos(DbSession session, Vector logos) throws RemoteException, AppException {
    try {
      DbHelper.beginWrite(session);
      Permisos.check(session, 0);
      for (FileEntry e : (Vector<FileEntry>) logos) {
        e.validateName();
        if (e.name.indexOf("\\") != -1 || e.name.indexOf("/") != -1) throw new AppException("Error");
      }
      String targetFolderName = "datos" + File.separator + "emp_" + session.companyRut + "" + File.separator + "logos";
      Util.createFolder(targetFolderName);
      for (FileEntry e : (Vector<FileEntry>) logos) e.saveTo(targetFolderName);
      DbHelper.endRead(session);
    } catch (Exception ex) {
      throw DbHelper.toAppException(session, ex);
    }
  }

  /**
   * Loads every entry of the company's logos folder into a FileEntry. listFiles returns null when
   * the folder does not exist or cannot be read, which yields an empty vector instead of an error.
   */
  @Override
  public Vector listLogos(DbSession session) throws RemoteException, AppException {
    try {
      DbHelper.beginWrite(session);
      Permisos.check(session, 0);
      File logosFolder = new File("datos" + File.separator + "emp_" + session.companyRut + "" + File.separator + "logos");
      Vector logos = new Vector();
      File[] files = logosFolder.listFiles();
      if (files != null) {
        for (File f : files) {
          FileEntry entry = new FileEntry();
          entry.loadFrom(f);
          logos.add(entry);
        }
      }
      DbHelper.endRead(session);
      return logos;
    } catch (Exception ex) {
      throw DbHelper.toAppException(session, ex);
    }
  }

  /**
   * Resolves a low-price authorization code to the nick behind it. It first matches the code
   * against the clavePreciosBajos of active users. Only if that finds nothing and
   * CodeValidator.validate accepts the code does it look for a SolicitudPB request with that
   * claveAut and a reviewer. Column 1 is read from whichever ResultSet matched, and null means
   * neither source matched.
   */
  @Override
  public String findLowPriceAuthorizer(DbSession session, String code) throws RemoteException, AppException {
    try {
      DbHelper.beginWrite(session);
      Permisos.check(session, 0);
      code = Util.sanitize(code);
      Statement st = DbHelper.createStatement(session);
      ResultSet rs = st.executeQuery("SELECT nick FROM Usuario WHERE clavePreciosBajos='" + code + "' AND inactivo=0");
      boolean found = rs.next();
      if (!found && CodeValidator.validate(code, 1)) {
        rs.close();
        // claveAut is compared to the code without quotes, and this query runs only for codes that
        // CodeValidator.validate accepted.
        rs = st.executeQuery("SELECT a.idUsuarioRevisador FROM SolicitudPB a WHERE a.claveAut=" + code + " AND a.idUsuarioRevisador IS NOT NULL");
        found = rs.next();
      }
      if (!found) {
        st.close();
        DbHelper.endRead(session);
        return null;
      }
      String user = rs.getString(1);
      st.close();
      DbHelper.endRead(session);
      return user;
    } catch (Exception ex) {
      throw DbHelper.toAppException(session, ex);
    }
  }

  /**
   * Unlike findLowPriceAuthorizer, there is no fixed per-user code. A code rejected by
   * CodeValidator.validate returns null at once. Otherwise the method returns the reviewer of the
   * matching SolicitudVentaSinCredito request, or null when no such request has a reviewer.
   */
  @Override
  public String findNoCreditSaleAuthorizer(DbSession session, String code) throws RemoteException, AppException {
    try {
      DbHelper.beginWrite(session);
      Permisos.check(session, 0);
      code = Util.sanitize(code);
      if (!CodeValidator.validate(code, 1)) {
        DbHelper.endRead(session);
        return null;
      }
      Statement st = DbHelper.createStatement(session);
      ResultSet rs = st.executeQuery("SELECT a.idUsuarioRevisador FROM SolicitudVentaSinCredito a WHERE a.claveAut=" + code + " AND a.idUsuarioRevisador IS NOT NULL");
      if (!rs.next()) {
        st.close();
        DbHelper.endRead(session);
        return null;
      }
      String user = rs.getString(1);
      st.close();
      DbHelper.endRead(session);
      return user;
    } catch (Exception ex) {
      throw DbHelper.toAppException(session, ex);
    }
  }
}
