/*
 * Manages units stored in Unidad, carried in Brand objects whose nombre holds the short name and
 * whose description holds the long one. Public methods open a session, check permission, and then
 * use the static load and insert helpers or direct SQL. Short names are kept unique by checking
 * before both insert and update. A renamed unit's short name is copied into every product that
 * references it. Text goes into SQL through sqlText, and errors leave through wrapException.
 */
package facturacion.servidor;

import java.sql.SQLException;
import java.util.Vector;

import facturacion.ent.Brand;
import reutil.Util;

public class UnitService {

    public Vector listUnits(reutil.DbSession pm) throws reutil.AppException {
        try {
            reutil.DbHelper.beginRead(pm);
            reutil.Permisos.check(pm, 0);
            java.sql.Statement stmt = reutil.DbHelper.createStatement(pm);
            // Rows come back sorted by short name, and each row becomes a Brand with id, short
            // name and description.
            java.sql.ResultSet rs = stmt.executeQuery("SELECT * FROM Unidad ORDER BY NombreCorto");
            Vector sales = new Vector();
            while (rs.next()) {
                Brand sale = new Brand();
                sale.id = rs.getInt("Id");
                sale.nombre = rs.getString("NombreCorto");
                sale.description = rs.getString("Descripcion");
                sales.add(sale);
            }
            stmt.close();
            reutil.DbHelper.end(pm);
            return sales;
        } catch (Exception e) {
            throw reutil.DbHelper.wrapException(pm, e);
        }
    }

    public Brand getUnit(reutil.DbSession pm, int id) throws reutil.AppException {
        try {
            reutil.DbHelper.beginRead(pm);
            reutil.Permisos.check(pm, 0);
            Brand unidad = loadUnit(pm, id);
            reutil.DbHelper.end(pm);
            return unidad;
        } catch (Exception e) {
            throw reutil.DbHelper.wrapException(pm, e);
        }
    }

    static Brand loadUnit(reutil.DbSession pm, int id) throws SQLException {
        java.sql.Statement stmt = reutil.DbHelper.createStatement(pm);
        // Returns null when no unit has this id.
        java.sql.ResultSet rs = stmt.executeQuery("SELECT * FROM Unidad WHERE id=" + id);
        if (!rs.next()) { //si no encontró ninguna
            stmt.close();
            return null; //vuelve
        }
        Brand sale = new Brand();
        sale.id = rs.getInt("id");
        sale.nombre = rs.getString("nombreCorto");
        sale.description = rs.getString("descripcion");
        stmt.close();
        return sale;
    }

    public Brand getUnitByShortName(reutil.DbSession pm, String shortName)
            throws reutil.AppException {

        try {
            reutil.DbHelper.beginRead(pm);
            reutil.Permisos.check(pm, 0);
            // The name is normalized here; loadUnitByShortName itself matches the name exactly as
            // given.
            Brand unidad = loadUnitByShortName(pm, Util.normalize(shortName));
            reutil.DbHelper.end(pm);
            return unidad;
        } catch (Exception e) {
            throw reutil.DbHelper.wrapException(pm, e);
        }
    }

    static Brand loadUnitByShortName(reutil.DbSession pm, String shortName)
            throws SQLException {
        // Works in two steps: it finds the id by exact short name, then loads the full row through
        // loadUnit. No match gives null.
        reutil.DataTable dt = reutil.DbHelper.query(pm, "SELECT Id FROM Unidad WHERE NombreCorto='" + sqlText(shortName) + "'");
        Brand u = null;
        if (dt.rowCount() > 0) { //si encontró el Id...
            // The Id column value is read as an Integer before being unboxed for loadUnit.
            u = loadUnit(pm, ((Integer) dt.getValue(0, 0)).intValue()); //...lo lee y envía
        }
        return u;
    }

