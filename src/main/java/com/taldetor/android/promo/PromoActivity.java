/*
 * Shows one randomly chosen promoted app on a full-screen layout and offers three actions: install
 * it, quit, or open the list of other games. The caller's intent extras supply the app type,
 * config version and app id, and type and id go into the install referrer. The app and its images
 * come from the PromoManager singleton, which fills them on background threads. What appears
 * therefore depends on how far that loading has got when this activity is created. Quitting
 * returns RESULT_OK and the back key returns RESULT_CANCELED.
 */
package com.taldetor.android.promo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.taldetor.android.R;
import com.taldetor.android.activity.OtherGamesActivity;
import com.taldetor.android.util.ActivityUtil;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.Utils;

public class PromoActivity extends Activity
{
    /**
     * Intent extra keys read in onCreate; a missing extra leaves the matching field as an empty
     * string.
     */
    public static final String APP_TYPE_KEY = "appType";
    public static final String CONFIG_VERSION_KEY = "configVersion";
    public static final String APP_ID_KEY = "appId";

    private ImageView promoAppIcon = null;
    private ImageView promoAppScreenshot = null;
    private TextView promoAppName = null;
    private TextView promoAppDesc = null;

    private Button promoQuitButton = null;
    private Button promoInstallButton = null;
    private Button promoMoreButton = null;

    /**
     * App shown on screen; null when PromoManager had no apps, in which case the install button
     * does nothing.
     */
    private PromoApp promoApp = null;

    private String appType = "";
    private String configVersion = "";
    private String appId = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ActivityUtil.noNotificationBar(this);
        ActivityUtil.noTitleBar(this);

        Intent i = getIntent();

        if (i.hasExtra(APP_TYPE_KEY))
        {
            appType = i.getStringExtra(APP_TYPE_KEY);
        }

        if (i.hasExtra(CONFIG_VERSION_KEY))
        {
            configVersion = i.getStringExtra(CONFIG_VERSION_KEY);
        }

        if (i.hasExtra(APP_ID_KEY))
        {
            appId = i.getStringExtra(APP_ID_KEY);
        }

        // The layout must be set before initPromoDialog looks up views, and the views must be
        // bound before showPromoDialog fills them.
        setContentView(R.layout.si_common_promo_dialog);
        initPromoDialog();
        showPromoDialog();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only records the result; super still handles the key, so the default back behaviour then
        // finishes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            setResult(RESULT_CANCELED);
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initPromoDialog()
    {
        promoAppIcon = (ImageView) findViewById(R.id.promo_app_icon);
        promoAppScreenshot = (ImageView) findViewById(R.id.promo_screenshot_iamge);
        promoAppName = (TextView) findViewById(R.id.promo_app_name_id);
        promoAppDesc = (TextView) findViewById(R.id.promo_app_desc_id);

        promoInstallButton = (Button) findViewById(R.id.promo_button_install_id);
        promoInstallButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Without a network a toast is shown instead of installing; with a network but no
                // app, the click does nothing.
                if (!NetUtils.isNetworkAvailable(PromoActivity.this))
                {
                    Utils.showToastShort(PromoActivity.this, "Check Network Conection!");
                }
                else if (promoApp != null)
                {
                    // For example, appType game, appId 12 and app uid 34 give
                    // from=game_12&to=34&campaign=promo_install&action=1; the values are joined
                    // without URL encoding.
                    String referrerURI = "from=" + appType + "_" + appId + "&to=" + promoApp.getAppUid() + "&campaign=promo_install&action=1";

                    NetUtils.install(
                            PromoActivity.this,
                            promoApp.getAppPackage(),
                            null,
                            promoApp.getMessage(),
                            referrerURI, appType,
                            promoApp.getAppUid());
                }
            }
        });

        promoQuitButton = (Button) findViewById(R.id.promo_button_quit_id);
        promoQuitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A deliberate quit returns RESULT_OK, as opposed to the back key's
                // RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
            }
        });

        promoMoreButton = (Button) findViewById(R.id.promo_button_more_id);
        promoMoreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (!NetUtils.isNetworkAvailable(PromoActivity.this))
                {
                    Utils.showToastShort(PromoActivity.this, "Check Network Conection!");
                }
                else
                {
                    getMore();
                }
            }
        });
    }

    private void showPromoDialog()
    {
        // Picks an app at random each time the activity is created. Icon and screenshot are shown
        // only if PromoManager's download thread has already set them; otherwise the layout's own
        // images stay.
        promoApp = PromoManager.getContext().getRandomApp();
        if (promoApp == null)
        {
            // With no app, the views keep their layout contents.
            System.out.println("promoApp is NULL");
        }
        else
        {
            if (promoApp.getIconDrawable() != null)
            {
                promoAppIcon.setBackgroundDrawable(promoApp.getIconDrawable());
            }
            if (promoApp.getScreenshotDrawable() != null)
            {
                promoAppScreenshot.setBackgroundDrawable(promoApp.getScreenshotDrawable());
            }

            promoAppName.setText(promoApp.getAppName());
            promoAppDesc.setText(promoApp.getMessage());
        }
    }

    public void getMore()
    {
        try
        {
        	// Analytics failures are swallowed so they never block opening the games list.
        	GoogleAnalyticsTracker.getInstance().trackEvent("clicks", "promo", "get_more", 1);
        	GoogleAnalyticsTracker.getInstance().dispatch();
        } catch(Exception e) {}

        Intent i = new Intent(getBaseContext(), OtherGamesActivity.class);
        i.putExtra("useToolbar", false);
        startActivity(i);
    }
}
