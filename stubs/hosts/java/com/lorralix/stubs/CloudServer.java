/*
 * Stands in for the app's cloud server (the services of com.lorralix.meribee.net: sign-in, MQTT credentials, the
 * account's gateways and their registration, user detail, nickname, password change, account deletion, logout,
 * avatar upload and download). A JDK HTTP server on 127.0.0.1, on the port of settings.xml's cloud_base_url. Its state
 * lives in memory, seeded on every start from stubs/hosts/resources/cloud-seed.json; answers come from that state.
 * Codes: "10001" success, "40007" token not valid, 4000x refusals (see REFUSALS below).
 */
package com.lorralix.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CloudServer {
    static final String OK = "10001";
    static final String TOKEN_INVALID = "40007";
    // REFUSALS
    static final String WRONG_LOGIN = "40001";
    static final String EMPTY_NICKNAME = "40002";
    static final String WRONG_PASSWORD = "40003";
    static final String EMPTY_NEW_PASSWORD = "40004";
    static final String BAD_AVATAR = "40005";
    static final String BAD_GATEWAY = "40006";

    private static final Gson GSON = new Gson();
    private static HttpServer server;
    private static ExecutorService executor;
    private static State state;

    private CloudServer() {}

    /** Starts with fresh state from the seed, on the port of the app's default cloud URL. */
    public static synchronized void start() {
        start(defaultPort());
    }

    public static synchronized void start(int port) {
        stop();
        state = GSON.fromJson(readResource("cloud-seed.json"), State.class);
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cloud stand-in cannot listen on 127.0.0.1:" + port, e);
        }
        server.createContext("/", CloudServer::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    // ---- state ----

    static final class State {
        Mqtt mqtt;
        List<Account> accounts = new ArrayList<>();
        /** token -> user id, and refresh token -> user id. */
        Map<String, String> tokens = new HashMap<>();
        Map<String, String> refreshTokens = new HashMap<>();

        Account byToken(String token) {
            String userId = token == null ? null : tokens.get(token);
            if (userId == null) return null;
            for (Account a : accounts) if (a.userId.equals(userId) && !a.deleted) return a;
            return null;
        }
    }

    static final class Mqtt {
        String endpoint;
        String username;
        String password;
    }

    static final class Account {
        String userId;
        String email;
        String password;
        String nickname;
        String latestUpdated;
        List<Gateway> gateways = new ArrayList<>();
        boolean deleted;
        transient byte[] avatar;
    }

    static final class Gateway {
        String deviceId;
        String friendlyName;
        String accessRole;
    }

    // ---- dispatch ----

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String route = ex.getRequestMethod() + " " + path.replaceAll("/+$", "");
            Reply reply;
            synchronized (CloudServer.class) {
                reply = route(route, ex);
            }
            send(ex, reply);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, new Reply(500, "text/plain", "server error".getBytes(StandardCharsets.UTF_8), null));
        }
    }

    private static Reply route(String route, HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        if (route.endsWith("/user/login") && route.startsWith("POST")) return login(json(body));
        Account account = state.byToken(ex.getRequestHeaders().getFirst("token"));
        boolean download = route.endsWith("/user/icon") && route.startsWith("GET");
        if (account == null) {
            return download ? new Reply(401, "application/json", wrap(TOKEN_INVALID, "token invalid", null), null)
                    : ok(TOKEN_INVALID, "token invalid", null);
        }
        if (download) return downloadIcon(account, queryParam(ex.getRequestURI(), "userId"));
        if (route.startsWith("POST")) {
            if (route.endsWith("/user/mqttAuth")) return mqttAuth(account, json(body));
            if (route.endsWith("/user/nickname")) return nickname(account, json(body));
            if (route.endsWith("/user/password")) return password(account, json(body));
            if (route.endsWith("/user/delete")) return delete(account, json(body));
            if (route.endsWith("/user/logout")) return logout(ex.getRequestHeaders().getFirst("token"));
            if (route.endsWith("/user/icon")) return uploadIcon(account, ex.getRequestHeaders().getFirst("Content-Type"), body);
            if (route.endsWith("/gateway/register")) return registerGateway(account, json(body));
        } else if (route.startsWith("GET")) {
            if (route.endsWith("/user/detail")) return detail(account);
            if (route.endsWith("/gateway/list")) return gateways(account);
        }
        return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
    }

    // ---- endpoints ----

    private static Reply login(JsonObject req) {
        String email = str(req, "email");
        String password = str(req, "password");
        for (Account a : state.accounts) {
            if (!a.deleted && a.email.equalsIgnoreCase(email.trim()) && a.password.equals(password)) {
                String token = UUID.randomUUID().toString();
                String refresh = UUID.randomUUID().toString();
                state.tokens.put(token, a.userId);
                state.refreshTokens.put(refresh, a.userId);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("token", token);
                data.put("userId", a.userId);
                data.put("refreshToken", refresh);
                return ok(OK, "ok", data);
            }
        }
        return ok(WRONG_LOGIN, "wrong e-mail or password", null);
    }

    private static Reply mqttAuth(Account a, JsonObject req) {
        String uuid = str(req, "uuid");
        Map<String, Object> auth = new LinkedHashMap<>();
        auth.put("endpoint", state.mqtt.endpoint);
        auth.put("username", state.mqtt.username);
        auth.put("password", state.mqtt.password);
        auth.put("clientId", "app-" + a.userId + "-" + (uuid.isEmpty() ? UUID.randomUUID().toString() : uuid));
        return ok(OK, "ok", Map.of("mqttAuth", auth));
    }

    private static Reply detail(Account a) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("userId", a.userId);
        user.put("email", a.email);
        user.put("nickname", a.nickname);
        user.put("latestUpdated", a.latestUpdated);
        return ok(OK, "ok", Map.of("user", user));
    }

    private static Reply nickname(Account a, JsonObject req) {
        String nickname = str(req, "nickname").trim();
        if (nickname.isEmpty()) return ok(EMPTY_NICKNAME, "nickname empty", null);
        a.nickname = nickname;
        return ok(OK, "ok", null);
    }

    private static Reply password(Account a, JsonObject req) {
        if (!a.password.equals(str(req, "oldPassword"))) return ok(WRONG_PASSWORD, "wrong password", null);
        String newPassword = str(req, "newPassword");
        if (newPassword.isEmpty()) return ok(EMPTY_NEW_PASSWORD, "new password empty", null);
        a.password = newPassword;
        return ok(OK, "ok", null);
    }

    private static Reply delete(Account a, JsonObject req) {
        if (!a.password.equals(str(req, "password"))) return ok(WRONG_PASSWORD, "wrong password", null);
        a.deleted = true;
        state.tokens.values().removeIf(a.userId::equals);
        state.refreshTokens.values().removeIf(a.userId::equals);
        return ok(OK, "ok", null);
    }

    private static Reply logout(String token) {
        state.tokens.remove(token);
        return ok(OK, "ok", null);
    }

    private static Reply uploadIcon(Account a, String contentType, byte[] body) {
        Map<String, byte[]> parts = parseMultipart(contentType == null ? "" : contentType, body);
        byte[] image = parts.get("image");
        byte[] userId = parts.get("userId");
        if (image == null || image.length == 0 || userId == null
                || !a.userId.equals(new String(userId, StandardCharsets.UTF_8).trim())) {
            return ok(BAD_AVATAR, "bad avatar upload", null);
        }
        a.avatar = image;
        String now = String.valueOf(System.currentTimeMillis());
        a.latestUpdated = now.equals(a.latestUpdated) ? now + "1" : now;
        return ok(OK, "ok", null);
    }

    private static Reply downloadIcon(Account a, String userId) {
        if (!a.userId.equals(userId) || a.avatar == null) {
            return new Reply(404, "text/plain", "no avatar".getBytes(StandardCharsets.UTF_8), null);
        }
        return new Reply(200, "image/jpeg", a.avatar, a.latestUpdated);
    }

    private static Reply gateways(Account a) {
        return ok(OK, "ok", Map.of("list", a.gateways));
    }

    private static Reply registerGateway(Account a, JsonObject req) {
        String deviceId = str(req, "deviceId");
        if (deviceId.isEmpty()) return ok(BAD_GATEWAY, "no gateway id", null);
        String name = str(req, "friendlyName");
        Gateway gateway = null;
        for (Gateway g : a.gateways) if (g.deviceId.equals(deviceId)) gateway = g;
        if (gateway == null) {
            gateway = new Gateway();
            gateway.deviceId = deviceId;
            a.gateways.add(gateway);
        }
        gateway.friendlyName = name.isEmpty() ? deviceId : name;
        gateway.accessRole = "owner";
        return ok(OK, "ok", null);
    }

    // ---- helpers ----

    private record Reply(int status, String type, byte[] body, String latestUpdated) {}

    private static Reply ok(String code, String msg, Object data) {
        return new Reply(200, "application/json", wrap(code, msg, data), null);
    }

    private static byte[] wrap(String code, String msg, Object data) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", code);
        map.put("msg", msg);
        map.put("data", data);
        return GSON.toJson(map).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        ex.getResponseHeaders().set("Content-Type", reply.type());
        if (reply.latestUpdated() != null) ex.getResponseHeaders().set("latestUpdated", reply.latestUpdated());
        ex.sendResponseHeaders(reply.status(), reply.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private static JsonObject json(byte[] body) {
        try {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String queryParam(URI uri, String name) {
        String query = uri.getRawQuery();
        if (query == null) return "";
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    /** The named parts of a multipart/form-data body. */
    static Map<String, byte[]> parseMultipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!b.find()) return parts;
        byte[] delimiter = ("--" + b.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile(";\\s*name=\"([^\"]*)\"");
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            start += 2;
            int headersEnd = indexOf(body, headerEnd, start);
            if (headersEnd < 0) break;
            int next = indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            Matcher m = name.matcher(headers);
            if (m.find()) parts.put(m.group(1), Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2)));
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** The port of cloud_base_url in the app's settings.xml (8080 when it cannot be read). */
    static int defaultPort() {
        try {
            String xml = Files.readString(Path.of("src/main/res/values/settings.xml"));
            Matcher m = Pattern.compile("name=\"cloud_base_url\"[^>]*>([^<]+)<").matcher(xml);
            if (m.find()) {
                int port = URI.create(m.group(1).trim()).getPort();
                if (port > 0) return port;
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return 8080;
    }

    /** A seed file, from the class path (test resources) or else from stubs/hosts/resources. */
    static String readResource(String name) {
        try (InputStream in = CloudServer.class.getClassLoader().getResourceAsStream(name)) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return Files.readString(Path.of("stubs/hosts/resources", name));
        } catch (IOException e) {
            throw new IllegalStateException("seed file " + name + " not found", e);
        }
    }
}
