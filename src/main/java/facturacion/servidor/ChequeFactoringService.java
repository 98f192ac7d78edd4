/*
 * Keeps cheque factoring operations in the database: a header row in FactoringCheques, detail rows
 * in DetalleFactoringCheques keyed by nDoc and nItem, and a mark in Pago.idFactoringCambiador
 * naming the operation that holds a cheque. Each public method opens a transaction (a read for
 * loadFactoringView), checks Permisos, does its work, then commits, and any exception is turned by
 * DbHelper.abort into the exception it throws. The static helpers run their SQL inside the
 * caller's transaction, and most reload the operation through loadFactoring so stale client data
 * is rejected. Detail items are numbered from 1 in nItem order, which the move, insert and delete
 * steps rely on.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.FactoringDetail;
import facturacion.ent.FactoringOperation2;
import facturacion.ent.FactoringView;
import facturacion.ent.Payment;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.Util;

/**
 * Holds no fields; every call works only through the DbSession passed in.
 */
public class ChequeFactoringService {

    /**
     * Swaps detail pNumeroItem with the one after it, so pNumeroItem must be 1 to size-1: with 3
     * details, items 1 and 2 can move down and item 3 is rejected.
     */
    public void moveItemDown(DbSession sesion, int pIdFactoring, int pNumeroItem)
        throws AppException
    {
        try {
            DbHelper.beginTransaction(sesion);
            // The permission check runs inside the transaction, so a refusal also goes through
            // DbHelper.abort.
            Permisos.check(sesion, 0);

            // The operation is reread from the database so the range check below uses the stored
            // detail count, not the client's.
            FactoringOperation2 factoring = loadFactoring(sesion, pIdFactoring);
            if (factoring == null) {
                throw new AppException("YA NO EXISTE la operaci\u00f3n de factoring referenciada, usted est\u00e1 trabajando con informaci\u00f3n no actualizada.\n\nPor favor repita toda la operaci\u00f3n desde el principio.");
            }

            // Rejects positions with no item after them; with a single detail, size-1 is 0, so
            // every position fails.
            if (pNumeroItem < 1 || pNumeroItem >= factoring.detalles.size()) {
                throw new AppException("Usted est\u00e1 trabajando con informaci\u00f3n no actualizada.\n\nPor favor repita toda la operaci\u00f3n desde el principio.");
            }

            // Step 1 parks item n at number 0; without it, the next update would leave two rows
            // numbered n and the last step could not tell them apart. Moving 2 down: 2 becomes 0.
            DbHelper.execute(sesion, "UPDATE DetalleFactoringCheques SET nItem=0 WHERE " +
                "nDoc="+factoring.id+
                " AND nItem="+pNumeroItem);

            // Step 2: item n+1 takes number n (3 becomes 2 in the example).
            DbHelper.execute(sesion, "UPDATE DetalleFactoringCheques SET nItem="+pNumeroItem+" WHERE " +
                "nDoc="+factoring.id+
                " AND nItem="+(pNumeroItem+1));

            // Step 3: the parked row takes n+1 (0 becomes 3), completing the swap.
            DbHelper.execute(sesion, "UPDATE DetalleFactoringCheques SET nItem="+(pNumeroItem+1)+" WHERE " +
                "nDoc="+factoring.id+
                " AND nItem=0");

            DbHelper.commit(sesion);
        }
        catch(Exception e) { 
            throw DbHelper.abort(sesion, e);
        }
    }


    /**
     * Mirror of moveItemDown: swaps pNumeroItem with the item before it, so valid positions run
     * from 2 to size; moving 3 up turns 3 into 0, 2 into 3, then 0 into 2.
     */
    public void moveItemUp(DbSession sesion, int pIdFactoring, int pNumeroItem)
        throws AppException
    {
        try {
            DbHelper.beginTransaction(sesion);
            Permisos.check(sesion, 0);

            FactoringOperation2 factoring = loadFactoring(sesion, pIdFactoring);
            if (factoring == null) {
                throw new AppException("YA NO EXISTE la operaci\u00f3n de factoring referenciada, usted est\u00e1 trabajando con informaci\u00f3n no actualizada.\n\nPor favor repita toda la operaci\u00f3n desde el principio.");
            }

            // Item 1 has nothing before it, positions past the last detail do not exist, and fewer
            // than 2 details leave nothing to swap.
            if (pNumeroItem <= 1 || pNumeroItem > factoring.detalles.size() || factoring.detalles.size() < 2) {
                throw new AppException("Usted est\u00e1 trabajando con informaci\u00f3n no actualizada.\n\nPor favor repita toda la operaci\u00f3n desde el principio.");
            }

            DbHelper.execute(sesion, "UPDATE DetalleFactoringCheques SET nItem=0 WHERE " +
                "nDoc="+factoring.id+
                " AND nItem="+pNumeroItem);

            DbHelper.execute(sesion, "UPDATE DetalleFactoringCheques SET nItem="+pNumeroItem+" WHERE " +
                "nDoc="+factoring.id+
                " AND nItem="+(pNumeroItem-1));

            // The parked row lands on n-1 only after the former n-1 has moved to n, so the two
            // numbers never collide.
            DbHelper.execute(sesion, "UPDATE DetalleFactoringCheques SET nItem="+(pNumeroItem-1)+" WHERE " +
                "nDoc="+factoring.id+
                " AND nItem=0");

            DbHelper.commit(sesion);
        }
        catch(Exception e) { 
            throw DbHelper.abort(sesion, e);
        }
    }


