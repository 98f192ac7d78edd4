/*
 * Builds a supplier list from Proveedor joined to Comuna, or a detailed form that also joins
 * CondicionPago and returns extra phones, contact and payment terms. Period, name/RUT and inactive
 * filters are appended to whichever base query was chosen and recorded as report parameters. The
 * id is then set, the count is added, and the header set that matches the chosen layout is
 * applied.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

/**
 * LISTADO DE PROVEEDORES.
 */
public class SupplierPurchaseReport {

    /**
     * Construye el listado de proveedores.
     * @param orderBy
     *     - 0 = Nombre
     *     - 1 = RUT
     * @param nameOrRut
     *     - filtro por nombre o RUT.
     */
    public static DataTable buildSupplierPurchaseList(DbSession db, int orderBy, DateRange period,
            String nameOrRut, boolean estadoInactivo, boolean detallado) throws Exception {
        nameOrRut = Util.trim(nameOrRut);
        // After Util.trim, an empty filter becomes null, so no name/RUT condition is added.
        if (nameOrRut != null && nameOrRut.length() == 0)
            nameOrRut = null;
        DataTable dt = new DataTable("LISTADO DE PROVEEDORES");
        String swhere = "SELECT a.Id, a.Rut, a.NombreCorto, a.Nombre, a.direccion, b.Nombre, " +
                "a.fono1, a.emailContacto FROM Proveedor a, " +
                "Comuna b WHERE a.IdComuna=b.Id ";
        if (detallado) {
            // The detailed query replaces the short one. Its inner join on CondicionPago keeps
            // only suppliers whose idCondicionPago matches a row there.
            swhere = "SELECT a.Id, a.Rut, a.NombreCorto, a.Nombre, a.direccion, b.Nombre," +
                " a.fono1, a.fono2, a.contacto, a.fonoContacto, a.emailContacto," +
                " c.descripcion FROM Proveedor a, Comuna b, CondicionPago c WHERE" +
                " a.IdComuna=b.Id AND a.idCondicionPago=c.id ";
        }
        if (period != null) {
          // A supplier qualifies if it has a FacturaC or BoletaHC document dated within the
          // period, both bounds included.
          swhere += "AND (a.Id IN (SELECT IdProveedor FROM FacturaC " +
              "WHERE FechaEmision>='" + DateFormatter.format(period.start) + "' " +
              "AND FechaEmision<='" + DateFormatter.format(period.end) + "') " +
              "OR a.Id IN (SELECT IdProveedor FROM BoletaHC " +
              "WHERE FechaEmision>='" + DateFormatter.format(period.start) + "' " +
              "AND FechaEmision<='" + DateFormatter.format(period.end) + "')) ";
          dt.addParam("Período", "" + period);
        }
        if (nameOrRut != null) {
          swhere += DteImporter.buildRutNameFilter(Util.normalize(nameOrRut), "a");
          dt.addParam("Filtro nombre/RUT", nameOrRut);
        }
        // Inactive suppliers are excluded unless estadoInactivo is true.
        if (!estadoInactivo) {
          swhere += "AND a.Inactivo=0 ";
          dt.addParam("Filtro", "No se incluyen inactivos");
        }
        // Any orderBy other than 0 or 1 sorts by short name, then name.
        if (orderBy == 0)
            swhere += "ORDER BY a.Nombre";
        else if (orderBy == 1)
            swhere += "ORDER BY a.Rut";
        else
            swhere += "ORDER BY a.NombreCorto, a.Nombre";
        dt.query(db, swhere);
        dt.setIdColumn(0, "IdProveedor");
        dt.addParam("Total de Proveedores", dt.rowCount());
        // With Id taken as the id column, the short layout has 7 columns and the detailed one 11,
        // matching these two header arrays.
        if (!detallado)
            dt.setHeaders(new String[] { 
                    "RUT", "Nombre corto", "Nombre", "Dirección", "Comuna",
                    "Fono", "Email" });
        else
            dt.setHeaders(new String[] { 
                "RUT", "Nombre corto", "Nombre", "Dirección", "Comuna",
                "Fono", "Fono 2", "Contacto", "Fono Contacto", "Email", "Cond.Pago" });
        // Column 2 is Nombre in both layouts, so the lookup uses the same index either way.
        dt.setLookup(2, "Proveedor.nombre", "idProveedor");
        return dt;
    }

}
