/*
 * Tests score submission, a level's score list and the leaderboards, with every call made through
 * one shared Api.Observer whose call() waits for the reply. Before each test the server is reset
 * and the library restarted as device "me". Players are set up with SocialControllersTest's other,
 * playAs and post helpers. After each test the server clock shift is put back, and the shared
 * observer must have seen no failures.
 */
package com.taldetor.android.api;

import static com.taldetor.android.api.SocialControllersTest.other;
import static com.taldetor.android.api.SocialControllersTest.playAs;
import static com.taldetor.android.api.SocialControllersTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taldetor.android.api.controller.FollowshipRequestController;
import com.taldetor.android.api.controller.LeaderboardController;
import com.taldetor.android.api.controller.ScoreController;
import com.taldetor.android.api.controller.ScoresController;
import com.taldetor.android.api.controller.Taldetor;
import com.taldetor.android.api.model.Leaderboard.FilterType;
import com.taldetor.android.api.model.LeaderboardScore;
import com.taldetor.android.api.model.Score;
import com.taldetor.android.api.model.User;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ApiScoreActions;

/** Score submits, a level's scores and the leaderboards against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScoreControllersTest {

    private final Api.Observer o = new Api.Observer();

    @Before
    public void freshServer() throws Exception {
        Api.init();
        playAs("me");
    }

    @After
    public void noFailures() {
        // clockShift is static and outlives the test, so it is zeroed here, before the assertion
        // below can throw.
        ApiScoreActions.clockShift = 0;
        assertEquals(0, o.failed);
    }

    /**
     * Returns the controller so the caller can read its outcome flags and the score it reports.
     */
    private ScoreController submit(int mode, int level, int result, String ext) throws Exception {
        Score score = new Score();
        score.setAppMode(mode);
        score.setLevel(level);
        score.setResult(result);
        score.setExt(ext);
        ScoreController controller = new ScoreController(o);
        o.call(() -> controller.submitScore(score));
        return controller;
    }

    @Test
    public void submitScoreTellsANewBestFromABadScoreAndScoresListsTheLevel() throws Exception {
        ScoreController first = submit(0, 1, 500, "{\"moves\":12}");
        assertTrue(first.isScoreSubmitSuccess() && first.isScoreHighScore());
        assertEquals("{\"moves\":12}", first.getScore().getExt());

        // A lower score still succeeds but is not a new best. getScore() then holds the standing
        // best of 500, not the 300 just sent.
        ScoreController lower = submit(0, 1, 300, null);
        assertTrue(lower.isScoreSubmitSuccess());
        assertFalse(lower.isScoreHighScore());
        assertEquals(500, lower.getScore().getResult());

        // A negative result is refused as a bad score, and no score is reported.
        ScoreController bad = submit(0, 1, -5, null);
        assertTrue(bad.isScoreSubmitFailBadScore());
        assertFalse(bad.isScoreSubmitSuccess());
        assertNull(bad.getScore());

        // These two scores go to another level and another mode, so fetchScores(0, 1) must list
        // only the 500 and the 300.
        submit(0, 2, 900, null);
        submit(1, 1, 800, null);
        ScoresController scores = new ScoresController(o);
        o.call(() -> scores.fetchScores(0, 1));
        List<Integer> results = new ArrayList<Integer>();
        for (Score score : scores.getScores()) results.add(score.getResult());
        assertEquals(List.of(500, 300), results);
        assertEquals(1, scores.getScores().get(0).getLevel());
    }

    /**
     * Renders each leader as "rank login result, " and then the viewer's own rank and login, or
     * "-" when there is none, e.g. "1 bob 400, -".
     */
    private String board(LeaderboardController board) {
        StringBuilder out = new StringBuilder();
        for (LeaderboardScore row : board.getLeaders()) {
            out.append(row.getRank()).append(' ').append(row.getUser().getLogin()).append(' ')
                    .append(row.getScore().getResult()).append(", ");
        }
        LeaderboardScore mine = board.getMyScore();
        return out.append(mine == null ? "-" : mine.getRank() + " " + mine.getUser().getLogin()).toString();
    }

    @Test
    public void leaderboardsRankTheBestOfAllOfTheWeekAndOfFriendsForALevelAndForTheMode() throws Exception {
        // other("me") makes the record of device "me-0", this test's session, a registered player
        // with login "me", so the boards show that login.
        other("me");
        other("sue");
        User bob = other("bob");
        playAs("sue");
        // Moves the server clock back eight days, 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms, so
        // sue's 900 is dated outside the weekly board while her 200 counts.
        ApiScoreActions.clockShift = -8L * 24 * 60 * 60 * 1000;
        post(0, 1, 900);
        ApiScoreActions.clockShift = 0;
        post(0, 1, 200);
        playAs("bob");
        post(0, 1, 700);
        post(0, 2, 100);
        playAs("me");
        post(0, 1, 600);
        post(0, 2, 350);
        FollowshipRequestController follow = new FollowshipRequestController(Taldetor.getSession(), o);
        o.call(() -> follow.follow(bob));

        LeaderboardController leaderboard = new LeaderboardController(o);
        // Lifetime ranks each player's best. Weekly loses sue's old 900, so her 200 ranks third.
        // Friends keeps only me and bob, the one player me follows.
        o.call(() -> leaderboard.fetchLeaderboardForLevel(0, 1, FilterType.LIFETIME));
        assertEquals("1 sue 900, 2 bob 700, 3 me 600, 3 me", board(leaderboard));
        o.call(() -> leaderboard.fetchLeaderboardForLevel(0, 1, FilterType.WEEKLY));
        assertEquals("1 bob 700, 2 me 600, 3 sue 200, 2 me", board(leaderboard));
        o.call(() -> leaderboard.fetchLeaderboardForLevel(0, 1, FilterType.FRIENDS));
        assertEquals("1 bob 700, 2 me 600, 2 me", board(leaderboard));
        // The mode boards add up each player's best per level: me 600 + 350 = 950, bob 700 + 100 =
        // 800. Sue's two level-1 scores don't add up, so she has 900 lifetime but 200 for the
        // week.
        o.call(() -> leaderboard.fetchLeaderboard(0, FilterType.LIFETIME));
        assertEquals("1 me 950, 2 sue 900, 3 bob 800, 1 me", board(leaderboard));
        o.call(() -> leaderboard.fetchLeaderboard(0, FilterType.WEEKLY));
        assertEquals("1 me 950, 2 bob 800, 3 sue 200, 1 me", board(leaderboard));
    }

    @Test
    public void aLeaderboardWithoutMyScoreHasNoMyScore() throws Exception {
        other("bob");
        playAs("bob");
        post(0, 3, 400);
        playAs("me");
        LeaderboardController leaderboard = new LeaderboardController(o);
        o.call(() -> leaderboard.fetchLeaderboardForLevel(0, 3, FilterType.LIFETIME));
        // Bob's score ranks but me has none, so there is no own entry. The friends board is empty
        // because me follows nobody.
        assertEquals("1 bob 400, -", board(leaderboard));
        o.call(() -> leaderboard.fetchLeaderboardForLevel(0, 3, FilterType.FRIENDS));
        assertEquals("-", board(leaderboard));
    }
}
