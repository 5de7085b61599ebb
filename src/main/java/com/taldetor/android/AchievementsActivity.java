package com.taldetor.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taldetor.android.puzzle.Puzzle;
import com.taldetor.android.puzzle.PuzzlePreferenceManager;
import com.taldetor.android.puzzle.PuzzleView;

/**
 * Level chooser: lists every level with its picture and marks the current one. Choosing a level
 * stores it as the game's level and opens fromClass. Both static fields are set by the caller
 * before it starts this activity; currentLevel is zero-based.
 */
public class AchievementsActivity extends Activity {

    public static Class<?> fromClass = null;

    public static int currentLevel = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);

        TextView title = new TextView(this);
        title.setText(R.string.btn_choose_level);
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0F);
        title.setPadding(10, 10, 10, 10);
        layout.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ListView list = new ListView(this);
        list.setCacheColorHint(Color.WHITE);
        list.setAdapter(new LevelAdapter(this));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openLevel(position + 1);
            }
        });
        list.setSelection(currentLevel);
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        setContentView(layout);
    }

    /**
     * Back returns to the calling screen at the level it had, since the caller finished itself.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            openFromClass();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stores the one-based level the same way the game's replay does, under "gameLevel" for the
     * current game mode, so the game loads it when it starts.
     */
    private void openLevel(int level) {
        L.d("AchievementsActivity.openLevel() - level:", level);

        Puzzle.getContext().setLevel(level);
        PuzzlePreferenceManager.getPreferenceEditor(this).putInt(Puzzle.GAME_LEVEL_KEY, level).commit();

        openFromClass();
    }

    private void openFromClass() {
        Intent intent = new Intent(this, fromClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * One row per level: the level's picture and its number. Level n uses
     * PuzzleView.imageArray[n-1].
     */
    private class LevelAdapter extends BaseAdapter {

        private Context mContext;

        private int imageSize;

        public LevelAdapter(Context c) {
            mContext = c;
            imageSize = c.getResources().getDisplayMetrics().widthPixels / 4;
        }

        @Override
        public int getCount() {
            return PuzzleView.imageArray.length;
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
            LinearLayout row = (LinearLayout) convertView;
            ImageView image;
            TextView text;
            if (row == null) {
                row = new LinearLayout(mContext);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(10, 5, 10, 5);

                image = new ImageView(mContext);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                row.addView(image, new LinearLayout.LayoutParams(imageSize, imageSize));

                text = new TextView(mContext);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
                text.setPadding(20, 0, 0, 0);
                row.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            } else {
                image = (ImageView) row.getChildAt(0);
                text = (TextView) row.getChildAt(1);
            }

            image.setImageResource(PuzzleView.imageArray[position]);
            text.setText("Level " + (position + 1));

            // The current level is marked with a grey background and bold text.
            if (position == currentLevel) {
                row.setBackgroundColor(Color.LTGRAY);
                text.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                row.setBackgroundColor(Color.WHITE);
                text.setTypeface(Typeface.DEFAULT);
            }
            text.setTextColor(Color.BLACK);

            return row;
        }
    }
}
