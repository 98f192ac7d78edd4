/*
 * Stores and reads work orders in two tables: one header row per order in OrdenTrabajoOrv, and
 * detail rows in DetalleOTOrv linked to it by NDoc. Each public method opens a read or a
 * transaction on the DbSession, runs Permisos.check, does its SQL work, then ends the read or
 * commits. Any exception is passed through DbHelper.toAppException. The static helpers (exists,
 * readOrder, insertRows, deleteRows, insertAnnulled) do not begin or commit anything, so they
 * depend on the caller having opened the session. An annulled order is a header row holding only
 * Numero, FechaEmision and Anulada=1.
 */
package facturacion.servidor;

import facturacion.ent.DetalleDocumento;
import facturacion.ent.WorkOrder;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import reutil.AppException;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;

public class WorkOrderDao {

	/**
	 * True when any header row with number n is present, whether annulled or not; annul and
	 * renumber use this to refuse a number that is already taken.
	 */
	static boolean exists(DbSession s, long n) throws SQLException {
		return DbHelper.hasRows(s, "SELECT Numero FROM OrdenTrabajoOrv WHERE Numero=" + n);
	}

	/**
	 * Returns one more than the largest stored number, for example 58 when the highest order is
	 * 57. On an empty table MAX yields SQL NULL, JDBC getInt maps that to 0, and the result is 1.
	 */
	public int nextNumero(DbSession s) throws AppException {
		try {
			DbHelper.beginRead(s);
			Permisos.check(s, 0);

			int number = 1;
			Statement st = DbHelper.getConnection(s).createStatement();
			ResultSet rs = st.executeQuery("SELECT MAX(Numero) FROM OrdenTrabajoOrv");
			if (rs.next())
				number = rs.getInt(1) + 1;
			st.close();
			DbHelper.endRead(s);
			return number;
		} catch (Exception e) {
			throw DbHelper.toAppException(s, e);
		}
	}

	/**
	 * Returns null rather than throwing when no header row has that number, because readOrder
	 * returns null in that case.
	 */
	public WorkOrder findOrder(DbSession s, long orderNumber) throws AppException {
		try {
			DbHelper.beginRead(s);
			Permisos.check(s, 0);
			WorkOrder w = readOrder(s, orderNumber);
			DbHelper.endRead(s);
			return w;
		} catch (Exception e) {
			throw DbHelper.toAppException(s, e);
		}
	}

	/**
	 * Builds a WorkOrder from the header row and then from its detail rows, taken in NItem order.
	 * It returns null when the header is absent. The details are looked up with the number read
	 * from the row, not with the argument.
	 */
	static WorkOrder readOrder(DbSession s, long orderNumber) throws SQLException {
		Statement st = DbHelper.getConnection(s).createStatement();
		ResultSet rs = st.executeQuery("SELECT * FROM OrdenTrabajoOrv WHERE numero=" + orderNumber);
		if (!rs.next()) {
			st.close();
			return null;
		}

		WorkOrder o = new WorkOrder();
		o.number = rs.getInt("numero");
		o.clientId = rs.getInt("idCliente");
		o.issueDate = DateValue.fromResultSet(rs, "fechaEmision");
		// These five totals are read with getLong, so they come back as BigDecimals with no
		// fractional part; porcIva further down is read with getBigDecimal and keeps its decimals.
		o.totals.net = new BigDecimal(rs.getLong("neto"));
		o.totals.exempt = new BigDecimal(rs.getLong("exento"));
		o.totals.vat = new BigDecimal(rs.getLong("iva"));
		o.totals.additionalTax = new BigDecimal(rs.getLong("impAdic"));
		o.totals.amount = new BigDecimal(rs.getLong("monto"));
		o.annulled = rs.getInt("anulada");
		o.purchaseOrder = rs.getString("ordenCompra");
		o.despachoA = rs.getString("despachoA");
		o.cotizacion = rs.getString("cotizacion");
		o.comment = rs.getString("comentario");
		o.commentWithTitle = rs.getInt("comentarioConTitulo");
		o.reference = rs.getString("referencia");
		o.totals.vatPercent = rs.getBigDecimal("porcIva");
		o.status = rs.getInt("estado");

		o.receiver.rut = rs.getString("RE_rut");
		o.receiver.name = rs.getString("RE_nombre");
		o.receiver.address = rs.getString("RE_direccion");
		o.receiver.commune = rs.getString("RE_comuna");
		o.receiver.city = rs.getString("RE_ciudad");
		o.receiver.phone = rs.getString("RE_fono");
		o.receiver.fax = rs.getString("RE_fax");
		o.receiver.contact = rs.getString("RE_contacto");
		o.receiver.contactEmail = rs.getString("RE_emailContacto");
		o.receiver.contactPhone = rs.getString("RE_fonoContacto");

		o.paymentCondition = rs.getString("PA_condicionPago");
		o.paymentForm = rs.getInt("PA_formaPago");
		o.paymentMethod = rs.getString("PA_medioPago");
		o.paymentTermsCode = rs.getString("PA_codigoTerminosPago");
		o.paymentTermsDescription = rs.getString("PA_descripcionTerminosPago");
		o.paymentDays = rs.getInt("PA_diasPago");

		o.deliveryDate = DateValue.fromResultSet(rs, "fechaEntrega");
		o.deliveryPlace = rs.getString("lugarEntrega");
		o.deliveryCondition = rs.getString("condicionEntrega");
		o.immediateDelivery = rs.getInt("entregaInmediata");
		o.diasValidez = rs.getInt("diasValidez");

		// A second Statement is used for the detail query; st is closed only after both result
		// sets are done.
		Statement pst = DbHelper.getConnection(s).createStatement();
		ResultSet details = pst.executeQuery("SELECT * FROM DetalleOTOrv WHERE nDoc=" + o.number + " ORDER BY NItem");
		while (details.next()) {
			DetalleDocumento d = new DetalleDocumento();
			d.nDoc = details.getInt("nDoc");
			d.nItem = details.getInt("nItem");
			d.cantidad = details.getBigDecimal("cantidad");
			d.kilos = details.getBigDecimal("kilos");
			d.codigo = details.getString("codigo");
			d.descripcion = details.getString("descripcion");
			d.idProducto = details.getInt("idProducto");
			o.detalles.add(d);
		}
		pst.close();
		st.close();
		return o;
	}

