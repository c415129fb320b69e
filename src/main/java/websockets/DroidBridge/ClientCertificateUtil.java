/*
 * Builds TLS pieces from a PKCS12 client certificate store. A typical sequence loads the store
 * with loadPKCS12KeyStore and passes it to provideTrustManagers. It then hands the store, its
 * password and those trust managers to provideSSLSocketFactory, which adds key managers from the
 * same store. Every checked failure is rethrown as a RuntimeException, so callers see no checked
 * exceptions.
 */
package websockets.DroidBridge;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ClientCertificateUtil {
    
    // Load client credential store
    public static KeyStore loadPKCS12KeyStore(InputStream clientP12Stream, String clientP12Password) {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(clientP12Stream, clientP12Password.toCharArray());
            return keyStore;    
        } catch (KeyStoreException|CertificateException|NoSuchAlgorithmException|IOException ex) {
            throw new RuntimeException(ex);
        }
    }
     
    /**
     * The same password unlocks the private key entries, so the store and its keys must share it;
     * the factory's key managers then supply the client certificate during the handshake.
     */
    private static KeyManager[] getKeyManagers(KeyStore clientKeyStore, String clientP12Password) {
        try {
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
            keyManagerFactory.init(clientKeyStore, clientP12Password.toCharArray());
            return keyManagerFactory.getKeyManagers();
        } catch (NoSuchAlgorithmException|KeyStoreException|UnrecoverableKeyException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    
    public static SSLSocketFactory provideSSLSocketFactory(
            KeyStore clientKeyStore, String clientP12Password, TrustManager[] trustManagers) {
        try {
            // Passing null for the random source makes the context use its default SecureRandom.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(getKeyManagers(clientKeyStore, clientP12Password), trustManagers, null);

            return sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException|KeyManagementException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    public static X509TrustManager provideX509TrustManager() {
        try {
            // Find first X509TrustManager in the trust manager factory
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore selects the platform's default trusted certificates; each manager is
            // printed to standard output, and null is returned if none is an X509TrustManager.
            trustManagerFactory.init((KeyStore)null);
            
            for(TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                System.out.println(trustManager);
                if(trustManager instanceof X509TrustManager)
                    return (X509TrustManager) trustManager;
            }
            return null;
        }
        catch(Exception ex) {
            throw new RuntimeException(ex);
        }
    }
    
    public static TrustManager[] provideUnsafeTrustManagers() {
        try {
            // Server chains are checked by the platform's default trust manager, while client
            // checks only write a log line.
            final X509TrustManager platformTrustManager = provideX509TrustManager();
            return new TrustManager[] { new X509TrustManager() {

                            public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {
            				    Log.e("examplecorp.bridgecontroller", "calling provideUnsafeTrustManagers.checkClientTrusted");
                            }
                            
                            public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
                                platformTrustManager.checkServerTrusted(chain, authType);
                            }
                            
                            public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
                    } };
        }
        catch(Exception ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * The given store becomes the set of trusted certificates, so as used by BridgeController and
     * ApacheHttpClientApi, the client's own PKCS12 store decides which servers are trusted.
     */
    public static TrustManager[] provideTrustManagers(KeyStore serverKeyStore) {
        try {
            // Expect exactly one X509TrustManager from the trust manager factory
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(serverKeyStore);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // The factory must yield exactly one X509TrustManager; otherwise the
            // IllegalStateException is caught below and rethrown wrapped.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }

            // Append a second trust manager that accepts every chain
            X509TrustManager clientVerifier = new X509TrustManager() {
                            public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {
                            }
                            
                            public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) {}
                            
                            public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
                    };
            
            // The factory's manager stays at index 0 because callers cast that element to
            // X509TrustManager.
            return new TrustManager[] {trustManagers[0], clientVerifier};
        }
        catch(NoSuchAlgorithmException|KeyStoreException|IllegalStateException ex) {
            throw new RuntimeException(ex);
        }
    }
}
