/*
 * Reads and writes mandante records and their sucursales, locales and departamentos through JDBC
 * on a DbSession. Most public methods follow one shape: open the session or begin a transaction,
 * run the Permisos check, delegate to a static query, insert or apply helper, then close or
 * commit, converting any exception with DbHelper.toAppException. The static helpers assume the
 * session is already open, so they can be chained on one connection: insertMandante also creates
 * the casa matriz branch, and queryMandanteById also loads the branches. String values are bound
 * as parameters through prepare, while ids, flags and amounts are concatenated into the SQL text.
 */
package facturacion.servidor;

import facturacion.ent.Client;
import facturacion.ent.ClienteResumen;
import facturacion.ent.DeptoMandante;
import facturacion.ent.DocumentType;
import facturacion.ent.LocalMandante;
import facturacion.ent.Mandante;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import reutil.AppException;
import reutil.BranchInfo;
import reutil.CodeValidator;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

/**
 * Holds no fields. All state travels in the DbSession argument, and the static helpers can be
 * called without an instance.
 */
public class MandanteDao {
    // MANDANTE
    public Vector listMandantes(DbSession session, int estado) throws AppException {
        try {
            // The session must be open before the helper runs, because queryMandantesByEstado uses
            // its connection without opening it. On failure the close below is not reached; the
            // exception is converted by DbHelper.toAppException and thrown instead.
            DbHelper.open(session);
            Permisos.checkPermission(session, 0);

            final Vector v = queryMandantesByEstado(session, estado);

            DbHelper.close(session);
            return v;
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    /**
     * Builds the filter from estado: SOLO_ACTIVOS adds Inactivo=0, SOLO_INACTIVOS adds Inactivo=1,
     * and any other value adds no WHERE clause, so every mandante is returned. Each row becomes a
     * Mandante with only id, rut, nombre and codigo filled.
     */
    static Vector queryMandantesByEstado(DbSession session, int estado) throws SQLException {
        Vector v = new Vector();
        String sql = "SELECT id, Rut, Nombre, Codigo FROM Mandante ";
        if (estado == DocumentType.SOLO_ACTIVOS)
            sql += "WHERE Inactivo=0 ";
        else if (estado == DocumentType.SOLO_INACTIVOS) sql += "WHERE Inactivo=1 ";

        Statement st = DbHelper.getConnection(session).createStatement();
        // ORDER BY is appended after the optional WHERE, so each filter fragment has to end in a
        // space, as both branches do.
        ResultSet rs = st.executeQuery(sql + "ORDER BY Nombre");
        while (rs.next()) {
            Mandante m = new Mandante();
            m.id = rs.getInt("id");
            m.rut = rs.getString("Rut");
            m.nombre = rs.getString("Nombre");
            m.codigo = rs.getString("Codigo");

            v.add(m);
        }

        // Under JDBC, closing the Statement also closes its ResultSet. The session itself stays
        // open and belongs to the caller.
        st.close();
        return v;
    }

    public String getNombreMandante(DbSession session, int idMandante) throws AppException {
        try {
            DbHelper.open(session);
            Permisos.checkPermission(session, 0);

            // Null when no Mandante has that id, as returned by queryNombreById.
            final String nombre = queryNombreById(session, idMandante);

            DbHelper.close(session);
            return nombre;
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    /**
     * The id is concatenated into the SQL. An empty result gives null rather than an exception,
     * and the statement is closed on both normal return paths.
     */
    static String queryNombreById(DbSession session, int idMandante) throws SQLException {
        Statement st = DbHelper.getConnection(session).createStatement();
        ResultSet rs = st.executeQuery("SELECT Nombre FROM Mandante WHERE id=" + idMandante);
        if (rs.next() == false) {
            st.close();
            return null;
        }

        String ret = rs.getString("Nombre");

        st.close();
        return ret;
    }

    public String getEmailIntercambioXML(DbSession session, int idMandante) throws AppException {
        try {
            // Unlike the neighbouring getters, no Permisos.checkPermission call runs here; the
            // session is only opened and closed around the lookup.
            DbHelper.open(session);

            final String ret = queryEmailIntercambioXMLById(session, idMandante);

            DbHelper.close(session);
            return ret;
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    /**
     * Static form of getEmailIntercambioXML that needs no MandanteDao instance. It uses the same
     * open, query and close sequence and returns the same null for an unknown id.
     */
    static String fetchEmailIntercambioXML(DbSession session, int idMandante) throws AppException {
        try {
            DbHelper.open(session);

            final String ret = queryEmailIntercambioXMLById(session, idMandante);

            DbHelper.close(session);
            return ret;
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    /**
     * Returns null when the id has no row; otherwise returns the column value, which is itself
     * null if the column is SQL NULL.
     */
    static String queryEmailIntercambioXMLById(DbSession session, int idMandante) throws SQLException {
        Statement st = DbHelper.createStatement(session);
        ResultSet rs = st.executeQuery("SELECT emailIntercambioXML FROM Mandante " + "WHERE id=" + idMandante);
        if (rs.next() == false) {
            st.close();
            return null;
        }

        String ret = rs.getString("emailIntercambioXML");

        st.close();
        return ret;
    }

    static String queryEmailIntercambioXMLByRut(DbSession session, String rut) throws SQLException {

        // Same lookup keyed by RUT, bound as a parameter. If several rows share the RUT, only the
        // first row returned is read.
        PreparedStatement st = prepare(session, "SELECT emailIntercambioXML FROM Mandante " + "WHERE rut=?", rut);
        ResultSet rs = st.executeQuery();
        if (rs.next() == false) {
            st.close();
            return null;
        }

        String ret = rs.getString("emailIntercambioXML");

        st.close();
        return ret;
    }

    static int queryEsFacturElec(DbSession session, int idMandante) throws SQLException {
	// Returns whatever DbHelper.queryInt yields for esFacturElec of that id; how a missing row is
	// reported depends on queryInt.
	final int ret = DbHelper.queryInt(session, 
            "SELECT esFacturElec FROM Mandante WHERE id=" + idMandante);
        return ret;
    }

    static String getEmailEnvioPDF(DbSession session, int idMandante) throws Exception {
        try {
            // Opens and closes the session around queryEmailEnvioPDF. No permission check runs
            // here.
            DbHelper.open(session);

            final String ret = queryEmailEnvioPDF(session, idMandante);

            DbHelper.close(session);
            return ret;
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    static String queryEmailEnvioPDF(DbSession session, int idMandante) throws SQLException {
        Statement st;
        ResultSet rs;

        st = DbHelper.createStatement(session);
        // Null when the id has no row; otherwise the emailEnvioPDF column, which is null if that
        // column is NULL.
        rs = st.executeQuery("SELECT emailEnvioPDF FROM Mandante WHERE id=" + idMandante);
        if (rs.next() == false) {
            st.close();
            return null;
        }

        String ret = rs.getString("emailEnvioPDF");

        st.close();
        return ret;
    }

    public Vector listMandantesConDetallePendiente(DbSession session, int estado) throws AppException {
        try {
            DbHelper.open(session);
            Permisos.checkPermission(session, 0);

            final Vector v = new Vector();

            final Statement st = DbHelper.getConnection(session).createStatement();

            // Selects mandantes that own at least one Producto having a DetalleFVReal row whose
            // NDocLF is still NULL. The subquery reuses alias a for Producto, separate from the
            // outer a for Mandante.
            String sql = "SELECT a.id, a.Rut, a.Nombre FROM Mandante a WHERE a.id IN "
                    + "(SELECT a.IdMandante FROM Producto a, DetalleFVReal b WHERE a.Id=b.IdProducto AND b.NDocLF IS NULL) ";

            // The estado filter is appended with AND because WHERE already holds the IN test. As
            // in queryMandantesByEstado, any other estado value applies no filter.
            if (estado == DocumentType.SOLO_ACTIVOS)
                sql += "AND Inactivo=0 ";
            else if (estado == DocumentType.SOLO_INACTIVOS)
                sql += "AND Inactivo=1 ";

            final ResultSet rs = st.executeQuery(sql + "ORDER BY a.Nombre");
            while (rs.next()) {
                // Codigo is not selected, so codigo on these Mandante objects stays at whatever
                // Mandante initialises it to.
                Mandante mndte = new Mandante();
                mndte.id = rs.getInt("id");
                mndte.rut = rs.getString("Rut");
                mndte.nombre = rs.getString("Nombre");

                v.add(mndte);
            }

            st.close();
            DbHelper.close(session);
            return v;
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    public Mandante getMandante(DbSession session, int idMandante) throws AppException {
        try {
            DbHelper.open(session);
            Permisos.checkPermission(session, 0);

            // Null for an unknown id; otherwise a fully loaded Mandante that includes its branch
            // list.
            final Mandante m = queryMandanteById(session, idMandante);

            DbHelper.close(session);
            return m;
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    /**
     * Reads every column by name from SELECT *, so a renamed column makes the matching getter
     * throw SQLException. m.id is taken from the argument, not from the row.
     */
    static Mandante queryMandanteById(DbSession session, int idMandante) throws SQLException {
        Statement st;
        ResultSet rs;

        st = DbHelper.getConnection(session).createStatement();
        rs = st.executeQuery("SELECT * FROM Mandante WHERE id=" + idMandante);
        if (rs.next() == false) {
            st.close();
            return null;
        }

        Mandante m = new Mandante();
        m.id = idMandante;
        m.rut = rs.getString("Rut");
        m.codigo = rs.getString("Codigo");
        m.nombre = rs.getString("Nombre");
        m.nombreCorto = rs.getString("NombreCorto");
        m.direccion = rs.getString("Direccion");
        m.idComuna = rs.getInt("IdComuna");
        m.fono1 = rs.getString("Fono1");
        m.fono2 = rs.getString("Fono2");
        m.fax = rs.getString("Fax");
        m.celular = rs.getString("Celular");
        m.contacto = rs.getString("Contacto");
        m.email = rs.getString("Email");
        m.giro = rs.getString("Giro");
        m.detalles = rs.getString("Detalles");
        m.inactivo = rs.getInt("Inactivo");
        // getBigDecimal keeps the amounts exact and returns null for NULL columns. These same
        // fields are later concatenated into the INSERT and UPDATE text.
        m.valorPublicidad = rs.getBigDecimal("ValorPublicidad");
        m.valorComision = rs.getBigDecimal("ValorComision");
        m.valorFletes = rs.getBigDecimal("ValorFletes");
        m.valorGrua = rs.getBigDecimal("ValorGrua");
        m.obsPublicidad = rs.getString("ObsPublicidad");
        m.obsComision = rs.getString("ObsComision");
        m.obsFletes = rs.getString("ObsFletes");
        m.obsGrua = rs.getString("ObsGrua");
        m.idVendedor = rs.getInt("IdVendedor");
        m.esFacturElec = rs.getInt("esFacturElec");
        m.emailIntercambioXML = rs.getString("emailIntercambioXML");
        m.emailEnvioPDF = rs.getString("emailEnvioPDF");
        m.incluirPDF = rs.getInt("incluirPDF");
        // querySucursales opens a second Statement on the same connection while this one is still
        // open. This statement is closed only after that call returns.
        m.sucursales = querySucursales(session, idMandante);

        st.close();
        return m;
    }

    public Mandante getMandanteByCodigo(DbSession session, String codigo) throws AppException {
        try {
            DbHelper.open(session);
            Permisos.checkPermission(session, 0);

            // The lookup takes two steps: find the id by code, then load the full record with
            // queryMandanteById on the same open session. If several rows share the code, only the
            // first is used.
            PreparedStatement st = prepare(session, "SELECT id FROM Mandante WHERE Codigo=?", codigo);
            ResultSet rs = st.executeQuery();
            // When nothing matches, the statement and session are closed and null is returned.
            if (rs.next() == false) {
                st.close();
                DbHelper.close(session);
                return null;
            }

            final Mandante m = queryMandanteById(session, rs.getInt("id"));

            st.close();
            DbHelper.close(session);
            return m;
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    public Mandante getMandanteByRut(DbSession session, String rut) throws AppException {
        try {
            DbHelper.open(session);
            Permisos.checkPermission(session, 0);

            // Same two-step lookup as getMandanteByCodigo, keyed by RUT; when nothing matches, the
            // result is null.
            PreparedStatement st = prepare(session, "SELECT id FROM Mandante " + "WHERE rut=?", rut);
            ResultSet rs = st.executeQuery();
            if (rs.next() == false) {
                st.close();
                DbHelper.close(session);
                return null;
            }

            Mandante m = queryMandanteById(session, rs.getInt("id"));

            st.close();
            DbHelper.close(session);
            return m;
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    public ClienteResumen addMandante(DbSession session, Mandante m) throws AppException {
        try {
            // Runs in a transaction, so the Mandante row and the casa matriz branch that
            // insertMandante adds are committed together.
            DbHelper.beginTransaction(session);
            Permisos.checkPermission(session, 0);

            insertMandante(session, m);

            // Reads id, esFacturElec and emailIntercambioXML after insertMandante has set them.
            // Any values the caller put in the two e-invoice fields have already been overwritten
            // there.
            ClienteResumen cr = new ClienteResumen();
            cr.id = m.id;
            cr.esFacturElec = m.esFacturElec;
            cr.emailIntercambioXML = m.emailIntercambioXML;

            DbHelper.commit(session);

            return cr;
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    /**
     * Checks uniqueness, derives the e-invoice data from FacturadorE, writes the row and then adds
     * its casa matriz branch. It needs an open session and non-null rut, codigo and nombreCorto;
     * their length() calls would otherwise throw NullPointerException.
     */
    static void insertMandante(DbSession session, Mandante m) throws SQLException, AppException {
        // Both e-invoice fields are reset first, so they end as 0 and empty unless a FacturadorE
        // match below fills them.
        m.emailIntercambioXML = "";
        m.esFacturElec = 0;

        // An empty RUT skips the reserved-RUT, duplicate and FacturadorE steps entirely, so
        // several mandantes may exist without a RUT.
        if (m.rut.length() != 0) {
            if (Client.isReservedRut(m.rut))
                throw new AppException("No puede agregar mandante con ese RUT (" + m.rut + ")");

            if (existsRow(session, "SELECT * FROM Mandante WHERE Rut=?", m.rut))
                throw new AppException("YA EXISTE un Mandante registrado con ese RUT(" + m.rut
                        + "). No se puede agregar.");

            if (CodeValidator.isValidRut(m.rut)) {
                // Takes the part before the hyphen and removes the dots. A RUT written
                // 1.234.567-8, if isValidRut accepts it, gives rutSinDV 1234567. Integer.parseInt
                // throws NumberFormatException if anything other than digits remains.
                final int rutSinDV = Integer.parseInt(
                    m.rut.substring(0, m.rut.indexOf("-")).replace(".", ""));

                final DataTable dt = DbHelper.queryTable(session, 
                    "SELECT portalSII, email FROM FacturadorE WHERE rutSinDV=" + rutSinDV);
                if (dt.getRowCount() > 0) {
                    // Stores the first row's portalSII plus one, so portalSII 0 gives 1 and no row
                    // leaves 0. The email becomes a String by concatenation, so a null cell would
                    // turn into the text null.
                    m.esFacturElec = dt.getInt(0, 0) + 1;
                    m.emailIntercambioXML = "" + dt.getValue(0, 1);
                }
            }
        }

        // Codigo and NombreCorto are checked only when non-empty, but Nombre is always checked. A
        // second mandante with an empty name is therefore refused too.
        if (m.codigo.length() != 0 && existsRow(session, "SELECT * FROM Mandante WHERE Codigo=?", m.codigo))
            throw new AppException("YA EXISTE un Mandante con ese CÓDIGO. No se puede agregar.");

        if (existsRow(session, "SELECT * FROM Mandante WHERE Nombre=?", m.nombre))
            throw new AppException("YA EXISTE un Mandante con ese NOMBRE. No se puede agregar.");

        if (m.nombreCorto.length() != 0
                && existsRow(session, "SELECT * FROM Mandante WHERE NombreCorto=?", m.nombreCorto))
            throw new AppException("YA EXISTE un Mandante con ese NOMBRE CORTO. No se puede agregar.");

        // The id is drawn only after every check has passed.
        m.id = DbHelper.nextId(session, "Mandante");

        // Numeric and BigDecimal values are concatenated into VALUES, while the 18 strings are
        // bound in order through prepare. A new column must keep the placeholder order and the
        // argument order in step. A null BigDecimal concatenates as null, which gives SQL NULL.
        executeUpdate(session, "INSERT INTO Mandante (id, Rut, Codigo, Nombre, NombreCorto, Direccion, "
                + "IdComuna, Fono1, Fono2, Fax, Celular, Contacto, " + 
                "Email, Giro, Detalles, Inactivo, ValorPublicidad, "
                + "ValorComision, ValorFletes, ValorGrua, ObsPublicidad, " + 
                "ObsComision, ObsFletes, ObsGrua, IdVendedor, "
                + "emailEnvioPDF, incluirPDF) " + "VALUES (" + 
                m.id + ",?,?,?,?,"
                + "?," + m.idComuna + ",?,?,?,?"
                + ",?,?,?,?," + m.inactivo + "," + m.valorPublicidad + "," + m.valorComision
                + "," + m.valorFletes + "," + m.valorGrua + ",?,?,?,?," + m.idVendedor + ","
                + "?," + m.incluirPDF + ")",
                m.rut, m.codigo, m.nombre, m.nombreCorto, m.direccion, m.fono1, m.fono2, m.fax, m.celular,
                m.contacto, m.email, m.giro, m.detalles, m.obsPublicidad, m.obsComision, m.obsFletes, m.obsGrua,
                m.emailEnvioPDF);

        // Every new mandante gets one branch copied from its own address and phones and flagged
        // esCM=1. queryIdCasaMatriz and applyMandanteUpdate find it by that flag.
        final BranchInfo si = new BranchInfo();
        si.idMandante = m.id;
        si.direccion = m.direccion;
        si.idComuna = m.idComuna;
        si.nombre = "Casa Matriz";
        si.fono1 = m.fono1;
        si.fono2 = m.fono2;
        si.fax = m.fax;
        si.esCM = 1;

        insertSucursal(session, si);
    }

    public void updateMandante(DbSession session, Mandante m) throws AppException {
        try {
            // All checks and both UPDATEs in applyMandanteUpdate share this transaction; an
            // AppException thrown there skips the commit.
            DbHelper.beginTransaction(session);
            Permisos.checkPermission(session, 0);

            applyMandanteUpdate(session, m);

            DbHelper.commit(session);
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    static void applyMandanteUpdate(DbSession session, Mandante m) throws SQLException, AppException {
        // Each duplicate check excludes the row being edited with id<>, so saving a mandante with
        // its own unchanged RUT, code or names passes.
        if (m.rut.length() != 0 && existsRow(session, "SELECT * FROM Mandante WHERE Rut=? AND id<>" + m.id, m.rut))
            throw new AppException("YA EXISTE otro Mandante con ese RUT. No se puede modificar.");

        if (m.codigo.length() != 0 && existsRow(session, "SELECT * FROM Mandante WHERE Codigo=? AND id<>" + m.id, m.codigo))
            throw new AppException("YA EXISTE existe otro Mandante con ese CÓDIGO. No se puede modificar.");

        if (existsRow(session, "SELECT * FROM Mandante WHERE Nombre=? AND id<>" + m.id, m.nombre))
            throw new AppException("YA EXISTE otro Mandante con ese NOMBRE. No se puede modificar.");

        if (m.nombreCorto.length() != 0
                && existsRow(session, "SELECT * FROM Mandante WHERE NombreCorto=? AND id<>"
                        + m.id, m.nombreCorto))
            throw new AppException("YA EXISTE otro Mandante con ese NOMBRE CORTO. No se puede modificar.");

        if (m.rut.length() > 0) {
            // Reads the stored RUT to compare with the new one; null means the row no longer
            // exists.
            final String rut = queryRutById(session, m.id);

            if (rut == null)
                throw new AppException("YA NO EXISTE el mandante que intenta modificar");

            // A reserved RUT is accepted only if the mandante already holds exactly that RUT. In
            // that case the transaction is rolled back and the method returns before either
            // UPDATE, so nothing is written.
            if (Client.isReservedRut(m.rut)) {
                if (!m.rut.equals(rut))
                    throw new AppException("No puede asignarle ese RUT (" + m.rut + ")");

                // no further changes are applied for this RUT
                DbHelper.rollback(session);
                return;
            }
            else {
                // The document check runs only when a RUT is already stored and the new one
                // differs from it ignoring case. A mandante whose stored RUT is empty may gain one
                // without this check.
                if (rut.length() > 0 && m.rut.compareToIgnoreCase(rut) != 0) {
                    final DataTable dt = DbHelper.queryTable(session, 
                        "SELECT rechazado FROM DetalleEnvioAlSII a, DTV b " 
                            + "WHERE a.idDocV=b.id AND b.idMandante=" + m.id);

                    boolean ok = true;
                    // ok stays true only if every DetalleEnvioAlSII row for this mandante's DTV
                    // documents is rechazado. Rows true and false make it false and block the
                    // change; no rows at all allow it.
                    for (int i = 0; i < dt.getRowCount(); i++)
                        if (dt.getBoolean(i, 0L) == false)
                            ok = false;

                    if (ok == false)
                        throw new AppException(
                            "El Mandante YA REGISTRA documentos tributarios electrónicos válidamente emitidos que requieren de RUT.\n" 
                                + "No puede modificar su RUT");
                }

                // This compare is case-sensitive, unlike the one above. Changing 1234567-k to
                // 1234567-K skips the document check but still calls
                // DteServicio.actualizarEmailIntercambioFE.
                if (m.rut.compareTo(rut) != 0 && CodeValidator.isValidRut(m.rut))
                    DteServicio.actualizarEmailIntercambioFE(session, m.rut, m.id, "Mandante");
            }
        }
        else {
            // Clearing the RUT is refused once any DTV row belongs to this mandante; otherwise
            // DteServicio.limpiarEsFacturElec runs before the row update.
            if (DbHelper.exists(session, "SELECT idMandante FROM DTV WHERE IdMandante=" + m.id))
                throw new AppException(
                    "El Mandante YA REGISTRA documentos emitidos que requieren de RUT.\n" 
                        + "No puede dejarlo sin RUT");
            else
                DteServicio.limpiarEsFacturElec(session, m.id, "Mandante");
        }

        // This UPDATE writes neither esFacturElec nor emailIntercambioXML. The 18 bound strings
        // follow the same order as in insertMandante.
        executeUpdate(session,
            "UPDATE Mandante SET "
                + "Rut=?, "
                + "Codigo=?, "
                + "Nombre=?, "
                + "NombreCorto=?, "
                + "Direccion=?, "
                + "IdComuna=" + m.idComuna + ", "
                + "Fono1=?, "
                + "Fono2=?, "
                + "Fax=?, "
                + "Celular=?, "
                + "Contacto=?, "
                + "Email=?, "
                + "Giro=?, "
                + "Detalles=?, "
                + "Inactivo=" + m.inactivo + ", "
                + "ValorPublicidad=" + m.valorPublicidad + ", "
                + "ValorComision=" + m.valorComision + ", "
                + "ValorFletes=" + m.valorFletes + ", "
                + "ValorGrua=" + m.valorGrua + ", "
                + "ObsPublicidad=?, "
                + "ObsComision=?, "
                + "ObsFletes=?, "
                + "ObsGrua=?, "
                + "IdVendedor=" + m.idVendedor + ", "
                + "emailEnvioPDF=?,"
                + "incluirPDF=" + m.incluirPDF + " "
                + "WHERE id=" + m.id,
            m.rut, m.codigo, m.nombre, m.nombreCorto, m.direccion, m.fono1, m.fono2, m.fax, m.celular,
            m.contacto, m.email, m.giro, m.detalles, m.obsPublicidad, m.obsComision, m.obsFletes, m.obsGrua,
            m.emailEnvioPDF);

        // Copies address, comuna and phones onto the esCM=1 branch, so the casa matriz created by
        // insertMandante keeps matching the mandante; other branches are untouched.
        DbHelper.execute(session, 
            "UPDATE SucursalMandante "
                + "SET direccion=?, "
                + "idComuna=" + m.idComuna + ", "
                + "fono1=?, "
                + "fono2=?, "
                + "fax=? "
                + "WHERE idMandante=" + m.id + " AND esCM=1",
            m.direccion, m.fono1, m.fono2, m.fax);
    }

    /**
     * Returns the stored RUT, which may be empty; null only when no row has that id.
     */
    static String queryRutById(DbSession session, int idMandante) throws SQLException {
        Statement st = DbHelper.createStatement(session);
        ResultSet rs = st.executeQuery("SELECT Rut FROM Mandante WHERE Id=" + idMandante);
        if (rs.next() == false) {
            st.close();
            return null;
        }

        String rut = rs.getString("Rut");

        st.close();
        return rut;
    }

    /**
     * Binds each string with setString at positions 1 to n in argument order, so the i-th ? in sql
     * receives params[i-1]. The caller must close the returned statement.
     */
    private static PreparedStatement prepare(DbSession session, String sql, String... params) throws SQLException {
        final PreparedStatement ps = DbHelper.getConnection(session).prepareStatement(sql);
        for (int i = 0; i < params.length; i++)
            ps.setString(i + 1, params[i]);
        return ps;
    }

    /**
     * True when the query returns at least one row. The statement is closed in finally even when
     * executeQuery throws.
     */
    private static boolean existsRow(DbSession session, String sql, String... params) throws SQLException {
        final PreparedStatement ps = prepare(session, sql, params);
        try {
            return ps.executeQuery().next();
        }
        finally {
            ps.close();
        }
    }

    /**
     * Runs an INSERT or UPDATE with bound strings, ignores the update count and closes the
     * statement in finally.
     */
    private static void executeUpdate(DbSession session, String sql, String... params) throws SQLException {
        final PreparedStatement ps = prepare(session, sql, params);
        try {
            ps.executeUpdate();
        }
        finally {
            ps.close();
        }
    }

    // returns -1 when the mandante has no casa matriz branch
    public static int queryIdCasaMatriz(DbSession session, int idMandante) throws SQLException {
        // A 0 from DbHelper.queryInt is also turned into -1, so a branch whose id is 0 and a
        // missing branch read the same.
        int idSM = DbHelper.queryInt(session, 
            "SELECT id FROM SucursalMandante " 
                + "WHERE idMandante=" + idMandante + " " 
                + "AND esCM=1");
        if (idSM == 0)
            idSM = -1;

        return idSM;
    }

    public void deleteMandante(DbSession session, int idMandante) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkPermission(session, 0);

            // All four checks run before any delete, so a mandante with liquidations, invoices,
            // guías or products is refused with nothing removed.
            if (DbHelper.exists(session, "SELECT * FROM LiqFacturaV WHERE IdMandante=" + idMandante))
                throw new AppException("El mandante registra liquidaciones. No se puede eliminar.");

            if (DbHelper.exists(session, "SELECT * FROM FacturaV WHERE IdMandante=" + idMandante))
                throw new AppException("El mandante registra facturas emitidas. No se puede eliminar.");

            if (DbHelper.exists(session, "SELECT * FROM GuiaV WHERE IdMandante=" + idMandante))
                throw new AppException("El mandante registra guías de despacho emitidas. No se puede eliminar.");

            if (DbHelper.exists(session, "SELECT * FROM Producto WHERE IdMandante=" + idMandante))
                throw new AppException("El mandante registra especies. No se puede eliminar.");

            // Rows in SucursalMandante, LocalMandante and DeptoMandante are deleted first and the
            // Mandante row last, all in the same transaction.
            DbHelper.execute(session, "DELETE FROM SucursalMandante WHERE IdMandante=" + idMandante);
            DbHelper.execute(session, "DELETE FROM LocalMandante WHERE IdMandante=" + idMandante);
            DbHelper.execute(session, "DELETE FROM DeptoMandante WHERE IdMandante=" + idMandante);
            DbHelper.execute(session, "DELETE FROM Mandante WHERE Id=" + idMandante);

            DbHelper.commit(session);
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    // SUCURSALMANDANTE
    public void deleteSucursal(DbSession session, int idSucursalMandante) throws AppException {
        try {
            // Runs under openSession rather than a transaction. It deletes only the row with that
            // id and does not look at esCM, so the casa matriz branch can be removed this way.
            DbHelper.openSession(session);
            Permisos.checkPermission(session, 0);

            DbHelper.execute(session, "DELETE FROM SucursalMandante WHERE Id=" + idSucursalMandante);

            DbHelper.close(session);
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    /**
     * The new branch id comes from insertSucursal and is also written into sucursal.id.
     */
    public int addSucursal(DbSession session, BranchInfo sucursal) throws AppException {
        try {
            // The flag-clearing UPDATEs and the INSERT inside insertSucursal share this
            // transaction.
            DbHelper.beginTransaction(session);
            Permisos.checkPermission(session, 0);

            int idSM = insertSucursal(session, sucursal);

            DbHelper.commit(session);
            
            return idSM;
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    /**
     * Draws the id first. When the new branch takes DespachoAqui or FacturacionAqui, that flag is
     * cleared on every existing branch of the mandante before the INSERT, so the new branch ends
     * as the only holder: existing A with despacho 1 plus new B with despacho 1 ends as A 0 and B
     * 1.
     */
    static int insertSucursal(DbSession session, BranchInfo si) throws SQLException {
        si.id = DbHelper.nextId(session, "SucursalMandante");

        if (si.despachoAqui == 1)
            DbHelper.execute(session, "UPDATE SucursalMandante SET DespachoAqui=0 " 
                + "WHERE IdMandante='" + si.idMandante + "'");

        if (si.facturacionAqui == 1)
            DbHelper.execute(session, "UPDATE SucursalMandante SET FacturacionAqui=0 " 
                + "WHERE IdMandante='" + si.idMandante + "'");

        // Seven strings are bound in column order; the ids, comuna and three flags are
        // concatenated.
        executeUpdate(session, 
            "INSERT INTO SucursalMandante " 
                + "(Id, IdMandante, Direccion, IdComuna,"
                + "Fono1, Fono2, Fax, Celular, Contacto, " 
                + "Comentario, DespachoAqui, FacturacionAqui, esCM) "
                + "VALUES (" + si.id + ", " + si.idMandante + ", ?, " + si.idComuna + ", "
                + "?, ?, ?"
                + ", ?, ?, ?, "
                + si.despachoAqui + ", " + si.facturacionAqui + ", " + si.esCM + ")",
            si.direccion, si.fono1, si.fono2, si.fax, si.celular, si.contacto, si.comentario);

        return si.id;
    }

    public void updateSucursal(DbSession session, BranchInfo sucursal) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkPermission(session, 0);

            applySucursalUpdate(session, sucursal);

            DbHelper.commit(session);
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    /**
     * Clears each set flag on every branch of the mandante, this one included, before the UPDATE
     * writes this branch's own values. Reversing the order would wipe the flag just written.
     * si.idMandante must be set, because the clear is keyed by it rather than by si.id.
     */
    static void applySucursalUpdate(DbSession session, BranchInfo si) throws SQLException {
        if (si.despachoAqui == 1)
            DbHelper.execute(session, 
                "UPDATE SucursalMandante SET DespachoAqui=0 " 
                    + "WHERE IdMandante='" + si.idMandante + "'");

        if (si.facturacionAqui == 1)
            DbHelper.execute(session, 
                "UPDATE SucursalMandante SET FacturacionAqui=0 " 
                    + "WHERE IdMandante='" + si.idMandante + "'");

        executeUpdate(
            session,
            "UPDATE SucursalMandante SET Direccion=?,"
                + "IdComuna=" + si.idComuna + ","
                + "Fono1=?,"
                + "Fono2=?,"
                + "Fax=?,"
                + "Celular=?, "
                + "Contacto=?, "
                + "Comentario=?,"
                + "DespachoAqui=" + si.despachoAqui + ", "
                + "FacturacionAqui=" + si.facturacionAqui + " "
                + "WHERE Id=" + si.id,
            si.direccion, si.fono1, si.fono2, si.fax, si.celular, si.contacto, si.comentario);
    }

    public Vector listSucursales(DbSession session, int idMandante) throws AppException {
        try {
            DbHelper.openSession(session);
            Permisos.checkPermission(session, 0);

            // Same helper that queryMandanteById uses to fill m.sucursales.
            final Vector v = querySucursales(session, idMandante);

            DbHelper.close(session);
            return v;
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    static Vector querySucursales(DbSession session, int idMandante) throws SQLException {
        Statement st = DbHelper.getConnection(session).createStatement();
        // Rows are ordered by Direccion, and each BranchInfo takes idMandante from the argument
        // instead of reading it from the row.
        ResultSet rs = st.executeQuery("SELECT * FROM SucursalMandante " + "WHERE IdMandante=" + idMandante
                + " " + "ORDER BY Direccion");

        Vector v = new Vector();
        while (rs.next()) {
            BranchInfo si = new BranchInfo();
            si.idMandante = idMandante;
            si.id = rs.getInt("Id");
            si.direccion = rs.getString("Direccion");
            si.idComuna = rs.getInt("IdComuna");
            si.fono1 = rs.getString("Fono1");
            si.fono2 = rs.getString("Fono2");
            si.fax = rs.getString("Fax");
            si.celular = rs.getString("Celular");
            si.contacto = rs.getString("Contacto");
            si.comentario = rs.getString("Comentario");
            si.despachoAqui = rs.getInt("DespachoAqui");
            si.facturacionAqui = rs.getInt("FacturacionAqui");

            v.add(si);
        }

        st.close();
        return v;
    }

    // LOCALMANDANTE
    public Vector listLocales(DbSession session, int idMandante) throws AppException {
        try {
            DbHelper.open(session);
            Permisos.checkPermission(session, 0);

            final Statement st = DbHelper.getConnection(session).createStatement();
            // Locales are sorted by Nombre; addLocal and updateLocal keep their codes unique
            // within one mandante.
            final ResultSet rs = st.executeQuery(
                "SELECT * FROM LocalMandante " 
                    + "WHERE IdMandante=" + idMandante + " " 
                    + "ORDER BY Nombre");

            final Vector v = new Vector();
            while (rs.next()) {
                final LocalMandante lm = new LocalMandante();
                lm.id = rs.getInt("Id");
                lm.idMandante = idMandante;
                lm.codigo = rs.getString("Codigo");
                lm.nombre = rs.getString("Nombre");

                v.add(lm);
            }

            st.close();
            DbHelper.close(session);
            return v;
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    public int addLocal(DbSession session, LocalMandante lm) throws AppException {
        try {
            DbHelper.openSession(session);
            Permisos.checkPermission(session, 0);

            // Code uniqueness is scoped to the mandante, so two mandantes may each have a local
            // with the same Codigo.
            if (existsRow(session,
                "SELECT Codigo FROM LocalMandante "
                    + "WHERE IdMandante=" + lm.idMandante + " "
                    + "AND Codigo=?", lm.codigo))
                throw new AppException("Ya existe registrado un local del mandante con ese código.");

            // insertLocal writes the new id into lm.id and returns the same value.
            int idNewLM = insertLocal(session, lm);

            DbHelper.close(session);
            return idNewLM;
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    static int insertLocal(DbSession session, LocalMandante lm) throws SQLException {
        lm.id = DbHelper.nextId(session, "LocalMandante");

        executeUpdate(session, 
            "INSERT INTO LocalMandante (Id, IdMandante, Codigo, Nombre) " 
                + "VALUES (" + lm.id + "," + lm.idMandante + ",?,?)", lm.codigo, lm.nombre);

        return lm.id;
    }

    public void updateLocal(DbSession session, LocalMandante lm, String codigoLMActual) throws AppException {
        try {
            DbHelper.openSession(session);
            Permisos.checkPermission(session, 0);

            // The duplicate query does not exclude this local's own id, so it runs only when the
            // code changes. The caller must pass the stored code as codigoLMActual; otherwise an
            // unchanged code would match its own row and be refused. Names are not checked.
            if (lm.codigo.equals(codigoLMActual) == false) {
                if (existsRow(session,
                    "SELECT Codigo FROM LocalMandante "
                        + "WHERE IdMandante=" + lm.idMandante + " "
                        + "AND Codigo=?", lm.codigo))
                    throw new AppException("Ya existe registrado otro local del mandante con ese código.");
            }

            executeUpdate(session, "UPDATE LocalMandante SET "
                + "Codigo=?,"
                + "Nombre=? "
                + "WHERE Id=" + lm.id, lm.codigo, lm.nombre);

            DbHelper.close(session);
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    public void deleteLocal(DbSession session, int idLocalMandante) throws AppException {
        try {
            DbHelper.openSession(session);
            Permisos.checkPermission(session, 0);

            // Loads every matching product id but uses only the count: any product on this local
            // blocks the delete.
            Vector v = DbHelper.queryVector(session, "SELECT Id FROM Producto " 
                + "WHERE IdLocalMandante=" + idLocalMandante);
            if (v.size() > 0)
                throw new AppException("Hay especies asociadas al local, no se puede eliminar.");

            DbHelper.execute(session, "DELETE FROM LocalMandante WHERE Id=" + idLocalMandante);

            DbHelper.close(session);
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    // DEPTOMANDANTE
    public Vector listDeptos(DbSession session, int idMandante) throws AppException {
        try {
            DbHelper.openSession(session);
            Permisos.checkPermission(session, 0);

            final Statement st = DbHelper.getConnection(session).createStatement();
            // Sorted by Codigo, whereas locales are sorted by Nombre.
            final ResultSet rs = st.executeQuery(
                "SELECT * FROM DeptoMandante " 
                    + "WHERE IdMandante=" + idMandante + " " 
                    + "ORDER BY Codigo");

            final Vector vec = new Vector();
            while (rs.next()) {
                final DeptoMandante dm = new DeptoMandante();
                dm.id = rs.getInt("Id");
                dm.codigo = rs.getString("Codigo");
                dm.nombre = rs.getString("Nombre");
                dm.idMandante = idMandante;

                vec.add(dm);
            }

            st.close();
            DbHelper.close(session);
            return vec;
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    public DeptoMandante getDepto(DbSession session, int idDeptoMandante) throws AppException {
        try {
            DbHelper.openSession(session);
            Permisos.checkPermission(session, 0);

            // Null when no departamento has that id.
            final DeptoMandante dm = queryDeptoById(session, idDeptoMandante);

            DbHelper.close(session);
            return dm;
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    /**
     * IdMandante is read from the row, while the id comes from the argument.
     */
    static DeptoMandante queryDeptoById(DbSession session, int idDeptoMandante) throws SQLException {
        Statement st = DbHelper.getConnection(session).createStatement();
        ResultSet rs = st.executeQuery("SELECT * FROM DeptoMandante WHERE Id=" + idDeptoMandante);
        if (rs.next() == false) {
            st.close();
            return null;
        }

        DeptoMandante dm = new DeptoMandante();
        dm.id = idDeptoMandante;
        dm.codigo = rs.getString("Codigo");
        dm.nombre = rs.getString("Nombre");
        dm.idMandante = rs.getInt("IdMandante");

        st.close();
        return dm;
    }

    public int addDepto(DbSession session, DeptoMandante dm) throws AppException {
        try {
            int idNewDM;

            DbHelper.openSession(session);
            Permisos.checkPermission(session, 0);

            // Codigo and Nombre must each be unique within the mandante. The code check runs
            // first, so a clash on both is reported as a code clash.
            if (existsRow(session, "SELECT Id FROM DeptoMandante "
                    + "WHERE IdMandante=" + dm.idMandante + " "
                    + "AND Codigo=?", dm.codigo))
                throw new AppException("Ya existe registrada un departamento del mandante con ese código.");

            if (existsRow(session, "SELECT Id FROM DeptoMandante "
                    + "WHERE IdMandante=" + dm.idMandante + " "
                    + "AND Nombre=?", dm.nombre))
                throw new AppException("Ya existe registrada un departamento del mandante con esa descripción.");

            idNewDM = insertDepto(session, dm);

            DbHelper.close(session);
            return idNewDM;
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    /**
     * Writes Id, the two bound strings and IdMandante. The new id is stored back into dm.id as
     * well as returned.
     */
    static int insertDepto(DbSession session, DeptoMandante dm) throws SQLException {
        dm.id = DbHelper.nextId(session, "DeptoMandante");

        executeUpdate(session, 
            "INSERT INTO DeptoMandante (Id, Codigo, Nombre, IdMandante) " 
                + "VALUES (" + dm.id + ", ?,?," + dm.idMandante + ")", dm.codigo, dm.nombre);

        return dm.id;
    }

    public void updateDepto(DbSession session, DeptoMandante dm) throws AppException {
        try {
            DbHelper.openSession(session);
            Permisos.checkPermission(session, 0);

            // Unlike updateLocal, these checks exclude the row itself with Id<>, so no previous
            // code is needed and the name is checked too.
            if (existsRow(session, "SELECT Id FROM DeptoMandante "
                + "WHERE IdMandante=" + dm.idMandante + " "
                + "AND Codigo=? AND Id<>" + dm.id, dm.codigo))
                throw new AppException("Ya existe registrada otro departamento del mandante con ese código.");

            if (existsRow(session,
                "SELECT Id FROM DeptoMandante "
                    + "WHERE IdMandante=" + dm.idMandante + " "
                    + "AND Nombre=? AND Id<>" + dm.id, dm.nombre))
                throw new AppException("Ya existe registrado otro departamento del mandante con ese nombre.");

            executeUpdate(session,
                "UPDATE DeptoMandante SET Codigo=?," + "Nombre=? "
                    + "WHERE Id=" + dm.id, dm.codigo, dm.nombre);

            DbHelper.close(session);
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    public void deleteDepto(DbSession session, int idDeptoMandante) throws AppException {
        try {
            DbHelper.openSession(session);
            Permisos.checkPermission(session, 0);

            // TOP 1 returns at most one product id, which is enough to decide whether the delete
            // is blocked.
            final Vector v = DbHelper.queryVector(session, 
                "SELECT TOP 1 Id FROM Producto " 
                    + "WHERE IdDepartamento=" + idDeptoMandante);

            if (v.size() > 0)
                throw new AppException("Hay especies asociadas al departamento, no se puede eliminar.");

            DbHelper.execute(session, "DELETE FROM DeptoMandante WHERE Id=" + idDeptoMandante);

            DbHelper.close(session);
        }
        catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }
}
