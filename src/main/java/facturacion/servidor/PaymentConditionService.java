/*
 * Reads and writes rows of the CondicionPago table as PaymentCondition objects for a DbSession.
 * Public methods open a read or write bracket on the session through DbHelper, call static query
 * or insert helpers that share the session's connection, and then end the read or commit. Any
 * exception is passed to DbHelper.wrapException and the result is thrown. Three flag columns mark
 * defaults: PorDefectoV, PorDefectoBV and PorDefectoC. Inserting or updating a row with a flag set
 * first clears that flag on every row. The default lookups find a flagged row's Id and then load
 * the full row through queryById, and delete uses them to repoint Cliente and Proveedor rows
 * before removing a condition.
 */
package facturacion.servidor;

import facturacion.ent.PaymentCondition;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;

/**
 * Servicio CRUD de condiciones de pago.
 */
public class PaymentConditionService {

    /** Todas las condiciones. */
    public Vector listAll(DbSession session) throws AppException {
        // Rows are sorted by diasPlazo and then descripcion, so shorter terms come first. The
        // three porDefecto fields are not copied from the row here; only queryById fills them.
        try {
            DbHelper.beginRead(session);
            Permisos.requireAccess(session, 0);
            Statement stmt = DbHelper.createStatement(session);
            ResultSet rs = stmt.executeQuery(
                "SELECT * FROM CondicionPago ORDER BY diasPlazo, descripcion");
            // An empty table yields an empty Vector, not null.
            Vector condiciones = new Vector();
            while (rs.next()) {
                PaymentCondition c = new PaymentCondition();
                c.id = rs.getInt("id");
                c.descripcion = rs.getString("descripcion");
                c.idTerminosPago = rs.getInt("idTerminosPago");
                c.diasPlazo = rs.getInt("diasPlazo");
                c.medioPago = rs.getString("medioPago");
                c.tipoPago = rs.getInt("tipoPago");
                c.noNecesitaCredito = rs.getInt("noNecesitaCredito");
                c.chequeContraEnt = rs.getInt("chequeContraEnt");
                condiciones.add(c);
            }
            stmt.close();
            DbHelper.endRead(session);
            return condiciones;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    /** Solo las que no necesitan crédito. */
    public Vector listNoCredit(DbSession session) throws AppException {
        // Only rows with noNecesitaCredito=1 are returned. Within equal diasPlazo, higher tipoPago
        // comes first, then the rows are ordered by medioPago, idTerminosPago and descripcion.
        try {
            DbHelper.beginRead(session);
            Permisos.requireAccess(session, 0);
            Statement stmt = DbHelper.createStatement(session);
            ResultSet rs = stmt.executeQuery(
                "SELECT * FROM CondicionPago WHERE noNecesitaCredito=1 "
                + "ORDER BY diasPlazo, tipoPago DESC, medioPago, "
                + "idTerminosPago, descripcion");
            Vector condiciones = new Vector();
            while (rs.next()) {
                PaymentCondition c = new PaymentCondition();
                c.id = rs.getInt("id");
                c.descripcion = rs.getString("descripcion");
                c.idTerminosPago = rs.getInt("idTerminosPago");
                c.diasPlazo = rs.getInt("diasPlazo");
                c.medioPago = rs.getString("medioPago");
                c.tipoPago = rs.getInt("tipoPago");
                c.noNecesitaCredito = rs.getInt("noNecesitaCredito");
                c.chequeContraEnt = rs.getInt("chequeContraEnt");
                condiciones.add(c);
            }
            stmt.close();
            DbHelper.endRead(session);
            return condiciones;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    /**
     * Runs no Permisos check, unlike listAll. It returns null when no row has the id, because
     * queryById then leaves its result null.
     */
    public PaymentCondition findById(DbSession session, int id)
            throws AppException {
        try {
            DbHelper.beginRead(session);
            PaymentCondition c = queryById(session, id);
            DbHelper.endRead(session);
            return c;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    /**
     * Runs inside whatever read or write the caller has begun and does not begin one itself. The
     * id is placed straight into the SQL text, and only the first matching row is read. cp.id is
     * taken from the argument, not from the row. Unlike the list methods, this also fills the
     * three porDefecto flags.
     */
    static PaymentCondition queryById(DbSession session, int id)
            throws SQLException {
        PaymentCondition cp = null;
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery(
            "SELECT * FROM CondicionPago WHERE id=" + id + "");
        if (rs.next()) {
            cp = new PaymentCondition();
            cp.id = id;
            cp.descripcion = rs.getString("descripcion");
            cp.idTerminosPago = rs.getInt("idTerminosPago");
            cp.diasPlazo = rs.getInt("diasPlazo");
            cp.medioPago = rs.getString("medioPago");
            cp.tipoPago = rs.getInt("tipoPago");
            cp.porDefectoV = rs.getInt("porDefectoV");
            cp.porDefectoBV = rs.getInt("porDefectoBV");
            cp.porDefectoC = rs.getInt("porDefectoC");
            cp.noNecesitaCredito = rs.getInt("noNecesitaCredito");
            cp.chequeContraEnt = rs.getInt("chequeContraEnt");
        }
        stmt.close();
        return cp;
    }

    /** Marca o desmarca una condición como "no necesita crédito". */
    public void setNoCredit(DbSession session, int id, boolean noCredit)
            throws AppException {
        try {
            DbHelper.beginUpdate(session);
            Permisos.requireAccess(session, 0);
            // The boolean is written as 1 or 0. An id that matches no row leaves the table
            // unchanged and raises nothing here.
            if (noCredit) {
                DbHelper.executeUpdate(session,
                    "UPDATE CondicionPago SET noNecesitaCredito=1 "
                    + "WHERE id=" + id);
            } else {
                DbHelper.executeUpdate(session,
                    "UPDATE CondicionPago SET noNecesitaCredito=0 "
                    + "WHERE id=" + id);
            }
            DbHelper.endRead(session);
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    /**
     * Returns the bare description text and null when the id has no row.
     */
    public String getDescription(DbSession session, int id)
            throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.requireAccess(session, 0);
            String descripcion = queryDescription(session, id);
            DbHelper.endRead(session);
            return descripcion;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    /**
     * Reads only the Descripcion column. It returns null both when no row has the id and when the
     * column itself is null, so a caller cannot tell these two cases apart.
     */
    static String queryDescription(DbSession session, int id)
            throws SQLException {
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery(
            "SELECT Descripcion FROM CondicionPago WHERE Id=" + id);
        if (!rs.next()) {
            stmt.close();
            return null;
        }
        String descripcion = rs.getString("Descripcion");
        stmt.close();
        return descripcion;
    }

    /**
     * Runs no Permisos check and returns null when no row is flagged as the sale default.
     */
    public PaymentCondition findDefaultSale(DbSession session)
            throws AppException {
        try {
            DbHelper.beginRead(session);
            PaymentCondition c = queryDefaultSale(session);
            DbHelper.endRead(session);
            return c;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    /** Condición marcada con PorDefectoV=1. */
    public static PaymentCondition queryDefaultSale(DbSession session)
            throws SQLException {
        // Uses two queries: the first finds the Id of the row flagged PorDefectoV=1, and the
        // second loads the full row through queryById. The query has no ORDER BY, so if several
        // rows carried the flag, the database's first row would be used.
        PaymentCondition cp = null;
        Connection con = DbHelper.getConnection(session);
        Statement stmt = con.createStatement(
            ResultSet.TYPE_SCROLL_INSENSITIVE,
            ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = stmt.executeQuery(
            "SELECT Id FROM CondicionPago WHERE PorDefectoV=1");
        // The statement is closed before queryById opens its own, so only one of these statements
        // is open at a time.
        if (rs.next()) {
            int id = rs.getInt("id");
            stmt.close();
            cp = queryById(session, id);
        } else {
            stmt.close();
        }
        return cp;
    }

    /** Condición por su texto de descripción. */
    static PaymentCondition queryByDescription(
            DbSession session, String descripcion) throws SQLException {
        // Same two-step lookup as queryDefaultSale, but the text is bound as a parameter instead
        // of being joined into the SQL. It returns null when no row has that exact descripcion.
        PaymentCondition cp = null;
        Connection con = DbHelper.getConnection(session);
        PreparedStatement stmt = con.prepareStatement(
            "SELECT Id FROM CondicionPago WHERE descripcion=?",
            ResultSet.TYPE_SCROLL_INSENSITIVE,
            ResultSet.CONCUR_READ_ONLY);
        stmt.setString(1, descripcion);
        ResultSet rs = stmt.executeQuery();
        if (rs.next()) {
            int id = rs.getInt("id");
            stmt.close();
            cp = queryById(session, id);
        } else {
            stmt.close();
        }
        return cp;
    }

    /** Condición marcada con PorDefectoBV=1. */
    static PaymentCondition queryDefaultBV(DbSession session)
            throws SQLException {
        // Same two-step lookup as queryDefaultSale, keyed on the PorDefectoBV flag.
        PaymentCondition cp = null;
        Connection con = DbHelper.getConnection(session);
        Statement stmt = con.createStatement(
            ResultSet.TYPE_SCROLL_INSENSITIVE,
            ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = stmt.executeQuery(
            "SELECT Id FROM CondicionPago WHERE PorDefectoBV=1");
        if (rs.next()) {
            int id = rs.getInt("id");
            stmt.close();
            cp = queryById(session, id);
        } else {
            stmt.close();
        }
        return cp;
    }

    public PaymentCondition findDefaultCredit(DbSession session)
            throws AppException {
        try {
            DbHelper.beginRead(session);
            PaymentCondition c = queryDefaultCredit(session);
            DbHelper.endRead(session);
            return c;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    /**
     * Same two-step lookup, keyed on PorDefectoC. delete uses it to choose where Proveedor rows
     * are moved.
     */
    static PaymentCondition queryDefaultCredit(DbSession session)
            throws SQLException {
        PaymentCondition cp = null;
        Connection con = DbHelper.getConnection(session);
        Statement stmt = con.createStatement(
            ResultSet.TYPE_SCROLL_INSENSITIVE,
            ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = stmt.executeQuery(
            "SELECT Id FROM CondicionPago WHERE PorDefectoC=1");
        if (rs.next()) {
            int id = rs.getInt("id");
            stmt.close();
            cp = queryById(session, id);
        } else {
            stmt.close();
        }
        return cp;
    }

    /** Retorna el Id insertado. */
    public int add(DbSession session, PaymentCondition condition) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.requireAccess(session, 0);
            // Only one row of type TIPO_GRATIS is allowed. Adding a second such condition fails
            // here, before anything is written.
            condition.validate();
            if (condition.tipoPago == PaymentCondition.TIPO_GRATIS) {
                if (DbHelper.exists(session,
                        "SELECT * FROM CondicionPago WHERE TipoPago="
                        + PaymentCondition.TIPO_GRATIS)) {
                    throw new AppException(
                        "Ya existe condición de pago GRATIS");
                }
            }
            // diasPlazo must lie in 0..999 inclusive: 0, 30 and 999 pass, while -1 and 1000 throw.
            // This runs after validate and the GRATIS check.
            if (condition.diasPlazo < 0 || condition.diasPlazo > 999) {
                throw new AppException(
                    "La cantidad de días de plazo es inválida, debe ser de 0 a 999");
            }
            // insert fills condition.id, so on return both the value returned and the caller's
            // object carry the new id.
            int id = insert(session, condition);
            DbHelper.commit(session);
            return id;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    /**
     * Takes the next id from DbHelper.nextId and writes it back into cp.id before the INSERT. It
     * neither begins nor commits anything; add does both around it.
     */
    static int insert(DbSession session, PaymentCondition cp)
            throws SQLException {
        cp.id = DbHelper.nextId(session, "CondicionPago");
        // Each flag is cleared table-wide before the INSERT. If porDefectoV is 1, every existing
        // row gets PorDefectoV=0, so after the insert the new row is the one holding that flag.
        if (cp.porDefectoV == 1) {
            DbHelper.executeUpdate(session,
                "UPDATE CondicionPago SET PorDefectoV=0");
        }
        if (cp.porDefectoBV == 1) {
            DbHelper.executeUpdate(session,
                "UPDATE CondicionPago SET PorDefectoBV=0");
        }
        if (cp.porDefectoC == 1) {
            DbHelper.executeUpdate(session,
                "UPDATE CondicionPago SET PorDefectoC=0");
        }
        Connection con = DbHelper.getConnection(session);
        // Numeric fields go into the SQL text, with idTerminosPago passed through SqlFormat.format
        // as a long. Only descripcion and medioPago are bound, as parameters 1 and 2.
        // noNecesitaCredito is not in the column list.
        PreparedStatement stmt = con.prepareStatement(
            "INSERT INTO CondicionPago (id, descripcion, medioPago, "
            + "tipoPago, idTerminosPago, diasPlazo, chequeContraEnt, "
            + "porDefectoV, porDefectoBV, porDefectoC) VALUES ("
            + cp.id + ", ?, ?, " + cp.tipoPago + "" + ", "
            + SqlFormat.format((long) cp.idTerminosPago) + ", "
            + cp.diasPlazo + ", " + cp.chequeContraEnt + ", "
            + cp.porDefectoV + ", " + cp.porDefectoBV + ", "
            + cp.porDefectoC + ")");
        // The finally block closes the statement even when executeUpdate throws.
        try {
            stmt.setString(1, cp.descripcion);
            stmt.setString(2, cp.medioPago);
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
        return cp.id;
    }

    public void update(DbSession session, PaymentCondition condition)
            throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.requireAccess(session, 0);
            condition.validate();
            // Flags are cleared on all rows, including this one, and the UPDATE below sets them
            // again from condition.
            if (condition.porDefectoV == 1) {
                DbHelper.executeUpdate(session,
                    "UPDATE CondicionPago SET PorDefectoV=0");
            }
            if (condition.porDefectoBV == 1) {
                DbHelper.executeUpdate(session,
                    "UPDATE CondicionPago SET PorDefectoBV=0");
            }
            if (condition.porDefectoC == 1) {
                DbHelper.executeUpdate(session,
                    "UPDATE CondicionPago SET PorDefectoC=0");
            }
            // This check comes after the flag-clearing statements. An out-of-range value throws
            // before the row UPDATE and before commit.
            if (condition.diasPlazo < 0 || condition.diasPlazo > 999) {
                throw new AppException(
                    "La cantidad de días de plazo es inválida, debe ser de 0 a 999");
            }
            // SET id and WHERE id both use condition.id, so the row keeps its id.
            PreparedStatement stmt = DbHelper.getConnection(session).prepareStatement(
                "UPDATE CondicionPago SET id=" + condition.id
                + ", descripcion=?"
                + ", medioPago=?"
                + ", tipoPago=" + condition.tipoPago + ""
                + ", idTerminosPago="
                + SqlFormat.format((long) condition.idTerminosPago)
                + ", diasPlazo=" + condition.diasPlazo
                + ", chequeContraEnt=" + condition.chequeContraEnt
                + ", porDefectoV=" + condition.porDefectoV + ""
                + ", porDefectoBV=" + condition.porDefectoBV + ""
                + ", porDefectoC=" + condition.porDefectoC + ""
                + " WHERE id=" + condition.id);
            // noNecesitaCredito is not in the SET list, so update leaves it unchanged; only
            // setNoCredit changes it.
            try {
                stmt.setString(1, condition.descripcion);
                stmt.setString(2, condition.medioPago);
                stmt.executeUpdate();
            } finally {
                stmt.close();
            }
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    public void delete(DbSession session, int id) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.requireAccess(session, 0);
            // A row with any default flag cannot be deleted. The sum
            // PorDefectoV+PorDefectoC+PorDefectoBV is above 0 as soon as any one flag is 1.
            if (DbHelper.exists(session,
                    "SELECT * FROM CondicionPago WHERE Id=" + id
                    + " AND PorDefectoV+PorDefectoC+PorDefectoBV>0")) {
                throw new AppException(
                    "No se puede eliminar una condición de pago por defecto. Favor indique otra como por defecto primero.");
            }
            // Reasigna clientes y proveedores a las condiciones por defecto antes de borrar.
            PaymentCondition cpV = queryDefaultSale(session);
            DbHelper.executeUpdate(session,
                "UPDATE Cliente SET idCondicionPago=" + cpV.id
                + " WHERE idCondicionPago=" + id);
            PaymentCondition cpC = queryDefaultCredit(session);
            DbHelper.executeUpdate(session,
                "UPDATE Proveedor SET idCondicionPago=" + cpC.id
                + " WHERE idCondicionPago=" + id);
            // The row is removed only after both reassignments. All three statements run in the
            // write begun above and are committed together.
            DbHelper.executeUpdate(session,
                "DELETE FROM CondicionPago WHERE Id=" + id);
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    /**
     * Returns -1 when no row has PorDefectoC=1. It needs only the Id, so it skips the second query
     * that queryDefaultCredit makes.
     */
    static int queryDefaultCreditId(DbSession session) throws SQLException {
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery(
            "SELECT Id FROM CondicionPago WHERE PorDefectoC=1");
        if (rs.next()) {
            int id = rs.getInt("id");
            stmt.close();
            return id;
        }
        stmt.close();
        return -1;
    }

    /**
     * Same as queryDefaultCreditId but for PorDefectoV: it returns the sale default's Id or -1.
     */
    static int queryDefaultSaleId(DbSession session) throws SQLException {
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery(
            "SELECT Id FROM CondicionPago WHERE PorDefectoV=1");
        if (rs.next()) {
            int id = rs.getInt("id");
            stmt.close();
            return id;
        }
        stmt.close();
        return -1;
    }
}
