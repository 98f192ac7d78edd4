/*
 * Records stock-exit vouchers (the ValeSalida header with DetalleVS lines, SerieDetalleVS serials
 * and DetalleLoteVVS lot links) and applies the stock movements they cause. Public methods open a
 * read or write block on the DbSession, load permissions, do their work and then end the read or
 * commit. Any exception goes through DbHelper.toAppException. Static methods run inside a
 * transaction the caller already holds. Creation goes from createFromDocument or emitVale into
 * insertVale and then insertDetails, which discounts stock and starts cost recalculation. Every
 * load ends in loadByNumero.
 */
package facturacion.servidor;

import facturacion.config.Configuracion;
import facturacion.ent.AbonoAsociado;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DetalleVD;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.GuiaDespacho;
import facturacion.ent.LotStockDocument;
import facturacion.ent.LoteMovimiento;
import facturacion.ent.RevisionRecord;
import facturacion.ent.SalesNote;
import facturacion.ent.SerialItem;
import facturacion.ent.TaxDocument;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.Timestamp;

public class ValeSalidaDao
{

	/** Duplica comillas simples para incluir el texto dentro de un literal SQL */
	private static String sqlText(String s)
	{
		// Doubles each single quote, so a'b becomes a''b. Null is returned unchanged, so callers
		// that wrap the result in quotes get the text null.
		return s == null ? null : s.replace("'", "''");
	}

	
	/**
	 * Returns a display table of the detail lines of the voucher whose idDocV equals the given id,
	 * inside a read block.
	 */
	public DataTable loadDetailTable(DbSession cnx, int idDocV) throws AppException
	{
		try
		{
			DbHelper.beginRead(cnx);
			Permisos.loadPermisos(cnx,0);

			// Lee detalle de vale de stock
			DataTable dt=new DataTable();
			// The bodega id and product id come first, in columns 0 and 1, so the foreign keys and
			// lookups below can refer to them. If the SELECT column order changes, every index
			// used below must move with it.
			dt = DbHelper.queryTable(cnx, 
					"SELECT b.id, c.id, b.nombre, "
					+ "a.cantidad, c.codigo, c.descripcion, a.stockAnterior, a.stockPosterior, a.stockAnteriorTotal, a.stockPosteriorTotal "
					+ "FROM DetalleVS a, Bodega b, Producto c, ValeSalida d "
					+ "WHERE a.idBodega=b.id AND a.idProducto=c.id "
					+ "AND a.nDoc=d.numero AND d.idDocV=" + idDocV + " ORDER BY nItem");
			// Names the id columns that the addLookup calls at the end resolve by name
			// (idProducto, idBodega).
			dt.setForeignKey(1, "idProducto");
			dt.setForeignKey(0, "idBodega");
			dt.setHeaders(new String[]
			{ "Bodega", "Movimiento", "Código", "Descripción", "S.Ant.Bod.", "S.Post.Bod.", "S.Ant.Tot.", "S.Post.Tot." });
			// These hidden-column and format indices count positions in the configured table, so
			// they must stay in step with the headers array and the SELECT.
			dt.setHiddenColumns(new int[]
			{ 1,4,5,6,7 });
			dt.setFormat(1, DataTable.QUANTITY_FORMAT);
			dt.setFormat(4, DataTable.QUANTITY_FORMAT);
			dt.setFormat(5, DataTable.QUANTITY_FORMAT);
			dt.setFormat(6, DataTable.QUANTITY_FORMAT);
			dt.setFormat(7, DataTable.QUANTITY_FORMAT);
			dt.addLookup(0, "Bodega.nombre", "idBodega", true,true);
			dt.addLookup(2, "Producto.codigo", "idProducto", true);
			dt.addLookup(3, "Producto.descripcion", "idProducto");
			// The read is ended only on success. On failure the session is handed to
			// toAppException in the catch.
			DbHelper.endRead(cnx);
			return dt;
		}
		catch (Exception e)
		{
			throw DbHelper.toAppException(cnx, e);
		}
	}


	/** Desconecta documento eliminado del vale de salida y deja observación con descripción del documento eliminado */
	static void unlinkDocC(DbSession cnx,DocumentRef doc) throws AppException, SQLException
	{
		// Does nothing when no voucher points at the deleted purchase document. Otherwise it keeps
		// the voucher but retitles it, stores a description of the document, and clears idDocC.
		LotStockDocument item= loadByDocC(cnx, doc.idDoc);
		if(item==null) return;
		// A revision is saved only when there are details. An annulled voucher loads with an empty
		// detail list, so it never gets one. The revision is taken before the UPDATE, while the
		// link still exists.
		if(item.detalles.size() != 0) saveRevision(cnx, item.numero);
		DbHelper.execute(cnx,"UPDATE ValeSalida SET titulo='Documento eliminado',"
				+ " obsDocRelEliminado='Era por " + sqlText(DteImporter.describeDocument(cnx, doc))
				+ "', idDocC=NULL WHERE numero=" + item.numero);
	}


