/*
 * Swing dialog that copies electronic dispatch guides, invoices, credit notes and debit notes
 * issued in a chosen period from one company to another. Pickers fill sourceCompany, targetCompany
 * and period. copyDocuments then reads document keys from the source and loads each document. It
 * rewrites the document's company-specific ids against the target, inserts it there and copies its
 * signature columns, all inside one transaction on the target session. The four kinds run in a
 * fixed order (guides, invoices, credit notes, debit notes), each with its own count cap, and the
 * counts are shown before the commit.
 */
package facturacion.servidor;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JFrame;

import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.GuiaDespacho;
import facturacion.ent.TaxDocument;
import reutil.DataTable;
import reutil.DateRange;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.PeriodPickerDialog;
import reutil.UtilI;

/**
 * Dlg para copiar facturas, guias, notas de credito y notas de debito
 * de un periodo de una empresa a otra
 */
public class CopyDocumentsDialog extends javax.swing.JDialog implements ActionListener {

    /**
     * Origin and destination chosen through CompanyPickerDialog; copyDocuments reads their rut to
     * build its two sessions.
     */
    private DocumentRecord sourceCompany;
    private DocumentRecord targetCompany;
    /**
     * Issue-date range from PeriodPickerDialog; its start and end bound every document query, and
     * both bounds are inclusive.
     */
    private DateRange period;

    /**
     * Components are built and packed before UtilI.center, so the dialog is centered at its final
     * size.
     */
    public CopyDocumentsDialog(JFrame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        refresh();
        UtilI.center((Window)this);
    }

    private void refresh() {
    }

