package com.taldetor.android.puzzle;

/**
 * Message codes sent to the score screen's handler.
 */
public class ControllerView {

    /**
     * Sent when the contest scores may be drawn.
     */
    public static final int SHOW_SCORE_VIEW = 100;
}
