/*
 * STAND-IN for the log server that RemoteAppender posts to
 * (https://gateway.paycenter.example/game/psdk/log.htm), which can't be had here.
 * It is not part of the library. It accepts the POSTs: each body is a JSON array of
 * URL-encoded records (as config.util.HttpUtil.post sends them). Each record is turned back
 * into text, appended to FILE as a line, printed, and answered with 200.
 *
 * It speaks HTTPS with the key in src/test/resources/test.p12, whose certificate names the host.
 *
 * Start, from the project's folder: java stubs/LogServer.java PORT FILE
 * The example reaches it through stubs/hosts (-Djdk.net.hosts.file), so PORT is 443 there.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LogServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        final String file = args[1];
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream("src/test/resources/test.p12"), "changeit".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
        keys.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/game/psdk/log.htm", exchange -> receive(exchange, file));
        server.start();
        System.out.println("log server stand-in on port " + port + ", writing " + file);
    }

    private static synchronized void receive(HttpExchange exchange, String file)
            throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        try (OutputStream out = new FileOutputStream(file, true)) {
            for (String record : parseStringArray(body)) {
                String text = URLDecoder.decode(record, "UTF-8");
                System.out.println(text);
                out.write((text + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IllegalArgumentException e) {
            System.out.println("bad log post: " + e.getMessage());
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    /** Reads a JSON array of strings, such as ["a","b\"c"]. */
    static List<String> parseStringArray(String json) {
        List<String> items = new ArrayList<>();
        String s = json.trim();
        if (!s.startsWith("[") || !s.endsWith("]")) {
            throw new IllegalArgumentException("not a JSON array");
        }
        int i = 1;
        while (i < s.length() - 1) {
            char c = s.charAt(i);
            if (c != '"') {
                if (c != ',' && !Character.isWhitespace(c)) {
                    throw new IllegalArgumentException("not a string at " + i);
                }
                i++;
                continue;
            }
            StringBuilder item = new StringBuilder();
            for (i++; s.charAt(i) != '"'; i++) {
                c = s.charAt(i);
                if (c == '\\') {
                    c = s.charAt(++i);
                    if (c == 'u') {
                        item.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                        continue;
                    }
                    c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b'
                            : c == 'f' ? '\f' : c;
                }
                item.append(c);
            }
            items.add(item.toString());
            i++;
        }
        return items;
    }
}
