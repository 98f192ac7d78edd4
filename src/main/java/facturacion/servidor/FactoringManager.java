/*
 * Records factoring operations as a header row in Factoring plus one DetalleFactoring row per
 * sales document, keyed by the operation id in nDoc and numbered by nItem, with
 * FacturaV.idFactoring pointing back at the operation. Most public methods open a read or a
 * transaction on the DbSession and call Permisos.check. The writing ones then reload the stored
 * operation through loadFactoring, check the request against it, issue SQL and commit. Static
 * helpers such as insertFactoring, quitarCancelacion, pagarDocumentos and quitarDocumentoDetalle
 * expect the caller to already hold the transaction. A document counts as placed in an operation
 * while its detail row has docDevuelto=0, and each path that adds or restores a document first
 * checks that no such row exists.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.DetalleFactoring;
import facturacion.ent.DetallePago;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.FactoringDetalle;
import facturacion.ent.FactoringOperation;
import facturacion.ent.Payment;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.Util;

/**
 * Operaciones de factoring: FactoringOperation, DetalleFactoring.
 */
public class FactoringManager {

    // =========== Factoring Page ============

    public Vector getContactoCedente(DbSession dbs) throws AppException {
        // Returns a three-element vector (contact, phone, email) copied from the newest Factoring
        // row, by highest id, whose contactoCed is not empty. When no row qualifies it returns
        // three empty strings, so callers can always read three positions.
        try {
            DbHelper.beginRead(dbs);
            // TOP 1 combined with ORDER BY id DESC picks the most recent operation. The
            // contactoCed<>'' filter skips operations saved without a contact.
            DataTable tab=DbHelper.query(dbs, "SELECT TOP 1 contactoCed, fonoCed, emailCed " +
                 "FROM Factoring WHERE contactoCed<>'' ORDER BY id DESC");
            Vector v;
            if (tab.rowCount()>0)
               v=Util.vectorOf(""+tab.get(0,0), ""+tab.get(0,1), ""+tab.get(0,2));
            else
               v=Util.vectorOf("", "", "");
            // The read is closed on the normal path before returning. Any failure goes through
            // DbHelper.handleError with the same session instead.
            DbHelper.endRead(dbs);
            return v;
        }
        catch (Exception e) {
            throw DbHelper.handleError(dbs, e);
        }
    }

    /**
     * Returns a two-element vector for a supplier: position 0 holds the address followed by the
     * commune name, and position 1 holds the emailCes of that supplier's most recent operation
     * that has one. Either position is an empty string when its query finds no row.
     */
    public Vector getDatosProveedor(DbSession dbs, int idProveedor) throws AppException {
        try {
            DbHelper.beginRead(dbs);
            // The SQL || operator joins the address and the commune name with a comma and a space.
            // The b.id<>0 condition excludes commune id 0, so a supplier linked to it gets an
            // empty address.
            DataTable tab=DbHelper.query(dbs,
              "SELECT a.direccion||', '||b.nombre FROM Proveedor a, Comuna b "+
              "WHERE a.idComuna=b.id AND a.id="+idProveedor+" AND b.id<>0");
            Vector v=new Vector();
            if (tab.rowCount()>0)
                 v.add(""+tab.get(0,0));
            else
                 v.add("");
            // tab is reused for the second query. Its result is always appended after the address,
            // so the order of positions in the vector stays fixed.
            tab=DbHelper.query(dbs,
              "SELECT TOP 1 a.emailCes FROM Factoring a WHERE a.idProveedor="+idProveedor+" AND a.emailCes<>'' "+
              "ORDER BY a.id DESC");
            if (tab.rowCount()>0)
                 v.add(""+tab.get(0,0));
            else
                 v.add("");
            DbHelper.endRead(dbs);
            return v;
        }
        catch (Exception e) {
            throw DbHelper.handleError(dbs, e);
        }
    }

    // =========== Operación de factoring ===========

    public void addDocumento(DbSession dbs, int idFactoring, DocumentRef docRef)
        throws AppException
    {
        // Adds one document, found by number and type, to an existing operation inside a single
        // transaction. The document must exist and not be voided, and the operation must still
        // exist. The new detail is then appended in memory and the header totals are written. Only
        // after that come the cancelled and already-factored checks. A throw at any point skips
        // the commit at the end, so the header update and inserts are not committed.
        try {
            DbHelper.beginTransaction(dbs);
            Permisos.check(dbs, 0);
            TaxDocument doc;
            // findByNumero looks the document up by its number and type. A null result means no
            // such document is stored.
            doc=InvoiceService.findByNumero(dbs, docRef.numero, docRef.tipo);
            if (doc==null)
                throw new AppException("La factura indicada ya NO EXISTE");
            if (doc.anulada==1)
                throw new AppException("La factura indicada est\u00e1 ANULADA");
            FactoringOperation f;
            f=loadFactoring(dbs, idFactoring);
            // A vanished operation is reported with AppException.staleData(), not with a custom
            // message.
            if (f==null)
                throw AppException.staleData();
            DetalleFactoring d;
            d=new DetalleFactoring();
            d.idDoc=doc.idDoc;
            // The detail amount is the document total converted with longValue, so any fractional
            // part is dropped.
            d.monto=doc.totales.monto.longValue();
            // The header UPDATE on the next line writes f.montoDocs and f.cantDocs as they stand
            // after this call. The INSERT further down writes d.nDoc, d.nItem, d.anticipo and the
            // other d fields as addDetalle leaves them.
            f.addDetalle(d);
            DbHelper.execute(dbs, "UPDATE Factoring SET montoDocs="+f.montoDocs+", cantDocs="+f.cantDocs+" WHERE id="+f.id);
            if (doc.cancelada==1)
                throw new AppException("La "+DocumentType.getNombre(doc.tipo)+" N\u00b0"+doc.numero+" se encuentra YA CANCELADA");
            // Comprobar si la factura ya fue agregada a otro factoring
            DataTable tab=DbHelper.query(dbs,
                  "SELECT nDoc FROM DetalleFactoring WHERE idDoc="+d.idDoc+" AND docDevuelto=0");
            // A row with docDevuelto=0 means the document is currently active in some operation.
            // Rows for returned documents are ignored, so a document returned from an earlier
            // operation may be factored again.
            if (tab.rowCount()>0) {
                 int nDoc=tab.getInt(0, 0);
                 // The document is reloaded only to build the message with its type name and
                 // number. The id of the operation holding it is taken from the detail row.
                 DocumentRef dref=DteImporter.loadSalesDocument(dbs, d.idDoc);
                 throw new AppException("La "+DocumentType.getNombre(dref.tipo)+" N\u00b0"+dref.numero+
                          " YA EST\u00c1 FACTORIZADA en factoring de ID "+nDoc);
            }
            DbHelper.execute(dbs, "INSERT INTO DetalleFactoring (nDoc, nItem, idDoc, monto, anticipo, docCancelado, docDevuelto, fechaV) "+
                   "VALUES ("+d.nDoc+", "+d.nItem+", "+d.idDoc+", "+d.monto+", "+d.anticipo+", "+
                              d.docCancelado+", "+d.docDevuelto+", "+SqlFormat.date(d.fechaV)+")");
            // FacturaV is matched here by number and type, the same key used to find the document
            // at the start.
            DbHelper.execute(dbs, "UPDATE FacturaV SET idFactoring="+f.id+
                        " WHERE numero="+doc.numero+" AND tipo="+doc.tipo);
            DbHelper.commit(dbs);
        }
        catch (Exception e) {
            throw DbHelper.handleError(dbs, e);
        }
    }

