/*
 * Runs HttpRequestFactory against a local HTTPS server with a self-signed certificate. It checks
 * the path, query and header each request carries, the decoded response body and the logged URL.
 * One SSLContext from selfSigned serves as both the server's key material and the client's trust.
 * It replaces the process-wide HttpsURLConnection defaults, which are restored in finally.
 */
package net.rentarex;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HttpGetRequestTest {
    private static SSLContext selfSigned() throws Exception {
        var store = Files.createTempDirectory("https").resolve("ks.p12").toFile();
        var keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-keystore", store.getPath(), "-storepass", "secret").redirectErrorStream(true).start();
        // Draining the merged output before waitFor keeps keytool from stalling on a full pipe;
        // exit code 0 means the store was written.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        var ks = KeyStore.getInstance(store, "secret".toCharArray());
        var kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(ks, "secret".toCharArray());
        var tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(ks);
        var ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ssl;
    }

    @Test
    public void executeSendsGetsWithTheQueryAndHeader() throws Exception {
        SSLContext ssl = selfSigned();
        // The handler runs on a server thread, so a thread-safe list collects what it sees.
        List<String> seen = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, read back through getAddress.
        var server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Records the raw path, the raw query and the X-Key header for each request; a missing
        // part shows as "null". The body contains a non-ASCII letter to check UTF-8 decoding.
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestURI().getRawPath() + " " + exchange.getRequestURI().getRawQuery()
                    + " " + exchange.getRequestHeaders().getFirst("X-Key"));
            byte[] body = "héllo".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        var oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        var oldVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        // Accepts only the literal address, which is the host used in every request here.
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> host.equals("127.0.0.1"));
        try {
            String base = "https://127.0.0.1:" + server.getAddress().getPort();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("q", "a b&é");
            // A null value is sent with an empty value, appearing as "n=".
            params.put("n", null);
            var response = new HttpRequestFactory().create(base + "/a", params).addHeader("X-Key", "k").execute();
            assertEquals(200, response.getCode());
            assertEquals("héllo", response.getBody());
            // The value is form-encoded in UTF-8: the space becomes +, & becomes %26 and é becomes
            // %C3%A9, so it stays one parameter.
            assertEquals("GET Request URL: " + base + "/a?q=a+b%26%C3%A9&n=", ShadowLog.getLogsForTag("Goat").get(0).msg);

            // When the URL already has a query, parameters are appended after one "&", and a
            // trailing "&" is not doubled. An empty map adds no query, so /d's raw query is null.
            new HttpRequestFactory().create(base + "/b?x=1", Map.of("k", "v")).execute();
            new HttpRequestFactory().create(base + "/c?x=1&", Map.of("k", "v")).execute();
            new HttpRequestFactory().create(base + "/d", Map.of()).execute();
            assertEquals(List.of("/a q=a+b%26%C3%A9&n= k", "/b x=1&k=v null", "/c x=1&k=v null", "/d null null"), seen);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
            HttpsURLConnection.setDefaultHostnameVerifier(oldVerifier);
            server.stop(0);
        }
    }
}
