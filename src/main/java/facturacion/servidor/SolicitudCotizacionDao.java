/*
 * Reads and writes quotation requests stored across three tables: a SolicitudCot header row,
 * DetalleSC line rows keyed by NDoc and NItem, and ImpDetSC tax rows for each line. Each header is
 * also tied through idDoc to a document record, which DteImporter registers, updates, renumbers or
 * removes. Every public method opens a session or a transaction, calls Permisos.verificar and
 * applies the same two-level rule: 5700 allows any date, while 5701 alone allows only current-date
 * documents. Each public method also hands any failure to DbHelper.manejarError and throws the
 * result. Annulling or registering an annulled number leaves a minimal header row with Anulada=1,
 * so the number stays taken. The package-level helpers do the row work inside the caller's session
 * and never open, commit or close it themselves.
 */
package facturacion.servidor;

import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentType;
import facturacion.ent.ImpuestoDetalle;
import facturacion.ent.Product;
import facturacion.ent.SolicitudCot;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * Incluye las operaciones sobre solicitudes de cotizacion
 */
public class SolicitudCotizacionDao {

    /**
     * Devuelve true si la Solicitud de Cotizacion indicada EXISTE en BD
     */
    static boolean existeSolicitud (DbSession session, long numero) throws SQLException {
    	// Existence is judged by a query on Numero alone, so an annulled placeholder row counts as
    	// an existing request too.
    	return DbHelper.existe(session, "SELECT Numero FROM SolicitudCot WHERE Numero="+numero);
    }

    /**
     * Ejecuta una sentencia de actualizacion asignando los textos indicados a sus parametros.
     */
    private static void ejecutarSql (DbSession session, String sql, String[] parametros) throws SQLException {
    	// The Statement is created only to reach its Connection; the work is done by a
    	// PreparedStatement on that connection, and both are closed in finally blocks, the inner
    	// one first.
    	Statement s = DbHelper.crearStatement(session);
    	try {
    		PreparedStatement ps = s.getConnection().prepareStatement(sql);
    		try {
    			// JDBC parameters are 1-based, hence i+1. The array length must match the number
    			// of ? marks in sql. Numeric values are already concatenated into the text by the
    			// callers.
    			for (int i = 0; i < parametros.length; i++) {
    				ps.setString(i+1, parametros[i]);
    			}
    			ps.executeUpdate();
    		}
    		finally {
    			ps.close();
    		}
    	}
    	finally {
    		s.close();
    	}
    }

    /**
     * Obtencion de una solicitud de cotizacion solicitada por el usuario.
     */
    public SolicitudCot getSolicitud (DbSession session, long numero) throws AppException {
    	try {
    		// Opens the session read-only, checks permission, loads, then closes. A missing number
    		// makes loadSolicitud return null, and that null is returned to the caller rather than
    		// thrown.
    		DbHelper.abrirSoloLectura(session);
    		Permisos.verificar(session, 0);
    		SolicitudCot sc = loadSolicitud(session, numero);
    		DbHelper.cerrar(session);
    		return sc;
    	} 
    	catch (Exception e) {
			// Any failure, including a permission refusal, goes to manejarError, and the exception
			// it returns is what the caller sees.
			throw DbHelper.manejarError(session, e);
    	}
    }

    /**
     * Obtencion del encabezado de una solicitud de cotización solicitada por el usuario.
     */    
    public SolicitudCot getSolicitudEncabezado (DbSession session, long numero) throws AppException {
    	try {	
    		DbHelper.abrirSoloLectura(session);
    		Permisos.verificar(session, 0);
    		// Same flow as getSolicitud, but no line or tax queries run, so detalles is left as
    		// the SolicitudCot constructor set it.
    		SolicitudCot sc = loadEncabezado(session, numero);
    		DbHelper.cerrar(session);
    		return sc;
    	} 
    	catch (Exception e) {
			throw DbHelper.manejarError(session, e);
    	}
    }

    /**
     * Devuelve la solicitud de cotizacion con los detalles asociados cuyo correlativo es igual
     * al indicado. Si la solicitud de cotizacion NO EXISTE devuelve null.
     */
    static SolicitudCot loadSolicitud (DbSession session, long numero) throws SQLException {
		// The header query runs first, so a missing number stops before any line or tax query;
		// detalles is then replaced wholesale by the loaded vector.
		SolicitudCot sc = loadEncabezado(session, numero);
    	if (sc == null) {
    		return null;
    	}
        sc.detalles = loadDetalles(session, numero);
        return sc;
    }

