/*
 * Wires the game menu buttons and builds the profile and mode dialog for PuzzleActivity in code.
 * The dialog's two checkboxes only record choices; they take effect when Play is pressed, which
 * switches the mode, optionally starts a new game, shows the main view and dismisses the dialog.
 * If the package named by licencePackageName is installed, the context is marked ads free and no
 * remove-ads button appears. Otherwise a button sends a referral request and opens a URL built
 * from SinContext.appsUrl. Separators are full-width ImageViews with divider drawables as
 * backgrounds.
 */
package com.taldetor.android.puzzle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.taldetor.android.L;
import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.net.RequestObserver;
import com.taldetor.android.puzzle.PuzzlePreferenceManager.GameMode;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.Utils;

import org.json.JSONObject;

import java.net.URLEncoder;

public class ViewHelper {
	
	
	/**
	 * The like button vibrates, plays the menu sound and opens contacts with the current level;
	 * the scores button asks the activity to show its score view.
	 */
	public static void initMenuBar(final PuzzleActivity act, Handler handler) {

		Button butLike = (Button) act.findViewById(R.id.button_iLike_view);
		butLike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.vibrate(act, 14);
				act.soundMenuClick();
				PuzzleActivity.openContacts(act, Puzzle.getContext().getLevel());
			}
		});

		Button scoresButton = (Button) act.findViewById(R.id.button_menu_scores_view);
		scoresButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				act.showScoreView();
			}
		});
	}
	
	/**
	 * The dialog is not cancelable, so Play, which dismisses it, is the way out that is wired
	 * here; the other buttons open URLs and leave it open.
	 */
	public static void showSwitchProfileDialog(final PuzzleActivity act, Handler handler) {
		LinearLayout llLayout = new LinearLayout(act);
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setIcon(R.drawable.icon).setTitle(R.string.app_name).setView(llLayout);
		builder.setCancelable(false);
		
		// The dialog is created before the layout is filled; views added to llLayout later still
		// show because the builder already holds that layout.
		final Dialog dialog = builder.create();

		llLayout.setOrientation(LinearLayout.VERTICAL);
		llLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Shared by both checkboxes, indenting each by a 20-pixel left margin.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		lp.leftMargin = 20;

		final CheckBox newGameCheckBox = new CheckBox(act);
		newGameCheckBox.setLayoutParams(lp);
		newGameCheckBox.setText("New Game");
		newGameCheckBox.setTextColor(Color.GRAY);
		// The checkbox listeners only log; their checked state is read when Play is clicked.
		newGameCheckBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				L.d("showSwitchProfileDialog() - new game:", newGameCheckBox.isChecked());
			}
		});
		llLayout.addView(newGameCheckBox);

		final CheckBox easyCheckBox = new CheckBox(act);
		easyCheckBox.setLayoutParams(lp);
		easyCheckBox.setText("Easy (for Kids)");
		easyCheckBox.setTextColor(Color.GRAY);
		// Preselected only when the current mode is KID.
		easyCheckBox.setChecked(PuzzlePreferenceManager.gameMode.equals(GameMode.KID));
		easyCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				L.d("showSwitchProfileDialog() - easy:", easyCheckBox.isChecked());
			}
		});
		llLayout.addView(easyCheckBox);

		llLayout.addView(createBrightSeparator(act));

		LinearLayout.LayoutParams lpb = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		Button txtPlay = new Button(act);
		txtPlay.setText(R.string.lbl_play);
		txtPlay.setLayoutParams(lpb);
		txtPlay.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		txtPlay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0F);
		txtPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				L.d(L.LOGTAG, "showSwitchProfileDialog() - txtPlay");
				
				// An unchecked box switches to CONTEST, so Play always sets a mode, and it does so
				// before doNewGame runs.
				if (easyCheckBox.isChecked()) {
					act.switchGameMode(GameMode.KID);
				} else {
					act.switchGameMode(GameMode.CONTEST);
				}
				
				if (newGameCheckBox.isChecked()) {
					act.doNewGame();
				}
				
				act.showMainView();
				dialog.dismiss();
			}
		});
		llLayout.addView(txtPlay);

		llLayout.addView(createDarkSeparator(act));


		String packageName = act.getString(R.string.licencePackageName);
		if (Utils.isAppInstalled(act, packageName)) {
			SinContext.getContext().setAdsFree(true);
			L.d("Found Licence puzzle setting ads free to true");
		} else {
			Button btnRemoveAds = new Button(act);			
			btnRemoveAds.setText(R.string.lbl_remove_ads);
			btnRemoveAds.setLayoutParams(lpb);
			btnRemoveAds.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			btnRemoveAds.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0F);
			btnRemoveAds.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					L.d(L.LOGTAG, "Remove Ads");

					String message = act.getString(R.string.msg_install_ads_free);

					// The same referral string is sent in the request and passed again as the
					// referrer parameter; there it is URL-encoded so its & and = characters stay
					// inside one parameter value.
					final String referral = "from=" + act.getString(R.string.app_type) + "_" + act.getString(R.string.app_name_short) + "&to=puzzlelicencev1&campaign=removeAds&action=1";
					String adturnsUrl = "http://ads.example/partner/referrer.php?" + referral;
					// Both callbacks do nothing, so the URL below opens whatever the request's
					// outcome.
					NetUtils.getToJsonAsync(adturnsUrl, new RequestObserver() {
						@Override
						public void onSuccess(JSONObject response) {
						}

						@Override
						public void onError(JSONObject response, Exception e) {
						}
					});

					String url = SinContext.appsUrl + "?app_short_name=" + act.getString(R.string.app_name_short) + "&app_type=" + act.getString(R.string.app_type) + "&app_package=" + act.getPackageName();
					url += "&promoQuery=" + act.getString(R.string.licencePackageName);
					url += "&referrer=" + URLEncoder.encode(referral);

					NetUtils.openUrl(act, url);

				}
			});

			llLayout.addView(btnRemoveAds);
			llLayout.addView(createDarkSeparator(act));
		}

		Button txtOtherGames = new Button(act);
		txtOtherGames.setText(R.string.lbl_play_other_games);
		txtOtherGames.setLayoutParams(lpb);
		txtOtherGames.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		txtOtherGames.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0F);
		txtOtherGames.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				L.d(L.LOGTAG, "Other Games ");
				
				String url = SinContext.appsUrl + "?app_short_name=" + act.getString(R.string.app_name_short) + "&app_type=" + act.getString(R.string.app_type) + "&app_package=" + act.getPackageName();
				// Other games also reports the click through a remote message and a tracked event
				// after opening the URL.
				url += "&promoQuery=" + SinContext.getContext(null).getMarketQuery() + "&promoKey=" + "other_games";
				NetUtils.openUrl(act, url);

				Utils.sendRemoteMessageAsync(act, "switch_game_other_games");
				PuzzleActivity.trackEvent("clicks", "switch_game_other_games", "switch_game_other_games");
			}
		});
		llLayout.addView(txtOtherGames);

		
		llLayout.addView(createDarkSeparator(act));

		// Shown only after every child view has been added.
		dialog.show();

	}
	
	/**
	 * Full-width divider using the divider_horizontal_dim_dark drawable.
	 */
	static public ImageView createBrightSeparator(Context c) {
		ImageView iv = new ImageView(c);
		iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		iv.setBackgroundResource(R.drawable.divider_horizontal_dim_dark);
		return iv;
	}
	
	/**
	 * Full-width divider using the divider_horizontal_bright drawable.
	 */
	static public ImageView createDarkSeparator(Context c) {
		ImageView iv = new ImageView(c);
		iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		iv.setBackgroundResource(R.drawable.divider_horizontal_bright);
		return iv;
	}
}
