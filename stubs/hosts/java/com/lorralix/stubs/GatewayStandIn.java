/*
 * Stands in for the MQTT side of the Zigbee gateway device. It connects to the broker (Broker, 127.0.0.1:1883) as the
 * gateway, whose id is in stubs/hosts/resources/gateway-seed.json, listens on the request topic MqttTopicUtils
 * defines and answers every request the app's MqttTopicUtils sends, from in-memory state seeded from that file on
 * every start: devices, their TSLs and property values, groups (rooms), scenes and saved configs. Replies use the
 * reply beans' property names as JSON keys. A property set or a device service (directly or as a called scene's action)
 * changes the state and is reported back as a property post, and a scene call or stop reports the scene status, as the
 * gateway does.
 */
package com.lorralix.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.lorralix.meribee.bean.mqttsub.Scene;
import com.lorralix.meribee.utils.MqttTopicUtils;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Each start() stops any earlier client, rebuilds State from the seed, then connects and
 * subscribes with a Paho async client; if either step fails, it stops that client again before
 * throwing. Paho's callback thread passes each request payload to onRequest, which handles one
 * message at a time under LOCK and drops requests once stop() has cleared the client. answer()
 * builds a reply that echoes the request's id and deviceID and publishes it on the reply topic
 * first. It then posts any changed properties, and for a scene call it runs the scene's actions
 * before publishing the scene status. Notify ids are the gateway id plus a static counter that
 * start() never resets.
 */
public final class GatewayStandIn {
    static final int OK = 200;
    static final int BAD_REQUEST = 400;
    static final int NOT_FOUND = 404;
    private static final long WAIT_MS = 20000;
    private static final MqttTopicUtils PROTOCOL = MqttTopicUtils.INSTANCE;

    /** Requests are handled one at a time under this lock (not the class lock, which stop() holds). */
    private static final Object LOCK = new Object();
    private static volatile MqttAsyncClient client;
    private static State state;
    private static int notifyCount;

    private GatewayStandIn() {}

    /** The gateway's state; everything is read from and written to it under the class lock. */
    static final class State {
        String gatewayId;
        String version;
        final Map<String, JsonObject> devices = new LinkedHashMap<>();
        final Map<String, JsonObject> tsls = new LinkedHashMap<>();
        final Map<String, JsonObject> properties = new LinkedHashMap<>();
        final Map<String, JsonObject> groups = new LinkedHashMap<>();
        /** sceneIdentifier -> the SceneAddModel JSON as the app sent it. */
        final Map<String, JsonObject> scenes = new LinkedHashMap<>();
        final Map<String, String> sceneEnabled = new LinkedHashMap<>();
        final Map<String, String> sceneStatus = new LinkedHashMap<>();
        JsonObject config = new JsonObject();
        String timezone = "";
    }