    /**
     * Transactional wrapper around insertCheque that appends one cheque to an existing operation.
     */
    public void addCheque(DbSession s, int pIdFactoring, int pIdPago)
        throws AppException
    {
        try {
            DbHelper.beginTransaction(s);
            Permisos.check(s, 0);

            insertCheque(s, pIdFactoring, pIdPago);

            DbHelper.commit(s);
        }
        catch(Exception e) { 
            throw DbHelper.abort(s, e);
        }
    }

    // VALIDACIONES
    // 1) existe el pago y no es NULL
    // 2) es un cheque
    // 3) el cheque no esté marcado como cambiado
    // 4) que no haya un detalle igual para el mismo documento
    static void insertCheque(DbSession sesion, int pIdFactoring, int pIdPago)
        throws AppException, SQLException
    {
        // Reloading gives the current detail list, which is used both for the duplicate check and
        // to number the new item.
        FactoringOperation2 factoring = loadFactoring(sesion, pIdFactoring);
        if (factoring == null) {
            throw new AppException("YA NO EXISTE la operaci\u00f3n de factoring referenciada, usted est\u00e1 trabajando con informaci\u00f3n no actualizada.\n\nPor favor repita toda la operaci\u00f3n desde el principio.");
        }

        // Only the payment header is read; its tipo, monto, instrumento.fechaCobro and client or
        // supplier id drive the checks below.
        Payment pago = Payments.queryPaymentHeader(sesion, pIdPago);

        if (pago == null)
            throw new AppException("NO EXISTE Pago de ID "+pIdPago);

        // "CH" is the only payment type accepted as a cheque.
        if (!pago.tipo.equals("CH"))
            throw new AppException("El Pago de ID "+pIdPago+" NO ES UN CHEQUE, favor verifique dato");

        // Catches a cheque already in this operation; the query further down catches it in any
        // operation.
        FactoringDetail detalle = factoring.findDetailByPayment(pIdPago);

        if (detalle != null)
            throw new AppException("YA EST\u00c1 AGREGADO el cheque a la operaci\u00f3n de factoring");

        detalle = new FactoringDetail();

        detalle.nDoc = factoring.id;
        // Appends after the last item. With 4 details the new one becomes item 5, which assumes
        // the loaded items are numbered 1 to size.
        detalle.nItem = factoring.detalles.size()+1;
        detalle.idPago = pIdPago;
        // The amount is stored as the long obtained through longValue.
        detalle.monto = pago.monto.longValue();

        // The collected check runs before any write, so a rejected cheque leaves the tables
        // untouched.
        if (pago.instrumento.fechaCobro != null) {
            throw new AppException("El pago de id "+detalle.idPago+" YA EST\u00c1 COBRADO/DEPOSITADO O CAMBIADO");
        }

        {
            // Looks for a non-returned detail row for this payment in any operation. Rows with
            // docDevuelto=1 do not block, so a returned cheque can be factored again.
            DataTable tabla = DbHelper.query(sesion, "SELECT nDoc FROM DetalleFactoringCheques "+
                                                    "WHERE idPago="+detalle.idPago+
                                                    " AND docDevuelto=0"
                                                    );
            if (tabla.rowCount() > 0) {
                // Only the first matching row's nDoc is reported.
                int idfactoring = tabla.getInt(0, 0);

                String sCliente = "";

                // The message names the client if idCliente is positive, otherwise the supplier if
                // idProveedor is positive, otherwise neither.
                if (pago.idCliente > 0) sCliente = " (Cliente: "+ClienteServicio.consultarNombre(sesion, pago.idCliente)+")";
                else if (pago.idProveedor > 0) sCliente = " (Proveedor: "+ProveedorDao.queryNombre(sesion, pago.idProveedor)+")";

                throw new AppException("El Cheque de ID "+detalle.idPago+
                    " "+sCliente+
                    " YA EST\u00c1 FACTORIZADO en factoring de ID "+idfactoring);
            }
        }

        // anticipo, docCancelado and docDevuelto are written as the new FactoringDetail holds
        // them, since only nDoc, nItem, idPago and monto are set above.
        String soSQL =
            "INSERT INTO DetalleFactoringCheques"+
            " (nDoc, nItem, idPago, monto, anticipo, docCancelado, docDevuelto)"+
            " VALUES ("+
            detalle.nDoc+", "+
            detalle.nItem+", "+
            detalle.idPago+", "+
            detalle.monto+", "+
            detalle.anticipo+", "+
            detalle.docCancelado+", "+
            detalle.docDevuelto+")";

        // In the header update that follows, cantDocs is set to nItem, which equals the new detail
        // count.
        DbHelper.execute(sesion, soSQL);

        // The header's montoDocs and cantDocs take in the new detail, as deleteDetail updates them when one leaves.
        DbHelper.execute(sesion, "UPDATE FactoringCheques SET montoDocs=montoDocs+?, cantDocs=? WHERE id=?", detalle.monto, detalle.nItem, factoring.id);

        // Se agrega la marca en el documento
        DbHelper.execute(sesion, "UPDATE Pago SET idFactoringCambiador="+factoring.id+" WHERE id="+detalle.idPago);
    }


