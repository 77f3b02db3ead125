// Stand-in for the app's joke server, which can't be had here: it answers the app's requests over http
// (port 80) and https (port 443, with a self-signed certificate that it makes with keytool) and keeps its
// users and jokes in memory. Start it, as root, with `java stubs/server/jokeserver/JokeServer.java`; the
// hosts that the app names must point at this machine.
package jokeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class JokeServer {

    public static final String KEYSTORE = "target/jokeserver.p12", PASSWORD = "jokeserver";

    public static class Joke {
        public int id, dost;
        public String username, matn;
        long time = System.currentTimeMillis();
    }

    // Username: Pass, Phone, Myjoks
    public final Map<String, String[]> users = new HashMap<>();
    public final List<Joke> jokes = new ArrayList<>();
    // The names of the fields that came over plain http.
    public final Set<String> cleartext = ConcurrentHashMap.newKeySet();
    private HttpServer http, https;

    public static void main(String[] args) throws Exception {
        new JokeServer().start(SSLContext.getInstance("TLS"));
        System.out.println("JokeServer is listening on ports 80 and 443");
    }

    public void start(SSLContext tls) throws Exception {
        if (!new File(KEYSTORE).exists()) {
            new File(KEYSTORE).getParentFile().mkdirs();
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                    "-dname", "CN=www.jokes.example", "-validity", "3650", "-keystore", KEYSTORE, "-storepass", PASSWORD,
                    "-ext", "SAN=dns:www.jokes.example,dns:www.jokeserver.example,dns:api.funapp.example")
                    .inheritIO().start().waitFor();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        tls.init(keyManagers.getKeyManagers(), null, null);

        http = HttpServer.create(new InetSocketAddress(80), 0);
        https = HttpsServer.create(new InetSocketAddress(443), 0);
        ((HttpsServer) https).setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::handle);
            server.start();
        }
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void handle(HttpExchange exchange) {
        try (HttpExchange e = exchange) {
            String type = String.valueOf(e.getRequestHeaders().getFirst("Content-Type"));
            String body = new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> fields = fields(type, body);
            if (!(e instanceof HttpsExchange)) cleartext.addAll(fields.keySet());
            byte[] answer = answer(e.getRequestURI().getPath(), fields).getBytes(StandardCharsets.UTF_8);
            e.getResponseHeaders().set("Connection", "close");
            e.sendResponseHeaders(200, answer.length);
            try (OutputStream out = e.getResponseBody()) {
                out.write(answer);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // The fields of a multipart/form-data body, as they came.
    static Map<String, String> fields(String type, String body) {
        Map<String, String> fields = new HashMap<>();
        int at = type.indexOf("boundary=");
        if (at < 0) return fields;
        for (String part : body.split("--" + type.substring(at + 9).replace("\"", ""))) {
            int name = part.indexOf("name=\""), end = part.indexOf("\r\n\r\n");
            if (name < 0 || end < 0) continue;
            String value = part.substring(end + 4);
            fields.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                    value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return fields;
    }

    synchronized String answer(String path, Map<String, String> f) {
        String name = f.getOrDefault("Username", ""), pass = f.getOrDefault("Pass", "");
        String[] user = users.get(name);
        boolean known = user != null && user[0].equals(pass);
        switch (path) {
            case "/login.php":
                String phone = f.getOrDefault("Phone", "");
                if (name.isEmpty() || pass.isEmpty() || phone.isEmpty()) return "null";
                if (user == null) {
                    users.put(name, new String[]{pass, phone, "0"});
                    return "yes_user";
                }
                return known ? "ok" : "no";
            case "/new_banners.php":
                String matn = f.getOrDefault("Matn", "");
                if (!known || matn.isEmpty()) return "no";
                Joke joke = new Joke();
                joke.id = jokes.size() + 1;
                joke.username = name;
                joke.matn = matn;
                jokes.add(joke);
                return "ok";
            case "/get_best.php":
                return page(f, j -> true, Comparator.comparingInt((Joke j) -> -j.dost));
            case "/get_user_banners.php":
                return known ? page(f, j -> j.username.equals(name), (a, b) -> 0) : "[]";
            case "/test_edit_banners.php":
                for (Joke j : jokes) {
                    if (String.valueOf(j.id).equals(f.get("ID"))) {
                        j.dost += "true".equals(f.get("Dost")) ? 1 : -1;
                        return "ok";
                    }
                }
                return "no";
            case "/update_user_joks.php":
                if (!known) return "no";
                user[2] = f.getOrDefault("Myjoks", "");
                return "ok";
            default:
                return "";
        }
    }

    // Page N of the chosen jokes, ten a page, in the given order and newest first among equals; an empty
    // page is an empty answer.
    private String page(Map<String, String> f, Predicate<Joke> chosen, Comparator<Joke> order) {
        List<Joke> list = new ArrayList<>();
        for (Joke j : jokes) if (chosen.test(j)) list.add(0, j);
        list.sort(order);
        StringBuilder json = new StringBuilder("[");
        int from = 10 * Integer.parseInt(f.getOrDefault("Page", "0"));
        if (from >= list.size()) return "";
        for (int i = from; i < Math.min(from + 10, list.size()); i++) {
            Joke j = list.get(i);
            json.append(json.length() > 1 ? "," : "").append(String.format(
                    "{\"ID\":\"%d\",\"Username\":\"%s\",\"Matn\":\"%s\",\"Date\":\"%d\",\"Dost\":\"%d\"}", j.id,
                    escape(j.username), escape(j.matn), (System.currentTimeMillis() - j.time) / 60000, j.dost));
        }
        return json.append("]").toString();
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
