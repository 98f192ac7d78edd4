/*
 * Builds a per-product table of quantities sold in one year, with one column per month plus an
 * annual total. Sales lines from five document kinds are unioned, with credit-note quantities
 * negated, and grouped by product and month. They are then pivoted in memory: each product's month
 * rows are folded into its first row and the other rows are removed. One WHERE fragment holding
 * the filters is appended to every branch, and month totals and a grand total are added when more
 * than one product remains.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DbSession;
import reutil.SqlFormat;
import reutil.Util;

/**
 * Generates the monthly sales quantity report per product for a given year.
 */
public class ProductMonthlySalesReport
{
  public static DataTable buildMonthlySalesReport(DbSession session,
      int sortCode, int year, int categoryId, int subCategoryId,
      String codeOrDescFilter) throws Exception
  {
    DataTable cq;
    String title;
    String condSQL;
    String sql, sql2;

    cq = new DataTable("CANTIDADES VENDIDAS POR MES POR PRODUCTO(AÑO " + year +
        ")");

    //where condition:
    title = "";
    condSQL = "";
    // Both year bounds are inclusive; condSQL is appended to all five union branches, so any
    // condition in it may use only the aliases a and c that they share.
    condSQL += "AND a.fechaEmision>=" + SqlFormat.firstDayOfYear(year) + " ";
    condSQL += "AND a.fechaEmision<=" + SqlFormat.lastDayOfYear(year) + " ";

    // filter by code/desc:
    if (codeOrDescFilter != null && codeOrDescFilter.length() != 0)
    {
      codeOrDescFilter = Util.normalizeText(codeOrDescFilter);
      condSQL += DteImporter.buildCodeDescFilter(codeOrDescFilter, "c");
      cq.addFilter("Filtro código/descripción", codeOrDescFilter);
    }

    // filter by categories:
    if (categoryId != -1)
    {
      condSQL += "AND c.Id IN " +
          "(SELECT IdProducto FROM ProdCat WHERE IdCategoria=" + categoryId +
          ") ";
      title = CategoryStore.queryCategoryName(session, categoryId);
      cq.addFilter("Categoría de Productos", title);
    }

    // filter by subcategories:
    if (subCategoryId != -1)
    {
      // When both ids are given, both conditions apply, and a second filter with the same label is
      // added, holding the subcategory's name.
      condSQL += "AND c.Id IN " +
          "(SELECT IdProducto FROM ProdSubCat WHERE IdSubCategoria=" +
          subCategoryId + ") ";
      title = SubCategoryService.buildFullName(session, subCategoryId);
      cq.addFilter("Categoría de Productos", title);
    }

    // A_MES drops the last two digits of fechaEmision, and the pivot reads A_MES % 100 as the
    // month 1..12; for a yyyymmdd value, 20240315 gives 202403, then 3.
    sql = "SELECT C_ID, C_CODIGO, C_DESCRIPCION, A_MES, SUM(B_CANTIDAD) " +
        "FROM (" +

        // vta fac
        "SELECT c.Id AS C_ID, c.Codigo AS C_CODIGO, c.Descripcion AS C_DESCRIPCION, " +
        "a.fechaEmision/100 AS A_MES, b.Cantidad AS B_CANTIDAD " +
        "FROM FacturaV a, DetalleFV b, Producto c " +
        "WHERE a.Numero=b.NDoc AND a.tipo=b.tipoDoc AND b.IdProducto=c.Id " +
        condSQL + ' ' +

        // vta c/v:
        "UNION ALL " +
        "SELECT c.Id AS C_ID, c.Codigo AS C_CODIGO, c.Descripcion AS C_DESCRIPCION, " +
        "a.fechaEmision/100 AS A_MES, b.Cantidad AS B_CANTIDAD " +
        "FROM FacturaCV a, DetalleFCV b, Producto c " +
        "WHERE a.Numero=b.NDoc AND a.tipo=b.tipoDoc AND a.idCliente=b.idCliente AND b.IdProducto=c.Id " +
        condSQL + ' ' +

        // vta b/v:
        "UNION ALL " +
        "SELECT c.Id AS C_ID, c.Codigo AS C_CODIGO, c.Descripcion AS C_DESCRIPCION, " +
        "a.fechaEmision/100 AS A_MES, b.Cantidad AS B_CANTIDAD " +
        "FROM BoletaV a, DetalleBV b, Producto c " +
        "WHERE a.Numero=b.NDoc AND a.tipo=b.tipoDoc AND b.IdProducto=c.Id " +
        condSQL + ' ' +

        // vta n/d:
        "UNION ALL " +
        "SELECT c.Id AS C_ID, c.Codigo AS C_CODIGO, c.Descripcion AS C_DESCRIPCION, " +
        "a.fechaEmision/100 AS A_MES, b.CantidadInf AS B_CANTIDAD " +
        "FROM NotaDV a, DetalleNDV b, Producto c " +
        "WHERE a.Numero=b.NDoc AND a.tipo=b.tipoDoc AND b.IdProducto=c.Id " +
        condSQL + ' ' +

        // vta n/c:
        "UNION ALL " +
        "SELECT c.Id AS C_ID, c.Codigo AS C_CODIGO, c.Descripcion AS C_DESCRIPCION, " +
        "a.fechaEmision/100 AS A_MES, -b.CantidadInf AS B_CANTIDAD " +
        "FROM NotaCV a, DetalleNCV b, Producto c " +
        "WHERE a.Numero=b.NDoc AND a.tipo=b.tipoDoc AND b.IdProducto=c.Id " +
        condSQL + ") ";

    // Ordering by C_ID after code or description keeps each product's rows adjacent, with months
    // ascending, which the pivot and the row removal below depend on.
    sql2 = sql + "GROUP BY C_ID, C_CODIGO, C_DESCRIPCION, A_MES ";

    if (sortCode == 1)
    {
      //ordena por nombre:
      sql2 += "ORDER BY C_DESCRIPCION, C_ID, A_MES ";
    }
    else
    {
      //ordena por codigo:
      sql2 += "ORDER BY C_CODIGO, C_DESCRIPCION, C_ID, A_MES ";
    }

    // Guarda la venta del mes en F#:
    // Ejemplo: venta mes 3 se guarda en columna F4.

    if (ProductMemSync.isEnabled(session))
      sql2 = sql2.replace(" Producto ", " ProductoMem ");

    // The spaces around Producto limit the swap to the table name in each FROM list; columns such
    // as b.IdProducto have no leading space, so they are left as they are.
    cq.load(session, sql2);
    // From here the indices treat code, description, month and quantity as columns 0 to 3, while
    // the product id is read by name.
    cq.setColumnId(0, "IdProducto");

    // Agrega 10 columnas vacías que, junto a las columnas 2 y 3, guardan los
    // montos de cada mes, y una columna más para el total anual (por producto).

    for (int j = 2; j <= 11; j++)
    {
      cq.addColumn("", 0);
    }
    cq.addColumn("Total", 0);

    // Copia los montos a su columna correspondiente:

    for (int i = 0; i < cq.getRowCount(); i++)
    {
      int idProd;
      int k;

      // The product's first row i collects every month: for each of its rows k, month m moves the
      // quantity to column 1+m of row i (month 12 goes to column 13), and row k's month and
      // quantity cells are zeroed.
      idProd = ( (Integer) cq.getValue(i, "idProducto")).intValue();
      for (k = i; k < cq.getRowCount(); k++)
      {
        if (idProd == ( (Integer) cq.getValue(k, "idProducto")).intValue())
        {
          int i2;
          BigDecimal venta;

          i2 = ( (Integer) cq.getValueAt(k, 2)).intValue() % 100;
          venta = cq.getDecimal(k, 3);
          cq.setValue(k, 2, BigDecimal.ZERO);
          cq.setValue(k, 3, BigDecimal.ZERO);
          cq.setValue(i, 1 + i2, venta);
        }
        else
        {
          break;
        }
      }
      // Jumps past the product's rows; they stay in the table, zeroed, until the next loop removes
      // them.
      i = k - 1;
    }

    // total c/prod
    for (int i = 0; i < cq.getRowCount(); i++)
    {
      int idProd;
      BigDecimal venta, total;

      idProd = ( (Integer) cq.getValue(i, "idProducto")).intValue();

      total = BigDecimal.ZERO;
      for (int k = 2; k < 14; k++)
      {
        venta = cq.getDecimal(i, k);
        total = total.add(venta);
      }
      cq.setValue(i, 14, total);

      // quita filas repetidas del mismo producto:
      for (int k = i + 1; k < cq.getRowCount(); k++)
      {
        if (idProd != ( (Integer) cq.getValue(k, "idProducto")).intValue())
        {
          // Setting i to k-1 lets the outer i++ land on the next product's first row; removing at
          // k and stepping k back re-examines the row that shifted into k.
          i = k - 1;
          break;
        }
        else
        {
          cq.removeRow(k);
          k--;
          //i en loop externo tambien incrementa al final de bloque!
        }
      }
    }

    // Code 0 re-sorts by the annual total, replacing the code order from the SQL; code 1 keeps the
    // description order.
    if (sortCode == 0)
      cq.sortByColumn(14, false);

    // Agrega filas para los totales:
    if (cq.getRowCount() > 1)
    {
      BigDecimal gTotal, total;

      gTotal = BigDecimal.ZERO;
      // Month j's sum sits in column 1+j, and MONTH_NAMES is indexed from 1 here.
      for (int j = 1; j <= 12; j++)
      {
        total = cq.sumDecimal(1 + j);
        cq.addTotalRow("Total " + DateFormatter.MONTH_NAMES[j], total);
        gTotal = gTotal.add(total);
      }
      cq.addTotalRow("Total General", gTotal);
    }

    cq.setColumnTitles(new String[]
        {
        "Cód.", "Producto", "ENE", "FEB", "MAR", "ABR", "MAY", "JUN", "JUL",
        "AGO", "SEP", "OCT", "NOV", "DIC", "Total"});

    // Pone formato a las columnas de meses:

    for (int j = 2; j < 14; j++)
    {
      cq.setColumnFormat(j, DataTable.QUANTITY_FORMAT);
    }

    // alineación columnas:
    final int alignedCols[] =
        {
        2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
    cq.setRightAligned(alignedCols);

    return cq;

  } // buildMonthlySalesReport();

} // ProductMonthlySalesReport{}
