/*
 * Turns a received tax document held against a CasiDTE record into a stored purchase or sales
 * document, and manages the CasiDTE rows themselves: lookup, insertion and single-field updates.
 * importarDte reads the CasiDTE and parses its stored XML into a TaxDocument. It then resolves or
 * creates the counterparty, passes the document to the service for its type, flags the new row as
 * loaded from XML, and links the received-file and envelope rows to it. The static helpers expect
 * the caller to own an open session or transaction, while the public setters open and close their
 * own. The private executeUpdate binds string parameters by position.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import org.jdom.Element;

import facturacion.ent.CasiDte;
import facturacion.ent.Client;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.GuiaDespacho;
import facturacion.ent.Referencia;
import facturacion.ent.Supplier;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.XmlReader;

/**
 * Capa DAO para CasiDTE.
 */
public class CasiDteDao {

	/**
	 * Importa el DTE recibido asociado al CasiDTE indicado como documento de compra o de venta,
	 * creando el proveedor o cliente si no existe, y enlaza ArchivoDTERecibido y
	 * DetalleEnvioRecibido con el documento creado.
	 */
	static TaxDocument importarDte(DbSession oConn, int idCasiDte) throws Exception {
		// A missing CasiDTE stops the import with AppException.notFound before any XML is loaded.
		CasiDte casi = findCasiDte(oConn, idCasiDte);
		if(casi == null) throw AppException.notFound();		
		byte[] xml = ArchiveStore.loadDteRecibidoCasi( oConn, idCasiDte );
		Element root = XmlReader.parseElement(xml);
		// The Documento element is looked up in the root element's own namespace. load fills the
		// TaxDocument from it, and prepare runs before the overrides below.
		Element docNode = root.getChild("Documento", root.getNamespace());
		TaxDocument dteDoc = new TaxDocument();
		dteDoc.load(docNode);
		dteDoc.prepare();
		// Ids already chosen on the CasiDTE record replace whatever the XML load produced. A value
		// of zero or less leads to a lookup, or a creation, below.
		dteDoc.idProveedor = casi.idProveedor;
		dteDoc.idCliente = casi.idCliente;		
		dteDoc.idCuentaContable = casi.idCuentaContable;
		dteDoc.idMotivoCompra = casi.idMotivoCompra;
		// verificar si existe el proveedor o el cliente
		boolean bDefinitivaExt = false;
		// Types that are not customer-side resolve a supplier by the emisor RUT. When none exists,
		// one is created with the default credit payment condition.
		if( !DocumentType.isCustomerSide( dteDoc.tipo )){
			if( dteDoc.idProveedor <= 0 ) {
				dteDoc.idProveedor = ProveedorDao.findIdByRut( oConn, dteDoc.emisor.rut );
				if( dteDoc.idProveedor <= 0 ) {
					bDefinitivaExt = true;
					Supplier proveedor = new Supplier();
					proveedor.rut = dteDoc.emisor.rut;
					proveedor.nombre = dteDoc.emisor.nombre;
					proveedor.giro = dteDoc.emisor.giro;
					proveedor.direccion = dteDoc.emisor.direccion;					
					proveedor.idCondicionPago = PaymentConditionService.queryDefaultCreditId( oConn );
					if( dteDoc.emisor.alias.length() > 0 ){
						proveedor.codigoExterno = "?";
						proveedor.valorExterno  = dteDoc.emisor.alias;
					}					
					// The comuna lookup tries the exact name first. Only a -1 result falls back to
					// the alias search, and a non-positive alias result is stored as 0.
					proveedor.idComuna = ComunaService.findIdComuna( oConn, dteDoc.emisor.comuna );
					if( proveedor.idComuna == -1 ){
						proveedor.idComuna = ComunaService.findIdComunaPorAlias( oConn, dteDoc.emisor.comuna );
						if( proveedor.idComuna <= 0 ) {
							proveedor.idComuna = 0;
						}
					}					
					dteDoc.idProveedor = ProveedorDao.insertProveedor(oConn, proveedor);
				}
			}
			// An existing supplier has its giro overwritten with the emisor's giro whenever the
			// XML gives a non-empty one.
			if(!bDefinitivaExt && dteDoc.emisor.giro.length() > 0) {
				executeUpdate(oConn, "UPDATE Proveedor SET giro=? WHERE id=" + dteDoc.idProveedor, new String[]{ dteDoc.emisor.giro });
			}
		} else {
			// The customer side also builds the client from the emisor data. It uses the default
			// sale payment condition and the default price list, with tipoRegistro 1 and activo 1.
			if( dteDoc.idCliente <= 0 ) {
				dteDoc.idCliente = ClienteServicio.buscarIdPorRut( oConn, dteDoc.emisor.rut );
				if( dteDoc.idCliente <= 0 ) {
					bDefinitivaExt = true;
					Client cliente = new Client();
					cliente.rut = dteDoc.emisor.rut;
					cliente.nombre = dteDoc.emisor.nombre;
					cliente.giro = dteDoc.emisor.giro;
					cliente.direccion = dteDoc.emisor.direccion;
					cliente.idCondicionPago = PaymentConditionService.queryDefaultSaleId( oConn );
					if( dteDoc.emisor.alias.length() > 0 ){
						cliente.codigoExterno = "?";
						cliente.valorExterno = dteDoc.emisor.alias;
					}					
					cliente.idComuna = ComunaService.findIdComuna( oConn, dteDoc.emisor.comuna );
					if( cliente.idComuna == -1 ){
						cliente.idComuna = ComunaService.findIdComunaPorAlias( oConn, dteDoc.emisor.comuna );
						if( cliente.idComuna <= 0 ) {
							cliente.idComuna = 0;						
						}
					}					
					cliente.idListaPreciosBP = PriceListService.getDefaultListId( oConn );					
					cliente.tipoRegistro = 1;
					cliente.activo = 1;
					dteDoc.idCliente = ClienteServicio.insertarCliente( oConn, cliente );
				}
			}
			if(!bDefinitivaExt && dteDoc.emisor.giro.length() > 0) {
				executeUpdate(oConn, "UPDATE Cliente SET giro=? WHERE id=" + dteDoc.idCliente, new String[]{ dteDoc.emisor.giro });
			}
		}
		if( dteDoc.condicion == 0 ){
			dteDoc.condicion = 1;
		}
		// Branch order matters. Supplier-side facturas are caught first, then guias, credit notes
		// and debit notes, and any other customer-side type goes to
		// PurchaseInvoiceDao.insertCascade and FacturaCV. A type matching no branch inserts
		// nothing, yet the linking updates below still run with the current idDoc.
		if( DocumentType.isFactura( dteDoc.tipo ) && !DocumentType.isCustomerSide( dteDoc.tipo )){
			PurchaseInvoiceService.insertInvoice( oConn, dteDoc, new Vector(), new Vector() );
			DbHelper.executeUpdate(oConn, "UPDATE FacturaC SET cargadoDeXML=1 WHERE idDoc=" + dteDoc.idDoc);
		} else if( DocumentType.isGuia( dteDoc.tipo ) ){
			GuiaDespacho guia = dteDoc.toGuia();
			GuiaDespachoDao.insertarGuia( oConn , guia, new Vector(), dteDoc.docRefs );
			// The guia is inserted as a separate object, so its generated idDoc is copied back for
			// the flag update and the linking updates.
			dteDoc.idDoc = guia.idDoc;
			DbHelper.executeUpdate(oConn, "UPDATE GuiaC SET cargadoDeXML=1 WHERE idDoc=" + dteDoc.idDoc);
		} else if( DocumentType.isNotaCredito( dteDoc.tipo )) {
			// A reference counts only when its folio and tipoDoc pass the CodeValidator checks and
			// its type is an annulment or factura reference. Each such reference is matched to a
			// purchase document of the same supplier, and each match is added to docRefs at most
			// once per idDoc.
			for(int i=0; i<dteDoc.referencias.size(); i++){
				Referencia ref = (Referencia) dteDoc.referencias.get(i);
				if(reutil.CodeValidator.isValidLong(ref.folio, 1L) && reutil.CodeValidator.isValidInt(ref.tipoDoc, 1)){
					long nDoc = reutil.Util.toLong(ref.folio);
					int tipo = Integer.parseInt(ref.tipoDoc);
					if(DocumentType.isAnulaRef(ref.tipoDoc) || DocumentType.isFacturaRef(ref.tipoDoc)){
						DocumentRef docRef = DteImporter.queryPurchaseDocumentByKey(oConn, nDoc, tipo, dteDoc.idProveedor);
						if(docRef != null){
							if(!DocumentRef.containsRef(docRef.idDoc, dteDoc.docRefs))
								dteDoc.docRefs.add(docRef);
						}
					}					
				}
			}
			CreditNoteService.insertCreditNoteRows( oConn , dteDoc , new Vector() );
			DbHelper.executeUpdate(oConn, "UPDATE NotaCC SET cargadoDeXML=1 WHERE idDoc=" + dteDoc.idDoc);
		} else if( DocumentType.isNotaDebito( dteDoc.tipo )){
			// Same matching as for credit notes, except that note references are accepted in place
			// of factura references.
			for(int i=0; i<dteDoc.referencias.size(); i++){
				Referencia ref = (Referencia) dteDoc.referencias.get(i);
				if(reutil.CodeValidator.isValidLong(ref.folio, 1L) && reutil.CodeValidator.isValidInt(ref.tipoDoc, 1)){
					long nDoc = reutil.Util.toLong(ref.folio);
					int tipo = Integer.parseInt(ref.tipoDoc);
					if(DocumentType.isAnulaRef(ref.tipoDoc) || DocumentType.isNotaRef(ref.tipoDoc)){
						DocumentRef docRef = DteImporter.queryPurchaseDocumentByKey(oConn, nDoc, tipo, dteDoc.idProveedor);
						if(docRef != null){
							if(!DocumentRef.containsRef(docRef.idDoc, dteDoc.docRefs))
								dteDoc.docRefs.add(docRef);
						}
					}
				}				
			}
			DebitNoteDao.insertWithItems( oConn, dteDoc, new Vector() );
			DbHelper.executeUpdate(oConn, "UPDATE NotaDC SET cargadoDeXML=1 WHERE idDoc=" + dteDoc.idDoc);
		} else if( DocumentType.isCustomerSide( dteDoc.tipo )) {
			PurchaseInvoiceDao.insertCascade( oConn, dteDoc, new Vector(), new Vector() );
			DbHelper.executeUpdate(oConn, "UPDATE FacturaCV SET cargadoDeXML=1 WHERE idDoc=" + dteDoc.idDoc);
		}
		// Purchase-side documents fill idDocC, and customer-side ones fill idDocV, in every
		// ArchivoDTERecibido and DetalleEnvioRecibido row of this CasiDTE.
		if(!DocumentType.isCustomerSide( dteDoc.tipo )) {
			String sql = "UPDATE ArchivoDTERecibido SET idDocC=" + dteDoc.idDoc + " WHERE idCasiDTE=" + idCasiDte;
			DbHelper.executeUpdate(oConn, sql);
			sql = "UPDATE DetalleEnvioRecibido SET idDocC=" + dteDoc.idDoc + " WHERE idCasiDTE=" + idCasiDte;
			DbHelper.executeUpdate(oConn, sql);
		} else {
			String sql = "UPDATE ArchivoDTERecibido SET idDocV=" + dteDoc.idDoc + " WHERE idCasiDTE=" + idCasiDte;
			DbHelper.executeUpdate(oConn, sql);
			sql = "UPDATE DetalleEnvioRecibido SET idDocV=" + dteDoc.idDoc + " WHERE idCasiDTE=" + idCasiDte;
			DbHelper.executeUpdate(oConn, sql);
		}
		return dteDoc;
	}	
	
