/*
 * Keeps a revision history for an exit voucher (ValeSalida) following the same load, save and
 * apply flow as the entry voucher, using RevisionVS and DetalleRVS. applyRevision prepares the
 * incoming details and refuses a revision identical to the current lines before it deletes
 * anything. Revision lines store only item, quantity, product and warehouse, with no prices or
 * serials. Prices for the rebuilt voucher come from the linked sales document (guía, factura,
 * factura compra, nota débito, boleta) or purchase nota de crédito.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.DetalleVD;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.LotStockDocument;
import facturacion.ent.RevisionRecord;
import reutil.Util;

public class ValeSalidaRevisions {
/**
 * Returns null when RevisionVS has no row for this document and revision number.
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
   // A null here means no ValeSalida row was found, and it is reported as an AppException through
   // wrapException.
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
  * -1 gives null, a positive n reads revision n, and 0 builds an unsaved record dated now. That
  * record shares the voucher's detail list from ValeSalidaDao.loadByNumero.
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
   LotStockDocument ve=ValeSalidaDao.loadByNumero(ds,idDoc);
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
  // A voucher with no revisions yields 0, distinct from the -1 used for a missing row.
  String sql="SELECT a.nRevisiones FROM ValeSalida a WHERE a.numero="+idDoc;
  reutil.DataTable dt=reutil.DbHelper.query(ds,sql);
  if(dt.rowCount()==0)
   //No existe el Vale
   return -1;
  return dt.getInt(0,0);
 }

/**
 * Lines get only nItem, warehouse, quantity and product, because DetalleRVS stores no prices. The
 * other DetalleVD fields keep their defaults.
 */