    /**
     * Transactional wrapper around deleteDetail. Pass pIdPago above 0 for a live payment;
     * otherwise pIdPagoEliminado identifies a deleted one.
     */
    public void removeCheque(DbSession s, int pIdFactoring, int pIdPago, int pIdPagoEliminado)
        throws AppException
    {
        try {
            DbHelper.beginTransaction(s);
            Permisos.check(s, 0);
            deleteDetail(s, pIdFactoring, pIdPago, pIdPagoEliminado);
            DbHelper.commit(s);
        }
        catch(Exception e) { 
            throw DbHelper.abort(s, e);
        }
    }


    /**
     * Removes one detail, closes the gap in item numbers, rewrites the header totals and clears
     * the mark on the payment or deleted payment.
     */
    static void deleteDetail(DbSession sesion, int pIdFactoring, int pIdPago, int pIdPagoEliminado)
        throws AppException, SQLException
    {
        FactoringOperation2 factoring = loadFactoring(sesion, pIdFactoring);
        if (factoring == null) {
            throw new AppException("YA NO EXISTE la operaci\u00f3n de factoring referenciada, usted est\u00e1 trabajando con informaci\u00f3n no actualizada.\n\nPor favor repita toda la operaci\u00f3n desde el principio.");
        }

        FactoringDetail detalle;

        // A live payment is checked first; the deleted-payment branch skips both the cheque check
        // and the collected check.
        if (pIdPago > 0) {
            Payment pago = Payments.queryPaymentHeader(sesion, pIdPago);

            // A missing or non-cheque payment is reported as unexpected, not as stale data.
            if (pago == null || !pago.tipo.equals("CH"))
                throw AppException.unexpected();

            // A cheque given a collection date by markCollectedItems cannot leave the operation
            // until unmarkCollectedItems clears that date.
            if (pago.instrumento.fechaCobro != null) {
                throw new AppException("El Cheque de ID "+pIdPago+
                    " est\u00e1 indicado como YA COBRADO por el factoring, no se puede eliminar de \u00e9l.");
            }

            detalle = factoring.findDetailByPayment(pIdPago);
        }
        else {
            detalle = factoring.findDetailByDeletedPayment(pIdPagoEliminado);
        }

        if (detalle == null) {
            throw new AppException("YA NO EXISTE el detalle referenciado, o usted est\u00e1 trabajando con informaci\u00f3n no actualizada.\n\nPor favor repita toda la operaci\u00f3n desde el principio.");
        }

        // borramos el detalle
        DbHelper.execute(sesion, "DELETE FROM DetalleFactoringCheques WHERE "+
            "nDoc="+factoring.id+
            " AND nItem="+detalle.nItem);

        // corrige los ítems tapando el agujero
        for (int ii=detalle.nItem; ii<=factoring.detalles.size()+1; ii++) {
            // Moves every later row down by one, starting at the deleted number. With 5 items and
            // item 2 deleted, ii runs from 2 to 6: rows 3, 4 and 5 become 2, 3 and 4, and the
            // updates looking for 6 and 7 match no row. Ascending order matters, because each
            // target number is already free when a row moves into it.
            DbHelper.execute(sesion, "UPDATE DetalleFactoringCheques SET nItem="+ii+" WHERE "+
                "nDoc="+factoring.id+
                " AND nItem="+(ii+1));
        }

        // The list index is nItem-1 because loadFactoring orders details by nItem and numbering
        // starts at 1.
        factoring.removeDetailAt(detalle.nItem - 1);

        // The header totals come from the in-memory object after removeDetailAt, not from a SQL
        // recount.
        DbHelper.execute(sesion, "UPDATE FactoringCheques SET montoDocs="+factoring.montoDocs+", cantDocs="+factoring.cantDocs+" WHERE id="+factoring.id);

        // Se elimina la marca en el documento
        if (pIdPago > 0) DbHelper.execute(sesion, "UPDATE Pago SET idFactoringCambiador=NULL WHERE id="+pIdPago);
        else DbHelper.execute(sesion, "UPDATE PagoEliminadoV SET idFactoringCambiador=NULL WHERE id="+pIdPagoEliminado);
    }


