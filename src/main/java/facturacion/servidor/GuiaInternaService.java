/*
 * Server-side operations on internal guides ("guías internas"), each stored as one row of the
 * OrdenTrabajoEM table and keyed by its Numero. Each public method follows the same sequence: it
 * opens a read or write phase on the DbSession, checks permission 0, does its work through a
 * static helper, and then closes the phase. Any exception is converted by DbHelper.wrapException
 * into an AppException. The link to a quotation is the Cotizacion.nOTEM column, which holds the
 * guide number. Several rules depend on that link: a guide with a quotation cannot change client
 * or be deleted, and the quotation's document is the starting point for finding related invoices
 * and dispatch guides.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import facturacion.ent.DocumentType;
import facturacion.ent.GuiaInterna;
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
 * Servicio para Guias Internas.
 */
public class GuiaInternaService {

    /**
     * Returns the number of the Cotizacion linked to the guide, or -1 when no quotation is linked.
     * A failed permission check also comes back wrapped as an AppException.
     */
    public int getCotizacionNumero(DbSession ed, int numeroGuia) throws AppException {
        try {
            DbHelper.beginRead(ed);
            Permisos.checkPermission(ed, 0);
            int r = findCotizacionNumero(ed, numeroGuia);
            DbHelper.endRead(ed);
            return r;
        } catch (Exception ex) {
            throw DbHelper.wrapException(ed, ex);
        }
    }

    /**
     * Reads only the first matching row. If two quotations point at guide 12, the one the database
     * returns first is used. An empty result keeps the -1 sentinel that updateGuia compares
     * against.
     */
    static int findCotizacionNumero(DbSession ed, int numeroGuia) throws SQLException {
        DataTable dtCot = DbHelper.query(ed, "SELECT numero FROM Cotizacion WHERE nOTEM=" + numeroGuia);
        int numeroCotizacionTmp = -1;
        if (dtCot.rowCount() != 0) {
            numeroCotizacionTmp = (Integer) dtCot.getValue(0, 0);
        }
        return numeroCotizacionTmp;
    }

    /**
     * The inner join on idCliente leaves out any OrdenTrabajoEM row that has no matching Cliente
     * row. Results are ordered by guide number.
     */
    public DataTable listGuias(DbSession ed) throws AppException {
        try {
            DbHelper.beginRead(ed);
            Permisos.checkPermission(ed, 0);
            DataTable result = DbHelper.query(ed,
                    "SELECT a.numero, a.fechaEmision, a.nombreTrabajo, b.nombre"
                            + " FROM OrdenTrabajoEM a, Cliente b"
                            + " WHERE a.idCliente=b.id ORDER BY a.numero");
            DbHelper.endRead(ed);
            return result;
        } catch (Exception ex) {
            throw DbHelper.wrapException(ed, ex);
        }
    }

