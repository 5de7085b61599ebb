/*
 * Drives the score screen through the puzzle screen, as a player reaches it, under Robolectric.
 * Each test first writes the saved game into shared preferences with puzzle(), which stores the
 * mode and profile and can mark level 1 solved, and then builds the puzzle screen. It clicks a
 * button, and next() builds the activity that the click started from the intent it recorded.
 * Online tests go through synchronize() and online() and then poll with waitForTops(), changed()
 * or toast(), because the contest replies arrive later on the main looper. withoutServer() points
 * the plain-http proxy at a port nobody listens on, so that failure paths get no reply.
 */
package com.taldetor.android.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.taldetor.android.R;
import com.taldetor.android.SinPreferenceManager;
import com.taldetor.android.api.Api;
import com.taldetor.android.puzzle.PuzzlePreferenceManager.GameMode;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScoreActivityTest {

    @Before
    public void setUp() throws Exception {
        // Called before each test; withoutServer() repeats this same call after its step.
        standin.StandIn.start();
        // Both install flags are cleared for every test, so no test starts as a new or updated
        // install.
        SinPreferenceManager.freshInstall = false;
        SinPreferenceManager.updateInstall = false;
        // Loaded already, so that a test run alone is no fresh install either.
        SinPreferenceManager.isLoaded = true;
    }

    /** The score board button shows a row per level; replay reshuffles; a key leaves. */
    @Test
    public void localScoresListTheLevelsAndReplayOne() {
        // Level 1 is saved as 65000 ms and 12 moves, which the row shows as 01:05 (1 min 5 s) and
        // 12.
        PuzzleActivity puzzle = puzzle(GameMode.NORMAL, "Bob", true);
        puzzle.findViewById(R.id.button_menu_scores_view).performClick();
        ScoreActivity score = next(puzzle, ScoreActivity.class);

        assertEquals(ScoreActivity.VIEW_SCORE_INDEX, ((ViewFlipper) score.findViewById(R.id.flipper)).getDisplayedChild());
        ViewGroup row = (ViewGroup) ((TableLayout) score.findViewById(R.id.score_table_view)).getChildAt(0);
        assertEquals("Bob      1 01:05 12", texts(row));
        // The cell at index 4 is the row's replay control.
        row.getChildAt(4).performClick();
        Intent replay = shadowOf(score).getNextStartedActivity();
        assertTrue(replay.getBooleanExtra("shuffle", false));
        assertTrue(score.isFinishing());
        // Building the puzzle screen from the replay intent gives an unsolved board, so the
        // shuffle extra takes effect and not just the saved solved state.
        PuzzleActivity again = Robolectric.buildActivity(PuzzleActivity.class, replay).setup().get();
        assertFalse(((PuzzleView) again.findViewById(R.id.puzzle_view)).isSolved());

        // A second score screen is built with no intent, only to check the back key.
        ScoreActivity other = Robolectric.buildActivity(ScoreActivity.class).setup().get();
        // One-element array, because the anonymous monitor can only capture effectively final
        // locals but must write the flags back.
        int[] flags = new int[1];
        ((Instrumentation) ReflectionHelpers.getField(other, "mInstrumentation")).addMonitor(new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Intent intent) {
                flags[0] = intent.getFlags();
                return null;
            }
        });
        other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(PuzzleActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
        // assertEquals on the whole flag set means FLAG_ACTIVITY_CLEAR_TOP must be the only flag.
        assertEquals("the puzzle screen is started clearing what lies above it", Intent.FLAG_ACTIVITY_CLEAR_TOP, flags[0]);
        assertTrue(other.isFinishing());
    }

    /** ScoreItem's order (by level) and an unplayed level's dashes. */
    @Test
    public void rowsGoByLevelAndUnplayedLevelsShowDashes() {
        // Kid mode with level 1 unsolved, so level 1 must show dashes.
        PuzzleActivity puzzle = puzzle(GameMode.KID, "Kim", false);
        // Keys carry the level number, so these mark level 2 finished in 30000 ms (00:30) with 7
        // moves, in the kid mode's own preference file.
        prefs(GameMode.KID).edit().putLong("gameTime2_finished", 30000).putInt("currentClickCount2_finished", 7)
                .putBoolean("isFinished2", true).commit();
        // A max level of 3 makes the table show exactly three rows, one per level, including the
        // unplayed level 3.
        Puzzle.getContext().setMaxLevel(3);
        // In this test the invite button is what opens the score screen.
        puzzle.findViewById(R.id.button_invite_view).performClick();
        ScoreActivity score = next(puzzle, ScoreActivity.class);

        TableLayout table = (TableLayout) score.findViewById(R.id.score_table_view);
        assertEquals(3, table.getChildCount());
        assertEquals("Kim      1  -   -  -", texts((ViewGroup) table.getChildAt(0)));
        assertEquals("Kim      2 00:30 7", texts((ViewGroup) table.getChildAt(1)));
        assertEquals("Kim      3  -   -  -", texts((ViewGroup) table.getChildAt(2)));
        // An unplayed level's row is disabled, so it offers no replay.
        assertFalse(table.getChildAt(0).isEnabled());
        ((ViewGroup) table.getChildAt(1)).getChildAt(4).performClick();
        // Replaying row 2 stores its level as the current gameLevel.
        assertEquals(2, prefs(GameMode.KID).getInt("gameLevel", 0));
    }

    /** In Challenge mode the contest child shows, and My scores redraws the local list. */
    @Test
    public void challengeScoresShowTheLocalListUnderMyScores() {
        // Contest mode makes the flipper show the contest child instead of the plain score view.
        PuzzleActivity puzzle = puzzle(GameMode.CONTEST, "Cat", true);
        puzzle.findViewById(R.id.button_menu_scores_view).performClick();
        ScoreActivity score = next(puzzle, ScoreActivity.class);

        assertEquals(ScoreActivity.VIEW_SCORE_CONTEST_INDEX, ((ViewFlipper) score.findViewById(R.id.flipper)).getDisplayedChild());
        TableLayout table = (TableLayout) score.findViewById(R.id.user_score_table);
        assertEquals("Cat      1 01:05 12", texts((ViewGroup) table.getChildAt(0)));
        // The table is emptied first, so the next assertion can only pass if clicking My scores
        // (child 0) redraws the rows.
        table.removeAllViews();
        ((ViewGroup) score.findViewById(R.id.score_type_view)).getChildAt(0).performClick();
        assertEquals("Cat      1 01:05 12", texts((ViewGroup) table.getChildAt(0)));
        // The top button is hidden while the local list shows; online() asserts it becomes
        // visible.
        assertEquals(View.INVISIBLE, score.findViewById(R.id.button_top).getVisibility());
    }

    /**
     * The puzzle menu's Synchronize uploads the solved scores to the contest server;
     * the online scores then show them per level (time only), and the top button switches to the
     * overall tops (level and total time). The button answers at once and the tops are drawn when
     * they arrive.
     */
    @Test
    public void uploadedScoresShowInTheOnlineTops() throws Exception {
        PuzzleActivity puzzle = puzzle(GameMode.CONTEST, "Dan", true);
        // Level 1 is solved here, so the upload has a score to send and ends in the success toast.
        synchronize(puzzle);
        assertEquals(puzzle.getString(R.string.msg_submit_score_success), ShadowToast.getTextOfLatestToast());

        puzzle.findViewById(R.id.button_menu_scores_view).performClick();
        ScoreActivity score = next(puzzle, ScoreActivity.class);
        online(score);
        waitForTops(score);
        TableLayout table = (TableLayout) score.findViewById(R.id.user_score_table);
        // Passing "" as before makes changed() wait for the first non-empty tops.
        String tops = changed(table, "");
        assertTrue(tops, tops.contains("Dan     01:05"));
        // The per-level tops put only the level number, 1, in the header.
        assertEquals("1", texts((ViewGroup) score.findViewById(R.id.user_score_table_header)));

        score.findViewById(R.id.button_top).performClick();
        // Right after the click the table still holds the per-level rows; the overall tops replace
        // them only when the reply comes.
        assertEquals(tops, texts(table));
        tops = changed(table, tops);
        assertTrue(tops, tops.contains("Dan     1 01:05"));
        // The overall header begins with "5 of ", unlike the per-level header "1".
        assertTrue(texts((ViewGroup) score.findViewById(R.id.user_score_table_header)).startsWith("5 of "));
        // A second click switches back to the per-level tops.
        score.findViewById(R.id.button_top).performClick();
        assertTrue(changed(table, tops).contains("Dan     01:05"));
    }

    /** Online without a network, and a contest server that gives no tops. */
    @Test
    public void onlineWithoutNetworkOrTopsDrawsNoTops() throws Exception {
        PuzzleActivity puzzle = puzzle(GameMode.CONTEST, "Fay", true);
        puzzle.findViewById(R.id.button_menu_scores_view).performClick();
        ScoreActivity score = next(puzzle, ScoreActivity.class);
        ConnectivityManager cm = (ConnectivityManager) score.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the online button only shows a toast and the manager stays in
        // local mode.
        shadowOf(cm).setActiveNetworkInfo(null);
        ((ViewGroup) score.findViewById(R.id.score_type_view)).getChildAt(1).performClick();
        assertEquals(score.getString(R.string.msg_no_network_description), ShadowToast.getTextOfLatestToast());
        assertEquals(ScoreContestManager.LOCAL_MODE, ScoreContestManager.contestMode);

        // The real network info is restored, so the failure that follows comes from the missing
        // reply alone.
        shadowOf(cm).setActiveNetworkInfo(network);
        withoutServer(() -> {
            online(score);
            // The header is drawn even with no tops, so the wait ends and the table is empty.
            assertEquals("", waitForTops(score));
            assertEquals("1", texts((ViewGroup) score.findViewById(R.id.user_score_table_header)));
            // Reset first, so toast() waits for this click's own toast and not an earlier one.
            ShadowToast.reset();
            score.findViewById(R.id.button_top).performClick();
            assertEquals(score.getString(R.string.msg_no_network_description), toast());
        });
    }

    /** Upload refused (nothing solved) and upload without a reply. */
    @Test
    public void uploadTellsFailureAndMissingReply() throws Exception {
        // Nothing is solved, so the server refuses the upload and the fail toast shows.
        PuzzleActivity puzzle = puzzle(GameMode.CONTEST, "Gus", false);
        synchronize(puzzle);
        assertEquals(puzzle.getString(R.string.msg_submit_score_fail), ShadowToast.getTextOfLatestToast());

        withoutServer(() -> {
            // With no reply at all, the no-connection message shows instead of the fail message.
            synchronize(puzzle);
            assertEquals(puzzle.getString(R.string.msg_no_connection), ShadowToast.getTextOfLatestToast());
        });
    }

    /**
     * Lets the lambdas passed to withoutServer() throw checked exceptions, which Runnable would
     * not allow.
     */
    private interface Step {
        void run() throws Exception;
    }

    /** Runs the step with the plain-http proxy pointing at a closed port: no reply at all. */
    private static void withoutServer(Step step) throws Exception {
        // Binding to port 0 lets the system pick a free port; once the socket is closed, nothing
        // listens there, so connections through the proxy are refused.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(closed));
        try {
            step.run();
        } finally {
            // In finally, so the call runs even when the step's assertions throw.
            standin.StandIn.start();
        }
    }

    /** The puzzle screen of a profile in a mode; level 1 solved in 65 s with 12 moves if solved. */
    private static PuzzleActivity puzzle(GameMode mode, String profile, boolean solved) {
        // The puzzle_birds file holds the chosen mode and profile, while the mode's own file holds
        // its level data.
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("puzzle_birds", 0).edit().putString("gameMode", mode.toString())
                .putString("currentProfile", profile).commit();
        SharedPreferences.Editor e = prefs(mode).edit().putInt("gameLevel", 1);
        if (solved) {
            // Both the running keys and the _finished keys are written, for the current game and
            // for the finished score.
            e.putBoolean("isFinished1", true).putLong("gameTime1", 65000).putLong("gameTime1_finished", 65000)
                    .putInt("currentClickCount1", 12)
                    .putInt("currentClickCount1_finished", 12);
        }
        e.commit();
        // setup() takes the activity through create, start and resume, so its views can be clicked
        // at once.
        return Robolectric.buildActivity(PuzzleActivity.class).setup().get();
    }

    private static SharedPreferences prefs(GameMode mode) {
        // Normal mode uses the bare file name; other modes append their name, so each mode keeps
        // its own scores.
        return RuntimeEnvironment.getApplication().getSharedPreferences("puzzle_birds" + (mode == GameMode.NORMAL ? "" : mode.toString()), 0);
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails at once if the click started a different screen than expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Chooses Synchronize scores in the puzzle screen's menu and answers Yes. */
    private static void synchronize(PuzzleActivity puzzle) throws InterruptedException {
        // onCreateOptionsMenu fills this menu, which lets the item be found by its shown title;
        // the loop keeps the last match.
        RoboMenu menu = new RoboMenu(puzzle);
        puzzle.onCreateOptionsMenu(menu);
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(puzzle.getString(R.string.lbl_synch))) item = menu.getItem(i);
        }
        assertNotNull(item);
        // Reset, so the later toast() call waits for the upload's own reply.
        ShadowToast.reset();
        shadowOf(puzzle).clickMenuItem(item.getItemId());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the reply's toast, so the caller can read the result right away.
        toast();
    }

    /** Clicks the online button: a progress dialog shows while the tops are fetched. */
    private static void online(ScoreActivity score) {
        ((ViewGroup) score.findViewById(R.id.score_type_view)).getChildAt(1).performClick();
        // The progress dialog proves the fetch started; its result is drawn later.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(View.VISIBLE, score.findViewById(R.id.button_top).getVisibility());
    }

    /**
     * Idles the main looper until the tops' header is drawn (after the progress thread's message),
     * up to 5 s, and gives the table's texts.
     */
    private static String waitForTops(ScoreActivity score) throws InterruptedException {
        ViewGroup header = (ViewGroup) score.findViewById(R.id.user_score_table_header);
        // A header with children marks the reply as handled, even when the table stays empty.
        Api.await(() -> header.getChildCount() > 0);
        return texts((ViewGroup) score.findViewById(R.id.user_score_table));
    }

    /** The table's texts once it shows rows other than before (the fetched tops), up to 5 s. */
    private static String changed(ViewGroup table, String before) throws InterruptedException {
        // Requiring text that differs from before skips the old rows still on screen while the new
        // reply is pending.
        Api.await(() -> table.getChildCount() > 0 && !texts(table).equals(before));
        return texts(table);
    }

    /** The latest toast once one is shown (after the reply arrived), up to 5 s. */
    private static String toast() throws InterruptedException {
        // Relies on the toast having been reset beforehand, or an older toast ends the wait at
        // once.
        Api.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts a view group shows, joined by single spaces, trimmed per cell. */
    private static String texts(ViewGroup g) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            // Nested groups are read recursively; other views add nothing.
            String t = v instanceof TextView ? ((TextView) v).getText().toString()
                    : v instanceof ViewGroup ? texts((ViewGroup) v) : "";
            // No separator is added for empty texts, so cells "Bob", "" and "1" give "Bob 1".
            if (b.length() > 0 && !t.isEmpty()) b.append(' ');
            b.append(t);
        }
        return b.toString();
    }
}
