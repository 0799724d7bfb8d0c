// Stand-in for Queen, the app's content server (a small working replacement): the config, the
// playlists of data/catalog.json, each user's own playlist, streaming and download URLs on this
// server, the song file download with the Diffie-Hellman key exchange and RC4 encryption that
// DownloadSongService and DecryptingHelper expect, and the article reports, which it keeps.
package standins;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class QueenServer {
    /** One report the app sent to POST /article/report/{ticket}. */
    public static final class Report {
        public final String ticket;
        public final String user;
        public final JsonObject body;

        Report(String ticket, String user, JsonObject body) {
            this.ticket = ticket;
            this.user = user;
            this.body = body;
        }

        @Override
        public String toString() {
            return "Report(ticket=" + ticket + ", user=" + user + ", body=" + body + ")";
        }
    }

    private static final String[] COVER_SIZES = {"tiny", "small", "medium", "large"};
    // Last-Modified in the form QueenApiManager parses: "Mon Jan 05 2015 10:00:00 GMT+0000 (UTC)"
    private static final DateTimeFormatter LAST_MODIFIED_FORMAT = DateTimeFormatter
            .ofPattern("EEE MMM dd yyyy HH:mm:ss 'GMT'Z '(UTC)'", Locale.US).withZone(ZoneOffset.UTC);
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The playlists' Last-Modified; start() sets it from catalog.json, a test may move it on. */
    public static volatile Instant sPlaylistsLastModified;

    private static StandIns.Server sServer;
    private static File sDataDir;
    private static JsonObject sConfig;
    private static JsonArray sPlaylists;
    private static final Map<Long, JsonObject> sSongs = new LinkedHashMap<>();
    private static final Map<Long, String> sSongFiles = new HashMap<>();
    private static final Map<String, List<Long>> sUserPlaylists = new HashMap<>();
    private static final List<Report> sReports = Collections.synchronizedList(new ArrayList<>());
    private static final AtomicInteger sTickets = new AtomicInteger();

    private QueenServer() {
    }

    public static void start(int port) throws IOException {
        start(port, StandIns.defaultDataDir());
    }

    /** Loads dataDir/config.json and dataDir/catalog.json and listens on localhost:port; all state starts empty. */
    public static synchronized void start(int port, File dataDir) throws IOException {
        stop();
        sDataDir = dataDir;
        sConfig = JsonParser.parseString(read("config.json")).getAsJsonObject();
        JsonObject catalog = JsonParser.parseString(read("catalog.json")).getAsJsonObject();
        sPlaylistsLastModified = Instant.parse(catalog.get("lastModified").getAsString());
        synchronized (sUserPlaylists) {
            sSongs.clear();
            sSongFiles.clear();
            sUserPlaylists.clear();
        }
        sReports.clear();
        for (JsonElement element : catalog.getAsJsonArray("songs")) {
            JsonObject song = element.getAsJsonObject();
            long id = song.get("id").getAsLong();
            sSongFiles.put(id, song.remove("file").getAsString());
            JsonObject cover = new JsonObject();
            for (String size : COVER_SIZES) {
                cover.addProperty(size, "http://localhost:" + StandIns.PLACEBO_PORT + "/cover/song/" + id + "/" + size + ".png");
            }
            song.add("cover", cover);
            sSongs.put(id, song);
        }
        sPlaylists = new JsonArray();
        for (JsonElement element : catalog.getAsJsonArray("playlists")) {
            JsonObject playlist = element.getAsJsonObject();
            JsonArray entities = new JsonArray();
            for (JsonElement songId : playlist.remove("songs").getAsJsonArray()) {
                JsonObject entity = new JsonObject();
                entity.addProperty("type", "song");
                entity.add("song", sSongs.get(songId.getAsLong()));
                entities.add(entity);
            }
            playlist.add("entities", entities);
            playlist.addProperty("coverUrl", "http://localhost:" + StandIns.PLACEBO_PORT + "/cover/playlist/"
                    + playlist.get("playlistKey").getAsString() + ".png");
            sPlaylists.add(playlist);
        }
        sServer = StandIns.serve(port, QueenServer::handle);
    }

    public static synchronized void stop() {
        StandIns.stop(sServer);
        sServer = null;
    }

    /** The reports received since start, oldest first. */
    public static List<Report> reports() {
        synchronized (sReports) {
            return new ArrayList<>(sReports);
        }
    }

    /** The song ids of a user's own playlist, in order (user ids: StandIns.userIdFor / userOf). */
    public static List<Long> userPlaylist(String user) {
        synchronized (sUserPlaylists) {
            return new ArrayList<>(sUserPlaylists.getOrDefault(user, Collections.emptyList()));
        }
    }

    /** The plain bytes of a song file; a downloaded file decrypts to these. */
    public static byte[] songBytes(long articleId) throws IOException {
        return Files.readAllBytes(new File(sDataDir, sSongFiles.get(articleId)).toPath());
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(sDataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static void handle(StandIns.Exchange exchange) throws IOException {
        String path = exchange.path;
        String method = exchange.method;
        if (method.equals("GET") && path.startsWith("/file/")) {
            sendSongFile(exchange, path);
            return;
        }
        String user = StandIns.userOf(exchange.header("Authorization"));
        if (user == null) {
            StandIns.sendJson(exchange, 401, "{\"message\":\"invalid or expired token\"}");
            return;
        }
        if (method.equals("GET") && path.equals("/config")) {
            StandIns.sendJson(exchange, 200, sConfig);
        } else if (method.equals("GET") && path.equals("/playlist")) {
            exchange.responseHeaders.put("Last-Modified", LAST_MODIFIED_FORMAT.format(sPlaylistsLastModified));
            StandIns.sendJson(exchange, 200, sPlaylists);
        } else if ((method.equals("POST") || method.equals("DELETE") || method.equals("PUT") || method.equals("GET"))
                && path.startsWith("/user/playlist")) {
            if (user.isEmpty()) {
                StandIns.sendJson(exchange, 403, "{\"message\":\"user token needed\"}");
            } else {
                handleUserPlaylist(exchange, method, path, user);
            }
        } else if (method.equals("POST") && (path.equals("/article/download") || path.equals("/article/streaming"))) {
            JsonObject request = JsonParser.parseString(exchange.body).getAsJsonObject();
            long articleId = Long.parseLong(request.get("articleId").getAsString());
            if (!sSongs.containsKey(articleId)) {
                StandIns.sendJson(exchange, 404, "{\"message\":\"unknown article\"}");
                return;
            }
            String ticket = "tkt-" + sTickets.incrementAndGet() + "-" + articleId;
            String kind = path.endsWith("download") ? "download" : "stream";
            JsonObject response = new JsonObject();
            response.addProperty("id", articleId);
            response.addProperty("ticket", ticket);
            response.addProperty("url", "http://" + exchange.header("Host")
                    + "/file/" + kind + "/" + articleId + "?ticket=" + ticket);
            StandIns.sendJson(exchange, 200, response);
        } else if (method.equals("POST") && path.startsWith("/article/report/")) {
            String ticket = path.substring("/article/report/".length());
            JsonObject body = JsonParser.parseString(exchange.body).getAsJsonObject();
            sReports.add(new Report(ticket, user, body));
            StandIns.sendJson(exchange, 201, "{\"id\":\"" + sReports.size() + "\"}");
        } else {
            StandIns.sendStatus(exchange, 404);
        }
    }

    private static void handleUserPlaylist(StandIns.Exchange exchange, String method, String path, String user) throws IOException {
        int status = 204;
        synchronized (sUserPlaylists) {
            List<Long> playlist = sUserPlaylists.computeIfAbsent(user, key -> new ArrayList<>());
            if (method.equals("GET") && path.equals("/user/playlist")) {
                JsonArray songs = new JsonArray();
                for (long id : playlist) {
                    songs.add(sSongs.get(id));
                }
                StandIns.sendJson(exchange, 200, songs);
                return;
            } else if (method.equals("PUT") && path.equals("/user/playlist")) {
                // QueenArticleItems: {"items":[{"id":"101"},...]} replaces the list and its order
                List<Long> items = new ArrayList<>();
                for (JsonElement item : JsonParser.parseString(exchange.body).getAsJsonObject().getAsJsonArray("items")) {
                    long id = Long.parseLong(item.getAsJsonObject().get("id").getAsString());
                    if (sSongs.containsKey(id) && !items.contains(id)) {
                        items.add(id);
                    }
                }
                playlist.clear();
                playlist.addAll(items);
            } else if (method.equals("POST") && path.equals("/user/playlist/article")) {
                long id = Long.parseLong(JsonParser.parseString(exchange.body).getAsJsonObject().get("id").getAsString());
                if (!sSongs.containsKey(id)) {
                    status = 404;
                } else if (playlist.contains(id)) {
                    status = 409;
                } else {
                    playlist.add(id);
                }
            } else if (method.equals("DELETE") && path.startsWith("/user/playlist/article/")) {
                long id = Long.parseLong(path.substring("/user/playlist/article/".length()));
                status = playlist.remove(id) ? 204 : 404;
            } else if (method.equals("POST")) {
                String playlistKey = URLDecoder.decode(path.substring("/user/playlist/".length()), StandardCharsets.UTF_8);
                status = 404;
                for (JsonElement element : sPlaylists) {
                    JsonObject queenPlaylist = element.getAsJsonObject();
                    if (queenPlaylist.get("playlistKey").getAsString().equals(playlistKey)) {
                        for (JsonElement entity : queenPlaylist.getAsJsonArray("entities")) {
                            long id = entity.getAsJsonObject().getAsJsonObject("song").get("id").getAsLong();
                            if (!playlist.contains(id)) {
                                playlist.add(id);
                            }
                        }
                        status = 204;
                    }
                }
            } else {
                status = 404;
            }
        }
        StandIns.sendStatus(exchange, status);
    }

    /**
     * GET /file/{stream|download}/{articleId}. A download request carrying X-PublicKey (the app's
     * Diffie-Hellman public key, X.509, base64) gets this server's public key back in X-PublicKey,
     * the body length in X-EstimatedContentLength and the body RC4-encrypted with the shared secret.
     */
    private static void sendSongFile(StandIns.Exchange exchange, String path) throws IOException {
        String[] parts = path.split("/");
        long articleId = parts.length == 4 ? Long.parseLong(parts[3]) : -1;
        if (!sSongFiles.containsKey(articleId)) {
            StandIns.sendStatus(exchange, 404);
            return;
        }
        byte[] content = songBytes(articleId);
        String clientKey = exchange.header("X-PublicKey");
        if (parts[2].equals("download") && clientKey != null && !clientKey.isEmpty()) {
            try {
                DHPublicKey clientPublicKey = (DHPublicKey) KeyFactory.getInstance("DH")
                        .generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(clientKey)));
                DHParameterSpec params = clientPublicKey.getParams();
                BigInteger p = params.getP();
                BigInteger x = new BigInteger(p.bitLength() - 2, RANDOM).add(BigInteger.TWO);
                BigInteger y = params.getG().modPow(x, p);
                byte[] serverPublicKey = KeyFactory.getInstance("DH")
                        .generatePublic(new DHPublicKeySpec(y, p, params.getG())).getEncoded();
                byte[] secret = unsigned(clientPublicKey.getY().modPow(x, p), (p.bitLength() + 7) / 8);
                Cipher rc4 = Cipher.getInstance("ARCFOUR");
                rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "ARCFOUR"));
                content = rc4.doFinal(content);
                exchange.responseHeaders.put("X-PublicKey", Base64.getEncoder().encodeToString(serverPublicKey));
                exchange.responseHeaders.put("X-EstimatedContentLength", String.valueOf(content.length));
            } catch (Exception e) {
                StandIns.send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        StandIns.send(exchange, 200, "audio/mpeg", content);
    }

    /** The shared secret as the agreeing side gives it: big-endian, padded to the length of p. */
    private static byte[] unsigned(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > length) {
            return Arrays.copyOfRange(bytes, bytes.length - length, bytes.length);
        }
        byte[] padded = new byte[length];
        System.arraycopy(bytes, 0, padded, length - bytes.length, bytes.length);
        return padded;
    }
}
