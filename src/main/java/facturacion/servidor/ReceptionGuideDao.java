/*
 * Keeps reception guides in the database: a header row in GuiaRecepcion and numbered item rows in
 * DetalleGR, both keyed by guide number and type. Public methods open a session or begin a
 * transaction, check access, do their work and then close or commit. Any exception goes through
 * DbHelper.handleException. The static helpers expect the caller to own the session and its
 * transaction, and do not commit. Each item tracks original, lost, returned, reprocessing,
 * delivered and balance quantities, and recalculateKilos rewrites the derived weights after a
 * change. Deliveries to dispatch guides are crossing rows in CruceGR, and they move delivered and
 * balance quantities in opposite directions.
 */
package facturacion.servidor;

import facturacion.ent.AbonoAsociado;
import facturacion.ent.CruceGuiaRecepcion;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.ReceptionGuide;
import facturacion.ent.ReceptionGuideDetail;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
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

/**
 * The class holds no state, so every call works only through the session it is given and what is
 * stored in the database.
 */
public class ReceptionGuideDao
{

    public ReceptionGuideDao()
    {
    }

    /**
     * Sets the worked flag of one guide after checking that the guide still exists and is not
     * annulled. It runs on an opened session and does not begin a transaction.
     */
    public void markWorked(DbSession session, int guideNumber, int guideType, int worked)
        throws AppException
    {
        try
        {
            DbHelper.open(session);
            Permisos.checkAccess(session, 0);
            // Reads only the annulled flag; an empty result means no guide has this number and
            // type.
            DataTable dt = DbHelper.query(session, (new StringBuilder()).append("SELECT ").append("anulada").append(" FROM ").append("GuiaRecepcion").append(" WHERE ").append("numero").append("=").append(guideNumber).append(" AND ").append("tipo").append("=").append(guideType).toString());
            if(dt.rowCount() == 0)
                throw new AppException("La Gu\355a de Recepci\363n indicada YA NO EXISTE. Favor repita la operaci\363n desde el principio.");
            // A value of 1 in the first column marks an annulled guide, which must not be flagged
            // as worked.
            if(dt.getInt(0, 0) == 1)
                throw new AppException("La Gu\355a de Recepci\363n indicada SE HA ANULADO. Ud. est\341 trabajando con informaci\363n no actualizada.");
            // The flag is stored exactly as given; this method does not restrict its range.
            DbHelper.execute(session, (new StringBuilder()).append("UPDATE ").append("GuiaRecepcion").append(" SET ").append("trabajada").append("=").append(worked).append(" WHERE ").append("numero").append("=").append(guideNumber).append(" AND ").append("tipo").append("=").append(guideType).toString());
            DbHelper.close(session);
        }
        catch(Exception e)
        {
            // handleException receives the session and the caught exception and returns the
            // AppException that is thrown to the caller. Every public method here ends this way.
            throw DbHelper.handleException(session, e);
        }
    }

    /**
     * Sets how much of one item is in reprocessing. The new amount may not exceed the item's
     * current balance; for example, with a balance of 8, anything up to 8 is accepted. The weights
     * are then rewritten.
     */
    public void updateReprocessQuantity(DbSession session, int guideNumber, int guideType, int itemNumber, BigDecimal newQty)
        throws AppException
    {
        try
        {
            DbHelper.open(session);
            Permisos.checkAccess(session, 0);
            // findDetail returns null when no row has this number, type and item, which turns into
            // the "no longer exists" message.
            ReceptionGuideDetail dgr = findDetail(session, guideNumber, guideType, itemNumber);
            if(dgr == null)
                throw new AppException("El detalle seleccionado YA NO EXISTE. Favor repita la operaci\363n desde el principio.");
            // Only the upper bound against the balance is checked here; the balance itself is not
            // changed by a reprocessing amount.
            if(newQty.compareTo(dgr.cantidadSaldo) > 0)
                throw new AppException("La cantidad supera el saldo en stock en el detalle. No puede modificar as\355.");
            DbHelper.execute(session, (new StringBuilder()).append("UPDATE ").append("DetalleGR").append(" SET ").append("cantidadEnReproceso").append("=").append(newQty).append(" WHERE ").append("nDoc").append("=").append(guideNumber).append(" AND ").append("tipoDoc").append("=").append(guideType).append(" AND ").append("nItem").append("=").append(itemNumber).toString());
            // Reprocessing weight depends on the reprocessing quantity, so the kilos are
            // recalculated after the row is updated and not before.
            recalculateKilos(session, guideNumber, guideType);
            DbHelper.close(session);
        }
        catch(Exception e)
        {
            throw DbHelper.handleException(session, e);
        }
    }

    /**
     * Changes an item's original quantity and moves its balance by the same difference, inside a
     * transaction, after keeping the new quantity consistent with what was already consumed. Item
     * numbers are 1-based and are used as list positions, because findGuide loads the items
     * ordered by nItem.
     */
    public void updateDetailQuantity(DbSession session, int guideNumber, int guideType, int itemNumber, BigDecimal newQty)
        throws AppException
    {
        try
        {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            ReceptionGuide gr = findGuide(session, guideNumber, guideType);
            if(gr == null)
                throw new AppException("La Gu\355a de Recepci\363n referenciada YA NO EXISTE. Ud. est\341 trabajando con informaci\363n no actualizada.");
            // An item number larger than the number of loaded items means the caller is working
            // with an outdated guide.
            if(gr.detalles.size() < itemNumber)
                throw new AppException("La Gu\355a de Recepci\363n referenciada YA NO EXISTE o se ha modificado. Ud. est\341 trabajando con informaci\363n no actualizada.");
            ReceptionGuideDetail dgr = gr.detailAt(itemNumber - 1);
            // The difference is old minus new. With an original of 10 and a new quantity of 7, the
            // difference is 3. With a new quantity of 12, it is -2.
            BigDecimal dif = dgr.cantidadOrig.subtract(newQty);
            // When nothing changes, the transaction is committed and the method returns before
            // touching the entry voucher or the kilos.
            if(dif.compareTo(BigDecimal.ZERO) == 0)
            {
                DbHelper.commit(session);
                return;
            }
            // The checks apply only when the quantity decreases; an increase just raises the
            // balance.
            if(newQty.compareTo(dgr.cantidadOrig) < 0)
            {
                // The new quantity must still cover lost, returned, reprocessing and delivered
                // units. With 2, 1, 0 and 3 of these, anything below 6 is rejected.
                if(newQty.compareTo(dgr.cantidadMerma.add(dgr.cantidadDevuelta).add(dgr.cantidadEnReproceso).add(dgr.cantidadEntregada)) < 0)
                    throw new AppException("La cantidad no puede ser tan baja, pues no concuerda con la cantidad entregada u otras. No puede modificar as\355.");
                // The reduction must also fit in the balance. With a balance of 4, a reduction of
                // 5 would leave it negative, so it is refused.
                if(dif.compareTo(dgr.cantidadSaldo) > 0)
                    throw new AppException("La cantidad no puede ser tan baja, pues no concuerda con la cantidad en stock. No puede modificar as\355.");
            }

            // The entry voucher linked through idDoc takes the new product quantity before the
            // guide row changes, inside the same transaction.
            ValeEntradaRevisions.setProductQuantity(session, gr.idDoc, dgr.idProducto, newQty);
            // Subtracting the difference moves the balance the same way as the original. In the
            // example above, a balance of 4 minus 3 gives 1, and with a difference of -2 the
            // balance grows by 2.
            dgr.cantidadSaldo = dgr.cantidadSaldo.subtract(dif);
            DbHelper.execute(session, (new StringBuilder()).append("UPDATE ").append("DetalleGR").append(" SET ").append("cantidadOrig").append("=").append(newQty).append(", ").append("cantidadSaldo").append("=").append(dgr.cantidadSaldo).append(" WHERE ").append("nDoc").append("=").append(guideNumber).append(" AND ").append("tipoDoc").append("=").append(guideType).append(" AND ").append("nItem").append("=").append(itemNumber).toString());
            // The detail's own nDoc and tipoDoc are used here; they match the guide looked up
            // above.
            recalculateKilos(session, dgr.nDoc, dgr.tipoDoc);
            DbHelper.commit(session);
        }
        catch(Exception e)
        {
            throw DbHelper.handleException(session, e);
        }
    }

