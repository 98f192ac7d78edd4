/*
 * Builds a per-vehicle table of dispatched amounts from sales guides (GuiaV) whose anuladaPost is
 * 0, joined to VehiculoSimple through idVehiculoSimple, so only guides linked to a vehicle are
 * counted. Filters for period, client, salesperson, client type, item category or subcategory and
 * sale modalities are optional. When a category, subcategory or soloGuias filter is active it sums
 * detail lines (DetalleGV) with line prices and discount factors; otherwise it sums each guide's
 * header amounts. Both shapes return Id, a blank placeholder, patente, modelo and Monto, so the
 * shared tail writes row numbers into the placeholder and formats column 3 as the amount.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import facturacion.ent.DocumentType;
import facturacion.ent.ModalidadGuia;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

/**
 * Reporte de totales despachados por vehículo.
 */
public class VehicleDispatchTotals {

    /**
     * Reporte de totales despachados.
     */
    public static DataTable buildVehicleTotals(DbSession con, int orderedBy,
            DateRange dr, int idCliente, int idCategoria, int idSubCategoria,
            int idTCli, int idVendedor, int tipo, boolean soloGuias) throws Exception {

        String sql, filtro;
        DataTable result = new DataTable("TOTALES DESPACHADOS POR VEHÍCULO");

        // In this branch a=Cliente, b=GuiaV, c=DetalleGV and g=VehiculoSimple; Cliente stays
        // joined so the client-type filter on a.IdTipo can work.
        if (idCategoria != -1 || idSubCategoria != -1 || soloGuias) {

            // ########## INICIO para cuando se filtra por CATEGORIAS o SOLO GUIAS ##########
            filtro = "";
            // Both bounds are inclusive and are compared against the guide's issue date.
            if (dr != null) {
                filtro += "AND b.FechaEmision>='" + DateFormatter.toSqlDate(dr.start) + "' ";
                filtro += "AND b.FechaEmision<='" + DateFormatter.toSqlDate(dr.end) + "' ";
                result.addInfo("Período", "" + dr);
            }
            if (idCliente != -1) {
                filtro += "AND b.IdCliente=" + idCliente + " ";
                result.addInfo("Cliente", ClienteServicio.consultarNombre(con, idCliente));
            }
            if (idVendedor != -1) {
                filtro += "AND b.IdVendedor=" + idVendedor + " ";
                result.addInfo("Vendedor", EmpleadoDao.queryNombre(con, idVendedor));
            }
            if (idTCli != -1) {
                filtro += "AND a.IdTipo=" + idTCli + " ";
                result.addInfo("Tipo Cliente", CustomerTypeService.queryName(con, idTCli));
            }
            // Keeps only guides of the three sale modalities; without soloGuias no modality filter
            // is added.
            if (soloGuias) {
                // solo las guías de estas modalidades
                filtro += "AND (b.modalidad=" + ModalidadGuia.VENTA + " OR b.modalidad=" + ModalidadGuia.VENTA_PARCIAL
                        + " OR b.modalidad=" + ModalidadGuia.VENTA_DIFERIDA + ") ";
            }

            // Chooses the per-line amount: precioTotalNEX by default, precioTotalBruto for BRUTO;
            // with soloGuias, cantidadFB is subtracted from the quantity and the adjusted unit
            // price is used, e.g. cantidad 5, cantidadFB 2, precioBrutoAjustado 200 and
            // FactorDescuento 1 give 3*200*1 = 600 for BRUTO.
            String expr = "c.precioTotalNEX";
            if (tipo == DocumentType.BRUTO) {
                expr = "c.precioTotalBruto";
                if (soloGuias) {
                    expr = "(c.cantidad-c.cantidadFB)*c.precioBrutoAjustado";
                }
            } else if (soloGuias) {
                expr = "(c.cantidad-c.cantidadFB)*c.precioNEXAjustado";
            }

            // Category takes precedence: when both idCategoria and idSubCategoria are set, only
            // the category join is applied.
            if (idCategoria != -1) {
                result.addInfo("Categoría de ítems",
                        CategoryStore.queryCategoryName(con, idCategoria));
                // The inner select yields one row per detail line tagged with its vehicle and the
                // outer select groups them per vehicle; '' reserves the row-number column.
                sql = "SELECT Id, '', patente, modelo, SUM (PLATA) AS Monto FROM "
                        + "(SELECT g.Id, g.patente, g.modelo, (" + expr + "*c.FactorDescuento) "
                        + "AS PLATA FROM VehiculoSimple g, Cliente a, GuiaV b, DetalleGV c, ProdCat e "
                        + "WHERE a.Id=b.IdCliente AND b.Numero=c.NDoc AND b.Tipo=c.TipoDoc "
                        + "AND c.IdProducto=e.IdProducto AND b.idVehiculoSimple=g.id "
                        + "AND e.IdCategoria=" + idCategoria + " AND b.anuladaPost=0 "
                        + filtro + ") ";
            } else if (idSubCategoria != -1) {
                result.addInfo("Categoría de ítems",
                        SubCategoryService.buildFullName(con, idSubCategoria));
                sql = "SELECT Id, '', patente, modelo, SUM (PLATA) AS Monto FROM "
                        + "(SELECT g.Id, g.patente, g.modelo, (" + expr + "*c.FactorDescuento) "
                        + "AS PLATA FROM VehiculoSimple g, Cliente a, GuiaV b, DetalleGV c, ProdSubCat e "
                        + "WHERE a.Id=b.IdCliente AND b.Numero=c.NDoc AND b.Tipo=c.TipoDoc "
                        + "AND c.IdProducto=e.IdProducto AND b.idVehiculoSimple=g.id "
                        + "AND e.IdSubCategoria=" + idSubCategoria + " AND b.anuladaPost=0 "
                        + filtro + ") ";
            } else {
                sql = "SELECT Id, '', patente, modelo, SUM (PLATA) AS Monto FROM "
                        + "(SELECT g.Id, g.patente, g.modelo, (" + expr + "*c.FactorDescuento) "
                        + "AS PLATA FROM VehiculoSimple g, Cliente a, GuiaV b, DetalleGV c "
                        + "WHERE a.Id=b.IdCliente AND b.Numero=c.NDoc AND b.Tipo=c.TipoDoc "
                        + "AND b.idVehiculoSimple=g.id AND b.anuladaPost=0 "
                        + filtro + ") ";
            }

            sql += "GROUP BY Id, patente, modelo ";

            // 0 orders by amount highest first, 1 by plate then id, 2 by model then plate; other
            // values add no ORDER BY.
            if (orderedBy == 0) {
                sql += "ORDER BY Monto DESC";
            } else if (orderedBy == 1) {
                sql += "ORDER BY patente, id";
            } else if (orderedBy == 2) {
                sql += "ORDER BY modelo, patente";
            }

            result.load(con, sql);
            int monto = 3;
            result.setKeyColumn(0, "IdVehiculo"); // columna de clave
            // Column 3 lines up with the amount header; the sum is rounded half-up (legacy
            // BigDecimal constant 4) only when it has more than two decimals, e.g. 99.995 becomes
            // 100.00 while 99.9 stays as is.
            BigDecimal suma = result.sumDecimal(monto);
            if (suma.scale() > 2) {
                suma = suma.setScale(2, 4);
            }

            if (tipo == DocumentType.NETO_EXENTO) {
                result.addAmountTotal("Neto+Exento", suma);
                result.setHeaders(new String[]{"N", "Patente", "Vehículo", "Neto+Exento"});
            } else {
                result.addAmountTotal("Monto", suma);
                result.setHeaders(new String[]{"N", "Patente", "Vehículo", "Monto"});
            }

            // ########## TERMINA para cuando se filtra por CATEGORIAS o SOLO GUIAS ##########
        } else {
            // ########## INICIO para cuando NO se filtra por CATEGORIAS ##########
            filtro = "";
            if (dr != null) {
                filtro += "AND a.FechaEmision>='" + DateFormatter.toSqlDate(dr.start) + "' ";
                filtro += "AND a.FechaEmision<='" + DateFormatter.toSqlDate(dr.end) + "' ";
                result.addInfo("Período", "" + dr);
            }
            if (idCliente != -1) {
                filtro += "AND a.IdCliente=" + idCliente + " ";
                result.addInfo("Cliente", ClienteServicio.consultarNombre(con, idCliente));
            }
            if (idTCli != -1) {
                filtro += "AND c.IdTipo=" + idTCli + " ";
                result.addInfo("Tipo Cliente", CustomerTypeService.queryName(con, idTCli));
            }
            if (idVendedor != -1) {
                filtro += "AND a.IdVendedor=" + idVendedor + " ";
                result.addInfo("Vendedor", EmpleadoDao.queryNombre(con, idVendedor));
            }

            // Here a is GuiaV and c is Cliente; the amount comes from each guide header, Neto plus
            // Exento by default or the monto column for BRUTO.
            String expr = "(a.Neto+a.Exento)";
            if (tipo == DocumentType.BRUTO) {
                expr = "a.monto";
            }

            // No detail join here, so discount factors play no part and each guide counts once
            // with its header amount.
            sql = "SELECT Id, '', patente, modelo, SUM(PLATA) AS Monto FROM "
                    + "(SELECT g.Id, g.patente, g.modelo, " + expr + " AS PLATA "
                    + "FROM VehiculoSimple g, Cliente c, GuiaV a WHERE c.Id=a.IdCliente AND a.idVehiculoSimple=g.id AND a.anuladaPost=0 "
                    + filtro + ") ";
            sql += "GROUP BY Id, patente, modelo ";

            // Same choices as the detail branch, except that 1 orders by plate alone without the
            // id tiebreak.
            if (orderedBy == 0) {
                sql += "ORDER BY Monto DESC";
            } else if (orderedBy == 1) {
                sql += "ORDER BY patente";
            } else if (orderedBy == 2) {
                sql += "ORDER BY modelo, patente";
            }

            result.load(con, sql);
            int montocol = 3;
            result.setKeyColumn(0, "IdVehiculo"); // columna de clave
            // Here the total is added as a caption with addInfo and column 3 is marked as the
            // amount column, where the detail branch uses addAmountTotal.
            if (tipo == DocumentType.NETO_EXENTO) {
                result.addInfo("Neto+Exento", result.columnTotal(montocol));
                result.setAmountColumn(montocol);
                result.setHeaders(new String[]{"N", "Patente", "Vehículo", "Neto+Exento"});
            } else {
                result.addInfo("Monto Total", result.columnTotal(montocol));
                result.setAmountColumn(montocol);
                result.setHeaders(new String[]{"N", "Patente", "Vehículo", "Monto"});
            }

            // ########## TERMINA para cuando NO se filtra por CATEGORIAS ##########
        }

        // para agregar la columna de # ordinal
        result.setNumberColumns(new int[]{3});
        result.setDecimals(3, 2);
        // Numbers rows 1..n in query order, overwriting the blank placeholder column; it has to
        // follow load so rowCount reflects the fetched rows.
        for (int i = 0; i < result.rowCount(); i++) {
            result.setValue(i, 0, i + 1);
        }
        // Column 2 holds the vehicle model, shown under the Vehículo header.
        result.setLinkColumn(2, "VehiculoSimple.nombre", "IdVehiculo");

        return result;
    }
}
