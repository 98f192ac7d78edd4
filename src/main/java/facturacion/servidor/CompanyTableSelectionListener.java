/*
 * Refreshes the replication dialog's button states once the company table selection settles,
 * ignoring the intermediate events fired while the selection is still being adjusted.
 */
package facturacion.servidor;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class CompanyTableSelectionListener implements ListSelectionListener {
	final ReplicationDialog dialog;

	CompanyTableSelectionListener(ReplicationDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting())
			return;
		dialog.updateButtons();
	}
}
