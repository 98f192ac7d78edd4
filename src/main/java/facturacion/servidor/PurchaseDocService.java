/*
 * Stores and retrieves special purchase documents in DocEspC, together with their tax lines in
 * ImpDocEspC and non-recoverable VAT lines in IvaNoRecDEC, and keeps the linked DTC row in step.
 * Public methods open a read or a transaction on the session, check permission code 0 where they
 * call Permisos, call the static helpers that run the SQL, and commit or release before returning.
 * Every exception is routed through DbHelper.wrapError. The static helpers open no transaction of
 * their own and run inside whatever the caller has opened. Writes are refused when the purchase
 * book is not in its input stage or the accounting period is closed to purchases.
 */
package facturacion.servidor;

import facturacion.ent.AccountingPeriod;
import facturacion.ent.AdditionalItem;
import facturacion.ent.DocTax;
import facturacion.ent.DocumentType;
import facturacion.ent.SalesBook;
import facturacion.ent.TaxDocument;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import reutil.DbSession;
import reutil.Permisos;

/**
 * Documentos especiales de compra (DocEspC): lectura, alta, modificacion y
 * borrado, con sus impuestos y el detalle de IVA no recuperable.
 */
public class PurchaseDocService
{
  /**
   * Matches on number, type, issue date, book and VAT amount together and returns the value that
   * queryInt gives, with no -1 substitution, unlike queryPurchaseId.
   */
  public int findPurchaseIdByDate( DbSession s, long numero, int tipo, reutil.DateValue fec, int idLibro, long iva ) throws reutil.AppException
  {
    try
    {
      reutil.DbHelper.beginRead( s );
      int id = reutil.DbHelper.queryInt( s, "SELECT id FROM DocEspC WHERE numero="+ numero +" AND tipo="+ tipo +" AND fechaEmision="+ fec.toSql() +" AND idLibro="+ idLibro +" AND iva="+ iva );
      reutil.DbHelper.release( s );
      return id;
    }
    catch( Exception e ) { throw reutil.DbHelper.wrapError( s, e ); }
  }

  public int findPurchaseId( DbSession s, long numero, int tipo, int idProveedor ) throws reutil.AppException
  {
    try
    {
      reutil.DbHelper.beginRead( s );
      int id = queryPurchaseId( s, numero, tipo, idProveedor );
      reutil.DbHelper.release( s );
      return id;
    }
    catch( Exception e ) { throw reutil.DbHelper.wrapError( s, e ); }
  }

  /**
   * Finds a document by number, type and supplier; a zero from queryInt is turned into -1, which
   * findPurchaseByNumber treats as not found.
   */
  static int queryPurchaseId( DbSession s, long numero, int tipo, int idProveedor ) throws SQLException
  {
    int id = reutil.DbHelper.queryInt( s, "SELECT id FROM DocEspC WHERE numero="+ numero +" AND"+
                                " tipo="+ tipo +" AND"+ " idProveedor="+ idProveedor );
    if( id == 0 ) id = -1;
    return id;
  }

  /**
   * Returns null when no document has that number, type and supplier; otherwise it returns the
   * full document with its tax lines and VAT lines.
   */
  static TaxDocument findPurchaseByNumber( DbSession s, long numero, int tipo, int idProveedor ) throws SQLException
  {
    int id = queryPurchaseId( s, numero, tipo, idProveedor );
    if( id == -1 ) return null;
    return readPurchase( s, id );
  }

  public TaxDocument loadPurchase( DbSession s, int id ) throws reutil.AppException
  {
    try
    {
      reutil.DbHelper.beginRead( s );
      // The permission check for code 0 runs before any row is read.
      Permisos.verificar( s, 0 );
      TaxDocument o = readPurchase( s, id );
      reutil.DbHelper.release( s );
      return o;
    }
    catch( Exception e ) { throw reutil.DbHelper.wrapError( s, e ); }
  }

