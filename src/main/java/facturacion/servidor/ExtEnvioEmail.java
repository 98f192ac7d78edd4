/*
 * Exposes a SOAP endpoint that sends one plain email through the SMTP server and sender configured
 * in Configuracion.
 */
package facturacion.servidor;

import java.util.Collections;

import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.ws.Endpoint;

import facturacion.config.Configuracion;
import reutil.Mail;
import reutil.EmailAccount;
import reutil.Util;

@WebService(endpointInterface = "facturacion.servidor.ExtEnvioEmailI")
public class ExtEnvioEmail implements ExtEnvioEmailI {

  /**
   * Publishes the service at http://endPoint/ws/ComExt, under the service name that the window's
   * "prueba web service" client asks for.
   */
  public static Endpoint publicar(String endPoint) {
    Endpoint e = Endpoint.create(new ExtEnvioEmail());
    e.setProperties(Collections.<String, Object>singletonMap(Endpoint.WSDL_SERVICE,
        new QName("http://reutil3/", "ComExtService")));
    e.publish("http://" + endPoint + "/ws/ComExt");
    return e;
  }

  public String enviarEmail(String destinatario, String asunto, String mensaje) {

    // Arguments arrive encoded and are decoded first.
    destinatario = Util.decode(destinatario);
    asunto = Util.decode(asunto);
    mensaje = Util.decode(mensaje);

    EmailAccount config = new EmailAccount();
    // smtpEnvioExterno is host or host:port; host:587 sets port 587, and without a colon the
    // account keeps its default. Authentication and STARTTLS are always on.
    String[] smtp = Configuracion.smtpEnvioExterno.split(":");
    config.host = smtp[0];
    if (smtp.length > 1)
      config.puerto = Integer.parseInt(smtp[1]);
    config.email = Configuracion.remitenteEnvioExterno;
    config.protTransporte = "smtp";
    config.useAuth = 1;
    config.startTLS = 1;

    try {
      Mail.send(config, destinatario, asunto, mensaje);
    } catch (Exception e) {
      // Failures come back as the returned message text rather than as a SOAP fault; success
      // returns ok.
      return e.getMessage();
    }

    return "ok";
  }
}