    /**
     * Uses the same AbsoluteConstraints placement as the company rows, plus a period row at y 108
     * to 126; the copy button moves down to y 180, below it. The dialog listens to all four
     * buttons.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        mainPanel = new javax.swing.JPanel();
        targetLabel = new javax.swing.JLabel();
        sourceLabel = new javax.swing.JLabel();
        sourceField = new javax.swing.JTextField();
        sourcePickButton = new javax.swing.JButton();
        targetField = new javax.swing.JTextField();
        targetPickButton = new javax.swing.JButton();
        copyDocumentsButton = new javax.swing.JButton();
        periodLabel = new javax.swing.JLabel();
        periodField = new javax.swing.JTextField();
        periodPickButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Copia datos básicos");        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        mainPanel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        targetLabel.setText("Empresa destino:");
        mainPanel.add(targetLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(18, 63, -1, -1));

        sourceLabel.setText("Empresa origen:");
        mainPanel.add(sourceLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(18, 18, -1, -1));

        sourceField.setEditable(false);
        mainPanel.add(sourceField, new org.netbeans.lib.awtextra.AbsoluteConstraints(18, 36, 405, -1));

        sourcePickButton.setText("...");
        sourcePickButton.addActionListener(this);
        mainPanel.add(sourcePickButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(423, 36, -1, -1));

        targetField.setEditable(false);
        mainPanel.add(targetField, new org.netbeans.lib.awtextra.AbsoluteConstraints(18, 81, 405, -1));

        targetPickButton.setText("...");
        targetPickButton.addActionListener(this);
        mainPanel.add(targetPickButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(423, 81, -1, -1));

        copyDocumentsButton.setText("copiar facturas, g, nc y nd (más o menos)");
        copyDocumentsButton.addActionListener(this);
        mainPanel.add(copyDocumentsButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(162, 180, -1, -1));

        periodLabel.setText("Período");
        mainPanel.add(periodLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(18, 108, -1, -1));

        periodField.setEditable(false);
        mainPanel.add(periodField, new org.netbeans.lib.awtextra.AbsoluteConstraints(18, 126, 405, -1));

        periodPickButton.setText("...");
        periodPickButton.addActionListener(this);
        mainPanel.add(periodPickButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(423, 126, -1, -1));

        getContentPane().add(mainPanel, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 513, 225));

        pack();
    }//GEN-END:initComponents

    @Override
    public void actionPerformed(ActionEvent evt) {
        // One listener serves the four buttons, so the source is matched by reference; any other
        // source is ignored.
        if (evt.getSource() == this.sourcePickButton) {
            onSourcePick(evt);
        } else if (evt.getSource() == this.targetPickButton) {
            onTargetPick(evt);
        } else if (evt.getSource() == this.copyDocumentsButton) {
            copyDocuments(evt);
        } else if (evt.getSource() == this.periodPickButton) {
            onPeriodPick(evt);
        }
    }

    private void onSourcePick(ActionEvent evt) {
        CompanyPickerDialog dlg = new CompanyPickerDialog(this, true);
        // A picker with no result leaves the earlier choice and its text unchanged.
        if (dlg.getResult()==null) return;
        this.sourceCompany = dlg.getResult();
        this.sourceField.setText(this.sourceCompany.rut + " " + this.sourceCompany.name);
        refresh();
    }

    private void onTargetPick(ActionEvent evt) {
        CompanyPickerDialog dlg = new CompanyPickerDialog(this, true);
        if (dlg.getResult()==null) return;
        this.targetCompany = dlg.getResult();
        this.targetField.setText(this.targetCompany.rut + " " + this.targetCompany.name);
        refresh();
    }

    private void copyDocuments(ActionEvent evt) {
        // Both sessions act as user ADMIN and differ only in company rut, so the same DAO calls
        // read from the origin and write to the destination.
        DbSession sourceSession = new DbSession();
        sourceSession.user = "ADMIN";
        sourceSession.companyRut = this.sourceCompany.rut;
        DbSession targetSession = new DbSession();
        targetSession.user = "ADMIN";
        targetSession.companyRut = this.targetCompany.rut;
        // distinto de 0: no graba los documentos, solo actualiza timbres
        int soloTimbres = 0;

        // Only the target session opens a transaction; the source session is only read.
        try {
            // partir transaccion
            DbHelper.begin(targetSession);

            // copia guias
            DataTable g = DbHelper.query(sourceSession,
                "SELECT numero, tipo " +
                "FROM GuiaV " +
                "WHERE fechaEmision>=" + period.start.toSql() + " " +
                    "AND fechaEmision<=" + period.end.toSql() + " " +
                    "AND tipo=" + DocumentType.GUIA_DESPACHO_ELECTRONICA + " " +
                    "AND anulada=0 " +
                "ORDER BY fechaEmision");
            // The loop continues while the count is at most 50, so up to 51 guides are copied.
            // With 80 matching rows, rows 0 to 50 are processed and cantGuias ends at 51. k and
            // the count start at 0 and advance together, so the count equals the number of rows
            // processed.
            int cantGuias=0;
            for (int k=0; k<g.rowCount() && cantGuias<=50; cantGuias++, k++) {
                // Columns 0 and 1 of the query are numero and tipo, the key used to load the full
                // guide. After loading, every detail line loses its product id and the CPF list is
                // emptied. Unless soloTimbres is set, the guide is then inserted with an empty
                // Vector, before its signature columns are updated.
                GuiaDespacho guia = GuiaDespachoDao2.cargarGuia(sourceSession,
                    g.getValue(k,0), g.getValue(k,1));

                // asegurar estado de cuenta.
                if (guia.estadoCuenta>1) {
                    // Only a guide with estadoCuenta above 1 gets the destination client's credit
                    // state; a result of 0 or below is raised to 1.
                    guia.estadoCuenta =
                        ClienteServicio.getEstadoCredito(targetSession,guia.idCliente);
                    if (guia.estadoCuenta <= 0) guia.estadoCuenta=1;
                }

                // por las dudas, quitar util
                for (int j=0; j<guia.detalles.size(); j++) {
                    ((DetalleDocumento) guia.detalles.get(j)).idProducto = 0;
                }

                // quitar CPF
                guia.cpfs.clear();

                // generar guia en la base de datos nueva
                if (soloTimbres == 0) GuiaDespachoDao2.insertarGuia(targetSession, guia, new Vector());

                // copiar timbre
                DbHelper.execute(targetSession,
                    "UPDATE GuiaV " +
                    "SET fhFirmaTimbre=" + guia.fhFirmaTimbre.toSql() + ", " +
                        "firmaTimbre='" + sqlLiteral(guia.firmaTimbre) + "' " +
                    "WHERE numero=" + guia.numero + " " +
                        "AND tipo=" + guia.tipo);
            }

            // copia facturas
            DataTable f = DbHelper.query(sourceSession,
                "SELECT numero, tipo " +
                "FROM FacturaV " +
                "WHERE fechaEmision>=" + period.start.toSql() + " " +
                    "AND fechaEmision<=" + period.end.toSql() + " " +
                    "AND (tipo=" + DocumentType.FACTURA_ELECTRONICA + " OR " +
                        "tipo=" + DocumentType.FACTURA_EXENTA_ELECTRONICA + ")" + " " +
                    "AND anulada=0 " +
                "ORDER BY fechaEmision");
            int cantFacturas=0;
            // Same cap pattern, so at most 121 invoices are copied. They are of tipo
            // FACTURA_ELECTRONICA or FACTURA_EXENTA_ELECTRONICA, not voided, and taken in
            // issue-date order.
            for (int k=0; k<f.rowCount() && cantFacturas<=120; cantFacturas++, k++) {
                // After loading, the accounting period is looked up in the destination by issue
                // date. The credit state is recomputed there for every invoice, not only above 1
                // as for guides.
                TaxDocument factura = InvoiceService.loadInvoice(sourceSession,f.getValue(k,0), f.getValue(k,1));

                // actualizar periodo
                factura.idPeriodoContable =
                    PeriodoContableDao.consultarPeriodoPorFecha(targetSession, factura.fechaEmision).id;

                // actualizar estado de cuenta
                factura.estadoCuenta =
                    ClienteServicio.getEstadoCredito(targetSession,factura.idCliente);
                // A credit state of 0 or below is stored as 1.
                if (factura.estadoCuenta <= 0) factura.estadoCuenta=1;

                // actualizar id casa matriz
                factura.receptor.idSucursalCliente =
                    ClienteServicio.consultarIdCasaMatriz(targetSession, factura.estadoCuenta);

                // ajustar producto de cada detalle segun su tipo
                for (int j=0; j<factura.detalles.size(); j++) {
                    // The detail type decides the product: types 0 and 4 get product id 0, type 2
                    // gets product id 638, and any other type keeps its origin id.
                    DetalleDocumento dd = (DetalleDocumento) factura.detalles.get(j);
                    switch (dd.tipo) {
                        case 0 :
                        case 4 : {
                            dd.idProducto = 0;
                            break;
                        }
                        
                        case 2 : {
                            dd.idProducto = 638;
                            break;
                        }
                    }
                }

                // resolver referencias en la base de datos nueva
                factura.referencias = DocumentRef.filtrarFactura(factura.referencias);
                // The references kept by filtrarFactura each get the idDoc of the destination
                // document that has the same numero and tipo.
                for (int k2=0; k2<factura.referencias.size(); k2++) {
                    DocumentRef ref = (DocumentRef) factura.referencias.get(k2);
                    ref.idDoc = DteImporter.queryInvoice(targetSession,
                                ref.numero, ref.tipo).idDoc;
                }

                // generar factura en la base de datos nueva
                if (soloTimbres == 0) InvoiceService.persistInvoice(targetSession, factura,
                        new Vector(), new Vector());

                // copiar timbre
                DbHelper.execute(targetSession,
                    "UPDATE FacturaV " +
                    "SET fhFirmaTimbre=" + factura.fhFirmaTimbre.toSql() + ", " +
                        "firmaTimbre='" + sqlLiteral(factura.firmaTimbre) + "' " +
                    "WHERE numero=" + factura.numero + " " +
                        "AND tipo=" + factura.tipo);
            }

            // copia NCs
            DataTable nc = DbHelper.query(sourceSession,
                "SELECT numero, tipo " +
                "FROM NotaCV " +
                "WHERE fechaEmision>=" + period.start.toSql() + " " +
                    "AND fechaEmision<=" + period.end.toSql() + " " +
                    "AND tipo=" + DocumentType.NOTA_CREDITO_ELECTRONICA + " " +
                    "AND anulada=0 " +
                "ORDER BY fechaEmision");
            int cantNC=0;
            // At most 31 credit notes of tipo NOTA_CREDITO_ELECTRONICA are copied. They come after
            // the invoices, so invoices of the same period have already been inserted in the
            // destination transaction when the references are resolved.
            for (int k=0; k<nc.rowCount() && cantNC<=30; cantNC++, k++) {
                TaxDocument notacredito =
                    CreditNoteManager.loadNote(sourceSession, nc.getValue(k,0),
                    nc.getValue(k,1));

                // actualizar periodo
                notacredito.idPeriodoContable =
                    PeriodoContableDao.consultarPeriodoPorFecha(targetSession, notacredito.fechaEmision).id;

                // actualizar estado de cuenta
                notacredito.estadoCuenta =
                    ClienteServicio.getEstadoCredito(targetSession,
                        notacredito.idCliente);
                // Same clamp to 1 as for invoices.
                if (notacredito.estadoCuenta <= 0) notacredito.estadoCuenta=1;

                // actualizar id casa matriz
                notacredito.receptor.idSucursalCliente =
                    ClienteServicio.consultarIdCasaMatriz(targetSession, notacredito.estadoCuenta);

                // ajustar producto de cada detalle segun su tipo
                for (int j=0; j<notacredito.detalles.size(); j++) {
                    // Same detail-type mapping as for invoices: types 0 and 4 get 0, type 2 gets
                    // 638.
                    DetalleDocumento dd = (DetalleDocumento) notacredito.detalles.get(j);
                    switch (dd.tipo) {
                        case 0 :
                        case 4 : {
                            dd.idProducto = 0;
                            break;
                        }
                        
                        case 2 : {
                            dd.idProducto = 638;
                            break;
                        }
                    }
                }

                // resolver referencias en la base de datos nueva
                notacredito.referencias = DocumentRef.filtrarNotaCredito(notacredito.referencias);
                // Only references kept by filtrarNotaCredito are resolved, each through the same
                // invoice lookup in the destination.
                for (int k2=0; k2<notacredito.referencias.size(); k2++) {
                    DocumentRef ref = (DocumentRef) notacredito.referencias.get(k2);
                    ref.idDoc = DteImporter.queryInvoice(targetSession,
                            ref.numero, ref.tipo).idDoc;
                }

                // generar NC en la base de datos nueva
                if (soloTimbres == 0) CreditNoteManager.persistNote(targetSession, notacredito,
                        new Vector(), false);

                // copiar timbre
                DbHelper.execute(targetSession,
                    "UPDATE NotaCV " +
                    "SET fhFirmaTimbre=" + notacredito.fhFirmaTimbre.toSql() + ", " +
                        "firmaTimbre='" + sqlLiteral(notacredito.firmaTimbre) + "' " +
                    "WHERE numero=" + notacredito.numero + " " +
                        "AND tipo=" + notacredito.tipo);
            }

            // copia NDs
            DataTable nd = DbHelper.query(sourceSession,
                "SELECT numero, tipo " +
                "FROM NotaDV " +
                "WHERE fechaEmision>=" + period.start.toSql() + " " +
                    "AND fechaEmision<=" + period.end.toSql() + " " +
                    "AND tipo=" + DocumentType.NOTA_DEBITO_ELECTRONICA + " " +
                    "AND anulada=0 " +
                "ORDER BY fechaEmision");
            int cantND=0;
            // At most 31 debit notes, handled in the same steps as the credit notes.
            for (int k=0; k<nd.rowCount() && cantND<=30; cantND++, k++) {
                TaxDocument notadebito =
                    DebitNoteService.loadNote(sourceSession, nd.getValue(k,0),
                    nd.getValue(k,1));

                // actualizar periodo
                notadebito.idPeriodoContable =
                    PeriodoContableDao.consultarPeriodoPorFecha(targetSession, notadebito.fechaEmision).id;

                // actualizar estado de cuenta
                notadebito.estadoCuenta =
                    ClienteServicio.getEstadoCredito(targetSession,
                        notadebito.idCliente);
                // Same clamp to 1 as for the other kinds.
                if (notadebito.estadoCuenta <= 0) notadebito.estadoCuenta=1;

                // actualizar id casa matriz
                notadebito.receptor.idSucursalCliente =
                    ClienteServicio.consultarIdCasaMatriz(targetSession, notadebito.estadoCuenta);

                // ajustar producto de cada detalle segun su tipo
                for (int j=0; j<notadebito.detalles.size(); j++) {
                    // Same detail-type mapping: types 0 and 4 get 0, type 2 gets 638.
                    DetalleDocumento dd = (DetalleDocumento) notadebito.detalles.get(j);
                    switch (dd.tipo) {
                        case 0 :
                        case 4 : {
                            dd.idProducto = 0;
                            break;
                        }
                        
                        case 2 : {
                            dd.idProducto = 638;
                            break;
                        }
                    }
                }

                // resolver referencias en la base de datos nueva
                notadebito.referencias = DocumentRef.filtrarNotaDebito(notadebito.referencias);
                // Only references kept by filtrarNotaDebito are resolved against the destination.
                for (int k2=0; k2<notadebito.referencias.size(); k2++) {
                    DocumentRef ref = (DocumentRef) notadebito.referencias.get(k2);
                    ref.idDoc = DteImporter.queryInvoice(targetSession,
                            ref.numero, ref.tipo).idDoc;
                }

                // generar nota-debito en la base de datos nueva
                if (soloTimbres == 0) DebitNoteService.saveNewNote(targetSession, notadebito,
                        new Vector());

                // copiar timbre
                DbHelper.execute(targetSession,
                    "UPDATE NotaDV " +
                    "SET fhFirmaTimbre=" + notadebito.fhFirmaTimbre.toSql() + ", " +
                        "firmaTimbre='" + sqlLiteral(notadebito.firmaTimbre) + "' " +
                    "WHERE numero=" + notadebito.numero + " " +
                        "AND tipo=" + notadebito.tipo);
            }
            
            // The counts are the rows processed per kind, capped at 51, 121, 31 and 31; this
            // message is shown before the commit below.
            UtilI.showMessage(this,
                cantFacturas + " facturas, " +
                cantGuias + " guías, " +
                cantNC + " notas de crédito, " +
                cantND + " notas de débito");

            // confirmar
            DbHelper.commit(targetSession);
        } catch (Exception ex) {
            // A failure anywhere in the four loops rolls back the transaction begun on the target
            // session, and the error is then shown to the user.
            DbHelper.rollback(targetSession, ex);
            UtilI.showError(this,ex);
        }
    }

    /**
     * Turns any value into text for a single-quoted SQL literal by doubling each single quote, so
     * a'b becomes a''b; String.valueOf gives the text null for a null value.
     */
    private static String sqlLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * A picker with no result keeps the previous period; the field shows the range through its
     * string form.
     */
    private void onPeriodPick(ActionEvent evt) {
        PeriodPickerDialog dlg = new PeriodPickerDialog(this, true);
        if (dlg.getResult()==null) return;
        this.period = dlg.getResult();
        this.periodField.setText("" + this.period);
    }

    /**
     * Widgets created in initComponents; actionPerformed matches the four buttons by reference.
     */
    private javax.swing.JButton copyDocumentsButton;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JTextField sourceField;
    private javax.swing.JButton sourcePickButton;
    private javax.swing.JLabel sourceLabel;
    private javax.swing.JTextField targetField;
    private javax.swing.JButton targetPickButton;
    private javax.swing.JLabel targetLabel;
    private javax.swing.JLabel periodLabel;
    private javax.swing.JTextField periodField;
    private javax.swing.JButton periodPickButton;
}
