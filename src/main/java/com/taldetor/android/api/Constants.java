/*
 * Collects shared static values: server and gallery addresses, string values for played-games and
 * leaderboard filters, a version number and two key names.
 */
package com.taldetor.android.api;

/**
 * Constants is a class for common static constants used in the library.
 */
public class Constants {

    public static final int version = 1;

    public static final String serverUrl = "http://service.example/api/index.php";

    public static final String SIN_PLAYED_GAMES_FAVORITE = "favorite";

    public static final String SIN_PLAYED_GAMES_ALL = "all";

    public static final String SIN_LEADERBOARD_LIFETIME = "lifetime";

    public static final String SIN_LEADERBOARD_FRIENDS = "friends";

    public static final String SIN_LEADERBOARD_WEEKLY = "weekly";

    /**
     * galleryUrl, giftUrl and url are not final, so any code can reassign them and later readers
     * see the new value.
     */
    public static String galleryUrl = "http://games.example/android/gallery/index.php";

    public static String giftUrl = "http://games.example/android/gallery/galleryUploaded/";

    public static final String USER_KEY = "userKey";

    public static final String FROM = "from";

    public static String url = "http://games.example/android/app/uploadedImg/";

}
