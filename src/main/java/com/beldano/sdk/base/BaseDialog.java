/*
 * Builds every SDK screen as a Dialog through a Builder: the builder records a size and listeners
 * by view id, then build() inflates the layout by resource name, makes the window transparent and
 * sized, and wires the listeners. show() and dismiss() keep DialogStack in step with the screen,
 * so a dialog is in DialogStack only between those two calls. build() makes a new dialog on each
 * call from the same recorded settings.
 */
package com.beldano.sdk.base;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;

import com.beldano.sdk.util.DensityUtil;
import com.beldano.sdk.util.ResourceUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import pay.DialogStack;

/**
 * The dialog every SDK screen is built with: no title, a transparent window, the content view
 * inflated from a layout name, and a tag under which it sits in DialogStack while it is shown.
 */
public class BaseDialog extends Dialog {

    private final String tag;

    /**
     * Private so a dialog is only made by Builder.build(), which sets up its window and listeners
     * first.
     */
    private BaseDialog(Activity activity, String tag) {
        super(activity);
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public void show() {
        // Added only after super.show() returns, so a show that throws leaves DialogStack
        // untouched.
        super.show();
        DialogStack.add(this);
    }

    /**
     * Leaves DialogStack here rather than through a dismiss listener, because callers set their
     * own dismiss listeners.
     */
    @Override
    public void dismiss() {
        // Removed before super.dismiss(), so the dialog's own dismiss listeners already run with
        // DialogStack updated.
        DialogStack.remove(this);
        super.dismiss();
    }

    public static class Builder {
        private final Activity activity;
        private final String layoutName;
        private final String tag;
        // Pixels, or ViewGroup.LayoutParams.MATCH_PARENT (-1) / WRAP_CONTENT (-2).
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        /**
         * LinkedHashMap keeps the order of the add calls, so listeners are attached in that order;
         * a second add for the same id replaces the first.
         */
        private final Map<Integer, View.OnClickListener> clickListeners = new LinkedHashMap<>();
        private final Map<Integer, CompoundButton.OnCheckedChangeListener> checkListeners = new LinkedHashMap<>();

        /**
         * @param layoutName name of the layout resource, looked up in the activity's package
         * @param tag        the name DialogStack knows the dialog by (callers use their class name)
         */
        public Builder(Activity activity, String layoutName, String tag) {
            this.activity = activity;
            this.layoutName = layoutName;
            this.tag = tag;
        }

        public Builder widthDp(int dp) {
            // Converted at once with the current density, e.g. 300dp at density 2.0 gives
            // (int)(600 + 0.5) = 600 px.
            this.width = DensityUtil.dp2px(dp);
            return this;
        }

        public Builder heightDp(int dp) {
            this.height = DensityUtil.dp2px(dp);
            return this;
        }

        /**
         * @param px width in pixels, -1 for match parent
         */
        public Builder width(int px) {
            this.width = px;
            return this;
        }

        /**
         * @param px height in pixels, -1 for match parent
         */
        public Builder height(int px) {
            this.height = px;
            return this;
        }

        public Builder addViewOnclick(int id, View.OnClickListener listener) {
            clickListeners.put(id, listener);
            return this;
        }

        public Builder addViewCheckBoxChange(int id, CompoundButton.OnCheckedChangeListener listener) {
            checkListeners.put(id, listener);
            return this;
        }

        public BaseDialog build() {
            BaseDialog dialog = new BaseDialog(activity, tag);
            // Must come before setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The layout is resolved by name through ResourceUtil rather than by an R constant.
            dialog.setContentView(ResourceUtil.getLayoutId(activity, layoutName));
            // Screens close through their own buttons, never by a touch outside.
            dialog.setCanceledOnTouchOutside(false);
            Window window = dialog.getWindow();
            if (window != null) {
                // A transparent window background leaves only the layout's own background visible.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Applied after setContentView; with the default WRAP_CONTENT on both sides the
                // window takes the size of the inflated layout.
                window.setLayout(width, height);
            }
            // Ids the layout does not hold are skipped.
            for (Map.Entry<Integer, View.OnClickListener> entry : clickListeners.entrySet()) {
                View view = dialog.findViewById(entry.getKey());
                if (view != null) {
                    view.setOnClickListener(entry.getValue());
                }
            }
            for (Map.Entry<Integer, CompoundButton.OnCheckedChangeListener> entry : checkListeners.entrySet()) {
                View view = dialog.findViewById(entry.getKey());
                // The instanceof check also skips ids that exist but are not CompoundButtons, so a
                // check listener on a plain view is ignored rather than failing a cast.
                if (view instanceof CompoundButton) {
                    ((CompoundButton) view).setOnCheckedChangeListener(entry.getValue());
                }
            }
            return dialog;
        }
    }
}
