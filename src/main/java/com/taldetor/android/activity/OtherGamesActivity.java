/*
 * Shows promoted apps as a scrolling list built in code. onCreate copies PromoManager's list once
 * into promoApps. The adapter draws its rows from that copy, and the click listener reads the same
 * copy, so a row's position always picks the app shown in that row. Installing checks the network
 * first, then hands the app's package, message and uid to NetUtils.install, together with a
 * referrer made from this app's type and short name.
 */
package com.taldetor.android.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taldetor.android.R;
import com.taldetor.android.promo.PromoApp;
import com.taldetor.android.promo.PromoManager;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.Utils;

import java.util.ArrayList;

/**
 * Lists the promoted apps of PromoManager; choosing one installs it the way the promo dialog
 * does. The Intent extra "useToolbar" (default true) shows or hides the title line.
 */
public class OtherGamesActivity extends Activity
{
    /**
     * Name of a boolean Intent extra read in onCreate; if the caller leaves it out, the title line
     * is shown.
     */
    private static final String USE_TOOLBAR_KEY = "useToolbar";

    /**
     * Set once in onCreate. The adapter's count and rows and the click handler all index this
     * list, so it must not change while the list is on screen.
     */
    private ArrayList<PromoApp> promoApps = null;

    /**
     * Both are read from resources in onCreate. They are passed to PromoManager when the list is
     * requested and make up the "from" part of the install referrer.
     */
    private String appType = "";
    private String appId = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        appType = getString(R.string.app_type);
        appId = getString(R.string.app_name_short);

        // The list is loaded only if nobody has asked PromoManager for it yet. Its cached part is
        // there at once; apps fetched from the server show the next time this screen opens.
        PromoManager promoManager = PromoManager.getContext();
        if (promoManager.getPromoApps() == null)
        {
            promoManager.getPromoApps(getApplicationContext(), appType, "", appId);
        }
        // A copy, because PromoManager may still replace its list from another thread.
        promoApps = new ArrayList<PromoApp>(promoManager.getPromoApps());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);

        // getBooleanExtra returns the default true when the Intent carries no such extra.
        if (getIntent().getBooleanExtra(USE_TOOLBAR_KEY, true))
        {
            TextView title = new TextView(this);
            title.setText(R.string.lbl_play_other_games);
            title.setTextColor(Color.BLACK);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0F);
            title.setPadding(10, 10, 10, 10);
            layout.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        ListView list = new ListView(this);
        // A white cache hint matches the background, so the list keeps its white look while it
        // scrolls.
        list.setCacheColorHint(Color.WHITE);
        list.setAdapter(new PromoAppAdapter(this));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position counts rows in the same promoApps copy the adapter draws, so the tapped
                // row and the installed app match.
                install(promoApps.get(position));
            }
        });
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        setContentView(layout);
    }

    /**
     * Same install call and referrer as the promo dialog's install button.
     */
    private void install(PromoApp promoApp)
    {
        // Without a network only a short toast appears, and nothing is installed.
        if (!NetUtils.isNetworkAvailable(this))
        {
            Utils.showToastShort(this, "Check Network Conection!");
        }
        else
        {
            // With app type T, short name A and promoted uid U, the referrer reads
            // "from=T_A&to=U&campaign=promo_install&action=1".
            String referrerURI = "from=" + appType + "_" + appId + "&to=" + promoApp.getAppUid() + "&campaign=promo_install&action=1";

            NetUtils.install(
                    this,
                    promoApp.getAppPackage(),
                    null,
                    promoApp.getMessage(),
                    referrerURI, appType,
                    promoApp.getAppUid());
        }
    }

    /**
     * One row per app: its icon once downloaded, its name and its message.
     */
    private class PromoAppAdapter extends BaseAdapter
    {
        private Context mContext;

        private int iconSize;

        public PromoAppAdapter(Context c)
        {
            mContext = c;
            // Icons are square at one sixth of the screen width, worked out once; a 480-pixel-wide
            // screen gives 80-pixel icons.
            iconSize = c.getResources().getDisplayMetrics().widthPixels / 6;
        }

        @Override
        public int getCount()
        {
            // An empty list draws no rows and offers nothing to tap.
            return promoApps.size();
        }

        @Override
        public Object getItem(int position)
        {
            return promoApps.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Rows have no id of their own, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row must have the structure built below: child 0 is the icon, and child 1
            // is a vertical layout holding the name and then the message. Any change to how rows
            // are built must also change the else branch.
            LinearLayout row = (LinearLayout) convertView;
            ImageView icon;
            TextView name;
            TextView message;
            if (row == null)
            {
                row = new LinearLayout(mContext);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(10, 5, 10, 5);

                icon = new ImageView(mContext);
                row.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

                LinearLayout texts = new LinearLayout(mContext);
                texts.setOrientation(LinearLayout.VERTICAL);
                texts.setPadding(10, 0, 0, 0);

                name = new TextView(mContext);
                name.setTextColor(Color.BLACK);
                name.setTypeface(Typeface.DEFAULT_BOLD);
                name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
                texts.addView(name);

                message = new TextView(mContext);
                message.setTextColor(Color.DKGRAY);
                texts.addView(message);

                // The text column takes the width left over after the icon.
                row.addView(texts, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            else
            {
                icon = (ImageView) row.getChildAt(0);
                LinearLayout texts = (LinearLayout) row.getChildAt(1);
                name = (TextView) texts.getChildAt(0);
                message = (TextView) texts.getChildAt(1);
            }

            PromoApp app = promoApps.get(position);
            // The icon, name and message are set on every call, so a recycled row never keeps the
            // previous app's content.
            icon.setImageDrawable(app.getIconDrawable());
            name.setText(app.getAppName());
            message.setText(app.getMessage());

            return row;
        }
    }
}