  /**
   * Builds a TaxDocument from one DocEspC row and then from its child rows, using one Statement
   * for all three queries. It returns null, after closing the statement, when no row has that id.
   * Whole-number money columns are read as long and wrapped in BigDecimal, while porcIva and the
   * fixed-asset amounts are read as BigDecimal directly.
   */
  static TaxDocument readPurchase( DbSession s, int id ) throws SQLException
  {
    Statement st = reutil.DbHelper.createStatement( s );
    ResultSet  r = st.executeQuery( "SELECT * FROM DocEspC WHERE id="+ id );
    if( !r.next() ) { st.close(); return null; }
    TaxDocument document = new TaxDocument();
    document.id = id;
    document.numero = r.getLong( "numero" );
    document.tipo = r.getInt( "tipo" );
    document.idProveedor = r.getInt( "idProveedor" );
    document.fechaEmision = reutil.DateValue.read( r, "fechaEmision" );
    document.idDoc = r.getInt( "idDoc" );
    document.totales.exento = new java.math.BigDecimal( r.getLong( "exento" ) );
    document.totales.neto = new java.math.BigDecimal( r.getLong( "neto" ) );
    document.totales.iva = new java.math.BigDecimal( r.getLong( "iva" ) );
    document.totales.porcIva = r.getBigDecimal( "porcIva" );
    document.totales.ivaPropio = r.getLong( "ivaPropio" );
    document.totales.ivaTerceros = r.getLong( "ivaTerceros" );
    document.totales.impAdic = new java.math.BigDecimal( r.getLong( "impAdic" ) );
    document.totales.impAdicCC = new java.math.BigDecimal( r.getLong( "impAdicCC" ) );
    document.totales.imp18211 = new java.math.BigDecimal( r.getLong( "imp18211" ) );
    document.totales.monto = new java.math.BigDecimal( r.getLong( "monto" ) );
    document.totales.ivaNoRec = r.getLong( "ivaNoRec" );
    document.totales.netoActivoFijo = r.getBigDecimal( "netoActivoFijo" );
    document.totales.ivaActivoFijo = r.getBigDecimal( "ivaActivoFijo" );
    document.totales.tabPuros = r.getLong( "tabPuros" );
    document.totales.tabCigarrillos = r.getLong( "tabCigarrillos" );
    document.totales.tabElaborado = r.getLong( "tabElaborado" );
    document.totales.impVehiculo = r.getLong( "impVehiculo" );
    document.emisor.rut = r.getString( "EM_rut" );
    document.emisor.nombre = r.getString( "EM_nombre" );
    document.cotizacion = r.getString( "cotizacion" );
    document.ordenCompra = r.getString( "ordenCompra" );
    document.idPeriodoContable = r.getInt( "idPeriodoContable" );
    document.obs = r.getString( "obs" );
    document.idUsuarioAgregador = r.getString( "idUsuarioAgregador" );
    document.fechaRegistro = reutil.DateValue.read( r, "fechaRegistro" );
    document.horaRegistro = reutil.SqlTime.read( r, "horaRegistro" );
    document.idMotivoCompra = r.getInt( "idMotivoCompra" );
    document.idLibro = r.getInt( "idLibro" );
    document.idSucursal = r.getInt( "idSucursal" );
    // The header result set is closed before the same statement runs the next query.
    r.close();
    // Tax lines are read in nItem order, so the list order follows the numbering that
    // insertPurchaseRecord writes.
    ResultSet imp_ = st.executeQuery( "SELECT * FROM ImpDocEspC WHERE nDoc="+ document.id +" ORDER BY nItem" );
    while( imp_.next() )
    {
      DocTax impuesto = new DocTax();
      impuesto.nDoc = imp_.getInt( "nDoc" );
      impuesto.idImpuesto = imp_.getInt( "idImpuesto" );
      impuesto.codigoSII = imp_.getString( "codigoSII" );
      impuesto.monto = new java.math.BigDecimal( imp_.getLong( "monto" ) );
      impuesto.porcentaje = imp_.getBigDecimal( "porcentaje" );
      impuesto.daCredF = imp_.getInt( "daCredF" );
      impuesto.tipo = imp_.getInt( "tipo" );
      document.totales.impuestos.add( impuesto );
    }
    imp_.close();
    // Non-recoverable VAT items are also read in nItem order and go into ivaNoRecItems.
    ResultSet i18_ = st.executeQuery( "SELECT * FROM IvaNoRecDEC WHERE nDoc="+ document.id +" ORDER BY nItem" );
    while( i18_.next() )
    {
      AdditionalItem item = new AdditionalItem();
      item.nDoc = i18_.getLong( "nDoc" );
      item.nItem = i18_.getInt( "nItem" );
      item.causal = i18_.getInt( "causal" );
      item.monto = i18_.getLong( "monto" );
      document.totales.ivaNoRecItems.add( item );
    }
    st.close();
    return document;
  }

