/*
 * Keeps a revision history for an entry voucher (ValeEntrada), where each revision is a complete
 * replacement list of detail lines saved in RevisionVE, DetalleRVE and SerieDetalleRVE under the
 * number one past the voucher's nRevisiones. The three static product helpers build such a list
 * from the voucher's current lines and hand it to applyRevision. applyRevision removes the
 * voucher's stored records, reinserts the revised lines with prices refilled from the linked sales
 * or purchase document, updates the header, snapshots the original as revision 0 on the first
 * change, and recomputes stock. The public methods wrap these steps in beginRead/endRead or
 * beginTransaction/commit, and pass any exception through wrapException.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.DetalleVD;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.EntradaNote;
import facturacion.ent.RevisionRecord;
import facturacion.ent.SerialItem;
import reutil.Util;

public class ValeEntradaRevisions {
/**
 * Builds a revision holding every current line except those for idProd, then applies it. It
 * returns without writing anything when the voucher is not found or has no line for idProd.
 * Example: lines for products 5, 7, 5 with idProd 5 leave only the line for 7.
 */
static void removeProductLines(reutil.DbSession ds,int docNro,int idProd) throws SQLException, reutil.AppException{
  EntradaNote ve=EntryVoucherService.loadVoucherByDocV(ds,docNro);
  if(ve==null)return;
  Vector lines=ve.detailsForProduct(idProd);
  if(lines.size()==0)return;
  RevisionRecord r=new RevisionRecord();
  r.docNumber=ve.numero;
  r.date=new reutil.DateValue();
  // A line for idProd falls into the empty branch and is skipped. Every other line is copied in
  // its original order.
  for(int i=0;i<ve.detalles.size();i++)
   if(ve.detalles.get(i).idProducto==idProd)
    ;
   else
    r.addDetail(ve.detalles.get(i));
  applyRevision(ds,r);
}

/**
 * Every line for idProd gets newCant. If there are two lines for product 5, both are set to 10
 * when newCant is 10, so the total becomes 20. The DetalleVD objects are changed in place, so
 * ve.detalles and the revision share them.
 */
static void setProductQuantity(reutil.DbSession ds,int docNro,int idProd,BigDecimal newCant) throws SQLException, reutil.AppException{
  EntradaNote ve=EntryVoucherService.loadVoucherByDocV(ds,docNro);
  if(ve==null)return;
  Vector lines=ve.detailsForProduct(idProd);
  if(lines.size()==0)return;
  RevisionRecord r=new RevisionRecord();
  r.docNumber=ve.numero;
  r.date=new reutil.DateValue();
  for(int i=0;i<ve.detalles.size();i++){
   DetalleVD el=ve.detalles.get(i);
   if(el.idProducto==idProd)
    el.cantidad=newCant;
   r.addDetail(ve.detalles.get(i));
  }
  applyRevision(ds,r);
}

/**
 * Only appends a line when the product is absent from the voucher. If it already has a line, the
 * method returns without creating a revision.
 */
static void addProductLine(reutil.DbSession ds,int docNro,int idProd,BigDecimal cant) throws SQLException, reutil.AppException{
  EntradaNote ve=EntryVoucherService.loadVoucherByDocV(ds,docNro);
  if(ve==null)return;
  Vector lines=ve.detailsForProduct(idProd);
  if(lines.size()!=0)return;
  RevisionRecord r=new RevisionRecord();
  r.docNumber=ve.numero;
  r.date=new reutil.DateValue();
  for(int i=0;i<ve.detalles.size();i++)
   r.addDetail(ve.detalles.get(i));
  DetalleVD dv=new DetalleVD();
  dv.idProducto=idProd;
  dv.cantidad=cant;
  // The new line takes the warehouse of the first existing line. On a voucher with no lines, it
  // uses BodegaService.cargarBodegaSucursal(ds,-1) instead.
  if(ve.detalles.size()>0)
   dv.idBodega=ve.detalles.get(0).idBodega;
  else
   dv.idBodega=BodegaService.cargarBodegaSucursal(ds,-1).id;
  r.addDetail(dv);
  applyRevision(ds,r);
}

/**
 * Returns null rather than throwing when RevisionVE has no row for this document and revision
 * number.
 */
