/*
 * Reads and writes branch (Sucursal) rows, plus the rows that point at a branch. Each public
 * method runs one unit of work on the DbSession: it opens the session read-only, opens it, or
 * begins a transaction, then calls Permisos.check where present. It then delegates to a static
 * helper or inline SQL and finally closes or commits. Any exception is passed to
 * DbUtil.handleError and the returned exception is thrown. The static helpers expect an already
 * open session, so other helpers here reuse them, as loadSucursalActual and loadSucursales do with
 * loadSucursal. Free-text columns are bound as parameters through executeWithText, while numeric
 * columns are concatenated into the SQL text.
 */
package facturacion.servidor;

import facturacion.ent.Constantes;
import facturacion.ent.InfoDoc;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import reutil.AppException;
import reutil.DbUtil;
import reutil.Permisos;
import reutil.SqlTime;
import reutil.DataTable;
import reutil.DbSession;
import reutil.SucursalData;

public class SucursalDao {

    /**
     * Returns the name of the Ciudad joined to the branch's Comuna, not the Comuna's own name. If
     * no branch has idSuc, loadSucursal returns null, and reading rSuc.idComuna raises a
     * NullPointerException that goes to handleError. There is no Permisos.check here.
     */
    public String getNombreComuna(DbSession dapp, int idSuc) throws AppException {
        try {
            DbUtil.openReadOnly(dapp);
            SucursalData rSuc = loadSucursal(dapp, idSuc);
            String resp = DbUtil.queryString(dapp,
                    "SELECT b.nombre FROM Comuna a, Ciudad b WHERE a.idCiudad=b.id AND a.id=" + rSuc.idComuna);
            DbUtil.close(dapp);
            return resp;
        } catch (Exception e) {
            throw DbUtil.handleError(dapp, e);
        }
    }

    /**
     * Expects an open session. A 0 from DbUtil.queryInt is turned into -1, so callers get a
     * negative value when no idListaUnica is set. setListaUnica in turn stores NULL for any value
     * of 0 or below.
     */
    static int loadIdListaUnica(DbSession dapp, int idSuc) throws SQLException {
        int resp = DbUtil.queryInt(dapp, "SELECT idListaUnica FROM Sucursal WHERE id=" + idSuc);
        if (resp == 0) {
            resp = -1;
        }
        return resp;
    }

    /**
     * Moves every listed document to branch idSuc in one transaction. Each InfoDoc is checked
     * against its DTV row before its table is updated. A missing row, or a changed nDoc or
     * tipoDoc, throws an AppException and the commit is never reached. A type that matches none of
     * the five tests passes the check but is not updated. An empty vector commits with no changes.
     */
    public void moveDocumentosASucursal(DbSession dapp, Vector<InfoDoc> docs, int idSuc)
            throws AppException {
        try {
            DbUtil.beginTransaction(dapp);
            Permisos.check(dapp, 0);
            String sql;
            for (int i = 0; i < docs.size(); i++) {
                InfoDoc infoDoc = docs.get(i);
                sql = "SELECT nDoc, tipoDoc FROM DTV WHERE id="+ infoDoc.id;
                DataTable rows = DbUtil.queryTable(dapp, sql);
                // Guards against stale client data. For example, if the client holds document id
                // 50 as nDoc 120 but DTV now has 121, the whole move is aborted.
                if (rows.rowCount() == 0 || rows.getInt(0, 0) != infoDoc.nDoc || rows.getInt(0, 1) != infoDoc.tipoDoc) {
                    throw new AppException("YA NO EXISTE uno de los documentos seleccionados.\n"
                                + "Está trabajando con información no actualizada, por favor repita todo desde el principio.");
                } else if (Constantes.esFactura(infoDoc.tipoDoc)) {
                    sql = "UPDATE FacturaV SET idSucursal="+ idSuc +" WHERE idDoc="+ infoDoc.id;
                    DbUtil.execute(dapp, sql);
                } else if (Constantes.esNotaCredito(infoDoc.tipoDoc)) {
                    sql = "UPDATE NotaCV SET idSucursal="+ idSuc +" WHERE idDoc="+ infoDoc.id;
                    DbUtil.execute(dapp, sql);
                } else if (Constantes.esNotaDebito(infoDoc.tipoDoc)) {
                    sql = "UPDATE NotaDV SET idSucursal="+ idSuc +" WHERE idDoc="+ infoDoc.id;
                    DbUtil.execute(dapp, sql);
                } else if (Constantes.esBoleta(infoDoc.tipoDoc)) {
                    sql = "UPDATE BoletaV SET idSucursal="+ idSuc +" WHERE idDoc="+ infoDoc.id;
                    DbUtil.execute(dapp, sql);
                } else if (Constantes.esGuia(infoDoc.tipoDoc)) {
                    sql = "UPDATE GuiaV SET idSucursal="+ idSuc +" WHERE idDoc="+ infoDoc.id;
                    DbUtil.execute(dapp, sql);
                }
            }
            DbUtil.commit(dapp);
        } catch (Exception e) {
            throw DbUtil.handleError(dapp, e);
        }
    }

