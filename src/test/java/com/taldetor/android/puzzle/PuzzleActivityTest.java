/*
 * Robolectric tests of the puzzle screen, driven the way a player uses it: Play from the main
 * menu, drags on the board, menu entries, buttons and dialogs. The helpers turn these actions into
 * touches and clicks, then read the results back from Puzzle.getContext(), the views, shared
 * preferences and the high-score store. Game time follows the main looper's clock, which only
 * moves through idle, so the timed results have exact values. The static state the tests change is
 * reset around each one: preference loading and game mode before, the level images and level count
 * after.
 */
package com.taldetor.android.puzzle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.taldetor.android.AchievementsActivity;
import com.taldetor.android.MainMenuActivity;
import com.taldetor.android.R;
import com.taldetor.android.Screens;
import com.taldetor.android.SinContext;
import com.taldetor.android.SinPreferenceManager;
import com.taldetor.android.api.model.Score;
import com.taldetor.android.api.service.HighScoreService;
import com.taldetor.android.promo.PromoActivity;
import com.taldetor.android.puzzle.PuzzlePreferenceManager.GameMode;
import com.taldetor.android.util.SoundUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The puzzle screen as a player uses it, started from the launcher's Play. */
@RunWith(RobolectricTestRunner.class)
public class PuzzleActivityTest {

    private final int[] oneLevel = PuzzleView.imageArray;

    @Before
    public void freshStart() throws Exception {
        standin.StandIn.start();
        // Makes the next start read preferences from storage again instead of using values left by
        // an earlier test.
        SinPreferenceManager.isLoaded = false;
        // A test that switches mode would otherwise leave the next one in that mode.
        PuzzlePreferenceManager.gameMode = GameMode.NORMAL;
    }

    @After
    public void oneLevelAgain() {
        PuzzleView.imageArray = oneLevel;
        PuzzleView.MAX_LEVEL = oneLevel.length;
    }

    /** The game with two levels (the same picture twice), for the jobs that change levels. */
    static void twoLevels() {
        PuzzleView.imageArray = new int[] { R.drawable.image_001, R.drawable.image_001 };
        PuzzleView.MAX_LEVEL = 2;
    }

