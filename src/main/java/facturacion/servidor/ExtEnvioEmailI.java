/*
 * RPC-style SOAP contract with a single operation that sends an email and returns a status string.
 */
package facturacion.servidor;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService
@SOAPBinding(style = SOAPBinding.Style.RPC)
public interface ExtEnvioEmailI {
  @WebMethod
  public String enviarEmail(String destinatario, String asunto, String mensaje);
}
