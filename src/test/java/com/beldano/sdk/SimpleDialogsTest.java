/*
 * Drives four small SDK dialogs on the test activity: debug info, contact service, exit game and
 * the coupon picker. It checks what each one shows, copies to the clipboard, starts or reports to
 * its listener. Listener callbacks append strings to the calls list, and each test compares that
 * list in order.
 */
package com.beldano.sdk;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.beldano.sdk.bean.*;
import com.beldano.sdk.callback.ExitListener;
import com.beldano.sdk.util.MMKVUtils;

import org.junit.Test;

import java.util.*;

import app.dialog.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SimpleDialogsTest extends SdkTestCase {

    /**
     * Holds one string per listener callback, in call order. JUnit 4 builds a new test instance
     * for each test method, so every test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void debugInfoHidesEmptyRowsAndCopiesAllRows() {
        LoginResultBean.DataBean user = new LoginResultBean.DataBean();
        user.account = "10000037";
        // The user, the channel and the OAID are stored before showDialog, because the dialog's
        // rows and the copied text are expected to carry these values.
        MMKVUtils.saveUserInfo(user);
        ChannelManage.channelId = "ch9";
        Constants.OAID = "oa1";
        DebugInfoDialog d = new DebugInfoDialog();
        d.showDialog();
        assertEquals("用户ID：10000037", d.tvUserId.getText().toString());
        // No IMEI was set, so its row is hidden while the OAID row stays visible.
        assertEquals(View.GONE, d.tvImei.getVisibility());
        assertEquals(View.VISIBLE, d.tvOaid.getVisibility());
        click(d.dialog, "tv_copy");
        String clip = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text keeps every row, the hidden empty IMEI and IMEI2 ones too, as
        // "label：value" lines in display order. The version value is not pinned, so only the start
        // and the end are compared.
        assertTrue(clip, clip.startsWith("用户ID：10000037\n渠道ID：ch9\nIMEI：\nOAID：oa1\nIMEI2：\n版本："));
        assertTrue(clip, clip.endsWith("包名：" + activity.getPackageName() + "\n"));
        assertEquals("已复制到剪贴板", lastToast());
    }

    @Test
    public void contactServiceWithoutKefuOnlyToasts() {
        // With no kefu info set here, show is expected to give only the toast and to build no
        // dialog.
        new ContactServiceDialog().show(activity);
        assertEquals("暂无客服信息", lastToast());
        assertNull(latestDialog());
    }

    @Test
    public void contactServiceRowsOpenBrowserAndDialler() throws Exception {
        // Only QQ, phone and the chat URL are filled, and the wx row is expected to be hidden.
        SdkConfigBean.DataBean.KefuBean kefu = new SdkConfigBean.DataBean.KefuBean();
        kefu.qq = "800123";
        kefu.phone = "4008001234";
        kefu.contact_kefu = "https://kefu.example.com/chat";
        Constants.KEFU_BEAN = kefu;
        ContactServiceDialog c = new ContactServiceDialog();
        c.show(activity);
        assertEquals("800123", text(c.dialog, "tv_qq_number"));
        assertEquals(View.GONE, view(c.dialog, "wx").getVisibility());
        // Tapping the QQ number opens contact_kefu through ACTION_VIEW rather than anything built
        // from the QQ number.
        click(c.dialog, "tv_qq_number");
        assertEquals(Intent.ACTION_VIEW + " " + kefu.contact_kefu, started());
        allowClick();
        click(c.dialog, "tv_phone_number");
        assertEquals(Intent.ACTION_DIAL + " tel:4008001234", started());
    }

    /**
     * Pops the next activity the test activity started and gives it as "action data", e.g.
     * "android.intent.action.DIAL tel:4008001234". It fails with a NullPointerException when
     * nothing was started.
     */
    private String started() {
        Intent i = shadowOf(activity).getNextStartedActivity();
        return i.getAction() + " " + i.getDataString();
    }

    @Test
    public void exitGameCancelTellsTheListener() {
        ExitGameDialog d = new ExitGameDialog();
        d.show(activity, new ExitListener() {
            public void onSuccess() { calls.add("success"); }
            public void onCancel() { calls.add("cancel"); }
        });
        // Cancel reaches only onCancel and never onSuccess, and it dismisses the dialog.
        click(d.dialog, "tv_cancel");
        assertEquals(Arrays.asList("cancel"), calls);
        assertFalse(d.dialog.isShowing());
    }

    /** The picker with coupons A and the flagged B, its listener writing to calls. */
    private CouponDialog coupons() {
        CouponDialog d = new CouponDialog();
        // Each pick is recorded as "cdkey|text", with "null" for no coupon, so picking A with
        // empty text gives "A|".
        d.setSelectListener((c, bean, text) -> calls.add((c == null ? null : c.cdkey) + "|" + text));
        // The dialog is shown first and the list is filled into it afterwards.
        d.showCouponDialog(activity);
        // B carries isSelect 1, so it starts as the current choice, which the close test expects
        // to be reported.
        d.setCoupons(JSON.parseObject("{data:[{cdkey:'A',reduce:'5'},{cdkey:'B',reduce:'10',isSelect:1}]}",
                CouponBean.class));
        return d;
    }

    @Test
    public void tappedCouponGoesToTheListenerAndCloses() {
        CouponDialog d = coupons();
        // Because B is flagged, the no-coupon box starts unselected.
        assertFalse(d.noUseCheckBox.isSelected());
        RecyclerView list = view(d.couponDialog, "recyclerView");
        // A RecyclerView only creates its item views when it is laid out. The list is therefore
        // measured and laid out at 600 by 600 px here, or findViewHolderForAdapterPosition(0)
        // would give null.
        int spec = View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY);
        list.measure(spec, spec);
        list.layout(0, 0, 600, 600);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // A tapped coupon is reported with an empty text, and only once.
        assertEquals(Arrays.asList("A|"), calls);
        assertFalse(d.couponDialog.isShowing());
    }

    @Test
    public void noCouponClearsTheFlagsAndTellsNull() {
        CouponDialog d = coupons();
        click(d.couponDialog, "rl_no_use_crash");
        // Choosing no coupon reports a null coupon together with the row's label.
        assertEquals(Arrays.asList("null|不使用代金券 >"), calls);
        // The flag on B, at index 1, is cleared in the adapter's own list.
        assertEquals(0, d.couponAdapter.getDataSource().get(1).isSelect);
        assertTrue(d.noUseCheckBox.isSelected());
        assertFalse(d.couponDialog.isShowing());
        CouponBean same = new CouponBean();
        same.data = d.couponAdapter.getDataSource();
        // The same list, now with no item flagged, is set again. The box is then expected to come
        // up ticked.
        d.showCouponDialog(activity);    // opened again over the same list
        d.setCoupons(same);
        assertTrue(ticked(d.noUseCheckBox));
    }

    @Test
    public void closeTellsTheCurrentSelection() {
        CouponDialog d = coupons();
        click(d.couponDialog, "iv_close");
        // Closing without a pick still reports the flagged coupon B.
        assertEquals(Arrays.asList("B|"), calls);
        assertFalse(d.couponDialog.isShowing());
    }
}
