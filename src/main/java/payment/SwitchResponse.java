/*
 * Only getters read these four private fields and nothing here sets them, so an unfilled instance
 * reports false and three nulls.
 */
package payment;

/** The payment server's answer to a UPI intent request. */
public class SwitchResponse {
    private boolean success;
    private String transactionId;
    private String intentUrl;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getIntentUrl() {
        return intentUrl;
    }

    public String getMessage() {
        return message;
    }
}