	/**
	 * Rewrites an existing order. idCliente, anulada and the receiver's rut, name, address,
	 * commune, city, phone and fax are not in the SET list, so those stored values stay unchanged.
	 * Only the three contact fields of the receiver are written.
	 */
	public void update(DbSession s, WorkOrder o) throws AppException {
		try {
			DbHelper.beginTransaction(s);
			Permisos.check(s, 0);

			// Rounding is applied before the SQL is built, so the stored totals are the rounded
			// ones.
			o.applyRounding();

			// The previous row is read only to confirm the order still exists; none of its values
			// are used afterwards.
			WorkOrder prev = readOrder(s, o.number);
			if (prev == null)
				throw new AppException("La orden de trabajo referenciada ya no existe.");

			StringBuilder sql = new StringBuilder("UPDATE OrdenTrabajoOrv SET ");
			sql.append("fechaEmision=").append(SqlFormat.date(o.issueDate));
			sql.append(", ").append("neto=").append(o.totals.net);
			sql.append(", exento=").append(o.totals.exempt);
			sql.append(", ").append("iva=").append(o.totals.vat);
			sql.append(", impAdic=").append(o.totals.additionalTax);
			sql.append(", ").append("monto=").append(o.totals.amount);
			sql.append(", estado=").append(o.status);
			sql.append(", ").append("ordenCompra=?");
			sql.append(", despachoA=?");
			sql.append(", ").append("cotizacion=?");
			sql.append(", ").append("comentario=?");
			sql.append(", comentarioConTitulo=").append(o.commentWithTitle);
			sql.append(",referencia=?");
			sql.append(", porcIva=").append(o.totals.vatPercent);
			sql.append(", ").append("RE_contacto=?");
			sql.append(", ").append("RE_emailContacto=?");
			sql.append(", ").append("RE_fonoContacto=?");
			sql.append(", ").append("PA_condicionPago=?");
			sql.append(", ").append("PA_formaPago=").append(o.paymentForm);
			sql.append(", PA_medioPago=?");
			sql.append(", ").append("PA_codigoTerminosPago=?");
			sql.append(", PA_descripcionTerminosPago=?");
			sql.append(", ").append("PA_diasPago=").append(o.paymentDays);
			sql.append(", fechaEntrega=").append(SqlFormat.date(o.deliveryDate));
			sql.append(", ").append("lugarEntrega=?");
			sql.append(", condicionEntrega=?");
			sql.append(", ").append("entregaInmediata=").append(o.immediateDelivery);
			sql.append(", diasValidez=").append(o.diasValidez);
			sql.append(" ");
			sql.append("WHERE numero=").append(o.number);
			PreparedStatement ps = DbHelper.getConnection(s).prepareStatement(sql.toString());
			// The 14 setString calls must follow the order of the 14 '?' placeholders in the SET
			// list, from ordenCompra through condicionEntrega. Adding or moving a column needs the
			// same change in both places.
			int p = 1;
			ps.setString(p++, o.purchaseOrder);
			ps.setString(p++, o.despachoA);
			ps.setString(p++, o.cotizacion);
			ps.setString(p++, o.comment);
			ps.setString(p++, o.reference);
			ps.setString(p++, o.receiver.contact);
			ps.setString(p++, o.receiver.contactEmail);
			ps.setString(p++, o.receiver.contactPhone);
			ps.setString(p++, o.paymentCondition);
			ps.setString(p++, o.paymentMethod);
			ps.setString(p++, o.paymentTermsCode);
			ps.setString(p++, o.paymentTermsDescription);
			ps.setString(p++, o.deliveryPlace);
			ps.setString(p++, o.deliveryCondition);
			ps.executeUpdate();
			ps.close();

			// Each detail updates the row with the same NDoc and NItem. An item with no matching
			// row changes nothing and is not inserted, and stored items missing from the list are
			// not deleted. Only Cantidad, Kilos and Descripcion are written; codigo and idProducto
			// are not.
			for (int idx = 0; idx < o.getDetalles().size(); idx++) {
				DetalleDocumento d = (DetalleDocumento) o.getDetalles().get(idx);

				String detailSql = "UPDATE DetalleOTOrv SET Cantidad=" + d.cantidad + ", Kilos=" + d.kilos + ", ";
				detailSql += "Descripcion=? ";
				detailSql += "WHERE NDoc=" + o.number + " AND NItem=" + d.nItem;
				PreparedStatement dps = DbHelper.getConnection(s).prepareStatement(detailSql);
				dps.setString(1, d.descripcion);
				dps.executeUpdate();
				dps.close();
			}

			DbHelper.commit(s);
		} catch (Exception e) {
			throw DbHelper.toAppException(s, e);
		}
	}