	/** Desconecta documento eliminado del vale de salida y deja observación con descripción del documento eliminado */
	static void unlinkDocV(DbSession cnx,DocumentRef doc) throws AppException, SQLException
	{
		// Same steps as unlinkDocC, but keyed and cleared on idDocV, the sale-side link.
		LotStockDocument item= loadByDocV(cnx, doc.idDoc);
		if(item==null) return;
		if(item.detalles.size() != 0) saveRevision(cnx, item.numero);
		DbHelper.execute(cnx,"UPDATE ValeSalida SET titulo='Documento eliminado',"
				+ " obsDocRelEliminado='Era por " + sqlText(DteImporter.describeDocument(cnx, doc))
				+ "', idDocV=NULL WHERE numero=" + item.numero);
	}


	/**
	 * Crea vale de salida con detalles de acuerdo a los abonos. Descuenta stock de bodegas,
	 * dejando cantidades negativas.
	 */
	static void createFromDocument(DbSession cnx, TaxDocument doc,
			Vector abonos) throws SQLException, AppException
	{
		// Builds a new voucher in memory and inserts it in the caller's transaction. Emission date
		// is copied from the document only when the setting returns 1; otherwise insertVale fills
		// in today's date.
		LotStockDocument item= new LotStockDocument();
		if(CodigoSecuencia.loadValesConFechaDocRel(cnx)==1) item.fechaEmision=doc.fechaEmision;
		// A positive idCliente makes the document a sale link (idDocV). Any other value, for
		// example 0, stores it as a purchase link (idDocC).
		if(doc.idCliente > 0)
			item.idDocV=doc.idDoc;
		else
			item.idDocC=doc.idDoc;
		item.titulo="Documento";
		// One detail per abono, in abono order, each converted by DetalleVD.fromAbono.
		for(int i=0; i < abonos.size(); i++)
		{
			item.addDetalle(DetalleVD.fromAbono((AbonoAsociado) abonos
					.get(i)));
		}
		applyPricesFromDoc(cnx, item, doc);
		insertVale(cnx, item);
	}


	/**
	 * Crea vale de salida con detalles de acuerdo a los abonos. Descuenta stock de bodegas,
	 * dejando cantidades negativas.
	 */
	static void createFromDocument(DbSession cnx, GuiaDespacho doc,
			Vector abonos) throws SQLException, AppException
	{
		// Same flow as the TaxDocument overload, except that a dispatch guide is always stored as
		// the sale-side link idDocV.
		LotStockDocument item= new LotStockDocument();
		if(CodigoSecuencia.loadValesConFechaDocRel(cnx)==1) item.fechaEmision=doc.fechaEmision;
		item.idDocV=doc.idDoc;
		item.titulo="Documento";
		for(int i=0; i < abonos.size(); i++)
		{
			item.addDetalle(DetalleVD.fromAbono((AbonoAsociado) abonos
					.get(i)));
		}
		applyPricesFromDoc(cnx, item, doc);
		insertVale(cnx, item);
	}


	/**
	 * Aplica precios neto y bruto del documento a los detalles del vale.
	 */
	static void applyPricesFromDoc(DbSession cnx, LotStockDocument item, TaxDocument doc)
			throws SQLException, AppException
	{
		DetalleDocumento detDocRel;
		int kProd;

		// Matches each voucher line to a document line by product id. Net and gross unit prices
		// are copied only on a match; unmatched lines keep their prices. Two voucher lines with
		// the same product get the same document line.
		for(int i=0; i < item.detalles.size(); i++)
		{
			DetalleVD dVale= item.detalles.get(i);
			kProd= dVale.idProducto;
			detDocRel = doc.findDetalle(kProd);
			if (detDocRel != null)
			{
				dVale.precioNEX= detDocRel.precioNEX;
				dVale.precioBruto= detDocRel.precioBruto;
			}
		}
		// Called once, after every price has been copied.
		item.recalculate();
	}


	/**
	 * Aplica precios neto y bruto de la guía a los detalles del vale.
	 */
	static void applyPricesFromDoc(DbSession cnx, LotStockDocument item, GuiaDespacho doc)
			throws SQLException, AppException
	{
		DetalleDocumento detDocRel;
		int kProd;
		// Same matching by product id as the TaxDocument overload, against the guide's lines.
		for(int i=0; i < item.detalles.size(); i++)
		{
			DetalleVD dVale= item.detalles.get(i);
			kProd= dVale.idProducto;
			detDocRel = doc.findDetalle(kProd);
			if (detDocRel != null)
			{
				dVale.precioNEX= detDocRel.precioNEX;
				dVale.precioBruto= detDocRel.precioBruto;
			}
		}
		item.recalculate();
	}


	/**
	 * True when any ValeSalida row has this number. Used by renumber to refuse a number that is
	 * taken.
	 */
	static boolean exists(DbSession cnx, long numero) throws SQLException
	{
		return (DbHelper.exists(cnx,"SELECT Numero FROM ValeSalida WHERE Numero="
				+ numero));
	}