    /**
     * Any idListaUnica of 0 or below clears the column to NULL instead of storing the number. So
     * -1 from loadIdListaUnica can be written back unchanged. This is a single UPDATE under
     * DbUtil.open rather than a transaction.
     */
    public void setListaUnica(DbSession dapp, int idSuc, int idListaUnica) throws AppException {
        try {
            DbUtil.open(dapp);
            Permisos.check(dapp, 0);
            if (idListaUnica <= 0) {
                DbUtil.execute(dapp, "UPDATE Sucursal SET idListaUnica=NULL WHERE id="+ idSuc);
            } else {
                DbUtil.execute(dapp, "UPDATE Sucursal SET idListaUnica="+ idListaUnica +" WHERE id="+ idSuc);
            }
            DbUtil.close(dapp);
        } catch (Exception e) {
            throw DbUtil.handleError(dapp, e);
        }
    }

    /**
     * Sets the same idRemitenteSolicVSC on each branch in idsSuc, one UPDATE per id, inside one
     * transaction. An id with no row updates nothing and raises no error. An empty vector just
     * commits.
     */
    public void setRemitenteSolicVsc(DbSession dapp, Vector<Integer> idsSuc, int idRemitenteSolicitud)
            throws AppException {
        try {
            DbUtil.beginTransaction(dapp);
            Permisos.check(dapp, 0);
            String sql;
            for (int i = 0; i < idsSuc.size(); i++) {
                int idSuc = idsSuc.get(i).intValue();
                sql = "UPDATE Sucursal SET idRemitenteSolicVSC="+ idRemitenteSolicitud +" WHERE id="+ idSuc;
                DbUtil.execute(dapp, sql);
            }
            DbUtil.commit(dapp);
        } catch (Exception e) {
            throw DbUtil.handleError(dapp, e);
        }
    }

    /**
     * Same loop as setRemitenteSolicVsc, but it writes the idRemitenteSolicVPB column.
     */
    public void setRemitenteSolicVpb(DbSession dapp, Vector<Integer> idsSuc, int idRemitenteSolicitud)
            throws AppException {
        try {
            DbUtil.beginTransaction(dapp);
            Permisos.check(dapp, 0);
            String sql;
            for (int i = 0; i < idsSuc.size(); i++) {
                int idSuc = idsSuc.get(i).intValue();
                sql = "UPDATE Sucursal SET idRemitenteSolicVPB="+ idRemitenteSolicitud +" WHERE id="+ idSuc;
                DbUtil.execute(dapp, sql);
            }
            DbUtil.commit(dapp);
        } catch (Exception e) {
            throw DbUtil.handleError(dapp, e);
        }
    }

