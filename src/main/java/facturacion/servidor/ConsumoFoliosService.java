/*
 * Stores folio-consumption records in the ConsumoFolios table and builds the signed XML report for
 * a record's date range. Each public method opens a transaction, checks permission 0, does its
 * work through the static helpers, and converts any exception with DbHelper.wrapException. The
 * static helpers expect the caller to have the session already inside a transaction.
 * buildXmlDocument reads company data and the BoletaV or NotaCV rows in the record's period, then
 * builds one summary per document type with amounts, counts and folio ranges, and signs the
 * result. newVersion raises a record's version and passes it to SiiSender inside the same
 * transaction.
 */
package facturacion.servidor;

import facturacion.ent.ConsumoFoliosRecord;
import facturacion.ent.DocumentType;
import facturacion.ent.EnvioSii2;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import org.jdom.Element;
import org.jdom.Namespace;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.Permisos;
import reutil.RangoFolio;
import reutil.SignatureData;
import reutil.Timestamp;
import reutil.Util;
import reutil.UtilXMLExtra;
import reutil.XmlReader;

public class ConsumoFoliosService {
    /**
     * Looks up the record whose emission date equals fecha. If the query gives no positive id, it
     * inserts a one-day record: start, end and emission are all set to fecha, with state 1 and
     * secEnvio 1. insertRecord can still throw here if another record has the same start and end
     * in a state other than 4 or 5, for example one with a different emission date.
     */
    static int findOrCreateByDate(DbSession session, DateValue fecha) throws java.sql.SQLException, AppException {
        int id = DbHelper.queryInt(session, "SELECT id FROM ConsumoFolios WHERE fechaEmision="+fecha.toSql());
        if (id<=0){
            ConsumoFoliosRecord record = new ConsumoFoliosRecord();
            record.estado = 1;
            record.fechaFin = fecha;
            record.fechaIni = fecha;
            record.fechaEmision = fecha;
            record.secEnvio = 1;
            id = insertRecord(session, record);
        }
        return id;        
    }

    /**
     * Normalizes the record before inserting it, so the uniqueness check and the INSERT both use
     * the normalized values. Returns the new id, which insertRecord also stores in record.id.
     */
    public int createBook(DbSession session, ConsumoFoliosRecord record)
            throws AppException {
        try {
            DbHelper.beginTx(session);
            Permisos.checkPermission(session, 0);
            record.normalize();
            int id = insertRecord(session, record);
            DbHelper.commitTx(session);
            return(id);
        }
        catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
        
    }

    /**
     * Fills defaults first: state 0 becomes 1, and a null emission date becomes a new DateValue.
     * It then refuses a period whose start and end match a record not in state 4 or 5, takes the
     * next id from DbHelper.nextId and inserts the row. fechaIni and fechaFin must be non-null,
     * because toSql is called on them.
     */
    static int insertRecord(DbSession session, ConsumoFoliosRecord record) throws java.sql.SQLException, AppException {
        if (record.estado == 0)
            record.estado = 1;
        if (record.fechaEmision == null)
            record.fechaEmision = new DateValue();
        if (DbHelper.exists(session, "SELECT id FROM ConsumoFolios WHERE " +
                "fechaIni="+record.fechaIni.toSql()+" AND "+
                "fechaFin="+record.fechaFin.toSql()+" AND "+
                "estado<>"+4+" AND "+
                "estado<>"+5))
            throw new AppException("YA EXISTE el registro para el período.");

        record.id = DbHelper.nextId(session, "ConsumoFolios");
        record.prepareInsert();
        Statement st = DbHelper.createStatement(session);
        try {
            // Only obs is bound as a parameter. The id, type, dates and state are written into the
            // SQL text through their numeric text or toSql.
            PreparedStatement ps = st.getConnection().prepareStatement("INSERT INTO ConsumoFolios "+
                "(id, tipoLibro, fechaEmision, fechaIni, fechaFin, estado, obs) "+
                "VALUES ("+record.id+", "+record.tipoLibro+", "+
                record.fechaEmision.toSql()+", "+
                record.fechaIni.toSql()+","+
                record.fechaFin.toSql()+","+
                record.estado+", ?)");
            // The nested finally blocks close the prepared statement and then the helper
            // statement, even when executeUpdate throws.
            try {
                ps.setString(1, record.obs);
                ps.executeUpdate();
            }
            finally {
                ps.close();
            }
        }
        finally {
            st.close();
        }
        return(record.id);
    }


