/*
 * Maintains the ConceptoDRInt table of named concepts with an inactive flag. Reads open with
 * DbHelper.abrir and end with cerrar. Add, modify and delete open with abrirTransaccion and end
 * with confirmar, so each check and its write run within the same opened session. Every public
 * method checks Permisos.verificar with 0 and passes failures to DbHelper.manejarError.
 * insertConceptoDRInt is the static write helper for callers that already hold an open session.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import facturacion.ent.ConceptoDRInt;
import facturacion.ent.DocumentType;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class ConceptoDRIntService {

    /**
     * Binds valor to the first ? of qry and reports whether any row comes back, closing the
     * statement in finally.
     */
    private static boolean existeNombre(DbSession dbs, String qry, String valor) throws SQLException {
        PreparedStatement ps = DbHelper.getConexion(dbs).prepareStatement(qry);
        try {
            ps.setString(1, valor);
            ResultSet rs = ps.executeQuery();
            return rs.next();
        } finally {
            ps.close();
        }
    }

    /**
     * Binds valor to the first parameter of cmd and runs it as an update, closing the statement
     * even on failure.
     */
    private static void ejecutarConNombre(DbSession dbs, String cmd, String valor) throws SQLException {
        PreparedStatement ps = DbHelper.getConexion(dbs).prepareStatement(cmd);
        try {
            ps.setString(1, valor);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }
    
    /**
     * There is no Id>0 condition here, so the inactivo filter is the first WHERE. A tipoLista
     * other than LISTA_ACTIVOS or LISTA_INACTIVOS adds no WHERE and lists every row, Id 0
     * included. The table comes from DbHelper.consultarTabla on the two selected columns.
     */
    public DataTable listarConceptosDRInt(DbSession dbs, int tipoLista) throws AppException {
        try {
            DbHelper.abrir(dbs);
            Permisos.verificar(dbs, 0);

			String qry = "SELECT id, nombre FROM ConceptoDRInt ";
			if (tipoLista == DocumentType.LISTA_ACTIVOS)			qry += "WHERE inactivo=0 ";
			else if (tipoLista == DocumentType.LISTA_INACTIVOS)		qry += "WHERE inactivo=1 ";
			qry += "ORDER BY nombre";
			DataTable result = DbHelper.consultarTabla(dbs, qry);
            result.definirColumna(0, "id");
            result.setTitulos(new String[] {"Nombre"});
            
	        DbHelper.cerrar(dbs);
            return result;

        } catch (Exception e) {
            throw DbHelper.manejarError(dbs, e);
        }
    }
    
    
    public ConceptoDRInt getConceptoDRInt(DbSession dbs, int idConcepto) throws AppException {
        try {
            DbHelper.abrir(dbs);
            Permisos.verificar(dbs, 0);

            ConceptoDRInt result = queryConceptoDRInt(dbs, idConcepto);

	        DbHelper.cerrar(dbs);
            return result;
        } catch (Exception e) {
            throw DbHelper.manejarError(dbs, e);
        }
    }
    
    /**
     * Returns null when no row has that id. Otherwise the id is taken from the argument, and the
     * name and inactivo are read from the row.
     */
    static ConceptoDRInt queryConceptoDRInt(DbSession dbs, int idConcepto) throws SQLException {
        ConceptoDRInt result;
        Statement sql = DbHelper.getConexion(dbs).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = sql.executeQuery("SELECT * FROM ConceptoDRInt WHERE id="+idConcepto);

        if (rs.next()) {
        	result = new ConceptoDRInt();
        	result.id = idConcepto;
        	result.nombre = rs.getString("nombre");
        	result.inactivo = rs.getInt("inactivo");
            sql.close();
            return result;
        } else {
            sql.close();
            return null;
        }
    }
    
    public String getNombreConceptoDRInt(DbSession dbs, int idConcepto) throws AppException {
        try {
            DbHelper.abrir(dbs);
            Permisos.verificar(dbs, 0);
            
            String result = queryNombreConceptoDRInt(dbs, idConcepto);
    		
            DbHelper.cerrar(dbs);
            return result;
        }
        
        catch (Exception e) {
            throw DbHelper.manejarError(dbs, e);
        }
    }
    
    /**
     * Returns the row's Nombre, or null when the id is absent; the statement is closed on both
     * paths.
     */
    static String queryNombreConceptoDRInt(DbSession dbs, int idConcepto) throws SQLException {
        String result;
        Statement sql = DbHelper.crearStatement(dbs);
        ResultSet rs = sql.executeQuery("SELECT Nombre FROM ConceptoDRInt WHERE id="+idConcepto);

        if (rs.next()) {
            result = rs.getString("Nombre");
            sql.close();
            return result;
        } else {
            sql.close();
            return null;
        }
    }
    
    /**
     * Validates, rejects an exact duplicate nombre, then inserts through insertConceptoDRInt and
     * returns the id it assigned.
     */
    public int agregarConceptoDRInt(DbSession dbs, ConceptoDRInt concepto) throws AppException {
        try {
            DbHelper.abrirTransaccion(dbs);
            Permisos.verificar(dbs, 0);

            concepto.validar();
            
            String qry = "SELECT nombre FROM ConceptoDRInt WHERE nombre=?";
            if (existeNombre(dbs, qry, concepto.nombre))
                throw new AppException("YA EXISTE un registro con ese NOMBRE. No se puede agregar.");
            
            int result = insertConceptoDRInt(dbs, concepto);
            
	        DbHelper.confirmar(dbs);
            return result;
            
        } catch (Exception e) {
            throw DbHelper.manejarError(dbs, e);
        }
    }

    /**
     * Sets concepto.id from DbHelper.siguienteId and inserts with the name bound as a parameter.
     * No validation or duplicate check happens here; agregarConceptoDRInt does both before calling
     * it.
     */
    static int insertConceptoDRInt(DbSession dbs, ConceptoDRInt concepto) throws SQLException {
        concepto.id = DbHelper.siguienteId(dbs, "ConceptoDRInt");
        String insertCmd = "INSERT INTO ConceptoDRInt (id, nombre, inactivo) VALUES ("+concepto.id+", ?, "+concepto.inactivo+")";
        ejecutarConNombre(dbs, insertCmd, concepto.nombre);
        return concepto.id;
    }

    
    /**
     * Excludes the row's own id from the duplicate-name check, so keeping the same name passes.
     * Only nombre and inactivo are updated.
     */
    public void modificarConceptoDRInt(DbSession dbs, ConceptoDRInt concepto) throws AppException {
        try {
            DbHelper.abrirTransaccion(dbs);
            Permisos.verificar(dbs, 0);

            concepto.validar();
            
            String qry = "SELECT nombre FROM ConceptoDRInt WHERE nombre=? AND id<>"+concepto.id;
            if (existeNombre(dbs, qry, concepto.nombre))
				throw new AppException("YA EXISTE otro registro con ese NOMBRE. No se puede modificar.");
            
            String updateCmd = "UPDATE ConceptoDRInt SET nombre=?, "
				+"inactivo="+concepto.inactivo+" "
				+"WHERE id="+concepto.id;
            ejecutarConNombre(dbs, updateCmd, concepto.nombre);
            
	        DbHelper.confirmar(dbs);
            
        } catch (Exception e) {
            throw DbHelper.manejarError(dbs, e);
        }
    }
    
    
    /**
     * Deletion is refused while DRIntFC or DRIntDetFC references the concept through idConcepto;
     * both checks give the same message. No id is exempt from deletion here.
     */
    public void eliminarConceptoDRInt(DbSession dbs, int idConcepto) throws AppException {
        try {
            DbHelper.abrirTransaccion(dbs);
            Permisos.verificar(dbs, 0);
            
            String qry = "SELECT idConcepto FROM DRIntFC WHERE idConcepto="+idConcepto;
            if (DbHelper.existe(dbs, qry))
                throw new AppException("El Concepto se referencia en una o más compras. No se puede eliminar.");

            qry = "SELECT idConcepto FROM DRIntDetFC WHERE idConcepto="+idConcepto;
            if (DbHelper.existe(dbs, qry))
                throw new AppException("El Concepto se referencia en una o más compras. No se puede eliminar.");
            
            // Runs only after both reference checks find nothing, inside the same abrirTransaccion
            // session that ends with confirmar.
            String deleteCmd = "DELETE FROM ConceptoDRInt WHERE id="+idConcepto;
            DbHelper.ejecutar(dbs, deleteCmd);
            
	        DbHelper.confirmar(dbs);
            
        } catch (Exception e) {
            throw DbHelper.manejarError(dbs, e);
        }    }
    
}
