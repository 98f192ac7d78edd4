/*
 * Reads and maintains cost-center rows in the CentroCosto table for the billing server. Each
 * public method follows the same sequence: it opens a read or write transaction through DbHelper,
 * checks access with Permisos, does its SQL work (inline or through a package-level static
 * helper), and then commits. Any exception, including the AppException thrown by validation, is
 * passed to DbHelper.handleError, and whatever that returns is thrown. The static helpers do no
 * transaction or permission work, so callers must already hold an open session. Insert and update
 * reject duplicate names and duplicate non-empty codes. Delete refuses while any document table or
 * child cost center still references the id.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.CostCenter;
import facturacion.ent.StatusFilter;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DataTable;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.Util;

/**
 * Lógica de acceso a datos de centros de costo.
 */
public class CostCenterService {

    // =====================================================================
    // LISTADO PARA UI
    // =====================================================================

    /**
     * Lista de centros de costo filtrada por estado (vigentes, no vigentes o todos).
     * Devuelve columnas: id, codigo, nombre, direccion, comuna.
     */
    public DataTable loadList(DbSession db, int status) throws AppException {
        // The try block covers begin, permission check, query and commit, so a failure at any
        // step, the permission check included, goes through handleError.
        try {
            DbHelper.beginRead(db);
            // Access is checked after the transaction has been opened, so a rejection is also
            // routed through handleError.
            Permisos.checkAccess(db, 0);
            DataTable result = buildListQuery(db, status, true);
            DbHelper.commit(db);
            return result;
        } catch (Exception e) {
            throw DbHelper.handleError(db, e);
        }
    }

    /**
     * The caller must already have begun a transaction, because this helper neither begins nor
     * commits one.
     */
    static DataTable buildListQuery(DbSession db, int status, boolean fullProc) throws SQLException {
        // Only a stored flag of exactly 1 sorts by code. Any other value, such as 0, falls through
        // to ordering by name.
        int orderedByCode = CodigoSecuencia.loadOrdenarCCPorCodigo(db);
        // The inner join with Comuna returns only cost centers whose idComuna matches an existing
        // Comuna row. Each fragment ends in a space so that the next clause can be appended
        // directly.
        String qry = "SELECT a.id, a.codigo, a.nombre, a.direccion, b.nombre " +
                "FROM CentroCosto a, Comuna b " +
                "WHERE a.idComuna=b.id ";
        // A status other than the two constants adds no inactivo condition, so both active and
        // inactive rows are returned.
        if (status == StatusFilter.STATUS_VIGENTE)
            qry += "AND a.inactivo=0 ";
        else if (status == StatusFilter.STATUS_NO_VIGENTE)
            qry += "AND a.inactivo=1 ";
        if (orderedByCode == 1) {
            qry += "ORDER BY a.codigo";
        } else {
            qry += "ORDER BY a.nombre";
        }

        DataTable result = DbHelper.queryTable(db, qry);
        // Column 0 holds a.id and is made the key column. This is why only four headers follow for
        // the five selected columns.
        result.setKeyColumn(0, "id");
        // Index 3 is a.direccion in the SELECT order, so this placeholder handling touches only
        // the address column.
        result.replaceValues(3, "- no indicada -", "");
        result.setHeaders(new String[]{"C\u00f3digo", "Nombre", "Direcci\u00f3n", "Comuna"});
        return result;
    }

    // =====================================================================
    // FIND BY ID
    // =====================================================================

    /**
     * Devuelve el Centro de Costo con el id indicado o null si no existe.
     */
    public CostCenter findById(DbSession db, int id) throws AppException {
        try {
            DbHelper.beginRead(db);
            Permisos.checkAccess(db, 0);
            CostCenter result = readById(db, id);
            DbHelper.commit(db);
            return result;
        } catch (Exception e) {
            throw DbHelper.handleError(db, e);
        }
    }

