/*
 * Reads and writes purchase dispatch guides, each keyed by number, type and supplier id: a GuiaC
 * header plus DetalleGC lines, header and line discounts or surcharges, taxes, retentions,
 * cost-center assignments, and links to invoices and purchase orders. Each public method opens a
 * read, lookup or transaction on the DbSession, calls Permisos.verificar, and delegates to a
 * package-level static helper. It then ends the read or commits, and hands any exception to
 * DbHelper.handleError, whose result is thrown. The static helpers never begin or commit, so they
 * run inside whatever session the caller opened. A guide's idDoc ties it to a document registry
 * row kept through DteImporter. Writes replace child rows by deleting them and inserting again;
 * text values are bound through ejecutar while numbers are concatenated into the SQL.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Vector;

import facturacion.ent.AbonoAsociado;
import facturacion.ent.AsignacionCentroCosto;
import facturacion.ent.CotizacionRef;
import facturacion.ent.CreditNoteRetention;
import facturacion.ent.DescuentoRecargo;
import facturacion.ent.DescuentoRecargoDetalle;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DetalleVD;
import facturacion.ent.DispatchGuideRef;
import facturacion.ent.DocTax;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.EntradaNote;
import facturacion.ent.GuiaDespacho;
import facturacion.ent.OrdenCompra;
import facturacion.ent.Product;
import facturacion.ent.Referencia;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.SqlTime;
import reutil.Timestamp;
import reutil.Util;

/**
 * Holds no fields; every method works only through the DbSession it receives, so the same instance
 * carries no state between calls.
 */
public class GuiaDespachoDao
{
	/**
	 * Wraps buildDocumentosTable in a read so the caller gets the related purchase documents as a
	 * display table with document abbreviation, date and number as visible columns.
	 */
	public DataTable getDocumentosAsociados(DbSession con, int idDocEntrada) throws AppException
	{
		try	{
			DbHelper.beginRead(con);
			Permisos.verificar(con, 0);
			DataTable dt = buildDocumentosTable(con, idDocEntrada);
			DbHelper.endRead(con);
			return dt;
		}
		catch (Exception ex) {
			throw DbHelper.handleError(con, ex);
		}
	}
	
	/**
	 * Builds one row per DocumentRef returned by DteImporter.getRelatedPurchaseDocs, first as four
	 * raw columns (idDoc, type, date, number), then reshapes them. An empty result still yields a
	 * table with headers and no rows.
	 */
	static DataTable buildDocumentosTable(DbSession con, int idDocEntrada) throws SQLException
	{
		Vector results = DteImporter.getRelatedPurchaseDocs(con, idDocEntrada);
		DataTable dt = new DataTable("Documentos asociados a la Guía de Despacho");
		for (int i=0; i<results.size(); i++) {
			DocumentRef docRef = (DocumentRef)results.get(i);
			dt.addRow(new Object [] {
				new Integer(docRef.idDoc),
				new Integer(docRef.tipo),
				docRef.fecha,
				new Long(docRef.numero)							
			});
		}
		// The column indexes here refer to the four-column layout, so the raw numeric type is
		// saved as a hidden value before column 0 is moved out as the row key; after
		// extractKeyColumn the type sits in column 0.
		dt.copyToHidden(1, "tipoDoc");
		dt.extractKeyColumn(0, "idDoc");
		// Runs after both the hidden copy and the key extraction: it overwrites column 0, now the
		// type, with its abbreviation, while the hidden tipoDoc keeps the number. Swapping the
		// order would store the text in the hidden column.
		for (int i=0; i<dt.rowCount(); i++)
			dt.setValue(i, 0, DocumentType.getAbreviatura(((Integer)dt.getValue(i, 0)).intValue()));
		
		// Three headers match the three columns left visible once idDoc has become the key.
		dt.setHeaders(
			new String [] {"Doc.", "Fecha", "Número"}
		);
		return dt;
	}
	
	/**
	 * Registra los descuentos y recargos modificados de la guía.
	 */
	public void actualizarDescuentosRecargos(DbSession con, long nroGuia, int tipoDocGuia, 
		int idProveedor, Vector vecDr, Vector vecDetalles) throws AppException
    {
		// The whole replacement runs in one transaction, so a stale detail found partway through
		// rolls back the deletes already issued.
		try	{
			DbHelper.beginTransaction(con);
			Permisos.verificar(con, 0);

			//Primero normalizo todo...
			for (DescuentoRecargo dr : (Vector<DescuentoRecargo>) vecDr) {
				// Each incoming object is normalized before anything is compared or written, so
				// the inserts below use the normalized values.
				dr.normalizar();
			}
			for (DetalleDocumento det : (Vector<DetalleDocumento>) vecDetalles) {
				det.normalizar();				
			}	
			// The guide is reloaded inside the transaction; its stored lines are what the incoming
			// lines are matched against, and the loaded object is later handed to the price
			// refresh.
			GuiaDespacho enBD= loadGuia(con, nroGuia, tipoDocGuia, idProveedor);
			if (enBD==null)
				throw new AppException("La guía indicada ya no existe.");										
			// All header-level and line-level discount rows of the guide are removed so the loops
			// below can write the full new set; entries missing from the incoming vectors simply
			// disappear.
			DbHelper.execute(con, 
				"DELETE FROM DRIntGC " +
				"WHERE nDoc="+nroGuia +" AND tipoDoc="+tipoDocGuia +" AND idProveedor="+ idProveedor);
			DbHelper.execute(con, 
				"DELETE FROM DRIntDetGC " +
				"WHERE nDoc="+nroGuia +" AND tipoDoc="+tipoDocGuia +" AND idProveedor="+ idProveedor);				
			
			// The in-memory guide receives the new header list too, because
			// refreshPricesFromDocument at the end works from this object, not from the database.
			enBD.setDescuentosRecargos(vecDr);
			for (int i=0; i<vecDr.size(); i++) {
				DescuentoRecargo dr= (DescuentoRecargo)vecDr.get(i);
				// Type 1 is stored with factor 1 and every other type with -1; for example a type
				// of 2 gives -1. The sign is written into the object as well as into the row.
				dr.factorDescuento= dr.tipo == 1 ? 1 : -1;
				// Header entries are renumbered by position, so three entries get nItem 1, 2 and 3
				// whatever nItem they carried; obsAdic is the only bound parameter.
				ejecutar(con, 
					"INSERT INTO DRIntGC (nDoc, tipoDoc, idProveedor, nItem, tipo, " +
					"precioEnPorc, monto, factorDescuento, idConcepto, obsAdic) VALUES (" +
					nroGuia +", "+ tipoDocGuia +", "+ idProveedor +", "+ (i+1) +", "+ dr.tipo +
					", "+ dr.precioEnPorc +", "+ dr.monto +", "+ dr.factorDescuento +", "+ dr.idConcepto +
					", ?)", dr.obsAdic);
			}
			// Incoming lines are paired with stored lines by list position, so the caller must
			// send them in the same order as loadDetalles returns them, which is nItem order.
			for (int i=0; i<vecDetalles.size(); i++) {
				DetalleDocumento det= (DetalleDocumento)vecDetalles.get(i);
				DetalleDocumento enBD_det= (DetalleDocumento)enBD.getDetalles().get(i);
				//verifico que no se haya variado la consulta...
				if (det.idProducto != enBD_det.idProducto)
					throw new AppException(  
						"Usted está trabajando con información no actualizada(detalle de guía no coincide)\n"+
						"por favor repita la operación desde el principio.");  										
				// Line-level entries get nSubItem j+1 in list order, but the line's key (nDoc,
				// tipoDoc, idProveedor, nItem) comes from the incoming detail object, not from the
				// method arguments.
				for (int j=0; j<det.descuentosRecargos.size(); j++) {
					DescuentoRecargoDetalle dr= det.descuentosRecargos.get(j);
					dr.factorDescuento= dr.tipo == 1 ? 1 : -1;
					ejecutar(con, 
						"INSERT INTO DRIntDetGC (nDoc, tipoDoc, idProveedor, nItem, nSubItem, tipo, " +
						"precioEnPorc, monto, montoEsUnit, factorDescuento, idConcepto, obsAdic) VALUES (" +
						det.nDoc +", "+ det.tipoDoc +", "+ det.idProveedor +", "+ det.nItem +", "+ (j+1) +
						", "+ dr.tipo +", "+ dr.precioEnPorc +", "+ dr.monto +", "+ dr.montoEsUnit +
						", "+ dr.factorDescuento +", "+ dr.idConcepto +", ?)", dr.obsAdic);
				}				
				// Keeps the reloaded guide in step with what was just written, so the price
				// refresh below sees the new line discounts.
				enBD.setDescuentosDetalle(enBD_det, det.descuentosRecargos);
			}
			// Must come after every insert and before the commit, so the recalculated prices use
			// the new discounts and roll back with them on failure.
			EntryVoucherService.refreshPricesFromDocument(con, enBD);
			DbHelper.commit(con);
		}			
		catch (Exception ex) {
			throw DbHelper.handleError(con, ex);
		}
    }
	
	/**
	 * Verifica si la guía de despacho indicada existe, la busca por sus llaves primarias.
	 */
	public boolean existeGuia(DbSession con, long nroGuia, int tipoDocGuia, int idProveedor) throws AppException
	{
		// Uses a lookup session rather than a read, yet closes it with endRead like the read
		// methods do.
		try	{
			DbHelper.beginLookup(con);
			Permisos.verificar(con, 0);
		
			boolean existe= queryExisteGuia(con, nroGuia, tipoDocGuia, idProveedor);
			
			DbHelper.endRead(con);
			return existe;
		}			
		catch (Exception ex) {
			throw DbHelper.handleError(con, ex);
		}
	}
	
	static boolean queryExisteGuia(DbSession con, long nroGuia, int tipoDocGuia, int idProveedor) 
		throws SQLException
	{
    	// True when a GuiaC row matches all three key parts; the same number under another type or
    	// supplier does not count.
    	return DbHelper.exists(con, "SELECT Numero FROM GuiaC WHERE Numero=" + nroGuia +
    		" AND Tipo="+ tipoDocGuia +" AND IdProveedor="+ idProveedor);
	}
    
