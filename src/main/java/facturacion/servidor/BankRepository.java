/*
 * Reads and maintains rows of the Banco table: a filtered list, lookups by id, name or code, and
 * insert, update and delete. Each public method opens a read or a transaction on the session
 * through DbHelper, checks permission, does its work and commits. Any exception goes to
 * DbHelper.handleException, and whatever that returns is thrown. The package-visible static query
 * methods have no begin or commit of their own, so they run inside whatever read or transaction
 * the caller already opened, and the public lookups are thin wrappers around them. Checks before
 * each insert or update keep names unique, and non-empty codes unique too.
 */
package facturacion.servidor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.BankRecord;
import facturacion.ent.DocumentType;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.Util;

public class BankRepository {

   /**
    * Builds a parameterised statement on the session's connection. A plain statement from DbHelper
    * is used only to reach its Connection and is then closed; under JDBC this does not close the
    * connection itself.
    */
   private static PreparedStatement prepareStatement(DbSession sesion, String sql) throws SQLException {
      Statement st = DbHelper.createStatement(sesion);
      Connection con = st.getConnection();
      st.close();
      return con.prepareStatement(sql);
   }

   /**
    * Returns true when the query, with its single placeholder bound to valor, yields at least one
    * row. Closing the statement in finally also closes that result set under JDBC, both when a row
    * is found and when the query fails.
    */
   private static boolean existsWithValue(DbSession sesion, String sql, String valor) throws SQLException {
      PreparedStatement ps = prepareStatement(sesion, sql);
      try {
         ps.setString(1, valor);
         return ps.executeQuery().next();
      } finally {
         ps.close();
      }
   }

   public DataTable bankListReport(DbSession sesion, int intTipoBanco) throws AppException {
      DataTable tabla;

      try {
         DbHelper.beginRead(sesion);
         Permisos.checkPermission(sesion, 0);

         tabla = queryBankList(sesion, intTipoBanco);

         DbHelper.commit(sesion); //commit implicito
         return tabla;

      } catch (Exception e) {
         throw DbHelper.handleException(sesion, e);
      }
   }

   /**
    * Returns rows of code, name and id, ordered by name. DocumentType.ONLY_ACTIVE keeps inactivo=0
    * and ONLY_INACTIVE keeps inactivo=1; any other value adds no WHERE, so every bank is listed.
    */
   static DataTable queryBankList(DbSession sesion, int intTipoBanco) throws SQLException {
      Statement stQuery;
      ResultSet rs;
      DataTable tabla;
      Vector registro;
      int idBanco;
      String sql;

      tabla = new DataTable();

      stQuery = DbHelper.createStatement(sesion);

      sql = "SELECT a.id, a.codigo, a.nombre FROM Banco a ";
      if (intTipoBanco == DocumentType.ONLY_ACTIVE) // solo Activos
            {
         sql += "WHERE a.inactivo=0 ";
      } else if (intTipoBanco == DocumentType.ONLY_INACTIVE) // solo Inactivos
            {
         sql += "WHERE a.inactivo=1 ";
      }

      // Each WHERE fragment ends in a space, so ORDER BY can be appended directly.
      rs = stQuery.executeQuery(sql + "ORDER BY nombre");
      while (rs.next()) {
         registro = new Vector();
         idBanco = rs.getInt("id");

         // The bank with id 0 is never listed, whatever the filter.
         if (idBanco == 0) {
            continue;
         }

         registro.add(rs.getString("codigo"));
         registro.add(rs.getString("nombre"));
         registro.add(idBanco);

         tabla.addRow(registro);
      }
      
      stQuery.close();

      // The id at index 2 becomes the key column, which is why only two titles are given; the name
      // column links to Banco.nombre through that id.
      tabla.setKeyColumn(2, "Id");
      tabla.setColumnTitles(new String[]{"Código", "Nombre"});
      tabla.setColumnLink(1, "Banco.nombre", "id");
      
      return tabla;
   }

   public BankRecord findBankById(DbSession sesion, int idBanco) throws AppException {
      BankRecord banco;
      try {
         DbHelper.beginRead(sesion);
         Permisos.checkPermission(sesion, 0);

         banco = queryBankById(sesion, idBanco);

         DbHelper.commit(sesion); //commit implicito
         return banco;

      } catch (Exception e) {
         throw DbHelper.handleException(sesion, e);
      }
   }