    /**
     * Appends a new product line to an existing guide and adds it to the linked entry voucher. A
     * product may appear only once per guide.
     */
    public void addDetail(DbSession session, int guideNumber, int guideType, int productId, BigDecimal qty)
        throws AppException
    {
        try
        {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            ReceptionGuide gr = findGuide(session, guideNumber, guideType);
            if(gr == null)
                throw new AppException("YA NO EXISTE la gu\355a de recepci\363n referenciada.");
            // A product already on the guide must be changed through its quantity, not added
            // again.
            if(gr.containsProduct(productId))
                throw new AppException("YA EST\301 AGREGADO el producto en la gu\355a de recepci\363n. Entonces modifique cantidad.");

            // The voucher line is added before the guide row, and both are in the same
            // transaction.
            ValeEntradaRevisions.addProductLine(session, gr.idDoc, productId, qty);
            // The new item takes the next number after the loaded items, so with 3 items it
            // becomes item 4. Original quantity and balance start equal, and the other quantity
            // columns are not set by this insert.
            DbHelper.execute(session, (new StringBuilder()).append("INSERT INTO ").append("DetalleGR").append(" (").append("nDoc").append(", ").append("tipoDoc").append(", ").append("nItem").append(", ").append("cantidadOrig").append(", ").append("cantidadSaldo").append(", ").append("idProducto").append(") VALUES (").append(guideNumber).append(",").append(guideType).append(",").append(gr.detalles.size() + 1).append(",").append(qty).append(",").append(qty).append(",").append(productId).append(")").toString());
            // Recalculation reads the guide again, so it sees the inserted row and sets its
            // weights.
            recalculateKilos(session, guideNumber, guideType);
            DbHelper.commit(session);
        }
        catch(Exception e)
        {
            throw DbHelper.handleException(session, e);
        }
    }

    /**
     * Removes one item, its product lines in the entry voucher, and renumbers the following items
     * so the numbers stay 1..n without gaps.
     */
    public void deleteDetail(DbSession session, int guideNumber, int guideType, int itemNumber)
        throws AppException
    {
        try
        {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            ReceptionGuide gr = findGuide(session, guideNumber, guideType);
            // A guide must keep at least one item, so deleting its last item is refused.
            if(gr.detalles.size() == 1)
                throw new AppException("No se puede eliminar el detalle porque es el \372nico de la gu\355a de recepci\363n.");
            // Any crossing that points at this guide blocks deletion of any of its items, not only
            // the one being deleted. The message names the first dispatch document found.
            DataTable dt = DbHelper.query(session, (new StringBuilder()).append("SELECT ").append("nDoc").append(", ").append("tipoDoc").append(" FROM ").append("CruceGR").append(" WHERE ").append("nDocGR").append("=").append(guideNumber).append(" AND ").append("tipoDocGR").append("=").append(guideType).toString());
            if(dt.rowCount() > 0)
                throw new AppException((new StringBuilder()).append("No puede eliminar el detalle porque ya se ha despachado algo en la ").append(DocumentType.nameOf(dt.getInt(0, 1))).append(" N\260").append(dt.getInt(0, 0)).toString());
            // itemNumber is 1-based, so item 3 is list position 2.
            ReceptionGuideDetail d = gr.detailAt(itemNumber - 1);
            ValeEntradaRevisions.removeProductLines(session, gr.idDoc, d.idProducto);
            // The row is deleted before renumbering, so the number it held is free for the next
            // item to move into.
            DbHelper.execute(session, (new StringBuilder()).append("DELETE FROM ").append("DetalleGR").append(" WHERE ").append("nDoc").append("=").append(guideNumber).append(" AND ").append("tipoDoc").append("=").append(guideType).append(" AND ").append("nItem").append("=").append(itemNumber).toString());
            // shift the following items down to close the gap left by the deleted one
            for(int i = itemNumber; i <= gr.detalles.size() + 1; i++)
                DbHelper.execute(session, (new StringBuilder()).append("UPDATE ").append("DetalleGR").append(" SET ").append("nItem").append("=").append(i).append(" WHERE ").append("nDoc").append("=").append(guideNumber).append(" AND ").append("tipoDoc").append("=").append(guideType).append(" AND ").append("nItem").append("=").append(i + 1).toString());

            // For example, with 4 items and item 2 deleted, 3 becomes 2 and 4 becomes 3. The
            // ascending order keeps two rows from sharing a number; the remaining updates match no
            // row. Kilos are then recalculated over the renumbered items.
            recalculateKilos(session, guideNumber, guideType);
            DbHelper.commit(session);
        }
        catch(Exception e)
        {
            throw DbHelper.handleException(session, e);
        }
    }

    /**
     * Existence check on the number and type pair only; annulled guides count as existing.
     */
    static boolean existsGuide(DbSession session, int guideNumber, int guideType)
        throws SQLException
    {
        return DbHelper.exists(session, (new StringBuilder()).append("SELECT ").append("Numero").append(" FROM ").append("GuiaRecepcion").append(" WHERE ").append("numero").append("=").append(guideNumber).append(" AND ").append("tipo").append("=").append(guideType).toString());
    }