    /**
     * Carga el encabezado de una solicitud de cotizacion desde la base de datos. 
     * Si la solicitud de cotizacion NO EXISTE en la base de datos, se devuelve null.
     * No carga el listado de detalles.
     */
    static SolicitudCot loadEncabezado (DbSession session, long numero) throws SQLException {
    	SolicitudCot sc = new SolicitudCot();
    	Statement s = DbHelper.crearStatement(session);
        // Only the first row is read, on the expectation that Numero is unique. When no row is
        // found the statement is closed before null is returned.
        ResultSet rs = s.executeQuery("SELECT * FROM SolicitudCot WHERE Numero="+numero);
        if (!rs.next()) {
        	s.close();
        	return null;
        }
        // numero is copied from the argument, not read from the result set.
        sc.numero = numero;
        sc.idProveedor = rs.getInt("IdProveedor");
        sc.fechaEmision = DateValue.leer(rs, "FechaEmision");

        sc.idDoc = rs.getInt("idDoc");
		sc.anulada = rs.getInt("anulada");

        // totales and receptor are written into directly, so SolicitudCot must already hold both
        // objects. getBigDecimal yields null for a SQL NULL column.
        sc.totales.descuento = rs.getBigDecimal("Descuento");
        sc.totales.recargo = rs.getBigDecimal("Recargo");
        sc.totales.neto = rs.getBigDecimal("Neto");
        sc.totales.exento = rs.getBigDecimal("Exento");
        sc.totales.iva = rs.getBigDecimal("Iva");
        sc.totales.impAdic = rs.getBigDecimal("ImpAdic");
        sc.totales.monto = rs.getBigDecimal("Monto");
		sc.totales.porcIva = rs.getBigDecimal("PorcIva");

        sc.receptor.rut = rs.getString("RE_rut");
        sc.receptor.nombre = rs.getString("RE_nombre");
        sc.receptor.direccion = rs.getString("RE_direccion");
        sc.receptor.comuna = rs.getString("RE_comuna");
        sc.receptor.ciudad = rs.getString("RE_ciudad");
        sc.receptor.fono = rs.getString("RE_fono");
        sc.receptor.fax = rs.getString("RE_fax");
        sc.receptor.contacto = rs.getString("RE_contacto");
        sc.receptor.emailContacto = rs.getString("RE_emailContacto");
        sc.receptor.fonoContacto = rs.getString("RE_fonoContacto");
        sc.receptor.departamento = rs.getString("RE_departamento");

        sc.comentario = rs.getString("Comentario");
        sc.condicionPago = rs.getString("CondicionPago");
		// getInt yields 0 for a SQL NULL column. This is how the idBodega=NULL written by
		// modificarSolicitud comes back as 0.
		sc.diasPago = rs.getInt("diasPago");
        sc.condicionEntrega = rs.getString("CondicionEntrega");
        sc.fechaEntrega = DateValue.leer(rs, "FechaEntrega");
		sc.entregaInmediata = rs.getInt("entregaInmediata");
		sc.lugarEntrega = rs.getString("LugarEntrega");
		sc.idCentroCosto = rs.getInt("idCentroCosto");
		sc.montosBrutos = rs.getInt("montosBrutos");
		sc.nombreObra = rs.getString("nombreObra");
		sc.codigoObra = rs.getString("codigoObra");
		sc.idBodega = rs.getInt("idBodega");
		sc.nombreBodega = rs.getString("nombreBodega");
		sc.codigoBodega = rs.getString("codigoBodega");
        sc.nOrdenCompra = rs.getInt("nOrdenCompra");
		sc.conColCodigo = rs.getInt("conColCodigo");
		sc.conColCodigoProv = rs.getInt("conColCodigoProv");
		sc.tipoMoneda = rs.getInt("tipoMoneda");
		// Under JDBC, closing the Statement also closes its ResultSet.
		s.close();
        return sc;
    }

    /**
     * Carga en un vector los detalles de una solicitud de cotizacion indicada
     */
    static Vector loadDetalles (DbSession session, long nDoc) throws SQLException {
        // Returns an empty vector, never null, when the request has no lines; lines come back in
        // NItem order.
        Vector detalles = new Vector();
    	Statement s = DbHelper.crearStatement(session);
        ResultSet rs = s.executeQuery("SELECT * FROM DetalleSC WHERE nDoc="+nDoc+" ORDER BY NItem");
        while (rs.next()) {
            DetalleDocumento detalle = new DetalleDocumento();
            detalle.nDoc = nDoc;
            detalle.nItem = rs.getInt("NItem");
            detalle.cantidad = rs.getBigDecimal("Cantidad");
            detalle.idProducto = rs.getInt("IdProducto");
            detalle.codigo = rs.getString("Codigo");
			detalle.codigoProv = rs.getString("CodigoProv");
            detalle.unidad = rs.getString("Unidad");
            detalle.descripcion = rs.getString("Descripcion");
            detalle.precio = rs.getBigDecimal("Precio");
			detalle.precioEnPorc = rs.getBigDecimal("PrecioEnPorc");
			detalle.precioSobreQue = rs.getInt("PrecioSobreQue");
			detalle.porcDescuento = rs.getBigDecimal("PorcDescuento");
			detalle.montoDescuento = rs.getBigDecimal("MontoDescuento");
			detalle.drEnPesos = rs.getInt("drEnPesos");
            detalle.precioTotal = rs.getBigDecimal("PrecioTotal");
            detalle.infoImpuestos.exento = rs.getInt("Exento");
			detalle.tipo = rs.getInt("Tipo");
			detalle.precioBruto = rs.getBigDecimal("PrecioBruto");
			detalle.precioNEX = rs.getBigDecimal("PrecioNEX");
			detalle.precioTotalBruto = rs.getBigDecimal("PrecioTotalBruto");
			detalle.precioTotalNEX = rs.getBigDecimal("PrecioTotalNEX");
			// Se cargan los impuestos relacionados del detalle
			Statement s2 = DbHelper.crearStatement(session);
			// One extra query per line fetches that line's taxes while the outer ResultSet is
			// still open, so a request with 20 lines issues 21 queries. The inner statement is
			// closed before moving on to the next line.
			ResultSet rs2 = s2.executeQuery("SELECT * FROM ImpDetSC WHERE NDoc="+nDoc+" AND NItem="+detalle.nItem);
			while (rs2.next()) {
				ImpuestoDetalle impuesto = new ImpuestoDetalle();
				impuesto.idImpuesto = rs2.getInt("IdImpuesto");
				impuesto.codigoSII = rs2.getString("CodigoSII");
				impuesto.nombre = rs2.getString("Nombre");
				impuesto.porcentaje = rs2.getBigDecimal("Porcentaje");
				// Taxes are appended to the list that infoImpuestos already holds, so a new
				// DetalleDocumento must provide that list.
				detalle.infoImpuestos.impuestos.add(impuesto);
			}
			s2.close();
            detalles.add(detalle);
        }
        s.close();
        return detalles;
    }
    
