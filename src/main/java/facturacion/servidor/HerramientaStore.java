/*
 * Manages tools stored in Herramienta (Id, Nombre, IdTipo, Inactiva), each linked to a
 * TipoHerramienta row. list returns a DataTable that joins tool and type for display, while get,
 * insert, update and delete work with facturacion.ent.Herramienta objects. Public methods open a
 * DbHelper scope (read, write or transaction), run Permisos.check and send exceptions through
 * DbHelper.fail; queryTable, findById and insertRow are package-level helpers with neither scope
 * nor check. Names are kept unique by an existe lookup before insert and update, and a tool that
 * appears in UsoHerramienta cannot be deleted.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class HerramientaStore {

	/**
	 * Binds valor to the single ? and reports whether the query returns any row; the statement is
	 * closed in finally.
	 */
	private static boolean existe(DbSession s, String sql, String valor) throws SQLException {
		PreparedStatement ps = DbHelper.getConnection(s).prepareStatement(sql);
		try {
			ps.setString(1, valor);
			return ps.executeQuery().next();
		} finally {
			ps.close();
		}
	}

	/**
	 * Binds the values in order to the ? placeholders and runs the update, closing the statement
	 * in finally.
	 */
	private static void ejecutar(DbSession s, String sql, String... valores) throws SQLException {
		PreparedStatement ps = DbHelper.getConnection(s).prepareStatement(sql);
		try {
			for (int i = 0; i < valores.length; i++) {
				ps.setString(i + 1, valores[i]);
			}
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}
	
    public DataTable list(DbSession s, int estado, int idTipo) throws AppException {
		try {
			DbHelper.beginRead(s);
			Permisos.check(s, 0);
			DataTable dt = queryTable(s, estado, idTipo);
			DbHelper.end(s);
			return dt;
		} catch (Exception ex) {
			throw DbHelper.fail(s, ex);
		}
	}

	/**
	 * Builds a join that returns tool id, type name and tool name. The inner join on a.Id=b.IdTipo
	 * drops tools with no matching type. idTipo -1 means no type filter; for example, estado
	 * SOLO_ACTIVOS with idTipo 4 adds both AND clauses.
	 */
	static DataTable queryTable(DbSession s, int estado, int idTipo) throws SQLException {
		String sql = "SELECT b.Id, a.Nombre, b.Nombre " +
				     "FROM TipoHerramienta a, Herramienta b " +
			"WHERE a.Id=b.IdTipo ";
		if (estado==facturacion.ent.DocumentType.SOLO_ACTIVOS) {
			sql +=
				"AND b.Inactiva=0 ";
		} else if (estado==facturacion.ent.DocumentType.SOLO_INACTIVOS) {
			sql +=
				"AND b.Inactiva=1 ";
		}
		if (idTipo!=-1) {
			sql +=
				"AND a.Id=" + idTipo + " ";
		}
		sql += "ORDER BY b.Nombre";
		DataTable dt = new DataTable();
		dt.load(s, sql);
		// Column 0 is renamed Id, and two titles are given for the type name and the tool name.
		dt.setColumn(0, "Id");
		dt.setTitles(new String[] { "Tipo", "Descripción" });
		return dt;
	}

	
	public facturacion.ent.Herramienta get(DbSession s, int id) throws AppException {
		try {
			DbHelper.beginRead(s);
			Permisos.check(s, 0);
			facturacion.ent.Herramienta herramienta = findById(s, id);
			DbHelper.end(s);
			return herramienta;
		} catch (Exception ex) {
			throw DbHelper.fail(s, ex);
		}
	}

	/** Interno sin validación de permisos. */
	static facturacion.ent.Herramienta findById(DbSession s, int id) throws SQLException {
		// Returns null when no row has this id; otherwise the fields come from that row, with id
		// taken from the argument.
		Statement stmt = DbHelper.getConnection(s).createStatement(
								ResultSet.TYPE_SCROLL_INSENSITIVE,
								ResultSet.CONCUR_READ_ONLY);
		String sql = "SELECT * FROM Herramienta " +
					 "WHERE Id=" + id;
		ResultSet rs = stmt.executeQuery(sql);
		if (rs.next()==false) {
			stmt.close();
			return null;
		}
		facturacion.ent.Herramienta herramienta = new facturacion.ent.Herramienta();
		herramienta.id = id;
		herramienta.nombre = rs.getString("Nombre");
		herramienta.idTipo = rs.getInt("IdTipo");
		herramienta.inactiva = rs.getInt("Inactiva");
		stmt.close();
		return herramienta;
	}
	
	
	public void update(DbSession s, facturacion.ent.Herramienta herramienta) throws AppException {
		try {
			DbHelper.beginWrite(s);
			Permisos.check(s, 0);
			herramienta.normalize();
			// antes verificar que no haya otra herramienta con el mismo nombre
			String sql = "SELECT * FROM Herramienta " +
						 "WHERE Nombre=? AND Id<>" + herramienta.id;
			if (existe(s, sql, herramienta.nombre)) {
				throw new AppException("YA EXISTE otra Herramienta registrada con ese NOMBRE. No se puede modificar.");				
			}
			sql = "UPDATE Herramienta SET " +
			  "Nombre=?" +
			  ", IdTipo=" + herramienta.idTipo +
			  ", Inactiva=" + herramienta.inactiva +
			  " WHERE Id=" + herramienta.id;
			ejecutar(s, sql, herramienta.nombre);
			DbHelper.end(s);
		} catch (Exception ex) {
			throw DbHelper.fail(s, ex);
		}
	}

	
	public int insert(DbSession s, facturacion.ent.Herramienta herramienta) throws AppException {
		try {
			DbHelper.beginTransaction(s);
			Permisos.check(s, 0);
			herramienta.normalize();
			// asegurarse que no exista otra con el mismo nombre
			String sql = "SELECT * FROM Herramienta " +
				  "WHERE Nombre=?";
			if (existe(s, sql, herramienta.nombre)){
				throw new AppException("Ya existe una Herramienta con ese Nombre. No se puede agregar.");
			}
			// generar el id de la nueva herramienta
			herramienta.id = DbHelper.nextId(s, "Herramienta");
			insertRow(s, herramienta);
			DbHelper.commit(s);
			return herramienta.id;
		} catch (Exception ex) {
			throw DbHelper.fail(s, ex);
		}
	}

	/** Interno sin validacion de permisos. No verifica duplicados por nombre,
	 *  solo el INSERT crudo. */
	static int insertRow(DbSession s, facturacion.ent.Herramienta herramienta) throws SQLException {
		// Expects herramienta.id to be set already; it does no name check. Only nombre is bound,
		// and the numbers are concatenated.
		String sql = "INSERT INTO Herramienta (id, nombre, idTipo, inactiva) " +
			  "VALUES (" + herramienta.id + ", ?, "
			             + herramienta.idTipo + ", " + herramienta.inactiva + ")";
		ejecutar(s, sql, herramienta.nombre);
		return herramienta.id;
	}

	
	public void delete(DbSession s, int id) throws AppException {
		try {
			DbHelper.beginWrite(s);
			Permisos.check(s, 0);
			String sql = "SELECT * FROM UsoHerramienta " +
				  "WHERE IdHerramienta=" + id;
			// verificar que no haya sido usada en órdenes de trabajo
			if (DbHelper.queryRows(s, sql).size()>0) {
				throw new AppException("La Herramienta figura como usada en " + 
				                       "órdenes de trabajo. No se puede eliminar.");
			}
			// Deleting an id that does not exist changes nothing and is not reported.
			sql = "DELETE FROM Herramienta WHERE Id=" + id;
			DbHelper.execute(s, sql);
			DbHelper.end(s);
		} catch (Exception ex) {
			throw DbHelper.fail(s, ex);
		}
	}


}
