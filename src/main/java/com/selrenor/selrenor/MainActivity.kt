/*
 * Connects a Flutter engine to three native features over method channels: a biometric or
 * device-credential check, a hand-off to TorviNixActivity whose result goes back to Dart, and
 * switching which launcher component is enabled. onCreate registers the activity-result launcher,
 * and configureFlutterEngine then installs the channel handlers. The "upi" handler stores its
 * arguments and Dart reply in fields, and the launcher callback later reads that reply. Icon
 * changes requested from Dart are passed to AppIconManager. Every onStop re-applies the name
 * AppIconManager has saved by enabling one of five components and disabling the rest.
 */
package com.selrenor.selrenor

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.torvinix.android.TorviNixActivity
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.lang.ref.WeakReference
import java.util.HashMap

class MainActivity: FlutterFragmentActivity() {
    private lateinit var channel: MethodChannel
    private lateinit var dynamicIconChannel: MethodChannel
    private var activityResultLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Reply for the most recent "upi" call, answered later by the launcher callback; a second
     * "upi" call before the first result arrives replaces it, so only the newer call receives the
     * map.
     */
    private lateinit var pendingResult: MethodChannel.Result
    /**
     * Set once a reply has gone to the current authenticateUser call, so later callbacks from the
     * same prompt send no second reply; authenticateUser resets it to false just before showing
     * the prompt.
     */
    private var authHandled = false
    private val upiChannelName = "upi_channel"
    private val iconChannelName = "dynamic_app_icon"
    /**
     * These nine values are overwritten by each "upi" call and read only by launchTorviNix, which
     * copies them into intent extras under the same keys the Dart call used.
     */
    private var amount = ""
    private var description = ""
    private var customerName = ""
    private var mobile = ""
    private var email = ""
    private var userUuid = ""
    private var bearerToken = ""
    private var baseUrl = ""
    private var orderId = ""

