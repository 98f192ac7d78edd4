/*
 * Builds the expense listing as a DataTable. Each optional argument adds an AND clause to one
 * shared filter string and a label to the table's filter list. That string is then appended to
 * either one SELECT or three UNION ALL branches; the three-branch form, used with bindetalle, adds
 * document, payment and fund-rendering columns. A branch id other than -1 swaps every query for a
 * version joined to GastoSucursal. The result is then loaded, keyed, cleaned and given headers.
 * The filter string must be complete before any query text is built, because each query copies it
 * when concatenated.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class ExpenseReport {

  /**
   * Passing -1 for idcc, idtipo, idcta or idsuc, null for rango or user, or a null or empty filtro
   * skips that filter. header picks the sort order, and any value outside 0 to 4 adds no ORDER BY.
   */
  public static DataTable buildExpenseReport(DbSession ses, int header, DateRange rango, int idcc, int idtipo, int idcta, String filtro, String user, int idsuc, boolean bindetalle) throws Exception {
    DataTable table = new DataTable("LISTADO DE GASTOS");

    // Holds only AND clauses, each ending in a space, so it can follow any WHERE below. The
    // clauses use only aliases a, b, c and d, which every query defines, and a new filter must
    // keep to those aliases.
    String sql = "";

    // PREPARAR SQL
    if (rango != null) {
      // Both bounds are inclusive, compared against the text DateFormatter produces.
      sql += "AND a.Fecha>='" + DateFormatter.format(rango.start) + "' ";
      sql += "AND a.Fecha<='" + DateFormatter.format(rango.end) + "' ";
      table.addFilter("Período", rango + "");
    }

    if (idcc != -1) {
      sql += "AND c.Id=" + idcc + " ";
      table.addFilter("Centro de Costo", CostCenterService.queryNameById(ses, idcc));
    }

    if (idcta != -1) {
      sql += "AND d.Id=" + idcta + " ";
      table.addFilter("Cuenta Contable", LedgerAccountService.queryAccountName(ses, idcta));
    }

    if (idtipo != -1) {
      sql += "AND b.Id=" + idtipo + " ";
      table.addFilter("Tipo de Gasto", ExpenseTypeService.queryExpenseTypeName(ses, idtipo));
    }

    if (filtro != null && filtro.length() != 0) {
      // Every space-separated word must appear in the description, since each word adds its own
      // LIKE joined by AND. For "agua luz" the clause becomes AND a.descripcion LIKE '%agua%' AND
      // a.descripcion LIKE '%luz%'. Two adjacent spaces yield an empty word and a '%%' pattern.
      String[] palabras = filtro.split(" ");
      int i;
      for (i = 0; i < palabras.length; i++) {
        String palabra = palabras[i];
        if (i >= 0)
          sql += "AND ";
        // Single quotes are doubled so a word containing one stays inside the SQL literal.
        sql += "a.descripcion LIKE '%" + palabra.replace("'", "''") + "%' ";
      }
      table.addFilter("Filtro descripción", filtro);
    }

    if (user != null) {
      sql += "AND a.IdUsuarioAg='" + user.replace("'", "''") + "' ";
      table.addFilter("Usuario(ag)", UserRemoteService.loadUserName(ses, user));
    }

    // First detail branch: payments whose type is not CH, VV, TR or TD. Its bank, number and
    // fund-code columns are empty strings so that all three branches return the same 18 columns.
    String sqlPagoC = "SELECT a.idCentroCosto, a.idCuentaContable, a.Id, a.Fecha, c.Nombre, d.Nombre, " +
        "b.Nombre, a.Descripcion, a.Monto " +
        ", a.nDoc, a.tipoDoc, a.prestador, f.nombre, a.idUsuarioAg, g.tipo, '', '', '' " +
        "FROM Gasto a, TipoGasto b, CentroCosto c, CuentaContable d, Empleado f, PagoC g " +
        "WHERE a.IdTipo=b.Id " +
        "AND a.IdCentroCosto=c.Id " +
        "AND a.idCuentaContable=d.Id " +
        "AND a.idQuienAutoriza=f.id " +
        "AND a.id=g.idGasto " +
        "AND g.tipo<>'CH' " +
        "AND g.tipo<>'VV' " +
        "AND g.tipo<>'TR' " +
        "AND g.tipo<>'TD' " +
        sql;
    // Starts with UNION ALL so it can be appended straight after sqlPagoC. It covers payments tied
    // to an own account through CuentaPropia and fills in the bank name and payment number.
    String sqlcuentas = "UNION ALL " +
        "SELECT a.idCentroCosto, a.idCuentaContable, a.Id, a.Fecha, c.Nombre, d.Nombre, " +
        "b.Nombre, a.Descripcion, a.Monto " +
        ", a.nDoc, a.tipoDoc, a.prestador, f.nombre, a.idUsuarioAg, g.tipo, i.nombre, g.numero, '' " +
        "FROM Gasto a, TipoGasto b, CentroCosto c, CuentaContable d, Empleado f, PagoC g, CuentaPropia h, Banco i " +
        "WHERE a.IdTipo=b.Id " +
        "AND a.IdCentroCosto=c.Id " +
        "AND a.idCuentaContable=d.Id " +
        "AND a.idQuienAutoriza=f.id " +
        "AND a.id=g.idGasto " +
        "AND g.idCuenta=h.id " +
        "AND h.idBanco=i.id " +
        sql;

    // Third branch: expenses linked to a RendicionFondos record. It contributes only the fund code
    // and leaves the payment columns empty.
    String sqlfondos = "UNION ALL " +
        "SELECT a.idCentroCosto, a.idCuentaContable, a.Id, a.Fecha, c.Nombre, d.Nombre, " +
        "b.Nombre, a.Descripcion, a.Monto " +
        ", a.nDoc, a.tipoDoc, a.prestador, f.nombre, a.idUsuarioAg, '', '', '', j.codigo " +
        "FROM Gasto a, TipoGasto b, CentroCosto c, CuentaContable d, Empleado f, RendicionFondos j " +
        "WHERE a.IdTipo=b.Id " +
        "AND a.IdCentroCosto=c.Id " +
        "AND a.idCuentaContable=d.Id " +
        "AND a.idQuienAutoriza=f.id " +
        "AND a.idRendicionFondos=j.id " +
        sql;

    String sqlDetalle = sqlPagoC + sqlcuentas + sqlfondos;

    // Summary query with nine columns; the two leading ids become key columns after loading.
    String sql0 = "SELECT a.idCentroCosto, a.idCuentaContable, a.Id, a.Fecha, c.Nombre, d.Nombre, " +
        "b.Nombre, a.Descripcion, a.Monto " +
        "FROM Gasto a, TipoGasto b, CentroCosto c, CuentaContable d " +
        "WHERE a.IdTipo=b.Id AND a.IdCentroCosto=c.Id AND a.idCuentaContable=d.Id " +
        sql;


    // The branch variants repeat every query with GastoSucursal joined and e.Monto instead of
    // a.Monto. Amounts and totals therefore reflect the share assigned to that branch, and
    // expenses with no row for it drop out.
    if (idsuc != -1) {
      sql0 = "SELECT a.idCentroCosto, a.idCuentaContable, a.Id, a.Fecha, c.Nombre, d.Nombre, " +
          "b.Nombre, a.Descripcion, e.Monto " +
          "FROM Gasto a, TipoGasto b, CentroCosto c, CuentaContable d, GastoSucursal e " +
          "WHERE a.IdTipo=b.Id " +
          "AND a.IdCentroCosto=c.Id " +
          "AND a.idCuentaContable=d.Id " +
          "AND e.idGasto=a.id " +
          "AND e.idSucursal=" + idsuc + " " +
          sql;

      sqlPagoC = "SELECT a.idCentroCosto, a.idCuentaContable, a.Id, a.Fecha, c.Nombre, d.Nombre, " +
          "b.Nombre, a.Descripcion, e.Monto " +
          ", a.nDoc, a.tipoDoc, a.prestador, f.nombre, a.idUsuarioAg, g.tipo, '', '', '' " +
          "FROM Gasto a, TipoGasto b, CentroCosto c, CuentaContable d, Empleado f, PagoC g, GastoSucursal e " +
          "WHERE a.IdTipo=b.Id " +
          "AND a.IdCentroCosto=c.Id " +
          "AND a.idCuentaContable=d.Id " +
          "AND a.idQuienAutoriza=f.id " +
          "AND a.id=g.idGasto " +
          "AND g.tipo<>'CH' " +
          "AND g.tipo<>'VV' " +
          "AND g.tipo<>'TR' " +
          "AND g.tipo<>'TD' " +
          "AND e.idGasto=a.id " +
          "AND e.idSucursal=" + idsuc + " " +
          sql;

      sqlcuentas = "UNION ALL " +
          "SELECT a.idCentroCosto, a.idCuentaContable, a.Id, a.Fecha, c.Nombre, d.Nombre, " +
          "b.Nombre, a.Descripcion, e.Monto " +
          ", a.nDoc, a.tipoDoc, a.prestador, f.nombre, a.idUsuarioAg, g.tipo, i.nombre, g.numero, '' " +
          "FROM Gasto a, TipoGasto b, CentroCosto c, CuentaContable d, Empleado f, PagoC g, GastoSucursal e, CuentaPropia h, Banco i " +
          "WHERE a.IdTipo=b.Id " +
          "AND a.IdCentroCosto=c.Id " +
          "AND a.idCuentaContable=d.Id " +
          "AND a.idQuienAutoriza=f.id " +
          "AND a.id=g.idGasto " +
          "AND g.idCuenta=h.id " +
          "AND h.idBanco=i.id " +
          "AND e.idGasto=a.id " +
          "AND e.idSucursal=" + idsuc + " " +
          sql;

      sqlfondos = "UNION ALL " +
          "SELECT a.idCentroCosto, a.idCuentaContable, a.Id, a.Fecha, c.Nombre, d.Nombre, " +
          "b.Nombre, a.Descripcion, e.Monto " +
          ", a.nDoc, a.tipoDoc, a.prestador, f.nombre, a.idUsuarioAg, '', '', '', j.codigo " +
          "FROM Gasto a, TipoGasto b, CentroCosto c, CuentaContable d, Empleado f, GastoSucursal e, RendicionFondos j " +
          "WHERE a.IdTipo=b.Id " +
          "AND a.IdCentroCosto=c.Id " +
          "AND a.idCuentaContable=d.Id " +
          "AND a.idQuienAutoriza=f.id " +
          "AND e.idGasto=a.id " +
          "AND a.idRendicionFondos=j.id " +
          "AND e.idSucursal=" + idsuc + " " +
          sql;


      sqlDetalle = sqlPagoC + sqlcuentas + sqlfondos;
      table.addFilter("Sucursal", SucursalDao.loadNombreSucursal(ses, idsuc));
    }

    // Detail mode replaces the summary query; the branch choice above has already shaped both.
    if (bindetalle)
      sql0 = sqlDetalle;


    // Numbers in ORDER BY are select-list positions: 7 is the expense type name and 6 the ledger
    // account name. Header 0 sorts by date then type, 1 by date then account, 2 and 3 by those
    // names then date, and 4 by descending amount. In detail mode the clause follows the last
    // branch and sorts the whole union.
    if (header == 0)
      sql0 += "ORDER BY Fecha, 7 ";
    else if (header == 1)
      sql0 += "ORDER BY Fecha, 6 ";
    else if (header == 2)
      sql0 += "ORDER BY 7, Fecha ";
    else if (header == 3)
      sql0 += "ORDER BY 6, Fecha ";
    else if (header == 4) {
      if (idsuc != -1)
        sql0 += "ORDER BY Monto DESC, Fecha ";
      else
        sql0 += "ORDER BY Monto DESC, Fecha ";
    }

    table.load(ses, sql0);
    // Column 1 is made a key before column 0 so that index 0 still points at idCentroCosto. After
    // both calls the remaining columns start at Id, as the seven or sixteen headers below show, so
    // column 6 is the amount summed next.
    table.setKeyColumn(1, "idCuentaContable");
    table.setKeyColumn(0, "idCentroCosto");
    table.addFilter("Monto Total", table.sumColumn(6));
    // Cost centre and account names equal to that marker text are shown blank.
    table.replaceValue(2, "* no clasificado *", "");
    table.replaceValue(3, "* no clasificado *", "");
    if (bindetalle) {
      // In detail mode column 7 is nDoc, 8 the document-type code and 10 the authoriser name. A
      // zero document number and an "(oficina)" authoriser are blanked.
      table.replaceValue(7, "0", "");
      table.replaceValue(10, "(oficina)", "");
      int i;

      // Replaces each positive document-type code in column 8 with its name from DocumentType;
      // zero or negative codes stay as loaded.
      for (i = 0; i < table.rowCount(); i++) {
        int idPrestador = table.getInt(i, 8);
        if (idPrestador > 0)
          table.setValue(i, 8, (Object) DocumentType.getName(idPrestador));
      }
    }
    if (!bindetalle) {
      table.setHeaders(new String[]{"Id", "Fecha", "Centro de Costo", "Cuenta Contable", "Tipo", "Descripción", "Monto"});
      table.setNumericColumns(new int[]{6});
    } else {
      table.setHeaders(new String[]{"Id", "Fecha", "Centro de Costo", "Cuenta Contable", "Tipo", "Descripción", "Monto", "N°Doc", "Tpo doc", "Prestador", "Autorizador", "Digitador", "Tpo pago", "Banco", "Número", "R.Fondos"});
      table.setNumericColumns(new int[]{6, 7});
    }

    // Lookups tie the visible name columns 2 and 3 to the key columns set after loading.
    table.addLookup(2, "CentroCosto.nombre", "idCentroCosto", true, true);
    table.addLookup(3, "CuentaContable.nombre", "idCuentaContable", true, true);

    return table;
  }


}