    /**
     * Obtiene la guía de despacho, la busca por sus llaves primarias.
     */
    public GuiaDespacho getGuia(DbSession con, long nroGuia, int tipoDocGuia, 
    	int idProveedor) throws AppException
    {
		// Returns null rather than throwing when no guide matches the key.
		try	{
			DbHelper.beginRead(con);
			Permisos.verificar(con, 0);
			
			GuiaDespacho guia= loadGuia(con, nroGuia, tipoDocGuia, idProveedor);
			
			DbHelper.endRead(con);
			return guia;
		}			
		catch (Exception ex) {
			throw DbHelper.handleError(con, ex);
		}    	
    }
	
	/**
	 * Returns null when the header is missing, so callers test for null before touching the
	 * result; otherwise the detail lines are attached after the header and its child collections
	 * are loaded.
	 */
	static GuiaDespacho loadGuia(DbSession con, long nroGuia, int tipoDocGuia, 
		int idProveedor) throws SQLException
	{
		GuiaDespacho guia = loadGuiaBase(con, nroGuia, tipoDocGuia, idProveedor);  
		if (guia == null)
			return null;
        
        // Asigno los detalles...
      	guia.detalles = loadDetalles(con, nroGuia, tipoDocGuia, idProveedor);
      	
      	return guia;
	}
	
	/**
	 * Fills a new GuiaDespacho from the header row and then from five more queries: linked
	 * invoices, header discounts, taxes, retentions and references. Returns null only when the
	 * header row is absent.
	 */
	static GuiaDespacho loadGuiaBase(DbSession con, long nroGuia, int tipoDocGuia, int idProveedor) throws SQLException
	{
		GuiaDespacho guia = new GuiaDespacho();
        Statement stm = DbHelper.createStatement(con);
        ResultSet rs = stm.executeQuery(
        	"SELECT * " +
        	"FROM GuiaC " +
        	"WHERE Numero="+ nroGuia +" AND Tipo="+ tipoDocGuia +" AND IdProveedor="+idProveedor);
        // The statement is closed before the early return because nothing else will be read from
        // it.
        if (!rs.next()) {
        	stm.close();
        	return null;
        }
        // The key fields come from the arguments, not from the row; they are equal because the
        // WHERE clause matched on them.
        guia.numero = nroGuia;
        guia.tipo = tipoDocGuia;
        guia.idProveedor = idProveedor;
		guia.idDoc = rs.getInt("IdDoc");
		guia.idSucursal = rs.getInt("idSucursal");
        guia.fechaEmision = DateValue.read(rs, "FechaEmision");
        // The header amounts are read with getLong and wrapped as whole-number BigDecimals, while
        // PorcIva below is read as a BigDecimal and keeps its decimals.
        guia.totales.neto= new BigDecimal(rs.getLong("Neto"));
        guia.totales.exento= new BigDecimal(rs.getLong("Exento"));
        guia.totales.iva= new BigDecimal(rs.getLong("Iva"));
		guia.totales.impAdic= new BigDecimal(rs.getLong("ImpAdic"));
		guia.totales.monto= new BigDecimal(rs.getLong("Monto"));
		guia.atencion = rs.getString("Atencion");
		guia.comentario = rs.getString("Comentario");
		guia.condicionPago = rs.getString("CondicionPago");
		guia.despachoA = rs.getString("DespachoA");
		guia.ordenCompra = rs.getString("OrdenCompra");
		guia.totales.porcIva= rs.getBigDecimal("PorcIva");
		guia.modalidad = rs.getInt("Modalidad");
		guia.montosBrutos= rs.getInt("MontosBrutos");
		guia.facturada = rs.getInt("Facturada");
		guia.obs= rs.getString("Obs");
		guia.transporte.patente = rs.getString("TR_patente");
		guia.transporte.rutTransportista = rs.getString("TR_rutTransportista");
		guia.transporte.rutChofer = rs.getString("TR_rutChofer");
		guia.transporte.nombreChofer = rs.getString("TR_nombreChofer");
		guia.transporte.direccionOrigen = rs.getString("TR_direccionOrigen");
		guia.transporte.comunaOrigen = rs.getString("TR_comunaOrigen");
		guia.transporte.ciudadOrigen = rs.getString("TR_ciudadOrigen");
		guia.transporte.direccionDestino = rs.getString("TR_direccionDestino");
		guia.transporte.comunaDestino = rs.getString("TR_comunaDestino");
		guia.transporte.idComunaDestino = rs.getInt("TR_idComunaDestino");
		guia.transporte.ciudadDestino = rs.getString("TR_ciudadDestino");
		guia.codigoTerminosPago = rs.getString("PA_codigoTerminosPago");
		guia.descripcionTerminosPago = rs.getString("PA_descripcionTerminosPago");
		guia.diasPago = rs.getInt("PA_diasPago");
		guia.deImp = rs.getInt("deImp");
		guia.idUsuarioAgregador = rs.getString("idUsuarioAgregador");
		guia.fechaRegistro   = DateValue.read(rs, "fechaRegistro");
		guia.horaRegistro   = SqlTime.read(rs, "horaRegistro");
		// Only the result set is closed here; the same statement is reused for the invoice and
		// discount queries that follow.
		rs.close();
			                
		// Agrego la relación de la guía con la o las facturas... 
        ResultSet rs2 = stm.executeQuery(
        	"SELECT b.numero AS B_NUMERO, b.tipo AS B_TIPO, b.fechaEmision AS B_FECHAEMISION "+
        	"FROM FaGuiC a, FacturaC b " +
        	"WHERE a.idDocC=b.idDoc AND a.NDocG="+ nroGuia +" AND a.TipoDocG="+ tipoDocGuia +
        		" AND a.IdProveedorG="+ idProveedor +" "+
    		"UNION ALL "+
			"SELECT b.numero AS B_NUMERO, b.tipo AS B_TIPO, b.fechaEmision AS B_FECHAEMISION "+
        	"FROM FaGuiC a, FacturaCC b " +
        	"WHERE a.idDocC=b.idDoc AND a.NDocG="+ nroGuia +" AND a.TipoDocG="+ tipoDocGuia +
        		" AND a.IdProveedorG="+ idProveedor);
        while (rs2.next()) {
        	// Each DispatchGuideRef gets the invoice number, type and date from the row, while
        	// both supplier fields and the guide fields are filled from this guide's own key.
        	DispatchGuideRef nd = new DispatchGuideRef();
            nd.numero = rs2.getInt("B_NUMERO");
            nd.tipo = rs2.getInt("B_TIPO");
            nd.idProveedor = idProveedor;
			nd.nroGuia = nroGuia;
			nd.tipoGuia = tipoDocGuia;
			nd.idProveedorGuia = idProveedor;
            nd.fechaEmision = DateValue.read(rs2, "B_FECHAEMISION");
            guia.facturas.add(nd);                  
        }
        rs2.close();
        
        // Descuentos...
        ResultSet rs3 = stm.executeQuery(
        	"SELECT * " +
        	"FROM DRIntGC " +
        	"WHERE nDoc="+ guia.numero +" AND tipoDoc="+ guia.tipo +
        		" AND idProveedor="+ guia.idProveedor +" ORDER BY nItem");
        // Header discounts are read in nItem order, keeping the sequence in which they were
        // stored.
        while (rs3.next()) {
        	DescuentoRecargo dr= new DescuentoRecargo();
        	dr.nDoc= rs3.getInt("nDoc");
			dr.tipoDoc= rs3.getInt("tipoDoc");
			dr.idProveedor= rs3.getInt("idProveedor");
			dr.nItem= rs3.getInt("nItem");
			dr.tipo= rs3.getInt("tipo");
			dr.precioEnPorc= rs3.getBigDecimal("precioEnPorc");
			dr.monto= rs3.getBigDecimal("monto");
			dr.factorDescuento= rs3.getInt("factorDescuento");
			dr.idConcepto= rs3.getInt("idConcepto");
			dr.obsAdic= rs3.getString("obsAdic");
            guia.descuentosRecargos.add(dr);                  
        }
        // Closing the statement also closes rs3, since JDBC closes a statement's open result set
        // with it.
        stm.close();

		// Obtiene los impuestos (y los agrega a la guía):
        Statement stm4 = DbHelper.createStatement(con);
        ResultSet rs4 = stm4.executeQuery(
        	"SELECT * FROM ImpDocGC "+
        	"WHERE nDoc="+ guia.numero +" AND tipoDoc="+ guia.tipo +" AND idProveedor="+ guia.idProveedor 
        		+" ORDER BY idImpuesto");
        // Tax rows come back in idImpuesto order; the amount is read as a whole number and the
        // percentage keeps its decimals.
        while (rs4.next()) {
        	DocTax i = new DocTax();
            i.nDoc = rs4.getInt("nDoc");
 			i.tipoDoc = rs4.getInt("tipoDoc");
 			i.idProveedor = rs4.getInt("idProveedor");
			i.idImpuesto = rs4.getInt("idImpuesto");
			i.codigoSII = rs4.getString("codigoSII");
			i.monto = new BigDecimal(rs4.getLong("monto"));
			i.porcentaje= rs4.getBigDecimal("porcentaje");
			i.daCredF = rs4.getInt("daCredF");
			i.tipo = rs4.getInt("tipo");
            guia.totales.impuestos.add(i);
        }
        stm4.close();
        
        //Obtiene las retenciones de debito:
		Statement stm5 = DbHelper.createStatement(con);
		ResultSet rs5 = stm5.executeQuery(
			"SELECT * FROM RetDocGC " +
			"WHERE nDoc="+ guia.numero +" AND tipoDoc="+ guia.tipo +
				" AND idProveedor="+ guia.idProveedor +" ORDER BY idRetencion");
		// Retention rows are read in idRetencion order and added to the same totals object as the
		// taxes.
		while (rs5.next()) {
			CreditNoteRetention rt = new CreditNoteRetention(); 
			rt.nDoc= rs5.getInt("nDoc");
			rt.tipoDoc= rs5.getInt("tipoDoc");
			rt.idProveedor= rs5.getInt("idProveedor");
			rt.idRetencion= rs5.getInt("idRetencion");
			rt.codigoSII= rs5.getString("codigoSII");
			rt.monto= new BigDecimal(rs5.getLong("monto"));
			rt.porcentaje= rs5.getBigDecimal("porcentaje");
			guia.totales.retenciones.add(rt);
		}
		stm5.close();  
  
        // References are loaded last through DteImporter, using the key built by getClave from the
        // fields set above.
        guia.referencias= DteImporter.loadReferencias(con, guia.getClave());
		return guia;
	}
	