    /**
     * Gathers an operation, the payment behind each detail, and the operation's own payments in
     * one read.
     */
    public FactoringView loadFactoringView(DbSession sesion, int pIdFactoring)
        throws AppException
    {
        try {
            DbHelper.beginRead(sesion);

            Permisos.check(sesion, 0);

            FactoringView ver = new FactoringView();

            ver.factoring = loadFactoring(sesion, pIdFactoring);
            // A missing operation is not an error: the read ends and the view comes back with
            // factoring null, so callers must check for it.
            if (ver.factoring == null) {
                DbHelper.endRead(sesion);
                return ver;
            }

            // pagos is filled in detail order, so pagos.get(i) belongs to detalles.get(i).
            for (int ii=0; ii<ver.factoring.detalles.size(); ii++) {
                FactoringDetail det = ver.factoring.detalles.get(ii);
                // Details with a positive idPago are read from live payments; the others are read
                // as deleted payments through idPagoEliminado.
                if (det.idPago > 0)
                    ver.pagos.add(Payments.queryPaymentHeader(sesion, det.idPago));
                else ver.pagos.add(DeletedPaymentStore.readPaymentRow(sesion, det.idPagoEliminado));
            }

            // pagosFactoring is loaded by operation id through queryFactoringChequePayments,
            // separately from the detail cheques.
            ver.pagosFactoring = Payments.queryFactoringChequePayments(sesion, pIdFactoring);

            DbHelper.endRead(sesion);

            return ver;
        }
        catch(Exception e) { 
            throw DbHelper.abort(sesion, e);
        }
    }

    /**
     * Reads one operation and its details with a single statement, or returns null when no header
     * row exists.
     */
    static FactoringOperation2 loadFactoring(DbSession sesion, int id) throws SQLException {

        // A scroll-insensitive, read-only statement on the session's connection; it is reused for
        // both queries.
        Statement st = DbHelper.getConnection(sesion).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = st.executeQuery("SELECT * FROM FactoringCheques WHERE id="+id);

        // When the header is missing, the statement is closed before returning null.
        if (!rs.next()) {
            st.close();
            return null;
        }

        FactoringOperation2 factoring = new FactoringOperation2();

        // The id comes from the argument, not from the row.
        factoring.id = id;

        factoring.fecha = DateValue.read(rs, "fecha");
        factoring.nOperacion = rs.getInt("nOperacion");
        factoring.codigoInterno = rs.getString("codigoInterno");
        factoring.montoDocs = rs.getLong("montoDocs");
        factoring.montoACobrar = rs.getLong("montoACobrar");
        factoring.montoCobrado = rs.getLong("montoCobrado");
        factoring.cantDocs = rs.getInt("cantDocs");
        factoring.anticipo = rs.getLong("anticipo");
        factoring.gastos = rs.getLong("gastos");
        factoring.obs = rs.getString("obs");
        factoring.idProveedor = rs.getInt("idProveedor");
        factoring.pagoListo = rs.getInt("pagoListo");

        // The header result set is closed before the same statement runs the detail query.
        rs.close();

        // Ordering by nItem makes list position i hold item i+1 when numbers have no gaps, which
        // removeDetailAt(nItem-1) in deleteDetail depends on.
        rs = st.executeQuery("SELECT * FROM DetalleFactoringCheques WHERE nDoc="+factoring.id+" ORDER BY nItem");

        while (rs.next()) {
            FactoringDetail det = new FactoringDetail();

            det.nDoc = rs.getInt("nDoc");
            det.nItem = rs.getInt("nItem");
            det.idPago = rs.getInt("idPago");
            det.monto = rs.getLong("monto");
            det.anticipo = rs.getLong("anticipo");
            det.docCancelado = rs.getInt("docCancelado");
            det.docDevuelto = rs.getInt("docDevuelto");

            factoring.detalles.add(det);
        }

        // Closing the statement also closes its open result set, as JDBC requires.
        st.close();

        return factoring;
    }




    // =======================================================================
    // query factoring id's a los que el cheque está asignado
    static Vector findFactoringIdsByPayment(DbSession s, int pIdPago) throws SQLException {

        // Returns every operation id with a detail row for this payment, whether returned or not,
        // in ascending order. The Vector holds Integer values and is empty when there are none.
        Vector vIDs = new Vector();

        Statement st = DbHelper.createStatement(s);

        ResultSet rs = st.executeQuery("SELECT nDoc FROM DetalleFactoringCheques WHERE idPago="+pIdPago+" ORDER BY nDoc");

        while (rs.next()) {
            vIDs.add(rs.getInt("nDoc"));
        }

        st.close();

        return vIDs;
    }


    // ==========================================================================================
    // SAVE / UPDATE / DELETE
    // ==========================================================================================
    public int saveFactoring(DbSession sesion, FactoringOperation2 factoring)
        throws AppException {
        // Validates the client's object, then inserts the header and its details in one
        // transaction and returns the new id. A failing detail aborts the whole insert.
        try {
            DbHelper.beginTransaction(sesion);
            Permisos.check(sesion, 0);

            // Valida que todos los items tengan datos correctos
            factoring.validate();

            int retval = insertFactoring(sesion, factoring);
            DbHelper.commit(sesion);
            return retval;
        }
        catch(Exception e) { 
            throw DbHelper.abort(sesion, e);
        }
    }