    /**
     * The first matching row is mapped onto a new CostCenter, and null is returned when no row
     * exists. Because the query uses SELECT *, the listed column names must exist in CentroCosto
     * or getInt/getString will throw.
     */
    static CostCenter readById(DbSession db, int id) throws SQLException {
        Statement stmt = DbHelper.getConnection(db)
                .createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = stmt.executeQuery("SELECT * FROM CentroCosto WHERE Id=" + id);
        CostCenter cc = null;
        if (rs.next()) {
            cc = new CostCenter();
            // The id is copied from the argument rather than read from the row.
            cc.id = id;
            // JDBC getInt returns 0 for SQL NULL. IdCliente, idPadre and idGerencia therefore come
            // back as 0 when unset, and insert and update pass these same fields through
            // SqlFormat.idOrNull.
            cc.idCliente = rs.getInt("IdCliente");
            cc.nombre = rs.getString("Nombre");
            cc.codigo = rs.getString("Codigo");
            cc.direccion = rs.getString("Direccion");
            cc.idComuna = rs.getInt("IdComuna");
            cc.inactivo = rs.getInt("Inactivo");
            cc.esObra = rs.getInt("esObra");
            cc.stockCerrado = rs.getInt("stockCerrado");
            cc.idPadre = rs.getInt("idPadre");
            cc.idGerencia = rs.getInt("idGerencia");
            cc.idVendedor = rs.getInt("idVendedor");
            cc.obs = rs.getString("obs");
        }
        // Closing the statement also closes its ResultSet, so every column must be read before
        // this line.
        stmt.close();
        return cc;
    }

    // =====================================================================
    // HELPERS INTERNOS: HIJOS / CRUD
    // =====================================================================

    static Vector getChildIds(DbSession db, int idParent, int status) throws SQLException {
        // Only direct children are selected (rows whose idPadre equals idParent), not deeper
        // descendants. The status filter works the same way as in buildListQuery.
        String qry = "SELECT id FROM CentroCosto WHERE idPadre=" + idParent + " ";
        if (status == StatusFilter.STATUS_VIGENTE)
            qry += "AND inactivo=0 ";
        else if (status == StatusFilter.STATUS_NO_VIGENTE)
            qry += "AND inactivo=1 ";

        // When no rows match, the loop never runs and an empty Vector is returned.
        DataTable dt = DbHelper.queryTable(db, qry);
        Vector vector = new Vector();
        for (int i = 0; i < dt.getRowCount(); ++i)
            vector.add(dt.getInt(i, 0));
        return vector;
    }

    /**
     * Devuelve el nombre del centro de costo con el id indicado o null si no existe.
     */
    public String getNameById(DbSession db, int id) throws AppException {
        try {
            DbHelper.beginRead(db);
            Permisos.checkAccess(db, 0);
            String name = queryNameById(db, id);
            DbHelper.commit(db);
            return name;
        } catch (Exception e) {
            throw DbHelper.handleError(db, e);
        }
    }

    /**
     * The statement is closed on both the found and not-found paths before returning. A missing id
     * yields null.
     */
    static String queryNameById(DbSession db, int id) throws SQLException {
        Statement stmt = DbHelper.getConnection(db)
                .createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = stmt.executeQuery("SELECT Nombre FROM CentroCosto WHERE Id=" + id);
        if (rs.next()) {
            String name = rs.getString("Nombre");
            stmt.close();
            return name;
        }
        stmt.close();
        return null;
    }

    /**
     * Devuelve el codigo del centro de costo con el id indicado o null si no existe.
     */
    public String getCodeById(DbSession db, int id) throws AppException {
        try {
            DbHelper.beginRead(db);
            Permisos.checkAccess(db, 0);
            String code = queryCodeById(db, id);
            DbHelper.commit(db);
            return code;
        } catch (Exception e) {
            throw DbHelper.handleError(db, e);
        }
    }

    /**
     * This works the same way as queryNameById, except that the statement comes from
     * DbHelper.createStatement.
     */
    static String queryCodeById(DbSession db, int id) throws SQLException {
        Statement stmt = DbHelper.createStatement(db);
        ResultSet rs = stmt.executeQuery("SELECT Codigo FROM CentroCosto WHERE Id=" + id);
        if (rs.next()) {
            String code = rs.getString("Codigo");
            stmt.close();
            return code;
        }
        stmt.close();
        return null;
    }