    public FactoringDetalle loadOperacionDetalle(DbSession dbs, int id) throws AppException {
        // Builds a read-only view of an operation. If the id is not found, it returns a
        // FactoringDetalle whose operacion is null. Otherwise documentos is filled in the same
        // order as operacion.detalles, so index i of one matches index i of the other, and pagos
        // comes from Payments.queryFactoringPayments.
        try {
            DbHelper.beginRead(dbs);
            Permisos.check(dbs, 0);
            FactoringDetalle det=new FactoringDetalle();
            det.operacion=loadFactoring(dbs, id);
            if (det.operacion==null) {
                // The read is ended before the early return, because this path skips the endRead
                // further down.
                DbHelper.endRead(dbs);
                return det;
            }
            int i;
            for (i=0; i<det.operacion.detalles.size(); i++) {
                DetalleFactoring ddet=det.operacion.detalles.get(i);
                TaxDocument doc=InvoiceService.getDocumento(dbs, ddet.idDoc);
                det.documentos.add(doc);
            }
            det.pagos=Payments.queryFactoringPayments(dbs, id, false);
            DbHelper.endRead(dbs);
            return det;
        }
        catch (Exception e) {
            throw DbHelper.handleError(dbs, e);
        }
    }

    /**
     * Devuelve FactoringOperation con tabla DetalleFactoring cargada, o null si no se encontró
     * en la BD.
     */
    static FactoringOperation loadFactoring(DbSession dbs, int id) throws SQLException
    {
        // A single Statement serves both queries. The header ResultSet is closed before the same
        // statement runs the detail query, and the statement is closed on both the not-found and
        // the found paths.
        Statement st=DbHelper.createStatement(dbs);
        ResultSet rs;
        rs=st.executeQuery("SELECT * FROM Factoring WHERE id="+id);
        if (!rs.next()) {
            st.close();
            return null;
        }
        FactoringOperation f=new FactoringOperation();
        f.id=id;
        f.fecha=DateValue.read(rs, "fecha");
        f.nOperacion=rs.getInt("nOperacion");
        f.codigoInterno=rs.getString("codigoInterno");
        // Amounts and the document count are read as long and int, matching the long arithmetic
        // used for montoDocs elsewhere.
        f.montoDocs=rs.getLong("montoDocs");
        f.montoACobrar=rs.getLong("montoACobrar");
        f.montoCobrado=rs.getLong("montoCobrado");
        f.cantDocs=rs.getInt("cantDocs");
        f.anticipo=rs.getLong("anticipo");
        f.gastos=rs.getLong("gastos");
        f.obs=rs.getString("obs");
        f.idProveedor=rs.getInt("idProveedor");
        f.pagoListo=rs.getInt("pagoListo");
        f.direccionCes=rs.getString("direccionCes");
        f.emailCes=rs.getString("emailCes");
        f.contactoCed=rs.getString("contactoCed");
        f.emailCed=rs.getString("emailCed");
        f.fonoCed=rs.getString("fonoCed");
        rs.close();
        // Cargar detalles
        rs = st.executeQuery("SELECT * FROM DetalleFactoring WHERE nDoc="+f.id+" ORDER BY nItem");
        while (rs.next()) {
            DetalleFactoring fd=new DetalleFactoring();
            fd.nDoc=rs.getInt("nDoc");
            fd.nItem=rs.getInt("nItem");
            fd.idDoc=rs.getInt("idDoc");
            fd.monto=rs.getLong("monto");
            fd.anticipo=rs.getLong("anticipo");
            fd.docCancelado=rs.getInt("docCancelado");
            fd.docDevuelto=rs.getInt("docDevuelto");
            fd.fechaV=DateValue.read(rs, "fechaV");
            f.detalles.add(fd);
        }
        st.close();
        return f;
    }

    /**
     * Busca en qué operación de factoring está factorizado un documento. Retorna id del factoring (-1 si
     * el documento no está factorizado).
     */
    static int findFactoringDeDocumento(DbSession dbs, int idDoc) throws SQLException {
        // Only detail rows not marked as returned count. A 0 from queryInt is turned into -1, so
        // -1 is the single value that callers see for a document not currently in any operation.
        int id=DbHelper.queryInt(dbs, "SELECT nDoc FROM DetalleFactoring WHERE idDoc="+idDoc+" AND docDevuelto=0");
        if (id==0) id=-1;
        return id;
    }

