/*
 * Drives BridgeController against a LocalBridgeServer over TLS with a client certificate, and
 * reads each event it raises, in order, from a PrintingProxy queue. Before each test a fresh
 * server is started and its client PKCS12 is given to the proxy; after the test the server is
 * closed. The tests cover a full open, send and close session, credential challenges, a refused
 * connection, trust and hostname checks, a failing error hook, and close or cancel without open.
 */
package websockets.DroidBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static websockets.DroidBridge.BridgeExample.P12_PASSWORD;
import static websockets.DroidBridge.BridgeExample.PASSWORD;
import static websockets.DroidBridge.BridgeExample.USER;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.Credentials;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class BridgeControllerTest {
    private LocalBridgeServer server;
    /**
     * JUnit runs each test on a new instance, so this queue starts empty for every test.
     */
    private final BridgeExample.PrintingProxy proxy = new BridgeExample.PrintingProxy();

    @Before
    public void setUp() throws Exception {
        server = new LocalBridgeServer(USER, PASSWORD);
        proxy.SetData(null, server.clientPkcs12(P12_PASSWORD), P12_PASSWORD);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void sessionOpensWithItsHeadersEchoesInOrderAndCloses() throws Exception {
        BridgeController bridge = new BridgeController(proxy);
        bridge.Open(server.url("wss"), "bridge.v1", USER, PASSWORD,
                Collections.singletonMap("X-Bridge-Client", "test"));
        // The test expects opened to be raised before the upgrade request is inspected; next waits
        // up to ten seconds for each event.
        assertEquals("opened", proxy.next());

        // The server records the upgrade request, so its headers show the subprotocol, Basic
        // credentials and extra header that Open was given.
        RecordedRequest upgrade = server.takeRequest();
        assertEquals("bridge.v1", upgrade.getHeader("Sec-WebSocket-Protocol"));
        assertEquals(Credentials.basic(USER, PASSWORD), upgrade.getHeader("Authorization"));
        assertEquals("test", upgrade.getHeader("X-Bridge-Client"));

        bridge.Send("first");
        bridge.Send("second");
        // The server echoes every text, so the echoes arriving in this order show that the two
        // sends kept their order.
        assertEquals("message: first", proxy.next());
        assertEquals("message: second", proxy.next());

        bridge.Close();
        assertEquals("closed", proxy.next());
    }

    @Test
    public void challengeTellsMissingFromInvalidCredentials() throws Exception {
        new BridgeController(proxy).Open(server.url("wss"), null, null, null, null);
        // With no credentials the test expects "[2]", then a second error that names the 401
        // status; with a wrong password it expects "[1]" instead.
        assertEquals("error: [2]", proxy.next());
        assertTrue(proxy.next().contains("401"));

        new BridgeController(proxy).Open(server.url("wss"), null, USER, "wrong", null);
        assertEquals("error: [1]", proxy.next());
    }

    @Test
    public void connectionFailureRaisesItsMessage() throws Exception {
        int port;
        // Binding port 0 takes a free port, and closing the socket at once leaves nothing
        // listening there, so the connect is refused.
        try (ServerSocket unused = new ServerSocket(0)) {
            port = unused.getLocalPort();
        }
        new BridgeController(proxy).Open("wss://localhost:" + port + "/bridge", null, null, null, null);

        String error = proxy.next();
        assertTrue(error, error.startsWith("error: Failed to connect to localhost/"));
        assertTrue(error, error.endsWith(":" + port));
    }

    @Test
    public void serverOutsideTheClientStoreOrUnderAnotherNameIsRefused() throws Exception {
        KeyStore store = ClientCertificateUtil.loadPKCS12KeyStore(
                new ByteArrayInputStream(server.clientPkcs12(P12_PASSWORD)), P12_PASSWORD);
        // Without the server entry the client store no longer holds the certificate the server
        // presents, so the TLS handshake is expected to fail.
        store.deleteEntry("server");
        ByteArrayOutputStream withoutServer = new ByteArrayOutputStream();
        store.store(withoutServer, P12_PASSWORD.toCharArray());
        BridgeExample.PrintingProxy untrusting = new BridgeExample.PrintingProxy();
        untrusting.SetData(null, withoutServer.toByteArray(), P12_PASSWORD);
        new BridgeController(untrusting).Open(server.url("wss"), null, USER, PASSWORD, null);
        assertTrue(untrusting.next().startsWith("error: "));

        String address = InetAddress.getByName("localhost").getHostAddress();
        // An IPv6 address must be put in brackets inside a URL; the server certificate names only
        // localhost, so connecting by address fails the hostname check.
        String literal = address.contains(":") ? "[" + address + "]" : address;
        new BridgeController(proxy).Open(server.url("wss").replace("localhost", literal), null, USER, PASSWORD, null);
        assertTrue(proxy.next().startsWith("error: Hostname "));
    }

    @Test
    public void failingErrorHookIsRaisedOnceThenClosed() throws Exception {
        BridgeExample.PrintingProxy failing = new BridgeExample.PrintingProxy() {
            // The override records the event before it throws, so the queue shows the error once
            // and then the close raised after the failure.
            @Override public void RaiseError(String message) {
                super.RaiseError(message);
                throw new IllegalStateException("hook failed");
            }
        };
        failing.SetData(null, server.clientPkcs12(P12_PASSWORD), P12_PASSWORD);
        new BridgeController(failing).Open(server.url("wss"), null, null, null, null);
        assertEquals("error: [2]", failing.next());
        assertEquals("closed", failing.next());
    }

    @Test
    public void closeOrCancelBeforeOpenDoesNothing() {
        // Neither call is expected to throw, although no connection was ever opened.
        new BridgeController(proxy).Close();
        new BridgeController(proxy).Cancel();
    }
}