	/**
	 * Returns the lines as a Vector in NItem order; a guide with no lines gives an empty Vector,
	 * never null.
	 */
	static Vector loadDetalles(DbSession con, long nroGuia, int tipoDocGuia, int idProveedor) 
		throws SQLException
	{
		Statement stm = DbHelper.createStatement(con);
		ResultSet rs   = stm.executeQuery(
			"SELECT * " +
			"FROM DetalleGC " +
			"WHERE NDoc="+ nroGuia +" AND TipoDoc="+ tipoDocGuia +
				" AND IdProveedor="+ idProveedor +" "+
			"ORDER BY NItem");        
		
		//Cargo los detalles hasta que se acaben...
		Vector vecDet= new Vector();
        while (rs.next()) {
        	// readDetalle runs its own child queries on a separate statement, which keeps this
        	// outer result set open while the loop advances.
        	DetalleDocumento det = readDetalle(con, rs);
            vecDet.add(det);
        }
        stm.close();        
        return vecDet;
	}
	
	/**
	 * Returns null when no line has the given nItem; otherwise one fully loaded line with its
	 * cost-center and discount children.
	 */
	static DetalleDocumento loadDetalleItem(DbSession con, long nroGuia, int tipoDocGuia, 
		int idProveedor, int nItem) throws SQLException
	{
		DetalleDocumento detalle = null;
		Statement stm = DbHelper.createStatement(con);
		ResultSet rs   = stm.executeQuery(
			"SELECT * " +
			"FROM DetalleGC " +
			"WHERE NDoc="+ nroGuia +" AND TipoDoc="+ tipoDocGuia +" AND IdProveedor="+ idProveedor +" "+
				"AND nItem="+ nItem);        
		if (rs.next()) {
			detalle= readDetalle(con, rs);
			stm.close();
		}
		return detalle;
	}
	
	/**
	 * Copies the current row of a result set the caller owns and advances; this method does not
	 * move or close it.
	 */
	static DetalleDocumento readDetalle(DbSession con, ResultSet rs) throws SQLException
	{
		DetalleDocumento det= new DetalleDocumento();
		det.nDoc = rs.getInt("nDoc");
		det.tipoDoc = rs.getInt("tipoDoc");
		det.idProveedor = rs.getInt("idProveedor");
		det.nItem = rs.getInt("NItem");					
		det.cantidad = rs.getBigDecimal("Cantidad");
		det.idProducto= rs.getInt("IdProducto");
		det.codigo = rs.getString("Codigo");
		det.unidad = rs.getString("Unidad");
		det.descripcion = rs.getString("Descripcion");
		det.precio = rs.getBigDecimal("Precio");
		det.porcDescuento = rs.getBigDecimal("PorcDescuento");
		// MontoDescuento and PrecioTotal are read as whole numbers, while the unit and adjusted
		// prices keep their decimals.
		det.montoDescuento= new BigDecimal(rs.getLong("MontoDescuento"));
		det.drEnPesos = rs.getInt("drEnPesos");
		det.precioTotal= new BigDecimal(rs.getLong("PrecioTotal"));
		det.infoImpuestos.exento = rs.getInt("Exento");
		det.precioBruto= rs.getBigDecimal("PrecioBruto");
		det.precioNEX= rs.getBigDecimal("PrecioNEX");
		det.precioTotalBruto= rs.getBigDecimal("PrecioTotalBruto");
		det.precioTotalNEX= rs.getBigDecimal("PrecioTotalNEX");
		det.precioBrutoAjustado= rs.getBigDecimal("PrecioBrutoAjustado");
		det.precioNEXAjustado= rs.getBigDecimal("PrecioNEXAjustado");
		det.precioNEXAjustadoSF= rs.getBigDecimal("precioNEXAjustadoSF");
		det.precioTotalBrutoAjustado= rs.getBigDecimal("PrecioTotalBrutoAjustado");
		det.precioTotalNEXAjustado= rs.getBigDecimal("PrecioTotalNEXAjustado");
		
		// A new statement is needed because the caller's statement still has the detail result set
		// open.
		Statement stm = DbHelper.createStatement(con);
		ResultSet rs2 = stm.executeQuery(
			"SELECT * FROM AsigCCDetGC "+
			"WHERE nDoc="+ det.nDoc +" AND tipoDoc="+ det.tipoDoc +" AND idProveedor="+ det.idProveedor +" "+ 
				"AND NItem="+ det.nItem);
		// Each assignment takes its key from the detail line instead of from the row, because the
		// query filtered on that same key.
		while (rs2.next()) {
			AsignacionCentroCosto acc= new AsignacionCentroCosto();
			acc.nDoc = det.nDoc;
			acc.tipoDoc = det.tipoDoc;
			acc.idProveedor= det.idProveedor;
			acc.nItem = det.nItem;
			acc.cantidad = rs2.getBigDecimal("cantidad");
			acc.idCentroCosto = rs2.getInt("idCentroCosto");
			acc.precioTotal= rs2.getLong("precioTotal");
			acc.precioTotalBruto= rs2.getBigDecimal("precioTotalBruto");
			acc.precioTotalNEX= rs2.getBigDecimal("precioTotalNEX");
			acc.precioTotalBrutoAjustado= rs2.getBigDecimal("precioTotalBrutoAjustado");
			acc.precioTotalNEXAjustado= rs2.getBigDecimal("precioTotalNEXAjustado");
			det.asignacionesCC.add(acc);
		}
		// rs2 is closed so the same statement can run the discount query.
		rs2.close();
		
		// Descuentos por item...
		ResultSet rs3 = stm.executeQuery(
        	"SELECT * "+
        	"FROM DRIntDetGC "+
	        "WHERE nDoc="+ det.nDoc +" AND tipoDoc="+ det.tipoDoc +" AND idProveedor="+ det.idProveedor +" "+ 
				"AND nItem="+ det.nItem +" ORDER BY nSubItem");
        // Line discounts are read in nSubItem order and keyed from the detail, like the
        // cost-center rows.
        while (rs3.next()) {
        	DescuentoRecargoDetalle drDet= new DescuentoRecargoDetalle();
        	drDet.nDoc= det.nDoc;
			drDet.tipoDoc= det.tipoDoc;
			drDet.idProveedor= det.idProveedor;
			drDet.nItem= det.nItem;
			drDet.nSubItem= rs3.getInt("nSubItem");
			drDet.tipo= rs3.getInt("tipo");
			drDet.precioEnPorc= rs3.getBigDecimal("precioEnPorc");
			drDet.monto= rs3.getBigDecimal("monto");
			drDet.montoEsUnit= rs3.getInt("montoEsUnit");
			drDet.factorDescuento= rs3.getInt("factorDescuento");
			drDet.idConcepto= rs3.getInt("idConcepto");
			drDet.obsAdic= rs3.getString("obsAdic");
            det.descuentosRecargos.add(drDet);                  
        }
    	stm.close();     	
		return det;
	}
	
	/**
     * Obtiene la guía con sus campos resumen.
     */
    public DocumentRef getGuiaResumen(DbSession con, long nroGuia, int tipoDocGuia, int idProveedor) 
    	throws AppException
    {
		// Loads only idDoc and the issue date, through a plain statement on the session's
		// connection; returns null when no guide matches.
		try	{
			DbHelper.beginRead(con);
			Permisos.verificar(con, 0);
			Statement stm = DbHelper.getConnection(con).createStatement();
			ResultSet rs = stm.executeQuery(
				"SELECT idDoc, fechaEmision FROM GuiaC "+
				"WHERE Numero="+ nroGuia +" AND Tipo="+ tipoDocGuia +" AND IdProveedor="+idProveedor);
			DocumentRef docRef = null;
			if (rs.next()) {
				docRef= new DocumentRef();
				docRef.numero= nroGuia;
				docRef.tipo= tipoDocGuia;
				docRef.idProveedor= idProveedor;
				docRef.idDoc= rs.getInt("idDoc");
				docRef.fecha= DateValue.read(rs, "fechaEmision");
			}
			stm.close();
			DbHelper.endRead(con);	
			return docRef;
		}			
		catch (Exception ex) {
			throw DbHelper.handleError(con, ex);
		} 	
    }

	/**
	 * Obtiene los ids de proveedor de las guías con el número y tipo indicados.
	 */
	public Vector getProveedores(DbSession con, long nroGuia, int tipoDocGuia) throws AppException
	{
		// Lists every supplier that has a guide with this number and type, since the number alone
		// does not identify a guide across suppliers.
		try	{	
			DbHelper.beginRead(con);
			Permisos.verificar(con, 0);
			Vector idProveedores  = DbHelper.queryRows(con, 
				"SELECT IdProveedor FROM GuiaC WHERE Numero="+ nroGuia +" AND Tipo="+ tipoDocGuia);
			Vector idsProveedores = new Vector();
			// queryRows returns each row as a Vector, so the first column of each row is the
			// supplier id; no matches give an empty list.
			for (int i=0; i<idProveedores.size(); i++) {
				Vector row = (Vector)idProveedores.elementAt(i);
				idsProveedores.addElement((Integer)row.elementAt(0));
			}
			DbHelper.endRead(con);
			return idsProveedores;
		}			
    	catch (Exception ex) {
    		throw DbHelper.handleError(con, ex);
    	}
	}

