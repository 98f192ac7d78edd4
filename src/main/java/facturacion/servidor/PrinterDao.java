/*
 * Reads and maintains printer records in the Impresora table and the print-encoding records in
 * CodImp that printers refer to by id. Each public method opens a read or write section on the
 * DbSession, runs Permisos.check, calls a static helper and then ends the section with endRead or
 * commit. Any exception goes through handleError, and the result is thrown. The static helpers
 * work on the session's connection directly and never open or end a section themselves. Text
 * values are bound as string parameters through prepare, while numeric fields are concatenated
 * straight into the SQL.
 */
package facturacion.servidor;

import static reutil.DbUtil.beginRead;
import static reutil.DbUtil.beginWrite;
import static reutil.DbUtil.commit;
import static reutil.DbUtil.endRead;
import static reutil.DbUtil.execute;
import static reutil.DbUtil.exists;
import static reutil.DbUtil.getConnection;
import static reutil.DbUtil.handleError;
import static reutil.DbUtil.newStatement;
import static reutil.DbUtil.nextId;
import static reutil.DbUtil.open;
import static reutil.DbUtil.queryRows;

import facturacion.ent.DocumentType;
import facturacion.ent.PrintProfile;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;
import reutil.AppException;
import reutil.CodImp;
import reutil.DbSession;
import reutil.Permisos;
import reutil.Printer;

/**
 * Holds no fields; every method takes the DbSession it works on, so one instance can serve any
 * number of sessions.
 */
public class PrinterDao {
  /**
   * Returns all printers ordered by name; the Vector is empty when the table has no rows.
   */
  public Vector listPrinters(DbSession s) throws AppException {
    try {
      beginRead(s);
      Permisos.check(s, 0);
      Vector output = queryPrinters(s);
      endRead(s);
      return output;
    } catch (Exception ex) {
      throw handleError(s, ex);
    }
  }

  /**
   * Builds one Printer per row. For each nonzero encoding id it calls queryCode, which runs a
   * second statement on the same connection while this result set is still open. Example: a row
   * with idCodImp=3 and idCodImpLibros NULL gets codImp loaded from CodImp id 3 and leaves
   * codImpLibros at the Printer default.
   */
  static Vector queryPrinters(DbSession s) throws SQLException {
    Statement stmt = newStatement(s);
    ResultSet rs = stmt.executeQuery("SELECT * FROM Impresora " +
      "ORDER BY Nombre");
    Vector output = new Vector();
    while (rs.next()) {
      Printer prt = new Printer();
      prt.id = rs.getInt("id");
      prt.nombre = rs.getString("nombre");
      prt.descripcion = rs.getString("descripcion");
      prt.direccionUnica = rs.getString("direccionUnica");
      prt.modoMilimetrico = rs.getInt("modoMilimetrico");
      int aux = rs.getInt("idCodImp");
      // getInt returns 0 for SQL NULL, so 0 is read as "no encoding". A CodImp row whose id is 0
      // would never be attached.
      if (aux != 0) prt.codImp = queryCode(s, aux);
      aux = rs.getInt("idCodImpLibros");
      if (aux != 0) prt.codImpLibros = queryCode(s, aux);
      prt.ff = rs.getInt("ff");
      prt.fuente = rs.getString("fuente");
      prt.porteLetra = rs.getInt("porteLetra");
      prt.ajusteED = rs.getInt("ajusteED");
      prt.ajusteX = rs.getInt("ajusteX");
      prt.ajusteY = rs.getInt("ajusteY");
      output.add(prt);
    }
    // Closing the statement also closes rs, so this runs only after the loop has copied every row.
    stmt.close();
    return output;
  }

  public Printer getPrinter(DbSession s, int prtId) throws AppException {
    try {
      beginRead(s);
      Permisos.check(s, 0);
      Printer output = queryPrinter(s, prtId);
      endRead(s);
      return output;
    } catch (Exception ex) {
      throw handleError(s, ex);
    }
  }

