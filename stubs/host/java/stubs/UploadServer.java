/*
 * Stand-in for the upload server behind CConstant.SERVER_ADDRESS, which no machine here reaches: a
 * small HTTP server on 127.0.0.1 (the port of the mykad.server setting) for POST /API/uploadMyKad
 * with Basic auth. It stores each upload and answers with what it stored.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import obbemex.lansarix.bluetooth.mykadreader.CConstant;

public class UploadServer {

    public static final List<JSONObject> uploads = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    /** Starts the server once, on the port that CConstant.SERVER_ADDRESS names. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        int port = URI.create(CConstant.SERVER_ADDRESS).getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/API/uploadMyKad", UploadServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (CConstant.API_USERNAME + ":" + CConstant.API_PASSWORD).getBytes(StandardCharsets.UTF_8));
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        int status;
        String body;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            body = "{\"error\":\"POST only\"}";
        } else if (auth == null || !auth.trim().equals(expected)) {
            status = 401;
            body = "{\"error\":\"unauthorized\"}";
        } else {
            try {
                JSONObject upload = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                uploads.add(upload);
                status = 200;
                body = new JSONObject().put("stored", upload).toString();
            } catch (Exception e) {
                status = 400;
                body = "{\"error\":\"not JSON\"}";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
