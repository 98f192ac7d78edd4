/*
 * Manages PerfilImpresion rows: print profiles that hold printer ids and preguntar flags for many
 * document codes, plus idSucursal, inactivo and a porDefectoUsuariosNuevos marker. It also assigns
 * a profile to a Usuario by nick. Public methods open a DbHelper scope, check Permisos, delegate
 * to static helpers that run inside that scope, then end or commit; any exception is passed to
 * DbHelper.wrap. Insert and update clear porDefectoUsuariosNuevos on every row before writing a
 * profile that has it set to 1, so after such a write only that row is flagged. Update refuses to
 * clear the marker unless another profile holds it. Delete refuses to remove the flagged profile
 * or the last remaining one.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.Constantes;
import facturacion.ent.PrintProfile;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.Util;

public class PrintProfileService {
    // ==============================================================
    // PerfilImpresion
    // ==============================================================
    public void assignPrintProfile(DbSession session, int idPerfil, String idUsuario) throws AppException {
        try {
            DbHelper.begin(session);
            // The profile id goes into the UPDATE as a literal. The nick passes through
            // Util.sanitize and is then bound as a parameter.
            Permisos.checkAccess(session, 0);

            // caracteres prohibidos
            idUsuario = Util.sanitize(idUsuario);

            // Ahora se le asigna
            executeUpdate(session, "UPDATE Usuario SET idPerfilImpresion=" + idPerfil + " WHERE nick=?", idUsuario);
            // A nick that matches no Usuario row updates nothing, and no error is raised.
            DbHelper.end(session);
        } catch (Exception e) {
            throw DbHelper.wrap(session, e);
        }
    }

    /**
     * Returns a Vector of PrintProfile objects, not bare ids. It selects the ids that match the
     * filter, ordered by Nombre, and loads each one through loadProfile, which runs one more query
     * per row while this result set is still open.
     */
    static Vector listProfileIds(DbSession session, int filter) throws SQLException {
        Statement st = DbHelper.createStatement(session);
        String where = "";
        if (filter == Constantes.FILTRO_VIGENTES) {
            where += "WHERE Inactivo=0 ";
        } else if (filter == Constantes.FILTRO_INACTIVOS) {
            where += "WHERE Inactivo=1 ";
        }

        // With FILTRO_VIGENTES the query is "SELECT id FROM PerfilImpresion WHERE Inactivo=0 ORDER
        // BY Nombre". Any value other than the two known filters lists every profile.
        ResultSet rs = st.executeQuery("SELECT id FROM PerfilImpresion " + where + "ORDER BY Nombre");
        Vector perfiles = new Vector();
        while (rs.next()) {
            perfiles.add(PrintProfileService.loadProfile(session, rs.getInt("Id")));
        }
        st.close();
        return perfiles;
    }

    public DataTable listProfileTable(DbSession session, int filter) throws AppException {
        try {
            DbHelper.beginReadOnly(session);
            Permisos.checkAccess(session, 0);

            // The table work is delegated to loadProfileTable, so this method only adds the
            // read-only scope and the access check.
            DataTable contentTable = PrintProfileService.loadProfileTable(session, filter);
            DbHelper.end(session);
            return contentTable;
        } catch (Exception e) {
            throw DbHelper.wrap(session, e);
        }
    }

    /**
     * Builds the table row by row rather than through DbHelper.queryTable. Each row holds three
     * values, [id, Sucursal nombre, profile nombre], against two named columns.
     */
    static DataTable loadProfileTable(DbSession session, int filter) throws SQLException {
        DataTable datos;
        String[] cols = { "Sucursal", "Nombre" };
        datos = new DataTable(cols);

        Statement st = DbHelper.createStatement(session);
        String where = "";
        // The filter text starts with AND because the join condition already opened the WHERE
        // clause. For example, FILTRO_INACTIVOS gives "... WHERE a.idSucursal=b.id AND
        // a.Inactivo=1 ORDER BY B_NOMBRE, A_NOMBRE".
        if (filter == Constantes.FILTRO_VIGENTES) {
            where += "AND a.Inactivo=0 ";
        } else if (filter == Constantes.FILTRO_INACTIVOS) {
            where += "AND a.Inactivo=1 ";
        }

        // The inner join on a.idSucursal=b.id leaves out any profile whose idSucursal matches no
        // Sucursal row, including a NULL idSucursal. The aliases separate the two nombre columns,
        // which share a name.
        ResultSet perf = st.executeQuery("SELECT a.id, b.nombre AS B_NOMBRE, a.nombre AS A_NOMBRE FROM PerfilImpresion a, Sucursal b WHERE " + "a.idSucursal=b.id "
                + where + "ORDER BY B_NOMBRE, A_NOMBRE");
        while (perf.next()) {
            Vector row = new Vector();
            row.add(Integer.valueOf(perf.getInt("id")));
            row.add(perf.getString("B_NOMBRE"));
            row.add(perf.getString("A_NOMBRE"));
            datos.addRow(row);
        }
        // The first value of each row, the profile id, is set as the key under the name "Id".
        datos.setKey(0, "Id");
        st.close();

        return datos;
    }

    public PrintProfile getDefaultProfile(DbSession session) throws AppException {
        try {
            DbHelper.beginReadOnly(session);
            Permisos.checkAccess(session, 0);

            // When no profile is flagged, findDefaultProfileId returns -1. loadProfile then finds
            // no row with that id and the caller receives null.
            int id = PrintProfileService.findDefaultProfileId(session);
            PrintProfile p = PrintProfileService.loadProfile(session, id);
            DbHelper.end(session);
            return p;
        } catch (Exception e) {
            throw DbHelper.wrap(session, e);
        }
    }

    public PrintProfile getProfile(DbSession session, int idPerfil) throws AppException {
        try {
            DbHelper.beginReadOnly(session);
            Permisos.checkAccess(session, 0);

            PrintProfile p = PrintProfileService.loadProfile(session, idPerfil);
            DbHelper.end(session);
            return p;
        } catch (Exception e) {
            throw DbHelper.wrap(session, e);
        }
    }

    /**
     * Runs inside the caller's scope and returns null when the id has no row. Otherwise it copies
     * each column onto the PrintProfile. Because JDBC getInt returns 0 for SQL NULL, an empty
     * printer column reads back as 0.
     */
    static PrintProfile loadProfile(DbSession session, int id) throws SQLException {
        Statement st = DbHelper.createStatement(session);
        ResultSet qUnPerf = st.executeQuery("SELECT * FROM PerfilImpresion WHERE id=" + id);
        if (!qUnPerf.next()) {
            st.close();
            return null;
        }
        PrintProfile p = new PrintProfile();
        p.id = id;
        p.nombre = qUnPerf.getString("nombre");
        p.idImpresoraF = qUnPerf.getInt("idImpresoraF");
        p.idImpresoraFEX = qUnPerf.getInt("idImpresoraFEX");
        p.idImpresoraG = qUnPerf.getInt("idImpresoraG");
        p.idImpresoraNC = qUnPerf.getInt("idImpresoraNC");
        p.idImpresoraND = qUnPerf.getInt("idImpresoraND");
        p.idImpresoraB = qUnPerf.getInt("idImpresoraB");
        p.idImpresoraBEX = qUnPerf.getInt("idImpresoraBEX");
        p.idImpresoraBTA = qUnPerf.getInt("idImpresoraBTA");
        p.idImpresoraFC = qUnPerf.getInt("idImpresoraFC");
        p.idImpresoraLC = qUnPerf.getInt("idImpresoraLC");
        p.idImpresoraLV = qUnPerf.getInt("idImpresoraLV");
        p.idImpresoraOD = qUnPerf.getInt("idImpresoraOD");
        p.idImpresoraOtros = qUnPerf.getInt("idImpresoraOtros");
        p.preguntarF = qUnPerf.getInt("preguntarF");
        p.preguntarFEX = qUnPerf.getInt("preguntarFEX");
        p.preguntarG = qUnPerf.getInt("preguntarG");
        p.preguntarNC = qUnPerf.getInt("preguntarNC");
        p.preguntarND = qUnPerf.getInt("preguntarND");
        p.preguntarB = qUnPerf.getInt("preguntarB");
        p.preguntarBTA = qUnPerf.getInt("preguntarBTA");
        p.preguntarBEX = qUnPerf.getInt("preguntarBEX");

        // Electronicos
        p.idImpresoraFE = qUnPerf.getInt("idImpresoraFE");
        p.idImpresoraFEXE = qUnPerf.getInt("idImpresoraFEXE");
        p.idImpresoraGE = qUnPerf.getInt("idImpresoraGE");
        p.idImpresoraNCE = qUnPerf.getInt("idImpresoraNCE");
        p.idImpresoraNDE = qUnPerf.getInt("idImpresoraNDE");
        p.idImpresoraBE = qUnPerf.getInt("idImpresoraBE");
        p.idImpresoraBEXE = qUnPerf.getInt("idImpresoraBEXE");
        p.preguntarFE = qUnPerf.getInt("preguntarFE");
        p.preguntarFEXE = qUnPerf.getInt("preguntarFEXE");
        p.preguntarGE = qUnPerf.getInt("preguntarGE");
        p.preguntarNCE = qUnPerf.getInt("preguntarNCE");
        p.preguntarNDE = qUnPerf.getInt("preguntarNDE");
        p.preguntarBE = qUnPerf.getInt("preguntarBE");
        p.preguntarBEXE = qUnPerf.getInt("preguntarBEXE");

        p.preguntarFC = qUnPerf.getInt("preguntarFC");
        p.preguntarLC = qUnPerf.getInt("preguntarLC");
        p.preguntarLV = qUnPerf.getInt("preguntarLV");
        p.preguntarOD = qUnPerf.getInt("preguntarOD");
        p.preguntarOtros = qUnPerf.getInt("preguntarOtros");
        p.inactivo = qUnPerf.getInt("inactivo");

        p.idSucursal = qUnPerf.getInt("idSucursal");

        // por defecto para usuarios
        p.porDefectoUsuariosNuevos = qUnPerf.getInt("porDefectoUsuariosNuevos");

        st.close();
        return p;
    }

    /**
     * Returns the id of the first row with porDefectoUsuariosNuevos=1, or -1 when none has it. The
     * query has no ORDER BY, so if several rows are flagged the database decides which one comes
     * back.
     */
    static int findDefaultProfileId(DbSession session) throws SQLException {
        // encuentra el perfil por defecto para un usuario nuevo
        Statement st = DbHelper.createStatement(session);
        ResultSet rs = st.executeQuery("SELECT id FROM PerfilImpresion WHERE porDefectoUsuariosNuevos=1");
        if (!rs.next()) {
            st.close();
            return -1;
        }
        int id = rs.getInt("id");
        st.close();
        return id;
    }

    /**
     * Binds params in order to the ? placeholders and reports whether any row comes back. The
     * statement is closed in finally even when binding or execution throws.
     */
    private static boolean queryExists(DbSession session, String sql, Object... params) throws SQLException {
        PreparedStatement ps = DbHelper.connection(session).prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ResultSet rs = ps.executeQuery();
            return rs.next();
        } finally {
            ps.close();
        }
    }

    /**
     * Binds params the same way as queryExists and runs the statement as DML. The row count is
     * ignored.
     */
    private static void executeUpdate(DbSession session, String sql, Object... params) throws SQLException {
        PreparedStatement ps = DbHelper.connection(session).prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    public void updateProfile(DbSession session, PrintProfile p) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.checkAccess(session, 0);
            p.validate();

            // The name must be unique among the other profiles. Id<> leaves out the row being
            // saved, so keeping its own name passes.
            if (queryExists(session, "SELECT * FROM PerfilImpresion WHERE Nombre=? AND Id<>" + p.id, p.nombre)) {
                throw new AppException("YA EXISTE otro Perfil de Impresión con ese NOMBRE. No se puede modificar.");
            }

            // se tomará en cuenta quitar el perfil por defecto de otro...
            if (p.porDefectoUsuariosNuevos == 1) {
                // ponerlo en cero a todos
                DbHelper.execute(session, "UPDATE PerfilImpresion SET porDefectoUsuariosNuevos=0");
            } else {
                // verificar que exista otro perfil por defecto
                if (!DbHelper.exists(session, "SELECT id FROM PerfilImpresion WHERE porDefectoUsuariosNuevos=1 AND id<>" + p.id)) {
                    // Reached when the profile is saved with the marker set to 0 and no other row
                    // holds it. For example, with profile 1 flagged and profile 2 not, saving 1
                    // with 0 is refused, while saving 2 with 0 passes because 1 still holds the
                    // marker.
                    throw new AppException("Debe dejarlo como por defecto, pues debe existir algún perfil de impresión por defecto en todo momento.");
                }
            }

            // When the marker is 1, the blanket reset above runs first, and this write then sets
            // it on p.id alone; both happen in the same write scope and are committed together.
            // Only nombre is bound. Printer ids and idSucursal go through SqlFormat.toSql, and the
            // preguntar flags, inactivo and the marker are written as plain integers.
            executeUpdate(
                            session,
                            "UPDATE PerfilImpresion SET nombre=?, idImpresoraF=" + SqlFormat.toSql(p.idImpresoraF) + ", idImpresoraFEX="
                                    + SqlFormat.toSql(p.idImpresoraFEX) + ", idImpresoraG=" + SqlFormat.toSql(p.idImpresoraG) + ", idImpresoraNC="
                                    + SqlFormat.toSql(p.idImpresoraNC) + ", idImpresoraND=" + SqlFormat.toSql(p.idImpresoraND) + ", idImpresoraB="
                                    + SqlFormat.toSql(p.idImpresoraB) + ", idImpresoraBTA=" + SqlFormat.toSql(p.idImpresoraBTA) + ", idImpresoraBEX="
                                    + SqlFormat.toSql(p.idImpresoraBEX) + ", idImpresoraFC=" + SqlFormat.toSql(p.idImpresoraFC) + ", idImpresoraLC="
                                    + SqlFormat.toSql(p.idImpresoraLC) + ", idImpresoraLV=" + SqlFormat.toSql(p.idImpresoraLV) + ", idImpresoraOD="
                                    + SqlFormat.toSql(p.idImpresoraOD) + ", idImpresoraOtros=" + SqlFormat.toSql(p.idImpresoraOtros) + ", " + "preguntarF="
                                    + p.preguntarF + ", preguntarOD=" + p.preguntarOD + ", " + "preguntarFEX=" + p.preguntarFEX + ", preguntarG="
                                    + p.preguntarG + ", " + "preguntarNC=" + p.preguntarNC + ", preguntarND=" + p.preguntarND + ", " + "preguntarB="
                                    + p.preguntarB + ", preguntarBTA=" + p.preguntarBTA + ", preguntarBEX=" + p.preguntarBEX + ", " + "idImpresoraFE="
                                    + SqlFormat.toSql(p.idImpresoraFE) + ", " + "idImpresoraFEXE=" + SqlFormat.toSql(p.idImpresoraFEXE) + ", idImpresoraGE="
                                    + SqlFormat.toSql(p.idImpresoraGE) + ", " + "idImpresoraNCE=" + SqlFormat.toSql(p.idImpresoraNCE) + ", idImpresoraNDE="
                                    + SqlFormat.toSql(p.idImpresoraNDE) + ", " + "idImpresoraBE=" + SqlFormat.toSql(p.idImpresoraBE) + ", idImpresoraBEXE="
                                    + SqlFormat.toSql(p.idImpresoraBEXE) + ", " + "preguntarFE=" + p.preguntarFE + ", preguntarFEXE=" + p.preguntarFEXE + ", "
                                    + "preguntarGE=" + p.preguntarGE + ", preguntarNCE=" + p.preguntarNCE + ", " + "preguntarNDE=" + p.preguntarNDE
                                    + ", preguntarBE=" + p.preguntarBE + ", " + "preguntarBEXE=" + p.preguntarBEXE + ", " + "preguntarFC=" + p.preguntarFC
                                    + ", preguntarLC=" + p.preguntarLC + ", " + "preguntarLV=" + p.preguntarLV + ", preguntarOtros=" + p.preguntarOtros
                                    + ", " + "inactivo=" + p.inactivo + ", idSucursal=" + SqlFormat.toSql(p.idSucursal) + ", " + "porDefectoUsuariosNuevos="
                                    + p.porDefectoUsuariosNuevos + " " + "WHERE id=" + p.id, p.nombre);
            // The commit covers both the marker reset and the profile update, so a failure in
            // either one leaves neither committed.
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.wrap(session, e);
        }
    }

    public int addProfile(DbSession session, PrintProfile p) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.checkAccess(session, 0);
            p.validate();

            // insertProfile performs the duplicate-name check and the marker reset, so only
            // validation happens here before the insert.
            int id = insertProfile(session, p);
            DbHelper.commit(session);
            return id;
        } catch (Exception e) {
            throw DbHelper.wrap(session, e);
        }
    }

    /**
     * Draws the new id first and writes it into p.id, so the caller's object gets a new id even
     * when the name check then throws. The name check has no id exclusion because the row does not
     * exist yet.
     */
    static int insertProfile(DbSession session, PrintProfile p) throws AppException, SQLException {
        p.id = DbHelper.nextId(session, "PerfilImpresion");

        if (queryExists(session, "SELECT * FROM PerfilImpresion WHERE Nombre=?", p.nombre)) {
            throw new AppException("YA EXISTE un Perfil de Impresión con ese NOMBRE. No se puede agregar.");
        }

        // se tomará en cuenta quitar el perfil por defecto de otro...
        if (p.porDefectoUsuariosNuevos == 1) {
            // ponerlo en cero a todos
            DbHelper.execute(session, "UPDATE PerfilImpresion SET porDefectoUsuariosNuevos=0");
        }

        // The VALUES list matches the column list position by position, so any column added to one
        // list must go in at the same place in the other. Only nombre is bound; every other value
        // is built into the SQL text.
        executeUpdate(
                        session,
                        "INSERT INTO PerfilImpresion (id, nombre, idImpresoraF, idImpresoraFEX, idImpresoraG, idImpresoraNC, idImpresoraND, "
                                + "idImpresoraB, idImpresoraBTA, idImpresoraBEX, idImpresoraFC, idImpresoraLC, idImpresoraLV, idImpresoraOD, "
                                + "idImpresoraOtros, preguntarF, preguntarFEX, preguntarG, preguntarNC, preguntarND, preguntarB, preguntarBTA, "
                                + "preguntarBEX, preguntarFC, preguntarLC, preguntarLV, preguntarOD, preguntarOtros, " + "idImpresoraFE, idImpresoraFEXE, "
                                + "idImpresoraGE, idImpresoraNCE, idImpresoraNDE, " + "idImpresoraBE, idImpresoraBEXE, " + "preguntarFE, preguntarFEXE, "
                                + "preguntarGE, preguntarNCE, preguntarNDE, " + "preguntarBE, preguntarBEXE, "
                                + "inactivo, idSucursal, porDefectoUsuariosNuevos) VALUES (" + p.id + ", ?, "
                                + SqlFormat.toSql(p.idImpresoraF) + ", " + SqlFormat.toSql(p.idImpresoraFEX) + ", " + SqlFormat.toSql(p.idImpresoraG) + ", "
                                + SqlFormat.toSql(p.idImpresoraNC) + ", " + SqlFormat.toSql(p.idImpresoraND) + ", " + SqlFormat.toSql(p.idImpresoraB) + ", "
                                + SqlFormat.toSql(p.idImpresoraBTA) + ", " + SqlFormat.toSql(p.idImpresoraBEX) + ", " + SqlFormat.toSql(p.idImpresoraFC) + ", "
                                + SqlFormat.toSql(p.idImpresoraLC) + ", " + SqlFormat.toSql(p.idImpresoraLV) + ", " + SqlFormat.toSql(p.idImpresoraOD) + ", "
                                + SqlFormat.toSql(p.idImpresoraOtros) + ", " + p.preguntarF + ", " + p.preguntarFEX + ", " + p.preguntarG + ", "
                                + p.preguntarNC + ", " + p.preguntarND + ", " + p.preguntarB + ", " + p.preguntarBTA + ", " + p.preguntarBEX + ", "
                                + p.preguntarFC + ", " + p.preguntarLC + ", " + p.preguntarLV + ", " + p.preguntarOD + ", " + p.preguntarOtros + ", " + SqlFormat
                                        .toSql(p.idImpresoraFE) + ", " + SqlFormat.toSql(p.idImpresoraFEXE) + ", " + SqlFormat.toSql(p.idImpresoraGE) + ", "
                                + SqlFormat.toSql(p.idImpresoraNCE) + ", " + SqlFormat.toSql(p.idImpresoraNDE) + ", " + SqlFormat.toSql(p.idImpresoraBE) + ", "
                                + SqlFormat.toSql(p.idImpresoraBEXE) + ", " + p.preguntarFE + ", " + p.preguntarFEXE + ", " + p.preguntarGE + ", "
                                + p.preguntarNCE + ", " + p.preguntarNDE + ", " + p.preguntarBE + ", " + p.preguntarBEXE + ", " + p.inactivo + ", "
                                + SqlFormat.toSql(p.idSucursal) + ", " + p.porDefectoUsuariosNuevos + ")", p.nombre);

        // The id returned is the one drawn from nextId, which is also left in p.id.
        return p.id;
    }

    public void deleteProfile(DbSession session, int idPerfil) throws AppException {
        try {
            // Opened with begin and closed with end, as assignPrintProfile is, rather than with
            // the beginWrite and commit pair the other writers use.
            DbHelper.begin(session);
            Permisos.checkAccess(session, 0);

            // validación, si solo hay uno
            DataTable t = DbHelper.queryTable(session, "SELECT id FROM PerfilImpresion");
            // The check counts every profile, so when exactly one row is left the delete is
            // refused. With zero rows the count is 0, the check passes, and the DELETE removes
            // nothing.
            if (t.rowCount() == 1) {
                throw new AppException("Es el único perfil guardado. No se puede eliminar.");
            }

            // validación, si es por defecto
            if (DbHelper.exists(session, "SELECT id FROM PerfilImpresion WHERE id=" + idPerfil + " AND porDefectoUsuariosNuevos=1")) {
                throw new AppException("El perfil se está usando como el por defecto para usuarios nuevos.\nNo se puede eliminar sin dejar otro primero como por defecto.");
            }

            // elimina
            DbHelper.execute(session, "DELETE FROM PerfilImpresion WHERE Id=" + idPerfil);

            // An idPerfil with no PerfilImpresion row passes both checks, the DELETE removes
            // nothing, and the scope ends normally.
            DbHelper.end(session);
        } catch (Exception e) {
            throw DbHelper.wrap(session, e);
        }
    }
}