	/**
	 * Fails with an AppException if the order is gone; otherwise its detail rows and header are
	 * removed in one transaction.
	 */
	public void delete(DbSession s, int orderNumber) throws AppException {
		try {
			DbHelper.beginTransaction(s);
			Permisos.check(s, 0);
			WorkOrder prevOrder;
			prevOrder = readOrder(s, orderNumber);
			if (prevOrder == null)
				throw new AppException("La orden de trabajo referenciada ya no existe.");
			deleteRows(s, orderNumber);
			DbHelper.commit(s);
		} catch (Exception e) {
			throw DbHelper.toAppException(s, e);
		}
	}

	/**
	 * Details are removed before the header. No existence check is made here, so a missing number
	 * simply deletes zero rows.
	 */
	static void deleteRows(DbSession s, int orderNumber) throws SQLException {
		DbHelper.execute(s, "DELETE FROM DetalleOTOrv WHERE NDoc=" + orderNumber);
		DbHelper.execute(s, "DELETE FROM OrdenTrabajoOrv WHERE Numero=" + orderNumber);
	}

	/**
	 * Rounds the totals, refuses a number that already has a header row, then writes the header
	 * and details in one transaction.
	 */
	public void insert(DbSession s, WorkOrder o) throws AppException {
		try {
			DbHelper.beginTransaction(s);
			Permisos.check(s, 0);

			o.applyRounding();

			// verifica que no exista mismo numero
			if (DbHelper.hasRows(s,"SELECT Numero FROM OrdenTrabajoOrv WHERE Numero=" + o.number))
				throw new AppException("Ya existe Orden de Trabajo registrada con NÚMERO " + o.number);

			insertRows(s, o);

			DbHelper.commit(s);
		} catch (Exception e) {
			throw DbHelper.toAppException(s, e);
		}

	}

