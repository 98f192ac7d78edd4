/*
 * Forwards finished table selection changes to the optimization dialog so its modify button is
 * enabled only while a row is selected.
 */
package facturacion.servidor;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TableSelectionHandler implements ListSelectionListener {
    
    final ServerOptimizationDialog dialog;

    TableSelectionHandler(ServerOptimizationDialog optServidor) {
        this.dialog = optServidor;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Skips intermediate events fired while a selection is still being dragged.
        if (e.getValueIsAdjusting()) {
            return;
        }
        this.dialog.updateButtonState();
    }
}
