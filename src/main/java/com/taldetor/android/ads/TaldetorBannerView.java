package com.taldetor.android.ads;

import android.app.Activity;
import android.view.Gravity;
import android.widget.TextView;

import com.taldetor.android.R;

/**
 * The house banner shown for the TALDETOR provider: a line of text inviting the player to the
 * maker's other games, followed by the current ad keywords. It loads nothing from the network.
 */
public class TaldetorBannerView extends TextView {

    public TaldetorBannerView(Activity activity) {
        super(activity);
        setGravity(Gravity.CENTER);
        setText(R.string.lbl_play_other_games);
    }

    public void setKeywords(String keywords) {
        String title = getContext().getString(R.string.lbl_play_other_games);

        if (keywords == null || keywords.length() == 0) {
            setText(title);
        } else {
            setText(title + " - " + keywords);
        }
    }
}