    // devuelve el id del factoring insertado
    static int insertFactoring(DbSession sesion, FactoringOperation2 factoring)
        throws AppException, SQLException
    {
        // The id is reserved before assignDetailKeys runs, and the detail inserts below use
        // det.nDoc and det.nItem as the objects then hold them.
        factoring.id = DbHelper.nextId(sesion, "FactoringCheques");

        factoring.assignDetailKeys();

        // indexOfDuplicate returning -1 means no payment id repeats. A repeat anywhere stops the
        // insert before any row is written.
        int ixCheque = Util.indexOfDuplicate(factoring.paymentIds());
        if (ixCheque != -1) {
            throw new AppException("Ha seleccionado cheques REPETIDOS");
        }

        // codigoInterno and obs pass through sqlText so embedded quotes stay inside the literal,
        // and idProveedor goes through SqlFormat.formatId.
        DbHelper.execute(sesion, 
            "INSERT INTO FactoringCheques"+
            " (id, fecha, nOperacion, codigoInterno, montoDocs, montoACobrar, cantDocs, anticipo, gastos, obs, idProveedor)"+
            " VALUES ("+
            factoring.id+", "+
            SqlFormat.formatDate(factoring.fecha)+", "+
            factoring.nOperacion+", "+
            "'"+sqlText(factoring.codigoInterno)+"'"+", "+
            factoring.montoDocs+", "+
            factoring.montoACobrar+", "+
            factoring.cantDocs+", "+
            factoring.anticipo+", "+
            factoring.gastos+", "+
            "'"+sqlText(factoring.obs)+"'"+", "+
            SqlFormat.formatId((long) factoring.idProveedor)+
            ")"
            );


        // Each detail is checked and written in list order. If the third detail fails, the header
        // and the first two rows are left in the transaction for DbHelper.abort to undo.
        for (int ii=0; ii<factoring.detalles.size(); ii++) {
            FactoringDetail det = factoring.detalles.get(ii);

            // Uses loadPayment where insertCheque uses queryPaymentHeader; both feed the same tipo
            // and fechaCobro checks.
            Payment pago = Payments.loadPayment(sesion, det.idPago);

            if (pago == null) {
                throw new AppException("YA NO EXISTE el pago de id "+det.idPago);
            }

            if (!pago.tipo.equals("CH")) {
                throw new AppException("El pago de id "+det.idPago+" NO ES UN CHEQUE");
            }

            if (pago.instrumento.fechaCobro != null) {
                throw new AppException("El pago de id "+det.idPago+" YA EST\u00c1 COBRADO/DEPOSITADO O CAMBIADO");
            }

            // -------------------------------------------------------------------------------------
            DataTable tabla = DbHelper.query(sesion, "SELECT nDoc FROM DetalleFactoringCheques "+
                                                    "WHERE idPago="+det.idPago+
                                                    " AND docDevuelto=0"
                                                    );
            // The same cross-operation check as in insertCheque: a non-returned row elsewhere
            // blocks the cheque, and the first nDoc found is reported.
            if (tabla.rowCount() > 0) {
                int idfactoring = tabla.getInt(0, 0);

                String sCliente = "";

                if (pago.idCliente > 0) sCliente = " (Cliente: "+ClienteServicio.consultarNombre(sesion, pago.idCliente)+")";
                else if (pago.idProveedor > 0) sCliente = " (Proveedor: "+ProveedorDao.queryNombre(sesion, pago.idProveedor)+")";

                throw new AppException("El Cheque de ID "+det.idPago+
                    " "+sCliente+
                    " YA EST\u00c1 FACTORIZADO en factoring de ID "+idfactoring);
            }
            // -------------------------------------------------------------------------------------

            DbHelper.execute(sesion, 
                "INSERT INTO DetalleFactoringCheques"+
                " (nDoc, nItem, idPago, monto, anticipo, docCancelado, docDevuelto)"+
                " VALUES ("+
                det.nDoc+", "+
                det.nItem+", "+
                det.idPago+", "+
                det.monto+", "+
                det.anticipo+", "+
                det.docCancelado+", "+
                det.docDevuelto+""+
                ")"
                );

            // Se agrega la marca en el documento
            DbHelper.execute(sesion, "UPDATE Pago SET idFactoringCambiador="+factoring.id+" WHERE id="+det.idPago);
        }

        return factoring.id;
    }


