package com.taldetor.android.util;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.taldetor.android.L;
import com.taldetor.android.R;
import com.taldetor.android.api.Constants;
import com.taldetor.android.net.RequestObserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Small static helpers shared by the game screens.
 */
public class Utils {

    private static final String TAG = "Utils - ";

    /** Duration of vibrate(Context), in milliseconds. */
    private static final int DEFAULT_VIBRATE_MS = 30;

    private static long watchStart = 0;

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A time in milliseconds as the game timer shows it: "MM:SS", or "H:MM:SS" from one hour on.
     */
    public static String formatTime(long millis) {
        return DateUtils.formatElapsedTime(millis / 1000);
    }

    /**
     * Deletes everything in the application's cache directory.
     */
    public static void clearCache(Context context) {
        File[] files = context.getCacheDir().listFiles();
        if (files != null) {
            for (File f : files) {
                delete(f);
            }
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        f.delete();
    }

    /**
     * Copies in to out, then closes both.
     */
    public static void copyInputStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    public static void startWatchExecutionTime() {
        watchStart = System.currentTimeMillis();
    }

    /**
     * Logs the time passed since the last startWatchExecutionTime.
     */
    public static void logExecutionTime(String message) {
        L.d(message, " - execution time: ", System.currentTimeMillis() - watchStart, " ms");
    }

    /**
     * Adds the image resource to the device's picture gallery.
     */
    public static void saveImageToGallery(int resId, Activity activity) {
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), resId);
        String uri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap,
                activity.getString(R.string.app_name), null);
        bitmap.recycle();
        L.d(TAG + "saveImageToGallery: ", uri);
        if (uri != null) {
            showToastShort(activity, R.string.msg_image_saved);
        }
    }

    /**
     * Offers the user a choice of apps (titled sendMode) to send a message with subject, body and
     * the attachment, addressed to emails (may be null).
     */
    public static void sendEmailWithAttachment(final Activity activity, String sendMode, String[] emails, String subject, String body, Uri attachment) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        if (emails != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, emails);
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_STREAM, attachment);
        final Intent chooser = Intent.createChooser(intent, sendMode);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.startActivity(chooser);
            }
        });
    }

    /**
     * Reports an event name to the service in the background; the reply is ignored.
     */
    public static void sendRemoteMessageAsync(Context context, String message) {
        String url = Constants.serverUrl + "?query=remote_message"
                + "&message=" + URLEncoder.encode(message)
                + "&app_short_name=" + URLEncoder.encode(context.getString(R.string.app_name_short))
                + "&app_type=" + URLEncoder.encode(context.getString(R.string.app_type))
                + "&app_package=" + URLEncoder.encode(context.getPackageName());
        NetUtils.getToJsonAsync(url, new RequestObserver() {
            @Override
            public void onSuccess(JSONObject response) {
            }

            @Override
            public void onError(JSONObject response, Exception e) {
            }
        });
    }

    /**
     * Sets the bitmap as the home screen wallpaper, at once, and tells the user how it went.
     */
    public static void setAsWallPaper(Context context, Bitmap bitmap) {
        try {
            WallpaperManager.getInstance(context).setBitmap(bitmap);
            showToastShort(context, R.string.msg_set_wallpaper_success);
        } catch (IOException e) {
            L.w(TAG + "setAsWallPaper failed ", e);
            showToastShort(context, R.string.msg_set_wallpaper_err);
        }
    }

    public static void showToastShort(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToastShort(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void vibrate(Context context) {
        vibrate(context, DEFAULT_VIBRATE_MS);
    }

    public static void vibrate(Context context, int millis) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(millis);
    }
}
