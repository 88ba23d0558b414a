/*
 * Runs the whole app once as a JUnit test and prints each reply. It covers a biometric sign-in, a
 * UPI payment through the payment screen against a local PaymentServer, then an icon change and
 * its readback.
 */
package com.selrenor.selrenor;

import static com.selrenor.selrenor.AppDriver.awaitServer;
import static com.selrenor.selrenor.AppDriver.dart;
import static com.selrenor.selrenor.AppDriver.idle;
import static com.selrenor.selrenor.AppDriver.poll;
import static com.selrenor.selrenor.AppDriver.upiArguments;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.torvinix.android.TorviNixActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.BinaryMessenger.Reply;
import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.util.Collections;

import paymentserver.PaymentServer;

/**
 * Starts the app: MainActivity in Robolectric, with the Dart side calling each channel, the user's
 * finger on the biometric prompt, and a UPI app answering the chooser; prints each reply.
 * Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        PaymentServer server = new PaymentServer(AppDriver.TOKEN);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        BinaryMessenger dart = dart(activity);

        // deliver returns the Reply at once; the reply is answered only after the prompt succeeds
        // and the looper idles.
        Reply signIn = dart.deliver("authentication_channel", new MethodCall("authenticateUser", null));
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        System.out.println("authenticateUser -> " + signIn);

        Reply upi = dart.deliver("upi_channel", new MethodCall("upi", upiArguments(server.url(), "ORD-100")));
        IntentForResult screenIntent = shadowOf(activity).getNextStartedActivityForResult();
        // MainActivity only launches the payment screen, so the screen is built here from that
        // intent.
        TorviNixActivity screen = Robolectric.buildActivity(TorviNixActivity.class, screenIntent.intent).setup().get();
        IntentForResult chooser = awaitServer(screen);
        Intent upiIntent = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("UPI app chooser opened with " + upiIntent.getData());
        // This plays a UPI app's result for the chooser, reporting success in its response string.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra("response", "txnId=UPI100&Status=SUCCESS"));
        // The server's status is never set here, so the loop runs until the screen stops checking.
        // TorviNixActivityTest expects that to happen after four checks, with in-process.
        while (!screen.isFinishing()) {
            poll(screen);
        }
        // Passes the screen's result to MainActivity, which then answers the upi reply.
        shadowOf(activity).receiveResult(screenIntent.intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        idle();
        System.out.println("upi -> " + upi);
        // The icon calls below need no server.
        server.stop();

        // These lines are printed without idle, so each shows only what the handler answered
        // during deliver itself.
        System.out.println("changeIcon christmas -> "
                + dart.deliver("dynamic_app_icon", new MethodCall("changeIcon", Collections.singletonMap("iconName", "christmas"))));
        // Stopping applies the chosen icon, so getLauncherIcon then reads christmas.
        controller.pause().stop();
        System.out.println("getLauncherIcon -> " + dart.deliver("dynamic_app_icon", new MethodCall("getLauncherIcon", null)));
        // Without iconName the call answers an UNAVAILABLE error, as MainActivityTest expects.
        System.out.println("changeIcon without iconName -> "
                + dart.deliver("dynamic_app_icon", new MethodCall("changeIcon", Collections.emptyMap())));
    }
}