    /**
     * Proposes the next guide number for a type as the highest stored number plus one. Annulled
     * guides are counted too.
     */
    public int nextNumber(DbSession session, int guideType)
        throws AppException
    {
        try
        {
            DbHelper.open(session);
            Permisos.checkAccess(session, 0);
            int newNumber = 1;
            Statement stmt = DbHelper.getConnection(session).createStatement();
            // MAX returns a single row even when the type has no guides, and its value is then SQL
            // NULL.
            ResultSet rs = stmt.executeQuery((new StringBuilder()).append("SELECT MAX(").append("Numero").append(") FROM ").append("GuiaRecepcion").append(" WHERE ").append("Tipo").append("=").append(guideType).toString());
            // getInt reads SQL NULL as 0, so a type with no guides yields 1, and a highest number
            // of 57 yields 58.
            if(rs.next())
                newNumber = rs.getInt(1) + 1;
            stmt.close();
            DbHelper.close(session);
            return newNumber;
        }
        catch(Exception e)
        {
            throw DbHelper.handleException(session, e);
        }
    }

    /**
     * Read-only lookup of a full guide with its items; it returns null when the guide does not
     * exist.
     */
    public ReceptionGuide getGuide(DbSession session, int guideNumber, int guideType)
        throws AppException
    {
        try
        {
            DbHelper.open(session);
            Permisos.checkAccess(session, 0);
            ReceptionGuide gr = findGuide(session, guideNumber, guideType);
            DbHelper.close(session);
            return gr;
        }
        catch(Exception e)
        {
            throw DbHelper.handleException(session, e);
        }
    }

    /**
     * Builds a guide from its header row and, unless it is annulled, from its item rows. It
     * returns null when no header matches. Several methods here use it as the single way to load a
     * guide.
     */
    static ReceptionGuide findGuide(DbSession session, int guideNumber, int guideType)
        throws SQLException
    {
        // The two arguments are the JDBC values for a scroll-insensitive, read-only result set.
        Statement stmt = DbHelper.getConnection(session).createStatement(1004, 1007);
        ResultSet rs = stmt.executeQuery((new StringBuilder()).append("SELECT * FROM ").append("GuiaRecepcion").append(" WHERE ").append("numero").append("=").append(guideNumber).append(" AND ").append("tipo").append("=").append(guideType).toString());
        // No matching header means no guide; the statement is closed before returning null.
        if(!rs.next())
        {
            stmt.close();
            return null;
        }
        ReceptionGuide gr = new ReceptionGuide();
        gr.numero = guideNumber;
        gr.tipo = guideType;
        gr.fechaEmision = DateValue.read(rs, "fechaEmision");
        gr.idDoc = rs.getInt("idDoc");
        gr.idCliente = rs.getInt("idCliente");
        gr.idAreaCliente = rs.getInt("idAreaCliente");
        gr.idUsuarioAgregador = rs.getString("idUsuarioAgregador");
        gr.anulada = rs.getInt("anulada");
        // Annulled guides come back with only the identifying fields, issue date, document id,
        // client, area, user and flag. Worked flag, notes, kilos and items are left unread.
        if(gr.anulada == 1)
        {
            stmt.close();
            return gr;
        }
        gr.ropaAReproceso = rs.getInt("ropaAReproceso");
        gr.ropaDePersonal = rs.getInt("ropaDePersonal");
        gr.trabajada = rs.getInt("trabajada");
        gr.obs = rs.getString("obs");
        gr.kilosOrig = rs.getBigDecimal("kilosOrig");
        gr.kilosEnReproceso = rs.getBigDecimal("kilosEnReproceso");
        gr.kilosSaldo = rs.getBigDecimal("kilosSaldo");
        // A second statement is needed for the item query so the header result set stays open
        // until both are read.
        Statement stmt2 = DbHelper.createStatement(session);
        // Loads every detail row of the guide into detalles, in nItem order.
        // readDetail reads the current row only, and the loop advances it.
        for(ResultSet rs2 = stmt2.executeQuery((new StringBuilder()).append("SELECT * FROM ").append("DetalleGR").append(" WHERE ").append("nDoc").append("=").append(gr.numero).append(" AND ").append("tipoDoc").append("=").append(gr.tipo).append(" ORDER BY ").append("nItem").toString()); rs2.next(); gr.detalles.add(readDetail(session, rs2)));
        stmt2.close();
        stmt.close();
        return gr;
    }

    /**
     * Returns the guide's client area, or -1 when no guide matches, using an opened session.
     */
    public int getClientArea(DbSession session, int guideNumber, int guideType)
        throws AppException
    {
        try
        {
            DbHelper.open(session);
            int idAreaCliente = findClientArea(session, guideNumber, guideType);
            DbHelper.close(session);
            return idAreaCliente;
        }
        catch(Exception e)
        {
            throw DbHelper.handleException(session, e);
        }
    }

    /**
     * The -1 result stands for "no such guide", so callers can tell it apart from a stored area
     * id.
     */
    static int findClientArea(DbSession session, int guideNumber, int guideType)
        throws SQLException
    {
        DataTable dt = DbHelper.query(session, (new StringBuilder()).append("SELECT ").append("idAreaCliente").append(" FROM ").append("GuiaRecepcion").append(" WHERE ").append("numero").append("=").append(guideNumber).append(" AND ").append("tipo").append("=").append(guideType).toString());
        int idAreaCliente = -1;
        if(dt.rowCount() > 0)
            idAreaCliente = dt.getInt(0, 0);
        return idAreaCliente;
    }

    /**
     * Lists every item, across all guides, whose balance not in reprocessing is positive for the
     * given product. The amounts are not capped.
     */
    public Vector getAvailableDetails(DbSession session, int productId)
        throws AppException
    {
        try
        {
            DbHelper.open(session);
            Permisos.checkAccess(session, 0);
            Vector details = queryAvailableDetails(session, null, productId);
            DbHelper.close(session);
            return details;
        }
        catch(Exception e)
        {
            throw DbHelper.handleException(session, e);
        }
    }

