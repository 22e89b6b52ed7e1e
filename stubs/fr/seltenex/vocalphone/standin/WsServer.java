/*
 * Stand-in for the dictation site's web service (V7 and V8), which can't be had: a small HTTP
 * server on a loopback port that serves a folder. Each sub-folder holding a Catalogue.xml is a
 * directory name; uploaded files are stored under <folder>/import/. It checks the Basic
 * credentials it was started with and answers 401 otherwise.
 *
 * V7: GET /getdirectories, GET /getcatalogue/<name>, POST /emettredictee (multipart), answering a
 * JSON string that holds {"resultStr": ...}.
 * V8: GET /getlist.php (one name a line), GET /getconfigxml.php?name=<name> (the catalogue in
 * quotes, its quotes and backslashes escaped, its lines kept), POST /upload.php (multipart),
 * answering Fini.
 *
 * Start: java -cp target/classes:<class path> fr.seltenex.vocalphone.standin.WsServer PORT FOLDER LOGIN PASSWORD
 */
package fr.seltenex.vocalphone.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WsServer {

    private static final String CATALOGUE = "Catalogue.xml";
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final HttpServer server;
    private final File folder;
    private final String authorization;
    private final ObjectMapper mapper = new ObjectMapper();

    public WsServer(int port, File folder, String login, String password) throws IOException {
        this.folder = folder;
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"site\"");
                reply(exchange, 401, "");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            if (path.equals("/getdirectories")) {
                reply(exchange, 200, envelope(directories()));
            } else if (path.startsWith("/getcatalogue/")) {
                String xml = catalogue(URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(14), "UTF-8"));
                if (xml == null) reply(exchange, 404, ""); else reply(exchange, 200, envelope(xml));
            } else if (path.equals("/getlist.php")) {
                reply(exchange, 200, String.join("\n", directories()));
            } else if (path.equals("/getconfigxml.php") && query != null && query.startsWith("name=")) {
                String xml = catalogue(URLDecoder.decode(query.substring(5), "UTF-8"));
                if (xml == null) reply(exchange, 404, ""); else reply(exchange, 200, "\"" + xml.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
            } else if (path.equals("/emettredictee") || path.equals("/upload.php")) {
                store(exchange);
                reply(exchange, 200, path.equals("/upload.php") ? "Fini" : envelope("Fini"));
            } else {
                reply(exchange, 404, "");
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, String.valueOf(e));
        }
    }

    /** V7's envelope: the JSON of {"resultStr": result}, itself sent as a JSON string. */
    private String envelope(Object result) throws IOException {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("resultStr", result);
        return mapper.writeValueAsString(mapper.writeValueAsString(response));
    }

    private List<String> directories() {
        List<String> names = new ArrayList<>();
        File[] dirs = folder.listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (new File(dir, CATALOGUE).isFile()) names.add(dir.getName());
            }
        }
        Collections.sort(names);
        return names;
    }

    private String catalogue(String name) throws IOException {
        File file = new File(new File(folder, name), CATALOGUE);
        if (name.contains("/") || name.contains("..") || !file.isFile()) return null;
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Stores each part of a multipart body under <folder>/import/, by its file name, up to the
     * closing delimiter (the boundary followed by "--"), as a multipart parser reads it.
     */
    private void store(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = readAll(exchange.getRequestBody());
        File dir = new File(folder, "import");
        dir.mkdirs();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int partStart = start + boundary.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') break;
            int next = indexOf(body, boundary, partStart);
            int end = next < 0 ? body.length : next;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headersEnd >= 0 && headersEnd < end) {
                Matcher name = FILENAME.matcher(new String(body, partStart, headersEnd - partStart, StandardCharsets.ISO_8859_1));
                if (name.find()) {
                    int contentStart = headersEnd + 4;
                    int contentEnd = Math.max(contentStart, end - 2); // the part ends with CRLF
                    Files.write(new File(dir, new File(name.group(1)).getName()).toPath(),
                            java.util.Arrays.copyOfRange(body, contentStart, contentEnd));
                }
            }
            start = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        WsServer server = new WsServer(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
        System.out.println("Web-service stand-in on 127.0.0.1:" + server.getPort() + ", serving " + args[1]);
    }
}
