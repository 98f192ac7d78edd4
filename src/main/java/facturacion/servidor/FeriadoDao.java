/*
 * Keeps the Feriado table of holidays, one row per date, and keeps attendance figures in step with
 * it. Reads go through queryAllFeriados, queryFeriadosBetween and queryFeriadoById, which map id,
 * fecha and obs into Feriado objects. The public readers wrap these in a DbHelper read scope and a
 * Permisos check. Insert, update and delete run inside a transaction and call
 * AttendanceService.recalculateAllEmployees, before committing, for each date whose holiday status
 * changed.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.Feriado;
import reutil.AppException;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class FeriadoDao {
	
	
	public Vector listFeriados(DbSession ed) throws AppException {
	    try {
	        DbHelper.beginRead(ed);
	        Permisos.check(ed, 0);
	    	Vector ret = queryAllFeriados(ed);
	        DbHelper.finish(ed);
			return ret;
   	    } catch (Exception e) {
		    throw DbHelper.wrapException(ed, e);
   	    }
	}
	
	static Vector queryAllFeriados(DbSession ed) throws SQLException {
	    Statement stmt = DbHelper.createStatement(ed);	    
    	ResultSet r1 = stmt.executeQuery("SELECT * FROM Feriado "+
    			"ORDER BY fecha");
    	Vector ret = new Vector();
	    while (r1.next()) {
	    	Feriado it = new Feriado();
	    	it.id = r1.getInt("id");
	    	it.fecha = DateValue.read(r1, "fecha");
	    	it.obs = r1.getString("obs");
	    	ret.add(it);
	    }
	    stmt.close();
	    return ret;
	}
	
	/**
	 * Both bounds are inclusive, so a holiday falling on rango.end is returned; results come in
	 * date order.
	 */
	static Vector queryFeriadosBetween(DbSession ed, DateRange rango) throws SQLException {
	    Statement stmt = DbHelper.createStatement(ed);	    
	    String query = "SELECT * FROM Feriado "+
			"WHERE fecha>='"+rango.start.toSql()+"' "+
			"AND fecha<='"+rango.end.toSql()+"' ";
	    query += "ORDER BY fecha";
    	ResultSet r1 = stmt.executeQuery(query);
    	Vector ret = new Vector();
	    while (r1.next()) {
	    	Feriado it = new Feriado();
	    	it.id = r1.getInt("id");
	    	it.fecha = DateValue.read(r1, "fecha");
	    	it.obs = r1.getString("obs");
	    	ret.add(it);
	    }
	    stmt.close();
	    return ret;
	}
	
	public Feriado getFeriado(DbSession ed, int id) throws AppException {
	    try {
	        DbHelper.beginRead(ed);
	        Permisos.check(ed, 0);
	    	Feriado ret = queryFeriadoById(ed, id);
	        DbHelper.finish(ed);
			return ret;
   	    } catch (Exception e) {
		    throw DbHelper.wrapException(ed, e);
   	    }
	}
	
	static Feriado queryFeriadoById(DbSession ed, int id) throws SQLException {
	    Statement stmt = DbHelper.createStatement(ed);	    
    	ResultSet r1 = stmt.executeQuery("SELECT * FROM Feriado WHERE id="+id);
    	// An unknown id yields null instead of an exception, after the statement is closed.
    	if (!r1.next()) { 
    		stmt.close();
    		return null;
    	}
    	Feriado it = new Feriado();
    	it.id = id;
    	it.fecha = DateValue.read(r1, "fecha");
    	it.obs = r1.getString("obs");
	    stmt.close();
	    return it;
	}
	
	public void updateFeriado(DbSession ed, Feriado it) throws AppException {
		try {
		    DbHelper.beginTransaction(ed);
			Permisos.check(ed, 0);
			it.validate();
			// The check excludes the row being edited. Saving a holiday with its own date
			// unchanged passes, while moving it onto another holiday's date fails.
			if (DbHelper.exists(ed, "SELECT * FROM Feriado "+
					"WHERE fecha='"+it.fecha.toSql()+"' "+
					"AND Id<>"+it.id)) {
		        throw new AppException("YA EXISTE feriado registrado de ese día. No se puede modificar.");
			}
			// The old row is read before the UPDATE so that its former date is still known for
			// recalculation.
			Feriado old = queryFeriadoById(ed, it.id);
	        DbHelper.execute(ed, "UPDATE Feriado SET fecha='"+it.fecha.toSql()+"', "+
	        		"obs='"+escapeSql(it.obs)+"' "+
	        		"WHERE Id="+it.id);
	        // Attendance is recalculated for both the new and the former date only when the date
	        // moved; an edit that changes only obs triggers no recalculation.
	        if (it.fecha.compare(old.fecha)!=0) {
	        	AttendanceService.recalculateAllEmployees(ed, it.fecha);
	        	AttendanceService.recalculateAllEmployees(ed, old.fecha);
	        }
		    DbHelper.commitTransaction(ed);
		} catch (Exception e) {
		    throw DbHelper.wrapException(ed, e);
		}
	}

	public int insertFeriado(DbSession ed, Feriado it) throws AppException {
		try {
		    DbHelper.beginTransaction(ed);
			Permisos.check(ed, 0);
			it.validate();
			// At most one holiday per date: an existing row with the same fecha stops the insert.
			if (DbHelper.exists(ed, "SELECT * FROM Feriado "+
					"WHERE fecha='"+it.fecha.toSql()+"'")) {
		        throw new AppException("YA EXISTE feriado registrado en ese día. No se puede agregar.");
			}
			// The new id is both written to it.id and returned.
			it.id = DbHelper.nextId(ed, "Feriado");
	        DbHelper.execute(ed, "INSERT INTO Feriado (id, fecha, obs) VALUES ("+it.id+", "+
	        		"'"+it.fecha.toSql()+"', '"+escapeSql(it.obs)+"')");
        	AttendanceService.recalculateAllEmployees(ed, it.fecha);
		    DbHelper.commitTransaction(ed);
		    return it.id;
		} catch (Exception e) {
		    throw DbHelper.wrapException(ed, e);
		}
	}

	public void deleteFeriado(DbSession ed, int id) throws AppException {
		try {
		    DbHelper.beginTransaction(ed);
			Permisos.check(ed, 0);
			// The row is fetched before the DELETE because its date is needed afterwards to
			// recalculate attendance.
			Feriado old = queryFeriadoById(ed, id);
	        DbHelper.execute(ed, "DELETE FROM Feriado WHERE id="+id);
        	AttendanceService.recalculateAllEmployees(ed, old.fecha);
		    DbHelper.commitTransaction(ed);
		} catch (Exception e) {
		    throw DbHelper.wrapException(ed, e);
		}
	}

	// Duplica las comillas simples para usar el texto dentro de un literal SQL.
	private static String escapeSql(String s) {
		return s==null ? s : s.replace("'", "''");
	}

}
