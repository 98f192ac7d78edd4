/*
 * Declares an empty public class with no members.
 */
package facturacion.servidor;

public class EmptyPlaceholder {}
