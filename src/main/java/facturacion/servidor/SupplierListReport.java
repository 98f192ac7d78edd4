/*
 * Builds the supplier list from Proveedor joined to Comuna. Optional filters on purchase period,
 * electronic-invoicing kind, active status and name or RUT are appended, and each is also shown as
 * a report parameter. After the query, the inactive, blocked and electronic-invoicing codes become
 * short labels and the count is added. Headers are set before the placeholder type column and the
 * blocked column are hidden by name.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

/**
 * Provides the "Listado de Proveedores" report.
 */
public class SupplierListReport {

    /**
     * The three boolean flags each add their own condition, combined with AND. activo values other
     * than SIN_INACTIVOS or SOLO_INACTIVOS add no status filter.
     */
    public static DataTable buildSupplierList(DbSession db, int orderBy, String nameOrRut,
                                                     DateRange period, int activo, boolean utilizoPortal,
                                                     boolean utilizoSoftM, boolean esElectron) throws Exception {
        // Sort code: 0 = by name, 1 = by RUT, 2 = by short name.
        nameOrRut = Util.trim(nameOrRut);
        // After Util.trim, an empty string becomes null, so no name/RUT condition is added.
        if (nameOrRut != null && nameOrRut.length() == 0)
            nameOrRut = null;
        DataTable dt = new DataTable("LISTADO DE PROVEEDORES");
        String swhere = "SELECT a.Id, '', a.Rut, a.NombreCorto, a.Nombre, a.direccion, b.Nombre, " +
          "a.Fono1, a.EmailContacto, a.inactivo, a.bloqueado," + 
          " a.esFacturElec, a.emailIntercambioXML, a.emailEnvioPDF FROM Proveedor a, " +
          "Comuna b WHERE a.IdComuna=b.Id ";
        if (period != null) {
          // A supplier qualifies if it has at least one FacturaC or FacturaCC document dated
          // within the period, both bounds included.
          swhere += "AND (a.Id IN (SELECT idProveedor FROM FacturaC " +
            "WHERE FechaEmision>='" + DateFormatter.format(period.start) + "' " +
            "AND FechaEmision<='" + DateFormatter.format(period.end) + "' " +
            "AND idProveedor IS NOT NULL) " +
            "OR a.id IN " +
            "(SELECT idProveedor FROM FacturaCC WHERE " +
            "FechaEmision>='" + DateFormatter.format(period.start) + "' " + 
            "AND FechaEmision<='" + DateFormatter.format(period.end) + "' " + 
            "AND idProveedor IS NOT NULL)) ";
          dt.addParam("Período con Compra", "" + period);
        }
        if (utilizoPortal) {
          swhere += "AND a.esFacturElec=2 ";
          dt.addParam("Tipo Facturador", "electrónico portal SII");
        }
        if (utilizoSoftM) {
          swhere += "AND a.esFacturElec=1 ";
          dt.addParam("Tipo Facturador", "electrónico soft.mercado");
        }
        if (esElectron) {
          swhere += "AND a.esFacturElec>0 ";
          dt.addParam("Tipo Facturador", "electrónico");
        }
        if (activo == DocumentType.SIN_INACTIVOS) {
          swhere += "AND a.inactivo=0 ";
          dt.addParam("Filtro", "No se incluyen inactivos");
        } else if (activo == DocumentType.SOLO_INACTIVOS) {
          swhere += "AND a.inactivo=1 ";
          dt.addParam("Filtro", "Sólo inactivos");
        }
        if (nameOrRut != null) {
          swhere += DteImporter.buildRutNameFilter(Util.normalize(nameOrRut), "a");
          dt.addParam("Filtro nombre/RUT", nameOrRut);
        }
        // orderBy 3 and any unlisted value both sort by comuna name, then supplier name.
        if (orderBy == 0)
          swhere += "ORDER BY a.Nombre";
        else if (orderBy == 1)
          swhere += "ORDER BY a.Rut, a.Nombre";
        else if (orderBy == 2)
          swhere += "ORDER BY a.NombreCorto, a.Nombre";
        else if (orderBy == 3)
          swhere += "ORDER BY b.Nombre, a.Nombre";
        else
          swhere += "ORDER BY b.Nombre, a.Nombre";
        dt.query(db, swhere);
        // With Id taken as the id column, indexes shift down by one: 0 is the empty type column, 8
        // inactivo, 9 bloqueado and 10 esFacturElec.
        dt.setIdColumn(0, "idProveedor");
        for (int i = 0; i < dt.rowCount(); i++) {
            if (dt.getInt(i, 8) == 1) //inactivo
                dt.setValue(i, 8, "I");
            else
                dt.setValue(i, 8, "A");
            if (dt.getInt(i, 9) == 1) //bloqueado
                dt.setValue(i, 9, "B");
            else
                dt.setValue(i, 9, "");
            // esFacturElec 1 shows as "Merc", 2 as "SII" and anything else as empty, matching the
            // 1 and 2 tested by the filters above.
            int esf = dt.getInt(i, 10);
            if (esf == 1)
                dt.setValue(i, 10, "Merc");
            else if (esf == 2)
                dt.setValue(i, 10, "SII");
            else
                dt.setValue(i, 10, "");
        }
        dt.addParam("Total de Proveedores", dt.rowCount());
        dt.setHeaders(new String[] { "Tipo",
                                   "RUT", "Nombre corto", "Nombre", "Dirección", "Comuna", "Fono", "Email", "A/I",
                                   "B", "F.E.?", "E-mail envío XML", "E-mail envío PDF"});
        // Hiding by name depends on setHeaders having assigned the names first.
        dt.setHiddenByName("B", true);
        dt.setHiddenByName("Tipo", true);
        return dt;
    }

}