    /**
     * Collects items with a free amount of one product, oldest guides first. When requestedQty is
     * given, it stops once that amount is covered. Each crossing carries the guide number, type,
     * item and the amount to take from it.
     */
    static Vector queryAvailableDetails(DbSession session, BigDecimal requestedQty, int productId)
        throws AppException, SQLException
    {
        Vector cruces = new Vector();
        BigDecimal qty = BigDecimal.ZERO;
        // The free amount is balance minus reprocessing, and only positive values are returned.
        // Rows are sorted by issue date, then type, then number, so earlier guides are used first.
        DataTable dt = DbHelper.query(session, (new StringBuilder()).append("SELECT b.").append("nDoc").append(", b.").append("tipoDoc").append(", b.").append("nItem").append(", b.").append("cantidadSaldo-b.").append("cantidadEnReproceso").append(" FROM ").append("GuiaRecepcion").append(" a, ").append("DetalleGR").append(" b WHERE a.").append("numero").append("=b.").append("nDoc").append(" AND a.").append("tipo").append("=b.").append("tipoDoc").append(" AND b.").append("idProducto").append("=").append(productId).append(" AND b.").append("cantidadSaldo").append("-b.").append("cantidadEnReproceso").append(">0 ORDER BY a.").append("fechaEmision").append(", a.").append("tipo").append(", a.").append("numero").toString());
        for(int i = 0; i < dt.rowCount(); i++)
        {
            CruceGuiaRecepcion cruce = new CruceGuiaRecepcion();
            cruce.nDocGR = dt.getInt(i, 0);
            cruce.tipoDocGR = dt.getInt(i, 1);
            cruce.nItemGR = dt.getInt(i, 2);
            cruce.cantidad = dt.getDecimal(i, 3);
            // The last row is trimmed to what is still missing. With 10 requested and free amounts
            // of 4, 5 and 3, the third row gets 1 instead of 3.
            if(requestedQty != null && qty.add(cruce.cantidad).compareTo(requestedQty) > 0)
                cruce.cantidad = requestedQty.subtract(qty);
            cruces.add(cruce);
            // Without a requested amount, nothing is accumulated, and every row is returned as
            // read.
            if(requestedQty != null)
            {
                qty = qty.add(cruce.cantidad);
                // Continuing the example, 4 + 5 + 1 reaches 10, so the method returns three
                // crossings.
                if(qty.compareTo(requestedQty) >= 0)
                    return cruces;
            }
        }

        // If the rows run out first, for example only 4 and 5 are free against 10, the result is
        // null instead of a partial list.
        if(requestedQty != null)
        {
            if(qty.compareTo(requestedQty) < 0)
                return null;
            return cruces;
        }
        return cruces;
    }

    /**
     * Creates a full guide in one transaction. The kilos are reset on the object before
     * insertGuide writes the header, items, weights and entry voucher.
     */
    public void addGuide(DbSession session, ReceptionGuide gr)
        throws AppException
    {
        try
        {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            gr.resetKilos();
            insertGuide(session, gr);
            DbHelper.commit(session);
        }
        catch(Exception e)
        {
            throw DbHelper.handleException(session, e);
        }
    }

    /**
     * Writes a new guide and everything that hangs from it, within the caller's transaction. That
     * is the registry document, the header, each item row, the recalculated weights and an entry
     * voucher.
     */
    static void insertGuide(DbSession session, ReceptionGuide gr)
        throws SQLException, AppException
    {
        // The adding user is taken from the session, replacing any value the caller put in the
        // object.
        gr.idUsuarioAgregador = session.user;
        // A number already used for the same type is refused before anything is written.
        if(existsGuide(session, gr.numero, gr.tipo))
            throw new AppException((new StringBuilder()).append("YA EXISTE una ").append(DocumentType.nameOf(gr.tipo)).append(" registrada con ese N\332MERO.").toString());
        // The registry returns the document id that links this guide to its entry voucher and to
        // later annulment or deletion.
        gr.idDoc = DteImporter.registerDocument(session, new DocumentRef(gr.numero, gr.tipo, gr.fechaEmision, gr.idCliente, -1), 1);
        gr.assignDefaults();
        // Notes and user are bound as parameters, while the rest is concatenated. The balance flag
        // starts at 1 because a new guide has not delivered anything yet.
        PreparedStatement ps = DbHelper.getConnection(session).prepareStatement((new StringBuilder()).append("INSERT INTO ").append("GuiaRecepcion").append(" (").append("numero").append(", ").append("tipo").append(", ").append("fechaEmision").append(", ").append("idDoc").append(", ").append("idCliente").append(", ").append("idAreaCliente").append(", ").append("obs").append(", ").append("conSaldo").append(", ").append("ropaDePersonal").append(", ").append("ropaAReproceso").append(", ").append("idUsuarioAgregador").append(") VALUES (").append(gr.numero).append(", ").append(gr.tipo).append(", ").append(SqlFormat.formatDate(gr.fechaEmision)).append(", ").append(SqlFormat.formatId(gr.idDoc)).append(", ").append(SqlFormat.formatId(gr.idCliente)).append(", ").append(SqlFormat.formatId(gr.idAreaCliente)).append(", ?, ").append(1).append(", ").append(gr.ropaDePersonal).append(", ").append(gr.ropaAReproceso).append(", ?)").toString());
        try
        {
            ps.setString(1, gr.obs);
            ps.setString(2, gr.idUsuarioAgregador);
            ps.executeUpdate();
        }
        finally
        {
            ps.close();
        }
        // Each item is written with its own nDoc, tipoDoc and nItem, so the caller must have
        // filled these to match the guide.
        for(int i = 0; i < gr.detalles.size(); i++)
        {
            ReceptionGuideDetail dgr = (ReceptionGuideDetail)gr.detalles.get(i);
            DbHelper.execute(session, (new StringBuilder()).append("INSERT INTO ").append("DetalleGR").append(" (").append("nDoc").append(", ").append("tipoDoc").append(", ").append("nItem").append(", ").append("cantidadOrig").append(", ").append("cantidadMerma").append(", ").append("cantidadDevuelta").append(", ").append("cantidadEnReproceso").append(", ").append("cantidadEntregada").append(", ").append("cantidadSaldo").append(", ").append("idProducto").append(") VALUES (").append(dgr.nDoc).append(", ").append(dgr.tipoDoc).append(", ").append(dgr.nItem).append(", ").append(dgr.cantidadOrig).append(", ").append(dgr.cantidadMerma).append(", ").append(dgr.cantidadDevuelta).append(", ").append(dgr.cantidadEnReproceso).append(", ").append(dgr.cantidadEntregada).append(", ").append(dgr.cantidadSaldo).append(", ").append(SqlFormat.formatId(dgr.idProducto)).append(")").toString());
        }

        // Every voucher line goes to the same warehouse, the one that BodegaService returns for
        // -1.
        int idBodega = BodegaService.cargarBodegaSucursal(session, -1).id;
        Vector abonos = new Vector();
        for(int i = 0; i < gr.detalles.size(); i++)
        {
            ReceptionGuideDetail d = (ReceptionGuideDetail)gr.detalles.get(i);
            // Only products that keep stock get a voucher line, so the voucher can have fewer
            // lines than the guide has items.
            if(ProductoDao.queryLlevaStock(session, d.idProducto) != 0)
            {
                AbonoAsociado abono = new AbonoAsociado();
                abono.idBodega = idBodega;
                abono.idProducto = d.idProducto;
                // The voucher quantity is the item's original quantity.
                abono.cantidad = d.cantidadOrig;
                abonos.add(abono);
            }
        }

        // Weights are computed from the stored rows, which is why this runs after the item
        // inserts.
        recalculateKilos(session, gr.numero, gr.tipo);
        // The voucher is created last, from the guide and the collected lines.
        EntryVoucherService.createVoucherFromReceipt(session, gr, abonos);
    }


