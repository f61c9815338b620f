/*
 * Stand-in for the song server and the image servers, which can't be had here. It answers the
 * song download (POST /sysmusic/android/song_book.php with the form fields c and hash) over HTTPS
 * on port 443 with the sheets of category c from stubs/catalogue.xml, and serves the thumbnails
 * in stubs/images over HTTP on port 80 at /sysmusic/<file>; anything else gets a 404.
 * stubs/hosts points the servers' names at this machine, and stubs/truststore.p12 trusts its
 * self-signed certificate. Run it from the project's folder: java stubs/server/songserver/SongServer.java
 */
package songserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * start() loads keystore.p12 with a fixed password into a TLS context and binds both servers to
 * the loopback address only, and the synchronized started flag lets stop() and start() alternate.
 * songs() keeps the last c field, so with no c the category is empty and only sheets whose
 * category_id is empty or absent stay. It parses the catalogue afresh on each request and removes
 * sheets from the end, since the live NodeList shrinks. thumbnails() refuses names containing a
 * slash. answer() sends length -1 for an empty body.
 */
public class SongServer {

    private static final Path STUBS = Paths.get("stubs");
    private static final char[] PASSWORD = "songbook".toCharArray();
    private static boolean started;
    private static HttpsServer https;
    private static HttpServer http;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Song server stand-in: https on 443, http on 80");
    }

    /** Starts both servers once; later calls find them running. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(STUBS.resolve("keystore.p12").toFile())) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", SongServer::songs);
        https.start();

        http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        http.createContext("/", SongServer::thumbnails);
        http.start();
        started = true;
    }

    /** Stops both servers, as when the servers can't be reached; start() runs them again. */
    public static synchronized void stop() {
        if (started) {
            https.stop(0);
            http.stop(0);
            started = false;
        }
    }

    private static void songs(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())
                || !"/sysmusic/android/song_book.php".equals(exchange.getRequestURI().getPath())) {
            answer(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String category = "";
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : form.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2 && pair[0].equals("c")) {
                category = URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
            }
        }
        try {
            Document catalogue = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(STUBS.resolve("catalogue.xml").toFile());
            NodeList sheets = catalogue.getElementsByTagName("sheet");
            for (int i = sheets.getLength() - 1; i >= 0; i--) {
                Element sheet = (Element) sheets.item(i);
                if (!sheet.getAttribute("category_id").equals(category)) {
                    sheet.getParentNode().removeChild(sheet);
                }
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer()
                    .transform(new DOMSource(catalogue), new StreamResult(body));
            answer(exchange, 200, "text/xml; charset=UTF-8", body.toByteArray());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void thumbnails(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.startsWith("/sysmusic/") ? path.substring("/sysmusic/".length()) : "";
        Path file = STUBS.resolve("images").resolve(name);
        if (name.isEmpty() || name.contains("/") || !Files.isRegularFile(file)) {
            answer(exchange, 404, "text/plain", new byte[0]);
        } else {
            answer(exchange, 200, "image/png", Files.readAllBytes(file));
        }
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