static RevisionRecord readRevision(reutil.DbSession ds,
                       long idDoc,int n)
                     throws SQLException{
  Statement st=reutil.DbHelper.getConnection(ds).
               createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                               ResultSet.CONCUR_READ_ONLY);
  String sql="SELECT * FROM RevisionVS "+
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
  sql="SELECT * FROM DetalleRVS "+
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
   r.details.add(dv);
  }
  st2.close();
  st.close();
  return r;
 }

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

 static int applyRevision(reutil.DbSession ds,RevisionRecord r) throws SQLException,reutil.AppException{
   // ve sera el Vale viejo, ve2 el nuevo con las modificaciones de la revision
   r.prepareDetails();
   LotStockDocument ve=ValeSalidaDao.loadByNumero(ds,r.docNumber);
   // This check rejects an unchanged submission before anything is deleted or inserted.
   if(DetalleVD.sameDetails(r.details,ve.detalles))
    throw new reutil.AppException("NO hizo ninguna MODIFICACIÓN");
   r.date=new reutil.DateValue();
   r.revisionNumber=ve.nRevisiones+1;
   r.userId=ds.user;
   // The stored voucher is removed while ve keeps the old state. Its product ids are captured so
   // products removed by the revision still get stock recomputed.
   ValeSalidaDao.deleteVale(ds,ve);
   Vector vProd2=ve.getProductIds();
   LotStockDocument ve2=ve.copy();
   insertRevisionRecords(ds,r);
   ve2.detalles=r.details;
   // Every price source goes through applyPricesFromDoc. A purchase link only refills prices for a
   // nota de crédito, and any other type leaves the received prices.
   if(ve2.idDocV!=0){
    DocumentRef dnd=DteImporter.loadSalesDocument(ds,ve2.idDocV);
        if(DocumentType.isGuia(dnd.tipo)){
     ValeSalidaDao.applyPricesFromDoc(ds,ve2,
                 GuiaDespachoDao2.cargarGuia(ds,
                                    dnd.numero,dnd.tipo));
    }else if(DocumentType.isFactura(dnd.tipo)){
     ValeSalidaDao.applyPricesFromDoc(ds,ve2,
                 InvoiceService.loadFactura(ds,
                                    dnd.numero,dnd.tipo));
    }else if(DocumentType.isFacturaCompra(dnd.tipo)){
     ValeSalidaDao.applyPricesFromDoc(ds,ve2,
                 PurchaseInvoiceDao.loadWithDetails(ds,
                                    dnd.numero,dnd.tipo,dnd.idCliente));
    }else if(DocumentType.isNotaDebito(dnd.tipo)){
     ValeSalidaDao.applyPricesFromDoc(ds,ve2,
                 DebitNoteService.loadNote(ds,
                             dnd.numero,dnd.tipo));
    }else if(DocumentType.isBoleta(dnd.tipo)){
     ValeSalidaDao.applyPricesFromDoc(ds,ve2,
                 BoletaService.loadBoletaDetail(ds,
                             dnd.numero,dnd.tipo));
    }
   }else if(ve2.idDocC!=0){
    DocumentRef dnd=DteImporter.queryPurchaseDocument(ds,ve2.idDocC);
    if(DocumentType.isNotaCredito(dnd.tipo)){
     ValeSalidaDao.applyPricesFromDoc(ds,ve2,
                 CreditNoteService.loadCreditNoteWithDetails(ds,
                       dnd.numero,dnd.tipo,dnd.idProveedor));
    }
   }
   ve2.computeTotals();
   ve2.updateSummary();
   //Actualiza ValeSalida
   ValeSalidaDao.insertDetails(ds,ve2);
   // nRevisiones becomes the loaded value plus one, matching r.revisionNumber.
   String sql="UPDATE ValeSalida SET nRevisiones="+
                                       (ve.nRevisiones+1)+",idBodegaUnica="+
                                       reutil.SqlFormat.formatId(ve2.idBodegaUnica)+
              ",montoNEX="+ve2.montoNEX+
                      ",nItems="+ve2.detalles.size()+
                      " WHERE numero="+ve2.numero;
   reutil.DbHelper.execute(ds,sql);

   // Example: when nRevisiones was 0, r is saved as revision 1 and the old lines as revision 0,
   // with the voucher's creation date and idUsuarioAgregador.
   if(ve.nRevisiones==0){
    // cuando se guarda la primera revision, tambien se guarda
    // la version original del Vale en RevisionVS
    RevisionRecord rOriginal=new RevisionRecord();
    rOriginal.docNumber=ve.numero;
    rOriginal.revisionNumber=0;
    rOriginal.date=ve.date;
    rOriginal.userId=ve.idUsuarioAgregador;
    for(int i=0;i<ve.detalles.size();i++){
     DetalleVD dv=ve.detalles.get(i);
     rOriginal.details.add(dv);
    }
    insertRevisionRecords(ds,rOriginal);
   }
   // Stock is recomputed for the union of old and new products, over the union of old and new
   // warehouses plus every stockType warehouse.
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

   sql="UPDATE ValeSalida SET fhUltRev="+
                      new reutil.Timestamp().toSql()+
                      " WHERE numero="+ve2.numero;
   reutil.DbHelper.execute(ds,sql);
   return ve.nRevisiones+1;
 }

 /**
  * Writes the header row, then one DetalleRVS row per detail with nItem = k+1, also written back
  * onto each detail.
  */
 static void insertRevisionRecords(reutil.DbSession ds,RevisionRecord r) throws SQLException{
  String sql="INSERT INTO RevisionVS (nDoc,nRevision,fecha,idUsuario,"+
             "automatica) VALUES ("+r.docNumber+","+r.revisionNumber+","+
             reutil.SqlFormat.formatDate(r.date)+","+
             reutil.SqlFormat.quote(r.userId)+","+r.automatic+")";
  reutil.DbHelper.execute(ds,sql);
  for(int k=0;k<r.details.size();k++){
   DetalleVD dv=(DetalleVD)r.details.get(k);
   dv.nItem=k+1;
   sql="INSERT INTO DetalleRVS (nDoc,nRevision,"+
       "nItem,cantidad,"+
       "idProducto,idBodega) VALUES ("+
       r.docNumber+","+r.revisionNumber+","+(k+1)+","+dv.cantidad+","+
       dv.idProducto+","+dv.idBodega+")";
   reutil.DbHelper.execute(ds,sql);
  }
 }
}