    /**
     * Crea una nueva operación de factoring con toda su información.
     * @return Id del factoring creado.
     */
    public int createFactoring(DbSession dbs, final FactoringOperation f)
        throws AppException
    {
        // Wraps insertFactoring in a transaction after the permission check. f.prepare() runs
        // first, so the values inserted are those left after prepare. The returned id is the one
        // insertFactoring also stores in f.id.
        try {
            DbHelper.beginTransaction(dbs);
            Permisos.check(dbs, 0);
            f.prepare();
            int id=insertFactoring(dbs, f);
            DbHelper.commit(dbs);
            return id;
        }
        catch (Exception e) {
            throw DbHelper.handleError(dbs, e);
        }
    }

    /**
     * Inserta en la BD una operación de factoring con todos sus detalles. El ID del factoring se obtiene
     * aquí con DbHelper.nextId().
     * @return ID creado.
     */
    static int insertFactoring(DbSession dbs, FactoringOperation f)
        throws AppException, SQLException
    {
        // The id must be assigned before numberDetails runs and before any INSERT, because the
        // header row and each detail's nDoc are written using it.
        f.id=DbHelper.nextId(dbs, "Factoring");
        f.numberDetails();
        // findDuplicate returns -1 only when the list of document ids has no repeats. For example,
        // ids 5, 8, 5 give a different result and abort before anything is written.
        if (Util.findDuplicate(f.getDocumentIds())!=-1)
            throw new AppException("Ha seleccionado facturas REPETIDAS");
        // pagoListo and montoCobrado are not in the column list, so new rows take whatever the
        // table supplies for omitted columns. Text fields pass through sqlText so embedded quotes
        // are escaped.
        DbHelper.execute(dbs, "INSERT INTO Factoring (id, fecha, nOperacion, codigoInterno, montoDocs, montoACobrar, "+
               "cantDocs, anticipo, gastos, obs, idProveedor, direccionCes, emailCes, contactoCed, emailCed, fonoCed) "+
               "VALUES ("+f.id+", "+f.fecha.toDbString()+", "+f.nOperacion+", '"+sqlText(f.codigoInterno)+"', "+f.montoDocs+", "+
               f.montoACobrar+", "+f.cantDocs+", "+f.anticipo+", "+f.gastos+", '"+sqlText(f.obs)+"', "+f.idProveedor+", '"+
               sqlText(f.direccionCes)+"', '"+sqlText(f.emailCes)+"', '"+sqlText(f.contactoCed)+"', '"+
               sqlText(f.emailCed)+"', '"+sqlText(f.fonoCed)+"')");
        int i;
        // Each detail is checked in turn: the document must exist, not be voided and not be
        // cancelled. Errors quote its 1-based position (i+1) or its type and number. The header
        // was inserted above, so a failure here relies on the caller not committing.
        for (i=0; i<f.detalles.size(); i++) {
            DetalleFactoring fd=f.detalles.get(i);
            TaxDocument doc=InvoiceService.findDocumento(dbs, fd.idDoc);
            if (doc==null)
                throw new AppException("YA NO EXISTE la factura listada en el lugar n\u00famero "+(i+1));
            if (doc.anulada==1)
                throw new AppException("La "+DocumentType.getNombre(doc.tipo)+" N\u00b0"+doc.numero+" se encuentra ANULADA");
            if (doc.cancelada==1)
                throw new AppException("La "+DocumentType.getNombre(doc.tipo)+" N\u00b0"+doc.numero+" se encuentra YA CANCELADA");
            // Comprobar si la factura ya fue agregada a otro factoring
            DataTable tab=DbHelper.query(dbs,
                  "SELECT nDoc FROM DetalleFactoring WHERE idDoc="+fd.idDoc+" AND docDevuelto=0");
            int nFactoring;
            if (tab.rowCount()>0) {
                 nFactoring=tab.getInt(0, 0);
                 DocumentRef dr=DteImporter.loadSalesDocument(dbs, fd.idDoc);
                 throw new AppException("La "+DocumentType.getNombre(dr.tipo)+" N\u00b0"+dr.numero+" YA EST\u00c1 FACTORIZADA en factoring de ID "+nFactoring);
            }
            DbHelper.execute(dbs, "INSERT INTO DetalleFactoring (nDoc, nItem, idDoc, monto, anticipo, docCancelado, docDevuelto, fechaV) "+
                   "VALUES ("+fd.nDoc+", "+fd.nItem+", "+fd.idDoc+", "+fd.monto+", "+fd.anticipo+", "+
                              fd.docCancelado+", "+fd.docDevuelto+", "+SqlFormat.date(fd.fechaV)+")");
            // FacturaV is linked to the new operation by the document's number and type, taken
            // from the reloaded document rather than from fd.
            DbHelper.execute(dbs, "UPDATE FacturaV SET idFactoring="+f.id+" WHERE numero="+doc.numero+
                     " AND tipo="+doc.tipo);
        }
        return f.id;
    }