	/**
	 * Modifica una solicitud de cotizacion existente en la base de datos
	 */
    public void modificarSolicitud (DbSession session, SolicitudCot sc) throws AppException {

    	try {
    		// Everything below runs in one transaction, which confirmarTransaccion closes at the
    		// end.
    		DbHelper.iniciarTransaccion(session);
    		Permisos.verificar(session, 0);
    		sc.normalizar();

    		// Only the stored header is loaded. It proves the row still exists, supplies idDoc for
    		// the document record and gives the stored emission date for the permission rule.
    		SolicitudCot scActual = SolicitudCotizacionDao.loadEncabezado(session, sc.numero);
    		if (scActual == null) {
    			throw new AppException("La Solicitud de Cotización "+sc.numero+" YA NO EXISTE.");
    		}

    		// Acts as a concurrency guard: if the stored idDoc or anulada differ from the copy the
    		// caller edited, the update is refused. For example, a request annulled in the
    		// meantime now has anulada 1.
    		if (scActual.idDoc != sc.idDoc ||
    			scActual.anulada != sc.anulada) {
    			throw AppException.documentoModificado();
    		}

    		// Holders of 5700 skip the date rule, and holders of neither permission are refused.
    		// Holders of only 5701 may edit only when both the stored and the new emission dates
    		// are today's date, so neither an old request nor a back-dated edit passes.
    		if (!Permisos.tiene(session, 5700)) {
    			if (!Permisos.tiene(session, 5701)) {
    				throw new AppException("No tiene permiso para modificar solicitudes de cotización.");
    			}
    			else {
    				if (!DateFormatter.esFechaActual(scActual.fechaEmision) || !DateFormatter.esFechaActual(sc.fechaEmision)) {
    	    			throw new AppException("No tiene permiso para modificar solicitudes de cotización de fecha no actual.");
    	    		}
    			}
    		}

			// The linked document record receives the new date and total before the header
			// changes, inside the same transaction.
			DteImporter.actualizarDocumento(session, scActual.idDoc, sc.fechaEmision, sc.totales.monto);

    		// The twelve free-text fields are bound to the ? marks in array order, while numbers
    		// and the date are concatenated. IdProveedor, tipoMoneda, RE_rut, RE_nombre and the
    		// address fields are not in this update, so they keep their stored values.
    		ejecutarSql(session, 
				"UPDATE SolicitudCot SET FechaEmision='"+DateFormatter.formatoSql(sc.fechaEmision)+
				"',Recargo="+sc.totales.recargo+",Descuento="+sc.totales.descuento+",Neto="+sc.totales.neto+
				",Exento="+sc.totales.exento+",Iva="+sc.totales.iva+
				",ImpAdic="+sc.totales.impAdic+",Monto="+sc.totales.monto+
				",nombreObra=?,codigoObra=?"+
				",nombreBodega=?,codigoBodega=?"+
				",condicionPago=?,diasPago="+sc.diasPago+
				",entregaInmediata="+sc.entregaInmediata+
				",RE_contacto=?,RE_emailContacto=?,RE_fonoContacto=?,RE_departamento=?"+
				",CondicionEntrega=?,LugarEntrega=?,Comentario=?"+
				",PorcIva="+sc.totales.porcIva+",IdCentroCosto="+sc.idCentroCosto+
				",MontosBrutos="+sc.montosBrutos+
				",conColCodigo="+sc.conColCodigo+
				",conColCodigoProv="+sc.conColCodigoProv+
				" WHERE Numero="+sc.numero,
				new String[] {sc.nombreObra, sc.codigoObra, sc.nombreBodega, sc.codigoBodega,
					sc.condicionPago, sc.receptor.contacto, sc.receptor.emailContacto,
					sc.receptor.fonoContacto, sc.receptor.departamento, sc.condicionEntrega,
					sc.lugarEntrega, sc.comentario});
    		
    		// The delivery date gets its own statement, so a null date clears the column to NULL
    		// instead of leaving the old value.
    		if (sc.fechaEntrega != null) {
    			DbHelper.ejecutar(session, "UPDATE SolicitudCot SET FechaEntrega="+"'"+
    					DateFormatter.formatoSql(sc.fechaEntrega)+"' WHERE Numero="+sc.numero);
    		}
    		else {
    			DbHelper.ejecutar(session, "UPDATE SolicitudCot SET FechaEntrega=NULL WHERE Numero="+sc.numero);
    		}
    		
    		// An idBodega of 0 means no warehouse and is stored as NULL; loadEncabezado reads that
    		// NULL back as 0.
    		if (sc.idBodega != 0) {
    			DbHelper.ejecutar(session, "UPDATE SolicitudCot SET idBodega="+sc.idBodega+" WHERE Numero="+sc.numero);
		}
		else {
			DbHelper.ejecutar(session, "UPDATE SolicitudCot SET idBodega=NULL WHERE Numero="+sc.numero);
		}

    		// Lines are replaced, not merged: tax rows are deleted first, then line rows, and both
    		// are reinserted from sc.getDetalles().
    		DbHelper.ejecutar(session, "DELETE FROM ImpDetSC WHERE NDoc="+sc.numero);
    		DbHelper.ejecutar(session, "DELETE FROM DetalleSC WHERE NDoc="+sc.numero);

    		// NItem comes from the list position, not from detalle.nItem. A list of three lines is
    		// stored as items 1, 2 and 3, whatever numbers they carried.
    		for (int i = 0; i < sc.getDetalles().size(); i++) {
    			DetalleDocumento detalle = (DetalleDocumento) sc.getDetalles().get(i);
    			ejecutarSql(session, "INSERT INTO DetalleSC (NDoc, NItem, Cantidad, IdProducto, Codigo, "+
      				"CodigoProv, Unidad, Descripcion, Precio, PrecioEnPorc, PrecioSobreQue, "+
      				"PorcDescuento, MontoDescuento, drEnPesos, PrecioTotal, Exento, Tipo, PrecioBruto, PrecioNEX, " +
      				"PrecioTotalBruto, PrecioTotalNEX" +
      				") VALUES ("+
      				sc.numero+","+(i+1)+","+detalle.cantidad+","+detalle.idProducto+",?,?,"+
      				"?,?,"+detalle.precio+","+detalle.precioEnPorc+","+
      				detalle.precioSobreQue+","+detalle.porcDescuento+","+
      				detalle.montoDescuento+","+detalle.drEnPesos+","+detalle.precioTotal+","+detalle.infoImpuestos.exento+","+detalle.tipo+","
      				+detalle.precioBruto+","+detalle.precioNEX+","+
      				detalle.precioTotalBruto+","+detalle.precioTotalNEX+
      				")",
      				new String[] {detalle.codigo, detalle.codigoProv, detalle.unidad, detalle.descripcion});
      			// Insertamos los impuestos por detalle.
      			for (int j = 0; j < detalle.infoImpuestos.impuestos.size(); j++) {
      				ImpuestoDetalle impuesto = (ImpuestoDetalle) detalle.infoImpuestos.impuestos.get(j);
      				// Each tax row reuses its line's i+1 item number, the key that loadDetalles
      				// uses to attach taxes back to lines.
      				ejecutarSql(session, "INSERT INTO ImpDetSC (NDoc, NItem, IdImpuesto, CodigoSII, "+
      					"Nombre, Porcentaje) VALUES ("+sc.numero+", "+(i+1)+
      					", "+impuesto.idImpuesto+
					", ?, ?"+
					", "+impuesto.porcentaje+")",
					new String[] {impuesto.codigoSII, impuesto.nombre});
      			}
    		}

    		DbHelper.confirmarTransaccion(session);
    	} 
    	catch(Exception e) {
    		throw DbHelper.manejarError(session, e);
    	}
    }
    
