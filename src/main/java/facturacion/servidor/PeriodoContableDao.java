package facturacion.servidor;

import facturacion.ent.AccountingPeriod;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;
import reutil.AnoMes;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

/**
 * Acceso a datos de Período Contable
 */
public class PeriodoContableDao {

  /**
   * Returns the earliest period at or after fecha whose purchases are still open, leaving out id
   * 1. If there is none, it creates the period of fecha when that is missing. Otherwise it uses
   * the current month, returning 1 when that period already exists and creating it when not.
   */
  static int getIdPeriodoAbierto(DbSession dbs, DateValue fecha)
      throws SQLException, AppException {
    DateValue ahora = new DateValue();

    int anoMes = fecha.anoMes();

    // intentar encontrar per.contable abierto desde la fecha
    int idPeriodo = DbHelper.queryInt(dbs,
      "SELECT TOP 1 id FROM PeriodoContable WHERE ano*100+mes>=" + anoMes +
      " AND cerradoCompras=0 AND id<>1 ORDER BY ano, mes");

    // The query sorts by ano, mes and keeps the first row, and the SQL turns ano and mes into one
    // sortable number, ano*100+mes, so month 7 of year N compares as N*100+7. The code treats a
    // non-positive result as no row.
    if (idPeriodo > 0)
      return idPeriodo;
    else {
      // no hay libro de compras abierto desde la fecha

      idPeriodo = DbHelper.queryInt(dbs,
        "SELECT id FROM PeriodoContable WHERE ano="+fecha.year+" AND mes="+fecha.mes);

      if (idPeriodo <= 0) {  // no existe el período de la fecha, crearlo
        AccountingPeriod pc = new AccountingPeriod();
        pc.ano = fecha.year;
        pc.mes = fecha.mes;
        return insertarPeriodo(dbs, pc);
      }
      else {

        // intentar usar el período de hoy
        boolean existePeriodo = DbHelper.exists(dbs,
          "SELECT id FROM PeriodoContable WHERE ano=" +
          ahora.year + " AND mes=" + ahora.mes);

        // The period with id 1 is the one skipped by the search above and by listings when
        // incluirTodos is false.
        if (existePeriodo)
          return 1;   // no crear
        else {
          AccountingPeriod pc = new AccountingPeriod();
          pc.ano = ahora.year; // ano presente
          pc.mes = ahora.mes; // mes presente
          return insertarPeriodo(dbs, pc);
        }
      }

    }

  }

  static int getIdPeriodoPorFecha(DbSession dbs, DateValue fecha)
      throws SQLException, AppException {
    return getIdPeriodoMesAno(dbs, fecha.mes, fecha.year);
  }

  /**
   * Creates the period when missing, whatever its closed state.
   */
  static int getIdPeriodoMesAno(DbSession dbs, int mes, int ano)
      throws SQLException, AppException {
    AccountingPeriod per = consultarPeriodoMesAno(dbs, mes, ano);
    if (per != null)
      return per.id;
    else {  // no existe el per.contable, crearlo
      AccountingPeriod pc = new AccountingPeriod();
      pc.mes = mes;
      pc.ano = ano;
      return insertarPeriodo(dbs, pc);
    }
  }

