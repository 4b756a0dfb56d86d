/*
 * Every exchange goes through handle, which sends the statistics upload straight to statistics and
 * otherwise merges the query parameters with a POST form body (body values replace query values of
 * the same name), records the request line, then picks the reply by path. The requests and
 * sessions lists are shared between the server's threads and the readers, so each change holds the
 * instance lock and the getters return copies; statistics uploads never appear in the request
 * list. start reads the data file and sets the two URL properties, and stop clears them before
 * shutting the server down.
 */
package billing.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

/**
 * STAND-IN for the payment SDK's billing server, which cannot be had here. A small HTTP server on
 * loopback (port chosen at start) that the example and the tests start. It serves the service
 * configurations of services.json beside this file (one per kind of payment flow) and answers every
 * payment as not paid: actions leave it pending (1), status checks and card requests answer
 * failed (3), the web payment page ends with status 3. A card service's "card_answers" give the
 * answers to its requests that open a screen (the card form). It also takes the statistics upload
 * (a gzip JSON array of sessions posted to api/v1/in-app/android.json), answers 200 and keeps the
 * sessions. start() points the SDK at it through the system properties "mobilepay.server.url" and
 * "mobilepay.stats.url".
 */
public class BillingServerStandIn {

    public static final String DATA_FILE = "stubs/billing/standin/services.json";

    private final HttpServer server;
    private final JSONObject services;
    private final List<String> requests = new ArrayList<String>();
    private final List<JSONObject> sessions = new ArrayList<JSONObject>();
    private final AtomicInteger nextMessageId = new AtomicInteger(1);

    private BillingServerStandIn(JSONObject services) throws IOException {
        this.services = services;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the server with the data file and points the SDK at it.
     */
    public static BillingServerStandIn start() throws IOException {
        String json = new String(Files.readAllBytes(new File(DATA_FILE).toPath()), StandardCharsets.UTF_8);
        try {
            BillingServerStandIn standIn = new BillingServerStandIn(new JSONObject(json).getJSONObject("services"));
            System.setProperty("mobilepay.server.url", standIn.getUrl());
            System.setProperty("mobilepay.stats.url", standIn.getUrl());
            return standIn;
        } catch (JSONException e) {
            throw new IOException("Bad data file " + DATA_FILE, e);
        }
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        System.clearProperty("mobilepay.server.url");
        System.clearProperty("mobilepay.stats.url");
        server.stop(0);
    }

    /**
     * The requests taken so far, each as "METHOD /path {params}".
     */
    public synchronized List<String> getRequests() {
        return new ArrayList<String>(requests);
    }

    /**
     * The statistics sessions uploaded so far, oldest first.
     */
    public synchronized List<JSONObject> getSessions() {
        return new ArrayList<JSONObject>(sessions);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/api/v1/in-app/android.json")) {
            statistics(exchange);
            return;
        }
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        }
        synchronized (this) {
            requests.add(exchange.getRequestMethod() + " " + path + " " + params);
        }
        try {
            if (path.startsWith("/service/")) {
                service(exchange, path.substring("/service/".length()), params.get("secret"));
            } else if (path.equals("/action")) {
                String messageId = params.get("message_id");
                if (messageId == null) {
                    messageId = "m" + nextMessageId.getAndIncrement();
                }
                reply(exchange, 200, new JSONObject().put("status", 1).put("message_id", messageId));
            } else if (path.equals("/status")) {
                reply(exchange, 200, new JSONObject().put("status", 3).put("message", "Not paid"));
            } else if (path.equals("/card")) {
                JSONObject service = services.optJSONObject(String.valueOf(params.get("service_id")));
                JSONObject answers = service != null ? service.optJSONObject("card_answers") : null;
                JSONObject answer = answers != null ? answers.optJSONObject(String.valueOf(params.get("action"))) : null;
                reply(exchange, 200, answer != null ? answer : new JSONObject().put("status", 3).put("error_message", "The card was declined."));
            } else if (path.equals("/events")) {
                reply(exchange, 200, new JSONObject().put("received", true));
            } else if (path.equals("/widget")) {
                page(exchange, "<html><body><p>Pay " + escape(params.get("amount")) + " " + escape(params.get("currency"))
                        + "</p><a id=\"pay\" href=\"/widget/pay\">Pay</a></body></html>");
            } else if (path.equals("/widget/pay")) {
                exchange.getResponseHeaders().add("Location", "mobilepay:result?status=3");
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            } else {
                reply(exchange, 404, new JSONObject().put("error_code", -3).put("message", "No such request: " + path));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void statistics(HttpExchange exchange) throws IOException {
        try {
            JSONArray got = new JSONArray(new String(readAll(new GZIPInputStream(exchange.getRequestBody())), StandardCharsets.UTF_8));
            synchronized (this) {
                for (int i = 0; i < got.length(); i++) {
                    sessions.add(got.getJSONObject(i));
                }
            }
            reply(exchange, 200, new JSONObject().put("received", got.length()));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void service(HttpExchange exchange, String serviceId, String secret) throws IOException, JSONException {
        JSONObject service = services.optJSONObject(serviceId);
        if (service == null || !service.optString("secret").equals(secret)) {
            reply(exchange, 404, new JSONObject().put("error_code", 2).put("message", "Unknown service " + serviceId));
        } else if (service.has("error_code")) {
            reply(exchange, 400, service);
        } else {
            JSONObject config = new JSONObject(service.toString());
            config.remove("secret");
            config.remove("card_answers");
            config.put("service_id", serviceId);
            reply(exchange, 200, config);
        }
    }

    private static void reply(HttpExchange exchange, int code, JSONObject answer) throws IOException {
        send(exchange, code, "application/json", answer.toString());
    }

    private static void page(HttpExchange exchange, String html) throws IOException {
        send(exchange, 200, "text/html; charset=utf-8", html);
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parse(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;");
    }
}
