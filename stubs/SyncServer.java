/*
 * Stand-in for the sync server that Sync posts to (its own host can't be reached here): a JDK
 * HttpServer on 127.0.0.1 that keeps spaces in memory. register makes a space with a 6-digit code
 * and a secret, join answers the space of a code, ping names the 13 columns it keeps (so fn and
 * cy are sent), pull answers a space's items and push stores the items sent, as sent, by id.
 * Run: java stubs/SyncServer.java 8081
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyncServer {
    /** One type letter per column kept: space, id, t, n, at, d, e, del, u, st, fl, fn, cy. */
    static final String BIND = "sissiiiiissss";
    static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*(-?\\d+)");

    final Map<String, String> secrets = new HashMap<>();              // code → secret
    final Map<String, Map<Long, String>> spaces = new HashMap<>();    // secret → id → item
    final SecureRandom rnd = new SecureRandom();

    public static HttpServer start(int port) throws Exception {
        SyncServer s = new SyncServer();
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        h.createContext("/", x -> {
            Map<String, String> f = new HashMap<>();
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String kv : body.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) f.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
            byte[] out;
            synchronized (s) { out = s.answer(f).getBytes(StandardCharsets.UTF_8); }
            x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            x.sendResponseHeaders(200, out.length);
            try (OutputStream os = x.getResponseBody()) { os.write(out); }
        });
        h.start();
        return h;
    }

    String answer(Map<String, String> f) {
        String a = f.getOrDefault("action", "");
        if (a.equals("ping")) return "{\"ok\":true,\"bind\":\"" + BIND + "\"}";
        if (a.equals("register")) {
            if (f.getOrDefault("token", "").isEmpty()) return fail("缺少 token");
            String code;
            do { code = String.valueOf(100000 + rnd.nextInt(900000)); } while (secrets.containsKey(code));
            String secret = Long.toHexString(rnd.nextLong()) + Long.toHexString(rnd.nextLong());
            secrets.put(code, secret);
            spaces.put(secret, new LinkedHashMap<>());
            return space(code, secret);
        }
        if (a.equals("join")) {
            String code = f.getOrDefault("code", "").trim();
            return secrets.containsKey(code) ? space(code, secrets.get(code)) : fail("同步码不存在");
        }
        Map<Long, String> items = spaces.get(f.getOrDefault("space", ""));
        if (items == null) return fail("同步空间不存在");
        if (a.equals("pull")) return "{\"ok\":true,\"items\":[" + String.join(",", items.values()) + "]}";
        if (!a.equals("push")) return fail("未知操作");
        String data = f.getOrDefault("data", "");
        int i = data.indexOf('[');
        if (i < 0) return fail("data 里没有 items");
        // Items are flat objects: each runs from a '{' to the next '}' outside a string.
        boolean str = false;
        for (int start = -1; i < data.length(); i++) {
            char ch = data.charAt(i);
            if (str) { if (ch == '\\') i++; else if (ch == '"') str = false; }
            else if (ch == '"') str = true;
            else if (ch == '{') start = i;
            else if (ch == '}' && start >= 0) {
                String o = data.substring(start, i + 1);
                Matcher m = ID.matcher(o);
                if (m.find()) items.put(Long.parseLong(m.group(1)), o);
                start = -1;
            }
        }
        return "{\"ok\":true}";
    }

    static String space(String code, String secret) {
        return "{\"ok\":true,\"code\":\"" + code + "\",\"secret\":\"" + secret + "\"}";
    }

    static String fail(String why) {
        return "{\"ok\":false,\"error\":\"" + why + "\"}";
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
        System.out.println("sync stand-in on http://127.0.0.1:" + args[0] + "/");
    }
}
