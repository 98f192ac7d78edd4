/*
 * Stores and reads RetiroPago rows, each tied to a client through idCliente and carrying a state,
 * availability and withdrawal dates, observations and audit fields. Listing returns only the
 * client's rows in the pending state, ordered by availability date, and loads each one fully by
 * id. Public methods open a DbHelper read or transaction, check permissions and send any exception
 * to DbHelper.handleError. The write methods commit only after their SQL returned without an
 * exception. Insert fills in the adding user and registration date when they are absent, and
 * update stamps the last-modified date on the server.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.util.Vector;

import facturacion.ent.RetiroPago;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;

/**
 * Data Access Object for {@link facturacion.ent.RetiroPago}.
 * <p>
 * Every public method takes the caller's {@link reutil.DbSession}; errors are
 * reported as {@link reutil.AppException}.
 */
public class RetiroPagoDao {

    /** Returns the pending RetiroPago for the given client. */
    public Vector listRetiros(DbSession session, int idCliente) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            Vector vect = queryRetiros(session, idCliente);
            DbHelper.end(session);
            return vect;
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Runs one query for the ids and then one findRetiro per id, so n pending rows cost n+1
     * queries. A client with none yields an empty Vector.
     */
    static Vector queryRetiros(DbSession session, int idCliente) throws java.sql.SQLException {
        RetiroPago retPg;
        Vector vect = new Vector();
        DataTable ids = DbHelper.queryTable(session, "SELECT id FROM RetiroPago" +
                " WHERE idCliente=" + idCliente +
                " AND estadoRetiroPago=" + RetiroPago.ESTADO_PENDIENTE +
                " ORDER BY FechaDisponibilidad");
        for (int i = 0; i < ids.rowCount(); i++) {
            int iRetPg = ids.getInt(i, 0);
            retPg = findRetiro(session, iRetPg);
            vect.add(retPg);
        }
        return vect;
    }

    public RetiroPago getRetiro(DbSession session, int idRetiro) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            RetiroPago retiro = findRetiro(session, idRetiro);
            DbHelper.end(session);
            return retiro;
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Opens its statement directly on the connection with a scroll-insensitive, read-only cursor
     * rather than through DbHelper.createStatement. Returns null when the id has no row.
     */
    static RetiroPago findRetiro(DbSession session, int idRetiro) throws java.sql.SQLException {
        java.sql.Statement stmt = DbHelper.getConnection(session).createStatement(
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        java.sql.ResultSet rs = stmt.executeQuery(
                "SELECT * FROM RetiroPago WHERE id=" + idRetiro);
        if (!rs.next()) {
            stmt.close();
            return null;
        }
        RetiroPago retPg = new RetiroPago();
        // The id is taken from the argument, the other fields from the row's columns.
        retPg.id = idRetiro;
        retPg.detallePago = rs.getString("detallePago");
        retPg.fechaDisponibilidad = DateValue.read(rs, "fechaDisponibilidad");
        retPg.obsRetiro = rs.getString("obsRetiro");
        retPg.estadoRetiroPago = rs.getInt("estadoRetiroPago");
        retPg.fechaRetiro = DateValue.read(rs, "fechaRetiro");
        retPg.obsAdic = rs.getString("obsAdic");
        retPg.idCliente = rs.getInt("idCliente");
        retPg.fechaRegistro = DateValue.read(rs, "fechaRegistro");
        retPg.fechaUltModif = DateValue.read(rs, "fechaUltModif");
        retPg.idUsuarioAg = rs.getString("idUsuarioAg");
        stmt.close();
        return retPg;
    }

    /** Inserts a new retiro pago. Returns its generated Id. */
    public int addRetiro(DbSession session, RetiroPago retPg) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.check(session, 0);
            retPg.validate();
            int iRetPg = insertRetiro(session, retPg);
            DbHelper.commit(session);
            return iRetPg;
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    static int insertRetiro(DbSession session, RetiroPago retPg) throws java.sql.SQLException {
        // The id from DbHelper.nextId is written into the caller's object, as are any defaulted
        // fields, so after the call the object matches the inserted values.
        retPg.id = DbHelper.nextId(session, "RetiroPago");
        // Fill empty fields
        if (retPg.idUsuarioAg == null)
            retPg.idUsuarioAg = session.user;
        if (retPg.fechaRegistro == null)
            retPg.fechaRegistro = new DateValue();
        // INSERT
        DbHelper.executeUpdate(session, "INSERT INTO RetiroPago" +
                " (id, detallePago, fechaDisponibilidad, obsRetiro, estadoRetiroPago," +
                " fechaRetiro, obsAdic, idCliente, fechaRegistro, fechaUltModif, idUsuarioAg)" +
                " VALUES (" +
                retPg.id +
                ", " + SqlFormat.stringLiteral(retPg.detallePago) +
                ", " + SqlFormat.dateLiteral(retPg.fechaDisponibilidad) +
                ", " + SqlFormat.stringLiteral(retPg.obsRetiro) +
                ", " + retPg.estadoRetiroPago +
                ", " + SqlFormat.dateLiteral(retPg.fechaRetiro) +
                ", " + SqlFormat.stringLiteral(retPg.obsAdic) +
                ", " + retPg.idCliente +
                ", " + SqlFormat.dateLiteral(retPg.fechaRegistro) +
                ", " + SqlFormat.dateLiteral(retPg.fechaUltModif) +
                ", " + SqlFormat.stringLiteral(retPg.idUsuarioAg) +
                ")");
        return retPg.id;
    }

    public void updateRetiro(DbSession session, RetiroPago retPg) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.check(session, 0);
            retPg.validate();
            // The stamp is written into the passed object too, so after the call the caller holds
            // the value that was stored.
            retPg.fechaUltModif = new DateValue(); // fechaUltModif is set by the server.
            // UPDATE within a transaction; idCliente is not updated.
            DbHelper.executeUpdate(session, "UPDATE RetiroPago SET " +
                    "detallePago=" + SqlFormat.stringLiteral(retPg.detallePago) + ", " +
                    "fechaDisponibilidad=" + SqlFormat.dateLiteral(retPg.fechaDisponibilidad) + ", " +
                    "obsRetiro=" + SqlFormat.stringLiteral(retPg.obsRetiro) + ", " +
                    "estadoRetiroPago=" + retPg.estadoRetiroPago + ", " +
                    "fechaRetiro=" + SqlFormat.dateLiteral(retPg.fechaRetiro) + ", " +
                    "obsAdic=" + SqlFormat.stringLiteral(retPg.obsAdic) + ", " +
                    "fechaRegistro=" + SqlFormat.dateLiteral(retPg.fechaRegistro) + ", " +
                    "fechaUltModif=" + SqlFormat.dateLiteral(retPg.fechaUltModif) + ", " +
                    "idUsuarioAg=" + SqlFormat.stringLiteral(retPg.idUsuarioAg) + " " +
                    "WHERE id=" + retPg.id);
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    public void deleteRetiro(DbSession session, int idRetiro) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.check(session, 0);
            // Deletes by id inside a transaction, without checking the row's state.
            DbHelper.executeUpdate(session, "DELETE FROM RetiroPago WHERE id=" + idRetiro);
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

}
