/*
 * Opens and closes business days in the DatosDia table and logs every close or reopen as a row in
 * CierreOReaperturaVC. Each public method begins a transaction on the session, calls
 * Permisos.setMode with 0, does its work through the static helpers and commits. Any exception is
 * turned into an AppException through DbHelper.toAppException. cerrarFecha and reabrirFecha share
 * one rule: permission 3573 acts on any date, while 3570 or 3571 acts only on today's date. Both
 * first check the day's current state and reject a second change stamped with the same date and
 * time.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.SQLException;

public class DayClosing {
  public DayClosing() {
  }
  /**
   * Sets the opening amount for the date. Its DatosDia row is created first so the UPDATE always
   * has a row to hit, and an existing amount is overwritten.
   */
  public void createDayRowIfNeeded(reutil.DbSession s, reutil.DateValue fecha, BigDecimal montoInicial) throws reutil.AppException {
    try {
      reutil.DbHelper.beginTx(s);
      reutil.Permisos.setMode(s,0);
      ensureDatosDia( s, fecha );
      String q = "UPDATE DatosDia SET montoInicial="+montoInicial+" WHERE fecha="+fecha.toSql();
      reutil.DbHelper.executeUpdate(s,q);
      reutil.DbHelper.commitTx(s);
    }
    catch(Exception ex) {
      throw reutil.DbHelper.toAppException(s,ex);
    }
  }
  //crea la fila de DatosDia para la fecha si no existe
  static void ensureDatosDia(reutil.DbSession s, reutil.DateValue dt) throws SQLException {
    if( !reutil.DbHelper.existsRow(s,"SELECT fecha FROM DatosDia WHERE fecha="+dt.toSql()) ) {
      reutil.DbHelper.executeUpdate(s,"INSERT INTO DatosDia (fecha) VALUES ("+dt.toSql()+")");
    }
  }
  public void reabrirDia(reutil.DbSession s, reutil.DateValue fecha) throws reutil.AppException {
    try {
      reutil.DbHelper.beginTx(s);
      reutil.Permisos.setMode(s,0);
      reabrirFecha(s,fecha);
      reutil.DbHelper.commitTx(s);
    }
    catch(Exception ex) {
      throw reutil.DbHelper.toAppException(s,ex);
    }
  }
  /**
   * Same as reabrirDia, using the current date from a new DateValue.
   */
  public void reabrirHoy(reutil.DbSession s) throws reutil.AppException {
    try {
      reutil.DbHelper.beginTx(s);
      reutil.Permisos.setMode(s,0);
      reabrirFecha(s,new reutil.DateValue());
      reutil.DbHelper.commitTx(s);
    }
    catch(Exception ex) {
      throw reutil.DbHelper.toAppException(s,ex);
    }
  }
  public void cerrarHoy(reutil.DbSession s) throws reutil.AppException {
    try {
      reutil.DbHelper.beginTx(s);
      reutil.Permisos.setMode(s,0);
      reutil.DateValue dt = new reutil.DateValue();
      cerrarFecha(s,dt);
      reutil.DbHelper.commitTx(s);
    }
    catch(Exception ex) {
      throw reutil.DbHelper.toAppException(s,ex);
    }
  }
  public void cerrarDia(reutil.DbSession s, reutil.DateValue fecha) throws reutil.AppException {
    try {
      reutil.DbHelper.beginTx(s);
      reutil.Permisos.setMode(s,0);
      cerrarFecha(s,fecha);
      reutil.DbHelper.commitTx(s);
    }
    catch(Exception ex) {
      throw reutil.DbHelper.toAppException(s,ex);
    }
  }
  /**
   * A day counts as closed only when its DatosDia row exists with cerradoVC equal to 1. A missing
   * row reads as open.
   */
  static boolean isCerrado(reutil.DbSession s, reutil.DateValue dt) throws SQLException {
    String q = "SELECT fecha FROM DatosDia WHERE fecha="+dt.toSql()+" AND cerradoVC=1";
    return reutil.DbHelper.existsRow(s,q);
  }
  static void cerrarFecha(reutil.DbSession s, reutil.DateValue dt) throws reutil.AppException, SQLException {
    if( isCerrado(s,dt) ) {
      throw new reutil.AppException("El d\u00eda "+dt+" YA EST\u00c1 con cierre.");
    }
    // dtCR and tmCR stamp both the log row and the DatosDia close fields. Comparing dt with dtCR
    // decides which permission rule applies.
    reutil.DateValue dtCR = new reutil.DateValue();
    reutil.SqlTime tmCR = new reutil.SqlTime();
    if( dt.compareWith(dtCR) == 0) {
      boolean can = false;
      if(reutil.Permisos.hasPermiso(s,3570)) can = true;
      if(reutil.Permisos.hasPermiso(s,3571)) can = true;
      if(reutil.Permisos.hasPermiso(s,3573)) can = true;
      if(!can) {
        throw new reutil.AppException("No tiene permiso para cerrar.");
      }
    }
    else {
      // For any other date only permission 3573 is accepted. Users holding just 3570 or 3571 get a
      // message saying they may close only today.
      boolean can = false;
      if(reutil.Permisos.hasPermiso(s,3573)) can = true;
      if(!can) {
        if(reutil.Permisos.hasPermiso(s,3570)) can = true;
        if(reutil.Permisos.hasPermiso(s,3571)) can = true;
        if(can) {
          throw new reutil.AppException("No tiene permiso para cerrar d\u00eda que no sea hoy.");
        }
        else {
          throw new reutil.AppException("No tiene permiso para cerrar.");
        }
      }
    }
    //protege de inserciones duplicadas
    String chk = "SELECT fecha FROM CierreOReaperturaVC WHERE fecha="+dt.toSql()+" AND fechaCR="+dtCR.toSql()+" AND horaCR="+tmCR.toSql();
    if( reutil.DbHelper.existsRow(s,chk) ) {
      throw new reutil.AppException("Ya se registra un cierre o reapertura justo a la misma hora. Por favor intente de nuevo.");
    }
    // The row may not exist yet for a date that was never opened, so it is created before the
    // UPDATE that marks it closed.
    ensureDatosDia( s, dt );
    // Each close is logged with a fresh id from nextId and tipo 'c'. Reopening writes the same
    // shape with 'r', so the table keeps the full history of a date.
    int id = reutil.DbHelper.nextId(s,"CierreOReaperturaVC");
    String q1 = "INSERT INTO CierreOReaperturaVC (id, fecha, fechaCR, horaCR, tipo, idUsuario) ";
    q1 += "VALUES ("+id+","+dt.toSql()+","+dtCR.toSql()+","+tmCR.toSql()+",'c','"+s.user+"')";
    reutil.DbHelper.executeUpdate(s,q1);
    String q3 = "UPDATE DatosDia SET cerradoVC=1, fechaCierreVC="+dtCR.toSql()+",horaCierreVC="+tmCR.toSql()+", idUsuarioCierreVC='"+s.user+"' WHERE fecha="+dt.toSql();
    reutil.DbHelper.executeUpdate(s,q3);
  }
  static void reabrirFecha(reutil.DbSession s, reutil.DateValue dt) throws reutil.AppException, SQLException {
    // Reopening requires a closed day, which also guarantees the DatosDia row exists, so no
    // ensureDatosDia call is needed here.
    if( !isCerrado(s,dt) ) {
      throw new reutil.AppException("El d\u00eda "+dt+" NO EST\u00c1 con cierre, no necesita reapertura.");
    }
    reutil.DateValue dtCR = new reutil.DateValue();
    reutil.SqlTime tmCR = new reutil.SqlTime();
    // Allowed when the user has 3573, or when dt is today and the user has 3570 or 3571. For
    // example, a user with only 3570 reopening yesterday is rejected.
    if( !reutil.Permisos.hasPermiso(s,3573) && !(dt.compareWith(dtCR) == 0 && (reutil.Permisos.hasPermiso(s,3570) || reutil.Permisos.hasPermiso(s,3571))) ) {
      throw new reutil.AppException("No tiene permiso para reabrir.");
    }
    String chk = "SELECT fecha FROM CierreOReaperturaVC WHERE fecha="+dt.toSql()+" AND fechaCR="+dtCR.toSql()+" AND horaCR="+tmCR.toSql();
    if( reutil.DbHelper.existsRow(s,chk) ) {
      throw new reutil.AppException("Ya se registra un cierre o reapertura justo a la misma hora. Por favor intente de nuevo.");
    }
    int id = reutil.DbHelper.nextId(s,"CierreOReaperturaVC");
    String q1 = "INSERT INTO CierreOReaperturaVC (id, fecha, fechaCR, horaCR, tipo, idUsuario) ";
    q1 += "VALUES ("+id+","+dt.toSql()+","+dtCR.toSql()+","+tmCR.toSql()+",'r','"+s.user+"')";
    reutil.DbHelper.executeUpdate(s,q1);
    // Clears the close flag and zeroes the close date and time. After this, CierreOReaperturaVC is
    // the only place recording who closed the day earlier.
    String q2 = "UPDATE DatosDia SET cerradoVC=0, fechaCierreVC=0, horaCierreVC=0, idUsuarioCierreVC=NULL WHERE fecha="+dt.toSql();
    reutil.DbHelper.executeUpdate(s,q2);
  }
  /**
   * Alias that returns the result of isCerrado.
   */
  static boolean isClosed(reutil.DbSession s, reutil.DateValue dt) throws SQLException { return isCerrado(s,dt); }
}
