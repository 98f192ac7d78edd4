/*
 * Manages ConceptoCont rows, each with an id, a name and an inactive flag. It lists them by active
 * state, fetches one row or just its name, and adds, renames or deletes them with duplicate-name
 * and usage checks. Public methods open through DbHelper, call Permisos.verificar with 0, do their
 * work and close, passing any exception to DbHelper.manejarError. The static query methods instead
 * use a session the caller already opened. Name uniqueness is checked against the exact Nombre
 * value, with no normalization.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.ConceptoContable;
import facturacion.ent.DocumentType;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class ConceptoContableService {

    /**
     * Binds valor to the first ? of qry and reports whether any row comes back; the statement is
     * closed even if execution throws.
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
     * Binds valor to the first parameter of cmd, runs it as an update and closes the statement in
     * finally.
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

	//Retorna DataTable con columnas: id, Nombre
    public DataTable listarConceptosContables(DbSession dbs, int tipoLista) throws AppException {
        // tipoLista picks the filter: LISTA_ACTIVOS adds inactivo=0, LISTA_INACTIVOS adds
        // inactivo=1, and any other value lists every row with Id above 0.
        try {
            DbHelper.abrirLectura(dbs);
            Permisos.verificar(dbs, 0);

            Statement sql = DbHelper.crearStatement(dbs);
            String qry = "SELECT * FROM ConceptoCont WHERE Id>0 ";
            if (tipoLista == DocumentType.LISTA_ACTIVOS)			qry += "AND inactivo=0 ";
            else if (tipoLista == DocumentType.LISTA_INACTIVOS)		qry += "AND inactivo=1 ";
            qry += " ORDER BY nombre";
            ResultSet rs = sql.executeQuery(qry);

            DataTable result = new DataTable();
            while (rs.next()) {
                Object[] row = new Object[2];
                row[0] = rs.getInt("id");
                row[1] = rs.getString("nombre");
                result.agregarFila(row);
            }
            sql.close();

            result.definirColumna(0, "id");
            result.setTitulos(new String[] {"Nombre"});

            DbHelper.cerrar(dbs);

            return result;

        } catch (Exception e) {
            throw DbHelper.manejarError(dbs, e);
        }
    }

    public ConceptoContable getConceptoContable(DbSession dbs, int idConcepto) throws AppException {
        try {
            DbHelper.abrirLectura(dbs);
            Permisos.verificar(dbs, 0);

            ConceptoContable result = queryConceptoContable(dbs, idConcepto);

            DbHelper.cerrar(dbs);
            return result;
        } catch (Exception e) {
            throw DbHelper.manejarError(dbs, e);
        }
    }

    /**
     * Returns null when no row has that Id. Otherwise the id comes from the argument, and the name
     * and the Inactivo int are read from the row.
     */
    static ConceptoContable queryConceptoContable(DbSession dbs, int idConcepto) throws SQLException {
        ConceptoContable result;
        Statement sql = DbHelper.getConexion(dbs).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = sql.executeQuery("SELECT * FROM ConceptoCont WHERE Id=" + idConcepto);

        if (rs.next()) {
        	result = new ConceptoContable();
        	result.id = idConcepto;
        	result.nombre = rs.getString("Nombre");
        	result.inactivo = rs.getInt("Inactivo");
            sql.close();
            return result;
        } else {
            sql.close();
            return null;
        }
    }

    public String getNombreConceptoContable(DbSession dbs, int idConcepto) throws AppException {
        try {
            DbHelper.abrirLectura(dbs);
            Permisos.verificar(dbs, 0);

            String result = queryNombreConceptoContable(dbs, idConcepto);

            DbHelper.cerrar(dbs);
            return result;
        }

        catch (Exception e) {
            throw DbHelper.manejarError(dbs, e);
        }
    }

    /**
     * Returns the Nombre of the matching row, or null when there is none; the statement is closed
     * on both paths.
     */
    static String queryNombreConceptoContable(DbSession dbs, int idConcepto) throws SQLException {
        String result;
        Statement sql = DbHelper.getConexion(dbs).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = sql.executeQuery("SELECT Nombre FROM ConceptoCont WHERE id=" + idConcepto);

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
     * The duplicate check runs before siguienteId here, so a rejected name leaves concepto.id
     * untouched. The check is an exact match on Nombre.
     */
    public int agregarConceptoContable(DbSession dbs, ConceptoContable concepto) throws AppException {
        try {
        	DbHelper.abrir(dbs);
            Permisos.verificar(dbs, 0);

            concepto.validar();

            String qry = "SELECT * FROM ConceptoCont WHERE Nombre=?";
            if (existeNombre(dbs, qry, concepto.nombre)) {
                throw new AppException("YA EXISTE un Concepto Contable con ese NOMBRE. No se puede agregar.");
            }

            concepto.id = DbHelper.siguienteId(dbs, "ConceptoCont");
            
            // Nombre goes through a bound parameter, while the id and the inactivo int are written
            // into the SQL text.
            String insertCmd = "INSERT INTO ConceptoCont (Id, Nombre, Inactivo) VALUES ("
                + concepto.id + ",?," + concepto.inactivo + ")";
            ejecutarConNombre(dbs, insertCmd, concepto.nombre);
            
        	DbHelper.cerrar(dbs);
            return concepto.id;

        } catch (Exception e) {
            throw DbHelper.manejarError(dbs, e);
        }
    }
    
    /**
     * Excludes the concept's own Id from the duplicate check, so keeping the same name is allowed.
     * Only Nombre and Inactivo are updated.
     */
    public void modificarConceptoContable(DbSession dbs, ConceptoContable concepto) throws AppException {
        try {
            DbHelper.abrir(dbs);
            Permisos.verificar(dbs, 0);

            concepto.validar();

            String qry = "SELECT * FROM ConceptoCont WHERE Nombre=? AND Id<>" + concepto.id;
            if (existeNombre(dbs, qry, concepto.nombre)) {
                throw new AppException("YA EXISTE otro Concepto Contable con ese NOMBRE. No se puede modificar.");
            }

            String stQuery = "UPDATE ConceptoCont SET Nombre=?, Inactivo="
            	+ concepto.inactivo + " WHERE Id=" + concepto.id;
            ejecutarConNombre(dbs, stQuery, concepto.nombre);

	        DbHelper.cerrar(dbs);

        } catch (Exception e) {
            throw DbHelper.manejarError(dbs, e);
        }
    }

    /**
     * Id 0 can never be deleted. For any other id, deletion is refused while a Gasto row refers to
     * the concept through IdConceptoCont.
     */
    public void eliminarConceptoContable(DbSession dbs, int idConcepto) throws AppException {
        try {
            DbHelper.abrir(dbs);
            Permisos.verificar(dbs, 0);

            if (idConcepto == 0)
                throw new AppException("El Concepto Contable indicado es predefinido y no se puede eliminar.");
            if (idConcepto == 0)
                throw new AppException("El Concepto Contable indicado es predefinido y no se puede eliminar.");

            Vector gastos = DbHelper.consultarVector(dbs, "SELECT IdConceptoCont FROM Gasto WHERE IdConceptoCont=" + idConcepto);
            if (gastos.size() > 0)
                throw new AppException("Hay gastos asociados al concepto. No se puede eliminar.");

            // Reached only when no Gasto row uses the concept, so the delete leaves no Gasto row
            // pointing at the removed id.
            String queryBorrado = "DELETE FROM ConceptoCont WHERE Id=" + idConcepto;
            DbHelper.ejecutar(dbs, queryBorrado);

	        DbHelper.cerrar(dbs);
            
        } catch (Exception e) {
            throw DbHelper.manejarError(dbs, e);
        }
    }
}