  /**
   * Uses the same column mapping as queryPrinters but for one id. Returns null when no row
   * matches, and closes the statement on both paths.
   */
  static Printer queryPrinter(DbSession s, int prtId) throws SQLException {
    Statement stmt = getConnection(s).createStatement(
      ResultSet.TYPE_SCROLL_INSENSITIVE,
      ResultSet.CONCUR_READ_ONLY);
    ResultSet rs = stmt.executeQuery("SELECT * FROM Impresora " +
      "WHERE id=" + prtId + "");
    if (! rs.next()) {
      stmt.close();
      return null;
    }
    Printer prt = new Printer();
    prt.id = rs.getInt("id");
    prt.nombre = rs.getString("nombre");
    prt.descripcion = rs.getString("descripcion");
    prt.direccionUnica = rs.getString("direccionUnica");
    prt.modoMilimetrico = rs.getInt("modoMilimetrico");
    int aux = rs.getInt("idCodImp");
    if (aux != 0) prt.codImp = queryCode(s, aux);
    aux = rs.getInt("idCodImpLibros");
    if (aux != 0) prt.codImpLibros = queryCode(s, aux);
    prt.ff = rs.getInt("ff");
    prt.fuente = rs.getString("fuente");
    prt.porteLetra = rs.getInt("porteLetra");
    prt.ajusteED = rs.getInt("ajusteED");
    prt.ajusteX = rs.getInt("ajusteX");
    prt.ajusteY = rs.getInt("ajusteY");
    stmt.close();
    return prt;
  }

  public String getPrinterName(DbSession s, int prtId) throws AppException {
    try {
      beginRead(s);
      Permisos.check(s, 0);
      String output = queryPrinterName(s, prtId);
      endRead(s);
      return output;
    } catch (Exception ex) {
      throw handleError(s, ex);
    }
  }

  /**
   * Reads only the nombre column. A missing printer and a stored NULL name both come back as null.
   */
  static String queryPrinterName(DbSession s, int prtId) throws SQLException {
    Statement stmt = getConnection(s).createStatement(
      ResultSet.TYPE_SCROLL_INSENSITIVE,
      ResultSet.CONCUR_READ_ONLY);
    ResultSet rs = stmt.executeQuery("SELECT nombre FROM Impresora " +
      "WHERE id=" + prtId + "");
    if (! rs.next()) {
      stmt.close();
      return null;
    }
    String output = rs.getString("nombre");
    stmt.close();
    return output;
  }

  /**
   * validate runs inside the write section, so a validation failure also passes through
   * handleError. Returns the id that insertPrinter assigned.
   */
  public int addPrinter(DbSession s, Printer printer) throws AppException {
    try {
      beginWrite(s);
      Permisos.check(s, 0);
      printer.validate();
      int output = insertPrinter(s, printer);
      commit(s);
      return output;
    } catch (Exception ex) {
      throw handleError(s, ex);
    }
  }

  /**
   * The INSERT leaves out the encoding columns. They are set by separate UPDATEs only when the
   * Printer carries an encoding; otherwise they keep whatever the table gives a new row.
   */
  static int insertPrinter(DbSession s, Printer prt)
    throws SQLException, AppException
  {
    // The id is written into prt before the name check, so a Printer that is refused for a
    // duplicate name still comes back holding the new id.
    prt.id = nextId(s, "Impresora");
    if (existsRow(s, "SELECT ID FROM Impresora WHERE Nombre=?",
      new String[] { prt.nombre }))
    {
      throw new AppException("YA EXISTE una impresora con ese NOMBRE, " +
        "no se puede agregar.");
    }
    executeUpdate(s, "INSERT INTO Impresora " +
      "(id, nombre, descripcion, direccionUnica, " +
      "modoMilimetrico, ff, fuente, porteLetra, " +
      "ajusteED, ajusteX, ajusteY) " +
      "VALUES (" + prt.id + ", ?, ?, ?, " +
      prt.modoMilimetrico + ", " + prt.ff + ", ?, " +
      prt.porteLetra + ", " + prt.ajusteED + ", " + prt.ajusteX + ", " +
      prt.ajusteY + ")",
      new String[] { prt.nombre, prt.descripcion, prt.direccionUnica,
        prt.fuente });
    // Only the encoding's id is stored; the CodImp object is not inserted here, so it must already
    // exist in CodImp.
    if (prt.codImp != null)
      execute(s, "UPDATE Impresora SET idCodImp=" + prt.codImp.id + " " +
        "WHERE Id=" + prt.id + "");
    if (prt.codImpLibros != null)
      execute(s, "UPDATE Impresora SET idCodImpLibros=" + prt.codImpLibros.id + " " +
        "WHERE Id=" + prt.id + "");
    return prt.id;
  }

