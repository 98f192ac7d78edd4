/*
 * Manages the monthly sales books of boletas kept in LibroBol as they move through their states:
 * books are created in entry (1), closed to 3, declared as 6 with XML built by buildBookDocument,
 * and reopened or rectified back to 1. Rectifying copies the sent state into a LibroReempBol row,
 * and cancelRectification restores it from there. The public methods that do work open a read,
 * read-only or write section on the given DbSession, check permission 0, run their checks and
 * updates, close the section, and rethrow any failure through DbHelper.wrap. Static helpers load,
 * find and insert books for other server classes. The book with id 1 is the pool of documents not
 * assigned to any month.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.EnvioSii2;
import facturacion.ent.PeriodTotals;
import facturacion.ent.RateGroup;
import facturacion.ent.SalesBook;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.MonthPeriod;
import reutil.Permisos;
import reutil.SignatureData;
import reutil.Timestamp;
import reutil.Util;
import reutil.UtilXMLExtra;
import reutil.XmlReader;

/**
 * Ciclo de vida del libro de boletas:
 * creación, cierre, reapertura/rectificación, declaración al SII,
 * asignación de boletas, listado y eliminación.
 */
public class LibroBoletaService {

    /** Does nothing. */
    public void reset(DbSession db2, int id) throws AppException {
    }

    /**
     * Finds the state of the book holding the document by joining that document type's sale table
     * to LibroBol. A result of zero or less passes, as do states 1 (in entry) and 4. Any other
     * state, e.g. 3 once closed, blocks the deletion.
     */
    static void checkDocumentDeletable(DbSession db, DocumentRef docRef) throws AppException, SQLException {
        String descDoc = DteImporter.getSaleDocName(docRef.tipo);
        int estado = DbHelper.queryInt(db, "SELECT b.estado FROM " + descDoc + " a, LibroBol b WHERE a.idLibroBol=b.id AND a.idDoc=" + docRef.idDoc);

        if (estado > 0 && estado != 1 && estado != 4)
            throw new AppException("No puede eliminar el documento pues figura en libro de boletas cerrado");
    }

    /**
     * Set the authorization code for a rectified book yet to be sent.
     */

    public void setAuthCode(DbSession db2, int id, String codAut) throws AppException {
        // Only books in entry (1) or closed (3) that already carry a rectification code may take a
        // new one. The code is escaped for the SQL literal before any check runs.
        try {
            DbSession db = db2;
            DbHelper.beginRead(db);
            Permisos.check(db, 0);

            // normalize
            String codAutEscapado = Util.escapeSql(codAut);

            SalesBook book = loadBook(db, id);

            if (book == null) {
                throw new AppException("El libro indicado YA NO EXISTE");
            }

            // check state
            if (book.estado != 1 && book.estado != 3) {
                throw new AppException("No es posible modificar el código de autorización pues el libro está en estado " + SalesBook.stateName(book.estado));
            }

            // check type of book
            if (book.codAutRec.length() == 0) {
                throw new AppException("No es posible modificar el código de autorización pues el libro no es de tipo RECTIFICA");
            }

            // save
            DbHelper.execute(db, "UPDATE LibroBol SET codAutRec='" + codAutEscapado + "' WHERE id=" + id);
            DbHelper.endRead(db);
        } catch (Exception ex) {
            throw DbHelper.wrap(db2, ex);
        }
    }

    /**
     * Declares an specific book before the SII. The declaring date was
     * not chosen by the user but is always today.
     */
    public void declareBook(DbSession db2, int id) throws AppException {
        try {
            DbSession db = db2;
            DbHelper.beginWrite(db);
            Permisos.check(db, 0);
            SalesBook book = loadBook(db, id);

            if (book == null) {
                throw new AppException("El libro indicado YA NO EXISTE");
            }

            // Only closed books (state 3) can be declared. State 6 is what this method writes
            // next.
            if (book.estado != 3) {
                throw new AppException("Sólo es posible declarar libros CERRADOS");
            }

            // The date becomes today and the state 6 before the send. sendBoleta receives the book
            // object loaded above, which still holds the previous date and state 3.
            DbHelper.execute(db, "UPDATE LibroBol SET fechaEmision=" + new DateValue().toSql() + ", estado=6 WHERE id=" + id);
            SiiSender.sendBoleta(db, book);
            // endWrite is reached only when the send returns normally. Any exception goes to the
            // catch and DbHelper.wrap.
            DbHelper.endWrite(db);
        } catch (Exception ex) {
            throw DbHelper.wrap(db2, ex);
        }
    }

