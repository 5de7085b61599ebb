/*
 * Builds its screen in code as a white, centered vertical column with the app's title and a Play
 * button. onCreate works in a set order: it sets up the shared context, then loads the settings,
 * and only then can the game be opened, at which point this screen leaves the back stack.
 */
package com.taldetor.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldetor.android.puzzle.PuzzleActivity;

/**
 * The app's start screen: starts the SinContext, loads the settings, and
 * offers Play, which opens the game.
 */
public class MainMenuActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passing this activity creates the SinContext if none exists yet. It must run before
        // loadPreferences, which copies the install flags that TaldetorManager works out when the
        // SinContext starts.
        SinContext.getContext(this);
        SinPreferenceManager.loadPreferences(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.WHITE);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 20-pixel bottom margin is used only by the title, to keep it apart from the button.
        lp.bottomMargin = 20;

        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26.0F);
        title.setGravity(Gravity.CENTER);
        layout.addView(title, lp);

        Button play = new Button(this);
        play.setText(R.string.btn_play);
        play.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0F);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainMenuActivity.this, PuzzleActivity.class);
                startActivity(intent);
                // Finishing takes the menu off the back stack, so Back in the game does not return
                // here.
                finish();
            }
        });
        layout.addView(play, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
    }
}