	/**
	 * Read-block wrapper around loadByNumero. Returns null when the number does not exist.
	 */
	public LotStockDocument loadVale(DbSession cnx,long id) throws AppException
	{
		try
		{
			DbHelper.beginRead(cnx);
			Permisos.loadPermisos(cnx,0);
			LotStockDocument item= loadByNumero(cnx, id);
			DbHelper.endRead(cnx);
			return item;
		}
		catch (Exception e)
		{
			throw DbHelper.toAppException(cnx, e);
		}
	}

	/**
	 * Resolves a document id with DteImporter.queryPurchaseDocumentId, then finds the voucher
	 * through its idDocV column.
	 */
	public LotStockDocument loadValeForDocs(DbSession cnx,long nDoc,int tipoDoc,int idBodega) throws AppException
	{
		try
		{
			DbHelper.beginRead(cnx);
			Permisos.loadPermisos(cnx,0);
			LotStockDocument item= loadValeByDocKeys(cnx, nDoc, tipoDoc, idBodega);
			DbHelper.endRead(cnx);
			return item;
		}
		catch (Exception e)
		{
			throw DbHelper.toAppException(cnx, e);
		}
	}

	/**
	 * Resolves a document id with DteImporter.queryDocumentIdByType, then finds the voucher
	 * through its idDocC column.
	 */
	public LotStockDocument loadValeForDocsTx(DbSession cnx,long nDoc,int tipoDoc,int idBodega) throws AppException
	{
		try
		{
			DbHelper.beginRead(cnx);
			Permisos.loadPermisos(cnx,0);
			LotStockDocument item= loadValeByIds(cnx,nDoc, tipoDoc, idBodega);
			DbHelper.endRead(cnx);
			return item;
		}
		catch (Exception e)
		{
			throw DbHelper.toAppException(cnx, e);
		}
	}


	static LotStockDocument loadValeByIds(DbSession cnx,long nDoc,int idTipoDoc,int idBodega) throws SQLException
	{
		int idDoc=DteImporter.queryDocumentIdByType(cnx,nDoc,idTipoDoc,idBodega);
		return loadByDocC(cnx, idDoc);
	}

	static LotStockDocument loadValeByDocKeys(DbSession cnx,long nDoc,int tipoDoc,int idBodega) throws SQLException
	{
		int idDoc=DteImporter.queryPurchaseDocumentId(cnx,nDoc,tipoDoc,idBodega);
		return loadByDocV(cnx, idDoc);
	}


	/*
	 * Carga el vale relacionado a un documento de venta, o null si no tiene
	 */
	static LotStockDocument loadByDocV(DbSession cnx,int idDocV) throws SQLException
	{
		// Only the first matching row is read. If several vouchers share one idDocV, which one is
		// returned depends on the database's row order.
		Statement st = DbHelper.createStatement(cnx);
		ResultSet rs=st.executeQuery("SELECT numero FROM ValeSalida WHERE idDocV="+idDocV);
		if(rs.next()==false)
		{
			// Null means no voucher references this document.
			st.close(); return(null);
		}
		// The statement is closed before loadByNumero opens its own statements.
		long id=rs.getLong("numero");
		st.close();
		return loadByNumero(cnx, id);
	}


	/*
	 * Carga el vale relacionado a un documento de compra, o null si no tiene
	 */
	static LotStockDocument loadByDocC(DbSession cnx,int idDocC) throws SQLException
	{
		// Mirrors loadByDocV on the idDocC column, with the same first-row rule.
		Statement st = DbHelper.createStatement(cnx);
		ResultSet rs=st.executeQuery("SELECT numero FROM ValeSalida WHERE idDocC="+idDocC);
		if(rs.next()==false)
		{
			st.close(); return(null);
		}
		long id=rs.getLong("numero");
		st.close();
		return loadByNumero(cnx, id);
	}