    /**
     * Collects the documents reachable from the guide's quotation and returns them with type codes
     * replaced by type names. When no quotation exists, the table is returned empty but still gets
     * its key column and headers.
     */
    public DataTable listDocumentosAsociados(DbSession ed, int numeroGuia) throws AppException {
        try {
            DbHelper.beginRead(ed);
            Permisos.checkPermission(ed, 0);

            DataTable dtDocumentos = new DataTable("Documentos asociados a la Gu\u00eda Interna");
            // Only row 0 is used, so with several quotations referencing the same guide, only the
            // first one's idDoc drives the search.
            DataTable dtCot = DbHelper.query(ed,
                    "SELECT numero, idDoc FROM Cotizacion WHERE nOTEM=" + numeroGuia);
            if (dtCot.rowCount() != 0) {
                dtCot.getInt(0, 0); // numero
                int idDoc = dtCot.getInt(0, 1);
                // Starts from the quotation document idDoc and follows the DocRelV relations. It
                // unions three sets: invoices related directly, dispatch guides related directly,
                // and those related dispatch guides that in turn have an invoice related to them.
                // UNION DISTINCT collapses duplicates, so a guide found by both the second and
                // third selects appears once.
                DataTable dtDoc = DbHelper.query(ed,
                        "SELECT b.idDoc, b.fechaEmision, b.tipo, b.numero"
                                + " FROM DocRelV a, FacturaV b"
                                + " WHERE a.idDocRel=b.idDoc AND a.idDoc=" + idDoc
                                + " UNION DISTINCT "
                                + "SELECT b.idDoc, b.fechaEmision, b.tipo, b.numero"
                                + " FROM DocRelV a, GuiaV b"
                                + " WHERE a.idDocRel=b.idDoc AND a.idDoc=" + idDoc
                                + " UNION DISTINCT "
                                + "SELECT b.idDoc, b.fechaEmision, b.tipo, b.numero"
                                + " FROM DocRelV a, GuiaV b, DocRelV c, FacturaV d"
                                + " WHERE a.idDocRel=b.idDoc AND b.idDoc=c.idDoc AND"
                                + " c.idDocRel=d.idDoc AND a.idDoc=" + idDoc);
                // Copies each row in query column order: idDoc, fechaEmision, tipo, numero.
                for (int i = 0; i < dtDoc.rowCount(); i++) {
                    dtDocumentos.addRow(new Object[] {
                            dtDoc.getValue(i, 0), dtDoc.getValue(i, 1),
                            dtDoc.getValue(i, 2), dtDoc.getValue(i, 3)
                    });
                }
            }
            dtDocumentos.setKeyColumn(0, "idDoc");
            // reemplaza el código de tipo de documento por su nombre
            for (int i = 0; i < dtDocumentos.rowCount(); i++) {
                dtDocumentos.setValue(i, 1, (Object) DocumentType.getName(dtDocumentos.getInt(i, 1)));
            }
            dtDocumentos.setHeaders(new String[] { "Fecha", "Tipo Doc.", "N\u00b0 Doc." });
            DbHelper.endRead(ed);
            return dtDocumentos;
        } catch (Exception ex) {
            throw DbHelper.wrapException(ed, ex);
        }
    }

    /**
     * A plain existence test on Numero, used by renumberGuia before it moves a guide to a new
     * number.
     */
    static boolean existeGuia(DbSession ed, int nroGuia) throws SQLException {
        return DbHelper.exists(ed, "SELECT Numero FROM OrdenTrabajoEM WHERE Numero=" + nroGuia);
    }

    public GuiaInterna getGuia(DbSession ed, int numeroGuia) throws AppException {
        try {
            DbHelper.beginRead(ed);
            Permisos.checkPermission(ed, 0);
            GuiaInterna r = loadGuia(ed, numeroGuia);
            DbHelper.endRead(ed);
            return r;
        } catch (Exception ex) {
            throw DbHelper.wrapException(ed, ex);
        }
    }

    /**
     * Maps the single matching OrdenTrabajoEM row onto a new GuiaInterna, or returns null when no
     * row has that number. numero is taken from the argument rather than from the row. Closing the
     * statement on either branch also closes its ResultSet, as JDBC specifies.
     */
    static GuiaInterna loadGuia(DbSession ed, int numeroGuia) throws SQLException {
        Statement stmt = DbHelper.getConnection(ed).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = stmt.executeQuery("SELECT * FROM OrdenTrabajoEM WHERE numero=" + numeroGuia);
        if (rs.next()) {
            GuiaInterna guia = new GuiaInterna();
            guia.numero = numeroGuia;
            guia.idCliente = rs.getInt("idCliente");
            guia.fechaEmision = DateValue.fromResultSet(rs, "fechaEmision");
            guia.nombreTrabajo = rs.getString("nombreTrabajo");
            guia.ordenCompra = rs.getString("ordenCompra");
            guia.ordenTrabajo = rs.getString("ordenTrabajo");
            guia.anulada = rs.getInt("anulada");
            guia.obs = rs.getString("obs");
            stmt.close();
            return guia;
        } else {
            stmt.close();
            return null;
        }
    }

