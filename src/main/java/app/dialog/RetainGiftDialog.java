/*
 * Shows a gift code with its image and offers either to close the prompt or to save an event and
 * switch accounts. show posts the creation of a new instance to the main looper. showDialog picks
 * a landscape or portrait layout by Constants.IS_LANDSCAPE, sets the code text and loads the image
 * from GIFT_IMG_URL with Glide.
 */
package app.dialog;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.beldano.sdk.NorviTor;
import com.beldano.sdk.Constants;
import com.beldano.sdk.base.BaseDialog;
import com.beldano.sdk.util.DensityUtil;
import com.beldano.sdk.util.MMKVUtils;
import com.beldano.sdk.util.MainLooper;
import com.beldano.sdk.util.ResourceUtil;
import app.account.AccountSwitcher;

/**
 * Gift-code prompt that offers to keep the current account or switch to another. The activity is
 * taken from NorviTor.mActivity when the instance is created.
 */
public class RetainGiftDialog {
    public BaseDialog dialog;
    public final Activity activity = NorviTor.mActivity;

    public static void show() {
        MainLooper.getInstance().post(() -> new RetainGiftDialog().showDialog());
    }

    public final void showDialog() {
        dismissDialog();
        // Both layouts must contain every view id that is looked up below.
        String layoutName = Constants.IS_LANDSCAPE ? "aw_dialog_retain_gift_landscape" : "aw_dialog_retain_gift";
        dialog = new BaseDialog.Builder(activity, layoutName, RetainGiftDialog.class.getName())
                .widthDp(320)
                .addViewOnclick(ResourceUtil.getId(activity, "tv_receive_gift"), view -> dismissDialog())
                .addViewOnclick(ResourceUtil.getId(activity, "tv_switch_account"), view -> {
                    // The event is saved first, and the switch is given SCREEN_TIME as its logout
                    // type.
                    MMKVUtils.saveEventData(Constants.EventKey.APP_REALNAME_SWITCH);
                    dismissDialog();
                    // The dialog is dismissed before the switch starts.
                    AccountSwitcher.switchAccount(Constants.LogoutType.SCREEN_TIME);
                }).build();
        dialog.show();
        TextView tvGiftCode = dialog.findViewById(ResourceUtil.getId(activity, "tv_gift_code"));
        tvGiftCode.setText(Constants.GIFT_CODE);
        ImageView imageView = dialog.findViewById(ResourceUtil.getId(activity, "iv_gift_code"));
        // In landscape the image keeps its aspect ratio and is capped at 180dp high.
        if (Constants.IS_LANDSCAPE) {
            imageView.setAdjustViewBounds(true);
            imageView.setMaxHeight(DensityUtil.dp2px(180));
        }
        // Glide loads into the view asynchronously, using this activity for the request's
        // lifecycle.
        Glide.with(activity).load(Constants.GIFT_IMG_URL).into(imageView);
    }

    public final void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
