// Stand-in for the TapTip backend (the app's *.co HTTP API and its image host), answering on
// 127.0.0.1 only. Point the app at it with the system property taptip.server = baseUrl(). The
// endpoints' logic and storage live in Backend; this class does HTTP: form parameters from the
// query string and the x-www-form-urlencoded body (first value of a key wins, query first), the
// JSON envelope, uploaded images and the licence page.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TapTipServer {

    private final HttpServer http;
    private final Backend backend = new Backend(loadConfig());
    /** Uploaded images by uri ("<dir><n>-<name>"). */
    private final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();
    private final AtomicInteger imageSeq = new AtomicInteger();

    /** Binds 127.0.0.1:port (0 picks a free port); start() begins serving. */
    public TapTipServer(int port) {
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The last captcha "sent" to phone (the stand-in's SMS is its log), or null. */
    public static String captchaFor(String phone) {
        return Backend.LAST_CAPTCHA.get(phone);
    }

    /** Runs the server alone: java server.TapTipServer [port], port 8089 by default. */
    public static void main(String[] args) {
        TapTipServer server = new TapTipServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        server.start();
        System.out.println("[server] listening on " + server.baseUrl());
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body = readAll(exchange.getRequestBody());
        if (path.equals("images/upload") && "POST".equals(exchange.getRequestMethod())) {
            Map<String, String> p = params(exchange.getRequestURI().getRawQuery(), "");
            String dir = p.containsKey("dir") ? p.get("dir").replaceFirst("^/+", "") : "";
            String uri = dir + imageSeq.incrementAndGet() + "-" + p.get("name");
            images.put(uri, body);
            JSONObject data = new JSONObject();
            data.put("uri", uri);
            JSONObject r = new JSONObject(true);
            r.put("status", Backend.OK);
            r.put("msg", "");
            r.put("data", data);
            r.put("extra", new JSONObject());
            send(exchange, 200, "application/json;charset=UTF-8", toBytes(r));
        } else if (path.startsWith("images/") && images.containsKey(path.substring(7))) {
            send(exchange, 200, imageType(path), images.get(path.substring(7)));
        } else if (path.equals("use_licence.html")) {
            send(exchange, 200, "text/html;charset=UTF-8", ("<html><head><meta charset=\"utf-8\"><title>TapTip</title></head>"
                    + "<body><h3>TapTip</h3><p>This page is served by the TapTip backend stand-in (stubs/server); "
                    + "the real terms of use are not part of it.</p></body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith(".co")) {
            Map<String, String> p = params(exchange.getRequestURI().getRawQuery(), new String(body, StandardCharsets.UTF_8));
            JSONObject r;
            try {
                r = backend.call(path, p);
            } catch (Exception e) {
                e.printStackTrace();
                r = new JSONObject(true);
                r.put("status", "SYSTEM_ERROR");
                r.put("msg", "服务器错误: " + e);
                r.put("data", null);
                r.put("extra", new JSONObject());
            }
            if (r == null) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            System.out.println("[server] " + exchange.getRequestMethod() + " /" + path + " -> " + r.getString("status")
                    + ("".equals(r.getString("msg")) ? "" : " " + r.getString("msg")));
            send(exchange, 200, "application/json;charset=UTF-8", toBytes(r));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Query string then form body; the first value of a key wins. */
    private static Map<String, String> params(String rawQuery, String form) throws IOException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        for (String part : ((rawQuery == null ? "" : rawQuery) + "&" + form).split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), "UTF-8");
            if (!p.containsKey(key)) {
                p.put(key, eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return p;
    }

    private static String imageType(String path) {
        String name = path.toLowerCase();
        if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".gif")) {
            return "image/gif";
        } else if (name.endsWith(".webp")) {
            return "image/webp";
        } else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        return "application/octet-stream";
    }

    private static byte[] toBytes(JSONObject r) {
        return JSON.toJSONString(r, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Countries with their cities and schools, for common/config.co. */
    private static JSONObject loadConfig() {
        try {
            InputStream in = TapTipServer.class.getResourceAsStream("config.json");
            return JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
