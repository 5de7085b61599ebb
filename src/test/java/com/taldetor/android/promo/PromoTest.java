/*
 * Robolectric tests of the promotion screens. The promo list is fetched from PromoServer through
 * PromoManager's single shared context, which is filtered and kept between starts, and its images
 * load in the background. Each test begins with freshStart: it starts the servers, clears
 * PromoManager's static context by reflection, offers three apps, and installs one of them on the
 * device. Install buttons open a market link and report a referral to ReferrerServer, which the
 * tests wait for. Both must happen for a click to count as an install.
 */
package com.taldetor.android.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.taldetor.android.R;
import com.taldetor.android.Screens;
import com.taldetor.android.activity.OtherGamesActivity;
import com.taldetor.android.api.Api;
import com.taldetor.android.puzzle.PuzzleActivity;
import com.taldetor.android.puzzle.ViewHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.PromoServer;
import standin.ReferrerServer;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class PromoTest {

    /**
     * The referral reported when the promoted cats app is installed from this game.
     */
    static final String CATS_REFERRAL = "from=puzzle_birds&to=cats&campaign=promo_install&action=1";

    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshStart() throws Exception {
        StandIn.start();
        // PromoManager is one per process; each test is a fresh app start.
        Field context = PromoManager.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(null, null);
        // Three offers: one to keep, one already installed on the device, and one using this app's
        // own package. Only the first should survive filtering.
        PromoServer.setApps(new JSONArray().put(promo("Cats Puzzle", "cats")).put(promo("Installed", "installed"))
                .put(promo("This game", "birds")));
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(app.getPackageManager()).installPackage(installed);
    }

    static JSONObject promo(String name, String uid) throws Exception {
        // The "birds" entry takes the test app's own package name. Others get a com.example
        // package.
        String pkg = "birds".equals(uid) ? RuntimeEnvironment.getApplication().getPackageName() : "com.example." + uid;
        return new JSONObject().put("app_name", name).put("app_uid", uid).put("package", pkg).put("message", name + "!");
    }

    static List<String> names() {
        List<String> names = new ArrayList<String>();
        for (PromoApp p : PromoManager.getContext().getPromoApps()) names.add(p.getAppName());
        return names;
    }

    /** Loads the promo list as the more-games dialog does and waits for its images. */
    void loadPromoList() throws InterruptedException {
        PromoManager.getContext().getPromoApps(app, "puzzle", "", "birds");
        // Waits until the list has been filtered to one app and that app's screenshot has loaded,
        // since both arrive after the call returns.
        Api.await(() -> names().size() == 1 && PromoManager.getContext().getPromoApps().get(0).getScreenshotDrawable() != null);
    }

    void assertMarketOpenedForCats(Activity from) throws InterruptedException {
        Intent market = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The referrer travels URL-encoded in the market link. Then the test waits for the same
        // referral to reach ReferrerServer.
        assertTrue(market.getDataString(), market.getDataString().startsWith("market://details?id=com.example.cats&referrer=from%3Dpuzzle_birds"));
        Api.await(() -> ReferrerServer.referrals().contains(CATS_REFERRAL));
    }

    @Test
    public void moreGamesButtonShowsAPromotedAppToInstallOrMoreOrQuit() throws Exception {
        PuzzleActivity puzzle = Robolectric.buildActivity(PuzzleActivity.class).setup().get();
        puzzle.findViewById(R.id.button_more_games_view).performClick();
        Intent dialog = shadowOf(puzzle).getNextStartedActivity();
        assertEquals(PromoActivity.class.getName(), dialog.getComponent().getClassName());
        // The dialog's list must be ready before PromoActivity is built from the started intent.
        // The server sees this game's uid as appId.
        Api.await(() -> names().size() == 1 && PromoManager.getContext().getPromoApps().get(0).getScreenshotDrawable() != null);
        assertEquals("birds", PromoServer.queries().get(PromoServer.queries().size() - 1).get("appId"));

        PromoActivity promo = Robolectric.buildActivity(PromoActivity.class, dialog).setup().get();
        assertNotNull(Screens.withText(promo, "Cats Puzzle!"));
        assertNotNull(promo.findViewById(R.id.promo_app_icon).getBackground());
        promo.findViewById(R.id.promo_button_install_id).performClick();
        assertMarketOpenedForCats(promo);

        promo.findViewById(R.id.promo_button_more_id).performClick();
        assertEquals(OtherGamesActivity.class.getName(), shadowOf(promo).getNextStartedActivity().getComponent().getClassName());
        promo.findViewById(R.id.promo_button_quit_id).performClick();
        assertTrue(promo.isFinishing());
    }

    @Test
    public void promoListDropsInstalledAppsAndThisAppAndIsKeptForTheNextStart() throws Exception {
        Robolectric.buildActivity(PuzzleActivity.class).setup();
        loadPromoList();
        assertEquals("[Cats Puzzle]", names().toString());

        // Calling freshStart again models a second app start. The server now offers a different
        // list.
        freshStart();
        PromoServer.setApps(new JSONArray().put(promo("Cats Puzzle", "cats")).put(promo("Dogs Puzzle", "dogs")));
        PromoManager.getContext().getPromoApps(app, "puzzle", "", "birds");
        // Right after the call, the list kept from the first start is shown. The server's new list
        // replaces it only later.
        assertEquals("[Cats Puzzle]", names().toString());
        Api.await(() -> names().size() > 1);
        assertEquals("[Cats Puzzle, Dogs Puzzle]", names().toString());
    }

    @Test
    public void otherGamesListsThePromotedAppsAndChoosingOneInstallsIt() throws Exception {
        Robolectric.buildActivity(PuzzleActivity.class).setup();
        loadPromoList();
        OtherGamesActivity games = Robolectric.buildActivity(OtherGamesActivity.class).setup().get();
        assertNotNull(Screens.withText(games, "Cats Puzzle"));

        // The app name's text view sits three levels below the list row's parent ListView.
        ListView list = (ListView) Screens.withText(games, "Cats Puzzle").getParent().getParent().getParent();
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertMarketOpenedForCats(games);
    }

    @Test
    public void withoutANetworkInstallAndMoreOnlyAskToCheckIt() throws Exception {
        Robolectric.buildActivity(PuzzleActivity.class).setup();
        loadPromoList();
        // With no active network, both buttons only show a toast and start nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PromoActivity promo = Robolectric.buildActivity(PromoActivity.class).setup().get();

        promo.findViewById(R.id.promo_button_install_id).performClick();
        assertEquals("Check Network Conection!", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        promo.findViewById(R.id.promo_button_more_id).performClick();
        assertEquals("Check Network Conection!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(promo).getNextStartedActivity());
    }

    @Test
    public void removeAdsAndOtherGamesOpenTheAppsAddress() throws Exception {
        PuzzleActivity puzzle = Robolectric.buildActivity(PuzzleActivity.class).setup().get();
        ViewHelper.showSwitchProfileDialog(puzzle, null);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Shared prefix of both addresses. Each button adds its own type, package and promotion
        // keys.
        String apps = "http://games.example/android/apps/index.php?app_short_name=birds&app_type=";

        Screens.withText(dialog.getWindow().getDecorView(), puzzle.getString(R.string.lbl_remove_ads)).performClick();
        assertEquals(apps + "puzzle&app_package=com.belnodor.birds&promoQuery=com.belnodor.birds.licence"
                + "&referrer=from%3Dpuzzle_birds%26to%3Dpuzzlelicencev1%26campaign%3DremoveAds%26action%3D1",
                shadowOf(puzzle).getNextStartedActivity().getDataString());
        // Remove-ads also reports its own referral, with the removeAds campaign.
        Api.await(() -> ReferrerServer.referrals().contains("from=puzzle_birds&to=puzzlelicencev1&campaign=removeAds&action=1"));

        Screens.withText(dialog.getWindow().getDecorView(), puzzle.getString(R.string.lbl_play_other_games)).performClick();
        String url = shadowOf(puzzle).getNextStartedActivity().getDataString();
        assertTrue(url, url.startsWith(apps) && url.endsWith("&app_package=com.belnodor.birds&promoQuery=birds puzzle&promoKey=other_games"));
    }
}
