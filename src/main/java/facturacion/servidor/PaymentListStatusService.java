/*
 * Keeps the payment list states of EstadoListaPagosV: it lists them, reads one by id, by name or
 * by the default flag, and adds, updates or deletes them. Each public method opens the session
 * through DbHelper, calls Permisos.check, lets a static helper run the SQL on that open session,
 * then ends or commits. Any exception is handed to DbHelper.handleException and its result is
 * thrown. User text reaches SQL only as bound parameters through prepare, existsRow and
 * updateRows. Saving a row with porDefecto=1 first clears porDefecto on every row, so the saved
 * row becomes the single default.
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
import reutil.PaymentListStatus;
import reutil.Permisos;

public class PaymentListStatusService {
    /**
     * Makes a PreparedStatement on the session's own connection. The plain Statement only serves
     * to reach that Connection and is closed at once, so the new statement runs inside whatever
     * query or transaction the session has begun. The caller owns the result and must close it.
     */
    private static PreparedStatement prepare(DbSession oes, String sql, String... params) throws SQLException {
        Statement st = DbHelper.createStatement(oes);
        Connection con = st.getConnection();
        st.close();
        PreparedStatement ps = con.prepareStatement(sql);
        // JDBC parameter indexes start at 1, hence i + 1: params ("Caja", "nota") put "Caja" in
        // the first '?' and "nota" in the second.
        for (int i = 0; i < params.length; i++)
            ps.setString(i + 1, params[i]);
        return ps;
    }
    /**
     * True when the query yields at least one row; finally closes the statement, and its result
     * set with it, on both the normal and the failing path.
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
     * who selects the rows: DocumentType.ONLY_ACTIVE keeps Inactivo=0, ONLY_INACTIVE keeps
     * Inactivo=1, and any other value lists every state.
     */
    public DataTable listPaymentStatuses(DbSession oes, int who) throws AppException {
        try {
            DataTable dt;
            DbHelper.beginQuery(oes);
            Permisos.check(oes, 0);
            dt = buildPaymentStatusList(oes, who);
            DbHelper.end(oes);
            return dt;
        } catch(Exception ex) { throw DbHelper.handleException(oes,ex); }
    }
    static DataTable buildPaymentStatusList(DbSession oes, int who) throws SQLException {
        DataTable dt = new DataTable();
        Statement st = DbHelper.createStatement(oes);
        String sql = "SELECT a.id, a.nombre, a.obs FROM EstadoListaPagosV a ";
        // For ONLY_ACTIVE the text becomes "SELECT a.id, a.nombre, a.obs FROM EstadoListaPagosV a
        // WHERE a.Inactivo=0 ORDER BY Nombre"; the trailing spaces keep the clauses apart.
        if(who == DocumentType.ONLY_ACTIVE)
            sql += "WHERE a.Inactivo=0 ";
        else if(who == DocumentType.ONLY_INACTIVE)
            sql += "WHERE a.Inactivo=1 ";
        ResultSet rs = st.executeQuery(sql+"ORDER BY Nombre");
        while(rs.next())
        {
            Vector<Object> columnas = new Vector<Object>();
            columnas.add(rs.getInt("Id"));
            columnas.add(rs.getString("Nombre"));
            columnas.add(rs.getString("Obs"));
            dt.addRow(columnas);
        }
        dt.setIdColumn(0, "Id");
        dt.setColumnNames(new String[] {"Nombre","Obs"});
        dt.setLookupColumn(0, "EstadoListaPagosV.nombre","id");

        st.close();
        return(dt);
    }

    /** Obtiene los datos de un estado de lista pagos a partir del id especificado. */
    public PaymentListStatus getPaymentStatus(DbSession oes, int id) throws AppException {
        try {
            PaymentListStatus e;
            DbHelper.beginQuery(oes);
            Permisos.check(oes, 0);

           e = queryPaymentStatusById(oes, id);
            DbHelper.end(oes);
            return(e);
        } catch(Exception ex) { throw DbHelper.handleException(oes,ex); }
    }
    /**
     * Reads at most one row. An id with no match, such as a deleted state, closes the statement
     * and returns null, so callers must test for null.
     */
    static PaymentListStatus queryPaymentStatusById(DbSession oes, int id) throws SQLException {
        Statement st = DbHelper.createStatement(oes);
        ResultSet rs = st.executeQuery("SELECT * FROM EstadoListaPagosV WHERE Id="+id);
        if(!rs.next())
        {
            st.close();
            return(null);
        }
        PaymentListStatus e = new PaymentListStatus();
        e.id = rs.getInt("id");
        e.nombre = rs.getString("nombre");
        e.obs = rs.getString("obs");
        e.porDefecto = rs.getInt("porDefecto");
        e.inactivo = rs.getInt("inactivo");
        st.close();
        return e;
    }

    /** Obtiene el nombre del estado de lista pagos a partir del id especificado. */
    public String getPaymentStatusName(DbSession oes, int idEstado) throws AppException {
        try {
            String nombre;
            DbHelper.beginQuery(oes);
            Permisos.check(oes, 0);

            nombre = queryPaymentStatusName(oes, idEstado);

            DbHelper.end(oes);
            return(nombre);
        } catch(Exception ex) { throw DbHelper.handleException(oes,ex); }
    }
    static String queryPaymentStatusName(DbSession oes, int idEstado) throws SQLException {
        Statement st = DbHelper.createStatement(oes);
        ResultSet rs = st.executeQuery("SELECT Nombre FROM EstadoListaPagosV WHERE Id="+idEstado);
        if(!rs.next())
        {
            st.close();
            return(null);
        }
        String nombre = rs.getString("Nombre");
        st.close();
        return(nombre);
    }

    /** Obtiene los datos del estado de lista pagos que ha sido marcada como el estado por defecto. */
    public PaymentListStatus getDefaultPaymentStatus(DbSession oes) throws AppException {
        try {
            PaymentListStatus e;
            DbHelper.beginQuery(oes);
            Permisos.check(oes, 0);

            e = queryDefaultPaymentStatus(oes);

            DbHelper.end(oes);
            return(e);
        } catch(Exception ex) { throw DbHelper.handleException(oes,ex); }
    }
    static PaymentListStatus queryDefaultPaymentStatus(DbSession oes) throws SQLException {
        Statement st = DbHelper.createStatement(oes);
        ResultSet rs = st.executeQuery("SELECT id FROM EstadoListaPagosV WHERE porDefecto=1");
        if(!rs.next())
        {
            st.close();
            return(null);
        }
        // Only the first flagged row counts. Its id is read before st.close(), which also closes
        // rs, and the full row is then loaded again by queryPaymentStatusById. Null comes back
        // when no row is flagged.
        int id = rs.getInt("Id");
        st.close();
        return(queryPaymentStatusById(oes, id));
    }

    /** Agrega un nuevo estado de listas de pagos. */
    public int addPaymentStatus(DbSession oes, PaymentListStatus e) throws AppException {
        try {
            DbHelper.beginTransaction(oes);
            Permisos.check(oes, 0);
            // normalize runs first, so the duplicate check and the stored values both use the
            // normalized text. The id from nextId is written into e before any check is made.
            e.normalize();
            e.id = DbHelper.nextId(oes,"EstadoListaPagosV");
            if(existsRow(oes, "SELECT * FROM EstadoListaPagosV WHERE Nombre=?", e.nombre))
                throw new AppException("YA EXISTE un estado de lista de pagos con ese NOMBRE. No se puede agregar.");
            // Clearing comes before the INSERT, so the new row, written with porDefecto=1, is left
            // as the only default. Both statements share the transaction begun above and are
            // committed together.
            if(e.porDefecto==1) // por defecto
                DbHelper.executeUpdate(oes, "UPDATE EstadoListaPagosV SET porDefecto=0");
            updateRows(oes, "INSERT INTO EstadoListaPagosV (id, nombre, obs, porDefecto, inactivo) VALUES ("+e.id+",?,?,"+e.porDefecto+","+e.inactivo+")", e.nombre, e.obs);
            DbHelper.commit(oes);
            return(e.id);
        } catch (Exception ex) { throw DbHelper.handleException(oes,ex); }
    }

    /** Actualiza los datos del estado de lista pagos especificado por id.
     @param e entidad con los nuevos datos del estado. */
    public void updatePaymentStatus(DbSession oes, PaymentListStatus e) throws AppException {
        try {
            DbHelper.beginTransaction(oes);
            Permisos.check(oes, 0);
            e.normalize();
            // The id<> condition leaves out the edited row, so a state may keep its own name;
            // renaming id 3 to a name held by id 5 is refused.
            if(existsRow(oes, "SELECT * FROM EstadoListaPagosV WHERE nombre=? AND id<>"+e.id, e.nombre))
                throw new AppException("YA EXISTE otro Estado con ese NOMBRE. No se puede modificar.");
            // Saving the current default with porDefecto=0 is accepted here and leaves no row
            // flagged; queryDefaultPaymentStatus then returns null.
            if(e.porDefecto==1) // por defecto
                DbHelper.executeUpdate(oes, "UPDATE EstadoListaPagosV SET porDefecto=0");
            // When no row has e.id, the UPDATE matches nothing and the commit still runs without
            // an error.
            updateRows(oes, "UPDATE EstadoListaPagosV SET nombre=?, obs=?, porDefecto="+e.porDefecto+", inactivo="+e.inactivo+" WHERE Id="+e.id, e.nombre, e.obs);
            DbHelper.commit(oes);
        } catch (Exception ex) { throw DbHelper.handleException(oes,ex); }
    }

    /** Elimina el estado especificado por id. */
    public void deletePaymentStatus(DbSession oes, int idEstado) throws AppException {
        try {
            DbHelper.begin(oes);
            Permisos.check(oes, 0);

            // A state referenced by any ListaPagosV row is refused. Otherwise the DELETE runs, and
            // an id with no row deletes nothing and raises no error.
            if(DbHelper.exists(oes, "SELECT idEstado FROM ListaPagosV WHERE idEstado="+idEstado))
                throw new AppException("Existen listas de pagos asociados a este estado. No se puede eliminar.");
            DbHelper.executeUpdate(oes, "DELETE FROM EstadoListaPagosV WHERE Id="+idEstado);
            DbHelper.end(oes);
        } catch (Exception ex) { throw DbHelper.handleException(oes, ex); }
    }
}