    /**
     * Turns an existing guide into an annulled one. Its records are removed, a bare annulled
     * header is inserted under a new document id, and the vouchers linked to the old document are
     * moved over and annulled.
     */
    public void annulGuide(DbSession session, int guideNumber, int guideType)
        throws AppException
    {
        try
        {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            ReceptionGuide gr = findGuide(session, guideNumber, guideType);
            if(gr == null)
                throw new AppException("YA NO EXISTE la gu\355a de recepci\363n referenciada.");
            if(gr.anulada == 1)
                throw new AppException("La gu\355a de recepci\363n YA ESTABA anulada.");
            // The linked vouchers are collected before removeGuideRecords detaches them, because
            // afterwards they can no longer be found through the old document id.
            Vector vales = ValeStockManager.unlinkSalesVouchers(session, gr.idDoc);
            // The removal refuses guides whose items have anything delivered, lost, returned or
            // reprocessed, so such guides cannot be annulled either.
            removeGuideRecords(session, guideNumber, guideType);
            // The annulled header gets a fresh document id, which replaces the old one on the
            // object.
            gr.idDoc = insertAnnulled(session, guideNumber, guideType, gr.fechaEmision);
            // The vouchers taken above are annulled against the new document id, together with the
            // guide's number and type.
            ValeStockManager.annulVouchersForSale(session, vales, gr.idDoc, gr.numero, gr.tipo);
            DbHelper.commit(session);
        }
        catch(Exception e)
        {
            throw DbHelper.handleException(session, e);
        }
    }

    /**
     * Records a guide that only exists as an annulled number, with no items.
     */
    public void addAnnulledGuide(DbSession session, int number, int guideType, DateValue fechaEmision)
        throws AppException
    {
        try
        {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            // Permission 660 allows any issue date. Without it, permission 661 is required, and
            // then only the current date is accepted.
            if(!Permisos.hasPermission(session, 660))
            {
                if(!Permisos.hasPermission(session, 661))
                    throw new AppException("No tiene permiso para agregar gu\355as de recepci\363n.");
                if(!DateFormatter.isToday(fechaEmision))
                    throw new AppException("No tiene permiso para agregar gu\355as de recepci\363n de fecha no actual.");
            }
            // Any existing guide with this number and type blocks the insert, whether it is
            // annulled or not.
            if(DbHelper.exists(session, (new StringBuilder()).append("SELECT * FROM ").append("GuiaRecepcion").append(" WHERE ").append("numero").append("=").append(number).append(" AND ").append("tipo").append("=").append(guideType).toString()))
                throw new AppException((new StringBuilder()).append("YA EXISTE una ").append(DocumentType.nameOf(guideType)).append(" N\260 ").append(number).append(". No puede anularla desde este m\363dulo.").toString());
            insertAnnulled(session, number, guideType, fechaEmision);
            DbHelper.commit(session);
        }
        catch(Exception e)
        {
            throw DbHelper.handleException(session, e);
        }
    }

    /**
     * Registers a document for an annulled guide and inserts its header with only number, type,
     * document id, issue date and the annulled flag. It returns the new document id.
     */
    static int insertAnnulled(DbSession session, int guideNumber, int guideType, DateValue fechaEmision)
        throws SQLException
    {
        int idDoc = DteImporter.registerDocument(session, new DocumentRef(guideNumber, guideType, fechaEmision), 1);
        // The date is written as a quoted string built by DateFormatter, unlike insertGuide, which
        // uses SqlFormat.formatDate.
        DbHelper.execute(session, (new StringBuilder()).append("INSERT INTO ").append("GuiaRecepcion").append(" (").append("Numero").append(", ").append("Tipo").append(", ").append("IdDoc").append(", ").append("FechaEmision").append(", ").append("Anulada").append(") VALUES (").append(guideNumber).append(",").append(guideType).append(",").append(idDoc).append(",'").append(DateFormatter.toSqlString(fechaEmision)).append("',1)").toString());
        return idDoc;
    }

    /**
     * Deletes a guide only when it is stored as annulled, removing its header and registry
     * document.
     */
    public void deleteAnnulledGuide(DbSession session, int number, int guideType)
        throws AppException
    {
        try
        {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            // queryRows must find an annulled header; a non-annulled guide with the same number is
            // reported as not existing.
            if(DbHelper.queryRows(session, (new StringBuilder()).append("SELECT * FROM ").append("GuiaRecepcion").append(" WHERE ").append("Numero").append("=").append(number).append(" AND ").append("Tipo").append("=").append(guideType).append(" AND ").append("Anulada").append("=1").toString()).size() == 0)
                throw new AppException((new StringBuilder()).append("YA NO EXISTÍA ").append(DocumentType.nameOf(guideType)).append(" nula N\260").append(number).toString());
            // An annulled header has no item rows, so the balance check in removeGuideRecords
            // finds nothing to block it.
            removeGuideRecords(session, number, guideType);
            DbHelper.commit(session);
        }
        catch(Exception e)
        {
            throw DbHelper.handleException(session, e);
        }
    }

