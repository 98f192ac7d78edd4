/*
 * Checks customers and what hangs off them, such as branches, contacts, letters, delivery places,
 * insurances and collection contacts, on one server started for the class. start creates the
 * customer type Mayorista and a product, shared by every test. client fills the fields a new
 * Client needs, save stores it and returns its id, and fila with importar sends one
 * ClienteImportado row through setModuleOptions. All tests share the server's data, so each test
 * that saves a client uses a RUT of its own, because a taken RUT is refused. Reports come from
 * h.infs, and the other calls go through h.rmi or h.rmiz.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.CartaPresentacion;
import facturacion.ent.Client;
import facturacion.ent.ClienteImportado;
import facturacion.ent.ClienteResumen;
import facturacion.ent.ContactoClienteRecord;
import facturacion.ent.ContactoCobranza;
import facturacion.ent.CustomerType;
import facturacion.ent.DetalleCarta;
import facturacion.ent.DocumentType;
import facturacion.ent.PaymentCondition;
import facturacion.ent.Retirador;
import facturacion.ent.RutaDespacho;
import facturacion.ent.SeguroVenta;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.BranchInfo;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DateValue;
import reutil.PartyInfo;
import reutil.SqlTime;

/** Customers, their branches and contacts, through the remote objects as the client calls them. */
public class CustomersJobsTest {
    static ServerHarness h;
    static int tipo;
    static int producto;