	/**
	 * Returns null when no row has the id. The id field is set from the argument, not read from
	 * the row.
	 */
	static CasiDte findCasiDte(DbSession oConn, int idCasiDte) throws SQLException{
		// Declarar
		CasiDte casiDte = null;
		Statement stmt = DbHelper.createStatement( oConn );
		// Buscar
		ResultSet rs = stmt.executeQuery(
			"SELECT * FROM CasiDTE WHERE id=" + idCasiDte
			);
		// Si no hay resultado retornar
		if(!rs.next()) {
			stmt.close();
			return null;
		}
		
		// Crear
		casiDte = new CasiDte();
		casiDte.id = idCasiDte;
		casiDte.nDoc = rs.getLong("nDoc");
		casiDte.tipoDoc = rs.getInt("tipoDoc");
		casiDte.idProveedor = rs.getInt("idProveedor");
		casiDte.rutProveedor = rs.getString("rutProveedor");
		casiDte.nombreProveedor = rs.getString("nombreProveedor");
		casiDte.idCliente = rs.getInt("idCliente");
		casiDte.rutCliente = rs.getString("rutCliente");
		casiDte.nombreCliente = rs.getString("nombreCliente");
		casiDte.monto = rs.getBigDecimal("monto");
		casiDte.fechaEmision = DateValue.fromResultSet(rs, "fechaEmision");
		casiDte.idCuentaContable = rs.getInt("idCuentaContable");
		casiDte.idMotivoCompra = rs.getInt("idMotivoCompra");
		casiDte.fechaRegistro = DateValue.fromResultSet(rs, "fechaRegistro");
		// Cerrar		
		stmt.close();		
		return casiDte;
	}
		
