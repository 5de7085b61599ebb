/*
 * Shows a score screen that switches between the player's local scores and online contest
 * leaderboards, and uploads solved levels to the contest server. The views it draws into are kept
 * in static fields and shared by every method and click listener. buildTopScoreView fills those
 * fields from the current activity, so it must run before any other drawing method. Leaderboards
 * are fetched on background threads and drawn on the UI thread with runOnUiThread, one TableRow
 * per entry. The contestTopMode flag picks between the overall tops (showTops) and the tops for
 * one level (showTopsByLevel); each of the two sets the flag to match what it just drew.
 */
package com.taldetor.android.puzzle;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.taldetor.android.BaseActivity;
import com.taldetor.android.L;
import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.SoundUtils;
import com.taldetor.android.util.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreContestManager {

	
	/**
	 * These views belong to the activity last passed to buildTopScoreView, which looks them up
	 * again on each call. They are null until that first call, and every drawing method and
	 * listener below reads them without a null check.
	 */
	private static TableLayout scoreTable;
	private static ImageView onlineScoreBtn, localScoreBtn, userScoreTitleView, topButton, synchButton;
	private static ScrollView userScoreScrollView;
	private static LinearLayout headerView, contestModeLayout;

	/**
	 * Values for contestMode. buildTopScoreView compares contestMode against them to decide what
	 * to show.
	 */
	public static int LOCAL_MODE = 0, CONTEST_MODE=1;
	/**
	 * The online button click sets this to CONTEST_MODE, and showLocalScore sets it to LOCAL_MODE.
	 */
	public static int contestMode = LOCAL_MODE;
	private static Typeface FONT_COOKIES;  // Cookies.ttf
	private static Typeface FONT_IMPACT;  // impact.ttf
	private static Typeface FONT_KHMERUI;  // KhmerUI.ttf
	private static Typeface FONT_KHMERUIB;  // KhmerUIb.ttf
	private static Typeface FONT_KITTYSPOON; // kittyspoon.ttf
	/**
	 * Typeface applied to every generated text view. buildTopScoreView sets it to FONT_COOKIES
	 * right after loading the fonts.
	 */
	private static Typeface TEXT_FONT;
	/**
	 * Read by initFonts to skip loading the font assets again.
	 */
	public static boolean isFontsLoaded = false;
	/**
	 * True when the per-level tops are showing, false for the overall tops. appendTitleRow and
	 * appendRow read it to decide on the Level column, and appendRow also uses it to pick
	 * "sum_time" or "time".
	 */
	static boolean contestTopMode = true;
	private static int KIDDY = 0, GIRLY=1;
	private static int styleMode = KIDDY;
	/**
	 * Shared text color for titles, headers, empty rows and normal entries. buildTopScoreView
	 * replaces the white default with blue.
	 */
	private static int textColor = Color.parseColor("#ffffff");
	static boolean dialogCanceled = false;

	/**
	 * Builds the whole score screen. It hides leftover buttons, loads fonts, looks up the views,
	 * rebuilds the mode buttons and wires the top and refresh buttons. It then shows either the
	 * local scores or a progress dialog, depending on contestMode.
	 */
	public static void buildTopScoreView(final Activity actContext, final Handler handler) {
		
		// On the first call these fields are still null, because they are only looked up further
		// down.
		if(synchButton != null){
			synchButton.setVisibility(View.INVISIBLE);
		}
		if(topButton != null){
			topButton.setVisibility(View.INVISIBLE);			
		}
		
		// Restores the full height that showTops may have shrunk for a smaller screen.
		if(userScoreScrollView != null){
			userScoreScrollView.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		}

		initFonts(actContext);
		TEXT_FONT = FONT_COOKIES;
		textColor = Color.BLUE;
		
		HashMap<String, String> testMap = new HashMap<String, String>();
		testMap.put("test", "test");
		userScoreTitleView = (ImageView) actContext.findViewById(R.id.user_score_table_title);
		userScoreTitleView.setBackgroundResource(R.drawable.score_title3);		
		userScoreScrollView = (ScrollView) actContext.findViewById(R.id.user_score_scroll_view);
		headerView = (LinearLayout) actContext.findViewById(R.id.user_score_table_header);
		scoreTable = (TableLayout) actContext.findViewById(R.id.user_score_table);
        
		// Must run before showLocalScore below, which sets the backgrounds of the two buttons
		// created here.
		appendScoreTypeButtons(actContext, handler);
		
		
		
		 topButton = (ImageView) actContext.findViewById(R.id.button_top);
		 topButton.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {					
					// Toggling first makes each click show the other view: a false flag draws the
					// overall tops and a true flag draws the level tops. Each show method then
					// sets the flag again to match what it drew.
					contestTopMode = !contestTopMode;
					if(!contestTopMode){
						showTops(actContext);
					}else{
						showTopsByLevel(actContext);
					}
				}
			});
		 
		
		contestModeLayout = (LinearLayout) actContext.findViewById(R.id.contest_mode_layout);		
		contestModeLayout.setVisibility(View.VISIBLE);
		
		synchButton = (ImageView) actContext.findViewById(R.id.button_refresh);
		synchButton.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {			
				
				// The refresh click reads the stored score items and records the click as a page
				// view.
				ArrayList<ScoreItem> localScores = PuzzlePreferenceManager.loadScoreItems(actContext);
				for (ScoreItem s : localScores) {
					if(s.isSolved()){
					}
				}
			
				BaseActivity.trackPageView("score_contest_sync_click");
			}
		});
		
		// Local mode shows the stored scores, and neither the refresh button nor the top button is
		// visible there.
		if(contestMode == LOCAL_MODE){
			showLocalScore(actContext);
			synchButton.setVisibility(View.INVISIBLE);
			topButton.setVisibility(View.INVISIBLE);
		}else if(contestMode == CONTEST_MODE){		
			// The two trailing true arguments make the dialog indeterminate and cancelable. The
			// thread then sends SHOW_SCORE_VIEW to the caller's handler, which decides what is
			// drawn next.
			final ProgressDialog dialog = ProgressDialog.show(actContext, "", 
	                  "Refreshing data....", true, true);
			Thread synchThread = new Thread(){

				@Override
				public void run() {
					contestMode = CONTEST_MODE;
					
					if (dialog != null) {
	                    dialog.dismiss();
					}
					handler.sendEmptyMessage(ControllerView.SHOW_SCORE_VIEW);
				
				}
				
			};	
			
			synchThread.start();
		} 
		
	}
	
	/**
	 * Loads the five typefaces from the assets' fonts folder, but only while isFontsLoaded is
	 * false.
	 */
	public static void initFonts(Activity actContext) {
		if(!isFontsLoaded){
			FONT_COOKIES = Typeface.createFromAsset(actContext.getAssets(), "fonts/Cookies.ttf");
			FONT_IMPACT = Typeface.createFromAsset(actContext.getAssets(), "fonts/impact.ttf");
			FONT_KHMERUI = Typeface.createFromAsset(actContext.getAssets(), "fonts/KhmerUI.ttf");
			FONT_KHMERUIB = Typeface.createFromAsset(actContext.getAssets(), "fonts/KhmerUIb.ttf");
			FONT_KITTYSPOON = Typeface.createFromAsset(actContext.getAssets(), "fonts/kittyspoon.ttf");
		}
		
	}

	/**
	 * Fetches the overall leaderboard on a new thread, then redraws the header, title, buttons and
	 * table on the UI thread. If the reply has no "app_tops" array, it only shows the no-network
	 * toast.
	 */
	static void showTops(final Activity actContext) {		
		// The tops are fetched off the UI thread and drawn on it.
		new Thread(){
			@Override
			public void run() {
		 final JSONObject result = getTopScores(actContext);
		 actContext.runOnUiThread(new Runnable(){
			@Override
			public void run() {
		 
		 try {
			 JSONArray scores = result.optJSONArray("app_tops");
			 if(scores != null){
				 topButton.setVisibility(View.VISIBLE);
				 
				 // The scroll view height depends on screen width: 240 gives 135, 320 gives 240,
				 // and any other width gives 450.
				 int w = SinContext.getContext(null).getScreenWidth();				 
				 int h = 450;				 
				 if(w == 240){
					 h = 135;
				 }else if(w ==320){
					 h=240;
				 }
				 
				 userScoreScrollView.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, h));
				
				 
				 onlineScoreBtn.setBackgroundResource(R.drawable.score_pressed_button_contest);
				 localScoreBtn.setBackgroundResource(R.drawable.score_unpressed_button_myscore);
				 topButton.setBackgroundResource(R.drawable.score_btn_level);
				 userScoreTitleView.setBackgroundResource(R.drawable.score_title2);
				
				 // Clearing the table first keeps rows from earlier views from piling up.
				 scoreTable.removeAllViews();
				 
				 JSONObject user = result.optJSONObject("user");
				 String totalPlayers = result.optString("total_count");
				 L.d("TOTAL player:", totalPlayers);
				 
				 headerView.removeAllViews();
				 
				 ImageView headerImg = new ImageView(actContext);				 
				 headerImg.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));		 
				 headerImg.setBackgroundResource(R.drawable.score_icon_top_title);
				 headerView.addView(headerImg);
			        
				 // optString returns "" when "total_count" is missing, so in that case no count
				 // text is added to the header.
				 if(totalPlayers != null && !totalPlayers.equals("")){
					 L.d("TOTAL player:", totalPlayers);
					 TextView totalCount = new TextView(actContext);
					 totalCount.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));		 
					 totalCount.setText("5 of " + totalPlayers);
					 totalCount.setTextColor(Color.parseColor("#FBFFFF"));
					 totalCount.setTypeface(TEXT_FONT);
					 totalCount.setPadding(5, 10, 0, 0);
					 totalCount.setTextSize(20);
					 headerView.addView(totalCount);			 
				 };
				 
				 // Without a "user" object, every entry is drawn in the normal color.
				 if(user == null && scores != null){
					 //show only Tops
					 for(int index = 0; index < scores.length(); index++){
							JSONObject s = (JSONObject) scores.get(index);
							appendRow(actContext, scoreTable, s, index, false);
					 }					 
				 }else if (scores != null){
					 //show Tops and append the user info if he is not in tops.
					 int userPosition = user.getInt("position")-1;
					 boolean userInTop = false;
					 if(scores.length() > 0){	
							for(int index = 0; index < scores.length(); index++){
								JSONObject s = (JSONObject) scores.get(index);
								if (userPosition == index) {
									appendRow(actContext, scoreTable, s, index, true);
									userInTop = true;
								} else {
									appendRow(actContext, scoreTable, s, index, false);
								}
							}			
					 }
					 // When the user's index matched no listed row, a gap row with 4 dash cells is
					 // added (number, player, level, time). The user's own entry follows it and is
					 // numbered from their position: position 12 gives index 11, which is shown as
					 // "12. ".
					 if(!userInTop){
						 appendEmptyRow(actContext, scoreTable, scores.length(), 4);
						 //append user info
						 appendRow(actContext, scoreTable, user, userPosition, true);
					 }
				 }								
	        }else{
	        	 Utils.showToastShort(actContext, R.string.msg_no_network_description); 
	        }
		} catch (JSONException e) {
			e.printStackTrace();
		}		 
		
		// Set even after a JSON error or a missing array, so that a redraw after synchronizing
		// comes back to the overall tops.
		contestTopMode = false;
			}
		 });
			}
		}.start();
	}

	/**
	 * Draws the level leaderboard. The header, made of a level icon and the highest solved level,
	 * and the title image are set at once on the calling thread. The rows come later from a
	 * background fetch.
	 */
	static void showTopsByLevel(final Activity actContext) {
		headerView.removeAllViews();		
		TextView levelValue = new TextView(actContext);
		levelValue.setGravity(Gravity.CENTER_VERTICAL);
		// getSolvedLastLevel is called again by getTopScoresByLevel, so the level in the header
		// matches the level sent to the server.
		levelValue.setText(getSolvedLastLevel(actContext).toString());
		if(styleMode == GIRLY){
			levelValue.setTextColor(Color.parseColor("#fbffff"));
		}else if(styleMode == KIDDY){
			levelValue.setTextColor(Color.parseColor("#fbffff"));
		}
		levelValue.setTypeface(TEXT_FONT, Typeface.BOLD);
		levelValue.setTextSize(25);
		levelValue.setPadding(10, 0, 0, 5);
		
		ImageView headerImg = new ImageView(actContext);				 
		 headerImg.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));		 
		 headerImg.setBackgroundResource(R.drawable.score_icon_top_level);
		 headerView.addView(headerImg);
		 headerView.addView(levelValue);
		 
		 // The top button now shows the art for switching to the overall tops.
		 topButton.setBackgroundResource(R.drawable.score_btn_topmenu);
		 
		 scoreTable.removeAllViews();	
		 userScoreTitleView.setBackgroundResource(R.drawable.score_title1);
		 
		// The tops are fetched off the UI thread and drawn on it.
		new Thread(){
			@Override
			public void run() {
		 final JSONObject result = getTopScoresByLevel(actContext);
		 actContext.runOnUiThread(new Runnable(){
			@Override
			public void run() {
		 JSONArray scores;		 
		 try {
			 // Unlike showTops, the array is required here: a missing "level_tops" key throws, the
			 // exception is logged, and the table stays empty.
			 scores = result.getJSONArray("level_tops");
			 JSONObject user = result.optJSONObject("user");
			 if(user == null){
				 //load only Tops
				 if(scores.length() > 0){		 					
						for(int i = 0; i < scores.length(); i++){
							JSONObject s = (JSONObject) scores.get(i);
							appendRow(actContext, scoreTable, s, i, false);
						}	
				}
			
			 }else{
				 //load Tops and check for user info. If the user is not in top, then append the position of the user.
				 int userPosition = user.getInt("position")-1;
				 boolean userInTop = false;
				 if(scores.length() > 0){		 					
						for(int i = 0; i < scores.length(); i++){
							JSONObject s = (JSONObject) scores.get(i);
							if(userPosition==i){
								appendRow(actContext, scoreTable, s, i, true);
								userInTop = true;
							}else {
								appendRow(actContext, scoreTable, s, i, false);
							}
						}	
				}
				 if(!userInTop){
					 // Three dash cells here, because appendRow leaves out the level column while
					 // contestTopMode is true.
					 appendEmptyRow(actContext, scoreTable, scores.length(), 3);
					 //append user info
					 appendRow(actContext, scoreTable, user, userPosition, true);
				 }
				
			 }
			 
						
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		
		scoreTable.invalidate();		
		// Set after drawing so that the next top-button toggle switches to the overall tops.
		contestTopMode =true;
			}
		 });
			}
		}.start();
	}

	/**
	 * Recreates the two mode buttons inside score_type_view, with the local one added first.
	 * Clearing the container first keeps repeated builds from stacking duplicate buttons.
	 */
	private static void appendScoreTypeButtons(final Activity actContext, final Handler handler) {
		SinContext sinContext = SinContext.getContext(null);
		sinContext.getScreenWidth(); 		
		
		LinearLayout userScoreView = (LinearLayout) actContext.findViewById(R.id.score_type_view);
		userScoreView.removeAllViews();		
		onlineScoreBtn = new ImageView(actContext);
		onlineScoreBtn.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));		 
		if(contestMode == CONTEST_MODE){
			onlineScoreBtn.setBackgroundResource(R.drawable.score_unpressed_button_contest);
		}else{			
			onlineScoreBtn.setBackgroundResource(R.drawable.score_pressed_button_contest);
		}
		// This call runs after the branch above, so the online button always starts with the
		// unpressed contest art.
		onlineScoreBtn.setBackgroundResource(R.drawable.score_unpressed_button_contest);		
		onlineScoreBtn.setClickable(true);
		
		onlineScoreBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a network only a toast is shown and no state changes. With one, the
				// click sets both flags and then rebuilds the whole screen.
				if(NetUtils.isNetworkAvailable(actContext)){
					contestTopMode = true;
					contestMode = CONTEST_MODE;
					Utils.vibrate(actContext);
					SoundUtils.getInstance().playFromResource(actContext, R.raw.blip);					
					buildTopScoreView(actContext, handler);
					// buildTopScoreView hides the top button at its start and does not show it
					// again in contest mode, so it is made visible here after the rebuild.
					topButton.setVisibility(View.VISIBLE);
					BaseActivity.trackPageView("score_contest_view");
				}else{
					Utils.showToastShort(actContext, R.string.msg_no_network_description); 
				}				
			}
		});
		
		localScoreBtn = new ImageView(actContext);
		localScoreBtn.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));		 
		if(contestMode == LOCAL_MODE){
			localScoreBtn.setBackgroundResource(R.drawable.score_unpressed_button_myscore);
		}else{			
			localScoreBtn.setBackgroundResource(R.drawable.score_pressed_button_myscore);			
		}	
		localScoreBtn.setClickable(true);
		localScoreBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				showLocalScore(actContext);
				localScoreBtn.setBackgroundResource(R.drawable.score_pressed_button_myscore);
				onlineScoreBtn.setBackgroundResource(R.drawable.score_unpressed_button_contest);	
				synchButton.setVisibility(View.INVISIBLE);
				topButton.setVisibility(View.INVISIBLE);
				// Undoes the shorter scroll view height that showTops may have set.
				userScoreScrollView.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				BaseActivity.trackPageView("score_local_view");
			}
		});
		
		userScoreView.addView(localScoreBtn);
		userScoreView.addView(onlineScoreBtn);
		
	}
	
	/**
	 * Uploads the solved local scores on a new thread and reports the result with a toast.
	 * updateScores returns null when no score items are stored, so that case also shows the
	 * no-connection toast.
	 */
	public static void synchronizeScores(final Activity actContext){
		// The upload runs off the UI thread, and its result is shown on it.
		new Thread(){
			@Override
			public void run() {
		final JSONObject object = updateScores(actContext);
		actContext.runOnUiThread(new Runnable(){
			@Override
			public void run() {
		try  {
			// No reply, or a reply without "status" (which throws JSONException), shows the
			// no-connection toast.
			if(object == null){
				Utils.showToastShort(actContext, R.string.msg_no_connection);
			}else if(object.getString("status").equals("ok")){
				Utils.showToastShort(actContext, R.string.msg_submit_score_success); 
			}else{			
				Utils.showToastShort(actContext, R.string.msg_submit_score_fail); 
			}
		} catch (JSONException e) {
			e.printStackTrace(); 
			Utils.showToastShort(actContext, R.string.msg_no_connection);
		}    		
		// Redraws whichever tops view was last shown, after the upload result toast, on a screen
		// that holds the tops (the puzzle screen's synchronize dialog does not).
		if(actContext.findViewById(R.id.user_score_table) == null){
			return;
		}
		if(!contestTopMode){
			showTops(actContext);
		}else{
			showTopsByLevel(actContext);
		}
			}
		});
			}
		}.start();
	}

	/**
	 * Marks local mode and sets the button art, which needs localScoreBtn and onlineScoreBtn to
	 * exist already. It gives vibration and sound feedback, then hands the drawing to
	 * ScoreManager.buildScoreContestView.
	 */
	private static void showLocalScore(Activity actContext) {
		contestMode = LOCAL_MODE;
		localScoreBtn.setBackgroundResource(R.drawable.score_pressed_button_myscore);
		onlineScoreBtn.setBackgroundResource(R.drawable.score_unpressed_button_contest);	
		Utils.vibrate(actContext);
		SoundUtils.getInstance().playFromResource(actContext, R.raw.blip);
		ScoreManager.buildScoreContestView(actContext);
	}
	
	/**
	 * Replaces the content of view with a single text. Its final size is the width-based size plus
	 * 2: 18 at width 240, 22 at 320 and 24 at any other width. The right padding is 5 at 240 and
	 * 320, and 10 otherwise.
	 */
	private static void appendHeaderRow(Activity actContext, LinearLayout view, String value) {
		view.removeAllViews();		
		int w = SinContext.getContext(null).getScreenWidth(); 
		int padding = 10;
		int topPadding = 3;
		float size = 20;			
		if(w == 240){
			size = 16;		
			padding = 5;
			topPadding = 3;
		}else if(w ==320){
			size = 20;			
			padding = 5;
			topPadding = 3;
		}else{
			size = 22;
			topPadding = 3;
			
		}	
		
		TextView text = new TextView(actContext);
		text.setText(value);		
		text.setTextColor(textColor);
		text.setTypeface(TEXT_FONT);
		text.setTextSize(size+2);
		text.setPadding(10, topPadding, padding, 10);
		view.addView(text);
	}	
	
	/**
	 * Turns milliseconds into zero-padded "HH:MM:SS". For example, 3,725,000 ms is 3725 s, which
	 * gives 1 hour, 2 minutes and 5 seconds, so "01:02:05". Only the first pass of the loop pads
	 * anything, and hours of 100 or more keep all their digits.
	 */
	static String convertToTime(long total) {
		long tmpTime = total /1000;

		long sec = tmpTime % 60;
		long minutes = (tmpTime % 3600) / 60;
		long hours = tmpTime / 3600;
		String seconds = Integer.toString((int) sec);
		String minu = Integer.toString((int) minutes);
		String h = Integer.toString((int) hours);

		for (int i = 0; i < 2; i++) {
			if (seconds.length() < 2) {
				seconds = "0" + seconds;
			}
			if (minu.length() < 2) {
				minu = "0" + minu;
			}
			if (h.length() < 2) {
				h = "0" + h;
			}
		}

		return h + ":" + minu + ":" + seconds;
	}
	
	/**
	 * Writes a title row between two 5-pixel grey spacers; the Level column appears only while
	 * contestTopMode is false (the overall tops).
	 */
	private static void appendTitleRow(Activity actContext, TableLayout table) {
		
		// The title text size is 16 at width 240, 19 at 320, and 21 at any other width.
		int w = SinContext.getContext(null).getScreenWidth();
		float size = 21; 
		if(w == 240){
			size = 16;
		}else if(w ==320){
			size = 19;
		}else{
			size = 21;			
		}
		
		int padding2 = 10;  
		if(w == 240){
			padding2 = 5;
		}else if(w ==320){
			padding2 = 8;
		}else{
			padding2 = 10;			
		}
		
		int startPadding = 30;
		if(w == 240){
			startPadding = 15;
		}else if(w == 320){
			startPadding = 25;
		}else{
			startPadding = 30;			
		}
		
		int padding = 5;
		if(w == 240){
			padding = 5;
		}else if(w ==320){
			padding = 8;
		}else{
			padding = 20;			
		}
		
		TableRow row = new TableRow(actContext);		
		row.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));		
		
		TextView lineText = new TextView(actContext);
		lineText.setText("#");		
		lineText.setTextColor(textColor);
		lineText.setTypeface(TEXT_FONT);
		lineText.setTextSize(size);
		lineText.setPadding(10, padding, 0, 10);
		row.addView(lineText);
		
		TextView playerText = new TextView(actContext);
		playerText.setText("Player");		
		playerText.setTextColor(textColor);
		playerText.setTypeface(TEXT_FONT);
		playerText.setTextSize(size);
		playerText.setPadding(startPadding, padding, 0, 10);
		row.addView(playerText);
	
		// The Level heading only appears for the overall tops, so the titles line up with
		// appendRow's cells.
		if(!contestTopMode){		
			TextView levelText = new TextView(actContext);
			levelText.setText("Level");		
			levelText.setTextColor(textColor);
			levelText.setTypeface(TEXT_FONT);
			levelText.setTextSize(size);
			levelText.setPadding(startPadding, padding, padding2, padding);
			row.addView(levelText);
		}
		
		TextView timeText = new TextView(actContext);
		// The time heading is "Total time" for the overall tops, which show each entry's
		// "sum_time", and "Time" for the per-level "time".
		if(!contestTopMode){
			timeText.setText("Total time");
			timeText.setPadding(padding, padding, padding2, padding);
		}else{
			timeText.setText("Time");
			timeText.setPadding(startPadding, padding, padding2, padding);
		}
		timeText.setTextColor(textColor);
		timeText.setTypeface(TEXT_FONT);
		timeText.setTextSize(size);
		row.addView(timeText);
		
		// Two grey bars, 5 pixels high with alpha 200, go above and below the title row.
		View spacerTop = new View(actContext);
		spacerTop.setBackgroundColor(Color.argb(200, 226, 226, 226));
		table.addView(spacerTop, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,5));
	
		table.addView(row);		
		
		View spacer = new View(actContext);
		spacer.setBackgroundColor(Color.argb(200, 226, 226, 226));
		table.addView(spacer, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,5));
	}
	
	/**
	 * Adds one entry: number, player, level (only when contestTopMode is false) and time. Screen
	 * widths 240 and 320 get their own sizes, and all others use the defaults.
	 */
	private static void appendRow(Activity actContext, TableLayout table, JSONObject s, int index, boolean userInTop) {
		// The padding between the number and the player is 5 at width 240, 8 at 320 and 20
		// otherwise. The text size is 14, 16 or 18 for the same widths.
		int w = SinContext.getContext(null).getScreenWidth(); 
			int defaultPadding = 20;
				if(w == 240){
					defaultPadding = 5;
				}else if(w ==320){
					defaultPadding = 8;
				}else{
					defaultPadding = 20;
				}
				
		
			float size = 18;
			if(w == 240){
				size = 14;
			}else if(w ==320){
				size = 16;
			}else{
				size = 18;			
			}
			
			// Rows are 50 high at width 240 and 80 at any other width.
			int rowHeight = 80;
			if(w == 240){
				rowHeight = 50;
			}			
		
			int textColor = ScoreContestManager.textColor;
			// The userInTop flag marks the user's own entry, which is drawn in yellow instead of
			// the shared color.
			if(userInTop){
				textColor = Color.parseColor("#FFD216");
			}
			
			TableRow row = new TableRow(actContext); //used for composing the line of the table		
			row.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, rowHeight));
			int level = 0;
			long sumTime = 0;
			
			// The first missing key throws and skips the rest of the block. If "moves" is missing,
			// level stays 0, the time stays 0 and the player stays "Default". If a later key is
			// missing, the values read before it are kept.
			String player = "Default";
				try {
					s.getInt("moves");
					level = s.getInt("level");
					
					if(!contestTopMode){
						sumTime =  s.getLong("sum_time");
					}else{
						sumTime =  s.getLong("time");						
					}
					 
					// isNull is true both for a missing "profile" and for a JSON null, and either
					// way the email is shown instead.
					if(s.isNull("profile")){
						player = s.getString("email");
					}else{
						player = s.getString("profile");
					}
							
					// Names are cut to 6 characters and then padded with spaces to 7. For example,
					// "Bob" gets 4 spaces (loop indexes 3 to 6), while "Alexander" becomes
					// "Alexan" plus 1 space.
					if(player.length() > 6){
						player = player.substring(0, 6);
					}
					
					for(int index1 = player.length(); index1 <= 6; index1++){
						player += " ";
					}		
										
				} catch (JSONException e) {
					e.printStackTrace();
				}				
				
				// Entries are shown counting from 1, so index 0 is labeled "1. ".
				Integer i = index +1;
				TextView lineText = new TextView(actContext); //contains the line number
				lineText.setTextColor(textColor);
				lineText.setTextSize(size);
				lineText.setText(i.toString() + ". ");
				lineText.setPadding(10, 3, defaultPadding, 3);
				row.addView(lineText, new TableRow.LayoutParams());

				TextView playerText = new TextView(actContext); //contains the player's name
				playerText.setTextColor(textColor);			
				playerText.setText(player);
				playerText.setTextSize(size);
				playerText.setPadding(10, 3, 3, 3);
				row.addView(playerText, new TableRow.LayoutParams());
				
				//append level only from top contest
				if(!contestTopMode){
					// At widths 240 and 320 the level cell gets fixed paddings of 30 and 15. Other
					// widths use defaultPadding on both sides.
					int levelPadding1 = defaultPadding;
					if(w == 240){
						levelPadding1 = 30;
					}else if(w ==320){
						levelPadding1 = 30;
					}else{
						levelPadding1 = defaultPadding;
					}
					
					int levelPadding2 = defaultPadding;
					if(w == 240){
						levelPadding2 = 15;
					}else if(w ==320){
						levelPadding2 = 15;
					}else{
						levelPadding2 = defaultPadding;
					}
					
					TextView levelText = new TextView(actContext); //contains the level of the entry
					levelText.setText(String.valueOf(level));
					levelText.setTextColor(textColor);
					levelText.setTextSize(size);
					levelText.setPadding(levelPadding1, 3, levelPadding2, 3);
					row.addView(levelText, new TableRow.LayoutParams());
					levelText.setTypeface(TEXT_FONT);
				}
				
				// The left padding of the time cell is 35 at width 240, 40 at 320 and 30
				// otherwise. The right padding is 5, 8 or 20.
				int timePadding1 = 30;
				if(w == 240){
					timePadding1 = 35;
				}else if(w ==320){
					timePadding1 = 40;
				}else{
					timePadding1 = 30;			
				}	
				
				int timePadding2 = 20;
				if(w == 240){
					timePadding2 = 5;
				}else if(w ==320){
					timePadding2 = 8;
				}else{
					timePadding2 = 20;			
				}	
				
				TextView bestTimeText = new TextView(actContext); //contains the time of the entry
				String timeText = null;
				// A time of -1 is shown as " - ". Any other value, including the 0 left after a
				// parse failure, goes through Utils.formatTime.
				if(sumTime == -1){
					timeText = " - ";
				}else{
					timeText = Utils.formatTime(sumTime);
				}
				bestTimeText.setTextColor(textColor);
				bestTimeText.setText(timeText); 
				bestTimeText.setTextSize(size);
				bestTimeText.setPadding(timePadding1, 3, timePadding2, 3);
				row.addView(bestTimeText, new TableRow.LayoutParams());
				
				playerText.setTypeface(TEXT_FONT);
				lineText.setTypeface(TEXT_FONT);
				bestTimeText.setTypeface(TEXT_FONT);
		
			table.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));				
	}
	
	/**
	 * Adds a gap row of cellCount cells, each holding "-" in the shared text color. Its sizes
	 * follow the same width rules as appendRow.
	 */
	private static void appendEmptyRow(Activity actContext, TableLayout table, int index, int cellCount) {
		int w = SinContext.getContext(null).getScreenWidth(); 
			int padding = 10;
		
			if(w == 240){
				padding = 5;
			}else if(w ==320){
				padding = 5;
			}else{
				padding = 10;
			}		
			
			int rowHeight = 80;
			if(w == 240){
				rowHeight = 50;
			}					
		
			TableRow row = new TableRow(actContext); //used for composing the line of the table		
			row.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, rowHeight));

			if(index%2 ==0){
				//add the row with dash instead of numbers
				for(int i = 0; i < cellCount; i++){
					TextView textView = new TextView(actContext); 
					textView.setText("-");
					textView.setTextColor(textColor);
					textView.setPadding(10, 3, padding, 3);
					row.addView(textView, new TableRow.LayoutParams());
				}
			}else{
				for(int i = 0; i < cellCount; i++){
					TextView textView = new TextView(actContext); 
					textView.setText("-");
					textView.setTextColor(textColor);
					textView.setPadding(10, 3, padding, 3);
					row.addView(textView, new TableRow.LayoutParams());
				}
			}
			
			table.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));				
	}
	
	/**
	 * Returns the highest level among the solved score items. For example, solved levels 2, 5 and
	 * 3 give 5. When nothing is solved, it falls back to the current puzzle's level.
	 */
	public static Integer getSolvedLastLevel(Activity actContext){		
		Integer level = null;
		
		ArrayList<Integer> solvedLevels = new ArrayList<Integer>();		
		ArrayList<ScoreItem> localScores = PuzzlePreferenceManager.loadScoreItems(actContext);
		for (ScoreItem s : localScores) {
			if(s.isSolved()){
				solvedLevels.add(s.getLevel());
			}
		}
		if(solvedLevels.size() > 0){
			Integer max = solvedLevels.get(0);
			for (Integer l : solvedLevels) {
				if(l > max){
					max = l;
				}
			}
			level = max;
		}
		
		if(level == null){
			level = Puzzle.getContext().getLevel();
		}
		
		
		return level;
		
	}
	
	/**
	 * Sends a GET query for the overall tops, identifying the app by type and short name and the
	 * player by account email and current profile. The profile is URL-encoded with
	 * URLEncoder.encode.
	 */
	public static JSONObject getTopScores(Activity context){		
		 String url = SinContext.serverUrl+"?query=get_app_tops";		 
		 String parameter ="&app_type=" + context.getResources().getString(R.string.app_type) +
				 "&app_short_name=" + context.getResources().getString(R.string.app_name_short) +
				 "&email="+SinContext.getContext().getUserAccount() +
				 "&profile="+ URLEncoder.encode(PuzzlePreferenceManager.currentProfile);
		 
		 L.d("ScoreContestManager.getTopScores  url= ", url, parameter);		 
		return NetUtils.getToJson(url + parameter);
	}

	
	/**
	 * The same query shape as getTopScores, with an added "level" parameter taken from
	 * getSolvedLastLevel.
	 */
	public static JSONObject getTopScoresByLevel(Activity actContext){		
		 String url = SinContext.serverUrl+"?query=get_level_tops";
		 String parameter = "&app_type=" + actContext.getResources().getString(R.string.app_type) +
				 "&app_short_name=" + actContext.getResources().getString(R.string.app_name_short) +
				 "&level=" +  getSolvedLastLevel(actContext)+
				 "&email="+SinContext.getContext().getUserAccount() +
				 "&profile="+ URLEncoder.encode(PuzzlePreferenceManager.currentProfile);
		 L.d("ScoreContestManager.getTopScoresByLevel() - url:", url, parameter);
		 
		return NetUtils.getToJson(url + parameter);
	}
	
	/**
	 * Builds a "user_scores" array from the solved items (level, time and moves), adds the
	 * profile, app and email fields, and posts it as form fields "data" and "query". It returns
	 * null without posting when no items are stored or when building the JSON throws. If items
	 * exist but none is solved, it still posts an empty array.
	 */
	public static JSONObject updateScores(Activity actContext){
		JSONObject dataObject = new JSONObject();
		JSONObject object = null;
		JSONArray scores = new JSONArray();	
		
		String url = SinContext.serverUrl+"?query=add_contest";
		ArrayList<ScoreItem> localScores = PuzzlePreferenceManager.loadScoreItems(actContext);
		int scoreCount = localScores.size();
				
	try {	
		
		if(scoreCount > 0 ){				
				for (ScoreItem s : localScores) {
					if(s.isSolved()){
						JSONObject tmp = new JSONObject();
						tmp.put("level", s.getLevel());
						tmp.put("time", s.getTime());
						tmp.put("moves", s.getMoves());
						
						scores.put(tmp);						
					}
				}
				
			dataObject.put("user_scores", scores);
			dataObject.put("profile", PuzzlePreferenceManager.currentProfile);
			dataObject.put("app_short_name", actContext.getResources().getString(R.string.app_name_short));
			dataObject.put("app_type", actContext.getResources().getString(R.string.app_type));
			dataObject.put("email", SinContext.getContext().getUserAccount());
			
			
			HashMap<String, String> dataMap = new HashMap<String, String>();
			dataMap.put("data", dataObject.toString());
			dataMap.put("query", "add_contest");
			
			L.d("dataMap........... ", dataMap);
			object = NetUtils.postToJson(url, dataMap);
			return object;
		}
		
	} catch (JSONException e) {
		e.printStackTrace();
	}
	
	return object;
	
}

	

}
