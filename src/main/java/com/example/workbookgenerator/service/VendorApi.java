/*
 * The vendor API that feedback, licence check, sign-in, ads and updates talk to. Every address is
 * built from one base, the system property workbook.api (default https://api.vendor.example), so a
 * run can point the program at the stand-in server of stubs/. Requests are form-encoded POSTs and
 * replies are small flat JSON objects such as {"code":1,"url":"..."}; field reads one value.
 */
package com.example.workbookgenerator.service;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

public final class VendorApi {
    public static final String DEFAULT_BASE = "https://api.vendor.example";

    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    private VendorApi() {
    }

    public static String base() {
        String base = System.getProperty("workbook.api");
        if (base == null || base.isBlank()) {
            base = DEFAULT_BASE;
        }
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    public static String url(String path) {
        return base() + path;
    }

    /** Key and value pairs, in order: form("a", "1", "b", "2"). */
    public static Map<String, String> form(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
        }
        return map;
    }

    /** Posts the form and returns the body of a 200 reply; any other status throws. */
    public static String post(String path, Map<String, String> params) throws IOException, InterruptedException {
        StringJoiner body = new StringJoiner("&");
        params.forEach((k, v) -> body.add(URLEncoder.encode(k, StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(v, StandardCharsets.UTF_8)));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url(path)))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() != 200) {
            throw new IOException("服务器返回 HTTP " + response.statusCode() + "：" + path);
        }
        return response.body();
    }

    public static boolean isOk(String body) {
        return "1".equals(field(body, "code"));
    }

    /**
     * The value of a top-level key as text: a string is unescaped, a number, true or false is
     * returned as written, null and a missing key give null.
     */
    public static String field(String json, String key) {
        if (json == null) {
            return null;
        }
        String marker = "\"" + key + "\"";
        int at = json.indexOf(marker);
        if (at < 0) {
            return null;
        }
        int i = json.indexOf(':', at + marker.length());
        if (i < 0) {
            return null;
        }
        i++;
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) {
            i++;
        }
        if (i >= json.length()) {
            return null;
        }
        if (json.charAt(i) != '"') {
            int end = i;
            while (end < json.length() && ",}] \r\n\t".indexOf(json.charAt(end)) < 0) {
                end++;
            }
            String raw = json.substring(i, end);
            return "null".equals(raw) ? null : raw;
        }
        StringBuilder sb = new StringBuilder();
        for (int j = i + 1; j < json.length(); j++) {
            char c = json.charAt(j);
            if (c == '"') {
                return sb.toString();
            }
            if (c == '\\' && j + 1 < json.length()) {
                char e = json.charAt(++j);
                switch (e) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case 'u' -> {
                        sb.append((char) Integer.parseInt(json.substring(j + 1, j + 5), 16));
                        j += 4;
                    }
                    default -> sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
        return null;
    }
}