	/**
	 * Wraps findCasiDte in a read-only open and close.
	 */
	static CasiDte getCasiDte(DbSession oConn, int idCasiDte) throws AppException {
		try {
			// Abrir
			DbHelper.openRead(oConn);
			CasiDte casiDte = findCasiDte(oConn, idCasiDte);
			DbHelper.close(oConn);
			return casiDte;
			
		} catch( Exception e ) {
			throw DbHelper.handleError(oConn, e);
		}
	}
	
	/**
	 * The company RUT is matched against rutCliente for customer-side types and against
	 * rutProveedor for all others. Only the first row's id is used, and no row, or an id of 0 or
	 * below, yields -1.
	 */
	static int findCasiDteId(DbSession oConn, long nDoc, int tipoDoc, String sRutEmpresa) throws SQLException{
		// Declarar
		int nId=-1;
		DataTable oTabla;
		// Si es venta
		if(DocumentType.isCustomerSide( tipoDoc )){
			oTabla = DbHelper.query(oConn, 
					"SELECT id FROM CasiDTE" +
					" WHERE nDoc=" + nDoc +
					" AND tipoDoc=" + tipoDoc +
					" AND rutCliente=?",
					sRutEmpresa
					);
		} else {
			// Else
			oTabla = DbHelper.query(oConn, 
					"SELECT id FROM CasiDTE" +
					" WHERE nDoc=" + nDoc +
					" AND tipoDoc=" + tipoDoc +
					" AND rutProveedor=?",
					sRutEmpresa
					);
		}
		if(oTabla.rowCount() > 0) nId = oTabla.getInt(0, 0);
		// Retornar
		if(nId<=0) return -1;
		return nId;
	}
	
