/*
 * Reads and writes the company's own profile, which is kept in the Empresa table, the activity
 * codes in CodigoActEco, and the contact details of branch 1 in Sucursal. The public methods open
 * a read scope or a transaction through DbHelper, check permission level 0, and pass any exception
 * through DbHelper.handleException. The package-level static helpers run bare queries on a scope
 * the caller already holds, so other server code can use them inside its own work. Every read
 * takes the first Empresa row without testing rs.next(), so Empresa must hold a row.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import reutil.ActivityCode;
import reutil.AppException;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.EmailAccount;
import reutil.Permisos;
import reutil.SqlFormat;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/** Gestiona la informacion de la empresa propia. */
public class CompanyInfoRepository {

    /** Retorna datos de empresa. */
    public DocumentRecord getCompanyInfo(DbSession session) throws AppException {
        // Permisos.check runs inside the read scope, so a failed check goes through
        // handleException in the same way as a query error.
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            DocumentRecord info = queryCompanyInfo(session);
            DbHelper.finish(session);
            return info;
        } catch (Exception ex) {
            throw DbHelper.handleException(session, ex);
        }
    }
    /**
     * Does the same read as getCompanyInfo but skips the permission check, for server-side callers
     * that do not act on a client request.
     */
    static DocumentRecord loadCompanyInfo(DbSession session) throws Exception {
        try {
            DbHelper.beginRead(session);
            DocumentRecord info = queryCompanyInfo(session);
            DbHelper.finish(session);
            return info;
        } catch (Exception ex) {
            throw DbHelper.handleException(session, ex);
        }
    }

    /**
     * Fills a new record from the Empresa row, then appends one ActivityCode for each CodigoActEco
     * row. It opens no scope and finishes none, so the caller must already hold one. ocLyNEnXml
     * and branch come from other helpers, which use the same session while rs is still open.
     */
    static DocumentRecord queryCompanyInfo(DbSession session) throws SQLException {
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery("SELECT * FROM Empresa");
        rs.next();
        DocumentRecord info= new DocumentRecord();
        // The RUT comes from the session, not from the Empresa row, although saveCompanyInfo does
        // write info.rut back to Empresa.Rut.
        info.rut= session.companyRut;
        info.name= rs.getString("nombre");
        info.address= rs.getString("direccion");
        info.communeId= rs.getInt("idComuna");
        info.phone1= rs.getString("Fono1");
        info.phone2= rs.getString("Fono2");
        info.fax= rs.getString("Fax");
        info.mobile= rs.getString("Celular");
        info.giro= rs.getString("Giro");
        info.email= rs.getString("Email");
        info.warehouseId= rs.getInt("IdBodega");
        info.fechaResolucion= DateValue.read(rs, "fechaResolFE");
        info.feResolNumber= rs.getLong("nResolFE");
        info.rutEnvia= rs.getString("rutRepLegal");
        info.repLegalName= rs.getString("nombreRepLegal");
        info.xmlContactName= rs.getString("nombreContactoXML");
        info.xmlContactPhone= rs.getString("fonoContactoXML");
        info.xmlContactEmail= rs.getString("emailContactoXML");
        info.acepComContactName= rs.getString("nombreContactoAcepCom");
        info.acepComContactPhone= rs.getString("fonoContactoAcepCom");
        info.acepComContactEmail= rs.getString("emailContactoAcepCom");
        info.mailConfigId= rs.getInt("idEmailFE");
        // This value is not an Empresa column. It is read by key through CodigoSecuencia.
        info.ocLyNEnXml= CodigoSecuencia.readValorEntero(session, "ocLyNEnXML");
        info.beResolDate= DateValue.read(rs, "fechaResolBE");
        info.beResolNumber= rs.getLong("nResolBE");
        // Only branches that match the DocumentType.ACTIVE filter are attached.
        info.branch= SucursalDao.loadSucursales(session, DocumentType.ACTIVE);
        rs.close();
        // The same Statement is reused once the first ResultSet is closed. There is no ORDER BY,
        // so the codes arrive in whatever order the database returns them.
        rs= stmt.executeQuery("SELECT * FROM CodigoActEco");
        while(rs.next()) {
            ActivityCode ace= new ActivityCode();
            ace.code= rs.getInt("Codigo");
            ace.name= rs.getString("Nombre");
            info.activityCodes.add(ace);
        }
        stmt.close();
        return info;
    }

    /**
     * Refreshes only rutEnvia, mailConfigId and ocLyNEnXml on a record the caller already has,
     * inside its own read scope and with no permission check. All other fields keep their values.
     */
    static void refreshCompanyInfo(DbSession session, DocumentRecord info) throws AppException {
        try {
            DbHelper.beginRead(session);
            refreshRepLegalAndEmailId(session, info);
            DbHelper.finish(session);
        } catch (Exception ex) {
            throw DbHelper.handleException(session, ex);
        }
    }

    /**
     * This is the bare form of refreshCompanyInfo, so the caller must hold an open scope.
     */
    static void refreshRepLegalAndEmailId(DbSession session, DocumentRecord info) throws SQLException {
        Statement stmt= DbHelper.createStatement(session);
        ResultSet rs= stmt.executeQuery("SELECT rutRepLegal, idEmailFE FROM Empresa");
        rs.next();
        info.rutEnvia= rs.getString("rutRepLegal");
        info.mailConfigId= rs.getInt("idEmailFE");
        info.ocLyNEnXml= CodigoSecuencia.readValorEntero(session, "ocLyNEnXML");
        stmt.close();
    }

    /**
     * Returns rutRepLegal from the first Empresa row. A SQL NULL comes back as null, and the
     * caller must hold the scope.
     */
    static String queryRepLegalRut(DbSession session) throws SQLException {
        Statement stmt= DbHelper.createStatement(session);
        ResultSet rs= stmt.executeQuery("SELECT rutRepLegal FROM Empresa");
        rs.next();
        String rut= rs.getString("rutRepLegal");
        stmt.close();
        return rut;
    }

    /** Retorna la cuenta de email FE de la empresa, o null si no hay. */
    public EmailAccount getEmailConfig(DbSession session) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            // The null that loadEmailConfig returns when no account is set up is passed straight
            // to the client.
            EmailAccount cuenta= loadEmailConfig(session);
            DbHelper.finish(session);
            return cuenta;
        } catch (Exception ex) {
            throw DbHelper.handleException(session, ex);
        }
    }

    /**
     * Does the same work as getEmailConfig but without the permission check. It still opens and
     * finishes its own read scope.
     */
    static EmailAccount queryEmailConfig(DbSession session) throws AppException {
        try {
            DbHelper.beginRead(session);
            EmailAccount cuenta= loadEmailConfig(session);
            DbHelper.finish(session);
            return cuenta;
        } catch (Exception ex) {
            throw DbHelper.handleException(session, ex);
        }
    }

    /**
     * The statement is closed before EmailAccountService is called, so only one statement is open
     * at a time. Example: an idEmailFE of 0 returns null without a second query, and so does a SQL
     * NULL, which getInt reads as 0. An idEmailFE of 3 returns account 3.
     */
    static EmailAccount loadEmailConfig(DbSession session) throws SQLException {
        Statement stmt= DbHelper.createStatement(session);
        ResultSet rs= stmt.executeQuery("SELECT idEmailFE FROM Empresa");
        rs.next();
        int idEmail= rs.getInt("idEmailFE");
        stmt.close();
        if (idEmail<=0)
            return null;
        return EmailAccountService.queryEmailAccount(session, idEmail);
    }

    /**
     * Returns the raw idEmailFE value. Unlike loadEmailConfig, it leaves 0 and negative values for
     * the caller to interpret.
     */
    static int queryEmailId(DbSession session) throws SQLException {
        Statement stmt= DbHelper.createStatement(session);
        ResultSet rs= stmt.executeQuery("SELECT idEmailFE FROM Empresa");
        rs.next();
        int idEmail= rs.getInt("idEmailFE");
        stmt.close();
        return idEmail;
    }

    /**
     * The Empresa update, the rebuild of CodigoActEco and the branch 1 update all run in one
     * transaction and are committed together at the end. validate() runs before any SQL, so a
     * record that fails validation writes nothing.
     */
    public void saveCompanyInfo(DbSession session, DocumentRecord companyInfo) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.check(session, 0);
            companyInfo.validate();
            // There is no WHERE clause, so every Empresa row is updated. Numbers and dates are
            // placed directly in the SQL text, while the 17 text values are bound. The order of
            // the arguments must match the order of the 17 ? markers exactly.
            executeWith(session, "UPDATE Empresa"
                    + " SET Rut=?, Nombre=?, Direccion=?,"
                    +" IdComuna="+companyInfo.communeId+","
                    +" Fono1=?, Fono2=?, Fax=?,"
                    +" Celular=?, Giro=?, Email=?,"
                    +" fechaResolFE="+SqlFormat.formatDate(companyInfo.fechaResolucion)+", nResolFE="+companyInfo.feResolNumber+","
                    +" fechaResolBE="+SqlFormat.formatDate(companyInfo.beResolDate)+", nResolBE="+companyInfo.beResolNumber+","
                    +" rutRepLegal=?, nombreRepLegal=?,"
                    +" nombreContactoXML=?,"
                    +" fonoContactoXML=?, emailContactoXML=?,"
                    +" nombreContactoAcepCom=?,"
                    +" fonoContactoAcepCom=?, emailContactoAcepCom=?,"
                    +" idEmailFE="+SqlFormat.formatLong((long)companyInfo.mailConfigId),
                    companyInfo.rut, companyInfo.name, companyInfo.address,
                    companyInfo.phone1, companyInfo.phone2, companyInfo.fax,
                    companyInfo.mobile, companyInfo.giro, companyInfo.email,
                    companyInfo.rutEnvia, companyInfo.repLegalName,
                    companyInfo.xmlContactName,
                    companyInfo.xmlContactPhone, companyInfo.xmlContactEmail,
                    companyInfo.acepComContactName,
                    companyInfo.acepComContactPhone, companyInfo.acepComContactEmail);
            // Delete-then-insert leaves CodigoActEco matching companyInfo.activityCodes exactly.
            // An empty list leaves the table empty.
            DbHelper.execute(session, "DELETE FROM CodigoActEco");
            // Each code's number goes into the SQL text and its name is bound. Rows are inserted
            // in list order, and duplicates in the list are inserted as they are.
            for(ActivityCode ace: (Vector<ActivityCode>) companyInfo.activityCodes) {
                executeWith(session, "INSERT INTO CodigoActEco (Codigo, Nombre)"
                        +" VALUES ("+ace.code+",?)", ace.name);
            }
            // Branch 1 gets the company's address, commune, phones, fax, mobile and email. Name
            // and Giro are not copied.
            executeWith(session, "UPDATE Sucursal SET Direccion=?, IdComuna="+companyInfo.communeId
                    +", Fono1=?, Fono2=?, Fax=?"
                    +", Celular=?, Email=? WHERE id=1",
                    companyInfo.address, companyInfo.phone1, companyInfo.phone2, companyInfo.fax, companyInfo.mobile, companyInfo.email);
            DbHelper.commit(session);
        } catch (Exception ex) {
            throw DbHelper.handleException(session, ex);
        }
    }

    /**
     * This is the bare write for callers that already hold a transaction, and it does no
     * validation or permission check. It writes 11 bound Empresa fields, leaving out the XML and
     * commercial-acceptance contacts and idEmailFE. It then rebuilds CodigoActEco and updates
     * branch 1 in the same way as saveCompanyInfo.
     */
    static void writeCompanyInfo(DbSession session, DocumentRecord info) throws SQLException {
        executeWith(session, "UPDATE Empresa"
                + " SET Rut=?, Nombre=?, Direccion=?,"
                +" IdComuna="+info.communeId+","
                +" Fono1=?, Fono2=?, Fax=?,"
                +" Celular=?, Giro=?, Email=?,"
                +" fechaResolFE="+SqlFormat.formatDate(info.fechaResolucion)+", nResolFE="+info.feResolNumber+","
                +" fechaResolBE="+SqlFormat.formatDate(info.beResolDate)+", nResolBE="+info.beResolNumber+","
                +" rutRepLegal=?, nombreRepLegal=?",
                info.rut, info.name, info.address,
                info.phone1, info.phone2, info.fax,
                info.mobile, info.giro, info.email,
                info.rutEnvia, info.repLegalName);
        DbHelper.execute(session, "DELETE FROM CodigoActEco");
        for(ActivityCode ace: (Vector<ActivityCode>) info.activityCodes) {
            executeWith(session, "INSERT INTO CodigoActEco (Codigo, Nombre)"
                    +" VALUES ("+ace.code+",?)", ace.name);
        }
        executeWith(session, "UPDATE Sucursal SET Direccion=?, IdComuna="+info.communeId
                +", Fono1=?, Fono2=?, Fax=?"
                +", Celular=?, Email=? WHERE id=1",
                info.address, info.phone1, info.phone2, info.fax, info.mobile, info.email);
    }

    /**
     * Gets the session's connection through a short-lived Statement, which is closed in finally;
     * closing a Statement does not close its Connection. It then binds params[i] as a string at
     * position i+1 and runs the update. Example: with the params ("A","B"), "A" fills the first ?
     * and "B" the second. The number of params must equal the number of ? markers.
     */
    private static void executeWith(DbSession session, String sql, String... params) throws SQLException {
        Statement stmt= DbHelper.createStatement(session);
        PreparedStatement ps;
        try {
            ps= stmt.getConnection().prepareStatement(sql);
        } finally {
            stmt.close();
        }
        try {
            for (int i= 0; i < params.length; i++)
                ps.setString(i + 1, params[i]);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }


    static DocumentRecord load(DbSession session) throws Exception {
        return loadCompanyInfo(session);
    }

}