    /**
     * Actualiza los datos de la operación de factoring y la fecha de su pago. Los documentos
     * del detalle no pueden haber cambiado.
     */
    public void updateFactoring(DbSession dbs, final FactoringOperation f) throws AppException {
        // Rewrites the header from f and shifts the date of this operation's payments of type DE
        // to the new fecha. Detail rows are not rewritten. The loop at the end only confirms that,
        // position by position, each submitted document id matches the stored one, and a mismatch
        // throws before the commit.
        try {
            DbHelper.beginTransaction(dbs);
            Permisos.check(dbs, 0);
            f.prepare();
            FactoringOperation old;
            old=loadFactoring(dbs, f.id);
            if (old==null)
                throw new AppException("YA NO EXISTE la operaci\u00f3n de Factoring referenciada");
            // The cesion lookup runs only when the supplier actually changes. While an envio for
            // this operation is active, the supplier change is refused.
            if (f.idProveedor!=old.idProveedor && CesionService.hasActiveEnvioForOperation(dbs, f.id))
                throw new AppException("Nop uede cambiar el proveedor ya que hay registro aceptado o "+
                               "en curso en el SII de cesiones de esta operaci\u00f3n");
            DbHelper.execute(dbs, "UPDATE Factoring SET fecha="+SqlFormat.date(f.fecha)+", "+
                         "nOperacion="+f.nOperacion+", codigoInterno='"+sqlText(f.codigoInterno)+"', "+
                         "montoDocs="+f.montoDocs+", montoACobrar="+f.montoACobrar+", "+
                         "anticipo="+f.anticipo+", gastos="+f.gastos+", "+
                         "obs='"+sqlText(f.obs)+"', idProveedor="+f.idProveedor+", "+
                         "direccionCes='"+sqlText(f.direccionCes)+"', emailCes='"+sqlText(f.emailCes)+"', "+
                         "contactoCed='"+sqlText(f.contactoCed)+"', emailCed='"+sqlText(f.emailCed)+"', fonoCed='"+sqlText(f.fonoCed)+"' "+
                         "WHERE id="+f.id);
            // Debe cambiarse fecha de pago también
            DbHelper.execute(dbs, "UPDATE Pago SET fecha="+f.fecha.toDbString()+" "+
                         "WHERE idFactoring="+f.id+" AND tipo='DE'");
            // This check runs after the UPDATEs but before the commit, so a mismatch still
            // prevents them from being committed.
            int i;
            for (i=0; i<f.detalles.size(); i++) {
                DetalleFactoring ff=f.detalles.get(i);
                DetalleFactoring dfc=old.detalles.get(i);
                // Comprobar si el documento no ha sido cambiado por otro
                if (ff.idDoc!=dfc.idDoc)
                    throw new AppException("Est\u00e1 trabajando con informaci\u00f3n NO ACTUALIZADA.\n"+
                                "Deber\u00e1 repetir la operaci\u00f3n desde el principio.");
            }
            DbHelper.commit(dbs);
        }
        catch (Exception e) {
            throw DbHelper.handleError(dbs, e);
        }
    }

    /**
     * Marca un factoring como "pago por proveedor hecho" o "aún pendiente".
     */
    public void setPagoListo(DbSession dbs, int idFactoring, boolean listo) throws AppException {
        // Writes pagoListo as 1 or 0. There is no existence check, so an unknown id updates no
        // rows and the transaction still commits.
        try {
            DbHelper.beginTransaction(dbs);
            if (listo)
                DbHelper.execute(dbs, "UPDATE Factoring SET pagoListo=1 WHERE id="+idFactoring);
            else
                DbHelper.execute(dbs, "UPDATE Factoring SET pagoListo=0 WHERE id="+idFactoring);
            DbHelper.commit(dbs);
        }
        catch (Exception e) {
            throw DbHelper.handleError(dbs, e);
        }
    }

    public void marcarDevueltas(DbSession dbs, int idFactoring, Vector idDocumentos) throws AppException {
        // Marks the listed documents as returned from the operation. Each must be in the stored
        // detail, not already returned, free of a pending cesion envio and not paid by the client.
        // It is then unlinked from FacturaV and its docDevuelto is set to 1, which makes it
        // eligible for another operation. A failure on any document stops the loop before the
        // commit.
        try {
            DbHelper.beginTransaction(dbs);
            Permisos.check(dbs, 0);
            FactoringOperation f=loadFactoring(dbs, idFactoring);
            if (f==null)
                throw new AppException("YA NO EXISTE la operaci\u00f3n de Factoring referenciada");
            int i, idDoc;
            DetalleFactoring df;
            for (i=0; i<idDocumentos.size(); i++) {
                // Elements of idDocumentos are cast to Integer, so the vector must contain only
                // Integer values.
                idDoc=((Integer)idDocumentos.get(i)).intValue();
                df=f.getDetalle(idDoc);
                if (df==null)
                    throw new AppException("Est\u00e1 trabajando con informaci\u00f3n NO ACTUALIZADA.\n"+
                                    "Deber\u00e1 repetir la operaci\u00f3n desde el principio.");
                // The document is fetched before the checks so that each error message can name
                // its type and number.
                TaxDocument tf=InvoiceService.getDocumento(dbs, df.idDoc);
                // f is not updated in memory, so a repeated id passes these checks again and
                // repeats the same two UPDATEs with the same effect.
                if (df.docDevuelto==1)
                    throw new AppException("La "+DocumentType.getNombre(tf.tipo)+" N\u00b0"+tf.numero+" YA EST\u00c1 marcada como devuelta");
                if (CesionService.hasPendingEnvioForDoc(dbs, idDoc))
                    throw new AppException("No puede marcar como devuelta la "+DocumentType.getNombre(tf.tipo)+" N\u00b0"+tf.numero+
                            " ya que hay env\u00edo de cesi\u00f3n al SII por procesar a\u00fan (favor espere a que sea aceptado o rechazado)");
                if (df.docCancelado==1)
                    throw new AppException("La "+DocumentType.getNombre(tf.tipo)+" N\u00b0"+tf.numero+" "+
                            "figura como YA PAGADA por el cliente. No puede devolverse.");
                DbHelper.execute(dbs, "UPDATE FacturaV SET idFactoring=NULL "+
                             "WHERE idDoc="+df.idDoc);
                DbHelper.execute(dbs, "UPDATE DetalleFactoring SET docDevuelto=1 "+
                             "WHERE nDoc="+f.id+" AND nItem="+df.nItem);
            }
            DbHelper.commit(dbs);
        }
        catch (Exception e) { throw DbHelper.handleError(dbs, e); }
    }

