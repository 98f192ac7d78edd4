/*
 * Maintains the special states of sale notes in EstadoEspNV and links them to NotaVenta rows
 * through idEstadoEsp. Public methods share one shape: DbHelper opens the session (beginQuery for
 * reads, beginTransaction for writes, begin for deletion), Permisos.check runs, a static helper
 * issues the SQL on that session, and DbHelper ends or commits. On any exception
 * DbHelper.handleException builds what is thrown. Writes keep name and short name unique and guard
 * the default flag: the default cannot be inactive or deleted, and it moves only when another
 * state is marked default.
 */
package facturacion.servidor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.DocumentType;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SpecialStatus;
import reutil.Util;

public class SaleNoteStatusService {
    /**
     * Obtains the Connection behind the session by opening and at once closing a Statement, then
     * builds the PreparedStatement there so it shares the session's work. Strings are bound in
     * order, params[0] to index 1, and closing the result is up to the caller.
     */
    private static PreparedStatement prepare(DbSession oes, String sql, String... params) throws SQLException {
        Statement st = DbHelper.createStatement(oes);
        Connection con = st.getConnection();
        st.close();
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; i < params.length; i++)
            ps.setString(i + 1, params[i]);
        return ps;
    }
    /**
     * Runs the parameterized SELECT and answers whether a first row exists. The finally block
     * closes the statement even when the query fails.
     */
    private static boolean existsRow(DbSession oes, String sql, String... params) throws SQLException {
        PreparedStatement ps = prepare(oes, sql, params);
        try { return ps.executeQuery().next(); } finally { ps.close(); }
    }
    /**
     * Runs a parameterized INSERT or UPDATE and ignores the affected count; the statement is
     * closed in finally.
     */
    private static void updateRows(DbSession oes, String sql, String... params) throws SQLException {
        PreparedStatement ps = prepare(oes, sql, params);
        try { ps.executeUpdate(); } finally { ps.close(); }
    }
    /** Obtiene el id del primer estado del Estado de Especial Nota de Venta marcado como
     por defecto.
     Devuelve -1 si no encuentra un Estado por defecto. */
    static int queryDefaultStatusId(DbSession oes) throws SQLException {
        Statement st = DbHelper.createStatement(oes);
        ResultSet rs = st.executeQuery("SELECT id FROM EstadoEspNV WHERE porDef=1");
        if(!rs.next())
        {
            st.close();
            return -1;
        }
        // The id is read before st.close(), because closing the statement also closes its result
        // set. With several flagged rows, only the first one returned is used.
        int id = rs.getInt("id");
        st.close();
        return id;
    }

    /**
     * Writes the state estado into idEstadoEsp of each sale note whose numero is listed, one
     * UPDATE per entry inside one transaction that is committed after the loop. Numbers with no
     * matching note change nothing, and an empty vector just commits.
     */
    public void assignStatusToSaleNotes(DbSession oes, int estado, Vector<Integer> noteNumbers) throws AppException {
        try {
            DbHelper.beginTransaction(oes);
            Permisos.check(oes, 0);
            for(int i=0;i<noteNumbers.size();i++)
            {
                int noteNumber = noteNumbers.get(i);
                DbHelper.executeUpdate(oes, "UPDATE NotaVenta SET idEstadoEsp="+estado+" WHERE numero="+noteNumber);
            }
            DbHelper.commit(oes);
        } catch(Exception ex) { throw DbHelper.handleException(oes,ex); }
    }

    /**
     * Util.cleanFilter prepares the raw filter before buildStatusList compares it with each row.
     */
    public DataTable findStatusList(DbSession oes, String filtro, int who) throws AppException {
        try {
            DataTable dt;
            DbHelper.beginQuery(oes);
            Permisos.check(oes, 0);
            dt = buildStatusList(oes, Util.cleanFilter(filtro), who);
            DbHelper.end(oes);
            return dt;
        } catch (Exception ex) { throw DbHelper.handleException(oes, ex); }
    }
    /** Devuelve la lista de estados de Especial Notas de Venta. */
    static DataTable buildStatusList(DbSession oes,String filtro, int who) throws SQLException {
        // Conditions are built with a leading "AND " that substring(4) removes, so ONLY_ACTIVE
        // gives "WHERE a.inactivo=0 " and any other who value gives no WHERE at all.
        String cond = "";
        if(who == DocumentType.ONLY_ACTIVE)
            cond += "AND a.inactivo=0 ";
        else if(who == DocumentType.ONLY_INACTIVE) {
            cond += "AND a.inactivo=1 ";
        }
        String sql = "SELECT a.id, a.nombreCorto, a.nombre FROM EstadoEspNV a ";
        if(cond.length()>0)
            sql += "WHERE " + cond.substring(4);
        DataTable dt = DbHelper.queryTable(oes,sql+" ORDER BY nombre");
        // Without a filter every queried row is returned. With one, rows are dropped in memory
        // after the query.
        if(filtro!=null)
        {
            filtro = Util.normalize(filtro);
            // Going backwards means removing row i leaves the indexes of the rows still to check
            // unchanged.
            for(int i=dt.getRowCount()-1;i>=0;i--)
            {
                // Index 1 is the short name and index 2 the name. Prefixing "" makes a null cell
                // the text "null", so normalize always gets a string.
                String nombreCorto = Util.normalize(""+dt.getValueAt(i, 1));
                String nombre = Util.normalize(""+dt.getValueAt(i, 2));
                // A row is dropped only when both tests fail: its short name does not start with
                // the filter and Util.matches rejects its name. A normalized filter "CR" keeps a
                // short name "CRE".
                if(!nombreCorto.startsWith(filtro) && !Util.matches(filtro, nombre))
                    dt.removeRow(i);
            }
        }
        // Column 0 is the id column; the two headers label the short name and name columns.
        dt.setIdColumn(0, "id");
        dt.setColumnNames(new String[] {"Nombre Corto","Nombre"});
        return dt;
    }

    /** Obtiene los datos de un estado a partir de su id. */
    public SpecialStatus getStatus(DbSession oes, int id) throws AppException {
        try {
            SpecialStatus status;
            DbHelper.beginQuery(oes);
            Permisos.check(oes, 0);

            status = loadStatusById(oes, id);
            DbHelper.end(oes);
            return status;
        } catch(Exception ex) { throw DbHelper.handleException(oes,ex); }
    }
    /**
     * Returns null when the id matches no row. Otherwise the fields come from that row, except id,
     * which is taken from the argument.
     */
    static SpecialStatus loadStatusById(DbSession oes, int id) throws SQLException {
        Statement st = DbHelper.createStatement(oes);
        ResultSet rs = st.executeQuery("SELECT * FROM EstadoEspNV WHERE Id="+id);
        if(!rs.next())
        {
            st.close();
            return null;
        }
        SpecialStatus e = new SpecialStatus();
        e.id = id;
        e.nombreCorto = rs.getString("nombreCorto");
        e.nombre = rs.getString("Nombre");
        e.porDef = rs.getInt("porDef");
        e.inactivo = rs.getInt("Inactivo");
        st.close();
        return(e);
    }

    /** Obtiene el nombre un estado correspondiente al id proporcionado. */
    public String getStatusName(DbSession oes, int idEstado) throws AppException {
        try {
            String nombre;
            DbHelper.beginQuery(oes);
            Permisos.check(oes, 0);

            nombre = queryStatusName(oes, idEstado);

            DbHelper.end(oes);
            return nombre;
        } catch(Exception ex) { throw DbHelper.handleException(oes,ex); }
    }
    /**
     * Returns the name for the id, or null after closing the statement when no row matches.
     */
    static String queryStatusName(DbSession oes, int idEstado) throws SQLException {
        Statement st = DbHelper.createStatement(oes);
        ResultSet rs = st.executeQuery("SELECT Nombre FROM EstadoEspNV WHERE id="+idEstado);
        if(!rs.next())
        {
            st.close();
            return(null);
        }
        String nombre = rs.getString("Nombre");
        st.close();
        return(nombre);
    }

    /** Actualiza los datos de un estado. */
    public void updateStatus(DbSession oes, SpecialStatus e) throws AppException {
        try {
            DbHelper.beginTransaction(oes);
            Permisos.check(oes, 0);
            // normalize comes before the checks so the duplicate tests compare the same text that
            // will be stored.
            e.normalize();
            // Id<> excludes the state being edited, so only another state holding the same name or
            // short name blocks the change.
            if(existsRow(oes, "SELECT * FROM EstadoEspNV WHERE nombre=? AND Id<>"+e.id, e.nombre))
                throw new AppException("YA EXISTE otro Estado registrado con ese NOMBRE. No se puede modificar.");
            if(existsRow(oes, "SELECT * FROM EstadoEspNV WHERE nombreCorto=? AND Id<>"+e.id, e.nombreCorto))
                throw new AppException("YA EXISTE otro Estado registrado con ese NOMBRE CORTO. No se puede modificar.");

            // Reloading the stored row tells whether it is currently the default. A null result
            // means it was deleted meanwhile and stops the update.
            SpecialStatus actual = loadStatusById(oes, e.id);
            if(actual==null)
                throw new AppException("El estado indicado YA NO EXISTE. Favor repetir la operación desde el principio.");
            // A state marked default must be active, and porDef is cleared on all rows before the
            // UPDATE sets it on this one. Sending porDef=0 for the current default throws, so the
            // default can only move by marking another state.
            if(e.porDef==1) {
                if(e.inactivo==1)
                    throw new AppException("No puede marcar el estado como inactivo y por defecto a la vez.");
                DbHelper.executeUpdate(oes, "UPDATE EstadoEspNV SET porDef=0");
            } else if(actual.porDef==1) { // by default
                throw new AppException("No puede desmarcar el estado como el por defecto así. Si es preciso marque otro estado como el por defecto.");
            }
            // The text columns go in as bound parameters; the flags and the id are placed in the
            // SQL as numbers.
            updateRows(oes, "UPDATE EstadoEspNV SET nombre=?, nombreCorto=?, porDef="+e.porDef+", inactivo="+e.inactivo+" WHERE Id="+e.id, e.nombre, e.nombreCorto);
            DbHelper.commit(oes);
        } catch (Exception ex) { throw DbHelper.handleException(oes, ex); }
    }
    /** Agrega un nuevo estado. */
    public int addStatus(DbSession oes, SpecialStatus e) throws AppException {
        try {
            DbHelper.beginTransaction(oes);
            Permisos.check(oes, 0);
            e.normalize();
            // Uniqueness is checked on both columns before any id is drawn, so a rejected state
            // does not call nextId.
            if(existsRow(oes, "SELECT * FROM EstadoEspNV WHERE nombre=?", e.nombre))
                throw new AppException("YA EXISTE un Estado registrado con ese NOMBRE. No se puede agregar.");
            if(existsRow(oes, "SELECT * FROM EstadoEspNV WHERE nombreCorto=?", e.nombreCorto))
                throw new AppException("YA EXISTE un Estado registrado con ese NOMBRE CORTO. No se puede agregar.");

            e.id = DbHelper.nextId(oes,"EstadoEspNV");
            // An inactive state cannot become the default. Otherwise every row's porDef is cleared
            // first, so the inserted row is the only one flagged.
            if(e.porDef==1) {
                if(e.inactivo==1)
                    throw new AppException("No puede marcar el estado como inactivo y por defecto a la vez.");
                DbHelper.executeUpdate(oes, "UPDATE EstadoEspNV SET porDef=0");
            }
            updateRows(oes, "INSERT INTO EstadoEspNV (id, nombre, nombreCorto, porDef, inactivo) VALUES ("+e.id+", ?, ?, "+e.porDef+", "+e.inactivo+")", e.nombre, e.nombreCorto);
            DbHelper.commit(oes);
            return e.id;
        } catch (Exception ex) { throw DbHelper.handleException(oes,ex); }
    }
    /** Elimina el estado identificado por id. */
    public void deleteStatus(DbSession oes, int idEstado) throws AppException {
        try {
            DbHelper.begin(oes);
            Permisos.check(oes, 0);
            // A state referenced by any NotaVenta row cannot be deleted. Further checks refuse a
            // missing state and the default state before the DELETE runs.
            if(DbHelper.exists(oes, "SELECT id FROM NotaVenta WHERE idEstadoEsp="+idEstado))
                throw new AppException("Hay notas de venta asignadas a este estado. No se puede eliminar.");
            SpecialStatus actual = loadStatusById(oes, idEstado);
            if(actual==null)
                throw new AppException("El estado indicado YA NO EXISTE.");
            // Refusing to delete the default, together with the unmarking rule in updateStatus,
            // keeps these methods from ever removing the last default once one exists.
            if(actual.porDef==1) { // by default
                throw new AppException("No puede eliminar el estado por defecto. Primero disponga otro Estado como el por defecto.");
            }
            DbHelper.executeUpdate(oes, "DELETE FROM EstadoEspNV WHERE id="+idEstado);
            DbHelper.end(oes);
        } catch (Exception ex) { throw DbHelper.handleException(oes,ex); }
    }

}