    public void updateUnit(reutil.DbSession pm, Brand brand) throws reutil.AppException {

        try {
            reutil.DbHelper.beginTransaction(pm);
            reutil.Permisos.check(pm, 0);
            brand.validate();
            String query;
            // The uniqueness check excludes this unit's own id. Saving with an unchanged short
            // name passes, while taking another unit's short name is refused.
            query = "SELECT * FROM Unidad WHERE nombreCorto='" + sqlText(brand.nombre)
                    + "' AND Id<>" + brand.id;
            if (reutil.DbHelper.exists(pm, query)) {
                throw new reutil.AppException("YA EXISTE otra Unidad con ese NOMBRE CORTO."
                        + " No se puede modificar.");
            }
            reutil.DbHelper.execute(pm, "UPDATE Unidad SET "
                    + "nombreCorto='" + sqlText(brand.nombre) + "', "
                    + "descripcion='" + sqlText(brand.description) + "' "
                    + "WHERE id=" + brand.id);
            //actualiza nombre en todos los productos asociados a esta unidad
            reutil.DbHelper.execute(pm, "UPDATE Producto SET "
                    + "unidad='" + sqlText(brand.nombre) + "' "
                    + "WHERE idUnidad=" + brand.id);
            reutil.DbHelper.commit(pm);
        } catch (Exception e) {
            throw reutil.DbHelper.wrapException(pm, e);
        }
    }

    public void deleteUnit(reutil.DbSession pm, int id) throws reutil.AppException {
        try {
            reutil.DbHelper.begin(pm);
            reutil.Permisos.check(pm, 0);
            //pregunta si hay Productos asociados a esta unidad
            if (reutil.DbHelper.exists(pm, "SELECT * FROM Producto WHERE IdUnidad=" + id)) {
                // Deletion is refused while any Producto row references the unit, and nothing is
                // deleted in that case.
                throw new reutil.AppException("Hay productos asociados a esta Unidad."
                        + " No se puede eliminar.");
            }
            //si todo OK los elimina
            reutil.DbHelper.execute(pm, "DELETE FROM Unidad WHERE Id=" + id);
            reutil.DbHelper.end(pm);
        } catch (Exception e) {
            throw reutil.DbHelper.wrapException(pm, e);
        }
    }

    public int addUnit(reutil.DbSession pm, Brand brand) throws reutil.AppException {

        try {
            reutil.DbHelper.begin(pm);
            reutil.Permisos.check(pm, 0);
            brand.validate(); //valida
            insertUnit(pm, brand);
            reutil.DbHelper.end(pm);
            return brand.id;
        } catch (Exception e) {
            throw reutil.DbHelper.wrapException(pm, e);
        }
    }


    static int insertUnit(reutil.DbSession pm, Brand brand) throws SQLException, reutil.AppException {

        // The id is taken before the uniqueness check, so brand.id is overwritten even when the
        // add is then refused.
        brand.id = reutil.DbHelper.nextId(pm, "Unidad");
        //verifica unicidad del nombre corto
        String query = "SELECT * FROM Unidad WHERE NombreCorto='" + sqlText(brand.nombre) + "'";
        // Unlike the check in updateUnit, this one covers every row, so any existing unit with the
        // same short name blocks the insert.
        if (reutil.DbHelper.exists(pm, query)) {
            throw new reutil.AppException("YA EXISTE una Unidad con ese NOMBRE CORTO en el grupo."
                    + " No se puede agregar.");
        }
        query = ("INSERT INTO Unidad (id, nombreCorto, descripcion) VALUES ("
                + brand.id + ", '" + sqlText(brand.nombre) + "', "
                + "'" + sqlText(brand.description) + "')");
        reutil.DbHelper.execute(pm, query);
        // addUnit reads the same id back from brand.id, which was set above.
        return brand.id;
    }

    private static String sqlText(String s) {
        // Doubles each single quote so the value can sit inside a quoted SQL literal; for example,
        // kg's becomes kg''s. A null input returns null, which string concatenation writes as null
        // between the quotes.
        return s == null ? null : s.replaceAll("'", "''");
    }

}