   /**
    * Returns null when no row has that id. The record's id is taken from the argument rather than
    * from the row, and inactive keeps the raw integer flag.
    */
   static BankRecord queryBankById(DbSession sesion, int idBanco) throws SQLException {
      Statement stQuery;
      ResultSet rs;
      BankRecord banco;

      stQuery = DbHelper.createStatement(sesion);

      rs = stQuery.executeQuery("SELECT * FROM Banco WHERE Id=" + idBanco);
      if (!rs.next()) {
         stQuery.close();
         return null;
      }
      banco = new BankRecord();
      banco.id = idBanco;
      banco.code = rs.getString("Codigo");
      banco.name = rs.getString("Nombre");
      banco.inactive = rs.getInt("Inactivo");

      stQuery.close();
      return banco;
   }

   public String bankNameById(DbSession sesion, int idBanco) throws AppException {
      String nombre;
      try {
         DbHelper.beginRead(sesion);
         Permisos.checkPermission(sesion, 0);

         nombre = queryBankName(sesion, idBanco);

         DbHelper.commit(sesion); //commit implicito
         return nombre;

      } catch (Exception e) {
         throw DbHelper.handleException(sesion, e);
      }
   }

   /**
    * Returns null when no bank has that id, so callers must tell a missing bank apart from a named
    * one.
    */
   static String queryBankName(DbSession sesion, int idBanco) throws SQLException {
      Statement stQuery;
      ResultSet rs;
      String nombre;

      stQuery = DbHelper.createStatement(sesion);
      rs = stQuery.executeQuery("SELECT Nombre FROM Banco WHERE id=" + idBanco);
      if (!rs.next()) {
         stQuery.close();
         return null;
      }
      nombre = rs.getString("Nombre");

      stQuery.close();
      return nombre;
   }

   public String bankCodeById(DbSession sesion, int idBanco) throws AppException {
      String code;
      try {
         DbHelper.beginRead(sesion);
         Permisos.checkPermission(sesion, 0);

         code = queryBankCode(sesion, idBanco);

         DbHelper.commit(sesion); //commit implicito
         return code;

      } catch (Exception e) {
         throw DbHelper.handleException(sesion, e);
      }
   }

   /**
    * Same pattern as queryBankName for the codigo column: null when the id matches no row.
    */
   static String queryBankCode(DbSession sesion, int idBanco) throws SQLException {
      Statement stQuery;
      ResultSet rs;
      String code;

      stQuery = DbHelper.createStatement(sesion);
      rs = stQuery.executeQuery("SELECT codigo FROM Banco WHERE id=" + idBanco);
      if (!rs.next()) {
         stQuery.close();
         return null;
      }
      code = rs.getString("codigo");

      stQuery.close();
      return code;
   }

   /**
    * Looks up a bank by exact name with a bound parameter and returns -1 when none matches. Only
    * the first matching row is read.
    */
   static int queryBankIdByName(DbSession sesion, String bankName) throws SQLException {
      PreparedStatement stQuery;
      ResultSet rs;
      int idBanco;

      stQuery = prepareStatement(sesion, "SELECT id FROM Banco WHERE nombre=?");
      stQuery.setString(1, bankName);
      rs = stQuery.executeQuery();
      if (!rs.next()) {
         stQuery.close();
         return -1;
      }
      idBanco = rs.getInt("id");

      stQuery.close();
      return idBanco;
   }

   public BankRecord findBankByCode(DbSession sesion, String sCodigo) throws AppException {
      int idBanco;
      PreparedStatement stQuery;
      ResultSet rs;
      BankRecord banco;
      try {
         DbHelper.beginRead(sesion);
         Permisos.checkPermission(sesion, 0);

         // The incoming code passes through Util.normalizeText before it is compared with stored
         // codes.
         sCodigo = Util.normalizeText(sCodigo);

         stQuery = prepareStatement(sesion, "SELECT Id FROM Banco "
               + "WHERE Codigo=?");
         stQuery.setString(1, sCodigo);
         rs = stQuery.executeQuery();
         // The not-found path also commits, so the read opened by beginRead is closed before null
         // is returned.
         if (!rs.next()) {
            stQuery.close();
            DbHelper.commit(sesion);
            return null;
         }
         idBanco = rs.getInt("Id");
         stQuery.close();

         // The full record is then loaded by id through queryBankById, within the same read.
         banco = queryBankById(sesion, idBanco);

         DbHelper.commit(sesion);
         return banco;

      } catch (Exception e) {
         throw DbHelper.handleException(sesion, e);
      }
   }