    /**
     * Writes the same value to both idRemitenteSolicVPB and idRemitenteSolicVSC in a single UPDATE
     * per branch.
     */
    public void setRemitentesSolicVpbVsc(DbSession dapp, Vector<Integer> idsSuc, int idRemitenteSolicitud)
            throws AppException {
        try {
            DbUtil.beginTransaction(dapp);
            Permisos.check(dapp, 0);
            String sql;
            for (int i = 0; i < idsSuc.size(); i++) {
                int idSuc = idsSuc.get(i).intValue();
                sql = "UPDATE Sucursal SET idRemitenteSolicVPB="+ idRemitenteSolicitud +", idRemitenteSolicVSC="
                      + idRemitenteSolicitud +" WHERE id="+ idSuc;
                DbUtil.execute(dapp, sql);
            }
            DbUtil.commit(dapp);
        } catch (Exception e) {
            throw DbUtil.handleError(dapp, e);
        }
    }

    /**
     * Returns null rather than throwing when no branch has that id.
     */
    public SucursalData getSucursal(DbSession dapp, int idSucursal) throws AppException {
        try {
            DbUtil.openReadOnly(dapp);
            Permisos.check(dapp, 0);
            SucursalData resp = loadSucursal(dapp, idSucursal);
            DbUtil.close(dapp);
            return resp;
        } catch (Exception e) {
            throw DbUtil.handleError(dapp, e);
        }
    }

    /**
     * Maps one Sucursal row to a new SucursalData, or returns null if there is no row. It does no
     * permission check, so each caller decides. ResultSet.getInt returns 0 for SQL NULL, so a NULL
     * idListaUnica or idBodegaDev reads back as 0.
     */
    static SucursalData loadSucursal(DbSession dapp, int idSucursal) throws SQLException {
        SucursalData resp;
        Statement stmt = DbUtil.createStatement(dapp);
        ResultSet rs;
        String sql = "SELECT * FROM Sucursal WHERE Id=" + idSucursal;
        rs = stmt.executeQuery(sql);
        if (rs.next()) {
            resp = new SucursalData();
            resp.id = rs.getInt("Id");
            resp.nombre = rs.getString("Nombre");
            resp.direccion = rs.getString("Direccion");
            resp.idComuna = rs.getInt("IdComuna");
            resp.fono1 = rs.getString("Fono1");
            resp.fono2 = rs.getString("Fono2");
            resp.fax = rs.getString("Fax");
            resp.celular = rs.getString("Celular");
            resp.email = rs.getString("Email");
            resp.codigoSII = rs.getInt("CodigoSII");
            resp.codigo = rs.getString("codigo");
            resp.inactiva = rs.getInt("inactiva");
            resp.idBodega = rs.getInt("IdBodega");
            resp.idBodegaDev = rs.getInt("IdBodegaDev");
            // Neither horaConfFechaEmis nor idListaUnica is written by insertSucursal or
            // writeSucursalRecord. They are only read here.
            resp.horaConfFechaEmis = SqlTime.read(rs, "horaConfFechaEmis");
            resp.idListaUnica = rs.getInt("idListaUnica");
        } else {
            resp = null;
        }
        stmt.close();
        return resp;
    }

    /**
     * Unlike getSucursal, this does no Permisos.check.
     */
    public String getNombreSucursal(DbSession dapp, int idSucursal) throws AppException {
        try {
            DbUtil.openReadOnly(dapp);
            String resp = loadNombreSucursal(dapp, idSucursal);
            DbUtil.close(dapp);
            return resp;
        } catch (Exception e) {
            throw DbUtil.handleError(dapp, e);
        }
    }

    /**
     * Returns only the name column, or null when the id has no row.
     */
    static String loadNombreSucursal(DbSession dapp, int idSucursal) throws SQLException {
        String resp;
        Statement stmt = DbUtil.createStatement(dapp);
        ResultSet rs;
        String sql = "SELECT nombre FROM Sucursal WHERE Id=" + idSucursal;
        rs = stmt.executeQuery(sql);
        if (rs.next()) {
            resp = rs.getString("nombre");
        } else {
            resp = null;
        }
        stmt.close();
        return resp;
    }

