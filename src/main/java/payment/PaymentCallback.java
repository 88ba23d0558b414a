/*
 * Intent requests answer through onIntentResponse or onError, and status checks through
 * onTransactionResponse or onTransactionFailed, as the two task classes wire them.
 */
package payment;

/** What the payment screen is told by the payment tasks, on the main thread. */
public interface PaymentCallback {
    void onIntentResponse(String data);

    void onTransactionResponse(String data);

    void onError(Exception exception);

    void onTransactionFailed(Exception exception);

    void blockBackPress();

    void unblockBackPress();
}
