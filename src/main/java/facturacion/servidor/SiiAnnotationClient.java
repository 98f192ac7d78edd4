/*
 * Uploads an annotation submission file to the SII by multipart POST, authenticating with a
 * session token sent as a cookie, and returns the STATUS and TRACKID read from the XML reply.
 * sendEnvioAnnotation is the entry point: with the SII connection disabled in configuration it
 * builds a result locally; otherwise it calls postAnnotationToSii. The host comes from
 * Settings.siiUrl(simular), and the cookie domain is derived from that same URL so both stay
 * consistent.
 */
package facturacion.servidor;

import java.io.File;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.jdom.Document;
import org.jdom.Element;

import facturacion.config.Configuracion;
import facturacion.config.Settings;
import facturacion.ent.UploadResult;
import reutil.Util;
import reutil.XmlReader;

public class SiiAnnotationClient {

	/**
	Sube el envío de anotación al SII; si la conexión al SII no está habilitada retorna un trackId simulado
	@throws lanza una excepción si hubo un error al conectar
	*/
	public static UploadResult sendEnvioAnnotation(String rutOrig, String rutCliente, File envioAnot, String correoAso, 
			String token, boolean simular) throws Exception  {
		// No request is made here; status "0" mirrors a successful upload so callers take the same
		// path, and trackId is the fixed prefix followed by Util.randomInt(10000).
		if (!Configuracion.conectarSii) {
			UploadResult uploadResult=new UploadResult();
			uploadResult.status="0";
			uploadResult.trackId="05765"+Util.randomInt(10000);
			return uploadResult;
		}
		return postAnnotationToSii(rutOrig, rutCliente, envioAnot, correoAso, token, simular);
	}
	
	public static UploadResult postAnnotationToSii(String rutOrig, String rutCliente, File envioAnot, String correoAso, 
			String token, boolean simular) throws Exception {
		String rutOrigDv=rutOrig.replace(".","").toUpperCase(); //k mayúscula si es el verificador
		// Dots are removed and letters uppercased, so a lowercase k check digit becomes K.
		String rutCliDv=rutCliente.replace(".","").toUpperCase(); 
		// simular selects the production host. The cookie domain is switched with it because the
		// cookie is only sent to a matching host.
		String server=Settings.siiUrl(simular)+"/cgi_rtc/RTC/RTCAnotEnvio.cgi";
		// Taking the host from the URL keeps the cookie domain equal to the request host.
		String domain=new java.net.URL(server).getHost();

		//se envía por POST
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(server);
		MultipartEntity mpe=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

		//se agregan los campos
		mpe.addPart("emailNotif",new StringBody(correoAso));
		// Assumes the form body-hyphen-digit: "12.345.678-k" becomes "12345678-K", so length-2
		// leaves "12345678" and the next line takes "K".
		mpe.addPart("rutCompany",new StringBody(rutCliDv.substring(0,rutCliDv.length()-2)));
		mpe.addPart("dvCompany",new StringBody(rutCliDv.substring(rutCliDv.length()-1,rutCliDv.length())));
		mpe.addPart("archivo", new FileBody(envioAnot));
		httppost.setEntity(mpe);
		HttpResponse response;

		//el token se envía como cookie
		BasicClientCookie cookieToken=new BasicClientCookie("TOKEN",token);
		cookieToken.setPath("/");
		cookieToken.setSecure(false);
		cookieToken.setDomain(domain);
 		cookieToken.setVersion(1);
		CookieStore cookieStore = new BasicCookieStore();
		cookieStore.addCookie(cookieToken);
		// The request-level BROWSER_COMPATIBILITY parameter takes precedence over this
		// client-level RFC_2109 one for this post.
		httpclient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.RFC_2109);
		httppost.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
		// The cookie store travels in the execution context, so the TOKEN cookie is attached to
		// this request.
		HttpContext localContext = new BasicHttpContext();
        localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore); 
        httppost.addHeader(new BasicHeader("User-Agent",
        		"Mozilla/4.0 (compatible; PROG 1.0; Windows NT 5.0; YComp 5.0.2.4)"));

        response = httpclient.execute(httppost,localContext);
        
        // The reply is parsed completely before the stream is closed; close failures are ignored.
        InputStream sntForm=response.getEntity().getContent();
		Document docEnvio=XmlReader.parse(sntForm);
		try {sntForm.close();} catch (Exception ex1) {}
		
      	String documentoXmlEnvio=XmlReader.toXmlString(docEnvio);
		System.out.println(documentoXmlEnvio);

		Element status=XmlReader.findChild(docEnvio.getRootElement(),"STATUS");
		Element iden=XmlReader.findChild(docEnvio.getRootElement(),"TRACKID");

		UploadResult upRes=new UploadResult();
		upRes.status=status.getText();
		// trackId is read only when STATUS is "0"; for any other status it is left unset and the
		// caller must check status.
		if (upRes.status.equals("0")) {
			upRes.trackId=iden.getText();
			System.out.println("upload ok a "+domain+" trackId="+upRes.trackId);
		} else {
			System.out.println("upload a "+domain+", SIN trackId, status="+upRes.status);
		}

		return upRes;
	}
}
