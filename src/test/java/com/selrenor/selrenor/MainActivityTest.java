/*
 * Checks MainActivity through its three method channels. Each test plays a Dart call with deliver,
 * then drives Robolectric's biometric prompt, activity results or lifecycle to produce the answer.
 * A fresh PaymentServer and activity serve each test, and the payment tests start the payment
 * screen by hand from the intent MainActivity launched.
 */
package com.selrenor.selrenor;

import static com.selrenor.selrenor.AppDriver.awaitServer;
import static com.selrenor.selrenor.AppDriver.dart;
import static com.selrenor.selrenor.AppDriver.idle;
import static com.selrenor.selrenor.AppDriver.poll;
import static com.selrenor.selrenor.AppDriver.upiArguments;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;

import com.torvinix.android.TorviNixActivity;

import io.flutter.plugin.common.BinaryMessenger.Reply;
import io.flutter.plugin.common.MethodCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.util.Collections;
import java.util.Map;

import paymentserver.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PaymentServer server;

    @Before
    public void start() throws Exception {
        server = new PaymentServer(AppDriver.TOKEN);
        // setup runs create through resume, and onCreate builds the engine, so the engine exists
        // before the first call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The reply may still be unanswered after idle; tests that wait on the biometric prompt or an
     * activity result check it later.
     */
    private Reply call(String channel, String method, Object arguments) {
        Reply reply = dart(activity).deliver(channel, new MethodCall(method, arguments));
        idle();
        return reply;
    }

    private Reply signIn() {
        return call("authentication_channel", "authenticateUser", null);
    }

    @Test
    public void signInRepliesTrueWhenTheUserIsRecognised() {
        Reply reply = signIn();
        // The reply stays open until this session succeeds; the following idle runs the callback
        // that answers true.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertEquals(true, reply.value);
    }

    @Test
    public void signInRepliesFalseOnLockoutAndOnACancel() {
        Reply lockout = signIn();
        // Lockout and user cancel both end the call with false rather than an error.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked");
        idle();
        assertEquals(false, lockout.value);

        Reply cancel = signIn();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "no");
        idle();
        assertEquals(false, cancel.value);
    }

    @Test
    public void signInWaitsOutAFailedAttempt() {
        Reply reply = signIn();
        // A failed attempt keeps the prompt open, and nothing is answered until a later success.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        idle();
        assertFalse(reply.answered);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertEquals(true, reply.value);
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        // Unknown methods on known channels answer notImplemented instead of an error.
        assertTrue(call("authentication_channel", "logout", null).notImplemented);
        assertTrue(call("dynamic_app_icon", "resetIcon", null).notImplemented);
    }

    @Test
    public void upiPaysTheOrderThroughThePaymentScreen() throws Exception {
        Reply reply = call("upi_channel", "upi", upiArguments(server.url(), "ORD-1"));
        // MainActivity only launches the payment screen; the test builds the screen from that
        // intent and its extras.
        IntentForResult screenIntent = shadowOf(activity).getNextStartedActivityForResult();
        TorviNixActivity screen = Robolectric.buildActivity(TorviNixActivity.class, screenIntent.intent).setup().get();
        // Returns the chooser that the screen started once the server's intent answer arrived.
        IntentForResult chooser = awaitServer(screen);
        Intent upi = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(upi.getDataString().startsWith("upi://pay?"));
        // tr carries the screen's own transaction id, and am carries the amount "149.00" from
        // upiArguments.
        assertTrue(upi.getDataString().contains("&tr=" + screen.transactionId + "&am=149.00&"));

        // The UPI app's answer comes as one response string of &-joined key=value pairs.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra("response", "txnId=U1&Status=SUCCESS"));
        // Setting the status before poll means the first status check already finds SUCCESS and
        // the screen finishes.
        server.setStatus(screen.transactionId, "SUCCESS");
        poll(screen);
        // Hands the screen's result back to MainActivity, as the system would, and MainActivity
        // then answers the pending upi reply.
        shadowOf(activity).receiveResult(screenIntent.intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        idle();

        Map<?, ?> answer = (Map<?, ?>) reply.value;
        assertEquals("SUCCESS", answer.get("status"));
        assertEquals(screen.transactionId, answer.get("transaction_id"));
        assertEquals("ORD-1", answer.get("order_id"));
    }

    @Test
    public void upiRepliesFailedForACancelledScreenAndBlanksForAnIncompleteOne() {
        Reply cancelled = call("upi_channel", "upi", upiArguments(server.url(), "ORD-2"));
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled screen answers with status "FAILED".
        shadowOf(activity).receiveResult(screen, Activity.RESULT_CANCELED, new Intent());
        idle();
        assertEquals("FAILED", ((Map<?, ?>) cancelled.value).get("status"));

        Reply incomplete = call("upi_channel", "upi", upiArguments(server.url(), "ORD-3"));
        screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, new Intent().putExtra("Status", "SUCCESS"));
        idle();
        // Without txnId and order_id extras, all three fields are blank, and the Status extra
        // given here is not echoed either.
        assertEquals(Map.of("status", "", "transaction_id", "", "order_id", ""), incomplete.value);
    }

    private int state(String component) {
        // A component that was never set reads COMPONENT_ENABLED_STATE_DEFAULT, so ENABLED or
        // DISABLED here means the activity set it explicitly.
        return activity.getPackageManager().getComponentEnabledSetting(
                new ComponentName(activity, "com.selrenor.selrenor." + component));
    }

    @Test
    public void changeIconEnablesItsAliasWhenTheAppStops() {
        // changeIcon replies 1 at once, but it switches aliases only when the activity stops.
        assertEquals(1, call("dynamic_app_icon", "changeIcon", Collections.singletonMap("iconName", "christmas")).value);
        controller.pause().stop();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("christmas_android"));
        // Even the MainActivity component is disabled while a seasonal alias is enabled.
        for (String other : new String[] {"MainActivity", "valentines_day_android", "pongal_android", "new_year_android"}) {
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(other));
        }
    }

    @Test
    public void getLauncherIconNamesTheEnabledAlias() {
        // With no icon ever chosen, the answer is "default".
        assertEquals("default", call("dynamic_app_icon", "getLauncherIcon", null).value);
        call("dynamic_app_icon", "changeIcon", Collections.singletonMap("iconName", "new_year"));
        controller.pause().stop();
        assertEquals("new_year", call("dynamic_app_icon", "getLauncherIcon", null).value);
    }

    @Test
    public void changeIconNeedsANameAndUnknownOrNoneRestoresTheDefault() {
        // A missing iconName answers UNAVAILABLE and leaves the default component enabled after
        // stop.
        assertEquals("UNAVAILABLE", call("dynamic_app_icon", "changeIcon", Collections.emptyMap()).errorCode);
        controller.pause().stop();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("MainActivity"));

        // restart and resume bring the stopped activity back before the next call.
        controller.restart().resume();
        call("dynamic_app_icon", "changeIcon", Collections.singletonMap("iconName", "pongal"));
        controller.pause().stop();
        controller.restart().resume();
        // An unknown name, given after pongal was applied, disables pongal and re-enables the
        // default.
        call("dynamic_app_icon", "changeIcon", Collections.singletonMap("iconName", "diwali"));
        controller.pause().stop();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("MainActivity"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("pongal_android"));
        assertEquals("default", call("dynamic_app_icon", "getLauncherIcon", null).value);
    }
}
