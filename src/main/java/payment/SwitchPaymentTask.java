/*
 * Posts eight order and payer fields to baseUrl plus "/upi/intent"; the body goes to
 * onIntentResponse and failures go to onError.
 */
package payment;

/** Asks the payment server for the UPI intent of an order; the answer is encrypted with the user uuid. */
public class SwitchPaymentTask extends PaymentTask {
    public SwitchPaymentTask(PaymentCallback callback, String amount, String description, String name, String email,
                             String mobile, String orderId, String userUuid, String bearerToken, String baseUrl,
                             String otherInfo) {
        // Fields are sent in this order; a null argument is still sent, as JSON null, rather than
        // left out.
        super(callback::onIntentResponse, callback::onError, baseUrl + "/upi/intent", bearerToken,
                "amount", amount, "description", description, "name", name, "email", email, "mobile", mobile,
                "order_id", orderId, "user_uuid", userUuid, "other_info", otherInfo);
    }
}
