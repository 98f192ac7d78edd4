package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import facturacion.ent.Semana;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;

/** Atiende las peticiones acerca de las Semanas. */
public class SemanaService {


  /**
   * Devuelve una tabla con un resumen de los registros
   * @param estado  Filtro por estado (0 = todos)
   * @param anio  Filtro por año de la fecha final (0 = todos)
   * @return  Una tabla. El primer campo es el ID, el resto de campos están en el mismo orden en que se mostrarán en la tabla
   * @throws AppException
   */
  public DataTable listar(DbSession oSession, int estado, int anio)
      throws AppException {
    try {
      // Inicio de operaciones con la BDD
      DbHelper.beginRead(oSession);
      // Verificar permisos
      Permisos.check(oSession, 0);

      // "a.id>0" leaves out rows with id zero or below. It also lets every optional filter begin
      // with AND.
      String s2 =
          "SELECT a.id, a.fechaIni, a.fechaFin, a.estado, a.obs FROM Semana a WHERE a.id>0 ";

      // An estado or anio of zero or below applies no filter.
      if (estado > 0)
        s2 += "AND a.estado=" + estado + " ";
      if (anio > 0) {
        // fechaFin is compared as a number shaped yyyymmdd. Integer division by 10000 drops mmdd
        // and leaves yyyy.
        s2 += "AND a.fechaFin/10000=" + anio + " ";
      }

      // Ejecutar consulta
      DataTable oTabla = DbHelper.queryTable(oSession, s2);
      oTabla.setColumnName(0, "id");
      for (int i = 0; i < oTabla.getRowCount(); i++) {
        if ((Integer) oTabla.getValue(i, 2) == Semana.ABIERTA)
          oTabla.setValue(i, 2, (Object) "Abierta");
        else
          oTabla.setValue(i, 2, (Object) "Cerrada");
      }
      // There are four headers, one for each column after the id.
      oTabla.setHeaders(new String[] {"Fecha desde", "Fecha hasta", "Estado", "Obs"});

      // Fin de operaciones con la BDD
      DbHelper.finish(oSession);

      return oTabla;
    } catch (Exception e) {
      throw DbHelper.handleError(oSession, e);
    }
  }



  /**
   * Obtiene el objeto semana con el ID especificado.
   * @param id
   * @return  Un obj Semana
   * @throws AppException
   */
  public Semana getSemana(DbSession oSession, int id) throws AppException {
    try {
      // Inicio de operaciones con la BDD
      DbHelper.beginRead(oSession);
      // Verificar permisos
      Permisos.check(oSession, 0);

      Semana semana = buscarPorId(oSession, id);

      // Fin de operaciones con la BDD
      DbHelper.finish(oSession);

      return semana;
    } catch (Exception e) {
      throw DbHelper.handleError(oSession, e);
    }
  }

