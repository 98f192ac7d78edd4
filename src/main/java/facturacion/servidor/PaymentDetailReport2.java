/*
 * Builds a received-payments report with one row per payment and paid document, from Pago joined
 * with Cliente and DetallePagoV. Each optional filter (period, payment form, client,
 * advance/surplus kind) adds its own AND clause to the SQL and a matching info line to the table
 * header. After loading, each row's document id is replaced by a readable label and its amount.
 * The factoring column is then dropped and the paid column is totalled.
 */
package facturacion.servidor;

import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.Payment;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class PaymentDetailReport2 {

  public static DataTable buildPaymentDetailReport(
    DbSession db,
    int orden,
    int p_idCliente,
    DateRange rango,
    int p_formaPago,
    boolean p_adelantos,
    boolean p_sobrantes,
    boolean p_noSobrantes
  ) throws Exception {
    DataTable tabla = new DataTable("DETALLE DE PAGOS RECIBIDOS");

    // The literal 0 reserves column 8 for the document amount filled in below; idFactoring (column
    // 10) is read only to add the "[FTR]" prefix and is removed before returning.
    String sql = "SELECT a.Id, a.Fecha, b.Nombre, a.Tipo, a.Numero, a.fechaCheque, " +
      "a.Monto, c.IdDoc, 0, c.Monto, a.idFactoring " +
      "FROM Pago a, Cliente b, DetallePagoV c " +
      "WHERE a.IdCliente=b.Id AND a.Id=c.IdPago ";

    // Only rango.start is checked for null; rango.end is formatted as given.
    if (rango != null && rango.start != null) {
      sql += "AND a.Fecha>='" + DateFormatter.toSqlDate(rango.start) + "' ";
      sql += "AND a.Fecha<='" + DateFormatter.toSqlDate(rango.end) + "' ";
      tabla.addInfo("Período", "" + rango);
    }

    // -1 means no filter here and for the client below.
    if (p_formaPago != -1) {
      String formaPago = Payment.typeCode(p_formaPago);
      sql += "AND a.Tipo='" + formaPago + "' ";
      tabla.addInfo("Forma de Pago", Payment.typeName(formaPago));
    }

    if (p_idCliente != -1) {
      sql += "AND a.IdCliente=" + p_idCliente + " ";
      tabla.addInfo("Cliente", ClienteServicio.consultarNombre(db, p_idCliente));
    }

    // With all three kinds selected no filter is applied
    if (p_adelantos == false || p_sobrantes == false || p_noSobrantes == false) {
      // Only the six selections handled here add a clause; every other combination leaves
      // the query unfiltered.
      if (p_adelantos) {
        // Example: adelantos and sobrantes selected, noSobrantes not selected, keeps only rows
        // whose document is in Adelanto or in SobrantePago.
        if (p_sobrantes) {
          sql += "AND (c.idDoc IN (SELECT idDoc FROM Adelanto) OR c.idDoc IN (SELECT idDoc FROM SobrantePago)) ";
          tabla.addInfo("Filtro", "sólo adelantos o sobrantes de pago");
        } else if (p_noSobrantes) {
          sql += "AND c.idDoc NOT IN (SELECT idDoc FROM SobrantePago) ";
          tabla.addInfo("Filtro", "no incluye sobrantes");
        } else {
          sql += "AND c.idDoc IN (SELECT idDoc FROM Adelanto) ";
          tabla.addInfo("Filtro", "sólo adelantos");
        }
      } else {
        if (p_sobrantes) {
          if (p_noSobrantes) {
            sql += "AND c.idDoc NOT IN (SELECT idDoc FROM Adelanto) ";
            tabla.addInfo("Filtro", "no incluye adelantos");
          } else {
            sql += "AND c.idDoc IN (SELECT idDoc FROM SobrantePago) ";
            tabla.addInfo("Filtro", "sólo sobrantes de pago");
          }
        } else if (p_noSobrantes) {
          sql += "AND c.idDoc NOT IN (SELECT idDoc FROM Adelanto) AND c.idDoc NOT IN (SELECT idDoc FROM SobrantePago) ";
          tabla.addInfo("Filtro", "no incluye adelantos ni sobrantes");
        }
      }
    }

    // 0 sorts by date, 1 by client name, and any other value by payment amount; the trailing ids
    // keep the order stable within ties.
    if (orden == 0) {
      sql += "ORDER BY a.Fecha, a.Id, c.IdDoc";
    } else if (orden == 1) {
      sql += "ORDER BY b.Nombre, a.Fecha, a.Id, c.IdDoc";
    } else {
      sql += "ORDER BY a.Monto, a.fecha, a.id, c.idDoc";
    }

    tabla.load(db, sql);

    for (int fila = 0; fila < tabla.rowCount(); fila++) {
      // Column 7 still holds the numeric IdDoc here, so it must be read before setValue overwrites
      // it with text; each row costs one document load.
      DocumentRef doc = DteImporter.loadSalesDocument(db, tabla.getInt(fila, 7));
      if (doc.tipo == DocumentType.SOBRANTE) {
        tabla.setValue(fila, 7, (Object) "Sobrante");
        tabla.setValue(fila, 8, (Object) "");
      } else if (doc.tipo == DocumentType.ADELANTO) {
        tabla.setValue(fila, 7, (Object) "Adelanto");
        tabla.setValue(fila, 8, (Object) "");
      } else {
        // A nonzero idFactoring marks the document as factored, e.g. "[FTR] " followed by the
        // short type name and number.
        if (tabla.getInt(fila, 10) != 0) {
          tabla.setValue(fila, 7, (Object) ("[FTR] " + DocumentType.shortName(doc.tipo) + doc.numero));
        } else {
          tabla.setValue(fila, 7, (Object) (DocumentType.shortName(doc.tipo) + doc.numero));
        }
        tabla.setValue(fila, 8, doc.monto);
      }
    }

    // Dropping index 10 leaves ten columns, matching the names below; column 9 is c.Monto, the
    // amount applied to each document.
    tabla.removeColumn(10);
    tabla.addInfo("Monto Total", tabla.sumColumn(9));
    tabla.setColumnNames(
      new String[] {
        "ID",
        "Fecha",
        "Cliente",
        "Tipo",
        "N°Cheque",
        "Fecha Cheque",
        "Monto",
        "Documento",
        "Monto doc",
        "Pagado"
      }
    );
    tabla.setNumericColumns(new int[] { 6, 8, 9 });

    return tabla;
  }
}
