/*
 * Reads, creates, edits, deletes, annuls and renumbers return vouchers, which are ValeDevolucion
 * header rows with DetalleVD line rows keyed by the same document number; deletes and renumbers
 * also touch ImpDetVD rows under that number. Every write method opens a transaction on the
 * session, checks access, and applies one permission rule: 540 allows any date, while 541 alone
 * limits the user to vouchers dated today. It then does its work through the static helpers and
 * commits, and any exception goes through DbHelper.wrapException. The static helpers check no
 * permissions and run inside the caller's transaction, so they can be combined; cancel, for
 * example, deletes the rows and then inserts an annulled header under the same number. Annulled
 * vouchers written here are header-only rows with Anulado=1.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import facturacion.ent.DetalleVD;
import facturacion.ent.ValeDevolucion;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.Util;

public class ValeDevolucionService {
    // Doubles single quotes so the text can be embedded in a quoted SQL literal
    private static String sqlText(String text) {
        return text == null ? null : text.replace("'", "''");
    }
    /**
     * True when at least one header row carries the number; renumber uses it to refuse a target
     * number that is already taken.
     */
    static boolean existsValeDevolucion(DbSession session, long numero) throws SQLException {
        return DbHelper.queryRows(session, "SELECT Numero FROM ValeDevolucion WHERE Numero="+numero).size()!=0;
    }
    /**
     * Needs only general access, not 540 or 541. It returns null when no header matches, and
     * endRead is reached only when the fetch succeeds.
     */
    public ValeDevolucion getValeDevolucion(DbSession session, long numero) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.checkAccess(session, 0);
            ValeDevolucion vd=fetchValeDevolucion(session, numero);
            DbHelper.endRead(session);
            return vd;
        } catch (Exception e) { throw DbHelper.wrapException(session, e); }
    }
    /**
     * Loads the header, then its DetalleVD rows into vd.detalles in whatever order the database
     * returns them, since the query has no ORDER BY. When no header matches, it closes the
     * statement and returns null. Annulled vouchers created by this class come back with an empty
     * detalles list, because no lines are ever inserted for them.
     */
    static ValeDevolucion fetchValeDevolucion(DbSession session, long numero) throws SQLException {
        Statement st = DbHelper.getConnection(session).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = st.executeQuery("SELECT * FROM ValeDevolucion WHERE numero=" + numero);
        if (!rs.next()) {
            st.close();
            return null;
        }
        ValeDevolucion vd=new ValeDevolucion();
        vd.numero = rs.getInt("numero");
        vd.fechaEmision = DateValue.fromResultSet(rs, "fechaEmision");
        vd.idDoc = rs.getInt("idDoc");
        vd.anulado = rs.getInt("anulado");
        vd.idCentroCosto = rs.getInt("idCentroCosto");
        vd.idPersonaACargo = rs.getInt("idPersonaACargo");
        vd.idBodeguero = rs.getInt("idBodeguero");
        vd.idEntregador = rs.getInt("idEntregador");
        vd.cargoEntregador = rs.getString("cargoEntregador");
        vd.comentario = rs.getString("comentario");
        vd.montoNEX = rs.getLong("montoNEX");
        vd.idBodegaUnica = rs.getInt("idBodegaUnica");

        // A second statement is used so that the header statement stays open until both are closed
        // at the end.
        Statement st1 = DbHelper.getConnection(session).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        rs = st1.executeQuery("SELECT * FROM DetalleVD WHERE nDoc=" + vd.numero);
        while (rs.next()) {
            DetalleVD dvd=new DetalleVD();
            dvd.nDoc = rs.getInt("nDoc");
            dvd.nItem = rs.getInt("nItem");
            dvd.cantidad = rs.getBigDecimal("cantidad");
            dvd.codigo = rs.getString("codigo");
            dvd.unidad = rs.getString("unidad");
            dvd.descripcion = rs.getString("descripcion");
            dvd.precio = rs.getBigDecimal("precio");
            dvd.precioTotal = rs.getBigDecimal("precioTotal");
            dvd.idProducto = rs.getInt("idProducto");
            dvd.idBodega = rs.getInt("idBodega");
            vd.detalles.add(dvd);
        }
        st1.close();
        st.close();
        return vd;
    }
    public void updateValeDevolucion(DbSession session, ValeDevolucion vd) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            vd.prepare();
            vd.computeTotals();

            // The stored voucher is reloaded so that a missing document is rejected and the stored
            // date can be checked, not only the date sent by the client.
            ValeDevolucion vdActual = fetchValeDevolucion(session, vd.numero);
            if (vdActual == null) throw new AppException("El documento referenciado ya no existe.");
            boolean autorizado=false;
            // With 541 but not 540, both the stored and the new emission dates must be today. Such
            // a user can neither edit an older voucher nor move today's voucher to another day.
            if (!autorizado && !Permisos.hasPermission(session, 540)) {
                if (!Permisos.hasPermission(session, 541)) throw new AppException("No tiene permiso para modificar este tipo de documentos.");
                else {
                    if (!DateFormatter.isToday(vdActual.fechaEmision) || !DateFormatter.isToday(vd.fechaEmision)) throw new AppException("No tiene permiso para modificar este documento, de fecha no actual.");
                }
            }

            // Only these header columns are rewritten; idCentroCosto, idBodegaUnica and Anulado
            // keep their stored values. MontoNEX is taken from vd after computeTotals has run.
            DbHelper.execute(session, "UPDATE ValeDevolucion SET fechaEmision='" + DateFormatter.toSql(vd.fechaEmision) + "', MontoNEX=" + vd.montoNEX + ", Comentario='" + sqlText(vd.comentario) + "', cargoEntregador='" + sqlText(vd.cargoEntregador) + "', IdBodeguero=" + SqlFormat.nullableId(vd.idBodeguero) + ", IdEntregador=" + SqlFormat.nullableId(vd.idEntregador) + " WHERE Numero=" + vd.numero);
            // Only each line's Descripcion is rewritten, matched by NDoc and NItem. Quantities,
            // prices and products stay as stored, and a line whose NItem is not stored matches no
            // row, so it is not added.
            for (int ids=0; ids<vd.getDetalles().size(); ids++) {
                DetalleVD dvd=vd.getDetalles().get(ids);     
                DbHelper.execute(session, "UPDATE DetalleVD SET Descripcion='"+sqlText(dvd.descripcion)+"' WHERE NDoc="+vd.numero+" AND NItem="+dvd.nItem);
            }
            DbHelper.commit(session);
        } catch (Exception e) { throw DbHelper.wrapException(session, e); }
    }
    public void deleteValeDevolucion(DbSession session, long numero) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);

            ValeDevolucion vd = fetchValeDevolucion(session, numero);
            if (vd == null) throw new AppException("El documento referenciado ya no existe.");
            boolean autorizado=false;
            if (!autorizado && !Permisos.hasPermission(session, 540)) {
                if (!Permisos.hasPermission(session, 541)) throw new AppException("No tiene permiso para eliminar vales de devolución.");
                else {
                    if (!DateFormatter.isToday(vd.fechaEmision)) throw new AppException("No tiene permiso para eliminar un vale de devolución de fecha no actual.");
                }
            }
            // The row deletes run only after the permission checks pass and before the commit.
            deleteValeDevolucionRows(session, numero);

            DbHelper.commit(session);
        } catch (Exception e) { throw DbHelper.wrapException(session, e); }
    }
    /**
     * Child rows go first (ImpDetVD, then DetalleVD), then the header row. The same helper serves
     * delete, deleteAnnulled and cancel.
     */
    static void deleteValeDevolucionRows(DbSession session, long numero) throws SQLException, AppException {
        DbHelper.execute(session, "DELETE FROM ImpDetVD WHERE NDoc="+numero);
        DbHelper.execute(session, "DELETE FROM DetalleVD WHERE NDoc="+numero);
        DbHelper.execute(session, "DELETE FROM ValeDevolucion WHERE Numero="+numero);
    }
    /**
     * Inserts the voucher under a newly assigned number, then checks the returned quantities
     * against consumption vouchers. Because the check runs after the insert, the sums already
     * include this voucher's own lines. Any failure is thrown before the commit. Returns the
     * assigned number.
     */
    public int createValeDevolucion(DbSession session, ValeDevolucion vd) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            vd.prepare();

            boolean autorizado=false;
            // 540 skips the date test; 541 alone requires the new voucher to be dated today.
            if (!autorizado && !Permisos.hasPermission(session, 540)) {
                if (!Permisos.hasPermission(session, 541)) throw new AppException("No tiene permiso para emitir vales de devolución.");
                else {
                    if (!DateFormatter.isToday(vd.fechaEmision)) throw new AppException("No tiene permiso para emitir vale de devolución de fecha no actual.");
                }
            }
            // The helper also stores the number in vd.numero, so this assignment writes the same
            // value.
            vd.numero = insertValeDevolucionRows(session, vd);
            // The returned quantity of each product may not exceed what was sent to the cost center
            for (int ids = 0; ids < vd.detalles.size(); ids++) {
                DetalleVD dvd = vd.detalles.get(ids);
                DataTable tvc = new DataTable();
                tvc.load(session, "SELECT SUM(b.Cantidad) FROM ValeConsumo a, DetalleVC b WHERE a.Numero=b.NDoc AND b.IdProducto=" + dvd.idProducto + " AND a.IdCentroCosto=" + vd.idCentroCosto);
                BigDecimal cant0 = BigDecimal.ZERO;
                // A SUM query yields one row whose value is NULL when nothing matches, so both
                // guards are needed before reading a BigDecimal.
                if (tvc.rowCount() != 0) if (tvc.getValue(0, 0) != null) cant0 = tvc.getBigDecimal(0, 0);
                tvc = new DataTable();
                tvc.load(session, "SELECT SUM(b.Cantidad) FROM ValeDevolucion a, DetalleVD b WHERE a.Numero=b.NDoc AND b.IdProducto=" + dvd.idProducto + " AND a.IdCentroCosto=" + vd.idCentroCosto);
                BigDecimal cantR = BigDecimal.ZERO;
                if (tvc.rowCount() != 0) if (tvc.getValue(0, 0) != null) cantR = tvc.getBigDecimal(0, 0);
                if (cant0.subtract(cantR).compareTo(BigDecimal.ZERO) < 0) {
                    // The description is fetched only to name the offending product in the error
                    // message.
                    String descProducto = ProductoDao.queryDescripcion(session, dvd.idProducto);
                    throw new AppException("Se estaría devolviendo cosas que no se enviaron a la obra.\nPor ejemplo, de " + Util.quote(descProducto));
                }
            }

            DbHelper.commit(session);
            return vd.numero;
        } catch (Exception e) { throw DbHelper.wrapException(session, e); }
    }
    /**
     * Takes the next number from DbHelper.nextNumber, computes totals, inserts the header, then
     * inserts each line in list order with its own nItem. Anulado and idDoc are not written here.
     * idCentroCosto is written as a plain number, while the other ids go through
     * SqlFormat.nullableId.
     */
    static int insertValeDevolucionRows(DbSession session, ValeDevolucion vd) throws SQLException, AppException {
        vd.numero = DbHelper.nextNumber(session, "ValeDevolucion", "Numero");
        vd.computeTotals();       
        // Text fields pass through sqlText so quotes inside them do not end the SQL literal.
        DbHelper.execute(session, "INSERT INTO ValeDevolucion (Numero, FechaEmision, MontoNEX, comentario, idBodegaUnica, idCentroCosto, cargoEntregador, idBodeguero, idEntregador) VALUES (" + vd.numero + ",'" + DateFormatter.toSql(vd.fechaEmision) + "'," + vd.montoNEX + ",'" + sqlText(vd.comentario) + "'," + SqlFormat.nullableId(vd.idBodegaUnica) + "," + vd.idCentroCosto + ",'" + sqlText(vd.cargoEntregador) + "'," + SqlFormat.nullableId(vd.idBodeguero) + "," + SqlFormat.nullableId(vd.idEntregador) + ")");
        for (int ids = 0; ids < vd.getDetalles().size(); ids++) {
            DetalleVD dvd = vd.getDetalles().get(ids);
            DbHelper.execute(session, "INSERT INTO DetalleVD (NDoc, NItem, IdBodega, Cantidad, IdProducto, Codigo, Unidad, Descripcion, Precio, PrecioTotal) VALUES (" + vd.numero + "," + dvd.nItem + "," + dvd.idBodega + "," + dvd.cantidad + "," + dvd.idProducto + ",'" + sqlText(dvd.codigo) + "','" + sqlText(dvd.unidad) + "','" + sqlText(dvd.descripcion) + "'," + dvd.precio + "," + dvd.precioTotal + ")");
        }
        return vd.numero;
    }
    /**
     * Registers a number as annulled without any prior voucher. The date test for a 541-only user
     * uses the date given here, because no stored voucher exists.
     */
    public void annulValeDevolucion(DbSession session, long numero, DateValue fecha) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);

            boolean autorizado=false;
            if (!autorizado && !Permisos.hasPermission(session, 540)) {
                if (!Permisos.hasPermission(session, 541)) throw new AppException("No tiene permiso para registrar vales de devolución.");
                else {
                    if (!DateFormatter.isToday(fecha)) throw new AppException("No tiene permiso para registrar vale de devolución de fecha no actual.");
                }
            }
            // Refuses when any header row, annulled or not, already uses the number; turning a
            // live voucher into an annulled one is done by cancel.
            if (DbHelper.queryRows(session, "SELECT * FROM ValeDevolucion WHERE Numero="+numero).size() > 0) throw new AppException("Ya existe un vale de devolución del número indicado. No puede anularlo desde este módulo.");
            insertAnnulledValeDevolucion(session, numero, fecha);

            DbHelper.commit(session);
        } catch (Exception e) { throw DbHelper.wrapException(session, e); }
    }
    static void insertAnnulledValeDevolucion(DbSession session, long numero, DateValue fecha) throws SQLException {
        // Only the number, emission date and Anulado=1 are set; all other header columns get their
        // database defaults.
        DbHelper.execute(session, "INSERT INTO ValeDevolucion (Numero, FechaEmision, Anulado) VALUES (" + numero + ",'" + DateFormatter.toSql(fecha) + "',1)");
    }
    /**
     * Removes an annulled voucher. The existence check runs before the permission check, so a
     * missing number is reported first.
     */
    public void deleteAnnulledValeDevolucion(DbSession session, long numero) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            if (DbHelper.queryRows(session, "SELECT * FROM ValeDevolucion WHERE Numero="+numero+" AND Anulado=1").size() == 0) throw new AppException("NO EXISTE Vale de devolución nulo como el referenciado");
            if (!Permisos.hasPermission(session, 540)) {
                if (!Permisos.hasPermission(session, 541)) throw new AppException("No tiene permiso para eliminar vales de devolución.");
                // Cannot be null here, because the Anulado=1 row was found earlier in the same
                // transaction.
                ValeDevolucion vd = fetchValeDevolucion(session, numero);
                if (!DateFormatter.isToday(vd.fechaEmision)) throw new AppException("No tiene permiso para eliminar un vale de devolución de fecha no actual.");
            }
            deleteValeDevolucionRows(session, numero);
            DbHelper.commit(session);
        } catch (Exception e) { throw DbHelper.wrapException(session, e); }
    }
    /**
     * Turns a live voucher into an annulled one under the same number. Its lines and header are
     * deleted, then a header-only row is inserted keeping only the number and the original
     * emission date. Vouchers that are missing or already annulled are refused.
     */
    public void cancelValeDevolucion(DbSession session, long numero) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            ValeDevolucion vale = fetchValeDevolucion(session, numero);
            if (vale == null || vale.anulado == 1) throw new AppException("Ya no existe vale de devolución como el referenciado y que no esté anulado.");
            boolean autorizado=false;
            if (!autorizado && !Permisos.hasPermission(session, 540)) {
                if (!Permisos.hasPermission(session, 541)) throw new AppException("No tiene permiso para anular vales de devolución.");
                else {
                    if (!DateFormatter.isToday(vale.fechaEmision)) throw new AppException("No tiene permiso para anular vale de devolución de fecha no actual.");
                }
            }

            deleteValeDevolucionRows(session, numero);
            // The date is taken from the voucher loaded before the delete, because the row no
            // longer exists at this point.
            insertAnnulledValeDevolucion(session, numero, vale.fechaEmision);

            DbHelper.commit(session);
        } catch (Exception e) { throw DbHelper.wrapException(session, e); }
    }
    /**
     * Moves a voucher and its child rows to a new number. For a 541-only user, the date test
     * applies only when the old voucher exists. If oldNumber does not exist, the three updates
     * match nothing.
     */
    public void renumberValeDevolucion(DbSession session, int oldNumber, int newNumber) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);

            if (!Permisos.hasPermission(session, 540)) {
                if (!Permisos.hasPermission(session, 541)) throw new AppException("No tiene permiso para renumerar vales de devolución.");
                ValeDevolucion vd = fetchValeDevolucion(session, oldNumber);
                if (vd != null && !DateFormatter.isToday(vd.fechaEmision)) throw new AppException("No tiene permiso para renumerar un vale de devolución de fecha no actual.");
            }
            // The target number must be free; otherwise two headers would share it and the child
            // rows of both would merge.
            boolean existsVD = existsValeDevolucion(session, newNumber);
            if (existsVD) throw new AppException("Ya hay un vale de devolución registrado con el número " +newNumber);
            // The header is updated first, then DetalleVD and ImpDetVD. The last two pass the
            // numbers as bound parameters.
            DbHelper.execute(session, "UPDATE ValeDevolucion SET Numero=" + newNumber + " WHERE Numero=" + oldNumber);
            DbHelper.execute(session, "UPDATE DetalleVD SET NDoc=? WHERE NDoc=?", newNumber, oldNumber);
            DbHelper.execute(session, "UPDATE ImpDetVD SET NDoc=? WHERE NDoc=?", newNumber, oldNumber);
            DbHelper.commit(session);
        } catch (Exception e) { throw DbHelper.wrapException(session, e); }
    }
}
