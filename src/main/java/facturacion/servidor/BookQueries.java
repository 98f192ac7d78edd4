/*
 * Keeps the monthly sales books held in LibroV: looking them up, creating them, moving sale
 * documents between them, and closing, reopening, declaring and deleting them. It also stores
 * per-type boleta summaries in ResumenBoletas. Each public operation except the constructor and
 * reserve opens a DbHelper read, write or transaction scope, checks Permisos.require(session, 0),
 * and passes any exception to DbHelper.handleError. The static helpers, apart from findLibro, run
 * on whatever scope the caller already opened. State rules hang on the estado column read through
 * readLibro, where the messages tie 1 to entry, 3 to closed and 2 to closed and sent;
 * buildEnvioLibro turns a book's documents and summaries into a signed LibroCompraVenta XML
 * document.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.DocumentTypeTotals;
import facturacion.ent.EnvioSii2;
import facturacion.ent.GuiaDespacho;
import facturacion.ent.Referencia;
import facturacion.ent.SalesBook;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.MonthPeriod;
import reutil.Permisos;
import reutil.SignatureData;
import reutil.SqlFormat;
import reutil.Timestamp;
import reutil.Util;
import reutil.UtilXMLExtra;
import reutil.XmlReader;

/**
 * No fields are kept, so every method depends only on the DbSession it is given and on the tables
 * it reads.
 */
public class BookQueries {

    public BookQueries() {
    }

    /**
     * Reads idPC of the LibroV row with this id, or returns -1 when no row matches. A NULL idPC
     * comes back as 0, because ResultSet.getInt maps SQL NULL to 0, so a missing row and a NULL
     * period give different results.
     */
    static int getPeriodoContable(DbSession session, int id) throws SQLException, AppException {
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rset = stmt.executeQuery("SELECT idPC FROM LibroV WHERE id=" + id);
        if (!rset.next()) {
            // The statement is not opened in a try block, so it has to be closed on this early
            // return as well as on the normal path.
            stmt.close();
            return -1;
        }
        int idPC = rset.getInt(1);
        stmt.close();
        return idPC;
    }

    /**
     * Same lookup as getPeriodoContable, for the anomes column. anomes packs year and month as
     * year * 100 + month, which is how the rest of the class splits it with / 100 and % 100; a
     * value ending in 07 is month 7.
     */
    static int getAnomes(DbSession session, int id) throws SQLException, AppException {
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rset = stmt.executeQuery("SELECT anomes FROM LibroV WHERE id=" + id);
        if (!rset.next()) {
            stmt.close();
            return -1;
        }
        int anomes = rset.getInt(1);
        stmt.close();
        return anomes;
    }

    public void reserve(DbSession session, int id) throws AppException {
    }

    /**
     * Returns the stored ResumenBoletas totals for one book and document type, or null when no row
     * was saved. Nothing is computed from documents here, unlike computeResumenes.
     */
    public DocumentTypeTotals getResumen(DbSession session, int idLibro, int tipoDoc) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.require(session, 0);

            DocumentTypeTotals rv = findResumen(session, idLibro, tipoDoc);

            DbHelper.endRead(session);
            return rv;
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Reads at most the first matching row for the (idLibro, tipoDoc) pair and returns null rather
     * than an empty object when none exists. Column and field names differ: impAdic fills
     * impAdicional, cuantas fills cantidad and cuantasAnu fills nulas, the same columns
     * insertResumen writes.
     */
    static DocumentTypeTotals findResumen(DbSession session, int idLibro, int tipoDoc) throws SQLException {
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rset = stmt.executeQuery("SELECT * FROM ResumenBoletas WHERE idLibro=" + idLibro + " AND tipoDoc=" + tipoDoc);
        if (!rset.next()) {
            stmt.close();
            return null;
        }
        DocumentTypeTotals rv = new DocumentTypeTotals(tipoDoc);
        rv.idLibro = idLibro;
        rv.tipo = tipoDoc;
        rv.exento = rset.getLong("exento");
        rv.neto = rset.getLong("neto");
        rv.iva = rset.getLong("iva");
        rv.total = rset.getLong("total");
        rv.impAdicional = rset.getInt("impAdic");
        rv.cantidad = rset.getInt("cuantas");
        rv.nulas = rset.getInt("cuantasAnu");
        stmt.close();
        return rv;
    }

    /**
     * Returns the three stored summaries, types A, B and C, of a book, with empty placeholders for
     * types that have no saved row.
     */
    public Vector getResumenes(DbSession session, int idLibro) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.require(session, 0);

            Vector rv = loadResumenes(session, idLibro);

            DbHelper.endRead(session);
            return rv;
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * The result always holds exactly three entries in the fixed order TIPO_RESUMEN_A,
     * TIPO_RESUMEN_B, TIPO_RESUMEN_C, so callers may read them by position. A type without a saved
     * row gets a newly constructed DocumentTypeTotals carrying only idLibro and tipo;
     * buildEnvioLibro later skips any entry whose total is 0.
     */
    static Vector loadResumenes(DbSession session, int idLibro) throws SQLException {
        DocumentTypeTotals dtA = findResumen(session, idLibro, DocumentType.TIPO_RESUMEN_A);
        if (dtA == null) {
            dtA = new DocumentTypeTotals();
            dtA.idLibro = idLibro;
            dtA.tipo = DocumentType.TIPO_RESUMEN_A;
        }
        DocumentTypeTotals dtB = findResumen(session, idLibro, DocumentType.TIPO_RESUMEN_B);
        if (dtB == null) {
            dtB = new DocumentTypeTotals();
            dtB.idLibro = idLibro;
            dtB.tipo = DocumentType.TIPO_RESUMEN_B;
        }
        DocumentTypeTotals dtC = findResumen(session, idLibro, DocumentType.TIPO_RESUMEN_C);
        if (dtC == null) {
            dtC = new DocumentTypeTotals();
            dtC.idLibro = idLibro;
            dtC.tipo = DocumentType.TIPO_RESUMEN_C;
        }

        Vector resumenes = new Vector();
        resumenes.add(dtA);
        resumenes.add(dtB);
        resumenes.add(dtC);
        return resumenes;
    }

    /**
     * Recomputes a boleta summary from BoletaV instead of reading ResumenBoletas. Documents are
     * chosen by tipo and by fechaEmision inside the book's calendar month, not by a link to the
     * book, so every boleta of that type dated in the month counts. impAdicional is left as
     * constructed.
     */
    static DocumentTypeTotals computeResumenBoletas(DbSession session,
                                                    int idLibro, int tipoDoc)
            throws SQLException {
        DocumentTypeTotals rv = new DocumentTypeTotals();
        rv.idLibro = idLibro;
        rv.tipo = tipoDoc;

        // The book's anomes is split into month (anomes % 100) and year (anomes / 100) to build
        // the first day of that month.
        int anomes = DbHelper.queryInt(session, "SELECT anomes FROM LibroV WHERE id=" + idLibro);
        DateValue ini = new DateValue(1, anomes % 100, anomes / 100);
        // One month after the start minus one day is the month's last day: for a month whose last
        // two digits are 04 the range runs from day 1 to day 30. Both bounds are inclusive in the
        // query below.
        DateValue fin = DateFormatter.addDays(DateFormatter.addMonths(ini, 1), -1);
        DateRange dr = new DateRange(ini, fin);

        DataTable t = DbHelper.queryTable(session,
                "SELECT anulada, exento, neto, iva, monto FROM BoletaV " +
                "WHERE tipo=" + tipoDoc + " " +
                "AND fechaEmision>=" + dr.start.toSqlDate() + " AND fechaEmision<=" + dr.end.toSqlDate());
        // Every row raises cantidad, and also nulas when anulada is 1, while the amounts of
        // annulled rows are still added. Three rows with monto 100, 200 and 50, one annulled, give
        // cantidad 3, nulas 1 and total 350.
        for (int i = 0; i < t.rowCount(); i++) {
            rv.cantidad++;
            if (t.intAt(i, 0) == 1) {
                rv.nulas++;
            }
            rv.exento += t.longAt(i, 1);
            rv.neto += t.longAt(i, 2);
            rv.iva += t.longAt(i, 3);
            rv.total += t.longAt(i, 4);
        }

        return rv;
    }

    /**
     * Builds the same three-entry A, B, C list as loadResumenes, but from the boletas themselves.
     * Nothing is written, so a caller that wants these figures stored must pass each entry to
     * saveResumen.
     */
    public Vector computeResumenes(DbSession session, int idLibro) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.require(session, 0);

            DocumentTypeTotals dtA = computeResumenBoletas(session, idLibro, DocumentType.TIPO_RESUMEN_A);
            DocumentTypeTotals dtB = computeResumenBoletas(session, idLibro, DocumentType.TIPO_RESUMEN_B);
            DocumentTypeTotals dtC = computeResumenBoletas(session, idLibro, DocumentType.TIPO_RESUMEN_C);

            Vector rv = new Vector();
            rv.add(dtA);
            rv.add(dtB);
            rv.add(dtC);

            DbHelper.endRead(session);
            return rv;
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Removes the stored summary of one document type. It is allowed only while the book's estado
     * is 1.
     */
    public void deleteResumen(DbSession session, int idLibro, int tipoDoc) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.require(session, 0);

            SalesBook lv = readLibro(session, idLibro);
            if (lv.estado != 1) {
                throw new AppException("El libro no se encuentra en etapa de ingreso");
            }