    /**
     * Rewrites the header fields from the client object, then checks each detail's payment id
     * against the stored list. cantDocs and pagoListo are not in the SET list, so they keep their
     * stored values.
     */
    public void updateFactoring(DbSession sesion, FactoringOperation2 factoring)
        throws AppException {
        try {
            DbHelper.beginTransaction(sesion);
            Permisos.check(sesion, 0);

            factoring.validate();

            // The stored copy serves only to confirm the operation exists and to compare details.
            FactoringOperation2 fcargado = loadFactoring(sesion, factoring.id);

            if (fcargado == null) {
                throw new AppException("YA NO EXISTE la operaci\u00f3n de Factoring referenciada");
            }

            String sSQL = "UPDATE FactoringCheques SET "+
                "fecha="+SqlFormat.formatDate(factoring.fecha)+", "+
                "nOperacion="+factoring.nOperacion+", "+
                "codigoInterno='"+sqlText(factoring.codigoInterno)+"', "+
                "montoDocs="+factoring.montoDocs+", "+
                "montoACobrar="+factoring.montoACobrar+", "+
                "anticipo="+factoring.anticipo+", "+
                "gastos="+factoring.gastos+", "+
                "obs='"+sqlText(factoring.obs)+"', "+
                "idProveedor="+SqlFormat.formatId((long) factoring.idProveedor)+" "
                +"WHERE id="+factoring.id;

            // The header is written before the detail check; a mismatch found afterwards still
            // undoes it, because the throw reaches DbHelper.abort.
            DbHelper.execute(sesion, sSQL);

            // Si el ID del pago de algún ítem está cambiado da error.
            for (int ii=0; ii<factoring.detalles.size(); ii++) {
                FactoringDetail det = factoring.detalles.get(ii);
                // Details are compared by list position. get(ii) throws when the client holds more
                // details than are stored, which also ends in abort.
                FactoringDetail detCargado = fcargado.detalles.get(ii);

                // Only idPago is compared; the other detail fields in the client object are not
                // written anywhere in this method.
                if (det.idPago != detCargado.idPago) {
                    throw new AppException("Est\u00e1 trabajando con informaci\u00f3n NO ACTUALIZADA.\n"+
                        "Deber\u00e1 repetir la operaci\u00f3n desde el principio.");
                }
            }

            DbHelper.commit(sesion);
        }
        catch(Exception e) { 
            throw DbHelper.abort(sesion, e);
        }
    }


    // Duplica las comillas simples para usar el texto dentro de un literal SQL
    private static String sqlText(String texto) {
        // A null argument comes back as null. Example: it's becomes it''s, which SQL reads back as
        // it's.
        if (texto == null) return null;
        return texto.replace("'", "''");
    }


    /**
     * Sets pagoListo to 1 or 0 without loading the operation, so nothing here checks that the id
     * exists.
     */
    public void setPaymentReady(DbSession sesion, int pIdFactoring, boolean pboListo)
        throws AppException {
        try {

            DbHelper.beginTransaction(sesion);
            Permisos.check(sesion, 0);

            if (pboListo) {
                DbHelper.execute(sesion, "UPDATE FactoringCheques SET pagoListo=1 WHERE id="+pIdFactoring);
            }
            else {
                DbHelper.execute(sesion, "UPDATE FactoringCheques SET pagoListo=0 WHERE id="+pIdFactoring);
            }

            DbHelper.commit(sesion);

        }
        catch(Exception e) { 
            throw DbHelper.abort(sesion, e);
        }
    }



    // ====================================================================================================================================
    // DEVOLUCIÓN DE CHEQUE
    // los ítems son IDPagos
    public void markReturned(DbSession s, int pIdFactoring, Vector ppIdPago)
        throws AppException {
        // For each payment id, finds its detail in this operation and refuses it if already
        // returned or collected; otherwise clears the payment's mark and sets docDevuelto=1. One
        // bad id undoes the whole batch.
        try {

            DbHelper.beginTransaction(s);
            Permisos.check(s, 0);

            FactoringOperation2 factoring = loadFactoring(s, pIdFactoring);
            if (factoring == null) {
                throw new AppException("YA NO EXISTE la operaci\u00f3n de Factoring referenciada");
            }

            // busca cada pago y lo marca indicado como devuelto
            for (int ii=0; ii<ppIdPago.size(); ii++) {
                // The Vector must hold Integer values; anything else fails with
                // ClassCastException, which also goes to abort.
                int idPago = ((Integer) ppIdPago.get(ii)).intValue();

                boolean boEncontrado = false;

                for (int jj=0; jj<factoring.detalles.size(); jj++) {

                    FactoringDetail det = factoring.detalles.get(jj);
                    if (det.idPago != idPago) continue;

                    boEncontrado = true;

                    if (det.docDevuelto == 1) {
                        throw new AppException("El Pago de ID "+det.idPago+" YA EST\u00c1 marcado como devuelto");
                    }

                    // A collected detail (docCancelado=1) cannot be returned until unmarkCollected
                    // clears it.
                    if (det.docCancelado == 1) {
                        throw new AppException("El Pago de ID "+det.idPago+" figura como ya COBRADO. No puede devolverse.");
                    }

                    // Se elimina la marca en el documento
                    DbHelper.execute(s, "UPDATE Pago SET idFactoringCambiador=NULL WHERE id="+det.idPago);
                    // Setting docDevuelto=1 is what lets insertCheque or insertFactoring take this
                    // cheque into another operation.
                    DbHelper.execute(s, "UPDATE DetalleFactoringCheques SET docDevuelto=1 WHERE nDoc="+factoring.id+" AND nItem="+det.nItem);

                    // Only the first detail with this payment is handled.
                    break;
                }

                // An id with no detail in this operation means the client's list is stale.
                if (!boEncontrado) {
                    throw new AppException("Est\u00e1 trabajando con informaci\u00f3n NO ACTUALIZADA.\n"+
                       "Deber\u00e1 repetir la operaci\u00f3n desde el principio.");
                }
            }

            DbHelper.commit(s);
        }
        catch(Exception e) { 
            throw DbHelper.abort(s, e);
        }
    }