   public void updateBank(DbSession sesion, BankRecord banco) throws AppException {
      try {
         DbHelper.beginTransaction(sesion);
         Permisos.checkPermission(sesion, 0);

         // normalize runs before the checks, so the uniqueness queries and the UPDATE all see the
         // same name and code.
         banco.normalize();
         
         // si cambiaron el nombre, debe ser distinto a todos los demás nombres
         if (existsWithValue(sesion, "SELECT * FROM Banco WHERE Nombre=? AND Id<>" + banco.id, banco.name)) {
            throw new AppException("YA EXISTE otro Banco con ese NOMBRE. No se puede modificar.");
         }
         
         // An empty code skips the check, so any number of banks may share an empty code. In both
         // checks the Id<> clause leaves the bank itself out: saving bank 5 under its own
         // unchanged name passes, while a name already held by bank 8 is rejected.
         if (banco.code.length() != 0) {
            // verificar que el codigo sea distinto
            if (existsWithValue(sesion, "SELECT * FROM Banco WHERE Codigo=? AND Id<>" + banco.id, banco.code)) {
               throw new AppException("YA EXISTE otro Banco con ese CÓDIGO. No se puede modificar.");
            }
         }
         
         // The two strings go through placeholders, while Inactivo and Id, both numbers, are
         // written straight into the SQL text.
         PreparedStatement psUpdate = prepareStatement(sesion, "UPDATE Banco SET Codigo=?, Nombre=?, "
               + "Inactivo=" + banco.inactive + " "
               + "WHERE Id=" + banco.id);
         try {
            psUpdate.setString(1, banco.code);
            psUpdate.setString(2, banco.name);
            psUpdate.executeUpdate();
         } finally {
            psUpdate.close();
         }

         // A rejection thrown above skips this commit and goes to handleException instead.
         DbHelper.commit(sesion);

      } catch (Exception e) {
         throw DbHelper.handleException(sesion, e);
      }

   }

   /**
    * Returns the new id and also stores it in banco.id, so the caller's record matches the
    * inserted row.
    */
   public int insertBank(DbSession sesion, BankRecord banco) throws AppException {
      int id;
      try {
         DbHelper.beginTransaction(sesion);
         Permisos.checkPermission(sesion, 0);

         banco.normalize();
         
         // Unlike updateBank, no Id filter is needed here, because the new bank has no row yet.
         if (existsWithValue(sesion, "SELECT * FROM Banco WHERE Nombre=?", banco.name)) {
            throw new AppException("YA EXISTE un Banco con ese NOMBRE. No se puede agregar.");
         }
         
         // verificar que el código sea distinto, si se ingresó uno
         if (banco.code.length() != 0) {
           if (existsWithValue(sesion, "SELECT * FROM Banco WHERE Codigo=?", banco.code)) {
              throw new AppException("YA EXISTE otro Banco con ese CÓDIGO. No se puede agregar.");
           }
         }
         
         // The id is taken only after both uniqueness checks pass, so a rejected insert never
         // calls nextId.
         id = DbHelper.nextId(sesion, "Banco");
         banco.id = id;

         // Column order here is Nombre then Codigo, so placeholder 1 binds the name and 2 binds
         // the code, the reverse of the UPDATE.
         PreparedStatement psInsert = prepareStatement(sesion, "INSERT INTO Banco (Id, Nombre, Codigo, Inactivo) "
               + "VALUES (" + id + ", ?, ?, " + banco.inactive + ")");
         try {
            psInsert.setString(1, banco.name);
            psInsert.setString(2, banco.code);
            psInsert.executeUpdate();
         } finally {
            psInsert.close();
         }

         DbHelper.commit(sesion); //commit implicito
         return id;

      } catch (Exception e) {
         throw DbHelper.handleException(sesion, e);
      }
   }

   /**
    * Refuses deletion while any received payment, issued payment or company account points at the
    * bank. The three checks and the DELETE run in one transaction.
    */
   public void deleteBank(DbSession sesion, int idBanco) throws AppException {
      try {
         DbHelper.beginTransaction(sesion);
         Permisos.checkPermission(sesion, 0);

         // Verificar si estan asociados en Pagos recibidos
         if (DbHelper.exists(sesion, "SELECT * FROM Pago WHERE IdBanco=" + idBanco)) {
            throw new AppException("Hay cheques recibidos asociados al Banco. No se puede eliminar.");
         }

         // Verificar si estan asociados en Pagos emitidos
         if (DbHelper.exists(sesion, "SELECT * FROM PagoC WHERE IdBancoDest=" + idBanco)) {
            throw new AppException("Hay cheques emitidos asociados al Banco. No se puede eliminar.");
         }

         // Verificar si estan asociados en la cuentaPropia( del banco)
         if (DbHelper.exists(sesion, "SELECT * FROM CuentaPropia WHERE IdBanco=" + idBanco)) {
            throw new AppException("Hay cuentas bancarias de la empresa asociadas al Banco. No se puede eliminar.");
         }

         // An id with no row deletes nothing, and this code raises no error for that case.
         DbHelper.executeUpdate(sesion, "DELETE FROM Banco WHERE Id=" + idBanco);

         DbHelper.commit(sesion); //commit
      } catch (Exception e) {
         throw DbHelper.handleException(sesion, e);
      }
   }
}