  /**
   * Cambiar período a un list de documentos de compra
   * Si cambió el período de un documento, actualiza idPeriodoContable y nOrdenLibro en DTC;
   * además actualiza idPeriodoContable en la tabla específica (FacturaC/NotaCC/NotaDC/BoletaHC)
   */
  public void cambiarPeriodoDocumentos(DbSession dbs,Vector documentos,int idPC) throws AppException {

    try {
      DbHelper.beginTransaction(dbs);         // transacción
      Permisos.verificar(dbs,0);

      // determinar primer nº orden disponible en libro de compra
      System.out.println("hay "+documentos.size()+" cambiando a idPC="+idPC);

      DataTable dt = DbHelper.queryTable(dbs,
        "SELECT TOP 1 nOrdenLibro FROM DTC " +
        "WHERE idPeriodoContable="+idPC+" ORDER BY nOrdenLibro DESC");

      // Computed once before the loop, so new numbers follow the order of documentos, starting at
      // 1 when the target period has no DTC rows.
      int nOrdenLibro=1;
      if (dt.rowCount() > 0)
        nOrdenLibro = dt.getInt(0,0)+1;

      for (int i=0; i<documentos.size(); i++) {
        DocumentRef b = (DocumentRef)documentos.get(i);

        DataTable tDoc = DbHelper.queryTable(dbs,
          "SELECT nDoc, tipoDoc, idPeriodoContable " +
          "FROM DTC WHERE id="+b.idDoc);

        // rowCount is tested first, so getInt is never called on an empty table. A changed nDoc or
        // tipoDoc means the row now holds another document.
        if (tDoc.rowCount()==0 || tDoc.getInt(0,0)!=b.numero || tDoc.getInt(0,1)!=b.tipo)
          throw new AppException("YA NO EXISTE uno de los documentos seleccionados.\n" +
            "Está trabajando con información no actualizada, por favor repita todo desde el principio.");

        else {
          int idPCprevio = tDoc.getInt(0,2);
          System.out.println("idPC previo ="+idPCprevio);
          // Documents already in idPC keep their nOrdenLibro.
          if (idPC!=idPCprevio) { // cambia el período (no es el mismo de antes)

            // actualizar idPC y nOrdenLibro en DTC
            DbHelper.executeUpdate(dbs,"UPDATE DTC SET " +
              "idPeriodoContable=" +idPC+ ", nOrdenLibro=" + nOrdenLibro +
              " WHERE id=" + b.idDoc);

            // A boleta de honorarios takes the current number without advancing it, so the next
            // document gets the same number.
            if (! DocumentType.isBoletaHonorarios(b.tipo)) // documento va en el libro?
              nOrdenLibro++;
          }

          // actualizar tabla específica (factura/nota de crédito/nota de débito/boleta de honorarios)
          if (DocumentType.isFactura(b.tipo)) {
            // The specific table is updated even when the period is unchanged. Types outside these
            // four branches only change in DTC.
            DbHelper.executeUpdate(dbs,"UPDATE FacturaC SET idPeriodoContable=" +
              idPC + " WHERE idDoc=" + b.idDoc);
          }
          else if (DocumentType.isNotaCredito(b.tipo)) {
            DbHelper.executeUpdate(dbs,"UPDATE NotaCC SET idPeriodoContable=" +
              idPC + " WHERE idDoc=" + b.idDoc);
          }
          else if (DocumentType.isNotaDebito(b.tipo)) {
            DbHelper.executeUpdate(dbs,"UPDATE NotaDC SET idPeriodoContable=" +
              idPC + " WHERE idDoc=" + b.idDoc);
          }
          else if (DocumentType.isBoletaHonorarios(b.tipo)) {
            DbHelper.executeUpdate(dbs,"UPDATE BoletaHC SET idPeriodoContable=" +
              idPC + " WHERE idDoc=" + b.idDoc);
          }

        }
      }
      DbHelper.commit(dbs); // COMMIT
    }
    catch (Exception ex) {
      throw DbHelper.handleError(dbs,ex);
    }
  }

  /**
   * Cambiar período a un list de documentos de venta
   */
  public void cambiarPeriodoDocumentosVenta(DbSession dbs,Vector documentos, int idPC)
      throws AppException {
    try {
      DbHelper.beginTransaction(dbs);         // transacción
      Permisos.verificar(dbs,0);

      // Sales documents carry no nOrdenLibro. DTV is only read to check that the selection is
      // current.
      for (int i=0; i<documentos.size(); i++) {
        DocumentRef b = (DocumentRef)documentos.get(i);

        DataTable tDoc = DbHelper.queryTable(dbs,
          "SELECT nDoc, tipoDoc FROM DTV WHERE id="+b.idDoc);

        if ( (tDoc.rowCount()==0) || (tDoc.getInt(0,0)!=b.numero) ||
             (tDoc.getInt(0,1)!=b.tipo) )
          throw new AppException("YA NO EXISTE uno de los documentos seleccionados.\n" +
            "Está trabajando con información no actualizada, por favor repita todo desde el principio.");

        else {

          // actualizar tabla específica (factura/nota de crédito/nota de débito/boleta)
          if (DocumentType.isFactura(b.tipo)) {
            DbHelper.executeUpdate(dbs,"UPDATE FacturaV SET idPeriodoContable=" +
              idPC + " WHERE idDoc=" + b.idDoc);
          }
          else if (DocumentType.isNotaCredito(b.tipo)) {
            DbHelper.executeUpdate(dbs,"UPDATE NotaCV SET idPeriodoContable=" +
              idPC + " WHERE idDoc=" + b.idDoc);
          }
          else if (DocumentType.isNotaDebito(b.tipo)) {
            DbHelper.executeUpdate(dbs,"UPDATE NotaDV SET idPeriodoContable=" +
              idPC + " WHERE idDoc=" + b.idDoc);
          }
          else if (DocumentType.isBoleta(b.tipo)) {
            DbHelper.executeUpdate(dbs,"UPDATE BoletaV SET idPeriodoContable=" +
              idPC + " WHERE idDoc=" + b.idDoc);
          }

        }
      }
      DbHelper.commit(dbs); // COMMIT
    }
    catch (Exception ex) {
      throw DbHelper.handleError(dbs,ex);
    }
  }