    /**
     * Moves specific documents to the given book.
     */
    public void assignDocuments(DbSession db2, Vector docs, int bookId) throws AppException {
        try {
            DbSession db = db2;
            DbHelper.beginWrite(db);
            Permisos.check(db, 0);
            SalesBook target = loadBook(db, bookId);

            if (target == null) {
                throw new AppException("El libro destino indicado YA NO EXISTE");
            }

            // The unassigned pool (id 1) accepts documents whatever its state. Any other target
            // must be in entry.
            if (target.id != 1 && target.estado != 1) {
                throw new AppException("El libro destino NO se encuentra EN INGRESO");
            }

            for (int i = 0; i < docs.size(); i++) {
                // Each element of docs is cast to Integer as a document id. An element of another
                // type fails the cast and ends the call.
                int docId = (Integer) docs.get(i);
                DocumentRef docRef = DteImporter.loadSalesDocument(db, docId);

                // Unknown ids, unsupported types and types that cannot be booked abort the whole
                // call with an invalid-request error.
                if (docRef == null || !DocumentType.isSupported(docRef.tipo) || !DocumentType.isBookable(docRef.tipo)) {
                    throw AppException.invalid();
                }

                String descDoc = DteImporter.getSaleDocName(docRef.tipo);
                // The document's current book is read from the sale table for its type, whose name
                // is chosen by the type.
                int idOrigen = DbHelper.queryInt(db, "SELECT idLibroBol FROM " + descDoc + " WHERE idDoc=" + docId);
                SalesBook origin = loadBook(db, idOrigen);

                // Moving a document out is allowed only from the pool or from an open book, so a
                // closed or sent book never loses a document here.
                if (origin.id != 1 && origin.estado != 1) {
                    throw new AppException("El libro origen NO se encuentra EN INGRESO, ni es el libro auxiliar. No puede quitarle un documento.");
                }

                // Documents are moved one at a time. A failure on a later document stops the loop
                // after the earlier updates have already run in this write section.
                DbHelper.execute(db, "UPDATE " + descDoc + " SET idLibroBol=" + bookId + " WHERE idDoc=" + docId);
            }

            DbHelper.endWrite(db);
        } catch (Exception ex) {
            throw DbHelper.wrap(db2, ex);
        }
    }

    /**
     * Marks a single book as closed.
     */
    public void closeBook(DbSession db2, int id) throws AppException {
        try {
            DbSession db = db2;
            DbHelper.beginRead(db);
            Permisos.check(db, 0);
            SalesBook book = loadBook(db, id);

            if (book == null) {
                throw new AppException("El libro indicado YA NO EXISTE");
            }

            // The checks go from specific to general so the message says why: already closed (3),
            // then closed and sent (2), then any other state besides in entry.
            if (book.estado == 3) {
                throw new AppException("El libro ya estaba cerrado");
            }

            if (book.estado == 2) {
                throw new AppException("El libro YA FUE CERRADO y ENVIADO");
            }

            if (book.estado != 1) {
                throw new AppException("El libro no se encuentra en ingreso. No se puede cerrar.");
            }

            // Only the transition from 1 to 3 is made here, and the book's contents are not
            // examined.
            DbHelper.execute(db, "UPDATE LibroBol SET estado=3 " +
                    "WHERE id=" + id);
            DbHelper.endRead(db);
        } catch (Exception ex) {
            throw DbHelper.wrap(db2, ex);
        }
    }

    /**
     * Sets the book state to "in entry" state. This can be used in one
     * of three ways:
     * 1. To create a rectification
     * 2. To cancel a rectification
     * 3. To reopen a simple book (not rectified)
     *
     * A book with state "sent" can be used to create a rectification,
     * a book with state "cancelled" can be used to cancel the rectification.
     * Otherwise we have a simple rectification.
     */
    public void setRectification(DbSession db2, int id, boolean fromSent, String codAut, boolean fromCancelled) throws AppException {
        try {
            DbSession db = db2;
            DbHelper.beginWrite(db);
            Permisos.check(db, 0);
            // Normalize authcode
            String codAutEscapado = Util.escapeSql(codAut);

            // Get book
            SalesBook book = loadBook(db, id);
            if (book == null) {
                throw new AppException("El libro indicado YA NO EXISTE");
            }

            // With fromSent the book must be sent (state 2), and with fromCancelled it must be in
            // state 5. If both flags are true the check always fails, because one book cannot hold
            // both states.
            if (fromSent || fromCancelled) {
                if ((fromSent && book.estado != 2) || (fromCancelled && book.estado != 5)) {
                    throw AppException.invalid();
                }

                // Create new entry for this record of book to be retification
                int reempId = DbHelper.nextId(db, "LibroReempBol");
                DbHelper.execute(db, "INSERT INTO LibroReempBol (id, fechaEmision, tipo, anomes, estado, obs, idPC, codAutRec) VALUES (" +
                        reempId + ", " +
                        book.fechaEmision.toSql() + ", " + book.tipoLibro + ", " +
                        book.anomes + ", " + book.estado + ", '" + Util.escapeSql(book.obs) + "', " + book.idPC + ", '" + Util.escapeSql(book.codAutRec) + "'" +
                        ")");

                // Set rectification
                if (fromSent) {
                    // A sent book becomes a rectification with tipoLibro 1 and the new code.
                    // Coming from state 5, only the state is reset and the stored type and code
                    // are kept.
                    DbHelper.execute(db, "UPDATE LibroBol SET tipoLibro=1" +
                            ", codAutRec='" + codAutEscapado + "'" +
                            ", estado=1" +
                            " WHERE id=" + id);
                } else {
                    DbHelper.execute(db, "UPDATE LibroBol SET estado=1 WHERE id=" + id);
                }

                // Change archive, to point from original book to this new rectification book
                DbHelper.execute(db, "UPDATE ArchivoLibro SET idLibroReempBol=" + reempId + ", idLibroBol=NULL WHERE idLibroBol=" + id);
                DbHelper.endWrite(db);
            } else {
                // Without either flag this is a plain reopen, allowed only from closed (3). No
                // copy is taken and archive rows stay linked to the book.
                if (book.estado != 3) {
                    throw new AppException("El libro NO ESTÁ CERRADO");
                }

                DbHelper.execute(db, "UPDATE LibroBol SET estado=1 WHERE id=" + id);
                DbHelper.endWrite(db);
            }
        } catch (Exception ex) {
            throw DbHelper.wrap(db2, ex);
        }
    }

