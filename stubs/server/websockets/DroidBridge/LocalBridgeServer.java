/*
 * Stand-in for the app's own websocket server, for the example and the tests only
 * (never compiled with the library). A local TLS server on OkHttp's MockWebServer
 * that requires the client certificate it issues, asks websocket upgrades for its
 * Basic credentials, echoes text messages, answers a close with a close, and
 * answers a plain request with its method and path.
 */
package websockets.DroidBridge;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;

import okhttp3.Credentials;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class LocalBridgeServer implements Closeable {
    private final HeldCertificate serverCertificate = new HeldCertificate.Builder()
            .commonName("localhost").addSubjectAlternativeName("localhost").build();
    private final HeldCertificate clientCertificate = new HeldCertificate.Builder()
            .commonName("bridge client").build();
    private final MockWebServer server = new MockWebServer();
    private final String credentials;

    public LocalBridgeServer(String username, String password) throws IOException {
        credentials = Credentials.basic(username, password);
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(serverCertificate)
                .addTrustedCertificate(clientCertificate.certificate())
                .build();
        server.useHttps(serverCertificates.sslSocketFactory(), false);
        server.requireClientAuth();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!"websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
                    return new MockResponse().setBody(request.getMethod() + " " + request.getPath());
                }
                if (!credentials.equals(request.getHeader("Authorization"))) {
                    return new MockResponse().setResponseCode(401)
                            .addHeader("WWW-Authenticate", "Basic realm=\"bridge\"");
                }
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        webSocket.send(text);
                    }

                    @Override
                    public void onClosing(WebSocket webSocket, int code, String reason) {
                        webSocket.close(code, reason);
                    }
                });
            }
        });
        server.start(InetAddress.getByName("localhost"), 0);
    }

    /** This server's address under the given scheme, such as "wss" or "https". */
    public String url(String scheme) {
        return scheme + "://localhost:" + server.getPort() + "/bridge";
    }

    /** The client's key and certificate, with this server's certificate as a trusted entry. */
    public byte[] clientPkcs12(String password) throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("client", clientCertificate.keyPair().getPrivate(), password.toCharArray(),
                new Certificate[] { clientCertificate.certificate() });
        store.setCertificateEntry("server", serverCertificate.certificate());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, password.toCharArray());
        return out.toByteArray();
    }

    public RecordedRequest takeRequest() throws InterruptedException {
        return server.takeRequest();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