	/**
	 * Modifica una guía de despacho de compra con sus montos actualizados.
	 */
	public void modificarGuia(DbSession con, GuiaDespacho guia) throws AppException
	{
		// Replaces the stored header, discounts and lines with those in the given guide inside one
		// transaction; transport fields and Modalidad are not written by this method.
		try	{		
			DbHelper.beginTransaction(con);
			Permisos.verificar(con, 0);					
			
			//primero normalizo todo
			guia.normalizar();
			
			//Verifico que la guía existe y que corresponde al mismo documento...
			GuiaDespacho enBD= loadGuia(con, guia.numero, guia.tipo, guia.idProveedor);
			if (enBD==null) 
				throw new AppException("La guía indicada ya no existe.");
			if (enBD.idDoc != guia.idDoc) 
				throw AppException.staleData();
			
			// Permission 1140 allows any change. Without it, permission 1142 allows the change
			// only when both the stored and the new issue dates are today, so moving yesterday's
			// guide to today is refused. Holders of neither are refused.
			if (!Permisos.tienePermiso(con, 1140)) {
				if (Permisos.tienePermiso(con, 1142))
				{
					if (!DateFormatter.isToday(enBD.fechaEmision) || !DateFormatter.isToday(guia.fechaEmision)) 
						throw new AppException("No tiene permiso para modificar factura de fecha no actual.");
				}
				else throw new AppException("No tiene permiso para modificar guías.");
			}
			// The registry entry gets the new issue date and total before the GuiaC row is
			// rewritten.
			DteImporter.actualizarDocumento(con, enBD.idDoc, guia.fechaEmision, guia.totales.monto);
			// The eight bound values must follow the order of the ? marks: ordenCompra,
			// condicionPago, despachoA, atencion, comentario, obs, codigoTerminosPago,
			// descripcionTerminosPago.
			ejecutar(con,
		 		"UPDATE GuiaC SET " +
		   			"FechaEmision='"+ DateFormatter.toSql(guia.fechaEmision) +"'"+
		   			",Neto="+guia.totales.neto+ 
		   			",Exento="+guia.totales.exento+
					",Iva="+guia.totales.iva+ 
					",ImpAdic="+guia.totales.impAdic+ 
					",Monto="+guia.totales.monto+ 
					",OrdenCompra=? "+				
					",CondicionPago=? "+
					",DespachoA=? "+
					",Atencion=? "+				
					",Comentario=? "+
					",PorcIva= "+ guia.totales.porcIva +
					",MontosBrutos= "+ guia.montosBrutos +
					",Facturada="+ guia.facturada +
					",Obs=? "+
					",idSucursal="+ guia.idSucursal +", "+
					"PA_codigoTerminosPago=?, "+
					"PA_descripcionTerminosPago=?, "+
					"PA_diasPago="+ guia.diasPago +", "+
					"deImp="+ guia.deImp +" "+
				"WHERE Numero="+ guia.numero +" AND Tipo="+guia.tipo+" AND IdProveedor="+guia.idProveedor,
				guia.ordenCompra, guia.condicionPago, guia.despachoA, guia.atencion, guia.comentario,
				guia.obs, guia.codigoTerminosPago, guia.descripcionTerminosPago);
					
			DbHelper.execute(con, 
				"DELETE FROM DRIntGC " +
				"WHERE nDoc="+ guia.numero +" AND tipoDoc="+guia.tipo +" AND idProveedor="+ guia.idProveedor);
			// Unlike actualizarDescuentosRecargos, header entries keep their own nDoc, tipoDoc,
			// idProveedor and nItem, so those fields must already carry this guide's key.
			for (int i=0; i<guia.descuentosRecargos.size(); i++) {
				DescuentoRecargo dr= guia.descuentosRecargos.get(i);
				dr.factorDescuento= dr.tipo == 1 ? 1 : -1;
				ejecutar(con, 
					"INSERT INTO DRIntGC (nDoc, tipoDoc, idProveedor, nItem, tipo, " +
					"precioEnPorc, monto, factorDescuento, idConcepto, obsAdic) VALUES (" +
					dr.nDoc +", "+ dr.tipoDoc +", "+ dr.idProveedor +", "+ dr.nItem +", "+ dr.tipo +
					", "+ dr.precioEnPorc +", "+ dr.monto +", "+ dr.factorDescuento +", "+ dr.idConcepto +
					", ?)", dr.obsAdic);
			}
						
			//Borrando el viejo detalle
			DbHelper.execute(con,"DELETE FROM DRIntDetGC WHERE NDoc="+guia.numero+" AND TipoDoc="+guia.tipo+" AND IdProveedor="+guia.idProveedor);
			DbHelper.execute(con,"DELETE FROM AsigCCDetGC WHERE NDoc="+guia.numero+" AND TipoDoc="+guia.tipo+" AND IdProveedor="+guia.idProveedor);
			DbHelper.execute(con,"DELETE FROM DetalleGC WHERE NDoc="+guia.numero+" AND TipoDoc="+guia.tipo+" AND IdProveedor="+guia.idProveedor);
					
			//Insertando nuevo detalle
			for (int i=0; i<guia.getDetalles().size(); i++) {
				DetalleDocumento detalle = (DetalleDocumento)guia.getDetalles().get(i);
				// This insert writes only the listed columns; drEnPesos and the Ajustado price
				// columns are not written on this path.
				ejecutar(con,
					"INSERT INTO DetalleGC (" +
					"NDoc, TipoDoc, IdProveedor, NItem, " +
					"Cantidad, IdProducto, Descripcion, DescripcionNorm, Precio, PorcDescuento, " +  
					"MontoDescuento, PrecioTotal, Exento, " +
					"PrecioBruto, PrecioNEX, PrecioTotalBruto, PrecioTotalNEX) " +
					"VALUES ("+
					guia.numero +","+ guia.tipo +","+guia.idProveedor +","+ (i+1) +","+ 
					detalle.cantidad +","+ detalle.idProducto +",?,?,"
					+ detalle.precio +","+ detalle.porcDescuento +","+ 
					detalle.montoDescuento +","+ detalle.precioTotal +","+ detalle.infoImpuestos.exento +","+
					detalle.precioBruto +","+ detalle.precioNEX +","+ detalle.precioTotalBruto +","+ detalle.precioTotalNEX +")",
					detalle.descripcion, Util.normalize(detalle.descripcion));
				for (int j=0; j<detalle.asignacionesCC.size(); j++) {
					AsignacionCentroCosto acc= detalle.asignacionesCC.get(j);
					DbHelper.execute(con, 
						"INSERT INTO AsigCCDetGC (nDoc, tipoDoc, idProveedor, nItem, " +
							"idCentroCosto, cantidad, precioTotal, precioTotalNEX, " +
							"precioTotalBruto, precioTotalNEXAjustado, precioTotalBrutoAjustado) " +
						"VALUES ("+ 
						acc.nDoc +", "+ acc.tipoDoc +", "+ acc.idProveedor +", "+ acc.nItem +", "+ 
						acc.idCentroCosto +", "+ acc.cantidad +", "+ acc.precioTotal +", "+
						acc.precioTotalNEX +", "+ acc.precioTotalBruto +", "+ acc.precioTotalNEXAjustado +", "+ acc.precioTotalBrutoAjustado +")");
				}
				for (int j=0; j<detalle.descuentosRecargos.size(); j++) {
					DescuentoRecargoDetalle dr= detalle.descuentosRecargos.get(j);
					// The sign is computed into a local, so the detail object's factorDescuento is
					// left as received; type 1 gives 1 and any other type gives -1.
					int factorDescuento= dr.tipo == 1 ? 1 : -1;
					ejecutar(con, 
						"INSERT INTO DRIntDetGC (nDoc, tipoDoc, idProveedor, nItem, nSubItem, tipo, " +
						"precioEnPorc, monto, montoEsUnit, factorDescuento, idConcepto, obsAdic) VALUES (" +
						dr.nDoc +", "+ dr.tipoDoc +", "+ dr.idProveedor +", "+ dr.nItem +", "+ dr.nSubItem +", "+ dr.tipo +", "+
						dr.precioEnPorc +", "+ dr.monto +", "+ dr.montoEsUnit +", "+ factorDescuento +", "+
						dr.idConcepto +", ?)", dr.obsAdic);
				}				
			}

			//Actualizo el precio de compra de los productos:
			for (int i=0; i<guia.getDetalles().size(); i++) {
				DetalleDocumento detalle = (DetalleDocumento)guia.getDetalles().get(i);
				if (detalle.idProducto != 0 && Product.esInventariable(detalle.tipo)) { 
					ProductoDao.updateLastPurchase(con, detalle.idProducto);
				}
			}
			DbHelper.commit(con);
		}
    	catch (Exception ex) {
    		throw DbHelper.handleError(con, ex);
    	}
	}
	
	/**
	 * Elimina la guía de despacho indicada
	 */
	public void eliminarGuia(DbSession con, long nroGuia, int tipoDocGuia, int idProveedor) throws AppException
    {
        // Runs borrarGuia in its own transaction, so a refused permission or a failed delete
        // leaves every table as it was.
        try	{
        	DbHelper.beginTransaction(con);
            Permisos.verificar(con, 0);			
            borrarGuia(con, nroGuia, tipoDocGuia, idProveedor);
            DbHelper.commit(con);
        }
        catch (Exception ex) {
        	throw DbHelper.handleError(con, ex);
        }
    }
	
