/*
 * Registers and lists the assignment (AEC) submissions of factoring operations to the SII, kept as
 * an EnvioAEC header plus DetalleEnvioAEC lines that point to a factoring operation item. The
 * public entry points open a transaction or a read through DbHelper, check each document, and call
 * createEnvio. createEnvio builds the entity, stores it with saveEnvio, writes the AEC XML and
 * wakes AecSenderManager. The static exists-queries decide whether a document already has a live
 * submission. Any exception is passed to DbHelper.handleError, so commit or endRead is only
 * reached when every step succeeds.
 */
package facturacion.servidor;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.DetalleEnvio;
import facturacion.ent.DetalleFactoring;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.EnvioSii;
import facturacion.ent.FactoringOperation;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Timestamp;
import reutil.Util;

// Servicio de cesion SII (modulo factoring). Crea y consulta los envios AEC
// (tablas EnvioAEC y DetalleEnvioAEC). Maneja las reglas: no ceder dos veces
// el mismo DTE, solo reenviar envios rechazados o cancelados, etc.
public class CesionService {

    /**
     * Each element of envioIds must be an Integer because of the cast. All ids share one
     * transaction, so the commit is reached only if every id passes its checks.
     */
    public void resendRejected(DbSession connection, Vector envioIds) throws AppException {
        try {
            DbHelper.beginTransaction(connection);
            for (int i = 0; i < envioIds.size(); i++) {
                int idEnvio = (Integer) envioIds.get(i);
                EnvioSii envioAec = loadEnvio(connection, idEnvio);
                if (envioAec == null) throw AppException.unexpected();
                // Only cancelled, rejected, detail-rejected and already-assigned submissions may
                // be resent. Pending, received or accepted ones stop the whole batch.
                if (envioAec.state != EnvioSii.CANCELLED
                        && envioAec.state != EnvioSii.REJECTED
                        && envioAec.state != EnvioSii.DETAIL_REJECTED
                        && envioAec.state != EnvioSii.ALREADY_ASSIGNED) {
                    throw new AppException("El env\u00edo de ID " + idEnvio + " no est\u00e1 rechazado ni cancelado");
                }
                // Only the first detail line is used to find the factoring item. op.detalles is
                // indexed by nItemFactoring - 1, so item 3 is read from position 2.
                FactoringOperation op = FactoringManager.loadFactoring(connection,
                        ((DetalleEnvio) envioAec.detalles.get(0)).nDocFactoring);
                if (op == null) throw AppException.unexpected();
                DetalleFactoring det = op.detalles.get(
                        ((DetalleEnvio) envioAec.detalles.get(0)).nItemFactoring - 1);
                if (det.docDevuelto == 1) {
                    // The sales document is loaded only to name it in the error message.
                    DocumentRef docRef = DteImporter.loadSalesDocument(connection, det.idDoc);
                    throw new AppException("No se puede pues ha marcado la "
                            + DocumentType.fullName(docRef.tipo) + " N\u00b0" + docRef.numero
                            + " como devuelta del factoring");
                }
                TaxDocument doc = InvoiceService.findInvoiceByDocId(connection, det.idDoc);
                if (doc == null || !DocumentType.isCedible(doc.tipo)
                        || !DocumentType.isCesionEnabled(connection, doc.tipo)) {
                    throw AppException.unexpected();
                }
                // Strict mode, so an accepted submission whose document was later marked as
                // returned does not block a resend. Any other unrejected or waiting-ref line does
                // block it.
                if (isCesionActive(connection, det.idDoc, true)) {
                    throw new AppException("La Cesi\u00f3n de la "
                            + DocumentType.fullName(doc.tipo) + " N\u00b0" + doc.numero
                            + " YA TIENE env\u00edo al SII aceptado o en curso");
                }
                // A new EnvioAEC is created; the old rejected one is left as it is.
                createEnvio(connection, op, doc);
            }
            DbHelper.commit(connection);
        } catch (Exception e) {
            throw DbHelper.handleError(connection, e);
        }
    }