    /** Launcher, Play: the puzzle screen as the Play intent opens it. */
    static ActivityController<PuzzleActivity> play() {
        // Goes through the real launcher screen, so the puzzle screen gets the intent that Play
        // sends.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        Screens.withText(menu, menu.getString(R.string.btn_play)).performClick();
        return Robolectric.buildActivity(PuzzleActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock and runs what falls due. For example, idle(5500)
        // before solving leads to a game time of 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void drag(PuzzleActivity a, int from, int to) {
        PuzzleView board = (PuzzleView) a.findViewById(R.id.puzzle_view);
        // Aims at the centre of a cell. With g = 3, cell 5 is column 2 and row 1, so it is touched
        // at (2.5t, 1.5t).
        int t = board.getTileSize(), g = PuzzleView.GRID;
        touch(board, MotionEvent.ACTION_DOWN, (from % g + 0.5f) * t, (from / g + 0.5f) * t);
        touch(board, MotionEvent.ACTION_MOVE, (to % g + 0.5f) * t, (to / g + 0.5f) * t);
        touch(board, MotionEvent.ACTION_UP, (to % g + 0.5f) * t, (to / g + 0.5f) * t);
    }

    static void touch(View v, int action, float x, float y) {
        // Down time and event time are the same, with no modifier keys, so each event stands
        // alone.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** Drags each piece onto its own slot, as a player solves the board. */
    static void solve(PuzzleActivity a) {
        int g = PuzzleView.GRID;
        // Walks slot i upward. The inner scan stops once slot i holds its own piece, that is, when
        // column i % g and row i / g match. Until then it drags the piece whose home is slot i
        // onto that slot.
        for (int i = 0; i < g * g; i++) {
            // The tiles are read afresh for each slot, because earlier drags have moved pieces.
            int[][] tiles = Puzzle.getContext().getTiles();
            for (int j = i + 1; j < g * g && (tiles[i][0] != i % g || tiles[i][1] != i / g); j++) {
                if (tiles[j][0] == i % g && tiles[j][1] == i / g) {
                    drag(a, j, i);
                }
            }
        }
    }

    /** Opens the options menu with the screen's menu button; returns the list it shows. */
    static ListView openMenu(PuzzleActivity a) {
        // Runs posted work before and after the click, so that the menu's window is among the
        // window manager's views when they are read.
        idle(0);
        a.findViewById(R.id.button_menu_view).performClick();
        idle(0);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
        // The menu is the last window added. The ListView inside it is the list of entries.
        return listIn(windows.get(windows.size() - 1));
    }

    static ListView listIn(View v) {
        if (v instanceof ListView) return (ListView) v;
        // Depth-first search. Returns the first ListView found, or null when the tree has none.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Chooses the menu entry titled title, as a player does from the menu button. */
    static void menu(PuzzleActivity a, int title) {
        ListView list = openMenu(a);
        for (int i = 0; i < list.getCount(); i++) {
            if (((MenuItem) list.getItemAtPosition(i)).getTitle().toString().equals(a.getString(title))) {
                // Picks the entry by position, with no item view.
                list.performItemClick(null, i, i);
                idle(0);
                return;
            }
        }
        // Failing loudly keeps a misspelled or missing entry from passing silently.
        throw new AssertionError("no menu entry " + a.getString(title));
    }

    static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    static int shown(PuzzleActivity a, int flipper) {
        // The index of the child the flipper shows, which tells which set of buttons is visible.
        return ((ViewFlipper) a.findViewById(flipper)).getDisplayedChild();
    }

    static int imageOf(PuzzleActivity a, int view) {
        // The resource id the image's drawable was created from.
        return shadowOf(((ImageView) a.findViewById(view)).getDrawable()).getCreatedFromResId();
    }

    static String title(PuzzleActivity a) {
        return ((TextView) a.findViewById(R.id.scoreText)).getText().toString();
    }

    /** The stored high score of level 1, or with low set first stores that one. */
    static Score best(PuzzleActivity a, Score low) {
        HighScoreService db = new HighScoreService(a);
        db.open();
        // When low is given, it is stored before the read, so callers can seed a weak score first.
        if (low != null) db.addScore(low);
        // The best score for level 1 in the current game mode, whose ordinal is the mode key.
        Score best = db.getHighScore(1, PuzzlePreferenceManager.gameMode.ordinal());
        db.close();
        return best;
    }

    static String nextStarted(PuzzleActivity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        // Explicit intents give the class name, implicit ones give their action, and null means
        // nothing was started.
        return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
    }

    @Test
    public void playingALevelToItsEndStoresTheScoreAndShowsTheEndButtons() {
        PuzzleActivity a = play().get();
        // One level, because imageArray holds one picture by default.
        assertEquals("LEVEL: 1 of 1  |  MOVES: 0 | ", title(a));
        idle(5500);
        solve(a);
        int moves = Puzzle.getContext().getCurrentClickCount();

        assertTrue(moves > 0);
        assertEquals("LEVEL: 1 of 1  |  MOVES: " + moves + " | ", title(a));
        assertTrue(Puzzle.getContext().isFinished);
        Score best = best(a, null);
        // The result is 600 minus 3 per move minus 1 per second. For example, 4 moves in 5 s gives
        // 600 − 12 − 5 = 583.
        assertEquals(600 - 3 * moves - 5, best.getResult());
        assertEquals("{\"time\":5,\"moves\":" + moves + "}", best.getExt());
        // On the last level, the bottom flipper shows child 2. With a further level it shows child
        // 1, as the next-level test checks.
        assertEquals(1, shown(a, R.id.flipperMenuLayout));
        assertEquals(2, shown(a, R.id.flipperBottomLayout));
        // After 10 more seconds, the stored finish time is still 5 s, so a solved level's clock
        // has stopped.
        idle(10000);
        SharedPreferences stored = PuzzlePreferenceManager.getGlobalSharedPreferences(a);
        assertEquals(5, stored.getLong("gameTime1_finished", 0) / 1000);
        assertEquals(moves, stored.getInt("currentClickCount1_finished", 0));

        // Starting over clears the finished state, the moves and the end buttons.
        a.findViewById(R.id.button_start_over).performClick();
        assertFalse(Puzzle.getContext().isFinished);
        assertEquals("LEVEL: 1 of 1  |  MOVES: 0 | ", title(a));
        assertEquals(0, shown(a, R.id.flipperBottomLayout));
    }

    @Test
    public void aFreshGameCountsItsFirstMove() {
        PuzzleActivity a = play().get();
        drag(a, 0, 1);
        assertEquals("LEVEL: 1 of 1  |  MOVES: 1 | ", title(a));
    }

    @Test
    public void aSolvedLevelReachesTheScoreStoreWhileAHigherOneIsUnplayed() {
        twoLevels();
        // A finished record for level 1 is already in the game's preferences. The next start turns
        // it into a stored score, with its values carried into ext as they are.
        RuntimeEnvironment.getApplication().getSharedPreferences("puzzle_birds", 0).edit().putInt("gameLevel", 1)
                .putLong("gameTime1_finished", 65000).putInt("currentClickCount1_finished", 12).commit();
        assertEquals("{\"time\":65000,\"moves\":12}", best(play().get(), null).getExt());
    }

    @Test
    public void onlyABetterScoreReplacesTheStoredOne() {
        PuzzleActivity a = play().get();
        Score low = new Score();
        low.setAppMode(GameMode.NORMAL.ordinal());
        low.setLevel(1);
        // A result of 1 stays below any result a solve can reach, so the solve must replace it.
        low.setResult(1);
        best(a, low);

        solve(a);
        // No time has passed, so only moves count toward the score.
        int score = 600 - 3 * Puzzle.getContext().getCurrentClickCount();
        assertEquals(score, best(a, null).getResult());

        a.findViewById(R.id.button_start_over).performClick();
        // 100 s of play lowers the new result by 100. The stored best stays as it was, so a lower
        // result never replaces it.
        idle(100000);
        solve(a);
        assertEquals(score, best(a, null).getResult());
    }

    @Test
    public void nextLevelAdvancesAndTheLastLevelSaysSo() {
        twoLevels();
        PuzzleActivity a = play().get();
        solve(a);
        assertEquals(1, shown(a, R.id.flipperBottomLayout));
        a.findViewById(R.id.button_next_level).performClick();
        assertEquals("LEVEL: 2 of 2  |  MOVES: 0 | ", title(a));
        assertEquals(0, shown(a, R.id.flipperBottomLayout));

        solve(a);
        assertEquals(2, shown(a, R.id.flipperBottomLayout));
        // Skipping from the last level shows the last-level toast and opens the promo screen, and
        // the level stays at 2.
        menu(a, R.string.menu_skip);
        assertEquals(a.getString(R.string.text_last_level), ShadowToast.getTextOfLatestToast());
        assertEquals(PromoActivity.class.getName(), nextStarted(a));
        assertEquals(2, Puzzle.getContext().getLevel());
    }

    @Test
    public void theBoardComesBackAfterARestart() {
        ActivityController<PuzzleActivity> c = play();
        PuzzleActivity a = c.get();
        idle(3000);
        drag(a, 0, 8);
        // Dragging a piece onto its own cell, then using one preview, gives the saved state a hint
        // try to restore.
        drag(a, 1, 1);
        a.findViewById(R.id.menu_btn_preview_view).performClick();
        c.pause().stop().destroy();
        int[][] tiles = Puzzle.getContext().getTiles();
        int moves = Puzzle.getContext().getCurrentClickCount();
        long time = Puzzle.getContext().getTime();
        // Wipes the in-memory board, moves, hints and time. The next start can then only get them
        // back from storage.
        Puzzle.getContext().setTiles(new int[9][3]);
        Puzzle.getContext().setCurrentClickCount(0);
        Puzzle.getContext().setHintTries(0);
        Puzzle.getContext().setTime(0);

        a = play().get();
        assertArrayEquals(tiles, Puzzle.getContext().getTiles());
        assertEquals(moves, Puzzle.getContext().getCurrentClickCount());
        assertEquals(1, Puzzle.getContext().getHintTries());
        // 3 s of looper time had passed before the screen closed.
        assertEquals(3, time / 1000);
        assertEquals(time, Puzzle.getContext().getTime());
        assertEquals(3, PuzzleView.GRID);

        solve(a);
        // The finished state also comes back after a restart, with the finished menu shown.
        a = play().get();
        assertTrue(Puzzle.getContext().isFinished);
        assertEquals(1, shown(a, R.id.flipperMenuLayout));
    }

    @Test
    public void previewShowsThePictureThreeTimes() {
        PuzzleActivity a = play().get();
        View preview = a.findViewById(R.id.menu_btn_preview_view);
        // Each of the three previews opens a dialog numbered n of 3, showing the board's own
        // drawable. Clicking the picture closes it.
        for (int n = 1; n <= 3; n++) {
            assertEquals(R.drawable.btn_hint_on, imageOf(a, R.id.menu_btn_preview_view));
            preview.performClick();
            Dialog d = ShadowAlertDialog.getLatestDialog();
            assertEquals("Preview " + n + " of 3", ((TextView) d.findViewById(R.id.preview_TitleTextView)).getText().toString());
            View picture = d.findViewById(R.id.preview_ImageView);
            assertEquals(((PuzzleView) a.findViewById(R.id.puzzle_view)).puzzleDrawable, picture.getBackground());
            picture.performClick();
        }
        assertEquals(R.drawable.btn_hint_off, imageOf(a, R.id.menu_btn_preview_view));
        // A fourth try opens no dialog: the toast appears, and the latest dialog is still the
        // closed third one.
        preview.performClick();
        assertEquals(a.getString(R.string.msg_no_preview), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theSoundButtonTurnsTheGameSoundsOffAndOn() throws Exception {
        PuzzleActivity a = play().get();
        View sound = a.findViewById(R.id.button_sound_view);
        drag(a, 0, 1);
        // Reaches the SoundPool through a private field, because the shadow records which
        // resources were played.
        Field f = SoundUtils.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        SoundPool pool = (SoundPool) f.get(SoundUtils.getInstance());
        // Marks the swap sound loaded so that the shadow can report its plays.
        shadowOf(pool).notifyResourceLoaded(R.raw.puzzleswap, true);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.puzzleswap));

        sound.performClick();
        assertFalse(SinPreferenceManager.soundOn);
        assertEquals(R.drawable.but_sound_off, imageOf(a, R.id.button_sound_view));
        // Clears the record so the next check only sees plays after sounds were turned off.
        shadowOf(pool).clearPlayed();
        drag(a, 1, 0);
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.puzzleswap));

        sound.performClick();
        assertTrue(SinPreferenceManager.soundOn);
        assertEquals(R.drawable.but_sound_on, imageOf(a, R.id.button_sound_view));
        drag(a, 0, 1);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.puzzleswap));

