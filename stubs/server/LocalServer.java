// Stand-in for the app's own server (remote config, push registration, background images,
// text-version zips), which cannot be had: a small HTTP server on 127.0.0.1 serving files from a
// folder, on the port that the URL strings (res/values/strings.xml) name. Routes, as the code asks:
//   GET/POST /<path>           the file <root>/<path> (e.g. /<package>.json, /F/<code>.zip,
//                              /push/img/img_<id>.jpg); 404 when there is none
//   GET/POST /push/img/        {"img":"<id>,<id>,..."} listing <root>/push/img/img_<id>.jpg
//   POST     /push/api-user/   push registration: the JSON body is appended to
//                              <root>/push/registrations.jsonl; answers 200 with an empty body
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LocalServer {
    /** The port of the URL strings (server_url, ...): http://127.0.0.1:8765/ */
    private static final int PORT = 8765;
    private static final Pattern IMAGE = Pattern.compile("img_(\\d+)\\.jpg");

    private final File root;
    private HttpServer server;

    public LocalServer(File root) {
        this.root = root.getAbsoluteFile();
    }

    public synchronized LocalServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "local-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/push/api-user/") && exchange.getRequestMethod().equals("POST")) {
                register(body);
                send(exchange, 200, "application/json; charset=utf-8", new byte[0]);
            } else if (path.equals("/push/img/")) {
                send(exchange, 200, "application/json; charset=utf-8", imageList().getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(root, path).getCanonicalFile();
                if (!file.getPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
                    send(exchange, 404, "text/plain; charset=utf-8", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized void register(byte[] body) throws IOException {
        File log = new File(root, "push/registrations.jsonl");
        log.getParentFile().mkdirs();
        String line = new String(body, StandardCharsets.UTF_8).replace('\n', ' ').trim() + "\n";
        Files.write(log.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private String imageList() {
        List<Integer> ids = new ArrayList<>();
        File[] files = new File(root, "push/img").listFiles();
        if (files != null) {
            for (File f : files) {
                Matcher m = IMAGE.matcher(f.getName());
                if (m.matches()) ids.add(Integer.parseInt(m.group(1)));
            }
        }
        Collections.sort(ids);
        StringBuilder list = new StringBuilder();
        for (Integer id : ids) list.append(list.length() == 0 ? "" : ",").append(id);
        return "{\"img\":\"" + list + "\"}";
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".zip")) return "application/zip";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
