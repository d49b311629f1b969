/*
 * Shows toasts from any thread by turning each request into a Message for a Handler bound to the
 * main looper. The message's what carries the toast duration and its obj the text, and
 * handleMessage, run on the main thread, builds and shows the Toast with the global context. Every
 * public method only resolves its text and duration, then posts.
 */
package veldedor.toaster;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import veldedor.core.Global;

/**
 * 能在UI线程或非UI线程中工作的Toaster, 但是未提供各种方便的特性, 比如可以显示Icon.
 */
public final class Toaster implements Handler.Callback {
    /**
     * A single shared handler, with a Toaster instance as its callback, so all toasts are shown on
     * the main thread in the order they were posted.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper(), new Toaster());

    private Toaster() {
    }

    @Override
    public boolean handleMessage(Message msg) {
        Toast.makeText(Global.getContext(), (CharSequence) msg.obj, msg.what).show();
        // Returning true marks the message as handled.
        return true;
    }

    private static void sendMessage(CharSequence text, int duration) {
        // Takes a pooled Message with duration as what and the text as obj, and queues it to the
        // handler.
        Message.obtain(sHandler, duration, text).sendToTarget();
    }

    public static void toast(int resId) {
        sendMessage(Global.getContext().getText(resId), Toast.LENGTH_SHORT);
    }

    public static void toastLong(int resId) {
        sendMessage(Global.getContext().getText(resId), Toast.LENGTH_LONG);
    }

    public static void toast(int resId, Object... args) {
        sendMessage(Global.getContext().getString(resId, args), Toast.LENGTH_SHORT);
    }

    public static void toastLong(int resId, Object... args) {
        sendMessage(Global.getContext().getString(resId, args), Toast.LENGTH_LONG);
    }

    public static void toast(CharSequence text) {
        sendMessage(text, Toast.LENGTH_SHORT);
    }

    public static void toastLong(CharSequence text) {
        sendMessage(text, Toast.LENGTH_LONG);
    }

    /**
     * String.format uses the default locale.
     */
    public static void toast(String format, Object... args) {
        sendMessage(String.format(format, args), Toast.LENGTH_SHORT);
    }

    public static void toastLong(String format, Object... args) {
        sendMessage(String.format(format, args), Toast.LENGTH_LONG);
    }
}
