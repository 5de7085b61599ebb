package com.taldetor.android.puzzle;

import com.taldetor.android.puzzle.PuzzlePreferenceManager.GameMode;

/**
 * One level's saved result for a profile and game mode. A time of -1 marks a level that was not
 * played. The natural order is by level, lowest first.
 */
public class ScoreItem implements Comparable<ScoreItem> {

    private String profile;
    private int level;
    private GameMode gameMode;
    private long time;
    private int moves;
    private boolean solved = false;

    public ScoreItem(String profile, int level, GameMode gameMode, long time, int moves) {
        this.profile = profile;
        this.level = level;
        this.gameMode = gameMode;
        this.time = time;
        this.moves = moves;
    }

    public String getProfile() {
        return profile;
    }

    public int getLevel() {
        return level;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public long getTime() {
        return time;
    }

    public int getMoves() {
        return moves;
    }

    public boolean isSolved() {
        return solved;
    }

    public void setSolved(boolean solved) {
        this.solved = solved;
    }

    @Override
    public int compareTo(ScoreItem another) {
        if (level < another.level) {
            return -1;
        }
        if (level > another.level) {
            return 1;
        }
        return 0;
    }
}