    /**
     * Get a list of all available books.
     */
    public DataTable listBooks(DbSession db2, boolean includeUnassigned, boolean includeAnnulled) throws AppException {
        try {
            DbSession db = db2;
            DbHelper.beginReadOnly(db);
            Permisos.check(db, 0);
            DataTable t = new DataTable();
            // Only the latest revision of each book is listed, where nRevision equals nRevisiones.
            // Books in state 4 are dropped unless includeAnnulled is set.
            String sql = "SELECT a.id, a.anomes, 1, estado FROM LibroBol a WHERE a.nRevision=a.nRevisiones ";

            if (!includeAnnulled) {
                sql += "AND estado<>4 ";
            }

            t.load(db, sql + "ORDER BY a.anomes");
            t.setColumnName(0, "id");

            // Row id 1 is the unassigned pool. It is removed when not requested, and otherwise
            // shown as "No asignado" with empty year and state cells.
            for (int i = 0; i < t.rowCount(); i++) {
                if (t.getInteger(i, "id").intValue() == 1) {
                    if (!includeUnassigned) {
                        t.removeRow(i);
                        // Stepping back after removeRow keeps the next row, now shifted into index
                        // i, from being skipped.
                        i--;
                    } else {
                        t.setValue(i, 0, "No asignado");
                        t.setValue(i, 1, "");
                        t.setValue(i, 2, "");
                    }
                } else {
                    // The value read from column 0 is split in two: v % 100 indexes the month name
                    // table and v / 100 is written as the year. For example, v = 1207 gives month
                    // index 7 and year cell 12. Column 2 is replaced by the state name for its
                    // current value.
                    int v = t.getInt(i, 0);
                    t.setValue(i, 0, DateFormatter.NOMBRES_MESES[v % 100]);
                    t.setValue(i, 1, v / 100);
                    t.setValue(i, 2, SalesBook.stateName(t.getInt(i, 2)));
                }
            }

            // Headers are set after the cells are rewritten, and column 1, which holds the year,
            // is hidden.
            t.setHeaders(new String[]{"Mes", "Año", "Estado"});
            t.hideColumns(new int[]{1});
            DbHelper.endRead(db);
            return t;
        } catch (Exception ex) {
            throw DbHelper.wrap(db2, ex);
        }
    }

    /**
     * Whether the book has linked boletas.
     */
    static boolean hasBoletas(DbSession db, int id) throws SQLException {
        return DbHelper.exists(db, "SELECT idLibroBol FROM BoletaV WHERE idLibroBol=" + id);
    }

    /**
     * Obtains a descriptive period of the book with the specified
     * ID to be used on the user interface.
     */
    static String describePeriod(DbSession db, int id) throws SQLException, AppException {
        // Id 1 is the unassigned pool, which has no month.
        if (id == 1) {
            return "DTEs no asignados";
        }

        int anomes = DbHelper.queryInt(db, "SELECT anomes FROM LibroBol WHERE id=" + id);

        // anomes holds year*100+month, so anomes % 100 is the month index and anomes / 100 the
        // year, joined with a comma. Month 7 of year Y gives NOMBRES_MESES[7] + ", Y". A zero or
        // negative value yields an empty label.
        if (anomes > 0) {
            return DateFormatter.NOMBRES_MESES[anomes % 100] + ", " + anomes / 100;
        } else {
            return "";
        }
    }

    /**
     * Get a descriptive book item.
     */
    public SalesBook getBook(DbSession db2, int id) throws AppException {
        try {
            DbSession db = db2;
            DbHelper.beginRead(db);
            Permisos.check(db, 0);
            SalesBook book = loadBook(db, id);
            DbHelper.endRead(db);
            return book;
        } catch (Exception ex) {
            throw DbHelper.wrap(db2, ex);
        }
    }

    /**
     * Obtains a descriptive book item.
     */
    static SalesBook loadBook(DbSession db, int id) throws SQLException {
        // Returns null when no row has the id, closing the statement on both paths. bookType is
        // set to 'V' for every loaded book.
        Statement st = DbHelper.createStatement(db);
        ResultSet rs = st.executeQuery("SELECT * FROM LibroBol WHERE id=" + id);

        if (!rs.next()) {
            st.close();
            return null;
        }

        SalesBook book = new SalesBook();
        book.id = id;
        book.bookType = 'V';
        book.tipo = rs.getInt("tipo");
        book.fechaEmision = DateValue.fromResultSet(rs, "fechaEmision");
        book.anomes = rs.getInt("anomes");
        book.estado = rs.getInt("estado");
        book.obs = rs.getString("obs");
        book.nRevision = rs.getInt("nRevision");
        book.nRevisiones = rs.getInt("nRevisiones");
        book.codAutRec = rs.getString("codAutRec");
        book.tipoLibro = rs.getInt("tipoLibro");
        book.folioNotif = rs.getLong("folioNotif");
        st.close();
        return book;
    }

