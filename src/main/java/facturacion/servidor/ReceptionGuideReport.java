/*
 * Lists reception guides (GuiaRecepcion) with customer, room and kilo balances, cross-referenced
 * with the dispatch guides recorded against them. Filters are collected into one clause string
 * appended to three UNION ALL branches: guides with a room, guides without one, and annulled
 * guides. After loading, each row gets a readable type label and a comma-joined list of dispatch
 * guides from CruceGR. Helper columns are then removed, the balance flag is relabelled and kilo
 * totals are added as summaries.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Util;

public class ReceptionGuideReport {
  /**
   * Passing -1 for idcliente or idarea, or null for range, skips that filter. Each true flag adds
   * one more AND condition, and the flags are not exclusive of one another.
   */
  public static DataTable buildReceptionGuideReport
      (DbSession ses, int header, int idcliente, DateRange range, int idarea,
       boolean conguiadespacho, boolean lencesPagados, boolean pendientes,
       boolean conrepproc, boolean conbcb, boolean sinbcb) throws Exception {
    DataTable table = new DataTable("LISTADO DE GUÍAS DE RECEPCIÓN");

    // Every clause added here uses only alias a or its own subquery, because the annulled-guide
    // branch joins no Cliente or AreaCliente table.
    String sql = "";


    if (idcliente != -1) {
      sql += "AND a.IdCliente=" + idcliente + " ";
      table.addFilter("Cliente", ClienteServicio.consultarNombre(ses, idcliente));
    }

    if (idarea != -1) {
      sql += "AND a.idAreaCliente=" + idarea + " ";
      table.addFilter("Habitación", ClientAreaManager.queryAreaName(ses, idarea));
    }

    if (range != null) {
      sql += "AND a.FechaEmision>='" + DateFormatter.format(range.start) + "' ";
      sql += "AND a.FechaEmision<='" + DateFormatter.format(range.end) + "' ";
      table.addFilter("Período", range + "");
    }

    if (conguiadespacho) {
      sql += "AND a.tipo=" + DocumentType.DOC_TYPE_FIRST + " ";
      table.addFilter("Tipo", DocumentType.getName(DocumentType.DOC_TYPE_FIRST));
    }

    if (lencesPagados) {
      sql += "AND a.tipo=" + DocumentType.DOC_TYPE_LINGERIE + " ";
      table.addFilter("Tipo", DocumentType.getName(DocumentType.DOC_TYPE_LINGERIE));
    }

    if (pendientes) {
      // numero||tipo builds one text key, so a guide matches when any DetalleGR line with the same
      // document number and type still has a balance.
      sql += "AND (a.kilosSaldo>0 OR a.numero||a.tipo IN (SELECT b.nDoc||b.tipoDoc FROM DetalleGR b WHERE b.cantidadSaldo>0)) ";
      table.addFilter("Fitro", "Con saldo");
    }

    if (conrepproc) {
      // Ready to dispatch means worked and holding more balance than is in reprocess, either in
      // total kilos or on some detail line.
      sql += "AND a.trabajada=1 AND (a.kilosSaldo>a.kilosEnReproceso OR a.numero||a.tipo IN (SELECT b.nDoc||b.tipoDoc FROM DetalleGR b WHERE b.cantidadSaldo>b.cantidadEnReproceso)) ";
      table.addFilter("Fitro", "Con algo listo por despachar");
    }

    if (conbcb) {
      sql += "AND a.trabajada=1 ";
      table.addFilter("Trabajada?", "SÍ");
    }

    if (sinbcb) {
      sql += "AND a.trabajada=0 ";
      table.addFilter("Trabajada?", "NO");
    }

    // All three branches return 13 columns in the same order: column 11 is an empty text column
    // filled with dispatch guides later, and column 12 is the annulled flag. The annulled branch
    // shows a fixed mark instead of the customer name and forces conSaldo to 0.
    sql = "SELECT a.tipo AS A_TIPO, a.ropaAReproceso, a.ropaDePersonal, a.FechaEmision AS A_FECHA, " +
        "a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, c.nombre, a.conSaldo, " +
        "a.kilosOrig, a.kilosSaldo, a.kilosEnReproceso, " +
        "'', a.Anulada " +
        "FROM GuiaRecepcion a, Cliente b, AreaCliente c " +
        "WHERE a.idCliente=b.Id AND a.idAreaCliente=c.id " +
        sql +
        "UNION ALL " +
        "SELECT a.tipo AS A_TIPO, a.ropaAReproceso, a.ropaDePersonal, a.FechaEmision AS A_FECHA, " +
        "a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, '', a.conSaldo, " +
        "a.kilosOrig, a.kilosSaldo, a.kilosEnReproceso, " +
        "'', a.Anulada " +
        "FROM GuiaRecepcion a, Cliente b " +
        "WHERE a.idCliente=b.Id AND a.idAreaCliente IS NULL " +
        sql +
        "UNION ALL " +
        "SELECT a.Tipo AS A_TIPO, a.ropaAReproceso, a.ropaDePersonal, a.FechaEmision AS A_FECHA, " +
        "a.Numero AS A_NUMERO, " +
        "'**  N U L A  **' AS B_NOMBRE, '', 0, " +
        "a.kilosOrig, a.kilosSaldo, a.kilosEnReproceso, " +
        "'', 1 " +
        "FROM GuiaRecepcion a " +
        "WHERE a.Anulada=1 " +
        sql;

    // Sorting uses the first branch's aliases, which name the columns of the whole union; a header
    // outside 0 to 2 adds no ORDER BY.
    if (header == 0)
      sql += "ORDER BY A_FECHA, A_TIPO, A_NUMERO ";
    else if (header == 1)
      sql += "ORDER BY A_TIPO, A_NUMERO ";
    else if (header == 2)
      sql += "ORDER BY B_NOMBRE, A_FECHA, A_TIPO, A_NUMERO ";

    table.load(ses, sql);
    table.setGroupColumn(0, "Tipo");
    // tipo legible y guías de despacho cruzadas con cada guía de recepción
    int itra;
    for (itra = 0; itra < table.rowCount(); itra++) {
      int tpoGuia = (Integer) table.getValue(itra, "Tipo");
      // Column 1 is ropaAReproceso and column 2 ropaDePersonal; both only choose the label written
      // into column 0.
      int conRepProc = table.getInt(itra, 1);
      int ropaPersonal = table.getInt(itra, 2);
      if (tpoGuia == DocumentType.DOC_TYPE_LINGERIE) {
        if (conRepProc == 1)
          table.setValue(itra, 0, (Object) "Lencería(a repr)");
        else
          table.setValue(itra, 0, (Object) "Lencería");
      } else {
        if (ropaPersonal == 1)
          table.setValue(itra, 0, (Object) "Ropa de Personal");
        else
          table.setValue(itra, 0, (Object) "Pasajero");
      }

      // Annulled rows keep an empty dispatch-guide column.
      if ((Integer) table.getValue(itra, 12) == 1)  // nula
        continue;
      int nGuia = table.getInt(itra, 4);
      // DISTINCT collapses repeated crossings with the same dispatch document, and ordering by
      // nDoc fixes the list order.
      DataTable tdocs =
          DbHelper.queryTable(ses, "SELECT DISTINCT nDoc, tipoDoc " +
              "FROM CruceGR " +
              "WHERE nDocGR=" + nGuia + " " +
              "AND tipoDocGR=" + tpoGuia + " ORDER BY nDoc");
      int j;
      String save = "";
      // Each entry is an abbreviation followed directly by its number, and entries are joined by
      // commas with no leading one. With no crossing rows the cell stays empty.
      for (j = 0; j < tdocs.rowCount(); j++) {
        int nd = tdocs.getInt(j, 0);
        int td = tdocs.getInt(j, 1);
        if (j == 0)
          save = save + DocumentType.getAbbreviation(td) + nd;
        else
          save = save + "," + DocumentType.getAbbreviation(td) + nd;
      }
      table.setValue(itra, 11, (Object) save);
    }

    // Columns are removed from the highest index down, so each index still refers to its loaded
    // position. Afterwards column 5 is conSaldo, and columns 6 to 8 hold original, stock and
    // reprocess kilos.
    table.removeColumn(12);
    table.removeColumn(2);
    table.removeColumn(1);
    // conSaldo shows P when 1 and blank when 0.
    table.replaceValue(5, "1", "P");
    table.replaceValue(5, "0", "");

    // permitir que se calcule el total de columnas por su posición
    BigDecimal total1 = table.sumDecimal(6);
    BigDecimal total2 = table.sumDecimal(7);
    BigDecimal total3 = table.sumDecimal(8);

    // setScale(3) without a rounding mode pads the first two totals to three decimals and throws
    // ArithmeticException if a sum carries more than three. The reprocess total is formatted
    // without scaling.
    BigDecimal total1x = total1.setScale(3);
    BigDecimal total2x = total2.setScale(3);

    table.addSummary("Total Kilos Original", (Object) Util.format(total1x));
    table.addSummary("Total Kilos en Stock", (Object) Util.format(total2x));
    table.addSummary("Total Kilos en Reproceso", (Object) Util.format(total3));

    table.setHeaders(new String[]{"Tipo", "Fecha", "Número", "Cliente", "Habitación",
        "P", "Kilos orig.", "Kilos stock", "Kilos rep.", "Guía Desp."});
    // Column 2 is the guide number; columns 6 to 8 are also shown with three decimals.
    table.setNumericColumns(new int[]{2, 6, 7, 8});
    table.setDecimalScale(6, 3);
    table.setDecimalScale(7, 3);
    table.setDecimalScale(8, 3);
    return table;
  }
}
