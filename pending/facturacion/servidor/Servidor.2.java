package facturacion.servidor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import reutil.AppException;
import reutil.Database;
import reutil.DocumentRecord;
import reutil.FileCipher;
import reutil.IconifyHandler;
import reutil.PleaseWait;
import reutil.Timestamp;
import reutil.Util;
import reutil.UtilI;
import reutil.ZIP;

public class Servidor extends JFrame implements ActionListener, MouseListener, WindowListener, Runnable {
    /**
     * This is shared by every instance and holds the company lists, the bloqueoBD lock and the
     * open or closed state.
     */
    private static ServerConfig session = null;
    private volatile boolean running;
    private JLabel statusLabel;
    private JLabel clockLabel;
    private JMenu menu;
    private JMenuItem closeMenuItem;
    private JMenuItem copyInvoicesItem;
    private JMenuItem elimExtraItem;
    private JMenuItem aboutMenuItem;
    private JMenuItem logMenuItem;
    private JMenuItem backupMenuItem2;
    private JMenuItem menuCompras;
    private JMenuItem exportMenuItem;
    private JPanel contentPanel;
    private JPanel bottomPanel;
    private JSeparator menuSeparator;
    private JPopupMenu.Separator extraMenuSeparator;
    private JPopupMenu.Separator menuSeparator2;
    private JPopupMenu.Separator companiesSeparator;
    JLabel footerLabel;
    private JMenuItem importClientesItem;
    private JMenuItem mipymeSalesXmlItem;
    private JMenuItem addCompanyItem;
    private JMenuItem adjustTimeItem;
    private JMenuItem adjustBranchesItem;
    private JMenuItem importVentasItem;
    private JMenuItem refreshMenuItem;
    private JMenuItem connectMenuItem;
    private JMenuItem comprasItem;
    private JMenuItem deleteEmailsItem;
    private JMenuItem cafItem;
    private JMenuItem deleteBooksItem;
    private JMenuItem copyMenuItem;
    private JMenuItem clearPasswordsItem;
    private JMenuItem clearResponsesItem;
    private JMenuItem importXmlVentasItem;
    private JMenuItem loadPurchasesItem;
    private JMenuItem emptyItem;
    private JMenuItem filterMenuItem;
    private JMenuItem fixPeriodsItem;
    private JMenuItem loadMipymeBooksItem;
    private JMenuItem backupMenuItem;
    private JMenuItem loadMenuItem;
    private JMenuItem loadSalesItem;
    private JMenuItem importMenuItem;
    private JMenuItem checkDataItem;
    private JMenuItem connectionConfigItem;
    private JMenuItem backupConfigItem;
    private JMenuItem lockMenuItem;
    private JMenuItem supportFixAltItem;
    private JMenuItem cleanRecordsItem;
    private JMenuItem fixCategoriesItem;
    private JMenuItem connectItem;
    private JMenuItem definePrimaryKeyItem;
    private JMenuItem disableEmailItem;
    private JMenuItem clearMenuItem;
    private JMenuItem addItem;
    private JMenuItem createBookDetailsItem;
    private JMenuItem fixJvShipmentsItem;
    private JMenuItem fixAccountingItem;
    private JMenuItem processCesionSendsItem;
    private JMenuItem historyMenuItem;
    private JMenuItem checkMenuItem;
    private JMenuItem importExtraItem;
    private JMenuItem initFeItem;
    private JMenuItem fixCharsItem;
    private JMenuItem clearTraceItem;
    private JMenuItem exportCsvMenuItem;
    private JMenuItem importCsvMenuItem;
    private JMenuItem migrateProductsItem;
    private JMenuItem modifyCompanyNameItem;
    private JMenuItem logViewMenuItem;
    private JMenuItem debugMenuItem;
    private JMenuItem testCesionItem;
    private JMenuItem monitorMenuItem;
    private JMenuItem alertMenuItem;
    private JMenuItem noticeMenuItem;
    private JMenuItem recalcAssigCatsItem;
    private JMenuItem errorMenuItem;
    private JMenuItem infoMenuItem;
    private JMenuItem backupNowMenuItem;
    private JMenuItem restoreBackupItem;
    private JMenuItem saveBackupItem;
    private JMenuItem closeAppMenuItem;
    public JScrollPane scrollPane;
    private JTable companiesTable;
    static Servidor instance;
    static IconifyHandler helper=null;