    public void sendOperation(DbSession connection, int operationId) throws AppException {
        try {
            DbHelper.beginTransaction(connection);
            FactoringOperation op = FactoringManager.loadFactoring(connection, operationId);
            if (op == null) {
                throw new AppException("YA NO Existe la operaci\u00f3n de factoring referenciada");
            }
            // The company's legal representative name must be non-empty before any submission is
            // created.
            if (!DbHelper.exists(connection,
                    "SELECT nombreRepLegal FROM Empresa WHERE nombreRepLegal<>''")) {
                throw new AppException("Favor indicar primero el nombre del representante legal "
                        + "en Opciones->Predefinir->Datos de la empresa, segunda pesta\u00f1a.");
            }
            for (int i = 0; i < op.detalles.size(); i++) {
                DetalleFactoring det = op.detalles.get(i);
                // Items marked as returned are skipped without error, as are types whose cession
                // is not enabled (below).
                if (det.docDevuelto == 1) continue;
                TaxDocument doc = InvoiceService.findInvoiceByDocId(connection, det.idDoc);
                if (doc == null || !DocumentType.isCedible(doc.tipo)) {
                    throw AppException.unexpected();
                }
                if (!DocumentType.isCesionEnabled(connection, doc.tipo)) continue;
                // An item that already has any DetalleEnvioAEC line is skipped whatever its state,
                // so calling this again only sends new items. Rejected ones go through
                // resendRejected.
                if (DbHelper.exists(connection,
                        "SELECT a.nDocFactoring FROM DetalleEnvioAEC a WHERE a.nDocFactoring="
                        + op.id + " AND a.nItemFactoring=" + det.nItem)) {
                    continue;
                }
                // This item has no line yet, so a hit here means an active submission of the same
                // document from another item or operation.
                if (hasActiveEnvioForDoc(connection, det.idDoc)) {
                    throw new AppException("La Cesi\u00f3n de la "
                            + DocumentType.fullName(doc.tipo) + " N\u00b0" + doc.numero
                            + " YA FUE registrada en el SII en otra operaci\u00f3n");
                }
                createEnvio(connection, op, doc);
            }
            DbHelper.commit(connection);
        } catch (Exception e) {
            throw DbHelper.handleError(connection, e);
        }
    }

    /**
     * Returns one row per submission line of the operation. Columns are 0 id, 1 send time, 2 type,
     * 3 number, 4 due date, 5 amount, 6 state, 7 SII send code, 8 SII status code.
     */
    public DataTable listByFactoring(DbSession connection, int operationId) throws AppException {
        try {
            DbHelper.beginRead(connection);
            DataTable det = DbHelper.queryForDisplay(connection,
                    "SELECT a.id, a.fhEnvio, d.tipo, d.numero, c.fechaV,"
                    + " c.monto, a.estado, a.codEnvio, a.estadoSII"
                    + " FROM EnvioAEC a, DetalleEnvioAEC b,"
                    + " DetalleFactoring c, FacturaV d"
                    + " WHERE a.id=b.nDoc"
                    + " AND b.nDocFactoring=c.nDoc AND b.nItemFactoring=c.nItem"
                    + " AND c.idDoc=d.idDoc"
                    + " AND c.nDoc=" + operationId + " ORDER BY a.id");
            det.setColumnFormat(2, "tipoDoc");
            int pendingCount = 0;
            for (int i = 0; i < det.rowCount(); i++) {
                // Column 2 arrives as the numeric type and is replaced by its label.
                det.setValue(i, 2, (Object) DocumentType.label(det.getInt(i, 2)));
                int estado = det.getInt(i, 6);
                // State 0 is a line created here and not yet processed by the sender.
                if (estado == 0) {
                    pendingCount++;
                    det.setValue(i, 6, (Object) "Enviando");
                } else if (estado == EnvioSii.ACCEPTED) {
                    det.setValue(i, 6, (Object) "Aceptado");
                    // For accepted lines the SII status code column is blanked.
                    det.setValue(i, 8, (Object) "");
                } else if (estado == EnvioSii.WAITING_REF) {
                    pendingCount++;
                    det.setValue(i, 6, (Object) "Esperando doc.ref.");
                } else if (estado == EnvioSii.CANCELLED) {
                    det.setValue(i, 6, (Object) "Cancelado por rechazo doc.ref.");
                } else if (estado == EnvioSii.RECEIVED) {
                    pendingCount++;
                    det.setValue(i, 6, (Object) "Recibido en SII");
                } else if (estado == EnvioSii.REJECTED) {
                    det.setValue(i, 6, (Object) "Rechazado");
                } else if (estado == EnvioSii.DETAIL_REJECTED
                        || estado == EnvioSii.UPLOAD_REJECTED) {
                    det.setValue(i, 6, (Object) "Rechazado");
                } else if (estado == EnvioSii.ALREADY_ASSIGNED) {
                    det.setValue(i, 6, (Object) "DTE cedido previamente");
                }
            }
            det.setHeaders(new String[]{"N\u00b0Env\u00edo", "F.Hora Env\u00edo", "Tipo Doc",
                    "N\u00famero", "F.Ven.ces", "Monto ces", "Estado SII",
                    "Id Env\u00edo SII", "Cod.Est.SII"});
            det.setNumericColumns(new int[]{0, 3, 5});
            DbHelper.endRead(connection);
            return det;
        } catch (Exception e) {
            throw DbHelper.handleError(connection, e);
        }
    }

