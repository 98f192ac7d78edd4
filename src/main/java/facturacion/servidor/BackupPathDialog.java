/*
 * Lets the user view and change the folder where automatic backups are written, and stores the
 * choice in the RutaRespaldos column of the Config table. The dialog opens in viewing state with
 * the value of BackupManager.basePath. Modificar switches to editing, and Guardar or Cancelar
 * return to viewing. updateButtons derives each control's enabled flag from that state. An empty
 * stored path means the program folder, and a non-empty one is a folder picked with the browse
 * button; onSave writes the value to the database without touching BackupManager.basePath.
 */
package facturacion.servidor;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import reutil.DbHelper;
import reutil.UtilI;

public class BackupPathDialog extends JDialog implements ActionListener, ItemListener, WindowListener {
	/**
	 * Dialog state: 1 while the constructor builds and loads the dialog, 2 while viewing, 4 while
	 * editing; the radio handlers act only in state 4.
	 */
	private int state=1;
	private JButton cancelButton;
	private JButton saveButton;
	private JButton modifyButton;
	private JButton browseButton;
	private ButtonGroup modeGroup;
	private JLabel infoLabel1;
	private JLabel locationLabel;
	private JLabel infoLabel2;
	private JLabel introLabel;
	private JLabel chooseLabel;
	private JPanel mainPanel;
	private JPanel buttonPanel;
	private JRadioButton defaultFolderRadio;
	private JRadioButton otherFolderRadio;
	private JTextField pathField;


	public BackupPathDialog(JFrame parent, boolean modal) {
		super(parent, modal);
		init();
	}

	private void init() {
		// a partir de aquí se llama a las instancias de los componentes
		createComponents();
		// Runs while state is still 1, so the radio selection made here is ignored by the item
		// handlers and the loaded path is not cleared.
		loadPath();
		state=2;// viewing
		updateButtons();
		UtilI.setupWindow(this);
	}

/**
 * Enabled flags follow from state alone. In viewing (2) only Modificar is active. In editing (4)
 * the radios, Guardar and Cancelar are active, and browsing is active only with the other-folder
 * radio selected, since the program folder needs no path.
 */
private void updateButtons() {
	boolean b=(state == 4);
	defaultFolderRadio.setEnabled(b);
	otherFolderRadio.setEnabled(b);
	cancelButton.setEnabled(b);
	modifyButton.setEnabled(state==2);// viewing
	saveButton.setEnabled(b);
	browseButton.setEnabled(b && otherFolderRadio.isSelected());
}

/**
 * An empty basePath maps to the program-folder radio and any other value to the other-folder
 * radio, the same mapping onSave uses when it writes an empty string for the program folder.
 */
private void loadPath() {
	pathField.setText(BackupManager.basePath);
	if (BackupManager.basePath.length()!=0)
		otherFolderRadio.setSelected(true);
	else defaultFolderRadio.setSelected(true);
}

	/**
	 * Creates every widget and places it at absolute pixel coordinates; an AbsoluteConstraints
	 * width or height of -1 keeps the component's preferred size.
	 */
	private void createComponents() {
		modeGroup = new ButtonGroup();
		mainPanel = new JPanel();
		browseButton = new JButton();
		locationLabel = new JLabel();
		buttonPanel = new JPanel();
		modifyButton = new JButton();
		saveButton = new JButton();
		cancelButton = new JButton();
		introLabel = new JLabel();
		defaultFolderRadio = new JRadioButton();
		otherFolderRadio = new JRadioButton();
		infoLabel1 = new JLabel();
		infoLabel2 = new JLabel();
		pathField = new JTextField();
		chooseLabel = new JLabel();

		//======== this ========
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Configuraci\u00f3n de Respaldos Autom\u00e1ticos");
		addWindowListener(this);
		getContentPane().setLayout(new AbsoluteLayout());

		//======== mainPanel ========
		{
			mainPanel.setLayout(new AbsoluteLayout());

			//---- browseButton ----
			browseButton.setText("...");
			browseButton.addActionListener(this);
			mainPanel.add(browseButton, new AbsoluteConstraints(360, 171, -1, -1));

			//---- locationLabel ----
			locationLabel.setText("Ubicaci\u00f3n:");
			mainPanel.add(locationLabel, new AbsoluteConstraints(18, 153, -1, -1));

			//======== buttonPanel ========
			{
				buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 1));

				//---- modifyButton ----
				modifyButton.setText("Modificar");
				modifyButton.addActionListener(this);
				buttonPanel.add(modifyButton);

				//---- saveButton ----
				saveButton.setText("Guardar");
				saveButton.addActionListener(this);
				buttonPanel.add(saveButton);

				//---- cancelButton ----
				cancelButton.setText("Cancelar");
				cancelButton.addActionListener(this);
				buttonPanel.add(cancelButton);
			}
			mainPanel.add(buttonPanel, new AbsoluteConstraints(0, 225, 423, 36));

			//---- introLabel ----
			introLabel.setText("Layla-facturaci\u00f3n efect\u00faa respaldos autom\u00e1ticos.");
			mainPanel.add(introLabel, new AbsoluteConstraints(18, 18, -1, -1));

