/*
 * Builds a sales line-detail report with costs and margins, merging line items from FacturaV,
 * FacturaCV and BoletaV and, on request, GuiaV through UNION ALL. The filters go into one AND
 * fragment that is appended to every branch, so all branches see the same conditions. After
 * loading, the first five columns become row keys, document types are turned into short names and
 * the quantity total is summed. Each row is then tagged as net, exempt or gross. Sales, cost and
 * margin totals follow, and the margin percentage uses cost ("M") or sales ("D") as its base, as
 * CodigoSecuencia configures.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import facturacion.ent.DocumentType;
import facturacion.ent.GuiaDespacho;
import facturacion.ent.TaxDocument;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

public class SalesDetailReport2 {

  public static DataTable buildSalesDetailReport(
    DbSession db,
    int orden,
    int p_idCliente,
    DateRange rango,
    int p_idCategoria,
    int p_idSubCategoria,
    int p_idProducto,
    String p_filtroCodigo,
    boolean p_codigoOficial,
    int p_idVendedor,
    int p_nc,
    boolean guias,
    boolean p_soloPendiente
  ) throws Exception {

    // An empty filter string counts as no filter, so the code/description clause is skipped.
    if (p_filtroCodigo != null && p_filtroCodigo.length() == 0) {
      p_filtroCodigo = null;
    }

    DataTable tabla = new DataTable("DETALLES DE VENTAS, vista c/costos");

    // Only AND clauses collect here, each ending in a space; they rely on the aliases a, b, c, d,
    // which every UNION branch defines the same way.
    String sql = "";

    if (p_idCategoria != -1) {
      sql += "AND c.IdProducto IN (SELECT IdProducto FROM ProdCat WHERE IdCategoria=" +
        p_idCategoria +
        ") ";
      tabla.addInfo("Categoría de ítems", CategoryStore.queryCategoryName(db, p_idCategoria));
    }

    // If both category and subcategory are given, both clauses apply and a second "Categoría de
    // ítems" info line is added.
    if (p_idSubCategoria != -1) {
      sql += "AND c.IdProducto IN (SELECT IdProducto FROM ProdSubCat WHERE IdSubCategoria=" +
        p_idSubCategoria +
        ") ";
      tabla.addInfo(
        "Categoría de ítems",
        SubCategoryService.buildFullName(db, p_idSubCategoria)
      );
    }

    if (p_idProducto != -1) {
      sql += "AND c.IdProducto=" + p_idProducto + " ";
      tabla.addInfo("Ítem", ProductoDao.queryDescripcion(db, p_idProducto));
    }

    // Here rango.start is not checked separately; a non-null range is used for both bounds.
    if (rango != null) {
      sql += "AND a.FechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' ";
      sql += "AND a.FechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "' ";
      tabla.addInfo("Período", "" + rango);
    }

    if (p_idCliente != -1) {
      sql += "AND a.IdCliente=" + p_idCliente + " ";
      tabla.addInfo("Cliente", ClienteServicio.consultarNombre(db, p_idCliente));
    }

    if (p_idVendedor != -1) {
      sql += "AND a.IdVendedor=" + p_idVendedor + " ";
      tabla.addInfo("Vendedor", EmpleadoDao.queryNombre(db, p_idVendedor));
    }

    if (p_filtroCodigo != null) {
      p_filtroCodigo = Util.normalize(p_filtroCodigo);
      // Quotes are doubled so the text stays inside the SQL literal
      String filtroSql = p_filtroCodigo.replace("'", "''");

      // Example: filter "tubo pvc" becomes codigoNorm LIKE 'tubo pvc%' OR (descripcionNorm LIKE
      // '%tubo%' AND descripcionNorm LIKE '%pvc%'), so the code must match as a prefix, or every
      // word must appear in the description.
      sql += "AND (d.codigoNorm LIKE '" + filtroSql + "%' OR (";
      String[] palabras = filtroSql.split(" ");
      for (int w = 0; w < palabras.length; w++) {
        String palabra = palabras[w];
        if (w > 0) {
          sql += "AND ";
        }
        // p_codigoOficial picks whether words are matched against the product's own description
        // (d) or the text written on the document line (c).
        if (p_codigoOficial) {
          sql += "d.descripcionNorm LIKE '%" + palabra + "%' ";
        } else {
          sql += "c.descripcionNorm LIKE '%" + palabra + "%' ";
        }
      }
      sql += ")) ";

      if (p_codigoOficial) {
        tabla.addInfo("Filtro código/descripción oficial", p_filtroCodigo);
      } else {
        tabla.addInfo("Filtro código/descripción en documento", p_filtroCodigo);
      }
    }

    String columnaPrecio = "Precio";
    String columnaTotal = "PrecioTotal";

    // The unit and total price columns are swapped together: NET_AMOUNTS reads the NEX pair,
    // GROSS_AMOUNTS the Bruto pair, and any other value the plain Precio pair.
    if (p_nc == DocumentType.NET_AMOUNTS) {
      columnaPrecio = "PrecioNEX";
      columnaTotal = "PrecioTotalNEX";
    } else if (p_nc == DocumentType.GROSS_AMOUNTS) {
      columnaPrecio = "PrecioBruto";
      columnaTotal = "PrecioTotalBruto";
    }

    sql += "AND c.tipo<>2 ";

    // All branches must return the same 25 columns in the same order. The literal 0 columns are
    // placeholders; the last of them becomes "% Margen".
    String query =
      "SELECT a.idCliente, d.id, d.tipo, c.nItem, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHA, " +
      "a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, c.Cantidad, " +
      "d.codigo, d.descripcion AS D_DESCRIPCION, c.Descripcion AS C_DESCRIPCION, " +
      "c." +
      columnaPrecio +
      "*c.FactorDescuento, -c.PorcDescuento, c." +
      columnaTotal +
      ", a.MontosBrutos, " +
      "c.Exento, c.NItem AS C_NITEM, 0, c.costoNEX, c.costoTotalNEX, " +
      "c.precioNEXAjustado-c.costoNEX, c.precioTotalNEXAjustado-c.costoTotalNEX, 0, e.nombre " +
      "FROM FacturaV a, Cliente b, DetalleFV c, Producto d, Empleado e " +
      "WHERE a.IdCliente=b.Id AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc " +
      "AND c.idProducto=d.id AND a.idVendedor=e.id " +
      sql +
      "UNION ALL " +
      "SELECT a.idCliente, d.id, d.tipo, c.nItem, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHA, " +
      "a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, c.Cantidad, " +
      "d.codigo, d.descripcion AS D_DESCRIPCION, c.Descripcion AS C_DESCRIPCION, " +
      "c." +
      columnaPrecio +
      "*c.FactorDescuento, -c.PorcDescuento, c." +
      columnaTotal +
      ", a.MontosBrutos, " +
      "c.Exento, c.NItem AS C_NITEM, 0, c.costoNEX, c.costoTotalNEX, " +
      "c.precioNEXAjustado-c.costoNEX, c.precioTotalNEXAjustado-c.costoTotalNEX, 0, e.nombre " +
      "FROM FacturaCV a, Cliente b, DetalleFCV c, Producto d, Empleado e " +
      "WHERE a.IdCliente=b.Id AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc AND a.idCliente=c.idCliente " +
      "AND c.idProducto=d.id AND a.idVendedor=e.id " +
      sql +
      "UNION ALL " +
      "SELECT a.idCliente, d.id, d.tipo, c.nItem, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHA, " +
      "a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, c.Cantidad, " +
      "d.codigo, d.Descripcion AS D_DESCRIPCION, c.descripcion AS C_DESCRIPCION, " +
      "c." +
      columnaPrecio +
      "*c.FactorDescuento, -c.PorcDescuento, c." +
      columnaTotal +
      ", a.MontosBrutos, " +
      "c.Exento, c.NItem AS C_NITEM, 0, c.costoNEX, c.costoTotalNEX, " +
      "c.precioNEXAjustado-c.costoNEX, c.precioTotalNEXAjustado-c.costoTotalNEX, 0, e.nombre " +
      "FROM BoletaV a, Cliente b, DetalleBV c, Producto d, Empleado e " +
      "WHERE a.IdCliente=b.Id AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc " +
      "AND c.idProducto=d.id AND a.idVendedor=e.id " +
      sql;

    if (guias) {
      // Delivery-note lines do not multiply the price by FactorDescuento, unlike the three
      // document branches above.
      query +=
        "UNION ALL " +
        "SELECT a.idCliente, d.id, d.tipo, c.nItem, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHA, a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, " +
        "c.Cantidad, d.codigo, d.Descripcion AS D_DESCRIPCION, c.descripcion AS C_DESCRIPCION, " +
        "c." +
        columnaPrecio +
        ", -c.PorcDescuento, c." +
        columnaTotal +
        ", a.MontosBrutos, " +
        "c.Exento, c.NItem AS C_NITEM, 0, c.costoNEX, c.costoTotalNEX, " +
        "c.precioNEXAjustado-c.costoNEX, c.precioTotalNEXAjustado-c.costoTotalNEX, 0, e.nombre " +
        "FROM GuiaV a, Cliente b, DetalleGV c, Producto d, Empleado e " +
        "WHERE a.IdCliente=b.Id AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc " +
        "AND c.idProducto=d.id AND a.idVendedor=e.id " +
        sql;
    } else if (p_soloPendiente) {
      // Only the quantity of the delivery notes not yet invoiced
      query +=
        "UNION ALL " +
        "SELECT a.idCliente, d.id, d.tipo, c.nItem, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHA, a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, " +
        "c.cantidad-c.cantidadFB, d.codigo, d.Descripcion AS D_DESCRIPCION, c.descripcion AS C_DESCRIPCION, " +
        "c." +
        columnaPrecio +
        ", -c.PorcDescuento, c." +
        columnaTotal +
        ", a.MontosBrutos, " +
        "c.Exento, c.NItem AS C_NITEM, 0, c.costoNEX, c.costoTotalNEX, " +
        "c.precioNEXAjustado-c.costoNEX, c.precioTotalNEXAjustado-c.costoTotalNEX, 0, e.nombre " +
        "FROM GuiaV a, Cliente b, DetalleGV c, Producto d, Empleado e " +
        "WHERE a.IdCliente=b.Id AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc " +
        "AND c.idProducto=d.id AND a.idVendedor=e.id AND c.cantidad-c.cantidadFB>0 AND a.modalidad=" +
        GuiaDespacho.MODALIDAD_POR_FACTURAR +
        " " +
        sql;
    }

    // The match needs a space on both sides, so only the FROM entry "Producto d" is renamed; names
    // such as IdProducto or ProdCat stay unchanged.
    if (ProductMemSync.isEnabled(db)) {
      query = query.replace(" Producto ", " ProductoMem ");
    }

    // Ordering uses column aliases because it applies to the whole UNION; orden 7 and 8 add no
    // ORDER BY here and are sorted in memory at the end, once margins exist.
    if (orden == 0) {
      query += "ORDER BY A_FECHA, A_TIPO, A_NUMERO, C_NITEM";
    } else if (orden == 1) {
      query += "ORDER BY A_TIPO, A_NUMERO, C_NITEM";
    } else if (orden == 2) {
      query += "ORDER BY A_FECHA, D_DESCRIPCION";
    } else if (orden == 3) {
      query += "ORDER BY A_FECHA, C_DESCRIPCION";
    } else if (orden == 4) {
      query += "ORDER BY D_DESCRIPCION, A_TIPO, A_NUMERO, C_NITEM";
    } else if (orden == 5) {
      query += "ORDER BY C_DESCRIPCION, A_TIPO, A_NUMERO, C_NITEM";
    } else if (orden == 6) {
      query += "ORDER BY B_NOMBRE, A_TIPO, A_NUMERO, C_NITEM";
    }

    tabla.load(db, query);

    // Indexes go from 4 down to 0, so if a move removes its column, the lower indexes still to be
    // moved do not shift; the keys named here are used by the link, lookup and sort settings
    // below.
    tabla.copyToKey(4, "tipoDoc");
    tabla.moveToKey(3, "nItem");
    tabla.moveToKey(2, "tipoProducto");
    tabla.moveToKey(1, "idProducto");
    tabla.moveToKey(0, "idCliente");

    BigDecimal cantidadTotal = BigDecimal.ZERO;

    for (int i = 0; i < tabla.rowCount(); i++) {
      // The numeric type is read before column 0 is overwritten with its short name, so the
      // credit/debit checks below still use the number.
      int tipoDoc = (Integer) tabla.getValue(i, 0);
      tabla.setValue(i, 0, (Object) DocumentType.shortName(tipoDoc));
      BigDecimal cantidad = (BigDecimal) tabla.getValue(i, 4);
      int exento = tabla.getInt(i, 14);
      // Credit notes add to the quantity total, negated, only for the three return/cancel reasons.
      // Debit notes with the amount-adjust reason add nothing, and every other row adds its
      // quantity unchanged.
      if (DocumentType.isCreditNote(tipoDoc)) {
        if (
          exento == TaxDocument.REASON_CANCEL ||
          exento == TaxDocument.REASON_RETURN ||
          exento == TaxDocument.REASON_PARTIAL_RETURN
        ) {
          cantidad = cantidad.negate();
          tabla.setValue(i, 5, cantidad);
          cantidadTotal = cantidadTotal.add(cantidad);
        }
      } else if (!DocumentType.isDebitNote(tipoDoc) || exento != TaxDocument.REASON_AMOUNT_ADJUST) {
        cantidadTotal = cantidadTotal.add(cantidad);
      }

      String cantidad1 = "" + tabla.getValue(i, 6);
      String cantidad2 = "" + tabla.getValue(i, 7);
      // Mark descriptions that differ from the current official one
      if (!cantidad2.equalsIgnoreCase(cantidad1)) {
        tabla.setValue(i, 7, (Object) ("(*)" + cantidad2));
      }
      // A zero discount is shown blank instead of 0.
      if (((BigDecimal) tabla.getValue(i, 9)).compareTo(BigDecimal.ZERO) == 0) {
        tabla.setValue(i, 9, (Object) "");
      }

      int tipoProducto = (Integer) tabla.getValue(i, 11);

      // neb column: n = neto, e = exento, b = bruto
      if ((Integer) tabla.getValue(i, 12) == 1) {
        tabla.setValue(i, 11, (Object) "e");
      } else if (tipoProducto == 0) {
        tabla.setValue(i, 11, (Object) "n");
        if (p_nc == DocumentType.GROSS_AMOUNTS) {
          tabla.setValue(i, 8, Util.round((BigDecimal) tabla.getValue(i, 8), 2));
          tabla.setValue(i, 11, (Object) "b");
        }
      } else {
        tabla.setValue(i, 11, (Object) "b");
        if (p_nc == DocumentType.NET_AMOUNTS) {
          tabla.setValue(i, 8, Util.round((BigDecimal) tabla.getValue(i, 8), 2));
          tabla.setValue(i, 11, (Object) "n");
        }
      }
    }

    tabla.addSummary("Cantidad de Ítems", cantidadTotal);
    tabla.addSummary("", (Object) "");

    long totalCosto;

    // Both totals are read before columns 12 to 14 are removed; at this point 10 is the line total
    // and 16 the total NEX cost. Example: sales 1000 and cost 800 give margen 200.
    long totalVenta = tabla.sumColumn(10);

    totalCosto = tabla.sumColumn(16);
    long margen = totalVenta - totalCosto;
    tabla.addInfo("Total Costo(neto)", totalCosto);

    // With a fixed kind requested, all rows are expressed in it, so the sum is labelled directly.
    if (p_nc == DocumentType.NET_AMOUNTS) {
      tabla.addInfo("Total Venta(neto)", tabla.sumColumn(10));
    } else if (p_nc == DocumentType.GROSS_AMOUNTS) {
      tabla.addInfo("Total Venta(bruto)", tabla.sumColumn(10));
    } else if (tabla.rowCount() > 0) {
      // The sales total is shown only when all rows share the first row's kind of amount
      boolean mostrarBruto = true;
      String pmb = "" + tabla.getValue(0, 11);
      // "n" and "e" count as one kind against "b": tags n,e,n show a net total, while n,b shows no
      // sales total at all.
      for (int i = 0; i < tabla.rowCount(); i++) {
        String tb = "" + tabla.getValue(i, 11);
        if (tb.equals("b")) {
          if (!pmb.equals("b")) {
            mostrarBruto = false;
            break;
          }
        } else {
          if (!pmb.equals("n") && !pmb.equals("e")) {
            mostrarBruto = false;
            break;
          }
        }
      }

      if (mostrarBruto) {
        if (pmb.equals("n") || pmb.equals("e")) {
          tabla.addInfo("Total Venta(neto)", tabla.sumColumn(10));
        } else {
          tabla.addInfo("Total Venta(bruto)", tabla.sumColumn(10));
        }
      }
    }

    // Columns are removed from the highest index down so each index still refers to the intended
    // column; 18 columns remain, matching the names below.
    tabla.removeColumn(14);
    tabla.removeColumn(13);
    tabla.removeColumn(12);

    String tipoMargenInf = CodigoSecuencia.loadTipoMargenInf(db);

    tabla.addInfo("Margen $", margen);

    // The positive-total checks avoid dividing by zero. With the numbers above, "M" gives
    // 200*100/800 = 25.00 and "D" gives 200*100/1000 = 20.00.
    if (tipoMargenInf.equals("M") && totalCosto > 0) {
      tabla.addSummary(
        "Margen %",
        new BigDecimal(margen)
          .multiply(new BigDecimal("100"))
          .divide(new BigDecimal(totalCosto), 2, BigDecimal.ROUND_HALF_UP)
      );
    } else if (tipoMargenInf.equals("D") && totalVenta > 0) {
      tabla.addSummary(
        "Margen %",
        new BigDecimal(margen)
          .multiply(new BigDecimal("100"))
          .divide(new BigDecimal(totalVenta), 2, BigDecimal.ROUND_HALF_UP)
      );
    }

    tabla.setColumnNames(
      new String[] {
        "Doc",
        "Fecha",
        "Número",
        "Cliente",
        "Cantidad",
        "Código",
        "Desc.Oficial Actual",
        "Descripción en Documento",
        "Precio",
        "% desc",
        "Total",
        "neb",
        "Costo U",
        "Costo Total",
        "Margen U.",
        "Margen Total",
        "% Margen",
        "Vendedor"
      }
    );
    tabla.setFormat(4, DataTable.FORMAT_QUANTITY);
    tabla.setFormat(7, DataTable.FORMAT_LONG_TEXT);
    tabla.setNumericColumns(new int[] { 4, 8, 9, 10, 12, 13, 14, 15, 16 });
    // Cost and margin columns 12 to 15 show no decimals; "% Margen" (16) shows one.
    for (int i = 12; i <= 15; i++) {
      tabla.setDecimals(i, 0);
    }
    tabla.setColumnType(16, 1);
    tabla.setDecimals(16, 1);

    // With a single product filtered, code and official description repeat on every row and are
    // hidden; otherwise column 6 is resolved through the idProducto key.
    if (p_idProducto != -1) {
      tabla.setHidden(6, true);
      tabla.setHidden(5, true);
    } else {
      tabla.setLookupColumn(6, "Producto.descripcion", "idProducto");
    }
    tabla.setLinkColumn(3, "Cliente.nombre", "idCliente", true, true);

    // "% Margen" is computed per row from "Margen Total" (15), divided by "Costo Total" (13) when
    // the base is "M", otherwise by "Total" (10), with 2 decimals.
    if (tipoMargenInf.equals("M")) {
      tabla.setPercentColumn(16, 15, 13, 2);
    } else {
      tabla.setPercentColumn(16, 15, 10, 2);
    }

    // These orders need the computed "% Margen", so they are applied in memory; tipoDoc and nItem
    // are read from the row keys set after loading.
    if (orden == 7) {
      tabla.sortBy(
        "% Margen;Fecha;e*tipoDoc;Número;e*nItem",
        false
      );
    } else if (orden == 8) {
      tabla.sortBy(
        "% Margen;e*tipoDoc;Número;e*nItem",
        false
      );
    }

    return tabla;
  }
}