    /**
     * Returns the branch of the employee linked to the session user. The fallbacks are decided in
     * loadSucursalActual.
     */
    public SucursalData getSucursalActual(DbSession dapp, boolean retornaPrincipalSiNoTiene)
            throws AppException {
        try {
            DbUtil.openReadOnly(dapp);
            Permisos.check(dapp, 0);
            SucursalData resp = loadSucursalActual(dapp, retornaPrincipalSiNoTiene);
            DbUtil.close(dapp);
            return resp;
        } catch (Exception e) {
            throw DbUtil.handleError(dapp, e);
        }
    }

    /**
     * Side effect: the session's employeeId is overwritten with the id found for the current user.
     * The flag only matters when there is no employee.
     */
    static SucursalData loadSucursalActual(DbSession dapp, boolean retornaPrincipalSiNoTiene)
            throws SQLException {
        SucursalData resp;
        dapp.employeeId = UserRemoteService.findEmployeeId(dapp, dapp.user);
        // With no employee, false returns null and true returns branch 1.
        if (dapp.employeeId <= 0) {
            if (!retornaPrincipalSiNoTiene) {
                return null;
            }
            return loadSucursal(dapp, 1);
        }
        Statement stmt = DbUtil.createStatement(dapp);
        ResultSet rs;
        String sql;
        int idSuc;
        // If the employee has a NULL IdSucursal, or one that matches no branch, this query finds
        // nothing. Branch 1 is then returned whatever the flag says.
        sql = "SELECT a.id FROM Sucursal a, Empleado b WHERE a.Id=b.IdSucursal AND b.id=" + dapp.employeeId;
        rs = stmt.executeQuery(sql);
        if (!rs.next()) {
            stmt.close();
            return loadSucursal(dapp, 1);
        }
        idSuc = rs.getInt("Id");
        stmt.close();
        resp = loadSucursal(dapp, idSuc);
        return resp;
    }

    /**
     * Tries codSII as given, then the same digits after a 0, e.g. 123 and then 0123. It returns
     * the full record through loadSucursal, or null when neither query matches. If several
     * branches share the code, the first row returned is used.
     */
    static SucursalData findSucursalByCodigoSII(DbSession dapp, long codSII) throws SQLException {
        Statement stmt = DbUtil.createStatement(dapp);
        String sql;
        ResultSet rs;
        sql = "SELECT a.id FROM Sucursal a WHERE a.codigoSII=" + codSII;
        rs = stmt.executeQuery(sql);
        // The first ResultSet is closed before the same Statement runs the second query.
        boolean found = rs.next();
        if (!found) {
            // retry with the code written with a leading zero
            rs.close();
            sql = "SELECT a.id FROM Sucursal a WHERE a.codigoSII=0" + codSII;
            rs = stmt.executeQuery(sql);
            found = rs.next();
        }
        if (!found) {
            stmt.close();
            return null;
        }
        int idSuc = rs.getInt("Id");
        stmt.close();
        return loadSucursal(dapp, idSuc);
    }

    /**
     * Detaches and removes dependents before deleting the branch. Warehouses located there and
     * employees assigned to it get NULL, then the SucursalExBFD and UltimoFolioSuc rows are
     * deleted, and finally the Sucursal row. Any failure in these steps is replaced by an
     * AppException suggesting the branch be set inactive. That replacement drops the original
     * cause and skips the commit.
     */
    public void deleteSucursal(DbSession dapp, int idSucursal) throws AppException {
        try {
            DbUtil.beginTransaction(dapp);
            Permisos.check(dapp, 0);
            String sql;
            try {
                sql = "UPDATE Bodega SET idSucursalLugar=NULL WHERE idSucursalLugar=" + idSucursal;
                DbUtil.execute(dapp, sql);
                sql = "UPDATE Empleado SET IdSucursal=NULL WHERE idSucursal=" + idSucursal;
                DbUtil.execute(dapp, sql);
                sql = "DELETE FROM SucursalExBFD WHERE idSucursal=" + idSucursal;
                DbUtil.execute(dapp, sql);
                sql = "DELETE FROM UltimoFolioSuc WHERE idSucursal=" + idSucursal;
                DbUtil.execute(dapp, sql);
                sql = "DELETE FROM Sucursal WHERE id=" + idSucursal;
                DbUtil.execute(dapp, sql);
            } catch (Exception e) {
                throw new AppException("No se puede borrar la Sucursal, ya que ya está siendo referenciada. Puede dejarla como inactiva.");
            }
            DbUtil.commit(dapp);
        } catch (Exception e) {
            throw DbUtil.handleError(dapp, e);
        }
    }

