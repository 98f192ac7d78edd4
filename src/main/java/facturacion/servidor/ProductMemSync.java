/*
 * Mirrors product inserts, updates, deletions and image-flag changes into the ProductoMem table.
 * This is done only for companies whose companyRut is listed in memCompanies. Every method returns
 * at once for other companies, so callers can invoke them unconditionally. The methods use the
 * caller's connection and open no DbHelper section of their own, so their writes belong to
 * whatever section the caller has opened. The static vectors are shared by all sessions.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.util.Vector;

import facturacion.ent.Product;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Util;

public class ProductMemSync {

    public static int version = 1;
    /**
     * isEnabled checks membership with Util.contains against the session's companyRut. Being
     * public, static and mutable, the same list applies to every session.
     */
    public static Vector memCompanies = new Vector();
    public static Vector memCache = new Vector();
    public static Vector memPending = new Vector();
    
    // solo las empresas registradas en memCompanies mantienen ProductoMem
    public static boolean isEnabled(DbSession s) {
        return Util.contains(s.companyRut, memCompanies);
    }

    
    /**
     * SeVende is always written as 1 on insert. codigoNorm and descripcionNorm are stored as
     * Util.normalize of the code and description. The seven bound values are, in order: code,
     * normalized code, barcode, description, normalized description, warehouse location and unit
     * name.
     */
    static void insert(DbSession s, Product t) throws java.sql.SQLException {
        if (!isEnabled(s)) return;
        PreparedStatement ps = DbHelper.getConnection(s).prepareStatement("INSERT INTO ProductoMem " +
                "(id, codigo, codigoNorm, codigoBarras, descripcion, descripcionNorm, " +
                "CostoNEX, Inactivo, SeVende, LlevaStock, Tipo, " +
                "idPondPXC, stockMinimo, stockMaximo, kilos, ubicacionBodega, unidad, exento) " +
                "VALUES ("+t.id+",?,?,?,?,?,"+t.costoNEX+","+t.inactivo +
                ",1,"+t.llevaStock+
                ","+t.tipo+","+t.idPondPXC+","+t.stockMinimo+
                ","+t.stockMaximo+","+t.kilos+
                ",?,?,"+t.impuestos.exento+")");
        try {
            ps.setString(1, t.codigo);
            ps.setString(2, Util.normalize(t.codigo));
            ps.setString(3, String.valueOf(t.codigoBarras));
            ps.setString(4, t.descripcion);
            ps.setString(5, Util.normalize(t.descripcion));
            ps.setString(6, String.valueOf(t.ubicacionBodega));
            ps.setString(7, String.valueOf(t.unidad.nombre));
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }
    
    /**
     * Writes the same columns as insert except CostoNEX, SeVende and Tipo, which keep their stored
     * values. Parameters are bound in the same seven-value order as insert.
     */
    static void update(DbSession s, Product t) throws java.sql.SQLException {
        if (!isEnabled(s)) return;
    	PreparedStatement ps = DbHelper.getConnection(s).prepareStatement("UPDATE ProductoMem SET " +
                "codigo=?, codigoNorm=?" +
                ", codigoBarras=?" +
                ", descripcion=?, descripcionNorm=?" +
                ", inactivo="+t.inactivo +
                ", llevaStock="+t.llevaStock +
                ", idPondPXC="+t.idPondPXC +
                ", stockMinimo="+t.stockMinimo +
                ", stockMaximo="+t.stockMaximo +
                ", kilos="+t.kilos +
                ", ubicacionBodega=?" +
                ", unidad=?" +
                ", exento="+t.impuestos.exento +
    			" WHERE Id="+t.id);
        try {
            ps.setString(1, t.codigo);
            ps.setString(2, Util.normalize(t.codigo));
            ps.setString(3, String.valueOf(t.codigoBarras));
            ps.setString(4, t.descripcion);
            ps.setString(5, Util.normalize(t.descripcion));
            ps.setString(6, String.valueOf(t.ubicacionBodega));
            ps.setString(7, String.valueOf(t.unidad.nombre));
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }
    static void delete(DbSession s, int id) throws java.sql.SQLException {
        if (!isEnabled(s)) return;
    	DbHelper.execute(s, "DELETE FROM ProductoMem WHERE Id="+id);
    }
    
    static void updateImageFlag(DbSession s, int id, int value) throws java.sql.SQLException {
        if (!isEnabled(s)) return;
        // value is passed to DbHelper.execute together with the single ? placeholder for
        // tieneImagen.
        DbHelper.execute(s, "UPDATE ProductoMem SET tieneImagen=? WHERE id="+id, value);
    }
}