  /**
   * Inside one transaction, rewrites the number, supplier, issue date and header amounts of an
   * existing document. It then copies number, supplier, date and total into the linked DTC row.
   * Tax lines and VAT lines are not rewritten.
   */
  public void updatePurchase( DbSession s, TaxDocument documento ) throws reutil.AppException
  {
    try
    {
      reutil.DbHelper.beginTransaction( s );
      Permisos.verificar( s, 0 );
      documento.normalizar();
      TaxDocument anterior = readPurchase( s, documento.id );
      // The stored row must still exist with the same tipo and idDoc; otherwise the caller's copy
      // is treated as outdated.
      if( (anterior==null) || (anterior.tipo!=documento.tipo) || (anterior.idDoc!=documento.idDoc) )
        throw reutil.AppException.outdated();
      // The uniqueness check runs only when number or supplier changed, because an unchanged key
      // would match the document itself.
      boolean actualizoNumero = (anterior.numero!=documento.numero || anterior.idProveedor!=documento.idProveedor);
      if( actualizoNumero && reutil.DbHelper.exists( s, "SELECT * FROM DocEspC WHERE numero="+ documento.numero +" AND tipo="+ documento.tipo +" AND idProveedor="+ documento.idProveedor ) )
        throw new reutil.AppException( "YA EXISTE una "+ DocumentType.describe( documento.tipo )
                                          + " registrada con ese número y proveedor. No se puede modificar." );
      // The book comes from the stored document, not the incoming one. Edits are allowed only
      // while its estado is 1, which the message calls the Ingreso stage.
      SalesBook lc = LibroCompraDb.loadBook( s, anterior.idLibro );
      if( lc.estado != 1 )
        throw new reutil.AppException( "No puede modificar el documento pues el Libro de Compra de "+ SalesBook.describePeriodo( "" + lc.anomes ) +" no se encuentra en etapa de Ingreso." );
      /*---- Documento ----*/
      reutil.DbHelper.execute( s, "UPDATE DocEspC SET numero="+ documento.numero +", idProveedor="+ documento.idProveedor +", fechaEmision="+ documento.fechaEmision.toSqlDate() +", exento="+ documento.totales.exento +", neto="+ documento.totales.neto +", iva="+ documento.totales.iva +", imp18211="+ documento.totales.imp18211 +", porcIva="+ documento.totales.porcIva +", monto="+ documento.totales.monto  +" WHERE Id="+ documento.id );
      // anterior.idDoc selects the DTC row; it equals documento.idDoc after the check above.
      reutil.DbHelper.execute( s, "UPDATE DTC SET nDoc="+ documento.numero +", idProveedor="+ documento.idProveedor +", fechaEmision="+ documento.fechaEmision.toSql() +", monto="+ documento.totales.monto +" WHERE id="+ anterior.idDoc );
      reutil.DbHelper.commit( s );
    }
    catch( Exception e ) { throw reutil.DbHelper.wrapError( s, e ); }
  }