    /**
     * Returns the new id. normalize also runs inside insertSucursal, so direct callers of the
     * helper get the same treatment.
     */
    public int addSucursal(DbSession dapp, SucursalData sucursal) throws AppException {
        try {
            DbUtil.beginTransaction(dapp);
            Permisos.check(dapp, 0);
            sucursal.normalize();
            int resp = insertSucursal(dapp, sucursal);
            DbUtil.commit(dapp);
            return resp;
        } catch (Exception e) {
            throw DbUtil.handleError(dapp, e);
        }
    }

    /**
     * Overwrites sucursal.id with DbUtil.nextId, inserts the row, then creates the branch's folio
     * rows through FolioManager in the same session. The eight ? markers are bound in order to
     * nombre, direccion, fono1, fono2, fax, celular, email and codigo. So the executeWithText
     * arguments must follow the order of the placeholders in the SQL.
     */
    static int insertSucursal(DbSession dapp, SucursalData sucursal) throws SQLException, AppException {
        sucursal.normalize();
        sucursal.id = DbUtil.nextId(dapp, "Sucursal");
        String sql;
        sql = "INSERT INTO Sucursal"
                + " (Id, Nombre, Direccion, idComuna, Fono1, Fono2, Fax, Celular, Email, CodigoSII, codigo, inactiva, idBodega, idBodegaDev)"
                + " VALUES (" + sucursal.id
                + ",?"
                + ",?"
                + "," + sucursal.idComuna
                + ",?"
                + ",?"
                + ",?"
                + ",?"
                + ",?"
                + "," + sucursal.codigoSII
                + ",?"
                + "," + sucursal.inactiva
                + "," + sucursal.idBodega
                + "," + sucursal.idBodegaDev
                + ")";
        executeWithText(dapp, sql, sucursal.nombre, sucursal.direccion, sucursal.fono1, sucursal.fono2,
                sucursal.fax, sucursal.celular, sucursal.email, sucursal.codigo);
        FolioManager.insertBranchFolioRows(dapp, sucursal.id);
        return sucursal.id;
    }

    /**
     * Same transaction pattern as addSucursal, but it writes an existing row identified by
     * sucursal.id.
     */
    public void updateSucursal(DbSession dapp, SucursalData sucursal) throws AppException {
        try {
            DbUtil.beginTransaction(dapp);
            Permisos.check(dapp, 0);
            sucursal.normalize();
            writeSucursalRecord(dapp, sucursal);
            DbUtil.commit(dapp);
        } catch (Exception e) {
            throw DbUtil.handleError(dapp, e);
        }
    }

