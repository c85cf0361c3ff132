package com.lorralix.meribee.bean;

import com.lorralix.meribee.net.apiResponse.UserDetailResponse;
import com.lorralix.meribee.utils.MessageSend;
import com.lorralix.meribee.utils.MqttTopicUtils;

/**
 * Session state: the current gateway (id, bean, role), local or cloud mode, the connected flag, the
 * token, the signed-in user and the active sender. Java so that callers can use both
 * {@code MyConfig.x = ...} and {@code MyConfig.setX(...)}.
 */
public class MyConfig {
    public static String current_gateway_id = "";
    public static GatewayBean currentGatewayBean;
    public static String currentRole = "";
    public static String currentToken = "";
    /** true when connected to the gateway's own broker on the LAN, false for the cloud broker. */
    public static boolean local;
    public static boolean gwConnect;
    /** true once the MQTT connection to the current gateway is up. */
    public static boolean connect;
    /** Sends every gateway request; MQTT in both modes (remote mode must not use UDP). */
    public static MessageSend messageSend = MqttTopicUtils.INSTANCE;
    public static UserDetailResponse.User user;

    public static String getCurrent_gateway_id() { return current_gateway_id; }
    public static void setCurrent_gateway_id(String id) { current_gateway_id = id; }
    public static GatewayBean getCurrentGatewayBean() { return currentGatewayBean; }
    public static void setCurrentGatewayBean(GatewayBean bean) { currentGatewayBean = bean; }
    public static String getCurrentRole() { return currentRole; }
    public static void setCurrentRole(String role) { currentRole = role; }
    public static String getCurrentToken() { return currentToken; }
    public static void setCurrentToken(String token) { currentToken = token; }
    public static boolean isLocal() { return local; }
    public static void setLocal(boolean isLocal) { local = isLocal; }
    public static boolean isGwConnect() { return gwConnect; }
    public static void setGwConnect(boolean isGwConnect) { gwConnect = isGwConnect; }
    public static boolean isConnect() { return connect; }
    public static void setConnect(boolean isConnect) { connect = isConnect; }
    public static MessageSend getMessageSend() { return messageSend; }
    public static void setMessageSend(MessageSend send) { messageSend = send; }
    public static UserDetailResponse.User getUser() { return user; }
    public static void setUser(UserDetailResponse.User u) { user = u; }
}