    /**
     * Busca un centro de costo por su codigo.
     */
    public CostCenter findByCode(DbSession db, String code) throws AppException {
        try {
            DbHelper.beginRead(db);
            Permisos.checkAccess(db, 0);
            // The code is escaped before it is placed between single quotes in the query.
            String esc = Util.escapeSql(code);
            Statement stmt = DbHelper.createStatement(db);
            // If several rows share the code, only the first returned id is used. Insert and
            // update reject a repeated non-empty code.
            ResultSet rs = stmt.executeQuery("SELECT Id FROM CentroCosto WHERE Codigo='" + esc + "'");
            // The read transaction is committed before returning null, so the not-found path also
            // ends the transaction.
            if (!rs.next()) {
                stmt.close();
                DbHelper.commit(db);
                return null;
            }
            int id = rs.getInt("Id");
            stmt.close();
            // The full load reuses the same session and open transaction, so the id lookup and the
            // row read happen in one read transaction.
            CostCenter cc = readById(db, id);
            DbHelper.commit(db);
            return cc;
        } catch (Exception e) {
            throw DbHelper.handleError(db, e);
        }
    }

    /**
     * Actualiza un centro de costo existente.
     */
    public void update(DbSession db, CostCenter cc) throws AppException {
        try {
            DbHelper.beginWrite(db);
            Permisos.checkAccess(db, 0);
            // Normalization runs before the uniqueness checks, so the checks and the UPDATE both
            // use the normalized values.
            cc.normalize();

            // Id<>cc.id excludes the row being edited, so saving an unchanged name does not count
            // as a duplicate.
            boolean esta = DbHelper.exists(db,
                    "SELECT id FROM CentroCosto WHERE Nombre='" + cc.nombre + "' AND Id<>" + cc.id);
            if (esta)
                throw new AppException("YA EXISTE otro Centro de Costo con ese NOMBRE. No se puede modificar.");

            // An empty code skips the check, so several cost centers may share an empty code.
            if (cc.codigo.length() != 0) {
                esta = DbHelper.exists(db, "SELECT * FROM CentroCosto WHERE Codigo='" + cc.codigo + "' AND Id<>" + cc.id);
                if (esta)
                    throw new AppException("YA EXISTE otro Centro de Costo con ese C\u00d3DIGO. No se puede modificar.");
            }

            // Every column is overwritten from cc. A caller changing one field should start from a
            // fully loaded object (for example from findById), otherwise unset fields replace the
            // stored values.
            String qry =
                    "UPDATE CentroCosto SET IdCliente=" + SqlFormat.idOrNull((long) cc.idCliente) + ", Nombre='" + cc.nombre + "'" +
                            ", Codigo='" + cc.codigo + "', Direccion='" + cc.direccion + "', IdComuna=" + cc.idComuna +
                            ", Inactivo=" + cc.inactivo + ", EsObra=" + cc.esObra + ", stockCerrado=" + cc.stockCerrado +
                            ", idPadre=" + SqlFormat.idOrNull((long) cc.idPadre) + ", idGerencia=" + SqlFormat.idOrNull((long) cc.idGerencia) +
                            ", idVendedor=" + cc.idVendedor + ", obs='" + cc.obs + "'" +
                            " WHERE Id=" + cc.id;

            // The UPDATE runs only after both uniqueness checks pass, and it joins the same write
            // transaction that commit closes.
            DbHelper.execute(db, qry);
            DbHelper.commit(db);

        } catch (Exception e) {
            throw DbHelper.handleError(db, e);
        }
    }


