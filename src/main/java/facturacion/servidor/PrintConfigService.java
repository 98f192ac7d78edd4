/*
 * Stores and loads label print layouts in ConfigImpCB as PrintConfig objects, covering grid size,
 * positions, font sizes, bold flags, extra texts, dpi and margins. Public methods bracket the work
 * with DbHelper read or write calls on the session and pass any exception through
 * DbHelper.wrapException. Static helpers run the SQL on the session's connection. A PorDefecto
 * flag marks the default layout: insert and update clear it across the table before writing a row
 * that has it set, and delete refuses the flagged row. add and update check names against existing
 * rows with a bound parameter before writing.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.PrintConfig;

/**
 * Servicio CRUD de configuraciones de impresión de códigos de barra.
 */
public class PrintConfigService {

    /**
     * Runs no Permisos check and returns the reduced rows built by queryAll.
     */
    public Vector listAll(DbSession session) throws AppException {
        try {
            DbHelper.beginRead(session);
            Vector configs = queryAll(session);
            DbHelper.endRead(session);
            return configs;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    /**
     * Fills only Id, PorDefecto, Nombre, nFilas and nCols, which is enough for a list sorted by
     * Nombre; findById loads every column. An empty table yields an empty Vector.
     */
    static Vector queryAll(DbSession session) throws SQLException {
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery(
            "SELECT * FROM ConfigImpCB ORDER BY Nombre");
        Vector configs = new Vector();
        while (rs.next()) {
            PrintConfig cb = new PrintConfig();
            cb.id = rs.getInt("Id");
            cb.porDefecto = rs.getInt("PorDefecto");
            cb.nombre = rs.getString("Nombre");
            cb.nFilas = rs.getInt("nFilas");
            cb.nCols = rs.getInt("nCols");
            configs.add(cb);
        }
        stmt.close();
        return configs;
    }

    public PrintConfig findById(DbSession session, int id) throws AppException {
        try {
            DbHelper.beginRead(session);
            PrintConfig cb = queryById(session, id);
            DbHelper.endRead(session);
            return cb;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    /**
     * Returns null when no row has the id. The positions and sizes from primeraX through espacioY
     * are read as BigDecimal; porteX, porteY, the font sizes and the bold flags are read as ints.
     */
    static PrintConfig queryById(DbSession session, int id)
            throws SQLException {
        PrintConfig cb = null;
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery(
            "SELECT * FROM ConfigImpCB WHERE id=" + id + "");
        if (rs.next()) {
            cb = new PrintConfig();
            cb.id = rs.getInt("id");
            cb.porDefecto = rs.getInt("porDefecto");
            cb.nombre = rs.getString("nombre");
            cb.porteX = rs.getInt("porteX");
            cb.porteY = rs.getInt("porteY");
            cb.primeraX = rs.getBigDecimal("primeraX");
            cb.primeraY = rs.getBigDecimal("primeraY");
            cb.porteEtiqX = rs.getBigDecimal("porteEtiqX");
            cb.porteEtiqY = rs.getBigDecimal("porteEtiqY");
            cb.espacioX = rs.getBigDecimal("espacioX");
            cb.espacioY = rs.getBigDecimal("espacioY");
            cb.nFilas = rs.getInt("nFilas");
            cb.nCols = rs.getInt("nCols");
            cb.imprimirBarras = rs.getInt("imprimirBarras");
            cb.nFilasDescripcion = rs.getInt("nFilasDescripcion");
            cb.textoAdic1 = rs.getString("textoAdic1");
            cb.textoAdic2 = rs.getString("textoAdic2");
            cb.textoAdic3 = rs.getString("textoAdic3");
            cb.porteLetraCodigo = rs.getInt("porteLetraCodigo");
            cb.porteLetraDescripcion = rs.getInt("porteLetraDescripcion");
            cb.porteLetraAdic1 = rs.getInt("porteLetraAdic1");
            cb.porteLetraAdic2 = rs.getInt("porteLetraAdic2");
            cb.porteLetraAdic3 = rs.getInt("porteLetraAdic3");
            cb.enNegritaCodigo = rs.getInt("enNegritaCodigo");
            cb.enNegritaDescripcion = rs.getInt("enNegritaDescripcion");
            cb.enNegritaAdic1 = rs.getInt("enNegritaAdic1");
            cb.enNegritaAdic2 = rs.getInt("enNegritaAdic2");
            cb.enNegritaAdic3 = rs.getInt("enNegritaAdic3");
            cb.dpi = rs.getInt("dpi");
            cb.margenIzq = rs.getInt("margenIzq");
            cb.margenDer = rs.getInt("margenDer");
        }
        stmt.close();
        return cb;
    }

    /**
     * Looks up the Id of the row with PorDefecto=1, closes that statement, and then loads the full
     * layout through queryById inside the same read.
     */
    public PrintConfig findDefault(DbSession session) throws AppException {
        try {
            DbHelper.beginRead(session);
            Statement stmt = DbHelper.createStatement(session);
            ResultSet rs = stmt.executeQuery(
                "SELECT Id FROM ConfigImpCB WHERE PorDefecto=1");
            rs.next();
            int id = rs.getInt("Id");
            stmt.close();
            PrintConfig cb = queryById(session, id);
            DbHelper.endRead(session);
            return cb;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    /**
     * A layout whose Nombre equals an existing one stops here with an AppException, before any id
     * is taken or row written.
     */
    public int add(DbSession session, PrintConfig config) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.requireAccess(session, 0);
            if (existsByName(session,
                    "SELECT * FROM ConfigImpCB WHERE Nombre=?",
                    config.nombre)) {
                throw new AppException(
                    "Ya existe una config. con ese nombre. No se puede agregar.");
            }
            int id = insert(session, config);
            DbHelper.commit(session);
            return id;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    /**
     * Binds nombre as parameter 1 of the given SQL, so the SQL must hold exactly one placeholder.
     * It returns true when at least one row matches, and the finally block closes the statement on
     * every path.
     */
    private static boolean existsByName(DbSession session, String sql,
            String nombre) throws SQLException {
        PreparedStatement stmt =
            DbHelper.getConnection(session).prepareStatement(sql);
        try {
            stmt.setString(1, nombre);
            ResultSet rs = stmt.executeQuery();
            return rs.next();
        } finally {
            stmt.close();
        }
    }

    /**
     * Takes the next id from DbHelper.nextId and stores it in cb.id before inserting. If
     * porDefecto is 1, it first sets PorDefecto=0 on every row, so the new row becomes the only
     * default.
     */
    static int insert(DbSession session, PrintConfig cb) throws SQLException {
        cb.id = DbHelper.nextId(session, "ConfigImpCB");
        if (cb.porDefecto == 1) {
            DbHelper.executeUpdate(session,
                "UPDATE ConfigImpCB SET PorDefecto=0");
        }
        // BigDecimal fields are joined into the SQL in their string form, with the other numbers.
        // nombre and the three extra texts are bound as parameters 1 to 4, in the order their
        // placeholders appear.
        PreparedStatement stmt = DbHelper.getConnection(session).prepareStatement(
            "INSERT INTO ConfigImpCB (id, nombre, porteX, porteY, "
            + "primeraX, primeraY, porteEtiqX, porteEtiqY, espacioX, "
            + "espacioY, nFilas, nCols, porDefecto, imprimirBarras, "
            + "nFilasDescripcion, textoAdic1, textoAdic2, textoAdic3, "
            + "porteLetraCodigo, porteLetraDescripcion, porteLetraAdic1, "
            + "porteLetraAdic2, porteLetraAdic3, enNegritaCodigo, "
            + "enNegritaDescripcion, enNegritaAdic1, enNegritaAdic2, "
            + "enNegritaAdic3, dpi, margenIzq, margenDer) VALUES ("
            + cb.id + ", ?, "
            + cb.porteX + ", " + cb.porteY + ", "
            + cb.primeraX + ", " + cb.primeraY + ""
            + ", " + cb.porteEtiqX + ", " + cb.porteEtiqY + ", "
            + cb.espacioX + ", " + cb.espacioY + "" + ", " + cb.nFilas
            + ", " + cb.nCols + ", " + cb.porDefecto + ", "
            + cb.imprimirBarras + ", " + cb.nFilasDescripcion + ", "
            + "?, ?"
            + ", ?, "
            + cb.porteLetraCodigo + ", " + cb.porteLetraDescripcion + ", "
            + cb.porteLetraAdic1 + ", " + cb.porteLetraAdic2 + ", "
            + cb.porteLetraAdic3 + ", " + cb.enNegritaCodigo + ", "
            + cb.enNegritaDescripcion + ", " + cb.enNegritaAdic1 + ", "
            + cb.enNegritaAdic2 + ", " + cb.enNegritaAdic3 + ", "
            + cb.dpi + ", " + cb.margenIzq + "," + cb.margenDer + ")");
        try {
            stmt.setString(1, cb.nombre);
            stmt.setString(2, cb.textoAdic1);
            stmt.setString(3, cb.textoAdic2);
            stmt.setString(4, cb.textoAdic3);
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
        return cb.id;
    }

    public void update(DbSession session, PrintConfig config) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.requireAccess(session, 0);
            // The duplicate check leaves out the row's own Id, so keeping the same name is
            // allowed. For example, renaming layout 5 to a name already used by layout 7 fails,
            // while saving layout 5 under its current name passes.
            if (existsByName(session,
                    "SELECT * FROM ConfigImpCB WHERE Nombre=? AND Id<>"
                    + config.id, config.nombre)) {
                throw new AppException(
                    "Ya existe otra config. con ese Nombre. No se puede modificar.");
            }
            // Clears all rows, and the UPDATE below sets this one again from config.
            if (config.porDefecto == 1) {
                DbHelper.executeUpdate(session,
                    "UPDATE ConfigImpCB SET PorDefecto=0");
            }
            // The id itself is not changed. Only the row whose id equals config.id is updated, and
            // if no row matches, the table stays as it was.
            PreparedStatement stmt = DbHelper.getConnection(session).prepareStatement(
                "UPDATE ConfigImpCB SET nombre=?, "
                + "porteX=" + config.porteX + ", "
                + "porteY=" + config.porteY + ", "
                + "primeraX=" + config.primeraX + ", "
                + "primeraY=" + config.primeraY + ", "
                + "porteEtiqX=" + config.porteEtiqX + ", "
                + "porteEtiqY=" + config.porteEtiqY + ", "
                + "espacioX=" + config.espacioX + ", "
                + "espacioY=" + config.espacioY + ", "
                + "nFilas=" + config.nFilas + ", "
                + "nCols=" + config.nCols + ", "
                + "porDefecto=" + config.porDefecto + ", "
                + "imprimirBarras=" + config.imprimirBarras + ", "
                + "nFilasDescripcion=" + config.nFilasDescripcion + ","
                + "textoAdic1=?, "
                + "textoAdic2=?, "
                + "textoAdic3=?, "
                + "porteLetraCodigo=" + config.porteLetraCodigo + ", "
                + "porteLetraDescripcion=" + config.porteLetraDescripcion
                + ", "
                + "porteLetraAdic1=" + config.porteLetraAdic1 + ", "
                + "porteLetraAdic2=" + config.porteLetraAdic2 + ", "
                + "porteLetraAdic3=" + config.porteLetraAdic3 + ", "
                + "enNegritaCodigo=" + config.enNegritaCodigo + ", "
                + "enNegritaDescripcion=" + config.enNegritaDescripcion
                + ", "
                + "enNegritaAdic1=" + config.enNegritaAdic1 + ", "
                + "enNegritaAdic2=" + config.enNegritaAdic2 + ", "
                + "enNegritaAdic3=" + config.enNegritaAdic3 + ", "
                + "dpi=" + config.dpi + ", "
                + "margenIzq=" + config.margenIzq + ", "
                + "margenDer=" + config.margenDer + " "
                + "WHERE id=" + config.id);
            try {
                stmt.setString(1, config.nombre);
                stmt.setString(2, config.textoAdic1);
                stmt.setString(3, config.textoAdic2);
                stmt.setString(4, config.textoAdic3);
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
            DbHelper.beginUpdate(session);
            Permisos.requireAccess(session, 0);
            // A layout flagged PorDefecto=1 cannot be deleted; another layout must be made the
            // default before this one can be deleted.
            if (DbHelper.exists(session,
                    "SELECT Id FROM ConfigImpCB WHERE Id=" + id
                    + " AND PorDefecto=1")) {
                throw new AppException(
                    "La config. está siendo usada como la por defecto, no se puede eliminar.");
            }
            DbHelper.executeUpdate(session,
                "DELETE FROM ConfigImpCB WHERE Id=" + id);
            DbHelper.endRead(session);
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }
}