    /**
     * Anula la marcación de devolución que tenía una factura dentro del detalle
     * del factoring.
     */
    public void desmarcarDevueltas(DbSession dbs, int idFactoring, Vector idDocumentos) throws AppException {
        try {
            DbHelper.beginTransaction(dbs);
            Permisos.check(dbs, 0);
            FactoringOperation f=loadFactoring(dbs, idFactoring);
            if (f==null)
                throw new AppException("YA NO EXISTE la operaci\u00f3n de Factoring referenciada");
            // Se comprueba que todos tengan una posición válida dentro del detalle del
            // factoring, que no estén ya desmarcados y asignados a otro factoring
            int i, idFactura, j;
            DetalleFactoring df;
            // Each requested id is found by a linear scan of the stored details, and the scan
            // stops at the first match. A document found once is checked and restored; one not
            // found at all raises the out-of-date error.
            for (i=0; i<idDocumentos.size(); i++) {
                idFactura=((Integer)idDocumentos.get(i)).intValue();
                boolean encontrado=false;
                for (j=0; j<f.detalles.size(); j++) {
                    df=f.detalles.get(j);
                    if (df.idDoc==idFactura) {
                        // Encontrado, así que se evalúa y asigna al factoring
                        encontrado=true;
                        TaxDocument tf=InvoiceService.getDocumento(dbs, df.idDoc);
                        if (df.docDevuelto==0)
                            throw new AppException("La "+DocumentType.getNombre(tf.tipo)+" N\u00b0"+tf.numero+" "+"YA EST\u00c1 marcada como no devuelta");
                        // The current row still has docDevuelto=1, so a hit here is another active
                        // row for the same document. If an id is repeated in idDocumentos, its
                        // second pass finds the row this loop just reset and throws with this
                        // operation's own id.
                        DataTable tab=DbHelper.query(dbs,
                              "SELECT nDoc FROM DetalleFactoring WHERE idDoc="+df.idDoc+" AND docDevuelto=0");
                        int nDoc;
                        if (tab.rowCount()>0) {
                            nDoc=tab.getInt(0, 0);
                            throw new AppException("La "+DocumentType.getNombre(tf.tipo)+" N\u00b0"+tf.numero+" "+
                                    "YA EST\u00c1 FACTORIZADA en factoring de ID "+nDoc);
                        }
                        // Voided documents are refused here as well, since restoring them would
                        // place them back in an active operation.
                        if (tf.anulada==1)
                            throw new AppException("La "+DocumentType.getNombre(tf.tipo)+" N\u00b0"+tf.numero+" "+
                                    "est\u00e1 ANULADA");
                        // FacturaV is relinked by idDoc, which reverses the NULL written by
                        // marcarDevueltas.
                        DbHelper.execute(dbs, "UPDATE FacturaV SET idFactoring="+f.id+" WHERE idDoc="+df.idDoc);
                        DbHelper.execute(dbs, "UPDATE DetalleFactoring SET docDevuelto=0 "+
                             "WHERE nDoc="+f.id+" AND nItem="+df.nItem);
                        break;
                    }
                }
                if (!encontrado)
                    throw new AppException("Est\u00e1 trabajando con informaci\u00f3n NO ACTUALIZADA.\n"+
                                    "Deber\u00e1 repetir la operaci\u00f3n desde el principio.");
            }
            DbHelper.commit(dbs);
        }
        catch (Exception e) { throw DbHelper.handleError(dbs, e); }
    }

    /**
     * Marca documentos del factoring como pagados directamente por el cliente y registra su pago.
     * @param idDocumentos Vector con ids de los documentos.
     */
    public void marcarPagadasPorCliente(DbSession dbs, int idFactoring, Vector idDocumentos) throws AppException {
        // For each listed document, finds its detail by scanning, refuses it if it is already paid
        // by the client or returned, sets docCancelado=1 and registers the discount through
        // Payments.discountFactoring. The loop does this one document at a time, and a failure
        // skips the commit for all of them.
        try {
            DbHelper.beginTransaction(dbs);
            Permisos.check(dbs, 0);
            FactoringOperation f=loadFactoring(dbs, idFactoring);
            if (f==null)
                throw new AppException("YA NO EXISTE la operaci\u00f3n de Factoring referenciada");
            int i, idDoc, j;
            for (i=0; i<idDocumentos.size(); i++) {
                idDoc=((Integer)idDocumentos.get(i)).intValue();
                // Se debe verificar que ese ID de documento también está en la estructura
                boolean encontrado=false;
                for (j=0; j<f.detalles.size(); j++) {
                    DetalleFactoring df=f.detalles.get(j);
                    if (df.idDoc==idDoc) {
                        encontrado=true;
                        DocumentRef dr=DteImporter.loadSalesDocument(dbs, df.idDoc);
                        if (df.docCancelado==1)
                            throw new AppException("La "+DocumentType.getNombre(dr.tipo)+" N\u00b0"+dr.numero+" YA EST\u00c1 pagada por cliente");
                        if (df.docDevuelto==1)
                            throw new AppException("La "+DocumentType.getNombre(dr.tipo)+" N\u00b0"+dr.numero+" figura como devuelta "+
                                "del factoring. No puede dejarla como pagada por cliente a trav\u00e9s de este factoring.");
                        DbHelper.execute(dbs, "UPDATE DetalleFactoring SET docCancelado=1 "+
                                 "WHERE nDoc="+f.id+" AND nItem="+df.nItem);
                        // Each call passes a one-element vector holding this document's id,
                        // without payment ids, unlike the paired form in pagarDocumentos.
                        Payments.discountFactoring(dbs, f, Util.vectorOfInt(dr.idDoc));
                        break;
                    }
                }
                if (!encontrado)
                    throw new AppException("Est\u00e1 trabajando con informaci\u00f3n NO ACTUALIZADA.\n"+
                            "Deber\u00e1 repetir la operaci\u00f3n desde el principio.");
            }
            DbHelper.commit(dbs);
        }
        catch (Exception e) { throw DbHelper.handleError(dbs, e); }
    }

