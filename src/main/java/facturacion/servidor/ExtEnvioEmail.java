package facturacion.servidor;

import javax.jws.WebService;

import reutil.Mail;
import reutil.EmailAccount;
import reutil.Util;

@WebService(endpointInterface = "facturacion.servidor.ExtEnvioEmailI")
public class ExtEnvioEmail implements ExtEnvioEmailI {

  public String enviarEmail(String destinatario, String asunto, String mensaje) {

    destinatario = Util.decode(destinatario);
    asunto = Util.decode(asunto);
    mensaje = Util.decode(mensaje);

    EmailAccount config = new EmailAccount();
    config.host = "smtp.gmail.com";
    config.protTransporte = "smtp";
    config.useAuth = 1;
    config.startTLS = 1;

    try {
      Mail.send(config, destinatario, asunto, mensaje);
    } catch (Exception e) {
      return e.getMessage();
    }

    return "ok";
  }
}