	/**
	 * Eliminación de una solicitud de cotización del sistema.
	 */
    public void eliminarSolicitud (DbSession session, long numero) throws AppException {
    	try {	
    		DbHelper.iniciarTransaccion(session);
    		Permisos.verificar(session, 0);

            // Only the emission date is read here, which is enough for the permission rule;
            // deleteCascade loads the full request later.
            DateValue fechaEmision;
			Statement s = DbHelper.crearStatement(session);
            ResultSet rs = s.executeQuery("SELECT FechaEmision FROM SolicitudCot WHERE Numero="+numero);
            if (rs.next()) {
            	fechaEmision = DateValue.leer(rs, "FechaEmision");
            }
            else {
            	s.close();
            	throw new AppException("La Solicitud de Cotización "+numero+" YA NO EXISTE.");
            }
            s.close();
            
    		if (!Permisos.tiene(session, 5700)) {
    			if (!Permisos.tiene(session, 5701)) {
    				throw new AppException("No tiene permiso para eliminar solicitudes de cotización");
    			}
    			else {
    				// A holder of only 5701 may delete a request only when its stored emission
    				// date is today.
    				if (!DateFormatter.esFechaActual(fechaEmision)) {
    	    			throw new AppException("No tiene permiso para eliminar solicitudes de cotización de fecha no actual.");
    	    		}
    			}
    		}
    		
    		deleteCascade(session, numero);
    		DbHelper.confirmarTransaccion(session);
    	} 
    	catch (Exception e) {
			throw DbHelper.manejarError(session, e);
    	}
    }