    /**
     * Builds a DocumentoConsumoFolios element with ID dcf, holding a Caratula and one Resumen per
     * reported type. It signs that element and wraps it, with its Signature, in a ConsumoFolios
     * root that carries the SII namespace and schema location. It reads the database but writes
     * nothing.
     */
    static org.jdom.Document buildXmlDocument(DbSession session, ConsumoFoliosRecord record)
        throws Exception {
        // Obtener los campos adicionales de la empresa.
        DocumentRecord empresa = CompanyInfoRepository.queryCompanyInfo(session);
        Timestamp now = new Timestamp();
        
        // Crear el <DocumentoConsumoFolios ID="dcf">
        org.jdom.Element eDocumentoConsumoFolios = new org.jdom.Element("DocumentoConsumoFolios");
        eDocumentoConsumoFolios.setAttribute("ID", "dcf");
        
        // Crear la carátula
        org.jdom.Element eCaratula = new org.jdom.Element("Caratula");
        eCaratula.setAttribute("version", "1.0");
        eCaratula.addContent((new org.jdom.Element("RutEmisor")).setText(Util.formatRut(empresa.rut)));
        eCaratula.addContent((new org.jdom.Element("RutEnvia")).setText(Util.formatRut(empresa.rutEnvia)));
        eCaratula.addContent((new org.jdom.Element("FchResol")).setText(empresa.fechaResolucion.toXmlDate()));
        eCaratula.addContent((new org.jdom.Element("NroResol")).setText(empresa.feResolNumber+""));
        eCaratula.addContent((new org.jdom.Element("FchInicio")).setText(record.fechaIni.toXmlDate()));
        eCaratula.addContent((new org.jdom.Element("FchFinal")).setText(record.fechaFin.toXmlDate()));
        // SecEnvio starts from the record's nVersion. If a row with the same start and end dates
        // is found, it is replaced by one more than that row's secEnvio; a stored secEnvio of 2
        // gives 3.
        int secEnvio = record.nVersion;
        // Identificar el SecEnvio. Debe mantener la secuencia del último envío al SII para esas mismas fechas.
        DataTable bi = DbHelper.queryTable(session,
                "SELECT TOP 1 secEnvio FROM ConsumoFolios "+
                "WHERE fechaIni="+record.fechaIni.toSql()+" AND "+
                "fechaFin="+record.fechaFin.toSql());
        if (bi.rowCount()>0) {
            secEnvio = bi.getIntAt(0,0)+1;
        }
        eCaratula.addContent((new org.jdom.Element("SecEnvio")).setText(secEnvio+""));
        eCaratula.addContent((new org.jdom.Element("TmstFirmaEnv")).setText(now.format()));
        eDocumentoConsumoFolios.addContent(eCaratula);
        
        // Identificar los tipos de documentos que debe reportar.
        Vector tiposDocsVigentes = Util.toVector(new int[]{
            DocumentType.TIPO_FACTURA, 
            DocumentType.TIPO_BOLETA,
            DocumentType.TIPO_EXENTA
        });
        
        String condTipoDocs;
        String condFechas = 
            "fechaEmision>="+record.fechaIni.toSql()+" AND fechaEmision<="+record.fechaFin.toSql()+" ";
        // When start and end are the same day, a single equality condition replaces the range;
        // both forms select the same rows.
        if (record.fechaIni.compareDates(record.fechaFin)==0){
            condFechas = 
                "fechaEmision="+record.fechaIni.toSql()+" ";
        }
        // Por cada tipo de documento vigente:
        for (int i=0; i<tiposDocsVigentes.size(); i++){
            int tipoDoc = (Integer) tiposDocsVigentes.get(i);
            String tablaName = "BoletaV";
            condTipoDocs = "";
            // Si es nota de crédito, las referidas a boleta deben ir dentro del XML de consumo de folios.
            if (DocumentType.isNotaCredito(tipoDoc)){
                tablaName = "NotaCV";
                condTipoDocs += "AND refBoleta=1 ";
            }
            // Determinar los valores que se debe informar en el rango de utilizados
            DataTable documentos = DbHelper.queryTable(session,
                "SELECT numero, exento, neto, iva, monto, porcIva FROM "+tablaName+" "+
                "WHERE "+condFechas+" AND "+
                "tipo="+tipoDoc+" AND "+
                "anulada=0 "+condTipoDocs+
                " ORDER BY numero");
            Vector rangosUtilizados = Util.toFolioRanges(documentos.getColumn(0));
    
            // Determinar los valores que se debe informar en el rango de anulados
            DataTable bol = DbHelper.queryTable(session,
                "SELECT numero FROM "+tablaName+" "+
                "WHERE "+condFechas+" AND "+
                "tipo="+tipoDoc+" AND "+
                "anulada=1 "+condTipoDocs+
                " ORDER BY numero");
            Vector rangosAnulados = Util.toFolioRanges(bol.getColumn(0));
            
            // Obtener todos los números de documentos consecutivamente (anulados o no)
            Vector rangosTodos = Util.toFolioRanges(DbHelper.queryTable(session,
                "SELECT numero FROM "+tablaName+" "+
                "WHERE "+condFechas+" AND "+
                "tipo="+tipoDoc+" "+condTipoDocs+
                " ORDER BY numero").getColumn(0));
            
            org.jdom.Element eResumen = new org.jdom.Element("Resumen");
            eResumen.addContent((new org.jdom.Element("TipoDocumento")).setText(tipoDoc+""));
            // Ajustar los montos.
            long mExento = documentos.getLongValue(1);
            long mNeto = documentos.getLongValue(2);
            long mIva = documentos.getLongValue(3);
            long mTotal = documentos.getLongValue(4);
            // The code uses this value as the VAT percentage, both as the divisor base and as the
            // TasaIVA text.
            BigDecimal porcIva = (new BigDecimal(19));
            // For invoices, net is recomputed from the taxable part of the total. With total 1190,
            // exempt 0 and rate 19, the taxable part is 1190 and the divisor is 119. Net is then
            // 1190*100/119 = 1000, rounded half-up to whole units, and IVA is recomputed from that
            // net with Util.percentOf.
            if (tipoDoc==DocumentType.TIPO_FACTURA){
                long mAfecto = mTotal - mExento;
                BigDecimal divisor = (new BigDecimal(100)).add(porcIva);
                mNeto = (new BigDecimal(mAfecto)).multiply(
                    (new BigDecimal(100))).divide(divisor, 0, RoundingMode.HALF_UP).longValue();
                mIva = Util.percentOf(mNeto, porcIva);
            }
            eResumen.addContent((new org.jdom.Element("MntNeto")).setText(mNeto+""));
            eResumen.addContent((new org.jdom.Element("MntIva")).setText(mIva+""));
            // TasaIVA is added only for types where DocumentType.hasIva is false. A comma in the
            // formatted rate is replaced with a dot.
            if (!DocumentType.hasIva(tipoDoc))
                eResumen.addContent((new org.jdom.Element("TasaIVA")).setText(Util.formatDecimal(porcIva).replace(",", ".")));
            eResumen.addContent((new org.jdom.Element("MntExento")).setText(mExento+""));
            eResumen.addContent((new org.jdom.Element("MntTotal")).setText(mTotal+""));
            eResumen.addContent((new org.jdom.Element("FoliosEmitidos")).setText(documentos.rowCount()+""));
            eResumen.addContent((new org.jdom.Element("FoliosAnulados")).setText(bol.rowCount()+""));
            // Emitted plus annulled counts; for example, 8 non-annulled and 2 annulled rows report
            // 10.
            eResumen.addContent((new org.jdom.Element("FoliosUtilizados")).setText((documentos.rowCount()+bol.rowCount())+""));
            eDocumentoConsumoFolios.addContent(eResumen);
            
            // Agregar cada uno de los rangos utilizados.
            for (int j=0; j<rangosTodos.size(); j++){
                org.jdom.Element eRU = new org.jdom.Element("RangoUtilizados");
                eRU.addContent((new org.jdom.Element("Inicial")).setText(((RangoFolio)rangosTodos.get(j)).inicial+""));
                eRU.addContent((new org.jdom.Element("Final")).setText(((RangoFolio)rangosTodos.get(j)).fin+""));
                eResumen.addContent(eRU);
            }
            // Agregar cada uno de los rangos anulados.
            for (int j=0; j<rangosAnulados.size(); j++){
                org.jdom.Element eRU = new org.jdom.Element("RangoAnulados");
                eRU.addContent((new org.jdom.Element("Inicial")).setText(((RangoFolio)rangosAnulados.get(j)).inicial+""));
                eRU.addContent((new org.jdom.Element("Final")).setText(((RangoFolio)rangosAnulados.get(j)).fin+""));
                eResumen.addContent(eRU);
            }
        }
        
        String idDocumentoConsumo = "dcf";
        // Aplicar el namespace del SII http://www.sii.cl/SiiDte al documento
        XmlReader.applyNamespace(eDocumentoConsumoFolios, org.jdom.Namespace.getNamespace("http://www.sii.cl/SiiDte"), new Vector());
        Namespace nsXsi = org.jdom.Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        eDocumentoConsumoFolios.addNamespaceDeclaration(nsXsi);
        
        // Signing has two steps. signElement returns the signed bytes, which are decoded as
        // ISO-8859-1 and parsed so the Signature element can be copied. computeSignature then
        // supplies the digest and signature values that overwrite the ones in that copy. The clone
        // is required because JDOM lets an element have only one parent, and the original still
        // belongs to the parsed tree.
        byte[] bytesDocumento = UtilXMLExtra.signElement(session.companyRut, eDocumentoConsumoFolios,
                org.jdom.Namespace.NO_NAMESPACE, idDocumentoConsumo);
        // Ir a buscar la firma...
        String documentoXML = new String(bytesDocumento, "ISO-8859-1");
        Element eSignature = XmlReader.parseXml(documentoXML, "ISO-8859-1").getRootElement();
        org.jdom.Element eFirma = (org.jdom.Element) XmlReader.findChild(eSignature, "Signature").clone();
        SignatureData firmaConCert = UtilXMLExtra.computeSignature(session.companyRut, eDocumentoConsumoFolios,
                org.jdom.Namespace.NO_NAMESPACE, idDocumentoConsumo);
        Element eDigestValue = XmlReader.findChild(eFirma, "DigestValue");
        Element eSignatureValue = XmlReader.findChild(eFirma, "SignatureValue");
        eDigestValue.setText(firmaConCert.digestValue);
        eSignatureValue.setText(firmaConCert.signatureValue);
        
        // The root holds the signed document and the copied signature as siblings. The xsi
        // declaration and schemaLocation attribute are added after the root is set on the
        // Document.
        org.jdom.Element eConsumoFolios = new org.jdom.Element("ConsumoFolios");
        eConsumoFolios.setAttribute("version", "1.0");
        eConsumoFolios.addContent(eDocumentoConsumoFolios);
        eConsumoFolios.addContent(eFirma);
        org.jdom.Document documentoXml = new org.jdom.Document();        
        documentoXml.setRootElement(eConsumoFolios);

        eConsumoFolios.addNamespaceDeclaration(nsXsi);
        XmlReader.applyNamespace(eConsumoFolios, org.jdom.Namespace.getNamespace("http://www.sii.cl/SiiDte"), Util.vectorOf("Signature"));
        eConsumoFolios.setAttribute("schemaLocation", "http://www.sii.cl/SiiDte ConsumoFolio_v10.xsd", nsXsi);
            
        return documentoXml;
    }


