/*
 * Declares an empty class with no fields, methods or constructors of its own.
 */
package facturacion.servidor;

public class OwnAccountExtras
{
}