    /**
     * The menu item is matched by reference to the event source. An item not listed here does
     * nothing when chosen.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == addItem) {
            addItemActionPerformed(event);
        } else if (event.getSource() == addCompanyItem) {
            addCompanyItemActionPerformed(event);
        } else if (event.getSource() == modifyCompanyNameItem) {
            modifyCompanyNameItemActionPerformed(event);
        } else if (event.getSource() == saveBackupItem) {
            saveBackup(event);
        } else if (event.getSource() == restoreBackupItem) {
            handleRestoreAction(event);
        } else if (event.getSource() == connectionConfigItem) {
            openUsers(event);
        } else if (event.getSource() == backupConfigItem) {
            openStatus(event);
        } else if (event.getSource() == definePrimaryKeyItem) {
            definePrimaryKeyItemActionPerformed(event);
        } else if (event.getSource() == migrateProductsItem) {
            migrateProductsItemActionPerformed(event);
        } else if (event.getSource() == importCsvMenuItem) {
            importCsvMenuItemActionPerformed(event);
        } else if (event.getSource() == debugMenuItem) {
            openSettings(event);
        } else if (event.getSource() == adjustTimeItem) {
            adjustTimeItemActionPerformed(event);
        } else if (event.getSource() == checkDataItem) {
            checkDataItemActionPerformed(event);
        } else if (event.getSource() == infoMenuItem) {
            infoMenuItemActionPerformed(event);
        } else if (event.getSource() == checkMenuItem) {
            exportData(event);
        } else if (event.getSource() == cleanRecordsItem) {
            cleanRecordsItemActionPerformed(event);
        } else if (event.getSource() == fixCategoriesItem) {
            fixCategoriesItemActionPerformed(event);
        } else if (event.getSource() == clearTraceItem) {
            clearTraceItemActionPerformed(event);
        } else if (event.getSource() == adjustBranchesItem) {
            adjustBranchesItemActionPerformed(event);
        } else if (event.getSource() == importExtraItem) {
            importExtraItemActionPerformed(event);
        } else if (event.getSource() == noticeMenuItem) {
            noticeMenuItemActionPerformed(event);
        } else if (event.getSource() == disableEmailItem) {
            disableEmailItemActionPerformed(event);
        } else if (event.getSource() == lockMenuItem) {
            lockMenuItemActionPerformed(event);
        } else if (event.getSource() == loadMenuItem) {
            loadMenuItemActionPerformed(event);
        } else if (event.getSource() == supportFixAltItem) {
            supportFixAltItemActionPerformed(event);
        } else if (event.getSource() == connectItem) {
            connectItemActionPerformed(event);
        } else if (event.getSource() == initFeItem) {
            initFeItemActionPerformed(event);
        } else if (event.getSource() == clearPasswordsItem) {
            clearPasswordsItemActionPerformed(event);
        } else if (event.getSource() == closeAppMenuItem) {
            closeApplication(event);
        } else if (event.getSource() == closeMenuItem) {
            closeMenuItemActionPerformed(event);
        } else if (event.getSource() == monitorMenuItem) {
            monitorMenuItemActionPerformed(event);
        } else if (event.getSource() == copyInvoicesItem) {
            copyInvoicesItemActionPerformed(event);
        } else if (event.getSource() == backupMenuItem) {
            backupMenuItemActionPerformed(event);
        } else if (event.getSource() == loadPurchasesItem) {
            loadPurchasesItemActionPerformed(event);
        } else if (event.getSource() == emptyItem) {
            emptyItemActionPerformed(event);
        } else if (event.getSource() == loadSalesItem) {
            loadSalesItemActionPerformed(event);
        } else if (event.getSource() == comprasItem) {
            comprasItemActionPerformed(event);
        } else if (event.getSource() == connectMenuItem) {
            connectMenuItemActionPerformed(event);
        } else if (event.getSource() == refreshMenuItem) {
            refreshMenuItemActionPerformed(event);
        } else if (event.getSource() == importMenuItem) {
            importMenuItemActionPerformed(event);
        } else if (event.getSource() == clearResponsesItem) {
            clearResponsesItemActionPerformed(event);
        } else if (event.getSource() == logMenuItem) {
            logMenuItemActionPerformed(event);
        } else if (event.getSource() == processCesionSendsItem) {
            processCesionSendsItemActionPerformed(event);
        } else if (event.getSource() == historyMenuItem) {
            historyMenuItemActionPerformed(event);
        } else if (event.getSource() == backupNowMenuItem) {
            backupNowMenuItemActionPerformed(event);
        } else if (event.getSource() == filterMenuItem) {
            filterMenuItemActionPerformed(event);
        } else if (event.getSource() == aboutMenuItem) {
            aboutMenuItemActionPerformed(event);
        } else if (event.getSource() == mipymeSalesXmlItem) {
            mipymeSalesXmlItemActionPerformed(event);
        } else if (event.getSource() == loadMipymeBooksItem) {
            loadMipymeBooksItemActionPerformed(event);
        } else if (event.getSource() == fixCharsItem) {
            fixCharsItemActionPerformed(event);
        } else if (event.getSource() == recalcAssigCatsItem) {
            recalcAssigCatsItemActionPerformed(event);
        } else if (event.getSource() == alertMenuItem) {
            alertMenuItemActionPerformed(event);
        } else if (event.getSource() == importXmlVentasItem) {
            importXmlVentasItemActionPerformed(event);
        } else if (event.getSource() == cafItem) {
            cafItemActionPerformed(event);
        } else if (event.getSource() == copyMenuItem) {
            copyMenuItemActionPerformed(event);
        } else if (event.getSource() == fixPeriodsItem) {
            fixPeriodsItemActionPerformed(event);
        } else if (event.getSource() == deleteEmailsItem) {
            deleteEmailsItemActionPerformed(event);
        } else if (event.getSource() == deleteBooksItem) {
            deleteBooksItemActionPerformed(event);
        } else if (event.getSource() == exportCsvMenuItem) {
            exportCsvMenuItemActionPerformed(event);
        } else if (event.getSource() == createBookDetailsItem) {
            createBookDetailsItemActionPerformed(event);
        } else if (event.getSource() == testCesionItem) {
            testCesionItemActionPerformed(event);
        } else if (event.getSource() == fixJvShipmentsItem) {
            fixJvShipmentsItemActionPerformed(event);
        } else if (event.getSource() == fixAccountingItem) {
            fixAccountingItemActionPerformed(event);
        } else if (event.getSource() == menuCompras) {
            menuComprasActionPerformed(event);
        } else if (event.getSource() == logViewMenuItem) {
            logViewMenuItemActionPerformed(event);
        } else if (event.getSource() == importVentasItem) {
            importVentasItemActionPerformed(event);
        } else if (event.getSource() == errorMenuItem) {
            errorMenuItemActionPerformed(event);
        } else if (event.getSource() == importClientesItem) {
            importClientesItemActionPerformed(event);
        } else if (event.getSource() == elimExtraItem) {
            elimExtraItemActionPerformed(event);
        } else if (event.getSource() == backupMenuItem2) {
            backupMenuItem2ActionPerformed(event);
        } else if (event.getSource() == exportMenuItem) {
            exportMenuItemActionPerformed(event);
        } else if (event.getSource() == clearMenuItem) {
            clearMenuItemActionPerformed(event);
        }
    }

    @Override
	public void mouseClicked(final MouseEvent e) {
        if( e.getSource() == companiesTable ){
            toggleSelectedRow(e);
        }else if( e.getSource() == clockLabel ){
            openSr(e);
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {}

    @Override
    public void mouseExited(MouseEvent e) {}

    @Override
    public void mousePressed(MouseEvent e) {}

    @Override
    public void mouseReleased(MouseEvent e) {}

    @Override
    public void windowActivated(WindowEvent e) {}

    @Override
    public void windowClosed(WindowEvent e) {}

    @Override
    public void windowClosing(WindowEvent e) {
        if( e.getSource() == this ){
            closeWindow(e);
        }
    }

    @Override
    public void windowDeactivated(WindowEvent e) {}

    @Override
    public void windowDeiconified(WindowEvent e) {}

    /**
     * Minimizing is forwarded to helper, which stays null unless it has been set elsewhere.
     */
    @Override
    public void windowIconified(WindowEvent e) {
        if( e.getSource() == this ){
            onWindowIconified(e);
        }
    }

