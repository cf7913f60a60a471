/*
 * Stand-in for the online config server that the app's DEF_URL_CFGS hosts name, which can't be had here.
 * A small working replacement on this machine's loopback address:
 *   GET  /ipconfig.txt  answers "urlprefix=" this server's own http://127.0.0.1:<port>
 *   POST /reg           answers {"uuid": ...}, the same uuid again for the same device_token
 *   POST /config        answers the config JSON read from the data file (config.json beside this file)
 * Run on its own: java stubs/server/configserver/OnlineConfigServer.java [port] [config file]
 */
package configserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OnlineConfigServer {
    static final Pattern DEVICE_TOKEN = Pattern.compile("\"device_token\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    final HttpServer server;
    final Path configFile;
    final Map<String, String> uuids = new ConcurrentHashMap<>();
    /** The paths asked for, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public OnlineConfigServer(int port, Path configFile) throws IOException {
        this.configFile = configFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give the app as its urlcfg setting. */
    public String ipconfigUrl() {
        return urlPrefix() + "/ipconfig.txt";
    }

    String urlPrefix() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(path);
        String answer = null;
        if ("GET".equals(method) && "/ipconfig.txt".equals(path)) {
            answer = "urlprefix=" + urlPrefix() + "\n";
        } else if ("POST".equals(method) && "/reg".equals(path)) {
            Matcher m = DEVICE_TOKEN.matcher(body);
            if (m.find()) {
                answer = "{\"uuid\": \"" + uuids.computeIfAbsent(m.group(1), k -> UUID.randomUUID().toString()) + "\"}";
            }
        } else if ("POST".equals(method) && "/config".equals(path)) {
            answer = new String(Files.readAllBytes(configFile), StandardCharsets.UTF_8);
        }
        byte[] bytes = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path config = Paths.get(args.length > 1 ? args[1] : "stubs/server/configserver/config.json");
        OnlineConfigServer s = new OnlineConfigServer(port, config);
        System.out.println("Online config server at " + s.ipconfigUrl());
    }
}
