/*
 * Shows the app's side of a session against a LocalBridgeServer. A PrintingProxy gets the server's
 * client PKCS12, and a BridgeController opens a websocket with a subprotocol, credentials and a
 * header, sends two texts and closes. An ApacheHttpClientApi then makes a GET with the same
 * PKCS12. Nothing is asserted: each proxy.next() only waits for the matching event, so the steps
 * run in order.
 */
package websockets.DroidBridge;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's part, as a C# app does it through the binding, against the local server
 * in stubs/. Run it with: mvn -B test -Dtest=BridgeExample
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeExample {
    /**
     * These credentials go both to the server, which checks them, and to Open, so they must match
     * for the upgrade to succeed; the other tests import them too.
     */
    static final String USER = "bridge-user";
    static final String PASSWORD = "bridge-secret";
    static final String P12_PASSWORD = "client-p12";

    /** The app's proxy: prints each event raised to it, and keeps it for whoever waits. */
    public static class PrintingProxy extends BridgeProxy {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        private void raised(String event) {
            System.out.println(event);
            events.add(event);
        }

        @Override public void RaiseOpened() { raised("opened"); }
        @Override public void RaiseMessage(String message) { raised("message: " + message); }
        @Override public void RaiseError(String message) { raised("error: " + message); }
        @Override public void RaiseClosed() { raised("closed"); }

        public String next() throws InterruptedException {
            // On a timeout a marker string is returned instead of null, so a test's assertEquals
            // reports a mismatch rather than failing on null.
            String event = events.poll(10, TimeUnit.SECONDS);
            return event == null ? "no event in time" : event;
        }
    }

    @Test
    public void run() throws Exception {
        try (LocalBridgeServer server = new LocalBridgeServer(USER, PASSWORD)) {
            byte[] clientP12 = server.clientPkcs12(P12_PASSWORD);

            PrintingProxy proxy = new PrintingProxy();
            proxy.SetData(null, clientP12, P12_PASSWORD);
            BridgeController bridge = new BridgeController(proxy);
            bridge.Open(server.url("wss"), "bridge.v1", USER, PASSWORD,
                    Collections.singletonMap("X-Bridge-Client", "example"));
            proxy.next();
            bridge.Send("hello");
            bridge.Send("world");
            proxy.next();
            proxy.next();
            bridge.Close();
            proxy.next();

            ApacheHttpClientApi http = new ApacheHttpClientApi(new ByteArrayInputStream(clientP12), P12_PASSWORD);
            System.out.println("GET body: " + http.doGet(server.url("https")));
            System.out.println("GET response code: " + http.getLastResponseCode());
        }
    }
}