            DbHelper.execute(session, "DELETE FROM ResumenBoletas " +
                    "WHERE idLibro=" + idLibro + " AND tipoDoc=" + tipoDoc);
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Replaces the stored summary for (toSave.idLibro, toSave.tipo). validate() runs before any
     * database read, so invalid input fails without touching the tables.
     */
    public void saveResumen(DbSession session, DocumentTypeTotals toSave) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.require(session, 0);

            toSave.validate();

            SalesBook lv = readLibro(session, toSave.idLibro);
            // A book whose nRevision is below nRevisiones is not the current revision, the same
            // test as the nRevision=nRevisiones filter in listLibros and findLibroVigente, and is
            // refused with invalidState.
            if (lv.nRevision < lv.nRevisiones) {
                throw AppException.invalidState();
            }
            if (lv.estado != 1) {
                throw new AppException("El libro no se encuentra en etapa de ingreso");
            }

            // An existing row is deleted and a new one inserted rather than updated. Both
            // statements belong to the transaction begun above, and a failed insert throws before
            // commit is reached.
            if (DbHelper.exists(session, "SELECT * FROM ResumenBoletas " +
                    "WHERE idLibro=" + toSave.idLibro + " AND tipoDoc=" + toSave.tipo)) {
                DbHelper.execute(session, "DELETE FROM ResumenBoletas " +
                        "WHERE idLibro=" + toSave.idLibro + " AND tipoDoc=" + toSave.tipo);
            }

            insertResumen(session, toSave);

            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * prepare() is called on the totals before their fields are read, so whatever it adjusts is
     * what gets stored. The value order matches the column list one to one, and findResumen reads
     * the same columns back.
     */
    static void insertResumen(DbSession session, DocumentTypeTotals resumen) throws SQLException {
        resumen.prepare();

        DbHelper.execute(session, "INSERT INTO ResumenBoletas (" +
                "idLibro, tipoDoc, exento, neto, iva, total, impAdic, cuantas, cuantasAnu" +
                ") VALUES (" +
                resumen.idLibro + ", " +
                resumen.tipo + ", " +
                resumen.exento + ", " +
                resumen.neto + ", " +
                resumen.iva + ", " +
                resumen.total + ", " +
                resumen.impAdicional + ", " +
                resumen.cantidad + ", " +
                resumen.nulas +
                ")");
    }

    /**
     * Returns the book that holds a given document, or null when findLibroIdByDocumento gives 0 or
     * less.
     */
    static SalesBook findLibroByDocumento(DbSession session, long nDoc,
                                          int tipoDoc, String rutCliente)
            throws SQLException {
        int idLibro = findLibroIdByDocumento(session, nDoc, tipoDoc, rutCliente);
        if (idLibro <= 0) {
            return null;
        }
        return readLibro(session, idLibro);
    }

    /**
     * Searches DetalleLibroV joined to LibroV, only among books whose estado is 2. For ordinary
     * types, number and type identify the line. For types where DocumentType.esDocumentoEspecial
     * is true, the client RUT must also match; it is bound as a parameter through
     * queryIntWithParams, which returns -1 when nothing matches.
     */
    static int findLibroIdByDocumento(DbSession session, long nDoc,
                                      int tipoDoc, String rutCliente)
            throws SQLException {
        int idLibro;

        if (!DocumentType.esDocumentoEspecial(tipoDoc)) {
            idLibro = DbHelper.queryInt(session,
                    "SELECT a.id FROM LibroV a, DetalleLibroV b " +
                    "WHERE a.id=b.idLibro " +
                    "AND b.nDoc=" + nDoc + " AND b.tipoDoc=" + tipoDoc + " " +
                    "AND a.estado=" + 2);
        } else {
            idLibro = queryIntWithParams(session,
                    "SELECT a.id FROM LibroV a, DetalleLibroV b " +
                    "WHERE a.id=b.idLibro " +
                    "AND b.nDoc=" + nDoc + " AND b.tipoDoc=" + tipoDoc + " " +
                    "AND b.rutCliente=? " +
                    "AND a.estado=" + 2, rutCliente);
        }

        return idLibro;
    }

    /**
     * Throws when the sale document sits in a book whose estado is positive and neither 1 nor 4. A
     * book in estado 1 or 4, or a lookup result of 0 or below, lets the caller go on. The table
     * comes from the document type through DteImporter.getSaleDocName.
     */
    static void checkDocumentoNotInClosedLibro(DbSession session,
                                               DocumentRef dr)
            throws AppException, SQLException {
        String className = DteImporter.getSaleDocName(dr.tipo);
        int estadoLibro = DbHelper.queryInt(session,
                "SELECT b.estado FROM " + className + " a, LibroV b " +
                "WHERE a.idLibro=b.id " +
                "AND a.idDoc=" + dr.idDoc);
        if (estadoLibro > 0 && estadoLibro != 1
                && estadoLibro != 4) {
            throw new AppException("No puede eliminar el documento pues figura en libro de ventas cerrado");
        }
    }

    /**
     * Changes the rectification authorization code of an existing book. The book must exist, its
     * estado must be 1 or 3, and it must already hold a non-empty codAutRec, so a book that never
     * had a code cannot gain one here. The new code is sanitized first and written as a bound
     * parameter.
     */
    public void setCodigoAutorizacionRectifica(DbSession session,
                                               int idLibro,
                                               String codigoAutorizacion)
            throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.require(session, 0);

            codigoAutorizacion = Util.sanitize(codigoAutorizacion);

            SalesBook lv = readLibro(session, idLibro);
            if (lv == null) {
                throw new AppException("El libro indicado YA NO EXISTE");
            }
            if (lv.estado != 1
                    && lv.estado != 3) {
                throw new AppException("No es posible modificar el código de autorización pues el libro está en estado " + SalesBook.estadoNombre(lv.estado));
            }
            if (lv.codAutRec.length() == 0) {
                throw new AppException("No es posible modificar el código de autorización pues el libro no es de tipo RECTIFICA");
            }

            executeWithParams(session, "UPDATE LibroV " +
                    "SET codAutRec=? " +
                    "WHERE id=" + idLibro, codigoAutorizacion);