    /**
     * Returns null when no record has that emission date.
     */
    public ConsumoFoliosRecord loadByDate(DbSession session, DateValue fecha) 
            throws AppException {
        try {
            DbHelper.beginTx(session);
            Permisos.checkPermission(session, 0);
            ConsumoFoliosRecord record = findByDate(session, fecha);
            DbHelper.commitTx(session);
            return(record);
        }
        catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
        
    }

    /**
     * A non-positive id from queryInt is treated as not found, and null is returned without
     * querying by id.
     */
    static ConsumoFoliosRecord findByDate(DbSession session, 
            DateValue fecha) throws SQLException, AppException {
        // Buscar el consumo de folios emitido en esa fecha
        int id = DbHelper.queryInt(session, "SELECT id FROM ConsumoFolios a WHERE "+
            "fechaEmision="+fecha.toSql());
        if (id<=0) return(null);
        return queryById(session, id);
    }

    public ConsumoFoliosRecord loadById(DbSession session, int id) 
            throws AppException {
        try {
            DbHelper.beginTx(session);
            Permisos.checkPermission(session, 0);
            ConsumoFoliosRecord record = queryById(session, id);
            DbHelper.commitTx(session);
            return(record);
        }
        catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
        
    }

    /**
     * Maps one ConsumoFolios row to a record, or returns null when the id is absent. The statement
     * is closed on both of these paths, which under JDBC also closes its result set.
     */
    static ConsumoFoliosRecord queryById(DbSession session,
            int id) throws SQLException {
        Statement st = DbHelper.createStatement(session);
        ResultSet rs = st.executeQuery("SELECT * FROM ConsumoFolios "+
                "WHERE id="+id);
        if (!rs.next()){
            st.close(); return(null); 
        }
        ConsumoFoliosRecord record = new ConsumoFoliosRecord();
        record.id = id;
        record.fechaIni = DateValue.fromResultSet(rs, "fechaIni");
        record.fechaFin = DateValue.fromResultSet(rs, "fechaFin");
        record.secEnvio = rs.getInt("secEnvio");
        record.estado = rs.getInt("estado");
        record.obs = rs.getString("obs");
        record.fechaEmision = DateValue.fromResultSet(rs, "fechaEmision");
        record.nRevisiones = rs.getInt("nRevisiones");
        record.nRevision = rs.getInt("nRevision");
        record.codAutRec = rs.getString("codAutRec");
        record.tipoLibro = rs.getInt("tipoLibro");
        record.nVersion = rs.getInt("nVersion");
        st.close();
        return record;
    }


