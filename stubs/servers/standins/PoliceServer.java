// Stand-in for Police, the app's token and update server (sign-in is a plain stand-in):
// POST /api/auth/token issues client tokens (client_credentials) and refreshed user tokens
// (refresh_token); GET /api/appVersionCheck answers "no update" unless sAppUpdateJson is set.
package standins;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

public final class PoliceServer {
    /**
     * The AppInformation JSON the version check answers with, e.g.
     * {"versionName":"9.0","versionCode":999,"forceUpdate":false,"urlType":"link","url":"http://localhost:18082/update.apk"};
     * null (the default) means no update, answered as an empty 204.
     */
    public static volatile String sAppUpdateJson;

    /** While set, the version check holds its answer until this latch is counted down. */
    public static volatile CountDownLatch sAppUpdateHold;

    private static StandIns.Server sServer;

    private PoliceServer() {
    }

    public static synchronized void start(int port) throws IOException {
        stop();
        sAppUpdateJson = null;
        sAppUpdateHold = null;
        sServer = StandIns.serve(port, PoliceServer::handle);
    }

    public static synchronized void stop() {
        StandIns.stop(sServer);
        sServer = null;
    }

    private static void handle(StandIns.Exchange exchange) throws IOException {
        String path = exchange.path;
        String method = exchange.method;
        if (method.equals("POST") && path.equals("/api/auth/token")) {
            JsonObject request = JsonParser.parseString(exchange.body).getAsJsonObject();
            String grantType = request.has("grant_type") ? request.get("grant_type").getAsString() : "";
            if (grantType.equals("client_credentials")) {
                StandIns.sendJson(exchange, 200, StandIns.issueToken(null));
            } else if (grantType.equals("refresh_token")) {
                String user = StandIns.userOfRefreshToken(request.has("refresh_token") ? request.get("refresh_token").getAsString() : null);
                if (user == null) {
                    // PoliceApiErrorHandler tells the errors apart by the reason phrase
                    exchange.reason = "invalid_grant";
                    StandIns.sendJson(exchange, 400, "{\"error\":\"invalid_grant\"}");
                } else {
                    StandIns.sendJson(exchange, 200, StandIns.issueToken(user));
                }
            } else {
                exchange.reason = "invalid_request";
                StandIns.sendJson(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
            }
        } else if (method.equals("GET") && path.equals("/api/appVersionCheck")) {
            CountDownLatch hold = sAppUpdateHold;
            if (hold != null) {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            String update = sAppUpdateJson;
            if (update == null) {
                StandIns.sendStatus(exchange, 204);
            } else {
                StandIns.sendJson(exchange, 200, update);
            }
        } else if (method.equals("GET") && path.endsWith(".apk")) {
            StandIns.send(exchange, 200, "application/vnd.android.package-archive", "stand-in update".getBytes());
        } else {
            StandIns.sendStatus(exchange, 404);
        }
    }
}
