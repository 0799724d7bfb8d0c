// Stand-in for the app's servers: starts and stops the local Queen, Police, Lifecycle and Placebo
// stand-ins, and holds what they share (tokens, small HTTP helpers, a generated cover image).
package standins;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public final class StandIns {
    public static final int QUEEN_PORT = 18081;
    public static final int POLICE_PORT = 18082;
    public static final int LIFECYCLE_PORT = 18083;
    public static final int PLACEBO_PORT = 18084;

    /** Lifetime of every access token issued from now on; a test may lower it to see expiry and refresh. */
    public static volatile int sTokenLifetimeSeconds = 3600;

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Map<Integer, String> REASONS = Map.of(200, "OK", 201, "Created", 204, "No Content",
            302, "Found", 400, "Bad Request", 401, "Unauthorized", 403, "Forbidden", 404, "Not Found",
            409, "Conflict", 500, "Internal Server Error");
    private static final SecureRandom RANDOM = new SecureRandom();

    private StandIns() {
    }

    public static void startAll() throws IOException {
        QueenServer.start(QUEEN_PORT);
        PoliceServer.start(POLICE_PORT);
        LifecycleServer.start(LIFECYCLE_PORT);
        PlaceboServer.start(PLACEBO_PORT);
    }

    /** Default data folder: stubs/servers/standins/data under the working directory (the project dir). */
    public static File defaultDataDir() {
        return new File(System.getProperty("user.dir"), "stubs/servers/standins/data");
    }

    // Tokens. Access tokens carry their kind, user and expiry, so every stand-in reads them alone:
    // client "C.<expiryMillis>.<random>", user "U.<user>.<expiryMillis>.<random>",
    // refresh "R.<user>.<random>". The app itself tells user from client tokens by the first letter.

    /** A user id from an e-mail or any other name: lower case, only a-z, 0-9, '_' and '-'. */
    public static String userIdFor(String name) {
        String id = name.toLowerCase(Locale.US).replaceAll("[^a-z0-9_-]", "_");
        return id.isEmpty() ? "user" : id;
    }

    /** The token JSON of Police (and of the Lifecycle anonymous login); user null gives a client token. */
    static JsonObject issueToken(String user) {
        long now = System.currentTimeMillis();
        long expiry = now + sTokenLifetimeSeconds * 1000L;
        String random = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
        JsonObject token = new JsonObject();
        token.addProperty("access_token", user == null ? "C." + expiry + "." + random : "U." + user + "." + expiry + "." + random);
        token.addProperty("refresh_token", user == null ? "" : "R." + user + "." + random);
        token.addProperty("token_type", "bearer");
        token.addProperty("expires_in", sTokenLifetimeSeconds);
        token.addProperty("expires", Instant.ofEpochMilli(expiry).toString());
        token.addProperty("created", Instant.ofEpochMilli(now).toString());
        return token;
    }

    /** The user of a valid access token, "" for a valid client token, null if missing, malformed or expired. */
    public static String userOf(String accessToken) {
        if (accessToken == null) {
            return null;
        }
        if (accessToken.startsWith("Bearer ")) {
            accessToken = accessToken.substring("Bearer ".length());
        }
        String[] parts = accessToken.split("\\.");
        try {
            if (parts.length == 3 && parts[0].equals("C") && Long.parseLong(parts[1]) > System.currentTimeMillis()) {
                return "";
            }
            if (parts.length == 4 && parts[0].equals("U") && Long.parseLong(parts[2]) > System.currentTimeMillis()) {
                return parts[1];
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    /** The user of a refresh token, or null. */
    static String userOfRefreshToken(String refreshToken) {
        String[] parts = refreshToken == null ? new String[0] : refreshToken.split("\\.");
        return parts.length == 3 && parts[0].equals("R") ? parts[1] : null;
    }

    // HTTP. A plain HTTP/1.1 server, one request per connection: the JDK's com.sun.net.httpserver
    // writes header names as "Last-modified", and QueenApiManager looks for "Last-Modified" exactly.

    /** One request and the headers of its answer. */
    static final class Exchange {
        String method;
        String path;
        String query;
        final Map<String, String> requestHeaders = new HashMap<>();
        String body;
        /** The reason phrase of the answer; null gives the usual one. */
        String reason;
        final Map<String, String> responseHeaders = new LinkedHashMap<>();
        private OutputStream mOut;

        String header(String name) {
            return requestHeaders.get(name.toLowerCase(Locale.US));
        }
    }

    interface Handler {
        void handle(Exchange exchange) throws IOException;
    }

    /** A listening stand-in: its socket and the threads that accept and answer. */
    static final class Server {
        final ServerSocket socket;
        final ExecutorService executor;

        Server(ServerSocket socket, ExecutorService executor) {
            this.socket = socket;
            this.executor = executor;
        }
    }

    static Server serve(int port, Handler handler) throws IOException {
        ServerSocket serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        ExecutorService executor = Executors.newCachedThreadPool();
        executor.execute(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    executor.execute(() -> handleConnection(socket, handler));
                } catch (IOException | RejectedExecutionException e) {
                    // closed by stop()
                }
            }
        });
        return new Server(serverSocket, executor);
    }

    /** Closes the socket and waits for the accepting thread, so the port can be bound again at once. */
    static void stop(Server server) {
        if (server != null) {
            try {
                server.socket.close();
                server.executor.shutdownNow();
                server.executor.awaitTermination(2, TimeUnit.SECONDS);
            } catch (IOException | InterruptedException ignored) {
            }
        }
    }

    private static void handleConnection(Socket socket, Handler handler) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            Exchange exchange = new Exchange();
            exchange.mOut = s.getOutputStream();
            String[] requestLine = readLine(in).split(" ");
            exchange.method = requestLine[0];
            URI uri = URI.create(requestLine[1]);
            exchange.path = uri.getRawPath();
            exchange.query = uri.getRawQuery();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                exchange.requestHeaders.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
            String length = exchange.header("Content-Length");
            // Only a Content-Length body is read, so a chunked request body arrives here as empty,
            // whereas an HTTP/1.1 server decodes chunked bodies.
            exchange.body = new String(in.readNBytes(length == null ? 0 : Integer.parseInt(length)), StandardCharsets.UTF_8);
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                throw new EOFException();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> result = new LinkedHashMap<>();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                result.putIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    static void send(Exchange exchange, int status, String contentType, byte[] content) throws IOException {
        String reason = exchange.reason != null ? exchange.reason : REASONS.getOrDefault(status, "Status " + status);
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " " + reason + "\r\n");
        if (contentType != null) {
            exchange.responseHeaders.put("Content-Type", contentType);
        }
        if (status != 204) {
            exchange.responseHeaders.put("Content-Length", String.valueOf(content == null ? 0 : content.length));
        }
        exchange.responseHeaders.put("Connection", "close");
        for (Map.Entry<String, String> header : exchange.responseHeaders.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        head.append("\r\n");
        exchange.mOut.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (content != null && status != 204) {
            exchange.mOut.write(content);
        }
        exchange.mOut.flush();
    }

    static void sendJson(Exchange exchange, int status, Object json) throws IOException {
        String text = json instanceof String ? (String) json : GSON.toJson(json);
        send(exchange, status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static void sendStatus(Exchange exchange, int status) throws IOException {
        send(exchange, status, null, null);
    }

    /** A small PNG in a colour taken from the name, for covers and mix images. */
    static byte[] png(String name) throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