	/**
	 * Removes a request and everything tied to it, inside the caller's transaction.
	 */
	static void deleteCascade (DbSession session, long numero)
		throws AppException, SQLException {

		// The full request is loaded before any delete because its idDoc is still needed once the
		// header row is gone. Every caller in this class confirms the number exists before
		// calling.
		SolicitudCot scEliminada = SolicitudCotizacionDao.loadSolicitud(session, 
			numero);
		
		// Rows go child-first: taxes, then lines, then the header, with the document record
		// removed last.
		DbHelper.ejecutar(session, "DELETE FROM ImpDetSC WHERE nDoc="+numero);
		DbHelper.ejecutar(session, "DELETE FROM DetalleSC WHERE nDoc="+numero);
		DbHelper.ejecutar(session, "DELETE FROM SolicitudCot WHERE Numero="+numero);

		DteImporter.eliminarDocumento(session, scEliminada.idDoc);
	}

    /**
     * Ingreso de una solicitud de cotizacion al sistema.
     */
    public long registrarSolicitud (DbSession session, SolicitudCot sc, boolean modificarExistente) 
    	throws AppException {

    	try {	
    		DbHelper.iniciarTransaccion(session);
    		Permisos.verificar(session, 0);

    		sc.normalizar();
    		
    		// Si ya existe una solicitud con el mismo idOp se devuelve su numero.
			if (sc.idOp > 0) {
				// The lookup returns the first match and commits a transaction that has written
				// nothing. An idOp of 0 or less skips the lookup entirely.
				DataTable data = 
					DbHelper.consultar(session, "SELECT numero FROM SolicitudCot WHERE "+
						"idOp="+sc.idOp);
				if (data.getRowCount() > 0) {
					long numero = data.getLong(0, 0);
					DbHelper.confirmarTransaccion(session);
					return numero;
				}
			}
			
    		// When modificarExistente is false, a fresh number is chosen. Otherwise sc.numero must
    		// name a stored request, which is rebuilt from scratch under that same number.
    		if (!modificarExistente) {
    			sc.numero = 
    				DbHelper.siguienteNumero(session, "SolicitudCot", "Numero");
    			// The next free number is raised to at least the configured starting folio and
    			// then aligned to the folio step.
    			int iniFolio = CodigoSecuencia.loadIniFolioSC(session);
    			int incFolio = CodigoSecuencia.loadIncFolioSC(session);
    			// If the starting folio is at or above the next number, the folio itself is used:
    			// iniFolio 500 with a next number of 42 gives 500. With an increment of 1, the
    			// next number is kept as is.
    			if (iniFolio >= sc.numero) {
    				sc.numero = iniFolio;
    			}
    			else if (incFolio != 1) {
    				// Snaps up to the series iniFolio, iniFolio+incFolio, and so on. With iniFolio
    				// 100, incFolio 5 and next number 113, integer division gives 100+(13/5)*5 =
    				// 110, and the loop raises it to 115. A number already on the series, such as
    				// 110, stays 110.
    				long n = iniFolio+(((sc.numero-iniFolio)/incFolio)*incFolio);
    				while (n < sc.numero) {
    					n += incFolio;
    				}
    				sc.numero = n;
    			}
    			insertSolicitudRows(session, sc);
			}
    		else {
    			SolicitudCot scExistente = 
    				SolicitudCotizacionDao.loadSolicitud(session, sc.numero);
    			if (scExistente != null) {
    				// The stored rows and document record are removed, and insertSolicitudRows
    				// registers a new document record for the rebuilt request.
    				deleteCascade(session, sc.numero);
    				insertSolicitudRows(session, sc);
    			}
    			else {
    				throw new AppException("YA NO EXISTE la Solicitud de Cotización "+
    						"N°"+sc.numero+".");
    			}
    		}

    		// The permission rule runs only after the rows are written and is judged on the
    		// incoming emission date; a refusal throws inside the open transaction and goes to
    		// manejarError.
    		if (!Permisos.tiene(session, 5700)) {
    			if (!Permisos.tiene(session, 5701)) {
    				throw new AppException("No tiene permiso para registrar solicitudes de cotización.");
    			}
    			else {
    				if (!DateFormatter.esFechaActual(sc.fechaEmision)) {
    	    			throw new AppException("No tiene permiso para registrar solicitudes de cotización de fecha no actual.");
    	    		}
    			}
    		}

    		DbHelper.confirmarTransaccion(session);
    		
    		// Returns the number actually used, which can differ from the one the caller sent.
    		return sc.numero;
    	} 
    	catch (Exception e) {
			throw DbHelper.manejarError(session, e);
    	}
    }