  /**
   * Listar períodos (si incluirTodos es falso, no lista el período especial de id 1)
   */
  public Vector listarPeriodos(DbSession dbs, boolean incluirTodos) throws AppException {
    try {
      DbHelper.openQuery(dbs);
      Permisos.verificar(dbs,0);
      Vector periodos = consultarPeriodos(dbs, incluirTodos);
      DbHelper.close(dbs);
      return periodos;
    }
    catch (Exception ex) {
      throw DbHelper.handleError(dbs,ex);
    }
  }

  /**
   * When incluirTodos is false, every id of 1 or below is left out.
   */
  static Vector consultarPeriodos(DbSession dbs, boolean incluirTodos) throws SQLException {
    String condicionIncluirTodos="";
    if (!incluirTodos)
      condicionIncluirTodos="WHERE id>1 ";

    Statement stmt = DbHelper.createStatement(dbs);
    ResultSet rs = stmt.executeQuery(
      "SELECT * FROM PeriodoContable " + condicionIncluirTodos + "ORDER BY Ano, Mes");

    Vector periodos = new Vector();
    while (rs.next()) {
      AccountingPeriod pc = new AccountingPeriod();
      pc.id = rs.getInt("Id");
      pc.mes = rs.getInt("Mes");
      pc.ano = rs.getInt("Ano");
      pc.cerradoVentas = rs.getInt("cerradoVentas");
      pc.cerradoCompras = rs.getInt("cerradoCompras");
      pc.porcPPM = rs.getBigDecimal("porcPPM");
      pc.montoPPM = rs.getLong("montoPPM");
      periodos.add(pc);
    }
    stmt.close();
    return periodos;
  }


  /**
   * Obtiene un Período Contable
   * @param   idPeriodo Id del período contable
   * @return Período contable
   */
  public AccountingPeriod getPeriodo(DbSession dbs, int idPeriodo) throws AppException {
    try {
      DbHelper.openQuery(dbs);
      AccountingPeriod pc = consultarPeriodo(dbs, idPeriodo);
      DbHelper.close(dbs);
      return pc;
    }
    catch (Exception ex) {
      throw DbHelper.handleError(dbs,ex);
    }
  }

  /**
   * Returns null when no row has that id. This reads more fields than consultarPeriodos.
   */
  static AccountingPeriod consultarPeriodo(DbSession dbs, int idPeriodo) throws SQLException {

    Statement stmt = DbHelper.createStatement(dbs);
    ResultSet rs = stmt.executeQuery(
      "SELECT * FROM PeriodoContable WHERE id="+idPeriodo+"");

    if (rs.next()) {
      AccountingPeriod pc = new AccountingPeriod();
      pc.id = rs.getInt("id");
      pc.mes = rs.getInt("mes");
      pc.ano = rs.getInt("ano"); if (pc.mes > 0) { pc.startDate = new DateValue(1, pc.mes, pc.ano); pc.endDate = new reutil.MonthPeriod(pc.mes, pc.ano).range().end; }
      pc.cerradoVentas = rs.getInt("cerradoVentas");
      pc.cerradoCompras = rs.getInt("cerradoCompras");
      pc.porcPPM = rs.getBigDecimal("porcPPM");
      pc.montoPPM = rs.getLong("montoPPM");
      pc.saldoAnteriorReajustado = rs.getLong("saldoAnteriorReajustado");
      pc.recargosPeriodo = rs.getLong("recargosPeriodo");
      pc.imputacionesPeriodo = rs.getLong("imputacionesPeriodo");
      pc.remanenteMesSgte = rs.getLong("remanenteMesSgte");
      stmt.close();
      return pc;
    }
    else {
      stmt.close();
      return null;
    }
  }