	/**
	 * Returns null when the number is missing. The header statement stays open while the detail
	 * and serial statements run, and all are closed before returning.
	 */
	static LotStockDocument loadByNumero(DbSession cnx,long numero) throws SQLException
	{
		Statement st = DbHelper.createStatement(cnx);
		ResultSet rs=st.executeQuery("SELECT * FROM ValeSalida WHERE numero="+numero);

		// Si no hay registro, regresa null
		if(rs.next()==false)
		{
			st.close(); return(null);
		}
		LotStockDocument item=new LotStockDocument();
		item.numero=numero;
		item.fechaEmision=DateValue.fromResultSet(rs,"fechaEmision");
		item.idDoc=rs.getInt("idDoc");
		item.idUsuarioAgregador=rs.getString("idUsuarioAgregador");
		item.fhRegistro=Timestamp.fromResultSet(rs,"fhRegistro");
		item.fhUltRev=Timestamp.fromResultSet(rs,"fhUltRev");
		item.anulado=rs.getInt("anulado");
		// An annulled voucher returns with only number, dates, idDoc, creator, timestamps and the
		// anulado flag set. Links, texts and details stay at their defaults, so its detail list is
		// always empty.
		if(item.anulado==1)
		{
			st.close();
			return(item);
		}
		item.titulo=rs.getString("titulo");
		item.obs=rs.getString("obs");
		item.obsDocRelEliminado=rs.getString("obsDocRelEliminado");
		item.idDocV=rs.getInt("idDocV");
		item.idDocC=rs.getInt("idDocC");
		item.idBodegaUnica=rs.getInt("idBodegaUnica");
		item.deDoc=rs.getInt("deDoc");
		item.idBodeguero=rs.getInt("idBodeguero");
		item.idRetirador=rs.getInt("idRetirador");
		item.cargoRetirador=rs.getString("cargoRetirador");
		item.montoNEX=rs.getLong("montoNEX");
		item.nRevisiones=rs.getInt("nRevisiones");
		// Carga detalles
		Statement stDet = DbHelper.createStatement(cnx);
		// Lines come back in nItem order, the same order insertDetails wrote them.
		ResultSet rsDet=stDet.executeQuery("SELECT * FROM DetalleVS WHERE nDoc="+item.numero+" ORDER BY NItem");
		while(rsDet.next())
		{
			DetalleVD it=new DetalleVD();
			it.nDoc=numero;
			it.nItem=rsDet.getInt("nItem");
			it.cantidad=rsDet.getBigDecimal("cantidad");
			it.idBodega=rsDet.getInt("idBodega");
			it.idProducto=rsDet.getInt("idProducto");
			it.codigo=rsDet.getString("codigo");
			it.unidad=rsDet.getString("unidad");
			it.descripcion=rsDet.getString("descripcion");
			it.stockAnterior=rsDet.getBigDecimal("stockAnterior");
			it.stockPosterior=rsDet.getBigDecimal("stockPosterior");
			it.stockAnteriorTotal=rsDet.getBigDecimal("stockAnteriorTotal");
			it.stockPosteriorTotal=rsDet.getBigDecimal("stockPosteriorTotal");
			it.precioNEX=rsDet.getBigDecimal("precioNEX");
			it.precioBruto=rsDet.getBigDecimal("precioBruto");
			it.precioTotalNEX=rsDet.getBigDecimal("precioTotalNEX");
			it.precioTotalBruto=rsDet.getBigDecimal("precioTotalBruto");
			// Busca series
			Statement stSerie = DbHelper.createStatement(cnx);
			// One serial query per line, so a voucher with N lines costs N+2 queries, plus lot
			// loads when lots are enabled.
			ResultSet rsSerie=stSerie.executeQuery("SELECT * FROM SerieDetalleVS WHERE nDoc="+item.numero+" AND nItem="+it.nItem+" ORDER BY codigo");
			while(rsSerie.next())
			{
				SerialItem serie=new SerialItem();
				serie.codigo=rsSerie.getString("codigo");
				it.series.add(serie);
			}
			stSerie.close();
			// Lots are loaded only when Configuracion.usaLotes is set; otherwise it.lotes keeps
			// its default.
			if(Configuracion.usaLotes)
				it.lotes=LoteServidor.cargarDetalleLotes(cnx,numero,DocumentType.VALE_SALIDA,it.nItem);
			item.detalles.add(it);
		}
		stDet.close();
		st.close();
		return(item);
	}

	/** Obtiene el documento de venta o compra relacionado al vale de salida */
	public DocumentRef getDocumentRef(DbSession cnx,long numero) throws AppException
	{
		// UNION ALL of a sale branch (DTV through idDocV) and a purchase branch (DTC through
		// idDocC). Each branch fills only its own party column, and only the first row is used.
		try
		{
			DbHelper.beginRead(cnx);
			Permisos.loadPermisos(cnx,0);
			Statement st = DbHelper.createStatement(cnx);
			ResultSet rs=st.executeQuery("SELECT b.nDoc, b.tipoDoc, b.idCliente AS B_IDCLIENTE, NULL AS B_IDPROVEEDOR, b.fechaEmision, b.id"
					+ " FROM ValeSalida a, DTV b"
					+ " WHERE a.idDocV=b.id AND a.numero=" + numero
					+ " UNION ALL SELECT b.nDoc, b.tipoDoc, NULL AS B_IDCLIENTE, "
					+ "b.idProveedor AS B_IDPROVEEDOR, b.fechaEmision, b.id "
					+ "FROM ValeSalida a, DTC b"
					+ " WHERE a.idDocC=b.id AND a.numero=" + numero);
			// No row means the voucher is gone or has neither link, and the caller gets an
			// AppException.
			if(rs.next()==false)
			{
				st.close();
				throw new AppException("YA NO EXISTE el vale, o bien ya no tiene documento relacionado.");
			}
			DocumentRef doc= new DocumentRef();
			doc.idDoc=rs.getInt("id");
			doc.numero=rs.getInt("nDoc");
			doc.tipo=rs.getInt("tipoDoc");
			doc.fecha=DateValue.fromResultSet(rs,"fechaEmision");
			// The party column that is SQL NULL comes back as 0 from getInt. A sale-linked voucher
			// therefore yields idProveedor 0, and a purchase-linked one idCliente 0.
			doc.idCliente=rs.getInt("B_IDCLIENTE");
			doc.idProveedor=rs.getInt("B_IDPROVEEDOR");
			st.close();
			DbHelper.endRead(cnx);
			return(doc);
		}
		catch (Exception e)
		{
			throw DbHelper.toAppException(cnx, e);
		}
	}

