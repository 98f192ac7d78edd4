/*
 * Lists supplier purchase invoices (FacturaC), credit notes (NotaCC) and debit notes (NotaDC) with
 * their IVA and total differences, in one UNION ALL query. The same filter fragment is appended to
 * each of the three SELECTs. Credit-note amounts are negated, so the amount total nets them
 * against invoices and debit notes. After loading, helper columns are dropped or moved to hidden
 * values, type codes become names, and the period code ano*100+mes is printed as year and
 * two-digit month.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

/**
 * Documentos de compra con totales descuadrados.
 */
public class UnbalancedDocumentsReport {

    /**
     * Genera el listado de facturas y notas de crédito y débito de
     * proveedores con totales descuadrados.
     * 
     * @param ses Session
     * @param orden Tipo de orden de los montos
     * @param idProveedor ID de proveedor
     * @param nDocumento Nº de documento
     * @param registro Periodo de registro
     * @param emision Periodo de emisión
     * @param idPeriodoContable ID de periodo contable
     * @param idSucursal ID de sucursal
     * @param montoMinimoDiferencia Monto mínimo de diferencia
     * @return datos.
     * @throws Exception si ocurre algún error
     */
    public static DataTable unbalancedDocumentsReport(
    		final DbSession ses, final int orden, int idProveedor,
        final long nDocumento, final DateRange registro,
        final DateRange emision, int idPeriodoContable, int idSucursal,
        long montoMinimoDiferencia)
        throws Exception
    {
        DataTable tabla = new DataTable("Listado de Facturas, Notas de " +
            "Crédito y Débito registrados, con totales descuadrados");
        // Each fragment starts with "AND " and uses alias a, which is the document table in all
        // three SELECTs, so one string serves the whole union.
        String criterio = "";

        if (idSucursal != -1) {
            criterio += "AND a.idSucursal=" + idSucursal + " ";
            tabla.addParameter("Sucursal", SucursalDao.loadNombreSucursal(ses, idSucursal));
        }

        if (idProveedor != -1) {
            criterio += "AND a.IdProveedor=" + idProveedor + " ";
            tabla.addParameter("Proveedor", ProveedorDao.queryNombre(ses, idProveedor));
        }

        // Registration and emission ranges are independent and both inclusive; either, both or
        // neither may apply.
        if (registro != null) {
            criterio += "AND a.FechaRegistro>='" +
                DateFormatter.toSqlDate(registro.start)
                + "' ";
            criterio += "AND a.FechaRegistro<='" +
                DateFormatter.toSqlDate(registro.end)
                + "' ";
            tabla.addParameter("Período Registro", "" + registro);
        }

        if (emision != null) {
            criterio += "AND a.FechaEmision>='" + DateFormatter.toSqlDate(emision.start)
                + "' ";
            criterio += "AND a.FechaEmision<='" + DateFormatter.toSqlDate(emision.end)
                + "' ";
            tabla.addParameter("Período Emisión", "" + emision);
        }

        if (idPeriodoContable != -1) {
            criterio += "AND a.IdPeriodoContable=" + idPeriodoContable + " ";
            tabla.addParameter("Período Contable", PeriodoContableDao.describirPeriodo(
                ses, idPeriodoContable));
        }

        if (nDocumento != -1) {
            criterio += "AND a.numero=" + nDocumento + " ";
            tabla.addParameter("N°Documento", ""+nDocumento);
        }

        // -1 disables the filter, so documents with no difference are listed too; otherwise either
        // difference may reach the minimum, e.g. minimum 10 keeps difIva 3 with difTotal 12.
        if (montoMinimoDiferencia != -1) {
            criterio += "AND (a.difIva>=" + montoMinimoDiferencia + " OR "
                     + "a.difTotal>=" + montoMinimoDiferencia + ") ";
            tabla.addParameter("Monto mínimo diferencia $", ""+montoMinimoDiferencia);
        } else {
            tabla.addParameter("Monto mínimo diferencia $", "0 (muestra los sin "
                + "diferencia también)");
        }

        // Column order: registration date, registration hour, supplier id, period code, type,
        // ORDEN, emission date, number, name, RUT, amount, difIva, difTotal; ORDEN is 1 for
        // invoices and 2 for notes and only drives sorting.
        String sql = "SELECT a.fechaRegistro AS A_FECHAREGISTRO, " +
                "a.horaRegistro AS A_HORAREGISTRO, b.id, " +
                "c.ano*100+c.mes, " +
                "a.tipo AS A_TIPO, 1 AS ORDEN, " +
                "a.fechaEmision AS A_FECHAEMISION, a.numero AS A_NUMERO, " +
                "b.nombre AS B_NOMBRE, b.rut AS B_RUT, a.monto, a.difIva, " +
                "a.difTotal " +
                "FROM FacturaC a, Proveedor b, PeriodoContable c " +
                "WHERE a.idProveedor=b.id " +
                "AND a.idPeriodoContable=c.id " + criterio;

        sql += "UNION ALL ";
        // Credit notes contribute a negated amount, e.g. invoice 1000 and credit note 300 total
        // 700.
        sql += "SELECT a.fechaRegistro AS A_FECHAREGISTRO, " +
                "a.horaRegistro AS A_HORAREGISTRO, b.id, " +
                "c.ano*100+c.mes, " +
                "a.tipo AS A_TIPO, 2 AS ORDEN, " +
                "a.FechaEmision AS A_FECHAEMISION, " +
                "a.numero AS A_NUMERO, b.nombre AS B_NOMBRE, b.rut AS B_RUT, " +
                "-a.monto, a.difIva, a.difTotal " +
                "FROM NotaCC a, Proveedor b, PeriodoContable c " +
                "WHERE a.idProveedor=b.id " +
                "AND a.idPeriodoContable=c.id " + criterio;

        sql += "UNION ALL ";
        sql += "SELECT a.fechaRegistro AS A_FECHAREGISTRO, " +
                "a.horaRegistro AS A_HORAREGISTRO, b.id, " +
                "c.ano*100+c.mes, " +
                "a.tipo AS A_TIPO, 2 AS ORDEN, " +
                "a.FechaEmision AS A_FECHAEMISION, " +
                "a.numero AS A_NUMERO, b.nombre AS B_NOMBRE, b.rut AS B_RUT, " +
                "a.monto, a.difIva, a.difTotal " +
                "FROM NotaDC a, Proveedor b, PeriodoContable c " +
                "WHERE a.idProveedor=b.id " +
                "AND a.idPeriodoContable=c.id " + criterio;

        // An orden other than 0, 1 or 2 adds no ORDER BY.
        if (orden == 0)
            sql += "ORDER BY A_FECHAREGISTRO, A_HORAREGISTRO, ORDEN, " +
                "A_TIPO, A_FECHAEMISION, B_NOMBRE, B_RUT, A_NUMERO ";
        else if (orden == 1)
            sql += "ORDER BY ORDEN, A_TIPO, A_FECHAEMISION, B_NOMBRE, B_RUT, " +
                "A_NUMERO ";
        else if (orden == 2)
            sql += "ORDER BY A_FECHAEMISION, ORDEN, A_TIPO, B_NOMBRE, B_RUT, " +
                "A_NUMERO ";

        tabla.load(ses, sql);

        // Columns are dropped from the higher indexes first so lower indexes stay valid: ORDEN
        // goes, the type code is copied to hidden "tipoDoc", the supplier id becomes the row id,
        // then the hour and registration date go, leaving the nine named columns.
        tabla.removeColumn(5);
        tabla.copyToHidden(4, "tipoDoc");
        tabla.setIdColumn(2, "idProveedor");
        tabla.removeColumn(1);
        tabla.removeColumn(0);

        // Column 1 still holds the raw type code; it is replaced by its name, read from the hidden
        // copy.
        for (int i = 0; i < tabla.rowCount(); i++) {
            tabla.setValue(i, 1, DocumentType.getName(
                ((Integer)tabla.getHidden(i, "tipoDoc")).intValue()));
            // The period code is split by 100, e.g. a code ending in 03 prints as its year, a dash
            // and 03.
            int p = tabla.getInt(i, 0);
            tabla.setValue(i, 0, (p / 100) + "-" + Util.zeroPad(p % 100, 2));
        }

        // Column 6 is the amount, where credit notes are already negative.
        tabla.addTotal("Monto Total", tabla.sumLong(6));

        tabla.setColumnNames(new String[] {"Per.Contable",
            "Tipo", "Fecha",
            "Número", "Proveedor",
            "RUT", "Monto", "Dif.IVA", 
            "Dif.Monto" });
        // Besides the amounts and differences, column 3 (number) is also numeric.
        tabla.setNumericColumns(new int[] {3, 6, 7, 8});
        // Links the supplier name to Proveedor.nombre through the hidden idProveedor.
        tabla.setLink(4, "Proveedor.nombre", "idProveedor");

        return tabla;
    }
}
