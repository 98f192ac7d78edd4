/*
 * Declares a class whose only member is an empty no-argument constructor.
 */
package facturacion.servidor;

public class EmptyHolder {
  public EmptyHolder() {

  }
}