    /**
     * Updates a guide's header fields in one transaction: issue date, client, area, worked flag
     * and notes. Items, kilos and number stay as stored.
     */
    public void updateGuide(DbSession session, ReceptionGuide newGR)
        throws AppException
    {
        try
        {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            newGR.resetKilos();
            ReceptionGuide oldGR = findGuide(session, newGR.numero, newGR.tipo);
            if(oldGR == null)
                throw new AppException("YA NO EXISTE la gu\355a indicada.");
            // The registry row takes the new date and client before the header row is rewritten;
            // the guide keeps its number and type.
            DteImporter.updateSalesDocumentDate(session, new DocumentRef(newGR.numero, newGR.tipo, newGR.fechaEmision, newGR.idCliente, -1), oldGR.idLibro, newGR.idLibro);
            // Only the notes are bound as a parameter; the other values are concatenated into the
            // statement.
            PreparedStatement ps = DbHelper.getConnection(session).prepareStatement((new StringBuilder()).append("UPDATE ").append("GuiaRecepcion").append(" SET ").append("fechaEmision").append("=").append(SqlFormat.formatDate(newGR.fechaEmision)).append(", ").append("idCliente").append("=").append(SqlFormat.formatId(newGR.idCliente)).append(", ").append("idAreaCliente").append("=").append(SqlFormat.formatId(newGR.idAreaCliente)).append(", ").append("trabajada").append("=").append(newGR.trabajada).append(", ").append("obs").append("=? ").append("WHERE ").append("numero").append("=").append(newGR.numero).append(" AND ").append("tipo").append("=").append(newGR.tipo).toString());
            try
            {
                ps.setString(1, newGR.obs);
                ps.executeUpdate();
            }
            finally
            {
                ps.close();
            }
            DbHelper.commit(session);
        }
        catch(Exception e)
        {
            throw DbHelper.handleException(session, e);
        }
    }

    /**
     * Links part of a dispatch item to a reception item. It checks that both still exist and carry
     * the same product, and that the dispatch item is not over-assigned. It then records the
     * delivery and stores the crossing row.
     */
    public void assignDelivery(DbSession session, CruceGuiaRecepcion cruce)
        throws AppException
    {
        try
        {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            // normalize is applied before any check, so every check below sees the adjusted
            // crossing.
            cruce.normalize();
            ReceptionGuide gr = findGuide(session, cruce.nDocGR, cruce.tipoDocGR);
            if(gr == null)
                throw new AppException("YA NO EXISTE la gu\355a de recepci\363n indicada.");
            // An item position beyond the loaded items means the caller's data is outdated.
            if(cruce.nItemGR > gr.detalles.size())
                throw AppException.outdated();
            // Adds up what is already crossed against this dispatch item, so the new amount can be
            // checked against the dispatch quantity.
            BigDecimal cruceGracias = DbHelper.query(session, (new StringBuilder()).append("SELECT a.").append("cantidad").append(" FROM ").append("CruceGR").append(" a WHERE a.").append("nDoc").append("=").append(cruce.nDoc).append(" AND a.").append("tipoDoc").append("=").append(cruce.tipoDoc).append(" AND a.").append("nItem").append("=").append(cruce.nItem).toString()).sumDecimal(0);
            DetalleDocumento ddg = GuiaDespachoDao2.obtenerDetalle(session, cruce.nDoc, cruce.tipoDoc, cruce.nItem);
            if(ddg == null)
                throw AppException.outdated();
            // Item numbers are 1-based, so the reception item is read at position nItemGR - 1.
            if(((ReceptionGuideDetail)gr.detalles.get(cruce.nItemGR - 1)).idProducto != ddg.idProducto)
                throw new AppException("El Producto NO ES EL MISMO en el detalle de gu\355a de recepci\363n y el detalle de gu\355a de despacho seleccionados.");
            // For example, with a dispatch quantity of 10 and 6 already crossed, a new amount of 5
            // gives 11 and is refused. An amount of 4 is accepted.
            if(cruceGracias.add(cruce.cantidad).compareTo(ddg.cantidad) > 0)
                throw new AppException("La cantidad a asignar al detalle de gu\355a seleccionado, m\341s la cantidad ya asignada,\nestar\355a sobrepasando la cantidad del detalle de la gu\355a.");
            // recordDelivery runs before the crossing row is inserted and can still refuse the
            // amount, in which case nothing is inserted.
            recordDelivery(session, cruce);
            DbHelper.execute(session, (new StringBuilder()).append("INSERT INTO ").append("CruceGR").append(" (").append("nDoc").append(", ").append("tipoDoc").append(", ").append("nItem").append(", ").append("nDocGR").append(", ").append("tipoDocGR").append(", ").append("nItemGR").append(", ").append("cantidad").append(") VALUES (").append(cruce.nDoc).append(", ").append(cruce.tipoDoc).append(", ").append(cruce.nItem).append(", ").append(cruce.nDocGR).append(", ").append(cruce.tipoDocGR).append(", ").append(cruce.nItemGR).append(", ").append(cruce.cantidad).append(")").toString());
            DbHelper.commit(session);
        }
        catch(Exception e)
        {
            throw DbHelper.handleException(session, e);
        }
    }

    /**
     * Moves a delivered amount from balance to delivered on one reception item, within the
     * caller's transaction. It then updates the guide's balance flag and weights.
     */
    static void recordDelivery(DbSession session, CruceGuiaRecepcion cruce)
        throws SQLException, AppException
    {
        ReceptionGuide g = findGuide(session, cruce.nDocGR, cruce.tipoDocGR);
        if(g == null)
            throw new AppException((new StringBuilder()).append("YA NO EXISTE la ").append(DocumentType.nameOf(cruce.tipoDocGR)).append(" N\260").append(cruce.nDocGR).toString());
        // Only guides marked as worked can deliver.
        if(g.trabajada == 0)
            throw new AppException((new StringBuilder()).append("La ").append(DocumentType.nameOf(cruce.tipoDocGR)).append(" N\260").append(cruce.nDocGR).append(" NO EST\301 marcada como TRABAJADA.").toString());
        ReceptionGuideDetail dgr = findDetail(session, cruce.nDocGR, cruce.tipoDocGR, cruce.nItemGR);
        if(dgr == null)
            throw new AppException((new StringBuilder()).append("YA NO EXISTE la ").append(DocumentType.nameOf(cruce.tipoDocGR)).append(" N\260").append(cruce.nDocGR).append(" indicada.").toString());
        // The amount may not exceed the balance minus the reprocessing amount. With a balance of 8
        // and 3 in reprocessing, at most 5 can go out.
        if(cruce.cantidad.compareTo(dgr.cantidadSaldo.subtract(dgr.cantidadEnReproceso)) > 0)
        {
            String producto = ProductoDao.queryDescripcion(session, dgr.idProducto);
            throw new AppException((new StringBuilder()).append("La cantidad entregada sobrepasa el saldo listo para entrega de:\n\n").append(producto).toString());
        }
        // The update is relative to the stored columns, so it adds to what is in the row, not to
        // the values read above.
        DbHelper.execute(session, (new StringBuilder()).append("UPDATE ").append("DetalleGR").append(" SET ").append("cantidadEntregada").append("=").append("cantidadEntregada").append("+").append(cruce.cantidad).append(", ").append("cantidadSaldo").append("=").append("cantidadSaldo").append("-").append(cruce.cantidad).append(" WHERE ").append("nDoc").append("=").append(cruce.nDocGR).append(" AND ").append("tipoDoc").append("=").append(cruce.tipoDocGR).append(" AND ").append("nItem").append("=").append(cruce.nItemGR).toString());
        // When no item of the guide keeps a positive balance, the guide is flagged as having no
        // balance left.
        if(!DbHelper.exists(session, (new StringBuilder()).append("SELECT ").append("nDoc").append(" FROM ").append("DetalleGR").append(" WHERE ").append("nDoc").append("=").append(cruce.nDocGR).append(" AND ").append("tipoDoc").append("=").append(cruce.tipoDocGR).append(" AND ").append("cantidadSaldo").append(">0").toString()))
            DbHelper.execute(session, (new StringBuilder()).append("UPDATE ").append("GuiaRecepcion").append(" SET ").append("conSaldo").append("=0 WHERE ").append("numero").append("=").append(cruce.nDocGR).append(" AND ").append("tipo").append("=").append(cruce.tipoDocGR).toString());
        recalculateKilos(session, cruce.nDocGR, cruce.tipoDocGR);
    }