    /**
     * Restore the original sent state for the book being rectified.
     */
    public void cancelRectification(DbSession db2, int id) throws AppException {
        try {
            DbSession db = db2;
            DbHelper.beginWrite(db);
            Permisos.check(db, 0);
            SalesBook book = loadBook(db, id);

            // check the book can be used
            if (book == null || book.id == 1) {
                throw new AppException("El libro indicado YA NO EXISTE");
            }

            if (book.tipoLibro != 1) {
                throw new AppException("El libro no es un libro de RECTIFICACIÓN.");
            }

            // Cancelling is allowed while the rectification is still in entry (1) or closed (3),
            // but not after it has been sent (2).
            if (book.estado != 3 && book.estado != 1) {
                throw new AppException("El libro (ya) no está en un estado en el cual se pueda cancelar la rectificación.");
            }

            // Search for the original sent state
            ResultSet rs = DbHelper.createStatement(db).executeQuery("SELECT TOP 1 * FROM LibroReempBol WHERE anomes=" + book.anomes + " ORDER BY id DESC");
            // Reads the newest LibroReempBol row for the book's month, taking the highest id. The
            // row is matched by month, not by book id.
            rs.next();
            int reempId = rs.getInt("id");
            DateValue reempFecha = DateValue.fromResultSet(rs, "fechaEmision");
            int reempTipo = rs.getInt("tipo");
            int reempEstado = rs.getInt("estado");
            String reempCod = rs.getString("codAutRec");

            // Update linked archive
            DbHelper.execute(db, "UPDATE ArchivoLibro SET idLibroBol=" + id + ", idLibroReempBol=NULL WHERE idLibroReempBol=" + reempId);

            // Delete original sent state and restore the book sent state
            DbHelper.execute(db, "DELETE FROM LibroReempBol WHERE id=" + reempId);
            // The saved date, type, code and state were read into locals before the delete above,
            // so removing the row does not lose them. They now overwrite the book's values.
            DbHelper.execute(db, "UPDATE LibroBol SET " +
                    "fechaEmision=" + reempFecha.toSql() +
                    ", tipoLibro=" + reempTipo +
                    ", codAutRec='" + Util.escapeSql(reempCod) + "'" +
                    ", estado=" + reempEstado +
                    " WHERE id=" + id
            );

            /* Parse the archived book and move its documents that are now
             * in another open book back to this book. */
            byte[] bytes = ArchiveStore.loadLibroBoletas(db, id);
            // The archive is loaded by this book's id, which the archive rows carry again only
            // after the relink above.
            EnvioLibro envio = new EnvioLibro(db, bytes, true, false, false);

            for (int i4 = 0; i4 < envio.details.size(); i4++) {
                DocumentoTributario dte = (DocumentoTributario) envio.details.get(i4);
                String descDoc = DteImporter.getSaleDocName(dte.tipoDocumento);
                // Each archived document is found by number and type in its sale table, to see
                // which book holds it now.
                int libroActual = DbHelper.queryInt(db, "SELECT idLibroBol FROM " + descDoc + " WHERE numero=" + dte.numeroDocumento + " AND tipo=" + dte.tipoDocumento);

                // A result of zero or less means the document is no longer registered, and the
                // whole cancel is aborted.
                if (libroActual <= 0) {
                    throw new AppException("No se puede cancelar la rectificación porque documentos que estaban en este libro ya no están registrados\n" +
                            "Por ejemplo: " + DocumentType.describe(dte.tipoDocumento) + " N°" + dte.numeroDocumento);
                }

                // A document found in another book is pulled back only when that book is in entry
                // (1). A document in any other book aborts the cancel. Documents already in this
                // book are left as they are.
                if (libroActual != id) {
                    if (DbHelper.queryInt(db, "SELECT estado FROM LibroBol WHERE id=" + libroActual) != 1) {
                        throw new AppException("No se puede cancelar la rectificación porque documentos que estaban en este libro ya no lo están\n" +
                                "y tampoco se encuentran en un libro abierto.\n" +
                                "Por ejemplo: " + DocumentType.describe(dte.tipoDocumento) + " N°" + dte.numeroDocumento);
                    } else {
                        DbHelper.execute(db, "UPDATE " + descDoc + " SET idLibroBol=" + id + " WHERE numero=" + dte.numeroDocumento + " AND tipo=" + dte.tipoDocumento);
                    }
                }
            }

            DbHelper.endWrite(db);
        } catch (Exception ex) {
            throw DbHelper.wrap(db2, ex);
        }
    }

    /**
     * Obtain sales book for period.
     */
    static SalesBook findBookForPeriod(DbSession db, DateValue date) throws SQLException {
        // The month key is year*100+mes, so mes 3 of year Y gives Y*100+3. Only the current
        // revision row matches, and a non-positive id returns null.
        int id = DbHelper.queryInt(db, "SELECT id FROM LibroBol WHERE anomes=" + (date.year * 100 + date.mes) + " AND nRevision=nRevisiones");

        if (id <= 0) {
            return null;
        }

        return loadBook(db, id);
    }

