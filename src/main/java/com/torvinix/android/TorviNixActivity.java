/*
 * Runs a UPI payment for a caller that starts this screen with payment details as intent extras
 * and reads the outcome from the returned result. onCreate checks the extras and starts a
 * background payment task. onIntentResponse decrypts the task's reply, keeps the transaction id
 * and opens a chooser of UPI apps through resultLauncher. When the chosen app reports SUCCESS, the
 * back button is blocked, a 15-second timeout starts and status checks repeat, each two seconds
 * after the last reply, until a final status, the fourth in-process reply or the timeout. Outcomes
 * go back through finishWithResult (RESULT_OK with a status) or reportError (RESULT_CANCELED with
 * a message).
 */
package com.torvinix.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.gson.Gson;

import payment.PaymentCallback;
import payment.PaymentTask;
import payment.StatusCheckTask;
import payment.SwitchPaymentTask;
import payment.SwitchResponse;
import payment.SwitchUtils;
import payment.TransactionResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TorviNixActivity extends AppCompatActivity implements PaymentCallback {

    public static final String TAG = TorviNixActivity.class.getSimpleName();
    /**
     * Assigned in registerResultLauncher on each onStart and used by onIntentResponse to launch
     * the app chooser.
     */
    public ActivityResultLauncher<Intent> resultLauncher;

    /**
     * Set from the decrypted intent response and compared, ignoring case, against the id in each
     * status reply.
     */
    public String transactionId;
    public String amount;
    public String description;
    public String payerName;
    public String email;
    public String mobile;
    public String orderId;
    public String userUuid;
    public String bearerToken;
    public String baseUrl;
    /**
     * The only extra that readIntentExtras reads without checking for emptiness.
     */
    public String otherInfo;
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the activity, and delayed polls run there.
     */
    public Handler handler = new Handler();
    /**
     * Counts status checks started since the last cancelPending, which resets it to 0.
     */
    public int retryCount;
    public StatusCheckTask task;
    public CountDownTimer timer;
    public boolean backPressBlocked = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps portrait after any configuration change.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forces the light theme for this screen.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Replaces the previous request, so sensor portrait, which allows either portrait
        // direction, is what stays in effect.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        setContentView(R.layout.activity_switch_pay);
        readIntentExtras();
        // Each missing extra calls reportError, which calls finish(); isFinishing() then keeps the
        // payment from starting.
        if (!isFinishing()) {
            startPayment();
        }
    }

    @Override
    public void onDestroy() {
        // The back press block is cleared and pending checks are cancelled, so neither outlives
        // the activity.
        resetBackPressBlock();
        cancelPending();
        super.onDestroy();
    }

    @Override public void onStart() {
        super.onStart();
        // Runs on every start, so a restart replaces the launcher with a new registration.
        registerResultLauncher();
    }

    public final void registerResultLauncher() {
        try{
            resultLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            Map<String, String> keyValueOfResponse =null;
                            // Only RESULT_OK with data is parsed; any other result falls through
                            // to reportError with the payment-cancelled message.
                            if (result != null && Activity.RESULT_OK == result.getResultCode()) {
                                if(result.getData()!=null){
                                    Log.i(TAG, "Switch payment UPI payment result data: " + result.getData().getStringExtra("response"));
                                    // A direct "Status" extra takes precedence over the "response"
                                    // string.
                                    String status = result.getData().getStringExtra("Status");
                                    if(SwitchUtils.isNotEmpty(status)){
                                        Log.i(TAG, "Switch payment UPI Payment response is : " + status);
                                        onPaymentStatus(transactionId,status,null);
                                        return;
                                    } else{
                                        Intent intent = result.getData();
                                        if(intent!=null){
                                            String response = intent.getStringExtra("response");
                                            if(response == null && intent.getExtras() != null) {
                                                response = intent.getExtras().getString("response");
                                            }
                                            // Parses a query-style string, e.g.
                                            // "Status=SUCCESS&txnId=T1" becomes {Status=SUCCESS,
                                            // txnId=T1}.
                                            String[] pairs = response == null ? null : response.split("&");
                                            Map<String, String> responseMap = new HashMap<>();

                                            if (pairs != null) {
                                                for (int i = 0; i < pairs.length; i++) {
                                                    String[] pair= pairs[i] == null ? null : pairs[i].split("=");
                                                    // Pieces without a value are dropped, e.g. "Status="
                                                    // splits into one part; for "a=b=c" only "b" is kept
                                                    // for key "a".
                                                    if (pair != null && pair.length > 1) {
                                                        responseMap.put(pair[0], pair[1]);
                                                    }
                                                }
                                            }
                                            keyValueOfResponse=responseMap;
                                        }

                                        if(keyValueOfResponse!=null) {
                                            // With no "Status" key this is null, which
                                            // onPaymentStatus treats as non-SUCCESS and passes
                                            // straight to finishWithResult.
                                            status = keyValueOfResponse.get("Status");
                                            Log.i(TAG, "Switch payment UPI Payment response is : " + status);
                                            onPaymentStatus(transactionId,status,null);
                                            return;
                                        }else{
                                            Log.i(TAG, "Switch payment UPI Payment keyValueOfResponse is NULL.");
                                        }
                                    }
                                }else{
                                    Log.i(TAG, "Switch payment UPI Payment response is NULL.");
                                }
                            } else {
                                Log.e(TAG, "Switch payment UPI Payment has been Cancelled.");
                            }
                            // Reached when the result is not RESULT_OK or carries no data.
                            reportError(getString(R.string.payment_cancelled));
                        }
                    }
            );
        }catch (Throwable e){
            // Registration failures are only logged, leaving resultLauncher as it was.
            Log.e(TAG, "Switch payment exception while registering UPI ActivityResult : " +e.toString());
        }
    }

    /**
     * Nine extras are required; reportError does not stop the reads, so each missing one shows its
     * own toast.
     */
    public final void readIntentExtras() {
        Intent intent = getIntent();
        if(intent!=null){
            amount = intent.getStringExtra("amount");
            if (TextUtils.isEmpty(amount)) {
                reportError(getString(R.string.amount_missing));
            }
            description = intent.getStringExtra("description");
            if (TextUtils.isEmpty(description)) {
                reportError(getString(R.string.description_missing));
            }
            payerName = intent.getStringExtra("name");
            if (TextUtils.isEmpty(payerName)) {
                reportError(getString(R.string.name_missing));
            }
            email = intent.getStringExtra("email");
            if (TextUtils.isEmpty(email)) {
                reportError(getString(R.string.email_missing));
            }
            mobile = intent.getStringExtra("mobile");
            if (TextUtils.isEmpty(mobile)) {
                reportError(getString(R.string.mobile_missing));
            }
            userUuid = intent.getStringExtra("user_uuid");
            if (TextUtils.isEmpty(userUuid)) {
                reportError(getString(R.string.user_uuid_missing));
            }
            orderId = intent.getStringExtra("order_id");
            if (TextUtils.isEmpty(orderId)) {
                reportError(getString(R.string.order_id_missing));
            }
            bearerToken = intent.getStringExtra("bearer_token");
            if (TextUtils.isEmpty(bearerToken)) {
                reportError(getString(R.string.bearer_token_missing));
            }
            baseUrl = intent.getStringExtra("base_url");
            if (TextUtils.isEmpty(baseUrl)) {
                reportError(getString(R.string.base_url_missing));
            }
            otherInfo = intent.getStringExtra("other_info");
        }else{
            reportError(getString(R.string.intent_missing));
        }
    }

    public final void startPayment(){
        if(SwitchUtils.isInternetAvailable(this)) {
            // Replacing dashes with "0" yields 36 hex digits; the value is only logged here.
            String requestId = UUID.randomUUID().toString().replace("-", "0");
            Log.e(TAG, "Switch payment requested for link " + requestId);
            // The activity passes itself as the PaymentCallback, and the task's future runs on a
            // new thread from its executor rather than on the calling thread.
            PaymentTask paymentTask = new SwitchPaymentTask(this, amount, description, payerName, email, mobile, orderId, userUuid, bearerToken, baseUrl,otherInfo);
            paymentTask.executor.newThread(paymentTask.future).start();
        } else {
            Log.i(TAG, "Internet is not available");
            reportError(getString(R.string.no_internet));
        }
    }

    public final void schedulePoll() {
        if (SwitchUtils.isInternetAvailable(this)) {
            // Each check starts 2000 ms after the call; without network the flow ends through
            // reportError instead.
            handler.postDelayed(pollRunnable, 2000);
        } else {
            Log.i(TAG, "Internet is not available");
            reportError(getString(R.string.no_internet));
        }
    }

    public Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Incremented before each check starts, so after the nth check retryCount is n,
            // counting from the last reset.
            retryCount++;
            // Replaces the previous task, so cancelPending can only cancel the most recent check.
            task = new StatusCheckTask(TorviNixActivity.this, orderId, userUuid, bearerToken, baseUrl);
            task.executor.newThread(task.future).start();
        }
    };

    public final void onPaymentStatus(String transactionId, String status, String message) {
        // Only SUCCESS, in any case, starts confirmation; any other status, null included,
        // finishes at once with that status.
        if("SUCCESS".equalsIgnoreCase(status)){
            this.transactionId = transactionId;
            // Back is blocked and the timeout started before the first poll, so the user cannot
            // leave mid-confirmation and the polling has a hard limit.
            blockBackPress();
            startTimeout();
            schedulePoll();
        }else {
            finishWithResult(transactionId,status,message);
        }
    }

    @Override
    public void onTransactionResponse(String data) {
        if (SwitchUtils.isNotEmpty(data)) {
            try {
                TransactionResponse transactionResponse = new Gson().fromJson(data, TransactionResponse.class);
                // A reply flagged unsuccessful ends the flow as failed with the server's message.
                if(transactionResponse.isSuccess()) {
                    // Replies for a different transaction id are rejected as failed.
                    if(this.transactionId!=null && this.transactionId.equalsIgnoreCase(transactionResponse.getTransactionId())) {
                        if("in-process".equalsIgnoreCase(transactionResponse.getStatus())){
                            // Worked example: in-process replies at counts 1, 2 and 3 schedule
                            // another check; the fourth in-process reply finishes with status
                            // "in-process". Since each round is 2 s plus request time, the 15 s
                            // timer may end the flow first.
                            if(retryCount<4){
                                schedulePoll();
                                return;
                            }
                            cancelPending();
                        }else{
                            // Any other status is final: pending work is cancelled and that status
                            // is returned.
                            cancelPending();
                        }
                        finishWithResult(this.transactionId,transactionResponse.getStatus(),null);
                        return;
                    }
                    onTransactionFailed(new Exception("Invalid Transaction Id."));
                    return;
                } else {
                    Log.e(TAG, "Switch Payment error message:" + transactionResponse.getMessage());
                    onTransactionFailed(new Exception(transactionResponse.getMessage()));
                    return;
                }
            }catch(Exception e){
                // Malformed JSON or any other parse error becomes a failure with a fixed message.
                Log.e(TAG, "Exception while parsing TransactionData:"+e.toString());
                onTransactionFailed(new Exception("Invalid transaction response."));
                return;
            }
        }
        // Empty or null data also ends as failed.
        onTransactionFailed(new Exception("Invalid transaction Response"));
    }

    @Override
    public void onIntentResponse(String data) {
        if (SwitchUtils.isNotEmpty(data)) {
            try {
                // userUuid serves as the decryption key for the server's reply.
                String decryptedResponse = SwitchUtils.decrypt(data, userUuid);
                Log.e(TAG,"Switch payment decryptedResponse Response:"+decryptedResponse);
                SwitchResponse switchResponse = new Gson().fromJson(decryptedResponse, SwitchResponse.class);
                if (switchResponse.isSuccess()) {
                    transactionId = switchResponse.getTransactionId();
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // An ACTION_VIEW on the server's intent URL, wrapped in a chooser, lets the
                    // user pick a UPI app; its result arrives in the callback built in
                    // registerResultLauncher.
                    intent.setData(Uri.parse(switchResponse.getIntentUrl()));
                    String chooserTitle = getString(R.string.choose_upi_app);
                    Intent chooser = Intent.createChooser(intent, chooserTitle);
                    resultLauncher.launch(chooser);
                } else {
                    Log.e(TAG,"Switch payment server error message : " + switchResponse.getMessage());
                    reportError(switchResponse.getMessage());
                    return;
                }
            } catch (ActivityNotFoundException e){
                // Raised when no installed app can handle the URL; this catch precedes the general
                // one because ActivityNotFoundException is a subclass of Exception.
                Log.e(TAG, "Switch payment exception while choosing UPI intent app : " + e.toString());
                reportError(getString(R.string.no_upi_app));
                return;
            } catch(Exception e) {
                Log.e(TAG, "Switch payment exception while choosing UPI intent app : " + e.toString());
                reportError(e.getMessage());
                return;
            }
        } else {
            // Empty data goes through onError, which shows the generic UPI intent error.
            onError(new Exception("UPI intent Response is NULL."));
        }
    }

    @Override
    public void onError(Exception exception) {
        if(exception!=null){
            Log.e(TAG, "Switch payment exception while fetching upi intent response : " + exception.toString());
        }
        // The exception is only logged; the caller always receives the same generic message.
        reportError(getString(R.string.upi_intent_error));
    }

    @Override
    public void onTransactionFailed(Exception exception) {
        if(exception!=null){
            Log.e(TAG, "Switch payment exception while Transaction failed : " + exception.toString());
        }
        // Polls, the timer and the running check are stopped first, so none of them can call back
        // into a finishing activity.
        cancelPending();
        // Returned with RESULT_OK and status "failed"; transactionId is null if failure came
        // before any intent response.
        finishWithResult(transactionId, "failed", exception.getMessage());
    }

    /**
     * Always reports RESULT_OK, so the caller must read the "Status" extra to tell success from
     * failure; "message" is added only when non-empty.
     */
    public final void finishWithResult(String transactionId, String status, String message) {
        // Back is unblocked before finish() so the flag does not outlive the result.
        unblockBackPress();
        Intent intent = new Intent();
        intent.putExtra("order_id", orderId);
        intent.putExtra("txnId", transactionId);
        intent.putExtra("Status", status);
        if (SwitchUtils.isNotEmpty(message)) {
            intent.putExtra("message", message);
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public final void reportError(String message) {
        // Shows the message, then returns RESULT_CANCELED with order_id and an optional message,
        // without txnId or Status.
        showToast(message);
        Intent intent = new Intent();
        intent.putExtra("order_id", orderId);
        if (SwitchUtils.isNotEmpty(message)) {
            intent.putExtra("message", message);
        }
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    public final void showToast(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // While confirmation is in progress the back press is ignored entirely.
        if(!backPressBlocked){
            super.onBackPressed();
        }
    }

    /**
     * Blocks the back button while the payment status is being confirmed.
     */
    @Override
    public void blockBackPress() {
        this.backPressBlocked = true;
    }

    /**
     * Will unblock backPress block.
     */
    @Override
    public void unblockBackPress() {
        this.backPressBlocked = false;
    }

    /**
     * Will reset back press block
     */

    public final void resetBackPressBlock() {
        // Same effect as unblockBackPress, used from onDestroy.
        backPressBlocked = false;
    }


    /**
     * Canceling Pending request (Thread pool Task, Handler, Count down timer)
     */
    public final void cancelPending() {
        try {
            // Reset so a later confirmation round counts its checks from zero.
            retryCount = 0;
            if(handler != null) {
                // Removes any poll that was scheduled but has not yet run.
                handler.removeCallbacks(pollRunnable);
            }
            if(timer != null) {
                timer.cancel();
            }
            if(task != null && task.future != null) {
                // cancel(true) also requests interruption of a check that is already running.
                task.future.cancel(true);
            }
        } catch (Exception e) {
            // Failures while cancelling are only logged so that finishing can continue.
            Log.e(TAG, "Switch payment exception while removeCallbacks : " + e.toString());
        }
    }

    public final void startTimeout() {
        // 15000 ms total with 1000 ms ticks; the ticks are ignored and only expiry matters.
        timer = new CountDownTimer(15 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // On expiry this takes the same path as any failure: pending checks stop and the
                // caller gets status "failed" with the timeout message.
                onTransactionFailed(new Exception("Timeout of Transaction Request"));
            }
        }.start();
    }
}
