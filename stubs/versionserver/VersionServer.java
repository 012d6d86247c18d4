// Small working replacement for the version server (it can't be had here), on the JDK's HttpServer at
// 127.0.0.1. It publishes one release: GET /api/client/get_app_version answers a signed request with it,
// and /apk/<file name> serves the release's file.
package versionserver;

import app.util.SignUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

public class VersionServer {
    private static final String[] COMMON_PARAMS = {"_platform", "_version", "_client_id", "_req_time"};

    private final HttpServer server;
    private final File file;
    private final String version;
    private final boolean forceUpdate;
    private final boolean showPrompt;
    private final String notes;

    /** A null version publishes no release. */
    public VersionServer(File file, String version, boolean forceUpdate, boolean showPrompt, String notes) throws IOException {
        this.file = file;
        this.version = version;
        this.forceUpdate = forceUpdate;
        this.showPrompt = showPrompt;
        this.notes = notes;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/client/get_app_version", this::answerVersion);
        server.createContext("/apk/", this::serveFile);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answerVersion(HttpExchange exchange) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        JSONObject reply = new JSONObject();
        try {
            String token = params.remove("_token");
            boolean signed = token != null && token.equals(SignUtil.sign(params));
            for (String name : COMMON_PARAMS) {
                signed &= params.containsKey(name);
            }
            if (!signed) {
                reply.put("status", 0).put("msg", "bad signature");
            } else if (version == null) {
                reply.put("status", 0).put("msg", "no release");
            } else {
                reply.put("status", 1).put("data", new JSONObject()
                        .put("android_version", version)
                        .put("android_force_update", forceUpdate ? 1 : 0)
                        .put("android_content", notes)
                        .put("show_prompt", showPrompt ? 1 : 0)
                        .put("android_download_url", getBaseUrl() + "/apk/" + file.getName()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/apk/" + file.getName())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
