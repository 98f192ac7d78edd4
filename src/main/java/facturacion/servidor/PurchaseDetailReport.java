/*
 * Builds a tabular report of purchase document lines by assembling one SQL statement from several
 * UNION ALL branches, one per document family, each sharing the same generated WHERE suffix.
 * Filter arguments both extend that suffix and add readable info entries to the result table.
 * After the statement is loaded, identifier columns are moved into hidden key columns. Each row is
 * then reformatted with document abbreviations, the sign of the total, a price-kind letter and
 * optional classification names, and totals, headers, formats and lookups are attached. The key
 * columns must exist before the per-row pass, since that pass reads nItem, idProveedor,
 * tipoProducto, idCuentaContable and idMotivoCompra by name.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.util.Vector;

import facturacion.ent.DocumentType;
import facturacion.ent.Product;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Util;

/**
 * The class keeps no state; its only member is the static report builder below.
 */
public class PurchaseDetailReport {
    /**
     * Every int id parameter uses -1 to mean no filter. orden picks one of six sort orders (0 to
     * 5), and any other value leaves the rows unsorted. tipos restricts product types only when it
     * holds one or two entries. The visible columns are date, document abbreviation, number,
     * supplier, quantity, code, official description, document description, price, discount, total
     * and a price-kind letter, plus three classification columns when conClasificacion is true.
     */
    public static DataTable buildPurchaseDetails(DbSession session, int orden, int proveedorId, DateRange rango, int categoriaId, int subCategoriaId, int productoId, String search, boolean coincidirOficial, int tipoPrecio, boolean incluirGuias, int[] tipos, int centroCostoId, int sucursalId, int cuentaContableId, int motivoCompraId, boolean soloInvoices, boolean soloNotas,
            boolean conClasificacion) throws Exception {
        String consulta;
        // An empty search string is turned into null, so it adds neither a LIKE condition nor an
        // info entry.
        if ((search != null) && (search.length() == 0)) {
            search = null;
        }
        // Cost center, ledger account and purchase reason are only read from the factura and note
        // branches, which make up the soloNotas statement. The invoice and guia branches select
        // constant 0 for those columns, so any of these filters drops the invoice branch.
        if ((centroCostoId != -1) || (cuentaContableId != -1) || (motivoCompraId != -1)) {
            soloNotas = true;
        }
        // Invoice rows carry no cost center, ledger account or purchase reason, so combining
        // soloInvoices with any of those filters is rejected with an AppException before any SQL
        // is built.
        if (soloInvoices) {
            if (centroCostoId != -1) {
                throw new AppException("No puede filtrar por centro costo las invoices ya que no se está soportando asignar centro de costo a invoices");
            }
            if (cuentaContableId != -1) {
                throw new AppException("No puede filtrar por cuenta contable las invoices ya que no se está soportando asignar cuenta contable a invoices");
            }
            if (motivoCompraId != -1) {
                throw new AppException("No puede filtrar por motivo de compra las invoices ya que no se está soportando asignar motivo compra a invoices");
            }
        }
        DataTable dttResultLocal = new DataTable("DETALLES DE COMPRAS");
        // Collects conditions that each start with AND and end in a space, so the suffix can be
        // appended directly after each branch's join conditions. Every branch it is appended to
        // must define aliases a (header), c (detail line) and d (product).
        String consultaDeWhere = "";
        if (categoriaId != -1) {
            consultaDeWhere = consultaDeWhere + "AND c.IdProducto IN (SELECT IdProducto FROM ProdCat WHERE idCategoria=" + categoriaId + ") ";
            dttResultLocal.addInfo("Categoría de ítems", facturacion.servidor.CategoryStore.queryCategoryName(session, categoriaId));
        }
        // Uses the same info label as the category filter above.
        if (subCategoriaId != -1) {
            consultaDeWhere = consultaDeWhere + "AND c.IdProducto IN (SELECT IdProducto FROM ProdSubCat WHERE IdSubCategoria=" + subCategoriaId + ") ";
            dttResultLocal.addInfo("Categoría de ítems", facturacion.servidor.SubCategoryService.buildFullName(session, subCategoriaId));
        }
        // Both ends of the range are inclusive, compared against the header's emission date as
        // formatted by DateFormatter.toSqlDate.
        if (rango != null) {
            consultaDeWhere = consultaDeWhere + "AND a.FechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' ";
            consultaDeWhere = consultaDeWhere + "AND a.FechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "' ";
            dttResultLocal.addInfo("Período", "" + rango);
        }
        if (productoId != -1) {
            consultaDeWhere = consultaDeWhere + "AND c.IdProducto=" + productoId + " ";
            dttResultLocal.addInfo("Ítem", facturacion.servidor.ProductoDao.queryDescripcion(session, productoId));
        }
        if (proveedorId != -1) {
            consultaDeWhere = consultaDeWhere + "AND a.IdProveedor=" + proveedorId + " ";
            dttResultLocal.addInfo("Proveedor", facturacion.servidor.ProveedorDao.queryNombre(session, proveedorId));
        }
        if (sucursalId != -1) {
            consultaDeWhere = consultaDeWhere + "AND a.idSucursal=" + sucursalId + " ";
            dttResultLocal.addInfo("Sucursal", facturacion.servidor.SucursalDao.loadNombreSucursal(session, sucursalId));
        }
        if (cuentaContableId != -1) {
            consultaDeWhere = consultaDeWhere + "AND a.idCuentaContable=" + cuentaContableId + " ";
            dttResultLocal.addInfo("Cuenta Contable", facturacion.servidor.LedgerAccountService.queryAccountName(session, cuentaContableId));
        }
        if (motivoCompraId != -1) {
            consultaDeWhere = consultaDeWhere + "AND a.idMotivoCompra=" + motivoCompraId + " ";
            dttResultLocal.addInfo("Motivo Compra", facturacion.servidor.PurchaseReasonDao.queryPurchaseReasonName(session, motivoCompraId));
        }
        String strConsulta;
        // The code is matched as a prefix of the whole normalized text, while the description must
        // contain every space-separated word. For normalized text "perno 8" with coincidirOficial
        // false, the suffix gains: AND (d.codigoNorm LIKE 'perno 8%' OR (c.descripcionNorm LIKE
        // '%perno%' AND c.descripcionNorm LIKE '%8%' )) .
        if (search != null) {
            String strHastaConsulta = consultaDeWhere;
            String strFiltrosAlmacenablesNorm = Util.normalize(search);
            // quotes are doubled so the filter text stays inside the SQL literals
            String strFiltroSql = strFiltrosAlmacenablesNorm.replace("'", "''");
            strConsulta = strHastaConsulta + "AND (d.codigoNorm LIKE '" + strFiltroSql + "%' OR (";
            // Splitting on single spaces means two adjacent spaces yield an empty word, whose LIKE
            // '%%' matches any non-null description.
            String[] palabras = strFiltroSql.split(" ");
            for (int i = 0; i < palabras.length; i++) {
                String palabra = palabras[i];
                if (i > 0) {
                    strConsulta = strConsulta + "AND ";
                }
                // coincidirOficial chooses the product's catalog description (d) instead of the
                // description written on the document line (c).
                if (coincidirOficial) {
                    strConsulta = strConsulta + "d.descripcionNorm LIKE '%" + palabra + "%' ";
                } else {
                    strConsulta = strConsulta + "c.descripcionNorm LIKE '%" + palabra + "%' ";
                }
            }
            strConsulta = strConsulta + ")) ";
            consultaDeWhere = strConsulta;
            if (coincidirOficial) {
                dttResultLocal.addInfo("Filtro código/descripción oficial", strFiltrosAlmacenablesNorm);
            } else {
                dttResultLocal.addInfo("Filtro código/descripción en documento", strFiltrosAlmacenablesNorm);
            }
        }
        // Only one or two types are turned into a condition; a longer array adds no type condition
        // at all.
        if ((tipos != null) && (tipos.length > 0)) {
            if (tipos.length == 1) {
                consultaDeWhere = consultaDeWhere + "AND c.tipo=" + tipos[0] + " ";
                dttResultLocal.addInfo("filtro", "sólo tipo " + Product.getTypeName(tipos[0]) + " ");
            } else if (tipos.length == 2) {
                consultaDeWhere = consultaDeWhere + "AND (c.tipo=" + tipos[0] + " OR c.tipo=" + tipos[1] + ") ";
                dttResultLocal.addInfo("filtro", "sólo tipo " + Product.getTypeName(tipos[0]) + " o " + Product.getTypeName(tipos[1]) + " ");
            }
        }
        String strCampoPrecio;
        String strCampoPrecioTotal;
        // Picks the detail column pair for the requested price kind. Any tipoPrecio other than net
        // or gross uses the plain Precio columns as stored on each line.
        if (tipoPrecio == DocumentType.PRECIO_NETO) {
            strCampoPrecio = "PrecioNEX";
            strCampoPrecioTotal = "PrecioTotalNEX";
        } else if (tipoPrecio == DocumentType.PRECIO_BRUTO) {
            strCampoPrecio = "PrecioBruto";
            strCampoPrecioTotal = "PrecioTotalBruto";
        } else {
            strCampoPrecio = "Precio";
            strCampoPrecioTotal = "PrecioTotal";
        }
        String strConsultaInicial;
        // Every branch shares this select-list order, and the index-based handling after loading
        // depends on it. Positions 0 to 5 become key columns, 7 is the document type, and the last
        // two are MontosBrutos and Exento. The unit price is multiplied by the line's discount
        // factor, and the discount percentage is selected negated.
        strConsultaInicial = "SELECT a.idProveedor, c.nItem, d.id, d.tipo, a.idMotivoCompra, a.idCuentaContable, "
                + "a.FechaEmision AS A_FECHAEMISION, a.Tipo AS A_TIPO, "
                + "a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, c.cantidad, "
                + "d.codigo, d.descripcion AS D_DESCRIPCION, c.descripcion AS C_DESCRIPCION, c." + strCampoPrecio + "*c.FactorDescuento, "
                + "-c.PorcDescuento, c." + strCampoPrecioTotal + ", a.MontosBrutos, c.Exento "
                + "FROM FacturaC a, Proveedor b, DetalleFC c, Producto d "
                + "WHERE a.IdProveedor=b.Id AND a.Numero=c.NDoc "
                + "AND a.Tipo=c.TipoDoc AND a.IdProveedor=c.IdProveedor "
                + "AND c.idProducto=d.id "
                + consultaDeWhere;
        // The note branches select 0 for the purchase reason, so they are added only when no
        // reason filter is set. With a reason filter, only factura rows remain.
        if (motivoCompraId == -1) {
            strConsultaInicial = strConsultaInicial
                    + "UNION ALL SELECT a.idProveedor, c.nItem, d.id, d.tipo, 0, a.idCuentaContable, "
                    + "a.FechaEmision AS A_FECHAEMISION, a.Tipo AS A_TIPO, "
                    + "a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, c.cantidad, "
                    + "d.codigo, d.descripcion AS D_DESCRIPCION, c.descripcion AS C_DESCRIPCION, c." + strCampoPrecio + "*c.FactorDescuento, "
                    + "-c.PorcDescuento, c." + strCampoPrecioTotal + ", a.MontosBrutos, c.Exento "
                    + "FROM NotaDC a, Proveedor b, DetalleNDC c, Producto d "
                    + "WHERE a.IdProveedor=b.Id AND a.Numero=c.NDoc "
                    + "AND a.Tipo=c.TipoDoc AND a.IdProveedor=c.IdProveedor "
                    + "AND c.idProducto=d.id "
                    + consultaDeWhere;

            // The credit-note branch negates quantity, unit price and total, so these lines
            // subtract when the columns are summed.
            strConsultaInicial = strConsultaInicial
                    + "UNION ALL "
                    + "SELECT a.idProveedor, c.nItem, d.id, d.tipo, 0, a.idCuentaContable, "
                    + "a.FechaEmision AS A_FECHAEMISION, a.Tipo AS A_TIPO, "
                    + "a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, -c.cantidad, "
                    + "d.codigo, d.descripcion AS D_DESCRIPCION, c.descripcion AS C_DESCRIPCION, "
                    + "-c." + strCampoPrecio + "*c.FactorDescuento, -c.PorcDescuento, -c." + strCampoPrecioTotal + ", a.MontosBrutos, c.Exento "
                    + "FROM NotaCC a, Proveedor b, DetalleNCC c, Producto d "
                    + "WHERE a.IdProveedor=b.Id AND a.Numero=c.NDoc "
                    + "AND a.Tipo=c.TipoDoc AND a.IdProveedor=c.IdProveedor "
                    + "AND c.idProducto=d.id "
                    + consultaDeWhere;
        }
        // The invoice branch joins lines to headers by number and type only, not by supplier, and
        // reports 0 for both reason and ledger account.
        String consultaInvoices;
        consultaInvoices = "SELECT a.idProveedor, c.nItem, d.id, d.tipo, 0, 0, "
                + "a.FechaEmision AS A_FECHAEMISION, a.Tipo AS A_TIPO, "
                + "a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, c.cantidad, "
                + "d.codigo, d.descripcion AS D_DESCRIPCION, c.descripcion AS C_DESCRIPCION, c." + strCampoPrecio + "*c.FactorDescuento, "
                + "-c.PorcDescuento, c." + strCampoPrecioTotal + ", a.MontosBrutos, c.Exento "
                + "FROM InvoiceC a, Proveedor b, DetalleInvC c, Producto d "
                + "WHERE a.IdProveedor=b.Id AND a.Numero=c.NDoc "
                + "AND a.Tipo=c.TipoDoc AND c.idProducto=d.id "
                + consultaDeWhere;
        // Precedence is soloInvoices first, then soloNotas (also forced by the classification
        // filters); otherwise invoices come first, followed by facturas and notes.
        if (soloInvoices) {
            consulta = consultaInvoices;
        } else if (soloNotas) {
            consulta = strConsultaInicial;
        } else {
            consulta = consultaInvoices + " UNION ALL " + strConsultaInicial;
        }
        // The suffix is saved before the cost center clause is added, because that clause refers
        // to alias e, which the guia branch does not join.
        String strConsultaSinCc = consultaDeWhere;
        // With a cost center filter, the factura and note branches are rebuilt to join their
        // assignment tables (alias e). Quantity and total are taken from the assignment row, so
        // each matching assignment becomes one report row. The condition accepts the chosen center
        // or any id returned by getChildIds; center 10 with children 11 and 12 gives AND
        // (e.idCentroCosto=10 OR e.idCentroCosto=11 OR e.idCentroCosto=12 ).
        if (centroCostoId != -1) {
            dttResultLocal.addInfo("Centro de Costo", CostCenterService.queryNameById(session, centroCostoId));
            consultaDeWhere = consultaDeWhere + "AND (e.idCentroCosto=" + centroCostoId + " ";
            Vector vctCentroCostos = CostCenterService.getChildIds(session, centroCostoId, DocumentType.CENTROS_HIJOS);
            for (int i = 0; i < vctCentroCostos.size(); i++) {
                int idCc = ((Integer) vctCentroCostos.get(i)).intValue();
                consultaDeWhere = consultaDeWhere + "OR e.idCentroCosto=" + idCc + " ";
            }
            consultaDeWhere = consultaDeWhere + ") ";
            strConsultaInicial = "SELECT a.idProveedor, c.nItem, d.id, d.tipo, a.idMotivoCompra, a.idCuentaContable, "
                    + "a.FechaEmision AS A_FECHAEMISION, a.Tipo AS A_TIPO, "
                    + "a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, e.cantidad, "
                    + "d.codigo, d.descripcion AS D_DESCRIPCION, c.descripcion AS C_DESCRIPCION, c." + strCampoPrecio + "*c.FactorDescuento, "
                    + "-c.PorcDescuento, e." + strCampoPrecioTotal + ", a.MontosBrutos, c.Exento "
                    + "FROM FacturaC a, Proveedor b, DetalleFC c, Producto d, AsigCCDetFC e "
                    + "WHERE a.IdProveedor=b.Id AND a.Numero=c.NDoc "
                    + "AND a.Tipo=c.TipoDoc AND a.IdProveedor=c.IdProveedor "
                    + "AND c.idProducto=d.id "
                    + "AND c.nDoc=e.nDoc AND c.tipoDoc=e.tipoDoc AND c.idProveedor=e.idProveedor AND c.nItem=e.nItem "
                    + consultaDeWhere;
            if (motivoCompraId == -1) {
                strConsultaInicial = strConsultaInicial
                        + "UNION ALL SELECT a.idProveedor, c.nItem, d.id, d.tipo, 0, a.idCuentaContable, "
                        + "a.FechaEmision AS A_FECHAEMISION, a.Tipo AS A_TIPO, "
                        + "a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, e.cantidad, "
                        + "d.codigo, d.descripcion AS D_DESCRIPCION, c.descripcion AS C_DESCRIPCION, c." + strCampoPrecio + "*c.FactorDescuento, "
                        + "-c.PorcDescuento, e." + strCampoPrecioTotal + ", a.MontosBrutos, c.Exento "
                        + "FROM NotaDC a, Proveedor b, DetalleNDC c, Producto d, AsigCCDetNDC e "
                        + "WHERE a.IdProveedor=b.Id AND a.Numero=c.NDoc "
                        + "AND a.Tipo=c.TipoDoc AND a.IdProveedor=c.IdProveedor "
                        + "AND c.idProducto=d.id "
                        + "AND c.nDoc=e.nDoc AND c.tipoDoc=e.tipoDoc AND c.idProveedor=e.idProveedor AND c.nItem=e.nItem "
                        + consultaDeWhere;

                strConsultaInicial = strConsultaInicial
                        + "UNION ALL "
                        + "SELECT a.idProveedor, c.nItem, d.id, d.tipo, 0, a.idCuentaContable, "
                        + "a.FechaEmision AS A_FECHAEMISION, a.Tipo AS A_TIPO, "
                        + "a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, -e.cantidad, "
                        + "d.codigo, d.descripcion AS D_DESCRIPCION, c.descripcion AS C_DESCRIPCION, "
                        + "-c." + strCampoPrecio + "*c.FactorDescuento, -c.PorcDescuento, -e." + strCampoPrecioTotal + ", a.MontosBrutos, c.Exento "
                        + "FROM NotaCC a, Proveedor b, DetalleNCC c, Producto d, AsigCCDetNCC e "
                        + "WHERE a.IdProveedor=b.Id AND a.Numero=c.NDoc "
                        + "AND a.Tipo=c.TipoDoc AND a.IdProveedor=c.IdProveedor "
                        + "AND c.idProducto=d.id "
                        + "AND c.nDoc=e.nDoc AND c.tipoDoc=e.tipoDoc AND c.idProveedor=e.idProveedor AND c.nItem=e.nItem "
                        + consultaDeWhere;
            }
            // The rebuilt statement replaces the earlier branch choice entirely. The invoice
            // branch is already out, because the filter forced soloNotas and soloInvoices was
            // rejected above.
            consulta = strConsultaInicial;
        }
        // Guia lines use the undiscounted unit price (times 1) and the saved suffix without the
        // cost center clause. They therefore get every filter except the cost center.
        if (incluirGuias) {
            consulta = consulta
                    + "UNION ALL SELECT a.idProveedor, c.nItem, d.id, d.tipo, 0, 0, "
                    + "a.FechaEmision AS A_FECHAEMISION, a.Tipo AS A_TIPO, "
                    + "a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, c.cantidad, "
                    + "d.codigo, d.descripcion AS D_DESCRIPCION, c.descripcion AS C_DESCRIPCION, c." + strCampoPrecio + "*1, "
                    + "-c.PorcDescuento, c." + strCampoPrecioTotal + ", a.MontosBrutos, c.Exento "
                    + "FROM GuiaC a, Proveedor b, DetalleGC c, Producto d "
                    + "WHERE a.IdProveedor=b.Id AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc "
                    + "AND c.idProducto=d.id "
                    + strConsultaSinCc;
        }
        // ORDER BY applies to the whole UNION and uses the aliases given in the select lists.
        if (orden == 0) {
            consulta = consulta + "ORDER BY A_FECHAEMISION, B_NOMBRE, A_TIPO, A_NUMERO";
        } else if (orden == 1) {
            consulta = consulta + "ORDER BY A_FECHAEMISION, D_DESCRIPCION";
        } else if (orden == 2) {
            consulta = consulta + "ORDER BY A_FECHAEMISION, C_DESCRIPCION";
        } else if (orden == 3) {
            consulta = consulta + "ORDER BY B_NOMBRE, A_TIPO, A_NUMERO";
        } else if (orden == 4) {
            consulta = consulta + "ORDER BY D_DESCRIPCION, B_NOMBRE, A_TIPO, A_NUMERO";
        } else if (orden == 5) {
            consulta = consulta + "ORDER BY C_DESCRIPCION, B_NOMBRE, A_TIPO, A_NUMERO";
        }
        dttResultLocal.load(session, consulta);
        // tipoDoc is copied while the type still sits at index 7. The moves that follow run from
        // index 5 down to 0, so removing a column never shifts an index still to be moved.
        // Afterwards the visible columns start with date at 0, type at 1, number at 2 and supplier
        // at 3.
        dttResultLocal.copyToKeyColumn(7, "tipoDoc");
        dttResultLocal.moveToKeyColumn(5, "idCuentaContable");
        dttResultLocal.moveToKeyColumn(4, "idMotivoCompra");
        dttResultLocal.moveToKeyColumn(3, "tipoProducto");
        dttResultLocal.moveToKeyColumn(2, "idProducto");
        dttResultLocal.moveToKeyColumn(1, "nItem");
        dttResultLocal.moveToKeyColumn(0, "idProveedor");
        // Three empty columns are appended for cost center, ledger account and purchase reason.
        // They are addressed from the end of the row as column count minus 3, 2 and 1.
        if (conClasificacion) {
            dttResultLocal.addColumns(3, "");
        }
        for (int i = 0; i < dttResultLocal.getRowCount(); i++) {
            // Column 1 still holds the numeric document type, which is read here and replaced by
            // its abbreviation; nTipo keeps the number for the checks below.
            int nTipo = ((Integer) dttResultLocal.getValue(i, 1)).intValue();
            dttResultLocal.setValue(i, 1, DocumentType.getAbbreviation(nTipo));

            long nDoc = dttResultLocal.getLong(i, 2);
            int nItem = dttResultLocal.getInt(i, "nItem");
            if (conClasificacion) {
                // Invoice rows have no classification, so all three cells are left empty.
                if (DocumentType.isInvoice(nTipo)) {
                    dttResultLocal.setValue(i, dttResultLocal.getColumnCount() - 3, "");
                    dttResultLocal.setValue(i, dttResultLocal.getColumnCount() - 2, "");
                    dttResultLocal.setValue(i, dttResultLocal.getColumnCount() - 1, "");
                } else {
                    int idProv = dttResultLocal.getInt(i, "idProveedor");
                    // The assignment table defaults to the factura one and is switched for credit
                    // and debit notes.
                    String tabla = "AsigCCDetFC";
                    if (DocumentType.isNotaCredito(nTipo)) {
                        tabla = "AsigCCDetNCC";
                    } else if (DocumentType.isNotaDebito(nTipo)) {
                        tabla = "AsigCCDetNDC";
                    }
                    // With a cost center filter, every row belongs to that center or a child, and
                    // the cell shows the filtered center's name from the info entry. Without the
                    // filter, the name is read from the line's assignment rows, and the "* no
                    // clasificado *" placeholder leaves the cell blank.
                    if (centroCostoId != -1) {
                        DataTable dttResultCc = dttResultLocal;
                        String str = dttResultCc.getInfo("Centro de Costo");
                        dttResultCc.setValue(i, dttResultLocal.getColumnCount() - 3, str);
                    } else {
                        DataTable dttResultCc2 = dttResultLocal;
                        String str2 = DbHelper.queryString(session, "SELECT b.nombre FROM " + tabla + " a, CentroCosto b WHERE a.idCentroCosto=b.id AND a.nDoc=" + nDoc + " AND a.tipoDoc=" + nTipo + " AND a.idProveedor=" + idProv + " AND a.nItem=" + nItem + " ORDER BY b.nombre");
                        if (str2.compareToIgnoreCase("* no clasificado *") != 0) {
                            dttResultCc2.setValue(i, dttResultLocal.getColumnCount() - 3, str2);
                        }
                    }
                    // Follows the same pattern for the ledger account. The filtered account's info
                    // name is used if there is a filter; otherwise the name is looked up from the
                    // row's idCuentaContable key, and the placeholder leaves the cell blank.
                    if (cuentaContableId != -1) {
                        DataTable dttResultCc3 = dttResultLocal;
                        String str3 = dttResultCc3.getInfo("Cuenta Contable");
                        if (str3.compareToIgnoreCase("* no clasificado *") != 0) {
                            dttResultCc3.setValue(i, dttResultLocal.getColumnCount() - 2, str3);
                        }
                    } else {
                        DataTable dttResultCc4 = dttResultLocal;
                        String str4 = facturacion.servidor.LedgerAccountService.queryAccountName(session, dttResultCc4.getInt(i, "idCuentaContable"));
                        if (str4.compareToIgnoreCase("* no clasificado *") != 0) {
                            dttResultCc4.setValue(i, dttResultLocal.getColumnCount() - 2, str4);
                        }
                    }
                    // The reason is looked up per row unless a reason filter is set and the row is
                    // a factura. In that case the filtered reason's info name is reused, and "* no
                    // indicado *" leaves the cell blank.
                    if ((motivoCompraId == -1) || (!DocumentType.isFactura(nTipo))) {
                        DataTable dttResultCc5 = dttResultLocal;
                        String str5 = facturacion.servidor.PurchaseReasonDao.queryPurchaseReasonName(session, dttResultCc5.getInt(i, "idMotivoCompra"));
                        if (str5.compareToIgnoreCase("* no indicado *") != 0) {
                            dttResultCc5.setValue(i, dttResultLocal.getColumnCount() - 1, str5);
                        }
                    } else {
                        DataTable dttResultCc6 = dttResultLocal;
                        String str6 = dttResultCc6.getInfo("Motivo Compra");
                        if (str6.compareToIgnoreCase("* no indicado *") != 0) {
                            dttResultCc6.setValue(i, dttResultLocal.getColumnCount() - 1, dttResultLocal.getInfo("Motivo Compra"));
                        }
                    }
                }
            }

            // Column 10 is the line total. It is forced negative for credit-note rows whose
            // product type is not 2, and for other rows whose product type is 2; all other totals
            // keep the sign from the query. For example, a factura row of product type 2 with
            // total 30 becomes -30.
            int nTipoProducto = dttResultLocal.getInt(i, "tipoProducto");
            if ((DocumentType.isNotaCredito(nTipo) && (nTipoProducto != 2)) || (!DocumentType.isNotaCredito(nTipo) && (nTipoProducto == 2))) {
                dttResultLocal.setDecimal(i, 10, dttResultLocal.getBigDecimal(i, 10).abs().negate());
            }
            // When the document description differs from the catalog one, ignoring case, it is
            // prefixed with (*).
            String str7 = "" + dttResultLocal.getValue(i, 6);
            String str8 = "" + dttResultLocal.getValue(i, 7);
            if (!str8.equalsIgnoreCase(str7)) {
                dttResultLocal.setValue(i, 7, "(*)" + str8);
            }
            // Column 9 is the negated discount percentage; a zero discount is shown as an empty
            // cell.
            if (((BigDecimal) dttResultLocal.getValue(i, 9)).compareTo(new BigDecimal(0)) == 0) {
                dttResultLocal.setValue(i, 9, "");
            }

            // Column 11 (MontosBrutos) becomes a price-kind letter: e for exempt lines (column 12
            // equal to 1), n when the document stored net amounts, and b when it stored gross
            // ones. When the requested price kind is the other one, the letter follows the
            // requested kind and the price in column 8 is rounded to two decimals.
            int nTipoLinea = ((Integer) dttResultLocal.getValue(i, 11)).intValue();
            if (((Integer) dttResultLocal.getValue(i, 12)).intValue() == 1) {
                dttResultLocal.setValue(i, 11, "e");
            } else if (nTipoLinea == 0) {
                dttResultLocal.setValue(i, 11, "n");
                if (tipoPrecio == DocumentType.PRECIO_BRUTO) {
                    dttResultLocal.setDecimal(i, 8, Util.round((BigDecimal) dttResultLocal.getValue(i, 8), 2));
                    dttResultLocal.setValue(i, 11, "b");
                }
            } else {
                dttResultLocal.setValue(i, 11, "b");
                if (tipoPrecio == DocumentType.PRECIO_NETO) {
                    dttResultLocal.setDecimal(i, 8, Util.round((BigDecimal) dttResultLocal.getValue(i, 8), 2));
                    dttResultLocal.setValue(i, 11, "n");
                }
            }
        }
        // The reason and ledger keys are only needed by the classification pass and are dropped
        // here.
        dttResultLocal.removeKeyColumn("idMotivoCompra");
        dttResultLocal.removeKeyColumn("idCuentaContable");
        // The count info is the sum of the quantity column, not the number of rows.
        dttResultLocal.addCountInfo("Cantidad de Ítems", dttResultLocal.sumLong(4));
        // With an explicit net or gross price kind, the total is labelled accordingly. Under the
        // default kind, an empty table gets no total.
        if (tipoPrecio == DocumentType.PRECIO_NETO) {
            dttResultLocal.addInfo("Total(neto)", dttResultLocal.sumColumn(10));
        } else if (tipoPrecio == DocumentType.PRECIO_BRUTO) {
            dttResultLocal.addInfo("Total(bruto)", dttResultLocal.sumColumn(10));
        } else if (dttResultLocal.getRowCount() > 0) {
            // the total is labelled only when every line is of the same kind (gross, or net/exempt)
            boolean blnMismoTipo = true;
            // n and e count as the same kind. For example, rows n, e, n give Total(neto), while
            // rows b, n give no total.
            String strTipoPrimerDetalle = "" + dttResultLocal.getValue(0, 11);
            for (int i = 0; i < dttResultLocal.getRowCount(); i++) {
                if (("" + dttResultLocal.getValue(i, 11)).equals("b")) {
                    if (!strTipoPrimerDetalle.equals("b")) {
                        blnMismoTipo = false;
                        break;
                    }
                } else if (!strTipoPrimerDetalle.equals("n") && !strTipoPrimerDetalle.equals("e")) {
                    blnMismoTipo = false;
                    break;
                }
            }
            if (blnMismoTipo) {
                if (!strTipoPrimerDetalle.equals("b")) {
                    dttResultLocal.addInfo("Total(neto)", dttResultLocal.sumColumn(10));
                } else {
                    dttResultLocal.addInfo("Total(bruto)", dttResultLocal.sumColumn(10));
                }
            }
        }
        // Exento (column 12) was only needed for the letters. Removing it shifts the
        // classification columns left, which lines them up with the three extra headers.
        dttResultLocal.removeColumn(12);
        if (!conClasificacion) {
            dttResultLocal.setHeaders(new String[]{"Fecha", "Doc", "Número", "Proveedor", "Cantidad", "Código", "Desc.Oficial", "Descripción en Documento", "Precio", "% desc", "Total", "neb"});
        } else {
            dttResultLocal.setHeaders(new String[]{"Fecha", "Doc", "Número", "Proveedor", "Cantidad", "Código", "Desc.Oficial", "Descripción en Documento", "Precio", "% desc", "Total", "neb",
                "Centro Costo", "Cta Contable", "Motivo Compra"});
        }
        dttResultLocal.setColumnFormat(4, DataTable.FORMAT_QUANTITY);
        dttResultLocal.setColumnFormat(8, DataTable.FORMAT_PRICE);
        // Quantity, price, discount and total are marked numeric.
        dttResultLocal.setNumericColumns(new int[]{4, 8, 9, 10});
        // Filtering by one product makes code and official description identical on every row, so
        // both are hidden. Otherwise both are linked to the product table through the idProducto
        // key column.
        if (productoId != -1) {
            dttResultLocal.setColumnHidden(6, true);
            dttResultLocal.setColumnHidden(5, true);
        } else {
            dttResultLocal.setLookup(6, "Producto.descripcion", "idProducto");
            dttResultLocal.setLookupColumn(5, "Producto.codigo", "idProducto", true,
                    false);
        }
        // The supplier name column is linked through the idProveedor key column.
        dttResultLocal.setLookup(3, "Proveedor.nombre", "idProveedor");
        return dttResultLocal;
    }
}
