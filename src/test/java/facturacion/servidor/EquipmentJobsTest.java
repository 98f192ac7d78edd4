/*
 * Exercises the equipment jobs over the remote calls. Each test registers an Equipo under brand 7
 * through equipo, then records intakes (Counter) and their details (DetalleEquipo), checks what
 * reads back, and checks the Spanish messages with which the server refuses bad operations. One
 * ServerHarness is started before the tests and stopped after them, so every test sees the others'
 * data. Each test uses its own serial (SN-100, SN-200, SN-300) so that one test's save does not
 * trip another's repeated-serial check.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.Counter;
import facturacion.ent.DetalleEquipo;
import facturacion.ent.Equipo;
import facturacion.ent.EstadoEquipo;
import reutil.AppException;
import reutil.DateValue;

/** Equipment, its intakes and their states, through the remote objects as the client calls them. */
public class EquipmentJobsTest {
    static ServerHarness h;

    @BeforeClass
    public static void start() throws Exception {
        h = new ServerHarness().start();
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    /**
     * Saves an Equipo with the given serial under brand 7 and returns the id the server gives it,
     * which later serves as idEquipoC. A second call with the same serial throws AppException, as
     * aRepeatedSerialOfTheSameBrandIsRefused shows.
     */
    static int equipo(String serie) throws Exception {
        Equipo e = new Equipo();
        e.nSerie = serie;
        e.idMarca = 7;
        return h.rmi.saveContract(h.session, e);
    }

    @Test
    public void anIntakeTakesTheStateOfItsLatestDetail() throws Exception {
        EstadoEquipo estado = new EstadoEquipo();
        estado.nombre = "En reparación";
        // The id of the new state is what the intake is expected to carry once a detail with this
        // state is saved.
        int idEstado = h.rmi.saveDiscount(h.session, estado);
        int id = equipo("SN-100");
        assertEquals("SN-100", h.rmi.findContract(h.session, "SN-100", 7).nSerie);
        Counter ingreso = new Counter();
        ingreso.idEquipoC = id;
        ingreso.fechaRecepcion = new DateValue();
        ingreso.obs = "No enciende";
        ingreso.idTecnico = 1;
        // addCounter returns the intake number, which the detail and every later read of this
        // intake use.
        int numero = h.rmi.addCounter(h.session, ingreso);
        DetalleEquipo d = new DetalleEquipo();
        d.idEquipoC = id;
        d.idIngreso = numero;
        d.idEstado = idEstado;
        d.fecha = new DateValue();
        d.obs = "Revisión";
        h.rmi.saveReceipt(h.session, d);
        Counter back = h.rmi.getCounter(h.session, numero);
        assertEquals("No enciende", back.obs);
        // The intake was saved without a state, so this value can only come from the detail saved
        // by saveReceipt.
        assertEquals(idEstado, back.idEstado);
        assertEquals(1, back.detalles.size());
        Vector detalles = h.rmi.listContracts(h.session, numero, id);
        assertEquals("Revisión", ((DetalleEquipo) detalles.get(0)).obs);
        assertEquals("En reparación", h.rmi.getDiscountLabel(h.session, idEstado));
        // Unlike the first intake, this one has no idTecnico, and it is still stored and read
        // back.
        Counter sinTecnico = new Counter();
        sinTecnico.idEquipoC = id;
        sinTecnico.fechaRecepcion = new DateValue();
        sinTecnico.obs = "Sin técnico";
        assertEquals("Sin técnico", h.rmi.getCounter(h.session, h.rmi.addCounter(h.session, sinTecnico)).obs);
        try {
            // The equipment now has intakes, so deletion must throw; fail() catches the case where
            // cancelReceipt returns normally.
            h.rmi.cancelReceipt(h.session, id);
            fail();
        } catch (AppException e) {
            assertEquals("Hay ingresos ya del equipo. No se puede eliminar.", e.getMessage());
        }
    }

    @Test
    public void anIntakeKeepsItsTimeAgainstAWrongPasswordAndItsNumberIfTaken() throws Exception {
        int id = equipo("SN-300");
        Counter uno = new Counter();
        uno.idEquipoC = id;
        uno.fechaRecepcion = new DateValue();
        uno.obs = "Primero";
        int n1 = h.rmi.addCounter(h.session, uno);
        // The same Counter is sent a second time with new text and gets a second number, n2, so
        // both intakes exist.
        uno.obs = "Segundo";
        int n2 = h.rmi.addCounter(h.session, uno);
        h.rmi.resetCounter(h.session, n1, 45);
        try {
            // A session with a wrong password is refused, and the check below shows that tpmh
            // stays 45 instead of becoming 90.
            h.rmi.resetCounter(UsersJobsTest.session("ADMIN", "otra"), n1, 90);
            fail();
        } catch (AppException e) {
            assertEquals("Usuario o contraseña no válidos.", e.getMessage());
        }
        assertEquals(45, h.rmi.getCounter(h.session, n1).tpmh);
        try {
            // Moving n1 onto the number n2 already holds is refused, and n2 keeps its own text.
            h.rmi.moveCounter(h.session, n1, n2);
            fail();
        } catch (AppException e) {
            assertEquals("YA EXISTE un ingreso de equipo del NÚMERO indicado.", e.getMessage());
        }
        assertEquals("Segundo", h.rmi.getCounter(h.session, n2).obs);
    }

    @Test
    public void aRepeatedSerialOfTheSameBrandIsRefused() throws Exception {
        // The first save succeeds; the second one, with the same serial and brand 7, is refused.
        equipo("SN-200");
        try {
            equipo("SN-200");
            fail();
        } catch (AppException e) {
            assertEquals("YA EXISTE un equipo con ese N°SERIE y MARCA", e.getMessage());
        }
    }
}