  /**
   * The name check excludes the printer's own row (Id<>id), so saving a printer under its current
   * name passes. Unlike insert, both encoding columns are always rewritten. The row count from the
   * UPDATE is ignored, so an id with no row makes no change and raises no error.
   */
  public void updatePrinter(DbSession s, Printer printer) throws AppException {
    try {
      beginWrite(s);
      Permisos.check(s, 0);
      printer.validate();
      if (existsRow(s, "SELECT ID FROM Impresora WHERE Id<>" + printer.id + " AND " +
        "Nombre=?", new String[] { printer.nombre }))
      {
        throw new AppException("YA EXISTE otra impresora con ese NOMBRE, " +
          "no se puede modificar.");
      }
      executeUpdate(s, "UPDATE Impresora " +
        "SET nombre=?, " +
        "descripcion=?, " +
        "direccionUnica=?, " +
        "modoMilimetrico=" + printer.modoMilimetrico + ", " +
        "ff=" + printer.ff + ", " +
        "fuente=?, " +
        "porteLetra=" + printer.porteLetra + ", " +
        "ajusteED=" + printer.ajusteED + ", " +
        "ajusteX=" + printer.ajusteX + ", " +
        "ajusteY=" + printer.ajusteY + " " +
        "WHERE id=" + printer.id + "",
        new String[] { printer.nombre, printer.descripcion, printer.direccionUnica,
          printer.fuente });
      // A null codImp writes NULL. queryPrinter reads that back as 0 and so leaves the field
      // unset, which clears the previous link.
      if (printer.codImp != null)
        execute(s, "UPDATE Impresora SET idCodImp=" + printer.codImp.id + " " +
          "WHERE Id=" + printer.id + "");
      else
        execute(s, "UPDATE Impresora SET idCodImp=NULL " +
          "WHERE Id=" + printer.id + "");
      if (printer.codImpLibros != null)
        execute(s, "UPDATE Impresora SET idCodImpLibros=" + printer.codImpLibros.id + " " +
          "WHERE Id=" + printer.id + "");
      else
        execute(s, "UPDATE Impresora SET idCodImpLibros=NULL " +
          "WHERE Id=" + printer.id + "");
      commit(s);
    } catch (Exception ex) {
      throw handleError(s, ex);
    }
  }

  /**
   * Refuses to remove the last printer. It then repoints print profiles away from prtId, and
   * refuses again if any profile still uses it. The DELETE and commit are reached only when both
   * checks pass.
   */
  public void deletePrinter(DbSession s, int prtId) throws AppException {
    try {
      beginWrite(s);
      Permisos.check(s, 0);
      Vector v = queryRows(s, "SELECT id FROM Impresora");
      // The count covers the whole table, not prtId alone. With exactly one row the call refuses
      // even if prtId names no printer; with two or more rows it continues.
      if (v.size() == 1) {
        throw new AppException("Debe haber registrada al menos una " +
          "impresora. No se puede eliminar.");
      }
      // Profiles that used this printer fall back to their "otros" printer
      execute(s, "UPDATE perfilImpresion " +
        "SET idImpresoraOD=idImpresoraOtros " +
        "WHERE idImpresoraOD=" + prtId + "");
      // Like the OD column, the LC and LV columns that name prtId are set to each profile's
      // idImpresoraOtros. A profile whose idImpresoraOtros is prtId itself still points at it
      // afterwards.
      execute(s, "UPDATE perfilImpresion " +
        "SET idImpresoraLC=idImpresoraOtros " +
        "WHERE idImpresoraLC=" + prtId + "");
      execute(s, "UPDATE perfilImpresion " +
        "SET idImpresoraLV=idImpresoraOtros " +
        "WHERE idImpresoraLV=" + prtId + "");
      // Each element is cast to PrintProfile, so the list must hold PrintProfile objects.
      // usesPrinter decides which references count, including any that the three UPDATEs above do
      // not touch.
      v = PrintProfileService.listProfileIds(s, DocumentType.PRINT_PROFILE);
      Enumeration e = v.elements();
      while (e.hasMoreElements()) {
        PrintProfile prf = (PrintProfile) e.nextElement();
        if (prf.usesPrinter(prtId)) {
          throw new AppException("La impresora se menciona en alg\u00fan perfil " +
            "de impresi\u00f3n, no se puede eliminar.");
        }
      }
      // Reached only when no profile reports the printer in use.
      execute(s, "DELETE FROM Impresora WHERE Id=" + prtId + "");
      commit(s);
    } catch (Exception ex) {
      throw handleError(s, ex);
    }
  }

