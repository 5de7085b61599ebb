/*
 * Shows an update prompt for the session's app, or closes at once when there is no session or it
 * is not authenticated. A forced-update flag picks between the must-update and optional dialogs,
 * and the activity finishes when the dialog's observer reports onContinue.
 */
package com.taldetor.android.activity;

import android.app.Activity;
import android.os.Bundle;

import com.taldetor.android.FlowObserver;
import com.taldetor.android.api.controller.Taldetor;
import com.taldetor.android.api.model.App;
import com.taldetor.android.api.model.AppExt;
import com.taldetor.android.util.DialogUtils;

public class UpdateAvailableActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Taldetor api = Taldetor.getSession();
		
		if (api == null) {
			finish();
		}else {
			AppExt appExt = api.getAppExt();
			App app = api.getApp();
			if (api.isAuthenticated()) {
				String msg = "Update Available";
				// A null or empty server message keeps the default "Update Available" text.
				if (appExt.getMessage() != null && !"".equals(appExt.getMessage())) msg = appExt.getMessage();
				if (appExt.getForceUpdate()) {
					DialogUtils.showMustUpdateDialog(this, app.getName(), app.getUid(), app.getType(), appExt.getMarketQuery(), msg, false, "1", new FlowObserver() {
						@Override
						public void onContinue(Object arg) {
							finish();
						}
						
						@Override
						public void onContinue2(Object arg) {
						}
					});
				}else {
					DialogUtils.showUpdateAvailableDialog(this, app.getName(), app.getUid(), app.getType(), appExt.getMarketQuery(), msg, false, "1", new FlowObserver() {
						@Override
						public void onContinue(Object arg) {
							finish();
						}
						
						@Override
						public void onContinue2(Object arg) {
						}
					});
				}
			}else {
				finish();
			}
		}
	}
}