  /**
   * Rejects a duplicate number, type and supplier, then delegates to insertPurchaseRecord and
   * commits; it returns the new id.
   */
  public int insertPurchase( DbSession s, TaxDocument documento ) throws reutil.AppException
  {
    try
    {
      reutil.DbHelper.beginTransaction( s );
      Permisos.verificar( s, 0 );
      documento.normalizar();
      if( reutil.DbHelper.exists( s, "SELECT * FROM DocEspC WHERE numero="+ documento.numero +" AND tipo="+ documento.tipo +" AND idProveedor="+ documento.idProveedor ) )
        throw new reutil.AppException( "YA EXISTE documento registrado con ese número, tipo y proveedor. No se puede agregar." );
      documento.normalizar();
      int id = insertPurchaseRecord( s, documento );
      reutil.DbHelper.commit( s );
      return id;
    }
    catch( Exception e ) { throw reutil.DbHelper.wrapError( s, e ); }
  }

  /**
   * Fills defaults, resolves the book and period, writes the header and its child rows, and
   * returns the new id, all within the caller's transaction. The order matters: totals are
   * computed before the INSERT uses them, and the id is reserved before DteImporter and the child
   * rows refer to it.
   */
  static int insertPurchaseRecord( DbSession s, TaxDocument o ) throws SQLException, reutil.AppException
  {
    // A missing author defaults to the session user, and a missing registration date to the
    // current date and time, both taken from one Timestamp.
    if( o.idUsuarioAgregador == null ) o.idUsuarioAgregador = s.user;
    if( o.fechaRegistro == null )
    {
      reutil.Timestamp ahora = new reutil.Timestamp();
      o.fechaRegistro = ahora.date();
      o.horaRegistro = ahora.time();
    }

    o.calcularTotales();
    // With no book given, one is found or created from the issue date and the period code comes
    // from that book; a supplied idLibro keeps the supplied idPeriodoContable.
    if( o.idLibro == 0 )
    {
      o.idLibro = LibroCompraDb.getOrCreateBookForDate( s, o.fechaEmision );
      o.idPeriodoContable = LibroCompraDb.getPeriodCode( s, o.idLibro );
    }
    AccountingPeriod pe = PeriodoContableDao.consultarPeriodo( s, o.idPeriodoContable );
    // If the period is closed to purchases, the insert aborts before any row is written.
    if( pe.cerradoCompras == 1 )
      throw new reutil.AppException( "El período contable relacionado("+ pe +") está CERRADO a movimientos de COMPRAS." );
    o.id = reutil.DbHelper.nextId( s, "DocEspC" );
    DteImporter.insertPurchaseDocument( s, o );
    o.registrarAuditoria();
    String sql;
    sql  = "INSERT INTO DocEspC (id, numero,   tipo,   idProveedor,   fechaEmision,   idDoc,  exento,   neto,  iva,  porcIva, ivaPropio,  ivaTerceros,  impAdic,  impAdicCC,  imp18211,  monto,  ivaNoRec,  cotizacion,   ordenCompra , idPeriodoContable,  obs,   idUsuarioAgregador,  fechaRegistro,  horaRegistro,  idMotivoCompra,  idLibro,  idSucursal) VALUES ( ";
    sql += o.id +", "+ o.numero +", "+ o.tipo +", "+ reutil.SqlFormat.formatId( (long)o.idProveedor ) +", "+ reutil.SqlFormat.formatDate( o.fechaEmision ) +", "+ reutil.SqlFormat.formatId( (long)o.idDoc ) +", ";
    sql += o.totales.exento +", "+ o.totales.neto +", "+ o.totales.iva +", "+ o.totales.porcIva +", "+ o.totales.ivaPropio +", "+ o.totales.ivaTerceros +", "+ o.totales.impAdic +", "+ o.totales.impAdicCC +", "+ o.totales.imp18211 +", "+ o.totales.monto +", "+ o.totales.ivaNoRec +", ";
    // sqlText here turns null into empty text, so these three columns always receive a quoted
    // string.
    sql += "'"+ sqlText( o.cotizacion ) +"', '"+ sqlText( o.ordenCompra ) +"', "+ o.idPeriodoContable +", '"+ sqlText( o.obs ) +"', ";
    sql += reutil.SqlFormat.formatText( o.idUsuarioAgregador ) +", "+ o.fechaRegistro.toSql() +", "+ o.horaRegistro.toSql() +", "+ reutil.SqlFormat.formatId( (long)o.idMotivoCompra ) +", "+ reutil.SqlFormat.formatId( (long)o.idLibro ) +", "+ reutil.SqlFormat.formatId( (long)o.idSucursal ) +")";
    reutil.DbHelper.execute( s, sql );
    // After the insert, the supplier's RUT is used to look for a book that already lists this
    // document. If one exists, the header and the DTC row are moved to that book's period.
    String r = ProveedorDao.queryRut( s, o.idProveedor );
    int idLibro = LibroCompraDb.findBookIdForDocument( s, o.numero, o.tipo, r );
    if( idLibro > 0 ) 
    {
      o.idLibro = idLibro;
      o.idPeriodoContable = LibroCompraDb.getPeriodCode( s, idLibro );
      reutil.DbHelper.execute( s, "UPDATE DocEspC SET idLibro="+ idLibro +", idPeriodoContable="+ o.idPeriodoContable +" WHERE id="+ o.id );
      reutil.DbHelper.execute( s, "UPDATE DTC SET idPeriodoContable="+ o.idPeriodoContable +" WHERE id="+ o.idDoc );
    }
    // Tax lines are written after TaxDataAccess.resolveDocumentTaxes has run on the document, with
    // nItem set to the 1-based list position, so the third tax is stored as item 3.
    TaxDataAccess.resolveDocumentTaxes( s, o, true );
    for( int i=0; i<o.totales.impuestos.size(); ++i )
    {
      DocTax impuesto = o.totales.impuestos.get( i );
      reutil.DbHelper.execute( s, "INSERT INTO ImpDocEspC (nDoc, nItem, idImpuesto, codigoSII, monto,  porcentaje, daCredF, tipo) VALUES ("+
                         impuesto.nDoc +", "+ (i+1) +", "+ reutil.SqlFormat.formatId( (long)impuesto.idImpuesto ) +", '"+ sqlText( impuesto.codigoSII ) +"', "+ impuesto.monto +", "+ impuesto.porcentaje +", "+ impuesto.daCredF +", "+ impuesto.tipo +")" );
    }
    for( int i=0; i<o.totales.ivaNoRecItems.size(); ++i )
    {
      AdditionalItem item = o.totales.ivaNoRecItems.get( i );
      // VAT items are keyed by the new document id and numbered from 1 in the same way.
      reutil.DbHelper.execute( s, "INSERT INTO IvaNoRecDEC (nDoc, nItem, causal, monto) VALUES ("+
                         o.id +", "+ (i+1) +", "+ item.causal +", "+ item.monto +")" );
    }
    return o.id;
  }