  /**
   * Dado una fecha retorna el período contable correspondiente
   * @param fecha Fecha de la búsqueda del período contable
   * @return AccountingPeriod (pero si no existe, el último registrado)
   */
  public AccountingPeriod getPeriodoPorFecha(DbSession dbs, DateValue fecha)
    throws AppException {

    try {
      DbHelper.openQuery(dbs);
      AccountingPeriod pc = consultarPeriodoPorFecha(dbs, fecha);
      DbHelper.close(dbs);
      return pc;
    }
    catch (Exception ex) {
      throw DbHelper.handleError(dbs,ex);
    }
  }

  static AccountingPeriod consultarPeriodoPorFecha(DbSession dbs, DateValue fecha)
      throws SQLException {

    int mes = fecha.mes;
    int ano = fecha.year;

    // se obtiene todo el list de Períodos Contables
    Vector periodos = consultarPeriodos(dbs, true);

    AccountingPeriod pc = null;
    Iterator i = periodos.iterator();
    while(i.hasNext()){
      AccountingPeriod auxPc = (AccountingPeriod) i.next();
      if((auxPc.mes == mes) && (auxPc.ano == ano)) {
        pc = auxPc;
        break;
      }
    }
    // The fallback is the latest period by Ano, Mes, which may be id 1 since all rows are loaded.
    // On an empty table lastElement throws NoSuchElementException.
    if (pc==null)
      pc = (AccountingPeriod) periodos.lastElement();
    return pc;
  }

  static AccountingPeriod consultarPeriodoPorAnoMes(DbSession dbs, reutil.MonthPeriod anoMes) throws SQLException {
    return consultarPeriodoMesAno(dbs, anoMes.month, anoMes.year);
  }


  static AccountingPeriod consultarPeriodoMesAno(DbSession dbs, int mes, int ano)
      throws SQLException {
    Statement stmt = DbHelper.createStatement(dbs);

    ResultSet rs = stmt.executeQuery(
      "SELECT id FROM PeriodoContable WHERE mes="+mes+" AND ano="+ano);

    // A second query through consultarPeriodo fills in every field.
    if (rs.next()) {
      int idPeriodo = rs.getInt("id");
      stmt.close();
      return consultarPeriodo(dbs, idPeriodo);
    }
    else {
      stmt.close();
      return null;
    }
  }

  /**
   * Only mes and ano are loaded before toString. Returns null when the id does not exist.
   */
  static String describirPeriodo(DbSession dbs, int idPeriodo) throws SQLException {
    Statement stmt = DbHelper.createStatement(dbs);
    ResultSet rs = stmt.executeQuery(
      "SELECT mes, ano FROM PeriodoContable WHERE id=" + idPeriodo);
    if (rs.next()) {
      AccountingPeriod pc = new AccountingPeriod();
      pc.mes = rs.getInt("mes");
      pc.ano = rs.getInt("ano");
      stmt.close();
      return pc.toString();
    }
    else {
      stmt.close();
      return null;
    }
  }