	/** Actualiza información general del vale de salida */
	public void update(DbSession cnx,LotStockDocument item) throws AppException
	{
		// Changes only header texts, date, people, montoNEX and per-line descriptions and prices.
		// Quantities, bodegas, links and stock are never touched here.
		try
		{
			DbHelper.beginWrite(cnx);
			Permisos.loadPermisos(cnx,0);
			item.normalize();
			// The stored copy is needed to check the original emission date against the permission
			// rules.
			LotStockDocument vDocI=loadByNumero(cnx, item.numero);
			if(vDocI==null) throw new AppException("El documento referenciado ya no existe.");
			// Either permission 590 or 591 is required. Without 590, both the stored date and the
			// new date must be today's. For example, a holder of only 591 cannot move yesterday's
			// voucher to today.
			if(!Permisos.hasPermiso(cnx,590) && !Permisos.hasPermiso(cnx,591))
				throw new AppException("No tiene permiso para modificar este tipo de documentos.");
			// Si tiene permiso para editar documentos propios, que no sea del día, no lo puede hacer
			if(!Permisos.hasPermiso(cnx,590) && (!DateFormatter.isFechaActual(vDocI.fechaEmision) || !DateFormatter.isFechaActual(item.fechaEmision)))
				throw new AppException("No tiene permiso para modificar este documento, de fecha no actual.");

			// Graba la información general del vale de salida
			String sql="UPDATE ValeSalida"
							+ " SET "
							+ "fechaEmision="+SqlFormat.toSql(item.fechaEmision)+", "
							+ "titulo='"+sqlText(item.titulo)+"', "
							+ "obs='"+sqlText(item.obs)+"', "
							+ "idBodeguero="+SqlFormat.toSql(item.idBodeguero)+", "
							+ "idRetirador="+SqlFormat.toSql(item.idRetirador)+", "
							+ "cargoRetirador='"+sqlText(item.cargoRetirador)+"', "
							+ "montoNEX="+item.montoNEX+" "
							+ "WHERE numero="+item.numero;
			DbHelper.execute(cnx,sql);

			// Descripciones y precios de detalles que se pueden editar
			for(int i=0; i < item.getDetalles().size(); i++)
			{
				// Rows are matched by NDoc and NItem. A detail whose nItem has no row updates
				// nothing and raises no error.
				DetalleVD detVale= (DetalleVD) item.getDetalles().get(i);
				DbHelper.execute(cnx,
					"UPDATE DetalleVS SET "
					+"Descripcion='"+sqlText(detVale.descripcion)+"', "
				+"precioNEX="+detVale.precioNEX+", precioTotalNEX="+detVale.precioTotalNEX
				+", precioBruto="+detVale.precioBruto+", precioTotalBruto="+detVale.precioTotalBruto
				+" WHERE NDoc="+item.numero+" AND NItem="+detVale.nItem);
			}
			// Header and line updates are committed together, as one transaction.
			DbHelper.commit(cnx);
		}
		catch (Exception e)
		{
			throw DbHelper.toAppException(cnx, e);
		}
	}


	/**
	 * Runs in the caller's transaction. StockPrecioVale is keyed by the voucher's idDoc, while
	 * serials and details are keyed by its number. The ValeSalida header row is left in place, and
	 * this method issues no stock updates of its own.
	 */
	static void deleteVale(DbSession cnx,LotStockDocument vDocI) throws SQLException, AppException
	{
		// Si había algún cruce, lo borra
		InventoryCrossing.removeCrossingsForItems(cnx,vDocI.getItems(),vDocI.idDoc);
		// Borra StockPrecioVale
		DbHelper.execute(cnx,"DELETE FROM StockPrecioVale WHERE idVale="+vDocI.idDoc);
		// Borra serie
		DbHelper.execute(cnx,"DELETE FROM SerieDetalleVS WHERE nDoc="+vDocI.numero);
		// Borra detalles del vale
		DbHelper.execute(cnx,"DELETE FROM DetalleVS WHERE nDoc="+vDocI.numero);
	}

	/**
	 * Applies the same permission rules as update, but only the new date is checked.
	 */
	public long emitVale(DbSession cnx,LotStockDocument item) throws AppException
	{
		try
		{
			DbHelper.beginWrite(cnx);
			Permisos.loadPermisos(cnx,0);
			item.normalize();
			if(!Permisos.hasPermiso(cnx,590) && !Permisos.hasPermiso(cnx,591))
				throw new AppException("No tiene permiso para emitir este documento.");
			// Con permiso sólo para documentos propios, no puede emitir con fecha no actual
			if(!Permisos.hasPermiso(cnx,590) && !DateFormatter.isFechaActual(item.fechaEmision))
				throw new AppException("No tiene permiso para emitir este documento con fecha no actual.");

			// Busca vale para la misma operación si es que tenía una
			if(item.idOp>0)
			{
				// A positive idOp makes emission repeatable for the same operation. For example, a
				// repeated call with idOp 77 returns the number already stored for 77 instead of
				// inserting a second voucher. An idOp of 0 or less always inserts.
				DataTable dtOp=DbHelper.queryTable(cnx,"SELECT numero FROM ValeSalida WHERE idOp="+item.idOp);
				if(dtOp.rowCount()>0)
				{
					// Ya existe para esta operación, se devuelve el número
					long numero=dtOp.getLong(0,0);
					// Commits the empty write block, so the session is left in the same state as
					// after a normal emission.
					DbHelper.commit(cnx);
					return(numero);
				}
			}
			long nDoc;
			nDoc=insertVale(cnx,item);
			DbHelper.commit(cnx);
			return(nDoc);
		}
		catch (Exception e)
		{
			throw DbHelper.toAppException(cnx, e);
		}
	}