    /**
     * Marca los documentos como pagados por cliente y registra sus pagos. Si se entregan idPagos,
     * se usan junto a cada documento al registrar el pago.
     * @param idDocumentos Vector de IDs de documento del factoring.
     */
    static void pagarDocumentos(DbSession dbs, FactoringOperation f, Vector idDocumentos, Vector idPagos)
            throws AppException, SQLException
    {
        // Applies the same checks and mark as marcarPagadasPorCliente, but the caller holds the
        // transaction and f. When idPagos is not empty, it is read at the same index as
        // idDocumentos, so it must have at least as many elements: document i is paired with
        // payment i.
        for (int i=0; i<idDocumentos.size(); i++) {
            int idDoc=((Integer)idDocumentos.get(i)).intValue();
            DetalleFactoring df=f.getDetalle(idDoc);
            if (df==null)
                throw new AppException("Est\u00e1 trabajando con informaci\u00f3n NO ACTUALIZADA.\n"+
                        "Deber\u00e1 repetir la operaci\u00f3n desde el principio.");
            DocumentRef dr=DteImporter.loadSalesDocument(dbs, df.idDoc);
            if (df.docCancelado==1)
                throw new AppException("La "+DocumentType.getNombre(dr.tipo)+" N\u00b0"+dr.numero+" YA EST\u00c1 pagada por cliente");
            if (df.docDevuelto==1)
                throw new AppException("La "+DocumentType.getNombre(dr.tipo)+" N\u00b0"+dr.numero+" figura como devuelta "+
                    "del factoring. No puede dejarla como pagada por cliente a trav\u00e9s de este factoring.");
            DbHelper.execute(dbs, "UPDATE DetalleFactoring SET docCancelado=1 "+
                    "WHERE nDoc="+f.id+" AND nItem="+df.nItem);
            // A null or empty idPagos falls back to discountFactoring, which takes no payment id.
            if (idPagos!=null && idPagos.size()>0)
                Payments.discountFactoringDocs(dbs, f, Util.vectorOfInt(dr.idDoc), Util.vectorOfInt( ((Integer)idPagos.get(i)).intValue() ));
            else
                Payments.discountFactoring(dbs, f, Util.vectorOfInt(dr.idDoc));
        }
    }

    /**
     * Marca varios documentos del factoring como NO pagados por cliente.
     * @param dbs sesión.
     * @param idFactoring id del factoring
     * @param idDocumentos vector con ids de documentos.
     */
    public void quitarCancelacionDocumentos(DbSession dbs, int idFactoring, Vector idDocumentos)
    throws AppException
    {
        // Transactional wrapper around quitarCancelacion. The vector it returns is not used here.
        try {
            DbHelper.beginTransaction(dbs);
            Permisos.check(dbs, 0);
            FactoringOperation f=loadFactoring(dbs, idFactoring);
            if (f==null)
                throw new AppException("YA NO EXISTE la operaci\u00f3n de Factoring referenciada");
            quitarCancelacion(dbs, f, idDocumentos);
            DbHelper.commit(dbs);
        }
        catch (Exception e) { throw DbHelper.handleError(dbs, e); }
    }

    /**
     * Implementación de quitarCancelacionDocumentos() asumiendo que el usuario ya abrió
     * transacción con DbHelper.beginTransaction().
     * @return el vector que entrega la anulación de los pagos de cliente.
     */
    static Vector quitarCancelacion(DbSession dbs, FactoringOperation f, Vector idDocumentos)
            throws AppException, SQLException
    {
        // Clears the client-paid mark of each listed document, after requiring that the detail
        // exists and is currently marked, and returns what Payments.findFactoringPayments reports
        // for this operation and these documents.
        for (int i=0; i<idDocumentos.size(); i++) {
            int idDoc=((Integer)idDocumentos.get(i)).intValue();
            DetalleFactoring df=f.getDetalle(idDoc);
            if (df==null)
                throw new AppException("Est\u00e1 trabajando con informaci\u00f3n NO ACTUALIZADA.\n"+
                        "Deber\u00e1 repetir la operaci\u00f3n desde el principio.");
            DocumentRef dr=DteImporter.loadSalesDocument(dbs, df.idDoc);
            if (df.docCancelado==0)
                throw new AppException("La "+DocumentType.getNombre(dr.tipo)+" N\u00b0"+dr.numero+" YA EST\u00c1 marcada como no cancelada");
            DbHelper.execute(dbs, "UPDATE DetalleFactoring SET docCancelado=0 "+
                    "WHERE nDoc="+f.id+" AND nItem="+df.nItem);
            // The in-memory detail is updated too, so later checks on the same f see the document
            // as not cancelled. reasignarPago depends on this before calling pagarDocumentos.
            df.docCancelado=0;
        }
        return Payments.findFactoringPayments(dbs, f.id, idDocumentos);
    }

    /**
     * Cambia la asociación de un pago existente, modificando los documentos listados en el pago con
     * los proporcionados.
     * @param pd Vector de DetallePago; se les asigna el id del pago.
     */
    public void reasignarPago(DbSession dbs, int idPago, Vector pd) throws AppException {
        // Reassigns an existing factoring payment. First every current detail of the payment is
        // reversed. Then each DetallePago in pd gets this payment's id, must belong to the
        // operation, and is applied. Documents that were marked as paid by the client are unmarked
        // first and, after all details are applied, marked again through pagarDocumentos.
        try {
            DbHelper.beginTransaction(dbs);
            Permisos.check(dbs, 0);
            final Payment p=Payments.loadPayment(dbs, idPago);
            // A payment with idFactoring 0 is treated the same as a missing one, because only
            // factoring payments can be reassigned here.
            if (p==null || p.idFactoring==0)
                throw new AppException("YA NO EXISTE el pago indicado.\n"+
                    "Usted trabaja con informaci\u00f3n NO ACTUALIZADA. Por favor repita todo desde el principio.");
            FactoringOperation f=loadFactoring(dbs, p.idFactoring);
            // Anular los pagos actuales
            int i;
            // Reversal happens before any new detail is applied, so the payment's previous
            // allocation is undone first.
            for (i=0; i<p.detalles.size(); i++)
                PaymentApplier.reversePayment(dbs, (DetallePago)p.detalles.get(i), false);
            Vector docs=new Vector();
            Vector srecibidos=new Vector();
            for (i=0; i<pd.size(); i++) {
                DetallePago dp=(DetallePago)pd.get(i);
                dp.idPago=idPago;
                DetalleFactoring df=f.getDetalle(dp.idDoc);
                if (df==null)
                    throw new AppException("Usted trabaja con informaci\u00f3n NO ACTUALIZADA. Por favor repita todo desde el principio.");
                if (df.docCancelado==1) {
                    // El documento estaba marcado como pagado por cliente y por tanto debe quitarse
                    // esa marca porque el usuario volvió a reasignar el pago.
                    docs.add(Integer.valueOf(dp.idDoc));
                    // quitarCancelacion both clears the mark and returns a vector, which is
                    // accumulated in srecibidos. The document id is remembered in docs for
                    // re-marking after the loop.
                    srecibidos.addAll(quitarCancelacion(dbs, f, Util.vectorOfInt(dp.idDoc)));
                }
                PaymentApplier.applyPayment(dbs, p, dp);
            }
            // This works because quitarCancelacion set docCancelado=0 on the same f, so the
            // already-paid check in pagarDocumentos passes. docs and srecibidos are paired by
            // index there.
            pagarDocumentos(dbs, f, docs, srecibidos);
            DbHelper.commit(dbs);
        }
        catch (Exception e) { throw DbHelper.handleError(dbs, e); }
    }