  /**
   * Modifica un Período Contable existente
   * @param pc Objeto que contiene las nuevas características del período contable
   */
  public void modificarPeriodo(DbSession dbs, AccountingPeriod pc) throws AppException{
    try {
      DbHelper.openUpdate(dbs);
      Permisos.verificar(dbs,0);
      pc.validar();

      // Excluding its own Id lets a period be saved without changing its mes and ano.
      if( DbHelper.exists(dbs, "SELECT * FROM PeriodoContable WHERE Mes=" +pc.mes+ " AND Ano=" +pc.ano+
                                    " AND Id<>" +pc.id))
        throw new AppException("YA EXISTE otro Período con ese Mes y Año. No se puede modificar.");

      //se modifica el Período Contable
      DbHelper.executeUpdate(dbs, "UPDATE PeriodoContable SET mes=" +pc.mes+ ", ano=" +pc.ano+ ", cerradoVentas=" +pc.cerradoVentas+
                                           ", cerradoCompras="+pc.cerradoCompras+ ", porcPPM=" +pc.porcPPM+ ", "+
                                           "montoPPM="+pc.montoPPM+", "+
                                           "saldoAnteriorReajustado="+pc.saldoAnteriorReajustado+", "+
                                           "recargosPeriodo="+pc.recargosPeriodo+", "+
                                           "imputacionesPeriodo="+pc.imputacionesPeriodo+", "+
                                           "remanenteMesSgte="+pc.remanenteMesSgte+" "+
                "WHERE id="+pc.id);

      DbHelper.close(dbs);
    }catch (Exception ex) {
      throw DbHelper.handleError(dbs,ex);
    }
  }


  /**
   * Elimina un Período Contable
   * @param   idPeriodo Id del período contable
   */
  public void eliminarPeriodo(DbSession dbs, int idPeriodo) throws AppException{
    try {
      DbHelper.openUpdate(dbs);
      Permisos.verificar(dbs,0);

      // TABLAS DE VENTAS
      if(DbHelper.exists(dbs, "SELECT * FROM FacturaV WHERE IdPeriodoContable="+idPeriodo))
        throw new AppException("Hay factura(s) de venta asociada(s) al período. No se puede eliminar.");

      if(DbHelper.exists(dbs, "SELECT * FROM BoletaV WHERE IdPeriodoContable="+idPeriodo))
        throw new AppException("Hay boleta(s) de venta asociada(s) al período. No se puede eliminar.");

      if(DbHelper.exists(dbs, "SELECT * FROM NotaCV WHERE IdPeriodoContable="+idPeriodo))
        throw new AppException("Hay nota(s) de crédito de venta asociada(s) al período. No se puede eliminar.");

      if(DbHelper.exists(dbs, "SELECT * FROM NotaDV WHERE IdPeriodoContable="+idPeriodo))
        throw new AppException("Hay nota(s) de débito de venta asociada(s) al período. No se puede eliminar.");

      // TABLAS DE COMPRAS
      if(DbHelper.exists(dbs, "SELECT * FROM FacturaC WHERE IdPeriodoContable="+idPeriodo))
        throw new AppException("Hay factura(s) de compra asociada(s) al período. No se puede eliminar.");

      if(DbHelper.exists(dbs, "SELECT * FROM NotaCC WHERE IdPeriodoContable="+idPeriodo))
        throw new AppException("Hay nota(s) de crédito de compra asociada(s) al período. No se puede eliminar.");

      if(DbHelper.exists(dbs, "SELECT * FROM NotaDC WHERE IdPeriodoContable="+idPeriodo))
        throw new AppException("Hay nota(s) de débito de compra asociada(s) al período. No se puede eliminar.");

      if(DbHelper.exists(dbs, "SELECT * FROM BoletaHC WHERE IdPeriodoContable="+idPeriodo))
        throw new AppException("Hay boleta(s) de honorarios asociada(s) al período. No se puede eliminar.");

      // Counts every row, including id 1, and is checked even when idPeriodo does not exist.
      // Deleting a missing id changes nothing.
      if(DbHelper.queryList(dbs, "SELECT Id FROM PeriodoContable").size() == 1)
        throw new AppException("No puede eliminar el único período contable.");

      //si no hay problemas de referencia, se elimina el período
      DbHelper.executeUpdate(dbs, "DELETE FROM PeriodoContable WHERE Id=" + idPeriodo);
      DbHelper.close(dbs);
    }catch (Exception ex) {
      throw DbHelper.handleError(dbs,ex);
    }
  }


