/*
 * Starts the server headless through ServerHarness and, using the harness's admin session, calls
 * one method on each of three remote objects it publishes, checking the session's user, client 1's
 * RUT, the electronic-invoice print layout and the client list's title; stop sits in finally so
 * that a failed assertion still shuts the server down.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import facturacion.ent.Client;
import facturacion.ent.PrintPosisLayout;
import reutil.DataTable;

public class ServerStartTest {
    @Test
    public void headlessStartPublishesTheFourObjectsAndAdminLogsIn() throws Exception {
        ServerHarness h = new ServerHarness().start();
        try {
            assertEquals("ADMIN", h.session.user);
            Client c = h.rmi.getClientData(h.session, 1);
            assertEquals("66.666.666-6", c.rut);
            PrintPosisLayout fe = h.rmiz.loadPosisFe(h.session);
            assertNotNull(fe);
            DataTable clients = h.infs.clientListReport(h.session, 0, "", null, -1, -1, 0, 0, false, false, false);
            assertEquals("LISTADO DE CLIENTES", clients.getTitle());
        } finally {
            h.stop();
        }
    }
}