	/**
	 * Calls prepareInsert on the order before reading any of its fields. The header row is written
	 * with numeric and date values placed straight into the SQL and all text fields bound as 21
	 * parameters. Each detail is then inserted and the order number is returned as an int.
	 */
	static int insertRows(DbSession s, WorkOrder o) throws SQLException {
		String sql;
		StringBuilder buf;

		o.prepareInsert();
		buf = new StringBuilder("INSERT INTO OrdenTrabajoOrv ");
		buf.append("(numero, idCliente, fechaEmision, neto, exento, iva, impAdic, monto, ");
		buf.append("ordenCompra, despachoA, cotizacion, comentario, comentarioConTitulo, ");
		buf.append("referencia, porcIva, estado, RE_rut, RE_nombre, RE_direccion, ");
		buf.append("RE_comuna, RE_ciudad, RE_fono, RE_fax, ");
		buf.append("RE_contacto, RE_emailContacto, RE_fonoContacto, ");
		buf.append("PA_condicionPago, PA_formaPago, PA_medioPago, PA_codigoTerminosPago, ");
		buf.append("PA_descripcionTerminosPago, PA_diasPago, fechaEntrega, lugarEntrega, ");
		buf.append("condicionEntrega, entregaInmediata, diasValidez) VALUES (");
		buf.append(o.number).append(", ");
		buf.append(SqlFormat.id((long) o.clientId)).append(", ");
		buf.append(SqlFormat.date(o.issueDate)).append(", ");
		buf.append(o.totals.net).append(", ");
		buf.append(o.totals.exempt).append(", ");
		buf.append(o.totals.vat).append(", ");
		buf.append(o.totals.additionalTax).append(", ");
		buf.append(o.totals.amount).append(", ");
		// The '?' placeholders here and below must line up with the 21 setString calls, which
		// start with purchaseOrder and end with deliveryCondition.
		buf.append("?").append(", ");
		buf.append("?, ");
		buf.append("?, ");
		buf.append("?").append(", ");
		buf.append(o.commentWithTitle).append(", ");
		buf.append("?, ");
		buf.append(o.totals.vatPercent).append(", ");
		buf.append(o.status).append(", ");

		// Ten placeholders for the receiver columns, from RE_rut through RE_fonoContacto, bound in
		// that column order.
		buf.append("?, ");
		buf.append("?").append(", ");
		buf.append("?, ");
		buf.append("?, ");
		buf.append("?").append(", ");
		buf.append("?, ");
		buf.append("?, ");
		buf.append("?").append(", ");
		buf.append("?, ");
		buf.append("?").append(", ");

		buf.append("?, ");
		buf.append(o.paymentForm).append(", ");
		buf.append("?, ");
		buf.append("?").append(", ");
		buf.append("?, ");
		buf.append(o.paymentDays).append(", ");
		buf.append(SqlFormat.date(o.deliveryDate)).append(", ");
		buf.append("?, ");
		buf.append("?, ");
		buf.append(o.immediateDelivery).append(", ");
		buf.append(o.diasValidez);
		buf.append(")");

		sql = buf.toString();
		PreparedStatement ps = DbHelper.getConnection(s).prepareStatement(sql);
		int p = 1;
		ps.setString(p++, o.purchaseOrder);
		ps.setString(p++, o.despachoA);
		ps.setString(p++, o.cotizacion);
		ps.setString(p++, o.comment);
		ps.setString(p++, o.reference);
		ps.setString(p++, o.receiver.rut);
		ps.setString(p++, o.receiver.name);
		ps.setString(p++, o.receiver.address);
		ps.setString(p++, o.receiver.commune);
		ps.setString(p++, o.receiver.city);
		ps.setString(p++, o.receiver.phone);
		ps.setString(p++, o.receiver.fax);
		ps.setString(p++, o.receiver.contact);
		ps.setString(p++, o.receiver.contactEmail);
		ps.setString(p++, o.receiver.contactPhone);
		ps.setString(p++, o.paymentCondition);
		ps.setString(p++, o.paymentMethod);
		ps.setString(p++, o.paymentTermsCode);
		ps.setString(p++, o.paymentTermsDescription);
		ps.setString(p++, o.deliveryPlace);
		ps.setString(p++, o.deliveryCondition);
		ps.executeUpdate();
		ps.close();

		// Each detail gets its own INSERT with its quantity, kilos and product id placed in the
		// SQL; only codigo and descripcion are bound as parameters.
		for (int i = 0; i < o.getDetalles().size(); i++) {
			DetalleDocumento d = (DetalleDocumento) o.getDetalles().get(i);
			sql = "INSERT INTO DetalleOTOrv (nDoc, nItem, cantidad, ";
			sql += "kilos, codigo, descripcion, idProducto) ";
			// Detail rows are keyed by d.nDoc, not o.number, so each detail must carry the header
			// number by this point.
			sql += "VALUES (" + d.nDoc + ", " + d.nItem + ", ";
			sql += d.cantidad + ", " + d.kilos + ", ";
			sql += "?, ?, " + d.idProducto + ")";
			PreparedStatement dps = DbHelper.getConnection(s).prepareStatement(sql);
			dps.setString(1, d.codigo);
			dps.setString(2, d.descripcion);
			dps.executeUpdate();
			dps.close();
		}
		return (int) o.number;
	}

