/*
 * Posts order_id and user_uuid to baseUrl plus "/upi/status"; the reply body goes to
 * onTransactionResponse and any failure to onTransactionFailed.
 */
package payment;

/** Asks the payment server for the status of an order's transaction. */
public class StatusCheckTask extends PaymentTask {
    public StatusCheckTask(PaymentCallback callback, String orderId, String userUuid, String bearerToken, String baseUrl) {
        super(callback::onTransactionResponse, callback::onTransactionFailed, baseUrl + "/upi/status", bearerToken,
                "order_id", orderId, "user_uuid", userUuid);
    }
}