    public void setMontoDetalle(DbSession dbs, int idFactoring, int idDocumento, long monto) throws AppException {
        // Overwrites the amount of one detail row, identified by operation and document id. It is
        // refused while an active cesion envio exists for that document.
        try {
            DbHelper.beginTransaction(dbs);
            Permisos.check(dbs, 0);
            FactoringOperation f=loadFactoring(dbs, idFactoring);
            if (f==null)
                throw new AppException("YA NO EXISTE el factoring referenciado.");
            DetalleFactoring df=f.getDetalle(idDocumento);
            if (df==null)
                throw new AppException("Usted trabaja con informaci\u00f3n NO ACTUALIZADA. Por favor repita todo desde el principio.");
            if (CesionService.hasActiveEnvioForDoc(dbs, df.idDoc))
                throw new AppException("No puede asignar monto pues hay registro en el SII de esta cesi\u00f3n aceptada o en curso");
            DbHelper.execute(dbs, "UPDATE DetalleFactoring SET monto="+monto+" "+
                    "WHERE nDoc="+idFactoring+" AND idDoc="+idDocumento);
            DbHelper.commit(dbs);
        }
        catch (Exception e) { throw DbHelper.handleError(dbs, e); }
    }

    public void setFechaVencimiento(DbSession dbs, int idFactoring, DateValue fechaV, Vector idDocumentos) throws AppException {
        // Sets the same due date on each listed detail. The new date may not be earlier than the
        // document's own due date, since compare below 0 means fechaV comes first. A pending
        // cesion envio also blocks the change, and the first failing document stops the whole
        // transaction.
        try {
            DbHelper.beginTransaction(dbs);
            Permisos.check(dbs, 0);
            FactoringOperation f=loadFactoring(dbs, idFactoring);
            if (f==null)
                throw new AppException("YA NO EXISTE el factoring referenciado.");
            for (int i=0; i<idDocumentos.size(); i++) {
                int idDoc=((Integer)idDocumentos.get(i)).intValue();
                DetalleFactoring df=f.getDetalle(idDoc);
                if (df==null)
                    throw new AppException("Usted trabaja con informaci\u00f3n NO ACTUALIZADA. Por favor repita todo desde el principio.");
                // The document's original due date comes from InvoiceService, not from the detail
                // row. It is quoted in the error message.
                DateValue fvenc=InvoiceService.getFechaVencimiento(dbs, idDoc);
                if (fechaV.compare(fvenc)<0)
                    throw new AppException("No puede usar esa fecha vencimiento pues la original del documento es "+fvenc+" y debe ser igual o posterior");
                if (CesionService.hasPendingEnvioForDoc(dbs, df.idDoc))
                    throw new AppException("No puede asignar fecha pues hay un registro en el SII de cesi\u00f3n de este documento EN CURSO, favor espere su aceptaci\u00f3n o rechazo");
                DbHelper.execute(dbs, "UPDATE DetalleFactoring SET fechaV="+fechaV.toDbString()+" "+
                        "WHERE nDoc="+idFactoring+" AND idDoc="+idDoc);
            }
            DbHelper.commit(dbs);
        }
        catch (Exception e) { throw DbHelper.handleError(dbs, e); }
    }

    public void setFechaVencimientoDesdeDocs(DbSession dbs, int idFactoring, int modo, Vector idDocumentos) throws AppException {
        // Sets each listed detail's due date from its document's base date, converted by
        // DateFormatter according to modo. Unlike setFechaVencimiento, it applies no check against
        // the document's original due date, only the pending-envio and membership checks.
        try {
            DbHelper.beginTransaction(dbs);
            Permisos.check(dbs, 0);
            FactoringOperation f=loadFactoring(dbs, idFactoring);
            if (f==null)
                throw new AppException("YA NO EXISTE el factoring referenciado.");
            for (int i=0; i<idDocumentos.size(); i++) {
                int idDoc=((Integer)idDocumentos.get(i)).intValue();
                DetalleFactoring df=f.getDetalle(idDoc);
                if (df==null)
                    throw new AppException("Usted trabaja con informaci\u00f3n NO ACTUALIZADA. Por favor repita todo desde el principio.");
                if (CesionService.hasPendingEnvioForDoc(dbs, df.idDoc))
                    throw new AppException("No puede asignar fecha pues hay registro en el SII de cesi\u00f3n de este documento en curso");
                // Obtenemos fecha según qué modo se indicó y registramos
                DateValue fechaV=DateFormatter.convert(InvoiceService.getFechaBase(dbs, df.idDoc), modo);
                DbHelper.execute(dbs, "UPDATE DetalleFactoring SET fechaV="+fechaV.toDbString()+" "+
                        "WHERE nDoc="+idFactoring+" AND idDoc="+idDoc);
            }
            DbHelper.commit(dbs);
        }
        catch (Exception e) { throw DbHelper.handleError(dbs, e); }
    }

    // ========== Borrado de cosas ==========

