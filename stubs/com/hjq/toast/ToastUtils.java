/*
 * Replacement for the com.hjq toast library, which no registry here serves: the members that this
 * app calls, written from its callers.
 */
package com.hjq.toast;

import android.app.Application;
import android.widget.Toast;

public final class ToastUtils {
    private static Toast toast;

    /**
     * Called on the main thread by the application, before any screen shows a toast.
     */
    public static void init(Application application) {
        toast = new Toast(application);
    }

    /**
     * The one Toast that the screens set their view on and show.
     */
    public static Toast getToast() {
        return toast;
    }
}
