// Stand-in for the parent's server (it commands the phone, so it is not rebuilt here).
// Serves POST /api/check on this machine's loopback and answers each check with a decision
// computed from the posted steps and the rules file, which it reads anew for every request:
//   key=…  target=5000  parent_lock=false  allow=pkg.a,pkg.b  off_secret=…
// An unknown key gets 403. Each check's posted fields are printed and kept in `checks`.
// Run: java stubs/server/ParentServer.java PORT RULES.properties
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParentServer {
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)");

    private final HttpServer http;
    private final String rulesFile;
    /** The posted fields of each check received, oldest first. */
    public final List<Map<String, String>> checks = Collections.synchronizedList(new ArrayList<>());

    public ParentServer(int port, String rulesFile) throws IOException {
        this.rulesFile = rulesFile;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/check", ex -> {
            byte[] in = ex.getRequestBody().readAllBytes();
            int status = 405;
            String out = "";
            if ("POST".equals(ex.getRequestMethod())) {
                Map<String, String> f = fields(new String(in, StandardCharsets.UTF_8));
                checks.add(f);
                System.out.println("check " + f);
                Properties rules = new Properties();
                try (FileReader r = new FileReader(rulesFile, StandardCharsets.UTF_8)) { rules.load(r); }
                status = rules.getProperty("key", "").equals(f.get("key")) ? 200 : 403;
                if (status == 200) out = decide(rules, Integer.parseInt(f.getOrDefault("steps", "0")));
            }
            byte[] b = out.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        });
    }

    public ParentServer start() { http.start(); return this; }
    public void stop() { http.stop(0); }
    public String base() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    static Map<String, String> fields(String json) {
        Map<String, String> f = new LinkedHashMap<>();
        Matcher m = FIELD.matcher(json);
        while (m.find()) f.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
        return f;
    }

    static String decide(Properties rules, int steps) {
        int target = Integer.parseInt(rules.getProperty("target", "0").trim());
        boolean parentLock = Boolean.parseBoolean(rules.getProperty("parent_lock", "false").trim());
        boolean locked = parentLock || steps < target;
        String msg = parentLock ? "🔒 Vanem lukustas telefoni. Avab vanem."
                : locked ? "Veel " + (target - steps) + " sammu, siis avaneb telefon (täna " + steps + " / siht " + target + ")."
                : "Kõik reeglid täidetud — head kasutamist!";
        StringBuilder allow = new StringBuilder();
        for (String p : rules.getProperty("allow", "").split(","))
            if (!p.isBlank()) allow.append(allow.length() == 0 ? "\"" : ",\"").append(p.trim()).append('"');
        return "{\"day\":\"" + LocalDate.now() + "\",\"steps\":" + steps + ",\"target\":" + target
                + ",\"locked\":" + locked + ",\"parent_lock\":" + parentLock
                + ",\"reason\":" + (parentLock ? "\"parent_lock\"" : locked ? "\"steps\"" : "null")
                + ",\"msg\":\"" + msg + "\",\"allow\":[" + allow + "]"
                + ",\"off_secret\":\"" + rules.getProperty("off_secret", "") + "\"}";
    }

    public static void main(String[] args) throws IOException {
        ParentServer s = new ParentServer(Integer.parseInt(args[0]), args[1]).start();
        System.out.println("parent server at " + s.base() + ", rules " + args[1]);
    }
}
