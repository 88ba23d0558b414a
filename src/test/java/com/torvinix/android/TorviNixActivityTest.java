/*
 * Drives the payment screen on its own against a local PaymentServer. open builds the screen's
 * intent from upiArguments and waits for the chooser, answer plays the UPI app, and assertFinished
 * reads how the screen ended. Each test covers one ending, from bad input to the server's
 * confirmation or timeout.
 */
package com.torvinix.android;

import static com.selrenor.selrenor.AppDriver.TOKEN;
import static com.selrenor.selrenor.AppDriver.awaitServer;
import static com.selrenor.selrenor.AppDriver.poll;
import static com.selrenor.selrenor.AppDriver.upiArguments;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.net.ServerSocket;
import java.time.Duration;

import paymentserver.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class TorviNixActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PaymentServer server;
    private TorviNixActivity screen;

    @Before
    public void startServer() throws Exception {
        server = new PaymentServer(TOKEN);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private IntentForResult open(String baseUrl, String leftOut) throws Exception {
        Intent intent = new Intent(context, TorviNixActivity.class);
        upiArguments(baseUrl, "ORD-9").forEach(intent::putExtra);
        // other_info is not among the upiArguments keys, so removing it keeps every extra.
        intent.removeExtra(leftOut);
        screen = Robolectric.buildActivity(TorviNixActivity.class, intent).setup().get();
        // A screen that is already finishing after setup is returned as null without waiting.
        // Otherwise awaitServer also gives null if the screen finishes on the server's answer.
        return screen.isFinishing() ? null : awaitServer(screen);
    }

    private void assertFinished(int resultCode, String extra, String value) {
        assertTrue(screen.isFinishing());
        // Every ending checked here must come with a result intent, or getStringExtra fails on
        // null.
        assertEquals(resultCode, shadowOf(screen).getResultCode());
        assertEquals(value, shadowOf(screen).getResultIntent().getStringExtra(extra));
    }

    private void answer(IntentForResult chooser, Intent upiAppAnswer) {
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, upiAppAnswer);
    }

    @Test
    public void aMissingExtraOrNetworkFinishesWithItsMessage() throws Exception {
        open(server.url(), "amount");
        // A missing amount cancels the screen with its own message.
        assertFinished(Activity.RESULT_CANCELED, "message", "Amount is missing.");

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes getActiveNetworkInfo return null for the rest of this
        // test.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open(server.url(), "other_info");
        assertFinished(Activity.RESULT_CANCELED, "message", "No internet connection.");
    }

    @Test
    public void theServersRefusalOrAbsenceFinishesTheScreen() throws Exception {
        // A server expecting another token rejects this one. The screen finishes on that answer,
        // so awaitServer returns null.
        PaymentServer otherMerchant = new PaymentServer("another-token");
        assertNull(open(otherMerchant.url(), "other_info"));
        otherMerchant.stop();
        assertFinished(Activity.RESULT_CANCELED, "message", "Invalid bearer token.");

        String closed = server.url();
        // With the server stopped, the connection is refused and the screen cancels with a generic
        // message.
        server.stop();
        assertNull(open(closed, "other_info"));
        assertFinished(Activity.RESULT_CANCELED, "message", "Could not start the payment.");
    }

    @Test
    public void noUpiAppFinishesWithNoUpiApp() throws Exception {
        // With activity checking on, starting an intent that no installed app resolves throws
        // ActivityNotFoundException, as on a device with no UPI app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(open(server.url(), "other_info"));
        assertFinished(Activity.RESULT_CANCELED, "message", "No UPI app found.");
    }

    @Test
    public void aCancelledChooserFinishesAsCancelled() throws Exception {
        IntentForResult chooser = open(server.url(), "other_info");
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertFinished(Activity.RESULT_CANCELED, "message", "Payment cancelled.");
    }

    @Test
    public void theUpiAnswerIsReadFromStatusOrFromResponse() throws Exception {
        answer(open(server.url(), "other_info"), new Intent().putExtra("Status", "FAILURE"));
        assertFinished(Activity.RESULT_OK, "Status", "FAILURE");
        // txnId in the result is the screen's own id, not one from the UPI app.
        assertEquals(screen.transactionId, shadowOf(screen).getResultIntent().getStringExtra("txnId"));

        // Here Status is read from the &-joined pairs in response.
        answer(open(server.url(), "other_info"), new Intent().putExtra("response", "txnId=U2&Status=SUBMITTED&code=00"));
        assertFinished(Activity.RESULT_OK, "Status", "SUBMITTED");
    }

    @Test
    public void anUnpaidTransactionEndsInProcessAfterFourChecks() throws Exception {
        answer(open(server.url(), "other_info"), new Intent().putExtra("Status", "SUCCESS"));
        // The server's status is never set, so checks one to three leave the screen open.
        for (int check = 1; check < 4; check++) {
            poll(screen);
            assertFalse(screen.isFinishing());
        }
        // The fourth check ends the screen with in-process, carrying the order id.
        poll(screen);
        assertFinished(Activity.RESULT_OK, "Status", "in-process");
        assertEquals("ORD-9", shadowOf(screen).getResultIntent().getStringExtra("order_id"));
    }

    @Test
    public void anotherTransactionOfTheOrderFailsTheCheck() throws Exception {
        answer(open(server.url(), "other_info"), new Intent().putExtra("Status", "SUCCESS"));
        TorviNixActivity confirming = screen;
        // A second screen for ORD-9 asks the server for a new transaction, and the first screen's
        // check then fails.
        open(server.url(), "other_info");
        screen = confirming;
        poll(screen);
        assertFinished(Activity.RESULT_OK, "Status", "failed");
        assertEquals("Invalid Transaction Id.", shadowOf(screen).getResultIntent().getStringExtra("message"));
    }

    @Test
    public void backIsBlockedWhileConfirmingUntilTheTimeout() throws Exception {
        IntentForResult chooser = open(server.url(), "other_info");
        // Port 0 picks a free port, and the socket never accepts, so the status request gets no
        // answer.
        try (ServerSocket silent = new ServerSocket(0)) {
            screen.baseUrl = "http://127.0.0.1:" + silent.getLocalPort();
            answer(chooser, new Intent().putExtra("Status", "SUCCESS"));
            // Back is ignored while the status check is pending.
            screen.onBackPressed();
            assertFalse(screen.isFinishing());
            // Fifteen seconds of looper time reach the screen's timeout, which fails the payment.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            assertFinished(Activity.RESULT_OK, "Status", "failed");
            assertEquals("Timeout of Transaction Request", shadowOf(screen).getResultIntent().getStringExtra("message"));
        }
    }
}