    /**
     * Undoes a delivery on one reception item: balance goes back up, delivered goes down. The
     * guide is flagged as having balance again if any item now has some.
     */
    static void reverseDelivery(DbSession session, CruceGuiaRecepcion cruce)
        throws SQLException, AppException
    {
        // Unlike recordDelivery, it does not check the worked flag or the amounts.
        ReceptionGuideDetail dgr = findDetail(session, cruce.nDocGR, cruce.tipoDocGR, cruce.nItemGR);
        if(dgr == null)
            throw new AppException((new StringBuilder()).append("YA NO EXISTE ").append(DocumentType.nameOf(cruce.tipoDocGR)).append(" N\260").append(cruce.nDocGR).toString());
        // Relative update, the mirror of the one in recordDelivery. Returning 2 to an item with a
        // balance of 0 leaves a balance of 2.
        DbHelper.execute(session, (new StringBuilder()).append("UPDATE ").append("DetalleGR").append(" SET ").append("cantidadEntregada").append("=").append("cantidadEntregada").append("-").append(cruce.cantidad).append(", ").append("cantidadSaldo").append("=").append("cantidadSaldo").append("+").append(cruce.cantidad).append(" WHERE ").append("nDoc").append("=").append(cruce.nDocGR).append(" AND ").append("tipoDoc").append("=").append(cruce.tipoDocGR).append(" AND ").append("nItem").append("=").append(cruce.nItemGR).toString());
        // One item with a positive balance is enough to set the guide's flag back to 1.
        if(DbHelper.exists(session, (new StringBuilder()).append("SELECT ").append("nDoc").append(" FROM ").append("DetalleGR").append(" WHERE ").append("nDoc").append("=").append(cruce.nDocGR).append(" AND ").append("tipoDoc").append("=").append(cruce.tipoDocGR).append(" AND ").append("cantidadSaldo").append(">0").toString()))
            DbHelper.execute(session, (new StringBuilder()).append("UPDATE ").append("GuiaRecepcion").append(" SET ").append("conSaldo").append("=1 WHERE ").append("numero").append("=").append(cruce.nDocGR).append(" AND ").append("tipo").append("=").append(cruce.tipoDocGR).toString());
        recalculateKilos(session, cruce.nDocGR, cruce.tipoDocGR);
    }

    /**
     * Loads one item by guide number, type and item number, or null when no row matches.
     */
    static ReceptionGuideDetail findDetail(DbSession session, int guideNumber, int guideType, int itemNumber)
        throws SQLException
    {
        Statement stmt = DbHelper.getConnection(session).createStatement(1004, 1007);
        ResultSet rs = stmt.executeQuery((new StringBuilder()).append("SELECT * FROM ").append("DetalleGR").append(" WHERE ").append("nDoc").append("=").append(guideNumber).append(" AND ").append("tipoDoc").append("=").append(guideType).append(" AND ").append("nItem").append("=").append(itemNumber).toString());
        if(!rs.next())
        {
            stmt.close();
            return null;
        }
        ReceptionGuideDetail dgr = readDetail(session, rs);
        stmt.close();
        return dgr;
    }

    /**
     * Copies the row the cursor is on into a new detail. It does not move the cursor, so callers
     * decide when to advance.
     */
    static ReceptionGuideDetail readDetail(DbSession session, ResultSet rs)
        throws SQLException
    {
        ReceptionGuideDetail dgr = new ReceptionGuideDetail();
        dgr.nDoc = rs.getInt("nDoc");
        dgr.tipoDoc = rs.getInt("tipoDoc");
        dgr.nItem = rs.getInt("nItem");
        dgr.cantidadOrig = rs.getBigDecimal("cantidadOrig");
        dgr.cantidadMerma = rs.getBigDecimal("cantidadMerma");
        dgr.cantidadDevuelta = rs.getBigDecimal("cantidadDevuelta");
        dgr.cantidadEntregada = rs.getBigDecimal("cantidadEntregada");
        dgr.cantidadSaldo = rs.getBigDecimal("cantidadSaldo");
        dgr.cantidadEnReproceso = rs.getBigDecimal("cantidadEnReproceso");
        dgr.idProducto = rs.getInt("idProducto");
        dgr.kilosU = rs.getBigDecimal("kilosU");
        dgr.kilosTotalOrig = rs.getBigDecimal("kilosTotalOrig");
        dgr.kilosTotalEnReproceso = rs.getBigDecimal("kilosTotalEnReproceso");
        dgr.kilosTotalSaldo = rs.getBigDecimal("kilosTotalSaldo");
        return dgr;
    }

