/*
 * Reads and maintains the values of one characteristic in ValorCaracProdPos, plus the links in
 * ValorCaracProdPosInc that say which other values a value represents. Each public method opens a
 * read or write unit on the session and calls Permisos.check. It then does its work and ends the
 * read or commits, and any exception is turned into the thrown AppException by
 * DbHelper.handleError. The static loadValue and insertValue open nothing themselves, so they run
 * inside the unit the caller has already begun. Values of a characteristic are ordered by nItem,
 * which insertions and reorders renumber.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.Caracteristica;
import facturacion.ent.CharacteristicValue;
import facturacion.ent.DocumentType;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.Util;

public class CharacteristicValueDao {
	// Listar valores de una caracteristica
		public DataTable listValues(DbSession sn, int idCarac, int tipo) throws AppException {
			// tipo selects active-only or inactive-only rows, and any other value lists all rows.
			// Besides the main query, one extra query runs per row to collect that row's included
			// glosas.
			try {
				DbHelper.beginRead(sn);

				Permisos.check(sn, 0);

				// parse arguments
				String where = "";
				if (tipo == DocumentType.FILTER_ACTIVE)
					where = "AND inactivo=0 ";
				else if (tipo == DocumentType.FILTER_INACTIVE)
					where = "AND inactivo=1 ";

				// The constant 'n/a' only reserves a cell. The loop below writes the joined
				// included glosas into column 1, shown under the header 'Valores que representa'.
				DataTable dt = DbHelper.query(sn, "SELECT id, glosa, 'n/a' FROM ValorCaracProdPos WHERE idCarac=" + idCarac + " " + where + " ORDER BY nItem");
				dt.setKeyColumn(0, "id");

				for (int i = 0; i < dt.rowCount(); i++) {
					int idValor = dt.getKeyInt(i, "id");
					DataTable dt2 = DbHelper.query(sn, "SELECT b.glosa FROM ValorCaracProdPosInc a, ValorCaracProdPos b WHERE a.idValorInc=b.id AND a.idValorPadre=" + idValor + " ORDER BY b.nItem");

					String inc = "";
					// Included glosas are joined in their own nItem order with commas and no
					// spaces. For example, included values A and B give "A,B", and a value with no
					// inclusions gets an empty string.
					for (int j = 0; j < dt2.rowCount(); j++) {
						if (j > 0)
							inc += ",";
						inc += dt2.getValue(j, 0);
					}
					dt.setValue(i, 1, (Object) inc);
				}
				dt.setHeaders(new String[] { "Glosa", "Valores que representa" });

				DbHelper.endRead(sn);
				return dt;
			} catch (Exception ex) {
				throw DbHelper.handleError(sn, ex);
			}
		}

		// Obtener un valor de una caracteristica
		public CharacteristicValue getValue(DbSession sn, int id) throws AppException {
			// When no row has this id, the caller receives null rather than an exception.
			try {
				DbHelper.beginReadTransaction(sn);
				Permisos.check(sn, 0);

				CharacteristicValue car = loadValue(sn, id);

				DbHelper.endRead(sn);

				return car;
			} catch (Exception ex) {
				throw DbHelper.handleError(sn, ex);
			}
		}

		// Cargar un valor de una caracteristica con sus valores incluidos
		// retornara null si no existe
		static CharacteristicValue loadValue(DbSession sn, int id) throws SQLException {
			Statement st1 = DbHelper.getConnection(sn).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ResultSet rs = st1.executeQuery("SELECT * FROM ValorCaracProdPos WHERE id=" + id);
			if (!rs.next()) {
				st1.close();
				return null;
			}

			CharacteristicValue car = new CharacteristicValue();
			car.id = id;
			car.glosa = rs.getString("glosa");
			car.idCarac = rs.getInt("idCarac");
			car.nItem = rs.getInt("nItem");
			car.inactivo = rs.getInt("inactivo");

			// obtener los incluidos
			Statement sqlInc = DbHelper.createStatement(sn);
			// The join on a.id=b.idValorInc orders by the included value's nItem, not the
			// parent's. If the links point at values with nItem 3 and 1, the nItem-1 id is added
			// first.
			ResultSet rsInc = sqlInc.executeQuery("SELECT b.idValorInc FROM ValorCaracProdPos a, ValorCaracProdPosInc b " + "WHERE a.id=b.idValorInc AND b.idValorPadre=" + id + " ORDER BY a.nItem");
			while (rsInc.next()) {
				int idInc = rsInc.getInt("idValorInc");
				car.incluidos.add(idInc);
			}
			sqlInc.close();

			st1.close();
			return car;
		}

		// anadir un valor a una caracteristica
		public int addValue(DbSession sn, CharacteristicValue car) throws AppException {
			try {
				DbHelper.beginTransaction(sn);
				Permisos.check(sn, 0);

				// verificar si existe el valor por la glosa
				car.validate();
				// A glosa must be unique only within the same idCarac, and the check runs before
				// any id is taken.
				if (existsRow(sn, "SELECT glosa FROM ValorCaracProdPos WHERE idCarac=? AND glosa=?", car.idCarac, car.glosa))
					throw new AppException("YA EXISTE un valor con esa GLOSA en la misma Característica. No se puede agregar.");

				// insertar en la BD
				int id = insertValue(sn, car);

				DbHelper.commit(sn);
				return id;
			} catch (Exception ex) {
				throw DbHelper.handleError(sn, ex);
			}
		}

		/**
		 * Expects an open write transaction on sn. It sets car.id and car.nItem on the caller's
		 * object, inserts the row and then its links, and returns the new id.
		 */
		static int insertValue(DbSession sn, CharacteristicValue car) throws SQLException, AppException {
			// asignar nuevo id
			car.id = DbHelper.nextId(sn, "ValorCaracProdPos");

			// verificar nItem
			if (car.nItem <= 0)
				car.nItem = DbHelper.nextValue(sn, "ValorCaracProdPos", "nItem", "WHERE idCarac=" + car.idCarac);
			else {
				// mover una adelante en nItem los de mayor N item
				DataTable dt = DbHelper.query(sn, "SELECT id, nItem FROM ValorCaracProdPos WHERE idCarac=" + car.idCarac + " AND nItem>=" + car.nItem + " ORDER BY nItem");
				// A requested position above every existing nItem finds no rows and is rejected as
				// stale data. Only nItem<=0 appends at the end.
				if (dt.rowCount() == 0)
					throw new AppException("Usted está trabajando con información no actualizada, por favor repita operación desde el principio.");

				// (de mayor a menor)
				for (int i = dt.rowCount() - 1; i >= 0; i--)
					DbHelper.execute(sn, "UPDATE ValorCaracProdPos SET nItem=nItem+1 WHERE id=" + dt.getInt(i, 0));
				// The shift loop runs from the highest nItem down, so no two rows share an nItem
				// at any step. The new value takes the smallest nItem read before the shift.
				// Example: existing 1,2,4,5 with 3 requested selects 4 and 5, which become 5 and
				// 6, and the new value gets 4.
				car.nItem = dt.getInt(0, 1);
			}

			// insertar en BD
			String sql = "INSERT INTO ValorCaracProdPos (id, glosa, idCarac, nItem, inactivo) " + "VALUES (?, ?, ?, ?, ?)";
			executeUpdate(sn, sql, car.id, car.glosa, car.idCarac, car.nItem, car.inactivo);

			// inserta los valores incluidos en ValorCaracProdPosInc
			for (int i = 0; i < car.incluidos.size(); i++) {
				int id = car.incluidos.get(i);

				// Each included id must still exist and belong to the same characteristic. Either
				// failure throws after the value row was already inserted in this transaction.
				CharacteristicValue car1 = CharacteristicValueDao.loadValue(sn, id);
				if (car1 == null)
					throw new AppException("YA NO EXISTE una característica incluida seleccionada. Por favor repita la operación desde el principio.");
				// si la caracteristica cambio de la que se estaba editando
				if (car1.idCarac != car.idCarac)
					throw new AppException("YA NO EXISTE una característica incluida seleccionada. Por favor repita la operación desde el principio.");

				sql = "INSERT INTO ValorCaracProdPosInc (idValorPadre, idValorInc) VALUES (" + car.id + "," + id + ")";
				DbHelper.execute(sn, sql);
			}

			return car.id;
		}

		// renombrar un valor de una caracteristica
		public void renameValue(DbSession sn, int idCarac, int idValor, String nombre) throws AppException {
			try {
				DbHelper.beginTransaction(sn);

				Permisos.check(sn, 0);

				// verificar
				nombre = Util.clean(nombre);

				// revisar si existe y si pertenece a la caracteristica
				CharacteristicValue car = loadValue(sn, idValor);
				// A value found under another characteristic is rejected like a missing one.
				if (car == null || car.idCarac != idCarac)
					throw AppException.invalidData();
				// existencia
				if (existsRow(sn, "SELECT id FROM ValorCaracProdPos WHERE glosa=? AND idCarac=? AND id<>?", nombre, car.idCarac, car.id))
					throw new AppException("YA EXISTE otro registro con esa GLOSA en la misma Característica. No se puede modificar.");

				// modificar en BD
				String sql = "UPDATE ValorCaracProdPos SET glosa=? " + "WHERE id=?";
				executeUpdate(sn, sql, nombre, car.id);

				DbHelper.commit(sn);
			} catch (Exception ex) {
				throw DbHelper.handleError(sn, ex);
			}
		}

		// reordenar
		public void reorderValues(DbSession sn, int idCarac, Vector ids) throws AppException {
			try {
				DbHelper.beginTransaction(sn);

				Permisos.check(sn, 0);

				// verificar
				Caracteristica car = ProductFeatureService.loadFeature(sn, idCarac);
				// Characteristics with selectionType 1 are rejected for reordering.
				if (car == null || car.selectionType == 1)
					throw AppException.invalidData();

				// verificar que la cantidad de ids coincida con la de valores
				DataTable dt = DbHelper.query(sn, "SELECT id FROM ValorCaracProdPos WHERE idCarac=" + idCarac);
				// The count has no inactivo filter, so ids must cover inactive values too.
				if (dt.rowCount() != ids.size())
					throw AppException.invalidData();

				// reordenar
				for (int i = 0; i < ids.size(); i++) {
					int id = (Integer) ids.get(i);

					CharacteristicValue car1 = loadValue(sn, id);
					if (car1 == null || car1.idCarac != idCarac)
						throw AppException.invalidData();
					// Each position i becomes nItem i+1, and elements must be Integer objects. For
					// example, ids [12, 7, 9] give 12 nItem 1, 7 nItem 2 and 9 nItem 3.
					DbHelper.execute(sn, "UPDATE ValorCaracProdPos SET nItem=" + (i + 1) + " WHERE id=" + id);
				}

				DbHelper.commit(sn);
			} catch (Exception ex) {
				throw DbHelper.handleError(sn, ex);
			}
		}

		// reemplazar los valores incluidos en un valor
		public void setIncludedValues(DbSession sn, int idCarac, int idValor, Vector incluidos) throws AppException {
			try {
				DbHelper.beginTransaction(sn);
				Permisos.check(sn, 0);

				// verificar
				CharacteristicValue car = loadValue(sn, idValor);
				if (car == null || car.idCarac != idCarac)
					throw AppException.invalidData();

				Caracteristica carac = ProductFeatureService.loadFeature(sn, idCarac);
				if (carac.selectionType == 1)
					throw AppException.invalidData();

				// inserta los valores incluidos en ValorCaracProdPosInc
				DbHelper.execute(sn, "DELETE FROM ValorCaracProdPosInc WHERE idValorPadre=" + idValor);
				for (int i = 0; i < incluidos.size(); i++) {
					int id = (Integer) incluidos.get(i);
					DbHelper.execute(sn, "INSERT INTO ValorCaracProdPosInc (idValorPadre, idValorInc) VALUES (" + idValor + "," + id + ")");
				}

				DbHelper.commit(sn);
			} catch (Exception ex) {
				throw DbHelper.handleError(sn, ex);
			}
		}

		// eliminar un valor de una caracteristica
		public void deleteValue(DbSession sn, int id) throws AppException {
			try {
				DbHelper.beginTransaction(sn);

				Permisos.check(sn, 0);
				// Rows in ValorCaracProd pointing at the value are removed before the value row
				// itself.
				DbHelper.execute(sn, "DELETE FROM ValorCaracProd WHERE idValor=" + id);
				DbHelper.execute(sn, "DELETE FROM ValorCaracProdPos WHERE id=" + id);

				DbHelper.commit(sn);
			} catch (Exception ex) {
				throw DbHelper.handleError(sn, ex);
			}
		}

		/**
		 * Binds params to positions 1..n. An Integer goes to setInt, and every other argument is
		 * cast to String. The statement is returned open, and existsRow and executeUpdate close
		 * it.
		 */
		private static PreparedStatement prepare(DbSession sn, String sql, Object... params) throws SQLException {
			PreparedStatement ps = DbHelper.getConnection(sn).prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				if (params[i] instanceof Integer)
					ps.setInt(i + 1, (Integer) params[i]);
				else
					ps.setString(i + 1, (String) params[i]);
			}
			return ps;
		}

		/**
		 * True when the query yields at least one row; only the first row is fetched.
		 */
		private static boolean existsRow(DbSession sn, String sql, Object... params) throws SQLException {
			PreparedStatement ps = prepare(sn, sql, params);
			try {
				return ps.executeQuery().next();
			} finally {
				ps.close();
			}
		}

		private static void executeUpdate(DbSession sn, String sql, Object... params) throws SQLException {
			PreparedStatement ps = prepare(sn, sql, params);
			try {
				ps.executeUpdate();
			} finally {
				ps.close();
			}
		}
}
