/*
 * Reads and writes scheduled delivery records that are spread over four tables: the
 * EntregaProgramada header, its DiaEP weekday rows, its DetalleEP line items and the ImpDetEP
 * taxes of each item, all joined by the document number (Numero in the header, NDoc in the
 * children). Each public method calls Permisos.check(s, 0), does its work through the static
 * helpers and then ends the read or commits. Any exception goes to DbHelper.handleException, and
 * the exception it returns is thrown. loadWithDetails builds the full object from header, days and
 * details. Updates keep the header row but delete and reinsert every child row.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class ScheduledDeliveryDao {

    /**
     * Returns the full record for id, or null when no header row has that number; endRead is
     * reached only when loading succeeds.
     */
    public facturacion.ent.ShiftCode load(
            reutil.DbSession s, long id) throws reutil.AppException {

        try {

            reutil.DbHelper.beginRead(s);
            reutil.Permisos.check(s, 0);
            facturacion.ent.ShiftCode obj = loadWithDetails(s, id);

            reutil.DbHelper.endRead(s);
            return obj;

        } catch(Exception e) {
            throw reutil.DbHelper.handleException(s, e);
        }

    }

    /**
     * The header is read first, so days and details are queried only for a record that exists; for
     * a missing number the result is null, not an empty object.
     */
    static facturacion.ent.ShiftCode loadWithDetails(
            reutil.DbSession s, long nEP) throws SQLException {

        facturacion.ent.ShiftCode obj = loadHeader(s, nEP);
        if(obj != null) {
            obj.days = loadDays(s, nEP);
            obj.details = loadDetails(s, nEP);
            return obj;
        } else {
            return null;
        }

    }

    /**
     * Builds one DetalleDocumento per DetalleEP row in NItem order, and for each one runs a second
     * query that adds that item's ImpDetEP rows to infoImpuestos.impuestos. A document with no
     * items gives an empty vector.
     */
    static Vector loadDetails(
            reutil.DbSession s, long numero) throws SQLException {

        Vector lst = new Vector();
        Statement st = reutil.DbHelper.createStatement(s);

        ResultSet rs = st.executeQuery(
                "SELECT * " +
                "FROM DetalleEP " +
                "WHERE NDoc="+numero+" " +
                "ORDER BY NItem");
        while(rs.next()) {
            facturacion.ent.DetalleDocumento obj = new facturacion.ent.DetalleDocumento();
            // nDoc is taken from the argument rather than from the row, which is the same value
            // because of the WHERE filter.
            obj.nDoc = numero;
            obj.nItem = rs.getInt("NItem");
            obj.cantidad = rs.getBigDecimal("Cantidad");
            obj.idProducto = rs.getInt("IdProducto");
            obj.precio = rs.getBigDecimal("Precio");
            obj.precioBruto = rs.getBigDecimal("PrecioBruto");
            obj.precioNEX = rs.getBigDecimal("PrecioNEX");
            obj.precioEnPorc = rs.getBigDecimal("PrecioEnPorc");
            obj.porcDescuento = rs.getBigDecimal("PorcDescuento");
            // MontoDescuento and PrecioTotal are read with getLong, so these two amounts come back
            // as whole-number BigDecimals, while the other price columns keep their scale.
            obj.montoDescuento = new BigDecimal(rs.getLong("MontoDescuento"));
            obj.precioTotal = new BigDecimal(rs.getLong("PrecioTotal"));
            obj.precioTotalBruto = rs.getBigDecimal("PrecioTotalBruto");
            obj.precioTotalNEX = rs.getBigDecimal("PrecioTotalNEX");
            obj.precioSobreQue = rs.getInt("PrecioSobreQue");
            obj.infoImpuestos.exento = rs.getInt("Exento");
            obj.tipo = rs.getInt("Tipo");
            // obtener impuestos
            Statement stAux = reutil.DbHelper.createStatement(s);
            ResultSet rsAux = stAux.executeQuery(
                    "SELECT * " +
                    "FROM ImpDetEP " +
                    "WHERE NDoc="+numero+" " +
                    "AND NItem="+obj.nItem);
            while(rsAux.next()) {
                facturacion.ent.ImpuestoDetalle objAux = new facturacion.ent.ImpuestoDetalle();
                objAux.idImpuesto = rsAux.getInt("IdImpuesto");
                objAux.codigoSII = rsAux.getString("CodigoSII");
                objAux.nombre = rsAux.getString("Nombre");
                objAux.porcentaje = rsAux.getBigDecimal("Porcentaje");
                obj.infoImpuestos.impuestos.add(objAux);
            }
            // Closing the statement also closes rsAux; it is done once per item so statements do
            // not pile up across a long item list.
            stAux.close();
            // agregar a la lista
            lst.add(obj);
        }
        st.close();
        return lst;

    }

    /**
     * Returns the weekday numbers as Integer objects in ascending diaSemana order; save and
     * insertSchedule cast the elements back to Integer, so the list must keep holding Integers.
     */
    static Vector loadDays(
            reutil.DbSession s, long numero) throws SQLException {

        Vector lst = new Vector();

        Statement st = reutil.DbHelper.createStatement(s);
        ResultSet rs = st.executeQuery(
                "SELECT * " +
                "FROM DiaEP " +
                "WHERE NDoc="+numero+" " +
                "ORDER BY diaSemana");
        while(rs.next()) {
            lst.add(Integer.valueOf(rs.getInt("diaSemana")));
        }
        st.close();

        return lst;

    }

    /**
     * Numero identifies a single header, so only the first row is read; the statement is closed on
     * both branches before returning.
     */
    static facturacion.ent.ShiftCode loadHeader(
            reutil.DbSession s, long numero) throws SQLException {

        Statement st = reutil.DbHelper.createStatement(s);
        ResultSet rs = st.executeQuery(
                "SELECT * " +
                "FROM EntregaProgramada " +
                "WHERE Numero="+numero);
        if(rs.next()) {
            facturacion.ent.ShiftCode obj = new facturacion.ent.ShiftCode();
            obj.number = numero;
            obj.clientId = rs.getInt("IdCliente");
            obj.registeredAt = reutil.DateValue.read(rs, "fechaRegistro");
            obj.createdBy = rs.getString("idUsuarioAgregador");
            obj.totals.vatRate = rs.getBigDecimal("PorcIva");
            obj.grossAmounts = rs.getInt("MontosBrutos");
            obj.notes = rs.getString("Obs");
            // Discount, surcharge, net, exempt, VAT, additional tax and amount are read as whole
            // numbers, while the NEX, gross and VAT-rate columns keep their decimals.
            obj.totals.discount = new BigDecimal(rs.getLong("Descuento"));
            obj.totals.discountNex = rs.getBigDecimal("DescuentoNEX");
            obj.totals.discountGross = rs.getBigDecimal("DescuentoBruto");
            obj.totals.surcharge = new BigDecimal(rs.getLong("Recargo"));
            obj.totals.surchargeNex = rs.getBigDecimal("RecargoNEX");
            obj.totals.surchargeGross = rs.getBigDecimal("RecargoBruto");
            obj.totals.net = new BigDecimal(rs.getLong("Neto"));
            obj.totals.exempt = new BigDecimal(rs.getLong("Exento"));
            obj.totals.vat = new BigDecimal(rs.getLong("Iva"));
            obj.totals.additionalTax = new BigDecimal(rs.getLong("ImpAdic"));
            obj.totals.amount = new BigDecimal(rs.getLong("Monto"));
            obj.deliveryBranchId = rs.getInt("idSucursalEntrega");
            obj.reasonCode = rs.getInt("mot");
            st.close();
            return obj;
        } else {
            st.close();
            return null;
        }

    }

    /**
     * Sets precio and porcDescuento on every line of each listed delivery whose product is
     * idProducto, recalculates totals and saves, all inside one transaction. For example, with ids
     * [5, 9] and 9 missing, delivery 5 is saved, then the exception for 9 is thrown and commit is
     * never reached.
     */
    public void updatePrices(
            reutil.DbSession s, java.util.Vector idsEntregas,
            int idProducto, BigDecimal precio,
            BigDecimal descuento) throws reutil.AppException {

        try {

            reutil.DbHelper.beginTransaction(s);
            reutil.Permisos.check(s, 0);
            for(int i=0; i<idsEntregas.size(); i++) {
                // Obtener basica de EP en turno
                long numero = ((Integer) idsEntregas.get(i)).intValue();
                facturacion.ent.ShiftCode ep =
                        loadWithDetails(s, numero);
                // Verificar existencia
                if(ep == null) {
                    throw new reutil.AppException(
                            "YA NO EXISTE la Entrega Programada de ID "+
                            numero+".");
                }
                // Actualizar precio y dto. en detalles seleccionados
                for(int j=0; j<ep.details.size(); j++) {
                    facturacion.ent.DetalleDocumento ddoc =
                            (facturacion.ent.DetalleDocumento)
                            ep.details.get(j);
                    // Verificar que coincida producto
                    if(ddoc.idProducto == idProducto) {
                        // Actualizar precio y descuento
                        ddoc.precio = precio;
                        ddoc.porcDescuento = descuento;
                    }
                }
                // Recalcular totales
                ep.recalculateTotals();
                // Guardar
                save(s, ep);
            }

            reutil.DbHelper.commit(s);

        } catch(Exception e) {
            throw reutil.DbHelper.handleException(s, e);
        }

    }

    /**
     * Validates the incoming object before any read, confirms the record still exists, then lets
     * save overwrite the header and rebuild all child rows; the loaded old record is used only for
     * that existence check.
     */
    public void update(
            reutil.DbSession s, facturacion.ent.ShiftCode objAct)
            throws reutil.AppException {

        try {

            reutil.DbHelper.beginTransaction(s);
            reutil.Permisos.check(s, 0);
            objAct.validate();
            // Obtener registro EP antiguo
            facturacion.ent.ShiftCode objAnt =
                    loadWithDetails(s, objAct.number);
            // Verificar existencia EP antiguo
            if(objAnt == null) {
                throw new reutil.AppException(
                        "YA NO EXISTE la Entrega Programada referenciada.");
            }
            save(s, objAct);

            reutil.DbHelper.commit(s);

        } catch(Exception e) {
            throw reutil.DbHelper.handleException(s, e);
        }

    }

    /**
     * Rewrites one existing delivery: the header UPDATE is matched by Numero, then weekdays are
     * deleted and reinserted, then taxes and line items are deleted and saveDetails inserts them
     * again from the object. fechaRegistro and idUsuarioAgregador are not in the SET list, so the
     * creation stamp set by insertSchedule is kept. Callers must check first that the header
     * exists.
     */
    static void save(
            reutil.DbSession s, facturacion.ent.ShiftCode objAct)
            throws SQLException {

        reutil.DbHelper.executeUpdate(s,
                "UPDATE EntregaProgramada SET " +
                "idCliente="+objAct.clientId+"," +
                "mot="+objAct.reasonCode+"," +
                "descuento="+objAct.totals.discount+"," +
                "DescuentoNEX="+objAct.totals.discountNex+"," +
                "DescuentoBruto="+objAct.totals.discountGross+"," +
                "Recargo="+objAct.totals.surcharge+"," +
                "RecargoNEX="+objAct.totals.surchargeNex+"," +
                "RecargoBruto="+objAct.totals.surchargeGross+"," +
                "Neto="+objAct.totals.net+"," +
                "Exento="+objAct.totals.exempt+"," +
                "Iva="+objAct.totals.vat+"," +
                "ImpAdic="+objAct.totals.additionalTax+"," +
                "Monto="+objAct.totals.amount+"," +
                "PorcIva="+objAct.totals.vatRate+"," +
                "MontosBrutos="+objAct.grossAmounts+"," +
                "Obs='"+escapeSql(objAct.notes)+"'," +
                "idSucursalEntrega="+
                reutil.SqlFormat.formatId((long) objAct.deliveryBranchId)+ " " +
                "WHERE Numero="+objAct.number+"");

        // borrar dias
        reutil.DbHelper.executeUpdate(s,
                "DELETE FROM DiaEP " +
                "WHERE nDoc="+objAct.number);
        // agregar dias
        for(int i=0; i<objAct.days.size(); i++) {
            int d = ((Integer) objAct.days.get(i)).intValue();
            reutil.DbHelper.executeUpdate(s,
                    "INSERT INTO DiaEP " +
                    "(nDoc, diaSemana) VALUES " +
                    "("+objAct.number+","+d+")");
        }

        // borrar impuestos
        reutil.DbHelper.execute(s,
                "DELETE FROM ImpDetEP " +
                "WHERE NDoc=?", objAct.number);
        // borrar detalles documento EP
        reutil.DbHelper.executeUpdate(s,
                "DELETE FROM DetalleEP " +
                "WHERE nDoc="+objAct.number);

        // guardar detalle
        saveDetails(s, objAct);

    }

    /**
     * Rejects a number with no header row, then removes the header and all of its child rows in
     * one transaction.
     */
    public void delete(
            reutil.DbSession s, long numero)
            throws reutil.AppException {

        try {

            reutil.DbHelper.beginTransaction(s);
            reutil.Permisos.check(s, 0);
            // Obtener registro EP antiguo
            facturacion.ent.ShiftCode objAnt =
                    loadWithDetails(s, numero);
            // Verificar existencia EP antiguo
            if(objAnt == null) {
                throw new reutil.AppException(
                        "YA NO EXISTE la entrega " +
                        "programada registrada.");
            }
            deleteRows(s, numero);

            reutil.DbHelper.commit(s);

        } catch(Exception e) {
            throw reutil.DbHelper.handleException(s, e);
        }

    }

    /**
     * Rows are removed child first (taxes, details, days, header), so no tax or detail row is left
     * pointing at a deleted header.
     */
    static void deleteRows(
            reutil.DbSession s, long numero)
            throws SQLException {

        loadHeader(s, numero);

        // borrar impuestos
        reutil.DbHelper.executeUpdate(s,
                "DELETE FROM ImpDetEP " +
                "WHERE NDoc="+numero);
        // borrar detalle documento
        reutil.DbHelper.executeUpdate(s,
                "DELETE FROM DetalleEP " +
                "WHERE NDoc="+numero);
        // borrar dias
        reutil.DbHelper.execute(s,
                "DELETE FROM DiaEP " +
                "WHERE NDoc=?", numero);
        // borrar documento
        reutil.DbHelper.executeUpdate(s,
                "DELETE FROM EntregaProgramada " +
                "WHERE Numero="+numero);

    }

    /**
     * The new number comes from DbHelper.nextId and is written into objNue before anything is
     * inserted, so the header, weekday, detail and tax rows all share it; the same value is
     * returned after commit.
     */
    public long create(
            reutil.DbSession s, facturacion.ent.ShiftCode objNue)
            throws reutil.AppException {

        try {

            reutil.DbHelper.beginTransaction(s);
            reutil.Permisos.check(s, 0);
            objNue.validate();
            // generar nuevo ID
            objNue.number =
                    reutil.DbHelper.nextId(s,
                            "EntregaProgramada",
                            "Numero");
            long nuevoNumero = insertSchedule(s, objNue);

            reutil.DbHelper.commit(s);

            return nuevoNumero;

        } catch(Exception e) {
            throw reutil.DbHelper.handleException(s, e);
        }

    }

    /**
     * Overwrites createdBy with the session user and registeredAt with the current time, whatever
     * the caller set, then inserts the header, weekdays and details. createGrandTotal runs before
     * the header INSERT because that statement reads objNue.totals.
     */
    static long insertSchedule(
            reutil.DbSession s, facturacion.ent.ShiftCode objNue)
            throws SQLException, reutil.AppException {

        objNue.createdBy = s.user;
        objNue.registeredAt = new reutil.Timestamp().now();

        // crear total general
        objNue.createGrandTotal();

        // insertar documento
        reutil.DbHelper.executeUpdate(s,
                "INSERT INTO EntregaProgramada ("+
                "Numero, "+
                "IdCliente, "+
                "mot, "+
                "Descuento, "+
                "DescuentoNEX, "+
                "DescuentoBruto, "+
                "Recargo, "+
                "RecargoNEX, "+
                "RecargoBruto, "+
                "Neto, "+
                "Exento, " +
                "Iva, " +
                "ImpAdic, " +
                "Monto, "+
                "porcIva, "+
                "MontosBrutos, "+
                "idSucursalEntrega, "+
                "Obs, "+
                "fechaRegistro, "+
                "idUsuarioAgregador) VALUES " +
                "("+objNue.number+","+objNue.clientId+","+
                objNue.reasonCode+","+
                objNue.totals.discount+","+
                objNue.totals.discountNex+","+
                objNue.totals.discountGross+","+
                objNue.totals.surcharge+","+
                objNue.totals.surchargeNex+","+
                objNue.totals.surchargeGross+","+
                objNue.totals.net+","+
                objNue.totals.exempt+","+
                objNue.totals.vat+","+
                objNue.totals.additionalTax+","+
                objNue.totals.amount+","+
                objNue.totals.vatRate+","+
                objNue.grossAmounts+","+
                reutil.SqlFormat.formatId((long) objNue.deliveryBranchId)+",'"+
                escapeSql(objNue.notes)+"','"+
                objNue.registeredAt.toSqlString()+"','"+
                objNue.createdBy+"')");

        // agregar dias
        for(int i=0; i<objNue.days.size(); i++) {
            int d = ((Integer) objNue.days.get(i)).intValue();
            reutil.DbHelper.executeUpdate(s,
                    "INSERT INTO DiaEP " +
                    "(nDoc, diaSemana) VALUES " +
                    "("+objNue.number+","+d+")");
        }

        // guardar detalle
        saveDetails(s, objNue);

        // This is the number that create assigned, returned unchanged.
        return objNue.number;

    }

    /**
     * Inserts every line item of the object under its number, followed by that item's tax rows
     * keyed by the same NDoc and NItem; it adds rows only, so existing children must already be
     * gone.
     */
    static void saveDetails(
            reutil.DbSession s, facturacion.ent.ShiftCode objNue)
            throws SQLException {

        for(int i=0; i<objNue.getDetails().size(); i++) {
            facturacion.ent.DetalleDocumento ddoc =
                    (facturacion.ent.DetalleDocumento)
                    objNue.getDetails().get(i);
            // factor
            int factor = 1;
            // FactorDescuento is stored as -1 for lines of tipo 2 and 1 for every other tipo; for
            // example tipo 0 gives 1 and tipo 2 gives -1.
            if(ddoc.tipo == 2) {
                factor = -1;
            }
            // insertar detalle
            reutil.DbHelper.executeUpdate(s,
                    "INSERT INTO DetalleEP ("+
                    "NDoc, NItem, Cantidad, "+
                    "IdProducto, Precio, PrecioEnPorc, PorcDescuento, "+
                    "MontoDescuento, PrecioTotal, PrecioSobreQue, "+
                    "Exento, Tipo, FactorDescuento, "+
                    "PrecioBruto, PrecioNEX, PrecioTotalBruto, PrecioTotalNEX"+
                    ") VALUES "+
                    "("+objNue.number+","+
                    ddoc.nItem+","+
                    ddoc.cantidad+","+
                    ddoc.idProducto+","+
                    ddoc.precio+","+
                    ddoc.precioEnPorc+","+
                    ddoc.porcDescuento+","+
                    ddoc.montoDescuento+","+
                    ddoc.precioTotal+","+
                    ddoc.precioSobreQue+","+
                    ddoc.infoImpuestos.exento+","+
                    ddoc.tipo+","+
                    factor+","+
                    ddoc.precioBruto+","+
                    ddoc.precioNEX+","+
                    ddoc.precioTotalBruto+","+
                    ddoc.precioTotalNEX+")");
            // guardar impuestos (si los hay)
            for(int j=0; j<ddoc.infoImpuestos.impuestos.size(); j++) {
                facturacion.ent.ImpuestoDetalle imp =
                        (facturacion.ent.ImpuestoDetalle)
                        ddoc.infoImpuestos.impuestos.get(j);
                reutil.DbHelper.executeUpdate(s,
                        "INSERT INTO ImpDetEP ("+
                        "NDoc, NItem, IdImpuesto, "+
                        "CodigoSII, Nombre, Porcentaje"+
                        ") VALUES ("+objNue.number+", "+
                        ddoc.nItem+", "+imp.idImpuesto+", "+
                        "'"+escapeSql(imp.codigoSII)+"', '"+escapeSql(imp.nombre)+"', "+
                        imp.porcentaje+")");
            }
        }

    }

    /**
     * Moves a delivery to a new number by rewriting Numero in the header and NDoc in the weekday,
     * detail and tax tables, all in one transaction. Passing the same number for both fails,
     * because the existence check then finds the current row.
     */
    public void changeNumber(
            reutil.DbSession s, long numeroActual, long numeroNuevo)
            throws reutil.AppException {

        try {

            reutil.DbHelper.beginTransaction(s);
            reutil.Permisos.check(s, 0);
            // Obtener objeto original
            facturacion.ent.ShiftCode objAnt =
                    loadHeader(s, numeroActual);
            // Verificar antiguo
            if(objAnt == null) {
                throw new reutil.AppException(
                        "YA NO EXISTE la "+
                        "Entrega programada referenciada");
            }
            // Verificar si el número a actualizar
            // no existe en BD
            if(reutil.DbHelper.exists(s,
                    "SELECT Numero " +
                    "FROM EntregaProgramada " +
                    "WHERE numero="+numeroNuevo)) {
                throw new reutil.AppException(
                        "YA EXISTE una Entrega programada "+
                        "registrada con el número "+
                        numeroNuevo);
            }
            // actualizar
            reutil.DbHelper.executeUpdate(s,
                    "UPDATE EntregaProgramada SET " +
                    "Numero="+numeroNuevo+" " +
                    "WHERE Numero="+numeroActual);
            reutil.DbHelper.execute(s,
                    "UPDATE DiaEP SET " +
                    "NDoc=? " +
                    "WHERE NDoc=?", numeroNuevo, numeroActual);
            reutil.DbHelper.execute(s,
                    "UPDATE DetalleEP SET " +
                    "NDoc=? " +
                    "WHERE NDoc=?", numeroNuevo, numeroActual);
            reutil.DbHelper.execute(s,
                    "UPDATE ImpDetEP SET " +
                    "NDoc=? " +
                    "WHERE NDoc=?", numeroNuevo, numeroActual);

            reutil.DbHelper.commit(s);

        } catch(Exception e) {
            throw reutil.DbHelper.handleException(s, e);
        }

    }

    /**
     * Points one stored line item, found by obj.nDoc and obj.nItem, at another product after
     * checking that both the delivery and the product exist. Price, discount and tax rows are left
     * as stored, and obj itself is not changed.
     */
    public void setProductId(
            reutil.DbSession s, facturacion.ent.DetalleDocumento obj,
            int idProducto)
            throws reutil.AppException {

        try {

            reutil.DbHelper.beginTransaction(s);
            reutil.Permisos.check(s, 0);
            obj.validate();
            // verificar contenedor
            if(loadWithDetails(s, obj.nDoc) == null) {
                throw new reutil.AppException(
                        "La Entrega Programada referenciada "+
                        "ya no existe.");
            }
            // verificar nuevo producto
            if(ProductoDao.readProducto(s, idProducto) == null) {
                throw new reutil.AppException(
                        "El producto indicado "+
                        "YA NO EXISTE");
            }
            // actualizar
            String sInstr =
                    "UPDATE DetalleEP SET " +
                    "IdProducto="+idProducto+"";
            // where
            sInstr += " WHERE NDoc="+obj.nDoc+" AND NItem="+obj.nItem;
            reutil.DbHelper.executeUpdate(s, sInstr);

            reutil.DbHelper.commit(s);

        } catch(Exception e) {
            throw reutil.DbHelper.handleException(s, e);
        }

    }

    // duplica las comillas simples para incluir el texto dentro de un literal SQL
    static String escapeSql(String text) {
        // For example D'Agua becomes D''Agua; a null text is first turned into the four-letter
        // string null by String.valueOf.
        return String.valueOf(text).replace("'", "''");
    }

}