	/** Antes de grabar la nota de venta; no hace nada */
	static void beforeSave(DbSession cnx,SalesNote item) throws SQLException, AppException
	{

	}

	/** Después de grabar la nota de venta; no hace nada */
	static void afterSave(DbSession cnx,SalesNote item) throws SQLException, AppException
	{

	}


	/**
	 * Runs in the caller's transaction. It allocates the number and ValeStock id, fills defaults,
	 * writes ValeStock and then the header, and hands the lines to insertDetails.
	 */
	static long insertVale(DbSession cnx,LotStockDocument item) throws SQLException, AppException
	{
		item.idUsuarioAgregador=cnx.user;
		item.numero=DbHelper.nextNumber(cnx,"ValeSalida","Numero");
		item.idDoc=DbHelper.nextId(cnx,"ValeStock");
		// prepare runs after the number and id are assigned and before the date and timestamp
		// defaults are filled.
		item.prepare();
		if(item.fechaEmision==null) item.fechaEmision=new DateValue();
		// When fhRegistro is missing, both timestamps get the same new instance, so registration
		// and last revision start equal.
		if(item.fhRegistro==null) item.fhRegistro=item.fhUltRev=new Timestamp();
		// Graba información de nuevo registro de ValeStock
		DbHelper.execute(cnx,"INSERT INTO ValeStock (ID) VALUES ("+item.idDoc+")");
		// Crea encabezado de vale de salida
		String sql="INSERT INTO ValeSalida ("
				+ "numero, fechaEmision, idDoc, anulado, "
				+ "titulo, obs, idDocV, idDocC, "
				+ "idBodegaUnica, deDoc, "
				+ "idBodeguero, idRetirador, cargoRetirador, montoNEX, "
				+ "idUsuarioAgregador, nItems, fhRegistro, fhUltRev, idOp) "
				+ "VALUES ("
				+item.numero+", '"+item.fechaEmision.toSqlString()+"', "+item.idDoc+", "+item.anulado+", "
				+"'"+sqlText(item.titulo)+"', '"+sqlText(item.obs)+"', "+SqlFormat.toSql(item.idDocV)+", "+SqlFormat.toSql(item.idDocC)+", "
				+SqlFormat.toSql(item.idBodegaUnica)+", "+item.deDoc+", "
				+SqlFormat.toSql(item.idBodeguero)+", "+SqlFormat.toSql(item.idRetirador)
				+", '"+sqlText(item.cargoRetirador)+"', "+item.montoNEX
				+", '"+sqlText(item.idUsuarioAgregador)+"', "+item.getDetalles().size()+", "
				+item.fhRegistro.toSqlString()+", "+item.fhUltRev.toSqlString()+", "+item.idOp+")";
		// The header stores nItems as the detail count at insert time.
		DbHelper.execute(cnx,sql);
		// Stock discounts and cost recalculation happen inside insertDetails, after the header row
		// exists.
		insertDetails(cnx,item);
		return(item.numero);
	}

