/*
 * Checks how the layout_map from the server reorders the five parts of the puzzle screen and is
 * kept in the global shared preferences. Before each test StandIn starts and SinContext's static
 * context field is cleared by reflection, so the next activity begins as on a new process. The
 * configuration comes either from ConfigServer before launch or straight through
 * onSinConfigurationChange. parts lists the view inside each of part_1 to part_5, writing "-" for
 * a view without an id, and keptMap reads the stored map, or null when none is kept.
 */
package com.taldetor.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.taldetor.android.MainMenuActivity;
import com.taldetor.android.R;
import com.taldetor.android.Screens;
import com.taldetor.android.SinContext;
import com.taldetor.android.api.Api;
import com.taldetor.android.puzzle.PuzzleActivity;
import com.taldetor.android.puzzle.PuzzlePreferenceManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ConfigServer;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigurationTest {

    @Before
    public void freshApp() throws Exception {
        StandIn.start();
        // SinContext is one per process; each test is a fresh app start.
        Field context = SinContext.class.getDeclaredField("context");
        // The field is private, so access must be opened before it is written; set takes null as
        // its instance because the field is static.
        context.setAccessible(true);
        context.set(null, null);
    }

    /** The id of the view each of part_1 .. part_5 holds. */
    static String parts(Activity a) {
        int[] parts = {R.id.part_1, R.id.part_2, R.id.part_3, R.id.part_4, R.id.part_5};
        StringBuilder ids = new StringBuilder();
        for (int part : parts) {
            // Each part is read as a ViewGroup with at least one child; an empty part makes
            // getChildAt return null and getId throw.
            int id = ((ViewGroup) a.findViewById(part)).getChildAt(0).getId();
            ids.append(id > 0 ? a.getResources().getResourceEntryName(id) : "-").append(' ');
        }
        return ids.toString();
    }

    /**
     * The order with no map applied; the third part holds a view without an id.
     */
    static final String LAYOUT_ORDER = "flipperMenuLayout profileText - puzzle_view flipperBottomLayout ";

    static String keptMap(Activity a) {
        return PuzzlePreferenceManager.getGlobalSharedPreferences(a).getString("layout_map", null);
    }

    static PuzzleActivity start() {
        return Robolectric.buildActivity(PuzzleActivity.class).setup().get();
    }

    @Test
    public void serverConfigurationRearrangesThePartsPreparesTheAdsAndIsKept() throws Exception {
        ConfigServer.setConfig(AdsTest.config("layout_map", "5,4,3,2,1", "provider", "MOBCLIX_ALL").toString());
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // Waits until the menu's request has delivered a configuration to SinContext, so Play is
        // tapped only after it has arrived.
        Api.await(() -> SinContext.getContext().getJsonConfig() != null);

        Screens.withText(menu, menu.getString(R.string.btn_play)).performClick();
        PuzzleActivity puzzle = Robolectric.buildActivity(PuzzleActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Map 5,4,3,2,1 fills position i with the part at original position map[i], which reverses
        // the order; the map is also kept, and a fresh start shows the same order.
        String reversed = "flipperBottomLayout puzzle_view - profileText flipperMenuLayout ";
        assertEquals(reversed, parts(puzzle));
        assertEquals(4, AdsTest.adView(puzzle).getChildCount());
        assertEquals("5,4,3,2,1", keptMap(puzzle));
        assertEquals(reversed, parts(start()));
    }

    @Test
    public void configurationArrivingAfterTheScreenOpenedRearrangesIt() throws Exception {
        ConfigServer.setConfig(AdsTest.config("layout_map", "2,1,3,4,5").toString());
        PuzzleActivity puzzle = start();
        // Waiting for the stored map shows that the configuration arrived after the screen was
        // built.
        Api.await(() -> keptMap(puzzle) != null);
        // Map 2,1,3,4,5 swaps only the first two parts.
        assertEquals("profileText flipperMenuLayout - puzzle_view flipperBottomLayout ", parts(puzzle));
    }

    @Test
    public void aNewMapCountsFromTheOriginalOrderWhateverWasAppliedBefore() throws Exception {
        ConfigServer.setConfig(null);
        PuzzleActivity puzzle = start();
        puzzle.onSinConfigurationChange(AdsTest.config("layout_map", "5,4,3,2,1"));
        puzzle.onSinConfigurationChange(AdsTest.config("layout_map", "2,4,1,5,3"));
        // The second map is applied to the original order: 2,4,1,5,3 picks profileText,
        // puzzle_view, flipperMenuLayout, flipperBottomLayout, then the unnamed part. Applied to
        // the reversed order it would have given puzzle_view profileText flipperBottomLayout
        // flipperMenuLayout instead.
        assertEquals("profileText puzzle_view flipperMenuLayout flipperBottomLayout - ", parts(puzzle));
    }

    @Test
    public void resetDropsTheKeptMapAndAMapWithoutFiveEntriesLeavesTheNextStart() throws Exception {
        ConfigServer.setConfig(null);
        PuzzleActivity puzzle = start();
        puzzle.onSinConfigurationChange(AdsTest.config("layout_map", "2,1,3,4,5"));
        // "reset" removes the stored map, so keptMap is null and the next start uses the original
        // order.
        puzzle.onSinConfigurationChange(AdsTest.config("layout_map", "reset"));
        assertNull(keptMap(puzzle));
        assertEquals(LAYOUT_ORDER, parts(start()));

        // A map without five entries is stored as given, yet the next start still uses the
        // original order.
        puzzle.onSinConfigurationChange(AdsTest.config("layout_map", "1,2"));
        assertEquals("1,2", keptMap(puzzle));
        assertEquals(LAYOUT_ORDER, parts(start()));
    }

    @Test
    public void aMapThatIsNoOrderOfTheFivePartsLeavesTheLayoutNowAndAtTheNextStart() throws Exception {
        ConfigServer.setConfig(null);
        PuzzleActivity puzzle = start();
        // Both an index outside 1 to 5 and entries that are not numbers are stored as given, but
        // neither changes the screen now or at the next start.
        for (String map : new String[] {"9,4,3,2,1", "a,b,c,d,e"}) {
            puzzle.onSinConfigurationChange(AdsTest.config("layout_map", map));
            assertEquals(map, keptMap(puzzle));
            assertEquals(LAYOUT_ORDER, parts(puzzle));
            assertEquals(LAYOUT_ORDER, parts(start()));
        }
    }
}
