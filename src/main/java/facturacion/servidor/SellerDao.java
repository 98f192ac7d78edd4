/*
 * Reads and writes sellers, which are Vendedor rows tied to an Empleado together with their EmpCar
 * role row, LPVen price-list links and commission list. Public methods open a transaction through
 * DbHelper, check permission 0, call the static helpers and convert any exception with
 * DbHelper.wrap. Static helpers run inside a transaction the caller already holds, so other server
 * classes can combine them. Insert, update and delete change the related tables together so they
 * stay in step within one commit.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.Cargo;
import facturacion.ent.CommissionListRef;
import facturacion.ent.PriceList;
import facturacion.ent.Vendedor;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.Util;

public class SellerDao {

    /**
     * Borrows the session's JDBC connection through a short-lived Statement and prepares the SQL
     * on it. Parameters bind in order from position 1, and null binds as SQL NULL through
     * setString. The caller must close the returned statement.
     */
    private static PreparedStatement prepare(DbSession session, String sql, Object... params) throws SQLException {
        Statement s = DbHelper.createStatement(session);
        PreparedStatement ps = s.getConnection().prepareStatement(sql);
        s.close();
        for (int i = 0; i < params.length; i++) {
            if (params[i] == null)
                ps.setString(i + 1, null);
            else
                ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    /**
     * True when the query returns at least one row; the statement is closed even if execution
     * throws.
     */
    private static boolean existsRow(DbSession session, String sql, Object... params) throws SQLException {
        PreparedStatement ps = prepare(session, sql, params);
        try {
            return ps.executeQuery().next();
        } finally {
            ps.close();
        }
    }

    private static void executeUpdate(DbSession session, String sql, Object... params) throws SQLException {
        PreparedStatement ps = prepare(session, sql, params);
        try {
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * True when the session user's nick belongs to an employee who is the seller of at least one
     * Cliente row.
     */
    static boolean isSellerOfUser(DbSession session, int idEmpleado) throws SQLException {
        return existsRow(session, "SELECT a.idEmpleado FROM Usuario a, Cliente b WHERE a.idEmpleado=b.idVendedor AND a.nick=?", session.user);
    }

    /**
     * Returns the seller's code, or null when the employee has no Vendedor row.
     */
    public String getSellerCode(DbSession session, int idEmpleado) throws AppException {
        try {
            DbHelper.begin(session);
            Permisos.check(session, 0);
            String s = querySellerCode(session, idEmpleado);
            DbHelper.end(session);
            return s;
        } catch (Exception e) {
            throw DbHelper.wrap(session, e);
        }
    }

    /**
     * Closing the statement also closes its result set, on both the found and not-found paths.
     */
    static String querySellerCode(DbSession session, int idEmpleado) throws SQLException {
        Statement s = DbHelper.createStatement(session);
        ResultSet r = s.executeQuery("SELECT codigo FROM Vendedor " + "WHERE idEmpleado=" + idEmpleado);
        if (!r.next()) {
            s.close();
            return null;
        }
        String code = r.getString("codigo");
        s.close();
        return code;
    }

    /**
     * Column 3 (id) becomes the key column, so the three headers cover only the visible code, RUT
     * and name.
     */
    public DataTable listSellers(DbSession session) throws AppException {
        try {
            DbHelper.begin(session);
            Permisos.check(session, 0);
            DataTable table = new DataTable();
            table.load(session, "SELECT b.codigo, a.rut, a.nombre, a.id " + "FROM Empleado a, Vendedor b " + "WHERE a.id=b.idEmpleado ORDER BY a.nombre");
            table.setKeyColumn(3, "id");
            table.setHeaders(new String[] { "Código", "RUT", "Nombre" });
            DbHelper.end(session);
            return table;
        } catch (Exception e) {
            throw DbHelper.wrap(session, e);
        }
    }

    /**
     * Runs in a read transaction, yet it loads the full seller to decide.
     */
    public boolean existsSeller(DbSession session, int idEmpleado) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            boolean exists = sellerExists(session, idEmpleado);
            DbHelper.end(session);
            return exists;
        } catch (Exception e) {
            throw DbHelper.wrap(session, e);
        }
    }

    /**
     * True only when both the Vendedor row and its Empleado row load.
     */
    static boolean sellerExists(DbSession session, int idEmpleado) throws SQLException {
        return loadSeller(session, idEmpleado) != null;
    }

    /**
     * retorna el vendedor con el rut o código indicado
     */
    public Vendedor findSellerByRutOrCode(DbSession session, String rutOrCode) throws AppException {
        try {
            DbHelper.begin(session);
            Permisos.check(session, 0);
            PreparedStatement ps = prepare(session, "SELECT a.id FROM Empleado a, Vendedor b " + "WHERE a.id=b.idEmpleado AND (a.rut=? OR b.codigo=?)", Util.formatRut(rutOrCode), rutOrCode);
            ResultSet r = ps.executeQuery();
            if (!r.next()) {
                ps.close();
                DbHelper.end(session);
                return null;
            }
            int id = r.getInt(1);
            ps.close();
            Vendedor v = loadSeller(session, id);
            DbHelper.end(session);
            return v;
        } catch (Exception e) {
            throw DbHelper.wrap(session, e);
        }
    }

    /**
     * Recupera el vendedor con el id indicado
     */
    public Vendedor getSeller(DbSession session, int idEmpleado) throws AppException {
        try {
            DbHelper.begin(session);
            Permisos.check(session, 0);
            Vendedor v = loadSeller(session, idEmpleado);
            DbHelper.end(session);
            return v;
        } catch (Exception e) {
            throw DbHelper.wrap(session, e);
        }
    }

    /**
     * carga el Vendedor con el idEmpleado indicado
     */
    static Vendedor loadSeller(DbSession session, int idEmpleado) throws SQLException {
        Statement s = DbHelper.createStatement(session);
        ResultSet r = s.executeQuery("SELECT * FROM Vendedor WHERE IdEmpleado=" + idEmpleado);
        if (!r.next()) {
            s.close();
            return null;
        }
        Vendedor v = new Vendedor();
        v.empleado = EmpleadoDao.loadEmpleado(session, idEmpleado);
        if (v.empleado == null) {
            s.close();
            return null;
        }
        v.codigo = r.getString("Codigo");
        v.obs = r.getString("Obs");
        v.porcMaxDescContado = r.getBigDecimal("PorcMaxDescContado");
        v.porcMaxDescCredito = r.getBigDecimal("PorcMaxDescCredito");
        v.sueldoBase = r.getInt("sueldoBase");
        v.bonoTransporte = r.getInt("bonoTransporte");
        v.bonoColacion = r.getInt("bonoColacion");
        v.bonoOtros = r.getInt("bonoOtros");
        v.idListaComisionesSP = r.getInt("idListaComisionesSP");
        v.cargoFirmaEnCot = r.getString("cargoFirmaEnCot");
        v.porcComision = r.getBigDecimal("porcComision");
        r.close();
        ResultSet f = s.executeQuery("SELECT b.Id, b.Nombre FROM LPVen a, ListaPrecios b WHERE a.IdListaPrecios=b.Id AND a.IdVendedor=" + idEmpleado);
        while (f.next()) {
            PriceList p = new PriceList();
            p.id = f.getInt("Id");
            p.nombre = f.getString("Nombre");
            v.listasPrecio.add(p);
        }
        s.close();
        return v;
    }

    /**
     * Resolves the code to an employee id and then loads the full seller; the result is null for
     * an unknown code.
     */
    static Vendedor loadSellerByCode(DbSession session, String code) throws SQLException {
        PreparedStatement s = prepare(session, "SELECT idEmpleado FROM Vendedor " + "WHERE codigo=?", code);
        ResultSet r = s.executeQuery();
        if (!r.next()) {
            s.close();
            return null;
        }
        int idEmpleado = r.getInt("idEmpleado");
        s.close();
        return loadSeller(session, idEmpleado);
    }

    /**
     * Matches the employee name exactly and takes the first row; the result is null when the
     * employee is not a seller.
     */
    static Vendedor loadSellerByName(DbSession session, String name) throws SQLException {
        PreparedStatement s = prepare(session, "SELECT id FROM Empleado " + "WHERE nombre=?", name);
        ResultSet r = s.executeQuery();
        if (!r.next()) {
            s.close();
            return null;
        }
        int idEmpleado = r.getInt("id");
        s.close();
        return loadSeller(session, idEmpleado);
    }

    /**
     * Recupera el vendedor de la factura indicada
     */
    public Vendedor getSellerByInvoice(DbSession session, long numero, int tipo) throws AppException {
        try {
            DbHelper.begin(session);
            Permisos.check(session, 0);
            ResultSet r = DbHelper.createStatement(session).executeQuery("SELECT IdVendedor FROM FacturaV WHERE Numero=" + numero + " AND Tipo=" + tipo);
            r.next();
            Vendedor v = loadSeller(session, r.getInt("IdVendedor"));
            DbHelper.end(session);
            return v;
        } catch (Exception e) {
            throw DbHelper.wrap(session, e);
        }
    }

    /**
     * Recupera el vendedor de la boleta indicada
     */
    public Vendedor getSellerByTicket(DbSession session, long numero, int tipo) throws AppException {
        try {
            DbHelper.begin(session);
            Permisos.check(session, 0);
            ResultSet r = DbHelper.createStatement(session).executeQuery("SELECT IdVendedor FROM BoletaV WHERE Numero=" + numero + " AND Tipo=" + tipo);
            r.next();
            Vendedor v = loadSeller(session, r.getInt("IdVendedor"));
            DbHelper.end(session);
            return v;
        } catch (Exception e) {
            throw DbHelper.wrap(session, e);
        }
    }

    /**
     * Actualiza en la base de datos el contenido de los datos de vendedor, también modifica sus listas de precios.
     */
    public void updateSeller(DbSession session, Vendedor v) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);
            if (existsRow(session, "SELECT * FROM Vendedor WHERE Codigo=? AND IdEmpleado<>" + v.empleado.id, v.codigo))
                throw new AppException("YA EXISTE otro Vendedor con ese CÓDIGO. No se puede modificar.");
            executeUpdate(session, "UPDATE Vendedor SET Codigo=?, Obs=?, PorcMaxDescContado=" + v.porcMaxDescContado + ", PorcMaxDescCredito="
                    + v.porcMaxDescCredito + ", sueldoBase=" + v.sueldoBase + ", bonoTransporte=" + v.bonoTransporte + ", bonoColacion=" + v.bonoColacion + ", bonoOtros=" + v.bonoOtros
                    + ", porcComision=" + v.porcComision + ", cargoFirmaEnCot=? WHERE IdEmpleado=" + v.empleado.id, v.codigo, v.obs, v.cargoFirmaEnCot);
            executeUpdate(session, "UPDATE EmpCar SET Codigo=?, Obs=? WHERE IdEmpleado=" + v.empleado.id + " AND IdCargo=" + Cargo.VENDEDOR, v.codigo, v.obs);
            DbHelper.execute(session, "DELETE FROM LPVen WHERE IdVendedor=" + v.empleado.id);
            for (PriceList p : (Vector<PriceList>) v.listasPrecio)
                DbHelper.execute(session, "INSERT INTO LPVen (IdListaPrecios, IdVendedor) VALUES (" + p.id + ", " + v.empleado.id + ")");
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.wrap(session, e);
        }
    }

    /**
     * Agrega el vendedor a la base de datos, junto con sus listas de precios.
     */
    public CommissionListRef insertSeller(DbSession session, Vendedor v) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);
            if (existsRow(session, "SELECT * FROM Vendedor WHERE Codigo=?", v.codigo))
                throw new AppException("YA EXISTE un Vendedor con ese CÓDIGO. No se puede agregar.");
            int idListaComisiones;
            int idSgteDisponible = CommissionListStore.findDefaultId(session);
            idListaComisiones = 0;
            if (idSgteDisponible > 0)
                idListaComisiones = idSgteDisponible;
            v.idListaComisionesSP = idListaComisiones;
            executeUpdate(session, "INSERT INTO Vendedor (IdEmpleado, Codigo, Obs, PorcMaxDescContado, PorcMaxDescCredito, sueldoBase, bonoTransporte, " + "bonoColacion, bonoOtros, porcComision, idListaComisionesSP, cargoFirmaEnCot) VALUES ("
                    + v.empleado.id + ",?,?," + v.porcMaxDescContado + "," + v.porcMaxDescCredito + ", " + v.sueldoBase + ", " + v.bonoTransporte + ""
                    + ", " + v.bonoColacion + ", " + v.bonoOtros + ", " + v.porcComision + ", " + SqlFormat.sqlLong(v.idListaComisionesSP) + ", ?)", v.codigo, v.obs, v.cargoFirmaEnCot);
            executeUpdate(session, "INSERT INTO EmpCar (IdEmpleado, IdCargo, Codigo, Obs) VALUES (" + v.empleado.id + "," + Cargo.VENDEDOR + ",?,?)", v.codigo, v.obs);
            for (PriceList p : (Vector<PriceList>) v.listasPrecio)
                DbHelper.execute(session, "INSERT INTO LPVen (IdListaPrecios, IdVendedor) VALUES (" + p.id + ", " + v.empleado.id + ")");
            CommissionListRef lista = new CommissionListRef();
            lista.id = v.idListaComisionesSP;
            DbHelper.commit(session);
            return lista;
        } catch (Exception e) {
            throw DbHelper.wrap(session, e);
        }
    }

    /**
     * Each id must still have a Vendedor row; otherwise an AppException is raised before commit,
     * worded for one seller or for several.
     */
    public void setCommissionList(DbSession session, Vector ids, int idListaComisionesSP) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);
            for (int i = 0; i < ids.size(); i++) {
                int idEmpleado = (Integer) ids.get(i);
                if (!DbHelper.exists(session, "SELECT idEmpleado FROM Vendedor WHERE idEmpleado=" + idEmpleado)) {
                    if (ids.size() == 1)
                        throw new AppException("YA NO EXISTE el vendedor indicado.");
                    throw new AppException("YA NO EXISTE uno de los vendedores indicados.");
                }
                DbHelper.execute(session, "UPDATE Vendedor SET idListaComisionesSP=" + idListaComisionesSP + " WHERE idEmpleado=" + idEmpleado);
            }
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.wrap(session, e);
        }
    }

    /**
     * Same checks as setCommissionList, but the commission list is set to NULL.
     */
    public void clearCommissionList(DbSession session, Vector ids) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);
            for (int i = 0; i < ids.size(); i++) {
                int idEmpleado = (Integer) ids.get(i);
                if (!DbHelper.exists(session, "SELECT idEmpleado FROM Vendedor WHERE idEmpleado=" + idEmpleado)) {
                    if (ids.size() == 1)
                        throw new AppException("YA NO EXISTE el vendedor indicado.");
                    throw new AppException("YA NO EXISTE uno de los vendedores indicados.");
                }
                DbHelper.execute(session, "UPDATE Vendedor SET idListaComisionesSP=NULL WHERE idEmpleado=" + idEmpleado);
            }
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.wrap(session, e);
        }
    }

    /**
     * Elimina el vendedor con el id indicado; sus clientes pasan al vendedor 1.
     */
    public void deleteSeller(DbSession session, int idEmpleado) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);
            deleteSellerRows(session, idEmpleado);
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.wrap(session, e);
        }
    }

    /**
     * Clients move to seller 1 first. Then the seller's CenEmp and EmpCar role rows and the LPVen
     * links are removed, and the Vendedor row is deleted last. The Empleado row is kept.
     */
    static void deleteSellerRows(DbSession session, int idEmpleado) throws SQLException {
        DbHelper.execute(session, "UPDATE Cliente SET IdVendedor=1 WHERE IdVendedor=" + idEmpleado);
        DbHelper.execute(session, "DELETE FROM CenEmp WHERE IdEmpleado=" + idEmpleado + " AND IdCargo=" + Cargo.VENDEDOR);
        DbHelper.execute(session, "DELETE FROM EmpCar WHERE IdEmpleado=" + idEmpleado + " AND IdCargo=" + Cargo.VENDEDOR);
        DbHelper.execute(session, "DELETE FROM LPVen WHERE IdVendedor=" + idEmpleado);
        DbHelper.execute(session, "DELETE FROM Vendedor WHERE IdEmpleado=" + idEmpleado);
    }
}
