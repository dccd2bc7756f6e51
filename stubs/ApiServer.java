/*
 * Stand-in for the web API that the app reports to, which can't be had here: a small working
 * replacement with only the routes that ApiService calls. Run: java stubs/ApiServer.java PORT
 * (accounts from stubs/accounts.txt). It prints one line for every request that it answers.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {

    private record Account(String id, String email, String password, String role) {}

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private final List<String> events = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path accountsFile = Path.of(args.length > 1 ? args[1] : "stubs/accounts.txt");
        ApiServer api = new ApiServer();
        for (String line : Files.readAllLines(accountsFile)) {
            String[] f = line.trim().split(",");
            if (f.length == 3 && !line.startsWith("#")) {
                String id = UUID.nameUUIDFromBytes(f[0].getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").substring(0, 24);
                api.accounts.put(f[0], new Account(id, f[0], f[1], f[2]));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", api::handle);
        server.start();
        System.out.println("API replacement on http://127.0.0.1:" + port + "/ with " + api.accounts.size() + " accounts");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String sessionId = sessionId(exchange);
        Account user = sessionId == null ? null : sessions.get(sessionId);
        String[] parts = path.substring(1).split("/", -1);
        int status;
        String answer = "";
        if (path.equals("/")) {
            if (!method.equals("POST")) {
                status = 405;
            } else {
                Map<String, String> form = form(body);
                Account account = accounts.get(form.get("email"));
                if (account != null && account.password().equals(form.get("password"))) {
                    String newSession = UUID.randomUUID().toString();
                    sessions.put(newSession, account);
                    user = account;
                    exchange.getResponseHeaders().add("Set-Cookie", "session=" + newSession + "; Path=/; HttpOnly");
                    status = 200;
                    answer = "{\"_id\":\"" + account.id() + "\",\"email\":\"" + account.email()
                            + "\",\"role\":\"" + account.role() + "\",\"active\":true}";
                } else {
                    status = 401;
                }
                body = body.replaceAll("password=[^&]*", "password=***");
            }
        } else if (path.equals("/user/logout")) {
            status = method.equals("GET") ? 200 : 405;
            if (status == 200 && sessionId != null) {
                sessions.remove(sessionId);
            }
        } else if ((parts.length == 3 && parts[0].equals("encounter") && !parts[1].isEmpty() && !parts[2].isEmpty())
                || path.equals("/tether")) {
            if (!method.equals("POST")) {
                status = 405;
            } else if (user == null) {
                status = 401;
            } else if (!body.trim().startsWith("{")) {
                status = 400;
            } else {
                synchronized (events) {
                    events.add(path + " " + body);
                    answer = "{\"kept\":" + events.size() + "}";
                }
                status = 200;
            }
        } else {
            status = 404;
        }
        System.out.printf("%s %s auth=%s session=%s body=%s -> %d%n", method, path,
                exchange.getRequestHeaders().getFirst("Authorization"), user == null ? "-" : user.email(), body, status);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String sessionId(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("session")) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