	/**
	 * Elimina la guía de despacho indicada.
	 */
	static void borrarGuia(DbSession con, long nroGuia, 
		int tipoDocGuia, int idProveedor) throws Exception
	{
		// The guide is loaded first because its lines, idDoc and linked invoices are needed after
		// the rows holding them have been deleted.
		GuiaDespacho guia = loadGuia(con, nroGuia, tipoDocGuia, idProveedor);
		if (guia==null) 
			throw new AppException("La guía indicada ya no existía.");

		// Permission 1140 allows deleting any guide; permission 1142 alone allows it only when the
		// stored issue date is today.
		if (!Permisos.tienePermiso(con, 1140)) {
			if (Permisos.tienePermiso(con, 1142))
			{
				if (!DateFormatter.isToday(guia.fechaEmision)) 
					throw new AppException("No tiene permiso para eliminar guía de fecha no actual.");
			}
			else throw new AppException("No tiene permiso para eliminar guías.");
		}		
		// The goods-entry link is detached while the guide's rows still exist.
		EntryVoucherService.detachFromDocC(con, guia.getClave());			
		
		//Elimino las relaciones a facturas. Ya que se eliminará el documento:
		DbHelper.execute(con, 
		 	"DELETE FROM FaGuiC " +
		 	"WHERE NDocG="+ nroGuia +" AND TipoDocG="+ tipoDocGuia +
		 		" AND IdProveedorG="+ idProveedor);
		
		// Child tables are cleared before the GuiaC header, and the header before its registry
		// entry in DTC.
		DbHelper.execute(con, 
			"DELETE FROM DRIntGC " +
			"WHERE nDoc="+ nroGuia +" AND tipoDoc="+ tipoDocGuia +
				" AND idProveedor="+ idProveedor);

		DbHelper.execute(con, 
			"DELETE FROM DRIntDetGC " +
			"WHERE nDoc="+ nroGuia +" AND tipoDoc="+ tipoDocGuia +
			" AND idProveedor="+ idProveedor);
			
		DbHelper.execute(con, 
			"DELETE FROM AsigCCDetGC " +
			"WHERE nDoc="+ nroGuia +" AND tipoDoc="+ tipoDocGuia +
			" AND idProveedor="+ idProveedor);
			
		DbHelper.execute(con,
			"DELETE FROM DetalleGC " +
			"WHERE nDoc="+ nroGuia +" AND tipoDoc="+ tipoDocGuia +
				" AND IdProveedor="+ idProveedor);
					
		DbHelper.execute(con, 
			"DELETE FROM GuiaC " +
			"WHERE Numero="+ nroGuia +" AND Tipo="+ tipoDocGuia +
				" AND IdProveedor="+ idProveedor);

		//borro las relaciones con las órdenes de compra
		DbHelper.execute(con, "DELETE FROM DocRelOC WHERE IdDocRel="+ guia.idDoc);
		// Purchase-order links and registry cleanup use the idDoc read at the start, since the
		// GuiaC row no longer exists at this point.
		DteServicio.limpiarReferenciasCasiDte(con, guia.idDoc);
		DteImporter.deletePurchaseDocument(con, guia.getClave(), guia.idSucursal);
			
		//elimino el documento
		DbHelper.execute(con, "DELETE FROM DTC WHERE Id="+ guia.idDoc);
			
		//Trabajo sobre el precio de los productos enviados a esta guía:
		for (int i=0; i<guia.getDetalles().size(); i++) {
			DetalleDocumento detalle = (DetalleDocumento)guia.getDetalles().get(i);
			if (detalle.idProducto != 0 && Product.esInventariable(detalle.tipo)) {
				ProductoDao.updateLastPurchase(con, detalle.idProducto);
			}
		}

		//actualizo el estado de la(las) factura(s) asociada(s) a esta guía
		AplicacionPagos.actualizarEstadoFacturas(con, guia);
	}
	
	/**
	 * Ingresa una nueva guía de despacho de compra con sus montos actualizados.
	 */
	public CotizacionRef registrarGuia(DbSession con, GuiaDespacho guia, Vector listNotasE, Vector vecDocsOC) 
		throws AppException
 	{
		// Registers a new guide and returns a reference whose idDoc and registration date and time
		// are filled only by insertarGuia, so the reference is built after that call.
		try	{        		
			DbHelper.beginTransaction(con);
			Permisos.verificar(con, 0);					
	        
			//Normalizo los datos:
			guia.normalizar();
			// listNotasE must not be null, because the for-each dereferences it; each note is
			// prepared before any row is written.
			for (AbonoAsociado nota : (Vector<AbonoAsociado>) listNotasE)
	    	{
	    		nota.prepararGuardado();
	    	}
	        
	    	//Verifico los permisos:
	    	if (!Permisos.tienePermiso(con, 1140)) {
	    		if (Permisos.tienePermiso(con, 1142))
				{
					if (!DateFormatter.isToday(guia.fechaEmision)) 
						throw new AppException("No tiene permiso para registrar guía de fecha no actual.");
				}
				else throw new AppException("No tiene permiso para registrar guías de despacho de compra.");
    		}
	        	    	
	    	//Guardo la guía:
			insertarGuia(con, guia, listNotasE, vecDocsOC);           
			
			//Armo la referencia al documento registrado:
			CotizacionRef docRef = new CotizacionRef();
			docRef.numero= guia.numero;
			docRef.fechaRegistro= guia.fechaRegistro;
			docRef.horaRegistro= guia.horaRegistro;
			docRef.idDoc= guia.idDoc;

			//Todo listo, ejecuto el commit:
			DbHelper.commit(con);
			return docRef;
		}
		catch (Exception ex) {
			throw DbHelper.handleError(con, ex);
		}        
	}

	/**
	 * Writes a full new guide inside the caller's transaction and fails when the three-part key is
	 * already taken.
	 */
	static void insertarGuia(DbSession con, GuiaDespacho guia, Vector listNotasE, Vector vecDocsOC) 
		throws AppException, SQLException 
	{
		if (queryExisteGuia(con, guia.numero, guia.tipo, guia.idProveedor))
			throw new AppException("Ya existe una guía registrada con ese número con el proveedor.");
		
		// ... registrando valores de auditoría
		guia.idUsuarioAgregador= con.user; //guarda el usuario que la registra
		Timestamp ts= new Timestamp();
		guia.fechaRegistro= ts.getDate(); //fecha de registro
		guia.horaRegistro= ts.getTime(); //hora de registro

		// Inserto el encabezado del documento
		guia.idDoc = DteImporter.registrarDocumento(con, guia.numero, guia.tipo, guia.idProveedor, guia.fechaEmision, guia.totales.monto);
		
		//Normalizo...
		guia.normalizarParaRegistro();				
			
		// Inserto la guía
		ejecutar(con,
	    	"INSERT INTO GuiaC "+
	    		"(Numero, Tipo, IdProveedor, IdDoc, FechaEmision, "+
	    			"Neto, Exento, Iva, ImpAdic, Monto, "+
	    			"Atencion, Comentario, CondicionPago, DespachoA, OrdenCompra, "+
	    			"Facturada, PorcIva, Modalidad, MontosBrutos, Obs, "+
	    			"idSucursal, idUsuarioAgregador, fechaRegistro, "+
	    			"horaRegistro, deImp) "+
	    		"VALUES ("+ guia.numero +","+ guia.tipo +","+ guia.idProveedor +","+ 
	    			guia.idDoc +",'"+ DateFormatter.toSql(guia.fechaEmision) +"',"+ 
	    			guia.totales.neto +","+ guia.totales.exento +","+ guia.totales.iva +","+ guia.totales.impAdic +","+ guia.totales.monto +","+
	    			"?,?,?,"+
	    			"?,?,"+ 
	    			guia.facturada +","+ guia.totales.porcIva +","+ guia.modalidad +","+ guia.montosBrutos +",?,"+
	    			guia.idSucursal +",?,'"+ guia.fechaRegistro.toSqlString()+"',"+ 
	    			guia.horaRegistro.toSqlValue() +","+
	                guia.deImp +")",
	            guia.atencion, guia.comentario, guia.condicionPago, guia.despachoA, guia.ordenCompra,
	            guia.obs, guia.idUsuarioAgregador);
		// Transport and payment-term fields are written by a second UPDATE on the row just
		// inserted. Twelve values are bound in the order of the ? marks, while idComunaDestino and
		// diasPago are concatenated.
		ejecutar(con, 
			new StringBuilder("UPDATE GuiaC SET ")
			.append("TR_Patente=?")
			.append(", TR_RutTransportista=?")
			.append(", TR_RutChofer=?")
			.append(", TR_NombreChofer=?")
			.append(", TR_DireccionOrigen=?")
			.append(", TR_ComunaOrigen=?")
			.append(", TR_CiudadOrigen=?")
			.append(", TR_DireccionDestino=?")
			.append(", TR_ComunaDestino=?")
			.append(", TR_IdComunaDestino=").append(guia.transporte.idComunaDestino)
			.append(", TR_CiudadDestino=?, ")
			.append("PA_codigoTerminosPago=?, ")
			.append("PA_descripcionTerminosPago=?, ")
			.append("PA_diasPago=").append(guia.diasPago).append(" ")
			.append("WHERE numero=").append(guia.numero)
			.append(" AND tipo=").append(guia.tipo)
			.append(" AND idProveedor=").append(guia.idProveedor).toString(),
			guia.transporte.patente, guia.transporte.rutTransportista, guia.transporte.rutChofer,
			guia.transporte.nombreChofer, guia.transporte.direccionOrigen, guia.transporte.comunaOrigen,
			guia.transporte.ciudadOrigen, guia.transporte.direccionDestino, guia.transporte.comunaDestino,
			guia.transporte.ciudadDestino, guia.codigoTerminosPago, guia.descripcionTerminosPago);

        // Header discounts keep their own key fields and nItem, like in modificarGuia, and get the
        // factor 1 or -1 written back into the object.
        for (int i = 0; i < guia.descuentosRecargos.size(); i++) {
			DescuentoRecargo dr= guia.descuentosRecargos.get(i);
			dr.factorDescuento= dr.tipo == 1 ? 1 : -1;
			ejecutar(con, 
				"INSERT INTO DRIntGC (nDoc, tipoDoc, idProveedor, nItem, tipo, " +
				"precioEnPorc, monto, factorDescuento, idConcepto, obsAdic) VALUES (" +
				dr.nDoc +", "+ dr.tipoDoc +", "+ dr.idProveedor +", "+ dr.nItem +", "+ dr.tipo +
				", "+ dr.precioEnPorc +", "+ dr.monto +", "+ dr.factorDescuento +", "+ dr.idConcepto +
				", ?)", dr.obsAdic);
		}

		//Obtengo los impuestos del documento...
		TaxDataAccess.resolveSalesDocumentTaxes(con, guia, true);
		
		// Inserto los impuestos
		for( int i = 0; i < guia.totales.impuestos.size(); i++) {
			DocTax imp = guia.totales.impuestos.get(i);
			ejecutar(con,
		    	"INSERT INTO ImpDocGC "+
		    		"(nDoc, tipoDoc, idProveedor, idImpuesto, codigoSII, "+
		    		"monto, porcentaje, daCredF, tipo) "+
		    	"VALUES ("+ imp.nDoc +","+ imp.tipoDoc +","+ imp.idProveedor +","+ imp.idImpuesto +",?,"+
		    		imp.monto +","+ imp.porcentaje+ ", "+ imp.daCredF +","+
		    		imp.tipo +")", imp.codigoSII);
	    }
		
		//Inserto las retenciones de debito
		for (int i= 0; i < guia.totales.retenciones.size(); i++)
		{
			CreditNoteRetention ret = guia.totales.retenciones.get(i);
			ejecutar(con,
				"INSERT INTO RetDocGC "+
					"(nDoc, tipoDoc, idProveedor, idRetencion, codigoSII, monto, porcentaje) "+
				"VALUES ("+ ret.nDoc +","+ ret.tipoDoc +","+ ret.idProveedor +","+ ret.idRetencion +",?,"+
					ret.monto +","+ ret.porcentaje +")", ret.codigoSII);
		}
		
		// Inserto los Detalles del Documento...
		for( int i = 0; i < guia.getDetalles().size(); i++) {
			DetalleDocumento detalle = (DetalleDocumento)guia.getDetalles().get(i);
			ejecutar(con,
				"INSERT INTO DetalleGC (" +
				"NDoc, TipoDoc, IdProveedor, NItem, " +
				"Cantidad, IdProducto, Descripcion, DescripcionNorm, Precio, PorcDescuento, " +  
				"MontoDescuento, drEnPesos, PrecioTotal, Exento, " +
				"PrecioBruto, PrecioNEX, PrecioTotalBruto, PrecioTotalNEX, " +
				"PrecioBrutoAjustado, PrecioNEXAjustado, PrecioTotalBrutoAjustado, PrecioTotalNEXAjustado) " +
				"VALUES ("+
				guia.numero +","+ guia.tipo +","+guia.idProveedor +","+ 
					detalle.nItem +","+ detalle.cantidad +","+ detalle.idProducto +",?,?,"
					+ detalle.precio +","+ detalle.porcDescuento +","+ 
					detalle.montoDescuento +","+ detalle.drEnPesos +","+ detalle.precioTotal +","+ detalle.infoImpuestos.exento +","+
					detalle.precioBruto +","+ detalle.precioNEX +","+ detalle.precioTotalBruto +","+ detalle.precioTotalNEX +","+
					detalle.precioBrutoAjustado +","+ detalle.precioNEXAjustado +","+ detalle.precioTotalBrutoAjustado +","+ detalle.precioTotalNEXAjustado +")",
				detalle.descripcion, Util.normalize(detalle.descripcion));
			for (int j=0; j<detalle.descuentosRecargos.size(); j++) {
				DescuentoRecargoDetalle dr= detalle.descuentosRecargos.get(j);
				int factorDescuento= dr.tipo == 1 ? 1 : -1;
				ejecutar(con, 
					"INSERT INTO DRIntDetGC (nDoc, tipoDoc, idProveedor, nItem, nSubItem, tipo, " +
					"precioEnPorc, monto, montoEsUnit, factorDescuento, idConcepto, obsAdic) VALUES (" +
					dr.nDoc +", "+ dr.tipoDoc +", "+ dr.idProveedor +", "+ dr.nItem +", "+ dr.nSubItem +", "+ dr.tipo +", "+
					dr.precioEnPorc +", "+ dr.monto +", "+ dr.montoEsUnit +", "+ factorDescuento +", "+
					dr.idConcepto +", ?)", dr.obsAdic);
			}
		}
		
		// Relacionando el documento con los centros de costos...
		insertarAsignacionesCC(con, guia);
		
		// Para las guías de despacho de OC registro las relaciones en DocRelOC:
		if (vecDocsOC != null && vecDocsOC.size() > 0) {
			for (int i=0; i<vecDocsOC.size(); i++) {
				DocumentRef docRef = (DocumentRef)vecDocsOC.get(i);
				if (DocumentType.esOrdenCompra(docRef.tipo)) {
					OrdenCompra oc = PurchaseOrderService.readOrder(con, docRef.numero, docRef.tipo);
					// A purchase order that no longer exists, or one from another supplier, aborts
					// the whole registration.
					if (oc == null) {
						throw new AppException("YA NO EXISTE la "+ DocumentType.getNombre(docRef.tipo)
							+" N°"+ docRef.numero);
					}
					else if (oc.supplierId != guia.idProveedor) {
						throw new AppException("No se puede relacionar con "+ 
							DocumentType.getNombre(docRef.tipo) +" N°"+ docRef.numero +
							" porque es de otro PROVEEDOR");
					}
					// The link row uses the order's own number and type as loaded, with the
					// guide's new idDoc.
					DbHelper.execute(con,
						"INSERT INTO DocRelOC (nDoc, tipoDoc, IdDocRel) "+
							"VALUES ("+ oc.number +", "+ oc.type +", "+ guia.idDoc +")");
				}
			}
		}
		
		// Inserto las referencias de la guía...
		for( int i = 0; i < guia.referencias.size(); i++) {
			Referencia ref = (Referencia)guia.referencias.get(i);
			ejecutar(con,
				"INSERT INTO DocRefC "+
					"(idDoc, nReferencia, nDocRef, tipoDocRef, fechaDocRef, "+
					"refGlobal, codigoRef, razonRef, codAdicOtro, RUTOtro) "+
				"VALUES ("+ guia.idDoc +", "+ (i + 1) +", ?, ?, "+ SqlFormat.formatDate(ref.fechaDocRef) +", "+
					ref.refGlobal +", "+ ref.codigo +", ?, ?, ?)",
				String.valueOf(ref.folio), String.valueOf(ref.tipoDoc), ref.razonRef,
				ref.codAdicOtro, ref.rutOtro);
		}		

		//Notas de entrada de mercancía generadas:
		EntryVoucherService.createVoucherFromDocument(con, guia, listNotasE, false);
		
		//trabajo con el precio de compra de los productos enviados a esta guía:
		for (int i=0; i<guia.getDetalles().size(); i++) {
			DetalleDocumento detalle = (DetalleDocumento)guia.getDetalles().get(i);
			if (detalle.idProducto != 0 && Product.esInventariable(detalle.tipo)) {
				ProductoDao.updateLastPurchase(con, detalle.idProducto);
			}
		}				
	}
	
