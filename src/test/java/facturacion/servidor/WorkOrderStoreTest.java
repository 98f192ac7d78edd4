/*
 * Saves a work order built in memory and reads it back through WorkOrderStore against an H2
 * database in a temporary folder. The test lays out the company's folder from the "emp_inicio"
 * template, then registers a connector for that company with DbHelper. It then sends a session for
 * that company through insert and loadOrder. The one section and its one subsection must come back
 * in place, and the order must have no related documents.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;

import facturacion.ent.OrderSection;
import facturacion.ent.SubSeccionCot;
import facturacion.ent.WorkOrder;
import java.io.File;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import reutil.ConectorBD;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.ParametrosConexion;
import reutil.Util;

/** A work order built by a client is saved with its sections and read back as it was laid out. */
public class WorkOrderStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit runs this inside the TemporaryFolder rule, so DbHelper.closeAll comes before the rule
     * deletes the folder that holds the H2 files.
     */
    @After
    public void tearDown() {
        DbHelper.closeAll();
    }

    @Test
    public void orderWithSectionsIsSavedAndLoaded() throws Exception {
        DatabaseTemplates.createMissing(tmp.getRoot());
        File company = new File(tmp.getRoot(), "datos/emp_76.000.003-8");
        Util.copyDirectory(new File(tmp.getRoot(), "emp_inicio").getPath(), company.getPath());
        ConectorBD c = new ConectorBD("76.000.003-8");
        c.agregarConexion(new ParametrosConexion("org.h2.Driver", "jdbc:h2:file:" + company + "/bd/bd", "sa", ""));
        // The connector must be registered before any store call, because the session built next
        // names only the company RUT and not a connection.
        DbHelper.registrarConector(c, false);
        DbSession s = new DbSession();
        s.user = "ADMIN";
        s.companyRut = "76.000.003-8";
        s.setPassword("123456");

        WorkOrder order = new WorkOrder();
        order.number = 5;
        order.clientId = 1;
        order.issueDate = new DateValue();
        OrderSection section = new OrderSection();
        section.title = "Impresión";
        section.total = java.math.BigDecimal.ZERO;
        SubSeccionCot sub = new SubSeccionCot();
        sub.title = "Etiquetas";
        section.subsections.add(sub);
        order.sections.add(section);

        WorkOrderStore store = new WorkOrderStore();
        // insert returns the order's number, so 5 here means the number set on the order is kept
        // rather than replaced.
        assertEquals(5, store.insert(s, order, false));
        WorkOrder loaded = store.loadOrder(s, 5);
        assertEquals(1, loaded.sections.size());
        OrderSection back = (OrderSection) loaded.sections.get(0);
        assertEquals("Impresión", back.title);
        assertEquals("Etiquetas", ((SubSeccionCot) back.subsections.get(0)).title);
        // Only the section is checked, so a reloaded order with no linked documents must hold an
        // empty list rather than null.
        assertEquals(0, loaded.relatedDocs.size());
    }
}