public RevisionRecord loadRevision(reutil.DbSession ds,long docNro,int revisionNro) throws reutil.AppException{
  try{
   reutil.DbHelper.beginRead(ds);
   reutil.Permisos.check(ds,0);
   RevisionRecord r=readRevision(ds,docNro,revisionNro);
   reutil.DbHelper.endRead(ds);
   return r;
  }catch(Exception ex){
   throw reutil.DbHelper.wrapException(ds,ex);
  }
}

/** Obtiene la ultima revision, si no existen revisiones genera una con los
 * detalles del Vale */
public RevisionRecord loadLatestRevision(reutil.DbSession ds,long idDoc) throws reutil.AppException{
  try{
   reutil.DbHelper.beginRead(ds);
   reutil.Permisos.check(ds,0);
   RevisionRecord r=readLatest(ds,idDoc);
   // readLatest returns null only when getRevisionCount finds no ValeEntrada row. The thrown
   // AppException is then routed through wrapException like any other failure.
   if(r==null)
    throw new reutil.AppException(
                "YA NO EXISTE el Vale N°"+idDoc);
   reutil.DbHelper.endRead(ds);
   return r;
  }catch(Exception ex){
   throw reutil.DbHelper.wrapException(ds,ex);
  }
}

/**
 * nRevisiones decides the source: -1 gives null, a positive n reads stored revision n (the latest,
 * since applyRevision numbers them consecutively), and 0 builds an unsaved record dated now. That
 * record reuses the voucher's own detail list, and its revisionNumber keeps the record's default.
 */
static RevisionRecord readLatest(reutil.DbSession ds,
              long idDoc) throws SQLException{
  int n=getRevisionCount(ds,idDoc);
  RevisionRecord r;
  if(n==-1){ //No existe
   return null;
  }else if(n>0) //Existen revisiones
   r=readRevision(ds,idDoc,n);
  else{ //No existen revisiones, debes generar una con los datos del Vale
   EntradaNote ve=EntryVoucherService.loadVoucherRecord(ds,idDoc);
   r=new RevisionRecord();
   r.docNumber=ve.numero;
   r.date=new reutil.DateValue();
   r.details=ve.detalles;
  }
  return r;
}

//Retorna la cantidad de revisiones.
// Retorna -1 si no se encontro.
static int getRevisionCount(reutil.DbSession ds,long idDoc) throws SQLException{
  // A voucher that exists with no revisions returns 0, which readLatest keeps distinct from the -1
  // used for a missing voucher.
  String sql="SELECT a.nRevisiones FROM ValeEntrada a WHERE a.numero="+idDoc;
  reutil.DataTable dt=reutil.DbHelper.query(ds,sql);
  if(dt.rowCount()==0)
   //No existe el Vale
   return -1;
  return dt.getInt(0,0);
}

/**
 * Reads the header row first, then the lines ordered by nItem. Each DetalleVD is stamped with the
 * document and revision numbers, so it can be traced back to this revision.
 */
static RevisionRecord readRevision(reutil.DbSession ds,
                      long idDoc,int n) throws SQLException{
  Statement st=reutil.DbHelper.getConnection(ds).
               createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                               ResultSet.CONCUR_READ_ONLY);
  String sql="SELECT * FROM RevisionVE "+
             "WHERE nDoc="+idDoc+" AND nRevision="+n;
  ResultSet rs=st.executeQuery(sql);
  if(!rs.next()){
   st.close();
   return null;
  }
  RevisionRecord r=new RevisionRecord();
  r.docNumber=idDoc;
  r.revisionNumber=n;
  r.date=reutil.DateValue.read(rs,"fecha");
  r.userId=rs.getString("idUsuario");
  r.automatic=rs.getInt("automatica");

  /*** DETALLE ***/
  Statement st2=reutil.DbHelper.getConnection(ds).
                     createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                                     ResultSet.CONCUR_READ_ONLY);
  sql="SELECT * FROM DetalleRVE "+
             "WHERE nDoc="+r.docNumber+" AND nRevision="+r.revisionNumber+" order by nItem";
  ResultSet rs2=st2.executeQuery(sql);
  while(rs2.next()){
   DetalleVD dv=new DetalleVD();
   dv.nDoc=idDoc;
   dv.revision=n;
   dv.nItem=rs2.getInt("nItem");
   dv.idBodega=rs2.getInt("idBodega");
   dv.cantidad=rs2.getBigDecimal("cantidad");
   dv.idProducto=rs2.getInt("idProducto");
   dv.precioNEX=rs2.getBigDecimal("precioNEX");
   dv.precioTotalNEX=rs2.getBigDecimal("precioTotalNEX");
   r.details.add(dv);
  }
  st2.close();
  st.close();
  return r;
}

