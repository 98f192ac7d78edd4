/*
 * Manages date locks on document types and the exceptions that let chosen users or branches work
 * past them. BloqueoFechaDoc holds one cutoff date per document type. Each ExcepcionBFD row is a
 * date range, linked to document types, users and branches through TipoDocExBFD, UsuarioExBFD and
 * SucursalExBFD. Public methods open a read or write unit with DbHelper, require permission 0,
 * call the static helpers, then commit or end the read, and any failure is converted by
 * DbHelper.toAppException. isDateBlocked either lets a document date through or throws.
 */
package facturacion.servidor;

import facturacion.ent.BlockException;
import facturacion.ent.DocumentType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;

public class BlockExceptionService {
/**
 * Returns one row per locked document type in nOrden order, with the type's display name and its
 * cutoff date.
 */
public DataTable getDocumentBlocks(DbSession db) throws AppException {
    try {
        DbHelper.beginRead(db);
        Permisos.require(db, 0);

        final String SQLC_0 = "SELECT a.tipoDoc, a.fechaAlcance " +
                "FROM BloqueoFechaDoc a " +
                "ORDER BY nOrden";

        DataTable dt = DbHelper.query(db, SQLC_0);
        // The numeric type code is copied to a hidden "tipoDoc" column before the loop replaces
        // column 0 with the name, so callers can still map a row back to its key; doing these
        // steps the other way round would hide the name instead.
        dt.copyToHidden(0, "tipoDoc");
        for (int i = 0; i < dt.rowCount(); i++) {
            dt.setValue(i, 0, DocumentType.nombre(dt.getInt(i, 0)));
        }

        dt.setHeaders(new String[]{"Tipo Documento", "Fecha Alcance Bloqueo"});
        DbHelper.endRead(db);
        return dt;
    } catch (Exception e) {
        throw DbHelper.toAppException(db, e);
    }
}

/**
 * Builds the exception list as display text, running up to three extra queries per exception to
 * summarise its document types, users and branches.
 */
public DataTable getBlockExceptions(DbSession db) throws AppException {
    try {
        DbHelper.beginRead(db);
        Permisos.require(db, 0);

        final String SQLC_0 = "SELECT a.id, a.fechaDesde, a.fechaHasta, " +
                "a.todoUsuario, a.todaSucursal " +
                "FROM ExcepcionBFD a " +
                "ORDER BY a.fechaDesde, a.fechaHasta, a.id";

        DataTable dt = DbHelper.query(db, SQLC_0);
        // The exception id is kept in the hidden "id" column, and keyId below is read from column
        // 0 before that column is overwritten with the type codes.
        dt.copyToHidden(0, "id");
        for (int i = 0; i < dt.rowCount(); i++) {
            int keyId = dt.getInt(i, 0);
            int todoUsuario = dt.getInt(i, 3);
            int todasSucursales = dt.getInt(i, 4);
            String f;

            final String SQLC_1 = "SELECT a.tipoDoc " +
                    "FROM TipoDocExBFD a, BloqueoFechaDoc b " +
                    "WHERE a.tipoDoc=b.tipoDoc AND a.idExcepcion=" + keyId + " " +
                    "ORDER BY b.nOrden";

            DataTable tempdt = DbHelper.query(db, SQLC_1);
            // Type codes are joined with commas in nOrden order: two linked types whose codes are
            // A and B give "A,B", and no linked types leave an empty string.
            String strTiposDoc = "";
            for (int j = 0; j < tempdt.rowCount(); j++) {
                if (j > 0) {
                    strTiposDoc += ",";
                }
                strTiposDoc += DocumentType.codigo(tempdt.getInt(j, 0));
            }
            dt.setValue(i, 0, strTiposDoc);

            if (todoUsuario == 1) {
                dt.setValue(i, 3, " -todos- ");
            } else {
                final String SQLC_2 = "SELECT b.nombre " +
                        "FROM UsuarioExBFD a, Usuario b " +
                        "WHERE a.idUsuario=b.nick AND a.idExcepcion=" + keyId + " " +
                        "ORDER BY b.nombre";

                tempdt = DbHelper.query(db, SQLC_2);
                // Exactly one linked user shows that user's name; zero or several linked users
                // both show " -varios- ", since only a row count of 1 takes the name branch.
                if (tempdt.rowCount() == 1) {
                    f = "" + tempdt.getValue(0, 0);
                } else {
                    f = " -varios- ";
                }
                dt.setValue(i, 3, f);
            }

            if (todasSucursales == 1) {
                dt.setValue(i, 4, " -todas- ");
            } else {
                final String SQLC_3 = "SELECT b.nombre " +
                        "FROM SucursalExBFD a, Sucursal b " +
                        "WHERE a.idSucursal=b.id AND a.idExcepcion=" + keyId + " " +
                        "ORDER BY b.nombre";

                tempdt = DbHelper.query(db, SQLC_3);
                // Same rule for branches: one shows its name, and zero or more than one show "
                // -varias- ".
                if (tempdt.rowCount() == 1) {
                    f = tempdt.getValue(0, 0) + "";
                } else {
                    f = " -varias- ";
                }
                dt.setValue(i, 4, f);
            }
        }

        dt.setHeaders(new String[]{"Tipo Doc", "Fecha Inicio", "Fecha Fin",
                "Usuario registrador", "Sucursal documento"});

        DbHelper.endRead(db);
        return dt;
    } catch (Exception e) {
        throw DbHelper.toAppException(db, e);
    }
}

/**
 * Sets the same cutoff date on every listed type. Each element of tipoDocs must be an Integer or
 * the cast throws, and that failure reaches toAppException like any other. An empty vector commits
 * with no changes.
 */
public void updateDocumentBlocks(DbSession db, Vector tipoDocs, DateValue fechaAlcance) throws AppException {
    try {
        DbHelper.beginWrite(db);
        Permisos.require(db, 0);

        for (int i = 0; i < tipoDocs.size(); i++) {
            int tipoDoc = ((Integer) tipoDocs.get(i)).intValue();
            final String SQLC_0 = "UPDATE BloqueoFechaDoc SET fechaAlcance=" + fechaAlcance.toSql() + " " +
                    "WHERE tipoDoc=" + tipoDoc;

            DbHelper.execute(db, SQLC_0);
        }
        // A single commit after all updates, so every listed type is changed in the same write
        // unit.
        DbHelper.commit(db);

    } catch (Exception e) {
        throw DbHelper.toAppException(db, e);
    }
}

/**
 * Returns null when no exception has that id, passing through loadBlockException's result.
 */
public BlockException getBlockException(DbSession db, int idExcepcion) throws AppException {
    try {
        BlockException b;

        DbHelper.beginSession(db);
        Permisos.require(db, 0);

        b = loadBlockException(db, idExcepcion);

        DbHelper.endRead(db);
        return b;
    } catch (Exception e) {
        throw DbHelper.toAppException(db, e);
    }
}

/**
 * Reads the ExcepcionBFD row with the given id and then its three link lists, returning null when
 * the row does not exist. Link rows are joined to BloqueoFechaDoc, Usuario and Sucursal, so a link
 * whose target row is absent is not loaded.
 */
static BlockException loadBlockException(DbSession db, int idExcepcion) throws SQLException {
    BlockException b;
    Statement st1, st = DbHelper.createStatement(db);
    ResultSet rs = st.executeQuery("SELECT * FROM ExcepcionBFD WHERE id=" + idExcepcion);
    // No row found: only the first statement exists at this point, so only it is closed.
    if (!rs.next()) {
        st.close();
        return null;
    } else {
        b = new BlockException();
        b.id = idExcepcion;
        b.fechaDesde = DateValue.fromResultSet(rs, "fechaDesde");
        b.fechaHasta = DateValue.fromResultSet(rs, "fechaHasta");
        b.todoUsuario = rs.getInt("todoUsuario");
        b.todaSucursal = rs.getInt("todaSucursal");

        st1 = DbHelper.createStatement(db);
        final String SQLC_0 = "SELECT a.tipoDoc " +
                "FROM TipoDocExBFD a, BloqueoFechaDoc b " +
                "WHERE a.tipoDoc=b.tipoDoc AND a.idExcepcion=" + idExcepcion + " " +
                "ORDER BY b.nOrden";

        // Types come back in nOrden order, the same order getDocumentBlocks lists them.
        rs = st1.executeQuery(SQLC_0);
        while (rs.next()) {
            b.tiposDoc.add(new Integer(rs.getInt("tipoDoc")));
        }
        rs.close();

        final String SQLC_1 = "SELECT a.idUsuario " +
                "FROM UsuarioExBFD a, Usuario b " +
                "WHERE a.idUsuario=b.nick AND a.idExcepcion=" + idExcepcion + " " +
                "ORDER BY b.nombre";

        // Users are stored as their idUsuario strings, which match Usuario.nick, ordered by the
        // user's display name.
        rs = st1.executeQuery(SQLC_1);
        while (rs.next()) {
            b.usuarios.add(rs.getString("idUsuario"));
        }
        rs.close();

        final String SQLC_2 = "SELECT a.idSucursal " +
                "FROM SucursalExBFD a, Sucursal b " +
                "WHERE a.idSucursal=b.id AND a.idExcepcion=" + idExcepcion + " " +
                "ORDER BY b.nombre, b.direccion";

        rs = st1.executeQuery(SQLC_2);
        while (rs.next()) {
            b.sucursales.add(new Integer(rs.getInt("idSucursal")));
        }

        st1.close();
        st.close();
        return b;
    }
}

/**
 * Validates before writing, so an invalid object throws from b.validate() and nothing is inserted
 * or committed. Returns the new id.
 */
public int addBlockException(DbSession db, BlockException b) throws AppException {
    try {
        DbHelper.beginWrite(db);
        Permisos.require(db, 0);

        b.validate();
        int id = insertBlockException(db, b);
        DbHelper.commit(db);
        return id;
    } catch (Exception e) {
        throw DbHelper.toAppException(db, e);
    }
}

/**
 * Takes a fresh id from DbHelper.nextId and writes it into b.id, overwriting any id the caller
 * set. Inserts the parent row before its link rows so the links carry the new id. Does not commit:
 * the caller owns the write unit.
 */
static int insertBlockException(DbSession db, BlockException b) throws SQLException {
    b.id = DbHelper.nextId(db, "ExcepcionBFD");

    final String SQLC_0 = "INSERT INTO ExcepcionBFD (id, fechaDesde, fechaHasta, " +
            "todoUsuario, todaSucursal" +
            ") VALUES (" +
            b.id + ", " +
            SqlFormat.date(b.fechaDesde) + ", " +
            SqlFormat.date(b.fechaHasta) + ", " +
            b.todoUsuario + ", " +
            b.todaSucursal +
            ")";

    DbHelper.execute(db, SQLC_0);

    // An empty list inserts no link rows for that table.
    for (int i = 0; i < b.tiposDoc.size(); i++) {

        final String SQLC_1 = "INSERT INTO TipoDocExBFD (idExcepcion, tipoDoc) " +
                "VALUES (" + b.id + "," + b.tiposDoc.get(i) + ")";

        DbHelper.execute(db, SQLC_1);
    }
    for (int i = 0; i < b.usuarios.size(); i++) {

        // comillas duplicadas para escapar el valor dentro del literal SQL
        final String SQLC_2 = "INSERT INTO UsuarioExBFD (idExcepcion, idUsuario) " +
                "VALUES (" + b.id + ",'" + String.valueOf(b.usuarios.get(i)).replace("'", "''") + "')";

        DbHelper.execute(db, SQLC_2);
    }
    for (int i = 0; i < b.sucursales.size(); i++) {

        final String SQLC_3 = "INSERT INTO SucursalExBFD (idExcepcion, idSucursal) " +
                "VALUES (" + b.id + "," + b.sucursales.get(i) + ")";

        DbHelper.execute(db, SQLC_3);
    }

    return b.id;
}

/**
 * Same flow as addBlockException, but rewrites the existing exception identified by b.id.
 */
public void updateBlockException(DbSession db, BlockException b) throws AppException {
    try {
        DbHelper.beginWrite(db);
        Permisos.require(db, 0);

        b.validate();
        updateBlockExceptionRows(db, b);
        DbHelper.commit(db);
    } catch (Exception e) {
        throw DbHelper.toAppException(db, e);
    }
}

/**
 * Updates the parent row, then replaces all three link lists: it deletes every link row for the id
 * and inserts the current lists. An element removed from a list disappears, and an empty list
 * clears that link table for the exception. Returns the id it was given and does not commit.
 */
static int updateBlockExceptionRows(DbSession db, BlockException dt) throws SQLException {
    final String SQLC_0 = "UPDATE ExcepcionBFD SET " +
            "fechaDesde=" + dt.fechaDesde.toSql() + ", " +
            "fechaHasta=" + dt.fechaHasta.toSql() + ", " +
            "todoUsuario=" + dt.todoUsuario + ", " +
            "todaSucursal=" + dt.todaSucursal + " " +
            "WHERE id=" + dt.id;

    DbHelper.execute(db, SQLC_0);


    // The deletes must run before the inserts below; in the other order the new links would be
    // deleted too.
    final String SQLC_1 = "DELETE FROM TipoDocExBFD WHERE idExcepcion=" + dt.id;

    DbHelper.execute(db, SQLC_1);

    final String SQLC_2 = "DELETE FROM UsuarioExBFD WHERE idExcepcion=" + dt.id;

    DbHelper.execute(db, SQLC_2);

    final String SQLC_3 = "DELETE FROM SucursalExBFD WHERE idExcepcion=" + dt.id;

    DbHelper.execute(db, SQLC_3);

    for (int i = 0; i < dt.tiposDoc.size(); i++) {

        final String SQLC_4 = "INSERT INTO TipoDocExBFD (idExcepcion, tipoDoc) " +
                "VALUES (" + dt.id + "," + dt.tiposDoc.get(i) + ")";

        DbHelper.execute(db, SQLC_4);
    }
    for (int i = 0; i < dt.usuarios.size(); i++) {

        // comillas duplicadas para escapar el valor dentro del literal SQL
        final String SQLC_5 = "INSERT INTO UsuarioExBFD (idExcepcion, idUsuario) " +
                "VALUES (" + dt.id + ",'" + String.valueOf(dt.usuarios.get(i)).replace("'", "''") + "')";

        DbHelper.execute(db, SQLC_5);
    }
    for (int i = 0; i < dt.sucursales.size(); i++) {

        final String SQLC_6 = "INSERT INTO SucursalExBFD (idExcepcion, idSucursal) " +
                "VALUES (" + dt.id + "," + dt.sucursales.get(i) + ")";

        DbHelper.execute(db, SQLC_6);
    }

    return dt.id;
}

/**
 * Deletes each listed exception with all its links in one write unit, committed at the end. Each
 * key must be an Integer.
 */
public void deleteBlockExceptions(DbSession db, Vector keys) throws AppException {
    try {
        DbHelper.beginWrite(db);
        Permisos.require(db, 0);

        for (int i = 0; i < keys.size(); i++) {
            int id = ((Integer) keys.get(i)).intValue();
            // borramos las listas primero

            final String SQLC_0 = "DELETE FROM TipoDocExBFD WHERE idExcepcion=" + id;

            DbHelper.execute(db, SQLC_0);

            final String SQLC_1 = "DELETE FROM UsuarioExBFD WHERE idExcepcion=" + id;

            DbHelper.execute(db, SQLC_1);

            final String SQLC_2 = "DELETE FROM SucursalExBFD WHERE idExcepcion=" + id;

            DbHelper.execute(db, SQLC_2);

            // The parent row goes last, after its links are gone.
            final String SQLC_3 = "DELETE FROM ExcepcionBFD WHERE id=" + id;

            DbHelper.execute(db, SQLC_3);
        }
        DbHelper.commit(db);
    } catch (Exception e) {
        throw DbHelper.toAppException(db, e);
    }
}

/**
 * Decides whether a document of tipoDoc dated fecha may be accepted for branch idSucursal under
 * the session user. Returns true when allowed and throws AppException when the date is locked and
 * no exception matches; it never returns false.
 */
static boolean isDateBlocked(DbSession db, int tipoDoc, DateValue fecha, int idSucursal) throws AppException, SQLException {
    DateValue fechaMinima;
    DataTable dt;
    int todoUsuario, todaSucursal, idExcepcion;

    final String SQLC_0 = "SELECT fechaAlcance FROM BloqueoFechaDoc WHERE tipoDoc=" + tipoDoc;

    fechaMinima = DbHelper.queryDate(db, SQLC_0);
    // The cutoff date itself counts as locked. With a cutoff of 31 March, a document dated 31
    // March gives compareTo 0 and goes on to the exception check, while one dated 1 April gives a
    // negative result and returns true.
    if (fechaMinima == null || fechaMinima.compareTo(fecha) < 0) {
        return true;    // sin fecha de bloqueo, o la fecha es posterior a ella
    } else {
        // An exception is a candidate when fecha lies within fechaDesde..fechaHasta, both ends
        // inclusive, and the exception is linked to this document type. The loop stops at the
        // first candidate that matches.
        final String SQLC_1 = "SELECT id, todoUsuario, todaSucursal " +
                "FROM ExcepcionBFD " +
                "WHERE fechaDesde<=" + fecha.toSql() + " AND fechaHasta>=" + fecha.toSql() + " " +
                "AND id IN (SELECT idExcepcion FROM TipoDocExBFD WHERE tipoDoc=?)";

        dt = DbHelper.query(db, SQLC_1, tipoDoc);

        for (int i = 0; i < dt.rowCount(); i++) {
            idExcepcion = dt.getInt(i, 0);
            todoUsuario = dt.getInt(i, 1);
            todaSucursal = dt.getInt(i, 2);

            // With both flags at 1, the exception holds for every user and branch. With only one
            // flag at 1, the other side must appear in its link table. With both at 0, both sides
            // must appear in their link tables.
            if (todoUsuario == 1 && todaSucursal == 1) {
                return true;
            } else if (todoUsuario == 1) {
                // precisa sucursal
                final String SQLC_2 = "SELECT idExcepcion FROM SucursalExBFD " +
                        "WHERE idSucursal=" + idSucursal + " AND idExcepcion=" + idExcepcion;

                if (DbHelper.exists(db, SQLC_2)) {
                    return true;
                }
            } else if (todaSucursal == 1) {
                // precisa usuario
                final String SQLC_3 = "SELECT idExcepcion FROM UsuarioExBFD " +
                        "WHERE idUsuario='" + String.valueOf(db.user).replace("'", "''") + "' AND idExcepcion=" + idExcepcion;

                if (DbHelper.exists(db, SQLC_3)) {
                    return true;
                }
            } else {
                // precisa usuario y sucursal
                final String SQLC_4 = "SELECT idExcepcion FROM SucursalExBFD " +
                        "WHERE idSucursal=? AND idExcepcion=?";
                final String SQLC_5 = "SELECT idExcepcion FROM UsuarioExBFD " +
                        "WHERE idUsuario=? AND idExcepcion=?";

                // Both link checks must find a row; the user query runs only when the branch query
                // found one.
                if (DbHelper.query(db, SQLC_4, idSucursal, idExcepcion).rowCount() > 0
                        && DbHelper.query(db, SQLC_5, db.user, idExcepcion).rowCount() > 0) {
                    return true;
                }
            }
        }
        // Reached when no candidate matched, including when no exception covers the date. The
        // message names the date, the type, and the branch name looked up through SucursalDao.
        throw new AppException("No puede realizarse la operación ya que la fecha " + fecha + " ya se encuentra bloqueada para el tipo de documento " + DocumentType.nombre(tipoDoc) + " para la sucursal " + SucursalDao.loadNombreSucursal(db, idSucursal) + ".\n\nConsidere solicitar autorización.");
    }
}
}
