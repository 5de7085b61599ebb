/*
 * Builds the score screens from saved score items. Each builder loads the items from preferences
 * and sorts them by their natural order. It then clears a TableLayout found in the activity's
 * layout and appends one styled TableRow per item. Typefaces are loaded once from assets into
 * static fields that every builder and row method shares, so initFonts runs before TEXT_FONT is
 * read. Text sizes and paddings are picked from the screen width, with separate values for 240 and
 * 320 pixel widths and defaults for all others.
 */
package com.taldetor.android.puzzle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.taldetor.android.L;
import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.puzzle.PuzzlePreferenceManager.GameMode;
import com.taldetor.android.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ScoreManager {

	/**
	 * Typeface applied to all header, title and row text; each builder reassigns it from
	 * FONT_COOKIES after initFonts, so it is set before any TextView uses it.
	 */
	private static Typeface TEXT_FONT;

	/**
	 * Static guard so the five asset fonts are created only on the first initFonts call in the
	 * process and reused by every later screen.
	 */
	private static boolean fontsInited = false;
	private static Typeface FONT_COOKIES;
	private static Typeface FONT_IMPACT;
	private static Typeface FONT_KHMERUI;
	private static Typeface FONT_KHMERUIB;
	private static Typeface FONT_KITTYSPOON;

	private static int KIDDY = 0;
	private static int GIRLY = 1;

	private static int styleMode = KIDDY;

	static boolean dialogCanceled = false;

	/**
	 * Single color used for every label, header and cell built here.
	 */
	private static int textColor = Color.BLUE;

	/**
	 * Loads the five typefaces from the activity's assets on the first call; later calls return at
	 * once because fontsInited is already true.
	 */
	public static void initFonts(Activity actContext) {
		if (!fontsInited) {
			FONT_COOKIES = Typeface.createFromAsset(actContext.getAssets(), "fonts/Cookies.ttf");
			FONT_IMPACT = Typeface.createFromAsset(actContext.getAssets(), "fonts/impact.ttf");
			FONT_KHMERUI = Typeface.createFromAsset(actContext.getAssets(), "fonts/KhmerUI.ttf");
			FONT_KHMERUIB = Typeface.createFromAsset(actContext.getAssets(), "fonts/KhmerUIb.ttf");
			FONT_KITTYSPOON = Typeface.createFromAsset(actContext.getAssets(), "fonts/kittyspoon.ttf");

			fontsInited = true;
		}
	}

	/**
	 * Rebuilds the main score screen: the mode header first, then one row per sorted score item;
	 * both containers are emptied first, so calling it again replaces content instead of stacking
	 * it.
	 */
	public static void buildScoreView(final Activity act) {
		initFonts(act);
		TEXT_FONT = FONT_COOKIES;

		Map<String, String> obj = new HashMap<String, String>();

		obj.put("test", "test");

		int level = Puzzle.getContext().getLevel();
		long time = Puzzle.getContext().getTime();

		LinearLayout llHeader = (LinearLayout) act.findViewById(R.id.score_header_view);
		if (llHeader != null) {
			// Clearing before appendHeaderView keeps a single mode line on repeated builds.
			llHeader.removeAllViews();
		}
		appendHeaderView(act, llHeader);

		ArrayList<ScoreItem> lst = PuzzlePreferenceManager.loadScoreItems(act);
		// Collections.sort uses ScoreItem's own compareTo, so row order is whatever that
		// comparison defines.
		Collections.sort(lst);

		ImageView iv = (ImageView) act.findViewById(R.id.score_table_title);
		iv.setBackgroundResource(R.drawable.score_title3);

		// get the table descriptor (in xml)
		TableLayout tl = (TableLayout) act.findViewById(R.id.score_table_view);

		// Drops rows from an earlier build so each item appears once.
		tl.removeAllViews();

		Iterator<ScoreItem> it = lst.iterator();
		boolean isCurrentProfile = false;
		while (it.hasNext()) {
			ScoreItem el = it.next();
			appendRow(act, tl, el, isCurrentProfile);
			isCurrentProfile = false;
		}

		// Requests a redraw after all rows are in place.
		tl.invalidate();
	}

	/**
	 * Same flow as buildScoreView but for the user_score_* views; its header container is only
	 * cleared and gets no mode line.
	 */
	public static void buildScoreContestView(final Activity act) {
		initFonts(act);
		TEXT_FONT = FONT_COOKIES;

		LinearLayout llHeader = (LinearLayout) act.findViewById(R.id.user_score_table_header);
		llHeader.removeAllViews();

		ImageView iv = (ImageView) act.findViewById(R.id.user_score_table_title);
		iv.setBackgroundResource(R.drawable.score_title3);


		ArrayList<ScoreItem> lst = PuzzlePreferenceManager.loadScoreItems(act);
		Collections.sort(lst);

		// get the table descriptor (in xml)
		TableLayout tl = (TableLayout) act.findViewById(R.id.user_score_table);

		tl.removeAllViews();

		Iterator<ScoreItem> it = lst.iterator();
		boolean isCurrentProfile = false;
		while (it.hasNext()) {
			ScoreItem el = it.next();
			appendRow(act, tl, el, isCurrentProfile);
			isCurrentProfile = false;
		}

		tl.invalidate();
	}

	private static void appendHeaderView(final Activity act, LinearLayout llHeader) {
		// Width 240 or 320 gives text size 16 and right padding 5, any other width 18 and 10; the
		// size is applied as textSize + 2, e.g. 18 on a 240-wide screen and 20 elsewhere.
		int screenWidth = SinContext.getContext(null).getScreenWidth();
		float textSize = 18;
		int padding = 10;
		if (screenWidth == 240) {
			padding = 5;
			textSize = 16;
		} else if (screenWidth == 320) {
			textSize = 16;
			padding = 5;
		}

		// KID maps to "For Kids", CONTEST to "Contest", and any other mode to "Default".
		String modeName = PuzzlePreferenceManager.gameMode.equals(GameMode.KID) ? "For Kids" : PuzzlePreferenceManager.gameMode.equals(GameMode.CONTEST) ? "Contest" : "Default";

		TextView header = new TextView(act);
		header.setText("Mode:    " + modeName);
		header.setTypeface(TEXT_FONT);
		header.setTextColor(textColor);
		header.setTextSize(2.0F + textSize);
		header.setPadding(10, 3, padding, 10);

		llHeader.addView(header);
	}

	/**
	 * Builds the column heading row (Profile, Level, Time, Moves, Replay) in the same order as the
	 * cells appendRow adds, then a 5-pixel light grey line as a separate table child.
	 */
	private static void appendTitleRow(final Activity act, TableLayout tl) {
		initFonts(act);
		TEXT_FONT = FONT_COOKIES;

		int screenWidth = SinContext.getContext(null).getScreenWidth();
		float textSize = 18;
		int padding = 10;
		int paddingT = 10;
		int paddingTime = 10;
		int paddingRight = 10;
		// Example: at width 240 the text is drawn at 16 + 2 = 18 with top padding 3 and right
		// padding 5; at 320 it is drawn at 19.
		if (screenWidth == 240) {
			padding = 3;
			paddingT = 5;
			paddingRight = 5;
			textSize = 16;
		} else if (screenWidth == 320) {
			padding = 5;
			textSize = 17;
			paddingRight = 8;
			paddingT = 5;
		}

		TableRow tr = new TableRow(act);
		tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

		TextView label = new TextView(act);

		String profile = PuzzlePreferenceManager.gameMode.equals(GameMode.KID) ? "Name" : "Profile";
		profile = "Profile";

		label.setText(profile);
		label.setHighlightColor(Color.BLUE);

		label.setTextColor(textColor);
		label.setTypeface(TEXT_FONT);
		label.setTextSize(2.0F + textSize);
		label.setPadding(10, padding, paddingT, 10);
		tr.addView(label);

		label = new TextView(act);
		label.setText("Level");
		label.setTextColor(textColor);
		label.setTypeface(TEXT_FONT);
		label.setTextSize(2.0F + textSize);
		label.setPadding(padding, padding, paddingRight, padding);
		tr.addView(label);

		// Only the 320 width narrows the Time heading's left padding, to 5; every other width
		// keeps 10.
		paddingTime = 10;
		if (screenWidth == 240) {
			paddingTime = 10;
		} else if (screenWidth == 320) {
			paddingTime = 5;
		}

		label = new TextView(act);
		label.setText("Time");
		label.setTextColor(textColor);
		label.setTypeface(TEXT_FONT);
		label.setTextSize(2.0F + textSize);
		label.setPadding(paddingTime, padding, paddingRight, padding);
		tr.addView(label);

		label = new TextView(act);
		label.setText("Moves");
		label.setTextColor(textColor);
		label.setTypeface(TEXT_FONT);
		label.setTextSize(2.0F + textSize);
		label.setPadding(padding, padding, paddingRight, padding);
		tr.addView(label);

		label = new TextView(act);
		label.setText("Replay");
		label.setTextColor(textColor);
		label.setTypeface(TEXT_FONT);
		label.setTextSize(2.0F + textSize);
		label.setPadding(padding, padding, 10, padding);
		tr.addView(label);

		// add row to container
		tl.addView(tr);

		View horizontalLineView = new View(act);
		horizontalLineView.setBackgroundColor(Color.argb(200, 226, 226, 226));
		tl.addView(horizontalLineView, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, 5));
	}

	/**
	 * Appends one row of five cells for a score item: padded name, level, time, moves, and either
	 * a replay button or a dash.
	 */
	private static void appendRow(final Activity act, TableLayout tl, final ScoreItem s, boolean isCurrentProfile) {
		initFonts(act);
		TEXT_FONT = FONT_COOKIES;

		int screenWidth = SinContext.getContext(null).getScreenWidth();
		int padding = 8;
		if (screenWidth == 240) {
			padding = 5;
		} else if (screenWidth == 320) {
			padding = 5;
		}

		int paddingWidth = screenWidth / 5;
		if (screenWidth == 240) {
			paddingWidth = screenWidth / 11;
		}

		// Rows request 80 pixels of height, or 50 on a 240-wide screen.
		int height = 80;
		if (screenWidth == 240) {
			height = 50;
		}

		TableRow tr = new TableRow(act);
		tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, height));

		int color = s.getLevel() % 2 == 0 ? Color.RED : Color.BLUE;
		color = textColor;

		// A time of -1 disables the row, shows " - " in the time cell and puts "-" in place of the
		// replay button further down.
		if (s.getTime() == -1) {
			tr.setEnabled(false);
		}

		String profile = s.getProfile() != null ? s.getProfile() : "Default";
		// Names are cut to 7 characters and then padded with spaces to exactly 8. Example: a
		// 10-character name becomes its first 7 plus one space; "Bob" gets 5 spaces; a null
		// profile becomes "Default" plus one space.
		if (profile.length() >= 8) {
			profile = profile.substring(0, 7);
		}

		// pad the profile name to a fixed width
		for (int i = profile.length(); i <= 7; i++) {
			profile += " ";
		}

		TextView label = new TextView(act);
		label.setText(profile);
		label.setTextColor(textColor);
		label.setTypeface(TEXT_FONT);
		label.setPadding(padding, 3, 3, 3);
		tr.addView(label, new TableRow.LayoutParams());

		// Level cell padding: left 32 and right 3 by default, 8 and 3 at width 240, 13 and 6 at
		// width 320.
		padding = 32;
		int padding2 = 3;
		if (screenWidth == 240) {
			padding = 8;
		} else if (screenWidth == 320) {
			padding = 13;
			padding2 = 6;
		}

		TextView levelInfo = new TextView(act);
		levelInfo.setTypeface(TEXT_FONT);
		levelInfo.setTextColor(textColor);

		levelInfo.setText(String.valueOf(s.getLevel()));
		levelInfo.setPadding(padding, 3, padding2, 3);
		tr.addView(levelInfo, new TableRow.LayoutParams());

		padding = 28;
		padding2 = 18;
		if (screenWidth == 240) {
			padding = 3;
			padding2 = 3;
		} else if (screenWidth == 320) {
			padding = 15;
			padding2 = 6;
		}

		// The dash is shorter than a formatted time, so it gets wider left padding (18, 23 or 43
		// by width) to sit under the Time column.
		if (s.getTime() == -1) {
			padding = 18;
			if (screenWidth == 240) {
				padding = 18;
			} else if (screenWidth == 320) {
				padding = 23;
			} else {
				padding = 43;
			}
		}

		TextView scoreInfo = new TextView(act);
		String timeFormatted = s.getTime() == -1 ? " - " : Utils.formatTime(s.getTime());

		scoreInfo.setTypeface(TEXT_FONT);
		scoreInfo.setTextColor(textColor);

		scoreInfo.setText(timeFormatted);
		scoreInfo.setPadding(padding, 3, padding2, 3);
		tr.addView(scoreInfo, new TableRow.LayoutParams());

		padding = 18;
		if (screenWidth == 240) {
			padding = 13;
		} else if (screenWidth == 320) {
			padding = 8;
		}

		padding2 = 37;
		if (screenWidth == 240) {
			padding2 = 13;
		} else if (screenWidth == 320) {
			padding2 = 28;
		}

		TextView scoreMoves = new TextView(act);

		scoreMoves.setTypeface(TEXT_FONT);
		scoreMoves.setTextColor(textColor);

		// Moves of -1 also show " - ", with left padding 32 by default and 13 at widths 240 and
		// 320; the right padding chosen above still applies.
		if (s.getMoves() == -1) {
			padding = 32;
			if (screenWidth == 240) {
				padding = 13;
			} else if (screenWidth == 320) {
				padding = 13;
			}
		}
		scoreMoves.setText(s.getMoves() == -1 ? " - " : String.valueOf(s.getMoves()));
		scoreMoves.setPadding(padding, 3, padding2, 3);
		tr.addView(scoreMoves, new TableRow.LayoutParams());

		ImageView replayButton = new ImageView(act);

		replayButton.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		replayButton.setClickable(true);

		// With no recorded time, a plain "-" TextView fills the last column and the ImageView
		// built above is not added to the row.
		if (s.getTime() == -1) {
			padding = 33;
			if (screenWidth == 240) {
				padding = 13;
			} else if (screenWidth == 320) {
				padding = 23;
			}

			padding2 = 43;
			if (screenWidth == 240) {
				padding2 = 13;
			} else if (screenWidth == 320) {
				padding2 = 28;
			}

			scoreInfo = new TextView(act);

			scoreInfo.setTypeface(TEXT_FONT);
			scoreInfo.setTextColor(textColor);
			scoreInfo.setText("-");
			scoreInfo.setPadding(padding, 3, padding2, 3);
			tr.addView(scoreInfo, new TableRow.LayoutParams());
		} else {
			padding = 15;
			if (screenWidth == 240) {
				padding = 3;
			} else if (screenWidth == 320) {
				padding = 3;
			}
			replayButton.setPadding(padding, 3, 3, 3);
			replayButton.setImageResource(R.drawable.score_btn_replay);
			// Replay stores the item's level in the puzzle context and commits it under
			// "gameLevel" before starting PuzzleActivity with shuffle=true.
			// FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing instance, and finishing
			// this activity removes the score screen.
			replayButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Puzzle.getContext().setLevel(s.getLevel());
					PuzzlePreferenceManager.getPreferenceEditor(act).putInt("gameLevel", Puzzle.getContext().getLevel()).commit();
					L.d("replay - level:", s.getLevel());

					Intent mainIntent = new Intent(act, PuzzleActivity.class);
					mainIntent.putExtra("shuffle", true);
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					act.startActivity(mainIntent);
					act.finish();
				}
			});

			tr.addView(replayButton, new TableRow.LayoutParams());
		}

		// Each row spans the table width and wraps its height inside the table.
		tl.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
	}
}
