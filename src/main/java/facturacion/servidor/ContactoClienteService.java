/*
 * Reads and writes client contacts in the ContactoCliente table. Each public method opens a read
 * or write transaction, checks permission 0, delegates to a static helper or runs its SQL
 * directly, and wraps any exception with DbHelper.wrapException. Inserts and updates bind the text
 * fields as prepared-statement parameters through executeWithParams, while ids and numeric flags
 * are written into the SQL text.
 */
package facturacion.servidor;

import facturacion.ent.ContactoClienteRecord;
import facturacion.ent.DocumentType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;

public class ContactoClienteService {
    /**
     * Read-only listing. inactivo chooses active contacts only, inactive contacts only, or, for
     * any other value, all contacts of the client.
     */
    public DataTable listByClientAndStatus(
        DbSession session, 
        int idCliente, 
        int inactivo) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.checkPermission(session, 0);
            DataTable t = queryByClientAndStatus(session, idCliente, inactivo);
            DbHelper.endTx(session);
            return(t);
        }
        catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    static DataTable queryByClientAndStatus(
        DbSession session, 
        int idCliente, 
        int inactivo)
        throws java.sql.SQLException {
        // Each row holds the id, name, position and notes in that order, built by hand from the
        // result set; column 0 is labelled Id after the rows are added.
        DataTable t = new DataTable(new String[]{"Nombre", "Cargo", "Obs"});
        Statement st = DbHelper.createStatement(session);
        String query = "SELECT a.id, a.nombre, a.cargo, a.obs "+
            "FROM ContactoCliente a "+
            "WHERE idCliente="+idCliente+" ";
        // FILTRO_ACTIVOS keeps Inactivo=0 and FILTRO_INACTIVOS keeps Inactivo=1; any other value
        // adds no condition.
        if (inactivo==DocumentType.FILTRO_ACTIVOS)
            query += "AND a.Inactivo=0 ";
        else if (inactivo==DocumentType.FILTRO_INACTIVOS)
            query += "AND a.Inactivo=1 ";
        ResultSet rs = st.executeQuery(query+"ORDER BY Nombre");
        while (rs.next()){
            Vector row = new Vector();
            row.add(rs.getInt("id"));
            row.add(rs.getString("nombre"));
            row.add(rs.getString("cargo"));
            row.add(rs.getString("obs"));
            t.addRow(row);
        }
        t.setColumnName(0, "Id");
        st.close();
        return(t);
    }
    
    public DataTable listByClient(DbSession session, int idCliente) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.checkPermission(session, 0);
            DataTable t = queryByClient(session, idCliente);
            DbHelper.endTx(session);
            return(t);
        }
        catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    /**
     * Returns every contact of the client whatever its inactivo flag. fill loads seven columns,
     * including phone, mobile and email, and the first column is labelled Id before setColumnNames
     * supplies six display headers.
     */
    static DataTable queryByClient(DbSession session, int idCliente) throws SQLException {
        DataTable t = new DataTable();
        t.fill(session, "SELECT id, nombre, cargo, obs, "+
            "fono, celular, email FROM ContactoCliente a "+
            "WHERE idCliente="+idCliente+" "+
            "ORDER BY Nombre");
        t.setColumnName(0, "Id");
        t.setColumnNames(new String[]{"Nombre", "Cargo", "Observaciones",
            "Fono", "Celular", "E-mail"});
        return(t);
    }

    public ContactoClienteRecord loadContact(DbSession session, int idContacto) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.checkPermission(session, 0);
            ContactoClienteRecord contacto = queryContact(session, idContacto);
            DbHelper.endTx(session);
            return(contacto);
        }
        catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    /**
     * Copies every field of the contact with this id, or returns null when no row matches; the
     * statement is closed on both paths.
     */
    static ContactoClienteRecord queryContact(DbSession session, int idContacto)
            throws SQLException {
        Statement st = DbHelper.createStatement(session);
        ResultSet rs = st.executeQuery("SELECT * FROM ContactoCliente WHERE id="+idContacto);
        if (!rs.next()){
            st.close(); return(null); 
        }
        ContactoClienteRecord contacto = new ContactoClienteRecord();
        contacto.id = rs.getInt("id");
        contacto.rut = rs.getString("rut");
        contacto.nombre = rs.getString("nombre");
        contacto.idCliente = rs.getInt("idCliente");
        contacto.email = rs.getString("email");
        contacto.fono = rs.getString("fono");
        contacto.celular = rs.getString("celular");
        contacto.cargo = rs.getString("cargo");
        contacto.obs = rs.getString("obs");
        contacto.inactivo = rs.getInt("inactivo");
        st.close();
        return contacto;
    }

    public String getContactName(DbSession session, int idContacto) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.checkPermission(session, 0);
            String nombre = queryContactName(session, idContacto);
            DbHelper.endTx(session);
            return(nombre);
        }
        catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }        
    }

    /**
     * Returns null when the id is absent, and also when the stored Nombre is SQL NULL.
     */
    static String queryContactName(DbSession session, int idContacto) 
            throws SQLException {
        Statement st = DbHelper.createStatement(session);
        ResultSet rs = st.executeQuery("SELECT Nombre "+
            "FROM ContactoCliente "+
            "WHERE Id="+idContacto);
        if (!rs.next()){
            st.close(); return(null); 
        }
        String nombre = rs.getString("Nombre");
        st.close();
        return nombre;
    }


    public int createContact(DbSession session, ContactoClienteRecord contacto) throws AppException {
        try {
            DbHelper.beginTx(session);
            Permisos.checkPermission(session, 0);
            contacto.normalize();
            int id = insertContactRecord(session, contacto);
            DbHelper.commitTx(session);
            return(id);
        }
        catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }
    
    /**
     * Stores the next id from DbHelper.nextId in contacto.id, then inserts the row. The seven
     * strings fill the placeholders in column order: rut, nombre, email, fono, celular, cargo,
     * obs. idCliente is written through SqlFormat.format as a long.
     */
    static int insertContactRecord(DbSession session, ContactoClienteRecord contacto)
            throws SQLException {
        contacto.id = DbHelper.nextId(session, "ContactoCliente");

        executeWithParams(session, "INSERT INTO ContactoCliente "+
            "(id, rut, nombre, idCliente, email, fono, celular, cargo, obs, inactivo) VALUES ("+contacto.id+", "+
            "?, ?, "+
            SqlFormat.format((long) contacto.idCliente)+", "+
            "?, ?, "+
            "?"+
            ", ?,?,"+contacto.inactivo+")",
            new String[]{contacto.rut, contacto.nombre, contacto.email, contacto.fono,
                contacto.celular, contacto.cargo, contacto.obs});
        return(contacto.id);
    }

    /**
     * Binds params to placeholders 1 to n with setString, in array order, so the array length must
     * equal the number of ? marks in sql. The nested finally blocks close both statements even
     * when the update fails.
     */
    private static void executeWithParams(DbSession session, String sql, String[] params)
            throws SQLException {
        Statement st = DbHelper.createStatement(session);
        try {
            PreparedStatement ps = st.getConnection().prepareStatement(sql);
            try {
                for (int i=0; i<params.length; i++)
                    ps.setString(i+1, params[i]);
                ps.executeUpdate();
            }
            finally {
                ps.close();
            }
        }
        finally {
            st.close();
        }
    }

    /**
     * Overwrites every column of the row whose id is contacto.id. The string array follows the
     * same placeholder order as the insert. An id that matches no row updates nothing and raises
     * no error.
     */
    public void updateContact(DbSession session, ContactoClienteRecord contacto) throws AppException {
        try {
            DbHelper.beginTx(session);
            Permisos.checkPermission(session, 0);
            contacto.normalize();
            executeWithParams(session, "UPDATE ContactoCliente SET "+
                "rut=?, "+
                "nombre=?, "+
                "idCliente="+SqlFormat.format((long) contacto.idCliente)+", "+
                "email=?, "+
                "fono=?, "+
                "celular=?, "+
                "cargo=?, "+
                "obs=?, "+
                "inactivo="+contacto.inactivo+" "+
                "WHERE id="+contacto.id,
                new String[]{contacto.rut, contacto.nombre, contacto.email, contacto.fono,
                    contacto.celular, contacto.cargo, contacto.obs});
            DbHelper.commitTx(session);
        }
        catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    /**
     * Deletes the contact by id. An id that matches no row deletes nothing and the method
     * completes normally.
     */
    public void deleteContact(DbSession session, int idContacto) throws AppException {
        try {
            DbHelper.beginUpdate(session);
            Permisos.checkPermission(session, 0);
            DbHelper.execute(session, "DELETE FROM ContactoCliente WHERE Id="+idContacto);
            DbHelper.endTx(session);
        }
        catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }        
    }

}