        sound.performClick();
        // The third toggle is stored. Reading preferences from storage again gives sound off.
        SinPreferenceManager.loadPreferences(a);
        assertFalse(SinPreferenceManager.soundOn);
    }

    @Test
    public void settingsApplyToTheBoardAndComeBackWithIt() {
        ActivityController<PuzzleActivity> c = play();
        PuzzleActivity a = c.get();
        menu(a, R.string.menu_settings);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) d.findViewById(R.id.thiknessId)).setProgress(7);
        ((CheckBox) d.findViewById(R.id.checkbox_hint)).setChecked(false);
        ((CheckBox) d.findViewById(R.id.checkbox_sound)).setChecked(false);
        ((RadioButton) d.findViewById(R.id.radio_button_black)).setChecked(true);
        ok(d);

        PuzzleView board = (PuzzleView) a.findViewById(R.id.puzzle_view);
        assertEquals(7f, board.getHintLinesWidth(), 0f);
        assertEquals(Color.BLACK, board.getHintLinesColor());
        assertFalse(SinPreferenceManager.hintOn);
        assertEquals(R.drawable.but_sound_off, imageOf(a, R.id.button_sound_view));
        // The width is stored under HintLineWidth in the gameSettings preferences.
        assertEquals(7, a.getSharedPreferences("gameSettings", 0).getInt("HintLineWidth", 0));

        c.pause().stop().destroy();
        // A new start reads every setting back from storage.
        a = play().get();
        board = (PuzzleView) a.findViewById(R.id.puzzle_view);
        assertEquals(7f, board.getHintLinesWidth(), 0f);
        assertEquals(Color.BLACK, board.getHintLinesColor());
        assertFalse(SinPreferenceManager.hintOn);
        assertFalse(SinPreferenceManager.soundOn);
    }

    @Test
    public void theOptionsMenuHasEveryEntryAndQuitAsksFirst() {
        PuzzleActivity a = play().get();
        ListView m = openMenu(a);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < m.getCount(); i++) titles.add(((MenuItem) m.getItemAtPosition(i)).getTitle().toString());
        // containsAll ignores order and any extra entries.
        assertTrue(titles.toString(), titles.containsAll(Arrays.asList("Skip level", "Quit", "About", "Game mode",
                "Play options", "Reshuffle", "Choose level", "More games", "Scores", "Settings")));
        a.closeOptionsMenu();

        menu(a, R.string.menu_about);
        assertEquals(a.getString(R.string.description), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        menu(a, R.string.menu_getMore);
        assertEquals(Intent.ACTION_VIEW, nextStarted(a));
        menu(a, R.string.lbl_score_board);
        assertEquals(ScoreActivity.class.getName(), nextStarted(a));
        // Clears the finishing flag, so the check below can only pass because of the quit
        // confirmation.
        shadowOf(a).resetIsFinishing();
        menu(a, R.string.menu_quit);
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        // The quit dialog is the activity's managed dialog with id 103.
        assertEquals(quit, shadowOf(a).getDialogById(103));
        ok(quit);
        assertTrue(a.isFinishing());
    }

    @Test
    public void choosingALevelOpensTheGameOnIt() {
        twoLevels();
        ActivityController<PuzzleActivity> c = play();
        menu(c.get(), R.string.btn_choose_level);
        Intent chooser = shadowOf(c.get()).getNextStartedActivity();
        // The level screen learns its caller and the current level through static fields. Level 1
        // shows as 0.
        assertEquals(PuzzleActivity.class, AchievementsActivity.fromClass);
        assertEquals(0, AchievementsActivity.currentLevel);
        c.pause().stop().destroy();

        AchievementsActivity levels = Robolectric.buildActivity(AchievementsActivity.class, chooser).setup().get();
        ListView list = (ListView) Screens.withText(levels, "Level 1").getParent().getParent();
        assertEquals(2, list.getAdapter().getCount());
        // The first row is gray.
        assertEquals(Color.LTGRAY, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
        // Choosing the second row reopens the puzzle on level 2.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent back = shadowOf(levels).getNextStartedActivity();
        assertEquals(PuzzleActivity.class.getName(), back.getComponent().getClassName());
        PuzzleActivity a = Robolectric.buildActivity(PuzzleActivity.class, back).setup().get();
        assertEquals("LEVEL: 2 of 2  |  MOVES: 0 | ", title(a));
    }

    @Test
    public void eachGameModeKeepsItsOwnLevel() {
        twoLevels();
        PuzzleActivity a = play().get();
        menu(a, R.string.menu_skip);
        assertEquals(2, Puzzle.getContext().getLevel());

        menu(a, R.string.lbl_switch_mode);
        AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog();
        // Mode list positions: 0 is the easy kid mode, 1 is normal, and 2 is the challenge.
        assertEquals(3, modes.getListView().getCount());
        shadowOf(modes).clickOnItem(0);
        assertEquals(GameMode.KID, PuzzlePreferenceManager.gameMode);
        // Kid mode has its own level, so it starts at 1 while normal mode is already at 2.
        assertEquals("LEVEL: 1 of 2  |  MOVES: 0 | ", title(a));

        menu(a, R.string.lbl_switch_mode);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(GameMode.NORMAL, PuzzlePreferenceManager.gameMode);
        // Going back to normal mode brings its level 2 back.
        assertEquals("LEVEL: 2 of 2  |  MOVES: 0 | ", title(a));
    }

    @Test
    public void challengeAsksForAProfileNameUntilOneIsGiven() {
        PuzzleActivity a = play().get();
        menu(a, R.string.lbl_switch_mode);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle(0);
        AlertDialog profile = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) profile.findViewById(R.id.profilecreate_username_edit);
        // A name of spaces only is refused with a toast. The mode stays normal, and the dialog is
        // still open a second later.
        name.setText("   ");
        ok(profile);
        assertEquals(a.getString(R.string.msg_empty_profile_name), ShadowToast.getTextOfLatestToast());
        assertEquals(GameMode.NORMAL, PuzzlePreferenceManager.gameMode);
        idle(1000);
        assertTrue(profile.isShowing());

        // The trailing space is trimmed before the name is stored as the profile, user name,
        // account and saved preference.
        name.setText("Ann ");
        ok(profile);
        assertEquals(GameMode.CONTEST, PuzzlePreferenceManager.gameMode);
        assertEquals("Ann", PuzzlePreferenceManager.currentProfile);
        assertEquals("Ann", SinContext.getContext().getUserName());
        assertEquals("Ann", SinContext.getContext().getUserAccount());
        assertEquals("Ann", PuzzlePreferenceManager.getGlobalSharedPreferences(a).getString("currentProfile", null));
    }

    @Test
    public void playOptionsSwitchToTheEasyMode() {
        PuzzleActivity a = play().get();
        menu(a, R.string.ttl_profile_switch);
        Dialog options = ShadowAlertDialog.getLatestDialog();
        View root = options.getWindow().getDecorView();
        assertNotNull(Screens.withText(root, a.getString(R.string.lbl_remove_ads)));
        assertNotNull(Screens.withText(root, a.getString(R.string.lbl_play_other_games)));
        // Selecting the easy option by its text and then pressing Play sets kid mode and closes
        // the dialog.
        Screens.withText(root, "Easy (for Kids)").performClick();
        Screens.withText(root, a.getString(R.string.lbl_play)).performClick();
        assertEquals(GameMode.KID, PuzzlePreferenceManager.gameMode);
        assertFalse(options.isShowing());
    }

    @Test
    public void theSolvedPictureBecomesTheWallpaper() {
        PuzzleActivity a = play().get();
        solve(a);
        a.findViewById(R.id.button_wallpaper_view).performClick();
        AlertDialog d = (AlertDialog) shadowOf(a).getDialogById(PuzzleActivity.DIALOG_SET_WALLPAPER);
        ok(d);
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(a)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        Bitmap picture = BitmapFactory.decodeResource(a.getResources(), R.drawable.image_001);
        // Compares sizes only: the wallpaper must be the solved picture at its full size.
        assertEquals(picture.getWidth() + "x" + picture.getHeight(), wallpaper.getWidth() + "x" + wallpaper.getHeight());
        assertEquals(a.getString(R.string.msg_set_wallpaper_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePictureIsSentByEmailAndItsCopyRemovedOnExit() throws Exception {
        ActivityController<PuzzleActivity> c = play();
        PuzzleActivity a = c.get();
        solve(a);
        a.findViewById(R.id.button_score_view).performClick();
        Intent chooser = null;
        // The chooser only shows up after work that needs real time. The loop sleeps, runs posted
        // work, and checks up to 50 times, about 5 s.
        for (int i = 0; i < 50 && chooser == null; i++) {
            Thread.sleep(100);
            idle(0);
            chooser = shadowOf(a).getNextStartedActivity();
        }
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(a.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The share text is a fixed link carrying this game's app id and package.
        assertEquals("Try this picture puzzle: http://stats.example/logstat.php?act_own=32&socialType=android&appId=birds"
                + "&channel=fromEmail&redirectTo=com.belnodor.birds", send.getStringExtra(Intent.EXTRA_TEXT));
        File picture = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The attached picture is a copy written in the game's tmp folder on external storage.
        File tmp = new File(Environment.getExternalStorageDirectory(), "PlayGameSite/puzzle/tmp");
        assertEquals(tmp, picture.getParentFile());
        assertTrue(picture.length() > 0);

        // Destroying the screen removes the copy, leaving the folder empty.
        c.pause().stop().destroy();
        assertEquals(0, tmp.listFiles().length);
    }

    @Test
    public void backLeadsToTheMainMenuAndPlayComesBackToTheSameGame() {
        twoLevels();
        ActivityController<PuzzleActivity> c = play();
        PuzzleActivity a = c.get();
        menu(a, R.string.menu_skip);
        a.findViewById(R.id.button_sound_view).performClick();
        // Back finishes the screen and opens the main menu.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), main.getComponent().getClassName());
        c.pause().stop().destroy();
        // Overwrites the in-memory sound flag and level. The next Play must then read level 2 and
        // sound off from storage.
        SinPreferenceManager.soundOn = true;
        Puzzle.getContext().setLevel(1);

        a = play().get();
        assertEquals("LEVEL: 2 of 2  |  MOVES: 0 | ", title(a));
        assertFalse(SinPreferenceManager.soundOn);
        assertEquals(R.drawable.but_sound_off, imageOf(a, R.id.button_sound_view));
    }
}