  /**
   * queryCodes fills only id, nombre and obs. Callers that need the full encoding must fetch it
   * through getCode.
   */
  public Vector listCodes(DbSession s) throws AppException {
    try {
      beginRead(s);
      Permisos.check(s, 0);
      Vector output = queryCodes(s);
      endRead(s);
      return output;
    } catch (Exception ex) {
      throw handleError(s, ex);
    }
  }

  /**
   * Returns encodings ordered by name, with every other CodImp field left at its default.
   */
  static Vector queryCodes(DbSession s) throws SQLException {
    Statement stmt = getConnection(s).createStatement(
      ResultSet.TYPE_SCROLL_INSENSITIVE,
      ResultSet.CONCUR_READ_ONLY);
    ResultSet rs = stmt.executeQuery("SELECT * FROM CodImp " +
      "ORDER BY Nombre");
    Vector output = new Vector();
    while (rs.next()) {
      CodImp cod = new CodImp();
      cod.id = rs.getInt("id");
      cod.nombre = rs.getString("nombre");
      cod.obs = rs.getString("obs");
      output.add(cod);
    }
    stmt.close();
    return output;
  }

  /**
   * Runs without a Permisos.check call. Returns null when no encoding has that id.
   */
  public CodImp getCode(DbSession s, int cdId) throws AppException {
    try {
      beginRead(s);
      CodImp output = queryCode(s, cdId);
      endRead(s);
      return output;
    } catch (Exception ex) {
      throw handleError(s, ex);
    }
  }

  /**
   * Maps every CodImp column, including the CE column into the ce field. Returns null when the id
   * has no row, closing the statement on both paths.
   */
  static CodImp queryCode(DbSession s, int cdId) throws SQLException {
    Statement stmt = getConnection(s).createStatement(
      ResultSet.TYPE_SCROLL_INSENSITIVE,
      ResultSet.CONCUR_READ_ONLY);
    ResultSet rs = stmt.executeQuery("SELECT * FROM CodImp " +
      "WHERE id=" + cdId + "");
    if (! rs.next()) {
      stmt.close();
      return null;
    }
    CodImp c = new CodImp();
    c.id = rs.getInt("id");
    c.nombre = rs.getString("nombre");
    c.pitch = rs.getInt("pitch");
    c.cols = rs.getInt("cols");
    c.interlineadoLineas = rs.getInt("interlineadoLineas");
    c.interlineadoPulgadas = rs.getInt("interlineadoPulgadas");
    c.sensorPapel = rs.getInt("sensorPapel");
    c.fuente = rs.getString("fuente");
    c.porteLetra = rs.getInt("porteLetra");
    c.codigosIni = rs.getString("codigosIni");
    c.ce = rs.getString("CE");
    c.codigosCE = rs.getString("codigosCE");
    c.obs = rs.getString("obs");
    stmt.close();
    return c;
  }

  /**
   * Validates inside the write section and returns the id assigned by insertCode.
   */
  public int addCode(DbSession s, CodImp cod) throws AppException {
    try {
      beginWrite(s);
      Permisos.check(s, 0);
      cod.validate();
      int output = insertCode(s, cod);
      commit(s);
      return output;
    } catch (Exception ex) {
      throw handleError(s, ex);
    }
  }

  /**
   * The name check runs before nextId here. A refused CodImp therefore keeps its old id, unlike
   * insertPrinter, which assigns the id first.
   */
  static int insertCode(DbSession s, CodImp cod)
    throws SQLException, AppException
  {
    if (existsRow(s, "SELECT Nombre FROM CodImp " +
      "WHERE Nombre=?", new String[] { cod.nombre }))
    {
      throw new AppException("YA EXISTE una codificaci\u00f3n con ese NOMBRE. " +
        "No se puede agregar.");
    }
    cod.id = nextId(s, "CodImp");
    // The six ? marks are filled in order by nombre, fuente, codigosIni, ce, codigosCE and obs.
    // The array order must match the column order exactly.
    executeUpdate(s, "INSERT INTO CodImp (id, nombre, pitch, " +
      "cols, interlineadoLineas, interlineadoPulgadas, sensorPapel, " +
      "fuente, porteLetra, codigosIni, CE, codigosCE, obs) VALUES (" +
      cod.id + ", ?, " + cod.pitch + ", " +
      cod.cols + ", " + cod.interlineadoLineas + ", " +
      cod.interlineadoPulgadas + ", " + cod.sensorPapel + ", " +
      "?, " + cod.porteLetra + ", ?, " +
      "?, ?, ?)",
      new String[] { cod.nombre, cod.fuente, cod.codigosIni, cod.ce,
        cod.codigosCE, cod.obs });
    return cod.id;
  }

