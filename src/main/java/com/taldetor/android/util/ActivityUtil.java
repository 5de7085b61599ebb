package com.taldetor.android.util;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window settings an Activity applies in onCreate, before setContentView.
 */
public class ActivityUtil {

    /** Full screen: hides the status bar. */
    public static void noNotificationBar(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** Hides the window title. */
    public static void noTitleBar(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