    @Override
    public void windowOpened(WindowEvent e) {}

    private void handleRestoreAction(ActionEvent ev){
        if( !UtilI.confirm(this,
            "A continuación debe seleccionar el respaldo que desea reponer.\n\n"
            + "ADVERTENCIA!! :\n\n"
            + "-de tratarse de un respaldo general, toda la información actual se eliminará!!\n"
            + "ya que sólo quedará la del respaldo.\n\n"
            + "-de tratarse de un respaldo de una sola empresa, se reemplazará la información de esa empresa(rut).\n\n"
            + "(respaldo general es el sacado en layla-servidor, respaldo de una sola empresa es el sacado en layla-cliente)\n\n"
            + "Está seguro de continuar?"
            )){
            return;
        }

        File selectedFile = UtilI.selectFileOrFolder(this,
            "Seleccione el respaldo (archivo zip que contiene carpeta datos respaldada, o bien archivo generado con función de guardar respaldo)"
        );

        if( selectedFile == null ){
            return;
        }

        restoreFromFile(selectedFile);
    }

    /**
     * Stages the chosen backup under "temp" and then puts it in place. A full backup ends up as
     * temp/datos, and a single-company backup as a temp/emp_* folder. A folder is copied as it is.
     * A plain zip is extracted directly, and any other file is first decrypted into datos.tmp.
     */
    private void restoreFromFile(File sourceFile){
        // datos.tmp is where decryption writes its output. For a plain zip, backupFile is switched
        // to the source itself, so nothing is decrypted.
        File backupFile = new File("datos.tmp");

        if( sourceFile.isDirectory() ){
            if( !sourceFile.getName().equalsIgnoreCase("datos") ){
                UtilI.showWarning(this,"Las carpetas de respaldo siempre se llaman 'datos'.\n"
                        + "Y ha seleccionado una carpeta con otro nombre...\n"
                        + "Asegúrese de estar seguro de lo que hace antes de reponer un respaldo."
                );
                return;
            }

            try{
                Util.deleteDirectory("temp"+File.separator+"datos");
                Util.copyDirectory(sourceFile.getAbsolutePath(),"temp"+File.separator+"datos");
            }catch(Exception ex){
                UtilI.showError(this,ex);
                return;
            }
        }else{//es archivo
            if( ZIP.isZip(sourceFile) ){
                System.out.println("es un ZIP normal");
                backupFile = sourceFile;
                Vector entries = new Vector<>();
                entries.add("datos");
                entries.add("emp_");
                // The zip is checked for the datos and emp_ names before any staging folder is
                // cleared. This way an unrelated zip never wipes earlier staging.
                if( !ZIP.containsEntries(sourceFile, entries, true) ){
                    UtilI.showWarning(this,"El archivo seleccionado NO es un respaldo de layla-facturación.\n"
                            + "Asegúrese de estar seguro de lo que hace antes de reponer un respaldo."
                    );
                    return;
                }
            }else{
                System.out.println("NO es un ZIP normal");
                boolean extraido = false;
                try{
                    // The default built-in password is tried first, so backups saved with it
                    // restore without a prompt. The attempt only counts if the output turns out to
                    // be a zip, because a wrong key can still produce a file.
                    FileCipher.decrypt("LAYLAFACTU".toCharArray(), sourceFile, backupFile);
                    extraido = ZIP.isZip(backupFile);
                }catch(Exception ex){
                    ex.printStackTrace();
                }

                if( !extraido ){
                    //reintentar con clave del usuario
                    String auxStr = UtilI.promptPassword(this,"No se pudo abrir el archivo.\nSi ésta se encuentra encriptada, ingrese la contraseña");
                    if( auxStr == null ){
                        UtilI.showWarning(this,"Si no indica la contraseña no puede usar el respaldo.");
                        try{
                            Util.deleteFile(backupFile.getAbsolutePath());
                        }catch(Exception ex){
                        }
                        return;
                    }else{//aqui vamos con la clave indicada
                        try{
                            FileCipher.decrypt(auxStr.toCharArray(), sourceFile, backupFile);
                            extraido = ZIP.isZip(backupFile);
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                        if( !extraido ){
                            UtilI.showWarning(this,"No se pudo reponer el respaldo.\nPosiblemente la contraseña es errónea.");
                            try{
                                Util.deleteFile(backupFile.getAbsolutePath());
                            }catch(Exception ex){
                            }
                            return;
                        }
                    }
                }
            }
            String tempPath = new File("temp").getAbsolutePath();

            try{
                // Old staging from a previous restore is cleared first, both the full folder and
                // every emp_ folder. Otherwise leftovers could be taken for this backup, because
                // only the first emp_ entry is used later.
                Util.deleteDirectory("temp"+File.separator+"datos");
                Util.deleteByPrefix("temp",new String[]{ "emp_" });
                ZIP.extract(backupFile.getAbsolutePath(), tempPath);
                Util.deleteFile("datos.tmp");
            }catch(Exception ex){
                UtilI.showError(this,ex);
                return;
            }
        }//fin else es archivo

        //aqui tenemos respaldo general o de emp en temp
        //proceder a reponer
        //pero primero cerrar algun posible empresa abierta mediante conexion
        try{
            // From here on, every exit releases bloqueoBD, including each early return and the
            // error path. Any new return added below must release it too. Failures while acquiring
            // or closing are ignored so the restore still proceeds.
            session.bloqueoBD.acquire();
        }catch(Exception ex){
        }
        try{
            session.closeAllLocked();
        }catch(Exception ex){
        }

        try{
            // Whether temp/datos exists decides the kind of restore: full when present, single
            // company otherwise.
            if( new File("temp"+File.separator+"datos").exists() ){//respaldo general
                try{
                    // The database is shut down and its connection closed before the folders are
                    // renamed, so its files are no longer held open when "datos" is moved.
                    Database.execute(session.connection, "SHUTDOWN");
                }catch(Exception ex){
                    System.out.println(ex.getMessage());
                }

                Database.close("LAYLA_SERVIDOR");
                BackupConfig.restoreScriptsFrom("temp"+File.separator+"datos","LAYLAFACTU");

                // The current data is renamed aside before the staged copy is moved in. If the
                // rename fails, the process stops with "datos" still intact. datos_viejo is
                // deleted only after the new folder is in place.
                if( !Util.move("datos","datos_viejo") ){
                    throw new AppException("No se pudo efectuar la operación.\nEs posible que algún archivo se encuentre en uso!");
                }
                Util.move("temp"+File.separator+"datos","datos");
                Util.deleteDirectory("datos_viejo");
            }else{//respaldo de una empresa
                File empActualFile;//puede no existir
                Vector emps = Util.listByPrefix(new File("temp"), "emp_");
                if( emps == null || emps.size() == 0 ){
                    throw new AppException("No se pudo efectuar la operación.\nEs posible que algún archivo se encuentre en uso!");
                }

                File empRespaldadaFile = (File)emps.get(0);
                empActualFile = new File("datos" + File.separator + empRespaldadaFile.getName());

                // The rut is the text after the first underscore of the folder name. For example,
                // "emp_76123456-7" gives "76123456-7".
                String rutEmpRestaurada = empRespaldadaFile.getName().substring(empRespaldadaFile.getName().indexOf("_")+1);

                BackupConfig.restoreScriptsFrom(empRespaldadaFile.getAbsolutePath(),"LAYLAFACTU");//restore scripts
                DocumentRecord newComp=null;

                // An existing folder for the same company is renamed to *_viejo first. When no
                // such folder exists, the move is skipped and the restored one simply becomes new.
                if( empActualFile.exists() && !Util.move("datos" + File.separator + empRespaldadaFile.getName(),"datos" + File.separator + empRespaldadaFile.getName() + "_viejo") ){
                    throw new AppException("No se pudo efectuar la operación.\nEs posible que algún archivo se encuentre en uso!");
                }

                // A rut not yet among session.companies needs company details from the dialog.
                // When the server connection is closed, connectConfigDb is run before the dialog
                // is shown.
                if( !DocumentRecord.containsRut(session.companies, rutEmpRestaurada) ){//el rut no está
                    if( !Database.isOpen("LAYLA_SERVIDOR") ){
                        ensureStopped();
                    }
                    //pedir detalles de la empresa
                    newComp = (new CompanyDialog(this, true, rutEmpRestaurada, true)).getResult();

                    // Cancelling here leaves the staged copy in temp and releases the lock.
                    if( newComp==null ){//cancelado, liberar y salir
                        session.bloqueoBD.release();
                        return;
                    }

                    //si aqui, se agregará una nueva empresa luego de reponer el respaldo aunque ya exista en carpeta datos...
                }

                Util.move("temp" + File.separator + empRespaldadaFile.getName(), "datos"+File.separator+empRespaldadaFile.getName());//REPONER

                if( newComp != null ){
                    // session.companies and session.cierrePendiente are parallel lists indexed the
                    // same way, so both must grow together. The new company therefore sits at
                    // size()-1 in each.
                    session.companies.add(newComp);
                    session.cierrePendiente.add(false);
                    //Ahora se debe abrir la empresa
                    try{
                        session.abrirSiempre(session.companies.size()-1, true);
                    }catch(Exception ex){
                        UtilI.showError(this,ex);
                        session.bloqueoBD.release();
                        return;
                    }
                    //recien se refresca data si ya la abrió al querer abrir
                    loadCompaniesTable();
                }

                Util.deleteDirectory("datos" + File.separator + empRespaldadaFile.getName() + "_viejo");
            }
        }catch(Exception ex){
            UtilI.showError(this,ex);
            // On any failure, the connection is reopened if it was closed, the table is refreshed
            // and the lock is released. The *_viejo or datos_viejo folder is left where it is.
            try{
                if( !Database.isOpen("LAYLA_SERVIDOR") ){
                    ensureStopped();
                }
            }catch(Exception ex2){
                UtilI.showError(this,ex2);
                session.bloqueoBD.release();
                return;
            }
            //refrescar tabla al volver a abrir
            loadCompaniesTable();
            session.bloqueoBD.release();
            return;
        }

        //aqui ya se repuso su respectivo respaldo
        UtilI.showMessage(this,"Listo.\nA continuación el servidor se cerrará. Usted debe volver a abrirlo.");
        session.bloqueoBD.release();
        // When the server is started, stopping is requested through BackupConfig.canStop.
        // Otherwise the application is closed right away.
        if( session.started ){
            BackupConfig.canStop=true;
        }else{
            cerrarAplicacion();
        }
    }

    private void onWindowIconified(WindowEvent e) {
        if( helper != null ){
            helper.onIconified();
        }
    }

    private void openSettings(final ActionEvent e) {
        new ServerOptimizationDialog( this, true, session);
    }

    /**
     * Writes a backup of all companies to a user-chosen zip protected by a password. Skipping
     * images makes the file smaller.
     */
    private void saveBackup(final ActionEvent e) {
		UtilI.showMessage(this, "A continuación deberá escoger una ubicación en su computador.\n"
                + "En dicha ubicación se grabará un archivo que constituye el respaldo de toda la información ingresada en el programa.\n\n"
                + "Se recomienda escoger un dispositivo externo.\n"
                + "Puede escoger grabar en un pen-drive o disco duro externo, por ejemplo.");

		final boolean completo = UtilI.confirm(this,
				"Desea un respaldo completo de la empresa?\n\n"
						+ "Lo normal es que SÍ.\n\n"
						+ "Si responde NO, lo único que NO se grabarán serán las imágenes de productos, de empleados, y los logos.\n"
						+ "Así el respaldo puede pesar menos pero ser igual de útil para diagnosticar algún problema por parte de soporte.");

		final Timestamp ts = new Timestamp();
        String suggestedFilename = "respaldo_layla_" + ts.formatForFileName() + ".zip";
		if( !completo ){
			suggestedFilename = "respaldo_layla__SIN_IMAGENES__" + ts.formatForFileName() + ".zip";
		}

        File destFile = UtilI.selectSaveFile(this, "Seleccione donde guardar el respaldo", suggestedFilename);
        if( destFile == null ){
            return;
        }

        // The .zip suffix is compared case-insensitively. "copia" becomes "copia.zip", while
        // "copia.ZIP" is left as it is.
        String path = destFile.getAbsolutePath();
        if( !path.toUpperCase().endsWith(".ZIP") ){
            destFile = new File(path + ".zip");
        }

        // The prompt offers the default built-in password. Cancelling aborts before the lock is
        // taken.
        String password = UtilI.promptNewPassword(this, "Antes de guardar, ingrese una CONTRASEÑA para el respaldo.\n"
            + "CUIDADO!! necesitará dicha contraseña para usar después el respaldo.\n\n"
            + "Si elige una contraseña y la olvida, el respaldo será inútil, no se podrá usar.\n\n"
            + "La contraseña sirve para proteger la privacidad de su información en caso de\n"
                + "robo o extravío de su respaldo, ya que su base de datos queda encriptada.\n\n"
            + "La contraseña 'LAYLAFACTU' es la por defecto y no necesita recordarla,\n"
                + "pero no es muy buena y tampoco protege contra quien la conozca o averigüe.",
            "LAYLAFACTU", 6
        );
        if( password == null ){
            return;
        }

        // The lock is held for the whole BackupTask run inside PleaseWait and released on both the
        // success and error paths. A failed task surfaces as the exception returned by getError.
        try{
            session.bloqueoBD.acquire();
            BackupTask bt = new BackupTask(this,this,destFile,password,session.companies,completo);
            PleaseWait pw = new PleaseWait(this,true,bt);
            if( !pw.succeeded() ){
                throw pw.getError();
            }
        }catch(Exception ex){
            session.bloqueoBD.release();
            UtilI.showError(this,ex);
            return;
        }
        session.bloqueoBD.release();
        UtilI.showMessage(this,"Listo. El respaldo se encuentra en:\n" + destFile.getAbsolutePath()
                + "\n\nEs el archivo llamado '" + destFile.getName() + "'. Es posible que la parte '.zip' no se vea.\n\n" + "Como se encuentra encriptado a nivel de archivo completo,\nno es visualizable con herramientas de compresión.");
    }

    private void ensureStopped() throws Exception {
        session.connectConfigDb();
    }

    private void openUsers(final ActionEvent e) {
        new ConnectionConfigDialog(this,false);
    }

    /**
     * While session.activo is set, closing is refused so an update in progress is not cut off. The
     * same rule is applied in closeWindow.
     */
    private void closeApplication(final ActionEvent e) {
        System.out.println("cerrarBloqueado?");
        if( session.activo ){
            UtilI.showMessage(this,"El programa se encuentra actualizando unos datos. Por favor espere unos instantes...");
            return;
        }
        if( session.started ){
            BackupConfig.canStop=true;
        }else{
            cerrarAplicacion();
        }
    }

    /**
     * Only a double click acts, and -1 means no row is selected. The row index is used directly as
     * an index into session.cierrePendiente, so the table must list companies in the same order as
     * session.companies.
     */
    private void toggleSelectedRow(final MouseEvent e){
        if( e.getClickCount() != 2 ){
            return;
        }
        final int i = companiesTable.getSelectedRow();
        if( i == -1 ){
            return;
        }

        boolean activa = (Boolean) session.cierrePendiente.get(i);

        try{
            // When cierrePendiente holds true for the row, the company is closed through
            // closeCompanyLocked. Otherwise it is opened through openCompany, whose result is not
            // used.
            if( activa ){
                setRowActive(i);
            }else{
                isRowActive(i);
            }
        }catch(Exception ex){
            UtilI.showError(this,ex);
            return;
        }

        // Reached only when the open or close call did not throw, so the table reflects the new
        // state.
        loadCompaniesTable();
    }

    private boolean isRowActive(int i) throws Exception {
        return session.openCompany(i);
    }

    private void setRowActive(int i) throws Exception {
        session.closeCompanyLocked(i);
    }

    /**
     * This is the same as closeApplication, triggered from the window's close button.
     */
    private void closeWindow(final WindowEvent e) {
        System.out.println("cerrarBloqueado?");
        if( session.activo ){
            UtilI.showMessage(this,"El programa se encuentra actualizando unos datos. Por favor espere unos instantes...");
            return;
        }
        if( session.started ){
            BackupConfig.canStop=true;
        }else{
            cerrarAplicacion();
        }
    }

    /**
     * The lock itself is passed to exportFullBackup while it is held here. This thread releases it
     * afterwards on both paths.
     */
    private void exportData(final ActionEvent e) {
		if( !UtilI.confirm(this,"Esta opción existe sólo porque podría tener que ser usada en un futuro\nSólo se usa si se le ha indicado hacerlo. Desea continuar?") ){
			return;
		}

        File destFile = UtilI.selectSaveFile(this, "Seleccione archivo a guardar", "datos.zip");
        if( destFile == null ){
            return;
        }

		try{
			session.bloqueoBD.acquire();
			BackupConfig.exportFullBackup(session.bloqueoBD,session.companies,destFile.getAbsolutePath(),"LAYLAFACTU");
		}catch(Exception ex){
			session.bloqueoBD.release();
			UtilI.showError(this,ex);
			return;
		}
		session.bloqueoBD.release();
		UtilI.showMessage(this,"Listo. El respaldo es el archivo:\n" + destFile.getAbsolutePath());
	}

    private void openStatus(final ActionEvent e) {
        new BackupPathDialog(this,false);
    }
}
