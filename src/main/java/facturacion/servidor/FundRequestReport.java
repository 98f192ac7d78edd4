package facturacion.servidor;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

/**
 * LISTADO DE SOLICITUDES DE FONDOS.
 */
public class FundRequestReport {

    /**
     * Genera el listado de solicitudes de fondos entregados durante un
     * período de tiempo.
     * @param orderBy
     *     - 0 = FECHA, EMPLEADO
     *     - 1 = EMPLEADO, FECHA
     *     - 2 = MONTO DESC
     * @param period
     *     - Rango de fechas por las cuales filtrar.
     * @param idEmpleado
     *     - empleado por el cual filtrar.
     * @param idFormaEF
     *     - forma de entrega por la cual filtrar.
     * @param idCentroCosto
     *     - centro de costo por el cual filtrar.
     * @param porRendir
     *     - si es true, entonces filtrar por sólo solicitudes no rendidas.
     */
    public static DataTable buildFundRequestList(DbSession con, int orderBy,
        DateRange period, int idEmpleado, int idFormaEF, int idCentroCosto,
        boolean porRendir) throws Exception {
        DataTable dt = new DataTable("LISTADO DE SOLICITUDES DE FONDOS");
        // Inner joins with Empleado, FormaEF and CentroCosto drop requests lacking any of them.
        String swhere = "SELECT a.Id, a.Fecha, b.Nombre, a.Monto," +
            " a.Rendida, c.Codigo, d.Nombre" +
            " FROM SolicitudFondos a, Empleado b, FormaEF c, CentroCosto d" +
            " WHERE a.idEmpleado=b.id AND a.idFormaEF=c.id AND a.idCentroCosto=d.id ";
        // Both ends of the period are inclusive.
        if (period != null) {
          swhere += "AND a.Fecha>='" + DateFormatter.format(period.start) + "' ";
          swhere += "AND a.Fecha<='" + DateFormatter.format(period.end) + "' ";
          dt.addParam("Período", "" + period);
        }
        // Each id filter uses -1 to mean all. The chosen name is recorded as a report parameter.
        if(idEmpleado != -1){
            swhere += "AND b.id=" + idEmpleado + " ";
            dt.addParam("Empleado", EmpleadoDao.queryNombre(con, idEmpleado));
        }
        if(idFormaEF != -1){
            swhere += "AND c.Id=" + idFormaEF + " ";
            dt.addParam("Forma de Entrega", DeliveryMethodDao.getDeliveryMethodCode(con, idFormaEF));
        }
        if(idCentroCosto != -1){
            swhere += "AND d.Id=" + idCentroCosto + " ";
            dt.addParam("Centro de Costo", CostCenterService.queryNameById(con, idCentroCosto));
        }
        if(porRendir){
            swhere += "AND a.Rendida=0 ";
            dt.addParam("Filtro", "Sólo no rendidas");
        }
        // Any orderBy above 1 sorts by amount, largest first.
        if (orderBy == 0)
            swhere += "ORDER BY a.Fecha, b.Nombre ";
        else if (orderBy == 1)
            swhere += "ORDER BY b.Nombre, a.Fecha ";
        else
            swhere += "ORDER BY a.Monto DESC ";
        dt.query(con, swhere);
        dt.setIdColumn(0, "Id");
        for (int i = 0; i < dt.rowCount(); i++) {
            // Column 3 is Rendida once the id column is set aside. A null value would fail the
            // Integer cast.
            if (((Integer) dt.getObject(i, 3)).intValue() == 1)
                dt.setValue(i, 3, "SÍ");
            else
                dt.setValue(i, 3, "NO");
        }
        dt.addParam("Cantidad de solicitudes", dt.rowCount());
        // Column 2 is Monto.
        dt.addParam("Monto total", dt.sumColumn(2));
        dt.setHeaders(new String[] { "Fecha", "Empleado",
                       "Monto", "Rendida?", "Forma E.", "Centro de Costo" });
        dt.setNumericColumns(new int[] { 2 });
        return dt;
    }

}