	/**
	 * First pass: every product is checked and its stock row read before any stock changes. A
	 * missing product therefore aborts before anything is discounted.
	 */
	static long insertDetails(DbSession cnx,LotStockDocument item) throws SQLException, AppException
	{
		Vector stockBodega=new Vector();
		Vector stockProducto=new Vector();
		Vector costos=new Vector();

		// Verifica e inserta al vector
		for(int i = 0; i < item.getDetalles().size(); i++)
		{
			DetalleVD detVale = (DetalleVD) item.getDetalles().get(i);
			// Verifica si producto llevaba stock
			if(ProductoDao.queryLlevaStock(cnx,detVale.idProducto) == -1)
			{
				// The position counts from 1. A failure on the third line reports N°3.
				throw new AppException( "El producto N°" + (i + 1) + " YA NO EXISTE");
			}
			DataTable dt2=DbHelper.queryTable(cnx,
					"SELECT a.Stock, b.Stock, a.CostoNEX FROM Producto a, ProdBod b"
							+ " WHERE a.Id=" + detVale.idProducto
							+ " AND b.IdProducto=" + detVale.idProducto
							+ " AND b.IdBodega=" + detVale.idBodega);
			stockBodega.add(dt2.getDecimal(0,1));
			stockProducto.add(dt2.getDecimal(0,0));
			costos.add(dt2.getDecimal(0,2));
		}

	   // Graba información de cada detalle y ajusta stock
	for(int i=0; i < item.getDetalles().size(); i++)
	{
	// Second pass. abs().negate() turns both 5 and -5 into -5, and 0 stays 0, so a voucher always
	// removes stock and never adds it.
	DetalleVD detVale=(DetalleVD) item.getDetalles().get(i);
	// Cantidad siempre negativa
	detVale.cantidad=detVale.cantidad.abs().negate();

	// Lee stock del producto y de la bodega en que salió
	DataTable dt2=DbHelper.queryTable(cnx,
		"SELECT a.Stock, b.Stock, a.CostoNEX FROM Producto a, ProdBod b"
				+ " WHERE a.Id=" + detVale.idProducto
				+ " AND b.IdProducto=" + detVale.idProducto
				+ " AND b.IdBodega=" + detVale.idBodega);
	// Stock is read again here, not taken from the first pass, so each line records the stock
	// after the addStock calls made for earlier lines.
	detVale.stockAnteriorTotal=dt2.getDecimal(0,0);
	detVale.stockAnterior=dt2.getDecimal(0,1);
	// Acá se sustrae al estar en negativo.
	detVale.stockPosterior = detVale.stockAnterior.add(detVale.cantidad);
	// With stockAnterior 10 and cantidad -3, stockPosterior is 7. Results may go below zero;
	// nothing here blocks it.
	detVale.stockPosteriorTotal = detVale.stockAnteriorTotal.add(detVale.cantidad);

	// Cost is captured at issue time. costoNexOriginal starts equal to costoNex.
	detVale.costoNex=dt2.getDecimal(0,2);
	detVale.costoNexOriginal=detVale.costoNex;

	 // Descuenta stock
	ProductoDao.addStock(cnx, detVale.idProducto, detVale.idBodega, detVale.cantidad);
	// Graba detalle de vale

	DbHelper.execute(cnx,"INSERT INTO DetalleVS "
					+ "(nDoc, nItem, cantidad, idBodega, idProducto, codigo, unidad, "
					+ "descripcion, stockAnterior, stockPosterior, "
					+ "stockAnteriorTotal, stockPosteriorTotal, "
					+ "precioNEX, precioTotalNEX, precioBruto, precioTotalBruto) "
					+ "VALUES (" + detVale.nDoc + ", " + detVale.nItem + ", " + detVale.cantidad
					+ ", " + SqlFormat.toSql(detVale.idBodega) + ", " + SqlFormat.toSql(detVale.idProducto) + ", '" + sqlText(detVale.codigo) + "', '" + sqlText(detVale.unidad) + "'"
					+ ", '" + sqlText(detVale.descripcion) + "', " + detVale.stockAnterior + ", " + detVale.stockPosterior
					+ ", " + detVale.stockAnteriorTotal + ", " + detVale.stockPosteriorTotal
					+ ", " + detVale.precioNEX + ", " + detVale.precioTotalNEX
					+ ", " + detVale.precioBruto + ", " + detVale.precioTotalBruto + ")");

		//Guarda relación entre detalle de vale y lotes
		for(int j=0; j < detVale.lotes.size(); j++)
		{
			// The link row keeps lote.cantidad as given, but LoteV is reduced by its absolute
			// value, so a lot of 4 or -4 lowers stock by 4 either way.
			LoteMovimiento lote=(LoteMovimiento) detVale.lotes.get(j);
			DbHelper.execute(cnx,"INSERT INTO DetalleLoteVVS "
					+ "(nDoc, nItem, idLoteV, cantidad) VALUES ("+item.numero+","+detVale.nItem+","
					+lote.idLoteV+","+lote.cantidad+")");
			//Descuenta stock del lote
			DbHelper.execute(cnx,"UPDATE LoteV SET stock=stock-"+lote.cantidad.abs()+" WHERE id="+lote.idLoteV);
		}
		// Graba serie del documento
		for(int j=0; j < detVale.series.size(); j++)
		{
			SerialItem serie = detVale.series.get(j);
			DbHelper.execute(cnx,"INSERT INTO SerieDetalleVS (nDoc, nItem, codigo)"
					+" VALUES ("+item.numero+","+detVale.nItem+",'"+sqlText(serie.codigo)+"')");
			// The serial movement is the sign of cantidad: -1 for any outgoing line, 0 for a zero
			// quantity.
			BigDecimal unidadSerie = BigDecimal.valueOf(detVale.cantidad.signum());
			// No SerieBod row for this serial and bodega means the UPDATE touched 0 rows, and a
			// row is inserted with stock -1.
			if (DbHelper.execute(cnx,
					"UPDATE SerieBod SET Stock=Stock+" + unidadSerie
					+ " WHERE nSerie='" + sqlText(serie.codigo) + "' AND IdBodega="	+ detVale.idBodega) == 0)
			{
				DbHelper.execute(cnx,
						"INSERT INTO SerieBod (nSerie, idBodega, idProducto, stock)"
					+" VALUES ('" + sqlText(serie.codigo) + "'," + detVale.idBodega
					+ "," + detVale.idProducto + "," + unidadSerie + ")");
			}
			else if(DbHelper.queryDecimal(cnx,"SELECT stock FROM SerieBod "
					+"WHERE nSerie='"+sqlText(serie.codigo)+"' AND IdBodega="+detVale.idBodega).
					compareTo(BigDecimal.ZERO)==0)
			{
				// When the update brings a serial's stock to exactly 0, for example from 1 to 0,
				// its SerieBod row is removed.
				DbHelper.execute(cnx,"DELETE FROM SerieBod WHERE nSerie='"+sqlText(serie.codigo)+"' AND IdBodega="+detVale.idBodega);
			}
		}
	}

	// Cost recalculation starts from the smallest voucher idDoc involved. It begins as this
	// voucher's own id.
	int idDocValeMenor=item.idDoc;

	// Si tiene documento de venta relacionado, toma el menor idDoc entre los vales relacionados
	if(item.idDocV!=0)
	{
		// Obtiene vale más antiguo que pudiera estar relacionado
		DataTable dt=DbHelper.queryTable(cnx,"SELECT TOP 1 idDoc FROM ValeSalida "
			+"WHERE idDocV IN (SELECT b.idDoc FROM DocRelV b WHERE b.idDocRel="+item.idDocV+") "
			+"ORDER BY idDoc");
		if(dt.rowCount()>0)
		{
			int idDocVale=dt.getInt(0,0);
			if(idDocVale<idDocValeMenor) idDocValeMenor=idDocVale;
		}
	}

	// With lines present, recalcCostsFrom runs once per line. A product on two lines is
	// recalculated twice.
	if(item.detalles.size()>0)
	{
	// Recalcula costos de todos los productos que se retiraron, a partir del descuento de este vale.
	for(int i=0; i<item.detalles.size(); i++)
	{
	DetalleVD detVale=item.detalles.get(i);
	ValeStockManager.recalcCostsFrom(cnx, detVale.idProducto, idDocValeMenor);
	}
	}
	else if(item.idDocV!=0)
	{
	// Recalcula costos de todos los productos que se facturaron, a partir del descuento de este vale.
	DataTable dtProds=DbHelper.queryTable(cnx,"SELECT DISTINCT a.idProducto FROM DetalleFV a, FacturaV b"
		+" WHERE a.nDoc=b.numero AND a.tipoDoc=b.tipo AND b.idDoc="+item.idDoc+" ORDER BY a.idProducto");
	for(int i=0; i<dtProds.rowCount(); i++)
	{
	ValeStockManager.recalcCostsFrom(cnx, dtProds.getInt(i,0), idDocValeMenor);
	}
	}
	// Returns the number assigned in insertVale.
	return(item.numero);
	}