	/**
	 * Writes a complete request under sc.numero and expects no rows to exist for it yet; callers
	 * either pick a new number or run deleteCascade first.
	 */
	static void insertSolicitudRows (DbSession session, SolicitudCot sc) 
		throws SQLException {
		
		// Se registra el documento de la solicitud de cotizacion.
		int idDoc = DteImporter.registrarDocumento(session, sc.numero, DocumentType.SOLICITUD_COTIZACION,
			sc.idProveedor, sc.fechaEmision, sc.totales.monto);

		// The document is registered first because its idDoc is stored in the header. The nineteen
		// ? marks take the receptor texts, then the condition and comment texts, then the work and
		// warehouse texts, in array order; reordering either side shifts values into the wrong
		// columns.
		ejecutarSql(session, "INSERT INTO SolicitudCot (Numero, FechaEmision, IdProveedor, Recargo, "+
			"Descuento, Neto, Exento, Iva, ImpAdic, Monto, RE_rut, RE_nombre, RE_direccion, "+
			"RE_comuna, RE_ciudad, RE_fono, RE_fax, RE_contacto, RE_emailContacto, "+
			"RE_fonoContacto, RE_departamento, CondicionPago, diasPago,"+
			"CondicionEntrega, LugarEntrega, Comentario, PorcIva, IdCentroCosto, MontosBrutos," +
			" nombreObra, codigoObra, nombreBodega, codigoBodega, entregaInmediata, conColCodigo,"+
			" conColCodigoProv, tipoMoneda, idOp, idDoc"+
			") VALUES ("+sc.numero+",'"+DateFormatter.formatoSql(sc.fechaEmision)+"',"+sc.idProveedor+","+sc.totales.recargo+","+ 
			sc.totales.descuento+","+sc.totales.neto+","+sc.totales.exento+","+sc.totales.iva+","+sc.totales.impAdic+","+sc.totales.monto+", "+
			"?, ?, ?, ?, "+
			"?, ?, ?, "+
			"?, ?, ?, ?"+
			", ?, "+sc.diasPago+", ?, ?, ?, "+
			sc.totales.porcIva+", "+sc.idCentroCosto+", "+sc.montosBrutos+", ?, ?"+
			", ?, ?, "+sc.entregaInmediata+","+
			sc.conColCodigo+","+sc.conColCodigoProv+","+
			sc.tipoMoneda+","+
			sc.idOp+","+idDoc+")",
			new String[] {sc.receptor.rut, sc.receptor.nombre, sc.receptor.direccion, sc.receptor.comuna,
				sc.receptor.ciudad, sc.receptor.fono, sc.receptor.fax,
				sc.receptor.contacto, sc.receptor.emailContacto, sc.receptor.fonoContacto, sc.receptor.departamento,
				sc.condicionPago, sc.condicionEntrega, sc.lugarEntrega, sc.comentario,
				sc.nombreObra, sc.codigoObra, sc.nombreBodega, sc.codigoBodega});

		// FechaEntrega and IdBodega are left out of the insert column list. They are set
		// afterwards only when present, so a null date or an idBodega of 0 leaves the column
		// unwritten.
		if (sc.fechaEntrega != null) {
			DbHelper.ejecutar(session, "UPDATE SolicitudCot SET FechaEntrega="+"'"+
				DateFormatter.formatoSql(sc.fechaEntrega)+"' WHERE Numero="+sc.numero);
		}
		
		if (sc.idBodega != 0) {
			DbHelper.ejecutar(session, "UPDATE SolicitudCot SET IdBodega="+sc.idBodega+
				" WHERE Numero="+sc.numero);
		}
		
   		// Lines and their taxes are numbered 1 to n from list order, as in modificarSolicitud.
   		for (int i = 0; i < sc.getDetalles().size(); i++) {
   			DetalleDocumento detalle = (DetalleDocumento) sc.getDetalles().get(i);
   			ejecutarSql(session, "INSERT INTO DetalleSC (NDoc, NItem, Cantidad, IdProducto, Codigo, "+
      			"CodigoProv, Unidad, Descripcion, Precio, PrecioEnPorc, PrecioSobreQue, "+
      			"PorcDescuento, MontoDescuento, drEnPesos, PrecioTotal, Exento, Tipo, PrecioBruto, PrecioNEX, " +
      			"PrecioTotalBruto, PrecioTotalNEX) "+
      			"VALUES ("+
      			sc.numero+","+(i+1)+","+detalle.cantidad+","+detalle.idProducto+",?,?"+
      			",?,?,"+detalle.precio+","+detalle.precioEnPorc+
      			","+detalle.precioSobreQue+","+detalle.porcDescuento+","+detalle.montoDescuento+","+detalle.drEnPesos+","+detalle.precioTotal+","+
      			detalle.infoImpuestos.exento+","+detalle.tipo+","+detalle.precioBruto+","+detalle.precioNEX+","+
      			detalle.precioTotalBruto+","+detalle.precioTotalNEX+
      			")",
      			new String[] {detalle.codigo, detalle.codigoProv, detalle.unidad, detalle.descripcion});
      			// Insertamos los impuestos por detalle.
      			for (int j = 0; j < detalle.infoImpuestos.impuestos.size(); j++) {
      				ImpuestoDetalle impuesto = (ImpuestoDetalle) detalle.infoImpuestos.impuestos.get(j);
      				ejecutarSql(session, "INSERT INTO ImpDetSC (NDoc, NItem, IdImpuesto, CodigoSII, "+
      					"Nombre, Porcentaje) VALUES ("+sc.numero+", "+(i+1)+
					", "+impuesto.idImpuesto+
					", ?, ?"+
					", "+impuesto.porcentaje+")",
					new String[] {impuesto.codigoSII, impuesto.nombre});
      			}
    		}
	}

