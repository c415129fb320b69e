/*
 * Performs HTTPS GET requests authenticated with a client certificate and returns the response
 * body as text. The constructor builds one socket factory from a PKCS12 store and its password
 * through ClientCertificateUtil. doGet reuses that factory for every HTTPS connection and records
 * the status code, which getLastResponseCode returns afterwards.
 */
package websockets.DroidBridge;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class ApacheHttpClientApi
{
    private SSLSocketFactory sslSocketFactory;
    private int lastResponseCode;

    public ApacheHttpClientApi(
    		InputStream clientP12Stream, String clientP12Password) {

        KeyStore clientKeyStore = ClientCertificateUtil.loadPKCS12KeyStore(clientP12Stream, clientP12Password);
        sslSocketFactory = ClientCertificateUtil.provideSSLSocketFactory(
        		clientKeyStore, clientP12Password, 
        		ClientCertificateUtil.provideTrustManagers(clientKeyStore));
    }
    
    /**
     * Reads until the stream reports end of data, then decodes the bytes with the platform default
     * charset; a null stream yields an empty string.
     */
    public static String readFully(InputStream inputStream) throws IOException {
    	if(inputStream == null)
    		return "";
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(inputStream);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int result = bis.read(buffer); result >= 0; result = bis.read(buffer)) {
                baos.write(buffer, 0, result);
            }
            return baos.toString();
        } finally {
        	if(bis != null)
        		bis.close();
        }
    }

    public int getLastResponseCode() {
        return lastResponseCode;
    }
    
    public String doGet(String httpUrl) {
    	
        HttpURLConnection urlConnection = null;
        
        try {
            URL endpoint = new URL(httpUrl);
            urlConnection = (HttpURLConnection) endpoint.openConnection();

            // Plain HTTP connections get no client certificate.
            if (urlConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslSocketFactory);
            }

            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(1500);
            urlConnection.setReadTimeout(1500);
            
            // The code is stored before the body is read, so it stays available even when reading
            // the body throws.
            lastResponseCode = urlConnection.getResponseCode();
            return readFully(urlConnection.getInputStream());
            
        } catch (Exception e) {
        	// any failure is reported as a client certificate error below
        } finally {
        	if(urlConnection != null)
        		urlConnection.disconnect();
        }
        
		// Any exception, including a timeout after 1500 ms, ends here, so callers receive this
		// text instead of a body.
		return " Client Certificate Error";
    }
}