  /**
   * In one transaction, deletes the child rows, then the header, then the DTC records through
   * DteImporter. A missing document, or one that LibroCompraDb.checkDocumentDeletable rejects,
   * aborts before anything is deleted.
   */
  public void deletePurchase( DbSession s, int id ) throws reutil.AppException
  {
    try
    {
      reutil.DbHelper.beginTransaction( s );
      Permisos.verificar( s, 0 );
      TaxDocument o = readPurchase( s, id );
      if( o == null ) throw new reutil.AppException( "YA NO EXISTÍA el documento referenciado." );
      LibroCompraDb.checkDocumentDeletable( s, o.getDocumentKey() );
      reutil.DbHelper.execute( s, "DELETE FROM ImpDocEspC WHERE NDoc="+ id );
      reutil.DbHelper.execute( s, "DELETE FROM IvaNoRecDEC WHERE NDoc="+ id );
      reutil.DbHelper.execute( s, "DELETE FROM DocEspC WHERE Id="+ id );
      DteImporter.deletePurchaseDocumentRecords( s, o.idDoc );
      reutil.DbHelper.commit( s );
    }
    catch( Exception e ) { throw reutil.DbHelper.wrapError( s, e ); }
  }

  /** Duplica las comillas simples para poder incrustar el texto en un literal SQL. */
  private static String sqlText( String v )
  {
    // A null value becomes empty text, so the quoted literals built in insertPurchaseRecord never
    // contain null.
    return v == null ? "" : v.replace( "'", "''" );
  }
}
