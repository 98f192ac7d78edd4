/*
 * Manages a client's delivery places in LugarEntregaCliente. Public methods wrap static helpers in
 * a DbHelper section with a permission 0 check and rethrow failures through wrapException. The
 * writers keep one rule per client: at most one place has DespachoAqui=1 and at most one has
 * FacturacionAqui=1. Before writing a row that sets either flag, they clear that flag on all of
 * the client's rows. Listing joins Comuna to show the comuna name. Deletion is refused while a
 * Cotizacion or NotaVenta still refers to the place.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.DeliveryPlace;
import facturacion.ent.DocumentType;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class DeliveryPlaceService {

	/**
	 * Validation runs before any row is touched. The returned id is also written into
	 * deliveryPlace.id.
	 */
	public int create(DbSession s, DeliveryPlace deliveryPlace) throws AppException {
        try {
        	DbHelper.beginWrite(s);
        	Permisos.check(s, 0);

        	deliveryPlace.validate();

            int id = insert(s, deliveryPlace);

        	DbHelper.commitWrite(s);
        	return id;
        } catch (Exception ex) {
        	throw DbHelper.wrapException(s, ex);
        }
	}

	/**
	 * Clearing must come before the INSERT, otherwise it would also clear the new row. Example:
	 * client 7 has place A with DespachoAqui=1 and place B with 0. Inserting C with despachoAqui=1
	 * first sets A and B to 0, then inserts C with 1, leaving only C marked.
	 */
	static int insert(DbSession s, DeliveryPlace e) throws java.sql.SQLException {
        e.id = DbHelper.nextId(s, "LugarEntregaCliente");
        // si el nuevo tiene DespachoAqui activado, desactivar para los demás.
        if (e.despachoAqui == 1) {
        	DbHelper.execute(s, 
        		"UPDATE LugarEntregaCliente SET DespachoAqui=0 WHERE IdCliente="+e.idCliente);
        }
        // FacturacionAqui is handled on its own, so a row can take either flag, both or neither.
        if (e.facturacionAqui == 1) {
        	DbHelper.execute(s, 
        		"UPDATE LugarEntregaCliente SET FacturacionAqui=0 WHERE IdCliente="+e.idCliente);
        }
    	// The three text fields are bound in the order nombre, direccion, comentario. The numeric
    	// fields are written into the SQL as numbers.
    	PreparedStatement ps = DbHelper.getConnection(s).prepareStatement(
    		"INSERT INTO LugarEntregaCliente (Id, IdCliente, Nombre, " +
			"Direccion, IdComuna, Comentario, DespachoAqui, FacturacionAqui, Propio, idTipo) " +
			"VALUES ("+e.id+","+e.idCliente+",?,?,"+
			e.idComuna+",?,"+
			e.despachoAqui+","+e.facturacionAqui+","+
			e.propio+","+e.idTipo+")");
    	try {
    		ps.setString(1, e.nombre);
    		ps.setString(2, e.direccion);
    		ps.setString(3, e.comentario);
    		ps.executeUpdate();
    	} finally {
    		ps.close();
    	}
		return e.id;
	}

	public void update(DbSession s, DeliveryPlace e) throws AppException {
        try {
        	DbHelper.beginWrite(s);
        	Permisos.check(s, 0);

        	// chequea datos de Lugar Entrega
        	e.validate();

            // Validation and the row update share one write section, so nothing is committed when
            // validate throws.
            updateRow(s, e);

        	DbHelper.commitWrite(s);
        } catch (Exception ex) {
        	throw DbHelper.wrapException(s, ex);
        }
	}

	/**
	 * Clears the flags the same way insert does, including on the row being edited, which the
	 * following UPDATE then sets back. When a flag is 0 on the edited row, the other rows keep
	 * theirs. The client used is e.idCliente from the object, not the stored row.
	 */
	static void updateRow(DbSession s, DeliveryPlace e) throws java.sql.SQLException {
        if (e.despachoAqui == 1) {
        	DbHelper.execute(s, 
        		"UPDATE LugarEntregaCliente SET DespachoAqui=0 WHERE IdCliente="+e.idCliente);
        }
        if (e.facturacionAqui == 1) {
        	DbHelper.execute(s, 
        		"UPDATE LugarEntregaCliente SET FacturacionAqui=0 WHERE IdCliente="+e.idCliente);
        }
    	PreparedStatement ps = DbHelper.getConnection(s).prepareStatement(
        		"UPDATE LugarEntregaCliente SET nombre=?"+
                        ",Direccion=?"+
                        ", IdComuna="+e.idComuna+
                        ", Comentario=?"+
                        ", DespachoAqui="+e.despachoAqui+
                        ", FacturacionAqui="+e.facturacionAqui+
                        ", Propio="+e.propio+
                        ", idTipo="+e.idTipo+
                        " WHERE Id="+e.id);
    	try {
    		ps.setString(1, e.nombre);
    		ps.setString(2, e.direccion);
    		ps.setString(3, e.comentario);
    		ps.executeUpdate();
    	} finally {
    		ps.close();
    	}
	}

	public DataTable listByClient(DbSession s, int clienteId, int estado) throws AppException {
        try {
        	DbHelper.beginRead(s);
        	Permisos.check(s, 0);
        	
        	DataTable r = queryByClient(s, clienteId, estado);
        	
        	DbHelper.endRead(s);
        	return r;
        } catch (Exception ex) {
        	throw DbHelper.wrapException(s, ex);
        }
	}

	/**
	 * The inner join with Comuna leaves out places whose IdComuna matches no Comuna row. estado
	 * filters on Inactivo, and any value other than ACTIVE or INACTIVE returns every place of the
	 * client.
	 */
	static DataTable queryByClient(DbSession s, int clienteId, int estado) throws java.sql.SQLException {
		ResultSet rs;
		DataTable r;
        Statement stmt;
        Vector row;
        String q;
        // Each row built below holds five values: the id first, then four values in this header
        // order.
        String columnas[] = {"Direcci\u00f3n", "Comuna", "Nombre", "Comentario"};
		
        r = new DataTable(columnas);
		
        stmt = DbHelper.createStatement(s);
		// Both tables have a nombre column, so the aliases B_NOMBRE and A_NOMBRE are needed to
		// read the comuna name and the place name separately.
		q = "SELECT a.id, a.direccion, b.nombre AS B_NOMBRE, a.nombre AS A_NOMBRE, a.comentario " +
				"FROM LugarEntregaCliente a, Comuna b " +
				"WHERE a.idComuna=b.id AND a.idCliente="+clienteId+" ";
		if (estado == DocumentType.ACTIVE)
			q += "AND a.Inactivo=0 ";
		else if (estado == DocumentType.INACTIVE)
			q += "AND a.Inactivo=1 ";
		// Sorts by the place name through its alias.
		q += "ORDER BY A_NOMBRE";
		rs = stmt.executeQuery(q);
		
		while (rs.next()) {
			row = new Vector();
			row.add(rs.getInt("id"));
			row.add(rs.getString("direccion"));
			row.add(rs.getString("B_NOMBRE"));
			row.add(rs.getString("A_NOMBRE"));
			row.add(rs.getString("comentario"));
			r.addRow(row);
		}
		// Column 0, the id added to each row ahead of the headers, is marked as the key under the
		// name "Id".
		r.setKeyColumn(0, "Id");
		stmt.close();
		return r;
	}

	public DeliveryPlace find(DbSession s, int deliveryPlaceId) throws AppException {
        try {
        	DbHelper.beginRead(s);
        	Permisos.check(s, 0);

            DeliveryPlace r = findById(s, deliveryPlaceId);

        	DbHelper.endRead(s);
        	return r;
        } catch (Exception e) {
        	throw DbHelper.wrapException(s, e);
        }
	}

	/**
	 * Uses the same inner join as the listing, so a place whose comuna is missing comes back null,
	 * just like an unknown id.
	 */
	static DeliveryPlace findById(DbSession s, int id) throws java.sql.SQLException {
		ResultSet rs;
		Statement stmt;
		DeliveryPlace e;
		
		stmt = DbHelper.createStatement(s);
		rs = stmt.executeQuery("SELECT a.*, b.Nombre AS Comuna FROM LugarEntregaCliente a, Comuna b "+
				"WHERE a.IdComuna=b.Id AND a.Id="+id);
		if (!rs.next()) {
			stmt.close();
			return null;
		}
		e = new DeliveryPlace();
		e.id = id;
		e.idCliente = rs.getInt("IdCliente");
		e.nombre = rs.getString("Nombre");
		e.direccion = rs.getString("Direccion");
		e.idComuna = rs.getInt("IdComuna");
		e.comentario = rs.getString("Comentario");
		e.idTipo = rs.getInt("idTipo");
		e.propio = rs.getInt("propio");
		e.despachoAqui = rs.getInt("DespachoAqui");
		e.facturacionAqui = rs.getInt("FacturacionAqui");

		stmt.close();
		return e;
	}

	public String getName(DbSession s, int deliveryPlaceId) throws AppException {
        try {
        	DbHelper.beginRead(s);
        	Permisos.check(s, 0);

            String r = queryName(s, deliveryPlaceId);

        	DbHelper.endRead(s);
        	return r;
        } catch (Exception e) {
        	throw DbHelper.wrapException(s, e);
        }
	}

	/**
	 * No join here, so the name is found even when the comuna row is missing; null when the id is
	 * unknown.
	 */
	static String queryName(DbSession s, int id) throws java.sql.SQLException {
		ResultSet rs;
		Statement stmt;
		String wk;
		
		stmt = DbHelper.createStatement(s);
		rs = stmt.executeQuery("SELECT Nombre FROM LugarEntregaCliente WHERE Id="+id);
		if (!rs.next()) {
			stmt.close();
			return null;
		}
		wk = rs.getString("Nombre");
		stmt.close();
		return wk;
	}

	/**
	 * Each referencing table is checked separately, so the error message names the kind of
	 * document that still uses the place. The DELETE runs only after both checks find nothing.
	 */
	public void delete(DbSession s, int deliveryPlaceId) throws AppException {
        try {
        	DbHelper.beginTransaction(s);
        	Permisos.check(s, 0);

        	// chequea si está siendo usado
        	if (DbHelper.exists(s, 
            		"SELECT Numero FROM Cotizacion WHERE idLugarEntrega="+deliveryPlaceId)) {
            	throw new AppException("Del Lugar de Entrega se hace referencia en Cotizaci\u00f3n. No se puede eliminar.");
            }		
        	if (DbHelper.exists(s, 
            		"SELECT Numero FROM NotaVenta WHERE idLugarEntrega="+deliveryPlaceId)) {
            	throw new AppException("Del Lugar de Entrega se hace referencia en Nota Venta. No se puede eliminar.");
            }		

        	DbHelper.execute(s, "DELETE FROM LugarEntregaCliente WHERE Id="+deliveryPlaceId);
        	
        	DbHelper.endRead(s);
        } catch (Exception e) {
        	throw DbHelper.wrapException(s, e);
        }
    }

}