    /**
     * Récupère l'archive d'un livre.
     */
    public byte[] getBookBytes(DbSession db2, int id) throws AppException {
        try {
            DbSession db = db2;
            DbHelper.beginReadOnly(db);
            Permisos.check(db, 0);
            byte[] bytes = ArchiveStore.loadLibroBoletas(db, id);
            DbHelper.endRead(db);
            return bytes;
        } catch (Exception ex) {
            throw DbHelper.wrap(db2, ex);
        }
    }

    /**
     * Find or create book for month and year specified with yyyymm.
     * Access rights are not checked here.
     */
    static int findOrCreateBook(DbSession db, int period) throws SQLException, AppException {
        // Looks up by month alone, with no state or revision filter, so any existing book for that
        // month is returned.
        int id = DbHelper.queryInt(db, "SELECT id FROM LibroBol WHERE anomes=" + period);

        // A new book starts in entry (1) and goes through insertBook, which still applies its
        // duplicate check.
        if (id <= 0) {
            SalesBook book = new SalesBook();
            book.estado = 1;
            book.anomes = period;
            id = insertBook(db, book);
        }

        return id;
    }

    /**
     * Create an empty sales book for month. Throws an error if it already exists.
     */
    public int createBook(DbSession db2, MonthPeriod period) throws AppException {
        try {
            DbSession db = db2;
            DbHelper.beginWrite(db);
            Permisos.check(db, 0);
            // Both bounds start from today moved to day 1. The upper bound is two months ahead and
            // the lower bound twelve months back.
            DateValue first = new DateValue();
            first.day = 1;
            DateValue limiteSuperior = DateFormatter.addMonths(first, 2);
            DateValue first2 = new DateValue();
            first2.day = 1;
            DateValue limiteInferior = DateFormatter.addMonths(first2, -12);
            DateValue inicio = period.range().start;

            // Only strict comparisons reject, so a period starting exactly on either bound passes.
            // With current month m, starts from the first of m-12 through the first of m+2 are
            // accepted.
            if (inicio.compareTo(limiteInferior) < 0) {
                throw new AppException("Sólo puede crear libro de 12 meses atrás en adelante");
            }

            if (inicio.compareTo(limiteSuperior) > 0) {
                throw new AppException("Sólo puede crear libro hasta el mes siguiente al actual");
            }

            SalesBook book = new SalesBook();
            book.fechaEmision = new DateValue(); // today
            // The month key is year*100+month, the same form insertBook checks for duplicates.
            book.anomes = period.year * 100 + period.month;
            book.estado = 1;
            insertBook(db, book);
            DbHelper.endWrite(db);
            // book.id was set inside insertBook.
            return book.id;
        } catch (Exception ex) {
            throw DbHelper.wrap(db2, ex);
        }
    }

    /**
     * Inserts a new sales book.
     * Checks that it does not exist a book for the requested month.
     */
    static int insertBook(DbSession db, SalesBook book) throws SQLException, AppException {
        // Checks duplicates
        if (DbHelper.exists(db, "SELECT id FROM LibroBol WHERE anomes=" + book.anomes + " AND estado<>4 AND estado<>5")) {
            throw new AppException("YA EXISTE un libro de ese mes y año.");
        }

        // Books in states 4 and 5 do not count as duplicates, so a month can get a new book beside
        // them. The id is taken from the LibroBol sequence before initDefaults runs. Only id,
        // tipo, anomes, estado and obs are inserted.
        book.id = DbHelper.nextId(db, "LibroBol");
        book.initDefaults();
        DbHelper.execute(db, "INSERT INTO LibroBol" +
                " (id, tipo, anomes, estado, obs)" +
                " VALUES (" +
                book.id + ", " +
                book.tipo + ", " +
                book.anomes + ", " +
                book.estado + ", " +
                "'" + Util.escapeSql(book.obs) + "')"
        );

        return book.id;
    }

    /**
     * Deletes book.
     */
    public void deleteBook(DbSession db2, int id) throws AppException {
        try {
            DbSession db = db2;
            DbHelper.beginWrite(db);
            Permisos.check(db, 0);

            SalesBook book = loadBook(db, id);
            if (book == null) {
                throw new AppException("El Libro referenciado ya no existía.");
            }

            // The unassigned pool can never be deleted, whatever its state.
            if (book.id == 1) {
                throw new AppException("No se puede eliminar el listado de DTEs no asignados.");
            }

            // Book must be "in entry"
            if (book.estado != 1) {
                throw new AppException("El Libro referenciado debe estar en estado 'En Ingreso' para poder eliminarlo.");
            }

            // Book must not be assigned
            if (hasBoletas(db, book.id)) {
                throw new AppException("El libro tiene asignado venta(s). No se puede eliminar.");
            }

            // Check submission states
            DataTable t = DbHelper.queryTable(db, "SELECT a.estado FROM EnvioAlSII a, DetalleEnvioAlSII b WHERE a.id=b.nDoc AND b.idLibroBol=" + id);
            for (int i = 0; i < t.rowCount(); i++) {
                int estado = t.getInt(i, 0);

                // Submission must not be partially or completely accepted
                if (!EnvioSii2.isDeletableState(estado)) {
                    throw new AppException("No se puede eliminar, a menos que no haya sido enviado al SII, o haya sido rechazado el mismo o todos sus envíos.");
                }
            }

            // Only the LibroBol row is deleted, and only after all checks have passed.
            DbHelper.execute(db, "DELETE FROM LibroBol WHERE id=" + id);
            DbHelper.endWrite(db);
        } catch (Exception ex) {
            throw DbHelper.wrap(db2, ex);
        }
    }

