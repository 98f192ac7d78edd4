/*
 * Manages the special states of quotes held in EstadoEspCot and attaches them to Cotizacion rows
 * through idEstadoEsp. Each public method opens the session with DbHelper, using beginQuery to
 * read, beginTransaction to write and begin to delete. It then calls Permisos.check, leaves the
 * SQL to static helpers on that session, and ends or commits. Exceptions go to
 * DbHelper.handleException and its result is thrown. The write methods keep names and short names
 * unique. The default state cannot be inactive, deleted or unmarked directly; it changes only when
 * another state is marked as default.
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

public class QuoteStatusService {
    /**
     * Reaches the session's Connection through a throwaway Statement, then prepares sql on that
     * connection. Each params element is bound as a string at 1-based position i + 1, so the first
     * string fills the first '?'. The caller must close the returned statement.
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
     * Reports whether the parameterized query returns any row, and closes the statement in finally
     * whether next succeeds or throws.
     */
    private static boolean existsRow(DbSession oes, String sql, String... params) throws SQLException {
        PreparedStatement ps = prepare(oes, sql, params);
        try { return ps.executeQuery().next(); } finally { ps.close(); }
    }
    private static void updateRows(DbSession oes, String sql, String... params) throws SQLException {
        PreparedStatement ps = prepare(oes, sql, params);
        try { ps.executeUpdate(); } finally { ps.close(); }
    }

    /**
     * Sets idEstado on every quote whose numero is in quoteNumbers, with one UPDATE per number
     * inside a single transaction committed at the end. An empty vector commits without changes,
     * and a number matching no quote changes nothing.
     */
    public void assignStatusToQuotes(DbSession oes, int idEstado, Vector<Integer> quoteNumbers) throws AppException {
        try {
            DbHelper.beginTransaction(oes);
            Permisos.check(oes, 0);
            for (int i = 0; i < quoteNumbers.size(); i++) {
                int quoteNumber = quoteNumbers.get(i);
                DbHelper.executeUpdate(oes, "UPDATE Cotizacion SET idEstadoEsp="+idEstado+" WHERE numero="+quoteNumber);
            }
            DbHelper.commit(oes);
        } catch(Exception ex) { throw DbHelper.handleException(oes, ex); }
    }

    /**
     * The filter goes through Util.cleanFilter first; buildStatusList does the matching.
     */
    public DataTable findStatusList(DbSession oes, String filter, int who) throws AppException {
        try {
            DataTable dt;
            DbHelper.beginQuery(oes);
            Permisos.check(oes, 0);
            dt = buildStatusList(oes, Util.cleanFilter(filter), who);
            DbHelper.end(oes);
            return dt;
        } catch (Exception ex) { throw DbHelper.handleException(oes, ex); }
    }
    static DataTable buildStatusList(DbSession oes,String filtro, int who) throws SQLException {
        // Each condition carries a leading "AND ", and substring(4) cuts those four characters
        // when the WHERE is added, so ONLY_INACTIVE yields "WHERE a.inactivo=1 ". Any other who
        // value adds no WHERE and lists all states.
        String cond = "";
        if(who == DocumentType.ONLY_ACTIVE)
            cond += "AND a.inactivo=0 ";
        else if(who == DocumentType.ONLY_INACTIVE) {
            cond += "AND a.inactivo=1 ";
        }
        String sql = "SELECT a.id, a.nombreCorto, a.nombre FROM EstadoEspCot a ";
        if(cond.length()>0)
            sql += "WHERE " + cond.substring(4);
        DataTable dt = DbHelper.queryTable(oes,sql+" ORDER BY nombre");
        // A null filter keeps every row. Otherwise filtering happens in memory after the query,
        // not in SQL.
        if(filtro!=null)
        {
            filtro = Util.normalize(filtro);
            // Rows are walked from last to first, so removeRow never shifts a row that has not
            // been visited yet.
            for(int i=dt.getRowCount()-1;i>=0;i--)
            {
                // Columns 1 and 2 are the short name and the name. Concatenating with "" turns a
                // null value into the text "null" rather than failing.
                String nombreCorto = Util.normalize(""+dt.getValueAt(i, 1));
                String nombre = Util.normalize(""+dt.getValueAt(i, 2));
                // A row stays when its normalized short name starts with the filter or when
                // Util.matches accepts its name. For example, a normalized filter "AP" keeps a row
                // whose normalized short name is "APR", whatever its name.
                if(!nombreCorto.startsWith(filtro) && !Util.matches(filtro, nombre))
                    dt.removeRow(i);
            }
        }
        dt.setIdColumn(0, "id");
        dt.setColumnNames(new String[] {"Nombre Corto","Nombre"});
        return dt;
    }

    /** Obtiene los datos de un estado a partir de su id. */
    public SpecialStatus getStatus(DbSession oes, int id) throws AppException {
        try {
            SpecialStatus e;
            DbHelper.beginQuery(oes);
            Permisos.check(oes, 0);
            e = loadStatusById(oes, id);
            DbHelper.end(oes);
            return e;
        } catch(Exception ex) { throw DbHelper.handleException(oes,ex); }
    }
    /**
     * Returns null when no row has the id. e.id is copied from the argument, not read back from
     * the row.
     */
    static SpecialStatus loadStatusById(DbSession oes, int id) throws SQLException {
        Statement st = DbHelper.createStatement(oes);
        ResultSet rs = st.executeQuery("SELECT * FROM EstadoEspCot WHERE Id="+id);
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
    static String queryStatusName(DbSession oes, int idEstado) throws SQLException {
        Statement st = DbHelper.createStatement(oes);
        ResultSet rs = st.executeQuery("SELECT Nombre FROM EstadoEspCot WHERE id="+idEstado);
        if(!rs.next())
        {
            st.close();
            return(null);
        }
        String nombre = rs.getString("Nombre");
        st.close();
        return(nombre);
    }

    /**
     * Gives the id of the first row whose porDef is 1, or -1 when no row is flagged.
     */
    static int queryDefaultStatusId(DbSession oes) throws SQLException {
        Statement st = DbHelper.createStatement(oes);
        ResultSet rs = st.executeQuery("SELECT id FROM EstadoEspCot WHERE porDef=1");
        if(!rs.next())
        {
            st.close();
            return -1;
        }
        int id = rs.getInt("id");
        st.close();
        return id;
    }

    /** Actualiza los datos de un estado. */
    public void updateStatus(DbSession oes, SpecialStatus e) throws AppException {
        try {
            DbHelper.beginTransaction(oes);
            Permisos.check(oes, 0);
            // Normalizing first makes both uniqueness checks and the stored text use the same
            // normalized values.
            e.normalize();
            // The Id<> condition leaves out the edited row, so a state may keep its own name and
            // short name. Both checks must pass before anything is written.
            if(existsRow(oes, "SELECT * FROM EstadoEspCot WHERE nombre=? AND Id<>"+e.id, e.nombre))
                throw new AppException("YA EXISTE otro Estado registrado con ese NOMBRE. No se puede modificar.");
            if(existsRow(oes, "SELECT * FROM EstadoEspCot WHERE nombreCorto=? AND Id<>"+e.id, e.nombreCorto))
                throw new AppException("YA EXISTE otro Estado registrado con ese NOMBRE CORTO. No se puede modificar.");

            // The stored row is read to learn whether it is the current default. Null means it was
            // removed after the caller loaded it.
            SpecialStatus actual = loadStatusById(oes, e.id);
            if(actual==null)
                throw new AppException("El estado indicado YA NO EXISTE. Favor repetir la operación desde el principio.");
            // There are three cases. Marking a state default requires it to be active and clears
            // porDef everywhere before the UPDATE sets it on this row. A non-default state saved
            // as non-default leaves the defaults alone. Unmarking the current default throws:
            // actual.porDef=1 with e.porDef=0 is refused.
            if(e.porDef==1) {
                if(e.inactivo==1)
                    throw new AppException("No puede marcar el estado como inactivo y por defecto a la vez.");
                DbHelper.executeUpdate(oes, "UPDATE EstadoEspCot SET porDef=0");
            } else if(actual.porDef==1) { // by default
                throw new AppException("No puede desmarcar el estado como el por defecto así. Si es preciso marque otro estado como el por defecto.");
            }
            // The name and short name are bound as parameters; porDef, inactivo and the id are
            // written into the text as numbers.
            updateRows(oes, "UPDATE EstadoEspCot SET nombre=?, nombreCorto=?, porDef="+e.porDef+", inactivo="+e.inactivo+" WHERE Id="+e.id, e.nombre, e.nombreCorto);
            DbHelper.commit(oes);
        } catch (Exception ex) { throw DbHelper.handleException(oes, ex); }
    }
    /** Agrega un nuevo estado. */
    public int addStatus(DbSession oes, SpecialStatus e) throws AppException {
        try {
            DbHelper.beginTransaction(oes);
            Permisos.check(oes, 0);
            e.normalize();
            // Both uniqueness checks run before nextId, so an id is drawn only for a state that
            // passed them.
            if(existsRow(oes, "SELECT * FROM EstadoEspCot WHERE nombre=?", e.nombre))
                throw new AppException("YA EXISTE un Estado registrado con ese NOMBRE. No se puede agregar.");
            if(existsRow(oes, "SELECT * FROM EstadoEspCot WHERE nombreCorto=?", e.nombreCorto))
                throw new AppException("YA EXISTE un Estado registrado con ese NOMBRE CORTO. No se puede agregar.");
            e.id = DbHelper.nextId(oes,"EstadoEspCot");
            // A new default must be active. Clearing porDef before the INSERT leaves the new row
            // as the sole default, and a new row with porDef 0 never changes the current default.
            if(e.porDef==1) {
                if(e.inactivo==1)
                    throw new AppException("No puede marcar el estado como inactivo y por defecto a la vez.");
                DbHelper.executeUpdate(oes, "UPDATE EstadoEspCot SET porDef=0");
            }
            updateRows(oes, "INSERT INTO EstadoEspCot (id, nombre, nombreCorto, porDef, inactivo) VALUES ("+e.id+", ?, ?, "+e.porDef+", "+e.inactivo+")", e.nombre, e.nombreCorto);
            DbHelper.commit(oes);
            return e.id;
        } catch (Exception ex) { throw DbHelper.handleException(oes,ex); }
    }
    /** Elimina el estado identificado por id. */
    public void deleteStatus(DbSession oes, int idEstado) throws AppException {
        try {
            DbHelper.begin(oes);
            Permisos.check(oes, 0);
            // Deletion is refused in this order: the state is still used by some Cotizacion row,
            // the state no longer exists, or the state is the default. Only after all three checks
            // is the row removed.
            if(DbHelper.exists(oes, "SELECT id FROM Cotizacion WHERE idEstadoEsp="+idEstado))
                throw new AppException("Hay cotizaciones asignadas a este estado. No se puede eliminar.");
            SpecialStatus actual = loadStatusById(oes, idEstado);
            if(actual==null)
                throw new AppException("El estado indicado YA NO EXISTE.");
            // Together with the rule in updateStatus, this means these methods never remove the
            // last default once one is set.
            if(actual.porDef==1) { // by default
                throw new AppException("No puede eliminar el estado por defecto. Primero disponga otro Estado como el por defecto.");
            }
            DbHelper.executeUpdate(oes, "DELETE FROM EstadoEspCot WHERE id="+idEstado);
            DbHelper.end(oes);
        } catch (Exception ex) { throw DbHelper.handleException(oes,ex); }
    }
}