	/**
	 * Runs the id search and then a full read by id, mapping -1 to null.
	 */
	static CasiDte findCasiDteByRut(DbSession oConn, long nDoc, int tipoDoc, String sRutEmpresa) throws SQLException{
		// Declarar
		int nId = findCasiDteId(oConn, nDoc, tipoDoc, sRutEmpresa);				
		// Si no existe
		if(nId==-1) return null;
		// Obtener casi
		return findCasiDte(oConn, nId);
	}
	
	/**
	 * Uses the same criteria as findCasiDteId, but returns true for any matching row whatever its
	 * id.
	 */
	static boolean existsCasiDte(DbSession oConn, long nDoc, int tipoDoc, String sRutEmpresa) throws SQLException{
		// Si es venta
		if(DocumentType.isCustomerSide( tipoDoc )){
			return DbHelper.query(oConn, 
					"SELECT nDoc FROM CasiDTE" +
					" WHERE nDoc=" + nDoc +
					" AND tipoDoc=" + tipoDoc +
					" AND rutCliente=?",
					sRutEmpresa
					).rowCount() > 0;
		}
		// Else
		return DbHelper.query(oConn, 
				"SELECT nDoc FROM CasiDTE" +
				" WHERE nDoc=" + nDoc +
				" AND tipoDoc=" + tipoDoc +
				" AND rutProveedor=?",
				sRutEmpresa
				).rowCount() > 0;
	}
	
