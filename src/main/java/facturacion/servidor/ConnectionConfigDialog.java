/*
 * Edits the connection settings the server offers to clients: a host name or address, up to two
 * listening ports and up to two data-exchange ports. loadConfig copies the ServerConfig statics
 * into the fields, and Modificar unlocks them. onSave validates the text, writes it to the Config
 * table and copies the accepted values back into ServerConfig. The dialog has a viewing mode 2 and
 * an editing mode 4, and updateFields sets each control's enabled or editable flag from that mode.
 * Pressing Enter in any port field while editing runs the same save.
 */
package facturacion.servidor;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.InetAddress;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import facturacion.config.Configuracion;
import reutil.CodeValidator;
import reutil.DbHelper;
import reutil.UtilI;

public class ConnectionConfigDialog extends JDialog implements ActionListener, ItemListener, WindowListener {
	/** modo de ventana [2=viendo, 4=nuevo o editando] */
	private int mode;
	private JButton hostHelpButton;
	private JButton rmiHelpButton;
	private JButton dataHelpButton;
	private JButton cancelButton;
	private JButton saveButton;
	private JButton modifyButton;
	private ButtonGroup modeGroup;
	private JLabel rmiPortLabel;
	private JLabel dataPortLabel;
	private JLabel usageLabel;
	private JLabel commaLabel1;
	private JLabel commaLabel2;
	private JPanel mainPanel;
	private JPanel buttonPanel;
	private JLabel hostLabel;
	private JPanel hostPanel;
	private JRadioButton localRadio;
	private JRadioButton networkRadio;
	private JTextField dataPortField;
	private JTextField dataPortField2;
	private JTextField rmiPortField;
	private JTextField rmiPortField2;
	private JTextField hostField;


	public ConnectionConfigDialog(JFrame parent, boolean modal) {
		super(parent, modal);
		init();
	}

	private void init() {
		// a partir de aquí se llama a las instancias de los componentes
		createComponents();
		// mode is still its default 0 here, so the radio selected by loadConfig does not reach the
		// handlers that would overwrite the host field.
		loadConfig();
		mode=2;// viewing
		updateFields();
		UtilI.setupWindow(this);
	}