    /**
     * Inserta un nuevo centro de costo.
     * Retorna el id generado si es exitoso.
     */
    public int insert(DbSession db, CostCenter cc) throws AppException {
        try {
            DbHelper.beginWrite(db);
            Permisos.checkAccess(db, 0);
            // As in update, normalization happens before the duplicate checks, so the stored and
            // compared values match.
            cc.normalize();

            boolean esta = false;
            // validar codigo repetido
            if (cc.codigo.length() != 0) {
                esta = DbHelper.exists(db, "SELECT * FROM CentroCosto WHERE Codigo='" + cc.codigo + "'");
                if (esta)
                    throw new AppException("YA EXISTE un Centro de Costo con ese C\u00d3DIGO. No se puede agregar.");
            }

            // validar nombre repetido
            esta = DbHelper.exists(db,"SELECT * FROM CentroCosto WHERE Nombre='" + cc.nombre + "'");
            if (esta)
                throw new AppException("YA EXISTE un Centro de Costo con ese NOMBRE. No se puede agregar.");

            // The id is drawn only after validation passes, inside the same write transaction. It
            // is stored in cc.id, so the caller's object also carries the new id that is returned.
            cc.id = DbHelper.nextId(db, "CentroCosto");

            String qry =
                    "INSERT INTO CentroCosto (Id, Codigo, Nombre, Direccion, IdComuna, IdCliente, Inactivo, EsObra, StockCerrado, idPadre, idGerencia, idVendedor, obs) VALUES (" +
                            cc.id + ",'" + cc.codigo + "','" + cc.nombre + "','" + cc.direccion + "'," + cc.idComuna + "," + SqlFormat.idOrNull((long) cc.idCliente) +
                            "," + cc.inactivo + "," + cc.esObra + "," + cc.stockCerrado + "," + SqlFormat.idOrNull((long) cc.idPadre) + "," + SqlFormat.idOrNull((long) cc.idGerencia) +
                            "," + cc.idVendedor + ",'" + cc.obs + "')";

            // The INSERT column list and the VALUES list must stay in the same order (Id, Codigo,
            // Nombre, …, obs) when a field is added.
            DbHelper.execute(db, qry);
            DbHelper.commit(db);
            return cc.id;

        } catch (Exception e) {
            throw DbHelper.handleError(db, e);
        }
    }