	//Relacionando el documento con los centros de costos...
	static void insertarAsignacionesCC(DbSession con, GuiaDespacho guia) throws SQLException 
	{
		for (int i=0; i<guia.getDetalles().size(); i++) {
			DetalleDocumento det= (DetalleDocumento)guia.getDetalles().get(i);
			for (int j=0; j<det.asignacionesCC.size(); j++) {
				AsignacionCentroCosto acc= det.asignacionesCC.get(j);
				DbHelper.execute(con, 
					"INSERT INTO AsigCCDetGC (nDoc, tipoDoc, idProveedor, nItem, " +
						"idCentroCosto, cantidad, precioTotal, precioTotalNEX, " +
						"precioTotalBruto, precioTotalNEXAjustado, precioTotalBrutoAjustado) " +
					"VALUES ("+ 
					acc.nDoc +", "+ acc.tipoDoc +", "+ acc.idProveedor +", "+ acc.nItem +", "+ 
					acc.idCentroCosto +", "+ acc.cantidad +", "+ acc.precioTotal +", "+
					acc.precioTotalNEX +", "+ acc.precioTotalBruto +", "+ acc.precioTotalNEXAjustado +", "+ acc.precioTotalBrutoAjustado +")");					
			}
		}			
	}
	
	/**
	 * Relaciona la guía de despacho con el documento indicado.
	 */
	public void relacionarDocumento(DbSession con, long nroGuia, int tipoDoc, int idProveedor, int idDoc)
		throws AppException
	{
		// Links the guide to a document and then refreshes the payment state of every purchase
		// order tied to the guide through DocRelOC.
		try	{
			DbHelper.beginTransaction(con);
			Permisos.verificar(con, 0);			
			// The guide's registry id is looked up before linking, because DocRelOC rows point at
			// it.
			int idDocRel= DteImporter.buscarIdDoc(con, nroGuia, tipoDoc, idProveedor);
			
			//Guarda la relación y actualiza el precio de los productos:
			agregarRelacion(con, nroGuia, tipoDoc, idProveedor, idDoc);	
			
			//Obtengo los documentos relacionados a ella en DocRelOC para actualizar su estado:
			DataTable dt = DbHelper.queryTable(con,
				"SELECT nDoc, tipoDoc " +
				"FROM DocRelOC " +
				"WHERE idDocRel="+ idDocRel);
			
			// Each DocRelOC row gives an order number and type, which with the guide's supplier
			// lead to the order's registry id and then to its document for distribuirPagos.
			for (int i= 0; i < dt.rowCount(); i++) {		    		    	
		    	int iddoc= DteImporter.buscarIdDocOrden(con, dt.getLong(i,0), dt.getInt(i,1), idProveedor);	    	
		    	//actualiza el estado del documento:
		    	AplicacionPagos.distribuirPagos(con, DteImporter.queryPurchaseDocument(con, iddoc));		    	
			}			
			DbHelper.commit(con);
		}
		catch (Exception ex) {
			throw DbHelper.handleError(con, ex);
		}					
	}
	
	/**
	 * Quita la relación de la guía con el documento indicado.
	 */
	public void desrelacionarDocumento(DbSession con, long nroGuia, int tipoDoc, int idProveedor, int idDocRel)
		throws AppException
	{
		// Runs quitarRelacion in one transaction, so a failed price update keeps the link.
		try	{
			DbHelper.beginTransaction(con);
			Permisos.verificar(con, 0);			
			quitarRelacion(con, nroGuia, tipoDoc, idProveedor, idDocRel);
			DbHelper.commit(con);
		}
		catch (Exception ex) {
			throw DbHelper.handleError(con, ex);
		}					
	}
	
	/**
	 * Fails when either the guide or the other document is gone. Invoice-like documents lose their
	 * FaGuiC link and trigger a recalculation of adjusted prices; purchase orders are unlinked
	 * through PurchaseOrderService. Other types change nothing.
	 */
	static void quitarRelacion(DbSession con, long nroGuia, int tipoDoc, int idProveedor, int idDocRel)
		throws SQLException, AppException
	{
		//verifica que la guía siga existiendo, si no existe dará error.
		GuiaDespacho guia= loadGuia(con, nroGuia, tipoDoc, idProveedor);
		if (guia == null) {
			throw new AppException("YA NO EXISTE la "+ DocumentType.getNombre(tipoDoc) +
				" N°"+ nroGuia +" referenciada");
		}
		DocumentRef docRef= DteImporter.queryPurchaseDocument(con, idDocRel);
		if (docRef==null) {
			throw new AppException(
				"YA NO EXISTE el documento al que se iba a dejar de relacionar");
		}
		if (DocumentType.esFactura(docRef.tipo) || DocumentType.esFacturaCompra(docRef.tipo) ||
			DocumentType.esOtroDocumentoCompra(docRef.tipo)) {
			//elimina la relación en la tabla FaGuiC:
			DbHelper.execute(con, 
				"DELETE FROM FaGuiC " +
				"WHERE nDocG="+ nroGuia +" AND tipoDocG="+ tipoDoc +
					" AND idProveedorG="+ idProveedor +" " +
					"AND idDocC="+ idDocRel);	
			//actualizo el precio de los productos al quitar la guía a la factura
			if (DocumentType.esFactura(docRef.tipo) || DocumentType.esFacturaCompra(docRef.tipo) ||
				DocumentType.esOtroDocumentoCompra(docRef.tipo))
			{
				actualizarPreciosAjustados(con, nroGuia, tipoDoc, idProveedor);
			}
		}
		else if (DocumentType.esOrdenCompra(docRef.tipo)) {
			PurchaseOrderService.removeRelation(con, docRef.numero, docRef.tipo, guia.idDoc);
		}								
	}
	