    /**
     * Moves a record from state 1 to state 3. As the messages state, 3 means already closed and 2
     * means closed and sent; any state other than 1 is refused.
     */
    public void closeBook(DbSession session, int idLibro) 
            throws AppException {
        try {
            DbHelper.beginUpdate(session);
            Permisos.checkPermission(session, 0);
            ConsumoFoliosRecord record = queryById(session, idLibro);
            if (record==null)
                throw new AppException("El libro indicado YA NO EXISTE");
            if (record.estado==3)
                throw new AppException("El libro ya estaba cerrado");
            if (record.estado==2)
                throw new AppException("El libro YA FUE CERRADO y ENVIADO");
            if (record.estado!=1)
                throw new AppException("El libro no se encuentra "+
                    "en ingreso. No se puede cerrar.");
            // Joins SII submissions to their detail lines and to credit notes with refBoleta=1
            // that were issued on the record's emission date. The first row whose submission state
            // EnvioSii2.isPendiente reports as pending stops the close, and the message names that
            // document's type and number.
            DataTable t = DbHelper.queryTable(session, 
                "SELECT a.estado, c.numero, c.tipo "+
                "FROM EnvioAlSII a, DetalleEnvioAlSII b, NotaCV c "+
                "WHERE a.id=b.nDoc AND b.idDocV=c.idDoc AND "+
                "c.fechaEmision="+record.fechaEmision.toSql()+" AND "+
                "c.refBoleta=1");
            for (int i=0; i<t.rowCount(); i++){
                if (EnvioSii2.isPendiente(t.getIntAt(i,0))){
                    long numero = t.getLongAt(i,1);
                    int tipo = t.getIntAt(i,2);
                    throw new AppException("NO se cerrará el libro ya que hay al menos "+
                        "un documento con Envío o Aprobación PENDIENTE por parte del SII\n\n("+
                        DocumentType.getNombreTipo(tipo)+
                        " n° "+numero+")");
                }
            }
            DbHelper.execute(session, "UPDATE ConsumoFolios "+
                "SET estado="+3+" "+
                "WHERE id="+idLibro);
            DbHelper.endTx(session);
        }
        catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }        
    }

    /**
     * Increments nVersion, then sets a new emission date, the version counters and state 6 on this
     * row. It copies the new count into nVersiones of every row with the same start and end, then
     * sends through SiiSender.sendConFolios before commitTx, so a failed send is wrapped before
     * commitTx runs. The record that is sent carries the incremented nVersion, but its
     * fechaEmision and estado are still the values read earlier.
     */
    public void newVersion(DbSession session, int idLibroG) 
            throws AppException {
        try {
            DbHelper.beginTx(session);
            Permisos.checkPermission(session, 0);
            ConsumoFoliosRecord record = queryById(session, idLibroG);
            if (record==null)
                throw new AppException("El registro indicado YA NO EXISTE");
            record.nVersion++;
            DbHelper.execute(session, "UPDATE ConsumoFolios SET "+
                "fechaEmision="+(new DateValue().toSql())+", nVersion="+record.nVersion+", "+
                "nVersiones="+record.nVersion+", "+
                "estado="+6+
                " WHERE id="+idLibroG);
            DbHelper.execute(session, "UPDATE ConsumoFolios SET nVersiones="+record.nVersion+
                    " WHERE fechaIni="+record.fechaIni.toSql()+" AND "+
                    "fechaFin="+record.fechaFin.toSql());
            SiiSender.sendConFolios(session, record);
            DbHelper.commitTx(session);
        }
        catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }        
        
    }

}
