/*
 * Declares an empty public class with no fields or methods.
 */
package facturacion.servidor;

public class ServiceStub {
}