			//---- defaultFolderRadio ----
			modeGroup.add(defaultFolderRadio);
			defaultFolderRadio.setSelected(true);
			defaultFolderRadio.setText("En carpeta del programa");
			defaultFolderRadio.addItemListener(this);
			mainPanel.add(defaultFolderRadio, new AbsoluteConstraints(54, 108, -1, -1));

			//---- otherFolderRadio ----
			modeGroup.add(otherFolderRadio);
			otherFolderRadio.setText("En otra carpeta :");
			otherFolderRadio.addItemListener(this);
			mainPanel.add(otherFolderRadio, new AbsoluteConstraints(225, 108, -1, -1));

			//---- infoLabel1 ----
			infoLabel1.setText("Por defecto estos se efect\u00faan en la carpeta de instalaci\u00f3n del programa,");
			mainPanel.add(infoLabel1, new AbsoluteConstraints(18, 36, -1, -1));

			//---- infoLabel2 ----
			infoLabel2.setText("pero lo ideal ser\u00eda que se hicieran en una unidad diferente.");
			mainPanel.add(infoLabel2, new AbsoluteConstraints(18, 54, -1, -1));

			//---- pathField ----
			pathField.setEditable(false);
			mainPanel.add(pathField, new AbsoluteConstraints(18, 171, 342, -1));

			//---- chooseLabel ----
			chooseLabel.setText("Indique ubicaci\u00f3n :");
			mainPanel.add(chooseLabel, new AbsoluteConstraints(18, 81, -1, -1));
		}
		getContentPane().add(mainPanel, new AbsoluteConstraints(0, 0, 423, 261));
		pack();
	}

	@Override
	public void actionPerformed(java.awt.event.ActionEvent e) {
		// The dialog is the single listener for all its buttons, so the source is compared with
		// each one to dispatch.
		if (e.getSource() == browseButton)  {
			chooseFolder(e);
		}
		else if (e.getSource() == modifyButton)  {
			onModify(e);
		}
		else if (e.getSource() == saveButton)  {
			onSave(e);
		}
		else if (e.getSource() == cancelButton)  {
			onCancel(e);
		}
	}

	/**
	 * Switching radios fires an event for the deselected and the selected button; each handler
	 * checks isSelected, so only the newly selected one acts.
	 */
	@Override
	public void itemStateChanged(java.awt.event.ItemEvent e) {
		if (e.getSource() == defaultFolderRadio)  {
			onDefaultFolderSelected(e);
		}
		else if (e.getSource() == otherFolderRadio)  {
			onOtherFolderSelected(e);
		}

	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	@Override
	public void windowClosing(WindowEvent e) {
		if (e.getSource() == this) {
			closeDialog(e);
		}
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}

	/**
	 * While editing, choosing the program folder empties the path, which is what onSave stores for
	 * that option, and refreshes the buttons so browsing is disabled.
	 */
	private void onDefaultFolderSelected(ItemEvent e) {
		if (defaultFolderRadio.isSelected() && state==4) {
			// en creaccion de nuevo
			pathField.setText("");
			updateButtons();
		}
	}

	/**
	 * While editing, choosing another folder empties the field, so the user must browse; onSave
	 * refuses an empty path for this option.
	 */
	private void onOtherFolderSelected(ItemEvent e) {
		if (otherFolderRadio.isSelected() && state==4) {
			pathField.setText("");
			updateButtons();
		}
	}

	/**
	 * Directory-only chooser; cancelling or closing it leaves the field as it was.
	 */
	private void chooseFolder(ActionEvent e) {
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int opc = fc.showSaveDialog(this);
		if (opc != JFileChooser.APPROVE_OPTION) {
			return;
		}
		String s= fc.getSelectedFile().getAbsolutePath();
		// onSave puts the path inside a quoted SQL literal, so a path containing a single quote is
		// refused here.
		if(s.contains("'")) {
			UtilI.showError(this,"Lo siento pero no se soporta una ruta que contenga comillas");
			return;
		}
		// A separator is appended, so choosing /srv/respaldos shows /srv/respaldos/.
		pathField.setText(s+File.separator);
	}

	private void onModify(ActionEvent e) {
		state=4;// editing
		updateButtons();
	}

	private void onCancel(ActionEvent e) {
		// Leaves editing first, so the radio that loadPath selects does not clear the restored path.
		state=2;
		loadPath();
		updateButtons();
	}

	/**
	 * The database failure path prints the stack trace and keeps the dialog in editing so the user
	 * can retry; only a successful update returns to viewing.
	 */
	private void onSave(ActionEvent e) {
		UtilI.prepareDialog(this);
		String ruta="";
		if (otherFolderRadio.isSelected()) {
			// en otra
			// hacer las validaciones
			if (pathField.getText().length()==0) {
				UtilI.showError(this,"Indique la ubicaci\u00f3n");
				return;
			}
			ruta=pathField.getText();
		}
		// aqui guardar los datos
		try {
			DbHelper.executeUpdate(ServerConfig.db,	"UPDATE Config SET RutaRespaldos='"+ruta+"'");
		} catch (Exception ex) {
			UtilI.showError(this,"Hubo un error al guardar los datos! no fueron modificados.");
			ex.printStackTrace();
			return;
		}
		UtilI.showInfo(this,"Listo. Para hacer efectivos los cambios debe cerrar y abrir de nuevo el Servidor!");
		state=2;
		updateButtons();
	}

	private void closeDialog(WindowEvent e) {
		setVisible(false);
		dispose();
	}
}
