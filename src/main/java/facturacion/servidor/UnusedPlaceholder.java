/*
 * Declares an empty public class in the server package, with no members.
 */
package facturacion.servidor;

public class UnusedPlaceholder {
}
