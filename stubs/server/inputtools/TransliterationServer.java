/*
 * Stand-in for the transliteration server of Google Input Tools, which MainActivity's
 * English-to-native keyboard asks (https://www.google.com/inputtools/request) and which can't be
 * reached here. It answers the same GET request (ime=transliteration_en_<lang>, text=<word>) in
 * the shape the app reads, the first suggestion at [1][0][1][0], computing the native word with
 * ICU4J's Latin-to-script transliterators. The system property "notesin.inputtools.url" points the
 * app at it. An unknown language is answered with a failure and no suggestion.
 */
package inputtools;

import com.ibm.icu.text.Transliterator;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class TransliterationServer {
    private static final Map<String, String> SCRIPTS = new HashMap<>();

    static {
        SCRIPTS.put("hi", "Latin-Devanagari");
        SCRIPTS.put("mr", "Latin-Devanagari");
        SCRIPTS.put("te", "Latin-Telugu");
        SCRIPTS.put("ta", "Latin-Tamil");
        SCRIPTS.put("bn", "Latin-Bengali");
        SCRIPTS.put("gu", "Latin-Gujarati");
        SCRIPTS.put("kn", "Latin-Kannada");
        SCRIPTS.put("ml", "Latin-Malayalam");
    }

    /** Starts the server on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/inputtools/request", exchange -> {
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
            String ime = query.getOrDefault("ime", ""), text = query.getOrDefault("text", "");
            String script = SCRIPTS.get(ime.replace("transliteration_en_", ""));
            // Only the ime and text parameters are read, and every reply carries exactly one
            // suggestion computed by fixed ICU rules, while the Google Input Tools service returns
            // a list of ranked candidates for the word.
            String answer = script == null ? new JSONArray().put("FAILED_TO_PROCESS").toString()
                    : new JSONArray().put("SUCCESS").put(new JSONArray().put(new JSONArray().put(text)
                            .put(new JSONArray().put(Transliterator.getInstance(script).transliterate(text))))).toString();
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Transliteration server at http://127.0.0.1:" + server.getAddress().getPort() + "/inputtools/request");
    }
}
