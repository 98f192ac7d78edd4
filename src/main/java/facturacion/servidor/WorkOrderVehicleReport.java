/*
 * Lists vehicle work orders with vehicle, client, manager, amounts, open or closed state and
 * related documents, under optional filters on vehicle, client, date, manager, state and plate
 * prefix. Voided orders come from a second UNION ALL branch as placeholder rows. After loading,
 * each ordinary row gets a state code and a comma-separated list of related documents, fetched per
 * row; summary totals and headers follow, and detail columns can then be hidden.
 */
package facturacion.servidor;

import java.util.Vector;

import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.Vehicle;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

public class WorkOrderVehicleReport {

    /**
     * Each id of -1, and a null dateRange or plate, turns off that filter. onlyOpen keeps only open
     * orders, onlyClosed only closed ones, and onlyNotInvoiced only those not yet invoiced. hideDetailColumns hides the
     * detail columns.
     */
    public static DataTable buildReport(DbSession db, int orderBy, int vehicleId,
                                            int clientId, DateRange dateRange, int employeeId,
                                            String plate, boolean onlyOpen, boolean onlyClosed,
                                            boolean onlyNotInvoiced, boolean hideDetailColumns) throws Exception {
        DataTable dt = new DataTable("LISTADO DE ÓRDENES DE TRABAJO");
        String where = "";

        // The vehicle record is loaded only to compose the summary line from its plate, brand name
        // and model name.
        if (vehicleId != -1) {
            where += "AND a.idVehiculo=" + vehicleId + " ";
            Vehicle ve = VehicleDao.loadVehicleRecord(db, vehicleId);
            String br = BrandService.queryName(db, ve.idMarca);
            String md = ModelService.queryModelName(db, ve.idModelo);
            dt.addSummary("Vehículo", ve.patente + " " + br + " " + md);
        }

        if (clientId != -1) {
            where += "AND a.IdCliente=" + clientId + " ";
            String clientName = ClienteServicio.consultarNombre(db, clientId);
            dt.addSummary("Cliente", clientName);
        }

        if (dateRange != null) {
            where += "AND a.FechaEmision>='" + DateFormatter.format(dateRange.start) + "' ";
            where += "AND a.FechaEmision<='" + DateFormatter.format(dateRange.end) + "' ";
            dt.addSummary("Período", "" + dateRange);
        }

        if (employeeId != -1) {
            where += "AND a.idEncargado=" + employeeId + " ";
            dt.addSummary("Encargado", EmpleadoDao.queryNombre(db, employeeId));
        }

        // The three state flags combine with AND, so onlyOpen together with onlyClosed matches no
        // row.
        if (onlyOpen) {
            where += "AND a.cerrada=0 ";
            dt.addSummary("Estado", "abiertas");
        }

        if (onlyClosed) {
            where += "AND a.cerrada=1 ";
            dt.addSummary("Estado", "cerradas");
        }

        if (onlyNotInvoiced) {
            where += "AND a.facturada=0 ";
            dt.addSummary("Estado", "por facturar");
        }

        // w2 keeps the filters as they stand before the plate condition, because that condition
        // references b (Vehiculo), which the voided branch does not join; that branch uses w2
        // instead.
        String w2 = where;

        // Hyphens are removed and quotes doubled before a prefix LIKE on patenteNorm, so AB-12
        // becomes LIKE 'AB12%'; w2 then gets anulada=0, which empties the voided branch.
        if (plate != null) {
            where += "AND b.patenteNorm LIKE '" + plate.replace("-", "").replace("'", "''") + "%' ";
            dt.addSummary("filtro Patente", plate);

            // Si filtra por patente, no hay órdenes nulas
            w2 += "AND a.anulada=0 ";
        }

        // UNION ALL para incluir nulas
        String sql = "SELECT a.idDoc, a.fechaEmision, a.numero AS A_NUMERO, b.patente, "
                   + "e.nombre, f.nombre, b.año, b.chasis, b.motor, a.kilometraje, "
                   + "c.Nombre AS C_NOMBRE, c.rut AS C_RUT, a.neto+a.exento, a.iva, a.monto, "
                   + "d.Nombre AS D_NOMBRE, a.cerrada, a.facturada, '' "
                   + "FROM OrdenTrabajoTA a, Vehiculo b, Cliente c, Empleado d, Marca e, Modelo f "
                   + "WHERE a.idVehiculo=b.id AND b.idCliente=c.id AND a.idEncargado=d.id "
                   + "AND b.idMarca=e.id AND b.idModelo=f.id "
                   + where
                   + "UNION ALL "
                   + "SELECT a.idDoc, a.fechaEmision, a.numero AS A_NUMERO, '', '', '', 0, '', '', 0, "
                   + "'***  N U L A  ***' AS C_NOMBRE, '' AS C_RUT, 0, 0, 0, '' AS D_NOMBRE, 0, 0, '' "
                   + "FROM OrdenTrabajoTA a WHERE a.anulada=1 "
                   + w2;

        // orderBy 0 sorts by number, 1 by manager name and 2 by client name and RUT; other values
        // add no ORDER BY.
        if (orderBy == 0) {
            sql += "ORDER BY A_NUMERO ";
        } else if (orderBy == 1) {
            sql += "ORDER BY D_NOMBRE, A_NUMERO ";
        } else if (orderBy == 2) {
            sql += "ORDER BY C_NOMBRE, C_RUT, A_NUMERO ";
        }

        dt.load(db, sql);
        dt.setRowKey(0, "idDoc");

        // With idDoc set as row key, cell indexes sit one below the SELECT positions, so index 2
        // is b.patente; the voided branch puts an empty string there, marking a placeholder row.
        for (int i = 0; i < dt.rowCount(); i++) {
            String numero = "" + dt.getValue(i, 2);
            if (numero.length() == 0) {
                // Nula: vaciar valores numéricos
                dt.setCell(i, 5, "");
                dt.setCell(i, 8, "");
                dt.setCell(i, 11, "");
                dt.setCell(i, 12, "");
                dt.setCell(i, 13, "");
                dt.setCell(i, 15, "ANUL");
            } else {
                // Indexes 15 and 16 are a.cerrada and a.facturada: closed and invoiced gives CF,
                // closed only gives C, and anything not closed gives A, even when invoiced; for
                // example cerrada=1, facturada=0 yields C.
                int cerrada = dt.getInt(i, 15);
                int facturada = dt.getInt(i, 16);
                if (cerrada == 1 && facturada == 1) {
                    dt.setCell(i, 15, "CF");
                } else if (cerrada == 1) {
                    dt.setCell(i, 15, "C");
                } else {
                    dt.setCell(i, 15, "A");
                }

                // Related documents are fetched by the row's idDoc and joined as abbreviation plus
                // number with commas; the trailing comma-space is cut before the text goes into
                // index 17, which stays empty when there are none.
                Vector v = DteImporter.getRelatedDocs(db, dt.getInt(i, "idDoc"));
                String docsRel = "";
                for (int k = 0; k < v.size(); k++) {
                    long ndoc = ((DocumentRef) v.get(k)).numero;
                    int tipoDoc = ((DocumentRef) v.get(k)).tipo;
                    String abrv = DocumentType.abbreviation(tipoDoc);
                    docsRel += abrv + ndoc + ", ";
                }
                if (docsRel.length() > 0) {
                    dt.setCell(i, 17, docsRel.substring(0, docsRel.length() - 2));
                }
            }
        }

        dt.setRightAligned(16);
        dt.setFooter(14, "(oficina)", "");
        dt.addSummary("Cantidad de O.T.", dt.rowCount());
        // Index 11 is neto+exento and 13 is monto; voided rows were cleared there before summing.
        dt.addSummary("Total Neto+Exento", dt.columnSum(11));
        dt.addSummary("Total Montos", dt.columnSum(13));
        String[] headers = {"Fecha", "Número", "Patente", "Marca", "Modelo", "Año",
                            "Chasis", "Motor", "KM", "Cliente", "RUT", "Neto", "IVA", "Monto",
                            "Encargado", "Est.", "Fact.", "Docs.Rel."};
        dt.setHeaders(headers);
        dt.setNumericColumns(new int[]{1, 5, 8, 11, 12, 13});

        // Hiding leaves date, number, plate, client, RUT, net, amount, manager, state, invoiced
        // flag and related documents visible.
        boolean hideDetails = hideDetailColumns;
        if (hideDetails) {
            dt.setColumnHidden(12, true);  // iva
            dt.setColumnHidden(8, true);   // km
            dt.setColumnHidden(7, true);   // motor
            dt.setColumnHidden(6, true);   // chasis
            dt.setColumnHidden(5, true);   // año
            dt.setColumnHidden(4, true);   // nombre modelo
            dt.setColumnHidden(3, true);   // nombre marca
        }
        return dt;
    }

}