    /** Connects with fresh state from the seed; the broker must be running. */
    public static synchronized void start() {
        stop();
        state = load(JsonParser.parseString(CloudServer.readResource("gateway-seed.json")).getAsJsonObject());
        MqttAsyncClient c = null;
        try {
            c = new MqttAsyncClient("tcp://" + Broker.HOST + ":" + Broker.PORT,
                    "gateway-" + state.gatewayId, new MemoryPersistence());
            c.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    System.out.println("gateway stand-in: connection lost " + cause);
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    onRequest(new String(message.getPayload(), StandardCharsets.UTF_8));
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {}
            });
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(true);
            options.setAutomaticReconnect(true);
            options.setMaxInflight(1000);
            // one protocol version: Paho's default falls back to 3.1 by starting a new connect when one fails, also
            // when stop() ends it
            options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
            c.connect(options).waitForCompletion(WAIT_MS);
            c.subscribe(PROTOCOL.requestTopic(state.gatewayId), 1).waitForCompletion(WAIT_MS);
            client = c;
        } catch (MqttException e) {
            // A client left reconnecting under the same id would keep taking the next one's session over.
            client = c;
            stop();
            throw new IllegalStateException("gateway stand-in cannot connect to the broker", e);
        }
    }

    public static synchronized void stop() {
        MqttAsyncClient c = client;
        if (c == null) return;
        client = null;
        try {
            // Also ends a reconnect in progress (after a broker restart), which close alone refuses: a client left
            // reconnecting under the same id would take the next stand-in's session over.
            c.disconnectForcibly(0, 1000);
            c.close(true);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /** The gateway id of the running stand-in, from its seed. */
    public static synchronized String gatewayId() {
        return state == null ? null : state.gatewayId;
    }

    private static State load(JsonObject seed) {
        State s = new State();
        s.gatewayId = seed.get("gatewayId").getAsString();
        s.version = str(seed, "version");
        JsonObject tslTemplates = seed.getAsJsonObject("tsls");
        for (JsonElement e : seed.getAsJsonArray("devices")) {
            JsonObject d = e.getAsJsonObject().deepCopy();
            String id = str(d, "deviceID");
            s.tsls.put(id, tslTemplates.getAsJsonObject(str(d, "tsl")).deepCopy());
            s.properties.put(id, d.getAsJsonObject("properties"));
            d.remove("tsl");
            d.remove("properties");
            s.devices.put(id, d);
        }
        for (JsonElement e : seed.getAsJsonArray("groups")) {
            s.groups.put(str(e.getAsJsonObject(), "groupIdentifier"), e.getAsJsonObject().deepCopy());
        }
        for (JsonElement e : seed.getAsJsonArray("scenes")) {
            String id = str(e.getAsJsonObject(), "sceneIdentifier");
            s.scenes.put(id, e.getAsJsonObject().deepCopy());
            s.sceneEnabled.put(id, "true");
            s.sceneStatus.put(id, Scene.SceneStatus.status_stoped);
        }
        if (seed.has("config")) s.config = seed.getAsJsonObject("config").deepCopy();
        return s;
    }

    private static void onRequest(String text) {
        synchronized (LOCK) {
            if (client == null) return;
            try {
                answer(JsonParser.parseString(text).getAsJsonObject());
            } catch (RuntimeException e) {
                System.out.println("gateway stand-in: bad request " + text + ": " + e);
            }
        }
    }

    private static void answer(JsonObject req) {
        String method = str(req, "method");
        // the app's answers to the gateway's own messages (bind reply) need no answer
        if (method.endsWith(MqttTopicUtils.REPLY_SUFFIX)) return;
        String deviceID = str(req, "deviceID");
        JsonObject params = object(req, "params");
        JsonObject reply = new JsonObject();
        reply.addProperty("id", str(req, "id"));
        reply.addProperty("method", PROTOCOL.reply(method));
        reply.addProperty("deviceID", deviceID);
        JsonObject changed = null;
        String statusScene = null;
        switch (method) {
            case MqttTopicUtils.METHOD_DEVICES_GET: {
                JsonObject data = new JsonObject();
                data.addProperty("parentDeviceID", state.gatewayId);
                JsonArray list = new JsonArray();
                state.devices.values().forEach(d -> list.add(d.deepCopy()));
                data.add("deviceList", list);
                reply.add("data", data);
                code(reply, OK);
                break;
            }
            case MqttTopicUtils.METHOD_TSL_GET: {
                JsonObject tsl = state.tsls.get(deviceID);
                if (tsl != null) reply.add("tsl", tsl.deepCopy());
                code(reply, tsl != null ? OK : NOT_FOUND);
                break;
            }
            case MqttTopicUtils.METHOD_PROPERTY_GET: {
                JsonObject props = state.properties.get(deviceID);
                if (props == null) {
                    code(reply, NOT_FOUND);
                    break;
                }
                JsonObject data = new JsonObject();
                JsonArray names = array(params, "inputData");
                if (names.size() == 0) names.addAll(keys(props));
                for (JsonElement n : names) {
                    if (props.has(n.getAsString())) data.add(n.getAsString(), props.get(n.getAsString()));
                }
                reply.add("data", data);
                code(reply, OK);
                break;
            }
            case MqttTopicUtils.METHOD_PROPERTY_SET: {
                changed = setProperties(deviceID, params);
                code(reply, changed == null ? NOT_FOUND : changed.size() == 0 ? BAD_REQUEST : OK);
                break;
            }
            case MqttTopicUtils.METHOD_SERVICE_SET: {
                String service = str(params, "serviceIdentifier");
                reply.addProperty("serviceIdentifier", service);
                changed = runService(deviceID, service, object(params, "inputData"));
                code(reply, changed == null ? (state.devices.containsKey(deviceID) ? BAD_REQUEST : NOT_FOUND) : OK);
                break;
            }
            case MqttTopicUtils.METHOD_CONFIG_SET: {
                String identifier = str(params, "identifier");
                JsonElement data = params.has("data") ? params.get("data") : new JsonObject();
                state.config.add(identifier, data);
                reply.addProperty("identifier", identifier);
                reply.add("data", data);
                code(reply, identifier.isEmpty() ? BAD_REQUEST : OK);
                break;
            }
            case MqttTopicUtils.METHOD_TIMEZONE_SET: {
                state.timezone = str(params, "timezone");
                code(reply, state.timezone.isEmpty() ? BAD_REQUEST : OK);
                break;
            }
            case MqttTopicUtils.METHOD_SCENE_GET: {
                JsonObject scene = state.scenes.get(str(params, "sceneIdentifier"));
                if (scene != null) {
                    JsonObject data = new JsonObject();
                    data.add("sceneJson", scene.deepCopy());
                    reply.add("data", data);
                }
                code(reply, scene != null ? OK : NOT_FOUND);
                break;
            }
            case MqttTopicUtils.METHOD_SCENE_ADD: {
                // the request is the scene model itself
                String id = str(req, "sceneIdentifier");
                reply.addProperty("sceneIdentifier", id);
                if (id.isEmpty()) {
                    code(reply, BAD_REQUEST);
                    break;
                }
                JsonObject scene = req.deepCopy();
                scene.addProperty("deviceID", state.gatewayId);
                state.scenes.put(id, scene);
                state.sceneEnabled.putIfAbsent(id, "true");
                state.sceneStatus.putIfAbsent(id, Scene.SceneStatus.status_stoped);
                splitKnown(reply, array(scene, "subDevices"));
                code(reply, OK);
                break;
            }
            case MqttTopicUtils.METHOD_SCENE_DELETE: {
                String id = str(params, "sceneIdentifier");
                reply.addProperty("sceneIdentifier", id);
                boolean found = state.scenes.remove(id) != null;
                state.sceneEnabled.remove(id);
                state.sceneStatus.remove(id);
                reply.addProperty("isDeleteScene", found);
                splitKnown(reply, array(params, "subDevices"));
                code(reply, found ? OK : NOT_FOUND);
                break;
            }
            case MqttTopicUtils.METHOD_SCENE_CALL:
            case MqttTopicUtils.METHOD_SCENE_STOP: {
                String id = str(params, "sceneIdentifier");
                reply.addProperty("sceneIdentifier", id);
                JsonObject scene = state.scenes.get(id);
                if (scene != null) {
                    boolean call = method.equals(MqttTopicUtils.METHOD_SCENE_CALL);
                    state.sceneStatus.put(id, call ? Scene.SceneStatus.status_executing : Scene.SceneStatus.status_stoped);
                    statusScene = id;
                }
                code(reply, scene != null ? OK : NOT_FOUND);
                break;
            }
            case MqttTopicUtils.METHOD_SCENE_ENABLE:
            case MqttTopicUtils.METHOD_SCENE_DISABLE: {
                String id = str(params, "sceneIdentifier");
                reply.addProperty("sceneIdentifier", id);
                boolean found = state.scenes.containsKey(id);
                if (found) state.sceneEnabled.put(id, String.valueOf(method.equals(MqttTopicUtils.METHOD_SCENE_ENABLE)));
                code(reply, found ? OK : NOT_FOUND);
                break;
            }
            case MqttTopicUtils.METHOD_SCENE_LIST: {
                JsonArray scenes = new JsonArray();
                state.scenes.forEach((id, model) -> {
                    JsonObject s = new JsonObject();
                    s.addProperty("sceneIdentifier", id);
                    s.addProperty("scenesEnabled", state.sceneEnabled.get(id));
                    s.addProperty("scenesName", str(model, "scenesName"));
                    s.addProperty("sceneStatus", state.sceneStatus.get(id));
                    if (model.has("config")) s.add("config", model.get("config"));
                    scenes.add(s);
                });
                JsonObject data = new JsonObject();
                data.add("scenes", scenes);
                reply.add("data", data);
                code(reply, OK);
                break;
            }
            case MqttTopicUtils.METHOD_GROUP_CREATE: {
                String id = str(params, "groupIdentifier");
                reply.addProperty("groupIdentifier", id);
                if (id.isEmpty()) {
                    code(reply, BAD_REQUEST);
                    break;
                }
                splitKnown(reply, array(params, "subDevices"));
                JsonObject group = new JsonObject();
                group.addProperty("groupIdentifier", id);
                group.addProperty("groupName", str(params, "groupName"));
                group.add("subDevices", reply.get("succList").deepCopy());
                if (params.has("config")) group.add("config", params.get("config"));
                state.groups.put(id, group);
                code(reply, OK);
                break;
            }
            case MqttTopicUtils.METHOD_GROUP_DELETE: {
                String id = str(params, "groupIdentifier");
                reply.addProperty("groupIdentifier", id);
                reply.add("succList", new JsonArray());
                reply.add("errorList", new JsonArray());
                code(reply, state.groups.remove(id) != null ? OK : NOT_FOUND);
                break;
            }
            case MqttTopicUtils.METHOD_GROUP_ENUM: {
                JsonArray groups = new JsonArray();
                state.groups.values().forEach(g -> groups.add(g.deepCopy()));
                JsonObject data = new JsonObject();
                data.add("groups", groups);
                reply.add("data", data);
                code(reply, OK);
                break;
            }
            default:
                code(reply, BAD_REQUEST);
        }
        publish(PROTOCOL.replyTopic(state.gatewayId), reply);
        if (changed != null && changed.size() > 0) postProperties(deviceID, changed);
        if (statusScene != null) {
            if (Scene.SceneStatus.status_executing.equals(state.sceneStatus.get(statusScene))) {
                runActions(state.scenes.get(statusScene));
            }
            JsonObject status = notifyMessage(MqttTopicUtils.NOTIFY_SCENE_STATUS, state.gatewayId);
            status.addProperty("sceneIdentifier", statusScene);
            status.addProperty("sceneStatus", state.sceneStatus.get(statusScene));
            publish(PROTOCOL.notifyTopic(state.gatewayId), status);
        }
    }

    /** Writes the given values; null for an unknown device, else the keys the device has that changed. */
    private static JsonObject setProperties(String deviceID, JsonObject values) {
        JsonObject props = state.properties.get(deviceID);
        if (props == null) return null;
        JsonObject changed = new JsonObject();
        for (Map.Entry<String, JsonElement> e : values.entrySet()) {
            if (!props.has(e.getKey())) continue;
            props.add(e.getKey(), e.getValue());
            changed.add(e.getKey(), e.getValue());
        }
        return changed;
    }

    /**
     * Runs a service that the device's TSL lists, with the params the app writes: on, off and toggle set OnOff (a
     * curtain's lift), the level, colour temperature and lift services set their property from their param. Null when
     * the device or its TSL lacks the service, or a param is missing.
     */
    private static JsonObject runService(String deviceID, String service, JsonObject params) {
        JsonObject tsl = state.tsls.get(deviceID);
        JsonObject props = state.properties.get(deviceID);
        if (tsl == null || props == null || !hasService(tsl, service)) return null;
        JsonObject values = new JsonObject();
        switch (service) {
            case "OnOffClusterOn":
            case "OnOffClusterOff":
            case "OnOffClusterToggle": {
                String key = props.has("OnOff") ? "OnOff" : "CurrentLiftPercentage";
                boolean on = service.endsWith("On") || service.endsWith("Toggle") && props.get(key).getAsInt() == 0;
                values.addProperty(key, on ? (key.equals("OnOff") ? 1 : 100) : 0);
                break;
            }
            case "LevelControlClusterMoveToLevelWithOnOff":
                if (!params.has("Level")) return null;
                values.add("CurrentLevel", params.get("Level"));
                values.addProperty("OnOff", 1);
                break;
            case "ControlClusterMoveToColorTemperature":
                if (!params.has("ColorTemperature")) return null;
                values.add("ColorTemperature", params.get("ColorTemperature"));
                break;
            case "WindowCoveringGoToLiftPercentage":
                if (!params.has("Percentage")) return null;
                values.add("CurrentLiftPercentage", params.get("Percentage"));
                break;
            default:
                return null;
        }
        return setProperties(deviceID, values);
    }

    /** A called scene's device and group actions, applied at once, each reported as a property post. */
    private static void runActions(JsonObject scene) {
        if (scene == null) return;
        for (JsonElement e : array(scene, "actions")) {
            JsonObject action = e.getAsJsonObject();
            JsonArray targets = new JsonArray();
            if ("group".equals(str(action, "type"))) {
                JsonObject group = state.groups.get(str(action, "groupIdentifier"));
                if (group != null) targets.addAll(array(group, "subDevices"));
            } else if ("device".equals(str(action, "type"))) {
                targets.add(str(action, "deviceID"));
            }
            for (JsonElement t : targets) {
                String deviceID = t.getAsString();
                JsonObject changed;
                if ("property".equals(str(action, "outType"))) {
                    JsonObject values = new JsonObject();
                    values.add(str(action, "propIdentifier"), number(str(action, "propValue")));
                    changed = setProperties(deviceID, values);
                } else {
                    changed = runService(deviceID, str(action, "serviceIdentifier"), object(action, "serviceParams"));
                }
                if (changed != null && changed.size() > 0) postProperties(deviceID, changed);
            }
        }
    }

    private static void postProperties(String deviceID, JsonObject changed) {
        JsonObject post = notifyMessage(MqttTopicUtils.NOTIFY_PROPERTY_POST, deviceID);
        JsonObject params = new JsonObject();
        changed.entrySet().forEach(e -> {
            JsonObject value = new JsonObject();
            value.add("value", e.getValue());
            params.add(e.getKey(), value);
        });
        post.add("params", params);
        publish(PROTOCOL.notifyTopic(state.gatewayId), post);
    }

    private static JsonObject notifyMessage(String method, String deviceID) {
        JsonObject msg = new JsonObject();
        msg.addProperty("id", state.gatewayId + "-" + (++notifyCount));
        msg.addProperty("method", method);
        msg.addProperty("deviceID", deviceID);
        return msg;
    }

    /** succList: the ids of known devices; errorList: the others. */
    private static void splitKnown(JsonObject reply, JsonArray ids) {
        JsonArray succ = new JsonArray();
        JsonArray error = new JsonArray();
        for (JsonElement id : ids) (state.devices.containsKey(id.getAsString()) ? succ : error).add(id);
        reply.add("succList", succ);
        reply.add("errorList", error);
    }

    private static boolean hasService(JsonObject tsl, String service) {
        for (JsonElement s : array(tsl, "services")) {
            if (service.equals(str(s.getAsJsonObject(), "identifier"))) return true;
        }
        return false;
    }

    private static JsonArray keys(JsonObject o) {
        JsonArray a = new JsonArray();
        o.keySet().forEach(a::add);
        return a;
    }

    private static JsonElement number(String text) {
        try {
            return text.contains(".") ? new JsonPrimitive(Float.parseFloat(text)) : new JsonPrimitive(Long.parseLong(text));
        } catch (NumberFormatException e) {
            return new JsonPrimitive(text);
        }
    }

    private static void code(JsonObject reply, int code) {
        reply.addProperty("code", code);
    }

    private static void publish(String topic, JsonObject message) {
        MqttAsyncClient c = client;
        if (c == null) return;
        try {
            c.publish(topic, new Gson().toJson(message).getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (MqttException e) {
            System.out.println("gateway stand-in: publish failed on " + topic + ": " + e);
        }
    }

    /** A copy of the array under key; empty when missing or not an array. */
    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key).deepCopy() : new JsonArray();
    }

    /** The object under key; empty when missing or not an object. */
    private static JsonObject object(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }
}
