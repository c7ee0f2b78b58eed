/*
 * Default callbacks for one request's answer, subclassed anonymously per call as NorviTor.init
 * does; both end the loading dialog, and onFail shows the ApiException's message as a toast.
 */
package com.beldano.sdk.base;

import com.beldano.sdk.util.ProgressDialogUtil;
import com.beldano.sdk.util.ToastUtil;

import app.net.ApiException;

/**
 * Answer of one request, called on the main thread. Both methods close the loading dialog, so an
 * override that still wants that calls super; onFail also toasts the error message.
 */
public class BaseHttpListener<T> {

    public void onNext(T t) {
        ProgressDialogUtil.getInstance().close();
    }

    public void onFail(ApiException e) {
        ProgressDialogUtil.getInstance().close();
        ToastUtil.toast(e.getMessage());
    }
}
