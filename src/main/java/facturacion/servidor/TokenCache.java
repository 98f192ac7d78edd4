/*
 * Supplies authentication tokens, caching them per user for 100 seconds in a static Vector guarded
 * by a one-permit semaphore. obtainToken short-circuits outside production mode. Otherwise
 * getCachedToken returns a fresh cached entry or calls requestToken. requestToken fetches a seed
 * from the remote token service, wraps it in a getToken document, signs it, rebuilds the Reference
 * inside the Signature, and sends the signed XML back to get a TOKEN.
 */
package facturacion.servidor;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import facturacion.config.Settings;
import reutil.Util;
import reutil.UtilXMLExtra;
import reutil.XmlReader;

public class TokenCache implements Serializable {

  public String company;
  public String user;
  public String label;
  public String token;
  /**
   * Creation time in epoch milliseconds; Long.MIN_VALUE marks an entry that was never stamped.
   */
  public long timestamp = Long.MIN_VALUE;

  /**
   * Shared by all callers; it is read and modified only inside getCachedToken while lock is held.
   */
  public static Vector cache = new Vector();

  static Semaphore lock = new Semaphore(1);

  public void reset() {
    company = "";
    user = "";
    label = "";
    token = "";
    timestamp = Long.MIN_VALUE;
  }

  public TokenCache() {
    reset();
  }

  public TokenCache(String company, String user) {
    reset();
    this.company = company;
    this.user = user;
    this.timestamp = System.currentTimeMillis();
  }

  /**
   * Outside production mode this returns a fixed literal and never touches the cache or the remote
   * service.
   */
  public static String obtainToken(reutil.DbSession session, String company, String usuario) throws Exception {
    if (!Settings.productionMode) return "pruebas";
    return getCachedToken(session, company, usuario);
  }

  /**
   * Devuelve el token del usuario desde el caché o pide uno nuevo; null si no se obtiene el semáforo.
   */
  public static String getCachedToken(reutil.DbSession session, String company, String user) throws Exception {
    try {
      lock.acquire();
    } catch (Exception e) {
      // An interrupted wait returns null instead of throwing, so callers must cope with a null
      // token.
      return null;
    }
    int i = 0;

    try {
      for (i = 0; i < cache.size(); i++) {
        TokenCache token = (TokenCache) cache.get(i);
        // Entries match on user alone, ignoring case; company is stored but never compared.
        if (!token.user.equalsIgnoreCase(user)) continue;
        // verifica si todavía es válido: los tokens del caché viven 100 segundos
        if (System.currentTimeMillis() > token.timestamp + 100000)
        {
          // An entry stored at t=0 is still returned at t=100000 ms and is removed at 100001,
          // after which the loop stops and a new token is requested.
          cache.removeElementAt(i);
          break;
        } else {
          System.out.println("token=**** (caché)");
          lock.release();
          return token.token;
        }
      }

      // si llega a este punto, debe direccionar el token, pues no existe
      String response = requestToken(session);
      // A null response is returned without being cached, so the next call asks the service again.
      if (response != null) {
        TokenCache token = new TokenCache(company, user);
        token.token = response;
        token.timestamp = System.currentTimeMillis();
        cache.add(token);
      }

      System.out.println("token=" + (response == null ? "null" : "****"));
      lock.release();
      return response;
    } catch (Exception e) {
      lock.release();
      throw e;
    }
  }

