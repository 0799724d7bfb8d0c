// Stand-in for Placebo, the app's image server: GET /cover/... answers a small generated PNG for
// the song and playlist covers Queen names, and GET /mix/{w}x{h}/{info}.jpeg answers the My
// Tracks mix cover when info (URL-safe base64 of "id,id,...;hash") carries the first 12 hex
// characters of md5(ids + SHARED_SECRET), as MusicManager.getPlaceboMixImageUrl builds it.
package standins;


import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

public final class PlaceboServer {
    /** The value of the app's string api_placebo_miximage_shared_secret. */
    public static final String SHARED_SECRET = "placebo-local-secret";
    /** The value of the app's string api_placebo_miximage_request. */
    public static final String MIX_IMAGE_REQUEST = "mix/";

    private static StandIns.Server sServer;
    private static final List<String> sMixImageRequests = Collections.synchronizedList(new ArrayList<>());

    private PlaceboServer() {
    }

    public static synchronized void start(int port) throws IOException {
        stop();
        sMixImageRequests.clear();
        sServer = StandIns.serve(port, PlaceboServer::handle);
    }

    public static synchronized void stop() {
        StandIns.stop(sServer);
        sServer = null;
    }

    /** The id lists ("101,102") of the mix images asked for with a valid digest. */
    public static List<String> mixImageRequests() {
        synchronized (sMixImageRequests) {
            return new ArrayList<>(sMixImageRequests);
        }
    }

    private static void handle(StandIns.Exchange exchange) throws IOException {
        String path = exchange.path;
        if (!exchange.method.equals("GET")) {
            StandIns.sendStatus(exchange, 405);
        } else if (path.startsWith("/cover/")) {
            StandIns.send(exchange, 200, "image/png", StandIns.png(path));
        } else if (path.startsWith("/" + MIX_IMAGE_REQUEST) && path.endsWith(".jpeg")) {
            String info = path.substring(path.lastIndexOf('/') + 1, path.length() - ".jpeg".length());
            String decoded;
            try {
                decoded = new String(Base64.getUrlDecoder().decode(info), StandardCharsets.US_ASCII);
            } catch (IllegalArgumentException e) {
                StandIns.sendStatus(exchange, 400);
                return;
            }
            int separator = decoded.lastIndexOf(';');
            String ids = separator < 0 ? decoded : decoded.substring(0, separator);
            String hash = separator < 0 ? "" : decoded.substring(separator + 1);
            if (!md5Hex(ids + SHARED_SECRET).substring(0, 12).equals(hash)) {
                StandIns.sendStatus(exchange, 403);
                return;
            }
            sMixImageRequests.add(ids);
            StandIns.send(exchange, 200, "image/png", StandIns.png(ids));
        } else {
            StandIns.sendStatus(exchange, 404);
        }
    }

    private static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
