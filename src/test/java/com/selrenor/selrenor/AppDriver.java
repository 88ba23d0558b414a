/*
 * Drives the app from the test side. dart gives the channel messenger on which calls are played,
 * and upiArguments builds one payment's fields. idle, awaitServer and poll advance Robolectric's
 * main looper until the answers posted from the network thread are handled.
 */
package com.selrenor.selrenor;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.torvinix.android.TorviNixActivity;

import io.flutter.plugin.common.BinaryMessenger;

import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Plays the hosts' part for the tests and the start example: the Dart side and the main looper. */
public final class AppDriver {
    public static final String TOKEN = "token-1";
    public static final String USER_UUID = "6f1c2a34-8d0e-4b7a-9c55-1e2f3a4b5c6d";

    public static BinaryMessenger dart(MainActivity activity) {
        // The messenger returned holds each channel's handler, and its deliver plays one Dart
        // call.
        return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** The arguments of the Dart side's "upi" call, also the extras of the payment screen. */
    public static Map<String, String> upiArguments(String baseUrl, String orderId) {
        Map<String, String> arguments = new HashMap<>();
        // The amount is fixed at "149.00", and the tests expect it back verbatim as am= in the UPI
        // link.
        arguments.put("amount", "149.00");
        arguments.put("description", "Order " + orderId);
        arguments.put("name", "Asha Rao");
        arguments.put("mobile", "9876543210");
        arguments.put("email", "asha@example.com");
        arguments.put("user_uuid", USER_UUID);
        arguments.put("bearer_token", TOKEN);
        arguments.put("base_url", baseUrl);
        arguments.put("order_id", orderId);
        return arguments;
    }

    public static void idle() {
        // Runs every task already due on the main looper without moving its clock, so delayed
        // tasks stay queued.
        shadowOf(getMainLooper()).idle();
    }

    /** Waits for the payment server's answer: what the activity then starts, or null when it finishes. */
    public static IntentForResult awaitServer(Activity activity) throws InterruptedException {
        // Makes at most 1000 rounds of idle plus a 10 ms sleep, about 10 s, before failing. Idling
        // each round runs the answer posted from the network thread.
        for (int i = 0; i < 1000; i++) {
            idle();
            IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null || activity.isFinishing()) {
                return started;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the payment server did not answer");
    }

    /** Lets 2 s pass, so that the screen asks the server for the status, and takes the answer. */
    public static void poll(TorviNixActivity screen) throws Exception {
        // Moving the clock runs the screen's delayed status check. get then waits up to 10 s for
        // the network thread, throwing on timeout or failure, and the last idle runs the delivery
        // that thread posted.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen.task.future.get(10, TimeUnit.SECONDS);
        idle();
    }
}