/**
 * The record is validated before anything is deleted. The returned value is the new revision
 * number, and the commit happens only after applyRevision returns.
 */
public int saveRevision(reutil.DbSession ds,RevisionRecord r) throws reutil.AppException{
  try{
   reutil.DbHelper.beginTransaction(ds);
   reutil.Permisos.check(ds,0);
   r.validate();
   int n=applyRevision(ds,r);
   reutil.DbHelper.commit(ds);
   return n;
  }catch(Exception ex){
   throw reutil.DbHelper.wrapException(ds,ex);
  }
}

/**
 * The caller's date, revision number and user on r are overwritten here with now, nRevisiones+1
 * and the session user.
 */
static int applyRevision(reutil.DbSession ds,
                       RevisionRecord r) throws SQLException,
                                                reutil.AppException{
  EntradaNote ve=EntryVoucherService.loadVoucherRecord(ds,r.docNumber);
  r.date=new reutil.DateValue();
  r.revisionNumber=ve.nRevisiones + 1;
  r.userId=ds.user;
  // The stored voucher records are removed before anything is reinserted. The in-memory ve stays
  // as the pre-change state, which is used later for the revision-0 snapshot and stock.
  EntryVoucherService.deleteVoucherRecords(ds,ve);
  //ESTE "ve" correspondera al Vale viejo hasta antes de los cambios de la
  // revision actual; usaremos luego. Ahora generamos otro "ve2",
  // con los cambios de la revision incluidos.
  Vector vProd2=ve.getProductIds();
  EntradaNote ve2=ve.copy();
  // Revision rows are written before ve2 takes r.details and before prices are refilled.
  // DetalleRVE therefore stores the prices the incoming details carry, and nItem is renumbered
  // 1..n on those same objects.
  insertRevisionRecords(ds,r);
  // Actualiza
  ve2.detalles=r.details;
  //Actualiza precio
  if(ve2.idDocV!=0){
   //Viene de un documento de venta
   DocumentRef dnd=DteImporter.loadSalesDocument(ds,ve2.idDocV);
   if(DocumentType.isGuia(dnd.tipo)){
    EntryVoucherService.fillItemPricesFromDocument(ds,ve2,
                   GuiaDespachoDao2.cargarGuia(ds,
                                   dnd.numero,dnd.tipo));
   }else if(DocumentType.isNotaCredito(dnd.tipo)){
    EntryVoucherService.fillItemPrices(ds,ve2,
                   CreditNoteManager.loadNote(ds,
                        dnd.numero,dnd.tipo));
   }
  }else if(ve2.idDocC!=0){
   //Viene de un documento de compra
   DocumentRef dnd=DteImporter.queryPurchaseDocument(ds,ve2.idDocC);
   if(DocumentType.isGuia(dnd.tipo)){
    EntryVoucherService.fillItemPricesFromDocument(ds,ve2,
                   GuiaDespachoDao.loadGuia(ds,
                                   dnd.numero,dnd.tipo,
                                     dnd.idProveedor));
   }else if(DocumentType.isFactura(dnd.tipo)){
    EntryVoucherService.fillItemPrices(ds,ve2,
                   PurchaseInvoiceService.loadInvoiceWithDetails(ds,
                        dnd.numero,dnd.tipo,dnd.idProveedor));
   }else if(DocumentType.isFacturaCompra(dnd.tipo)){
    EntryVoucherService.fillItemPrices(ds,ve2,
                   FacturaCompraService.cargarFacturaConDetalle(ds,
                        dnd.numero,dnd.tipo));
   }else if(DocumentType.isNotaDebito(dnd.tipo)){
    EntryVoucherService.fillItemPrices(ds,ve2,
                   DebitNoteDao.loadWithDetails(ds,
                        dnd.numero,dnd.tipo,dnd.idProveedor));
   }
  }
  // Totals and summary are computed after prices are filled, so montoNEX and idBodegaUnica reflect
  // the revised lines.
  ve2.computeTotals();
  ve2.updateSummary();
  // Actualiza ValeEntrada
  EntryVoucherService.insertVoucherDetails(ds,ve2);
  // nRevisiones is written from the loaded value plus one, which matches r.revisionNumber.
  String sql="UPDATE ValeEntrada SET nRevisiones="+
                                      (ve.nRevisiones+1)+",idBodegaUnica="+
                                      reutil.SqlFormat.formatId(ve2.idBodegaUnica)+
             ",montoNEX="+ve2.montoNEX+
                     ",nItems="+ve2.detalles.size()+
                     " WHERE numero="+ve2.numero;

  reutil.DbHelper.execute(ds,sql);

  // On the first revision, r is stored as 1 and the old lines as revision 0, with the voucher's
  // original date and creator. The old DetalleVD objects are reused, and insertRevisionRecords
  // renumbers their nItem.
  if(ve.nRevisiones==0){
   // cuando se guarda la primera revision, tambien se guarda
   // la version original del Vale en RevisionVE
   RevisionRecord rOriginal=new RevisionRecord();
   rOriginal.docNumber=ve.numero;
   rOriginal.revisionNumber=0;
   rOriginal.date=ve.date;
   rOriginal.userId=ve.usuarioAgregador;
   for(int i=0;i<ve.detalles.size();i++){
    DetalleVD dv=ve.detalles.get(i);
    rOriginal.details.add(dv);
   }
   insertRevisionRecords(ds,rOriginal);
  }
  // Warehouses and products from the old and new lines are merged without duplicates. Example: old
  // products {5,7} and new {7,9} recompute stock for 5, 7 and 9.
  Vector vBodega1=ve.getBodegas();
  vBodega1.addAll(ve2.getBodegas());
  Util.removeDuplicates(vBodega1);
  Vector vProd=ve2.getProductIds();
  vProd.addAll(vProd2);
  Util.removeDuplicates(vProd);
  Vector vBodega=BodegaService.cargarIdsBodegas(ds,DocumentType.stockType);
  for(int i=0;i<vProd.size();i++){
   ValeStockManager.recomputeProductStock(ds,((Integer)vProd.get(i)).intValue(),
                               vBodega1,vBodega,ve2.idDoc);
  }

  sql="UPDATE ValeEntrada SET fhUltRev="+
                     new reutil.Timestamp().toSql()+
                     " WHERE numero="+ve2.numero;

  reutil.DbHelper.execute(ds,sql);

  return ve.nRevisiones+1;
}