	public void createRevision(DbSession cnx,long numero) throws AppException
	{
		try
		{
			// Requires an existing voucher with details, checked before permissions. An annulled
			// voucher always fails, because it loads with no details.
			DbHelper.beginWrite(cnx);
			LotStockDocument vDocI=loadByNumero(cnx, numero);
			if(vDocI==null) throw new AppException("YA NO EXISTE el Vale de Salida N°"+numero);
			if(vDocI.detalles.size()==0) throw new AppException("El Vale de Salida YA NO TIENE DETALLES. No es necesario crear nueva revisión.");
			if(!Permisos.hasPermiso(cnx,590) && !Permisos.hasPermiso(cnx,591))
				throw new AppException("No tiene permiso para modificar vales de salida.");
			// Only the stored emission date is checked here, since nothing is being changed.
			if(!Permisos.hasPermiso(cnx,590) && !DateFormatter.isFechaActual(vDocI.fechaEmision))
				throw new AppException("No tiene permiso para modificar vale de salida de fecha no actual.");
			saveRevision(cnx,numero);
			DbHelper.commit(cnx);
		}
		catch (Exception e)
		{
			throw DbHelper.toAppException(cnx, e);
		}
	}


	/**
	 * Runs in the caller's transaction. It builds a revision dated today for this number, prepares
	 * it and hands it to ValeSalidaRevisions.applyRevision.
	 */
	static void saveRevision(DbSession cnx,long numero) throws AppException, SQLException
	{
		RevisionRecord revision=new RevisionRecord();
		revision.fechaRevision=new DateValue();
		revision.docNumber=numero;
		revision.prepare();

		ValeSalidaRevisions.applyRevision(cnx,revision);
	}


	/**
	 * Refuses a new number that is already used. A lastNumero that does not exist updates 0 rows
	 * without an error.
	 */
	public void renumber(DbSession cnx,long lastNumero,long newNumero) throws AppException
	{
		try
		{
			DbHelper.beginWrite(cnx);
			Permisos.loadPermisos(cnx,0);
			// Si ya existe este número
			if(exists(cnx,newNumero) == true)
				throw new AppException("YA EXISTE un Vale de Salida registrado con el NÚMERO " + newNumero);
			// This updates only the ValeSalida header row. Rows that carry the number in nDoc
			// (DetalleVS, SerieDetalleVS, DetalleLoteVVS) are not touched by this statement.
			DbHelper.execute(cnx,"UPDATE ValeSalida SET Numero="+newNumero+" WHERE Numero="+lastNumero);
			DbHelper.commit(cnx);
		}
		catch (Exception e)
		{
			throw DbHelper.toAppException(cnx, e);
		}
	}

}