    // ====================================================================================================================================
    // DESDEVOLUCIÓN DE CHEQUE
    // los ítems son IDPagos
    // Si el pago no está factorizado en otro factoring, se lo vuelve a asignar a este factoring.
    public void unmarkReturned(DbSession s, int pIdFactoring, Vector ppIdPago)
        throws AppException {
        // Reverses markReturned for each payment id. The detail must be marked returned, and no
        // non-returned row may hold the payment; then the mark and docDevuelto=0 are restored.
        try {

            DbHelper.beginTransaction(s);
            Permisos.check(s, 0);

            FactoringOperation2 factoring = loadFactoring(s, pIdFactoring);
            if (factoring == null) {
                throw new AppException("YA NO EXISTE la operaci\u00f3n de Factoring referenciada");
            }

            // busca cada pago y lo marca indicado como no devuelto
            for (int ii=0; ii<ppIdPago.size(); ii++) {
                int idPago = ((Integer) ppIdPago.get(ii)).intValue();

                boolean boEncontrado = false;

                for (int jj=0; jj<factoring.detalles.size(); jj++) {
        
                    FactoringDetail det = factoring.detalles.get(jj);
                    if (det.idPago != idPago) continue;
        
                    boEncontrado = true;
        
                    if (det.docDevuelto == 0) {
                        throw new AppException("El Pago de ID "+det.idPago+" YA EST\u00c1 marcado como no devuelto");
                    }
        
                    // This detail has docDevuelto=1, so any row found belongs to another use of
                    // the cheque. If a returned cheque was later factored in operation 7,
                    // un-returning it here is refused and 7 is reported.
                    DataTable tabla = DbHelper.query(s, "SELECT nDoc FROM DetalleFactoringCheques "+
                                                    "WHERE idPago="+det.idPago+
                                                    " AND docDevuelto=0"
                                                    );
                    if (tabla.rowCount() > 0) {
                        int idfactoring = tabla.getInt(0, 0);
                        throw new AppException("El Pago de ID "+det.idPago+" YA EST\u00c1 FACTORIZADO en factoring de ID "+idfactoring);
                    }
        
                    // Se VUELVE A AGREGAR la marca en el documento
                    DbHelper.execute(s, "UPDATE Pago SET idFactoringCambiador="+factoring.id+" WHERE id="+det.idPago);
                    // The detail becomes active again in the same transaction that rewrites the
                    // payment's mark.
                    DbHelper.execute(s, "UPDATE DetalleFactoringCheques SET docDevuelto=0 WHERE nDoc="+factoring.id+" AND nItem="+det.nItem);

                    break;
                }

                if (!boEncontrado) {
                    throw new AppException("Est\u00e1 trabajando con informaci\u00f3n NO ACTUALIZADA.\n"+
                       "Deber\u00e1 repetir la operaci\u00f3n desde el principio.");
                }
            }

    	        DbHelper.commit(s);
        }
        catch(Exception e) { 
            throw DbHelper.abort(s, e);
        }
    }





    // ====================================================================================================================================
    // MARCA COMO COBRADO POR EL FACTORING
    public void markCollected(DbSession s, int pIdFactoring, Vector ppIdPago)
        throws AppException {
        // Reloads the operation and passes it, with the payment ids, to markCollectedItems inside
        // one transaction.
        try {
            DbHelper.beginTransaction(s);
            Permisos.check(s, 0);

            FactoringOperation2 factoring = loadFactoring(s, pIdFactoring);
            if (factoring == null) {
                throw new AppException("YA NO EXISTE la operaci\u00f3n de Factoring referenciada");
            }

            markCollectedItems(s, factoring, ppIdPago);

            DbHelper.commit(s);
        }
        catch(Exception e) { 
            throw DbHelper.abort(s, e);
        }
    }


