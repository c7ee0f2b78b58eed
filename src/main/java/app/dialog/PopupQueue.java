/*
 * Holds popups that are shown one at a time after login. add only queues them. showNext takes the
 * head under the class lock and posts it to the main thread, so each popup has to call showNext
 * when it ends, or the queue stops.
 */
package app.dialog;

import com.beldano.sdk.util.MainLooper;

import java.util.ArrayDeque;

/**
 * 登录后依次显示的弹窗队列：每个弹窗结束时调用 showNext 显示下一个。
 */
public class PopupQueue {

    private static final ArrayDeque<Runnable> QUEUE = new ArrayDeque<>();

    public static synchronized void add(Runnable popup) {
        QUEUE.add(popup);
    }

    /**
     * Runs the next queued popup on the main thread; nothing queued, nothing happens.
     */
    public static void showNext() {
        Runnable next;
        synchronized (PopupQueue.class) {
            next = QUEUE.poll();
        }
        if (next != null) {
            MainLooper.getInstance().post(next);
        }
    }
}