	/**
	 * Links the guide to an invoice-like document of the same supplier and then recalculates
	 * adjusted prices. Any other type, purchase orders included, is rejected with an error.
	 */
	static void agregarRelacion(DbSession con, long nroGuia, int tipoDoc, int idProveedor, int idDoc)
		throws SQLException, AppException
	{
		//verifica que la guía siga existiendo, si no existe dará error.
		GuiaDespacho guia= loadGuia(con, nroGuia, tipoDoc, idProveedor);
		if (guia == null) {
			throw new AppException("YA NO EXISTE la "+ DocumentType.getNombre(tipoDoc) +
				" N°"+ nroGuia +" referenciada");
		}
		DocumentRef docRef= DteImporter.queryPurchaseDocument(con, idDoc);
		if (docRef == null) {
			throw new AppException("YA NO EXISTE el documento al que se iba a relacionar");
		}
		//verifica que el proveedor del otro documento sea el mismo... 
		if (docRef.idProveedor != guia.idProveedor) {
			throw new AppException("El PROVEEDOR NO ES EL MISMO en ambos documentos");
		}
		if (DocumentType.esFactura(docRef.tipo) || DocumentType.esFacturaCompra(docRef.tipo) ||
			DocumentType.esOtroDocumentoCompra(docRef.tipo))
		{
			//verifico que no esté relacionada...
			if (!DbHelper.exists(con, 
				"SELECT * " +
				"FROM FaGuiC " +
				"WHERE nDocG="+ nroGuia +" AND tipoDocG="+ tipoDoc +
					" AND idProveedorG="+ idProveedor +" AND idDocC="+ idDoc)) 
			{ 	
				//si no está relacionada relaciona la factura con la guía:
				if (DocumentType.esFactura(docRef.tipo) || DocumentType.esOtroDocumentoCompra(docRef.tipo) || DocumentType.esFacturaCompra(docRef.tipo)) {
					DbHelper.execute(con, 
		    			"INSERT INTO FaGuiC " +
		    			"(IdDocC, nDocG, tipoDocG, idProveedorG) " +
		    			"VALUES ("+ docRef.idDoc +", "+ guia.numero +", "+ guia.tipo +", "+ guia.idProveedor +")");		    	
			    	//se actualiza el precio con el que se compraron los productos 
			    	actualizarPreciosAjustados(con, nroGuia, tipoDoc, idProveedor);
				}
			}			
		}
		else throw new AppException("No se puede relacionar con dicho documento.");
	}
	
	/**
	 * Sets each guide line's invoice-based unit and total prices from the average over all linked
	 * FacturaC lines of the same product. It then copies the resulting prices into the goods-entry
	 * voucher of the guide and recalculates its costs and totals.
	 */
	static void actualizarPreciosAjustados(DbSession con, long nroGuia, int tipoDoc, int idProveedor) throws SQLException, AppException
	{
		//Obtener el precio promedio de todos los productos facturados:
		int idDocRel= DteImporter.buscarIdDoc(con, nroGuia, tipoDoc, idProveedor);
		// Groups by product the quantity and the quantity-weighted adjusted price over every
		// invoice linked through FaGuiC, so each product gets one row.
		DataTable dtPrecProm = DbHelper.queryTable(con,
			"SELECT c.idProducto, SUM(c.cantidad), SUM(c.cantidad * c.precioNEXAjustado) " +
			"FROM FaGuiC a, FacturaC b, DetalleFC c " +
			"WHERE a.idDocC=b.idDoc AND b.numero=c.nDoc AND b.tipo=c.tipoDoc " +
				"AND b.idProveedor=c.idProveedor AND a.nDocG="+ nroGuia +
				" AND a.tipoDocG="+ tipoDoc +" AND a.idProveedorG="+ idProveedor +" "+ 
			"GROUP BY c.idProducto");
		
		// pongo en -1 los precios ajustados con las facturas...
		DbHelper.execute(con, 
			"UPDATE DetalleGC SET precioNEXAjustadoSF=-1, precioTotalNEXAjustadoSF=-1 "+
			"WHERE nDoc="+ nroGuia +" AND tipoDoc="+ tipoDoc +" AND idProveedor="+ idProveedor);
		
		//recorre cada detalle de la guía y suma y actualiza el precio con el
		//precio de las facturas pero sólo si lo encuentra dentro de dtPrecProm...
		Vector vecDetalles= loadDetalles(con, nroGuia, tipoDoc, idProveedor);
		for (int i= 0; i < vecDetalles.size(); i++)
		{
			DetalleDocumento det= (DetalleDocumento)vecDetalles.get(i);
			
			for (int j= 0; j < dtPrecProm.rowCount(); j++)
			{		    		
				// Example: SUM(cantidad)=10 and SUM(cantidad*precioNEXAjustado)=12345 give a unit price of
				// 1234.500000. With det.cantidad=4 the total is 4938.000000, and both values are
				// then rounded to whole numbers. A quantity sum of zero makes divide throw
				// ArithmeticException.
				if (dtPrecProm.getInt(j,0) != det.idProducto)
					continue;
				
				//lo encontró, usar ese precio para la guía:
				BigDecimal cantidad= dtPrecProm.getDecimal(j,1);
				//precio promedio...(el calculado es unitario)
				BigDecimal precio= dtPrecProm.getDecimal(j,2);			
					
				//Dejo el total en 6 decimales, después no debería de usarlo
				//más el resultado debe ser rodondeado a 0 decimales.				
				precio = precio.divide(cantidad, 6, BigDecimal.ROUND_HALF_UP);				
				//ahora en precio tengo el promedio unitario,
				//calculo el precio total pero lo mantengo medido con 5-6 decimales...			
				BigDecimal precioTot= precio.multiply(det.cantidad);            
				
				//dejar redondeados a 0 decimales
				precio= Util.roundToInteger(precio);
				// The total is first cut to 6 decimals and then rounded to a whole number, while
				// the unit price is rounded straight to a whole number.
				precioTot= Util.roundTo(precioTot, 6);
				precioTot= Util.roundToInteger(precioTot);				
				
				//ahora lo guardo en BD: solo los precios ajustados con las facturas...
				det.precioNEXAjustadoSF= precio;
				DbHelper.execute(con,
					"UPDATE DetalleGC " +
					"SET precioNEXAjustadoSF="+ precio +", "+
						"precioTotalNEXAjustadoSF="+ precioTot +" " +
					"WHERE nDoc="+ det.nDoc +" AND tipoDoc="+ det.tipoDoc +" AND idProveedor="+ idProveedor +
						" AND nItem="+ det.nItem);
							
				//termino la busca, estoy en el lugar correcto...
				break;
			}
		}
		//y ahora sincronizo los precios con los de la nota de entrada...
		EntradaNote ne= EntryVoucherService.loadVoucherByDocC(con, idDocRel);
		for (int i=0; i<ne.detalles.size(); i++) {
			DetalleVD detVd= ne.detalles.get(i);
			//actualizo según los precios de la/las guías:
			for (int j=0; j<vecDetalles.size(); j++) {
				DetalleDocumento det= (DetalleDocumento)vecDetalles.get(j);
				if (det.idProducto == detVd.idProducto) {
					// An invoice price of zero or more wins. Failing that, a stored adjusted price
					// above 1 is used. For example -1 and 850 give 850, while -1 and 0 leave the
					// voucher price as it was.
					if (det.precioNEXAjustadoSF.compareTo(BigDecimal.ZERO) >= 0) {
						detVd.precioNEX= det.precioNEXAjustadoSF; 
						detVd.precioBruto= ProductoDao.addTax(con, detVd.idProducto, detVd.precioNEX);
					}
					else if (det.precioNEXAjustado.compareTo(BigDecimal.ONE) > 0) {
						detVd.precioNEX= det.precioNEXAjustado; 
						detVd.precioBruto= ProductoDao.addTax(con, detVd.idProducto, detVd.precioNEX);				    		
					}
				}
			}
			// Every voucher line is written back, changed or not, and its product's costs are
			// recalculated from this voucher onward.
			DbHelper.execute(con, "UPDATE DetalleVE SET precioNEX=?, precioBruto=? WHERE nDoc=? AND nItem=?",
				detVd.precioNEX, detVd.precioBruto, detVd.nDoc, detVd.nItem);
			ValeStockManager.recalcCostsFrom(con, detVd.idProducto, ne.idDoc);
		}
		// Totals are recomputed only after every line price has been settled.
		ne.recalcTotals();
		EntryVoucherService.updateVoucherTotals(con, ne);
	}
	
	/**
     * Obtiene las guías pendientes de relacionar para un proveedor determinado.
     */
    public Vector getGuiasPendientes(DbSession con, int idProveedor) throws AppException
	{
		// Returns the supplier's guides that still await billing as DocumentRef summaries.
		try
		{
			DbHelper.beginRead(con);
			Permisos.verificar(con, 0);	
			//Obtengo las guías:
			Vector vecGuias= queryGuiasPendientes(con, idProveedor);			
			DbHelper.endRead(con);
			return vecGuias;
		}				
		catch (Exception ex) {
			throw DbHelper.handleError(con, ex);
		}						
	}
	