  /**
   * Agrega un nuevo Período Contable
   * @param pc Período a agregar
   * @return El id con que se agregó el Período Contable
   */
  public int agregarPeriodo(DbSession dbs, AccountingPeriod pc) throws AppException {
    try {
      DbHelper.openUpdate(dbs);
      Permisos.verificar(dbs,0);
      pc.validar();
      // The insert must precede the book setup, and both run in the same update session.
      pc.id = insertarPeriodo(dbs, pc);
      // Inicializar libros del período nuevo
      BookQueries.ensureLibro(dbs, pc.getAnoMes());
      LibroCompraDb.ensureBookForMonth(dbs, pc.getAnoMes()); // libro de compras
      DbHelper.close(dbs);
      return pc.id;
    }
    catch (Exception ex) {
      throw DbHelper.handleError(dbs,ex);
    }
  }

  /**
   * The id is taken before the duplicate check, and no validar is done here. Callers other than
   * agregarPeriodo insert with only ano and mes set, leaving the rest at AccountingPeriod's
   * defaults.
   */
  static int insertarPeriodo(DbSession dbs, AccountingPeriod pc) throws AppException, SQLException {
    //se calcula el id para el nuevo Período Contable
    pc.id = DbHelper.nextId(dbs,"PeriodoContable");

    //se verifica que no exista el periodo contable en este Año/Mes
    if( DbHelper.exists(dbs, "SELECT * FROM PeriodoContable "+
                                    "WHERE Mes=" +pc.mes+ " AND Ano=" +pc.ano))
      throw new AppException("YA EXISTE un Período Contable con ese año y mes. No se puede agregar.");

    //se agrega el Período Contable
    DbHelper.executeUpdate(dbs, "INSERT INTO PeriodoContable "+
                                    "(Id, Mes, Ano, cerradoVentas, cerradoCompras, "+
                                         "porcPPM, montoPPM, saldoAnteriorReajustado, "+
                                         "recargosPeriodo, imputacionesPeriodo, remanenteMesSgte) "+
                                    "VALUES ("+pc.id+","  +pc.mes+ "," +pc.ano+ ","  +pc.cerradoVentas+ "," +
                                                           pc.cerradoCompras+ ", "+pc.porcPPM+ ", "+pc.montoPPM+ ", "+pc.saldoAnteriorReajustado+ ", "+pc.recargosPeriodo+ ", "+pc.imputacionesPeriodo+ ", "+pc.remanenteMesSgte+")");
    return pc.id;
  }


  /**
   * Retrocede (disminuye el nOrdenLibro) el list de docs. en orden de libro ordenes[].
   */
  public void retrocederOrdenLibro(DbSession dbs, int idPeriodo, int[] ordenes, int tantos)
    throws AppException {

    try {
      DbHelper.beginTransaction(dbs);
      Permisos.verificar(dbs,0);

      //se ordenan
      java.util.Arrays.sort(ordenes);

      // After sorting, checking the smallest covers all. Every result must stay at least 1 because
      // 0 is the temporary parking slot. An empty array fails here and goes to handleError.
      if (ordenes[0]-tantos<=0) // posiciones resultantes incluyen cero o negativos
        throw new AppException("Quedaría fuera del rango (menor o igual a cero)");

      // retroceder uno por uno desde el menor
      for (int i=0; i<ordenes.length; i++) {
        // Moves the lowest first; avanzarOrdenLibro does the opposite and moves the highest first.
        retrocederOrdenLibroUno(dbs, idPeriodo, ordenes[i], tantos);
      }
      DbHelper.commit(dbs);
    }
    catch(Exception ex) {
      throw DbHelper.handleError(dbs,ex);
    }
  }

  public void avanzarOrdenLibro(DbSession dbs, int idPeriodo, int[] ordenes, int tantos)
    throws AppException {

    try {
      DbHelper.beginTransaction(dbs);
      Permisos.verificar(dbs,0);

      //se ordenan
      java.util.Arrays.sort(ordenes);

      // avanzar uno por uno desde el mayor
      for (int i=ordenes.length-1; i>=0; i--) {
        // No upper bound is checked, so documents may move past the last used number.
        avanzarOrdenLibroUno(dbs, idPeriodo, ordenes[i], tantos);
      }
      DbHelper.commit(dbs);
    }
    catch(Exception ex) {
      throw DbHelper.handleError(dbs,ex);
    }
  }