    /**
     * Builds XML for sending to the SII. Note that the user does not
     * choose a period but the books
     */
    static Document buildDocument(DbSession db, SalesBook book) throws Exception {
        // A non-empty codAutRec marks the book as a rectification. Because a book is given, the
        // result is always MENSUAL or RECTIFICA, never ESPECIAL.
        return buildBookDocument(db, book, new Vector(), -1, new Vector(),
                book.codAutRec.length() > 0, book.codAutRec);
    }

    /**
     * Builds XML for sending to the SII. Note that the user does not
     * choose a period but the books.
     * @see buildDocument
     */
    static Document buildBookDocument(DbSession db, SalesBook book, Vector periods, int singleId, Vector extraDocs, boolean rectifica, String codAut) throws Exception {
        // Company data supplies the issuer and sender RUTs and the resolution date and number for
        // the Caratula.
        DocumentRecord r = CompanyInfoRepository.queryCompanyInfo(db);
        // ESPECIAL applies only when there is no book and either the period count is not exactly
        // one, singleId is set, or extra documents are given. For example, no book, one period,
        // singleId -1 and no extras gives MENSUAL or RECTIFICA.
        boolean especial = book == null && (periods.size() != 1 || singleId != -1 || extraDocs.size() != 0);

        // Initial XML
        Element e = new Element("EnvioLibro");
        Element e2 = new Element("Caratula");
        e2.addContent(new Element("RutEmisorLibro").setText(Util.formatRut(r.rut)));
        e2.addContent(new Element("RutEnvia").setText(Util.formatRut(r.rutEnvia)));

        // The period comes from the book if there is one, otherwise from the single period. The
        // third branch is reached only with no book and a period count other than one, and it uses
        // the first period.
        if (book != null) {
            e2.addContent(new Element("PeriodoTributario").setText(book.periodo().format()));
        } else if (periods.size() == 1) {
            e2.addContent(new Element("PeriodoTributario").setText(((MonthPeriod) periods.get(0)).format()));
        } else if (especial) {
            e2.addContent(new Element("PeriodoTributario").setText(((MonthPeriod) periods.get(0)).format()));
        }

        e2.addContent(new Element("FchResol").setText(r.fechaResolucion.toXmlDate()));
        e2.addContent(new Element("NroResol").setText("" + r.feResolNumber));

        if (!especial) {
            if (rectifica) {
                e2.addContent(new Element("TipoLibro").setText("RECTIFICA"));
            } else {
                e2.addContent(new Element("TipoLibro").setText("MENSUAL"));
            }
        } else {
            e2.addContent(new Element("TipoLibro").setText("ESPECIAL"));
        }

        e2.addContent(new Element("TipoEnvio").setText("TOTAL"));

        e.addContent(e2);

        // Read boletas
        SummaryBuilder summary = new SummaryBuilder();
        Vector detalles = new Vector();
        DataTable detalle = new DataTable("Detalle");
        // Prepare filter, by a specific book or by a single period
        String filtro = "";
        // Rows are filtered by book, or by the single period's date range with both ends
        // inclusive. With neither, every boleta of the two types is read.
        if (book != null) {
            filtro += "AND a.idLibroBol=" + book.id + " ";
        } else if (periods.size() == 1) {
            filtro += "AND fechaEmision>=" + ((MonthPeriod) periods.get(0)).range().start.toSql() + " AND fechaEmision<=" + ((MonthPeriod) periods.get(0)).range().end.toSql() + " ";
        }

        // Only affected and exempt electronic boletas are read. Each row joins Sucursal to obtain
        // the branch SII code.
        String tipos = "AND (a.tipo=" + DocumentType.BOLETA_AFECTA + " OR a.tipo=" + DocumentType.BOLETA_EXENTA_ELECTRONICA + ") ";
        String sql = "SELECT a.numero AS A_NUMERO, a.tipo AS A_TIPO, a.fechaEmision AS A_FECHA, a.RE_rut, a.RE_nombre, a.neto, a.exento, a.porcIva, a.iva, a.monto, a.idDoc, a.anulada, a.anuladaPost, b.codigoSII, a.fechaVencimiento, a.tipoServicios, a.montoNF, a.saldoAnt, a.montoPer" +
                " FROM BoletaV a, Sucursal b" +
                " WHERE a.idSucursal=b.id " +
                tipos + " " +
                filtro;
        System.out.println(sql);
        detalle.load(db, sql + "ORDER BY A_TIPO, A_NUMERO");

        // Fill in info
        for (int i = 0; i < detalle.rowCount(); i++) {
            // Columns map by position to the SELECT: number into id, exempt amount into montoUno,
            // total into saldo, the annulled flag into estado, branch code into glosa, and due
            // date into fechaReferencia. Service type goes into moneda, not-billed amount into
            // montoDos, previous balance into montoCuatro and period amount into montoTres.
            RegistroFechas dato = new RegistroFechas();
            dato.id = detalle.getLong(i, 0);
            dato.tipo = detalle.getInt(i, 1);
            dato.fechaEmision = detalle.getDate(i, 2);
            dato.rut = "" + detalle.getInteger(i, 3);
            dato.nombre = "" + detalle.getInteger(i, 4);
            dato.montoUno = detalle.getLong(i, 6);
            dato.saldo = detalle.getLong(i, 9);
            dato.estado = detalle.getInt(i, 11);
            dato.glosa = "" + detalle.getInteger(i, 13); // branch code
            dato.fechaReferencia = detalle.getDate(i, 14);
            dato.moneda = detalle.getInt(i, 15);
            dato.montoDos = detalle.getLong(i, 16);
            dato.montoCuatro = detalle.getLong(i, 17);
            dato.montoTres = detalle.getLong(i, 18);
            long neto = detalle.getLong(i, 5);
            boolean porcIva = detalle.getBoolean(i, 7);
            long iva = detalle.getLong(i, 8);
            int idDoc = detalle.getInt(i, 10);
            int anuladaPost = detalle.getInt(i, 12);
            summary.registros.add(dato);
        }

        // Build summary
        summary.buildSummary();

        // Build document details
        for (int i = 0; i < summary.registros.size(); i++) {
            RegistroFechas dato = (RegistroFechas) summary.registros.get(i);
            Element d = new Element("Detalle");
            d.addContent(new Element("TpoDoc").setText("" + dato.tipo));
            d.addContent(new Element("FolioDoc").setText("" + dato.id));

            // An annulled boleta (estado 1) carries only type, folio, number and the A mark. Every
            // other row gets the full set of dates, amounts and codes.
            if (dato.estado == 1) {
                d.addContent(new Element("NroDoc").setText("" + dato.id));
                d.addContent(new Element("Anulado").setText("A"));
                detalles.add(d);
            } else {
                d.addContent(new Element("TpoServ").setText("" + dato.moneda));
                d.addContent(new Element("FchEmiDoc").setText(dato.fechaEmision.toXmlDate()));

                // FchVencDoc comes from fechaReferencia, which holds the fechaVencimiento column.
                if (dato.fechaReferencia != null) {
                    d.addContent(new Element("FchVencDoc").setText(dato.fechaReferencia.toXmlDate()));
                }

                if (dato.fechaVencimiento != null) {
                    d.addContent(new Element("PeriodoDesde").setText(dato.fechaVencimiento.toXmlDate()));
                }

                if (dato.fechaPago != null) {
                    d.addContent(new Element("PeriodoHasta").setText(dato.fechaPago.toXmlDate()));
                }

                // The branch code is emitted only when its text has 8 or 9 characters.
                if (dato.glosa.length() == 8 || dato.glosa.length() == 9) {
                    d.addContent(new Element("CdgSIISucur").setText(dato.glosa));
                }

                d.addContent(new Element("RUTCliente").setText(Util.formatRut(dato.rut)));

                // The exempt amount is always written for exempt types, and for other types only
                // when it is positive.
                if (DocumentType.isExento(dato.tipo) || dato.montoUno > 0) {
                    d.addContent(new Element("MntExe").setText("" + dato.montoUno));
                }

                d.addContent(new Element("MntTotal").setText("" + dato.saldo));

                // Optional amounts are left out when they are zero (not-billed, period amount) or
                // not positive (previous balance, amount to pay).
                if (dato.montoDos != 0) {
                    d.addContent(new Element("MntNoFact").setText("" + dato.montoDos));
                }

                if (dato.montoTres != 0) {
                    d.addContent(new Element("MntPeriodo").setText("" + dato.montoTres));
                }

                if (dato.montoCuatro > 0) {
                    d.addContent(new Element("SaldoAnt").setText("" + dato.montoCuatro));
                }

                if (dato.montoCinco > 0) {
                    d.addContent(new Element("VlrPagar").setText("" + dato.montoCinco));
                }

                // The ticket total is written only for the ticket service type.
                if (dato.moneda == TaxDocument.SERVICIO_TICKET) {
                    d.addContent(new Element("TotTicketBoleta").setText("" + dato.indicador));
                }

                detalles.add(d);
            }
        }

        // Add summaries
        Element e3 = new Element("ResumenPeriodo");

        // Each group from buildSummary yields one TotalesPeriodo, and each of its rate groups
        // yields one TotalesServicio inside it.
        for (int i = 0; i < summary.grupos.size(); i++) {
            PeriodTotals r2 = (PeriodTotals) summary.grupos.get(i);
            Element e5 = new Element("TotalesPeriodo");
            e5.addContent(new Element("TpoDoc").setText("" + r2.tipo));

            if (r2.anulado > 0) {
                e5.addContent(new Element("TotAnulado").setText("" + r2.anulado));
            }

            for (int j = 0; j < r2.totalesPorTasa.size(); j++) {
                RateGroup tasa = (RateGroup) r2.totalesPorTasa.get(j);
                Element e6 = new Element("TotalesServicio");
                e6.addContent(new Element("TpoServ").setText("" + tasa.tipoServicio));

                if (tasa.tipoServicio == TaxDocument.SERVICIO_DEVENGADO) {
                    // The accrual period is written as periodo / 100, a dash, then periodo % 100
                    // padded to two digits, so month 3 becomes 03.
                    e6.addContent(new Element("PeriodoDevengado").setText("" + (tasa.periodo / 100) + "-" + Util.zeroPad(tasa.periodo % 100, 2)));
                }

                e6.addContent(new Element("TotDoc").setText("" + tasa.cuenta));
                e6.addContent(new Element("TotMntExe").setText("" + tasa.montoNoRecargo));

                // Net amount and rate are written only for the affected type when the group has
                // IVA. The IVA total depends only on the group.
                if (tasa.tipo == DocumentType.BOLETA_AFECTA && r2.hasIva()) {
                    e6.addContent(new Element("TotMntNeto").setText("" + tasa.neto));
                    e6.addContent(new Element("TasaIVA").setText("" + Util.formatNumber(tasa.tasa)));
                }

                if (r2.hasIva()) {
                    e6.addContent(new Element("TotMntIVA").setText("" + tasa.iva));
                }

                e6.addContent(new Element("TotMntTotal").setText("" + tasa.saldo));

                if (tasa.noFacturado > 0) {
                    e6.addContent(new Element("TotMntNoFact").setText("" + tasa.noFacturado));
                }

                if (tasa.montoPeriodo > 0) {
                    e6.addContent(new Element("TotMntPeriodo").setText("" + tasa.montoPeriodo));
                }

                // Previous balance and amount to pay are written together, both only when the
                // previous balance is positive.
                if (tasa.saldoAnterior > 0) {
                    e6.addContent(new Element("TotSaldoAnt").setText("" + tasa.saldoAnterior));
                    e6.addContent(new Element("TotVlrPagar").setText("" + tasa.vlrPagar));
                }

                if (tasa.ticket > 0) {
                    e6.addContent(new Element("TotTicket").setText("" + tasa.ticket));
                }

                e5.addContent(e6);
            }

            e3.addContent(e5);
        }

        // ResumenPeriodo is added only when it holds at least one group, so no empty element is
        // written. The details are appended after it.
        if (!e3.getChildren().isEmpty()) {
            e.addContent(e3);
        }

        for (int i = 0; i < detalles.size(); i++) {
            e.addContent((Element) detalles.get(i));
        }

        // Add signature
        e.setAttribute("ID", "libro");
        // The timestamp is added before signing so the signature covers it. The ID "libro" set on
        // the element is the reference passed to the signer.
        Timestamp timestamp = new Timestamp();
        e.addContent(new Element("TmstFirma").setText(timestamp.toXml()));
        // The SII namespace is applied and xsi declared before signing, so the signature is
        // computed over the namespaced element.
        XmlReader.applyNamespace(e, Namespace.getNamespace("http://www.sii.cl/SiiDte"), new Vector());

        // declare the xsi namespace
        Namespace xsi = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        e.addNamespaceDeclaration(xsi);
        // sign returns a signed document as bytes. Only its Signature element is kept, parsed as
        // ISO-8859-1 and cloned so it can be detached from that parsed tree.
        byte[] signature_bytes = UtilXMLExtra.sign(db.companyRut, e, Namespace.NO_NAMESPACE, "libro");

        // Fetch signature element and add to XML
        Element signature = (Element) XmlReader.findChild(XmlReader.parse(new String(signature_bytes, "ISO-8859-1"), "ISO-8859-1").getRootElement(), "Signature").clone();
        // computeSignature runs over the same element, and its digest and signature value
        // overwrite those in the cloned Signature.
        SignatureData sig = UtilXMLExtra.computeSignature(db.companyRut, e, Namespace.NO_NAMESPACE, "libro");
        Element digestElement = XmlReader.findChild(signature, "DigestValue");
        Element signatureValueElement = XmlReader.findChild(signature, "SignatureValue");
        digestElement.setText(sig.digestValue);
        signatureValueElement.setText(sig.signatureValue);
        // The signed EnvioLibro and its Signature become siblings under a LibroBoleta root with
        // version 1.0.
        Element raiz = new Element("LibroBoleta");
        raiz.setAttribute("version", "1.0");
        raiz.addContent(e);
        raiz.addContent(signature);
        Document doc = new Document();
        doc.setRootElement(raiz);

        // Put namespace default and apply to signature
        raiz.addNamespaceDeclaration(xsi);
        XmlReader.applyNamespace(raiz, Namespace.getNamespace("http://www.sii.cl/SiiDte"), Util.toVector("Signature"));
        // schemaLocation is set in the xsi namespace, pairing the SII namespace with the
        // LibroBOLETA schema file.
        raiz.setAttribute("schemaLocation", "http://www.sii.cl/SiiDte LibroBOLETA_v10.xsd", xsi);
        return doc;
    }
}
