/*
 * Stand-in for the product's API, analytics and CDN servers, which can't be had. A plain JDK HTTP
 * server on 127.0.0.1 (a free port) that answers every call of app.api.ApiService, the analytics
 * register/secret/push URLs and the CDN's timestamp.json and media from stubs/server/standin-data.json.
 * Each reply is computed from the request and that data: key-services tokens are checked against
 * the organization's secret, passwords and OTP codes are checked, access tokens expire (401, code
 * 1007) and are refreshed, lists are paged and filtered, analytics pushes are stored.
 * Layout under the root: api/ (and the root itself, for ApiService paths that start with "/"),
 * analytics/event/v1/..., cdn/qa-organization-v3-{orgId}/json/timestamp.json and cdn/... media.
 */
package org.zenvenix.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class StandInServer {

    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom random = new SecureRandom();
    private static String root;
    private static JsonObject data;
    private static final Map<String, Session> accessTokens = new HashMap<>();
    private static final Map<String, Session> refreshTokens = new HashMap<>();
    private static final Map<String, Otp> otps = new HashMap<>();
    private static final Map<String, String> clients = new HashMap<>();
    private static final List<JsonObject> pushes = new ArrayList<>();
    private static final List<String> cdnRequests = new ArrayList<>();

    private static class Session {
        String email, access, refresh;
        long accessUntil, refreshUntil;
    }

    private static class Otp {
        String email, code;
        long until;
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private StandInServer() {
    }

    /**
     * Starts the server once (per class loader), sets the system property zenvenix.server.root
     * and returns that root, e.g. "http://127.0.0.1:40123/".
     */
    public static synchronized String start() {
        if (root == null) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
                server.createContext("/", StandInServer::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stand-in-server");
                    t.setDaemon(true);
                    return t;
                }));
                root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
                data = load();
                // Threads inherit the daemon flag, so the dispatcher started here never keeps the JVM alive.
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
            } catch (IOException | InterruptedException e) {
                root = null;
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        System.setProperty("zenvenix.server.root", root);
        return root;
    }

    /** Reloads the data file and forgets every session, OTP, analytics client and push. */
    public static synchronized void reset() {
        data = load();
        accessTokens.clear();
        refreshTokens.clear();
        otps.clear();
        clients.clear();
        pushes.clear();
        cdnRequests.clear();
    }

    /** The live data, for a test that changes it (inside synchronized (StandInServer.class)); later replies show the change. */
    public static synchronized JsonObject data() {
        return data;
    }

    /** Copies of the stored analytics push bodies, oldest first. */
    public static synchronized List<JsonObject> pushes() {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject push : pushes) copy.add(push.deepCopy());
        return copy;
    }

    /** Path and query of each CDN request so far, oldest first. */
    public static synchronized List<String> cdnRequests() {
        return new ArrayList<>(cdnRequests);
    }

    /** Number of analytics clients registered so far. */
    public static synchronized int registeredClients() {
        return clients.size();
    }

    /** The OTP code last sent to this email, or null. */
    public static synchronized String otp(String email) {
        for (Otp otp : otps.values()) if (otp.email.equalsIgnoreCase(email)) return otp.code;
        return null;
    }

    /** Every access token issued so far is expired from now on (calls get 401, code 1007). */
    public static synchronized void expireAccessTokens() {
        for (Session s : accessTokens.values()) s.accessUntil = 0;
    }

    /** Every refresh token issued so far is expired from now on (/v3/user/token fails). */
    public static synchronized void expireRefreshTokens() {
        for (Session s : refreshTokens.values()) s.refreshUntil = 0;
    }

    /**
     * Moves the modification date of an "organization", "application", "category" or "tour" (by
     * id) past its old value and the current time, as an edit on the server would.
     */
    public static synchronized void touch(String kind, String id) {
        JsonObject item = find(kind.equals("category") ? "categories" : kind + "s", kind + "_id", id);
        if (item == null) throw new IllegalArgumentException("no " + kind + " " + id);
        long date = Math.max(System.currentTimeMillis() / 1000, num(item, "modification_date") + 1);
        item.addProperty("modification_date", String.valueOf(date));
    }

    private static JsonObject load() {
        try {
            Path file = Paths.get("stubs", "server", "standin-data.json");
            String text;
            if (Files.exists(file)) {
                text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            } else {
                try (InputStream in = StandInServer.class.getResourceAsStream("/standin-data.json")) {
                    if (in == null) throw new IOException("standin-data.json not found");
                    text = new String(readAll(in), StandardCharsets.UTF_8);
                }
            }
            return JsonParser.parseString(text.replace("{root}", root)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (StandInServer.class) {
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(), body);
            }
        } catch (RuntimeException e) {
            reply = json(500, error(1500, "Stand-in failure: " + e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Reply route(String method, String path, String rawQuery, Headers headers, byte[] bytes) {
        if (path.startsWith("/analytics/event/v1/")) return analytics(path, body(bytes));
        if (path.startsWith("/cdn/")) return cdn(path, rawQuery);
        if (path.startsWith("/api/")) path = path.substring(4);
        Map<String, String> query = query(rawQuery);
        String call = method + " " + path;
        switch (call) {
            case "POST /v3/user/keyservices/signin": return keyServicesSignIn(headers.getFirst("Authorization"));
            case "POST /v3/user/signin/edcast": return ssoSignIn(headers.getFirst("EdcastToken"), body(bytes));
            case "POST /v3/user/signin": return signIn(body(bytes));
            case "POST /v3/user/verify": return verifyOtp(body(bytes));
            case "POST /v3/user/otp/resend": return resendOtp(body(bytes));
            case "GET /v3/user/token": return refresh(headers.getFirst("RefreshToken"));
            default: break;
        }
        if (!call.startsWith("GET /v3/") && !call.equals("POST /v3/user/signout")) return json(404, error(1404, "No such call: " + call));
        Session session = accessTokens.get(String.valueOf(headers.getFirst("AccessToken")));
        if (session == null) return json(401, error(1003, "Access token missing or invalid"));
        if (session.accessUntil < now()) return json(401, error(1007, "Access token expired"));
        String orgId = str(find("users", "user_email", session.email), "organization_id");
        String askedOrg = query.get("organization_id");
        if (askedOrg != null && !askedOrg.equals(orgId)) return json(403, error(1005, "Not a member of organization " + askedOrg));
        switch (call) {
            case "POST /v3/user/signout":
                accessTokens.remove(session.access);
                refreshTokens.remove(session.refresh);
                return json(200, ok(1000, "Signed out", null));
            case "GET /v3/application/list": {
                JsonArray apps = new JsonArray();
                for (JsonElement app : list("applications")) {
                    if (orgId.equals(str(app, "organization_id"))) apps.add(app.getAsJsonObject().deepCopy());
                }
                JsonObject result = new JsonObject();
                result.add("applications", page(apps, query));
                return json(200, ok(1000, "Applications", result));
            }
            case "GET /v3/organization/json": {
                JsonObject org = publicOrg(find("organizations", "organization_id", orgId));
                JsonArray apps = new JsonArray();
                for (JsonElement app : list("applications")) {
                    if (!orgId.equals(str(app, "organization_id"))) continue;
                    JsonObject a = app.getAsJsonObject().deepCopy();
                    JsonArray categories = new JsonArray();
                    for (JsonElement category : list("categories")) {
                        if (!str(app, "application_id").equals(str(category, "application_id"))) continue;
                        JsonObject c = category(category.getAsJsonObject());
                        JsonArray tours = new JsonArray();
                        for (JsonElement tour : list("tours")) {
                            if (str(category, "category_id").equals(str(tour, "category_id"))) tours.add(tour(tour.getAsJsonObject(), false));
                        }
                        c.add("tours", tours);
                        categories.add(c);
                    }
                    a.add("categories", categories);
                    apps.add(a);
                }
                org.add("applications", apps);
                return json(200, ok(1000, "Organization", org));
            }
            case "GET /v3/organization/signature": {
                JsonObject org = find("organizations", "organization_id", orgId);
                JsonObject result = new JsonObject();
                result.add("cdn_signature", org.get("cdn_signature"));
                result.add("cdn_signature_expiry", org.get("cdn_signature_expiry"));
                return json(200, ok(1000, "Signature", result));
            }
            case "GET /v3/category": {
                JsonObject category = find("categories", "category_id", query.get("category_id"));
                if (category == null || !orgId.equals(orgOf(category))) return json(404, error(1010, "Category not found"));
                JsonObject result = new JsonObject();
                result.add("category", category(category));
                return json(200, ok(1000, "Category", result));
            }
            case "GET /v3/tour": {
                JsonObject tour = find("tours", "tour_id", query.get("tour_id"));
                if (tour == null || !orgId.equals(orgOf(tour))) return json(404, error(1010, "Tour not found"));
                JsonObject result = new JsonObject();
                result.add("tour", tour(tour, true));
                return json(200, ok(1000, "Tour", result));
            }
            case "GET /v3/tour/list": {
                JsonArray tours = new JsonArray();
                for (JsonElement tour : list("tours")) {
                    JsonObject t = tour.getAsJsonObject();
                    if (orgId.equals(orgOf(t)) && matches(t, query, "category_id") && matches(t, query, "application_id")
                            && matches(t, query, "type") && (!"1".equals(query.get("published_guides")) || "1".equals(str(t, "is_published")))) {
                        tours.add(tour(t, false));
                    }
                }
                JsonObject result = new JsonObject();
                result.add("tours", page(tours, query));
                JsonObject app = find("applications", "application_id", query.get("application_id"));
                if (app != null && orgId.equals(str(app, "organization_id"))) result.add("application", app.deepCopy());
                return json(200, ok(1000, "Tours", result));
            }
            default:
                return json(404, error(1404, "No such call: " + call));
        }
    }

    private static Reply keyServicesSignIn(String authorization) {
        JsonObject org = orgOfToken(authorization);
        if (org == null) return json(401, error(1001, "Invalid organization key or secret"));
        return signedIn(find("users", "user_email", str(org, "service_user")));
    }

    private static Reply ssoSignIn(String platformToken, JsonObject body) {
        JsonObject org = find("organizations", "secret", str(body, "team_url"));
        if (org == null || platformToken == null
                || !(platformToken.equals(str(org, "orgkey")) || org.equals(orgOfToken(platformToken)))) {
            return json(401, error(1001, "Invalid team URL or token"));
        }
        return signedIn(find("users", "user_email", str(org, "service_user")));
    }

    private static Reply signIn(JsonObject body) {
        String email = str(body, "email_id");
        JsonObject user = find("users", "user_email", email == null ? null : email.trim().toLowerCase());
        if (user == null || !user.has("password") || !str(user, "password").equals(str(body, "password"))) {
            return json(401, error(1002, "Invalid email or password"));
        }
        if (user.has("dual_auth") && user.get("dual_auth").getAsBoolean()) {
            Otp otp = new Otp();
            otp.email = str(user, "user_email");
            otps.values().removeIf(pending -> pending.email.equals(otp.email)); // a new sign-in replaces older codes
            String token = token();
            otps.put(token, otp);
            newCode(otp);
            JsonObject result = new JsonObject();
            result.addProperty("token", token);
            return json(200, ok(1015, "A verification code was sent to " + otp.email, result));
        }
        return signedIn(user);
    }

    private static Reply verifyOtp(JsonObject body) {
        Otp otp = otps.get(String.valueOf(str(body, "token")));
        if (otp == null || otp.until < now()) return json(400, error(1017, "Verification expired, sign in again"));
        if (!otp.code.equals(str(body, "code"))) return json(400, error(1016, "Invalid verification code"));
        otps.remove(str(body, "token"));
        return signedIn(find("users", "user_email", otp.email));
    }

    private static Reply resendOtp(JsonObject body) {
        Otp otp = otps.get(String.valueOf(str(body, "token")));
        if (otp == null || !otp.email.equalsIgnoreCase(String.valueOf(str(body, "email")))) {
            return json(400, error(1017, "Verification expired, sign in again"));
        }
        newCode(otp);
        JsonObject result = new JsonObject();
        result.addProperty("token", str(body, "token"));
        return json(200, ok(1015, "A new verification code was sent to " + otp.email, result));
    }

    private static Reply refresh(String refreshToken) {
        Session old = refreshTokens.get(String.valueOf(refreshToken));
        if (old == null || old.refreshUntil < now()) return json(401, error(1008, "Refresh token expired or invalid"));
        accessTokens.remove(old.access);
        refreshTokens.remove(old.refresh);
        Session session = issue(old.email);
        JsonObject result = new JsonObject();
        result.addProperty("accesstoken", session.access);
        result.addProperty("refreshtoken", session.refresh);
        return json(200, ok(1000, "Token refreshed", result));
    }

    private static Reply signedIn(JsonObject user) {
        if (user == null) return json(404, error(1006, "No user for this organization"));
        Session session = issue(str(user, "user_email"));
        JsonObject org = find("organizations", "organization_id", str(user, "organization_id"));
        JsonObject u = user.deepCopy();
        u.remove("password");
        u.remove("dual_auth");
        u.addProperty("name", str(user, "first_name") + " " + str(user, "last_name"));
        u.addProperty("accesstoken", session.access);
        u.addProperty("refreshtoken", session.refresh);
        u.add("cdn_signature", org.get("cdn_signature"));
        u.add("cdn_signature_expiry", org.get("cdn_signature_expiry"));
        u.add("organization", publicOrg(org));
        JsonObject result = new JsonObject();
        result.add("user", u);
        result.addProperty("token", session.access);
        return json(200, ok(1000, "Signed in", result));
    }

    private static Reply analytics(String path, JsonObject body) {
        JsonObject result = new JsonObject();
        if (path.matches(".*/client/register/?")) {
            String id = "client-" + token();
            clients.put(id, token());
            result.addProperty("app_client_id", id);
            return json(200, status("success", result));
        }
        String secret = clients.get(String.valueOf(str(body, "app_client_id")));
        if (secret == null) {
            result.addProperty("message", "Unknown client");
            return json(404, status("error", result));
        }
        if (path.matches(".*/client/secret/?")) {
            result.addProperty("app_client_secret", secret);
            return json(200, status("success", result));
        }
        JsonElement payload = body.get("payload");
        if (!path.matches(".*/push/?") || payload == null || !payload.isJsonArray() || payload.getAsJsonArray().size() == 0) {
            result.addProperty("message", "Nothing to store");
            return json(400, status("error", result));
        }
        pushes.add(body);
        result.addProperty("message", "Stored " + payload.getAsJsonArray().size() + " event(s)");
        return json(200, status("success", result));
    }

    private static Reply cdn(String path, String rawQuery) {
        cdnRequests.add(rawQuery == null ? path : path + "?" + rawQuery);
        String prefix = "/cdn/qa-organization-v3-";
        if (path.startsWith(prefix) && path.endsWith("/json/timestamp.json")) {
            JsonObject org = find("organizations", "organization_id", path.substring(prefix.length(), path.indexOf('/', prefix.length())));
            if (org == null) return json(404, error(1010, "No such organization"));
            if (!("?" + rawQuery).equals(str(org, "cdn_signature"))) return json(403, error(1011, "Invalid CDN signature"));
            JsonObject apps = new JsonObject();
            long last = num(org, "modification_date");
            for (JsonElement app : list("applications")) {
                if (!str(org, "organization_id").equals(str(app, "organization_id"))) continue;
                JsonObject a = new JsonObject();
                a.add("modification_date", app.getAsJsonObject().get("modification_date"));
                last = Math.max(last, num(app.getAsJsonObject(), "modification_date"));
                JsonArray categories = new JsonArray();
                for (JsonElement category : list("categories")) {
                    if (!str(app, "application_id").equals(str(category, "application_id"))) continue;
                    JsonObject c = category(category.getAsJsonObject());
                    JsonObject entry = new JsonObject();
                    for (String key : new String[]{"category_id", "application_id", "modification_date"}) entry.add(key, c.get(key));
                    last = Math.max(last, num(c, "modification_date"));
                    categories.add(entry);
                }
                a.add("categories", categories);
                apps.add(str(app, "application_id"), a);
            }
            JsonObject timestamp = new JsonObject();
            timestamp.addProperty("last_updated_time", String.valueOf(last));
            timestamp.add("modification_date", org.get("modification_date"));
            timestamp.add("applications", apps);
            return json(200, timestamp);
        }
        if (path.matches(".*\\.(png|jpg|jpeg|gif)")) return new Reply(200, "image/png", png(path));
        if (path.endsWith(".wav")) return new Reply(200, "audio/wav", wav());
        return json(404, error(1404, "No such file"));
    }

    /** A solid square whose colour comes from the path, so different images are told apart. */
    private static byte[] png(String path) {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xffff) / 65536f, 0.55f, 0.85f);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 48; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Half a second of silence: 8 kHz, 8-bit mono PCM in a WAV container. */
    private static byte[] wav() {
        int samples = 4000;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        while (b.hasRemaining()) b.put((byte) 128);
        return b.array();
    }

    /** The organization whose key is the token's "key" claim, if the HS256 signature is made with its secret. */
    private static JsonObject orgOfToken(String jwt) {
        if (jwt == null) return null;
        if (jwt.startsWith("Bearer ")) jwt = jwt.substring(7);
        String[] parts = jwt.trim().split("\\.");
        if (parts.length != 3) return null;
        try {
            Base64.Decoder decoder = Base64.getUrlDecoder();
            JsonObject header = JsonParser.parseString(new String(decoder.decode(parts[0]), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject claims = JsonParser.parseString(new String(decoder.decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject org = find("organizations", "orgkey", str(claims, "key"));
            if (org == null || !"HS256".equals(str(header, "alg"))) return null;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(str(org, "secret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            return MessageDigest.isEqual(expected, decoder.decode(parts[2])) ? org : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static Session issue(String email) {
        Session session = new Session();
        session.email = email;
        session.access = token();
        session.refresh = token();
        session.accessUntil = now() + num(data, "access_token_ttl_seconds") * 1000;
        session.refreshUntil = now() + num(data, "refresh_token_ttl_seconds") * 1000;
        accessTokens.put(session.access, session);
        refreshTokens.put(session.refresh, session);
        return session;
    }

    private static void newCode(Otp otp) {
        otp.code = String.format("%06d", random.nextInt(1000000));
        otp.until = now() + num(data, "otp_ttl_seconds") * 1000;
    }

    private static JsonObject publicOrg(JsonObject org) {
        JsonObject o = org.deepCopy();
        for (String key : new String[]{"secret", "service_user", "cdn_signature", "cdn_signature_expiry"}) o.remove(key);
        return o;
    }

    /** A category with its counts and a modification date that also moves when one of its tours changes. */
    private static JsonObject category(JsonObject category) {
        JsonObject c = category.deepCopy();
        int published = 0, unpublished = 0;
        long date = num(category, "modification_date");
        for (JsonElement tour : list("tours")) {
            if (!str(category, "category_id").equals(str(tour, "category_id"))) continue;
            if ("1".equals(str(tour, "is_published"))) published++; else unpublished++;
            date = Math.max(date, num(tour.getAsJsonObject(), "modification_date"));
        }
        c.addProperty("organization_id", orgOf(category));
        c.addProperty("modification_date", String.valueOf(date));
        c.addProperty("total_publish_tour", String.valueOf(published));
        c.addProperty("total_unpublish_tour", String.valueOf(unpublished));
        c.addProperty("has_tour", published + unpublished > 0 ? "1" : "0");
        c.addProperty("has_child", "0");
        c.addProperty("total_sub_category", "0");
        return c;
    }

    /** A tour as the lists send it, or (numericId) as /v3/tour sends it, with its derived fields. */
    private static JsonObject tour(JsonObject tour, boolean numericId) {
        JsonObject t = tour.deepCopy();
        JsonObject category = find("categories", "category_id", str(tour, "category_id"));
        JsonObject creator = find("users", "user_id", str(tour, "creator_id"));
        if (numericId) t.addProperty("tour_id", Integer.parseInt(str(tour, "tour_id")));
        if (t.has("tour_settings") && t.get("tour_settings").isJsonObject()) t.addProperty("tour_settings", gson.toJson(t.get("tour_settings")));
        t.addProperty("application_id", str(category, "application_id"));
        t.addProperty("organization_id", orgOf(category));
        t.addProperty("category_title", str(category, "category_title"));
        t.addProperty("user_id", str(tour, "creator_id"));
        if (creator != null) {
            for (String key : new String[]{"first_name", "last_name", "email"}) t.add("user_" + key, creator.get(key.equals("email") ? "user_email" : key));
        }
        JsonArray media = t.has("media_files") ? t.getAsJsonArray("media_files") : new JsonArray();
        t.add("video_url", media.size() > 0 ? media.get(0).getAsJsonObject().get("video") : JsonNull.INSTANCE);
        JsonArray steps = t.has("steps") ? t.getAsJsonArray("steps") : new JsonArray();
        for (int i = 0; i < steps.size(); i++) {
            JsonObject step = steps.get(i).getAsJsonObject();
            step.add("tour_id", tour.get("tour_id"));
            step.addProperty("application_id", str(category, "application_id"));
            step.addProperty("step_order", String.valueOf(i + 1));
            if (step.has("screen_url")) step.add("image_url", step.get("screen_url"));
        }
        t.addProperty("step_count", String.valueOf(steps.size()));
        return t;
    }

    private static String orgOf(JsonObject item) {
        if (!item.has("application_id")) item = find("categories", "category_id", str(item, "category_id"));
        JsonObject app = item == null ? null : find("applications", "application_id", str(item, "application_id"));
        return app == null ? null : str(app, "organization_id");
    }

    private static boolean matches(JsonObject tour, Map<String, String> query, String key) {
        String wanted = query.get(key);
        if (wanted == null) return true;
        String value = key.equals("application_id") ? str(find("categories", "category_id", str(tour, "category_id")), key) : str(tour, key);
        return wanted.equals(value);
    }

    private static JsonArray page(JsonArray items, Map<String, String> query) {
        int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : items.size();
        JsonArray page = new JsonArray();
        for (int i = Math.max(offset, 0); i < items.size() && page.size() < limit; i++) page.add(items.get(i));
        return page;
    }

    private static JsonArray list(String name) {
        return data.getAsJsonArray(name);
    }

    private static JsonObject find(String array, String field, String value) {
        if (value == null) return null;
        for (JsonElement item : list(array)) {
            if (value.equals(str(item, field))) return item.getAsJsonObject();
        }
        return null;
    }

    private static String str(JsonElement item, String field) {
        if (item == null || !item.isJsonObject()) return null;
        JsonElement value = item.getAsJsonObject().get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static long num(JsonObject item, String field) {
        try {
            return Long.parseLong(str(item, field));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonObject ok(int code, String message, JsonElement result) {
        JsonObject o = error(code, message);
        o.addProperty("error", false);
        if (result != null) o.add("data", result);
        return o;
    }

    private static JsonObject error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", true);
        o.addProperty("code", code);
        JsonArray messages = new JsonArray();
        messages.add(message);
        o.add("message", messages);
        return o;
    }

    private static JsonObject status(String status, JsonObject result) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.add("data", result);
        return o;
    }

    private static Reply json(int status, JsonObject body) {
        return new Reply(status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject body(byte[] bytes) {
        try {
            JsonElement element = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            try {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return query;
    }

    private static String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