	/**
	 * Keeps only guides whose Modalidad is MODALIDAD_POR_FACTURAR and whose Facturada flag is 0,
	 * ordered by issue date and then number. No matches give an empty Vector.
	 */
	static Vector queryGuiasPendientes(DbSession con, int idProveedor) throws SQLException
	{
		//Obtengo todas las guías pendientes del proveedor:
        Statement stm = DbHelper.createStatement(con);
        ResultSet rs = stm.executeQuery(
	    	"SELECT " +
	            "a.Tipo, a.FechaEmision, a.Numero, a.Monto " +
	        "FROM GuiaC a " +
	        "WHERE a.IdProveedor="+ idProveedor +" "+
                "AND a.Modalidad="+ GuiaDespacho.MODALIDAD_POR_FACTURAR +" "+  
	            "AND a.Facturada=0 " +
	        "ORDER BY a.FechaEmision, a.Numero");
        Vector vecDocs = new Vector();
        DocumentRef docRef;
        while (rs.next()) {
        	docRef = new DocumentRef();
        	docRef.numero= rs.getInt("Numero");
        	docRef.tipo= rs.getInt("Tipo");
        	docRef.fecha= DateValue.read(rs, "FechaEmision");
        	docRef.monto= new BigDecimal(rs.getLong("Monto"));
        	docRef.idProveedor= idProveedor;
			vecDocs.add(docRef);
        }
		return vecDocs;
	}
	
	/**
     * Obtiene las guías relacionadas al documento proporcionado.
     */
    public Vector getGuiasRelacionadas(DbSession con, DocumentRef docRef) throws AppException
	{
		try	{
			DbHelper.beginRead(con);
			Permisos.verificar(con, 0);			
			Vector vecDocs= queryGuiasRelacionadas(con, docRef);		
			DbHelper.endRead(con);
			return vecDocs;
		}
		catch (Exception ex) {
			throw DbHelper.handleError(con, ex);
		}        
	}
	
	/**
	 * Finds the invoice's registry id through PurchaseInvoiceService, then returns every guide
	 * linked to it through FaGuiC, ordered by issue date and number.
	 */
	static Vector queryGuiasRelacionadas(DbSession con, DocumentRef docRef) throws SQLException
	{
		//Obtengo el documento para usar su id:
		TaxDocument doc= PurchaseInvoiceService.findInvoice(
			con, docRef.numero, docRef.tipo, docRef.idProveedor);
		
		//Obtengo todas las guías relacionadas a ese documento:
        Statement stm = DbHelper.createStatement(con);
        ResultSet rs = stm.executeQuery(
	    	"SELECT " +
	            "a.Tipo, a.FechaEmision, a.Numero, a.Monto, a.IdProveedor " +
	        "FROM GuiaC a, FaGuiC b " +
	        "WHERE a.Numero=b.NDocG "+
	        	"AND a.Tipo=b.TipoDocG "+
	        	"AND a.IdProveedor=b.IdProveedorG "+ 
				"AND b.IdDocC="+ doc.idDoc +" "+
			"ORDER BY a.FechaEmision, a.Numero");
        Vector vecDocs = new Vector();
        DocumentRef docRef2;
        while (rs.next()) {
        	docRef2 = new DocumentRef();
        	docRef2.numero= rs.getInt("Numero");
        	docRef2.tipo= rs.getInt("Tipo");
        	docRef2.fecha= DateValue.read(rs, "FechaEmision");
        	docRef2.monto= new BigDecimal(rs.getLong("Monto"));
			// The supplier comes from each guide row rather than from the docRef passed in.
			docRef2.idProveedor= rs.getInt("IdProveedor");
			vecDocs.add(docRef2);
        }
        return vecDocs;
	}
	
	/**
     * Cambia el número de la guía indicada.
     */
    public void cambiarNumero(DbSession con, long nroGuia, int tipoDocGuia, int idProveedor,
    	int nuevoNum) throws AppException
    {
    	// Renumbers a guide. Fails when the guide is gone or the new number is already used by the
    	// same type and supplier, then rewrites the GuiaC key and the registry number.
    	try	{
    		DbHelper.beginTransaction(con);
    		Permisos.verificar(con, 0);    		
    		GuiaDespacho guia= loadGuia(con, nroGuia, tipoDocGuia, idProveedor);
    		if (guia==null)
    			throw new AppException("YA NO EXISTE la guía referenciada");
    		if (queryExisteGuia(con, nuevoNum, tipoDocGuia, idProveedor))
    			throw new AppException("Ya hay una guía del proveedor registrada con el número "+ nuevoNum);     		
    		DbHelper.execute(con, "UPDATE GuiaC "+
    			"SET Numero="+ nuevoNum +" "+
    			"WHERE Numero="+ nroGuia +" AND Tipo="+ tipoDocGuia +
    				" AND IdProveedor="+ idProveedor);
    		DteImporter.actualizarNumeroTipo(con, guia.idDoc, (long) nuevoNum, tipoDocGuia);
    		DbHelper.commit(con);
    	}
    	catch (Exception ex) {
			throw DbHelper.handleError(con, ex);
		}
    }
    
    /**
     * Cambia el tipo de documento de la guía indicada.
     */
    public void cambiarTipo(DbSession con, long nroGuia, int tipoDocGuia, 
    	int idProveedor, int nuevoTipoGuia) throws AppException
    {
		// Changes a guide's type. Refused when the same number and supplier already have a guide
		// of the new type, then rewrites GuiaC and the registry type.
		try	{
			DbHelper.beginTransaction(con);
			Permisos.verificar(con, 0);			    		
			GuiaDespacho guia= loadGuia(con, nroGuia, tipoDocGuia, idProveedor);
			if (guia==null)
				throw new AppException("YA NO EXISTE la guía referenciada");    		
			
			if (queryExisteGuia(con, nroGuia, nuevoTipoGuia, idProveedor))
				throw new AppException("Ya hay una guía del proveedor de ese tipo con el número "+ nroGuia);
			DbHelper.execute(con, 
				"UPDATE GuiaC "+
	    			"SET Tipo="+ nuevoTipoGuia +" "+
				"WHERE Numero="+ nroGuia +" AND Tipo="+ tipoDocGuia +
					" AND IdProveedor="+ idProveedor);	    		
	    	DteImporter.actualizarNumeroTipo(con, guia.idDoc, nroGuia, nuevoTipoGuia);
	        DbHelper.commit(con);
	    }
	    catch (Exception ex) {
			throw DbHelper.handleError(con, ex);
		}    	
    }
    
    /**
     * Cambia el producto de un detalle de la guía.
     */
    public void cambiarProducto(DbSession con, DetalleDocumento det, int newProdId, 
    	boolean cambiarDescripcion) throws AppException 
    {
    	// The detail's current idProducto is taken as the old product; it must still match the
    	// stored line for the change to go through.
    	try	{
    		DbHelper.beginTransaction(con);
    		Permisos.verificar(con, 0);
			det.normalizar();
    		actualizarProductoDetalle(con, det.nDoc, det.tipoDoc, det.idProveedor, det.nItem, 
        		det.idProducto, newProdId, cambiarDescripcion);
    		DbHelper.commit(con);
    	}
    	catch (Exception ex) {
			throw DbHelper.handleError(con, ex);
		}
    }
    
    /**
     * Swaps the product on one guide line, optionally copying the new product's description and
     * its normalized form.
     */
    static void actualizarProductoDetalle(DbSession con, long nroGuia, int tipoDoc, int idProv, 
    	int nItem, int idProdOld, int newProdId, boolean cambiarDescripcion)
    	throws AppException, SQLException
    {
    	Product nuevoProd= ProductoDao.readProducto(con, newProdId);
    	if (nuevoProd==null)
    		throw new AppException("El producto indicado YA NO EXISTE");
    	DataTable dt = DbHelper.queryTable(con,
    		"SELECT tipo " +
    		"FROM DetalleGC " +
    		"WHERE nDoc="+ nroGuia +" AND tipoDoc="+ tipoDoc +
    			" AND idProveedor="+ idProv +" AND nItem="+ nItem +
    			" AND idProducto="+ idProdOld);
		// No row means the line is gone or no longer holds the old product.
		if (dt.rowCount() == 0)
			throw new AppException("YA NO EXISTE el detalle referenciado");
		// The stored line's type must equal the new product's type; a mismatch is reported as
		// stale data and nothing is written.
		if (dt.getInt(0,0) != nuevoProd.tipo)
			throw AppException.staleData();
		// The description columns are added only when requested, and the matching call at the end
		// binds values only in that case.
		String sql = "UPDATE DetalleGC SET IdProducto="+ newProdId;
		if (cambiarDescripcion) {
			sql+= ", Descripcion=?, "+
				"DescripcionNorm=?";
		}
		sql+= " WHERE NDoc="+ nroGuia +" AND TipoDoc="+ tipoDoc +
			" AND IdProveedor="+ idProv +" AND NItem="+ nItem;  
		if (cambiarDescripcion)
			ejecutar(con, sql, nuevoProd.descripcion, Util.normalize(nuevoProd.descripcion));
		else
			DbHelper.execute(con, sql);
    }
    
    /**
     * Realiza un cambio en la marca de facturada de la guía indicada.
     */
	public void setFacturada(DbSession con, long nroGuia, int tipoDocGuia, int idProveedor,
		int facturada) throws AppException
	{
		// Writes the flag directly without loading the guide; an unknown key updates no rows and
		// still commits.
		try {
			DbHelper.beginTransaction(con);
			Permisos.verificar(con, 0);
			DbHelper.execute(con,
				"UPDATE GuiaC "+
				"SET facturada="+ facturada +" "+
				"WHERE numero="+ nroGuia +" AND Tipo="+ tipoDocGuia +
					" AND IdProveedor="+ idProveedor);
			DbHelper.commit(con);
		}
		catch (Exception ex) {
			throw DbHelper.handleError(con, ex);
		}
	}

	/**
	 * Runs an update with its ? marks bound in order starting at 1. A null value is bound as a
	 * VARCHAR null and anything else through setObject, so ("a", null) sets parameter 1 to "a" and
	 * parameter 2 to NULL.
	 */
	private static void ejecutar(DbSession con, String sql, Object... params) throws SQLException
	{
		PreparedStatement ps = DbHelper.getConnection(con).prepareStatement(sql);
		try {
			for (int i=0; i<params.length; i++) {
				if (params[i] == null)
					ps.setNull(i+1, Types.VARCHAR);
				else
					ps.setObject(i+1, params[i]);
			}
			ps.executeUpdate();
		}
		finally {
			// The finally block closes the prepared statement whether or not executeUpdate throws.
			ps.close();
		}
	}
}