  /**
   * Retrocede con cambio en el nOrdenLibro sin dejar huecos
   *
   * Busca el hueco más bajo del tramo anterior y desplaza los documentos desde allí,
   * de modo que el documento no se sobrepone a otro.
   */
  static void retrocederOrdenLibroUno(DbSession dbs, int idPeriodo,int ordenLibroDonde, int tantos) throws SQLException {

    // buscar tramo donde retroceder
    DataTable tOcupado =
      DbHelper.queryTable(dbs,
        "SELECT nOrdenLibro FROM DTC " +
        "WHERE idPeriodoContable="+idPeriodo+" "+
        "AND nOrdenLibro>="+(ordenLibroDonde-tantos)+" "+
        "AND nOrdenLibro<"+ordenLibroDonde+" ORDER BY nOrdenLibro");

    // buscar el lugar más bajo donde la región anterior (inmediata) está libre
    int masBajo = ordenLibroDonde;
    // Three cases. With the range partly filled, the loop finds the lowest gap and only the rows
    // below it shift. With the range empty or full, the moving row is parked at position 0 so the
    // shifts below cannot collide with it. This assumes no other row of the period already holds
    // 0.
    if (tOcupado.rowCount() != tantos && tOcupado.rowCount() != 0) { // tramo ocupado sólo en parte
      for (int i=0; i<tOcupado.rowCount(); i++) {
        // Rows are ascending, so the first row above its expected slot marks a gap. For example,
        // with ordenLibroDonde=10, tantos=3 and rows 7 and 9, row 9 exceeds 8, so masBajo=8; 7
        // moves to 8 and the document lands on 7.
        if ((tOcupado.getInt(i,0)) > (ordenLibroDonde-tantos)+i) {
          masBajo = ordenLibroDonde-tantos+i;
          break;
        }
      }
    } else {
      // tramo vacío o todo ocupado: el documento se aparta temporalmente a la posición cero
      DbHelper.executeUpdate(dbs, "UPDATE DTC "+
                      "SET nOrdenLibro=0 "+
                      "WHERE nOrdenLibro="+ordenLibroDonde+" "+
                      "AND idPeriodoContable="+idPeriodo);

    }

    // ahora el nº orden del tramo avanza una posición
    for (int orden=masBajo-1; orden>=ordenLibroDonde-tantos; orden--) {
      // Goes from the top down, so each row moves into a slot just vacated. Rows that share a
      // number move together.
      DbHelper.executeUpdate(dbs, "UPDATE DTC "+
                      "SET nOrdenLibro="+(orden+1)+" "+
                      "WHERE nOrdenLibro="+orden+" "+
                      "AND idPeriodoContable="+idPeriodo);
    }

    // el documento queda en ordenLibroDonde-tantos
    if (tOcupado.rowCount() != tantos && tOcupado.rowCount() != 0) { // tramo ocupado sólo en parte
      // If the loop never broke, the filled slots are the lowest ones of the range, so the top
      // slot was empty and the row at ordenLibroDonde was not touched by the shifts.
      DbHelper.executeUpdate(dbs, "UPDATE DTC "+
                      "SET nOrdenLibro="+(ordenLibroDonde-tantos)+" "+
                      "WHERE nOrdenLibro="+ordenLibroDonde+" "+
                      "AND idPeriodoContable="+idPeriodo);
    }
    else {
      // Fetches the row parked at 0. In the full case the rows of the range have moved up by one,
      // so for donde=10, tantos=3 they go from 7..9 to 8..10 and the document takes 7.
      DbHelper.executeUpdate(dbs, "UPDATE DTC "+
                      "SET nOrdenLibro="+(ordenLibroDonde-tantos)+" "+
                      "WHERE nOrdenLibro=0 "+
                      "AND idPeriodoContable="+idPeriodo);
    }

  }

