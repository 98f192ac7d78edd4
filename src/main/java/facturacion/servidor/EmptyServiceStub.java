/*
 * Declares an empty class with no members.
 */
package facturacion.servidor;

public class EmptyServiceStub {
}
