/*
 * Reads and maintains the brand rows of the Marca table. Each public method opens a DbHelper read
 * or write section, checks permission 0 through Permisos, delegates to a static helper that works
 * on the session's connection, and turns any exception into the result of DbHelper.wrapException.
 * Writes call commitWrite only after every step has succeeded, so the name-uniqueness check, the
 * row change and the follow-up hook all run in the same write section. The static helpers open no
 * section of their own and rely on the caller having begun one.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.DocumentType;
import facturacion.ent.Marca;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class BrandService {

    /**
     * The read section is opened inside the try, so a failed permission check is wrapped by
     * wrapException like a database error.
     */
    public Vector list(DbSession s, int estado) throws AppException {
        try {
        	DbHelper.beginRead(s);
        	Permisos.check(s, 0);

            Vector marcas = queryList(s, estado);

        	DbHelper.endRead(s);
            return marcas;
        } catch (Exception e) {
        	throw DbHelper.wrapException(s, e);
        }
    }

	/**
	 * The filter depends on estado: ACTIVE adds Inactiva=0, INACTIVE adds Inactiva=1, and any
	 * other value adds no WHERE clause and returns every brand. For ACTIVE the query is "SELECT *
	 * FROM Marca WHERE Inactiva=0 ORDER BY Nombre".
	 */
	static Vector queryList(DbSession s, int estado) throws java.sql.SQLException {
		Statement stmt;
		ResultSet rs;
		Vector r;
		Marca Brand;
		String q;
		
		stmt = DbHelper.getConnection(s).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
								ResultSet.CONCUR_READ_ONLY);
		q = "SELECT * FROM Marca ";
		if (estado == DocumentType.ACTIVE) {
			q += "WHERE Inactiva=0 ";
		} else if (estado == DocumentType.INACTIVE) {
			q += "WHERE Inactiva=1 ";
		}
		q += "ORDER BY Nombre";
		
		rs = stmt.executeQuery(q);
		r = new Vector();
		// Rows stay in name order, and an empty table gives an empty Vector rather than null.
		while (rs.next()) {
			Brand = new Marca();
			Brand.id = rs.getInt("Id");
			Brand.nombre = rs.getString("Nombre");
            Brand.inactiva = rs.getInt("Inactiva");
			r.add(Brand);
		}
		// Closing the statement also closes its ResultSet under JDBC rules.
		stmt.close();
		return r;
	}

	public Marca get(DbSession s, int BrandId) throws AppException {
        try {
        	DbHelper.beginRead(s);
        	Permisos.check(s, 0);

        	Marca e = queryById(s, BrandId);

        	DbHelper.endRead(s);
        	return e;
        } catch (Exception ex) {
        	throw DbHelper.wrapException(s, ex);
        }
	}

	/**
	 * Returns null when no row has this Id; the id field is copied from the argument instead of
	 * being read back from the row.
	 */
	static Marca queryById(DbSession s, int Id) throws java.sql.SQLException {
		Statement stmt;
		ResultSet rs;
		Marca Brand;
		
		stmt = DbHelper.getConnection(s).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
								ResultSet.CONCUR_READ_ONLY);
		rs = stmt.executeQuery("SELECT * FROM Marca WHERE Id="+Id);
		if (!rs.next()) {
			stmt.close();
			return null;
		}
		Brand = new Marca();
		Brand.id = Id;
		Brand.nombre = rs.getString("Nombre");
        Brand.inactiva = rs.getInt("Inactiva");
		
		stmt.close();
		return Brand;
	}
	
	/**
	 * Works in two steps: it finds the id for an exact name match, then loads the full record
	 * through queryById, so the result carries the same fields. If several rows share the name,
	 * only the first one returned is used; null when none match.
	 */
	static Marca queryByName(DbSession s, String Name) throws java.sql.SQLException {
		PreparedStatement stmt;
		ResultSet rs;
		Marca Brand;
		
		stmt = DbHelper.getConnection(s).prepareStatement("SELECT id FROM Marca WHERE nombre=?",
								ResultSet.TYPE_SCROLL_INSENSITIVE,
								ResultSet.CONCUR_READ_ONLY);
		stmt.setString(1, Name);
		rs = stmt.executeQuery();
		if (!rs.next()) {
			stmt.close();
			return null;
		}
		Brand = queryById(s, rs.getInt("id"));
		
		stmt.close();
		return Brand;
	}

	/**
	 * Returns null when the brand does not exist.
	 */
	public String getName(DbSession s, int BrandId) throws AppException {
        try {
        	DbHelper.beginRead(s);
        	Permisos.check(s, 0);

        	String wk = queryName(s, BrandId);

        	DbHelper.endRead(s);
        	return wk;
        } catch (Exception e) {
        	throw DbHelper.wrapException(s, e);
        }
	}
	
	static String queryName(DbSession s, int Id) throws java.sql.SQLException {
		Statement stmt;
		ResultSet rs;
		String nombre;
		
		stmt = DbHelper.getConnection(s).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
								ResultSet.CONCUR_READ_ONLY);
		rs = stmt.executeQuery("SELECT Nombre FROM Marca WHERE Id="+Id);
		if (!rs.next()) {
			stmt.close();
			return null;
		}
		nombre = rs.getString("Nombre");
		
		stmt.close();
		return nombre;
	}
	
	/**
	 * Validates, then rejects the change only if a different brand already uses the name. A brand
	 * saved with its own unchanged name therefore passes. The old row is read before the UPDATE so
	 * that onRename receives the previous name.
	 */
	public void update(DbSession s, Marca t) throws AppException {
        try {
        	DbHelper.beginWrite(s);
        	Permisos.check(s, 0);

        	t.validate();
        	// Passing t.id as excludeId switches on the "Id<>?" clause, so the brand's own row is
        	// skipped.
        	if (nameExists(s, t.nombre, Integer.valueOf(t.id))) {
        		throw new AppException("YA EXISTE otra Marca con ese NOMBRE. No se puede modificar.");
        	}

        	Marca old = queryById(s, t.id);

        	PreparedStatement ps = DbHelper.getConnection(s).prepareStatement(
        	"UPDATE Marca SET Nombre=?"+", Inactiva="+t.inactiva+" WHERE Id="+t.id);
        	try {
        		ps.setString(1, t.nombre);
        		ps.executeUpdate();
        	} finally {
        		ps.close();
        	}
        	// Runs after the row change with the new and previous names, inside the same write
        	// section.
        	onRename(s, t.nombre, old.nombre);

        	DbHelper.commitWrite(s);
        } catch (Exception ex) {
        	throw DbHelper.wrapException(s, ex);
        }
	}

	static void onRename(DbSession s, String newName, String oldName)
    		throws java.sql.SQLException {
	}

	/**
	 * True when at least one row has exactly this name. A null excludeId checks every row
	 * (create); otherwise the row with that id is skipped (update). Parameter 2 is bound only when
	 * its clause was added, which keeps the placeholder count in step.
	 */
	private static boolean nameExists(DbSession s, String nombre, Integer excludeId)
			throws java.sql.SQLException {
		String q = "SELECT * FROM Marca WHERE Nombre=?";
		if (excludeId != null) {
			q += " AND Id<>?";
		}
		PreparedStatement ps = DbHelper.getConnection(s).prepareStatement(q);
		try {
			ps.setString(1, nombre);
			if (excludeId != null) {
				ps.setInt(2, excludeId.intValue());
			}
			ResultSet rs = ps.executeQuery();
			return rs.next();
		} finally {
			ps.close();
		}
	}

	/**
	 * Refuses to delete while any Producto still refers to the brand. Otherwise it removes the
	 * brand's Modelo rows first and then the brand row. commitWrite runs only if both deletes and
	 * the hook succeed.
	 */
	public void delete(DbSession s, int BrandId) throws AppException {
        try {
        	DbHelper.beginWrite(s);
        	Permisos.check(s, 0);

        	Vector wk = DbHelper.queryList(s, 
    				"SELECT IdMarca FROM Producto WHERE IdMarca="+BrandId);
    		if (wk.size() > 0) {
    			throw new AppException("Hay producto(s) de la Marca. No se puede eliminar.");
    		}
        
        	// The row is read before deletion so that onDelete can still get the brand name.
        	Marca old = queryById(s, BrandId);

        	DbHelper.execute(s, "DELETE FROM Modelo WHERE IdMarca="+BrandId);
        	DbHelper.execute(s, "DELETE FROM Marca WHERE Id="+BrandId);
        	onDelete(s, old.nombre);

        	DbHelper.commitWrite(s);
        } catch (Exception e) {
        	throw DbHelper.wrapException(s, e);
        }
    }
	
	static void onDelete(DbSession s, String nombreMarca)
	    throws java.sql.SQLException {
	}

	/**
	 * Checks the name against all brands because a new brand has no id to exclude. Returns the id
	 * that insert stored in t.
	 */
	public int create(DbSession s, Marca t) throws AppException {
        try {
        	DbHelper.beginWrite(s);
        	Permisos.check(s, 0);

        	t.validate();

        	if (nameExists(s, t.nombre, null)) {
        		throw new AppException("YA EXISTE una Marca con ese NOMBRE. No se puede agregar.");
        	}

        	insert(s, t);

        	DbHelper.commitWrite(s);
            return t.id;
        } catch (Exception e) {
        	throw DbHelper.wrapException(s, e);
        }
    }

	/**
	 * The id from DbHelper.nextId is written into t before the INSERT, so the caller sees the new
	 * id in the same object. The name is bound as a parameter, while id and inactiva are written
	 * as numbers.
	 */
	static void insert(DbSession s, Marca t) throws java.sql.SQLException {
        int id = DbHelper.nextId(s, "Marca");
        t.id = id;
        PreparedStatement ps = DbHelper.getConnection(s).prepareStatement(
            "INSERT INTO Marca (Id, Nombre, Inactiva) VALUES ("+id+",?,"+t.inactiva+")");
        try {
            ps.setString(1, t.nombre);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
        onInsert(s, t.nombre);
    }

	static void onInsert(DbSession s, String nombreMarca)
	    throws java.sql.SQLException {
	}

    static void onChange(DbSession s, int tipoCambio, int idElemento)
        throws java.sql.SQLException {
    }

}
