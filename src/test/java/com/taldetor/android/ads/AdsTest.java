/*
 * Exercises the ad area that PuzzleActivity puts into sinAdView: which provider views
 * TaldetorAdView holds, which one it shows, and when it refreshes. config builds the JSON shape
 * that onSinConfigurationChange takes, a categories array with a "puzzle" category whose single
 * item has itemUri "birds" plus the given keys, and the tests hand it straight to the activity,
 * then idle the main looper so posted ad work runs. The provider tests depend on child order:
 * house banner at 0, GoogleAdView at 1, AdView at 2, the Mobclix view at 3. Each test first runs
 * StandIn.start.
 */
package com.taldetor.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.ads.AdView;
import com.google.ads.GoogleAdView;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.taldetor.android.R;
import com.taldetor.android.puzzle.PuzzleActivity;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.LicenceService;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Before
    public void standIns() throws Exception {
        standin.StandIn.start();
    }

    /** The ad view PuzzleActivity put into sinAdView. */
    static TaldetorAdView adView(PuzzleActivity puzzle) {
        // Returns the first TaldetorAdView child; with none it returns null, and the callers' next
        // use then throws a NullPointerException.
        ViewGroup sinAdView = (ViewGroup) puzzle.findViewById(R.id.sinAdView);
        for (int i = 0; i < sinAdView.getChildCount(); i++) {
            if (sinAdView.getChildAt(i) instanceof TaldetorAdView) return (TaldetorAdView) sinAdView.getChildAt(i);
        }
        return null;
    }

    /** A configuration whose "puzzle" item for this app holds the given keys and values. */
    static JSONObject config(String... keyValues) throws Exception {
        JSONObject item = new JSONObject().put("itemUri", "birds");
        // keyValues is read in pairs, so config("provider", "MOBCLIX_ALL") puts
        // provider=MOBCLIX_ALL into the item; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < keyValues.length; i += 2) item.put(keyValues[i], keyValues[i + 1]);
        return new JSONObject().put("categories", new JSONArray().put(new JSONObject()
                .put("category", "puzzle").put("categoryItems", new JSONArray().put(item))));
    }

    @Test
    public void puzzleScreenShowsTheHouseBannerAndItsRefreshFollowsTheActivity() {
        ActivityController<PuzzleActivity> c = Robolectric.buildActivity(PuzzleActivity.class).setup();
        // Idling runs the provider setup that the activity posted during setup, before the ad view
        // is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        TaldetorAdView ads = adView(c.get());

        assertTrue(ads.isShown());
        assertEquals(TaldetorAdView.AdProviderPolicy.TALDETOR, ads.provider);
        assertTrue(ads.getCurrentView() instanceof TaldetorBannerView);
        assertTrue(((TaldetorBannerView) ads.getCurrentView()).getText().toString().endsWith("puzzle,birds,jigsaw,game"));
        // Refresh must be on while the activity is resumed, so that it can be seen turning off
        // below.
        assertTrue(ads.isRefreshEnabled());
        // 470 px high: the banner web view is hidden.
        assertEquals(View.GONE, c.get().findViewById(R.id.bannerWebView).getVisibility());

        // Pausing and stopping must switch refresh off, so the ad view follows the activity's
        // lifecycle and does not keep refreshing behind a stopped screen.
        c.pause().stop();
        assertFalse(ads.isRefreshEnabled());
    }

    @Test
    @Config(qualifiers = "h900dp")
    public void tallScreenLoadsTheBanner() {
        PuzzleActivity puzzle = Robolectric.buildActivity(PuzzleActivity.class).setup().get();
        WebView banner = (WebView) puzzle.findViewById(R.id.bannerWebView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // No licence app is installed in this test; the expected URL carries unlocked=false.
        assertEquals("http://banner.example/ad.php?c=118&unlocked=false", shadowOf(banner).getLastLoadedUrl());
    }

    @Test
    public void installedLicenceAppIsAskedAndItsRefusalKeepsTheAds() {
        String licence = RuntimeEnvironment.getApplication().getString(R.string.licencePackageName);
        PackageInfo info = new PackageInfo();
        info.packageName = licence;
        // Installing a PackageInfo under the licence package name makes package manager queries
        // see the licence app as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        LicenceService service = Robolectric.buildService(LicenceService.class).create().get();
        Intent bind = new Intent(LicenceService.ACTION).setPackage(licence);
        // A bind to LicenceService.ACTION in the licence package is routed to this in-process
        // service's binder, so the activity's bind reaches it without another app.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(licence, LicenceService.class.getName()), service.onBind(bind));

        PuzzleActivity puzzle = Robolectric.buildActivity(PuzzleActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // asked() holds the package names that queried the service; the ads still showing the
        // house banner after that query is what the test name calls the refusal.
        assertTrue(LicenceService.asked().contains(puzzle.getPackageName()));
        assertTrue(puzzle.findViewById(R.id.sinAdView).isShown());
        assertTrue(adView(puzzle).getCurrentView() instanceof TaldetorBannerView);
    }

    @Test
    public void configurationProviderBuildsEachProviderAtItsOrdinal() throws Exception {
        PuzzleActivity puzzle = Robolectric.buildActivity(PuzzleActivity.class).setup().get();
        TaldetorAdView ads = adView(puzzle);

        puzzle.onSinConfigurationChange(config("provider", "MOBCLIX_ALL"));
        shadowOf(Looper.getMainLooper()).idle();
        // MOBCLIX_ALL builds all four providers, each at its ordinal slot from 0 to 3.
        assertEquals(4, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof TaldetorBannerView);
        assertTrue(ads.getChildAt(1) instanceof GoogleAdView);
        assertTrue(ads.getChildAt(2) instanceof AdView);
        assertTrue(ads.getChildAt(3) instanceof MobclixMMABannerXLAdView);

        // Under MOBCLIX_ADSENSE only slots 1 and 3 are checked; slot 2 is not asserted here.
        puzzle.onSinConfigurationChange(config("provider", "MOBCLIX_ADSENSE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ads.getChildAt(1) instanceof GoogleAdView);
        assertTrue(ads.getChildAt(3) instanceof MobclixMMABannerXLAdView);

        // A name that is no policy leaves the one PuzzleActivity gives.
        puzzle.onSinConfigurationChange(config("provider", "OTHER"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TaldetorAdView.AdProviderPolicy.TALDETOR, ads.provider);
        // A single child means the unknown name rebuilt the area with the house banner alone.
        assertEquals(1, ads.getChildCount());
    }

    @Test
    public void everyProviderOnTopLeavesTheBoardOnTheScreen() throws Exception {
        PuzzleActivity puzzle = Robolectric.buildActivity(PuzzleActivity.class).setup().get();
        View board = puzzle.findViewById(R.id.puzzle_view);
        int[] at = new int[2];
        // Every policy is tried with layout map 5,4,3,2,1, which reverses the parts and puts the
        // board second; for each, the board's bottom edge must stay inside the window.
        for (TaldetorAdView.AdProviderPolicy provider : TaldetorAdView.AdProviderPolicy.values()) {
            puzzle.onSinConfigurationChange(config("layout_map", "5,4,3,2,1", "provider", provider.name()));
            // idleFor moves the main looper clock on by 100 ms, so posts delayed up to that long
            // also run, not only those due now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            board.getLocationInWindow(at);
            // at[1] is the board's top in window coordinates, so top plus height is its bottom;
            // the provider name is the message when that bottom runs past the decor view's height.
            assertTrue(provider.name(), at[1] + board.getHeight() <= puzzle.getWindow().getDecorView().getHeight());
        }
    }

    @Test
    public void mobclixFailureCodesSwitchToTheProviderTheyName() throws Exception {
        PuzzleActivity puzzle = Robolectric.buildActivity(PuzzleActivity.class).setup().get();
        TaldetorAdView ads = adView(puzzle);
        puzzle.onSinConfigurationChange(config("provider", "MOBCLIX_ALL"));
        shadowOf(Looper.getMainLooper()).idle();
        // Under MOBCLIX_ALL slot 3 holds the Mobclix view whose failure codes are then replayed.
        MobclixMMABannerXLAdView mobclix = (MobclixMMABannerXLAdView) ads.getChildAt(3);

        // Each failure code names a provider: -750 shows the AdMob AdView, -10100 the
        // GoogleAdView, -1006 the house banner, and -1 names none, so the current view stays;
        // succeed brings the Mobclix view itself back.
        mobclix.fail(-750);
        assertTrue(ads.getCurrentView() instanceof AdView);
        mobclix.fail(-10100);
        assertTrue(ads.getCurrentView() instanceof GoogleAdView);
        mobclix.fail(-1006);
        assertTrue(ads.getCurrentView() instanceof TaldetorBannerView);
        mobclix.fail(-1);
        assertTrue(ads.getCurrentView() instanceof TaldetorBannerView);
        mobclix.succeed();
        assertTrue(ads.getCurrentView() == mobclix);

        // Without an AdMob view, its code changes nothing.
        puzzle.onSinConfigurationChange(config("provider", "MOBCLIX_ADSENSE"));
        shadowOf(Looper.getMainLooper()).idle();
        // The Mobclix view is read from slot 3 again after the new configuration is applied, so
        // the test does not rely on the earlier child.
        mobclix = (MobclixMMABannerXLAdView) ads.getChildAt(3);
        mobclix.fail(-10100);
        assertTrue(ads.getCurrentView() instanceof GoogleAdView);
        mobclix.fail(-750);
        assertTrue(ads.getCurrentView() instanceof GoogleAdView);
        mobclix.succeed();
        assertTrue(ads.getCurrentView() == mobclix);
    }
}
