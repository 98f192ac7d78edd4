/*
 * Stores and retrieves special sales documents in DocEspV, keyed either by id or by numero, tipo
 * and idCliente together. It also keeps a linked record that DteImporter creates and removes.
 * Public methods open a read or a transaction on the session, and all but findSalesId check
 * permission code 0. They use the static readSales and insertSalesRecord helpers and finish with
 * commit or release, with exceptions routed through DbHelper.wrapError. Unlike purchases, sales
 * documents here have no tax child rows or VAT child rows.
 */
package facturacion.servidor;

import facturacion.ent.AccountingPeriod;
import facturacion.ent.TaxDocument;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import reutil.DbSession;
import reutil.Permisos;

/**
 * Documentos especiales de venta (DocEspV): lectura, alta, modificacion y
 * borrado.
 */
public class SalesDocService
{
  /**
   * No permission check is made here; a zero from queryInt is reported as -1, meaning not found.
   */
  public int findSalesId( DbSession s, long numero, int tipo, int idCliente ) throws reutil.AppException
  {
    try
    {
      reutil.DbHelper.beginRead( s );
      int id = reutil.DbHelper.queryInt( s, "SELECT id FROM DocEspV WHERE numero="+ numero +" AND tipo="+ tipo +" AND idCliente="+ idCliente );
      if( id == 0 ) id = -1;
      reutil.DbHelper.release( s );
      return id;
    }
    catch( Exception e ) { throw reutil.DbHelper.wrapError( s, e ); }
  }

  public TaxDocument loadSales( DbSession s, int id ) throws reutil.AppException
  {
    try
    {
      reutil.DbHelper.beginRead( s );
      Permisos.verificar( s, 0 );
      TaxDocument o = readSales( s, id );
      reutil.DbHelper.release( s );
      return o;
    }
    catch( Exception e ) { throw reutil.DbHelper.wrapError( s, e ); }
  }

  /**
   * Reads one DocEspV row into a TaxDocument and returns null when the id is absent; the statement
   * is closed on both paths. Whole-number money columns are wrapped in BigDecimal, while porcIva
   * is read as BigDecimal.
   */
  static TaxDocument readSales( DbSession s, int id ) throws SQLException
  {
    Statement st = reutil.DbHelper.createStatement( s );
    ResultSet r = st.executeQuery( "SELECT * FROM DocEspV WHERE id="+ id );
    if( !r.next() ) { st.close(); return null; }
    TaxDocument o = new TaxDocument();
    o.id = id;
    o.numero = r.getLong( "numero" );
    o.tipo = r.getInt( "tipo" );
    o.idCliente = r.getInt( "idCliente" );
    o.fechaEmision = reutil.DateValue.read( r, "fechaEmision" );
    o.idDoc = r.getInt( "idDoc" );
    o.totales.exento = new java.math.BigDecimal( r.getLong( "exento" ) );
    o.totales.neto = new java.math.BigDecimal( r.getLong( "neto" ) );
    o.totales.iva = new java.math.BigDecimal( r.getLong( "iva" ) );
    o.totales.porcIva = r.getBigDecimal( "porcIva" );
    o.totales.ivaPropio = r.getLong( "ivaPropio" );
    o.totales.ivaTerceros = r.getLong( "ivaTerceros" );
    o.totales.impAdic = new java.math.BigDecimal( r.getLong( "impAdic" ) );
    o.totales.imp18211 = new java.math.BigDecimal( r.getLong( "imp18211" ) );
    o.totales.monto = new java.math.BigDecimal( r.getLong( "monto" ) );
    o.emisor.rut = r.getString( "EM_rut" );
    o.emisor.nombre = r.getString( "EM_nombre" );
    o.cotizacion = r.getString( "cotizacion" );
    o.ordenCompra = r.getString( "ordenCompra" );
    o.idPeriodoContable = r.getInt( "idPeriodoContable" );
    o.obs = r.getString( "obs" );
    o.idUsuarioAgregador = r.getString( "idUsuarioAgregador" );
    o.fechaRegistro = reutil.DateValue.read( r, "fechaRegistro" );
    o.horaRegistro = reutil.SqlTime.read( r, "horaRegistro" );
    o.idLibro = r.getInt( "idLibro" );
    o.idSucursal = r.getInt( "idSucursal" );
    st.close();
    return o;
  }

