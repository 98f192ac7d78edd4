/*
 * Manages dispatch sectors in the SectorDespacho table and the link from Comuna rows to a sector.
 * Public methods other than assignComunas open a read or write session, check permission 0,
 * delegate to a static helper or run their own SQL, close the session, and pass any exception
 * through DbHelper.handleError. listSectores returns a DataTable prepared for display instead of
 * entity objects. assignComunas instead updates many Comuna rows inside one transaction.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.SectorDespacho;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class SectorDespachoService {

	public DataTable listSectores(DbSession ds, int criterio) throws AppException {
		try {
			DbHelper.openRead(ds);
			Permisos.check(ds, 0);
			DataTable res = querySectores(ds, criterio);
			DbHelper.close(ds);
			return res;

		} catch (Exception ex) {
			throw DbHelper.handleError(ds, ex);
		}
	}

	/**
	 * Each row holds the id as an Integer, then the name and the description, sorted by name.
	 * Column 0 is then registered as the key column named Id, the two titles are set, and a lookup
	 * on SectorDespacho.nombre by id is attached to column 0.
	 */
	static DataTable querySectores(DbSession ds, int criterio) throws SQLException {
		Statement s;
		DataTable res;
		ResultSet rs;

		res = new DataTable();
		s = DbHelper.createStatement(ds);
		rs = s.executeQuery("SELECT a.id, a.nombre, a.descripcion FROM SectorDespacho a "
				+ "ORDER BY Nombre");
		while (rs.next()) {
			Vector fila;

			fila = new Vector();
			fila.add(Integer.valueOf(rs.getInt("Id")));
			fila.add(rs.getString("Nombre"));
			fila.add(rs.getString("Descripcion"));
			res.addRow(fila);
		}
		res.setKeyColumn(0, "Id");
		String[] titulos = { "Nombre", "Descripci\u00f3n" };
		res.setTitles(titulos);
		res.setColumnLookup(0, "SectorDespacho.nombre", "id");
		s.close();
		return res;
	}

	public SectorDespacho getSector(DbSession ds, int id) throws AppException {
		try {
			DbHelper.openRead(ds);
			Permisos.check(ds, 0);
			SectorDespacho res = querySector(ds, id);
			DbHelper.close(ds);
			return res;

		} catch (Exception ex) {
			throw DbHelper.handleError(ds, ex);
		}
	}

	/**
	 * Returns null when no sector has this id.
	 */
	static SectorDespacho querySector(DbSession ds, int id) throws SQLException {
		Statement s;
		ResultSet rs;
		SectorDespacho res;

		s = DbHelper.createStatement(ds);
		rs = s.executeQuery("SELECT * FROM SectorDespacho WHERE Id=" + id);

		if (!rs.next()) {
			s.close();
			return null;
		}

		res = new SectorDespacho();
		res.id = rs.getInt("Id");
		res.nombre = rs.getString("Nombre");
		res.descripcion = rs.getString("Descripcion");
		s.close();
		return res;
	}

	/**
	 * Same lookup as querySector but reads only the name; returns null when the id is absent.
	 */
	static String querySectorNombre(DbSession ds, int id)
			throws SQLException {
		Statement s;
		ResultSet rs;
		String res;

		s = DbHelper.createStatement(ds);
		rs = s.executeQuery("SELECT Nombre FROM SectorDespacho WHERE Id=" + id);

		if (!rs.next()) {
			s.close();
			return null;
		}

		res = rs.getString("Nombre");
		s.close();
		return res;
	}

	/**
	 * ids must hold Integer values. Each listed Comuna is pointed at sector id one row at a time
	 * inside a single transaction, so a bad element or a failed update stops before the commit. An
	 * empty vector commits with no changes.
	 */
	public void assignComunas(DbSession ds, Vector ids, int id)
			throws AppException {
		try {
			DbHelper.beginTransaction(ds);
			Permisos.check(ds, 0);

			for (int i = 0; i < ids.size(); i++) {
				int idComuna;

				idComuna = ((Integer) ids.get(i)).intValue();
				DbHelper.executeUpdate(ds, "UPDATE Comuna SET idSectorDespacho="
						+ id + " WHERE id=" + idComuna);
			}

			DbHelper.commit(ds);

		} catch (Exception ex) {
			throw DbHelper.handleError(ds, ex);
		}
	}

	public int addSector(DbSession ds, SectorDespacho sector)
			throws AppException {
		try {
			DbHelper.openWrite(ds);
			Permisos.check(ds, 0);
			sector.validate();
			insertSector(ds, sector);
			DbHelper.close(ds);
			return sector.id;

		} catch (Exception ex) {
			throw DbHelper.handleError(ds, ex);
		}
	}

	static int insertSector(DbSession ds, SectorDespacho sector)
			throws AppException, SQLException {
		// sector.id is overwritten before the name check, so a rejected insert still leaves the
		// new id in the caller's object.
		sector.id = DbHelper.nextId(ds, "SectorDespacho");

		if (DbHelper.exists(ds, "SELECT * FROM SectorDespacho WHERE Nombre='"
				+ escape(sector.nombre) + '\'')) {
			throw new AppException(
					"YA EXISTE un Sector de Despacho con ese NOMBRE. No se puede agregar.");
		}

		// Both name and description go through escape, so quotes in either are doubled before
		// being placed in the literals.
		DbHelper.executeUpdate(ds, "INSERT INTO SectorDespacho (Id, Nombre, descripcion) VALUES ("
				+ sector.id + ",'" + escape(sector.nombre) + "','"
				+ escape(sector.descripcion) + "')");
		return sector.id;
	}

	public void updateSector(DbSession ds, SectorDespacho sector)
			throws AppException {
		try {
			DbHelper.openWrite(ds);
			Permisos.check(ds, 0);
			sector.validate();
			// Id<> lets the sector keep its own name while rejecting a name used by any other
			// sector.
			if (DbHelper.exists(ds, "SELECT * FROM SectorDespacho WHERE Nombre='"
					+ escape(sector.nombre) + "' AND Id<>" + sector.id)) {
				throw new AppException(
						"YA EXISTE otro Sector de Despacho con ese NOMBRE. No se puede modificar.");
			}

			DbHelper.executeUpdate(ds, "UPDATE SectorDespacho SET Nombre='" +
					escape(sector.nombre) + "', descripcion='" + escape(sector.descripcion)
					+ "' WHERE Id=" + sector.id);
			DbHelper.close(ds);

		} catch (Exception ex) {
			throw DbHelper.handleError(ds, ex);
		}
	}

	public void deleteSector(DbSession ds, int id) throws AppException {
		try {
			DbHelper.openWrite(ds);
			Permisos.check(ds, 0);

			// Deletion is refused while any Comuna still references the sector through
			// idSectorDespacho, the column that assignComunas sets.
			if (DbHelper.exists(ds, "SELECT id FROM Comuna WHERE idSectorDespacho=" + id)) {
				throw new AppException(
						"Existen comunas asociadas a este sector. No se puede eliminar.");
			}

			DbHelper.executeUpdate(ds, "DELETE FROM SectorDespacho WHERE Id=" + id);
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
