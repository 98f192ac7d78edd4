/*
 * Manages the tax catalog (the Impuesto table) and the dated values of specific taxes (the
 * CompImpEsp table) for the billing server. Each public method opens a read or write transaction
 * on the session, checks permission, calls a static helper that does the SQL, and commits; any
 * exception goes through DbHelper.wrapException instead. The static helpers assume a transaction
 * is already open, so other server classes can reuse them inside their own transactions. Two
 * resolve methods fill in missing tax and retention ids on documents by looking up their SII
 * codes. Deleting or recoding a tax is refused while it is referenced or when its code is one of a
 * fixed list of standard codes.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.config.Configuracion;
import facturacion.ent.CreditNoteRetention;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocTax;
import facturacion.ent.DocumentType;
import facturacion.ent.GuiaDespacho;
import facturacion.ent.Impuesto;
import facturacion.ent.ImpuestoDetalle;
import facturacion.ent.ItemRetention;
import facturacion.ent.Retencion;
import facturacion.ent.StatusRecord;
import facturacion.ent.TaxDocument;
import reutil.DbHelper;
import reutil.Util;

public class TaxDataAccess
{
    /**
     * Uses a Statement only to reach the session's Connection, then prepares strSQL on it.
     * Parameters are bound in order to placeholders 1..n with setObject, so params must match the
     * count and order of the ? marks in strSQL.
     */
    private static PreparedStatement prepare(reutil.DbSession session, String strSQL, Object... params)
            throws SQLException
    {
        Statement stmt = reutil.DbHelper.createStatement(session);
        PreparedStatement ps = stmt.getConnection().prepareStatement(strSQL);
        stmt.close();
        // JDBC parameter indexes are 1-based, hence i + 1.
        for (int i = 0; i < params.length; i++)
            ps.setObject(i + 1, params[i]);
        return ps;
    }

    /**
     * Runs a parameterized query and reports whether it returned at least one row. The uniqueness
     * checks in insertTax and updateTax are built on it.
     */
    private static boolean existsWith(reutil.DbSession session, String strSQL, Object... params)
            throws SQLException
    {
        PreparedStatement ps = prepare(session, strSQL, params);
        ResultSet rs = ps.executeQuery();
        // Only the first rs.next() is needed: any matching row makes the answer true.
        boolean found = rs.next();
        ps.close();
        return found;
    }

    /**
     * Runs a parameterized INSERT, UPDATE or DELETE and closes the statement. The affected row
     * count is not returned.
     */
    private static void updateWith(reutil.DbSession session, String strSQL, Object... params)
            throws SQLException
    {
        PreparedStatement ps = prepare(session, strSQL, params);
        ps.executeUpdate();
        ps.close();
    }

    // listTaxes
    // [tipo: -1: cualquier tipo]
    public reutil.DataTable listTaxes(reutil.DbSession session, int usadoEn, int tipo) throws reutil.AppException
    {
        // Checks permission 0 inside a read transaction, then delegates to buildTaxList; failures
        // are wrapped and rethrown rather than returned as an empty table.
        reutil.DataTable dt;
        try {
            reutil.DbHelper.beginRead(session);
            reutil.Permisos.checkPermission(session, 0);

            dt = buildTaxList(session, usadoEn, tipo);

            reutil.DbHelper.commit(session);
        }
        catch (Exception x) {
            throw reutil.DbHelper.wrapException(session, x);
        }
        return (dt);
    }
    
    static reutil.DataTable buildTaxList(reutil.DbSession session, int usadoEn, int tipo)
            throws SQLException
    {
        reutil.DataTable dt = new reutil.DataTable();
        String strSQL;
        Statement stmt = reutil.DbHelper.createStatement(session);
        strSQL = "SELECT a.id, a.codigoSII, a.nombre, a "
                + ".descripcion FROM Impuesto a ";
        if(usadoEn == DocumentType.ACTIVOS)
            strSQL += "WHERE a.inactivo=0 ";
        else if(usadoEn == DocumentType.INACTIVOS)
            strSQL += "WHERE a.inactivo=1 ";
        // tipo = -1 means every type, so no tipo condition is added.
        if (tipo != -1) // Si se necesita solo un tipo
        {
            if (usadoEn != DocumentType.TODOS)
                strSQL += "AND ";
            else
                strSQL += "WHERE ";
            strSQL += "tipo=" + tipo + " ";
        }
        strSQL += "ORDER BY descripcion";

        // Each row becomes a Vector of id, SII code, name and description, in that order. The
        // column positions used below depend on this order.
        ResultSet rs = stmt.executeQuery(strSQL);
        Vector row;
        while (rs.next())
        {
            row = new Vector();
            row.add(rs.getInt("Id"));
            row.add(rs.getString("codigoSII"));
            row.add(rs.getString("nombre"));
            row.add(rs.getString("descripcion"));
            dt.addRow(row);
        }

        // Column 0 holds the id. Three header names are supplied for the four values in each row,
        // matching the code, name and description columns.
        dt.setIdColumn(0, "Id");
        dt.setColumnNames(new String[] {
            "Cód.SII", "Nombre", "Descripción"});

        stmt.close();
        return(dt);
    }

    // getTax: id:Impuesto
    public Impuesto getTax(reutil.DbSession session, int idImpuesto) throws reutil.AppException
    {
        Impuesto rImp;
        try {
            reutil.DbHelper.beginRead(session);
            reutil.Permisos.checkPermission(session, 0);

            rImp = loadTax(session, idImpuesto);

            reutil.DbHelper.commit(session);
        }
        catch (Exception x) {
            throw reutil.DbHelper.wrapException(session, x);
        }

        return (rImp);
    }

    /**
     * Reads every column of the tax row with the given id into a new Impuesto. Returns null when
     * no row exists, so callers must test for null before use.
     */
    static Impuesto loadTax(reutil.DbSession session, int idImpuesto) throws SQLException
    {
        String strSQL;
        Statement stmt = reutil.DbHelper.createStatement(session);
        strSQL = "SELECT * FROM Impuesto WHERE Id=" + idImpuesto;
        ResultSet rs = stmt.executeQuery(strSQL);
        if (!rs.next())
        {
            stmt.close();
            return(null);
        }

        Impuesto imp = new Impuesto();
        // The id is taken from the argument rather than the row; it equals the row's Id because of
        // the WHERE clause.
        imp.id = idImpuesto;
        imp.tipo = rs.getInt("tipo");
        imp.codigoSII = rs.getString("codigoSII");
        imp.nombre = rs.getString("nombre");
        imp.porcentaje = rs.getBigDecimal("porcentaje");
        imp.descripcion = rs.getString("descripcion");
        imp.daCreditoFiscal = rs.getInt("daCreditoFiscal");
        imp.inactivo = rs.getInt("inactivo");

        stmt.close();
        return(imp);
    }

    /**
     * Works in two steps: it finds the id by name, then reloads the full record through loadTax. A
     * missing name returns null. If several rows share a name, the first one the database returns
     * is used.
     */
    static Impuesto loadTaxByName(reutil.DbSession session, String pNombreImpuesto) throws SQLException
    {
        int idImpuesto;
        String strSQL;
        strSQL = "SELECT id FROM Impuesto WHERE nombre=?";
        PreparedStatement stmt = prepare(session, strSQL, pNombreImpuesto);
        ResultSet rs = stmt.executeQuery();
        if (!rs.next())
        {
            stmt.close();
            return(null);
        }
        // The statement is closed before loadTax runs its own query on the same session.
        idImpuesto = rs.getInt("id");
        stmt.close();
        return loadTax(session, idImpuesto);
    }

    /**
     * Same two-step lookup as loadTaxByName, keyed on codigoSII. It returns null for an unknown
     * code, and resolveDocumentTaxes relies on that null. The code is compared exactly as given,
     * without trimming.
     */
    static Impuesto loadTaxByCode(reutil.DbSession session, String strCodigoSII) throws SQLException
    {
        int idImpuesto;
        String strSQL;
        strSQL = "SELECT id FROM Impuesto WHERE codigoSII=?";
        PreparedStatement stmt = prepare(session, strSQL, strCodigoSII);
        ResultSet rs = stmt.executeQuery();
        if (!rs.next())
        {
            stmt.close();
            return(null);
        }
        idImpuesto = rs.getInt("id");
        stmt.close();
        return loadTax(session, idImpuesto);
    }

    /**
     * For each tax or retention of the document given only by its SII code, looks up its id
     * and stores it. If the code is not found and bReconocerDT is set, throws.
     */
    static void resolveDocumentTaxes(reutil.DbSession session, TaxDocument doc, boolean bReconocerDT)
            throws SQLException, reutil.AppException
    {
        // Pass 1 of 4 covers the document-level additional taxes. Only entries with idImpuesto 0
        // and a non-empty code are looked up. Entries that already have an id are left as they
        // are, so running the method again does no extra work for them.
        for (int i=0; i<doc.impuestos.impuestosAdicionales.size(); i++)
        {
            DocTax impadi = (DocTax)doc.impuestos.impuestosAdicionales.get(i);
            if (impadi.idImpuesto == 0
                    && impadi.codigoSII.length() != 0)
            {
                Impuesto imp = loadTaxByCode(session, impadi.codigoSII);
                // An unknown code leaves the id at 0 when bReconocerDT is false. When it is true,
                // the first unknown code throws, and entries resolved before it in this or earlier
                // passes keep their new ids, because the document is changed in place.
                if (imp != null)
                    impadi.idImpuesto = imp.id;
                else
                if (bReconocerDT)
                    throw new reutil.AppException("Documento menciona Impuesto adicional o específico de código no reconocido: " + impadi.codigoSII);
            }
        }
        // Pass 2 covers document-level retentions. They are resolved through RetencionDao against
        // the Retencion table, not Impuesto.
        for (int i=0; i<doc.impuestos.retenciones.size(); i++)
        {
            CreditNoteRetention impret = (CreditNoteRetention)doc.impuestos.retenciones.get(i);
            if (impret.idRetencion == 0
                    && impret.codigoSII.length() != 0)
            {
                Retencion imp = RetencionDao.findRetencionByCodigo(session, impret.codigoSII);
                if (imp != null)
                    impret.idRetencion = imp.id;
                else
                if (bReconocerDT)
                    throw new reutil.AppException("Documento menciona Retención de código no reconocido: " + impret.codigoSII);
            }
        }
        // Passes 3 and 4 repeat the same rule for each detail line: first its taxes, then its
        // retentions.
        for (int i=0; i<doc.detalles.size(); i++)
        {
            DetalleDocumento det = (DetalleDocumento)doc.detalles.get(i);
            for (int j=0; j<det.infoImpuestos.impuestos.size(); j++)
            {
                ImpuestoDetalle dtimpadi = (ImpuestoDetalle) det.infoImpuestos.impuestos.get(j);
                if (dtimpadi.idImpuesto == 0
                        && dtimpadi.codigoSII.length() != 0)
                {
                    Impuesto imp = loadTaxByCode(session, dtimpadi.codigoSII);
                    if (imp != null)
                        dtimpadi.idImpuesto = imp.id;
                    else
                    if (bReconocerDT)
                        throw new reutil.AppException("Documento menciona Impuesto adicional o específico de código no reconocido: " + dtimpadi.codigoSII);
                } 
            }
            // Detail retentions are ItemRetention entries, resolved through the same RetencionDao
            // lookup as the document-level ones.
            for (int j=0; j<det.infoImpuestos.retenciones.size(); j++)
            {
                ItemRetention dtimpret = (ItemRetention) det.infoImpuestos.retenciones.get(j);
                if (dtimpret.idRetencion == 0
                        && dtimpret.codigoSII.length() != 0)
                {
                    Retencion imp = RetencionDao.findRetencionByCodigo(session, dtimpret.codigoSII);
                    if (imp != null)
                        dtimpret.idRetencion = imp.id;
                    else
                    if (bReconocerDT)
                        throw new reutil.AppException("Documento menciona Retención de código no reconocido: " + dtimpret.codigoSII);
                } 
            }
        }
    }

    /**
     * Applies the same four passes and the same unknown-code rule as resolveDocumentTaxes to a
     * GuiaDespacho, which has the same impuestos and detalles structure. A change to the
     * resolution rules has to be made in both methods.
     */
    static void resolveSalesDocumentTaxes(reutil.DbSession session, GuiaDespacho doc, boolean bReconocerDT)
            throws SQLException, reutil.AppException
    {
        // A document-level tax is skipped once it has an id or when its code is empty.
        for (int i=0; i<doc.impuestos.impuestosAdicionales.size(); i++)
        {
            DocTax impadi = (DocTax)doc.impuestos.impuestosAdicionales.get(i);
            if (impadi.idImpuesto == 0
                    && impadi.codigoSII.length() != 0)
            {
                Impuesto imp = loadTaxByCode(session, impadi.codigoSII);
                if (imp != null)
                    impadi.idImpuesto = imp.id;
                else
                if (bReconocerDT)
                    throw new reutil.AppException("Documento menciona Impuesto adicional o específico de código no reconocido: " + impadi.codigoSII);
            }
        }
        for (int i=0; i<doc.impuestos.retenciones.size(); i++)
        {
            CreditNoteRetention impret = (CreditNoteRetention)doc.impuestos.retenciones.get(i);
            if (impret.idRetencion == 0
                    && impret.codigoSII.length() != 0)
            {
                Retencion imp = RetencionDao.findRetencionByCodigo(session, impret.codigoSII);
                if (imp != null)
                    impret.idRetencion = imp.id;
                else
                if (bReconocerDT)
                    throw new reutil.AppException("Documento menciona Retención de código no reconocido: " + impret.codigoSII);
            }
        }
        for (int i=0; i<doc.detalles.size(); i++)
        {
            DetalleDocumento det = (DetalleDocumento)doc.detalles.get(i);
            for (int j=0; j<det.infoImpuestos.impuestos.size(); j++)
            {
                ImpuestoDetalle dtimpadi = (ImpuestoDetalle) det.infoImpuestos.impuestos.get(j);
                if (dtimpadi.idImpuesto == 0
                        && dtimpadi.codigoSII.length() != 0)
                {
                    Impuesto imp = loadTaxByCode(session, dtimpadi.codigoSII);
                    if (imp != null)
                        dtimpadi.idImpuesto = imp.id;
                    else
                    if (bReconocerDT)
                        throw new reutil.AppException("Documento menciona Impuesto adicional o específico de código no reconocido: " + dtimpadi.codigoSII);
                } 
            }
            for (int j=0; j<det.infoImpuestos.retenciones.size(); j++)
            {
                ItemRetention dtimpret = (ItemRetention) det.infoImpuestos.retenciones.get(j);
                if (dtimpret.idRetencion == 0
                        && dtimpret.codigoSII.length() != 0)
                {
                    Retencion imp = RetencionDao.findRetencionByCodigo(session, dtimpret.codigoSII);
                    if (imp != null)
                        dtimpret.idRetencion = imp.id;
                    else
                    if (bReconocerDT)
                        throw new reutil.AppException("Documento menciona Retención de código no reconocido: " + dtimpret.codigoSII);
                } 
            }
        }
    }

    // getTaxName: id:Impuesto
    public String getTaxName(reutil.DbSession session, int idImpuesto) throws reutil.AppException
    {
        // Read-only lookup of the name; it returns null for an unknown id and does not throw.
        String strNombreImp;
        try {
            reutil.DbHelper.beginRead(session);
            reutil.Permisos.checkPermission(session, 0);

            strNombreImp = loadTaxName(session, idImpuesto);

            reutil.DbHelper.commit(session);
        }
        catch (Exception x) {
            throw reutil.DbHelper.wrapException(session, x);
        }
        return (strNombreImp);
    }

    /**
     * Returns the nombre column of the tax with the given id, or null when no such row exists.
     */
    static String loadTaxName(reutil.DbSession session, int idImpuesto) throws SQLException
    {
        String nombre;
        String strSQL;
        Statement stmt = reutil.DbHelper.createStatement(session);
        strSQL = "SELECT nombre FROM Impuesto WHERE Id=" + idImpuesto;
        ResultSet rs = stmt.executeQuery(strSQL);
        if (!rs.next())
        {
            stmt.close();
            return(null);
        }
        nombre = rs.getString("nombre");
        stmt.close();
        return(nombre);
    }

    // getTaxDescriptionByCode: CodigoSII:Impuesto
    public String getTaxDescriptionByCode(reutil.DbSession session, String CodigoSII) throws reutil.AppException
    {
        String strDescripcion;
        try {
            reutil.DbHelper.beginRead(session);
            reutil.Permisos.checkPermission(session, 0);

            // The code passes through Util.clean before the lookup, so what is matched is the
            // cleaned code, not the raw argument.
            strDescripcion = loadTaxDescriptionByCode(session, Util.clean(CodigoSII));

            reutil.DbHelper.commit(session);
        }
        catch (Exception x) {
            throw reutil.DbHelper.wrapException(session, x);
        }
        return(strDescripcion);
    }

    /**
     * Returns the description of the first tax whose codigoSII equals the given code, or null when
     * none matches.
     */
    static String loadTaxDescriptionByCode(reutil.DbSession session, String CodigoSII) throws SQLException
    {
        String nombre;
        String strSQL;
        strSQL = "SELECT descripcion FROM Impuesto "
                + "WHERE codigoSII=?";
        PreparedStatement stmt = prepare(session, strSQL, CodigoSII);
        ResultSet rs = stmt.executeQuery();
        if (!rs.next())
        {
            stmt.close();
            return(null);
        }

        nombre = rs.getString("descripcion");

        stmt.close();
        return(nombre);
    }

    /**
     * Returns the SII code for an id, or null when the id does not exist. deleteTaxRecord uses
     * this to decide whether the standard-code rule applies.
     */
    static String loadTaxCode(reutil.DbSession session, int idImpuesto) throws SQLException
    {
        String codigoSII;
        String strSQL;
        Statement stmt = reutil.DbHelper.createStatement(session);
        strSQL = "SELECT codigoSII FROM Impuesto "
                + "WHERE id=" + idImpuesto;
        ResultSet rs = stmt.executeQuery(strSQL);
        if (!rs.next())
        {
            stmt.close();
            return(null);
        }

        codigoSII = rs.getString("codigoSII");

        stmt.close();
        return(codigoSII);
    }

    /**
     * Checks permission inside a read transaction and returns loadTaxDescription's result, which
     * is null for an unknown id.
     */
    public String getTaxDescription(reutil.DbSession session, int idImpuesto) throws reutil.AppException
    {
        String strDescripcion;
        try {
            reutil.DbHelper.beginRead(session);
            reutil.Permisos.checkPermission(session, 0);

            strDescripcion = loadTaxDescription(session, idImpuesto);

            reutil.DbHelper.commit(session);
        }
        catch (Exception x) {
            throw reutil.DbHelper.wrapException(session, x);
        }
        return(strDescripcion);
    }

    /**
     * Same single-column lookup as loadTaxName, reading descripcion instead.
     */
    static String loadTaxDescription(reutil.DbSession session, int idImpuesto) throws SQLException
    {
        String descripcion;
        String strSQL;
        Statement stmt = reutil.DbHelper.createStatement(session);
        strSQL = "SELECT descripcion FROM Impuesto WHERE Id=" + idImpuesto;
        ResultSet rs = stmt.executeQuery(strSQL);
        if (!rs.next())
        {
            stmt.close();
            return(null);
        }
        descripcion = rs.getString("descripcion");
        stmt.close();
        return(descripcion);
    }

    // addTax: Impuesto {id}
    public int addTax(reutil.DbSession session, Impuesto imp) throws reutil.AppException
    {
        // Validation runs inside the write transaction, after the permission check, so an invalid
        // Impuesto still opens and then fails the transaction through wrapException.
        try {
            reutil.DbHelper.beginWrite(session);
            reutil.Permisos.checkPermission(session, 0);

            imp.validate();

            // insertTax writes the new id back into imp, which is why imp.id can be returned after
            // the commit.
            insertTax(session, imp); // imp.id

            reutil.DbHelper.commitWrite(session);
        }
        catch (Exception x) {
            throw reutil.DbHelper.wrapException(session, x);
        }
        return(imp.id);
    }

    /**
     * Assigns a new id, rejects duplicates, then inserts. Uniqueness rules: the description is
     * always checked; the name only when it is non-empty; the SII code only when it is non-empty,
     * and then against both the Impuesto and Retencion tables. It returns the new id and also
     * stores it in imp.id.
     */
    static int insertTax(reutil.DbSession session, Impuesto imp) throws reutil.AppException, SQLException
    {
        // The id is taken before the duplicate checks, so imp.id is already set even when a check
        // throws.
        imp.id = DbHelper.nextId(session, "Impuesto");

        String valoresDeCampos;

        if (existsWith(session, "SELECT * FROM Impuesto WHERE Descripcion=?", imp.descripcion))
            throw new reutil.AppException("YA EXISTE otro Impuesto con esa DESCRIPCIÓN. No se puede agregar.");

        // An empty name skips the check, so several taxes may have an empty name.
        if (imp.nombre.length() > 0)
        if (existsWith(session, "SELECT * FROM Impuesto WHERE nombre=?", imp.nombre))
            throw new reutil.AppException("YA EXISTE otro Impuesto con ese NOMBRE. No se puede agregar.");

        // An SII code must be unique across taxes and retentions together. Otherwise a code lookup
        // in resolveDocumentTaxes could match the wrong kind of entry.
        if (imp.codigoSII.length() != 0)
        {
            if (existsWith(session, "SELECT * FROM Impuesto WHERE codigoSII=?", imp.codigoSII))
                throw new reutil.AppException("YA EXISTE un impuesto con ese CÓDIGO. No se puede agregar.");

            // el codigoSII es único entre tablas (Impuesto y Retencion)
            if (existsWith(session, "SELECT * FROM Retencion WHERE codigoSII=?", imp.codigoSII))
                throw new reutil.AppException("YA EXISTE una retención con ese CÓDIGO. No se puede agregar.");
        }

        // Numeric fields are written directly into the VALUES list, and the three text fields
        // become placeholders. For example, id 12, tipo 2, porcentaje 19.00, daCreditoFiscal 1 and
        // inactivo 0 give "12,2,?,?,19.00,?,1,0".
        valoresDeCampos = imp.id + ","
                + imp.tipo + ","
                + "?,"
                + "?,"
                + imp.porcentaje + ","
                + "?,"
                + imp.daCreditoFiscal + ","
                + imp.inactivo;

        // The bound values are codigoSII, nombre and descripcion, in the same order as the three
        // placeholders in the column list.
        updateWith(session, "INSERT INTO Impuesto (Id, tipo, codigoSII, Nombre, "
                + "Porcentaje, Descripcion, daCreditoFiscal, inactivo) VALUES ("
                + valoresDeCampos + ")", imp.codigoSII, imp.nombre, imp.descripcion);
        return imp.id;
    }

    // updateTax: Impuesto {id}
    public void updateTax(reutil.DbSession session, Impuesto imp) throws reutil.AppException
    {
        // Runs validation, the existence check, the uniqueness and standard-code rules, the UPDATE
        // and an optional price recalculation, all in one write transaction. A failure at any step
        // stops before the commit.
        try {
            reutil.DbHelper.beginWrite(session);
            reutil.Permisos.checkPermission(session, 0);

            imp.validate();

            // The stored record is needed to detect a code change and a percentage change. A
            // missing id is reported as an error rather than updating zero rows.
            Impuesto impOrig = loadTax(session, imp.id);
            if (impOrig == null)
                throw new reutil.AppException("El impuesto referido YA NO EXISTE.");

            // Duplicate checks exclude the tax's own id, so saving a tax with its current
            // description or name is allowed. Unlike insertTax, the name is checked even when it
            // is empty.
            if (existsWith(session, "SELECT * FROM Impuesto WHERE Descripcion=? "
                    + "AND Id<>" + imp.id, imp.descripcion))
                throw new reutil.AppException("YA EXISTE otro Impuesto con esa DESCRIPCIÓN. No se puede modificar.");

            if (existsWith(session, "SELECT * FROM Impuesto WHERE nombre=? "
                    + "AND Id<>" + imp.id, imp.nombre))
                throw new reutil.AppException("YA EXISTE otro Impuesto con ese NOMBRE. No se puede modificar.");

            // The code rules apply only when the new code is non-empty and differs from the stored
            // one, ignoring case. An unchanged code, a case-only change or an empty new code skips
            // every code check.
            if (imp.codigoSII.length() != 0
                    && !imp.codigoSII.equalsIgnoreCase(impOrig.codigoSII))
            {
                // Integer.parseInt is only reached after CodeValidator accepts the stored code, so
                // a code it rejects never hits the standard-code test.
                if (impOrig.codigoSII.length() > 0
                        && reutil.CodeValidator.isValid(impOrig.codigoSII, 1))
                {
                    // A tax whose stored code is in this list cannot take a new code.
                    // deleteTaxRecord uses the same list, so the two must be kept in step.
                    int[] impuestosEstandarEnSII = new int[] {14, 17, 18, 19, 23, 24, 25, 26,
                        27, 271, 28, 35, 44, 45, 50, 51, 52};
                    if (Util.contains(Integer.parseInt(impOrig.codigoSII), impuestosEstandarEnSII))
                        throw new reutil.AppException("No se puede eliminar un impuesto estándar (código SII: " + impOrig.codigoSII + ")");
                }

                if (existsWith(session, "SELECT * FROM Impuesto WHERE CodigoSII=? "
                        + "AND Id<>" + imp.id, imp.codigoSII))
                     throw new reutil.AppException("YA EXISTE otro Impuesto con ese CÓDIGO. No se puede modificar.");

                // The new code is also checked against the Retencion table, keeping codes unique
                // across both tables, as in insertTax.
                if (existsWith(session, "SELECT * FROM Retencion WHERE CodigoSII=?", imp.codigoSII))
                    throw new reutil.AppException("YA EXISTE una RETENCIÓN con ese CÓDIGO. No se puede modificar.");
            }

            // Every column except Id is overwritten from imp. Numbers are written inline, and
            // codigoSII, nombre and descripcion are bound as parameters.
            String strSQL = "UPDATE Impuesto SET "
                    + "tipo=" + imp.tipo + ","
                    + "codigoSII=?, "
                    + "nombre=?,"
                    + "porcentaje=" + imp.porcentaje + ","
                    + "descripcion=?, "
                    + "daCreditoFiscal=" + imp.daCreditoFiscal + ", "
                    + "inactivo=" + imp.inactivo
                    + " WHERE Id=" + imp.id;
            updateWith(session, strSQL, imp.codigoSII, imp.nombre, imp.descripcion);

            // Si cambió el porcentaje, recalcular costos y precios
            if (Configuracion.recalcularPrecios)
            if (imp.porcentaje.compareTo(impOrig.porcentaje) != 0)
                PriceListService.recalcProductTaxes(session, -1);

            // The recalculation above runs before this commit, so a failure there also abandons
            // the tax update. A percentage change such as 19.0 to 19.00 does not trigger it,
            // because compareTo treats them as equal.
            reutil.DbHelper.commitWrite(session);
        }
        catch (Exception x) {
            throw reutil.DbHelper.wrapException(session, x);
        }
    }

    // removeTax: id:Impuesto
    public void removeTax(reutil.DbSession session, int idImpuesto) throws reutil.AppException
    {
        try {
            reutil.DbHelper.beginWrite(session);
            reutil.Permisos.checkPermission(session, 0);

            // All reference checks, reference clearing and the delete happen inside this one write
            // transaction.
            deleteTaxRecord(session, idImpuesto);

            reutil.DbHelper.commitWrite(session);
        }
        catch (Exception x) {
            throw reutil.DbHelper.wrapException(session, x);
        }
    }

    /**
     * Refuses deletion while any of 13 tables still reference the tax: products, then sales
     * documents, then purchase documents. It also refuses when the tax carries a standard SII
     * code. Otherwise it clears the three posisImpF references and deletes the row. The first
     * check that finds a row throws, so the message names only that table.
     */
    static void deleteTaxRecord(reutil.DbSession session, int idImpuesto) throws reutil.AppException, SQLException
    {
        // The product assignment table is checked first; the document detail tables follow.
        if (DbHelper.exists(session, "SELECT IdImpuesto FROM ImpProd "
            + "WHERE IdImpuesto=" + idImpuesto))
            throw new reutil.AppException("El impuesto está asignado a producto(s). No se puede eliminar.");

        if (DbHelper.exists(session, "SELECT IdImpuesto FROM ImpDetCot "
            + "WHERE IdImpuesto=" + idImpuesto))
            throw new reutil.AppException("El impuesto está asignado a detalle(s) de cotización. No se puede eliminar.");
        if (DbHelper.exists(session, "SELECT IdImpuesto FROM ImpDetNV "
            + "WHERE IdImpuesto=" + idImpuesto))
            throw new reutil.AppException("El impuesto está asignado a detalle(s) de nota(s) de venta. No se puede eliminar.");
        if (DbHelper.exists(session, "SELECT IdImpuesto FROM ImpDetFV "
            + "WHERE IdImpuesto=" + idImpuesto))
            throw new reutil.AppException("El impuesto está asignado a detalle(s) de factura(s) de venta. No se puede eliminar.");
        if (DbHelper.exists(session, "SELECT IdImpuesto FROM ImpDetGV "
            + "WHERE IdImpuesto=" + idImpuesto))
            throw new reutil.AppException("El impuesto está asignado a detalle(s) de guía(s) de venta. No se puede eliminar.");
        if (DbHelper.exists(session, "SELECT IdImpuesto FROM ImpDetLFV "
            + "WHERE IdImpuesto=" + idImpuesto))
            throw new reutil.AppException("El impuesto está asignado a detalle(s) de liquidación-factura(s). No se puede eliminar.");
        if (DbHelper.exists(session, "SELECT IdImpuesto FROM ImpDetNCV "
            + "WHERE IdImpuesto=" + idImpuesto))
            throw new reutil.AppException("El impuesto está asignado a detalle(s) de nota(s) de crédito de venta. No se puede eliminar.");
        if (DbHelper.exists(session, "SELECT IdImpuesto FROM ImpDetNDV "
            + "WHERE IdImpuesto=" + idImpuesto))
            throw new reutil.AppException("El impuesto está asignado a detalle(s) de nota(s) de débito de venta. No se puede eliminar.");

        // Purchase-side detail tables: received invoices, credit and debit notes, purchase orders
        // and quotation requests.
        if (DbHelper.exists(session, "SELECT IdImpuesto FROM ImpDetFC "
            + "WHERE IdImpuesto=" + idImpuesto))
            throw new reutil.AppException("El impuesto está asignado a detalle(s) de facturas recibidas de proveedor. No se puede eliminar.");
        if (DbHelper.exists(session, "SELECT IdImpuesto FROM ImpDetNCC "
            + "WHERE IdImpuesto=" + idImpuesto))
            throw new reutil.AppException("El impuesto está asignado a detalle(s) de nota(s) de crédito de compra. No se puede eliminar.");
        if (DbHelper.exists(session, "SELECT IdImpuesto FROM ImpDetNDC "
            + "WHERE IdImpuesto=" + idImpuesto))
            throw new reutil.AppException("El impuesto está asignado a detalle(s) de nota(s) de débito de compra. No se puede eliminar.");
        if (DbHelper.exists(session, "SELECT IdImpuesto FROM ImpDetOC "
            + "WHERE IdImpuesto=" + idImpuesto))
            throw new reutil.AppException("El impuesto está asignado a detalle(s) de orden de compra. No se puede eliminar.");
        if (DbHelper.exists(session, "SELECT IdImpuesto FROM ImpDetSC "
            + "WHERE IdImpuesto=" + idImpuesto))
            throw new reutil.AppException("El impuesto está asignado a detalle(s) de solicitud de cotización. No se puede eliminar.");

        // The code is read after the reference checks. A null, empty or CodeValidator-rejected
        // code skips the standard-code test, so such a tax can be deleted once it is unreferenced.
        String strCodigoSII = loadTaxCode(session, idImpuesto);
        if (strCodigoSII != null
                && strCodigoSII.length() > 0
                && reutil.CodeValidator.isValid(strCodigoSII, 1))
        {
            // The same fixed list of standard codes that updateTax uses.
            int[] impuestosEstándarEnSII = new int[] {14, 17, 18, 19, 23, 24, 25, 26,
                27, 271, 28, 35, 44, 45, 50, 51, 52}; 
            if (Util.contains(Integer.parseInt(strCodigoSII), impuestosEstándarEnSII))
                throw new reutil.AppException("No se puede eliminar un impuesto estándar (código SII: " + strCodigoSII + ")");
        }

        // Si posisImpF.idImpAdic1/2/3 referencian a este impuesto, borrar esas referencias
        DbHelper.executeUpdate(session, "UPDATE posisImpF SET idImpAdic1=NULL "
            + "WHERE idImpAdic1=" + idImpuesto);
        // The three idImpAdic columns are cleared one by one, before the DELETE below. Clearing
        // them first leaves no posisImpF row pointing at the removed id.
        DbHelper.executeUpdate(session, "UPDATE posisImpF SET idImpAdic2=NULL "
            + "WHERE idImpAdic2=" + idImpuesto);
        DbHelper.executeUpdate(session, "UPDATE posisImpF SET idImpAdic3=NULL "
            + "WHERE idImpAdic3=" + idImpuesto);

        // No existence check is made, so an id that does not exist reaches this DELETE after
        // passing every check.
        DbHelper.executeUpdate(session, "DELETE FROM Impuesto WHERE Id=" + idImpuesto);
    }

    // getTaxValue: idImpuesto:Impuesto,fechaDesde:Date
    public StatusRecord getTaxValue(reutil.DbSession session,
            int idImpuesto, reutil.DateValue fechaDesde) throws reutil.AppException
    {
        StatusRecord sr = null;
        try {
            // Reads a single dated value of a specific tax inside a read transaction and returns
            // null when none is stored for that exact key.
            reutil.DbHelper.beginRead(session);

            sr = loadTaxValue(session, idImpuesto, fechaDesde);

            reutil.DbHelper.commit(session);
        }
        catch (Exception x) {
            throw reutil.DbHelper.wrapException(session, x);
        }
        return (sr);
    }

    /**
     * Looks up the CompImpEsp row whose key is exactly (idImpuesto, fechaDesde). It does not find
     * the value in effect on a later date: a date after fechaDesde returns null. Returns null when
     * no row matches.
     */
    static StatusRecord loadTaxValue(reutil.DbSession session,
            int idImpuesto, reutil.DateValue fechaDesde) throws SQLException
    {
        String strSQL;
        Statement stmt = reutil.DbHelper.createStatement(session);
        // The date is written into the SQL with fechaDesde.toSql(), while insertTaxValue and
        // writeTaxValueUpdate use SqlFormat.format. Both forms must produce the same SQL literal
        // for lookups to find stored rows.
        strSQL = "SELECT * FROM CompImpEsp WHERE idImpuesto=" + idImpuesto +
            " AND fechaDesde=" + fechaDesde.toSql();
        ResultSet rs = stmt.executeQuery(strSQL);
        if (!rs.next())
        {
            stmt.close();
            return(null);
        }
        // The key fields are copied from the arguments; only the two UTM amounts and cuantosM3
        // come from the row.
        StatusRecord sr = new StatusRecord();
        sr.idImpuesto = idImpuesto;
        sr.fechaDesde = fechaDesde;
        sr.valorBaseEnUTM = rs.getBigDecimal("valorBaseEnUTM");
        sr.valorVariableEnUTM = rs.getBigDecimal("valorVariableEnUTM");
        sr.cuantosM3 = rs.getInt("cuantosM3");
        stmt.close();
        return(sr);
    }

    // listTaxValues
    public reutil.DataTable listTaxValues(reutil.DbSession session) throws reutil.AppException
    {
        reutil.DataTable dt;
        try {
            reutil.DbHelper.beginRead(session);

            // The inner join drops CompImpEsp rows whose idImpuesto has no Impuesto row. The sort
            // is by start date first and by SII code within a date.
            String strSQL = "SELECT a.idImpuesto, a.fechaDesde, b.codigoSII, "
                    + "b.nombre FROM CompImpEsp a, Impuesto b "
                    + "WHERE a.idImpuesto=b.id "
                    + "ORDER BY a.fechaDesde, b.codigoSII";
            dt = DbHelper.queryTable(session, strSQL);

            // The id column is idImpuesto, which is not unique here: one tax has one row per start
            // date.
            dt.setIdColumn(0, "idImpuesto");

            reutil.DbHelper.commit(session);
        }
        catch (Exception x) {
            throw reutil.DbHelper.wrapException(session, x);
        }
        return (dt);
    }

    // addTaxValue: StatusRecord {idImpuesto,fechaDesde}
    public void addTaxValue(reutil.DbSession session, StatusRecord taxValue) throws reutil.AppException
    {
        try {
            // Uses begin and commit rather than the beginWrite and commitWrite pair used for the
            // tax catalog writes.
            reutil.DbHelper.begin(session);
            reutil.Permisos.checkPermission(session, 0);

            insertTaxValue(session, taxValue);

            reutil.DbHelper.commit(session);
        }
        catch (Exception x) {
            throw reutil.DbHelper.wrapException(session, x);
        }
    }

    /**
     * Inserts one dated value. Steps: reject an existing (idImpuesto, fechaDesde) pair, validate
     * the key and values, force cuantosM3 to 1, then insert. The caller's StatusRecord is changed,
     * because cuantosM3 is set on it.
     */
    static void insertTaxValue(reutil.DbSession session, StatusRecord sr) throws SQLException, reutil.AppException
    {
        // The duplicate check runs before validateKey, so a malformed key may reach this query
        // before it is rejected.
        if (DbHelper.exists(session, "SELECT idImpuesto FROM CompImpEsp WHERE"
                + " idImpuesto=" + sr.idImpuesto +
                " AND fechaDesde=" + sr.fechaDesde.toSql()))
            throw new reutil.AppException("YA EXISTE valor definido para esa fecha inicial y ese impuesto, favor busque valor registrado y modifíquelo");

        sr.validateKey();
        sr.validateValues();

        // Whatever cuantosM3 the caller sent is replaced with 1, both in the stored row and in sr.
        sr.cuantosM3 = 1;

        // The two UTM amounts are written inline from their string form, and the date goes through
        // SqlFormat.format.
        String strSQL = "INSERT INTO CompImpEsp (idImpuesto, fechaDesde, "
                + "valorBaseEnUTM, valorVariableEnUTM, cuantosM3) "
                + "VALUES ("
                + sr.idImpuesto + ", " + reutil.SqlFormat.format(sr.fechaDesde) + ", "
                + sr.valorBaseEnUTM + ", " + sr.valorVariableEnUTM + ", " + sr.cuantosM3 + ")";
        DbHelper.executeUpdate(session, strSQL);
    }

    // updateTaxValue: StatusRecord {idImpuesto,fechaDesde}
    public void updateTaxValue(reutil.DbSession session, StatusRecord taxValue) throws reutil.AppException
    {
        try {
            // Checks permission 0 inside a begin/commit transaction, then delegates to
            // writeTaxValueUpdate.
            DbHelper.begin(session);
            reutil.Permisos.checkPermission(session, 0);
            writeTaxValueUpdate(session, taxValue);
            reutil.DbHelper.commit(session);
        }
        catch (Exception x) {
            throw reutil.DbHelper.wrapException(session, x);
        }
    }

    /**
     * Overwrites the two UTM amounts and cuantosM3 of the row keyed by (idImpuesto, fechaDesde).
     * The key cannot be changed this way. If no row has that key, nothing is written and no error
     * is raised, because the affected row count is not checked.
     */
    static void writeTaxValueUpdate(reutil.DbSession session, StatusRecord sr) throws SQLException, reutil.AppException
    {
        // Only the values are validated; the key is not checked with validateKey here as it is on
        // insert.
        sr.validateValues();

        // Unlike insertTaxValue, cuantosM3 is taken from the caller, so a value other than 1 can
        // be stored through an update.
        String strSQL = "UPDATE CompImpEsp SET "
                + "valorBaseEnUTM=" + sr.valorBaseEnUTM + ", "
                + "valorVariableEnUTM=" + sr.valorVariableEnUTM + ", "
                + "cuantosM3=" + sr.cuantosM3 + " "
                + "WHERE idImpuesto=" + sr.idImpuesto + " "
                + "AND fechaDesde=" + reutil.SqlFormat.format(sr.fechaDesde);
        DbHelper.executeUpdate(session, strSQL);
    }

}