  /**
   * Only the issue date and the amounts can change. Number, type, client and idDoc must match the
   * stored row, or the update is refused as outdated. The linked record and the book are not
   * touched.
   */
  public void updateSales( DbSession s, TaxDocument documento ) throws reutil.AppException
  {
    try
    {
      reutil.DbHelper.begin( s );
      Permisos.verificar( s, 0 );
      documento.normalizar();
      TaxDocument anterior = readSales( s, documento.id );
      if( (anterior==null) ||
           (anterior.numero!=documento.numero) ||
           (anterior.tipo!=documento.tipo) ||
           (anterior.idCliente!=documento.idCliente) ||
             (anterior.idDoc!=documento.idDoc) )
        throw reutil.AppException.outdated();
      /*---- Documento ----*/
      reutil.DbHelper.execute( s, "UPDATE DocEspV SET "+
                            "fechaEmision="+ documento.fechaEmision.toSqlDate() +", exento="+ documento.totales.exento +", neto="+ documento.totales.neto +", iva="+ documento.totales.iva +
                            ", imp18211="+ documento.totales.imp18211+  ", porcIva="+ documento.totales.porcIva  +", monto="+documento.totales.monto+" WHERE Id="+ documento.id );
      reutil.DbHelper.release( s );
    }
    catch( Exception e ) { throw reutil.DbHelper.wrapError( s, e ); }
  }

  /**
   * Checks that the number, type and client are unused, then inserts through insertSalesRecord and
   * commits; it returns the new id.
   */
  public int insertSales( DbSession s, TaxDocument documento ) throws reutil.AppException
  {
    try
    {
      reutil.DbHelper.beginTransaction( s );
      Permisos.verificar( s, 0 );
      documento.normalizar();
      if( reutil.DbHelper.exists( s, "SELECT * FROM DocEspV WHERE numero="+ documento.numero +" AND tipo="+ documento.tipo +" AND idCliente="+ documento.idCliente ) )
        throw new reutil.AppException( "YA EXISTE documento registrado con ese número, tipo y cliente. No se puede agregar." );
      documento.normalizar();
      int id = insertSalesRecord( s, documento );
      reutil.DbHelper.commit( s );
      return id;
    }
    catch( Exception e ) { throw reutil.DbHelper.wrapError( s, e ); }
  }

