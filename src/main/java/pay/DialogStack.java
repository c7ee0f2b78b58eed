package pay;

import com.beldano.sdk.base.BaseDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The BaseDialogs now shown, each known by its tag, so that one screen can close another
 * (close(tag)) without holding it. BaseDialog enters on show() and leaves on dismiss().
 */
public class DialogStack {

    private static final List<BaseDialog> SHOWN = new ArrayList<>();

    /**
     * Whether the last reported payment was paid with platform coins.
     */
    private static volatile boolean coinPay;

    public static void add(BaseDialog dialog) {
        if (!SHOWN.contains(dialog)) {
            SHOWN.add(dialog);
        }
    }

    public static void remove(BaseDialog dialog) {
        SHOWN.remove(dialog);
    }

    /**
     * Dismisses every shown dialog with this tag.
     */
    public static void close(String tag) {
        // A copy, since each dismiss() removes its dialog from the list.
        for (BaseDialog dialog : new ArrayList<>(SHOWN)) {
            if (dialog.getTag().equals(tag)) {
                dialog.dismiss();
            }
        }
    }

    public static void setCoinPay(boolean isCoinPay) {
        coinPay = isCoinPay;
    }
}
