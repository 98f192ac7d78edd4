/*
 * Manages town-name aliases in AliasComuna, where each row ties an alias name to a Comuna id.
 * Every public method opens a DbHelper read, update or transaction scope, calls Permisos.check,
 * does its work, then finishes or commits. Any exception is passed to DbHelper.wrapException and
 * rethrown.
 */
package facturacion.servidor;

import java.sql.SQLException;
import java.util.Vector;

import reutil.AppException;
import reutil.Bitacora;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.Util;

public class AliasComunaDao {
	
	/**
	 * Column 1 becomes the Bitacora's commune id and column 2 its name, then column 0 becomes its
	 * id; rows come sorted by alias name.
	 */
	static Vector loadAliases(DbSession ed) throws SQLException {
		Vector ret = new Vector();
		DataTable tab = DbHelper.queryTable(ed, "SELECT a.id, a.idComuna, a.nombre "+
				"FROM AliasComuna a "+
				"ORDER BY a.nombre");
		for (int i=0 ; i<tab.rowCount() ; i++) {
			Bitacora col = new Bitacora(tab.getIntAt(i, 1), ""+tab.getValue(i, 2));
			col.id = tab.getIntAt(i, 0);
			ret.add(col);
		}
		return ret;
	}
	
	public DataTable listAliasComunas(DbSession ed) throws AppException {
		try {
			DbHelper.beginRead(ed);
			Permisos.check(ed, 0);
			// The inner join lists only aliases whose commune row exists; the column aliases
			// A_NOMBRE and B_NOMBRE let ORDER BY tell the two name columns apart.
			DataTable tab = DbHelper.queryTable(ed,
					"SELECT a.id, a.idComuna, a.nombre AS A_NOMBRE, "+
					"b.nombre AS B_NOMBRE "+
					"FROM AliasComuna a, Comuna b "+
					"WHERE a.idComuna=b.id "+
					"ORDER BY A_NOMBRE, B_NOMBRE");
			tab.setColumnName(1, "idComuna");
			tab.setColumnName(0, "id");
			tab.setTitles(new String[] {"Alias", "Comuna"});
		    DbHelper.finish(ed);
			return tab;
		} catch (Exception e) {
		    throw DbHelper.wrapException(ed, e);
		}
	}
	
	public void addAlias(DbSession ed, Bitacora alias) throws AppException {
		try {
			DbHelper.beginUpdate(ed);
			Permisos.check(ed, 0);
			alias.validate();
			insertAlias(ed, alias);
		    DbHelper.finish(ed);
		} catch (Exception e) {
		    throw DbHelper.wrapException(ed, e);
		}
	}

	static void insertAlias(DbSession ed, Bitacora alias) throws AppException, SQLException {
		// Names must be unique across all communes, so one alias maps to a single commune; idRef
		// is stored as idComuna.
		if (DbHelper.exists(ed, "SELECT * FROM AliasComuna "+
				"WHERE nombre='"+escapeSql(alias.nombre)+"'")) {
			throw new AppException("YA EXISTE ese alias");
		}
		alias.id = DbHelper.nextId(ed, "AliasComuna");
		DbHelper.execute(ed, "INSERT INTO AliasComuna (id, idComuna, nombre) VALUES ("+
				alias.id+","+alias.idRef+",'"+escapeSql(alias.nombre)+"')");
	}
	

	public void addAliases(DbSession ed, Vector aliases, int idComuna) throws AppException {
		try {
		    // A clash on any alias throws before commitTransaction, after the earlier inserts of
		    // the loop have already run.
		    DbHelper.beginTransaction(ed);
			Permisos.check(ed, 0);
			for (int i=0 ; i<aliases.size() ; i++) {
				// The normalized name is used for both the lookup and the insert. The join yields
				// the owning commune's name for the error message, or null when no commune holds
				// that alias.
				String alias = Util.normalize((String)aliases.get(i));
				String comuna = DbHelper.queryString(ed, "SELECT b.nombre FROM AliasComuna a, Comuna b "+
						"WHERE a.idComuna=b.id AND a.nombre='"+escapeSql(alias)+"'");
				if (comuna!=null)
					throw new AppException("El alias "+alias+" YA EST\u00c1 asignado a la comuna "+comuna);
				Bitacora col = new Bitacora();
				col.id = DbHelper.nextId(ed, "AliasComuna");
				col.nombre = alias;
				col.idRef = idComuna;
				DbHelper.execute(ed, "INSERT INTO AliasComuna (id, idComuna, nombre) VALUES ("+
						col.id+","+col.idRef+",'"+escapeSql(col.nombre)+"')");
			}
		    DbHelper.commitTransaction(ed);
		} catch (Exception e) {
		    throw DbHelper.wrapException(ed, e);
		}
	}
	
	public void deleteAlias(DbSession ed, int id) throws AppException {
		try {
			DbHelper.beginUpdate(ed);
			Permisos.check(ed, 0);
	        DbHelper.execute(ed, "DELETE FROM AliasComuna WHERE id="+id);
		    DbHelper.finish(ed);
		} catch (Exception e) {
		    throw DbHelper.wrapException(ed, e);
		}
	}

	// Duplica las comillas simples para usar el texto dentro de un literal SQL.
	private static String escapeSql(String s) {
		return s==null ? s : s.replace("'", "''");
	}

}
