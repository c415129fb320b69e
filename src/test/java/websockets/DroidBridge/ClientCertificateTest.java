/*
 * Tests ApacheHttpClientApi and ClientCertificateUtil against a fresh LocalBridgeServer for each
 * test. It covers a GET with the server's own client PKCS12, a GET with another server's PKCS12,
 * loading a store with the wrong password, and whether the trust managers from
 * provideUnsafeTrustManagers reject a server they do not hold.
 */
package websockets.DroidBridge;

import static org.junit.Assert.assertEquals;
import static websockets.DroidBridge.BridgeExample.P12_PASSWORD;
import static websockets.DroidBridge.BridgeExample.PASSWORD;
import static websockets.DroidBridge.BridgeExample.USER;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientCertificateTest {
    private LocalBridgeServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalBridgeServer(USER, PASSWORD);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void doGetWithTheCertificateReturnsBodyAndCode() throws Exception {
        ApacheHttpClientApi http = new ApacheHttpClientApi(
                new ByteArrayInputStream(server.clientPkcs12(P12_PASSWORD)), P12_PASSWORD);

        // The server answers a plain request with its method and path, so the body names GET and
        // the /bridge path.
        assertEquals("GET /bridge", http.doGet(server.url("https")));
        assertEquals(200, http.getLastResponseCode());
    }

    @Test
    public void doGetWithAnotherServersCertificateIsACertificateError() throws Exception {
        byte[] otherP12;
        // The other server is closed at once and only its PKCS12 is kept; that store holds a
        // client key this server does not trust and a server certificate that is not this
        // server's.
        try (LocalBridgeServer other = new LocalBridgeServer(USER, PASSWORD)) {
            otherP12 = other.clientPkcs12(P12_PASSWORD);
        }
        ApacheHttpClientApi http = new ApacheHttpClientApi(new ByteArrayInputStream(otherP12), P12_PASSWORD);

        // The expected result, leading space included, is the exact string doGet must return for
        // this certificate failure.
        assertEquals(" Client Certificate Error", http.doGet(server.url("https")));
    }

    @Test(expected = RuntimeException.class)
    public void loadingWithAWrongPasswordThrows() throws Exception {
        ClientCertificateUtil.loadPKCS12KeyStore(
                new ByteArrayInputStream(server.clientPkcs12(P12_PASSWORD)), "wrong");
    }

    @Test(expected = CertificateException.class)
    public void unsafeTrustManagersStillRefuseAnUnknownServer() throws Exception {
        KeyStore store = ClientCertificateUtil.loadPKCS12KeyStore(
                new ByteArrayInputStream(server.clientPkcs12(P12_PASSWORD)), P12_PASSWORD);
        // Only the first trust manager is checked, and it is expected to throw even for this
        // server's own certificate.
        X509Certificate serverCertificate = (X509Certificate) store.getCertificate("server");
        ((X509TrustManager) ClientCertificateUtil.provideUnsafeTrustManagers()[0])
                .checkServerTrusted(new X509Certificate[] { serverCertificate }, "RSA");
    }
}
