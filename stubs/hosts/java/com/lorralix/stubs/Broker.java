/*
 * Stands in for the MQTT brokers the app talks to: the gateway's own local broker and the cloud's broker. It is the
 * real broker (moquette 0.17) on 127.0.0.1:1883, anonymous clients allowed, messages kept in memory only (its data
 * path is a temp folder removed on stop), telemetry off, so nothing leaves this machine and no file stays behind.
 */
package com.lorralix.stubs;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

public final class Broker {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 1883;

    private static Server server;
    private static Path dataDir;

    private Broker() {}

    public static synchronized void start() {
        if (server != null) return;
        try {
            dataDir = Files.createTempDirectory("moquette");
            Properties props = new Properties();
            props.setProperty("host", HOST);
            props.setProperty("port", String.valueOf(PORT));
            props.setProperty("allow_anonymous", "true");
            props.setProperty("persistence_enabled", "false");
            props.setProperty("data_path", dataDir.toString() + File.separator);
            props.setProperty("telemetry_enabled", "false");
            props.setProperty("use_bugsnag", "false");
            props.setProperty("use_metrics", "false");
            props.setProperty("netty.mqtt.message_size", String.valueOf(1024 * 1024));
            Server s = new Server();
            s.startServer(new MemoryConfig(props));
            server = s;
        } catch (IOException e) {
            deleteDataDir();
            throw new IllegalStateException("MQTT broker cannot start on " + HOST + ":" + PORT, e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stopServer();
            server = null;
        }
        deleteDataDir();
    }

    private static void deleteDataDir() {
        if (dataDir == null) return;
        try (Stream<Path> files = Files.walk(dataDir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // best effort: a temp folder
        }
        dataDir = null;
    }
}
