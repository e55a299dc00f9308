// Stand-in for the suite's registration, login and horoscope server, which can't be had here.
// It plays the manifest's addresses Reg, Login and Sign on localhost:18080 and keeps its users in memory.
// Start it from the project: java stubs/HoroscopeServer.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HoroscopeServer {
    static final Map<String, String> passwords = new HashMap<>();
    static final Set<String> mobileNumbers = new HashSet<>();
    static final Set<String> sessions = new HashSet<>();
    static final Map<String, String> horoscopes = new HashMap<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of("stubs", "horoscopes.txt"))) {
            int eq = line.indexOf('=');
            if (eq > 0) horoscopes.put(line.substring(0, eq), line.substring(eq + 1));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
        server.createContext("/reg", exchange -> handle(exchange, HoroscopeServer::register));
        server.createContext("/login", exchange -> handle(exchange, HoroscopeServer::login));
        server.createContext("/sign", exchange -> handle(exchange, HoroscopeServer::sign));
        server.start();
        System.out.println("stand-in server on http://localhost:18080");
    }

    interface Handler { void answer(HttpExchange exchange, Map<String, String> form) throws IOException; }

    /** Takes POSTed form data only; the GET probes of RedirectingConnector get 405. */
    static synchronized void handle(HttpExchange exchange, Handler handler) throws IOException {
        try (exchange) {
            if (!exchange.getRequestMethod().equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            handler.answer(exchange, form);
        }
    }

    static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    static String token(int length) {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) token.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
        return token.toString();
    }

    static void register(HttpExchange exchange, Map<String, String> form) throws IOException {
        String username = form.getOrDefault("username", ""), mobile = form.getOrDefault("mobileNumber", "");
        if (passwords.containsKey(username)) {
            send(exchange, 200, "userExists");
        } else if (mobileNumbers.contains(mobile)) {
            send(exchange, 200, "numberExists");
        } else {
            String password = token(8);
            passwords.put(username, password);
            mobileNumbers.add(mobile);
            send(exchange, 200, password);
        }
    }

    static void login(HttpExchange exchange, Map<String, String> form) throws IOException {
        String password = passwords.get(form.getOrDefault("username", ""));
        if (password != null && password.equals(form.get("password"))) {
            String session = token(16);
            sessions.add(session);
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
            send(exchange, 200, "true");
        } else {
            send(exchange, 200, "false");
        }
    }

    static void sign(HttpExchange exchange, Map<String, String> form) throws IOException {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String text = horoscopes.get(form.getOrDefault("sign", ""));
        if (cookie == null || !sessions.contains(cookie.replaceFirst("^.*session=", "").replaceFirst(";.*$", ""))) {
            send(exchange, 401, "not logged in");
        } else if (text == null) {
            send(exchange, 404, "unknown sign");
        } else {
            send(exchange, 200, text);
        }
    }
}
