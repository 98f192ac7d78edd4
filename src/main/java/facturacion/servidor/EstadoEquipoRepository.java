/*
 * Reads and maintains the rows of table EstadoEquipoC (Id, Nombre, Inactivo) as EstadoEquipo
 * objects. Each public method opens a session through DbHelper (abrirSesionConsulta for reads,
 * abrirSesion for writes), checks Permisos.verificar(session, 0), does its work, closes the
 * session and, on any exception, rethrows what DbHelper.manejarError returns for that session. The
 * static consultar methods run on a session that is already open, so other classes in the package
 * can call them inside their own session. Writes bind the name through the two private helpers,
 * while ids and flags are concatenated into the SQL text.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import facturacion.ent.EstadoEquipo;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

// Repositorio del agregado EstadoEquipo.
public class EstadoEquipoRepository {

    public Vector listarEstados(DbSession session, int filtro) throws AppException {
        try {
            DbHelper.abrirSesionConsulta(session);
            Permisos.verificar(session, 0);
            Vector estados = consultarEstados(session, filtro);
            // cerrarSesion is reached only when the query succeeds; on failure the catch hands the
            // still-open session to manejarError instead.
            DbHelper.cerrarSesion(session);
            return estados;
        } catch (Exception e) {
            throw DbHelper.manejarError(session, e);
        }
    }

    /**
     * Returns a Vector of EstadoEquipo ordered by Nombre. Any filtro other than SIN_INACTIVOS or
     * SOLO_INACTIVOS adds no WHERE clause, so every row comes back. For example, SIN_INACTIVOS
     * gives "SELECT * FROM EstadoEquipoC WHERE Inactivo=0 ORDER BY Nombre". The trailing space in
     * each fragment keeps the clauses apart.
     */
    static Vector consultarEstados(DbSession session, int filtro) throws SQLException {
        Statement stmt = DbHelper.crearStatement(session);
        String s = "SELECT * FROM EstadoEquipoC ";
        if (filtro == DocumentType.SIN_INACTIVOS) {
            s += "WHERE Inactivo=0 ";
        } else if (filtro == DocumentType.SOLO_INACTIVOS) {
            s += "WHERE Inactivo=1 ";
        }
        ResultSet rs = stmt.executeQuery(s + "ORDER BY Nombre");
        Vector v = new Vector();
        while (rs.next()) {
            EstadoEquipo e = new EstadoEquipo();
            e.id = rs.getInt("Id");
            e.nombre = rs.getString("Nombre");
            e.inactivo = rs.getInt("Inactivo");
            v.add(e);
        }
        stmt.close();
        return v;
    }

    /**
     * Returns null when no row has that Id. The statement and the session are closed on both the
     * found and the not-found path.
     */
    public EstadoEquipo getEstado(DbSession session, int id) throws AppException {
        try {
            DbHelper.abrirSesionConsulta(session);
            Permisos.verificar(session, 0);
            Statement stmt = DbHelper.crearStatement(session);
            ResultSet rs = stmt.executeQuery("SELECT * FROM EstadoEquipoC WHERE Id=" + id);        
            if (!rs.next()) {
                stmt.close();
                DbHelper.cerrarSesion(session);
                return null;
            }
            EstadoEquipo e = new EstadoEquipo();
            e.id = rs.getInt("Id");
            e.nombre = rs.getString("Nombre");
            e.inactivo = rs.getInt("Inactivo");
            stmt.close();
            DbHelper.cerrarSesion(session);
            return e;
        } catch (Exception e) {
            throw DbHelper.manejarError(session, e);
        }
    }

    /**
     * Opens its own session around consultarNombreEstado and passes on that method's null when the
     * id does not exist.
     */
    public String getNombreEstado(DbSession session, int idEstado) throws AppException {
        try {
            DbHelper.abrirSesionConsulta(session);
            Permisos.verificar(session, 0);
            String nombre = consultarNombreEstado(session, idEstado);
            DbHelper.cerrarSesion(session);
            return nombre;
        } catch (Exception e) {
            throw DbHelper.manejarError(session, e);
        }
    }

    /**
     * Reads only the Nombre column; null means no row with that Id.
     */
    static String consultarNombreEstado(DbSession session, int idEstado) throws SQLException {
        Statement stmt = DbHelper.crearStatement(session);
        ResultSet rs = stmt.executeQuery("SELECT Nombre FROM EstadoEquipoC WHERE Id=" + idEstado);
        if (!rs.next()) {
            stmt.close();
            return null;
        }
        String nombreEstado = rs.getString("Nombre");
        stmt.close();
        return nombreEstado;
    }

    /**
     * The new id is taken from siguienteId before the duplicate check, so e.id is already
     * overwritten even when the name check throws. On success the same id is returned and stays in
     * e.id.
     */
    public int agregarEstado(DbSession session, EstadoEquipo e) throws AppException {
        try {
            DbHelper.abrirSesion(session);
            Permisos.verificar(session, 0);
            e.validar();
            e.id = DbHelper.siguienteId(session, "EstadoEquipoC");
            // Validar que no hallan dos estados con un mismo nombre.
            if (consultarExiste(session, "SELECT * FROM EstadoEquipoC WHERE Nombre=?", e.nombre)) {
                throw new AppException("YA EXISTE otro estado con ese NOMBRE. No se puede agregar.");    
            }
            ejecutarConValores(session, "INSERT INTO EstadoEquipoC (Id, Nombre, Inactivo) VALUES ("
                    + e.id + ",?," + e.inactivo + ")", e.nombre);
            DbHelper.cerrarSesion(session);            
            return e.id;
        } catch (Exception ex) {
            throw DbHelper.manejarError(session, ex);
        }
    }

    /**
     * Excluding the row's own Id lets a state be saved with its current name. For example,
     * renaming id 3 to a name held by id 5 throws, while saving id 3 unchanged passes.
     */
    public void modificarEstado(DbSession session, EstadoEquipo e) throws AppException {
        try {
            DbHelper.abrirSesion(session);
            Permisos.verificar(session, 0);
            e.validar();
            // Validar que no hallan dos estados con un mismo nombre.
            if (consultarExiste(session, "SELECT * FROM EstadoEquipoC WHERE Nombre=?"
                    + " AND Id<>" + e.id, e.nombre)) {
                throw new AppException("YA EXISTE otro Estado con ese NOMBRE. No se puede modificar.");   
            }
            ejecutarConValores(session, "UPDATE EstadoEquipoC SET Nombre=?, "
                    + "Inactivo=" + e.inactivo + " WHERE Id=" + e.id, e.nombre);
            DbHelper.cerrarSesion(session);
        } catch (Exception ex) {
            throw DbHelper.manejarError(session, ex);
        }
    }

    /**
     * Deletion is refused while IngresoEquipoC still references the state, and also when
     * DetalleHEC holds a historical reference. Only when both checks find nothing is the
     * EstadoEquipoC row deleted.
     */
    public void eliminarEstado(DbSession session, int id) throws AppException {
        try {
            DbHelper.abrirSesion(session);
            Permisos.verificar(session, 0);
            if (DbHelper.existe(session, "SELECT * FROM IngresoEquipoC WHERE IdEstado=" + id)) {
                throw new AppException("Hay equipos asociados a este estado. No se puede eliminar.");
            }
            if (DbHelper.existe(session, "SELECT * FROM DetalleHEC WHERE IdEstado=" + id)) {
                throw new AppException("Existen equipos alguna vez asociados a este estado. No se puede eliminar.");
            }
            DbHelper.ejecutar(session, "DELETE FROM EstadoEquipoC WHERE Id=" + id);
            DbHelper.cerrarSesion(session);
        } catch (Exception e) {
            throw DbHelper.manejarError(session, e);
        }
    }

    /**
     * Binds each value to the ? placeholders in order, starting at index 1 as JDBC requires.
     * Returns true as soon as the query yields at least one row. The finally block closes the
     * statement on success and on error, which also closes its result set.
     */
    private static boolean consultarExiste(DbSession session, String sql, String... valores) throws SQLException {
        PreparedStatement ps = DbHelper.getConexion(session).prepareStatement(sql);
        try {
            for (int i = 0; i < valores.length; i++) {
                ps.setString(i + 1, valores[i]);
            }
            ResultSet rs = ps.executeQuery();
            return rs.next();
        } finally {
            ps.close();
        }
    }

    /**
     * Binds the values in the same way as consultarExiste and runs the update. The affected row
     * count is not checked.
     */
    private static void ejecutarConValores(DbSession session, String sql, String... valores) throws SQLException {
        PreparedStatement ps = DbHelper.getConexion(session).prepareStatement(sql);
        try {
            for (int i = 0; i < valores.length; i++) {
                ps.setString(i + 1, valores[i]);
            }
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }
}