    /**
     * Emision de Solicitud de Cotizacion ANULADA.
     */
    public void registrarSolicitudAnulada (DbSession session, long numero, DateValue fecha) 
    	throws AppException	{
    	
    	try {	
    		// Opens the session without a transaction.
    		DbHelper.abrir(session);
    		Permisos.verificar(session, 0);

    		// The date rule uses the given fecha, since no stored request exists yet.
    		if (!Permisos.tiene(session, 5700)) {
    			if (!Permisos.tiene(session, 5701)) {
    				throw new AppException("No tiene permiso para registrar solicitudes de cotización.");
    			}
    			else {
    				if (!DateFormatter.esFechaActual(fecha)) {
    	    			throw new AppException("No tiene permiso para registrar solicitudes de cotización de fecha no actual.");
    	    		}
    			}
    		}

    		// Refuses a number already present, annulled or not, so a placeholder never lands on
    		// an existing request.
    		if (DbHelper.existe(session, "SELECT * FROM SolicitudCot WHERE Numero="+numero)) {
    			throw new AppException("YA EXISTE una Solicitud de Cotización N°"+numero+
      				" registrada.");
    		}

    		insertAnuladaRows(session, numero, fecha);
    		DbHelper.cerrar(session);
    	} 
    	catch (Exception e) {
			throw DbHelper.manejarError(session, e);
    	}
    }

	static void insertAnuladaRows (DbSession session, long numero, DateValue fecha)
		throws SQLException {

		// The annulled document record is registered with 0 as the provider and 0L as the amount.
		int idDoc = DteImporter.registrarDocumentoAnulado(session, numero, DocumentType.SOLICITUD_COTIZACION, 0, 
			fecha, 0L);

		// The header holds only the number, idDoc, the date and Anulada=1; every other column is
		// left unwritten.
		DbHelper.ejecutar(session, "INSERT INTO SolicitudCot (Numero, idDoc, FechaEmision, Anulada) "+
			"VALUES ("+numero+","+idDoc+",'"+DateFormatter.formatoSql(fecha)+"', 1)");
	}

    /**
     * Anulación del documento.
     */
    public void anularSolicitud (DbSession session, long numero) throws AppException {
    	
    	try {	
    		DbHelper.iniciarTransaccion(session);
    		Permisos.verificar(session, 0);

    		// The full request is loaded to confirm it exists, read its anulada flag and keep its
    		// emission date for the placeholder.
    		SolicitudCot sc = SolicitudCotizacionDao.loadSolicitud(session, numero);

    		if (sc == null) {
    			throw new AppException("YA NO EXISTE la solicitud de cotización indicada.");
    		}

    		if (sc.anulada == 1) {
    			throw new AppException("La solicitud de cotización indicada YA ESTABA "+
    					"anulada.");
    		}

    		if (!Permisos.tiene(session, 5700)) {
    			if (!Permisos.tiene(session, 5701)) {
    				throw new AppException("No tiene permiso para anular solicitudes de cotización.");
    			}
    			else {
    				if (!DateFormatter.esFechaActual(sc.fechaEmision)) {
    	    			throw new AppException("No tiene permiso para anular solicitudes de cotización de fecha no actual.");
    	    		}
    			}
    		}

    		// Annulling replaces the request: lines, taxes, header and document record are
    		// removed, then a placeholder with the same number and emission date is inserted.
    		deleteCascade(session, numero);

    		insertAnuladaRows(session, numero, sc.fechaEmision);

    		DbHelper.confirmarTransaccion(session);
    	} 
    	catch (Exception e) {
			throw DbHelper.manejarError(session, e);
    	}
    }

