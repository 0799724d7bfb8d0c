// Stand-in for Lifecycle (LCM), the app's sign-in and subscription server (a plain stand-in that
// answers unpaid): user info with no subscription unless a test sets one, the subscription types,
// the Google purchase mirror (recorded, grants nothing), the anonymous token, Facebook auth,
// auto-login, and the web pages the LCM dialogs load, whose results go to the app's
// lifecycle_redirect URL as ?status=...&userToken=...&refreshToken=... (or &errorCode=...,
// &subscriptionTypeId=...).
package standins;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LifecycleServer {
    // The app's string resources name these: lifecycle_authentication_path and the others add a
    // trailing '?', lifecycle_redirect is "http://localhost:18083" + RESULT_PATH.
    public static final String LOGIN_PATH = "/lcm/login";
    public static final String LOGIN_SUBMIT_PATH = "/lcm/login/submit";
    public static final String SUBSCRIPTION_PATH = "/lcm/subscribe";
    public static final String UNSUBSCRIPTION_PATH = "/lcm/unsubscribe";
    public static final String EMAIL_VERIFICATION_PATH = "/lcm/verify-email";
    public static final String RESET_PASSWORD_PATH = "/lcm/reset-password";
    public static final String RESULT_PATH = "/lcm/redirect";

    /** The only subscription type: LCM id 7001 (the restricted playlist's type), bought through Google as GOOGLE_SKU. */
    public static final int SUBSCRIPTION_TYPE_ID = 7001;
    public static final String GOOGLE_SKU = "standin_premium_monthly";

    private static StandIns.Server sServer;
    private static final List<JsonObject> sPurchases = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, JsonArray> sSubscriptions = new ConcurrentHashMap<>();

    private LifecycleServer() {
    }

    public static synchronized void start(int port) throws IOException {
        stop();
        sPurchases.clear();
        sSubscriptions.clear();
        sServer = StandIns.serve(port, LifecycleServer::handle);
    }

    public static synchronized void stop() {
        StandIns.stop(sServer);
        sServer = null;
    }

    /**
     * The Google purchases mirrored to PUT /api/inapp/google and .../token/user/anonymous, oldest
     * first: the request body (subscriptionId, orderId, purchaseToken) plus "user" and "path".
     */
    public static List<JsonObject> purchases() {
        synchronized (sPurchases) {
            return new ArrayList<>(sPurchases);
        }
    }

    /**
     * Sets the user's LCM subscriptions (a JSON array of UserSubscription objects, the first one
     * primary), which GET /api/user/info answers from now on.
     */
    public static void setSubscriptions(String user, String subscriptions) {
        sSubscriptions.put(user, JsonParser.parseString(subscriptions).getAsJsonArray());
    }

    private static void handle(StandIns.Exchange exchange) throws IOException {
        String path = exchange.path;
        String method = exchange.method;
        if (path.startsWith("/api/")) {
            handleApi(exchange, method, path);
            return;
        }
        Map<String, String> params = StandIns.query(exchange.query);
        if (method.equals("POST")) {
            params.putAll(StandIns.query(exchange.body));
        }
        String redirect = params.getOrDefault("redirect", "http://localhost:" + StandIns.LIFECYCLE_PORT + RESULT_PATH);
        String user = StandIns.userOf(params.get("access_token"));
        if (path.equals(RESULT_PATH)) {
            sendPage(exchange, "Done", "<p>" + escape(params.getOrDefault("status", "")) + "</p>");
        } else if (path.equals(LOGIN_SUBMIT_PATH)) {
            // Any e-mail with any password signs in; the user id is made from the e-mail.
            String email = params.getOrDefault("email", "").trim();
            if (email.isEmpty()) {
                sendRedirect(exchange, result(redirect, "status=ERROR&errorCode=LOGIN_FAILED"));
            } else {
                JsonObject token = StandIns.issueToken(StandIns.userIdFor(email));
                sendRedirect(exchange, result(redirect, "status=SUCCESS&userToken=" + token.get("access_token").getAsString()
                        + "&refreshToken=" + token.get("refresh_token").getAsString()));
            }
        } else if (path.equals(SUBSCRIPTION_PATH) || path.equals(UNSUBSCRIPTION_PATH)) {
            if (user == null || user.isEmpty()) {
                sendRedirect(exchange, result(redirect, "status=ERROR&errorCode=CANT_RETRIEVE_TOKEN"));
            } else if (path.equals(SUBSCRIPTION_PATH)) {
                sendPage(exchange, "Subscribe", "<p>Premium, 9.99 EUR a month.</p>"
                        + link(result(redirect, "status=SUBSCRIBE&subscriptionTypeId=" + GOOGLE_SKU), "Subscribe with Google Play")
                        + link(result(redirect, "status=CANCELLED"), "Cancel"));
            } else {
                sendPage(exchange, "Unsubscribe", "<p>You have no subscription.</p>"
                        + link(result(redirect, "status=ERROR&errorCode=NOT_SUBSCRIBED"), "OK")
                        + link(result(redirect, "status=CANCELLED"), "Cancel"));
            }
        } else if (method.equals("GET")) {
            // The login page, and the same form for e-mail verification, password reset and any
            // other LCM path the app opens (deep links).
            String title = path.equals(EMAIL_VERIFICATION_PATH) ? "E-mail verified, please log in"
                    : path.equals(RESET_PASSWORD_PATH) ? "Choose a new password" : "Log in";
            sendPage(exchange, title, "<form method=\"post\" action=\"" + LOGIN_SUBMIT_PATH + "\">"
                    + "<input type=\"hidden\" name=\"redirect\" value=\"" + escape(redirect) + "\">"
                    + "<p><input type=\"email\" name=\"email\" placeholder=\"E-mail\"></p>"
                    + "<p><input type=\"password\" name=\"password\" placeholder=\"Password\"></p>"
                    + "<p><button type=\"submit\">OK</button></p></form>"
                    + link(result(redirect, "status=FACEBOOK_SIGN_IN"), "Log in with Facebook")
                    + link(result(redirect, "status=CANCELLED"), "Cancel"));
        } else {
            StandIns.sendStatus(exchange, 404);
        }
    }

    private static void handleApi(StandIns.Exchange exchange, String method, String path) throws IOException {
        if (method.equals("GET") && path.startsWith("/api/user/autologin/")) {
            // Auto-login recognises the device by its IMSI (X-IMSI); without one there is no match.
            String imsi = exchange.header("X-IMSI");
            if (imsi == null || imsi.isEmpty()) {
                StandIns.sendJson(exchange, 404, "{\"message\":\"no auto-login for this device\"}");
            } else {
                JsonObject token = StandIns.issueToken(StandIns.userIdFor("imsi-" + imsi));
                JsonObject response = new JsonObject();
                response.add("accessToken", token.get("access_token"));
                response.add("refreshToken", token.get("refresh_token"));
                StandIns.sendJson(exchange, 200, response);
            }
            return;
        }
        String user = StandIns.userOf(exchange.header("Authorization"));
        if (user == null) {
            StandIns.sendJson(exchange, 401, "{\"message\":\"invalid or expired token\"}");
        } else if (method.equals("GET") && path.equals("/api/user/info")) {
            if (user.isEmpty()) {
                StandIns.sendJson(exchange, 403, "{\"message\":\"user token needed\"}");
                return;
            }
            JsonArray subscriptions = sSubscriptions.getOrDefault(user, new JsonArray());
            JsonObject info = new JsonObject();
            info.addProperty("primarySubscriptionId", subscriptions.size() == 0 ? 0 : subscriptions.get(0).getAsJsonObject().get("id").getAsInt());
            info.addProperty("displayName", user);
            info.addProperty("uuid", "uuid-" + user);
            info.add("subscriptions", subscriptions);
            StandIns.sendJson(exchange, 200, info);
        } else if (method.equals("GET") && path.startsWith("/api/subscription/")) {
            StandIns.sendJson(exchange, 200, "[{\"id\":" + SUBSCRIPTION_TYPE_ID + ",\"name\":\"Premium\","
                    + "\"description\":\"All playlists, full songs and offline listening\","
                    + "\"subscriptionTypePrice\":{\"amount\":9.99,\"currency\":\"EUR\",\"vatRate\":19},"
                    + "\"attributes\":[{\"key\":\"GoogleId\",\"value\":\"" + GOOGLE_SKU + "\"}],"
                    + "\"contingents\":[],\"typeCategory\":\"STANDARD\"}]");
        } else if (method.equals("PUT") && (path.equals("/api/inapp/google") || path.equals("/api/inapp/google/token/user/anonymous"))) {
            JsonObject purchase = JsonParser.parseString(exchange.body).getAsJsonObject();
            boolean anonymous = path.endsWith("/anonymous");
            String purchaseUser = anonymous ? StandIns.userIdFor("anon-" + purchase.get("orderId").getAsString()) : user;
            purchase.addProperty("user", purchaseUser);
            purchase.addProperty("path", path);
            sPurchases.add(purchase);
            if (anonymous) {
                StandIns.sendJson(exchange, 200, StandIns.issueToken(purchaseUser));
            } else {
                StandIns.sendStatus(exchange, 204);
            }
        } else if (method.equals("POST") && path.equals("/api/auth/facebook")) {
            String facebookToken = JsonParser.parseString(exchange.body).getAsJsonObject().get("facebookAccessToken").getAsString();
            JsonObject token = StandIns.issueToken(StandIns.userIdFor("fb-" + facebookToken));
            JsonObject response = new JsonObject();
            response.add("userAccessToken", token.get("access_token"));
            response.add("refreshToken", token.get("refresh_token"));
            StandIns.sendJson(exchange, 200, response);
        } else {
            StandIns.sendStatus(exchange, 404);
        }
    }

    private static String result(String redirect, String query) {
        return redirect + (redirect.contains("?") ? "&" : "?") + query;
    }

    private static String link(String href, String text) {
        return "<p><a href=\"" + escape(href) + "\">" + text + "</a></p>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static void sendRedirect(StandIns.Exchange exchange, String location) throws IOException {
        exchange.responseHeaders.put("Location", location);
        StandIns.sendStatus(exchange, 302);
    }

    private static void sendPage(StandIns.Exchange exchange, String title, String body) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1>" + body + "</body></html>";
        StandIns.send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }
}