  private static String requestToken(reutil.DbSession session) throws Exception {
    // Connects lazily; a RemoteException from getSeed causes one reconnect and retry, and a second
    // failure leaves seed empty.
    if (Settings.tokenService == null) Settings.connectTokenService();
    String seed = "";
    try {
      seed = Settings.tokenService.getSeed();
    } catch (RemoteException re) {
      Settings.connectTokenService();
      try {
        seed = Settings.tokenService.getSeed();
      } catch (RemoteException re2) {}
    }

    // A seed without the SEMILLA tag, including after both earlier attempts failed, gets one more
    // try after 500 ms before the error below.
    if (seed.indexOf("SEMILLA") == -1) {
      Util.pause(500);
      seed = Settings.tokenService.getSeed();
    }

    System.out.println("llega xml semilla:\n" + seed);
    if (seed.indexOf("SEMILLA") == -1) throw new reutil.AppException("ERROR: xml semilla sin tag semilla");

    Element root = XmlReader.findElement(XmlReader.parseElement(seed, "UTF-8"), "SEMILLA");
    String sseed = root.getText();

    // construye el xml del request
    Element request = new Element("item");
    request.addContent(new Element("Semilla").setText(sseed));
    // getToken is the root, holding item > Semilla with the seed text; it is the element that gets
    // signed.
    Element getToken = new Element("getToken");
    Document token = new Document();
    token.setRootElement(getToken);
    getToken.addContent(request);

    byte[] tokensigned = new byte[0];
    try {
      tokensigned = UtilXMLExtra.sign(session.companyRut, getToken, Namespace.NO_NAMESPACE, "");
    } catch (Exception e) {
      System.out.print(e.getMessage());
      throw e;
    }

    // extrae la firma
    String sigValue = (new String(tokensigned, "UTF-8")).replace(" encoding=\"ISO-8859-1\"", "");
    Document tokensigDoc = XmlReader.parseDocument(sigValue, "UTF-8");
    Element xmlSignSonElement = XmlReader.findDescendant(tokensigDoc.getRootElement(), "Signature", 1);
    xmlSignSonElement.detach();

    Element signature = (Element) xmlSignSonElement.clone();
    // The digest and signature values come from a separate computeSignature call over getToken,
    // made before the cloned Signature is appended to it.
    reutil.SignatureData dc = UtilXMLExtra.computeSignature(session.companyRut, getToken, Namespace.NO_NAMESPACE, "");

    getToken.addContent(signature);
    Element signedInfo = XmlReader.findElement(signature, "SignedInfo");
    Element ref = XmlReader.findElement(signature, "Reference");
    ref.detach();

    // crea nuevo elemento Reference -- é cópia de los datos de DigestMethod, Value, y SignatureValue
    ref = new Element("Reference").setAttribute("URI", "");
    Element transforms = new Element("Transforms");
    transforms.addContent(new Element("Transform").setAttribute("Algorithm",
        "http://www.w3.org/2000/09/xmldsig#enveloped-signature"));
    ref.addContent(transforms);
    ref.addContent(new Element("DigestMethod").setAttribute("Algorithm",
        "http://www.w3.org/2000/09/xmldsig#sha1"));
    ref.addContent(new Element("DigestValue").setText(dc.digestValue));
    signedInfo.addContent(ref);

    Vector namespaces = new Vector();
    XmlReader.applyNamespace(ref, Namespace.getNamespace("http://www.w3.org/2000/09/xmldsig#"), namespaces);
    Element signatureValue = XmlReader.findElement(signature, "SignatureValue");
    signatureValue.setText(dc.signatureValue);

    // The bytes are decoded with the platform default charset, then the UTF-8 declaration is
    // stripped.
    String signedRequest = new String(XmlReader.toBytes(token, "UTF-8")).replace(" encoding=\"UTF-8\"", "");

    // llama al servicio tokenService
    String result = Settings.tokenService.getToken(signedRequest);
    // As with the seed, a reply without TOKEN is retried once after 500 ms, with no further check
    // before it is parsed.
    if (result.indexOf("TOKEN") == -1) {
      Util.pause(500);
      result = Settings.tokenService.getToken(signedRequest);
    }
    System.out.println("xml respuesta a getToken recibido (" + result.length() + " caracteres)");
    root = XmlReader.findElement(XmlReader.parse(result).getRootElement(), "TOKEN");

    return root.getText();
  }
}
