/*
 * Reads and writes rows of the Cilindro table, each holding an id, a medida and an Inactivo flag.
 * Each public method opens a session through DbHelper: beginSession for reads, beginWrite for
 * writes. It then checks permission 0, does the work, and closes with endRead or commit. Any
 * exception is turned into an AppException by DbHelper.toAppException. The static helpers work on
 * a session that is already open, so other classes in the package can call them inside their own
 * transaction. findByMedida looks up only the id and then reuses queryById to build the full
 * object.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.Cilindro;
import facturacion.ent.DocumentType;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class CilindroDao {

    public Vector list(DbSession session, int status) throws AppException {
		try {
            DbHelper.beginSession(session);
            Permisos.checkPermission(session, 0);
			Vector ret = query(session, status);
            DbHelper.endRead(session);
			return ret;
		}
		catch (Exception e) {
            throw DbHelper.toAppException(session, e);
		}
    }

	/**
	 * status chooses the filter: DocumentType.ACTIVOS keeps Inactivo=0, DocumentType.INACTIVOS
	 * keeps Inactivo=1, and any other value returns every row.
	 */
	static Vector query(DbSession session, int status) throws SQLException {
		Connection con 	= DbHelper.getConnection(session);
		Statement st 	= con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		
		String sql = "SELECT * FROM Cilindro ";
		if (status == DocumentType.ACTIVOS)
			sql += "WHERE Inactivo=0 ";
		else if (status == DocumentType.INACTIVOS)
			sql += "WHERE Inactivo=1 ";
		// ORDER BY is appended after the optional WHERE, and each filter ends in a space, so the
		// SQL stays valid in all three cases. Rows come sorted by medida, for example 10, 12.5,
		// 20.
		sql += "ORDER BY medida";
		
		ResultSet rs 	= st.executeQuery(sql);
		Vector ret 	= new Vector();
		
		// Each row becomes a new Cilindro. An empty table yields an empty Vector, not null.
		while (rs.next()) {
			Cilindro e 	= new Cilindro();

			e.id 	= rs.getInt("Id");
			e.medida 	= rs.getBigDecimal("medida");
			e.inactivo 	= rs.getInt("Inactivo");
			ret.add(e);
		}
		st.close();
		
        return ret;        
	}

    public Cilindro findById(DbSession session, int cilindroId) throws AppException {
		try {
            DbHelper.beginSession(session);
            Permisos.checkPermission(session, 0);
			Cilindro c = queryById(session, cilindroId);
            DbHelper.endRead(session);
			return c;
		}
		catch (Exception e) {
            throw DbHelper.toAppException(session, e);
		}
	}
	
	/**
	 * Returns null when no row has the id. The id field is copied from the argument instead of
	 * being read from the row.
	 */
	static Cilindro queryById(DbSession session, int cilindroId) throws SQLException {
		Connection con 	= DbHelper.getConnection(session);
		Statement st 	= con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		
		ResultSet rs = st.executeQuery("SELECT * FROM Cilindro WHERE id="+cilindroId);
		if (!rs.next()) {
			st.close();
			return null;
		}
		
		Cilindro e 		= new Cilindro();
		e.id		= cilindroId;
		e.medida 	= rs.getBigDecimal("medida");
		e.inactivo 	= rs.getInt("inactivo");
		
		st.close();
		return e;
	}

    /**
     * medida is matched by exact value, written into the SQL text. When several rows share it,
     * only the first one returned is used. With no match, the statement and the read are closed
     * before returning null.
     */
    public Cilindro findByMedida(DbSession session, BigDecimal medida) throws AppException {
		try {
            DbHelper.beginSession(session);
            Permisos.checkPermission(session, 0);

			Connection con 	= DbHelper.getConnection(session);
			Statement st 	= con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			
			ResultSet rs = st.executeQuery("SELECT id FROM Cilindro WHERE medida="+medida);
			if (!rs.next()) {
				st.close();
	            DbHelper.endRead(session);
				return null;
			}
			
			// The second lookup runs through queryById on the same session, so the result carries
			// all columns, not only the id.
			Cilindro c = queryById(session, rs.getInt("id"));

			st.close();
            DbHelper.endRead(session);
			return c;
		}
		catch (Exception e) {
            throw DbHelper.toAppException(session, e);
		}
	}
	
    /**
     * Normalizes the object, inserts it and commits. Returns the new id, which is also left in
     * cilindro.id.
     */
    public int insert(DbSession session, Cilindro cilindro) throws AppException {
		try {
            DbHelper.beginWrite(session);
            Permisos.checkPermission(session, 0);

			cilindro.normalize();
			int ret 	= insertRow(session, cilindro);
	
            DbHelper.commit(session);
			return ret;
		}
		catch (Exception e) {
            throw DbHelper.toAppException(session, e);
		}
	}
	
	/**
	 * The id comes from DbHelper.nextId and overwrites any id the caller set, so the caller must
	 * already hold a write session.
	 */
	static int insertRow(DbSession session, Cilindro cilindro) throws SQLException {
		cilindro.id = DbHelper.nextId(session, "Cilindro");
        DbHelper.execute(session, "INSERT INTO Cilindro (id, medida, inactivo) VALUES (" + cilindro.id + ", " + cilindro.medida + ", "
				+cilindro.inactivo+")");
		return cilindro.id;
	}
	
    /**
     * Writes medida and inactivo to the row whose id is cilindro.id. If no row has that id, the
     * UPDATE touches nothing.
     */
    public void update(DbSession session, Cilindro cilindro) throws AppException {
		try {
            DbHelper.beginWrite(session);
            Permisos.checkPermission(session, 0);

			cilindro.normalize();
            DbHelper.execute(session,
					"UPDATE Cilindro SET medida="+cilindro.medida+", "
					+"inactivo="+cilindro.inactivo+" "
					+"WHERE id="+cilindro.id);
            
            DbHelper.commit(session);
		}
		catch (Exception e) {
            throw DbHelper.toAppException(session, e);
		}
	}

    public void delete(DbSession session, int cilindroId) throws AppException {
		try {
            DbHelper.beginWrite(session);
            Permisos.checkPermission(session, 0);

            DbHelper.execute(session, "DELETE FROM Cilindro WHERE id="+cilindroId);
            
            DbHelper.commit(session);
		}
		catch (Exception e) {
            throw DbHelper.toAppException(session, e);
		}
    }
}
