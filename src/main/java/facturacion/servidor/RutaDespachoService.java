/*
 * Manages dispatch routes in the RutaDespacho table: listing, fetching, adding, changing name or
 * Inactiva, and deleting them. Each public method opens the session for reading or writing, runs
 * Permisos.check with 0, does its work and closes the session itself. Any exception, including the
 * AppException raised by a rule, goes through DbHelper.handleError and its result is thrown. The
 * static helpers take a session the caller has already opened and leave it open, so the public
 * wrappers own opening and closing.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.DocumentType;
import facturacion.ent.RutaDespacho;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class RutaDespachoService {

	/**
	 * criterio picks the filter: DocumentType.ACTIVAS keeps rows with Inactiva=0, INACTIVAS keeps
	 * Inactiva=1, and any other value returns every route, as RutaDespacho objects sorted by name.
	 */
	public Vector listRutas(DbSession ds, int criterio) throws AppException {
		try {
			DbHelper.openRead(ds);
			Permisos.check(ds, 0);
			Vector res = queryRutas(ds, criterio);
			DbHelper.close(ds);
			return res;

		} catch (Exception ex) {
			throw DbHelper.handleError(ds, ex);
		}
	}

	static Vector queryRutas(DbSession ds, int criterio) throws SQLException {
		Statement s;
		ResultSet rs;
		String sql;
		Vector lista;

		s = DbHelper.createStatement(ds);
		sql = "SELECT * FROM RutaDespacho ";
		if (criterio == DocumentType.ACTIVAS) {
			sql += "WHERE Inactiva=0 ";
		} else if (criterio == DocumentType.INACTIVAS) {
			sql += "WHERE Inactiva=1 ";
		}
		sql += "ORDER BY Nombre";
		rs = s.executeQuery(sql);
		lista = new Vector();
		while (rs.next()) {
			RutaDespacho r;

			r = new RutaDespacho();
			r.id = rs.getInt("Id");
			r.nombre = rs.getString("Nombre");
			r.inactiva = rs.getInt("Inactiva");
			lista.add(r);
		}
		// Under JDBC, closing the statement also closes its result set, so rs is not closed
		// separately.
		s.close();
		return lista;
	}

	/**
	 * Returns null when no row has this id; both exit paths close the statement before closing the
	 * session.
	 */
	public RutaDespacho getRuta(DbSession ds, int id) throws AppException {
		try {
			DbHelper.openRead(ds);
			Permisos.check(ds, 0);
			Statement s = DbHelper.getConnection(ds).createStatement(
					ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			ResultSet rs = s.executeQuery("SELECT * FROM RutaDespacho WHERE Id="
					+ id);
			if (!rs.next()) {
				s.close();
				DbHelper.close(ds);
				return null;
			}
			RutaDespacho res = new RutaDespacho();
			res.id = rs.getInt("Id");
			res.nombre = rs.getString("Nombre");
			res.inactiva = rs.getInt("Inactiva");
			s.close();
			DbHelper.close(ds);
			return res;

		} catch (Exception ex) {
			throw DbHelper.handleError(ds, ex);
		}
	}

	/**
	 * Returns only the name, or null when the id does not exist.
	 */
	public String getRutaNombre(DbSession ds, int id) throws AppException {
		try {
			DbHelper.openRead(ds);
			Permisos.check(ds, 0);
			String res = queryRutaNombre(ds, id);
			DbHelper.close(ds);
			return res;

		} catch (Exception ex) {
			throw DbHelper.handleError(ds, ex);
		}
	}

	static String queryRutaNombre(DbSession ds, int id) throws SQLException {
		Statement s;
		ResultSet rs;
		String res;

		s = DbHelper.createStatement(ds);
		rs = s.executeQuery("SELECT Nombre FROM RutaDespacho WHERE Id=" + id);

		if (!rs.next()) {
			s.close();
			return null;
		}
		res = rs.getString("Nombre");
		s.close();
		return res;
	}

	/**
	 * The returned value is the id that insertRuta allocated, which is also written into ruta.id.
	 */
	public int addRuta(DbSession ds, RutaDespacho ruta) throws AppException {
		try {
			DbHelper.openWrite(ds);
			Permisos.check(ds, 0);
			ruta.validate();
			insertRuta(ds, ruta);
			DbHelper.close(ds);
			return ruta.id;

		} catch (Exception ex) {
			throw DbHelper.handleError(ds, ex);
		}
	}

	static int insertRuta(DbSession ds, RutaDespacho ruta)
			throws AppException, SQLException {
		// ruta.id is overwritten before the duplicate check, so a rejected insert still leaves the
		// new id in the caller's object.
		ruta.id = DbHelper.nextId(ds, "RutaDespacho");

		// The duplicate test is an exact SQL equality on Nombre; escape doubles quotes, so a name
		// A'B is searched as 'A''B'.
		if (DbHelper.exists(ds, "SELECT * FROM RutaDespacho WHERE Nombre='"
				+ escape(ruta.nombre) + '\'')) {
			throw new AppException(
					"YA EXISTE una Ruta con ese NOMBRE. No se puede agregar.");
		}

		DbHelper.executeUpdate(ds, "INSERT INTO RutaDespacho (Id, Nombre, Inactiva) VALUES ("
						+ ruta.id + ",'" + escape(ruta.nombre) + "'," + ruta.inactiva
						+ ")");
		return ruta.id;
	}

	public void updateRuta(DbSession ds, RutaDespacho ruta)
			throws AppException {
		try {
			DbHelper.openWrite(ds);
			Permisos.check(ds, 0);
			ruta.validate();
			// Id<> excludes the route being edited, so saving it with its own unchanged name
			// passes, while taking another route's name fails.
			if (DbHelper.exists(ds, "SELECT * FROM RutaDespacho WHERE Nombre='"
					+ escape(ruta.nombre) + "' AND Id<>" + ruta.id)) {
				throw new AppException(
						"YA EXISTE otra Ruta con ese NOMBRE. No se puede modificar.");
			}

			DbHelper.executeUpdate(ds, "UPDATE RutaDespacho SET Nombre='" +
					escape(ruta.nombre) + "', Inactiva=" + ruta.inactiva
					+ " WHERE Id=" + ruta.id);
			DbHelper.close(ds);

		} catch (Exception ex) {
			throw DbHelper.handleError(ds, ex);
		}
	}

	public void deleteRuta(DbSession ds, int id) throws AppException {
		try {
			DbHelper.openWrite(ds);
			Permisos.check(ds, 0);

			// A route that any Cliente.IdRuta still references is kept; only unreferenced routes
			// are deleted.
			if (DbHelper.exists(ds, "SELECT IdRuta FROM Cliente WHERE IdRuta=" + id)) {
				throw new AppException(
						"Existen clientes asociados a esta ruta. No se puede eliminar.");
			}

			DbHelper.executeUpdate(ds, "DELETE FROM RutaDespacho WHERE Id=" + id);
			DbHelper.close(ds);

		} catch (Exception ex) {
			throw DbHelper.handleError(ds, ex);
		}
	}

	// duplica las comillas simples para usar el texto dentro de un literal SQL
	private static String escape(String text) {
		return text == null ? null : text.replace("'", "''");
	}

}
