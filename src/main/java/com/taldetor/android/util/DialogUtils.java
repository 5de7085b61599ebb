package com.taldetor.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.taldetor.android.FlowObserver;
import com.taldetor.android.R;
import com.taldetor.android.promo.PromoActivity;
import com.taldetor.android.promo.PromoManager;

import org.json.JSONObject;

/**
 * Dialogs the library opens over the game: the update prompts and the promotion of other games.
 */
public class DialogUtils {

    /**
     * An update the user has to take: the only button opens the market on marketQuery, then the
     * observer's onContinue is called.
     */
    public static void showMustUpdateDialog(final Activity activity, final String appName, final String appUid, final String appType, final String marketQuery, final String message, boolean cancelable, final String action, final FlowObserver observer) {
        show(updateDialog(activity, appName, appUid, appType, marketQuery, message, cancelable, action, observer), observer);
    }

    /**
     * An update the user may take: Update opens the market on marketQuery, Cancel does not. Either
     * way the observer's onContinue is called.
     */
    public static void showUpdateAvailableDialog(final Activity activity, final String appName, final String appUid, final String appType, final String marketQuery, final String message, boolean cancelable, final String action, final FlowObserver observer) {
        AlertDialog.Builder builder = updateDialog(activity, appName, appUid, appType, marketQuery, message, cancelable, action, observer)
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    observer.onContinue(null);
                }
            });
        show(builder, observer);
    }

    /**
     * The update dialog's title, message and Update button, which opens the market on marketQuery
     * and then calls the observer's onContinue.
     */
    private static AlertDialog.Builder updateDialog(final Activity activity, String appName, final String appUid, final String appType, final String marketQuery, final String message, boolean cancelable, final String action, final FlowObserver observer) {
        return new AlertDialog.Builder(activity)
            .setTitle(appName)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton(R.string.btn_update, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    openMarket(activity, appUid, appType, marketQuery, message, action);
                    observer.onContinue(null);
                }
            });
    }

    /**
     * Opens the promotion dialog (PromoActivity) for this app. The promoted apps are loaded first
     * when nothing has loaded them yet; jsonConfig (may be null) gives the configuration version.
     */
    public static void showPromoMoreDialog(Activity activity, JSONObject jsonConfig) {
        String appType = activity.getString(R.string.app_type);
        String appId = activity.getString(R.string.app_name_short);
        String configVersion = jsonConfig == null ? "" : jsonConfig.optString(PromoActivity.CONFIG_VERSION_KEY);

        PromoManager promoManager = PromoManager.getContext();
        if (promoManager.getPromoApps() == null) {
            promoManager.getPromoApps(activity.getApplicationContext(), appType, configVersion, appId);
        }

        Intent intent = new Intent(activity, PromoActivity.class);
        intent.putExtra(PromoActivity.APP_TYPE_KEY, appType);
        intent.putExtra(PromoActivity.CONFIG_VERSION_KEY, configVersion);
        intent.putExtra(PromoActivity.APP_ID_KEY, appId);
        activity.startActivity(intent);
    }

    private static void openMarket(Activity activity, String appUid, String appType, String marketQuery, String message, String action) {
        String referrer = "from=" + appType + "_" + appUid + "&campaign=update&action=" + action;
        NetUtils.install(activity, null, marketQuery, message, referrer, appType, appUid);
    }

    private static void show(AlertDialog.Builder builder, final FlowObserver observer) {
        AlertDialog dialog = builder.create();
        // Only reached when the dialog is cancelable: backing out continues the flow as well.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                observer.onContinue(null);
            }
        });
        dialog.show();
    }
}