	/**
	 * Uses a plain open rather than a transaction. An id with no row updates nothing and raises no
	 * error.
	 */
	public void setCuentaContable( DbSession oConn, int idCasiDte, int idCuentaContable ) throws AppException{
		try{
			// Abrir
			DbHelper.open(oConn);
			Permisos.verificar(oConn, 0);
			DbHelper.executeUpdate(oConn, "UPDATE CasiDTE SET idCuentaContable=" + idCuentaContable + " WHERE id=" + idCasiDte);
			// Cerrar
			DbHelper.close(oConn);
		} catch(Exception e){
			throw DbHelper.handleError(oConn, e);
		}
	}
	
	/**
	 * Follows the same pattern as setCuentaContable, writing idMotivoCompra instead.
	 */
	public void setMotivoCompra( DbSession oConn, int idCasiDte, int idMotivoCompra ) throws AppException{
		try{
			// Abrir
			DbHelper.open(oConn);
			Permisos.verificar(oConn, 0);
			DbHelper.executeUpdate(oConn, "UPDATE CasiDTE SET idMotivoCompra=" + idMotivoCompra + " WHERE id=" + idCasiDte);
			// Cerrar
			DbHelper.close(oConn);
		} catch(Exception e){
			throw DbHelper.handleError(oConn, e);
		}
	}
	
	/**
	 * Takes a new id from DbHelper.nextId and, when fechaRegistro is absent, fills it with a new
	 * DateValue; both happen before normalize and the insert. The two RUT and two name strings are
	 * bound to the placeholders in column order, while numbers and dates are inlined.
	 * idMotivoCompra is not among the inserted columns. The assigned id is returned and also left
	 * in casiDte.id.
	 */
	static int insertCasiDte( DbSession oConn, CasiDte casiDte ) throws SQLException{
		casiDte.id = DbHelper.nextId(oConn, "CasiDTE");
		if(casiDte.fechaRegistro == null) casiDte.fechaRegistro = new DateValue();
		casiDte.normalize();
		String sql = "INSERT INTO CasiDTE (id, nDoc, tipoDoc" +
		", idProveedor, rutProveedor, nombreProveedor" +
		", idCliente, rutCliente, nombreCliente" +
		", monto, fechaEmision, idCuentaContable, fechaRegistro) VALUES (" + 
		casiDte.id + ", " + casiDte.nDoc + ", " + casiDte.tipoDoc +
		", " + casiDte.idProveedor + ", ?, ?" +
		", " + casiDte.idCliente + ", ?, ?" +
		", " + casiDte.monto + ", " + SqlFormat.formatDate(casiDte.fechaEmision) + ", " + casiDte.idCuentaContable + "" + 
		", " + SqlFormat.formatDate(casiDte.fechaRegistro) + ")";
		executeUpdate(oConn, sql, new String[]{ casiDte.rutProveedor, casiDte.nombreProveedor, casiDte.rutCliente, casiDte.nombreCliente });
		return casiDte.id;
	}

	/**
	 * Creates a Statement only to reach its Connection, prepares sql on it, and binds params[i] as
	 * a string to placeholder i+1. The array must therefore match the placeholders in order and
	 * count. Both statements are closed in finally blocks even when execution fails, and the
	 * affected row count is returned.
	 */
	private static int executeUpdate(DbSession oConn, String sql, String[] params) throws SQLException {
		Statement st = DbHelper.createStatement(oConn);
		try {
			PreparedStatement ps = st.getConnection().prepareStatement(sql);
			try {
				for(int i=0; i<params.length; i++) {
					ps.setString(i + 1, params[i]);
				}
				return ps.executeUpdate();
			} finally {
				ps.close();
			}
		} finally {
			st.close();
		}
	}
}