    @BeforeClass
    public static void start() throws Exception {
        h = new ServerHarness().start();
        CustomerType t = new CustomerType();
        t.name = "Mayorista";
        tipo = h.rmiz.insert(h.session, t);
        producto = SalesFixture.product(h);
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    /**
     * Sets idPais and idListaPreciosBP to 1, a fixed address and idTipo to the type made in start;
     * every client saved here gets these unless a test overrides a field.
     */
    static Client client(String rut, String nombre) {
        Client c = new Client();
        c.rut = rut;
        c.nombre = nombre;
        c.direccion = "Calle 1";
        c.idTipo = tipo;
        c.idPais = 1;
        c.idListaPreciosBP = 1;
        return c;
    }

    /**
     * Returns only the id from the ClienteResumen that saveClient gives back.
     */
    static int save(String rut, String nombre) throws Exception {
        return h.rmi.saveClient(h.session, client(rut, nombre)).id;
    }

    static ClienteImportado fila(String rut, String nombre) {
        ClienteImportado fila = new ClienteImportado();
        fila.rut = rut;
        fila.nombre = nombre;
        return fila;
    }

    /** Imports the row as the client does, without the option that refuses existing clients. */
    static void importar(ClienteImportado fila, boolean actualizarDatos, boolean actualizarSaldos) throws Exception {
        // The row is wrapped in a one-element Vector<Object>, since setModuleOptions takes the
        // whole list of imported rows.
        h.rmi.setModuleOptions(h.session, new Vector<Object>(Arrays.asList(fila)), actualizarDatos, actualizarSaldos, false);
    }

    @Test
    public void aSavedClientIsReadBackWithItsHeadOfficeAndListed() throws Exception {
        Client nuevo = client("11.111.111-1", "Ferretería Uno");
        nuevo.fono1 = "222 3344";
        nuevo.fono2 = "222 5566";
        nuevo.fax = "222 7788";
        // The phones and fax set on the client must also appear on the head office created with
        // it.
        ClienteResumen saved = h.rmi.saveClient(h.session, nuevo);
        Client c = h.rmi.getRole(h.session, saved.id);
        assertEquals("Ferretería Uno", c.nombre);
        assertEquals("11.111.111-1", c.rut);
        assertEquals(saved.id, h.rmi.findRoleByName(h.session, "11.111.111-1").id);
        // The id from countUsers is read through getOrder as the head office. The joined string
        // expects address, both phones and fax carried over, with postal address, mobile, contact
        // and comment as empty strings; a null would print as null and break the match.
        BranchInfo casaMatriz = h.rmi.getOrder(h.session, h.rmi.countUsers(h.session, saved.id));
        assertEquals("Calle 1|222 3344|222 5566|222 7788||||", casaMatriz.direccion + "|" + casaMatriz.fono1 + "|"
                + casaMatriz.fono2 + "|" + casaMatriz.fax + "|" + casaMatriz.direccionPostal + "|" + casaMatriz.celular
                + "|" + casaMatriz.contacto + "|" + casaMatriz.comentario);
        // The report filtered by this name finds exactly this client, with the RUT in column 1.
        DataTable list = h.infs.clientListReport(h.session, 0, "Ferretería Uno", null, -1, -1, 0, 0, false, false, false);
        assertEquals(1, list.rowCount());
        assertEquals("11.111.111-1", list.getString(0, 1));
    }

    @Test
    public void selectedClientsAreDeactivatedAndActivatedAgain() throws Exception {
        int id = save("13.131.313-6", "Bazar Trece");
        Vector<Integer> ids = new Vector<>(Arrays.asList(id));
        // grantUserRights with 1 sets inactivo on every listed client, and with 0 clears it again.
        h.rmi.grantUserRights(h.session, ids, 1);
        assertEquals(1, h.rmi.getRole(h.session, id).inactivo);
        h.rmi.grantUserRights(h.session, ids, 0);
        assertEquals(0, h.rmi.getRole(h.session, id).inactivo);
    }

    @Test
    public void anImportedClientKeepsTheTextsItWasNotGivenEmpty() throws Exception {
        // Only name, address and phone are given on the row; the joined string expects the phone
        // kept and fonoContacto and both e-mail fields as empty strings rather than null.
        ClienteImportado fila = fila("76.123.456-0", "Ferretería Contao Ltda");
        fila.direccion = "Camino Costero 120";
        fila.fono1 = "65 221 3344";
        importar(fila, false, false);
        Client c = h.rmi.getRole(h.session, h.rmi.findRoleByName(h.session, "76.123.456-0").id);
        assertEquals("Ferretería Contao Ltda|65 221 3344|||", c.nombre + "|" + c.fono1 + "|" + c.fonoContacto + "|"
                + c.emailEnvioPDF + "|" + c.emailIntercambioXML);
    }

    @Test
    public void anImportedAddressEndingInItsComunaKeepsTheComunaApart() throws Exception {
        PartyInfo comuna = new PartyInfo();
        comuna.nombre = "Castro";
        // insertAuditEntry creates the comuna Castro and returns the id the import must assign.
        int idComuna = h.rmi.insertAuditEntry(h.session, comuna);
        ClienteImportado fila = fila("76.555.444-6", "Astillero Chiloé");
        // Because the address ends in the comuna's name, the import must split it: Ruta 5 Sur 1200
        // Castro is stored as address Ruta 5 Sur 1200 with idComuna set to Castro's id.
        fila.direccion = "Ruta 5 Sur 1200 Castro";
        importar(fila, false, false);
        Client c = h.rmi.getRole(h.session, h.rmi.findRoleByName(h.session, "76.555.444-6").id);
        assertEquals("Ruta 5 Sur 1200|" + idComuna, c.direccion + "|" + c.idComuna);
    }

    @Test
    public void anImportedClientGivenAnIdKeepsItsHeadOfficeSurplusAndAdvance() throws Exception {
        ClienteImportado fila = fila("76.900.900-0", "Maderas O'Higgins");
        // The id is given as the text 900 and becomes the client's id. The import must also create
        // a head office, a surplus document and an advance document for it, each checked as an id
        // above 0.
        fila.id = "900";
        fila.direccion = "Avenida O'Higgins 900";
        importar(fila, false, false);
        assertEquals("Maderas O'Higgins", h.rmi.getRole(h.session, 900).nombre);
        assertTrue(h.rmi.countUsers(h.session, 900) > 0);
        assertTrue(h.rmiz.getSurplusDocId(h.session, 900) > 0);
        assertTrue(h.rmiz.getAdvanceDocId(h.session, 900) > 0);
    }

    @Test
    public void anImportWithOnlyTheBalanceOptionChangesTheCreditAndOnlyTheDataOptionTheName() throws Exception {
        int id = save("76.271.271-7", "Librería Antigua");
        ClienteImportado fila = fila("76.271.271-7", "Librería Nueva");
        fila.credito = "500000";
        // With only the balance option, the credit 500000 is applied and the name stays Librería
        // Antigua. With only the data option, the name changes and the credit 900000 is ignored,
        // so 500000 remains.
        importar(fila, false, true);
        Client c = h.rmi.getRole(h.session, id);
        assertEquals("Librería Antigua|500000", c.nombre + "|" + c.credito);
        fila.credito = "900000";
        importar(fila, true, false);
        c = h.rmi.getRole(h.session, id);
        assertEquals("Librería Nueva|500000", c.nombre + "|" + c.credito);
    }

    @Test
    public void anImportWithBothOptionsKeepsThePaymentConditionItGives() throws Exception {
        PaymentCondition condicion = new PaymentCondition();
        condicion.descripcion = "45 DÍAS";
        // The row names the condition by its description 45 DÍAS, and the import must map it to
        // the id that addPaymentCondition returned.
        int idCondicion = h.rmi.addPaymentCondition(h.session, condicion);
        int id = save("77.316.316-2", "Ferretería Sur");
        ClienteImportado fila = fila("77.316.316-2", "Ferretería Austral");
        fila.condicionPago = "45 DÍAS";
        importar(fila, true, true);
        Client c = h.rmi.getRole(h.session, id);
        assertEquals("Ferretería Austral|" + idCondicion, c.nombre + "|" + c.idCondicionPago);
    }

    @Test
    public void adminListsAndFindsEveryClient() throws Exception {
        save("12.345.678-5", "Vidrios Norte");
        // loadAllModules holds the RUT in column 0; the loop only checks that the client saved
        // here is among the rows.
        DataTable all = h.rmi.loadAllModules(h.session);
        boolean listed = false;
        for (int i = 0; i < all.rowCount(); i++) {
            listed |= "12.345.678-5".equals(all.getValue(i, 0));
        }
        assertTrue(listed);
        // A search by the digits 12345678, without dots or dash and with the flag true, must still
        // return at least one row.
        assertTrue(h.rmi.loadUserPermissions(h.session, 0, "12345678", true).rowCount() > 0);
    }

    @Test
    public void aBranchIsAddedListedAndDeletedButNeverTheHeadOffice() throws Exception {
        int id = save("22.222.222-2", "Comercial Dos");
        BranchInfo b = new BranchInfo();
        b.idCliente = id;
        b.nombre = "Bodega Sur";
        b.direccion = "Camino 5";
                // saveStockMovement returns the new branch id. listOrders then shows that branch
                // as the only one, so the client's head office is not part of that list.
                int branch = h.rmi.saveStockMovement(h.session, b);
        Vector<BranchInfo> branches = h.rmi.listOrders(h.session, id);
        assertEquals(1, branches.size());
        assertEquals("Camino 5", branches.get(0).direccion);
        h.rmi.cancelOrder(h.session, branch);
        assertEquals(0, h.rmi.listOrders(h.session, id).size());
        try {
            // Deleting the head office, found again through countUsers, is refused with a message
            // of its own.
            h.rmi.cancelOrder(h.session, h.rmi.countUsers(h.session, id));
            fail();
        } catch (AppException e) {
            assertEquals("No puede eliminar la Casa Matriz", e.getMessage());
        }
    }

    @Test
    public void aClientWithQuotesIsSavedUpdatedAndListedAsTyped() throws Exception {
        // Apostrophes in name and address must survive save, getRole, updateUserProfile and the
        // name search unchanged; the updated address must also reach the head office.
        Client c = client("21.212.121-5", "Almacén O'Higgins");
        c.direccion = "Av. O'Higgins 640, Quirihue";
        int id = h.rmi.saveClient(h.session, c).id;
        Client back = h.rmi.getRole(h.session, id);
        assertEquals("Almacén O'Higgins", back.nombre);
        assertEquals("Av. O'Higgins 640, Quirihue", back.direccion);
        back.nombre = "Almacén O'Higgins D'Alma";
        back.direccion = "Pasaje O'Brien 12";
        h.rmi.updateUserProfile(h.session, back);
        Client updated = h.rmi.getRole(h.session, id);
        assertEquals("Almacén O'Higgins D'Alma", updated.nombre);
        assertEquals("Pasaje O'Brien 12", updated.direccion);
        assertEquals("Pasaje O'Brien 12", h.rmi.getOrder(h.session, h.rmi.countUsers(h.session, id)).direccion);
        // The search text O'Higgins contains an apostrophe itself, and column 3 of the match holds
        // the updated name.
        DataTable list = h.infs.clientListReport(h.session, 0, "O'Higgins", null, -1, -1, 0, 0, false, false, false);
        assertEquals(1, list.rowCount());
        assertEquals("Almacén O'Higgins D'Alma", list.getString(0, 3));
    }

    @Test
    public void aBranchWithQuotesIsSavedAndUpdatedAsTyped() throws Exception {
        BranchInfo b = new BranchInfo();
        b.idCliente = save("23.232.323-K", "Con sucursal");
        b.nombre = "Bodega D'Alessandro";
        b.direccion = "Av. O'Higgins 1020";
        // The same apostrophe round trip is done for a branch, through saveStockMovement, getOrder
        // and updateStockMovement.
        b.id = h.rmi.saveStockMovement(h.session, b);
        BranchInfo back = h.rmi.getOrder(h.session, b.id);
        assertEquals("Bodega D'Alessandro", back.nombre);
        assertEquals("Av. O'Higgins 1020", back.direccion);
        back.direccion = "Camino O'Brien 3";
        h.rmi.updateStockMovement(h.session, back);
        assertEquals("Camino O'Brien 3", h.rmi.getOrder(h.session, b.id).direccion);
    }

    @Test
    public void aPickUpPersonWithAQuoteIsSavedAndUpdatedAsTyped() throws Exception {
        Retirador r = new Retirador();
        r.idCliente = save("24.242.424-7", "Con retirador");
        r.nombre = "Bernardo O'Higgins";
        // And for a pick-up person, through saveQuote, getQuote and updateQuote.
        r.id = h.rmi.saveQuote(h.session, r);
        assertEquals("Bernardo O'Higgins", h.rmi.getQuote(h.session, r.id).nombre);
        r.nombre = "Patricio O'Ryan";
        h.rmi.updateQuote(h.session, r);
        assertEquals("Patricio O'Ryan", h.rmi.getQuote(h.session, r.id).nombre);
    }

    @Test
    public void aContactIsStoredForItsClient() throws Exception {
        // A client saved with an empty RUT is accepted; its contact is read back through
        // getProveedor with its client id and e-mail.
        int id = save("", "Cliente sin RUT");
        ContactoClienteRecord c = new ContactoClienteRecord();
        c.idCliente = id;
        c.nombre = "Ana Pérez";
        c.email = "ana@example.com";
        int contact = h.rmi.createContact(h.session, c);
        ContactoClienteRecord back = h.rmi.getProveedor(h.session, contact);
        assertEquals("Ana Pérez", back.nombre);
        assertEquals(id, back.idCliente);
        assertEquals("ana@example.com", back.email);
    }

    @Test
    public void aTakenOrGenericRutIsRefused() throws Exception {
        // A second client with the same RUT is refused with the taken-RUT message. 66.666.666-6 is
        // refused with a different message, although no client in this class holds it.
        save("33.333.333-3", "Primero");
        try {
            save("33.333.333-3", "Segundo");
            fail();
        } catch (AppException e) {
            assertEquals("YA EXISTE un Cliente registrado con ese RUT(33.333.333-3). No se puede agregar.", e.getMessage());
        }
        try {
            save("66.666.666-6", "Consumidor");
            fail();
        } catch (AppException e) {
            assertEquals("No puede agregar cliente con ese RUT (66.666.666-6)", e.getMessage());
        }
    }

    @Test
    public void aLetterIsSavedWithItsLinesAndKeepsItsClientFromBeingDeleted() throws Exception {
        int id = save("44.444.444-4", "Con carta");
        CartaPresentacion carta = new CartaPresentacion();
        carta.idCliente = id;
        carta.fechaEmision = new DateValue();
        carta.responsable.nombre = "Gerente";
        DetalleCarta line = new DetalleCarta();
        line.formato.texto = "Estimados señores:";
        line.formato.tipoLetra = "Arial";
        line.formato.comando = "";
        carta.detalles.add(line);
        // insertCarta returns the letter's number, by which getCarta reads it back with its client
        // and its one line.
        int numero = h.rmi.insertCarta(h.session, carta);
        CartaPresentacion back = h.rmi.getCarta(h.session, numero);
        assertEquals(id, back.idCliente);
        assertEquals("Estimados señores:", back.detalles.get(0).formato.texto);
        try {
            // closeOrder deletes a client, but one with a letter is refused. A client with no
            // records is deleted, and findRoleByName then returns null for its RUT.
            h.rmi.closeOrder(h.session, id);
            fail();
        } catch (AppException e) {
            assertEquals("El cliente registra cartas de presentación. No se puede eliminar.", e.getMessage());
        }
        int free = save("55.555.551-K", "Sin movimientos");
        h.rmi.closeOrder(h.session, free);
        assertNull(h.rmi.findRoleByName(h.session, "55.555.551-K"));
    }

    @Test
    public void theAccountStatementListsTheLastDocumentsWithTheirShortTypeAndNumber() throws Exception {
        int id = save("15.151.515-0", "Con boleta");
        TaxDocument b = SalesFixture.boleta(601, producto);
        b.idCliente = id;
        h.rmi.agregar(h.session, b, new Vector(), new Vector());
        // The account statement's ultimosDocumentos shows the boleta with its short type name in
        // column 0, number 601 in column 1 and the fixture's 2380 total in column 3.
        DataTable t = h.rmi.getModule(h.session, id).ultimosDocumentos;
        assertEquals(DocumentType.getAbreviatura(DocumentType.BOLETA), t.getValue(0, 0));
        assertEquals(601, t.getLong(0, 1));
        assertEquals(2380, t.getLong(0, 3));
    }

    @Test
    public void theDeliveryPlacesOfAClientAreListedUnderTheirTitles() throws Exception {
        facturacion.ent.DeliveryPlace p = new facturacion.ent.DeliveryPlace();
        p.idCliente = save("16.161.616-6", "Con despacho");
        p.nombre = "Bodega";
        p.direccion = "Los Olmos 12";
        p.comentario = "Portón azul";
        // The place is saved with no comuna, so the listing must show - no indicada - under
        // Comuna; the loop checks each of the four titles and values in order.
        int place = h.rmi.create(h.session, p);
        DataTable t = h.rmi.listByClient(h.session, p.idCliente, DocumentType.ACTIVE);
        String[] titles = {"Dirección", "Comuna", "Nombre", "Comentario"};
        Object[] values = {"Los Olmos 12", "- no indicada -", "Bodega", "Portón azul"};
        assertEquals(titles.length, t.getColumnCount());
        for (int c = 0; c < titles.length; c++) {
            assertEquals(titles[c], t.getColumnTitle(c));
            assertEquals(values[c], t.getValue(0, c));
        }
        // The place's id is not one of the four visible columns; it is carried as the hidden value
        // Id of the row.
        assertEquals(place, (int) t.getHiddenValue(0, "Id"));
    }

    /**
     * Collects column 1 of every row, where the customer list places the RUT.
     */
    static List<String> ruts(DataTable t) {
        List<String> ruts = new ArrayList<>();
        for (int i = 0; i < t.rowCount(); i++) {
            ruts.add(t.getString(i, 1));
        }
        return ruts;
    }

    @Test
    public void theCustomerListShowsClientsWithoutInsuranceAndThoseThatSoldInTheRange() throws Exception {
        int sold = save("17.171.717-7", "Vendió en diciembre");
        save("18.181.818-8", "Sin ventas");
        TaxDocument b = SalesFixture.boleta(602, producto);
        b.idCliente = sold;
        // Dated 15 December 2023, so that of the two new clients only this one sold within the
        // December range below.
        b.fechaEmision = b.fechaVencimiento = new DateValue(15, 12, 2023);
        h.rmi.agregar(h.session, b, new Vector(), new Vector());
        List<String> both = Arrays.asList("17.171.717-7", "18.181.818-8");
        // With -1 as the last argument, and again with 0, both new clients are listed; with 0 the
        // report also sets the info Filtro to sin aseguramiento.
        DataTable all = h.infs.customerListReport(h.session, 0, null, false, null, -1, -1, -1, -1, -1);
        assertTrue(ruts(all).containsAll(both));
        DataTable uninsured = h.infs.customerListReport(h.session, 0, null, false, null, -1, -1, -1, -1, 0);
        assertTrue(ruts(uninsured).containsAll(both));
        assertEquals("sin aseguramiento", uninsured.getInfo("Filtro"));
        DateRange december = new DateRange(new DateValue(1, 12, 2023), new DateValue(31, 12, 2023));
        DataTable inRange = h.infs.customerListReport(h.session, 0, december, false, null, -1, -1, -1, -1, -1);
        assertEquals(Arrays.asList("17.171.717-7"), ruts(inRange));
    }

    static int insurance(String codigo, String nombre) throws Exception {
        SeguroVenta s = new SeguroVenta();
        s.codigo = codigo;
        s.nombre = nombre;
        return h.rmiz.agregar(h.session, s);
    }

    @Test
    public void anInsuranceHeldByAClientIsNotDeletedButAFreeOneIs() throws Exception {
        int held = insurance("CSC-7", "Seguro de crédito");
        Client c = client("19.191.919-9", "Asegurado");
        c.idSeguroVentas = held;
        h.rmi.saveClient(h.session, c);
        try {
            // An insurance assigned to a client cannot be deleted. Passing its id as the last
            // argument of the customer list returns only that client, and a free insurance is
            // deleted, after which getSeguroVenta returns null.
            h.rmiz.seguroVentaServiceEliminar(h.session, held);
            fail();
        } catch (AppException e) {
            assertEquals("Hay clientes asignados a este aseguramiento. No se puede eliminar.", e.getMessage());
        }
        DataTable insured = h.infs.customerListReport(h.session, 0, null, false, null, -1, -1, -1, -1, held);
        assertEquals(Arrays.asList("19.191.919-9"), ruts(insured));
        int free = insurance("CSC-8", "Sin clientes");
        h.rmiz.seguroVentaServiceEliminar(h.session, free);
        assertNull(h.rmiz.getSeguroVenta(h.session, free));
    }

    @Test
    public void theAccountStatementWithClientsWithoutDocumentsKeepsToTheChosenRouteAndInsurance() throws Exception {
        RutaDespacho r = new RutaDespacho();
        r.nombre = "Ruta Costa";
        int ruta = h.rmiz.addRuta(h.session, r);
        int seguro = insurance("CSC-9", "Seguro costa");
        Client c = client("13.579.246-2", "Comercial Costa");
        c.idRuta = ruta;
        c.idSeguroVentas = seguro;
        h.rmi.saveClient(h.session, c);
        // With the last argument true, a client with no documents is still listed. Filtering by
        // the route finds only this client, and so does filtering by the insurance in a later
        // argument; column 0 holds the RUT.
        DataTable byRoute = h.infs.estadoCuentasClientes(h.session, 0, -1, null, -1, false, false, false, ruta, -1, -1, true);
        assertEquals(1, byRoute.rowCount());
        assertEquals("13.579.246-2", byRoute.getString(0, 0));
        DataTable byInsurance = h.infs.estadoCuentasClientes(h.session, 0, -1, null, -1, false, false, false, -1, -1, seguro, true);
        assertEquals(1, byInsurance.rowCount());
        assertEquals("13.579.246-2", byInsurance.getString(0, 0));
    }

    @Test
    public void collectionContactsOfTheSameTimeAreBrowsedOneAfterTheOther() throws Exception {
        // Two contacts share 2 January 2020 and the same time, and the third is a day later. Next
        // and previous must step through them in insertion order, and there is no previous before
        // the first.
        DateValue dia = new DateValue(2, 1, 2020);
        int[] ids = new int[3];
        for (int i = 0; i < 3; i++) {
            ContactoCobranza c = new ContactoCobranza();
            c.idCliente = 1;
            c.fecha = i < 2 ? dia : DateFormatter.addDays(dia, 1);
            c.hora = new SqlTime(100000);
            ids[i] = h.rmi.insertContactoCobranza(h.session, c);
        }
        assertEquals(ids[1], h.rmi.getContactoCobranzaSiguiente(h.session, ids[0]).id);
        assertEquals(ids[2], h.rmi.getContactoCobranzaSiguiente(h.session, ids[1]).id);
        assertEquals(ids[0], h.rmi.getContactoCobranzaAnterior(h.session, ids[1]).id);
        assertNull(h.rmi.getContactoCobranzaAnterior(h.session, ids[0]));
    }

    @Test
    public void aLetterKeepsTheResponsibleDataItIsUpdatedWith() throws Exception {
        CartaPresentacion carta = new CartaPresentacion();
        carta.idCliente = save("17.171.717-5", "Con carta corregida");
        carta.fechaEmision = new DateValue();
        carta.responsable.nombre = "Gerente";
        int numero = h.rmi.insertCarta(h.session, carta);
        CartaPresentacion back = h.rmi.getCarta(h.session, numero);
        // A responsible person's name with an apostrophe and a newly set department must both be
        // kept by updateCarta and read back by getCarta.
        back.responsable.nombre = "María O'Ryan";
        back.responsable.departamento = "Adquisiciones";
        h.rmi.updateCarta(h.session, back);
        back = h.rmi.getCarta(h.session, numero);
        assertEquals("María O'Ryan", back.responsable.nombre);
        assertEquals("Adquisiciones", back.responsable.departamento);
    }
}