  /**
   * Binds params[i] to position i+1 because JDBC parameter positions start at 1. Example:
   * {"A","B"} sets position 1 to A and position 2 to B. The caller owns the returned statement and
   * must close it.
   */
  private static PreparedStatement prepare(DbSession s, String sql,
    String[] params) throws SQLException
  {
    PreparedStatement ps = getConnection(s).prepareStatement(sql);
    for (int i = 0; i < params.length; i++) ps.setString(i + 1, params[i]);
    return ps;
  }

  /**
   * True when the query yields at least one row. The finally block closes the statement even if
   * execution throws.
   */
  private static boolean existsRow(DbSession s, String sql, String[] params)
    throws SQLException
  {
    PreparedStatement ps = prepare(s, sql, params);
    try {
      return ps.executeQuery().next();
    } finally {
      ps.close();
    }
  }

  /**
   * Returns the affected row count; no caller in this class reads it.
   */
  private static int executeUpdate(DbSession s, String sql, String[] params)
    throws SQLException
  {
    PreparedStatement ps = prepare(s, sql, params);
    try {
      return ps.executeUpdate();
    } finally {
      ps.close();
    }
  }

  /**
   * The duplicate check excludes the record's own id, so keeping the current name is allowed. As
   * with printers, an id with no row updates nothing without error.
   */
  public void updateCode(DbSession s, CodImp cod) throws AppException {
    try {
      beginWrite(s);
      Permisos.check(s, 0);
      cod.validate();
      // The name is bound as a parameter, while the id is concatenated into the SQL.
      if (existsRow(s, "SELECT Nombre FROM CodImp WHERE Nombre=? " +
        "AND Id<>" + cod.id, new String[] { cod.nombre })) {
        throw new AppException("YA EXISTE otra codificaci\u00f3n con ese " +
          "NOMBRE. No se puede modificar.");
      }
      executeUpdate(s, "UPDATE CodImp SET nombre=?, " +
        "pitch=" + cod.pitch + ", " +
        "cols=" + cod.cols + ", " +
        "interlineadoLineas=" + cod.interlineadoLineas + ", " +
        "interlineadoPulgadas=" + cod.interlineadoPulgadas + ", " +
        "sensorPapel=" + cod.sensorPapel + ", " +
        "fuente=?, " +
        "porteLetra=" + cod.porteLetra + ", " +
        "codigosIni=?, " +
        "CE=?, " +
        "codigosCE=?, " +
        "obs=? " +
        "WHERE id=" + cod.id + "",
        new String[] { cod.nombre, cod.fuente, cod.codigosIni, cod.ce,
          cod.codigosCE, cod.obs });
      commit(s);
    } catch (Exception ex) {
      throw handleError(s, ex);
    }
  }

  /**
   * Refuses when any printer refers to the encoding through either idCodImp or idCodImpLibros;
   * otherwise it deletes the CodImp row.
   */
  public void deleteCode(DbSession s, int cdId) throws AppException {
    try {
      open(s);
      Permisos.check(s, 0);
      if (exists(s, "SELECT id FROM Impresora " +
        "WHERE idCodImp=" + cdId + " OR idCodImpLibros=" + cdId + ""))
      {
        throw new AppException("La codificaci\u00f3n est\u00e1 siendo usada " +
          "en al menos una impresora. No se puede eliminar.");
      }
      // Reached only after the usage check finds no printer that refers to this encoding.
      execute(s, "DELETE FROM CodImp WHERE Id=" + cdId + "");
      endRead(s);
    } catch (Exception ex) {
      throw handleError(s, ex);
    }
  }
}
