package resources;

import com.selrenor.selrenor.R;

/** The layouts that the payment screen sets. */
public final class LayoutRes {
    public static final int activity_switch_pay = R.layout.activity_switch_pay;
}