    /**
     * Validation runs before anything is written, so a rejected guide inserts nothing. The number
     * returned is the one insertGuiaRecord assigned, which also overwrites guia.numero on the
     * caller's object.
     */
    public int insertGuia(DbSession ed, GuiaInterna guia) throws AppException {
        try {
            DbHelper.beginWrite(ed);
            Permisos.checkPermission(ed, 0);
            guia.validate();
            insertGuiaRecord(ed, guia);
            DbHelper.endWrite(ed);
            return guia.numero;
        } catch (Exception ex) {
            throw DbHelper.wrapException(ed, ex);
        }
    }

    static void insertGuiaRecord(DbSession ed, GuiaInterna guia) throws SQLException {
        guia.numero = DbHelper.nextNumber(ed, "OrdenTrabajoEM", "Numero");
        // The candidate from nextNumber is moved onto the series inicio, inicio+salto,
        // inicio+2·salto, and so on. It takes the smallest member at or above the candidate, or
        // inicio when the candidate does not exceed inicio. With inicio 1 and salto 1, a candidate
        // of 0 becomes 1 and a candidate of 7 stays 7.
        int inicio = 1;
        int salto = 1;
        if (inicio >= guia.numero) {
            guia.numero = inicio;
        } else if (salto == 1) {
            guia.numero = guia.numero;
        } else {
            // Worked case for this branch: with inicio 1, salto 5 and a candidate of 8, (8-1)/5 =
            // 1, then 1·5 = 5, and 1+5 = 6. Since 6 is below 8, one more step gives 11.
            int endWarningGuys = (guia.numero - inicio) / salto;
            endWarningGuys *= salto;
            int warningMessage = inicio + endWarningGuys;
            if (warningMessage >= guia.numero) {
                guia.numero = warningMessage;
            } else {
                warningMessage += salto;
                guia.numero = warningMessage;
            }
        }
        // numero, idCliente and the date are placed directly in the SQL text. The four text fields
        // and the normalized copy of obs are bound as parameters. obsNorm always stores
        // Util.normalize(obs) next to the raw obs, and updateGuia writes the same pair.
        PreparedStatement ps = DbHelper.getConnection(ed).prepareStatement(
                "INSERT INTO OrdenTrabajoEM (numero, idCliente, fechaEmision, nombreTrabajo, ordenCompra, ordenTrabajo, obs, obsNorm) VALUES ("
                        + guia.numero + ", "
                        + SqlFormat.formatId((long) guia.idCliente) + ", '" + guia.fechaEmision.toSqlString() + "',"
                        + " ?, ?, ?, ?, ?)");
        try {
            ps.setString(1, guia.nombreTrabajo);
            ps.setString(2, guia.ordenCompra);
            ps.setString(3, guia.ordenTrabajo);
            ps.setString(4, guia.obs);
            ps.setString(5, Util.normalize(guia.obs));
            ps.executeUpdate();
        } finally {
            // The finally block releases the statement even when executeUpdate throws.
            ps.close();
        }
    }

    /**
     * Rewrites the editable columns of the row whose numero matches guia.numero. The numero and
     * anulada columns are left as they are.
     */
    public void updateGuia(DbSession ed, GuiaInterna guia) throws AppException {
        try {
            DbHelper.beginWrite(ed);
            Permisos.checkPermission(ed, 0);
            guia.validate();

            // chequear reglas
            GuiaInterna guiaAnterior = loadGuia(ed, guia.numero);
            // The client may change only while no Cotizacion references the guide. Keeping the
            // same idCliente passes this check even when a quotation exists.
            if (guiaAnterior.idCliente != guia.idCliente &&
                    findCotizacionNumero(ed, guia.numero) != -1) {
                throw new AppException("La Gu\u00eda Interna YA TIENE COTIZACI\u00d3N, no puede cambiarle el CLIENTE");
            }

            PreparedStatement ps = DbHelper.getConnection(ed).prepareStatement(
                    "UPDATE OrdenTrabajoEM SET fechaEmision='" + guia.fechaEmision.toSqlString() +
                            "', " +
                            "idCliente=" + SqlFormat.formatId((long) guia.idCliente) + ", nombreTrabajo=?, " +
                            "ordenCompra=?, ordenTrabajo=?, obs=?" +
                            ", obsNorm=? WHERE numero=" + guia.numero);
            try {
                ps.setString(1, guia.nombreTrabajo);
                ps.setString(2, guia.ordenCompra);
                ps.setString(3, guia.ordenTrabajo);
                ps.setString(4, guia.obs);
                ps.setString(5, Util.normalize(guia.obs));
                ps.executeUpdate();
            } finally {
                ps.close();
            }
            DbHelper.endWrite(ed);
        } catch (Exception ex) {
            throw DbHelper.wrapException(ed, ex);
        }
    }