    // hasActiveEnvioForOperation = hay un envio no rechazado o esperando
    // doc.ref. para esta operacion. hasActiveEnvioForDoc = lo mismo para el
    // documento, en cualquier operacion. hasPendingEnvioForDoc = hay un envio
    // aun en curso para el documento. isCesionActive(strict=true) = como
    // hasActiveEnvioForDoc pero sin contar los aceptados cuyo documento fue
    // marcado como devuelto.
    static boolean hasActiveEnvioForOperation(DbSession connection, int operationId)
            throws SQLException {
        // A line counts as active when it is not flagged rejected. It also counts when its header
        // waits for the referenced document, even if flagged rejected.
        String sql = "SELECT id FROM EnvioAEC a, DetalleEnvioAEC b WHERE a.id=b.nDoc AND b.nDocFactoring="
                + operationId + " "
                + "AND (b.rechazado=0 OR a.estado=" + EnvioSii.WAITING_REF + ")";
        return DbHelper.exists(connection, sql);
    }

    static boolean hasActiveEnvioForDoc(DbSession connection, int idDoc)
            throws SQLException {
        String sql = "SELECT id FROM EnvioAEC a, DetalleEnvioAEC b, DetalleFactoring c "
                + "WHERE a.id=b.nDoc AND b.nDocFactoring=c.nDoc AND b.nItemFactoring=c.nItem AND c.idDoc="
                + idDoc + " AND (b.rechazado=0 OR a.estado=" + EnvioSii.WAITING_REF + ")";
        return DbHelper.exists(connection, sql);
    }

    static boolean hasPendingEnvioForDoc(DbSession connection, int idDoc)
            throws SQLException {
        String sql = "SELECT id FROM EnvioAEC a, DetalleEnvioAEC b, DetalleFactoring c "
                + "WHERE a.id=b.nDoc AND b.nDocFactoring=c.nDoc AND b.nItemFactoring=c.nItem AND c.idDoc="
                + idDoc + " AND (a.estado=0 OR a.estado=" + EnvioSii.IN_PROCESS
                + " OR a.estado=" + EnvioSii.WAITING_REF + " OR a.estado=" + EnvioSii.RECEIVED + ")";
        return DbHelper.exists(connection, sql);
    }

    static boolean isCesionActive(DbSession connection, int idDoc, boolean strictOnDevuelto)
            throws SQLException {
        if (!strictOnDevuelto) return hasActiveEnvioForDoc(connection, idDoc);
        String sql = "SELECT id FROM EnvioAEC a, DetalleEnvioAEC b, DetalleFactoring c "
                + "WHERE a.id=b.nDoc AND b.nDocFactoring=c.nDoc AND b.nItemFactoring=c.nItem AND c.idDoc="
                + idDoc + " "
                + "AND (b.rechazado=0 OR a.estado=" + EnvioSii.WAITING_REF + ") "
                + "AND NOT(b.aceptado=1 AND c.docDevuelto=1)";
        return DbHelper.exists(connection, sql);
    }

