package com.taldetor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import com.taldetor.android.puzzle.PuzzleActivity;
import com.taldetor.android.puzzle.ViewHelper;

import org.json.JSONObject;

/**
 * Base of the game's screens. It holds the app's ids and a handler, makes sure the SinContext
 * exists, registers for configuration changes, builds the common menu entries (skip, quit,
 * about, synchronize scores, game mode, play options) and the quit confirmation. The subclass handles the menu choices and plays the sounds.
 */
public abstract class BaseActivity extends Activity {

    private static final int MENU_SKIP = 0;
    private static final int MENU_QUIT = 3;
    private static final int MENU_ABOUT = 5;
    private static final int MENU_SYNCH = 11;
    private static final int MENU_SWITCH_MODE = 12;
    private static final int MENU_PLAY_OPTIONS = 13;

    /**
     * Dialog id of the quit confirmation.
     */
    protected static final int DIALOG_QUIT = 103;

    protected Handler handler = null;

    /** The app's short name (app_name_short), sent to the server as app_short_name. */
    protected String appId = null;

    protected String appType = null;

    protected String appName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();

        appId = getString(R.string.app_name_short);
        appType = getString(R.string.app_type);
        appName = getString(R.string.app_name);

        SinContext.getContext(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        SinContext.getContext().removeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        prepareMenu(menu);
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        soundMenuOpen();
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Without an action bar the menu is a panel that Android keeps after it closes and would not
     * show again; dropping it makes the next opening build it afresh.
     */
    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        invalidateOptionsMenu();
    }

    /**
     * Adds the entries every screen has. Subclasses call this first and add their own.
     */
    protected void prepareMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SKIP, Menu.NONE, getResources().getString(R.string.menu_skip));
        menu.add(Menu.NONE, MENU_QUIT, Menu.NONE, getResources().getString(R.string.menu_quit));
        menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, getResources().getString(R.string.menu_about));
        menu.add(Menu.NONE, MENU_SYNCH, Menu.NONE, getResources().getString(R.string.lbl_synch));
        menu.add(Menu.NONE, MENU_SWITCH_MODE, Menu.NONE, getResources().getString(R.string.lbl_switch_mode));
        menu.add(Menu.NONE, MENU_PLAY_OPTIONS, Menu.NONE, getResources().getString(R.string.ttl_profile_switch));
    }

    /**
     * The subclass hands on the choices it does not handle; synchronize opens showSynchDialog,
     * game mode the game's mode chooser and play options its options dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SYNCH) {
            showSynchDialog();
            return true;
        }
        if (item.getItemId() == MENU_SWITCH_MODE) {
            showDialog(PuzzleActivity.DIALOG_CHOOSE_MODE);
            return true;
        }
        if (item.getItemId() == MENU_PLAY_OPTIONS) {
            ViewHelper.showSwitchProfileDialog((PuzzleActivity) this, handler);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Offers to upload the scores; PuzzleActivity shows its synchronize dialog.
     */
    protected void showSynchDialog() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_QUIT:
            dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon)
                .setTitle(R.string.app_name)
                .setMessage(R.string.menu_quit)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        soundClickPositive();
                        finish();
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
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Called on the main thread with the app's configuration once it has arrived from the server.
     */
    public void onSinConfigurationChange(JSONObject jsonConfig) {
        L.d("BaseActivity.onSinConfigurationChange()");
    }

    public static void trackEvent(String aCategory, String aAction, String aLabel) {
        SinContext.trackEvent(aCategory, aAction, aLabel);
    }

    public static void trackPageView(String aPageUrl) {
        SinContext.trackPageView(aPageUrl);
    }

    public abstract void soundClickPositive();

    public abstract void soundClickNegative();

    public abstract void soundMenuOpen();

    public abstract void soundMenuClick();
}