    /**
     * Deletion goes through removeGuiaRecord. That method checks for a linked quotation before
     * issuing the DELETE, so a refused call removes nothing.
     */
    public void deleteGuia(DbSession ed, int numeroGuia) throws AppException {
        try {
            DbHelper.beginWrite(ed);
            Permisos.checkPermission(ed, 0);
            removeGuiaRecord(ed, numeroGuia);
            DbHelper.endWrite(ed);
        } catch (Exception ex) {
            throw DbHelper.wrapException(ed, ex);
        }
    }

    static void removeGuiaRecord(DbSession ed, int numeroGuia) throws SQLException, AppException {
        boolean exists = DbHelper.exists(ed,
                "SELECT * FROM Cotizacion WHERE nOTEM=" + numeroGuia);
        if (exists) {
            throw new AppException("Hay cotizaci\u00f3n asociada a la gu\u00eda interna. No se puede eliminar.");
        }
        DbHelper.execute(ed, "DELETE FROM OrdenTrabajoEM WHERE Numero=" + numeroGuia);
    }

    /**
     * Annulling targets a number not yet in use. The call is refused when any row already has
     * nroGuia. Otherwise a row is written that marks the number as annulled.
     */
    public void annulGuia(DbSession ed, int nroGuia, DateValue fecha) throws AppException {
        try {
            DbHelper.beginWrite(ed);
            Permisos.checkPermission(ed, 0);
            if (DbHelper.exists(ed, "SELECT * FROM OrdenTrabajoEM WHERE Numero=" + nroGuia)) {
                throw new AppException("YA EXISTE una gu\u00eda interna n\u00famero " +
                        nroGuia + ". No puede anularla desde este m\u00f3dulo.");
            }
            insertAnuladaRecord(ed, nroGuia, fecha);
            DbHelper.endWrite(ed);
        } catch (Exception ex) {
            throw DbHelper.wrapException(ed, ex);
        }
    }

    /**
     * Writes only Numero, FechaEmision and Anulada = 1, so every other column takes the table's
     * default. The date is formatted by DateFormatter.formatSql instead of DateValue.toSqlString.
     */
    static void insertAnuladaRecord(DbSession ed, int nroGuia, DateValue fecha) throws SQLException {
        DbHelper.execute(ed,
                "INSERT INTO OrdenTrabajoEM (Numero, FechaEmision, Anulada) VALUES (" + nroGuia
                        + ",'" + DateFormatter.formatSql(fecha) + "', "
                        + "1)");
    }

    /**
     * Changes a guide's number. It refuses when nroNuevo is already taken, so this path never
     * gives two rows the same Numero. When no row has nroActual, the UPDATE matches no row.
     */
    public void renumberGuia(DbSession ed, int nroActual, int nroNuevo) throws AppException {
        try {
            DbHelper.begin(ed);
            Permisos.checkPermission(ed, 0);
            if (existeGuia(ed, nroNuevo)) {
                throw new AppException("YA EXISTE una gu\u00eda interna con el n\u00famero " +
                        nroNuevo);
            }
            DbHelper.execute(ed, "UPDATE OrdenTrabajoEM SET Numero=" + nroNuevo + " WHERE Numero=" + nroActual);
            DbHelper.endRead(ed);
        } catch (Exception ex) {
            throw DbHelper.wrapException(ed, ex);
        }
    }
}
