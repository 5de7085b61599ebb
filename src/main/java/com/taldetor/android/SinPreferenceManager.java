package com.taldetor.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.taldetor.android.api.controller.TaldetorManager;

/**
 * The app-wide settings (sound, hint lines, account name) and the install flags, kept in static
 * fields. loadPreferences reads the settings back from SharedPreferences, storePreferences writes
 * them.
 */
public class SinPreferenceManager {

    private static final String PREFERENCE_FILE_PREFIX = "sinPref";

    private static final String SOUND_ON_KEY = "soundOn";
    private static final String HINT_ON_KEY = "hintOn";
    private static final String ACCOUNT_NAME_KEY = "accountName";

    /**
     * True once loadPreferences has run in this process.
     */
    public static boolean isLoaded = false;

    public static boolean soundOn = true;
    public static boolean hintOn = true;

    /**
     * Taken from TaldetorManager, which works them out from the stored version code when the
     * SinContext starts. The game clears them after the first start.
     */
    public static boolean freshInstall = false;
    public static boolean updateInstall = false;

    /**
     * The profile name the player entered; SinContext gives it back as user name and account.
     */
    public static String accountName = "";

    public static void loadPreferences(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);

        soundOn = preferences.getBoolean(SOUND_ON_KEY, true);
        hintOn = preferences.getBoolean(HINT_ON_KEY, true);
        accountName = preferences.getString(ACCOUNT_NAME_KEY, "");

        // The install flags are copied only on the first load of the process, so a later load
        // does not bring back flags the game has already cleared.
        if (!isLoaded) {
            freshInstall = TaldetorManager.freshInstall;
            updateInstall = TaldetorManager.updateInstall;
        }

        L.d("SinPreferenceManager.loadPreferences() - soundOn:", soundOn, " hintOn:", hintOn, " freshInstall:", freshInstall, " updateInstall:", updateInstall);

        isLoaded = true;
    }

    public static void storePreferences(Context context) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        editor.putBoolean(SOUND_ON_KEY, soundOn);
        editor.putBoolean(HINT_ON_KEY, hintOn);
        editor.putString(ACCOUNT_NAME_KEY, accountName);

        editor.commit();
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_FILE_PREFIX + context.getResources().getString(R.string.app_name_short), 0);
    }
}
