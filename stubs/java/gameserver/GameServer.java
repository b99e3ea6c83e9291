package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game's servers (every host the SDK's code calls): one small HTTP and HTTPS
 * server on this machine's loopback, for tests and the start. It is not a copy of those servers:
 * each endpoint answers from the request it gets (echoes, checks, state kept while it runs).
 *
 * <p>How the code reaches it: {@link #start()} picks a free address 127.0.0.N (so several JVMs can
 * run at once), binds ports 80 and 443 there (443 with a self-signed certificate made at start and
 * added to the JVM's trust store), and writes the hosts file that the JVM reads for every name
 * lookup (-Djdk.net.hosts.file=FILE), mapping each host name of {@link #HOSTS} and of the routes to
 * that address. A name the file lacks does not resolve. JVM flags: -Djdk.net.hosts.file=FILE (one
 * file per JVM), -Djava.security.properties=stubs/gameserver.security (no caching of name lookups)
 * and, under Robolectric, -Drobolectric.conscryptMode=OFF (Conscrypt ignores the trust store).
 * Binding ports 80/443 needs root or net.ipv4.ip_unprivileged_port_start &lt;= 80.
 *
 * <p>How to add endpoints: write a class in this package whose name ends in {@code Endpoints}, with
 * a public no-argument constructor; the server finds it by that name when it starts (no line to
 * add here). One object of it lives while the server runs, so its fields keep the state.
 * <pre>
 * public class LoginEndpoints implements GameServer.Endpoints {
 *     private final Map&lt;String, String&gt; tokens = new ConcurrentHashMap&lt;&gt;();
 *
 *     public void register(GameServer.Routes routes) {
 *         routes.on("/openapiv2/oauth.html", request -&gt; ...);                     // any host
 *         routes.on("m.api.example", "/openapiv2/oauth-out.html", request -&gt; ...); // one host
 *     }
 * }
 * </pre>
 * A handler returns {@link Reply#json(int, Object)} (a JSONObject or a String), {@link Reply#text}
 * or {@link Reply#bytes}; what it throws is answered as HTTP 500. A host name the code calls that is
 * missing from {@link #HOSTS}: add it there, or name it in a route. Endpoints use only the JDK and
 * org.json: the server runs in the JVM's own class loader, outside Robolectric's sandbox, and is
 * shared by all the tests of the JVM.
 */
public final class GameServer {

    /**
     * Host names the SDK's code calls; the hosts named by routes are added to these.
     */
    static final String[] HOSTS = {
            "api.acme.example", "apps.acme.example", "stats.acme.example", "login.acme.example",
            "ext-sdk.acme-backup.example", "ext-fcm.acme-backup.example", "ext-stats.acme-backup.example",
            "ext-login.acme.example", "api.example", "api.sdk.example", "apps.game-platform.example",
            "game.example", "gateway.example", "m.api.example", "m.gameapi.example", "m.gamehub-api.example",
            "m.openapi.example", "m.sdk-api.example", "m.sdkapi.example", "m.vendor-api.example",
            "my.gameportal.example", "pay.vendor.example", "sdk-tj.img.example", "service.vendor-api.example",
            "www.sdk.example", "m.4399api.com", "lct-m.4399api.com", "ot-m.4399api.com", "ext-sdk.4399api2.com",
    };

    /**
     * The address chosen by the first start in this JVM, kept for later starts: name lookups may
     * be cached by the JVM.
     */
    private static final String ADDRESS_PROPERTY = "gameserver.address";
    private static final String PASSWORD = "changeit";

    /**
     * A set of endpoints, found by its class name (ending in "Endpoints").
     */
    public interface Endpoints {
        void register(Routes routes);
    }

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    /**
     * Paths and their handlers; a route for one host wins over a route for any host.
     */
    public static final class Routes {
        private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
        private final Set<String> hosts = new TreeSet<>();

        public Routes on(String path, Handler handler) {
            handlers.put(path, handler);
            return this;
        }

        public Routes on(String host, String path, Handler handler) {
            hosts.add(host);
            handlers.put(host + path, handler);
            return this;
        }

        Handler find(String host, String path) {
            Handler handler = handlers.get(host + path);
            return handler != null ? handler : handlers.get(path);
        }
    }

    /**
     * A request as it arrived: query and form params decoded, header names in lower case.
     */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> form;
        public final Map<String, String> headers;
        public final byte[] body;

        Request(String method, String host, String path, Map<String, String> query,
                Map<String, String> form, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.form = form;
            this.headers = headers;
            this.body = body;
        }

        /**
         * A form param, else a query param of that name; null when neither is given.
         */
        public String param(String name) {
            String value = form.get(name);
            return value != null ? value : query.get(name);
        }

        /**
         * The query and form params in one map (form params win).
         */
        public Map<String, String> params() {
            Map<String, String> all = new LinkedHashMap<>(query);
            all.putAll(form);
            return all;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        public String bodyString() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    public static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
        int paceBytes;
        long paceMillis;

        private Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(int status, Object json) {
            return bytes(status, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply json(Object json) {
            return json(200, json);
        }

        public static Reply text(int status, String text) {
            return bytes(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply bytes(int status, String contentType, byte[] body) {
            return new Reply(status, contentType, body);
        }

        /**
         * Sends the body in pieces of {@code bytes} with a pause of {@code millis} after each, as
         * a slow network would.
         */
        public Reply paced(int bytes, long millis) {
            paceBytes = bytes;
            paceMillis = millis;
            return this;
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private static HttpServer http;
    private static HttpsServer https;
    private static ExecutorService workers;
    private static String address;
    private static Routes routes;
    private static final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());

    private GameServer() {
    }

    /**
     * Starts the server once per JVM (later calls return at once).
     *
     * @return the base URL of the server's address, "http://127.0.0.N"
     */
    public static synchronized String start() {
        if (GameServer.class.getClassLoader() != ClassLoader.getSystemClassLoader() && jvmCopy() != null) {
            return (String) callJvmCopy("start", new Class<?>[0]);
        }
        if (http != null) {
            return "http://" + address;
        }
        try {
            return doStart();
        } catch (IOException | java.security.GeneralSecurityException | ReflectiveOperationException e) {
            stop();
            throw new IllegalStateException("game server stand-in: " + e, e);
        }
    }

    public static synchronized void stop() {
        if (GameServer.class.getClassLoader() != ClassLoader.getSystemClassLoader() && jvmCopy() != null) {
            callJvmCopy("stop", new Class<?>[0]);
            return;
        }
        if (http != null) {
            http.stop(0);
        }
        if (https != null) {
            https.stop(0);
        }
        if (workers != null) {
            workers.shutdownNow();
        }
        http = null;
        https = null;
        workers = null;
        received.clear();
    }

    /**
     * The params (query and form) of each request the server got for this path, oldest first.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> received(String path) {
        if (GameServer.class.getClassLoader() != ClassLoader.getSystemClassLoader() && jvmCopy() != null) {
            return (List<Map<String, String>>) callJvmCopy("received", new Class<?>[]{String.class}, path);
        }
        List<Map<String, String>> list = new ArrayList<>();
        synchronized (received) {
            for (Request request : received) {
                if (request.path.equals(path)) {
                    list.add(request.params());
                }
            }
        }
        return list;
    }

    /**
     * Runs it from a shell: prints the address and serves until the process ends.
     */
    public static void main(String[] args) throws InterruptedException {
        System.out.println("game server stand-in on " + start() + ", hosts file "
                + System.getProperty("jdk.net.hosts.file"));
        Thread.currentThread().join();
    }

    private static String doStart() throws IOException, java.security.GeneralSecurityException,
            ReflectiveOperationException {
        if (Security.getProviders()[0].getName().equals("Conscrypt")) {
            throw new IllegalStateException("Conscrypt is the first security provider: it ignores the trust store,"
                    + " run the JVM with -Drobolectric.conscryptMode=OFF");
        }
        Routes found = new Routes();
        for (String name : endpointClasses()) {
            Class<?> type = Class.forName(GameServer.class.getPackage().getName() + "." + name);
            if (Endpoints.class.isAssignableFrom(type)) {
                ((Endpoints) type.getConstructor().newInstance()).register(found);
            }
        }
        routes = found;
        Set<String> hosts = new TreeSet<>(Arrays.asList(HOSTS));
        hosts.addAll(found.hosts);

        String hostsFile = System.getProperty("jdk.net.hosts.file");
        if (hostsFile == null) {
            // Works only while nothing in the JVM has looked a name up yet; checked below.
            hostsFile = Files.createTempFile("gameserver-hosts", "").toString();
            System.setProperty("jdk.net.hosts.file", hostsFile);
        }
        SSLContext tls = makeCertificate(hosts);

        String fixed = System.getProperty(ADDRESS_PROPERTY);
        Random random = new Random();
        for (int attempt = 1; http == null; attempt++) {
            String candidate = fixed != null ? fixed : "127.0.0." + (2 + random.nextInt(250));
            try {
                bind(candidate, tls);
            } catch (BindException e) {
                stop();
                if (fixed != null || attempt == 10) {
                    throw new IllegalStateException("cannot bind ports 80 and 443 on " + candidate + " (" + e.getMessage()
                            + "): needs root or net.ipv4.ip_unprivileged_port_start <= 80", e);
                }
            }
        }
        System.setProperty(ADDRESS_PROPERTY, address);

        StringBuilder lines = new StringBuilder("127.0.0.1 localhost\n");
        for (String host : hosts) {
            lines.append(address).append(' ').append(host).append('\n');
        }
        Path target = new File(hostsFile).getAbsoluteFile().toPath();
        Files.createDirectories(target.getParent());
        Path temp = Files.createTempFile(target.getParent(), "hosts", ".tmp");
        Files.write(temp, lines.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);

        String probe = hosts.iterator().next();
        String resolved;
        try {
            resolved = InetAddress.getByName(probe).getHostAddress();
        } catch (IOException e) {
            resolved = e.toString();
        }
        if (!address.equals(resolved)) {
            stop();
            throw new IllegalStateException(probe + " resolves to " + resolved + ", not " + address
                    + ": run the JVM with -Djdk.net.hosts.file=" + hostsFile);
        }
        return "http://" + address;
    }

    private static void bind(String candidate, SSLContext tls) throws IOException {
        InetAddress ip = InetAddress.getByName(candidate);
        workers = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "gameserver");
            thread.setDaemon(true);
            return thread;
        });
        http = HttpServer.create(new InetSocketAddress(ip, 80), 0);
        https = HttpsServer.create(new InetSocketAddress(ip, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", GameServer::serve);
            server.setExecutor(workers);
        }
        // The servers' dispatcher threads are made daemons by starting them from a daemon thread.
        Thread starter = new Thread(() -> {
            http.start();
            https.start();
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        address = candidate;
    }

    /**
     * Makes a key pair and a certificate naming every host (with the JDK's keytool), and makes the
     * JVM trust it: a trust store of the JDK's own anchors plus this certificate becomes
     * javax.net.ssl.trustStore, which each new TLS context reads.
     *
     * @return the server side TLS context
     */
    private static SSLContext makeCertificate(Set<String> hosts) throws IOException, java.security.GeneralSecurityException {
        Path dir = Files.createTempDirectory("gameserver");
        File keys = dir.resolve("server.p12").toFile();
        StringBuilder san = new StringBuilder();
        for (String host : hosts) {
            san.append(san.length() == 0 ? "SAN=" : ",").append("dns:").append(host);
        }
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "gameserver", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=gameserver", "-ext", san.toString(),
                "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }

        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        File anchors = new File(System.getProperty("java.home"), "lib/security/cacerts");
        try (InputStream in = new FileInputStream(anchors)) {
            trust.load(in, PASSWORD.toCharArray());
        } catch (IOException e) {
            trust.load(null, null);
        }
        trust.setCertificateEntry("gameserver", keyStore.getCertificate("gameserver"));
        File trustFile = dir.resolve("trust.p12").toFile();
        try (OutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, PASSWORD.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());

        // Connections opened with the default factory trust it too (the SDK sets its own later).
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, null, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(kmf.getKeyManagers(), null, null);
        return server;
    }

    private static void serve(HttpExchange exchange) {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            Map<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> entry : exchange.getRequestHeaders().entrySet()) {
                headers.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue().get(0));
            }
            byte[] body = readAll(exchange.getRequestBody());
            String type = headers.get("content-type");
            Map<String, String> form = type != null && type.contains("application/x-www-form-urlencoded")
                    ? decode(new String(body, StandardCharsets.UTF_8)) : new LinkedHashMap<String, String>();
            Request request = new Request(exchange.getRequestMethod(), host, exchange.getRequestURI().getPath(),
                    decode(exchange.getRequestURI().getRawQuery()), form, headers, body);
            received.add(request);

            Handler handler = routes.find(host, request.path);
            Reply reply;
            if (handler == null) {
                reply = Reply.json(404, "{\"code\":404,\"message\":\"no endpoint " + quote(host + request.path) + "\"}");
            } else {
                try {
                    reply = handler.handle(request);
                } catch (Exception e) {
                    reply = Reply.json(500, "{\"code\":500,\"message\":\"" + quote(e.toString()) + "\"}");
                }
            }
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            for (Map.Entry<String, String> header : reply.headers.entrySet()) {
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            }
            boolean empty = reply.body.length == 0 || "HEAD".equals(request.method);
            exchange.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
            if (!empty) {
                for (int off = 0; off < reply.body.length; off += reply.paceBytes) {
                    int n = reply.paceBytes > 0 ? Math.min(reply.paceBytes, reply.body.length - off) : reply.body.length;
                    exchange.getResponseBody().write(reply.body, off, n);
                    if (reply.paceBytes <= 0) {
                        break;
                    }
                    exchange.getResponseBody().flush();
                    Thread.sleep(reply.paceMillis);
                }
            }
        } catch (IOException e) {
            // The client went away; nothing to answer.
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> decode(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String quote(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Simple names of the classes of this package whose names end in "Endpoints".
     */
    private static List<String> endpointClasses() throws IOException {
        List<String> names = new ArrayList<>();
        URL self = GameServer.class.getResource("GameServer.class");
        if (self != null && "file".equals(self.getProtocol())) {
            String[] files = new File(URLDecoder.decode(self.getPath(), StandardCharsets.UTF_8)).getParentFile().list();
            for (String file : files == null ? new String[0] : files) {
                if (file.endsWith("Endpoints.class") && file.indexOf('$') < 0) {
                    names.add(file.substring(0, file.length() - ".class".length()));
                }
            }
        } else if (self != null && "jar".equals(self.getProtocol())) {
            JarFile jar = ((JarURLConnection) self.openConnection()).getJarFile();
            String prefix = GameServer.class.getPackage().getName().replace('.', '/') + "/";
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                String entry = entries.nextElement().getName();
                String file = entry.startsWith(prefix) ? entry.substring(prefix.length()) : "";
                if (file.endsWith("Endpoints.class") && file.indexOf('/') < 0 && file.indexOf('$') < 0) {
                    names.add(file.substring(0, file.length() - ".class".length()));
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    /**
     * This class as the JVM's own class loader holds it, when this copy was loaded by another (a
     * Robolectric sandbox); null when that loader does not see it.
     */
    private static Class<?> jvmCopy() {
        try {
            return Class.forName(GameServer.class.getName(), true, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static Object callJvmCopy(String method, Class<?>[] types, Object... args) {
        try {
            return jvmCopy().getMethod(method, types).invoke(null, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