    /**
     * Recomputes and stores the weights of a guide and its items from the current rows. The unit
     * weight of each item is refreshed from the product first. It must run after the quantity
     * changes it should reflect are in the database.
     */
    static void recalculateKilos(DbSession session, int guideNumber, int guideType)
        throws SQLException
    {
        // The guide is reloaded so the quantities written earlier in the same transaction are the
        // ones used.
        ReceptionGuide gr = findGuide(session, guideNumber, guideType);
        for(int i = 0; i < gr.detalles.size(); i++)
        {
            ReceptionGuideDetail dgr = (ReceptionGuideDetail)gr.detalles.get(i);
            // Unit weights come from the product each time, so a change in a product's weight
            // shows up here.
            dgr.kilosU = ProductoDao.getWeight(session, dgr.idProducto);
        }

        // recalcKilos derives the item totals and the three header totals in memory from the
        // quantities and unit weights just set.
        gr.recalcKilos();
        for(int i = 0; i < gr.detalles.size(); i++)
        {
            ReceptionGuideDetail dgr = (ReceptionGuideDetail)gr.detalles.get(i);
            // Each item row takes its unit weight and its original, reprocessing and balance
            // totals.
            DbHelper.execute(session, (new StringBuilder()).append("UPDATE ").append("DetalleGR").append(" SET ").append("kilosU").append("=").append(dgr.kilosU).append(", ").append("kilosTotalOrig").append("=").append(dgr.kilosTotalOrig).append(", ").append("kilosTotalEnReproceso").append("=").append(dgr.kilosTotalEnReproceso).append(", ").append("kilosTotalSaldo").append("=").append(dgr.kilosTotalSaldo).append(" WHERE ").append("nDoc").append("=").append(dgr.nDoc).append(" AND ").append("tipoDoc").append("=").append(dgr.tipoDoc).append(" AND ").append("nItem").append("=").append(dgr.nItem).toString());
        }

        // Original, reprocessing and balance weights of the header are written as three separate
        // updates.
        DbHelper.execute(session, (new StringBuilder()).append("UPDATE ").append("GuiaRecepcion").append(" SET ").append("kilosOrig").append("=").append(gr.kilosOrig).append(" WHERE ").append("numero").append("=").append(gr.numero).append(" AND ").append("tipo").append("=").append(gr.tipo).toString());
        DbHelper.execute(session, (new StringBuilder()).append("UPDATE ").append("GuiaRecepcion").append(" SET ").append("kilosEnReproceso").append("=").append(gr.kilosEnReproceso).append(" WHERE ").append("numero").append("=").append(gr.numero).append(" AND ").append("tipo").append("=").append(gr.tipo).toString());
        DbHelper.execute(session, (new StringBuilder()).append("UPDATE ").append("GuiaRecepcion").append(" SET ").append("kilosSaldo").append("=").append(gr.kilosSaldo).append(" WHERE ").append("numero").append("=").append(gr.numero).append(" AND ").append("tipo").append("=").append(gr.tipo).toString());
    }

    /**
     * Renumbers a guide, its items, the crossings that point at it and its registry document, all
     * within one transaction.
     */
    public void changeNumber(DbSession session, int oldNum, int tipoDoc, int newNum)
        throws AppException
    {
        try
        {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            // The new number must be free for this type before anything is renamed.
            if(existsGuide(session, newNum, tipoDoc))
                throw new AppException((new StringBuilder()).append("YA EXISTE una ").append(DocumentType.nameOf(tipoDoc)).append(" registrada con el N\332MERO ").append(newNum).toString());
            ReceptionGuide gr = findGuide(session, oldNum, tipoDoc);
            if(gr == null)
                throw new AppException((new StringBuilder()).append("YA NO EXISTE la ").append(DocumentType.nameOf(tipoDoc)).append(" referenciada").toString());
            // The header row of GuiaRecepcion, its details and its crossings are renumbered here.
            // The document and book side is renumbered by DteImporter inside the same transaction.
            DbHelper.execute(session, (new StringBuilder()).append("UPDATE ").append("GuiaRecepcion").append(" SET ").append("numero").append("=").append(newNum).append(" WHERE ").append("numero").append("=").append(oldNum).append(" AND ").append("tipo").append("=").append(tipoDoc).toString());
            // Items and crossings are updated through parameterized statements keyed by the old
            // number and type.
            DbHelper.execute(session, "UPDATE DetalleGR SET nDoc=? WHERE nDoc=? AND tipoDoc=?", newNum, oldNum, tipoDoc);
            DbHelper.execute(session, "UPDATE CruceGR SET nDocGR=? WHERE nDocGR=? AND tipoDocGR=?", newNum, oldNum, tipoDoc);
            DteImporter.changeSalesDocumentNumber(session, gr.idDoc, gr.idLibro, tipoDoc, oldNum, newNum);
            DbHelper.commit(session);
        }
        catch(Exception e)
        {
            throw DbHelper.handleException(session, e);
        }
    }

    /**
     * Deletes a guide with its items, voucher link and registry document, in one transaction,
     * through removeGuideRecords.
     */
    public void deleteGuide(DbSession session, int guideNumber, int guideType)
        throws AppException
    {
        try
        {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            removeGuideRecords(session, guideNumber, guideType);
            DbHelper.commit(session);
        }
        catch(Exception e)
        {
            throw DbHelper.handleException(session, e);
        }
    }

    /**
     * Removes a guide that has consumed nothing, within the caller's transaction. annulGuide,
     * deleteAnnulledGuide and deleteGuide all use it.
     */
    static void removeGuideRecords(DbSession session, int guideNumber, int guideType)
        throws SQLException, AppException
    {
        // An item whose original quantity differs from its balance has had something delivered,
        // lost, returned or otherwise taken, and that blocks removal.
        if(DbHelper.exists(session, (new StringBuilder()).append("SELECT ").append("nDoc").append(" FROM ").append("DetalleGR").append(" WHERE ").append("nDoc").append("=").append(guideNumber).append(" AND ").append("tipoDoc").append("=").append(guideType).append(" AND ").append("cantidadOrig").append("<>").append("cantidadSaldo").toString()))
            throw new AppException("La gu\355a de recepci\363n se relaciona con gu\355as de despacho, o mermas. No se puede eliminar.");
        // The balance check runs before this lookup, so a missing guide passes the check and is
        // reported here.
        ReceptionGuide gr = findGuide(session, guideNumber, guideType);
        if(gr == null)
            throw new AppException((new StringBuilder()).append("YA NO EXISTÍA la ").append(DocumentType.nameOf(guideType)).append(" N\260").append(guideNumber).toString());
        // Entry voucher and details go first, then the header, and finally the registry entry of the
        // guide.
        EntryVoucherService.detachFromDocV(session, new DocumentRef(gr.idDoc, gr.numero, gr.tipo));
        DbHelper.execute(session, (new StringBuilder()).append("DELETE FROM ").append("DetalleGR").append(" WHERE ").append("nDoc").append("=").append(guideNumber).append(" AND ").append("tipoDoc").append("=").append(guideType).toString());
        DbHelper.execute(session, (new StringBuilder()).append("DELETE FROM ").append("GuiaRecepcion").append(" WHERE ").append("numero").append("=").append(guideNumber).append(" AND ").append("tipo").append("=").append(guideType).toString());
        DteImporter.deleteSalesDocument(session, new DocumentRef(gr.idDoc, gr.numero, gr.tipo), gr.idLibro);
    }
}
