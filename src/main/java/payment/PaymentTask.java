/*
 * Subclasses supply only the URL, the two callbacks and name/value pairs. The constructor packs
 * the pairs into a JSON object. When the future runs, send posts that object and reads the reply,
 * and run routes the body or any exception through the main looper to one of the callbacks.
 */
package payment;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.function.Consumer;

/**
 * One request to the payment server: the caller runs {@link #future} on a thread from
 * {@link #executor}. The request posts the fields as JSON with the bearer token; the answer's body,
 * or the failure, is handed on on the main thread, unless the future was cancelled by then.
 */
public class PaymentTask {
    public final ThreadFactory executor = Executors.defaultThreadFactory();
    /**
     * run returns nothing, so get always yields null; isCancelled turns true only if cancel comes
     * before run returns.
     */
    public final FutureTask<Void> future = new FutureTask<>(this::run, null);
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final Consumer<String> onAnswer;
    private final Consumer<Exception> onFailure;
    private final String url;
    private final String bearerToken;
    private final JsonObject request = new JsonObject();

    /** fields: names and values in turn. */
    PaymentTask(Consumer<String> onAnswer, Consumer<Exception> onFailure, String url, String bearerToken, String... fields) {
        this.onAnswer = onAnswer;
        this.onFailure = onFailure;
        this.url = url;
        this.bearerToken = bearerToken;
        // An odd count of fields throws ArrayIndexOutOfBoundsException. A repeated name keeps its
        // last value and a null value becomes JSON null, so "order_id","ORD-1" gives
        // {"order_id":"ORD-1"}.
        for (int i = 0; i < fields.length; i += 2) {
            request.addProperty(fields[i], fields[i + 1]);
        }
    }

    private void run() {
        try {
            String answer = send();
            deliver(() -> onAnswer.accept(answer));
        } catch (Exception e) {
            deliver(() -> onFailure.accept(e));
        }
    }

    private void deliver(Runnable delivery) {
        mainThread.post(() -> {
            // This is checked on the main thread when the post runs. A cancel that landed before
            // run returned drops the callback, while a later cancel fails and the callback still
            // fires.
            if (!future.isCancelled()) {
                delivery.run();
            }
        });
    }

    private String send() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any other code, even 201, throws here and reaches onFailure; the error body is never
            // read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Payment server answered HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                // Decoding all the bytes at once keeps multi-byte characters that were split
                // across two reads intact.
                return body.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