  /**
   * The statement is scrollable and read-only. The result is null when no row matches the id.
   */
  static Semana buscarPorId(DbSession oSession, int id) throws SQLException {
    // Ejecutar consulta
    Statement oStm = DbHelper.getConnection(oSession).createStatement(
        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    ResultSet oRs =
        oStm.executeQuery("SELECT * FROM Semana WHERE id=" + id);
    if (!oRs.next()) {
      oStm.close();
      return null;
    }
    Semana semana = new Semana();
    semana.id = id;
    semana.fechaIni = DateValue.fromResultSet(oRs, "fechaIni");
    semana.fechaFin = DateValue.fromResultSet(oRs, "fechaFin");
    semana.estado = oRs.getInt("estado");
    semana.obs = oRs.getString("obs");

    oStm.close();
    return semana;
  }

  /**
   * Obtiene el objeto semana que abarca la fecha especificada. NOTA: Se utiliza la misma sesión recibida.
   * @param fecha
   * @return  Un obj Semana
   * @throws SQLException
   */
  static Semana buscarPorFecha(DbSession oSession, DateValue fecha)
      throws SQLException {
    // Ejecutar consulta
    DataTable oTabla =
        DbHelper.queryTable(
            oSession,
            "SELECT id FROM Semana WHERE fechaIni<='" + fecha.toDbString() + "' AND fechaFin>='"
                + fecha.toDbString() + "'");
    // No se encontró la semana
    if (oTabla.getRowCount() == 0)
      return null;
    // Both ends of the range are inclusive. When several weeks contain the date, only the first
    // row returned is used.
    int id = (Integer) oTabla.getValue(0, 0);
    return buscarPorId(oSession, id);
  }


  
  /**
   * Agrega una semana.
   * @param semana
   * @return  El ID asignado
   * @throws AppException
   */
  public int agregar(DbSession oSession, Semana semana) throws AppException {
    try {
      // Inicio de operaciones con la BDD
      DbHelper.beginExclusive(oSession);
      // Verificar permisos
      Permisos.check(oSession, 0);
      // Normalizar texto
      semana.normalize();

      // insertar also creates the week's attendance records in the same session, before
      // endExclusive.
      int id = insertar(oSession, semana);

      // Fin de operaciones con la BDD
      DbHelper.endExclusive(oSession);

      return id;
    } catch (Exception e) {
      throw DbHelper.handleError(oSession, e);
    }
  }


/**
 * Inserta la entidad en la BDD.
 * NOTA: Usa la misma sesión recibida
 * @param oSession
 * @param semana
 * @return
 * @throws SQLException
 * @throws AppException
 */
  static int insertar(DbSession oSession, Semana semana) throws SQLException, AppException {
    // Generar Id
    semana.id = DbHelper.nextId(oSession, "Semana");

    // Verificar si ya existe
    if (DbHelper.exists(oSession, "SELECT * FROM Semana WHERE fechaIni='"
        + semana.fechaIni.toDbString() + "'"))
      throw new AppException("YA EXISTE una semana con esa FECHA. No se puede agregar.");


    // Insertar
    ejecutar(oSession, "INSERT INTO Semana (id, fechaIni, fechaFin, estado, obs) VALUES ("
        + semana.id + ", " + SqlFormat.formatDate(semana.fechaIni) + ", "
        +  SqlFormat.formatDate(semana.fechaFin) + ", " + semana.estado
        + ", ?)", semana.obs);

    // Crear las asistencias de la semana
    AttendanceService.createWeekAttendance(oSession,semana);
    
    // semana.id is overwritten by nextId even when the fechaIni duplicate check then throws. Only
    // an equal fechaIni counts as a duplicate; overlapping ranges are not checked.
    return semana.id;
  }

  /**
   * Modifica los datos de una semana.
   * @param semana
   * @throws AppException
   */
  public void modificar(DbSession oSession, Semana semana) throws AppException {
    // The duplicate check leaves out the week's own id and compares fechaIni only.
    try {
      // Inicio de operaciones con la BDD
      DbHelper.beginExclusive(oSession);
      // Verificar permisos
      Permisos.check(oSession, 0);
      // Normalizar texto
      semana.normalize();

      // Verificar si ya existe
      if (DbHelper.exists(oSession, "SELECT * FROM Semana WHERE fechaIni='"
          + semana.fechaIni.toDbString() + "' AND id<>" + semana.id))
        throw new AppException("YA EXISTE otra Semana con esa fecha. No se puede modificar.");

      // Actualizar
      ejecutar(
          oSession,
          "UPDATE Semana SET "
              + "fechaIni="+ SqlFormat.formatDate(semana.fechaIni) + ", "
              + "fechaFin=" + SqlFormat.formatDate(semana.fechaFin) + ", "
              + "estado=" + semana.estado + ", "
              + "obs=? "
              + "WHERE id=" + semana.id,
          semana.obs);

      // Fin de operaciones con la BDD
      DbHelper.endExclusive(oSession);
    } catch (Exception e) {
      throw DbHelper.handleError(oSession, e);
    }
  }


  /**
   * Eliminar una semana
   * @param id
   * @throws AppException
   */
  public void eliminar(DbSession oSession, int id) throws AppException {
    // Deletion is refused if any attendance has horaIni>=0, or if remuneration vouchers or loan
    // repayments point to the week. Any remaining attendance rows are deleted before the week
    // itself.
    try {
      // Inicio de operaciones con la BDD
      DbHelper.beginWrite(oSession);
      // Verificar permisos
      Permisos.check(oSession, 0);

      // Verificar
      if (DbHelper.exists(oSession, "SELECT * FROM Asistencia WHERE idSemana="
          + id + " AND horaIni>=0"))
        throw new AppException(
            "Hay asistencias registradas en la semana. No se puede eliminar.");

      // Verificar
      if (DbHelper.exists(oSession, "SELECT * FROM CompRemu WHERE IdSemana=" + id))
        throw new AppException(
            "Hay comprobantes de remuneraciones emitidas por la semana. No se puede eliminar.");

      // Verificar
      if (DbHelper.exists(oSession, "SELECT * FROM DevolucionPE WHERE IdSemana=" + id))
        throw new AppException(
            "Hay devoluciones de préstamo programados para la semana. No se puede eliminar.");


      // Eliminar asistencias de la semana
      DbHelper.execute(oSession, "DELETE FROM Asistencia WHERE IdSemana=" + id );

      // Eliminar
      DbHelper.execute(oSession, "DELETE FROM Semana WHERE Id=" + id);

      // Fin de operaciones con la BDD
      DbHelper.finish(oSession);
    } catch (Exception e) {
      throw DbHelper.handleError(oSession, e);
    }
  }

  /**
   * Binds the strings to the ? marks from JDBC index 1 and always closes the statement.
   */
  private static void ejecutar(DbSession oSession, String sql, String... params) throws SQLException {
    PreparedStatement oPs = DbHelper.getConnection(oSession).prepareStatement(sql);
    try {
      for (int i = 0; i < params.length; i++)
        oPs.setString(i + 1, params[i]);
      oPs.executeUpdate();
    } finally {
      oPs.close();
    }
  }



}