    /**
     * Borra un centro de costo existente.
     * Verifica existencia de referencia previa.
     */
    public void delete(DbSession db, int id) throws AppException {
        try {
            // A write transaction is opened before the checks so that the reference checks and the
            // DELETE share one transaction.
            DbHelper.beginWrite(db);
            Permisos.checkAccess(db, 0);

            boolean esta;
            // The checks run in a fixed order and stop at the first table that still references
            // the id. The thrown message names that document type, and the user must clear it
            // before retrying.
            esta = DbHelper.exists(db, "SELECT * FROM AsigCCDetFC WHERE IdCentroCosto=" + id);
            if (esta)
                throw new AppException("Hay facturas de compra asociadas al centro de costo. No se puede eliminar.");
            esta = DbHelper.exists(db, "SELECT * FROM AsigCCDetNCC WHERE IdCentroCosto=" + id);
            if (esta)
                throw new AppException("Hay notas de cr\u00e9dito de compra asociadas al centro de costo. No se puede eliminar.");
            esta = DbHelper.exists(db, "SELECT * FROM AsigCCDetNDC WHERE IdCentroCosto=" + id);
            if (esta)
                throw new AppException("Hay notas de d\u00e9bito de compra asociadas al centro de costo. No se puede eliminar.");
            esta = DbHelper.exists(db, "SELECT * FROM AsigCCDetBHC WHERE IdCentroCosto=" + id);
            if (esta)
                throw new AppException("Hay boletas de honorarios recibidas asociadas al centro de costo. No se puede eliminar.");
            esta = DbHelper.exists(db, "SELECT numero FROM FacturaV WHERE IdCentroCosto=" + id);
            if (esta)
                throw new AppException("Hay facturas de venta asociadas al centro de costo. No se puede eliminar.");
            esta = DbHelper.exists(db, "SELECT numero FROM BoletaV WHERE IdCentroCosto=" + id);
            if (esta)
                throw new AppException("Hay facturas de venta asociadas al centro de costo. No se puede eliminar.");
            esta = DbHelper.exists(db, "SELECT * FROM AsigCCDetNCV WHERE IdCentroCosto=" + id);
            if (esta)
                throw new AppException("Hay notas de cr\u00e9dito emitidas asociadas al centro de costo. No se puede eliminar.");
            esta = DbHelper.exists(db, "SELECT * FROM AsigCCDetNDV WHERE IdCentroCosto=" + id);
            if (esta)
                throw new AppException("Hay notas de d\u00e9bito emitidas asociadas al centro de costo. No se puede eliminar.");
            esta = DbHelper.exists(db, "SELECT * FROM FacturaV WHERE IdCentroCosto=" + id);
            if (esta)
                throw new AppException("Hay facturas de venta asociadas al centro de costo. No se puede eliminar.");
            esta = DbHelper.exists(db, "SELECT * FROM NotaCV WHERE IdCentroCosto=" + id);
            if (esta)
                throw new AppException("Hay notas de cr\u00e9dito emitidas asociadas al centro de costo. No se puede eliminar.");
            esta = DbHelper.exists(db, "SELECT * FROM NotaDV WHERE IdCentroCosto=" + id);
            if (esta)
                throw new AppException("Hay notas de d\u00e9bito emitidas asociadas al centro de costo. No se puede eliminar.");
            esta = DbHelper.exists(db, "SELECT * FROM Cotizacion WHERE IdCentroCosto=" + id);
            if (esta)
                throw new AppException("Hay cotizaciones asociadas al centro de costo. No se puede eliminar.");
            esta = DbHelper.exists(db, "SELECT * FROM BoletaV WHERE IdCentroCosto=" + id);
            if (esta)
                throw new AppException("Hay boletas emitidas asociadas al centro de costo. No se puede eliminar.");
            esta = DbHelper.exists(db, "SELECT * FROM OrdenCompra WHERE IdCentroCosto=" + id);
            if (esta)
                throw new AppException("Hay \u00f3rdenes de compra asociadas al centro de costo. No se puede eliminar.");
            esta = DbHelper.exists(db, "SELECT * FROM Gasto WHERE IdCentroCosto=" + id);
            if (esta)
                throw new AppException("Hay gastos asociados ya al centro de costo. No se puede eliminar.");
            esta = DbHelper.exists(db, "SELECT * FROM SolicitudFondos WHERE IdCentroCosto=" + id);
            if (esta)
                throw new AppException("Hay solicitudes de fondos asociadas al centro de costo. No se puede eliminar.");
            esta = DbHelper.exists(db, "SELECT * FROM ValeConsumo WHERE IdCentroCosto=" + id);
            if (esta)
                throw new AppException("Hay vales de consumo asociados a este centro de costo. No se puede eliminar.");
            esta = DbHelper.exists(db, "SELECT * FROM ValeDevolucion WHERE IdCentroCosto=" + id);
            if (esta)
                throw new AppException("Hay vales de devoluci\u00f3n asociados a este centro de costo. No se puede eliminar.");
            esta = DbHelper.exists(db, "SELECT * FROM SolicitudCot WHERE IdCentroCosto=" + id);
            if (esta)
                throw new AppException("Hay solicitudes de cotizaci\u00f3n asociadas al centro de costo. No se puede eliminar.");
            // Deleting a parent would leave its children pointing at a missing idPadre, so any
            // direct child blocks the delete. This matches the idPadre relation that getChildIds
            // reads.
            esta = DbHelper.exists(db, "SELECT id FROM CentroCosto WHERE idPadre=" + id);
            if (esta)
                throw new AppException("El centro de costo referenciado es padre de otro(s) centro(s) de costo. No se puede eliminar.");

            // The inner catch converts any DELETE failure, such as a reference from a table not
            // checked above, into a message suggesting the row be marked inactive instead. That
            // AppException then reaches the outer catch and handleError.
            try {
                DbHelper.execute(db, "DELETE FROM CentroCosto WHERE Id=" + id);
            } catch (Exception e) {
                throw new AppException("No se puede borrar el Centro de Costo, ya que est\u00e1 siendo referenciado. Puede dejarlo como inactivo.");
            }
            // The commit is reached only when every check passed and the DELETE succeeded.
            DbHelper.commit(db);

        } catch (Exception e) {
            throw DbHelper.handleError(db, e);
        }
    }
}
