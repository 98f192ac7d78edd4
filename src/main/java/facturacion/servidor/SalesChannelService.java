/*
 * Maintains sales channels in table CanalVenta: listing, loading, name lookup, insert, update and
 * delete. Public methods begin a read or write on the DbSession, check permission, run their SQL,
 * and then end the read or commit; any exception is converted by DbHelper.toAppException. A
 * channel can carry the porDefectoB and porDefectoF flags. Insert and update first clear a flag on
 * every row when the channel being written sets it, so after such a write only that channel has
 * it. findDefaultChannelId reads these flags, and a delete is refused while invoices or boletas
 * reference the channel.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.DocumentType;
import facturacion.ent.SalesChannel;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

/** Canales de venta. */
public class SalesChannelService {

    /** Lista canales de venta, filtrando por activos o inactivos según activeMode. */
    public Vector listChannels(DbSession session, int activeMode) throws AppException {
        // Any activeMode other than ACTIVE or INACTIVE returns all channels. Only Id, Nombre and
        // obs are read; the default flags and inactivo are not.
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            Statement s = DbHelper.createStatement(session);
            String q = "SELECT * FROM CanalVenta ";
            if (activeMode == DocumentType.ACTIVE) {
                q += "WHERE inactivo=0 ";
            } else if (activeMode == DocumentType.INACTIVE) {
                q += "WHERE inactivo=1 ";
            }
            ResultSet rs = s.executeQuery(q+" ORDER BY Nombre");
            Vector<SalesChannel> result = new Vector<>();
            while(rs.next()) {
                SalesChannel ch = new SalesChannel();
                ch.id = rs.getInt("Id");
                ch.name = rs.getString("Nombre");
                ch.obs = rs.getString("obs");
                result.add(ch);
            }
            s.close();
            DbHelper.endRead(session);
            return result;
        } catch(Exception ex) {
            throw DbHelper.toAppException(session, ex);
        }
    }
    public SalesChannel getChannel(DbSession session, int id) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            SalesChannel ch = loadChannel(session, id);
            DbHelper.endRead(session);
            return ch;
        } catch(Exception ex) {
            throw DbHelper.toAppException(session, ex);
        }
    }
    /**
     * Boleta document types look at porDefectoB, and all other types look at porDefectoF. Returns
     * -1 when no channel has the flag, and the id of the first returned row if several do.
     */
    static int findDefaultChannelId(DbSession session, int docType) throws SQLException {
        Statement s = DbHelper.createStatement(session);
        ResultSet rs;
        if (DocumentType.isBoleta(docType)) {
            rs = s.executeQuery("SELECT id FROM CanalVenta WHERE porDefectoB=1");
        } else {
            rs = s.executeQuery("SELECT id FROM CanalVenta WHERE porDefectoF=1");
        }
        if (!rs.next()) {
            s.close();
            return -1;
        }
        int chId = rs.getInt("id");
        s.close();
        return chId;
    }
    static SalesChannel loadChannel(DbSession session, int id) throws SQLException {
        // Reads only the first row of the result. Returns null when the id is absent.
        Statement s = DbHelper.getConnection(session).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = s.executeQuery("SELECT * FROM CanalVenta WHERE id="+id);
        if (!rs.next()) {
            s.close();
            return null;
        }
        SalesChannel ch = new SalesChannel();
        ch.id = id;
        ch.name = rs.getString("nombre");
        ch.obs = rs.getString("obs");
        ch.defaultBoleta = rs.getInt("porDefectoB");
        ch.defaultFactura = rs.getInt("porDefectoF");
        ch.inactive = rs.getInt("inactivo");
        s.close();
        return ch;
    }
    public String getChannelName(DbSession session, int id) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            String name = loadChannelName(session, id);
            DbHelper.endRead(session);
            return name;
        } catch(Exception ex) {
            throw DbHelper.toAppException(session, ex);
        }
    }
    /**
     * Returns only Nombre, or null when the id is absent.
     */
    static String loadChannelName(DbSession session, int id) throws SQLException {
        Statement s = DbHelper.getConnection(session).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = s.executeQuery("SELECT Nombre FROM CanalVenta WHERE id="+id);
        if (!rs.next()) {
            s.close();
            return null;
        }
        String name = rs.getString("Nombre");
        s.close();
        return name;
    }
    /**
     * Rejects a duplicate name, then inserts. The returned id is the one that insertChannelRow
     * stored in ch.id.
     */
    public int insertChannel(DbSession session, SalesChannel ch) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);
            ch.validate();
            if (existsRow(session, "SELECT id FROM CanalVenta WHERE Nombre=?", ch.name)) {
                throw new AppException("YA EXISTE un Canal de Venta con ese NOMBRE. No se puede agregar.");
            }
            insertChannelRow(session, ch);
            DbHelper.commit(session);
            return ch.id;
        } catch(Exception ex) {
            throw DbHelper.toAppException(session, ex);
        }
    }
    /**
     * Takes the id from DbHelper.nextId, then clears the flags before inserting. Example: channel
     * 3 has porDefectoB=1 and a new channel arrives with defaultBoleta=1. Channel 3's flag becomes
     * 0, and the new row is written with 1.
     */
    static int insertChannelRow(DbSession session, SalesChannel ch) throws SQLException {
        ch.id = DbHelper.nextId(session, "CanalVenta");
        if (ch.defaultBoleta==1) {
            DbHelper.executeUpdate(session, "UPDATE CanalVenta SET porDefectoB=0");
        }
        if (ch.defaultFactura==1) {
            DbHelper.executeUpdate(session, "UPDATE CanalVenta SET porDefectoF=0");
        }
        updateRows(session, "INSERT INTO CanalVenta (id, nombre, obs, porDefectoB, porDefectoF, inactivo) VALUES ("
                +ch.id+", ?, ?, "+ch.defaultBoleta+", "+ch.defaultFactura+", "+ch.inactive+")", ch.name, ch.obs);
        return ch.id;
    }
    /**
     * Binds each string in order starting at placeholder 1 and reports whether any row came back.
     * The statement is closed in finally.
     */
    private static boolean existsRow(DbSession session, String sql, String... params) throws SQLException {
        PreparedStatement ps = DbHelper.getConnection(session).prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) ps.setString(i + 1, params[i]);
            ResultSet rs = ps.executeQuery();
            return rs.next();
        } finally {
            ps.close();
        }
    }
    /**
     * Binds the parameters the same way and returns the number of rows changed.
     */
    private static int updateRows(DbSession session, String sql, String... params) throws SQLException {
        PreparedStatement ps = DbHelper.getConnection(session).prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) ps.setString(i + 1, params[i]);
            return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }
    public void updateChannel(DbSession session, SalesChannel ch) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);
            ch.validate();
            // The name check excludes this channel's own id, so renaming to the same name passes.
            if (existsRow(session, "SELECT id FROM CanalVenta WHERE Nombre=? AND Id<>"+ch.id, ch.name)) {
                throw new AppException("YA EXISTE otro Canal de Venta con ese NOMBRE. No se puede modificar.");
            }
            // The flags are cleared on all rows, this one included, before the update writes this
            // row's values. If this channel was the boleta default and defaultBoleta is now 0, no
            // channel keeps porDefectoB.
            if (ch.defaultBoleta==1) {
                DbHelper.executeUpdate(session, "UPDATE CanalVenta SET porDefectoB=0");
            }
            if (ch.defaultFactura==1) {
                DbHelper.executeUpdate(session, "UPDATE CanalVenta SET porDefectoF=0");
            }
            updateRows(session, "UPDATE CanalVenta SET nombre=?, obs=?, porDefectoB="+ch.defaultBoleta+", porDefectoF="+ch.defaultFactura+", inactivo="+ch.inactive+" WHERE id="+ch.id, ch.name, ch.obs);
            DbHelper.commit(session);
        } catch(Exception ex) {
            throw DbHelper.toAppException(session, ex);
        }
    }
    /**
     * Checks FacturaV and then BoletaV for references before deleting, inside the same write
     * phase. The first match aborts with a message naming the document kind.
     */
    public void deleteChannel(DbSession session, int id) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);
            if (DbHelper.exists(session, "SELECT idCanalVenta FROM FacturaV WHERE idCanalVenta="+id)) {
                throw new AppException("El Canal de Venta se menciona en factura(s). No se puede eliminar.");
            }
            if (DbHelper.exists(session, "SELECT idCanalVenta FROM BoletaV WHERE idCanalVenta="+id)) {
                throw new AppException("El Canal de Venta se menciona en boleta(s). No se puede eliminar.");
            }
            DbHelper.executeUpdate(session, "DELETE FROM CanalVenta WHERE id="+id);
            DbHelper.commit(session);
        } catch(Exception ex) {
            throw DbHelper.toAppException(session, ex);
        }
    }
}
