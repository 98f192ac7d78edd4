/*
 * Keeps commission lists (ListaComisionesSP) and their per-product rule rows (DetalleListaCom),
 * and computes or adjusts commission figures on sales document lines (DetalleBV, DetalleFV) and
 * their headers (BoletaV, FacturaV). Public methods open a read or a transaction on the given
 * DbSession, call Permisos.checkAccess, do their work and pass any exception to
 * DbHelper.toAppException. Static helpers take a session their caller has already opened and throw
 * SQLException, so the caller owns the transaction. A list row holds default D and M rule ids:
 * insertRow copies them into one detail row per product, and recalculateCommissions later uses a
 * seller's list to pick a rule for each line. The manual adjustment methods overwrite line values
 * and then rebuild the header total as a fresh SUM over the document's line rows.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.CommissionList;
import facturacion.ent.CommissionListItem;
import facturacion.ent.CommissionRule;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DetalleRef;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.PriceList;
import facturacion.ent.Product;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.Util;

/**
 * Has no fields, so one instance can serve any number of callers; all state comes from the
 * DbSession passed to each method.
 */
public class CommissionListStore {
    /**
     * Returns the lists ordered by name, with only id and nombre set; rule ids, porDefecto and
     * detalles keep the CommissionList defaults. An empty table gives an empty Vector. If the
     * access check or the query fails, closeRead and statement.close are skipped and the exception
     * goes to DbHelper.toAppException.
     */
    public Vector findAll(DbSession session) throws AppException {
        try {
            DbHelper.openRead(session);
            Permisos.checkAccess(session, 0);
            Vector result = new Vector();
            Statement statement = DbHelper.createStatement(session);
            ResultSet rs = statement.executeQuery("SELECT Id, Nombre FROM ListaComisionesSP ORDER BY Nombre");
            while (rs.next()) {
                CommissionList lista = new CommissionList();
                lista.id = rs.getInt("Id");
                lista.nombre = rs.getString("Nombre");
                result.add(lista);
            }
            statement.close();
            DbHelper.closeRead(session);
            return result;
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    /**
     * Returns the header only (detail rows are not loaded), or null when no row has that id.
     */
    public CommissionList findById(DbSession session, int id) throws AppException {
        try {
            DbHelper.openRead(session);
            Permisos.checkAccess(session, 0);
            CommissionList lista = loadList(session, id, false);
            DbHelper.closeRead(session);
            return lista;
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    /**
     * Fills the header from the single row for id and, only when withItems is true, appends every
     * DetalleListaCom row of the list to lista.detalles. It returns null when no row matches,
     * closing the statement first. ResultSet.getInt returns 0 for SQL NULL, so an empty rule
     * column reads as 0 in both the header and the items.
     */
    static CommissionList loadList(DbSession session, int id, boolean withItems) throws SQLException {
        Statement statement = DbHelper.createStatement(session);
        ResultSet rs = statement.executeQuery("SELECT * FROM ListaComisionesSP WHERE id=" + id);
        if (!rs.next()) {
            statement.close();
            return null;
        }
        CommissionList lista = new CommissionList();
        lista.id = id;
        lista.nombre = rs.getString("nombre");
        lista.idReglaComisionDPD = rs.getInt("idReglaComisionDPD");
        lista.idReglaComisionMPD = rs.getInt("idReglaComisionMPD");
        lista.porDefecto = rs.getInt("porDefecto");

        // The item statement is opened while the header statement is still open, and it is closed
        // first.
        if (withItems) {
            Statement statement1 = DbHelper.createStatement(session);
            ResultSet rs1 = statement1.executeQuery("SELECT * FROM DetalleListaCom WHERE idLista=" + lista.id);
            while (rs1.next()) {
                CommissionListItem item = new CommissionListItem();
                item.idLista = rs1.getInt("idLista");
                item.idProducto = rs1.getInt("idProducto");
                item.idReglaComisionD = rs1.getInt("idReglaComisionD");
                item.idReglaComisionM = rs1.getInt("idReglaComisionM");
                lista.detalles.add(item);
            }
            statement1.close();
        }
        statement.close();
        return lista;
    }

    /**
     * Uses the row flagged porDefecto=1 and, when none is flagged, falls back to the lowest id.
     * Example: ids 3, 5 and 9 with no flag give list 3. It returns null when the table is empty or
     * the chosen id is not positive.
     */
    static CommissionList findDefault(DbSession session) throws SQLException {
        int id = findDefaultId(session);
        if (id == -1) {
            // ORDER BY id makes row 0 the smallest id.
            DataTable tabla = DbHelper.query(session, "SELECT id FROM ListaComisionesSP ORDER BY id");
            if (tabla.rowCount() > 0) {
                id = tabla.getInt(0, 0);
            }
        }
        // A flagged row whose id is 0 also ends up here as null.
        if (id > 0) {
            return loadList(session, id, false);
        }
        return null;
    }

    /**
     * Returns -1 when no row has porDefecto=1. The query has no ORDER BY, so if several rows are
     * flagged, the id returned is whichever one the database lists first.
     */
    static int findDefaultId(DbSession session) throws SQLException {
        Statement statement = DbHelper.createStatement(session);
        ResultSet rs = statement.executeQuery("SELECT id FROM ListaComisionesSP WHERE porDefecto=1");
        if (!rs.next()) {
            statement.close();
            return -1;
        }
        int id = rs.getInt("id");
        statement.close();
        return id;
    }

    /**
     * Returns the list's name, or null when the id does not exist.
     */
    public String getName(DbSession session, int id) throws AppException {
        try {
            DbHelper.openRead(session);
            Permisos.checkAccess(session, 0);
            String nombre = queryName(session, id);
            DbHelper.closeRead(session);
            return nombre;
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    static String queryName(DbSession session, int id) throws SQLException {
        Statement statement = DbHelper.createStatement(session);
        ResultSet rs = statement.executeQuery("SELECT Nombre FROM ListaComisionesSP WHERE id=" + id);
        if (!rs.next()) {
            statement.close();
            return null;
        }
        String string = rs.getString("Nombre");
        statement.close();
        return string;
    }

    /**
     * The access check and validate both run inside the transaction, so a validation failure also
     * goes through toAppException and nothing is committed by this method. The return value is the
     * new id, which is also written into lista.id.
     */
    public int insert(DbSession session, CommissionList lista) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            lista.validate();
            int id = insertRow(session, lista);
            DbHelper.commitTransaction(session);
            return id;
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    /**
     * Overwrites the caller's lista.id with the next id for the table, so any id set by the caller
     * is ignored.
     */
    static int insertRow(DbSession session, CommissionList lista) throws SQLException {
        lista.id = DbHelper.nextId(session, "ListaComisionesSP");

        // Clears the flag on every existing list before inserting, so the new list is the only one
        // flagged when it asks to be the default.
        if (lista.porDefecto == 1) {
            DbHelper.execute(session, "UPDATE ListaComisionesSP SET porDefecto=0");
        }

        // Single quotes in nombre are doubled to fit the SQL literal. A null nombre becomes the
        // text null between quotes, because Java string concatenation writes null that way.
        DbHelper.execute(session,
            "INSERT INTO ListaComisionesSP (id, nombre, idReglaComisionDPD, idReglaComisionMPD, porDefecto) VALUES ("
            + lista.id
            + ", '" + (lista.nombre == null ? null : lista.nombre.replace("'", "''")) + "', "
            + SqlFormat.formatLong(lista.idReglaComisionDPD) + ", "
            + SqlFormat.formatLong(lista.idReglaComisionMPD) + ", "
            + lista.porDefecto
            + ")");

        // Seeds the new list with one detail row for each product whose tipo is 0 or 4, each
        // carrying both list defaults, so recalculateCommissions can find a row for those products
        // at once.
        DataTable tabla = DbHelper.query(session, "SELECT id FROM Producto WHERE tipo=0 or tipo=4");
        for (int i = 0; i < tabla.rowCount(); i++) {
            int idProducto = tabla.getInt(i, 0);
            DbHelper.execute(session,
                "INSERT INTO DetalleListaCom (idLista, idProducto, idReglaComisionD, idReglaComisionM) VALUES ("
                + lista.id + ", "
                + idProducto + ", "
                + SqlFormat.formatLong(lista.idReglaComisionDPD) + ", "
                + SqlFormat.formatLong(lista.idReglaComisionMPD) + ")");
        }
        return lista.id;
    }

    /**
     * Used when a product is added: each existing list gets one detail row for it. Products that
     * Product.isComisionable rejects get no rows at all.
     */
    static void addProductToLists(DbSession session, Product producto) throws SQLException {
        if (!Product.isComisionable(producto.tipo)) {
            return;
        }
        DataTable tabla = DbHelper.query(session,
            "SELECT id, idReglaComisionDPD, idReglaComisionMPD FROM ListaComisionesSP");
        for (int i = 0; i < tabla.rowCount(); i++) {
            int idLista = tabla.getInt(i, 0);
            // A positive DPD default wins, and the row then gets only a D rule. Example: DPD 7 and
            // MPD 2 gives idReglaComisionD=7, and the M column is left out of the INSERT.
            if (!tabla.isNull(i, 1) && tabla.getInt(i, 1) > 0) {
                int idRegla = tabla.getInt(i, 1);
                DbHelper.execute(session,
                    "INSERT INTO DetalleListaCom (idLista, idProducto, idReglaComisionD) VALUES ("
                    + idLista + ", "
                    + producto.id + ", "
                    + idRegla + ")");
            }
            else {
                // Reached when DPD is null or not positive; the row gets the list's MPD value as
                // its M rule, whatever that value is.
                int idRegla = tabla.getInt(i, 2);
                DbHelper.execute(session,
                    "INSERT INTO DetalleListaCom (idLista, idProducto, idReglaComisionM) VALUES ("
                    + idLista + ", "
                    + producto.id + ", "
                    + idRegla + ")");
            }
        }
    }

    /**
     * Rewrites only the header row; the detail rows keep their own rule ids even when the list
     * defaults change. An id with no row updates nothing and raises no error here.
     */
    public void update(DbSession session, CommissionList lista) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            lista.validate();

            // Done before the main UPDATE so the flag is cleared on every other list and this
            // list's row then gets porDefecto=1.
            if (lista.porDefecto == 1) {
                DbHelper.execute(session, "UPDATE ListaComisionesSP SET porDefecto=0");
            }

            DbHelper.execute(session,
                "UPDATE ListaComisionesSP SET "
                + "nombre='" + (lista.nombre == null ? null : lista.nombre.replace("'", "''")) + "', "
                + "idReglaComisionDPD=" + SqlFormat.formatLong(lista.idReglaComisionDPD) +
                ", idReglaComisionMPD=" + SqlFormat.formatLong(lista.idReglaComisionMPD) +
                ", porDefecto=" + lista.porDefecto +
                " WHERE id=" + lista.id);

            DbHelper.commitTransaction(session);
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    /**
     * Recomputes each commissionable line of doc in memory from the seller's commission list, then
     * writes the line and header results to the table pair chosen by DocumentType.isFactura. It
     * throws SQLException and leaves transaction control to the caller.
     */
    static void recalculateCommissions(DbSession session, TaxDocument doc) throws SQLException {
        // A document with estado 1 is left completely untouched, in memory as well as in the
        // database.
        if (doc.estado == 1) {
            return;
        }
        // Zeroes the header total and every line's rule fields in memory first, so lines that get
        // no rule below end with zero commission and an empty rule type.
        doc.totales.montoComision = 0;
        for (int i = 0; i < doc.detalles.size(); i++) {
            DetalleDocumento det = (DetalleDocumento)doc.detalles.get(i);
            det.porcRecargo = BigDecimal.ZERO;
            det.porcMargenAjustadoM = BigDecimal.ZERO;
            det.porcMargenAjustadoD = BigDecimal.ZERO;
            det.tipoReglaComision = "";
            det.porcComision = BigDecimal.ZERO;
            det.montoComision = 0;
        }

        // From here on, an early return keeps the zeros set above in memory but writes nothing, so
        // the stored line and header values stay as they were.
        if (doc.idVendedor == 1) {
            return;
        }
        // Lista de comisiones del vendedor del documento; sin lista no hay comisión
        DataTable tabla = DbHelper.query(session,
            "SELECT idListaComisionesSP FROM Vendedor WHERE idEmpleado=" + doc.idVendedor + " AND idListaComisionesSP IS NOT NULL");
        if (tabla.rowCount() == 0) {
            return;
        }
        // Only the first row is used if the query returns more than one.
        int idLista = tabla.getInt(0, 0);
        for (int i = 0; i < doc.detalles.size(); i++) {
            DetalleDocumento det = (DetalleDocumento)doc.detalles.get(i);
            if (!Product.isComisionable(det.tipo)) {
                continue;
            }
            // Discount percent = (1 - adjusted price / list price, rounded to 2 decimals) * 100.
            // Example: 85 over 100 gives 0.85, so 15.00; 87.4 over 100 rounds to 0.87, so 13.00,
            // which means the result moves in whole-percent steps. A zero list price skips the
            // division, which would throw, and leaves 0.
            det.porcDescuentoAjustado = BigDecimal.ZERO;
            if (det.precioListaNEX.compareTo(BigDecimal.ZERO) != 0) {
                det.porcDescuentoAjustado = BigDecimal.ONE.subtract(
                    det.precioAjustado.divide(det.precioListaNEX, 2, BigDecimal.ROUND_HALF_UP))
                    .multiply(new BigDecimal(100));
            }
            // Both margins come from PriceList.calcularMargen with the adjusted price and
            // costoNex; only the last argument, "M" or "D", differs.
            det.porcMargenAjustadoM = PriceList.calcularMargen(det.precioAjustado, det.costoNex, "M");
            // A zero adjusted price is replaced by 0.01 for the D margin only, so that call never
            // gets a zero price; the M margin above still gets the real value.
            if (det.precioAjustado.compareTo(BigDecimal.ZERO) != 0) {
                det.porcMargenAjustadoD = PriceList.calcularMargen(det.precioAjustado, det.costoNex, "D");
            }
            else {
                det.porcMargenAjustadoD = PriceList.calcularMargen(new BigDecimal("0.01"), det.costoNex, "D");
            }

            // Looks up the rule pair that the seller's list assigns to this line's product.
            DataTable tabla2 = DbHelper.query(session,
                "SELECT idReglaComisionD, idReglaComisionM FROM DetalleListaCom WHERE idLista="
                + idLista + " AND idProducto=" + det.idProducto);
            // With no detail row, the line keeps zero commission, but its adjusted discount and
            // margins stay set and are still written to the database below.
            if (tabla2.rowCount() == 0) {
                continue;
            }
            // A positive D rule id takes precedence and is evaluated on the discount percent.
            // Otherwise the M rule id is loaded, even if it is 0, and evaluated on the M margin.
            if (tabla2.getInt(0, 0) > 0) {
                CommissionRule regla = CommissionRuleDao.queryRule(session, tabla2.getInt(0, 0));
                det.tipoReglaComision = "D";
                det.porcComision = regla.calcularComision(det.porcDescuentoAjustado);
            }
            else {
                det.tipoReglaComision = "M";
                det.porcComision = CommissionRuleService.loadRule(session, tabla2.getInt(0, 1))
                    .calcularComision(det.porcMargenAjustadoM);
            }
            // The line amount is costoTotalNEX at porcComision, and it is added to the header
            // total.
            det.montoComision = Util.percentAmount(det.costoTotalNEX, det.porcComision);
            doc.totales.montoComision += det.montoComision;
        }
        // Header and line rows go to FacturaV and DetalleFV when isFactura is true, and to BoletaV
        // and DetalleBV for any other tipo.
        if (DocumentType.isFactura(doc.tipo)) {
            DbHelper.execute(session, "UPDATE FacturaV SET montoComision=" + doc.totales.montoComision
                + " WHERE numero=" + doc.numero + " AND tipo=" + doc.tipo);
            // Only commissionable lines are written; the zeros set in memory for other lines are
            // not stored.
            for (int i = 0; i < doc.detalles.size(); i++) {
                DetalleDocumento det = (DetalleDocumento)doc.detalles.get(i);
                if (!Product.isComisionable(det.tipo)) {
                    continue;
                }
                // The computed values go both to the current columns and to the Auto copies;
                // resetAutoCommission restores from those copies after a manual override.
                DbHelper.execute(session,
                    "UPDATE DetalleFV SET "
                    + "tipoReglaComision='" + det.tipoReglaComision + "', "
                    + "porcDescuentoAjustado=" + det.porcDescuentoAjustado + ", "
                    + "porcMargenAjustadoM=" + det.porcMargenAjustadoM + ", "
                    + "porcMargenAjustadoD=" + det.porcMargenAjustadoD + ", "
                    + "porcComision=" + det.porcComision + ", "
                    + "montoComision=" + det.montoComision + ", "
                    + "porcComisionAuto=" + det.porcComision + ", "
                    + "montoComisionAuto=" + det.montoComision + " "
                    + "WHERE nDoc=" + det.nDoc + " AND tipoDoc=" + det.tipoDoc + " AND nItem=" + det.nItem);
            }
        }
        else {
            DbHelper.execute(session, "UPDATE BoletaV SET montoComision=" + doc.totales.montoComision
                + " WHERE numero=" + doc.numero + " AND tipo=" + doc.tipo);
            for (int i = 0; i < doc.detalles.size(); i++) {
                DetalleDocumento det = (DetalleDocumento)doc.detalles.get(i);
                if (!Product.isComisionable(det.tipo)) {
                    continue;
                }
                DbHelper.execute(session,
                    "UPDATE DetalleBV SET "
                    + "tipoReglaComision='" + det.tipoReglaComision + "', "
                    + "porcDescuentoAjustado=" + det.porcDescuentoAjustado + ", "
                    + "porcMargenAjustadoM=" + det.porcMargenAjustadoM + ", "
                    + "porcMargenAjustadoD=" + det.porcMargenAjustadoD + ", "
                    + "porcComision=" + det.porcComision + ", "
                    + "montoComision=" + det.montoComision + ", "
                    + "porcComisionAuto=" + det.porcComision + ", "
                    + "montoComisionAuto=" + det.montoComision + " "
                    + "WHERE nDoc=" + det.nDoc + " AND tipoDoc=" + det.tipoDoc + " AND nItem=" + det.nItem);
            }
        }
    }

    /**
     * Sets a manual amount on one line, marks it with comisionManual=1 and rebuilds the header
     * total. DetalleBV and BoletaV are used when isBoleta is true, and DetalleFV and FacturaV
     * otherwise. A missing line and a line whose product type is not commissionable both raise the
     * same error message.
     */
    public void setManualCommission(DbSession session, long nDoc, int tipoDoc, int nItem, long monto) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            if (DocumentType.isBoleta(tipoDoc)) {
                DataTable tabla = DbHelper.query(session,
                    "SELECT idProducto, tipo, precioTotalNEX FROM DetalleBV WHERE nDoc=" + nDoc + " AND tipoDoc="
                    + tipoDoc + " AND nItem=" + nItem);
                if (tabla.rowCount() == 0) {
                    throw new AppException("YA NO EXISTE el detalle de documento indicado.");
                }
                if (!Product.isComisionable(tabla.getInt(0, 1))) {
                    throw new AppException("YA NO EXISTE el detalle de documento indicado.");
                }
                BigDecimal precio = tabla.getBigDecimal(0, 2);
                // The percent is derived from the amount by calling calcularMargen with price plus
                // monto as the price and precioTotalNEX as the cost, with the "M" variant.
                BigDecimal porc = PriceList.calcularMargen(precio.add(new BigDecimal(monto)), precio, "M");
                DbHelper.execute(session,
                    "UPDATE DetalleBV SET "
                    + "porcComision=" + porc + ", "
                    + "montoComision=" + monto + ", "
                    + "comisionManual=1 "
                    + "WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc + " AND nItem=" + nItem);
                // Summed after the line update so the new amount is included. The SUM covers every
                // line of the document, not only commissionable ones, and its text form is written
                // straight into the header.
                DataTable tabla2 = DbHelper.query(session,
                    "SELECT SUM(montoComision) FROM DetalleBV WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc);
                DbHelper.execute(session, "UPDATE BoletaV SET montoComision=" + tabla2.getString(0)
                    + " WHERE numero=" + nDoc + " AND tipo=" + tipoDoc);
            }
            else {
                // Same steps as the boleta branch, applied to DetalleFV and FacturaV.
                DataTable tabla = DbHelper.query(session,
                    "SELECT idProducto, tipo, precioTotalNEX FROM DetalleFV WHERE nDoc=" + nDoc + " AND tipoDoc="
                    + tipoDoc + " AND nItem=" + nItem);
                if (tabla.rowCount() == 0) {
                    throw new AppException("YA NO EXISTE el detalle de documento indicado.");
                }
                if (!Product.isComisionable(tabla.getInt(0, 1))) {
                    throw new AppException("YA NO EXISTE el detalle de documento indicado.");
                }
                BigDecimal precio = tabla.getBigDecimal(0, 2);
                BigDecimal porc = PriceList.calcularMargen(precio.add(new BigDecimal(monto)), precio, "M");
                DbHelper.execute(session,
                    "UPDATE DetalleFV SET "
                    + "porcComision=" + porc + ", "
                    + "montoComision=" + monto + ", "
                    + "comisionManual=1 "
                    + "WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc + " AND nItem=" + nItem);
                DataTable tabla2 = DbHelper.query(session,
                    "SELECT SUM(montoComision) FROM DetalleFV WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc);
                DbHelper.execute(session, "UPDATE FacturaV SET montoComision=" + tabla2.getString(0)
                    + " WHERE numero=" + nDoc + " AND tipo=" + tipoDoc);
            }
            DbHelper.commitTransaction(session);
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    /**
     * Undoes a manual override on one line: copies porcComisionAuto and montoComisionAuto back
     * into the current columns, clears comisionManual and rebuilds the header total. The same
     * existence and commissionable checks as setManualCommission apply.
     */
    public void resetAutoCommission(DbSession session, long nDoc, int tipoDoc, int nItem) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            if (DocumentType.isBoleta(tipoDoc)) {
                DataTable tabla = DbHelper.query(session,
                    "SELECT idProducto, tipo, porcComisionAuto, montoComisionAuto FROM DetalleBV WHERE nDoc=" + nDoc + " AND tipoDoc="
                    + tipoDoc + " AND nItem=" + nItem);
                if (tabla.rowCount() == 0) {
                    throw new AppException("YA NO EXISTE el detalle de documento indicado.");
                }
                if (!Product.isComisionable(tabla.getInt(0, 1))) {
                    throw new AppException("YA NO EXISTE el detalle de documento indicado.");
                }
                // These Auto values are the ones last stored by recalculateCommissions or the
                // update methods below.
                BigDecimal porc = tabla.getBigDecimal(0, 2);
                long monto = tabla.getLong(0, 3);
                DbHelper.execute(session,
                    "UPDATE DetalleBV SET "
                    + "porcComision=" + porc + ", "
                    + "montoComision=" + monto + ", "
                    + "comisionManual=0 "
                    + " WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc + " AND nItem=" + nItem);
                // Re-summed after the restore so the header matches the restored line value.
                DataTable tabla2 = DbHelper.query(session,
                    "SELECT SUM(montoComision) FROM DetalleBV WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc);
                DbHelper.execute(session, "UPDATE BoletaV SET montoComision=" + tabla2.getString(0)
                    + " WHERE numero=" + nDoc + " AND tipo=" + tipoDoc);
            }
            else {
                // Same steps as the boleta branch, applied to DetalleFV and FacturaV.
                DataTable tabla = DbHelper.query(session,
                    "SELECT idProducto, tipo, porcComisionAuto, montoComisionAuto FROM DetalleFV WHERE nDoc=" + nDoc + " AND tipoDoc="
                    + tipoDoc + " AND nItem=" + nItem);
                if (tabla.rowCount() == 0) {
                    throw new AppException("YA NO EXISTE el detalle de documento indicado.");
                }
                if (!Product.isComisionable(tabla.getInt(0, 1))) {
                    throw new AppException("YA NO EXISTE el detalle de documento indicado.");
                }
                BigDecimal porc = tabla.getBigDecimal(0, 2);
                long monto = tabla.getLong(0, 3);
                DbHelper.execute(session,
                    "UPDATE DetalleFV SET "
                    + "porcComision=" + porc + ", "
                    + "montoComision=" + monto + ", "
                    + "comisionManual=0 "
                    + " WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc + " AND nItem=" + nItem);
                DataTable tabla2 = DbHelper.query(session,
                    "SELECT SUM(montoComision) FROM DetalleFV WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc);
                DbHelper.execute(session, "UPDATE FacturaV SET montoComision=" + tabla2.getString(0) +
                    " WHERE numero=" + nDoc + " AND tipo=" + tipoDoc);
            }
            DbHelper.commitTransaction(session);
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    /**
     * Applies one percent to many lines: each amount is percentAmount of the line's
     * precioTotalNEX, unlike recalculateCommissions, which uses costoTotalNEX. Each line is marked
     * manual. Any missing or non-commissionable ref throws before commitTransaction is reached.
     */
    public void applyCommissionPercent(DbSession session, Vector refs, BigDecimal porc) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);

            // Every ref adds its document here, so each touched document gets its header total
            // rebuilt in the second loop.
            Vector docRefs = new Vector();
            for (int i = 0; i < refs.size(); i++) {
                DetalleRef ref = (DetalleRef)refs.get(i);
                docRefs.add(ref.documentRef());
                long nDoc = ref.numero;
                int tipoDoc = ref.tipo;
                int nItem = ref.nItem;
                if (DocumentType.isBoleta(tipoDoc)) {
                    DataTable tabla = DbHelper.query(session,
                        "SELECT idProducto, tipo, precioTotalNEX FROM DetalleBV WHERE nDoc=" + nDoc + " AND tipoDoc="
                        + tipoDoc + " AND nItem=" + nItem);
                    if (tabla.rowCount() == 0) {
                        throw new AppException("YA NO EXISTE un detalle de documento indicado.");
                    }
                    if (!Product.isComisionable(tabla.getInt(0, 1))) {
                        throw new AppException("YA NO EXISTE un detalle de documento indicado.");
                    }
                    long monto = Util.percentAmount(tabla.getBigDecimal(0, 2), porc);
                    DbHelper.execute(session,
                        "UPDATE DetalleBV SET "
                        + "porcComision=" + porc + ", "
                        + "montoComision=" + monto + ", "
                        + "comisionManual=1 "
                        + "WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc + " AND nItem=" + nItem);
                }
                else {
                    DataTable tabla = DbHelper.query(session,
                        "SELECT idProducto, tipo, precioTotalNEX FROM DetalleFV WHERE nDoc=" + nDoc + " AND tipoDoc="
                        + tipoDoc + " AND nItem=" + nItem);
                    if (tabla.rowCount() == 0) {
                        throw new AppException("YA NO EXISTE un detalle de documento indicado.");
                    }
                    if (!Product.isComisionable(tabla.getInt(0, 1))) {
                        throw new AppException("YA NO EXISTE un detalle de documento indicado.");
                    }
                    long monto = Util.percentAmount(tabla.getBigDecimal(0, 2), porc);
                    DbHelper.execute(session,
                        "UPDATE DetalleFV SET "
                        + "porcComision=" + porc + ", "
                        + "montoComision=" + monto + ", "
                        + "comisionManual=1 "
                        + "WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc + " AND nItem=" + nItem);
                }
            }

            // docRefs is passed to DocumentRef.distinct before the loop. Each header total is a
            // fresh SUM of its line rows, so repeating a document would give the same result and
            // would only add updates.
            DocumentRef.distinct(docRefs);
            for (int i = 0; i < docRefs.size(); i++) {
                DocumentRef dref = (DocumentRef)docRefs.get(i);
                long nDoc = dref.numero;
                int tipoDoc = dref.tipo;
                if (DocumentType.isBoleta(tipoDoc)) {
                    DataTable tabla = DbHelper.query(session,
                        "SELECT SUM(montoComision) FROM DetalleBV WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc);
                    DbHelper.execute(session, "UPDATE BoletaV SET montoComision=" + tabla.getString(0)
                        + " WHERE numero=" + nDoc + " AND tipo=" + tipoDoc);
                }
                else {
                    DataTable tabla = DbHelper.query(session,
                        "SELECT SUM(montoComision) FROM DetalleFV WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc);
                    DbHelper.execute(session, "UPDATE FacturaV SET montoComision=" + tabla.getString(0)
                        + " WHERE numero=" + nDoc + " AND tipo=" + tipoDoc);
                }
            }

            DbHelper.commitTransaction(session);
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    /**
     * Writes the same observation to every referenced line after one Util.toSqlText conversion.
     * Refs are not checked, so one with no matching row updates nothing without error. Header
     * totals are not touched.
     */
    public void setCommissionObservation(DbSession session, Vector refs, String observacion) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            String obs = Util.toSqlText(observacion);
            for (int i = 0; i < refs.size(); i++) {
                DetalleRef ref = (DetalleRef)refs.get(i);
                long nDoc = ref.numero;
                int tipoDoc = ref.tipo;
                int nItem = ref.nItem;
                if (DocumentType.isBoleta(tipoDoc)) {
                    DbHelper.execute(session,
                        "UPDATE DetalleBV SET comisionObs='" + obs + "' "
                        + "WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc + " AND nItem=" + nItem);
                }
                else {
                    DbHelper.execute(session,
                        "UPDATE DetalleFV SET comisionObs='" + obs + "' "
                        + "WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc + " AND nItem=" + nItem);
                }
            }
            DbHelper.commitTransaction(session);
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    /**
     * Recomputes montoComisionAuto from costoTotalNEX and the stored porcComisionAuto, for lines
     * whose rule type is M only. A line with any other rule type fails the query and raises the
     * no-longer-exists error even though the line exists.
     */
    public void updateAutoCommission(DbSession session, Vector refs) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);

            Vector docRefs = new Vector();
            for (int i = 0; i < refs.size(); i++) {
                DetalleRef ref = (DetalleRef)refs.get(i);
                long nDoc = ref.numero;
                int tipoDoc = ref.tipo;
                int nItem = ref.nItem;
                if (DocumentType.isBoleta(tipoDoc)) {
                    DataTable tabla = DbHelper.query(session,
                        "SELECT idProducto, tipo, costoTotalNEX, porcComisionAuto, comisionManual FROM DetalleBV "
                        + "WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc
                        + " AND nItem=" + nItem + " AND tipoReglaComision='M'");
                    if (tabla.rowCount() == 0) {
                        throw new AppException("YA NO EXISTE un detalle de documento indicado.");
                    }
                    if (!Product.isComisionable(tabla.getInt(0, 1))) {
                        throw new AppException("YA NO EXISTE un detalle de documento indicado.");
                    }
                    BigDecimal costo = tabla.getBigDecimal(0, 2);
                    BigDecimal porcAuto = tabla.getBigDecimal(0, 3);
                    long monto = Util.percentAmount(costo, porcAuto);
                    // A non-manual line gets the new amount in both the current and the Auto
                    // columns, and its document is queued for a header rebuild. A manual line gets
                    // only the Auto columns refreshed, so its manual amount and the header stay as
                    // they are. Example: costo 1000, percent 5, not manual: both amounts become
                    // percentAmount(1000, 5).
                    if (tabla.getInt(0, 4) == 0) {
                        DbHelper.execute(session,
                            "UPDATE DetalleBV SET "
                            + "porcComision=" + porcAuto + ", "
                            + "montoComision=" + monto + ", "
                            + "porcComisionAuto=" + porcAuto + ", "
                            + "montoComisionAuto=" + monto + " "
                            + "WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc + " AND nItem=" + nItem);
                        docRefs.add(ref.documentRef());
                    }
                    else {
                        DbHelper.execute(session,
                            "UPDATE DetalleBV SET "
                            + "porcComisionAuto=" + porcAuto + ", "
                            + "montoComisionAuto=" + monto
                            + " WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc + " AND nItem=" + nItem);
                    }
                }
                else {
                    // Same steps as the boleta branch, applied to DetalleFV.
                    DataTable tabla = DbHelper.query(session,
                        "SELECT idProducto, tipo, costoTotalNEX, porcComisionAuto, comisionManual FROM DetalleFV "
                        + "WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc
                        + " AND nItem=" + nItem + " AND tipoReglaComision='M'");
                    if (tabla.rowCount() == 0) {
                        throw new AppException("YA NO EXISTE un detalle de documento indicado.");
                    }
                    if (!Product.isComisionable(tabla.getInt(0, 1))) {
                        throw new AppException("YA NO EXISTE un detalle de documento indicado.");
                    }
                    BigDecimal costo = tabla.getBigDecimal(0, 2);
                    BigDecimal porcAuto = tabla.getBigDecimal(0, 3);
                    long monto = Util.percentAmount(costo, porcAuto);
                    if (tabla.getInt(0, 4) == 0) {
                        DbHelper.execute(session,
                            "UPDATE DetalleFV SET "
                            + "porcComision=" + porcAuto + ", "
                            + "montoComision=" + monto + ", "
                            + "porcComisionAuto=" + porcAuto + ", "
                            + "montoComisionAuto=" + monto + " "
                            + "WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc + " AND nItem=" + nItem);
                        docRefs.add(ref.documentRef());
                    }
                    else {
                        DbHelper.execute(session,
                            "UPDATE DetalleFV SET "
                            + "porcComisionAuto=" + porcAuto + ", "
                            + "montoComisionAuto=" + monto
                            + " WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc + " AND nItem=" + nItem);
                    }
                }
            }

            // Only documents that had a non-manual line changed are in docRefs; the header total
            // is rebuilt as a full SUM of the line rows.
            DocumentRef.distinct(docRefs);
            for (int i = 0; i < docRefs.size(); i++) {
                DocumentRef dref = (DocumentRef)docRefs.get(i);
                long nDoc = dref.numero;
                int tipoDoc = dref.tipo;
                if (DocumentType.isBoleta(tipoDoc)) {
                    DataTable tabla = DbHelper.query(session,
                        "SELECT SUM(montoComision) FROM DetalleBV WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc);
                    DbHelper.execute(session, "UPDATE BoletaV SET montoComision=" + tabla.getString(0)
                        + " WHERE numero=" + nDoc + " AND tipo=" + tipoDoc);
                }
                else {
                    DataTable tabla = DbHelper.query(session,
                        "SELECT SUM(montoComision) FROM DetalleFV WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc);
                    DbHelper.execute(session, "UPDATE FacturaV SET montoComision=" + tabla.getString(0)
                        + " WHERE numero=" + nDoc + " AND tipo=" + tipoDoc);
                }
            }

            DbHelper.commitTransaction(session);
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    /**
     * Discount-rule counterpart of updateAutoCommission: only lines with rule type D qualify, and
     * the amount is based on precioTotalNEXAjustado instead of costoTotalNEX. porcComisionAuto is
     * read but not rewritten, so only the amount columns change.
     */
    public void updateDiscountAutoCommission(DbSession session, Vector refs) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);

            Vector docRefs = new Vector();
            for (int i = 0; i < refs.size(); i++) {
                DetalleRef ref = (DetalleRef)refs.get(i);
                long nDoc = ref.numero;
                int tipoDoc = ref.tipo;
                int nItem = ref.nItem;
                if (DocumentType.isBoleta(tipoDoc)) {
                    DataTable tabla = DbHelper.query(session,
                        "SELECT idProducto, tipo, precioTotalNEXAjustado, porcComisionAuto, comisionManual FROM DetalleBV "
                        + "WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc
                        + " AND nItem=" + nItem + " AND tipoReglaComision='D'");
                    if (tabla.rowCount() == 0) {
                        throw new AppException("YA NO EXISTE un detalle de documento indicado.");
                    }
                    if (!Product.isComisionable(tabla.getInt(0, 1))) {
                        throw new AppException("YA NO EXISTE un detalle de documento indicado.");
                    }
                    BigDecimal precio = tabla.getBigDecimal(0, 2);
                    BigDecimal porcAuto = tabla.getBigDecimal(0, 3);
                    long monto = Util.percentAmount(precio, porcAuto);
                    // Non-manual lines update the current amount and queue a header rebuild;
                    // manual lines refresh only montoComisionAuto.
                    if (tabla.getInt(0, 4) == 0) {
                        DbHelper.execute(session,
                            "UPDATE DetalleBV SET "
                            + "porcComision=" + porcAuto + ", "
                            + "montoComision=" + monto + ", "
                            + "montoComisionAuto=" + monto + " "
                            + "WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc + " AND nItem=" + nItem);
                        docRefs.add(ref.documentRef());
                    }
                    else {
                        DbHelper.execute(session,
                            "UPDATE DetalleBV SET "
                            + "montoComisionAuto=" + monto
                            + " WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc + " AND nItem=" + nItem);
                    }
                }
                else {
                    // Same steps as the boleta branch, applied to DetalleFV.
                    DataTable tabla = DbHelper.query(session,
                        "SELECT idProducto, tipo, precioTotalNEXAjustado, porcComisionAuto, comisionManual FROM DetalleFV "
                        + "WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc  + " AND nItem=" + nItem
                        + " AND tipoReglaComision='D'");
                    if (tabla.rowCount() == 0) {
                        throw new AppException("YA NO EXISTE un detalle de documento indicado.");
                    }
                    if (!Product.isComisionable(tabla.getInt(0, 1))) {
                        throw new AppException("YA NO EXISTE un detalle de documento indicado.");
                    }
                    BigDecimal precio = tabla.getBigDecimal(0, 2);
                    BigDecimal porcAuto = tabla.getBigDecimal(0, 3);
                    long monto = Util.percentAmount(precio, porcAuto);
                    if (tabla.getInt(0, 4) == 0) {
                        DbHelper.execute(session,
                            "UPDATE DetalleFV SET "
                            + "porcComision=" + porcAuto + ", "
                            + "montoComision=" + monto + ", "
                            + "montoComisionAuto=" + monto + " "
                            + "WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc + " AND nItem=" + nItem);
                        docRefs.add(ref.documentRef());
                    }
                    else {
                        DbHelper.execute(session,
                            "UPDATE DetalleFV SET "
                            + "montoComisionAuto=" + monto
                            + " WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc + " AND nItem=" + nItem);
                    }
                }
            }

            // Rebuilds the header totals only for documents that had a non-manual line updated.
            DocumentRef.distinct(docRefs);
            for (int i = 0; i < docRefs.size(); i++) {
                DocumentRef dref = (DocumentRef)docRefs.get(i);
                long nDoc = dref.numero;
                int tipoDoc = dref.tipo;
                if (DocumentType.isBoleta(tipoDoc)) {
                    DataTable tabla = DbHelper.query(session,
                        "SELECT SUM(montoComision) FROM DetalleBV WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc);
                    DbHelper.execute(session, "UPDATE BoletaV SET montoComision=" + tabla.getString(0)
                        + " WHERE numero=" + nDoc + " AND tipo=" + tipoDoc);
                }
                else {
                    DataTable tabla = DbHelper.query(session,
                        "SELECT SUM(montoComision) FROM DetalleFV WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc);
                    DbHelper.execute(session, "UPDATE FacturaV SET montoComision=" + tabla.getString(0)
                        + " WHERE numero=" + nDoc + " AND tipo=" + tipoDoc);
                }
            }

            DbHelper.commitTransaction(session);
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    /**
     * Switches the given products in one list to an M rule and nulls their D rule;
     * recalculateCommissions prefers a positive D rule, so the D column must be cleared for the M
     * rule to apply. Products without a detail row are left alone, because this is an UPDATE.
     * productIds must hold Integer elements, or the cast fails.
     */
    public void assignMarginRule(DbSession session, int listId, Vector productIds, int ruleId) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            for (int i = 0; i < productIds.size(); i++) {
                int productId = ((Integer)productIds.get(i)).intValue();
                DbHelper.execute(session,
                    "UPDATE DetalleListaCom SET idReglaComisionM=" + ruleId + ", idReglaComisionD=NULL "
                    + "WHERE idLista=" + listId + " AND idProducto=" + productId);
            }
            DbHelper.commitTransaction(session);
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    /**
     * Mirror of assignMarginRule: sets the D rule and nulls the M rule for each listed product
     * that already has a row in the list.
     */
    public void assignDiscountRule(DbSession session, int listId, Vector productIds, int ruleId) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            for (int i = 0; i < productIds.size(); i++) {
                int productId = ((Integer)productIds.get(i)).intValue();
                DbHelper.execute(session,
                    "UPDATE DetalleListaCom SET idReglaComisionD=" + ruleId + ", idReglaComisionM=NULL "
                    + "WHERE idLista=" + listId + " AND idProducto=" + productId);
            }
            DbHelper.commitTransaction(session);
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    /**
     * Refuses to delete a list that any seller still references. Otherwise it removes the detail
     * rows, then the header. An id with no rows deletes nothing and raises no error.
     */
    public void delete(DbSession session, int id) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);

            if (DbHelper.exists(session, "SELECT idListaComisionesSP FROM Vendedor WHERE idListaComisionesSP=" + id)) {
                throw new AppException("No se puede eliminar porque está asignada al menos a un vendedor");
            }

            // Detail rows go first, so no DetalleListaCom row is left pointing at a removed list
            // id.
            DbHelper.execute(session, "DELETE FROM DetalleListaCom WHERE idLista=" + id);
            DbHelper.execute(session, "DELETE FROM ListaComisionesSP WHERE Id=" + id);

            DbHelper.commitTransaction(session);
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }
}
