/*
 * Runs the tile-puzzle screen. On create it loads the saved preferences, wires the board view, the
 * top buttons and three view flippers, and keeps a Chronometer in step with the elapsed time held
 * in the shared Puzzle context. Touches go through PuzzleOnTouchListener to the board. When a drop
 * solves it, the timer stops, a score built from grid size, moves and seconds is stored if it
 * beats the saved high score, and the end-of-level buttons appear. Level changes, reshuffles and
 * mode switches reset the shared counters, rebuild the board and restart the timer. Ads and a
 * layout order cached in global preferences follow a licence-service reply and pushed
 * configuration.
 */
package com.taldetor.android.puzzle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.taldetor.android.AchievementsActivity;
import com.taldetor.android.BaseActivity;
import com.taldetor.android.L;
import com.taldetor.android.MainMenuActivity;
import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.SinPreferenceManager;
import com.taldetor.android.ads.TaldetorAdManager;
import com.taldetor.android.ads.TaldetorAdView;
import com.taldetor.android.ads.TaldetorAdView.AdProviderPolicy;
import com.taldetor.android.api.model.Score;
import com.taldetor.android.api.service.HighScoreService;
import com.taldetor.android.puzzle.PuzzlePreferenceManager.GameMode;
import com.taldetor.android.util.ActivityUtil;
import com.taldetor.android.util.DialogUtils;
import com.taldetor.android.util.FileUtils;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.ResManager;
import com.taldetor.android.util.SoundUtils;
import com.taldetor.android.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PuzzleActivity extends BaseActivity {

    /**
     * Dialog ids passed to showDialog and built in onCreateDialog; an id with no case there is
     * handed to the base class.
     */
    public static final int DIALOG_CHOOSE_MODE = 16;

    /**
     * Name of the SharedPreferences file that the settings dialog writes the hint line width and
     * colour into.
     */
    private String PREFS_NAME = "gameSettings";

    public static final int DIALOG_SPLASH_CONTINUE = 2;
    public static final int DIALOG_SPLASH_START = 3;
    public static final int DIALOG_SET_WALLPAPER = 12;
    public static final int DIALOG_PROFILE_SETTINGS = 15;
    public static final int DIALOG_SYNCHRONIZE_SCORE = 18;
    public static final int DIALOG_CREATE_PROFILE = 19;

    private static final int DIALOG_SETTINGS = 1;

    /**
     * Options menu item ids, dispatched in onOptionsItemSelected; prepareMenu here adds five of
     * them on top of whatever the base class adds.
     */
    private static final int MENU_SKIP = 0;
    private static final int MENU_RESHUFFLE = 1;
    private static final int MENU_NEW_GAME = 2;
    private static final int MENU_QUIT = 3;
    private static final int MENU_MORE = 4;
    private static final int MENU_ABOUT = 5;
    private static final int MENU_SET_WALLPAPER = 7;
    private static final int MENU_HINT = 8;
    private static final int MENU_PREVIOUS = 9;
    private static final int MENU_SCORE = 10;
    private static final int MENU_SETTINGS = 6;

    /**
     * Child positions inside viewFlipper; flipToScoreView picks the contest score page in contest
     * mode and the plain score page otherwise.
     */
    public static final int VIEW_PUZZLE_INDEX = 0;
    public static final int VIEW_SCORE_INDEX = 1;
    public static final int VIEW_SHARE_ALL_CONTACTS_INDEX = 2;
    public static final int VIEW_SCORE_CONTEST_INDEX = 3;

    private CheckBox checkBoxHint;
    private CheckBox checkBoxSound;

    /**
     * Alias of this, so anonymous listeners can pass the activity as a Context without qualifying
     * it.
     */
    private Activity self = this;
    private TextView titleTextView = null;
    private TextView profileTextView = null;
    private RelativeLayout mainLayout = null;
    private PuzzleView puzzleView = null;

    private Chronometer mTimerView;

    private ImageView menuPreviewBtnView = null;

    private ViewFlipper viewFlipper = null;
    private ViewFlipper viewFlipperMenu = null;
    private ViewFlipper viewFlipperBottom = null;

    /**
     * Which flipper page is meant to be showing; onResume, doNewGame and switchGameMode return to
     * the puzzle page whenever it holds anything else.
     */
    private ActiveView currentActiveView = ActiveView.PUZZLE;

    private HighScoreService highScoreDBService;
    /**
     * Mode the two splash dialogs apply when Play is pressed; contest mode under the "Default"
     * profile opens profile creation instead of switching.
     */
    PuzzlePreferenceManager.GameMode tempGameMode = PuzzlePreferenceManager.GameMode.KID;

    RelativeLayout gameModeDialog = null;
    RelativeLayout gameModeDialogContinue = null;

    TaldetorAdView taldetorAdView = null;
    /**
     * Set when the licence service connects and cleared when it disconnects; stays null when the
     * licence package is not installed.
     */
    IUnlockPuzzleRemoteService mUnlockService = null;
    private ServiceConnection mUnlockServiceConnection = null;

    private RelativeLayout dialogLayout;

    private SeekBar lineWidth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityUtil.noNotificationBar(self);
        ActivityUtil.noTitleBar(self);

        // The level count equals the number of board images, so level n (1-based) always draws
        // imageArray[n-1].
        Puzzle.getContext().setMaxLevel(PuzzleView.imageArray.length);

        System.out.println("current "+Puzzle.getContext().getLevel());

        // Load preferences to get last level
        highScoreDBService = new HighScoreService(this);
        // Opened before PuzzlePreferenceManager.loadPreferences, which receives it, and closed in
        // onDestroy; the touch listener and switchGameMode also read and write scores through it.
        highScoreDBService.open();

        Utils.startWatchExecutionTime();
        // App-wide preferences are loaded once while their isLoaded flag holds, but puzzle
        // preferences are reloaded on every create so level, time and mode are current before any
        // view reads them.
        if(!SinPreferenceManager.isLoaded){
            SinPreferenceManager.loadPreferences(this);
        }
        PuzzlePreferenceManager.loadPreferences(PuzzleActivity.this, highScoreDBService);
        Utils.logExecutionTime("end loading preferences");

        Utils.startWatchExecutionTime();
        setContentView(R.layout.main);
        getWindow().setBackgroundDrawableResource(R.color.solid_white);
        Utils.logExecutionTime("set content view");

        Utils.startWatchExecutionTime();
        mainLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.main, null);

        titleTextView = (TextView) findViewById(R.id.scoreText);
        titleTextView.setTextColor(Color.BLACK);

        profileTextView = (TextView) findViewById(R.id.profileText);

        mTimerView = (Chronometer) findViewById(R.id.timer_view);
        // The base is placed in the past by the stored elapsed time so the display resumes from
        // it; a stored 90000 ms gives a base 90 s before now and shows 1:30.
        mTimerView.setBase(SystemClock.elapsedRealtime() - Puzzle.getContext().getTime());
        mTimerView.setTextColor(Color.BLACK);

        puzzleView = (PuzzleView) findViewById(R.id.puzzle_view);
        // The board is forced square to the screen width, so a 480 px wide screen gives a 480 x
        // 480 board.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    	lp.width = getResources().getDisplayMetrics().widthPixels;
    	lp.height = getResources().getDisplayMetrics().widthPixels;
        puzzleView.setLayoutParams(lp);
        puzzleView.setOnTouchListener(new PuzzleOnTouchListener());
        puzzleView.requestFocus();

        viewFlipper = (ViewFlipper) findViewById(R.id.flipper);
        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(self, R.anim.push_left_in));
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(self, R.anim.push_left_out));

        viewFlipperMenu = (ViewFlipper) findViewById(R.id.flipperMenuLayout);
        viewFlipperMenu.setInAnimation(AnimationUtils.loadAnimation(self, R.anim.push_left_in));
        viewFlipperMenu.setOutAnimation(AnimationUtils.loadAnimation(self, R.anim.push_left_out));

        viewFlipperBottom = (ViewFlipper) findViewById(R.id.flipperBottomLayout);
        viewFlipperBottom.setInAnimation(AnimationUtils.loadAnimation(self, R.anim.push_left_in));
        viewFlipperBottom.setOutAnimation(AnimationUtils.loadAnimation(self, R.anim.push_left_out));

        final ImageView soundBtnView = (ImageView) findViewById(R.id.button_sound_view);
        if ( SinPreferenceManager.soundOn ) {
            soundBtnView.setImageResource(R.drawable.but_sound_on);
        } else {
            soundBtnView.setImageResource(R.drawable.but_sound_off);
        }
        soundBtnView.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                Utils.vibrate(self, 18);
                soundMenuClick();
                // The preference is flipped and stored at once, then the icon and the tracked
                // event follow the new value; the board is redrawn afterwards.
                SinPreferenceManager.soundOn = !SinPreferenceManager.soundOn;
                SinPreferenceManager.storePreferences(self);
                if ( SinPreferenceManager.soundOn ) {
                    soundBtnView.setImageResource(R.drawable.but_sound_on);
                    SinContext.trackEvent("clicks", "sound_on", "topButton");
                } else {
                    soundBtnView.setImageResource(R.drawable.but_sound_off);
                    SinContext.trackEvent("clicks", "sound_off", "topButton");
                }
                puzzleView.invalidate();
            }
        });

        ImageView scoreBtnView = (ImageView) findViewById(R.id.button_invite_view);
        scoreBtnView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
            	showScoreView();
            }
        });


        ImageView buttonSetWallpaper = (ImageView) findViewById(R.id.button_wallpaper_view);
        buttonSetWallpaper.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Utils.vibrate(self, 18);
                showDialog(DIALOG_SET_WALLPAPER);
            }
        });

        ImageView buttonSend = (ImageView) findViewById(R.id.button_score_view);
        buttonSend.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View arg0) {
                Utils.vibrate(self, 18);
            	soundMenuClick();
            	sendPuzzleAsEmail("email", null);
                SinContext.trackEvent("clicks", "sendInvite", "topButton", Puzzle.getContext().getLevel());
            }
        });

        menuPreviewBtnView = (ImageView) findViewById(R.id.menu_btn_preview_view);
        // Hint previews are capped at three per board; the counter is reset in doChangeLevel,
        // doNewGame and reshuffle, each of which also turns the icon back on.
        if (Puzzle.getContext().getHintTries() >= 3) {
            menuPreviewBtnView.setImageResource(R.drawable.btn_hint_off);
        } else {
            menuPreviewBtnView.setImageResource(R.drawable.btn_hint_on);
        }
        menuPreviewBtnView.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View arg0) {

                int hintTries = Puzzle.getContext().getHintTries();
                // Each allowed press increments and persists the counter before showing the
                // preview, so the third press still shows it but turns the icon off, and a fourth
                // press only shows the toast.
                if(hintTries < 3 )
                {
                	Puzzle.getContext().setHintTries(++hintTries);

                    PuzzlePreferenceManager.storeProfilePreferences(PuzzleActivity.this);
                    if(hintTries >= 3 ) {
                        menuPreviewBtnView.setImageResource(R.drawable.btn_hint_off);
                    }

                    DialogViewHelper.showPreviewDialog(self, puzzleView.puzzleDrawable);
                }
                else {
                    Utils.showToastShort(self, R.string.msg_no_preview);
                }
            }
        });

        Button menuButtonView = (Button) self.findViewById(R.id.button_menu_view);
        menuButtonView.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                Log.d(L.LOGTAG, "menuButtonOnTouch");
                // Opens the options panel as if the Menu key were pressed, so this on-screen
                // button shows the items built in prepareMenu.
                getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            }

        });

        Button moreGamesButtonView = (Button) self.findViewById(R.id.button_more_games_view);
        moreGamesButtonView.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                DialogUtils.showPromoMoreDialog(self, SinContext.getContext(null).getJsonConfig());
            }

        });

        Button levelsLastButtonView = (Button) findViewById(R.id.button_choose_level_last);
        levelsLastButtonView.setOnClickListener( new OnClickListener(){

            @Override
            public void onClick(View v) {
                // Both level buttons do the same thing: leave this screen and open the level
                // chooser, which itself finishes this activity again.
                finish();
                openLevelChooser();
            }
        } );

        Button levelsButtonView = (Button) findViewById(R.id.button_choose_level);
        levelsButtonView.setOnClickListener( new OnClickListener(){

            @Override
            public void onClick(View v) {
                finish();
                openLevelChooser();
            }
        } );

        ViewHelper.initMenuBar(this, handler);

        taldetorAdView = new TaldetorAdView(this);

        // Ads are first prepared with the default provider and an empty config; the licence reply
        // may switch them to NONE and a pushed configuration may prepare them again with its item.
        TaldetorAdManager.prepare(taldetorAdView, AdProviderPolicy.TALDETOR, new JSONObject(), handler);

        String packageName = getString(R.string.licencePackageName);
        // Whether this package is installed decides between binding to its unlock service and
        // showing ads at once.
        boolean isLicenedInstalled =  Utils.isAppInstalled(this, packageName);

        if(isLicenedInstalled)
        {
            L.d("BaseActivity - ","Licence installed createing unlock connection");
            mUnlockServiceConnection = new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service)
                {
                    mUnlockService = IUnlockPuzzleRemoteService.Stub.asInterface(service);
                    L.d("BaseActivity - ","Licence installed unlock connection created: ", mUnlockService);
                    // This default is kept if the remote call throws; it differs from the marker
                    // compared below, so a failed call leaves ads on.
                    String unlocked = "problemka?";
                    try
                    {
                        unlocked = mUnlockService.isUnlocked(getPackageName());

                    } catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                    L.d("BaseActivity - ","BindToLicence:onServiceConnected unlocked:", unlocked);

                    // Only an exact match of the marker hides the ad container and switches the ad
                    // policy to NONE; any other reply attaches the ad view to the container.
                    if("problemchka".equals(unlocked)){
                        L.d("BaseActivity - ","BindToLicence:onServiceConnected unlocked:", unlocked, " seting view to GONE");

                        RelativeLayout myView = (RelativeLayout)findViewById(R.id.sinAdView);
                        myView.setVisibility(View.GONE);

                        TaldetorAdManager.prepare(taldetorAdView, AdProviderPolicy.NONE, new JSONObject(), handler);
                    } else {
                        RelativeLayout myView = (RelativeLayout)findViewById(R.id.sinAdView);
                        myView.addView(taldetorAdView);
                    }

                    // Only screens taller than 800 px get the banner, told whether the app is
                    // unlocked; smaller screens hide the banner web view if the layout has one.
                    if(getResources().getDisplayMetrics().heightPixels > 800){
			            BannerManager b = new BannerManager();
		    			Log.d(L.LOGTAG, "PuzzleBaseActivity.initBanner");
                        b.initBanner(PuzzleActivity.this, "problemchka".equals(unlocked));
                    } else {
                        if(findViewById(R.id.bannerWebView)!=null){
                            findViewById(R.id.bannerWebView).setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName className)
                {
                    mUnlockService = null;
                }
            };

        // The explicit package makes the intent reach the licence app's service; the result is
        // only logged, and the connection is unbound in onDestroy.
        boolean connected = bindService
            (
                new Intent(IUnlockPuzzleRemoteService.class.getName()).setPackage(packageName),
                mUnlockServiceConnection, Context.BIND_AUTO_CREATE
            );
            L.d("BaseActivity - ", "BindToLicence Service success:", connected);

        } else {
            // Without the licence package the ad view is attached straight away, and the banner
            // follows the same height rule with unlocked set to false.
            RelativeLayout myView = (RelativeLayout)findViewById(R.id.sinAdView);
            myView.addView(taldetorAdView);
            if(getResources().getDisplayMetrics().heightPixels > 800){
	            BannerManager b = new BannerManager();
    			Log.d(L.LOGTAG, "PuzzleBaseActivity.initBanner");
                b.initBanner(PuzzleActivity.this, false);
            } else {
                if(findViewById(R.id.bannerWebView)!=null){
                    findViewById(R.id.bannerWebView).setVisibility(View.GONE);
                }
            }
        }

        TaldetorAdManager.onCreate(self);

        // For already finished puzzle show new one
        if ( puzzleView.checkIsSolved() ) {
            if ( getIntent().getBooleanExtra("shuffle", false)) {
                reshuffle();
            }
        }
        Utils.logExecutionTime("end building views");

        // Switching to the mode already stored reloads the profile preferences for it, re-inits
        // the board and sets the hint icon and the end-of-level controls to match.
        switchGameMode(PuzzlePreferenceManager.gameMode);

        startSplash();

        setLevelToTitle(Puzzle.getContext().getLevel());

        // The cached layout order is applied after every view above has been wired, and before a
        // loaded configuration, whose new layout_map would otherwise be applied twice.
        checkLayoutArrangement();
        // The listener catches later configuration pushes; a configuration already held is applied
        // at once so one that arrived before this screen is not missed.
        SinContext.getContext().addListener(this);
        JSONObject jsonConf = SinContext.getContext().getJsonConfig();
        if(jsonConf != null) {
            onSinConfigurationChange(jsonConf);
        }
    }

    @Override
    protected void onResume() {
        Log.d(L.LOGTAG, "onResume");
        setLevelToTitle(Puzzle.getContext().getLevel());

        startTimer();

        // showMainView also starts the timer, so leaving the score page on resume brings the
        // puzzle back with the clock running.
        if( !currentActiveView.equals(ActiveView.PUZZLE) ) {
            showMainView();
        }

        try {
            super.onResume();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        // The board is rebuilt from the shared Puzzle state every time the screen becomes visible,
        // so changes made while it was stopped show up.
        puzzleView.init();
        puzzleView.invalidate();
        super.onStart();
    }


    @Override
    protected void onStop() {
    	try {
    		// Clears the puzzle preferences loaded flag when the screen leaves view.
    		PuzzlePreferenceManager.isLoaded = false;

            Log.d(L.LOGTAG, "onStop");

            TaldetorAdManager.onStop(self);
            super.onStop();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
    	try {
            Log.d(L.LOGTAG, "onPause");

            // stopTimer writes the elapsed time into the shared context and preferences before
            // pausing, so onResume can restart the clock from it.
            stopTimer();

            super.onPause();
        } catch(Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        L.d(L.LOGTAG, "onRestoreInstanceState");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        L.d(L.LOGTAG, "onSaveInstanceState");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        L.d(L.LOGTAG, "onDestroy");

        // Preferences are stored here as well, so the last level, mode and time survive the
        // activity being destroyed.
        Utils.clearCache(this);
        PuzzlePreferenceManager.storePreferences(this);

        // clearing the share files
        File tmpFolder = FileUtils.getFileFromSdCard("PlayGameSite/puzzle", "tmp");
        try {
            // listFiles returns null when the folder is missing or unreadable, in which case
            // nothing is deleted.
            File[] files = tmpFolder.listFiles();
            if(files != null)
            for(File f: files)
                f.delete();
        } catch(Exception e) {
            e.printStackTrace();
        }

        try {
            highScoreDBService.close();
        } catch(Exception e) {
            e.printStackTrace();
        }

        L.i(L.LOGTAG, "Exiting..");
        // The connection only exists when the licence package was found in onCreate, so unbinding
        // is skipped otherwise.
        if(this.mUnlockServiceConnection != null)
        {
            unbindService(this.mUnlockServiceConnection);
        }
    }

    public void startTimer() {
    	// The stored time is the elapsed milliseconds so far; subtracting it from now gives a base
    	// from which the chronometer counts on, e.g. 30000 ms stored shows 0:30 and keeps running.
    	long t = SystemClock.elapsedRealtime() - Puzzle.getContext().getTime();
    	Log.d(L.LOGTAG, "BaseActivity.startTimer() with t:" + t);
    	mTimerView.setBase(t);
        // if it was solved before, do not restart
    	if ( !puzzleView.checkIsSolved() ) {
    		mTimerView.start();
    	}

        mTimerView.invalidate();
    }

    public void stopTimer() {
        L.d(L.LOGTAG, "BaseActivity.stopTimer()");

        // The time is not overwritten for a solved board, so the finishing time stored by the
        // touch listener stays in place.
        if ( !puzzleView.checkIsSolved() ) {
	    	Puzzle.getContext().setTime(SystemClock.elapsedRealtime() - mTimerView.getBase());
	    	PuzzlePreferenceManager.storePreferences(self);
        }
    	mTimerView.stop();
    }

    /**
     * Does the same as stopTimer; switchGameMode calls it to save the old mode's time before the
     * mode changes.
     */
    public void pauseTimer() {
        L.d(L.LOGTAG, "BaseActivity.pauseTimer()");
        if ( !puzzleView.checkIsSolved() ) {
            Puzzle.getContext().setTime(SystemClock.elapsedRealtime() - mTimerView.getBase());
            PuzzlePreferenceManager.storePreferences(self);
        }
        mTimerView.stop();
    }

    /**
     * Saves the current time through stopTimer, then zeroes it so startTimer places the base at
     * now and the clock starts from 0:00 unless the board is already solved.
     */
    public void restartTimer(){
        L.d(L.LOGTAG, "BaseActivity.restartTimer()");
        stopTimer();
        Puzzle.getContext().setTime(0);
        startTimer();
    }

    /**
     * Takes the 0-based index of the level to show and stores it as the 1-based level. Passing the
     * current level moves on one and passing current minus two moves back one. Also resets the
     * move and hint counters, shuffles or keeps the board, and restarts the clock.
     */
    public void doChangeLevel(int level) {
    	L.d("doChangeLevel ++++++++++++++++++++++++++++++++++++++");

        // Past the last image the index is pulled back by one and the promo dialog is shown; with
        // 20 images, level 20 gives index 20, pulled to 19, so the level stays 20.
        if(level >=PuzzleView.imageArray.length)
        {
        	level--;
        	Utils.showToastShort(this, R.string.text_last_level);

        	DialogUtils.showPromoMoreDialog(self, SinContext.getContext().getJsonConfig());
        }
        // Indexes below zero clamp to the first level, so moving back from level 1 (index -1)
        // stays on level 1.
        if(level <= 0)
        	level = 0;

        Puzzle.getContext().setLevel(level+1);
        Puzzle.getContext().setCurrentClickCount(0);
        Puzzle.getContext().setHintTries(0);
        Puzzle.getContext().isFinished = false;

        setLevelToTitle(Puzzle.getContext().getLevel());

        PuzzlePreferenceManager.storePreferences(this);
        // When isNewImage is false the shuffle is skipped this once and the flag is set, so the
        // next level change shuffles again.
        if(PuzzleView.isNewImage){
            PuzzleView.shuffle();
        }
        else{
            PuzzleView.isNewImage = true;
        }
        menuPreviewBtnView.setImageResource(R.drawable.btn_hint_on);

        SoundUtils.getInstance().soundPoolPlay(self, R.raw.level_up);

        restartTimer();

        puzzleView.init();
        puzzleView.invalidate();

        // The tracked page name combines the mode and the new level, e.g. the mode name followed
        // by _5 on level 5.
        SinContext.trackPageView("canvas_"+PuzzlePreferenceManager.gameMode+"_"+Puzzle.getContext().getLevel());
    }
    
	/**
	 * Starts over at level 1 with a 3 x 3 grid. It resets the score items and counters, shuffles
	 * and rebuilds the board, and restarts the clock from zero.
	 */
	public void doNewGame(){
        SoundUtils.getInstance().soundPoolPlay(self, R.raw.start);

        L.d("doNewGame ++++++++++++++++++++++++++++++++++++++");

        if ( puzzleView.checkIsSolved() ) {
    		// A solved board was showing the end-of-level controls, so the normal flipper children
    		// come back first.
    		bringAdToFront();
        }
        if ( !currentActiveView.equals(ActiveView.PUZZLE) ) {
    		showMainView();
    	}

        // Reset counters
        PuzzlePreferenceManager.resetScoreItems(self);

        Puzzle.getContext().isFinished = false;
        Puzzle.getContext().setLevel(1);
        // GRID is set before shuffle and init so the new board uses it; currentScore also reads
        // it, giving a base of 600 on this grid.
        PuzzleView.GRID = 3;
        Puzzle.getContext().setCurrentClickCount(0);
        Puzzle.getContext().setHintTries(0);
        setLevelToTitle(Puzzle.getContext().getLevel());

        L.d("From INIT ++++++++++++++++++++++++++++++++++++++");

        PuzzleView.shuffle();
        menuPreviewBtnView.setImageResource(R.drawable.btn_hint_on);

        puzzleView.init();

        puzzleView.invalidate();

        restartTimer();

        trackEvent("clicks", "newGame", "menuButton");
    }

    /**
     * Shows child 0 of both the menu and the bottom flipper; the touch listener and
     * showLevelEndButtons move them to later children when a level is solved.
     */
    void bringAdToFront() {
        try {

        	viewFlipperMenu.setDisplayedChild(0);
        	viewFlipperBottom.setDisplayedChild(0);
        }catch(Exception e)
        {
        	e.printStackTrace();
        }
    }

    @Override
    protected void prepareMenu(Menu menu) {
        super.prepareMenu(menu);

        menu.add(Menu.NONE, MENU_RESHUFFLE, Menu.NONE, getResources().getString(R.string.menu_reshuffle)).setIcon(R.drawable.ic_menu_shuffle);
        menu.add(Menu.NONE, MENU_NEW_GAME, Menu.NONE, getResources().getString(R.string.btn_choose_level)).setIcon(R.drawable.ic_puzzle);
        menu.add(Menu.NONE, MENU_MORE, Menu.NONE, getResources().getString(R.string.menu_getMore)).setIcon(R.drawable.ic_menu_search);
        menu.add(Menu.NONE, MENU_SCORE, Menu.NONE, getResources().getString(R.string.lbl_score_board)).setIcon(R.drawable.ic_menu_score);
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, getResources().getString(R.string.menu_settings)).setIcon(R.drawable.settings);
    }

    @Override
    public void soundClickPositive(){
        SoundUtils.getInstance().soundPoolPlay(self, R.raw.click_plus);
    }

    @Override
    public void soundClickNegative(){
        SoundUtils.getInstance().soundPoolPlay(self, R.raw.click_minus);
    }

    @Override
    public void soundMenuOpen(){
        SoundUtils.getInstance().soundPoolPlay(self, R.raw.drop_menu);
    }

    @Override
    public void soundMenuClick(){
        SoundUtils.getInstance().soundPoolPlay(self, R.raw.blip);
    }

    /**
     * Every item plays the click sound first, even ones handed on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled;

        soundMenuClick();

        switch(item.getItemId())
        {
            case MENU_SKIP:

            	if ( puzzleView.checkIsSolved() ) {
            		bringAdToFront();
            	}

            	// The 1-based current level used as a 0-based index means the next level, e.g.
            	// level 4 gives doChangeLevel(4) and level 5.
            	doChangeLevel(Puzzle.getContext().getLevel());

                SinContext.trackEvent("clicks", "next_level", "menu", 1);

                handled = true;
                break;
            case MENU_PREVIOUS:
                if ( puzzleView.checkIsSolved() ) {
            		bringAdToFront();
            	}

            	// Current level minus two is the previous level's index, e.g. level 4 gives index
            	// 2 and level 3.
            	doChangeLevel(Puzzle.getContext().getLevel()-2);

            	SinContext.trackEvent("clicks", "previous_level", "menu", 1);

            	handled = true;
            	break;
            case MENU_RESHUFFLE:

            	if ( puzzleView.checkIsSolved() ) {
            		bringAdToFront();
            	}

            	reshuffle();

                handled = true;
                break;
            case MENU_HINT:
                SinPreferenceManager.hintOn = !SinPreferenceManager.hintOn;
                SinPreferenceManager.storePreferences(self);

                puzzleView.invalidate();

                handled = true;
                break;
            case MENU_QUIT:
            	showDialog(DIALOG_QUIT);
            	handled = true;
            	break;
            case MENU_MORE:

            	// The promo URL carries this app's short name, type and package as query
            	// parameters.
            	String appUrl = SinContext.appsUrl+"?app_short_name="+this.appId+"&app_type="+this.appType+"&app_package="+this.getPackageName();
            	NetUtils.openUrl(self, appUrl);
                Utils.sendRemoteMessageAsync(self, "menu_more");

                SinContext.trackEvent("clicks", "promo_menu_more", "menu_more", 1);

                handled = true;
                break;
            case MENU_ABOUT:
            	openAboutDialog();

            	handled = true;
                break;
            case MENU_SETTINGS:
                
                settingsDialog();


                handled = true;
                break;
            case MENU_SET_WALLPAPER:
                // The level is 1-based, hence the minus one; the bitmap is recycled once it has
                // been handed to the wallpaper call.
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), PuzzleView.imageArray[Puzzle.getContext().getLevel()-1]);
                Utils.setAsWallPaper(this, bitmap);
                bitmap.recycle();
                handled = true;
                break;
            case MENU_NEW_GAME:
            	finish();
            	openLevelChooser();
            	
            	handled = true;
                break;
            case MENU_SCORE:
            	showScoreView();

            	handled = true;
            	break;
	        default:
	            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean toReturn = false;
		if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            if ( currentActiveView.equals(ActiveView.PUZZLE) ) {
                PuzzlePreferenceManager.storeGlobalPreferences(self);
                Intent mainIntent = new Intent(this, MainMenuActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);
                finish();
                toReturn = super.onKeyDown(keyCode, event);
            } else {
            	showMainView();
                Intent mainIntent = new Intent(this, MainMenuActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);
            	finish();
            	toReturn = super.onKeyDown(keyCode, event);
            }

        } else {
        	toReturn = super.onKeyDown(keyCode, event);
        }
		return toReturn;

	}

    /**
     * Unlike flipToPuzzleView this also starts the clock, so it suits returning from a page during
     * which time was stopped.
     */
    public void showMainView() {
    	viewFlipper.setDisplayedChild(VIEW_PUZZLE_INDEX);
	    currentActiveView = ActiveView.PUZZLE;
	    startTimer();
    }

    /**
     * Android caches each dialog by id after its first build; the splash, mode and profile
     * handlers call removeDialog or are rebuilt on the next showDialog, so later shows read the
     * current mode and profile.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	switch(id) {
    	case DIALOG_SPLASH_CONTINUE:
    		String []dialog_splash1 = null;

    		// getting first line of the dialog
            if(PuzzlePreferenceManager.gameMode.equals(GameMode.CONTEST) )
            {
            	dialog_splash1 = getResources().getStringArray(R.array.dialog_splash1);
            }
            else
            {
            	dialog_splash1 = getResources().getStringArray(R.array.dialog_splash1_contest);
            }
            // The mode's display name and the word Mode are appended to the first entry of the
            // chosen text array.
            dialog_splash1[0] = dialog_splash1[0] + " " + PuzzlePreferenceManager.gameModeToString(PuzzlePreferenceManager.gameMode)+" Mode";

           AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon)
                .setTitle(R.string.app_name)
                .setView(gameModeDialogContinue);
            builder.setPositiveButton( getString(R.string.btn_play), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {                	
                    flipToPuzzleView();
                	// Posting the profile dialog lets this click callback finish and the splash
                	// dialog close before the new one opens.
                	if(tempGameMode.equals(PuzzlePreferenceManager.GameMode.CONTEST) && PuzzlePreferenceManager.currentProfile.equals("Default"))
                	{
                		handler.post(new Runnable() {
                            @Override
                            public void run() {
                            	showDialog(DIALOG_CREATE_PROFILE);
                            }
                        });
                	}else{
                		switchGameMode(tempGameMode);
            		}
	                // Removing the cached dialog makes the next showDialog with this id build it
	                // again with the current mode text.
	                removeDialog(DIALOG_SPLASH_CONTINUE);
                }
            });

            dialog = builder.setCancelable(false).create();

    		break;
    	case DIALOG_SPLASH_START:
           builder = new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon)
                .setTitle(R.string.app_name)
                .setView(gameModeDialog);
            builder.setPositiveButton( getString(R.string.btn_play), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                	flipToPuzzleView();
                	if(tempGameMode.equals(PuzzlePreferenceManager.GameMode.CONTEST) && PuzzlePreferenceManager.currentProfile.equals("Default"))
                	{
                		handler.post(new Runnable() {
                            @Override
                            public void run() {
                            	showDialog(DIALOG_CREATE_PROFILE);
                            }
                        });
                	}else{
                		switchGameMode(tempGameMode);
                	}
	            	removeDialog(DIALOG_SPLASH_START);
                }
            });

            dialog = builder.setCancelable(false).create();
    		break;
    	case DIALOG_SET_WALLPAPER:

            dialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.btn_set_wallpaper)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        soundClickPositive();

                        // The level is 1-based, so the current board image is imageArray[level -
                        // 1]; it is recycled after use.
                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), PuzzleView.imageArray[Puzzle.getContext().getLevel()-1]);
                        Utils.setAsWallPaper(self, bitmap);
                        bitmap.recycle();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        soundClickNegative();
                        dialog.dismiss();

                    }
                })
                .create();
                break;

    	case DIALOG_SYNCHRONIZE_SCORE:
    		dialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.ic_menu_submit)
            .setTitle(R.string.lbl_synch)
            .setMessage(R.string.lbl_submit_all_scores)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    // Only the confirm button starts the score synchronisation; cancel just closes
                    // the dialog.
                    ScoreContestManager.synchronizeScores(self);
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    dialog.dismiss();

                }
            }).create();
    		break;
    	case DIALOG_CHOOSE_MODE:

    		/* Create radio button for chooser mode*/

    		dialog = new AlertDialog.Builder(self)
    		.setIcon(R.drawable.icon)
    		.setTitle(getString(R.string.lbl_profile_settings))
    		.setSingleChoiceItems(R.array.dialog_select_game_mode, PuzzlePreferenceManager.gameMode.equals(PuzzlePreferenceManager.GameMode.KID)?0:PuzzlePreferenceManager.gameMode.equals(PuzzlePreferenceManager.GameMode.NORMAL)?1:2 , new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                	// RADIO0: KID_MODE   RADIO1:NORMAL_MODE
                	soundMenuClick();

                	switch (whichButton) {
						case 0:
							switchGameMode(PuzzlePreferenceManager.GameMode.KID);
							break;						
						case 1:
							switchGameMode(PuzzlePreferenceManager.GameMode.NORMAL);
							break;
						case 2:
						{
							L.d("Dialog choose mode: contest choosen, currentProfile:", PuzzlePreferenceManager.currentProfile);

							// Contest mode needs a named profile, so under "Default" the profile
							// creation dialog opens and the mode switch happens from its OK
							// button.
							if(PuzzlePreferenceManager.currentProfile.equals("Default"))
							{
								handler.post(new Runnable() {
		                            @Override
		                            public void run() {
		                            	showDialog(DIALOG_CREATE_PROFILE);
		                            }
		                        });
							}
							else{
								switchGameMode(PuzzlePreferenceManager.GameMode.CONTEST);
							}
							break;
						}
					}

                	// Choosing any item closes the dialog at once and returns to the puzzle page.
                	removeDialog(DIALOG_CHOOSE_MODE);
                	showMainView();
                }
            })
    		.setPositiveButton(R.string.btn_new_game, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Starts a new game in the mode already active, since only tapping an item
                	// switches the mode.
                	doNewGame();
                	removeDialog(DIALOG_CHOOSE_MODE);
                	showMainView();
                }
            })
    		.create();
    		break;
    	case DIALOG_CREATE_PROFILE:

    		LinearLayout createProfileView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_profile_create, null);

			final EditText textEntryView = (EditText)createProfileView.findViewById(R.id.profilecreate_username_edit);

    		// The name field is prefilled with the user name held by the app context.
    		textEntryView.setText(SinContext.getContext().getUserName());
    		dialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.icon)
            .setView(createProfileView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    // The name is trimmed, so blanks alone count as empty; then a toast shows and
                    // the non-cancelable dialog reopens after one second.
                    String newProfile = textEntryView.getText().toString().trim();
                    if(newProfile==null || newProfile.trim().length()<=0 )
                    {
                    	Utils.showToastShort(self, R.string.msg_empty_profile_name);
                    	handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                L.d("CreateProfile name is empty start again");
                            	showDialog(DIALOG_CREATE_PROFILE);
                            }
                        }, 1000);
                    }
                    else{
                    	// The mode switches to contest before the new profile name is saved into
                    	// both the puzzle and the app preferences.
                    	switchGameMode(PuzzlePreferenceManager.GameMode.CONTEST);
                		PuzzlePreferenceManager.currentProfile = newProfile;
                        PuzzlePreferenceManager.storeGlobalPreferences(self);

                        SinPreferenceManager.accountName = newProfile;
                        SinPreferenceManager.storePreferences(self);

                    }
                }
            })
            .setCancelable(false)
            .create();
    		break;

    	default:
    		dialog = super.onCreateDialog(id);
    	}
        return dialog;
    }

    protected void showSynchDialog() {
    	showDialog(DIALOG_SYNCHRONIZE_SCORE);

    }

    protected void startSplash() {
        // The fresh-install and update flags are cleared and stored once, so later creates skip
        // this branch.
        if ( SinPreferenceManager.freshInstall  ) {
            SinPreferenceManager.freshInstall = false;
            SinPreferenceManager.updateInstall = false;

            SinPreferenceManager.storePreferences(this);
        }
    }

	/**
	 * Changes only the page and the active-view field; the clock is left as it is.
	 */
	public void flipToPuzzleView() {
		viewFlipper.setDisplayedChild(VIEW_PUZZLE_INDEX);
		currentActiveView = ActiveView.PUZZLE;
	}

	/**
	 * Contest mode has its own score page; both branches mark the active view as SCORE.
	 */
	public void flipToScoreView() {
		if ( PuzzlePreferenceManager.gameMode.equals(GameMode.CONTEST) ) {
			viewFlipper.setDisplayedChild(VIEW_SCORE_CONTEST_INDEX);
		} else {
			viewFlipper.setDisplayedChild(VIEW_SCORE_INDEX);
		}
        currentActiveView = ActiveView.SCORE;
	}


	/**
	 * Starts new activity for score preview
	 */
	void showScoreView() {

    	stopTimer();
        Utils.vibrate(self, 18);
    	soundMenuClick();
    	
    	// prepare intent
    	Intent mainIntent = new Intent(self, ScoreActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
        finish();
        
        
	    currentActiveView = ActiveView.SCORE;
	}

    /**
     * Order matters here: the timer is paused and preferences stored while gameMode still holds
     * the old mode, then the new mode is set and its profile preferences loaded. The board is
     * rebuilt, the clock restarted, and the end-of-level controls and hint icon set to the loaded
     * state.
     */
    void switchGameMode(GameMode mode){

        pauseTimer();
        if ( !currentActiveView.equals(ActiveView.PUZZLE) )
        {
            showMainView();
        }
        SoundUtils.getInstance().soundPoolPlay(self, R.raw.level_up);
        PuzzlePreferenceManager.storePreferences(this);
        PuzzlePreferenceManager.gameMode = mode;
        L.d("Game mode changed to - ", PuzzlePreferenceManager.gameMode, " reloading...");

        PuzzlePreferenceManager.storeGlobalPreferences(self);
        PuzzlePreferenceManager.loadProfilePreferences(self, highScoreDBService);

        puzzleView.init();
        startTimer();

        puzzleView.invalidate();
        setLevelToTitle(Puzzle.getContext().getLevel());

        // A board loaded already solved shows the end-of-level controls at once; otherwise both
        // flippers go back to their first child.
        if ( puzzleView.checkIsSolved() ) {
		      showLevelEndButtons();
        	viewFlipperMenu.setDisplayedChild(1);
		    } else {
        	bringAdToFront();
        }

        if( Puzzle.getContext().getHintTries() >= 3 ) {
            menuPreviewBtnView.setImageResource(R.drawable.btn_hint_off);
        } else {
            menuPreviewBtnView.setImageResource(R.drawable.btn_hint_on);
        }
    }


	/**
	 * Wires the four end-of-level buttons: start over and replay reshuffle the same level, next
	 * level advances only when solved, and more games opens the promo page. The bottom flipper is
	 * then moved to its end-of-level child.
	 */
	private void showLevelEndButtons() {


	    setLevelToTitle(Puzzle.getContext().getLevel());

		Button buttonStartOver = (Button) findViewById(R.id.button_start_over);
	    NewGameListener newGameListener = new NewGameListener();
	    buttonStartOver.setOnClickListener(new OnClickListener(){
	    	@Override
			public void onClick(View v) {
	    		reshuffle();
	    		bringAdToFront();
	    	}
	    });

		Button buttonMoreGames = (Button) findViewById(R.id.button_more_pgs_view);
		NextGameListener nextGameListener = new NextGameListener();
	    buttonMoreGames.setOnClickListener(nextGameListener);


	    Button buttonNextLevel = (Button) findViewById(R.id.button_next_level);
	    ChangeLevelListener changeLevelListener = new ChangeLevelListener();
	    buttonNextLevel.setOnClickListener(changeLevelListener);

	    Button buttonReplay = (Button) findViewById(R.id.button_replay);
	    buttonReplay.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				reshuffle();
				bringAdToFront();
	    	}
	    });

	    /* Default buttons
	     */
	    ImageView view = (ImageView) findViewById(R.id.button_wallpaper_view);
        ImageView view1 = (ImageView) findViewById(R.id.button_score_view);

        // The last level shows bottom child 2 and every other level shows child 1.
        if ( Puzzle.getContext().getLevel() == PuzzleView.MAX_LEVEL ) {
        	viewFlipperBottom.setDisplayedChild(2);
        } else {
        	viewFlipperBottom.setDisplayedChild(1);
        }


	    mainLayout.invalidate();

	}

	/**
	 * Shows the about screen
	 */
	private void openAboutDialog() {

		// A neutral Close button cancels the dialog; it is built and shown each time rather than
		// cached by id.
		AlertDialog.Builder alert = new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.app_name))
		.setMessage(getResources().getString(R.string.description))
	    .setNeutralButton(getResources().getString(R.string.btn_close), new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
	    });

		Dialog alertDialog = alert.create();
		alertDialog.show();
	}
	
	/** The child of each of the five parts as the layout first held them; set by arrangeLayout. */
	private View[] originalChild;

	/**
	 * Rearranges the first child of the five part containers. sequence[i] is the 1-based number of
	 * the original part whose child moves into part i+1. {1,2,3,4,5} keeps the layout and
	 * {5,4,3,2,1} reverses it. Every part must hold a child. A sequence that is no permutation of
	 * 1..5 (a value outside it, or a repeated one) leaves the layout as it is.
	 */
	protected void arrangeLayout(int[] sequence){
	
	// A sorted copy is compared with 1..5, so a sequence such as {1,1,3,4,5} or {0,2,3,4,5}
	// returns before any view is touched.
	int[] sorted = sequence.clone();
	Arrays.sort(sorted);
	if (!Arrays.equals(sorted, new int[] {1, 2, 3, 4, 5})) return;
	
	ViewGroup[] part = {
	(ViewGroup) findViewById(R.id.part_1), 
	(ViewGroup) findViewById(R.id.part_2), 
	(ViewGroup) findViewById(R.id.part_3), 
	(ViewGroup) findViewById(R.id.part_4),
	(ViewGroup) findViewById(R.id.part_5) 
	};
	
	// The children are captured once, before the first removeAllViews, so that sequence always
	// names the parts of the original layout, whatever order an earlier call left.
	if (originalChild == null) originalChild = new View[] {
			part[0].getChildAt(0),
			part[1].getChildAt(0),
			part[2].getChildAt(0),
			part[3].getChildAt(0),
			part[4].getChildAt(0)
			};
	View [] child = originalChild;
	
	 // All five parts are emptied before any child is added back, because a view that still has a
	 // parent cannot be added to another one.
	 for(int i=0;i<part.length;i++) {
		 part[i].removeAllViews();
	  }
	 
		// The 1-based part number becomes an array index here; with {2,1,3,4,5} part 1 gets the
		// original child of part 2 and part 2 gets the original child of part 1.
		part[0].addView(child[sequence[0]-1]);
		part[1].addView(child[sequence[1]-1]);
		part[2].addView(child[sequence[2]-1]);
		part[3].addView(child[sequence[3]-1]);
		part[4].addView(child[sequence[4]-1]);
		System.out.println("point7");
	}
	
	/**
	 * Shuffles the board again.
	 */
	public void reshuffle() {
		// Keeps the current level but resets the move and hint counters, reshuffles, rebuilds the
		// board and restarts the clock from zero.
		L.d(L.LOGTAG, "reshuffle+++++++++++++++++++++++");

        Puzzle.getContext().isFinished = false;

        Puzzle.getContext().setCurrentClickCount(0);
        Puzzle.getContext().setHintTries(0);
        setLevelToTitle(Puzzle.getContext().getLevel());
        menuPreviewBtnView.setImageResource(R.drawable.btn_hint_on);

        L.d(L.LOGTAG, "From INIT ++++++++++++++++++++++++++++++++++++++");
        PuzzleView.shuffle();
        puzzleView.init();
        restartTimer();

        puzzleView.invalidate();
    }

    /************************************* Inner Classes ********************************************/

    private class NextGameListener implements OnClickListener {

        @Override
        public void onClick(View v) {
        	L.d("onClick NextGame - in side - ", ((Button)v).getText());
        	// Builds the promo page address with this app's short name, type and package plus a
        	// referrer naming the app and the end-of-puzzle campaign, then opens it.
        	StringBuilder builder = new StringBuilder();
        	builder.append("http://games.example/?app_short_name=")
            .append(getString(R.string.app_name_short))
            .append("&app_type=")
            .append(getString(R.string.app_type))
            .append("&app_package=")
            .append(getPackageName())
            .append("&promoQuery=com.taldetor.android.puzzle&")
            .append("referrer=from%3D")
            .append(getString(R.string.app_name_short))
            .append("%26campaign%3Dpuzzle_end");

        	NetUtils.openUrl(self, builder.toString());
        }
    }

    private class NewGameListener implements OnClickListener {

        @Override
        public void onClick(View v) {
        	L.d("onClick NewGame - in side - ", ((Button)v).getText());
            doNewGame();
        }
    }

    private class ChangeLevelListener implements OnClickListener {

        @Override
        public void onClick(View v) {
        	L.d("onClick changeLevel - in side - ", ((Button)v).getText());

        	// The button acts only on a solved board; it restores the normal flipper children and
        	// moves to the next level.
        	if(puzzleView.isSolved()) {
	        	bringAdToFront();
	            doChangeLevel(Puzzle.getContext().getLevel());

	            trackEvent("flow", "levelUp", "Next");
        	}

        }
    }

    private class PuzzleOnTouchListener implements OnTouchListener {

        /**
         * Grabs, drags and drops tiles; after a drop checks whether the puzzle is solved
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
        	// Returning false once the board is solved lets touches pass on instead of moving
        	// tiles.
        	boolean toReturn = true;

            if ( puzzleView.isSolved() ) {
            	toReturn = false;
            } else switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    puzzleView.grabTile(event.getX(), event.getY());
                    break;

                case MotionEvent.ACTION_MOVE:
                    puzzleView.dragTile(event.getX(), event.getY());
                    break;

                // A drop ends a move, so the title is refreshed to show the new move count before
                // the solved check.
                case MotionEvent.ACTION_UP:
                    puzzleView.dropTile(event.getX(), event.getY());
                    setLevelToTitle(Puzzle.getContext().getLevel());
                    Utils.vibrate(self, 18);
                    if ( puzzleView.checkIsSolved() ) {
                    	stopTimer();

                    	//check if this result obtained is more than the one already in DB

                    	int currentScore = currentScore();

                    	// The stored high score is read for the current level and mode, using the
                    	// mode's ordinal as its key.
                    	Score score = highScoreDBService.getHighScore(Puzzle.getContext().getLevel(), PuzzlePreferenceManager.gameMode.ordinal());
                    	// The score is only written when it beats the stored one; with a stored
                    	// 450 and a new 495 the row is replaced, while a new 400 leaves it.
                    	if( score.getResult() < currentScore)
                    	{
                    		score = new Score();
                    		score.setAppMode(PuzzlePreferenceManager.gameMode.ordinal());
                    		score.setLevel(Puzzle.getContext().getLevel());
                    		score.setResult(currentScore);
                    		//creating extra info
                    		JSONObject jsonObj = new JSONObject();
                    		try {
                    			// Time is saved in whole seconds and moves as the click count,
                    			// kept as JSON in the score's extra field.
                    			jsonObj.put("time", (SystemClock.elapsedRealtime() - mTimerView.getBase())/1000);
                    			jsonObj.put("moves", Puzzle.getContext().getCurrentClickCount());
                    		} catch (JSONException e) {
                    			e.printStackTrace();
                    		}


                    		score.setExt(jsonObj.toString());
                            try {
                                long rowId = highScoreDBService.addScore(score);
                                // A row id of 0 from the insert falls back to updating the
                                // existing score row.
                                if( rowId == 0)
                                {
                                    highScoreDBService.updateScore(score);
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                    	}

                        // The finishing time is stored now; because the board counts as solved,
                        // later stopTimer and startTimer calls keep this value frozen.
                        Puzzle.getContext().setTime(SystemClock.elapsedRealtime() - mTimerView.getBase());
                        PuzzlePreferenceManager.storePreferences(self);
                                                
                        showLevelEndButtons();

                        Utils.vibrate(self);

                        SoundUtils.getInstance().soundPoolPlay(self, R.raw.level_up);
						// Solving the first contest level under the "Default" profile prompts for
						// a profile name once this touch event is done.
						if(Puzzle.getContext().getLevel() == 1 && PuzzlePreferenceManager.gameMode.equals(PuzzlePreferenceManager.GameMode.CONTEST) && PuzzlePreferenceManager.currentProfile.equals("Default")){
							handler.post(new Runnable() {
		                        @Override
		                        public void run() {
		                        	showDialog(DIALOG_CREATE_PROFILE);
		                        }
							});
                        }

                        // Moves the menu flipper to its end-of-level child; bringAdToFront puts it
                        // back.
                        viewFlipperMenu.setDisplayedChild(1);
                    }

                    break;

                case MotionEvent.ACTION_CANCEL:
                    break;
            }

            return toReturn;
        }
    }

    private class SaveImageListener implements OnClickListener {

        @Override
        public void onClick(View v) {
        	// Logs the button label and opens the save-to-gallery dialog.
        	L.d("onClick SaveImaeg - in side - ", ((Button)v).getText());

            openSaveImageDialog();
        }
    }

    /**
     * Pages the main flipper can show; showMainView and the flip methods keep currentActiveView in
     * step with it.
     */
    enum ActiveView {
    	PUZZLE,
    	SCORE,
        CONTACTS_SHARE
    }

    public class ImageAdapter extends BaseAdapter {
        public ImageAdapter(Context c) {
            mContext = c;
        }

        @Override
        public int getCount() {
            // One item for each level before the current one, so on level 5 it shows four images,
            // imageArray[0] to imageArray[3].
            return Puzzle.getContext().getLevel()-1;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView i = new ImageView(mContext);
            i.setAdjustViewBounds(true);
            i.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            try {
            	// A failing resource lookup is caught and an empty ImageView is returned for that
            	// position.
            	i.setImageResource(PuzzleView.imageArray[position]);
            } catch(Exception e) {
            	e.printStackTrace();
            }
            return i;
        }

        private Context mContext;
    }

	private void setLevelToTitle(int level) {
    	StringBuilder title = new StringBuilder();

        // Only 320 and 400 px wide screens put the app name in the profile text, cut to its first
        // eight characters plus an ellipsis when longer than 25; other widths show a blank.
        int screenW = SinContext.getContext(null).getScreenWidth();
        if( screenW == 320)
        {
            if(appName.length()>25)
                title.append(appName.substring(0,8)+"... ");
            else
                title.append(appName + " ");
            // KID mode adds "(for Kids)"; other modes add a single space.
            title.append((PuzzlePreferenceManager.gameMode.equals(PuzzlePreferenceManager.GameMode.KID))?"(for Kids)":" ");
        }else if( screenW == 400)
        {
            if(appName.length()>25)
                title.append(appName.substring(0,8)+"... ");
            else
                title.append(appName + " ");
            title.append((PuzzlePreferenceManager.gameMode.equals(PuzzlePreferenceManager.GameMode.KID))?"(for Kids)":" ");
        }
        else
        {
            title.append(" ");
            title.append((PuzzlePreferenceManager.gameMode.equals(PuzzlePreferenceManager.GameMode.KID))?"(for Kids)":" ");
        }

        profileTextView.setText(title.toString());

    	int curClickCount = Puzzle.getContext().getCurrentClickCount();
    	// A negative move count is shown as 0.
    	if ( curClickCount < 0 ) curClickCount = 0;

        // For example, level 3 of 20 after 12 moves reads "LEVEL: 3 of 20  |  MOVES: 12 | ".
        titleTextView.setText("LEVEL: " + level + " of " + PuzzleView.MAX_LEVEL + "  |  MOVES: " + curClickCount + " | ");

        mTimerView.invalidate();
    }

    private void sendPuzzleAsEmail(final String sendMode, final String[] emails){

    	// A non-cancelable spinner shows while a background thread copies the image, and the
    	// thread dismisses it when done.
    	final ProgressDialog  dialog = ProgressDialog.show(self, "", getString(R.string.msg_loading), true, false);
        new Thread(){
            public void run(){

            		try{
            			// The raw resource of the current 1-based level is copied into a
            			// timestamped file so the mail app can attach it.
            			InputStream is =  getResources().openRawResource(PuzzleView.imageArray[Puzzle.getContext().getLevel()-1]);

                    	File temp = FileUtils.getFileFromSdCard("PlayGameSite/puzzle/tmp", "puzzle_" + System.currentTimeMillis() + "_" + Puzzle.getContext().getLevel() + ".jpg");
            			Utils.copyInputStream(is, new FileOutputStream(temp));
                    	// The file is also marked for deletion on VM exit; onDestroy clears the
                    	// share folder as well.
                    	temp.deleteOnExit();
                    	// Mail is only sent when the copy can be read; failures are printed and
                    	// the spinner is still dismissed.
                    	if(temp.canRead()) {
                        	L.d("send email: temp:", temp.getAbsolutePath());
                            try {
                                Uri attachmentUri = Uri.parse("file://" +temp.getAbsolutePath());
                                Utils.sendEmailWithAttachment(self,
                                		sendMode,
                                		emails,
                                		getString(R.string.app_name),
                                		getEmailBody(self),
                                		attachmentUri);

                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
            		}catch(IOException e)
            		{
            			e.printStackTrace();
            		}
            	dialog.dismiss();
            }
        }.start();

    }

    /**
     * Applies a layout_map cached by an earlier configuration push. A stored value without exactly
     * five comma-separated entries leaves the identity order, which changes nothing, and so does
     * an entry that does not parse as an integer.
     */
    private void checkLayoutArrangement() {
        
        int [] sequence = {1, 2, 3, 4, 5};
        String layoutMapString = PuzzlePreferenceManager.getGlobalSharedPreferences(this).getString("layout_map", null);
        if(layoutMapString != null){
            L.d("BaseActivity - ", "CachedlayoutMap:", layoutMapString);
            final String[] layoutMapStringArray = layoutMapString.split(",");
            
            if(layoutMapStringArray.length == sequence.length){
                try {
                    for (int j = 0; j < sequence.length; j++) {
                        sequence[j] = Integer.parseInt(layoutMapStringArray[j]);
                    }
                } catch (NumberFormatException e) {
                    return;
                }
            }
            // Called from onCreate on the UI thread, so runOnUiThread runs arrangeLayout at once
            // rather than later.
            runOnUiThread(new Runnable(){
                public void run() {
                    arrangeLayout(sequence);
                }
            });
        }
    
    }
	
	/**
	 * Copies the image of the given 1-based level to a timestamped file in the share folder and
	 * starts the share activity by class name. The file goes in as the intent data, with subject,
	 * body and app keys as extras; any failure is printed and nothing is started.
	 */
	public static void openContacts(final Context context, int level) {
		try {
    	    InputStream is =  context.getResources().openRawResource(PuzzleView.imageArray[level-1]);

        	File temp = FileUtils.getFileFromSdCard("PlayGameSite/" + context.getString(R.string.tmp_dir), "puzzle_" + System.currentTimeMillis() + "_" + Puzzle.getContext().getLevel() + ".jpg");
			Utils.copyInputStream(is, new FileOutputStream(temp));
        	temp.deleteOnExit();            	
        	// Launch package share
        	{
                Intent intent = new Intent();
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setClassName(context.getPackageName(), "com.taldetor.android.ui.share.SaveExportActivity");
                intent.setData(Uri.parse("file://" + temp.getAbsolutePath()));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.putExtra("subject",context.getString(R.string.app_name));
                intent.putExtra("body",getEmailBody(context));
                intent.putExtra("orientation", 1);
                intent.putExtra("v",5);
                intent.putExtra("fbAppId", context.getString(R.string.facebook_app_id));
                intent.putExtra("fbAppName",context.getString(R.string.app_name));
                intent.putExtra("fApiKey", context.getString(R.string.flickr_app_key));
                intent.putExtra("fApiSecret", context.getString(R.string.flickr_app_secret));
                intent.putExtra("appGalleryName", context.getString(R.string.gallery_name));

                intent.putExtra("showContactIcon", true);
                intent.putExtra("subFolderName", context.getString(R.string.image_dir));
                
                context.startActivity(intent);
            }
			
		} catch(Exception e){
			e.printStackTrace();
		}
    }
	
	public static String getEmailBody(Context context) {
    	// Builds a tracking link carrying the social type, app short name, the fromEmail channel
    	// and the URL-encoded package name as redirect target.
    	StringBuilder stringBuilder = new StringBuilder("http://stats.example/logstat.php?act_own=32&socialType=");
    	stringBuilder.append(context.getString(R.string.socialType))
        .append("&appId=")
        .append(context.getString(R.string.app_name_short))
        .append("&channel=")
        .append("fromEmail")
        .append("&redirectTo=")
        .append(URLEncoder.encode(context.getPackageName()));

        String logUrl =  stringBuilder.toString();
        // The link is substituted into the msg_email_text format string, looked up by name at run
        // time.
        return String.format(context.getResources().getString(ResManager.getResStringId(context, "msg_email_text")), logUrl);
    }
	
	/**
	 * Opens dialog for saving the image to standard gallery
	 */
	public void openSaveImageDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.save))
	    .setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int whichButton) {

	    		soundClickNegative();
				dialog.cancel();

			}
	    })
	    .setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {

	    	public void onClick(DialogInterface dialog, int whichButton) {

	    		// Saving needs mounted external storage; otherwise the negative sound and a
	    		// no-SD-card toast are given and nothing is saved.
	    		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    soundClickPositive();


	    			L.d("SDcard installed");
	    			Utils.saveImageToGallery(PuzzleView.imageArray[Puzzle.getContext().getLevel()-1], self);
	    		} else {
                    soundClickNegative();
	    			L.d("No SDcard installed");
	    			Utils.showToastShort(self, R.string.text_no_sdcard);
	    		}


	    	}
	    });

		Dialog alertDialog = alert.create();
		alertDialog.show();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onSinConfigurationChange(JSONObject jsonConfig) {
		super.onSinConfigurationChange(jsonConfig);

		try {
            L.d("PuzzleBaseActivity.onSinConfigurationChange() - config:", jsonConfig);
			// A configuration without categories returns at once; when several categories are
			// named puzzle, the last one's items are used.
			JSONArray categoriesArray = jsonConfig.optJSONArray("categories");
            JSONArray itemsArray = null;
            if(categoriesArray != null){
                for (int i = 0; i < jsonConfig.getJSONArray("categories").length(); i++) {
                    String categoryName = categoriesArray.getJSONObject(i).getString("category");
                    if(categoryName.equals("puzzle")){
                        itemsArray = categoriesArray.getJSONObject(i).getJSONArray("categoryItems");
                    }
                }
            } else {
                return;
            }

            if(itemsArray != null)
            for (int i = 0; i < itemsArray.length(); i++) {
                JSONObject jsonItem = itemsArray.getJSONObject(i);
                String itemUri = jsonItem.getString("itemUri");
                // Only an item whose itemUri equals this app's short name is used; it re-prepares
                // the ads with that item's settings.
                if (itemUri.equals(getResources().getString(R.string.app_name_short))) {
                    TaldetorAdManager.prepare(taldetorAdView, AdProviderPolicy.TALDETOR, jsonItem, handler);
                    
                    // Preset order used when the pushed map does not have exactly five entries.
                    int [] sequence = {5, 4, 3, 2, 1};
                    
                 //change layout arrangement
                  if(jsonItem.has("layout_map"))
                  {
                                          
                      String layoutMapString = jsonItem.getString("layout_map");
                  
                      SharedPreferences prefs = PuzzlePreferenceManager.getGlobalSharedPreferences(this);
                      // "reset" only deletes the cached map, so the current arrangement stays
                      // until the next create finds no map. Any other value is stored and applied
                      // only when it differs from the cached one, which onCreate has already
                      // applied.
                      if(layoutMapString.equals("reset"))
                      {
                          prefs.edit().remove("layout_map").commit();
                      }else if(prefs.getString("layout_map", null)==null|| !prefs.getString("layout_map", "z").equals(layoutMapString))
                      {
                          L.d("BaseActivity - ", "layoutMap:", layoutMapString);
                          
                          prefs.edit().putString("layout_map", layoutMapString).commit();                
                          
                          final String[] layoutMapStringArray = layoutMapString.split(",");
                          
                          // Only a map of exactly five entries overwrites the preset order above.
                          if(layoutMapStringArray.length == sequence.length){
                              for (int j = 0; j < sequence.length; j++) {
                                  sequence[j] = Integer.parseInt(layoutMapStringArray[j]);
                              }
                          }
                          // Configuration changes may arrive off the UI thread, so the views are
                          // rearranged through runOnUiThread.
                          runOnUiThread(new Runnable(){
                           public void run() {
                               arrangeLayout(sequence);
                           }
                        });
                      }
                  }

                }
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	 private void settingsDialog() {

		   AlertDialog.Builder builder = new AlertDialog.Builder(this);
		   builder.setCancelable(true);
	       builder.setTitle("Settings");

	       LayoutInflater inflater = LayoutInflater.from(this);
	       dialogLayout = (RelativeLayout) inflater.inflate(R.layout.settings_dialog, null);

	       lineWidth = (SeekBar) dialogLayout.findViewById(R.id.thiknessId);
	       // The seek bar starts at the board's current hint line width, truncated to an int.
	       lineWidth.setProgress((int)puzzleView.getHintLinesWidth());

	       if (SinPreferenceManager.hintOn) {
	    		((CheckBox) dialogLayout.findViewById(R.id.checkbox_hint)).setChecked(true);
	    	} else {
	    		((CheckBox) dialogLayout.findViewById(R.id.checkbox_hint)).setChecked(false);
	    	}

	    	if (SinPreferenceManager.soundOn) {
	    		((CheckBox) dialogLayout.findViewById(R.id.checkbox_sound)).setChecked(true);
	    	} else {
	    		((CheckBox) dialogLayout.findViewById(R.id.checkbox_sound)).setChecked(false);
	    	}

	    	// The radio button matching the current hint colour is checked; a colour other than
	    	// white, red or black leaves none checked.
	    	if (puzzleView.getHintLinesColor() == Color.WHITE) {
	    		((RadioButton) dialogLayout.findViewById(R.id.radio_button_white)).setChecked(true);
	    	}
	    	if (puzzleView.getHintLinesColor() == Color.RED) {
	    		((RadioButton) dialogLayout.findViewById(R.id.radio_button_red)).setChecked(true);
	    	}
	    	if (puzzleView.getHintLinesColor() == Color.BLACK) {
	    		((RadioButton) dialogLayout.findViewById(R.id.radio_button_black)).setChecked(true);
	    	}

	       builder.setView(dialogLayout);
	       builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

	    	   @Override
	    	   public void onClick(DialogInterface dialog, int which) {
	    		   // Nothing changes until OK; then width, hint and sound flags, and colour are
	    		   // applied and redrawn in turn.
	    		   puzzleView.setHintLinesWidth(lineWidth.getProgress());
	    		   puzzleView.invalidate();
	    		   if(((CheckBox) dialogLayout.findViewById(R.id.checkbox_hint)).isChecked()) {
	    			   SinPreferenceManager.hintOn = true;
	    			   SinPreferenceManager.storePreferences(self);
	    			   puzzleView.invalidate();
	    		   } else {
	    			   SinPreferenceManager.hintOn = false;
	    			   SinPreferenceManager.storePreferences(self);
	    			   puzzleView.invalidate();
	    		   }

	    		   if(((CheckBox) dialogLayout.findViewById(R.id.checkbox_sound)).isChecked()) {
	    			   soundMenuClick();
	    			   Utils.vibrate(self, 18);
	    			   SinPreferenceManager.soundOn  = true;
	    			   SinPreferenceManager.storePreferences(self);
	    			   final ImageView soundBtnView = (ImageView) findViewById(R.id.button_sound_view);
	    		        soundBtnView.setImageResource(R.drawable.but_sound_on);
	    		   } else {
	    			   Utils.vibrate(self, 18);
	    			   soundMenuClick();
	    			   SinPreferenceManager.soundOn = false;
	    			   SinPreferenceManager.storePreferences(self);
	    			   final ImageView soundBtnView = (ImageView) findViewById(R.id.button_sound_view);
	    		       soundBtnView.setImageResource(R.drawable.but_sound_off);
	    		   }

	    		   // When no colour button is checked, the board keeps its current colour.
	    		   if(((RadioButton) dialogLayout.findViewById(R.id.radio_button_white)).isChecked()) {
	    			   puzzleView.setHintLinesColor(Color.WHITE);
	    			   puzzleView.invalidate();
	    		   }
	    		   if(((RadioButton) dialogLayout.findViewById(R.id.radio_button_black)).isChecked()) {
	    			   puzzleView.setHintLinesColor(Color.BLACK);
	    			   puzzleView.invalidate();
	    		   }
	    		   if(((RadioButton) dialogLayout.findViewById(R.id.radio_button_red)).isChecked()) {
	    			   puzzleView.setHintLinesColor(Color.RED);
	    			   puzzleView.invalidate();
	    		   }

	    		   // Width and colour are saved to the gameSettings preferences so a later screen
	    		   // can restore them.
	    		   SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
	    		   SharedPreferences.Editor editor = settings.edit();
	    		   editor.putInt("HintLineWidth", lineWidth.getProgress());
	    		   editor.putInt("HintLineColor", puzzleView.getHintLinesColor());

	    		   editor.commit();

	    	   }
	       });
	       builder.show();
	    }

	private void openLevelChooser()
	{
		AchievementsActivity.fromClass = PuzzleActivity.class;
		// The chooser receives this screen's class and the current level as a 0-based index
		// through its static fields before it starts.
		AchievementsActivity.currentLevel = Puzzle.getContext().getLevel()-1;
		PuzzlePreferenceManager.storeGlobalPreferences(self);

    	Intent mainIntent = new Intent(self, AchievementsActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
        finish();
	}

	private void showContinueDialog() {
        // Choose Level opens showLevelChooseDialog, and Continue just closes this dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setMessage(R.string.msg_continue_or_choose_level);
        builder.setPositiveButton("Choose Level", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                showLevelChooseDialog();
            }
        });
        builder.setNegativeButton("Continue", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

	/**
	 * Score is 200 times the grid size, minus three per move, minus whole seconds elapsed. On a 3
	 * x 3 grid with 20 moves in 45 s that is 600 - 60 - 45 = 495. Nothing clamps it, so a long or
	 * slow solve goes negative.
	 */
	private int currentScore() {

		int score = 0;
		int gridScore = 200;
		int permutationsScore = (gridScore*PuzzleView.GRID);
		int clickBonus = 3 * Puzzle.getContext().getCurrentClickCount();
        long MILLISECONDS = 1000;
		long timeBonus = SystemClock.elapsedRealtime() - mTimerView.getBase();
		timeBonus = timeBonus / MILLISECONDS;
		score = (int)(permutationsScore - clickBonus - timeBonus);
		return score;
	}
	private void showLevelChooseDialog() {

	}


}