    /**
     * For each payment id, flags the detail as collected and sets the payment's collection date.
     * Checks run per id, so earlier ids may already be updated when a later one fails, leaving
     * DbHelper.abort to undo them.
     */
    static void markCollectedItems(DbSession sesion, FactoringOperation2 factoring, Vector ppItems)
        throws AppException, SQLException
    {
        for (int ii=0; ii<ppItems.size(); ii++) {
            int idPago = ((Integer) ppItems.get(ii)).intValue();

            FactoringDetail detalle = factoring.findDetailByPayment(idPago);

            if (detalle == null) {
                throw new AppException("Est\u00e1 trabajando con informaci\u00f3n NO ACTUALIZADA.\n"+
                    "Deber\u00e1 repetir la operaci\u00f3n desde el principio.");
            }

            // Only a detail that is neither collected nor returned can be marked as collected.
            if (detalle.docCancelado == 1) {
                throw new AppException("El Cheque de ID "+detalle.idPago+" YA EST\u00c1 registrado como COBRADO por el factoring");
            }

            if (detalle.docDevuelto == 1) {
                throw new AppException("El Cheque de ID "+detalle.idPago+
                    " figura como devuelto del factoring. "+
                    "No puede marcarlo como cobrado por el factoring.");
            }

            // The detail is matched by nItem within this operation. The Pago update that follows
            // copies fechaCheque into fechaCobro, and that non-null date then stops deleteDetail
            // from removing the cheque.
            DbHelper.execute(sesion, "UPDATE DetalleFactoringCheques SET docCancelado=1 WHERE "+
                "nDoc="+factoring.id+
                " AND nItem="+detalle.nItem);

            // También marca el documento como cobrado!!
            DbHelper.execute(sesion, "UPDATE Pago SET fechaCobro=fechaCheque WHERE id="+detalle.idPago);
        }

    }




    // ====================================================================================================================================
    // DESCARTA LA MARCA DE COBRADO POR EL FACTORING
    public void unmarkCollected(DbSession s, int pIdFactoring, Vector ppIdPago)
        throws AppException {
        // Reloads the operation and hands it to unmarkCollectedItems inside one transaction.
        try {

            DbHelper.beginTransaction(s);
            Permisos.check(s, 0);

            FactoringOperation2 factoring = loadFactoring(s, pIdFactoring);
            if (factoring == null) {
                throw new AppException("YA NO EXISTE la operaci\u00f3n de Factoring referenciada");
            }

            unmarkCollectedItems(s, factoring, ppIdPago);

            DbHelper.commit(s);
        }
        catch(Exception e) { 
            throw DbHelper.abort(s, e);
        }
    }


    /**
     * Reverses markCollectedItems: clears docCancelado and resets the payment's fechaCobro to
     * NULL, which again lets deleteDetail remove the cheque.
     */
    static void unmarkCollectedItems(DbSession sesion, FactoringOperation2 factoring, Vector ppItems)
        throws AppException, SQLException
    {
        for (int ii=0; ii<ppItems.size(); ii++) {
            int idPago = ((Integer) ppItems.get(ii)).intValue();

            FactoringDetail detalle = factoring.findDetailByPayment(idPago);

            if (detalle == null) {
                throw new AppException("Est\u00e1 trabajando con informaci\u00f3n NO ACTUALIZADA.\n"+
                    "Deber\u00e1 repetir la operaci\u00f3n desde el principio.");
            }

            if (detalle.docCancelado == 0) {
                throw new AppException("El Cheque de ID "+idPago+" YA EST\u00c1 marcado como no cobrado");
            }

            DbHelper.execute(sesion, "UPDATE DetalleFactoringCheques SET docCancelado=0 WHERE "+
                "nDoc="+factoring.id+
                " AND nItem="+detalle.nItem);

            // Se actualiza el objeto porque puede haber llamadas sucesivas a este método
            detalle.docCancelado = 0;

            // También marca el documento como NO cobrado!!
            DbHelper.execute(sesion, "UPDATE Pago SET fechaCobro=NULL WHERE id="+detalle.idPago);
        }
    }





    // ====================================================================================================================================
    // BORRAR FACTORING
    public void deleteFactoring(DbSession s, int pIdFactoring)
        throws AppException {
        // Refuses an id that no longer exists, then removes the operation and every reference to
        // it that deleteFactoringRows clears.
        try {
            DbHelper.beginTransaction(s);
            Permisos.check(s, 0);

            FactoringOperation2 fcargado = loadFactoring(s, pIdFactoring);
            if (fcargado == null) {
                throw new AppException("YA NO EXIST\u00cdA de antes la operaci\u00f3n de factoring que pretend\u00eda eliminar.");
            }

            deleteFactoringRows(s, pIdFactoring);

            DbHelper.commit(s);
        }
        catch(Exception e) { 
            throw DbHelper.abort(s, e);
        }
    }




    /**
     * Clears references before deleting rows: PagoEliminado.idFactoringCheques and
     * Pago.idFactoringCambiador values equal to this id become NULL, then the detail rows go, then
     * the header. fechaCobro is not touched, so a collected cheque keeps its date.
     */
    static void deleteFactoringRows(DbSession sesion, int pIdFactoring) throws SQLException {

        // Hay que eliminar el id de factoring de la tabla eliminada.
        DbHelper.execute(sesion, "UPDATE PagoEliminado SET idFactoringCheques=NULL WHERE idFactoringCheques="+pIdFactoring);

        // Se elimina la marca en cada pago
        DbHelper.execute(sesion, "UPDATE Pago SET idFactoringCambiador=NULL WHERE idFactoringCambiador="+pIdFactoring);

        DbHelper.execute(sesion, "DELETE FROM DetalleFactoringCheques WHERE nDoc="+pIdFactoring); // el detalle primero
        DbHelper.execute(sesion, "DELETE FROM FactoringCheques WHERE id="+pIdFactoring);
    }

}
