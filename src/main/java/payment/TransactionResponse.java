/*
 * Holds the fields of one status check without assigning any of them, so each getter returns false
 * or null unless something outside this class sets the field.
 */
package payment;

/** The payment server's answer to a transaction status check. */
public class TransactionResponse {
    private boolean success;
    private String transactionId;
    private String status;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
