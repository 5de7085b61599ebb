/*
 * Shows the score screen after a game, choosing one of two flipper pages by game mode. Contest
 * mode switches ScoreContestManager to local mode and builds the top-score page with the handler,
 * which later calls showTopsByLevel when it receives SHOW_SCORE_VIEW; other modes build the plain
 * score page. Any key press returns to PuzzleActivity.
 */
package com.taldetor.android.puzzle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.ViewFlipper;

import com.taldetor.android.R;

public class ScoreActivity extends Activity {

	private ViewFlipper viewFlipper;
	private Handler handler;
	/**
	 * Kept so the handler's callback can pass this activity on.
	 */
	private Activity self;
	
	/**
	 * Child positions passed to setDisplayedChild on the flipper.
	 */
	public static final int VIEW_SCORE_INDEX = 0;
	public static final int VIEW_SCORE_CONTEST_INDEX = 1;

	public ScoreActivity() {
		viewFlipper = null;
		// Handler() binds to the looper of the thread that constructs the activity. The contest
		// view's progress thread sends SHOW_SCORE_VIEW when the per-level tops may be drawn.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == ControllerView.SHOW_SCORE_VIEW) ScoreContestManager.showTopsByLevel(self);
			}
		};
		self = this;
	}	

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.score_main);
		getWindow().setBackgroundDrawableResource(R.color.solid_white);

		viewFlipper =(ViewFlipper) findViewById(R.id.flipper);
		
		if (PuzzlePreferenceManager.gameMode.equals(PuzzlePreferenceManager.GameMode.CONTEST)) {

			viewFlipper.setDisplayedChild(VIEW_SCORE_CONTEST_INDEX);
				
			// Set before the view is built, so the contest manager works on local scores.
			ScoreContestManager.contestMode = ScoreContestManager.LOCAL_MODE;
						
			ScoreContestManager.buildTopScoreView(self, handler);
						
		} else {
			viewFlipper.setDisplayedChild(VIEW_SCORE_INDEX);
			ScoreManager.buildScoreView(self);
		}
	}
	
	/*any key press returns to the puzzle screen*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		Intent mainIntent = new Intent(this, PuzzleActivity.class);
		// Brings an existing PuzzleActivity to the front and closes the activities above it, and
		// finish() then ends this one.
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainIntent);
		finish();
		return super.onKeyDown(keyCode, event);
	}

}
