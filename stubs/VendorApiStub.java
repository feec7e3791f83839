/*
 * Stand-in for the vendor's API, for trying the program on this machine (not the vendor's server).
 * Start: java stubs/VendorApiStub.java PORT [LATEST_VERSION], then run the program with
 * -Dworkbook.api=http://localhost:PORT. It answers the form POSTs of the program in the JSON shape
 * it reads ({"code":1,...}): the feedback address, the licence check (a code is always needed and
 * every code is refused), a browser login page that binds a nonce to a token for the account name
 * typed, the token poll and check, one ad with a link, and the latest version.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class VendorApiStub {
    private static final Map<String, String> TOKEN_BY_NONCE = new ConcurrentHashMap<>();
    private static final Map<String, String> ACCOUNT_BY_TOKEN = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        String latest = args.length > 1 ? args[1] : "V1.0.6";
        String base = "http://localhost:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/soft_desktop/get_feedback_url", ex ->
                json(ex, "{\"code\":1,\"url\":\"" + base.replace("/", "\\/") + "\\/feedback?soft_number=\"}"));
        server.createContext("/soft_desktop/check_auth_code", ex ->
                json(ex, "{\"code\":1,\"need_auth_code\":1,\"url\":\"" + base + "/auth?device_id="
                        + form(ex).getOrDefault("device_id", "") + "\"}"));
        server.createContext("/soft_desktop/verify_auth_code", ex -> json(ex, "{\"code\":1,\"valid\":0}"));
        server.createContext("/soft_desktop/login", VendorApiStub::login);
        server.createContext("/soft_desktop/poll_token", ex -> {
            String token = TOKEN_BY_NONCE.get(form(ex).getOrDefault("client_nonce", ""));
            json(ex, token == null ? "{\"code\":0}" : "{\"code\":1,\"token\":\"" + token + "\"}");
        });
        server.createContext("/soft_desktop/check_login", ex -> {
            String account = ACCOUNT_BY_TOKEN.get(form(ex).getOrDefault("token", ""));
            json(ex, account == null ? "{\"code\":0}" : "{\"code\":1,\"account_name\":\"" + account + "\"}");
        });
        server.createContext("/soft_desktop/get_adv", ex ->
                json(ex, "{\"code\":1,\"title\":\"示例广告：点击访问\",\"image\":\"\",\"link\":\"" + base + "/ad-landing\"}"));
        server.createContext("/soft_desktop/get_latest_version", ex ->
                json(ex, "{\"code\":1,\"version\":\"" + latest + "\",\"changelog\":\"1. 修复已知问题\\n2. 优化导出速度\","
                        + "\"download_url\":\"" + base + "/download/" + latest + "\"}"));
        server.createContext("/", ex -> html(ex, "<p>" + ex.getRequestURI() + "</p>"));
        server.start();
        System.out.println("VendorApiStub on " + base + " latest=" + latest);
    }

    /** GET shows the form; POST binds the nonce to a new token for the typed account name. */
    private static void login(HttpExchange ex) throws IOException {
        Map<String, String> params = form(ex);
        String nonce = params.getOrDefault("client_nonce", "");
        if ("POST".equals(ex.getRequestMethod()) && !params.getOrDefault("account", "").isBlank()) {
            String token = UUID.randomUUID().toString();
            ACCOUNT_BY_TOKEN.put(token, params.get("account"));
            TOKEN_BY_NONCE.put(nonce, token);
            html(ex, "<p>登录成功，请回到程序。</p>");
            return;
        }
        html(ex, "<form method='post'><input type='hidden' name='client_nonce' value='" + nonce + "'>"
                + "账号：<input name='account'><button>登录</button></form>");
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        String raw = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> out = new HashMap<>();
        for (String pair : (raw + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        send(ex, "application/json; charset=utf-8", body);
    }

    private static void html(HttpExchange ex, String body) throws IOException {
        send(ex, "text/html; charset=utf-8", "<!doctype html><meta charset='utf-8'>" + body);
    }

    private static void send(HttpExchange ex, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
