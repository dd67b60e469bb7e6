/*
 * Exercises HttpUtil against a local HTTP server that is created fresh for each test on a
 * system-chosen loopback port. Its handlers echo the request, serve a WML card whose
 * onenterforward link points back at /echo, answer 302 to /echo, or reply only after three
 * seconds. Each test makes one or two HttpUtil calls and then checks the returned body together
 * with getStatusCode2 and getLastStatusCode, which the calls update. The static ECHO handler and
 * httpsServer are shared with the log tests, which need the same TLS endpoint.
 */
package cn.uc.paysdk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import cn.uc.paysdk.crypto.StreamUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

    /**
     * Created in setUp and stopped in tearDown, so each test gets its own port and no handler or
     * cookie state carries over.
     */
    private HttpServer server;
    /**
     * Scheme, loopback host and chosen port. The WML and redirect handlers read it when a request
     * arrives to build absolute links, so it is set before the server starts.
     */
    private String base;
    /**
     * Built with the user agent that ECHO reports back after agent=.
     */
    private HttpUtil http;

    /** Answers with the request's method, query, cookie, user agent and body; sets a cookie. */
    static final HttpHandler ECHO = new HttpHandler() {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            // The request body is read in full before any response header is sent.
            String body = StreamUtil.readString(exchange.getRequestBody());
            // Every response sets this cookie, so a later request through the same HttpUtil shows
            // whether the cookie was stored and sent back.
            exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
            // A missing query or Cookie header concatenates as the text null, and the tests match
            // that literally.
            respond(exchange, 200, "text/plain", exchange.getRequestMethod() + " query="
                    + exchange.getRequestURI().getRawQuery() + " cookie="
                    + exchange.getRequestHeaders().getFirst("Cookie") + " agent="
                    + exchange.getRequestHeaders().getFirst("User-Agent") + " body=" + body);
        }
    };

    static void respond(HttpExchange exchange, int code, String type, String body)
            throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", type);
        // -1 announces no body, as a HEAD response needs. Other methods declare the UTF-8 byte
        // length rather than the character count, so non-ASCII text is counted correctly.
        exchange.sendResponseHeaders(code, "HEAD".equals(exchange.getRequestMethod()) ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and the backlog of 0 leaves the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets /slow sleep on its own thread while other requests are still served.
        server.setExecutor(Executors.newCachedThreadPool());
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/echo", ECHO);
        server.createContext("/wml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // &amp; is the XML escape of &, so following the go link must yield the query
                // from=wml&x=1.
                respond(exchange, 200, "text/vnd.wap.wml", "<wml><card>\n"
                        + "<onevent type=\"onenterforward\">\n<go href=\"" + base
                        + "/echo?from=wml&amp;x=1\"></go></onevent>\n</card></wml>");
            }
        });
        server.createContext("/moved", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // An absolute Location lets the redirect test compare getRedirectUrl with it
                // exactly.
                exchange.getResponseHeaders().add("Location", base + "/echo?from=302");
                respond(exchange, 302, "text/plain", "moved");
            }
        });
        server.createContext("/slow", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    // Three seconds is long enough for the cancel test, which cancels after 500
                    // ms, to find the POST still waiting.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    return;
                }
                respond(exchange, 200, "text/plain", "late");
            }
        });
        server.start();
        // The Robolectric application reports an active network unless a test clears it, as
        // offlineGivesNoNetwork does.
        http = new HttpUtil(RuntimeEnvironment.getApplication(), "ShopAgent/1.0");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void getBodySendsParamsAndCookiesAndFollowsWml() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("name", "a b");
        String body = http.getBody(base + "/echo", params);
        assertEquals("GET query=name=a+b cookie=null agent=ShopAgent/1.0 body=\r\n", body);
        assertEquals(200, http.getStatusCode2());
        assertEquals(200, http.getLastStatusCode());
        assertTrue(http.isNetworkConnected());

        assertEquals("GET query=from=wml&x=1 cookie=sid=abc agent=ShopAgent/1.0 body=\r\n",
                http.getBody(base + "/wml", null));
    }

    @Test
    public void buildsUrls() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("k", null);
        assertEquals("https://pay.example:443/api?q=1", http.toHttpsDefaultPort("https://pay.example/api?q=1"));
        assertEquals("http://pay.example/api", http.toHttpsDefaultPort("http://pay.example/api"));
        assertEquals("https://pay.example:443/a?k=", http.buildUrlWithParams("https://pay.example/a", params));
        assertEquals("http://pay.example/a", http.buildUrlWithParams("http://pay.example/a", null));
    }

    @Test
    public void offlineGivesNoNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("", http.getBody(base + "/echo", null));
        assertEquals(HttpUtil.STATUS_NO_NETWORK, http.getStatusCode2());
        assertEquals(HttpUtil.STATUS_NO_NETWORK, http.getLastStatusCode());
        assertFalse(http.isNetworkConnected());
    }

    @Test
    public void getBodyWithRedirectFollowsLocation() {
        assertFalse(http.hasRedirect());
        assertEquals("GET query=from=302 cookie=null agent=ShopAgent/1.0 body=\r\n",
                http.getBodyWithRedirect(base + "/moved", null));
        assertTrue(http.hasRedirect());
        assertEquals(base + "/echo?from=302", http.getRedirectUrl());
        assertEquals(200, http.getStatusCode2());
    }

    @Test
    public void getHeadReturnsResponse() {
        assertEquals(200, http.getHead(base + "/echo").getStatusLine().getStatusCode());
        assertEquals(200, http.getStatusCode2());
        assertNull(http.getHead("http://127.0.0.1:1/none"));
        assertEquals(HttpUtil.STATUS_NO_RESPONSE, http.getStatusCode2());
        assertEquals(200, http.getLastStatusCode());
    }

    @Test
    public void postBytesSendsForm() throws IOException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("amount", "6.00 元");
        assertEquals("POST query=null cookie=null agent=ShopAgent/1.0 body=amount=6.00+%E5%85%83",
                new String(http.postBytes(base + "/echo", params), "UTF-8"));
        assertEquals(200, http.getStatusCode2());
    }

    @Test
    public void cancelStopsPost() throws Exception {
        // Starts as an empty array rather than null, so the null check below proves that postBytes
        // returned null and not that it never assigned.
        final byte[][] result = {new byte[0]};
        Thread post = new Thread() {
            @Override
            public void run() {
                try {
                    result[0] = http.postBytes(base + "/slow", null);
                } catch (IOException e) {
                    fail(e.toString());
                }
            }
        };
        post.start();
        // Gives the POST time to reach /slow, which holds it for three seconds, before cancel is
        // called.
        Thread.sleep(500);
        http.cancel();
        // The bounded join keeps a stuck POST from hanging the test; the assertions then report
        // it.
        post.join(10000);
        assertNull(result[0]);
        assertEquals(HttpUtil.STATUS_CANCELLED, http.getStatusCode2());
    }

    /** An HTTPS server on this machine with test.p12's key. */
    public static HttpsServer httpsServer() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // The path is relative to the working directory, so the tests must run from the project
        // folder.
        store.load(new FileInputStream("src/test/resources/test.p12"), "changeit".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
        keys.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        // Bound to loopback on a system-chosen port. The caller adds contexts, then starts and
        // stops the server.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        return https;
    }

    @Test
    public void httpsPostAcceptsWildcardCertificate() throws Exception {
        HttpsServer https = httpsServer();
        https.createContext("/echo", ECHO);
        https.start();
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("order", "1&2");
            byte[] body = http.post("https://localhost:" + https.getAddress().getPort() + "/echo",
                    params);
            // This path goes through HttpsURLConnection, which sends the JVM's own user agent.
            assertEquals("POST query=null cookie=null body=order=1%262",
                    new String(body, "UTF-8").replaceFirst(" agent=\\S+", ""));
            assertEquals(200, http.getStatusCode2());
        } finally {
            https.stop(0);
        }
    }

    @Test
    public void wildcardVerifierAcceptsOnlyTheNamedHost() throws SSLException {
        WildcardHostnameVerifier verifier = new WildcardHostnameVerifier(
                SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        verifier.verify("pay.example", new String[] {"*.pay.example"}, null);
        verifier.verify("pay.example", new String[] {"pay.example"}, null);
        try {
            verifier.verify("other.example", new String[] {"*.pay.example"}, null);
            fail();
        } catch (SSLException expected) {
            // refused
        }
        DefaultHttpClient client = verifier.createHttpClient();
        SSLSocketFactory factory = (SSLSocketFactory) client.getConnectionManager()
                .getSchemeRegistry().getScheme("https").getSocketFactory();
        assertTrue(factory.getHostnameVerifier() instanceof WildcardHostnameVerifier);
        assertNotNull(factory);
    }
}
