/*
 * Checks that tapping Play on the main menu starts PuzzleActivity, and that the puzzle screen
 * built from that intent shows a laid-out board and a score text starting with level 1 of 1.
 */
package com.taldetor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.taldetor.android.puzzle.PuzzleActivity;
import com.taldetor.android.puzzle.PuzzleView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

    @Before
    public void standIns() throws Exception {
        standin.StandIn.start();
    }

    @Test
    public void playOpensThePuzzleScreenWithItsBoard() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        Screens.withText(menu, menu.getString(R.string.btn_play)).performClick();

        // The intent is only recorded by the shadow, so the test builds PuzzleActivity from it and
        // passes along whatever extras the menu set.
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(PuzzleActivity.class.getName(), next.getComponent().getClassName());
        PuzzleActivity puzzle = Robolectric.buildActivity(PuzzleActivity.class, next).setup().get();

        PuzzleView board = (PuzzleView) puzzle.findViewById(R.id.puzzle_view);
        assertTrue(board.isShown());
        // A width above 0 shows that layout has run; setup's visible step triggers it.
        assertTrue(board.getWidth() > 0);
        TextView title = (TextView) puzzle.findViewById(R.id.scoreText);
        // The actual text is the assertion message, so a failing run shows what the screen said.
        assertTrue(title.getText().toString(), title.getText().toString().startsWith("LEVEL: 1 of 1"));
    }
}
