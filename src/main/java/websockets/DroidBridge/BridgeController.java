/*
 * Bridges an OkHttp WebSocket to a BridgeProxy whose hooks receive open, message, error and close
 * events. Open builds a client whose TLS setup uses the PKCS12 data and password held by the
 * proxy, and adds timeouts and an authenticator. It then starts the connection with an optional
 * subprotocol, Basic credentials and extra headers. Close, Cancel and Send act on the stored
 * socket and return early while none is stored. The listener callbacks forward events to the proxy
 * and release the client's threads, pooled connections and cache when the socket ends.
 */
package websockets.DroidBridge;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Authenticator;
import okhttp3.Cache;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * Registered as the listener in Open, so OkHttp calls the on* methods below from its own threads.
 */
public class BridgeController extends WebSocketListener {
    private static final String TAG = "WebsocketBridge";
    private static final String Authorization = "Authorization";

    /**
     * Brackets around the numeric error code, so code() produces text such as "[1]".
     */
    private static final char ErrorCodeStart     = '[';
    private static final char ErrorCodeEnd       = ']';

    public static final int HttpStatusCode401 = 401;
    public static final int DEFAULT_TIMEOUT_SEC = 3;

    /**
     * Numeric codes that HttpAuthenticator sends to the proxy's RaiseError; code() wraps the value
     * in brackets, so AuthenticationError becomes the text "[3]".
     */
    public enum WebSocketErrCode {
        UnknownError(0),
        InvalidCredential(1),
        RequireCredential(2),
        AuthenticationError(3);
       
        private final int _value;
        WebSocketErrCode( int v ) { _value = v; }

        public int value() { return _value; }
        public String code() { return ErrorCodeStart + String.valueOf(_value) + ErrorCodeEnd; }
    }

    private BridgeProxy mBridgeProxy;
    private WebSocket mWebSocket;
    /**
     * Set by Open and read by disposeResources; it is not cleared after disposal.
     */
    OkHttpClient mClient = null;
    
    public BridgeController(BridgeProxy proxy) {
        mBridgeProxy = proxy;
    }

    /**
     * Uses DEFAULT_TIMEOUT_SEC, giving 3 s to connect and write and 9 s to read.
     */
    public void Open(String url, String subProtocol, String username, String password,  Map<String, String> additionalHeaders) {
        Open(url, subProtocol,  username, password, additionalHeaders, DEFAULT_TIMEOUT_SEC);
    }
    
    public void Open(String url, String subProtocol, String username, String password,  Map<String, String> additionalHeaders, int timeoutSec) {    
        // Credentials are stored before the client is built because HttpAuthenticator checks them
        // later through isCredentialProvided.
        this._username = username;
        this._password = password;
        //create the ok http client
        byte [] clientData = mBridgeProxy.GetClientData();
        // The proxy's client data must have been set by SetData first; it is read as a PKCS12
        // store whose password is the proxy's client string.
        OkHttpClient.Builder builder = createOkHttpClientBuilderWithClientCertOnly(new ByteArrayInputStream(clientData));

        //set timeout
        setHttpTimeout(builder, timeoutSec);
         
        //report authentication challenges
        addAuthenticator(builder);

        mClient = buildHttpClient(builder);
        //create the request
        Request.Builder rb = new Request.Builder().url(url);
        // A null or empty subprotocol sends no Sec-WebSocket-Protocol header.
        if (subProtocol != null && subProtocol.length() > 0) {
            rb.addHeader("Sec-WebSocket-Protocol", subProtocol);
        }            
        //add credential if there's any 
        if( isCredentialProvided() ) {
            // Sent up front when either the name or the password is non-empty; Credentials.basic
            // encodes the pair as a Basic header value.
            rb.addHeader(BridgeController.Authorization, Credentials.basic(_username, _password));
        }
        //add additional headers if there's any
        if (additionalHeaders != null) {
            for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
                // addHeader appends, so a key already added above is sent twice rather than
                // replaced.
                rb.addHeader(header.getKey(), header.getValue());
            }
        }

