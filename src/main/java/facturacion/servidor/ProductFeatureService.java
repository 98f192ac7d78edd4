/*
 * Reads and maintains product features stored in CaracProdPos, together with their possible values
 * in ValorCaracProdPos. Each public method opens a read or write phase on the DbSession through
 * DbHelper and checks permission. It then delegates to a package-level static loader or writer,
 * and finally ends the read or commits; any exception is converted by DbHelper.toAppException. The
 * static loaders take a session that is already open, so other code can run them inside its own
 * transaction. Writes reject a duplicate code or name, and updates refuse a selection-type change
 * that existing values or product assignments contradict.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.Caracteristica;
import facturacion.ent.DocumentType;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.Util;

/** Alternativas de Prod. */
public class ProductFeatureService {
    /**
     * Returns id, codigo and nombre, sorted by name and then code. An activeMode of ACTIVE keeps
     * rows with inactiva=0, INACTIVE keeps rows with inactiva=1, and any other value leaves the
     * WHERE clause empty, so every row is returned.
     */
    public DataTable listFeatureTable(DbSession session, int activeMode) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            String sel="";
            if (activeMode == DocumentType.ACTIVE) {
                sel = "WHERE inactiva=0 ";
            } else if (activeMode == DocumentType.INACTIVE) {
                sel = "WHERE inactiva=1 ";
            }
            DataTable ret = DbHelper.query(session, "SELECT id, codigo, nombre FROM CaracProdPos "+sel+" ORDER BY nombre, codigo");
            ret.setColumnName(0, "id");
            DbHelper.endRead(session);
            return ret;
        } catch(Exception ex) {
            throw DbHelper.toAppException(session, ex);
        }
    }
    /**
     * Wraps loadFeatureValues in a read phase after the permission check.
     */
    public DataTable getFeatureTable(DbSession session, int id) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            DataTable ret = loadFeatureValues(session, id);
            DbHelper.endRead(session);
            return ret;
        } catch(Exception ex) {
            throw DbHelper.toAppException(session, ex);
        }
    }
    /**
     * Returns one row per value of feature id, in nItem order. The SELECT yields five columns: id,
     * nItem, glosa, an empty string and 0. The two headers are set on top of that, and the loop
     * below then overwrites columns 1 and 2 for each row.
     */
    static DataTable loadFeatureValues(DbSession session, int id) throws SQLException {
        DataTable vals = DbHelper.query(session, "SELECT id, nItem, glosa, '', 0 FROM ValorCaracProdPos WHERE idCarac="+id+" ORDER BY nItem");
        vals.setColumnName(1, "nItem");
        vals.setColumnName(0, "id");
        vals.setHeaders(new String []{"Valor","Valores que representa"});
        // This runs one extra query per value to fetch the values it includes, meaning the
        // ValorCaracProdPosInc rows whose idValorPadre is that value. Example: if value 7 includes
        // values whose glosas are "S" and "M" in nItem order, column 1 becomes "S" and column 2
        // becomes 1. A value that includes nothing gets "n/a" in column 1.
        for(int i=0;i<vals.rowCount();i++) {
            int idVal = vals.getIntByName(i, "id");
            DataTable incs = DbHelper.query(session, "SELECT b.glosa FROM ValorCaracProdPosInc a, ValorCaracProdPos b WHERE a.idValorInc=b.id AND a.idValorPadre="
                    +idVal+" ORDER BY b.nItem");
            if (incs.rowCount()==0) {
                vals.setValue(i,1, "n/a");
            } else {
                vals.setValue(i,2, 1);
                vals.setValue(i,1, incs.getString(0));
            }
        }
        // The name esCompuesto is given to column 2 after the loop. Column 2 was set to 1 only on
        // rows whose value includes other values.
        vals.setColumnName(2, "esCompuesto");
        return vals;
    }
    public Vector listFeatures(DbSession session, int activeMode) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            Vector result = loadFeatures(session, activeMode);
            DbHelper.endRead(session);
            return result;
        } catch(Exception ex) {
            throw DbHelper.toAppException(session, ex);
        }
    }
    /**
     * Applies the same activeMode filter as listFeatureTable, but returns Caracteristica objects
     * ordered by Nombre. Each object is filled with id, code, name, selectionType and
     * preferredOrder.
     */
    static Vector loadFeatures(DbSession session, int activeMode) throws SQLException {
        Statement s = DbHelper.createStatement(session);
        String q = "SELECT * FROM CaracProdPos ";
        if (activeMode == DocumentType.ACTIVE) {
            q += "WHERE Inactiva=0 ";
        } else if (activeMode == DocumentType.INACTIVE) {
            q += "WHERE Inactiva=1 ";
        }

        ResultSet rs = s.executeQuery(q+"ORDER BY Nombre");
        Vector<Caracteristica> result = new Vector<>();
        while(rs.next()) {
            Caracteristica entidad = new Caracteristica();
            entidad.id = rs.getInt("id");
            entidad.code = rs.getString("codigo");
            entidad.name = rs.getString("nombre");
            entidad.selectionType = rs.getInt("tipoSel");
            entidad.preferredOrder = rs.getInt("ordenPref");
            result.add(entidad);
        }
        // Closing the Statement also closes its ResultSet.
        s.close();
        return result;
    }
    /**
     * Passes the code through Util.normalize, so the lookup compares codigo against the normalized
     * string. Returns null when no row matches.
     */
    public Caracteristica getFeatureByCode(DbSession session, String cod) throws AppException {
        try {
            DbHelper.beginSession(session);
            Permisos.check(session, 0);
            Caracteristica carac = loadFeatureByCode(session, Util.normalize(cod));
            DbHelper.endRead(session);
            return carac;
        } catch(Exception ex) {
            throw DbHelper.toAppException(session, ex);
        }
    }
    /**
     * Binds the code as a parameter to find the id, then reloads the full row through loadFeature.
     * Returns null when the code is absent. The first statement is closed before the second query
     * runs.
     */
    public static Caracteristica loadFeatureByCode(DbSession session, String cod) throws SQLException {
        PreparedStatement s = DbHelper.getConnection(session).prepareStatement("SELECT id FROM CaracProdPos WHERE codigo=?");
        s.setString(1, cod);
        ResultSet rs = s.executeQuery();
        if (!rs.next()) {
            s.close();
            return null;
        }
        int id = rs.getInt("id");
        s.close();
        return loadFeature(session, id);
    }
    public Caracteristica getFeature(DbSession session, int id) throws AppException {
        try {
            DbHelper.beginSession(session);
            Permisos.check(session, 0);
            Caracteristica entidad = loadFeature(session, id);
            DbHelper.endRead(session);
            return entidad;
        } catch(Exception ex) {
            throw DbHelper.toAppException(session, ex);
        }
    }
    /**
     * Reads the single row with this id, including inactiva. Returns null when no such row exists.
     */
    static Caracteristica loadFeature(DbSession session, int id) throws SQLException {
        Statement s = DbHelper.createStatement(session);
        ResultSet rs = s.executeQuery("SELECT * FROM CaracProdPos WHERE id="+id);
        if (!rs.next()) {
            s.close();
            return null;
        }
        Caracteristica entidad = new Caracteristica();
        entidad.id = id;
        entidad.code = rs.getString("codigo");
        entidad.name = rs.getString("nombre");
        entidad.selectionType = rs.getInt("tipoSel");
        entidad.preferredOrder = rs.getInt("ordenPref");
        entidad.inactive = rs.getInt("inactiva");
        s.close();
        return entidad;
    }
    /**
     * An empty code skips the code check, so several features can share an empty code. The name
     * must be unique in every case.
     */
    public int insertFeature(DbSession session, Caracteristica carac) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);
            carac.validate();
            if (carac.code.length()!=0 && existsRow(session, "SELECT codigo FROM CaracProdPos WHERE codigo=?", carac.code)) {
                throw new AppException("YA EXISTE un registro con ese CÓDIGO. No se puede agregar.");
            }
            if (existsRow(session, "SELECT nombre FROM CaracProdPos WHERE nombre=?", carac.name)) {
                throw new AppException("YA EXISTE un registro con ese NOMBRE. No se puede agregar.");
            }
            int id = insertFeatureRow(session, carac);
            DbHelper.commit(session);
            return id;
        } catch(Exception ex) {
            throw DbHelper.toAppException(session, ex);
        }
    }
    /**
     * Overwrites carac.id and carac.preferredOrder with values from DbHelper's counters, so the
     * caller's object carries the new id afterwards. Code and name are bound as parameters; the
     * numeric fields are concatenated into the SQL.
     */
    static int insertFeatureRow(DbSession session, Caracteristica carac) throws SQLException {
        carac.id = DbHelper.nextId(session, "CaracProdPos");
        carac.preferredOrder = DbHelper.nextOrder(session, "CaracProdPos", "ordenPref");
        updateRows(session, "INSERT INTO CaracProdPos (id, codigo, nombre, tipoSel, ordenPref, inactiva) VALUES ("+carac.id+", ?, ?"
                +", "+carac.selectionType+", "+carac.preferredOrder+", "+carac.inactive+")", carac.code, carac.name);
        return carac.id;
    }
    /**
     * Binds each string to the placeholders in order, starting at 1. Returns true when the query
     * yields at least one row. The finally block closes the statement even when the query throws.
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
     * Binds the parameters the same way as existsRow and returns the affected row count.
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
    public void updateFeature(DbSession session, Caracteristica carac) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);
            carac.validate();
            // The id<>carac.id condition lets a record keep its own code and name.
            if (carac.code.length()!=0 && existsRow(session, "SELECT codigo FROM CaracProdPos WHERE codigo=? AND id<>"+carac.id, carac.code)) {
                throw new AppException("YA EXISTE otro registro con ese CÓDIGO. No se puede modificar.");
            }
            if (existsRow(session, "SELECT nombre FROM CaracProdPos WHERE nombre=? AND id<>"+carac.id, carac.name)) {
                throw new AppException("YA EXISTE otro registro con ese NOMBRE. No se puede modificar.");
            }
            // The row is loaded only after the duplicate checks pass. A missing id fails with
            // notFound.
            Caracteristica old = loadFeature(session, carac.id);
            if (old==null) {
                throw AppException.notFound();
            }
            // Selection-type changes are checked only when the feature already has values; with no
            // values, any new type is accepted.
            if (carac.selectionType!=old.selectionType) {
                DataTable vals = loadFeatureValues(session, carac.id);
                if (vals.rowCount()>0) {
                    // Switching to type 1 is refused whenever values exist. The inner rowCount
                    // test repeats the outer one.
                    if (carac.selectionType==1) {
                        if (vals.rowCount()>0) throw new AppException("No puede indicar alternativa binaria ahora ya que ya indicó valores para alternativas.");
                    } else if (old.selectionType==1) {
                        // Leaving type 1 is refused if any product has a CaracProd row for this
                        // feature. The message shows the first such product's code and its
                        // description cut to 60 characters.
                        DataTable prods = DbHelper.query(session, "SELECT a.codigo, a.descripcion FROM Producto a, CaracProd b WHERE a.id=b.idProducto AND b.idCarac="+carac.id);
                        if (prods.rowCount()>0) {
                            throw new AppException("No puede cambiar tipo selección ya que producto(s) ya tienen la característica asignada, por ej:\ncódigo "+prods.getValue(0,0)+"\n"
                                    +"descripción: "+Util.truncate(""+ prods.getValue(0,1), 60));
                        }
                    } else if (carac.selectionType==2) {
                        // Grouping per product with HAVING COUNT(b.idValor)>1 finds products that
                        // hold more than one value of this feature. Such products block a switch
                        // to type 2.
                        DataTable prods = DbHelper.query(session, "SELECT a.id, a.codigo, b.idCarac, COUNT(b.idValor) FROM Producto a, ValorCaracProd b WHERE a.id=b.idProducto AND b.idCarac="
                                +carac.id+" "+"GROUP BY a.id, a.codigo, b.idCarac "+"HAVING COUNT(b.idValor)>1");
                        if (prods.rowCount()>0) {
                            throw new AppException("No puede cambiar tipo selección ya que producto(s) ya tienen MÁS DE 1 valor asignado, por ej. código "
                                    + prods.getValue(0,1));
                        }
                    } else if (carac.selectionType==3) {
                        // For type 3, each product's values must form a run with no skipped value.
                        // The rows are sorted by product and then nItem, so each product's values
                        // are adjacent and ascending.
                        DataTable prods = DbHelper.query(session, "SELECT b.idProducto, c.nItem FROM ValorCaracProd b, ValorCaracProdPos c WHERE b.idValor=c.id AND b.idCarac="
                                +carac.id+" "+"ORDER BY b.idProducto, c.nItem ");
                        for(int i=0;i<prods.rowCount();i++) {
                            int idProd = prods.getInt(i,0);
                            int nItemMasBajo = prods.getInt(i,1);
                            for(int j=i+1;j<prods.rowCount();j++) {
                                if (prods.getInt(j,0)!=idProd) break;

                                int nItemMasAlto = prods.getInt(j,1);
                                // A jump of more than 1 blocks the change only if the feature
                                // still has a value strictly inside the gap. Example: a product
                                // holds nItems 1 and 4. If values 2 and 3 exist, the change is
                                // refused. If only values 1 and 4 exist, nothing lies in the gap
                                // and the change passes.
                                if (nItemMasAlto>nItemMasBajo+1) {
                                    // hueco; ver qué valor aparece en hueco
                                    for(int k=0;k<vals.rowCount();k++) {
                                        int nItemEnHueco = vals.getIntByName(k, "nItem");
                                        if (nItemEnHueco>nItemMasBajo && nItemEnHueco<nItemMasAlto) {
                                            String codigo = ProductoDao.queryCodigo(session, idProd);
                                            String descripcion = ProductoDao.queryDescripcion(session, idProd);
                                            throw new AppException("No puede cambiar tipo selección ya que producto(s) ya tienen valores asignados que no son un rango, por ej:\ncódigo "
                                                    +codigo+"\n"+"descripción "+Util.truncate(descripcion, 60));
                                        }
                                    }
                                }
                                // el siguiente hueco se mide desde el valor recién revisado
                                nItemMasBajo = nItemMasAlto;
                                // Moving i to the row just checked makes the outer loop's i++ land
                                // on the next product's first row, so each product's rows are
                                // scanned once.
                                i=j;
                            }
                        }
                    }
                }
            }
            // Writes code and name as parameters, and tipoSel and inactiva by concatenation.
            // ordenPref is left unchanged.
            updateRows(session, "UPDATE CaracProdPos SET codigo=?, "+"nombre=?"
                    +", tipoSel="+carac.selectionType+", "+"inactiva="+carac.inactive+" "+"WHERE id="+carac.id, carac.code, carac.name);
            DbHelper.commit(session);
        } catch(Exception ex) {
            throw DbHelper.toAppException(session, ex);
        }
    }
    /**
     * Deletes dependents before the feature itself, all in one write phase committed at the end.
     * The order is: product value assignments, product-feature links, inclusions where this
     * feature is the parent or the included one, its values, and then the feature row. Products
     * that use the feature lose those rows; they do not block the delete.
     */
    public void deleteFeature(DbSession session, int id) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);
            DbHelper.executeUpdate(session, "DELETE FROM ValorCaracProd WHERE idCarac="+id);
            DbHelper.executeUpdate(session, "DELETE FROM CaracProd WHERE idCarac="+id);
            DbHelper.executeUpdate(session, "DELETE FROM ValorCaracProdPosInc WHERE idCaracPadre="+id+" OR idCaracInc="+id);
            DbHelper.executeUpdate(session, "DELETE FROM ValorCaracProdPos WHERE idCarac="+id);
            DbHelper.executeUpdate(session, "DELETE FROM CaracProdPos WHERE id="+id);
            DbHelper.commit(session);
        } catch(Exception ex) {
            throw DbHelper.toAppException(session, ex);
        }
    }
}
