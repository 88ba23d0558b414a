// Stand-in for the payment server at base_url, a billing service that can't be had here. It runs
// on 127.0.0.1 at a free port, checks the bearer token, records each order's transaction, builds
// the UPI intent URL from the request and encrypts that answer with the user uuid, and answers
// each transaction's status. A transaction stays unpaid ("in-process") unless setStatus, a test's
// own call, marks it otherwise.
package paymentserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class PaymentServer {
    private static final String PAYEE = "selrenor@upi";
    private final String bearerToken;
    private final HttpServer http;
    private final Map<String, String> transactionOfOrder = new ConcurrentHashMap<>();
    private final Map<String, String> statusOfTransaction = new ConcurrentHashMap<>();

    public PaymentServer(String bearerToken) throws IOException {
        this.bearerToken = bearerToken;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/upi/intent", exchange -> serve(exchange, true));
        http.createContext("/upi/status", exchange -> serve(exchange, false));
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public void setStatus(String transactionId, String status) {
        statusOfTransaction.put(transactionId, status);
    }

    private void serve(HttpExchange exchange, boolean intent) throws IOException {
        JsonObject request = JsonParser.parseReader(
                new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject answer = new JsonObject();
        String orderId = field(request, "order_id");
        if (!("Bearer " + bearerToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer.addProperty("success", false);
            answer.addProperty("message", "Invalid bearer token.");
        } else if (intent) {
            String transactionId = "TXN" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            transactionOfOrder.put(orderId, transactionId);
            statusOfTransaction.put(transactionId, "in-process");
            answer.addProperty("success", true);
            answer.addProperty("transactionId", transactionId);
            answer.addProperty("intentUrl", "upi://pay?pa=" + PAYEE + "&tr=" + transactionId
                    + "&am=" + encode(field(request, "amount")) + "&tn=" + encode(field(request, "description"))
                    + "&cu=INR");
        } else if (transactionOfOrder.containsKey(orderId)) {
            String transactionId = transactionOfOrder.get(orderId);
            answer.addProperty("success", true);
            answer.addProperty("transactionId", transactionId);
            answer.addProperty("status", statusOfTransaction.get(transactionId));
        } else {
            answer.addProperty("success", false);
            answer.addProperty("message", "Unknown order.");
        }
        String body = intent ? encrypt(answer.toString(), field(request, "user_uuid")) : answer.toString();
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String field(JsonObject request, String name) {
        return request.has(name) && !request.get(name).isJsonNull() ? request.get(name).getAsString() : "";
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** AES keyed by the SHA-256 of the user uuid, as Base64 text. */
    private static String encrypt(String text, String userUuid) throws IOException {
        try {
            byte[] secret = MessageDigest.getInstance("SHA-256").digest(userUuid.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