	/**
	 * Records a number as annulled without an order ever having existed. It refuses any number
	 * that already has a header row, even an annulled one.
	 */
	public void annul(DbSession s, int orderNumber, DateValue fecha) throws AppException {
		try {
			DbHelper.beginTransaction(s);
			Permisos.check(s, 0);
			if (exists(s, orderNumber))
				throw new AppException("Ya existe una orden de trabajo número " + orderNumber + ". "
						+ "No puede anularla desde este módulo.");
			insertAnnulled(s, orderNumber, fecha);
			DbHelper.commit(s);
		} catch (Exception e) {
			throw DbHelper.toAppException(s, e);
		}
	}

	/**
	 * Writes only Numero, FechaEmision and Anulada=1, so every other column takes the table's
	 * default. The date is formatted by DateFormatter and quoted in the SQL.
	 */
	static void insertAnnulled(DbSession s, int n, DateValue when) throws SQLException {
		String sql = "INSERT INTO OrdenTrabajoOrv (Numero, FechaEmision, Anulada) "
				+ "VALUES (" + n + ", '" + DateFormatter.format(when) + "', 1)";
		DbHelper.execute(s, sql);
	}

	/**
	 * Removes only a header row whose Anulada is 1, so a live order with that number makes this
	 * fail. Detail rows are not touched.
	 */
	public void deleteAnnulled(DbSession s, int orderNumber) throws AppException {
		try {
			DbHelper.beginTransaction(s);
			Permisos.check(s, 0);

			String sql = "SELECT * FROM OrdenTrabajoOrv WHERE ";
			sql += "Numero=" + orderNumber + " AND Anulada=1";
			if (DbHelper.queryRows(s, sql).size() == 0)
				throw new AppException("NO EXISTE Orden de Trabajo nula de número " + orderNumber);
			DbHelper.execute(s, "DELETE FROM OrdenTrabajoOrv WHERE Numero=" + orderNumber);
			DbHelper.commit(s);
		} catch (Exception e) {
			throw DbHelper.toAppException(s, e);
		}
	}

	/**
	 * Turns a live order into an annulled one with the same number and issue date. The date must
	 * be read before deleteRows removes the row, and the annulled header is inserted after the
	 * delete, so the number is never held by two rows.
	 */
	public void annulOrder(DbSession s, int orderNumber) throws AppException {
		try {
			DbHelper.beginTransaction(s);
			Permisos.check(s, 0);
			Statement st = DbHelper.getConnection(s).createStatement();
			ResultSet rs = st.executeQuery("SELECT FechaEmision FROM OrdenTrabajoOrv WHERE " + //
					"Numero=" + orderNumber + " AND Anulada=0");
			if (!rs.next()) {
				st.close();
				throw new AppException("Ya no existe orden de trabajo " + orderNumber + " que no esté anulada.");
			}
			DateValue fe = DateValue.fromResultSet(rs, "FechaEmision");
			st.close();
			deleteRows(s, orderNumber);
			insertAnnulled(s, orderNumber, fe);
			DbHelper.commit(s);
		} catch (Exception e) {
			throw DbHelper.toAppException(s, e);
		}
	}

	/**
	 * Moves the header and its details from fromNum to toNum, provided toNum is free. fromNum is
	 * not checked, so a missing source updates zero rows. The detail update binds toNum then
	 * fromNum, in the order of its two placeholders.
	 */
	public void renumber(DbSession s, long toNum, long fromNum) throws AppException {
		try {
			DbHelper.beginUpdate(s);
			Permisos.check(s, 0);
			if (exists(s, toNum))
				throw new AppException("Ya hay una orden de trabajo registrada con el número " + toNum);
			String sql = "UPDATE OrdenTrabajoOrv SET Numero=" + toNum + " WHERE Numero=" + fromNum;
			DbHelper.execute(s, sql);
			DbHelper.execute(s, "UPDATE DetalleOTOrv SET NDoc=? WHERE NDoc=?", toNum, fromNum);
			DbHelper.endRead(s);
		} catch (Exception e) {
			throw DbHelper.toAppException(s, e);
		}
	}
}
