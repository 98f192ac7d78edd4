/*
 * Swing dialog that copies one company's setup onto another company's data. Two picker buttons
 * fill sourceCompany and targetCompany and show each choice in a read-only field. The copy button
 * acts only once both are set. The copy writes the source company record over the target while
 * keeping the target's rut and name, resets fixed option columns in several target tables, and
 * replaces the target's CAF rows with the source's. Each database call goes through a DbSession
 * whose companyRut selects the company being read or written.
 */
package facturacion.servidor;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JFrame;

import facturacion.ent.Caf;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.UtilI;

/**
 * Dlg para copiar la configuracion de una empresa a otra
 */
public class CopyConfigDialog extends javax.swing.JDialog implements ActionListener {

    /**
     * Company chosen as origin; it stays null until a picker returns a result, and copyConfig does
     * nothing while it is null.
     */
    private DocumentRecord sourceCompany;
    /**
     * Company whose data is overwritten; only its rut and name survive the company-record copy.
     */
    private DocumentRecord targetCompany;

    /**
     * Components are built and packed before UtilI.center runs, so the dialog is positioned at its
     * final size.
     */
    public CopyConfigDialog(JFrame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        refresh();
        UtilI.center((Window)this);
    }

    private void refresh() {
    }

    /**
     * Every widget is placed with AbsoluteConstraints(x, y, width, height), where -1 keeps the
     * preferred size. Both text fields are 405 wide and start at x 18, so their "..." buttons sit
     * at x 423, right after them. The dialog is the listener of all three buttons, so every click
     * arrives in actionPerformed.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        mainPanel = new javax.swing.JPanel();
        targetLabel = new javax.swing.JLabel();
        sourceLabel = new javax.swing.JLabel();
        sourceField = new javax.swing.JTextField();
        sourcePickButton = new javax.swing.JButton();
        targetField = new javax.swing.JTextField();
        targetPickButton = new javax.swing.JButton();
        copyConfigButton = new javax.swing.JButton();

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

        copyConfigButton.setText("copiar config (datos empresa, etc)");
        copyConfigButton.addActionListener(this);
        mainPanel.add(copyConfigButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(162, 126, -1, -1));

        getContentPane().add(mainPanel, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 513, 180));

        pack();
    }//GEN-END:initComponents

    @Override
    public void actionPerformed(ActionEvent evt) {
        // One listener serves all the buttons, so they are told apart by reference; an event from
        // any other source is ignored.
        if (evt.getSource() == this.sourcePickButton) {
            onSourcePick(evt);
        } else if (evt.getSource() == this.targetPickButton) {
            onTargetPick(evt);
        } else if (evt.getSource() == this.copyConfigButton) {
            copyConfig(evt);
        }
    }

    private void onSourcePick(ActionEvent evt) {
        CompanyPickerDialog dlg = new CompanyPickerDialog(this, true);
        // When the picker yields no result, the earlier selection and its text are left unchanged.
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

    private void copyConfig(ActionEvent evt) {
        // Without both companies the click returns silently, before any session is created.
        if (this.sourceCompany == null || this.targetCompany == null) return;
        // The two sessions differ only in companyRut, which sends the same repository calls to the
        // origin or to the destination company.
        DbSession sourceSession = new DbSession();
        sourceSession.companyRut = this.sourceCompany.rut;
        DbSession targetSession = new DbSession();
        targetSession.companyRut = this.targetCompany.rut;

        try {
            // copiar datos de empresa
            DocumentRecord datosEmpresaOrigen = CompanyInfoRepository.queryCompanyInfo(sourceSession);
            DocumentRecord datosEmpresaDestino = CompanyInfoRepository.queryCompanyInfo(targetSession);

            // The origin record is what gets written to the destination, so its rut and name are
            // first replaced with the destination's; otherwise the destination record would take
            // the origin's identity.
            datosEmpresaOrigen.rut = datosEmpresaDestino.rut;
            datosEmpresaOrigen.name = datosEmpresaDestino.name;

            CompanyInfoRepository.writeCompanyInfo(targetSession, datosEmpresaOrigen);

            // valores generales
            DbHelper.execute(targetSession,
                "UPDATE Valores SET TipoFacturaPorDefecto=33, confirmarCPFV=0, indicarCanalVentaF=0, " +
                "confirmarCanalVentaF=0, campoCodigoRapidoFV=0, mostrarAvisoSinStockEnPasoDetallesF=0, " +
                "pedirProductoPrimeroFV=0, mostrarPreciosAlBuscarPOSF=0, modalidadCantYProdF=0, " +
                "avisarAlTerminarSinPagoFV=0, tipoNotaCreditoPD=61, tipoNotaDebitoPD=56, " +
                "campoCodigoRapidoNCDV=0, pedirProductoPrimeroNCDV=0, accesoFVReceptor=0");

            // valores generales de guias
            DbHelper.execute(targetSession,
                "UPDATE Valores SET tipoGuiaPorDefecto=52, nDiasListadoAutoGuiasPend=0, " +
                "mostrarAvisoSinStockEnPasoDetallesG=0, campoCodigoRapidoGV=0, colCodigoEnPantallaGV=1, " +
                "imprimirComoTicketGV=0");

            // Like the Valores updates before it, this statement has no WHERE clause, so every
            // Empleado row of the destination gets listarAutoGuiasPend=0.
            DbHelper.execute(targetSession,
                "UPDATE Empleado SET listarAutoGuiasPend=0");

            // valores de credito
            DbHelper.execute(targetSession,
                "UPDATE Valores SET cuandoMostrarDetalleCredito=0, creditoPorDefecto=500000000, " +
                "chequesCarteraSonDeudaCredito=0");

            // descuento maximo 100% en listas de precios
            DbHelper.execute(targetSession,"UPDATE DetalleLP SET porcMaxDescuento=100");
            // Both price-list updates touch all rows, so every detail line and every list in the
            // destination allows a maximum discount of 100.
            DbHelper.execute(targetSession,"UPDATE ListaPrecios SET porcMaxDescuentoInicial=100");

            // usuario ADMIN
            DbHelper.execute(targetSession,
                "UPDATE Usuario SET ejecutarMailto=0, avisarStockBajo=0, mostrarGCAlInicio=0, autVentaPB=0, " +
                "autVentaSinCredito=0, aprobandoNV=0, avisoSolNC=0, avisoSolNCAprob=0, avisoSolNCAprobPropia=0, " +
                "avisoNVAprob=0, avisoCot=0, avisoOCSinAprob=0, avisoOCAprob=0, avisoOCAprobPropia=0 " +
                "WHERE nick='ADMIN'");

            // copiar todos los caf
            Vector<Caf> cafs = CafManager.loadAllCafs(sourceSession);
            // borrar todos los caf
            DbHelper.execute(targetSession,"DELETE FROM CAF");
            // The source CAFs are loaded before the destination's are deleted, then inserted in
            // list order. A source with no CAFs leaves the destination's CAF table empty.
            for (int k=0; k<cafs.size(); k++) {
                CafManager.insertCaf(targetSession, cafs.get(k));
            }
        } catch (Exception ex) {
            // An exception from any step stops the remaining steps and is reported with this
            // dialog as owner.
            UtilI.showError(this,ex);
        }
    }

    /**
     * Widgets created in initComponents; actionPerformed matches the three buttons by reference.
     */
    private javax.swing.JButton copyConfigButton;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JTextField sourceField;
    private javax.swing.JButton sourcePickButton;
    private javax.swing.JLabel sourceLabel;
    private javax.swing.JTextField targetField;
    private javax.swing.JButton targetPickButton;
    private javax.swing.JLabel targetLabel;
}
