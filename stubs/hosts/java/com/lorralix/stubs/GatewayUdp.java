/*
 * Stands in for the UDP side of the Zigbee gateway device (what com.lorralix.meribee.udp.UdpClient talks to): on
 * 127.0.0.1:9880 it answers the scan with its gateway description, the local bind with code 200 and its local MQTT
 * credentials RSA-encrypted (RSA/ECB/PKCS1Padding, base64) with the public half of the key pair whose private half is
 * BindGatewayActivity.key, and the cloud bind with 200, 6620 (already bound to this account) or 6621 (bound to
 * another account). State in memory, seeded on every start from stubs/hosts/resources/gateway-udp-seed.json; the
 * gateway id comes from the MQTT side's gateway-seed.json when that file names one.
 */
package com.lorralix.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Cipher;

public final class GatewayUdp {
    public static final int PORT = 9880;
    static final int OK = 200;
    static final int BOUND_TO_THIS_ACCOUNT = 6620;
    static final int BOUND_TO_OTHER_ACCOUNT = 6621;

    private static final Gson GSON = new Gson();
    private static DatagramSocket socket;
    private static Thread thread;
    private static State state;

    private GatewayUdp() {}

    static final class State {
        String deviceID;
        String name;
        boolean isConnectNet;
        List<String> subList = new ArrayList<>();
        String mqttUsername;
        String mqttPassword;
        /** The account the gateway is bound to in the cloud; "" when unbound. */
        String boundUserId = "";
        String publicKey;
    }

    /** Starts with fresh state from the seed. */
    public static synchronized void start() {
        stop();
        state = GSON.fromJson(CloudServer.readResource("gateway-udp-seed.json"), State.class);
        String id = gatewayIdFromMqttSeed();
        if (id != null && !id.isEmpty()) state.deviceID = id;
        try {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        } catch (SocketException e) {
            throw new IllegalStateException("gateway stand-in cannot listen on 127.0.0.1:" + PORT, e);
        }
        DatagramSocket own = socket;
        thread = new Thread(() -> loop(own), "gateway-udp");
        thread.setDaemon(true);
        thread.start();
    }

    public static synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        if (thread != null) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }

    /** The gateway id of the MQTT side's seed (gateway-seed.json, key "gatewayId"), if it exists. */
    private static String gatewayIdFromMqttSeed() {
        try {
            JsonElement id = JsonParser.parseString(CloudServer.readResource("gateway-seed.json"))
                    .getAsJsonObject().get("gatewayId");
            return id != null && id.isJsonPrimitive() ? id.getAsString() : null;
        } catch (RuntimeException ignored) {
            return null; // no MQTT-side seed: the UDP seed's id stays
        }
    }

    private static void loop(DatagramSocket own) {
        byte[] buffer = new byte[2048];
        while (!own.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                own.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                String reply;
                synchronized (GatewayUdp.class) {
                    reply = answer(text);
                }
                if (reply == null) continue;
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                own.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
            } catch (Exception e) {
                if (!own.isClosed()) e.printStackTrace();
            }
        }
    }

    /** The reply to one request, or null when the request is not for this gateway. */
    private static String answer(String text) throws Exception {
        JsonObject req;
        try {
            req = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
        String method = str(req, "method");
        Map<String, Object> reply = new LinkedHashMap<>();
        if (method.equals("scan")) {
            reply.put("method", "scanReply");
            reply.put("deviceID", state.deviceID);
            reply.put("name", state.name);
            reply.put("isConnectNet", state.isConnectNet);
            reply.put("subList", state.subList);
            reply.put("accessRole", "");
            return GSON.toJson(reply);
        }
        if (!state.deviceID.equals(str(req, "deviceID"))) return null;
        if (method.equals("bind")) {
            reply.put("method", "bindReply");
            reply.put("code", OK);
            reply.put("username", encrypt(state.mqttUsername));
            reply.put("passwd", encrypt(state.mqttPassword));
            return GSON.toJson(reply);
        }
        if (method.equals("bindCloud")) {
            String userId = str(req, "userId");
            int code;
            if (userId.isEmpty()) {
                code = BOUND_TO_OTHER_ACCOUNT;
            } else if (state.boundUserId.isEmpty()) {
                state.boundUserId = userId;
                code = OK;
            } else {
                code = state.boundUserId.equals(userId) ? BOUND_TO_THIS_ACCOUNT : BOUND_TO_OTHER_ACCOUNT;
            }
            reply.put("method", "bindCloudReply");
            reply.put("code", code);
            return GSON.toJson(reply);
        }
        return null;
    }

    private static String encrypt(String plain) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(state.publicKey)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