	/**
	 * Inputs are editable only in mode 4 and Modificar is enabled only in mode 2. The host label
	 * is refreshed here as well, to describe a loopback address or a network name depending on the
	 * selected radio.
	 */
	private void updateFields() {
		localRadio.setEnabled(mode==4);
		networkRadio.setEnabled(mode==4);
		cancelButton.setEnabled(mode==4);
		modifyButton.setEnabled(mode==2);// viewing
		saveButton.setEnabled(mode==4);
		hostField.setEditable(mode==4);
		rmiPortField.setEditable(mode==4);
		rmiPortField2.setEditable(mode==4);
		dataPortField.setEditable(mode==4);
		dataPortField2.setEditable(mode==4);
		if (localRadio.isSelected()) {
			hostLabel.setText("Dirección loopback del computador :");
		} else {
			hostLabel.setText("Nombre o IP del Servidor en la red :");
		}
	}

/**
 * Blank fields stand for absent ports. A backupPort of 0 leaves the second listening box empty. A
 * negative dataPort or counter leaves its data box empty, while 0 is shown as the anonymous port.
 * For example, dataPort 0 and counter -1 show "0" and an empty box. onSave writes back the same
 * markers: 0 and -1 for blank second boxes.
 */
private void loadConfig() {
	hostField.setText(ServerConfig.hostName);
	// The loopback radio is selected when CodeValidator.isLoopback accepts the stored host; any
	// other host selects the network radio.
	if (CodeValidator.isLoopback(ServerConfig.hostName))
		localRadio.setSelected(true);
	else networkRadio.setSelected(true);
	rmiPortField.setText(""+ServerConfig.rmiPort);
	rmiPortField2.setText("");// no dice nada, ningun puerto
	if (ServerConfig.backupPort!=0)
		rmiPortField2.setText(""+ServerConfig.backupPort);
	dataPortField.setText("");// no dice nada, ningun puerto
	dataPortField2.setText("");
	if (ServerConfig.dataPort>=0)
		dataPortField.setText(""+ServerConfig.dataPort);
	if (ServerConfig.counter>=0)
		dataPortField2.setText(""+ServerConfig.counter);
}
	private void createComponents() {
		modeGroup = new ButtonGroup();
		mainPanel = new JPanel();
		rmiPortLabel = new JLabel();
		rmiPortField = new JTextField();
		dataPortField = new JTextField();
		dataHelpButton = new JButton();
		dataPortLabel = new JLabel();
		rmiHelpButton = new JButton();
		buttonPanel = new JPanel();
		modifyButton = new JButton();
		saveButton = new JButton();
		cancelButton = new JButton();
		usageLabel = new JLabel();
		localRadio = new JRadioButton();
		networkRadio = new JRadioButton();
		hostPanel = new JPanel();
		hostLabel = new JLabel();
		hostField = new JTextField();
		hostHelpButton = new JButton();
		commaLabel1 = new JLabel();
		rmiPortField2 = new JTextField();
		commaLabel2 = new JLabel();
		dataPortField2 = new JTextField();

		//======== this ========
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setTitle("Configuraci\u00f3n de Conexi\u00f3n con Layla-facturaci\u00f3n CLIENTE");
		addWindowListener(this);
		getContentPane().setLayout(new AbsoluteLayout());

		//======== mainPanel ========
		{
			mainPanel.setLayout(new AbsoluteLayout());

			//---- rmiPortLabel ----
			rmiPortLabel.setText("Puerto de atenci\u00f3n :");
			mainPanel.add(rmiPortLabel, new AbsoluteConstraints(18, 117, -1, -1));

			//---- rmiPortField ----
			rmiPortField.addActionListener(this);
			mainPanel.add(rmiPortField, new AbsoluteConstraints(234, 117, 54, -1));

			//---- dataPortField ----
			dataPortField.addActionListener(this);
			mainPanel.add(dataPortField, new AbsoluteConstraints(234, 144, 54, -1));

			//---- dataHelpButton ----
			dataHelpButton.setText("?");
			dataHelpButton.addActionListener(this);
			mainPanel.add(dataHelpButton, new AbsoluteConstraints(369, 144, -1, -1));

			//---- dataPortLabel ----
			dataPortLabel.setText("Puerto de intercambio de datos :");
			mainPanel.add(dataPortLabel, new AbsoluteConstraints(18, 144, -1, -1));

			//---- rmiHelpButton ----
			rmiHelpButton.setText("?");
			rmiHelpButton.addActionListener(this);
			mainPanel.add(rmiHelpButton, new AbsoluteConstraints(369, 117, -1, -1));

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
			mainPanel.add(buttonPanel, new AbsoluteConstraints(0, 207, 423, 36));

			//---- usageLabel ----
			usageLabel.setText("El software se usar\u00e1:");
			mainPanel.add(usageLabel, new AbsoluteConstraints(18, 18, -1, -1));

			//---- localRadio ----
			modeGroup.add(localRadio);
			localRadio.setSelected(true);
			localRadio.setText("S\u00d3LO en ESTE equipo");
			localRadio.addItemListener(this);
			mainPanel.add(localRadio, new AbsoluteConstraints(54, 45, -1, -1));

			//---- networkRadio ----
			modeGroup.add(networkRadio);
			networkRadio.setText("en este equipo y otros EN RED");
			networkRadio.addItemListener(this);
			// networkRadio also gets an ActionListener, so a user click while editing runs both
			// onNetworkItemSelected and onNetworkSelected, each looking up the local host name; a
			// programmatic setSelected fires only the item event.
			networkRadio.addActionListener(this);
			mainPanel.add(networkRadio, new AbsoluteConstraints(207, 45, -1, -1));

			//======== hostPanel ========
			{
				hostPanel.setLayout(new AbsoluteLayout());

				//---- hostLabel ----
				hostLabel.setText("Nombre o IP del Servidor en la red :");
				hostPanel.add(hostLabel, new AbsoluteConstraints(18, 9, -1, -1));

				//---- hostField ----
				hostField.setMaximumSize(new Dimension(2147483647, 19));
				hostField.setMinimumSize(new Dimension(120, 19));
				hostField.setPreferredSize(new Dimension(120, 19));
				hostPanel.add(hostField, new AbsoluteConstraints(234, 9, 126, -1));

				//---- hostHelpButton ----
				hostHelpButton.setText("?");
				hostHelpButton.addActionListener(this);
				hostPanel.add(hostHelpButton, new AbsoluteConstraints(369, 9, -1, -1));
			}
			mainPanel.add(hostPanel, new AbsoluteConstraints(0, 81, 423, 36));

			//---- commaLabel1 ----
			commaLabel1.setText(",");
			mainPanel.add(commaLabel1, new AbsoluteConstraints(297, 126, -1, -1));

			//---- rmiPortField2 ----
			rmiPortField2.addActionListener(this);
			mainPanel.add(rmiPortField2, new AbsoluteConstraints(306, 117, 54, -1));

			//---- commaLabel2 ----
			commaLabel2.setText(",");
			mainPanel.add(commaLabel2, new AbsoluteConstraints(297, 153, -1, -1));

			//---- dataPortField2 ----
			dataPortField2.addActionListener(this);
			mainPanel.add(dataPortField2, new AbsoluteConstraints(306, 144, 54, -1));
		}
		getContentPane().add(mainPanel, new AbsoluteConstraints(0, 0, 423, 243));
		pack();
	}