    public void eliminarFactoring(DbSession dbs, int id) throws AppException {
        // Deletes a whole operation only when it still exists, has no Pago rows and has no active
        // cesion envio. References in DetalleEnvioAEC, FacturaV and PagoEliminado are set to NULL
        // first. Then the details are deleted and the header last, so no remaining row points at
        // the deleted ids.
        try {
            DbHelper.beginTransaction(dbs);
            Permisos.check(dbs, 0);
            if (loadFactoring(dbs, id)==null)
                throw new AppException("YA NO EXIST\u00cdA de antes la operaci\u00f3n de factoring que pretend\u00eda eliminar.");
            // Only the row count is used. Any payment of any tipo blocks deletion.
            DataTable tab=DbHelper.query(dbs, "SELECT id, tipo FROM Pago WHERE idFactoring="+id);
            if (tab.rowCount()>0)
                throw new AppException("La operaci\u00f3n de factoring tiene PAGOS asociados.\n"+
                    "No se puede eliminar a menos que primero elimine esos pagos.");
            if (CesionService.hasActiveEnvioForOperation(dbs, id))
                throw new AppException("No se puede eliminar operaci\u00f3n entera porque tiene cesiones de facturas registradas en el SII");
            DbHelper.execute(dbs, "UPDATE DetalleEnvioAEC SET nDocFactoring=NULL, nItemFactoring=NULL WHERE nDocFactoring="+id);
            DbHelper.execute(dbs, "UPDATE FacturaV SET idFactoring=NULL WHERE idFactoring="+id);
            DbHelper.execute(dbs, "UPDATE PagoEliminado SET idFactoring=NULL WHERE idFactoring="+id);
            DbHelper.execute(dbs, "DELETE FROM DetalleFactoring WHERE nDoc="+id);
            DbHelper.execute(dbs, "DELETE FROM Factoring WHERE id="+id);
            DbHelper.commit(dbs);
        }
        catch (Exception e) { throw DbHelper.handleError(dbs, e); }
    }

    public void quitarDocumento(DbSession dbs, int id, int idDocumento) throws AppException {
        // Transactional wrapper around quitarDocumentoDetalle.
        try {
            DbHelper.beginTransaction(dbs);
            Permisos.check(dbs, 0);
            quitarDocumentoDetalle(dbs, id, idDocumento);
            DbHelper.commit(dbs);
        }
        catch (Exception e) { throw DbHelper.handleError(dbs, e); }
    }

    /**
     * Implementación de quitarDocumento() asumiendo que ya hay transacción abierta por el usuario.
     * Se quita un documento del detalle y se recalculan sus números de ítem, además de modificar los
     * datos del factoring completo (los montos y cantidad).
     */
    static void quitarDocumentoDetalle(DbSession dbs, int id, int idDocumento)
            throws AppException, SQLException
    {
        // Removes one document from the stored detail. It is refused when the document is paid by
        // the client, has an active cesion envio, or carries a positive amount in any payment of
        // the operation. Otherwise the row is deleted, later items are renumbered, and the header
        // totals are rewritten.
        final FactoringOperation f=loadFactoring(dbs, id);
        if (f==null) throw AppException.staleData();
        DetalleFactoring df=f.getDetalle(idDocumento);
        if (df==null) throw AppException.staleData();
        if (df.docCancelado==1) {
            DocumentRef dr=DteImporter.loadSalesDocument(dbs, idDocumento);
            throw new AppException("La "+DocumentType.getNombre(dr.tipo)+" N\u00b0"+dr.numero+" figura como "+
                    "YA PAGADA por el cliente a trav\u00e9s del factoring. No puede eliminarse.");
        }
        if (CesionService.hasActiveEnvioForDoc(dbs, idDocumento))
            throw new AppException("No se puede quitar documento porque su cesi\u00f3n ya se envi\u00f3 al SII y est\u00e1 aceptada o en curso");
        // No se permite quitar un documento con montos pagados mayores a cero
        Vector pagos=Payments.queryFactoringPayments(dbs, id, true);
        for (int i=0; i<pagos.size(); i++) {
            final Payment p=(Payment)pagos.get(i);
            // montoDocumento returns a BigDecimal, so compareTo is used. Zero or negative amounts
            // do not block removal.
            if (p.montoDocumento(idDocumento).compareTo(BigDecimal.ZERO)>0) {
                DocumentRef dr=DteImporter.loadSalesDocument(dbs, idDocumento);
                throw new AppException("La "+DocumentType.getNombre(dr.tipo)+" N\u00b0"+dr.numero+" registra pagos a trav\u00e9s del factoring. "+
                "No puede eliminarse del factoring (s\u00f3lo devolverse o corregir la asignaci\u00f3n del pago).");
            }
        }
        DbHelper.execute(dbs, "DELETE FROM DetalleFactoring WHERE nDoc="+id+" AND nItem="+df.nItem);
        // The idFactoring=id condition unlinks FacturaV only while it still points at this
        // operation.
        DbHelper.execute(dbs, "UPDATE FacturaV SET idFactoring=NULL WHERE idDoc="+df.idDoc+" AND idFactoring="+id);
        // Recalcular los ítems
        int i;
        // Later items shift down one by one in ascending order, so each target number is already
        // free. For example, with items 1 to 4 and item 2 removed, i runs over 2 and 3, moving 3
        // to 2 and then 4 to 3.
        for (i=df.nItem; i<f.detalles.size(); i++)
            DbHelper.execute(dbs, "UPDATE DetalleFactoring SET nItem="+i+" WHERE nDoc="+id+" AND nItem="+(i+1));
        // removeItem updates the in-memory list and totals, and the next line writes montoDocs and
        // cantDocs from them.
        f.removeItem(df.nItem);
        DbHelper.execute(dbs, "UPDATE Factoring SET montoDocs="+f.montoDocs+", cantDocs="+f.cantDocs+" WHERE id="+id);
    }

    /** Escapa comillas simples para incluir texto dentro de una sentencia SQL. */
    private static String sqlText(String s) {
        // Each single quote is doubled, so it's becomes it''s inside the quoted literal.
        // String.valueOf turns a null field into the text null.
        return String.valueOf(s).replace("'", "''");
    }
}
