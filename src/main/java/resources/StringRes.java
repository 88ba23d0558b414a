package resources;

import com.selrenor.selrenor.R;

/** The strings that the payment screen shows. */
public final class StringRes {
    public static final int payment_cancelled = R.string.payment_cancelled;
    public static final int amount_missing = R.string.amount_missing;
    public static final int description_missing = R.string.description_missing;
    public static final int name_missing = R.string.name_missing;
    public static final int email_missing = R.string.email_missing;
    public static final int mobile_missing = R.string.mobile_missing;
    public static final int user_uuid_missing = R.string.user_uuid_missing;
    public static final int order_id_missing = R.string.order_id_missing;
    public static final int bearer_token_missing = R.string.bearer_token_missing;
    public static final int base_url_missing = R.string.base_url_missing;
    public static final int intent_missing = R.string.intent_missing;
    public static final int no_internet = R.string.no_internet;
    public static final int choose_upi_app = R.string.choose_upi_app;
    public static final int no_upi_app = R.string.no_upi_app;
    public static final int upi_intent_error = R.string.upi_intent_error;
}