    // Construye la entidad EnvioSii desde el detalle de factoring + el doc,
    // persiste, genera el XML AEC y avisa a AecSenderManager.
    static int createEnvio(DbSession connection, FactoringOperation op, TaxDocument doc)
            throws Exception {
        // The operation is expected to contain an item for doc.idDoc; det is used without a null
        // check.
        DetalleFactoring det = op.findDetail(doc.idDoc);
        EnvioSii envioAec = new EnvioSii();
        // The id is taken before saving so the file name can include it; saveEnvio keeps an id
        // that is not zero.
        envioAec.id = DbHelper.nextId(connection, "EnvioAEC");
        envioAec.fechaEnvio = new Timestamp();
        envioAec.direccionCes = op.direccionCes;
        envioAec.emailCes = op.emailCes;
        envioAec.nombreCes = ProveedorDao.queryNombre(connection, op.idProveedor);
        DetalleEnvio de = new DetalleEnvio();
        de.nDocFactoring = op.id;
        de.nItemFactoring = det.nItem;
        de.fechaV = det.fechaV;
        de.monto = det.monto;
        // With no due date on the item, the later of due and issue date is used. For example,
        // issue on the 10th and due on the 5th gives the issue date; equal dates also give the
        // issue date, since compare must be strictly positive.
        if (de.fechaV == null) {
            if (doc.fechaVencimiento.compare(doc.fechaEmision) > 0) {
                de.fechaV = doc.fechaVencimiento;
            } else {
                de.fechaV = doc.fechaEmision;
            }
        }
        // A zero item amount falls back to the document total.
        if (de.monto == 0L) {
            de.monto = doc.totales.monto.longValue();
        }
        envioAec.detalles.add(de);
        // For id 15, operation 7 and number 120 the name is
        // cesion_id15_oper_id7_<shortName>_120.xml.
        envioAec.nomArchivo = "cesion_id" + envioAec.id
                + "_oper_id" + op.id + "_"
                + DocumentType.shortName(doc.tipo) + "_" + doc.numero + ".xml";
        // The rows are written before the XML. If XML generation throws, the caller's handleError
        // path runs without a commit.
        saveEnvio(connection, envioAec);
        // The file goes under baseDir/datos/emp_<company RUT>/archivos_enviados/envios_aec.
        File xmlFile = new File(Util.baseDir, "datos" + File.separator + "emp_"
                + connection.companyRut + File.separator
                + "archivos_enviados" + File.separator
                + "envios_aec" + File.separator + envioAec.nomArchivo);
        DteServicio.generarAec(connection, op, doc, xmlFile, envioAec);
        // Wakes the background sender for this company so it picks up the new state-0 submission.
        AecSenderManager.wakeFor(connection);
        return envioAec.id;
    }