  /**
   * Avanza con cambio en el nOrdenLibro sin dejar huecos
   *
   * Busca el hueco más alto del tramo posterior y desplaza los documentos desde allí,
   * de modo que el documento no se sobrepone a otro.
   */
  static void avanzarOrdenLibroUno(DbSession dbs, int idPeriodo,int ordenLibroDonde, int tantos) throws SQLException {

    // buscar tramo donde avanzar
    DataTable tOcupado =
      DbHelper.queryTable(dbs,
        "SELECT nOrdenLibro FROM DTC " +
        "WHERE idPeriodoContable="+idPeriodo+" "+
        "AND nOrdenLibro<="+(ordenLibroDonde+tantos)+" "+
        "AND nOrdenLibro>"+ordenLibroDonde+" " +
        "ORDER BY nOrdenLibro DESC");

    // buscar el lugar más alto donde la región posterior (inmediata) está libre
    int masAlto = ordenLibroDonde;
    if (tOcupado.rowCount() != tantos && tOcupado.rowCount() != 0) { // tramo ocupado sólo en parte
      for (int i=0; i<tOcupado.rowCount(); i++) {
        // Mirror of the backward case with rows descending. For donde=10, tantos=3 and rows 13 and
        // 11, row 11 is below 12, so masAlto=12; 13 moves to 12 and the document lands on 13.
        if ((tOcupado.getInt(i,0)) < (ordenLibroDonde+tantos)-i) {
          masAlto = ordenLibroDonde+tantos-i;
          break;
        }
      }
    } else {
      // tramo vacío o todo ocupado: el documento se aparta temporalmente a la posición cero
      DbHelper.executeUpdate(dbs, "UPDATE DTC "+
                      "SET nOrdenLibro=0 "+
                      "WHERE nOrdenLibro="+ordenLibroDonde+" "+
                      "AND idPeriodoContable="+idPeriodo);

    }

    // ahora el nº orden del tramo retrocede una posición
    for (int orden=masAlto+1; orden<=ordenLibroDonde+tantos; orden++) {
      // Goes from the bottom up, so each row moves into a slot just vacated.
      DbHelper.executeUpdate(dbs, "UPDATE DTC "+
                      "SET nOrdenLibro="+(orden-1)+" "+
                      "WHERE nOrdenLibro="+orden+" "+
                      "AND idPeriodoContable="+idPeriodo);
    }

    // el documento queda en ordenLibroDonde+tantos
    if (tOcupado.rowCount() != tantos && tOcupado.rowCount() != 0) { // tramo ocupado sólo en parte
      DbHelper.executeUpdate(dbs, "UPDATE DTC "+
                      "SET nOrdenLibro="+(ordenLibroDonde+tantos)+" "+
                      "WHERE nOrdenLibro="+ordenLibroDonde+" "+
                      "AND idPeriodoContable="+idPeriodo);
    }
    else {
      // Fetches the row parked at 0 and places it at ordenLibroDonde+tantos.
      DbHelper.executeUpdate(dbs, "UPDATE DTC "+
                      "SET nOrdenLibro="+(ordenLibroDonde+tantos)+" "+
                      "WHERE nOrdenLibro=0 "+
                      "AND idPeriodoContable="+idPeriodo);
    }
  }

  /**
   * Primer nOrdenLibro libre (hueco) dentro de un período
   * (-1 si no hay huecos)
   *
   * @param dbs DbSession
   * @param idPeriodo int período contable
   * @return int
   */
  public int primerOrdenLibroLibre(DbSession dbs, int idPeriodo) throws AppException {

    try {
      DbHelper.openQuery(dbs);
      DataTable tOcupadoCompra =
          DbHelper.queryTable(dbs,
          "SELECT nOrdenLibro "
          + "FROM DTC "
          + "WHERE idPeriodoContable=" + idPeriodo + " "
          + "ORDER BY nOrdenLibro");

      // buscar el primer lugar libre
      int primerLibre = -1; // no hay hueco
      // Rows are ascending, so row i should hold i+1. For example, with rows 1,2,4 the row at
      // index 2 holds 4, which is greater than 3, so 3 is returned. With no gap the result is -1,
      // not the number after the last.
      for (int i = 0; i < tOcupadoCompra.rowCount(); i++) {
        if ( (tOcupadoCompra.getInt(i, 0)) > i + 1) { // la posición i+1 está libre
          primerLibre = i + 1;
          break;
        }
      }

      DbHelper.close(dbs);
      return primerLibre;

    }
    catch(Exception ex) {
      throw DbHelper.handleError(dbs,ex);
    }
}

}