            DbHelper.endRead(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Declares a closed book: estado must be 3, and every document date must lie in the book's
     * month, which checkFechasEnLibro verifies before the code test below.
     */
    public void declare(DbSession session, int idLibro) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.require(session, 0);

            SalesBook lv = readLibro(session, idLibro);
            if (lv == null) {
                throw new AppException("El libro indicado YA NO EXISTE");
            }
            if (lv.estado != 3) {
                throw new AppException("Sólo es posible declarar libros CERRADOS");
            }
            checkFechasEnLibro(session, lv);
            // A codAutRec of one to four characters is refused; an empty code or one of five or
            // more passes. For example "1234" fails, while "" and "12345" pass.
            if (lv.codAutRec.length() > 0 && lv.codAutRec.length() <= 4) {
                throw new AppException("Antes de declarar por favor indique el código de rectificación para el libro.\nEl mismo debe ser descargado de la página del sii.");
            }
            int estado = 6;

            // Stamps today's date as fechaEmision and moves the book to estado 6. sendVoucher runs
            // before commit, so an exception while sending skips the commit. It receives lv as
            // read earlier, still holding the previous estado and fechaEmision.
            DbHelper.execute(session, "UPDATE LibroV " +
                    "SET fechaEmision=" + new DateValue().toSqlDate() + ", " +
                    "estado=" + estado + " WHERE id=" + idLibro);
            SiiSender.sendVoucher(session, lv);

            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Moves each sale document in ids, given as Integer document ids, into book idLibro. The
     * destination check accepts book id 1 in any estado, or any book in estado 1.
     */
    public void assignDocumentos(DbSession session, Vector ids, int idLibro)
            throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.require(session, 0);

            SalesBook lv = readLibro(session, idLibro);
            if (lv == null) {
                throw new AppException("El libro destino indicado YA NO EXISTE");
            }
            if (lv.id != 1 && lv.estado != 1) {
                throw new AppException("El libro destino NO se encuentra EN INGRESO");
            }

            // Documents are checked and moved one at a time. The first missing document or origin
            // that cannot release it throws, and because commit comes only after the loop, none of
            // the batch is committed.
            for (int i = 0; i < ids.size(); i++) {
                int id = ((Integer) ids.get(i)).intValue();

                DocumentRef dr = DteImporter.loadSalesDocument(session, id);
                if (dr == null) {
                    throw AppException.invalidState();
                }
                // The document's current book is looked up in the table for its type. A document
                // may only leave book id 1 or a book in estado 1.
                String className = DteImporter.getSaleDocName(dr.tipo);
                SalesBook lvOld = readLibro(session, DbHelper.queryInt(session,
                        "SELECT idLibro FROM " + className + " WHERE idDoc=" + id));
                if (lvOld.id != 1
                        && lvOld.estado != 1) {
                    throw new AppException("El libro origen NO se encuentra EN INGRESO, ni es el libro auxiliar. No puede quitarle un documento.");
                }

                // The document takes both the destination id and the destination's idPC, so
                // idPeriodoContable stays in step with idLibro.
                DbHelper.execute(session, "UPDATE " + className + " " +
                        "SET idLibro=" + idLibro + ", " +
                        "idPeriodoContable=" + lv.idPC + " " +
                        "WHERE idDoc=" + id);
            }

            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Closes a book, moving it from estado 1 to 3. The checks run in order: missing book, idPC 0
     * (the unassigned-DTE list), estado already 3, estado 2, then any other estado besides 1.
     */
    public void closeLibro(DbSession session, int idLibro) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.require(session, 0);

            SalesBook lv = readLibro(session, idLibro);
            if (lv == null) {
                throw new AppException("El libro indicado YA NO EXISTE");
            } else if (lv.idPC == 0) {
                throw new AppException("El 'libro' de DTEs no asignados no se puede cerrar.");
            } else if (lv.estado == 3) {
                throw new AppException("El libro ya estaba cerrado");
            } else if (lv.estado == 2) {
                throw new AppException("El libro YA FUE CERRADO y ENVIADO");
            } else if (lv.estado != 1) {
                throw new AppException("El libro no se encuentra en ingreso. No se puede cerrar.");
            }

            // Gathers the EnvioAlSII status of every send that contains a FacturaV, NotaCV or
            // NotaDV document of this book. UNION ALL keeps one row per document and send, so a
            // document sent several times yields several rows.
            DataTable t = DbHelper.queryTable(session,
                    "SELECT a.estado, c.numero, c.tipo " +
                    "FROM EnvioAlSII a, DetalleEnvioAlSII b, FacturaV c " +
                    "WHERE a.id=b.nDoc AND b.idDocV=c.idDoc AND c.idLibro=" + idLibro + " " +
                    "UNION ALL " +
                    "SELECT a.estado, c.numero, c.tipo " +
                    "FROM EnvioAlSII a, DetalleEnvioAlSII b, NotaCV c " +
                    "WHERE a.id=b.nDoc AND b.idDocV=c.idDoc AND c.idLibro=" + idLibro + " " +
                    "UNION ALL " +
                    "SELECT a.estado, c.numero, c.tipo " +
                    "FROM EnvioAlSII a, DetalleEnvioAlSII b, NotaDV c " +
                    "WHERE a.id=b.nDoc AND b.idDocV=c.idDoc AND c.idLibro=" + idLibro
                    );
            // The first row whose status EnvioSii2.estaPendiente accepts stops the close and names
            // that document's type and number; the remaining rows are not examined.
            for (int i = 0; i < t.rowCount(); i++) {
                int estado = t.intAt(i, 0);
                if (EnvioSii2.estaPendiente(estado)) {
                    long nDoc = t.longAt(i, 1);
                    int tipo = t.intAt(i, 2);

                    throw new AppException("NO se cerrará el libro ya que hay al menos un documento con Envío o Aprobación PENDIENTE por parte del SII\n\n"
                            + "(" + DocumentType.nombreTipo(tipo) + " n° " + nDoc + ")");
                }
            }

            // The date check runs only once no send is pending, so a book with both problems
            // reports the pending send.
            checkFechasEnLibro(session, lv);

            DbHelper.execute(session, "UPDATE LibroV " +
                    "SET estado=" + 3 +
                    " WHERE id=" + idLibro);

            DbHelper.endRead(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Throws at the first FacturaV, FacturaCV, NotaDV or NotaCV row of this book whose
     * fechaEmision falls outside lv.anomes; for a book whose anomes ends in 05, a document dated
     * in month 6 aborts. The document number and client name are added to the message only when
     * these tables hold more than one row for the book.
     */
    static void checkFechasEnLibro(DbSession session, SalesBook lv)
            throws SQLException, AppException {
        DataTable t = DbHelper.queryTable(session,
                "SELECT numero, tipo, idCliente, fechaEmision " +
                "FROM FacturaV " +
                "WHERE idLibro=" + lv.id + " " +
                "UNION ALL " +
                "SELECT numero, tipo, idCliente, fechaEmision " +
                "FROM FacturaCV " +
                "WHERE idLibro=" + lv.id + " " +
                "UNION ALL " +
                "SELECT numero, tipo, idCliente, fechaEmision " +
                "FROM NotaDV " +
                "WHERE idLibro=" + lv.id + " " +
                "UNION ALL " +
                "SELECT numero, tipo, idCliente, fechaEmision " +
                "FROM NotaCV " +
                "WHERE idLibro=" + lv.id);
        for (int i = 0; i < t.rowCount(); i++) {
            DateValue fe = t.dateAt(i, 3);
            if (fe.anomes() != lv.anomes) {
                String msg = "No puede cerrar o declarar el Libro de " + lv.describir() + " "
                        + "ya que contiene un documento con Fecha de emisión " + fe;
                if (t.rowCount() > 1) {
                    long nDoc = t.longAt(i, 0);
                    int tipo = t.intAt(i, 1);
                    String razon = ClienteServicio.consultarNombre(session, t.intAt(i, 2));

                    msg += "\n\n"
                            + "(tal como la " + DocumentType.nombreDocumento(tipo)
                            + " N°" + nDoc + " del cliente " + razon + ")";
                }
                throw new AppException(msg);
            }
        }
    }

    /**
     * Reopens a book to estado 1 in one of three ways. With neither flag, the book must be in
     * estado 3 and only estado changes. With rectifica it must be in estado 2, and with reemplazo
     * in estado 5; passing both always fails, since estado cannot equal both. In those two cases
     * the current row is first copied into LibroReempV, where cancelRectificacion reads it back.
     */
    public void reopenLibro(DbSession session, int idLibro, boolean rectifica,
                            String codAutRec, boolean reemplazo)
            throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.require(session, 0);

            // On the rectifica path this sanitized value becomes the book's new codAutRec; the
            // other paths do not use it.
            codAutRec = Util.sanitize(codAutRec);

            SalesBook lv = readLibro(session, idLibro);
            if (lv == null) {
                throw new AppException("El libro indicado YA NO EXISTE");
            } else if (lv.idPC == 0) {
                throw new AppException("El 'libro' de DTEs no asignados no se puede reabrir, ni cerrar.");
            }
            int nuevoEstado;
            if (rectifica || reemplazo) {
                if ((rectifica && lv.estado != 2)
                        || (reemplazo && lv.estado != 5)) {
                    throw AppException.invalidState();
                }
                // The snapshot gets its own id from DbHelper.nextId and keeps the old
                // fechaEmision, anomes, estado, obs, idPC and codAutRec, with tipoLibro stored in
                // its tipo column. obs and codAutRec are bound to the two placeholders in that
                // order.
                int id = DbHelper.nextId(session, "LibroReempV");
                executeWithParams(session, "INSERT INTO LibroReempV " +
                        "(id, fechaEmision, tipo, anomes, estado, obs, idPC, codAutRec) " +
                        "VALUES (" +
                        id + ", " + lv.fechaEmision.toSqlDate() + ", " +
                        lv.tipoLibro + ", " + lv.anomes + ", " + lv.estado + ", ?, " +
                        lv.idPC + ", ?" +
                        ")", lv.obs, lv.codAutRec);

                // Rectifying sets tipoLibro to 1, which cancelRectificacion requires before it
                // will undo the change.
                if (rectifica) {
                    nuevoEstado = 1;
                    executeWithParams(session, "UPDATE LibroV " +
                            "SET tipoLibro=" + 1 + ", " +
                            "codAutRec=?, " +
                            "estado=" + nuevoEstado + " " +
                            "WHERE id=" + idLibro, codAutRec);
                } else {
                    nuevoEstado = 1;
                    DbHelper.execute(session, "UPDATE LibroV " +
                            "SET estado=" + nuevoEstado + " " +
                            "WHERE id=" + idLibro);
                }

                // Archive rows that pointed at the book are moved to the snapshot, detaching the
                // previous file from the reopened book. cancelRectificacion moves them back.
                DbHelper.execute(session, "UPDATE ArchivoLibro " +
                        "SET idLibroReempV=" + id + ", idLibroV=NULL " +
                        "WHERE idLibroV=" + idLibro);
            } else {
                if (lv.estado != 3) {
                    throw new AppException("El libro NO ESTÁ CERRADO");
                }
                nuevoEstado = 1;
                DbHelper.execute(session, "UPDATE LibroV SET estado=" + nuevoEstado
                        + " WHERE id=" + idLibro);
            }

            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Undoes a rectification. The book must exist with a non-zero idPC, have tipoLibro 1, and be
     * in estado 1 or 3. The snapshot's archive rows return to the book, the snapshot is deleted,
     * and its fechaEmision, tipoLibro, codAutRec and estado are restored. Every document listed in
     * the archived book XML must then still exist, and is moved back into this book.
     */
    public void cancelRectificacion(DbSession session, int idLibro) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.require(session, 0);

            SalesBook lv = readLibro(session, idLibro);
            if (lv == null || lv.idPC == 0) {
                throw new AppException("El libro indicado YA NO EXISTE");
            }
            if (lv.tipoLibro != 1) {
                throw new AppException("El libro no es un libro de RECTIFICACIÓN.");
            }
            if (lv.estado != 3
                    && lv.estado != 1) {
                throw new AppException("El libro (ya) no está en un estado en el cual se pueda cancelar la rectificación.");
            }

            // TOP 1 with ORDER BY id DESC selects the snapshot with the highest id among those
            // sharing this book's anomes.
            ResultSet rset = DbHelper.createStatement(session).executeQuery(
                    "SELECT TOP 1 * FROM LibroReempV " +
                    "WHERE anomes=" + lv.anomes + " " +
                    "ORDER BY id DESC");
            rset.next();
            int idReemp = rset.getInt("id");
            DateValue fechaEmision = DateValue.readFrom(rset, "fechaEmision");
            // The snapshot's tipo column holds the tipoLibro that reopenLibro copied, so it is
            // restored into tipoLibro.
            int tipoLibro = rset.getInt("tipo");
            int estado = rset.getInt("estado");
            String codAutRec = rset.getString("codAutRec");

            DbHelper.execute(session, "UPDATE ArchivoLibro " +
                    "SET idLibroV=" + idLibro + ", idLibroReempV=NULL " +
                    "WHERE idLibroReempV=" + idReemp);

            DbHelper.execute(session, "DELETE FROM LibroReempV WHERE id=" + idReemp);

            executeWithParams(session, "UPDATE LibroV " +
                    "SET fechaEmision=" + fechaEmision.toSqlDate() + ", " +
                    "tipoLibro=" + tipoLibro + ", " +
                    "codAutRec=?, " +
                    "estado=" + estado + " " +
                    "WHERE id=" + idLibro, codAutRec);

            // The archived book is parsed into an EnvioLibro whose details are DocumentoTributario
            // entries. Each entry is matched against the current sale table for its type.
            byte[] contents = ArchiveStore.loadLibroVenta(session, idLibro);
            EnvioLibro el = new EnvioLibro(session, contents, true, false, false);
            for (int i = 0; i < el.details.size(); i++) {
                DocumentoTributario dt = (DocumentoTributario) el.details.get(i);
                String className = DteImporter.getSaleDocName(dt.tipoDocumento);

                // Ordinary types are matched by numero and tipo; special types also by the client
                // id found from the RUT in the XML. In both branches a document absent from its
                // table aborts. A document now in another book is moved back, with this book's
                // idPC, only when that book's estado is 1; one already in this book is left as it
                // is.
                if (!DocumentType.esDocumentoEspecial(dt.tipoDocumento)) {
                    int idLibro2 = DbHelper.queryInt(session, "SELECT idLibro FROM " + className
                            + " WHERE numero=" + dt.numeroDocumento + " AND tipo=" + dt.tipoDocumento);
                    if (idLibro2 <= 0) {
                        throw new AppException("No se puede cancelar la rectificación porque documentos que estaban en este libro ya no están registrados\n"
                                + "Por ejemplo: " + DocumentType.nombreDocumento(dt.tipoDocumento) + " N°" + dt.numeroDocumento);
                    }
                    if (idLibro2 != idLibro) {
                        if (DbHelper.queryInt(session, "SELECT estado FROM LibroV WHERE id=" + idLibro2)
                                != 1) {
                            throw new AppException("No se puede cancelar la rectificación porque documentos que estaban en este libro ya no lo están\n"
                                    + "y tampoco se encuentran en un libro abierto.\n"
                                    + "Por ejemplo: " + DocumentType.nombreDocumento(dt.tipoDocumento) + " N°" + dt.numeroDocumento);
                        }
                        DbHelper.execute(session, "UPDATE " + className + " "
                                + "SET idLibro=" + idLibro + ", "
                                + "idPeriodoContable=" + lv.idPC + " "
                                + "WHERE numero=" + dt.numeroDocumento + " AND tipo=" + dt.tipoDocumento);
                    }
                } else {
                    int idCliente = ClienteServicio.buscarIdPorRut(session, dt.rutDocumento);
                    int idLibro2 = DbHelper.queryInt(session, "SELECT idLibro FROM " + className
                            + " WHERE numero=" + dt.numeroDocumento + " AND tipo=" + dt.tipoDocumento + " "
                            + "AND idCliente=" + idCliente + "");
                    if (idLibro2 <= 0) {
                        String razon = ClienteServicio.consultarNombre(session, idCliente);
                        throw new AppException("No se puede cancelar la rectificación porque documentos que estaban en este libro ya no están registrados\n"
                                + "Por ejemplo: " + DocumentType.nombreDocumento(dt.tipoDocumento) + " N°" + dt.numeroDocumento + " de " + razon);
                    }
                    if (idLibro2 != idLibro) {
                        if (DbHelper.queryInt(session, "SELECT estado FROM LibroV WHERE id=" + idLibro2)
                                != 1) {
                            String razon = ClienteServicio.consultarNombre(session, idCliente);
                            throw new AppException("No se puede cancelar la rectificación porque documentos que estaban en este libro ya no lo están\n"
                                    + "y tampoco se encuentran en un libro abierto.\n"
                                    + "Por ejemplo: " + DocumentType.nombreDocumento(dt.tipoDocumento) + " N°" + dt.numeroDocumento + " de " + razon);
                        }
                        DbHelper.execute(session, "UPDATE " + className + " "
                                + "SET idLibro=" + idLibro + ", "
                                + "idPeriodoContable=" + lv.idPC + " "
                                + "WHERE numero=" + dt.numeroDocumento + " AND tipo=" + dt.tipoDocumento + " "
                                + "AND idCliente=" + idCliente + "");
                    }
                }
            }

            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Builds the list of books for display. Only current revisions (nRevision=nRevisiones) appear,
     * in anomes order, and estado 4 rows are dropped unless mostrarAnulado is set.
     */
    public DataTable listLibros(DbSession session, boolean mostrarNoAsignado,
                                boolean mostrarAnulado)
            throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.require(session, 0);

            DataTable t = new DataTable();

            // The loop below reads column 0 as anomes and column 2 as estado, and writes the month
            // name, year and estado name into columns 0, 1 and 2; the literal 1 only holds the
            // year's place.
            String sql = "SELECT a.id, a.anomes, 1, estado "
                    + "FROM LibroV a "
                    + "WHERE a.nRevision=a.nRevisiones ";
            if (!mostrarAnulado) {
                sql += "AND estado<>4 ";
            }
            sql += "ORDER BY a.anomes";

            t.load(session, sql);
            t.indexBy(0, "id");
            // Book id 1 is either removed or shown as "No asignado" with blank year and estado.
            // After removeRow the index steps back, so the row that moved into place i is not
            // skipped.
            for (int i = 0; i < t.rowCount(); i++) {
                if (t.getInt(i, "id") == 1) {
                    if (!mostrarNoAsignado) {
                        t.removeRow(i);
                        i--;
                    } else {
                        t.setValue(i, 0, (Object) "No asignado");
                        t.setValue(i, 1, (Object) "");
                        t.setValue(i, 2, (Object) "");
                    }
                } else {
                    // For other rows the month name comes from DateFormatter.MONTHS indexed by
                    // month number, and the year from anomes / 100; an anomes ending in 03 shows
                    // MONTHS[3].
                    int anomes = t.intAt(i, 0);
                    t.setValue(i, 0, (Object) DateFormatter.MONTHS[anomes % 100]);
                    t.setValue(i, 1, Integer.valueOf(anomes / 100));
                    t.setValue(i, 2, (Object) SalesBook.estadoNombre(t.intAt(i, 2)));
                }
            }

            t.setHeaders(new String[]{
                        "Mes", "Año", "Estado"
                    });
            // Column 1, headed "Año", is hidden from view.
            t.hideColumns(new int[]{1});

            DbHelper.endRead(session);
            return t;
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Returns the id of any book for anomes, whatever its estado or revision. Only when none
     * exists is a new one created in estado 1 with the accounting period for that month and year.
     * Since the month then has no book, the duplicate check in insertLibro cannot fire.
     */
    static int ensureLibro(DbSession session, int anomes) throws SQLException, AppException {
        int id = DbHelper.queryInt(session, "SELECT id FROM LibroV WHERE anomes=" + anomes);
        if (id > 0) {
            return id;
        }
        SalesBook lv = new SalesBook();
        lv.estado = 1;
        lv.idPC = PeriodoContableDao.getIdPeriodoMesAno(session, anomes % 100, anomes / 100);
        lv.anomes = anomes;
        return insertLibro(session, lv);
    }

    /**
     * True as soon as FacturaV, FacturaCV, NotaCV, NotaDV or DocEspV has a row in the book. The ||
     * chain stops at the first match, so later tables are queried only when the earlier ones have
     * none.
     */
    static boolean hasDocumentos(DbSession session, int idLibro) throws SQLException {
        return DbHelper.exists(session, "SELECT idLibro FROM FacturaV WHERE idLibro=" + idLibro)
                || DbHelper.exists(session, "SELECT idLibro FROM FacturaCV WHERE idLibro=" + idLibro)
                || DbHelper.exists(session, "SELECT idLibro FROM NotaCV WHERE idLibro=" + idLibro)
                || DbHelper.exists(session, "SELECT idLibro FROM NotaDV WHERE idLibro=" + idLibro)
                || DbHelper.exists(session, "SELECT idLibro FROM DocEspV WHERE idLibro=" + idLibro);
    }

    /**
     * Gives a label for the LibroV row with this id: fixed text for id 1, otherwise "month name,
     * year" from its anomes, and an empty string when anomes is 0 or below.
     */
    static String describePeriodo(DbSession session, int idPeriodo) throws SQLException, AppException {
        if (idPeriodo == 1) {
            return "DTEs no asignados";
        }
        int anomes = DbHelper.queryInt(session, "SELECT anomes FROM LibroV WHERE id=" + idPeriodo);
        if (anomes > 0) {
            return DateFormatter.MONTHS[anomes % 100] + ", " + (anomes / 100);
        }
        return "";
    }

    /**
     * Returns the book, or null when the id is unknown, after the permission check.
     */
    public SalesBook getLibro(DbSession session, int id) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.require(session, 0);

            SalesBook lv = readLibro(session, id);

            DbHelper.endRead(session);
            return lv;
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Unlike readLibro, opens and ends its own read scope, so it can be called without one already
     * in place. Any error goes through handleError.
     */
    static SalesBook findLibro(DbSession session, int id) throws AppException, SQLException {
        try {
            DbHelper.beginRead(session);

            SalesBook lv = readLibro(session, id);

            DbHelper.endRead(session);
            return lv;
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Maps one LibroV row to a SalesBook, or returns null when the id is unknown. bookType is set
     * to 'V' for every row of this table.
     */
    static SalesBook readLibro(DbSession session, int id) throws SQLException {
        // Buscar en tabla LibroV
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rset = stmt.executeQuery("SELECT * FROM LibroV WHERE id=" + id);
        if (!rset.next()) {
            stmt.close();
            return null;
        }
        SalesBook lv = new SalesBook();
        lv.id = id;
        lv.bookType = 'V';
        lv.tipo = rset.getInt("tipo");
        lv.fechaEmision = DateValue.readFrom(rset, "fechaEmision");
        lv.anomes = rset.getInt("anomes");
        lv.estado = rset.getInt("estado");
        lv.obs = rset.getString("obs");
        lv.idPC = rset.getInt("idPC");
        lv.nRevision = rset.getInt("nRevision");
        lv.nRevisiones = rset.getInt("nRevisiones");
        lv.codAutRec = rset.getString("codAutRec");
        lv.tipoLibro = rset.getInt("tipoLibro");
        stmt.close();
        return lv;
    }

    /**
     * Returns the current revision of the month's book (nRevision equal to nRevisiones), or null
     * when none is found.
     */
    static SalesBook findLibroVigente(DbSession session, int anomes) throws SQLException {
        int id = DbHelper.queryInt(session, "SELECT id FROM LibroV "
                + "WHERE anomes=" + anomes + " AND nRevision=nRevisiones");
        if (id <= 0) {
            return null;
        }
        return readLibro(session, id);
    }

    /**
     * Same as findLibroVigente with anomes built from a date as year * 100 + month, so month 7 of
     * year Y gives Y * 100 + 7.
     */
    static SalesBook findLibroVigenteByFecha(DbSession session, DateValue fecha) throws SQLException {
        int id = DbHelper.queryInt(session, "SELECT id FROM LibroV "
                + "WHERE anomes=" + (fecha.year * 100 + fecha.mes) + " AND nRevision=nRevisiones");
        if (id <= 0) {
            return null;
        }
        return readLibro(session, id);
    }

    /**
     * Returns the archived XML bytes for the book as kept by ArchiveStore; nothing is generated
     * here.
     */
    public byte[] getLibroXml(DbSession session, int idLibro) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.require(session, 0);

            byte[] xml = ArchiveStore.loadLibroVenta(session, idLibro);

            DbHelper.endRead(session);
            return xml;
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Picks the book for a document dated fecha by passing that date's anomes to findNextLibroId.
     */
    static int getIdLibroForPeriodo(DbSession session, DateValue fecha)
            throws SQLException, AppException {
        return findNextLibroId(session, fecha.year * 100 + fecha.mes);
    }

    /**
     * Returns the id of a book for anomes, creating one in estado 1 with the month's accounting
     * period when none exists; the same outcome as ensureLibro.
     */
    static int ensureLibroId(DbSession session, int anomes) throws SQLException, AppException {
        int id = DbHelper.queryInt(session, "SELECT id FROM LibroV WHERE anomes=" + anomes);
        if (id <= 0) {
            SalesBook lv = new SalesBook();
            lv.estado = 1;
            lv.idPC = PeriodoContableDao.getIdPeriodoMesAno(session, anomes % 100, anomes / 100);
            lv.anomes = anomes;
            id = insertLibro(session, lv);
        }
        return id;
    }

    /**
     * Chooses a book for anomes: the earliest current-revision book in estado 1 at or after that
     * month, excluding book id 1. If none is open but a book for that exact month exists, returns
     * 1, the unassigned-DTE book. If the month has no book at all, creates one. With that month
     * closed and the next month open, the next month's id is returned; with no later open book, 1.
     */
    static int findNextLibroId(DbSession session, int anomes)
            throws SQLException, AppException {
        int id = DbHelper.queryInt(session, "SELECT TOP 1 id FROM LibroV WHERE anomes>=" + anomes + " AND estado=" + 1
                + " AND id<>1 AND nRevision=nRevisiones"
                + " ORDER BY anomes");
        if (id <= 0) {
            if (DbHelper.queryInt(session, "SELECT id FROM LibroV WHERE anomes=" + anomes) > 0) {
                return 1;
            }
            SalesBook lv = new SalesBook();
            lv.estado = 1;
            lv.idPC = PeriodoContableDao.getIdPeriodoMesAno(session, anomes % 100, anomes / 100);
            lv.anomes = anomes;
            id = insertLibro(session, lv);
        }
        return id;
    }

    /**
     * Creates a book for periodo's month in estado 1. The period's first day is compared with the month
     * starts 60 months back and 2 months ahead. A period starting exactly on either bound passes.
     */
    public int createLibro(DbSession session, MonthPeriod periodo) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.require(session, 0);

            DateValue limite;
            {
                // The day is forced to 1 so both limits are month starts; this upper one is the
                // first day two months after the current month.
                DateValue hoy = new DateValue();
                hoy.day = 1;
                limite = DateFormatter.addMonths(hoy, 2);
            }
            DateValue limite2;
            {
                // The lower limit is the first day of the month 60 months back.
                DateValue hoy = new DateValue();
                hoy.day = 1;
                limite2 = DateFormatter.addMonths(hoy, -60);
            }

            DateValue dv = periodo.rango().start;
            // compareTo below 0 means the period starts before the lower limit; above 0, after the
            // upper one.
            if (dv.compareTo(limite2) < 0) {
                throw new AppException("No puede crear un libro tan antiguo");
            }
            if (dv.compareTo(limite) > 0) {
                throw new AppException("Sólo puede crear libro hasta el mes siguiente al actual");
            }

            // idPC is not set here; insertLibro fills it from the month when tipo is 0 after
            // prepare(), and the id insertLibro assigns is what this method returns.
            SalesBook lv = new SalesBook();
            lv.fechaEmision = new DateValue();
            lv.anomes = periodo.year * 100 + periodo.month;
            lv.estado = 1;

            insertLibro(session, lv);

            DbHelper.commit(session);
            return lv.id;
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Refuses a second book for the same anomes unless every existing one is in estado 4 or 5. The
     * new id comes from DbHelper.nextId and is written back into lv.id for the caller.
     */
    static int insertLibro(DbSession session, SalesBook lv) throws SQLException, AppException {
        if (DbHelper.exists(session, "SELECT id FROM LibroV WHERE anomes=" + lv.anomes
                + " AND estado<>" + 4
                + " AND estado<>" + 5)) {
            throw new AppException("YA EXISTE un libro de ese mes y año.");
        }
        lv.id = DbHelper.nextId(session, "LibroV");

        lv.prepare();
        // When tipo is 0 after prepare(), idPC is looked up from the month and year, replacing any
        // value the caller set; otherwise the caller's idPC is written as given.
        if (lv.tipo == 0) {
            lv.idPC = PeriodoContableDao.getIdPeriodoMesAno(session,
                    lv.anomes % 100, lv.anomes / 100);
        }

        // obs is bound as a parameter, and idPC goes through SqlFormat.number.
        executeWithParams(session, "INSERT INTO LibroV (id, tipo, anomes, estado, obs, idPC) "
                + "VALUES (" + lv.id + ", " + lv.tipo + ", " + lv.anomes + ", " + lv.estado + ", ?, "
                + SqlFormat.number((long) lv.idPC) + ")", lv.obs);

        return lv.id;
    }

    /**
     * Deletes an empty book in estado 1. The checks run in order: the book exists, it is not id 1,
     * its estado is 1, and none of the five tables hasDocumentos inspects holds a document for it.
     * Then every send containing the book must have a status that EnvioSii2.esEliminable accepts.
     */
    public void deleteLibro(DbSession session, int idLibro) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.require(session, 0);

            SalesBook lv = readLibro(session, idLibro);
            if (lv == null) {
                throw new AppException("El Libro referenciado ya no existía.");
            } else if (lv.id == 1) {
                throw new AppException("No se puede eliminar el listado de DTEs no asignados.");
            } else if (lv.estado != 1) {
                throw new AppException("El Libro referenciado debe estar en estado 'En Ingreso' para poder eliminarlo.");
            } else if (hasDocumentos(session, lv.id)) {
                throw new AppException("El libro tiene asignado venta(s). No se puede eliminar.");
            }

            DataTable t = DbHelper.queryTable(session,
                    "SELECT a.estado "
                    + "FROM EnvioAlSII a, DetalleEnvioAlSII b "
                    + "WHERE a.id=b.nDoc AND b.idLibroV=" + idLibro);
            int estado;
            for (int i = 0; i < t.rowCount(); i++) {
                estado = t.intAt(i, 0);
                if (!EnvioSii2.esEliminable(estado)) {
                    throw new AppException("No se puede eliminar, a menos que no haya sido enviado al SII, o haya sido rechazado el mismo o todos sus envíos.");
                }
            }

            // Only the LibroV row itself is deleted here.
            DbHelper.execute(session, "DELETE FROM LibroV WHERE id=" + idLibro);

            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Builds the XML for one book: no period list, tipoLibro -1, no replaced books, and
     * rectification set whenever the book carries a non-empty codAutRec.
     */
    static Document buildEnvioLibro(DbSession session, SalesBook lv)
            throws Exception {
        return buildEnvioLibro(session, lv, new Vector(), -1, new Vector(),
                lv.codAutRec.length() > 0, lv.codAutRec);
    }

    /**
     * Builds and signs a LibroCompraVenta document holding EnvioLibro (Caratula, optional
     * ResumenPeriodo, one Detalle per document, TmstFirma) and then the Signature. With lv, the
     * book's documents are read; with lv null and one period in lvs, documents dated in that
     * month; otherwise the queries carry no filter. especial is true only when lv is null and lvs
     * does not hold exactly one period, or tipoLibro is not -1, or lvrs is not empty.
     */
    static Document buildEnvioLibro(DbSession session,
                                    SalesBook lv, Vector lvs, int tipoLibro,
                                    Vector lvrs, boolean rectifica,
                                    String codAutRec)
            throws Exception {
        DocumentRecord datosEmisor = CompanyInfoRepository.queryCompanyInfo(session);

        boolean especial = lv == null
                && (lvs.size() != 1
                || tipoLibro != -1
                || lvrs.size() != 0);

        // Declarar Document
        Element envio = new Element("EnvioLibro");

        Element e;
        
        Element caratula = new Element("Caratula");
        caratula.addContent(new Element("RutEmisorLibro").setText(Util.formatRut(datosEmisor.rut)));
        caratula.addContent(new Element("RutEnvia").setText(Util.formatRut(datosEmisor.rutEnvia)));
        // When lv is null, both remaining branches take PeriodoTributario from the first entry of
        // lvs, since lvs holding other than one entry makes especial true.
        if (lv != null) {
            caratula.addContent(new Element("PeriodoTributario").setText(lv.periodo().toPeriodoTributario()));
        } else if (lvs.size() == 1) {
            caratula.addContent(new Element("PeriodoTributario").setText(((MonthPeriod) lvs.get(0)).toPeriodoTributario()));
        } else if (especial) {
            caratula.addContent(new Element("PeriodoTributario").setText(((MonthPeriod) lvs.get(0)).toPeriodoTributario()));
        }
        caratula.addContent(new Element("FchResol").setText(datosEmisor.fechaResolucion.toXmlDate()));
        caratula.addContent(new Element("NroResol").setText(datosEmisor.feResolNumber + ""));
        caratula.addContent(new Element("TipoOperacion").setText("VENTA"));
        // TipoLibro is ESPECIAL when especial, otherwise RECTIFICA or MENSUAL by rectifica.
        // CodAutRec is added whenever rectifica is set, the especial case included.
        if (!especial) {
            if (rectifica) {
                caratula.addContent(new Element("TipoLibro").setText("RECTIFICA"));
            } else {
                caratula.addContent(new Element("TipoLibro").setText("MENSUAL"));
            }
        } else {
            caratula.addContent(new Element("TipoLibro").setText("ESPECIAL"));
        }
        caratula.addContent(new Element("TipoEnvio").setText("TOTAL"));
        if (rectifica) {
            caratula.addContent(new Element("CodAutRec").setText(codAutRec));
        }
        envio.addContent(caratula);

        // vetadas collects the Detalle elements in query order; they are added to envio only after
        // ResumenPeriodo, so the summaries come before the details.
        Vector vetadas = new Vector();
        int totalAnuladas = 0;
        int totalAnuladasPost = 0;
        int totalGuiasDespacho = 0;
        Vector detallesResumen = new Vector();
        long total = 0;

        // Iterar por cada Factura / Boleta / Liquidación Factura de ese mes
        Vector tiposImp = new Vector();
        Vector codImps = new Vector();
        Vector totImps = new Vector();
        DataTable t = new DataTable("Detalle");
        // cond is appended to every branch of the union; with neither a book nor a single period
        // it stays empty and every row of the six tables is read.
        String cond = "";
        if (lv != null) {
            cond += "AND a.idLibro=" + lv.id + " ";
        } else if (lvs.size() == 1) {
            cond += "AND fechaEmision>=" + ((MonthPeriod) lvs.get(0)).rango().start.toSqlDate()
                    + " AND fechaEmision<=" + ((MonthPeriod) lvs.get(0)).rango().end.toSqlDate() + " ";
        }
        // Each branch returns the same 21 columns read by position below: 0 number, 1 type, 2
        // date, 3 RUT, 4 name, 5 neto, 6 exento, 7 VAT rate, 8 iva, 9 monto, 10 the constant 0
        // read as indServicio, 11 idDoc, 12 anulada, 13 anuladaPost, 14 ivaFueraPlazo (NotaCV
        // only), 15 ivaPropio, 16 ivaTerceros, 17 imp18211 (DocEspV only), 18 ivaRet (FacturaCV
        // only), 19 creditoEC, 20 branch codigoSII. Columns a table lacks are filled with 0.
        String sql = "SELECT a.numero AS A_NUMERO, a.tipo AS A_TIPO, a.fechaEmision AS A_FECHA, a.RE_rut, a.RE_nombre, a.neto, a.exento, a.porcIva, a.iva, a.monto, 0, a.idDoc, a.anulada, a.anuladaPost, 0, a.ivaPropio, a.ivaTerceros, 0, 0, a.creditoEC, b.codigoSII "
                + "FROM FacturaV a, Sucursal b WHERE a.idSucursal=b.id " + " " + cond
                + "UNION ALL "
                + "SELECT numero AS A_NUMERO, tipo AS A_TIPO, fechaEmision AS A_FECHA, RE_rut, RE_nombre, neto, exento, porcIva, iva, monto, 0, "
                + "a.idDoc, a.anulada, a.anuladaPost, a.ivaFueraPlazo, a.ivaPropio, a.ivaTerceros, 0, 0, a.creditoEC, b.codigoSII "
                + "FROM NotaCV a, Sucursal b WHERE a.idSucursal=b.id " + cond
                + "UNION ALL "
                + "SELECT a.numero AS A_NUMERO, a.tipo AS A_TIPO, a.fechaEmision AS A_FECHA, a.RE_rut, a.RE_nombre, a.neto, a.exento, a.porcIva, a.iva, a.monto, 0, "
                + "a.idDoc, a.anulada, a.anuladaPost, 0, a.ivaPropio, a.ivaTerceros, 0, 0, a.creditoEC, b.codigoSII "
                + "FROM NotaDV a, Sucursal b WHERE a.idSucursal=b.id " + cond
                + "UNION ALL "
                + "SELECT a.numero AS A_NUMERO, a.tipo AS A_TIPO, a.fechaEmision AS A_FECHA, c.rut, c.nombre, a.neto, a.exento, a.porcIva, a.iva, a.monto, 0, "
                + "a.idDoc, 0, 0, 0, a.ivaPropio, a.ivaTerceros, a.imp18211, 0, 0, b.codigoSII "
                + "FROM DocEspV a, Sucursal b, Cliente c WHERE b.id=1 AND a.idCliente=c.id " + cond
                + "UNION ALL "
                + "SELECT a.numero AS A_NUMERO, a.tipo AS A_TIPO, a.fechaEmision AS A_FECHA, c.rut, c.nombre, a.neto, a.exento, a.porcIva, a.iva, a.monto, 0, "
                + "a.idDoc, 0, 0, 0, 0, 0, 0, a.ivaRet, 0, b.codigoSII "
                + "FROM FacturaCV a, Sucursal b, Cliente c WHERE a.idSucursal=b.id AND a.idCliente=c.id " + cond
                + "UNION ALL "
                + "SELECT a.numero AS A_NUMERO, a.tipo AS A_TIPO, a.fechaEmision AS A_FECHA, a.RE_rut, a.RE_nombre, a.neto, a.exento, a.porcIva, a.iva, a.monto, 0, "
                + "a.idDoc, a.anulada, a.anuladaPost, 0, a.ivaPropio, a.ivaTerceros, 0, 0, 0, b.codigoSII "
                + "FROM LiqFacturaV a, Sucursal b WHERE a.idSucursal=b.id " + cond;
        // Sorting by type, then number, groups each type's rows, so detallesResumen, filled in
        // first-seen order, lists the types in ascending order.
        t.load(session, sql + "ORDER BY A_TIPO, A_NUMERO");
        for (int i = 0; i < t.rowCount(); i++) {
            long nDoc = t.longAt(i, 0);
            int tipoDoc = t.intAt(i, 1);
            DateValue fechaEmision = t.dateAt(i, 2);
            String rutCliente = t.valueAt(i, 3) + "";
            String razonSocial = t.valueAt(i, 4) + "";
            long neto = t.longAt(i, 5);
            long exento = t.longAt(i, 6);
            BigDecimal porcIva = t.decimalAt(i, 7);
            long iva = t.longAt(i, 8);
            long monto = t.longAt(i, 9);
            int indServicio = t.intAt(i, 10);
            int idDoc = t.intAt(i, 11);

            // Documentos enviados al SII y no aceptados quedan fuera del libro
            if (!DocumentType.esDocumentoEspecial(tipoDoc)) {
                if (!DbHelper.exists(session, "SELECT idDocV FROM DetalleEnvioAlSII "
                        + "WHERE idDocV=" + idDoc + " AND aceptado=1")) {
                    if (DbHelper.exists(session, "SELECT idDocV FROM DetalleEnvioAlSII "
                            + "WHERE idDocV=" + idDoc)) {
                        t.removeRow(i);
                        i--;
                        continue;
                    }
                }
            }

            int anulada = t.intAt(i, 12);
            int anuladaPost = t.intAt(i, 13);
            long ivaFueraPlazo = t.longAt(i, 14);
            long ivaPropio = t.longAt(i, 15);
            long ivaTerceros = t.longAt(i, 16);
            long ley18211 = t.longAt(i, 17);
            long ivaRetenido = t.longAt(i, 18);
            long ivaRetenidoTotal = 0;
            long ivaRetenidoParcial = 0;
            long ivaNoRetenido = 0;
            // For special types the retained VAT is reported as total when it equals iva and as
            // partial otherwise, and the rest counts as not retained. iva 190 with 190 retained
            // gives total 190 and 0 not retained; with 100 retained it gives partial 100 and 90
            // not retained.
            if (DocumentType.esDocumentoEspecial(tipoDoc)) {
                if (ivaRetenido == iva) {
                    ivaRetenidoTotal = ivaRetenido;
                } else {
                    ivaRetenidoParcial = ivaRetenido;
                }
                ivaNoRetenido = iva - ivaRetenido;
            }
            long creditoEC = t.longAt(i, 19);
            String codigoSucursalSII = t.valueAt(i, 20) + "";

            if (DocumentType.esNotaCredito(tipoDoc) || DocumentType.esLiquidacion(tipoDoc) || DocumentType.esNotaCreditoExportacion(tipoDoc)) {
                total -= monto;
            } else {
                total += monto;
            }

            if (anuladaPost == 1) {
                totalAnuladasPost++;
            } else if (anulada == 1) {
                totalAnuladas++;
            } else if (indServicio == GuiaDespacho.TIPO_VENTA) {
                totalGuiasDespacho++;
            }
            // Per-type totals are created the first time a type is seen. Annulled documents still
            // add to cantidad and to every amount, and to nulas as well.
            DocumentTypeTotals dt = DocumentTypeTotals.findByTipo(detallesResumen, tipoDoc);
            if (dt == null) {
                dt = new DocumentTypeTotals(tipoDoc);
                detallesResumen.add(dt);
            }
            dt.total += monto;
            dt.neto += neto;
            dt.exento += exento;
            dt.cantidad++;
            if (anulada == 1) {
                dt.nulas++;
            }
            dt.iva += iva;
            dt.ivaFueraPlazo += ivaFueraPlazo;
            dt.ley18211 += ley18211;
            dt.ivaRetenidoTotal += ivaRetenidoTotal;
            dt.ivaRetenidoParcial += ivaRetenidoParcial;
            dt.ivaNoRetenido += ivaNoRetenido;
            dt.creditoEC += creditoEC;

            Element egiro = new Element("Detalle");

            egiro.addContent(new Element("TpoDoc").setText(tipoDoc + ""));
            // An annulled document's Detalle carries only TpoDoc, NroDoc and Anulado "A". continue
            // skips amounts, taxes and liquidations for it, though its figures were already added
            // to the type totals above.
            if (anulada == 1) {
                egiro.addContent(new Element("NroDoc").setText(nDoc + ""));
                egiro.addContent(new Element("Anulado").setText("A"));
                vetadas.add(egiro);
                continue;
            }

            egiro.addContent(new Element("NroDoc").setText(nDoc + ""));
            egiro.addContent(new Element("TasaImp").setText(Util.formatDecimal(porcIva)));
            if (indServicio > 0) {
                egiro.addContent(new Element("IndServicio").setText(indServicio + ""));
            }
            egiro.addContent(new Element("FchDoc").setText(fechaEmision.toXmlDate()));
            // CdgSIISucur is written only for a branch code of 8 or 9 characters; a null code
            // turns into the four-character text "null" through string concatenation and is left
            // out.
            if (codigoSucursalSII.length() == 8 || codigoSucursalSII.length() == 9) {
                egiro.addContent(new Element("CdgSIISucur").setText(codigoSucursalSII));
            }
            egiro.addContent(new Element("RUTDoc").setText(Util.formatRut(rutCliente)));
            // The name passes through Util.truncate with a limit of 50 before it is written.
            egiro.addContent(new Element("RznSoc").setText(Util.truncate(razonSocial, 50)));

            // Only the first stored reference of such a credit note is written, as TpoDocRef and
            // FolioDocRef.
            if (DocumentType.esNotaCredito(tipoDoc) && indServicio == TaxDocument.INDICADOR_ESPECIAL) {
                Vector v = DteImporter.loadDocReferences(session, new DocumentRef(idDoc, nDoc, tipoDoc));
                if (v.size() > 0) {
                    Referencia ref = (Referencia) v.get(0);
                    egiro.addContent(new Element("TpoDocRef").setText("" + ref.tipoDoc));
                    egiro.addContent(new Element("FolioDocRef").setText("" + ref.folio));
                }
            }

            egiro.addContent(new Element("MntExe").setText(exento + ""));
            egiro.addContent(new Element("MntNeto").setText(neto + ""));
            egiro.addContent(new Element("MntIVA").setText(iva + ""));
            // IVAFueraPlazo appears only on credit notes with a positive value, and only the
            // NotaCV branch supplies a non-zero column for it.
            if (DocumentType.esNotaCredito(tipoDoc) && ivaFueraPlazo > 0) {
                egiro.addContent(new Element("IVAFueraPlazo").setText(ivaFueraPlazo + ""));
            }

            if (ley18211 > 0) {
                egiro.addContent(new Element("Ley18211").setText(ley18211 + ""));
            }

            // Other taxes come from the table matching the document class; types that match none
            // of the four checks get no OtrosImp. Rows are grouped by code and rate, so one code
            // at two rates gives two OtrosImp elements.
            DataTable t2 = null;
            if (DocumentType.esFactura(tipoDoc)) {
                t2 = DbHelper.queryTable(session, "SELECT codigoSII, porcentaje, SUM(monto) "
                        + "FROM ImpDocFV "
                        + "WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc + " "
                        + " GROUP BY codigoSII, porcentaje");
            } else if (DocumentType.esNotaCredito(tipoDoc)) {
                t2 = DbHelper.queryTable(session, "SELECT codigoSII, porcentaje, SUM(monto) "
                        + "FROM ImpDocNCV "
                        + "WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc + " "
                        + " GROUP BY codigoSII, porcentaje");
            } else if (DocumentType.esNotaDebito(tipoDoc)) {
                t2 = DbHelper.queryTable(session, "SELECT codigoSII, porcentaje, SUM(monto) "
                        + "FROM ImpDocNDV "
                        + "WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc + " "
                        + " GROUP BY codigoSII, porcentaje");
            } else if (DocumentType.esLiquidacion(tipoDoc)) {
                t2 = DbHelper.queryTable(session, "SELECT codigoSII, porcentaje, SUM(monto) "
                        + "FROM ImpDocLFV "
                        + "WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc + " "
                        + " GROUP BY codigoSII, porcentaje");
            }
            if (t2 != null) {
                for (int j = 0; j < t2.rowCount(); j++) {
                    String codigoSII;
                    BigDecimal porcentaje;
                    BigDecimal montoImp;

                    codigoSII = t2.valueAt(j, 0) + "";
                    porcentaje = t2.decimalAt(j, 1);
                    montoImp = t2.decimalAt(j, 2);

                    e = new Element("OtrosImp");
                    e.addContent(new Element("CodImp").setText(codigoSII));
                    // The rate's comma is replaced by a dot, while MntImp is written as
                    // formatDecimal returns it.
                    e.addContent(new Element("TasaImp").setText(Util.formatDecimal(porcentaje).replace(",", ".")));
                    e.addContent(new Element("MntImp").setText(Util.formatDecimal(montoImp)));
                    egiro.addContent(e);

                    // Totals merge on type and code alone, ignoring the rate and the letter case
                    // of the code: amounts 50 and 30 for one code at two rates give one total of
                    // 80. montoImp.longValue() drops any fractional part before summing.
                    boolean found = false;
                    for (int k = 0; k < codImps.size(); k++) {
                        if (((String) codImps.get(k)).equalsIgnoreCase(codigoSII)
                                && tipoDoc == ((Integer) tiposImp.get(k)).intValue()) {
                            totImps.set(k, ((Long) totImps.get(k)).longValue() + montoImp.longValue());
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        tiposImp.add(tipoDoc);
                        codImps.add(codigoSII);
                        totImps.add(montoImp.longValue());
                    }
                }
            }

            if (DocumentType.esDocumentoEspecial(tipoDoc)) {
                // Each special document gets exactly one retention element: IVARetTotal when the
                // total retention is positive, otherwise IVARetParcial, which may be 0.
                if (ivaRetenidoTotal > 0) {
                    egiro.addContent(new Element("IVARetTotal").setText(ivaRetenidoTotal + ""));
                } else {
                    egiro.addContent(new Element("IVARetParcial").setText(ivaRetenidoParcial + ""));
                }
            }

            if (creditoEC != 0) {
                egiro.addContent(new Element("CredEC").setText(creditoEC + ""));
            }

            if (DocumentType.esLiquidacion(tipoDoc)) {
                // Cargar liquidaciones
                DataTable t3 = DbHelper.queryTable(session, "SELECT netoD, exentoD, ivaPropio "
                        + "FROM LiqFacturaV "
                        + "WHERE numero=" + nDoc + " AND tipo=" + tipoDoc);
                // Commission values are the negated netoD, exentoD and ivaPropio of the first
                // LiqFacturaV row with this number and type, so netoD 1000 becomes ValComNeto
                // -1000. The same negated values feed the type totals written as TotLiquidaciones.
                long vcn = -t3.longAt(0, 0);
                long vce = -t3.longAt(0, 1);
                long vci = -t3.longAt(0, 2);

                e = new Element("Liquidaciones");
                e.addContent(new Element("RutEmisor").setText(Util.formatRut(datosEmisor.rut)));
                e.addContent(new Element("ValComNeto").setText(vcn + ""));
                e.addContent(new Element("ValComExe").setText(vce + ""));
                e.addContent(new Element("ValComIVA").setText(vci + ""));
                egiro.addContent(e);

                dt.comisionNeto += vcn;
                dt.comisionExento += vce;
                dt.comisionIva += vci;
            }

            // MntTotal follows the optional elements above, and IVANoRetenido follows it for
            // special types; moving these appends changes the element order in the output.
            egiro.addContent(new Element("MntTotal").setText(monto + ""));

            if (DocumentType.esDocumentoEspecial(tipoDoc)) {
                egiro.addContent(new Element("IVANoRetenido").setText(ivaNoRetenido + ""));
            }

            vetadas.add(egiro);
        }

        // Cargar resumenes
        Element resumenPeriodo = new Element("ResumenPeriodo");
        // Writes one TotalesPeriodo for each type seen in the detail rows, using the counts and
        // sums gathered in the loop above.
        for (int i = 0; i < detallesResumen.size(); i++) {
            DocumentTypeTotals dt = (DocumentTypeTotals) detallesResumen.get(i);
            int tipoDoc = dt.tipo;
            long totalRes = dt.total;
            long neto = dt.neto;
            long exento = dt.exento;
            long iva = dt.iva;
            long ivaFueraPlazo = dt.ivaFueraPlazo;
            long ley18211 = dt.ley18211;
            int cuantas = dt.cantidad;
            int cuantasAnu = dt.nulas;

            Element erec = new Element("TotalesPeriodo");
            erec.addContent(new Element("TpoDoc").setText(tipoDoc + ""));
            erec.addContent(new Element("TotDoc").setText(cuantas + ""));
            // TotAnulado is written only when at least one document of the type was annulled.
            if (cuantasAnu > 0) {
                erec.addContent(new Element("TotAnulado").setText(cuantasAnu + ""));
            }
            erec.addContent(new Element("TotMntExe").setText(exento + ""));
            erec.addContent(new Element("TotMntNeto").setText(neto + ""));
            erec.addContent(new Element("TotMntIVA").setText(iva + ""));
            // Every credit-note type gets TotIVAFueraPlazo, even when it is 0, unlike the detail
            // element, which needs a positive amount.
            if (DocumentType.esNotaCredito(tipoDoc)) {
                erec.addContent(new Element("TotIVAFueraPlazo").setText(ivaFueraPlazo + ""));
            }
            if (ley18211 > 0) {
                erec.addContent(new Element("TotLey18211").setText(ley18211 + ""));
            }
            // Adds one TotOtrosImp for each tax code recorded under this type, carrying the summed
            // amount.
            for (int j = 0; j < codImps.size(); j++) {
                if (tipoDoc == ((Integer) tiposImp.get(j)).intValue()) {
                    e = new Element("TotOtrosImp");
                    e.addContent(new Element("CodImp").setText((String) codImps.get(j) + ""));
                    e.addContent(new Element("TotMntImp").setText(totImps.get(j) + ""));
                    erec.addContent(e);
                }
            }
            if (DocumentType.esDocumentoEspecial(tipoDoc)) {
                erec.addContent(new Element("TotIVARetTotal").setText("" + dt.ivaRetenidoTotal));
                erec.addContent(new Element("TotIVARetParcial").setText("" + dt.ivaRetenidoParcial));
            }

            long totCredEc = dt.creditoEC;
            long totDepEnv = 0;
            // TotCredEC is written only when the summed credit is positive.
            if (totCredEc > 0) {
                erec.addContent(new Element("TotCredEC").setText(totCredEc + ""));
            }
            if (totDepEnv > 0) {
                erec.addContent(new Element("TotDepEnvase").setText(totDepEnv + ""));
            }

            if (DocumentType.esLiquidacion(dt.tipo)) {
                e = new Element("TotLiquidaciones");
                e.addContent(new Element("TotValComNeto").setText(dt.comisionNeto + ""));
                e.addContent(new Element("TotValComExe").setText(dt.comisionExento + ""));
                e.addContent(new Element("TotValComIVA").setText(dt.comisionIva + ""));
                erec.addContent(e);
            }

            erec.addContent(new Element("TotMntTotal").setText(totalRes + ""));

            if (DocumentType.esDocumentoEspecial(tipoDoc)) {
                erec.addContent(new Element("TotIVANoRetenido").setText(dt.ivaNoRetenido + ""));
            }

            resumenPeriodo.addContent(erec);
        }

        // Agregar resumenes de fin de mes (incluye boletas)
        Vector dts = lv != null ? loadResumenes(session, lv.id) : new Vector();
        for (int i = 0; i < dts.size(); i++) {
            DocumentTypeTotals dt = (DocumentTypeTotals) dts.get(i);
            int tipoDoc = dt.tipo;
            long totalRes = dt.total;
            if (totalRes == 0) {
                continue;
            }
            long neto = dt.neto;
            long exento = dt.exento;
            long iva = dt.iva;
            int cuantas = dt.cantidad;
            int cuantasAnu = dt.nulas;

            Element erec = new Element("TotalesPeriodo");
            erec.addContent(new Element("TpoDoc").setText(tipoDoc + ""));
            erec.addContent(new Element("TotDoc").setText(cuantas + ""));
            if (cuantasAnu > 0) {
                erec.addContent(new Element("TotAnulado").setText(cuantasAnu + ""));
            }
            erec.addContent(new Element("TotMntExe").setText(exento + ""));
            erec.addContent(new Element("TotMntNeto").setText(neto + ""));
            erec.addContent(new Element("TotMntIVA").setText(iva + ""));

            long totCredEc = 0;
            long totDepEnv = 0;
            if (totCredEc > 0) {
                erec.addContent(new Element("TotCredEC").setText(totCredEc + ""));
            }
            if (totDepEnv > 0) {
                erec.addContent(new Element("TotDepEnvase").setText(totDepEnv + ""));
            }

            erec.addContent(new Element("TotMntTotal").setText(totalRes + ""));

            resumenPeriodo.addContent(erec);
        }

        // ResumenPeriodo is left out when neither loop added a TotalesPeriodo.
        if (!resumenPeriodo.getChildren().isEmpty()) {
            envio.addContent(resumenPeriodo);
        }

        for (int i = 0; i < vetadas.size(); i++) {
            e = (Element) vetadas.get(i);
            envio.addContent(e);
        }

        // Crear firma
        envio.setAttribute("ID", "libro");
        Timestamp tmstFirma = new Timestamp();
        envio.addContent(new Element("TmstFirma").setText(tmstFirma.format()));
        XmlReader.applyNamespace(envio, Namespace.getNamespace("http://www.sii.cl/SiiDte"), new Vector());
        Namespace xsiNsp = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        envio.addNamespaceDeclaration(xsiNsp);
        // The canonical bytes are parsed as ISO-8859-1 only to clone the root's Signature child.
        // The clone's DigestValue and SignatureValue are then overwritten with the values from
        // signatureValues.
        byte[] bb = UtilXMLExtra.canonicalBytes(session.companyRut, envio, Namespace.NO_NAMESPACE, "libro");
        Document doc = XmlReader.parse(new String(bb, "ISO-8859-1"), "ISO-8859-1");
        Element firm = (Element) XmlReader.childElement(doc.getRootElement(), "Signature").clone();
        SignatureData sv = UtilXMLExtra.signatureValues(session.companyRut, envio, Namespace.NO_NAMESPACE, "libro");
        Element dv = XmlReader.childElement(firm, "DigestValue");
        Element sv2 = XmlReader.childElement(firm, "SignatureValue");
        dv.setText(sv.digestValue);
        sv2.setText(sv.signatureValue);

        // Construir raíz LibroCompraVenta
        Element root = new Element("LibroCompraVenta");
        root.setAttribute("version", "1.0");
        root.addContent(envio);
        root.addContent(firm);

        doc = new Document();
        doc.setRootElement(root);

        root.addNamespaceDeclaration(xsiNsp);
        XmlReader.applyNamespace(root, Namespace.getNamespace("http://www.sii.cl/SiiDte"), Util.singletonVector("Signature"));
        root.setAttribute("schemaLocation", "http://www.sii.cl/SiiDte LibroCV_v10.xsd", xsiNsp);

        return doc;
    }

    /**
     * Runs one update, binding values as strings to the ? placeholders in order. The
     * PreparedStatement comes from the connection of a Statement made by DbHelper for this
     * session. The finally blocks close the prepared statement and then the Statement, even when
     * the update throws.
     */
    private static void executeWithParams(DbSession session, String sql, String... values) throws SQLException {
        Statement stmt = DbHelper.createStatement(session);
        try {
            PreparedStatement ps = stmt.getConnection().prepareStatement(sql);
            try {
                for (int i = 0; i < values.length; i++) {
                    ps.setString(i + 1, values[i]);
                }
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * Binds parameters the same way as executeWithParams but runs a query, returning the first
     * column of the first row, or -1 when there is none. The result set is closed with the
     * prepared statement, as JDBC closes a statement's result set when the statement closes.
     */
    private static int queryIntWithParams(DbSession session, String sql, String... values) throws SQLException {
        Statement stmt = DbHelper.createStatement(session);
        try {
            PreparedStatement ps = stmt.getConnection().prepareStatement(sql);
            try {
                for (int i = 0; i < values.length; i++) {
                    ps.setString(i + 1, values[i]);
                }
                ResultSet rset = ps.executeQuery();
                return rset.next() ? rset.getInt(1) : -1;
            } finally {
                ps.close();
            }
        } finally {
            stmt.close();
        }
    }

}