    // Carga EnvioAEC con su detalle; null si no existe.
    static EnvioSii loadEnvio(DbSession connection, int envioAecId)
            throws SQLException {
        String query = "SELECT * FROM EnvioAEC WHERE id=" + envioAecId;
        // The statement is scroll-insensitive and read-only. The header row is read once with
        // rs.next().
        Statement stm = DbHelper.getConnection(connection).createStatement(
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = stm.executeQuery(query);
        // With no header row the statement is closed and null returned, which both callers in this
        // class turn into an unexpected error.
        if (!rs.next()) {
            stm.close();
            return null;
        }
        EnvioSii ea = new EnvioSii();
        ea.id = envioAecId;
        ea.codEnvio = rs.getString("codEnvio");
        ea.nomArchivo = rs.getString("nomArchivo");
        ea.state = rs.getInt("estado");
        ea.estadoSII = rs.getString("estadoSII");
        ea.statusSII = rs.getString("statusSII");
        ea.numAtencion = rs.getString("numAtencion");
        ea.fechaEnvio = Timestamp.fromResultSet(rs, "fhEnvio");
        ea.nombreCes = rs.getString("nombreCes");
        ea.direccionCes = rs.getString("direccionCes");
        ea.emailCes = rs.getString("emailCes");
        Statement stm2 = DbHelper.createStatement(connection);
        // Details are read on a second statement, ordered by nItem, so detalles.get(0) is the
        // lowest item.
        ResultSet rs2 = stm2.executeQuery("SELECT * FROM DetalleEnvioAEC WHERE nDoc="
                + ea.id + " ORDER BY nItem");
        while (rs2.next()) {
            DetalleEnvio de = new DetalleEnvio();
            de.nDoc = rs2.getInt("nDoc");
            de.nItem = rs2.getInt("nItem");
            de.nDocFactoring = rs2.getInt("nDocFactoring");
            de.nItemFactoring = rs2.getInt("nItemFactoring");
            de.aceptado = rs2.getInt("aceptado");
            de.rechazado = rs2.getInt("rechazado");
            de.conReparos = rs2.getInt("conReparos");
            de.fechaV = DateValue.fromResultSet(rs2, "fechaV");
            de.monto = rs2.getLong("monto");
            ea.detalles.add(de);
        }
        stm2.close();
        stm.close();
        return ea;
    }

    // Variante que abre y cierra la lectura (DbHelper.beginRead/endRead).
    static EnvioSii loadEnvioTx(DbSession connection, int envioAecId)
            throws AppException {
        try {
            DbHelper.beginRead(connection);
            EnvioSii ea = loadEnvio(connection, envioAecId);
            DbHelper.endRead(connection);
            return ea;
        } catch (Exception e) {
            throw DbHelper.handleError(connection, e);
        }
    }

    // Inserta EnvioAEC + DetalleEnvioAEC. Respeta el ID ya seteado o pide uno
    // nuevo si id==0.
    static int saveEnvio(DbSession connection, EnvioSii ea) throws SQLException {
        // createEnvio always sets the id first; this branch serves callers that leave it at 0.
        if (ea.id == 0) {
            ea.id = DbHelper.nextId(connection, "EnvioAEC");
        }
        // prepareForSave runs before any field is read for the insert.
        ea.prepareForSave();
        // fhEnvio is written inline as an SQL literal via toSql, so it takes no placeholder. The
        // later parameters are therefore numbered 5 to 7 for nombreCes, direccionCes and emailCes.
        String query = "INSERT INTO EnvioAEC (id, codEnvio, nomArchivo, estado,"
                + " fhEnvio, nombreCes,"
                + " direccionCes, emailCes) VALUES ("
                + "?, ?, ?,"
                + " ?, " + ea.fechaEnvio.toSql() + ","
                + " ?, ?, ?)";
        PreparedStatement ps = DbHelper.getConnection(connection).prepareStatement(query);
        try {
            ps.setInt(1, ea.id);
            ps.setString(2, ea.codEnvio);
            ps.setString(3, ea.nomArchivo);
            ps.setInt(4, ea.state);
            ps.setString(5, ea.nombreCes);
            ps.setString(6, ea.direccionCes);
            ps.setString(7, ea.emailCes);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
        // Detail rows are built as literal SQL. fechaV must be non-null for toSql, which
        // createEnvio ensures with its fallback. Columns not listed, such as rechazado, are left
        // to the table.
        for (int i = 0; i < ea.detalles.size(); i++) {
            DetalleEnvio de = (DetalleEnvio) ea.detalles.get(i);
            query = "INSERT INTO DetalleEnvioAEC (nDoc, nItem, nDocFactoring,"
                    + " nItemFactoring, aceptado, conReparos, fechaV,"
                    + " monto) VALUES ("
                    + de.nDoc + ", " + de.nItem + ", " + de.nDocFactoring
                    + ", " + de.nItemFactoring + "," + " " + de.aceptado
                    + ", " + de.conReparos + ", " + de.fechaV.toSql()
                    + ", " + de.monto + ")";
            DbHelper.insert(connection, query);
        }
        return ea.id;
    }

}
