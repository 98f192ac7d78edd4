/*
 * Serves lookups and edits on the Comuna table and its AliasComuna names. Each public method
 * follows the same shape: a DbHelper open call (abrirLectura, abrir or abrirTransaccion), a
 * Permisos.verificar check with 0, the work, then DbHelper.cerrar or confirmar. Any exception goes
 * to DbHelper.manejarError, and the AppException it returns is rethrown. The package-level static
 * query methods do only the SQL on a session the caller has already opened, with no open,
 * permission check or close of their own. Rows map to PartyInfo objects with id, nombre and
 * idCiudad, and the name lookups return -1 when no Comuna matches.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.PartyInfo;
import reutil.Permisos;
import reutil.Util;

public class ComunaService {

    /**
     * Binds valor to the first ? of qry and reports whether at least one row comes back. The
     * statement is closed in finally, so it is released even when the query throws.
     */
    private static boolean existeNombre(DbSession dbs, String qry, String valor) throws SQLException {
        PreparedStatement ps = DbHelper.getConexion(dbs).prepareStatement(qry);
        try {
            ps.setString(1, valor);
            ResultSet rs = ps.executeQuery();
            return rs.next();
        } finally {
            ps.close();
        }
    }

    /**
     * Binds valor as parameter 1 of cmd and runs it as an update, discarding the row count. An
     * UPDATE that matches no row therefore passes silently; the statement is closed in finally
     * either way.
     */
    private static void ejecutarConNombre(DbSession dbs, String cmd, String valor) throws SQLException {
        PreparedStatement ps = DbHelper.getConexion(dbs).prepareStatement(cmd);
        try {
            ps.setString(1, valor);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * Returns a two-column table (id, nombre) of every Comuna with Id above 0, sorted by name.
     * tipoLista is never read, so every list type yields the same rows.
     */
    public DataTable listarComunas(DbSession dbs, int tipoLista) throws AppException {
        try {
            DbHelper.abrirLectura(dbs);
            Permisos.verificar(dbs, 0);

            Statement sql = DbHelper.crearStatement(dbs);
            String qry = "SELECT * FROM Comuna WHERE Id>0 ";
            qry = qry + " ORDER BY nombre";
            ResultSet rs = sql.executeQuery(qry);

            DataTable result = new DataTable();
            while (rs.next()) {
                Object[] row = new Object[2];
                row[0] = rs.getInt("id");
                row[1] = rs.getString("nombre");
                result.agregarFila(row);
            }
            // The statement is closed before DbHelper.cerrar, once every row has been copied into
            // the DataTable.
            sql.close();

            // Column 0 is registered under "id" through definirColumna, and one title, Nombre, is
            // set.
            result.definirColumna(0, "id");
            result.setTitulos(new String[] {"Nombre"});

            DbHelper.cerrar(dbs);

            return result;

        } catch (Exception e) {
            throw DbHelper.manejarError(dbs, e);
        }
    }

    /**
     * Sets idCiudad on each Comuna whose id is in idsComuna, one UPDATE per element. An empty
     * vector runs no update, and an id missing from Comuna just updates zero rows.
     */
    public void asignarCiudad(DbSession dbs, Vector idsComuna, int idCiudad) throws AppException {
        try {
            DbHelper.abrirTransaccion(dbs);
            Permisos.verificar(dbs, 0);

            for (int i = 0; i < idsComuna.size(); i++) {
                // Elements must be Integer. Anything else throws ClassCastException, which the
                // catch below hands to manejarError, possibly after some rows were already
                // updated.
                int idComuna = ((Integer) idsComuna.get(i)).intValue();
                DbHelper.ejecutar(dbs, "UPDATE Comuna SET idCiudad=" + idCiudad + " WHERE id=" + idComuna);
            }

            DbHelper.cerrar(dbs);

        } catch (Exception e) {
            throw DbHelper.manejarError(dbs, e);
        }
    }

    /**
     * Works on the caller's Vector in place and returns that same object. It is cleaned and
     * deduplicated through Util, stripped of every name already used by a Comuna or an alias, and
     * then sorted.
     */
    public Vector filtrarNombresNuevos(DbSession dbs, Vector nombresNuevos) throws AppException {
        try {
            DbHelper.abrirLectura(dbs);
            Permisos.verificar(dbs, 0);

            Util.limpiarElementos(nombresNuevos);
            Util.eliminarDuplicados(nombresNuevos);

            Vector nombres = queryNombresComunas(dbs);
            // Comuna names pass through the same Util normalization as each candidate below, so
            // Util.contiene compares like forms.
            Util.normalizarElementos(nombres);
            // Quita los nombres que ya existen como comuna o como alias
            for (int i = 0; i < nombresNuevos.size(); i++) {
                // The normalized form is used only for comparing. The element kept in the vector
                // stays as limpiarElementos left it.
                String nombreNuevo = Util.normalizar((String) nombresNuevos.get(i));
                if (Util.contiene(nombreNuevo, nombres)) {
                    // Removing at i shifts the next element into slot i, so i is stepped back to
                    // revisit that slot. For ["A","B"] with A removed at i=0, i becomes -1, the
                    // loop raises it to 0, and B is checked; without the decrement B would be
                    // skipped.
                    nombresNuevos.removeElementAt(i);
                    i--;
                    continue;
                }
                // Runs one AliasComuna query per candidate not already matched against a Comuna
                // name, using the normalized form.
                String query = "SELECT id FROM AliasComuna WHERE nombre=?";
                if (existeNombre(dbs, query, nombreNuevo)) {
                    nombresNuevos.removeElementAt(i);
                    i--;
                    continue;
                }
            }

            // Sorting happens only after filtering, so the returned order does not depend on the
            // input order.
            Util.ordenar(nombresNuevos);

            DbHelper.cerrar(dbs);

            return nombresNuevos;

        } catch (Exception e) {
            throw DbHelper.manejarError(dbs, e);
        }
    }

    /**
     * Wraps queryAllComunas in the usual open, permission check and close sequence.
     */
    public Vector getComunas(DbSession dbs) throws AppException {
        try {
            DbHelper.abrirLectura(dbs);
            Permisos.verificar(dbs, 0);

            Vector result = queryAllComunas(dbs);

            DbHelper.cerrar(dbs);

            return result;
        } catch (Exception e) {
            throw DbHelper.manejarError(dbs, e);
        }
    }

    /**
     * Maps every Comuna row with Id above 0 to a PartyInfo, ordered by Nombre. An empty table
     * yields an empty Vector, never null.
     */
    static Vector queryAllComunas(DbSession dbs) throws SQLException {
        Statement sql = DbHelper.crearStatement(dbs);
        ResultSet rs = sql.executeQuery("SELECT * FROM Comuna WHERE Id>0 ORDER BY Nombre");
        Vector result = new Vector();
        while (rs.next()) {
            PartyInfo aux = new PartyInfo();
            aux.id = rs.getInt("Id");
            aux.nombre = rs.getString("Nombre");
            aux.idCiudad = rs.getInt("IdCiudad");
            result.add(aux);
        }
        sql.close();
        return result;
    }

    public Vector getComunasPorCiudad(DbSession dbs, int idCiudad) throws AppException {
        try {
            DbHelper.abrirLectura(dbs);
            Permisos.verificar(dbs, 0);

            Vector result = queryComunasPorCiudad(dbs, idCiudad);

            DbHelper.cerrar(dbs);

            return result;
        } catch (Exception e) {
            throw DbHelper.manejarError(dbs, e);
        }
    }

    /**
     * An idCiudad of -1 means no city filter; any other value, 0 included, restricts the rows to
     * that city. For example, idCiudad 5 runs "SELECT * FROM Comuna WHERE Id>0 AND idCiudad=5
     * ORDER BY Nombre".
     */
    static Vector queryComunasPorCiudad(DbSession dbs, int idCiudad) throws SQLException {
        String qry = "SELECT * FROM Comuna WHERE Id>0 ";
        if (idCiudad != -1) {
            qry += "AND idCiudad=" + idCiudad + " ";
        }
        Statement sql = DbHelper.crearStatement(dbs);
        ResultSet rs = sql.executeQuery(qry + " ORDER BY Nombre");
        Vector result = new Vector();
        while (rs.next()) {
            PartyInfo aux = new PartyInfo();
            aux.id = rs.getInt("Id");
            aux.nombre = rs.getString("Nombre");
            aux.idCiudad = rs.getInt("idCiudad");
            result.add(aux);
        }
        sql.close();
        return result;
    }

    /**
     * Returns the stored names as read, not normalized; filtrarNombresNuevos normalizes them
     * itself.
     */
    static Vector queryNombresComunas(DbSession dbs) throws SQLException {
        Statement sql = DbHelper.crearStatement(dbs);
        ResultSet rs = sql.executeQuery("SELECT nombre FROM Comuna WHERE Id>0 ORDER BY Nombre");
        Vector result = new Vector();
        while (rs.next()) {
            String nombre = rs.getString("Nombre");
            result.add(nombre);
        }
        sql.close();
        return result;
    }

    /**
     * Returns null when no Comuna has that id.
     */
    public PartyInfo getComuna(DbSession dbs, int idComuna) throws AppException {
        try {
            DbHelper.abrirLectura(dbs);
            Permisos.verificar(dbs, 0);

            PartyInfo result = queryComuna(dbs, idComuna);

            DbHelper.cerrar(dbs);

            return result;
        } catch (Exception e) {
            throw DbHelper.manejarError(dbs, e);
        }
    }

    /**
     * Does an exact match on the nombreNorm column without normalizing nombreNorm here, so the
     * caller must pass the normalized form. Only the first matching row is read, and null is
     * returned when there is none.
     */
    static PartyInfo queryComunaPorNombreNorm(DbSession dbs, String nombreNorm) throws SQLException {
        PreparedStatement sql = DbHelper.getConexion(dbs).prepareStatement("SELECT * FROM Comuna WHERE nombreNorm=?");
        sql.setString(1, nombreNorm);
        ResultSet rs = sql.executeQuery();
        PartyInfo result;
        if (rs.next()) {
            result = new PartyInfo();
            result.id = rs.getInt("id");
            result.nombre = rs.getString("Nombre");
            result.idCiudad = rs.getInt("IdCiudad");
        } else {
            result = null;
        }
        sql.close();
        return result;
    }

    // Compara los nombres sin distinguir entre ñ y n
    static int findIdComuna(DbSession dbs, String nombre) throws SQLException {
        // Normalizes and lowercases nombre first. A name containing neither n nor ñ is then
        // matched exactly against the nombre column through queryIdComunaPorNombre.
        nombre = Util.normalizar(nombre);
        nombre = nombre.toLowerCase();
        if (!nombre.contains("n") && !nombre.contains("ñ"))
            return queryIdComunaPorNombre(dbs, nombre);
        else {
            // Otherwise ñ is folded to n on both sides before comparing. A candidate "peñalolen"
            // becomes "penalolen", and a stored nombreNorm "Peñalolen" lowercases and folds to
            // "penalolen", so the two match.
            String nombre2 = nombre.replace('ñ', 'n');
            // Only rows whose nombreNorm holds an n or ñ can equal a name that holds one, so the
            // in-memory scan is limited to those rows. The id of the first row found equal is
            // returned.
            String qry = "SELECT id, nombreNorm FROM Comuna WHERE nombreNorm LIKE '%ñ%' OR nombreNorm LIKE '%n%'";
            DataTable dt = DbHelper.consultarTabla(dbs, qry);
            for (int i=0 ; i<dt.getCantidadFilas() ; i++) {
                // Prefixing "" turns the cell into a String, giving "null" for a null cell instead
                // of throwing.
                String nombre1 = "" + dt.getValor(i, 1);
                nombre1 = nombre1.toLowerCase();
                nombre1 = nombre1.replace('ñ', 'n');
                if (nombre1.equalsIgnoreCase(nombre2))
                    return dt.getInt(i, 0);
            }
            // Returns -1 when no scanned row matches, the same result queryIdComunaPorNombre gives
            // on a miss.
            return -1;
        }
    }

    /**
     * Unlike the list queries, this one has no Id>0 filter, so Id 0 can be fetched. The returned
     * id is taken from the argument, not the row.
     */
    static PartyInfo queryComuna(DbSession dbs, int idComuna) throws SQLException {
        Statement sql = DbHelper.crearStatement(dbs);
        ResultSet rs = sql.executeQuery("SELECT * FROM Comuna WHERE Id=" + idComuna);
        PartyInfo result;
        if (rs.next()) {
            result = new PartyInfo();
            result.id = idComuna;
            result.nombre = rs.getString("Nombre");
            result.idCiudad = rs.getInt("IdCiudad");
        } else
            result = null;
        sql.close();
        return result;
    }


    /**
     * Wraps queryNombreComuna and returns null when no row has that id.
     */
    public String getNombreComuna(DbSession dbs, int idComuna) throws AppException {
        try {
            DbHelper.abrirLectura(dbs);
            Permisos.verificar(dbs, 0);

            String result = queryNombreComuna(dbs, idComuna);

            DbHelper.cerrar(dbs);
            return result;
        }

        catch (Exception e) {
            throw DbHelper.manejarError(dbs, e);
        }
    }

    /**
     * The statement is closed on both branches before returning.
     */
    static String queryNombreComuna(DbSession dbs, int idComuna) throws SQLException {
        String result;
        Statement sql = DbHelper.crearStatement(dbs);
        ResultSet rs = sql.executeQuery("SELECT Nombre FROM Comuna WHERE id=" + idComuna);

        if (rs.next()) {
            result = rs.getString("Nombre");
            sql.close();
            return result;
        } else {
            sql.close();
            return null;
        }
    }

    /**
     * Matches nombre exactly through a bound parameter. Returns -1 when there is no row, and only
     * the first row's id when several rows share the name.
     */
    public static int queryIdComunaPorNombre(DbSession dbs, String nombre) throws SQLException {
        PreparedStatement sql = DbHelper.getConexion(dbs).prepareStatement("SELECT id FROM Comuna WHERE nombre=?");
        sql.setString(1, nombre);
        ResultSet rs = sql.executeQuery();
        int idComuna = -1;
        if (rs.next()) {
            idComuna = rs.getInt("id");
        }
        sql.close();

        return idComuna;
    }

    // Busca primero en AliasComuna y luego entre abreviaturas y errores de escritura conocidos
    public static int findIdComunaPorAlias(DbSession dbs, String nombre) throws SQLException {

        // The lowercase normalized form is used both for the AliasComuna lookup and for the fixed
        // spellings below, so those literals must be written in lowercase to ever match.
        nombre = Util.normalizar(nombre);
        nombre = nombre.toLowerCase();

        PreparedStatement sql = DbHelper.getConexion(dbs).prepareStatement("SELECT idComuna FROM AliasComuna WHERE nombre=?");
        sql.setString(1, nombre);
        ResultSet rs = sql.executeQuery();
        int idComuna = -1;
        if (rs.next()) {
            idComuna = rs.getInt("idComuna");
            sql.close();

        } else {
            sql.close();

            // The hard-coded spellings are consulted only when AliasComuna has no row. Each one
            // resolves by exact name through queryIdComunaPorNombre; any other text keeps -1.
            if (nombre.equals("santiago centro") || nombre.equals("santiago-centro") || nombre.equals("stgo")
                    || nombre.equals("stgo centro") || nombre.equals("stgo.")) {
                idComuna = queryIdComunaPorNombre(dbs, "santiago");

            } else if (nombre.equals("est central")) {
                idComuna = queryIdComunaPorNombre(dbs, "estación central");

            } else if (nombre.equals("san juaquin")) {
                idComuna = queryIdComunaPorNombre(dbs, "san joaquín");
            } else if (nombre.equals("calera tango")) {
                idComuna = queryIdComunaPorNombre(dbs, "calera de tango");
            } else if (nombre.equals("san vicente t-t")) {
                idComuna = queryIdComunaPorNombre(dbs, "san vicente de tagua tagua");
            }
        }

        return idComuna;
    }

    /**
     * Refuses the change when a Comuna with a different Id already has the same nombreNorm as
     * Util.normalizarNombre of the new name. The row's own Id is excluded, so saving an unchanged
     * name passes. The UPDATE writes Nombre and IdCiudad.
     */
    public void modificarComuna(DbSession dbs, PartyInfo comuna) throws AppException {
        try {
            DbHelper.abrir(dbs);
            Permisos.verificar(dbs, 0);

            // Validation runs before any query, so an invalid entity throws before the duplicate
            // check.
            comuna.validar();
            String qry = "SELECT id FROM Comuna WHERE nombreNorm=? AND Id<>" + comuna.id;
            if (existeNombre(dbs, qry, Util.normalizarNombre(comuna.nombre))) {
                throw new AppException("YA EXISTE otra Comuna con ese NOMBRE. No se puede modificar.");
            }

            String insertCmd = "UPDATE Comuna SET Nombre=?, IdCiudad="
                    + comuna.idCiudad + " WHERE Id=" + comuna.id;
            ejecutarConNombre(dbs, insertCmd, comuna.nombre);

            DbHelper.cerrar(dbs);

        } catch (Exception e) {
            throw DbHelper.manejarError(dbs, e);
        }
    }

    /**
     * Each table that can reference the Comuna is checked in turn, and the first hit throws an
     * AppException naming that table, so the deletes below never run. Only when every check finds
     * nothing are the alias rows and then the Comuna row deleted, followed by DbHelper.confirmar.
     */
    public void eliminarComuna(DbSession dbs, int idComuna) throws AppException {
        try {
            DbHelper.abrirTransaccion(dbs);
            Permisos.verificar(dbs, 0);

            Vector clientes = DbHelper.consultarVector(dbs, "SELECT IdComuna FROM Cliente WHERE IdComuna=" + idComuna);
            if (clientes.size() > 0) {
                throw new AppException("Hay cliente asociado a esta Comuna. No se puede eliminar.");
            }

            Vector sucursales = DbHelper.consultarVector(dbs, "SELECT IdComuna FROM SucursalCliente WHERE IdComuna=" + idComuna);
            if (sucursales.size() > 0) {
                throw new AppException("Hay sucursal de cliente asociada a esta Comuna. No se puede eliminar.");
            }

            Vector empleados = DbHelper.consultarVector(dbs, "SELECT IdComuna FROM Empleado WHERE IdComuna=" + idComuna);
            if (empleados.size() > 0) {
                throw new AppException("Hay empleado asociado a esta Comuna. No se puede eliminar.");
            }

            // Tablas donde pudiera haber direcciones
            // factura de venta
            Vector localDirec = DbHelper.consultarVector(dbs, "SELECT RE_IdComuna FROM FacturaV WHERE RE_IdComuna=" + idComuna);
            if (localDirec.size() > 0) {
                throw new AppException("Hay factura de venta asociada a esta Comuna. No se puede eliminar.");
            }
            // guía de despacho de venta
            localDirec = DbHelper.consultarVector(dbs, "SELECT RE_IdComuna FROM GuiaV WHERE RE_IdComuna=" + idComuna);
            if (localDirec.size() > 0) {
                throw new AppException("Hay guía de despacho de venta asociada a esta Comuna. No se puede eliminar.");
            }
            // Nota de crédito de venta
            localDirec = DbHelper.consultarVector(dbs, "SELECT RE_IdComuna FROM NotaCV WHERE RE_IdComuna=" + idComuna);
            if (localDirec.size() > 0) {
                throw new AppException("Hay nota de crédito de venta asociada a esta Comuna. No se puede eliminar.");
            }
            // Nota de débito de venta
            localDirec = DbHelper.consultarVector(dbs, "SELECT RE_IdComuna FROM NotaDV WHERE RE_IdComuna=" + idComuna);
            if (localDirec.size() > 0) {
                throw new AppException("Hay nota de débito de venta asociada a esta Comuna. No se puede eliminar.");
            }
            // Dirección especial de despacho
            localDirec = DbHelper.consultarVector(dbs, "SELECT IdComuna FROM LugarDespacho WHERE IdComuna=" + idComuna);
            if (localDirec.size() > 0) {
                throw new AppException("Hay dirección especial de despacho asociada a esta Comuna. No se puede eliminar.");
            }

            // Aliases are deleted before the Comuna row, so no AliasComuna row is left pointing at
            // the removed id.
            String qry = "DELETE FROM AliasComuna WHERE idComuna=" + idComuna;
            DbHelper.ejecutar(dbs, qry);

            String queryBorrado = "DELETE FROM Comuna WHERE Id=" + idComuna;
            DbHelper.ejecutar(dbs, queryBorrado);

            DbHelper.confirmar(dbs);

        } catch (Exception e) {
            throw DbHelper.manejarError(dbs, e);
        }
    }

    /**
     * comuna.id is set from DbHelper.siguienteId before the duplicate-name check, so the caller's
     * object carries the new id even when the add is rejected. The row is inserted with
     * idSectorDespacho 0, and the new id is returned.
     */
    public int agregarComuna(DbSession dbs, PartyInfo comuna) throws AppException {
        try {
            DbHelper.abrir(dbs);
            Permisos.verificar(dbs, 0);

            comuna.validar();

            comuna.id = DbHelper.siguienteId(dbs, "Comuna");

            String qry = "SELECT * FROM Comuna WHERE nombreNorm=?";
            if (existeNombre(dbs, qry, Util.normalizarNombre(comuna.nombre))) {
                throw new AppException("YA EXISTE una Comuna con ese NOMBRE. No se puede agregar.");
            }

            String insertCmd = "INSERT INTO Comuna (Id, Nombre, IdCiudad, idSectorDespacho) VALUES ("
                    + comuna.id + ",?," + comuna.idCiudad + ", 0)";
            ejecutarConNombre(dbs, insertCmd, comuna.nombre);

            DbHelper.cerrar(dbs);

            return comuna.id;

        } catch (Exception e) {
            throw DbHelper.manejarError(dbs, e);
        }
    }
}