/**
 * Writes the header row, then one DetalleRVE row per detail with nItem set to position+1 and
 * written back onto the detail. Each serial code of a detail becomes a SerieDetalleRVE row under
 * the same nItem.
 */
static void insertRevisionRecords(reutil.DbSession ds,RevisionRecord r) throws SQLException{
  String sql="INSERT INTO RevisionVE (nDoc,nRevision,fecha,idUsuario,"+
             "automatica) VALUES ("+r.docNumber+","+r.revisionNumber+","+
             reutil.SqlFormat.formatDate(r.date)+","+
             reutil.SqlFormat.quote(r.userId)+","+r.automatic+")";
  reutil.DbHelper.execute(ds,sql);
  for(int k=0;k<r.details.size();k++){
   DetalleVD dv=(DetalleVD)r.details.get(k);
   dv.nItem=k+1;
   sql="INSERT INTO DetalleRVE (nDoc,nRevision,"+
       "nItem,cantidad,"+
       "idProducto,idBodega,precioNEX,precioTotalNEX) VALUES ("+
       r.docNumber+","+r.revisionNumber+","+dv.nItem+","+dv.cantidad+","+
       dv.idProducto+","+dv.idBodega+","+dv.precioNEX+","+dv.precioTotalNEX+")";
   reutil.DbHelper.execute(ds,sql);
   for(int sd=0;sd<dv.series.size();sd++){
    SerialItem sds=dv.series.get(sd);
    // el codigo de serie va como parametro para no armarlo dentro del SQL
    PreparedStatement ps=reutil.DbHelper.getConnection(ds).prepareStatement(
       "INSERT INTO SerieDetalleRVE "+
       "(nDoc,nRevision,nItem,codigo) VALUES (?,?,?,?)");
    try{
     ps.setLong(1,r.docNumber);
     ps.setInt(2,r.revisionNumber);
     ps.setInt(3,dv.nItem);
     ps.setString(4,String.valueOf(sds.code));
     ps.executeUpdate();
    }finally{
     ps.close();
    }
   }
  }
 }
}