    /**
     * Modifica el numero de la solicitud de cotizacion.
     */
    public void cambiarNumeroSolicitud (DbSession session, long numero, int numeroNuevo) throws AppException {

    	try {	
    		DbHelper.iniciarTransaccion(session);
    		Permisos.verificar(session, 0);
    		
    		// The old request must exist and must pass the date rule on its stored emission date.
    		SolicitudCot sc = SolicitudCotizacionDao.loadSolicitud(session, numero);

			if (sc == null) {
				throw new AppException("YA NO EXISTE Solicitud de Cotización N° "+numero);
			}

    		if (!Permisos.tiene(session, 5700)) {
    			if (!Permisos.tiene(session, 5701)) {
    				throw new AppException("No tiene permiso para modificar solicitudes de cotización.");
    			}
    			else {
    				if (!DateFormatter.esFechaActual(sc.fechaEmision)) {
    	    			throw new AppException("No tiene permiso para modificar solicitudes de cotización de fecha no actual.");
    	    		}
    			}
    		}

			// existeSolicitud also counts annulled placeholders, so a number held by one cannot be
			// taken.
			if (SolicitudCotizacionDao.existeSolicitud(session, numeroNuevo)) {
				throw new AppException("YA EXISTE una Solicitud de Cotización registrada con el "+
    				"número "+numeroNuevo);
			}

			// The header row, its detail and tax rows, and the document record are renumbered here.
			DbHelper.ejecutar(session, "UPDATE SolicitudCot SET Numero="+numeroNuevo+
				" WHERE Numero="+numero);
			// Line and tax rows get the same pair of numbers as bound arguments, keeping their
			// NDoc equal to the header's new Numero.
			DbHelper.execute(session, "UPDATE DetalleSC SET NDoc=? WHERE NDoc=?", numeroNuevo, numero);
			DbHelper.execute(session, "UPDATE ImpDetSC SET NDoc=? WHERE NDoc=?", numeroNuevo, numero);

			// idDoc was read before the updates, and the header update leaves idDoc untouched, so
			// it still names the same record.
			DteImporter.cambiarNumeroDocumento(session, sc.idDoc, numeroNuevo, DocumentType.SOLICITUD_COTIZACION);
    		
    		DbHelper.confirmarTransaccion(session);
    	} 
    	catch (Exception e) {
			throw DbHelper.manejarError(session, e);
    	}
    }

	/**
	 * Cambia el producto de un detalle y, si se indica, cambia la descripcion
	 * por la del nuevo producto.
	 */
	public void cambiarProductoDetalle (DbSession session, DetalleDocumento detalle, 
			int idProdNuevo, boolean cambiarDescripcion) throws AppException {
	  
    	try {
    		DbHelper.abrir(session);
    		Permisos.verificar(session, 0);
    		// Only nDoc and nItem of detalle are used, to locate the row; none of its other fields
    		// are written.
    		detalle.normalizar();

    		DateValue fechaEmision;
			// Only the header's emission date is read, for the permission rule; a missing header
			// stops the call here.
			Statement s = DbHelper.crearStatement(session);
            ResultSet rs = s.executeQuery("SELECT FechaEmision FROM SolicitudCot WHERE "+
            		"Numero="+detalle.nDoc);
            if (rs.next()) {
            	fechaEmision = DateValue.leer(rs, "FechaEmision");
            }
            else {
            	s.close();
            	throw new AppException("YA NO EXISTE la Solicitud de Cotización.");
            }
            s.close();
            
    		if (!Permisos.tiene(session, 5700)) {
    			if (!Permisos.tiene(session, 5701)) {
    				throw new AppException("No tiene permiso para modificar solicitudes de cotización.");
    			}
    			else {
    				if (!DateFormatter.esFechaActual(fechaEmision)) {
    	    			throw new AppException("No tiene permiso para modificar solicitudes de cotización de fecha no actual.");
    	    		}
    			}
    		}

        	// The new product must exist; its description is used only when cambiarDescripcion is
        	// true.
        	Product producto = ProductoDao.readProducto(session, idProdNuevo);
        	if (producto == null) {
        		throw new AppException("El producto indicado YA NO EXISTE");
        	}
        	
    		// Only IdProducto, and optionally Descripcion, change, while Codigo, Unidad and the
    		// prices keep their stored values. Without a description change, parametros stays
    		// empty and ejecutarSql binds nothing.
    		String query = "UPDATE DetalleSC SET IdProducto="+idProdNuevo;
    		String[] parametros = new String[0];
    		if (cambiarDescripcion) {
    			query += ", Descripcion=?";
    			parametros = new String[] {producto.descripcion};
    		}
    		query += " WHERE NDoc="+detalle.nDoc+" AND NItem="+detalle.nItem;
    	
    		ejecutarSql(session, query, parametros);
    		DbHelper.cerrar(session);
    	} 
    	catch (Exception e) {
			throw DbHelper.manejarError(session, e);
    	}
	}
}