	@Override
	public void actionPerformed(java.awt.event.ActionEvent e) {
		// A text field fires an action event when Enter is pressed, so the port fields arrive here
		// alongside the buttons; each port handler saves only in mode 4.
		if (e.getSource() == rmiPortField)  {
			onPortEntered(e);
		}
		else if (e.getSource() == dataPortField)  {
			onDataPortEntered(e);
		}
		else if (e.getSource() == dataHelpButton)  {
			showDataPortHelp(e);
		}
		else if (e.getSource() == rmiHelpButton)  {
			showPortHelp(e);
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
		else if (e.getSource() == networkRadio)  {
			onNetworkSelected(e);
		}
		else if (e.getSource() == hostHelpButton)  {
			showHostHelp(e);
		}
		else if (e.getSource() == rmiPortField2)  {
			onPort2Entered(e);
		}
		else if (e.getSource() == dataPortField2)  {
			onDataPort2Entered(e);
		}
	}

	/**
	 * Only the two radios send item events here; each handler checks isSelected, so the
	 * deselection half of a switch does nothing.
	 */
	@Override
	public void itemStateChanged(java.awt.event.ItemEvent e) {
		if (e.getSource() == localRadio)  {
			onLocalSelected(e);
		}
		else if (e.getSource() == networkRadio)  {
			onNetworkItemSelected(e);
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
	 * onSave ignores its event argument, so null is passed.
	 */
	private void onDataPort2Entered(ActionEvent e) {
		if (mode == 4) {
			// aqui dar para guardar
			onSave((ActionEvent)null);
		}
	}

	private void onPort2Entered(ActionEvent e) {
		if (mode == 4) {
			onSave((ActionEvent)null);
		}
	}

	/**
	 * While editing, choosing network use pre-fills the host with this machine's name from
	 * InetAddress.getLocalHost. If the lookup throws, the message is printed and the field, label
	 * and focus stay unchanged.
	 */
	private void onNetworkSelected(ActionEvent e) {
		if (networkRadio.isSelected() && mode==4) {
			InetAddress localHost;
			try {
				localHost=InetAddress.getLocalHost();
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
				return;
			}
			hostField.setText(localHost.getHostName());
			updateFields();
			hostField.requestFocus();
		}
	}

	/**
	 * While editing, choosing local use sets the IPv4 loopback address and moves focus to Guardar.
	 */
	private void onLocalSelected(ItemEvent e) {
		if (localRadio.isSelected() && mode==4) {
			hostField.setText("127.0.0.1");
			saveButton.requestFocus();// para que haya retroalimentacion
			updateFields();
		}
	}

	private void onNetworkItemSelected(ItemEvent e) {
		if (networkRadio.isSelected() && mode==4) {
			InetAddress localHost;
			try {
				localHost=InetAddress.getLocalHost();
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
				return;
			}
			hostField.setText(localHost.getHostName());
			updateFields();
			hostField.requestFocus();
		}
	}

	private void onDataPortEntered(ActionEvent e) {
		if (mode == 4) {
			// aqui dar para guardar
			onSave((ActionEvent)null);
		}
	}

	/**
	 * The 1024 to 65535 range stated here is the one onSave checks for listening ports.
	 */
	private void showPortHelp(ActionEvent e) {
		UtilI.showInfo(this,"""
		Aquí debe ir el número de puerto de su computador por el que Layla-facturación SERVIDOR
		debe atender a nuevas conexiones de Layla-facturación CLIENTE.
		Indique ojalá 2 puertos (si un puerto eventualmente no se puede usar, ya habrá otro determinado).
		Puede cambiarlos si ocurre algún problema con los valores por defecto, como puertos ocupados.
		Los números de puerto pueden ir de 1024 a 65535.""");
	}

	/**
	 * onSave accepts the 0 mentioned here only for the data ports, not for listening ports.
	 */
	private void showDataPortHelp(ActionEvent e) {
		UtilI.showInfo(this,"""
		Aquí puede ir el número de puerto de su computador por el que Layla-facturación SERVIDOR
		debe intercambiar datos con Layla-facturación CLIENTE.
		Indique ojalá 2 puertos (si un puerto eventualmente no se puede usar, ya habrá otro determinado).
		Puede introducir un valor 0 para indicar un puerto anónimo (no fijo).
		Puede cambiarlos si ocurre algún problema con los valores por defecto, como puertos ocupados,
		o bien por asuntos de seguridad o configuración de su firewall.
		Los números de puerto pueden ir de 1024 a 65535.""");
	}

	/**
	 * The text depends on the selected radio, in step with the host label that updateFields sets.
	 */
	private void showHostHelp(ActionEvent e) {
		if(localRadio.isSelected()) {
			UtilI.showInfo(this,
				"Aquí va la dirección de Loopback del computador."+
				"\nEs 127.0.0.1 para direcciones IPs normales, o ::1 para las nuevas IPv6.");
		} else {
			UtilI.showInfo(this,
				"Debe indicar el nombre de este computador en la red, tal cual como se muestra en su entorno de red."+
				"\nEn todo caso, cuando usted presiona la opción de uso en red, se autodetecta el nombre de este equipo."+
				"\nEn lugar del nombre del equipo puede ingresar su IP privada, si fuera fija.");
		}
	}

	private void onPortEntered(ActionEvent e) {
		if (mode == 4) {
			// aqui dar para guardar
			onSave((ActionEvent)null);
		}
	}

	private void onModify(ActionEvent e) {
		mode=4;// editing
		updateFields();
	}

	private void onCancel(ActionEvent e) {
		// Leaves editing first, so the radio that loadConfig selects does not overwrite the restored host.
		mode=2;// viewing
		loadConfig();
		updateFields();
	}

	/**
	 * Checks run in order and stop at the first failure, with a message, leaving the dialog in
	 * editing. The order is host, first listening port, optional second listening port, first data
	 * port, optional second data port, then a clash between data and listening ports. The row is
	 * updated and ServerConfig synced only if all pass.
	 */
	private void onSave(ActionEvent e) {
		UtilI.prepareDialog(this);
		String host=hostField.getText();
		if (host.length()==0) {
			UtilI.showError(this,"Ingrese una válida dirección IP privada (V4) o nombre de equipo");
			return;
		}
		// el valor se inserta en la sentencia SQL, no se admiten comillas
		if (host.contains("'")) {
			UtilI.showError(this,"Ingrese una válida dirección IP privada (V4) o nombre de equipo");
			return;
		}
		// With validation on, a host that CodeValidator.isIpAddress accepts must also pass
		// isPrivateIpV4, and any other host containing a dot is refused. So a plain machine name
		// passes, but a dotted name does not.
		if (!Configuracion.skipHostValidation) {
			if (CodeValidator.isIpAddress(host)) {
				// una dirección ip
				if (!CodeValidator.isPrivateIpV4(host)) {
					UtilI.showError(this,"Ingrese una válida dirección IP privada (V4) o nombre de equipo");
					return;
				}
			} else if (host.indexOf(".")!=-1) {
				UtilI.showError(this,"Ingrese una válida dirección IP privada (V4) o nombre de equipo");
				return;
			}
		}
		// Defaults mark absent values: 0 for a missing second listening port and -1 for a missing
		// second data port, matching the blanks loadConfig shows for them.
		int rmiPort1=0,rmiPort2=0, dataPort1=-1,dataPort2=-1;
		if (!CodeValidator.isIntInRange(rmiPortField.getText(),1024,65535)) {
			UtilI.showInfo(this,"Debe indicar el puerto en el que atiende el servidor.");
			rmiPortField.requestFocus();
			return;
		}
		rmiPort1=Integer.parseInt(rmiPortField.getText());
		// The second listening port is optional; when given it must be in range and differ from
		// the first.
		if (rmiPortField2.getText().length()!=0) {
			if (!CodeValidator.isIntInRange(rmiPortField2.getText(), 1024, 65535)) {
				UtilI.showInfo(this,"El segundo puerto de atención puede ser un entero de 1024 a 65535.");
				rmiPortField2.requestFocus();
				return;
			}
			rmiPort2=Integer.parseInt(rmiPortField2.getText());
			if (rmiPort1==rmiPort2) {
				UtilI.showError(this,"No repita el mismo puerto de atención en ambas casillas.");
				return;
			}
		}
		// The first data port is required; besides the 1024 to 65535 range, the text "0" is
		// accepted as the anonymous port.
		if (!dataPortField.getText().equals("0") && !CodeValidator.isIntInRange(dataPortField.getText(),1024,65535)) {
			UtilI.showInfo(this,"El puerto para intercambio de datos puede ser un entero de 1024 a 65535.\nO bien cero para indicar puerto anónimo.");
			dataPortField.requestFocus();
			return;
		}
		dataPort1=Integer.parseInt(dataPortField.getText());
		if (dataPortField2.getText().length()!=0) {
			if (!dataPortField2.getText().equals("0") && !CodeValidator.isIntInRange(dataPortField2.getText(),1024,65535)) {
				UtilI.showInfo(this,"El segundo puerto para intercambio de datos puede ser un entero de 1024 a 65535.\nO bien cero para indicar puerto anónimo.");
				dataPortField2.requestFocus();
				return;
			}
			dataPort2=Integer.parseInt(dataPortField2.getText());
			// Two anonymous ports count as a repeat too, so "0" in both boxes is rejected.
			if (dataPort1==dataPort2) {
				UtilI.showError(this,"No repita el mismo puerto de intercambio de datos en ambas casillas.");
				return;
			}
		}
		// Only a fixed data port is compared with the listening ports: listening 1099 with data
		// 1099 is rejected, while data 0 passes. With no second listening port, rmiPort2 is 0 and
		// a positive dataPort1 cannot match it.
		if (dataPort1>0) {// si fuera = 0 , es anonimo y debe ser aceptado
       if (dataPort1==rmiPort1 || dataPort1==rmiPort2) {
    	   UtilI.showError(this,"El puerto de datos debe ser distinto al puerto de atención.");
    	   return;
       }
		}
		// aqui dar para guardar
		try {
			// The host goes between single quotes in the statement, the reason quotes are refused
			// above; the ports are integers already checked. If this throws, ServerConfig is left
			// unchanged and the dialog stays in editing.
			DbHelper.executeUpdate(ServerConfig.db,"UPDATE Config SET NombreHost='"+host+
							"',PuertoRMI="+rmiPort1+
							",PuertoRMI2="+rmiPort2+
							",PuertoDatos="+dataPort1+
							",PuertoDatos2="+dataPort2);
		} catch (Exception ex) {
			UtilI.showError(this,"Hubo un error al guardar los datos! no fueron modificados.");
			return;
		}
		UtilI.showInfo(this,"Listo. Para hacer efectivos los cambios debe cerrar y abrir de nuevo el Servidor!");
		// solo se requiere sincronizar
		ServerConfig.hostName=host;
		ServerConfig.rmiPort=rmiPort1;
		ServerConfig.backupPort=rmiPort2;
		ServerConfig.dataPort=dataPort1;
		ServerConfig.counter=dataPort2;
		mode=2;
		updateFields();
	}

	/**
	 * Hides and disposes the dialog; edits not yet saved are dropped.
	 */
	private void closeDialog(WindowEvent e) {
		setVisible(false);
		dispose();
	}
}