        Request request = rb.build();
        // newWebSocket returns at once and connects in the background; results arrive through
        // onOpen, onFailure and the other callbacks on this object.
        mWebSocket = mClient.newWebSocket(request, this);
    }

    public void Close() {
        try {
            if (mWebSocket == null)
                return;
            // 1000 is the normal-closure status code.
            mWebSocket.close(1000, "Bye");
        }
        catch(Exception ex) {
        	RaiseError("Error in Close(): " + ex.getMessage());
        	ex.printStackTrace();
        }
        finally {
            // Runs even after the early return, so the client is released whenever one exists.
            disposeResources();
        }
    }

    public void Cancel() {
        try {
            if (mWebSocket == null)
                return;
            // cancel drops the connection at once, without a closing handshake.
            mWebSocket.cancel();
        }
        catch(Exception ex) {
        	RaiseError("Error in Cancel(): " + ex.getMessage());
        	ex.printStackTrace();
        }
        finally {
            disposeResources();
        }
    }
    
    public void Send(String data) {
        try {
            if (mWebSocket == null)
                return;
            // send only queues the text; delivery failures arrive later through onFailure.
            mWebSocket.send(data);
        }
        catch(Exception ex) {
        	RaiseError("Error in Send(): " + ex.getMessage());
        	ex.printStackTrace();
        }
    }

    private String _username =  null ;
    private String _password =  null ;

    /**
     * OkHttp calls this when the server answers with an authentication challenge. It turns the
     * response into one of the bracketed codes for the proxy and never retries.
     */
    public class HttpAuthenticator implements Authenticator {
        private BridgeController _bridgeController;
        public HttpAuthenticator(BridgeController controller) {
            super();
            _bridgeController = controller;
        }

        public Request authenticate(Route route, Response response) throws IOException {
            WebSocketErrCode code = WebSocketErrCode.UnknownError;
            Log.d(TAG, "Authenticating for response: " + response);
            Log.d(TAG, "Challenges: " + response.challenges());
            // A 401 means InvalidCredential if credentials were sent and RequireCredential
            // otherwise; any other status code becomes AuthenticationError.
            if( response.code() == BridgeController.HttpStatusCode401 ) {
                if( _bridgeController.isCredentialProvided() ) {
                    code = WebSocketErrCode.InvalidCredential;
                }
                else {
                    code = WebSocketErrCode.RequireCredential;
                }
            }
            else {
                code  = WebSocketErrCode.AuthenticationError;
            }
            _bridgeController.RaiseError( code.code() );
            return null; // Null indicates no attempt to authenticate.
        }
    }

    /**
     * True when either field is non-empty; both being null or empty counts as no credentials.
     */
    private boolean isCredentialProvided() {
        return (this._username != null && this._username.length() > 0) ||
                (this._password != null && this._password.length() > 0);
    }

    // create a normal okhttp.
    private static OkHttpClient.Builder createUnsafeOkHttpBuilder() {
        try {        
            final TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
                            
                public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {}
                
                public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) {}
                
                public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
            } };

            // Install the all-trusting trust manager
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new java.security.SecureRandom());

            // Create an ssl socket factory with our all-trusting manager
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager)trustAllCerts[0]);
            builder.hostnameVerifier(new HostnameVerifier() {                        
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return true;
                        }
                    });
            return builder;

        } catch (Exception e) {
      		throw new RuntimeException(e);
		}
    }

    private static OkHttpClient.Builder createClientCertOnlyOkHttpBuilder(final InputStream certInputStream) {
        try {        

            final TrustManager[] clientTrustManager = new TrustManager[] { new X509TrustManager() {
                            
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    for (int i=0; i<chain.length; i++) {
                        chain[i] = null;
                    }
 	
                    // set the client's cert from current connection, so only this cert will be trusted by the client trust manager
                    Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509").generateCertificates(certInputStream);
                    for (Certificate cert : certs) {  // should only have one in this case 
                        chain[0] = (X509Certificate) cert;
                    }
                }
                
                public void checkServerTrusted(X509Certificate[] chain, String authType) {}
                
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            } };

            // Install the all-trusting trust manager
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, clientTrustManager, new java.security.SecureRandom());

            // Create a ssl socket factory with our client trusting manager
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager)clientTrustManager[0]);
            builder.hostnameVerifier(new HostnameVerifier() {                        
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return true;
                        }
                    });
            return builder;

        } catch (Exception e) {
      		throw new RuntimeException(e);
		}
    }

    /**
     * The password comes from the proxy's client string. The socket factory presents the store's
     * key as the client certificate, and index 0 is the X509TrustManager that provideTrustManagers
     * always places first.
     */
    private OkHttpClient.Builder createOkHttpClientBuilderWithClientCertOnly(final InputStream certInputStream) {
        String clientP12Password = mBridgeProxy.GetClientStr();
        KeyStore clientKeyStore = ClientCertificateUtil.loadPKCS12KeyStore(certInputStream, clientP12Password);
        TrustManager[] trustManagers = ClientCertificateUtil.provideTrustManagers(clientKeyStore);
        SSLSocketFactory sslSocketFactory = ClientCertificateUtil.provideSSLSocketFactory(
        		clientKeyStore, clientP12Password, trustManagers);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.sslSocketFactory(sslSocketFactory, (X509TrustManager)trustManagers[0]);
    	return builder;
	}

    /**
     * Read time is three times the given value: the default of 3 gives 3 s to connect, 3 s to
     * write and 9 s to read. A negative value makes OkHttp throw, and that exception is rethrown
     * unchecked.
     */
    private static void setHttpTimeout(OkHttpClient.Builder builder, int timeoutSec) {
        try {
            builder.connectTimeout(timeoutSec, TimeUnit.SECONDS);
            builder.writeTimeout(timeoutSec, TimeUnit.SECONDS);
            builder.readTimeout(timeoutSec*3, TimeUnit.SECONDS);
        }
        catch(Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private int responseCount(Response response) {
        int result = 1;
        while ((response = response.priorResponse()) != null) {
          result++;
        }
        return result;
    }

    private void addAuthenticator(OkHttpClient.Builder builder) {
        try {
            // The authenticator holds this controller so it can raise errors through it.
            builder.authenticator(new HttpAuthenticator(this));
        }
        catch(Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private static OkHttpClient buildHttpClient(OkHttpClient.Builder builder) {
        try {
            return builder.build();
        }
        catch(Exception ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Logs the raw message but passes it to the proxy with an "Error: " prefix.
     */
    private void Error(String errMsg) {
        Log.e(TAG, errMsg);
        RaiseError(String.format("Error: %s", errMsg));
    }

    private String customizeExceptionMessage(Exception ex) {
        if(ex instanceof TimeoutException || 
           (ex instanceof IOException &&
            ex.getMessage().contains("Connection timed out")) ) {
            
            return "connection timeout.";
        }
        else {
            return ex.getMessage();
        }
    }

    /**
     * A failing proxy hook is reported through Error, which in turn calls RaiseError.
     */
    private void RaiseClosed() {
        try {
            if( mBridgeProxy != null )
                mBridgeProxy.RaiseClosed();
        }
        catch (Exception ex) {
            Error("Exception in RaiseClosed(): " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    private void RaiseLog(String message) {
        try {
            if( mBridgeProxy != null ) {
                mBridgeProxy.RaiseLog(message);
            }
        }
        catch (Exception ex) {
            Error("Exception in RaiseLog(): " + ex.getMessage());
            ex.printStackTrace();
            RaiseClosed();
        }
    }

    /**
     * Logs with Log.e directly instead of Error, since Error itself calls RaiseError. After a
     * failed hook the proxy is told the connection closed.
     */
    private void RaiseError(String errMsg) {
        try {
            if( mBridgeProxy != null )
                mBridgeProxy.RaiseError(errMsg);
        }
        catch (Exception ex) {
            Log.e(TAG, "Exception in RaiseError(): " + ex.getMessage());
            ex.printStackTrace();
            RaiseClosed();
        }
    }
    
    /**
     * Shutting down the dispatcher's executor and evicting pooled connections stops further work
     * on this client. It is reached from Close, Cancel, onClosing and onFailure, and returns early
     * if Open never built a client.
     */
    private void disposeResources() {
        if (mClient == null)
            return;
        mClient.dispatcher().executorService().shutdown();
        mClient.connectionPool().evictAll();
        Cache cache = mClient.cache();
        
        if (cache != null  && !cache.isClosed()) {
            try {
                cache.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
        
    // web socket calls
    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        // Stores the socket OkHttp passes in, so Send, Close and Cancel can use it.
        mWebSocket = webSocket;
        try {
            if( mBridgeProxy != null )
                mBridgeProxy.RaiseOpened();
        }
        catch (Exception ex) {
            Error("Exception in RaiseOpened(): " + ex.getMessage());
            ex.printStackTrace();
            RaiseClosed();
            // A proxy that fails on open leads to a closed event and an immediate cancel of the
            // socket.
            Cancel();
        }
    }
    
    @Override
    public void onMessage(WebSocket webSocket, String data) {
        try {
            if( mBridgeProxy != null )
                mBridgeProxy.RaiseMessage(data);
        }
        catch (Exception ex) {
            // Same recovery as onOpen: report the failure, raise a closed event, then cancel the
            // socket.
            Error("Exception in RaiseMessage(): " + ex.getMessage());
            ex.printStackTrace();
            RaiseClosed();
            Cancel();
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        // Binary frames are rejected by throwing.
        throw new UnsupportedOperationException("onMessage(WebSocket webSocket, ByteString bytes) is not implemented!");
    }
    
    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        // The server began closing: the proxy hears closed first, then the close is answered with
        // 1000 and the client is released.
        Log.d(TAG, "onClosing(): " + code + "/" + reason);
        RaiseClosed();
        mWebSocket.close(1000, null);
        disposeResources();
    }
    
    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        // A failed handshake or dropped connection reports the throwable's message, then cancels
        // the socket and releases the client.
        t.printStackTrace();
        RaiseError(t.getMessage());
        webSocket.cancel();
        disposeResources();
    }
}