    /**
     * Writes the branch and then copies its address data to dependent rows. For branch 1,
     * direccion, IdComuna and the contact fields are also copied to every empresa row, because
     * that UPDATE has no WHERE. Finally, every warehouse located at this branch gets its direccion
     * and idComuna. Each executeWithText call lists its values in the order of that statement's
     * placeholders.
     */
    static void writeSucursalRecord(DbSession dapp, SucursalData sucursal) throws SQLException, AppException {
        sucursal.normalize();
        // Branch 1 cannot be made inactive. For example, inactiva=1 sent for id 1 is saved as 0.
        // Branch 1 is also the fallback used in loadSucursalActual.
        if (sucursal.id == 1) {
            sucursal.inactiva = 0;
        }
        String sql = "UPDATE Sucursal SET "
                     + "nombre=?,"
                     + "Direccion=?,"
                     + "IdComuna=" + sucursal.idComuna + ","
                     + "Fono1=?,"
                     + "Fono2=?,"
                     + "Fax=?,"
                     + "Celular=?, "
                     + "Email=?, "
                     + "CodigoSII=" + sucursal.codigoSII + ","
                     + "codigo=?,"
                     + "inactiva=" + sucursal.inactiva + ","
                     + "idBodega=" + sucursal.idBodega + ","
                     + "idBodegaDev=" + sucursal.idBodegaDev
                     + " WHERE Id=" + sucursal.id;
        executeWithText(dapp, sql, sucursal.nombre, sucursal.direccion, sucursal.fono1, sucursal.fono2,
                sucursal.fax, sucursal.celular, sucursal.email, sucursal.codigo);
        if (sucursal.id == 1) {
            sql = "UPDATE empresa SET "
                  + "direccion=?,"
                  + "IdComuna=" + sucursal.idComuna + ","
                  + "Fono1=?,"
                  + "Fono2=?,"
                  + "Fax=?,"
                  + "Celular=?, "
                  + "Email=?";
            executeWithText(dapp, sql, sucursal.direccion, sucursal.fono1, sucursal.fono2,
                    sucursal.fax, sucursal.celular, sucursal.email);
        }
        sql = "UPDATE Bodega SET "
              + "direccion=?,"
              + "idComuna=" + sucursal.idComuna
              + " WHERE idSucursalLugar=" + sucursal.id;
        executeWithText(dapp, sql, sucursal.direccion);
    }

    /**
     * Binds values as strings to placeholders 1 to n in the given order and runs the statement as
     * an update. The PreparedStatement is closed in finally even if binding or execution fails.
     * The number of values must equal the number of ? markers.
     */
    private static void executeWithText(DbSession dapp, String sql, String... values) throws SQLException {
        PreparedStatement ps = DbUtil.getConnection(dapp).prepareStatement(sql);
        try {
            for (int i = 0; i < values.length; i++) {
                ps.setString(i + 1, values[i]);
            }
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * Read-only wrapper; see loadSucursales for how filtro is applied.
     */
    public Vector<SucursalData> listSucursales(DbSession dapp, int filtro) throws AppException {
        try {
            DbUtil.openReadOnly(dapp);
            Permisos.check(dapp, 0);
            Vector<SucursalData> resp = loadSucursales(dapp, filtro);
            DbUtil.close(dapp);
            return resp;
        } catch (Exception e) {
            throw DbUtil.handleError(dapp, e);
        }
    }

    /**
     * FILTRO_NO_INACTIVOS keeps inactiva=0 and FILTRO_INACTIVOS keeps inactiva=1; any other filtro
     * lists all branches. The inner join drops branches whose IdComuna matches no Comuna row. Rows
     * are sorted by comuna name and then address. Each id is then reloaded through loadSucursal on
     * its own Statement while this ResultSet stays open, which costs one extra query per branch.
     */
    static Vector<SucursalData> loadSucursales(DbSession dapp, int filtro) throws SQLException {
        Statement stmt = DbUtil.createStatement(dapp);
        ResultSet rs;
        String sql;
        int idSucursal;
        String condicion = "";

        if (filtro == Constantes.FILTRO_NO_INACTIVOS) {
            condicion = "AND a.inactiva=0 ";
        } else if (filtro == Constantes.FILTRO_INACTIVOS) {
            condicion = "AND a.inactiva=1 ";
        }
        sql = "SELECT a.id, b.Nombre AS Comuna FROM Sucursal a, Comuna b WHERE a.IdComuna=b.Id "
              + condicion
              + " ORDER BY Comuna, Direccion";
        rs = stmt.executeQuery(sql);
        Vector<SucursalData> resp = new Vector<SucursalData>();
        while (rs.next()) {
            SucursalData sucursal;
            idSucursal = rs.getInt("Id");
            sucursal = loadSucursal(dapp, idSucursal);
            resp.add(sucursal);
        }
        stmt.close();
        return resp;
    }
}