  /**
   * Fills defaults, checks the period, writes the row and links it to a book, all within the
   * caller's transaction. A branch of 0 becomes 1. A missing author comes from the session user,
   * and a missing registration date and time from a single Timestamp.
   */
  static int insertSalesRecord( DbSession s, TaxDocument o ) throws SQLException, reutil.AppException
  {
    if( o.idSucursal == 0 ) o.idSucursal = 1;
    if( o.idUsuarioAgregador == null ) o.idUsuarioAgregador = s.user;
    if( o.fechaRegistro == null )
    {
      reutil.Timestamp ahora = new reutil.Timestamp();
      o.fechaRegistro = ahora.date();
      o.horaRegistro = ahora.time();
    }
    // The period check uses idPeriodoContable as supplied, before any book is looked up; a period
    // closed to sales aborts the insert.
    AccountingPeriod pe = PeriodoContableDao.consultarPeriodo( s, o.idPeriodoContable );
    if( pe.cerradoVentas == 1 )
      throw new reutil.AppException( "El período contable relacionado("+ pe +") está CERRADO a movimientos de VENTAS." );
    // With no book given, one is chosen from the issue date; idPeriodoContable is not changed by
    // this.
    if( o.idLibro == 0 )
      o.idLibro = BookQueries.getIdLibroForPeriodo( s, o.fechaEmision );
    // The id is reserved before DteImporter creates the linked record, whose returned id becomes
    // idDoc in the INSERT.
    o.id = reutil.DbHelper.nextId( s, "DocEspV" );
    o.idDoc = DteImporter.insertSalesDocument( s, o.getDocumentKey(), o.idSucursal );
    o.registrarAuditoria();
    String sql;
    sql  = "INSERT INTO DocEspV (id, numero,   tipo,   idCliente,   fechaEmision,   idDoc,  exento,   neto,  iva,  porcIva, ivaPropio,  ivaTerceros,  impAdic,  imp18211,  monto,  cotizacion,  ordenCompra, idPeriodoContable,   obs,   idUsuarioAgregador,  fechaRegistro,  horaRegistro,  idLibro,  idSucursal) VALUES ( ";
    sql += o.id +", "+ o.numero +", "+ o.tipo +", "+ reutil.SqlFormat.formatId( (long)o.idCliente ) +", "+ reutil.SqlFormat.formatDate( o.fechaEmision ) +", "+ o.idDoc +", ";
    sql += o.totales.exento +", "+ o.totales.neto +", "+ o.totales.iva +", "+ o.totales.porcIva +", "+ o.totales.ivaPropio +", "+ o.totales.ivaTerceros +", "+ o.totales.impAdic +", "+ o.totales.imp18211 +", "+ o.totales.monto +", ";
    sql += "'"+ sqlText( o.cotizacion ) +"'"+ ", '"+ sqlText( o.ordenCompra ) +"', "+ o.idPeriodoContable +", '"+ sqlText( o.obs ) +"'"+ ", ";
    sql += reutil.SqlFormat.formatText( o.idUsuarioAgregador ) +", "+ o.fechaRegistro.toSql() +", "+ o.horaRegistro.toSql() +", "+ reutil.SqlFormat.formatId( (long)o.idLibro )+", "+ reutil.SqlFormat.formatId((long)o.idSucursal) +")";
    reutil.DbHelper.execute( s, sql );
    // The client's RUT is used to look for a book that already lists this document. If one is
    // found, the row is updated by number, type and client rather than by id.
    String r = ClienteServicio.consultarRut( s, o.idCliente );
    int idLibro = BookQueries.findLibroIdByDocumento( s, o.numero, o.tipo, r );
    if( idLibro > 0 )
    {
      o.idLibro = idLibro;
      reutil.DbHelper.execute( s, "UPDATE DocEspV SET idLibro="+ idLibro +" WHERE numero="+ o.numero +" AND tipo="+ o.tipo +" AND idCliente="+ o.idCliente );
    }
    return o.id;
  }

  /**
   * Refuses to delete a missing document or one that BookQueries rejects for a closed book. It
   * then removes the row and the linked record identified by the document key and branch.
   */
  public void deleteSales( DbSession s, int id ) throws reutil.AppException
  {
    try
    {
      reutil.DbHelper.beginTransaction( s );
      Permisos.verificar( s, 0 );
      TaxDocument o = readSales( s, id );
      if( o == null ) throw new reutil.AppException( "YA NO EXISTÍA el documento referenciado." );
      BookQueries.checkDocumentoNotInClosedLibro( s, o.getDocumentKey() );
      reutil.DbHelper.execute( s, "DELETE FROM DocEspV WHERE Id="+ id );
      DteImporter.deleteSalesDocument( s, o.getDocumentKey(), o.idSucursal );
      reutil.DbHelper.commit( s );
    }
    catch( Exception e ) { throw reutil.DbHelper.wrapError( s, e ); }
  }

  /** Duplica las comillas simples para poder incrustar el texto en un literal SQL. */
  private static String sqlText( String v )
  {
    // Null input is returned unchanged rather than as empty text.
    return v == null ? null : v.replace( "'", "''" );
  }
}