    /**
     * Like the other two channel names, this string must equal the name used on the Dart side, or
     * calls from Dart find no handler.
     */
    private val authChannelName = "authentication_channel"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Registers the generated plugins on this engine before the custom channels are added.
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, upiChannelName)
        dynamicIconChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, iconChannelName)
        // This channel is kept in no field; only its handler is used.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            authChannelName
        ).setMethodCallHandler { call, result ->
            if (call.method == "authenticateUser") {
                authenticateUser(result)
            } else {
                result.notImplemented()
            }
        }

        channel.setMethodCallHandler { call, result ->
            if (call.method == "upi") {
                // The arguments must be a map holding all nine keys as String values; a missing
                // key or another type makes its cast throw before launchTorviNix runs, and fields
                // assigned before that point keep their new values.
                val arguments = call.arguments as Map<*, *>

                amount = arguments["amount"] as String
                description = arguments["description"] as String
                customerName = arguments["name"] as String
                mobile = arguments["mobile"] as String
                email = arguments["email"] as String
                userUuid = arguments["user_uuid"] as String
                bearerToken = arguments["bearer_token"] as String
                baseUrl = arguments["base_url"] as String
                orderId = arguments["order_id"] as String
                // The reply is not sent here; it is held until the activity started by
                // launchTorviNix returns and the launcher callback calls success on it.
                pendingResult = result
                launchTorviNix()
            }
        }

        dynamicIconChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "changeIcon" -> {
                    val iconName = call.argument<String>("iconName")
                    if (iconName != null) {
                        // Dart receives 1 once AppIconManager.changeIcon returns; onStop
                        // separately re-applies AppIconManager's saved name to the launcher
                        // components.
                        AppIconManager.changeIcon(this, iconName)
                        result.success(1)
                    } else {
                        // A call without an "iconName" String gets an "UNAVAILABLE" error, and no
                        // icon method is called.
                        result.error("UNAVAILABLE", "Icon name not available.", null)
                    }
                }
                "getLauncherIcon" -> {
                    // Reports the name of the currently enabled component, not AppIconManager's
                    // saved name, so the two can differ until the next onStop applies the saved
                    // one.
                    result.success(currentIconName())
                }
                else -> result.notImplemented()
            }
        }


    }


    /**
     * Registers a launcher whose callback turns the started activity's result into a three-key map
     * and replies to pendingResult with it.
     */
    private fun registerActivityResult(weakReference: WeakReference<Activity>) {
        try {
            // If the weak reference is cleared or the activity is not a ComponentActivity, the
            // cast throws, the exception is logged, and activityResultLauncher stays null.
            activityResultLauncher =
                (weakReference.get() as ComponentActivity).registerForActivityResult(
                    ActivityResultContracts.StartActivityForResult()
                ) {
                    val map = HashMap<String, String>()

                    // Example outcomes: RESULT_OK with Status, txnId and order_id extras yields
                    // those three values; RESULT_OK with any of them missing yields three empty
                    // strings; a cancelled or data-less result yields status "FAILED" with empty
                    // ids.
                    if (Activity.RESULT_OK == it.resultCode && it.data != null) {
                        val status = it.data?.getStringExtra("Status")
                        val transactionId = it.data?.getStringExtra("txnId")
                        val resultOrderId = it.data?.getStringExtra("order_id")
                        if (status != null && transactionId != null && resultOrderId != null) {
                            map["status"] = status
                            map["transaction_id"] = transactionId
                            map["order_id"] = resultOrderId
                        } else {
                            map["status"] = ""
                            map["transaction_id"] = ""
                            map["order_id"] = ""
                        }
                    } else {
                        map["status"] = "FAILED"
                        map["transaction_id"] = ""
                        map["order_id"] = ""
                    }
                    // The map goes to the reply stored by the latest "upi" call.
                    pendingResult.success(map)

                }
        } catch (e: Exception) {
            Log.i("Test_Switch_Pay", "registerForActivityResult.${e}")

        }
    }

    /**
     * Shows a BiometricPrompt and replies to Dart at most once per call: true on success, false on
     * any error, with authHandled blocking further replies.
     */
    private fun authenticateUser(result: MethodChannel.Result) {
        // The prompt's callbacks are delivered on the main thread through this executor.
        val executor = ContextCompat.getMainExecutor(this)

        // Initialize BiometricPrompt
        val biometricPrompt = BiometricPrompt(this, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                if (!authHandled) {
                    when {
                        // Lockout, the negative button and permanent lockout each reply false, the
                        // same reply the else branch gives for every other code.
                        errorCode == BiometricPrompt.ERROR_LOCKOUT -> {
                            authHandled = true
                            result.success(false)
                        }
                        errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON -> {
                            authHandled = true
                            result.success(false)
                        }
                        errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> {
                            authHandled = true
                            result.success(false)
                        }
                        // Any other error, a user cancel included, settles the call with false.
                        else -> {
                            authHandled = true
                            result.success(false)
                        }
                    }
                }
            }

            // A single unrecognised attempt sends no reply; the prompt stays open and the call
            // waits for a success or an error.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
            }


            override fun onAuthenticationSucceeded(authResult: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(authResult)
                // Authentication succeeded

                if (!authHandled) {
                    authHandled = true
                    result.success(true)  // Respond to Flutter with success
                }
            }
        })

        // Set up the prompt's UI
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Authenticate")
            .setSubtitle("Use fingerprint, face, or PIN to continue")
            .setDescription("Confirm your identity")
            .setDeviceCredentialAllowed(true)  // Allow fallback to device credential (PIN, pattern, or password)
            .build()

        // Reset here, after building the prompt and before authenticate, so a flag left true by an
        // earlier call cannot suppress this call's reply.
        authHandled = false

        // Start the authentication process
        biometricPrompt.authenticate(promptInfo)
    }



    /**
     * Copies the fields set by the "upi" handler into intent extras and starts TorviNixActivity
     * through the launcher, so its result reaches the callback in registerActivityResult.
     */
    private fun launchTorviNix() {
        try {
            val intent = Intent(this, TorviNixActivity::class.java)
            intent.putExtra("amount", amount)
            intent.putExtra("description", description)
            intent.putExtra("name", customerName) // customer name
            intent.putExtra("mobile", mobile) // customer mobile number
            intent.putExtra("email", email) // customer email id
            intent.putExtra("user_uuid", userUuid)
            intent.putExtra("bearer_token", bearerToken)
            intent.putExtra("base_url", baseUrl)
            intent.putExtra("order_id", orderId)
            // Sent as an empty string on every launch.
            intent.putExtra("other_info", "")
            // Launching through the registered launcher rather than startActivity routes the
            // result to its callback; an ActivityNotFoundException is logged and no map is sent.
            activityResultLauncher?.launch(intent)
        } catch (e: ActivityNotFoundException) {
            Log.i("Test_Switch_Pay", "ActivityNotFoundException.${e}")

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // registerForActivityResult must be called before the activity is started, so it happens
        // in onCreate. If registration throws, the launcher stays null and launchTorviNix starts
        // nothing.
        registerActivityResult(weakReference = WeakReference(this))
    }

    /**
     * Maps a component class name to the icon name Dart sees; the main activity and any unlisted
     * name both give "default".
     */
    private fun iconNameForComponent(componentName: String): String {
        return when (componentName) {
            "com.selrenor.selrenor.MainActivity" -> "default"
            "com.selrenor.selrenor.valentines_day_android" -> "valentines_day"
            "com.selrenor.selrenor.christmas_android" -> "christmas"
            "com.selrenor.selrenor.pongal_android" -> "pongal"
            "com.selrenor.selrenor.new_year_android" -> "new_year"
            else -> "default"
        }
    }

    private fun currentIconName(): String {
        // Checked in this order, so the first explicitly enabled component wins: if both
        // pongal_android and MainActivity were enabled, "pongal" would be returned.
        val aliases = listOf(
            "com.selrenor.selrenor.pongal_android",
            "com.selrenor.selrenor.valentines_day_android",
            "com.selrenor.selrenor.MainActivity",
            "com.selrenor.selrenor.christmas_android",
            "com.selrenor.selrenor.new_year_android",
        )

        // Only an alias explicitly enabled by the app counts as the current icon
        val enabled = aliases.firstOrNull { alias ->
            val state = packageManager.getComponentEnabledSetting(ComponentName(this, alias))
            state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        }

        // When no component is explicitly enabled, for instance while all are still in their
        // manifest default state, the result is "default".
        return enabled?.let { iconNameForComponent(it) } ?: "default"
    }

    /**
     * The component switch therefore happens each time the activity leaves the foreground, using
     * the saved name rather than the currently enabled component.
     */
    override fun onStop() {
        super.onStop()

        val savedIconName = AppIconManager.getSavedIcon(this)
        // toString turns the saved value into the string matched by applyIcon; anything other than
        // its four seasonal names resets to the default icon.
        applyIcon(savedIconName.toString())
    }

    /**
     * Disables the four seasonal components first and enables MainActivity last; DONT_KILL_APP
     * asks the system not to stop the app while component states change.
     */
    private fun enableDefaultIcon() {
        packageManager.setComponentEnabledSetting(
            ComponentName(this, "com.selrenor.selrenor.valentines_day_android"),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )

        packageManager.setComponentEnabledSetting(
            ComponentName(this, "com.selrenor.selrenor.christmas_android"),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )

        packageManager.setComponentEnabledSetting(
            ComponentName(this, "com.selrenor.selrenor.pongal_android"),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )

        packageManager.setComponentEnabledSetting(
            ComponentName(this, "com.selrenor.selrenor.new_year_android"),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )

        packageManager.setComponentEnabledSetting(
            ComponentName(this, "com.selrenor.selrenor.MainActivity"),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    /**
     * Each named branch enables one of the five components and disables the other four. Example:
     * "christmas" enables christmas_android and disables MainActivity, pongal_android,
     * valentines_day_android and new_year_android.
     */
    private fun applyIcon(iconName: String) {
        when (iconName) {
            "valentines_day" -> {
                packageManager.setComponentEnabledSetting(
                    ComponentName(this, "com.selrenor.selrenor.valentines_day_android"),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
                )
                packageManager.setComponentEnabledSetting(
                    ComponentName(this, "com.selrenor.selrenor.MainActivity"),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
                packageManager.setComponentEnabledSetting(
                    ComponentName(this, "com.selrenor.selrenor.christmas_android"),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
                packageManager.setComponentEnabledSetting(
                    ComponentName(this, "com.selrenor.selrenor.pongal_android"),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
                packageManager.setComponentEnabledSetting(
                    ComponentName(this, "com.selrenor.selrenor.new_year_android"),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
            }
            "pongal" -> {
                packageManager.setComponentEnabledSetting(
                    ComponentName(this, "com.selrenor.selrenor.pongal_android"),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
                )
                packageManager.setComponentEnabledSetting(
                    ComponentName(this, "com.selrenor.selrenor.valentines_day_android"),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
                packageManager.setComponentEnabledSetting(
                    ComponentName(this, "com.selrenor.selrenor.MainActivity"),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
                packageManager.setComponentEnabledSetting(
                    ComponentName(this, "com.selrenor.selrenor.christmas_android"),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
                packageManager.setComponentEnabledSetting(
                    ComponentName(this, "com.selrenor.selrenor.new_year_android"),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
            }
            "christmas" -> {
                packageManager.setComponentEnabledSetting(
                    ComponentName(this, "com.selrenor.selrenor.pongal_android"),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
                packageManager.setComponentEnabledSetting(
                    ComponentName(this, "com.selrenor.selrenor.valentines_day_android"),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
                packageManager.setComponentEnabledSetting(
                    ComponentName(this, "com.selrenor.selrenor.MainActivity"),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
                packageManager.setComponentEnabledSetting(
                    ComponentName(this, "com.selrenor.selrenor.christmas_android"),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
                )
                packageManager.setComponentEnabledSetting(
                    ComponentName(this, "com.selrenor.selrenor.new_year_android"),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
            }
            "new_year" -> {
                packageManager.setComponentEnabledSetting(
                    ComponentName(this, "com.selrenor.selrenor.pongal_android"),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
                packageManager.setComponentEnabledSetting(
                    ComponentName(this, "com.selrenor.selrenor.valentines_day_android"),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
                packageManager.setComponentEnabledSetting(
                    ComponentName(this, "com.selrenor.selrenor.MainActivity"),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
                packageManager.setComponentEnabledSetting(
                    ComponentName(this, "com.selrenor.selrenor.christmas_android"),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
                packageManager.setComponentEnabledSetting(
                    ComponentName(this, "com.selrenor.selrenor.new_year_android"),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
                )
            }
            else -> {
                // "default", an empty string or any unknown name all land here and restore
                // MainActivity as the enabled launcher component.
                enableDefaultIcon()
            }
        }
    }

}
